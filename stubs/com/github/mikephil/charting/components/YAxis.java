/*
 * Stand-in for com.github.mikephil.charting.components.YAxis of MPAndroidChart (no registry serves
 * it): a value axis, on the left or right; its range gets extra room above and below the data
 * (10 % of the range each, unless set).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;
    private float spacePercentTop = 10f;
    /**
     * No setter changes this, so the bottom room stays at 10 %, while MPAndroidChart offers
     * setSpaceBottom.
     */
    private float spacePercentBottom = 10f;

    public YAxis() {
        this(AxisDependency.LEFT);
    }

    public YAxis(AxisDependency position) {
        axisDependency = position;
        mYOffset = 0f;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /** The room above the data's highest value, in percent of the range. */
    public void setSpaceTop(float percent) {
        spacePercentTop = percent;
    }

    @Override
    protected float spaceBelow(float range) {
        return range / 100f * spacePercentBottom;
    }

    @Override
    protected float spaceAbove(float range) {
        return range / 100f * spacePercentTop;
    }
}
