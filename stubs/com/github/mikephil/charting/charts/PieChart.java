/*
 * Stand-in for com.github.mikephil.charting.charts.PieChart of MPAndroidChart (no registry serves
 * it): one slice per entry, sized by its share of the total, clockwise from the rotation angle,
 * with an optional hole, the values (or percentages) and entry labels on the slices; a selected
 * slice moves out by the data set's selection shift.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Draws slices as filled arcs, then the transparent circle and the hole over them, then values and
 * labels, and finds a touched slice by walking the same running sweeps. All of this drawing and
 * touch lookup happens inside the chart class, where MPAndroidChart hands it to PieChartRenderer
 * and PieHighlighter. The centre-text flag is stored but never read.
 */
public class PieChart extends PieRadarChartBase<PieData> {
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private boolean mDrawCenterText = true;
    private boolean mDrawEntryLabels = true;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;
    private boolean mUsePercentValues;
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** Whether the centre text is drawn in the hole (none is set here, so nothing is drawn). */
    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** The entry labels' text size in dp. */
    public void setEntryLabelTextSize(float sizeDp) {
        mEntryLabelTextSize = sizeDp;
    }

    /** Draws each slice's share of the total in percent instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    private boolean isHighlighted(int index) {
        if (mIndicesToHighlight == null) return false;
        for (Highlight h : mIndicesToHighlight) if ((int) h.getX() == index) return true;
        return false;
    }

    @Override
    protected void drawData(Canvas c) {
        IPieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        if (total <= 0f || set.getEntryCount() == 0) return;
        MPPointF center = getCenterOffsets();
        float radius = getRadius();
        float gap = (float) Math.toDegrees(Utils.convertDpToPixel(set.getSliceSpace()) / Math.max(radius, 1f));
        float angle = getRotationAngle();
        mSlicePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getY() / total * 360f * mPhaseY;
            float shift = isHighlighted(i) ? Utils.convertDpToPixel(set.getSelectionShift()) : 0f;
            double mid = Math.toRadians(angle + sweep / 2f);
            float cx = center.x + (float) (shift * Math.cos(mid)), cy = center.y + (float) (shift * Math.sin(mid));
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            mSlicePaint.setColor(set.getColor(i));
            float drawSweep = sweep > gap ? sweep - gap : sweep;
            if (drawSweep > 0f) c.drawArc(oval, angle + (sweep - drawSweep) / 2f, drawSweep, true, mSlicePaint);
            angle += sweep;
        }
        if (mDrawHole) {
            mSlicePaint.setColor(mTransparentCircleColor);
            mSlicePaint.setAlpha(mTransparentCircleAlpha);
            c.drawCircle(center.x, center.y, radius * mTransparentCircleRadiusPercent / 100f, mSlicePaint);
            mSlicePaint.setColor(mHoleColor);
            c.drawCircle(center.x, center.y, radius * mHoleRadiusPercent / 100f, mSlicePaint);
        }
        drawSliceTexts(c, set, total, center, radius);
    }

    private void drawSliceTexts(Canvas c, IPieDataSet set, float total, MPPointF center, float radius) {
        float labelRadius = mDrawHole ? (radius + radius * mHoleRadiusPercent / 100f) / 2f : radius * 0.7f;
        mEntryLabelPaint.setColor(mEntryLabelColor);
        mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelPaint.setTextSize(Utils.convertDpToPixel(mEntryLabelTextSize));
        float angle = getRotationAngle();
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getY() / total * 360f * mPhaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = center.x + (float) (labelRadius * Math.cos(mid));
            float y = center.y + (float) (labelRadius * Math.sin(mid));
            float value = mUsePercentValues ? e.getY() / total * 100f : e.getY();
            drawValue(c, set, 0, e, value, x, y);
            if (mDrawEntryLabels && e.getLabel() != null) {
                c.drawText(e.getLabel(), x, y + mEntryLabelPaint.getFontSpacing(), mEntryLabelPaint);
            }
            angle += sweep;
        }
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || distanceToCenter(x, y) > getRadius()) return null;
        IPieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        if (total <= 0f) return null;
        float angle = ((getAngleForPoint(x, y) - getRotationAngle()) % 360f + 360f) % 360f;
        float start = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / total * 360f * mPhaseY;
            if (angle >= start && angle < start + sweep) {
                Highlight h = new Highlight(i, set.getEntryForIndex(i).getY(), 0);
                MPPointF center = getCenterOffsets();
                double mid = Math.toRadians(getRotationAngle() + start + sweep / 2f);
                h.setDraw(center.x + (float) (getRadius() * 0.7f * Math.cos(mid)),
                        center.y + (float) (getRadius() * 0.7f * Math.sin(mid)));
                return h;
            }
            start += sweep;
        }
        return null;
    }
}
