/*
 * Issues leave-agent requests: reads and writes of reqall, reads of reqmemo, and two temopn
 * lookups. Each method picks a path and a lowercase key and calls an inherited post helper with
 * the caller's base URL and params, adding the access token where the method takes one.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Every request except getTempOpnEdu goes through the token-bearing post.
 */
public class LeaveAgentService extends ApiRequester {
    public LeaveAgentService(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void getReqall(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-leave_agent/service/oauth_data/reqall/select";
        postJsonWithToken("getreqall", baseUrl, path, params, accessToken);
    }

    public void getReqmemo(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-leave_agent/service/oauth_data/reqmemo/select";
        postJsonWithToken("getreqmemo", baseUrl, path, params, accessToken);
    }

    /**
     * This request is sent without a token and takes none, unlike its siblings.


     */
    public void getTempOpnEdu(String baseUrl, JSONObject params) {
        // Unlike the reqall and reqmemo paths, this one lies under oauth_data/service/forall
        // rather than web-leave_agent.
        String path = "oauth_data/service/forall/temopn_edu/select";
        postJsonNoToken("gettemopnedu", baseUrl, path, params);
    }

    public void getTempOpnOption(String baseUrl, JSONObject params, String accessToken) {
        // This path is also outside web-leave_agent, under oauth_data/service/scss-app, but unlike
        // getTempOpnEdu it still sends the token.
        String path = "oauth_data/service/scss-app/temopnoption/select";
        postJsonWithToken("gettemopnoption", baseUrl, path, params, accessToken);
    }

    public void insertReqall(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-leave_agent/service/oauth_data/reqall/insert";
        postJsonWithToken("insertreqall", baseUrl, path, params, accessToken);
    }

    /**
     * Insert and update share the reqall prefix and differ only in the last path segment and the
     * key.
     */
    public void updateReqall(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-leave_agent/service/oauth_data/reqall/update";
        postJsonWithToken("updatereqall", baseUrl, path, params, accessToken);
    }
}
