/*
 * Sends registration, school and area lookups, token exchange, user info, token refresh and
 * program-authorization requests. Each method pairs a fixed path with one of three inherited
 * senders. The registration, school-list, city, class and semester lookups and user info pass only
 * the base URL and body. getSecret and getTokenExchange send a string map as form parameters, and
 * every other method adds the caller's access token. No state is kept, so any order of calls is up
 * to the caller.
 */
package app.api;

import java.util.Map;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Registration, lookup and auth calls: postJsonNoToken ones take no token, postForm sends form
 * parameters, and the rest post JSON with the token.
 */
public class AppServiceApi extends ApiRequester {

    public AppServiceApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Goes through postJsonNoToken, which is handed only the base URL, so no token is sent.
     */
    public void insertAppRegister(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/app_register/insert";
        postJsonNoToken("insertAppRegister", baseUrl, path, json);
    }

    /**
     * Posts without a token, like insertAppRegister; updateAppSubTeaRegister writes to the same
     * resource through its update path.
     */
    public void insertAppSubTeaRegister(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/app_sub_tea_register/insert";
        postJsonNoToken("insert_app_sub_tea_register", baseUrl, path, json);
    }

    /**
     * Posts to qrcode_sso/insert under web-app_program, with the token and a caller-chosen name.
     */
    public void ssoLogin(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-app_program/service/oauth_data/qrcode_sso/insert";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }


    /**
     * Reads the forall app_register resource without a token; getAppRegister reads a scss-app
     * app_register path and needs the token.
     */
    public void selectAppRegister(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/app_register/select";
        postJsonNoToken("selectAppRegister", baseUrl, path, json);
    }

    public void updateAppRegister(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/app_register/update";
        postJsonNoToken("updateAppRegister", baseUrl, path, json);
    }

    /**
     * Writes to app_info_reflash with the token, and refreshAppInfo reads the same resource
     * through its select path.
     */
    public void updateToken(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/scss-app/app_info_reflash/update";
        postJsonWithToken("updateToken", baseUrl, path, json, accessToken);
    }

    public void updateAppSubTeaRegister(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/app_sub_tea_register/update";
        postJsonNoToken("update_app_sub_tea_register", baseUrl, path, json);
    }


    /**
     * The fixed name "App_info_reflash" starts with a capital letter, unlike most names in this
     * class.
     */
    public void refreshAppInfo(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/scss-app/app_info_reflash/select";
        postJsonWithToken("App_info_reflash", baseUrl, path, json, accessToken);
    }

    /**
     * Posts to any caller-supplied path, and mode is ignored, so the call is always a JSON POST
     * with the token.
     */
    public void requestWithUrl(String apiName, String baseUrl, String path, JSONObject json, String accessToken, int mode) {
        // mode is not used here
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }


    /**
     * A forall lookup posted without a token.
     */
    public void getAddrCity(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/addr_city/select";
        postJsonNoToken("addr_city", baseUrl, path, json);
    }

    public void getBascls(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/bascls/select";
        postJsonNoToken("bascls", baseUrl, path, json);
    }

    /**
     * bascls2 needs the access token, while getBascls posts without it.
     */
    public void getBascls2(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/forall/bascls2/select";
        postJsonWithToken("bascls2", baseUrl, path, json, accessToken);
    }

    /**
     * A semester lookup posted without a token.
     */
    public void getBassem3(String baseUrl, JSONObject json) {
        String path = "oauth_data/service/forall/bassem3/select";
        postJsonNoToken("getBassem3", baseUrl, path, json);
    }

    /**
     * The only path in this class under web-leave_agent.
     */
    public void getTeaInfo(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-leave_agent/service/oauth_data/teainfo/select";
        postJsonWithToken("teainfo", baseUrl, path, json, accessToken);
    }

    /**
     * Unlike selectAppRegister, this reads through scss-app with the token and a caller-chosen
     * name.
     */
    public void getAppRegister(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/scss-app/app_register/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    /**
     * Although the path is under forall, this call sends the access token.
     */
    public void getNewTaipeiArea(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/forall/new_taipei_area/select";
        postJsonWithToken("getNew_taipei_area", baseUrl, path, json, accessToken);
    }

    public void getProgauthWeb(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-app_program/service/oauth_data/app_program_auth/select";
        postJsonWithToken("getProgauth_web", baseUrl, path, json, accessToken);
    }

    /**
     * Uses a scss-server/service/scss/webapi prefix, the only one of its kind here, and sends no
     * token.
     */
    public void getSchoolList(String baseUrl, JSONObject json) {
        String path = "scss-server/service/scss/webapi/client_list/select";
        postJsonNoToken("getSchoolList", baseUrl, path, json);
    }

    /**
     * Same schposition path as getSchPosition, which fixes the name to "schposition".
     */
    public void getSchPositionDetail(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-progauth/schposition/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getSchPosition(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-progauth/schposition/select";
        postJsonWithToken("schposition", baseUrl, path, json, accessToken);
    }

    /**
     * Sends params as form fields to oauth_auth/service/exchange, with no JSON body and no token
     * argument.
     */
    public void getSecret(String baseUrl, Map<String, String> params) {
        String path = "oauth_auth/service/exchange";
        postForm("getSecret", baseUrl, path, params);
    }

    /**
     * Form post like getSecret, but to the token_exchange path.
     */
    public void getTokenExchange(String baseUrl, Map<String, String> params) {
        String path = "oauth_auth/service/token_exchange";
        postForm("getTokenExchange", baseUrl, path, params);
    }

    public void getUserInfo(String baseUrl, JSONObject json) {
        // Userinfo goes out without the token wrapper; only the base URL is passed through.

        String path = "oauth_auth/service/token/oauth_userinfo/select";
        postJsonNoToken("userinfo", baseUrl, path, json);
    }

}
