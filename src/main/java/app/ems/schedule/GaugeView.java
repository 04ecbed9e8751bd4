/*
 * Wraps a ContractGaugeChart in a view. The setters only store gauge inputs in fields;
 * refreshChart copies them into the chart along with the flash icon, onSizeChanged gives the chart
 * its drawing range, and drawContent renders it. Callers must therefore run the setters, then
 * refreshChart, then lay the view out before drawing.
 */
package app.ems.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import app.canvas.BaseCanvasView;
import ui.chart.ContractGaugeChart;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class GaugeView extends BaseCanvasView {
	private final String logTag = "GaugeChartView2";
    private final ContractGaugeChart chart = new ContractGaugeChart();
    private final List<String> labels = new ArrayList<>();
	private final List<Pair> pairs = new ArrayList<>();    
	private int ticks = 0;	
	private int quota = 0;
	private int limit = 0;
	private double percent = 0.0;
	private double value = 0;

	/**
	 * Both flag strings stay empty until set; the widget's no-data path leaves them that way.
	 */
	String over_contract_notify = "";
	String over_contract_alarm_notify = "";
	
	public GaugeView(Context context) {
		super(context);
		this.initChart();
	}
	
	private void initChart() {		
		// Pushes the zero defaults so the chart already has values and an icon before any setter
		// runs.
		this.refreshChart();
	}
	
	@Override
	public void drawContent(Canvas canvas) {
		
		try {
			// A rendering exception is only logged, and that draw pass is left without the gauge.
			chart.render(canvas);
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}
	
	public void refreshChart() {
		try { 		            			    		
			chart.setTickCount(this.ticks);
		    chart.setSize(this.quota);
			chart.setValue(this.value);
			chart.setWarningPercent(this.limit);
			chart.setValue(this.percent);
			// The icon is decoded from resources again on each refresh.
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_flash);
			chart.setIcon(bm);
			chart.setOverLimitFlag(this.over_contract_notify);
			chart.setAlarmFlag(this.over_contract_alarm_notify);

		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the chart range equal to the view size; the widget's off-screen layout call is
		// what triggers this.
		chart.setChartRange(w, h);
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setOver_contract_alarm_notify(String over_contract_alarm_notify) {
		this.over_contract_alarm_notify = over_contract_alarm_notify;
	}

	public void setOver_contract_notify(String over_contract_notify) {
		this.over_contract_notify = over_contract_notify;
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
