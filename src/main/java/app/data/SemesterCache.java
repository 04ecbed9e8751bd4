/*
 * Holds the school's semester calendar in memory, loaded from a JSON array and kept sorted newest
 * first. Lookups find the semester that contains a day, a semester by year and term, or the span
 * of semesters up to a given year and term for a grade. The list is static and shared by all
 * callers. load appends and re-sorts, and clear empties it.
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

import app.model.PersonRecord2;

/**
 * Semester rows are held in PersonRecord2: Seyear holds the year, Sesem the semester, SemStart the
 * start and SemEnd the end.
 */
public class SemesterCache {
    private static ArrayList<PersonRecord2> semesters = new ArrayList<>();

    private static SemesterCache instance;

    private SemesterCache(Context context) {

    }

    public static SemesterCache getInstance(Context context) {
        if (instance == null) {
            instance = new SemesterCache(context.getApplicationContext());
        }
        return instance;
    }
    public void load(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i ++){
            JSONObject obj = jsonArray.getJSONObject(i);

            String sem_end = (obj.isNull("sem_end"))?"":obj.getString("sem_end");
            String sem_start = (obj.isNull("sem_start"))?"":obj.getString("sem_start");
            String sesem = (obj.isNull("sesem"))?"":obj.getString("sesem");
            String seyear = (obj.isNull("seyear"))?"":obj.getString("seyear");

            PersonRecord2 personRecord2 = new PersonRecord2(null,seyear,sem_start,sesem,sem_end);

            semesters.add(personRecord2);
        }

        // Sorts by year and then by semester, both descending and compared as text, so years with
        // the same number of digits come out in numeric order.
        Collections.sort(semesters, new Comparator<PersonRecord2>(){
            @Override
            public int compare(PersonRecord2 record1, PersonRecord2 record2){
                int cp = record2.getSeyear().compareTo(record1.getSeyear());
                if (cp == 0) {
                    return record2.getSesem().compareTo(record1.getSesem());
                } else {
                    return cp;
                }
            }
        });
    }

    public void clear() {
        semesters = new ArrayList<PersonRecord2>();
    }

    /**
     * day, start and end are parsed as integers and compared numerically, so they must use the
     * same digit layout. The first semester whose range holds the day is returned, which with the
     * newest-first order is the latest one. If none matches, the last semester checked is
     * returned, and an empty list gives null. A parse failure returns the record being checked, or
     * null if date itself failed to parse.
     */
    public PersonRecord2 findByDate(String date) {
        PersonRecord2 sem = null;
        try {
            int day = Integer.parseInt(date);

            for (int i = 0; i < semesters.size(); i++) {
                sem = semesters.get(i);

                String semStart = sem.getSemStart();
                String semEnd = sem.getSemEnd();

                int start = Integer.parseInt(semStart);
                int end = Integer.parseInt(semEnd);

                if (start <= day && end >= day) {
                    break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return sem;
    }

    public PersonRecord2 findByYearAndSem(String year, String sem) {
        for (int i = 0; i < semesters.size(); i++) {
            PersonRecord2 obj = semesters.get(i);

            String year2 = obj.getSeyear();
            String seme = obj.getSesem();

            // Year and semester must both match exactly as strings.
            if (year2.equals(year) && seme.equals(sem))
                return obj;
        }
        return null;
    }

    /**
     * The letters a, b and c map to 1, 2 and 3. The window spans gradeNo school years ending at
     * seyear, with gradeNo wrapped above 6: gradeNo=8 with seyear=110 gives start 109. Years equal
     * to seyear are kept only if sesem is at least their semester. Any parse error ends the scan and returns what was collected so
     * far.
     */
    public List<PersonRecord2> findRange(String grade, String seyear, String sesem) {
        List<PersonRecord2> found = new ArrayList<PersonRecord2>();
        try {

            int year = Integer.parseInt(seyear);
            if(grade.equalsIgnoreCase("a")){
                grade = "1";
            }else if(grade.equalsIgnoreCase("b")){
                grade = "2";
            }else if(grade.equalsIgnoreCase("c")){
                grade = "3";
            }
            int gradeNo = Integer.parseInt(grade);

            // Example: gradeNo 3 and seyear 110 give 110 - 3 + 1 = 108, so years 108 to 110 are in
            // range.
            int startYear = year - (gradeNo >= 7 ? gradeNo - 6 : gradeNo) + 1;

            for (int i = 0; i < semesters.size(); i++) {
                PersonRecord2 semester = semesters.get(i);

                int semYear = Integer.parseInt(semester.getSeyear());
                if(semYear >= startYear && year >= semYear) {

                    if(semYear == year) {
                        // With sesem 1, semester 2 of the current year is dropped and semester 1
                        // is kept.
                        if(Integer.parseInt(sesem) >= Integer.parseInt(semester.getSesem()))
                            found.add(semester);
                    }else{
                        found.add(semester);
                    }
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    public List<PersonRecord2> getAll() {
        // Returns the shared, sorted list itself, not a copy.
        return semesters;
    }
}
