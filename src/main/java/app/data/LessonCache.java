/*
 * Keeps lesson entries parsed from server JSON in a static in-memory list and serves filtered
 * views and JSON copies of them. parseLessons appends to the list and then sorts it by lesson date
 * and start time. clear swaps in an empty list, so a fresh load needs clear first or old entries
 * remain. Lookups scan the whole list each time. toJson rebuilds objects with the same keys
 * parseLessons reads.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.LessonEntry;
import app.util.DateTools;

public class LessonCache {

    private static LessonCache instance;
    /**
     * Static, so it is shared however many times the class is used. getAll hands out this list
     * itself, so caller changes show here, and a list taken before clear keeps the old entries.
     */
    private static ArrayList<LessonEntry> lessons = new ArrayList<>();

    /**
     * The context is not used and nothing is stored.
     */
    private LessonCache(Context context) {
    }

    public static LessonCache getInstance(Context ctx) {
        if (instance == null) {
            instance = new LessonCache(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * For type "sch" each teacher whose tealib is not "out" gets an entry. Any other type makes
     * one entry from the first teacher only. A lesson without teachers adds nothing. A
     * JSONException skips the sort, leaving the entries added so far unsorted.
     */
    public void parseLessons(JSONArray array, String type) {
        try {
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = array.getJSONObject(i);

                String checks = obj.isNull("checks") ? "" : obj.getString("checks");
                String clsName = obj.isNull("clsname") ? "" : obj.getString("clsname");
                String clsNo = obj.isNull("clsno") ? "" : obj.getString("clsno");
                String lesson = obj.isNull("lesson") ? "" : obj.getString("lesson");
                String lessonDesc = obj.isNull("lesson_desc") ? "" : obj.getString("lesson_desc");
                String lib = obj.isNull("lib") ? "" : obj.getString("lib");
                String lsnDate = obj.isNull("lsn_date") ? "" : obj.getString("lsn_date");
                Boolean partTime = !obj.isNull("parttime") && obj.getBoolean("parttime");

                String subName = obj.isNull("subname") ? "" : obj.getString("subname");
                String subNo = obj.isNull("subno") ? "" : obj.getString("subno");
                String teaList = obj.isNull("tealist") ? "" : obj.getString("tealist");
                String week = obj.isNull("week") ? "" : obj.getString("week");
                String weekDesc = obj.isNull("week_desc") ? "" : obj.getString("week_desc");
                String room = obj.isNull("room") ? "" : obj.getString("room");
                String roomDesc = obj.isNull("room_desc") ? "" : obj.getString("room_desc");
                int teasubGroups = obj.isNull("teasub_groups") ? 0 : obj.getInt("teasub_groups");
                // Missing values default to "0" for the times and rollcall, and to "10" for
                // chklib.
                String stime = obj.isNull("stime") ? "0" : obj.getString("stime");
                String etime = obj.isNull("etime") ? "0" : obj.getString("etime");
                String chkLib = obj.isNull("chklib") ? "10" : obj.getString("chklib");
                String rollcall = obj.isNull("rollcall") ? "0" : obj.getString("rollcall");
                String itemNor = obj.optString("itemnor");

                // When chklib is "20", the subject number and name come from clscode and actname
                // instead.
                if (chkLib.equals("20")) {
                    subNo = obj.isNull("clscode") ? "" : obj.getString("clscode");
                    subName = obj.has("actname") ? obj.getString("actname") : "";
                }

                // A missing or null tealist counts as an empty teacher list.
                JSONArray tealist = obj.isNull("tealist") ? new JSONArray() : obj.getJSONArray("tealist");

                if (type.equals("sch")) {
                    for (int j = 0; j < tealist.length(); j++) {
                        JSONObject teaObj = tealist.getJSONObject(j);
                        String teaName = teaObj.isNull("teaname") ? "" : teaObj.getString("teaname");
                        int teaId = teaObj.isNull("teaid") ? 0 : teaObj.getInt("teaid");
                        boolean tag = !teaObj.isNull("tag") && teaObj.getBoolean("tag");
                        String teaLib = teaObj.optString("tealib");

                        // Teachers marked "out" are skipped only here; the other branch keeps the
                        // first teacher whatever its tealib.
                        if (!"out".equals(teaLib)) {
                            LessonEntry entry = new LessonEntry(null, checks, clsName, clsNo, lesson,
                                    lessonDesc, lib, lsnDate, partTime, subName, subNo, teaList, week,
                                    weekDesc, room, roomDesc, teaId, teaName, tag, "", teasubGroups,
                                    stime, etime, chkLib, rollcall, tealist.toString(), itemNor, teaLib);
                            lessons.add(entry);
                        }
                    }
                } else if (tealist.length() > 0) {
                    JSONObject teaObj = tealist.getJSONObject(0);
                    String teaName = teaObj.isNull("teaname") ? "" : teaObj.getString("teaname");
                    int teaId = teaObj.isNull("teaid") ? 0 : teaObj.getInt("teaid");
                    boolean tag = !teaObj.isNull("tag") && teaObj.getBoolean("tag");
                    String teaLib = teaObj.optString("tealib");

                    LessonEntry entry = new LessonEntry(null, checks, clsName, clsNo, lesson,
                            lessonDesc, lib, lsnDate, partTime, subName, subNo, teaList, week,
                            weekDesc, room, roomDesc, teaId, teaName, tag, "", teasubGroups,
                            stime, etime, chkLib, rollcall, tealist.toString(), itemNor, teaLib);
                    lessons.add(entry);
                }
            }

            // Dates and times are compared as strings, which orders them correctly only at equal
            // width, e.g. "0930" sorts before "1000" but "930" sorts after it.
            Collections.sort(lessons, new Comparator<LessonEntry>() {
                @Override
                public int compare(LessonEntry a, LessonEntry b) {
                    int dateCompare = a.getLsnDate().compareTo(b.getLsnDate());
                    return dateCompare != 0 ? dateCompare : a.getStime().compareTo(b.getStime());
                }
            });

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void clear() {
        lessons = new ArrayList<>();
    }

    public List<LessonEntry> getAll() {
        return lessons;
    }

    // Matching entries whose lesson date is later than the current eight-character timestamp.
    public List<LessonEntry> findByClassAndNo(String subNo, String clsNo) {
        List<LessonEntry> result = new ArrayList<>();
        for (int i = 0; i < lessons.size(); i++) {
            LessonEntry entry = lessons.get(i);
            // Both the lesson date and the timestamp are parsed as ints, so a non-numeric date
            // throws NumberFormatException. The comparison is strict, so a date equal to the
            // timestamp is left out.
            if (entry.getSubNo().equals(subNo) && entry.getClsNo().equals(clsNo)
                    && Integer.parseInt(entry.getLsnDate()) > Integer.parseInt(DateTools.currentTimestamp(8))) {
                result.add(entry);
            }
        }
        return result;
    }

    // The first non-empty criterion decides; with none given every entry matches.
    public List<LessonEntry> filter(String teaid, String clsno, String lsn) {
        List<LessonEntry> result = new ArrayList<>();
        // No argument may be null, and a non-empty teaid must parse as an integer. E.g. filter("",
        // "A1", "3") matches class "A1" only and ignores lesson "3".
        boolean hasTeaid = !teaid.isEmpty();
        boolean hasClsno = !clsno.isEmpty();
        boolean hasLsn = !lsn.isEmpty();

        for (int i = 0; i < lessons.size(); i++) {
            LessonEntry entry = lessons.get(i);
            if (hasTeaid ? entry.getTeaid().intValue() == Integer.parseInt(teaid)
                    : hasClsno ? entry.getClsNo().equals(clsno)
                    : !hasLsn || entry.getLesson().equals(lsn)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * A JSONException stops the loop, and the array returned holds only the entries converted
     * before it.
     */
    public JSONArray toJsonArray(List<LessonEntry> list) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = toJson(list.get(i));
                array.put(obj);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return array;
    }

    /**
     * The subject name is written under both subname and actname, and the number under subno and
     * clscode, matching the chklib "20" remapping in parseLessons.
     */
    public JSONObject toJson(LessonEntry entry) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("checks", entry.getChecks());
        obj.put("clsname", entry.getClsname());
        obj.put("clsno", entry.getClsNo());
        obj.put("lesson", entry.getLesson());
        obj.put("lesson_desc", entry.getLessonDesc());
        obj.put("lib", entry.getLib());
        obj.put("lsn_date", entry.getLsnDate());
        obj.put("parttime", entry.getParttime());
        obj.put("subname", entry.getSubname());
        obj.put("actname", entry.getSubname());
        obj.put("subno", entry.getSubNo());
        obj.put("clscode", entry.getSubNo());
        // This string is replaced further down by the JSONArray parsed from the same stored value.
        // A stored value that is not a JSON array makes that parse throw.
        obj.put("tealist", entry.getTeaList());
        obj.put("week", entry.getWeek());
        obj.put("week_desc", entry.getWeekDesc());
        obj.put("room", entry.getRoom());
        obj.put("room_desc", entry.getRoomDesc());
        obj.put("teasub_groups", entry.getTeasubGroups());
        obj.put("week_desc", entry.getWeekDesc());
        obj.put("schno", entry.getSchno());
        obj.put("teaid", entry.getTeaid());
        obj.put("teaname", entry.getTeaname());
        obj.put("tag", entry.getTag());
        obj.put("stime", entry.getStime());
        obj.put("etime", entry.getEtime());
        obj.put("chklib", entry.getChecklib());
        obj.put("rollcall", entry.getRollcall());
        obj.put("tealist", new JSONArray(entry.getTeaList()));
        obj.put("itemnor", entry.getItemnor());
        obj.put("tealib", entry.getTealib());
        return obj;
    }
}
