package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Album and photo calls each cover select, insert, update and delete against two resource paths.
 */
public class PhotoMgtApi extends ApiRequester {

    public PhotoMgtApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void deleteAlbum(String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_album/delete";
        postJsonWithToken("deleteAlbum", authToken, url, json, tag);
    }

    public void deletePhoto(String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_operation/delete";
        postJsonWithToken("deletePhoto", authToken, url, json, tag);
    }

    public void getAlbum(String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_album/select";
        postJsonWithToken("getAlbum", authToken, url, json, tag);
    }

    /**
     * The caller chooses the api name, so several screens can share this select and still tell
     * their responses apart.
     */
    public void getPhoto(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_operation/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void insertAlbum(String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_album/insert";
        postJsonWithToken("insertAlbum", authToken, url, json, tag);
    }

    public void insertPhoto(String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_operation/insert";
        postJsonWithToken("insertPhoto", authToken, url, json, tag);
    }

    public void updateAlbum(String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_album/update";
        postJsonWithToken("updateAlbum", authToken, url, json, tag);
    }

    /**
     * Takes the api name from the caller like getPhoto, unlike the album calls, which use fixed
     * names.
     */
    public void updatePhoto(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-photomgt/service/oauth_data/photo_operation/update";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }
}
