/*
 * Stand-in for com.github.mikephil.charting.utils.ColorTemplate of MPAndroidChart (no registry
 * serves it): the library's colours that the screens use.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
