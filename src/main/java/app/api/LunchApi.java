/*
 * Wraps the lunch-management service. Select, update and delete calls go to lunch_sch paths and
 * notification posts an insert, all through the inherited postJsonWithToken with fixed labels.
 * Only deletePhoto checks its body before sending.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

public class LunchApi extends ApiRequester {
    public LunchApi(ApiCallback callback) {
        super(callback);
    }

    /**
     * Each check throws a bare Exception with no message and stops before the post; isNull is true
     * both for an absent key and for JSON null. Example: a body holding company, c_lvdate and path
     * but no uuid passes three checks and throws at the fourth, so nothing is sent.
     */
    public void deletePhoto(String baseUrl, JSONObject jsonObject, String accessToken) throws Exception {
        if (jsonObject == null)
            throw new Exception();
        if (jsonObject.isNull("company"))
            throw new Exception();
        if (jsonObject.isNull("c_lvdate"))
            throw new Exception();
        if (jsonObject.isNull("path"))
            throw new Exception();
        if (jsonObject.isNull("uuid"))
            throw new Exception();

        postJsonWithToken("deletePhoto",baseUrl,"web-lunchmgt/service/oauth_data/lunch_sch/delete",jsonObject,accessToken);
    }

    public void selectClvs(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("clvs", baseUrl, "web-lunchmgt/service/oauth_data/lunch_sch/select", jsonObject, accessToken);
    }

    public void getTraceUrl(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getTraceUrl", baseUrl, "web-lunchmgt/service/oauth_data/lunch_sch/select", jsonObject, accessToken);
    }

    public void notification(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("notification", baseUrl, "web-lunchmgt/service/oauth_data/notification/insert", jsonObject, accessToken);
    }

    public void updateLunch(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("update_lunch", baseUrl, "web-lunchmgt/service/oauth_data/lunch_sch/update", jsonObject, accessToken);
    }
}
