package app.api;

import java.util.Map;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Registration, lookup and auth calls: postJsonNoToken ones take no tag, postForm sends form
 * parameters, and the rest post JSON with the token.
 */
public class AppServiceApi extends ApiRequester {

    public AppServiceApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Goes through postJsonNoToken, which is still handed authToken, so callers pass whatever
     * token they have.
     */
    public void insertAppRegister(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/app_register/insert";
        postJsonNoToken("insertAppRegister", authToken, url, json);
    }

    public void insertAppSubTeaRegister(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/app_sub_tea_register/insert";
        postJsonNoToken("insert_app_sub_tea_register", authToken, url, json);
    }

    /**
     * Takes a caller-chosen api name, unlike the fixed-name register calls around it.
     */
    public void ssoLogin(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-app_program/service/oauth_data/qrcode_sso/insert";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }


    public void selectAppRegister(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/app_register/select";
        postJsonNoToken("selectAppRegister", authToken, url, json);
    }

    public void updateAppRegister(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/app_register/update";
        postJsonNoToken("updateAppRegister", authToken, url, json);
    }

    public void updateToken(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/scss-app/app_info_reflash/update";
        postJsonWithToken("updateToken", authToken, url, json, tag);
    }

    public void updateAppSubTeaRegister(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/app_sub_tea_register/update";
        postJsonNoToken("update_app_sub_tea_register", authToken, url, json);
    }


    /**
     * Shares the app_info_reflash resource with updateToken: this selects, updateToken updates.
     */
    public void refreshAppInfo(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/scss-app/app_info_reflash/select";
        postJsonWithToken("App_info_reflash", authToken, url, json, tag);
    }

    /**
     * Posts to any caller-supplied url, and mode is ignored, so the call is always a JSON POST
     * with the token.
     */
    public void requestWithUrl(String apiName, String authToken, String url, JSONObject json, String tag, int mode) {
        // mode is not used here
        postJsonWithToken(apiName, authToken, url, json, tag);
    }


    public void getAddrCity(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/addr_city/select";
        postJsonNoToken("addr_city", authToken, url, json);
    }

    public void getBascls(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/bascls/select";
        postJsonNoToken("bascls", authToken, url, json);
    }

    /**
     * bascls2 needs the token and a tag, while getBascls posts without either.
     */
    public void getBascls2(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/forall/bascls2/select";
        postJsonWithToken("bascls2", authToken, url, json, tag);
    }

    public void getBassem3(String authToken, JSONObject json) {
        String url = "oauth_data/service/forall/bassem3/select";
        postJsonNoToken("getBassem3", authToken, url, json);
    }

    public void getTeaInfo(String authToken, JSONObject json, String tag) {
        String url = "web-leave_agent/service/oauth_data/teainfo/select";
        postJsonWithToken("teainfo", authToken, url, json, tag);
    }

    public void getAppRegister(String apiName, String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/scss-app/app_register/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getNewTaipeiArea(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/forall/new_taipei_area/select";
        postJsonWithToken("getNew_taipei_area", authToken, url, json, tag);
    }

    public void getProgauthWeb(String authToken, JSONObject json, String tag) {
        String url = "web-app_program/service/oauth_data/app_program_auth/select";
        postJsonWithToken("getProgauth_web", authToken, url, json, tag);
    }

    public void getSchoolList(String authToken, JSONObject json) {
        // The only path here under scss-server, sent without the token so it works before a school
        // is chosen.
        String url = "scss-server/service/scss/webapi/client_list/select";
        postJsonNoToken("getSchoolList", authToken, url, json);
    }

    /**
     * Shares the schposition select path with getSchPosition, which uses the fixed name
     * "schposition".
     */
    public void getSchPositionDetail(String apiName, String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-progauth/schposition/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getSchPosition(String authToken, JSONObject json, String tag) {
        String url = "oauth_data/service/web-progauth/schposition/select";
        postJsonWithToken("schposition", authToken, url, json, tag);
    }

    /**
     * Exchange calls post form parameters from a Map, not JSON.
     */
    public void getSecret(String authToken, Map<String, String> params) {
        String url = "oauth_auth/service/exchange";
        postForm("getSecret", authToken, url, params);
    }

    public void getTokenExchange(String authToken, Map<String, String> params) {
        String url = "oauth_auth/service/token_exchange";
        postForm("getTokenExchange", authToken, url, params);
    }

    public void getUserInfo(String authToken, JSONObject json) {
        // Userinfo goes out without the token wrapper, though authToken is still passed through.
        String url = "oauth_auth/service/token/oauth_userinfo/select";
        postJsonNoToken("userinfo", authToken, url, json);
    }

}
