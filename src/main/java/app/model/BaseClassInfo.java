/*
 * Holds one class record: classId, classLib, className, the term strings seyear and sesem,
 * special, four teacher id slots with a single teacherName, and year. Values go in through either
 * constructor or the setters and come out unchanged through the getters and toString; nothing is
 * validated or derived. equals is not overridden, so two instances compare by identity.
 */
package app.model;

public class BaseClassInfo {
    private Long recordId;
    private String classId; // classid
    private String classLib; // classlib
    private String className; // classname
    private String sesem;
    private String seyear;
    private String special;

    /**
     * The four teacher ids are boxed Integers, and each one can be null on its own. Nothing keeps
     * the slots filled in order or distinct, and teacherName is one string no matter how many
     * slots are set.
     */
    private Integer teacherId; // teaid
    private Integer teacherId2; // teaid2
    private Integer teacherId3; // teaid3
    private Integer teacherId4; // teaid4

    private String teacherName; // teaname
    private String year; // stores a year as a String


    /**
     * Fills the fields by position. The teacher slots are independent, so passing 5, null, 8, null
     * leaves slot 2 empty while slot 3 holds 8. The String parameters sit next to each other, so
     * swapping two of them compiles without error.
     */
    public BaseClassInfo(Long recordId, String classId, String classLib, String className, String sesem, String seyear, String special, Integer teacherId, Integer teacherId2, Integer teacherId3, Integer teacherId4, String teacherName, String year) {
        this.recordId = recordId;
        this.classId = classId;
        this.classLib = classLib;
        this.className = className;
        this.sesem = sesem;
        this.seyear = seyear;
        this.special = special;
        this.teacherId = teacherId;
        this.teacherId2 = teacherId2;
        this.teacherId3 = teacherId3;
        this.teacherId4 = teacherId4;
        this.teacherName = teacherName;
        this.year = year;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassLib() {
        return classLib;
    }

    public String getClassName() {
        return className;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getSesem() {
        return sesem;
    }

    public String getSeyear() {
        return seyear;
    }

    public String getSpecial() {
        return special;
    }

    /**
     * Each teacher-id getter returns null for an empty slot, and unboxing that result into an int
     * throws NullPointerException.
     */
    public Integer getTeacherId() {
        return teacherId;
    }

    public Integer getTeacherId2() {
        return teacherId2;
    }

    public Integer getTeacherId3() {
        return teacherId3;
    }

    public Integer getTeacherId4() {
        return teacherId4;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getYear() {
        return year;
    }

    @Override
    public String toString() {
        // Labels the output Bascls and uses short keys that differ from the Java names: teacherId
        // prints as teaid and classId as classid. Teacher ids appear without quotes, and a null
        // prints as null.
        return "Bascls{" +
                "id=" + recordId +
                ", classid='" + classId + '\'' +
                ", classlib='" + classLib + '\'' +
                ", classname='" + className + '\'' +
                ", sesem='" + sesem + '\'' +
                ", seyear='" + seyear + '\'' +
                ", special='" + special + '\'' +
                ", teaid=" + teacherId +
                ", teaid2=" + teacherId2 +
                ", teaid3=" + teacherId3 +
                ", teaid4=" + teacherId4 +
                ", teaname='" + teacherName + '\'' +
                ", year='" + year + '\'' +
                '}';
    }

    /**
     * Leaves every field null, since all of them are reference types.
     */
    public BaseClassInfo() {

    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassLib(String classLib) {
        this.classLib = classLib;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public void setSpecial(String special) {
        this.special = special;
    }

    public void setTeacherId(Integer teacherId) {
        this.teacherId = teacherId;
    }

    public void setTeacherId2(Integer teacherId2) {
        this.teacherId2 = teacherId2;
    }

    public void setTeacherId3(Integer teacherId3) {
        this.teacherId3 = teacherId3;
    }

    public void setTeacherId4(Integer teacherId4) {
        this.teacherId4 = teacherId4;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setYear(String year) {
        this.year = year;
    }

}
