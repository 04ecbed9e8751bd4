/*
 * Holds a mutable annotation's position, size, label and kind; kind starts at -1.
 */
package app.draw;

public class Annotation {
    public float positionX = 0;
    public float positionY = 0;
    public String label = "";
    public int kind = -1;
    public float width = 0;
    public float height = 0;
}
