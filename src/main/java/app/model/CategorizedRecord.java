package app.model;

/**
 * Flat record with boxed number fields, so each number can be null when it is missing.
 */
public class CategorizedRecord {

    private Long recordId;
    /**
     * Boxed Integer: unboxing a null into an int throws NullPointerException.
     */
    private Integer firstCount;
    private Integer secondCount;
    private String subject;
    private String className;
    private String teacherName;
    private String schoolName;
    private Integer score;
    private String note;
    /**
     * The date is kept as a String, with no parsing or format check here.
     */
    private String date;
    private String period;
    private String room;
    private String category;
    private String description;
    private Integer sortOrder;
    private String status;
    private Integer total;
    private String code;

    /**
     * There are 18 arguments in field order. The Integer and String arguments alternate in runs,
     * so check the position of each one.
     */
    public CategorizedRecord(Long recordId, Integer firstCount, Integer secondCount, String subject, String className, String teacherName, String schoolName, Integer score, String note, String date, String period, String room, String category, String description, Integer sortOrder, String status, Integer total, String code) {
        this.recordId = recordId;
        this.firstCount = firstCount;
        this.secondCount = secondCount;
        this.subject = subject;
        this.className = className;
        this.teacherName = teacherName;
        this.schoolName = schoolName;
        this.score = score;
        this.note = note;
        this.date = date;
        this.period = period;
        this.room = room;
        this.category = category;
        this.description = description;
        this.sortOrder = sortOrder;
        this.status = status;
        this.total = total;
        this.code = code;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCategory() {
        return category;
    }

    public String getPeriod() {
        return period;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Integer getSecondCount() {
        return secondCount;
    }

    public String getSubject() {
        return subject;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getDescription() {
        return description;
    }

    public String getClassName() {
        return className;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getRoom() {
        return room;
    }


    public Integer getScore() {
        return score;
    }

    public String getDate() {
        return date;
    }

    public String getNote() {
        return note;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getStatus() {
        return status;
    }

    public Integer getFirstCount() {
        return firstCount;
    }

    public Integer getTotal() {
        return total;
    }

    public String getCode() {
        return code;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setSecondCount(Integer secondCount) {
        this.secondCount = secondCount;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setFirstCount(Integer firstCount) {
        this.firstCount = firstCount;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    /**
     * No-argument constructor; every field starts as null.
     */
    public CategorizedRecord() {

    }
}
