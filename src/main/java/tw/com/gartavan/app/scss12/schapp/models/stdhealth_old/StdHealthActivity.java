/*
 * Runs the health-room dashboard, choosing from the account and two module auth levels which view
 * the user gets. Class teachers are sent straight to the class screen. Everyone else with access
 * gets today's record list, the class grid, or both behind two tags. Records are fetched through
 * StdHealthApi, on a repeating Timer and again after each rest update. Each fetch fills the shared
 * records array, and filterRecords narrows it by statusFilter into HealthRecordAdapter. The mode
 * value fixed in setupPage decides in onResume whether to deny access, start polling, load the
 * grid or re-apply the selected tag; ending a rest goes showRestDialog, then submitRest, then a
 * fresh fetch in onSuccess.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.StdHealthApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.PositionStore;
import app.data.StudentStore;
import app.health.HealthCommon;
import app.model.AccountData;
import app.model.AppPushConfig;
import app.model.BaseClassInfo;
import app.model.RoleInfo;
import app.model.StudentInfo;
import app.util.DateTools;
import app.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthStatActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback for request results (onSuccess and onFailure, keyed by API name),
 * ActionListener for onCancel, onConfirm and onReset2, and TagSelectListener for switching between
 * the two tags in mode 3.
 */
public class StdHealthActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Keeps the text after the last dot of the fully qualified class name, so
     * "a.b.StdHealthActivity" becomes "StdHealthActivity"; it is used as the tag in both
     * AppLog.debug calls.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * classId is filled in by isClassTeacher. title is sent as an extra to every screen this
     * activity starts, and onTagSelected overwrites it with the selected tag's name.
     */
    private String classId = "", title = "健康照護系統";
    /**
     * Holds the last non-empty array returned by get_health_acc and is replaced whole on each such
     * response; it starts empty, so filtering before the first response produces an empty list.
     */
    private JSONArray records = new JSONArray();
    private SchoolApp session;
    /**
     * 0 selects waiting records, 1 all of today's records, and 2 records still in rest
     * observation; it stays 0 until a tab is tapped.
     */
    private int statusFilter;
    private AlleTextView waitText, todayText, restText, noDataView;
    private ProgressDialog loadingDialog;
    /**
     * Points at the Timer made by the latest startRefreshTimer call; onPause and tag 1 cancel it.
     */
    private Timer timer;
    private View waitTab, todayTab, restTab;
    private RecyclerView recordRecycler, classRecycler;
    private LinearLayout boardLayout, waitLayout, todayLayout, restLayout, newLayout;
    /**
     * mode (0 to 3) is set once in setupPage and read by onResume; columns is computed in
     * setupClassGrid and used by loadClassList to pad rows.
     */
    private int mode, columns;
    private HealthRecordAdapter recordAdapter;
    private ClassListAdapter classAdapter;
    private AccountData accountData;
    /**
     * Indexed directly by a record's numeric place code, so code 3 shows placeOptions[3]; index 0
     * is the prompt entry, code 0 is treated as no place, and code 99 is handled separately.
     */
    private final String[] placeOptions = {"請選擇地點", "操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯",
            "地下室", "體育館活動中心", "廁所", "校外", "其他"};
    /**
     * Position i matches character i of a record's hsymptom flag string; onBindViewHolder lists
     * each entry whose flag is '1'.
     */
    private final String[] symptomOptions = {"發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛",
            "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
    /**
     * Position i matches character i of a record's asymptom flag string, and these labels are
     * appended after the symptom labels on the same line.
     */
    private final String[] woundOptions = {"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷",
            "叮咬傷", "骨折", "舊傷", "外科其他"};
    /**
     * Position i matches character i of a record's bodyparts flag string; indexes 1, 10 and 12
     * also take a side suffix from eye_memo, hand_memo and foot_memo.
     */
    private final String[] bodyPartOptions = {"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸", "腹", "背",
            "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};
    /**
     * Position i matches character i of a record's msymptom flag string; the entry at index 3 also
     * gets a duration built from the record's mins value.
     */
    private final String[] handlingOptions = {"傷科處理", "冰敷", "熱敷", "休息觀察", "通知家長",
            "家長帶回", "校方送醫", "衛生教育", "處理其他"};
    private final String[] durationOptions = {"請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘", "1小時"
            , "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"};
    /**
     * getRoleTitle checks these names in this order and uses the first one found in PositionStore.
     */
    private final String[] roleList = {"學務主任", "教務主任", "教導主任"};
    private TagListFragment tagListFragment;
    /**
     * Only accounts whose role is "sch" can qualify. As a side effect it stores the class id from
     * AccountRepository into classId. It returns true when that id is non-blank and the position
     * name contains either of the two teacher markers; if there is no class info, classId stays ""
     * and the result is false.
     */
    private boolean isClassTeacher() {
        if (accountData.getRole().equals("sch")) {
            BaseClassInfo baseClassInfo = AccountRepository.getInstance(this).getClassInfo(this);
            if (baseClassInfo != null) {
                classId = baseClassInfo.getClassId();
            }
            return !StringUtil.isBlank(classId) && (accountData.getPosname().contains("導師") || accountData.getPosname().contains("級任"));
        } else return false;
    }

    /**
     * Shows a cancelable dialog with the given title and content; its accept button only closes
     * the dialog.
     */
    private void showRecordDialog(String title, String content) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        TextView seekTitle = dialogView.findViewById(com.youth.banner.R.id.title);
        TextView seekContent = dialogView.findViewById(R.id.context);
        View acceptButton = dialogView.findViewById(R.id.enterBtn);
        AlertDialog alertDialog = builder.create();
        seekTitle.setText(title);
        seekContent.setText(content);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * params is the row's own JSONObject from HealthRecordAdapter. The leave_time, method and
     * rest_status values are written into that same object, so the adapter's item changes as well
     * before the refetch replaces it.
     */
    private void showRestDialog(final JSONObject params) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_std_health_rest, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        final TextView textView = dialogView.findViewById(R.id.tv_content);
        final TimePicker timePicker = dialogView.findViewById(R.id.timePicker);
        View cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        View acceptBtn = dialogView.findViewById(R.id.confirmBtn);
        String idno = params.optString("idno");
        String leaveTimeValue = params.optString("leave_time");
        // A record without a leave time starts the picker at the current time. Like a stored
        // leave_time, this must be at least 12 characters, because the hour is read from
        // characters 8 and 9 and the minute from characters 10 and 11.
        if (StringUtil.isBlank(leaveTimeValue)) {
            leaveTimeValue = DateTools.currentTimestamp(12);
        }
        final String leaveTime = leaveTimeValue;
        // An unknown card id falls back to an empty StudentInfo, so getName is still called on a
        // non-null object.
        StudentInfo studentInfo = StudentStore.getInstance(this).findByCardId(idno);
        StudentInfo current;
        if(studentInfo == null){
            current = new StudentInfo();
        }else{
            current = studentInfo;
        }
        String studentName = current.getName();
        textView.setText(String.format("確定以下列離開時間結束學生 %s的休息觀察狀態？", studentName));
        // Integer.parseInt throws here if those characters are not digits, and substring throws if
        // the value is shorter than 12 characters.
        timePicker.setCurrentHour(Integer.parseInt(leaveTime.substring(8, 10)));
        timePicker.setCurrentMinute(Integer.parseInt(leaveTime.substring(10, 12)));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // leave_time is yyyyMMddHHmm, so hour and minute need two digits
                String hour = String.format(Locale.ROOT, "%02d", timePicker.getCurrentHour());
                String minute = String.format(Locale.ROOT, "%02d", timePicker.getCurrentMinute());
                try {
                    // Keeps the first 8 characters, the date part, of the original leave time and
                    // replaces only hour and minute, so the dialog can never move the leave time
                    // to another day.
                    params.put("leave_time", leaveTime.substring(0, 8).concat(hour).concat(minute));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // submitRest shows the loading dialog and sends the update; the result comes back
                // through onSuccess or onFailure.
                submitRest(params);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the first roleList name whose PositionStore lookup is non-null and not equal to a
     * default RoleInfo, or the generic title if none matches. It is called once for every bound
     * record row.
     */
    private String getRoleTitle() {
        String posName = "";
        for (String s : roleList) {
            RoleInfo roleInfo = PositionStore.getInstance(this).findByName(s);
            if (roleInfo != null && !roleInfo.equals(new RoleInfo())) {
                posName = s;
                break;
            }
        }
        if(StringUtil.isBlank(posName)){
            posName = "主任";
        }
        return posName;
    }

    /**
     * The session and account must be assigned before setupPage, because isClassTeacher reads
     * accountData and setupClassGrid reads the session's screen width.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        setupPage();
    }

    /**
     * When the user is a class teacher, the activity starts the class screen and finishes, so
     * findViews, the listeners and the mode selection never run.
     */
    private void setupPage() {
        if (isClassTeacher()) {
            Intent intent = new Intent(this, StdHealthClassActivity.class);
            intent.putExtra("classid", classId);
            intent.putExtra("title", title);
            startActivity(intent);
            finish();
        } else {
            findViews();
            setupListeners();
            showTopFragment("健康照護系統");
            // A module with no entry keeps level "0", and only level "4" grants access. Both
            // modules give mode 3 (tags), stdhealth alone gives mode 1 (record list), web-health
            // alone gives mode 2 (class grid), and neither gives mode 0, where onResume shows the
            // denial dialog.
            AppPushConfig appPushConfig = ModuleAuthStore.getInstance(this).findByModule("stdhealth");
            AppPushConfig appPushConfig2 = ModuleAuthStore.getInstance(this).findByModule("web-health");
            String levels = "0", levels2 = "0";
            if (appPushConfig != null) {
                levels = ModuleAuthStore.getInstance(this).findByModule("stdhealth").getAuth();
            }
            if (appPushConfig2 != null) {
                levels2 = ModuleAuthStore.getInstance(this).findByModule("web-health").getAuth();
            }

            // Mode 3 prepares both adapters because onTagSelected switches between the list and
            // the grid without building anything new.
            if (levels.equals("4") && levels2.equals("4")) {
                mode = 3;
                boardLayout.setVisibility(View.VISIBLE);
                setupTabFragment();
                setupRecordList();
                setupClassGrid();
            } else if (levels.equals("4")) {
                mode = 1;
                boardLayout.setVisibility(View.VISIBLE);
                recordRecycler.setVisibility(View.VISIBLE);
                classRecycler.setVisibility(View.GONE);
                setupRecordList();
            } else if (levels2.equals("4")) {
                mode = 2;
                boardLayout.setVisibility(View.GONE);
                recordRecycler.setVisibility(View.GONE);
                classRecycler.setVisibility(View.VISIBLE);
                setupClassGrid();
            } else {
                mode = 0;
            }
        }
    }
    /**
     * Turns every cached class into a grid cell object, grouped by year in cache order. columns
     * must already be set by setupClassGrid, since the padding uses items.size() % columns. With 4
     * columns and three year-one classes followed by a year-two class, one empty object is added
     * at index 3, so year two starts at index 4. The first class adds no padding because the list
     * is still empty.
     */
    private void loadClassList() {
        noDataView.setVisibility(View.GONE);
        List<BaseClassInfo> classList = CourseCache.getInstance(this).getAll();
        List<JSONObject> items = new ArrayList<>();
        String currentYear = "";
        for (BaseClassInfo info : classList) {
            String year = info.getYear();
            String classId = info.getClassId();
            String className = info.getClassName();

            // pad the previous year's row so each year starts on a new grid row
            if (!year.equals(currentYear)) {
                // Padding cells are empty JSONObjects; their className is blank, so
                // ClassListAdapter hides their label.
                while (items.size() % columns > 0) {
                    items.add(new JSONObject());
                }
                currentYear = year;
            }

            try {
                JSONObject obj = new JSONObject();
                obj.put("year", year);
                obj.put("classid", classId);
                obj.put("className", className);
                items.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        classAdapter.setItems(items);
    }

    /**
     * Inflates one grid item with a sample class label to get a cell width, then sets columns to
     * screen width divided by that width using integer division. For example, 1080 px over 250 px
     * gives 4 columns.
     */
    private void setupClassGrid() {
        View fakeView = LayoutInflater.from(this).inflate(R.layout.models_std_basic_list_item, null, false);
        AlleTextView nameText = fakeView.findViewById(R.id.nameText);
        nameText.setText(" 一年一班 ");
        columns = session.getScreenWidth() / DensityUtil.getViewWidth(this, fakeView);
        classAdapter = new ClassListAdapter(this, new ArrayList<>());
        classRecycler.setLayoutManager(new GridLayoutManager(this, columns));
        classRecycler.setAdapter(classAdapter);
    }

    /**
     * Builds a new list on each call from the full records array, so switching tabs needs no
     * network call. The rest tab needs status "1" and rest_status "1"; after submitRest sets
     * rest_status to "2", the record drops off that tab.
     */
    private void filterRecords() {
        List<JSONObject> items = new ArrayList<>();

        for (int i = 0; i < records.length(); i++) {
            JSONObject obj = records.optJSONObject(i);
            String status = obj.optString("status");
            String restStatus = obj.optString("rest_status");

            switch (statusFilter) {
                case 0: // wait
                    if (status.equals("0")) items.add(obj);
                    break;
                case 1: // today
                    items.add(obj);
                    break;
                case 2: // rest
                    if (status.equals("1") && restStatus.equals("1")) items.add(obj);
                    break;
            }
        }

        recordAdapter.setItems(items);
    }

    /**
     * Must run before setupListeners and the setup methods, since they all use these view fields.
     */
    private void findViews() {
        boardLayout = findViewById(R.id.linear_board);
        waitLayout = findViewById(R.id.linear_wait);
        waitText = findViewById(R.id.tv_wait);
        todayLayout = findViewById(R.id.linear_today);
        todayText = findViewById(R.id.tv_today);
        restLayout = findViewById(R.id.linear_rest);
        restText = findViewById(R.id.tv_rest);
        newLayout = findViewById(R.id.linear_new);
        noDataView = findViewById(R.id.noData);
        recordRecycler = findViewById(R.id.recyclerView1);
        classRecycler = findViewById(R.id.recyclerView2);
        waitTab = findViewById(R.id.view_wait);
        todayTab = findViewById(R.id.view_today);
        restTab = findViewById(R.id.view_rest);
    }

    /**
     * The adapter starts with an empty list, and filterRecords fills it through setItems.
     */
    private void setupRecordList() {
        recordAdapter = new HealthRecordAdapter(this, new ArrayList<>());
        recordRecycler.setLayoutManager(new LinearLayoutManager(this));
        recordRecycler.setAdapter(recordAdapter);
    }

    /**
     * The three count tabs share one listener, while the new-record button opens the registration
     * screen.
     */
    private void setupListeners() {
        View.OnClickListener filterListener = new View.OnClickListener() {
            public void onClick(View view) {
                // Taps are ignored while the loading dialog is showing, which is while a rest
                // update sent by submitRest is in progress.
                if (loadingDialog.isShowing()) return;

                // Every tab is first reset to its unselected look (clear background, colored text
                // on white, indicator hidden) so that only the tapped one ends up highlighted.
                waitLayout.setBackgroundColor(Color.parseColor("#00000000"));
                todayLayout.setBackgroundColor(Color.parseColor("#00000000"));
                restLayout.setBackgroundColor(Color.parseColor("#00000000"));
                waitText.setTextColor(Color.parseColor("#2384f5"));
                todayText.setTextColor(Color.parseColor("#93c329"));
                restText.setTextColor(Color.parseColor("#ff6767"));
                waitText.setBackgroundColor(Color.WHITE);
                todayText.setBackgroundColor(Color.WHITE);
                restText.setBackgroundColor(Color.WHITE);
                waitTab.setVisibility(View.INVISIBLE);
                todayTab.setVisibility(View.INVISIBLE);
                restTab.setVisibility(View.INVISIBLE);

                int id = view.getId();
                if (id == R.id.linear_wait) {
                    statusFilter = 0;
                    waitTab.setVisibility(View.VISIBLE);
                    waitLayout.setBackgroundColor(Color.WHITE);
                    // The selected tab swaps colors: white text on the tab's own color, and its
                    // indicator becomes visible.
                    waitText.setTextColor(Color.WHITE);
                    waitText.setBackgroundColor(Color.parseColor("#2384f5"));
                } else if (id == R.id.linear_today) {
                    statusFilter = 1;
                    todayTab.setVisibility(View.VISIBLE);
                    todayLayout.setBackgroundColor(Color.WHITE);
                    todayText.setTextColor(Color.WHITE);
                    todayText.setBackgroundColor(Color.parseColor("#93c329"));
                } else if (id == R.id.linear_rest) {
                    statusFilter = 2;
                    restTab.setVisibility(View.VISIBLE);
                    restLayout.setBackgroundColor(Color.WHITE);
                    restText.setTextColor(Color.WHITE);
                    restText.setBackgroundColor(Color.parseColor("#ff6767"));
                }
                // Re-filters the records already held rather than fetching again.
                filterRecords();
            }
        };

        waitLayout.setOnClickListener(filterListener);
        todayLayout.setOnClickListener(filterListener);
        restLayout.setOnClickListener(filterListener);
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StdHealthActivity.this, StdRegisterActivity.class);
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds two tag entries and adds a TagListFragment with index 0 selected, or replaces the one
     * already in the container. The tagListFragment field is read later by onResume in mode 3 to
     * re-apply the current selection.
     */
    private void setupTabFragment(){
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltabLayout);
        JSONArray tagList = new JSONArray();
        String[] listNameArray = {"學生健康登錄", "健康量測紀錄"};
        // The loop count matches the two names in listNameArray.
        for(int i = 0; i < 2; i++){
            try{
                JSONObject object = new JSONObject();
                object.put("tagName", listNameArray[i]);
                tagList.put(object);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        if(fragment == null){
            tagListFragment = TagListFragment.newInstance(tagList, 0);
            fragmentTransaction.add(R.id.modeltabLayout, tagListFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }else{
            tagListFragment = TagListFragment.newInstance(tagList, 0);
            fragmentTransaction.replace(R.id.modeltabLayout, tagListFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Runs requestRecords at once (delay 0) and then every seconds * 1000 ms, so 10 gives a 10000
     * ms period. TimerTask.run executes on the Timer's own thread, not the main thread. The field
     * holds the new Timer so onPause can cancel it.
     */
    private void startRefreshTimer(int seconds) {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestRecords();
            }
        }, 0, seconds * 1000);
    }

    /**
     * Adds a ToolbarFragment with the given text to the top container, or replaces the existing
     * one, committing with state loss allowed; any exception is only logged.
     */
    private void showTopFragment(final String s) {
        try{
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.modeltopLayout);
            if (f == null) {
                f = ToolbarFragment.newInstance(s, 33);
                ft.add(R.id.modeltopLayout, f);
                ft.commitAllowingStateLoss();
            } else {
                f = ToolbarFragment.newInstance(s, 33);
                ft.replace(R.id.modeltopLayout, f);
                ft.commitAllowingStateLoss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable alert whose confirm button has no listener and only closes it.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Sends the same eight-character date as both sdate and edate, so the request covers only the
     * current day. The reply arrives in onSuccess as get_health_acc.
     */
    private void requestRecords() {
        JSONObject obj = new JSONObject();
        try {
            String date = DateTools.currentTimestamp(8);
            obj.put("method", "getAppList");
            obj.put("sdate", date);
            obj.put("edate", date);
            obj.put("noti_readtime", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(className, "data = " + obj);

        new StdHealthApi(this).getHealthAcc(session.getTargetUrlBase(), obj, session.getAccessToken());
    }

    /**
     * The loading dialog stays up until onSuccess or onFailure dismisses it. rest_status "2" no
     * longer matches the "1" that the rest tab and the row's rest button require.
     */
    private void submitRest(JSONObject params){
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            params.put("method", "");
            params.put("rest_status", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StdHealthApi(this).updateHealthAcc(session.getTargetUrlBase(), params, session.getAccessToken());
    }

    /**
     * Registers with SchoolApp and sets the layout before initData, because findViews needs the
     * inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.old_activity_std_health);
        initData();
    }

    /**
     * Cancelling the timer stops polling while the screen is not visible; onResume starts it again
     * for mode 1 and for tag 0 in mode 3.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) timer.cancel();
    }

    /**
     * mode 0 shows a non-cancelable denial that finishes the activity on confirm. mode 1 starts
     * polling every 10 seconds, and mode 2 reloads the class grid. mode 3 calls onTagSelected with
     * the current index, which either restarts polling or reloads the grid.
     */
    @Override
    protected void onResume() {
        super.onResume();
        switch (mode) {
            case 0:
                new AlertDialog.Builder(this).setTitle(this.getString(R.string.notice))
                        .setMessage("權限不足。").setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                break;
            case 1:
                startRefreshTimer(10);
                break;
            case 2:
                loadClassList();
                break;
            case 3:
                onTagSelected(tagListFragment.getSelectedIndex());
                break;
        }
    }

    /**
     * Dispatches on the API name. An empty get_health_acc result only shows the no-data view,
     * leaving the previous records and counts in place. The tab counts come from the response's
     * waitcount, totalcount and restcount fields, not from the array length.
     */
    @Override
    public void onSuccess(JSONArray data, String ApiName, JSONObject response) {
        AppLog.debug(className, "ApiName = " + ApiName + " para = " + data);
        switch (ApiName) {
            case "get_health_acc":
                if (data.length() <= 0) {
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    noDataView.setVisibility(View.GONE);
                    waitText.setText(response.optString("waitcount"));
                    todayText.setText(response.optString("totalcount"));
                    restText.setText(response.optString("restcount"));
                    // records is replaced before filterRecords runs, so the current tab is rebuilt
                    // from the new data.
                    records = data;
                    filterRecords();
                }
                break;
            case "update_health_acc":
                // Closes the loading dialog, then fetches again so the list reflects the changed
                // rest_status.
                loadingDialog.dismiss();
                requestRecords();
                break;
        }
    }

    /**
     * Uses the server message, or a resource string when there is none, and keeps only the text
     * after the first colon. "E01:Timeout" becomes "Timeout". A message without a colon is kept
     * whole, because indexOf returns -1 and substring(0) follows.
     */
    @Override
    public void onFailure(JSONObject data, String ApiName) {
        try {
            loadingDialog.dismiss();
            String msg = data.has("message") ? data.getString("message") : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the activity.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Opens StdHealthStatActivity.
     */
    @Override
    public void onConfirm() {
        startActivity(new Intent(StdHealthActivity.this, StdHealthStatActivity.class));
    }

    @Override
    public void onReset2() {

    }

    /**
     * Tag 0 shows the count board and record list and starts polling every 10 seconds. Tag 1 stops
     * polling, shows the class grid and reloads it. Each branch also sets title, which is then
     * passed to any screen opened from the list or grid.
     */
    @Override
    public void onTagSelected(int i) {
        switch (i){
            case 0:
                title = "學生健康登錄";
                boardLayout.setVisibility(View.VISIBLE);
                recordRecycler.setVisibility(View.VISIBLE);
                classRecycler.setVisibility(View.GONE);
                startRefreshTimer(10);
                break;
            case 1:
                title = "健康量測紀錄";
                timer.cancel();
                boardLayout.setVisibility(View.GONE);
                recordRecycler.setVisibility(View.GONE);
                classRecycler.setVisibility(View.VISIBLE);
                loadClassList();
                break;
        }
    }

    /**
     * Shows one cell per class, including the blank padding cells that loadClassList inserts to
     * start each year on a new row.
     */
    public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public ClassListAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list reference and redraws every cell.
         */
        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Unlike HealthRecordAdapter, this does not check items for null; both constructors
            // and setItems receive lists built in this file.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_std_basic_list_item, parent, false);
            return new ClassViewHolder(view);
        }

        /**
         * Maps year letters a, b and c to 1, 2 and 3 only to pick the cell color: odd years use
         * the blue background and even years the grey one. For example, "b" becomes 2 and is grey,
         * while "3" is blue. Integer.parseInt requires the resulting non-blank year to be numeric.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder vh = (ClassViewHolder) holder;
            JSONObject obj = items.get(position);
            String year = obj.optString("year");
            String classId;
            switch(year.toLowerCase(Locale.ROOT)){
                case "a":
                    year = "1";
                    break;
                case "b":
                    year = "2";
                    break;
                case "c":
                    year=  "3";
                    break;
            }
            classId = obj.optString("classid");
            String className = obj.optString("className");
            // A blank className marks a padding cell, which is hidden with GONE.
            if (StringUtil.isBlank(className)) {
                vh.nameText.setVisibility(View.GONE);
            } else {
                vh.nameText.setVisibility(View.VISIBLE);
                if (!StringUtil.isBlank(year) && (Integer.parseInt(year) % 2 != 0))
                    vh.nameText.setBackgroundResource(R.drawable.pub_btn_blue_press11);
                else
                    vh.nameText.setBackgroundResource(R.drawable.pub_btn_grey_press4);
                vh.nameText.setText(className);
                // Opens the class screen with showHealthData set to true; the teacher redirect in
                // setupPage does not send that extra.
                vh.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(StdHealthActivity.this, StdHealthClassActivity.class);
                        intent.putExtra("classid", classId);
                        intent.putExtra("showHealthData", true);
                        intent.putExtra("title", title);
                        startActivity(intent);
                    }
                });
            }
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;

            ClassViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }

    /**
     * Binds one of today's health records per row, decoding the flag strings through the option
     * arrays and showing notification and read state for four recipients.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public HealthRecordAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list reference with the one built by filterRecords and redraws every row.
         */
        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_std_health, parent, false);
            return new HealthViewHolder(view);
        }

        /**
         * Reads every field with defaults: the noti flags default to "0", the side memos to "00"
         * and rest_status to "0". Each section below hides its view when its value is blank, which
         * matters because recycled holders keep the previous row's visibility.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HealthViewHolder vh = (HealthViewHolder) holder;
            JSONObject obj = items.get(position);

            final int id = obj.optInt("id");
            String stdyear = obj.optString("stdyear");
            String stdclassno = obj.optString("stdclassno");
            String stdno = obj.optString("stdno");
            String pid = obj.optString("pid");
            String reg_dates = obj.optString("reg_dates");
            // An empty place becomes "0", which the place section treats as no place.
            String place = obj.optString("place").equals("")? "0": obj.optString("place");
            String bodyparts = obj.optString("bodyparts");
            String hsymptom = obj.optString("hsymptom");
            String asymptom = obj.optString("asymptom");
            String msymptom = obj.optString("msymptom");
            String heat = obj.optString("heat");
            String leave_time = obj.optString("leave_time");
            String memos = obj.optString("memos");
            String par_noti = obj.optString("par_noti", "0");
            String par_notitime = obj.optString("par_notitime");
            String par_readtime = obj.optString("par_readtime");
            String par_signtime = obj.optString("par_signtime");
            String par_noti_readtime = obj.optString("par_noti_readtime");

            String tea_noti = obj.optString("tea_noti", "0");
            String tea_notitime = obj.optString("tea_notitime");
            String tea_readtime = obj.optString("tea_readtime");
            String tea_signtime = obj.optString("tea_signtime");
            String tea_noti_readtime = obj.optString("tea_noti_readtime");

            String dir_noti = obj.optString("dir_noti", "0");
            String dir_notitime = obj.optString("dir_notitime");
            String dir_readtime = obj.optString("dir_readtime");
            String dir_noti_readtime = obj.optString("dir_noti_readtime");

            String prn_noti = obj.optString("prn_noti", "0");
            String prn_notitime = obj.optString("prn_notitime");
            String prn_readtime = obj.optString("prn_readtime");
            String prn_noti_readtime = obj.optString("prn_noti_readtime");

            String history = obj.optString("history");
            String status = obj.optString("status");
            String eye_memo = obj.optString("eye_memo", "00");
            String hand_memo = obj.optString("hand_memo", "00");
            String foot_memo = obj.optString("foot_memo", "00");
            String rest_status = obj.optString("rest_status", "0");
            int mins = obj.optInt("mins");
            String photo_paths = obj.optString("photo_paths");
            String par_attention = obj.optString("par_attention");

            // A non-empty place_memo is wrapped in parentheses so it can be appended directly to
            // the place label.
            String place_memo = "".equals(obj.optString("place_memo"))? "": String.format("(%s)", obj.optString("place_memo"));

            // The class name is looked up by joining stdyear and stdclassno as a single
            // CourseCache key, so year "1" and class "05" give the key "105".
            String studentInfo = CourseCache.getInstance(StdHealthActivity.this).getClassName(stdyear.concat(stdclassno));
            StudentInfo studentInfo2 = StudentStore.getInstance(StdHealthActivity.this).findByCardId(pid);
            StudentInfo current;
            if(studentInfo2 == null){
                current = new StudentInfo();
            }else{
                current = studentInfo2;
            }
            String studentName = current.getName();
            // The row title is the class name, the seat number followed by the number suffix, and
            // the student name, separated by spaces.
            String display = String.format("%s %s號 %s", studentInfo, stdno, studentName);
            vh.nameText.setText(display);

            // The history marker icon appears whenever the history field is non-blank.
            if(StringUtil.isBlank(history))
                vh.sickImage.setVisibility(View.GONE);
            else
                vh.sickImage.setVisibility(View.VISIBLE);

            vh.timeText.setText(DateTools.formatPattern(reg_dates, true, "yyyy-MM-dd(E)HH:mm"));
            // Place "0" or blank hides the section; "99" shows the other label plus the memo; any
            // other code indexes placeOptions, so "4" shows placeOptions[4] plus the memo.
            if (StringUtil.isBlank(place) || place.equals("0")) {
                vh.placeLayout.setVisibility(View.GONE);
            } else {
                if(place.equals("99")){
                    vh.placeLayout.setVisibility(View.VISIBLE);
                    vh.placeText.setText("其他" + place_memo);
                }else{
                    vh.placeLayout.setVisibility(View.VISIBLE);
                    vh.placeText.setText(placeOptions[Integer.parseInt(place)] + place_memo);
                }
            }

            // Each '1' at position i appends bodyPartOptions[i] with a leading separator.
            // Positions 1, 10 and 12 add a side suffix: "10" gives left, "01" right and "11" both,
            // while the default "00" adds nothing. With bodyparts "01" and eye_memo "10", temp
            // becomes the separator, the eye label and the left-eye suffix.
            String temp = "";
            for (int i = 0; i < bodyparts.length(); i++) {
                if (bodyparts.charAt(i) == '1') {
                    temp = temp.concat(String.format("、%s", bodyPartOptions[i]));
                    if(i == 1){
                        if(eye_memo.equals("10")){
                            temp = temp.concat("(左眼)");
                        }else if(eye_memo.equals("01")){
                            temp = temp.concat("(右眼)");
                        }else if(eye_memo.equals("11")){
                            temp = temp.concat("(雙眼)");
                        }
                    }else if(i == 10){
                        if(hand_memo.equals("10")){
                            temp = temp.concat("(左上肢)");
                        }else if(hand_memo.equals("01")){
                            temp = temp.concat("(右上肢)");
                        }else if(hand_memo.equals("11")){
                            temp = temp.concat("(雙上肢)");
                        }
                    }else if(i == 12){
                        if(foot_memo.equals("10")){
                            temp = temp.concat("(左下肢)");
                        }else if(foot_memo.equals("01")){
                            temp = temp.concat("(右下肢)");
                        }else if(foot_memo.equals("11")){
                            temp = temp.concat("(雙下肢)");
                        }
                    }
                }
            }
            if (StringUtil.isBlank(temp)) {
                vh.bodyPartsLayout.setVisibility(View.GONE);
            } else {
                vh.bodyPartsLayout.setVisibility(View.VISIBLE);
                // Removes the leading separator added before the first label.
                temp = temp.substring(1);
                vh.bodyPartsText.setText(temp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    vh.bodyPartsText.isSingleLine();
                }
            }

            // Internal symptoms from hsymptom come first, then wounds from asymptom, all on one
            // line.
            temp = "";
            for (int i = 0; i < hsymptom.length(); i++) {
                if (hsymptom.charAt(i) == '1') {
                    temp = temp.concat(String.format("、%s", symptomOptions[i]));
                }
            }
            for (int i = 0; i < asymptom.length(); i++) {
                if (asymptom.charAt(i) == '1') {
                    temp = temp.concat(String.format("、%s", woundOptions[i]));
                }
            }
            if (StringUtil.isBlank(temp)) {
                vh.injuryStatusLayout.setVisibility(View.GONE);
            } else {
                vh.injuryStatusLayout.setVisibility(View.VISIBLE);
                temp = temp.substring(1);
                vh.injuryStatusText.setText(temp);
            }

            temp = "";
            // Index 3 also gets a duration from mins: 90 gives 1 hour 30 minutes, 120 gives 2
            // hours because the remainder is 0, and 45 gives 45 minutes.
            for (int i = 0; i < msymptom.length(); i++) {
                if (msymptom.charAt(i) == '1') {
                    temp = temp.concat(String.format("、%s", handlingOptions[i]));
                    if(i == 3){
                        if(mins >= 60){
                            int divMins = mins % 60;
                            if(divMins == 0){
                                temp = temp.concat(String.format("%s小時", mins / 60));
                            }else {
                                temp = temp.concat(String.format("%s小時%s分鐘", mins / 60, divMins));
                            }
                        }else{
                            temp = temp.concat(mins + "分鐘");
                        }
                    }
                }
            }

            if (StringUtil.isBlank(temp)) {
                vh.msymptomText.setVisibility(View.GONE);
            } else {
                vh.msymptomText.setVisibility(View.VISIBLE);
                vh.msymptomText.setText(temp.substring(1));
            }

            // The temperature is parsed as a float and truncated to an int, so "0.0" and "0.4"
            // hide the section while "37.5" shows it; a non-numeric value makes Float.parseFloat
            // throw.
            if (StringUtil.isBlank(heat) || (int)Float.parseFloat(heat) == 0) {
                vh.temperatureLayout.setVisibility(View.GONE);
            } else {
                vh.temperatureLayout.setVisibility(View.VISIBLE);
                vh.temperatureText.setText(String.format("體溫%s度", heat));
            }

            // The leave time is hidden when blank or when the hour and minute at index 8 are
            // "0000". The wording depends on whether temp, which still holds the handling text
            // built above, contains the parent-pickup option, so this block must stay after the
            // msymptom loop.
            if (StringUtil.isBlank(leave_time) || leave_time.startsWith("0000", 8)) {
                vh.leaveTimeText.setVisibility(View.GONE);
            } else {
                vh.leaveTimeText.setVisibility(View.VISIBLE);
                if(temp.contains("家長帶回")) {
                    vh.leaveTimeText.setText(DateTools.formatPattern(leave_time, true, "於 HH:mm 由家長帶回"));
                }else{
                    vh.leaveTimeText.setText(DateTools.formatPattern(leave_time, true, "於 HH:mm 離開保健室"));
                }
            }

            // The end-rest button appears only while rest_status is "1", and it passes this row's
            // own object to showRestDialog.
            if(rest_status.equals("1")) {
                vh.noRestText.setVisibility(View.VISIBLE);
                vh.noRestText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRestDialog(obj);
                    }
                });
            }else{
                vh.noRestText.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(memos)) {
                vh.memoLayout.setVisibility(View.GONE);
                vh.memoText.setVisibility(View.GONE);
            } else {
                vh.memoLayout.setVisibility(View.VISIBLE);
                vh.memoText.setVisibility(View.VISIBLE);
                vh.memoText.setText(memos);
            }

            // par_attention "1" tints the whole row and shows the attention label.
            if(par_attention.equals("1")){
                vh.layout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                vh.parAttentionText.setVisibility(View.VISIBLE);
            }else{
                vh.layout.setBackgroundColor(Color.WHITE);
                vh.parAttentionText.setVisibility(View.GONE);
            }

            // The notification section stays hidden while the record is still waiting (status
            // "0").
            if(status.equals("0")) {
                vh.notiLayout.setVisibility(View.GONE);
            }else{
                vh.notiLayout.setVisibility(View.VISIBLE);
            }

            // Parents, teachers, directors and the fourth recipient group all follow one pattern.
            // The noti flag "1" shows the group's block, and the bell icon changes once a notitime
            // exists. The group reads as unread only when both readtime and noti_readtime are
            // blank. Only parents and teachers can also show signed, when signtime is set.
            if(par_noti.equals("1")) {
                vh.parNotiLayout.setVisibility(View.VISIBLE);
            }else{
                vh.parNotiLayout.setVisibility(View.GONE);
            }

            if(StringUtil.isBlank(par_notitime)){
                vh.parNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            }else{
                vh.parNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if(StringUtil.isBlank(par_readtime) && StringUtil.isBlank(par_noti_readtime)){
                vh.parReadText.setText("未讀");
            }else{
                if(!StringUtil.isBlank(par_signtime)){
                    vh.parReadText.setText("已簽");
                }else {
                    vh.parReadText.setText("已讀");
                }
            }

            if(tea_noti.equals("1")) {
                vh.teaNotiLayout.setVisibility(View.VISIBLE);
            }else{
                vh.teaNotiLayout.setVisibility(View.GONE);
            }

            if(StringUtil.isBlank(tea_notitime)){
                vh.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            }else{
                vh.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if(StringUtil.isBlank(tea_readtime) && StringUtil.isBlank(tea_noti_readtime)){
                vh.teaReadText.setText("未讀");
            }else{
                if(!StringUtil.isBlank(tea_signtime)){
                    vh.teaReadText.setText("已簽");
                }else {
                    vh.teaReadText.setText("已讀");
                }
            }

            // Calls getRoleTitle, and so queries PositionStore, on every bind.
            vh.dirPosnameText.setText(getRoleTitle());
            if(dir_noti.equals("1")) {
                vh.dirNotiLayout.setVisibility(View.VISIBLE);
            }else{
                vh.dirNotiLayout.setVisibility(View.GONE);
            }

            if(StringUtil.isBlank(dir_notitime)){
                vh.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            }else{
                vh.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if(StringUtil.isBlank(dir_readtime) && StringUtil.isBlank(dir_noti_readtime)){
                vh.dirReadText.setText("未讀");
            }else{
                vh.dirReadText.setText("已讀");
            }

            if(prn_noti.equals("1")) {
                vh.prnNotiLayout.setVisibility(View.VISIBLE);
            }else{
                vh.prnNotiLayout.setVisibility(View.GONE);
            }

            if(StringUtil.isBlank(prn_notitime)){
                vh.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            }else{
                vh.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if(StringUtil.isBlank(prn_readtime) && StringUtil.isBlank(prn_noti_readtime)){
                vh.prnReadText.setText("未讀");
            }else{
                vh.prnReadText.setText("已讀");
            }

            // Paths are comma-separated, and each one inflates an item_photo view that
            // HealthCommon.loadPhoto fills. The container is emptied first because holders are
            // recycled, and photos from an earlier row would otherwise stay.
            if(StringUtil.isBlank(photo_paths)){
                vh.photoLayout.setVisibility(View.GONE);
            }else{
                vh.photoLayout.setVisibility(View.VISIBLE);
                vh.photoContainer.removeAllViews();
                String[] photoArray = photo_paths.split(",");
                for (String photoPath : photoArray) {
                    View photoItemView = inflater.inflate(R.layout.item_photo, null);
                    HealthCommon.loadPhoto(StdHealthActivity.this, photoItemView, photoPath);
                    vh.photoContainer.addView(photoItemView);
                }
            }


            // A row tap opens StdReplyActivity with the record id, the whole record as a JSON
            // string and the current title.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StdHealthActivity.this, StdReplyActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("object", obj.toString());
                    intent.putExtra("title", title);
                    startActivity(intent);
                }
            });

            // A memo tap shows the memo in showRecordDialog, titled with the registration time.
            vh.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRecordDialog(DateTools.formatPattern(reg_dates, true, "yyyy-MM-dd(E) HH:mm 醫囑小叮嚀"), String.format("請注意：%s", memos));
                }
            });
        }

        /**
         * Holds the views of one record row; timeText, signText and parNotiText are hidden in the
         * constructor, and onBindViewHolder never changes their visibility, so they stay hidden
         * for every row.
         */
        class HealthViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, placeLayout, bodyPartsLayout, injuryStatusLayout, temperatureLayout, notiLayout,
                    memoLayout, parNotiLayout, teaNotiLayout, dirNotiLayout, prnNotiLayout;
            AlleTextView nameText, timeText, placeText, bodyPartsText, injuryStatusText, msymptomText, temperatureText,
                    leaveTimeText, memoText, parAttentionText, signText, parNotiText, parReadText, teaReadText,
                    dirPosnameText, dirReadText, prnReadText, noRestText;
            ImageView sickImage, parNotiImage, teaNotiImage, dirNotiImage, prnNotiImage, enterImage;
            LinearLayout photoLayout, photoContainer;

            HealthViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                placeLayout = view.findViewById(R.id.linear_place);
                bodyPartsLayout = view.findViewById(R.id.linear_bodyparts);
                injuryStatusLayout = view.findViewById(R.id.linear_injury_status);
                temperatureLayout = view.findViewById(R.id.linear_temperture);
                notiLayout = view.findViewById(R.id.linear_noti);
                memoLayout = view.findViewById(R.id.linear_memo);
                parNotiLayout = view.findViewById(R.id.linear_par_noti);
                teaNotiLayout = view.findViewById(R.id.linear_tea_noti);
                dirNotiLayout = view.findViewById(R.id.linear_dir_noti);
                prnNotiLayout = view.findViewById(R.id.linear_prn_noti);
                nameText = view.findViewById(R.id.tv_name);
                timeText = view.findViewById(R.id.tv_time);
                placeText = view.findViewById(R.id.tv_place);
                bodyPartsText = view.findViewById(R.id.tv_bodyparts);
                injuryStatusText = view.findViewById(R.id.tv_injury_status);
                msymptomText = view.findViewById(R.id.tv_msymptom);
                temperatureText = view.findViewById(R.id.tv_temperture);
                leaveTimeText = view.findViewById(R.id.tv_leavetime);
                memoText = view.findViewById(R.id.tv_memo);
                parAttentionText = view.findViewById(R.id.tv_par_attention);
                signText = view.findViewById(R.id.tv_sign);
                parNotiText = view.findViewById(R.id.tv_par_noti);
                parReadText = view.findViewById(R.id.tv_par_read);
                teaReadText = view.findViewById(R.id.tv_tea_read);
                dirPosnameText = view.findViewById(R.id.tv_dir_posname);
                dirReadText = view.findViewById(R.id.tv_dir_read);
                prnReadText = view.findViewById(R.id.tv_prn_read);
                noRestText = view.findViewById(R.id.tv_no_rest);
                sickImage = view.findViewById(R.id.img_sick);
                parNotiImage = view.findViewById(R.id.img_par_noti);
                teaNotiImage = view.findViewById(R.id.img_tea_noti);
                dirNotiImage = view.findViewById(R.id.img_dir_noti);
                prnNotiImage = view.findViewById(R.id.img_prn_noti);
                enterImage = view.findViewById(R.id.img_enter);
                photoLayout = view.findViewById(R.id.linear_photo_layout);
                photoContainer = view.findViewById(R.id.linear_photo);

                timeText.setVisibility(View.GONE);
                signText.setVisibility(View.GONE);
                parNotiText.setVisibility(View.GONE);
            }
        }
    }

}
