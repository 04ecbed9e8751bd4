/*
 * Wraps the web-comm-book endpoints for the cls_* resources (pty, ann, msg, hwk, hwk_proc, lsn,
 * stc and sign). Unlike the fixed-tag wrappers in this package, every method here takes the
 * request tag from the caller. It forwards the tag, base URL, fixed path, body and token, in that
 * order, to the inherited token post helper. Nothing is stored between calls, so the class imposes
 * no call order.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class ClassBookApi extends ApiRequester {
    public ClassBookApi(ApiCallback callback) {
        super(callback);
    }

    /**
     * Every method in this class has this same shape; only the path string differs.
     */
    public void selectClassParty(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_pty/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void selectClassAnnounce(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_ann/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void insertClassAnnounce(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_ann/insert";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void selectClassMessage(String action, String baseUrl, JSONObject body, String accessToken) {
        // This path starts with '/', as do the cls_sign paths, while the other paths in this class
        // do not; the string is passed on unchanged.
        String path = "/web-comm-book/service/oauth_data/cls_msg/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void updateClassMessage(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "/web-comm-book/service/oauth_data/cls_msg/update";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void insertClassHomework(String action, String baseUrl, JSONObject body, String accessToken) {
        // cls_hwk has insert, update and select paths here, while homework progress under
        // cls_hwk_proc has only insert and select.
        String path = "web-comm-book/service/oauth_data/cls_hwk/insert";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void updateClassHomework(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_hwk/update";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }
    public void selectClassHomework(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_hwk/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void selectClassLesson(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_lsn/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void updateClassLesson(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_lsn/update";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void insertClassHomeworkProc(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_hwk_proc/insert";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void selectClassHomeworkProc(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_hwk_proc/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void selectClassStc(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "web-comm-book/service/oauth_data/cls_stc/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void insertClassSign(String action, String baseUrl, JSONObject body, String accessToken) {
        // Sign records use insert and select plus a notification path, which is the only path in
        // this class that does not end in select, insert or update.
        String path = "/web-comm-book/service/oauth_data/cls_sign/insert";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void notifyClassSign(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "/web-comm-book/service/oauth_data/cls_sign/notification";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }

    public void selectClassSign(String action, String baseUrl, JSONObject body, String accessToken) {
        String path = "/web-comm-book/service/oauth_data/cls_sign/select";
        postJsonWithToken(action, baseUrl, path, body, accessToken);
    }
}
