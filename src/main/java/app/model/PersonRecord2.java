package app.model;

/**
 * Holds a person's name, email, address and note; the DAO refreshes every field through the setters.
 */
public class PersonRecord2 {
    private Long recordId;
    private String name;
    private String email;
    private String address;
    private String note;

    /**
     * The four String arguments after the id must keep this order; swapping them still compiles.
     */
    public PersonRecord2(Long recordId, String name, String email, String address, String note) {
        this.recordId = recordId;
        this.name = name;
        this.email = email;
        this.address = address;
        this.note = note;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getNote() {
        return note;
    }

    public String getAddress() {
        return address;
    }


    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * No-argument constructor; every field starts as null.
     */
    public PersonRecord2() {

    }

}
