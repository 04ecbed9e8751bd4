package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Both methods share the function name "getSemesterStdDetail", so a callback cannot tell them
 * apart by name.
 */
public class SemesterDetailApi extends ApiRequester {
    public SemesterDetailApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchSemesterStdDetail(String tag, JSONObject params, String token) {
        postJsonWithToken("getSemesterStdDetail", tag,
                "oauth_data/service/web-rew_pun/semester_std_detail/select", params, token);
    }

    /**
     * Same resource with the path segments in the other order; only the path differs from the
     * method above.
     */
    public void fetchSemesterStdDetailAltPath(String tag, JSONObject params, String token) {
        postJsonWithToken("getSemesterStdDetail", tag,
                "web-rew_pun/service/oauth_data/semester_std_detail/select", params, token);
    }
}
