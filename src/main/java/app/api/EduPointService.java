package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Each endpoint gets a fixed snake_case key, except where a ByKey variant lets the caller supply
 * one.
 */
public class EduPointService extends ApiRequester {
    public EduPointService(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void insertRecord(String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/record/insert";
        postJsonWithToken("insert_record", tag, url, params, domain);
    }

    /**
     * This is the same endpoint as selectBonus with a caller-given key, so parallel selects can be
     * told apart.
     */
    public void selectBonusByKey(String key, String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/bonus/select";
        postJsonWithToken(key, tag, url, params, domain);
    }

    public void selectBonus(String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/bonus/select";
        postJsonWithToken("select_bonus", tag, url, params, domain);
    }

    public void selectEvent(String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/event/select";
        postJsonWithToken("select_event", tag, url, params, domain);
    }

    public void selectProduct(String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/product/select";
        postJsonWithToken("select_product", tag, url, params, domain);
    }

    /**
     * This is the same endpoint as selectStat with a caller-given key.
     */
    public void selectStatByKey(String key, String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/stat/select";
        postJsonWithToken(key, tag, url, params, domain);
    }

    public void selectStat(String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/stat/select";
        postJsonWithToken("select_stat", tag, url, params, domain);
    }

    public void updateProduct(String tag, JSONObject params, String domain) {
        String url = "web-edu-point/service/oauth_data/product/update";
        postJsonWithToken("update_product", tag, url, params, domain);
    }
}
