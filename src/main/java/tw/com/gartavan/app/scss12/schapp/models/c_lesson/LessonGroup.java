/*
 * Turns one page of a lesson sign-up listing from a JSON response into LessonEntry objects. parse
 * finds the page's array and fills one entry per element through fill and parseJson, then appends
 * it to entries; page and hasData record which page was asked for and whether it was there.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonGroup {
    public Integer page;
    public Boolean hasData;
    public ArrayList<LessonEntry> entries = new ArrayList<>();

    class LessonEntry {
        public Integer id;
        public Integer lessonId;
        public String schoolCode;
        public String idNo;
        public String schoolName;
        public String signTime;
        public String state;
        public String teacherName;

        /**
         * A key that is absent or null gives 0 or an empty string. A value of the wrong type makes
         * a getter throw; the exception is printed, and fields after it stay null.
         */
        private void parseJson(JSONObject item) {
            try {
                id = item.isNull("id") ? 0 : item.getInt("id");
                lessonId = item.isNull("lessonid") ? 0 : item.getInt("lessonid");
                schoolCode = item.isNull("dbschno") ? "" : item.getString("dbschno");
                idNo = item.isNull("idno") ? "" : item.getString("idno");
                schoolName = item.isNull("schname") ? "" : item.getString("schname");
                signTime = item.isNull("signtime") ? "" : item.getString("signtime");
                state = item.isNull("state") ? "" : item.getString("state");
                teacherName = item.isNull("teaname") ? "" : item.getString("teaname");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void fill(LessonEntry entry, JSONObject obj) {
            entry.parseJson(obj);
        }
    }


    public void parse(int pageIndex, JSONObject obj) {
        try {
            this.page = pageIndex;

            // Page indexes start at zero but keys start at one, so pageIndex 0 reads "num1"; if
            // that key is absent or null, entries is left untouched.
            int pageKeyIndex = pageIndex + 1;
            if (obj.isNull("num" + pageKeyIndex)) {
                hasData = false;
                return;
            } else {
                hasData = true;
            }

            JSONArray jsonArray = obj.getJSONArray("num" + pageKeyIndex);
            // entries is never cleared, so two parse calls on one instance add both pages to it. A
            // bad element ends the loop, and earlier entries are kept.
            for (int i = 0; i < jsonArray.length(); i++) {
                LessonEntry entry = new LessonEntry();
                LessonEntry.fill(entry, jsonArray.getJSONObject(i));
                entries.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
