/*
 * Stand-in for the YC/UTE smart-band SDK's heart-rate sample (vendor jar, no registry serves it),
 * under the name SmartWatchActivity uses: the rate measured on calendar (yyyyMMdd) at time (minutes
 * of the day).
 */
package record;

public class RateRecord {
    private final String calendar;
    private final int time;
    private final int rate;

    public RateRecord(String calendar, int time, int rate) {
        this.calendar = calendar;
        this.time = time;
        this.rate = rate;
    }

    public String getCalendar() {
        return calendar;
    }

    public int getTime() {
        return time;
    }

    public int getRate() {
        return rate;
    }
}
