/*
 * Draws guide lines through the inherited anchor, clipped to a rectangle given on each call.
 * drawInBounds checks the anchor, stores the bounds in fields and then picks a line set from the
 * inherited mode. The private helpers read those stored bounds, so they give correct output only
 * after drawInBounds has set them. Each segment goes through the shared LineRenderer with the
 * inherited style and paint.
 */
package app.draw;

import android.graphics.Canvas;

import app.render.LineRenderer;

public class BoundedLineDrawer extends BaseLineStyle {

    private float minX = 0;
    private float minY = 0;
    private float maxX = 0;
    private float maxY = 0;

    /**
     * Draws two segments that meet at the anchor, making an L: one from the anchor to maxY at the
     * anchor's x, and one from minX to the anchor at the anchor's y.
     */
    private void drawBackwardDiagonal(Canvas canvas) {
        LineRenderer.getInstance().drawLine(getLineStyle(), anchor.x, anchor.y, anchor.x, maxY, canvas, getPaint());
        LineRenderer.getInstance().drawLine(getLineStyle(), minX, anchor.y, anchor.x, anchor.y, canvas, getPaint());
    }

    private void drawCross(Canvas canvas) {
        drawVertical(canvas);
        drawHorizontal(canvas);
    }

    private void drawHorizontal(Canvas canvas) {
        LineRenderer.getInstance().drawLine(getLineStyle(), minX, anchor.y, maxX, anchor.y, canvas, getPaint());
    }

    private void drawVertical(Canvas canvas) {
        LineRenderer.getInstance().drawLine(getLineStyle(), anchor.x, minY, anchor.x, maxY, canvas, getPaint());
    }


    public void drawInBounds(Canvas canvas, float minX, float minY, float maxX, float maxY) {

        if (anchor == null) {
            return;
        }
        // only draw when the anchor lies strictly inside the bounds
        if (Float.compare(anchor.x, minX) == 0 || Float.compare(anchor.x, minX) == -1 || Float.compare(anchor.x, maxX) == 0 || Float.compare(anchor.x, maxX) == 1 ||
                Float.compare(anchor.y, minY) == 0 || Float.compare(anchor.y, minY) == -1 || Float.compare(anchor.y, maxY) == 0 || Float.compare(anchor.y, maxY) == 1) {
            // Example: with bounds 0..100 on both axes, an anchor at (100, 50) returns here
            // because x equals maxX. A NaN coordinate also returns, because Float.compare ranks
            // NaN above every number.
            return;
        }

        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;

        // A mode without a case below matches nothing and draws nothing.
        switch (getLineMode()) {
            case Cross:
                drawCross(canvas);
                break;
            case Vertical:
                drawVertical(canvas);
                break;
            case Horizontal:
                drawHorizontal(canvas);
                break;
            case BackwardDiagonal:
                drawBackwardDiagonal(canvas);
                break;
        }
    }
}
