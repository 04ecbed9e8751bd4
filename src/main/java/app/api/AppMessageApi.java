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
    public void getAppMessage(String authToken, JSONObject json, String tag) {
        String url = "web-msg_hub/service/oauth_data/appmessage/select";
        postJsonWithToken("getappmessage", authToken, url, json, tag);
    }

    public void getAppMessageV2(String authToken, JSONObject json, String tag) {
        String url = "web-msg_hub/service/oauth_data/appmessage/select";
        postJsonWithToken("getappmessage2", authToken, url, json, tag);
    }

    /**
     * Uses a different service prefix from the other calls in this class.
     */
    public void insertNotification(String authToken, JSONObject json, String tag) {
        String url = "web-clm2/service/oauth_data/notification/insert";
        postJsonWithToken("insertNotification", authToken, url, json, tag);
    }

    /**
     * "insertappmessage" goes to the smsout path, not the appmessage path.
     */
    public void insertAppMessage(String authToken, JSONObject json, String tag) {
        String url = "web-msg_hub/service/oauth_data/smsout/insert";
        postJsonWithToken("insertappmessage", authToken, url, json, tag);
    }

    public void updateAppMessage(String authToken, JSONObject json, String tag) {
        String url = "web-msg_hub/service/oauth_data/appmessage/update";
        postJsonWithToken("updateappmessage", authToken, url, json, tag);
    }

    /**
     * The path order here puts oauth_data first, unlike the other msg_hub calls.
     */
    public void insertSms(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-msg_hub/smsoutapp/insert";
        postJsonWithToken("insertSms", authToken, url, json, tag);
    }
}
