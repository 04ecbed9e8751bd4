/*
 * Stores one certificate entry as a mutable bean with plain getters and setters; the class
 * computes and checks nothing itself.
 */
package app.model;

/**
 * A server certificate entry kept by CertCache (CertSetDao): its domain, the file path of the
 * certificate on the server, its md5 and the stime/etime/modtime strings of the cert line.
 */
public class CertItem {
    /**
     * id is boxed and may be null.
     */
    private Long id;
    private String domain;
    private String filePath;
    /**
     * md5 is kept as the string given; this class never hashes the file or compares the value.
     */
    private String md5;
    /**
     * The three time values are stored as the strings passed in and are never parsed by this
     * class.
     */
    private String stime;
    private String etime;
    private String modtime;

    public CertItem(Long id, String domain, String filePath, String md5, String stime, String etime,
            String modtime) {
        this.id = id;
        this.domain = domain;
        this.filePath = filePath;
        this.md5 = md5;
        this.stime = stime;
        this.etime = etime;
        this.modtime = modtime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }

    public String getEtime() {
        return etime;
    }

    public void setEtime(String etime) {
        this.etime = etime;
    }

    public String getModtime() {
        return modtime;
    }

    public void setModtime(String modtime) {
        this.modtime = modtime;
    }
}
