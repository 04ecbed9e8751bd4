package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Mixes token calls with no-token calls to a shared announce endpoint.
 */
public class AnnounceApi extends ApiRequester {
    public AnnounceApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchAnnounceList(String tag, JSONObject params, String token) {
        postJsonWithToken("getAnnounceList", tag,
                "web-announce/service/oauth_data/temopn/select", params, token);
    }

    public void fetchImpType(String tag, JSONObject params, String token) {
        postJsonWithToken("getImpType", tag,
                "web-announce/service/oauth_data/temopn_lib/select", params, token);
    }

    /**
     * The caller's tag comes first here, unlike fetchServerAnnounce, which fixes the name and
     * passes the tag second.
     */
    public void postAnnounce(String tag, String functionName, JSONObject params) {
        postJsonNoToken(tag, functionName,"web-app_program/rest/service/announce", params);
    }

    /** No-token: getServerAnnounce → same server-wide endpoint as postAnnounce */
    public void fetchServerAnnounce(String tag, JSONObject params) {
        postJsonNoToken("getServerAnnounce", tag,
                "web-app_program/rest/service/announce", params);
    }
}
