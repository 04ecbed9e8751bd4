/*
 * Stand-in for com.github.mikephil.charting.formatter.IValueFormatter of MPAndroidChart (no
 * registry serves it): the text drawn at a plotted value.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
