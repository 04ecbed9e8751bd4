/*
 * Custom canvas view that draws a gauge by handing its settings to a GaugeChart and letting the
 * chart paint onto the canvas. The setters only store values in fields; updateChart copies those
 * fields into the chart, so callers must call it after setting values and before the next draw.
 * init calls updateChart once, so the chart starts with the zero and empty-string defaults.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import app.canvas.BaseCanvasView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import ui.chart.GaugeChart;

public class GaugeChartView extends BaseCanvasView {

    private final String logTag = "GaugeChartView";

    private final GaugeChart chart = new GaugeChart();
    private final List<String> labels = new ArrayList<>();
    private final List<Pair> pairs = new ArrayList<>();

    private int quota = 0;

    private double value = 0;
    private int ticks = 0;

    private int limit = 0;

    private double percent = 0;
    /**
     * Text flags forwarded to the chart's warning and alarm state; they default to empty strings.
     */
    String overContractNotify="";
    String overContractAlarmNotify="";


    public GaugeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateChart();
    }

    @Override
    public void drawContent(Canvas canvas) {
        try {
            // A chart that throws while rendering is only logged, so one bad frame does not crash
            // the view.
            chart.render(canvas);
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    public void updateChart() {
        try {
            chart.setTickCount(ticks);
            chart.setSize(quota);
            chart.setValue(value);
            chart.setWarningPercent(limit);
            chart.setValue(percent);
            chart.setWarningFlag(overContractNotify);
            chart.setAlarmFlag(overContractAlarmNotify);
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the chart's drawing area equal to the view's current width and height in pixels
        // each time the layout changes.
        chart.setChartRange(w, h);
    }

    /**
     * Like every setter here, this only stores the value; nothing changes on screen until
     * updateChart runs and the view redraws.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOver_contract_alarm_notify(String over_contract_alarm_notify) {
        overContractAlarmNotify=over_contract_alarm_notify;
    }

    public void setOver_contract_notify(String over_contract_notify) {
        overContractNotify=over_contract_notify;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void setQuata(int quota) {
        this.quota = quota;
    }

    public void setTicks(int ticks) {
        this.ticks = ticks;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
