/*
 * Wraps the web-app_program endpoints. Public lookups go through postJsonNoToken to rest/service
 * paths, while token reads and the QR-code SSO insert go through postJsonWithToken to
 * service/oauth_data paths. Three methods take the request name from the caller and the rest fix
 * it; the callback is only passed to ApiRequester.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class AppProgramApi extends ApiRequester {
    public AppProgramApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchAgencyDevice(String tag, String baseUrl, JSONObject params) {
        // Tag comes first and baseUrl second, like getPopupBanner and fetchAuth.

        postJsonNoToken(tag, baseUrl,"web-app_program/rest/service/agency_device", params);
    }

    public void getPopupBanner(String tag, String baseUrl, JSONObject params, String accessToken) {
        // Same endpoint as getAdvertisement, which fixes the name to "getAD".
        postJsonWithToken(tag, baseUrl,"web-app_program/service/oauth_data/advertisement/select", params,accessToken);
    }

    /** Token: getAD */
    public void getAdvertisement(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getAD", baseUrl,
                "web-app_program/service/oauth_data/advertisement/select", params, accessToken);
    }

    /**
     * No token is sent, and the request name comes from the caller.
     */
    public void fetchAuth(String tag, String baseUrl, JSONObject params) {
        postJsonNoToken(tag, baseUrl,"web-app_program/rest/service/auth", params);
    }

    /** Token: getBeacon */
    public void getBeacon(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getBeacon", baseUrl,
                "web-app_program/service/oauth_data/ibeacon/select", params, accessToken);
    }

    /** No-token: getIntro → web-app_program/rest/service/intro */
    public void fetchIntro(String baseUrl, JSONObject params) {
        postJsonNoToken("getIntro", baseUrl,
                "web-app_program/rest/service/intro", params);
    }

    /** No-token: getLink → web-app_program/rest/service/link */
    public void fetchLinkInfo(String baseUrl, JSONObject params) {
        // fetchLinkInfo and fetchLink share the name getLink but differ in path and token; this
        // one posts to rest/service/link without a token.
        postJsonNoToken("getLink", baseUrl,
                "web-app_program/rest/service/link", params);
    }

    /** Token: getLink → oauth_data/link */
    public void fetchLink(String baseUrl, JSONObject params, String accessToken) {
        // Token counterpart of fetchLinkInfo, reading link/select under the same name getLink.
        postJsonWithToken("getLink", baseUrl,
                "web-app_program/service/oauth_data/link/select", params, accessToken);
    }

    /** No-token: getPhoneCode → web-app_program/rest/service/phone_code */
    public void fetchPhoneCode(String baseUrl, JSONObject params) {
        postJsonNoToken("getPhoneCode", baseUrl,
                "web-app_program/rest/service/phone_code", params);
    }

    /** No-token: getProgram → web-app_program/rest/service/program */
    public void getProgram(String baseUrl, JSONObject params) {
        postJsonNoToken("getProgram", baseUrl,
                "web-app_program/rest/service/program", params);
    }

    /** Token: insert_qrcode_sso */
    public void insertQrcodeSsoProgram(String baseUrl, JSONObject params, String accessToken) {
        // Uses the same name, insert_qrcode_sso, and the same path as QrcodeApi.insertQrcodeSso,
        // so both classes reach one endpoint.
        postJsonWithToken("insert_qrcode_sso", baseUrl,
                "web-app_program/service/oauth_data/qrcode_sso/insert", params, accessToken);
    }

}
