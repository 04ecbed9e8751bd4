/*
 * Posts the caller's JSON and token to the scss-app parrel select path under the name "getParrel"
 * via the inherited postJsonWithToken.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class ParrelApi extends ApiRequester {
    public ParrelApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void getParrel(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/scss-app/parrel/select";
        postJsonWithToken("getParrel", baseUrl, path, json, accessToken);
    }
}
