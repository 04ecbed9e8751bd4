/*
 * Stand-in for com.github.mikephil.charting.interfaces.datasets.IBarDataSet of MPAndroidChart (no
 * registry serves it): a data set of bars.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
