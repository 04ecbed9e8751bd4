/*
 * Wraps the school leave and attendance endpoints as one-line methods. Each method picks a fixed
 * relative path and hands it, with the caller's base URL, JSON body and access token, to the
 * inherited postJsonWithToken. Methods that take an apiName pass it through unchanged, and the
 * rest pass a fixed name. Because of this, several pairs, such as getOption and selectAbsOption or
 * insertStdLeave and insertAbs, reach the same path and differ only in that name. The class has no
 * fields, and its only constructor argument goes to ApiRequester.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class AbsentApi extends ApiRequester {
    /**
     * The callback is handed straight to ApiRequester; nothing else is stored here.
     */
    public AbsentApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Same selectoption path as getOption, but the caller chooses the name passed on, so one
     * endpoint can be posted under several names.
     */
    public void selectAbsOption(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/selectoption/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getOption(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/selectoption/select";
        postJsonWithToken("getoption", baseUrl, path, json, accessToken);
    }

    /**
     * getSemesterStdCalc and getSemesterStdDetail post to this same smscalc path; the three differ
     * only in the fixed name.
     */
    public void getSmsCalc(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/smscalc/select";
        postJsonWithToken("getsmscalc", baseUrl, path, json, accessToken);
    }

    public void getStdPos(String baseUrl, JSONObject json, String accessToken) {
        // The only path in this class under web-stdbasicmgt instead of web-absent.
        String path = "web-stdbasicmgt/service/oauth_data/stdpos/select";
        postJsonWithToken("getstdpos", baseUrl, path, json, accessToken);
    }

    /**
     * Shares stdleave/insert with insertAbs; here the name comes from the caller instead of being
     * fixed to "insertAbs".
     */
    public void insertStdLeave(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdleave/insert";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void insertAbs(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdleave/insert";
        postJsonWithToken("insertAbs", baseUrl, path, json, accessToken);
    }


    /**
     * Same notification/insert path as insertNoti, with a caller-chosen name.
     */
    public void insertAbsNotification(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/notification/insert";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void insertNoti(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/notification/insert";
        postJsonWithToken("insertNoti", baseUrl, path, json, accessToken);
    }

    /**
     * Writes to the stop_lsn resource that getStopLsn reads.
     */
    public void insertStopLsn(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stop_lsn/insert";
        postJsonWithToken("insert_stop_lsn", baseUrl, path, json, accessToken);
    }

    /**
     * Reads rfidattend, and updateRfidAttend writes to it; getRfidAttendGroup uses a separate
     * rfidattendgroup path.
     */
    public void getRfidAttend(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/rfidattend/select";
        postJsonWithToken("rfidattend", baseUrl, path, json, accessToken);
    }

    public void getRfidAttendGroup(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/rfidattendgroup/select";
        postJsonWithToken("rfidattendgroup", baseUrl, path, json, accessToken);
    }

    /**
     * Shares stdleave/update with updateAbs, differing only in who picks the name.
     */
    public void updateStdLeave(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdleave/update";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void updateAbs(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdleave/update";
        postJsonWithToken("updateAbs", baseUrl, path, json, accessToken);
    }

    public void updateStAbsentLsn(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stabsentlsn/update";
        postJsonWithToken("updateStabsentlsn", baseUrl, path, json, accessToken);
    }

    public void updateRfidAttend(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/rfidattend/update";
        postJsonWithToken("updaterfidattend", baseUrl, path, json, accessToken);
    }

    /**
     * Same cadre_rollcall path as getCadreRollcallList, which fixes the name to "cadre_rollcall".
     */
    public void getCadreRollcall(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/cadre_rollcall/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getCadreRollcallList(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/cadre_rollcall/select";
        postJsonWithToken("cadre_rollcall", baseUrl, path, json, accessToken);
    }

    /**
     * The only delete in the class, and it still goes through postJsonWithToken like every other
     * call here.
     */
    public void deleteAbs(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdleave/delete";
        postJsonWithToken("deleteAbs", baseUrl, path, json, accessToken);
    }

    /**
     * Same stdleave/select path as getAbs, with the name left to the caller.
     */
    public void getStdLeave(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdleave/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getAbs(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdleave/select";
        postJsonWithToken("getAbs", baseUrl, path, json, accessToken);
    }

    /**
     * Reads nabsdate, a different path from setnabsdate used by getSetNabsDate.
     */
    public void getNabsDate(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/nabsdate/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getNoti(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/notification/select";
        postJsonWithToken("getNoti", baseUrl, path, json, accessToken);
    }

    /**
     * Same smscalc path as getSmsCalc and getSemesterStdDetail; only the name differs.
     */
    public void getSemesterStdCalc(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/smscalc/select";
        postJsonWithToken("getSemesterStdCalc", baseUrl, path, json, accessToken);
    }

    public void getSemesterStdDetail(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/smscalc/select";
        postJsonWithToken("getSemesterStdDetail", baseUrl, path, json, accessToken);
    }

    public void getSetNabsDate(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/setnabsdate/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    /**
     * The name passed on, "getSetnyearlsn", differs in case from the method name.
     */
    public void getSetNYearLsn(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/setnyearlsn/select";
        postJsonWithToken("getSetnyearlsn", baseUrl, path, json, accessToken);
    }

    public void getActStatistic(String apiName, String baseUrl, JSONObject json, String accessToken) {
        // Unlike every other path in this class, this one starts with oauth_data/service and names
        // web-stdchk instead of beginning with web-absent.
        String path = "oauth_data/service/web-stdchk/act_statistic/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getLsnAdm(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/lsnadm/select";
        postJsonWithToken("get_lsnadm", baseUrl, path, json, accessToken);
    }

    public void getStdAttend(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stdattend/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    /**
     * Reads stop_lsn under the name "get_stop_lsn", and insertStopLsn writes there as
     * "insert_stop_lsn".
     */
    public void getStopLsn(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/stop_lsn/select";
        postJsonWithToken("get_stop_lsn", baseUrl, path, json, accessToken);
    }

    public void getSetSchCalendar(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-absent/service/oauth_data/setschcalendar/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }
}
