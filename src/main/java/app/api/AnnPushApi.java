package app.api;

import android.util.Base64;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Announce Push API.
 */
public class AnnPushApi extends ApiRequester {
    /**
     * The mylist, option and sent_to_announce calls use GET or a generic request; the rest use
     * POST.
     */
    public AnnPushApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: insertManager */
    public void insertManager(String tag, JSONObject params, String token) {
        postJsonWithToken("insertManager", tag,
                "web-annpush/service/oauth_data/manager/insert", params, token);
    }

    /** Token: insertSubscribe */
    public void insertSubscribe(String tag, JSONObject params, String token) {
        postJsonWithToken("insertSubscribe", tag,
                "web-annpush/service/oauth_data/subscribe/insert", params, token);
    }

    /** Token: post_getEduAnnpush (edu_annpush select) */
    public void fetchEduAnnpush(String tag, JSONObject params, String token) {
        postJsonWithToken("post_getEduAnnpush", tag,
                "web-annpush/service/oauth_data/edu_annpush/select", params, token);
    }

    /** Token: edu_annpush update with a caller-given function name */
    public void updateEduAnnpush(String functionname, String tag, JSONObject params, String token) {
        // The function name is given by the caller and comes first, unlike the fixed-name methods.
        postJsonWithToken(functionname, tag,
                "web-annpush/service/oauth_data/edu_annpush/update", params, token);
    }

    public void updateManager(String tag, JSONObject params, String token) {
        postJsonWithToken("updateManager", tag,
                "web-annpush/service/oauth_data/manager/update", params, token);
    }

    public void updateSubscribe(String tag, JSONObject params, String token) {
        postJsonWithToken("updateSubscribe", tag,
                "web-annpush/service/oauth_data/subscribe/update", params, token);
    }

    /** Token: deleteGroup */
    public void deleteGroup(String tag, JSONObject params, String token) {
        postJsonWithToken("deleteGroup", tag,
                "web-annpush/service/oauth_data/group/delete", params, token);
    }

    /** No-token: getEduAnnpush → web-annpush/rest/oauth_data/detail/mylist (params as URL-safe Base64) */
    public void fetchEduAnnpushList(String tag, JSONObject params) {
        // Params travel as URL-safe Base64 in the query string (no line breaks, NO_WRAP); the
        // body is an empty object. getBytes uses the platform charset.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQueryNoToken("getEduAnnpush", tag,
                "web-annpush/rest/oauth_data/detail/mylist?" + query, new JSONObject());
    }

    /** Token: getEduAnnpush → web-annpush/rest/oauth_data/detail/mylist */
    public void fetchEduAnnpushListAsync(String tag, JSONObject params, String token) {
        // Same query as fetchEduAnnpushList, but sent with the token.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQuery("getEduAnnpush", tag,
                "web-annpush/rest/oauth_data/detail/mylist?" + query, new JSONObject(), token);
    }

    /** Token: getGroup */
    public void fetchGroup(String tag, JSONObject params, String token) {
        postJsonWithToken("getGroup", tag,
                "web-annpush/service/oauth_data/group/select", params, token);
    }

    /** Token: getIssueLib */
    public void fetchIssueLib(String tag, JSONObject params, String token) {
        postJsonWithToken("getIssueLib", tag,
                "web-annpush/service/oauth_data/issue/select", params, token);
    }

    /** Token: getManager */
    public void fetchManager(String tag, JSONObject params, String token) {
        postJsonWithToken("getManager", tag,
                "web-annpush/service/oauth_data/manager/select", params, token);
    }

    /** Token: getOpnImpts → web-annpush/rest/oauth_data/sent_to_announce/get_impt/{key} */
    public void fetchOpnImpts(String tag, String key, String token) {
        // The key is appended to the path without encoding, so it must already be path-safe. The
        // final argument 0 selects a mode in requestJsonResponse.
        requestJsonResponse("getOpnImpts", tag,
                "web-annpush/rest/oauth_data/sent_to_announce/get_impt/" + key,
                new JSONObject(), token, 0);
    }

    /** Token: getOpnLibs → web-annpush/rest/oauth_data/sent_to_announce/get_lib/{key} */
    public void fetchOpnLibs(String tag, String key, String token) {
        // Same pattern as fetchOpnImpts: raw key in the path, empty body and mode 0.
        requestJsonResponse("getOpnLibs", tag,
                "web-annpush/rest/oauth_data/sent_to_announce/get_lib/" + key,
                new JSONObject(), token, 0);
    }

    /** Token: getOption → web-annpush/rest/oauth_data/option */
    public void fetchOption(String tag, JSONObject params, String token) {
        // Only a token variant exists for the option query.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQuery("getOption", tag,
                "web-annpush/rest/oauth_data/option?" + query, new JSONObject(), token);
    }

    /** Token: getSubscribe */
    public void fetchSubscribe(String tag, JSONObject params, String token) {
        postJsonWithToken("getSubscribe", tag,
                "web-annpush/service/oauth_data/subscribe/select", params, token);
    }

    /** No-token: getchannel → web-annpush/rest/oauth_data/channel/mylist */
    public void fetchChannelList(String tag, JSONObject params) {
        // The query is built the same way as fetchEduAnnpushList; only the path and function name
        // differ.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQueryNoToken("getchannel", tag,
                "web-annpush/rest/oauth_data/channel/mylist?" + query, new JSONObject());
    }

    /** Token: getchannel → web-annpush/rest/oauth_data/channel/mylist */
    public void fetchChannelListAsync(String tag, JSONObject params, String token) {
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQuery("getchannel", tag,
                "web-annpush/rest/oauth_data/channel/mylist?" + query, new JSONObject(), token);
    }

    /** No-token: getissue → web-annpush/rest/oauth_data/issue/mylist */
    public void fetchIssueList(String tag, JSONObject params) {
        // Unlike the other mylist calls, the raw params also go as the body, so the data is sent
        // twice.
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQueryNoToken("getissue", tag,
                "web-annpush/rest/oauth_data/issue/mylist?" + query, params);
    }

    /** Token: getissue → web-annpush/rest/oauth_data/issue/mylist */
    public void fetchIssueListAsync(String tag, JSONObject params, String token) {
        String query = "params=" + new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        // Sends params both as the Base64 query and as the body, like fetchIssueList.
        getWithQuery("getissue", tag,
                "web-annpush/rest/oauth_data/issue/mylist?" + query, params, token);
    }

    /** Token: insertEduAnnpush */
    public void insertEduAnnpush(String tag, JSONObject params, String token) {
        postJsonWithToken("insertEduAnnpush", tag,
                "web-annpush/service/oauth_data/edu_annpush/insert", params, token);
    }

    /** Token: insertGroup */
    public void insertGroup(String tag, JSONObject params, String token) {
        postJsonWithToken("insertGroup", tag,
                "web-annpush/service/oauth_data/group/insert", params, token);
    }
}
