/*
 * Wraps the bigdata paths under oauth_data/service/bigdata, each as a token-bearing JSON post.
 * group has select and insert calls, group_rel has insert, update and delete calls, dw_query_def
 * supplies the library read, and data_process is read under a name the caller chooses.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * BigData Exchange API.
 */
public class BigdataApi extends ApiRequester {
    public BigdataApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: deleteBigdataGroupRel */
    public void deleteBigdataGroupRel(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("deleteBigdataGroupRel", baseUrl,
                "oauth_data/service/bigdata/group_rel/delete", params, accessToken);
    }

    /** Token: data_process select */
    public void fetchDataProcess(String functionName, String baseUrl, JSONObject params, String accessToken) {
        // This is the only method here whose name comes from the caller, so the one data_process
        // path can serve several named requests.
        postJsonWithToken(functionName, baseUrl,
                "oauth_data/service/bigdata/data_process/select", params, accessToken);
    }

    /** Token: getBigdataGroup */
    public void fetchBigdataGroup(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getBigdataGroup", baseUrl,
                "oauth_data/service/bigdata/group/select", params, accessToken);
    }

    /** Token: getBigdataLib */
    public void fetchBigdataLib(String baseUrl, JSONObject params, String accessToken) {
        // getBigdataLib reads from dw_query_def; the request name and the path use different
        // words.
        postJsonWithToken("getBigdataLib", baseUrl,
                "oauth_data/service/bigdata/dw_query_def/select", params, accessToken);
    }

    /** Token: insertBigdataGroup */
    public void insertBigdataGroup(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("insertBigdataGroup", baseUrl,
                "oauth_data/service/bigdata/group/insert", params, accessToken);
    }

    /** Token: insertBigdataGroupRel */
    public void insertBigdataGroupRel(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("insertBigdataGroupRel", baseUrl,
                "oauth_data/service/bigdata/group_rel/insert", params, accessToken);
    }

    /** Token: updateBigdataGroupRel */
    public void updateBigdataGroupRel(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("updateBigdataGroupRel", baseUrl,
                "oauth_data/service/bigdata/group_rel/update", params, accessToken);
    }
}
