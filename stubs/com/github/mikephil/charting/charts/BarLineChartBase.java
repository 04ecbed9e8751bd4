/*
 * Stand-in for com.github.mikephil.charting.charts.BarLineChartBase of MPAndroidChart (no registry
 * serves it): the base of the charts with an x axis and left and right y axes (bar, line,
 * scatter). Each draw works out the axes' ranges and labels from the data, the content area left
 * by the labels, legend and margins, then draws grid lines, axis lines, the data (subclasses),
 * the selection, the labels and the values. Touch zooms and pans the content.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected XAxisRenderer mXAxisRenderer;

    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoomEnabled;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mDrawGridBackground;
    private boolean mDrawBorders;
    private int mMaxVisibleCount = 100;

    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        initBarLine();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBarLine();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBarLine();
    }

    private void initBarLine() {
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler, isHorizontal());
        mRightAxisTransformer = new Transformer(mViewPortHandler, isHorizontal());
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
        mChartTouchListener = new BarLineChartTouchListener(this);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mHighlightPaint.setColor(Color.rgb(255, 187, 115));
        mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    /** Whether x runs from top to bottom and y from left to right (horizontal bar charts). */
    protected boolean isHorizontal() {
        return false;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return mScaleEnabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** Values are drawn only while fewer entries than this (times the x zoom) are shown. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    protected boolean isDrawingValuesAllowed() {
        return mData.getEntryCount() < mMaxVisibleCount * mViewPortHandler.getScaleX();
    }

    /** Zooms the content by the factors around (x, y). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        mViewPortHandler.zoom(scaleX, scaleY, x, y);
        invalidate();
    }

    /** Pans the zoomed content by (dx, dy) pixels. */
    public void translate(float dx, float dy) {
        mViewPortHandler.translate(dx, dy);
        invalidate();
    }

    // ----- ranges and layout -----

    /** The x range the axis should cover (bar charts widen it by half a bar). */
    protected float[] getXRange() {
        return new float[]{mData.getXMin(), mData.getXMax()};
    }

    /** The y range the axes should cover (bar charts include the 0 base line). */
    protected float[] getYRange() {
        return new float[]{mData.getYMin(), mData.getYMax()};
    }

    private void calcMinMax() {
        float[] x = getXRange();
        mXAxis.calculate(x[0], x[1]);
        float[] y = getYRange();
        mAxisLeft.calculate(y[0], y[1]);
        mAxisRight.calculate(y[0], y[1]);
    }

    private void prepareLabelPaint(com.github.mikephil.charting.components.AxisBase axis) {
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        mAxisLabelPaint.setColor(axis.getTextColor());
    }

    private float maxLabelWidth(com.github.mikephil.charting.components.AxisBase axis) {
        prepareLabelPaint(axis);
        float max = 0f;
        for (int i = 0; i < axis.mEntryCount; i++) {
            max = Math.max(max, mAxisLabelPaint.measureText(axis.getFormattedLabel(i)));
        }
        return max;
    }

    private float labelHeight(com.github.mikephil.charting.components.AxisBase axis) {
        prepareLabelPaint(axis);
        return mAxisLabelPaint.getFontSpacing();
    }

    private boolean showsLabels(com.github.mikephil.charting.components.AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void calculateOffsets() {
        float left = 0f, top = 0f, right = 0f, bottom = 0f;
        float legend = getRequiredLegendHeight();
        // Only a legend aligned to the top or bottom takes room here, by its height.
        // MPAndroidChart also sets aside the width of a vertical legend placed at the left or
        // right.
        if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) bottom += legend;
        else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) top += legend;

        XAxis.XAxisPosition position = mXAxis.getPosition();
        boolean xBottom = position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xTop = position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED;
        if (!isHorizontal()) {
            if (showsLabels(mAxisLeft)) left += maxLabelWidth(mAxisLeft) + Utils.convertDpToPixel(mAxisLeft.getXOffset());
            if (showsLabels(mAxisRight)) right += maxLabelWidth(mAxisRight) + Utils.convertDpToPixel(mAxisRight.getXOffset());
            if (showsLabels(mXAxis)) {
                float h = labelHeight(mXAxis) + Utils.convertDpToPixel(mXAxis.getYOffset());
                if (xBottom) bottom += h;
                if (xTop) top += h;
            }
        } else {
            if (showsLabels(mAxisLeft)) top += labelHeight(mAxisLeft) + Utils.convertDpToPixel(mAxisLeft.getXOffset());
            if (showsLabels(mAxisRight)) bottom += labelHeight(mAxisRight) + Utils.convertDpToPixel(mAxisRight.getXOffset());
            if (showsLabels(mXAxis)) {
                float w = maxLabelWidth(mXAxis) + Utils.convertDpToPixel(mXAxis.getXOffset());
                if (xBottom) left += w;
                if (xTop) right += w;
            }
        }
        left += Utils.convertDpToPixel(mExtraLeftOffset);
        top += Utils.convertDpToPixel(mExtraTopOffset);
        right += Utils.convertDpToPixel(mExtraRightOffset);
        bottom += Utils.convertDpToPixel(mExtraBottomOffset);
        float min = Utils.convertDpToPixel(15f);
        mViewPortHandler.restrainViewPort(Math.max(min, left), Math.max(min, top), Math.max(min, right),
                Math.max(min, bottom));
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange,
                mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisRight.mAxisRange,
                mAxisRight.mAxisMinimum);
    }

    // ----- drawing -----

    @Override
    protected void drawChart(Canvas canvas) {
        // Ranges and layout are worked out again on every draw here, from the data as it is then.
        // MPAndroidChart works out the ranges in notifyDataSetChanged, so there a change to the
        // data shows only after that call.
        calcMinMax();
        calculateOffsets();
        if (mDrawGridBackground) canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        if (mDrawBorders) canvas.drawRect(mViewPortHandler.getContentRect(), mBorderPaint);

        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        if (mXAxis.isEnabled()) mXAxisRenderer.renderGridLines(canvas);
        drawYAxisGridLines(canvas, mAxisLeft, mLeftAxisTransformer);
        drawYAxisGridLines(canvas, mAxisRight, mRightAxisTransformer);
        drawData(canvas);
        drawHighlights(canvas);
        canvas.restoreToCount(save);

        if (mXAxis.isEnabled()) {
            mXAxisRenderer.renderAxisLine(canvas);
            mXAxisRenderer.renderAxisLabels(canvas);
        }
        drawYAxis(canvas, mAxisLeft, mLeftAxisTransformer);
        drawYAxis(canvas, mAxisRight, mRightAxisTransformer);
        if (isDrawingValuesAllowed()) drawValues(canvas);
    }

    /** Draws the data sets. */
    protected abstract void drawData(Canvas canvas);

    /** Draws the texts of the values of the data sets that show values. */
    protected abstract void drawValues(Canvas canvas);

    /** The pixel (x, y) where value (x, y) is drawn. */
    protected float[] toPixel(float x, float y) {
        float[] pts = {x, y};
        mLeftAxisTransformer.pointValuesToPixel(pts);
        return pts;
    }

    /** The pixel position of the given y value along the value axis. */
    private float valuePixel(Transformer trans, float value) {
        float[] pts = {0f, value};
        trans.pointValuesToPixel(pts);
        return isHorizontal() ? pts[0] : pts[1];
    }

    private void drawYAxisGridLines(Canvas c, YAxis axis, Transformer trans) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) return;
        mAxisPaint.setColor(axis.getGridColor());
        mAxisPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        for (int i = 0; i < axis.mEntryCount; i++) {
            float p = valuePixel(trans, axis.mEntries[i]);
            if (isHorizontal()) {
                c.drawLine(p, mViewPortHandler.contentTop(), p, mViewPortHandler.contentBottom(), mAxisPaint);
            } else {
                c.drawLine(mViewPortHandler.contentLeft(), p, mViewPortHandler.contentRight(), p, mAxisPaint);
            }
        }
    }

    private void drawYAxis(Canvas c, YAxis axis, Transformer trans) {
        if (!axis.isEnabled()) return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        if (axis.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(axis.getAxisLineColor());
            mAxisPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
            if (isHorizontal()) {
                float y = left ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom();
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisPaint);
            } else {
                float x = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
                c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisPaint);
            }
        }
        if (!axis.isDrawLabelsEnabled()) return;
        prepareLabelPaint(axis);
        float offset = Utils.convertDpToPixel(axis.getXOffset());
        for (int i = 0; i < axis.mEntryCount; i++) {
            float p = valuePixel(trans, axis.mEntries[i]);
            String label = axis.getFormattedLabel(i);
            if (isHorizontal()) {
                if (!mViewPortHandler.isInBoundsX(p)) continue;
                float y = left ? mViewPortHandler.contentTop() - offset : mViewPortHandler.contentBottom() + offset;
                Utils.drawXAxisValue(c, label, p, y, mAxisLabelPaint, new MPPointF(0.5f, left ? 1f : 0f), 0f);
            } else {
                if (!mViewPortHandler.isInBoundsY(p)) continue;
                float x = left ? mViewPortHandler.contentLeft() - offset : mViewPortHandler.contentRight() + offset;
                Utils.drawXAxisValue(c, label, x, p, mAxisLabelPaint, new MPPointF(left ? 1f : 0f, 0.5f), 0f);
            }
        }
    }

    /** Marks the selected values: a cross through line and scatter points (bar charts override). */
    protected void drawHighlights(Canvas c) {
        // Every cross here has both lines in one fixed orange 1 dp wide. In MPAndroidChart, line
        // and scatter data sets set their own highlight colour and width, and whether the vertical
        // and horizontal lines are drawn at all.
        if (mIndicesToHighlight == null) return;
        for (Highlight h : mIndicesToHighlight) {
            float[] p = toPixel(h.getX(), h.getY() * mPhaseY);
            h.setDraw(p[0], p[1]);
            c.drawLine(p[0], mViewPortHandler.contentTop(), p[0], mViewPortHandler.contentBottom(), mHighlightPaint);
            c.drawLine(mViewPortHandler.contentLeft(), p[1], mViewPortHandler.contentRight(), p[1], mHighlightPaint);
        }
    }

    // ----- selection -----

    /** How far the touch is from the entry drawn at pixel p (bar charts measure across the bar). */
    protected float touchDistance(float[] p, float x, float y, Entry e) {
        return (float) Math.hypot(p[0] - x, p[1] - y);
    }

    /**
     * Every entry of every data set is measured against the touch here, and on equal distance a
     * later entry wins. MPAndroidChart's highlighter first narrows to the entries at the x value
     * closest to the touch.
     */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) return null;
        Highlight best = null;
        float bestDistance = getMaxHighlightDistance();
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(s);
            if (!set.isHighlightEnabled()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY());
                float d = touchDistance(p, x, y, e);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = new Highlight(e.getX(), e.getY(), s);
                    best.setDraw(p[0], p[1]);
                }
            }
        }
        return best;
    }
}
