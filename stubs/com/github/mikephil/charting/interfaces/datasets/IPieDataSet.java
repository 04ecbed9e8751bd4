/*
 * Stand-in for com.github.mikephil.charting.interfaces.datasets.IPieDataSet of MPAndroidChart (no
 * registry serves it): the slices of a pie.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet extends IDataSet<PieEntry> {
    float getSliceSpace();

    float getSelectionShift();
}
