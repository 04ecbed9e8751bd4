/*
 * Keeps one department row as a mutable bean filled by its constructor; the setters replace single
 * fields with no checks.
 */
package app.model;

/**
 * A school department (DeptStore): department id, name, the uidno it was loaded for and its status
 * ("1" enabled).
 */
public class DeptInfo {
    /**
     * recordId is boxed and may be null, unlike a primitive long.
     */
    private Long recordId;
    private String deptId;
    private String name;
    private String uidno;
    /**
     * status is held as text and never read by this class, so any value, including null, is
     * accepted.
     */
    private String status;

    public DeptInfo(Long recordId, String deptId, String name, String uidno, String status) {
        this.recordId = recordId;
        this.deptId = deptId;
        this.name = name;
        this.uidno = uidno;
        this.status = status;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUidno() {
        return uidno;
    }

    public void setUidno(String uidno) {
        this.uidno = uidno;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
