/*
 * Shows one classroom's energy panel: current demand, today's kilowatt-hours, stored balance,
 * average measured room temperature, and a list of air conditioners whose power, mode, fan speed
 * and set temperature can be changed. Startup sends a getMyclass request, and every reply comes
 * back through onSuccess, which dispatches by API name to showClassList, refreshClassroom,
 * showTutorClass, showDevices or showBalance. Several of those handlers start the next requests,
 * so the screen fills in through a chain of callbacks rather than in one pass. The classroom JSON,
 * its uuid, canControl and the devices list are shared state that the replies rewrite and the
 * click handlers read. Each control click sends one device's settings, updates the local row at
 * once, and the server reply triggers a fresh conditioner read that replaces the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Main EMS activity for the class view. Shows room temperature stats, AC devices and controls.
 */
public class EmsClsMainActivity extends AppCompatActivity implements ApiCallback, ActionListener {

    private AlleTextView nameText;
    private AlleTextView timeText;
    private AlleTextView notifyText;
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    private SchoolApp app;

    //使用紀錄
    private CardView useHistoryBtn;

    //儲值
    private CardView addValueBtn;

    /**
     * Current classroom record, replaced whole by each getEms_classroom or getTutorclass reply.
     * showBalance adds a balance key to it, and the history and add-value buttons pass it to the
     * next screen through SchoolApp's shared profile.
     */
    private JSONObject classroom;
    /**
     * Device rows behind DeviceAdapter. showDevices swaps in a new list, and the click handlers
     * edit these objects in place before the server confirms.
     */
    private ArrayList<JSONObject> devices;
    /**
     * Shown from initData and from every saveAcSettings call. showDevices, showTutorClass and
     * onFailure dismiss whichever instance the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private DountChartView chartView;
    private AccountData userInfo;
    private AlleTextView instantText;
    private AlleTextView todayText;
    private AlleTextView balanceText;
    private AlleTextView updateTimeText;
    private CardView notifyCardView;
    private CardView balanceBtn;

    private LinearLayout lsnBtn;
    private AlleTextView lsnText;

    private CardView selfBalanceBtn;
    private AlleTextView selfNameText;

    /**
     * Read from the isgroup intent extra. When true, the classroom comes from the shared profile
     * and the first class of the list is not auto-selected.
     */
    private boolean isGroup = false;

    /**
     * Uuid of the classroom last shown. After a postControl_by_array reply, conditioners are read
     * again for this uuid.
     */
    private String classroomUuid = "";
    /**
     * Raw class list from getMyclass, index-aligned with classNames so that a choice in the picker
     * dialog maps back to its entry.
     */
    private JSONArray classArray;

    /**
     * Count of devices whose power_state is "1" in the latest conditioner reply; it is fed to the
     * chart.
     */
    private int workingCount = 0;
    /**
     * Simple class name, i.e. everything after the last dot of the full name, used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * The default is overwritten in initData by the stored app-ems auth. Only the value "4" keeps
     * the class control area visible for a classroom that does not match the account's own class.
     */
    private String userRole = "1";
    private String[] classNames;
    /**
     * Server's can_control flag for the loaded classroom. Every control button checks it first and
     * shows the not-in-schedule notice instead of sending when it is false.
     */
    private boolean canControl;
    private LinearLayout clsControlLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Empty classroom and device holders are created before initData, so the adapter and early
        // clicks find non-null objects while the requests are still pending.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_ems_cls_main);
        classroom = new JSONObject();
        devices = new ArrayList<>();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-press event (repeat count 0) is consumed, and it closes the screen
        // through onCancel. Held-key repeats and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Setup order matters. Views are bound before the toolbar, the group check and the listeners
     * use them, and isGroup is set before loadSettings so the getMyclass reply can read it. The
     * progress dialog shown here stays up until a devices reply, a tutor-class reply or a failure
     * dismisses it.
     */
    private void initData() {
        app = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        adapter = new DeviceAdapter(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        userRole = ModuleAuthStore.getInstance(this).getAuth("app-ems");

        bindViews();
        showTopFragment();
        checkGroupMode();
        setListeners();

        loadSettings();


        selfNameText.setText(userInfo.getName());
    }

    private void bindViews() {
        notifyCardView = findViewById(R.id.notifyCardView);
        balanceBtn = findViewById(R.id.balanceBtn);
        useHistoryBtn = findViewById(R.id.useHistoryBtn);
        addValueBtn = findViewById(R.id.addValueBtn);
        notifyText = findViewById(R.id.notifyText);
        timeText = findViewById(R.id.timeText);
        nameText = findViewById(R.id.nameText);
        updateTimeText = findViewById(R.id.updateTimeText);
        instantText = findViewById(R.id.instantText);
        todayText = findViewById(R.id.todayText);
        balanceText = findViewById(R.id.balanceText);
        chartView = findViewById(R.id.chart_view);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        lsnBtn = findViewById(R.id.lsnBtn);
        lsnText = findViewById(R.id.lsnText);
        selfNameText = findViewById(R.id.selfNameText);
        selfBalanceBtn = findViewById(R.id.selfBalanceBtn);
        clsControlLayout = findViewById(R.id.clsControlLayout);
    }

    private void checkGroupMode() {
        // In group mode the classroom record is taken from SchoolApp's shared profile and reloaded
        // from the server by its uuid; that reply goes through refreshClassroom.
        isGroup = getIntent().getBooleanExtra("isgroup", false);

        if (isGroup) {
            classroom = SchoolApp.getInstance().getUserProfile();
            String uuid = classroom.optString("uuid");
            loadClassroom(uuid);
        }
    }

    /**
     * Picks precision by size. Exactly 0 gives "0", anything below 0.01 (negatives included) gives
     * "0.01", values below 100 keep two decimals, and 100 or more is rounded to a whole number.
     * For example, 0.004 gives "0.01", 12.345 gives "12.35" and 150.6 gives "151". A NaN, which
     * optDouble returns for a missing key, fails every comparison and ends in the last branch.
     * String.format uses the default locale, so the decimal separator follows the device setting.
     */
    private String formatKilowatt(double k) {
        if (k == 0) {
            return "0";
        } else if (k < 0.01) {
            return "0.01";
        } else if (k < 100) {
            return String.format("%.2f", k);
        } else {
            return String.format("%.0f", k);
        }
    }

    /**
     * Uses add when the container is empty and replace when a fragment is already there, so
     * modeltopLayout holds only one toolbar, for instance after the activity is recreated.
     */
    private void showTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment top = manager.findFragmentById(R.id.modeltopLayout);

        if (top == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("校園能源管理", 1));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("校園能源管理", 1));
            ft.commit();
        }
    }

    /**
     * Rebuilds the device list from a getConditionerByUUID reply and updates the summary: working
     * count, average measured temperature and update time. update_time ends up as the last
     * element's value, since each pass overwrites it. Example: three devices measuring 25, 26 and
     * 27.5, with two powered on, give workingCount 2 and an average of 26.166…, shown as "26.2".
     */
    private void showDevices(JSONArray para) throws JSONException {
        // Dismiss is wrapped so that any exception it throws does not stop the list refresh.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        devices = new ArrayList<>();
        double tempSum = 0;
        String updateTime = "";
        workingCount = 0;
        for (int i = 0; i < para.length(); i++) {
            JSONObject obj = para.getJSONObject(i);
            String powerState = obj.optString("power_state");
            // A device without temperature_measured adds the NaN from optDouble, which makes the
            // whole average NaN.
            tempSum += obj.optDouble("temperature_measured");
            updateTime = obj.optString("update_time");
            if (powerState.equals("1")) {
                workingCount++;
            }

            devices.add(obj);
        }

        adapter.notifyDataSetChanged();

        String updateStr = String.format("資料更新時間 %s前", DateTools.elapsedTimeText(updateTime));
        timeText.setText(DateTools.formatWithPattern(updateTime, false, "8"));
        updateTimeText.setText(updateStr);

        chartView.setWorking_count(workingCount);
        // For an empty array this is 0/0, which gives NaN for doubles rather than an exception;
        // the text is replaced with "--" two lines below.
        double temp = tempSum / (double) para.length();
        // The pattern keeps at most one decimal and drops a trailing zero, so 26.0 shows as "26".
        DecimalFormat df = new DecimalFormat("##.#");
        String tempStr = df.format(temp);
        tempStr = (para.length() == 0) ? "--" : tempStr;
        chartView.setTemp(tempStr);
        chartView.refreshChart();
        chartView.invalidate();
    }

    /**
     * The label shows the balance truncated to an int by optInt, while the classroom record keeps
     * the double for the screens opened later. An empty reply stores 0 and leaves the label
     * unchanged.
     */
    private void showBalance(JSONArray para) throws JSONException {
        if (para.length() > 0) {
            JSONObject obj = para.getJSONObject(0);
            int balance = obj.optInt("balance");
            balanceText.setText(String.valueOf(balance));
            classroom.put("balance", obj.optDouble("balance"));
        } else {
            classroom.put("balance", 0);
        }
    }

    /**
     * Handles the getTutorclass reply by taking its first row as the current classroom. It shows
     * the demand and today's usage, names the class and tutor when used_unit is found in the
     * course cache, and starts the device and balance reads. An empty reply keeps the previous
     * classroom and shows a toast.
     */
    private void showTutorClass(JSONArray para) throws JSONException {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        if (para.length() > 0) {
            classroom = para.getJSONObject(0);
            canControl = classroom.optBoolean("can_control");
            classroomUuid = classroom.optString("uuid");
            double instant = classroom.optDouble("_demand_current");
            double today = classroom.optDouble("_today_kilowatt");

            instantText.setText(formatKilowatt(instant));
            todayText.setText(formatKilowatt(today));
            // Each classroom load starts two reads: the conditioner list through sendControl, and
            // the stored balance through loadControlState. getConditionerByUUID is the reply that
            // fills the device list.
            sendControl(classroomUuid);
            String teacher = classroom.optString("used_unit");
            BaseClassInfo teacherInfo = CourseCache.getInstance(this).findByName(teacher);
            if (teacherInfo != null) {
                String str = String.format("%s 導師%s", teacherInfo.getClassName(), teacherInfo.getTeacherName());
                nameText.setText(str);
            }
            BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
            // The class control area is hidden unless the role is "4" or the account's class info
            // equals the classroom's tutor class. When teacherInfo is null the equality fails, so
            // the area is hidden here as well.
            if ((!userRole.equals("4"))) {
                if (!(classInfo != null && classInfo.equals(teacherInfo))) {
                    clsControlLayout.setVisibility(View.GONE);
                }
            }
            loadControlState();
        } else {
            Toast.makeText(this, "查無班級", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a picker label for each class in the getMyclass reply. Tutor classes read as the
     * fixed tutor-class prefix plus the class name; others read as lesson, class and room names
     * separated by spaces. An empty reply hides the picker button, so the still-null classNames is
     * never opened. Outside group mode the first entry is loaded at once.
     */
    private void showClassList(JSONArray para) throws JSONException {
        if (para.length() < 1) {
            lsnBtn.setVisibility(View.GONE);
        } else {
            classArray = para;
            classNames = new String[classArray.length()];

            for (int i = 0; i < classArray.length(); i++) {
                JSONObject obj = classArray.getJSONObject(i);
                String tutor = obj.optString("tutor");
                String className = obj.optString("classname");
                String courseName = obj.optString("lesson_name");

                String roomName = obj.optString("roomname");
                String str;
                if (tutor.equals("1")) {
                    str = String.format("導師班 %s", className);
                } else {
                    str = String.format("%s %s %s", courseName, className, roomName);
                }

                classNames[i] = str;
            }
            if (!isGroup) {
                selectClass(0);
            }
        }
    }

    /**
     * Tutor entries are loaded through getTutorclass, which sends no uuid, and land in
     * showTutorClass. Other entries are loaded by their ems_classroom_uuid and land in
     * refreshClassroom. The local classroomUuid shadows the field; the field is set only when the
     * reply arrives.
     */
    private void selectClass(int position) {
        lsnText.setText(classNames[position]);
        try {
            JSONObject obj = classArray.getJSONObject(position);
            String tutor = obj.optString("tutor");
            if (tutor.equals("1")) {
                loadTutorInfo();
            } else {
                String classroomUuid = obj.optString("ems_classroom_uuid");
                loadClassroom(classroomUuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadClassroom(String uuid) {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each request makes a new EmsService2 with this activity as its callback, reading the
        // base URL and access token from the app at call time. The reply arrives in onSuccess as
        // getEms_classroom.
        new EmsService2(this).getEmsClassroomBy(app.getTargetUrlBase(), postObj, app.getAccessToken());
    }

    private void loadSettings() {
        JSONObject postObj = new JSONObject();
        // The body is empty; the reply goes to showClassList.
        new EmsService2(this).getMyclass(app.getTargetUrlBase(), postObj, app.getAccessToken());
    }

    private void loadTutorInfo() {
        JSONObject postObj = new JSONObject();
        new EmsService2(this).getTutorclass(app.getTargetUrlBase(), postObj, app.getAccessToken());
    }

    /**
     * Repeats the display steps of showTutorClass for the classroom that the getEms_classroom
     * reply already stored in the field. Here the control-area check runs only when used_unit is
     * found in the course cache, so an unknown unit leaves the area's visibility as it was.
     */
    private void refreshClassroom() {
        canControl = classroom.optBoolean("can_control");
        classroomUuid = classroom.optString("uuid");
        double instant = classroom.optDouble("_demand_current");
        double today = classroom.optDouble("_today_kilowatt");

        instantText.setText(formatKilowatt(instant));
        todayText.setText(formatKilowatt(today));
        sendControl(classroomUuid);
        String teacher = classroom.optString("used_unit");
        BaseClassInfo teacherInfo = CourseCache.getInstance(this).findByName(teacher);
        if (teacherInfo != null) {
            String str = String.format("%s 導師%s", teacherInfo.getClassName(), teacherInfo.getTeacherName());
            nameText.setText(str);

            BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
            if ((!userRole.equals("4"))) {
                if (!(classInfo != null && classInfo.equals(teacherInfo))) {
                    clsControlLayout.setVisibility(View.GONE);
                }
            }
        }
        loadControlState();
    }

    private void showNotInSchedule() {
        // Modal notice shown by every control button when canControl is false; nothing is sent.
        new AlertDialog
                .Builder(this)
                .setTitle(R.string.notice)
                .setMessage("非該班級授課時段，不開放控制")
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Wires the screen-level buttons. History and add-value both open EmsAddValueClsActivity after
     * storing the current classroom in the shared profile, and add-value also sets fromStored. The
     * self-balance button opens the same screen with is_self and does not touch the profile.
     */
    private void setListeners() {
        useHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SchoolApp.getInstance().setUserProfile(classroom);
                Intent i = new Intent(EmsClsMainActivity.this, EmsAddValueClsActivity.class);
                startActivity(i);
            }
        });

        addValueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SchoolApp.getInstance().setUserProfile(classroom);
                Intent i = new Intent(EmsClsMainActivity.this, EmsAddValueClsActivity.class);
                i.putExtra("fromStored", true);
                startActivity(i);
            }
        });

        selfBalanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EmsClsMainActivity.this, EmsAddValueClsActivity.class);
                i.putExtra("is_self", true);
                startActivity(i);
            }
        });

        lsnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker cannot be dismissed by tapping outside and starts with no item
                // checked (-1). A choice closes it before loading, and the index it passes matches
                // both classNames and classArray.
                new AlertDialog
                        .Builder(EmsClsMainActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.select)
                        .setSingleChoiceItems(classNames, -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        selectClass(which);
                                    }
                                })
                        .setNegativeButton("取消", null)
                        .show();

            }
        });




    }

    /**
     * Reads the stored balance for the current classroom's uuid; the getStored_balance reply goes
     * to showBalance.
     */
    private void loadControlState() {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("classroom_uuid", classroom.optString("uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new EmsService2(this).getStoredBalance(app.getTargetUrlBase(), postObj, app.getAccessToken());
    }

    private void sendControl(String classroomUuid) {
        JSONObject postObj = new JSONObject();
        // The body is empty; the uuid is passed to the service as a separate argument.
        new EmsService2(this).getConditionerByUuid(app.getTargetUrlBase(), postObj, app.getAccessToken(), classroomUuid);
    }

    /**
     * Wraps one device's full settings in a one-element ac_settings array. The field gets a new
     * progress dialog each time, which showDevices dismisses once the postControl_by_array reply
     * has triggered the device reload.
     */
    private void saveAcSettings(JSONObject postObj) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject para = new JSONObject();
        JSONArray arr = new JSONArray();
        arr.put(postObj);

        try {
            para.put("ac_settings", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new EmsService2(this).postControlByArray(app.getTargetUrlBase(), para, app.getAccessToken());

    }

    @Override
    public void onSuccess(JSONArray para, String apiname, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiname + " para = " + para);
        AppLog.log(tag, "ApiName = " + apiname + " extra = " + extra);
        switch (apiname) {
            case "getMyclass":
                showClassList(para);
                break;
            // An empty classroom reply is ignored, leaving the previous classroom on screen.
            case "getEms_classroom":
                if (para.length() > 0){
                    classroom = para.getJSONObject(0);
                    refreshClassroom();
                }
                break;
            case "getConditionerByUUID":
                showDevices(para);
                break;
            // After a control write the device list is fetched again, replacing the locally edited
            // rows with the server's values.
            case "postControl_by_array":
                sendControl(classroomUuid);
                break;
            case "getStored_balance":
                showBalance(para);
                break;
            case "getTutorclass":
                showTutorClass(para);
                break;
            default:
                break;
        }

    }

    @Override
    public void onFailure(JSONObject para, String apiname) {
        try {
            progressDialog.dismiss();
            String message;
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    /* List of air conditioners in the classroom */
    class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The adapter reads the activity's devices field directly, so any swap of that list must
         * be followed by a notify call, as showDevices does.
         */
        private final LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.models_ems_cls_main_list_item, viewGroup, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            DeviceViewHolder holder = (DeviceViewHolder) vh;
            final JSONObject device = devices.get(position);
            final String powerState = device.optString("power_state"); // 1:on 0:off

            final int temp = device.optInt("temperature_set");
            final String mode = device.optString("mode");
            final String deviceName = device.optString("device_name");
            boolean havePowerMeter = device.optBoolean("power_meter_connect");
            String powerMeterId = device.optString("power_meter_id");
            holder.nameText.setText(deviceName);
            // A device that reports no meter connection, with a meter id other than the literal
            // "empty", is shown as unpowered: grey status text, a warning icon, and no power
            // button or controls.
            if (!havePowerMeter && !powerMeterId.equals("empty")) {
                holder.statusText.setText("未通電");
                holder.statusText.setTextColor(Color.parseColor("#9a9a9a"));
                holder.openLayout.setVisibility(View.GONE);
                holder.warnIcon.setVisibility(View.VISIBLE);
                holder.openBtn.setVisibility(View.GONE);
            } else {
                holder.warnIcon.setVisibility(View.GONE);
                holder.openBtn.setVisibility(View.VISIBLE);
                // Only a power_state of exactly "1" counts as running; any other value shows the
                // off layout.
                if (powerState.equals("1")) {
                    String tempStr = String.format("%d°C", temp);
                    String fanSpeed = device.optString("fan_speed");
                    String fanStr = "";
                    holder.lowBtn.setSelected(false);
                    holder.midBtn.setSelected(false);
                    holder.highBtn.setSelected(false);
                    holder.autoFanBtn.setSelected(false);
                    holder.lowBtn.setTextColor(Color.parseColor("#1686d5"));
                    holder.midBtn.setTextColor(Color.parseColor("#1686d5"));
                    holder.highBtn.setTextColor(Color.parseColor("#1686d5"));
                    holder.autoFanBtn.setTextColor(Color.parseColor("#1686d5"));
                    // Fan speeds "0" to "3" map to auto, low, mid and high. Any other value leaves
                    // all four buttons unselected and the fan label empty.
                    switch (fanSpeed) {
                        case "0":
                            holder.autoFanBtn.setSelected(true);
                            holder.autoFanBtn.setTextColor(Color.WHITE);
                            fanStr = "自動";
                            break;
                        case "1":
                            holder.lowBtn.setSelected(true);
                            holder.lowBtn.setTextColor(Color.WHITE);
                            fanStr = "弱";
                            break;
                        case "2":
                            holder.midBtn.setSelected(true);
                            holder.midBtn.setTextColor(Color.WHITE);
                            fanStr = "中";
                            break;
                        case "3":
                            holder.highBtn.setSelected(true);
                            holder.highBtn.setTextColor(Color.WHITE);
                            fanStr = "強";
                            break;
                    }

                    holder.fanBtn.setSelected(false);
                    holder.coolBtn.setSelected(false);
                    holder.heatBtn.setSelected(false);
                    holder.dryBtn.setSelected(false);
                    holder.autoBtn.setSelected(false);

                    holder.fanBtn.setTextColor(Color.parseColor("#1686d5"));
                    holder.coolBtn.setTextColor(Color.parseColor("#1686d5"));
                    holder.heatBtn.setTextColor(Color.parseColor("#1686d5"));
                    holder.dryBtn.setTextColor(Color.parseColor("#1686d5"));
                    holder.autoBtn.setTextColor(Color.parseColor("#1686d5"));
                    // Stays empty when the mode matches none of the cases, so the status line is
                    // blank for an unknown mode.
                    SpannableString spanString = new SpannableString("");

                    holder.turnDownBtn.setImageResource(R.drawable.icon_minus_blue);
                    holder.turnUpBtn.setImageResource(R.drawable.icon_plus_blue4);

                    //add color highlight
                    switch (mode) {
                        // Modes arrive either as digits 0 to 4 or as the names this screen sends,
                        // so each case accepts both forms.
                        case "0":
                        case "COOL":
                            String statusStr = String.format("運轉中 冷氣 %d°C / 風量%s", temp, fanStr);
                            spanString = new SpannableString(statusStr);
                            ForegroundColorSpan fgcspanBlue = new ForegroundColorSpan(Color.parseColor("#2990d8"));
                            ForegroundColorSpan fgcspanBlue2 = new ForegroundColorSpan(Color.parseColor("#1686d5"));
                            // The first three characters, the running label, take one blue, and
                            // the rest of the line takes the mode's own colour. The fan-mode text
                            // leaves out the temperature.
                            spanString.setSpan(fgcspanBlue, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanString.setSpan(fgcspanBlue2, 3, statusStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.coolBtn.setSelected(true);
                            holder.coolBtn.setTextColor(Color.WHITE);

                            break;
                        case "1":
                        case "DRY":
                            statusStr = String.format("運轉中 除濕 %d°C / 風量%s", temp, fanStr);
                            spanString = new SpannableString(statusStr);
                            fgcspanBlue = new ForegroundColorSpan(Color.parseColor("#2990d8"));
                            ForegroundColorSpan fgcspanOrange = new ForegroundColorSpan(Color.parseColor("#FF9D00"));
                            spanString.setSpan(fgcspanBlue, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanString.setSpan(fgcspanOrange, 3, statusStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.dryBtn.setSelected(true);
                            holder.dryBtn.setTextColor(Color.WHITE);

                            break;
                        case "2":
                        case "FAN":
                            statusStr = String.format("運轉中 送風 風量%s", fanStr);
                            spanString = new SpannableString(statusStr);
                            fgcspanBlue = new ForegroundColorSpan(Color.parseColor("#2990d8"));
                            ForegroundColorSpan fgcspanPurple = new ForegroundColorSpan(Color.parseColor("#a24f98"));
                            spanString.setSpan(fgcspanBlue, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanString.setSpan(fgcspanPurple, 3, statusStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.fanBtn.setSelected(true);
                            holder.fanBtn.setTextColor(Color.WHITE);

                            // In fan mode the temperature buttons turn grey, matching the click
                            // handlers that ignore them for "FAN" or "2".
                            holder.turnDownBtn.setImageResource(R.drawable.icon_minus_grey);
                            holder.turnUpBtn.setImageResource(R.drawable.icon_plus_grey2);

                            break;
                        case "3":
                        case "AUTO":
                            statusStr = String.format("運轉中 自動 %d°C / 風量%s", temp, fanStr);
                            spanString = new SpannableString(statusStr);
                            fgcspanBlue = new ForegroundColorSpan(Color.parseColor("#2990d8"));
                            ForegroundColorSpan fgcspanGreen = new ForegroundColorSpan(Color.parseColor("#58a300"));
                            spanString.setSpan(fgcspanBlue, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanString.setSpan(fgcspanGreen, 3, statusStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.autoBtn.setSelected(true);
                            holder.autoBtn.setTextColor(Color.WHITE);

                            break;
                        case "4":
                        case "HEAT":
                            statusStr = String.format("運轉中 暖氣 %d°C / 風量%s", temp, fanStr);
                            spanString = new SpannableString(statusStr);
                            fgcspanBlue = new ForegroundColorSpan(Color.parseColor("#2990d8"));
                            ForegroundColorSpan fgcspanPink = new ForegroundColorSpan(Color.parseColor("#ff89a9"));
                            spanString.setSpan(fgcspanBlue, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanString.setSpan(fgcspanPink, 3, statusStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.heatBtn.setSelected(true);
                            holder.heatBtn.setTextColor(Color.WHITE);

                            break;

                    }

                    // The power button is orange while the unit runs and green when it is off.
                    holder.openBtn.setCardBackgroundColor(Color.parseColor("#f86a12"));
                    holder.statusText.setText(spanString);
                    holder.openLayout.setVisibility(View.VISIBLE);
                    holder.tempText.setText(tempStr);

                } else {
                    holder.openBtn.setCardBackgroundColor(Color.parseColor("#1da58b"));
                    holder.statusText.setText("關機");
                    holder.statusText.setTextColor(Color.parseColor("#db6f2c"));
                    holder.openLayout.setVisibility(View.GONE);
                }
            }
            // Toggles power based on the state captured at bind time.
            holder.openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        // The request is built from a copy made through toString. The local row is
                        // then edited as well, so the list shows the new state before the server
                        // replies.
                        JSONObject postObj = new JSONObject(device.toString());
                        if (powerState.equals("1")) {
                            postObj.put("power_state", "0");
                            device.put("power_state", "0");
                        } else {
                            postObj.put("power_state", "1");
                            device.put("power_state", "1");
                        }
                        saveAcSettings(postObj);
                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.fanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        // Mode buttons send the full device copy with only the mode changed. They
                        // send the name form, which the bind switch also accepts.
                        postObj.put("mode", "FAN");
                        saveAcSettings(postObj);
                        device.put("mode", "FAN");

                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.coolBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        postObj.put("mode", "COOL");
                        saveAcSettings(postObj);
                        device.put("mode", "COOL");
                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.heatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        postObj.put("mode", "HEAT");
                        saveAcSettings(postObj);
                        device.put("mode", "HEAT");

                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.dryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        postObj.put("mode", "DRY");
                        saveAcSettings(postObj);
                        device.put("mode", "DRY");

                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.autoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        postObj.put("mode", "AUTO");
                        saveAcSettings(postObj);
                        device.put("mode", "AUTO");

                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.turnUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    // Temperature steps are ignored in fan mode and stop at 30. From 29, one click
                    // sends 30, and further clicks do nothing.
                    if (!(mode.equals("FAN") || mode.equals("2"))) {
                        if (temp < 30) {
                            try {
                                JSONObject postObj = new JSONObject(device.toString());
                                postObj.put("temperature_set", temp + 1);
                                saveAcSettings(postObj);
                                device.put("temperature_set", temp + 1);
                                adapter.notifyItemChanged(position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            holder.turnDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    if (!(mode.equals("FAN") || mode.equals("2"))) {
                        // The lower bound is 20. From 21, one click sends 20, after which this
                        // button does nothing.
                        if (temp > 20) {
                            try {
                                JSONObject postObj = new JSONObject(device.toString());
                                postObj.put("temperature_set", temp - 1);
                                saveAcSettings(postObj);
                                device.put("temperature_set", temp - 1);
                                adapter.notifyItemChanged(position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            holder.lowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        // Fan-speed codes sent by these buttons match the bind switch: 1 low, 2
                        // mid, 3 high, 0 auto.
                        postObj.put("fan_speed", "1");
                        saveAcSettings(postObj);
                        device.put("fan_speed", "1");
                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.midBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        postObj.put("fan_speed", "2");
                        saveAcSettings(postObj);
                        device.put("fan_speed", "2");

                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.highBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        postObj.put("fan_speed", "3");
                        saveAcSettings(postObj);
                        device.put("fan_speed", "3");

                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.autoFanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canControl) {
                        showNotInSchedule();
                        return;
                    }
                    try {
                        JSONObject postObj = new JSONObject(device.toString());
                        postObj.put("fan_speed", "0");
                        saveAcSettings(postObj);
                        device.put("fan_speed", "0");
                        adapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows whatever list the devices field holds now, which showDevices replaces on
            // each reply.
            return devices.size();
        }

        class DeviceViewHolder extends RecyclerView.ViewHolder {
            CardView layoutCard, openBtn;
            LinearLayout openLayout;
            AlleTextView nameText, statusText, tempText;

            AlleTextView fanBtn, coolBtn, heatBtn, dryBtn, autoBtn, lowBtn, midBtn, highBtn, autoFanBtn;

            ImageView turnDownBtn, turnUpBtn, warnIcon;

            /**
             * Looks up every view of the row once, so each bind only sets values and listeners.
             */
            DeviceViewHolder(View v) {
                super(v);
                layoutCard = v.findViewById(R.id.layout);
                openBtn = v.findViewById(R.id.openBtn);
                openLayout = v.findViewById(R.id.openLayout);
                nameText = v.findViewById(R.id.nameText);
                statusText = v.findViewById(R.id.statusText);

                tempText = v.findViewById(R.id.tempText);

                fanBtn = v.findViewById(R.id.fanBtn);
                coolBtn = v.findViewById(R.id.coolBtn);
                heatBtn = v.findViewById(R.id.heatBtn);
                dryBtn = v.findViewById(R.id.dryBtn);
                autoBtn = v.findViewById(R.id.autoBtn);

                lowBtn = v.findViewById(R.id.lowBtn);
                midBtn = v.findViewById(R.id.midBtn);
                highBtn = v.findViewById(R.id.highBtn);
                autoFanBtn = v.findViewById(R.id.autoFanBtn);

                turnDownBtn = v.findViewById(R.id.turnDownBtn);
                turnUpBtn = v.findViewById(R.id.turnUpBtn);
                warnIcon = v.findViewById(R.id.warnIcon);

            }
        }
    }


}
