/*
 * Wraps the award module paths under oauth_data/service/web-awrd, each as a token-bearing JSON
 * post with a fixed request name. awrdappunit has select, insert and update calls, while awrd_lib,
 * awrd_resn and awrd_wholestd are only read.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Award Module API.
 */
public class AwardApi extends ApiRequester {
    public AwardApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: awrdappunit_select */
    public void fetchAwardAppUnit(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("awrdappunit_select", baseUrl,
                "oauth_data/service/web-awrd/awrdappunit/select", params, accessToken);
    }

    /** Token: awrdappunit_select2 */
    public void fetchAwardAppUnitAlt(String baseUrl, JSONObject params, String accessToken) {
        // Posts to the same path as fetchAwardAppUnit; only the request name awrdappunit_select2
        // differs.
        postJsonWithToken("awrdappunit_select2", baseUrl,
                "oauth_data/service/web-awrd/awrdappunit/select", params, accessToken);
    }

    /** Token: awrd_lib */
    public void fetchAwardLib(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("awrd_lib", baseUrl,
                "oauth_data/service/web-awrd/awrd_lib/select", params, accessToken);
    }

    /** Token: awrd_resn */
    public void fetchAwardReason(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("awrd_resn", baseUrl,
                "oauth_data/service/web-awrd/awrd_resn/select", params, accessToken);
    }

    /** Token: awrdappunit_insert */
    public void insertAwardAppUnit(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("awrdappunit_insert", baseUrl,
                "oauth_data/service/web-awrd/awrdappunit/insert", params, accessToken);
    }

    /** Token: awrd_all_data */
    public void fetchAllAwardData(String baseUrl, JSONObject params, String accessToken) {
        // The name awrd_all_data maps to the awrd_wholestd path, not to a path named after it.
        postJsonWithToken("awrd_all_data", baseUrl,
                "oauth_data/service/web-awrd/awrd_wholestd/select", params, accessToken);
    }

    /** Token: awrdappunit_update */
    public void updateAwardAppUnit(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("awrdappunit_update", baseUrl,
                "oauth_data/service/web-awrd/awrdappunit/update", params, accessToken);
    }
}
