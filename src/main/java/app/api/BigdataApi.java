package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * BigData Exchange API.
 */
public class BigdataApi extends ApiRequester {
    /**
     * All calls need a token. Group relations have insert, update and delete calls; groups have
     * only insert and select.
     */
    public BigdataApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: deleteBigdataGroupRel */
    public void deleteBigdataGroupRel(String tag, JSONObject params, String token) {
        // Deleting a relation leaves the group record in place; no group delete call exists here.
        postJsonWithToken("deleteBigdataGroupRel", tag,
                "oauth_data/service/bigdata/group_rel/delete", params, token);
    }

    /** Token: data_process select */
    public void fetchDataProcess(String functionName, String tag, JSONObject params, String token) {
        // The function name is given by the caller and comes first.
        postJsonWithToken(functionName, tag,
                "oauth_data/service/bigdata/data_process/select", params, token);
    }

    /** Token: getBigdataGroup */
    public void fetchBigdataGroup(String tag, JSONObject params, String token) {
        postJsonWithToken("getBigdataGroup", tag,
                "oauth_data/service/bigdata/group/select", params, token);
    }

    /** Token: getBigdataLib */
    public void fetchBigdataLib(String tag, JSONObject params, String token) {
        // "getBigdataLib" reads the dw_query_def resource.
        postJsonWithToken("getBigdataLib", tag,
                "oauth_data/service/bigdata/dw_query_def/select", params, token);
    }

    /** Token: insertBigdataGroup */
    public void insertBigdataGroup(String tag, JSONObject params, String token) {
        postJsonWithToken("insertBigdataGroup", tag,
                "oauth_data/service/bigdata/group/insert", params, token);
    }

    /** Token: insertBigdataGroupRel */
    public void insertBigdataGroupRel(String tag, JSONObject params, String token) {
        postJsonWithToken("insertBigdataGroupRel", tag,
                "oauth_data/service/bigdata/group_rel/insert", params, token);
    }

    /** Token: updateBigdataGroupRel */
    public void updateBigdataGroupRel(String tag, JSONObject params, String token) {
        postJsonWithToken("updateBigdataGroupRel", tag,
                "oauth_data/service/bigdata/group_rel/update", params, token);
    }
}
