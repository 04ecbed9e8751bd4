/*
 * Wraps the web-suggest endpoints for suggestions and their settings. The first three methods fix
 * the tag to their method name. The rest take a caller tag and cover the same select and insert
 * paths again, plus the update paths, which are reachable only with a caller tag. Every call posts
 * the body with the token, and the class keeps no state.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class SuggestApi extends ApiRequester {
    public SuggestApi(ApiCallback callback) {
        super(callback);
    }

    public void getSuggest(String baseUrl, JSONObject body, String accessToken) {
        // getSuggest and selectSuggest share this path; use the fixed-tag form when the tag
        // "getSuggest" is wanted.
        String path = "web-suggest/service/oauth_data/suggest/select";
        postJsonWithToken("getSuggest", baseUrl, path, body, accessToken);
    }

    public void getSuggestSetting(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-suggest/service/oauth_data/suggest_setting/select";
        postJsonWithToken("getSuggestSetting", baseUrl, path, body, accessToken);
    }

    public void insertSuggest(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-suggest/service/oauth_data/suggest/insert";
        postJsonWithToken("insertSuggest", baseUrl, path, body, accessToken);
    }

    public void selectSuggest(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-suggest/service/oauth_data/suggest/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void insertSuggestRaw(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // Same suggest/insert path as insertSuggest; the Raw form differs only in taking its tag
        // from actionName.
        String path = "web-suggest/service/oauth_data/suggest/insert";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
    public void updateSuggest(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-suggest/service/oauth_data/suggest/update";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void selectSuggestSetting(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-suggest/service/oauth_data/suggest_setting/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void insertSuggestSetting(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-suggest/service/oauth_data/suggest_setting/insert";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
    public void updateSuggestSetting(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // Settings are selected, inserted and updated through suggest_setting, mirroring the three
        // suggest paths above.
        String path = "web-suggest/service/oauth_data/suggest_setting/update";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
}
