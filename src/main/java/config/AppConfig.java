/*
 * Keeps three static JSON values that setters replace and getters hand out directly, so every
 * caller sees the same objects for the rest of the process. Null arguments become empty JSON, so
 * the getters never return null.
 */
package config;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The staff-leave settings that NewLeaveAgentActivity loads and the leave screens read: the
 * substitute ("req_supply") types as the server lists them, and the two maps between their codes
 * and labels.
 */
public class AppConfig {

    private static JSONArray reqSupply = new JSONArray();
    /** code -> label */
    private static JSONObject supplyLabels = new JSONObject();
    /** label -> code */
    private static JSONObject supplyValues = new JSONObject();

    public static void setReqSupply(JSONArray supply) {
        reqSupply = supply == null ? new JSONArray() : supply;
    }

    public static void setSupplyLabels(JSONObject labels) {
        supplyLabels = labels == null ? new JSONObject() : labels;
    }

    public static void setSupplyValues(JSONObject values) {
        supplyValues = values == null ? new JSONObject() : values;
    }

    /** The substitute types as {value, label}: the server's list, or else the known code labels. */
    public static JSONArray getSupplyList() {
        // The server's list wins whenever it has entries. Otherwise a fresh list of {value, label}
        // pairs is built on each call, in the map's key order, which JSONObject does not
        // guarantee.
        if (reqSupply.length() > 0)
            return reqSupply;
        JSONArray list = new JSONArray();
        Iterator<String> codes = supplyLabels.keys();
        try {
            while (codes.hasNext()) {
                String code = codes.next();
                list.put(new JSONObject().put("value", code).put("label", supplyLabels.optString(code)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** The code of the substitute type with this label ("" when unknown). */
    public static String mapSupply(String label) {
        return supplyValues.optString(label);
    }

    /** Substitute code -> label. */
    public static JSONObject getCodeDescriptions() {
        return supplyLabels;
    }

    /**
     * Returns the code-to-label map, not the array that setReqSupply stores. getConfig and
     * getConfigJson return that same map.
     */
    public static JSONObject getReqSupply() {
        return supplyLabels;
    }

    public static JSONObject getConfig() {
        return supplyLabels;
    }

    public static JSONObject getConfigJson() {
        return supplyLabels;
    }
}
