/*
 * Stand-in for com.github.mikephil.charting.components.Description of MPAndroidChart (no registry
 * serves it): the text drawn in the chart's lower right corner ("Description Label" unless set).
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public Description() {
        // 8 is kept as is, where MPAndroidChart converts 8 dp to pixels.
        mTextSize = 8f;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
