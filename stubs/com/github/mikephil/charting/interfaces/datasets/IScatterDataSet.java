/*
 * Stand-in for com.github.mikephil.charting.interfaces.datasets.IScatterDataSet of MPAndroidChart
 * (no registry serves it): a data set drawn as a shape at each value.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;

public interface IScatterDataSet extends IDataSet<Entry> {
    ScatterChart.ScatterShape getScatterShape();

    float getScatterShapeSize();
}
