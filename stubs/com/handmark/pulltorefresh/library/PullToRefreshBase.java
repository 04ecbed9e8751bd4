/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of Android-PullToRefresh, which
 * no registry here serves: a vertical layout around a scrolling view (the refreshable view). When
 * the refreshable view is scrolled to its start (end) and the user drags further down (up) past a
 * threshold and lets go, it shows a loading line and calls onPullDownToRefresh
 * (onPullUpToRefresh) of its OnRefreshListener2, as its Mode allows; onRefreshComplete hides the
 * line again. isRefreshing tells whether such a refresh is under way, getCurrentMode which end it
 * was pulled from.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The texts are fixed in one language, whatever the locale, while the library reads its pull,
     * release and refreshing labels from its string resources.
     */
    private static final String TEXT_PULL = "拉動以重新整理";
    private static final String TEXT_RELEASE = "放開以重新整理";
    private static final String TEXT_REFRESHING = "載入中…";

    private final T mRefreshableView;
    private final TextView mHeaderLayout;
    private final TextView mFooterLayout;
    private final int mTouchSlop;
    private final int mPullThreshold;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private CharSequence mLastUpdatedLabel;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullFromStart;
    private float mInitialY;
    private float mLastY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 60 dp threshold decides the refresh; the library refreshes once the pull is past
        // the loading layout's own height.
        mPullThreshold = Math.round(60 * context.getResources().getDisplayMetrics().density);
        // The loading line here is a plain TextView that is shown and hidden, while the library's
        // loading layout has an image and is revealed by scrolling the whole view with the finger.
        mHeaderLayout = createLoadingLayout(context);
        mFooterLayout = createLoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createLoadingLayout(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setVisibility(GONE);
        return view;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first item from the top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last item to the bottom. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return label -> {
            mLastUpdatedLabel = label;
            if (mRefreshing || mBeingDragged) updateLoadingText(mRefreshing ? TEXT_REFRESHING : TEXT_PULL);
        };
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** The set Mode; under BOTH, the end of the last pull. */
    public final Mode getCurrentMode() {
        return mMode != Mode.BOTH ? mMode : mPullFromStart ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
    }

    /** Ends the refresh that a pull started: hides the loading line. */
    public final void onRefreshComplete() {
        // The line is hidden at once here; the library scrolls it back out of sight with an
        // animation.
        mRefreshing = false;
        mHeaderLayout.setVisibility(GONE);
        mFooterLayout.setVisibility(GONE);
    }

    private TextView activeLoadingLayout() {
        return mPullFromStart ? mHeaderLayout : mFooterLayout;
    }

    private void updateLoadingText(String state) {
        TextView view = activeLoadingLayout();
        view.setText(mLastUpdatedLabel == null ? state : state + "\n" + mLastUpdatedLabel);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = mLastY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                maybeStartDrag(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    /** Starts a pull when the finger moved past the touch slop towards a permitted, reachable end. */
    private void maybeStartDrag(MotionEvent event) {
        if (mBeingDragged) return;
        float dy = event.getY() - mInitialY;
        if (Math.abs(dy) <= mTouchSlop) return;
        if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
            startDrag(true, event.getY());
        } else if (dy < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
            startDrag(false, event.getY());
        }
    }

    private void startDrag(boolean fromStart, float y) {
        mBeingDragged = true;
        mPullFromStart = fromStart;
        mLastY = y;
        activeLoadingLayout().setVisibility(VISIBLE);
        updateLoadingText(TEXT_PULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                maybeStartDrag(event);
                if (mBeingDragged) {
                    mLastY = event.getY();
                    updateLoadingText(pulledDistance() >= mPullThreshold ? TEXT_RELEASE : TEXT_PULL);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && pulledDistance() >= mPullThreshold) {
                        startRefresh();
                    } else {
                        activeLoadingLayout().setVisibility(GONE);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private float pulledDistance() {
        return mPullFromStart ? mLastY - mInitialY : mInitialY - mLastY;
    }

    private void startRefresh() {
        mRefreshing = true;
        updateLoadingText(TEXT_REFRESHING);
        if (mOnRefreshListener2 == null) return;
        if (mPullFromStart) mOnRefreshListener2.onPullDownToRefresh(this);
        else mOnRefreshListener2.onPullUpToRefresh(this);
    }
}
