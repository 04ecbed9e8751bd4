package app.model;

/**
 * Plain id/uuid pair. The id is a Long, so it may be null.
 */
public class IdName {

    private Long id;
    private String uuid;

    public IdName(Long id, String uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    public Long getId() {
        return this.id;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public IdName() {
    }
}
