/*
 * Holds teacher records parsed from JSON in memory and answers lookups by position key, id number
 * or teacher id. loadTeachers appends to one static list that every other method reads. clear
 * swaps in a new empty list, and nothing else removes entries, so loading twice without clearing
 * leaves duplicates. A teacher with several positions is stored as one record per position, so the
 * key queries keep only the first record seen for each teaId. Every lookup is a linear scan over
 * the list.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.PersonRecord;

public class TeacherCache {
    private static TeacherCache instance = null;
    /**
     * Static, so its contents outlive any one call and are shared by every caller of this class.
     */
    private static ArrayList<PersonRecord> teachers = new ArrayList();

    private TeacherCache(Context appContext) {

    }

    public static TeacherCache getInstance(Context appContext) {
        if (instance == null) {
            instance = new TeacherCache(appContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * Records without a teaid are skipped; any other missing or null field becomes an empty
     * string. The schoolNo argument is stored on each record built from this array.
     */
    public void loadTeachers(JSONArray array, String schoolNo) throws JSONException {
        for (int i = 0; i < array.length(); i++) {

            JSONObject object = array.getJSONObject(i);

            if (!object.isNull("teaid")) {
                int tea_id = object.getInt("teaid");
                String arrivedate = (object.isNull("arrivedate")) ? "" : object.getString("arrivedate");
                String atschool = (object.isNull("atschool")) ? "" : object.getString("atschool");
                String birthday = (object.isNull("birthday")) ? "" : object.getString("birthday");
                String idno = (object.isNull("idno")) ? "" : object.getString("idno");
                String teachdate = (object.isNull("teachdate")) ? "" : object.getString("teachdate");
                String teamail = (object.isNull("teamail")) ? "" : object.getString("teamail");
                String teaname = (object.isNull("teaname")) ? "" : object.getString("teaname");
                String teapic = (object.isNull("teapic")) ? "" : object.getString("teapic");

                // With no pos_id the teacher still gets one record, with an empty posId.
                String[] pos_ids = {""};
                if (!object.isNull("pos_id")) {
                    // Split on commas without trimming: "3,7" yields two records with the same
                    // teaId and posIds 3 and 7, while "3, 7" gives " 7" as the second posId.
                    pos_ids = object.getString("pos_id").split(",");
                }
                for (String pos_id : pos_ids) {
                    PersonRecord teacher = new PersonRecord(null, arrivedate, atschool, birthday, idno, pos_id, teachdate, tea_id, teaname, teamail, teapic, schoolNo);
                    teachers.add(teacher);
                }
            }
        }
    }

    public void clear() {
        teachers = new ArrayList<>();
    }

    /**
     * Keys are compared exactly with each record's posId, and the map only serves as a set. The
     * result is sorted by teaId, ascending.
     */
    public List<PersonRecord> getTeachersByKeys(ArrayList<String> keys, String schoolNo) {

        HashMap<String, String> request = new HashMap<>();
        for (String key : keys) {
            request.put(key, key);
        }

        ArrayList<PersonRecord> result = new ArrayList<>();
        HashMap<Integer, String> taeMap = new HashMap<>();
        for (int x = 0; x < teachers.size(); x++) {
            PersonRecord teacher = teachers.get(x);
            teacher.getSchoolNo();
            // taeMap remembers teacher ids already taken, so a teacher matching through two
            // positions appears once, as the record loaded first.
            if (request.containsKey(teacher.getPosId()) && !taeMap.containsKey(teacher.getTeaId())) {
                taeMap.put(teacher.getTeaId(), "");
                result.add(teacher);
            }
        }

        Collections.sort(result, new Comparator<PersonRecord>() {
            @Override
            public int compare(PersonRecord m1, PersonRecord m2) {
                return m1.getTeaId().compareTo(m2.getTeaId());
            }
        });

        return result;
    }

    public PersonRecord findTeacher(String idno) {
        for (int x = 0; x < teachers.size(); x++) {
            PersonRecord teacher = teachers.get(x);
            // Case-insensitive match. The first record in load order wins, and null comes back
            // when none matches or idno is null.
            if (teacher.getIdno().equalsIgnoreCase(idno)) {
                return teacher;
            }
        }
        return null;
    }

    public PersonRecord findById(int id) {

        for (int x = 0; x < teachers.size(); x++) {
            PersonRecord teacher = teachers.get(x);
            if (teacher.getTeaId() == id) {
                return teacher;
            }
        }
        return null;
    }

    public PersonRecord findByIdText(String id) {
        PersonRecord result = null;
        try {
            for (int x = 0; x < teachers.size(); x++) {
                result = teachers.get(x);
                // The id is parsed on each pass. A non-numeric id such as "ab" throws on the first
                // record, which is logged and turns into a null return. With an empty list nothing
                // is parsed and null is returned.
                if (result.getTeaId() == Integer.parseInt(id)) {
                    return result;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public List<PersonRecord> getSortedTeachersByKeys(String keys, String schoolNo) {
        // keys is a comma list whose items may be wrapped in single quotes: "'3','7'" becomes the
        // keys 3 and 7 once the quotes are stripped.
        String keyString[] = keys.split(",");
        HashMap<String, String> hashKey = new HashMap<>();
        for (String key : keyString) {
            key = key.replaceAll("'", "");
            hashKey.put(key, key);
        }
        ArrayList<PersonRecord> result = new ArrayList<>();
        HashMap<Integer, String> taeMap = new HashMap<>();
        for (int x = 0; x < teachers.size(); x++) {
            PersonRecord teacher = teachers.get(x);
            teacher.getSchoolNo();
            if (hashKey.containsKey(teacher.getPosId()) && !taeMap.containsKey(teacher.getTeaId())) {
                taeMap.put(teacher.getTeaId(), "");
                result.add(teacher);
            }
        }
        // Unlike getTeachersByKeys, the kept records are ordered by name.
        Collections.sort(result, new Comparator<PersonRecord>() {
            @Override
            public int compare(PersonRecord m1, PersonRecord m2) {
                return m1.getName().compareTo(m2.getName());
            }
        });
        return result;
    }

    /**
     * Same filtering as getSortedTeachersByKeys, but the records stay in the order they were
     * loaded.
     */
    public List<PersonRecord> getTeachersByKeysUnsorted(String keys, String schoolNo) {
        String keyString[] = keys.split(",");
        HashMap<String, String> hashKey = new HashMap<>();
        for (String key : keyString) {
            key = key.replaceAll("'", "");
            hashKey.put(key, key);
        }
        ArrayList<PersonRecord> result = new ArrayList<>();
        HashMap<Integer, String> taeMap = new HashMap<>();
        for (int x = 0; x < teachers.size(); x++) {
            PersonRecord teacher = teachers.get(x);
            teacher.getSchoolNo();
            if (hashKey.containsKey(teacher.getPosId()) && !taeMap.containsKey(teacher.getTeaId())) {
                taeMap.put(teacher.getTeaId(), "");
                result.add(teacher);
            }
        }
        return result;
    }
}
