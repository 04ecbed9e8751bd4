/*
 * Stand-in for com.github.mikephil.charting.charts.HorizontalBarChart of MPAndroidChart (no
 * registry serves it): a bar chart turned on its side: x runs down the left side (its labels
 * there), the bars grow to the right, the left y axis is at the top and the right one at the
 * bottom.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Only returns true from isHorizontal; MPAndroidChart's version installs horizontal renderers
 * instead.
 */
public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
