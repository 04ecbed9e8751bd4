/*
 * Holds a flat, mutable record of 38 account, school, term and token values, each with one getter
 * and one setter. Data goes in through the all-fields constructor, or through the no-arg
 * constructor followed by setters, and comes out unchanged through the getters and toString. No
 * method reads one field to compute another, and nothing is validated. equals is not overridden,
 * so two instances with identical values still compare by identity.
 */
package app.model;

public class AccountData {
    /**
     * accountId is a boxed Long and stays null until set when the no-arg constructor is used.
     * Unboxing a null getAccountId result into a long throws NullPointerException.
     */
    private Long accountId;
    private String country;
    private String city;
    private String countryName;
    private String cityName;
    private String schno;
    private String schname;
    private String role;
    private String userid;
    private String posid;
    private String posname;
    private String name;
    private String identity;
    private String identityMd5; // identity_md5
    private String caIndex; // ca_index
    private String accessToken; // access_token
    private String preauthToken; // preauth_token
    private String seyear;
    private String sesem;
    private String passwordMd5; // password_md5
    private String pic;
    private String ip;
    private String schoolType; // school_type
    private String schoolMod; // school_mod
    /**
     * userDeviceId is a primitive int, so it is never absent: it reads 0 until set, and that 0
     * looks the same as a real id of 0.
     */
    private int userDeviceId; // user_device_id
    private String clsno;
    private String parStdid; // par_stdid
    private String samaccountname;
    private String libno;
    private String relation;
    private String proClassid; // pro_classid
    private String proClassname; // pro_classname
    /**
     * These four fields and purePreschool have package access instead of private, so other classes
     * in app.model can read and write them directly without going through the setters.
     */
    String schoolYearType; // schoolyeartype
    String schoolYearName; // schoolyearname
    String schoolYearNo; // schoolyearno
    String schoolYearAccess; // schoolyearaccess
    /**
     * Primitive boolean, false until set.
     */
    boolean purePreschool;
    private String mobile;

    /**
     * Assigns each argument to the field of the same name, with no checks or conversion. Almost
     * every parameter is a String, so passing two of them in the wrong order still compiles and
     * stores the values in the wrong fields. For example, swapping country and city puts the city
     * value under getCountry.
     */
    public AccountData(Long accountId, String country, String city, String countryName, String cityName, String schno, String schname, String role, String userid, String posid, String posname, String name, String identity, String identityMd5, String caIndex, String accessToken, String preauthToken, String seyear, String sesem, String passwordMd5, String pic, String ip, String schoolType, String schoolMod, int userDeviceId, String clsno, String parStdid, String samaccountname, String libno, String relation, String proClassid, String proClassname, String schoolYearType, String schoolYearName, String schoolYearNo, String schoolYearAccess, boolean purePreschool, String mobile) {
        this.accountId = accountId;
        this.country = country;
        this.city = city;
        this.countryName = countryName;
        this.cityName = cityName;
        this.schno = schno;
        this.schname = schname;
        this.role = role;
        this.userid = userid;
        this.posid = posid;
        this.posname = posname;
        this.name = name;
        this.identity = identity;
        this.identityMd5 = identityMd5;
        this.caIndex = caIndex;
        this.accessToken = accessToken;
        this.preauthToken = preauthToken;
        this.seyear = seyear;
        this.sesem = sesem;
        this.passwordMd5 = passwordMd5;
        this.pic = pic;
        this.ip = ip;
        this.schoolType = schoolType;
        this.schoolMod = schoolMod;
        this.userDeviceId = userDeviceId;
        this.clsno = clsno;
        this.parStdid = parStdid;
        this.samaccountname = samaccountname;
        this.libno = libno;
        this.relation = relation;
        this.proClassid = proClassid;
        this.proClassname = proClassname;
        this.schoolYearType = schoolYearType;
        this.schoolYearName = schoolYearName;
        this.schoolYearNo = schoolYearNo;
        this.schoolYearAccess = schoolYearAccess;
        this.purePreschool = purePreschool;
        // mobile is kept but left out of toString.
        this.mobile = mobile;
    }

    /**
     * Each getter returns the stored reference as it is, including null, and none of them formats
     * or derives a value.
     */
    public String getSchname() {
        return schname;
    }

    public String getSchno() {
        return schno;
    }

    public String getSchoolMod() {
        return schoolMod;
    }

    public String getSchoolType() {
        return schoolType;
    }

    public String getSchoolYearAccess() {
        return schoolYearAccess;
    }

    public String getSchoolYearName() {
        return schoolYearName;
    }

    public String getSchoolYearNo() {
        return schoolYearNo;
    }

    public String getSchoolYearType() {
        return schoolYearType;
    }

    public String getSesem() {
        return sesem;
    }

    public String getSeyear() {
        return seyear;
    }

    /**
     * Returns the primitive directly, so unlike getAccountId there is no null case here.
     */
    public int getUserDeviceId() {
        return userDeviceId;
    }

    public String getUserid() {
        return userid;
    }

    /**
     * Changes only accessToken. preauthToken and every other field keep their values, so a caller
     * that refreshes both tokens must also call setPreauthToken.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setClsno(String clsno) {
        this.clsno = clsno;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Accepts null, which toString later prints as id=null.
     */
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * Stores the given string without hashing it or checking it against identity, so the two
     * fields can disagree when only one of them is set.
     */
    public void setIdentityMd5(String identityMd5) {
        this.identityMd5 = identityMd5;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParStdid(String parStdid) {
        this.parStdid = parStdid;
    }

    /**
     * Stores the string exactly as given; this class does no hashing anywhere.
     */
    public void setPasswordMd5(String passwordMd5) {
        this.passwordMd5 = passwordMd5;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPosid(String posid) {
        this.posid = posid;
    }

    public void setPosname(String posname) {
        this.posname = posname;
    }

    public void setPreauthToken(String preauthToken) {
        this.preauthToken = preauthToken;
    }

    public void setProClassid(String proClassid) {
        this.proClassid = proClassid;
    }

    public void setProClassname(String proClassname) {
        this.proClassname = proClassname;
    }

    public void setPurePreschool(boolean purePreschool) {
        this.purePreschool = purePreschool;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSamaccountname(String samaccountname) {
        this.samaccountname = samaccountname;
    }

    public void setSchname(String schname) {
        this.schname = schname;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }

    public void setSchoolType(String schoolType) {
        this.schoolType = schoolType;
    }

    public void setSchoolYearAccess(String schoolYearAccess) {
        this.schoolYearAccess = schoolYearAccess;
    }

    public void setSchoolYearName(String schoolYearName) {
        this.schoolYearName = schoolYearName;
    }

    public void setSchoolYearNo(String schoolYearNo) {
        this.schoolYearNo = schoolYearNo;
    }

    public void setSchoolYearType(String schoolYearType) {
        this.schoolYearType = schoolYearType;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public void setUserDeviceId(int userDeviceId) {
        this.userDeviceId = userDeviceId;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setCaIndex(String caIndex) {
        this.caIndex = caIndex;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLibno(String libno) {
        this.libno = libno;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setSchoolMod(String schoolMod) {
        this.schoolMod = schoolMod;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCaIndex() {
        return caIndex;
    }

    public String getCity() {
        return city;
    }

    public String getCityName() {
        return cityName;
    }

    public String getClsno() {
        return clsno;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return countryName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getIdentity() {
        return identity;
    }

    public String getIdentityMd5() {
        return identityMd5;
    }

    public String getIp() {
        return ip;
    }

    public String getLibno() {
        return libno;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getParStdid() {
        return parStdid;
    }

    public String getPasswordMd5() {
        return passwordMd5;
    }

    public String getPic() {
        return pic;
    }

    public String getPosid() {
        return posid;
    }

    public String getPosname() {
        return posname;
    }

    public String getPreauthToken() {
        return preauthToken;
    }

    public String getProClassid() {
        return proClassid;
    }

    public String getProClassname() {
        return proClassname;
    }

    /**
     * Uses the is-prefix form because the field is a boolean; there is no getPurePreschool.
     */
    public boolean isPurePreschool() {
        return purePreschool;
    }

    public String getRelation() {
        return relation;
    }

    public String getRole() {
        return role;
    }

    public String getSamaccountname() {
        return samaccountname;
    }

    /**
     * Prints every field except mobile, labeled with its snake_case key. A null field prints as
     * the text null.
     */
    @Override
    public String toString() {
        // Builds one line in which String fields appear in single quotes, while accountId (labeled
        // id), userDeviceId and purePreschool appear without quotes. For example, userDeviceId 7
        // prints user_device_id=7 and a city of north prints city='north'.
        return "AccountData{" +
                "id=" + accountId +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", countryName='" + countryName + '\'' +
                ", cityName='" + cityName + '\'' +
                ", schno='" + schno + '\'' +
                ", schname='" + schname + '\'' +
                ", role='" + role + '\'' +
                ", userid='" + userid + '\'' +
                ", posid='" + posid + '\'' +
                ", posname='" + posname + '\'' +
                ", name='" + name + '\'' +
                ", identity='" + identity + '\'' +
                ", identity_md5='" + identityMd5 + '\'' +
                ", ca_index='" + caIndex + '\'' +
                ", access_token='" + accessToken + '\'' +
                ", preauth_token='" + preauthToken + '\'' +
                ", seyear='" + seyear + '\'' +
                ", sesem='" + sesem + '\'' +
                ", password_md5='" + passwordMd5 + '\'' +
                ", pic='" + pic + '\'' +
                ", ip='" + ip + '\'' +
                ", school_type='" + schoolType + '\'' +
                ", school_mod='" + schoolMod + '\'' +
                ", user_device_id=" + userDeviceId +
                ", clsno='" + clsno + '\'' +
                ", par_stdid='" + parStdid + '\'' +
                ", samaccountname='" + samaccountname + '\'' +
                ", libno='" + libno + '\'' +
                ", relation='" + relation + '\'' +
                ", pro_classid='" + proClassid + '\'' +
                ", pro_classname='" + proClassname + '\'' +
                ", schoolyeartype='" + schoolYearType + '\'' +
                ", schoolyearname='" + schoolYearName + '\'' +
                ", schoolyearno='" + schoolYearNo + '\'' +
                ", schoolyearaccess='" + schoolYearAccess + '\'' +
                ", purePreschool=" + purePreschool +
                '}';
    }

    /**
     * Leaves every reference field null, userDeviceId at 0 and purePreschool false, so a caller
     * must fill fields through the setters before relying on the getters.
     */
    public AccountData() {

    }
}
