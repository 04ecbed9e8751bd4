/*
 * Shows a teacher's own leave requests in four collapsible groups and drives submitting or
 * deleting a draft through a chain of server calls. On creation it fills the account header, then
 * requests the leave identity settings and the yearly leave total; the identity reply starts five
 * list queries and a per-class statistics query. Every server reply arrives in onSuccess keyed by
 * an action name, list replies fill the four group lists, and each list reply rebuilds the flat
 * row list given to the nested adapter. Submitting a draft runs a cycle-date check, then overlap
 * and quota checks, then a substitute lookup, then the final record update, and finally reloads
 * every list.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.AppServiceApi;
import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.UserRoleCache;
import app.core.ActionListener;
import app.model.AccountData;
import app.model.SchoolInfo;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LeaveAgentMyList extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Simple class name, the text after the last dot of the full name, used as the log tag.
     */
    private final String className = this.getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private SchoolApp session;
    private RoundedImageView accountImage;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private LinearLayout applicationLayout;
    private RecyclerView recyclerView;

    /**
     * Shared loading dialog. requestTeacherInfo, submitLeave and deleteLeave show it; the list
     * replies, the empty identity reply, the overlap and quota rejections and onFailure dismiss
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * Card background colors chosen by leave class number modulo the array length of 33. For
     * example, class 1 gives index 1, "#8186E2", and class 35 gives index 2, "#474b90".
     */
    private final String[] colors = {
            "#24BB9D","#8186E2","#474b90","#D1475C","#88b266","#88b266","#82EEE0","#CCCCFF",
            "#89B1B1","#78ADD8","#EA95BB","#9BB957","#88b2d2","#C9B16B","#73bdff","#FD7C6A",
            "#9F95DB","#FFBB2F","#73bdff","#88b266","#474b90","#88b266","#FD7C6A",
            "#666699","#4B7272","#E270A4","#637832","#81613D","#2D5A88","#6666CC","#FFBB2F",
            "#CC66FF", "#FF9E1C"
    };

    /**
     * Rows from the first list query, which asks for an empty req_status. addToCategory fills it
     * and requestLeaveLists clears it.
     */
    private final List<JSONObject> savedList = new ArrayList<>();
    private final List<JSONObject> approvingList = new ArrayList<>();  //簽核中假單
    private final List<JSONObject> approvedList = new ArrayList<>();  //已核准假單
    /**
     * Both the fourth and the fifth list replies feed this group, so it holds the rows of both
     * queries.
     */
    private final List<JSONObject> rejectedList = new ArrayList<>(); //駁回或銷假退回

    /**
     * Expansion flags for the four groups. Header taps toggle them, rebuildList reads them to
     * decide which rows to include, and the adapter reads them to pick the arrow icon.
     */
    private boolean savedExpanded = false;      //待提送假單
    private boolean approvingExpanded = false;  //簽核中假單
    private boolean approvedExpanded = false;   //已核准假單
    private boolean rejectedExpanded = false;   //駁回或銷假退回
    /**
     * Flat row list handed to the adapter: one header object per group, followed by that group's
     * leave objects when the group is expanded. rebuildList replaces it each time.
     */
    private List<JSONObject> listItems = new ArrayList<>();

    private String leaveAgentUrl;
    /**
     * Leave identity code from the tea_statue reply. It is sent as "no" in the cycle-date check
     * and as leavestatue in the final record.
     */
    private String leaveStatus;
    /**
     * Year system from tea_statue. In requestLeaveLists it decides whether the approved query is
     * bounded by school year or by calendar year.
     */
    private String yearSystem;
    /**
     * Work start and end times, built as "hour:minute" from the tea_statue reply, with each
     * missing part defaulting to "00". For example, hour "07" and minute "30" give "07:30".
     */
    private String amAttachTime;
    private String pmDetachTime;
    /**
     * The send button points this at the tapped row's own object before submitLeave runs, and
     * submitSwitchSub adds fields to it before sending.
     */
    private JSONObject leaveInfo = new JSONObject();  //假單資訊
    /**
     * Requested hours summed over the cycle-date reply, counting one day as 8 hours. It is reset
     * at the start of each req_cycle_date reply.
     */
    private int totalHours;
    /**
     * One-element array describing the requested span. The req_cycle_date reply builds it, and
     * requestLeaveDates and submitSwitchSub send it.
     */
    private JSONArray dateInfo = new JSONArray();
    /**
     * Yearly leave day total from the teainfo reply, used as the day limit for class "1". It stays
     * 0 until that reply arrives, and in that case the class "1" limit is 0 hours.
     */
    private int leaveDayTotal;

    /**
     * Per-class statistics from reqleave_statistic, keyed by each entry's "no". A later entry with
     * the same key replaces the earlier one.
     */
    private final HashMap<String, JSONObject> statisticMap = new HashMap<>();

    private AccountData teacherInfo;
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_my_list);
        initialize();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Order matters here. The session and account are read first, the dialog is created before any
     * request can show it, and views are bound before the toolbar and click setup use them. The
     * two server requests run last.
     */
    private void initialize () {
        session = SchoolApp.getInstance();
        teacherInfo = AccountRepository.getInstance(this).getAccount();
        leaveAgentUrl = ModuleAuthStore.getInstance(this).getAuth("web-leave_agent");

        progressDialog = new ProgressDialog(this);
        bindViews();
        setupTitleFragment();
        setupApplyClick();
        // Failures while filling the header are printed and do not stop the two requests below.
        try {
            positionText.setText(teacherInfo.getPosname()==null?"":teacherInfo.getPosname());
            nameText.setText(teacherInfo.getName()==null?"":teacherInfo.getName());
            String img = teacherInfo.getPic();
            // An empty picture path skips the image load entirely. A failed load shows the default
            // account icon.
            if(!"".equals(img)) {
                String url = session.getTargetUrlBase() + img;
                AppLog.log(className, "picurl = " + url);
                Glide.with(this)
                        .load(url)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestTeacherInfo();
        requestSchoolYearInfo();
    }

    /**
     * Builds the flat row list group by group. For each n from 1 to 4 it adds a header object
     * {header: n, total: size}, followed by all of that group's rows only when the group's flag is
     * set. Example: 2 drafts expanded and 3 approving rows collapsed give header1, draft, draft,
     * header2, header3, header4. A new adapter and layout manager are attached on every call.
     */
    private void rebuildList() {
        try {
            listItems = new ArrayList<>();

            JSONObject item1 = new JSONObject();
            item1.put("header", 1);
            item1.put("total", savedList.size());
            listItems.add(item1);
            if(savedExpanded) {
                for (int i = 0; i < savedList.size(); i++) {
                    // The freshly made object is replaced at once, so the row added is the group's
                    // own object, not a copy.
                    JSONObject list = new JSONObject();
                    list = savedList.get(i);
                    listItems.add(list);
                }
            }

            JSONObject item2 = new JSONObject();
            item2.put("header", 2);
            item2.put("total", approvingList.size());
            listItems.add(item2);
            if(approvingExpanded) {
                for (int i = 0; i < approvingList.size(); i++) {
                    JSONObject list = new JSONObject();
                    list = approvingList.get(i);
                    listItems.add(list);
                }
            }

            JSONObject item3 = new JSONObject();
            item3.put("header", 3);
            item3.put("total", approvedList.size());
            listItems.add(item3);
            if(approvedExpanded) {
                for (int i = 0; i < approvedList.size(); i++) {
                    JSONObject list = new JSONObject();
                    list = approvedList.get(i);
                    listItems.add(list);
                }
            }

            JSONObject item4 = new JSONObject();
            item4.put("header", 4);
            item4.put("total", rejectedList.size());
            listItems.add(item4);
            if(rejectedExpanded) {
                for (int i = 0; i < rejectedList.size(); i++) {
                    JSONObject list = new JSONObject();
                    list = rejectedList.get(i);
                    listItems.add(list);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.log(className, "list = " + listItems);
        ListAdapter adapter = new ListAdapter(LeaveAgentMyList.this, listItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Appends every object of a list reply to the group named by statusKey, then rebuilds the
     * whole view. An unknown key appends nothing but still rebuilds. Groups are cleared only in
     * requestLeaveLists, so a reply handled twice without a reload adds its rows twice.
     */
    private void addToCategory(JSONArray para, String statusKey) throws JSONException {
        switch (statusKey) {
            case "save":
                for (int i = 0; i < para.length(); i++) {
                    savedList.add(para.getJSONObject(i));
                }
                break;
            case "approveing":
                for (int i = 0; i < para.length(); i++) {
                    approvingList.add(para.getJSONObject(i));
                }
                break;
            case "approve":
                for (int i = 0; i < para.length(); i++) {
                    approvedList.add(para.getJSONObject(i));
                }
                break;
            case "reject":
                for (int i = 0; i < para.length(); i++) {
                    rejectedList.add(para.getJSONObject(i));
                }
                break;
            default:
                break;
        }

        rebuildList();

    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        contentLayout = findViewById(R.id.linearLayout);

    }

    /**
     * The apply area opens LeaveAgentApply with no extra data. The edit button, by contrast,
     * passes the draft row as JSON.
     */
    private void setupApplyClick() {
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentMyList.this, LeaveAgentApply.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces the existing one
     * otherwise, so a recreated activity does not keep an old toolbar beside a new one.
     */
    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment accountToolbarFragment = fm.findFragmentById(R.id.modeltopLayout);

        String title = getString(R.string.leave_agent_title);
        if (accountToolbarFragment == null) {
            accountToolbarFragment = ToolbarFragment.newInstance(title, 4);
            ft.add(R.id.modeltopLayout, accountToolbarFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        }
    }

    /**
     * Non-cancelable dialog with one button, which only closes it. Used for the quota warning.
     */
    private void showMessageDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Starts the startup chain by sending atschool "1" and the numeric user id. The tea_statue
     * reply stores the identity fields and triggers the list and statistics requests. A
     * non-numeric user id makes parseInt throw; the error is printed, no request is sent and the
     * dialog stays up.
     */
    protected void requestTeacherInfo() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("atschool", "1");
            para.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.teaStatue(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * First step of submitting a draft. It sends the draft's date range, day type, holiday and
     * lunch-break flags and class to the cycle-date service, and the reply comes back as
     * req_cycle_date. req_start and req_end are read as strings: the first 8 characters are the
     * date, then two characters of hour and two of minute. A missing value becomes "", and
     * substring then throws, which the catch prints.
     */
    protected void submitLeave(JSONObject leaveInfo) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            String start = leaveInfo.has("req_start")? leaveInfo.getString("req_start"):"";
            String end = leaveInfo.has("req_end")? leaveInfo.getString("req_end"):"";
            String day = leaveInfo.has("allday")? leaveInfo.getString("allday"):"";
            String holiday = leaveInfo.has("req_holiday")? leaveInfo.getString("req_holiday"):"";
            String lunch = leaveInfo.has("req_lunch_break")? leaveInfo.getString("req_lunch_break"):"";
            String no = leaveInfo.has("reqclassify_no")? leaveInfo.getString("reqclassify_no"):"";

            JSONObject para2 = new JSONObject();
            para2.put("start_date", start.substring(0, 8));
            para2.put("end_date", end.substring(0, 8));
            para2.put("cycle_day_str", "");
            para2.put("day_type", day);
            // Only day type "3" sends hours and minutes; other types send whole dates. For
            // example, characters 8 to 12 of "0930" give start_hr "09" and start_min "30".
            if(day.equals("3")) {
                para2.put("start_hr", start.substring(8, 10));
                para2.put("end_hr", end.substring(8, 10));
                para2.put("start_min", start.substring(10, 12));
                para2.put("end_min", end.substring(10, 12));
            }
            para2.put("holiday", holiday);
            para2.put("count_break", lunch);
            // Sends the leave identity from tea_statue, not the draft's own id.
            para2.put("no", leaveStatus);
            para2.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            para2.put("reqclassify_no", no);
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.selectReqCycleDate(session.getTargetUrlBase(), para2, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the record with this id. The deleteReqleave reply reloads all lists, and those list
     * replies dismiss the dialog.
     */
    protected void deleteLeave(int no) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("id", no);
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.deleteReqleave(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * The ActionListener cancel callback finishes this activity.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Single dispatch point for every server reply, keyed by action. orginPara carries the reply's
     * extra fields; beyond logging, it is read only for the reqleave error text.
     */
    @Override
    public void onSuccess(JSONArray para, String action, JSONObject orginPara) throws JSONException {
        AppLog.log(className, "ApiName = " + action + " para = " + para + " extra = " + orginPara);
        switch (action) {
            case "tea_statue":
                // Without an identity row no further request can be built, so the chain stops here
                // with an error dialog.
                if(para.length() == 0) {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("無法取得請假身分設定")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return ;
                }

                JSONObject obj = para.getJSONObject(0);

                // Missing identity fields default to "", and missing time parts default to "00".
                leaveStatus = obj.has("leavestatue")? obj.getString("leavestatue"):"";
                yearSystem = obj.has("year_system")? obj.getString("year_system"):"";
                String amAttachHour = obj.has("am_attatch_hr")? obj.getString("am_attatch_hr"):"00";
                String amAttachMin = obj.has("am_attatch_min")? obj.getString("am_attatch_min"):"00";
                String pmDetachHour = obj.has("pm_detatch_hr")? obj.getString("pm_detatch_hr"):"00";
                String pmDetachMin = obj.has("pm_detatch_min")? obj.getString("pm_detatch_min"):"00";

                amAttachTime = String.format("%s:%s", amAttachHour, amAttachMin);
                pmDetachTime = String.format("%s:%s", pmDetachHour, pmDetachMin);

                // Both follow-up requests depend on the identity values just stored.
                // requestLeaveLists also clears the four groups before querying.
                requestLeaveLists(yearSystem);
                requestLeaveStatistics(para);
                break;

            case "reqleave_statistic":
                for (int i = 0; i < para.length(); i++) {
                    JSONObject leave = para.optJSONObject(i);
                    // Each entry is stored under its class key. optString gives "" when "no" is
                    // missing, so all such entries share the "" slot.
                    String key = leave.optString("no");
                    statisticMap.put(key, leave);
                    AppLog.log(className, "no = " + key + ", object = " + leave);
                }
                break;

            case "req_cycle_date":
                // An empty cycle reply ends the submit chain here.
                if(para.length() == 0) return;
                // Each cycle entry adds days*8 + hours. For example, entries of (1 day, 0 h) and
                // (0 days, 3 h) give 11 hours. Dates with can_leave "false" are joined with "、"
                // into errMsg.
                totalHours = 0;
                String errMsg = "";
                for(int i=0; i<para.length(); i++) {
                    JSONObject cycle = para.getJSONObject(i);
                    String canLeave = cycle.has("can_leave")? cycle.getString("can_leave"):"";
                    String date = cycle.has("date")? cycle.getString("date"):"";
                    int total_days = cycle.has("total_days")? cycle.getInt("total_days"):0;
                    int total_hours = cycle.has("total_hours")? cycle.getInt("total_hours"):0;
                    totalHours += total_days * 8 + total_hours;
                    if("false".equals(canLeave)) {
                        if(errMsg.equals("")) {
                            errMsg += DateTools.formatPattern(date, true, "yyyy-MM-dd(E)");
                        } else {
                            errMsg += "、" + DateTools.formatPattern(date, true, "yyyy-MM-dd(E)");
                        }
                    }
                }

                // Any overlapping date stops the submit, and the dialog lists those dates in front
                // of the message suffix.
                if(!errMsg.equals("")) {
                    progressDialog.dismiss();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("提示");
                    dialog.setMessage(errMsg + "重複請假");
                    dialog.setPositiveButton("確定", null);
                    dialog.create().show();
                    return;
                }

                JSONArray dateArray = new JSONArray();
                // This local shadows the dateInfo field; the field is set from dateArray below.
                JSONObject dateInfo = new JSONObject();
                String start = leaveInfo.has("req_start")? leaveInfo.getString("req_start"):"";
                String end = leaveInfo.has("req_end")? leaveInfo.getString("req_end"):"";
                String allday = leaveInfo.has("allday")? leaveInfo.getString("allday"):"";
                String classNo = leaveInfo.has("reqclassify_no")? leaveInfo.getString("reqclassify_no"):"";
                String travelType = leaveInfo.has("c14")? leaveInfo.getString("c14"):"";

                // Splits the summed hours back into days and hours. For example, 11 hours gives
                // total_day 1 and total_hour 3.
                dateInfo.put("total_day", totalHours / 8);
                dateInfo.put("total_hour", totalHours % 8);
                dateInfo.put("day_type", allday);
                dateInfo.put("start_date", start.substring(0, 8));
                dateInfo.put("end_date", end.substring(0, 8));
                if("3".equals(allday)) {
                    dateInfo.put("start_hour", start.substring(8, 10));
                    dateInfo.put("end_hour", end.substring(8, 10));
                    dateInfo.put("start_min", start.substring(10, 12));
                    dateInfo.put("end_min", end.substring(10, 12));
                }
                dateArray.put(dateInfo);
                this.dateInfo = dateArray;

                // 比對各假別的警示時數
                if(classNo.equals("6") || classNo.equals("12") || classNo.equals("14")) {
                    // Classes "6", "12" and "14" skip the quota comparison and go straight to the
                    // substitute lookup.
                    requestLeaveDates();
                    return;
                }

                // A class with no statistics gives an empty object. limit_days is then "", and no
                // check runs unless the class is "1".
                JSONObject leave = this.statisticMap.get(classNo)==null?new JSONObject():this.statisticMap.get(classNo);
                AppLog.log(className, "reqleave_statistic = " + leave);

                String limitDay = leave.has("limit_days")? leave.optString("limit_days"):"";
                String usedDay = leave.has("used_days")? leave.optString("used_days"):"0";
                String usedHour = leave.has("used_hrs")? leave.optString("used_hrs"):"0";
                String applyDay = leave.has("apply_day")? leave.optString("apply_day"):"0";
                String applyHour = leave.has("apply_hrs")? leave.optString("apply_hrs"):"0";
                // Used and applied values that are present but empty count as zero.
                usedDay = usedDay.equals("")?"0":usedDay;
                usedHour = usedHour.equals("")?"0":usedHour;
                applyDay = applyDay.equals("")?"0":applyDay;
                applyHour = applyHour.equals("")?"0":applyHour;
                // Class "1" takes its limit from the teainfo yearly total instead of from the
                // statistics.
                if(classNo.equals("1")) limitDay = String.valueOf(leaveDayTotal);
                if(!limitDay.equals("")) {
                    // availHour = limit - used - apply
                    int totalLimit = (int)Float.parseFloat(limitDay) * 8;
                    // Each day value is truncated to an int before being multiplied by 8, so "1.5"
                    // days counts as 8 hours. Example: limit 7 days, used 2 days 3 h, applied 1
                    // day gives 56 - (19 + 8) = 29 hours available. A 32-hour request then fails
                    // and reports 3 days 5 hours.
                    int used = (int)Float.parseFloat(usedDay) * 8 + (int)Float.parseFloat(usedHour);
                    int apply = (int)Float.parseFloat(applyDay) * 8 + (int)Float.parseFloat(applyHour);
                    int available = totalLimit - (used + apply);
                    // Negative availability is clamped to zero, so the reported remainder is at
                    // least zero.
                    if (available < 0) available = 0;
                    if(available - totalHours < 0) {
                        int days = available / 8;
                        int hours = available % 8;
                        String msg = "請假天數超出可申請的核定天數，尚餘可申請時數："+ days + "日" + hours + "小時";
                        progressDialog.dismiss();
                        showMessageDialog("提示", msg);
                        return;
                    }
                }
                // Within quota, or with no limit, the chain continues to the substitute lookup.
                requestLeaveDates();
                break;

            case "reqleave":
                // A value of 1 or more means the record was inserted. A value of 0 shows the
                // server's error_messages, or a generic error when that field is absent. Any other
                // value shows nothing, and every case reloads the lists.
                int status = para.getJSONObject(0).getInt("value");
                if(status >= 1) {
                    Toast.makeText(this, R.string.leave_agent_leave_insert_success, Toast.LENGTH_SHORT).show();
                } else if(status == 0) {
                    String errorMsg = orginPara.has("error_messages")?orginPara.getString("error_messages"):getString(R.string.unkoown_error);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                // The reload refreshes all four groups, and its list replies dismiss the loading
                // dialog.
                requestLeaveLists(yearSystem);
                break;

            case "reqswitchsub":
                // The substitute-lookup reply becomes switch_info in the final record update.
                submitSwitchSub(para);
                break;

            case "getLeaveAngentList_1":
                // Each of the five list replies dismisses the dialog, so the first reply to arrive
                // closes it.
                progressDialog.dismiss();
                addToCategory(para, "save");
                break;

            case "getLeaveAngentList_2":
                progressDialog.dismiss();
                addToCategory(para, "approveing");
                break;

            case "getLeaveAngentList_3":
                progressDialog.dismiss();
                addToCategory(para, "approve");
                break;

            // The fourth query (status "-9") and the fifth (status "2") both feed the rejected
            // group.
            case "getLeaveAngentList_4":
            case "getLeaveAngentList_5":
                progressDialog.dismiss();
                addToCategory(para, "reject");
                break;

            case "deleteReqleave":
                // Reloading after a delete also dismisses the loading dialog through the list
                // replies.
                requestLeaveLists(yearSystem);
                break;

            case "teainfo":
                // A missing first entry reads as an empty object, which sets leaveDayTotal to 0.
                int total = (para.optJSONObject(0)==null ? new JSONObject() : para.optJSONObject(0))
                        .optInt("leaveday_total");
                this.leaveDayTotal = total;
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // Shows the part of the server message after its first colon; for example, "Error:Timeout"
        // shows "Timeout". Without a colon, indexOf gives -1, the substring starts at 0 and the
        // whole message shows.
        progressDialog.dismiss();
        try {
            String msg = error.has("message")? error.getString("message"):getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":")+1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the teacher's info for the current school year and term. Its teainfo reply sets
     * leaveDayTotal, which only the class "1" quota check reads. It is sent right after
     * requestTeacherInfo and does not show the dialog itself.
     */
    protected void requestSchoolYearInfo() {
        try {
            JSONObject para = new JSONObject();
            para.put("seyear", teacherInfo.getSeyear());
            para.put("sesem", teacherInfo.getSesem());
            para.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            AppServiceApi api = new AppServiceApi(this);
            api.getTeaInfo(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends five list queries whose replies are tagged getLeaveAngentList_1 to _5 and appended by
     * addToCategory. The time windows count days from the current timestamp: drafts from 7 days
     * back, in-approval rows over plus or minus 36500 days, and the two returned queries from 60
     * days back, all reaching 36500 days ahead.
     */
    protected void requestLeaveLists(String yearSystem) {
        try {
            // the lists are reloaded from scratch
            savedList.clear();
            approvingList.clear();
            approvedList.clear();
            rejectedList.clear();

            JSONObject para1 = new JSONObject();
            // Query 1 uses category 1 with an empty status and feeds the draft group.
            para1.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -7));
            para1.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            para1.put("catagory", 1);
            para1.put("req_status", "");
            para1.put("reqout_only", "0");
            para1.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            JSONObject para2 = new JSONObject();
            para2.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -36500));
            para2.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            para2.put("catagory", 2);
            para2.put("req_status", "1");
            para2.put("reqout_only", "0");
            para2.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            JSONObject para3 = new JSONObject();
            // The approved query (status "9") is bounded by the school year for the school-year
            // system. For the fiscal system it runs from the first four characters of the current
            // timestamp followed by 0101 to the same followed by 1231. For any other value it has
            // no date bound.
            if(yearSystem.equals(getString(R.string.leave_agent_sesem_type))) {
                para3.put("seyear", teacherInfo.getSeyear());
            } else if (yearSystem.equals(getString(R.string.leave_agent_fiscal_type))) {
                para3.put("start_date", DateTools.currentTimestamp(4) + "0101");
                para3.put("end_date", DateTools.currentTimestamp(4) + "1231");
            }

            para3.put("catagory", 2);
            para3.put("req_status", "9");
            para3.put("reqout_only", "0");
            para3.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            JSONObject para4 = new JSONObject();
            para4.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -60));
            para4.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            para4.put("catagory", 2);
            para4.put("req_status", "-9");
            para4.put("reqout_only", "0");
            para4.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            JSONObject para5 = new JSONObject();
            para5.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -60));
            para5.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            para5.put("catagory", 2);
            para5.put("req_status", "2");
            para5.put("reqout_only", "0");
            para5.put("teaid", Integer.parseInt(teacherInfo.getUserid()));

            // One api instance sends all five queries. The last argument is the action name each
            // reply arrives under in onSuccess.
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.selectReqleaveListFor(session.getTargetUrlBase(), para1, session.getAccessToken(),"getLeaveAngentList_1");
            api.selectReqleaveListFor(session.getTargetUrlBase(), para2, session.getAccessToken(),"getLeaveAngentList_2");
            api.selectReqleaveListFor(session.getTargetUrlBase(), para3, session.getAccessToken(),"getLeaveAngentList_3");
            api.selectReqleaveListFor(session.getTargetUrlBase(), para4, session.getAccessToken(),"getLeaveAngentList_4");
            api.selectReqleaveListFor(session.getTargetUrlBase(), para5, session.getAccessToken(),"getLeaveAngentList_5");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the school year, term, user id and the dateInfo array to the substitute service, and
     * the reqswitchsub reply continues to submitSwitchSub. It must run after the req_cycle_date
     * reply has set dateInfo for the draft being submitted.
     */
    protected void requestLeaveDates () {
        try {
            JSONObject para = new JSONObject();
            para.put("seyear", teacherInfo.getSeyear());
            para.put("sesem", teacherInfo.getSesem());
            para.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            para.put("date_info", dateInfo);
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.reqSwitchSub(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the identity and year system from the first tea_statue entry together with the current
     * timestamp, and the reply fills statisticMap. If either field is missing, getString throws
     * inside the try and no request is sent.
     */
    protected void requestLeaveStatistics(JSONArray input) throws JSONException {
        if(input.length() <1) return;
        JSONObject obj = input.getJSONObject(0);
        JSONObject para = new JSONObject();
        try {
            para.put("con_time", DateTools.currentTimestamp(8));
            para.put("leavestatue", obj.getString("leavestatue"));
            para.put("year_system", obj.getString("year_system"));
            para.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.reqleaveStatistic(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final submit step. It adds category 2, an empty agent and department, position, country, the
     * span array, school type, year, term, the substitute info, user id, name and identity to
     * leaveInfo, then sends it as the record update. leaveInfo is the tapped row's own object, so
     * these fields also show up in that row until the lists reload.
     */
    protected void submitSwitchSub(JSONArray input) {
        try {
            leaveInfo.put("catagory", 2);
            leaveInfo.put("agency_tea", "");
            leaveInfo.put("dept", "");
            leaveInfo.put("posid", teacherInfo.getPosid());
            leaveInfo.put("country", teacherInfo.getCountry());
            leaveInfo.put("date_info", dateInfo);
            // The first entry of the ordered role lookup supplies the school type. An empty result
            // makes get(0) throw, and the update is not sent.
            List<SchoolInfo> result = UserRoleCache.getInstance(this).findByIdnoOrdered(teacherInfo.getIdentity());
            SchoolInfo schoolInfo = result.get(0);
            leaveInfo.put("schooltype", schoolInfo.getSchoolType());
            leaveInfo.put("seyear", teacherInfo.getSeyear());
            leaveInfo.put("sesem", teacherInfo.getSesem());
            leaveInfo.put("switch_info", input);
            leaveInfo.put("teaid", Integer.parseInt(teacherInfo.getUserid()));
            leaveInfo.put("teaname", teacherInfo.getName());
            leaveInfo.put("leavestatue", leaveStatus);

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateReqleaveRecord(session.getTargetUrlBase(), leaveInfo, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the flat row list: objects with a "header" key become group headers and all others
     * become leave cards. Header taps flip the activity's expansion flags and call rebuildList,
     * which attaches a new adapter.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds a leave card's views. The function layout groups the delete, edit and send buttons
         * that are shown only for drafts.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;

            CardView cardView;
            AlleTextView typeText;
            AlleTextView totalText;

            LinearLayout functionLayout;
            LinearLayout deleteLayout;
            LinearLayout editLayout;
            LinearLayout sendLayout;

            AlleTextView timeText;
            AlleTextView reasonText;
            AlleTextView statusText;
            ImageView nextImage;

            ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                cardView = itemView.findViewById(R.id.cardView);
                typeText = itemView.findViewById(R.id.type);
                totalText = itemView.findViewById(R.id.total);
                functionLayout = itemView.findViewById(R.id.function);
                deleteLayout = itemView.findViewById(R.id.delete);
                editLayout = itemView.findViewById(R.id.edit);
                sendLayout = itemView.findViewById(R.id.send);
                timeText = itemView.findViewById(R.id.timeText);
                reasonText = itemView.findViewById(R.id.reason);
                statusText = itemView.findViewById(R.id.status);
                nextImage = itemView.findViewById(R.id.nextImg);
            }
        }
        /**
         * Holds a group header's views: icon, title, count and expand arrow.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView iconImage;
            AlleTextView titleText;
            View greyLine;
            CardView cardView;
            ImageView arrowImage;
            AlleTextView totalText;

            RelativeLayout layout;

            HeaderViewHolder(View itemView) {
                super(itemView);
                iconImage = itemView.findViewById(com.youth.banner.R.id.icon);
                titleText = itemView.findViewById(com.youth.banner.R.id.title);
                greyLine = itemView.findViewById(R.id.greyLine);
                cardView = itemView.findViewById(R.id.cardView);
                arrowImage = itemView.findViewById(R.id.image);
                totalText = itemView.findViewById(R.id.totalText);
                layout = itemView.findViewById(R.id.layout);
            }
        }

        private final LayoutInflater inflater;
        /**
         * The activity's row list itself, not a copy. rebuildList swaps it out by creating a new
         * adapter.
         */
        private final List<JSONObject> items;

        public ListAdapter(Context context, List<JSONObject> data) {
            inflater = LayoutInflater.from(context);
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = items.get(position);
            if(item.has("header")) return 1;
            else return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == 1) {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_my_list_list, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject object = this.items.get(position);
            if(viewType == 1) {
                HeaderViewHolder header = (HeaderViewHolder) holder;
                // These views are made visible on every bind, so a reused holder shows them as
                // well.
                header.cardView.setVisibility(View.VISIBLE);
                header.arrowImage.setVisibility(View.VISIBLE);
                header.greyLine.setVisibility(View.VISIBLE);

                int headerNo = object.optInt("header");
                int total = object.optInt("total");
                switch (headerNo) {
                    case 1:
                        header.titleText.setText("待提交假單");
                        header.iconImage.setImageResource(R.drawable.icon_blue_paper2);
                        // A down chevron marks an expanded group and an up chevron a collapsed
                        // one.
                        if(savedExpanded) header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        else header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        break;
                    case 2:
                        header.titleText.setText("簽核中假單");
                        header.iconImage.setImageResource(R.drawable.icon_account_blue);
                        if(approvingExpanded) header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        else header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        break;
                    case 3:
                        header.titleText.setText("已核准假單");
                        header.iconImage.setImageResource(R.drawable.icon_account_blue);
                        if(approvedExpanded) header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        else header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        break;
                    case 4:
                        header.titleText.setText("註銷退回假單");
                        header.iconImage.setImageResource(R.drawable.icon_account_blue);
                        if(rejectedExpanded) header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        else header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        break;
                    default:
                        break;
                }
                // Shows the full group size whether the group is expanded or not.
                header.totalText.setText(String.format("共%s筆", total));

                header.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // headerNo is captured at bind time, so the tap toggles the group this
                        // holder is showing.
                        if(headerNo == 1) savedExpanded = !savedExpanded;
                        else if(headerNo ==2) approvingExpanded = !approvingExpanded;
                        else if(headerNo ==3) approvedExpanded = !approvedExpanded;
                        else if(headerNo ==4) rejectedExpanded = !rejectedExpanded;
                        rebuildList();
                    }
                });
            } else {
                ItemViewHolder item = (ItemViewHolder) holder;

                try {
                    // Missing fields fall back to defaults. The class defaults to "0", which picks
                    // the first color.
                    int id = object.has("id")? object.getInt("id"):0 ;
                    String conTime = object.has("con_time")? object.getString("con_time"):"";
                    String reqStart = object.has("req_start")? object.getString("req_start"):"";
                    String reqEnd = object.has("req_end")? object.getString("req_end"):"";
                    String class_no = object.has("reqclassify_no")? object.getString("reqclassify_no"):"0";
                    String class_name = object.has("reqclassify_name")? object.getString("reqclassify_name"):"";
                    String alt_name = object.has("alt_posid_name")? object.getString("alt_posid_name"):"";
                    String catagoryType = object.has("catagory_desc")? object.getString("catagory_desc"):"";
                    String reqStatus = object.has("req_status")? object.getString("req_status"):"";
                    String travelType = object.has("c14")? object.getString("c14"):"";
                    String backDate = object.has("approve_result_memo")? object.getString("approve_result_memo"):"";
                    String reason = object.has("req_reason")? object.getString("req_reason"):"";
                    String totalDay = object.has("req_total_day")? object.getString("req_total_day"):"0" ;
                    String totalHour = object.has("req_total_hour")? object.getString("req_total_hour"):"0" ;
                    String totalMin = object.has("req_total_min")? object.getString("req_total_min"):"0" ;
                    // The total is the prefix followed only by the non-zero parts. For example,
                    // day "1", hour "0" and minute "30" give the prefix then 1日30分. When all three
                    // are "0", the total is empty.
                    String total = "合計";
                    if (!totalDay.equals("0")) total += String.format("%s日", totalDay);
                    if (!totalHour.equals("0")) total += String.format("%s時", totalHour);
                    if (!totalMin.equals("0")) total += String.format("%s分", totalMin);
                    if (totalDay.equals("0") && totalHour.equals("0") && totalMin.equals("0")) total = "";

                    String conDay = DateTools.formatPattern(conTime, true, "yyyy-MM-dd(E)");
                    String dateLine = "";
                    // When both ends fall on the same date (first 8 characters), the end shows
                    // only the time; otherwise both ends get the full date. A string shorter than
                    // 8 characters throws, and the catch skips the rest of this bind.
                    if (reqStart.substring(0,8).equals(reqEnd.substring(0,8))) {
                        String start = DateTools.formatPattern(reqStart, true, "yyyy-MM-dd(E) HH:mm");
                        String end = DateTools.formatPattern(reqEnd, true, "HH:mm");
                        dateLine = String.format("%s~%s", start, end);
                    } else {
                        String start = DateTools.formatPattern(reqStart, true, "yyyy-MM-dd(E) HH:mm");
                        String end = DateTools.formatPattern(reqEnd, true, "yyyy-MM-dd(E) HH:mm");
                        dateLine = String.format("%s~%s", start, end);
                    }
                    // For class "1", c14 "2" or "1" appends the matching travel label to the class
                    // name; any other value adds nothing.
                    if(class_no.equals("1")) {
                        if (travelType.equals("2")) {
                            class_name += getString(R.string.leave_agent_dimestic_travel2);
                        } else if (travelType.equals("1")) {
                            class_name += getString(R.string.leave_agent_foreign_travel2);
                        }
                    }
                    item.totalText.setText(total);
                    item.reasonText.setText(String.format("事由 %s", reason));
                    item.typeText.setText(class_name);
                    item.timeText.setText(dateLine);
                    // The color index is the class number modulo 33. A non-numeric class throws
                    // here and leaves the rest of the bind undone.
                    item.cardView.setCardBackgroundColor(Color.parseColor(colors[Integer.parseInt(class_no)%colors.length]));

                    // An empty status marks a draft: the status and arrow are hidden, the action
                    // buttons are shown, and the row click is cleared so a reused holder does not
                    // keep a detail-screen listener.
                    if (reqStatus.equals("")) {
                        item.statusText.setVisibility(View.GONE);
                        item.nextImage.setVisibility(View.GONE);
                        item.functionLayout.setVisibility(View.VISIBLE);
                        item.layout.setOnClickListener(null);

                        item.deleteLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(LeaveAgentMyList.this);
                                dialog.setTitle("刪除假單");
                                dialog.setMessage("刪除後資料將不再出現在列表中，確定刪除？");
                                dialog.setPositiveButton("確定",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // id is 0 when the row had no "id" field.
                                        deleteLeave(id);
                                    }
                                });
                                dialog.setNegativeButton("取消", null);
                                dialog.create().show();
                            }
                        });
                        item.editLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LeaveAgentMyList.this, LeaveAgentApply.class);
                                // The edit screen receives the draft as a JSON string under
                                // "data".
                                intent.putExtra("data", object.toString());
                                startActivity(intent);
                            }
                        });
                        item.sendLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(LeaveAgentMyList.this);
                                dialog.setTitle("提交假單");
                                dialog.setMessage("確定提交假單？");
                                dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // leaveInfo must point at this row before submitLeave,
                                        // because the req_cycle_date and submitSwitchSub steps
                                        // read and extend that field rather than the method
                                        // argument.
                                        leaveInfo = object;
                                        submitLeave(object);
                                    }
                                });
                                dialog.setNegativeButton("取消", null);
                                dialog.create().show();
                            }
                        });

                    } else {
                        item.statusText.setVisibility(View.VISIBLE);
                        item.nextImage.setVisibility(View.VISIBLE);
                        item.functionLayout.setVisibility(View.GONE);
                        item.statusText.setText(String.format("%s", catagoryType));
                        // Status text color: "9" uses #88b266; "1", "-1" and "-2" use #3753b1;
                        // "-9", "2" and "3" use #ff6969; any other status uses black.
                        switch (reqStatus) {
                            case "9":
                                item.statusText.setTextColor(Color.parseColor("#88b266"));
                                break;

                            case "1":
                            case "-1":
                            case "-2":
                                item.statusText.setTextColor(Color.parseColor("#3753b1"));
                                break;

                            case "-9":
                            case "2":
                            case "3":
                                item.statusText.setTextColor(Color.parseColor("#ff6969"));
                                break;

                            default:
                                item.statusText.setTextColor(Color.parseColor("#000000"));
                                break;
                        }

                        // Any non-draft row opens the detail screen, passing the row as a JSON
                        // string under "data".
                        item.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LeaveAgentMyList.this, LeaveAgentMyDetail.class);
                                intent.putExtra("data", object.toString());
                                startActivity(intent);
                            }
                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }
}
