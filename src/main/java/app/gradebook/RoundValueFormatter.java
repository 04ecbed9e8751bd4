/*
 * Labels chart values as whole numbers using Math.round, which rounds halves upward: 2.5 shows "3"
 * and -2.5 shows "-2".
 */
package app.gradebook;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RoundValueFormatter implements IValueFormatter {
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return "" + Math.round(value);
    }
}
