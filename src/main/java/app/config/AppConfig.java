/*
 * Reads one company entry of a JSON reply and copies its fields into public static strings, so the
 * repair screens can read them without holding the object. Each construction overwrites every
 * static field, so the last AppConfig created decides the values. The instance getters still read
 * the object they were built from.
 */
package app.config;

import org.json.JSONObject;

/**
 * The repair company that the signed-in company staff member works for, as the "getinit" reply
 * lists it. Creating one makes it the active company: the static fields then hold its values for
 * the repair screens.
 */
public class AppConfig {

    public static String cno = "";
    public static String companyStaffUuid = "";
    public static String managerFlag = "";
    public static String assignFlag = "";
    public static String repairFlag = "";
    public static String assignPermission = "";
    public static String replyPermission = "";
    public static String appName = "";
    public static String unitCode = "";
    public static String unitName = "";
    public static String userName = "";
    public static String userIdno = "";

    private final JSONObject company;

    public AppConfig(JSONObject company) {
        // A null company becomes an empty object, so every static field below becomes an empty
        // string instead of failing.
        this.company = company == null ? new JSONObject() : company;
        cno = this.company.optString("cno");
        companyStaffUuid = getStaffUuid();
        managerFlag = isManager();
        assignFlag = isAssign();
        repairFlag = isRepair();
        // The permission fields are copies of the assign and repair flags, not separate values
        // from the reply.
        assignPermission = assignFlag;
        replyPermission = repairFlag;
        appName = getDisplayName();
        unitCode = this.company.optString("unit");
        unitName = this.company.optString("unit_name");
        userName = getName();
        userIdno = this.company.optString("idno");
    }

    public String getCompanyUuid() {
        return company.optString("company_uuid");
    }

    public String getStaffUuid() {
        return company.optString("uuid");
    }

    public String getMobile() {
        return company.optString("mobile");
    }

    public String getName() {
        return company.optString("name");
    }

    /** The company's name. */
    public String getDisplayName() {
        return company.optString("company_name");
    }

    /**
     * Returns the raw "manager" string as the reply holds it, or an empty string when the key is
     * missing; callers compare its value themselves.
     */
    public String isManager() {
        return company.optString("manager");
    }

    public String isAssign() {
        return company.optString("assign");
    }

    public String isRepair() {
        return company.optString("repair");
    }
}
