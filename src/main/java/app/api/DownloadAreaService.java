/*
 * Forwards download-area select and delete requests. Each method pairs a fixed key and service
 * path with the caller's base URL, JSON params and access token, and hands them to the inherited
 * postJsonWithToken, which has the ApiCallback given to the ApiRequester constructor.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class DownloadAreaService extends ApiRequester {
    public DownloadAreaService(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void getDownloadArea(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-app_program/service/oauth_data/download_area/select";
        postJsonWithToken("get", baseUrl, path, params, accessToken);
    }

    public void deleteDownloadArea(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-app_program/service/oauth_data/download_area/delete";
        postJsonWithToken("delete", baseUrl, path, params, accessToken);
    }
}
