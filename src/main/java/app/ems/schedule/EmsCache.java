/*
 * Keeps one process-wide holder for the energy-management data. Screens reach it through
 * getInstance, store the arrays and the uuid-to-name map with the setters, and read the same
 * objects back with the getters.
 */
package app.ems.schedule;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * What the energy-management screens share while open: the air conditioners and the groups last
 * loaded, and each group's name by uuid. Empty until a screen stores them.
 */
public class EmsCache {
    private static EmsCache instance;

    private JSONArray conditioners = new JSONArray();
    private JSONArray groups = new JSONArray();
    private HashMap<String, String> groupNameMap = new HashMap<>();

    /**
     * Creates the holder lazily on the first call. The method is synchronized so that concurrent
     * first calls still end up with a single instance.
     */
    public static synchronized EmsCache getInstance() {
        if (instance == null) {
            instance = new EmsCache();
        }
        return instance;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that adds to it changes what every
     * other screen reads.
     */
    public JSONArray getConditioners() {
        return conditioners;
    }

    public void setConditioners(JSONArray conditioners) {
        // A null argument is replaced by an empty array, so getConditioners never returns null;
        // the other setters handle null the same way.
        this.conditioners = conditioners == null ? new JSONArray() : conditioners;
    }

    public JSONArray getGroupArray() {
        return groups;
    }

    public void setGroups(JSONArray groups) {
        this.groups = groups == null ? new JSONArray() : groups;
    }

    /** Group uuid -> group name. */
    public HashMap<String, String> getGroupNameMap() {
        return groupNameMap;
    }

    /**
     * Returns the very same map as getGroupNameMap, under a second name.
     */
    public HashMap<String, String> getGroupNames() {
        return getGroupNameMap();
    }

    public void setGroupNameMap(HashMap<String, String> groupNameMap) {
        this.groupNameMap = groupNameMap == null ? new HashMap<String, String>() : groupNameMap;
    }
}
