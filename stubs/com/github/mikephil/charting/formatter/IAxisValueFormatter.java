/*
 * Stand-in for com.github.mikephil.charting.formatter.IAxisValueFormatter of MPAndroidChart (no
 * registry serves it): the text of an axis label at value.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
