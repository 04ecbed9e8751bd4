/*
 * Draws a horizontal line through the view's vertical centre, split at the horizontal centre into
 * two halves. Each half has its own paint and visibility flag. The setters change a flag and
 * invalidate the view, so the next onDraw reflects the change.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The connector behind a step of a step bar: a line at the view's vertical centre, its left half
 * joining the previous step and its right half the next one; either half can be hidden at the
 * ends of the bar.
 */
public class VerticalLinePic extends View {
    /**
     * Protected so that subclasses can recolour each half on its own.
     */
    protected final Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showLeft = true;
    private boolean showRight = true;

    public VerticalLinePic(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both halves use a 2dp stroke, converted to pixels.
        float width = 2 * getResources().getDisplayMetrics().density;
        leftPaint.setColor(Color.parseColor("#898989"));
        leftPaint.setStrokeWidth(width);
        rightPaint.setColor(Color.parseColor("#898989"));
        rightPaint.setStrokeWidth(width);
    }

    public void setShowLeft(boolean showLeft) {
        this.showLeft = showLeft;
        // invalidate schedules a redraw; without it the change would only show on some later,
        // unrelated redraw.
        invalidate();
    }

    public void setShowright(boolean showRight) {
        this.showRight = showRight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The left half runs from x = 0 to the centre. For a 100px by 40px view, that is from (0,
        // 20) to (50, 20); the right half continues to (100, 20).
        if (showLeft) canvas.drawLine(0, cy, cx, cy, leftPaint);
        if (showRight) canvas.drawLine(cx, cy, getWidth(), cy, rightPaint);
    }
}
