/*
 * Wraps the web-counseling endpoints for cslpeo, cslmain, workrec and cslmainflow records and the
 * getFormJsonView lookup. Each method takes the caller's tag, base URL, JSON params and token, and
 * posts the params with the token to one fixed path, keeping no state between calls.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class CounselingApi extends ApiRequester {
    public CounselingApi(ApiCallback callback) {
        super(callback);
    }

    public void selectCslPeo(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-counseling/service/oauth_data/cslpeo/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void selectCslMain(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-counseling/service/oauth_data/cslmain/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void selectFormJsonView
(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // The signature above is split over two lines. The path keeps the mixed-case segment
        // getFormJsonView and is sent as written.
        String path = "web-counseling/service/oauth_data/getFormJsonView/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void selectWorkrec(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-counseling/service/oauth_data/workrec/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void deleteWorkrec(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // workrec has select, delete and update paths here. The delete goes through the same token
        // post helper as the reads.
        String path = "web-counseling/service/oauth_data/workrec/delete";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void updateWorkrec(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-counseling/service/oauth_data/workrec/update";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void updateCslMainFlow(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // Flow updates use their own cslmainflow path; cslmain itself is only selected in this
        // class.
        String path = "web-counseling/service/oauth_data/cslmainflow/update";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
}
