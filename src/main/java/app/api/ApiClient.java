/*
 * Maps each screen-level call to one request on the ApiRequester base. Lookups go through
 * postJsonWithToken on a select path. Writes go through write, which prefixes REST and picks the
 * HTTP method. The tag and lend calls choose their path or method from fields of the JSON body.
 * Several methods are aliases that send the same request, under a fixed or a caller-chosen
 * callback name. The screen's callback switch, not the method called, therefore decides how a
 * reply is read.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import com.android.volley.Request;
import org.json.JSONObject;

/**
 * The equipment-lending calls and the parent device registration. The lookups post their JSON
 * body to a fixed service path through postJsonWithToken (postJsonNoToken for the device
 * registration); the lending writes go to the module's REST paths, whose JSON reply the screens
 * read as it comes. The first String is the server's base URL, the last the access token, and
 * the reply comes back under the callback name the calling screen switches on.
 */
public class ApiClient extends ApiRequester {

    public ApiClient(ApiCallback apiCallback) {
        super(apiCallback);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Equipment: lookups. The screens read rows: a list, or the first row as the item itself.
    ///////////////////////////////////////////////////////////////////////////

    private static final String EQUIP = "web-equip_lend/service/oauth_data/equip/select";

    /**
     * The list lookup shares its path with getEquip; only the body and the callback name
     * "getEquips" differ.
     */
    public void getEquips(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getEquips", baseUrl, EQUIP, jsonObject, accessToken);
    }

    /** One equipment item by type and uuid (type "3": by the content of a tag). */
    public void getEquip(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getEquip", baseUrl, EQUIP, jsonObject, accessToken);
    }

    /** Same call as getEquip, for the detail screen. */
    public void requestEquip(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getEquip", baseUrl, EQUIP, jsonObject, accessToken);
    }

    /**
     * The equipment lookup of the borrow and return tabs; the reply comes back under the caller's
     * name ("borrow", "return" or "addTag").
     */
    public void postCheck(String callbackName, String baseUrl, JSONObject jsonObject, String accessToken) {
        // Same path and body as getEquip. Only the callback name is the caller's, so one screen
        // can route this lookup's replies to its own tabs.
        postJsonWithToken(callbackName, baseUrl, EQUIP, jsonObject, accessToken);
    }

    /** What one teacher (idno) holds, has reserved and has borrowed before. */
    public void getUserEquips(String baseUrl, JSONObject jsonObject, String accessToken) {
        // The reply returns as "getUserEquips"; the body's idno picks the teacher.
        postJsonWithToken("getUserEquips", baseUrl, "web-equip_lend/service/oauth_data/lend/select", jsonObject, accessToken);
    }

    public void requestReserveRecord(String baseUrl, JSONObject jsonObject, String accessToken) {
        // The reply returns as "getReserveRecord", not under the method's name, so screens must
        // switch on that name.
        postJsonWithToken("getReserveRecord", baseUrl, "web-equip_lend/service/oauth_data/reserve/select", jsonObject, accessToken);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lending, returning, reserving and tags: REST writes whose JSON reply the screens read as it
    // comes ("result": the records written, "msg" when refused, "count" for reminders).
    ///////////////////////////////////////////////////////////////////////////

    private static final String REST = "web-equip_lend/res/oauth_data/";

    /**
     * Every REST write goes through here. resource is appended to REST, so "lend" becomes
     * web-equip_lend/res/oauth_data/lend under baseUrl. The request is passed to
     * requestJsonResponse with the given HTTP method.
     */
    private void write(String callbackName, String baseUrl, String resource, JSONObject jsonObject, String accessToken, int method) {
        requestJsonResponse(callbackName, baseUrl, REST + resource, jsonObject, accessToken, method);
    }

    public void lendEquip(String baseUrl, JSONObject jsonObject, String accessToken) {
        write("lendEquip", baseUrl, "lend", jsonObject, accessToken, Request.Method.POST);
    }

    /**
     * The lend of the borrow tab under the caller's name: "check_<uuid>" (para "check" = "1") asks
     * whether the item is free, and is answered with the item's lending state ("msg", and the
     * reservations in "reservelist"); "send_<uuid>" lends it.
     */
    public void postRequest(String callbackName, String baseUrl, JSONObject jsonObject, String accessToken) {
        // Only a check field that reads as "1" (the string, or the number 1 read through
        // optString) selects the availability check. A missing field or any other value sends the
        // real lend. Both replies come back under callbackName, so the caller tells them apart by
        // the name it chose.
        if ("1".equals(jsonObject.optString("check"))) {
            postJsonWithToken(callbackName, baseUrl, "web-equip_lend/service/oauth_data/lend_check/select", jsonObject, accessToken);
        } else {
            write(callbackName, baseUrl, "lend", jsonObject, accessToken, Request.Method.POST);
        }
    }

    /** Closes the lend of the item (para "uuid": the item, or the group for type "2"). */
    public void returnEquip(String baseUrl, JSONObject jsonObject, String accessToken) {
        // The body's uuid is put into the path, e.g. uuid "ab" gives lend/by/uuid=ab. A missing
        // uuid leaves the path ending in "uuid=". The whole body is still sent with the PUT.
        write("returnEquip", baseUrl, "lend/by/uuid=" + jsonObject.optString("uuid"), jsonObject, accessToken, Request.Method.PUT);
    }

    /** Same call as returnEquip, for the return tab. */
    public void postReturn(String baseUrl, JSONObject jsonObject, String accessToken) {
        returnEquip(baseUrl, jsonObject, accessToken);
    }

    public void reserveEquip(String baseUrl, JSONObject jsonObject, String accessToken) {
        write("reserveEquip", baseUrl, "reserve", jsonObject, accessToken, Request.Method.POST);
    }

    /** Reminds the borrowers of the listed items (basUuidList) or groups (groupUuidList). */
    public void sendEquipmentNotification(String baseUrl, JSONObject jsonObject, String accessToken) {
        // The reply returns as "equipmentNotification", not under the method's name.
        write("equipmentNotification", baseUrl, "notification", jsonObject, accessToken, Request.Method.POST);
    }

    /** Para "action": "a" adds tag_content to the item bas_uuid, "d" deletes the tag "uuid". */
    private void tag(String callbackName, String baseUrl, JSONObject jsonObject, String accessToken) {
        // Only "d" deletes. Any other action, including "a" or a missing one, posts a new tag, so
        // an unknown action adds a tag instead of failing.
        if ("d".equals(jsonObject.optString("action"))) {
            // As with returnEquip, the body's uuid goes into the path, and an empty one leaves the
            // path ending in "uuid=".
            write(callbackName, baseUrl, "equip_tag/by/uuid=" + jsonObject.optString("uuid"), jsonObject, accessToken, Request.Method.DELETE);
        } else {
            write(callbackName, baseUrl, "equip_tag", jsonObject, accessToken, Request.Method.POST);
        }
    }

    public void setEquipTag(String baseUrl, JSONObject jsonObject, String accessToken) {
        // Both this and requestSetEquipTag reply as "setEquipTag".
        tag("setEquipTag", baseUrl, jsonObject, accessToken);
    }

    /** Same call as setEquipTag, for the detail screen. */
    public void requestSetEquipTag(String baseUrl, JSONObject jsonObject, String accessToken) {
        tag("setEquipTag", baseUrl, jsonObject, accessToken);
    }

    public void postAddTag(String baseUrl, JSONObject jsonObject, String accessToken) {
        // Replies as "addTag", a name that postCheck's callers also use for the equipment lookup.
        tag("addTag", baseUrl, jsonObject, accessToken);
    }

    /** The tag call of the return tab under the caller's name (e.g. "delEquipTag"). */
    public void postAction(String callbackName, String baseUrl, JSONObject jsonObject, String accessToken) {
        tag(callbackName, baseUrl, jsonObject, accessToken);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parent device registration (no token yet)
    ///////////////////////////////////////////////////////////////////////////

    /** Step 1: sends the SMS code to the phone for this device (method "addDeviceSms"). */
    public void requestAddDeviceSms(String baseUrl, JSONObject jsonObject) {
        // No token is sent at either registration step. This reply returns as "insertAppRegister",
        // so the screen switches on that name rather than on the step's method.
        postJsonNoToken("insertAppRegister", baseUrl, "oauth_data/service/forall/app_register/insert", jsonObject);
    }

    /** Step 2: confirms the device with the SMS code (method "addDevice"). */
    public void requestAddDevice(String baseUrl, JSONObject jsonObject) {
        // Confirms with the code sent in step 1, so it only succeeds after that step. The reply
        // returns as "updateAppRegister".
        postJsonNoToken("updateAppRegister", baseUrl, "oauth_data/service/forall/app_register/update", jsonObject);
    }
}
