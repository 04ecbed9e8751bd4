package datepicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a date, and optionally a time after it, in the system dialogs and hands the value to a
 * {@link DateSelectListener}.
 */
public class DatePicker2 {
    private final Context context;

    public DatePicker2(Context context) {
        this.context = context;
    }

    /**
     * Shows the date dialog limited to minDate..maxDate (yyyyMMdd[HHmm]; null or "" for no
     * limit). With a time (HHmm) the time dialog follows, starting at that time, and the listener
     * gets yyyyMMddHHmm; without one it gets yyyyMMdd.
     */
    public void show(final DateSelectListener listener, String minDate, String maxDate, final String time, final String tag) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String date = String.format(java.util.Locale.ROOT, "%04d%02d%02d", year, month + 1, day);
                        if (time != null && !time.isEmpty()) {
                            showTime(context, listener, date, time, tag);
                        } else {
                            listener.onDateSelected(date, tag);
                        }
                    }
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        long min = toMillis(minDate, false);
        long max = toMillis(maxDate, true);
        if (min > 0 && max > 0 && min > max) {
            max = 0;
        }
        if (min > 0) dialog.getDatePicker().setMinDate(min);
        if (max > 0) dialog.getDatePicker().setMaxDate(max);
        dialog.show();
    }

    /** The time dialog starting at time (HHmm, else now); the listener gets prefix + HHmm. */
    public static void showTime(Context context, final DateSelectListener listener, final String prefix, String time, final String tag) {
        int hour;
        int minute;
        if (time != null && time.length() >= 4 && time.substring(0, 4).matches("\\d{4}")) {
            hour = Integer.parseInt(time.substring(0, 2));
            minute = Integer.parseInt(time.substring(2, 4));
        } else {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        new TimePickerDialog(context, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                listener.onDateSelected((prefix == null ? "" : prefix)
                        + String.format(java.util.Locale.ROOT, "%02d%02d", hourOfDay, minuteOfHour), tag);
            }
        }, hour, minute, true).show();
    }

    /** The start (or end) of the day of a yyyyMMdd[HHmm] value in millis; 0 when there is none. */
    public static long toMillis(String value, boolean endOfDay) {
        if (value == null || value.length() < 8 || !value.substring(0, 8).matches("\\d{8}")) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
                Integer.parseInt(value.substring(6, 8)));
        if (endOfDay) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTimeInMillis();
    }
}
