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

    public void getEquips(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getEquips", uuid, EQUIP, jsonObject, api);
    }

    /** One equipment item by type and uuid (type "3": by the content of a tag). */
    public void getEquip(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getEquip", uuid, EQUIP, jsonObject, api);
    }

    /** Same call as getEquip, for the detail screen. */
    public void requestEquip(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getEquip", uuid, EQUIP, jsonObject, api);
    }

    /**
     * The equipment lookup of the borrow and return tabs; the reply comes back under the caller's
     * name ("borrow", "return" or "addTag").
     */
    public void postCheck(String callbackName, String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken(callbackName, uuid, EQUIP, jsonObject, api);
    }

    /** What one teacher (idno) holds, has reserved and has borrowed before. */
    public void getUserEquips(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getUserEquips", uuid, "web-equip_lend/service/oauth_data/lend/select", jsonObject, api);
    }

    public void requestReserveRecord(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getReserveRecord", uuid, "web-equip_lend/service/oauth_data/reserve/select", jsonObject, api);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lending, returning, reserving and tags: REST writes whose JSON reply the screens read as it
    // comes ("result": the records written, "msg" when refused, "count" for reminders).
    ///////////////////////////////////////////////////////////////////////////

    private static final String REST = "web-equip_lend/res/oauth_data/";

    private void write(String callbackName, String uuid, String resource, JSONObject jsonObject, String api, int method) {
        requestJsonResponse(callbackName, uuid, REST + resource, jsonObject, api, method);
    }

    public void lendEquip(String uuid, JSONObject jsonObject, String api) {
        write("lendEquip", uuid, "lend", jsonObject, api, Request.Method.POST);
    }

    /**
     * The lend of the borrow tab under the caller's name: "check_<uuid>" (para "check" = "1") asks
     * whether the item is free, and is answered with the item's lending state ("msg", and the
     * reservations in "reservelist"); "send_<uuid>" lends it.
     */
    public void postRequest(String callbackName, String uuid, JSONObject jsonObject, String api) {
        if ("1".equals(jsonObject.optString("check"))) {
            postJsonWithToken(callbackName, uuid, "web-equip_lend/service/oauth_data/lend_check/select", jsonObject, api);
        } else {
            write(callbackName, uuid, "lend", jsonObject, api, Request.Method.POST);
        }
    }

    /** Closes the lend of the item (para "uuid": the item, or the group for type "2"). */
    public void returnEquip(String uuid, JSONObject jsonObject, String api) {
        write("returnEquip", uuid, "lend/by/uuid=" + jsonObject.optString("uuid"), jsonObject, api, Request.Method.PUT);
    }

    /** Same call as returnEquip, for the return tab. */
    public void postReturn(String uuid, JSONObject jsonObject, String api) {
        returnEquip(uuid, jsonObject, api);
    }

    public void reserveEquip(String uuid, JSONObject jsonObject, String api) {
        write("reserveEquip", uuid, "reserve", jsonObject, api, Request.Method.POST);
    }

    /** Reminds the borrowers of the listed items (basUuidList) or groups (groupUuidList). */
    public void sendEquipmentNotification(String uuid, JSONObject jsonObject, String api) {
        write("equipmentNotification", uuid, "notification", jsonObject, api, Request.Method.POST);
    }

    /** Para "action": "a" adds tag_content to the item bas_uuid, "d" deletes the tag "uuid". */
    private void tag(String callbackName, String uuid, JSONObject jsonObject, String api) {
        if ("d".equals(jsonObject.optString("action"))) {
            write(callbackName, uuid, "equip_tag/by/uuid=" + jsonObject.optString("uuid"), jsonObject, api, Request.Method.DELETE);
        } else {
            write(callbackName, uuid, "equip_tag", jsonObject, api, Request.Method.POST);
        }
    }

    public void setEquipTag(String uuid, JSONObject jsonObject, String api) {
        tag("setEquipTag", uuid, jsonObject, api);
    }

    /** Same call as setEquipTag, for the detail screen. */
    public void requestSetEquipTag(String uuid, JSONObject jsonObject, String api) {
        tag("setEquipTag", uuid, jsonObject, api);
    }

    public void postAddTag(String uuid, JSONObject jsonObject, String api) {
        tag("addTag", uuid, jsonObject, api);
    }

    /** The tag call of the return tab under the caller's name (e.g. "delEquipTag"). */
    public void postAction(String callbackName, String uuid, JSONObject jsonObject, String api) {
        tag(callbackName, uuid, jsonObject, api);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parent device registration (no token yet)
    ///////////////////////////////////////////////////////////////////////////

    /** Step 1: sends the SMS code to the phone for this device (method "addDeviceSms"). */
    public void requestAddDeviceSms(String uuid, JSONObject jsonObject) {
        postJsonNoToken("insertAppRegister", uuid, "oauth_data/service/forall/app_register/insert", jsonObject);
    }

    /** Step 2: confirms the device with the SMS code (method "addDevice"). */
    public void requestAddDevice(String uuid, JSONObject jsonObject) {
        postJsonNoToken("updateAppRegister", uuid, "oauth_data/service/forall/app_register/update", jsonObject);
    }
}
