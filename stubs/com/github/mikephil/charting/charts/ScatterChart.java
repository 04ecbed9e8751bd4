/*
 * Stand-in for com.github.mikephil.charting.charts.ScatterChart of MPAndroidChart (no registry
 * serves it): a shape (square or circle) at each value of each data set.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Puts one square or circle at each value of each data set, and draws each value's text one shape
 * size above its point.
 */
public class ScatterChart extends BarLineChartBase<ScatterData> {
    /**
     * Only these two shapes exist here; MPAndroidChart's ScatterShape also has TRIANGLE, CROSS, X,
     * CHEVRON_UP and CHEVRON_DOWN.
     */
    public enum ScatterShape {
        SQUARE, CIRCLE
    }

    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScatterChart(Context context) {
        super(context);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScatterChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas c) {
        for (IScatterDataSet set : mData.getDataSets()) {
            float half = Utils.convertDpToPixel(set.getScatterShapeSize()) / 2f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY() * mPhaseY);
                mShapePaint.setColor(set.getColor(i));
                if (set.getScatterShape() == ScatterShape.CIRCLE) {
                    c.drawCircle(p[0], p[1], half, mShapePaint);
                } else {
                    c.drawRect(p[0] - half, p[1] - half, p[0] + half, p[1] + half, mShapePaint);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas c) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IScatterDataSet set = mData.getDataSetByIndex(s);
            float offset = Utils.convertDpToPixel(set.getScatterShapeSize());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY() * mPhaseY);
                if (!mViewPortHandler.isInBoundsX(p[0]) || !mViewPortHandler.isInBoundsY(p[1])) continue;
                drawValue(c, set, s, e, e.getY(), p[0], p[1] - offset);
            }
        }
    }
}
