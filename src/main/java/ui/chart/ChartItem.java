/*
 * An immutable value holder for one chart item, read by ChartBase for its legend colours.
 */
package ui.chart;

/**
 * One slice of a donut chart: its label, the text shown for its share (e.g. "20%"), its value
 * and its colour.
 */
public class ChartItem {
    private final String label;
    private final String valueText;
    /**
     * A number value alongside the display text in valueText.
     */
    private final double value;
    private final int color;

    public ChartItem(String label, String valueText, double value, int color) {
        this.label = label;
        this.valueText = valueText;
        this.value = value;
        this.color = color;
    }

    public double getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }
}
