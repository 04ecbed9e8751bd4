/*
 * Holds one mutable record of seventeen fields, with a getter and setter for each and a toString
 * that prints every field under snake_case labels. DaoSession registers this class with
 * L_InventoryDao, so the session's class-based routing sends LInventory objects to that DAO. Both
 * id and invId are Long and may be null. The other fifteen fields are strings that nothing here
 * parses or validates, date and time fields included.
 */
package app.model;

public class LInventory {

    /**
     * Long rather than long, so a record built with the no-arg constructor has id null, not 0;
     * LInventoryOrder differs on this point.
     */
    private Long id;
    /**
     * checkdate and invTime are plain strings, so comparing or sorting them goes by characters,
     * not by time, unless a caller parses them first.
     */
    private String checkdate;
    private String checkNo;
    private String checkStatus;
    private String checkType;
    private String checkUser;
    private String noBook;
    private String bkName;
    private String bkGrp;
    private String bkSpe;
    private String bkIndex;
    private String bkPlace;
    private String bkStatus;
    private String invTime;
    /**
     * invId is also a Long, and toString prints it without quotes, so a null shows as inv_id=null
     * and 42 shows as inv_id=42.
     */
    private Long invId;

    private String boxid;

    private String shelf;

    /**
     * Stores seventeen parameters in declaration order. Fifteen of them are Strings, and two
     * String arguments swapped at a call site still compile, so arguments have to follow this
     * exact order.
     */
    public LInventory(Long id, String checkdate, String checkNo, String checkStatus,
                      String checkType, String checkUser, String noBook, String bkName,
                      String bkGrp, String bkSpe, String bkIndex,
                      String bkPlace, String bkStatus, String invTime,
                      Long invId, String boxid, String shelf) {
        this.id = id;
        this.checkdate = checkdate;
        this.checkNo = checkNo;
        this.checkStatus = checkStatus;
        this.checkType = checkType;
        this.checkUser = checkUser;
        this.noBook = noBook;
        this.bkName = bkName;
        this.bkGrp = bkGrp;
        this.bkSpe = bkSpe;
        this.bkIndex = bkIndex;
        this.bkPlace = bkPlace;
        this.bkStatus = bkStatus;
        this.invTime = invTime;
        this.invId = invId;
        this.boxid = boxid;
        this.shelf = shelf;
    }

    public String getBkGrp() {
        return this.bkGrp;
    }

    public String getBkIndex() {
        return this.bkIndex;
    }

    public String getBkName() {
        return this.bkName;
    }

    public String getBkPlace() {
        return this.bkPlace;
    }

    public String getBkSpe() {
        return this.bkSpe;
    }

    public String getBkStatus() {
        return this.bkStatus;
    }

    public String getBoxid() {
        return this.boxid;
    }

    public String getCheckNo() {
        return this.checkNo;
    }

    public String getCheckStatus() {
        return this.checkStatus;
    }

    public String getCheckType() {
        return this.checkType;
    }

    public String getCheckUser() {
        return this.checkUser;
    }

    public String getCheckdate() {
        return this.checkdate;
    }

    public Long getId() {
        return this.id;
    }

    public Long getInvId() {
        return this.invId;
    }

    public String getInvTime() {
        return this.invTime;
    }

    public String getNoBook() {
        return this.noBook;
    }

    public String getShelf() {
        return this.shelf;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInvTime(String invTime) {
        this.invTime = invTime;
    }

    public void setShelf(String shelf) {
        this.shelf = shelf;
    }

    public void setCheckdate(String checkdate) {
        this.checkdate = checkdate;
    }

    public void setCheckNo(String checkNo) {
        this.checkNo = checkNo;
    }

    public void setCheckUser(String checkUser) {
        this.checkUser = checkUser;
    }

    public void setNoBook(String noBook) {
        this.noBook = noBook;
    }

    public void setBkName(String bkName) {
        this.bkName = bkName;
    }

    public void setBkGrp(String bkGrp) {
        this.bkGrp = bkGrp;
    }

    public void setBkSpe(String bkSpe) {
        this.bkSpe = bkSpe;
    }

    public void setBkIndex(String bkIndex) {
        this.bkIndex = bkIndex;
    }

    public void setBkPlace(String bkPlace) {
        this.bkPlace = bkPlace;
    }

    public void setBkStatus(String bkStatus) {
        this.bkStatus = bkStatus;
    }

    public void setInvId(Long invId) {
        this.invId = invId;
    }

    public void setBoxid(String boxid) {
        this.boxid = boxid;
    }

    @Override
    public String toString() {
        // The label is L_Inventory and the field labels use underscores (check_no for checkNo), so
        // the printed names differ from the getter names. String concatenation turns a null field
        // into the text null, so an object from the no-arg constructor prints id=null,
        // checkdate='null' and so on.
        return "L_Inventory{" +
                "id=" + id +
                ", checkdate='" + checkdate + '\'' +
                ", check_no='" + checkNo + '\'' +
                ", check_status='" + checkStatus + '\'' +
                ", check_type='" + checkType + '\'' +
                ", check_user='" + checkUser + '\'' +
                ", no_book='" + noBook + '\'' +
                ", bk_name='" + bkName + '\'' +
                ", bk_grp='" + bkGrp + '\'' +
                ", bk_spe='" + bkSpe + '\'' +
                ", bk_index='" + bkIndex + '\'' +
                ", bk_place='" + bkPlace + '\'' +
                ", bk_status='" + bkStatus + '\'' +
                ", inv_time='" + invTime + '\'' +
                ", inv_id=" + invId +
                ", boxid='" + boxid + '\'' +
                ", shelf='" + shelf + '\'' +
                '}';
    }

    /**
     * Leaves all seventeen fields null; the setters fill them one at a time.
     */
    public LInventory() {
    }
}
