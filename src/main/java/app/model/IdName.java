package app.model;

/**
 * Plain id/name pair. The id is a Long, so it may be null.
 */
public class IdName {

    private Long id;
    private String name;

    public IdName(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IdName() {
    }
}
