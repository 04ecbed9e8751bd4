/*
 * Stand-in for com.github.mikephil.charting.charts.Chart of MPAndroidChart (no registry serves it):
 * the base of all charts, a view that keeps its data and draws it plainly. It holds the data, the
 * x axis, legend and description, the selected values and the marker drawn at them, the
 * listeners and the Y animation, and draws the "no data" text, the legend and the description;
 * subclasses draw the data.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MPAndroidChart, where renderers draw the legend and description, this base draws the
 * legend, description and markers itself in onDraw.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T mData;
    protected XAxis mXAxis = new XAxis();
    protected Description mDescription = new Description();
    protected Legend mLegend = new Legend();
    protected ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected ChartTouchListener<?> mChartTouchListener;
    protected Highlight[] mIndicesToHighlight;
    protected MarkerView mMarker;
    protected float mPhaseY = 1f;
    protected float mExtraLeftOffset, mExtraTopOffset, mExtraRightOffset, mExtraBottomOffset;

    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private boolean mHighlightPerTapEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mMaxHighlightDistance = 500f;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;

    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLegendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
        initChart();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }

    private void initChart() {
        setWillNotDraw(false);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        if (data != null) data.notifyDataChanged();
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Takes in changes of the data (after ChartData.notifyDataChanged) on the next draw. */
    public void notifyDataSetChanged() {
        // MPAndroidChart declares notifyDataSetChanged abstract, and each chart recomputes its
        // axis ranges, offsets and legend there; this stub only schedules a redraw, and the legend
        // is worked out again on every draw.
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTapEnabled;
    }

    /** Extra margins around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        // These are kept in dp as given, while MPAndroidChart converts each extra offset to pixels
        // when storing it.
        mExtraLeftOffset = left;
        mExtraTopOffset = top;
        mExtraRightOffset = right;
        mExtraBottomOffset = bottom;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    /** How far (dp) from a value a tap may land and still select it. */
    public void setMaxHighlightDistance(float distance) {
        mMaxHighlightDistance = distance;
    }

    public float getMaxHighlightDistance() {
        return Utils.convertDpToPixel(mMaxHighlightDistance);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /** Selects these values (null: none), without telling the selection listener. */
    public void highlightValues(Highlight[] highlights) {
        mIndicesToHighlight = highlights == null || highlights.length == 0 ? null : highlights;
        invalidate();
    }

    /** Selects h (null: none); with callListener the selection listener hears of it. */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = h == null ? null : getEntryForHighlight(h);
        if (e == null) {
            mIndicesToHighlight = null;
        } else {
            mIndicesToHighlight = new Highlight[]{h};
        }
        if (callListener && mSelectionListener != null) {
            if (e == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(e, h);
        }
        invalidate();
    }

    /** The selectable value at the touch point, or null. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** The entry a highlight points to, or null. */
    public Entry getEntryForHighlight(Highlight h) {
        // Only an entry whose x and y both equal the highlight's exactly is found here, while
        // MPAndroidChart takes the entry nearest the highlight's x, then nearest its y; for
        // example, a highlight at x 2.0 never finds an entry at x 2.0001 in this stub.
        if (mData == null) return null;
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) return null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == h.getX() && e.getY() == h.getY()) return e;
        }
        return null;
    }

    /** Animates the values growing from the base line over durationMillis. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(easing);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            mPhaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        mPhaseY = 0f;
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mChartTouchListener == null || mData == null || !mTouchEnabled) return false;
        return mChartTouchListener.onTouch(this, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Utils.convertDpToPixel(50f);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewPortHandler.setChartDimens(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        if (mData == null) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        computeLegend();
        drawChart(canvas);
        drawLegend(canvas);
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    /** Lays out and draws the chart's data and axes. */
    protected abstract void drawChart(Canvas canvas);

    // ----- values -----

    /** Draws a value's text centred on (x, y) (its baseline at y), and its icon if it has one. */
    protected void drawValue(Canvas c, IDataSet<? extends Entry> set, int dataSetIndex, Entry e, float value,
                             float x, float y) {
        if (set.isDrawValuesEnabled()) {
            IValueFormatter formatter = set.getValueFormatter();
            String text = formatter != null ? formatter.getFormattedValue(value, e, dataSetIndex, mViewPortHandler)
                    : new DecimalFormat("###,###,###,##0.0").format(value);
            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(set.getValueTextSize());
            if (text != null && !text.isEmpty()) c.drawText(text, x, y, mValuePaint);
        }
        Drawable icon = e.getIcon();
        if (icon != null && set.isDrawIconsEnabled()) {
            MPPointF offset = set.getIconsOffset();
            int cx = (int) (x + Utils.convertDpToPixel(offset.x));
            int cy = (int) (y + Utils.convertDpToPixel(offset.y));
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) Utils.convertDpToPixel(8f);
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : w;
            icon.setBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            icon.draw(c);
        }
    }

    // ----- legend -----

    private final List<List<LegendEntry>> legendLines = new ArrayList<>();

    /** Works out the legend's entries from the data sets. */
    protected void computeLegend() {
        List<LegendEntry> entries = new ArrayList<>();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            // Only the slice labels are listed here; MPAndroidChart also adds an entry with no
            // form that carries the pie data set's own label.
            if (set.getEntryCount() > 0 && set.getEntryForIndex(0) instanceof PieEntry) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    entries.add(new LegendEntry(((PieEntry) set.getEntryForIndex(i)).getLabel(), set.getColor(i)));
                }
            } else if (set.getEntryCount() > 0 && set.getEntryForIndex(0) instanceof BarEntry
                    && ((BarEntry) set.getEntryForIndex(0)).isStacked()) {
                // Each segment gets an entry and only the last carries the set's label;
                // MPAndroidChart labels the segments with the set's stack labels and adds the
                // set's label as a separate entry with no form.
                int segments = ((BarEntry) set.getEntryForIndex(0)).getYVals().length;
                for (int i = 0; i < segments; i++) {
                    entries.add(new LegendEntry(i == segments - 1 ? set.getLabel() : null, set.getColor(i)));
                }
            } else {
                // A set gets a single entry in its first colour here, while MPAndroidChart gives a
                // set with several colours one entry per colour and puts the label only on the
                // last.
                entries.add(new LegendEntry(set.getLabel(), set.getColor()));
            }
        }
        mLegend.setEntries(entries);
    }

    private void prepareLegendPaints() {
        mLegendLabelPaint.setTextSize(Utils.convertDpToPixel(mLegend.getTextSize()));
        mLegendLabelPaint.setColor(mLegend.getTextColor());
    }

    private float legendLineHeight() {
        return Math.max(mLegendLabelPaint.getFontSpacing(), Utils.convertDpToPixel(mLegend.getFormSize()));
    }

    private float legendEntryWidth(LegendEntry entry) {
        float width = Utils.convertDpToPixel(mLegend.getFormSize());
        if (entry.label != null) {
            width += Utils.convertDpToPixel(mLegend.getFormToTextSpace()) + mLegendLabelPaint.measureText(entry.label);
        }
        return width;
    }

    /** Splits the legend's entries into the lines they are drawn in, within maxWidth. */
    private void layoutLegend(float maxWidth) {
        legendLines.clear();
        prepareLegendPaints();
        List<LegendEntry> line = new ArrayList<>();
        float lineWidth = 0f;
        float space = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        for (LegendEntry entry : mLegend.getEntries()) {
            float w = legendEntryWidth(entry);
            boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
            if (!line.isEmpty() && (vertical || (mLegend.isWordWrapEnabled() && lineWidth + space + w > maxWidth))) {
                legendLines.add(line);
                line = new ArrayList<>();
                lineWidth = 0f;
            }
            lineWidth += (line.isEmpty() ? 0f : space) + w;
            line.add(entry);
        }
        if (!line.isEmpty()) legendLines.add(line);
    }

    /** The height the legend takes outside the content (0 when hidden or drawn inside). */
    protected float getRequiredLegendHeight() {
        if (!mLegend.isEnabled() || mLegend.isDrawInsideEnabled() || mLegend.getEntries().isEmpty()) return 0f;
        layoutLegend(getWidth());
        int lines = legendLines.size();
        return lines * legendLineHeight() + Math.max(0, lines - 1) * Utils.convertDpToPixel(mLegend.getYEntrySpace())
                + Utils.convertDpToPixel(mLegend.getYOffset());
    }

    protected void drawLegend(Canvas c) {
        if (!mLegend.isEnabled() || mLegend.getEntries().isEmpty()) return;
        layoutLegend(getWidth());
        float lineHeight = legendLineHeight();
        float totalHeight = legendLines.size() * lineHeight
                + Math.max(0, legendLines.size() - 1) * Utils.convertDpToPixel(mLegend.getYEntrySpace());
        float yOffset = Utils.convertDpToPixel(mLegend.getYOffset());
        float top;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                top = yOffset;
                break;
            case CENTER:
                top = (getHeight() - totalHeight) / 2f;
                break;
            default:
                top = getHeight() - yOffset - totalHeight;
        }
        float formSize = Utils.convertDpToPixel(mLegend.getFormSize());
        float space = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        float margin = Utils.convertDpToPixel(mLegend.getXOffset());
        for (List<LegendEntry> line : legendLines) {
            float lineWidth = 0f;
            for (LegendEntry entry : line) lineWidth += legendEntryWidth(entry);
            lineWidth += space * (line.size() - 1);
            float x;
            switch (mLegend.getHorizontalAlignment()) {
                case CENTER:
                    x = (getWidth() - lineWidth) / 2f;
                    break;
                case RIGHT:
                    x = getWidth() - margin - lineWidth;
                    break;
                default:
                    x = margin;
            }
            float centerY = top + lineHeight / 2f;
            for (LegendEntry entry : line) {
                mLegendFormPaint.setColor(entry.formColor);
                // Every form is drawn as a filled square, while MPAndroidChart draws the shape the
                // legend or entry asks for, such as a circle, a line or none.
                c.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, mLegendFormPaint);
                x += formSize;
                if (entry.label != null) {
                    x += Utils.convertDpToPixel(mLegend.getFormToTextSpace());
                    Paint.FontMetrics fm = mLegendLabelPaint.getFontMetrics();
                    c.drawText(entry.label, x, centerY - (fm.ascent + fm.descent) / 2f, mLegendLabelPaint);
                    x += mLegendLabelPaint.measureText(entry.label);
                }
                x += space;
            }
            top += lineHeight + Utils.convertDpToPixel(mLegend.getYEntrySpace());
        }
    }

    // ----- description and markers -----

    protected void drawDescription(Canvas c) {
        if (mDescription == null || !mDescription.isEnabled() || mDescription.getText() == null) return;
        // The text is always right-aligned at the content's bottom-right corner; MPAndroidChart
        // also honours a position set on the Description, which this stub never reads.
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        mDescPaint.setTextSize(Utils.convertDpToPixel(mDescription.getTextSize()));
        mDescPaint.setColor(mDescription.getTextColor());
        c.drawText(mDescription.getText(),
                mViewPortHandler.contentRight() - Utils.convertDpToPixel(mDescription.getXOffset()),
                mViewPortHandler.contentBottom() - Utils.convertDpToPixel(mDescription.getYOffset()), mDescPaint);
    }

    protected void drawMarkers(Canvas c) {
        if (mMarker == null || mIndicesToHighlight == null) return;
        for (Highlight h : mIndicesToHighlight) {
            Entry e = getEntryForHighlight(h);
            if (e == null) continue;
            mMarker.refreshContent(e, h);
            // A marker is drawn wherever the highlight points, even outside the content, while
            // MPAndroidChart skips markers whose position lies outside the view port.
            mMarker.draw(c, h.getDrawX(), h.getDrawY());
        }
    }
}
