package app.model;

/**
 * Holds an id, a code and a title; the DAO refreshes every field through the setters.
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

    public void setCode(String code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * No-argument constructor; every field starts as null.
     */
    public RecordRef() {

    }
}
