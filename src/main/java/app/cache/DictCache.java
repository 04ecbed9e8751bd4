/*
 * Two public static holders with no guard: any screen can replace either array, and every reader
 * sees the last value set until the process ends.
 */
package app.cache;

import org.json.JSONArray;

/**
 * Dictionaries of the project module kept while the app runs: the case status labels (null until
 * set, when the screens use their fixed list) and the case types from the home reply.
 */
public class DictCache {

    public static JSONArray array;

    public static JSONArray types;
}
