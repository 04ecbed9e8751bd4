/*
 * Stand-in for com.github.mikephil.charting.interfaces.datasets.IRadarDataSet of MPAndroidChart (no
 * registry serves it): a data set drawn as a polygon on a radar web.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.RadarEntry;

public interface IRadarDataSet extends IDataSet<RadarEntry> {
    float getLineWidth();

    boolean isDrawFilledEnabled();

    int getFillColor();
}
