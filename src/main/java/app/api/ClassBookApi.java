package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Every method takes the tag from the caller; none of them fixes one of its own.
 */
public class ClassBookApi extends ApiRequester {
    public ClassBookApi(ApiCallback callback) {
        super(callback);
    }

    public void selectClassParty(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_pty/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void selectClassAnnounce(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_ann/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void insertClassAnnounce(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_ann/insert";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void selectClassMessage(String action, String process_type, JSONObject body, String idno) {
        // This path starts with a slash while most others here don't. Whether that changes the
        // final URL depends on how the requester joins it to the base address.
        String path = "/web-comm-book/service/oauth_data/cls_msg/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void updateClassMessage(String action, String process_type, JSONObject body, String idno) {
        String path = "/web-comm-book/service/oauth_data/cls_msg/update";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void insertClassHomework(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_hwk/insert";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void updateClassHomework(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_hwk/update";
        postJsonWithToken(action, process_type, path, body, idno);
    }
    public void selectClassHomework(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_hwk/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void selectClassLesson(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_lsn/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void updateClassLesson(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_lsn/update";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void insertClassHomeworkProc(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_hwk_proc/insert";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void selectClassHomeworkProc(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_hwk_proc/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void selectClassStc(String action, String process_type, JSONObject body, String idno) {
        String path = "web-comm-book/service/oauth_data/cls_stc/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    /**
     * The cls_sign paths also start with a slash, like the cls_msg ones.
     */
    public void insertClassSign(String action, String process_type, JSONObject body, String idno) {
        String path = "/web-comm-book/service/oauth_data/cls_sign/insert";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    /**
     * This path ends in "notification", not in a select, insert or update action.
     */
    public void notifyClassSign(String action, String process_type, JSONObject body, String idno) {
        String path = "/web-comm-book/service/oauth_data/cls_sign/notification";
        postJsonWithToken(action, process_type, path, body, idno);
    }

    public void selectClassSign(String action, String process_type, JSONObject body, String idno) {
        String path = "/web-comm-book/service/oauth_data/cls_sign/select";
        postJsonWithToken(action, process_type, path, body, idno);
    }
}
