/*
 * Draws a circular demand gauge: a grey tick ring with one red warning mark, an overlay of colored
 * ticks proportional to a percentage, and centered text. The text shows the percentage, a caption
 * and a capacity line built from size. drawChart draws the base chart, then drawGauge paints base
 * ticks, filled ticks and text in that order, so later layers cover earlier ones. The Paint
 * objects are created once, while text sizes and the value color are reset on every draw.
 */
package ui.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import charting.Chart;
import charting.ChartType;
import geometry.Geometry;

public class GaugeChart extends Chart {
	/**
	 * Marks around the ring; the angle step, the filled count and the warning index all scale with
	 * it.
	 */
	private int tickCount = 120;
	private int gaugeRadius = 90;
	private Paint normalTickPaint = null;
	private Paint greenTickPaint = null;
	private Paint redTickPaint = null;
	private Paint orangeTickPaint = null;
	private Paint textPaint = null;
	private Paint subTextPaint = null;
	private Paint valuePaint = null;
	double filledTickCount = 0;
	/**
	 * Warning position as a percent of the ring: 50 on 120 ticks marks tick 60.
	 */
	double warningPercent = 0;
	int scaledSize = 0;
	/**
	 * Also printed as the kW figure in the capacity line.
	 */
	int size = 150;
	double maxValue = 0;
	/**
	 * Current percentage; 100 fills the ring.
	 */
	double value =  0;
	/**
	 * Compared with "1"; when both flags are set, the alarm flag's red wins over warning orange.
	 */
	String warningFlag = "";
	String alarmFlag = "";

	public GaugeChart() {
		initPaints();
	}

	/**
	 * 0 gives "0", and anything under 0.01, negatives included, gives "0.01". Values under 100
	 * keep two decimals (7.5 gives "7.50"), and values of 100 or more round to a whole number
	 * (123.6 gives "124").
	 */
	private String formatValue(double value) {
		String result = "0";
		if(value == 0) {
			result = "0";
			return result;
		} else if( value < 0.01 ) {
			result = "0.01";
			return result;
		} else if(value < 100) {
			result = String.format("%.2f", value);
			return result;
		} else {
			result = String.format("%.0f", value);
		}

		return result;
	}
	/**
	 * Each Paint is created only while still null, so repeat calls keep the existing ones.
	 */
	private void initPaints() {

		if(normalTickPaint == null) {
			normalTickPaint = new Paint();
			normalTickPaint.setStyle(Paint.Style.FILL);
			normalTickPaint.setAntiAlias(true);
			normalTickPaint.setColor(Color.parseColor("#cccccc"));
			normalTickPaint.setStrokeWidth(6f);
		}

		if(greenTickPaint == null) {
			greenTickPaint = new Paint();
			greenTickPaint.setStyle(Paint.Style.FILL);
			greenTickPaint.setAntiAlias(true);
			greenTickPaint.setColor(Color.parseColor("#8cc63f"));
			greenTickPaint.setStrokeWidth(6f);
		}

		if(redTickPaint == null) {
			redTickPaint = new Paint();
			redTickPaint.setStyle(Paint.Style.FILL);
			redTickPaint.setAntiAlias(true);
			redTickPaint.setColor(Color.parseColor("#ff0009")); 
			redTickPaint.setStrokeWidth(6f);
		}

		if(orangeTickPaint == null) {
			orangeTickPaint = new Paint();
			orangeTickPaint.setStyle(Paint.Style.FILL);
			orangeTickPaint.setAntiAlias(true);
			orangeTickPaint.setColor(Color.parseColor("#ff703b"));
			orangeTickPaint.setStrokeWidth(6f);
		}

		if (textPaint == null) {
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setColor(Color.parseColor("#161616"));
		}

		if (subTextPaint == null) {
			subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			subTextPaint.setColor(Color.parseColor("#919191"));
			subTextPaint.setAntiAlias(true);
			subTextPaint.setTextAlign(Paint.Align.CENTER);
		}

		if(valuePaint == null) {
		    valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setColor(Color.parseColor("#8cc63f"));
            valuePaint.setAntiAlias(true);
            valuePaint.setTextAlign(Paint.Align.CENTER);
        }
	}

	/**
	 * 繪製中間文字：容量、須量
	 */
	private void drawValueAndCapacity(Canvas c) {
		// 畫笔设置到图形中心
		float cx = ChartLayout.centerX();  // 中心x座標
		float cy = ChartLayout.centerY();   // 中心y座標

	   // 標題
		String title = formatValue(value).concat("%");  // 目前需量
		// Fitted to a two-digit, two-decimal sample, so typical readings span one radius.
		fitTextSize(valuePaint, getRadius(), "00.00%");

		// The color is set on every draw, so clearing both flags brings back the green.
		if( alarmFlag.equals("1") ) {
			valuePaint.setColor(Color.parseColor("#ff0009"));
		} else if( warningFlag.equals("1") ) {
			valuePaint.setColor(Color.parseColor("#ff703b"));
		} else
			valuePaint.setColor(Color.parseColor("#8cc63f"));
		// A baseline at cy - ascent + descent puts the value just below the center line.
		c.drawText(title, cx, cy-valuePaint.ascent() +valuePaint.descent(), valuePaint);

		// 目前需量
		textPaint.setTextSize(valuePaint.getTextSize() / 3);
		// The caption is a third of the value size and sits with its baseline on the center line,
		// above the value.
		c.drawText("目前需量", cx, cy, textPaint);
		// mText 計算文字高度
		Rect tmp = new Rect();
		String mText = "目前需量";
		// 4 is the caption's length; its measured height spaces the capacity line.
		textPaint.getTextBounds(mText, 0, 4, tmp);
		int mText_h = tmp.height();  // 文字高度

		// 契約容量
		String max = String.format("契約容量%dkW", size);
		subTextPaint.setTextSize(valuePaint.getTextSize() / 3);
		// The capacity baseline is raised by the caption's ascent and its height, placing it above
		// the caption.
		c.drawText(max, cx, cy+textPaint.ascent() - mText_h, subTextPaint);
	}

	/**
	 * 畫底部刻度
	 */
	private void drawBaseTicks(Canvas c) {
		float s = divideAngle(360f, new Double(tickCount).floatValue());
		float cx = ChartLayout.centerX();  // 中心x座標
		float cy = ChartLayout.centerY();   // 中心y座標



		// Ticks span 85% to 100% of the radius, the same band drawFilledTicks uses, so filled
		// ticks cover base ticks exactly.
		float innerRadius = scale(getRadius(), 0.85f);  // 刻度内径
	    // 預計填滿的刻度線
		filledTickCount = (int) (tickCount * value);

		// 計算超過掃秒的位置
        double index = ((double)tickCount * warningPercent)/100d;

		// Only the tick at the truncated warning index is red: 50 percent of 120 is 60. A
		// warningPercent of 100 or more leaves every tick grey.
		for ( int i = 0; i < tickCount; i++ ) {

			// 從-90開始轉一圈
			float a = (float) Geometry.instance().offsetAngle(270, i * s);

			// -----------------外線 -----------------
			Geometry.instance().setPolar(cx, cy, getRadius(), a);
			// The coordinates are read from the shared Geometry instance right after setPolar,
			// before the inner-radius call replaces them.
			float xStart = Geometry.instance().getPolarX();
			float yStart = Geometry.instance().getPolarY();


			// ----------------- 內線 -----------------
			Geometry.instance().setPolar(cx, cy, innerRadius, a);
			float xEnd = Geometry.instance().getPolarX();
			float yEnd = Geometry.instance().getPolarY();


			// 計算超過掃秒的位置，轉換成刻度a
			if(i == (int)index) {
			    // 此線為超約警告：紅色
				c.drawLine(xStart, yStart, xEnd, yEnd, redTickPaint);
			} else {
				c.drawLine(xStart, yStart, xEnd, yEnd, normalTickPaint);
			}

		}

	}

	/**
	 * 畫填滿刻度
	 * @param c 畫布
	 */
	private void drawFilledTicks(Canvas c) {
		float s = divideAngle(360f, new Double(tickCount).floatValue());
		float cx = ChartLayout.centerX();
		float cy = ChartLayout.centerY();
		float innerRadius = scale(getRadius(), 0.85f);

		// 預計填滿的刻度線
		 filledTickCount = (int) ((tickCount * value)/100d);

        // Kept fractional: 33 percent of 120 is 39.6, so orange starts at tick 40.
        double index = ((double)tickCount * warningPercent)/100d;

		// The bound is inclusive: value 50 with 120 ticks draws ticks 0 to 60, and value 0 still
		// draws tick 0.
		for ( int i = 0; i <= filledTickCount; i++ ) {
			float a = (float)Geometry.instance().offsetAngle(270, i * s);
			// -----------------外線 -----------------
			Geometry.instance().setPolar(cx, cy, getRadius(), a);
			float xStart = Geometry.instance().getPolarX();
			float yStart = Geometry.instance().getPolarY();
			// ----------------- 內線 -----------------
			Geometry.instance().setPolar(cx, cy, innerRadius, a);
			float xEnd = Geometry.instance().getPolarX();
			float yEnd = Geometry.instance().getPolarY();


			// 如果超過就填滿紅色
			if(i >= tickCount) {
                // Value 105 gives 126 filled, so ticks 120 to 126 are red beyond a full ring.
                c.drawLine(xStart, yStart, xEnd, yEnd, redTickPaint);   // 超約後設定成紅色
            // 超過掃秒的位置轉換成刻點a
			} else if(i >= index ) {      // 超過警告位置：橘色
                c.drawLine(xStart, yStart, xEnd, yEnd, orangeTickPaint);

			} else {
				c.drawLine(xStart, yStart, xEnd, yEnd, greenTickPaint);
			}
		}
	}

	/**
	 *
	 * @param c 畫筆
	 * @param width 文字最大寬度
	 * @param sampText 字串樣本
	 * @return 字體數值
	 * @full 取最大字串數值字體大小
	 */
	private float fitTextSize(Paint c, float width, String sampText) {
		// Scales linearly from a size-48 measurement: a 160 px sample with width 80 gives 24, and
		// the paint keeps that size.
		float fontSize = 48;
		c.setTextSize(fontSize);
		Rect bounds = new Rect();
		c.getTextBounds(sampText, 0, sampText.length(), bounds);
		fontSize = width * 48 / bounds.width();
		c.setTextSize(fontSize);
		return fontSize;
	}

	@Override
	public float getRadius() {
		// Half the chart size, less the legend height when a legend shows, then reduced by a
		// scaled 0.05 margin; every tick ring and text fit depends on it.
		float r = getSize() / 2f;
		if (hasLegend()) {
			r -= getLegendHeight();
		}
		r -= scale(r, .05f);
		return r;
	}

	/**
	 * An exception in any step is logged under "GaugeChart" and skips the remaining steps, so
	 * drawChart still returns true.
	 */
	protected void drawGauge(Canvas canvas) {
         try {
             drawBaseTicks(canvas);
             drawFilledTicks(canvas);
             drawValueAndCapacity(canvas);
         } catch (Exception e) {
        	 Log.e("GaugeChart", e.toString());
         }
	}

	// 目前需量
	public void setValue(double value) {
		this.value = value;
	}

	public void setWarningPercent(double warningPercent) {
		this.warningPercent = warningPercent;
	}

	public void setAlarmFlag(String alarmFlag) {
		this.alarmFlag = alarmFlag;
	}

	public void setWarningFlag(String warningFlag) {

		this.warningFlag = warningFlag;
	}

	public void setSize(int iSize) {
		size = iSize;
		// Size 50 gives 64 (16 × 4), not 66.
		scaledSize = (size /3 ) * 4;  	// 丟棄小數位
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public void setTickCount(int tickCount) {
		this.tickCount = tickCount;
		// 120 ticks give 90.
		gaugeRadius = (int) (tickCount * 0.75);
	}

	@Override
	public ChartType getChartType() {
		return ChartType.GAUGE;
	}

	@Override
	protected boolean drawChart(Canvas canvas) {
		try {
			// The base chart comes first so the gauge paints over it; its exceptions reach the
			// caller.
			super.drawChart(canvas);
			drawGauge(canvas);
		} catch (Exception e) {
			throw e;
		}

		return true;
	}
}
