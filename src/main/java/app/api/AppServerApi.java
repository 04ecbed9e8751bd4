package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Endpoints under scss-server are called without a token; oauth_data and scss-client paths carry
 * one.
 */
public class AppServerApi extends ApiRequester {
    public AppServerApi(ApiCallback callback) {
        super(callback);
    }

    /** No-token: app_exception_log → scss-server */
    public void logAppException(String tag, JSONObject params) {
        postJsonNoToken("app_exception_log", tag,
                "scss-server/service/scss/webapi/appexceptionlog/insert", params);
    }

    /** Token: client_login → scss-client/token_by_caindex */
    public void loginClient(String tag, JSONObject params, String token) {
        // Needs an existing token even though it is a login call; loginRemoteAccessToken is the
        // other login route.
        postJsonWithToken("client_login", tag,
                "scss-client/service/scss/webapi/token_by_caindex/select", params, token);
    }

    /**
     * Deletes the same app_register resource that insertAppRegisterByType and
     * QrcodeApi.insertAppRegister write to.
     */
    public void deleteAccount(String tag, JSONObject params, String token) {
        postJsonWithToken("delAccount", tag,
                "oauth_data/service/scss-app/app_register/delete", params, token);
    }

    /** No-token: deleteUserDevice → scss-server */
    public void deleteUserDevice(String tag, JSONObject params) {
        postJsonNoToken("deleteUserDevice", tag,
                "scss-server/service/scss/webapi/userdevice/delete", params);
    }

    /** No-token: getAddrGencity → scss-server */
    public void fetchAddrGencity(String tag, JSONObject params) {
        postJsonNoToken("getAddrGencity", tag,
                "scss-server/service/scss/webapi/addr_gencity/select", params);
    }

    /** No-token: getAppmodulelog → scss-server */
    public void getAppModuleLog(String tag, JSONObject params) {
        postJsonNoToken("getAppmodulelog", tag,
                "scss-server/service/scss/webapi/appmodulelog/select", params);
    }

    /** Token: getPaperless */
    public void fetchPaperless(String tag, JSONObject params, String token) {
        postJsonWithToken("getPaperless", tag,
                "oauth_data/service/scss-app/paperless/select", params, token);
    }

    /** No-token: getUserDevice → scss-server */
    public void fetchUserDevice(String tag, JSONObject params) {
        postJsonNoToken("getUserDevice", tag,
                "scss-server/service/scss/webapi/userdevice/select", params);
    }

    /** No-token: insertModuleLog → scss-server */
    public void insertModuleLog(String tag, JSONObject params) {
        postJsonNoToken("insertModuleLog", tag,
                "scss-server/service/scss/webapi/appmodulelog/insert", params);
    }

    /** Token: app_register insert with a caller-given function name */
    public void insertAppRegisterByType(String tag, String type, JSONObject params, String token) {
        // The caller's type becomes the second argument, so the function name is fixed by the
        // caller.
        postJsonWithToken(tag, type,
                "oauth_data/service/scss-app/app_register/insert", params, token);
    }

    /** No-token: insertUserDevice → scss-server */
    public void insertUserDevice(String tag, JSONObject params) {
        postJsonNoToken("insertUserDevice", tag,
                "scss-server/service/scss/webapi/userdevice/insert", params);
    }

    /** No-token: insertUserRecord → scss-server */
    public void insertUserRecord(String tag, JSONObject params) {
        postJsonNoToken("insertUserRecord", tag,
                "scss-server/service/scss/webapi/userrecord/insert", params);
    }

    /** Token: new_client_login → oauth_data/auth/remote_access_token */
    public void loginRemoteAccessToken(String tag, JSONObject params, String token) {
        // Unlike loginClient, this goes through oauth_data rather than scss-client.
        postJsonWithToken("new_client_login", tag,
                "oauth_data/service/auth/remote_access_token/select", params, token);
    }
}
