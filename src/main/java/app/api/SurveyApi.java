package app.api;

import android.util.Base64;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Tags here are short, such as "getList", and the same tag is used in CardChargeApi. One callback
 * shared by both classes could not tell their replies apart by tag.
 */
public class SurveyApi extends ApiRequester {
    public SurveyApi(ApiCallback callback) {
        super(callback);
    }

    public void getSurveyGroup(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_group/select";
        postJsonWithToken("getGroup", action, path, body, idno);
    }

    public void insertSurveyGroup(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_group/insert";
        postJsonWithToken("insertGroup", action, path, body, idno);
    }

    public void deleteSurveyGroup(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_group/delete";
        postJsonWithToken("deleteGroup", action, path, body, idno);
    }

    public void getSurveyList(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_list/select";
        postJsonWithToken("getList", action, path, body, idno);
    }

    public void insertSurveyList(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_list/insert";
        postJsonWithToken("insertList", action, path, body, idno);
    }

    public void updateSurveyList(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_list/update";
        postJsonWithToken("updateList", action, path, body, idno);
    }

    public void deleteSurveyList(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_list/delete";
        postJsonWithToken("deleteList", action, path, body, idno);
    }

    /**
     * The only GET here. The JSON body is sent Base64-encoded in the query string after "params=",
     * and an empty JSONObject is passed as the body.
     */
    public void getSurveyOption(String action, JSONObject body, String idno) {
        String path = "web-survey123/rest/oauth_data/option?params=";
        // URL_SAFE uses '-' and '_' instead of '+' and '/' so the value can go in a query string;
        // NO_WRAP keeps Base64.encode's line breaks out of the URL.
        String encodedB = new String(Base64.encode(body.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        getWithQuery("getOption", action, path + encodedB, new JSONObject(), idno);
    }

    public void getSurveyResult(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_result/select";
        postJsonWithToken("getResult", action, path, body, idno);
    }

    public void insertSurveyResult(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_result/insert";
        postJsonWithToken("insertResult", action, path, body, idno);
    }

    public void getSurveyMail(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_mail/select";
        postJsonWithToken("getMail", action, path, body, idno);
    }

    public void insertSurveyMail(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_mail/insert";
        postJsonWithToken("insertMail", action, path, body, idno);
    }

    public void deleteSurveyMail(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_mail/delete";
        postJsonWithToken("deleteMail", action, path, body, idno);
    }

    public void exportSurvey(String action, JSONObject body, String idno) {
        String path = "web-survey123/service/oauth_data/survey_export/select";
        // The tag uses snake case, "survey_export", unlike the other camel-case tags in this
        // class.
        postJsonWithToken("survey_export", action, path, body, idno);
    }

    public void selectSurveyList(String actionName, String process_type, JSONObject params, String idno) {
        String path = "web-survey123/service/oauth_data/survey_list/select";
        postJsonWithToken(actionName, process_type, path, params, idno);
    }
}
