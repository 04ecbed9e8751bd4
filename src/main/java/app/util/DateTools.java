/*
 * Turns compact digit strings (yyyyMMdd with optional HH, mm and ss) into display text, ROC-year
 * variants, weekday labels and relative-age phrases, and does calendar arithmetic on them, mostly
 * by cutting fields at fixed offsets. Semester helpers pass a term around as a JSONObject with int
 * keys "year" (ROC school year) and "type" (0 or 1): toPeriod builds one, nextPeriod and
 * previousPeriod step it, periodRange collects a run of them, and periodStart and periodEnd turn
 * one back into a 12-digit timestamp. showDatePicker opens an Android date dialog that either
 * writes the formatted date into an AlleTextView or hands the yyyyMMdd string to showTimePicker,
 * which appends HHmm and writes the result through formatPattern. The only instance state is the
 * six string fields that parse2 fills.
 */
package app.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.core.AppLog;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 日期工具類
 *
 */
public class DateTools {
    /**
     * Instance fields filled by parse2 from fixed offsets; only hour and minute have getters, and
     * any part the parsed string was too short for keeps its earlier value or null.
     */
    private String year;
    private String month;
    private String day;
    private String hour;
    private String minute;
    private String second;


    /**
     * 依pattern格式化日期字串(yyyy、MM、dd、HH、mm、ss、E星期文字、e星期索引),
     * roc為true時年份轉成民國年
     */
    public static String formatPattern(String str, boolean roc, String pattern) {
        try {
            String[] WEEK_DAY = new String[]{"日", "一", "二", "三", "四", "五", "六"};
            // Appending fourteen zeros and cutting back to fourteen lets shorter inputs through:
            // "20230521" becomes midnight, and "202305" gets day 00.
            str += "00000000000000";
            str = str.substring(0, 14);

            int yr = Integer.parseInt(str.substring(0, 4));
            int mon = Integer.parseInt(str.substring(4, 6)) - 1;
            int day = Integer.parseInt(str.substring(6, 8));
            int hor = Integer.parseInt(str.substring(8, 10));
            int min = Integer.parseInt(str.substring(10, 12));
            int sec = Integer.parseInt(str.substring(12, 14));
            // The calendar is lenient, so out-of-range fields roll over instead of failing: day 00
            // of May 2023 becomes 30 April 2023, and 30 February 2023 becomes 2 March.
            Calendar calendar = Calendar.getInstance();
            calendar.set(yr, mon, day, hor, min, sec);

            String y = String.valueOf(calendar.get(Calendar.YEAR));
            // Minguo year is the Gregorian year minus 1911, so 2023 gives "112".
            String r = String.valueOf(calendar.get(Calendar.YEAR) - 1911);
            String m = calendar.get(Calendar.MONTH) + 1 < 10 ? "0" + (calendar.get(Calendar.MONTH) + 1) : (calendar.get(Calendar.MONTH) + 1) + "";
            String d = calendar.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : calendar.get(Calendar.DAY_OF_MONTH) + "";
            String h = calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR_OF_DAY) + "";
            String mi = calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE) + "";
            String s = calendar.get(Calendar.SECOND) < 10 ? "0" + calendar.get(Calendar.SECOND) : calendar.get(Calendar.SECOND) + "";


            // Replacements run in sequence on the already substituted text; the inserted values
            // are digits or weekday characters, so later tokens cannot match them, but any other
            // literal E or e in the pattern is also replaced. Example: "20230521", roc true,
            // pattern "yyyy/MM/dd(E)" gives "112/05/21(日)", and "e" would give "0" for that
            // Sunday.
            return ((roc) ? pattern.replaceAll("yyyy", r) : pattern.replaceAll("yyyy", y))
                    .replaceAll("MM", m)
                    .replaceAll("dd", d)
                    .replaceAll("HH", h)
                    .replaceAll("mm", mi)
                    .replaceAll("ss", s)
                    .replaceAll("E", WEEK_DAY[calendar.get(Calendar.DAY_OF_WEEK) - 1])
                    .replaceAll("e", String.valueOf(calendar.get(Calendar.DAY_OF_WEEK) - 1));


        } catch (Exception e) {
            // Any failure, such as a non-digit in the first fourteen characters, makes the method
            // return an empty string instead of throwing.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 依type代碼將日期字串轉成指定的顯示格式,
     * roc為true時年份轉成民國年
     */
    public static String formatWithPattern(String src, boolean roc, String type) {
        // Anything shorter than yyyyMM yields an empty string; later parts are filled only when
        // the string is long enough to hold them, otherwise they stay empty.
        if (src.length() < 6) {
            return "";
        }
        String year = src.substring(0, 4);
        String month = src.substring(4, 6);
        String weekday;
        String weekdayText;
        String day;
        if (src.length() >= 8) {
            // Both weekday forms need the full eight-digit date and are computed from the
            // Gregorian digits of src, so the ROC conversion below does not affect them.
            weekday = weekdayLabel(src.substring(0, 8));
            weekdayText = wrapWeekday(src.substring(0, 8), "(星期", ")");
            day = src.substring(6, 8);
        } else {
            weekday = "";
            weekdayText = "";
            day = "";
        }
        String hour;
        if (src.length() >= 10) {
            hour = src.substring(8, 10);
        } else {
            hour = "";
        }
        String minute;
        if (src.length() >= 12) {
            minute = src.substring(10, 12);
        } else {
            minute = "";
        }
        String second;
        if (src.length() >= 14) {
            second = src.substring(12, 14);
        } else {
            second = "";
        }
        if (roc) {
            // 2023 becomes "112"; years before 1912 give a negative value and are written with a
            // prefix, so 1900 becomes "民國前11".
            int rocYear = Integer.parseInt(year) - 1911;
            if (rocYear >= 0) {
                year = String.valueOf(rocYear);
            } else {
                year = "民國前" + rocYear * -1;
            }
        }
        // Each code picks a fixed layout; parts missing from src render as empty text, so type "0"
        // with "202305" gives "2023-05- ::", and unknown codes return "".
        switch (type) {
            case "0":
                return year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
            case "1":
                return month + "-" + day + " " + hour + ":" + minute + ":" + second;
            case "2":
                return year + "-" + month;
            case "3":
                return month + "-" + day;
            case "4":
                return hour + ":" + minute;
            case "5":
                return hour + ":" + minute + ":" + second;
            case "6":
                return month + "-" + day + " " + hour + ":" + minute;
            case "7":
                return year + "-" + month + "-" + day;
            case "8":
                return year + "-" + month + "-" + day + " " + hour + ":" + minute;
            case "9":
                // The weekday label is placed directly between date and time with no spaces, e.g.
                // "2023-05-21(日)14:30".
                return year + "-" + month + "-" + day + weekday + hour + ":" + minute;
            case "21":
                return year + "年" + month + "月";
            case "31":
                return month + "月" + day + "日";
            case "32":
                // Integer parsing drops leading zeros ("05", "21" gives "5月21日") and throws
                // NumberFormatException when day or month is empty.
                return String.format("%d月%d日", Integer.parseInt(month), Integer.parseInt(day));
            case "33":
                return month + "/" + day;
            case "34":
                return month + "/" + day + weekday;
            case "41": {
                // Converts to a 12-hour clock: "13" gives "下午 1:30", "12" stays "下午 12:30", and
                // morning hours keep their leading zero ("09" gives "上午 09:30"). An empty hour
                // throws NumberFormatException.
                String period;
                if (Integer.parseInt(hour) >= 12) {
                    period = "下午";
                    if (Integer.parseInt(hour) > 12) {
                        hour = String.valueOf(Integer.parseInt(hour) - 12);
                    }
                } else {
                    period = "上午";
                }
                return period + " " + hour + ":" + minute;
            }
            case "61":
                return month + "/" + day + " " + hour + ":" + minute;
            case "71":
                // If any part fails to parse, for example a missing day or a ROC year written as
                // "民國前11", the dashed form is returned instead.
                try {
                    return String.format("%d年%d月%d日", Integer.parseInt(year),
                            Integer.parseInt(month), Integer.parseInt(day));
                } catch (Exception e) {
                    e.printStackTrace();
                    return year + "-" + month + "-" + day;
                }
            case "72":
                return year + "/" + month + "/" + day;
            case "81":
                return year + "." + month + "." + day + " " + hour + ":" + minute;
            case "82":
                return year + "/" + month + "/" + day + " " + hour + ":" + minute;
            case "91":
                return year + "-" + month + "-" + day + weekdayText + hour + ":" + minute;
            case "92":
                return year + "-" + month + "-" + day + weekdayText;
            case "93":
                return year + "-" + month + "-" + day + weekday;
            default:
                return "";
        }
    }

    /**
     * 字串格式20130521轉成2013-05-21格式(可含時間)
     */
    public static String toDisplayDate(String str) {
        // Null, empty or under eight characters gives an empty string.
        if (str == null || "".equals(str)) {
            return "";
        }
        if (str.length() < 8) {
            return "";
        }

        String year = str.substring(0, 4);
        String month = str.substring(4, 6);
        String day = str.substring(6, 8);


        // Only lengths 8, 10, 12 and 14 are formatted; any other length, such as 9 or 16, falls
        // through to an empty string. The 14-digit form puts the time on a new line after a space.
        if (str.length() == 8) {
            return year + "-" + month + "-" + day;

        } else if (str.length() == 10) {
            return year + "-" + month + "-" + day + " " + str.substring(8, 10);

        } else if (str.length() == 12) {
            return year + "-" + month + "-" + day + " " + str.substring(8, 10) + ":"
                    + str.substring(10, 12);

        } else if (str.length() == 14) {
            return year + "-" + month + "-" + day + "\n " + str.substring(8, 10) + ":"
                    + str.substring(10, 12) + ":" + str.substring(12, 14);
        }

        return "";
    }

    /**
     * 輸入HHmm
     * 固定輸出HH:mm
     */
    public static String formatTime(String src) {

        // Only the first four characters are used and nothing checks that they are digits;
        // "093045" gives "09:30".
        if (src.length() < 4) {
            return "";
        }


        String hour = src.substring(0, 2);
        String minute = src.substring(2, 4);


        return hour + ":" + minute;


    }

    /**
     * 今日
     * 星期日->1
     * 星期一->2
     * 星期二->3
     * 星期三->4
     * 星期四->5
     * 星期五->6
     * 星期六->7
     */
    public static int currentWeekday() {

        // Uses the device's default time zone and returns Calendar's DAY_OF_WEEK, which runs from
        // 1 for Sunday to 7 for Saturday.
        Calendar now = new GregorianCalendar();
        return now.get(Calendar.DAY_OF_WEEK);


    }

    /**
     * Returns the bracketed weekday for a yyyyMMdd string, e.g. "20230521" gives "(日)". An empty
     * input gives "", and on a parse failure dt stays at the current moment, so today's weekday is
     * returned.
     */
    public static String weekdayLabel(String date) {

        if (date.equals("")) {
            return "";
        }

        String[] week = new String[]{"(日)", "(一)", "(二)", "(三)", "(四)", "(五)", "(六)"};
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        Date dt = new Date();
        try {
            dt = formatter.parse(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        int index = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (index < 0) {
            index = 0;
        }

        return week[index];

    }

    /**
     * Returns the weekday character between the given prefix and suffix, e.g. ("20230521", "(星期",
     * ")") gives "(星期日)"; an empty date returns "".
     */
    public static String wrapWeekday(String date, String prepend, String append) {
        if ("".equals(date)) {
            return "";
        }
        String[] week = new String[]{"日", "一", "二", "三", "四", "五", "六"};
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        Date dt = null;
        try {
            // Only the yyyyMMdd prefix is parsed, so full timestamps can be passed in.
            if (date.length() > 8) {
                date = date.substring(0, 8);
            }
            dt = formatter.parse(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        int index = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (index < 0) {
            index = 0;
        }
        return prepend + week[index] + append;
    }

    /**
     * Returns 0 for Sunday through 6 for Saturday, the same numbering formatPattern substitutes
     * for "e".
     */
    public static int weekdayIndex(String date) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        Date dt = null;
        try {
            dt = formatter.parse(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        int index = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (index < 0) {
            index = 0;
        }
        return index;


    }

    /**
     * 字串格式20131021041034轉成2013-10-21 04:10:34格式
     */
    public static String toDateTimeString(String src) throws Exception {
        // Null, empty or under fourteen characters throws a bare Exception; exactly fourteen is
        // formatted, and anything longer returns null.
        if (src == null || "".equals(src)) {
            throw new Exception();
        }
        if (src.length() < 14) {
            throw new Exception();
        }

        String year = src.substring(0, 4);
        String month = src.substring(4, 6);
        String day = src.substring(6, 8);


        if (src.length() == 14) {
            return year + "-" + month + "-" + day + " " + src.substring(8, 10) + ":"
                    + src.substring(10, 12) + ":" + src.substring(12, 14);
        } else {
            return null;
        }

    }

    /**
     * 解析yyyyMMdd[HH[mm[ss]]]字串並存入各欄位
     */
    public void parse2(String src) throws Exception {
        // Requires at least yyyyMMdd, otherwise throws a bare Exception; year, month and day are
        // always replaced, while hour, minute and second are set only when the string reaches 10,
        // 12 and 14 characters.
        if (src == null || "".equals(src)) {
            throw new Exception();
        }
        if (src.length() < 8) {
            throw new Exception();
        }

        year = src.substring(0, 4);
        month = src.substring(4, 6);
        day = src.substring(6, 8);

        if (src.length() >= 10) {
            hour = src.substring(8, 10);
        }
        if (src.length() >= 12) {
            minute = src.substring(10, 12);
        }
        if (src.length() >= 14) {
            second = src.substring(12, 14);
        }
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    /**
     * 顯示指定days後的日期
     * 輸入與輸出皆為yyyyMMdd
     */
    public static String addDays(String sdate, int days) {
        // sdate must start with yyyyMMdd and days may be negative; month is passed 0-based, hence
        // the minus one, and add() carries across month and year ends, so ("20230130", 2) gives
        // "20230201".
        String strDate = "";

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        calendar.set(Integer.parseInt(sdate.substring(0, 4)), Integer.parseInt(sdate.substring(4, 6)) - 1,
                Integer.parseInt(sdate.substring(6, 8)));

        calendar.add(Calendar.DATE, days);
        strDate = formatter.format(calendar.getTime());

        AppLog.log("INFO", "strDate = " + strDate);
        return strDate;
    }

    /**
     * 目前時間
     *
     * @param docLen ( 4個0顯示到year, 6個0顯示到month, 8個0,顯示到day, 10個0顯示到hour, 12個0顯示到小時分鐘, 14個0顯示到小時分鐘秒數, 17個0顯示到millisecond)
     */
    public static String currentTimestamp(int docLen) {
        String format;


        // Maps lengths 4, 6, 8, 10, 12 and 14 to matching yyyyMMddHHmmss prefixes; any other
        // value, such as 0 or 16, falls back to the 17-digit form with milliseconds.
        format = (docLen == 4) ? "yyyy" : (docLen == 6) ? "yyyyMM"
                : (docLen == 8) ? "yyyyMMdd" : (docLen == 10) ? "yyyyMMddHH"
                : (docLen == 12) ? "yyyyMMddHHmm" : (docLen == 14) ? "yyyyMMddHHmmss" : "yyyyMMddHHmmssSSS";
        return new SimpleDateFormat(format, Locale.TAIWAN)
                .format(new Date(System.currentTimeMillis()));
    }

    /**
     * 年、月(由0起算)、日轉成yyyy-M-d格式
     */
    public static String formatDate(int year, int month, int day) {
        // Month is 0-based as in Calendar and nothing is zero-padded, so (2023, 0, 5) gives
        // "2023-1-5".
        int m = month + 1;
        String displayDate = year + "-" + m + "-" + day;

        return displayDate;
    }

    /*
    指定日期移除或新增分鐘
    */
    public static String addMinutes(String sdate, int minutes) {
        String strDate = "";

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN);

        // sdate needs at least twelve digits (yyyyMMddHHmm). Seconds are left at the current
        // clock's value but are not in the output, and add() carries across hour, day and year, so
        // ("202312312350", 15) gives "202401010005".
        calendar.set(Integer.parseInt(sdate.substring(0, 4)),
                Integer.parseInt(sdate.substring(4, 6)) - 1, Integer.parseInt(sdate.substring(6, 8)),
                Integer.parseInt(sdate.substring(8, 10)), Integer.parseInt(sdate.substring(10, 12)));

        calendar.add(Calendar.MINUTE, minutes);
        strDate = formatter.format(calendar.getTime());

        AppLog.log("INFO", "strDate = " + strDate);
        return strDate;
    }

    /*
    指定日期(yyyyMMddHHmmss)移除或新增分鐘
    */
    public static String addMinutesWithSeconds(String sdate, int minutes) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);

        // Same as addMinutes but needs fourteen digits and keeps the seconds in both the input and
        // the output.
        calendar.set(Integer.parseInt(sdate.substring(0, 4)),
                Integer.parseInt(sdate.substring(4, 6)) - 1, Integer.parseInt(sdate.substring(6, 8)),
                Integer.parseInt(sdate.substring(8, 10)), Integer.parseInt(sdate.substring(10, 12)),
                Integer.parseInt(sdate.substring(12, 14)));

        calendar.add(Calendar.MINUTE, minutes);
        return formatter.format(calendar.getTime());
    }

    /*
     * 顯示指定interval後的日期
     * years		增或減的年數
     */
    public static String addYears(String sdate, int years) {
        String strDate = "";

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        calendar.set(Integer.parseInt(sdate.substring(0, 4)), Integer.parseInt(sdate.substring(4, 6)) - 1,
                Integer.parseInt(sdate.substring(6, 8)));

        // add() clamps the day when the target month is shorter, so ("20240229", 1) gives
        // "20250228".
        calendar.add(Calendar.YEAR, years);
        strDate = formatter.format(calendar.getTime());

        Log.i("INFO", "strDate = " + strDate);
        return strDate;
    }

    /*
     * yyyyMM增或減指定的月數
     */
    public static String shiftMonth(String yearMonth, int months) {
        // Steps one month at a time, wrapping the year at December and January; months may be zero
        // or negative, and characters after yyyyMM are ignored. ("202311", 3) gives "202402", and
        // ("202401", -1) gives "202312".
        if (yearMonth.length() < 6) {
            return "";
        }
        int count = 0;
        int year = Integer.parseInt(yearMonth.substring(0, 4));
        int month = Integer.parseInt(yearMonth.substring(4, 6));
        if (months > 0) {
            for (; count < months; count++) {
                if (month == 12) {
                    year++;
                    month = 1;
                } else {
                    month++;
                }
            }
        } else {
            for (; count > months; count--) {
                if (month == 1) {
                    year--;
                    month = 12;
                } else {
                    month--;
                }
            }
        }
        // Pads single-digit months so the result is always six digits when the year has four.
        return month >= 10 ? "" + year + month : year + "0" + month;
    }

    /**
     * 指定傳入的第一個日期是否在第二個日期之後
     */
    public static boolean isAfter(String firstDate, String secondDate) {
        // Strictly later: equal dates give false, and a parse failure on either date also leaves
        // false.
        boolean result = false;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);

        try {
            result = (formatter.parse(firstDate).after(formatter.parse(secondDate))) ? true : false;
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return result;
    }

    /**
     * 指定日期是否在第二個日期之前
     */
    public static boolean isBefore(String firstDate, String secondDate) {

        // Strictly earlier: equal dates give false, and a parse failure on either date also leaves
        // false.
        boolean result = false;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);

        try {
            result = (formatter.parse(firstDate).before(formatter.parse(secondDate))) ? true : false;
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return result;
    }

    /**
     * 兩個yyyyMMdd日期相差的天數
     */
    public static int daysBetween(String startDate, String endDate) throws ParseException {
        // Both dates parse to local midnight, so the millisecond difference divided by a day's
        // length gives whole days; ("20230101", "20230301") gives 59, and a reversed order gives a
        // negative count. Parse errors propagate to the caller.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(formatter.parse(startDate));
        long startMillis = calendar.getTimeInMillis();
        calendar.setTime(formatter.parse(endDate));
        return Integer.parseInt(String.valueOf((calendar.getTimeInMillis() - startMillis) / 86400000L));
    }

    /**
     * 兩個時間字串相差的秒數
     */
    public static int secondsBetween(String startTime, String endTime) {
        // Upper-case HH is the 0–23 hour field, so the 17-character input must match that pattern;
        // a failed parse leaves the calendar at its previous value.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.TAIWAN);
        // A failed start parse leaves the calendar at the current time, so the result is then
        // measured from now.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(formatter.parse(startTime));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        long startMillis = calendar.getTimeInMillis();
        try {
            calendar.setTime(formatter.parse(endTime));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        // Integer division truncates toward zero, so 1999 ms gives 1 second and a reversed order
        // gives a negative count.
        return Integer.parseInt(String.valueOf((calendar.getTimeInMillis() - startMillis) / 1000L));
    }

    /**
     * 指定年月的天數
     */
    public static int daysInMonth(int year, int month) {
        // Month is 1-based here. Setting the date to 1 and then rolling it back by one wraps to
        // the month's last day without changing the month, so (2024, 2) gives 29 and (2023, 4)
        // gives 30.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }

    /**
     * 依日期(yyyyMM...)取得民國學年度與學期
     * type 0:上學期(8月~1月), 1:下學期(2月~7月)
     */
    public static JSONObject toPeriod(String date) {
        // Months 8 to 12 give type 0 of the current ROC year, 2 to 7 give type 1 of the previous
        // ROC year, and January gives type 0 of the previous ROC year. The school year is
        // therefore the ROC year in which August falls: "202409" gives {113, 0}, "202403" gives
        // {112, 1}, and "202401" gives {112, 0}.
        JSONObject semester = new JSONObject();
        int type = 0;
        int year = Integer.valueOf(date.substring(0, 4));
        int month = Integer.valueOf(date.substring(4, 6));
        int offset = 1;
        if (month >= 2) {
            if (month <= 7 && month >= 2) {
                offset = 0;
                type = 1;
            } else {
                offset = 0;
            }
        }
        try {
            year -= 1911;
            semester.put("year", year - type - offset);
            semester.put("type", type);
            return semester;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 下一個學期
     */
    public static JSONObject nextPeriod(JSONObject semester) {
        // Missing keys read as 0 through optInt. Type 0 is followed by type 1 of the same year,
        // and type 1 by type 0 of the next year: {112, 0} gives {112, 1}, and {112, 1} gives {113,
        // 0}.
        int year = semester.optInt("year");
        int type = semester.optInt("type");
        JSONObject next = new JSONObject();
        try {
            if (type == 0) {
                next.put("year", year);
                next.put("type", 1);
            } else {
                next.put("year", year + 1);
                next.put("type", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return next;
    }

    /**
     * 上一個學期
     */
    public static JSONObject previousPeriod(JSONObject semester) {
        // Inverse of nextPeriod: {112, 0} gives {111, 1}, and {112, 1} gives {112, 0}.
        int year = semester.optInt("year");
        int type = semester.optInt("type");
        JSONObject previous = new JSONObject();
        try {
            if (type == 0) {
                previous.put("year", year - 1);
                previous.put("type", 1);
            } else {
                previous.put("year", year);
                previous.put("type", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return previous;
    }

    /**
     * 兩個日期之間(含頭尾)的所有學期
     */
    public static List<JSONObject> periodRange(String startDate, String endDate) {
        // Both ends are included: from "202309" to "202403" gives {112, 0} and {112, 1}, and the
        // same date twice gives one entry.
        List<JSONObject> list = new ArrayList<>();
        JSONObject semester = toPeriod(startDate);
        list.add(semester);
        JSONObject last = toPeriod(endDate);
        // Loops until the end semester is reached; if endDate's semester precedes startDate's only
        // the start semester is returned.
        while (semester.optInt("year") < last.optInt("year")
                || (semester.optInt("year") == last.optInt("year") && semester.optInt("type") < last.optInt("type"))) {
            semester = nextPeriod(semester);
            list.add(semester);
        }
        return list;
    }

    /**
     * 學期結束時間(yyyyMMddHHmm)
     */
    public static String periodEnd(JSONObject semester) {
        int year = semester.optInt("year");
        int type = semester.optInt("type");
        // Both term types end in the Gregorian year after the school year's start, which is school
        // year plus 1912: {112, 0} gives "202401312359", and {112, 1} gives "202407312359".
        String s = "" + String.valueOf(year + 1911 + 1);
        return type == 0 ? s + "01312359" : s + "07312359";
    }

    /**
     * 學期開始時間(yyyyMMddHHmm)
     */
    public static String periodStart(JSONObject semester) {
        int year = semester.optInt("year");
        int type = semester.optInt("type");
        // Type 0 starts in August of the school year's own Gregorian year, and type 1 starts in
        // February of the next year: {112, 0} gives "202308010000", and {112, 1} gives
        // "202402010000".
        String s = "" + String.valueOf(year + 1911 + type);
        return type == 0 ? s + "08010000" : s + "02010000";
    }

    /**
     * 日期文字內容不一定是精確的14碼,用此方法將長度不足的部分補0
     */
    private static String padZeros(String src, int length) {
        // Appends zeros only up to the given length; longer input is returned unchanged and
        // callers truncate it themselves.
        StringBuilder sb = new StringBuilder(src);
        while (sb.length() < length) {
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * 將format轉出的時間日期傳給翻譯成幾天前的字眼,超過3天則顯示MM/dd
     */
    public static String relativeTime(String con_time) {

        AppLog.log("DateTools", "con_time = " + con_time);

        // Short timestamps are padded to fourteen digits and long ones are cut, so "202305211430"
        // is read as 14:30:00.
        con_time = DateTools.padZeros(con_time, 14).substring(0, 14);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
        Date nowtime = new Date();
        AppLog.log("DateTools", "nowtime = " + nowtime);
        Date contime;
        try {
            contime = formatter.parse(con_time);
            AppLog.log("DateTools", "contime = " + contime);
            // Seconds from the timestamp to the device clock; a future timestamp gives a negative
            // value and therefore "剛剛".
            int sec = (int) ((nowtime.getTime() - contime.getTime()) / 1000);
            AppLog.log("DateTools", "sec = " + sec);
            // Thresholds cascade using truncated units: under 60 s, under 60 min, under 24 h, then
            // up to 3 days; from 4 days on, the date is shown as MM/dd through format type "33".
            // Example: 7200 s gives "2小時前", and 5 days gives "05/16" for a 20230516 timestamp.
            return (sec < 60) ?
                    "剛剛"
                    : ((sec / 60) < 60) ?
                    (sec / 60) + "分鐘前" :
                    (((sec / 60) / 60) < 24) ?
                            ((sec / 60) / 60) + "小時前" :
                            (((sec / 60) / 60) / 24) < 4 ?
                                    (((sec / 60) / 60) / 24) + "天前"
                                    : formatWithPattern(con_time, false, "33");


        } catch (ParseException pe) {
            pe.printStackTrace();
            return "";
        }
    }

    /**
     * 將傳入時間與目前裝置時間轉換成幾秒、幾分、幾小時、幾天或幾年文字
     */
    public static String elapsedTimeText(String con_time) {

        AppLog.log("DateTools", "con_time = " + con_time);

        // An empty input short-circuits to zero minutes before any parsing.
        if (con_time.isEmpty()) {
            return "0分鐘";
        }

        con_time = DateTools.padZeros(con_time, 14).substring(0, 14);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
        Date nowtime = new Date();
        AppLog.log("DateTools", "nowtime = " + nowtime);
        Date contime;
        try {
            contime = formatter.parse(con_time);
            AppLog.log("DateTools", "contime = " + contime);
            int sec = (int) ((nowtime.getTime() - contime.getTime()) / 1000);
            AppLog.log("DateTools", "sec = " + sec);
            // Months are counted as 30 days and years as twelve such months (360 days), all with
            // truncation: 45 days gives "1個月", and 400 days gives 13 months and so "1年".
            return (sec < 60) ?
                    sec + "秒"
                    : ((sec / 60) < 60) ?
                    (sec / 60) + "分鐘" :
                    (((sec / 60) / 60) < 24) ?
                            ((sec / 60) / 60) + "小時" :
                            (((sec / 60) / 60) / 24) < 30 ?
                                    (((sec / 60) / 60) / 24) + "天"
                                    : (((sec / 60) / 60) / 24) / 30 < 12 ? (((sec / 60) / 60) / 24) / 30 + "個月"
                                    : ((((sec / 60) / 60) / 24) / 30) / 12 + "年";


        } catch (ParseException pe) {
            pe.printStackTrace();
            return "";
        }
    }

    /**
     * 將format轉出的時間日期傳給翻譯成幾天前的字眼
     */
    public static String timeAgo(String con_time) {

        // Same padding and thresholds as elapsedTimeText with a "前" suffix, but without its
        // empty-input check.
        con_time = DateTools.padZeros(con_time, 14).substring(0, 14);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
        Date nowtime = new Date();
        Date contime;
        try {
            contime = formatter.parse(con_time);
            int sec = (int) ((nowtime.getTime() - contime.getTime()) / 1000);
            return (sec < 60) ?
                    "剛剛"
                    : ((sec / 60) < 60) ?
                    (sec / 60) + "分鐘前" :
                    (((sec / 60) / 60) < 24) ?
                            ((sec / 60) / 60) + "小時前" :
                            (((sec / 60) / 60) / 24) < 30 ?
                                    (((sec / 60) / 60) / 24) + "天前"
                                    : (((sec / 60) / 60) / 24) / 30 < 12 ? (((sec / 60) / 60) / 24) / 30 + "個月前"
                                    : ((((sec / 60) / 60) / 24) / 30) / 12 + "年前";


        } catch (ParseException pe) {
            pe.printStackTrace();
            return "";
        }
    }

    public static void showDatePicker(Context ctx, final AlleTextView alleTextView,
                                      final String pattern, final String minDate, boolean selectTime, String initialTime) {

        // The dialog opens on today's date; minDate, when it has at least eight characters, only
        // changes the lower bound set below.
        String init = DateTools.currentTimestamp(8);


        int year = Integer.parseInt(init.substring(0, 4));
        int month = Integer.parseInt(init.substring(4, 6)) - 1;
        int day = Integer.parseInt(init.substring(6, 8));
        if (minDate.length() >= 8)
            init = minDate.substring(0, 8);

        final String sDate = init;

        DatePickerDialog dpd = new DatePickerDialog(ctx,
                DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            // The parameters shadow the outer year, month and day; month arrives 0-based.
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                String yy = String.valueOf(year);
                String mm = String.valueOf(month + 1);
                String dd = String.valueOf(day);

                // Builds yyyyMMdd; the test is month < 9 because month is 0-based, so September
                // (8) becomes "09".
                String s = String.format("%s%s%s", yy,
                        ((month < 9) ? "0" + mm : mm),
                        ((day < 10) ? "0" + dd : dd)
                );

                // With selectTime the date string is chained into the time dialog, which writes
                // the view itself; otherwise the date is written immediately as a ROC-year string
                // through formatPattern.
                if (selectTime) {
                    AppLog.log("DateTools", "dateStr為" + s + ", 開啟TimePicker");
                    showTimePicker(ctx, alleTextView, pattern, initialTime, s);
                } else {
                    String tmp = formatPattern(s, true, pattern);
                    alleTextView.setText(tmp);
                }
            }
        }, year, month, day);


        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            // Parses the lower bound: minDate's first eight characters, or today when minDate is
            // shorter.
            Date dt = formatter.parse(sDate);


            // Dates before the lower bound cannot be picked; if sDate fails to parse, the dialog
            // is not shown at all.
            dpd.getDatePicker().setMinDate(dt.getTime());


            dpd.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static void showTimePicker(Context ctx, final AlleTextView alleTextView,
                                      final String pattern, final String initialTime, final String date) {
        int hr;
        int min;
        // Uses initialTime only when it is exactly four characters (HHmm); otherwise the dialog
        // starts at the current hour and minute.
        if (initialTime.length() == 4) {
            hr = Integer.parseInt(initialTime.substring(0, 2));
            min = Integer.parseInt(initialTime.substring(2, 4));

        } else {
            String ts = DateTools.currentTimestamp(12);
            hr = Integer.parseInt(ts.substring(8, 10));
            min = Integer.parseInt(ts.substring(10, 12));
        }


        TimePickerDialog tpd;
        // The final true selects the 24-hour clock, so hourOfDay is 0 to 23.
        tpd = new TimePickerDialog(ctx, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {


                String hr = String.valueOf(hourOfDay);
                String mi = String.valueOf(minute);
                String s = String.format("%s%s", ((hourOfDay < 10) ? "0" + hr : hr),
                        ((minute < 10) ? "0" + mi : mi)
                );


                // Prefixes the chosen date when one was given, giving yyyyMMddHHmm; a blank date
                // leaves only HHmm.
                s = String.format("%s%s", StringUtil.isBlank(date) ? "" : date, s);


                // formatPattern pads the combined string to fourteen digits and renders it with a
                // ROC year in the caller's pattern.
                String tmp = formatPattern(s, true, pattern);
                alleTextView.setText(tmp);

            }
        }, hr, min, true);


        tpd.show();
    }
}
