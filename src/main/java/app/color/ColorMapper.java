/*
 * Maps a code string to one hex colour string of a fixed palette by its hash, with a fixed
 * fallback colour for a null or empty code.
 */
package app.color;

/**
 * Colour of an absence or leave type: each code (or type name) always gets the same colour of the
 * palette, so one type looks alike on every screen.
 */
public class ColorMapper {

    private static final String[] PALETTE = {
            "#e25d5d", "#c77432", "#ac8213", "#349a61", "#17a2b8",
            "#2b8fd6", "#8e6cc4", "#c2185b", "#6d8b2f", "#795548"
    };

    public static String colorForCode(String code) {
        if (code == null || code.isEmpty())
            return "#888888";
        // floorMod keeps the index in 0..9 even for a negative hashCode, where % would give a
        // negative index; e.g. a hashCode of -13 gives index 7. The same string always hashes the
        // same, which keeps each code's colour stable.
        return PALETTE[Math.floorMod(code.hashCode(), PALETTE.length)];
    }
}
