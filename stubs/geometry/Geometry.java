/*
 * Stand-in for the math helper of XCL-Charts (no registry serves it), under the name the tree's
 * ui.chart copies use: angle arithmetic, the end point of a radius at an angle, rounding, and the
 * sweep of a percentage. Angles are degrees, clockwise from the 3 o'clock direction as on a canvas.
 * setPolar stores the point that getPolarX/getPolarY then return, so one instance serves one thread
 * (the UI thread that draws the charts).
 */
package geometry;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Geometry {
    private static final Geometry INSTANCE = new Geometry();

    private float polarX;
    private float polarY;

    private Geometry() {
    }

    public static Geometry instance() {
        return INSTANCE;
    }

    /** The angle angle turned further by offset. */
    public double offsetAngle(double angle, double offset) {
        return angle + offset;
    }

    /** Works out the point at distance radius from (cx, cy) in the direction angle. */
    public void setPolar(float cx, float cy, float radius, float angle) {
        double radians = Math.toRadians(angle);
        polarX = (float) (cx + radius * Math.cos(radians));
        polarY = (float) (cy + radius * Math.sin(radians));
    }

    public float getPolarX() {
        return polarX;
    }

    public float getPolarY() {
        return polarY;
    }

    /** value rounded half up to the given number of decimal places. */
    public float roundTo(float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    /** The sweep that percent (of 100) takes of totalAngle, rounded to two places. */
    public float valueToSweep(float totalAngle, float percent) {
        return roundTo(totalAngle * percent / 100f, 2);
    }
}
