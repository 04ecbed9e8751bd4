/*
 * Draws a circular contract gauge: a grey ring of ticks, an overlay of colored ticks proportional
 * to a percentage, and a centered percentage with a normal or warning status row. Callers set
 * value, warningPercent, the two flags and an optional icon. drawChart then draws the base chart
 * and calls drawGauge, which paints base ticks, filled ticks and text in that order, so each layer
 * covers the one before. The Paint objects are created once and reused, while text sizes and the
 * value color are reset on every draw.
 */
package ui.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import charting.Chart;
import charting.ChartType;
import geometry.Geometry;

public class ContractGaugeChart extends Chart {
    /**
     * Marks around the full ring; the angle step, the filled count and the warning position all
     * scale with it.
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
    /**
     * Recomputed on every draw; after drawFilledTicks it holds the last filled tick index,
     * tickCount * value / 100 truncated.
     */
    double filledTickCount = 0;
    /**
     * Warning position as a percent of the ring: 40 on 120 ticks marks tick 48.
     */
    double warningPercent = 0;
    int scaledSize = 0;
    Bitmap icon = null;
    int size = 150;
    double maxValue = 0;
    /**
     * Current reading as a percentage; 100 fills the ring, and larger values add red ticks past
     * the last one.
     */
    double value = 0;
    /**
     * Either flag equal to "1" switches to the warning look; any other string shows the normal
     * status.
     */
    String overLimitFlag = "";
    String alarmFlag = "";

    public ContractGaugeChart() {
        initPaints();
    }

    /**
     * 0 gives "0", and anything below 0.01, negatives included, gives "0.01". Values under 100
     * keep two decimals (12.5 gives "12.50"), and values of 100 or more round to a whole number
     * (250.4 gives "250").
     */
    private String formatValue(double value) {
        String result = "0";
        if (value == 0) {
            result = "0";
            return result;
        } else if (value < 0.01) {
            result = "0.01";
            return result;
        } else if (value < 100) {
            result = String.format("%.2f", value);
            return result;
        } else {
            result = String.format("%.0f", value);
        }

        return result;
    }

    /**
     * Each Paint is created only while still null, so calling this again keeps the existing ones;
     * the tick paints share a 6-pixel stroke and differ only in color.
     */
    private void initPaints() {

        if (normalTickPaint == null) {
            normalTickPaint = new Paint();
            normalTickPaint.setStyle(Paint.Style.FILL);
            normalTickPaint.setAntiAlias(true);
            normalTickPaint.setColor(Color.parseColor("#cccccc"));
            normalTickPaint.setStrokeWidth(6f);
        }

        if (greenTickPaint == null) {
            greenTickPaint = new Paint();
            greenTickPaint.setStyle(Paint.Style.FILL);
            greenTickPaint.setAntiAlias(true);
            greenTickPaint.setColor(Color.parseColor("#8cc63f"));
            greenTickPaint.setStrokeWidth(6f);
        }

        if (redTickPaint == null) {
            redTickPaint = new Paint();
            redTickPaint.setStyle(Paint.Style.FILL);
            redTickPaint.setAntiAlias(true);
            redTickPaint.setColor(Color.parseColor("#ff0009"));
            redTickPaint.setStrokeWidth(6f);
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

        if (valuePaint == null) {
            valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setColor(Color.parseColor("#8cc63f"));
            valuePaint.setAntiAlias(true);
            valuePaint.setTextAlign(Paint.Align.CENTER);
        }

        if (orangeTickPaint == null) {
            orangeTickPaint = new Paint();
            orangeTickPaint.setStyle(Paint.Style.FILL);
            orangeTickPaint.setAntiAlias(true);
            orangeTickPaint.setColor(Color.parseColor("#ff703b"));
            orangeTickPaint.setStrokeWidth(6f);
        }
    }

    /**
     * 繪製中間文字：數值、狀態
     */

    private void drawValueAndStatus(Canvas c) {

        // 畫笔设置到图形中心
        int y = (int) ChartLayout.centerY();
        int x = (int) ChartLayout.centerX();

        // 标题
        String vStr = formatValue(value).concat("%");
        // Sized so a two-digit, two-decimal reading spans one radius; valuePaint keeps this size
        // until the next draw.
        fitTextSize(valuePaint, getRadius(), "00.00%");


        // 警告：使用橘色字 非警告：使用綠色字
        if (alarmFlag.equals("1") || overLimitFlag.equals("1")) {
            // The color is set on every draw, so clearing both flags brings back the green.
            valuePaint.setColor(Color.parseColor("#ff834b"));  // ORANGE
        } else {
            valuePaint.setColor(Color.parseColor("#8cc63f"));  // GREEN
        }

        // The baseline sits on the center line, so the value lies just above it and the status row
        // below.
        c.drawText(vStr, x, y, valuePaint);

        // The warning branch draws a rounded badge with valuePaint, which now holds the orange set
        // above, behind white text; the normal branch draws no badge and uses blue text.
        if (alarmFlag.equals("1") || overLimitFlag.equals("1")) {
            // Both status paints are fitted to the same five-character sample, so text and badge
            // sizes match in either branch.
            fitTextSize(textPaint, getRadius(), "超約警告欸");
            fitTextSize(subTextPaint, getRadius(), "超約警告欸");
            // 測量文字長度計算新位置
            Rect tmp = new Rect();
            String text = "超約警告欸";
            // These bounds, measured with textPaint, place the badge, icon and text; 5 is the
            // sample's length.
            textPaint.getTextBounds(text, 0, 5, tmp);
            subTextPaint.setColor(Color.WHITE);

            int h = tmp.height() / 2;
            int w = tmp.width() / 2;
            // A fifth of the sample width, used only by the normal branch to move the icon further
            // left.
            int shit = tmp.width() / 5;
            int offset1 = tmp.width() / 10;
            // The status row sits a quarter radius below center: a radius of 80 puts it 20 px
            // lower.
            int offset3 = (int) (getRadius() / 4f);


            // 背景 - 橘色
            RectF rRect = new RectF(x - w - subTextPaint.descent(), y + offset3 + subTextPaint.ascent(),
                    x - w + tmp.width() + subTextPaint.descent(),
                    y + offset3 + subTextPaint.ascent() + subTextPaint.descent() + subTextPaint.descent()
                            + subTextPaint.descent() + tmp.height());

            // The left edge x - w - descent and the right edge about x + w + descent keep the
            // badge centered on x. Its height is the text height plus three descents, and its
            // corner radius equals the text height.
            c.drawRoundRect(rRect, tmp.height(), tmp.height(), valuePaint);
            // The icon is optional; when set, its left edge starts at x - w, the left edge of the
            // measured sample.
            if (icon != null) {
                c.drawBitmap(icon, x - w, (float) (y + offset3 + subTextPaint.ascent() +
                        subTextPaint.descent() * 1.5), textPaint
                );
            }

            // The text is centered a tenth of the sample width right of x, leaving room for the
            // icon on its left.
            c.drawText("超約警告", x + offset1, y + offset3 +
                    subTextPaint.descent(), subTextPaint);
        } else {
            fitTextSize(textPaint, getRadius(), "超約警告欸");
            fitTextSize(subTextPaint, getRadius(), "超約警告欸");
            // 測量文字長度計算新位置
            Rect tmp = new Rect();
            String text = "超約警告欸";
            textPaint.getTextBounds(text, 0, 5, tmp);
            subTextPaint.setColor(Color.parseColor("#01a7fb"));

            int h = tmp.height() / 2;
            int w = tmp.width() / 2;
            int shit = tmp.width() / 5;
            int offset1 = tmp.width() / 10;
            int offset3 = (int) (getRadius() / 4f);

            if (icon != null) {
                // Without a badge, the icon moves left by offset1 plus the fifth-width value, a
                // tenth plus a fifth of the sample width in total.
                c.drawBitmap(icon, x - offset1 - shit, (float) (y + offset3 + subTextPaint.ascent() +
                        subTextPaint.descent() * 1.5), textPaint
                );
            }

            // Drawn at the same spot as the warning text, so only the color and the badge differ
            // between the two states.
            c.drawText("正常", x + offset1, y + offset3 +
                    subTextPaint.descent(), subTextPaint);
        }

    }

    /**
     * 畫底部刻度
     */
    private void drawBaseTicks(Canvas c) {
        float s = divideAngle(360f, new Double(tickCount).floatValue());
        float cx = ChartLayout.centerX();  // 中心x座標
        float cy = ChartLayout.centerY();   // 中心y座標
        // Ticks run from the radius in to 80% of it; drawFilledTicks uses the same band, so filled
        // ticks cover base ticks exactly.
        float innerRadius = scale(getRadius(), .8f);  // 刻度内径

        // 預計填滿的刻度線
        filledTickCount = (int) (tickCount * value);

        // 計算超過掃秒的位置
        double index = ((double) tickCount * warningPercent) / 100d;

        // Only the tick at the truncated warning index is red: 40 percent of 120 ticks makes tick
        // 48 red. A warningPercent of 100 or more leaves every tick grey.
        for (int i = 0; i < tickCount; i++) {

            // 從-90開始轉一圈

            float a = (float) Geometry.instance().offsetAngle(270, i * s);
            // -----------------外線 -----------------
            Geometry.instance().setPolar(cx, cy, getRadius(), a);
            // The coordinates are read back from the shared Geometry instance right after
            // setPolar, before the inner-radius call replaces them.
            float xStart = Geometry.instance().getPolarX();
            float yStart = Geometry.instance().getPolarY();

            // ----------------- 內線 -----------------
            Geometry.instance().setPolar(cx, cy, innerRadius, a);
            float xEnd = Geometry.instance().getPolarX();
            float yEnd = Geometry.instance().getPolarY();

            // 計算超過掃秒的位置，轉換成刻度a
            if (i == (int) index) {
                c.drawLine(xStart, yStart, xEnd, yEnd, redTickPaint);
            } else {
                c.drawLine(xStart, yStart, xEnd, yEnd, normalTickPaint);
            }
        }

    }

    /**
     * 畫填滿刻度
     *
     * @param c 畫布
     */
    private void drawFilledTicks(Canvas c) {
        float s = divideAngle(360f, new Double(tickCount).floatValue());
        float cx = ChartLayout.centerX();
        float cy = ChartLayout.centerY();
        float innerRadius = scale(getRadius(), .8f);


        // 預計填滿的刻度線
        filledTickCount = (int) ((tickCount * value) / 100d);
        // Kept fractional here, so the comparison below is not truncated: 35 percent of 50 ticks
        // is 17.5, so orange starts at tick 18.
        double index = ((double) tickCount * warningPercent) / 100d;

        // The bound is inclusive: 120 ticks and value 45 draw ticks 0 to 54, 55 in all, and value
        // 0 still draws tick 0.
        for (int i = 0; i <= filledTickCount; i++) {
            float a = (float) Geometry.instance().offsetAngle(270, i * s);


            // -----------------外線 -----------------
            Geometry.instance().setPolar(cx, cy, getRadius(), a);
            float xStart = Geometry.instance().getPolarX();
            float yStart = Geometry.instance().getPolarY();


            // ----------------- 內線 -----------------
            Geometry.instance().setPolar(cx, cy, innerRadius, a);
            float xEnd = Geometry.instance().getPolarX();
            float yEnd = Geometry.instance().getPolarY();


            // 如果超過就填滿紅色
            if (i >= tickCount) {
                c.drawLine(xStart, yStart, xEnd, yEnd, redTickPaint);   // 超約後設定成紅色
                // 超過掃秒的位置轉換成刻點a
            } else if (i >= index) { // 超過警告位置：橘色
                c.drawLine(xStart, yStart, xEnd, yEnd, orangeTickPaint);
            } else {
                c.drawLine(xStart, yStart, xEnd, yEnd, greenTickPaint);
            }
        }
    }


    /**
     * @param c        畫筆
     * @param width    文字最大寬度
     * @param sampText 字串樣本
     * @return 字體數值
     * @full 取最大字串數值字體大小
     */
    private float fitTextSize(Paint c, float width, String sampText) {
        // Measures the sample at size 48 and scales linearly until it spans width: a 200 px sample
        // with width 100 gives 24. The paint keeps that size, and the sample decides it, not the
        // text drawn later.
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
        // scaled 0.05 margin; every tick ring and text fit reads this value.
        float r = getSize() / 2f;
        if (hasLegend()) {
            r -= getLegendHeight();
        }
        r -= scale(r, .05f);
        return r;
    }

    /**
     * An exception in any step is logged and skips the remaining steps, so drawChart still returns
     * true.
     */
    protected void drawGauge(Canvas canvas) {
        try {
            drawBaseTicks(canvas);
            drawFilledTicks(canvas);
            drawValueAndStatus(canvas);
        } catch (Exception e) {
            Log.e("GaugeChart", e.toString());
        }
    }

    /**
     * A null icon leaves the status row without one.
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    // 超約警示
    public void setWarningPercent(double warningPercent) {
        this.warningPercent = warningPercent;
    }

    public void setAlarmFlag(String alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    public void setOverLimitFlag(String overLimitFlag) {
        this.overLimitFlag = overLimitFlag;
    }

    // 需量
    public void setValue(double value) {

        this.value = value;
    }

    public void setSize(int iSize) {
        size = iSize;
        // The integer division runs first, so size 100 gives 132 rather than 133.
        scaledSize = (size / 3) * 4;    // 丟棄小數位
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setTickCount(int tickCount) {
        this.tickCount = tickCount;
        // 120 ticks give 90, the field's default.
        gaugeRadius = (int) (tickCount * 0.75);
    }

    @Override
    public ChartType getChartType() {
        return ChartType.GAUGE;
    }

    /**
     * Draws the base chart before the gauge, so the gauge paints on top; exceptions from
     * super.drawChart reach the caller.
     */
    @Override
    protected boolean drawChart(Canvas canvas) {
        try {
            super.drawChart(canvas);
            drawGauge(canvas);
        } catch (Exception e) {
            throw e;
        }

        return true;
    }
}
