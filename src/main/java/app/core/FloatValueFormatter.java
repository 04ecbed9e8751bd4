/*
 * Chart label formatter for MPAndroidChart that sends both axis labels and data-point labels
 * through one overridable formatFloat method.
 */
package app.core;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class FloatValueFormatter
        implements IAxisValueFormatter, IValueFormatter {

    /**
     * By default 2.5f becomes "2.5" and 3f becomes "3.0"; overriding this one method changes both
     * kinds of label.
     */
    public String formatFloat(float value){
        return String.valueOf(value);
    }

    @Override
    @Deprecated
    public String getFormattedValue(float value, AxisBase axis) {
        return formatFloat(value);
    }

    @Override
    @Deprecated
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                    ViewPortHandler viewPortHandler) {
        return formatFloat(value);
    }
}
