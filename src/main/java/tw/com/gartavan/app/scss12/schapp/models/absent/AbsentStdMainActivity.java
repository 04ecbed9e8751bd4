/*
 * Shows one student's attendance records to a parent, the student, or another role, under up to
 * four tabs: leave requests, per-semester absence statistics, arrival/departure card swipes and
 * lesson roll call. Startup resolves the student, then requests option config. That response
 * decides which tabs exist, builds the tab bar and selects a tab. Each tab fires an AbsentApi
 * request, and every reply returns through onSuccess keyed by API name. The handler refills the
 * shared dataList and attaches the matching adapter to the single RecyclerView. Tab positions are
 * always turned back into names through buildTagItems, so tab meaning depends on the current
 * lateMgt and hasStdAuth values. Screens opened for result report back through onActivityResult,
 * which reloads the visible tab.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.color.ColorMapper;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.DateBarFragment2;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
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
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Wires several callbacks into one screen. ApiCallback receives network replies, TagSelectListener
 * receives top-tab picks, TabSelectListener receives the arrival/departure switch,
 * KeyInputListener receives date-bar values, and ActionListener receives cancel.
 */
public class AbsentStdMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, KeyInputListener, TabSelectListener {
    /**
     * Keeps only the simple class name for log lines by cutting everything up to the last dot, so
     * "a.b.AbsentStdMainActivity" becomes "AbsentStdMainActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Backing rows shared by StudentAdapter, CancelHandler, StatAdapter, LessonAdapter and
     * openDetail. Each response handler replaces it just before attaching its own adapter, so
     * whichever adapter is attached always reads rows in its own format. It stays null until the
     * first list response arrives.
     */
    private ArrayList<JSONObject> dataList;
    private RecyclerView listView;
    private AlleTextView emptyText;
    private LinearLayout addButton;
    private CancelHandler cancelHandler;
    private AbsentAdapter absentAdapter;
    private StudentInfo studentInfo;
    private AccountData accountData;
    private AlleTextView nameText, classText, noText;
    private LinearLayout absentLayout;
    private LayoutInflater inflater;
    /**
     * Rows for the absence dialog, refilled from the getAbsentList reply and read only by
     * AbsentAdapter. It is kept apart from dataList so the dialog survives tab switches.
     */
    private ArrayList<JSONObject> absentList = new ArrayList<>();
    private AlleTextView titleText;
    /**
     * Initial month and day values come from DateTools.currentTimestamp with different length
     * arguments. They are sent with swipe and roll-call requests and are replaced by onKeyInput.
     */
    private String monthValue = DateTools.currentTimestamp(6), dayDate = DateTools.currentTimestamp(8);
    private TagListFragment tagFragment;
    /**
     * Position in the list returned by buildTagItems, not a tag name. It is used to preselect the
     * tab bar and to route date input. onTagSelected updates it only after a tag has been handled.
     */
    private int tabIndex = 0;
    /**
     * Starts as the "stdid" intent extra. loadStudentInfo overwrites it for parent and student
     * accounts, and it is then sent in every student-specific request.
     */
    int stdId = 0;
    /**
     * A config value of "1" adds the card-swipe tab in buildTagItems; any other value, including
     * missing config, leaves that tab out.
     */
    String lateMgt = "0";
    private SchoolApp appSession;
    /**
     * False selects the arrival columns (sign1_* keys), true selects the departure columns
     * (sign2_* keys). Only onTabSelected changes it.
     */
    boolean useSignTwo = false;
    private LinearLayout statisticLayout;
    private AlleTextView normalText, lateText, unsignText;
    /**
     * Swipe totals from the last rfidattend reply. Missing keys read as 0 in updateStatLabels.
     */
    JSONObject statistics = new JSONObject();
    private StudentAdapter studentAdapter;
    String action = "";
    private TabFragment tabFragment;
    private StatAdapter statAdapter;
    /**
     * Set only under one specific package name, when the student's grade matches a basyear entry
     * of school type "4". It then blocks the statistics tab.
     */
    boolean isHighSchool;
    private final ArrayList<JSONObject> extraList = new ArrayList<>();
    private LessonAdapter lessonAdapter;
    String rollcallStatus = "0";
    /**
     * Class size from the cadre_rollcall reply, shown as the "all present" count in lesson rows.
     */
    int stdNum = 0;
    /**
     * Becomes true once any position reply contains auth func_id "01". It adds the roll-call tab.
     */
    boolean hasStdAuth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered with the app session before the layout is set. initPage must
        // follow setContentView because findViews looks up views in that layout.
        super.onCreate(savedInstanceState);
        appSession = SchoolApp.getInstance();
        appSession.registerActivity(this);
        setContentView(R.layout.models_absent_std_main);
        initPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 23837 is the request code used for the leave-apply and leave-detail screens, so
        // returning from them re-runs the current tab to reload its data. 11022 is used only for
        // the roll-call screen and reloads just the day roll call.
        if (requestCode == 23837) {
            onTagSelected(tabIndex);
        } else if (requestCode == 11022) {
            loadDayRollcall();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The first back press, with repeat count 0, goes through onCancel, which finishes the
        // activity. Returning true stops the default back handling; held-key repeats fall through
        // to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Order matters here. The adapters must exist before any reply can arrive, and the intent
     * extras are read before loadStudentInfo may override stdId. The views must be found before
     * loadStudentInfo writes the header texts. loadStudentInfo then starts the config request
     * whose reply builds the tab bar.
     */
    private void initPage() {
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        statAdapter = new StatAdapter(this);
        studentAdapter = new StudentAdapter(this);
        cancelHandler = new CancelHandler(this);
        absentAdapter = new AbsentAdapter(this);
        lessonAdapter = new LessonAdapter(this);
        readIntentExtras();
        setupTopFragment();
        setupMonthBar();
        setupDateBar();
        findViews();
        setupListeners();
        loadStudentInfo();
        setupSwitchTabs();
    }

    /**
     * Opens the detail screen with the row's JSON as a string. Holders pass -1 when they are not
     * bound to a position, and that value returns without doing anything.
     */
    private void openDetail(int index) {
        if (index < 0) return;
        JSONObject data = dataList.get(index);
        Intent intent = new Intent(AbsentStdMainActivity.this, AbsentStdDetailActivity.class);
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    private void readIntentExtras() {
        stdId = getIntent().getIntExtra("stdid", 0);
        // getStringExtra returns null when the extra is absent, so it is replaced by "" and later
        // equals checks on action need no null test.
        action = getIntent().getStringExtra("action");
        if (action == null) {
            action = "";
        }
    }

    /**
     * Resolves the student id by role: "par" uses the parent's linked student, "std" uses the
     * user's own id, and any other role keeps the intent value. If the store has no such student,
     * an error dialog ("student data not found") finishes the activity on confirm. In that case
     * the config request is never sent and no tabs appear.
     */
    private void loadStudentInfo() {
        if (accountData.getRole().equals("par")) {
            stdId = Integer.parseInt(accountData.getParStdid());
        } else if (accountData.getRole().equals("std")) {
            stdId = Integer.parseInt(accountData.getUserid());
        }
        studentInfo = StudentStore.getInstance(this).findById(stdId);
        if (studentInfo == null) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("找不到學生資料").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AbsentStdMainActivity.this.finish();
                }
            }).show();
            return;
        }
        // Seat label, e.g. seat "12" gives "12號". The local variable hides the noText field, which
        // is why the field is written through this.noText.
        String noText = String.format("%s號", studentInfo.getSeatNo());
        // Classes are looked up by grade plus class number joined as text, e.g. grade "3" and
        // class "05" give "305". If nothing is found, the class label is left unset.
        BaseClassInfo clsInfo = CourseCache.getInstance(this).findByName(studentInfo.getGrade().concat(studentInfo.getClassNo()));
        if (clsInfo != null) {
            classText.setText(clsInfo.getClassName());
        }
        this.noText.setText(noText);
        nameText.setText(studentInfo.getName());
        loadOptionConfig();
    }

    /**
     * The absence banner opens the absence dialog. The add button opens the leave application for
     * this student with request code 23837, so the current tab reloads on return.
     */
    private void setupListeners() {
        absentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbsentDialog();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsentStdMainActivity.this, StdLeaveApplyActivity.class);
                intent.putExtra("stdid", studentInfo.getStdId());
                startActivityForResult(intent, 23837);
            }
        });
    }

    /**
     * Builds a one-off dialog around the shared AbsentAdapter. The title shows the total from
     * absentList, e.g. 3 rows give "共 3 筆缺曠紀錄". The adapter is reattached and notified each time,
     * so the dialog shows the latest getAbsentList reply.
     */
    private void showAbsentDialog() {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_absent_std_main, null);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setView(dialogLayout);


        AlleTextView titleText = dialogLayout.findViewById(R.id.titleText);
        RecyclerView detailRecycle = dialogLayout.findViewById(R.id.recyclerView);
        ConstraintLayout cancelBtn = dialogLayout.findViewById(R.id.cancelBtn);
        ImageView closeBtn = dialogLayout.findViewById(R.id.closeBtn);

        titleText.setText(String.format("共 %d 筆缺曠紀錄", absentList.size()));
        detailRecycle.setLayoutManager(new LinearLayoutManager(AbsentStdMainActivity.this));
        detailRecycle.setAdapter(absentAdapter);
        absentAdapter.notifyDataSetChanged();

        AlertDialog dialog = dlg.create();
        // A transparent window background lets the dialog layout's own shape and margins show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The cancel and close controls both just dismiss the dialog; neither changes any data.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Builds the arrival/departure switch from buildSwitchTabs. Each label passed on is the item's
     * JSON text. The visible tab count is capped at 5, so with two items tabLimit is 2. The
     * fragment is added on first build and replaced when one already exists.
     */
    private void setupSwitchTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment tabFrag = fm.findFragmentById(R.id.switchTabLayout);
        buildSwitchTabs();
        int switchCount = tabItems.size();
        String[] switchTabs = new String[switchCount];
        for (int i = 0; i < tabItems.size(); i++) {
            switchTabs[i] = tabItems.get(i).toString();
        }
        int tabLimit = 5;
        if (switchCount < tabLimit) {
            tabLimit = switchCount;
        }
        tabFragment = TabFragment.newInstanceWithType(switchTabs, 0, tabLimit, 16);
        if (tabFrag == null) {
            ft.add(R.id.switchTabLayout, tabFragment);
            ft.commit();
        } else {
            ft.replace(R.id.switchTabLayout, tabFragment);
            ft.commit();
        }
    }


    /**
     * Leave-request reply. The JSON array is copied into dataList, the empty label shows when
     * there are no rows, and CancelHandler is attached so the list redraws in leave-request form.
     */
    private void showAbsentList(JSONArray list) throws JSONException {
        dataList = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            dataList.add(list.getJSONObject(i));
        }
        if (dataList.size() < 1) emptyText.setVisibility(View.VISIBLE);
        else emptyText.setVisibility(View.GONE);
        listView.setAdapter(cancelHandler);
        cancelHandler.notifyDataSetChanged();
    }

    /**
     * Switch items filled by buildSwitchTabs; setupSwitchTabs reads it right after.
     */
    private ArrayList<JSONObject> tabItems;

    /**
     * Position 0 is arrival (到校) and position 1 is departure (離校). This matches onTabSelected,
     * where index 1 switches to the sign2 columns. A JSONException while filling is only logged,
     * leaving whatever items were already added.
     */
    private JSONArray buildSwitchTabs() {
        tabItems = new ArrayList<>();
        JSONObject item1, item2;
        JSONArray switchTabAry = new JSONArray();
        try {
            item1 = new JSONObject();
            item1.put("name", "到校");
            tabItems.add(item1);
            switchTabAry.put(item1);
            item2 = new JSONObject();
            item2.put("name", "離校");
            tabItems.add(item2);
            switchTabAry.put(item2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return switchTabAry;
    }

    /**
     * Yields four possible tab lists. The first two tabs (leave query, statistics) never move.
     * Card swipe is added when lateMgt is "1", and roll call is appended last when hasStdAuth is
     * set. For example, lateMgt "0" with authority gives three tabs, with index 2 meaning roll
     * call; lateMgt "1" with authority gives four. It is rebuilt on every call, so index-to-name
     * lookups always follow the current flags.
     */
    private JSONArray buildTagItems() {
        String[] tags = {"假單查詢", "出缺統計", "到離校刷卡"};
        if (!lateMgt.equals("1")) {
            tags = new String[]{"假單查詢", "出缺統計"};
        }
        if (hasStdAuth) {
            tags = new String[]{"假單查詢", "出缺統計", "到離校刷卡", "點名作業"};
            if (!lateMgt.equals("1")) {
                tags = new String[]{"假單查詢", "出缺統計", "點名作業"};
            }
        }
        JSONArray out = new JSONArray();
        JSONObject newObj;
        for (int i = 0; i < tags.length; i++) {
            newObj = new JSONObject();
            try {
                newObj.put("tagName", tags[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            out.put(newObj);
        }
        return out;
    }

    /**
     * Puts the toolbar fragment with the page title into the top slot; one specific package name
     * gets a different title. The fragment is added the first time and replaced if one is already
     * attached.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topFrag = fm.findFragmentById(R.id.modeltopLayout);
        String title = "學生出缺席";
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            title = "上課YO";
        }
        if (topFrag == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        }
    }

    /**
     * Month picker for the card-swipe tab, started at monthValue. Values picked there come back
     * through onKeyInput, which treats them as a month only while the swipe tab is current.
     */
    private void setupMonthBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment barFrag = fm.findFragmentById(R.id.modelmonthbarLayout);
        if (barFrag == null) {
            ft.add(R.id.modelmonthbarLayout, new DateBarFragment2(this, monthValue));
            ft.commit();
        } else {
            ft.replace(R.id.modelmonthbarLayout, new DateBarFragment2(this, monthValue));
            ft.commit();
        }
    }

    /**
     * Day picker for the roll-call tab, started at dayDate. Its input also arrives in onKeyInput.
     */
    private void setupDateBar() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment barFrag = fm.findFragmentById(R.id.modeldatebarLayout);
        if (barFrag == null) {
            ft.add(R.id.modeldatebarLayout, new DateBarFragment(this, dayDate));
            ft.commit();
        } else {
            ft.replace(R.id.modeldatebarLayout, new DateBarFragment(this, dayDate));
            ft.commit();
        }
    }

    /**
     * Rebuilds the tab bar from the current flags with tabIndex preselected. It is called after
     * config arrives and again after the position/auth reply, so a newly granted roll-call tab
     * appears without reselecting. Because roll call is always appended last, the earlier indices
     * keep their meaning.
     */
    private void setupTagTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment tabFrag = fm.findFragmentById(R.id.modeltabLayout);
        tagFragment = TagListFragment.newInstance(buildTagItems(), tabIndex);
        if (tabFrag == null) {
            ft.add(R.id.modeltabLayout, tagFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltabLayout, tagFragment);
            ft.commit();
        }
    }

    /**
     * Swipe reply. The totals are taken from std_statistics, or reset to empty so every label
     * reads 0. The labels are refreshed before the rows, and StudentAdapter is attached to show
     * one row per day.
     */
    private void showAttendList(JSONArray list, JSONObject sign) throws JSONException {
        if (sign.has("std_statistics")) {
            statistics = sign.getJSONObject("std_statistics");
        } else {
            statistics = new JSONObject();
        }
        updateStatLabels();
        dataList = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            dataList.add(list.getJSONObject(i));
        }
        if (dataList.size() < 1) emptyText.setVisibility(View.VISIBLE);
        else emptyText.setVisibility(View.GONE);
        listView.setAdapter(studentAdapter);
        studentAdapter.notifyDataSetChanged();
    }

    /**
     * Caches the fixed views. The list gets a vertical linear layout once here; later replies only
     * swap adapters.
     */
    private void findViews() {
        emptyText = (AlleTextView) findViewById(R.id.nodata);
        listView = (RecyclerView) findViewById(R.id.listRecycle);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        addButton = (LinearLayout) findViewById(R.id.addBtn);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        classText = (AlleTextView) findViewById(R.id.clsText);
        noText = (AlleTextView) findViewById(R.id.noText);
        absentLayout = (LinearLayout) findViewById(R.id.absentLayout);
        titleText = (AlleTextView) findViewById(R.id.titleText);
        statisticLayout = (LinearLayout) findViewById(R.id.statisticLayout);
        normalText = (AlleTextView) findViewById(R.id.normalText);
        lateText = (AlleTextView) findViewById(R.id.lateText);
        unsignText = (AlleTextView) findViewById(R.id.unsignText);

    }

    /**
     * One row per day of card-swipe data. Each row carries both arrival (sign1) and departure
     * (sign2) fields, so switching tabs only rebinds the rows.
     */
    class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public StudentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_app_absent_student_item, parent, false);
            return new StudentHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StudentHolder stdHolder = (StudentHolder) holder;
            JSONObject item = dataList.get(position);
            try {
                String dateText, statusText = "", signTime;
                String leaveText = "", leaveCodeName = "", complementText = "", earlyText = "", missingText = "";

                // A missing date becomes "" before formatting, and the weekday label is appended
                // to the formatted date.
                String date = item.has("date") ? item.getString("date") : "";
                dateText = DateTools.formatWithPattern(date, false, "31").concat(DateTools.weekdayLabel(date));
                stdHolder.dateText.setText(dateText);

                // Departure rows read their fields with optString, so missing keys become "".
                // Arrival rows default missing flags to "0". In both branches only the exact value
                // "1" turns a flag on.
                if (useSignTwo) {
                    String rawSignTime = item.optString("sign2_time");
                    signTime = DateTools.formatWithPattern(rawSignTime, false, "4");
                    leaveText = item.optString("sign2_leave");
                    leaveCodeName = item.optString("sign2_leave_name");
                    complementText = item.optString("sign2_complement");
                    earlyText = item.optString("sign2_early");
                    missingText = item.optString("sign2_missing");

                    // The colours and the leave button are reset first on every bind because
                    // holders are recycled and earlier rows may have left them red or visible.
                    stdHolder.leaveBtn.setVisibility(View.INVISIBLE);
                    stdHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    stdHolder.timeText.setTextColor(Color.parseColor("#000000"));
                    stdHolder.statusText.setTextColor(Color.parseColor("#808c9a"));
                    // No swipe time means red text and the "未刷卡" (not swiped) label.
                    if (rawSignTime.equals("")) {
                        stdHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        stdHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        signTime = "未刷卡";
                    }
                    // An approved leave is checked after the missing-time case, so it wins: the
                    // time becomes a dash and the colours return to normal.
                    if (leaveText.equals("1")) {
                        stdHolder.timeText.setTextColor(Color.parseColor("#000000"));
                        stdHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                        signTime = "——";
                    }
                    stdHolder.timeText.setText(signTime);
                    // Flags build a "/"-prefixed status string whose first slash is removed at the
                    // end. For example, early leave "1" plus a leave named "事假" gives "/早退/事假",
                    // which becomes "早退/事假".
                    if (earlyText.equals("1")) {
                        statusText = statusText.concat("/早退");
                        stdHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        stdHolder.colorBar.setBackgroundColor(Color.parseColor("#42c379"));

                    }
                    if (leaveText.equals("1")) {
                        statusText = statusText.concat("/").concat(leaveCodeName);
                    }
                    if (complementText.equals("1")) {
                        statusText = statusText.concat("/補登");
                    }
                    // Missing swipe data turns the row red and shows the leave button so a leave
                    // can be filed for that day.
                    if (missingText.equals("1")) {
                        statusText = statusText.concat("/無刷卡資料");
                        stdHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        stdHolder.statusText.setTextColor(Color.parseColor("#ff7979"));
                        stdHolder.leaveBtn.setVisibility(View.VISIBLE);
                    }
                    // Student accounts never get the leave button, whatever the flags say, because
                    // GONE is applied after all other visibility changes.
                    if (accountData.getRole().equals("std")) {
                        stdHolder.leaveBtn.setVisibility(View.GONE);
                    }
                    if (statusText.startsWith("/")) {
                        statusText = statusText.replaceFirst("/", "");
                    }
                    stdHolder.statusText.setText(statusText);


                } else {
                    // Arrival branch. It mirrors the departure one but reads sign1_* keys, takes
                    // the flag from sign1_late and labels it 遲到 (late) instead of 早退 (early
                    // leave).
                    String rawSignTime = item.has("sign1_time") ? item.getString("sign1_time") : "";
                    signTime = DateTools.formatWithPattern(rawSignTime, false, "4");
                    leaveText = item.has("sign1_leave") ? item.getString("sign1_leave") : "0";
                    leaveCodeName = item.has("sign1_leave_name") ? item.getString("sign1_leave_name") : "";
                    complementText = item.has("sign1_complement") ? item.getString("sign1_complement") : "0";
                    earlyText = item.has("sign1_late") ? item.getString("sign1_late") : "0";
                    missingText = item.has("sign1_missing") ? item.getString("sign1_missing") : "0";
                    stdHolder.leaveBtn.setVisibility(View.INVISIBLE);
                    stdHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    stdHolder.timeText.setTextColor(Color.parseColor("#000000"));
                    stdHolder.statusText.setTextColor(Color.parseColor("#808c9a"));
                    // Same precedence as departure: an empty time turns the row red, and an
                    // approved leave then overrides it with a dash.
                    if (rawSignTime.equals("")) {
                        signTime = "未刷卡";
                        stdHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        stdHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                    }
                    if (leaveText.equals("1")) {
                        stdHolder.timeText.setTextColor(Color.parseColor("#000000"));
                        stdHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                        signTime = "——";
                    }
                    stdHolder.timeText.setText(signTime);
                    if (earlyText.equals("1")) {
                        statusText = statusText.concat("/遲到");
                        stdHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        stdHolder.colorBar.setBackgroundColor(Color.parseColor("#42c379"));
                    }
                    if (leaveText.equals("1")) {
                        statusText = statusText.concat("/").concat(leaveCodeName);
                    }
                    if (complementText.equals("1")) {
                        statusText = statusText.concat("/補登");
                    }
                    // The missing-data flag is applied last, so its red text stands even when a
                    // late flag also set colours.
                    if (missingText.equals("1")) {
                        statusText = statusText.concat("/無刷卡資料");
                        stdHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        stdHolder.statusText.setTextColor(Color.parseColor("#ff7979"));
                        stdHolder.leaveBtn.setVisibility(View.VISIBLE);
                    }
                    // Removes the button for student accounts after all other rules have run.
                    if (accountData.getRole().equals("std")) {
                        stdHolder.leaveBtn.setVisibility(View.GONE);
                    }
                    if (statusText.startsWith("/")) {
                        statusText = statusText.replaceFirst("/", "");
                    }
                    stdHolder.statusText.setText(statusText);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class StudentHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView leaveBtn, dateText, timeText, colorBar, statusText;

            StudentHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                dateText = v.findViewById(R.id.dateText);
                colorBar = v.findViewById(R.id.colorBar);
                timeText = v.findViewById(R.id.timeText);
                leaveBtn = v.findViewById(R.id.leaveBtn);
                statusText = v.findViewById(R.id.statusText);
                // Opens the leave application prefilled with this row's date. The student id comes
                // from the row and is 0 if absent. Request code 23837 makes the current tab reload
                // on return.
                leaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = StudentHolder.this.getAdapterPosition();
                        // getAdapterPosition is -1 while the holder is not bound, so such clicks
                        // are ignored before dataList is indexed.
                        if (position < 0) return;
                        try {
                            JSONObject data = dataList.get(StudentHolder.this.getAdapterPosition());
                            int stdId = data.has("stdid") ? data.getInt("stdid") : 0;
                            Intent intent = new Intent(AbsentStdMainActivity.this, StdLeaveApplyActivity.class);
                            intent.putExtra("stdid", stdId);
                            intent.putExtra("date", data.getString("date"));
                            intent.putExtra("hasDate", true);
                            startActivityForResult(intent, 23837);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Leave-request list. Each row shows who applied, the approval state, the covered dates and
     * any attachment; parents can cancel requests that are still being signed.
     */
    class CancelHandler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final AbsentStdMainActivity activity = AbsentStdMainActivity.this;
        private final LayoutInflater inflater;
        private final Context context;

        public CancelHandler(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_absent_std_new_list_item, parent, false);
            return new LeaveHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LeaveHolder leaveHolder = (LeaveHolder) holder;
            JSONObject item = dataList.get(position);
            try {
                String dateText, fileName, lastSignText = "";
                // Missing request fields fall back to "". The applicant's position falls back to
                // "家長" (parent), giving e.g. "家長 X申請".
                String dateRequest = item.has("sdate") ? item.getString("sdate") : "";
                String libName = item.optString("abslib"), libName2 = item.optString("abslibname");
                String reason = item.has("con_username") ? item.getString("con_username") : "";
                String position_conusername = item.has("con_pos_name") ? item.getString("con_pos_name") : "家長";
                String signStatus = item.has("sign_status") ? item.getString("sign_status") : "";

                String delete = item.optString("del");
                dateText = item.optString("con_time");
                dateText = DateTools.formatWithPattern(dateText, true, "9");
                String reasonText = String.format("%s %s申請", position_conusername, reason);
                JSONArray aldate_ary = item.has("aldate_ary") ? item.getJSONArray("aldate_ary") : new JSONArray();
                fileName = item.optString("file1");
                int countDays = item.optInt("days");
                int countLsns = item.optInt("lsns");
                // Day and lesson totals, e.g. days 2 and lsns 14 give "2日(合計14節)". Missing numbers
                // read as 0.
                String countString = String.format("%d日(合計%d節)", countDays, countLsns);
                String stdName = item.optString("stdname");
                // A row without a student name is treated as a group request: the submit time
                // moves into the reason line and the date label becomes "團體假單".
                if (stdName.isEmpty()) {
                    reasonText = String.format("%s %s %s申請", dateText, position_conusername, reason);
                    dateText = "團體假單";
                }

                // The cancel button and reject reason start hidden on each bind because recycled
                // holders may still show them.
                leaveHolder.sendBtn.setVisibility(View.GONE);
                leaveHolder.rejectReasonText.setVisibility(View.GONE);
                // "1" means still being signed: green text naming the current signer, with the
                // cancel button for parents only. "2" means returned: red, with the return memo
                // shown. "9" means signed off: blue. Any other value shows "已確認" (confirmed).
                switch (signStatus) {
                    case "1":
                        lastSignText = String.format("%s %s簽核中", item.optString("curr_sign_posname"), item.optString("curr_sign_teaname"));
                        leaveHolder.statusText.setTextColor(Color.parseColor("#0ca000"));
                        if (accountData.getRole().equals("par")) {
                            leaveHolder.sendBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "2":
                        lastSignText = String.format("%s %s已退回", item.optString("last_sign_posname"), item.optString("last_sign_teaname"));
                        leaveHolder.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        leaveHolder.rejectReasonText.setVisibility(View.VISIBLE);
                        String backReason = String.format("退回原因：%s", item.optString("sign_memo"));
                        leaveHolder.rejectReasonText.setText(backReason);
                        break;
                    case "9":
                        lastSignText = String.format("%s %s已簽核", item.optString("last_sign_posname"), item.optString("last_sign_teaname"));
                        leaveHolder.statusText.setTextColor(Color.parseColor("#2f82b5"));
                        break;
                    default:
                        lastSignText = "已確認";

                }
                // A cancelled request overrides every status above, turns grey and hides the
                // cancel button, even when sign_status is "1".
                if ("1".equals(delete)) {
                    lastSignText = String.format("%s %s已註銷", item.optString("del_posname"), item.optString("del_username"));
                    leaveHolder.statusText.setTextColor(Color.parseColor("#a8a8a8"));
                    leaveHolder.sendBtn.setVisibility(View.GONE);
                }

                // Leave codes "C" and "A", in any case, replace the reason line with "須補請假" (needs
                // a make-up leave request).
                if (libName.equalsIgnoreCase("C") || libName.equalsIgnoreCase("A"))
                    reasonText = "須補請假";
                // The card colour comes from ColorMapper for the leave code and must be a string
                // Color.parseColor accepts.
                leaveHolder.libLayout.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(libName)));
                leaveHolder.confirmBtn.setVisibility(View.GONE);
                leaveHolder.dateText.setText(dateText);
                leaveHolder.libText.setText(libName2);
                leaveHolder.countText.setText(countString);

                leaveHolder.reasonText.setText(reasonText);
                // When aldate_ary has entries, one inflated line per date shows the day's lessons
                // in grey and lesson details in lighter grey. The container is cleared first so
                // recycled rows don't pile up old lines.
                if (aldate_ary.length() > 0) {
                    leaveHolder.lessonText.setVisibility(View.GONE);
                    leaveHolder.dateLayout.removeAllViews();
                    View dateDataView;
                    TextView dateText2, daylsnText;
                    for (int i = 0; i < aldate_ary.length(); i++) {
                        JSONObject timeDataObj = aldate_ary.getJSONObject(i);
                        dateDataView = inflater.inflate(R.layout.models_absent_date_list_item, null);
                        dateText2 = (AlleTextView) dateDataView.findViewById(R.id.dateText);
                        daylsnText = (AlleTextView) dateDataView.findViewById(R.id.daylsnText);
                        dateText2.setText(timeDataObj.optString("date"));
                        daylsnText.setText(Html.fromHtml(String.format(
                                "<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                                timeDataObj.optString("daylsn"),
                                timeDataObj.optString("actlsn"))));
                        leaveHolder.dateLayout.addView(dateDataView);
                    }
                } else {
                    // Without the array, the plain aldate text is shown with each "|" turned into
                    // a line break, e.g. "a|b" becomes two lines.
                    String dateAlText = item.has("aldate") ? item.getString("aldate") : "";
                    dateAlText = dateAlText.replaceAll("\\|", "\n");
                    leaveHolder.dateLayout.removeAllViews();
                    leaveHolder.lessonText.setVisibility(View.VISIBLE);
                    leaveHolder.lessonText.setText(dateAlText);
                }
                leaveHolder.statusText.setText(lastSignText);
                // An attachment name shows the picture icon; tapping it opens the image full
                // screen. Rows without a file hide the icon.
                if (fileName.length() > 0) {
                    leaveHolder.filePic.setVisibility(View.VISIBLE);
                    // The picture address is built from the session's base URL and the file
                    // name.
                    String picUrl = appSession.getTargetUrlBase().concat(fileName);
                    leaveHolder.filePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FullScreenPicDialog picDialog = new FullScreenPicDialog(AbsentStdMainActivity.this, picUrl);
                            picDialog.show();
                        }
                    });
                } else {
                    leaveHolder.filePic.setVisibility(View.GONE);
                }

                // The listener is replaced on every bind so the button always cancels the request
                // currently bound to the row.
                leaveHolder.sendBtn.setOnClickListener(new CancelButtonListener(item));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        // Cancels the leave request bound to the row
        class CancelButtonListener implements View.OnClickListener {
            private final JSONObject obj;

            CancelButtonListener(JSONObject obj) {
                this.obj = obj;
            }

            @Override
            public void onClick(View v) {
                // Sends the row's id, or 0 if it has none. The reply is handled under "deleteAbs"
                // in onSuccess.
                deleteAbsent(obj.optInt("id"));
            }
        }

        class LeaveHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText, libText, reasonText, statusText, lessonText;
            ImageView filePic;
            CardView libLayout;
            LinearLayout sendBtn, dateLayout;
            LinearLayout confirmBtn;
            AlleTextView rejectReasonText;
            AlleTextView countText;

            LinearLayout layout;

            LeaveHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                libLayout = itemView.findViewById(R.id.libLayout);
                libText = itemView.findViewById(R.id.libText);
                reasonText = itemView.findViewById(R.id.reasonText);
                statusText = itemView.findViewById(R.id.statusText);
                lessonText = itemView.findViewById(R.id.lessonText);
                sendBtn = itemView.findViewById(R.id.sendBtn);
                dateLayout = itemView.findViewById(R.id.dateLayout);
                filePic = itemView.findViewById(R.id.filePic);
                confirmBtn = itemView.findViewById(R.id.confirmBtn);
                rejectReasonText = itemView.findViewById(R.id.rejectReasonText);
                countText = itemView.findViewById(R.id.countText);

                // Opens the request's detail screen. Editing is allowed only while sign_status is
                // "1". Request code 23837 reloads the current tab on return.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LeaveHolder.this.getAdapterPosition() < 0) return;
                        JSONObject sItem = dataList.get(LeaveHolder.this.getAdapterPosition());
                        Intent sIntent = new Intent(AbsentStdMainActivity.this, StdLeaveDetailActivity.class);
                        sIntent.putExtra("data", sItem.toString());
                        sIntent.putExtra("editable", sItem.optString("sign_status").equals("1"));
                        startActivityForResult(sIntent, 23837);
                    }
                });


            }
        }
    }

    /**
     * Semester statistics list built by bindStatList. Each semester is one header row followed by
     * one child row per leave type with a positive count.
     */
    class StatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public StatAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 inflates the semester header layout; any other type inflates the per-type
            // count row.
            View itemView;
            if (viewType == 1) {
                itemView = inflater.inflate(R.layout.models_absent_std_main_group_item, parent, false);
                return new HeaderHolder(itemView);
            } else {
                itemView = inflater.inflate(R.layout.models_absent_std_main_child_item2, parent, false);
                return new ChildHolder(itemView);
            }

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows with isHeader true are type 1. A row without the key makes getBoolean throw,
            // and it then falls back to type 0.
            try {
                JSONObject item = dataList.get(position);
                if (item.getBoolean("isHeader")) return 1;
                else return 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            JSONObject item = dataList.get(position);
            if (itemType == 1) {
                HeaderHolder headerHolder = (HeaderHolder) holder;
                try {
                    String yearText = "";
                    if (item.has("seyear")) yearText = item.getString("seyear");
                    String semText = "";
                    if (item.has("sesem")) semText = item.getString("sesem");
                    boolean hasData = false;
                    if (item.has("hasdata")) {
                        hasData = item.getBoolean("hasdata");
                    }
                    // E.g. seyear "Y" and sesem "2" give "Y 學年度" and "第 2 學期". A semester without
                    // hasdata gets "無事病假記錄" (no personal or sick leave records) appended.
                    String yText = String.format("%s 學年度", yearText);
                    String sText = String.format("第 %s 學期", semText);
                    if (!hasData) {
                        sText = String.format("%s 無事病假記錄", sText);
                    }
                    headerHolder.yearText.setText(yText);
                    headerHolder.semText.setText(sText);
                    // Header colours are set on every bind so recycled holders always look like
                    // headers.
                    int bg = Color.parseColor("#f4f4f4");
                    headerHolder.rowLayout.setBackgroundColor(bg);
                    headerHolder.yearText.setTextColor(Color.parseColor("#262626"));
                    headerHolder.semText.setTextColor(Color.parseColor("#262626"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ChildHolder childHolder = (ChildHolder) holder;
                try {
                    String libName = "";
                    if (item.has("libname")) {
                        libName = item.getString("libname");
                    }
                    int count = 0;
                    if (item.has("count")) {
                        count = item.getInt("count");
                    }
                    // The count is formatted with the Taiwan locale, and the bar colour comes from
                    // ColorMapper for the type name.
                    String countText = String.format(Locale.TAIWAN, "%d", count);
                    String colorCode = ColorMapper.colorForCode(libName);
                    childHolder.libNameText.setText(libName);
                    childHolder.countText.setText(countText);
                    childHolder.colorBar.setBackgroundColor(Color.parseColor(colorCode));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Count row for one leave type. Tapping it passes the row position to openDetail.
         */
        class ChildHolder extends RecyclerView.ViewHolder {
            AlleTextView libNameText, countText;
            RelativeLayout rowLayout;
            View colorBar;

            public ChildHolder(@NonNull View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.layout);
                libNameText = itemView.findViewById(R.id.clsText);
                countText = itemView.findViewById(R.id.lsnNameText);
                colorBar = itemView.findViewById(R.id.colorbar);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Child rows and header rows both open the detail screen with the row's
                        // JSON. An unbound holder passes -1, which openDetail ignores.
                        openDetail(ChildHolder.this.getAdapterPosition());
                    }
                });
            }
        }

        /**
         * Semester header row. Tapping it also opens the detail screen with the header's JSON.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            AlleTextView yearText, semText;
            RelativeLayout rowLayout;

            public HeaderHolder(@NonNull View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.layout);
                yearText = itemView.findViewById(R.id.dateText);
                semText = itemView.findViewById(R.id.weekText);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(HeaderHolder.this.getAdapterPosition());
                    }
                });
            }
        }

    }

    /**
     * Absence rows in the dialog, read from absentList rather than dataList. The list therefore
     * survives tab changes.
     */
    class AbsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_absent_std_main_absent_item, parent, false);
            return new AbsentHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AbsentHolder absentHolder = (AbsentHolder) holder;
            JSONObject item = absentList.get(position);
            String nameText = item.optString("name");
            String libName = item.optString("abslibname");
            int id = item.optInt("id");
            StudentStore.getInstance(AbsentStdMainActivity.this).findById(id);

            // Loads the student's photo by school number and the row's id.
            PersonalPhotoLoader.showStudentPhoto(absentHolder.photoImage, accountData.getSchno(), id);
            String libNo = item.optString("abslib");
            String teacherName = item.optString("con_username");
            String timeText = item.optString("con_time");
            timeText = DateTools.formatWithPattern(timeText, false, "6");
            String dateText = DateTools.formatWithPattern(monthValue, false, "7");
            String teaText = String.format("%s老師 %s紀錄", teacherName, timeText);
            JSONArray lsns = item.optJSONArray("lsns");

            String dateText2 = item.optString("absdate");
            dateText2 = DateTools.formatWithPattern(dateText2, false, "7");


            // Joins lesson labels with "、", e.g. ["1","3","5"] gives "1、3、5". A missing array
            // leaves the text empty, and an entry that can't be read is skipped after logging.
            String lsnText = "";
            if (lsns != null) {
                for (int i = 0; i < lsns.length(); i++) {
                    try {
                        String lsn = lsns.getString(i);
                        if (lsnText.isEmpty()) lsnText = lsn;
                        else {
                            lsnText = String.format("%s、%s", lsnText, lsn);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The card colour is derived from the absence code, while the visible label uses the
            // code's name.
            absentHolder.libLayout.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(libNo)));
            absentHolder.nameText.setText(nameText);
            absentHolder.libText.setText(libName);
            absentHolder.teaText.setText(teaText);
            absentHolder.lsnText.setText(lsnText);
            absentHolder.dateText.setText(dateText2);

        }

        @Override
        public int getItemCount() {
            return absentList.size();
        }

        class AbsentHolder extends RecyclerView.ViewHolder {
            RoundedImageView photoImage;
            AlleTextView nameText, teaText, libText, lsnText, leaveText, dateText;
            CardView libLayout, leaveBtn, dataLayout;

            AbsentHolder(View v) {
                super(v);
                photoImage = v.findViewById(R.id.image);
                nameText = v.findViewById(R.id.nameText);
                teaText = v.findViewById(R.id.teaText);
                libText = v.findViewById(R.id.libText);
                lsnText = v.findViewById(R.id.lsnText);
                leaveText = v.findViewById(R.id.leaveText);
                libLayout = v.findViewById(R.id.libLayout);
                leaveBtn = v.findViewById(R.id.leaveBtn);
                dataLayout = v.findViewById(R.id.dataLayout);
                dateText = v.findViewById(R.id.dateText);
                // Starts a make-up leave request for this absence. Non-parent accounts only see a
                // notice ("please use the parent identity for make-up leave"), and that check runs
                // before the position check.
                leaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!accountData.getRole().equals("par")) {
                            new AlertDialog.Builder(AbsentStdMainActivity.this).setTitle(R.string.notice).setMessage("您好 補請假請使用家長身份").setPositiveButton(R.string.confirm, null).show();
                            return;
                        }
                        if (AbsentHolder.this.getAdapterPosition() < 0) return;
                        try {
                            JSONObject obj = absentList.get(AbsentHolder.this.getAdapterPosition());
                            // The absence order numbers are joined with commas, e.g. [2,4] gives
                            // "2,4". They are sent with the date so the leave form can target
                            // those periods.
                            JSONArray separates = obj.optJSONArray("absorders");
                            String separatesText = "";
                            if (separates != null) {
                                for (int i = 0; i < separates.length(); i++) {
                                    if (separatesText.equals("")) {
                                        separatesText = String.format("%d", separates.get(i));
                                    } else {
                                        separatesText = String.format("%s,%d", separatesText, separates.get(i));
                                    }
                                }
                            }
                            int stdId = obj.has("stdid") ? obj.getInt("stdid") : 0;
                            Intent intent = new Intent(AbsentStdMainActivity.this, StdLeaveApplyActivity.class);
                            intent.putExtra("stdid", stdId);
                            intent.putExtra("date", obj.optString("absdate"));
                            intent.putExtra("hasDate", true);
                            intent.putExtra("leave_absorders", separatesText);

                            startActivityForResult(intent, 23837);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    /**
     * Lesson roll-call rows for one day, each showing absentee count and who completed roll call.
     */
    class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public LessonAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_absent_main_lsn_item, parent, false);
            return new LessonHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = dataList.get(position);
            LessonHolder lsnHolder = (LessonHolder) holder;
            // Parts of the shared lesson layout that this screen doesn't use are hidden on every
            // bind. Visible parts are reset so recycled rows start clean.
            lsnHolder.lsnTime2Text.setVisibility(View.GONE);
            lsnHolder.absentText.setVisibility(View.GONE);
            lsnHolder.itemView.findViewById(R.id.border).setVisibility(View.GONE);
            int lColor = Color.parseColor("#38b7c7");
            lsnHolder.colorBar.setBackgroundColor(lColor);
            lsnHolder.spanLayout.setVisibility(View.GONE);
            lsnHolder.lsnInfoLayout.setVisibility(View.VISIBLE);
            lsnHolder.statLayout.setVisibility(View.INVISIBLE);
            lsnHolder.rollcallLayout.setVisibility(View.VISIBLE);
            lsnHolder.recyclerView.setVisibility(View.GONE);
            lsnHolder.icon.setVisibility(View.VISIBLE);
            lsnHolder.spanBtn.setVisibility(View.INVISIBLE);
            lsnHolder.lsnTimeText.setVisibility(View.GONE);
            lsnHolder.statusLayout.setVisibility(View.GONE);
            lsnHolder.newStatusText.setVisibility(View.VISIBLE);
            lsnHolder.confirmBtn.setVisibility(View.GONE);
            lsnHolder.editBtn.setVisibility(View.GONE);
            lsnHolder.rollcallBtn.setVisibility(View.INVISIBLE);

            AppLog.debug(logTag, "object = " + item);

            String name, stime, etime, teaname, lcname;
            int count = 0;
            boolean hasMinus = false;
            name = item.optString("name");
            stime = item.optString("stime");
            etime = item.optString("etime");
            teaname = item.optString("lsnadm_teaname_org");
            lcname = item.optString("lsnadm_lcname_org");
            String lsnText = String.format("%s %s %s", name, item.optString("classname_new"), lcname);
            String setNabsDate = item.optString("set_nabsdate");
            String acrRollcallTime = item.optString("acr_rollcall_time");
            String acrOrRollcallTime = item.optString("acr_pass_time");

            JSONObject nabsObj = item.optJSONObject("nabsdate");
            JSONObject acrObj = item.optJSONObject("acrr");


            // The count comes from nabsdate when set_nabsdate is "1", otherwise from acrr. A "c"
            // key gives the absentee count, and any other key sets hasMinus. For example
            // {"c":3,"x":1} gives count 3 and hasMinus true, {"x":1} gives count 0 and hasMinus
            // true, and a null or empty object gives neither.
            if (setNabsDate.equals("1")) {
                if (nabsObj != null) {
                    Iterator<String> nabsKeys = nabsObj.keys();
                    ArrayList<String> keys = new ArrayList<>();
                    while (nabsKeys.hasNext()) {
                        keys.add(nabsKeys.next());
                    }
                    if (nabsObj.has("c")) {
                        count = nabsObj.optInt("c");
                        if (keys.size() > 1) hasMinus = true;
                    } else if (keys.size() > 0) {
                        hasMinus = true;
                    }
                }
            } else {
                if (acrObj != null) {
                    Iterator<String> acrKeys = acrObj.keys();
                    ArrayList<String> keys = new ArrayList<>();
                    while (acrKeys.hasNext()) {
                        keys.add(acrKeys.next());
                    }
                    if (acrObj.has("c")) {
                        count = acrObj.optInt("c");
                        if (keys.size() > 1) hasMinus = true;
                    } else if (keys.size() > 0) {
                        hasMinus = true;
                    }

                }
            }

            lsnHolder.lsnText.setText(lsnText);
            lsnHolder.teanameText.setText(teaname);

            // A positive count shows "曠課 N人" in red, e.g. 3 gives "曠課 3人". hasMinus alone shows
            // empty green text. Otherwise the class size appears as all present, e.g. stdNum 30
            // gives "30人全到".
            if (count > 0) {
                String absentText = String.format("曠課 %d人", count);
                lsnHolder.absentText.setText(absentText);
                lsnHolder.absentText.setVisibility(View.VISIBLE);
                lsnHolder.absentText.setTextColor(Color.parseColor("#ff4141"));
            } else if (hasMinus) {
                lsnHolder.absentText.setText("");
                lsnHolder.absentText.setVisibility(View.VISIBLE);
                lsnHolder.absentText.setTextColor(Color.parseColor("#498e24"));
            } else {
                String absentText = String.format("%d人全到", stdNum);
                lsnHolder.absentText.setText(absentText);
                lsnHolder.absentText.setVisibility(View.VISIBLE);
                lsnHolder.absentText.setTextColor(Color.parseColor("#498e24"));
            }
            // A row marked by set_nabsdate names that teacher and time and hides the roll-call
            // button.
            if (setNabsDate.equals("1")) {
                lsnHolder.rollcallBtn.setVisibility(View.INVISIBLE);
                String tt = item.optString("set_nabsdate_ldatetime");
                tt = DateTools.formatWithPattern(tt, false, "6");
                String full_rollcall = String.format("(%s %s完成點名)", item.optString("set_nabsdate_teaname"), tt);
                lsnHolder.newStatusText.setText(full_rollcall);
                lsnHolder.newStatusText.setTextColor(Color.parseColor("#315a7e"));
            } else {
                // An acr roll-call time alone names the passing teacher and pass time. With no
                // pass time, the text instead names the acr student and roll-call time, and the
                // button stays visible.
                if (!acrRollcallTime.isEmpty()) {
                    String stdName = item.optString("acr_pass_teaname");
                    lsnHolder.rollcallBtn.setVisibility(View.INVISIBLE);
                    String tt = DateTools.formatWithPattern(acrOrRollcallTime, false, "6");
                    String full_rollcall = String.format("(%s %s完成點名)", stdName, tt);
                    if (acrOrRollcallTime.equals("")) {
                        full_rollcall = String.format("(%s %s完成點名)", item.optString("acr_stdname"), DateTools.formatWithPattern(acrRollcallTime, false, "6"));
                        lsnHolder.rollcallBtn.setVisibility(View.VISIBLE);
                    }
                    lsnHolder.newStatusText.setText(full_rollcall);
                    lsnHolder.newStatusText.setTextColor(Color.parseColor("#315a7e"));
                } else {
                    // No roll call yet: grey "尚未完成點名" (roll call not done), button shown, and the
                    // absentee text hidden.
                    lsnHolder.rollcallBtn.setVisibility(View.VISIBLE);
                    lsnHolder.newStatusText.setText("尚未完成點名");
                    lsnHolder.newStatusText.setTextColor(Color.parseColor("#cecece"));
                    lsnHolder.absentText.setVisibility(View.GONE);
                }
            }


            // The row is stored on the app session before the class roll-call screen opens for
            // this student's class and the selected day. Request code 11022 reloads the day's roll
            // call on return.
            lsnHolder.rollcallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SchoolApp.getInstance().setUserProfile(item);
                    int absorder = item.optInt("absorder");

                    Intent intent = new Intent(AbsentStdMainActivity.this, MorningAbsentClassActivity.class);
                    intent.putExtra("nowDate", dayDate);
                    intent.putExtra("classid", studentInfo.getGrade().concat(studentInfo.getClassNo()));
                    intent.putExtra("auth", "0");
                    intent.putExtra("isstd", true);
                    intent.putExtra("rollcall_type", "2");
                    intent.putExtra("absorder", absorder);
                    startActivityForResult(intent, 11022);
                }
            });
            // A row tap calls performClick on the roll-call button, which runs its listener
            // directly whatever the button's visibility.
            lsnHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lsnHolder.rollcallBtn.performClick();
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Holder for the shared lesson layout. Many views are looked up only so onBindViewHolder
         * can hide them.
         */
        class LessonHolder extends RecyclerView.ViewHolder {
            AlleTextView lsnText, lsnTimeText, lsnTime2Text, teanameText, statusText, doneText, yetText, yetDivider, divider, spanText,
                    absentText, newStatusText, border;
            LinearLayout statLayout, statusLayout, lsnInfoLayout, rollcallLayout;
            ImageView icon, spanIcon;
            RecyclerView recyclerView;
            ConstraintLayout layout;
            CardView rollcallBtn, spanBtn, editBtn;
            CardView confirmBtn;
            RelativeLayout spanLayout;
            View colorBar;

            LessonHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                colorBar = v.findViewById(R.id.colorbar);
                lsnText = v.findViewById(R.id.lsnText);
                lsnTimeText = v.findViewById(R.id.lsnTimeText);
                lsnTime2Text = v.findViewById(R.id.lsnTime2Text);
                doneText = v.findViewById(R.id.doneText);
                yetDivider = v.findViewById(R.id.yetDivider);
                yetText = v.findViewById(R.id.yetText);
                statLayout = v.findViewById(R.id.statLayout);
                icon = v.findViewById(com.youth.banner.R.id.icon);
                teanameText = v.findViewById(R.id.teanameText);
                statusText = v.findViewById(R.id.statusText);
                statusLayout = v.findViewById(R.id.statusLayout);
                rollcallBtn = v.findViewById(R.id.rollcallBtn);
                spanBtn = v.findViewById(R.id.spanBtn);
                spanText = v.findViewById(R.id.spanText);
                divider = v.findViewById(R.id.divider);
                recyclerView = v.findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(AbsentStdMainActivity.this, LinearLayoutManager.VERTICAL, false));
                lsnInfoLayout = v.findViewById(R.id.lsnInfoLayout);
                rollcallLayout = v.findViewById(R.id.rollcallLayout);
                spanIcon = v.findViewById(R.id.spanIcon);
                spanLayout = v.findViewById(R.id.spanLayout);
                absentText = v.findViewById(R.id.absentText);
                border = v.findViewById(R.id.border);
                newStatusText = v.findViewById(R.id.newStatusText);
                confirmBtn = v.findViewById(R.id.confirmBtn);
                editBtn = v.findViewById(R.id.editBtn);
            }
        }
    }

    /**
     * Dispatches each reply by API name. List replies rebuild dataList and swap the list adapter;
     * the others update flags, banners or tabs.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject data) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getAbsentList": {
                // A missing stds array counts as no absences and hides the banner. Otherwise the
                // banner shows the name and count, e.g. 2 rows give "…有 2 筆缺曠紀錄，請前往補請假".
                JSONArray stds = data.has("stds") ? data.getJSONArray("stds") : new JSONArray();
                AppLog.debug(logTag, "success: at 110 => stds = " + stds);
                absentList = new ArrayList<>();
                for (int i = 0; i < stds.length(); i++) {
                    absentList.add(stds.getJSONObject(i));
                }
                int absentCount = stds.length();
                if (absentCount > 0) {
                    absentLayout.setVisibility(View.VISIBLE);
                    titleText.setText(String.format("%s有 %d 筆缺曠紀錄，請前往補請假", studentInfo.getName(), absentCount));
                } else {
                    absentLayout.setVisibility(View.GONE);
                }
                break;
            }
            case "getAbs":
                showAbsentList(para);
                break;
            case "getSemesterStdCalc":
                bindStatList(para);
                break;
            case "deleteAbs":
                // Only the first result's value decides success. A positive value shows a toast
                // and reloads the leave list. Otherwise the server message is shown, or "更新失敗"
                // (update failed) when there is none.
                JSONObject statusSet = para.getJSONObject(0);
                int delResult = statusSet.optInt("value");
                if (delResult > 0) {
                    Toast.makeText(AbsentStdMainActivity.this, "註銷成功", Toast.LENGTH_LONG).show();
                    loadAbsentList();
                } else {
                    String rMsg = data.optString("message");
                    if (rMsg.isEmpty()) rMsg = "更新失敗";
                    new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(rMsg)
                            .setPositiveButton(R.string.confirm, null).show();
                }
                break;
            case "rfidattend":
                showAttendList(para, data);
                break;
            case "getoption_config":
                applyConfig(data);
                break;
            case "cadre_rollcall":
                showCadreRollcall(para, data);
                break;
            case "getstdpos":
                applyAuth(para);
                break;
        }
    }

    /**
     * Scans every position's auth list, then rebuilds the tab bar so the roll-call tab appears if
     * the flag is now set.
     */
    private void applyAuth(JSONArray para) throws JSONException {
        for (int i = 0; i < para.length(); i++) {
            JSONObject std_pos_obj = para.getJSONObject(i);
            JSONArray std_authList = std_pos_obj.optJSONArray("std_auth_list");
            if (std_authList != null) {
                for (int j = 0; j < std_authList.length(); j++) {
                    JSONObject auth = std_authList.getJSONObject(j);
                    // Any "01" entry sets the flag, and later entries can't clear it.
                    hasStdAuth = hasStdAuth || auth.optString("func_id").equals("01");
                }
            }
        }
        setupTagTabs();
    }

    /**
     * Roll-call reply. Each lesson row gets the class name currently shown in the header, used in
     * LessonAdapter's lesson line. stdNum comes from the same reply and is 0 when absent.
     */
    public void showCadreRollcall(JSONArray para, JSONObject data) throws JSONException {
        stdNum = data.optInt("std_num");
        dataList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject obj = para.getJSONObject(i);
            obj.put("classname_new", classText.getText().toString());
            dataList.add(obj);
        }

        if (dataList.size() < 1) emptyText.setVisibility(View.VISIBLE);
        else emptyText.setVisibility(View.GONE);

        listView.setAdapter(lessonAdapter);
        lessonAdapter.notifyDataSetChanged();
    }

    /**
     * An empty reply returns early and leaves the previous list and adapter in place. libno and
     * libname are parallel arrays read by the same index.
     */
    private void bindStatList(@NonNull JSONArray para) throws JSONException {
        if (para.length() < 1) return;
        JSONObject statObj = para.getJSONObject(0);
        JSONArray libnoAry = statObj.getJSONArray("libno");
        JSONArray lnbnameAry = statObj.getJSONArray("libname");
        statObj.getJSONArray("libsname");
        JSONArray calcAry = statObj.getJSONArray("calc");
        ArrayList<JSONObject> calcList = new ArrayList<>();
        // The calc entries are read in reverse, so the last semester in the reply is listed first.
        for (int i = (calcAry.length() - 1); i >= 0; i--) {
            calcList.add(calcAry.getJSONObject(i));
        }
        dataList = new ArrayList<>();
        JSONObject calcObj;
        // Each semester object itself becomes the header row. hasdata is set when any leave code
        // has a positive count, with the upper-case key tried before the lower-case one. If an
        // upper-case key exists, the lower-case one is never consulted.
        for (int m = 0; m < calcList.size(); m++) {
            calcObj = calcList.get(m);
            calcObj.put("isHeader", true);
            for (int i = 0; i < libnoAry.length(); i++) {
                String libNo = libnoAry.getString(i);
                if (calcObj.has(libNo.toUpperCase())) {
                    if ((calcObj.getInt(libNo.toUpperCase()) > 0)) calcObj.put("hasdata", true);
                } else {
                    if (calcObj.has(libNo.toLowerCase())) {
                        if ((calcObj.getInt(libNo.toLowerCase()) > 0)) calcObj.put("hasdata", true);
                    }
                }

            }
            dataList.add(calcObj);
            // Child rows follow their header, one per code with a positive count. For example,
            // libno ["a","b"], libname ["X","Y"] and {"A":2,"b":0} give one row "X" with count 2
            // and none for "b".
            for (int i = 0; i < libnoAry.length(); i++) {
                String libNo = libnoAry.getString(i);
                if (calcObj.has(libNo.toUpperCase())) {
                    int countTimes = calcObj.getInt(libNo.toUpperCase());
                    JSONObject itemProp = new JSONObject();
                    itemProp.put("libno", libNo);
                    itemProp.put("libname", lnbnameAry.getString(i));
                    itemProp.put("count", countTimes);
                    itemProp.put("seyear", calcObj.getString("seyear"));
                    itemProp.put("sesem", calcObj.getString("sesem"));
                    itemProp.put("isHeader", false);
                    if (countTimes > 0) dataList.add(itemProp);
                } else {
                    if (calcObj.has(libNo.toLowerCase())) {
                        int countTimes = calcObj.getInt(libNo.toLowerCase());
                        JSONObject itemProp = new JSONObject();
                        itemProp.put("libno", libNo);
                        itemProp.put("libname", lnbnameAry.getString(i));
                        itemProp.put("count", countTimes);
                        itemProp.put("seyear", calcObj.getString("seyear"));
                        itemProp.put("sesem", calcObj.getString("sesem"));
                        itemProp.put("isHeader", false);
                        if (countTimes > 0) dataList.add(itemProp);
                    }
                }
            }
        }

        // The adapter is attached before the empty label is set. A reply whose semesters have no
        // counts still shows header rows.
        listView.setAdapter(statAdapter);
        statAdapter.notifyDataSetChanged();
        if (dataList.size() > 0) emptyText.setVisibility(View.GONE);
        else emptyText.setVisibility(View.VISIBLE);
    }

    public void loadSemesterStats() {
        JSONObject para = new JSONObject();
        try {
            AbsentApi api = new AbsentApi(this);
            // The reply is handled under "getSemesterStdCalc" in onSuccess, which passes it to
            // bindStatList.
            para.put("method", "getStdSesemList");
            api.getSemesterStdCalc(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the account's school year and semester. The reply name "getoption_config" routes to
     * applyConfig, which builds the tabs.
     */
    protected void loadOptionConfig() {
        try {
            JSONObject para = new JSONObject();
            para.put("config", "1");
            para.put("basyear", "1");
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());
            AbsentApi api = new AbsentApi(this);
            api.selectAbsOption("getoption_config", appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the roll-call lessons for dayDate; the reply goes to showCadreRollcall.
     */
    protected void loadDayRollcall() {
        try {
            JSONObject para = new JSONObject();
            para.put("date", dayDate);
            para.put("method", "getStdRollCallDatas");
            AbsentApi api = new AbsentApi(this);
            api.getCadreRollcallList(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only when the session permissions include the student-position key. The reply goes to
     * applyAuth.
     */
    protected void loadStdPosition() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getSingleStdPosAndAuth");
            AbsentApi api = new AbsentApi(this);
            api.getStdPos(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the student's semester absences under the name "getAbsentList", which feeds the
     * absence banner and dialog rather than the main list.
     */
    protected void loadAbsentSummary() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "daystats");
            para.put("stdid", stdId);
            para.put("absent", "1");
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());
            para.put("app", "1");

            AbsentApi api = new AbsentApi(this);
            api.getNabsDate("getAbsentList", SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fixed, very wide date span, so every leave request for the student is returned in one
     * list.
     */
    protected void loadAbsentList() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "normal");
            para.put("stdid", stdId);
            para.put("sdate", "19700101");
            para.put("edate", "30700101");
            AbsentApi api = new AbsentApi(this);
            api.getAbs(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply goes to the "deleteAbs" case in onSuccess, which reloads the leave list on
     * success.
     */
    protected void deleteAbsent(int id) {
        try {
            JSONObject para = new JSONObject();
            para.put("id", id);
            para.put("web", "1");
            AbsentApi api = new AbsentApi(this);
            api.deleteAbs(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 1 is departure and 0 is arrival. Only the labels and rows are refreshed; no request is
     * sent because each row already holds both sets of fields.
     */
    @Override
    public void onTabSelected(int index) {
        useSignTwo = index == 1;
        updateStatLabels();
        studentAdapter.notifyDataSetChanged();
    }

    /**
     * Missing totals read as 0 through optInt. For example, sign1_normal 18, sign1_late 2 and no
     * sign1_nodata give "已刷卡 18", "遲到 2" and "未刷卡 0".
     */
    private void updateStatLabels() {
        int normal, lateAmount, unsignAmount, early;
        if (useSignTwo) {
            normal = statistics.optInt("sign2_normal");
            unsignAmount = statistics.optInt("sign2_nodata");
            early = statistics.optInt("sign2_early");

            normalText.setText(String.format("已刷卡 %d", normal));
            lateText.setText(String.format("早退 %d", early));
            unsignText.setText(String.format("未刷卡 %d", unsignAmount));
        } else {
            normal = statistics.optInt("sign1_normal");
            unsignAmount = statistics.optInt("sign1_nodata");
            lateAmount = statistics.optInt("sign1_late");

            normalText.setText(String.format("已刷卡 %d", normal));
            lateText.setText(String.format("遲到 %d", lateAmount));
            unsignText.setText(String.format("未刷卡 %d", unsignAmount));
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Back key and toolbar reset both end here and close the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }


    /**
     * Config reply. It stores late_mgt and the roll-call setting, and may work out the high-school
     * flag. It then builds the tabs and opens the first tab, which sends that tab's request.
     */
    private void applyConfig(JSONObject data) {
        JSONObject configObj = data.optJSONObject("config");
        JSONObject rollcallconfigObj = data.optJSONObject("rollcallconfig");
        if (configObj != null) {
            lateMgt = configObj.optString("late_mgt");
        }
        if (rollcallconfigObj != null) {
            rollcallStatus = rollcallconfigObj.optString("rollcall_status2");
        }
        // Under one specific package name, any basyear entry whose year equals the student's grade
        // and whose schtype is "4" sets the flag. A missing array leaves it false.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            JSONArray basYearAry;
            if (data.has("basyear")) {
                basYearAry = data.optJSONArray("basyear");
            } else {
                basYearAry = new JSONArray();
            }
            isHighSchool = false;
            for (int i = 0; i < basYearAry.length(); i++) {
                JSONObject basObj = basYearAry.optJSONObject(i);
                StudentInfo stdInfo = StudentStore.getInstance(this).findById(stdId);
                if (stdInfo == null) continue;
                if ((basObj.optString("year").equals(stdInfo.getGrade())) && (basObj.optString("schtype").equals("4"))) {
                    isHighSchool = true;
                }
            }
            AppLog.debug(logTag, "setConfig: at 364 => isHighSchool = " + isHighSchool);
        }

        // School accounts get no tab bar, but a tab is still selected below so data loads.
        if (accountData.getRole().equals("sch")) {
            findViewById(R.id.modeltabLayout).setVisibility(View.GONE);
        }
        setupTagTabs();
        // The "checkrfidattend" action opens position 2, which is the card-swipe tab when late_mgt
        // is "1".
        if (action.equals("checkrfidattend")) {
            onTagSelected(2);
        } else {
            onTagSelected(tabIndex);
        }
        // The position request is sent after the first tab is chosen, so its reply can only add
        // tabs later.
        if (SchoolApp.getInstance().getPermissions().containsKey("stdbasicmgt_position"))
            loadStdPosition();

    }

    /**
     * Maps the position to a name through the current tag list. All optional sections are hidden
     * before the chosen tab's parts are shown, so switching tabs never leaves another tab's
     * controls visible.
     */
    @Override
    public void onTagSelected(int index) {
        try {
            String tagName = buildTagItems().getJSONObject(index).optString("tagName");
            findViewById(R.id.modeldatebarLayout).setVisibility(View.GONE);
            findViewById(R.id.modelmonthbarLayout).setVisibility(View.GONE);
            findViewById(R.id.statisticLayout).setVisibility(View.GONE);
            findViewById(R.id.absentLayout).setVisibility(View.GONE);
            findViewById(R.id.switchTabLayout).setVisibility(View.GONE);
            findViewById(R.id.lsnLayout).setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            // Leave tab: loads both the request list and the absence banner data. Only parents get
            // the add button.
            if ("假單查詢".equals(tagName)) {

                loadAbsentList();
                loadAbsentSummary();
                if (accountData.getRole().equals("par")) addButton.setVisibility(View.VISIBLE);

            } else if ("出缺統計".equals(tagName)) {
                // Under one specific package name, high-school students see a notice instead of
                // statistics. The early return also skips updating tabIndex.
                if (getPackageName().equals("tw.com.ischool.ntpc") && isHighSchool == true) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請學生/家長點圖示H功能(高中職校務)進行查詢。").setPositiveButton(R.string.confirm, null).show();
                    return;
                } else {
                    loadSemesterStats();
                }
            } else if ("到離校刷卡".equals(tagName)) {
                // Swipe tab: loads the month's rows and shows the month bar, totals and
                // arrival/departure switch.
                loadStdList();
                findViewById(R.id.modelmonthbarLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.statisticLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.switchTabLayout).setVisibility(View.VISIBLE);
            } else if ("點名作業".equals(tagName)) {
                // Roll-call tab: hides the lesson-section wrapper, shows the day bar and loads the
                // day's lessons.
                findViewById(R.id.lsnLayout).setVisibility(View.GONE);
                findViewById(R.id.modeldatebarLayout).setVisibility(View.VISIBLE);
                loadDayRollcall();
            }
            // Stored only after the tab is handled, so onKeyInput and onActivityResult act on the
            // last tab shown.
            tabIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the month in monthValue for this student; the reply goes to showAttendList.
     */
    protected void loadStdList() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "stdlist");
            para.put("yearmonth", monthValue);
            para.put("stdid", stdId);
            AbsentApi api = new AbsentApi(this);
            api.getRfidAttend(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server message, or a generic one, after cutting everything up to the first colon.
     * For example "code:text" becomes "text", and a message without a colon is kept whole because
     * indexOf returns -1.
     */
    @Override
    public void onFailure(JSONObject data, String apiName) {
        try {
            String msg;
            if (data.has("message")) msg = data.getString("message");
            else msg = getString(R.string.unkoown_error);
            int firstChar = msg.indexOf(":");
            msg = msg.substring(firstChar + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Date input is routed by the current tab. On the swipe tab it is a month and reloads the
     * swipe rows; on any other tab it is a day and reloads the day's roll call.
     */
    @Override
    public void onKeyInput(String value) {
        try {
            String tagName = buildTagItems().getJSONObject(tabIndex).optString("tagName");
            if ("到離校刷卡".equals(tagName)) {
                monthValue = value;
                loadStdList();
            } else {
                dayDate = value;
                loadDayRollcall();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
