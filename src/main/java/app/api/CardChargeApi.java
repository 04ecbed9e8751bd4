package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Each method binds one fixed endpoint path and hands the body to the shared requester; the first
 * argument passed on is the request tag, the second the caller's action.
 */
public class CardChargeApi extends ApiRequester {
    public CardChargeApi(ApiCallback callback) {
        super(callback);
    }

    /**
     * The only call here that goes through postJsonNoToken, so the login request carries no token.
     */
    public void getCardLogin(String action, JSONObject body) {
        String path = "web-card_fill/rest/service/card_login";
        postJsonNoToken("getCardLogin", action, path, body);
    }

    public void getTypeList(String action, JSONObject body, String idno) {
        String path = "web-card_fill/service/oauth_data/card_type_list/select";
        postJsonWithToken("getTypeList", action, path, body, idno);
    }

    public void getEducationList(String action, JSONObject body, String idno) {
        String path = "web-card_fill/service/oauth_data/education_list/select";
        postJsonWithToken("getEducationList", action, path, body, idno);
    }

    /**
     * The tag passed on is "getipass" in lower case, unlike the method name, so a callback
     * matching on the tag must use that exact spelling.
     */
    public void getIpass(String action, JSONObject body, String idno) {
        String path = "web-card_fill/service/oauth_data/ipass/select";
        postJsonWithToken("getipass", action, path, body, idno);
    }

    public void getBank(String action, JSONObject body, String idno) {
        String path = "web-card_fill/service/oauth_data/bank_list/select";
        postJsonWithToken("getBank", action, path, body, idno);
    }

    public void getCardInfo(String action, JSONObject body, String idno) {
        String path = "web-card_fill/service/oauth_data/card_apply_info/select";
        postJsonWithToken("getCardInfo", action, path, body, idno);
    }

    public void getCardList(String action, JSONObject body, String idno) {
        String path = "web-card_fill/service/oauth_data/card_list/select";
        postJsonWithToken("getList", action, path, body, idno);
    }

    public void getBasdat(String action, JSONObject body, String idno) {
        // This path starts with "oauth_data/service/" while most paths in this class start with
        // "web-card_fill/service/oauth_data/"; the two orders are kept exactly as written.
        String path = "oauth_data/service/web-card_new/card_basdat_by_personal/select";
        postJsonWithToken("getBasdat", action, path, body, idno);
    }

    /**
     * Posts to the cloud printer card endpoint, not to a card endpoint, though it sits in this
     * class.
     */
    public void insertCard(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-cloud_printer/cloud_printer_card/insert";
        postJsonWithToken("insertCard", action, path, body, idno);
    }

    public void getEntity(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-card_new/card_entity/select";
        postJsonWithToken("getEntity", action, path, body, idno);
    }

    public void updateEntity(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-card_new/card_entity/update";
        postJsonWithToken("updateEntity", action, path, body, idno);
    }

    public void getPayment(String action, JSONObject body, String idno) {
        String path = "web-card_fill/service/oauth_data/payment_info/select";
        postJsonWithToken("getPayment", action, path, body, idno);
    }

    public void insertActcharge(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-charge/actcharge/insert";
        postJsonWithToken("insertActcharge", action, path, body, idno);
    }

    public void updatePayConfirm(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-charge/pay_confirm/update";
        postJsonWithToken("updatePayConfirm", action, path, body, idno);
    }

    public void insertOnlinePay(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-charge/online_pay/insert";
        postJsonWithToken("insertOnlinePay", action, path, body, idno);
    }

    public void getMatter(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-card_new/card_matter/select";
        postJsonWithToken("getMatter", action, path, body, idno);
    }
    /**
     * Unlike the other methods, the caller supplies the tag; the parameter named idno is passed on
     * as the action and idno_ is the one passed on as idno.
     */
    public void selectAddr(String action, String idno, JSONObject body, String idno_) {
        String path = "web-card_fill/service/oauth_data/addr/select";
        postJsonWithToken(action, idno, path, body, idno_);
    }
}
