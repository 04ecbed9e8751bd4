/*
 * Reads and updates pickup records and reads, inserts and updates pickup settings. Every method
 * posts to a fixed web-pickup path through the inherited postJsonWithToken, always with a
 * caller-chosen name. Pickup records have no insert method here, and settings have no delete.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class PickupApi extends ApiRequester {

    public PickupApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Reads pickup records; updatePickup writes to the same pickup resource.
     */
    public void selectPickup(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-pickup/service/oauth_data/pickup/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    /**
     * Settings use a separate setting path, with select, insert and update.
     */
    public void selectPickupSetting(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-pickup/service/oauth_data/setting/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void insertPickupSetting(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-pickup/service/oauth_data/setting/insert";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void updatePickup(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-pickup/service/oauth_data/pickup/update";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void updatePickupSetting(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-pickup/service/oauth_data/setting/update";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }
}
