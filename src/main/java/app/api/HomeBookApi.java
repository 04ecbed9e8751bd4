/*
 * Wraps the web-clm2 endpoints for hmrply, text and hmbook records and the hmbook_temperature and
 * hmbook_medicine sub-records, each with its select, insert, update or delete paths. Most methods
 * fix the tag to their own method name. The last two take the tag from the caller and reuse paths
 * already bound above. Every call passes a token through one inherited post helper, and the class
 * keeps no state.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class HomeBookApi extends ApiRequester {
    public HomeBookApi(ApiCallback callback) {
        super(callback);
    }


    /**
     * In this class each fixed tag is a string equal to its method name. Renaming a method does
     * not rename its tag, so change the string too if the two must stay equal.
     */
    public void getHmrply(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmrply/select";
        postJsonWithToken("getHmrply", baseUrl, path, body, accessToken);
    }

    public void insertHmrply(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmrply/insert";
        postJsonWithToken("insertHmrply", baseUrl, path, body, accessToken);
    }

    public void updateHmrply(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmrply/update";
        postJsonWithToken("updateHmrply", baseUrl, path, body, accessToken);
    }

    public void deleteHmrply(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmrply/delete";
        postJsonWithToken("deleteHmrply", baseUrl, path, body, accessToken);
    }

    public void getText(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/text/select";
        postJsonWithToken("getText", baseUrl, path, body, accessToken);
    }

    public void insertText(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/text/insert";
        postJsonWithToken("insertText", baseUrl, path, body, accessToken);
    }

    public void getHomeBook(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook/select";
        postJsonWithToken("getHomeBook", baseUrl, path, body, accessToken);
    }

    public void insertHomeBook(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook/insert";
        postJsonWithToken("insertHomeBook", baseUrl, path, body, accessToken);
    }

    public void updateHomeBook(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook/update";
        postJsonWithToken("updateHomeBook", baseUrl, path, body, accessToken);
    }

    public void deleteHomeBook(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook/delete";
        postJsonWithToken("deleteHomeBook", baseUrl, path, body, accessToken);
    }

    public void getTemperature(String baseUrl, JSONObject body, String accessToken) {
        // Temperature records under hmbook_temperature get select, insert and delete paths in this
        // class.
        String path = "web-clm2/service/oauth_data/hmbook_temperature/select";
        postJsonWithToken("getTemperature", baseUrl, path, body, accessToken);
    }

    public void insertTemperature(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook_temperature/insert";
        postJsonWithToken("insertTemperature", baseUrl, path, body, accessToken);
    }

    public void deleteTemperature(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook_temperature/delete";
        postJsonWithToken("deleteTemperature", baseUrl, path, body, accessToken);
    }

    public void getMedicine(String baseUrl, JSONObject body, String accessToken) {
        // Medicine records under hmbook_medicine get all four: select, insert, update and delete.
        String path = "web-clm2/service/oauth_data/hmbook_medicine/select";
        postJsonWithToken("getMedicine", baseUrl, path, body, accessToken);
    }

    public void insertMedicine(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook_medicine/insert";
        postJsonWithToken("insertMedicine", baseUrl, path, body, accessToken);
    }

    public void updateMedicine(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook_medicine/update";
        postJsonWithToken("updateMedicine", baseUrl, path, body, accessToken);
    }

    public void deleteMedicine(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-clm2/service/oauth_data/hmbook_medicine/delete";
        postJsonWithToken("deleteMedicine", baseUrl, path, body, accessToken);
    }

    public void selectHmrplyInsert(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // Despite the select prefix in its name, this method posts to the same hmrply/insert path
        // as insertHmrply; only the tag differs, taken from actionName.
        String path = "web-clm2/service/oauth_data/hmrply/insert";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void selectHomeBook(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // Same hmbook/select path as getHomeBook, but with the caller's tag, so the same lookup
        // can be issued under different tags.
        String path = "web-clm2/service/oauth_data/hmbook/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

}
