package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * Paths in this class put oauth_data before service, the reverse of most other classes, and are
 * sent exactly as written.
 */
public class LessonApi extends ApiRequester {
    public LessonApi(ApiCallback callback) {
        super(callback);
    }

    public void signin(String uuid,JSONObject jsonObject,String api){
        // Each call passes a fixed label such as "Signin" or "Signup" in place of a caller token.
        postJsonWithToken("Signin",uuid,"oauth_data/service/web-c_lesson/signin/insert",jsonObject,api);
    }

    public void selectLessonSign(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("Signup",uuid,"oauth_data/service/web-c_lesson/lessonsign/select",jsonObject,api);
    }

    public void selectCourse(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("getCourse",uuid,"oauth_data/service/web-c_lesson/course/select",jsonObject,api);
    }
    public void selectLesson(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("getLesson",uuid,"oauth_data/service/web-c_lesson/lesson/select",jsonObject,api);
    }
    public void selectLessonCount(String uuid,JSONObject jsonObject,String api){
        // The labels keep their own letter case, for example "getLessoncount", and are passed as
        // written.
        postJsonWithToken("getLessoncount",uuid,"oauth_data/service/web-c_lesson/lessoncount/select",jsonObject,api);
    }
    public void selectLessonHour(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("getLessonhour",uuid,"oauth_data/service/web-c_lesson/lessonhour/select",jsonObject,api);
    }
    public void getSignList(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("getSignbas",uuid,"oauth_data/service/web-c_lesson/signbas/select",jsonObject,api);
    }
    public void getSignData(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("getSigndata",uuid,"oauth_data/service/web-c_lesson/signdata/select",jsonObject,api);
    }



    public  void updateLesson(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("setLesson",uuid,"oauth_data/service/web-c_lesson/lesson/update",jsonObject,api);
    }
    public void updateSignbas(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("setSignbas",uuid,"oauth_data/service/web-c_lesson/signbas/update",jsonObject,api);
    }



    public void insertSignNum(String uuid,JSONObject jsonObject,String api){
        // The label is "setSignnum" while the path is signdata/insert; the two names do not match.
        postJsonWithToken("setSignnum",uuid,"oauth_data/service/web-c_lesson/signdata/insert",jsonObject,api);
    }



}
