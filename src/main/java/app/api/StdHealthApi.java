/*
 * Wraps student-health endpoints under two prefixes: web-stdhealth for emg_contact, health_acc,
 * health_msg, statistic and export, and web-health for the sshis group. Every method posts the
 * JSON body with the access token to one fixed path. Several paths are bound more than once and
 * differ only in the tag sent.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Most methods fix their own tag; the methods with an actionName parameter let the caller pick the
 * tag instead.

 */
public class StdHealthApi extends ApiRequester {
    public StdHealthApi(ApiCallback callback) {
        super(callback);
    }

    public void getEmgContact(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdhealth/service/oauth_data/emg_contact/select";
        // The fixed tags for the web-stdhealth methods are snake_case strings such as
        // get_emg_contact, not the method names, so code matching by tag needs these exact
        // strings.
        postJsonWithToken("get_emg_contact", baseUrl, path, body, accessToken);
    }

    public void getHealthAcc(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdhealth/service/oauth_data/health_acc/select";
        postJsonWithToken("get_health_acc", baseUrl, path, body, accessToken);
    }

    public void insertHealthAcc(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdhealth/service/oauth_data/health_acc/insert";
        postJsonWithToken("insert_health_acc", baseUrl, path, body, accessToken);
    }

    public void updateHealthAcc(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdhealth/service/oauth_data/health_acc/update";
        postJsonWithToken("update_health_acc", baseUrl, path, body, accessToken);
    }

    public void getHealthPlaceMsg(String baseUrl, JSONObject body, String accessToken) {
        // getHealthPlaceMsg and getHealthMemoMsg post to the same health_msg/select path. On this
        // side the tag is all that tells the two calls apart.
        String path = "web-stdhealth/service/oauth_data/health_msg/select";
        postJsonWithToken("get_health_place_msg", baseUrl, path, body, accessToken);
    }

    public void getHealthMemoMsg(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdhealth/service/oauth_data/health_msg/select";
        postJsonWithToken("get_health_memo_msg", baseUrl, path, body, accessToken);
    }

    // sshis
    public void getSshisOverview(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-health/service/oauth_data/sshisst2/select";
        // The sshis paths use the web-health prefix, and these two fixed tags are the camelCase
        // method names rather than snake_case.
        postJsonWithToken("getSshisOverview", baseUrl, path, body, accessToken);
    }

    public void getSshisCheck(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-health/service/oauth_data/sshischecks/select";
        postJsonWithToken("getSshisCheck", baseUrl, path, body, accessToken);
    }

    // The caller supplies the request tag
    public void selectSshis(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-health/service/oauth_data/sshis/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void updateHealthAccRaw(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // Same health_acc/update path as updateHealthAcc, but the caller picks the tag instead of
        // update_health_acc.
        String path = "web-stdhealth/service/oauth_data/health_acc/update";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void selectStatistic(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-stdhealth/service/oauth_data/statistic/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
    public void selectExport(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-stdhealth/service/oauth_data/export/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
    public void selectSshisApp(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // sshis_app is a separate path from sshis/select, also under web-health.
        String path = "web-health/service/oauth_data/sshis_app/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
}
