/*
 * Represents one course as a mutable bean. The constructor sets all nine fields, and each field
 * has a matching getter and setter without validation.
 */
package app.model;

/**
 * A course of the course catalogue (CourseDao, CourseCache2).
 */
public class CourseEntity {
    /**
     * id is boxed and may be null.
     */
    private Long id;
    private String name;
    /**
     * Two domain ids are held side by side; nothing here links them or requires either one to be
     * set.
     */
    private String domainId;
    private String domain2Id;
    private String no;
    private String lib;
    /**
     * hours is a string, not a number, so any arithmetic on it needs parsing first.
     */
    private String hours;
    private String memo;
    private String cno;

    public CourseEntity(Long id, String name, String domainId, String domain2Id, String no,
            String lib, String hours, String memo, String cno) {
        this.id = id;
        this.name = name;
        this.domainId = domainId;
        this.domain2Id = domain2Id;
        this.no = no;
        this.lib = lib;
        this.hours = hours;
        this.memo = memo;
        this.cno = cno;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomain2Id() {
        return domain2Id;
    }

    public void setDomain2Id(String domain2Id) {
        this.domain2Id = domain2Id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getLib() {
        return lib;
    }

    public void setLib(String lib) {
        this.lib = lib;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getCno() {
        return cno;
    }

    public void setCno(String cno) {
        this.cno = cno;
    }
}
