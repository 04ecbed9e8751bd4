/*
 * Stand-in for com.github.mikephil.charting.data.ScatterData of MPAndroidChart (no registry serves
 * it): the data sets of a scatter chart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterData extends ChartData<IScatterDataSet> {
    public ScatterData(List<IScatterDataSet> dataSets) {
        super(dataSets);
    }
}
