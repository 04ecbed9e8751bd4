/*
 * Holds one record that ties a student (stdid, stdname) and a teacher (teaid, teaname) to a lib
 * and libname, an rsn and rsnid, a memo, a score, a term, a conTime and class and set codes. Data
 * goes in through the constructors or setters and comes out unchanged through the getters. There
 * is no toString or equals override, so logging shows only the class name and hash, and instances
 * compare by identity.
 */
package app.model;

public class CategorizedRecord {

    /**
     * recordId, tableId, lib, score, stdid and teaid are boxed, so each one can be null. Unboxing
     * a null from one of their getters throws NullPointerException.
     */
    private Long recordId;
    private Integer tableId;
    private Integer lib;
    private String libname;
    private String rsn;
    private String rsnid;
    private String memo;
    /**
     * A null score means the value is unset, which is different from a score of 0; no range is
     * enforced.
     */
    private Integer score;
    private String seyear;
    /**
     * The sesem is kept as a String, with no parsing or format check here.
     */
    private String sesem;
    /**
     * conTime is stored as given and is never parsed or compared here.
     */
    private String conTime;
    private String schno;
    private String yclass;
    private String setno;
    private Integer stdid;
    private String stdname;
    private Integer teaid;
    private String teaname;

    /**
     * Assigns all 18 arguments by position. Integer and String parameters alternate in places, so
     * some swaps fail to compile, but a swap between two Strings, such as libname and rsn,
     * compiles and puts each value in the wrong field.
     */
    public CategorizedRecord(Long recordId, Integer tableId, Integer lib, String libname, String rsn, String rsnid, String memo, Integer score, String seyear, String sesem, String conTime, String schno, String yclass, String setno, Integer stdid, String stdname, Integer teaid, String teaname) {
        this.recordId = recordId;
        this.tableId = tableId;
        this.lib = lib;
        this.libname = libname;
        this.rsn = rsn;
        this.rsnid = rsnid;
        this.memo = memo;
        this.score = score;
        this.seyear = seyear;
        this.sesem = sesem;
        this.conTime = conTime;
        this.schno = schno;
        this.yclass = yclass;
        this.setno = setno;
        this.stdid = stdid;
        this.stdname = stdname;
        this.teaid = teaid;
        this.teaname = teaname;
    }

    /**
     * The setters store their argument without checks, including null.
     */
    public void setRsnid(String rsnid) {
        this.rsnid = rsnid;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public void setStdid(Integer stdid) {
        this.stdid = stdid;
    }

    public void setStdname(String stdname) {
        this.stdname = stdname;
    }

    public void setTeaid(Integer teaid) {
        this.teaid = teaid;
    }

    public void setTeaname(String teaname) {
        this.teaname = teaname;
    }

    public String getYclass() {
        return yclass;
    }

    public String getConTime() {
        return conTime;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Integer getLib() {
        return lib;
    }

    public String getLibname() {
        return libname;
    }

    public String getMemo() {
        return memo;
    }

    public String getSetno() {
        return setno;
    }

    public String getRsn() {
        return rsn;
    }

    public String getRsnid() {
        return rsnid;
    }

    public String getSchno() {
        return schno;
    }


    public Integer getScore() {
        return score;
    }

    public String getSesem() {
        return sesem;
    }

    public String getSeyear() {
        return seyear;
    }

    public Integer getStdid() {
        return stdid;
    }

    public String getStdname() {
        return stdname;
    }

    public Integer getTableId() {
        return tableId;
    }

    public Integer getTeaid() {
        return teaid;
    }

    public String getTeaname() {
        return teaname;
    }

    public void setYclass(String yclass) {
        this.yclass = yclass;
    }

    public void setConTime(String conTime) {
        this.conTime = conTime;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setLib(Integer lib) {
        this.lib = lib;
    }

    public void setLibname(String libname) {
        this.libname = libname;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setSetno(String setno) {
        this.setno = setno;
    }

    public void setRsn(String rsn) {
        this.rsn = rsn;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }

    /**
     * Every field starts null, since all of them are reference types.
     */
    public CategorizedRecord() {

    }
}
