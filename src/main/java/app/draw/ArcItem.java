/*
 * Holds the fixed geometry of one drawn chart arc along with the id of the data item it shows;
 * every value is set once by the constructor.
 */
package app.draw;

/**
 * Where one arc of a circular chart was drawn: the data item it shows, its circle's centre and
 * radius, and its start angle and sweep (degrees), so that a touch can be matched to the arc.
 */
public class ArcItem {
    private final int dataId;
    private final float centerX;
    private final float centerY;
    private final float radius;
    /**
     * The angles are stored exactly as passed, so a negative sweep or one above 360 is kept
     * unchanged.
     */
    private final float startAngle;
    private final float sweepAngle;

    public ArcItem(int dataId, float centerX, float centerY, float radius, float startAngle, float sweepAngle) {
        this.dataId = dataId;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
    }
}
