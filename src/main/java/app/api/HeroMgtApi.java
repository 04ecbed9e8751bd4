/*
 * Posts a token request with a caller-chosen name to the yl_nsrvhro select path under web-heromgt,
 * through the inherited ApiRequester helper.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class HeroMgtApi extends ApiRequester {
    public HeroMgtApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchNsrvHro(String tag, String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken(tag, baseUrl,
                "web-heromgt/service/oauth_data/yl_nsrvhro/select", params, accessToken);
    }
}
