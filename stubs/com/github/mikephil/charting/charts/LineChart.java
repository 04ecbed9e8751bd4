/*
 * Stand-in for com.github.mikephil.charting.charts.LineChart of MPAndroidChart (no registry serves
 * it): each data set as a line through its values (in x order), with a circle at each value,
 * optionally filled below, and the values above the circles.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Only straight segments are drawn here; MPAndroidChart also offers cubic and stepped line modes.
 */
public class LineChart extends BarLineChartBase<LineData> {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas c) {
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path line = new Path();
            float[] first = null, last = null;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY() * mPhaseY);
                if (first == null) {
                    line.moveTo(p[0], p[1]);
                    first = p;
                } else {
                    line.lineTo(p[0], p[1]);
                }
                last = p;
            }
            if (set.isDrawFilledEnabled()) {
                float base = toPixel(0f, Math.max(mAxisLeft.mAxisMinimum, Math.min(0f, mAxisLeft.mAxisMaximum)))[1];
                Path fill = new Path(line);
                fill.lineTo(last[0], base);
                fill.lineTo(first[0], base);
                fill.close();
                mLinePaint.setStyle(Paint.Style.FILL);
                mLinePaint.setColor(set.getFillColor());
                // The fill alpha is fixed at 85, which is MPAndroidChart's default, but a data
                // set's own fill alpha is never read here.
                mLinePaint.setAlpha(85);
                c.drawPath(fill, mLinePaint);
            }
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            c.drawPath(line, mLinePaint);

            mLinePaint.setStyle(Paint.Style.FILL);
            float radius = Utils.convertDpToPixel(set.getCircleRadius());
            float hole = Utils.convertDpToPixel(set.getCircleHoleRadius());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY() * mPhaseY);
                mLinePaint.setColor(set.getCircleColor());
                c.drawCircle(p[0], p[1], radius, mLinePaint);
                if (set.isDrawCircleHoleEnabled() && hole < radius) {
                    // Holes are always white, MPAndroidChart's default hole colour; a hole colour
                    // chosen on the data set is ignored in this stub.
                    mLinePaint.setColor(Color.WHITE);
                    c.drawCircle(p[0], p[1], hole, mLinePaint);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas c) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            float offset = Utils.convertDpToPixel(set.getCircleRadius()) * 1.75f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY() * mPhaseY);
                if (!mViewPortHandler.isInBoundsX(p[0]) || !mViewPortHandler.isInBoundsY(p[1])) continue;
                drawValue(c, set, s, e, e.getY(), p[0], p[1] - offset);
            }
        }
    }
}
