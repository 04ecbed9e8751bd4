/*
 * Holds one repair request as a mutable bean. A thirty-argument constructor fills every field in
 * declaration order, and getter and setter pairs then read or replace them without checks.
 * recordId is a boxed Long that may be null, while id, ownerId, teaid2 and factoryId are
 * primitives that always hold a number. All other values, including times, amounts and photos, are
 * Strings left for callers to parse.
 */
package app.model;

/**
 * A repair request as stored by MaintainStore. recordId is the local key and id the server id; the
 * other fields hold the server values (see MaintainDao for the key of each).
 */
public class MaintainRecord {
    /**
     * Nullable, unlike id; the two keys are independent fields and nothing here keeps them in
     * step.
     */
    private Long recordId;
    /**
     * Primitive long, so it can never be null and a record with no server value must be given some
     * number such as 0. Passing a null Long to the constructor or to setId unboxes it and throws
     * NullPointerException.
     */
    private long id;
    /**
     * createTime, repairTime and finishTime are free text; nothing parses them or checks that
     * finishTime comes after createTime.
     */
    private String createTime;
    /**
     * ownerId and teaid2 are ints and factoryId is a long. Like id, none can hold null, and any
     * value, including negatives, is accepted.
     */
    private int ownerId;
    private String no;
    private String libNo;
    private String methodNo;
    private String statusNo;
    private String itemName;
    private String location;
    /**
     * damageValue and fee are Strings, so arithmetic on them needs parsing by the caller, which
     * fails on null or non-numeric text. damageUnit is not applied to damageValue here.
     */
    private String damageValue;
    private String damageUnit;
    private int teaid2;
    private String repairTime;
    private String content;
    private long factoryId;
    private String source;
    private String fee;
    private String apUnit;
    private String name;
    private String fixerId;
    private String factName;
    private String finishTime;
    private String areaId;
    private String mailAddress;
    /**
     * photo and replyPhoto are single strings; the class imposes no format on what they contain.
     */
    private String photo;
    private String replyPhoto;
    private String feel;
    private String feelMemo;
    private String replyer;

    /**
     * Argument order matters: id is second, after the nullable recordId, and the long factoryId
     * sits among Strings. An int passed where a long is expected widens silently, and swapped
     * String arguments also compile, so misplaced values are not caught.
     */
    public MaintainRecord(Long recordId, long id, String createTime, int ownerId, String no,
            String libNo, String methodNo, String statusNo, String itemName, String location,
            String damageValue, String damageUnit, int teaid2, String repairTime, String content,
            long factoryId, String source, String fee, String apUnit, String name, String fixerId,
            String factName, String finishTime, String areaId, String mailAddress, String photo,
            String replyPhoto, String feel, String feelMemo, String replyer) {
        // Every argument is stored as given; nulls in String fields are kept and no defaults or
        // trimming are applied.
        this.recordId = recordId;
        this.id = id;
        this.createTime = createTime;
        this.ownerId = ownerId;
        this.no = no;
        this.libNo = libNo;
        this.methodNo = methodNo;
        this.statusNo = statusNo;
        this.itemName = itemName;
        this.location = location;
        this.damageValue = damageValue;
        this.damageUnit = damageUnit;
        this.teaid2 = teaid2;
        this.repairTime = repairTime;
        this.content = content;
        this.factoryId = factoryId;
        this.source = source;
        this.fee = fee;
        this.apUnit = apUnit;
        this.name = name;
        this.fixerId = fixerId;
        this.factName = factName;
        this.finishTime = finishTime;
        this.areaId = areaId;
        this.mailAddress = mailAddress;
        this.photo = photo;
        this.replyPhoto = replyPhoto;
        this.feel = feel;
        this.feelMemo = feelMemo;
        this.replyer = replyer;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public long getId() {
        return id;
    }

    /**
     * Replaces the server id; no check rejects zero or negative values.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getLibNo() {
        return libNo;
    }

    public void setLibNo(String libNo) {
        this.libNo = libNo;
    }

    public String getMethodNo() {
        return methodNo;
    }

    public void setMethodNo(String methodNo) {
        this.methodNo = methodNo;
    }

    public String getStatusNo() {
        return statusNo;
    }

    /**
     * statusNo is a free string: any value is stored, and no transition between statuses is
     * checked.
     */
    public void setStatusNo(String statusNo) {
        this.statusNo = statusNo;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDamageValue() {
        return damageValue;
    }

    public void setDamageValue(String damageValue) {
        this.damageValue = damageValue;
    }

    public String getDamageUnit() {
        return damageUnit;
    }

    public void setDamageUnit(String damageUnit) {
        this.damageUnit = damageUnit;
    }

    public int getTeaid2() {
        return teaid2;
    }

    public void setTeaid2(int teaid2) {
        this.teaid2 = teaid2;
    }

    public String getRepairTime() {
        return repairTime;
    }

    public void setRepairTime(String repairTime) {
        this.repairTime = repairTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getFactoryId() {
        return factoryId;
    }

    /**
     * Takes a primitive long, so an int argument widens without loss.
     */
    public void setFactoryId(long factoryId) {
        this.factoryId = factoryId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getApUnit() {
        return apUnit;
    }

    public void setApUnit(String apUnit) {
        this.apUnit = apUnit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFixerId() {
        return fixerId;
    }

    public void setFixerId(String fixerId) {
        this.fixerId = fixerId;
    }

    public String getFactName() {
        return factName;
    }

    public void setFactName(String factName) {
        this.factName = factName;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getReplyPhoto() {
        return replyPhoto;
    }

    public void setReplyPhoto(String replyPhoto) {
        this.replyPhoto = replyPhoto;
    }

    public String getFeel() {
        return feel;
    }

    public void setFeel(String feel) {
        this.feel = feel;
    }

    public String getFeelMemo() {
        return feelMemo;
    }

    public void setFeelMemo(String feelMemo) {
        this.feelMemo = feelMemo;
    }

    public String getReplyer() {
        return replyer;
    }

    /**
     * Like every setter here, this overwrites the field in place on this object, and holders of
     * the same reference see the change.
     */
    public void setReplyer(String replyer) {
        this.replyer = replyer;
    }
}
