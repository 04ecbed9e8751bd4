/*
 * Stand-in for the chart base renderer of XCL-Charts (no registry serves it), under the name the
 * tree's ui.chart copies extend. It keeps the chart's range (set from the view's size), lays out the
 * plot area (the range less the legend row) into ui.chart.ChartLayout before each render, draws the
 * legend plainly (a row of colour keys under the plot) and leaves the chart itself to drawChart.
 */
package charting;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Collections;
import java.util.List;

import chartenum.LegendMode;
import ui.chart.ChartLayout;

public abstract class Chart {
    private float width;
    private float height;
    private LegendMode legendMode = LegendMode.ROW;
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The area the chart draws in: from (0, 0), width by height canvas pixels. */
    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getBottom() {
        return height;
    }

    /** The shorter side of the chart range. */
    public float getSize() {
        return Math.min(width, height);
    }

    public void setLegendMode(LegendMode legendMode) {
        this.legendMode = legendMode;
    }

    /** Whether a legend row is drawn: it is not hidden and there is something to key. */
    public boolean hasLegend() {
        return legendMode != LegendMode.HIDE && !getLegendColors().isEmpty();
    }

    public float getLegendHeight() {
        return hasLegend() ? getSize() * 0.08f : 0f;
    }

    /** The colours the legend keys, one per entry; none unless a chart has data to key. */
    protected List<Integer> getLegendColors() {
        return Collections.emptyList();
    }

    /** total split into count equal parts (e.g. degrees per tick). */
    protected float divideAngle(float total, float count) {
        return total / count;
    }

    protected float scale(float value, float ratio) {
        return value * ratio;
    }

    /** Half the shorter side of the plot area. */
    public float getRadius() {
        return Math.min(width, height - getLegendHeight()) / 2f;
    }

    public abstract ChartType getChartType();

    /** Lays out the plot area and draws the chart on canvas. */
    public boolean render(Canvas canvas) {
        ChartLayout.setPlotArea(0, 0, width, height - getLegendHeight());
        return drawChart(canvas);
    }

    /** Draws the parts every chart has (the legend); subclasses draw the chart after calling it. */
    protected boolean drawChart(Canvas canvas) {
        if (hasLegend()) {
            List<Integer> colors = getLegendColors();
            float key = getLegendHeight() * 0.6f;
            float gap = key / 2f;
            float x = (width - colors.size() * (key + gap) + gap) / 2f;
            float top = height - getLegendHeight() + (getLegendHeight() - key) / 2f;
            for (int color : colors) {
                legendPaint.setColor(color);
                canvas.drawRect(x, top, x + key, top + key, legendPaint);
                x += key + gap;
            }
        }
        return true;
    }
}
