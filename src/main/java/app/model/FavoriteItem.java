/*
 * Mutable holder for one user's row: a nullable Long key, the idno string and two favourite
 * strings, all set by one constructor and replaced through setters that do no checking.
 */
package app.model;

/**
 * The favourite classrooms of one user (Classmgt_favoriteDao), kept by FavoriteCache as two strings.
 */
public class FavoriteItem {
    private Long id;
    private String idno;
    private String favoriteFirst;
    private String favoriteSecend;

    /**
     * All four arguments are stored as given, nulls included. favoriteFirst and favoriteSecend are
     * both Strings, so swapping them compiles unnoticed.
     */
    public FavoriteItem(Long id, String idno, String favoriteFirst, String favoriteSecend) {
        this.id = id;
        this.idno = idno;
        this.favoriteFirst = favoriteFirst;
        this.favoriteSecend = favoriteSecend;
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

    public String getFavoriteFirst() {
        return favoriteFirst;
    }

    public void setFavoriteFirst(String favoriteFirst) {
        this.favoriteFirst = favoriteFirst;
    }

    public String getFavoriteSecend() {
        return favoriteSecend;
    }

    public void setFavoriteSecend(String favoriteSecend) {
        this.favoriteSecend = favoriteSecend;
    }
}
