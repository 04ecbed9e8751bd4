/*
 * Wraps QR-code verification reads and inserts on scss-server without a token, plus two token
 * inserts on other services. insertAppRegister shares its path with
 * AppServerApi.insertAppRegisterByType, and insertQrcodeSso shares name and path with
 * AppProgramApi.insertQrcodeSsoProgram.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * QRCode verification API.
 */
public class QrcodeApi extends ApiRequester {
    public QrcodeApi(ApiCallback callback) {
        super(callback);
    }

    /** No-token: getQrcode → scss-server */
    public void fetchQrcode(String baseUrl, JSONObject params) {
        // StdChkApi.fetchQrcodeStdChk uses the same name, getQrcode, but a different path that
        // carries a token.
        postJsonNoToken("getQrcode", baseUrl,
                "scss-server/service/scss/webapi/qrcodeverify/select", params);
    }

    /** No-token: insertQrcode → scss-server */
    public void insertQrcode(String baseUrl, JSONObject params) {
        postJsonNoToken("insertQrcode", baseUrl,
                "scss-server/service/scss/webapi/qrcodeverify/insert", params);
    }

    /** Token: insertReg → oauth_data/scss-app */
    public void insertAppRegister(String baseUrl, JSONObject params, String accessToken) {
        // Uses the same app_register/insert path as AppServerApi.insertAppRegisterByType, but with
        // the fixed name insertReg.
        postJsonWithToken("insertReg", baseUrl,
                "oauth_data/service/scss-app/app_register/insert", params, accessToken);
    }

    /** Token: insert_qrcode_sso → web-app_program */
    public void insertQrcodeSso(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("insert_qrcode_sso", baseUrl,
                "web-app_program/service/oauth_data/qrcode_sso/insert", params, accessToken);
    }
}
