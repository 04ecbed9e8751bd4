package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Methods on rest/service paths send no token; oauth_data paths send one.
 */
public class AppProgramApi extends ApiRequester {
    public AppProgramApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchAgencyDevice(String tag, String functionName, JSONObject params) {
        // Tag comes first and functionName second, like getPopupBanner and fetchAuth.
        postJsonNoToken(tag, functionName,"web-app_program/rest/service/agency_device", params);
    }

    public void getPopupBanner(String tag, String functionName, JSONObject params, String token) {
        // Same endpoint as getAdvertisement, which fixes the name to "getAD".
        postJsonWithToken(tag, functionName,"web-app_program/service/oauth_data/advertisement/select", params,token);
    }

    /** Token: getAD */
    public void getAdvertisement(String tag, JSONObject params, String token) {
        postJsonWithToken("getAD", tag,
                "web-app_program/service/oauth_data/advertisement/select", params, token);
    }

    public void fetchAuth(String tag, String functionName, JSONObject params) {
        postJsonNoToken(tag, functionName,"web-app_program/rest/service/auth", params);
    }

    /** Token: getBeacon */
    public void getBeacon(String tag, JSONObject params, String token) {
        postJsonWithToken("getBeacon", tag,
                "web-app_program/service/oauth_data/ibeacon/select", params, token);
    }

    /** No-token: getIntro → web-app_program/rest/service/intro */
    public void fetchIntro(String tag, JSONObject params) {
        postJsonNoToken("getIntro", tag,
                "web-app_program/rest/service/intro", params);
    }

    /** No-token: getLink → web-app_program/rest/service/link */
    public void fetchLinkInfo(String tag, JSONObject params) {
        postJsonNoToken("getLink", tag,
                "web-app_program/rest/service/link", params);
    }

    /** Token: getLink → oauth_data/link */
    public void fetchLink(String tag, JSONObject params, String token) {
        // Shares the name "getLink" with fetchLinkInfo, but reaches an oauth_data path with a
        // token.
        postJsonWithToken("getLink", tag,
                "web-app_program/service/oauth_data/link/select", params, token);
    }

    /** No-token: getPhoneCode → web-app_program/rest/service/phone_code */
    public void fetchPhoneCode(String tag, JSONObject params) {
        postJsonNoToken("getPhoneCode", tag,
                "web-app_program/rest/service/phone_code", params);
    }

    /** No-token: getProgram → web-app_program/rest/service/program */
    public void getProgram(String tag, JSONObject params) {
        postJsonNoToken("getProgram", tag,
                "web-app_program/rest/service/program", params);
    }

    /** Token: insert_qrcode_sso */
    public void insertQrcodeSsoProgram(String tag, JSONObject params, String token) {
        // Same function name and path as QrcodeApi.insertQrcodeSso.
        postJsonWithToken("insert_qrcode_sso", tag,
                "web-app_program/service/oauth_data/qrcode_sso/insert", params, token);
    }

}
