/*
 * Posts lesson, course, sign-in and sign-data requests to the c_lesson service through the
 * inherited postJsonWithToken. Each method fixes both the path and the label, so none takes an api
 * name from the caller. Paths here start with oauth_data/service/ and put the service name after
 * it. That is the reverse of the web-<service>/service/oauth_data/ order that most other paths in
 * this package use.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

public class LessonApi extends ApiRequester {
    public LessonApi(ApiCallback callback) {
        super(callback);
    }

    public void signin(String baseUrl,JSONObject jsonObject,String accessToken){
        // Each call passes a fixed label such as "Signin" or "Signup" in place of a caller's name.

        postJsonWithToken("Signin",baseUrl,"oauth_data/service/web-c_lesson/signin/insert",jsonObject,accessToken);
    }

    /**
     * The label "Signup" is paired here with lessonsign/select, which is a read.
     */
    public void selectLessonSign(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("Signup",baseUrl,"oauth_data/service/web-c_lesson/lessonsign/select",jsonObject,accessToken);
    }

    public void selectCourse(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getCourse",baseUrl,"oauth_data/service/web-c_lesson/course/select",jsonObject,accessToken);
    }
    public void selectLesson(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getLesson",baseUrl,"oauth_data/service/web-c_lesson/lesson/select",jsonObject,accessToken);
    }
    public void selectLessonCount(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getLessoncount",baseUrl,"oauth_data/service/web-c_lesson/lessoncount/select",jsonObject,accessToken);
    }
    public void selectLessonHour(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getLessonhour",baseUrl,"oauth_data/service/web-c_lesson/lessonhour/select",jsonObject,accessToken);
    }
    /**
     * Labels here follow the table names rather than the method names: getSignList sends
     * "getSignbas" and getSignData sends "getSigndata".
     */
    public void getSignList(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getSignbas",baseUrl,"oauth_data/service/web-c_lesson/signbas/select",jsonObject,accessToken);
    }
    public void getSignData(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("getSigndata",baseUrl,"oauth_data/service/web-c_lesson/signdata/select",jsonObject,accessToken);
    }



    /**
     * The writes use set-prefixed labels. updateLesson sends "setLesson" and updateSignbas sends
     * "setSignbas", while insertSignNum sends "setSignnum" for an insert into signdata.
     */
    public  void updateLesson(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("setLesson",baseUrl,"oauth_data/service/web-c_lesson/lesson/update",jsonObject,accessToken);
    }
    public void updateSignbas(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("setSignbas",baseUrl,"oauth_data/service/web-c_lesson/signbas/update",jsonObject,accessToken);
    }



    public void insertSignNum(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("setSignnum",baseUrl,"oauth_data/service/web-c_lesson/signdata/insert",jsonObject,accessToken);
    }



}
