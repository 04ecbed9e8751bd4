/*
 * Sends property-repair requests in two styles. Most methods post the caller's JSON to fixed
 * web-prtyfix/service/oauth_data paths through postJsonWithToken. The rest call
 * web-maintain/res/oauth_data paths through requestWithMode or requestJsonResponse with an
 * explicit Volley method (GET, POST, PUT or DELETE). In that second group, ids and query values
 * are taken out of the JSON and built into the URL, and GET calls send an empty JSONObject as the
 * body. Update and delete remove the uuid key from the caller's own JSONObject before sending.
 */
package app.api;

import java.util.Iterator;

import android.net.Uri;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import com.android.volley.Request;

import org.json.JSONObject;

public class PrtyFixApi extends ApiRequester {

    public PrtyFixApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    /**
     * Posts to conlib/insert; updateConlib uses the matching update path.
     */
    public void insertConlib(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/conlib/insert";
        postJsonWithToken("insertconlib", baseUrl, path, json, accessToken);
    }

    public void insertContract(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/contract/insert";
        postJsonWithToken("insertcontract", baseUrl, path, json, accessToken);
    }

    public void insertEqip(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/eqip/insert";
        postJsonWithToken("inserteqip", baseUrl, path, json, accessToken);
    }

    public void insertMessage(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/message/insert";
        postJsonWithToken("insertmessage", baseUrl, path, json, accessToken);
    }

    public void insertModuleAuth(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/module_auth/insert";
        postJsonWithToken("insertmodule_auth", baseUrl, path, json, accessToken);
    }

    /**
     * Creates a repair application; getPrtyFixaply and updatePrtyFixaply use the select and update
     * paths of the same prty_fixaply resource.
     */
    public void insertPrtyFixaply(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/prty_fixaply/insert";
        postJsonWithToken("insertprty_fixaply", baseUrl, path, json, accessToken);
    }

    public void selectContract(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/contract/select";
        postJsonWithToken("selectcontract", baseUrl, path, json, accessToken);
    }

    public void selectMessage(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/message/select";
        postJsonWithToken("selectmessage", baseUrl, path, json, accessToken);
    }

    public void selectUtils(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/utils/select";
        postJsonWithToken("selectutils", baseUrl, path, json, accessToken);
    }

    /**
     * A POST through requestWithMode with the mode string "volley_Int", the only call here using
     * that mode.
     */
    public void setFixaplyAssign(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-maintain/res/oauth_data/prty_api/setFixaplyAssign";
        requestWithMode("setFixaplyAssign", baseUrl, path, json, accessToken, Request.Method.POST, "volley_Int");
    }

    public void updateCompanyStaff(String baseUrl, JSONObject json, String accessToken) {
        String company_staff_uuid = json.optString("company_staff_uuid"); //此欄位去除，所以先拿出來，拿掉，組在url
        // An absent key gives "" from optString, so the path ends in "prty_company_staff/". The
        // uuid is appended without URL encoding.
        String path = "web-maintain/res/oauth_data/jtable/prty_company_staff/" + company_staff_uuid;
        // This changes the caller's JSONObject, so the caller no longer sees company_staff_uuid
        // after the call.
        json.remove("company_staff_uuid");
        requestWithMode("updateCompanyStaff", baseUrl, path, json, accessToken, Request.Method.PUT, "volley_JSON");
    }

    /**
     * The method is finishFixaply, but the name passed on is "updateFixaply".
     */
    public void finishFixaply(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-maintain/res/oauth_data/prty_api/finishFixaply";
        requestWithMode("updateFixaply", baseUrl, path, json, accessToken, Request.Method.POST, "volley_JSONObject");
    }

    public void updateConlib(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/conlib/update";
        postJsonWithToken("updateconlib", baseUrl, path, json, accessToken);
    }

    public void updateContract(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/contract/update";
        postJsonWithToken("updatecontract", baseUrl, path, json, accessToken);
    }

    public void updateModuleAuth(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/module_auth/update";
        postJsonWithToken("updatemodule_auth", baseUrl, path, json, accessToken);
    }

    /**
     * The only prty_fixaply call where the caller picks the name.
     */
    public void updatePrtyFixaply(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/prty_fixaply/update";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    /**
     * Same URL-building as updateCompanyStaff, but it sends DELETE through requestJsonResponse
     * with whatever keys remain in json as the body.
     */
    public void deleteCompanyStaff(String baseUrl, JSONObject json, String accessToken) {
        String company_staff_uuid = json.optString("company_staff_uuid");
        String path = "web-maintain/res/oauth_data/jtable/prty_company_staff/" + company_staff_uuid;
        // Removing the key edits the caller's object, just as in updateCompanyStaff.
        json.remove("company_staff_uuid");
        requestJsonResponse("deleteCompanyStaff", baseUrl, path, json, accessToken, Request.Method.DELETE);
    }

    public void deleteModuleAuth(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/module_auth/delete";
        postJsonWithToken("deletemodule_auth", baseUrl, path, json, accessToken);
    }

    /**
     * Only company_uuid is read from json, and it is appended without encoding. The GET then
     * carries an empty JSONObject.
     */
    public void getCompanyStaffs(String baseUrl, JSONObject json, String accessToken) {
        String company_uuid = json.optString("company_uuid");
        String path = "web-maintain/res/oauth_data/prty_api/getCompanyStaffs/" + company_uuid;
        requestJsonResponse("getCompanyStaffs", baseUrl, path, new JSONObject(), accessToken, Request.Method.GET);
    }

    /**
     * Reads one contract by its uuid appended to the jtable data path, through requestWithMode
     * with "volley_JSONObject".
     */
    public void getContractContent(String baseUrl, JSONObject json, String accessToken) {
        String contract_uuid = json.optString("contract_uuid");
        String path = "web-maintain/res/oauth_data/jtable/prty_contract/data/" + contract_uuid;
        requestWithMode("getContractContent", baseUrl, path, new JSONObject(), accessToken, Request.Method.GET, "volley_JSONObject");
    }

    public void getContractEqips(String baseUrl, JSONObject json, String accessToken) {
        String contract_uuid = json.optString("contract_uuid");
        String mobile = json.optString("mobile");
        String path = "web-maintain/res/oauth_data/prty_api/getContractEqips/";
        // The uuid goes into the path as is and the mobile is URL-encoded, e.g. "c1" and "0912"
        // give "getContractEqips/c1?mobile=0912".
        String format = String.format("%s?mobile=%s", contract_uuid, Uri.encode(mobile));
        path += format;
        requestJsonResponse("getContractEqips", baseUrl, path, new JSONObject(), accessToken, Request.Method.GET);
    }

    public void getContracts(String baseUrl, JSONObject json, String accessToken) {
        // Every key in json becomes a query parameter in the order the iterator returns them. Keys
        // are appended as they are, and only values are encoded.
        Iterator<String> keyset = json.keys();
        String path = "web-maintain/res/oauth_data/prty_api/getContracts?";
        while (keyset.hasNext()) {
            String key = keyset.next();
            // Values are URL-encoded, and a trailing "&" is always left, e.g. {a:1} gives
            // "getContracts?a=1&", while an empty json leaves "getContracts?".
            path += key + "=" + Uri.encode(json.optString(key)) + "&";
        }
        requestJsonResponse("getContracts", baseUrl, path, new JSONObject(), accessToken, Request.Method.GET);
    }

    /**
     * Like getContractContent, this takes one uuid from json into a jtable data path and sends an
     * empty GET body.
     */
    public void getFixaplyContent(String baseUrl, JSONObject json, String accessToken) {
        String fixaply_uuid = json.optString("fixaply_uuid");
        String path = "web-maintain/res/oauth_data/jtable/prty_fixaply/data/" + fixaply_uuid;

        requestWithMode("getFixaplyContent", baseUrl, path, new JSONObject(), accessToken, Request.Method.GET, "volley_JSONObject");
    }

    /**
     * Unlike the other prty_api reads, this one POSTs the caller's JSON as the body.
     */
    public void getFixaplyList(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-maintain/res/oauth_data/prty_api/getFixaplyList";
        requestJsonResponse("getFixaplyList", baseUrl, path, json, accessToken, Request.Method.POST);
    }

    public void getCompanyStaffInit(String baseUrl, JSONObject json, String accessToken) {
        String mobile = json.optString("mobile");
        // Mobile is URL-encoded, and a missing key gives "mobile=".
        String path = "web-maintain/res/oauth_data/prty_api/getMyCompanyStaffDatas?mobile=" + Uri.encode(mobile);
        // The name passed on here is "getinit".
        requestJsonResponse("getinit", baseUrl, path, new JSONObject(), accessToken, Request.Method.GET);
    }

    public void getPrtyFixaply(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/prty_fixaply/select";
        postJsonWithToken("getprty_fixaply", baseUrl, path, json, accessToken);
    }

    /**
     * Same setting/select path as getSetting, which fixes the name to "getsetting".
     */
    public void getSettingSelect(String apiName, String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/setting/select";
        postJsonWithToken(apiName, baseUrl, path, json, accessToken);
    }

    public void getSetting(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/setting/select";
        postJsonWithToken("getsetting", baseUrl, path, json, accessToken);
    }

    public void getStatistic(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/statistic/select";
        postJsonWithToken("getstatistic", baseUrl, path, json, accessToken);
    }

    /**
     * Creates a staff entry on the collection path. updateCompanyStaff and deleteCompanyStaff act
     * on the same path with a uuid appended.
     */
    public void insertCompanyStaff(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-maintain/res/oauth_data/jtable/prty_company_staff";
        requestWithMode("insertCompanyStaff", baseUrl, path, json, accessToken, Request.Method.POST, "volley_JSON");
    }

    /**
     * Posts to the jtable prty_message path, while insertMessage posts to the web-prtyfix
     * message/insert path.
     */
    public void insertFixaplyMessage(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-maintain/res/oauth_data/jtable/prty_message";
        requestWithMode("insertFixaplyMessage", baseUrl, path, json, accessToken, Request.Method.POST, "volley_JSON");
    }

    /**
     * The only company call in this class, posted to web-prtyfix company/insert.
     */
    public void insertCompany(String baseUrl, JSONObject json, String accessToken) {
        String path = "web-prtyfix/service/oauth_data/company/insert";
        postJsonWithToken("insertcompany", baseUrl, path, json, accessToken);
    }
}
