/*
 * Wraps the web-stdchk paths under oauth_data/service for actlsn, QR codes and text, each as a
 * token-bearing JSON post with a fixed request name.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * StdChk API.
 */
public class StdChkApi extends ApiRequester {
    public StdChkApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: getActlsn */
    public void fetchActlsn(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getActlsn", baseUrl,
                "oauth_data/service/web-stdchk/actlsn/select", params, accessToken);
    }

    /** Token: getQrcode (stdchk) — same fn name as fetchQrcode in QrcodeApi */
    public void fetchQrcodeStdChk(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getQrcode", baseUrl,
                "oauth_data/service/web-stdchk/qrcode/select", params, accessToken);
    }

    /** Token: getText */
    public void fetchText(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("getText", baseUrl,
                "oauth_data/service/web-stdchk/text/select", params, accessToken);
    }

    /** Token: insertQrcode (stdchk) */
    public void insertQrcodeStdChk(String baseUrl, JSONObject params, String accessToken) {
        // Uses the same name as QrcodeApi.insertQrcode, but this call carries a token and posts to
        // a web-stdchk path.
        postJsonWithToken("insertQrcode", baseUrl,
                "oauth_data/service/web-stdchk/qrcode/insert", params, accessToken);
    }

    /** Token: setActlsn */
    public void setActlsn(String baseUrl, JSONObject params, String accessToken) {
        // The name setActlsn maps to actlsn/insert rather than to an update path.
        postJsonWithToken("setActlsn", baseUrl,
                "oauth_data/service/web-stdchk/actlsn/insert", params, accessToken);
    }
}
