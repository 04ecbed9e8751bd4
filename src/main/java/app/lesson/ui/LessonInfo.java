/*
 * Holds one lesson's details as public fields, filled either from a JSON object by fillFromJson or
 * from a FollowLessonEntity by copyFrom. The two fillers set mostly the same fields, but copyFrom
 * leaves city, signCount and professorNames untouched. Each instance also carries a LessonCounts
 * with five per-tab counts that start at zero.
 */
package app.lesson.ui;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.FollowLessonEntity;

public class LessonInfo {
    public Integer id;
    public String name;
    public String lessonNo;
    public String startDate;
    public String endDate;
    public String signStartDate;
    public String signEndDate;
    public String lessonState;
    public String signText;
    public String handleName;
    public String handlePeople;
    public String place;
    public String number1;
    public String number2;
    public String newHours;
    public String newNo;
    public String purpose;
    public String targetUnit;
    public String lessonType;
    public String lessonType2;
    public String area;
    public String city;
    public String course;
    public String domainId;
    public String domainId2;
    public String lunch;
    public String food;
    public String schoolType;
    public Integer signCount;
    public String professorNames;
    public String signState;
    public String signFood;

    /**
     * Reads each key into its field; org.json's isNull is true for both a missing key and a JSON
     * null, so either gives "" for strings and 0 for id and signCount. Keys are read in order, and
     * a JSONException, such as a non-numeric "id", stops the method there: fields set before it
     * keep their new values and later fields keep what they held.
     */
    public void fillFromJson(JSONObject obj) {
        try {
            this.id = obj.isNull("id") ? 0 : obj.getInt("id");
            this.name = obj.isNull("name") ? "" : obj.getString("name");
            this.lessonNo = obj.isNull("lessono") ? "" : obj.getString("lessono");
            this.startDate = obj.isNull("startdate") ? "" : obj.getString("startdate");
            this.endDate = obj.isNull("endate") ? "" : obj.getString("endate");
            this.signStartDate = obj.isNull("signstartdate") ? "" : obj.getString("signstartdate");
            this.signEndDate = obj.isNull("signendate") ? "" : obj.getString("signendate");
            this.lessonState = obj.isNull("state") ? "" : obj.getString("state");
            this.signText = obj.isNull("sign") ? "" : obj.getString("sign");
            this.handleName = obj.isNull("handlename") ? "" : obj.getString("handlename");
            this.handlePeople = obj.isNull("handlepeople") ? "" : obj.getString("handlepeople");
            this.place = obj.isNull("place") ? "" : obj.getString("place");
            this.number1 = obj.isNull("number1") ? "" : obj.getString("number1");
            this.number2 = obj.isNull("number2") ? "" : obj.getString("number2");
            this.newHours = obj.isNull("newhours") ? "" : obj.getString("newhours");
            this.newNo = obj.isNull("newno") ? "" : obj.getString("newno");
            this.purpose = obj.isNull("purpose") ? "" : obj.getString("purpose");
            this.targetUnit = obj.isNull("targetunit") ? "" : obj.getString("targetunit");
            this.lessonType = obj.isNull("lessontype") ? "" : obj.getString("lessontype");
            this.lessonType2 = obj.isNull("lessontype2") ? "" : obj.getString("lessontype2");
            this.area = obj.isNull("area") ? "" : obj.getString("area");
            // The city field is read from the "city_id" key.
            this.city = obj.isNull("city_id") ? "" : obj.getString("city_id");
            this.course = obj.isNull("course") ? "" : obj.getString("course");
            this.domainId = obj.isNull("domain_id") ? "" : obj.getString("domain_id");
            this.domainId2 = obj.isNull("domain_id2") ? "" : obj.getString("domain_id2");
            this.lunch = obj.isNull("lunch") ? "" : obj.getString("lunch");
            this.food = obj.isNull("food") ? "" : obj.getString("food");
            this.schoolType = obj.isNull("schtype") ? "" : obj.getString("schtype");
            this.signCount = obj.isNull("signnums") ? 0 : obj.getInt("signnums");
            this.professorNames = obj.isNull("professorname") ? "" : obj.getString("professorname");
            // Adds each non-empty professorname2 to professorname5 after a comma; for example "A",
            // "B", "" and "C" in professorname to professorname4 give "A,B,C".
            this.professorNames += (obj.isNull("professorname2") || "".equals(obj.getString("professorname2"))) ? "" : ("," + obj.getString("professorname2"));
            this.professorNames += (obj.isNull("professorname3") || "".equals(obj.getString("professorname3"))) ? "" : ("," + obj.getString("professorname3"));
            this.professorNames += (obj.isNull("professorname4") || "".equals(obj.getString("professorname4"))) ? "" : ("," + obj.getString("professorname4"));
            this.professorNames += (obj.isNull("professorname5") || "".equals(obj.getString("professorname5"))) ? "" : ("," + obj.getString("professorname5"));
            // signState and signFood come from the nested "signdata" object; if it or its key is
            // missing or null the field is "", and a "signdata" value that is not an object throws
            // JSONException and ends parsing.
            this.signState = (obj.isNull("signdata") || obj.getJSONObject("signdata").isNull("state")) ? "" : obj.getJSONObject("signdata").getString("state");
            this.signFood = (obj.isNull("signdata") || obj.getJSONObject("signdata").isNull("food")) ? "" : obj.getJSONObject("signdata").getString("food");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void copyFrom(FollowLessonEntity row) {
        // The id is converted through its string form, so getId must print as a plain integer;
        // otherwise Integer.valueOf throws NumberFormatException, which this method does not
        // catch.
        this.id = Integer.valueOf(""+row.getId());
        this.name = row.getName();
        this.lessonNo = row.getLessonNo();
        this.startDate = row.getStartDate();
        this.endDate = row.getEndDate();
        this.signStartDate = row.getSignStartDate();
        this.signEndDate = row.getSignEndDate();
        this.lessonState = row.getState();
        this.signText = row.getSign();
        this.handleName = row.getHandleName();
        this.handlePeople = row.getHandlePeople();
        this.place = row.getPlace();
        this.number1 = row.getNumber1();
        this.number2 = row.getNumber2();
        this.newHours = row.getNewHours();
        this.newNo = row.getNewNo();
        this.purpose = row.getPurpose();
        this.targetUnit = row.getTargetUnit();
        this.lessonType = row.getLessonType();
        this.lessonType2 = row.getLessonType2();
        this.area = row.getArea();
        this.course = row.getCourse();
        this.domainId = row.getDomainId();
        this.domainId2 = row.getDomainId2();
        this.lunch = row.getLunch();
        this.food = row.getFood();
        this.schoolType = row.getSchType();
        this.signState = row.getSignState();
        this.signFood = row.getSignFood();
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing LessonInfo and is created
     * as lessonInfo.new LessonCounts() outside this class.
     */
    public class LessonCounts{
        /**
         * Boxed Integers set to 0, so a count that is never assigned still prints as 0.
         */
        public Integer handleCount = 0;
        public Integer signCount = 0;
        public Integer followCount = 0;
        public Integer likeCount = 0;
        public Integer allCount = 0;

    }

    /**
     * Created along with the LessonInfo, so counts is non-null for every instance unless
     * reassigned.
     */
    public LessonCounts counts = new LessonCounts();
}
