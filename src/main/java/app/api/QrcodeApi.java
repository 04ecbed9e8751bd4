package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * QRCode verification API.
 */
public class QrcodeApi extends ApiRequester {
    /**
     * Two calls here need no token and two need one; keep each on its endpoint's scheme.
     */
    public QrcodeApi(ApiCallback callback) {
        super(callback);
    }

    /** No-token: getQrcode → scss-server */
    public void fetchQrcode(String tag, JSONObject params) {
        // "getQrcode" is also used by StdChkApi for a different endpoint, so callbacks matching
        // only on this name see both.
        postJsonNoToken("getQrcode", tag,
                "scss-server/service/scss/webapi/qrcodeverify/select", params);
    }

    /** No-token: insertQrcode → scss-server */
    public void insertQrcode(String tag, JSONObject params) {
        postJsonNoToken("insertQrcode", tag,
                "scss-server/service/scss/webapi/qrcodeverify/insert", params);
    }

    /** Token: insertReg → oauth_data/scss-app */
    public void insertAppRegister(String tag, JSONObject params, String token) {
        postJsonWithToken("insertReg", tag,
                "oauth_data/service/scss-app/app_register/insert", params, token);
    }

    /** Token: insert_qrcode_sso → web-app_program */
    public void insertQrcodeSso(String tag, JSONObject params, String token) {
        postJsonWithToken("insert_qrcode_sso", tag,
                "web-app_program/service/oauth_data/qrcode_sso/insert", params, token);
    }
}
