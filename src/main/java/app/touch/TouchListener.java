package app.touch;

import android.view.MotionEvent;

/**
 * Hears the touch events that a TouchCanvasView receives.
 */
public interface TouchListener {
    void onTouch(MotionEvent event);
}
