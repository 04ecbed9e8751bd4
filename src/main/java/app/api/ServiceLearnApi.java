/*
 * Posts a token request with a caller-chosen name to the service_learn select path under
 * oauth_data/service/lsh.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Service Learning API.
 */
public class ServiceLearnApi extends ApiRequester {
    public ServiceLearnApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchServiceLearn(String tag, String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken(tag, baseUrl,
                "oauth_data/service/lsh/service_learn/select", params, accessToken);
    }
}
