/*
 * Holds one summary entry: a title with a numeric value and unit, a difference given both as an
 * Integer and as a percentage string, dates, and the extra values symbol, queryId, para, extra and
 * schtype. No method computes or checks anything, and there is no toString or equals override, so
 * instances log with their default form and compare by identity.
 */
package app.model;

/**
 * Summary record whose accessors read and write the field with the matching name.
 */
public class SemesterSummary {

    private Long recordId;
    private Integer symbol;
    private String unit;
    /**
     * differencePercentage is a String while difference is an Integer. Nothing ties the two
     * together, so setting one leaves the other at its old value.
     */
    private String differencePercentage;
    private Integer queryId;
    private Integer difference;
    private String title;
    /**
     * value is a boxed Double and can be null; unboxing a null getValue result throws
     * NullPointerException.
     */
    private Double value;
    /**
     * date and expiredDate are plain strings, so no expiry check or date comparison happens in
     * this class.
     */
    private String date;
    private String para;
    private String extra;
    private String expiredDate;
    private String schtype;

    /**
     * Assigns the fields by position. symbol, queryId and difference are all Integers, so swapping
     * queryId and difference compiles and stores each value in the other field.
     */
    public SemesterSummary(Long recordId, Integer symbol, String unit, String differencePercentage, Integer queryId, Integer difference, String title, Double value, String date, String para, String extra, String expiredDate, String schtype) {
        this.recordId = recordId;
        this.symbol = symbol;
        this.unit = unit;
        this.differencePercentage = differencePercentage;
        this.queryId = queryId;
        this.difference = difference;
        this.title = title;
        this.value = value;
        this.date = date;
        this.para = para;
        this.extra = extra;
        this.expiredDate = expiredDate;
        this.schtype = schtype;
    }

    public String getDate() {
        return date;
    }

    public Integer getDifference() {
        return difference;
    }

    public String getDifferencePercentage() {
        return differencePercentage;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public String getExtra() {
        return extra;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getPara() {
        return para;
    }

    public Integer getQueryId() {
        return queryId;
    }

    public String getSchtype() {
        return schtype;
    }

    public Integer getSymbol() {
        return symbol;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public Double getValue() {
        return value;
    }

    public void setDifference(Integer difference) {
        this.difference = difference;
    }

    public void setDifferencePercentage(String differencePercentage) {
        this.differencePercentage = differencePercentage;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setPara(String para) {
        this.para = para;
    }

    public void setQueryId(Integer queryId) {
        this.queryId = queryId;
    }

    public void setSchtype(String schtype) {
        this.schtype = schtype;
    }

    public void setSymbol(Integer symbol) {
        this.symbol = symbol;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Leaves every field null, since all of them are reference types.
     */
    public SemesterSummary() {

    }

}
