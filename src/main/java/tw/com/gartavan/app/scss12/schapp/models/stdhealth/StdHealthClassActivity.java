/*
 * Shows one class's health-room visit records for a chosen day and lets a teacher mark them read
 * and signed. On creation it reads the class id from the launching intent, sets up a toolbar and a
 * date bar, fills the class and teacher header, and requests today's records; a new date arriving
 * through onKeyInput repeats that request. StdHealthApi reports back through onSuccess or
 * onFailure, which both dismiss the shared loading dialog. A "get_health_acc" reply updates the
 * two counters and passes the array to fillList, which, for a teacher, sends a read mark for each
 * unread record and then refreshes the adapter. The inner adapter turns each JSON record's flag
 * strings and timestamps into row text, and its sign button sends a teacher-sign update through
 * the same markAsRead request.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import app.api.StdHealthApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.health.HealthCommon;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StdHealthClassActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {
    /**
     * Simple class name for log lines: the text after the last dot of the runtime class name, so
     * "a.b.StdHealthClassActivity" becomes "StdHealthClassActivity"; with no dot, lastIndexOf
     * gives -1 and substring(0) keeps the whole name.
     */
    private final String TAG = this.getClass().getName().substring(1 + this.getClass().getName().lastIndexOf("."));

    private SchoolApp session;
    /**
     * Set from the "classid" intent extra and may be null if the extra is absent; the header
     * lookup and the pids of every list request are built from it.
     */
    private String classId;
    /**
     * Shown by loadStatistics and dismissed at the top of onSuccess (whatever the api name) and in
     * onFailure.
     */
    private ProgressDialog loadingDialog;
    private AlleTextView classNameView;
    private AlleTextView teacherNameView;
    private AlleTextView injureCountView;
    private AlleTextView totalCountView;
    private AlleTextView noDataView;
    private RecyclerView recyclerView;
    private HealthAdapter adapter;
    /**
     * Supplies the identity, name and position name sent with every read or sign request.
     */
    private AccountData accountData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_std_health_class);
        // Runs after setContentView because bindViews and the fragment setup look up views in this
        // layout.
        initialize();
    }

    private void readClassId() {
        classId = getIntent().getStringExtra("classid");
    }

    /**
     * Order matters: classId must be read before the header lookup and the first request; views
     * must be bound before the header text is set; the adapter is attached before loadStatistics,
     * so fillList always finds it set.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        readClassId();
        bindViews();
        setupTopFragment();
        setupDateBar();

        BaseClassInfo data = HealthCommon.findStudentRecord(this, classId);
        // The header keeps its layout text when the lookup returns something equal to a
        // default-constructed BaseClassInfo.
        if (!data.equals(new BaseClassInfo())) {
            classNameView.setText(data.getClassName());
            teacherNameView.setText(String.format("導師：%s", data.getTeacherName()));
        }
        adapter = new HealthAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Uses the same currentTimestamp(8) expression as the date bar's initial date, so the
        // first list matches the date shown.
        loadStatistics(DateTools.currentTimestamp(8));
    }

    /**
     * Opens a cancelable dialog with a custom layout; the second parameter is the body text, not
     * an Android Context.
     */
    private void showRecordDialog(String title, String context) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogLayout);

        AlleTextView titleView = dialogLayout.findViewById(com.youth.banner.R.id.title);
        AlleTextView contextView = dialogLayout.findViewById(R.id.context);
        AlleTextView enterBtn = dialogLayout.findViewById(R.id.enterBtn);
        // The dialog is built before the button listener so the anonymous listener can capture it
        // and dismiss it.
        AlertDialog dialog = builder.create();

        titleView.setText(title);
        contextView.setText(context);

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Copies every element into a new list that replaces the adapter's list. For a teacher, each
     * record with a blank tea_readtime triggers its own "teacher_read" request, so ten unread
     * records send ten requests. The rows still show the data as received.
     */
    private void fillList(JSONArray list) {
        List<JSONObject> acc_list = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            int id = object.optInt("id");
            String teaReadTime = object.optString("tea_readtime");
            if (HealthCommon.isTeacher(StdHealthClassActivity.this) && StringUtil.isBlank(teaReadTime)) {
                markAsRead(id, "teacher_read");
            }
            acc_list.add(list.optJSONObject(i));
        }
        adapter.updateItems(acc_list);
    }


    /**
     * Adds a date bar when the container is empty and replaces the existing one otherwise, as when
     * the fragment manager has restored one. This activity is passed to the fragment, and a date
     * picked there reaches onKeyInput.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existingFragment = fm.findFragmentById(R.id.modelDatePickerLayout);

        if (existingFragment == null) {
            ft.add(R.id.modelDatePickerLayout,
                    new DateBarFragment(this,
                            DateTools.currentTimestamp(8), "#FAFAFA", "2", true));
            ft.commit();

        } else {
            ft.replace(R.id.modelDatePickerLayout,
                    new DateBarFragment(this,
                            DateTools.currentTimestamp(8), "#FAFAFA", "2", true));
            ft.commit();
        }
    }


    private void bindViews() {
        classNameView = this.findViewById(R.id.tv_std_classname);
        teacherNameView = this.findViewById(R.id.tv_std_teaname);
        injureCountView = this.findViewById(R.id.tv_injure_count);
        totalCountView = this.findViewById(R.id.tv_total_count);
        noDataView = this.findViewById(R.id.noData);
        recyclerView = this.findViewById(R.id.recyclerView);
    }

    /**
     * Same add-or-replace pattern for the toolbar. Any exception is printed and swallowed, so the
     * screen still opens without a toolbar.
     */
    private void setupTopFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment existingFragment = fm.findFragmentById(R.id.modeltopLayout);
            String title = HealthCommon.getInstance().getHealthTitle(this, true);

            if (existingFragment == null) {
                ft.add(R.id.modeltopLayout,
                        ToolbarFragment.newInstance(title, 332));
                ft.commit();

            } else {
                ft.replace(R.id.modeltopLayout,
                        ToolbarFragment.newInstance(title, 332));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable, so only the confirm button closes it; a null listener on a dialog button
     * still dismisses the dialog.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onKeyInput(String date) {
        // A date from the date bar reloads the list for that single day.
        loadStatistics(date);
    }

    @Override
    public void onConfirm() {
        // Opens the statistics screen; this activity stays on the back stack.
        startActivity(new Intent(StdHealthClassActivity.this, StdHealthStatActivity.class));
    }

    @Override
    public void onCancel() {
        // Closes this screen and returns to the previous one.
        finish();
    }

    @Override
    public void onReset2() {
        // Opens the student list screen.
        startActivity(new Intent(StdHealthClassActivity.this, StdListActivity.class));
    }


    /**
     * Shows the loading dialog, then requests records for one day: sdate and edate are both the
     * given date, and pids lists the class's students. If a put throws, the error is printed and
     * the request is still sent with the fields set so far.
     */
    private void loadStatistics(String date) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getAppList");
            para.put("sdate", date);
            para.put("edate", date);
            para.put("pids", HealthCommon.buildIdNoArray(this, classId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        new StdHealthApi(this).getHealthAcc(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Sends a read-type update for one record. type is "teacher_read" from fillList or
     * "teacher_sign" from the sign button. No loading dialog is shown; onSuccess only acts on
     * "get_health_acc", so any other api name is just logged.
     */
    private void markAsRead(int id, String type) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "read");
            para.put("id", id);
            para.put("idno", accountData.getIdentity());
            para.put("type", type);
            para.put("name", accountData.getName());
            para.put("_posname", accountData.getPosname());
        } catch (Exception e) {
            e.printStackTrace();
        }
        new StdHealthApi(this).updateHealthAcc(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onSuccess(JSONArray para, String api, JSONObject extra) {
        // Logs the full reply payload, including the record array.
        AppLog.log(TAG, "ApiName = " + api + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();

        switch (api) {
            case "get_health_acc":
                // Counts are shown as sent, with "0" when a key is missing.
                String stdcount = extra.optString("stdcount", "0");
                String totalcount = extra.optString("totalcount", "0");
                injureCountView.setText(stdcount);
                totalCountView.setText(totalcount);
                // An empty array shows the no-data label. fillList still runs, so rows from an
                // earlier date are cleared.
                if (para.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
                fillList(para);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String api) {
        try {
            loadingDialog.dismiss();

            // Falls back to the generic error string when the reply has no "message".
            String message = response.has("message")
                    ? response.getString("message")
                    : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon, so "E01:Token expired" becomes
            // "Token expired"; with no colon, indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders one JSON record per row with a single view type. updateItems swaps in a whole new
     * list and redraws every row.
     */
    public class HealthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        /**
         * Replaced by reference in updateItems; the activity keeps no other handle on it.
         */
        private List<JSONObject> items;


        public HealthAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void updateItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches every row view once per holder. The time text, notification layout, enter image
         * and no-rest text are hidden here; binding sets the time text but never makes these four
         * visible again.
         */
        class HealthViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, placeLayout, bodyPartsLayout, injuryStatusLayout,
                    temperatureLayout, notiLayout, memoLayout, photoLayout, photoContainer;
            ImageView enterImage, sickImage, parNotiImage, teaNotiImage, dirNotiImage, prnNotiImage;
            AlleTextView nameText, timeText, placeText, bodyPartsText, injuryStatusText, msymptomText, temperatureText,
                    leaveTimeText, memoText, parAttentionText, signText,
                    parNotiText, parReadText, teaReadText, dirPosnameText, dirReadText,
                    prnReadText, noRestText;

            HealthViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                injuryStatusLayout = itemView.findViewById(R.id.linear_injury_status);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                nameText = itemView.findViewById(R.id.tv_name);
                timeText = itemView.findViewById(R.id.tv_time);
                placeText = itemView.findViewById(R.id.tv_place);
                bodyPartsText = itemView.findViewById(R.id.tv_bodyparts);
                injuryStatusText = itemView.findViewById(R.id.tv_injury_status);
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
                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photoContainer = itemView.findViewById(R.id.linear_photo);

                timeText.setVisibility(View.GONE);
                notiLayout.setVisibility(View.GONE);
                enterImage.setVisibility(View.GONE);
                noRestText.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent with attachToRoot false, so the row gets the
            // RecyclerView's layout params and the RecyclerView adds it itself.
            View item = inflater.inflate(R.layout.item_std_health, parent, false);
            return new HealthAdapter.HealthViewHolder(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            int viewType = getItemViewType(position);
            HealthViewHolder healthViewHolder = (HealthViewHolder) holder;

            int id = item.optInt("id");
            String stdyear = item.optString("stdyear");
            String stdclassno = item.optString("stdclassno");
            // The class-name key is the plain concatenation of stdyear and stdclassno.
            String classname = CourseCache.getInstance(StdHealthClassActivity.this).getClassName(stdyear + stdclassno);
            String stdno = item.optString("stdno");
            String pid = item.optString("pid");
            String reg_dates = item.optString("reg_dates");
            String place;

            // optString returns "" for a missing key. An empty place becomes "0", which the place
            // block below hides.
            if (item.optString("place").equals("")) {
                place = "0";
            } else {
                place = item.optString("place");
            }

            String bodyparts = item.optString("bodyparts");
            String hsymptom = item.optString("hsymptom");
            String asymptom = item.optString("asymptom");
            String msymptom = item.optString("msymptom");
            String heat = item.optString("heat");
            String leave_time = item.optString("leave_time");
            String memos = item.optString("memos");
            String par_notitime = item.optString("par_notitime");
            String par_readtime = item.optString("par_readtime");
            String par_signtime = item.optString("par_signtime");
            String par_noti_readtime = item.optString("par_noti_readtime");
            String tea_notitime = item.optString("tea_notitime");
            String tea_readtime = item.optString("tea_readtime");
            String tea_signtime = item.optString("tea_signtime");
            String tea_noti_readtime = item.optString("tea_noti_readtime");
            String dir_notitime = item.optString("dir_notitime");
            String dir_readtime = item.optString("dir_readtime");
            String dir_noti_readtime = item.optString("dir_noti_readtime");
            String prn_notitime = item.optString("prn_notitime");
            String prn_readtime = item.optString("prn_readtime");
            String prn_noti_readtime = item.optString("prn_noti_readtime");
            String history = item.optString("history");
            // The eye, hand and foot side codes default to "00" when missing, which matches none
            // of the side suffixes below.
            String eye_memo = item.optString("eye_memo", "00");
            String hand_memo = item.optString("hand_memo", "00");
            String foot_memo = item.optString("foot_memo", "00");
            String photo_paths = item.optString("photo_paths");
            String par_attention = item.optString("par_attention");
            // A non-empty place memo is wrapped in parentheses, so "操場" becomes "(操場)", ready to
            // follow the place name.
            String place_memo = "".equals(item.optString("place_memo")) ? ""
                    : String.format("(%s)", item.optString("place_memo"));

            // A card id not found in the student store falls back to an empty StudentInfo so
            // getName can still be called; the line reads seat number, "號", then name, e.g. "5號 "
            // plus the name.
            StudentInfo stdInfo = StudentStore.getInstance(StdHealthClassActivity.this).findByCardId(pid);
            if (stdInfo == null) stdInfo = new StudentInfo();
            String stdName = String.format("%s號 %s", stdno, stdInfo.getName());


            healthViewHolder.nameText.setText(stdName);
            // The sick icon is shown whenever the record carries any history text.
            if (StringUtil.isBlank(history)) {
                healthViewHolder.sickImage.setVisibility(View.GONE);
            } else {
                healthViewHolder.sickImage.setVisibility(View.VISIBLE);
            }

            // Set even though the holder hides this view.
            healthViewHolder.timeText.setText(DateTools.formatPattern(reg_dates, true, "yyyy-MM-dd(E)HH:mm"));
            String eyeMemo = eye_memo;
            String handMemo = hand_memo;
            String footMemo = foot_memo;

            //設定照護地點及項目
            if (StringUtil.isBlank(place) || place.equals("0")) {
                healthViewHolder.placeLayout.setVisibility(View.GONE);
            } else {
                // "99" is the "other" code and shows "其他" plus the memo; every other value must be
                // a decimal index into HealthCommon.places.
                if (place.equals("99")) {
                    healthViewHolder.placeLayout.setVisibility(View.VISIBLE);
                    healthViewHolder.placeText.setText("其他" + place_memo);
                } else {
                    healthViewHolder.placeLayout.setVisibility(View.VISIBLE);
                    healthViewHolder.placeText.setText(HealthCommon.places[Integer.parseInt(place)] + place_memo);
                }
            }
            // 部位 group
            String bodypartstrShow = "";
            // bodyparts is a string of '0'/'1' flags indexed like HealthCommon.bodyParts; each '1'
            // appends "、" and that part's name. Positions 1, 10 and 12 add a side taken from a
            // two-character code: "10" left, "01" right, "11" both. Example: bodyparts "01" with
            // eye_memo "10" gives "、" + bodyParts[1] + "(左眼)".
            for (int i = 0; i < bodyparts.length(); i++) {
                if (bodyparts.charAt(i) == '1') {
                    bodypartstrShow += String.format("、%s", HealthCommon.bodyParts[i]);
                    if (i == 1) {
                        if (eyeMemo.equals("10")) {
                            bodypartstrShow += "(左眼)";
                        } else if (eyeMemo.equals("01")) {
                            bodypartstrShow += "(右眼)";
                        } else if (eyeMemo.equals("11")) {
                            bodypartstrShow += "(雙眼)";
                        }
                    }
                    if (i == 10) {
                        if (handMemo.equals("10")) {
                            bodypartstrShow += "(左上肢)";
                        } else if (handMemo.equals("01")) {
                            bodypartstrShow += "(右上肢)";
                        } else if (handMemo.equals("11")) {
                            bodypartstrShow += "(雙上肢)";
                        }
                    }
                    if (i == 12) {
                        if (footMemo.equals("10")) {
                            bodypartstrShow += "(左下肢)";
                        } else if (footMemo.equals("01")) {
                            bodypartstrShow += "(右下肢)";
                        } else if (footMemo.equals("11")) {
                            bodypartstrShow += "(雙下肢)";
                        }
                    }

                }
            }
            if (StringUtil.isBlank(bodypartstrShow)) {
                healthViewHolder.bodyPartsLayout.setVisibility(View.GONE);
            } else {
                healthViewHolder.bodyPartsLayout.setVisibility(View.VISIBLE);
                // substring(1) drops the separator that precedes the first entry.
                healthViewHolder.bodyPartsText.setText(bodypartstrShow.substring(1));
            }
            // 症狀種類 group

            String symptomtrShow = "";
            // hsymptom flags map to HealthCommon.symptoms and asymptom flags to
            // HealthCommon.injuryTypes, both joined into one string, so a single row lists both
            // kinds.
            for (int i = 0; i < hsymptom.length(); i++) {
                if (hsymptom.charAt(i) == '1') {
                    symptomtrShow += String.format("、%s", HealthCommon.symptoms[i]);
                }
            }

            for (int i = 0; i < asymptom.length(); i++) {
                if (asymptom.charAt(i) == '1') {
                    symptomtrShow += String.format("、%s", HealthCommon.injuryTypes[i]);
                }
            }

            if (StringUtil.isBlank(symptomtrShow)) {
                healthViewHolder.injuryStatusLayout.setVisibility(View.GONE);
            } else {
                healthViewHolder.injuryStatusLayout.setVisibility(View.VISIBLE);
                healthViewHolder.injuryStatusText.setText(symptomtrShow.substring(1));
            }

            // 處理類型 group
            String msymptomtrShow = "";
            // msymptom flags map to HealthCommon.handlingTypes; unlike the groups above, only the
            // text view is hidden or shown, not a surrounding layout.
            for (int i = 0; i < msymptom.length(); i++) {
                if (msymptom.charAt(i) == '1') {
                    msymptomtrShow += String.format("、%s", HealthCommon.handlingTypes[i]);
                }
            }

            if (StringUtil.isBlank(msymptomtrShow)) {
                healthViewHolder.msymptomText.setVisibility(View.GONE);
            } else {
                healthViewHolder.msymptomText.setVisibility(View.VISIBLE);
                healthViewHolder.msymptomText.setText(msymptomtrShow.substring(1));
            }
            // 體溫 group

            if (StringUtil.isBlank(heat) || (int) Float.parseFloat(heat) == 0) {
                // Reached when heat is blank or truncates to 0 through the int cast, so "0.5"
                // hides the row while "36.8" shows "體溫36.8度".
                healthViewHolder.temperatureLayout.setVisibility(View.GONE);
            } else {
                healthViewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                healthViewHolder.temperatureText.setText(String.format("體溫%s度", heat));
            }

            // 離開保健室時間 group
            if (StringUtil.isBlank(leave_time)
                    || leave_time.startsWith("0000", 8)) {
                // Hidden when leave_time is blank or its four characters from index 8 are "0000".
                healthViewHolder.leaveTimeText.setVisibility(View.GONE);
            } else {
                healthViewHolder.leaveTimeText.setVisibility(View.VISIBLE);
                healthViewHolder.leaveTimeText.setText(
                        DateTools.formatPattern(leave_time, true, "於 HH:mm 離開保健室"));
            }
            String memo = memos;
            // 注意事項 group
            if (StringUtil.isBlank(memo)) {
                healthViewHolder.memoLayout.setVisibility(View.GONE);
                healthViewHolder.memoText.setVisibility(View.GONE);
            } else {
                healthViewHolder.memoLayout.setVisibility(View.VISIBLE);
                healthViewHolder.memoText.setVisibility(View.VISIBLE);
                healthViewHolder.memoText.setText(memo);
            }

            // A par_attention of "1" tints the row pink and shows the attention label. The else
            // branch resets both explicitly because a recycled holder may still carry the previous
            // row's state.
            if (par_attention.equals("1")) {
                healthViewHolder.layout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                healthViewHolder.parAttentionText.setVisibility(View.VISIBLE);
            } else {
                healthViewHolder.layout.setBackgroundColor(Color.WHITE);
                healthViewHolder.parAttentionText.setVisibility(View.GONE);
            }
            // 通知狀態 group

            try {
                // Parent status priority: a sign time wins. If both read times are present,
                // par_readtime is shown when daysBetween(par_readtime, par_noti_readtime) is
                // positive, otherwise par_noti_readtime. Failing that, whichever read time exists
                // is shown, and with none the text is "家長未讀". A ParseException is printed and the
                // text is left as it was.
                if (!StringUtil.isBlank(par_signtime)) {
                    healthViewHolder.parNotiText.setText(DateTools.formatPattern(par_signtime, true, "MM-dd HH:mm 家長已簽"));
                } else if (!StringUtil.isBlank(par_readtime) && !StringUtil.isBlank(par_noti_readtime)) {
                    if (DateTools.daysBetween(par_readtime, par_noti_readtime) > 0) {
                        healthViewHolder.parNotiText.setText(DateTools.formatPattern(par_readtime, true, "MM-dd HH:mm 家長已讀"));
                    } else {
                        healthViewHolder.parNotiText.setText(DateTools.formatPattern(par_noti_readtime, true, "MM-dd HH:mm 家長已讀"));
                    }
                } else if (!StringUtil.isBlank(par_readtime)) {
                    healthViewHolder.parNotiText.setText(DateTools.formatPattern(par_readtime, true, "MM-dd HH:mm 家長已讀"));
                } else if (!StringUtil.isBlank(par_noti_readtime)) {
                    healthViewHolder.parNotiText.setText(DateTools.formatPattern(par_noti_readtime, true, "MM-dd HH:mm 家長已讀"));
                } else {
                    // 家長未讀
                    healthViewHolder.parNotiText.setText("家長未讀");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The sign button appears while tea_signtime is blank. A click sends "teacher_sign"
            // and hides the button, but the record in items is unchanged, so a later rebind of
            // that row shows the button again until the list is reloaded.
            if (StringUtil.isBlank(tea_signtime)) {
                healthViewHolder.signText.setVisibility(View.VISIBLE);
                healthViewHolder.signText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markAsRead(id, "teacher_sign");
                        healthViewHolder.signText.setVisibility(View.GONE);
                    }
                });
            } else {
                healthViewHolder.signText.setVisibility(View.GONE);
            }

            // photo_paths is a comma-separated list, so "a.jpg,b.jpg" adds two photo views. The
            // container is cleared first so a recycled row does not keep the previous record's
            // photos.
            if (StringUtil.isBlank(photo_paths)) {
                healthViewHolder.photoLayout.setVisibility(View.GONE);
            } else {
                healthViewHolder.photoLayout.setVisibility(View.VISIBLE);
                healthViewHolder.photoContainer.removeAllViews();
                String[] photoArray = photo_paths.split(",");
                for (String photo : photoArray) {
                    View childView = inflater.inflate(R.layout.item_photo, null);
                    HealthCommon.loadPhoto(StdHealthClassActivity.this, childView, photo);
                    healthViewHolder.photoContainer.addView(childView);
                }
            }

            // Opens the record dialog, titled with the visit time plus "醫囑小叮嚀" and with "請注意："
            // followed by the memo as its body. The listener is attached even when the memo row is
            // hidden.
            healthViewHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRecordDialog(DateTools.formatPattern(reg_dates, true, "yyyy-MM-dd(E) HH:mm 醫囑小叮嚀"),
                            String.format("請注意：%s", memo));
                }
            });
        }

    }
}
