/*
 * Stand-in for com.github.mikephil.charting.data.RadarEntry of MPAndroidChart (no registry serves
 * it): one value on a radar web; its axis is its place in the data set.
 */
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {
    public RadarEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
