/*
 * Stand-in for com.github.mikephil.charting.charts.BarChart of MPAndroidChart (no registry serves
 * it): bars from the 0 line to each value (stacked bars in segments), side by side in groups
 * after groupBars, with the values drawn above (or inside) them.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar = true;
    private boolean mFitBars;
    private boolean mHighlightFullBarEnabled;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadowPaint = new Paint();
    private final Paint mHighlightBarPaint = new Paint();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarData getBarData() {
        return mData;
    }

    /** Groups the data sets' bars side by side from fromX (see BarData.groupBars). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) throw new RuntimeException("You need to set data for the chart before grouping bars.");
        mData.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Widens the x range by half a bar at each end so that the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    /**
     * The flag is stored but never read here. In MPAndroidChart it makes a touch on a stacked bar
     * select the whole bar instead of one segment.
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    @Override
    protected float[] getXRange() {
        float half = mFitBars ? mData.getBarWidth() / 2f : 0f;
        return new float[]{mData.getXMin() - half, mData.getXMax() + half};
    }

    @Override
    protected float[] getYRange() {
        return new float[]{Math.min(0f, mData.getYMin()), Math.max(0f, mData.getYMax())};
    }

    /** The pixel rectangle of the bar part at x from value y0 to y1 (grown by the animation). */
    private RectF barRect(float x, float y0, float y1) {
        return rect(x, y0 * mPhaseY, y1 * mPhaseY);
    }

    private RectF rect(float x, float y0, float y1) {
        float half = mData.getBarWidth() / 2f;
        float[] a = toPixel(x - half, y0);
        float[] b = toPixel(x + half, y1);
        return new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
    }

    @Override
    protected void drawData(Canvas c) {
        // Shadows are always this grey here, the default of MPAndroidChart's bar data sets, which
        // there draw each set's shadow in its own shadow colour.
        mShadowPaint.setColor(Color.rgb(215, 215, 215));
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (mDrawBarShadow) {
                    c.drawRect(rect(e.getX(), mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum), mShadowPaint);
                }
                if (e.getYVals() == null) {
                    mBarPaint.setColor(set.getColor(i));
                    c.drawRect(barRect(e.getX(), 0f, e.getY()), mBarPaint);
                } else {
                    float positive = 0f, negative = 0f;
                    float[] vals = e.getYVals();
                    for (int k = 0; k < vals.length; k++) {
                        mBarPaint.setColor(set.getColor(k));
                        if (vals[k] >= 0) {
                            c.drawRect(barRect(e.getX(), positive, positive + vals[k]), mBarPaint);
                            positive += vals[k];
                        } else {
                            c.drawRect(barRect(e.getX(), negative, negative + vals[k]), mBarPaint);
                            negative += vals[k];
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas c) {
        float offset = Utils.convertDpToPixel(4.5f);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            mValuePaint.setTextSize(set.getValueTextSize());
            Paint.FontMetrics fm = mValuePaint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                RectF bar = barRect(e.getX(), 0f, e.getY());
                boolean negative = e.getY() < 0;
                float x, y;
                if (isHorizontal()) {
                    float width = mValuePaint.measureText("0000");
                    boolean outside = mDrawValueAboveBar != negative;
                    x = negative ? (outside ? bar.left - offset - width / 2f : bar.left + offset + width / 2f)
                            : (outside ? bar.right + offset + width / 2f : bar.right - offset - width / 2f);
                    y = bar.centerY() - (fm.ascent + fm.descent) / 2f;
                    if (!mViewPortHandler.isInBoundsY(bar.centerY())) continue;
                } else {
                    x = bar.centerX();
                    if (!negative) y = mDrawValueAboveBar ? bar.top - offset : bar.top + offset + textHeight;
                    else y = mDrawValueAboveBar ? bar.bottom + offset + textHeight : bar.bottom - offset;
                    if (!mViewPortHandler.isInBoundsX(x)) continue;
                }
                drawValue(c, set, s, e, e.getY(), x, y);
            }
        }
    }

    @Override
    protected void drawHighlights(Canvas c) {
        if (mIndicesToHighlight == null) return;
        // Highlights are always black at alpha 120 here, the defaults of an MPAndroidChart bar
        // data set. The library instead draws each highlight in its data set's own highlight
        // colour and alpha.
        mHighlightBarPaint.setColor(Color.BLACK);
        mHighlightBarPaint.setAlpha(120);
        for (Highlight h : mIndicesToHighlight) {
            RectF bar = barRect(h.getX(), 0f, h.getY());
            h.setDraw(isHorizontal() ? bar.right : bar.centerX(), isHorizontal() ? bar.centerY() : bar.top);
            c.drawRect(bar, mHighlightBarPaint);
        }
    }

    @Override
    protected float touchDistance(float[] p, float x, float y, Entry e) {
        RectF bar = barRect(e.getX(), 0f, e.getY());
        boolean inside = isHorizontal() ? y >= bar.top && y <= bar.bottom : x >= bar.left && x <= bar.right;
        if (!inside) return Float.MAX_VALUE;
        return isHorizontal() ? Math.abs(bar.centerY() - y) : Math.abs(bar.centerX() - x);
    }
}
