package datetime;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

import datepicker.DatePicker2;
import datepicker.DateSelectListener;

/**
 * Picks a date or a time in the system dialogs for the lesson editor and hands the value to a
 * {@link DateSelectListener}.
 */
public class DateTimePicker {
    private final Context context;

    public DateTimePicker(Context context) {
        this.context = context;
    }

    /**
     * The date dialog limited to minDate..maxDate (yyyyMMdd; null or "" for no limit), opening on
     * initDate (yyyyMMdd, else today); the listener gets yyyyMMdd.
     */
    public void showDatePicker(final DateSelectListener listener, String minDate, String maxDate, String initDate, final String tag) {
        Calendar start = Calendar.getInstance();
        if (initDate != null && initDate.length() >= 8 && initDate.substring(0, 8).matches("\\d{8}")) {
            start.clear();
            start.set(Integer.parseInt(initDate.substring(0, 4)), Integer.parseInt(initDate.substring(4, 6)) - 1,
                    Integer.parseInt(initDate.substring(6, 8)));
        }
        DatePickerDialog dialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        listener.onDateSelected(String.format(Locale.ROOT, "%04d%02d%02d", year, month + 1, day), tag);
                    }
                }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        long min = DatePicker2.toMillis(minDate, false);
        long max = DatePicker2.toMillis(maxDate, true);
        if (min > 0) dialog.getDatePicker().setMinDate(min);
        if (max > 0 && max >= min) dialog.getDatePicker().setMaxDate(max);
        dialog.show();
    }

    /**
     * The time dialog starting at time (HHmm, else now); the listener gets date + HHmm (date may
     * be "" for a time alone).
     */
    public void showTimePicker(DateSelectListener listener, String date, String time, String tag) {
        DatePicker2.showTime(context, listener, date, time, tag);
    }
}
