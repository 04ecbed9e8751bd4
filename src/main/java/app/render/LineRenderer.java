package app.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.line.LineStyle;

/**
 * Draws the lines of the chart drawers in their line style.
 */
public class LineRenderer {
    private static final LineRenderer INSTANCE = new LineRenderer();

    private LineRenderer() {
    }

    public static LineRenderer getInstance() {
        return INSTANCE;
    }

    /** Draws the line from (startX, startY) to (stopX, stopY) with paint, in style. */
    public void drawLine(LineStyle style, float startX, float startY, float stopX, float stopY, Canvas canvas, Paint paint) {
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }
}
