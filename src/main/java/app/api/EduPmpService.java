package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Each method posts to one edupmp endpoint under a fixed key that matches the method name.
 */
public class EduPmpService extends ApiRequester {
    public EduPmpService(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void deleteAttach(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_attach/delete";
        postJsonWithToken("deleteAttach", tag, url, params, domain);
    }

    public void deleteItem(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_item/delete";
        postJsonWithToken("deleteItem", tag, url, params, domain);
    }

    public void getDept(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_schdept/select";
        postJsonWithToken("getDept", tag, url, params, domain);
    }

    public void getItem(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_item/select";
        postJsonWithToken("getItem", tag, url, params, domain);
    }

    public void getLib(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_lib/select";
        postJsonWithToken("getLib", tag, url, params, domain);
    }

    public void getPerson(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_person/select";
        postJsonWithToken("getPerson", tag, url, params, domain);
    }

    public void insertAttach(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_attach/insert";
        postJsonWithToken("insertAttach", tag, url, params, domain);
    }

    public void insertItem(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_item/insert";
        postJsonWithToken("insertItem", tag, url, params, domain);
    }

    public void updateItem(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_item/update";
        postJsonWithToken("updateItem", tag, url, params, domain);
    }

    /**
     * Both reply methods hit the same update endpoint. This one lets the caller choose the key, so
     * several reply updates can be told apart in the callback.
     */
    public void updateReplyByKey(String key, String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_reply/update";
        postJsonWithToken(key, tag, url, params, domain);
    }

    public void updateReply(String tag, JSONObject params, String domain) {
        String url = "web-edupmp/service/oauth_data/edupmp_reply/update";
        postJsonWithToken("updateReply", tag, url, params, domain);
    }

}
