/*
 * Stand-in for com.github.mikephil.charting.components.LegendEntry of MPAndroidChart (no registry
 * serves it): one legend line: a colour key and its label.
 */
package com.github.mikephil.charting.components;

public class LegendEntry {
    public String label;
    public int formColor;

    public LegendEntry() {
    }

    public LegendEntry(String label, int formColor) {
        this.label = label;
        this.formColor = formColor;
    }
}
