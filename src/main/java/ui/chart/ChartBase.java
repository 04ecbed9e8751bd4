/*
 * Chart subclasses give it their items through setDataSource. drawChart draws the base chart parts
 * first, then hands the canvas to the subclass's drawContent and returns its result. It also
 * supplies lazily created paints and a helper that draws white radii at the two ends of an arc.
 */
package ui.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import app.draw.ArcItem;
import charting.Chart;

/**
 * Base of the circular charts: keeps the data items, the arcs drawn in the last pass, the bounds
 * and fill paint of the arc being drawn and the angle the first arc starts at. drawContent draws
 * the chart after the base parts.
 */
public abstract class ChartBase extends Chart {
    /** Where the first arc starts, in degrees clockwise from 3 o'clock. */
    protected float baseAngle = 0f;
    /** The arcs drawn in the last pass. */
    protected final List<ArcItem> items = new ArrayList<>();
    /** The bounds of the circle the arc being drawn belongs to. */
    protected final RectF arcBounds = new RectF();

    /**
     * A list owned by this chart: setDataSource copies the items in, so later changes to the
     * caller's list are not seen.
     */
    private final List<ChartItem> dataSource = new ArrayList<>();
    private Paint fillPaint;
    private Paint edgePaint;

    public void setDataSource(List<ChartItem> data) {
        dataSource.clear();
        // A null list leaves the chart with no items and no legend colours.
        if (data != null) dataSource.addAll(data);
    }

    @Override
    protected List<Integer> getLegendColors() {
        List<Integer> colors = new ArrayList<>();
        // One colour per item, in data order, so legend entries line up with the items.
        for (ChartItem item : dataSource) colors.add(item.getColor());
        return colors;
    }

    @Override
    protected boolean drawChart(Canvas canvas) {
        // The base parts are drawn first, so the content is painted over them.
        super.drawChart(canvas);
        return drawContent(canvas);
    }

    protected abstract boolean drawContent(Canvas canvas);

    /**
     * With upperBound, gives the extent of a circle along one axis: centre 200 and radius 150 give
     * 50 to 350.
     */
    protected float lowerBound(float center, float radius) {
        return center - radius;
    }

    protected float upperBound(float center, float radius) {
        return center + radius;
    }

    /** The angle that a value of 100 (percent) sweeps: the whole circle. */
    protected float getArcRadius() {
        return 360f;
    }

    protected Paint getFillPaint() {
        // Created on first use and reused on every draw; the colour is left to the caller.
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
        }
        return fillPaint;
    }

    protected void setArcBounds(float left, float top, float right, float bottom) {
        arcBounds.set(left, top, right, bottom);
    }

    /**
     * Draws the two radii that bound the arc from startAngle over sweepAngle within bounds; a full
     * circle has no ends.
     */
    protected void drawArcEnds(Canvas canvas, RectF bounds, float startAngle, float sweepAngle) {
        // A sweep of 360 degrees or more either way is a full ring, which has no ends to mark.
        if (Math.abs(sweepAngle) >= 360f) return;
        if (edgePaint == null) {
            edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            edgePaint.setColor(Color.WHITE);
            edgePaint.setStrokeWidth(2f);
        }
        // The radius is half the bounds' width, so the bounds are expected to be square.
        float cx = bounds.centerX(), cy = bounds.centerY(), r = bounds.width() / 2f;
        for (float angle : new float[]{startAngle, startAngle + sweepAngle}) {
            double radians = Math.toRadians(angle);
            // Canvas y grows downwards, so angles go clockwise: at 90 degrees the line ends r
            // pixels straight below the centre.
            canvas.drawLine(cx, cy, (float) (cx + r * Math.cos(radians)), (float) (cy + r * Math.sin(radians)), edgePaint);
        }
    }
}
