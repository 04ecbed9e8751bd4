package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Award Module API.
 */
public class AwardApi extends ApiRequester {
    /**
     * Function names use the awrd_ prefix.
     */
    public AwardApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: awrdappunit_select */
    public void fetchAwardAppUnit(String tag, JSONObject params, String token) {
        postJsonWithToken("awrdappunit_select", tag,
                "oauth_data/service/web-awrd/awrdappunit/select", params, token);
    }

    /** Token: awrdappunit_select2 */
    public void fetchAwardAppUnitAlt(String tag, JSONObject params, String token) {
        // Posts to the same path as fetchAwardAppUnit; only the name "awrdappunit_select2"
        // differs, so callbacks can route two kinds of result.
        postJsonWithToken("awrdappunit_select2", tag,
                "oauth_data/service/web-awrd/awrdappunit/select", params, token);
    }

    /** Token: awrd_lib */
    public void fetchAwardLib(String tag, JSONObject params, String token) {
        postJsonWithToken("awrd_lib", tag,
                "oauth_data/service/web-awrd/awrd_lib/select", params, token);
    }

    /** Token: awrd_resn */
    public void fetchAwardReason(String tag, JSONObject params, String token) {
        postJsonWithToken("awrd_resn", tag,
                "oauth_data/service/web-awrd/awrd_resn/select", params, token);
    }

    /** Token: awrdappunit_insert */
    public void insertAwardAppUnit(String tag, JSONObject params, String token) {
        postJsonWithToken("awrdappunit_insert", tag,
                "oauth_data/service/web-awrd/awrdappunit/insert", params, token);
    }

    /** Token: awrd_all_data */
    public void fetchAllAwardData(String tag, JSONObject params, String token) {
        // The name "awrd_all_data" maps to the awrd_wholestd path, not to one named after it.
        postJsonWithToken("awrd_all_data", tag,
                "oauth_data/service/web-awrd/awrd_wholestd/select", params, token);
    }

    /** Token: awrdappunit_update */
    public void updateAwardAppUnit(String tag, JSONObject params, String token) {
        postJsonWithToken("awrdappunit_update", tag,
                "oauth_data/service/web-awrd/awrdappunit/update", params, token);
    }
}
