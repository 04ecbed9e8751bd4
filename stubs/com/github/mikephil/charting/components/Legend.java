/*
 * Stand-in for com.github.mikephil.charting.components.Legend of MPAndroidChart (no registry serves
 * it): the colour keys and labels of the data sets (or the entries set with setCustom), and where
 * and how the chart lays them out.
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {
    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    public enum LegendVerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    private List<LegendEntry> entries = new ArrayList<>();
    private List<LegendEntry> customEntries;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private boolean drawInside;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;
    private float formSize = 8f;
    private float formLineWidth = 3f;
    /**
     * Starts at 3 here, while MPAndroidChart's Legend starts at 5.
     */
    private float formToTextSpace = 3f;
    private boolean wordWrapEnabled;

    public Legend() {
        // 3 is kept without the dp-to-pixel conversion that MPAndroidChart's constructor applies,
        // and the x offset and text size keep ComponentBase's values.
        mYOffset = 3f;
    }

    /** The entries the chart worked out from its data sets. */
    public void setEntries(List<LegendEntry> entries) {
        this.entries = entries;
    }

    /** Shows these entries instead of the data sets' own. */
    public void setCustom(List<LegendEntry> entries) {
        customEntries = new ArrayList<>(entries);
    }

    /**
     * Returns a list, while MPAndroidChart's getEntries gives a LegendEntry array.
     */
    public List<LegendEntry> getEntries() {
        return customEntries != null ? customEntries : entries;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public LegendOrientation getOrientation() {
        return orientation;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }

    public boolean isDrawInsideEnabled() {
        return drawInside;
    }

    /** The space between entries side by side, in dp. */
    public void setXEntrySpace(float spaceDp) {
        xEntrySpace = spaceDp;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    /** The space between lines of entries, in dp. */
    public void setYEntrySpace(float spaceDp) {
        yEntrySpace = spaceDp;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }

    /** The colour key's size, in dp. */
    public void setFormSize(float sizeDp) {
        formSize = sizeDp;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setFormLineWidth(float widthDp) {
        formLineWidth = widthDp;
    }

    public float getFormLineWidth() {
        return formLineWidth;
    }

    public void setFormToTextSpace(float spaceDp) {
        formToTextSpace = spaceDp;
    }

    public float getFormToTextSpace() {
        return formToTextSpace;
    }

    /** Lets a horizontal legend go on in a new line when the width is used up. */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}
