/*
 * Adds setters that recolour each half of the inherited line through its protected paints, then
 * request a redraw.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * A {@link VerticalLinePic} whose two halves have their own colours (done and pending parts of a
 * step bar).
 */
public class VerticalLinePic2 extends VerticalLinePic {

    public VerticalLinePic2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Colour of the half towards the previous step, as "#rrggbb". */
    public void setLeftLineColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // callers must pass a valid colour string.
        leftPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /** Colour of the half towards the next step, as "#rrggbb". */
    public void setRightLineColor(String color) {
        rightPaint.setColor(Color.parseColor(color));
        invalidate();
    }
}
