/*
 * Helpers for the lesson screens: sending sign-up, sign-down and food-index requests, opening a
 * calendar event, and turning codes into display text. Each request method builds a JSON body and
 * hands it to a LessonApi, made from the context cast to ApiCallback, along with the session's
 * base URL and access token. The lookups use the string arrays loaded in the constructor and the
 * SchoolApp session's area list. isSelectable builds on lookupSchoolTypes by testing bit tokens in
 * the value expression it returns.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import app.api.LessonApi;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.TeacherCache;
import app.lesson.ui.KeyValue;
import app.lesson.ui.LessonInfo;
import app.model.AccountData;
import app.model.PersonRecord;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class LessonUtil {
    static String TAG = "C_lessonUti";
    private final Context context;
    /**
     * The singleton is captured once, at construction. The base URL, token, selected area and area
     * list are read from it each time a method runs.
     */
    private final SchoolApp session;
    public String[] utilNames;
    /**
     * codeToLabel indexes this array in step with dayCodes, so it needs an entry at each position
     * where a day code can match.
     */
    public String[] utilLabels;
    /**
     * These are zero-padded strings "01" to "19", compared as strings, so "3" matches none of
     * them.
     */
    public String[] dayCodes =
            {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19"};
    public String[] typeCodes =
            {"2", "6", "1", "3"};
    public String[] categoryNames =
            {"校內研習", "校本研習", "市內研習", "市外研習"};

    public LessonUtil(Context context) {
        this.context = context;
        this.session = SchoolApp.getInstance();
        this.utilNames = context.getResources().getStringArray(R.array.c_lesson_util);
        this.utilLabels = context.getResources().getStringArray(R.array.c_lesson_util2);
    }


    public void updateFood(LessonInfo lessonInfo, Integer foodIndex) {
        try {
            // The cast throws if the context is not an ApiCallback. That failure, and any other in
            // this method, is printed and swallowed, so the caller gets no sign that nothing was
            // sent.
            LessonApi lessonApi = new LessonApi((ApiCallback) context);

            JSONObject parameter = new JSONObject();
            parameter.put("lessonid", lessonInfo.id);
            parameter.put("food", "" + foodIndex);
            AppLog.log(TAG, "修正資料 ＝" + parameter);

            lessonApi.updateSignbas(session.getTargetUrlBase(), parameter, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void signDown(LessonInfo lessonInfo) {
        try {
            LessonApi lessonApi = new LessonApi((ApiCallback) context);

            JSONObject parameter = new JSONObject();
            // This uses the same selectLessonSign call as signUpWithFood; only the keyword and the
            // body fields differ.
            parameter.put("keyword", "signdown");
            parameter.put("lessonid", lessonInfo.id);

            lessonApi.selectLessonSign(session.getTargetUrlBase(), parameter, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void signUp(LessonInfo lessonInfo) {
        // A null food index keeps the food field out of the request entirely.
        signUpWithFood(lessonInfo, null);
    }

    public void signUpWithFood(LessonInfo lessonInfo, Integer foodIndex) {
        try {
            AppLog.log(TAG, "報名研習");
            // A null account or teacher record throws here or on the next few lines, before any
            // request is made. The exception is caught below.
            AccountData accountData = AccountRepository.getInstance(context).getAccount();
            PersonRecord personRecord = TeacherCache.getInstance(context).findTeacher(accountData.getIdentity());
            LessonApi lessonApi = new LessonApi((ApiCallback) context);

            JSONObject parameter = new JSONObject();
            parameter.put("area", session.getSelectedArea().key);
            parameter.put("city_id", accountData.getCity());
            parameter.put("keyword", "signup");
            parameter.put("teamail", personRecord.getEmail());
            parameter.put("lessonid", lessonInfo.id);
            if (foodIndex != null) {
                parameter.put("food", "" + foodIndex);
            }

            lessonApi.selectLessonSign(session.getTargetUrlBase(), parameter, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addToCalendar(LessonInfo lessonInfo) {
        String subject = lessonInfo.name;
        String location = lessonInfo.place;
        String beginString = lessonInfo.startDate;
        String endString = lessonInfo.endDate;

        // Both strings must be twelve digits: year, month, day, hour and minute.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN);
        Date startDate = null;
        Date endDate = null;
        // Both parses share one try, so a bad start string also leaves endDate null, even when the
        // end string is valid.
        try {
            startDate = formatter.parse(beginString);
            endDate = formatter.parse(endString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar beginTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        Intent intent = new Intent(Intent.ACTION_EDIT);
        // A time extra is added only for a date that parsed. If a date failed, the intent carries
        // no time for that end.
        if (startDate != null) {
            beginTime.setTime(startDate);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
        }
        if (endDate != null) {
            endTime.setTime(endDate);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
        }


        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(Events.TITLE, subject);
        intent.putExtra(Events.DESCRIPTION, location);
        intent.putExtra(Events.EVENT_LOCATION, lessonInfo.place);
        try {
            // Only ActivityNotFoundException, meaning no app handles the event edit, gets a toast.
            // Other failures are only printed.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ActivityNotFoundException) {
                Toast.makeText(context, "找不到開啟程式", Toast.LENGTH_LONG).show();
            }
        }
    }

    public boolean hasGoogleMaps() {
        // Scans the installed packages by name and returns at the first match. Flag 0 asks for no
        // extra package details.
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int j = 0; j < packs.size(); ++j) {
            PackageInfo p = packs.get(j);
            if (p.packageName.equals("com.google.android.apps.maps")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The position of the matching day code picks the label, so "03" gives utilLabels[2]. An
     * unknown or null code gives an empty string.
     */
    public String codeToLabel(String dayCode) {
        for (int i = 0; i < dayCodes.length; ++i) {
            if (dayCodes[i].equals(dayCode)) {
                return utilLabels[i];
            }
        }
        return "";
    }

    // Returns name, bit expression and type code for the given type code; three empty strings when not found.
    public Vector lookupSchoolTypes(String typeValue) {
        // The three lists below are walked in lockstep, so the i-th name, the i-th value
        // expression and the i-th type code belong together. Each list holds 67 comma-separated
        // entries.
        Vector result = new Vector();
        String namesString = "國小,國中,國小+國中,高中,國小+高中,國中+高中,國小+國中+高中,高職,國小+高職,國中+高職,國小+國中+高職,高中+高職,國小+高中+高職,國中+高中+高職,國小+國中+高中+高職,"
                + "綜合高中,國小+綜合高中,國中+綜合高中,國小+國中+綜合高中,高中+綜合高中,國小+高中+綜合高中,國中+高中+綜合高中,國小+國中+高中+綜合高中,高職+綜合高中,國小+高職+綜合高中,國中+高職+綜合高中,國小+國中+高職+綜合高中,高中+高職+綜合高中,國小+高中+高職+綜合高中,國中+高中+高職+綜合高中,國小+國中+高中+高職+綜合高中,幼兒園,"
                + "國小,國中,國小+國中,高中,國小+高中,國中+高中,國小+國中+高中,高職,國小+高職,國中+高職,國小+國中+高職,高中+高職,國小+高中+高職,國中+高中+高職,國小+國中+高中+高職,"
                + "綜合高中,國小+綜合高中,國中+綜合高中,國小+國中+綜合高中,高中+綜合高中,國小+高中+綜合高中,國中+高中+綜合高中,國小+國中+高中+綜合高中,高職+綜合高中,國小+高職+綜合高中,國中+高職+綜合高中,國小+國中+高職+綜合高中,高中+高職+綜合高中,國小+高中+高職+綜合高中,國中+高中+高職+綜合高中,國小+國中+高中+高職+綜合高中,國小補校,國中補校,高中進修學校,高職進修學校";

        // Value tokens keep their surrounding spaces, e.g. " 1 + 2 ", so isSelectable matches
        // bits such as " 1 " inside them with spaces included.
        String valuesString = " 1 , 2 , 1 + 2 , 4 , 1 + 4 , 2 + 4 , 1 + 2 + 4 , 8 , 1 + 8 , 2 + 8 , 1 + 2 + 8 , 4 + 8 , 1 + 4 + 8 , 2 + 4 + 8 , 1 + 2 + 4 + 8 , "
                + "16 , 1 + 16 , 2 + 16 , 1 + 2 + 16 , 4 + 16 , 1 + 4 + 16 , 2 + 4 + 16 , 1 + 2 + 4 + 16 , 8 + 16 , 1 + 8 + 16 , 2 + 8 + 16 , 1 + 2 + 8 + 16 , 4 + 8 + 16 , 1 + 4 + 8 + 16 , 2 + 4 + 8  + 16 , 1 + 2 + 4  + 8  + 16 , 32 , "
                + "1 , 2 , 1 + 2 , 4 , 1 + 4 , 2 + 4 ,1 + 2 + 4 , 8 , 1  + 8 ,  2 + 8 ,  1 + 2 + 8 , 4 + 8 , 1 + 4  + 8 , 2 + 4 + 8 , 1 + 2 + 4  + 8 , "
                + "16 , 1 + 16 , 2 + 16 , 1 + 2 + 16 , 4 + 16 , 1 + 4 + 16 , 2 + 4 + 16 , 1 + 2 + 4 + 16 , 8 + 16 , 1 + 8 + 16 , 2 + 8 + 16 , 1 + 2 + 8 + 16 , 4 + 8 + 16 , 1 + 4 + 8 + 16 , 2 + 4 + 8 + 16 , 1 + 2 + 4 + 8 + 16 , "
                + "1 , 2 , 4 , 8 ";

        // The codes run 1 to 64, then 128, 256 and 512. Each code appears once, so at most one
        // triple can match.
        String typeValueString = "1,2,3,4,5,6,7,8,9,"
                + "10,11,12,13,14,15,16,17,18,"
                + "19,20,21,22,23,24,25,26,27,"
                + "28,29,30,31,32,33,34,35,36,"
                + "37,38,39,40,41,42,43,44,45,"
                + "46,47,48,49,50,51,52,53,54,"
                + "55,56,57,58,59,60,61,62,63,"
                + "64,128,256,512";

        StringTokenizer names = new StringTokenizer(namesString, ",");
        StringTokenizer values = new StringTokenizer(valuesString, ",");
        StringTokenizer typeValues = new StringTokenizer(typeValueString, ",");

        // Only names controls the loop, so values and typeValues need at least as many tokens, or
        // nextToken throws NoSuchElementException. For example, typeValue "3" matches the third
        // token of each list, which gives the value " 1 + 2 ".
        while (names.hasMoreTokens()) {
            String one = names.nextToken();
            String two = values.nextToken();
            String three = typeValues.nextToken();
            // A null typeValue throws NullPointerException here; this method does not catch it.
            if (typeValue.equals(three)) {
                result.add(one);
                result.add(two);
                result.add(three);
            }
        }
        // With no match, three empty strings are added, so callers can always read index 1.
        if (result.size() < 3) {
            result.add("");
            result.add("");
            result.add("");
        }
        return result;
    }

    /**
     * Returns an empty string for any cityType other than "1" or "2", for an area key that is not
     * found, or when an exception is caught, for example a null cityType.
     */
    public String getCityName(String cityType, String cityCodes) {
        String cityName = "";
        try {
            // && binds tighter than ||, so this reads as "1" or ("2" and not "1"), which holds
            // exactly for "1" and "2".
            if (cityType.equals("1")
                    || cityType.equals("2")
                    && !cityType.equals("1")) {

                if ("all".equals(cityCodes)) {
                    return  context.getString(R.string.c_lesson_all_city);
                }

                for (int i = 0; i < session.getAreas().size(); ++i) {
                    KeyValue item = session.getAreas().get(i);
                    if (item.key.equals(cityCodes)) {
                        cityName = item.value;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cityName;
    }


    // Checks the lesson's school types against the city codes it is restricted to.
    boolean isSelectable(String typeValue, String cityType, String cityCodes) {
        try {
            // An empty cityCodes returns true with no further checks. A null one throws and ends
            // up as false.
            int length = cityCodes.length();
            if (length <= 0) {
                return true;
            }

            boolean selectable = false;
            // The outer spaces let a bit at either end match the spaced tests. For example,
            // typeValue "3" gives "  1 + 2  ", so with cityType "1" and cityCodes containing "100"
            // the lesson is selectable. An unknown typeValue gives "  ", which none of the types
            // tests match.
            String types = " " + lookupSchoolTypes(typeValue).get(1) + " ";

            // Each rule checks one bit, whether cityType is "1", and one code inside cityCodes.
            // Rules only ever set selectable to true, so a single hit is enough.
            if (types.contains(" 1 ") && cityType.equals("1") && cityCodes.contains("100"))
                selectable = true;
            if (types.contains(" 1 ") && !cityType.equals("1") && cityCodes.contains("000"))
                selectable = true;
            if (types.contains(" 2 ") && cityType.equals("1") && cityCodes.contains("110"))
                selectable = true;
            if (types.contains(" 2 ") && !cityType.equals("1") && cityCodes.contains("010"))
                selectable = true;
            // "8" and "16" are matched without spaces, so they match those digits anywhere in the
            // value expression.
            if ((types.contains(" 4 ") || types.contains("8") || types.contains("16")) && cityType.equals("1") && cityCodes.contains("130"))
                selectable = true;
            if ((types.contains(" 4 ") || types.contains("8") || types.contains("16")) && !cityType.equals("1") && cityCodes.contains("030"))
                selectable = true;
            if (types.contains(" 8 ") && !cityType.equals("1") && cityCodes.contains("200"))
                selectable = true;
            if (types.contains(" 8 ") && cityType.equals("1") && cityCodes.contains("190"))
                selectable = true;
            if (types.contains(" 32 ") && cityType.equals("1") && cityCodes.contains("150"))
                selectable = true;
            if (types.contains(" 32 ") && !cityType.equals("1") && cityCodes.contains("170"))
                selectable = true;
            if (typeValue.equals(" 90 ")) selectable = true;
            return selectable;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
