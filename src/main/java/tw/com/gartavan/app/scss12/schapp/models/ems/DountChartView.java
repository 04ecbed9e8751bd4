/*
 * Draws a donut chart with a running count, a title, a value text and a time text by handing its
 * fields to a DonutChartRenderer, which renders on each drawContent call. The setters only change
 * fields; refreshChart pushes the current values to the renderer and must run after them for new
 * texts to be used. The constructor calls it once with the default texts, and onSizeChanged passes
 * the view size to the renderer as the chart range.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import app.canvas.TouchCanvasView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import java.util.LinkedList;

import ui.chart.ChartItem;

import chartenum.LegendMode;

import ui.chart.DonutChartRenderer;

public class DountChartView extends TouchCanvasView {

    private final String tag = "DountChart01View";

    private final DonutChartRenderer chart = new DonutChartRenderer();


    /**
     * Passed to the renderer as its data source by refreshChart.
     */
    LinkedList<ChartItem> items = new LinkedList<>();


    private int working_count = 0;
    private String mod = "冷氣";
    private String temp = "0";
    private String worktime = "--時--分";


    public DountChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        refreshChart();
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Render failures are logged under tag and swallowed so they do not propagate out of
        // drawing.
        try {
            chart.render(canvas);
        }
        catch (Exception ex) {
            Log.e(tag, ex.toString());
        }
    }

    public void refreshChart() {
        try {
            chart.setDataSource(items);
            chart.setRunningCount(working_count);
            chart.setTitle(mod);
            chart.setValueText(temp);
            chart.setTimeText(worktime);
            chart.setLegendMode(LegendMode.HIDE);
            chart.setRadiusRatio(0.95f);
        }
        catch (Exception ex) {
            Log.e(tag, ex.toString());
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h,oldw, oldh);
        chart.setChartRange(w, h);
    }

    public void setMod(String p_mod) {
        mod = p_mod;
    }

    public void setTemp(String p_temp) {
        temp = p_temp;
    }

    public void setWorking_count(int p_working_count) {
        working_count = p_working_count;
    }

    public void setWorktime(String p_worktime) {
        worktime = p_worktime;
    }
}
