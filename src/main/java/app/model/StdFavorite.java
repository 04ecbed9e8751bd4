package app.model;

/**
 * Stores a favourite student entry. stdApp and stdContent are kept as unparsed strings. id is a Long
 * and stays null after the no-arg constructor.
 */
public class StdFavorite {

    private Long id;
    private String userId;
    private String stdId;
    private String idno;
    private String stdContent;
    private String stdSex;
    private String stdApp;

    /**
     * The first four Strings after id come in the order userId, stdId, idno, stdContent.
     * Swapping any two of them compiles without error.
     */
    public StdFavorite(Long id, String userId, String stdId, String idno,
                       String stdContent, String stdSex, String stdApp) {
        this.id = id;
        this.userId = userId;
        this.stdId = stdId;
        this.idno = idno;
        this.stdContent = stdContent;
        this.stdSex = stdSex;
        this.stdApp = stdApp;
    }

    public Long getId() {
        return this.id;
    }

    public String getIdno() {
        return this.idno;
    }

    public String getStdId() {
        return this.stdId;
    }

    public String getStdSex() {
        return this.stdSex;
    }

    public String getStdApp() {
        return this.stdApp;
    }

    public String getStdContent() {
        return this.stdContent;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStdId(String stdId) {
        this.stdId = stdId;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public void setStdContent(String stdContent) {
        this.stdContent = stdContent;
    }

    public void setStdSex(String stdSex) {
        this.stdSex = stdSex;
    }

    public void setStdApp(String stdApp) {
        this.stdApp = stdApp;
    }

    public StdFavorite() {
    }
}
