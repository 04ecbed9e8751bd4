/*
 * Reads semester_std_detail under the name getSemesterStdDetail through either of two path
 * layouts, oauth_data/service/web-rew_pun or web-rew_pun/service/oauth_data, each with a token.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class SemesterDetailApi extends ApiRequester {
    public SemesterDetailApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchSemesterStdDetail(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getSemesterStdDetail", baseUrl,
                "oauth_data/service/web-rew_pun/semester_std_detail/select", params, accessToken);
    }

    /**
     * Uses the same name as fetchSemesterStdDetail, so only the path tells the two calls apart.
     */
    public void fetchSemesterStdDetailAltPath(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getSemesterStdDetail", baseUrl,
                "web-rew_pun/service/oauth_data/semester_std_detail/select", params, accessToken);
    }
}
