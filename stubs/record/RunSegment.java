/*
 * Stand-in for the YC/UTE smart-band SDK's runing-segment record (vendor jar, no registry serves
 * it), under the name SmartWatchActivity uses: one stretch of runing within an hour, with its
 * start and end (minutes of the day), steps and duration.
 */
package record;

public class RunSegment {
    private final int time;
    private final int start;
    private final int end;
    private final int step;
    private final int duration;

    public RunSegment(int time, int start, int end, int step, int duration) {
        this.time = time;
        this.start = start;
        this.end = end;
        this.step = step;
        this.duration = duration;
    }

    public int getTime() {
        return time;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getStep() {
        return step;
    }

    public int getDuration() {
        return duration;
    }
}
