/*
 * Wraps the web-survey123 endpoints for survey groups, lists, results, mail and export, plus one
 * option lookup. Nearly every method posts its JSON body with the token to a fixed
 * service/oauth_data path, under a short tag without the word Survey, such as getGroup or getList.
 * getSurveyOption is the exception: it goes through getWithQuery on the rest/oauth_data/option
 * path. It carries the body Base64-encoded in the params query value rather than as the request
 * body.
 */
package app.api;

import android.util.Base64;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class SurveyApi extends ApiRequester {
    public SurveyApi(ApiCallback callback) {
        super(callback);
    }

    public void getSurveyGroup(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_group/select";
        // Tags in this class drop the word Survey, so the tag never matches the method name: this
        // call is tagged getGroup.
        postJsonWithToken("getGroup", baseUrl, path, body, accessToken);
    }

    public void insertSurveyGroup(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_group/insert";
        postJsonWithToken("insertGroup", baseUrl, path, body, accessToken);
    }

    public void deleteSurveyGroup(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_group/delete";
        postJsonWithToken("deleteGroup", baseUrl, path, body, accessToken);
    }

    public void getSurveyList(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_list/select";
        // The tag getList is also the string CardChargeApi.getCardList uses, so a callback shared
        // by both classes receives the same tag for both calls.
        postJsonWithToken("getList", baseUrl, path, body, accessToken);
    }

    public void insertSurveyList(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_list/insert";
        postJsonWithToken("insertList", baseUrl, path, body, accessToken);
    }

    public void updateSurveyList(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_list/update";
        postJsonWithToken("updateList", baseUrl, path, body, accessToken);
    }

    public void deleteSurveyList(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_list/delete";
        postJsonWithToken("deleteList", baseUrl, path, body, accessToken);
    }

    public void getSurveyOption(String baseUrl, JSONObject body, String accessToken) {
        // The path ends in "?params=" so the encoded body can be appended directly as that query
        // value. getBytes() without a charset uses the platform default, which is UTF-8 on
        // Android.
        String path = "web-survey123/rest/oauth_data/option?params=";
        // URL_SAFE uses '-' and '_' instead of '+' and '/' so the value can go in a query string;
        // NO_WRAP keeps Base64.encode's line breaks out of the URL.
        String encodedB = new String(Base64.encode(body.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        // The encoding yields 4 characters per 3 bytes, rounded up, and '=' padding is kept
        // because NO_PADDING is not set. For example, a body of {} (2 bytes) becomes e30=, so the
        // path ends in option?params=e30=. The body argument is an empty JSONObject because the
        // data already travels in the URL.
        getWithQuery("getOption", baseUrl, path + encodedB, new JSONObject(), accessToken);
    }

    public void getSurveyResult(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_result/select";
        postJsonWithToken("getResult", baseUrl, path, body, accessToken);
    }

    public void insertSurveyResult(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_result/insert";
        postJsonWithToken("insertResult", baseUrl, path, body, accessToken);
    }

    public void getSurveyMail(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_mail/select";
        postJsonWithToken("getMail", baseUrl, path, body, accessToken);
    }

    public void insertSurveyMail(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_mail/insert";
        postJsonWithToken("insertMail", baseUrl, path, body, accessToken);
    }

    public void deleteSurveyMail(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_mail/delete";
        postJsonWithToken("deleteMail", baseUrl, path, body, accessToken);
    }

    public void exportSurvey(String baseUrl, JSONObject body, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_export/select";
        // The tag survey_export is snake_case, unlike the camelCase fixed tags in the rest of this
        // class.
        postJsonWithToken("survey_export", baseUrl, path, body, accessToken);
    }

    public void selectSurveyList(String actionName, String baseUrl, JSONObject params, String accessToken) {
        String path = "web-survey123/service/oauth_data/survey_list/select";
        // Same survey_list/select path as getSurveyList, sent under a caller-chosen tag instead of
        // getList.
        postJsonWithToken(actionName, baseUrl, path, params, accessToken);
    }
}
