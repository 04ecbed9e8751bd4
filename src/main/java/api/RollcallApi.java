/*
 * A thin request wrapper: updaterollcall posts the given JSON body with the access token to the
 * roll-call update path, and the reply returns to the ApiCallback under the name "updaterollcall",
 * which the calling screen must switch on.
 */
package api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * The roll-call update of the activity statistics screen: posts the students' new roll-call
 * status to the same roll-call service as the lesson roll call, through postJsonWithToken.
 */
public class RollcallApi extends ApiRequester {

    public RollcallApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void updaterollcall(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("updaterollcall", baseUrl, "oauth_data/service/web-stdchk/rollcall/update", jsonObject, accessToken);
    }
}
