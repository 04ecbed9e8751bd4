package app.model;

/**
 * A school marked as favourite by a user (SchoolFavoriteStore).
 */
public class SchoolFavorite {
    private Long id;
    private String idno;
    private String schno;

    public SchoolFavorite(Long id, String idno, String schno) {
        this.id = id;
        this.idno = idno;
        this.schno = schno;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public String getSchno() {
        return schno;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }
}
