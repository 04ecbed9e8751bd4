package app.model;

/**
 * A teacher (TeacherCache), one record per position the teacher holds.
 */
public class PersonRecord {
    private Long recordId;
    private String arrivedate;
    private String atschool;
    private String birthday;
    private String idno;
    private String posId;
    private String teachdate;
    private Integer teaId;
    private String name;
    private String email;
    private String pic;
    private String schoolNo;

    public PersonRecord(Long recordId, String arrivedate, String atschool, String birthday,
            String idno, String posId, String teachdate, Integer teaId, String name, String email,
            String pic, String schoolNo) {
        this.recordId = recordId;
        this.arrivedate = arrivedate;
        this.atschool = atschool;
        this.birthday = birthday;
        this.idno = idno;
        this.posId = posId;
        this.teachdate = teachdate;
        this.teaId = teaId;
        this.name = name;
        this.email = email;
        this.pic = pic;
        this.schoolNo = schoolNo;
    }

    public PersonRecord() {
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getArrivedate() {
        return arrivedate;
    }

    public void setArrivedate(String arrivedate) {
        this.arrivedate = arrivedate;
    }

    public String getAtschool() {
        return atschool;
    }

    public void setAtschool(String atschool) {
        this.atschool = atschool;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getTeachdate() {
        return teachdate;
    }

    public void setTeachdate(String teachdate) {
        this.teachdate = teachdate;
    }

    public Integer getTeaId() {
        return teaId;
    }

    public void setTeaId(Integer teaId) {
        this.teaId = teaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSchoolNo() {
        return schoolNo;
    }

    public void setSchoolNo(String schoolNo) {
        this.schoolNo = schoolNo;
    }
}
