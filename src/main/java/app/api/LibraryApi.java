package app.api;

import android.content.Context;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * The callback passed in is also cast to Context, so it must be a Context, or construction throws
 * ClassCastException.
 */
public class LibraryApi extends ApiRequester {
    Context context2;

    public LibraryApi(ApiCallback apiCallback) {
        super(apiCallback);
        context2 = (Context) apiCallback;
    }

    /**
     * One entry point for both reading and writing app paths, chosen from the body's "path" value.
     */
    public void queryOrUpdateAppPath(String apiName, String authToken, JSONObject json, String tag) {
        String url;
        // Any "path" containing "select" anywhere picks the select path, and every other value,
        // including a missing key (optString gives ""), picks update.
        if (json.optString("path").contains("select")) {
            url = "web-national_lib/service/oauth_data/app_path/select";
        } else {
            url = "web-national_lib/service/oauth_data/app_path/update";
        }
        // The json is sent unchanged, including the "path" field that chose the url.
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getBookMemo(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-library/book/select";
        postJsonWithToken("getBookMemo", authToken, url, json, tag);
    }

    public void selectLibraryPhoto(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-national_lib/service/oauth_data/l_photo/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getLibraryDegree(String authToken, JSONObject json, String tag) {
        String url = "web-national_lib/service/oauth_data/degree/select";
        postJsonWithToken("getLibraryDegree", authToken, url, json, tag);
    }

    public void getOverdue(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-library/overdue/select";
        postJsonWithToken("getOverdue", authToken, url, json, tag);
    }

    public void getRecord(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-library/record/select";
        postJsonWithToken("getRecord", authToken, url, json, tag);
    }

    public void insertOverdueNotification(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-library/overdue/insert";
        // The overdue insert reports under the plain name "notification".
        postJsonWithToken("notification", authToken, url, json, tag);
    }
}
