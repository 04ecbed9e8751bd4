/*
 * Keeps an in-memory list of StudentInfo records built from a JSON array, and answers lookups,
 * searches and birthday reports over that list. loadStudents parses each array entry, merges
 * entries that share an id, and appends the results to one static list that the lookup methods
 * read. clear replaces that list with an empty one. The find methods scan the list in order and
 * return the first match or null. The search and report methods copy matching records into a new
 * list and sort it, comparing grade, class and seat as text, with seats ordered by numeric value
 * through compareSeatNo.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.model.StudentInfo;

public class StudentStore {
    private static StudentStore instance;

    /**
     * Static, so the records are shared by every StudentStore and persist across getInstance
     * calls; loadStudents appends to this list and clear swaps in a fresh one.
     */
    private static ArrayList<StudentInfo> students = new ArrayList<>();

    private StudentStore(Context context){

    }

    /**
     * The first call builds the store from the application context of the context passed in; later
     * calls ignore their argument and return that same store.
     */
    public static StudentStore getInstance(Context context){
        if(instance == null) {
            instance = new StudentStore(context.getApplicationContext());
        }
        return instance;
    }

    public void loadStudents(JSONArray studentArray) throws JSONException {
        StudentInfo student;
        // Keyed by id so entries that repeat an id collapse into one record; the map lives only
        // for this call, so an id already stored by an earlier load is not merged and is appended
        // a second time.
        Map<Integer, StudentInfo> map = new HashMap<Integer, StudentInfo>();
        for(int i = 0; i < studentArray.length(); i++){
            JSONObject sobj = studentArray.getJSONObject(i);

            // Entries whose id is missing or null are skipped entirely.
            if(!sobj.isNull("id")){
                // Every text field defaults to an empty string, so StudentInfo never receives null
                // for a missing key.
                String birthday = "", classno = "", country = "", hpe = "", stdno = "", idno = "", mail = "", name = "", no = "", seyear = "", sex = "", year = "", pic = "";
                // A non-numeric id makes getInt throw JSONException and abort the load; because
                // records are appended only after the loop, nothing from this call reaches the
                // list.
                int id = sobj.getInt("id");
                if(map.containsKey(id)){
                    // A repeated id only adds the card keys and print id to the existing entry
                    student = map.get(id);

                    String rfidKey10 = sobj.isNull("rfid_key10")? "": sobj.getString("rfid_key10");
                    String rfidKey16 = sobj.isNull("rfid_key16")? "": sobj.getString("rfid_key16");
                    String rfidKeyOut = sobj.isNull("rfid_keyout")? "": sobj.getString("rfid_keyout");
                    String prnSid = sobj.isNull("prn_sid")? "": sobj.getString("prn_sid");
                    // Only non-empty values overwrite. For example, if the first entry has
                    // rfid_key16 "A1" and a repeat has "", the record keeps "A1"; a repeat with
                    // "B2" replaces it with "B2".
                    if(!rfidKey10.equals("")) student.setRfidKey10(rfidKey10);
                    if(!rfidKey16.equals("")) student.setRfidKey16(rfidKey16);
                    if(!rfidKeyOut.equals("")) student.setRfidKeyOut(rfidKeyOut);
                    if(!prnSid.equals("")) student.setPrnSid(prnSid);

                    map.put(id, student);
                }
                else {
                    if (!sobj.isNull("birthday")) birthday = sobj.getString("birthday");
                    if (!sobj.isNull("classno")) classno = sobj.getString("classno");
                    if (!sobj.isNull("country")) country = sobj.getString("country");
                    if (!sobj.isNull("hpe")) hpe = sobj.getString("hpe");
                    if (!sobj.isNull("idno")) idno = sobj.getString("idno");
                    if (!sobj.isNull("mail")) mail = sobj.getString("mail");
                    if (!sobj.isNull("name")) name = sobj.getString("name");
                    if (!sobj.isNull("no")) no = sobj.getString("no");
                    if (!sobj.isNull("sex")) sex = sobj.getString("sex");
                    if (!sobj.isNull("seyear")) seyear = sobj.getString("seyear");
                    if (!sobj.isNull("stdno")) stdno = sobj.getString("stdno");
                    if (!sobj.isNull("year")) year = sobj.getString("year");
                    if (!sobj.isNull("pic")) pic = sobj.getString("pic");
                    String rfidKey10 = sobj.isNull("rfid_key10") ? "" : sobj.getString("rfid_key10");
                    String rfidKey16 = sobj.isNull("rfid_key16") ? "" : sobj.getString("rfid_key16");
                    String rfidKeyOut = sobj.isNull("rfid_keyout") ? "" : sobj.getString("rfid_keyout");
                    String prnSid = sobj.isNull("prn_sid") ? "" : sobj.getString("prn_sid");
                    student = new StudentInfo(null, birthday, classno, country, hpe, id, idno, mail, name, no, sex, seyear, stdno, year, pic, rfidKey10, rfidKey16, rfidKeyOut, prnSid);
                    map.put(id, student);
                }
            }
        }

        // Records are appended in the map's iteration order rather than the array order, and are
        // added after whatever the list already holds.
        for(int key : map.keySet()){
            students.add(map.get(key));
        }
    }

    public void clear(){
        // Assigns a new list instead of emptying the old one, so a list obtained earlier from
        // getStudents keeps its old contents.
        students = new ArrayList<>();
    }
    public List<StudentInfo> getStudents(){
        // Returns the stored list itself, so changes made through it alter the store.
        return students;
    }

    /**
     * Matches names case-insensitively by substring; an empty query matches every student.
     */
    public List<StudentInfo> searchByName(String name){
        List<StudentInfo> list = new ArrayList<>();
        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            if(st.getName().toLowerCase().contains(name.toLowerCase())){
                list.add(st);
            }
        }

        // Sorts by year, then class, then number. Year and class are compared as text; the number
        // by its value, so "9" sorts before "10".
        Collections.sort(list, new Comparator<StudentInfo>(){
            @Override
            public int compare(StudentInfo i1, StudentInfo i2){
                int result = i1.getGrade().compareTo(i2.getGrade());
                if(result == 0){
                    result = i1.getClassNo().compareTo(i2.getClassNo());
                }
                if(result == 0){
                    result = compareSeatNo(i1.getSeatNo(), i2.getSeatNo());
                }
                return result;
            }
        });

        return list;
    }
    public StudentInfo findByCode(String code){
        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            // Compares case-insensitively against the rfid_key16 value only; the first match in
            // list order wins.
            if(st.getRfidKey16().equalsIgnoreCase(code)) return st;
        }

        return null;
    }
    public StudentInfo findByCompositeKey(String stdno, String classno, String no){
        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            String studno = st.getGrade();
            String cno = st.getClassNo();
            String ln = st.getSeatNo();
            // All three fields must match exactly as text, and stdno is compared with getGrade, so
            // "05" and "5" do not match.
            if(studno.equals(stdno) && cno.equals(classno) && ln.equals(no)) return st;
        }
        return null;
    }
    public StudentInfo findByCardId(String cardId){
        if(cardId == null) return null;
        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            if(st != null){

                // Students with a blank id number are never matched, so a blank cardId finds
                // nothing.
                if(!StringUtil.isBlank(st.getIdno()) && cardId.equalsIgnoreCase(st.getIdno())) return st;
            }
        }
        return null;
    }
    public StudentInfo findById(int id){
        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            if(st.getStdId() == id)
                return st;
        }
        return null;
    }
    public StudentInfo findByIdText(String idString){
        // Null or empty text is treated as id 0; other non-numeric text makes parseInt throw
        // NumberFormatException to the caller.
        if(idString == null || idString.length() < 1) idString = "0";

        int id = Integer.parseInt(idString);
        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            if(st.getStdId() == id) return st;
        }

        return null;
    }
    public StudentInfo findByIdAndName(String idString, String name){
        // Any exception, including one from a non-numeric idString, is printed and turned into a
        // null result.
        try{
            int id = Integer.parseInt(idString);
            for(int i = 0; i < students.size(); i++){
                StudentInfo st = students.get(i);
                int stId = st.getStdId();
                String st_name = st.getName();
                if(stId == id && st_name.equals(name)) return st;
            }

            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public StudentInfo findByRawKey(String rawKey){
        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            // Calls equals on rawKey, so the match against getStdNo is exact and case-sensitive.
            if(rawKey.equals(st.getStdNo())) return st;
        }
        return null;
    }

    /**
     * Collects students whose birthday month, taken from characters 4 and 5, is at or after
     * startMonth, counts them per month in countMap, and sorts them by month then day. Example:
     * with startMonth "3", birthdays "20100415" and "20110302" are both kept, countMap is {3=1,
     * 4=1}, and the March record comes first because "0302" sorts before "0415".
     */
    public JSONObject getMonthlyReport(final String startMonth){
        List<StudentInfo> list = new ArrayList<StudentInfo>();
        Map<Integer, Integer> countMap = new HashMap<>();

        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            String birthday = st.getBirthday();
            // Strings shorter than eight characters are skipped, because the comparator also reads
            // characters 6 to 8.
            if(birthday.length() < 8) continue;
            // A non-numeric month or startMonth throws NumberFormatException out of the method.
            int month = Integer.parseInt(birthday.substring(4, 6));
            if(month < Integer.parseInt(startMonth)) continue;

            if(countMap.containsKey(month)) {
                countMap.put(month, countMap.get(month) + 1);
            }
            else {
                countMap.put(month, 1);
            }
            list.add(st);
        }

        Collections.sort(list, new Comparator<StudentInfo>(){
            @Override
            public int compare(StudentInfo i1, StudentInfo i2){
                String month1 = i1.getBirthday().substring(4, 6);
                String month2 = i2.getBirthday().substring(4, 6);
                String date1 = i1.getBirthday().substring(6, 8);
                String date2 = i2.getBirthday().substring(6, 8);
                // Months before the start month are shifted by 12 so they sort last
                if(Integer.parseInt(startMonth) > Integer.parseInt(month1)){
                    month1 = (Integer.parseInt(month1) + 12) + "";
                }
                if(Integer.parseInt(startMonth) > Integer.parseInt(month2)){
                    month2 = (Integer.parseInt(month2) + 12) + "";
                }
                // Month and day are joined as text; both come from two-character substrings, so
                // text order matches date order.
                return (month1 + date1).compareTo(month2 + date2);
            }
        });

        try{
            // On JSONException an empty object is returned, so callers must handle missing list
            // and countMap keys.
            return new JSONObject().put("list", list).put("countMap", countMap);
        }
        catch(JSONException e){
            return new JSONObject();
        }
    }

    /**
     * Works like getMonthlyReport, but keeps only students whose grade and class equal stdno and
     * cno exactly.
     */
    public JSONObject getMonthlyReportFor(final String startMonth, String stdno, String cno){
        List<StudentInfo> list = new ArrayList<StudentInfo>();
        Map<Integer, Integer> countMap = new HashMap<>();

        for(int i = 0; i < students.size(); i++){
            StudentInfo st = students.get(i);
            String birthday = st.getBirthday();
            String studno = st.getGrade();
            String classno = st.getClassNo();
            if(birthday.length() < 8) continue;
            // The month is parsed before the class filter, so a malformed month in any student's
            // birthday throws, even when that student belongs to another class.
            int month = Integer.parseInt(birthday.substring(4, 6));
            if(month < Integer.parseInt(startMonth)) continue;
            if(!studno.equals(stdno) || !classno.equals(cno)) continue;
            if(countMap.containsKey(month)) {
                countMap.put(month, countMap.get(month) + 1);
            }
            else {
                countMap.put(month, 1);
            }
            list.add(st);
        }

        Collections.sort(list, new Comparator<StudentInfo>(){
            @Override
            public int compare(StudentInfo i1, StudentInfo i2){
                String month1 = i1.getBirthday().substring(4, 6);
                String month2 = i2.getBirthday().substring(4, 6);
                String date1 = i1.getBirthday().substring(6, 8);
                String date2 = i2.getBirthday().substring(6, 8);
                if(Integer.parseInt(startMonth) > Integer.parseInt(month1)){
                    month1 = (Integer.parseInt(month1) + 12) + "";
                }
                if(Integer.parseInt(startMonth) > Integer.parseInt(month2)){
                    month2 = (Integer.parseInt(month2) + 12) + "";
                }
                return (month1 + date1).compareTo(month2 + date2);
            }
        });

        try{
            return new JSONObject().put("list", list).put("countMap", countMap);
        }
        catch(JSONException e){
            return new JSONObject();
        }
    }

    /**
     * A student is kept if any of the three tests holds; the tests are not exclusive, so a name
     * that also looks like a class code can match both ways.
     */
    public List<StudentInfo> searchMatching(String stuName){
        List<StudentInfo> list = new ArrayList<>();
        for(int i = 0; i < students.size(); i++){
            boolean match = false;
            StudentInfo st = students.get(i);
            if(st.getName().toLowerCase().contains(stuName.toLowerCase())){
                match = true;
            }
            // Three characters: year and class; five characters: year, class and number
            if(stuName.length() == 3 && st.getGrade().concat(st.getClassNo()).equals(stuName)){
                match = true;
            }
            // Example: "30105" splits into "301" and "05". It matches a student with grade "3",
            // class "01" and seat "05", but not one with seat "5", because the seat is compared as
            // text.
            if(stuName.length() == 5) {
                String combinedClass = st.getGrade().concat(st.getClassNo());
                String s = stuName.substring(0, 3);
                String n = stuName.substring(3, 5);
                if (s.equals(combinedClass) && n.equals(st.getSeatNo())) {
                    match = true;
                }
            }
            if(match) list.add(st);
        }

        // Uses the same year, class and number ordering as searchByName.
        Collections.sort(list, new Comparator<StudentInfo>(){
            @Override
            public int compare(StudentInfo i1, StudentInfo i2){
                int result = i1.getGrade().compareTo(i2.getGrade());
                if(result == 0){
                    result = i1.getClassNo().compareTo(i2.getClassNo());
                }
                if(result == 0){
                    result = compareSeatNo(i1.getSeatNo(), i2.getSeatNo());
                }
                return result;
            }
        });

        return list;
    }

    /**
     * Despite the method name, this filters by year and class and then sorts by number. The number
     * is compared by its value, so "9" comes before "10".
     */
    public List<StudentInfo> listByNames(String grade, String classNo){
        List<StudentInfo> list = new ArrayList<>();
        for(int i = 0; i < students.size(); i++) {
            StudentInfo st = students.get(i);
            String stdno = st.getGrade();
            String classno = st.getClassNo();
            if(stdno.equals(grade) && classno.equals(classNo)){
                list.add(st);
            }
        }

        Collections.sort(list, new Comparator<StudentInfo>(){
            @Override
            public int compare(StudentInfo i1, StudentInfo i2){
                return compareSeatNo(i1.getSeatNo(), i2.getSeatNo());
            }
        });

        return list;
    }

    /** Compares seat numbers by value, ones that are not numbers first; equal values by text. */
    private static int compareSeatNo(String a, String b){
        int result = Integer.compare(seatValue(a), seatValue(b));
        // Example: "05" and "5" both have the value 5, so the text tie-break puts "05" first.
        return result != 0 ? result : a.compareTo(b);
    }

    /**
     * Non-numeric text, including an empty string, maps to -1, so it sorts before seat 0.
     */
    private static int seatValue(String no){
        try {
            return Integer.parseInt(no);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
