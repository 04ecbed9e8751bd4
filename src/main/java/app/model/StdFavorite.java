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

    public String getIdno() {
        return this.teacher;
    }

    public String getStdId() {
        return this.courseName;
    }

    public String getStdSex() {
        return this.note;
    }

    public String getStdApp() {
        return this.createTime;
    }

    public String getStdContent() {
        return this.term;
    }

    public String getUserId() {
        return this.courseId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUserId(String courseId) {
        this.courseId = courseId;
    }

    public void setStdId(String courseName) {
        this.courseName = courseName;
    }

    public void setIdno(String teacher) {
        this.teacher = teacher;
    }

    public void setStdContent(String term) {
        this.term = term;
    }

    public void setStdSex(String note) {
        this.note = note;
    }

    public void setStdApp(String createTime) {
        this.createTime = createTime;
    }

    public StdFavorite() {
    }
}
