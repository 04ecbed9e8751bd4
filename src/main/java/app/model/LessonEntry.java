/*
 * Carries one timetable lesson as a mutable bean. Its twenty-eight values are set in field order
 * by one constructor and then read or replaced through getter and setter pairs without checks.
 * Most fields are Strings, but id, teaid and teasubGroups are boxed numbers and parttime and tag
 * are boxed Booleans. Each of those can be null, so callers must allow for that before unboxing.
 */
package app.model;

/**
 * One timetable lesson (LsnadmDao, LessonCache). tealist is the teacher list as given by the
 * server and teaList the same list as JSON array text.
 */
public class LessonEntry {
    private Long id;
    private String checks;
    private String clsname;
    private String clsNo;
    private String lesson;
    private String lessonDesc;
    private String lib;
    private String lsnDate;
    /**
     * Boxed Boolean, so it has three states. Writing if (getParttime()) throws
     * NullPointerException when the value is null, whereas Boolean.TRUE.equals(getParttime())
     * treats null as false. The same holds for tag.
     */
    private Boolean parttime;
    private String subname;
    private String subNo;
    /**
     * Differs from teaList only by letter case, giving the pairs getTealist/getTeaList and
     * setTealist/setTeaList. Picking the wrong one compiles and returns the other form of the
     * list.
     */
    private String tealist;
    private String week;
    private String weekDesc;
    private String room;
    private String roomDesc;
    /**
     * teaid and teasubGroups are boxed Integers and may be null; unboxing them into an int throws
     * NullPointerException.
     */
    private Integer teaid;
    private String teaname;
    private Boolean tag;
    private String schno;
    private Integer teasubGroups;
    /**
     * stime and etime, like lsnDate, are plain text; the class never parses them or checks that
     * etime follows stime.
     */
    private String stime;
    private String etime;
    private String checklib;
    /**
     * checks, checklib and rollcall are free strings with no enforced allowed values.
     */
    private String rollcall;
    private String teaList;
    private String itemnor;
    private String tealib;

    /**
     * tealist is the twelfth argument and teaList the twenty-sixth. Both are Strings among many
     * other Strings, so a misplaced argument is not caught by the compiler and ends up in the
     * wrong field.
     */
    public LessonEntry(Long id, String checks, String clsname, String clsNo, String lesson,
            String lessonDesc, String lib, String lsnDate, Boolean parttime, String subname,
            String subNo, String tealist, String week, String weekDesc, String room,
            String roomDesc, Integer teaid, String teaname, Boolean tag, String schno,
            Integer teasubGroups, String stime, String etime, String checklib, String rollcall,
            String teaList, String itemnor, String tealib) {
        // Arguments are stored as given, nulls included. No field is derived from another, so
        // tealist and teaList stay consistent only if the caller builds both from the same list.
        this.id = id;
        this.checks = checks;
        this.clsname = clsname;
        this.clsNo = clsNo;
        this.lesson = lesson;
        this.lessonDesc = lessonDesc;
        this.lib = lib;
        this.lsnDate = lsnDate;
        this.parttime = parttime;
        this.subname = subname;
        this.subNo = subNo;
        this.tealist = tealist;
        this.week = week;
        this.weekDesc = weekDesc;
        this.room = room;
        this.roomDesc = roomDesc;
        this.teaid = teaid;
        this.teaname = teaname;
        this.tag = tag;
        this.schno = schno;
        this.teasubGroups = teasubGroups;
        this.stime = stime;
        this.etime = etime;
        this.checklib = checklib;
        this.rollcall = rollcall;
        this.teaList = teaList;
        this.itemnor = itemnor;
        this.tealib = tealib;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChecks() {
        return checks;
    }

    public void setChecks(String checks) {
        this.checks = checks;
    }

    public String getClsname() {
        return clsname;
    }

    public void setClsname(String clsname) {
        this.clsname = clsname;
    }

    public String getClsNo() {
        return clsNo;
    }

    public void setClsNo(String clsNo) {
        this.clsNo = clsNo;
    }

    public String getLesson() {
        return lesson;
    }

    public void setLesson(String lesson) {
        this.lesson = lesson;
    }

    public String getLessonDesc() {
        return lessonDesc;
    }

    public void setLessonDesc(String lessonDesc) {
        this.lessonDesc = lessonDesc;
    }

    public String getLib() {
        return lib;
    }

    public void setLib(String lib) {
        this.lib = lib;
    }

    public String getLsnDate() {
        return lsnDate;
    }

    public void setLsnDate(String lsnDate) {
        this.lsnDate = lsnDate;
    }

    /**
     * Returns the boxed value as stored, which may be null.
     */
    public Boolean getParttime() {
        return parttime;
    }

    public void setParttime(Boolean parttime) {
        this.parttime = parttime;
    }

    public String getSubname() {
        return subname;
    }

    public void setSubname(String subname) {
        this.subname = subname;
    }

    public String getSubNo() {
        return subNo;
    }

    public void setSubNo(String subNo) {
        this.subNo = subNo;
    }

    public String getTealist() {
        return tealist;
    }

    public void setTealist(String tealist) {
        this.tealist = tealist;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getWeekDesc() {
        return weekDesc;
    }

    public void setWeekDesc(String weekDesc) {
        this.weekDesc = weekDesc;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getRoomDesc() {
        return roomDesc;
    }

    public void setRoomDesc(String roomDesc) {
        this.roomDesc = roomDesc;
    }

    public Integer getTeaid() {
        return teaid;
    }

    public void setTeaid(Integer teaid) {
        this.teaid = teaid;
    }

    public String getTeaname() {
        return teaname;
    }

    public void setTeaname(String teaname) {
        this.teaname = teaname;
    }

    /**
     * May return null; see parttime for how to test it.
     */
    public Boolean getTag() {
        return tag;
    }

    public void setTag(Boolean tag) {
        this.tag = tag;
    }

    public String getSchno() {
        return schno;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }

    public Integer getTeasubGroups() {
        return teasubGroups;
    }

    public void setTeasubGroups(Integer teasubGroups) {
        this.teasubGroups = teasubGroups;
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

    public String getChecklib() {
        return checklib;
    }

    public void setChecklib(String checklib) {
        this.checklib = checklib;
    }

    public String getRollcall() {
        return rollcall;
    }

    public void setRollcall(String rollcall) {
        this.rollcall = rollcall;
    }

    /**
     * Returns the stored String unchanged; no JSON is parsed or produced here.
     */
    public String getTeaList() {
        return teaList;
    }

    public void setTeaList(String teaList) {
        this.teaList = teaList;
    }

    public String getItemnor() {
        return itemnor;
    }

    public void setItemnor(String itemnor) {
        this.itemnor = itemnor;
    }

    public String getTealib() {
        return tealib;
    }

    /**
     * Like the other setters, this stores the argument without checks. tealib is a separate field
     * from lib and checklib, and nothing links them.
     */
    public void setTealib(String tealib) {
        this.tealib = tealib;
    }
}
