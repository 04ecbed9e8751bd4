/*
 * Shows the server's EMS air-conditioner schedules in a list, with add, edit and delete, and a
 * switch for running air conditioning from the school lesson timetable. On creation it binds
 * views, then asks for the schedule list and the EMS setting; every reply comes back through
 * onSuccess or onFailure and is routed by API name. A successful post, put or delete only triggers
 * a new list request, so scheduleList is always replaced as a whole from the server and never
 * patched locally. saveSchedule picks put or post, and put targets editingUuid, which is set when
 * a row's edit icon is tapped. One progressDialog field is shown before requests and dismissed in
 * the callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.Switch;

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
import app.ems.schedule.EmsCache;
import app.ems.schedule.EmsScheduleSheet;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class EmsScheduleMainActivity extends AppCompatActivity implements ApiCallback, ActionListener {

    /**
     * Takes the text after the last dot of the fully qualified class name, so
     * "...ems.EmsScheduleMainActivity" gives "EmsScheduleMainActivity"; it is used as the tag for
     * debug logging in onSuccess.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView lsnScheduleText, scheduleCountText;
    private ScheduleAdapter scheduleAdapter;
    private RecyclerView recyclerView;
    private LinearLayout addBtn, lsnScheduleLayout;
    private Switch lsnScheduleSwitch;
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private ImageView lsnScheduleIcon;
    //群組 uuid 對應名稱
    private HashMap<String, String> groupNameMap = new HashMap<>();
    /**
     * Backing list for the adapter, which reads it directly; showSchedules replaces the whole list
     * and then notifies the adapter.
     */
    private ArrayList<JSONObject> scheduleList = new ArrayList<>();

    /**
     * Uuid of the row whose edit icon was tapped last, read by saveSchedule when isEdit is true;
     * it stays the empty string until an edit icon is tapped.
     */
    private String editingUuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the app-wide SchoolApp instance before the layout is set.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_ems_schedule_main);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled (repeat count 0); it finishes through
        // onCancel and returns true, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The order matters: the adapter must exist before bindViews attaches it, the progress dialog
     * before requestScheduleList shows it, and the views before any reply tries to fill them.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        scheduleAdapter = new ScheduleAdapter(this);

        // Replaces the empty initial map with the cached uuid-to-name map; the adapter resolves
        // each row's group_uuids through it.
        groupNameMap = EmsCache.getInstance().getGroupNameMap();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        showTopFragment();
        bindViews();
        setListeners();
        requestScheduleList();
        requestEmsSetting();
    }

    //region Shows
    private void showSchedules(JSONArray para) throws JSONException {
        // Any exception from dismiss is ignored, so the list is still rendered.
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {}

        // Each element must be a JSONObject, otherwise getJSONObject throws out of this method; an
        // empty array gives an empty list and the text "共有0筆排程".
        scheduleList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject jsonObject = para.getJSONObject(i);
            scheduleList.add(jsonObject);
        }
        scheduleAdapter.notifyDataSetChanged();

        String msg = String.format("共有%d筆排程", para.length());
        scheduleCountText.setText(msg);
    }

    private void showEmsSetting(JSONArray para) throws JSONException {
        // An empty reply leaves the switch and its label unchanged; only the first element is
        // read.
        if (para.length() < 1) {
            return;
        }
        JSONObject emsSetting = para.getJSONObject(0);
        String autoSwitchAircon = emsSetting.optString("auto_switch_aircon");
        // The switch is checked only when the value is exactly "1"; a missing key gives "" from
        // optString and so reads as off.
        lsnScheduleSwitch.setChecked(autoSwitchAircon.equals("1"));
        lsnScheduleText.setText(autoSwitchAircon.equals("1") ? "已啟動依學校課表開啟冷氣" : "未啟動依學校課表開啟冷氣");
    }
    //endregion

    //region Binds
    private void bindViews() {
        scheduleCountText = findViewById(R.id.scheduleCountText);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(scheduleAdapter);
        addBtn = findViewById(R.id.addBtn);
        lsnScheduleSwitch = findViewById(R.id.lsnScheduleSwitch);
        lsnScheduleText = findViewById(R.id.lsnScheduleText);
        lsnScheduleIcon = findViewById(R.id.lsnScheduleIcon);
        lsnScheduleLayout = findViewById(R.id.lsnScheduleLayout);
    }

    private void setListeners() {
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the schedule sheet with empty arguments, unlike the edit path, which
                // passes isEdit and the row's data.
                EmsScheduleSheet emsScheduleSheet = EmsScheduleSheet.getInstance();
                Bundle bundle = new Bundle();
                emsScheduleSheet.setArguments(bundle);
                emsScheduleSheet.show(getSupportFragmentManager(), "EmsScheduleSheetDialog");
            }
        });

        lsnScheduleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemoDialog();
            }
        });

        lsnScheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 111 is matched in onActivityResult, which reloads the setting when
                // that screen returns.
                startActivityForResult(new Intent(EmsScheduleMainActivity.this, EmsLsnScheduleActivity.class), 111);
            }
        });

        // A Switch toggles its checked state before the click listener runs, so
        // requestUpdateAircon sends the state the user just chose.
        lsnScheduleSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUpdateAircon();
            }
        });
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so there is
     * only one; commitAllowingStateLoss lets the commit go through even after the state has been
     * saved.
     */
    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("排程管理", 1));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("排程管理", 1));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so the setting is fetched again however the timetable screen
        // was left.
        if (requestCode == 111) {
            requestEmsSetting();
        }
    }
    //endregion

    //region Dialogs
    private void showMemoDialog() {
        // Returns at once on rapid repeated taps, so two memo dialogs are not stacked.
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ems_lsn_memo, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        AlleTextView memoText = dialogView.findViewById(R.id.memoText);
        CardView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        SpannableString spannableString = new SpannableString("若依學校課表設定教室冷氣，系統會於設定之日期區間，自動將各班上課教室的冷氣進行啟停動作，設定完成後5~15分鐘生效。");
        // The span bounds are character offsets into the fixed sentence above, with the end
        // excluded, so changing the text means recounting all three ranges.
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 2, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 25, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 39, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        memoText.setText(spannableString);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the dialog closes only through its confirm button.
        dialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void requestDeleteSchedule(String scheduleUuid) {
        // The dialog shown here is dismissed by showSchedules once the refreshed list arrives, or
        // by onFailure if the call fails.
        progressDialog.show();

        EmsService2 emsService2 = new EmsService2(this);
        JSONObject para = new JSONObject();
        emsService2.deleteSchedule(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken(), scheduleUuid);
    }

    private void requestScheduleList() {
        progressDialog.show();

        JSONObject para = new JSONObject();
        EmsService2 emsService2 = new EmsService2(this);
        emsService2.getSchedule(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    /**
     * No progress dialog is shown here, so at startup the dialog from requestScheduleList covers
     * both requests.
     */
    private void requestEmsSetting() {
        JSONObject para = new JSONObject();
        EmsService2 emsService2 = new EmsService2(this);
        emsService2.getEmsSetting(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    //region Posts
    private void requestPostSchedule(JSONObject para) {
        progressDialog.show();

        EmsService2 emsService2 = new EmsService2(this);
        emsService2.postSchedule(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    private void requestPutSchedule(JSONObject para, String uuid) {
        progressDialog.show();

        EmsService2 emsService2 = new EmsService2(this);
        emsService2.putSchedule(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken(), uuid);
    }

    /**
     * Builds a new ProgressDialog in the field before showing it, then sends "enable" as "1" or
     * "0" from the switch's current state.
     */
    private void requestUpdateAircon() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("enable", lsnScheduleSwitch.isChecked() ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 emsService2 = new EmsService2(this);
        emsService2.updateEnableAutoSwitchAircon(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }
    //endregion
    //endregion

    //region Callbacks
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject jsonObject) throws JSONException {
        // Routes by apiName, and a name not listed is ignored. Writes chain as
        // postSchedule/putSchedule/deleteSchedule, then requestScheduleList, then getSchedule,
        // then showSchedules, which dismisses the progress dialog. After an aircon update the
        // setting is reloaded, so the switch shows the server's value.
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getSchedule":
                showSchedules(para);
                break;
            case "postSchedule":
                requestScheduleList();
                break;
            case "putSchedule":
                requestScheduleList();
                break;
            case "deleteSchedule":
                requestScheduleList();
                break;
            case "get_ems_setting":
                showEmsSetting(para);
                break;
            case "update_enable_auto_switch_aircon":
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {}
                requestEmsSetting();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            progressDialog.dismiss();

            String msg;
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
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
    //endregion

    //region Utils
    public void saveSchedule(JSONObject data, boolean isEdit) {
        if (isEdit) {
            requestPutSchedule(data, editingUuid);
        } else {
            requestPostSchedule(data);
        }
    }
    //endregion

    class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public ScheduleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_ems_schedule_main_list_item, parent, false);
            return new ScheduleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ScheduleViewHolder scheduleViewHolder = (ScheduleViewHolder)holder;
            final JSONObject item = scheduleList.get(position);
            String scheduleType = item.optString("schedule_type");
            //region 標題
            String baseDate = DateTools.formatWithPattern(item.optString("sdate"), false, "7");
            // Hour and minute default to 0 when missing and are padded to two digits, so hour 6
            // and minute 5 give "06:05". The date plus time form is kept only for single-day rows.
            int hour = item.optInt("execute_hour");
            int minute = item.optInt("execute_minute");
            String op_target = item.optString("op_target");
            String h = String.valueOf(hour);
            String m = String.valueOf(minute);
            h = hour < 10 ? "0" + h : h;
            m = minute < 10 ? "0" + m : m;
            String scheduleDesc = String.format("%s %s:%s", baseDate, h, m);

            //群組名稱
            String[] groupUuids = item.optString("group_uuids").split(",");
            String groupName = "";
            for (int i = 0; i < groupUuids.length; i++) {
                String temp = "";
                if (groupNameMap.containsKey(groupUuids[i])) {
                    temp = groupNameMap.get(groupUuids[i]);
                }
                groupName = !groupName.isEmpty() ? String.format("%s,%s", groupName, temp) : temp;
            }

            String mode = item.optString("schedule_mode");
            String scheduleAction = item.optString("schedule_action");
            String fanSpeed = item.optString("fan_speed");

            // Fan speed codes "0" to "3" map to labels, and any other value, including a missing
            // one, becomes "".
            switch (fanSpeed) {
                case "0":
                    fanSpeed = "自動";
                    break;
                case "1":
                    fanSpeed = "弱";
                    break;
                case "2":
                    fanSpeed = "中";
                    break;
                case "3":
                    fanSpeed = "強";
                    break;
                default:
                    fanSpeed = "";
                    break;
            }

            // baseDate is reused here to hold the mode text; set_temper defaults to 0 when absent,
            // mode "2" leaves out the temperature, and an unknown mode gives an empty description.
            int setTemper = item.optInt("set_temper");
            switch (mode) {
                case "0":
                    baseDate = String.format("冷氣%d°C，風量 %s", setTemper, fanSpeed);
                    break;
                case "1":
                    baseDate = String.format("除濕%d°C，風量 %s", setTemper, fanSpeed);
                    break;
                case "2":
                    baseDate = String.format("送風，風量 %s", fanSpeed);
                    break;
                case "3":
                    baseDate = String.format("自動%d°C，風量 %s", setTemper, fanSpeed);
                    break;
                case "4":
                    baseDate = String.format("暖氣%d°C，風量 %s", setTemper, fanSpeed);
                    break;
                default:
                    baseDate = "";
                    break;
            }

            String modeDescription = String.format("冷氣模式調整為：%s。", baseDate);
            // Precedence: action "0" replaces the mode text with "off", and op_target "2" then
            // overrides both, picking on or off from the action alone.
            if (scheduleAction.equals("0")) {
                modeDescription = "冷氣模式調整為：關閉";
            }

            if (op_target.equals("2")) {
                if (scheduleAction.equals("0")) {
                    modeDescription = "電表模式調整為：關閉";
                } else {
                    modeDescription = "電表模式調整為：開啟";
                }
            }
            String scheduleName = item.optString("schedule_name");
            scheduleViewHolder.nameText.setText(scheduleName);
            if (scheduleType.equals("1")) {//單日
                scheduleViewHolder.scheduleTypeText.setText("單日排程");
            } else {
                String weekList = item.optString("schedule_days_of_week");
                baseDate = "";
                // contains checks single characters, so the days are always listed Sunday first
                // whatever the input order, and any digit anywhere counts: "3,1,4" gives "一、三、四"
                // and then "每週一、三、四 06:00".
                if (weekList.contains("0")) {//日
                    baseDate = "日";
                }

                if (weekList.contains("1")) {//一
                    baseDate = baseDate.isEmpty() ? "一" : String.format("%s、一", baseDate);
                }

                if (weekList.contains("2")) {//二
                    baseDate = baseDate.isEmpty() ? "二" : String.format("%s、二", baseDate);
                }

                if (weekList.contains("3")) {//三
                    baseDate = baseDate.isEmpty() ? "三" : String.format("%s、三", baseDate);
                }

                if (weekList.contains("4")) {//四
                    baseDate = baseDate.isEmpty() ? "四" : String.format("%s、四", baseDate);
                }

                if (weekList.contains("5")) {//五
                    baseDate = baseDate.isEmpty() ? "五" : String.format("%s、五", baseDate);
                }

                if (weekList.contains("6")) {//六
                    baseDate = baseDate.isEmpty() ? "六" : String.format("%s、六", baseDate);
                }

                //循環排程 每週一、三、四 06:00
                scheduleDesc = String.format("每週%s %s:%s", baseDate, h, m);
                scheduleViewHolder.scheduleTypeText.setText("循環排程");
            }

            scheduleViewHolder.timeText.setText(scheduleDesc);
            //endregion
            //region 內文
            String message = String.format("%s %s", groupName, modeDescription);
            SpannableString spannableString = new SpannableString(message);
            ForegroundColorSpan groupNameSpan = new ForegroundColorSpan(Color.parseColor("#525b6a"));
            ForegroundColorSpan mSpan = new ForegroundColorSpan(Color.parseColor("#3b73d3"));
            // The group name covers [0, groupName.length()); the mode text starts after the single
            // separating space and runs to the end of the message: for a 2-char name and a 10-char
            // description, the second span is [3, 13).
            spannableString.setSpan(groupNameSpan, 0, groupName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(mSpan, groupName.length() + 1, groupName.concat(modeDescription).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scheduleViewHolder.targetText.setText(spannableString);
            //endregion

            //刪除排程
            scheduleViewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(EmsScheduleMainActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("確定要刪除排程？")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the item captured when this row was bound, so the uuid
                                    // deleted is the one the user confirmed on.
                                    String scheduleUuid = item.optString("uuid");
                                    requestDeleteSchedule(scheduleUuid);
                                }
                            }).setNeutralButton(R.string.cancel, null).show();
                }
            });

            //修改排程
            scheduleViewHolder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the sheet opens, so a later saveSchedule(data, true) puts to this
                    // row.
                    editingUuid = item.optString("uuid");
                    EmsScheduleSheet emsScheduleSheet = EmsScheduleSheet.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isEdit", true);
                    // The row goes to the sheet as a JSON string in the arguments Bundle.
                    bundle.putString("data", item.toString());
                    emsScheduleSheet.setArguments(bundle);
                    emsScheduleSheet.show(getSupportFragmentManager(), "EmsScheduleSheetDialog");
                }
            });
        }

        @Override
        public int getItemCount() {
            return scheduleList.size();
        }

        /**
         * Holds the row's views, found once when the row is inflated, so binding does not look
         * them up again.
         */
        class ScheduleViewHolder extends RecyclerView.ViewHolder {
            CardView layoutCard, groupCardView;
            AlleTextView scheduleTypeText, nameText, timeText, targetText, modeText;
            ImageView editIcon, delIcon;

            ScheduleViewHolder(View v) {
                super(v);
                layoutCard = v.findViewById(R.id.layout);
                groupCardView = v.findViewById(R.id.groupCardView);
                scheduleTypeText = v.findViewById(R.id.scheduleTypeText);
                nameText = v.findViewById(R.id.nameText);
                timeText = v.findViewById(R.id.timeText);
                targetText = v.findViewById(R.id.targetText);
                modeText = v.findViewById(R.id.modeText);
                editIcon = v.findViewById(R.id.editIcon);
                delIcon = v.findViewById(R.id.delIcon);
            }
        }
    }
}
