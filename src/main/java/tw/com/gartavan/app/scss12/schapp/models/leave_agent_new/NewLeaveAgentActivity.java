/*
 * Drives the leave and substitute-teacher home screen: it shows the signed-in teacher's name,
 * position and photo, then loads server data that later screens depend on. setupContent fires five
 * requests and onResume fires two more, and every reply comes back through onSuccess or onFailure
 * keyed by its apiName. Eight counted replies (including two follow-up requests that getTeaStatus
 * triggers) advance responseCount. Until that count reaches eight, the progress dialog stays up
 * and all tiles ignore taps. The eighth reply may also open one tile on its own, based on the
 * launching intent's "action" extra. Leave types, special-type labels, the revoke setting and
 * supply mappings are kept in static fields or in AppConfig.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import config.AppConfig;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback, so each LeaveAgentApi built with this instance reports its reply here.
 * It also implements ActionListener, whose onCancel closes the screen.
 */
public class NewLeaveAgentActivity
        extends NetworkStatusActivity
        implements ApiCallback, ActionListener {
    /**
     * Keyed as "no_value" from getSpectype items. It is static and never cleared, so entries from
     * earlier loads stay and a repeated key overwrites the old one.
     */
    static HashMap<String, String> spectypeLabels = new HashMap<>();
    /**
     * Maps each leave type's "no" to its full JSON item. getLeaveType replaces the whole map, so
     * stale types are dropped on reload.
     */
    static HashMap<String, JSONObject> leaveTypes = new HashMap<>();
    /**
     * Takes setting.apply_revoke_leave from getSetting. It is an empty string when the server
     * omits the setting.
     */
    static String applyRevokeLeave = "";

    /**
     * Keeps only the text after the last dot of the class name, e.g. "a.b.NewLeaveAgentActivity"
     * becomes "NewLeaveAgentActivity". With no dot, lastIndexOf gives -1 and the full name is
     * kept.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;

    private RoundedImageView accountImage;

    private AlleTextView positionText, nameText, sexText;
    private AlleTextView countText4, countText5, countText6, countText7, countText8;
    private RelativeLayout missionLayout1, missionLayout2, missionLayout3, missionLayout4, missionLayout5,
            missionLayout6, missionLayout7, missionLayout8;
    private LinearLayout applicationLinear;

    private AccountData user;
    private ProgressDialog progressDialog;

    /**
     * Only ever incremented, by onApiResponse. It is never reset, so the auto-open at exactly
     * eight can happen at most once per instance.
     */
    private int responseCount = 0;
    /**
     * Both start empty, so the statistics tile sends "{}" until getDashboard or getReqStatue has
     * replaced them.
     */
    private JSONObject dashboardStats = new JSONObject(),
            leaveStats = new JSONObject();

    /**
     * Fallback used when getReqSupply has no "reqsupply" array; each entry's array index becomes
     * its value ("0", "1", "2").
     */
    private final String[] substituteTypes = {"公費代課", "自費代課", "不排代課"};
    /**
     * Maps supply value to label, filled by getReqSupply and published through
     * AppConfig.setSupplyLabels.
     */
    private final JSONObject supplyLabels = new JSONObject();
    /**
     * Reverse map, label to value, published through AppConfig.setSupplyValues.
     */
    private final JSONObject supplyValues = new JSONObject();

    private String attendanceModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 註冊 Activity
        SchoolApp.getInstance().registerActivity(this);
        // 設定該頁佈局
        setContentView(R.layout.activity_new_leave_agent);

        // 內容設定
        setupContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every resume, including the first one right after onCreate. Each dashboard
        // reply adds to responseCount, while approve-count replies never do.
        requestApproveCount();
        requestDashboard();
    }

    /**
     * Views must be bound before listeners are attached and before text is set. The dialog is
     * shown before any request goes out, so it covers the whole load.
     */
    private void setupContent() {
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        attendanceModule = ModuleAuthStore.getInstance(this).getAuth("app-staff-attendance");

        // ProgressDlg 設定
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Dismissed by the eighth counted reply or by the first onFailure, whichever comes first.
        progressDialog.show();

        bindViews();

        setupTitleFragment();

        setClickListeners();

        try {
            // 設定 TextView
            positionText.setText(user.getPosname() == null ? "" : user.getPosname());
            nameText.setText(user.getName() == null ? "" : user.getName());

            // 老師大頭貼設定
            String pic = user.getPic();
            // Loads the photo only for a non-empty path, appended to the base URL. If Glide fails
            // to load it, the default account icon is shown instead.
            if (!"".equals(pic)) {
                String picUrl = session.getBaseUrl() + pic;
                AppLog.debug(logTag, "picurl = " + picUrl);

                Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception e) {
            // Any exception here is only printed, and the requests below still go out.
            e.printStackTrace();
        }

        // 檢查IP
        requestInternalIpCheck();
        // 假別
        requestLeaveTypes();
        // 個人狀態
        requestTeaStatus();
        // 請假設定
        requestSettings();
        // 代課補助
        requestSupplyList();
    }

    /**
     * Uses >= rather than == because each later onResume adds another dashboard reply, pushing the
     * count past eight.
     */
    private boolean isAllLoaded() {
        return responseCount >= 8;
    }

    private void bindViews() {
        // icon
        accountImage = findViewById(R.id.accountImg);

        // textview
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);

        applicationLinear = findViewById(R.id.applicationLinear);
        missionLayout1 = findViewById(R.id.missionLayout_1);
        missionLayout2 = findViewById(R.id.missionLayout_2);
        missionLayout3 = findViewById(R.id.missionLayout_3);
        missionLayout4 = findViewById(R.id.missionLayout_4);
        countText4 = findViewById(R.id.countText_4);
        missionLayout5 = findViewById(R.id.missionLayout_5);
        countText5 = findViewById(R.id.countText_5);
        missionLayout6 = findViewById(R.id.missionLayout_6);
        countText6 = findViewById(R.id.countText_6);
        missionLayout7 = findViewById(R.id.missionLayout_7);
        countText7 = findViewById(R.id.countText_7);
        missionLayout8 = findViewById(R.id.missionLayout_8);
        countText8 = findViewById(R.id.countText_8);
    }

    private void setClickListeners() {
        // 請假申請
        applicationLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentApply2.class);
                    startActivity(intent);
                }
            }
        });
        // 公假補休簽到
        missionLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentSignLog.class);
                    startActivity(intent);
                }
            }
        });
        // 我的單據
        missionLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentMyList.class);
                    startActivity(intent);
                }
            }
        });
        // 個人狀態統計
        missionLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentStatistics.class);
                    // Statistics gets both loaded objects as JSON text, under the keys "dashBoard"
                    // and "reqStatue".
                    intent.putExtra("dashBoard", dashboardStats.toString());
                    intent.putExtra("reqStatue", leaveStats.toString());
                    startActivity(intent);
                }
            }
        });
        // 請假審核
        missionLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentApprove.class);
                    startActivity(intent);
                }
            }
        });
        missionLayout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentToday.class);
                    startActivity(intent);
                }
            }
        });
        // 補休審核
        missionLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentCompApprove.class);
                    // Three tiles open the same approval screen; only the "type" extra ("comp",
                    // "comp2" or "duty") tells them apart.
                    intent.putExtra("type", "comp");
                    startActivity(intent);
                }
            }
        });
        missionLayout8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentCompApprove.class);
                    intent.putExtra("type", "comp2");
                    startActivity(intent);
                }
            }
        });
        // 值日審核
        missionLayout7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllLoaded()) {
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentCompApprove.class);
                    intent.putExtra("type", "duty");
                    startActivity(intent);
                }
            }
        });
    }

    private void setupTitleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // If a fragment already sits in the container, e.g. after the activity is recreated, it is
        // replaced instead of having a second one added.
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);

        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Also called from the off-campus IP dialog, so confirming that dialog closes this screen.
        finish();
    }

    @Override
    public void onReset2() {

    }

    protected void requestInternalIpCheck() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "checkinternalip");

            LeaveAgentApi api = new LeaveAgentApi(this);

            // Counted reply. onSuccess may block the screen here, depending on the app's
            // internal-IP limit.
            api.selectSignlog("checkinternalip", session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestDashboard() {
        JSONObject params = new JSONObject();

        try {
            LeaveAgentApi api = new LeaveAgentApi(this);

            params.put("angular", "1");

            // Sent on every resume; onSuccess handles it in the getDashboard case.
            api.getDashboard(session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestLeaveTypes() {
        try {
            JSONObject params = new JSONObject();

            params.put("getreqlimitday", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);

            params.put("angular", "1");

            // The reply arrives as a JSON array in para, one object per leave type.
            api.selectReqclassify("getLeaveType", session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from the getTeaStatus reply, with that teacher's leavestatue value.
     */
    protected void requestSpecTypes(String leaveStatus) {
        JSONObject params = new JSONObject();

        try {
            params.put("method", "spectype");
            params.put("leavestatue", leaveStatus);
            params.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);

            api.selectReqclassify("getSpectype", session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same leavestatue as requestSpecTypes; its reply fills leaveStats.
     */
    protected void requestReqStatusByDate(String leaveStatus) {
        try {
            JSONObject params = new JSONObject();

            params.put("method", "attdetbydate");
            params.put("leavestatue", leaveStatus);
            params.put("date", DateTools.currentTimestamp(8));

            LeaveAgentApi api = new LeaveAgentApi(this);

            api.selectReqstatue("getReqStatue", session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestSupplyList() {
        JSONObject params = new JSONObject();

        try {
            params.put("method", "reqsupply");

            LeaveAgentApi api = new LeaveAgentApi(this);

            // The reply fills the two supply maps and AppConfig.
            api.selectReqleaveTool("getReqSupply", session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestTeaStatus() {
        JSONObject params = new JSONObject();

        try {
            params.put("atschool", "1");
            params.put("getAltAndHoldInfo", "1");
            // The user id is sent as a number. If it is not numeric, parseInt throws and the
            // request is never sent.
            params.put("teaid", Integer.parseInt(user.getUserid()));
            params.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);

            api.selectTeaStatue("getTeaStatus", session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestApproveCount() {
        JSONObject params = new JSONObject();

        try {
            params.put("posid", user.getPosid());
            params.put("teaid", Integer.parseInt(user.getUserid()));
            params.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);

            // Its reply only updates badge counts and is not counted toward the load gate.
            api.getApproveCount(session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestSettings() {
        JSONObject params = new JSONObject();

        try {
            params.put("text_title", "approve_setting");
            params.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);

            api.selectText("getSetting", session.getBaseUrl(), params, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject extra, String apiName) {
        try {
            // Only the dialog is dismissed; responseCount is unchanged, so the tiles stay disabled
            // after a failed counted request.
            progressDialog.dismiss();

            String msg;

            if (extra.has("message")) {
                msg = extra.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, e.g. "E01:Token expired" becomes "Token
            // expired". With no colon, indexOf gives -1, so the whole message is kept.
            String message =
                    msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        JSONObject item;
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // Each counted case below calls onApiResponse once, except when an early return or caught
        // exception skips it. getApproveCount never calls it.
        switch (apiName) {
            case "getSpectype":
                JSONArray spectypes;

                if (extra.has("spectypes")) {
                    spectypes = extra.optJSONArray("spectypes");
                } else {
                    spectypes = new JSONArray();
                }


                for (int i = 0; i < spectypes.length(); i++) {
                    item = spectypes.optJSONObject(i);

                    // The server's "label" is stored as the map value and its "value" becomes the
                    // key suffix, e.g. no "3" with value "A" gives key "3_A".
                    String key = item.optString("no");
                    String value = item.optString("label");
                    String label = item.optString("value");
                    spectypeLabels.put(String.format("%s_%s", key, label), value);
                }

                onApiResponse(apiName);
                break;
            case "getLeaveType":
                // A fresh map is built, then assigned to the static field.
                leaveTypes = new HashMap<>();
                for (int i = 0; i < para.length(); i++) {
                    item = para.optJSONObject(i);

                    String no = item.optString("no");

                    leaveTypes.put(no, item);
                }

                onApiResponse(apiName);
                break;
            case "checkinternalip":
                boolean isInternal = extra.optBoolean("is_internal_ip");
                String ip = extra.optString("ip");

                // The block applies only when the internal-IP limit is "1" and the server reports
                // an external address.
                if (SchoolApp.getInstance().getInternalIpLimit().equals("1")) {
                    if (!isInternal) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.notice))
                                .setMessage(String.format("%s為外部IP，不在校內IP，因此無法使用差勤系統", ip))
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm, new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                onCancel();
                                            }
                                        })
                                .show();
                        // Returning skips onApiResponse, so the load never completes. The
                        // non-cancelable dialog's only button finishes the screen.
                        return;
                    }
                }

                onApiResponse(apiName);
                break;
            case "getSetting":
                JSONObject setting;

                if (extra.has("setting")) {
                    setting = extra.optJSONObject("setting");
                } else {
                    setting = new JSONObject();
                }

                // optString gives an empty string when the key is missing, so
                // setting.apply_revoke_leave is never null here.
                applyRevokeLeave = setting.optString("apply_revoke_leave");

                onApiResponse(apiName);
                break;
            case "getTeaStatus":
                // With a status, two follow-up requests are sent that are counted when they reply.
                // Without one, both names are counted at once, so the total still reaches eight.
                if (para.length() > 0) {
                    JSONObject teaStatus = para.getJSONObject(0);
                    requestSpecTypes(teaStatus.optString("leavestatue"));
                    requestReqStatusByDate(teaStatus.optString("leavestatue"));
                } else {
                    onApiResponse("getSpectype");
                    onApiResponse("getReqStatue");
                }
                onApiResponse(apiName);
                break;
            case "getDashboard":
                // This is an empty object when the field is absent. It is passed on as text to the
                // statistics screen.
                dashboardStats = extra.optJSONObject("reqleave_statistics_date");
                if (dashboardStats == null) {
                    dashboardStats = new JSONObject();
                }
                try {
                    // Each reqleave_infos entry must have a depts array; a missing array throws
                    // and skips counting this reply.
                    JSONArray stuleave = extra.getJSONArray("reqleave_infos");
                    int stuValue = 0;
                    JSONObject dept;
                    for (int i = 0; i < stuleave.length(); i++) {
                        JSONObject stuleaveobject = stuleave.getJSONObject(i);
                        JSONArray depts = stuleaveobject.getJSONArray("depts");
                        for (int j = 0; j < depts.length(); j++) {
                            dept = depts.getJSONObject(j);
                            // Null or zero counts are skipped. For example, depts with counts 2,
                            // null and 3 give a badge of 5 on countText6.
                            if (!dept.isNull("count")) {
                                if (dept.getInt("count") != 0) {
                                    stuValue += dept.getInt("count");
                                }
                            }
                        }
                    }
                    if (stuValue != 0) {
                        countText6.setVisibility(View.VISIBLE);
                        countText6.setText(String.valueOf(stuValue));
                    } else {
                        countText6.setVisibility(View.GONE);
                    }

                    // Reached only when the loop finished, so a malformed dashboard does not count
                    // toward the eight.
                    onApiResponse(apiName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "getApproveCount":
                // Needs at least one element and an integer "reqleave". Otherwise a JSONException
                // leaves onSuccess. The other three counts fall back to 0 through optInt.
                item = para.getJSONObject(0);

                int reqleaveCount = item.getInt("reqleave");
                int reqovertime1 = item.optInt("reqovertime_group");
                int reqovertime2 = item.optInt("reqovertime_group2");
                int onDutyCount = item.optInt("onduty");

                // 未審核數量
                if (reqleaveCount != 0) {
                    countText4.setVisibility(View.VISIBLE);
                    countText4.setText(String.valueOf(reqleaveCount));
                } else {
                    countText4.setVisibility(View.GONE);
                }
                if (reqovertime1 != 0) {
                    countText5.setVisibility(View.VISIBLE);
                    countText5.setText(String.valueOf(reqovertime1));
                } else {
                    countText5.setVisibility(View.GONE);
                }
                if (onDutyCount != 0) {
                    countText7.setVisibility(View.VISIBLE);
                    countText7.setText(String.valueOf(onDutyCount));
                } else {
                    countText7.setVisibility(View.GONE);
                }
                if (reqovertime2 != 0) {
                    countText8.setVisibility(View.VISIBLE);
                    countText8.setText(String.valueOf(reqovertime2));
                } else {
                    countText8.setVisibility(View.GONE);
                }

                break;
            case "getReqStatue":
                // Replaced on every reply. Missing fields become empty strings, and the object is
                // passed to statistics as text.
                leaveStats = new JSONObject();
                leaveStats.put("lib", extra.optString("lib"));
                leaveStats.put("lib2_annual_stats", extra.optString("lib2_annual_stats"));

                onApiResponse(apiName);

                break;
            case "getReqSupply":
                if (extra.has("reqsupply")) {
                    JSONArray jsonArray = extra.optJSONArray("reqsupply");
                    // The raw array goes to AppConfig unchanged, while the loop builds the two-way
                    // value and label maps.
                    AppConfig.setReqSupply(jsonArray);
                    JSONObject object;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        object = jsonArray.getJSONObject(i);
                        JSONObject labels = new JSONObject();
                        // A repeated value or label overwrites the earlier pair, since
                        // JSONObject.put replaces existing keys.
                        supplyLabels.put(object.optString("value"), object.optString("label"));
                        supplyValues.put(object.optString("label"), object.optString("value"));
                    }
                } else {
                    // With no server list, the three built-in names get values "0", "1" and "2".
                    for (int i = 0; i < 3; i++) {
                        JSONObject labels = new JSONObject();
                        supplyLabels.put(String.valueOf(i), substituteTypes[i]);
                        supplyValues.put(substituteTypes[i], String.valueOf(i));
                    }
                }

                // Counted before the maps are pushed into AppConfig.
                onApiResponse(apiName);
                AppConfig.setSupplyLabels(supplyLabels);
                AppConfig.setSupplyValues(supplyValues);
                break;
        }
    }

    /**
     * Logs which reply arrived. Only the increment that lands exactly on eight dismisses the
     * dialog and handles the launch action.
     */
    private void onApiResponse(String apiName) {
        responseCount++;

        AppLog.debug(logTag, "apiName = " + apiName);

        // The eight counted names are checkinternalip, getLeaveType, getTeaStatus, getSpectype,
        // getReqStatue, getSetting, getReqSupply and getDashboard.
        if (responseCount == 8) {
            progressDialog.dismiss();

            Intent intent = getIntent();
            String action;

            if (intent.hasExtra("action")) {
                action = intent.getStringExtra("action");
            } else {
                action = "";
            }

            // Opens the tile matching the intent's "action" extra. Because the count is now eight,
            // the tile's isAllLoaded check passes. An unknown or absent action opens nothing.
            switch (action) {
                case "apply":
                    applicationLinear.callOnClick();
                    break;
                case "approve":
                    missionLayout4.callOnClick();
                    break;
                case "approve_onduty":
                    missionLayout7.callOnClick();
                    break;
                case "approve_overtime":
                    missionLayout5.callOnClick();
                    break;
                case "approve_overtime2":
                    missionLayout8.callOnClick();
                    break;
                case "today":
                    missionLayout6.callOnClick();
                    break;
            }
        }
    }
}
