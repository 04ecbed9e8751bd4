/*
 * Keeps the school's class list in memory, built from a JSON array of class rows, and answers
 * lookups by class id, teacher id, year and class-id prefix. The list is static, so every caller
 * of the singleton shares it. load appends to the list, and clear replaces it with an empty one.
 * Teacher names for a class are resolved through TeacherCache, and joinTeacherNames joins them for
 * display.
 */
package app.data;

import android.content.Context;

import app.model.BaseClassInfo;
import app.model.PersonRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class CourseCache {
    /**
     * Static and shared. load never empties it, so calling load twice without clear keeps both
     * copies.
     */
    private static ArrayList<BaseClassInfo> courses = new ArrayList<>();

    private static CourseCache instance;

    private CourseCache(Context context) {

    }

    public static CourseCache getInstance(Context context) {
        if (instance == null) {
            instance = new CourseCache(context.getApplicationContext());
        }
        return instance;
    }
    public void load(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i ++){
            JSONObject obj = jsonArray.getJSONObject(i);
            // Rows whose teaid is null are skipped, and so are rows whose classname or classid is
            // empty, as checked below.
            if(!obj.isNull("teaid")){

                int teaid = obj.optInt("teaid");
                int teaid2 = obj.optInt("teaid2");
                int teaid3 = obj.optInt("teaid3");
                int teaid4 = obj.optInt("teaid4");
                String classid = (obj.isNull("classid"))?"":obj.getString("classid");
                // sem is the first character of classid, or empty when classid is missing.
                String sem = classid.isEmpty() ? "" : classid.substring(0,1);
                String classlib = (obj.isNull("classlib"))?"":obj.getString("classlib");
                String classname = (obj.isNull("classname"))?"":obj.getString("classname");
                String sesem = (obj.isNull("sesem"))?"":obj.getString("sesem");
                String seyear = (obj.isNull("seyear"))?"":obj.getString("seyear");
                String special = (obj.isNull("special"))?"":obj.getString("special");
                String teaname = (obj.isNull("teaname"))?"":obj.getString("teaname");

                if (!classname.equals("") && !classid.equals("")){
                    BaseClassInfo baseClassInfo = new BaseClassInfo(null,classid,classlib,classname,sesem,seyear,special,teaid,teaid2,teaid3,teaid4,teaname,sem);
                    courses.add(baseClassInfo);
                }
            }
        }
    }

    public void clear() {
        courses = new ArrayList<>();
    }

    public List<String> findTeacherNames(Context context, BaseClassInfo baseClassInfo) {
        List<String> teacherNames = new ArrayList<>();
        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo course = courses.get(i);
            // The teacher ids are read from the argument, not from the matched course, so the loop
            // only decides whether the class is known. Ids that TeacherCache cannot find come back
            // null and are left out. The loop stops after the first match; if a
            // NullPointerException occurs, it is printed and the search goes on with the next
            // course.
            if (course.equals(baseClassInfo)) {
                try {

                    PersonRecord teacher1 = TeacherCache.getInstance(context).findById(baseClassInfo.getTeacherId());
                    PersonRecord teacher2 = TeacherCache.getInstance(context).findById(baseClassInfo.getTeacherId2());
                    PersonRecord teacher3 = TeacherCache.getInstance(context).findById(baseClassInfo.getTeacherId3());
                    PersonRecord teacher4 = TeacherCache.getInstance(context).findById(baseClassInfo.getTeacherId4());
                    if (teacher1 != null) {
                        teacherNames.add(teacher1.getName());
                    }
                    if (teacher2 != null) {
                        teacherNames.add(teacher2.getName());
                    }
                    if (teacher3 != null) {
                        teacherNames.add(teacher3.getName());
                    }
                    if (teacher4 != null) {
                        teacherNames.add(teacher4.getName());
                    }
                    break;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return teacherNames;
    }

    public String joinTeacherNames(Context context, BaseClassInfo baseClassInfo) {
        String tmpName = "";
        List<String> teacherNames = findTeacherNames(context, baseClassInfo);
        for (String name : teacherNames) {
            // Each name is preceded by the separator, and the leading one is cut off below: [A, B]
            // gives "、A、B" and then "A、B". An empty list gives an empty string.
            tmpName = tmpName.concat("、").concat(name);
        }
        if (!StringUtil.isBlank(tmpName)) {
            tmpName = tmpName.substring(1);
        }
        return tmpName;
    }

    public BaseClassInfo findByName(String classidMore) {
        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo obj =  courses.get(i);
            // Returns the first course whose class id equals the argument, or null; findByKey does
            // the same match.
            if(obj.getClassId().equals(classidMore)){
                return obj;
            }
        }
        return  null;
    }

    public BaseClassInfo findById(int teacherId) {
        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo obj =  courses.get(i);
            int teacherId1 = obj.getTeacherId();
            int teacherId2 = obj.getTeacherId2();
            int teacherId3 = obj.getTeacherId3();
            int teacherId4 = obj.getTeacherId4();
            // Returns the first course in which the teacher fills any of the four teacher slots.
            if(teacherId1 == teacherId || teacherId2 == teacherId || teacherId3 == teacherId || teacherId4 == teacherId){
                return obj;
            }
        }
        return  null;
    }

    public String getClassName(String classId) {
        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo obj = courses.get(i);
            if (obj.getClassId().equals(classId)){
                return obj.getClassName();
            }
        }
        return "";
    }

    public List<BaseClassInfo> getAll() {
        // Returns the shared list itself, so changes made by the caller reach the cache. After
        // clear, a list obtained earlier still holds the old courses.
        return courses;
    }

    /**
     * years and chk are parallel comma-separated lists; a year is chosen when its flag is "1".
     * Example: "110,111" with "1,0" selects "110". chk must have at least as many entries as
     * years, or the index goes out of bounds.
     */
    public List<BaseClassInfo> filterByFlags(String years, String chk) {
        String[] yearArray = years.split(",");
        String[] chks = chk.split(",");
        List<String> filters = new ArrayList<>();
        List<BaseClassInfo> filter_records = new ArrayList<>();
        for(int j = 0; j < yearArray.length; j++){
            if("1".equals(chks[j])){
                filters.add(yearArray[j]);
            }
        }
        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo obj = courses.get(i);
            if(filters.contains(obj.getYear())){
                filter_records.add(obj);
            }
        }
        return filter_records;
    }

    public List<BaseClassInfo> findByPrefix(String sem) {
        List<BaseClassInfo> sems_obj = new ArrayList<>();
        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo obj = courses.get(i);
            // An empty prefix matches every course.
            if(obj.getClassId().startsWith(sem))
                sems_obj.add(obj);
        }
        return sems_obj;
    }

    public List<String> listDistinctNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < courses.size(); i++) {
            // Collects distinct years in first-seen order.
            String name = courses.get(i).getYear();
            if(!names.contains(name))
                names.add(name);
        }
        return names;
    }

    public boolean containsId(String id, String classid) {
        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo obj = courses.get(i);

            String classId = obj.getClassId();
            int teacherId1 = obj.getTeacherId();
            int teacherId2 = obj.getTeacherId2();
            int teacherId3 = obj.getTeacherId3();
            int teacherId4 = obj.getTeacherId4();

            // Ids are compared as decimal text, so the id "07" never matches teacher 7.
            if(classId.equals(classid) && (String.valueOf(teacherId1).equals(id)
                || String.valueOf(teacherId2).equals(id)
                || String.valueOf(teacherId3).equals(id)
                || String.valueOf(teacherId4).equals(id))
            )
            {
                return true;
            }
        }
        return false;
    }

    public BaseClassInfo findByKey(String classid) {

        for (int i = 0; i < courses.size(); i++) {
            BaseClassInfo obj = courses.get(i);
            if (obj.getClassId().equals(classid)){
                return obj;
            }
        }

        return null;
    }
}
