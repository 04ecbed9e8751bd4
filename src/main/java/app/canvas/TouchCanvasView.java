/*
 * Abstract canvas view that draws nothing itself and hands each touch event, in list order, to
 * every TouchListener held in touchListeners, always reporting the event as consumed.
 */
package app.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.touch.TouchListener;

public abstract class TouchCanvasView extends BaseCanvasView {

    private List<TouchListener> touchListeners = new ArrayList<TouchListener>();

    public TouchCanvasView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean dispatchTouch(MotionEvent event) {
        for (TouchListener listener : touchListeners)
            listener.onTouch(event);
        return true;
    }

    @Override
    public void drawContent(Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        dispatchTouch(event);
        // Returning true claims the gesture, so Android keeps delivering the later move and up
        // events to this view instead of to its parents.
        return true;
    }
}
