package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * Each method posts its JSON body to one fixed service path through postJsonWithToken; the first
 * argument is either the caller's api name or a fixed label, and the token is passed unchanged.
 */
public class GuardDataApi extends ApiRequester {

    public GuardDataApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void deleteManage(String apiName, String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken(apiName, baseUrl, "web-guard/service/oauth_data/manage/delete", jsonObject, accessToken);
    }

    public void selectCard(String baseUrl, JSONObject jsonObject, String accessToken) {
        // The first argument here is the fixed label "getCard" rather than a caller's name, so the
        // caller cannot choose the api name.

        postJsonWithToken("getCard", baseUrl, "web-guard/service/oauth_data/card/select", jsonObject, accessToken);
    }

    public void selectGuardManage(String apiName, String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken(apiName, baseUrl, "web-guard/service/oauth_data/guard/select", jsonObject, accessToken);
    }
    
    
    /**
     * Posts to the same guard/select path as selectGuardManage, differing only in the fixed label
     * "getGuard" in place of a caller's api name.
     */
    public void fetchGuard(String baseUrl ,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getGuard", baseUrl, "web-guard/service/oauth_data/guard/select", jsonObject, accessToken);
    }

    public void fetchGuardSetting(String baseUrl ,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getGuardSetting", baseUrl, "web-guard/service/oauth_data/guard_setting/select", jsonObject, accessToken);
    }

    public void selectManage(String apiName ,String baseUrl ,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName, baseUrl, "web-guard/service/oauth_data/manage/select", jsonObject, accessToken);
    }

    public void newGuard(String baseUrl ,JSONObject jsonObject,String accessToken){
        postJsonWithToken("newGuard", baseUrl, "web-guard/service/oauth_data/guard/insert", jsonObject, accessToken);
    }

    public void insertManage(String apiName ,String baseUrl ,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName, baseUrl, "web-guard/service/oauth_data/manage/insert", jsonObject, accessToken);
    }

    /**
     * Unlike every other method, this one takes the path from the caller and goes through
     * postJsonNoToken; note the argument order is path before jsonObject here.
     */
    public void forwardRequest(String apiName, String baseUrl, String path, JSONObject jsonObject) {
        postJsonNoToken(apiName, baseUrl, path, jsonObject);
    }

    /**
     * setGuard and setGuardSetting write through the update paths under fixed labels, so callers
     * cannot pass their own api name.

     */
    public void setGuard(String baseUrl, JSONObject jsonObject,String accessToken){
        postJsonWithToken("setGuard", baseUrl, "web-guard/service/oauth_data/guard/update", jsonObject, accessToken);
    }

    public void setGuardSetting(String baseUrl, JSONObject jsonObject,String accessToken){
        postJsonWithToken("setGuardSetting", baseUrl, "web-guard/service/oauth_data/guard_setting/update", jsonObject, accessToken);
    }

    public void updateManage(String apiName ,String baseUrl ,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName, baseUrl, "web-guard/service/oauth_data/manage/update", jsonObject, accessToken);
    }
}
