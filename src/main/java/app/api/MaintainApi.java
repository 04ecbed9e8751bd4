/*
 * Sends maintenance requests, covering repair details, factories, libraries, settings, mail and
 * urgent messages, to oauth_data/service/web-maintain paths through the inherited
 * postJsonWithToken with fixed names. Only the repair-detail select checks its input before
 * sending. The other methods pass the body on as given.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class MaintainApi extends ApiRequester {

    public MaintainApi(ApiCallback apiCallback) {
        super(apiCallback);
    }

    public void deleteMaintainDetail(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/maintain_detail2/delete";
        postJsonWithToken("delete_maintain_detail", baseUrl, path, json, accessToken);
    }

    /**
     * Reads the maintain_factory list under the fixed name "maintain_factory".
     */
    public void selectMaintainFactory(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/maintain_factory/select";
        postJsonWithToken("maintain_factory", baseUrl, path, json, accessToken);
    }

    public void selectMaintainLib(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/maintain_lib/select";
        postJsonWithToken("maintain_lib", baseUrl, path, json, accessToken);
    }

    /**
     * Named "setting" but reads the text2 resource.
     */
    public void selectSetting(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/text2/select";
        postJsonWithToken("setting", baseUrl, path, json, accessToken);
    }

    /**
     * Sends nothing and throws a plain Exception with no message when json is null, or when
     * startday or endday is absent or JSON null. isNull is true in both of those cases. For
     * example, {"startday":"a"} throws at the endday check.
     */
    public void selectMaintainDetail(String baseUrl, JSONObject json, String accessToken) throws Exception {
        if (json == null) {
            throw new Exception();
        }
        if (json.isNull("startday")) {
            throw new Exception();
        }
        if (json.isNull("endday")) {
            throw new Exception();
        }

        String path = "oauth_data/service/web-maintain/maintain_detail2/select";
        postJsonWithToken("maintain_detail", baseUrl, path, json, accessToken);
    }

    /**
     * Insert, update and delete of repair details all use maintain_detail2 paths, the same
     * resource this select reads.
     */
    public void insertMaintainDetail(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/maintain_detail2/insert";
        postJsonWithToken("insert_maintain_detail", baseUrl, path, json, accessToken);
    }

    public void updateMaintainDetail(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/maintain_detail2/update";
        postJsonWithToken("update_maintain_detail", baseUrl, path, json, accessToken);
    }

    public void insertMail(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/mail/insert";
        postJsonWithToken("mail", baseUrl, path, json, accessToken);
    }

    /**
     * Posts to msgurgent under the fixed name "msgurgent".
     */
    public void insertMsgUrgent(String baseUrl, JSONObject json, String accessToken) {
        String path = "oauth_data/service/web-maintain/msgurgent/insert";
        postJsonWithToken("msgurgent", baseUrl, path, json, accessToken);
    }

}
