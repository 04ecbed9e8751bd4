package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * What the equipment-lending screens share while the module is open: the equipment kinds, the
 * storage units and the user's management rights, as the module's start loads them.
 */
public class EquipLendCache {
    /** Equipment kinds in list order (each with "uuid" and "lib_name"). */
    public static JSONArray equips = new JSONArray();

    /** Equipment kind uuid -> kind ("lib_name" ...). */
    public static HashMap<String, JSONObject> objectMap = new HashMap<>();

    /** Storage unit uuid -> storage unit. */
    public static HashMap<String, JSONObject> storageUnits = new HashMap<>();

    /** Uuids of the storage units the user manages (-> unit name). */
    public static HashMap<String, String> stringMap = new HashMap<>();

    /** "1": manages all equipment, "2": manages the units in stringMap, else a borrower. */
    public static String userRole = "";

    /** Management scope of the list screen, as userRole. */
    public static String manageType = "";

    /** "1" when the user may delete tags of any item. */
    public static String adminFlag = "";
}
