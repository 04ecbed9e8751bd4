/*
 * Posts app-message, notification and SMS requests, each with a fixed path and name, through the
 * inherited postJsonWithToken together with the caller's base URL, JSON body and token.
 * getAppMessage and getAppMessageV2 share one path and differ only in the name passed on.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class AppMessageApi extends ApiRequester {

    public AppMessageApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void getAppMessage(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-msg_hub/service/oauth_data/appmessage/select";
        postJsonWithToken("getappmessage", baseUrl, path, json, accessToken);
    }

    public void getAppMessageV2(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-msg_hub/service/oauth_data/appmessage/select";
        postJsonWithToken("getappmessage2", baseUrl, path, json, accessToken);
    }

    public void insertNotification(String baseUrl, JSONObject json, String accessToken) {
        // The only path in this class under web-clm2.
        String path = "web-clm2/service/oauth_data/notification/insert";
        postJsonWithToken("insertNotification", baseUrl, path, json, accessToken);
    }

    public void insertAppMessage(String baseUrl, JSONObject json, String accessToken) {
        // Despite the method name, this posts to smsout/insert, not to an appmessage path.
        String path = "web-msg_hub/service/oauth_data/smsout/insert";
        postJsonWithToken("insertappmessage", baseUrl, path, json, accessToken);
    }

    public void updateAppMessage(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-msg_hub/service/oauth_data/appmessage/update";
        postJsonWithToken("updateappmessage", baseUrl, path, json, accessToken);
    }

    public void insertSms(String baseUrl, JSONObject json, String accessToken) {
        // This path puts oauth_data/service first and names smsoutapp, unlike the smsout path used
        // by insertAppMessage.
        String path = "oauth_data/service/web-msg_hub/smsoutapp/insert";
        postJsonWithToken("insertSms", baseUrl, path, json, accessToken);
    }
}
