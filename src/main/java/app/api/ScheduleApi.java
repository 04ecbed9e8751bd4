/*
 * Binds the web-ical scadat2/select endpoint twice, under the tags "scadat" and "searchDailymgt";
 * both post the caller's body with the token.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class ScheduleApi extends ApiRequester {
    public ScheduleApi(ApiCallback callback) {
        super(callback);
    }

    public void getScadat(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-ical/service/oauth_data/scadat2/select";
        postJsonWithToken("scadat", baseUrl, path, body, accessToken);
    }

    public void searchDailyMgt(String baseUrl, JSONObject body, String accessToken) {
        // Same path as getScadat, so only the tag differs; it is spelled searchDailymgt with a
        // lowercase m.
        String path = "web-ical/service/oauth_data/scadat2/select";
        postJsonWithToken("searchDailymgt", baseUrl, path, body, accessToken);
    }
}
