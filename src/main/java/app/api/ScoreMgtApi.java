/*
 * Collects score, roll-call, seating, lesson-admin and weekly-plan requests spread over the
 * set_week_ilc, stdchk, scoremgt and lsnmgt services. Each method posts the caller's JSON body and
 * token to one fixed path through the inherited postJsonWithToken, and every method except
 * getRollcallList fixes its own label. Paths come in two shapes,
 * web-<service>/service/oauth_data/... and oauth_data/service/web-<service>/.... Each string
 * spells its shape out in full, and nothing here builds it.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

public class ScoreMgtApi extends ApiRequester {
    /**
     * The callback is handed to ApiRequester unchanged; no fields are kept here.
     */
    public ScoreMgtApi(ApiCallback callback) {
        super(callback);
    }

    /**
     * getNieplt and getNiepltList share nieplt_app/select, and only their labels "getnieplt_app"
     * and "getnieplt_list" tell the two calls apart.
     */
    public void getNieplt(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getnieplt_app", baseUrl, "web-set_week_ilc/service/oauth_data/nieplt_app/select", jsonObject, accessToken);
    }

    public void getNiepltList(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getnieplt_list", baseUrl, "web-set_week_ilc/service/oauth_data/nieplt_app/select", jsonObject, accessToken);
    }

    public void getRollcall(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getrollcall", baseUrl, "oauth_data/service/web-stdchk/rollcall/select", jsonObject, accessToken);
    }

    /**
     * The api name comes last, after the access token; getRollcall posts to the same path under a
     * fixed label.

     */
    public void getRollcallList(String baseUrl , JSONObject jsonObject, String accessToken, String apiName) {
        postJsonWithToken(apiName, baseUrl, "oauth_data/service/web-stdchk/rollcall/select", jsonObject, accessToken);
    }

    public void getSetgrp(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getsetgrp", baseUrl, "web-scoremgt/service/oauth_data/setgrp/select", jsonObject, accessToken);
    }

    /**
     * stdposition is the only table here with both insert and delete wrappers. All three of its
     * paths sit under oauth_data/service/web-lsnmgt, and each call is labelled with its own method
     * name.
     */
    public void insertStdPosition(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("insertStdPosition", baseUrl, "oauth_data/service/web-lsnmgt/stdposition/insert", jsonObject, accessToken);
    }

    public void selectStartData(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("selectStartData", baseUrl, "web-scoremgt/service/oauth_data/start/select", jsonObject, accessToken);
    }

    public void updateNiepnt(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("updateNiepnt", baseUrl, "web-set_week_ilc/service/oauth_data/niepnt/update", jsonObject, accessToken);
    }

    /**
     * updateUsual and updateUsualDat post to different paths, usual/update with the label
     * "updateUsual" and usual/updatedat with the label "updateUsualdat". getUsual reads the same
     * usual table.
     */
    public void updateUsual(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("updateUsual", baseUrl, "web-scoremgt/service/oauth_data/usual/update", jsonObject, accessToken);
    }

    public void updateUsualDat(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("updateUsualdat", baseUrl, "web-scoremgt/service/oauth_data/usual/updatedat", jsonObject, accessToken);
    }

    /**
     * The roll-call update goes to stdchk, the same service that getRollcall and getRollcallList
     * read from.
     */
    public void updateRollcall(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("updaterollcall", baseUrl, "oauth_data/service/web-stdchk/rollcall/update", jsonObject, accessToken);
    }

    public void deleteStdPosition(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("deleteStdPosition", baseUrl, "oauth_data/service/web-lsnmgt/stdposition/delete", jsonObject, accessToken);
    }

    /**
     * downloadPaper and getPaper use separate select paths, scoremgt_online_paper_download/select
     * and scoremgt_online_paper/select.
     */
    public void downloadPaper(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("downloadPaper", baseUrl, "web-scoremgt/service/oauth_data/scoremgt_online_paper_download/select", jsonObject, accessToken);
    }

    /**
     * niesetallot, config, stdsem and start are each read through a single fixed-label select in
     * the scoremgt service.
     */
    public void getConfig(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getConfig", baseUrl, "web-scoremgt/service/oauth_data/config/select", jsonObject, accessToken);
    }

    public void getExecutive(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getExecutive", baseUrl, "oauth_data/service/web-lsnmgt/executive/select", jsonObject, accessToken);
    }

    /**
     * getLesson sends the label "lesson", though its path is nabslsn/select.
     */
    public void getLesson(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("lesson", baseUrl, "oauth_data/service/web-lsnmgt/nabslsn/select", jsonObject, accessToken);
    }

    /**
     * getLsnadm and newLsnadm both read an lsnadm table, but from different services, web-lsnmgt
     * and web-stdchk. Despite its name, newLsnadm posts to a select path.
     */
    public void getLsnadm(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("lsnadm", baseUrl, "oauth_data/service/web-lsnmgt/lsnadm/select", jsonObject, accessToken);
    }

    public void newLsnadm(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("newLsnadm", baseUrl, "oauth_data/service/web-stdchk/lsnadm/select", jsonObject, accessToken);
    }

    public void getNiesetallot(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getNiesetallot", baseUrl, "web-scoremgt/service/oauth_data/niesetallot/select", jsonObject, accessToken);
    }

    public void getPaper(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getPaper", baseUrl, "web-scoremgt/service/oauth_data/scoremgt_online_paper/select", jsonObject, accessToken);
    }

    public void getStdPosition(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getStdPosition", baseUrl, "oauth_data/service/web-lsnmgt/stdposition/select", jsonObject, accessToken);
    }

    public void getStdSem(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getStdSem", baseUrl, "web-scoremgt/service/oauth_data/stdsem/select", jsonObject, accessToken);
    }

    /**
     * getStdgupData reads student/select under web-lsnmgt, while getStudentScore reads the
     * student/select of web-scoremgt.
     */
    public void getStdgupData(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getStdgupData", baseUrl, "oauth_data/service/web-lsnmgt/student/select", jsonObject, accessToken);
    }

    public void getStudentScore(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getStudentScore", baseUrl, "web-scoremgt/service/oauth_data/student/select", jsonObject, accessToken);
    }

    public void getUsual(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getUsual", baseUrl, "web-scoremgt/service/oauth_data/usual/select", jsonObject, accessToken);
    }

    /**
     * lsnmgt appears here in the web-lsnmgt/service/oauth_data shape, whereas the other lsnmgt
     * paths in this class use oauth_data/service/web-lsnmgt.
     */
    public void getTeasubLsnsub(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("get_teasub_lsnsub", baseUrl, "web-lsnmgt/service/oauth_data/teasub_lsnsub/select", jsonObject, accessToken);
    }

    /**
     * data_info shares the set_week_ilc service with nieplt_app and niepnt.
     */
    public void getDataInfo( String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getdata_info", baseUrl, "web-set_week_ilc/service/oauth_data/data_info/select", jsonObject, accessToken);
    }
}
