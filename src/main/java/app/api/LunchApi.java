package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * All calls use web-lunchmgt paths, each with a fixed label.
 */
public class LunchApi extends ApiRequester {
    public LunchApi(ApiCallback callback) {
        super(callback);
    }

    /**
     * Throws before sending if the body is null or lacks company, c_lvdate, path or uuid. isNull
     * also treats a key set to JSON null as missing.
     */
    public void deletePhoto(String uuid, JSONObject jsonObject, String api) throws Exception {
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

        postJsonWithToken("deletePhoto",uuid,"web-lunchmgt/service/oauth_data/lunch_sch/delete",jsonObject,api);
    }

    public void selectClvs(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("clvs", uuid, "web-lunchmgt/service/oauth_data/lunch_sch/select", jsonObject, api);
    }

    /**
     * Shares the lunch_sch/select path with selectClvs; only the label differs.
     */
    public void getTraceUrl(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getTraceUrl", uuid, "web-lunchmgt/service/oauth_data/lunch_sch/select", jsonObject, api);
    }

    public void notification(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("notification", uuid, "web-lunchmgt/service/oauth_data/notification/insert", jsonObject, api);
    }

    public void updateLunch(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("update_lunch", uuid, "web-lunchmgt/service/oauth_data/lunch_sch/update", jsonObject, api);
    }
}
