/*
 * Stand-in for com.github.mikephil.charting.utils.MPPointF of MPAndroidChart (no registry serves
 * it): a point, or an anchor given as fractions of a label's width and height.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
