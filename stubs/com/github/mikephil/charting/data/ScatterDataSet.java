/*
 * Stand-in for com.github.mikephil.charting.data.ScatterDataSet of MPAndroidChart (no registry
 * serves it): a shape at each value.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> implements IScatterDataSet {
    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.SQUARE;
    private float shapeSize = 15f;

    public ScatterDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        this.shape = shape;
    }

    @Override
    public ScatterChart.ScatterShape getScatterShape() {
        return shape;
    }

    /** The shape's size in dp. */
    public void setScatterShapeSize(float sizeDp) {
        shapeSize = sizeDp;
    }

    @Override
    public float getScatterShapeSize() {
        return shapeSize;
    }
}
