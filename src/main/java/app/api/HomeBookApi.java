package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Each record type has select, insert, update and delete calls, each with its own fixed tag.
 * Temperature has no update call here.
 */
public class HomeBookApi extends ApiRequester {
    public HomeBookApi(ApiCallback callback) {
        super(callback);
    }


    /**
     * The tag matches the method name, which the callback can use to tell apart replies from this
     * class.
     */
    public void getHmrply(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmrply/select";
        postJsonWithToken("getHmrply", action, path, body, idno);
    }

    public void insertHmrply(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmrply/insert";
        postJsonWithToken("insertHmrply", action, path, body, idno);
    }

    public void updateHmrply(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmrply/update";
        postJsonWithToken("updateHmrply", action, path, body, idno);
    }

    public void deleteHmrply(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmrply/delete";
        postJsonWithToken("deleteHmrply", action, path, body, idno);
    }

    public void getText(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/text/select";
        postJsonWithToken("getText", action, path, body, idno);
    }

    public void insertText(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/text/insert";
        postJsonWithToken("insertText", action, path, body, idno);
    }

    public void getHomeBook(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook/select";
        postJsonWithToken("getHomeBook", action, path, body, idno);
    }

    public void insertHomeBook(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook/insert";
        postJsonWithToken("insertHomeBook", action, path, body, idno);
    }

    public void updateHomeBook(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook/update";
        postJsonWithToken("updateHomeBook", action, path, body, idno);
    }

    public void deleteHomeBook(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook/delete";
        postJsonWithToken("deleteHomeBook", action, path, body, idno);
    }

    /**
     * Temperature and medicine records have their own endpoints under the hmbook_ prefix.
     */
    public void getTemperature(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook_temperature/select";
        postJsonWithToken("getTemperature", action, path, body, idno);
    }

    public void insertTemperature(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook_temperature/insert";
        postJsonWithToken("insertTemperature", action, path, body, idno);
    }

    public void deleteTemperature(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook_temperature/delete";
        postJsonWithToken("deleteTemperature", action, path, body, idno);
    }

    public void getMedicine(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook_medicine/select";
        postJsonWithToken("getMedicine", action, path, body, idno);
    }

    public void insertMedicine(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook_medicine/insert";
        postJsonWithToken("insertMedicine", action, path, body, idno);
    }

    public void updateMedicine(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook_medicine/update";
        postJsonWithToken("updateMedicine", action, path, body, idno);
    }

    public void deleteMedicine(String action, JSONObject body, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook_medicine/delete";
        postJsonWithToken("deleteMedicine", action, path, body, idno);
    }

    /**
     * The method name says select, but the path is the hmrply insert endpoint; calling it creates
     * a reply record.
     */
    public void selectHmrplyInsert(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-clm2/service/oauth_data/hmrply/insert";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    /**
     * Same endpoint as getHomeBook; the only difference is that the caller picks the tag.
     */
    public void selectHomeBook(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-clm2/service/oauth_data/hmbook/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

}
