package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Most methods fix their own tag; the methods with actionName and process_type parameters let the
 * caller pick the tag instead.
 */
public class StdHealthApi extends ApiRequester {
    public StdHealthApi(ApiCallback callback) {
        super(callback);
    }

    public void getEmgContact(String action, JSONObject body, String idno) {
        String path = "web-stdhealth/service/oauth_data/emg_contact/select";
        postJsonWithToken("get_emg_contact", action, path, body, idno);
    }

    public void getHealthAcc(String action, JSONObject body, String idno) {
        String path = "web-stdhealth/service/oauth_data/health_acc/select";
        postJsonWithToken("get_health_acc", action, path, body, idno);
    }

    public void insertHealthAcc(String action, JSONObject body, String idno) {
        String path = "web-stdhealth/service/oauth_data/health_acc/insert";
        postJsonWithToken("insert_health_acc", action, path, body, idno);
    }

    public void updateHealthAcc(String action, JSONObject body, String idno) {
        String path = "web-stdhealth/service/oauth_data/health_acc/update";
        postJsonWithToken("update_health_acc", action, path, body, idno);
    }

    /**
     * Posts to the same health_msg endpoint as getHealthMemoMsg; only the tag differs, so the
     * callback tells the two replies apart by tag.
     */
    public void getHealthPlaceMsg(String action, JSONObject body, String idno) {
        String path = "web-stdhealth/service/oauth_data/health_msg/select";
        postJsonWithToken("get_health_place_msg", action, path, body, idno);
    }

    public void getHealthMemoMsg(String action, JSONObject body, String idno) {
        String path = "web-stdhealth/service/oauth_data/health_msg/select";
        postJsonWithToken("get_health_memo_msg", action, path, body, idno);
    }

    // sshis
    public void getSshisOverview(String action, JSONObject body, String idno) {
        // The path here is under "web-health", not "web-stdhealth" as in the health_acc and
        // health_msg calls.
        String path = "web-health/service/oauth_data/sshisst2/select";
        postJsonWithToken("getSshisOverview", action, path, body, idno);
    }

    public void getSshisCheck(String action, JSONObject body, String idno) {
        String path = "web-health/service/oauth_data/sshischecks/select";
        postJsonWithToken("getSshisCheck", action, path, body, idno);
    }

    // The caller supplies the request tag
    public void selectSshis(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-health/service/oauth_data/sshis/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    /**
     * Same endpoint as updateHealthAcc, but the caller chooses the tag.
     */
    public void updateHealthAccRaw(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-stdhealth/service/oauth_data/health_acc/update";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void selectStatistic(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-stdhealth/service/oauth_data/statistic/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
    public void selectExport(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-stdhealth/service/oauth_data/export/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
    /**
     * Also under "web-health", like the other sshis calls.
     */
    public void selectSshisApp(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-health/service/oauth_data/sshis_app/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
}
