package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * Each method posts its JSON body to one fixed service path through postJsonWithToken; the first
 * argument is either the caller's token or a fixed label, and api is passed through unchanged.
 */
public class GuardDataApi extends ApiRequester {

    public GuardDataApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void deleteManage(String token, String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken(token, uuid, "web-guard/service/oauth_data/manage/delete", jsonObject, api);
    }

    public void selectCard(String uuid, JSONObject jsonObject, String api) {
        // The first argument here is the fixed label "getCard" rather than a caller token, so the
        // caller cannot choose the token value.
        postJsonWithToken("getCard", uuid, "web-guard/service/oauth_data/card/select", jsonObject, api);
    }

    public void selectGuardManage(String token, String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken(token, uuid, "web-guard/service/oauth_data/guard/select", jsonObject, api);
    }
    
    
    /**
     * Posts to the same guard/select path as selectGuardManage, differing only in the fixed label
     * "getGuard" in place of a caller token.
     */
    public void fetchGuard(String uuid ,JSONObject jsonObject,String api){
        postJsonWithToken("getGuard", uuid, "web-guard/service/oauth_data/guard/select", jsonObject, api);
    }

    public void fetchGuardSetting(String uuid ,JSONObject jsonObject,String api){
        postJsonWithToken("getGuardSetting", uuid, "web-guard/service/oauth_data/guard_setting/select", jsonObject, api);
    }

    public void selectManage(String tokrn ,String uuid ,JSONObject jsonObject,String api){
        postJsonWithToken(tokrn, uuid, "web-guard/service/oauth_data/manage/select", jsonObject, api);
    }

    public void newGuard(String uuid ,JSONObject jsonObject,String api){
        postJsonWithToken("newGuard", uuid, "web-guard/service/oauth_data/guard/insert", jsonObject, api);
    }

    public void insertManage(String token ,String uuid ,JSONObject jsonObject,String api){
        postJsonWithToken(token, uuid, "web-guard/service/oauth_data/manage/insert", jsonObject, api);
    }

    /**
     * Unlike every other method, this one takes the path from the caller and goes through
     * postJsonNoToken; note the argument order is api before jsonObject here.
     */
    public void forwardRequest(String token, String uuid, String api, JSONObject jsonObject) {
        postJsonNoToken(token, uuid, api, jsonObject);
    }

    /**
     * setGuard and setGuardSetting write through the update paths under fixed labels, so callers
     * cannot pass their own token.
     */
    public void setGuard(String uuid, JSONObject jsonObject,String api){
        postJsonWithToken("setGuard", uuid, "web-guard/service/oauth_data/guard/update", jsonObject, api);
    }

    public void setGuardSetting(String uuid, JSONObject jsonObject,String api){
        postJsonWithToken("setGuardSetting", uuid, "web-guard/service/oauth_data/guard_setting/update", jsonObject, api);
    }

    public void updateManage(String token ,String uuid ,JSONObject jsonObject,String api){
        postJsonWithToken(token, uuid, "web-guard/service/oauth_data/manage/update", jsonObject, api);
    }
}
