/*
 * Wraps student-basic-data and school-search endpoints. The web-stdbasicmgt paths cover student,
 * class, stdpos, std_auth and app_psreg records, and the web-schsearch paths cover favorites,
 * search records, reports, the portal and sight lists. Each method forwards to postJsonWithToken
 * or postJsonNoToken. Several paths are reached by more than one method under different names,
 * among them stdbasic/select, stdpos/select, stdpos/update and app_psreg/update.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Methods that take functionName first put it in the first slot; fixed-name methods pass the base
 * URL second.

 */
public class StdBasicApi extends ApiRequester {
    public StdBasicApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: getStdbasicInfo */
    public void fetchStdbasicInfo(String baseUrl, JSONObject params, String accessToken) {
        // stdbasic/select is shared with queryStd and fetchClassStdList; the three differ only in
        // request name.
        postJsonWithToken("getStdbasicInfo", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, accessToken);
    }

    /** Token: getVerifyList */
    public void fetchVerifyList(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getVerifyList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/app_psreg/select", params, accessToken);
    }

    /** Token: insertPosList */
    public void insertPosList(String baseUrl, JSONObject params, String accessToken) {
        // stdpos records are inserted here, updated by updateExecutiveList and updateSingleExe,
        // read by fetchExecutiveList and fetchPosByCls, and deleted by deletePosList.
        postJsonWithToken("insertPosList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdpos/insert", params, accessToken);
    }

    /** Token: insertStdExeAuth */
    public void insertStdExeAuth(String baseUrl, JSONObject params, String accessToken) {
        // std_auth has insert, update, select and delete methods, each with its own fixed name.
        postJsonWithToken("insertStdExeAuth", baseUrl,
                "web-stdbasicmgt/service/oauth_data/std_auth/insert", params, accessToken);
    }

    /** No-token: newVerify → rest/service/AppPsreg */
    public void createVerify(String baseUrl, JSONObject params) {
        // createVerify and updateVerify post to the same AppPsreg path without a token; they
        // differ only in the request names newVerify and updateVerify and in the params the caller
        // passes.
        postJsonNoToken("newVerify", baseUrl,
                "web-stdbasicmgt/rest/service/AppPsreg", params);
    }

    /** Token: queryStd */
    public void queryStd(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("queryStd", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, accessToken);
    }

    /** Token: setProperty (app_psreg update) */
    public void setProperty(String baseUrl, JSONObject params, String accessToken) {
        // setProperty and setReg post to the same app_psreg/update path; only the request name
        // differs.
        postJsonWithToken("setProperty", baseUrl,
                "web-stdbasicmgt/service/oauth_data/app_psreg/update", params, accessToken);
    }

    /** Token: setReg (app_psreg update) */
    public void setReg(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("setReg", baseUrl,
                "web-stdbasicmgt/service/oauth_data/app_psreg/update", params, accessToken);
    }

    /** Token: favorite update */
    public void updateFavorite(String functionName, String baseUrl, JSONObject params, String accessToken) {
        // favorite has an update call here and a select call in fetchFavorite, both under
        // caller-given names.
        postJsonWithToken(functionName, baseUrl,
                "web-schsearch/service/oauth_data/favorite/update", params, accessToken);
    }

    /** Token: schsearch update */
    public void updateSchsearch(String functionName, String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken(functionName, baseUrl,
                "web-schsearch/service/oauth_data/schsearch/update", params, accessToken);
    }

    /** Token: updateExeAuth */
    public void updateExeAuth(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("updateExeAuth", baseUrl,
                "web-stdbasicmgt/service/oauth_data/std_auth/update", params, accessToken);
    }

    /** Token: updateExecutiveList */
    public void updateExecutiveList(String baseUrl, JSONObject params, String accessToken) {
        // Shares stdpos/update with updateSingleExe; the request name is the only difference.
        postJsonWithToken("updateExecutiveList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdpos/update", params, accessToken);
    }

    /** No-token: updateReport → schsearch/rest/service/updateReport (token is not sent) */
    public void updateReport(String functionName, String baseUrl, JSONObject params, String accessToken) {
        postJsonNoToken(functionName, baseUrl,
                "web-schsearch/rest/service/updateReport", params);
    }

    /** Token: updateSingleExe */
    public void updateSingleExe(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("updateSingleExe", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdpos/update", params, accessToken);
    }

    /** No-token: updateVerify → rest/service/AppPsreg */
    public void updateVerify(String baseUrl, JSONObject params) {
        postJsonNoToken("updateVerify", baseUrl,
                "web-stdbasicmgt/rest/service/AppPsreg", params);
    }

    /** Token: deletePosList */
    public void deletePosList(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("deletePosList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdpos/delete", params, accessToken);
    }

    /** Token: deleteStdExeAuth */
    public void deleteStdExeAuth(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("deleteStdExeAuth", baseUrl,
                "web-stdbasicmgt/service/oauth_data/std_auth/delete", params, accessToken);
    }

    /** Token: getClassList */
    public void fetchClassList(String baseUrl, JSONObject params, String accessToken) {
        // clsno/select is the only class-list path here; student lists go through
        // fetchClassStdList on stdbasic/select.
        postJsonWithToken("getClassList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/clsno/select", params, accessToken);
    }

    /** Token: getClassStdList */
    public void fetchClassStdList(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getClassStdList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, accessToken);
    }

    /** Token: getExeAuthList */
    public void fetchExeAuthList(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getExeAuthList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/std_auth/select", params, accessToken);
    }

    /** Token: getExecutiveList */
    public void fetchExecutiveList(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getExecutiveList", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdpos/select", params, accessToken);
    }

    /** Token: app_psreg select */
    public void getAccStatus(String functionName, String baseUrl, JSONObject params, String accessToken) {
        // The request name comes from the caller, unlike fetchVerifyList, which reads the same
        // app_psreg/select path under getVerifyList.
        postJsonWithToken(functionName, baseUrl,
                "web-stdbasicmgt/service/oauth_data/app_psreg/select", params, accessToken);
    }

    /** No-token: getPortalLib → schsearch/rest/service/getPortalLib (token is not sent) */
    public void fetchPortalLib(String functionName, String baseUrl, JSONObject params, String accessToken) {
        postJsonNoToken(functionName, baseUrl,
                "web-schsearch/rest/service/getPortalLib", params);
    }

    /** Token: getPosByCls */
    public void fetchPosByCls(String baseUrl, JSONObject params, String accessToken) {
        // Uses the same stdpos/select path as fetchExecutiveList, under the name getPosByCls.
        postJsonWithToken("getPosByCls", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdpos/select", params, accessToken);
    }

    /** Token: favorite select */
    public void fetchFavorite(String functionName, String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken(functionName, baseUrl,
                "web-schsearch/service/oauth_data/favorite/select", params, accessToken);
    }

    /** No-token: request to a caller-given path */
    public void sendRestRequest(String functionName, String baseUrl, String path, JSONObject params) {
        // The caller supplies the whole relative path, in the same form as the fixed paths in this
        // class, and no token is sent.
        postJsonNoToken(functionName, baseUrl, path, params);
    }

    /** Token: schsearch select */
    public void fetchSchsearch(String functionName, String baseUrl, JSONObject params, String accessToken) {
        // schsearch has a select call here and an update call in updateSchsearch, both under
        // caller-given names.
        postJsonWithToken(functionName, baseUrl,
                "web-schsearch/service/oauth_data/schsearch/select", params, accessToken);
    }

    /** No-token: schsearch rest getSightList (token is not sent) */
    public void fetchSightList(String functionName, String baseUrl, JSONObject params, String accessToken) {
        postJsonNoToken(functionName, baseUrl,
                "web-schsearch/rest/service/getSightList", params);
    }
    /** Token: getStdBroInfo */
    public void fetchStdBroInfo(String baseUrl, JSONObject params, String accessToken) {
        // stdbro, stdmem and stdparent are each read by one method, following the same fixed-name
        // token pattern as fetchStdbasicInfo.
        postJsonWithToken("getStdBroInfo", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdbro/select", params, accessToken);
    }

    /** Token: getStdMemInfo */
    public void fetchStdMemInfo(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getStdMemInfo", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdmem/select", params, accessToken);
    }

    /** Token: getStdParentInfo */
    public void fetchStdParentInfo(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getStdParentInfo", baseUrl,
                "web-stdbasicmgt/service/oauth_data/stdparent/select", params, accessToken);
    }
}
