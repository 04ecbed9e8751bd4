/*
 * Shows the signed-in staff member's leave requests in four collapsible sections (to submit, in
 * approval, approved, cancelled or returned) and runs the delete, edit and submit actions on them.
 * Startup requests the leave settings through teaStatue. That reply sets leaveStatus and
 * yearSystem and sends five list queries, and each query's reply fills a bucket and rebuilds
 * displayList for LeaveListAdapter. Every successful reply arrives in onSuccess, whose apiName
 * switch chains the submit steps: fetch the request, query its cycle dates, fetch switch info,
 * then save. Delete and submit begin in the separate listener classes, which call back into
 * deleteLeave and requestLeaveById.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.UserRoleCache;
import app.model.AccountData;
import app.model.SchoolInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class NewLeaveAgentMyList
        extends NetworkStatusActivity
        implements ApiCallback, ActionListener {

    /**
     * Holds the text after the last dot of the class name, e.g. a full name ending in
     * .NewLeaveAgentMyList gives NewLeaveAgentMyList, and serves as the log tag.
     */
    private final String simpleName =
            this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Palette of 33 card colors indexed by reqclassify_no modulo its length, so class 35 gets
     * index 2; some colors repeat, so different classes can share a card color.
     */
    private final String[] cardColors = new String[]{
            "#24BB9D",
            "#8186E2",
            "#474b90",
            "#D1475C",
            "#88b266",
            "#88b266",
            "#82EEE0",
            "#CCCCFF",
            "#89B1B1",
            "#78ADD8",
            "#EA95BB",
            "#9BB957",
            "#88b2d2",
            "#C9B16B",
            "#73bdff",
            "#FD7C6A",
            "#9F95DB",
            "#FFBB2F",
            "#73bdff",
            "#88b266",
            "#474b90",
            "#88b266",
            "#FD7C6A",
            "#666699",
            "#4B7272",
            "#E270A4",
            "#637832",
            "#81613D",
            "#2D5A88",
            "#6666CC",
            "#FFBB2F",
            "#CC66FF",
            "#FF9E1C"
    };
    private SchoolApp session;
    private ProgressDialog loadingDialog;
    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout applicationLayout, contentLayout;
    private AccountData userInfo;
    private String staffAttendanceApp;
    /**
     * Date summary built in the req_cycle_date branch and sent by both checkLeaveDates and
     * submitLeaveRequest, so it must be filled before either runs.
     */
    private JSONArray dateInfo = new JSONArray();
    /**
     * Request being submitted, stored by the getReqleave_send branch; later steps read its fields,
     * and submitLeaveRequest adds fields to it in place before uploading.
     */
    private JSONObject leaveRequest = new JSONObject();
    /**
     * leaveStatus and yearSystem come from the tea_statue reply; yearSystem stays null until then,
     * which keeps onResume from loading lists too early.
     */
    private String leaveStatus, yearSystem, amDetachTime, pmDetachTime;
    /**
     * Running sum of total_days * 8 + total_hours over the cycle dates, so a day counts as eight
     * units; it is split back into days and remainder later.
     */
    private int totalMinutes;
    private RecyclerView recyclerView;
    private LeaveListAdapter adapter;
    /**
     * Buckets filled by loadLeaveList, one per section; every item put into them gets a type tag
     * naming its bucket.
     */
    private List<JSONObject> saveList = new ArrayList<>();
    private List<JSONObject> approvingList = new ArrayList<>();
    private List<JSONObject> approvedList = new ArrayList<>();
    private List<JSONObject> rejectedList = new ArrayList<>();
    /**
     * Rows the adapter shows: each section's header object, followed by that section's items when
     * it is expanded; buildDisplayList replaces it with a new list each time.
     */
    private List<JSONObject> displayList = new ArrayList<>();
    /**
     * All sections start collapsed, so the first rendering shows only the four headers with their
     * counts.
     */
    private boolean saveExpanded = false;
    private boolean approvingExpanded = false;
    private boolean approvedExpanded = false;
    private boolean rejectedExpanded = false;
    private final HashMap<String, JSONObject> responseCache = new HashMap<>();


    /**
     * Called once from onCreate after setContentView. Views are bound before any text is set, and
     * the adapter is attached before loadAttendanceConfig, because every later list reply ends in
     * adapter.updateList.
     */
    private void initialize() {
        this.session = SchoolApp.getInstance();
        this.userInfo = AccountRepository.getInstance(this).getAccount();
        this.staffAttendanceApp = ModuleAuthStore.getInstance(this).getAuth("app-staff-attendance");
        this.loadingDialog = new ProgressDialog(this);

        this.bindViews();
        this.setupTitleFragment();
        this.setupListeners();

        // Null profile fields become empty text; an exception here only skips the profile header
        // and does not stop list loading.
        try {
            positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String pic = userInfo.getPic();
            // The picture path is appended to the school's base URL; an empty path skips loading,
            // and a failed load shows icon_account_default.
            if (!"".equals(pic)) {
                String picURL = session.getTargetUrlBase() + pic;
                AppLog.log(simpleName, "picurl = " + picURL);
                Glide.with(this)
                        .load(picURL)
                        .error(R.drawable.icon_account_default)
                        .into(this.accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter starts on the empty displayList and gets the new list object on each
        // rebuild.
        adapter = new LeaveListAdapter(this, displayList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadAttendanceConfig();
    }

    /**
     * Rebuilds the rows in fixed order, headers 1 to 4 for save, approving, approved and rejected,
     * each carrying its bucket size as total and followed by the bucket's items only when that
     * section is expanded. Example: two saved items with save expanded and the rest collapsed
     * gives header 1, two items, then headers 2, 3 and 4, six rows in all.
     */
    private void buildDisplayList() {
        try {
            displayList = new ArrayList<>();

            JSONObject header1 = new JSONObject();
            header1.put("header", 1);
            header1.put("total", saveList.size());
            displayList.add(header1);
            if (saveExpanded) {
                displayList.addAll(saveList);
            }

            JSONObject header2 = new JSONObject();
            header2.put("header", 2);
            header2.put("total", approvingList.size());
            displayList.add(header2);
            if (approvingExpanded) {
                displayList.addAll(approvingList);
            }

            JSONObject header3 = new JSONObject();
            header3.put("header", 3);
            header3.put("total", approvedList.size());
            displayList.add(header3);
            if (approvedExpanded) {
                displayList.addAll(approvedList);
            }

            JSONObject header4 = new JSONObject();
            header4.put("header", 4);
            header4.put("total", rejectedList.size());
            displayList.add(header4);
            if (rejectedExpanded) {
                displayList.addAll(rejectedList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.log(simpleName, "list = " + displayList);

        adapter.updateList(displayList);
    }

    /**
     * Tags each item with its bucket type, which the row click uses to keep save items from
     * opening details, then rebuilds the display. Three buckets are replaced with fresh lists
     * here; the reject bucket is only appended to, because two queries feed it and loadLeaveLists
     * empties it before sending them.
     */
    private void loadLeaveList(JSONArray jsonArray, String type) throws JSONException {
        switch (type) {
            case "save":
                saveList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    obj.put("type", "save");
                    saveList.add(obj);
                }
                break;
            case "approveing":
                approvingList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    obj.put("type", "approveing");
                    approvingList.add(obj);
                }
                break;
            case "approve":
                approvedList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    obj.put("type", "approve");
                    approvedList.add(obj);
                }
                break;
            // No reset here: the replies for queries 4 and 5 both land in this bucket, so clearing
            // it would drop the items of whichever reply came first.
            case "reject":
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    obj.put("type", "reject");
                    rejectedList.add(obj);
                }
                break;
        }
        // Runs after every reply, so the list redraws once per arriving bucket rather than once
        // after all five.
        buildDisplayList();
    }

    private void bindViews() {
        this.accountImage = findViewById(R.id.accountImg);
        this.positionText = findViewById(R.id.positionText);
        this.nameText = findViewById(R.id.nameText);
        this.sexText = findViewById(R.id.sexText);
        this.applicationLayout = findViewById(R.id.applicationLinear);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.contentLayout = findViewById(R.id.linearLayout);
    }

    /**
     * Opens NewLeaveAgentApply2 for a new request; onResume reloads the lists when the user comes
     * back.
     */
    private void setupListeners() {
        this.applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dIntent = new Intent(NewLeaveAgentMyList.this, NewLeaveAgentApply2.class);
                startActivity(dIntent);
            }
        });
    }

    /**
     * Puts a ToolbarFragment into modeltopLayout, adding it when the container is empty and
     * replacing the existing one otherwise, so a recreated activity does not end up with two
     * toolbars; commitAllowingStateLoss lets the commit go through even after state has been
     * saved.
     */
    private void setupTitleFragment() {
        FragmentManager fmManager = getSupportFragmentManager();
        FragmentTransaction fmTransaction = fmManager.beginTransaction();
        Fragment fragment = fmManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (fragment == null) {
            ToolbarFragment toolbarFrag = ToolbarFragment.newInstance(title, 4);
            fmTransaction.add(R.id.modeltopLayout, toolbarFrag);
            fmTransaction.commitAllowingStateLoss();
        } else {
            ToolbarFragment toolbarFrag = ToolbarFragment.newInstance(title, 4);
            fmTransaction.replace(R.id.modeltopLayout, toolbarFrag);
            fmTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Not cancelable, so the user has to tap confirm to close it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null);
        mBuilder.show();
    }

    /**
     * Closes the screen; the reqleave success path calls it after setting RESULT_OK.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Closes the loading dialog and shows the server message after its first colon. Example:
     * "E12:No record" shows "No record"; with no colon indexOf gives -1, so the whole text is
     * shown. Without a message key the unknown-error string is used.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        loadingDialog.dismiss();
        try {
            String errorMessage = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            String errorMsg = errorMessage.substring(errorMessage.indexOf(":") + 1);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewLeaveAgentMyList.this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null);
            mBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity registers with the app before inflating, and initialize needs the views from
     * setContentView, so these steps must stay in this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_my_list);
        initialize();
    }

    /**
     * Reloads all five lists when returning from another screen, such as after applying or
     * editing. On the first resume the settings reply has not arrived and yearSystem is blank, so
     * the first load waits for the tea_statue branch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!StringUtil.isBlank(yearSystem)) {
            loadLeaveLists(yearSystem);
        }
    }


    /**
     * Second submit step: turns the fetched request into a cycle-date query answered in the
     * req_cycle_date branch. req_start and req_end need at least eight characters, or twelve when
     * allday is 3, because characters 0 to 8 are the date, 8 to 10 the hour and 10 to 12 the
     * minute; a shorter value throws, the exception is caught and nothing is sent.
     */
    protected void sendLeaveRequest(JSONObject obj) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            String reqstart = obj.has("req_start") ? obj.getString("req_start") : "";
            String reqend = obj.has("req_end") ? obj.getString("req_end") : "";
            String allday = obj.has("allday") ? obj.getString("allday") : "";
            String reqholiday = obj.has("req_holiday") ? obj.getString("req_holiday") : "";
            String reqlunchbreak = obj.has("req_lunch_break") ? obj.getString("req_lunch_break") : "";
            String reqclassifyno = obj.has("reqclassify_no") ? obj.getString("reqclassify_no") : "";

            JSONObject params = new JSONObject();
            params.put("start_date", reqstart.substring(0, 8));
            params.put("end_date", reqend.substring(0, 8));
            params.put("cycle_day_str", "");
            params.put("day_type", allday);
            // Only day type 3 sends start and end hour and minute; other day types send dates
            // only.
            if (allday.equals("3")) {
                params.put("start_hr", reqstart.substring(8, 10));
                params.put("end_hr", reqend.substring(8, 10));
                params.put("start_min", reqstart.substring(10, 12));
                params.put("end_min", reqend.substring(10, 12));
            }
            params.put("holiday", reqholiday);
            params.put("count_break", reqlunchbreak);
            // Uses leaveStatus from the tea_statue reply, so submitting depends on startup having
            // finished.
            params.put("no", this.leaveStatus);
            params.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params.put("reqclassify_no", reqclassifyno);
            params.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.selectReqCycleDate(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called by DeleteConfirmListener after the user confirms. The deleteReqleave branch only
     * reloads the lists, so the loading dialog shown here closes when the list replies arrive.
     */
    protected void deleteLeave(int reqleaveid) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("id", reqleaveid);
            params.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.deleteReqleave(session.getTargetUrlBase(), params, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each successful reply by apiName. Several branches start the next request, so
     * submitting runs as getReqleave_send, req_cycle_date, reqswitchsub and reqleave, each step
     * triggered by the previous reply.
     */
    @Override
    public void onSuccess(JSONArray paraArray, String apiName, JSONObject statusObj) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + paraArray + " extra = " + statusObj);
        switch (apiName) {
            case "tea_statue":
                // Without a settings row leaveStatus and yearSystem stay unset and no list is
                // loaded; the user only sees the error.
                if (paraArray.length() == 0) {
                    loadingDialog.dismiss();
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewLeaveAgentMyList.this)
                            .setTitle(R.string.error)
                            .setMessage("無法取得請假身分設定")
                            .setPositiveButton(R.string.confirm, null);
                    mBuilder.show();
                    break;
                }
                // Only the first row is read. Missing time parts default to 00, so hour 08 with
                // minute 30 gives 08:30 and absent values give 00:00.
                JSONObject obj = paraArray.getJSONObject(0);
                leaveStatus = obj.has("leavestatue") ? obj.getString("leavestatue") : "";
                yearSystem = obj.has("year_system") ? obj.getString("year_system") : "";
                String amattachmin = obj.has("am_attatch_min") ? obj.getString("am_attatch_min") : "00";
                String amattachhour = obj.has("am_attatch_hr") ? obj.getString("am_attatch_hr") : "00";
                String pmdetachmin = obj.has("pm_detatch_min") ? obj.getString("pm_detatch_min") : "00";
                String pmdetachhour = obj.has("pm_detatch_hr") ? obj.getString("pm_detatch_hr") : "00";
                amDetachTime = String.format("%s:%s", amattachhour, amattachmin);
                pmDetachTime = String.format("%s:%s", pmdetachhour, pmdetachmin);
                loadLeaveLists(yearSystem);
                break;
            case "getReqleave_send":
                // Keeps the fetched request for the later steps, which read leaveRequest rather
                // than this array.
                if (paraArray.length() > 0) {
                    JSONObject leaveObj = paraArray.optJSONObject(0);
                    leaveRequest = leaveObj;
                    sendLeaveRequest(leaveObj);
                }
                break;
            case "req_cycle_date":
                if (paraArray.length() == 0) {
                    return;
                }
                // Reset so that another submission does not add to the previous total.
                totalMinutes = 0;
                String cancel = "";
                for (int i = 0; i < paraArray.length(); i++) {
                    JSONObject jsonObj = paraArray.getJSONObject(i);
                    String canleave = jsonObj.has("can_leave") ? jsonObj.getString("can_leave") : "";
                    String date = jsonObj.has("date") ? jsonObj.getString("date") : "";
                    int totalDays = jsonObj.has("total_days") ? jsonObj.getInt("total_days") : 0;
                    int totalHour = jsonObj.has("total_hours") ? jsonObj.getInt("total_hours") : 0;

                    // Each row is one date of the requested span; its days count as eight units
                    // each, plus its hours.
                    totalMinutes += totalDays * 8 + totalHour;
                    // Dates the server marks can_leave false are collected into one message, the
                    // first on its own and each later one prefixed with 、.
                    if (canleave.equals("false")) {
                        if (cancel.equals("")) {
                            cancel = cancel.concat(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
                        }
                        else {
                            cancel = cancel.concat("、").concat(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
                        }
                    }
                }
                // Any blocked date ends the chain: the dialog lists the dates followed by 重複請假,
                // and nothing is submitted.
                if (!cancel.equals("")) {
                    loadingDialog.dismiss();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("提示");
                    dialog.setMessage(cancel + "重複請假");
                    dialog.setPositiveButton("確定", null);
                    dialog.create().show();
                    break;
                }
                // A new local array is built and stored in the field at the end of the branch, so
                // the field is replaced only after it is complete.
                JSONArray dateInfo = new JSONArray();
                JSONObject dateObj = new JSONObject();
                String reqstart = leaveRequest.has("req_start") ? leaveRequest.getString("req_start") : "";
                String reqend = leaveRequest.has("req_end") ? leaveRequest.getString("req_end") : "";
                String allday = leaveRequest.has("allday") ? leaveRequest.getString("allday") : "";
                String reqclassify_no = leaveRequest.has("reqclassify_no") ? leaveRequest.getString("reqclassify_no") : "";
                String dtype = leaveRequest.has("c14") ? leaveRequest.getString("c14") : "";

                // Splits the sum back into days and remainder: rows of (1 day, 0 hours) and (0
                // days, 3 hours) sum to 11, giving total_day 1 and total_hour 3.
                dateObj.put("total_day", totalMinutes / 8);
                dateObj.put("total_hour", totalMinutes % 8);
                dateObj.put("day_type", allday);
                dateObj.put("start_date", reqstart.substring(0, 8));
                dateObj.put("end_date", reqend.substring(0, 8));
                // Same slicing as in sendLeaveRequest: only day type 3 adds hour and minute.
                if ("3".equals(allday)) {
                    dateObj.put("start_hour", reqstart.substring(8, 10));
                    dateObj.put("end_hour", reqend.substring(8, 10));
                    dateObj.put("start_min", reqstart.substring(10, 12));
                    dateObj.put("end_min", reqend.substring(10, 12));
                }
                dateInfo.put(dateObj);
                this.dateInfo = dateInfo;
                // Continues the chain; the reqswitchsub reply supplies switch_info for
                // submitLeaveRequest.
                checkLeaveDates();
                break;
            case "reqswitchsub":
                submitLeaveRequest(paraArray);
                break;
            // Final submit step. A value of 1 or more shows a toast chosen by leaveRequest's
            // catagory, sets RESULT_OK and finishes. A value of 0 shows the first non-blank of
            // message, error_message, or error_messages with quotes and brackets removed
            // (["A","B"] becomes A,B), falling back to the unknown-error text. The lists are
            // reloaded in every case.
            case "reqleave":
                // An empty array yields an empty object, whose optInt default of 0 leads to the
                // error path.
                JSONObject leaveAppliedObj = paraArray.length() > 0 ? paraArray.optJSONObject(0) : new JSONObject();
                int value = leaveAppliedObj.optInt("value");
                if (value >= 1) {
                    if (leaveRequest.optInt("catagory") == 1) {
                        Toast.makeText(this, R.string.leave_agent_leave_save_success, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(this, R.string.leave_agent_leave_insert_success, Toast.LENGTH_SHORT).show();
                    }
                    setResult(RESULT_OK);
                    onCancel();
                }
                else if (value == 0) {
                    String msg = statusObj.optString("message");
                    String errorMsg = statusObj.optString("error_message");
                    JSONArray errorMsgs = statusObj.optJSONArray("error_messages");
                    if (StringUtil.isBlank(msg)) {
                        if (!StringUtil.isBlank(errorMsg)) {
                            msg = errorMsg;
                        }
                        else {
                            if (errorMsgs != null && errorMsgs.length() > 0) {
                                msg = errorMsgs.toString().replaceAll("\"", "")
                                        .replaceAll("\\[", "")
                                        .replaceAll("]", "");
                            }
                            else {
                                msg = getString(R.string.unkoown_error);
                            }
                        }
                    }
                    showMessageDialog(getString(R.string.error), msg);
                }
                loadLeaveLists(yearSystem);
                break;
            // The reload shows the list without the deleted request.
            case "deleteReqleave":
                loadLeaveLists(yearSystem);
                break;
            // Each list reply closes the loading dialog and fills one bucket; replies 4 and 5 both
            // feed the reject bucket.
            case "getLeaveAngentList_1":
                loadingDialog.dismiss();
                loadLeaveList(paraArray, "save");
                break;
            case "getLeaveAngentList_2":
                loadingDialog.dismiss();
                loadLeaveList(paraArray, "approveing");
                break;
            case "getLeaveAngentList_3":
                loadingDialog.dismiss();
                loadLeaveList(paraArray, "approve");
                break;
            case "getLeaveAngentList_4":
            case "getLeaveAngentList_5":
                loadingDialog.dismiss();
                loadLeaveList(paraArray, "reject");
                break;
            // Opens the apply screen prefilled with the fetched request as a JSON string under
            // data; coming back triggers onResume's reload.
            case "getReqleave_edit":
                if (paraArray.length() > 0) {
                    JSONObject obj3 = paraArray.optJSONObject(0);
                    Intent intent = new Intent(NewLeaveAgentMyList.this, NewLeaveAgentApply2.class);
                    intent.putExtra("data", obj3.toString());
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Sends five list queries for the current user, one per bucket, each with catagory, req_status
     * and a date window around today. The save query looks back 7 days, the approving query 36500
     * days and the two reject queries 60 days, and each reaches 36500 days ahead. yearSystem only
     * shapes the approved query. A non-numeric user id makes parseInt throw, and then nothing is
     * sent.
     */
    protected void loadLeaveLists(String yearSystem) {
        try {
            JSONObject params1 = new JSONObject();
            params1.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -7));
            params1.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            params1.put("catagory", 1);
            params1.put("req_status", "");
            params1.put("reqout_only", "0");
            params1.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params1.put("angular", "1");

            JSONObject params2 = new JSONObject();
            params2.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -36500));
            params2.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            params2.put("catagory", 2);
            params2.put("req_status", "1");
            params2.put("reqout_only", "0");
            params2.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params2.put("angular", "1");

            JSONObject params3 = new JSONObject();
            // Semester systems filter approved requests by school year, fiscal systems by the span
            // from 0101 to 1231 appended to DateTools.currentTimestamp(4); any other value sends
            // no period filter.
            if (yearSystem.equals(getString(R.string.leave_agent_sesem_type))) {
                params3.put("seyear", userInfo.getSeyear());
            }
            else if (yearSystem.equals(getString(R.string.leave_agent_fiscal_type))) {
                params3.put("start_date", DateTools.currentTimestamp(4) + "0101");
                params3.put("end_date", DateTools.currentTimestamp(4) + "1231");
            }
            params3.put("catagory", 2);
            params3.put("req_status", "9");
            params3.put("reqout_only", "0");
            params3.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params3.put("angular", "1");

            JSONObject params4 = new JSONObject();
            params4.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -60));
            params4.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            params4.put("catagory", 2);
            params4.put("req_status", "-9");
            params4.put("reqout_only", "0");
            params4.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params4.put("angular", "1");

            // Emptied before the two queries that append to it, so a reload does not duplicate
            // rejected items.
            rejectedList = new ArrayList<>();
            JSONObject params5 = new JSONObject();
            params5.put("start_date", DateTools.addDays(DateTools.currentTimestamp(8), -60));
            params5.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 36500));
            params5.put("catagory", 2);
            params5.put("req_status", "2");
            params5.put("reqout_only", "0");
            params5.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params5.put("angular", "1");

            // The last argument is the apiName each reply comes back under, and it picks the
            // bucket in onSuccess.
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.selectReqleaveListFor(session.getTargetUrlBase(), params1, session.getAccessToken(), "getLeaveAngentList_1"); //save
            api.selectReqleaveListFor(session.getTargetUrlBase(), params2, session.getAccessToken(), "getLeaveAngentList_2"); //waitApprove
            api.selectReqleaveListFor(session.getTargetUrlBase(), params3, session.getAccessToken(), "getLeaveAngentList_3"); //Approved
            api.selectReqleaveListFor(session.getTargetUrlBase(), params4, session.getAccessToken(), "getLeaveAngentList_4"); //reject 1
            api.selectReqleaveListFor(session.getTargetUrlBase(), params5, session.getAccessToken(), "getLeaveAngentList_5");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches one request by id. The apiName string picks which onSuccess branch handles it (edit or
     * send).
     */
    protected void requestLeaveById(String id, String apiName) {
        JSONObject params = new JSONObject();
        try {
            params.put("reqleave_id", id);
            params.put("angular", "1");

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(NewLeaveAgentMyList.this);
            leaveAgentApi.selectReqleave(apiName, session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fourth submit step: fills in leaveRequest with catagory 2, position, country, school year
     * and term, the dateInfo from the req_cycle_date branch and the switch info just returned,
     * then uploads it. The school type comes from the first cached role for the user's identity;
     * an empty cache throws at get(0), the exception is caught and nothing is uploaded.
     */
    protected void submitLeaveRequest(JSONArray switchInfo) {
        try {
            leaveRequest.put("catagory", 2);
            leaveRequest.put("agency_tea", "");
            leaveRequest.put("dept", "");
            leaveRequest.put("posid", userInfo.getPosid());
            leaveRequest.put("country", userInfo.getCountry());

            leaveRequest.put("date_info", dateInfo);


            List<SchoolInfo> info = UserRoleCache.getInstance(this).findByIdnoOrdered(userInfo.getIdentity());
            String schooltype = info.get(0).getSchoolType();
            leaveRequest.put("schooltype", schooltype);
            leaveRequest.put("seyear", userInfo.getSeyear());
            leaveRequest.put("sesem", userInfo.getSesem());
            leaveRequest.put("switch_info", switchInfo);
            leaveRequest.put("teaid", Integer.parseInt(userInfo.getUserid()));
            leaveRequest.put("teaname", userInfo.getName());
            leaveRequest.put("leavestatue", this.leaveStatus);
            leaveRequest.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateReqleaveRecord(session.getTargetUrlBase(), leaveRequest, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Third submit step: sends the date summary with the user's year and term; the reqswitchsub
     * reply becomes switch_info.
     */
    protected void checkLeaveDates() {
        try {
            JSONObject params = new JSONObject();
            params.put("seyear", this.userInfo.getSeyear());
            params.put("sesem", this.userInfo.getSesem());
            params.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params.put("date_info", this.dateInfo);
            params.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.reqSwitchSub(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the startup chain; the tea_statue reply sets the leave settings and loads the lists.
     * The loading dialog shown here closes on the first list reply or on an error.
     */
    protected void loadAttendanceConfig() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("atschool", "1");
            params.put("teaid", Integer.parseInt(this.userInfo.getUserid()));
            params.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.teaStatue(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders displayList with two row kinds, header objects as type 1 and leave items as type 0.
     * It keeps a reference to the list it is given, and updateList swaps that reference, so
     * callers pass a new list rather than changing the old one.
     */
    public class LeaveListAdapter
            extends RecyclerView.Adapter<
            RecyclerView.ViewHolder> {

        // outer activity, used by the dialog listeners
        final NewLeaveAgentMyList activity = NewLeaveAgentMyList.this;
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public LeaveListAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * notifyDataSetChanged rebinds every row, which also refreshes header arrows and item
         * buttons.
         */
        public void updateList(List<JSONObject> newList) {
            this.items = newList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A row counts as a header exactly when its object has a header key; onCreateViewHolder
         * relies on the same 1 and 0.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).has("header") ? 1 : 0;
        }


        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder holder,
                int position) {
            int viewType = getItemViewType(position);
            JSONObject obj = items.get(position);
            if (viewType == 1) { // Header
                HeaderViewHolder header = (HeaderViewHolder) holder;
                // Visibility is set on every bind because holders are reused between rows.
                header.cardView.setVisibility(View.VISIBLE);
                header.arrowImage.setVisibility(View.VISIBLE);
                header.divider.setVisibility(View.VISIBLE);

                // The header number picks title and icon: 1 to submit, 2 in approval, 3 approved,
                // 4 cancelled or returned. An expanded section shows a down chevron and a
                // collapsed one an up chevron.
                int headerType = obj.optInt("header");
                int total = obj.optInt("total");
                switch (headerType) {
                    case 1:
                        header.titleText.setText("待提交假單");
                        header.iconImage.setImageResource(R.drawable.icon_blue_paper2);
                        if (isSaveExpanded()) {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        }
                        else {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        }
                        break;
                    case 2:
                        header.titleText.setText("簽核中假單");
                        header.iconImage.setImageResource(R.drawable.icon_account_blue);
                        if (isApprovingExpanded()) {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        }
                        else {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        }
                        break;
                    case 3:
                        header.titleText.setText("已核准假單");
                        header.iconImage.setImageResource(R.drawable.icon_account_blue);
                        if (isApprovedExpanded()) {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        }
                        else {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        }
                        break;
                    case 4:
                        header.titleText.setText("註銷退回假單");
                        header.iconImage.setImageResource(R.drawable.icon_account_blue);
                        if (isRejectedExpanded()) {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_down);
                        }
                        else {
                            header.arrowImage.setImageResource(R.drawable.icon_chevron_up);
                        }
                        break;
                }
                // The total is the bucket size and shows even while collapsed, e.g. 3 gives 共3筆.
                header.totalText.setText(String.format("共%s筆", total));
                // A tap flips only that section's flag and rebuilds displayList, which adds or
                // removes its items below the header.
                header.headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (headerType == 1) {
                            setSaveExpanded(!isSaveExpanded());
                        }
                        else if (headerType == 2) {
                            setApprovingExpanded(!isApprovingExpanded());
                        }
                        else if (headerType == 3) {
                            setApprovedExpanded(!isApprovedExpanded());
                        }
                        else if (headerType == 4) {
                            setRejectedExpanded(!isRejectedExpanded());
                        }
                        refresh();
                    }
                });
            }
            else { // Item
                ItemViewHolder item = (ItemViewHolder) holder;
                try {
                    // Missing fields fall back to id 0, reqclassify_no 0, totals 0 and empty
                    // strings. Any exception, such as a req_start shorter than eight characters,
                    // stops binding this row at that point.
                    int requestId = obj.has("id") ? obj.getInt("id") : 0;
                    String conTime = obj.has("con_time") ? obj.getString("con_time") : "";
                    String reqStart = obj.has("req_start") ? obj.getString("req_start") : "";
                    String reqEnd = obj.has("req_end") ? obj.getString("req_end") : "";
                    String reqclassifyNo = obj.has("reqclassify_no") ? obj.getString("reqclassify_no") : "0";
                    String reqclassifyName = obj.has("reqclassify_name") ? obj.getString("reqclassify_name") : "";
                    if (obj.has("alt_posid_name")) {
                        obj.getString("alt_posid_name");
                    }
                    String catagoryDesc = obj.has("catagory_desc") ? obj.getString("catagory_desc") : "";
                    String reqStatus = obj.has("req_status") ? obj.getString("req_status") : "";
                    String dateType = obj.has("c14") ? obj.getString("c14") : "";

                    if (obj.has("approve_result_memo")) {
                        obj.getString("approve_result_memo");
                    }
                    String reason = obj.has("req_reason") ? obj.getString("req_reason") : "";
                    String totalDay = obj.has("req_total_day") ? obj.getString("req_total_day") : "0";
                    String totalHour = obj.has("req_total_hour") ? obj.getString("req_total_hour") : "0";
                    String totalMin = obj.has("req_total_min") ? obj.getString("req_total_min") : "0";

                    // The label is looked up in NewLeaveAgentActivity.spectypeLabels by
                    // reqclassify_no and spec_type joined with an underscore, so 12 and 3 give key
                    // 12_3; a non-blank label is appended after a hyphen.
                    String specID = obj.optString("spec_type");
                    String spectypeLabels = NewLeaveAgentActivity.spectypeLabels.get(String.format("%s_%s", reqclassifyNo, specID));
                    String type = obj.optString("type");

                    // Builds the duration from its non-zero parts: day 1, hour 0 and minute 30
                    // give 合計1日30分, and all zero leaves the text empty.
                    String total = "合計";
                    if (!totalDay.equals("0")) {
                        total = total.concat(String.format("%s日", totalDay));
                    }

                    if (!totalHour.equals("0")) {
                        total = total.concat(String.format("%s時", totalHour));
                    }
                    if (!totalMin.equals("0")) {
                        total = total.concat(String.format("%s分", totalMin));
                    }
                    if (totalDay.equals("0") && totalHour.equals("0") && totalMin.equals("0")) {
                        total = "";
                    }

                    DateTools.formatPattern(conTime, true, "yyyy-MM-dd(E)");
                    // Only the first eight characters are compared; a request within one day shows
                    // its end as a time only, while a multi-day request shows the full end date.
                    String startDate = reqStart.substring(0, 8);
                    String endDate = reqEnd.substring(0, 8);

                    String time;
                    if (startDate.equals(endDate)) {
                        time = String.format("%s~%s",
                                DateTools.formatPattern(reqStart, true, "yyyy-MM-dd(E) HH:mm"),
                                DateTools.formatPattern(reqEnd, true, "HH:mm"));
                    }
                    else {
                        time = String.format("%s~%s",
                                DateTools.formatPattern(reqStart, true, "yyyy-MM-dd(E) HH:mm"),
                                DateTools.formatPattern(reqEnd, true, "yyyy-MM-dd(E) HH:mm"));
                    }

                    if (!StringUtil.isBlank(spectypeLabels)) {
                        reqclassifyName = reqclassifyName.concat("-").concat(spectypeLabels);
                    }

                    // c14 adds a travel suffix: 1 appends the foreign string, 0 the domestic one,
                    // and any other value nothing.
                    if (dateType.equals("1")) {
                        reqclassifyName = reqclassifyName.concat(getString(R.string.leave_agent_foreign_travel2));
                    }
                    else if (dateType.equals("0")) {
                        reqclassifyName = reqclassifyName.concat(getString(R.string.leave_agent_dimestic_travel2));
                    }

                    item.totalText.setText(total);
                    item.reasonText.setText(String.format("事由 %s", reason));
                    item.typeText.setText(reqclassifyName);
                    item.timeText.setText(time);
                    // The color index is reqclassify_no modulo the palette size; a non-numeric
                    // value throws and is caught by the surrounding catch.
                    item.itemCard.setCardBackgroundColor(Color.parseColor(cardColors[Integer.parseInt(reqclassifyNo) % cardColors.length]));

                    // Every optional control is hidden first because holders are reused; each
                    // status branch then shows its own controls and sets or clears the row click.
                    item.statusText.setVisibility(View.GONE);
                    item.nextImage.setVisibility(View.GONE);
                    item.deleteLayout.setVisibility(View.GONE);
                    item.editLayout.setVisibility(View.GONE);
                    item.sendLayout.setVisibility(View.GONE);
                    // A blank req_status marks a draft: delete, edit and send are shown and the
                    // row itself is not clickable. Delete and send each go through a confirmation
                    // dialog in the listener classes.
                    if (reqStatus.equals("")) {
                        item.deleteLayout.setVisibility(View.VISIBLE);
                        item.editLayout.setVisibility(View.VISIBLE);
                        item.sendLayout.setVisibility(View.VISIBLE);
                        item.deleteLayout.setOnClickListener(new DeleteClickListener(this, requestId));
                        item.editLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestLeaveById(String.valueOf(requestId), "getReqleave_edit");
                            }
                        });
                        item.sendLayout.setOnClickListener(new SubmitClickListener(this, requestId));
                        item.itemLayout.setOnClickListener(null);
                    }
                    else if (reqStatus.equals("2")) {
                        item.statusText.setVisibility(View.VISIBLE);
                        item.nextImage.setVisibility(View.VISIBLE);
                        item.editLayout.setVisibility(View.VISIBLE);

                        item.statusText.setText(String.format("%s", catagoryDesc));
                        item.statusText.setTextColor(Color.parseColor("#ff6969"));
                        item.editLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestLeaveById(String.valueOf(requestId), "getReqleave_edit");
                            }
                        });
                        item.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!type.equals("save")) {
                                    Intent intent = new Intent(NewLeaveAgentMyList.this, NewLeaveAgentMyDetail.class);
                                    intent.putExtra("data", obj.toString());
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    else {
                        item.statusText.setVisibility(View.VISIBLE);
                        item.nextImage.setVisibility(View.VISIBLE);
                        item.statusText.setText(String.format("%s", catagoryDesc));
                        // Text color by status: 9 green; -2, -1 and 1 blue; 3 and -9 red; any
                        // other value black.
                        switch (reqStatus) {
                            case "9":
                                item.statusText.setTextColor(Color.parseColor("#88b266"));
                                break;
                            case "-2":
                            case "-1":
                            case "1":
                                item.statusText.setTextColor(Color.parseColor("#3753b1"));
                                break;
                            case "3":
                            case "-9":
                                item.statusText.setTextColor(Color.parseColor("#ff6969"));
                                break;
                            default:
                                item.statusText.setTextColor(Color.parseColor("#000000"));
                                break;
                        }
                        // Rows from the save bucket do nothing when tapped; other rows open
                        // NewLeaveAgentMyDetail with the raw item JSON, which still carries the
                        // added type tag.
                        item.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppLog.log(getTag(), "type = " + type);
                                if (!type.equals("save")) {
                                    Intent intent = new Intent(NewLeaveAgentMyList.this, NewLeaveAgentMyDetail.class);
                                    intent.putExtra("data", obj.toString());
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Inflates the header layout for type 1 and the item layout for every other value.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType) {

            if (viewType == 1) {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(view);
            }
            else {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_my_list_list, parent, false);
                return new ItemViewHolder(view);
            }
        }

        /**
         * Looks up the header views once per holder so that binding does not search the layout
         * again.
         */
        class HeaderViewHolder
                extends RecyclerView.ViewHolder {

            ImageView iconImage, arrowImage;
            AlleTextView titleText, totalText;
            CardView cardView;
            RelativeLayout headerLayout;
            View divider;

            HeaderViewHolder(View itemView) {
                super(itemView);
                iconImage = itemView.findViewById(com.youth.banner.R.id.icon);
                titleText = itemView.findViewById(com.youth.banner.R.id.title);
                divider = itemView.findViewById(R.id.greyLine);
                cardView = itemView.findViewById(R.id.cardView);
                arrowImage = itemView.findViewById(R.id.image);
                totalText = itemView.findViewById(R.id.totalText);
                headerLayout = itemView.findViewById(R.id.layout);
            }
        }

        /**
         * Holds the item card's views; the delete, edit and send containers are shown or hidden by
         * status on each bind.
         */
        class ItemViewHolder
                extends RecyclerView.ViewHolder {

            AlleTextView reasonText,
                    statusText,
                    typeText,
                    totalText,
                    timeText;
            ImageView nextImage;
            LinearLayout functionLayout,
                    deleteLayout,
                    editLayout,
                    sendLayout;
            CardView itemCard;
            RelativeLayout itemLayout;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                itemCard = itemView.findViewById(R.id.cardView);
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
    }

    /**
     * Accessors for the four section flags; the adapter reads them to pick the arrow icon and
     * flips them on header taps.
     */
    private boolean isSaveExpanded() {
        return saveExpanded;
    }

    private void setSaveExpanded(boolean saveExpanded) {
        this.saveExpanded = saveExpanded;
    }

    private boolean isApprovingExpanded() {
        return approvingExpanded;
    }

    private void setApprovingExpanded(boolean approvingExpanded) {
        this.approvingExpanded = approvingExpanded;
    }

    private boolean isApprovedExpanded() {
        return approvedExpanded;
    }

    private void setApprovedExpanded(boolean approvedExpanded) {
        this.approvedExpanded = approvedExpanded;
    }

    private boolean isRejectedExpanded() {
        return rejectedExpanded;
    }

    private void setRejectedExpanded(boolean rejectedExpanded) {
        this.rejectedExpanded = rejectedExpanded;
    }

    /**
     * Called after a header tap; it rebuilds the rows from the current buckets and flags.
     */
    private void refresh() {
        buildDisplayList();
    }

    /**
     * Gives the adapter's log lines the same short class-name tag as the activity.
     */
    private String getTag() {
        return simpleName;
    }
}
