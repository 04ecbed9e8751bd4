/*
 * Shows one student's card-swipe attendance for a month as a list of dated rows with summary
 * counts for arrival or departure swipes. onCreate sets up the session and calls initData.
 * initData works out the student id from the account role, checks that the student exists, builds
 * the toolbar and date bar, and requests the school config. If the config enables late management,
 * the month's rows are requested. Both API replies come back through onSuccess, keyed by apiName.
 * The shared students list, statistics object and signMode2 flag drive the counts and
 * AbsentAdapter. A tab switches between the two swipe sets, and a new month from the
 * KeyInputListener callback reloads the rows.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment2;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as the callback target for every API call, fragment tag selection and month input it
 * starts, so all results come back to this instance by method rather than through separate
 * listeners.
 */
public class APPAbsentStudentActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener, TagSelectListener {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.APPAbsentStudentActivity"
     * becomes "APPAbsentStudentActivity" for log output.
     */
    private final String
        logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    /**
     * Set in onCreate before initData runs, because each request reads the target URL base and
     * access token from it.
     */
    private SchoolApp
        session;

    private AccountData
        user;

    private LayoutInflater
        inflater;

    private AbsentAdapter
        adapter;

    private RecyclerView
        recyclerView;

    private AlleTextView
        normalText, lateText, unsignText, noDataText;

    /**
     * Rows for the current month, replaced as a whole by handleRfidAttend; the adapter reads this
     * field by position on every bind and count.
     */
    private ArrayList<JSONObject>   students = new ArrayList<>();
    /**
     * Sent as "yearmonth" in the list request; overwritten by the intent extra in loadIdAndMonth
     * and by onKeyInput.
     */
    private String month    = DateTools.currentTimestamp(6);
    /**
     * Stays 0 until loadIdAndMonth runs, and stays 0 for any role other than "sch", "par" or
     * "std".
     */
    private int stdId       = 0;

    private TagListFragment
        tabFragment;

    /**
     * Holds the config's "leave_mgt" value; while it is anything other than "1" the
     * arrival/departure tab is never added.
     */
    String leaveMgt = "0";

    /**
     * False selects the first-swipe fields (sign1_*) and true the second-swipe fields (sign2_*)
     * for both the counts and the rows.
     */
    boolean
        signMode2   = false; // 預設為第一次刷卡

    /**
     * Replaced on each list reply; while empty, every optInt lookup yields 0, so the counts read
     * 0.
     */
    JSONObject statistics = new JSONObject();

    /**
     * School staff get the id from the "stdid" intent extra, and parents and students get it from
     * their account. Integer.parseInt throws NumberFormatException on a non-numeric id, and
     * nothing here catches it.
     */
    private void loadIdAndMonth(){
        if (user.getRole().equals("sch"))
            stdId 	= getIntent().getIntExtra("stdid", 0);
        else if (user.getRole().equals("par"))
            stdId 	= Integer.parseInt(user.getParStdid());
        else if (user.getRole().equals("std"))
            stdId 	= Integer.parseInt(user.getUserid());

        // getStringExtra gives null when the caller passed no month, which falls back to the
        // current month below.
        month 	  = getIntent().getStringExtra("month");
        if (month == null)
            month = DateTools.currentTimestamp(6);
    }

    /**
     * The account must load before loadIdAndMonth, which branches on its role. stdId must be set
     * before the student lookup.
     */
    private void initData(){
        user 		= AccountRepository.getInstance(this).getAccount();
        inflater 	= LayoutInflater.from(this);
        adapter 	= new AbsentAdapter(this);

        loadIdAndMonth();

        StudentInfo studentInfo = StudentStore.getInstance(this).findById(stdId);
        // An unknown student gets a non-cancelable dialog that closes the screen. The early return
        // skips the fragments, view binding and config request, so no network call is made.
        if(studentInfo == null){
            new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage("找不到學生資料")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
            return;
        }

        // Looks the student up again by stdId to build the title.
        showTopFragment();

        // 日期
        showDateBar();

        // Views are bound before the config request is sent, so the text views and list exist by
        // the time any reply reaches handleRfidAttend.
        bindViews();
        setupExtra();
        requestConfig();
    }

    /**
     * Late management gates the list request. When it is off, a dialog closes the screen, unless
     * the activity is already finishing. The leave check runs on its own, so the tab can appear
     * even when no rows will load.
     */
    private void handleConfig(JSONObject obj){
        JSONObject config = obj.optJSONObject("config");
        String lateMgt = "0";
        if (config != null){
            // optString returns "" for a missing key, which fails the "1" checks below just as "0"
            // does.
            lateMgt = config.optString("late_mgt");
            leaveMgt = config.optString("leave_mgt");
        }

        // Comparing from the literal keeps the check false rather than throwing if the value were
        // null.
        if ("1".equals(lateMgt)){
            requestStdList();
        } else if (!this.isFinishing()){
            new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("尚未啟用學生到校遲到管理。")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                }).show();
        }

        if (leaveMgt.equals("1")) {
            showTabFragment(); // 是否開啟，某次刷卡請假
        }
    }

    /**
     * Sends {"config":"1"}, and onSuccess routes the reply under apiName "getoption_config". A
     * thrown exception is only printed, and the screen then stays without rows.
     */
    protected void requestConfig() {
        try{
            JSONObject params = new JSONObject();
            params.put("config", "1");
            AbsentApi absentApi = new AbsentApi(this);
            absentApi.selectAbsOption("getoption_config", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Asks for one student's rows for the current month, and onSuccess routes the reply under
     * "rfidattend". This is called from handleConfig and again on every month change.
     */
    protected void requestStdList(){
        try{
            JSONObject params = new JSONObject();
            params.put("method", "stdlist");
            params.put("yearmonth", month);
            params.put("stdid", stdId);
            AbsentApi absentApi = new AbsentApi(this);
            absentApi.getRfidAttend(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Gives the list a vertical LinearLayoutManager and the adapter created in initData.
     */
    private void bindViews(){
        normalText  = findViewById(R.id.normalText);
        lateText    = findViewById(R.id.lateText);
        unsignText  = findViewById(R.id.unsignText);
        noDataText  = findViewById(R.id.nodata);

        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * A reply without "std_statistics" resets the counts to 0. The rows are copied into a new
     * list, the no-data label is shown only when that list is empty, and the adapter is told to
     * redraw. getJSONObject throws if an element is not an object, and the exception reaches
     * onSuccess's caller.
     */
    private void handleRfidAttend(JSONArray list, JSONObject object) throws JSONException {
        statistics = object.has("std_statistics") ? object.getJSONObject("std_statistics") : new JSONObject();
        updateStatisticsText();

        // Assigning a fresh list works because the adapter reads the outer field each time instead
        // of keeping its own reference.
        students = new ArrayList<>();
        for(int i = 0; i < list.length(); i++){
            students.add(list.getJSONObject(i));
        }

        if(students.size() < 1)
            noDataText.setVisibility(View.VISIBLE);
        else
            noDataText.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();
    }

    private void setupExtra(){}

    /**
     * The session must exist and the layout must be set before initData, since initData looks up
     * views and fragment containers and sends requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_app_absent_student);
        initData();
    }

    /**
     * Adds a new date bar if the container is empty, and otherwise replaces the existing one. It
     * passes this activity and the current month, so the bar starts on the month being shown.
     */
    private void showDateBar(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeldatebarLayout);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new DateBarFragment2(this, month));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new DateBarFragment2(this, month));
            fragmentTransaction.commit();
        }
    }

    /**
     * The mode picks which key set and middle label to use. For example, in first-swipe mode,
     * statistics {"sign1_normal":20,"sign1_late":2} shows "已刷卡 20", "遲到 2" and "未刷卡 0". In
     * second-swipe mode the middle count is read from "sign2_early".
     */
    private void updateStatisticsText(){
        int normal, late, unsign;
        String labelNormal, labelLate, labelUnsign;
        if (signMode2){
            normal  = statistics.optInt("sign2_normal");
            unsign  = statistics.optInt("sign2_nodata");
            late    = statistics.optInt("sign2_early");

            labelNormal = "已刷卡";
            labelLate   = "早退";
            labelUnsign = "未刷卡";

            normalText.setText(String.format(labelNormal+" %d", normal));
            lateText.setText(String.format(labelLate+" %d", late));
            unsignText.setText(String.format(labelUnsign+" %d", unsign));
        } else {
            normal  = statistics.optInt("sign1_normal");
            unsign  = statistics.optInt("sign1_nodata");
            late    = statistics.optInt("sign1_late");

            labelNormal = "已刷卡";
            labelLate   = "遲到";
            labelUnsign = "未刷卡";

            normalText.setText(String.format(labelNormal+" %d", normal));
            lateText.setText(String.format(labelLate+" %d", late));
            unsignText.setText(String.format(labelUnsign+" %d", unsign));
        }
    }

    // 是否開啟，某次刷卡請假
    private void showTabFragment() {
        // A new tab fragment is built on every call and stored in tabFragment. Its two items map
        // to indexes 0 and 1 in onTagSelected.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltabLayout);

        tabFragment = TagListFragment.newInstance(buildTabItems(), 0);

        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltabLayout, tabFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltabLayout, tabFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The title joins class name, seat number and name, for example "class 12號 name". The class is
     * found by joining grade and class number as strings, so grade "3" and class "05" look up
     * "305". An unknown class leaves the first part empty, and an unknown student leaves the whole
     * title empty.
     */
    private void showTopFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = "";

        StudentInfo studentInfo = StudentStore.getInstance(this).findById(stdId);
        if(studentInfo != null){
            String seatno = String.format("%s號", studentInfo.getSeatNo());
            BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(studentInfo.getGrade().concat(studentInfo.getClassNo()));
            String classroom = classInfo != null ? classInfo.getClassName() : "";
            title = String.format("%s %s %s", classroom,
                seatno, studentInfo.getName());
        }
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        }
    }

    /**
     * Index 0 is the arrival tag and index 1 the departure tag, matching the check in
     * onTagSelected. A failed put is only printed, and the item is still added, just without a
     * name.
     */
    private JSONArray buildTabItems(){
        JSONArray tabArrayList = new JSONArray();
        String[] titleArray = new String[]{"到校", "離校"};
        for(int i = 0; i < 2; i++){
            JSONObject tabItem = new JSONObject();
            try {
                tabItem.put("tagName", titleArray[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabArrayList.put(tabItem);
        }
        return tabArrayList;
    }

    /**
     * The single exit path, shared by the config dialog, the back key and onReset2.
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
        this.onCancel();
    }

    /**
     * Only index 1 selects second-swipe data, and any other index returns to first swipe. No new
     * request is needed, because each row already carries both sign1_* and sign2_* fields, so the
     * counts are recomputed and the rows rebound.
     */
    @Override
    public void onTagSelected(int tagIndex) {
        signMode2 = (tagIndex == 1)?true:false;
        updateStatisticsText();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows only the text after the first colon, so "E01:Token expired" becomes "Token expired".
     * Without a colon, indexOf returns -1 and substring(0) keeps the whole message.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try{
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            int index = message.indexOf(":");
            message = message.substring(index + 1);

            new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Only the first back-key event closes the screen; repeated events from a held key go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads rows for the new month without asking for the config again, so this path is not
     * gated by the late-management setting.
     */
    @Override
    public void onKeyInput(String month) {
        this.month = month;
        requestStdList();
    }

    /**
     * Replies with any other apiName are ignored. A JSONException from the handlers propagates to
     * the caller of this method.
     */
    @Override
    public void onSuccess(JSONArray list, String apiName, JSONObject object) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + list);

        switch (apiName){
            case "getoption_config":
                handleConfig(object);
                break;

            case "rfidattend":
                handleRfidAttend(list, object);
                break;
        }
    }

    /**
     * An inner class, so it reads the activity's students and signMode2 fields directly instead of
     * holding its own copy.
     */
    class AbsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentAdapter(Context context) {
            inflater     = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_absent_student_item, parent, false);
            return new AbsentViewHolder(view);
        }

        /**
         * Every bound row first gets its default colours and a hidden leave button, because
         * recycled views keep whatever the last row set. Each flag then overrides in a fixed
         * order, so the last matching flag decides the bar and time colours.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AbsentViewHolder absentViewHolder = (AbsentViewHolder) holder;
            JSONObject data = students.get(position);

            try{
                // optString gives "" for any absent sign2 key, so a missing flag is treated like
                // "0".
                if (signMode2){
                    String signTime       = data.optString("sign2_time");
                    String signEarly      = data.optString("sign2_early");
                    String signComplement = data.optString("sign2_complement");
                    String signLeave      = data.optString("sign2_leave");
                    String signLeaveName  = data.optString("sign2_leave_name");
                    String signMiss       = data.optString("sign2_missing");

                    String timeString = DateTools.formatWithPattern(signTime, false, "4");

                    String date = data.has("date") ? data.getString("date") : "";

                    String dateString = DateTools.formatWithPattern(date, false, "31");
                    dateString = dateString.concat(DateTools.weekdayLabel(date));

                    // These defaults must be set before the flag checks below, since the checks
                    // only ever overwrite them.
                    absentViewHolder.leaveBtn.setVisibility(View.INVISIBLE);
                    absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    absentViewHolder.timeText.setTextColor(Color.parseColor("#000000"));
                    absentViewHolder.statusText.setTextColor(Color.parseColor("#808c9a"));

                    // An empty swipe time shows as unswiped in red; a leave flag, checked next,
                    // replaces this with a dash and default colours.
                    if(signTime.equals("")) {
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        timeString = "未刷卡";
                    }

                    if(signLeave.equals("1")) { // 為1，請假
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#000000"));
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                        timeString = "——";
                    }

                    absentViewHolder.timeText.setText(timeString);
                    absentViewHolder.dateText.setText(dateString);

                    String status = "";
                    // Flags are applied in the order early, leave, make-up, missing. For example,
                    // a row that is both early and on leave ends with the leave bar colour
                    // #9191fc, because leave is applied after early.
                    if(signEarly.equals("1")) {
                        status += "/早退";
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#42c379"));
                    }

                    if(signLeave.equals("1")){
                        status += "/".concat(signLeaveName);
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#9191fc"));
                    }

                    if(signComplement.equals("1")){
                        status += "/補登";
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#13b5bc"));
                    }

                    // A missing record overrides every colour set before it, and it is the only
                    // case that shows the leave-application button.
                    if(signMiss.equals("1")) {
                        status += "/無刷卡資料";
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        absentViewHolder.statusText.setTextColor(Color.parseColor("#ff7979"));
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));

                        absentViewHolder.leaveBtn.setVisibility(View.VISIBLE);
                    }

                    // Each status part is added with a leading slash, so the first one is removed
                    // here: "/早退/補登" becomes "早退/補登". replaceFirst treats "/" as a regex, but it
                    // matches only a literal slash.
                    if(status.startsWith("/")){
                        status = status.replaceFirst("/", "");
                    }

                    // With no flags set, the status view is hidden, so the row shows only date and
                    // time.
                    if(status.equals("")){
                        absentViewHolder.statusText.setVisibility(View.GONE);
                    } else {
                        absentViewHolder.statusText.setVisibility(View.VISIBLE);
                    }

                    absentViewHolder.statusText.setText(status);
                } else {
                    // First-swipe rows default each absent flag to "0" and absent times or names
                    // to "". A getString failure jumps to the catch below and leaves the row only
                    // partly bound.
                    String date = data.has("date") ? data.getString("date") : "";

                    String dateString = DateTools.formatWithPattern(date, false, "31");
                    dateString = dateString.concat(DateTools.weekdayLabel(date));

                    String signTime        = data.has("sign1_time") ? data.getString("sign1_time") : "";
                    String timeString      = DateTools.formatWithPattern(signTime, false, "4");
                    String signLeave       = data.has("sign1_leave") ? data.getString("sign1_leave") : "0";
                    String signLeaveName   = data.has("sign1_leave_name") ? data.getString("sign1_leave_name") : "";
                    String signComplement  = data.has("sign1_complement") ? data.getString("sign1_complement") : "0";
                    String signLate        = data.has("sign1_late") ? data.getString("sign1_late") : "0";
                    String signMiss        = data.has("sign1_missing") ? data.getString("sign1_missing") : "0";
                    // The free-morning flag has no sign1 prefix and only adds status text; it does
                    // not change any colour.
                    String signFreeMorning = data.has("free_morning") ? data.getString("free_morning") : "0";

                    absentViewHolder.leaveBtn.setVisibility(View.INVISIBLE);
                    absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    absentViewHolder.timeText.setTextColor(Color.parseColor("#000000"));
                    absentViewHolder.statusText.setTextColor(Color.parseColor("#808c9a"));

                    absentViewHolder.dateText.setText(dateString);

                    if(signTime.equals("")) {
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        timeString = "未刷卡";
                    }

                    if(signLeave.equals("1")) { // 為1，請假
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#000000"));
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                        timeString = "——";
                    }

                    absentViewHolder.timeText.setText(timeString);

                    String status = "";
                    // The order here differs from second-swipe mode: free morning, make-up, late,
                    // leave, missing. For example, a make-up row that is also late ends with red
                    // time text, because late is applied after make-up.
                    if(signFreeMorning.equals("1")) {
                        status += "/免早讀";
                    }

                    if(signComplement.equals("1")){
                        status += "/補登";
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#13b5bc"));
                    }

                    if(signLate.equals("1")) {
                        status += "/遲到";
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#00a04a"));
                    }

                    if(signLeave.equals("1")){
                        status += "/".concat(signLeaveName);
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#9191fc"));
                    }

                    if(signMiss.equals("1")) {
                        status += "/無刷卡資料";
                        absentViewHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        absentViewHolder.statusText.setTextColor(Color.parseColor("#ff7979"));
                        absentViewHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));

                        absentViewHolder.leaveBtn.setVisibility(View.VISIBLE);
                    }

                    if(status.startsWith("/")){
                        status = status.replaceFirst("/", "");
                    }

                    if(status.equals("")){
                        absentViewHolder.statusText.setVisibility(View.GONE);
                    } else {
                        absentViewHolder.statusText.setVisibility(View.VISIBLE);
                    }

                    absentViewHolder.statusText.setText(status);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        class AbsentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout
                layout;

            AlleTextView
                dateText, colorBar, timeText, leaveBtn, statusText;

            AbsentViewHolder(@NonNull View itemView) {
                super(itemView);

                layout          = itemView.findViewById(R.id.layout);
                dateText        = itemView.findViewById(R.id.dateText);
                colorBar        = itemView.findViewById(R.id.colorBar);
                timeText        = itemView.findViewById(R.id.timeText);
                leaveBtn      = itemView.findViewById(R.id.leaveBtn);
                statusText        = itemView.findViewById(R.id.statusText);


                // Gives the row a click listener that does nothing.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // the row itself has no click action
                    }
                });

                // getAdapterPosition is negative while the holder is not bound to a position, so
                // the click is dropped. The student id sent comes from the row's own "stdid" and
                // is 0 when absent. A row without "date" throws inside the try, so no form opens.
                leaveBtn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if(getAdapterPosition() < 0)
                            return;
                        try{
                            JSONObject applyData = students.get(getAdapterPosition());
                            int stdid = applyData.has("stdid") ? applyData.getInt("stdid") : 0;

                            Intent intent = new Intent(APPAbsentStudentActivity.this, StdLeaveApplyActivity.class);
                            intent.putExtra("stdid", stdid);
                            intent.putExtra("date", applyData.getString("date"));
                            intent.putExtra("hasDate", true);
                            APPAbsentStudentActivity.this.startActivity(intent);
                        } catch (JSONException exception){
                            exception.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
