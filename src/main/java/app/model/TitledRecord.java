package app.model;

/**
 * Holds an id and a date; the DAO refreshes every field through the setters.
 */
public class TitledRecord {
    private Long recordId;
    private String date;


    public TitledRecord(Long recordId, String date) {
        this.recordId = recordId;
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public Long getRecordId() {
        return recordId;
    }


    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * No-argument constructor; both fields start as null.
     */
    public TitledRecord() {

    }

}
