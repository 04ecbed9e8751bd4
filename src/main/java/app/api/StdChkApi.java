package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * StdChk API.
 */
public class StdChkApi extends ApiRequester {
    /**
     * All calls need a token and go under web-stdchk.
     */
    public StdChkApi(ApiCallback callback) {
        super(callback);
    }

    /** Token: getActlsn */
    public void fetchActlsn(String tag, JSONObject params, String token) {
        postJsonWithToken("getActlsn", tag,
                "oauth_data/service/web-stdchk/actlsn/select", params, token);
    }

    /** Token: getQrcode (stdchk) — same fn name as fetchQrcode in QrcodeApi */
    public void fetchQrcodeStdChk(String tag, JSONObject params, String token) {
        postJsonWithToken("getQrcode", tag,
                "oauth_data/service/web-stdchk/qrcode/select", params, token);
    }

    /** Token: getText */
    public void fetchText(String tag, JSONObject params, String token) {
        postJsonWithToken("getText", tag,
                "oauth_data/service/web-stdchk/text/select", params, token);
    }

    /** Token: insertQrcode (stdchk) */
    public void insertQrcodeStdChk(String tag, JSONObject params, String token) {
        // "insertQrcode" is also used by QrcodeApi's no-token insert, so callbacks matching only
        // on this name see both.
        postJsonWithToken("insertQrcode", tag,
                "oauth_data/service/web-stdchk/qrcode/insert", params, token);
    }

    /** Token: setActlsn */
    public void setActlsn(String tag, JSONObject params, String token) {
        // setActlsn posts to the insert path, not an update.
        postJsonWithToken("setActlsn", tag,
                "oauth_data/service/web-stdchk/actlsn/insert", params, token);
    }
}
