/*
 * Holds one mutable record of thirteen fields, a primitive long id and twelve strings, with a
 * getter and setter for each and a toString under the label L_Inventory_Order. DaoSession
 * registers this class with L_Inventory_OrderDao. Nothing here parses or checks any of the
 * strings.
 */
package app.model;

public class LInventoryOrder {

    /**
     * A primitive long, so it can never be null: the no-arg constructor leaves it at 0, and setId
     * cannot clear it.
     */
    private long id;
    private String seyear;
    private String sesem;
    /**
     * dates, datee, fdates and fdatee are four date-like strings stored exactly as given; nothing
     * here relates or compares them.
     */
    private String dates;
    private String datee;
    private String fdates;
    private String fdatee;
    /**
     * Spelled checkno in lower case here, while LInventory uses checkNo; the toString label keeps
     * this spelling too.
     */
    private String checkno;
    private String name;
    private String place;
    private String acc;
    private String accitem;
    private String accept;

    /**
     * Takes the id and then twelve Strings in declaration order. Swapping two String arguments
     * compiles without error, so callers must follow this order exactly.
     */
    public LInventoryOrder(long id, String seyear, String sesem, String dates,
                           String datee, String fdates, String fdatee, String checkno,
                           String name, String place, String acc, String accitem, String accept) {
        this.id = id;
        this.seyear = seyear;
        this.sesem = sesem;
        this.dates = dates;
        this.datee = datee;
        this.fdates = fdates;
        this.fdatee = fdatee;
        this.checkno = checkno;
        this.name = name;
        this.place = place;
        this.acc = acc;
        this.accitem = accitem;
        this.accept = accept;
    }

    public String getAcc() {
        return acc;
    }

    public String getAccept() {
        return accept;
    }

    public String getAccitem() {
        return accitem;
    }

    public String getCheckno() {
        return checkno;
    }

    public String getDatee() {
        return datee;
    }

    public String getDates() {
        return dates;
    }

    public String getFdatee() {
        return fdatee;
    }

    public String getFdates() {
        return fdates;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPlace() {
        return place;
    }

    public String getSesem() {
        return sesem;
    }

    public String getSeyear() {
        return seyear;
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setAccitem(String accitem) {
        this.accitem = accitem;
    }

    public void setCheckno(String checkno) {
        this.checkno = checkno;
    }

    public void setDatee(String datee) {
        this.datee = datee;
    }

    public void setDates(String dates) {
        this.dates = dates;
    }

    public void setFdatee(String fdatee) {
        this.fdatee = fdatee;
    }

    public void setFdates(String fdates) {
        this.fdates = fdates;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    @Override
    public String toString() {
        // Prints id unquoted and every string in single quotes. A new LInventoryOrder() prints
        // id=0, seyear='null' and so on, because concatenation turns null into the text null.
        return "L_Inventory_Order{" +
                "id=" + id +
                ", seyear='" + seyear + '\'' +
                ", sesem='" + sesem + '\'' +
                ", dates='" + dates + '\'' +
                ", datee='" + datee + '\'' +
                ", fdates='" + fdates + '\'' +
                ", fdatee='" + fdatee + '\'' +
                ", checkno='" + checkno + '\'' +
                ", name='" + name + '\'' +
                ", place='" + place + '\'' +
                ", acc='" + acc + '\'' +
                ", accitem='" + accitem + '\'' +
                ", accept='" + accept + '\'' +
                '}';
    }

    /**
     * Leaves id at 0 and every string null.
     */
    public LInventoryOrder() {
    }
}
