/*
 * Stand-in for the YC/UTE smart-band SDK's day-key helper (CalendarUtils.getCalendar; vendor jar, no
 * registry serves it), under the name SmartWatchActivity uses: the day that lies offsetDays from
 * today, as yyyyMMdd, the key of the band's day records.
 */
package settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DayCalendar {
    private DayCalendar() {
    }

    public static String format(int offsetDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offsetDays);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }
}
