package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Every request except getTempOpnEdu goes through the token-bearing post with a domain.
 */
public class LeaveAgentService extends ApiRequester {
    public LeaveAgentService(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void getReqall(String tag, JSONObject params, String domain) {
        String url = "web-leave_agent/service/oauth_data/reqall/select";
        postJsonWithToken("getreqall", tag, url, params, domain);
    }

    public void getReqmemo(String tag, JSONObject params, String domain) {
        String url = "web-leave_agent/service/oauth_data/reqmemo/select";
        postJsonWithToken("getreqmemo", tag, url, params, domain);
    }

    /**
     * This request is sent without a token and takes no domain, unlike its siblings.
     */
    public void getTempOpnEdu(String tag, JSONObject params) {
        String url = "oauth_data/service/forall/temopn_edu/select";
        postJsonNoToken("gettemopnedu", tag, url, params);
    }

    public void getTempOpnOption(String tag, JSONObject params, String domain) {
        String url = "oauth_data/service/scss-app/temopnoption/select";
        postJsonWithToken("gettemopnoption", tag, url, params, domain);
    }

    public void insertReqall(String tag, JSONObject params, String domain) {
        String url = "web-leave_agent/service/oauth_data/reqall/insert";
        postJsonWithToken("insertreqall", tag, url, params, domain);
    }

    public void updateReqall(String tag, JSONObject params, String domain) {
        String url = "web-leave_agent/service/oauth_data/reqall/update";
        postJsonWithToken("updatereqall", tag, url, params, domain);
    }
}
