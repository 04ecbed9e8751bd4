/*
 * Holds the plot area in static fields shared by every chart, and gives its centre to whichever
 * chart draws next.
 */
package ui.chart;

/**
 * The plot area of the chart being drawn. A chart base sets it from its size and margins before
 * the chart draws (charts draw one at a time, on the main thread); the renderers read its centre.
 */
public class ChartLayout {
    /**
     * Shared across all charts: a chart that draws without first calling setPlotArea gets the area
     * of the chart that drew before it.
     */
    private static float left;
    private static float top;
    private static float right;
    private static float bottom;

    /** The plot area of the chart about to draw, in canvas pixels. */
    public static void setPlotArea(float plotLeft, float plotTop, float plotRight, float plotBottom) {
        left = plotLeft;
        top = plotTop;
        right = plotRight;
        bottom = plotBottom;
    }

    public static float centerX() {
        // The midpoint of the area: left 0 and right 400 give 200.
        return (left + right) / 2f;
    }

    public static float centerY() {
        return (top + bottom) / 2f;
    }
}
