package app.model;

/**
 * Holds an id and a title; the DAO refreshes every field through the setters.
 */
public class TitledRecord {
    private Long recordId;
    private String title;


    public TitledRecord(Long recordId, String title) {
        this.recordId = recordId;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Long getRecordId() {
        return recordId;
    }


    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * No-argument constructor; both fields start as null.
     */
    public TitledRecord() {

    }

}
