/*
 * Wraps the announcement-push endpoints under web-annpush, with one method per endpoint. Every
 * method forwards a request name, the caller's base URL, a relative path, the params and, in most
 * cases, an access token to a helper inherited from ApiRequester. Select, insert, update and
 * delete calls post the params as a JSON body to service/oauth_data paths. The mylist and option
 * reads put the params into a Base64 query string on rest/oauth_data paths. The get_impt and
 * get_lib reads append a raw key to the path instead. Nothing here returns a value or keeps state
 * of its own.
 */
package app.api;

import android.util.Base64;

import com.android.volley.Request;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Announce Push API.
 */
public class AnnPushApi extends ApiRequester {
    /**
     * The callback is only handed to ApiRequester; this class declares no fields.
     */
    public AnnPushApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: insertManager */
    public void insertManager(String baseUrl, JSONObject params, String accessToken) {
        // Each token call here passes its arguments in the order name, base URL, path, params,
        // token, and every path is written without a leading slash.
        postJsonWithToken("insertManager", baseUrl,
                "web-annpush/service/oauth_data/manager/insert", params, accessToken);
    }

    /** Token: insertSubscribe */
    public void insertSubscribe(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("insertSubscribe", baseUrl,
                "web-annpush/service/oauth_data/subscribe/insert", params, accessToken);
    }

    /** Token: post_getEduAnnpush (edu_annpush select) */
    public void fetchEduAnnpush(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("post_getEduAnnpush", baseUrl,
                "web-annpush/service/oauth_data/edu_annpush/select", params, accessToken);
    }

    /** Token: edu_annpush update with a caller-given function name */
    public void updateEduAnnpush(String functionname, String baseUrl, JSONObject params, String accessToken) {
        // The request name comes from the caller, unlike the other edu_annpush calls, so the same
        // update path can be reached under several names.
        postJsonWithToken(functionname, baseUrl,
                "web-annpush/service/oauth_data/edu_annpush/update", params, accessToken);
    }

    public void updateManager(String baseUrl, JSONObject params, String accessToken) {
        // Manager records are read, inserted and updated through manager/select, manager/insert
        // and manager/update, each under its own fixed name.
        postJsonWithToken("updateManager", baseUrl,
                "web-annpush/service/oauth_data/manager/update", params, accessToken);
    }

    public void updateSubscribe(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("updateSubscribe", baseUrl,
                "web-annpush/service/oauth_data/subscribe/update", params, accessToken);
    }

    /** Token: deleteGroup */
    public void deleteGroup(String baseUrl, JSONObject params, String accessToken) {
        // This is the only delete in the class; group records are otherwise read with fetchGroup
        // and inserted with insertGroup.
        postJsonWithToken("deleteGroup", baseUrl,
                "web-annpush/service/oauth_data/group/delete", params, accessToken);
    }

    /** No-token: getEduAnnpush → web-annpush/rest/oauth_data/detail/mylist (params as URL-safe Base64) */
    public void fetchEduAnnpushList(String baseUrl, JSONObject params) {
        // Params travel as URL-safe Base64 in the query string (no line breaks, NO_WRAP); the
        // body is an empty object. getBytes uses the platform charset.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        // The body is an empty JSONObject, so the filters reach the server only through the query
        // string. For params {} the query is params=e30=, and the '=' padding stays because
        // NO_PADDING is not set.
        getWithQueryNoToken("getEduAnnpush", baseUrl,
                "web-annpush/rest/oauth_data/detail/mylist?" + query, new JSONObject());
    }

    /** Token: getEduAnnpush → web-annpush/rest/oauth_data/detail/mylist */
    public void fetchEduAnnpushListAsync(String baseUrl, JSONObject params, String accessToken) {
        // This uses the same encoding as fetchEduAnnpushList. URL_SAFE puts '-' and '_' where
        // standard Base64 would use '+' and '/'.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        // Same name and path as fetchEduAnnpushList; the only difference is that the access token
        // is passed and getWithQuery is used instead of getWithQueryNoToken.
        getWithQuery("getEduAnnpush", baseUrl,
                "web-annpush/rest/oauth_data/detail/mylist?" + query, new JSONObject(), accessToken);
    }

    /** Token: getGroup */
    public void fetchGroup(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getGroup", baseUrl,
                "web-annpush/service/oauth_data/group/select", params, accessToken);
    }

    /** Token: getIssueLib */
    public void fetchIssueLib(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getIssueLib", baseUrl,
                "web-annpush/service/oauth_data/issue/select", params, accessToken);
    }

    /** Token: getManager */
    public void fetchManager(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getManager", baseUrl,
                "web-annpush/service/oauth_data/manager/select", params, accessToken);
    }

    /** Token: getOpnImpts → web-annpush/rest/oauth_data/sent_to_announce/get_impt/{key} */
    public void fetchOpnImpts(String baseUrl, String key, String accessToken) {
        // The key is appended to the path without encoding, so it must already be path-safe. The
        // final argument GET selects a mode in requestJsonResponse.
        requestJsonResponse("getOpnImpts", baseUrl,
                "web-annpush/rest/oauth_data/sent_to_announce/get_impt/" + key,
                new JSONObject(), accessToken, Request.Method.GET);
    }

    /** Token: getOpnLibs → web-annpush/rest/oauth_data/sent_to_announce/get_lib/{key} */
    public void fetchOpnLibs(String baseUrl, String key, String accessToken) {
        // Same pattern as fetchOpnImpts: raw key in the path, empty body and GET.
        requestJsonResponse("getOpnLibs", baseUrl,
                "web-annpush/rest/oauth_data/sent_to_announce/get_lib/" + key,
                new JSONObject(), accessToken, Request.Method.GET);
    }

    /** Token: getOption → web-annpush/rest/oauth_data/option */
    public void fetchOption(String baseUrl, JSONObject params, String accessToken) {
        // option is the only rest/oauth_data read in this class without a no-token twin; its
        // params are encoded the same way as the mylist reads.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQuery("getOption", baseUrl,
                "web-annpush/rest/oauth_data/option?" + query, new JSONObject(), accessToken);
    }

    /** Token: getSubscribe */
    public void fetchSubscribe(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getSubscribe", baseUrl,
                "web-annpush/service/oauth_data/subscribe/select", params, accessToken);
    }

    /** No-token: getchannel → web-annpush/rest/oauth_data/channel/mylist */
    public void fetchChannelList(String baseUrl, JSONObject params) {
        // The encoding and the empty body match fetchEduAnnpushList; only the name getchannel and
        // the channel/mylist path differ.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQueryNoToken("getchannel", baseUrl,
                "web-annpush/rest/oauth_data/channel/mylist?" + query, new JSONObject());
    }

    /** Token: getchannel → web-annpush/rest/oauth_data/channel/mylist */
    public void fetchChannelListAsync(String baseUrl, JSONObject params, String accessToken) {
        // Token counterpart of fetchChannelList, with the same name and path.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQuery("getchannel", baseUrl,
                "web-annpush/rest/oauth_data/channel/mylist?" + query, new JSONObject(), accessToken);
    }

    /** No-token: getissue → web-annpush/rest/oauth_data/issue/mylist */
    public void fetchIssueList(String baseUrl, JSONObject params) {
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        // Unlike the detail and channel lists, the params are sent twice: encoded in the query and
        // again as the body object.
        getWithQueryNoToken("getissue", baseUrl,
                "web-annpush/rest/oauth_data/issue/mylist?" + query, params);
    }

    /** Token: getissue → web-annpush/rest/oauth_data/issue/mylist */
    public void fetchIssueListAsync(String baseUrl, JSONObject params, String accessToken) {
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        // Like fetchIssueList, this token variant passes params as the body rather than an empty
        // object.
        getWithQuery("getissue", baseUrl,
                "web-annpush/rest/oauth_data/issue/mylist?" + query, params, accessToken);
    }

    /** Token: insertEduAnnpush */
    public void insertEduAnnpush(String baseUrl, JSONObject params, String accessToken) {
        // edu_annpush records are inserted here, read with fetchEduAnnpush and updated with
        // updateEduAnnpush, all on service/oauth_data paths.
        postJsonWithToken("insertEduAnnpush", baseUrl,
                "web-annpush/service/oauth_data/edu_annpush/insert", params, accessToken);
    }

    /** Token: insertGroup */
    public void insertGroup(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("insertGroup", baseUrl,
                "web-annpush/service/oauth_data/group/insert", params, accessToken);
    }
}
