/*
 * Stand-in for com.github.mikephil.charting.listener.PieRadarChartTouchListener of MPAndroidChart
 * (no registry serves it): the touch handling of round charts: a tap selects the slice or axis
 * under it, and a drag turns the chart around its centre when rotation is enabled.
 */
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.PieRadarChartBase;

public class PieRadarChartTouchListener extends ChartTouchListener<PieRadarChartBase<?>> {
    private float startAngle;

    public PieRadarChartTouchListener(PieRadarChartBase<?> chart) {
        super(chart);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        if (!mChart.isRotationEnabled()) return true;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startAction(event);
                startAngle = mChart.getAngleForPoint(x, y) - mChart.getRawRotationAngle();
                break;
            case MotionEvent.ACTION_MOVE:
                // Turning starts with the first move and stops at release, unlike the library,
                // which waits for a few dp of movement and can let the turn decelerate.
                mLastGesture = ChartGesture.ROTATE;
                mChart.setRotationAngle(mChart.getAngleForPoint(x, y) - startAngle);
                mChart.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endAction(event);
                break;
        }
        return true;
    }
}
