/*
 * Extends the chart library's RadarChart only so that the renderer for the labels around the web
 * can be swapped at run time.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;

/**
 * A RadarChart whose label renderer can be replaced (e.g. by one that draws multi-line labels).
 */
public class CustomRadarChart extends RadarChart {

    public CustomRadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws the labels around the web with renderer from the next draw on. */
    public void setXAxisRendererRadarChart(XAxisRendererRadarChart renderer) {
        // invalidate asks for a redraw, so the new renderer shows without waiting for the data to
        // change.
        mXAxisRenderer = renderer;
        invalidate();
    }
}
