/*
 * Drives the school energy-management dashboard. After a module permission check, it requests
 * dashboard, conditioner, group and eschno data, caches conditioners and groups in EmsCache, and
 * fills a gauge, power figures and warning styling. setupViews in onCreate binds every view before
 * any request is sent, because the reply handlers write straight into those views. onResume
 * repeats the permission check and refreshes dashboard and conditioner data each time the screen
 * returns. onSuccess sends replies to a handler according to the API name, and onFailure shows the
 * server message in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.ems.schedule.EmsCache;
import app.model.AccountData;
import app.util.DateTools;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class EmsSchMainActivity extends AppCompatActivity implements ApiCallback, ActionListener {

    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    // ── 權限狀態 ──
    private String  programName      = "1";
    /**
     * Stays empty until an eschno reply arrives, so map or electricity screens opened before then
     * receive "".
     */
    private String eschno="";
    /**
     * Static, so the value outlives this activity and always holds the flag from the last
     * dashboard reply processed; it is false if that reply lacked the key.
     */
    public static boolean allowChgScheduleOp=false;
    // ── 成員變數 ──
    private SchoolApp    schoolApp;
    private AccountData  accountData;

    // ── UI 元件 ──
    private ProgressDialog progressDialog;

    private CardView notifyCardView;
    private CardView warningCardView;
    private CardView airCardView;
    private CardView groupCardView;
    private CardView scheduleCardView;
    private CardView elecStatCardView;
    private CardView mapCardView;
    private CardView addValueCardView;
    private CardView chartCardView;

    private GaugeChartView gaugeChartView;

    private AlleTextView notifyText;
    private AlleTextView timeText;
    private AlleTextView nameText;
    private AlleTextView updateTimeText;
    private AlleTextView normalText;
    private AlleTextView allCountText;
    private AlleTextView allCountUnitText;
    private AlleTextView airCountText;
    private AlleTextView airCountUnitText;
    private AlleTextView renewCountText;
    private AlleTextView renewCountUnitText;
    private AlleTextView workingText;
    AlleTextView  urlText;

    /**
     * Worked values: 0 gives "0", 0.004 gives "0.01", 12.345 gives "12.35" and 123.6 gives "124".
     * A negative value also falls into the second branch and shows "0.01". NaN from a missing key
     * fails every comparison and reaches the last branch.
     */
    private String formatPower(double value) {
        if (value == 0) {
            return "0";
        } else if (value < 0.01) {
            return "0.01";
        } else if (value < 100) {
            return String.format("%.2f", value);
        } else {
            return String.format("%.0f", value);
        }
    }

    /**
     * The progress dialog is created here because requestEschno shows it and handleDashboard and
     * onFailure dismiss it.
     */
    private void setupViews() {
        // 變數初始化
        schoolApp   = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        showTitleFragment();
        bindViews();
        setClickListeners();

        // When the check fails, the activity is already finishing, so no requests are sent.
        if (isProgramAllowed()) {
            requestGroupList();
            requestEschno();
        }
    }

    /**
     * 檢查 EMS 模組權限。
     * programName==4 允許繼續；其他改開 EmsClsMainActivity 並關閉本頁。
     *
     * @return true 表示允許繼續，false 表示應中止初始化
     */
    private boolean isProgramAllowed() {
        // The permission key comes from the "prog_name_en" intent extra.
        programName = ModuleAuthStore.getInstance(this).getAuth(
                getIntent().getStringExtra("prog_name_en"));

        // Any value other than "4" opens EmsClsMainActivity instead and finishes this activity.
        if (!programName.equals("4")) {
            startActivity(new Intent(this, EmsClsMainActivity.class));
            onCancel();
            return false;
        }
        return true;
    }

    private void handleConditionerList(JSONArray conditioners) throws JSONException {
        // The full array is cached before counting, so other screens see every conditioner,
        // including those that are off.
        EmsCache.getInstance().setConditioners(conditioners);
        // Keyed by classroom uuid, so several running units in one room count once. For example,
        // three units on, two in room A and one in room B, give 2. Units with no classroom uuid
        // are skipped.
        HashMap<String, String> airGroupMap = new HashMap<>();

        JSONObject conditioner;
        String powerState;
        String classUuid;
        for (int i = 0; i < conditioners.length(); i++) {
            conditioner = conditioners.getJSONObject(i);
            powerState  = conditioner.optString("power_state");
            classUuid   = conditioner.optString("classroom_uuid");

            if (!classUuid.isEmpty() && powerState.equals("1")) {
                airGroupMap.put(classUuid, "");
            }
        }

        workingText.setText(String.valueOf(airGroupMap.size()));

        // 從小工具(Widget)進來時，自動點擊冷氣卡片（只觸發一次）
        if (getIntent().getBooleanExtra("emswidget", false)) {
            // The extra is cleared on the intent because onResume re-requests conditioners on
            // every return. Without this, each refresh would open the air list again.
            getIntent().putExtra("emswidget", false);
            airCardView.performClick();
        }
    }

    private void handleEschnoData(JSONArray eschnoArray) throws JSONException {
        // Only the first entry is read; an empty reply keeps the previous eschno.
        if (eschnoArray.length() > 0) {
            eschno = eschnoArray.getJSONObject(0).optString("eschno");
        }
    }


    // ── View 初始化 ──

    private void bindViews() {
        gaugeChartView   = findViewById(R.id.chart_view);
        notifyCardView   = findViewById(R.id.notifyCardView);
        warningCardView  = findViewById(R.id.warningCardView);
        airCardView      = findViewById(R.id.airCardView);
        groupCardView    = findViewById(R.id.groupCardView);
        scheduleCardView = findViewById(R.id.scheduleCardView);
        elecStatCardView = findViewById(R.id.elecStatCardView);
        mapCardView      = findViewById(R.id.mapCardView);
        addValueCardView = findViewById(R.id.addValueCardView);
        chartCardView    = findViewById(R.id.chartCardView);

        notifyText         = findViewById(R.id.notifyText);
        timeText           = findViewById(R.id.timeText);
        nameText           = findViewById(R.id.nameText);
        updateTimeText     = findViewById(R.id.updateTimeText);
        urlText            = findViewById(R.id.urlText);


        // The underline span covers the whole label so it looks like a link.
        SpannableString content = new SpannableString("能源教材專區");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        urlText.setText(content);

        normalText         = findViewById(R.id.normalText);
        allCountText       = findViewById(R.id.allCountText);
        allCountUnitText   = findViewById(R.id.allCountUnitText);
        airCountText       = findViewById(R.id.airCountText);
        airCountUnitText   = findViewById(R.id.airCountUnitText);
        renewCountText     = findViewById(R.id.renewCountText);
        renewCountUnitText = findViewById(R.id.renewCountUnitText);
        workingText        = findViewById(R.id.workingText);
    }

    private void handleGroupData(JSONArray groups) throws JSONException {
        // If two groups share a uuid, the later one's name wins in the map.
        HashMap<String, String> groupNameMap = new HashMap<>();
        JSONObject group;
        String name;
        String uuid;
        for (int i = 0; i < groups.length(); i++) {
            group = groups.getJSONObject(i);
            name = group.optString("name");
            uuid = group.optString("uuid");
            groupNameMap.put(uuid, name);
        }

        EmsCache.getInstance().setGroupNameMap(groupNameMap);
        EmsCache.getInstance().setGroups(groups);
    }


    private void setClickListeners() {
        // 連結能源教材
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the address to whatever app on the device handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ecloud.ntpc.edu.tw/Education/Download/List"));
                startActivity(intent);
            }
        });

        // 冷房清單
        airCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsAirListActivity.class);
                startActivity(intent);
            }
        });

        // 群組管理
        groupCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsGroupMainActivity.class);
                startActivity(intent);
            }
        });

        // 排程管理
        scheduleCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsScheduleMainActivity.class);
                startActivity(intent);
            }
        });

        // 加值中心
        addValueCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsAddValueMainActivity.class);
                startActivity(intent);
            }
        });

        // 網頁地圖
        mapCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsMapActivity.class);
                // eschno is read when the card is clicked, so it reflects the latest reply, or ""
                // if none has arrived yet.
                intent.putExtra("eschno", getEschno(EmsSchMainActivity.this));
                startActivity(intent);
            }
        });

        // 用電統計
        elecStatCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsElectronicMainActivity.class);
                intent.putExtra("eschno", getEschno(EmsSchMainActivity.this));
                startActivity(intent);
            }
        });

    }

    /**
     * 回傳當前啟用的校號
     */
    private static String getEschno(EmsSchMainActivity emsSchMainActivity) {
        return emsSchMainActivity.eschno;
    }

    private void showTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if ((fm.findFragmentById(R.id.modeltopLayout) == null)) {
            transaction.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("校園能源管理", 1));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("校園能源管理", 1));
            transaction.commit();
        }
    }


    /**
     * The dismiss runs before the length check, so an empty reply still closes the dialog that
     * requestEschno opened.
     */
    private void handleDashboard(JSONArray records) throws JSONException {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // ignore
        }

        if (records.length() > 0) {
            JSONObject obj;
            int contractDemand;
            double total;
            int percent;
            double aircon;
            double renewable;
            double userPercent;
            String overContract;
            String overAlarm;
            String dateinfo;
            String demandflag;
            String demandContent;

            // Only the first record is used; any further records are ignored.
            obj = records.getJSONObject(0);
            contractDemand = obj.optInt("contract_demand");
            total          = obj.optDouble("power_all");
            percent        = obj.optInt("contract_capacity_alarm_percentage");
            aircon         = obj.optDouble("power_aircon");
            renewable      = obj.optDouble("power_green_power");
            userPercent    = obj.optDouble("use_power_percentage");

            overContract   = obj.optString("over_contract_notify");
            overAlarm      = obj.optString("over_contract_alarm_notify");
            dateinfo       = obj.optString("update_time");
            demandflag     = obj.optString("demand_notify");
            demandContent  = obj.optString("demand_content");
            // Builds the "updated ago" label from the elapsed time since update_time.
            String lastUpdateTime = String.format("資料更新時間 %s前", DateTools.elapsedTimeText(dateinfo));
            // optBoolean yields false when the key is missing, so schedule changes are then not
            // allowed.
            allowChgScheduleOp        = obj.optBoolean("allow_chg_schedule_op_target");
            allCountText.setText(formatPower(total));
            airCountText.setText(formatPower(aircon));
            renewCountText.setText(formatPower(renewable));
            timeText.setText(DateTools.formatWithPattern(dateinfo, false, "8"));
            notifyText.setText(demandContent);
            updateTimeText.setText(lastUpdateTime);

            // Either notify flag equal to "1" switches to warning styling: the normal text is
            // hidden, the warning card is shown and the totals are recoloured. Otherwise each of
            // these is set back, so a later reply can clear a warning.
            if (overAlarm.equals("1") || overContract.equals("1")) {
                normalText.setVisibility(View.GONE);
                warningCardView.setVisibility(View.VISIBLE);

                allCountText.setTextColor(Color.parseColor("#ff5a60"));
                allCountUnitText.setTextColor(Color.parseColor("#ff5a60"));
                chartCardView.setCardBackgroundColor(Color.parseColor("#fff5ef"));
            } else {
                normalText.setVisibility(View.VISIBLE);
                warningCardView.setVisibility(View.GONE);

                allCountText.setTextColor(Color.parseColor("#2f4138"));
                allCountUnitText.setTextColor(Color.parseColor("#2f4138"));
                chartCardView.setCardBackgroundColor(Color.WHITE);
            }

            // The demand message is shown only while demand_notify is "1"; its text is set above
            // regardless.
            if (demandflag.equals("1")) {
                notifyText.setVisibility(View.VISIBLE);
            } else {
                notifyText.setVisibility(View.GONE);
            }

            // The gauge receives every input first; updateChart then recalculates and invalidate
            // asks for a redraw.
            gaugeChartView.setTicks(75);
            gaugeChartView.setQuata(contractDemand);
            gaugeChartView.setLimit(percent);
            gaugeChartView.setValue(total);
            gaugeChartView.setPercent(userPercent);
            gaugeChartView.setOver_contract_notify(overContract);
            gaugeChartView.setOver_contract_alarm_notify(overAlarm);
            gaugeChartView.updateChart();
            gaugeChartView.invalidate();
        }
    }

    /**
     * Sends the getConditioner request with an empty parameter object; handleConditionerList
     * processes the "getConditioner" reply.
     */
    private void requestPowerInfo() {
        JSONObject para = new JSONObject();
        // 發出 API 請求
        (new EmsService2(this)).getConditioner(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    /**
     * Sends the getEmsGroup request; onSuccess gives the "getEmsGroup" reply to handleGroupData,
     * which fills the group caches.
     */
    private void requestDashboard() {
        JSONObject para = new JSONObject();
        // 發出 API 請求
        (new EmsService2(this)).getEmsGroup(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    /**
     * Sends the getEschno request; the "getEschno" reply sets the eschno field through
     * handleEschnoData.
     */
    private void requestGroupList() {
        JSONObject para = new JSONObject();
        // 發出 API 請求
        (new EmsService2(this)).getEschno(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }


    // ── ActionListener 實作 ──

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

    // ── Activity 生命週期 ──

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 註冊 Activity 到 SchoolApp
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.models_ems_sch_main);
        setupViews();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start the dashboard and conditioner
        // requests go out alongside the two sent from setupViews.
        if (isProgramAllowed()) {
            requestDashboard();
            requestPowerInfo();
        }
    }

    /**
     * Shows the progress dialog and sends the getDashboard request; handleDashboard or onFailure
     * later dismisses the dialog.
     */
    protected void requestEschno() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            new EmsService2(this).getDashboard(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para,
                    SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            // A failure while sending is only printed to the stack trace.
            e.printStackTrace();
        }
    }

    // ── ApiCallback 實作 ──

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        // Every reply is logged with its API name before dispatch. Unknown names fall to default
        // and are ignored.
        AppLog.log(className, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "get_dashboard":
                handleDashboard(para);
                break;
            case "getConditioner":
                handleConditionerList(para);
                break;
            case "getEmsGroup":
                // 取群組列表
                handleGroupData(para);
                break;
            case "getEschno":
                handleEschnoData(para);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        try {
            progressDialog.dismiss();
            String msg;
            // A missing "message" key falls back to the generic unknown-error string.
            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon, so "E01: Timeout" shows " Timeout". Without
            // a colon, indexOf returns -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any exception while dismissing or building the dialog is printed instead of crashing
            // the activity.
            e.printStackTrace();
        }
    }
}
