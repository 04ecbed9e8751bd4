/*
 * Stand-in for com.github.mikephil.charting.listener.BarLineChartTouchListener of MPAndroidChart
 * (no registry serves it): the touch handling of charts with axes: a tap selects the nearest
 * value, a double tap zooms in, one finger pans the zoomed chart, two fingers zoom (along x or y
 * by the fingers' spread, or both with pinch zoom), each reported to the gesture listener.
 */
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.BarLineChartBase;

public class BarLineChartTouchListener extends ChartTouchListener<BarLineChartBase<?>> {
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private MotionEvent currentEvent;
    private boolean scaling;
    private boolean dragging;
    private float lastX, lastY, downX, downY;

    public BarLineChartTouchListener(BarLineChartBase<?> chart) {
        super(chart);
        touchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(chart.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!mChart.isScaleEnabled()) return false;
                scaling = true;
                if (mChart.isPinchZoomEnabled()) {
                    mLastGesture = ChartGesture.PINCH_ZOOM;
                } else {
                    mLastGesture = detector.getCurrentSpanX() >= detector.getCurrentSpanY()
                            ? ChartGesture.X_ZOOM : ChartGesture.Y_ZOOM;
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scaleX = mLastGesture == ChartGesture.Y_ZOOM ? 1f : factor;
                float scaleY = mLastGesture == ChartGesture.X_ZOOM ? 1f : factor;
                mChart.zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
                OnChartGestureListener l = mChart.getOnChartGestureListener();
                if (l != null) l.onChartScale(currentEvent, scaleX, scaleY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        currentEvent = event;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startAction(event);
            scaling = false;
            dragging = false;
            downX = lastX = event.getX();
            downY = lastY = event.getY();
        }
        scaleDetector.onTouchEvent(event);
        if (!scaling) mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Any one-finger move past the touch slop pans here whenever drag is enabled; the
                // library pans only when the chart is zoomed in or offset, and otherwise, with
                // highlight per drag enabled, moves the selection instead.
                if (!scaling && event.getPointerCount() == 1 && mChart.isDragEnabled()) {
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        dragging = true;
                        mLastGesture = ChartGesture.DRAG;
                    }
                    if (dragging) {
                        float dX = event.getX() - lastX, dY = event.getY() - lastY;
                        mChart.translate(dX, dY);
                        OnChartGestureListener l = mChart.getOnChartGestureListener();
                        if (l != null) l.onChartTranslate(event, dX, dY);
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger stops a pan at once here; the library keeps the chart sliding
                // with deceleration when drag deceleration is enabled.
                endAction(event);
                scaling = false;
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartDoubleTapped(e);
        if (mChart.isDoubleTapToZoomEnabled() && mChart.getData() != null && mChart.getData().getEntryCount() > 0) {
            mChart.zoom(mChart.isScaleEnabled() ? 1.4f : 1f, mChart.isScaleEnabled() ? 1.4f : 1f, e.getX(), e.getY());
        }
        return true;
    }
}
