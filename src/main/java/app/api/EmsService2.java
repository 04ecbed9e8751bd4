package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

// The last argument of requestJsonResponse selects the request method.
public class EmsService2 extends ApiRequester {
    /**
     * Methods pass method code 0, 1, 2 or 3. The shown calls use 0 for reads, 1 for writes, 2 for
     * putSchedule and 3 for deleteSchedule.
     */
    public EmsService2(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * The fourth argument here is an access token, while every other method passes a domain in
     * that slot.
     */
    public void getStoredValueByToken(String tag, JSONObject params, String access_token) {
        String url = "web-ems/res/oauth_data/ems_stored_value_peo/teacher/method=login";
        requestJsonResponse("getStored_value_by_token", tag, url, params, access_token, 0);
    }

    public void getStoredValueClassroom(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value/classroom";
        requestJsonResponse("getStored_value_classroom", tag, url, params, domain, 0);
    }

    public void getStoredValueTeacher(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value_peo/teacher";
        requestJsonResponse("getStored_value_teacher", tag, url, params, domain, 0);
    }

    public void getTutorclass(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_classroom/tutorclass";
        requestJsonResponse("getTutorclass", tag, url, params, domain, 0);
    }

    public void getWeek(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_classroom_kilo_watt/week";
        requestJsonResponse("getWeek", tag, url, params, domain, 0);
    }

    public void getDashboard(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/dashboard";
        requestJsonResponse("get_dashboard", tag, url, params, domain, 0);
    }

    public void getEmsSetting(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_setting";
        requestJsonResponse("get_ems_setting", tag, url, params, domain, 0);
    }

    public void getLsnadmLsnsubs(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/lsnsubs";
        requestJsonResponse("get_lsnadm_lsnsubs", tag, url, params, domain, 0);
    }

    public void getLsnadmSchedules(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/schedules";
        requestJsonResponse("get_lsnadm_schedules", tag, url, params, domain, 0);
    }

    public void getLsnadmSubdats(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/subdats";
        requestJsonResponse("get_lsnadm_subdats", tag, url, params, domain, 0);
    }

    public void getTeabas(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/teabas";
        requestJsonResponse("get_teabas", tag, url, params, domain, 0);
    }

    public void getClsWattDay(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_classroom_kilo_watt/watt_day";
        requestJsonResponse("getcls_watt_day", tag, url, params, domain, 0);
    }

    public void getClsWattMonth(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_classroom_kilo_watt/watt_month";
        requestJsonResponse("getcls_watt_month", tag, url, params, domain, 0);
    }

    public void getClsWattRange(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_classroom_kilo_watt/watt_range";
        requestJsonResponse("getcls_watt_range", tag, url, params, domain, 0);
    }

    public void getLsnadm(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/whereby";
        requestJsonResponse("getlsnadm", tag, url, params, domain, 0);
    }

    public void getWattDay(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value/watt_day";
        requestJsonResponse("getwatt_day", tag, url, params, domain, 0);
    }

    public void getWattMonth(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value/watt_month";
        requestJsonResponse("getwatt_month", tag, url, params, domain, 0);
    }

    public void lsnadmAddSchedule(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/add_schedule";
        requestJsonResponse("lsnadm_add_schedule", tag, url, params, domain, 1);
    }

    public void lsnadmDeleteSchedule(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/delete_schedule";
        requestJsonResponse("lsnadm_delete_schedule", tag, url, params, domain, 1);
    }

    public void lsnadmUpdate(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/myupdate";
        requestJsonResponse("lsnadm_myupdate", tag, url, params, domain, 1);
    }

    public void getLsnadmSchoolYears(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/school_years";
        requestJsonResponse("lsnadm_school_years", tag, url, params, domain, 0);
    }

    public void peoGetWattDay(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value_peo/watt_day";
        requestJsonResponse("peo_getwatt_day", tag, url, params, domain, 0);
    }

    public void peoGetWattMonth(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value_peo/watt_month";
        requestJsonResponse("peo_getwatt_month", tag, url, params, domain, 0);
    }

    public void postControlByArray(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_air_conditioner/control_by_array";
        requestJsonResponse("postControl_by_array", tag, url, params, domain, 1);
    }

    public void postControlByGroupUuids(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_air_conditioner/control_by_group_uuids";
        requestJsonResponse("postControl_by_group_uuids", tag, url, params, domain, 1);
    }

    public void postSchedule(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_schedule";
        requestJsonResponse("postSchedule", tag, url, params, domain, 1);
    }

    public void putSchedule(String tag, JSONObject params, String domain, String uuid) {
        // The uuid is concatenated into the path unencoded, and a null uuid makes concat throw
        // NullPointerException.
        String url = "web-ems/res/oauth_data/ems_schedule/by/uuid=".concat(uuid);
        requestJsonResponse("putSchedule", tag, url, params, domain, 2);
    }

    public void getSchoolYear(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value/school_data";
        requestJsonResponse("school_year", tag, url, params, domain, 0);
    }

    /**
     * The name reads like a set, but this is sent with method code 0, the code the read calls use.
     */
    public void setNabslsn(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/set_nabslsn";
        requestJsonResponse("set_nabslsn", tag, url, params, domain, 0);
    }

    public void updateEnableAutoSwitchAircon(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/update_enable_auto_switch_aircon";
        requestJsonResponse("update_enable_auto_switch_aircon", tag, url, params, domain, 1);
    }

    public void postMeterPower(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_air_conditioner/control_power_meter_by_array";
        requestJsonResponse("control_power_meter_by_array", tag, url, params, domain, 1);
    }

    public void deleteSchedule(String tag, JSONObject params, String domain, String uuid) {
        // This is the same path as putSchedule but sent with method code 3.
        String url = "web-ems/res/oauth_data/ems_schedule/by/uuid=".concat(uuid);
        requestJsonResponse("deleteSchedule", tag, url, params, domain, 3);
    }

    public void getBuilding(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_building";
        requestJsonResponse("getBuilding", tag, url, params, domain, 0);
    }

    public void getConditioner(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_air_conditioner";
        requestJsonResponse("getConditioner", tag, url, params, domain, 0);
    }

    public void getConditionerByUuid(String tag, JSONObject params, String domain, String classroomUuid) {
        // classroomUuid is appended as a raw path segment, and a null value throws
        // NullPointerException.
        String url = "web-ems/res/oauth_data/ems_air_conditioner/classroomuuid/".concat(classroomUuid);
        requestJsonResponse("getConditionerByUUID", tag, url, params, domain, 0);
    }

    public void getEmsClassroom(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_classroom";
        requestJsonResponse("getEmsClassroom", tag, url, params, domain, 0);
    }

    public void getEmsGroup(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_group";
        requestJsonResponse("getEmsGroup", tag, url, params, domain, 0);
    }

    public void getEmsClassroomBy(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_classroom/by";
        requestJsonResponse("getEms_classroom", tag, url, params, domain, 0);
    }

    public void getEschno(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/dashboard/eschno";
        requestJsonResponse("getEschno", tag, url, params, domain, 0);
    }

    public void getMyclass(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/lsnadm/myclass";
        requestJsonResponse("getMyclass", tag, url, params, domain, 0);
    }

    public void getSchedule(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_schedule";
        requestJsonResponse("getSchedule", tag, url, params, domain, 0);
    }

    public void getScheduleToday(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_schedule/today";
        requestJsonResponse("getScheduleToday", tag, url, params, domain, 0);
    }

    public void getSetting(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value/setting";
        requestJsonResponse("getSetting", tag, url, params, domain, 0);
    }

    public void getStoredBalance(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value/balance";
        requestJsonResponse("getStored_balance", tag, url, params, domain, 0);
    }

    public void getStoredHistory(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value/stored";
        requestJsonResponse("getStored_history", tag, url, params, domain, 0);
    }

    public void getStoredHistoryPeo(String tag, JSONObject params, String domain) {
        String url = "web-ems/res/oauth_data/ems_stored_value_peo/stored";
        requestJsonResponse("getStored_history_peo", tag, url, params, domain, 0);
    }


}
