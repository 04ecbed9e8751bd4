/*
 * Shows one day's student attendance rows, filtered by a scope and a category taken from the
 * launching intent, and lets staff correct swipe records from each row. onCreate runs initPage,
 * which reads the intent into statsType, type, data and date, builds the toolbar and the
 * RecyclerView, then asks AbsentApi for the attendance list and for the per-weekday swipe
 * schedule. Both replies come back through onSuccess: the list fills items and the toolbar title,
 * and the schedule fills weekConfigs. Row buttons either call submitSign or open other screens,
 * and a successful update triggers a new list request. The types reader2 and nodata2 set
 * resignMode, which switches both row display and submissions to the sign2 fields and methods.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * The activity is its own callback for API replies (ApiCallback), toolbar actions (ActionListener)
 * and key input (KeyInputListener), so every AbsentApi request made here reports back to onSuccess
 * or onFailure below.
 */
public class APPAbsentStudentFilterActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {
    /**
     * Keeps only the text after the last dot of the class name, e.g.
     * "a.b.APPAbsentStudentFilterActivity" becomes "APPAbsentStudentFilterActivity", and uses it
     * as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData user;
    private LayoutInflater inflater;

    /**
     * A new dialog is created by each loadAbsentList call, and both handleRfidAttend and onFailure
     * dismiss it.
     */
    private AutoDismissProgressDialog loadingDialog;

    private RecyclerView listRecycle;
    private AbsentAdapter adapter;
    private AlleTextView nodata;
    private ToolbarFragment titleFragment;
    /**
     * Holds the rows of the current list. updateList replaces the whole list, and the adapter and
     * every click handler index into this field by adapter position.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    // 日期與類別/資料
    private String date = DateTools.currentTimestamp(8);
    /**
     * readIntent replaces this default with the intent's value. Both loadAbsentList and the title
     * switch in handleRfidAttend branch on it.
     */
    private String statsType = "2"; // 0:班級異常統計 1:年級異常統計 2:全校異常統計
    /**
     * Replaced by the intent extra "type". Only the values listed in the switches of
     * loadAbsentList and handleRfidAttend add a request flag or a title suffix.
     */
    private String type = "all";
    /**
     * Intent payload that supplies date, plus classid and classname or year and year_name,
     * depending on statsType. It stays an empty object if the extra fails to parse.
     */
    private JSONObject data = new JSONObject();

    /**
     * Maps a weekday key to a four-digit HHmm time from the getoption reply. It is empty until
     * that reply arrives, and while empty the in-school button does nothing.
     */
    private HashMap<String, String> weekConfigs = new HashMap<String, String>();
    /**
     * Set to true only in loadAbsentList for the types reader2 and nodata2. It selects the sign2
     * branch in onBindViewHolder and the resign2/abs2 methods in submissions.
     */
    boolean resignMode = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // The layout must be set before initPage, because initPage looks up views and the toolbar
        // container by id.
        setContentView(R.layout.models_app_absent_student_filter);

        initPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled. Repeat events from a held key fall through to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // stats_type
    // 0:班級異常統計
    // 1:年級異常統計
    // 2:全校異常統計
    private void readIntent(){
        // Runs before views and requests are set up, because the title and loadAbsentList read
        // these fields. If data fails to parse, the exception is only logged: date keeps its
        // initial value and data stays empty.
        Intent intent = getIntent();
        statsType = intent.getStringExtra("stats_type");
        type = intent.getStringExtra("type");

        String rawStr = intent.getStringExtra("data");
        try {
            data = new JSONObject(rawStr);
            // A payload without "date" sets date to an empty string, and both requests and the
            // title then use that empty value.
            date = data.has("date") ? data.getString("date") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initPage(){
        // The adapter is created here, before readIntent and initViews, so initViews can attach it
        // right away.
        user = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(APPAbsentStudentFilterActivity.this);
        adapter = new AbsentAdapter(this);

        // readIntent has to come before setupTitle and the loads, since the request parameters and
        // the title come from the fields it fills.
        readIntent();
        setupTitle("到校管理");
        initViews();
        initData();

        // 取得
        loadAbsentList();
        // The list request goes first because it creates loadingDialog, which both response
        // handlers dismiss.
        loadRfidConfig();
    }

    // 顯示補登Dialog
    private void showResignPicker(int position){
        // The row object is captured now, so the chosen time is posted for this student even if
        // items is replaced while the dialog is open.
        JSONObject item = items.get(position);

        // Opens at 07:30 in 24-hour mode, whatever time the row has recorded.
        TimePickerDialog timePickerDialog = new TimePickerDialog(APPAbsentStudentFilterActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                AppLog.log(tag,"hourOfDay = " + hourOfDay);
                AppLog.log(tag,"minute = " + minute);

                String h = String.valueOf(hourOfDay);
                String m = String.valueOf(minute);

                // Pads each part to two digits, so 7:05 gives "07" and "05" and the submitted time
                // is "0705".
                h = (hourOfDay < 10) ? "0" + h : h;
                m = (minute < 10) ? "0" + m : m;

                String time = h+m;

                // resignMode picks the method name: "resign2" sets the leaving time, "resign" the
                // arrival time.
                String method = resignMode ? "resign2" : "resign";
                submitSign(item, time, method);
            }
        }, 7, 30 , true);

        timePickerDialog.show();
    }

    // 顯示時間選擇Dialog
    private void showTimePicker(int position, int hour, int minute){
        // Same flow as showResignPicker, except the picker starts at the hour and minute passed
        // in, which the bind code reads from the row's recorded swipe time.
        JSONObject item = items.get(position);

        TimePickerDialog timePickerDialog = new TimePickerDialog(APPAbsentStudentFilterActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                AppLog.log(tag,"hourOfDay = " + hourOfDay);
                AppLog.log(tag,"minute = " + minute);

                String h = String.valueOf(hourOfDay);
                String m = String.valueOf(minute);

                h = (hourOfDay < 10) ? "0" + h : h;
                m = (minute < 10) ? "0" + m : m;

                String time = h+m;

                // As in showResignPicker, resignMode decides whether the leaving or the arrival
                // time is submitted.
                String method = resignMode ? "resign2" : "resign";
                submitSign(item, time, method);
            }
        }, hour, minute , true);

        timePickerDialog.show();
    }

    /**
     *  名稱: handleRfidAttend(JSONArray para, JSONObject extra)
     *  功能: 處理取得到校資料API資料
     */
    private void handleRfidAttend(JSONArray para, JSONObject extra) throws JSONException {
        // The loading dialog is dismissed first, so it never stays over an error dialog or the
        // refreshed list.
        loadingDialog.dismiss();

        // 錯誤訊息
        boolean isSuccess = extra.optBoolean("is_success");
        String message = extra.optString("message");
        // The error dialog appears only when is_success is false and message is non-empty. Either
        // way the title and the list still update from para.
        if(!isSuccess && !message.isEmpty()){
            new AlertDialog.Builder(APPAbsentStudentFilterActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }

        // dateText is the formatted date that starts the toolbar title.
        String dateText = DateTools.formatWithPattern(date, false, "31");
        String showName = "";
        // Builds the scope part of the title. For example, statsType "1" with year_name "三" gives
        // "三年級", and a missing classname or year_name throws JSONException to the caller.
        switch (statsType){
            case "0":
                showName = data.getString("classname");
                break;
            case "1":
                showName = data.getString("year_name").concat("年級");
                break;
            case "2":
                showName = "全校";
                break;
        }

        // Adds the category text. Types not listed here, such as "all" or "nodata", leave the
        // scope text alone.
        switch (type){
            case "late":
                showName = showName.concat("遲到");
                break;
            case "missing":
                showName = showName.concat("無刷卡資料");
                break;
            case "forget":
                showName = showName.concat("已到校未刷");
                break;
            case "leave":
                showName = showName.concat("請假");
                break;
            case "reader2":
                showName = showName.concat("離校已刷卡");
                break;
            case "nodata2":
                showName = showName.concat("離校未刷卡");
                break;
            case "reader":
                showName = showName.concat("已刷卡");
                break;
        }

        // For example, scope "三年級", type "late" and 12 rows give "<dateText> 三年級遲到(12)". The count
        // is the number of returned rows.
        String titleStr = String.format("%s %s(%d)", dateText, showName, para.length());
        titleFragment.setTitleText(titleStr);

        updateList(para, extra);
    }

    private void initViews(){
        nodata = findViewById(R.id.nodata);
        listRecycle = findViewById(R.id.listRecycle);
        // Vertical, non-reversed list.
        listRecycle.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        listRecycle.setAdapter(adapter);
    }

    // click & 補登刷卡
    class AbsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The adapter stores no rows of its own. It reads the activity's items, date, resignMode
         * and weekConfigs, so after updateList swaps items, notifyDataSetChanged is all it needs.
         */
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the current items field, so a list swapped in by updateList is picked up on
            // the next layout.
            return items.size();
        }

        /**
         * Click listeners are attached once per holder. They find their row through
         * getAdapterPosition at click time, so a recycled holder acts on whichever row it
         * currently shows.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView colorBar;

            AlleTextView noText;
            AlleTextView nameText;

            ImageView resignButton;
            AlleTextView timeText;

            AlleTextView statusText;

            AlleTextView absentButton;
            AlleTextView leaveButton;
            AlleTextView inSchoolButton;
            AlleTextView outSchoolButton;

            ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                colorBar = itemView.findViewById(R.id.colorBar);

                noText = itemView.findViewById(R.id.noText);
                nameText = itemView.findViewById(R.id.nameText);

                resignButton = itemView.findViewById(R.id.resignBtn);
                timeText = itemView.findViewById(R.id.timeText);

                absentButton = itemView.findViewById(R.id.absBtn);
                leaveButton = itemView.findViewById(R.id.leaveBtn);
                inSchoolButton = itemView.findViewById(R.id.inschBtn);
                statusText = itemView.findViewById(R.id.statusText);
                outSchoolButton = itemView.findViewById(R.id.outschBtn);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 when the holder is not bound to the
                        // current data, and this check keeps items.get from being called with it.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        try {
                            JSONObject item = items.get(getAdapterPosition());

                            // A row without stdid is opened with stdid 0.
                            int stdid = item.has("stdid") ? item.getInt("stdid") : 0;

                            Intent intent = new Intent(APPAbsentStudentFilterActivity.this, APPAbsentStudentActivity.class);
                            intent.putExtra("stdid", stdid);
                            // Passes the first six characters of date as the month.
                            intent.putExtra("month", date.substring(0, 6));
                            startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 補登
                resignButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResignPicker(getAdapterPosition());
                    }
                });

                // 補登按鈕
                inSchoolButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject item = items.get(getAdapterPosition());
                        // The weekday key built from date selects the scheduled arrival time. A
                        // blank value, from a missing weekday or a schedule that has not loaded,
                        // ends the click without a request.
                        String weekday = DateTools.wrapWeekday(date,"","");
                        String time = weekConfigs.get(weekday);

                        if(StringUtil.isBlank(time)){
                            return;
                        }else {
                            // For a scheduled "0730" the row shows "07:30" at once, before the
                            // server replies, and "0730" is submitted unchanged as an arrival
                            // (resign) time.
                            String h = time.substring(0, 2);
                            String m = time.substring(2, 4);
                            timeText.setText(h + ":" + m);
                            // On success the reply triggers loadAbsentList, so this row is rebound
                            // from server data.
                            submitSign(item, time, "resign");
                        }
                    }
                });

                // 按鈕設定無刷卡資料
                absentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject item = items.get(getAdapterPosition());
                        try {
                            // The dialog title reads "classname no號 name", and any missing key
                            // shows as an empty part.
                            String className = item.has("classname") ? item.getString("classname") : "";
                            String no = item.has("no") ? item.getString("no") : "";
                            String name = item.has("name") ? item.getString("name") : "";
                            String title = String.format("%s %s號 %s", className, no, name);

                            new AlertDialog.Builder(APPAbsentStudentFilterActivity.this)
                                    .setTitle(title)
                                    .setMessage("確定將狀態改為無刷卡資料嗎？")
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming sets the no-swipe state with an empty
                                            // time, using abs2 for leaving records and abs
                                            // otherwise. The cancel button closes the dialog
                                            // without a request.
                                            submitSign(item, "", resignMode ? "abs2" : "abs");
                                        }
                                    })
                                    .setNeutralButton(R.string.cancel, null)
                                    .show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 按鈕設定請假
                leaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        try {
                            JSONObject item = items.get(getAdapterPosition());
                            // Opens the leave form for this student on the list's date. hasDate
                            // true goes with the date, and a missing stdid is sent as 0.
                            int stdid = item.has("stdid") ? item.getInt("stdid") : 0;

                            Intent intent = new Intent(APPAbsentStudentFilterActivity.this, StdLeaveApplyActivity.class);
                            intent.putExtra("stdid", stdid);
                            intent.putExtra("date", date);
                            intent.putExtra("hasDate", true);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // The cast holds because onCreateViewHolder only ever creates ItemViewHolder.
            ItemViewHolder vh = (ItemViewHolder) holder;

            final JSONObject item = items.get(position);
            try {
                // Leaving-record rows (sign2 fields) and arrival-record rows (sign1 fields) are
                // bound by separate branches, chosen by resignMode.
                if(resignMode){
                    String sign2Time = item.optString("sign2_time");
                    String sign2Early = item.optString("sign2_early");
                    String sign2Complement = item.optString("sign2_complement");
                    String sign2Leave = item.optString("sign2_leave");
                    String sign2LeaveName = item.optString("sign2_leave_name");
                    String sign2Missing = item.optString("sign2_missing");
                    // rawTime is the default time text, which the checks below may replace with
                    // "未刷卡" or "——".
                    String rawTime = DateTools.formatWithPattern(sign2Time, false, "4");

                    String strNo = item.has("no") ? item.getString("no") : "";
                    String strName = item.has("name") ? item.getString("name") : "";

                    // Every button, color and text state is reset first, because holders are
                    // recycled and would otherwise keep the previous row's buttons and colors.
                    vh.resignButton.setVisibility(View.GONE);
                    vh.leaveButton.setVisibility(View.GONE);
                    vh.absentButton.setVisibility(View.GONE);
                    vh.inSchoolButton.setVisibility(View.GONE);
                    vh.outSchoolButton.setVisibility(View.GONE);
                    vh.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    vh.timeText.setTextColor(Color.parseColor("#000000"));
                    vh.statusText.setTextColor(Color.parseColor("#808c9a"));

                    if (sign2Time.equals("")) {
                        rawTime = "未刷卡";
                        vh.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        vh.timeText.setTextColor(Color.parseColor("#ff7979"));
                    }

                    // A leave record replaces the time with "——" and resets the time and bar
                    // colors, undoing the no-swipe colors set just above.
                    if (sign2Leave.equals("1")) {
                        rawTime = "——";
                        vh.timeText.setTextColor(Color.parseColor("#000000"));
                        vh.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    }

                    vh.timeText.setText(rawTime);
                    String statusStr = "";

                    // 早退
                    if (sign2Early.equals("1")) {
                        // The status checks run in a fixed order, each appending "/label" and
                        // possibly recoloring the bar. A later matching check overrides the bar
                        // color of an earlier one, so a missing record ends with the missing
                        // colors.
                        statusStr = statusStr.concat("/早退");
                        vh.resignButton.setVisibility(View.VISIBLE);
                        vh.timeText.setTextColor(Color.parseColor("#ff7979"));
                        vh.colorBar.setBackgroundColor(Color.parseColor("#42c379"));
                    }

                    // 請假
                    if (sign2Leave.equals("1")) {
                        statusStr = statusStr.concat("/").concat(sign2LeaveName);
                        vh.colorBar.setBackgroundColor(Color.parseColor("#9191fc"));
                    }

                    // 補登
                    if (sign2Complement.equals("1")) {
                        statusStr = statusStr.concat("/補登");
                        vh.resignButton.setVisibility(View.VISIBLE);
                        vh.timeText.setTextColor(Color.parseColor("#13b5bc"));
                    }

                    // 未刷卡
                    if (sign2Missing.equals("1")) {
                        statusStr = statusStr.concat("/無刷卡資料");
                        vh.timeText.setTextColor(Color.parseColor("#ff7979"));
                        vh.statusText.setTextColor(Color.parseColor("#ff7979"));
                        vh.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        vh.outSchoolButton.setVisibility(View.VISIBLE);
                        vh.leaveButton.setVisibility(View.VISIBLE);
                    }

                    // 去除開頭的「/」
                    if (statusStr.startsWith("/")) {
                        // replaceFirst removes only the first slash. For example, "/早退/補登" becomes
                        // "早退/補登".
                        statusStr = statusStr.replaceFirst("/", "");
                    }

                    if (statusStr.equals("")) {
                        vh.statusText.setVisibility(View.GONE);
                    } else {
                        vh.statusText.setVisibility(View.VISIBLE);
                    }

                    // 未刷卡顯示「設無刷卡」
                    if (!sign2Missing.equals("1") && (sign2Time.length() < 1 || sign2Complement.equals("1"))) {
                        // A row that is not marked missing gets the set-missing button when it has
                        // no leaving time or when its time is a complement. Rows already marked
                        // missing never show it.
                        vh.absentButton.setVisibility(View.VISIBLE);
                    }

                    vh.statusText.setText(statusStr);

                    vh.noText.setText(String.format("%s號", strNo));
                    vh.nameText.setText(strName);
                    // The listener is set on every bind and captures this row's position and
                    // sign2Time. A non-blank time opens the picker with characters 8–9 as the hour
                    // and 10–11 as the minute, so a value whose ninth to twelfth characters are
                    // "1630" opens at 16:30.
                    vh.resignButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.log(tag,"sign2_time = " + sign2Time);
                            if(!StringUtil.isBlank(sign2Time)) showTimePicker(position, Integer.parseInt(sign2Time.substring(8,10)), Integer.parseInt(sign2Time.substring(10,12)));
                        }
                    });

                }else {
                    // Missing keys fall back to "" or "0", so an absent flag reads as off.
                    String signTime = item.has("sign1_time") ? item.getString("sign1_time") : "";
                    String rawTime = DateTools.formatWithPattern(signTime, false, "4");

                    String className = item.has("classname") ? item.getString("classname") : "";
                    String no = item.has("no") ? item.getString("no") : "";
                    String year = item.has("year") ? item.getString("year") : "";
                    String classNo = item.has("classno") ? item.getString("classno") : "";
                    String name = item.has("name") ? item.getString("name") : "";
                    String sign1Attend = item.has("sign1_attend") ? item.getString("sign1_attend") : "0";
                    String sign1Late = item.has("sign1_late") ? item.getString("sign1_late") : "0";
                    String sign1Leave = item.has("sign1_leave") ? item.getString("sign1_leave") : "0";
                    String sign1LeaveName = item.has("sign1_leave_name") ? item.getString("sign1_leave_name") : "";
                    String sign1Missing = item.has("sign1_missing") ? item.getString("sign1_missing") : "0";
                    String sign1Complement = item.has("sign1_complement") ? item.getString("sign1_complement") : "0";
                    String freeMorning = item.has("free_morning") ? item.getString("free_morning") : "0";

                    vh.resignButton.setVisibility(View.GONE);
                    vh.leaveButton.setVisibility(View.GONE);
                    vh.absentButton.setVisibility(View.GONE);
                    vh.inSchoolButton.setVisibility(View.GONE);

                    vh.outSchoolButton.setVisibility(View.GONE);
                    // An attended row with no recorded swipe hides the time text entirely, instead
                    // of showing "未刷卡".
                    vh.timeText.setVisibility( (signTime.length() < 1 && sign1Attend.equals("1")) ? View.GONE : View.VISIBLE );
                    vh.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    vh.timeText.setTextColor(Color.parseColor("#000000"));
                    vh.statusText.setTextColor(Color.parseColor("#808c9a"));

                    if(signTime.equals("")){
                        rawTime = "未刷卡";
                        vh.timeText.setTextColor(Color.parseColor("#ff7979"));
                        vh.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                    }

                    // 請假，列表顯示「——」
                    if(sign1Leave.equals("1")){
                        rawTime = "——";
                    }
                    vh.timeText.setText(rawTime);

                    String statusStr = "";

                    // Labels append in this order: 免早讀, 補登, 遲到, leave name, 無刷卡資料. A late row on
                    // leave named "病假" shows "遲到/病假", and its bar takes the leave color because
                    // that check runs after the late one.
                    if(freeMorning.equals("1")){
                        statusStr = statusStr.concat("/免早讀");
                    }

                    // 有補登，補登按鈕顯示
                    if(sign1Complement.equals("1")){
                        statusStr = statusStr.concat("/補登");
                        vh.resignButton.setVisibility(View.VISIBLE);
                        vh.timeText.setTextColor(Color.parseColor("#13b5bc"));
                    }

                    // 遲到，補登按鈕顯示
                    if(sign1Late.equals("1")){
                        statusStr = statusStr.concat("/遲到");
                        vh.resignButton.setVisibility(View.VISIBLE);

                        // 遲到文字醒目
                        vh.timeText.setTextColor(Color.parseColor("#ff7979"));
                        // 遲到加綠色顯示
                        vh.colorBar.setBackgroundColor(Color.parseColor("#00a04a"));
                    }

                    // 請假顯示假別
                    if(sign1Leave.equals("1")){
                        statusStr = statusStr.concat("/").concat(sign1LeaveName);
                        vh.colorBar.setBackgroundColor(Color.parseColor("#9191fc"));
                    }

                    // 未刷卡
                    if(sign1Missing.equals("1")){
                        statusStr = statusStr.concat("/無刷卡資料");
                        vh.timeText.setTextColor(Color.parseColor("#ff7979"));
                        vh.statusText.setTextColor(Color.parseColor("#ff7979"));
                        vh.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        // Missing arrival rows offer the in-school button, which submits the
                        // scheduled time, and the leave button.
                        vh.inSchoolButton.setVisibility(View.VISIBLE);
                        vh.leaveButton.setVisibility(View.VISIBLE);
                    }

                    // 未刷卡顯示「設無刷卡」
                    if(!sign1Missing.equals("1") && ((signTime.length() < 1) || sign1Complement.equals("1"))){
                        // Same rule as the sign2 branch: the set-missing button shows for unswiped
                        // or complemented rows that are not already marked missing.
                        vh.absentButton.setVisibility(View.VISIBLE);
                    }

                    // 去除開頭的「/」
                    if(statusStr.startsWith("/")){
                        statusStr = statusStr.replaceFirst("/","");
                    }

                    if(statusStr.equals("")) {
                        vh.statusText.setVisibility(View.GONE);
                    }else{
                        vh.statusText.setVisibility(View.VISIBLE);
                    }

                    // Joins year, classno and no. For example, year "3", classno "05" and no "12"
                    // give "305 12號".
                    vh.noText.setText(String.format("%s%s %s號", year,classNo, no));
                    vh.nameText.setText(name);
                    vh.statusText.setText(statusStr);
                    // Same picker wiring as the sign2 branch, but using sign1_time, so it only
                    // opens for rows with a recorded arrival time.
                    vh.resignButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.log(tag,"sign1_time = " + signTime);
                            if(!StringUtil.isBlank(signTime)) showTimePicker(position, Integer.parseInt(signTime.substring(8,10)), Integer.parseInt(signTime.substring(10,12)));
                        }
                    });
                }
            } catch (JSONException e) {
                // If reading a field throws, the row keeps whatever was bound before the failure.
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself. The parent
            // is passed so the layout params resolve.
            View view = inflater.inflate(R.layout.models_app_absent_cls_detail_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    // 列表
    private void updateList(JSONArray para, JSONObject extra) throws JSONException {
        // A new list is assigned rather than the old one cleared, and the adapter sees it because
        // it reads this field on every call.
        items = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject item = para.getJSONObject(i);
            items.add(item);
        }
        // The empty-state view shows only when the reply has no rows.
        if(items.size() < 1){
            nodata.setVisibility(View.VISIBLE);
        }else {
            nodata.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    private void initData() {

    }

    /**
     *  名稱: setupTitle()
     *  功能: 建立APP標題名稱
     */
    private void setupTitle(String title){
        // Both branches create a new ToolbarFragment, so titleFragment always points at the one in
        // modeltopLayout, which handleRfidAttend later retitles. Replace is used when a fragment
        // already exists, so fragments don't stack. commitAllowingStateLoss lets the commit go
        // through even after state is saved, at the cost of not restoring it.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            titleFragment = ToolbarFragment.newInstance(title, 4);
            ft.add(R.id.modeltopLayout, titleFragment);
            ft.commitAllowingStateLoss();
        } else {
            titleFragment = ToolbarFragment.newInstance(title, 4);
            ft.replace(R.id.modeltopLayout, titleFragment);
            ft.commitAllowingStateLoss();
        }
    }

    // 返回
    @Override
    public void onCancel() {
        // Reached from the back key and from onReset2. It closes the screen.
        finish();
    }

    @Override
    public void onConfirm() {}

    @Override
    public void onReset2() {
        // The reset action behaves the same as back.
        onCancel();
    }

    @Override
    public void onFailure(JSONObject error, String ApiName) {
        try {
            // Dismissed first so the error dialog is not shown under the loading dialog.
            loadingDialog.dismiss();

            // Falls back to the generic error string when the error carries no message.
            String errMsg = error.has("message") ? error.getString("message")
                    : getString(R.string.unkoown_error);

            // Drops everything up to the first colon, e.g. "E01:No data" becomes "No data". A
            // message without a colon gives indexOf -1 plus 1, which is 0, so the whole text is
            // kept.
            String display = errMsg.substring(errMsg.indexOf(":") + 1);

            new AlertDialog.Builder(APPAbsentStudentFilterActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(display)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  名稱: loadRfidConfig
     *  功能: API取得刷卡排程
     */
    protected void loadRfidConfig() {
        try {
            // Asks for the swipe schedule. The reply arrives in onSuccess under "getoption" and
            // fills weekConfigs.
            JSONObject params = new JSONObject();
            params.put("rfidconfig", "1");

            AbsentApi absentApi = new AbsentApi(this);
            absentApi.getOption(session.getTargetUrlBase(), params, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onKeyInput(String date) {
        // Only stores the date. The next loadAbsentList or submitSign call is what sends it.
        this.date = date;
    }

    /**
     *  名稱: loadAbsentList()
     *  功能: API取得學生到校資料
     */
    protected void loadAbsentList() {
        try {
            // Each call shows a new loading dialog, including the reload after an update.
            loadingDialog = new AutoDismissProgressDialog(APPAbsentStudentFilterActivity.this, 300);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();

            JSONObject params = new JSONObject();
            params.put("method", "list");
            params.put("date", date);

            // Scope filter: statsType "0" sends classid and "1" sends year, both from data. "2"
            // adds neither, so the whole school is requested. A missing key throws into the catch
            // below and no request is sent.
            switch (statsType){
                case "0":
                    params.put("classid", data.get("classid"));
                    break;
                case "1":
                    params.put("year", data.get("year"));
                    break;
            }

            // Category filter. reader2 and nodata2 set resignMode here, before the request, so
            // rows are bound with the sign2 branch when the reply arrives. "all" and unlisted
            // types add no flag.
            switch (type){
                case "late":
                    params.put("late", "1");
                    break;
                case "missing":
                    params.put("missing", "1");
                    break;
                case "forget":
                    params.put("forget", "1");
                    break;
                case "leave":
                    params.put("leave", "1");
                    break;
                case "reader":
                    params.put("reader", "1");
                    break;
                case "reader2":
                    resignMode = true;
                    params.put("reader2", "1");
                    break;
                case "nodata":
                    params.put("nodata", "1");
                    break;
                case "nodata2":
                    resignMode = true;
                    params.put("nodata2", "1");
                    break;
            }

            AbsentApi absentApi = new AbsentApi(this);
            absentApi.getRfidAttend(session.getTargetUrlBase(), params, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  名稱: submitSign()
     *  功能: API更新刷卡資料
     *  參數: signType => resign:補登 /resign2:離校補登 /abs:設定無資料 /abs2:離校設定無資料 /insch:取消無資料
     */
    protected void submitSign(JSONObject std, String time, String signType) {
        try {
            JSONObject params = new JSONObject();
            JSONArray ids = new JSONArray();
            // Sends a one-element ids array holding the row's "id". A row without "id" throws into
            // the catch, and nothing is sent.
            ids.put(std.get("id"));

            params.put("date", this.date);
            params.put("ids", ids);

            // A signType other than these five sends date and ids without a method.
            switch (signType){
                case "resign":
                    // Arrival complement: time is the four-digit HHmm string, e.g. "0705". resign2
                    // does the same for the leaving time under sign2_complement_time.
                    params.put("method","complement");
                    params.put("sign1_complement_time", time);
                    break;
                case "resign2":
                    params.put("method","complement2");
                    params.put("sign2_complement_time", time);
                    break;
                case "abs":
                    params.put("method", "setmissing");
                    break;
                case "abs2":
                    params.put("method", "setmissing2");
                    break;
                case "insch":
                    params.put("method", "setnotmissing");
                    break;
            }

            AbsentApi absentApi = new AbsentApi(this);
            // A successful reply arrives in onSuccess as "updaterfidattend", which reloads the
            // list.
            absentApi.updateRfidAttend(session.getTargetUrlBase(), params, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag,"ApiName = " + apiName + " para = " + para + " extra = " +extra);
        // Each AbsentApi call made here reports back under one of these names. Any other name is
        // ignored.
        switch (apiName) {
            // 取得刷卡資料
            case "rfidattend":
                handleRfidAttend(para, extra);
                break;

            case "updaterfidattend":
                // Fetches the list again after any successful update, so rows and the title count
                // reflect the change.
                loadAbsentList();
                break;

            case "getoption":
                // The map is rebuilt on every reply. A reply without rfid_configs leaves it empty,
                // and entries with the same week key overwrite earlier ones, so the last one wins.
                weekConfigs = new HashMap<>();

                JSONArray options = extra.optJSONArray("rfid_configs") == null ? new JSONArray() : extra.optJSONArray("rfid_configs");

                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.optJSONObject(i);
                    // optString gives "" for a missing week or t1, and the in-school handler
                    // treats a blank time as no schedule.
                    String key = option.optString("week");
                    String value = option.optString("t1");
                    weekConfigs.put(key, value);
                }
                break;
        }
    }
}
