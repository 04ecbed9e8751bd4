/*
 * Stand-in for com.github.mikephil.charting.utils.Utils of MPAndroidChart (no registry serves it):
 * dp conversion, number formatting and the drawing of an axis label at an anchor and angle.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        // The system display density is read on every call, so this works without setup, unlike
        // the library, which uses metrics stored by Utils.init and returns dp unchanged until that
        // call has run.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * number rounded to digitCount decimals, with ',' between thousands when separateThousands
     * (e.g. 12345.678 with 1 and true gives "12,345.7").
     */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        StringBuilder pattern = new StringBuilder(separateThousands ? "#,##0" : "0");
        if (digitCount > 0) {
            pattern.append('.');
            for (int i = 0; i < digitCount; i++) pattern.append('0');
        }
        java.text.DecimalFormat format = new java.text.DecimalFormat(pattern.toString(),
                java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
        format.setRoundingMode(java.math.RoundingMode.HALF_UP);
        return format.format(number);
    }

    /**
     * Draws text so that the point anchor (fractions of the text's width and height, 0.5/0 =
     * centred below) lies on (x, y), turned by angleDegrees around that point.
     */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint, MPPointF anchor,
                                      float angleDegrees) {
        Paint.Align savedAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float width = paint.measureText(text);
        float lineHeight = paint.getFontMetrics(null);
        float drawOffsetX = -width * anchor.x;
        float drawOffsetY = -paint.getFontMetrics().ascent - lineHeight * anchor.y;
        if (angleDegrees != 0f) {
            c.save();
            c.translate(x, y);
            c.rotate(angleDegrees);
            c.drawText(text, drawOffsetX, drawOffsetY, paint);
            c.restore();
        } else {
            c.drawText(text, x + drawOffsetX, y + drawOffsetY, paint);
        }
        paint.setTextAlign(savedAlign);
    }
}
