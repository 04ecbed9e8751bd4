/*
 * Runs the main screen for one points activity: it loads the activity from the server, reads its
 * flags to pick manage, giver or permit mode, and shows buttons, a list or a reason chart to
 * match. Loading runs as a chain. onResume calls requestSingleActivity, directly or after
 * requestActivity picks the first activity, and that reply stores the activity in ansObject and
 * runs applyActivity, which fires follow-up requests whose replies onSuccess routes by action
 * name. ansObject, recordDate and the counted loading dialog are shared by every step, and most
 * buttons pass ansObject as JSON text to another screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;
import app.util.MultiLineRadarXAxisRenderer;
import app.util.MultiLineXAxisRenderer;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.CustomRadarChart;
import tw.com.gartavan.app.scss12.schapp.tools.OutLineTextView;

public class IpointMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Number of counted requests still waiting for a reply. showLoading raises it, hideLoading
     * lowers it and closes the dialog at zero, and onFailure sets it back to 0.
     */
    int loadingCount;

    /**
     * Log tag made of the text after the last dot of the full class name, so
     * a.b.IpointMainActivity gives IpointMainActivity.
     */
    private final String tag = getClass().getName().
            substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * The scroll area and footer image are made visible by hideLoading once every counted request
     * has answered.
     */
    private ScrollView scrollView;
    private ImageView footerImage;
    private OutLineTextView title_text;
    private LinearLayout redButton;
    private LinearLayout blueButton;
    private LinearLayout manage_record_bar;
    private LinearLayout std_record_bar;
    private LinearLayout layout_date_pick;
    private LinearLayout linearLayoutRedTV;
    private LinearLayout giverLayout;
    private LinearLayout giveRecordButton;
    private LinearLayout pointMgtButton;
    private ImageView lastButton;
    private ImageView nextButton;
    private ImageView searchButton;
    private ImageView redIcon;
    private ImageView blue_icon;
    private AlleTextView recordDateText;
    private AlleTextView noData, noData2;
    private AlleTextView btn_reason, btn_reason2;
    private AlleTextView red_tv, blue_tv;
    private AlleTextView tv_announce;
    private RecyclerView recyclerViewManage;

    private LinearLayout function_bar;
    private LinearLayout btn1, btn2, btn3, btn4;
    private ImageView funcBtnPic1, funcBtnPic2, funcBtnPic3, funcBtnPic4;
    private AlleTextView funcBtnText1, funcBtnText2, funcBtnText3, funcBtnText4;

    private LinearLayout layout_point_record;
    private ImageView point_record_p_icon;
    private ImageView point_record_enter_btn;
    private AlleTextView pointRecordTitle;
    private AlleTextView pointRecordText;
    private LinearLayout chart_layout;
    private View chartView;

    private SchoolApp session;
    private AccountData account;
    private ProgressDialog loading;
    /**
     * Both the getValidPoint and the getValidPointMonth replies overwrite these two totals;
     * remainingPoints is later passed to the record screen as mypoint.
     */
    private int totalPoints;
    private int remainingPoints;
    private String stdClass;
    /**
     * Set from ansObject in applyActivity: isManage selects manage mode, isGiver selects giver
     * mode, and isParGive lets a parent account see the give button.
     */
    private boolean isParGive;
    private boolean isManage;
    private boolean isGiver;
    /**
     * Pending parent applications from the last non-empty getParApply reply, passed on as JSON
     * text when tv_announce is tapped.
     */
    private JSONArray parApplyJarr;

    /**
     * Filter values that switchMode hands to requestRecord for the school-role search.
     */
    private String schType;
    private String schNo;
    private String pointClass;
    private IpointRecordAdapter recordAdapter;
    /**
     * School-type rows for the manage list in education mode, taken from IpointHelper.schTypes and
     * filtered when the activity names several types.
     */
    private List<JSONObject> list_type = new ArrayList<>();
    /**
     * The current activity as returned by getSingleActivity, plus its raw reason_type_list. It
     * starts empty, so the first onResume finds no uuid in it and falls back to the intent or the
     * activity list.
     */
    private JSONObject ansObject = new JSONObject();
    private final int selectedIndex = 0;
    private final int selectedType = 0;
    /**
     * Day being viewed as an eight-digit yyyyMMdd string; showDatePicker and applyActivity cut it
     * at positions 4, 6 and 8, and record requests append 0000 to it.
     */
    private String recordDate = DateTools.currentTimestamp(8);
    private final int firstDate = 0;
    /**
     * Records from the last getRecord reply, each tagged with its reason-type color.
     */
    private List<JSONObject> recordList = new ArrayList<>();
    private List<JSONObject> searchList = new ArrayList<>();
    /**
     * Captions for the four function buttons in manage mode. The click handler compares a button's
     * current caption with these entries to tell which layout labelled it, so the order must match
     * btn1 to btn4.
     */
    private final String[] listActon = new String[]{"給點歷程", "兌換管理", "點數管理", "活動設定"};
    /**
     * Captions for the same four buttons in permit mode; entries 1 to 3 are also the titles that
     * checkFeature tests.
     */
    private final String[] pointTexts = new String[]{"積點歷程", "獎品兌換", "積點學位", "獎品競標"};
    /**
     * Formatted hold_sum from getGiveRecord, shown in the top fragment and passed to the record
     * and award screens.
     */
    private String holdSumStr = "";
    /**
     * One of manage, giver or permit, set in applyActivity and passed to the top fragment; empty
     * until an activity loads.
     */
    private String mode = "";
    /**
     * Activity id from the launching intent. It may be null, which StringUtil.isBlank treats as
     * blank in onResume.
     */
    private String uuid = "";
    /**
     * Result code set before finishing when getActivity returns no activity at all.
     */
    private final int api_cancel_code = 140;
    /**
     * These two flags choose which of the four toolbar variants showToolbarFragment builds.
     */
    private boolean hasNewAnnounce = false;
    private boolean canManage = false;


    /**
     * Returns true when the activity flag for the given title is the string 1: awd_prize for
     * pointTexts[1], awd_degree for pointTexts[2], awd_bid for pointTexts[3]. For any other title,
     * or a flag that is not 1, it shows an alert naming the title and returns false, and the
     * callers then skip opening the screen.
     */
    private boolean checkFeature(String title) {
        if (pointTexts[1].equals(title) && ansObject.optString("awd_prize").equals("1")) {
            return true;
        } else if (pointTexts[2].equals(title) && ansObject.optString("awd_degree").equals("1")) {
            return true;
        } else if (pointTexts[3].equals(title) && ansObject.optString("awd_bid").equals("1")) {
            return true;
        }
        showAlert(getString(R.string.notice),  "此活動未開啟 「" + title + "」 功能");
        return false;
    }

    /**
     * Opens a date dialog preset to recordDate. The month digits at positions 4 to 6 are lowered
     * by 1 because DatePickerDialog counts months from 0, so 03 opens on index 2.
     */
    private void showDatePicker() {
        final String datestr = recordDate;
        final int year = Integer.parseInt(datestr.substring(0, 4));
        final int month = Integer.parseInt(datestr.substring(4, 6)) - 1;
        final int day = Integer.parseInt(datestr.substring(6, 8));

        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
                String y = String.valueOf(years);
                String m = String.valueOf(monthOfYear + 1);
                String d = String.valueOf(dayOfMonth);
                // Rebuilds an eight-digit yyyyMMdd string. monthOfYear 8 becomes 9 and is padded
                // to 09, while 9 becomes 10 without padding; days below 10 get a leading zero the
                // same way.
                String dateStr = String.format("%s%s%s", y, (monthOfYear < 9) ? "0" + m : m, (dayOfMonth < 10) ? "0" + d : d);
                String formatDate = DateTools.formatPattern(dateStr, true, "yyyy-MM-dd(E)");
                recordDateText.setText(formatDate);

                // Stores the chosen day and reloads with a zero offset, so changeDate only redraws
                // the label and sends the record request again.
                recordDate = dateStr;
                changeDate(0);
            }
        };
        DatePickerDialog pd = new DatePickerDialog(IpointMainActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, myDateListener, year, month, day);

        pd.show();
    }


    // Breaks the reason name into short lines and appends the signed point total
    private String descriptionFormat(String description, int point) {
        // A missing type name becomes empty, so the label is only the point text, for example
        // (+3).
        if (description == null) {
            description = "";
        }
        int jobNamelength = description.length();
        // Positive totals get an explicit plus sign, while zero and negative totals print as they
        // are: 3 gives (+3) and -2 gives (-2).
        String pointStr = String.format("(%s)", point > 0 ? "+" + point : "" + point);

        int remainder = jobNamelength % 5;

        // When the name length modulo 5 is 0 or 4, the point text starts its own line; otherwise
        // it shares the last line. A 10-character name has remainder 0, so the label ends with a
        // line break and then the points.
        if (remainder > 3 || remainder == 0) {
            pointStr = "\n" + pointStr;
        }
        if (jobNamelength > 5) {
            // Inserts a break after the fifth character by replacing the tail with itself behind a
            // line break: ABCDEFG becomes ABCDE, a break, then FG.
            description = description.replace(description.substring(5), "\n" + description.substring(5));
        }
        if (jobNamelength > 10) {
            // Index 11 is used instead of 10 because the first break has already shifted the text
            // by one. A 12-character ABCDEFGHIJKL becomes ABCDE, a break, FGHIJ, a break, KL. The
            // length test still uses the length from before any breaks were added.
            description = description.replace(description.substring(11), "\n" + description.substring(11));
        }
        return description + pointStr;
    }

    /**
     * Reads the activity id the caller may pass. When it is absent, uuid stays null and onResume
     * falls back to requestActivity.
     */
    private void readUuid() {

        Intent it = getIntent();
        uuid = it.getStringExtra("uuid");


    }

    /**
     * Builds an id-to-name map from objects that carry id and name, and a null array gives an
     * empty map. If two objects share an id, the later name replaces the earlier one.
     */
    private HashMap<String, String> reasonTypeMapParsing(JSONArray jArr) {
        HashMap<String, String> map = new HashMap<>();

        if (jArr == null) {
            return map;
        }
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject object = jArr.optJSONObject(i);
            map.put(object.optString("id"), object.optString("name"));
        }
        return map;
    }

    /**
     * Chooses what the school-role view lists for the current day. In duty mode, when the user is
     * not a manager or the activity has a class id, it searches the class that CourseCache holds
     * for the user id. In education mode it lists school types or searches a single type.
     * Otherwise it searches the user's whole school. Each search comes back as a getSearch reply
     * that fills the manage list.
     */
    private void switchMode() {
        // The && inside the parentheses binds tighter than ||, so the class-id test only matters
        // for managers.
        if (IpointHelper.isDutyMode() && (!isManage || !ansObject.isNull("classid") && !"".equals(ansObject.optString("classid")))) {
            std_record_bar.setVisibility(View.VISIBLE);
            recyclerViewManage.setVisibility(View.GONE);
            String userid = account.getUserid();
            // userid must be numeric because it is parsed to look up the class in CourseCache.
            BaseClassInfo baseClassInfo = CourseCache.getInstance(this).findById(Integer.parseInt(userid));
            pointClass = baseClassInfo.getClassId();
            schNo = account.getSchno();
            requestRecord(null, null, schNo, null, pointClass);
        }
        else if (IpointHelper.isEduMode()) {
            String schoolType = ansObject.optString("schtypes");
            // A blank schtypes shows every known school type as rows, with no request sent.
            if (StringUtil.isBlank(schoolType)) {
                list_type = IpointHelper.schTypes;
                recyclerViewManage.setVisibility(View.VISIBLE);
                recordAdapter.setItems(list_type);
            }
            else {
                // A comma list of two or more types, such as a,b, keeps only the schTypes whose
                // value is in it. A single type such as a is searched directly instead.
                List<String> tagList = Arrays.asList(schoolType.split(","));
                if (tagList.size() > 1) {

                    List<JSONObject> tempList = new ArrayList<>();
                    for (JSONObject object : IpointHelper.schTypes) {
                        if (tagList.contains(object.optString("value"))) {
                            tempList.add(object);
                        }
                    }
                    list_type = tempList;
                    recyclerViewManage.setVisibility(View.VISIBLE);
                    recordAdapter.setItems(tempList);
                } else {
                    manage_record_bar.setVisibility(View.VISIBLE);
                    schType = tagList.get(0);
                    requestRecord(null, schType, null, null, null);

                }
            }
        } else {
            schNo = account.getSchno();
            requestRecord(null, null, schNo, null, null);
        }
    }

    /**
     * Looks up every view once. All later methods use these fields, so this must run before
     * initListeners and any of the init methods.
     */
    private void bindViews() {
        scrollView = findViewById(R.id.scroll_view_need_hide);
        footerImage = findViewById(R.id.fotter_need_hide);
        title_text = findViewById(R.id.tv_title);
        redButton = findViewById(R.id.btn_red);
        blueButton = findViewById(R.id.btn_blue);
        recordDateText = findViewById(R.id.tv_record_date);
        lastButton = findViewById(R.id.btn_last);
        nextButton = findViewById(R.id.btn_next);
        noData = findViewById(R.id.tv_noData);
        noData2 = findViewById(R.id.tv_noData2);
        btn_reason = findViewById(R.id.btn_reason);
        searchButton = findViewById(R.id.btn_search);
        btn_reason2 = findViewById(R.id.btn_reason2);
        manage_record_bar = findViewById(R.id.manage_record_bar);
        recyclerViewManage = findViewById(R.id.recyclerViewManage);
        tv_announce = findViewById(R.id.tv_announce);
        redIcon = findViewById(R.id.icon_btn_red);
        giverLayout = findViewById(R.id.giver_layout);
        giveRecordButton = findViewById(R.id.btn_give_record);
        pointMgtButton = findViewById(R.id.btn_point_mgt);
        std_record_bar = findViewById(R.id.std_record_bar);
        linearLayoutRedTV = findViewById(R.id.layout_btn_red_tv);
        red_tv = findViewById(R.id.tv_btn_red);
        blue_tv = findViewById(R.id.tv_btn_blue);
        blue_icon = findViewById(R.id.icon_btn_blue);
        function_bar = findViewById(R.id.function_bar);
        btn1 = findViewById(R.id.func_btn1);
        btn2 = findViewById(R.id.func_btn2);
        btn3 = findViewById(R.id.func_btn3);
        btn4 = findViewById(R.id.func_btn4);
        funcBtnPic1 = findViewById(R.id.func_btn_pic1);
        funcBtnPic2 = findViewById(R.id.func_btn_pic2);
        funcBtnPic3 = findViewById(R.id.func_btn_pic3);
        funcBtnPic4 = findViewById(R.id.func_btn_pic4);
        funcBtnText1 = findViewById(R.id.func_btn_text1);
        funcBtnText2 = findViewById(R.id.func_btn_text2);
        funcBtnText3 = findViewById(R.id.func_btn_text3);
        funcBtnText4 = findViewById(R.id.func_btn_text4);
        layout_point_record = findViewById(R.id.layout_point_record);
        point_record_p_icon = findViewById(R.id.point_record_p_icon);
        point_record_enter_btn = findViewById(R.id.point_record_enter_btn);
        pointRecordTitle = findViewById(R.id.tv_point_record_title);
        pointRecordText = findViewById(R.id.tv_point_record);
        layout_date_pick = findViewById(R.id.layout_date_pick);
        chart_layout = findViewById(R.id.chart_layout);
    }

    /**
     * Lays out giver mode: the day picker, giver buttons and give button show, and the function
     * bar and reason button hide. It then requests the give summary for the user's idno and
     * school, which lands in the getGiveRecord branch of onSuccess.
     */
    private void initScheduleInfo() {
        recordAdapter = new IpointRecordAdapter(this, new ArrayList<JSONObject>());

        recyclerViewManage.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewManage.setAdapter(recordAdapter);
        giverLayout.setVisibility(View.VISIBLE);
        function_bar.setVisibility(View.GONE);
        layout_date_pick.setVisibility(View.VISIBLE);
        btn_reason.setVisibility(View.GONE);

        redButton.setVisibility(View.VISIBLE);
        // The idno comes from IpointHelper.accountInfo, and the school number from the stored
        // account.
        String idNo = IpointHelper.accountInfo.optString("idno");
        String schNo = account.getSchno();
        requestGiveRecord(idNo, schNo);

    }

    /**
     * Lays out manage mode. The function buttons take the listActon captions, the blue button gets
     * the search icon, and the give button is hidden unless the manager is also a giver.
     */
    private void initSetting() {
        recordAdapter = new IpointRecordAdapter(this, new ArrayList<JSONObject>());
        recyclerViewManage.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewManage.setAdapter(recordAdapter);
        btn_reason.setVisibility(View.VISIBLE);

        if (!isGiver) {
            redButton.setVisibility(View.GONE);
        }
        blue_icon.setImageResource(R.drawable.icon_ipoint_btn_search);

        function_bar = findViewById(R.id.function_bar);
        funcBtnPic3.setImageResource(R.drawable.icon_ipoint_btn_point_mgt);
        funcBtnPic4.setImageResource(R.drawable.icon_ipoint_btn_setting);


        funcBtnText1.setText(listActon[0]);
        funcBtnText2.setText(listActon[1]);
        funcBtnText3.setText(listActon[2]);
        funcBtnText4.setText(listActon[3]);

        String creatorRole = ansObject.optString("creator_role");
        // && binds before ||, so this holds for a school-created activity, or for an
        // education-created one when the user's school number does not end in 9999. It relabels
        // the fourth button as a class list and sets canManage, which the btn4 handler checks
        // first. It then redraws the toolbar with the manager variant.
        if (creatorRole.equals("school") || creatorRole.equals("edu") && !account.getSchno().endsWith("9999")) {
            funcBtnPic4.setImageResource(R.drawable.icon_acc_cards);
            funcBtnText4.setText("班級列表");
            canManage = true;
            showToolbarFragment();
        }
        layout_date_pick.setVisibility(View.VISIBLE);


        String idNo = IpointHelper.accountInfo.optString("idno");
        String schNo = account.getSchno();
        requestGiveRecord(idNo, schNo);
    }

    /**
     * Lays out permit mode. The chart area and function bar show with the pointTexts captions and
     * the day picker hides. The give button appears only for a parent role when the activity
     * allows parent giving.
     */
    private void initRecordInfo() {
        recordAdapter = new IpointRecordAdapter(this, new ArrayList<JSONObject>());
        recyclerViewManage.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewManage.setAdapter(recordAdapter);
        if ("par".equals(account.getRole()) && this.isParGive) {
            red_tv.setText("家長給點");
            redButton.setVisibility(View.VISIBLE);
        } else {
            redButton.setVisibility(View.GONE);
        }

        pointRecordText.setTextColor(Color.parseColor("#1f62c7"));
        point_record_p_icon.setImageResource(R.drawable.icon_ipoint_dark_blue_p);
        chart_layout.setVisibility(View.VISIBLE);
        btn_reason.setVisibility(View.VISIBLE);
        function_bar.setVisibility(View.VISIBLE);
        funcBtnPic3.setImageResource(R.drawable.icon_ipoint_btn_degree);
        funcBtnPic4.setImageResource(R.drawable.icon_ipoint_btn_bid);

        funcBtnText1.setText(pointTexts[0]);
        funcBtnText2.setText(pointTexts[1]);
        funcBtnText3.setText(pointTexts[2]);
        funcBtnText4.setText(pointTexts[3]);
        layout_date_pick.setVisibility(View.GONE);

    }


    /**
     * Gets the shared app and account objects and creates the dialog before binding views and
     * listeners; network loading waits for onResume.
     */
    private void initialize() {
        this.session = SchoolApp.getInstance();
        this.account = AccountRepository.getInstance(this).getAccount();
        this.loading = new ProgressDialog(this);
        readUuid();
        bindViews();
        initListeners();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used when opening the settings screen from btn4 or onReset2, so
        // a successful return from settings closes this screen too.
        if (requestCode == 101 && resultCode == RESULT_OK) {

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_ipoint_main_new);
        SchoolApp.getInstance().registerActivity(this);
        initialize();


    }


    /**
     * Moves recordDate by number days (-1, 0 or 1 from the callers), updates the date label, then
     * reloads. The school role goes through switchMode to a getSearch list. Every other role asks
     * getRecord for its own records, which redraws the chart, using the idno from
     * IpointHelper.accountInfo when present and the account identity otherwise.
     */
    private void changeDate(int number) {
        recordDate = DateTools.addDays(recordDate, number);
        recordDateText.setText(DateTools.formatPattern(recordDate, true, "yyyy-MM-dd(E)"));


        if ("sch".equals(account.getRole())) {
            switchMode();
        } else {
            String accountStr = IpointHelper.accountInfo.optString("idno", account.getIdentity());
            requestRecord(accountStr, null, null, null, null);
        }
    }

    /**
     * When the blue button is hidden, centers the red button's label and shows its spacer view.
     */
    private void adjustRedLayout() {
        if (blueButton.getVisibility() == View.GONE) {
            linearLayoutRedTV.setGravity(Gravity.CENTER);
            linearLayoutRedTV.findViewById(R.id.space).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sums point by reason_type_id and draws one chart: an empty chart for no types, a bar chart
     * for one to three types, and a radar chart for four or more. Example: records A +3, A +2 and
     * B -4 give A 5 and B -4, with a largest value of 5. The bars use absolute values 5 and 4, and
     * the radar scales them to 95 × 5/5 = 95 and 95 × 4/5 = 76 on its 0 to 100 axis.
     */
    private void showReasonChart(JSONArray reasonArr) {
        Map<String, Integer> typeIdPointMap = new HashMap<>();
        Integer largestPointValue = 0;
        for (int i = 0; i < reasonArr.length(); i++) {
            JSONObject object = reasonArr.optJSONObject(i);
            String typeId = object.optString("reason_type_id");
            Integer point = object.optInt("point");

            if (typeIdPointMap.containsKey(typeId)) {
                int tempPoint = typeIdPointMap.get(typeId) + point;
                typeIdPointMap.put(typeId, tempPoint);

            } else {
                typeIdPointMap.put(typeId, point);
            }

            // largestPointValue compares the signed running sums, so it keeps the biggest positive
            // total reached at any step.
            if (typeIdPointMap.get(typeId) > largestPointValue) {
                largestPointValue = typeIdPointMap.get(typeId);
            }
        }
        String[] labels = new String[typeIdPointMap.size()];
        float[] yVals = new float[typeIdPointMap.size()];
        float[] yValsForRadar = new float[typeIdPointMap.size()];

        String[] colorStringArray = new String[typeIdPointMap.size()];
        int index = 0;
        // One pass over the map fills labels, values and colors at the same index, which keeps the
        // three arrays aligned; their order follows the HashMap's key order.
        for (String typeId : typeIdPointMap.keySet()) {

            String name = IpointHelper.typeNames.get(typeId);
            labels[index] = descriptionFormat(name, typeIdPointMap.get(typeId));
            yVals[index] = typeIdPointMap.get(typeId) > 0 ? typeIdPointMap.get(typeId) : -typeIdPointMap.get(typeId);
            yValsForRadar[index] = (yVals[index] / largestPointValue) * 95;
            colorStringArray[index] = IpointHelper.getTypeColor(typeId);
            index++;
        }
        if (typeIdPointMap.size() == 0) {
            showEmptyChart();
        } else if (typeIdPointMap.size() > 3) {

            showRadarChart(labels, yValsForRadar, colorStringArray);
        } else {
            showBarChart(labels, yVals, colorStringArray);
        }


    }


    /**
     * One shared listener serves every button and dispatches on view id. The function buttons are
     * used by both the manage and permit layouts, so their cases compare the current caption with
     * listActon to tell which layout labelled them.
     */
    private void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore taps while a request is still loading
                if (loading.isShowing()) {
                    return;
                }
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.btn_blue:
                        // When the blue button shows the search caption, it acts as the search
                        // button by firing that button's click.
                        if ("查詢學生".equals(blue_tv.getText().toString())) {
                            searchButton.performClick();
                            return;
                        }
                        // In duty mode the class id is looked up in CourseCache by numeric user id
                        // and passed to the class-teacher chooser; otherwise the award screen
                        // opens in gift mode.
                        if (IpointHelper.isDutyMode()) {
                            String userid = account.getUserid();
                            BaseClassInfo baseClassInfo = CourseCache.getInstance(IpointMainActivity.this).findById(Integer.parseInt(userid));
                            pointClass = baseClassInfo.getClassId();
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("classid", pointClass);
                            intent.setClass(IpointMainActivity.this, IpointClsTeaChooseActivity.class);
                        } else {
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));
                            intent.putExtra("function", "gift");
                            intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                        }
                        startActivity(intent);
                        break;

                    case R.id.btn_give_record:
                        intent.putExtra("data", ansObject.toString());
                        // sdate is the viewed day with 0000 appended, the twelve-character form
                        // shared by the record intents and requests.
                        intent.putExtra("sdate", recordDate.concat("0000"));
                        intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));
                        intent.putExtra("isGiverRecord", true);
                        intent.putExtra("hold_sum_str", holdSumStr);
                        intent.setClass(IpointMainActivity.this, IpointRecordActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.btn_last:
                        changeDate(-1);
                        break;

                    case R.id.btn_next:
                        changeDate(1);
                        break;

                    case R.id.btn_point_mgt:
                        intent.putExtra("data", ansObject.toString());
                        intent.putExtra("function", "pointMgt");
                        intent.setClass(IpointMainActivity.this, IpointPointMgtActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.btn_reason:
                    case R.id.btn_reason2:
                        intent.putExtra("data", ansObject.toString());
                        intent.putExtra("function", "reason");
                        intent.setClass(IpointMainActivity.this, IpointReasonActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.btn_red:
                        intent.putExtra("data", ansObject.toString());
                        intent.putExtra("function", "give");
                        intent.setClass(IpointMainActivity.this, IpointReasonActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.btn_search:
                        intent.putExtra("function", "saerch");
                        intent.putExtra("data", ansObject.toString());
                        intent.putExtra("sdate", recordDate.concat("0000"));
                        intent.setClass(IpointMainActivity.this, IpointSearchActivity.class);
                        startActivity(intent);
                        break;

                    // A manage caption opens the giver's own record with holdSumStr; a permit
                    // caption opens the user's record with remainingPoints and stdClass.
                    case R.id.func_btn1:
                        if (listActon[0].equals(funcBtnText1.getText().toString())) {
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("sdate", recordDate.concat("0000"));
                            intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));
                            intent.putExtra("isGiverRecord", true);
                            intent.putExtra("hold_sum_str", holdSumStr);
                            intent.setClass(IpointMainActivity.this, IpointRecordActivity.class);
                            startActivity(intent);
                        } else {
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("function", "record");
                            intent.putExtra("mypoint", remainingPoints);
                            intent.putExtra("std_class", stdClass);
                            intent.putExtra("sdate", recordDate.concat("0000"));
                            intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));
                            intent.setClass(IpointMainActivity.this, IpointRecordActivity.class);
                            startActivity(intent);
                        }
                        break;

                    case R.id.func_btn2:
                        // In manage mode this opens the award screen directly with the hold sum.
                        // In permit mode it opens only if checkFeature finds awd_prize set to 1.
                        // Both paths pass tag 1.
                        if (listActon[1].equals(funcBtnText2.getText().toString())) {
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));

                            intent.putExtra("function", "gift");
                            intent.putExtra("tag", 1);
                            intent.putExtra("hold_sum", holdSumStr);
                            intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                            startActivity(intent);


                        } else {

                            if (checkFeature(pointTexts[1])) {

                                intent.putExtra("data", ansObject.toString());
                                intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));
                                intent.putExtra("function", "gift");
                                intent.putExtra("tag", 1);
                                intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                                startActivity(intent);
                            }


                        }

                        break;

                    case R.id.func_btn3:
                        // Manage mode opens point management; permit mode opens the award screen
                        // with tag 0, but only when awd_degree is 1.
                        if (listActon[2].equals(funcBtnText3.getText().toString())) {
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("function", "pointMgt");
                            intent.setClass(IpointMainActivity.this, IpointPointMgtActivity.class);
                            startActivity(intent);
                        } else {
                            if (checkFeature(pointTexts[2])) {
                                intent.putExtra("data", ansObject.toString());
                                intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));
                                intent.putExtra("function", "gift");
                                intent.putExtra("tag", 0);

                                intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                                startActivity(intent);
                            }

                        }
                        break;

                    case R.id.func_btn4:
                        // canManage is tested before the caption because initSetting relabels this
                        // button as a class list when the flag is set.
                        if (canManage) {
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("function", "pointMgt");
                            intent.setClass(IpointMainActivity.this, IpointClassListActivity.class);
                            startActivity(intent);
                        } else if (listActon[3].equals(funcBtnText4.getText().toString())) {
                            intent.putExtra("data", ansObject.toString());
                            intent.putExtra("function", "setting");
                            intent.setClass(IpointMainActivity.this, IpointNewActivity.class);
                            // Opened for result 101, so onActivityResult can close this screen
                            // when settings return OK.
                            startActivityForResult(intent, 101);
                        } else {
                            // Tag 2 goes with the fourth permit caption, gated by awd_bid.
                            if (checkFeature(pointTexts[3])) {
                                intent.putExtra("data", ansObject.toString());
                                intent.putExtra("permit_idno", IpointHelper.accountInfo.optString("idno"));
                                intent.putExtra("function", "gift");
                                intent.putExtra("tag", 2);
                                intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                                startActivity(intent);
                            }

                        }
                        break;

                    case R.id.layout_point_record:
                        // Tapping the summary card replays the give-record button for givers and
                        // the first function button for everyone else, so it follows whichever of
                        // those cases applies.
                        if (isGiver) {
                            giveRecordButton.callOnClick();
                        } else {
                            btn1.callOnClick();
                        }
                        break;

                    case R.id.tv_announce:
                        // The getParApply branch makes tv_announce visible at the same moment it
                        // stores parApplyJarr, which is read here.
                        intent.putExtra("data", ansObject.toString());
                        intent.putExtra("function", "parApply");
                        intent.putExtra("applyList", parApplyJarr.toString());
                        intent.setClass(IpointMainActivity.this, IpointParApplyActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.tv_record_date:
                        showDatePicker();
                        break;

                    default:
                        break;
                }
            }
        };

        // Every view registered here needs a matching case above, or its tap falls to the default
        // and does nothing.
        redButton.setOnClickListener(clickListener);
        blueButton.setOnClickListener(clickListener);
        lastButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        btn_reason.setOnClickListener(clickListener);
        btn_reason2.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        tv_announce.setOnClickListener(clickListener);
        recordDateText.setOnClickListener(clickListener);
        btn1.setOnClickListener(clickListener);
        btn2.setOnClickListener(clickListener);
        btn3.setOnClickListener(clickListener);
        btn4.setOnClickListener(clickListener);
        pointMgtButton.setOnClickListener(clickListener);
        giveRecordButton.setOnClickListener(clickListener);
        layout_point_record.setOnClickListener(clickListener);
    }


    /**
     * Reloads each time the screen returns. After the first load, ansObject holds the activity's
     * uuid and that activity is fetched again. Before it, the intent's uuid is used, and with
     * neither, the user's activity list is fetched and its first entry opened. The toolbar is
     * drawn first, so it is present before any data arrives.
     */
    @Override
    protected void onResume() {

        super.onResume();
        showToolbarFragment();
        if (ansObject.has("uuid")) {

            String tempUuid = ansObject.optString("uuid");
            requestSingleActivity(tempUuid);

        } else {
            if (!StringUtil.isBlank(uuid)) {
                requestSingleActivity(uuid);
            } else {
                loading.setMessage(getString(R.string.loading));
                loading.show();
                requestActivity(false);
            }

        }
    }

    /**
     * Applies a freshly loaded activity. It reads the flags, greys the title once edate is earlier
     * than the current 12-digit timestamp, and picks manage, giver or permit mode in that
     * priority. It then asks for announcements and the day's records. edate must be numeric for
     * the comparison.
     */
    private void applyActivity() {
        showToolbarFragment();
        String name = ansObject.optString("activity_name");
        this.isManage = ansObject.optBoolean("is_manage");
        this.isGiver = ansObject.optBoolean("is_giver");
        this.isParGive = ansObject.optString("giver_par").equals("1");

        String endTime = ansObject.optString("edate");
        title_text.setText(name);
        if (Long.parseLong(endTime) < Long.parseLong(DateTools.currentTimestamp(12))) {
            title_text.setTextColor(Color.parseColor("#afafaf"));
        }
        // In duty mode the parent applications are requested, and the blue button appears when the
        // activity has no class id.
        if (IpointHelper.isDutyMode()) {
            requestParApply();
            if (ansObject.isNull("classid") || "".equals(ansObject.optString("classid"))) {
                blueButton.setVisibility(View.VISIBLE);
            }
        }
        if ((this.isManage)) {
            mode = "manage";
            initSetting();
        } else if (this.isGiver) {
            mode = "giver";
            initScheduleInfo();

        } else {
            mode = "permit";
            initRecordInfo();
            // Permit mode asks for two totals. The first runs from the first of this month to that
            // day plus the month's day count, for example day 01 plus 30 days in a 30-day month.
            // The second uses blank dates and covers the whole activity.
            int year = Integer.parseInt(recordDate.substring(0, 4));
            int month = Integer.parseInt(recordDate.substring(4, 6));
            int days = DateTools.daysInMonth(year, month);
            String dateStrMonth = recordDate.substring(0, 6) + "01";
            String dateStr = recordDate.substring(0, 6) + "01";
            dateStr = DateTools.addDays(dateStr, days);
            this.requestValidPoint(dateStrMonth, dateStr);
            this.requestValidPoint("", "");
        }
        adjustRedLayout();
        requestAnnounce();
        changeDate(0);
    }

    /**
     * Dispatches each API reply by its action name. Every reply except getActivity and
     * getSingleActivity lowers the loading count. Those two show the dialog directly without
     * counting, so it stays up while applyActivity's counted requests run and closes when the last
     * of them answers.
     */
    @Override
    public void onSuccess(JSONArray jArr, String action, JSONObject jObj)
            throws JSONException {


        AppLog.log(tag, "ApiName = " + action + " para = " + jArr + " extra = " + jObj);

        if (!"getSingleActivity".equals(action) && !"getActivity".equals(action)) {
            hideLoading();
        }

        switch (action) {
            case "updateActivity":
                onCancel();
                break;
            case "getValidPoint":
                // Remaining points are earned minus spent minus bid: a sum of 120, sum_used of 30
                // and bid_used of 15 leave 75, which the top fragment shows.
                this.totalPoints = jObj.optInt("sum");
                int sumUsed = jObj.optInt("sum_used");
                int bidUsed = jObj.optInt("bid_used");
                this.remainingPoints = totalPoints - sumUsed - bidUsed;
                AppLog.log(tag, " extra = " + jObj);
                showTopFragment(IpointHelper.formatPoint(remainingPoints));
                break;

            case "getValidPointMonth":
                this.totalPoints = jObj.optInt("sum");
                int monthSumUsed = jObj.optInt("sum_used");
                int monthBidUsed = jObj.optInt("bid_used");
                this.remainingPoints = totalPoints - monthSumUsed - monthBidUsed;
                // The monthly reply shows the month's earned sum in the record card, not the
                // remainder.
                pointRecordTitle.setText("本月獲得");
                pointRecordText.setText(IpointHelper.formatPoint(totalPoints));
                break;
            case "getActivity":
                // An empty list sets the cancel result code and closes the screen; otherwise only
                // the first activity is loaded in detail.
                if (jArr.length() > 0) {

                    JSONObject firstActivity = jArr.optJSONObject(0);
                    String activity_uuid = firstActivity.optString("uuid");

                    requestSingleActivity(activity_uuid);

                } else {
                    setResult(api_cancel_code);
                    finish();
                }
                break;
            case "getSingleActivity":
                if (jArr.length() > 0) {
                    JSONObject tempObj = jArr.optJSONObject(0);

                    // Each reason type is rewritten as an object with id, name and status for
                    // reasonTypeMapParsing and IpointHelper. An entry without type_id or type_name
                    // still adds an empty object, so the new array keeps the same length. The raw
                    // list is also kept on the activity object.
                    if (jObj.has("reason_type_list")) {
                        JSONArray reasonTypeArray = jObj.optJSONArray("reason_type_list");
                        tempObj.put("reason_type_list", reasonTypeArray);
                        JSONArray newReasonTypeArray = new JSONArray();
                        for (int index = 0; index < reasonTypeArray.length(); index++) {
                            JSONObject tempReasonObj = reasonTypeArray.getJSONObject(index);
                            JSONObject newObj = new JSONObject();
                            if (tempReasonObj.has("type_id") && tempReasonObj.has("type_name")) {
                                newObj.put("id", tempReasonObj.optString("type_id"));
                                newObj.put("name", tempReasonObj.optString("type_name"));

                                newObj.put("status", tempReasonObj.optString("status"));
                            }
                            newReasonTypeArray.put(newObj);
                        }

                        HashMap<String, String> typeMap = reasonTypeMapParsing(newReasonTypeArray);
                        IpointHelper.setTypeMap(typeMap, newReasonTypeArray);
                    }
                    // ansObject must be replaced before applyActivity runs, since every request it
                    // starts reads the uuid from it.
                    ansObject = tempObj;
                    applyActivity();
                } else {
                    // An empty reply closes the dialog without applying anything and leaves the
                    // previous ansObject in place.
                    loading.dismiss();
                }
                break;
            case "getGiveRecord":
                int alreadyGiveSum = jObj.optInt("already_give_sum");
                int holdSum = jObj.optInt("hold_sum");

                pointRecordTitle.setText("已發出點數");

                pointRecordText.setText(IpointHelper.formatPoint(alreadyGiveSum));

                // holdSumStr is kept for the give-record and award intents as well as for the top
                // fragment.
                holdSumStr = IpointHelper.formatPoint(holdSum);
                this.showTopFragment(holdSumStr);
                break;
            case "getParApply":
                if (jArr.length() > 0) {
                    tv_announce.setVisibility(View.VISIBLE);
                    // The announcement text carries the number of pending parent applications.
                    tv_announce.setText(String.format("%d筆家長給點待審核 >", jArr.length()));
                    parApplyJarr = jArr;
                } else {
                    tv_announce.setVisibility(View.GONE);

                }
                break;
            case "getRecord":
                recordList = new ArrayList<>();
                // The previous chart is removed before showReasonChart adds a new one, so
                // chart_layout holds a single chart.
                this.chart_layout.removeView(this.chartView);
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject tempObj = jArr.optJSONObject(i);
                    // Each record gets its reason type's color under the key color.
                    String color = IpointHelper.getTypeColor(tempObj.optString("reason_type_id"));
                    tempObj.put("color", color);
                    recordList.add(tempObj);
                }
                this.showReasonChart(jArr);
                break;

            case "getSearch":

                // Results fill the manage list, and outside duty mode the manage header bar is
                // shown as well. An empty reply hides both bars and the list and shows the no-data
                // text.
                if (jArr.length() > 0) {
                    noData.setVisibility(View.GONE);

                    if (!IpointHelper.isDutyMode()) {
                        manage_record_bar.setVisibility(View.VISIBLE);
                    }

                    recyclerViewManage.setVisibility(View.VISIBLE);
                    searchList = new ArrayList<>();
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject tempObj = jArr.optJSONObject(i);
                        searchList.add(tempObj);
                    }
                    recordAdapter.setItems(this.searchList);

                } else {
                    manage_record_bar.setVisibility(View.GONE);
                    std_record_bar.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);
                    manage_record_bar.setVisibility(View.GONE);
                    recyclerViewManage.setVisibility(View.GONE);
                }

                break;
            case "getAnnounce":
                // Any announcement whose uuid is not among the read ids marks the toolbar as having news
                String readList = IpointHelper.getAnnotation(this);
                for (int i = 0; i < jArr.length(); i++) {
                    // contains runs as a substring search over the read-id text. getString throws
                    // JSONException for an entry without uuid, and onSuccess declares that
                    // exception.
                    if (!readList.contains(jArr.optJSONObject(i).getString("uuid"))) {
                        this.hasNewAnnounce = true;
                        showToolbarFragment();
                        break;
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * Closes the dialog, resets the request count and shows the server message after its first
     * colon. code:text shows text, and a message with no colon is shown whole because indexOf
     * gives -1 and adding 1 makes 0. A reply without a message uses a generic error string, and
     * any exception, such as one from a null jObj, is only printed.
     */
    @Override
    public void onFailure(JSONObject jObj, String action) {
        loading.dismiss();
        loadingCount = 0;
        try {
            String message;
            if (jObj.has("message")) {
                message = jObj.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            String errorMessage = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(errorMessage).setPositiveButton(
                            R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down only while the dialog is showing, so replies that arrive after it is dismissed
     * change nothing. When the count reaches zero, it closes the dialog and reveals the content
     * and footer.
     */
    public void hideLoading() {

        if (loading != null && loading.isShowing()) {
            loadingCount--;
            if (loadingCount <= 0) {
                loading.dismiss();
                scrollView.setVisibility(View.VISIBLE);
                footerImage.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onCancel() {

        finish();
    }

    @Override
    public void onConfirm() {
        Intent intent = new Intent();
        intent.putExtra("data", ansObject.toString());
        intent.putExtra("function", "announce");
        intent.setClass(IpointMainActivity.this, IpointAnnActivity.class);
        startActivity(intent);
    }

    /**
     * Counts one more outstanding request and shows the dialog if it is hidden. Each call should
     * be matched by a reply that reaches hideLoading or onFailure.
     */
    public void showLoading() {
        loadingCount++;
        if (loading != null && !loading.isShowing()) {
            loading.show();
        }
    }

    @Override
    public void onReset2() {
        Intent intent = new Intent();
        intent.putExtra("data", ansObject.toString());
        intent.putExtra("function", "setting");
        intent.setClass(IpointMainActivity.this, IpointNewActivity.class);
        startActivityForResult(intent, 101);
    }


    /**
     * Builds a new top fragment with the current mode, the account, the point text and this
     * activity as its listener. It is added the first time and replaced after that, so each points
     * reply redraws it.
     */
    private void showTopFragment(String asker_hold_sum) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.ipoint_pub_top);

        IpointTopFragment topFragment = IpointTopFragment.newInstance(this.mode, this.account, asker_hold_sum, this);
        if (fragment == null) {

            fragmentTransaction.add(R.id.ipoint_pub_top, topFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.ipoint_pub_top, topFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Picks one of four toolbar variants from hasNewAnnounce and canManage, then adds or replaces
     * the fragment in modeltopLayout. It is called again wherever either flag may have changed.
     */
    private void showToolbarFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbarFragment;
        if (this.hasNewAnnounce) {
            if (canManage) {
                toolbarFragment = ToolbarFragment.newInstance("IPoint", 613);
            } else {
                toolbarFragment = ToolbarFragment.newInstance("IPoint", 611);
            }

        } else {
            if (canManage) {
                toolbarFragment = ToolbarFragment.newInstance("IPoint", 614);
            } else {
                toolbarFragment = ToolbarFragment.newInstance("IPoint", 612);
            }

        }

        if (fragment == null) {

            fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Draws one bar per reason type into a newly inflated chart view and appends that view to
     * chart_layout. The labels carry line breaks from descriptionFormat, so the default x-axis
     * renderer is replaced with MultiLineXAxisRenderer and an extra bottom offset is reserved.
     */
    private void showBarChart(String[] labels, float[] yVals, String[] colorStringArray) {
        int minimumWidth = 0;
        int minimumHeight = 0;
        XAxis xAxis;
        BarChart barChart;
        ArrayList<BarEntry> yVal = new ArrayList<>();
        List<String> xVal = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);
        chartView = inflater.inflate(R.layout.models_ipoint_bar_chart, null, false);
        barChart = chartView.findViewById(R.id.chart1);
        for (int i = 0; i < labels.length; i++) {
            xVal.add(labels[i]);
            yVal.add(new BarEntry(i, yVals[i]));
        }

        minimumHeight = 800;
        // The width is chart_layout's current laid-out width, which is 0 if the layout has not
        // been measured yet.
        minimumWidth = chart_layout.getWidth();

        barChart.setMinimumHeight(minimumHeight);
        barChart.setMinimumWidth(minimumWidth);
        Description description = new Description();
        description.setText("");
        barChart.setDescription(description);
        xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1, one label per entry and IndexAxisValueFormatter together make bar i show
        // labels[i].
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(xVal.size());
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        BarDataSet barDataSet = new BarDataSet(yVal, "");
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < colorStringArray.length; i++) {
            colors.add(Color.parseColor(colorStringArray[i]));
        }
        barChart.setExtraBottomOffset(25f);
        barChart.getLegend().setEnabled(false);

        barChart.setXAxisRenderer(new MultiLineXAxisRenderer(barChart.getViewPortHandler(), barChart.getXAxis(), barChart.getTransformer(YAxis.AxisDependency.LEFT)));

        xAxis.setCenterAxisLabels(false);
        barDataSet.setColors(colors);
        ArrayList<IBarDataSet> barDataSets = new ArrayList<>();
        barDataSets.add(barDataSet);
        BarData data = new BarData(barDataSets);
        data.setHighlightEnabled(false);
        data.setDrawValues(false);
        barChart.setData(data);
        // Each bar takes 0.2 of its x unit.
        barChart.getBarData().setBarWidth(0.2f);
        barChart.invalidate();

        chart_layout.addView(chartView);

    }

    /**
     * Adds the plain radar layout with no data set; it is used when the day's records contain no
     * reason types.
     */
    private void showEmptyChart() {
        LayoutInflater inflater = LayoutInflater.from(this);

        chartView = inflater.inflate(R.layout.models_ipoint_radar_chart, null, false);
        chart_layout.addView(chartView);

    }

    /**
     * Draws a filled radar with one axis per reason type. showReasonChart has already scaled the
     * values so the largest is 95, and the y axis is fixed at 0 to 100 with hidden labels, so the
     * largest type reaches 95 percent of the radius.
     */
    private void showRadarChart(String[] labels, float[] yVals, String[] colorStringArray) {
        int minimumWidth = 0;
        int minimumHeight = 0;
        LayoutInflater inflater = LayoutInflater.from(this);
        chartView = inflater.inflate(R.layout.models_ipoint_radar_chart_custom, null, false);
        CustomRadarChart mChart = chartView.findViewById(R.id.chart1);
        mChart.getDescription().setEnabled(false);

        // The radar's minimum size is tied to the screen width, giving a square chart.
        minimumHeight = SchoolApp.getInstance().getScreenWidth() + 10;
        minimumWidth = minimumHeight;
        mChart.setMinimumHeight(minimumHeight);
        mChart.setMinimumWidth(minimumWidth);
        mChart.setWebLineWidth(1f);
        mChart.setWebColor(Color.GRAY);
        mChart.setWebLineWidthInner(1f);
        mChart.setWebColorInner(Color.GRAY);
        mChart.setWebAlpha(100);
        mChart.setDrawWeb(true);
        mChart.setRotationEnabled(false);

        ArrayList<RadarEntry> entries = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            RadarEntry entry = new RadarEntry(yVals[i]);
            entry.setIcon(new ColorDrawable(Color.parseColor(colorStringArray[i])));
            entries.add(new RadarEntry(yVals[i]));
        }
        RadarDataSet set = new RadarDataSet(entries, "積點事由");
        set.setLineWidth(2f);

        set.setColor(Color.parseColor("#5bbaff"));
        set.setFillColor(Color.parseColor("#5bbaff"));

        set.setDrawFilled(true);
        ArrayList<IRadarDataSet> sets = new ArrayList<>();
        sets.add(set);
        RadarData data = new RadarData(set);
        data.setDrawValues(false);

        mChart.setXAxisRendererRadarChart(new MultiLineRadarXAxisRenderer(mChart.getViewPortHandler(), mChart.getXAxis(), mChart));

        mChart.setData(data);
        mChart.invalidate();
        XAxis xAxis = mChart.getXAxis();
        // Axis i is labelled labels[i] through IndexAxisValueFormatter, and the labels keep their
        // line breaks for the multi-line renderer.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setTextColor(Color.BLACK);
        YAxis yAxis = mChart.getYAxis();
        yAxis.setLabelCount(6, true);
        yAxis.setTextSize(14f);
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        yAxis.setDrawLabels(false);
        mChart.getLegend().setEnabled(false);
        chart_layout.addView(chartView);
    }

    /**
     * Shows a cancelable alert with a single confirm button that only closes it.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setCancelable(true).setPositiveButton(R.string.confirm, null);
        dialog.show();
    }

    /**
     * Asks for the user's activity list; onSuccess then loads the first entry through
     * requestSingleActivity. The dialog is shown directly instead of through showLoading, which
     * matches onSuccess skipping hideLoading for this action.
     */
    private void requestActivity(boolean isHistory) {


        loading.setMessage(getString(R.string.loading));
        loading.show();

        try {
            JSONObject aObj = new JSONObject();
            aObj.put("method", "getActivity");
            aObj.put("idno", IpointHelper.accountInfo.optString("idno", account.getIdentity()));
            aObj.put("history", isHistory);
            aObj.put("school_type", account.getSchoolType());

            // Students and parents are both sent as std with the account's class number. A school
            // account counts as edu when its school number is two letters or digits, then 999,
            // then one digit, as in AB9990, while AB1230 stays sch. Other roles send no role
            // field.
            String role = IpointHelper.accountInfo.optString("role", account.getRole());
            switch (role) {
                case "std":
                    aObj.put("role", "std");
                    aObj.put("classid", account.getClsno());
                    break;
                case "par":
                    aObj.put("classid", account.getClsno());
                    aObj.put("role", "std");
                    break;
                case "sch":
                    if (Pattern.compile("^[A-Za-z0-9]{2}[9]{3}[0-9]$").matcher(account.getSchno()).matches()) {
                        aObj.put("role", "edu");
                    } else {
                        aObj.put("role", "sch");
                    }
                    break;
            }
            new IpointApi(this).selectIpoint("getActivity",
                    SchoolApp.getInstance().getTargetUrlBase(), aObj, account.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches announcements for the current activity; the getAnnounce branch compares their uuids
     * with the list of read ids.
     */
    private void requestAnnounce() {

        loading.setMessage(getString(R.string.loading));
        showLoading();
        try {
            JSONObject aObj = new JSONObject();
            aObj.put("activity_uuid", ansObject.optString("uuid"));

            new IpointApi(this).selectAnnounce("getAnnounce",
                    session.getTargetUrlBase(), aObj, account.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the giver's handed-out and held point totals for this activity.
     */
    private void requestGiveRecord(String idNo, String schNo) {

        loading.setMessage(getString(R.string.loading));
        showLoading();
        try {
            JSONObject aObj = new JSONObject();
            aObj.put("method", "getGiveRecord");
            aObj.put("activity_uuid", ansObject.optString("uuid"));
            aObj.put("idno", idNo);
            aObj.put("schno", schNo);
            new IpointApi(this).selectRecord("getGiveRecord",
                    session.getTargetUrlBase(), aObj, account.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches parent give applications awaiting review. In duty mode the request is limited to the
     * class found for the user's numeric id.
     */
    private void requestParApply() {

        loading.setMessage(getString(R.string.loading));
        showLoading();
        try {
            JSONObject aObj = new JSONObject();
            aObj.put("method", "getParGive");
            aObj.put("activity_uuid", ansObject.optString("uuid"));
            if (IpointHelper.isDutyMode()) {
                String userid = account.getUserid();
                BaseClassInfo baseClassInfo = CourseCache.getInstance(this).findById(Integer.parseInt(userid));
                aObj.put("classid", baseClassInfo.getClassId());
            }
            new IpointApi(this).selectRecord("getParApply",
                    session.getTargetUrlBase(), aObj, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one record query for the current activity. With a permit_idno it is sent as getRecord
     * and feeds the chart. Without one it covers one day, from recordDate plus 0000 to the next
     * day plus 0000, and is sent as getSearch for the list. Only the first filter that applies is
     * added: school with class id, then school with year, then school alone, then school type.
     */
    private void requestRecord(String permit_idno, String schType, String school, String classType, String classid) {

        loading.setMessage(getString(R.string.loading));
        showLoading();
        try {
            JSONObject aObj = new JSONObject();
            aObj.put("method", "getRecord");
            aObj.put("activity_uuid", ansObject.optString("uuid"));
            // org.json's put removes the key when the value is null, so callers that pass null
            // send no permit_idno.
            aObj.put("permit_idno", permit_idno);
            if (StringUtil.isBlank(permit_idno)) {
                aObj.put("sdate", recordDate.concat("0000"));
                aObj.put("edate", DateTools.addDays(recordDate, 1).concat("0000"));
            }

            if (!StringUtil.isBlank(school) && !StringUtil.isBlank(classid)) {
                aObj.put("permit_schno", school);
                aObj.put("permit_classid", classid);
            } else if (!StringUtil.isBlank(school) && !StringUtil.isBlank(classType)) {
                aObj.put("permit_schno", school);
                aObj.put("permit_year", classType);
            } else if (!StringUtil.isBlank(school)) {
                aObj.put("permit_schno", school);
            } else if (!StringUtil.isBlank(schType)) {
                aObj.put("permit_schtype", schType);
            }
            IpointApi ipointApi = new IpointApi(this);
            if (!StringUtil.isBlank(permit_idno)) {
                ipointApi.selectRecord("getRecord",
                        session.getTargetUrlBase(), aObj, account.getAccessToken());
            } else {
                ipointApi.selectRecord("getSearch",
                        session.getTargetUrlBase(), aObj, account.getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same body as requestActivity plus reason_type true and the activity uuid, as
     * getSingleActivity, so onSuccess stores the activity and its reason types and runs
     * applyActivity. The dialog is shown directly, outside the count.
     */
    private void requestSingleActivity(String tempUuid) {


        loading.setMessage(getString(R.string.loading));
        loading.show();

        try {
            JSONObject aObj = new JSONObject();
            aObj.put("method", "getActivity");
            aObj.put("idno", IpointHelper.accountInfo.optString("idno", account.getIdentity()));
            aObj.put("history", false);
            aObj.put("school_type", account.getSchoolType());
            aObj.put("reason_type", true);
            aObj.put("activity_uuid", tempUuid);
            String role = IpointHelper.accountInfo.optString("role", account.getRole());
            switch (role) {
                case "std":
                    aObj.put("role", "std");
                    aObj.put("classid", account.getClsno());
                    break;
                case "par":
                    aObj.put("classid", account.getClsno());
                    aObj.put("role", "std");
                    break;
                case "sch":
                    if (Pattern.compile("^[A-Za-z0-9]{2}[9]{3}[0-9]$").matcher(account.getSchno()).matches()) {
                        aObj.put("role", "edu");
                    } else {
                        aObj.put("role", "sch");
                    }
                    break;
            }
            new IpointApi(this).selectIpoint("getSingleActivity",
                    SchoolApp.getInstance().getTargetUrlBase(), aObj, account.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the user's point totals. Two non-blank dates bound the range and label the reply
     * getValidPointMonth; blank dates send no range and label it getValidPoint, for the whole
     * activity.
     */
    private void requestValidPoint(String dateStr, String dateStrEnd) {

        loading.setMessage(getString(R.string.loading));
        showLoading();
        try {
            String action = "getValidPoint";
            JSONObject aObj = new JSONObject();
            if (!StringUtil.isBlank(dateStr) && !StringUtil.isBlank(dateStrEnd)) {
                aObj.put("sdate", dateStr);
                aObj.put("edate", dateStrEnd);
                action = "getValidPointMonth";
            }
            aObj.put("method", "getRecord");
            aObj.put("activity_uuid", ansObject.optString("uuid"));
            aObj.put("permit_idno", IpointHelper.accountInfo.optString("idno", account.getIdentity()));
            aObj.put("get_valid_point", "1");
            new IpointApi(this).selectRecord(action,
                    SchoolApp.getInstance().getTargetUrlBase(), aObj, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adapter for the manage list. setItems replaces the whole list and redraws every row.
     */
    public class IpointRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater mInflater;
        private List<JSONObject> items;


        public IpointRecordAdapter(Context context, List<JSONObject> items) {
            mInflater = LayoutInflater.from(context);
            this.items = items;

        }


        public void setItems(List<JSONObject> items) {
            this.items = items;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Rows come in two kinds: a person row, marked by a non-blank permit_name, and a group row
         * for a class, grade or school. The first column shows the class number for a person, the
         * year with a grade suffix, or the name. A non-blank text field overrides it and blanks
         * all the counts.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject tempObj = items.get(position);
            RecordItemHolder itemHolder = (RecordItemHolder) holder;
            int countInt = tempObj.optInt("count");
            int countIdnoInt = tempObj.optInt("count_idno");
            String permitIdno = tempObj.optString("permit_idno");
            String name = tempObj.optString("name");
            String permitName = tempObj.optString("permit_name");
            tempObj.optString("permit_name");
            String year = tempObj.optString("year");
            String classNo = tempObj.optString("no");
            String text = tempObj.optString("text");
            int ptSumInt = tempObj.optInt("sum");
            int ptSumUsedInt = tempObj.optInt("sum_used");
            AppLog.log(IpointMainActivity.this.tag, String.valueOf(tempObj));

            if (!StringUtil.isBlank(permitName)) {
                itemHolder.gradeText.setText(classNo);
            } else if (!StringUtil.isBlank(year)) {
                String gradeStr = String.format("%s年級", year);
                itemHolder.gradeText.setText(gradeStr);
            } else {
                itemHolder.gradeText.setText(name);
            }

            itemHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Group rows open the search screen for the viewed day; person rows open that
                    // person's record for the same day.
                    if (StringUtil.isBlank(permitName)) {
                        Intent intent = new Intent(IpointMainActivity.this, IpointSearchActivity.class);
                        intent.putExtra("function", "saerch");
                        intent.putExtra("data", ansObject.toString());
                        intent.putExtra("sdate", recordDate.concat("0000"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(IpointMainActivity.this, IpointRecordActivity.class);
                        intent.putExtra("data", ansObject.toString());
                        intent.putExtra("function", "record");
                        intent.putExtra("permit_idno", permitIdno);
                        intent.putExtra("sdate", recordDate.concat("0000"));
                        startActivity(intent);
                    }


                }
            });
            if (!StringUtil.isBlank(text)) {
                itemHolder.gradeText.setText(text);
                itemHolder.peopleCountText.setText("");
                itemHolder.giveCountText.setText("");
                itemHolder.pointCountText.setText("");
                itemHolder.useCountText.setText("");
            } else {
                // Person rows put the name in the people column and show the give count and point
                // sum, with no used value. Group rows show distinct people, give count, sum and
                // sum_used.
                if (!StringUtil.isBlank(permitName)) {
                    String gradeStr = String.format("%s", permitName);
                    itemHolder.peopleCountText.setText(gradeStr);
                    String valueStr = String.format("%s", countInt);
                    itemHolder.giveCountText.setText(valueStr);
                    valueStr = String.format("%s", ptSumInt);
                    itemHolder.pointCountText.setText(valueStr);
                    itemHolder.useCountText.setText("");
                } else {
                    String valueStr = String.format("%s", countIdnoInt);
                    itemHolder.peopleCountText.setText(valueStr);
                    valueStr = String.format("%s", countInt);
                    itemHolder.giveCountText.setText(valueStr);
                    valueStr = String.format("%s", ptSumInt);
                    itemHolder.pointCountText.setText(valueStr);
                    valueStr = String.format("%s", ptSumUsedInt);
                    itemHolder.useCountText.setText(valueStr);
                }

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates against the parent for its layout parameters without attaching the view;
            // RecyclerView attaches it itself.
            View view = mInflater.inflate(R.layout.item_ipoint_record_manage_new, parent, false);

            return new RecordItemHolder(view);
        }



        /**
         * Holds the row's five text views and clickable layout. The cast in onBindViewHolder holds
         * because onCreateViewHolder creates only this holder type.
         */
        class RecordItemHolder extends RecyclerView.ViewHolder {

            AlleTextView gradeText;
            AlleTextView peopleCountText;
            AlleTextView giveCountText;
            AlleTextView pointCountText;
            AlleTextView useCountText;
            LinearLayout layout;

            RecordItemHolder(View itemView) {
                super(itemView);
                gradeText = itemView.findViewById(R.id.tv_grade);
                peopleCountText = itemView.findViewById(R.id.tv_people_count);
                giveCountText = itemView.findViewById(R.id.tv_give_count);
                pointCountText = itemView.findViewById(R.id.tv_point_count);
                useCountText = itemView.findViewById(R.id.tv_use_count);
                layout = itemView.findViewById(R.id.layout);
            }


        }
    }
}
