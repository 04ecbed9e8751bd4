package app.api;

import java.util.Iterator;

import android.net.Uri;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * Mixes two styles: older POST calls on service paths, and resource calls on "res" paths that put
 * ids in the URL and pick the HTTP method and response mode.
 */
public class PrtyFixApi extends ApiRequester {

    public PrtyFixApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void insertConlib(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/conlib/insert";
        postJsonWithToken("insertconlib", authToken, url, json, tag);
    }

    public void insertContract(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/contract/insert";
        postJsonWithToken("insertcontract", authToken, url, json, tag);
    }

    public void insertEqip(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/eqip/insert";
        postJsonWithToken("inserteqip", authToken, url, json, tag);
    }

    public void insertMessage(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/message/insert";
        postJsonWithToken("insertmessage", authToken, url, json, tag);
    }

    public void insertModuleAuth(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/module_auth/insert";
        postJsonWithToken("insertmodule_auth", authToken, url, json, tag);
    }

    public void insertPrtyFixaply(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/prty_fixaply/insert";
        postJsonWithToken("insertprty_fixaply", authToken, url, json, tag);
    }

    public void selectContract(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/contract/select";
        postJsonWithToken("selectcontract", authToken, url, json, tag);
    }

    public void selectMessage(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/message/select";
        postJsonWithToken("selectmessage", authToken, url, json, tag);
    }

    public void selectUtils(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/utils/select";
        postJsonWithToken("selectutils", authToken, url, json, tag);
    }

    public void setFixaplyAssign(String authToken, JSONObject json, String tag) {
        String url = "web-maintain/res/oauth_data/prty_api/setFixaplyAssign";
        // "volley_Int" is the response mode passed to requestWithMode.
        requestWithMode("setFixaplyAssign", authToken, url, json, tag, Request.Method.POST, "volley_Int");
    }

    public void updateCompanyStaff(String authToken, JSONObject json, String tag) {
        // Comment above: this field is taken out of the body and appended to the URL instead.
        String company_staff_uuid = json.optString("company_staff_uuid"); //此欄位去除，所以先拿出來，拿掉，組在url
        // A missing uuid gives "" from optString, so the URL ends in "prty_company_staff/" with no
        // id.
        String url = "web-maintain/res/oauth_data/jtable/prty_company_staff/" + company_staff_uuid;
        // Removed after building the URL, and this changes the caller's JSONObject, so the key is
        // gone if the caller reuses it.
        json.remove("company_staff_uuid");
        // Sent as PUT with the remaining fields as the body.
        requestWithMode("updateCompanyStaff", authToken, url, json, tag, Request.Method.PUT, "volley_JSON");
    }

    public void finishFixaply(String authToken, JSONObject json, String tag) {
        String url = "web-maintain/res/oauth_data/prty_api/finishFixaply";
        // The callback receives this under "updateFixaply", not a name matching the method.
        requestWithMode("updateFixaply", authToken, url, json, tag, Request.Method.POST, "volley_JSONObject");
    }

    public void updateConlib(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/conlib/update";
        postJsonWithToken("updateconlib", authToken, url, json, tag);
    }

    public void updateContract(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/contract/update";
        postJsonWithToken("updatecontract", authToken, url, json, tag);
    }

    public void updateModuleAuth(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/module_auth/update";
        postJsonWithToken("updatemodule_auth", authToken, url, json, tag);
    }

    public void updatePrtyFixaply(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/prty_fixaply/update";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void deleteCompanyStaff(String authToken, JSONObject json, String tag) {
        // Same take-out-and-append step as updateCompanyStaff, and the caller's json loses the key
        // here too.
        String company_staff_uuid = json.optString("company_staff_uuid");
        String url = "web-maintain/res/oauth_data/jtable/prty_company_staff/" + company_staff_uuid;
        json.remove("company_staff_uuid");
        // DELETE still carries the rest of the json as its body.
        requestJsonResponse("deleteCompanyStaff", authToken, url, json, tag, Request.Method.DELETE);
    }

    public void deleteModuleAuth(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/module_auth/delete";
        postJsonWithToken("deletemodule_auth", authToken, url, json, tag);
    }

    public void getCompanyStaffs(String authToken, JSONObject json, String tag) {
        String company_uuid = json.optString("company_uuid");
        String url = "web-maintain/res/oauth_data/prty_api/getCompanyStaffs/" + company_uuid;
        // GET with an empty body, and only the uuid in the path carries data.
        requestJsonResponse("getCompanyStaffs", authToken, url, new JSONObject(), tag, Request.Method.GET);
    }

    public void getContractContent(String authToken, JSONObject json, String tag) {
        String contract_uuid = json.optString("contract_uuid");
        String url = "web-maintain/res/oauth_data/jtable/prty_contract/data/" + contract_uuid;
        requestWithMode("getContractContent", authToken, url, new JSONObject(), tag, Request.Method.GET, "volley_JSONObject");
    }

    public void getContractEqips(String authToken, JSONObject json, String tag) {
        String contract_uuid = json.optString("contract_uuid");
        String mobile = json.optString("mobile");
        String url = "web-maintain/res/oauth_data/prty_api/getContractEqips/";
        // The uuid goes into the path as is and the mobile is URL-encoded, e.g. "c1" and "0912"
        // give "getContractEqips/c1?mobile=0912".
        String format = String.format("%s?mobile=%s", contract_uuid, Uri.encode(mobile));
        url += format;
        requestJsonResponse("getContractEqips", authToken, url, new JSONObject(), tag, Request.Method.GET);
    }

    public void getContracts(String authToken, JSONObject json, String tag) {
        // Every key in the json becomes a query parameter, in the order JSONObject iterates.
        Iterator<String> keyset = json.keys();
        String url = "web-maintain/res/oauth_data/prty_api/getContracts?";
        while (keyset.hasNext()) {
            String key = keyset.next();
            // Values are URL-encoded, and a trailing "&" is always left, e.g. {a:1} gives
            // "getContracts?a=1&", while an empty json leaves "getContracts?".
            url += key + "=" + Uri.encode(json.optString(key)) + "&";
        }
        requestJsonResponse("getContracts", authToken, url, new JSONObject(), tag, Request.Method.GET);
    }

    public void getFixaplyContent(String authToken, JSONObject json, String tag) {
        // Reads "fixaply_uuid" into a variable named contract_uuid, and that value is the id in
        // the path.
        String contract_uuid = json.optString("fixaply_uuid");
        String url = "web-maintain/res/oauth_data/jtable/prty_fixaply/data/" + contract_uuid;
        requestWithMode("getFixaplyContent", authToken, url, new JSONObject(), tag, Request.Method.GET, "volley_JSONObject");
    }

    public void getFixaplyList(String authToken, JSONObject json, String tag) {
        String url = "web-maintain/res/oauth_data/prty_api/getFixaplyList";
        requestJsonResponse("getFixaplyList", authToken, url, json, tag, Request.Method.POST);
    }

    public void getCompanyStaffInit(String authToken, JSONObject json, String tag) {
        String mobile = json.optString("mobile");
        // Mobile is URL-encoded, and a missing key gives "mobile=".
        String url = "web-maintain/res/oauth_data/prty_api/getMyCompanyStaffDatas?mobile=" + Uri.encode(mobile);
        requestJsonResponse("getinit", authToken, url, new JSONObject(), tag, Request.Method.GET);
    }

    public void getPrtyFixaply(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/prty_fixaply/select";
        postJsonWithToken("getprty_fixaply", authToken, url, json, tag);
    }

    /**
     * Same path as getSetting, but with a caller-chosen api name instead of "getsetting".
     */
    public void getSettingSelect(String apiName, String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/setting/select";
        postJsonWithToken(apiName, authToken, url, json, tag);
    }

    public void getSetting(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/setting/select";
        postJsonWithToken("getsetting", authToken, url, json, tag);
    }

    public void getStatistic(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/statistic/select";
        postJsonWithToken("getstatistic", authToken, url, json, tag);
    }

    public void insertCompanyStaff(String authToken, JSONObject json, String tag) {
        String url = "web-maintain/res/oauth_data/jtable/prty_company_staff";
        // Posts the whole json as the new row, and no uuid is moved into the URL, unlike update
        // and delete.
        requestWithMode("insertCompanyStaff", authToken, url, json, tag, Request.Method.POST, "volley_JSON");
    }

    public void insertFixaplyMessage(String authToken, JSONObject json, String tag) {
        String url = "web-maintain/res/oauth_data/jtable/prty_message";
        requestWithMode("insertFixaplyMessage", authToken, url, json, tag, Request.Method.POST, "volley_JSON");
    }

    public void insertCompany(String authToken, JSONObject json, String tag) {
        String url = "web-prtyfix/service/oauth_data/company/insert";
        postJsonWithToken("insertcompany", authToken, url, json, tag);
    }
}
