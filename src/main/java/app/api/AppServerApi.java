/*
 * Wraps app-level logging, device, login, account and registration endpoints across three path
 * families. scss-server webapi paths take no token. The scss-client login and the oauth_data
 * scss-app and auth paths take one. Each method forwards a name, base URL, path and params to an
 * inherited ApiRequester helper, and only insertAppRegisterByType takes its name from the caller.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class AppServerApi extends ApiRequester {
    public AppServerApi(ApiCallback callback) {
        super(callback);
    }

    /** No-token: app_exception_log → scss-server */
    public void logAppException(String baseUrl, JSONObject params) {
        // The exception log insert needs no token, like every scss-server call in this class.
        postJsonNoToken("app_exception_log", baseUrl,
                "scss-server/service/scss/webapi/appexceptionlog/insert", params);
    }

    /** Token: client_login → scss-client/token_by_caindex */
    public void loginClient(String baseUrl, JSONObject params, String accessToken) {
        // client_login goes to scss-client with a token, whereas loginRemoteAccessToken sends
        // new_client_login to oauth_data/service/auth.
        postJsonWithToken("client_login", baseUrl,
                "scss-client/service/scss/webapi/token_by_caindex/select", params, accessToken);
    }

    public void deleteAccount(String baseUrl, JSONObject params, String accessToken) {
        // The request name delAccount differs from the method name. The path deletes under
        // app_register, the path family that insertAppRegisterByType inserts into.
        postJsonWithToken("delAccount", baseUrl,
                "oauth_data/service/scss-app/app_register/delete", params, accessToken);
    }

    /** No-token: deleteUserDevice → scss-server */
    public void deleteUserDevice(String baseUrl, JSONObject params) {
        // userdevice records are deleted here, read by fetchUserDevice and inserted by
        // insertUserDevice, all without a token.
        postJsonNoToken("deleteUserDevice", baseUrl,
                "scss-server/service/scss/webapi/userdevice/delete", params);
    }

    /** No-token: getAddrGencity → scss-server */
    public void fetchAddrGencity(String baseUrl, JSONObject params) {
        postJsonNoToken("getAddrGencity", baseUrl,
                "scss-server/service/scss/webapi/addr_gencity/select", params);
    }

    /** No-token: getAppmodulelog → scss-server */
    public void getAppModuleLog(String baseUrl, JSONObject params) {
        // Reads appmodulelog/select; insertModuleLog writes to appmodulelog/insert, also without a
        // token.
        postJsonNoToken("getAppmodulelog", baseUrl,
                "scss-server/service/scss/webapi/appmodulelog/select", params);
    }

    /** Token: getPaperless */
    public void fetchPaperless(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getPaperless", baseUrl,
                "oauth_data/service/scss-app/paperless/select", params, accessToken);
    }

    /** No-token: getUserDevice → scss-server */
    public void fetchUserDevice(String baseUrl, JSONObject params) {
        postJsonNoToken("getUserDevice", baseUrl,
                "scss-server/service/scss/webapi/userdevice/select", params);
    }

    /** No-token: insertModuleLog → scss-server */
    public void insertModuleLog(String baseUrl, JSONObject params) {
        postJsonNoToken("insertModuleLog", baseUrl,
                "scss-server/service/scss/webapi/appmodulelog/insert", params);
    }

    /** Token: app_register insert with a caller-given function name */
    public void insertAppRegisterByType(String tag, String baseUrl, JSONObject params, String accessToken) {
        // The caller's tag becomes the first argument, so the function name is fixed by the
        // caller.

        postJsonWithToken(tag, baseUrl,
                "oauth_data/service/scss-app/app_register/insert", params, accessToken);
    }

    /** No-token: insertUserDevice → scss-server */
    public void insertUserDevice(String baseUrl, JSONObject params) {
        postJsonNoToken("insertUserDevice", baseUrl,
                "scss-server/service/scss/webapi/userdevice/insert", params);
    }

    /** No-token: insertUserRecord → scss-server */
    public void insertUserRecord(String baseUrl, JSONObject params) {
        postJsonNoToken("insertUserRecord", baseUrl,
                "scss-server/service/scss/webapi/userrecord/insert", params);
    }

    /** Token: new_client_login → oauth_data/auth/remote_access_token */
    public void loginRemoteAccessToken(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("new_client_login", baseUrl,
                "oauth_data/service/auth/remote_access_token/select", params, accessToken);
    }
}
