/*
 * Lists the line layouts a drawer can choose from; the enum holds no data or behaviour of its own.
 */
package app.line;

/**
 * Which lines a line drawer puts through its anchor point: both axes' lines, only one of them, or
 * the two half-lines towards the lower left (BackwardDiagonal).
 */
public enum LineMode {
    Cross,
    Vertical,
    Horizontal,
    BackwardDiagonal
}
