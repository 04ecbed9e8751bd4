/*
 * Stand-in for com.github.mikephil.charting.data.BarDataSet of MPAndroidChart (no registry serves
 * it): bars; the colours go to the bars in turn, or to the segments of stacked bars.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    /**
     * Only the minimum looks at the segments: the maximum stays y, their sum. MPAndroidChart takes
     * a stacked bar's positive sum as its maximum.
     */
    @Override
    float minY(BarEntry e) {
        float min = e.getY();
        if (e.getYVals() != null) {
            float negative = 0f;
            for (float v : e.getYVals()) if (v < 0) negative += v;
            min = Math.min(min, negative);
        }
        return min;
    }
}
