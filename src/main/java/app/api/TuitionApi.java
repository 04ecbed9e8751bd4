/*
 * Wraps two groups of fee endpoints. The web-tuition paths, written with oauth_data/service first,
 * cover bills, barcodes, print documents and tuition_nopaper. The web-stdcharge paths, written
 * with service/oauth_data first, cover refund branches, banks and accounts. Each method posts the
 * body with the token to a fixed path. Most methods fix their tag, while getPayCode and
 * getDocument take it from the caller. The class holds no state.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class TuitionApi extends ApiRequester {
    public TuitionApi(ApiCallback callback) {
        super(callback);
    }

    public void getTaiwanPay(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_webtoapp/select";
        // The tag tuition_webtoapp copies the last path segment, not the method name. Fixed tags
        // in this class mix camelCase and snake_case, so copy them exactly when matching.
        postJsonWithToken("tuition_webtoapp", baseUrl, path, body, accessToken);
    }

    public void getBill(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_bill_query/select";
        postJsonWithToken("getBill", baseUrl, path, body, accessToken);
    }

    public void getNopaper(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_nopaper/select";
        postJsonWithToken("getNopaper", baseUrl, path, body, accessToken);
    }

    public void updateNopaper(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_nopaper/update";
        postJsonWithToken("updateNopaper", baseUrl, path, body, accessToken);
    }

    /**
     * Same endpoint as getPayCode, but with the fixed tag "getBarcode".
     */
    public void getBarcode(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_bill_barcode_print/select";
        postJsonWithToken("getBarcode", baseUrl, path, body, accessToken);
    }

    public void getBillListSt(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_bill_query_st/select";
        // getBillListSt and getBillList hit different endpoints, tuition_bill_query_st and
        // tuition_bill_list_tea, not variants of one path.
        postJsonWithToken("getBillListSt", baseUrl, path, body, accessToken);
    }

    public void getBillList(String baseUrl, JSONObject body, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_bill_list_tea/select";
        postJsonWithToken("getBillList", baseUrl, path, body, accessToken);
    }

    //tuition
    public void getPayCode(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "oauth_data/service/web-tuition/tuition_bill_barcode_print/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void getDocument(String actionName, String baseUrl, JSONObject params, String accessToken) {
        // tuition_bill_print is bound only here, so a print request in this class always carries
        // the caller's tag.
        String path = "oauth_data/service/web-tuition/tuition_bill_print/select";
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }

    public void getBranchList(String baseUrl, JSONObject body, String accessToken) {
        // The refund paths use the web-stdcharge prefix with service before oauth_data, and the
        // tag get_branch_list differs from the method name.
        String path = "web-stdcharge/service/oauth_data/refund_branch/select";
        postJsonWithToken("get_branch_list", baseUrl, path, body, accessToken);
    }

    public void getRefundBank(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdcharge/service/oauth_data/refund_bank/select";
        postJsonWithToken("refund_bank", baseUrl, path, body, accessToken);
    }

    public void getRefundAccount(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdcharge/service/oauth_data/refund_account/select";
        postJsonWithToken("refund_account", baseUrl, path, body, accessToken);
    }

    public void updateRefundAccount(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdcharge/service/oauth_data/refund_account/update";
        postJsonWithToken("update_refund_account", baseUrl, path, body, accessToken);
    }

    public void updateRefundParAccountApplyNoProvide(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-stdcharge/service/oauth_data/refund_par_account_apply_no_provide/update";
        // This tag has no update_ prefix, unlike updateRefundAccount's update_refund_account; it
        // is the path's resource name refund_par_account_apply_no_provide.
        postJsonWithToken("refund_par_account_apply_no_provide", baseUrl, path, body, accessToken);
    }
}
