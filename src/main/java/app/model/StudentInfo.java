package app.model;

/**
 * A student of the roster (StudentStore): stdId is the server id, seatNo the seat number, grade the
 * grade (year), classNo the class within it and entryYear the school year of entry.
 */
public class StudentInfo {
    private Long id;
    private String birthday;
    private String classNo;
    private String country;
    private String hpe;
    private Integer stdId;
    private String idno;
    private String mail;
    private String name;
    private String seatNo;
    private String sex;
    private String entryYear;
    private String stdNo;
    private String grade;
    private String pic;
    private String rfidKey10;
    private String rfidKey16;
    private String rfidKeyOut;
    private String prnSid;

    public StudentInfo(Long id, String birthday, String classNo, String country, String hpe,
            Integer stdId, String idno, String mail, String name, String seatNo, String sex,
            String entryYear, String stdNo, String grade, String pic, String rfidKey10,
            String rfidKey16, String rfidKeyOut, String prnSid) {
        this.id = id;
        this.birthday = birthday;
        this.classNo = classNo;
        this.country = country;
        this.hpe = hpe;
        this.stdId = stdId;
        this.idno = idno;
        this.mail = mail;
        this.name = name;
        this.seatNo = seatNo;
        this.sex = sex;
        this.entryYear = entryYear;
        this.stdNo = stdNo;
        this.grade = grade;
        this.pic = pic;
        this.rfidKey10 = rfidKey10;
        this.rfidKey16 = rfidKey16;
        this.rfidKeyOut = rfidKeyOut;
        this.prnSid = prnSid;
    }

    public StudentInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getClassNo() {
        return classNo;
    }

    public void setClassNo(String classNo) {
        this.classNo = classNo;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getHpe() {
        return hpe;
    }

    public void setHpe(String hpe) {
        this.hpe = hpe;
    }

    public Integer getStdId() {
        return stdId;
    }

    public void setStdId(Integer stdId) {
        this.stdId = stdId;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeatNo() {
        return seatNo;
    }

    public void setSeatNo(String seatNo) {
        this.seatNo = seatNo;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getEntryYear() {
        return entryYear;
    }

    public void setEntryYear(String entryYear) {
        this.entryYear = entryYear;
    }

    public String getStdNo() {
        return stdNo;
    }

    public void setStdNo(String stdNo) {
        this.stdNo = stdNo;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getRfidKey10() {
        return rfidKey10;
    }

    public void setRfidKey10(String rfidKey10) {
        this.rfidKey10 = rfidKey10;
    }

    public String getRfidKey16() {
        return rfidKey16;
    }

    public void setRfidKey16(String rfidKey16) {
        this.rfidKey16 = rfidKey16;
    }

    public String getRfidKeyOut() {
        return rfidKeyOut;
    }

    public void setRfidKeyOut(String rfidKeyOut) {
        this.rfidKeyOut = rfidKeyOut;
    }

    public String getPrnSid() {
        return prnSid;
    }

    public void setPrnSid(String prnSid) {
        this.prnSid = prnSid;
    }
}
