/*
 * RecyclerView that owns one FastScrollDelegate and feeds it everything it needs: non-zero scroll
 * callbacks, touch events from both the intercept path and the touch path, and a draw call after
 * the rows, so the thumb sits on top.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with a fast-scroll bar: a thumb at the right edge that appears while the list
 * scrolls and can be dragged to jump through it (see {@link FastScrollDelegate}).
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final FastScrollDelegate fastScrollDelegate;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fastScrollDelegate = new FastScrollDelegate(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Zero deltas, which RecyclerView reports after layout changes, do not reveal the
                // thumb.
                if (dx != 0 || dy != 0) {
                    fastScrollDelegate.onScrolled();
                }
            }
        });
    }

    public FastScrollDelegate getFastScrollDelegate() {
        return fastScrollDelegate;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true here takes a press on the thumb away from the child row under it.
        return fastScrollDelegate.onTouchEvent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fastScrollDelegate.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super so the thumb and bubble lie over the list content.
        fastScrollDelegate.draw(canvas);
    }
}
