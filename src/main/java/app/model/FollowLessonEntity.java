/*
 * Carries one followed lesson as a mutable bean. The thirty-two values go into a single
 * constructor in field order and are then read or replaced through getter and setter pairs that
 * neither copy nor check them. Only id (Long) and tableid (Integer) are not Strings, so dates,
 * counts, states and flags are all kept as text, and any parsing, comparison or defaulting is left
 * to callers. The class itself does not enforce that one idno follows a given tableid only once.
 */
package app.model;

/**
 * A lesson followed by a user (FollowLessonStore): idno is the follower, tableid the lesson's
 * server id; the other fields copy LessonInfo.
 */
public class FollowLessonEntity {
    /**
     * Boxed and nullable; the constructor and setId both accept null.
     */
    private Long id;
    private String idno;
    /**
     * Boxed Integer: reading getTableid() into an int unboxes it and throws NullPointerException
     * when the stored value is null. Callers that may see a missing value must test for null
     * first.
     */
    private Integer tableid;
    private String name;
    private String lessonNo;
    /**
     * The four date fields are plain strings that nothing here parses. Any comparison, for example
     * of startDate against endDate, must parse them elsewhere. Plain string comparison orders them
     * correctly only when all share one fixed-width layout such as year-month-day.
     */
    private String startDate;
    private String endDate;
    private String signStartDate;
    private String signEndDate;
    /**
     * state, sign, signState and signFood accept any string; the class enforces no set of allowed
     * values.
     */
    private String state;
    private String sign;
    private String handleName;
    private String handlePeople;
    private String place;
    /**
     * number1, number2, newHours and newNo are Strings, so numeric use needs the caller to parse
     * them. That caller must also handle null or non-numeric text, where Integer.parseInt would
     * throw.
     */
    private String number1;
    private String number2;
    private String newHours;
    private String newNo;
    private String lessonType;
    private String lessonType2;
    private String area;
    private String course;
    /**
     * domainId and domainId2, like lessonType and lessonType2, are two separate free strings.
     * Nothing links the pair or requires the second to be set.
     */
    private String domainId;
    private String domainId2;
    private String purpose;
    private String targetUnit;
    private String professorNames;
    /**
     * lunch and food, like signFood, are plain strings with no fixed values.
     */
    private String lunch;
    private String food;
    private String schType;
    private String signState;
    private String signFood;

    /**
     * After idno the only non-String parameter is tableid. The remaining twenty-nine String
     * arguments can therefore be shifted or swapped without a compile error and silently land in
     * the wrong fields, so keep every call site in exactly this order.
     */
    public FollowLessonEntity(Long id, String idno, Integer tableid, String name, String lessonNo,
            String startDate, String endDate, String signStartDate, String signEndDate,
            String state, String sign, String handleName, String handlePeople, String place,
            String number1, String number2, String newHours, String newNo, String lessonType,
            String lessonType2, String area, String course, String domainId, String domainId2,
            String purpose, String targetUnit, String professorNames, String lunch, String food,
            String schType, String signState, String signFood) {
        // Each argument is stored as passed: nulls are kept, no defaults are filled in and no
        // field is trimmed or normalised.
        this.id = id;
        this.idno = idno;
        this.tableid = tableid;
        this.name = name;
        this.lessonNo = lessonNo;
        this.startDate = startDate;
        this.endDate = endDate;
        this.signStartDate = signStartDate;
        this.signEndDate = signEndDate;
        this.state = state;
        this.sign = sign;
        this.handleName = handleName;
        this.handlePeople = handlePeople;
        this.place = place;
        this.number1 = number1;
        this.number2 = number2;
        this.newHours = newHours;
        this.newNo = newNo;
        this.lessonType = lessonType;
        this.lessonType2 = lessonType2;
        this.area = area;
        this.course = course;
        this.domainId = domainId;
        this.domainId2 = domainId2;
        this.purpose = purpose;
        this.targetUnit = targetUnit;
        this.professorNames = professorNames;
        this.lunch = lunch;
        this.food = food;
        this.schType = schType;
        this.signState = signState;
        this.signFood = signFood;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdno() {
        return idno;
    }

    /**
     * Replaces the follower string with no check, so an empty or null idno is stored as is.
     */
    public void setIdno(String idno) {
        this.idno = idno;
    }

    /**
     * Returns the stored reference, which may be null; see the field note on unboxing.
     */
    public Integer getTableid() {
        return tableid;
    }

    /**
     * Accepts null, and no check requires the value to be positive.
     */
    public void setTableid(Integer tableid) {
        this.tableid = tableid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLessonNo() {
        return lessonNo;
    }

    public void setLessonNo(String lessonNo) {
        this.lessonNo = lessonNo;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSignStartDate() {
        return signStartDate;
    }

    public void setSignStartDate(String signStartDate) {
        this.signStartDate = signStartDate;
    }

    public String getSignEndDate() {
        return signEndDate;
    }

    public void setSignEndDate(String signEndDate) {
        this.signEndDate = signEndDate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getHandleName() {
        return handleName;
    }

    public void setHandleName(String handleName) {
        this.handleName = handleName;
    }

    public String getHandlePeople() {
        return handlePeople;
    }

    public void setHandlePeople(String handlePeople) {
        this.handlePeople = handlePeople;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getNumber1() {
        return number1;
    }

    public void setNumber1(String number1) {
        this.number1 = number1;
    }

    public String getNumber2() {
        return number2;
    }

    public void setNumber2(String number2) {
        this.number2 = number2;
    }

    public String getNewHours() {
        return newHours;
    }

    public void setNewHours(String newHours) {
        this.newHours = newHours;
    }

    public String getNewNo() {
        return newNo;
    }

    public void setNewNo(String newNo) {
        this.newNo = newNo;
    }

    public String getLessonType() {
        return lessonType;
    }

    public void setLessonType(String lessonType) {
        this.lessonType = lessonType;
    }

    public String getLessonType2() {
        return lessonType2;
    }

    public void setLessonType2(String lessonType2) {
        this.lessonType2 = lessonType2;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId2() {
        return domainId2;
    }

    public void setDomainId2(String domainId2) {
        this.domainId2 = domainId2;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getTargetUnit() {
        return targetUnit;
    }

    public void setTargetUnit(String targetUnit) {
        this.targetUnit = targetUnit;
    }

    public String getProfessorNames() {
        return professorNames;
    }

    public void setProfessorNames(String professorNames) {
        this.professorNames = professorNames;
    }

    public String getLunch() {
        return lunch;
    }

    public void setLunch(String lunch) {
        this.lunch = lunch;
    }

    public String getFood() {
        return food;
    }

    public void setFood(String food) {
        this.food = food;
    }

    public String getSchType() {
        return schType;
    }

    public void setSchType(String schType) {
        this.schType = schType;
    }

    public String getSignState() {
        return signState;
    }

    public void setSignState(String signState) {
        this.signState = signState;
    }

    public String getSignFood() {
        return signFood;
    }

    /**
     * Like every setter here, this overwrites the field in place. The object is not copied, so the
     * change is seen by every holder of the same reference.
     */
    public void setSignFood(String signFood) {
        this.signFood = signFood;
    }
}
