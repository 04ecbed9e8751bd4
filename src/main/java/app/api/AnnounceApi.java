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

    public void fetchAnnounceList(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getAnnounceList", baseUrl,
                "web-announce/service/oauth_data/temopn/select", params, accessToken);
    }

    public void fetchImpType(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getImpType", baseUrl,
                "web-announce/service/oauth_data/temopn_lib/select", params, accessToken);
    }

    /**
     * The caller's tag comes first here, unlike fetchServerAnnounce, which fixes the name and
     * passes the base URL second.

     */
    public void postAnnounce(String tag, String baseUrl, JSONObject params) {
        postJsonNoToken(tag, baseUrl,"web-app_program/rest/service/announce", params);
    }

    /** No-token: getServerAnnounce → same server-wide endpoint as postAnnounce */
    public void fetchServerAnnounce(String baseUrl, JSONObject params) {
        postJsonNoToken("getServerAnnounce", baseUrl,
                "web-app_program/rest/service/announce", params);
    }
}
