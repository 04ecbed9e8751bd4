package datepicker;

/**
 * Receives the value picked in a {@link DatePicker2} or {@link datetime.DateTimePicker}.
 */
public interface DateSelectListener {
    /**
     * value is yyyyMMdd for a date, yyyyMMddHHmm for a date with a time and HHmm for a time
     * alone; tag is the one given when the picker was shown.
     */
    void onDateSelected(String value, String tag);
}
