/*
 * Carries one announcement as a plain mutable bean. The constructor fills every field, and each
 * field has a getter and a setter with no checks.
 */
package app.model;

/**
 * A maintenance announcement (MaintainAnnounceDao, AnnounceStore); tableId is the server id.
 */
public class AnnounceRecord {
    /**
     * id is a boxed Long, so it may be null; tableId, as an Integer, may be null as well.
     */
    private Long id;
    private Integer tableId;
    private String title;
    private String content;
    /**
     * The start, end, block start and block end values are kept as the strings supplied. This
     * class never parses or compares them, so any format is stored unchanged.
     */
    private String sdate;
    private String edate;
    private String blockSdate;
    private String blockEdate;

    /**
     * Stores each argument as given, without null checks or conversion.
     */
    public AnnounceRecord(Long id, Integer tableId, String title, String content, String sdate,
            String edate, String blockSdate, String blockEdate) {
        this.id = id;
        this.tableId = tableId;
        this.title = title;
        this.content = content;
        this.sdate = sdate;
        this.edate = edate;
        this.blockSdate = blockSdate;
        this.blockEdate = blockEdate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSdate() {
        return sdate;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public String getEdate() {
        return edate;
    }

    public void setEdate(String edate) {
        this.edate = edate;
    }

    public String getBlockSdate() {
        return blockSdate;
    }

    public void setBlockSdate(String blockSdate) {
        this.blockSdate = blockSdate;
    }

    public String getBlockEdate() {
        return blockEdate;
    }

    public void setBlockEdate(String blockEdate) {
        this.blockEdate = blockEdate;
    }
}
