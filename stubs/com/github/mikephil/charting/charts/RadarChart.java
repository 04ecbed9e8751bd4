/*
 * Stand-in for com.github.mikephil.charting.charts.RadarChart of MPAndroidChart (no registry serves
 * it): one axis (web line) per entry place, spread evenly around the centre from the rotation
 * angle; each data set is a polygon through its values, scaled by the y axis range (0 at the
 * centre of the range's minimum). Draws the web, the data, the x labels (through mXAxisRenderer)
 * and the y labels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Draws the web, the data polygons and the y labels inside the chart class, and recomputes the y
 * axis range on every draw. MPAndroidChart splits this drawing between RadarChartRenderer and the
 * radar axis renderers, and computes the range when the data changes.
 */
public class RadarChart extends PieRadarChartBase<RadarData> {
    private final YAxis mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
    protected XAxisRendererRadarChart mXAxisRenderer = new XAxisRendererRadarChart(mViewPortHandler, mXAxis, this);
    private float mWebLineWidth = 2.5f;
    private float mInnerWebLineWidth = 1.5f;
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;
    private boolean mDrawWeb = true;
    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    /** The width of the lines from the centre out, in dp. */
    public void setWebLineWidth(float widthDp) {
        mWebLineWidth = widthDp;
    }

    /** The width of the rings at the y labels' values, in dp. */
    public void setWebLineWidthInner(float widthDp) {
        mInnerWebLineWidth = widthDp;
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    public void setDrawWeb(boolean enabled) {
        mDrawWeb = enabled;
    }

    /** The angle between two web lines. */
    public float getSliceAngle() {
        // With no data or no entries this gives 360; MPAndroidChart divides by the maximum entry
        // count with no floor.
        return 360f / Math.max(1, mData == null ? 1 : mData.getMaxEntryCount());
    }

    /** Pixels per y unit. */
    public float getFactor() {
        return getRadius() / Math.max(mYAxis.mAxisRange, Float.MIN_VALUE);
    }

    public float getYRange() {
        return mYAxis.mAxisRange;
    }

    @Override
    protected float getRequiredBaseOffset() {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled() || mData == null) return Utils.convertDpToPixel(10f);
        mYLabelPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        float max = 0f;
        for (int i = 0; i < mData.getMaxEntryCount(); i++) {
            max = Math.max(max, mYLabelPaint.measureText(mXAxis.getValueFormatter().getFormattedValue(i, mXAxis)));
        }
        return max;
    }

    private float[] point(MPPointF center, float distance, float angle) {
        double radians = Math.toRadians(angle);
        return new float[]{center.x + (float) (distance * Math.cos(radians)), center.y + (float) (distance * Math.sin(radians))};
    }

    @Override
    protected void drawChart(Canvas canvas) {
        mYAxis.calculate(mData.getYMin(), mData.getYMax());
        super.drawChart(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
        drawYLabels(canvas);
    }

    @Override
    protected void drawData(Canvas c) {
        MPPointF center = getCenterOffsets();
        float slice = getSliceAngle(), factor = getFactor(), rotation = getRotationAngle();
        int count = mData.getMaxEntryCount();
        if (mDrawWeb) {
            mWebPaint.setStyle(Paint.Style.STROKE);
            mWebPaint.setStrokeWidth(Utils.convertDpToPixel(mWebLineWidth));
            mWebPaint.setColor(mWebColor);
            mWebPaint.setAlpha(mWebAlpha);
            for (int i = 0; i < count; i++) {
                float[] p = point(center, getYRange() * factor, slice * i + rotation);
                c.drawLine(center.x, center.y, p[0], p[1], mWebPaint);
            }
            mWebPaint.setStrokeWidth(Utils.convertDpToPixel(mInnerWebLineWidth));
            mWebPaint.setColor(mWebColorInner);
            mWebPaint.setAlpha(mWebAlpha);
            for (int j = 0; j < mYAxis.mEntryCount; j++) {
                float r = (mYAxis.mEntries[j] - mYAxis.mAxisMinimum) * factor;
                for (int i = 0; i < count; i++) {
                    float[] a = point(center, r, slice * i + rotation);
                    float[] b = point(center, r, slice * (i + 1) + rotation);
                    c.drawLine(a[0], a[1], b[0], b[1], mWebPaint);
                }
            }
        }
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IRadarDataSet set = mData.getDataSetByIndex(s);
            if (set.getEntryCount() == 0) continue;
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                float[] p = point(center, (e.getY() - mYAxis.mAxisMinimum) * factor * mPhaseY, slice * i + rotation);
                if (i == 0) path.moveTo(p[0], p[1]);
                else path.lineTo(p[0], p[1]);
            }
            path.close();
            if (set.isDrawFilledEnabled()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getFillColor());
                // The fill alpha is always 85 here; MPAndroidChart uses the data set's fill alpha,
                // which is 85 only until setFillAlpha changes it.
                mDataPaint.setAlpha(85);
                c.drawPath(path, mDataPaint);
            }
            mDataPaint.setStyle(Paint.Style.STROKE);
            mDataPaint.setColor(set.getColor());
            mDataPaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            c.drawPath(path, mDataPaint);
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                float[] p = point(center, (e.getY() - mYAxis.mAxisMinimum) * factor * mPhaseY, slice * i + rotation);
                drawValue(c, set, s, e, e.getY(), p[0], p[1] - Utils.convertDpToPixel(5f));
            }
        }
    }

    private void drawYLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) return;
        MPPointF center = getCenterOffsets();
        mYLabelPaint.setTextSize(Utils.convertDpToPixel(mYAxis.getTextSize()));
        mYLabelPaint.setColor(mYAxis.getTextColor());
        float factor = getFactor();
        for (int j = 0; j < mYAxis.mEntryCount; j++) {
            float[] p = point(center, (mYAxis.mEntries[j] - mYAxis.mAxisMinimum) * factor, getRotationAngle());
            c.drawText(mYAxis.getFormattedLabel(j), p[0] + Utils.convertDpToPixel(10f), p[1], mYLabelPaint);
        }
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || distanceToCenter(x, y) > getRadius() * 1.1f) return null;
        int count = mData.getMaxEntryCount();
        if (count == 0) return null;
        float angle = ((getAngleForPoint(x, y) - getRotationAngle()) % 360f + 360f) % 360f;
        int index = Math.round(angle / getSliceAngle()) % count;
        MPPointF center = getCenterOffsets();
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IRadarDataSet set = mData.getDataSetByIndex(s);
            if (!set.isHighlightEnabled() || index >= set.getEntryCount()) continue;
            RadarEntry e = set.getEntryForIndex(index);
            float[] p = point(center, (e.getY() - mYAxis.mAxisMinimum) * getFactor(), getSliceAngle() * index + getRotationAngle());
            float d = (float) Math.hypot(p[0] - x, p[1] - y);
            if (d < bestDistance) {
                bestDistance = d;
                best = new Highlight(index, e.getY(), s);
                best.setDraw(p[0], p[1]);
            }
        }
        return best;
    }
}
