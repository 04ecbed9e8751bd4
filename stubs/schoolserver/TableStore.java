/*
 * Stand-in for the school server's database: the rows of every table, kept in memory (part of the
 * school-server stand-in, see SchoolServer). Rows are JSON objects; values are compared as text,
 * so 1 and "1" are equal.
 */
package schoolserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class TableStore {
    /** The para field that names the request's action: never stored by insert or update. */
    static final String METHOD = "method";
    /**
     * The para field in which some callers name the route of their call (e.g. LibraryApi's
     * ".../l_photo/update"): a value that ends in an op (see route) is never stored by insert or update.
     */
    static final String PATH = "path";
    /** Para fields that carry the app's search text (e.g. a calendar's or a student list's "keyword"). */
    private static final List<String> SEARCH = Arrays.asList("keyword", "search_text");
    /** The name under which a table's list of extras is kept as rows. */
    private static final String EXTRAS = "/extra";

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, JSONObject> extras = new LinkedHashMap<>();
    /** Tables whose file sets "save": true: an update that names no row stores a new one. */
    private final List<String> saves = new ArrayList<>();
    /** Tables whose file sets "update_id": true: an update answers the id of the row it saved, not the count. */
    private final List<String> idUpdates = new ArrayList<>();
    /** Tables whose file sets "insert_id": true: an insert answers the id of the row it saved, not the count. */
    private final List<String> idInserts = new ArrayList<>();
    /**
     * Tables whose file sets "saved_match": {M: {...}}: a row that an insert with the para "method"
     * M stores gets the fields of M's object (match-only ones, e.g. "=method" of the select that lists it).
     */
    private final Map<String, JSONObject> savedMatch = new LinkedHashMap<>();
    /**
     * Tables whose file sets "after": {"para": P, "row": R[, "when": {...}]}: a select whose para
     * has every field of when with its value and a P keeps the rows whose R is a number above it.
     */
    private final Map<String, JSONObject> afters = new LinkedHashMap<>();
    /** Tables whose file sets "saved_at": {"field": F, "format": T}: a stored row without F gets the time in form T. */
    private final Map<String, JSONObject> savedAt = new LinkedHashMap<>();

    /**
     * Loads every <table>.json of the folder: a JSON array of rows, or an object with "list" (the
     * rows) and "extra" (sent as result.extra with every select of the table; a list of extras
     * sends the first that the request matches as a row would, see select).
     */
    void load(File dataDir) throws IOException {
        File[] files = dataDir == null ? null : dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            String table = file.getName().substring(0, file.getName().length() - ".json".length());
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                Object value = new JSONTokener(text).nextValue();
                JSONArray rows = value instanceof JSONArray ? (JSONArray) value : ((JSONObject) value).optJSONArray("list");
                List<JSONObject> list = table(table);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    list.add(rows.getJSONObject(i));
                }
                Object extra = value instanceof JSONObject ? ((JSONObject) value).opt("extra") : null;
                for (int i = 0; extra instanceof JSONArray && i < ((JSONArray) extra).length(); i++) {
                    table(table + EXTRAS).add(((JSONArray) extra).getJSONObject(i));
                }
                if (extra instanceof JSONObject) {
                    extras.put(table, (JSONObject) extra);
                }
                if (value instanceof JSONObject && ((JSONObject) value).optBoolean("save")) {
                    saves.add(table);
                }
                if (value instanceof JSONObject && ((JSONObject) value).optBoolean("update_id")) {
                    idUpdates.add(table);
                }
                if (value instanceof JSONObject && ((JSONObject) value).optBoolean("insert_id")) {
                    idInserts.add(table);
                }
                if (value instanceof JSONObject && ((JSONObject) value).optJSONObject("saved_match") != null) {
                    savedMatch.put(table, ((JSONObject) value).getJSONObject("saved_match"));
                }
                if (value instanceof JSONObject && ((JSONObject) value).optJSONObject("after") != null) {
                    afters.put(table, ((JSONObject) value).getJSONObject("after"));
                }
                if (value instanceof JSONObject && ((JSONObject) value).optJSONObject("saved_at") != null) {
                    savedAt.put(table, ((JSONObject) value).getJSONObject("saved_at"));
                }
            } catch (JSONException | ClassCastException e) {
                throw new IOException(file + ": " + e.getMessage(), e);
            }
        }
    }

    /** The table for a path: "<area>.<table>" when the data has such a file, else "<table>". */
    synchronized String resolve(String area, String table) {
        return tables.containsKey(area + "." + table) ? area + "." + table : table;
    }

    private List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    synchronized JSONObject extra(String table, JSONObject para) {
        List<JSONObject> found = tables.containsKey(table + EXTRAS) ? select(table + EXTRAS, para, new ArrayList<>()) : new ArrayList<>();
        return found.isEmpty() ? extras.get(table) : found.get(0);
    }

    /** Whether the table's updates answer the saved row's id (see idUpdates). */
    synchronized boolean updateAnswersId(String table) {
        return idUpdates.contains(table);
    }

    /** Whether the table's inserts answer the saved row's id (see idInserts). */
    synchronized boolean insertAnswersId(String table) {
        return idInserts.contains(table);
    }

    /** Copies of the current rows of a table (empty for an unknown table). */
    synchronized List<JSONObject> rows(String table) {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject row : table(table)) {
            copy.add(copy(row));
        }
        return copy;
    }

    /**
     * Rows that match every non-empty para field that the row has (see matches), without their
     * match-only fields: a row field named "=" + name (e.g. "=method") is compared with the para's
     * field name like any other (in place of a row field of that name, which is then plain data)
     * but is not sent back, for replies whose rows carry nothing but data. A row field "==" + name
     * is match-only too, and the para must carry that name with the value (the rows of a filtered
     * request only, e.g. a class's rows that a whole-school request does not list). A search text
     * (see SEARCH) that the row has no field for narrows the rows to those with a value that
     * contains it. In a table whose file sets "after" (see afters), a para that asks for the rows
     * after an id keeps those whose field is a number above it, and its id is not compared as a value.
     */
    synchronized List<JSONObject> select(String table, JSONObject para, List<String> keys) {
        JSONObject after = afters.get(table);
        Object from = null;
        if (after != null && asks(after.optJSONObject("when"), para) && !blank(para.opt(after.optString("para")))) {
            para = copy(para);
            from = para.remove(after.optString("para"));
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (matches(row, para, false) && hasKeys(row, keys) && searched(row, para)
                    && (from == null || above(row.opt(after.optString("row")), from))) {
                JSONObject reply = copy(row);
                for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (key.startsWith("=")) {
                        reply.remove(key);
                    }
                }
                found.add(reply);
            }
        }
        return found;
    }

    /**
     * Stores the para as one row, or, when it carries a "data" list of objects, each element with
     * the para's other plain fields. A row without "id" gets the next free number; in a table whose
     * file sets "saved_at" (see savedAt), a row without that field gets the time it is stored; in
     * one whose file sets "saved_match" (see savedMatch), the fields given for the para's method.
     */
    synchronized List<JSONObject> insert(String table, JSONObject para) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray data = para.optJSONArray("data");
        if (data != null && data.length() > 0 && data.optJSONObject(0) != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = copy(data.optJSONObject(i));
                for (Iterator<String> it = para.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = para.opt(key);
                    if (!"data".equals(key) && !(value instanceof JSONArray) && !(value instanceof JSONObject) && !row.has(key)) {
                        put(row, key, value);
                    }
                }
                rows.add(row);
            }
        } else {
            rows.add(copy(para));
        }
        List<JSONObject> list = table(table);
        JSONObject stamp = savedAt.get(table);
        JSONObject match = savedMatch.containsKey(table) ? savedMatch.get(table).optJSONObject(para.optString(METHOD)) : null;
        for (JSONObject row : rows) {
            row.remove(METHOD);
            if (match != null) {
                for (Iterator<String> it = match.keys(); it.hasNext(); ) {
                    String key = it.next();
                    put(row, key, match.opt(key));
                }
            }
            if (route(PATH, row.opt(PATH))) {
                row.remove(PATH);
            }
            if (!row.has("id")) {
                put(row, "id", nextId(list));
            }
            if (stamp != null && blank(row.opt(stamp.optString("field")))) {
                put(row, stamp.optString("field"), new SimpleDateFormat(stamp.optString("format"), Locale.US).format(new Date()));
            }
            list.add(row);
        }
        List<JSONObject> stored = new ArrayList<>();
        for (JSONObject row : rows) {
            stored.add(copy(row));
        }
        return stored;
    }

    /**
     * Sets the para's fields on the rows it names and returns them. With no where, the key is the
     * para's "id" when it has one, else its "uuid", and all its other fields are the new values; a
     * para with neither names the rows by the fields they have (at least one, all equal) and adds
     * the fields they lack. A where (from a REST path) names the rows by its fields, each of which
     * the row must have, and by the path's key values; then every para field is a new value.
     * A para "<table>_uuid" (e.g. announce_uuid for announce) is that table's "uuid". In a table
     * whose file sets "save": true, a para without a key that names no row is stored as a new row.
     */
    synchronized List<JSONObject> update(String table, JSONObject para, JSONObject where, List<String> keys) {
        para = where == null ? keyed(table, para) : para;
        List<JSONObject> changed = new ArrayList<>();
        String keyField = where == null ? keyField(para) : null;
        for (JSONObject row : table(table)) {
            if (!named(row, para, where, keys)) {
                continue;
            }
            List<String> names = new ArrayList<>();
            for (Iterator<String> it = para.keys(); it.hasNext(); ) {
                names.add(it.next());
            }
            for (String key : names) {
                boolean fromKeyless = where == null && keyField == null && row.has(key);
                if (!METHOD.equals(key) && !route(key, para.opt(key)) && !key.equals(keyField) && !fromKeyless) {
                    put(row, key, para.opt(key));
                }
            }
            changed.add(copy(row));
        }
        if (changed.isEmpty() && where == null && keyField == null && saves.contains(table)) {
            return insert(table, para);
        }
        return changed;
    }

    /** Removes the rows named as update names them (a para naming nothing removes nothing). */
    synchronized int delete(String table, JSONObject para, JSONObject where, List<String> keys) {
        para = where == null ? keyed(table, para) : para;
        int removed = 0;
        for (Iterator<JSONObject> it = table(table).iterator(); it.hasNext(); ) {
            if (named(it.next(), para, where, keys)) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    private static boolean named(JSONObject row, JSONObject para, JSONObject where, List<String> keys) {
        if (where == null) {
            String keyField = keyField(para);
            return keyField != null ? same(row.opt(keyField), para.opt(keyField)) : matches(row, para, true);
        }
        if (where.length() == 0 && keys.isEmpty()) {
            return false;
        }
        for (Iterator<String> it = where.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!same(row.opt(key), where.opt(key))) {
                return false;
            }
        }
        return hasKeys(row, keys);
    }

    /** A copy of the first row whose field equals the value, or null. */
    synchronized JSONObject find(String table, String field, String value) {
        for (JSONObject row : table(table)) {
            if (same(row.opt(field), value)) {
                return copy(row);
            }
        }
        return null;
    }

    /** The para with its "<table>_uuid" as "uuid" when it has no "id" or "uuid" of its own. */
    private static JSONObject keyed(String table, JSONObject para) {
        String name = table.substring(table.lastIndexOf('.') + 1) + "_uuid";
        if (keyField(para) != null || blank(para.opt(name))) {
            return para;
        }
        JSONObject copy = copy(para);
        put(copy, "uuid", copy.remove(name));
        return copy;
    }

    private static String keyField(JSONObject para) {
        for (String key : new String[]{"id", "uuid"}) {
            if (!blank(para.opt(key))) {
                return key;
            }
        }
        return null;
    }

    /**
     * A row matches when every para field it has equals the para's value; empty values and nested
     * objects are left out, and a list value (the para's, or a row's against a single value) matches
     * any of its elements. ("method" and a route "path" are compared only where the data gives rows
     * one: insert and update never store them.) For writes at least one field must have been compared.
     */
    private static boolean matches(JSONObject row, JSONObject para, boolean needOne) {
        int compared = 0;
        for (Iterator<String> it = para.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = para.opt(key);
            String field = row.has("=" + key) ? "=" + key : key;
            if (!row.has(field) || blank(value) || value instanceof JSONObject) {
                continue;
            }
            if (!same(row.opt(field), value)) {
                return false;
            }
            compared++;
        }
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next();
            // "==<name>": a row only for the requests that name <name> with this value
            if (key.startsWith("==") && !same(row.opt(key), para.opt(key.substring(2)))) {
                return false;
            }
        }
        return !needOne || compared > 0;
    }

    /** Whether the para has every field of WHEN (none: any para) with its value. */
    private static boolean asks(JSONObject when, JSONObject para) {
        if (when == null) {
            return true;
        }
        for (Iterator<String> it = when.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!same(para.opt(key), when.opt(key))) {
                return false;
            }
        }
        return true;
    }

    /** Whether a row value is a number above the para's (a non-numeric value is not). */
    private static boolean above(Object rowValue, Object from) {
        try {
            return rowValue != null && Double.parseDouble(String.valueOf(rowValue)) > Double.parseDouble(String.valueOf(from));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the field is PATH naming a route: a text ending in "/" and an op (e.g. ".../l_photo/update"). */
    static boolean route(String key, Object value) {
        return PATH.equals(key) && value instanceof String && ((String) value).matches(".*/(select|insert|update|delete)");
    }

    /** Whether a data value of the row holds each search text of the para that the row has no field for. */
    private static boolean searched(JSONObject row, JSONObject para) {
        for (String name : SEARCH) {
            String text = para.optString(name);
            boolean found = text.isEmpty() || row.has(name) || row.has("=" + name);
            for (Iterator<String> it = row.keys(); it.hasNext() && !found; ) {
                String key = it.next();
                found = !key.startsWith("=") && String.valueOf(row.opt(key)).contains(text);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Key values taken from a path: each must equal some field of the row. */
    private static boolean hasKeys(JSONObject row, List<String> keys) {
        for (String key : keys) {
            boolean found = false;
            for (Iterator<String> it = row.keys(); it.hasNext() && !found; ) {
                found = same(row.opt(it.next()), key);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object rowValue, Object value) {
        if (rowValue == null || value == null) {
            return false;
        }
        if (rowValue instanceof JSONArray && !(value instanceof JSONArray)) {
            // a row's list (e.g. "=method": ["getX", "setX"]) matches any of its elements
            JSONArray list = (JSONArray) rowValue;
            for (int i = 0; i < list.length(); i++) {
                if (same(list.opt(i), value)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            for (int i = 0; i < list.length(); i++) {
                if (same(rowValue, list.opt(i))) {
                    return true;
                }
            }
            return false;
        }
        return String.valueOf(rowValue).equals(String.valueOf(value));
    }

    private static boolean blank(Object value) {
        return value == null || value == JSONObject.NULL || "".equals(value)
                || (value instanceof JSONArray && ((JSONArray) value).length() == 0);
    }

    private static int nextId(List<JSONObject> rows) {
        int max = 0;
        for (JSONObject row : rows) {
            try {
                max = Math.max(max, Integer.parseInt(row.optString("id", "0")));
            } catch (NumberFormatException e) {
                // a non-numeric id takes no part in numbering
            }
        }
        return max + 1;
    }

    static JSONObject copy(JSONObject row) {
        try {
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
