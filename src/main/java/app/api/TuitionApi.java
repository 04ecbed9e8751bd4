package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * The bill and nopaper calls go under "oauth_data/service/web-tuition", while the refund calls use
 * "web-stdcharge/service/oauth_data".
 */
public class TuitionApi extends ApiRequester {
    public TuitionApi(ApiCallback callback) {
        super(callback);
    }

    /**
     * Tags in this class mix camel case, such as "getBill", and snake case, such as "refund_bank";
     * callbacks must match each exactly.
     */
    public void getTaiwanPay(String action, JSONObject body, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_webtoapp/select";
        postJsonWithToken("tuition_webtoapp", action, path, body, idno);
    }

    public void getBill(String actionName, JSONObject body, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_bill_query/select";
        postJsonWithToken("getBill", actionName, path, body, idno);
    }

    public void getNopaper(String actionName, JSONObject body, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_nopaper/select";
        postJsonWithToken("getNopaper", actionName, path, body, idno);
    }

    public void updateNopaper(String actionName, JSONObject body, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_nopaper/update";
        postJsonWithToken("updateNopaper", actionName, path, body, idno);
    }

    /**
     * Same endpoint as getPayCode, but with the fixed tag "getBarcode".
     */
    public void getBarcode(String actionName, JSONObject body, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_bill_barcode_print/select";
        postJsonWithToken("getBarcode", actionName, path, body, idno);
    }

    public void getBillListSt(String actionName, JSONObject body, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_bill_query_st/select";
        postJsonWithToken("getBillListSt", actionName, path, body, idno);
    }

    public void getBillList(String actionName, JSONObject body, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_bill_list_tea/select";
        postJsonWithToken("getBillList", actionName, path, body, idno);
    }

    //tuition
    public void getPayCode(String actionName, String process_type, JSONObject params, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_bill_barcode_print/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void getDocument(String actionName, String process_type, JSONObject params, String idno) {
        String path = "oauth_data/service/web-tuition/tuition_bill_print/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    /**
     * The refund calls from here on post to the web-stdcharge service, not to web-tuition.
     */
    public void getBranchList(String actionName, JSONObject body, String idno) {
        String path = "web-stdcharge/service/oauth_data/refund_branch/select";
        postJsonWithToken("get_branch_list", actionName, path, body, idno);
    }

    public void getRefundBank(String actionName, JSONObject body, String idno) {
        String path = "web-stdcharge/service/oauth_data/refund_bank/select";
        postJsonWithToken("refund_bank", actionName, path, body, idno);
    }

    public void getRefundAccount(String actionName, JSONObject body, String idno) {
        String path = "web-stdcharge/service/oauth_data/refund_account/select";
        postJsonWithToken("refund_account", actionName, path, body, idno);
    }

    public void updateRefundAccount(String actionName, JSONObject body, String idno) {
        String path = "web-stdcharge/service/oauth_data/refund_account/update";
        postJsonWithToken("update_refund_account", actionName, path, body, idno);
    }

    /**
     * The tag drops the "update_" prefix that updateRefundAccount uses.
     */
    public void updateRefundParAccountApplyNoProvide(String actionName, JSONObject body, String idno) {
        String path = "web-stdcharge/service/oauth_data/refund_par_account_apply_no_provide/update";
        postJsonWithToken("refund_par_account_apply_no_provide", actionName, path, body, idno);
    }
}
