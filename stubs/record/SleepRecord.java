/*
 * Stand-in for the YC/UTE smart-band SDK's sleep record of one night (vendor jar, no registry serves
 * it), under the name SmartWatchActivity uses. Times are minutes; the arrays give, per sleep stretch,
 * its duration, its state and its time point.
 */
package record;

public class SleepRecord {
    private final int lightTime;
    private final int awakeTime;
    private final int awakeCount;
    private final int beginTime;
    private final int endTime;
    private final int sleepTotalTime;
    private final int[] durationTimeArray;
    private final int[] sleepStatueArray;
    private final int[] timePointArray;

    public SleepRecord(int lightTime, int awakeTime, int awakeCount, int beginTime, int endTime, int sleepTotalTime,
                       int[] durationTimeArray, int[] sleepStatueArray, int[] timePointArray) {
        this.lightTime = lightTime;
        this.awakeTime = awakeTime;
        this.awakeCount = awakeCount;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.sleepTotalTime = sleepTotalTime;
        this.durationTimeArray = durationTimeArray;
        this.sleepStatueArray = sleepStatueArray;
        this.timePointArray = timePointArray;
    }

    public int getLightTime() {
        return lightTime;
    }

    public int getAwakeTime() {
        return awakeTime;
    }

    public int getAwakeCount() {
        return awakeCount;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getSleepTotalTime() {
        return sleepTotalTime;
    }

    public int[] getDurationTimeArray() {
        return durationTimeArray;
    }

    public int[] getSleepStatueArray() {
        return sleepStatueArray;
    }

    public int[] getTimePointArray() {
        return timePointArray;
    }
}
