package app.model;

/**
 * A school position (PositionStore): its department, position id and title.
 */
public class RoleInfo {
    private Long recordId;
    private String deptId;
    private String posId;
    private String title;

    public RoleInfo(Long recordId, String deptId, String posId, String title) {
        this.recordId = recordId;
        this.deptId = deptId;
        this.posId = posId;
        this.title = title;
    }

    public RoleInfo() {
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
