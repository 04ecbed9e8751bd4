/*
 * Wraps the edupmp service endpoints for attachments, items, departments, libraries, people and
 * replies. Every method builds a path under web-edupmp/service/oauth_data that ends in select,
 * insert, update or delete. It passes that path, a key, and the caller's base URL, params and
 * token to the inherited postJsonWithToken. The class keeps no state beyond what the ApiRequester
 * constructor receives.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class EduPmpService extends ApiRequester {
    public EduPmpService(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Keys here match the method names; for example, deleteAttach sends "deleteAttach".
     * updateReplyByKey is the only method whose key comes from the caller.
     */
    public void deleteAttach(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_attach/delete";
        postJsonWithToken("deleteAttach", baseUrl, path, params, accessToken);
    }

    public void deleteItem(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_item/delete";
        postJsonWithToken("deleteItem", baseUrl, path, params, accessToken);
    }

    public void getDept(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_schdept/select";
        postJsonWithToken("getDept", baseUrl, path, params, accessToken);
    }

    public void getItem(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_item/select";
        postJsonWithToken("getItem", baseUrl, path, params, accessToken);
    }

    public void getLib(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_lib/select";
        postJsonWithToken("getLib", baseUrl, path, params, accessToken);
    }

    public void getPerson(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_person/select";
        postJsonWithToken("getPerson", baseUrl, path, params, accessToken);
    }

    public void insertAttach(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_attach/insert";
        postJsonWithToken("insertAttach", baseUrl, path, params, accessToken);
    }

    public void insertItem(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_item/insert";
        postJsonWithToken("insertItem", baseUrl, path, params, accessToken);
    }

    public void updateItem(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_item/update";
        postJsonWithToken("updateItem", baseUrl, path, params, accessToken);
    }

    /**
     * Posts to the same reply-update path as updateReply, but the caller supplies the key in place
     * of the fixed "updateReply", so separate reply updates can be sent under distinct keys.
     */
    public void updateReplyByKey(String key, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_reply/update";
        postJsonWithToken(key, baseUrl, path, params, accessToken);
    }

    /**
     * The fixed-key counterpart of updateReplyByKey; both target edupmp_reply/update.
     */
    public void updateReply(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edupmp/service/oauth_data/edupmp_reply/update";
        postJsonWithToken("updateReply", baseUrl, path, params, accessToken);
    }

}
