/*
 * Stand-in for com.github.mikephil.charting.data.CandleEntry of MPAndroidChart (no registry serves
 * it): a candle's high, low, open and close at x (y is the middle of high and low).
 */
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
    /**
     * Low, open and close are dropped, while MPAndroidChart keeps them for getLow, getOpen and
     * getClose.
     */
    private final float shadowHigh;

    public CandleEntry(float x, float shadowH, float shadowL, float open, float close) {
        super(x, (shadowH + shadowL) / 2f);
        shadowHigh = shadowH;
    }

    public float getHigh() {
        return shadowHigh;
    }
}
