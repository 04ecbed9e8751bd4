/*
 * Stand-in for com.github.mikephil.charting.utils.Transformer of MPAndroidChart (no registry
 * serves it): turns data values into pixels of the chart's content rectangle, with the zoom and
 * pan of its ViewPortHandler. A horizontal transformer (horizontal bar charts) lays x values
 * from top to bottom and y values from left to right.
 */
package com.github.mikephil.charting.utils;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private final boolean horizontal;
    private float xMin, xRange = 1f, yMin, yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this(viewPortHandler, false);
    }

    public Transformer(ViewPortHandler viewPortHandler, boolean horizontal) {
        this.viewPortHandler = viewPortHandler;
        this.horizontal = horizontal;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    /** The value ranges that fill the content rectangle. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        xRange = deltaX == 0 ? 1f : deltaX;
        yMin = yChartMin;
        yRange = deltaY == 0 ? 1f : deltaY;
    }

    /** Turns the (x, y) value pairs in pts into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        ViewPortHandler v = viewPortHandler;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float fx = (pts[i] - xMin) / xRange;
            float fy = (pts[i + 1] - yMin) / yRange;
            if (horizontal) {
                pts[i] = v.contentLeft() + fy * v.contentWidth() * v.getScaleX() + v.getTransX();
                pts[i + 1] = v.contentTop() + fx * v.contentHeight() * v.getScaleY() + v.getTransY();
            } else {
                pts[i] = v.contentLeft() + fx * v.contentWidth() * v.getScaleX() + v.getTransX();
                pts[i + 1] = v.contentBottom() - fy * v.contentHeight() * v.getScaleY()
                        + v.getTransY() + v.contentHeight() * (v.getScaleY() - 1f);
            }
        }
    }

    /** The (x, y) values at pixel (px, py). */
    public float[] getValuesByTouchPoint(float px, float py) {
        ViewPortHandler v = viewPortHandler;
        float fx, fy;
        if (horizontal) {
            fy = (px - v.contentLeft() - v.getTransX()) / (v.contentWidth() * v.getScaleX());
            fx = (py - v.contentTop() - v.getTransY()) / (v.contentHeight() * v.getScaleY());
        } else {
            fx = (px - v.contentLeft() - v.getTransX()) / (v.contentWidth() * v.getScaleX());
            fy = (v.contentBottom() - py + v.getTransY() + v.contentHeight() * (v.getScaleY() - 1f))
                    / (v.contentHeight() * v.getScaleY());
        }
        // The result is a float pair {x, y} here, where the library returns an MPPointD.
        return new float[]{xMin + fx * xRange, yMin + fy * yRange};
    }
}
