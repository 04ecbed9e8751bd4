package app.model;

/**
 * One role of the signed-in identity at a school (UserRoleDataDao, UserRoleCache).
 */
public class SchoolInfo {
    private Long id;
    private String idno;
    private String caIndex;
    private String posname;
    private String posId;
    private String name;
    private String schname;
    private String schno;
    private String seyear;
    private String sesem;
    private String schoolType;
    private String stdclsno;
    private String role;
    private String stdid;
    private String stdname;
    private String accessToken;
    private String preauthToken;
    private String pic;
    private String stdclsname;
    private String stdseatno;
    private String libno;
    private String relation;
    private String domain;
    private String domainPrefix;
    private String proClassid;
    private String proClassName;
    private String userid;

    public SchoolInfo(Long id, String idno, String caIndex, String posname, String posId,
            String name, String schname, String schno, String seyear, String sesem,
            String schoolType, String stdclsno, String role, String stdid, String stdname,
            String accessToken, String preauthToken, String pic, String stdclsname,
            String stdseatno, String libno, String relation, String domain, String domainPrefix,
            String proClassid, String proClassName, String userid) {
        this.id = id;
        this.idno = idno;
        this.caIndex = caIndex;
        this.posname = posname;
        this.posId = posId;
        this.name = name;
        this.schname = schname;
        this.schno = schno;
        this.seyear = seyear;
        this.sesem = sesem;
        this.schoolType = schoolType;
        this.stdclsno = stdclsno;
        this.role = role;
        this.stdid = stdid;
        this.stdname = stdname;
        this.accessToken = accessToken;
        this.preauthToken = preauthToken;
        this.pic = pic;
        this.stdclsname = stdclsname;
        this.stdseatno = stdseatno;
        this.libno = libno;
        this.relation = relation;
        this.domain = domain;
        this.domainPrefix = domainPrefix;
        this.proClassid = proClassid;
        this.proClassName = proClassName;
        this.userid = userid;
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

    public String getCaIndex() {
        return caIndex;
    }

    public void setCaIndex(String caIndex) {
        this.caIndex = caIndex;
    }

    public String getPosname() {
        return posname;
    }

    public void setPosname(String posname) {
        this.posname = posname;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchname() {
        return schname;
    }

    public void setSchname(String schname) {
        this.schname = schname;
    }

    public String getSchno() {
        return schno;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }

    public String getSeyear() {
        return seyear;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public String getSesem() {
        return sesem;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public String getSchoolType() {
        return schoolType;
    }

    public void setSchoolType(String schoolType) {
        this.schoolType = schoolType;
    }

    public String getStdclsno() {
        return stdclsno;
    }

    public void setStdclsno(String stdclsno) {
        this.stdclsno = stdclsno;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getStdid() {
        return stdid;
    }

    public void setStdid(String stdid) {
        this.stdid = stdid;
    }

    public String getStdname() {
        return stdname;
    }

    public void setStdname(String stdname) {
        this.stdname = stdname;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getPreauthToken() {
        return preauthToken;
    }

    public void setPreauthToken(String preauthToken) {
        this.preauthToken = preauthToken;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getStdclsname() {
        return stdclsname;
    }

    public void setStdclsname(String stdclsname) {
        this.stdclsname = stdclsname;
    }

    public String getStdseatno() {
        return stdseatno;
    }

    public void setStdseatno(String stdseatno) {
        this.stdseatno = stdseatno;
    }

    public String getLibno() {
        return libno;
    }

    public void setLibno(String libno) {
        this.libno = libno;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomainPrefix() {
        return domainPrefix;
    }

    public void setDomainPrefix(String domainPrefix) {
        this.domainPrefix = domainPrefix;
    }

    public String getProClassid() {
        return proClassid;
    }

    public void setProClassid(String proClassid) {
        this.proClassid = proClassid;
    }

    public String getProClassName() {
        return proClassName;
    }

    public void setProClassName(String proClassName) {
        this.proClassName = proClassName;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
