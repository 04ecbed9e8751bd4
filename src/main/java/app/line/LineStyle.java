/*
 * Offers a single stroke style, so every line is drawn solid.
 */
package app.line;

/**
 * The stroke LineRenderer draws a line with.
 */
public enum LineStyle {
    SOLID
}
