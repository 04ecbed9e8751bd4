/*
 * Builds the leave-agent home screen: it shows the signed-in teacher's position, name and photo,
 * then fills three badge counts and two cached statistics objects from server calls, and opens a
 * sub-page when a panel is tapped. onCreate calls initData, which binds views, attaches the
 * toolbar fragment and click listeners, and starts a chain: the getTeaStatus reply supplies the
 * leave status used to request getReqStatue. Each onResume requests the dashboard, the approval
 * count and the overtime list again. Every reply comes back through onSuccess or onFailure, keyed
 * by the command string, and shares one progress dialog and the fields dashBoardStats and
 * reqStatueStats.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import app.base.NetworkStatusActivity;
import app.api.LeaveAgentApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Leave agent entry.
 *
 * Loads:
 *   1. getTeaStatus   → current teacher status, followed by getReqStatue
 *   2. getReqStatue   → leave statistics for the teacher's leave status
 *   3. getDashboard   → panel counts
 *   4. getApproveCount and getReqovertime → pending counts
 */
public class LeaveAgentActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the text after the last dot of the fully qualified class name, for example
     * "...leave_agent.LeaveAgentActivity" becomes "LeaveAgentActivity", and uses it as the log
     * tag.
     */
    private final String simpleClassName = this.getClass().getName().substring(
            this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData userInfo;
    private String webUrl;

    private ProgressDialog progressDialog;

    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText;
    private RelativeLayout signLogLayout, myListLayout, statisticsLayout;
    private RelativeLayout approveLayout, compApproveLayout, todayLayout;
    private AlleTextView approveCountText, overtimeCountText, leaveCountText;
    private LinearLayout applyLayout;

    // Cached stats for the statistics page
    private JSONObject dashBoardStats;
    /**
     * Built in the getReqStatue branch of onSuccess from two fields of the reply's extra object,
     * and stays null until that reply arrives.
     */
    private JSONObject reqStatueStats;

    /** 初始化 */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        webUrl = ModuleAuthStore.getInstance(this).getAuth("web-leave_agent");
        // A single dialog shared by the dashboard, approval and overtime loads; any success or
        // failure callback dismisses it, whichever command it belongs to.
        progressDialog = new ProgressDialog(this);

        // The views must be bound before the listeners are attached and the profile text is set
        // below, otherwise those calls would act on null fields.
        bindViews();
        showTitleFragment();
        setClickListeners();

        try {
            // A null position or name becomes an empty string, so no "null" text appears.
            positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String pic = userInfo.getPic();
            // When the picture path is empty, no image load is started and the layout's own image
            // stays in place.
            if (!"".equals(pic)) {
                String picUrl = session.getTargetUrlBase() + pic;
                AppLog.debug(simpleClassName, "picurl = " + picUrl);
                // The relative picture path is appended to the server base URL; if loading fails,
                // Glide shows the default account icon.
                Glide.with(this).load(picUrl).error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the teacher-status to leave-statistics chain once per creation, unlike the
        // counts, which reload on every resume.
        loadTeaStatus();
    }

    /** 初始化元件 */
    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applyLayout = findViewById(R.id.applicationLinear);
        signLogLayout = findViewById(R.id.missionLayout_1);
        myListLayout = findViewById(R.id.missionLayout_2);
        statisticsLayout = findViewById(R.id.missionLayout_3);
        approveLayout = findViewById(R.id.missionLayout_4);
        approveCountText = findViewById(R.id.countText_4);
        compApproveLayout = findViewById(R.id.missionLayout_5);
        overtimeCountText = findViewById(R.id.countText_5);
        todayLayout = findViewById(R.id.missionLayout_6);
        leaveCountText = findViewById(R.id.countText_6);
    }

    /** 設定點擊事件 */
    private void setClickListeners() {
        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeaveAgentActivity.this, LeaveAgentApply.class);
                startActivity(i);
            }
        });
        signLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeaveAgentActivity.this, LeaveAgentSignLog.class);
                startActivity(i);
            }
        });
        myListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeaveAgentActivity.this, LeaveAgentMyList.class);
                startActivity(i);
            }
        });
        statisticsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeaveAgentActivity.this, LeaveAgentStatistics.class);
                // dashBoardStats and reqStatueStats are filled only by the getDashboard and
                // getReqStatue callbacks; until both have arrived the page is not opened.
                if (dashBoardStats == null || reqStatueStats == null) {
                    return;
                }
                // JSONObject cannot be put into an Intent directly, so both objects travel as JSON
                // strings for the statistics page to parse.
                i.putExtra("dashBoard", dashBoardStats.toString());
                i.putExtra("reqStatue", reqStatueStats.toString());
                startActivity(i);
            }
        });
        approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeaveAgentActivity.this, LeaveAgentApprove.class);
                startActivity(i);
            }
        });
        compApproveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeaveAgentActivity.this, LeaveAgentCompApprove.class);
                startActivity(i);
            }
        });
        todayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeaveAgentActivity.this, LeaveAgentToday.class);
                startActivity(i);
            }
        });
    }

    /** 顯示標題頭 */
    private void showTitleFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        // Adds the toolbar the first time, and replaces an existing one (for example after the
        // activity is recreated) so that two toolbars never stack in the container.
        if (f == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            // commitAllowingStateLoss lets the transaction go through even if the activity state
            // has already been saved.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            ft.commitAllowingStateLoss();
        }
    }

    /** 取消事件 */
    @Override
    public void onCancel() {
        // Cancel from the ActionListener interface closes this screen; onConfirm and onReset2 do
        // nothing here.
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
    }

    /* ---------------------- data loads ---------------------- */

    /** 取得工作台數據. */
    protected void loadDashboard() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("posid", userInfo.getPosid());
            // The user id is sent as an integer; a non-numeric id throws, the catch only logs it,
            // and no request is sent.
            para.put("teaid", Integer.parseInt(userInfo.getUserid()));
            new LeaveAgentApi(this).getDashboard(
                    session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 取得加班待簽核數量. */
    protected void loadOvertimeCount() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            // The overtime request goes out with an empty parameter object; the badge is later
            // taken from the length of the returned array.
            new LeaveAgentApi(this).getReqovertime(
                    session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 取得年假統計資料. */
    protected void loadReqStatue(String leaveStatue) {
        try {
            JSONObject para = new JSONObject();
            // The query asks for attendance details by date for the given leave status, and the
            // date comes from DateTools.currentTimestamp(8).
            para.put("method", "attdetbydate");
            para.put("leavestatue", leaveStatue);
            para.put("date", DateTools.currentTimestamp(8));
            // Tagged "getReqStatue" so the reply goes to the matching branch of onSuccess, which
            // fills reqStatueStats.
            new LeaveAgentApi(this).selectReqstatue(
                    "getReqStatue", session.getTargetUrlBase(),
                    para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 取得請假待簽核數量. */
    protected void loadApproveCount() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            // Sends status "0" as the filter for the approval count; the reply's reqleave field
            // becomes the badge number.
            para.put("status", "0");
            new LeaveAgentApi(this).getApproveCount(
                    session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 取得教師狀態. */
    protected void loadTeaStatus() {
        JSONObject para = new JSONObject();
        try {
            para.put("atschool", "1");
            para.put("getAltAndHoldInfo", "1");
            para.put("teaid", Integer.parseInt(userInfo.getUserid()));
            para.put("angular", "1");
            // Tagged "getTeaStatus"; its reply supplies the leavestatue value that loadReqStatue
            // then sends.
            new LeaveAgentApi(this).selectTeaStatue(
                    "getTeaStatus", session.getTargetUrlBase(),
                    para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---------------------- callbacks ---------------------- */

    @Override
    public void onFailure(JSONObject error, String command) {
        try {
            progressDialog.dismiss();
            // Uses the server's message when present, otherwise the generic unknown-error string.
            String message = error.has("message") ?
                    error.getString("message") :
                    getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon, so "Error: timeout" becomes "
            // timeout"; with no colon indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with the app singleton before the layout is set.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_leave_agent);
        // initData runs after setContentView because bindViews looks up views that exist only once
        // the layout is inflated.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The three counts are refreshed every time the screen returns to the foreground, so
        // badges reflect changes made on the sub-pages.
        loadDashboard();
        loadApproveCount();
        loadOvertimeCount();

        // When the activity was opened with fromMsg set, the approval page opens directly; the
        // extra is removed so that later resumes do not open it again.
        if (getIntent().getBooleanExtra("fromMsg", false)) {
            approveLayout.callOnClick();
            getIntent().removeExtra("fromMsg");
        }
    }

    /** 串接成功 */
    @Override
    public void onSuccess(JSONArray responseBodyAry, String command, JSONObject extra)
            throws JSONException {
        AppLog.debug(simpleClassName, "ApiName = " + command + " para = " + responseBodyAry + " extra = " + extra);
        // The dialog is dismissed before the switch, and commands not listed below are ignored.
        progressDialog.dismiss();
        switch (command) {
            case "getTeaStatus": {
                // An empty reply means loadReqStatue is never called, so reqStatueStats stays null
                // and a tap on the statistics panel does nothing.
                if (responseBodyAry.length() > 0) {
                    JSONObject obj = responseBodyAry.getJSONObject(0);
                    loadReqStatue(obj.optString("leavestatue"));
                }
                break;
            }
            case "getReqStatue": {
                // A fresh object replaces any earlier one, holding lib and lib2_annual_stats as
                // strings; optString gives "" for a missing key.
                reqStatueStats = new JSONObject();
                reqStatueStats.put("lib", extra.optString("lib"));
                reqStatueStats.put("lib2_annual_stats", extra.optString("lib2_annual_stats"));
                break;
            }
            case "getApproveCount": {
                // Only the first element's reqleave value is read; zero hides the badge instead of
                // showing "0".
                int count = responseBodyAry.getJSONObject(0).getInt("reqleave");
                if (count != 0) {
                    approveCountText.setVisibility(View.VISIBLE);
                    approveCountText.setText(String.valueOf(count));
                } else {
                    approveCountText.setVisibility(View.GONE);
                }
                break;
            }
            case "getReqovertime": {
                // The overtime badge counts the returned entries, so three pending items show "3".
                int count = responseBodyAry.length();
                if (count != 0) {
                    overtimeCountText.setVisibility(View.VISIBLE);
                    overtimeCountText.setText(String.valueOf(count));
                } else {
                    overtimeCountText.setVisibility(View.GONE);
                }
                break;
            }
            case "getDashboard": {
                // optJSONObject gives null when the key is missing or not an object, which keeps
                // the statistics panel closed.
                dashBoardStats = extra.optJSONObject("reqleave_statistics_date");
                // Sum the non-zero counts of all departments
                try {
                    JSONArray leaveInfos = extra.getJSONArray("reqleave_infos");
                    int totalCount = 0;
                    // Adds up every department count across all leave entries; for example depts
                    // counts of 2, null, 0 and 3 give a total of 5.
                    for (int i = 0; i < leaveInfos.length(); i++) {
                        JSONObject leaveInfo = leaveInfos.getJSONObject(i);
                        JSONArray depts = leaveInfo.getJSONArray("depts");
                        for (int j = 0; j < depts.length(); j++) {
                            JSONObject dept = depts.getJSONObject(j);
                            // A null count would make getInt throw, so it is checked first; zero
                            // counts are skipped because they add nothing.
                            if (!dept.isNull("count") && dept.getInt("count") != 0) {
                                totalCount += dept.getInt("count");
                            }
                        }
                    }
                    // A total of zero hides the today badge rather than showing "0".
                    if (totalCount != 0) {
                        leaveCountText.setVisibility(View.VISIBLE);
                        leaveCountText.setText(String.valueOf(totalCount));
                    } else {
                        leaveCountText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
