/*
 * Draws radar-chart axis labels that may span several lines, splitting each label on newline
 * characters and stacking the lines downward from the point where a single line would be drawn.
 */
package app.util;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MultiLineRadarXAxisRenderer extends XAxisRendererRadarChart {

    public MultiLineRadarXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, RadarChart chart) {
        super(viewPortHandler, xAxis, chart);
    }

    @Override
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        String[] lines = formattedLabel.split("\\n");
        Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
        for (int i = 1; i < lines.length; ++i) {
            // Each later line moves down one text size, so with size 30 line i=2 sits at y + 60;
            // the offset is added to the unrotated y.
            Utils.drawXAxisValue(c, lines[i], x, y + i * mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
        }
    }
}
