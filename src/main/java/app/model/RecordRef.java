package app.model;

/**
 * Holds an id, a code and a title; only the id can change after construction.
 */
public class RecordRef {
    private Long recordId;
    private String code;
    private String title;

    public RecordRef(Long recordId, String code, String title) {
        this.recordId = recordId;
        this.code = code;
        this.title = title;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * No-argument constructor; every field starts as null.
     */
    public RecordRef() {

    }
}
