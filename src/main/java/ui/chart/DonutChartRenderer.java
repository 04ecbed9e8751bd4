/*
 * Renders a one-segment donut with centered temperature text. drawContent sizes the hole from the
 * radius and paints a gradient pie wedge. It then covers the middle with a white circle to make
 * the ring, and writes a °C value with a count line below it and a caption above it. Callers set
 * valueText and runningCount before drawing, and text sizes are recomputed from the radius each
 * time.
 */
package ui.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import app.draw.ArcItem;
import charting.ChartType;
import geometry.Geometry;

public class DonutChartRenderer extends ChartBase {

    /**
     * Radius of the white center circle in whole pixels, set by updateSweep before each draw.
     */
    private int sweepAngle = 0;
    /**
     * Hole size as a fraction of the chart radius; 0.8 leaves the outer 20% as the visible ring.
     */
    private float radiusRatio = .8f;
    private String title;
    private Paint circlePaint = null;    // 中心畫筆
    private Paint valuePaint = null;  // 數值畫筆
    private String valueText;  // 數值字串
    private Paint labelPaint = null;  // 平均環境溫度畫筆
    private Paint countPaint = null;  // 運轉主機幾台畫筆
    private int runningCount;  // 運轉主機幾台
    private Paint accentPaint = null;
    private Paint subPaint = null;
    private String timeText;  // 時間字串

    public DonutChartRenderer() {
        initPaints();
        title = "冷氣";
        valueText = "0.0";
        runningCount = 0;
        timeText = "--時--分";
    }

    /**
     * @param c        畫筆
     * @param width    文字最大寬度
     * @param sampText 字串樣本
     * @return 字體數值
     * @full 取最大字串數值字體大小
     */
    private float fitTextSize(Paint c, float width, String sampText) {
        float fontSize = 48;
        c.setTextSize(fontSize);
        Rect bounds = new Rect();
        c.getTextBounds(sampText, 0, sampText.length(), bounds);
        fontSize = width * 48 / bounds.width();
        c.setTextSize(fontSize);
        return fontSize;
    }

    /**
     * 繪圖畫筆
     */
    private void initPaints() {

        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setColor(Color.WHITE);
            circlePaint.setAntiAlias(true);
        }

        if (countPaint == null) {
            countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            countPaint.setAntiAlias(true);
            countPaint.setTextAlign(Paint.Align.CENTER);
            countPaint.setColor(Color.parseColor("#161616"));
        }

        if (accentPaint == null) {
            accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            accentPaint.setAntiAlias(true);
            accentPaint.setTextAlign(Paint.Align.CENTER);
            accentPaint.setColor(Color.parseColor("#1686d5"));
        }

        if (valuePaint == null) {
            valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setAntiAlias(true);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setColor(Color.parseColor("#1686d5"));
        }

        if (labelPaint == null) {
            labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(Color.parseColor("#8491a3"));
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
        }

        if (subPaint == null) {
            subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            subPaint.setColor(Color.parseColor("#6a6a6a"));
            subPaint.setAntiAlias(true);
            subPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * updateSweep must run before drawCenterDot, which reads sweepAngle, and the circle must
     * follow drawArcs to cover the wedge's middle; labels come last so they stay on top.
     */
    @Override
    protected boolean drawContent(Canvas canvas) {
        updateSweep();
        drawArcs(canvas);
        drawCenterDot(canvas);
        drawLabels(canvas);

        return true;
    }

    /**
     * Rounds scale(radius, radiusRatio) through Geometry.roundTo and truncates it to an int; the
     * float returned is that integer value.
     */
    public float updateSweep() {
        sweepAngle = (int) Geometry.instance()
                .roundTo(scale(getRadius(), radiusRatio), 2);
        return sweepAngle;
    }

    protected boolean drawArcs(Canvas canvas) {
        try {

            float cx = ChartLayout.centerX();
            float cy = ChartLayout.centerY();
            float r = getRadius();

            // A zero or negative radius draws nothing and reports false.
            if (Float.compare(r, 0) == 0 || Float.compare(r, 0) == -1) {
                return false;
            }

            float a = baseAngle;

            // Rebuilt on each draw, so items describes only the arc just drawn.
            items.clear();

            float rectLeft = lowerBound(cx, r);
            float rectTop = lowerBound(cy, r);
            float rectRight = upperBound(cx, r);
            float rectBottom = upperBound(cy, r);

            // The segment is fixed: value 100 in grey, turned into a sweep angle by
            // Geometry.valueToSweep.
            ChartItem ci1 = new ChartItem("Solaris", "20%", 100,
                    Color.rgb(77, 83, 97));
            float sweep1 = Geometry.instance()
                    .valueToSweep(getArcRadius(), (float) ci1.getValue());


            getFillPaint().setColor(ci1.getColor());

            // A vertical gradient from the top of the canvas to getBottom(); with CLAMP, points
            // outside it keep the end colors.
            LinearGradient gradient = new LinearGradient(0, 0, 0, getBottom(),
                    Color.parseColor("#57d0c7"), Color.parseColor("#edfbc6"),
                    Shader.TileMode.CLAMP
            );

            // Once the shader is set it supplies the fill colors, so the grey set above does not
            // show.
            getFillPaint().setShader(gradient);
            setArcBounds(rectLeft, rectTop, rectRight, rectBottom);
            items.add(new ArcItem(0, cx, cy, r, a, sweep1));
            // With useCenter true the arc is a filled wedge reaching the center, and the white
            // circle from drawCenterDot turns it into a ring.
            canvas.drawArc(arcBounds, a, sweep1, true, getFillPaint());
            drawArcEnds(canvas, arcBounds, a, sweep1);
        } catch (Exception e) {
            // Any failure while building or drawing the arc returns false instead of throwing.
            return false;
        }

        return true;
    }

    protected void drawCenterDot(Canvas canvas) {
        float cx = ChartLayout.centerX();
        float cy = ChartLayout.centerY();
        // sweepAngle is used as the circle's radius.
        canvas.drawCircle(cx, cy, sweepAngle, circlePaint);
    }


    protected boolean drawLabels(Canvas canvas) {

        float cx = ChartLayout.centerX();
        float cy = ChartLayout.centerY();
        final float origin = 0;

        // 計算數值高度
        Rect tmp = new Rect();
        // valueText is inserted as given, ahead of the °C unit.
        String str = String.format("%s°C", valueText);
        // Sized so a four-digit value with its unit spans one radius.
        fitTextSize(valuePaint, getRadius(), "8888°C");
        valuePaint.getTextBounds(str, 0, str.length(), tmp);
        // Half the text height, added to cy, centers the value vertically on the chart center.
        int midHeight = tmp.height() / 2;

        // 數值
        canvas.drawText(str, cx, midHeight + cy, valuePaint);

        // 運轉主機幾台
        str = String.format("%d台運轉中", runningCount);
        fitTextSize(countPaint, getRadius(), str);
        // This replaces the size just fitted, so the count text is always half the value size.
        countPaint.setTextSize(valuePaint.getTextSize() / 2);
        // The count baseline lies one value height below center, pushed further down by the ascent
        // so its top clears the value.
        canvas.drawText(str, cx, tmp.height() + cy - origin - countPaint.ascent(),
                countPaint);

        // 平均環境溫度
        str = "平均環境溫度";
        labelPaint.setTextSize(valuePaint.getTextSize() / 2);
        // The caption baseline sits one value height above center, less its descent, so it clears
        // the value; origin is 0 and shifts nothing.
        canvas.drawText(str, cx, cy -origin - tmp.height() - labelPaint.descent(),
                labelPaint);

        return true;
    }

    public void setRadiusRatio(float radiusRatio) {
        // Takes effect at the next updateSweep.
        this.radiusRatio = radiusRatio;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    public void setRunningCount(int runningCount) {
        this.runningCount = runningCount;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    @Override
    public ChartType getChartType() {
        return ChartType.DOUNT;
    }
}
