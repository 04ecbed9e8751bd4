package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Methods that take functionName first put it in the first slot; fixed-name methods pass the tag
 * second.
 */
public class StdBasicApi extends ApiRequester {
    public StdBasicApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: getStdbasicInfo */
    public void fetchStdbasicInfo(String tag, JSONObject params, String token) {
        // Three methods post to stdbasic/select: fetchStdbasicInfo, queryStd and
        // fetchClassStdList; only their function names tell them apart.
        postJsonWithToken("getStdbasicInfo", tag,
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, token);
    }

    /** Token: getVerifyList */
    public void fetchVerifyList(String tag, JSONObject params, String token) {
        postJsonWithToken("getVerifyList", tag,
                "web-stdbasicmgt/service/oauth_data/app_psreg/select", params, token);
    }

    /** Token: insertPosList */
    public void insertPosList(String tag, JSONObject params, String token) {
        postJsonWithToken("insertPosList", tag,
                "web-stdbasicmgt/service/oauth_data/stdpos/insert", params, token);
    }

    /** Token: insertStdExeAuth */
    public void insertStdExeAuth(String tag, JSONObject params, String token) {
        postJsonWithToken("insertStdExeAuth", tag,
                "web-stdbasicmgt/service/oauth_data/std_auth/insert", params, token);
    }

    /** No-token: newVerify → rest/service/AppPsreg */
    public void createVerify(String tag, JSONObject params) {
        postJsonNoToken("newVerify", tag,
                "web-stdbasicmgt/rest/service/AppPsreg", params);
    }

    /** Token: queryStd */
    public void queryStd(String tag, JSONObject params, String token) {
        postJsonWithToken("queryStd", tag,
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, token);
    }

    /** Token: setProperty (app_psreg update) */
    public void setProperty(String tag, JSONObject params, String token) {
        // setProperty and setReg post to the same update path; only the function name differs.
        postJsonWithToken("setProperty", tag,
                "web-stdbasicmgt/service/oauth_data/app_psreg/update", params, token);
    }

    /** Token: setReg (app_psreg update) */
    public void setReg(String tag, JSONObject params, String token) {
        postJsonWithToken("setReg", tag,
                "web-stdbasicmgt/service/oauth_data/app_psreg/update", params, token);
    }

    /** Token: favorite update */
    public void updateFavorite(String functionName, String tag, JSONObject params, String token) {
        postJsonWithToken(functionName, tag,
                "web-schsearch/service/oauth_data/favorite/update", params, token);
    }

    /** Token: schsearch update */
    public void updateSchsearch(String functionName, String tag, JSONObject params, String token) {
        postJsonWithToken(functionName, tag,
                "web-schsearch/service/oauth_data/schsearch/update", params, token);
    }

    /** Token: updateExeAuth */
    public void updateExeAuth(String tag, JSONObject params, String token) {
        postJsonWithToken("updateExeAuth", tag,
                "web-stdbasicmgt/service/oauth_data/std_auth/update", params, token);
    }

    /** Token: updateExecutiveList */
    public void updateExecutiveList(String tag, JSONObject params, String token) {
        postJsonWithToken("updateExecutiveList", tag,
                "web-stdbasicmgt/service/oauth_data/stdpos/update", params, token);
    }

    /** No-token: updateReport → schsearch/rest/service/updateReport (token is not sent) */
    public void updateReport(String functionName, String tag, JSONObject params, String token) {
        // The token argument is accepted but not sent on this rest path.
        postJsonNoToken(functionName, tag,
                "web-schsearch/rest/service/updateReport", params);
    }

    /** Token: updateSingleExe */
    public void updateSingleExe(String tag, JSONObject params, String token) {
        // updateSingleExe and updateExecutiveList share the stdpos update path.
        postJsonWithToken("updateSingleExe", tag,
                "web-stdbasicmgt/service/oauth_data/stdpos/update", params, token);
    }

    /** No-token: updateVerify → rest/service/AppPsreg */
    public void updateVerify(String tag, JSONObject params) {
        // createVerify and updateVerify post with no token to the same AppPsreg path; only the
        // name differs.
        postJsonNoToken("updateVerify", tag,
                "web-stdbasicmgt/rest/service/AppPsreg", params);
    }

    /** Token: deletePosList */
    public void deletePosList(String tag, JSONObject params, String token) {
        postJsonWithToken("deletePosList", tag,
                "web-stdbasicmgt/service/oauth_data/stdpos/delete", params, token);
    }

    /** Token: deleteStdExeAuth */
    public void deleteStdExeAuth(String tag, JSONObject params, String token) {
        postJsonWithToken("deleteStdExeAuth", tag,
                "web-stdbasicmgt/service/oauth_data/std_auth/delete", params, token);
    }

    /** Token: getClassList */
    public void fetchClassList(String tag, JSONObject params, String token) {
        postJsonWithToken("getClassList", tag,
                "web-stdbasicmgt/service/oauth_data/clsno/select", params, token);
    }

    /** Token: getClassStdList */
    public void fetchClassStdList(String tag, JSONObject params, String token) {
        postJsonWithToken("getClassStdList", tag,
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, token);
    }

    /** Token: getExeAuthList */
    public void fetchExeAuthList(String tag, JSONObject params, String token) {
        postJsonWithToken("getExeAuthList", tag,
                "web-stdbasicmgt/service/oauth_data/std_auth/select", params, token);
    }

    /** Token: getExecutiveList */
    public void fetchExecutiveList(String tag, JSONObject params, String token) {
        postJsonWithToken("getExecutiveList", tag,
                "web-stdbasicmgt/service/oauth_data/stdpos/select", params, token);
    }

    /** Token: app_psreg select */
    public void getAccStatus(String functionName, String tag, JSONObject params, String token) {
        postJsonWithToken(functionName, tag,
                "web-stdbasicmgt/service/oauth_data/app_psreg/select", params, token);
    }

    /** No-token: getPortalLib → schsearch/rest/service/getPortalLib (token is not sent) */
    public void fetchPortalLib(String functionName, String tag, JSONObject params, String token) {
        // The token is accepted but not sent.
        postJsonNoToken(functionName, tag,
                "web-schsearch/rest/service/getPortalLib", params);
    }

    /** Token: getPosByCls */
    public void fetchPosByCls(String tag, JSONObject params, String token) {
        // fetchPosByCls and fetchExecutiveList both read stdpos/select.
        postJsonWithToken("getPosByCls", tag,
                "web-stdbasicmgt/service/oauth_data/stdpos/select", params, token);
    }

    /** Token: favorite select */
    public void fetchFavorite(String functionName, String tag, JSONObject params, String token) {
        postJsonWithToken(functionName, tag,
                "web-schsearch/service/oauth_data/favorite/select", params, token);
    }

    /** No-token: request to a caller-given path */
    public void sendRestRequest(String functionName, String tag, String path, JSONObject params) {
        // The path is used as given, with no prefix added here, and no token is sent.
        postJsonNoToken(functionName, tag, path, params);
    }

    /** Token: schsearch select */
    public void fetchSchsearch(String functionName, String tag, JSONObject params, String token) {
        postJsonWithToken(functionName, tag,
                "web-schsearch/service/oauth_data/schsearch/select", params, token);
    }

    /** No-token: schsearch rest getSightList (token is not sent) */
    public void fetchSightList(String functionName, String tag, JSONObject params, String token) {
        // The token is accepted but not sent, like updateReport and fetchPortalLib.
        postJsonNoToken(functionName, tag,
                "web-schsearch/rest/service/getSightList", params);
    }
    /** Token: getStdBroInfo */
    public void fetchStdBroInfo(String tag, JSONObject params, String token) {
        postJsonWithToken("getStdBroInfo", tag,
                "web-stdbasicmgt/service/oauth_data/stdbro/select", params, token);
    }

    /** Token: getStdMemInfo */
    public void fetchStdMemInfo(String tag, JSONObject params, String token) {
        postJsonWithToken("getStdMemInfo", tag,
                "web-stdbasicmgt/service/oauth_data/stdmem/select", params, token);
    }

    /** Token: getStdParentInfo */
    public void fetchStdParentInfo(String tag, JSONObject params, String token) {
        postJsonWithToken("getStdParentInfo", tag,
                "web-stdbasicmgt/service/oauth_data/stdparent/select", params, token);
    }
}
