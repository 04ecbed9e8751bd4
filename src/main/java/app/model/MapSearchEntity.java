/*
 * Holds one saved search as a mutable bean. A seven-argument constructor fills the fields, and
 * getter and setter pairs read or replace them without checks. Only id is not a String.
 */
package app.model;

/**
 * One saved education-map search (MapSearchStore): name, number, quantity, type and uuid of the
 * searched item, with the date it was saved.
 */
public class MapSearchEntity {
    private Long id;
    private String date;
    private String name;
    private String no;
    /**
     * quantity is text, so numeric use requires the caller to parse it and handle null or
     * non-numeric values.
     */
    private String quantity;
    private String type;
    private String uuid;

    /**
     * The six parameters after id are all Strings, so swapping, say, name and no compiles and
     * stores both in the wrong fields.
     */
    public MapSearchEntity(Long id, String date, String name, String no, String quantity,
            String type, String uuid) {
        this.id = id;
        this.date = date;
        this.name = name;
        this.no = no;
        this.quantity = quantity;
        this.type = type;
        this.uuid = uuid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
