/*
 * Stand-in for com.github.mikephil.charting.listener.OnChartValueSelectedListener of MPAndroidChart
 * (no registry serves it): hears the value a tap selects, or that a tap selected none.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
