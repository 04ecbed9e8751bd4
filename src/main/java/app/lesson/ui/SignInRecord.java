/*
 * Holds one sign-in row parsed from a JSON object, with each JSON key copied into a public field.
 */
package app.lesson.ui;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRecord {
    public Integer id;
    public Integer lessonId;
    public String area;
    public String cityId;
    public String conIp;
    public String conModule;
    public String conTime;
    public String conUser;
    public String dbSchNo;
    public String food;
    public String idNo;
    public String schoolName;
    public String schoolNo;
    public String signDate;
    public String state;
    public String teacherEmail;
    public String teacherName;

    /**
     * Missing keys and JSON nulls give 0 for id and lessonId and "" for the strings, since isNull
     * is true for both. A JSONException, such as a non-numeric "lessonid", is logged and stops
     * parsing there, so later fields stay as they were, null on a fresh instance.
     */
    public void parse(JSONObject obj) {
        try {
            this.id          = obj.isNull("id") ? 0 : obj.getInt("id");
            this.lessonId    = obj.isNull("lessonid") ? 0 : obj.getInt("lessonid");
            this.area        = obj.isNull("area") ? "" : obj.getString("area");
            this.cityId      = obj.isNull("city_id") ? "" : obj.getString("city_id");
            this.conIp       = obj.isNull("con_ip") ? "" : obj.getString("con_ip");
            this.conModule   = obj.isNull("con_module") ? "" : obj.getString("con_module");
            this.conTime     = obj.isNull("con_time") ? "" : obj.getString("con_time");
            this.conUser     = obj.isNull("con_user") ? "" : obj.getString("con_user");
            this.dbSchNo     = obj.isNull("dbschno") ? "" : obj.getString("dbschno");
            this.food        = obj.isNull("food") ? "" : obj.getString("food");
            // idNo is the key SignInListAdapter uses to find this person's sign-in time.
            this.idNo        = obj.isNull("idno") ? "" : obj.getString("idno");
            this.schoolName  = obj.isNull("schname") ? "" : obj.getString("schname");
            this.schoolNo    = obj.isNull("schno") ? "" : obj.getString("schno");
            this.signDate    = obj.isNull("signdate") ? "" : obj.getString("signdate");
            this.state       = obj.isNull("state") ? "" : obj.getString("state");
            this.teacherEmail= obj.isNull("teamail") ? "" : obj.getString("teamail");
            // Field names differ from keys in several places, e.g. teacherName comes from
            // "teaname".
            this.teacherName = obj.isNull("teaname") ? "" : obj.getString("teaname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
