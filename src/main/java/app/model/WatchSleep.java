/*
 * Holds one sleep record for a studentId and calendar string: six int durations, counts and times,
 * plus three values named as arrays but stored as single strings. Data goes in through the
 * constructors or setters and comes out unchanged through the getters and toString; no value is
 * derived from another.
 */
package app.model;

public class WatchSleep {
    private Long recordId;

    private String studentId; // stdid
    private String calendar;
    /**
     * These six ints read 0 after the no-arg constructor. sleepTotalTime is stored on its own and
     * is not computed from lightTime or from beginTime and endTime, and nothing checks that the
     * values agree with each other.
     */
    private int lightTime;
    private int awakeTime;
    private int awakeCount;
    private int beginTime;
    private int endTime;
    private int sleepTotalTime;
    /**
     * Each array field is one String kept exactly as given. This class never splits or parses it,
     * and never checks that the three hold the same number of elements.
     */
    private String durationTimeArray;
    private String sleepStatueArray;
    private String timePointArray;

    /**
     * The six int parameters are consecutive, so swapping beginTime and endTime, or any other two
     * of them, compiles and stores the values in the wrong fields.
     */
    public WatchSleep(Long recordId, String studentId, String calendar, int lightTime, int awakeTime, int awakeCount, int beginTime, int endTime, int sleepTotalTime, String durationTimeArray, String sleepStatueArray, String timePointArray) {
        this.recordId = recordId;
        this.studentId = studentId;
        this.calendar = calendar;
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

    public int getAwakeCount() {
        return awakeCount;
    }

    public int getAwakeTime() {
        return awakeTime;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public String getCalendar() {
        return calendar;
    }

    public String getDurationTimeArray() {
        return durationTimeArray;
    }

    public int getEndTime() {
        return endTime;
    }

    public Long getRecordId() {
        return recordId;
    }

    public int getLightTime() {
        return lightTime;
    }

    public String getSleepStatueArray() {
        return sleepStatueArray;
    }

    public int getSleepTotalTime() {
        return sleepTotalTime;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getTimePointArray() {
        return timePointArray;
    }

    public void setAwakeCount(int awakeCount) {
        this.awakeCount = awakeCount;
    }

    public void setAwakeTime(int awakeTime) {
        this.awakeTime = awakeTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setDurationTimeArray(String durationTimeArray) {
        this.durationTimeArray = durationTimeArray;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setLightTime(int lightTime) {
        this.lightTime = lightTime;
    }

    public void setSleepStatueArray(String sleepStatueArray) {
        this.sleepStatueArray = sleepStatueArray;
    }

    public void setSleepTotalTime(int sleepTotalTime) {
        this.sleepTotalTime = sleepTotalTime;
    }

    public void setTimePointArray(String timePointArray) {
        this.timePointArray = timePointArray;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    @Override
    public String toString() {
        // Prints all twelve fields, with studentId labeled stdid. Strings appear in quotes and
        // ints without.
        return "WatchSleep{" +
                "id=" + recordId +
                ", stdid='" + studentId + '\'' +
                ", calendar='" + calendar + '\'' +
                ", lightTime=" + lightTime +
                ", awakeTime=" + awakeTime +
                ", awakeCount=" + awakeCount +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", sleepTotalTime=" + sleepTotalTime +
                ", durationTimeArray='" + durationTimeArray + '\'' +
                ", sleepStatueArray='" + sleepStatueArray + '\'' +
                ", timePointArray='" + timePointArray + '\'' +
                '}';
    }

    /**
     * Leaves the reference fields null and the ints at 0.
     */
    public WatchSleep() {

    }

}
