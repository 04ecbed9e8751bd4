/*
 * Static helpers for a student health screen. They hold fixed label tables and avatar drawable
 * tables, build JSON notice and question lists, work out grade offsets and account roles, fill
 * body-test and BMI/sight views, load a photo, and set up an MPAndroidChart LineChart. The chart
 * path starts in setupChart, which resets the static zoom factors, gets its line data from
 * buildDataSets, and installs a gesture listener. That listener folds each zoom into scaleX/scaleY
 * and, when the 1.5 threshold is crossed either way, rebuilds the datasets through
 * createChartDataSets with value labels switched on or off. The static scale fields are shared by
 * every chart set up through this class. A lazily created singleton carries a JSON cache and the
 * instance-level title, question and fitness-type lookups.
 */
package app.health;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.PositionStore;
import app.data.StudentStore;

import app.core.AppLog;
import app.core.FloatValueFormatter;
import app.core.SchoolApp;

import app.model.AccountData;
import app.model.AppPushConfig;
import app.model.BaseClassInfo;
import app.model.RoleInfo;
import app.model.StudentInfo;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;

/**
 * 宣告共用資源
 */

public class HealthCommon {
    /**
     * Lazily created singleton, assigned only inside the synchronized getInstance, so concurrent
     * first calls still produce a single instance.
     */
    private static HealthCommon instance = null;

    /**
     * Public label tables kept in a fixed order. final fixes only the array reference, so any
     * caller can still overwrite single elements, and that change would be seen everywhere these
     * tables are read.
     */
    public static final String symptoms[] = {"\u767c\u71d2", "\u6688\u7729", "\u5641\u5fc3\u5614\u5410", "\u982d\u75db", "\u7259\u75db", "\u80c3\u75db", "\u8179\u75db", "\u8179\u7009", "\u7d93\u75db", "\u6c23\u5598", "\u6d41\u9f3b\u8840", "\u75b9\u7662", "\u773c\u75be", "\u5167\u79d1\u5176\u4ed6"};
    public static final String injuryTypes[] = {"\u64e6\u50b7", "\u88c2\u5272\u523a\u50b7", "\u593e\u58d3\u50b7", "\u632b\u649e\u50b7", "\u626d\u50b7", "\u707c\u71d9\u50b7", "\u53ee\u54ac\u50b7", "\u9aa8\u6298", "\u820a\u50b7", "\u5916\u79d1\u5176\u4ed6"};
    public static final String bodyParts[] = {"\u982d", "\u773c", "\u53e3\u8154", "\u984f\u9762", "\u8033\u9f3b\u5589", "\u9838", "\u80f8", "\u8179", "\u80cc", "\u80a9", "\u4e0a\u80a2", "\u8170", "\u4e0b\u80a2", "\u81c0\u90e8", "\u6703\u9670\u90e8"};
    public static final String places[] = {"\u8acb\u9078\u64c7\u5730\u9ede", "\u64cd\u5834", "\u904a\u6232\u904b\u52d5\u5668\u6750", "\u666e\u901a\u6559\u5ba4", "\u5c08\u79d1\u6559\u5ba4", "\u8d70\u5eca", "\u6a13\u68af", "\u5730\u4e0b\u5ba4", "\u9ad4\u80b2\u9928\u6d3b\u52d5\u4e2d\u5fc3", "\u5ec1\u6240", "\u6821\u5916", "\u5176\u4ed6"};
    public static final String handlingTypes[] = {"\u50b7\u79d1\u8655\u7406", "\u51b0\u6577", "\u71b1\u6577", "\u4f11\u606f\u89c0\u5bdf", "\u901a\u77e5\u5bb6\u9577", "\u5bb6\u9577\u5e36\u56de", "\u6821\u65b9\u9001\u91ab", "\u885b\u751f\u6559\u80b2", "\u8655\u7406\u5176\u4ed6"};
    public static final String durations[] = {"\u8acb\u9078\u64c7\u6642\u9593", "5\u5206\u9418", "10\u5206\u9418", "20\u5206\u9418", "30\u5206\u9418", "1\u5c0f\u6642", "2\u5c0f\u6642", "3\u5c0f\u6642", "4\u5c0f\u6642", "5\u5c0f\u6642", "6\u5c0f\u6642", "7\u5c0f\u6642", "8\u5c0f\u6642"};
    /**
     * Six hex colour strings in the #rrggbb form that Color.parseColor accepts.
     */
    public static final String chartColors[] = {"#00c9d1", "#4baed9", "#fc88a7", "#92c472", "#7572c4", "#ff7b40"};



    /**
     * Keys looked up in the per-sex height and weight maps in buildDataSets. Each key yields one
     * height and one weight dataset, and the same index picks the colour from percentileColors.
     * The two arrays must therefore stay the same length (seven each), or the colour lookup
     * overruns.
     */
    private static final String percentileKeys[] = {"pr3", "pr5", "pr15", "pr50", "pr85", "pr95", "pr97"};
    /**
     * Line colours matched by index to percentileKeys. Each entry is used for both the line and
     * its circles in the height dataset and in the weight dataset.
     */
    private static final String percentileColors[] = {"#6d9de4", "#ff8989", "#ffc9a2", "#afe27c", "#e0c6ea", "#ffafbd", "#ffa8f6"};

    /**
     * Nine grade labels, indexed from zero.
     */
    public static final String gradeNames[] = {"\u4e00\u5e74\u7d1a", "\u4e8c\u5e74\u7d1a", "\u4e09\u5e74\u7d1a", "\u56db\u5e74\u7d1a", "\u4e94\u5e74\u7d1a", "\u516d\u5e74\u7d1a", "\u4e03\u5e74\u7d1a", "\u516b\u5e74\u7d1a", "\u4e5d\u5e74\u7d1a"};
    /**
     * Map created empty by the private constructor. Because only one instance is ever built
     * through getInstance, it is effectively shared app-wide. HashMap is not synchronized, so
     * access from several threads needs outside locking.
     */
    public HashMap<String, JSONObject> cache;
    /**
     * Cumulative chart zoom factors, shared by every chart this class configures. setupChart
     * resets them to 1, and the gesture listener multiplies them by each finished zoom and clamps
     * them so they never drop below 1.
     */
    private static float scaleX = 1f;
    private static float scaleY = 1f;

    /**
     * Sixteen avatar drawables, going by resource name: the first eight have glasses and the last
     * eight do not. Within each half come four boy variants and then four girl variants, in thin,
     * regular, fat, fat2 order. The red, yellow and green tables below keep the same slot layout,
     * so one index picks the matching figure in any colour.
     */
    public static final int blueClothes[] = {R.drawable.icon_blue_boy_thin_glasses, R.drawable.icon_blue_boy_glasses, R.drawable.icon_blue_boy_fat_glasses, R.drawable.icon_blue_boy_fat2_glasses, R.drawable.icon_blue_girl_thin_glasses, R.drawable.icon_blue_girl_glasses, R.drawable.icon_blue_girl_fat_glasses, R.drawable.icon_blue_girl_fat2_glasses,
            R.drawable.icon_blue_boy_thin, R.drawable.icon_blue_boy, R.drawable.icon_blue_boy_fat, R.drawable.icon_blue_boy_fat2, R.drawable.icon_blue_girl_thin, R.drawable.icon_blue_girl, R.drawable.icon_blue_girl_fat, R.drawable.icon_blue_girl_fat2};
    public static final int redClothes[] = {R.drawable.icon_red_boy_thin_glasses, R.drawable.icon_red_boy_glasses, R.drawable.icon_red_boy_fat_glasses, R.drawable.icon_red_boy_fat2_glasses, R.drawable.icon_red_girl_thin_glasses, R.drawable.icon_red_girl_glasses, R.drawable.icon_red_girl_fat_glasses, R.drawable.icon_red_girl_fat2_glasses,
            R.drawable.icon_red_boy_thin, R.drawable.icon_red_boy, R.drawable.icon_red_boy_fat, R.drawable.icon_red_boy_fat2, R.drawable.icon_red_girl_thin, R.drawable.icon_red_girl, R.drawable.icon_red_girl_fat, R.drawable.icon_red_girl_fat2};
    public static final int yellowClothes[] = {R.drawable.icon_yellow_boy_thin_glasses, R.drawable.icon_yellow_boy_glasses, R.drawable.icon_yellow_boy_fat_glasses, R.drawable.icon_yellow_boy_fat2_glasses, R.drawable.icon_yellow_girl_thin_glasses, R.drawable.icon_yellow_girl_glasses, R.drawable.icon_yellow_girl_fat_glasses, R.drawable.icon_yellow_girl_fat2_glasses,
            R.drawable.icon_yellow_boy_thin, R.drawable.icon_yellow_boy, R.drawable.icon_yellow_boy_fat, R.drawable.icon_yellow_boy_fat2, R.drawable.icon_yellow_girl_thin, R.drawable.icon_yellow_girl, R.drawable.icon_yellow_girl_fat, R.drawable.icon_yellow_girl_fat2};
    public static final int greenClothes[] = {R.drawable.icon_green_boy_thin_glasses, R.drawable.icon_green_boy_glasses, R.drawable.icon_green_boy_fat_glasses, R.drawable.icon_green_boy_fat2_glasses, R.drawable.icon_green_girl_thin_glasses, R.drawable.icon_green_girl_glasses, R.drawable.icon_green_girl_fat_glasses, R.drawable.icon_green_girl_fat2_glasses,
            R.drawable.icon_green_boy_thin, R.drawable.icon_green_boy, R.drawable.icon_green_boy_fat, R.drawable.icon_green_boy_fat2, R.drawable.icon_green_girl_thin, R.drawable.icon_green_girl, R.drawable.icon_green_girl_fat, R.drawable.icon_green_girl_fat2};

    /**
     * Four title strings, chosen by index in getHealthTitle.
     */
    public static final String healthTitles[] = {"\u5bf6\u8c9di\u5065\u5eb7", "\u5065\u5eb7\u65e5\u8a8c", "\u5065\u5eb7\u7167\u8b77\u7cfb\u7d71", "\u5b78\u751f\u5065\u5eb7\u8b77\u7167"};
    /**
     * Thirteen numeral labels for indices 0 to 12. fillBmiView looks up numerals[gradeid] for any
     * non-zero gradeid, so the grade must stay within 1 to 12 to avoid an
     * ArrayIndexOutOfBoundsException.
     */
    public static final String numerals[] = {"\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341", "\u5341\u4e00", "\u5341\u4e8c"};

    /**
     * Private, so getInstance is the only way to get an instance, and the cache map always exists
     * once it has run.
     */
    private HealthCommon() {
        cache = new HashMap<>();
    }

    /**
     * Package-private accessors for the shared zoom factors. The anonymous gesture listener in
     * setupChart reads and writes the static fields through these.
     */
    static float getScaleX() {
        return scaleX;
    }

    static float getScaleY() {
        return scaleY;
    }

    /**
     * Stores the value as given, with no clamping. The gesture listener enforces the lower bound
     * of 1 itself, straight after multiplying.
     */
    static void setScaleX(float scaleX) {
        HealthCommon.scaleX = scaleX;
    }

    static void setScaleY(float scaleY) {
        HealthCommon.scaleY = scaleY;
    }

    /**
     * 建立圖表資料集
     *
     * @return 圖表資料集
     */
    static ArrayList createChartDataSets(JSONObject object, JSONObject student, JSONArray records, boolean showValue) {
        // Passes all four arguments straight to buildDataSets. The raw ArrayList return type lets
        // the gesture listener hand the result directly to a LineData constructor when it toggles
        // value labels.
        return buildDataSets(object, student, records, showValue);
    }

    /**
     * Looks up class info by the given name in the course cache. When nothing matches it returns a
     * new default BaseClassInfo instead of null, so callers can call getters without a null check.
     */
    public static BaseClassInfo findStudentRecord(Context context, String engname) {
        BaseClassInfo classInfo = CourseCache.getInstance(context).findByName(engname);
        if (classInfo == null) classInfo = new BaseClassInfo();
        return classInfo;
    }

    /**
     * Builds a JSON array of {"idno": ...} objects, one per student listed under the grade code.
     * The code is split into its first character and characters 1 to 2; for example "312" becomes
     * "3" and "12". A grads string shorter than three characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static JSONArray buildIdNoArray(Context context, String grads) {
        JSONArray array = new JSONArray();

        for (StudentInfo item : StudentStore.getInstance(context).listByNames(grads.substring(0, 1), grads.substring(1, 3))) {

            String idno = item.getIdno();
            JSONObject idno_object = new JSONObject();

            // The key is a string literal, so this put has no null-key case to fail on. Even if an
            // exception occurred, the object would still be appended, with no idno field.
            try {
                idno_object.put("idno", idno);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(idno_object);
        }
        return array;
    }

    /**
     * Returns sixteen datasets in a fixed order: height and weight pairs for each of the seven
     * percentile keys, interleaved, and then the student's own height and weight last. The
     * percentile curves come from the reference object and depend on the student's sexid. The
     * student's own points come from records, and are limited to records whose age does not exceed
     * the student's current age.
     */
    private static ArrayList<ILineDataSet> buildDataSets(JSONObject object, JSONObject student, JSONArray records, boolean showValue) {

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        JSONObject height_map;
        JSONObject weight_map;
        // optString returns "" for a missing key, so a student without sexid takes the non-"1"
        // branch, and a missing age makes every later Integer.parseInt(oldage) fail.
        String sexid = student.optString("sexid");
        String oldage = student.optString("age");

        // Only the exact string "1" selects the male maps. Any other value, including empty,
        // selects the female maps.
        if (sexid.equals("1")) {
            // A missing map key falls back to an empty object, so the percentile loop below yields
            // empty datasets rather than failing on a null map.
            if (object.has("male_height_map"))
                height_map = object.optJSONObject("male_height_map");
            else
                height_map = new JSONObject();
            if (object.has("male_weight_map"))
                weight_map = object.optJSONObject("male_weight_map");
            else
                weight_map = new JSONObject();
        } else {
            if (object.has("female_height_map"))
                height_map = object.optJSONObject("female_height_map");
            else
                height_map = new JSONObject();
            if (object.has("female_weight_map"))
                weight_map = object.optJSONObject("female_weight_map");
            else
                weight_map = new JSONObject();
        }

        //身高、體重百分位曲線
        for (int i = 0; i < percentileKeys.length; i++) {

            // Fresh entry lists for each percentile. Entry x is the age and y is the measured
            // value.
            ArrayList<Entry> heightSet = new ArrayList<>();
            ArrayList<Entry> weightSet = new ArrayList<>();
            JSONArray oneheight_date_array;
            JSONArray oneweight_date_array;

            // A percentile key missing from either map gives an empty array, so that curve is
            // still added as an empty dataset and the sixteen-slot order is kept.
            if (height_map.has(percentileKeys[i])) {
                oneheight_date_array = height_map.optJSONArray(percentileKeys[i]);
            } else {
                oneheight_date_array = new JSONArray();
            }
            if (weight_map.has(percentileKeys[i])) {
                oneweight_date_array = weight_map.optJSONArray(percentileKeys[i]);
            } else {
                oneweight_date_array = new JSONArray();
            }
            // Each element is expected to be {"age": "...", "value": "..."} with numeric strings.
            // No catch surrounds these parses, so a non-numeric age or value ends the whole build
            // with a NumberFormatException. The points are not sorted, so they are kept in array
            // order.
            for (int j = 0; j < oneheight_date_array.length(); j++) {

                JSONObject hdate = oneheight_date_array.optJSONObject(j);
                String h_content = hdate.optString("age");
                String h_value = hdate.optString("value");
                // Age becomes the x coordinate and the percentile value the y coordinate. For
                // example {"age":"8","value":"127.3"} becomes Entry(8.0, 127.3).
                heightSet.add(new Entry(Float.parseFloat(h_content), Float.parseFloat(h_value)));
            }
            for (int j = 0; j < oneweight_date_array.length(); j++) {

                JSONObject wdate = oneweight_date_array.optJSONObject(j);
                String w_content = wdate.optString("age");
                String w_value = wdate.optString("value");

                weightSet.add(new Entry(Float.parseFloat(w_content), Float.parseFloat(w_value)));
            }
            // create a dataset and give it a type
            LineDataSet height = new LineDataSet(heightSet, "DataSet height " + (i + 1));
            // Labels differ only by the 1-based percentile position. The legend is disabled in
            // setupChart, so these labels are not shown on screen.
            LineDataSet weight = new LineDataSet(weightSet, "DataSet weight " + (i + 1));

            // The percentile curves are drawn thinner (2 vs 3) with smaller circles (3 vs 4) than
            // the student's own line, so the student's line stands out. showValue turns the
            // per-point value labels on or off.
            height.setLineWidth(2f);
            height.setCircleRadius(3f);
            height.setValueTextSize(7f);
            height.setColor(Color.parseColor(percentileColors[i]));
            height.setCircleColor(Color.parseColor(percentileColors[i]));
            height.setDrawValues(showValue);

            weight.setLineWidth(2f);
            weight.setCircleRadius(3f);
            weight.setValueTextSize(7f);
            weight.setColor(Color.parseColor(percentileColors[i]));
            weight.setCircleColor(Color.parseColor(percentileColors[i]));
            weight.setDrawValues(showValue);

            // Height is added before weight for each percentile, so even slots hold height curves
            // and odd slots hold weight curves.
            dataSets.add(height);
            dataSets.add(weight);
        }
        //自己的身體
        ArrayList<Entry> myheightSet = new ArrayList<>();
        // The student's own points are collected here; each record contributes to both lists or to
        // neither.
        ArrayList<Entry> myweightSet = new ArrayList<>();

        for (int i = 0; i < records.length(); i++) {

            try {
                // Each record carries age as a string and height and weight as numbers. optDouble
                // yields NaN for a missing height or weight, and that NaN is still plotted as the
                // y value.
                JSONObject mydate = records.optJSONObject(i);
                String my_content = mydate.optString("age");
                double my_height = mydate.optDouble("height");
                double my_weight = mydate.optDouble("weight");
                // Records are compared as integers with the student's current age. Ages above it
                // are dropped: with oldage "10", a record at "9" is kept and one at "12" is
                // skipped. A non-integer age such as "9.5", or an empty oldage, throws here; the
                // catch then skips just that record.
                if (Integer.parseInt(my_content) <= Integer.parseInt(oldage)) {
                    myheightSet.add(new Entry(Float.parseFloat(my_content), (float) my_height));
                    myweightSet.add(new Entry(Float.parseFloat(my_content), (float) my_weight));
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

        // Sorted by x because MPAndroidChart expects entries in ascending x order for drawing and
        // value lookup, while records may list ages in any order.
        Collections.sort(myheightSet, new EntryXComparator());
        Collections.sort(myweightSet, new EntryXComparator());

        LineDataSet myheight = new LineDataSet(myheightSet, "DataSet height myself");
        LineDataSet myweight = new LineDataSet(myweightSet, "DataSet weight myself");

        // Thicker line, larger circles with a hole, and a single blue colour mark the student's
        // own height line apart from the percentile curves.
        myheight.setLineWidth(3f);
        myheight.setCircleRadius(4f);
        myheight.setCircleHoleRadius(2f);
        myheight.setValueTextSize(7f);
        myheight.setColor(Color.parseColor("#1b96ff"));
        myheight.setCircleColor(Color.parseColor("#1b96ff"));
        // Rounds the shown value to one decimal place: 35.27 becomes round(352.7) = 353, then 353
        // / 10f = 35.3. A whole value such as 140 prints as "140.0", because String.valueOf of a
        // float always shows a decimal.
        myheight.setValueFormatter(new FloatValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return String.valueOf(Math.round(value * 10) / 10f);
            }
        });
        // Same styling and one-decimal formatting as the height line, applied to the student's
        // weight line.
        myweight.setLineWidth(3f);
        myweight.setCircleRadius(4f);
        myweight.setCircleHoleRadius(2f);
        myweight.setValueTextSize(7f);
        myweight.setColor(Color.parseColor("#1b96ff"));
        myweight.setCircleColor(Color.parseColor("#1b96ff"));
        myweight.setValueFormatter(new FloatValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return String.valueOf(Math.round(value * 10) / 10f);
            }
        });

        // The student's two datasets go last, after the fourteen percentile curves.
        try {
            dataSets.add(myheight);
            dataSets.add(myweight);
        } catch (Exception er) {
            er.printStackTrace();
        }

        return dataSets;
    }

    /**
     * Returns the first of three fixed title strings for which the position store holds a real
     * role. Roles are tried in array order, and the first match wins. If none match, a fixed
     * generic title is returned instead.
     */
    public static String getDirectorTitle(Context context) {
        String title = "";
        String directors[] = {"\u5b78\u52d9\u4e3b\u4efb", "\u6559\u52d9\u4e3b\u4efb", "\u6559\u5c0e\u4e3b\u4efb"};
        // The loop bound 3 matches the length of directors; adding a title means changing both.
        for (int i = 0; i < 3; i++) {
            RoleInfo role = PositionStore.getInstance(context).findByName(directors[i]);
            // A role counts only if it is non-null and differs from a freshly constructed
            // RoleInfo, according to RoleInfo.equals. This check filters out default placeholder
            // roles the store may return.
            if (role != null && !role.equals(new RoleInfo())) {
                title = directors[i];
                break;
            }
        }
        // jsoup's StringUtil.isBlank is true for null, empty or whitespace-only strings, so the
        // fallback title is used whenever no role matched.
        if (StringUtil.isBlank(title))
            title = "\u4e3b\u4efb";
        return title;
    }

    /**
     * The method is synchronized, so the null check and the construction run as one step. Two
     * threads calling this at once still get the same instance.
     */
    public static synchronized HealthCommon getInstance() {
        if (instance == null)
            instance = new HealthCommon();
        return instance;
    }

    /**
     * Builds {"title": ..., "list": [{"index": n, "cnt": ...}]}. A normal result gives one item,
     * taken from string resource health_noti_sight1. An abnormal result gives two items: an inline
     * text at index 1, then that same resource at index 2. The other notice builders in this class
     * return the same structure.
     */
    public static JSONObject buildSightNotice(Context context, boolean normal) {
        JSONArray list = new JSONArray();
        String title = "";

        try {
            // The title is assigned before any put, so if a later put throws, the title survives
            // and the list keeps whatever items were added before the failure.
            if (normal) {
                title = "\u8996\u529b\u7be9\u6aa2\u7121\u7570\u72c0\uff0c\u8acb\u7e7c\u7e8c\u4fdd\u6301\u826f\u597d\u7684\u8996\u529b\u4fdd\u5065\u7fd2\u6163\uff1a";
                JSONObject object1 = new JSONObject();
                object1.put("index", 1);
                object1.put("cnt", context.getString(R.string.health_noti_sight1));
                list.put(object1);
            } else {
                title = "\u8996\u529b\u7be9\u6aa2\u88f8\u8996\u8996\u529b\u4efb\u4e00\u773c\u4f4e\u65bc0.9\u8005\u70ba\u8996\u529b\u4e0d\u826f\uff0c\u9700\u81f3\u773c\u79d1\u91ab\u5e2b\u8655\u63a5\u53d7\u8907\u6aa2\uff0c\u9075\u7167\u91ab\u5e2b\u6307\u793a\u914d\u5408\u77ef\u6cbb\uff0c\u4e26\u5b9a\u671f\u8ffd\u8e64\u6cbb\u7642\uff1a";

                JSONObject object1 = new JSONObject();
                object1.put("index", 1);
                object1.put("cnt", "\u8fd1\u8996\u662f\u75be\u75c5\uff0c\u5982\u672a\u52a0\u4ee5\u63a7\u5236\uff0c\u5bb9\u6613\u9ad8\u5ea6\u8fd1\u8996(\u5ea6\u6578>500\u5ea6)\u3001\u6613\u7522\u751f\u65e9\u5e74\u6027\u767d\u5167\u969c\u3001\u9752\u5149\u773c\u3001\u8996\u7db2\u819c\u525d\u96e2\u53ca\u9ec3\u6591\u75c5\u8b8a\uff0c\u751a\u81f3\u670910%\u6703\u5c0e\u81f4\u5931\u660e\u3002");
                list.put(object1);

                JSONObject object2 = new JSONObject();
                object2.put("index", 2);
                object2.put("cnt", context.getString(R.string.health_noti_sight1));
                list.put(object2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is assembled in a separate try, so title and list keys are present even when
        // item building failed. In that case the title may be "" and the list may be empty or
        // partial.
        JSONObject result = new JSONObject();
        try {
            result.put("title", title);
            result.put("list", list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 年級代碼 a、b、c 分別代表 10、11、12 年級
    public static int calcGradeOffsetA(String myGrade, StudentInfo student) {
        // The base year depends on the student's grade code. A letter code a/b/c, or a number of
        // 10 or more, gives base 10; a number from 7 to 9 gives base 7; anything lower gives base
        // 1. The result is myGrade - entryYear + base; for example myGrade "5", entryYear "3",
        // grade "8" gives 5 - 3 + 7 = 9. The letter checks come first and short-circuit, so
        // parseInt never sees a, b or c. Any other non-numeric grade throws NumberFormatException
        // to the caller.
        int grade = 0;
        if ("a".equalsIgnoreCase(student.getGrade()) || "b".equalsIgnoreCase(student.getGrade()) || "c".equalsIgnoreCase(student.getGrade()) || (Integer.parseInt(student.getGrade()) >= 10)) {
            grade = Integer.parseInt(myGrade) - Integer.parseInt(student.getEntryYear()) + 10;
        } else {
            if (Integer.parseInt(student.getGrade()) >= 7) {
                grade = Integer.parseInt(myGrade) - Integer.parseInt(student.getEntryYear()) + 7;
            } else {
                grade = Integer.parseInt(myGrade) - Integer.parseInt(student.getEntryYear()) + 1;
            }
        }
        return grade;
    }

    /**
     * Subtracts the grade code itself instead of the entry year. Letters a, b and c stand for 10,
     * 11 and 12, so they give myGrade, myGrade - 1 and myGrade - 2. Numeric grades use bases 10, 7
     * or 1 as in calcGradeOffsetA; for example grade "8" with myGrade "9" gives 9 - 8 + 7 = 8.
     * Non-numeric input throws NumberFormatException, since nothing here catches it.
     */
    public static int calcGradeOffsetB(String myGrade, StudentInfo student) {
        int grade = 0;
        if ("a".equalsIgnoreCase(student.getGrade())) {
            grade = Integer.parseInt(myGrade) - 10 + 10;
        } else if ("b".equalsIgnoreCase(student.getGrade())) {
            grade = Integer.parseInt(myGrade) - 11 + 10;
        } else if ("c".equalsIgnoreCase(student.getGrade())) {
            grade = Integer.parseInt(myGrade) - 12 + 10;
        } else {
            if (Integer.parseInt(student.getGrade()) >= 10) {
                grade = Integer.parseInt(myGrade) - Integer.parseInt(student.getGrade()) + 10;
            } else if (Integer.parseInt(student.getGrade()) >= 7) {
                grade = Integer.parseInt(myGrade) - Integer.parseInt(student.getGrade()) + 7;
            } else {
                grade = Integer.parseInt(myGrade) - Integer.parseInt(student.getGrade()) + 1;
            }
        }
        return grade;
    }

    /**
     * Returns the module's auth field parsed as an int. This happens only when the module exists,
     * auth is non-blank, and either the caller is a teacher or SchoolApp.isDismissed(tag) is true;
     * every other case gives 0. Any exception, such as a non-numeric auth, is logged and also
     * gives 0, because value starts at 0 and is only overwritten on success.
     */
    public static int getScoreValue(Context context, String tag, boolean isTeacher) {
        int value = 0;

        try {
            AppPushConfig authModule = ModuleAuthStore.getInstance(context).findByModule(tag);
            boolean conn_enable = SchoolApp.getInstance().isDismissed(tag);
            // A teacher skips the isDismissed check in effect, because the OR makes scan true
            // regardless of conn_enable.
            boolean scan = isTeacher || conn_enable;
            if (authModule != null && !StringUtil.isBlank(authModule.getAuth()) && scan)
                value = Integer.parseInt(authModule.getAuth());
            else
                value = 0;
        } catch (Exception er) {
            er.printStackTrace();
        }
        return value;
    }

    /**
     * Same structure as buildSightNotice. The normal flag picks an inline title, or the
     * health_noti_tooth1 resource when abnormal. The list always holds three fixed tips with
     * indices 1 to 3.
     */
    public static JSONObject buildToothNotice(Context context, boolean normal) {
        JSONArray list = new JSONArray();
        String title = "";
        try {
            if (normal)
                title = "\u53e3\u8154\u7be9\u6aa2\u7121\u7570\u72c0\uff0c\u8acb\u7e7c\u7e8c\u4fdd\u6301\u826f\u597d\u7684\u53e3\u8154\u4fdd\u5065\u7fd2\u6163\uff1a";
            else
                title = context.getString(R.string.health_noti_tooth1);

            JSONObject tooth1 = new JSONObject();
            tooth1.put("index", 1);
            tooth1.put("cnt", "\u6bcf\u5929\u4e09\u9910\u98ef\u5f8c\u53ca\u7761\u524d\u90fd\u9032\u884c\u6f54\u7259\u3002");
            list.put(tooth1);

            JSONObject tooth2 = new JSONObject();
            tooth2.put("index", 2);
            tooth2.put("cnt", "\u6b63\u78ba\u4f7f\u7528\u7259\u7dda\u3002");
            list.put(tooth2);

            JSONObject tooth3 = new JSONObject();
            tooth3.put("index", 3);
            tooth3.put("cnt", "\u5c07\u7259\u9f52\u5237\u4e7e\u6de8\u3002");
            list.put(tooth3);

            // The fourth tip is added only when the app is not the package checked by isNtpcApp,
            // so that build gets a three-item list.
            if (!isNtpcApp(context)) {
                JSONObject tooth4 = new JSONObject();
                tooth4.put("index", 4);
                tooth4.put("cnt", "\u914d\u5408\u542b\u6c1f\u6f31\u53e3\u6c34\u4f7f\u7528\u3002");
                list.put(tooth4);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("title", title);
            result.put("list", list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getSchoolId(Context context) {
        // This returns null unless the role is "sch", a school class id is present, and isClassTeacher()
        // is true.
        if (!AccountRepository.getInstance(context).getAccount().getRole().equals("sch")) return null;
        // The class info is read only after the role check passes. The role is compared by calling
        // equals on the returned value, so getAccount() and getRole() are expected to be non-null
        // here.
        BaseClassInfo classInfo = AccountRepository.getInstance(context).getClassInfo(context);
        if (classInfo == null || StringUtil.isBlank(classInfo.getClassId()) || !AccountRepository.getInstance(context).isClassTeacher())
            return null;
        // Reached only when the class id is non-blank and isClassTeacher() is true; the caller
        // gets the id itself.
        return classInfo.getClassId();
    }

    /**
     * Builds {"title", "subtitle", "list"} for bodyType "normal", "fat" or "thin". Any other
     * string matches no case and returns all three empty. A null bodyType makes the String switch
     * throw NullPointerException, which the catch below absorbs, so the empty result comes back in
     * that case too.
     */
    public static JSONObject buildBodyTypeNotice(Context context, String bodyType) {
        String title = "";
        String subtitle = "";
        JSONArray list = new JSONArray();
        try {
            switch (bodyType) {
                // The normal case has six items with indices 1 to 6 in ascending order. Item 2
                // comes from string resource health_noti_wh1, and the subtitle stays "".
                case "normal":
                    title = "\u9ad4\u4f4d\u9069\u4e2d\uff0c\u8acb\u7e7c\u7e8c\u5354\u52a9\u4fdd\u6301\u826f\u597d\u7684\u751f\u6d3b\u98f2\u98df\u7fd2\u6163\uff1a";
                    JSONObject normal1 = new JSONObject();
                    normal1.put("index", 1);
                    normal1.put("cnt", "\u98f2\u98df\u8981\u5e73\u8861\uff0c\u71df\u990a\u8981\u5e73\u5747\u5206\u914d\u5728\u4e09\u9910\u4e2d\u3002");
                    list.put(normal1);

                    JSONObject normal2 = new JSONObject();
                    normal2.put("index", 2);
                    normal2.put("cnt", context.getString(R.string.health_noti_wh1));
                    list.put(normal2);

                    JSONObject normal3 = new JSONObject();
                    normal3.put("index", 3);
                    normal3.put("cnt", "\u65e9\u9910\u71df\u990a\u5fc5\u9808\u5747\u8861\uff0c\u4e26\u5305\u62ec\u4e00\u4efd\u9ad8\u86cb\u767d\u8cea\u7684\u98df\u7269\u3002");
                    list.put(normal3);

                    JSONObject normal4 = new JSONObject();
                    normal4.put("index", 4);
                    normal4.put("cnt", "\u5b78\u7ae5\u7531\u65bc\u6d3b\u52d5\u91cf\u5927\uff0c\u5b78\u7ae5\u9664\u6b63\u9910\u5916\uff0c\u53ef\u589e\u52a01~2\u6b21\u9ede\u5fc3\u3002");
                    list.put(normal4);

                    JSONObject normal5 = new JSONObject();
                    normal5.put("index", 5);
                    normal5.put("cnt", "\u591a\u559d\u958b\u6c34\u4fc3\u9032\u6b63\u5e38\u6392\u6cc4\uff0c\u7dad\u8b77\u5065\u5eb7\u3002");
                    list.put(normal5);

                    JSONObject normal6 = new JSONObject();
                    normal6.put("index", 6);
                    normal6.put("cnt", "\u6bcf\u5929\u8981\u4f5c\u9069\u91cf\u904b\u52d5\u3002\u4e26\u4e14\u6301\u4e4b\u4ee5\u6046\u3002");
                    list.put(normal6);

                    break;
                // Overweight advice: a subtitle plus five items inserted with indices 8, 5, 2, 1,
                // 0, in that order. Each item carries the boolean key "85210", which is those five
                // indices written side by side. Consumers get the list in this descending
                // insertion order, not sorted by index.
                case "fat":
                    subtitle = "\u5929\u5929\u5403\u512a\u8cea\u65e9\u9910(\u6e1b\u5c11\u542b\u7cd6\u98f2\u6599\u3001\u5408\u6210\u679c\u6c41\u3001\u8abf\u5473\u4e73\u3001\u6cb9\u70b8\u98df\u7269\u53ca\u91ac\u6599)\u3002";
                    title = "\u9ad4\u4f4d\u904e\u91cd\u6216\u8d85\u91cd\uff0c\u63d0\u9192\u60a8\u6aa2\u8996\u4e26\u505a\u5230\u4e0b\u5217\u4e8b\u9805\uff1a";

                    JSONObject heavy8 = new JSONObject();
                    heavy8.put("index", 8);
                    heavy8.put("85210", true);
                    heavy8.put("cnt", "\u5929\u5929\u7761\u8db38\u5c0f\u6642\uff08\u6bcf\u665a10\u9ede\u524d\u5165\u7761\uff09\u3002");
                    list.put(heavy8);

                    JSONObject heavy5 = new JSONObject();
                    heavy5.put("index", 5);
                    heavy5.put("85210", true);
                    heavy5.put("cnt", "\u5929\u5929\u54035\u500b\u81ea\u5df1\u62f3\u982d\u5927\u5c0f\u7684\u852c\u679c(3\u4efd\u852c\u83dc2\u4efd\u6c34\u679c)\u3002");
                    list.put(heavy5);

                    JSONObject heavy2 = new JSONObject();
                    heavy2.put("index", 2);
                    heavy2.put("85210", true);
                    heavy2.put("cnt", "3C\u7522\u54c1\u4f7f\u7528\u6642\u9593\u6bcf\u5929\u5c11\u65bc2\u5c0f\u6642(\u570b\u5c0f1\u5c0f\u6642)\u3002");
                    list.put(heavy2);

                    JSONObject heavy1 = new JSONObject();
                    heavy1.put("index", 1);
                    heavy1.put("85210", true);
                    heavy1.put("cnt", "\u4e00\u5929\u7d2f\u7a4d60\u5206\u9418\u4ee5\u4e0a\u7684\u904b\u52d5\u3002");
                    list.put(heavy1);

                    JSONObject heavy0 = new JSONObject();
                    heavy0.put("index", 0);
                    heavy0.put("85210", true);
                    heavy0.put("cnt", "\u5929\u5929\u559d\u8db31500c.c.\uff08\u621630c.c.\u4e58\u4ee5\u9ad4\u91cd\u516c\u65a4\u6578\uff09\u7684\u767d\u958b\u6c34\u3002");
                    list.put(heavy0);
                    break;
                // Underweight advice has the same subtitle and the same index sequence 8, 5, 2, 1,
                // 0 with the "85210" flag. Only the item at index 1 has different text from the
                // fat case.
                case "thin":
                    subtitle = "\u5929\u5929\u5403\u512a\u8cea\u65e9\u9910(\u6e1b\u5c11\u542b\u7cd6\u98f2\u6599\u3001\u5408\u6210\u679c\u6c41\u3001\u8abf\u5473\u4e73\u3001\u6cb9\u70b8\u98df\u7269\u53ca\u91ac\u6599)\u3002";

                    title = "\u9ad4\u4f4d\u904e\u8f15\uff0c\u63d0\u9192\u60a8\u6aa2\u8996\u4e26\u505a\u5230\u4e0b\u5217\u4e8b\u9805\uff1a";

                    JSONObject thin8 = new JSONObject();
                    thin8.put("index", 8);
                    thin8.put("85210", true);
                    thin8.put("cnt", "\u5929\u5929\u7761\u8db38\u5c0f\u6642\uff08\u6bcf\u665a10\u9ede\u524d\u5165\u7761\uff09\u3002");
                    list.put(thin8);

                    JSONObject thin5 = new JSONObject();
                    thin5.put("index", 5);
                    thin5.put("85210", true);
                    thin5.put("cnt", "\u5929\u5929\u54035\u500b\u81ea\u5df1\u62f3\u982d\u5927\u5c0f\u7684\u852c\u679c(3\u4efd\u852c\u83dc2\u4efd\u6c34\u679c)\u3002");
                    list.put(thin5);

                    JSONObject thin2 = new JSONObject();
                    thin2.put("index", 2);
                    thin2.put("85210", true);
                    thin2.put("cnt", "3C\u7522\u54c1\u4f7f\u7528\u6642\u9593\u6bcf\u5929\u5c11\u65bc2\u5c0f\u6642(\u570b\u5c0f1\u5c0f\u6642)\u3002");
                    list.put(thin2);

                    JSONObject thin1 = new JSONObject();
                    thin1.put("index", 1);
                    thin1.put("85210", true);
                    thin1.put("cnt", "\u4e00\u9031\u7d2f\u7a4d210\u5206\u9418\u7684\u6236\u5916\u904b\u52d5(\u5929\u5929\u904b\u52d530\u5206\u9418)\u3002");
                    list.put(thin1);

                    JSONObject thin0 = new JSONObject();
                    thin0.put("index", 0);
                    thin0.put("85210", true);
                    thin0.put("cnt", "\u5929\u5929\u559d\u8db31500c.c.\uff08\u621630c.c.\u4e58\u4ee5\u9ad4\u91cd\u516c\u65a4\u6578\uff09\u7684\u767d\u958b\u6c34\u3002");
                    list.put(thin0);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built in its own try, so the three keys exist even when the switch failed and the values
        // are still empty strings or an empty array.
        JSONObject result = new JSONObject();
        try {
            result.put("title", title);
            result.put("subtitle", subtitle);
            result.put("list", list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same gates as getSchoolId: role "sch", non-null class info and a non-blank class
     * id. Unlike getSchoolId it does not call isClassTeacher(); instead it checks whether the
     * account's position name contains either of two fixed keywords. Any failed gate returns
     * false.
     */
    public static boolean isTeacher(Context context) {
        AccountData accountData = AccountRepository.getInstance(context).getAccount();
        if (!accountData.getRole().equals("sch")) return false;
        BaseClassInfo classInfo = AccountRepository.getInstance(context).getClassInfo(context);
        if (classInfo == null) return false;
        if (StringUtil.isBlank(classInfo.getClassId()))
            return false;
        return (accountData.getPosname().contains("\u5c0e\u5e2b") || accountData.getPosname().contains("\u7d1a\u4efb"));
    }

    /**
     * Compares the running app's package name with one fixed id. buildToothNotice and
     * getHealthTitle use this to vary their output per build.
     */
    public static boolean isNtpcApp(Context context) {
        return context.getPackageName().equals("tw.com.ischool.ntpc");
    }

    /**
     * 體能檢查
     */
    public static void fillBodyTest(Context context, LayoutInflater inflater, JSONObject object, LinearLayout view, StudentInfo student) {
        // Fills the body-test block: clears the item container, then inflates one row per test in
        // the object's "list" array. The test name, a formatted record with smaller unit text, and
        // a coloured degree label with a guideline position are filled in.
        AlleTextView tv_seyear = view.findViewById(R.id.tv_seyear);
        LinearLayout itemlayout = view.findViewById(R.id.linearLayout);
        String name = "";
        String unit = "";
        String degree = "";
        String grade = "";
        AppLog.debug("StdHealthCommon", "object = " + object);
        String seyear = object.optString("seyear");
        String sesem = object.optString("sesem");
        // Without a "list" key the loop runs zero times, so the container is just cleared.
        JSONArray list = new JSONArray();
        if (object.has("list"))
            list = object.optJSONArray("list");
        // Four unit suffixes, each with a leading space. Index 0 and index 1 are appended directly
        // for three name keywords, while indices 2 and 3 build the minutes-seconds form for every
        // other test.
        String units[] = {" \u516c\u5206", " \u6b21", " \u5206", " \u79d2"};
        // getDimension returns pixels as a float; the cast truncates it for AbsoluteSizeSpan,
        // which takes pixels by default.
        int fontSize = (int) context.getResources().getDimension(R.dimen.text_size_small_conent2);
        // Clearing first keeps repeated calls on the same view from stacking duplicate rows.
        itemlayout.removeAllViews();

        for (int i = 0; i < list.length(); i++) {
            // Inflating with a null parent means the row root's own layout_* attributes are
            // ignored; addView later applies the container's default layout params.
            LinearLayout sub = (LinearLayout) inflater.inflate(R.layout.item_health_block_bodytest_sub, null);
            TextView name_view = sub.findViewById(R.id.tv_testname);
            TextView unit_view = sub.findViewById(R.id.tv_grade);

            Guideline guideline = sub.findViewById(R.id.guideline);
            AlleTextView deg_view = sub.findViewById(R.id.tv_level);
            JSONObject test = list.optJSONObject(i);
            name = test.optString("testname");
            // The record defaults to "0" when absent, so a missing time turns into a zero
            // minutes-and-seconds value and is never left empty.
            unit = test.optString("record", "0");
            String masters = test.optString("unit");
            degree = test.optString("degree");
            grade = test.optString("grade", "0");

            name_view.setText(name);
            // Keyword checks run in a fixed order, the same order as getFitnessType. The first two
            // keywords get units[0], the third gets units[1], and everything else is read as whole
            // seconds. For example, "95" becomes 95 / 60 = 1 and 95 % 60 = 35, giving 1, units[2],
            // 35, units[3]. A seconds value under 10 is zero-padded, so 65 gives "05".
            if (name.contains("\u5750\u59ff")) {
                unit += units[0];
            } else if (name.contains("\u8df3\u9060")) {
                unit += units[0];
            } else if (name.contains("\u4ef0\u81e5")) {
                unit += units[1];
            } else {
                try {
                    int min = Integer.parseInt(unit) / 60;
                    int sec = Integer.parseInt(unit) % 60;
                    unit = String.format("%s%s%s%s", min, units[2], sec < 10 ? "0" + sec : sec, units[3]);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            // Every unit suffix found in the text is set to the smaller font size and normal
            // style, so only the numbers keep the row's own styling. indexOf marks only the first
            // place each suffix appears; in the time format each of the two suffixes appears once.
            SpannableString span = new SpannableString(unit);
            for (int j = 0; j < units.length; j++) {
                if (unit.contains(units[j])) {
                    int start = unit.indexOf(units[j]);
                    span.setSpan(new AbsoluteSizeSpan(fontSize), start, start + units[j].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    span.setSpan(new StyleSpan(Typeface.NORMAL), start, start + units[j].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            unit_view.setText(span);
            // Five known degree strings map to a text colour and a guideline percent of 0, 0.2,
            // 0.4, 0.6 or 0.8, in rising order. An unknown degree leaves the inflated colour and
            // guideline unchanged, but its text is still shown.
            if (degree.equals("\u672a\u901a\u904e")) {
                deg_view.setTextColor(Color.parseColor("#fdcea9"));

                guideline.setGuidelinePercent(0f);
            } else if (degree.equals("\u4e2d\u7b49\u4ee5\u4e0a")) {
                deg_view.setTextColor(Color.parseColor("#fdcea9"));

                guideline.setGuidelinePercent(0.2f);
            } else if (degree.equals("\u9285\u724c")) {
                deg_view.setTextColor(Color.parseColor("#faf27c"));

                guideline.setGuidelinePercent(0.4f);
            } else if (degree.equals("\u9280\u724c")) {
                deg_view.setTextColor(Color.parseColor("#dfffb4"));

                guideline.setGuidelinePercent(0.6f);
            } else if (degree.equals("\u91d1\u724c")) {
                deg_view.setTextColor(Color.parseColor("#dfffb4"));

                guideline.setGuidelinePercent(0.8f);
            }
            deg_view.setText(degree);
            itemlayout.addView(sub);
        }
    }

    /**
     * The first parameter is a Context despite its name. The method hides the delete icon, loads
     * the photo into the view's image, and makes a tap open the same URL full-screen. It returns
     * the same view that was passed in.
     */
    public static View loadPhoto(Context mView, View view, String photo) {

        ImageView img_photo = view.findViewById(R.id.img_photo);
        ImageView img_close = view.findViewById(R.id.img_delete);
        img_close.setVisibility(View.GONE);

        // The photo path is appended to the server base URL to form the URL. The same URL is opened
        // in the full-screen dialog.
        String photoUrl = SchoolApp.getInstance().getTargetUrlBase().concat(photo);

        // Glide.with(context) ties the load to that context's lifecycle. If the load fails,
        // icon_picture is shown in place of the photo.
        RequestBuilder<Drawable> builder = Glide.with(mView).load(photoUrl).error(R.drawable.icon_picture);
        builder.into(img_photo);

        img_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photoUrl is effectively final, so the click listener captures the exact URL
                // loaded above.
                FullScreenPicDialog dialog = new FullScreenPicDialog(mView, photoUrl);
                dialog.show();
            }
        });
        return view;
    }

    /**
     * Each call resets the shared zoom factors to 1, so zoom from an earlier chart does not affect
     * this one's label threshold. It then applies fixed styling, installs the gesture listener,
     * and sets the initial data with value labels off.
     */
    public static void setupChart(JSONObject object, JSONObject student, JSONArray records, LineChart chart) {
        scaleX = scaleY = 1f;
        chart.setNoDataText("\u6c92\u6709\u6578\u64da\u8cc7\u6599");
        chart.setBackgroundColor(Color.WHITE);

        chart.getDescription().setEnabled(false);

        chart.setDrawGridBackground(false);

        chart.setTouchEnabled(true);

        // In MPAndroidChart, a tap highlights a point only if it lies within this distance, in dp,
        // of the touch.
        chart.setMaxHighlightDistance(10);

        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        // Double-tap zoom is turned off, so pinch and drag zoom are the only zoom gestures the
        // listener sees.
        chart.setDoubleTapToZoomEnabled(false);

        chart.setDrawBorders(false);

        // MPAndroidChart hides value labels once more entries than this count are visible. The
        // high limit lets showValue alone decide whether labels are drawn.
        chart.setMaxVisibleValueCount(10000);

        chart.setPinchZoom(false);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();

        rightAxis.setEnabled(false);

        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#6895fa"));
        xAxis.setAxisLineColor(Color.parseColor("#6895fa"));
        xAxis.setGridColor(Color.parseColor("#94a0bc"));

        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setTextColor(Color.parseColor("#818181"));
        // The left axis top is fixed at 180, so values above it fall outside the drawn range no
        // matter what the data holds.
        leftAxis.setAxisMaximum(180f);

        // Holds per-gesture scale factors and the current label state. showValue starts false to
        // match the initial data built at the end of setupChart.
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            float lastScaleX = 1f, lastScaleY = 1f;
            boolean showValue = false;

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Matches any gesture whose enum name contains "zoom" (X, Y or pinch zoom). The
                // last factors reset to 1, so a zoom that reports no scale events multiplies the
                // cumulative zoom by 1.
                if (lastPerformedGesture.toString().toLowerCase().contains("zoom")) {
                    lastScaleX = 1f;
                    lastScaleY = 1f;
                }
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // The cumulative zoom is multiplied by the last factor from onChartScale and then
                // clamped to at least 1. For example, 1.2 × 1.5 = 1.8, which crosses 1.5 and turns
                // labels on. A later 0.5 gives 0.9, which clamps to 1 and turns labels off.
                if (lastPerformedGesture.toString().toLowerCase().contains("zoom")) {
                    setScaleX(getScaleX() * lastScaleX);
                    setScaleY(getScaleY() * lastScaleY);
                    if (getScaleX() < 1f)
                        setScaleX(1f);
                    if (getScaleY() < 1f)
                        setScaleY(1f);
                    AppLog.debug("StdHealthCommon", "scale_x = " + getScaleX() + ", scale_y = " + getScaleY());
                    // The datasets are rebuilt only when the above-1.5 test disagrees with the
                    // current label state, so ordinary zooms that stay on one side of the
                    // threshold do not rebuild the data.
                    if (showValue != (getScaleX() > 1.5 || getScaleY() > 1.5)) {
                        showValue = !showValue;
                        // Rebuilds from the same captured object, student and records, so the new
                        // data matches the original apart from the value labels.
                        LineData data = new LineData(createChartDataSets(object, student, records, showValue));
                        chart.setData(data);
                        chart.invalidate();
                    }
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            // Keeps only the latest factors reported during the gesture; onChartGestureEnd applies
            // them once.
            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                lastScaleX = scaleX;
                lastScaleY = scaleY;
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }

        });


        // The initial data has labels off, matching the listener's starting showValue of false.
        LineData data = new LineData(buildDataSets(object, student, records, false));
        chart.setData(data);

        chart.invalidate();
    }

    /**
     * Fills the BMI and sight card from object's "gradeid", "sem", "wh" and "sight". Type 1
     * reveals the semester label and type 2 reveals the sight block; any other type leaves those
     * views as laid out.
     */
    public static void fillBmiView(Context context, JSONObject object, LinearLayout view, int type) {
        AlleTextView tv_seyear = view.findViewById(R.id.tv_seyear);
        TextView tv_height = (AlleTextView) view.findViewById(R.id.tv_height);
        TextView tv_bmi = (AlleTextView) view.findViewById(R.id.tv_bmi);
        TextView tv_weight = (AlleTextView) view.findViewById(R.id.tv_weight);
        AlleTextView title_normal = view.findViewById(R.id.tv_title_normal_range);
        AlleTextView tv_normal = view.findViewById(R.id.tv_normal_range);

        LinearLayout normal_layout = (LinearLayout) view.findViewById(R.id.linear_bmi_chart);
        Guideline guideline_start = view.findViewById(R.id.guideline_normal_start);
        Guideline guideline_end = view.findViewById(R.id.guideline_normal_end);
        Guideline guideline_middle1 = view.findViewById(R.id.guideline_bmi_myself);
        Guideline guideline_middle2 = view.findViewById(R.id.guideline_bmi_myself2);
        TextView tv_chart_center = (AlleTextView) view.findViewById(R.id.tv_bmi_myself);
        TextView tv_chart_start = (AlleTextView) view.findViewById(R.id.tv_bmi_normal_start);
        TextView tv_chart_end = (AlleTextView) view.findViewById(R.id.tv_bmi_normal_end);

        LinearLayout sight_layout = (LinearLayout) view.findViewById(R.id.linear_sight);
        TextView tv_sight = view.findViewById(R.id.tv_sight);
        TextView tv_sight_title = view.findViewById(R.id.tv_sight_status);

        if (type == 1)
            tv_seyear.setVisibility(View.VISIBLE);
        else if (type == 2) {
            sight_layout.setVisibility(View.VISIBLE);
        }

        // A missing gradeid reads as 0, which selects the measure-date label below instead of the
        // grade and semester label.
        int grade = object.optInt("gradeid");
        String sem = object.optString("sem");
        JSONObject wh = new JSONObject();
        JSONObject sight = new JSONObject();
        if (object.has("wh"))
            wh = object.optJSONObject("wh");
        if (object.has("sight"))
            sight = object.optJSONObject("sight");
        // A height or weight of exactly -9 is shown as a fixed label in place of the number. A
        // negative bmi2 is likewise shown as a label.
        double height = wh.optDouble("height", 0);
        double weight = wh.optDouble("weight", 0);
        double bmi = wh.optDouble("bmi2", 0);
        // The BMI category text has one fixed substring removed before display. An absent name
        // gives "", and the colour span below then covers only the end of the string.
        String bmi_title = wh.optString("bmi_id_name").replace("\u9ad4\u91cd", "");
        double normal_start = wh.optDouble("bmi_hd_start", 0);
        double normal_end = wh.optDouble("bmi_hd_end", 0);
        String measure_date = wh.optString("date1");
        // Both eyes default to "0" when missing. When both are "0", the sight block shows the
        // empty left/right line with the not-measured status.
        String sight0l2 = sight.optString("sight0l2", "0");
        String sight0r2 = sight.optString("sight0r2", "0");
        int qenear = sight.optInt("enear");
        int qefar = sight.optInt("efar");
        int qesan = sight.optInt("esan");
        int qeweak = sight.optInt("eweak");

        if (grade != 0) {
            // The grade label is numerals[grade], followed by one of two semester words: sem "1"
            // picks the first, and any other value picks the second.
            String txt = String.format("%s\u5e74\u7d1a %s\u5b78\u671f", HealthCommon.numerals[grade], sem.equals("1") ? "\u4e0a" : "\u4e0b");
            tv_seyear.setText(txt);
        } else {
            if (!StringUtil.isBlank(measure_date)) {
                // Without a grade, the measurement date is reformatted to yyyy/MM/dd. A blank date
                // leaves the label empty.
                String txt = String.format("\u91cf\u6e2c\u65e5\u671f %s", DateTools.formatPattern(measure_date, true, "yyyy/MM/dd"));
                tv_seyear.setText(txt);
            } else
                tv_seyear.setText("");
        }

        // %s on a double prints Double.toString, so 152 shows as "152.0cm".
        tv_height.setText((height == -9 ? "\u672a\u6e2c\u91cf" : String.format("%scm", height)));
        tv_weight.setText((weight == -9 ? "\u672a\u6e2c\u91cf" : String.format("%sKg", weight)));

        // The text is "<bmi> <category>", and the category part is coloured from its first
        // position to the end. For example, 18.5 with a category string C gives "18.5 C", with the
        // span starting at index 5.
        String str = String.format("%s %s", bmi, bmi_title);
        SpannableString spanable = new SpannableString(str);
        int iStart = str.indexOf(bmi_title);

        spanable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffb2b2")), iStart, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        tv_bmi.setText((bmi < 0 ? "\u672a\u6e2c\u91cf" : spanable));

        // With both normal bounds at 0 the range title, value and bar are hidden. Otherwise
        // positions are value / 35, so the bar spans BMI 0 to 35. For example, bounds 14.5 to 19.8
        // become 0.414 and 0.566, and a BMI of 21 becomes 0.6.
        if((normal_start ==0) && (normal_end ==0)) {
            title_normal.setVisibility(View.GONE);
            tv_normal.setVisibility(View.GONE);
            normal_layout.setVisibility(View.GONE);
        }else {
            float bmi_in_center = (float) bmi;
            bmi_in_center = bmi_in_center / 35;

            tv_normal.setText(String.format("%s-%s", normal_start, normal_end));
            guideline_start.setGuidelinePercent((float) normal_start / 35);
            guideline_end.setGuidelinePercent((float) normal_end / 35);
            guideline_middle1.setGuidelinePercent(bmi_in_center);
            // The exact marker guideline is left unclamped, but the label guideline is kept within
            // 0.08 to 0.92. For example, a BMI of 2 gives 0.057, so the label sits at 0.08 while
            // the marker stays at the true point.
            if (bmi_in_center < 0.08)
                guideline_middle2.setGuidelinePercent(0.08f);
            else if (bmi_in_center > 0.92)
                guideline_middle2.setGuidelinePercent(0.92f);
            else
                guideline_middle2.setGuidelinePercent(bmi_in_center);
        }

        // The bound texts are set even when the range bar is hidden, so the views always hold the
        // current values.
        tv_chart_start.setText(String.valueOf(normal_start));
        tv_chart_end.setText(String.valueOf(normal_end));

        tv_chart_center.setText((bmi < 0 ? "" : String.valueOf(bmi)));

        if (sight0l2.equals("0") && sight0r2.equals("0")) {
            tv_sight.setText("\u5de6   \u53f3 ");
            tv_sight_title.setText("\u5c1a\u672a\u91cf\u6e2c");
        } else {
            String str_left = "";
            // Three sentinel values map to display text: -0.7 and -0.9 become fixed labels, and
            // -0.1 becomes "<0.1". Any other value is shown exactly as stored. The right eye uses
            // the same mapping.
            if (sight0l2.equals("-0.7"))
                str_left = "\u914d\u6234\u89d2\u819c\u5851\u578b\u7247";
            else if (sight0l2.equals("-0.9"))
                str_left = "\u7121\u6cd5\u6e2c\u91cf";
            else if (sight0l2.equals("-0.1"))
                str_left = "<0.1";
            else
                str_left = sight0l2;

            String str_right = "";
            if (sight0r2.equals("-0.7"))
                str_right = "\u914d\u6234\u89d2\u819c\u5851\u578b\u7247";
            else if (sight0r2.equals("-0.9"))
                str_right = "\u7121\u6cd5\u6e2c\u91cf";
            else if (sight0r2.equals("-0.1"))
                str_right = "<0.1";
            else
                str_right = sight0r2;

            // A line break goes between the left and right values whenever either side became one
            // of the two text labels, so long labels do not share a line.
            String sightText = String.format("\u5de6 %s  %s\u53f3 %s", str_left, (str_left.equals("\u914d\u6234\u89d2\u819c\u5851\u578b\u7247") || str_left.equals("\u7121\u6cd5\u6e2c\u91cf") || str_right.equals("\u914d\u6234\u89d2\u819c\u5851\u578b\u7247") || str_right.equals("\u7121\u6cd5\u6e2c\u91cf")) ? "\n" : "", str_right);

            SpannableString span = new SpannableString(sightText);
            // The right value is searched for starting after the left value. When both eyes read
            // the same, for example "0.8" and "0.8", the second bold span then falls on the
            // right-hand number instead of bolding the left one twice.
            int first = sightText.indexOf(str_left) + str_left.length();

            span.setSpan(new StyleSpan(Typeface.BOLD), sightText.indexOf(str_left), first, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), sightText.indexOf(str_right, first), sightText.indexOf(str_right, first) + str_right.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod is set, but the span here holds only bold styles.
            tv_sight.setMovementMethod(LinkMovementMethod.getInstance());
            tv_sight.setText(span);

            // Each flag equal to 1 appends a one-character separator plus its condition label.
            // substring(1) then drops the leading separator, so two flags read "A<sep>B".
            String title = "";
            if (qenear == 1)
                title += "\u3001\u8fd1\u8996";
            if (qefar == 1)
                title += "\u3001\u9060\u8996";
            if (qesan == 1)
                title += "\u3001\u6563\u5149";
            if (qeweak == 1)
                title += "\u3001\u5f31\u8996";

            // With no flags set, both eyes default to 0.9 and are parsed. A parse failure keeps
            // 0.9 for that eye and for any eye not yet parsed. Both eyes at -0.9 clear the status.
            // An eye in [-0.7, 0.9) marks an abnormal status, and anything else counts as normal.
            // For example, left 0.5 and right 1.0 give abnormal; left 1.2 and right -0.9 give
            // normal, since -0.9 is below -0.7.
            if (title.equals("")) {
                float left = 0.9f;
                float right = 0.9f;
                try {
                    left = Float.parseFloat(sight0l2);
                    right = Float.parseFloat(sight0r2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (left == -0.9f && right == -0.9f) {
                    tv_sight_title.setText("");
                } else if ((0.9f > left && left >= -0.7f) || (0.9f > right && right >= -0.7f)) {
                    tv_sight_title.setText("\u8996\u529b\u7570\u5e38");
                } else {
                    tv_sight_title.setText("\u8996\u529b\u6b63\u5e38");
                }
            } else {
                tv_sight_title.setText(title.substring(1));
            }
        }
    }

    /**
     * Checks run in priority order: the isNtpcApp package first, then two other fixed package
     * names, and only after that the isTeacher flag. The first match picks the healthTitles index.
     */
    public String  getHealthTitle(Context context, boolean isTeacher) {
        if (isNtpcApp(context))
            return healthTitles[0];
        else if ((context.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp"))||( context.getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")))
            return healthTitles[1];
        else if (isTeacher)
            return healthTitles[2];
        else
            return healthTitles[3];
    }

    /**
     * Returns a new list of {"id", "question", "answer"} objects for "sight", "tooth" or "health",
     * each with sixteen entries and ids 1 to 16. Any other type gives an empty list. A null type
     * makes the String switch throw NullPointerException; this catch takes only JSONException, so
     * it goes to the caller.
     */
    public List<JSONObject> getQuestions(String type) {
        List<JSONObject> list = new ArrayList<>();
        try {
            switch (type) {
                case "sight":
                // Each item is a fresh object added in id order, so the list position is always id
                // - 1.
                JSONObject sight1 = new JSONObject();
                sight1.put("id", 1);
                sight1.put("question", "\u7576\u6536\u5230\u5b78\u6821\u767c\u7684\u8996\u529b\u8907\u6aa2\u901a\u77e5\u55ae\u6642\u61c9\u8a72\u5982\u4f55\u8655\u7406\uff1f");
                sight1.put("answer", "1.\u8acb\u81f3\u6709\u9032\u884c\u776b\u72c0\u808c\u9ebb\u75fa\u6563\u77b3\u6aa2\u67e5\u4e4b\u91ab\u7642\u9662\u6240\u9032\u884c\u8a3a\u6cbb\uff0c\u82e5\u8996\u529b\u51fa\u73fe\u554f\u984c\uff0c\u8acb\u9075\u91ab\u56d1\u5b9a\u671f\u56de\u8a3a\u3002\n2.\u5b9a\u671f\u56de\u8a3a\u8005\uff0c\u5229\u7528\u5bd2\u6691\u5047\u6642\u65bc\u91ab\u7642\u9662\u6240\u5b8c\u6210\u4e4b\u56de\u8a3a\u55ae\u53ef\u4f5c\u70ba\u958b\u5b78\u5f8c\u4e4b\u901a\u77e5\u55ae\u56de\u689d\u3002");
                list.add(sight1);

                JSONObject sight2 = new JSONObject();
                sight2.put("id", 2);
                sight2.put("question", "\u5b78\u7ae5\u8996\u529b\u4fdd\u5065\u8b77\u773c\u65b9\u6848\u7684\u5167\u5bb9\u662f\u751a\u9ebc?");
                sight2.put("answer", "\u570b\u5c0f1\u81f36\u5e74\u7d1a\u5b78\u7ae5\u5bb6\u9577\u53ef\u9015\u81f3\u672c\u5e02\u5408\u7d04\u91ab\u7642\u9662\u6240\u7d22\u53d6\u4e26\u586b\u5beb\u5bb6\u9577\u901a\u77e5\u53ca\u540c\u610f\u66f8\u5f8c\uff0c\u5373\u53ef\u9032\u884c\u6bcf\u5e741\u6b21\u514d\u8cbb\u8996\u529b\u6aa2\u67e5\u3002");
                list.add(sight2);

                JSONObject sight3 = new JSONObject();
                sight3.put("id", 3);
                sight3.put("question", "\u70ba\u4f55\u6bcf\u534a\u5e74\u9808\u5b9a\u671f\u5230\u91ab\u7642\u9662\u6240\u505a\u8996\u529b\u6aa2\u67e5\uff1f");
                sight3.put("answer", "1.\u5b78\u6821\u5065\u5eb7\u4e2d\u5fc3\u8996\u529b\u6aa2\u67e5\u5c6c\u521d\u6b65\u7be9\u6aa2\uff0c\u7be9\u6aa2\u6709\u7570\u5e38\u8005\u4ecd\u9700\u81f3\u773c\u79d1\u8907\u8a3a\uff0c\u7531\u91ab\u5e2b\u9032\u884c\u776b\u72c0\u808c\u9ebb\u75fa\u4e4b\u6563\u77b3\u6aa2\u67e5\u624d\u80fd\u77e5\u9053\u8fd1\u8996\u3001\u6563\u5149\u3001\u9060\u8996\u4e4b\u771f\u6b63\u5ea6\u6578\uff0c\u53ca\u65e9\u9810\u9632\u3001\u77ef\u6b63\u3001\u6cbb\u7642\u3002\n2.\u56fa\u5b9a\u534a\u5e74\u8ffd\u8e64\u8996\u529b\uff0c\u767c\u73fe\u8fd1\u8996\u4ee5\u5f8c\u66f4\u8981\u5b9a\u6642\u56de\u8a3a\uff0c\u914d\u5408\u773c\u79d1\u91ab\u5e2b\u6cbb\u7642\uff0c\u907f\u514d\u9032\u5c55\u6210\u70ba\u9ad8\u5ea6\u8fd1\u8996\u3002\n3.\u7be9\u6aa2\u7121\u7570\u5e38\u7684\u5b78\u7ae5\uff0c\u5efa\u8b70\u6bcf\u534a\u5e74\u6563\u77b3\uff0c\u6aa2\u67e5\u8996\u529b\u5b58\u6b3e;\u6bcf\u500b\u5b69\u5b50\u5728\u51fa\u751f\u6642\uff0c\u90fd\u6703\u6709300\u5ea6\u5de6\u53f3\u7684\u9060\u8996\u5ea6\u6578\uff0c\u96a8\u8457\u9577\u5927\u6162\u6162\u6e1b\u5c11\uff0c\u7576\u9060\u8996\u5ea6\u6578\u8017\u76e1\uff0c\u5c31\u6703\u8b8a\u6210\u8fd1\u8996\u3002");
                list.add(sight3);

                JSONObject sight4 = new JSONObject();
                sight4.put("id", 4);
                sight4.put("question", "\u9ad8\u5ea6\u8fd1\u8996\u53ca\u9ad8\u5ea6\u8fd1\u8996\u5371\u96aa\u7fa4\u662f\u8fd1\u8996\u591a\u5c11\u5ea6\uff1f");
                sight4.put("answer", "1.\u8fd1\u8996\u5ea6\u6578500\u5ea6\u4ee5\u4e0a\u6216\u773c\u8ef8\u957726 mm\u4ee5\u4e0a\u5373\u70ba\u9ad8\u5ea6\u8fd1\u8996\u3002\n2.\u570b\u5c0f\u5c0f\u4e00\u5ea6\u6578>100\u5ea6\u3001\u5c0f\u4e8c>200\u5ea6\u3001\u5c0f\u4e09\u4ee5\u4e0a>300\u5ea6\u53ca\u6bcf\u5b78\u671f\u5ea6\u6578\u589e\u52a050\u6578\uff0c\u5747\u662f\u9ad8\u5ea6\u8fd1\u8996\u5371\u96aa\u7fa4\u3002");
                list.add(sight4);

                JSONObject sight5 = new JSONObject();
                sight5.put("id", 5);
                sight5.put("question", "\u9ad8\u5ea6\u8fd1\u8996\u6703\u9020\u6210\u90a3\u4e9b\u773c\u90e8\u4f75\u767c\u75c7\uff1f");
                sight5.put("answer", "\u9ad8\u5ea6\u8fd1\u8996\u5bb9\u6613\u9020\u6210\u8996\u7db2\u819c\u525d\u96e2\u3001\u9ec3\u6591\u90e8\u75c5\u8b8a\u3001\u767d\u5167\u969c\u3001\u9752\u5149\u773c \uff0c\u751a\u81f3\u670910%\u6703\u5c0e\u81f4\u5931\u660e\u3002");
                list.add(sight5);

                JSONObject sight6 = new JSONObject();
                sight6.put("id", 6);
                sight6.put("question", "\u8fd1\u8996\u76f4\u63a5\u5728\u773c\u93e1\u884c\u914d\u6234\u773c\u93e1\u5c31\u597d\u4e86\uff1f");
                sight6.put("answer", "1.\u4f9d\u6cd5\u9a57\u5149\u4eba\u54e1\u5c0d\u65bc6\u6b72\u4ee5\u4e0a15\u6b72\u4ee5\u4e0b\u8005\u7b2c1\u6b21\u9a57\u5149\u53ca\u914d\u93e1\uff0c\u61c9\u65bc\u91ab\u5e2b\u78ba\u8a3a\u70ba\u975e\u5047\u6027\u8fd1\u8996\uff0c\u59cb\u5f97\u70ba\u4e4b\u3002\n2.\u914d\u93e1\u8981\u7531\u773c\u79d1\u91ab\u5e2b\u8a3a\u65b7\uff0c\u9a57\u5149\u5e2b\u9032\u884c\u9a57\u5149\uff1b\u914d\u93e1\u9700\u6301\u773c\u79d1\u91ab\u5e2b\u914d\u93e1\u8655\u65b9\u81f3\u6709\u9a57\u5149\u5e2b\u7684\u91ab\u7642\u9662\u6240\u6216\u773c\u93e1\u884c\u624d\u53ef\u4ee5\u914d\u93e1\u3002");
                list.add(sight6);

                JSONObject sight7 = new JSONObject();
                sight7.put("id", 7);
                sight7.put("question", "\u5b69\u5b50\u8fd1\u8996\u662f\u4e0d\u662f\u914d\u6234\u773c\u93e1\u5c31\u597d\u4e86\u5462\uff1f");
                sight7.put("answer", "\u914d\u93e1\u4fc2\u6539\u5584\u5b69\u5b50\u770b\u6771\u897f\u4e4b\u6e05\u6670\u5ea6\uff0c\u5c1a\u9700\u914d\u5408\u4e2d\u65b7\u9577\u6642\u9593\u8fd1\u8ddd\u96e2\u7528\u773c\u3001\u9075\u91ab\u56d1\u77ef\u6cbb\u6309\u6642\u9ede\u7528\u6563\u77b3\u5291\u3001\u6bcf\u5929\u6236\u5916\u6d3b\u52d5120\u5206\u9418\u7b49\uff0c\u624d\u662f\u9632\u6cbb\u8996\u529b\u60e1\u5316\u7684\u91cd\u8981\u95dc\u9375\u3002");
                list.add(sight7);

                JSONObject sight8 = new JSONObject();
                sight8.put("id", 8);
                sight8.put("question", "\u8fd1\u8ddd\u96e2\u7528\u773c\u6642\uff0c\u6642\u9593\u4e0a\u61c9\u6ce8\u610f\u4ec0\u9ebc\uff1f");
                sight8.put("answer", "1.3010\uff1a\u8fd1\u8ddd\u96e2\u7528\u773c\u6bcf\u9694\u5927\u7d0430\u5206\u9418\u62ac\u8d77\u982d\u8b93\u773c\u775b\u4f11\u606f\u4e00\u4e0b\u3002 \n2.120\uff1a\u6bcf\u5929\u6236\u5916\u6d3b\u52d5\u3001\u904b\u52d5\uff0c\u63a5\u53d7\u81ea\u7136\u967d\u5149\u7167\u62c2\u81f3\u5c11120\u5206\u9418\u3002");
                list.add(sight8);

                JSONObject sight9 = new JSONObject();
                sight9.put("id", 9);
                sight9.put("question", "\u8fd1\u8ddd\u96e2\u7528\u773c\u6642\uff0c\u5ba4\u5167\u5149\u7dda\u8981\u6ce8\u610f\u4ec0\u9ebc\uff1f");
                sight9.put("answer", "1.\u95b1\u8b80\u5beb\u5b57\u684c\u9762\u7167\u5ea6\u8981\u5927\u65bc500\u7c73\u71ed\u5149\uff08LUX\uff09\uff0c\u5b69\u5b50\u6c34\u6676\u9ad4\u66f4\u900f\u660e\uff0c\u6709\u66f4\u591a\u5149\u7dda\u9032\u5165\u773c\u5e95\uff0c\u4e0d\u5b9c\u5927\u65bc1000\u7c73\u71ed\u5149\u3002\n2.\u5efa\u8b70\u7528\u8f03\u67d4\u548c\u4e4b\u9ec3\u5149\uff0c\u4ee5\u514d\u9020\u6210\u4e0d\u6613\u5165\u7761\u3002");
                list.add(sight9);

                JSONObject sight10 = new JSONObject();
                sight10.put("id", 10);
                sight10.put("question", "\u95b1\u8b80\u6216\u770b\u96fb\u8996\u6642\u5982\u4f55\u4fdd\u6301\u9069\u7576\u8ddd\u96e2\uff1f");
                sight10.put("answer", "1.\u95b1\u8b80\u5beb\u5b57\u6642\u773c\u775b\u8207\u684c\u9762\u7684\u8ddd\u96e2\u81f3\u5c11\u898135\u516c\u5206\u3002\n2.\u770b\u96fb\u8996\u6642\u8981\u8996\u87a2\u5e55\u5927\u5c0f\u800c\u5b9a\uff0c\u87a2\u5e55\u8d8a\u5927\uff0c\u8ddd\u96e2\u9700\u8d8a\u9577\uff0c\u4e00\u822c\u81f3\u5c11\u97002-3\u516c\u5c3a\u4ee5\u4e0a\u3002");
                list.add(sight10);

                JSONObject sight11 = new JSONObject();
                sight11.put("id", 11);
                sight11.put("question", "\u5750\u59ff\u8207\u8996\u529b\u4e0d\u826f\u6709\u95dc\uff0c\u4f55\u7a2e\u5750\u59ff\u624d\u9069\u7576\u5462?");
                sight11.put("answer", "\u5750\u59ff321\uff1a3\u76f4\u89d2\u30012\u624b\u5e73\u30011\u76f4\u7dda\n 3\u76f4\u89d2\uff1a\u8173\u638c\u5230\u5c0f\u817f\u3001\u5c0f\u817f\u5230\u5927\u817f\u3001\u5927\u817f\u5230\u8eab\u8ec0\n 2\u624b\u5e73\uff1a2\u80a9\u653e\u9b062\u624b\u5e73\u653e\u5728\u684c\u4e0a\u3001\u808b\u9aa8\u4e0b\u7de3\u5728\u684c\u677f\u9644\u8fd1\n 1\u76f4\u7dda\uff1a\u8033\u3001\u80a9\u3001\u81c0\u57281\u76f4\u7dda\u4e0a");
                list.add(sight11);

                JSONObject sight12 = new JSONObject();
                sight12.put("id", 12);
                sight12.put("question", "\u70ba\u4ec0\u9ebc\u8b77\u773c\u5230\u6236\u5916\u6bd4\u5728\u5ba4\u5167\u6548\u679c\u4f73\uff1f");
                sight12.put("answer", "1.\u6bcf\u5929\u6236\u5916\u6d3b\u52d5120\u5206\u9418\uff0c\u662f\u8996\u529b\u5132\u5099\u6700\u4f73\u65b9\u6cd5\u3002\u81ea\u7136\u5149\u5149\u7dda\u53ef\u6e1b\u4f4e\u8fd1\u8996\u767c\u751f\uff0c\u4f46\u4eba\u5de5\u5149\u7dda\u7121\u6cd5\u963b\u6b62\u8fd1\u8996\u8a98\u767c\u3002\n2.\u6236\u5916\u6d3b\u52d5\u63a5\u89f8\u592a\u967d\u5149\u80fd\u523a\u6fc0\u5927\u8166\u5206\u6ccc\u591a\u5df4\u80fadopamine\uff0c\u53ef\u907f\u514d\u773c\u8ef8\u8b8a\u9577\uff0c\u9810\u9632\u8fd1\u8996\u3002");
                list.add(sight12);

                JSONObject sight13 = new JSONObject();
                sight13.put("id", 13);
                sight13.put("question", "\u76ee\u524d3C\u7522\u54c1\u76db\u884c\uff0c\u61c9\u5982\u4f55\u505a\u597d\u8996\u529b\u7684\u57fa\u672c\u4fdd\u8b77\uff1f");
                sight13.put("answer", "1.\u570b\u5c0f\u4f4e\u5e74\u7d1a\u4ee5\u4e0b\u5b69\u5b50\u907f\u514d\u4f7f\u75283C\u7522\u54c1\u3002\n2.\u7167\u660e\u4e0d\u8db3\u6642\uff0c\u5c24\u5176\u662f\u9ed1\u6697\u74b0\u5883\u4e2d\u4e0d\u53ef\u4f7f\u75283C\u7522\u54c1\uff0c\u907f\u514d\u5c0d\u6bd4\u904e\u5f37\uff0c\u85cd\u5149\u9020\u6210\u773c\u775b\u66f4\u591a\u50b7\u5bb3\u3002\n3.\u8ddd\u96e2\u8d8a\u8fd1\uff0c\u8d8a\u5bb9\u6613\u8fd1\u8996\uff0c\u96fb\u8996\u512a\u65bc\u684c\u6a5f\u3001\u7b46\u96fb\u3001\u5e73\u677f\u3001\u624b\u6a5f\u3002\n4.\u6bcf30\u5206\u9418\u96e2\u958b3C\u7522\u54c15-10\u5206\u9418\u8b93\u773c\u775b\u9069\u5ea6\u4f11\u606f\u3002");
                list.add(sight13);

                JSONObject sight14 = new JSONObject();
                sight14.put("id", 14);
                sight14.put("question", "\u773c\u93e1\u8981\u4e00\u76f4\u6234\u8457\u55ce\uff1f");
                sight14.put("answer", "1.\u770b\u6771\u897f\u6642\u5c31\u8981\u6234\uff0c\u4e14\u9808\u9075\u5b883010\u3001\u4e2d\u65b7\u9577\u6642\u9593\u8fd1\u8ddd\u96e2\u7528\u773c\u3002\n2.\u6c92\u76ef\u8457\u6771\u897f\u770b\u6642\u53ef\u4ee5\u4e0d\u6234\uff0c\u5982\u904b\u52d5\u3001\u7761\u89ba\u2026\u3002");
                list.add(sight14);

                JSONObject sight15 = new JSONObject();
                sight15.put("id", 15);
                sight15.put("question", "\u5bb6\u9577\u5c0d\u65bc\u5b69\u5b50\u63a5\u53d7\u6563\u77b3\u5291\u6cbb\u7642\u9700\u6ce8\u610f\u4ec0\u9ebc\uff1f");
                sight15.put("answer", "1.\u5230\u6236\u5916\u6d3b\u52d5\u6642\u990a\u6210\u6234\u5e3d\u3001\u6234\u592a\u967d\u773c\u93e1\u6216\u6709\u9632\u7d2b\u5916\u7dda\u4e4b\u8b8a\u8272\u93e1\u7247\u7684\u597d\u7fd2\u6163\u3002\n2.\u6bcf\u534a\u5e74\u4ecd\u9700\u6aa2\u67e5\u5ea6\u6578\u589e\u52a0\u60c5\u6cc1\u3002");
                list.add(sight15);

                JSONObject sight16 = new JSONObject();
                sight16.put("id", 16);
                sight16.put("question", "\u8996\u529b\u4fdd\u5065\u548c\u5145\u8db3\u7761\u7720\u95dc\u4fc2\u5bc6\u5207\uff0c\u5b69\u5b50\u7761\u7720\u6642\u9593\u5982\u4f55\u5b89\u6392\u8f03\u59a5\uff1f");
                sight16.put("answer", "1.\u570b\u5c0f\u5b78\u7ae5\u8981\u7761\u8db39\u5c0f\u6642\u3002\n2.\u7761\u7720\u6642\u9593\u4ee5\u665a\u4e0a9\u9ede\u5230\u6e05\u66686\u9ede\u6700\u4f73\u3002\n3.\u7761\u7720\u6642\u5118\u91cf\u4e0d\u958b\u71c8\uff0c\u7761\u7720\u54c1\u8cea\u4f73\u3002");
                list.add(sight16);
                break;
                // Ids restart at 1 in this case, even though the variable names continue counting
                // from the previous case; only the stored id value matters to consumers.
                case "tooth":
                    JSONObject qa12 = new JSONObject();
                    qa12.put("id", 1);
                    qa12.put("question", "\u70ba\u7dad\u8b77\u53e3\u8154\u5065\u5eb7\uff0c\u61c9\u8a72\u4f7f\u7528\u90a3\u4e9b\u5de5\u5177\u624d\u80fd\u9054\u5230\u6709\u6548\u6f54\u7259\u5462?");
                    qa12.put("answer", "\u70ba\u7dad\u8b77\u53e3\u8154\u5065\u5eb7\uff0c\u53ef\u4ee5\u4f7f\u7528\u7259\u5237\u9032\u884c\u6e05\u6f54\u7259\u9f52\u7684\u9830\u5074\u9762\u3001\u820c\u5074\u9762\u8207\u54ac\u5408\u9762\uff0c\u4f7f\u7528\u7259\u7dda\u53ef\u4ee5\u6e05\u6f54\u7259\u9f52\u9593\u7684\u9130\u63a5\u9762");
                    list.add(qa12);

                    JSONObject qa13 = new JSONObject();
                    qa13.put("id", 2);
                    qa13.put("question", "\u7259\u5237\u662f\u6f54\u7259\u5f88\u91cd\u8981\u7684\u5de5\u5177\uff0c\u4f55\u6642\u8981\u66f4\u63db\u7259\u5237?\u5982\u4f55\u9078\u64c7\u9069\u5b9c\u7684\u7259\u5237?");
                    qa13.put("answer", "1.\u5efa\u8b70\u7259\u5237\u6bcf\u6708\u66f4\u63db1\u6b21\uff0c\u82e5\u5df2\u51fa\u73fe\u5206\u53c9\u958b\u82b1\u7684\u60c5\u6cc1\u6642\uff0c\u5fc5\u9808\u7acb\u5373\u66f4\u63db\uff0c\u907f\u514d\u5f71\u97ff\u7259\u83cc\u6591\u7684\u53bb\u9664\uff0c\u50b7\u5bb3\u7259\u9f66\u3002\n2.\u9078\u64c7\u7259\u5237\u6642\uff0c\u5237\u982d\u5c0f\uff0c\u7d04\u4e00\u7bc0\u98df\u6307\u9577\uff0c\u5237\u6bdb\u8edf\u786c\u9069\u4e2d\u3002");
                    list.add(qa13);

                    JSONObject qa14 = new JSONObject();
                    qa14.put("id", 3);
                    qa14.put("question", "\u6f54\u7259\u8981\u9078\u7528\u54ea\u4e00\u7a2e\u7684\u7259\u818f\uff0c\u624d\u80fd\u9810\u9632\u9f72\u9f52\u7684\u767c\u751f?");
                    qa14.put("answer", "\u5efa\u8b70\u5237\u7259\u6642\u61c9\u4f7f\u7528\u542b\u6c1f\u91cf1000ppm\u4ee5\u4e0a\u4e4b\u542b\u6c1f\u7259\u818f\u4f86\u9810\u9632\u9f72\u9f52\u3002");
                    list.add(qa14);

                    JSONObject qa15 = new JSONObject();
                    qa15.put("id", 4);
                    qa15.put("question", "\u6f54\u7259\u7684\u9806\u5e8f\uff0c\u8acb\u554f\u662f\u5148\u4f7f\u7528\u7259\u7dda\u9084\u662f\u7259\u5237\u5462?");
                    qa15.put("answer", "1.\u5728\u6f54\u7259\u4e4b\u524d\uff0c\u9130\u63a5\u9762\uff08\u7259\u7e2b\uff09\u4e4b\u7259\u83cc\u6591\u53ef\u5148\u4f7f\u7528\u7259\u7dda\u6e05\u6f54\u7259\u9f52\uff0c\u4e4b\u5f8c\u518d\u4f7f\u7528\u8c9d\u6c0f\u5237\u7259\u6cd5\u5237\u7259\uff0c\u5c07\u53ef\u6709\u6548\u6e05\u9664\u7259\u83cc\u6591\u3002\n2.\u4f4e\u5e74\u7d1a\u4ee5\u4e0b\u5b78\u7ae5\u56e0\u624b\u90e8\u808c\u8089\u5c1a\u672a\u767c\u80b2\u6210\u719f\uff0c\u7259\u7dda\u6e05\u6f54\u5efa\u8b70\u7531\u5bb6\u9577\u5354\u52a9\u6e05\u6f54\u3002");
                    list.add(qa15);

                    JSONObject qa16 = new JSONObject();
                    qa16.put("id", 5);
                    qa16.put("question", "\u4f7f\u7528\u8c9d\u6c0f\u5237\u7259\u6cd5\u6f54\u7259\u6642\u61c9\u6ce8\u610f\u54ea\u4e9b?");
                    qa16.put("answer", "1.\u6f54\u7259\u6642\u5237\u6bdb\u671d\u7259\u6839\u5c16\u4e26\u6db5\u84cb\u4e00\u9ede\u7259\u9f66\u3002\n2.\u5237\u6bdb\u8207\u7259\u9f52\u8868\u9762\u544845\ufa01\u89d2\u3002\n3.\u5237\u7259\u6642\u5169\u9846\u5169\u9846\u4f86\u56de\u9707\u52d5\u7d0410\u6b21\u3002");
                    list.add(qa16);

                    JSONObject qa17 = new JSONObject();
                    qa17.put("id", 6);
                    qa17.put("question", "\u4f7f\u7528\u7259\u7dda\u6f54\u7259\u6642\uff0c\u6211\u5011\u8981\u6ce8\u610f\u54ea\u4e9b\u90e8\u5206");
                    qa17.put("answer", "1.\u6b63\u78ba\u7684\u4f7f\u7528\u7259\u7dda\u6f54\u7259\uff0c\u80fd\u6e05\u9664\u7259\u9f52\u9130\u63a5\u9762\u5806\u7a4d\u7684\u7259\u83cc\u6591\u8207\u98df\u7269\u6e23\u3002\n2.\u7528\u904e\u7684\u7259\u7dda\u5176\u5be6\u5df2\u6cbe\u6eff\u7d30\u83cc\uff0c\u56e0\u6b64\u6e05\u6f54\u4e00\u500b\u7259\u4f4d\u5f8c\u61c9\u6372\u7dda\u63db\u7dda\u5f8c\uff0c\u518d\u6e05\u6f54\u4e0b\u4e00\u500b\u7259\u4f4d\u7684\u7259\u9f52\u9130\u63a5\u9762\u3002");
                    list.add(qa17);

                    JSONObject qa18 = new JSONObject();
                    qa18.put("id", 7);
                    qa18.put("question", "\u5982\u679c\u559d\u4e86\u542b\u7cd6\u98f2\u6599\uff0c\u8a72\u5982\u4f55\u8655\u7406?");
                    qa18.put("answer", "\u8acb\u5118\u5feb\u6f54\u7259\uff0c\u82e5\u4e0d\u65b9\u4fbf\u6f54\u7259\uff0c\u8acb\u559d\u6c34\u6c96\u6389\u9f52\u9830\u7684\u542b\u7cd6\u6b98\u7559\u7269\u3002");
                    list.add(qa18);

                    JSONObject qa19 = new JSONObject();
                    qa19.put("id", 8);
                    qa19.put("question", "\u70ba\u4ec0\u9ebc\u7aa9\u6e9d\u5c01\u586b\u662f\u9810\u9632\u9f72\u9f52\u7684\u6709\u6548\u65b9\u6cd5?");
                    qa19.put("answer", "\u81fc\u9f52\u7684\u7aa9\u6e9d\u592a\u6df1\uff0c\u4e0d\u5bb9\u6613\u5237\u4e7e\u6de8\uff0c\u65bd\u505a\u7aa9\u6e9d\u5c01\u586b\u5c07\u53ef\u6709\u6548\u9810\u9632\u9f72\u9f52\u3002");
                    list.add(qa19);

                    JSONObject qa20 = new JSONObject();
                    qa20.put("id", 9);
                    qa20.put("question", "\u4f7f\u7528\u542b\u6c1f\u7259\u818f\u6f54\u7259\u4e4b\u5f8c\u9700\u8981\u99ac\u4e0a\u7528\u6e05\u6c34\u6f31\u53e3\u55ce?");
                    qa20.put("answer", "1.\u7576\u4f7f\u7528\u542b\u6c1f\u7259\u818f\u6f54\u7259\uff0c\u5237\u5b8c\u7259\u5410\u51fa\u6ce1\u6cab\u5373\u53ef\uff0c\u4e0d\u518d\u6f31\u53e3\u3001\u559d\u6c34\u6216\u9032\u98df\u3002\n2.\u5237\u7259\u5f8c30\u5206\u9418\u5167\u4e0d\u518d\u6f31\u53e3\u3001\u559d\u6c34\u6216\u9032\u98df\uff0c\u4ee5\u4fdd\u6301\u53e3\u8154\u5167\u6c1f\u96e2\u5b50\u6fc3\u5ea6\uff0c\u5b8c\u6210\u518d\u7926\u5316\uff0c\u5c07\u53ef\u6709\u6548\u9810\u9632\u9f72\u9f52\u3002");
                    list.add(qa20);

                    JSONObject qa21 = new JSONObject();
                    qa21.put("id", 10);
                    qa21.put("question", "\u70ba\u7dad\u8b77\u6211\u5011\u7684\u53e3\u8154\u5065\u5eb7\uff0c\u61c9\u8a72\u591a\u4e45\u6d17\u7259\u4e00\u6b21?");
                    qa21.put("answer", "\u70ba\u7dad\u8b77\u6211\u5011\u7684\u53e3\u8154\u5065\u5eb7\uff0c\u5efa\u8b70\u6bcf\u534a\u5e74\u9700\u6d17\u72591\u6b21\uff08\u6eff13\u6b72\u6709\u5065\u4fdd\u7d66\u4ed8\uff09\u3002");
                    list.add(qa21);

                    JSONObject qa22 = new JSONObject();
                    qa22.put("id", 11);
                    qa22.put("question", "\u8acb\u554f\u5b69\u7ae5\u559d\u542b\u7cd6\u98f2\u6599\u5403\u751c\u98df\u8207\u9f72\u9f52\u6709\u4f55\u76f8\u95dc?");
                    qa22.put("answer", "1.\u7814\u7a76\u986f\u793a\u611b\u559d\u542b\u7cd6\u98f2\u6599\u3001\u5403\u751c\u98df\u662f\u9f72\u9f52\u6700\u5927\u5143\u51f6\u3002\n2.\u4e0d\u5c11\u5b69\u7ae5\u542b\u7cd6\u98f2\u6599\u7684\u651d\u53d6\u983b\u7387\u4e00\u90312\u30013\u6b21\uff0c\u6700\u9ad8\u751a\u81f3\u90546\u30017\u6b21\uff0c\u56b4\u91cd\u5f71\u97ff\u8eab\u9ad4\u5065\u5eb7\u3002");
                    list.add(qa22);

                    JSONObject qa23 = new JSONObject();
                    qa23.put("id", 12);
                    qa23.put("question", "\u9020\u6210\u9f72\u9f52\u7684\u539f\u56e0\u5982\u4f55?\u5982\u4f55\u907f\u514d\u9f72\u9f52?");
                    qa23.put("answer", "\u53e3\u4e2d\u98df\u7269\u6b98\u6e23\u6613\u4f7f\u7d30\u83cc\u589e\u751f\uff0c\u5f62\u6210\u7259\u83cc\u6591\uff0c\u4f7f\u5f97\u53e3\u8154\u74b0\u5883\u9178\u5316\uff0c\u5c0e\u81f4\u7259\u9f52\u812b\u9223\u901f\u5ea6\u5927\u65bc\u518d\u7926\u5316\uff0c\u5f62\u6210\u9f72\u9f52\uff1b\u70ba\u907f\u514d\u9f72\u9f52\u767c\u751f\uff0c\u5c11\u559d\u542b\u7cd6\u98f2\u6599\u3001\u5c11\u5403\u96f6\u98df\uff0c\u9910\u5f8c\u8a18\u5f97\u7d50\u5408\u6c1f\u5316\u7269\u6f54\u7259\u3002");
                    list.add(qa23);

                    JSONObject qa24 = new JSONObject();
                    qa24.put("id", 13);
                    qa24.put("question", "\u6f54\u7259\u6642\uff0c\u662f\u4e0d\u662f\u5237\u7259\u7684\u529b\u9053\u8d8a\u5927\u8d8a\u597d\u5462?");
                    qa24.put("answer", "\u5237\u7259\u529b\u9053\u904e\u5927\uff0c\u53ef\u80fd\u50b7\u5bb3\u7259\u9f66\u8207\u73d0\u746f\u8cea\uff0c\u4e0d\u53ef\u7528\u529b\u5237\u7259\uff0c\u5efa\u8b70\u5c0f\u529b\u3001\u5feb\u901f\u8f15\u6643\u6f54\u7259\u6548\u679c\u4f73\u3002");
                    list.add(qa24);

                    JSONObject qa25 = new JSONObject();
                    qa25.put("id", 14);
                    qa25.put("question", "\u70ba\u4ec0\u9ebc\u6f54\u7259\u9700\u8981\u642d\u914d\u542b\u6c1f\u7259\u818f\u5237\u7259\u5462?");
                    qa25.put("answer", "\u6f54\u7259\u642d\u914d>1000PPM\u542b\u6c1f\u7259\u818f\uff0c\u53ef\u4fc3\u9032\u7259\u9f52\u7684\u518d\u7926\u5316\u3001\u6291\u5236\u7259\u83cc\u6591\u7684\u5f62\u6210\u4ee5\u53ca\u6291\u5236\u7d30\u83cc\u5206\u89e3\u91a3\u985e\u7b49\u512a\u9ede\uff0c\u662f\u9810\u9632\u9f72\u9f52\u7684\u6709\u6548\u4f5c\u70ba\u3002");
                    list.add(qa25);

                    JSONObject qa26 = new JSONObject();
                    qa26.put("id", 15);
                    qa26.put("question", "\u6f54\u7259\u5f88\u91cd\u8981\uff0c\u4f46\u662f\u53ea\u4f7f\u7528\u542b\u6c1f\u6f31\u53e3\u6c34\u53ef\u4ee5\u55ce?");
                    qa26.put("answer", "\u7259\u9f52\u4e0a\u9ecf\u9644\u7684\u7259\u83cc\u6591\u7121\u6cd5\u9760\u6f31\u53e3\u6c34\u6f31\u6389\uff0c\u53ea\u6709\u78ba\u5be6\u5237\u7259\u624d\u80fd\u9054\u6210\uff0c\u55ae\u7d14\u4f7f\u7528\u6f31\u53e3\u6c34\u662f\u7121\u6cd5\u4ee3\u66ff\u7259\u5237\u6216\u7259\u7dda\u6f54\u7259\u6548\u679c\u3002");
                    list.add(qa26);

                    JSONObject qa27 = new JSONObject();
                    qa27.put("id", 16);
                    qa27.put("question", "\u653f\u5e9c\u70ba\u63a8\u52d5\u5b78\u751f\u53e3\u8154\u4fdd\u5065\uff0c\u8acb\u554f\u6709\u63d0\u4f9b\u54ea\u4e9b\u670d\u52d9\u63aa\u65bd?");
                    qa27.put("answer", "1.\u63d0\u4f9b6\u6b72\u4ee5\u4e0b\u5152\u7ae5\u6bcf\u534a\u5e74\u514d\u8cbb\u5857\u6c1f\u4fdd\u5065\u670d\u52d9\u3002\n2.\u570b\u5c0f1\u30012\u5e74\u7d1a\u5b78\u7ae5\u7b2c\u4e00\u5927\u81fc\u9f52\u514d\u8cbb\u7aa9\u6e9d\u5c01\u586b\u65bd\u4f5c\u670d\u52d9\uff08\u88dc\u52a9\u81f39\u8db3\u6b72\uff09\u3002");
                    list.add(qa27);
                    break;
                // Sixteen general health items with ids 1 to 16, built the same way as the other
                // cases.
                case "health":
                    JSONObject qa28 = new JSONObject();
                    qa28.put("id", 1);
                    qa28.put("question", "\u7761\u8db38\u5c0f\u6642\u7684\u91cd\u8981\u6027\u6709\u90a3\u4e9b?");
                    qa28.put("answer", "1.\u7761\u98fd\u662f\u5b78\u7fd2\u7684\u91cd\u8981\u95dc\u9375\u3002\n2.\u719f\u7761\u6642\u6703\u5206\u6ccc\u751f\u9577\u6fc0\u7d20\uff0c\u6709\u52a9\u65bc\u9577\u9ad8\u8207\u9ad4\u63a7\u3002\n3.\u8a31\u591a\u75be\u75c5\u8207\u7761\u7720\u4e0d\u8db3\u6709\u95dc\uff0c\u4f8b\u5982\uff1a\u80a5\u80d6\u75c7\u3001\u7cd6\u5c3f\u75c5\u3001\u5fc3\u8840\u7ba1\u75be\u75c5\u3001\u764c\u75c7\u53ca\u7126\u616e\u7b49\u3002");
                    list.add(qa28);

                    JSONObject qa29 = new JSONObject();
                    qa29.put("id", 2);
                    qa29.put("question", "\u65e9\u9ede\u7761\u7684\u597d\u8655\u6709\u54ea\u4e9b?");
                    qa29.put("answer", "1.\u4e0d\u5bb9\u6613\u8b8a\u80d6\u3002\n2.\u63d0\u5347\u514d\u75ab\u529b\u3002\n3.\u80fd\u63d0\u9ad8\u5c08\u6ce8\u529b\uff0c\u5b78\u7fd2\u6548\u679c\u66f4\u597d\u3002");
                    list.add(qa29);

                    JSONObject qa30 = new JSONObject();
                    qa30.put("id", 3);
                    qa30.put("question", "\u665a\u7761\u5bb9\u6613\u8b8a\u80d6\u7684\u539f\u56e0\u662f\u751a\u9ebc?");
                    qa30.put("answer", "1.\u665a\u5403\u665a\u7761\u9020\u6210\u60e1\u6027\u5faa\u74b0\u3002\n2.\u8178\u80c3\u5728\u9084\u6c92\u6d88\u5316\u5b8c\u524d\u7761\u89ba\uff0c\u5bb9\u6613\u9020\u6210\u71b1\u91cf\u56e4\u7a4d\u3002\n3.\u7761\u7720\u6642\u9593\u77ed\uff0c\u58de\u81bd\u56fa\u9187\u589e\u52a0\uff0c\u5bb9\u6613\u9020\u6210\u5fc3\u8840\u7ba1\u75be\u75c5\u3002");
                    list.add(qa30);

                    JSONObject qa31 = new JSONObject();
                    qa31.put("id", 4);
                    qa31.put("question", "\u4ec0\u9ebc\u662f\u5065\u5eb75\u852c\u679c\uff0c\u5982\u4f55\u8a08\u7b97\u5462?");
                    qa31.put("answer", "1.\u6bcf\u5929\u81f3\u5c11\u8981\u5403\u4e09\u4efd\u852c\u83dc\u8207\u5169\u4efd\u6c34\u679c\u3002\n2.\u852c\u83dc\u4e00\u4efd\u5927\u7d04\u662f\u716e\u719f\u5f8c\u534a\u500b\u98ef\u7897\u7684\u91cf;\u6c34\u679c\u4e00\u4efd\u76f8\u7576\u65bc\u4e00\u500b\u62f3\u982d\u5927\u5c0f\u3002\n3.\u4e0d\u5b9c\u591a\u5403\u6c34\u679c\u4ee3\u66ff\u852c\u83dc\u651d\u53d6\u91cf\u3002");
                    list.add(qa31);

                    JSONObject qa32 = new JSONObject();
                    qa32.put("id", 5);
                    qa32.put("question", "\u852c\u679c\u7684\u597d\u8655\u6709\u90a3\u4e9b?");
                    qa32.put("answer", "1.\u7dad\u751f\u7d20\u3001\u7926\u7269\u8cea\u53ca\u81b3\u98df\u7e96\u7dad\uff0c\u53ef\u589e\u52a0\u98fd\u8db3\u611f\uff0c\u4fc3\u9032\u8178\u80c3\u8815\u52d5\u53ca\u8178\u9053\u76ca\u83cc\u751f\u9577\u3002\n2.\u852c\u679c\u4e2d\u6297\u6c27\u5316\u7269\u53ef\u964d\u4f4e\u8eab\u9ad4\u767c\u708e\u53cd\u61c9\u3002\n3.\u852c\u679c\u4e2d\u690d\u5316\u7d20\u6709\u6297\u764c\u6548\u679c\u53ef\u964d\u4f4e\u764c\u75c7\u767c\u751f\u6a5f\u6703\u3002");
                    list.add(qa32);

                    JSONObject qa33 = new JSONObject();
                    qa33.put("id", 6);
                    qa33.put("question", "\u9069\u91cf\u904b\u52d5\u8b93\u8eab\u9ad4\u6703\u9577\u9ad8\u7684\u539f\u56e0?");
                    qa33.put("answer", "1.\u808c\u8171\u7684\u62c9\u626f\u6703\u523a\u6fc0\u751f\u9577\u677f\u9aa8\u5316\u9577\u9ad8\u3002\n2.\u4e2d\u4f4e\u5f37\u5ea6\u7684\u904b\u52d5(\u8ffd\u8d95\u8dd1\u8df3\u78b0)\u6703\u523a\u6fc0\u9577\u9ad8\u3002\n3.\u904b\u52d5\u5f8c\u6703\u523a\u6fc0\u751f\u9577\u6fc0\u7d20\u7684\u5206\u6ccc");
                    list.add(qa33);

                    JSONObject qa34 = new JSONObject();
                    qa34.put("id", 7);
                    qa34.put("question", "\u9069\u91cf\u904b\u52d5\u8b93\u5fc3\u60c5\u6703\u5feb\u6a02\u7684\u539f\u56e0?");
                    qa34.put("answer", "1.\u904b\u52d5\u6642\u5206\u6ccc\u8166\u5167\u5561\u3001\u8840\u6e05\u7d20\u548c\u591a\u5df4\u80fa\uff0c\u5fc3\u60c5\u6703\u8b8a\u597d\u3002\n2.\u904b\u52d5\u6642\u6703\u589e\u52a0\u8b93\u4eba\u5e73\u975c\u7684\u03b1\u8166\u6ce2\u3002\n3.\u904b\u52d5\u6642\u6703\u589e\u52a0\u4fc3\u9032\u4eba\u969b\u95dc\u4fc2\u7684\u8166\u6ce2\u3002");
                    list.add(qa34);

                    JSONObject qa35 = new JSONObject();
                    qa35.put("id", 8);
                    qa35.put("question", "\u9069\u91cf\u904b\u52d5\u8b93\u982d\u8166\u8b8a\u8070\u660e\u7684\u539f\u56e0?");
                    qa35.put("answer", "1.\u904b\u52d5\u6703\u589e\u52a0\u8166\u795e\u7d93\u7684\u806f\u7d50\uff0c\u4e26\u6291\u5236\u5916\u4f86\u4e0d\u91cd\u8981\u7684\u5e72\u64fe\u8a0a\u606f\u3002\n2.\u904b\u52d5\u53ef\u4ee5\u964d\u4f4e\u76ae\u8cea\u9187\u542b\u91cf\uff0c\u8b93\u601d\u7dad\u66f4\u52a0\u6e05\u6670\u548c\u6d3b\u8e8d\u3002\n3.\u9069\u91cf\u904b\u52d5(\u5fc3\u7387\u6bcf\u5206\u9418\u5728120\u81f3160\u6b21\u7684\u904b\u52d5\uff0c\u4e00\u5c0f\u6642\u5de6\u53f3)\uff0c\u53ef\u4f7f\u8840\u7d05\u86cb\u767d\u4e0a\u53471\u514b\u5de6\u53f3\uff0c\u8b93\u4eba\u982d\u8166\u6e05\u695a\u3001\u7cbe\u795e\u723d\u5feb\u3001\u601d\u7dad\u654f\u6377\u3001\u53cd\u61c9\u8fc5\u901f\u3002");
                    list.add(qa35);

                    JSONObject qa36 = new JSONObject();
                    qa36.put("id", 9);
                    qa36.put("question", "\u5982\u4f55\u6b63\u78ba\u7684\u98f2\u6c34\u5462?");
                    qa36.put("answer", "1.\u6bcf\u65e5\u98f2\u6c34\u91cf\u5927\u7d04\u70ba\u9ad4\u91cd\u4e58\u4ee530\u6beb\u5347\u3002\n2.\u904b\u52d5\u524d\u5148\u559d\u6c34\uff0c\u904b\u52d5\u4e2d\u9069\u6642\u88dc\u5145\u6c34\u4efd\uff0c\u907f\u514d\u9ad4\u5167\u6c34\u5206\u6d41\u5931\u3002\n3.\u5c0f\u53e3\u559d\uff0c\u6bcf30\u5206\u9418\u88dc\u514550-100 c.c.\u7684\u6c34\u5206\u3002");
                    list.add(qa36);

                    JSONObject qa37 = new JSONObject();
                    qa37.put("id", 10);
                    qa37.put("question", "\u600e\u6a23\u624d\u80fd\u9054\u5230\u8070\u660e\u5403\u3001\u5feb\u6a02\u52d5?");
                    qa37.put("answer", "1.\u5c11\u5403\u6cb9\u70b8\u53ca\u542b\u7cd6\u98df\u7269\u98f2\u6599\u3002\n2.\u5065\u5eb7\u4e94\u852c\u679c(\u7cd5\u9905\u751c\u9ede\u6539\u70ba\u852c\u83dc\u6c34\u679c)\u3002\n3.\u98ef\u5f8c\u5168\u5bb6\u4e00\u8d77\u53bb\u6563\u6b6530\u5206\u9418\u3002");
                    list.add(qa37);

                    JSONObject qa38 = new JSONObject();
                    qa38.put("id", 11);
                    qa38.put("question", "\u5e38\u559d\u542b\u7cd6\u98f2\u6599\u6703\u9020\u6210\u90a3\u4e9b\u50b7\u5bb3\u5462?");
                    qa38.put("answer", "1.\u80f0\u5cf6\u7d20\u548c\u7626\u9ad4\u7d20\u4fe1\u865f\u50b3\u5c0e\u5728\u8166\u4e2d\u6e1b\u5c11\uff0c\u9020\u6210\u80a5\u80d6\u3001\u589e\u52a0\u7cd6\u5c3f\u75c5\u3001\u514d\u75ab\u529b\u4e0b\u964d\u3001\u8166\u5167\u7570\u5e38\u86cb\u767d\u8cea\u6c89\u7a4d\u3001\u5927\u8166\u7c92\u7dda\u9ad4\u53d7\u640d\u53ca\u589e\u52a0\u5931\u667a\u98a8\u96aa\u3002\n2.\u78b3\u9178\u98f2\u6599\u9020\u6210\u9223\u78f7\u6bd4\u5931\u8861\uff0c\u6e1b\u5c11\u9aa8\u8cea\u5bc6\u5ea6\u3002\n3.\u524a\u5f31\u5f71\u97ff\u6c7a\u7b56\u548c\u8a18\u61b6\u7684\u795e\u7d93\u8a8d\u77e5\u529f\u80fd\uff0c\u5927\u8166\u7d30\u80de\u806f\u7e6b\u53d7\u640d\u3001\u963b\u7919\u5b78\u7fd2\u6210\u6548\uff0c\u4f7f\u5b78\u7fd2\u80fd\u529b\u548c\u8a18\u61b6\u529b\u8b8a\u5dee\u3002\n4.\u81a0\u539f\u86cb\u767d\u8b8a\u6027\uff0c\u7522\u751f\u76ba\u7d0b\u3001\u9b06\u5f1b\uff0c\u819a\u8272\u504f\u9ec3\u3001\u6697\u6c89\u3001\u52a0\u901f\u8870\u8001\u3002\n5.\u4fc3\u4f7f\u8840\u6e05\u7d20\u751f\u6210\uff0c\u7121\u6cd5\u5c08\u6ce8\u3001\u660f\u660f\u6b32\u7761\u3002");
                    list.add(qa38);

                    JSONObject qa39 = new JSONObject();
                    qa39.put("id", 12);
                    qa39.put("question", "\u6c7a\u5b9a\u9ad4\u8cea\u6027\u80a5\u80d6\u7684\u56e0\u7d20?");
                    qa39.put("answer", "1.\u80fd\u91cf\u6d88\u8017(\u8eab\u9ad4\u7684\u57fa\u790e\u4ee3\u8b1d\u7387)\u3002\n2.\u559c\u597d\u7684\u98df\u7269\u7a2e\u985e\u3002\n3.\u8eab\u9ad4\u6d3b\u52d5\u7684\u7a0b\u5ea6\u3002");
                    list.add(qa39);

                    JSONObject qa40 = new JSONObject();
                    qa40.put("id", 13);
                    qa40.put("question", "\u9032\u98df\u6642\u61c9\u8a72\u4fdd\u6301\u600e\u6a23\u7684\u614b\u5ea6?");
                    qa40.put("answer", "1.\u5b9a\u6642\u5b9a\u91cf\uff0c\u5207\u52ff\u904e\u98e2\u6216\u904e\u98fd\u3002\n2.\u8981\u4fdd\u6301\u8f15\u9b06\u6109\u5feb\u7684\u5fc3\u60c5\u3002\n3.\u6162\u6162\u5480\u56bc\u3002");
                    list.add(qa40);

                    JSONObject qa41 = new JSONObject();
                    qa41.put("id", 14);
                    qa41.put("question", "\u7d93\u5e38\u904b\u52d5\u7684\u597d\u8655\u6709\u90a3\u4e9b?");
                    qa41.put("answer", "1.\u5f37\u5316\u5fc3\u80ba\u529f\u80fd\uff0c\u4fc3\u9032\u8840\u6db2\u5faa\u74b0\u3002\n2.\u8212\u5c55\u8eab\u5fc3\uff0c\u6d88\u9664\u7cbe\u795e\u58d3\u529b\uff0c\u63a7\u5236\u9ad4\u91cd\u3002\n3.\u9810\u9632\u9aa8\u8cea\u758f\u9b06\u3002");
                    list.add(qa41);

                    JSONObject qa42 = new JSONObject();
                    qa42.put("id", 15);
                    qa42.put("question", "\u904b\u52d5\u6642\u6709\u90a3\u4e9b\u5fc5\u9808\u6ce8\u610f\u7684\u4e8b\u9805?");
                    qa42.put("answer", "1.\u75b2\u5026\u6216\u8eab\u9ad4\u4e0d\u9069\u6642\uff0c\u4e0d\u8981\u52c9\u5f37\u505a\u904b\u52d5\u3002\n2.\u904b\u52d5\u524d\u8981\u6709\u5145\u5206\u7684\u71b1\u8eab\u3002\n3.\u904b\u52d5\u6642\uff0c\u51fa\u6c57\u591a\uff0c\u591a\u88dc\u5145\u6c34\u5206\u53ca\u96fb\u89e3\u8cea\u3002");
                    list.add(qa42);

                    JSONObject qa43 = new JSONObject();
                    qa43.put("id", 16);
                    qa43.put("question", "\u5065\u5eb7\u98f2\u98df\u7684\u57fa\u672c\u539f\u5247\u662f\u4ec0\u9ebc?");
                    qa43.put("answer", "1.\u4fdd\u6301\u9ad8\u7e96\u3001\u4f4e\u6cb9\u3001\u4f4e\u7cd6\u3001\u4f4e\u9e7d\u7684\u98f2\u98df\u3002\n2.\u9078\u7528\u5929\u7136\u65b0\u9bae\u7684\u98df\u7269\uff0c\u539f\u614b\u88f8\u98df\uff0c\u6e1b\u5c11\u904e\u5ea6\u70f9\u8abf\u3002\n3.\u4ee5\u5168\u7a40\u96dc\u7ce7\u70ba\u4e3b\u98df\u3002");
                    list.add(qa43);

                break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The three keyword checks run in the same order as the unit choice in fillBodyTest. Any name
     * matching none of them gets the default category, which is the same set of tests that
     * fillBodyTest formats as minutes and seconds.
     */
    public String getFitnessType(String name) {
        String result = "\u5fc3\u80ba\u9069\u80fd";
        if (name.contains("\u5750\u59ff"))
            result = "\u67d4\u8edf\u5ea6";
        else if (name.contains("\u8df3\u9060"))
            result = "\u77ac\u767c\u529b";
        else if (name.contains("\u4ef0\u81e5"))
            result = "\u808c\u8089\u9069\u80fd";
        return result;
    }
}
