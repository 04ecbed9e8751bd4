/*
 * Manages photo albums and the photos in them, with insert, select, update and delete for each.
 * Every method posts the caller's JSON and token to a fixed web-photomgt path through the
 * inherited postJsonWithToken. Album calls use photo_album paths and photo calls use
 * photo_operation paths. getPhoto and updatePhoto take the name from the caller, while the rest
 * fix it to the method name.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class PhotoMgtApi extends ApiRequester {

    public PhotoMgtApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Posts to photo_album/delete; deletePhoto uses photo_operation instead.
     */
    public void deleteAlbum(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_album/delete";
        postJsonWithToken("deleteAlbum", baseUrl, path, json, accessToken);
    }

    public void deletePhoto(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_operation/delete";
        postJsonWithToken("deletePhoto", baseUrl, path, json, accessToken);
    }

    public void getAlbum(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_album/select";
        postJsonWithToken("getAlbum", baseUrl, path, json, accessToken);
    }

    /**
     * The only select here whose name is chosen by the caller.
     */
    public void getPhoto(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_operation/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void insertAlbum(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_album/insert";
        postJsonWithToken("insertAlbum", baseUrl, path, json, accessToken);
    }

    public void insertPhoto(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_operation/insert";
        postJsonWithToken("insertPhoto", baseUrl, path, json, accessToken);
    }

    public void updateAlbum(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_album/update";
        postJsonWithToken("updateAlbum", baseUrl, path, json, accessToken);
    }

    /**
     * Unlike updateAlbum, the name passed on comes from the caller.
     */
    public void updatePhoto(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-photomgt/service/oauth_data/photo_operation/update";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }
}
