/*
 * Stand-in for com.github.mikephil.charting.utils.ViewPortHandler of MPAndroidChart (no registry
 * serves it): the chart's size, the content rectangle the data is drawn in (the chart less its
 * offsets for axes, legend and margins) and the zoom and pan the user applied to it.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();
    private float chartWidth;
    private float chartHeight;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float transX;
    private float transY;

    /**
     * Only the size is stored here, so the content rectangle keeps its old edges until
     * restrainViewPort is called; the library's setChartDimens also re-applies the current offsets
     * through restrainViewPort.
     */
    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        contentRect.set(offsetLeft, offsetTop, Math.max(offsetLeft, chartWidth - offsetRight),
                Math.max(offsetTop, chartHeight - offsetBottom));
        limitTranslation();
    }

    public float getChartWidth() {
        return chartWidth;
    }

    public float getChartHeight() {
        return chartHeight;
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float contentLeft() {
        return contentRect.left;
    }

    public float contentTop() {
        return contentRect.top;
    }

    public float contentRight() {
        return contentRect.right;
    }

    public float contentBottom() {
        return contentRect.bottom;
    }

    public float contentWidth() {
        return contentRect.width();
    }

    public float contentHeight() {
        return contentRect.height();
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getTransX() {
        return transX;
    }

    public float getTransY() {
        return transY;
    }

    /** Zooms by the factors around (focusX, focusY) in view pixels; the zoom never goes below 1. */
    public void zoom(float factorX, float factorY, float focusX, float focusY) {
        float newScaleX = Math.max(1f, scaleX * factorX);
        float newScaleY = Math.max(1f, scaleY * factorY);
        float fx = focusX - contentRect.left, fy = focusY - contentRect.top;
        transX = fx - (fx - transX) * newScaleX / scaleX;
        transY = fy - (fy - transY) * newScaleY / scaleY;
        scaleX = newScaleX;
        scaleY = newScaleY;
        limitTranslation();
    }

    /** Pans the zoomed content by (dx, dy) pixels, within the content's edges. */
    public void translate(float dx, float dy) {
        transX += dx;
        transY += dy;
        limitTranslation();
    }

    private void limitTranslation() {
        float minX = -contentRect.width() * (scaleX - 1f);
        float minY = -contentRect.height() * (scaleY - 1f);
        transX = Math.min(0f, Math.max(minX, transX));
        transY = Math.min(0f, Math.max(minY, transY));
    }

    public boolean isInBoundsX(float x) {
        return x >= contentRect.left - 1f && x <= contentRect.right + 1f;
    }

    public boolean isInBoundsY(float y) {
        return y >= contentRect.top - 1f && y <= contentRect.bottom + 1f;
    }
}
