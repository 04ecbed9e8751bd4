/*
 * Mutable bean for one semester row, made of an id and four strings stored exactly as given.
 * semStart and semEnd are never parsed or compared, so nothing checks that the start comes before
 * the end.
 */
package app.model;

/**
 * Holds a semester's seyear, semStart, sesem and semEnd; the DAO refreshes every field through the setters.
 */
public class PersonRecord2 {
    private Long recordId;
    private String seyear;
    private String semStart;
    private String sesem;
    private String semEnd;

    /**
     * Assigns the fields by position. The four String parameters are interchangeable to the
     * compiler, so swapping semStart and semEnd compiles without error.
     */
    public PersonRecord2(Long recordId, String seyear, String semStart, String sesem, String semEnd) {
        this.recordId = recordId;
        this.seyear = seyear;
        this.semStart = semStart;
        this.sesem = sesem;
        this.semEnd = semEnd;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getSemEnd() {
        return semEnd;
    }

    public String getSesem() {
        return sesem;
    }


    public String getSemStart() {
        return semStart;
    }

    public String getSeyear() {
        return seyear;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public void setSemStart(String semStart) {
        this.semStart = semStart;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public void setSemEnd(String semEnd) {
        this.semEnd = semEnd;
    }

    /**
     * Leaves all five fields null.
     */
    public PersonRecord2() {

    }

}
