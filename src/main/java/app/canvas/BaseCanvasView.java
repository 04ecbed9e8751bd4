/*
 * A template for custom-drawn views. The platform calls onDraw whenever the view is invalidated;
 * onDraw first lets View draw its own part and then hands the same canvas to drawContent.
 * Subclasses only implement drawContent and call invalidate to repaint.
 */
package app.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view whose picture is painted by its subclass on each draw, in {@link #drawContent(Canvas)}.
 */
public abstract class BaseCanvasView extends View {

    public BaseCanvasView(Context context) {
        super(context);
    }

    public BaseCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    /** Paints the view's content on canvas, within getWidth() x getHeight(). */
    public abstract void drawContent(Canvas canvas);
}
