package app.model;

/**
 * Holds an id, a stdno and a time; the DAO refreshes every field through the setters.
 */
public class RecordRef {
    private Long recordId;
    private String stdno;
    private String time;

    public RecordRef(Long recordId, String stdno, String time) {
        this.recordId = recordId;
        this.stdno = stdno;
        this.time = time;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getStdno() {
        return stdno;
    }

    public String getTime() {
        return time;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setStdno(String stdno) {
        this.stdno = stdno;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * No-argument constructor; every field starts as null.
     */
    public RecordRef() {

    }
}
