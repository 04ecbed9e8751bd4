/*
 * Stand-in for com.github.mikephil.charting.renderer.XAxisRenderer of MPAndroidChart (no registry
 * serves it): draws the x axis of a chart with axes: its line, its grid lines and its labels at
 * the axis's label values (below, above or beside the content as the axis's position says; at
 * the left for horizontal bar charts). Subclasses can change how one label is drawn (drawLabel).
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    protected void prepareLabelPaint() {
        // Only the text size and colour are set here; the library also applies the axis's typeface
        // to the label paint.
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
    }

    /** The pixel position of x value along the x axis. */
    private float position(float value) {
        float[] pts = {value, 0f};
        mTrans.pointValuesToPixel(pts);
        return mTrans.isHorizontal() ? pts[1] : pts[0];
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) return;
        prepareLabelPaint();
        float offset = Utils.convertDpToPixel(mXAxis.getYOffset());
        XAxis.XAxisPosition position = mXAxis.getPosition();
        ViewPortHandler v = mViewPortHandler;
        if (mTrans.isHorizontal()) {
            float xOffset = Utils.convertDpToPixel(mXAxis.getXOffset());
            if (position != XAxis.XAxisPosition.TOP) drawLabels(c, v.contentLeft() - xOffset, new MPPointF(1f, 0.5f));
            if (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) {
                drawLabels(c, v.contentRight() + xOffset, new MPPointF(0f, 0.5f));
            }
            return;
        }
        switch (position) {
            case TOP:
                drawLabels(c, v.contentTop() - offset, new MPPointF(0.5f, 1f));
                break;
            case TOP_INSIDE:
                drawLabels(c, v.contentTop() + offset, new MPPointF(0.5f, 0f));
                break;
            case BOTTOM_INSIDE:
                drawLabels(c, v.contentBottom() - offset, new MPPointF(0.5f, 1f));
                break;
            case BOTH_SIDED:
                drawLabels(c, v.contentTop() - offset, new MPPointF(0.5f, 1f));
                drawLabels(c, v.contentBottom() + offset, new MPPointF(0.5f, 0f));
                break;
            default:
                drawLabels(c, v.contentBottom() + offset, new MPPointF(0.5f, 0f));
        }
    }

    /** Draws every label, at pos across the axis (y, or x for horizontal charts), with anchor. */
    private void drawLabels(Canvas c, float pos, MPPointF anchor) {
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float p = position(mXAxis.mEntries[i]);
            String label = mXAxis.getFormattedLabel(i);
            if (mTrans.isHorizontal()) {
                if (!mViewPortHandler.isInBoundsY(p)) continue;
                // The angle is always 0 here, so labels are never rotated, while the library turns
                // them by the axis's label rotation angle.
                drawLabel(c, label, pos, p, anchor, 0f);
                continue;
            }
            if (!mViewPortHandler.isInBoundsX(p)) continue;
            if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == mXAxis.mEntryCount - 1)) {
                float half = mAxisLabelPaint.measureText(label) / 2f;
                if (p - half < 0) p = half;
                if (p + half > mViewPortHandler.getChartWidth()) p = mViewPortHandler.getChartWidth() - half;
            }
            drawLabel(c, label, p, pos, anchor, 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) return;
        mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
        // The axis line is always 1 dp wide here; the library uses the axis's own line width.
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        ViewPortHandler v = mViewPortHandler;
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                || mXAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        boolean both = mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        if (mTrans.isHorizontal()) {
            if (!top || both) c.drawLine(v.contentLeft(), v.contentTop(), v.contentLeft(), v.contentBottom(), mAxisLinePaint);
            if (top || both) c.drawLine(v.contentRight(), v.contentTop(), v.contentRight(), v.contentBottom(), mAxisLinePaint);
        } else {
            if (top || both) c.drawLine(v.contentLeft(), v.contentTop(), v.contentRight(), v.contentTop(), mAxisLinePaint);
            if (!top || both) c.drawLine(v.contentLeft(), v.contentBottom(), v.contentRight(), v.contentBottom(), mAxisLinePaint);
        }
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isDrawGridLinesEnabled() || !mXAxis.isEnabled()) return;
        mGridPaint.setColor(mXAxis.getGridColor());
        // Grid lines are always 1 dp wide here; the library uses the axis's grid line width.
        mGridPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        ViewPortHandler v = mViewPortHandler;
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float p = position(mXAxis.mEntries[i]);
            if (mTrans.isHorizontal()) c.drawLine(v.contentLeft(), p, v.contentRight(), p, mGridPaint);
            else c.drawLine(p, v.contentTop(), p, v.contentBottom(), mGridPaint);
        }
    }
}
