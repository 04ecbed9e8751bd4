package app.model;

/**
 * Holds an id and a title; only the id can change after construction.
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

    /**
     * No-argument constructor; both fields start as null.
     */
    public TitledRecord() {

    }

}
