package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * Paths in this class are passed as written; some begin with a slash and others do not, so a
 * shared prefix in postJsonWithToken would join them differently.
 */
public class ClassMgtApi extends ApiRequester {
    public ClassMgtApi(ApiCallback callback) {
        super(callback);
    }

    public void updateCheck(String uuid , JSONObject jsonObject, String api) {
        postJsonWithToken("classmgt_scadat_by_check", uuid, "web-classmgt/service/oauth_data/classmgt_scadat_by_check/update", jsonObject, api);
    }

    public void selectIsCheck(String token,String uuid, JSONObject jsonObject, String api) {
        // This path starts with a slash, unlike most here; keep it as is unless the join in
        // postJsonWithToken is known.
        postJsonWithToken(token, uuid, "/web-classmgt/service/oauth_data/classmgt_scadat_ischeck/select", jsonObject, api);
    }

    public void selectCardIsOpen(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getCardIsOpen", uuid, "web-classmgt/service/oauth_data/lsnsub_r_open/select", jsonObject, api);
    }

    public void selectScadat(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("classmgt_scadat", uuid, "web-classmgt/service/oauth_data/classmgt_scadat/select", jsonObject, api);
    }

    /**
     * Shares the classmgt_scadat/select path with selectScadat; only the fixed label differs,
     * which lets the two replies be told apart.
     */
    public void selectScadatVerification(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("classmgt_scadat_verification", uuid, "web-classmgt/service/oauth_data/classmgt_scadat/select", jsonObject, api);
    }

    /**
     * This path lies under web-app_program rather than web-classmgt, though the method sits in
     * this class.
     */
    public void selectIbeacon(String token ,String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken(token, uuid, "/web-app_program/service/oauth_data/ibeacon/select", jsonObject, api);
    }

    public void selectSignlog(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("signlog", uuid, "web-classmgt/service/oauth_data/signlog/select", jsonObject, api);
    }

    public void selectLsnsub(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("lsnsub", uuid, "web-classmgt/service/oauth_data/lsnsub2/select", jsonObject, api);
    }

    public void selectLsnsubManage(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("lsnsub_manage", uuid, "web-classmgt/service/oauth_data/classmgt_subcrd/select", jsonObject, api);
    }

    public void insertIbeacon(String token ,String uuid, JSONObject jsonObject, String api) {
        // This path holds a double slash before insert and is sent exactly as written.
        postJsonWithToken(token, uuid, "/web-app_program/service/oauth_data/ibeacon//insert", jsonObject, api);
    }

    public void insertScadat(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("classmgt_scadat", uuid, "web-classmgt/service/oauth_data/classmgt_scadat/insert", jsonObject, api);
    }

    public void insertRemoteOpenDoor(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("remote_open_door", uuid, "web-classmgt/service/oauth_data/remote_open_door/insert", jsonObject, api);
    }
}
