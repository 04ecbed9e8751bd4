package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * The equipment-lending calls and the parent device registration. Each method posts its JSON
 * body to one fixed service path through postJsonWithToken (postJsonNoToken for the device
 * registration); the first String is the server's base URL, the last the access token, and the
 * reply comes back under the callback name the calling screen switches on.
 */
public class ApiClient extends ApiRequester {

    public ApiClient(ApiCallback apiCallback) {
        super(apiCallback);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Equipment: search and detail
    ///////////////////////////////////////////////////////////////////////////

    public void getEquips(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getEquips", uuid, "web-equip_lend/service/oauth_data/equip/select", jsonObject, api);
    }

    /** One equipment item by type and uuid (type "3": by the content of a tag). */
    public void getEquip(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getEquip", uuid, "web-equip_lend/service/oauth_data/equip/select", jsonObject, api);
    }

    /** Same call as getEquip, for the detail screen. */
    public void requestEquip(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getEquip", uuid, "web-equip_lend/service/oauth_data/equip/select", jsonObject, api);
    }

    /**
     * The equipment lookup of the borrow and return tabs; the reply comes back under the caller's
     * name ("borrow" or "return").
     */
    public void postCheck(String callbackName, String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken(callbackName, uuid, "web-equip_lend/service/oauth_data/equip/select", jsonObject, api);
    }

    /** The items one teacher (idno) has borrowed. */
    public void getUserEquips(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getUserEquips", uuid, "web-equip_lend/service/oauth_data/lend/select", jsonObject, api);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lending, returning and reserving
    ///////////////////////////////////////////////////////////////////////////

    public void lendEquip(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("lendEquip", uuid, "web-equip_lend/service/oauth_data/lend/insert", jsonObject, api);
    }

    /**
     * The lend of the borrow tab under the caller's name: "check_<uuid>" (para "check" = "1") asks
     * whether the item is free, "send_<uuid>" lends it.
     */
    public void postRequest(String callbackName, String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken(callbackName, uuid, "web-equip_lend/service/oauth_data/lend/insert", jsonObject, api);
    }

    public void returnEquip(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("returnEquip", uuid, "web-equip_lend/service/oauth_data/lend/update", jsonObject, api);
    }

    /** Same call as returnEquip, for the return tab. */
    public void postReturn(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("returnEquip", uuid, "web-equip_lend/service/oauth_data/lend/update", jsonObject, api);
    }

    public void reserveEquip(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("reserveEquip", uuid, "web-equip_lend/service/oauth_data/reserve/insert", jsonObject, api);
    }

    public void requestReserveRecord(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getReserveRecord", uuid, "web-equip_lend/service/oauth_data/reserve/select", jsonObject, api);
    }

    /** Reminds the borrowers of the listed items (basUuidList) to return them. */
    public void sendEquipmentNotification(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("equipmentNotification", uuid, "web-equip_lend/service/oauth_data/notification/insert", jsonObject, api);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tags (para "action": "a" adds tag_content to bas_uuid, "d" deletes tag uuid)
    ///////////////////////////////////////////////////////////////////////////

    public void setEquipTag(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("setEquipTag", uuid, "web-equip_lend/service/oauth_data/equip_tag/update", jsonObject, api);
    }

    /** Same call as setEquipTag, for the detail screen. */
    public void requestSetEquipTag(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("setEquipTag", uuid, "web-equip_lend/service/oauth_data/equip_tag/update", jsonObject, api);
    }

    /** The tag call of the return tab when a tag is added ("addTag"). */
    public void postAddTag(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("addTag", uuid, "web-equip_lend/service/oauth_data/equip_tag/update", jsonObject, api);
    }

    /** The tag call of the return tab under the caller's name (e.g. "delEquipTag"). */
    public void postAction(String callbackName, String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken(callbackName, uuid, "web-equip_lend/service/oauth_data/equip_tag/update", jsonObject, api);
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
