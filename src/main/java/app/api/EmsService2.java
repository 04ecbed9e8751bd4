/*
 * Client for the web-ems endpoints covering classroom and teacher stored values, kilowatt usage,
 * air-conditioner control, schedules, buildings, groups and lsnadm lesson data. Each method fixes
 * a path under web-ems/res/oauth_data and a key. It passes them, with the caller's base URL,
 * params, token and a Volley request method, to the inherited requestJsonResponse. Three methods
 * append a caller-supplied UUID to the path. Nothing is kept between calls beyond the ApiCallback
 * handed to the ApiRequester constructor.
 */
package app.api;

import com.android.volley.Request;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

// The last argument of requestJsonResponse selects the request method.
public class EmsService2 extends ApiRequester {
    /**
     * Methods pass Request.Method GET for reads, POST for writes, PUT for putSchedule and DELETE
     * for deleteSchedule.
     */
    public EmsService2(ApiCallback apiCallback) {
        // The callback goes straight to ApiRequester; this class declares no fields of its own.
        super(apiCallback);
    }

    /**
     * Reads the teacher stored value through the teacher path extended by a method=login segment.
     * Compare getStoredValueTeacher, which uses the bare teacher path.
     */
    public void getStoredValueByToken
(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value_peo/teacher/method=login";
        requestJsonResponse("getStored_value_by_token", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    /**
     * Reads the classroom-level stored value. The ems_stored_value prefix here is shared by the
     * balance, history, setting, watt and school-data reads below, while ems_stored_value_peo
     * holds the teacher-side paths.
     */
    public void getStoredValueClassroom(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value/classroom";
        requestJsonResponse("getStored_value_classroom", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getStoredValueTeacher(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value_peo/teacher";
        requestJsonResponse("getStored_value_teacher", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getTutorclass(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_classroom/tutorclass";
        requestJsonResponse("getTutorclass", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getWeek(String baseUrl, JSONObject params, String accessToken) {
        // Week usage sits under ems_classroom_kilo_watt like the getClsWatt calls, though its key
        // has no getcls_ prefix.
        String path = "web-ems/res/oauth_data/ems_classroom_kilo_watt/week";
        requestJsonResponse("getWeek", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getDashboard(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/dashboard";
        // Keys mix styles across the class, such as "get_dashboard", "getwatt_day" and
        // "getEms_classroom". Code matching on a key must use the exact string passed here, not
        // the method name.
        requestJsonResponse("get_dashboard", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getEmsSetting(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_setting";
        // ems_setting is a separate path from ems_stored_value/setting, which getSetting reads.
        requestJsonResponse("get_ems_setting", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getLsnadmLsnsubs(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/lsnsubs";
        requestJsonResponse("get_lsnadm_lsnsubs", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getLsnadmSchedules(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/schedules";
        // The lsnadm reads for lsnsubs, schedules and subdats all use GET, with keys formed as
        // get_lsnadm_ plus the last path segment.
        requestJsonResponse("get_lsnadm_schedules", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getLsnadmSubdats(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/subdats";
        requestJsonResponse("get_lsnadm_subdats", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getTeabas(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/teabas";
        requestJsonResponse("get_teabas", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getClsWattDay(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_classroom_kilo_watt/watt_day";
        // The three getClsWatt calls read classroom kilowatt data by day, month or range.
        // getWattDay, getWattMonth and their peo variants read watt_day and watt_month from the
        // ems_stored_value and ems_stored_value_peo paths instead.
        requestJsonResponse("getcls_watt_day", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getClsWattMonth(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_classroom_kilo_watt/watt_month";
        requestJsonResponse("getcls_watt_month", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getClsWattRange(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_classroom_kilo_watt/watt_range";
        requestJsonResponse("getcls_watt_range", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getLsnadm(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/whereby";
        // The path ends in whereby while the key is "getlsnadm", so the key alone does not show
        // which endpoint was hit.
        requestJsonResponse("getlsnadm", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getWattDay(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value/watt_day";
        requestJsonResponse("getwatt_day", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getWattMonth(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value/watt_month";
        requestJsonResponse("getwatt_month", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void lsnadmAddSchedule(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/add_schedule";
        // The three lsnadm writes (add_schedule, delete_schedule and myupdate) all go out as POST.
        // lsnadmDeleteSchedule removes through a POST to delete_schedule, unlike deleteSchedule,
        // which sends DELETE to an ems_schedule entry.
        requestJsonResponse("lsnadm_add_schedule", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void lsnadmDeleteSchedule(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/delete_schedule";
        requestJsonResponse("lsnadm_delete_schedule", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void lsnadmUpdate(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/myupdate";
        requestJsonResponse("lsnadm_myupdate", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void getLsnadmSchoolYears(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/school_years";
        // This is the only school_years endpoint. Its key, "lsnadm_school_years", drops the get
        // prefix that the method name has.
        requestJsonResponse("lsnadm_school_years", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void peoGetWattDay(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value_peo/watt_day";
        requestJsonResponse("peo_getwatt_day", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void peoGetWattMonth(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value_peo/watt_month";
        requestJsonResponse("peo_getwatt_month", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void postControlByArray(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_air_conditioner/control_by_array";
        // Air-conditioner control posts to control_by_array here and to control_by_group_uuids in
        // the next method. postMeterPower uses a third path under the same ems_air_conditioner
        // prefix.
        requestJsonResponse("postControl_by_array", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void postControlByGroupUuids(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_air_conditioner/control_by_group_uuids";
        requestJsonResponse("postControl_by_group_uuids", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void postSchedule(String baseUrl, JSONObject params, String accessToken) {
        // Creates a schedule with a POST to ems_schedule. getSchedule reads the same path with
        // GET, while putSchedule and deleteSchedule target a single entry under by/uuid=.
        String path = "web-ems/res/oauth_data/ems_schedule";
        requestJsonResponse("postSchedule", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void putSchedule(String baseUrl, JSONObject params, String accessToken, String uuid) {
        // The UUID is appended as given, with no encoding; for example, uuid "a1" gives
        // ".../ems_schedule/by/uuid=a1". String.concat throws NullPointerException when uuid is
        // null, before any request is made.
        String path = "web-ems/res/oauth_data/ems_schedule/by/uuid=".concat(uuid);
        requestJsonResponse("putSchedule", baseUrl, path, params, accessToken, Request.Method.PUT);
    }

    public void getSchoolYear(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value/school_data";
        // The path ends in ems_stored_value/school_data and the key is "school_year", not a name
        // matching the method.
        requestJsonResponse("school_year", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    /**
     * The name reads like a set, but this is sent as GET, like the read calls.
     */
    public void setNabslsn(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/set_nabslsn";
        requestJsonResponse("set_nabslsn", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void updateEnableAutoSwitchAircon(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/update_enable_auto_switch_aircon";
        // This is a write under the lsnadm path, so it is sent as POST like the other lsnadm
        // updates.
        requestJsonResponse("update_enable_auto_switch_aircon", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void postMeterPower(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_air_conditioner/control_power_meter_by_array";
        // The key "control_power_meter_by_array" mirrors the last path segment, not the method
        // name postMeterPower.
        requestJsonResponse("control_power_meter_by_array", baseUrl, path, params, accessToken, Request.Method.POST);
    }

    public void deleteSchedule(String baseUrl, JSONObject params, String accessToken, String uuid) {
        // This is the same path as putSchedule but sent as DELETE.
        String path = "web-ems/res/oauth_data/ems_schedule/by/uuid=".concat(uuid);
        requestJsonResponse("deleteSchedule", baseUrl, path, params, accessToken, Request.Method.DELETE);
    }

    public void getBuilding(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_building";
        requestJsonResponse("getBuilding", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getConditioner(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_air_conditioner";
        // Lists air conditioners from the base ems_air_conditioner path. getConditionerByUuid
        // narrows the request to one classroom through the path rather than through params.
        requestJsonResponse("getConditioner", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getConditionerByUuid(String baseUrl, JSONObject params, String accessToken, String classroomUuid) {
        // Unlike the schedule paths, the classroom UUID follows a slash segment rather than uuid=;
        // for example, "r9" gives ".../ems_air_conditioner/classroomuuid/r9". A null value throws
        // NullPointerException in concat.
        String path = "web-ems/res/oauth_data/ems_air_conditioner/classroomuuid/".concat(classroomUuid);
        requestJsonResponse("getConditionerByUUID", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getEmsClassroom(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_classroom";
        requestJsonResponse("getEmsClassroom", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getEmsGroup(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_group";
        requestJsonResponse("getEmsGroup", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getEmsClassroomBy(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_classroom/by";
        // Reads ems_classroom/by, a different path from getEmsClassroom. The two keys differ only
        // in an underscore and letter case: "getEms_classroom" versus "getEmsClassroom".
        requestJsonResponse("getEms_classroom", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getEschno(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/dashboard/eschno";
        // Eschno data is read from beneath the dashboard path rather than from a top-level path of
        // its own.
        requestJsonResponse("getEschno", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getMyclass(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/lsnadm/myclass";
        requestJsonResponse("getMyclass", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getSchedule(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_schedule";
        requestJsonResponse("getSchedule", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getScheduleToday(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_schedule/today";
        // Reads ems_schedule/today, a sub-path of the schedule collection that getSchedule reads.
        requestJsonResponse("getScheduleToday", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getSetting(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value/setting";
        requestJsonResponse("getSetting", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getStoredBalance(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value/balance";
        // Balance and stored history come from ems_stored_value. getStoredHistoryPeo reads the
        // matching stored path under ems_stored_value_peo.
        requestJsonResponse("getStored_balance", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getStoredHistory(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value/stored";
        requestJsonResponse("getStored_history", baseUrl, path, params, accessToken, Request.Method.GET);
    }

    public void getStoredHistoryPeo(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-ems/res/oauth_data/ems_stored_value_peo/stored";
        requestJsonResponse("getStored_history_peo", baseUrl, path, params, accessToken, Request.Method.GET);
    }


}
