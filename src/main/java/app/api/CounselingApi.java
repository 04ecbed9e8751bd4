package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Every method here takes its tag from the caller.
 */
public class CounselingApi extends ApiRequester {
    public CounselingApi(ApiCallback callback) {
        super(callback);
    }

    public void selectCslPeo(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-counseling/service/oauth_data/cslpeo/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void selectCslMain(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-counseling/service/oauth_data/cslmain/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    /**
     * As in CardChargeApi.selectAddr, the second parameter named idno is passed on as the action,
     * and idno_ is the value sent as idno.
     */
    public void selectFormJsonView(String actionName, String idno, JSONObject params, String idno_) {
        // The endpoint segment "getFormJsonView" is camel case, unlike the other lower-case
        // segments here, and is kept as the server path requires.
        String path = "web-counseling/service/oauth_data/getFormJsonView/select";
        postJsonWithToken(actionName, idno, path, params, idno_);
    }

    public void selectWorkrec(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-counseling/service/oauth_data/workrec/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void deleteWorkrec(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-counseling/service/oauth_data/workrec/delete";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    public void updateWorkrec(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-counseling/service/oauth_data/workrec/update";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }

    /**
     * Updates cslmainflow, an endpoint apart from cslmain, which only has select here.
     */
    public void updateCslMainFlow(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-counseling/service/oauth_data/cslmainflow/update";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
}
