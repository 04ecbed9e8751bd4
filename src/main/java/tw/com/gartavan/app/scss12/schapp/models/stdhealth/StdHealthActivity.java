/*
 * Shows a school nurse's list of student health-room visits fetched from a server, split into
 * three tabs: pending, all, and resting. initialize binds the views, wires the tabs, adds the
 * toolbar fragment, attaches an empty RecordAdapter and starts a Timer that calls
 * requestHealthList every 10 seconds; onPause stops that polling and onResume restarts it. Replies
 * come back through onSuccess, which stores the JSON array in healthRecords, fills the three
 * counters and calls refreshList; refreshList filters by filterIndex and hands the subset to the
 * adapter. Ending a rest observation runs from a row's button through showLeaveTimeDialog and
 * requestRestStatus to the update_health_acc reply, which triggers a fresh list request. Static
 * helpers at the end let package code reach private views, option arrays and the filter index.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.StdHealthApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.health.HealthCommon;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRegisterActivity;

/**
 * Implements ApiCallback so StdHealthApi replies land in onSuccess/onFailure, told apart by API
 * name, and ActionListener so toolbar actions reach onCancel, onConfirm and onReset2.
 */
public class StdHealthActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag: the text after the last dot, e.g.
     * "a.b.StdHealthActivity" gives "StdHealthActivity"; with no dot, lastIndexOf gives -1, so the
     * whole name is kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private SchoolApp session;
    private AccountData accountData;
    /**
     * Shown only while a rest-status update is in flight. The tab listener checks isShowing to
     * refuse tab changes meanwhile, and onSuccess(update_health_acc) or onFailure dismisses it.
     */
    private android.app.ProgressDialog loadingDialog;
    /**
     * Null means no polling is active; onResume relies on this to decide whether to schedule a new
     * timer.
     */
    private Timer refreshTimer;

    private LinearLayout waitLayout, todayLayout, restLayout, newLayout;
    private AlleTextView waitCountText, todayCountText, restCountText, noDataText;
    private View waitIndicator, todayIndicator, restIndicator;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;

    /**
     * 0 = pending, 1 = all, 2 = resting, as read by refreshList. It starts at the field default 0,
     * so the pending filter applies until a tab is tapped.
     */
    private int filterIndex;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout;
     * setupListeners and the adapter setup dereference these fields right after.
     */
    private void bindViews() {
        waitLayout = findViewById(R.id.linear_wait);
        waitCountText = findViewById(R.id.tv_wait);
        todayLayout = findViewById(R.id.linear_today);
        todayCountText = findViewById(R.id.tv_today);
        restLayout = findViewById(R.id.linear_rest);
        restCountText = findViewById(R.id.tv_rest);
        newLayout = findViewById(R.id.linear_new);
        noDataText = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
        waitIndicator = findViewById(R.id.view_wait);
        todayIndicator = findViewById(R.id.view_today);
        restIndicator = findViewById(R.id.view_rest);

    }

    /**
     * One shared listener serves the three tabs and tells them apart by view id; the "new" button
     * gets its own listener.
     */
    private void setupListeners() {
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Safe to dereference here because initialize creates loadingDialog before
                // setupListeners runs.
                if (loadingDialog.isShowing()) {
                    return;
                }

                // First resets all three tabs to the unselected look (transparent tab, coloured
                // number on white), so the switch below only has to invert the chosen one.
                waitLayout.setBackgroundColor(Color.parseColor("#00000000"));
                todayLayout.setBackgroundColor(Color.parseColor("#00000000"));
                restLayout.setBackgroundColor(Color.parseColor("#00000000"));
                waitCountText.setTextColor(Color.parseColor("#2384f5"));
                todayCountText.setTextColor(Color.parseColor("#93c329"));
                restCountText.setTextColor(Color.parseColor("#ff6767"));
                waitCountText.setBackgroundColor(Color.WHITE);
                todayCountText.setBackgroundColor(Color.WHITE);
                restCountText.setBackgroundColor(Color.WHITE);

                waitIndicator.setVisibility(View.INVISIBLE);
                todayIndicator.setVisibility(View.INVISIBLE);
                restIndicator.setVisibility(View.INVISIBLE);

                // The chosen tab gets a white background, its number drawn white on the tab's
                // colour and its indicator shown; filterIndex is set for refreshList.
                switch (v.getId()) {
                    case R.id.linear_wait:
                        filterIndex = 0;
                        waitIndicator.setVisibility(View.VISIBLE);
                        waitLayout.setBackgroundColor(Color.WHITE);
                        waitCountText.setTextColor(Color.WHITE);
                        waitCountText.setBackgroundColor(Color.parseColor("#2384f5"));
                        break;
                    case R.id.linear_today:
                        filterIndex = 1;
                        todayIndicator.setVisibility(View.VISIBLE);
                        todayLayout.setBackgroundColor(Color.WHITE);
                        todayCountText.setTextColor(Color.WHITE);
                        todayCountText.setBackgroundColor(Color.parseColor("#93c329"));
                        break;
                    case R.id.linear_rest:
                        filterIndex = 2;
                        restIndicator.setVisibility(View.VISIBLE);
                        restLayout.setBackgroundColor(Color.WHITE);
                        restCountText.setTextColor(Color.WHITE);
                        restCountText.setBackgroundColor(Color.parseColor("#ff6767"));
                        break;
                }

                // Only re-filters the records already downloaded; no network request is made.
                refreshListStatic(StdHealthActivity.this);
            }
        };

        waitLayout.setOnClickListener(tabClickListener);
        todayLayout.setOnClickListener(tabClickListener);
        restLayout.setOnClickListener(tabClickListener);

        // Opens the registration screen; the list shows any new record after the next poll or
        // onResume.
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StdHealthActivity.this, StdRegisterActivity.class);
                startActivity(intent);
            }
        });

    }

    // 定時刷新
    private void startAutoRefresh() {
        // TimerTask.run executes on the Timer's own background thread, not the UI thread. The
        // first run is immediate, then it repeats every 10000 ms. initialize() schedules it, onPause
        // cancels it and onResume schedules a new one. A cancelled Timer cannot be scheduled again.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshHealthList(StdHealthActivity.this);
            }
        }, 0, 10000); // 開始立即執行，每 10 秒執行一次
    }

    /**
     * Exceptions are printed and swallowed, so the screen still opens if the toolbar cannot be
     * added.
     */
    private void initFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            // Toolbar style 331 when the intent carries the nurse flag set to true, otherwise 33.
            int style = getIntent().getBooleanExtra("has_web-health_auth_is_nurse", false)? 331: 33;
            String title = HealthCommon.getInstance().getHealthTitle(this, true);
            // Adds when the container is empty and replaces when a fragment is already there (e.g.
            // after recreation), so two toolbars never stack.
            if (fragment == null) {
                transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, style));
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, style));
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable dialog whose single confirm button only closes it; used by onFailure.
     */
    private void showAlert(String title, String msg) {
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm,null)
                .show();
    }

    // 取得健康紀錄列表 (getAppList)
    private void requestHealthList() {
        // Request body for getAppList; sdate and edate get the same timestamp value.
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getAppList");
            data.put("sdate", DateTools.currentTimestamp(8));
            data.put("edate", DateTools.currentTimestamp(8));
            data.put("noti_readtime", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.log(className, "data = "+data);
        // Asynchronous; the reply is handled in onSuccess under "get_health_acc". This also runs
        // on the Timer's background thread when the poll calls it.
        new StdHealthApi(this).getHealthAcc(this.session.getTargetUrlBase(), data, this.session.getAccessToken());
    }

    // 更新休息觀察狀態 (rest_status = 2)
    private void requestRestStatus(JSONObject data) {
        // The dialog stays up until onSuccess(update_health_acc) or onFailure dismisses it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // Writes into the record itself, the same JSONObject the adapter holds, so the whole row,
        // including the leave_time set by the dialog, becomes the update body and the row stays
        // changed until the next list reply replaces healthRecords.
        try {
            data.put("method","");
            data.put("rest_status", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new StdHealthApi(this).updateHealthAcc(this.session.getTargetUrlBase(), data, this.session.getAccessToken());
    }

    /**
     * Indexed by the numeric place code. Index 0 is the prompt and is never shown, because code
     * "0" hides the row; onBindViewHolder accepts codes 1–11 here, and 99 is handled apart as
     * "other".
     */
    private final String[] placeOptions =  { "請選擇地點", "操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心","廁所", "校外", "其他"};
    /**
     * Each array matches one flag string of the record: position i is selected when character i is
     * '1' (hsymptom here, asymptom for woundOptions, bodyparts and msymptom below), so a flag
     * string may not be longer than its array.
     */
    private final String[] symptomOptions= { "發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
    private final String[] woundOptions = { "擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他" };
    /**
     * Indexes 1, 10 and 12 get a left/right/both suffix from eye_memo, hand_memo and foot_memo in
     * onBindViewHolder.
     */
    private final String[] bodyPartOptions = { "頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸", "腹", "背", "肩", "上肢", "腰", "下肢","臀部", "會陰部" };
    /**
     * Index 3 is the rest-observation entry, which onBindViewHolder follows with the duration
     * taken from mins.
     */
    private final String[] treatmentOptions = { "傷科處理", "冰敷", "熱敷", "休息觀察","通知家長", "家長帶回", "校方送醫","衛生教育","處理其他"};
    private final String[] durationOptions = { "請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘", "1小時", "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"};

    /**
     * Empty starting value for the concatenation loops in onBindViewHolder.
     */
    private final String blankText = "";
    /**
     * Starts empty so refreshList yields no rows before the first reply; it is replaced whole, and
     * only by a non-empty get_health_acc result.
     */
    private JSONArray healthRecords = new JSONArray();

    public StdHealthActivity() {

    }

    /**
     * setContentView must come before initialize, since bindViews looks up views in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.activity_std_health);
        initialize();
    }

    /**
     * Order matters: loadingDialog must exist before tab clicks can read it, and the adapter must
     * be attached before startAutoRefresh, whose first run is immediate and whose reply calls
     * refreshList. On first launch both that run and onResume send a request.
     */
    private void initialize() {
        this.session = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new android.app.ProgressDialog(this);

        bindViews();
        setupListeners();
        initFragment();

        // Empty list, so the RecyclerView shows nothing until the first reply.
        adapter = new RecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        startAutoRefresh();
    }

    // 醫囑提醒 Dialog
    private void showNoteDialog(String title, String content) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dView = inflater.inflate(R.layout.activity_std_record_dialog, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setView(dView);

        AlleTextView titleDialog = dView.findViewById(R.id.title);
        AlleTextView contextDialog = dView.findViewById(R.id.context);
        AlleTextView enter = dView.findViewById(R.id.enterBtn);
        // Created before the button is wired so the click listener can capture the final
        // AlertDialog and dismiss it.
        final AlertDialog alert = dialog.create();

        titleDialog.setText(title);
        contextDialog.setText(content);

        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    // 結束休息觀察 Dialog，確定後以所選離開時間送出更新
    private void showLeaveTimeDialog(final JSONObject row) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dView = inflater.inflate(R.layout.dialog_std_health_rest, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);

        dialog.setView(dView);
        final AlertDialog alert = dialog.create();

        AlleTextView tvContent = dView.findViewById(R.id.tv_content);
        final android.widget.TimePicker timePicker = dView.findViewById(R.id.timePicker);
        AlleTextView cancel = dView.findViewById(R.id.cancelBtn);
        AlleTextView confirm = dView.findViewById(R.id.confirmBtn);

        // The name lookup uses idno here; when no student matches, an empty StudentInfo stands in
        // so getName can still be called.
        String pid = row.optString("idno");
        String rawLeaveTime = row.optString("leave_time");
        // A blank leave_time falls back to the current 12-character timestamp, because the
        // substring(8,12) calls below need at least 12 characters.
        final String leaveTime = StringUtil.isBlank(rawLeaveTime) ? DateTools.currentTimestamp(12) : rawLeaveTime;

        StudentInfo student = StudentStore.getInstance(this).findByCardId(pid);
        student = student == null ? new StudentInfo() : student;
        tvContent.setText(String.format("確定以下列離開時間結束學生 %s的休息觀察狀態？", student.getName()));
        // parseInt accepts the zero-padded pairs, e.g. "09" becomes 9.
        timePicker.setCurrentHour(Integer.parseInt(leaveTime.substring(8,10)));
        timePicker.setCurrentMinute(Integer.parseInt(leaveTime.substring(10,12)));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pads to two digits, 9 becomes "09". The new leave_time is the first 8 characters
                // of the old value followed by HHmm, so it is always 12 characters and anything
                // past position 12 is dropped.
                String hour = String.format("%02d", timePicker.getCurrentHour());
                String mins = String.format("%02d", timePicker.getCurrentMinute());
                try {
                    row.put("leave_time", leaveTime.substring(0, 8).concat(hour).concat(mins));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // requestRestStatus shows the loading dialog and sends the mutated row; the picker
                // dialog closes right after.
                submitRestStatus(StdHealthActivity.this, row);
                alert.dismiss();
            }
        });

        alert.show();
    }

    // 健康列表 Adapter
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public RecordAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Keeps the given list reference and rebinds every visible row.
         */
        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        /**
         * Looks up every child view once per holder. Time, sign and parent-notify text are hidden
         * here, and onBindViewHolder never changes their visibility.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout, placeLayout, bodyPartsLayout, injuryLayout, temperatureLayout, notiLayout,
                    memoLayout, parNotiLayout, teaNotiLayout, dirNotiLayout, prnNotiLayout;
            AlleTextView nameText, timeText, placeText, bodyPartsText, injuryText, msymptomText,
                    temperatureText, leaveTimeText, memoText, parAttentionText, signText, parNotiText,
                    parReadText, teaReadText, dirPosnameText, dirReadText,prnReadText,noRestText;
            ImageView sickImage, parNotiImage, teaNotiImage, dirNotiImage, prnNotiImage, enterImage;
            LinearLayout photoWrapLayout,photoLayout;

            RecordViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                injuryLayout = itemView.findViewById(R.id.linear_injury_status);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                parNotiLayout = itemView.findViewById(R.id.linear_par_noti);
                teaNotiLayout = itemView.findViewById(R.id.linear_tea_noti);
                dirNotiLayout = itemView.findViewById(R.id.linear_dir_noti);
                prnNotiLayout = itemView.findViewById(R.id.linear_prn_noti);

                nameText = itemView.findViewById(R.id.tv_name);
                timeText = itemView.findViewById(R.id.tv_time);
                placeText = itemView.findViewById(R.id.tv_place);
                bodyPartsText = itemView.findViewById(R.id.tv_bodyparts);
                injuryText = itemView.findViewById(R.id.tv_injury_status);
                msymptomText = itemView.findViewById(R.id.tv_msymptom);
                temperatureText = itemView.findViewById(R.id.tv_temperture);
                leaveTimeText = itemView.findViewById(R.id.tv_leavetime);
                memoText = itemView.findViewById(R.id.tv_memo);
                parAttentionText = itemView.findViewById(R.id.tv_par_attention);
                signText = itemView.findViewById(R.id.tv_sign);
                parNotiText = itemView.findViewById(R.id.tv_par_noti);
                parReadText = itemView.findViewById(R.id.tv_par_read);
                teaReadText = itemView.findViewById(R.id.tv_tea_read);
                dirPosnameText = itemView.findViewById(R.id.tv_dir_posname);
                dirReadText = itemView.findViewById(R.id.tv_dir_read);
                prnReadText = itemView.findViewById(R.id.tv_prn_read);
                noRestText = itemView.findViewById(R.id.tv_no_rest);

                sickImage = itemView.findViewById(R.id.img_sick);
                parNotiImage = itemView.findViewById(R.id.img_par_noti);
                teaNotiImage = itemView.findViewById(R.id.img_tea_noti);
                dirNotiImage = itemView.findViewById(R.id.img_dir_noti);
                prnNotiImage = itemView.findViewById(R.id.img_prn_noti);
                enterImage = itemView.findViewById(R.id.img_enter);

                photoWrapLayout = itemView.findViewById(R.id.linear_photo_layout);
                photoLayout = itemView.findViewById(R.id.linear_photo);

                timeText.setVisibility(View.GONE);
                signText.setVisibility(View.GONE);
                parNotiText.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_std_health, parent, false);
            return new RecordViewHolder(view);
        }

        /**
         * Reads each field with optString/optInt, so missing keys become "" or the given default.
         * Every optional section is set in both branches because holders are recycled and would
         * otherwise keep a previous row's state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder viewHolder = (RecordViewHolder) holder;

            final JSONObject row = items.get(position);
            int id = row.optInt("id");
            String stdyear = row.optString("stdyear");
            String stdclassno = row.optString("stdclassno");
            String stdno = row.optString("stdno");
            String pid = row.optString("pid");
            String registrationTime = row.optString("reg_dates");
            // An empty place is treated as code "0", meaning no place shown.
            String place = row.optString("place").equals("")? "0" : row.optString("place");
            // A memo "x" becomes "(x)" and is appended after the place name.
            String placeMemo = "".equals(row.optString("place_memo")) ? blankText : String.format("(%s)", row.optString("place_memo"));
            String rawBodyParts = row.optString("bodyparts");
            String rawHSymptom = row.optString("hsymptom");
            String rawASymptom = row.optString("asymptom");
            String rawMSymptom = row.optString("msymptom");
            String temperature = row.optString("heat");
            String leaveTime = row.optString("leave_time");
            String memo = row.optString("memos");
            // The four notification flags default to "0" when absent, which hides their sections
            // below.
            String parNoti = row.optString("par_noti", "0");
            String parNotiTime = row.optString("par_notitime");
            String parReadTime = row.optString("par_readtime");
            String parSigntime = row.optString("par_signtime");
            String parNotiReadTime = row.optString("par_noti_readtime");

            String teaNoti = row.optString("tea_noti", "0");
            String teaNotiTime = row.optString("tea_notitime");
            String teaReadTime = row.optString("tea_readtime");
            String teaSigntime = row.optString("tea_signtime");
            String teaNotiReadTime = row.optString("tea_noti_readtime");


            String dirNoti = row.optString("dir_noti", "0");
            String dirNotiTime = row.optString("dir_notitime");
            String dirReadTime = row.optString("dir_readtime");
            String dirNotiReadTime = row.optString("dir_noti_readtime");

            String prnNoti = row.optString("prn_noti", "0");
            String prnNotiTime = row.optString("prn_notitime");
            String prnReadTime = row.optString("prn_readtime");
            String prnNotiReadTime = row.optString("prn_noti_readtime");

            String history = row.optString("history");
            String status = row.optString("status");
            // Two characters: the first for left, the second for right; "10" is left, "01" right,
            // "11" both, and any other value, including the default "00", adds nothing.
            String rawEyeMemo = row.optString("eye_memo", "00");
            String rawHandMemo = row.optString("hand_memo", "00");
            String rawFootMemo = row.optString("foot_memo", "00");
            String restStatus = row.optString("rest_status", "0");
            String parAttention = row.optString("par_attention");
            String photoPaths = row.optString("photo_paths");
            // 0 when absent; only used after the rest-observation treatment.
            int mins = row.optInt("mins");

            // The class key is stdyear and stdclassno joined, looked up in CourseCache for the
            // display name.
            String classCode = stdyear.concat(stdclassno);
            String className = CourseCache.getInstance(StdHealthActivity.this).getClassName(classCode);

            StudentInfo student = StudentStore.getInstance(StdHealthActivity.this).findByCardId(pid);
            student = student == null ? new StudentInfo() : student;
            viewHolder.nameText.setText(String.format("%s %s號 %s", className, stdno, student.getName()));   // 班級 學號 姓名
            // The sick icon appears only when history is non-blank.
            if (StringUtil.isBlank(history)) {
                viewHolder.sickImage.setVisibility(View.GONE);
            } else {
                viewHolder.sickImage.setVisibility(View.VISIBLE);
            }

            // Set even though timeText was hidden in the holder's constructor.
            viewHolder.timeText.setText(DateTools.formatPattern(registrationTime, true,"yyyy-MM-dd(E)HH:mm"));

            // 地點
            if (!StringUtil.isBlank(place) && !place.equals("0")) {
                // Code "99" shows the "other" label plus the memo; every other code indexes
                // placeOptions.
                if (place.equals("99")) {
                    viewHolder.placeLayout.setVisibility(View.VISIBLE);
                    viewHolder.placeText.setText("其他"+placeMemo);
                } else {
                    viewHolder.placeLayout.setVisibility(View.VISIBLE);
                    viewHolder.placeText.setText(placeOptions[Integer.parseInt(place)] + placeMemo);
                }
            } else {
                viewHolder.placeLayout.setVisibility(View.GONE);
            }

            // 受傷部位
            String bodyParts = blankText;
            // Each '1' appends "、" and the part name. E.g. "01000000001" with eye_memo "10" gives
            // "、眼(左眼)、上肢", shown as "眼(左眼)、上肢".
            for (int i = 0; i < rawBodyParts.length(); i++) {
                if (rawBodyParts.charAt(i) == '1') {
                    bodyParts = bodyParts.concat(String.format("、%s", bodyPartOptions[i]));
                    switch (i) {
                        case 1:
                            if (rawEyeMemo.equals("10")) {
                                bodyParts = bodyParts.concat("(左眼)");
                            } else if (rawEyeMemo.equals("01")) {
                                bodyParts = bodyParts.concat("(右眼)");
                            } else if (rawEyeMemo.equals("11")) {
                                bodyParts = bodyParts.concat("(雙眼)");
                            }
                            break;
                        case 10:
                            if (rawHandMemo.equals("10")) {
                                bodyParts = bodyParts.concat("(左上肢)");
                            } else if (rawHandMemo.equals("01")) {
                                bodyParts = bodyParts.concat("(右上肢)");
                            } else if (rawHandMemo.equals("11")) {
                                bodyParts = bodyParts.concat("(雙上肢)");
                            }
                            break;
                        case 12:
                            if (rawFootMemo.equals("10")) {
                                bodyParts = bodyParts.concat("(左下肢)");
                            } else if (rawFootMemo.equals("01")) {
                                bodyParts = bodyParts.concat("(右下肢)");
                            } else if (rawFootMemo.equals("11")) {
                                bodyParts = bodyParts.concat("(雙下肢)");
                            }
                            break;
                    }
                }
            }
            // substring(1) drops the leading "、" left by the loop.
            if (StringUtil.isBlank(bodyParts)) {
                viewHolder.bodyPartsLayout.setVisibility(View.GONE);
            } else {
                viewHolder.bodyPartsLayout.setVisibility(View.VISIBLE);
                viewHolder.bodyPartsText.setText(bodyParts.substring(1));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    viewHolder.bodyPartsText.isSingleLine();
                }
            }

            // 傷害情況
            String injuryStatus = blankText;
            // hsymptom flags index symptomOptions and asymptom flags index woundOptions; both feed
            // one combined string.
            for (int i = 0; i < rawHSymptom.length(); i++) {
                if (rawHSymptom.charAt(i) == '1') {
                    injuryStatus = injuryStatus.concat(String.format("、%s", symptomOptions[i]));
                }
            }
            for (int i = 0; i < rawASymptom.length(); i++) {
                if (rawASymptom.charAt(i) == '1') {
                    injuryStatus = injuryStatus.concat(String.format("、%s", woundOptions[i]));
                }
            }
            if (StringUtil.isBlank(injuryStatus)) {
                viewHolder.injuryLayout.setVisibility(View.GONE);
            } else {
                viewHolder.injuryLayout.setVisibility(View.VISIBLE);
                viewHolder.injuryText.setText(injuryStatus.substring(1));
            }

            // 處置
            String msymtom = blankText;
            // Index 3 is followed by the duration: mins 90 gives "1小時30分鐘", 120 gives "2小時", 45
            // gives "45分鐘". So flags "0001" with mins 90 display "休息觀察1小時30分鐘".
            for (int i = 0; i < rawMSymptom.length(); i++) {
                if (rawMSymptom.charAt(i) == '1') {
                    msymtom = msymtom.concat(String.format("、%s", treatmentOptions[i]));
                    if (i == 3) {
                        if (mins >= 60) {
                            int min = mins % 60;
                            if (min == 0)
                                msymtom = msymtom.concat(String.format("%s小時", mins / 60));
                            else
                                msymtom = msymtom.concat(String.format("%s小時%s分鐘", mins / 60, min));
                        } else {
                            msymtom = msymtom.concat(String.valueOf(mins) + "分鐘");
                        }
                    }
                }
            }
            // Here the text view itself is hidden; this section has no wrapping layout.
            if (StringUtil.isBlank(msymtom)) {
                viewHolder.msymptomText.setVisibility(View.GONE);
            } else {
                viewHolder.msymptomText.setVisibility(View.VISIBLE);
                viewHolder.msymptomText.setText(msymtom.substring(1));
            }


            // 體溫
            if (!StringUtil.isBlank(temperature) && (int) Float.parseFloat(temperature) != 0) {
                viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                viewHolder.temperatureText.setText(String.format("體溫%s度", temperature));
            } else {
                viewHolder.temperatureLayout.setVisibility(View.GONE);
            }

            // 離開時間
            if (!StringUtil.isBlank(leaveTime) && !leaveTime.startsWith("0000", 8)) {
                viewHolder.leaveTimeText.setVisibility(View.VISIBLE);
                if (msymtom.contains("家長帶回")) {
                    viewHolder.leaveTimeText.setText(DateTools.formatPattern(leaveTime, true,"於 HH:mm 由家長帶回"));
                } else {
                    viewHolder.leaveTimeText.setText(DateTools.formatPattern(leaveTime, true,"於 HH:mm 離開保健室"));
                }
            } else {
                viewHolder.leaveTimeText.setVisibility(View.GONE);
            }

            // 休息觀察
            if (restStatus.equals("1")) {
                viewHolder.noRestText.setVisibility(View.VISIBLE);
                viewHolder.noRestText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // row is the same object the adapter holds, so the dialog's edits change
                        // this record in place.
                        StdHealthActivity.openLeaveTimeDialog(StdHealthActivity.this, row);
                    }
                });
            } else {
                viewHolder.noRestText.setVisibility(View.GONE);
            }

            // 備註
            if (StringUtil.isBlank(memo)) {
                viewHolder.memoLayout.setVisibility(View.GONE);
                viewHolder.memoText.setVisibility(View.GONE);
            } else {
                viewHolder.memoLayout.setVisibility(View.VISIBLE);
                viewHolder.memoText.setVisibility(View.VISIBLE);
                viewHolder.memoText.setText(memo);
            }

            // 注意標記
            if (parAttention.equals("1")) {
                // The highlight colour must be reset to white in the else branch, since recycled
                // holders keep their background.
                viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                viewHolder.parAttentionText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemLayout.setBackgroundColor(Color.WHITE);
                viewHolder.parAttentionText.setVisibility(View.GONE);
            }


            // 待結案時隱藏通知欄
            if (status.equals("0")) {
                // Pending records (status "0") hide the whole notification area.
                viewHolder.notiLayout.setVisibility(View.GONE);
            } else {
                viewHolder.notiLayout.setVisibility(View.VISIBLE);
            }

            // 通知家長
            if (parNoti.equals("1")) {
                viewHolder.parNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.parNotiLayout.setVisibility(View.GONE);
            }

            // 通知家長 鈴鐺
            if (StringUtil.isBlank(parNotiTime)) {
                // The bell icon depends only on whether a notify time exists, separately from
                // whether the section is visible.
                viewHolder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            // 通知家長 文字
            if (StringUtil.isBlank(parReadTime)&&StringUtil.isBlank(parNotiReadTime)) {
                viewHolder.parReadText.setText("未讀");
            } else if (!StringUtil.isBlank(parSigntime)) {
                viewHolder.parReadText.setText("已簽");
            } else {
                viewHolder.parReadText.setText("已讀");
            }

            // 通知導師
            if (teaNoti.equals("1")) {
                viewHolder.teaNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.teaNotiLayout.setVisibility(View.GONE);
            }

            // 通知導師 鈴鐺
            if (StringUtil.isBlank(teaNotiTime)) {
                viewHolder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }


            // 通知導師 文字
            if (StringUtil.isBlank(teaReadTime)&&StringUtil.isBlank(teaNotiReadTime)) {
                viewHolder.teaReadText.setText("未讀");
            } else if (!StringUtil.isBlank(teaSigntime)) {
                viewHolder.teaReadText.setText("已簽");
            } else {
                viewHolder.teaReadText.setText("已讀");
            }

            // 通知主任
            viewHolder.dirPosnameText.setText(HealthCommon.getDirectorTitle(StdHealthActivity.this));
            if (dirNoti.equals("1")) {
                viewHolder.dirNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dirNotiLayout.setVisibility(View.GONE);
            }

            // 通知主任 鈴鐺
            if (StringUtil.isBlank(dirNotiTime)) {
                viewHolder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            // 通知主任 文字
            if (StringUtil.isBlank(dirReadTime)&&StringUtil.isBlank(dirNotiReadTime)) {
                viewHolder.dirReadText.setText("未讀");
            } else {
                viewHolder.dirReadText.setText("已讀");
            }

            // prn 通知
            if (prnNoti.equals("1")) {
                viewHolder.prnNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.prnNotiLayout.setVisibility(View.GONE);
            }

            // prn 通知 鈴鐺
            if (StringUtil.isBlank(prnNotiTime)) {
                viewHolder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            // prn 通知 文字
            if (StringUtil.isBlank(prnReadTime)&&StringUtil.isBlank(prnNotiReadTime)) {
                viewHolder.prnReadText.setText("未讀");
            } else {
                viewHolder.prnReadText.setText("已讀");
            }

            // photo_paths is a comma-separated list. Each path gets its own inflated view, and
            // removeAllViews first keeps rebinding from stacking photos from earlier rows.
            if (StringUtil.isBlank(photoPaths)) {
                viewHolder.photoWrapLayout.setVisibility(View.GONE);
            } else {
                viewHolder.photoWrapLayout.setVisibility(View.VISIBLE);
                viewHolder.photoLayout.removeAllViews();

                String [] photos = photoPaths.split(",");
                for (String photo : photos) {
                    // Inflated without a parent; addView below attaches it.
                    View v = inflater.inflate(R.layout.item_photo, null);

                    HealthCommon.loadPhoto(StdHealthActivity.this, v, photo);

                    viewHolder.photoLayout.addView(v);
                }
            }

            // The whole card opens StdReplyActivity with the numeric id and the full row as a JSON
            // string.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StdHealthActivity.this, StdReplyActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("object", row.toString());
                    startActivity(intent);
                }
            });

            // The memo dialog title is built from the registration time; the content is the memo
            // prefixed with "請注意：".
            viewHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = DateTools.formatPattern(registrationTime, true,"yyyy-MM-dd(E) HH:mm 醫囑小叮嚀");
                    openNoteDialog(StdHealthActivity.this, title, String.format("請注意：%s", memo));
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }
    }

    // 過濾顯示項目
    private void refreshList() {
        // Builds a new list each call: pending keeps status "0", all keeps every record, resting
        // needs status "1" and rest_status "1". Any other filterIndex gives an empty list.
        List<JSONObject> filteredList = new ArrayList<>();
        for (int i = 0; i < healthRecords.length(); i++) {
            JSONObject record = healthRecords.optJSONObject(i);
            String status = record.optString("status");
            String restStatus = record.optString("rest_status");

            switch (filterIndex) {
                case 0: // 待結案 waitLayout
                    if (status.equals("0")) filteredList.add(record);
                    break;
                case 1: // 總人次 todayLayout
                    filteredList.add(record);
                    break;
                case 2: // 休息觀察 restLayout
                    if (status.equals("1") && restStatus.equals("1")) filteredList.add(record);
                    break;
            }
        }
        adapter.updateItems(filteredList);
    }

    /**
     * Static entry points for package code that forward to the instance's private methods and add
     * no logic.
     */
    static void submitRestStatus(StdHealthActivity activity, JSONObject row) {
        activity.requestRestStatus(row);
    }

    static void refreshHealthList(StdHealthActivity activity) {
        activity.requestHealthList();
    }

    static void refreshListStatic(StdHealthActivity activity) {
        activity.refreshList();
    }

    static void openLeaveTimeDialog(StdHealthActivity activity, JSONObject row) {
        activity.showLeaveTimeDialog(row);
    }

    static void openNoteDialog(StdHealthActivity activity, String title, String content) {
        activity.showNoteDialog(title, content);
    }

    /**
     * View getters return null until bindViews has run in initialize.
     */
    static LinearLayout getWaitLayout(StdHealthActivity activity) {
        return activity.waitLayout;
    }

    static LinearLayout getTodayLayout(StdHealthActivity activity) {
        return activity.todayLayout;
    }

    static LinearLayout getRestLayout(StdHealthActivity activity) {
        return activity.restLayout;
    }

    static android.app.ProgressDialog getProgressDialog(StdHealthActivity activity) {
        return activity.loadingDialog;
    }

    /**
     * These return the arrays themselves, not copies, so writes by a caller change what this
     * screen displays.
     */
    static String[] getWoundOptions(StdHealthActivity activity) {
        return activity.woundOptions;
    }

    static String[] getBodyPartOptions(StdHealthActivity activity) {
        return activity.bodyPartOptions;
    }

    static String[] getSymptomOptions(StdHealthActivity activity) {
        return activity.symptomOptions;
    }

    static String[] getTreatmentOptions(StdHealthActivity activity) {
        return activity.treatmentOptions;
    }

    static String[] getPlaceOptions(StdHealthActivity activity) {
        return activity.placeOptions;
    }

    /*
   界面資訊調用
    */
    static AlleTextView getWaitCountText(StdHealthActivity activity) {
        return activity.waitCountText;
    }

    static AlleTextView getTodayCountText(StdHealthActivity activity) {
        return activity.todayCountText;
    }

    static AlleTextView getRestCountText(StdHealthActivity activity) {
        return activity.restCountText;
    }

    static View getWaitIndicator(StdHealthActivity activity) {
        return activity.waitIndicator;
    }

    static View getTodayIndicator(StdHealthActivity activity) {
        return activity.todayIndicator;
    }

    static View getRestIndicator(StdHealthActivity activity) {
        return activity.restIndicator;
    }

    // 過濾顯示項目
    static void setFilterIndex(StdHealthActivity activity, int filterIndex) {
        activity.filterIndex = filterIndex;
    }

    /**
     * Requests at once, then restarts polling if onPause stopped it. The new timer's first run is
     * also immediate, so a resume after a pause sends two requests back to back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestHealthList();
        if (refreshTimer == null) {
            startAutoRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Toolbar actions: cancel closes this screen, confirm opens the statistics screen, and reset2
     * opens HealthActivity with the nurse flag set.
     */
    @Override
    public void onCancel() { finish(); }

    @Override
    public void onConfirm() { startActivity(new Intent(this, StdHealthStatActivity.class)); }

    @Override
    public void onReset2() {
        Intent intent = new Intent(this, HealthActivity.class);
        intent.putExtra("has_web-health_auth_is_nurse", true);
        startActivity(intent);
    }

    @Override
    public void onFailure(JSONObject obj, String ApiName) {
        try {
            loadingDialog.dismiss();
            String msg = obj.has("message")? obj.getString("message"): getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(R.string.error), msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String ApiName, JSONObject obj) {
        AppLog.log(className, "ApiName = "+ApiName+" para = "+result);
        switch (ApiName) {
            case "get_health_acc":
                if (result.length()>0) {
                    noDataText.setVisibility(View.GONE);
                    waitCountText.setText(obj.optString("waitcount"));
                    todayCountText.setText(obj.optString("totalcount"));
                    restCountText.setText(obj.optString("restcount"));
                    healthRecords = result;
                    refreshList();
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;

            case "update_health_acc":
                loadingDialog.dismiss();
                requestHealthList();
                break;
        }
    }
}
