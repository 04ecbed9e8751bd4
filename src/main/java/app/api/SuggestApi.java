package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * The methods with a fixed tag and the caller-tagged methods below post to the same endpoints, so
 * a reply can arrive under either kind of tag.
 */
public class SuggestApi extends ApiRequester {
    public SuggestApi(ApiCallback callback) {
        super(callback);
    }

    public void getSuggest(String action, JSONObject body, String idno) {
        String path = "web-suggest/service/oauth_data/suggest/select";
        postJsonWithToken("getSuggest", action, path, body, idno);
    }

    public void getSuggestSetting(String action, JSONObject body, String idno) {
        String path = "web-suggest/service/oauth_data/suggest_setting/select";
        postJsonWithToken("getSuggestSetting", action, path, body, idno);
    }

    public void insertSuggest(String action, JSONObject body, String idno) {
        String path = "web-suggest/service/oauth_data/suggest/insert";
        postJsonWithToken("insertSuggest", action, path, body, idno);
    }

    /**
     * Same path as getSuggest, with the caller's tag instead of "getSuggest".
     */
    public void selectSuggest(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-suggest/service/oauth_data/suggest/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void insertSuggestRaw(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-suggest/service/oauth_data/suggest/insert";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
    /**
     * There is no fixed-tag counterpart for the suggest update endpoint; this is the only way to
     * reach it here.
     */
    public void updateSuggest(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-suggest/service/oauth_data/suggest/update";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void selectSuggestSetting(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-suggest/service/oauth_data/suggest_setting/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void insertSuggestSetting(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-suggest/service/oauth_data/suggest_setting/insert";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
    /**
     * The suggest_setting endpoint has select, insert and update here but no delete.
     */
    public void updateSuggestSetting(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-suggest/service/oauth_data/suggest_setting/update";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
}
