/*
 * Keeps an in-memory list of course entries parsed from a JSON array and answers lookups by course
 * number, library and domain id. loadCourses appends to a static list that every instance shares,
 * clear swaps in an empty list, and findCourses scans the list in order. Nothing is written to
 * disk, so the list starts empty in each process.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.CourseEntity;

public class CourseCache2 {

    private static CourseCache2 instance;
    /**
     * This list is static, so it outlives any single instance. loadCourses only appends, so
     * loading the same array twice lists each course twice unless clear runs in between.
     */
    private static ArrayList<CourseEntity> _courses = new ArrayList<CourseEntity>();
    private CourseCache2(Context applicationContext) {

    }

    /**
     * 🔒 取得唯一實例。
     */
    public static CourseCache2 getInstance(Context context) {
        if (instance == null) {
            instance = new CourseCache2(context.getApplicationContext());
        }
        return instance;
    }

    public void loadCourses(JSONArray courses) throws JSONException
    {
        for (int i = 0; i < courses.length(); i++) {
            JSONObject lessonJson = courses.getJSONObject(i);
            // isNull is true for a missing key as well as for a JSON null. Absent fields therefore
            // become "", and a stored entity never holds a null string.
            String name = lessonJson.isNull("name") ? "" : lessonJson.getString("name");
            String domainId = lessonJson.isNull("domain_id") ? "" : lessonJson.getString("domain_id");
            String domain2Id = lessonJson.isNull("domain2_id") ? "" : lessonJson.getString("domain2_id");
            String no = lessonJson.isNull("no") ? "" : lessonJson.getString("no");
            String lib = lessonJson.isNull("lib") ? "" : lessonJson.getString("lib");
            String hours = lessonJson.isNull("hours") ? "" : lessonJson.getString("hours");
            String memo = lessonJson.isNull("memo") ? "" : lessonJson.getString("memo");
            String cno = lessonJson.isNull("cno") ? "" : lessonJson.getString("cno");
            CourseEntity data = new CourseEntity(
                    null
                    ,name
                    ,domainId
                    ,domain2Id
                    ,no
                    ,lib
                    ,hours
                    ,memo
                    ,cno
            );
            _courses.add(data);
        }
    }

    public void clear()
    {

        _courses = new ArrayList<CourseEntity>();

    }
    public List<CourseEntity> findCourses(String courseNo, String lib,String domainId)
    {
        List<CourseEntity> cl = new ArrayList<CourseEntity>();
        for(int i = 0; i < _courses.size(); i++)
        {
            CourseEntity d = _courses.get(i);
            String _domainId = d.getDomainId();
            String _courseNo = d.getNo();
            String _lib = d.getLib();
            // Matching is exact and case-sensitive on all three fields. For example, ("A1", "L",
            // "D") returns only entries with no "A1", lib "L" and domain_id "D". A "" argument
            // matches courses whose field was null or missing, and a null argument matches
            // nothing.
            if(_domainId.equals(domainId) && _courseNo.equals(courseNo)  && _lib.equals(lib))
            {
                cl.add(d);
            }
        }
        return cl;
    }

}
