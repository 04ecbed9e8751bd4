/*
 * Posts library requests, covering the app path, book memo, photos, degree, overdue items and
 * borrowing records, through the inherited postJsonWithToken with fixed paths. Paths come from two
 * prefixes: web-national_lib/service/oauth_data and oauth_data/service/web-library. One method
 * chooses its path from the request body itself. The constructor casts the callback to an Android
 * Context, so the object passed in must implement both types, or construction throws a
 * ClassCastException.
 */
package app.api;

import android.content.Context;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class LibraryApi extends ApiRequester {
    /**
     * The same object as the constructor's callback, held as a Context.
     */
    Context callbackContext;

    public LibraryApi(ApiCallback apiCallback) {
        super(apiCallback);
        callbackContext = (Context) apiCallback;
    }

    public void queryOrUpdateAppPath(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path;
        // Any "path" value containing "select" anywhere chooses the select endpoint, and
        // everything else chooses update. For example, "select_all" selects and "save" updates; a
        // missing key gives "" from optString and so also updates.
        if (json.optString("path").contains("select")) {
            path = "web-national_lib/service/oauth_data/app_path/select";
        } else {
            path = "web-national_lib/service/oauth_data/app_path/update";
        }
        // The json is sent unchanged, including the "path" field that chose it.
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getBookMemo(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-library/book/select";
        postJsonWithToken("getBookMemo", baseUrl, path, json, accessToken);
    }

    public void selectLibraryPhoto(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-national_lib/service/oauth_data/l_photo/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getLibraryDegree(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-national_lib/service/oauth_data/degree/select";
        postJsonWithToken("getLibraryDegree", baseUrl, path, json, accessToken);
    }

    public void getOverdue(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-library/overdue/select";
        postJsonWithToken("getOverdue", baseUrl, path, json, accessToken);
    }

    public void getRecord(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-library/record/select";
        postJsonWithToken("getRecord", baseUrl, path, json, accessToken);
    }

    /**
     * Posts to overdue/insert under the fixed name "notification".
     */
    public void insertOverdueNotification(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-library/overdue/insert";
        postJsonWithToken("notification", baseUrl, path, json, accessToken);
    }
}
