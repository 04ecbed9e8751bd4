/*
 * Draws and drives a fast-scroll thumb for the RecyclerView that owns it. The view calls
 * onScrolled on each scroll, which shows the thumb and restarts the hide timer. It also passes its
 * touch events to onTouchEvent and calls draw after its own drawing. thumbRect is the shared
 * state: updateThumbRect computes it from the scroll range, extent and offset, but during a drag
 * scrollToThumbTop places it under the finger and scrolls the list to the matching adapter
 * position. The visible and dragging flags, together with the posted hideThumb runnable, decide
 * when the thumb is drawn and when it takes touches.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The fast-scroll bar of a {@link FastScrollRecyclerView}: a thumb at the right edge that shows the
 * list position and can be dragged to jump through the list, with an indicator bubble beside it
 * while dragging. Its {@link FastScrollListener} hears the drag and sets the bubble's text.
 */
public class FastScrollDelegate {
    /**
     * How long after the last scroll, or the end of a drag, the thumb hides.
     */
    private static final long HIDE_DELAY_MS = 1500;

    /** Told when a drag of the thumb starts, moves and ends. */
    public interface FastScrollListener {
        void onFastScrollStart(View barView, FastScrollDelegate delegate);

        /** itemPos: adapter position reached; barPos: thumb top in px; progress: 0..1. */
        void onFastScrolled(View barView, FastScrollDelegate delegate, int itemPos, int barPos, float progress);

        void onFastScrollEnd(View barView, FastScrollDelegate delegate);
    }

    /** How the indicator bubble looks. */
    public static class FastScrollConfig {
        final float textSizePx;

        FastScrollConfig(float textSizePx) {
            this.textSizePx = textSizePx;
        }

        /**
         * Converts sp to px using the delegate's view metrics when build is called, so the
         * delegate passed in must already have its view; the default size is 14sp.
         */
        public static class FastScrollBuilder {
            private final FastScrollDelegate delegate;
            private int textSizeSp = 14;

            public FastScrollBuilder(FastScrollDelegate delegate) {
                this.delegate = delegate;
            }

            /** Text size of the bubble in sp. */
            public FastScrollBuilder setTextSize(int sp) {
                this.textSizeSp = sp;
                return this;
            }

            public FastScrollConfig build() {
                return new FastScrollConfig(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                        delegate.view.getResources().getDisplayMetrics()));
            }
        }
    }

    /**
     * The list that this delegate measures, scrolls and invalidates.
     */
    private final RecyclerView view;
    private final float density;
    /**
     * The thumb's bounds in view coordinates, reused on every draw; during a drag its top follows
     * the finger instead of the list offset.
     */
    private final Rect thumbRect = new Rect();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint defaultThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Drawable thumbDrawable;
    private boolean thumbDynamicHeight = true;
    private double thumbHeightRatio = 1.0;
    private boolean thumbAlwaysVisible = false;
    private FastScrollConfig indicatorConfig;
    private String indicatorText = "";
    private FastScrollListener listener;

    private boolean visible = false;
    private boolean dragging = false;
    /**
     * Distance from the thumb's top to the finger at the press, kept so the thumb does not jump to
     * put its top under the finger.
     */
    private float dragOffset;

    /**
     * Does nothing during a drag or when the thumb is always shown; otherwise it hides the thumb
     * and redraws.
     */
    private final Runnable hideThumb = new Runnable() {
        @Override
        public void run() {
            if (!dragging && !thumbAlwaysVisible) {
                visible = false;
                view.invalidate();
            }
        }
    };

    FastScrollDelegate(RecyclerView view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;
        indicatorPaint.setColor(Color.parseColor("#cc333333"));
        indicatorTextPaint.setColor(Color.WHITE);
        indicatorTextPaint.setTextAlign(Paint.Align.CENTER);
        // The bubble's text starts at 14sp and stays so until setIndicatorConfig sets another
        // size.
        indicatorTextPaint.setTextSize(14 * view.getResources().getDisplayMetrics().scaledDensity);
        defaultThumbPaint.setColor(Color.parseColor("#99888888"));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Settings
    ///////////////////////////////////////////////////////////////////////////

    public void setThumbDrawable(Drawable drawable) {
        thumbDrawable = drawable;
        view.invalidate();
    }

    /** true: the thumb's height follows the visible share of the list; false: a fixed height. */
    public void setThumbDynamicHeight(boolean dynamic) {
        thumbDynamicHeight = dynamic;
        view.invalidate();
    }

    /** Scales the thumb's height (1.0 = as computed). */
    public void setThumbHeightRatio(double ratio) {
        thumbHeightRatio = ratio;
        view.invalidate();
    }

    /** true: the thumb stays shown; false: it hides a moment after scrolling stops. */
    public void setThumbAlwaysVisible(boolean alwaysVisible) {
        thumbAlwaysVisible = alwaysVisible;
        // Turning always-visible off leaves the current visibility as it is; the thumb then hides
        // on the timer after the next scroll.
        visible = alwaysVisible || visible;
        view.invalidate();
    }

    public void setThumbAutoHide(boolean autoHide) {
        setThumbAlwaysVisible(!autoHide);
    }

    public void setIndicatorConfig(FastScrollConfig config) {
        indicatorConfig = config;
        // Only the config's text size is applied here, and nothing is redrawn, so the change shows
        // on the next draw; config must not be null.
        indicatorTextPaint.setTextSize(config.textSizePx);
    }

    /** The text of the bubble shown beside the thumb while it is dragged. */
    public void setIndicatorText(String text) {
        indicatorText = text == null ? "" : text;
        view.invalidate();
    }

    public void setFastScrollListener(FastScrollListener listener) {
        this.listener = listener;
    }

    public void setOnFastScrollListener(FastScrollListener listener) {
        setFastScrollListener(listener);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Driven by FastScrollRecyclerView
    ///////////////////////////////////////////////////////////////////////////

    /** The list scrolled: show the thumb, and schedule its hiding. */
    void onScrolled() {
        // Removing the pending callback before posting again restarts the timer, so the thumb
        // hides HIDE_DELAY_MS after the last scroll, not the first one.
        visible = true;
        view.removeCallbacks(hideThumb);
        view.postDelayed(hideThumb, HIDE_DELAY_MS);
    }

    /** Handles a touch on the thumb; returns whether the touch belongs to the fast scroll. */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (dragging) {
                    // the same press, seen again by onTouchEvent after the intercept took it
                    return true;
                }
                // A press can start a drag only while the thumb is showing and the content is
                // longer than the view.
                if (!(visible || thumbAlwaysVisible) || !canScroll()) {
                    return false;
                }
                updateThumbRect();
                Rect touchArea = new Rect(thumbRect);
                // The touch area reaches 16dp left of the thumb, which is only a few dp wide by
                // default.
                touchArea.left -= (int) (16 * density);
                if (!touchArea.contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
                dragging = true;
                // If the thumb top is at 300 and the press is at y 310, the offset is 10; a move
                // to y 410 then puts the top at 400.
                dragOffset = event.getY() - thumbRect.top;
                // Stops parent views from taking over the gesture while the thumb is being
                // dragged.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                view.removeCallbacks(hideThumb);
                if (listener != null) listener.onFastScrollStart(view, this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                scrollToThumbTop(event.getY() - dragOffset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                view.getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onFastScrollEnd(view, this);
                // Restarts the hide timer, so the thumb stays for HIDE_DELAY_MS after release.
                onScrolled();
                view.invalidate();
                return true;
            default:
                // Other actions, such as a second pointer, are consumed only while a drag is in
                // progress.
                return dragging;
        }
    }

    boolean isDragging() {
        return dragging;
    }

    /** Draws the thumb, and the bubble while dragging, over the list. */
    void draw(Canvas canvas) {
        if (!(visible || thumbAlwaysVisible) || !canScroll()) {
            return;
        }
        updateThumbRect();
        if (thumbDrawable != null) {
            thumbDrawable.setBounds(thumbRect);
            thumbDrawable.draw(canvas);
        } else {
            canvas.drawRoundRect(new RectF(thumbRect), 3 * density, 3 * density, defaultThumbPaint);
        }
        // The bubble is drawn only during a drag and only with non-empty text, which the listener
        // usually sets through setIndicatorText.
        if (dragging && !indicatorText.isEmpty()) {
            float textWidth = indicatorTextPaint.measureText(indicatorText);
            Paint.FontMetrics metrics = indicatorTextPaint.getFontMetrics();
            float padding = 10 * density;
            float height = metrics.descent - metrics.ascent + padding;
            float right = thumbRect.left - 8 * density;
            // Centres the bubble on the thumb and keeps it inside the view: with a view height of
            // 1000, a bubble height of 40 and a thumb centre of 990, top = min(970, 960) = 960.
            float top = Math.max(0, Math.min(thumbRect.centerY() - height / 2f, view.getHeight() - height));
            RectF bubble = new RectF(right - textWidth - 2 * padding, top, right, top + height);
            canvas.drawRoundRect(bubble, height / 2f, height / 2f, indicatorPaint);
            // Ascent is negative, so subtracting (ascent + descent) / 2 from the centre puts the
            // middle of the glyphs at the bubble's centre.
            canvas.drawText(indicatorText, bubble.centerX(), bubble.centerY() - (metrics.ascent + metrics.descent) / 2f, indicatorTextPaint);
        }
    }

    /**
     * False when all the content fits, and then the thumb is neither drawn nor touchable.
     */
    private boolean canScroll() {
        return view.computeVerticalScrollRange() > view.computeVerticalScrollExtent();
    }

    private int thumbHeight() {
        int height = view.getHeight();
        int base;
        if (thumbDynamicHeight) {
            int range = Math.max(1, view.computeVerticalScrollRange());
            // The thumb's share of the height is extent / range; with height 1000, extent 1000 and
            // range 4000 it is 250. The long product avoids int overflow, and range is at least 1
            // so there is no division by zero.
            base = (int) ((long) height * view.computeVerticalScrollExtent() / range);
        } else if (thumbDrawable != null && thumbDrawable.getIntrinsicHeight() > 0) {
            base = thumbDrawable.getIntrinsicHeight();
        } else {
            base = (int) (48 * density);
        }
        int scaled = (int) (base * thumbHeightRatio);
        // The min with the height is applied first and the 32dp floor last, so a view shorter than
        // 32dp still gets a 32dp thumb.
        return Math.max((int) (32 * density), Math.min(height, scaled));
    }

    private void updateThumbRect() {
        int thumbWidth = thumbDrawable != null && thumbDrawable.getIntrinsicWidth() > 0
                ? thumbDrawable.getIntrinsicWidth() : (int) (6 * density);
        int thumbHeight = thumbHeight();
        // Travel is how far the thumb's top can move.
        int travel = Math.max(0, view.getHeight() - thumbHeight);
        int scrollable = Math.max(1, view.computeVerticalScrollRange() - view.computeVerticalScrollExtent());
        // Maps the scroll offset onto the travel: with travel 750, offset 1500 and range − extent
        // 3000, top is 375.
        int top = (int) ((long) travel * view.computeVerticalScrollOffset() / scrollable);
        if (dragging) {
            // During a drag the top set by scrollToThumbTop is kept, only clamped, so the thumb
            // stays under the finger instead of following the list's own offset.
            top = Math.max(0, Math.min(travel, thumbRect.top));
        }
        // The thumb's right edge is 2dp in from the view's right edge.
        thumbRect.set(view.getWidth() - thumbWidth - (int) (2 * density), top,
                view.getWidth() - (int) (2 * density), top + thumbHeight);
    }

    /** Moves the thumb to barTop and the list to the matching item. */
    private void scrollToThumbTop(float barTop) {
        RecyclerView.Adapter<?> adapter = view.getAdapter();
        // With no adapter or no items, a drag moves neither the thumb nor the list.
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int thumbHeight = thumbRect.height();
        // Travel is at least 1 so the progress division cannot divide by zero.
        int travel = Math.max(1, view.getHeight() - thumbHeight);
        int top = (int) Math.max(0, Math.min(travel, barTop));
        thumbRect.offsetTo(thumbRect.left, top);
        float progress = top / (float) travel;
        // With travel 750 and top 375 the progress is 0.5, which is item 20 of 40; at progress 1.0
        // the result 40 is clamped to 39.
        int itemPos = Math.min(adapter.getItemCount() - 1, (int) (progress * adapter.getItemCount()));
        RecyclerView.LayoutManager manager = view.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(itemPos, 0);
        } else {
            // A LinearLayoutManager puts the item at the top edge; other managers only scroll
            // until the item is in view.
            view.scrollToPosition(itemPos);
        }
        view.invalidate();
        if (listener != null) {
            final int reachedPos = itemPos;
            final int barPos = top;
            final float reached = progress;
            // told after the jump is laid out, so the listener sees the rows now shown
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The drag may end before the posted runnable runs, and then no move is
                    // reported.
                    if (dragging && listener != null) {
                        listener.onFastScrolled(view, FastScrollDelegate.this, reachedPos, barPos, reached);
                    }
                }
            });
        }
    }
}
