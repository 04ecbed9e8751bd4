/*
 * Stand-in for com.github.mikephil.charting.renderer.XAxisRendererRadarChart of MPAndroidChart (no
 * registry serves it): draws the x labels of a radar chart, one at the outer end of each of the
 * web's axes. Subclasses can change how one label is drawn (drawLabel).
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRendererRadarChart extends XAxisRenderer {
    private final RadarChart mChart;

    public XAxisRendererRadarChart(ViewPortHandler viewPortHandler, XAxis xAxis, RadarChart chart) {
        super(viewPortHandler, xAxis, null);
        mChart = chart;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled() || mChart.getData() == null) return;
        prepareLabelPaint();
        float sliceAngle = mChart.getSliceAngle();
        float factor = mChart.getFactor();
        MPPointF center = mChart.getCenterOffsets();
        float labelHeight = mAxisLabelPaint.getFontSpacing();
        int count = mChart.getData().getMaxEntryCount();
        for (int i = 0; i < count; i++) {
            String label = mXAxis.getValueFormatter().getFormattedValue(i, mXAxis);
            float angle = (sliceAngle * i + mChart.getRotationAngle()) % 360f;
            float distance = mChart.getYRange() * factor + mAxisLabelPaint.measureText(label) / 2f;
            double radians = Math.toRadians(angle);
            float x = (float) (center.x + distance * Math.cos(radians));
            float y = (float) (center.y + distance * Math.sin(radians));
            // The label is never rotated here, unlike the library, which applies the axis's label
            // rotation angle; its width and height come from the paint, not from the axis's
            // measured label size.
            drawLabel(c, label, x, y - labelHeight / 2f, new MPPointF(0.5f, 0.25f), 0f);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
    }

    @Override
    public void renderGridLines(Canvas c) {
    }
}
