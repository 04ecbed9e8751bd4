package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Many paths here are used by a pair of methods: one takes a caller-chosen api name, the other
 * uses a fixed name.
 */
public class AbsentApi extends ApiRequester {
    public AbsentApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Same path as getOption, and the caller's api name decides how the callback handles the
     * response.
     */
    public void selectAbsOption(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/selectoption/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getOption(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/selectoption/select";
        postJsonWithToken("getoption", authToken, url, json, tag);
    }

    /**
     * The smscalc select serves getSmsCalc, getSemesterStdCalc and getSemesterStdDetail, and only
     * the api name separates their responses.
     */
    public void getSmsCalc(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/smscalc/select";
        postJsonWithToken("getsmscalc", authToken, url, json, tag);
    }

    /**
     * The only call here on the stdbasicmgt service rather than absent.
     */
    public void getStdPos(String authToken, JSONObject json, String tag) {
        String url = "web-stdbasicmgt/service/oauth_data/stdpos/select";
        postJsonWithToken("getstdpos", authToken, url, json, tag);
    }

    /**
     * Shares the stdleave insert path with insertAbs, and only the api name differs.
     */
    public void insertStdLeave(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdleave/insert";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void insertAbs(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdleave/insert";
        postJsonWithToken("insertAbs", authToken, url, json, tag);
    }


    /**
     * Shares the notification insert path with insertNoti.
     */
    public void insertAbsNotification(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/notification/insert";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void insertNoti(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/notification/insert";
        postJsonWithToken("insertNoti", authToken, url, json, tag);
    }

    public void insertStopLsn(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stop_lsn/insert";
        postJsonWithToken("insert_stop_lsn", authToken, url, json, tag);
    }

    public void getRfidAttend(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/rfidattend/select";
        postJsonWithToken("rfidattend", authToken, url, json, tag);
    }

    public void getRfidAttendGroup(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/rfidattendgroup/select";
        postJsonWithToken("rfidattendgroup", authToken, url, json, tag);
    }

    /**
     * Shares the stdleave update path with updateAbs.
     */
    public void updateStdLeave(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdleave/update";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void updateAbs(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdleave/update";
        postJsonWithToken("updateAbs", authToken, url, json, tag);
    }

    public void updateStAbsentLsn(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stabsentlsn/update";
        // The fixed name "updateStabsentlsn" differs in case from the method name, and the
        // callback must match this exact string.
        postJsonWithToken("updateStabsentlsn", authToken, url, json, tag);
    }

    public void updateRfidAttend(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/rfidattend/update";
        postJsonWithToken("updaterfidattend", authToken, url, json, tag);
    }

    /**
     * Shares the cadre_rollcall select path with getCadreRollcallList, which uses the fixed name
     * "cadre_rollcall".
     */
    public void getCadreRollcall(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/cadre_rollcall/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getCadreRollcallList(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/cadre_rollcall/select";
        postJsonWithToken("cadre_rollcall", authToken, url, json, tag);
    }

    /**
     * Only one delete exists for stdleave, and it is reported as "deleteAbs".
     */
    public void deleteAbs(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdleave/delete";
        postJsonWithToken("deleteAbs", authToken, url, json, tag);
    }

    /**
     * Shares the stdleave select path with getAbs.
     */
    public void getStdLeave(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdleave/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getAbs(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdleave/select";
        postJsonWithToken("getAbs", authToken, url, json, tag);
    }

    public void getNabsDate(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/nabsdate/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getNoti(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/notification/select";
        postJsonWithToken("getNoti", authToken, url, json, tag);
    }

    /**
     * Shares the smscalc select path with getSmsCalc and getSemesterStdDetail.
     */
    public void getSemesterStdCalc(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/smscalc/select";
        postJsonWithToken("getSemesterStdCalc", authToken, url, json, tag);
    }

    public void getSemesterStdDetail(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/smscalc/select";
        postJsonWithToken("getSemesterStdDetail", authToken, url, json, tag);
    }

    /**
     * setnabsdate is a separate path from nabsdate, and both take the caller's api name.
     */
    public void getSetNabsDate(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/setnabsdate/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getSetNYearLsn(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/setnyearlsn/select";
        postJsonWithToken("getSetnyearlsn", authToken, url, json, tag);
    }

    /**
     * Uses the stdchk service with oauth_data first, unlike the rest of this class.
     */
    public void getActStatistic(String apiName, String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-stdchk/act_statistic/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getLsnAdm(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/lsnadm/select";
        postJsonWithToken("get_lsnadm", authToken, url, json, tag);
    }

    public void getStdAttend(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stdattend/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getStopLsn(String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/stop_lsn/select";
        postJsonWithToken("get_stop_lsn", authToken, url, json, tag);
    }

    public void getSetSchCalendar(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-absent/service/oauth_data/setschcalendar/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }
}
