/*
 * Keeps the shared settings that line drawers read: a mode, a dash style, an anchor point that
 * subclasses set and read, and a paint. Mode and style start as Cross and SOLID, and the anchor
 * starts null.
 */
package app.draw;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import app.line.LineMode;
import app.line.LineStyle;

public class BaseLineStyle {

    private Paint paint = null;
    protected PointF anchor = null;

    private LineMode lineMode = LineMode.Cross;
    private LineStyle lineStyle = LineStyle.SOLID;


    private float offsetX = 0;
    private float offsetY = 0;

    public LineMode getLineMode() {
        return lineMode;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    /**
     * Creates the anti-aliased red paint on the first call and returns that same object on every
     * later call, so a change made through the returned paint carries over to later draws.
     */
    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(215, 10, 10));
        }
        return paint;
    }


}
