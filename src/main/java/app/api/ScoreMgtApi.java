package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * Paths here span the scoremgt, set_week_ilc, stdchk and lsnmgt services. Some use the
 * service-first prefix and some put oauth_data first; each is sent exactly as written.
 */
public class ScoreMgtApi extends ApiRequester {
    public ScoreMgtApi(ApiCallback callback) {
        super(callback);
    }

    public void getNieplt(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getnieplt_app", uuid, "web-set_week_ilc/service/oauth_data/nieplt_app/select", jsonObject, api);
    }

    /**
     * Same nieplt_app/select path as getNieplt; the label "getnieplt_list" is what tells the
     * replies apart.
     */
    public void getNiepltList(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getnieplt_list", uuid, "web-set_week_ilc/service/oauth_data/nieplt_app/select", jsonObject, api);
    }

    public void getRollcall(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getrollcall", uuid, "oauth_data/service/web-stdchk/rollcall/select", jsonObject, api);
    }

    /**
     * The token comes last, after api; getRollcall posts to the same path under a fixed label.
     */
    public void getRollcallList(String uuid , JSONObject jsonObject, String api, String token) {
        postJsonWithToken(token, uuid, "oauth_data/service/web-stdchk/rollcall/select", jsonObject, api);
    }

    public void getSetgrp(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getsetgrp", uuid, "web-scoremgt/service/oauth_data/setgrp/select", jsonObject, api);
    }

    public void insertStdPosition(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("insertStdPosition", uuid, "oauth_data/service/web-lsnmgt/stdposition/insert", jsonObject, api);
    }

    public void selectStartData(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("selectStartData", uuid, "web-scoremgt/service/oauth_data/start/select", jsonObject, api);
    }

    public void updateNiepnt(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("updateNiepnt", uuid, "web-set_week_ilc/service/oauth_data/niepnt/update", jsonObject, api);
    }

    public void updateUsual(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("updateUsual", uuid, "web-scoremgt/service/oauth_data/usual/update", jsonObject, api);
    }

    public void updateUsualDat(String uuid , JSONObject jsonObject, String api) {
        // Posts to usual/updatedat rather than usual/update, with the label "updateUsualdat".
        postJsonWithToken("updateUsualdat", uuid, "web-scoremgt/service/oauth_data/usual/updatedat", jsonObject, api);
    }

    public void updateRollcall(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("updaterollcall", uuid, "oauth_data/service/web-stdchk/rollcall/update", jsonObject, api);
    }

    public void deleteStdPosition(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("deleteStdPosition", uuid, "oauth_data/service/web-lsnmgt/stdposition/delete", jsonObject, api);
    }

    public void downloadPaper(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("downloadPaper", uuid, "web-scoremgt/service/oauth_data/scoremgt_online_paper_download/select", jsonObject, api);
    }

    public void getConfig(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getConfig", uuid, "web-scoremgt/service/oauth_data/config/select", jsonObject, api);
    }

    public void getExecutive(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getExecutive", uuid, "oauth_data/service/web-lsnmgt/executive/select", jsonObject, api);
    }

    /**
     * The label "lesson" goes to the nabslsn/select path, so the names do not match.
     */
    public void getLesson(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("lesson", uuid, "oauth_data/service/web-lsnmgt/nabslsn/select", jsonObject, api);
    }

    public void getLsnadm(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("lsnadm", uuid, "oauth_data/service/web-lsnmgt/lsnadm/select", jsonObject, api);
    }

    /**
     * Despite its name this posts to the stdchk lsnadm select path, not an insert; getLsnadm reads
     * lsnadm from lsnmgt.
     */
    public void newLsnadm(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("newLsnadm", uuid, "oauth_data/service/web-stdchk/lsnadm/select", jsonObject, api);
    }

    public void getNiesetallot(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getNiesetallot", uuid, "web-scoremgt/service/oauth_data/niesetallot/select", jsonObject, api);
    }

    public void getPaper(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getPaper", uuid, "web-scoremgt/service/oauth_data/scoremgt_online_paper/select", jsonObject, api);
    }

    public void getStdPosition(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getStdPosition", uuid, "oauth_data/service/web-lsnmgt/stdposition/select", jsonObject, api);
    }

    public void getStdSem(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getStdSem", uuid, "web-scoremgt/service/oauth_data/stdsem/select", jsonObject, api);
    }

    /**
     * getStdgupData reads lsnmgt student/select, while getStudentScore reads scoremgt
     * student/select.
     */
    public void getStdgupData(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getStdgupData", uuid, "oauth_data/service/web-lsnmgt/student/select", jsonObject, api);
    }

    public void getStudentScore(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getStudentScore", uuid, "web-scoremgt/service/oauth_data/student/select", jsonObject, api);
    }

    public void getUsual(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getUsual", uuid, "web-scoremgt/service/oauth_data/usual/select", jsonObject, api);
    }

    /**
     * This path starts with web-lsnmgt/service, while the other lsnmgt calls here use
     * oauth_data/service/web-lsnmgt.
     */
    public void getTeasubLsnsub(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("get_teasub_lsnsub", uuid, "web-lsnmgt/service/oauth_data/teasub_lsnsub/select", jsonObject, api);
    }

    public void getDataInfo( String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("getdata_info", uuid, "web-set_week_ilc/service/oauth_data/data_info/select", jsonObject, api);
    }
}
