/*
 * Holds one favourite-school record of twenty fields as a mutable bean. The constructor sets them
 * all in one call, and each field has a plain getter and setter. Nothing here validates or
 * converts the values.
 */
package app.model;

/**
 * A school saved as favourite on the education map (EduMapFavoriteDao, MapFavoriteStore).
 */
public class EduMapFavorite {
    /**
     * id is boxed and may be null; the other numeric fields are primitives.
     */
    private Long id;
    /**
     * date, conTime and recDate are all kept as strings and are never parsed by this class.
     */
    private String date;
    private String ccityId;
    private String ccountryId;
    private String conIp;
    private String conModule;
    private String conTime;
    private String conUser;
    private String contactTel;
    private String croad;
    /**
     * latitude and longitude are primitive doubles, so they cannot be null, and a missing position
     * still has to be stored as some number.
     */
    private double latitude;
    private String libno;
    private String libnoSub;
    private double longitude;
    private String name;
    private String recDate;
    private String recNo;
    private String sname;
    /**
     * status is a primitive int; with no enum or checks here, any integer is accepted.
     */
    private int status;
    /**
     * uuid is stored as given; this class neither generates it nor checks its form.
     */
    private String uuid;

    /**
     * The parameters follow the field order, which is mostly alphabetical. latitude sits eleventh,
     * between croad and libno, while longitude is fourteenth, between libnoSub and name. Two
     * doubles in non-adjacent places can be swapped without a compile error, so passing 121.5 in
     * the latitude slot and 25.0 in the longitude slot puts each on the wrong axis.
     */
    public EduMapFavorite(Long id, String date, String ccityId, String ccountryId, String conIp,
            String conModule, String conTime, String conUser, String contactTel, String croad,
            double latitude, String libno, String libnoSub, double longitude, String name,
            String recDate, String recNo, String sname, int status, String uuid) {
        this.id = id;
        this.date = date;
        this.ccityId = ccityId;
        this.ccountryId = ccountryId;
        this.conIp = conIp;
        this.conModule = conModule;
        this.conTime = conTime;
        this.conUser = conUser;
        this.contactTel = contactTel;
        this.croad = croad;
        this.latitude = latitude;
        this.libno = libno;
        this.libnoSub = libnoSub;
        this.longitude = longitude;
        this.name = name;
        this.recDate = recDate;
        this.recNo = recNo;
        this.sname = sname;
        this.status = status;
        this.uuid = uuid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCcityId() {
        return ccityId;
    }

    public void setCcityId(String ccityId) {
        this.ccityId = ccityId;
    }

    public String getCcountryId() {
        return ccountryId;
    }

    public void setCcountryId(String ccountryId) {
        this.ccountryId = ccountryId;
    }

    public String getConIp() {
        return conIp;
    }

    public void setConIp(String conIp) {
        this.conIp = conIp;
    }

    public String getConModule() {
        return conModule;
    }

    public void setConModule(String conModule) {
        this.conModule = conModule;
    }

    public String getConTime() {
        return conTime;
    }

    public void setConTime(String conTime) {
        this.conTime = conTime;
    }

    public String getConUser() {
        return conUser;
    }

    public void setConUser(String conUser) {
        this.conUser = conUser;
    }

    public String getContactTel() {
        return contactTel;
    }

    public void setContactTel(String contactTel) {
        this.contactTel = contactTel;
    }

    public String getCroad() {
        return croad;
    }

    public void setCroad(String croad) {
        this.croad = croad;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Stores the value as given with no range check, so a latitude beyond ±90, such as 120.0, is
     * kept.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getLibno() {
        return libno;
    }

    public void setLibno(String libno) {
        this.libno = libno;
    }

    public String getLibnoSub() {
        return libnoSub;
    }

    public void setLibnoSub(String libnoSub) {
        this.libnoSub = libnoSub;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecDate() {
        return recDate;
    }

    public void setRecDate(String recDate) {
        this.recDate = recDate;
    }

    public String getRecNo() {
        return recNo;
    }

    public void setRecNo(String recNo) {
        this.recNo = recNo;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
