/*
 * Holds one rate reading: a record id, studentId, a calendar string, and primitive time and rate
 * values. Values are stored and returned unchanged, and toString prints every field.
 */
package app.model;

public class WatchRate {
    private Long recordId;
    private String studentId; // stdid
    private String calendar;
    /**
     * time and rate are primitive ints, so they read 0 after the no-arg constructor and cannot be
     * null.
     */
    private int time;
    private int rate;

    public WatchRate(Long recordId, String studentId, String calendar, int time, int rate) {
        this.recordId = recordId;
        this.studentId = studentId;
        this.calendar = calendar;
        this.time = time;
        this.rate = rate;
    }

    public String getCalendar() {
        return calendar;
    }

    public Long getRecordId() {
        return recordId;
    }

    public int getRate() {
        return rate;
    }

    public String getStudentId() {
        return studentId;
    }

    public int getTime() {
        return time;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Labels studentId as stdid. calendar and studentId appear in quotes; the id and the ints
        // appear without quotes.
        return "WatchRate{" +
                "id=" + recordId +
                ", stdid='" + studentId + '\'' +
                ", calendar='" + calendar + '\'' +
                ", time=" + time +
                ", rate=" + rate +
                '}';
    }

    public WatchRate() {

    }

}
