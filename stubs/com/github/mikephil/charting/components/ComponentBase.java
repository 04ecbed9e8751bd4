/*
 * Stand-in for com.github.mikephil.charting.components.ComponentBase of MPAndroidChart (no registry
 * serves it): what every chart component (axes, legend, description) has: whether it is drawn,
 * its offsets and its text size (dp) and colour.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Holds a component's visibility, offsets and text style, keeping text size and offsets in dp
 * where MPAndroidChart stores them in pixels.
 */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mXOffset = 5f;
    protected float mYOffset = 5f;
    protected float mTextSize = 10f;
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setYOffset(float offsetDp) {
        mYOffset = offsetDp;
    }

    public float getYOffset() {
        return mYOffset;
    }

    public float getXOffset() {
        return mXOffset;
    }

    /** The text size in dp (6 to 24). */
    public void setTextSize(float sizeDp) {
        mTextSize = Math.max(6f, Math.min(24f, sizeDp));
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
