/*
 * Posts token requests with caller-chosen names to the onlinepaper and statistic select paths
 * under web-scoremgt, each through the inherited ApiRequester helper.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Argument order here is (tag, baseUrl), passed straight through in the order the requester

 * expects.
 */
public class ScoreMgtApi2 extends ApiRequester {
    public ScoreMgtApi2(ApiCallback callback) {
        super(callback);
    }

    public void fetchOnlinePaper(String tag, String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken(tag, baseUrl,
                "web-scoremgt/service/oauth_data/onlinepaper/select", params, accessToken);
    }

    public void fetchStatistic(String tag, String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken(tag, baseUrl,
                "web-scoremgt/service/oauth_data/statistic/select", params, accessToken);
    }
}
