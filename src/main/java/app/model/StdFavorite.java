package app.model;

/**
 * Stores a favourite course entry. createTime and term are kept as unparsed strings. id is a Long
 * and stays null after the no-arg constructor.
 */
public class StdFavorite {

    private Long id;
    private String courseId;
    private String courseName;
    private String teacher;
    private String term;
    private String note;
    private String createTime;

    /**
     * The first four Strings after id come in the order courseId, courseName, teacher, term.
     * Swapping any two of them compiles without error.
     */
    public StdFavorite(Long id, String courseId, String courseName, String teacher,
                       String term, String note, String createTime) {
        this.id = id;
        this.courseId = courseId;
        this.courseName = courseName;
        this.teacher = teacher;
        this.term = term;
        this.note = note;
        this.createTime = createTime;
    }

    public Long getId() {
        return this.id;
    }

    public String getTeacher() {
        return this.teacher;
    }

    public String getCourseName() {
        return this.courseName;
    }

    public String getNote() {
        return this.note;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public String getTerm() {
        return this.term;
    }

    public String getCourseId() {
        return this.courseId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public StdFavorite() {
    }
}
