/*
 * Holds one module authorisation record as a mutable bean. All values are passed to the
 * constructor and can be replaced later through setters, none of which validate.
 */
package app.model;

/**
 * Authorisation of one module (program) for the user, as held by ModuleAuthStore: auth is the level
 * ("0" none), module the module name (prog_dir) and progId its program id.
 */
public class AppPushConfig {
    /**
     * id is boxed and may be null.
     */
    private Long id;
    private String uidno;
    private String schno;
    private String posid;
    /**
     * auth stays a plain string; this class never reads it, so "0" and any other value are stored
     * alike.
     */
    private String auth;
    private String name;
    private String module;
    private String progId;
    /**
     * showpublic is a primitive boolean, so unlike the other fields it can never be null.
     */
    private boolean showpublic;

    public AppPushConfig(Long id, String uidno, String schno, String posid, String auth,
            String name, String module, String progId, boolean showpublic) {
        this.id = id;
        this.uidno = uidno;
        this.schno = schno;
        this.posid = posid;
        this.auth = auth;
        this.name = name;
        this.module = module;
        this.progId = progId;
        this.showpublic = showpublic;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUidno() {
        return uidno;
    }

    public void setUidno(String uidno) {
        this.uidno = uidno;
    }

    public String getSchno() {
        return schno;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }

    public String getPosid() {
        return posid;
    }

    public void setPosid(String posid) {
        this.posid = posid;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getProgId() {
        return progId;
    }

    public void setProgId(String progId) {
        this.progId = progId;
    }

    public boolean isShowpublic() {
        return showpublic;
    }

    public void setShowpublic(boolean showpublic) {
        this.showpublic = showpublic;
    }
}
