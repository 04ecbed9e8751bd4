package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Several methods here share one path but report under different api names.
 */
public class AppMessageApi extends ApiRequester {

    public AppMessageApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Same path as getAppMessageV2, and only the api name differs, so the callback decides how
     * each response is handled.
     */
    public void getAppMessage(String baseUrl, JSONObject json, String accessToken) {
        String url = "web-msg_hub/service/oauth_data/appmessage/select";
        postJsonWithToken("getappmessage", baseUrl, url, json, accessToken);
    }

    public void getAppMessageV2(String baseUrl, JSONObject json, String accessToken) {
        String url = "web-msg_hub/service/oauth_data/appmessage/select";
        postJsonWithToken("getappmessage2", baseUrl, url, json, accessToken);
    }

    /**
     * Uses a different service prefix from the other calls in this class.
     */
    public void insertNotification(String baseUrl, JSONObject json, String accessToken) {
        String url = "web-clm2/service/oauth_data/notification/insert";
        postJsonWithToken("insertNotification", baseUrl, url, json, accessToken);
    }

    /**
     * "insertappmessage" goes to the smsout path, not the appmessage path.
     */
    public void insertAppMessage(String baseUrl, JSONObject json, String accessToken) {
        String url = "web-msg_hub/service/oauth_data/smsout/insert";
        postJsonWithToken("insertappmessage", baseUrl, url, json, accessToken);
    }

    public void updateAppMessage(String baseUrl, JSONObject json, String accessToken) {
        String url = "web-msg_hub/service/oauth_data/appmessage/update";
        postJsonWithToken("updateappmessage", baseUrl, url, json, accessToken);
    }

    /**
     * The path order here puts oauth_data first, unlike the other msg_hub calls.
     */
    public void insertSms(String baseUrl, JSONObject json, String accessToken) {
        String url = "oauth_data/service/web-msg_hub/smsoutapp/insert";
        postJsonWithToken("insertSms", baseUrl, url, json, accessToken);
    }
}
