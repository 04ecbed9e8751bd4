/*
 * Shows one class's card-swipe attendance for a single date and lets the teacher correct
 * individual student records. At creation it works out the class and date, from an intent JSON
 * when the module auth is "4" and otherwise from the account's class, then sends three AbsentApi
 * requests: the per-student list, the group statistics and the option/RFID configuration. Every
 * reply comes back through onSuccess, which routes by API name to updateList, showStatistics or
 * the config handling. Corrections go through submitAttendance, and its "updaterfidattend" reply
 * reloads both list and statistics. The shared items list and the isSecondSign flag drive
 * StudentAttendAdapter, which renders either the arrival (sign1) or leaving (sign2) fields of each
 * row.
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
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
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
 * Each AbsentApi it creates is built with this activity. Replies are handled in onSuccess and
 * onFailure, date changes in onKeyInput, and tab changes in onTagSelected.
 */
public class APPAbsentClsDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener, TagSelectListener {

    /**
     * Simple class name used as the log tag. It is the text after the last dot, so
     * "a.b.APPAbsentClsDetailActivity" becomes "APPAbsentClsDetailActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Set in onCreate before init runs. Every request reads its target URL base and access token
     * from here.
     */
    private SchoolApp session;

    private AlleTextView titleText, totText, signText, lateText, unsignText, leaveText, inschText, absText, noDataText;
    private LinearLayout statisticLayout;
    private StudentAttendAdapter adapter;
    private AccountData user;

    // 出缺勤清單
    private RecyclerView listRecycle;
    private LayoutInflater inflater;
    /**
     * Replaced as a whole by updateList rather than cleared. The adapter and the row click
     * handlers read this field on each call, so they see the new list after notifyDataSetChanged.
     * Rows index into it by adapter position.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    LinearLayout leaveLayout;
    AlleTextView leaveTitleText, leaveSignText,leaveUnsignText;
    private TagListFragment tabFragment;

    //其他參數
    private String date = DateTools.currentTimestamp(8);
    /**
     * Keeps "1" if the auth lookup throws. Only the value "4" takes the intent-driven path in
     * loadUserInfo.
     */
    private String absentMode = "1";
    private String classId = "";
    private String className = "";
    /**
     * First object of the latest statistics reply, forwarded as a string to the filter screen. It
     * stays an empty object until statistics arrive.
     */
    private JSONObject statsJson = new JSONObject();
    /**
     * Cleared when the permission dialog is shown, so init then sends no requests.
     */
    private boolean canLoad = true;
    /**
     * Weekday key to "t1" time from the rfid_configs of the getoption reply. The in-school button
     * uses it as the arrival complement time.
     */
    private HashMap<String, String> time1Map = new HashMap<>();
    /**
     * Weekday key to "t3" time from the same config entries. It is used in place of time1Map while
     * the leaving tab is selected.
     */
    private final HashMap<String, String> time3Map = new HashMap<>();
    /**
     * Taken from config.leave_mgt. "1" shows the leave layout and the two-tab bar; any other value
     * hides them.
     */
    String leaveMgt = "0";
    /**
     * True only while tab index 1 is selected. It switches row binding to the sign2 fields and
     * updates to the resign2/abs2 methods.
     */
    boolean isSecondSign = false;


    /**
     * The order matters: identity and class are resolved first, views are bound before listeners
     * are attached, and requests go out last, so their replies find bound views.
     */
    private void init() {
        user = AccountRepository.getInstance(this).getAccount();

        inflater = LayoutInflater.from(this);
        adapter = new StudentAttendAdapter(this);
        // Must run before the top bar and the loads, because it fills className, classId and
        // possibly date.
        loadUserInfo();
        showTopBar(String.format("%s 刷卡時間", className));
        showDateBar();
        bindViews();
        bindClickListeners();
        // After a rejected permission check nothing is loaded; the dialog's confirm button closes
        // the screen instead.
        if (canLoad) {
            loadAttendList();
            loadStats();
            requestRfidConfig();
        }

    }

    /**
     * Resolves the class to show and checks whether the user may view it. Failure shows a
     * non-cancelable dialog whose only button finishes the activity, and clears canLoad.
     */
    private void loadUserInfo() {
        try {
            // Any exception here, including a missing module entry, is printed and absentMode
            // keeps its default.
            absentMode = ModuleAuthStore.getInstance(this).findByModule("web-absent").getAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Mode "4" takes date, classid and classname from the "data" intent extra. Each missing
        // key becomes "", and unparsable JSON leaves the earlier values.
        if (absentMode.equals("4")) {
            String para = getIntent().getStringExtra("data");
            try {
                JSONObject obj = new JSONObject(para);
                date = obj.has("date") ? obj.getString("date") : "";
                classId = obj.has("classid") ? obj.getString("classid") : "";
                className = obj.has("classname") ? obj.getString("classname") : "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Every other mode uses the account's own class, which must exist and have a non-empty
            // id.
            BaseClassInfo cur = AccountRepository.getInstance(this).getClassInfo(this);
            if (cur == null) {
                new AlertDialog.Builder(this)
                        .setMessage("非管理權、非導師身分")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        }).setCancelable(false).show();
                canLoad = false;
            } else {
                classId = cur.getClassId();
                className = cur.getClassName();
                // The position name must contain one of the two homeroom titles. A name containing
                // neither is rejected even if a class id is present.
                if (classId == null || classId.isEmpty() || (!user.getPosname().contains("導師") && !user.getPosname().contains("級任"))) {
                    new AlertDialog.Builder(this)
                            .setMessage("非管理權、非導師身分")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            }).setCancelable(false).show();
                    canLoad = false;
                }
            }
        }
    }

    /**
     * Opens a 24-hour time picker that starts at 07:30. A negative position (row no longer bound)
     * is ignored.
     */
    private void showDefaultTimePicker(int pos) {
        if (pos < 0) return;
        JSONObject obj = items.get(pos);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                AppLog.log(tag, "hourOfDay = " + hourOfDay);
                AppLog.log(tag, "minute = " + minute);
                // Hour and minute are zero-padded to two digits each, so 7:05 becomes "0705" and
                // 13:40 becomes "1340".
                String hourStr = String.valueOf(hourOfDay);
                if (hourOfDay < 10) {
                    hourStr = "0" + hourStr;
                }
                String minStr = String.valueOf(minute);
                if (minute < 10) {
                    minStr = "0" + minStr;
                }
                String timeStr = hourStr + minStr;
                // The selected tab decides whether the picked time complements the arrival or the
                // leaving swipe.
                String method = isSecondSign?"resign2":"resign";
                submitAttendance(obj, timeStr, method);
            }
        }, 7, 30, true).show();
    }

    /**
     * Same picker as showDefaultTimePicker, but it starts at the given hour and minute, normally
     * the row's recorded swipe time.
     */
    private void showTimePicker(int pos, int hour, int min) {
        JSONObject obj = items.get(pos);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                AppLog.log(tag, "hourOfDay = " + hourOfDay);
                AppLog.log(tag, "minute = " + minute);
                String hourStr = String.valueOf(hourOfDay);
                if (hourOfDay < 10) {
                    hourStr = "0" + hourStr;
                }
                String minStr = String.valueOf(minute);
                if (minute < 10) {
                    minStr = "0" + minStr;
                }
                String timeStr = hourStr + minStr;
                String method = isSecondSign?"resign2":"resign";
                submitAttendance(obj, timeStr, method);
            }
        }, hour, min, true).show();
    }

    /**
     * The list reply needs no extra handling before it replaces the items.
     */
    private void onRfidAttend(JSONArray array) throws JSONException {
        updateList(array);
    }

    /**
     * Adds the date bar on first use and replaces it afterwards. commitAllowingStateLoss lets the
     * commit go through even after the activity state has been saved, instead of throwing.
     */
    private void showDateBar() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeldatebarLayout);

        if (fragment == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void bindViews() {
        titleText = findViewById(R.id.titleText);
        totText = findViewById(R.id.totText);
        signText = findViewById(R.id.signText);
        lateText = findViewById(R.id.lateText);
        unsignText = findViewById(R.id.unsignText);
        leaveText = findViewById(R.id.leaveText);
        inschText = findViewById(R.id.inschText);
        absText = findViewById(R.id.absText);
        statisticLayout = findViewById(R.id.statisticLayout);
        noDataText = findViewById(R.id.nodata);
        // The adapter is attached here, so updateList can refresh it once replies arrive.
        listRecycle = (RecyclerView) findViewById(R.id.listRecycle);
        listRecycle.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        listRecycle.setAdapter(adapter);
        leaveLayout = findViewById(R.id.leaveLayout);
        leaveTitleText = findViewById(R.id.leaveTitleText);
        leaveSignText = findViewById(R.id.leaveSignText);
        leaveUnsignText = findViewById(R.id.leaveUnsignText);
    }

    /**
     * Rebuilds items from the reply array. An empty array shows the no-data text; any rows hide
     * it.
     */
    private void updateList(JSONArray array) throws JSONException {
        items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }

        if (items.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // A full refresh is needed because the whole backing list was replaced.
        adapter.notifyDataSetChanged();
    }

    // 綁定元件事件
    private void bindClickListeners() {
        // Each statistic label opens the filter screen with its own type key; the two leave labels
        // use the sign2 keys "reader2" and "nodata2".
        absText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("missing");
            }
        });
        inschText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("forget");
            }
        });
        leaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("leave");
            }
        });
        signText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("reader");
            }
        });
        lateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("late");
            }
        });
        totText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("all");
            }
        });
        leaveSignText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("reader2");
            }
        });
        leaveUnsignText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentFilter("nodata2");
            }
        });
    }

    /**
     * Passes the stored statistics object, stats_type "0" (the same value loadStats sends) and the
     * chosen filter type.
     */
    private void openStudentFilter(String type){
        Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", statsJson.toString());
        intent.putExtra("stats_type", "0");
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Fills the statistic labels from the first element of the reply. An empty reply returns early
     * and leaves the previous labels and statsJson unchanged.
     */
    private void showStatistics(JSONArray array) throws JSONException {
        if (array.length() < 1) {
            return;
        }

        JSONObject object = array.getJSONObject(0);
        statsJson = object;
        // 已到校顯示
        int std_num = object.has("std_num") ? object.getInt("std_num") : 0;
        int sign1_read_sum = object.has("sign1_read") ? object.getInt("sign1_read") : 0;
        int sign1_late_num = object.has("sign1_late") ? object.getInt("sign1_late") : 0;
        int sign1_nodata_num = object.has("sign1_nodata") ? object.getInt("sign1_nodata") : 0;
        int sign1_leave_num = object.has("sign1_leave") ? object.getInt("sign1_leave") : 0;
        int sign1_forget_num = object.has("sign1_forget") ? object.getInt("sign1_forget") : 0;
        int sign1_missing_num = object.has("sign1_missing") ? object.getInt("sign1_missing") : 0;

        totText.setText(String.format("全部 %d", std_num));
        signText.setText(String.format("已刷卡 %d", sign1_read_sum));
        lateText.setText(String.format("遲到 %d", sign1_late_num));
        unsignText.setText(String.format("未刷卡 %d", sign1_nodata_num));
        leaveText.setText(String.format("請假 %d", sign1_leave_num));
        inschText.setText(String.format("已到校未刷 %d", sign1_forget_num));
        absText.setText(String.format("無刷卡資料 %d", sign1_missing_num));
        //sign2資訊顯示
        int sign2_read_sum = object.optInt("sign2_read");
        int sign2_nodata_num = object.optInt("sign2_nodata");
        leaveSignText.setText(String.format("已刷卡%d", sign2_read_sum));
        leaveUnsignText.setText(String.format("未刷卡%d", sign2_nodata_num));
    }

    /**
     * Rebuilds the arrival/leaving tab bar with the first tab index passed as 0. tabFragment keeps
     * a reference to the instance shown.
     */
    private void showLeaveTab() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltabLayout);

        TagListFragment listFragment = TagListFragment.newInstance(buildTabData(), 0);
        tabFragment = listFragment;
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltabLayout, listFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltabLayout, listFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Adds or replaces the toolbar with the given title, using the same add-or-replace pattern as
     * the date bar.
     */
    private void showTopBar(String timeTitle){
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(timeTitle, 4));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(timeTitle, 4));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the two fixed tab entries, "到校" (arrival) at index 0 and "離校" (leaving) at index 1.
     * onTagSelected relies on this order.
     */
    private JSONArray buildTabData() {
        String leave_tag[] = new String[]{"到校", "離校"}; //做固定標数據
        JSONArray viewArr = new JSONArray();
        for (int i = 0; i < leave_tag.length; i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("tagName", leave_tag[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            viewArr.put(obj);
        }
        return viewArr;
    }

    /**
     * Sends one update for a single student row. The body holds the current date, an "ids" array
     * with the row's id, and a server method picked from the local method name.
     */
    protected void submitAttendance(JSONObject obj, String time, String method) {
        try {
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            // A row without "id" makes get throw; the catch below prints it and no request is
            // sent.
            array.put(obj.get("id"));
            data.put("date", date);
            data.put("ids", array);
            // resign and resign2 send complement times in the padded HHmm form for sign1 and
            // sign2. insch, abs and abs2 change the missing state. Any other name adds no "method"
            // key.
            switch (method) {
                case "resign":
                    data.put("method", "complement");
                    data.put("sign1_complement_time", time);
                    break;
                case "resign2":
                    data.put("method", "complement2");
                    data.put("sign2_complement_time", time);
                    break;
                case "insch":
                    data.put("method", "setnotmissing");
                    break;
                case "abs":
                    data.put("method", "setmissing");
                    break;
                case "abs2":
                    data.put("method", "setmissing2");
                    break;
            }
            // The reply arrives in onSuccess as "updaterfidattend", which reloads the list and
            // statistics.
            new AbsentApi(this).updateRfidAttend(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen. The permission dialogs, the back key and onReset2 all end here.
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
        onCancel();
    }

    /**
     * Only index 1 selects the leaving view; every other index returns to arrival. All rows are
     * rebound with the other field set.
     */
    @Override
    public void onTagSelected(int pos) {
        isSecondSign = pos == 1;
        adapter.notifyDataSetChanged();
    }


    /**
     * Rows are bound from the outer activity's items and isSecondSign, so changing either and
     * calling notifyDataSetChanged re-renders the list.
     */
    class StudentAttendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public StudentAttendAdapter(Context c) {
            inflater = LayoutInflater.from(c);
            context = c;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.models_app_absent_cls_detail_item, parent, false);
            return new RowHolder(view);
        }

        /**
         * Click listeners are set once per holder. Because holders are recycled, each handler
         * looks up its row through getAdapterPosition at click time.
         */
        class RowHolder extends RecyclerView.ViewHolder {
            LinearLayout rowLayout;
            AlleTextView colorBar;
            AlleTextView noText, nameText;
            ImageView resignBtn;
            AlleTextView timeText;
            AlleTextView absBtn, leaveBtn, inschBtn, statusText;
            AlleTextView outschBtn;

            RowHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.layout);
                colorBar = itemView.findViewById(R.id.colorBar);
                noText = itemView.findViewById(R.id.noText);
                nameText = itemView.findViewById(R.id.nameText);
                resignBtn = itemView.findViewById(R.id.resignBtn);
                timeText = itemView.findViewById(R.id.timeText);
                absBtn = itemView.findViewById(R.id.absBtn);
                leaveBtn = itemView.findViewById(R.id.leaveBtn);
                inschBtn = itemView.findViewById(R.id.inschBtn);
                statusText = itemView.findViewById(R.id.statusText);
                outschBtn = itemView.findViewById(R.id.outschBtn);

                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative position means the holder is not bound to a row at the
                        // moment, so the click is dropped.
                        int pos = getAdapterPosition();
                        if (pos < 0) {
                            return;
                        }
                        try {
                            JSONObject obj = items.get(getAdapterPosition());
                            // A missing stdid is sent as 0.
                            int stdid = obj.has("stdid") ? obj.getInt("stdid") : 0;
                            Intent intent = new Intent(APPAbsentClsDetailActivity.this, APPAbsentStudentActivity.class);
                            intent.putExtra("stdid", stdid);
                            // Reads the first six characters of the current date, so date must
                            // have at least that many.
                            intent.putExtra("month", date.substring(0, 6));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Default handler that opens the 07:30 picker. onBindViewHolder replaces it with
                // one that starts at the row's recorded time.
                resignBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDefaultTimePicker(getAdapterPosition());
                    }
                });

                // Marks the student present with the configured weekday time. In arrival mode it
                // uses time1Map and resign; in leaving mode it uses time3Map and resign2.
                inschBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos < 0) {
                            return;
                        }
                        JSONObject obj = items.get(getAdapterPosition());
                        // The weekday key comes from the current date, so changing the date can
                        // change which configured time applies.
                        String w = DateTools.wrapWeekday(date, "", "");
                        String time = time1Map.get(w);
                        String method = "resign";
                        if (isSecondSign){
                            time = time3Map.get(w);
                            method = "resign2";
                        }
                        // With no configured time for that weekday nothing happens. A time such as
                        // "0730" is shown at once as "07:30" and then submitted.
                        if (!StringUtil.isBlank(time)) {
                            timeText.setText(time.substring(0, 2) + ":" + time.substring(2, 4));
                            submitAttendance(obj, time, method);
                            // The list and statistics are requested here right away, and again
                            // when the update reply arrives.
                            loadAttendList();
                            loadStats();
                        }
                    }
                });

                outschBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The leaving-mode button reuses the in-school handler. isSecondSign is
                        // true in that mode, so the handler applies time3Map and resign2.
                        inschBtn.performClick();
                    }
                });

                // Asks for confirmation before marking the row as having no swipe data. Cancel
                // dismisses the dialog with no request.
                absBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos < 0) {
                            return;
                        }
                        JSONObject obj = items.get(getAdapterPosition());
                        try {
                            // Title is class name, seat number and name; each missing field
                            // becomes empty text.
                            String title = String.format("%s %s號 %s", obj.has("classname")?obj.getString("classname"):"", obj.has("no")?obj.getString("no"):"", obj.has("name")?obj.getString("name"):"");
                            new AlertDialog.Builder(APPAbsentClsDetailActivity.this)
                                    .setTitle(title)
                                    .setMessage("確定將狀態改為無刷卡資料嗎？")
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The state change goes to sign1 or sign2 depending on
                                            // the tab selected when confirm is pressed.
                                            String method = "abs";
                                            if (isSecondSign){
                                                method = "abs2";
                                            }
                                            submitAttendance(obj, "", method);
                                        }
                                    }).setNeutralButton(R.string.cancel, null).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Opens the leave application for this student with the current date, and passes
                // hasDate true alongside the date.
                leaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos < 0) {
                            return;
                        }
                        try {
                            JSONObject obj = items.get(getAdapterPosition());
                            int stdid = obj.has("stdid") ? obj.getInt("stdid") : 0;
                            Intent intent = new Intent(APPAbsentClsDetailActivity.this, StdLeaveApplyActivity.class);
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

        /**
         * Each binding first resets every button's visibility and the default colors, because
         * recycled holders still carry the previous row's state. The flags then add labels and
         * override colors.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            RowHolder rowHolder = (RowHolder) holder;
            JSONObject obj = items.get(position);
            try {
                if (isSecondSign){
                    // optString returns "" for a missing key, so absent flags compare as not "1"
                    // and an absent time counts as not swiped.
                    String sign_time2 = obj.optString("sign2_time");
                    String earlyLeave2 = obj.optString("sign2_early");
                    String isComplement2 = obj.optString("sign2_complement");
                    String isLeave2 = obj.optString("sign2_leave");
                    String leaveName2 = obj.optString("sign2_leave_name");
                    String absent2 = obj.optString("sign2_missing");
                    rowHolder.timeText.setVisibility(View.VISIBLE);
                    String showTime = DateTools.formatWithPattern(sign_time2, false, "4");
                    String no = obj.has("no") ? obj.getString("no") : "";
                    String name = obj.has("name") ? obj.getString("name") : "";
                    rowHolder.resignBtn.setVisibility(View.GONE);
                    rowHolder.leaveBtn.setVisibility(View.GONE);
                    rowHolder.absBtn.setVisibility(View.GONE);
                    rowHolder.inschBtn.setVisibility(View.GONE);
                    rowHolder.outschBtn.setVisibility(View.GONE);
                    rowHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    rowHolder.timeText.setTextColor(Color.parseColor("#000000"));
                    rowHolder.statusText.setTextColor(Color.parseColor("#808c9a"));
                    // Without a leaving time the row shows "未刷卡" (not swiped) with the alert
                    // colors.
                    if (sign_time2.equals("")) {
                        showTime = "未刷卡";
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        rowHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                    }
                    // Being on leave overrides the not-swiped display: the time becomes a dash and
                    // the default colors come back.
                    if (isLeave2.equals("1")) {
                        showTime = "——";
                        rowHolder.timeText.setTextColor(Color.parseColor("#000000"));
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    }
                    rowHolder.timeText.setText(showTime);
                    String otherStateBuilder = "";
                    // Checks run in a fixed order and later ones overwrite earlier colors. For
                    // example, early leave plus leave ends with the leave bar color, and a missing
                    // flag overrides them all.
                    if (earlyLeave2.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/早退";
                        rowHolder.resignBtn.setVisibility(View.VISIBLE);
                        rowHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#42c379"));
                    }
                    if (isLeave2.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/" + leaveName2;
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#9191fc"));
                    }
                    if (isComplement2.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/補登";
                        rowHolder.resignBtn.setVisibility(View.VISIBLE);
                        rowHolder.timeText.setTextColor(Color.parseColor("#13b5bc"));
                    }
                    if (absent2.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/無刷卡資料";
                        rowHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        rowHolder.statusText.setTextColor(Color.parseColor("#ff7979"));
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        rowHolder.outschBtn.setVisibility(View.VISIBLE);
                        rowHolder.leaveBtn.setVisibility(View.VISIBLE);
                    }
                    // Each label was added with a leading "/", so only the first slash is removed:
                    // "/早退/補登" becomes "早退/補登".
                    if (otherStateBuilder.startsWith("/")) {
                        otherStateBuilder = otherStateBuilder.replaceFirst("/", "");
                    }
                    if (otherStateBuilder.equals("")){
                        rowHolder.statusText.setVisibility(View.GONE);
                    }
                    else{
                        rowHolder.statusText.setVisibility(View.VISIBLE);
                    }
                    // The mark-missing button appears only when the row is not already missing and
                    // either has no swipe time or was complemented.
                    if (!absent2.equals("1") && (sign_time2.length() < 1 || isComplement2.equals("1"))){
                        rowHolder.absBtn.setVisibility(View.VISIBLE);
                    }
                    rowHolder.statusText.setText(otherStateBuilder);
                    rowHolder.noText.setText(String.format("%s號", no));
                    rowHolder.nameText.setText(name);
                    // Replaced on every bind so it captures this row's time. Characters 8–9 are
                    // parsed as the hour and 10–11 as the minute; for example "07" and "45" there
                    // start the picker at 7:45. A blank time opens no picker.
                    rowHolder.resignBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.log(tag, "sign2_time = " + sign_time2);
                            if (!StringUtil.isBlank(sign_time2) ){
                                showTimePicker(position, Integer.parseInt(sign_time2.substring(8, 10)), Integer.parseInt(sign_time2.substring(10, 12)));
                            }
                        }
                    });

                }
                else {
                    // Arrival view. Missing keys default to "" for text fields and "0" for flags,
                    // so an absent flag counts as not set.
                    String sign_time = obj.has("sign1_time") ? obj.getString("sign1_time") : "";
                    String showTime = DateTools.formatWithPattern(sign_time, false, "4");
                    String no = obj.has("no") ? obj.getString("no") : "";
                    String name = obj.has("name") ? obj.getString("name") : "";
                    String isAttend = obj.has("sign1_attend") ? obj.getString("sign1_attend") : "0";
                    String isLate = obj.has("sign1_late") ? obj.getString("sign1_late") : "0";
                    String isLeave = obj.has("sign1_leave") ? obj.getString("sign1_leave") : "0";
                    String leaveName = obj.has("sign1_leave_name") ? obj.getString("sign1_leave_name") : "";
                    String absent = obj.has("sign1_missing") ? obj.getString("sign1_missing") : "0";
                    String isComplement = obj.has("sign1_complement") ? obj.getString("sign1_complement") : "0";
                    String freeMorning = obj.has("free_morning") ? obj.getString("free_morning") : "0";
                    rowHolder.resignBtn.setVisibility(View.GONE);
                    rowHolder.leaveBtn.setVisibility(View.GONE);
                    rowHolder.absBtn.setVisibility(View.GONE);
                    rowHolder.inschBtn.setVisibility(View.GONE);
                    rowHolder.outschBtn.setVisibility(View.GONE);

                    // A row with no swipe time but sign1_attend "1" hides the time entirely
                    // instead of showing "未刷卡".
                    if (sign_time.length() < 1 && isAttend.equals("1")){ //沒刷卡記錄且項目將其改為到現
                        rowHolder.timeText.setVisibility(View.GONE);
                    }else{
                        rowHolder.timeText.setVisibility(View.VISIBLE);
                    }
                    rowHolder.colorBar.setBackgroundColor(Color.parseColor("#4278c3"));
                    rowHolder.timeText.setTextColor(Color.parseColor("#000000"));
                    rowHolder.statusText.setTextColor(Color.parseColor("#808c9a"));
                    if (sign_time.equals("")) {
                        showTime = "未刷卡";
                        rowHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                    }
                    if (isLeave.equals("1")) {
                        showTime = "——";
                    }
                    rowHolder.timeText.setText(showTime);
                    String otherStateBuilder = "";
                    // Labels are added in the order free-morning, complement, late, leave name,
                    // missing, and this fixes the order of the status text.
                    if (freeMorning.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/免早讀";
                    }
                    if (isComplement.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/補登";
                        rowHolder.resignBtn.setVisibility(View.VISIBLE);
                        rowHolder.timeText.setTextColor(Color.parseColor("#13b5bc"));
                    }
                    // Late rows can have their time corrected, and take a different bar color than
                    // on-time rows.
                    if (isLate.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/遲到";
                        rowHolder.resignBtn.setVisibility(View.VISIBLE);
                        rowHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#00a04a"));
                    }
                    if (isLeave.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/" + leaveName;
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#9191fc"));
                    }
                    // Missing rows get the alert colors and offer the in-school and leave buttons.
                    if (absent.equals("1")) {
                        otherStateBuilder = otherStateBuilder + "/無刷卡資料";
                        rowHolder.timeText.setTextColor(Color.parseColor("#ff7979"));
                        rowHolder.statusText.setTextColor(Color.parseColor("#ff7979"));
                        rowHolder.colorBar.setBackgroundColor(Color.parseColor("#ff7979"));
                        rowHolder.inschBtn.setVisibility(View.VISIBLE);
                        rowHolder.leaveBtn.setVisibility(View.VISIBLE);
                    }
                    // Same rule as the leaving view: not missing, and either no swipe time or
                    // complemented.
                    if (!absent.equals("1") && (sign_time.length() < 1 || isComplement.equals("1"))){
                        rowHolder.absBtn.setVisibility(View.VISIBLE);
                    }
                    if (otherStateBuilder.startsWith("/")) {
                        otherStateBuilder = otherStateBuilder.replaceFirst("/", "");
                    }
                    if (otherStateBuilder.equals("")){
                        rowHolder.statusText.setVisibility(View.GONE);
                    }
                    else{
                        rowHolder.statusText.setVisibility(View.VISIBLE);
                    }
                    rowHolder.noText.setText(String.format("%s號", no));
                    rowHolder.nameText.setText(name);
                    rowHolder.statusText.setText(otherStateBuilder);
                    // Same per-bind replacement as the leaving branch, reading the hour and minute
                    // from sign1_time.
                    rowHolder.resignBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.log(tag, "sign1_time = " + sign_time);
                            if (!StringUtil.isBlank(sign_time) ){
                                showTimePicker(position, Integer.parseInt(sign_time.substring(8, 10)), Integer.parseInt(sign_time.substring(10, 12)));
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The count reads the current items field, so it matches the list that updateList last
            // installed.
            return items.size();
        }
    }

    /**
     * Shows any API error in a dialog. A missing "message" falls back to the app's unknown-error
     * string.
     */
    @Override
    public void onFailure(JSONObject obj, String ApiName) {
        String message;
        try {
            if (obj.has("message")) {
                message = obj.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon: "Error: bad date" becomes " bad date". With
            // no colon, indexOf gives -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session must be set before init, because init's load calls read the URL base and
        // token from it.
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_app_absent_cls_detail);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not auto-repeat, is handled, and it closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyInput(String dateStr) {
        date = dateStr;
        loadAttendList();
        loadStats();
    }

    @Override
    public void onSuccess(JSONArray array, String ApiName, JSONObject para) throws JSONException {
        // Dispatches on ApiName; an unknown name is logged and otherwise ignored.
        AppLog.log(tag, "ApiName = " + ApiName + " para = " + array + " extra = " + para);
        switch (ApiName) {
            case "rfidattend":
                onRfidAttend(array);
                break;
            case "rfidattendgroup":
                showStatistics(array);
                break;
            case "getoption":
                // When the reply has no "config" object, leaveMgt keeps its earlier value,
                // initially "0".
                JSONObject option = para.optJSONObject("config");
                if (option !=null){
                    leaveMgt = option.optString("leave_mgt");
                }
                if (leaveMgt.equals("1")){
                    leaveLayout.setVisibility(View.VISIBLE);
                    showLeaveTab();
                }
                else{
                    // Without leave management the title text is hidden along with the leave
                    // section.
                    titleText.setVisibility(View.GONE);
                    leaveLayout.setVisibility(View.GONE);
                }
                time1Map = new HashMap<>();
                // A missing rfid_configs array is treated as empty, which leaves time1Map empty.
                JSONArray rfidConfArray = para.optJSONArray("rfid_configs") == null ? new JSONArray() : para.optJSONArray("rfid_configs");
                for (int i = 0; i < rfidConfArray.length(); i++) {
                    JSONObject o = rfidConfArray.optJSONObject(i);
                    String week = o.optString("week");
                    String t1 = o.optString("t1");
                    String t3 = o.optString("t3");
                    // Entries are keyed by their week value; a repeated week overwrites the
                    // earlier entry.
                    time1Map.put(week, t1);
                    time3Map.put(week, t3);
                }
                break;
            case "updaterfidattend":
                // After any update both statistics and list are reloaded, so the counts and rows
                // reflect the change.
                loadStats();
                loadAttendList();
                break;
        }
    }


    /**
     * Requests both the RFID time configuration and the general config in one call; the reply is
     * handled under "getoption".
     */
    protected void requestRfidConfig() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("rfidconfig", "1");
            obj.put("config", "1");
            new AbsentApi(this).getOption(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得刷卡資料
     */
    protected void loadAttendList() {
        // Asks for the per-student list of the current date and class. The reply is handled under
        // "rfidattend" and fills items.
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "list");
            obj.put("date", date);
            obj.put("classid", classId);
            new AbsentApi(this).getRfidAttend(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得統計資料
     */
    protected void loadStats() {
        // Asks for the class counts for the current date. The reply is handled under
        // "rfidattendgroup" and fills the statistic labels and statsJson.
        try {
            JSONObject obj = new JSONObject();
            obj.put("stats_type", "0");
            obj.put("date", date);
            obj.put("classid", classId);
            new AbsentApi(this).getRfidAttendGroup(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
