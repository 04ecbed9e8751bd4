/*
 * Sends requests to the web-edu-point service for records, bonuses, events, products and
 * statistics. Each method joins a path under web-edu-point/service/oauth_data with a snake_case
 * key. It passes both, with the caller's base URL, params and token, to the inherited
 * postJsonWithToken.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class EduPointService extends ApiRequester {
    public EduPointService(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void insertRecord(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/record/insert";
        // Keys in this class are snake_case and put the action first, unlike the method names; for
        // example, insertRecord sends "insert_record".
        postJsonWithToken("insert_record", baseUrl, path, params, accessToken);
    }

    /**
     * Uses the same bonus/select path as selectBonus, but the key comes from the caller rather
     * than the fixed "select_bonus", so several bonus queries can carry distinct keys.
     */
    public void selectBonusByKey(String key, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/bonus/select";
        postJsonWithToken(key, baseUrl, path, params, accessToken);
    }

    public void selectBonus(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/bonus/select";
        postJsonWithToken("select_bonus", baseUrl, path, params, accessToken);
    }

    public void selectEvent(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/event/select";
        postJsonWithToken("select_event", baseUrl, path, params, accessToken);
    }

    public void selectProduct(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/product/select";
        postJsonWithToken("select_product", baseUrl, path, params, accessToken);
    }

    /**
     * The stat counterpart of selectBonusByKey: it uses the same stat/select path as selectStat,
     * with a caller-chosen key in place of "select_stat".
     */
    public void selectStatByKey(String key, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/stat/select";
        postJsonWithToken(key, baseUrl, path, params, accessToken);
    }

    public void selectStat(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/stat/select";
        postJsonWithToken("select_stat", baseUrl, path, params, accessToken);
    }

    public void updateProduct(String baseUrl, JSONObject params, String accessToken) {
        String path = "web-edu-point/service/oauth_data/product/update";
        postJsonWithToken("update_product", baseUrl, path, params, accessToken);
    }
}
