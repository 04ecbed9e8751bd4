/*
 * Wraps classroom-management calls, one per method. Each method hands its JSON body and access
 * token, together with a fixed path and a label, to the inherited postJsonWithToken, and the class
 * stores nothing of its own beyond the callback given to the ApiRequester constructor. Most
 * methods fix the label themselves, while selectIsCheck, selectIbeacon and insertIbeacon take it
 * from the caller. The ibeacon calls go to the app_program service rather than classmgt, so they
 * use a different path prefix.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

public class ClassMgtApi extends ApiRequester {
    /**
     * The callback is handed to ApiRequester unchanged; this class keeps no fields.
     */
    public ClassMgtApi(ApiCallback callback) {
        super(callback);
    }

    public void updateCheck(String baseUrl , JSONObject jsonObject, String accessToken) {
        postJsonWithToken("classmgt_scadat_by_check", baseUrl, "web-classmgt/service/oauth_data/classmgt_scadat_by_check/update", jsonObject, accessToken);
    }

    /**
     * The caller picks the label here. This path and both ibeacon paths begin with '/', unlike the
     * other paths in this class, and joining them to baseUrl is left to postJsonWithToken.
     */
    public void selectIsCheck(String apiName,String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken(apiName, baseUrl, "/web-classmgt/service/oauth_data/classmgt_scadat_ischeck/select", jsonObject, accessToken);
    }

    public void selectCardIsOpen(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getCardIsOpen", baseUrl, "web-classmgt/service/oauth_data/lsnsub_r_open/select", jsonObject, accessToken);
    }

    /**
     * selectScadat and selectScadatVerification post to the same classmgt_scadat/select path, and
     * only their labels "classmgt_scadat" and "classmgt_scadat_verification" differ. insertScadat
     * reuses the first label for its insert path.
     */
    public void selectScadat(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("classmgt_scadat", baseUrl, "web-classmgt/service/oauth_data/classmgt_scadat/select", jsonObject, accessToken);
    }

    public void selectScadatVerification(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("classmgt_scadat_verification", baseUrl, "web-classmgt/service/oauth_data/classmgt_scadat/select", jsonObject, accessToken);
    }

    public void selectIbeacon(String apiName ,String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken(apiName, baseUrl, "/web-app_program/service/oauth_data/ibeacon/select", jsonObject, accessToken);
    }

    public void selectSignlog(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("signlog", baseUrl, "web-classmgt/service/oauth_data/signlog/select", jsonObject, accessToken);
    }

    public void selectLsnsub(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("lsnsub", baseUrl, "web-classmgt/service/oauth_data/lsnsub2/select", jsonObject, accessToken);
    }

    public void selectLsnsubManage(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("lsnsub_manage", baseUrl, "web-classmgt/service/oauth_data/classmgt_subcrd/select", jsonObject, accessToken);
    }

    public void insertIbeacon(String apiName ,String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken(apiName, baseUrl, "/web-app_program/service/oauth_data/ibeacon//insert", jsonObject, accessToken);
    }

    public void insertScadat(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("classmgt_scadat", baseUrl, "web-classmgt/service/oauth_data/classmgt_scadat/insert", jsonObject, accessToken);
    }

    public void insertRemoteOpenDoor(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("remote_open_door", baseUrl, "web-classmgt/service/oauth_data/remote_open_door/insert", jsonObject, accessToken);
    }
}
