/*
 * Stand-in for com.github.mikephil.charting.charts.PieRadarChartBase of MPAndroidChart (no
 * registry serves it): the base of the round charts: the content area (the chart less legend and
 * margins), its centre, the rotation (degrees clockwise from 3 o'clock, 270 = 12 o'clock), and
 * selection by index (a highlight's x is the entry's place in its data set).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.PieRadarChartTouchListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Keeps the rotation, centre and radius of the content area that pie and radar drawing share, lays
 * out that area before each draw, and maps a highlight's x to an entry index.
 */
public abstract class PieRadarChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private float mRotationAngle = 270f;
    private float mRawRotationAngle = 270f;
    private boolean mRotateEnabled = true;

    public PieRadarChartBase(Context context) {
        super(context);
        mChartTouchListener = new PieRadarChartTouchListener(this);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChartTouchListener = new PieRadarChartTouchListener(this);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mChartTouchListener = new PieRadarChartTouchListener(this);
    }

    public void setRotationAngle(float angle) {
        mRawRotationAngle = angle;
        mRotationAngle = ((angle % 360f) + 360f) % 360f;
    }

    /** The rotation in [0, 360). */
    public float getRotationAngle() {
        return mRotationAngle;
    }

    /** The rotation as it was set, not brought into [0, 360). */
    public float getRawRotationAngle() {
        return mRawRotationAngle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public boolean isRotationEnabled() {
        return mRotateEnabled;
    }

    public MPPointF getCenterOffsets() {
        return new MPPointF(mViewPortHandler.getContentRect().centerX(), mViewPortHandler.getContentRect().centerY());
    }

    public float getRadius() {
        return Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / 2f;
    }

    /** The angle of (x, y) around the centre, clockwise from 3 o'clock, in [0, 360). */
    public float getAngleForPoint(float x, float y) {
        MPPointF c = getCenterOffsets();
        double angle = Math.toDegrees(Math.atan2(y - c.y, x - c.x));
        return (float) ((angle + 360.0) % 360.0);
    }

    protected float distanceToCenter(float x, float y) {
        MPPointF c = getCenterOffsets();
        return (float) Math.hypot(x - c.x, y - c.y);
    }

    /** Room the chart needs around the round area (e.g. for labels), in pixels. */
    protected float getRequiredBaseOffset() {
        return 0f;
    }

    protected void calculateOffsets() {
        float top = 0f, bottom = 0f;
        float legend = getRequiredLegendHeight();
        // Only a legend aligned to the top or bottom takes room here, by its height;
        // MPAndroidChart also reserves width for a legend placed at the left or right.
        if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) bottom += legend;
        else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) top += legend;
        float base = getRequiredBaseOffset();
        mViewPortHandler.restrainViewPort(base + Utils.convertDpToPixel(mExtraLeftOffset),
                base + top + Utils.convertDpToPixel(mExtraTopOffset),
                base + Utils.convertDpToPixel(mExtraRightOffset),
                base + bottom + Utils.convertDpToPixel(mExtraBottomOffset));
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calculateOffsets();
        drawData(canvas);
    }

    protected abstract void drawData(Canvas canvas);

    @Override
    public Entry getEntryForHighlight(Highlight h) {
        if (mData == null) return null;
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
        int index = (int) h.getX();
        return set == null || index < 0 || index >= set.getEntryCount() ? null : set.getEntryForIndex(index);
    }
}
