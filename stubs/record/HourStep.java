/*
 * Stand-in for the YC/UTE smart-band SDK's steps-of-one-hour record (vendor jar, no registry serves
 * it), under the name SmartWatchActivity uses: time is the hour's start in minutes of the day.
 */
package record;

public class HourStep {
    private final int time;
    private final int step;

    public HourStep(int time, int step) {
        this.time = time;
        this.step = step;
    }

    public int getTime() {
        return time;
    }

    public int getStep() {
        return step;
    }
}
