/*
 * Custom view that draws a line across its full width through its vertical middle, and optionally
 * a dot at the centre. The line and the dot share one paint, so setLineColor recolours both, and
 * each setter triggers a redraw.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal timeline segment: a line across the middle of the view in the line colour, with a
 * dot in its centre when the circle is shown.
 */
public class HorizontalLinePic extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showCircle = false;

    public HorizontalLinePic(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#cccccc"));
        // Stroke width of 2dp in pixels.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The colour of the line and the circle, as "#rrggbb". */
    public void setLineColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        linePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        canvas.drawLine(0, cy, getWidth(), cy, linePaint);
        if (showCircle) {
            // The radius is 5dp, but never more than half the height, so the dot fits in the view;
            // the paint's default fill style makes it a solid dot.
            canvas.drawCircle(getWidth() / 2f, cy, Math.min(getHeight() / 2f, 5 * getResources().getDisplayMetrics().density), linePaint);
        }
    }
}
