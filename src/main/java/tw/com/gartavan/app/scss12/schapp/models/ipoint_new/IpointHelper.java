/*
 * Holds process-wide state for the point screens in static fields and offers the dialog, picker
 * and number-format helpers they share. The static initializer fills the fixed option lists: who
 * may give points, who is permitted, school types and grades. Callers later swap in
 * server-supplied maps and item lists through the set*Map methods, and set the mode flags, current
 * student and account info that the getters, getDeadlineDate and the read-annotation methods
 * depend on. Read annotations persist in default SharedPreferences under "ipoint_ann_list" as one
 * comma-joined string per idno, so setUserInfo must run before markAsRead or getAnnotation.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import app.util.DateTools;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.data.CourseCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.SchoolApp;

import app.model.AccountData;
import app.model.StudentInfo;

public class IpointHelper {

    /**
     * Each entry carries a preference key in "name", a label in "text" and the string "1" in
     * "value"; permitItems follows the same shape.
     */
    static List<JSONObject> giverItems = new ArrayList<JSONObject>();
    static List<JSONObject> permitItems = new ArrayList<JSONObject>();
    static List<JSONObject> schTypes = new ArrayList<JSONObject>();
    static List<JSONObject> gradeTypes = new ArrayList<JSONObject>();
    static List<JSONObject> awdTypes = new ArrayList<JSONObject>();

    /**
     * Each of the next maps is replaced by reference in its setter, not filled in place, so a
     * caller still holding the map it passed shares it with this class.
     */
    static HashMap<String, String> typeNames = new HashMap<String, String>();
    static HashMap<String, String> intervalNames = new HashMap<String, String>();
    static HashMap<String, String> pointLimitNames = new HashMap<String, String>();
    static HashMap<String, String> autoNames = new HashMap<String, String>();
    static HashMap<String, String> pointTypeNames = new HashMap<String, String>();
    static List<String> classIds = new ArrayList<String>();
    static List<String> subClassIds = new ArrayList<String>();
    static List<JSONObject> activeItems = new ArrayList<JSONObject>();

    static List<JSONObject> intervalItems = new ArrayList<JSONObject>();
    static List<JSONObject> pointLimitItems = new ArrayList<JSONObject>();
    static List<JSONObject> autoItems = new ArrayList<JSONObject>();
    static List<JSONObject> pointTypes = new ArrayList<JSONObject>();

    final static String[] primaryColors = {"#04ba58","#f79801","#049ee2"};
    final static String[] colors = {"#f79800","#ef2846","#039a0f","#a247fd"};
    final static String[] classColors = {"#00c9d1","#4baed9","#fc88a7","#92c472","#7572c4","#ff7b40"};
    final static String[] typeColors = {"#0ec1cc","#5da8ff","#fa6565", "#ffa826"};

    /**
     * Set by setStudent and returned by getCurrentStudent; it stays null until the first
     * setStudent call.
     */
    private static StudentInfo studentInfo;

    /**
     * Set by setTeacher; it decides whether getDeadlineDate computes a period end, and isDutyMode
     * returns it.
     */
    private static boolean teacherMode;
    private static boolean eduAccount;

    static {
        // Static initializer that builds the fixed option lists once per class load; a
        // JSONException only prints and leaves that list partly filled.
        try {
            JSONObject clsTea = new JSONObject();
            clsTea.put("name", "giver_cls_tea");
            clsTea.put("text", "導師可給點");
            clsTea.put("value", "1");
            giverItems.add(clsTea);

            JSONObject subTea = new JSONObject();
            subTea.put("name", "giver_sub_tea");
            subTea.put("text", "科任可給點");
            subTea.put("value", "1");
            giverItems.add(subTea);

            JSONObject staff = new JSONObject();
            staff.put("name", "giver_staff");
            staff.put("text", "行政人員可給點");
            staff.put("value", "1");
            giverItems.add(staff);

            JSONObject par = new JSONObject();
            par.put("name", "giver_par");
            par.put("text", "家長可給點");
            par.put("value", "1");
            giverItems.add(par);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject tea = new JSONObject();
            tea.put("name", "permit_tea");
            tea.put("text", "教師");
            tea.put("value", "1");
            permitItems.add(tea);

            JSONObject std = new JSONObject();
            std.put("name", "permit_std");
            std.put("text", "學生");
            std.put("value", "1");
            permitItems.add(std);

            JSONObject par = new JSONObject();
            par.put("name", "permit_par");
            par.put("text", "家長");
            par.put("value", "1");
            permitItems.add(par);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String [] names = new String[]{ "國小", "國中", "高中", "高職", "綜合高中", "幼兒園", "國小補校", "國中補校", "高中進修學校", "高職進修學校", "專科", "大學", "其他"};
            for (int i = 0; i < names.length; i++) {
                JSONObject item = new JSONObject();
                item.put("text", names[i]);
                // Values are bit flags by position, so "國小" is 1, "國中" 2 and "高中" 4; skipped
                // entries still use up their bit, so "國小補校" at index 6 is 64.
                item.put("value", (int) Math.pow(2, i));

                if (!(names[i].equals("幼兒園") || names[i].equals("專科") || names[i].equals("大學") || names[i].equals("其他"))) {
                    schTypes.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String [] names = new String[]{ "一年級", "二年級", "三年級", "四年級", "五年級", "六年級",  "國一", "國二", "國三", "高一", "高二", "高三"};
            for (int i = 0; i < names.length; i++) {
                JSONObject item = new JSONObject();
                item.put("text", names[i]);
                // Grade values run 1 to 12 by position, so "國一" is 7 and "高三" is 12, the same
                // numbering that setSchoolLevel produces.
                item.put("value", (i + 1));
                gradeTypes.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * In-memory copy of the stored annotation map; both readers reload it from preferences before
	 * use, so it is never trusted across calls.
	 */
	static JSONObject annotations = new JSONObject();
	/**
	 * Appends "," plus content to the idno's stored string, so after two calls with "a" and "b" it
	 * holds ",a,b"; repeats are not filtered, and any exception is printed and nothing is saved.
	 */
	public static void markAsRead(Context ctx, String content) {
		try {
			String idno = accountInfo.optString("idno");
    		annotations = new JSONObject(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ipoint_ann_list", "{}"));
			String ann = annotations.optString(idno) + "," + content;
			if (annotations.has(idno)) {
				annotations.remove(idno);
			}
			annotations.put(idno, ann);
            SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putString("ipoint_ann_list", annotations.toString());
            // apply() writes to disk asynchronously, while the in-memory preferences update at
            // once, so a following getAnnotation already sees the new value.
            editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds name, idno and role from setUserInfo; read here for the annotation key and by
	 * IpointTopFragment for the display name.
	 */
	static JSONObject accountInfo = new JSONObject();

    /**
     * Returns "999999999999" unless teacher mode is on; otherwise it returns the end of a period a
     * grade-dependent number of periods after now.
     */
    public static String getDeadlineDate(Context ctx, AccountData accountData, SchoolApp schoolApp) {
		// Returned unchanged when teacher mode is off.
		String byperiod = "999999999999";
        if (teacherMode) {
            // The account userid must be a numeric string, because Integer.parseInt throws
            // otherwise; the class year found for it decides how many periods to advance.
            String grade = CourseCache.getInstance(ctx).findById(Integer.parseInt(accountData.getUserid())).getYear();
            List<String> schoolLevels = schoolApp.listSchoolLevels(accountData.getSchoolType());
            // Only the first listed school level decides whether grades are renumbered.
            boolean isNormalJunior = "國中".equals(schoolLevels.get(0));
            boolean isJuniorShim = "國中補校".equals(schoolLevels.get(0));
            int next = 0;

            // Junior high grades are counted as 7 to 9
            if (isNormalJunior || isJuniorShim) {
                switch (grade) {
                    case "1":
                        grade = "7";
                        break;
                    case "2":
                        grade = "8";
                        break;
                    case "3":
                        grade = "9";
                        break;
                }
            }

            // Starts from the period holding the current 12-digit timestamp; a period type of "0"
            // adds one extra step.
            JSONObject temp = DateTools.toPeriod(DateTools.currentTimestamp(12));
            boolean nowIsFirstPeriod = temp.optString("type").equals("0");
            // Number of periods to advance, by grade and current period type
            switch (grade) {
                case "1":
                case "3":
                case "5":
                case "8":
                case "11":
                    next = nowIsFirstPeriod ? 3 : 2;
                    break;

                case "7":
                case "10":
                    next = nowIsFirstPeriod ? 5 : 4;
                    break;

                default:
                    next = nowIsFirstPeriod ? 1 : 0;
                    break;
            }


            for (int i = 0; i < next; i++) {
                temp = DateTools.nextPeriod(temp);
            }
            byperiod = DateTools.periodEnd(temp);
        }
        return byperiod;
	}

	/**
	 * Returns the comma-joined string that markAsRead saved for the current idno, or "" when
	 * nothing is stored or reading fails.
	 */
	public static String getAnnotation(Context ctx) {
		try {
			String idno = accountInfo.optString("idno");
    		annotations = new JSONObject(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ipoint_ann_list", "{}"));
			return annotations.optString(idno);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

    private static final String[] paletteColors = new String[]{
            "#fa6565", "#5da8ff", "#0ec1cc", "#ffa826"
    };
	/**
	 * An empty string picks the first color; otherwise the number is taken modulo 4, so "6" gives
	 * index 2, "#0ec1cc".
	 */
	public static String getTypeColor(String pos) {
		if ("".equals(pos)) return paletteColors[0];
		int colorPos = Integer.parseInt(pos) % 4;
		return paletteColors[colorPos];
	}

	public static StudentInfo getCurrentStudent() {
		return studentInfo;
	}

	public static int[] getTypeBackgrounds() {
		return new int[]{
				R.drawable.icon_reason_selected2,
				R.drawable.icon_reason_selected1,
				R.drawable.icon_reason_selected3,
				R.drawable.icon_reason_selected4,
		};
	}

    public static boolean isDutyMode() {
        return teacherMode;
    }

    public static boolean isEduMode() { return eduAccount; }

	/**
	 * Opens a date picker showing today; the earliest selectable day comes from min. min and max
	 * must be numeric strings in the same 12-digit yyyyMMddHHmm shape that the picked value is
	 * built in, or Long.parseLong throws when a choice is made. If andTime is true, the chosen
	 * date goes on to pickTime for checking; otherwise it is checked here and formatted into view.
	 */
	public static void showDateTimePicker(final Context context, final AlleTextView view, final String format, final boolean andTime, final String desTime, final String min, final String max, final String msgForMin, final String msgForMax) {
		String dateNow = DateTools.currentTimestamp(8);
		final int yearNow = Integer.parseInt(dateNow.substring(0, 4));
		// DatePickerDialog takes zero-based months, so one is subtracted here and added back in
		// onDateSet.
		final int monthNow = Integer.parseInt(dateNow.substring(4, 6)) - 1;
		final int dayNow = Integer.parseInt(dateNow.substring(6, 8));
		try {
			// dateNow is replaced only after today's fields are read, so the dialog opens on today
			// while its lower limit comes from min.
			if (min.length() >= 8) dateNow = min.substring(0, 8);
			DatePickerDialog dpDialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
					String y = String.valueOf(year);
					String m = String.valueOf(monthOfYear + 1);
					String d = String.valueOf(dayOfMonth);

					// Zero-pads to yyyyMMdd; monthOfYear 2 and day 5 give "03" and "05".
					String dateStr = String.format("%s%s%s",
							y,
							monthOfYear < 9 ? ("0" + m) : m,
							dayOfMonth < 10 ? ("0" + d) : d
					);

					if (andTime) {
						AppLog.debug("IpointCommon", "dateStr為" + dateStr + ", 開啟TimePicker");
						pickTime(context, view, format, desTime, dateStr, min, max, msgForMin, msgForMax);
					} else {
                        Long maxTime = Long.parseLong(max);
                        Long minTime = Long.parseLong(min);
                        // A date-only choice is compared at 00:00, with "0000" appended to match
                        // the 12-digit min and max.
                        Long selectedTime = Long.parseLong(dateStr + "0000");

                        if (selectedTime > maxTime) {
                            Toast.makeText(context, msgForMax, Toast.LENGTH_SHORT).show();
                        } else if (selectedTime < minTime) {
                            Toast.makeText(context, msgForMin, Toast.LENGTH_SHORT).show();
                        } else {
                            String formattedTime = DateTools.formatPattern(dateStr, true, format);
                            view.setText(formattedTime);
                        }
                    }
				}

			}, yearNow, monthNow, dayNow);

			// A ParseException here means dateNow was not yyyyMMdd; the catch prints it and no
			// dialog is shown.
			Date mDate = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).parse(dateNow);
			dpDialog.getDatePicker().setMinDate(mDate.getTime());
			dpDialog.show();

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a 24-hour time picker; the chosen time is joined to date and checked against min and
	 * max in the same way as showDateTimePicker. It starts at desTime when that is exactly four
	 * "HHmm" digits, and otherwise at the current hour and minute.
	 */
	public static void pickTime(final Context context, final AlleTextView view, final String format, String desTime, final String date, final String min, final String max, final String msgForMin, final String msgForMax) {

		int hour = 0;
		int minute = 0;

		if (desTime.length() == 4) {
			hour = Integer.parseInt(desTime.substring(0, 2));
			minute = Integer.parseInt(desTime.substring(2, 4));
		} else {
			String dateTime = DateTools.currentTimestamp(12);
			hour = Integer.parseInt(dateTime.substring(8, 10));
			minute = Integer.parseInt(dateTime.substring(10, 12));
		}

		TimePickerDialog tpDialog = new TimePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
				String hr = String.valueOf(hourOfDay);
				String mins = String.valueOf(minute);
				// Zero-padded "HHmm", so 9:05 gives "0905".
				String timeStr = String.format("%s%s", hourOfDay < 10 ? ("0" + hr) : hr, minute < 10 ? ("0" + mins) : mins);

                Long maxTime = Long.parseLong(max);
                Long minTime = Long.parseLong(min);
                // With a blank date the comparison uses only the four time digits, so "0905"
                // parses to 905.
                Long selectedTime = Long.parseLong(date +  timeStr);
                String formattedTime = DateTools.formatPattern(String.format("%s%s", StringUtil.isBlank(date) ? "" : date, timeStr), true, format);

				if (selectedTime > maxTime) {
                    Toast.makeText(context, msgForMax, Toast.LENGTH_SHORT).show();
                } else if (selectedTime < minTime) {
                    Toast.makeText(context, msgForMin, Toast.LENGTH_SHORT).show();
                } else {
                    view.setText(formattedTime);
                }
			}
		}, hour, minute, true);
		tpDialog.show();
	}

	public static int parsePoints(String number) {
		// Strips grouping commas before parsing, so "1,234" becomes 1234; any other non-digit text
		// throws NumberFormatException.
		return Integer.parseInt(number.replaceAll(",", ""));
	}

	public static String formatPoint(int n) {
		// Locale.US with a ',' separator makes 1234567 format as "1,234,567", whatever the device
		// locale.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setGroupingSeparator(',');
		df.setDecimalFormatSymbols(dfs);
		return df.format(n);
	}

	/**
	 * Takes the map by reference and rebuilds the list; optJSONObject returns null for non-object
	 * entries, and those nulls are added as well. The next three setters follow the same pattern.
	 */
	public static void setAutoMap(HashMap<String, String> map, JSONArray items) {
		autoNames = map;
		autoItems = new ArrayList<JSONObject>();
		for(int i = 0; i < items.length(); i++) {
			autoItems.add(items.optJSONObject(i));
		}
	}

	public static void setIntervalMap(HashMap<String, String> map, JSONArray items) {
		intervalNames = map;
		intervalItems = new ArrayList<JSONObject>();
		for(int i = 0; i < items.length(); i++) {
			intervalItems.add(items.optJSONObject(i));
		}
	}

    public static void setPointTypeMap(HashMap<String, String> map, JSONArray items) {
        pointTypeNames = map;
        pointTypes = new ArrayList<JSONObject>();
        for(int i = 0; i < items.length(); i++) {
            pointTypes.add(items.optJSONObject(i));
        }
    }

	public static void setPointLimitMap(HashMap<String, String> map, JSONArray items) {
        pointLimitNames = map;
		pointLimitItems = new ArrayList<JSONObject>();
		for(int i = 0; i < items.length(); i++) {
			pointLimitItems.add(items.optJSONObject(i));
		}
	}

    /**
     * Keeps items with no "status" key or with status "1"; any other status value drops the item.
     */
    public static void setTypeMap(HashMap<String, String> map, JSONArray items) {
        typeNames = map;
        activeItems = new ArrayList<JSONObject>();

        for(int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).has("status")) {
                if (items.optJSONObject(i).optString("status").equals("1")) {
                    activeItems.add(items.optJSONObject(i));
                }
            } else {
                activeItems.add(items.optJSONObject(i));
            }
        }
    }

    public static void setTeacher(boolean teacher) {
        teacherMode = teacher;
    }

    public static void setEduAccount(boolean isEduAccount) {
        eduAccount = isEduAccount;
    }

    public static void setUserInfo(String name, String idno, String role) {
		// Builds a fresh object each time, so a field left out of one call does not survive from
		// an earlier one.
		accountInfo = new JSONObject();
		try {
			accountInfo.put("name", name);
			accountInfo.put("idno", idno);
			accountInfo.put("role", role);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public static void showDialog(Context context, String message, String title) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    public static void setEllipsize(final AlleTextView textView, final TextUtils.TruncateAt option, final int maxLine) {
        final String message = "詳情";
        truncateText(textView,option, maxLine, message);
    }

    /**
     * Captures the full text before limiting lines, so tapping shows that captured text in a
     * dialog titled by message; text set later is not what the dialog shows.
     */
    public static void truncateText(final AlleTextView textView, final TextUtils.TruncateAt option, final int maxLine, final String message) {
        final String t = textView.getText().toString();
        textView.setEllipsize(option);
        textView.setMaxLines(maxLine);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IpointHelper.showDialog(textView.getContext(), t, message);
            }
        });
    }

    public static void setStudent(StudentInfo student) {
        studentInfo = student;
    }

    /**
     * Rebuilds gradeTypes so it holds only the grade bands whose school levels appear in the list.
     * Matching is by substring on the list's toString. Indexes 0 to 5 are elementary, 6 to 8
     * junior and 9 to 11 senior, and values stay i + 1. With only "國中" listed, the result is 國一,
     * 國二 and 國三 with values 7, 8 and 9.
     */
    public static void setSchoolLevel (List<String> schoolLevels) {
        String levelString = schoolLevels.toString();
        boolean hasElementary = levelString.contains("國小") || levelString.contains("國小補校");
        boolean hasJunior = levelString.contains("國中") || levelString.contains("國中補校");
        boolean hasSenior = levelString.contains("高中") || levelString.contains("高職") || levelString.contains("綜合高中") ||
                levelString.contains("高中進修學校") || levelString.contains("高職進修學校");


        String [] names = new String[]{ "一年級", "二年級", "三年級", "四年級", "五年級", "六年級",  "國一", "國二", "國三", "高一", "高二", "高三"};
        gradeTypes = new ArrayList<JSONObject>();
        for (int i = 0; i < names.length; i++) {
            if (!((i <= 5 && !hasElementary) || (i > 5 && i <= 8 && !hasJunior) || (i > 8 && !hasSenior))) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("text", names[i]);
                    item.put("value", i + 1);
                    gradeTypes.add(item);
                } catch (JSONException e) {
                    AppLog.error("IpointCommon", e);
                    // A failure stops the build and leaves gradeTypes only partly filled.
                    return;
                }
            }
        }



    }
}
