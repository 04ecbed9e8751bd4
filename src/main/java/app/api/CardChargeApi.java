/*
 * Wraps the card-application and charge endpoints. Each public method pairs a constant relative
 * path with a request tag and forwards the caller's base URL, JSON body and access token to an
 * inherited post helper. The class keeps no fields of its own; the constructor passes the callback
 * to the superclass, so every call made through one instance shares that callback. getCardLogin
 * takes no token argument, so a caller can make it before holding one; every other method here
 * requires the token.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Each method binds one fixed endpoint path and hands the body to the shared requester; the first
 * argument passed on is the request tag, the second the caller's base URL.
 */
public class CardChargeApi extends ApiRequester {
    public CardChargeApi(ApiCallback callback) {
        super(callback);
    }

    public void getCardLogin(String baseUrl, JSONObject body) {
        String path = "web-card_fill/rest/service/card_login";
        // postJsonNoToken gets the same tag, base URL, path and body as the token variant, only
        // without the token.
        postJsonNoToken("getCardLogin", baseUrl, path, body);
    }

    public void getTypeList(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-card_fill/service/oauth_data/card_type_list/select";
        postJsonWithToken("getTypeList", baseUrl, path, body, accessToken);
    }

    public void getEducationList(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-card_fill/service/oauth_data/education_list/select";
        postJsonWithToken("getEducationList", baseUrl, path, body, accessToken);
    }

    public void getIpass(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-card_fill/service/oauth_data/ipass/select";
        // The tag is the lowercase "getipass", not the method name, so any code that matches
        // replies by tag must use that exact spelling.
        postJsonWithToken("getipass", baseUrl, path, body, accessToken);
    }

    public void getBank(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-card_fill/service/oauth_data/bank_list/select";
        postJsonWithToken("getBank", baseUrl, path, body, accessToken);
    }

    public void getCardInfo(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-card_fill/service/oauth_data/card_apply_info/select";
        postJsonWithToken("getCardInfo", baseUrl, path, body, accessToken);
    }

    public void getCardList(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-card_fill/service/oauth_data/card_list/select";
        // The tag is "getList" rather than the method name, so code matching on tags must expect
        // "getList" for this call.
        postJsonWithToken("getList", baseUrl, path, body, accessToken);
    }

    public void getBasdat(String baseUrl, JSONObject body, String accessToken) {
        // Paths under web-card_fill put service/oauth_data after the prefix, while the card_new
        // and charge paths from here on start with oauth_data/service. Each string is sent as
        // written, so keep the matching order when adding an endpoint.
        String path = "oauth_data/service/web-card_new/card_basdat_by_personal/select";
        postJsonWithToken("getBasdat", baseUrl, path, body, accessToken);
    }

    public void insertCard(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-cloud_printer/cloud_printer_card/insert";
        postJsonWithToken("insertCard", baseUrl, path, body, accessToken);
    }

    public void getEntity(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-card_new/card_entity/select";
        postJsonWithToken("getEntity", baseUrl, path, body, accessToken);
    }

    public void updateEntity(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-card_new/card_entity/update";
        postJsonWithToken("updateEntity", baseUrl, path, body, accessToken);
    }

    public void getPayment(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-card_fill/service/oauth_data/payment_info/select";
        postJsonWithToken("getPayment", baseUrl, path, body, accessToken);
    }

    public void insertActcharge(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-charge/actcharge/insert";
        postJsonWithToken("insertActcharge", baseUrl, path, body, accessToken);
    }

    public void updatePayConfirm(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-charge/pay_confirm/update";
        postJsonWithToken("updatePayConfirm", baseUrl, path, body, accessToken);
    }

    public void insertOnlinePay(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-charge/online_pay/insert";
        postJsonWithToken("insertOnlinePay", baseUrl, path, body, accessToken);
    }

    public void getMatter(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-card_new/card_matter/select";
        postJsonWithToken("getMatter", baseUrl, path, body, accessToken);
    }
    /**
     * Unlike the other methods, the caller supplies the tag.

     */
    public void selectAddr(String action, String baseUrl, JSONObject body, String accessToken) {
        // The path is fixed and the tag varies, so the same address lookup can be sent several
        // times under different tags.
        String path = "web-card_fill/service/oauth_data/addr/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }
}
