/*
 * Runs the online punch screen, where a user signs in and out for the day and signs in and out of
 * today's overtime entries. onCreate builds the views, the toolbar fragment and the click
 * handlers, then sends three requests: current IP, today's punch log and the dashboard. Every
 * reply returns through onSuccess or onFailure, switched on the API name, which fills the text
 * views or the overtime adapter. Each punch reply triggers a reload of the log or the list it
 * changed. The field punchOutTime, filled from the punch log, links that reply to the sign-out
 * button's early-leave check, and a self-reposting runnable refreshes the clock while the screen
 * is resumed.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class NewLeavePunch extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Built on the looper of the thread creating the activity, so the clock runnable posted here
     * runs on that same thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * Simple class name used as the log tag in onSuccess, e.g. "a.b.NewLeavePunch" gives
     * "NewLeavePunch". With no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog loadingDialog;
    AlleTextView timeText;
    private AlleTextView ipText;
    private AlleTextView ipRefreshText;
    private AlleTextView inText;
    private AlleTextView inSetText;
    private AlleTextView outText;
    private AlleTextView outSetText;
    private AlleTextView outLimitText;
    private AlleTextView signLogText;
    private AlleTextView todayOtsText;
    private RecyclerView recyclerView;
    private PunchListAdapter adapter;
    private Runnable timeRunnable;

    /**
     * Needs the content view already set, because bindViews looks up views from it. It also
     * assigns timeRunnable, which onResume posts, so it must run before the first resume.
     */
    private void init() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        bindViews();
        setupFragment();
        setClickListeners();
        adapter = new PunchListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Redraws the clock and reposts itself one second later, forming a loop. onResume starts
        // the loop and onPause removes it, so it only runs while the screen is visible.
        timeRunnable = new Runnable() {

            @Override
            public void run() {
                String currentTime = DateTools.formatPattern(DateTools.currentTimestamp(14), false, "目前時間：yyyy-MM-dd HH:mm:ss");
                SpannableString ss = new SpannableString(currentTime);
                // Index 16 is the five-character label plus the eleven-character date-and-space
                // part of the pattern. When the output follows the pattern's layout, only the time
                // of day is coloured red.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), 16, ss.length(), 0);
                timeText.setText(ss);
                handler.postDelayed(timeRunnable, 1000);
            }
        };

        // The three requests run at once. Only refreshIp shows the loading dialog, but any reply
        // dismisses it in onSuccess, so the first reply to arrive closes it.
        refreshIp();
        loadPunchSignLog();
        loadOvertimeList();
    }

    private void bindViews() {
        timeText = findViewById(R.id.timeText);
        ipText = findViewById(R.id.ipText);
        ipRefreshText = findViewById(R.id.ipRefreshText);
        inText = findViewById(R.id.inText);
        inSetText = findViewById(R.id.inSetText);
        outText = findViewById(R.id.outText);
        outSetText = findViewById(R.id.outSetText);
        outLimitText = findViewById(R.id.outLimitText);
        signLogText = findViewById(R.id.signLogText);
        todayOtsText = findViewById(R.id.tv_mytodayots);

        recyclerView = findViewById(R.id.recyclerView);
    }


    /**
     * One shared listener serves all four clickable views and dispatches on the view id.
     */
    private void setClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                // Taps are ignored while the loading dialog is up, which happens during an IP
                // refresh. This keeps a punch from being sent before the current request has
                // answered.
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.ipRefreshText:
                        refreshIp();
                        break;
                    case R.id.inSetText:
                        punchIn();
                        break;
                    case R.id.outSetText:
                        // Takes characters 8 to 11 of the 14-character timestamp; in a
                        // yyyyMMddHHmmss layout these are the hour and minute, e.g. "1530".
                        String now = DateTools.currentTimestamp(14);
                        String nowHhmm = now.substring(8, 12);
                        try {
                            // Compares both times as integers. With punchOutTime "1700" and now
                            // "1530", 1700 > 1530, so the user must confirm before signing out. An
                            // empty punchOutTime, meaning the log has not loaded, signs out at
                            // once. A value that is not a plain number throws, which is caught
                            // below, and no sign-out is sent.
                            if (!punchOutTime.isEmpty() && Integer.parseInt(punchOutTime) > Integer.parseInt(nowHhmm)) {
                                //提早簽退
                                AlertDialog.Builder dialog = new AlertDialog.Builder(NewLeavePunch.this);
                                dialog.setTitle(R.string.notice)
                                        .setMessage("未到下班時間，確定要提早簽退嗎？")
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                punchOut();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            } else {
                                punchOut();
                            }


                        } catch (Exception e) {
                            // Reached only when parsing the times fails; the toast says sign-out
                            // failed and no request goes out.
                            Toast.makeText(NewLeavePunch.this, "簽退失敗", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    case R.id.signLogText:
                        Intent sign = new Intent(NewLeavePunch.this, NewLeaveAgentSignLog.class);
                        startActivity(sign);
                        break;
                }
            }
        };
        ipRefreshText.setOnClickListener(listener);
        inSetText.setOnClickListener(listener);
        outSetText.setOnClickListener(listener);
        signLogText.setOnClickListener(listener);
    }

    /**
     * Adds the toolbar when the container is empty and replaces it otherwise, so recreating the
     * activity does not stack a second toolbar.
     */
    private void setupFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("線上打卡", 1));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("線上打卡", 1));
            transaction.commit();
        }

    }

    @Override
    public void onConfirm() {

    }

    /**
     * The ActionListener cancel callback closes this screen; the confirm and reset2 callbacks do
     * nothing here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Sends the dashboard request with angular set to "1". Its reply, under "getDashboard", shows
     * or hides the today label and refills the overtime list.
     */
    protected void loadOvertimeList() {
        JSONObject param = new JSONObject();
        try {
            LeaveAgentApi api = new LeaveAgentApi(this);
            param.put("angular", "1");
            api.getDashboard(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The only request that shows the loading dialog, which also blocks clicks until a reply
     * arrives. The reply under "getIP" writes the IP text and shows a toast.
     */
    protected void refreshIp() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("getip", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getIP(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty parameter object. The reply, under "getPunchSignLog", sets punchOutTime and
     * the sign-in, sign-out and earliest sign-out texts.
     */
    protected void loadPunchSignLog() {
        JSONObject param = new JSONObject();
        try {
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getPunchSignLog(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Regular daily sign-in. The first argument to updateSignlog is the name onSuccess later
     * switches on, so this reply lands in the "setPunchin" case.
     */
    protected void punchIn() {
        JSONObject param = new JSONObject();
        try {
            LeaveAgentApi api = new LeaveAgentApi(this);
            param.put("method", "punchin");
            api.updateSignlog("setPunchin", session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Regular daily sign-out, reached directly or after the early-leave confirmation. Its reply
     * lands in the "setPunchout" case.
     */
    protected void punchOut() {
        JSONObject param = new JSONObject();
        try {
            LeaveAgentApi api = new LeaveAgentApi(this);
            param.put("method", "punchout");
            api.updateSignlog("setPunchout", session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overtime sign-in or sign-out for one list row, called from the row's cards with method
     * "punchin" or "punchout". The method is also passed as the API name, so the reply lands in
     * the "punchin"/"punchout" case. That case reloads the dashboard rather than the punch log.
     */
    protected void submitSignRequest(String method, String uuid, int id) {
        try {
            JSONObject param = new JSONObject();
            param.put("method", method);
            param.put("uuid", uuid);
            param.put("id", id);
            param.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateReqovertimeGroup(method, session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers with the application before the layout is set; the layout must be set before
        // init, which looks up views.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_punch);
        init();
    }

    /**
     * Raw punchout_time from the punch log, stored before any formatting so the sign-out handler
     * can parse it as a number. It stays empty until the log reply arrives.
     */
    String punchOutTime = "";

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(timeRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first clock update appears one second after resuming. onPause removes the callback,
        // so pause and resume never leave two loops running.
        handler.postDelayed(timeRunnable, 1000);
    }

    @Override
    public void onFailure(JSONObject obj, String apiName) {
        try {
            loadingDialog.dismiss();
            // Falls back to the unknown-error string when the reply has no message.
            String errorMsg = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, e.g. "Error: bad token" becomes " bad
            // token". With no colon, indexOf gives -1 and the whole message is kept.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        // Dismisses the dialog for every reply, not just getIP, which is harmless when it is not
        // showing.
        loadingDialog.dismiss();
        switch (apiName) {
            case "getIP":
                String ip = extra.optString("ip");
                ipText.setText(String.format("目前IP位置：%s", ip));
                Toast.makeText(NewLeavePunch.this, "IP位置已重整", Toast.LENGTH_SHORT).show();
                break;
            case "getPunchSignLog":
                // The local variable shadows the field. The raw value goes into the field first,
                // and only the local copy is reformatted for display.
                String punchOutTime = extra.optString("punchout_time");
                this.punchOutTime = punchOutTime;
                punchOutTime = DateTools.formatTime(punchOutTime);
                String punchin = extra.optString("punchin");
                String punchout = extra.optString("punchout");
                outLimitText.setText(String.format("最早可簽退時間為 %s 以後", punchOutTime));
                inText.setText(String.format("今日簽到時間：%s", punchin));
                outText.setText(String.format("今日簽退時間：%s", punchout));
                break;
            case "getDashboard":
                // A missing key gives an empty array. A key whose value is not an array makes
                // optJSONArray return null; that case hides the label and gives the adapter an
                // empty array below.
                JSONArray reqovertimeGroupList = extra.has("mytodayots") ? extra.optJSONArray("mytodayots") : new JSONArray();
                if (reqovertimeGroupList != null && reqovertimeGroupList.length() > 0) {
                    todayOtsText.setVisibility(View.VISIBLE);
                } else {
                    todayOtsText.setVisibility(View.GONE);
                }
                adapter.setData(reqovertimeGroupList != null ? reqovertimeGroupList : new JSONArray());
                break;
            case "setPunchin":
            case "setPunchout":
                // Success is read from the value of the first result element. A missing element
                // becomes an empty object whose value reads as 0, which takes the failure branch.
                JSONObject stptime = result.optJSONObject(0) == null ? new JSONObject() : result.optJSONObject(0);
                int stpStatus = stptime.optInt("value");
                String stpip = extra.optString("ip");
                String stpmessage = extra.optString("message");
                String stpteaName = extra.optString("teaname");
                String timestring = extra.optString("timestring");
                // Any positive value counts as success; zero or negative shows the failure toast
                // with the server's message.
                if (stpStatus > 0) {
                    if (apiName.equals("setPunchin")) {
                        Toast.makeText(NewLeavePunch.this, String.format("%s(IP:%s)上班 刷卡成功\n時間為：%s", stpteaName, stpip, timestring), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(NewLeavePunch.this, String.format("%s(IP:%s)下班 刷卡成功\n時間為：%s", stpteaName, stpip, timestring), Toast.LENGTH_LONG).show();
                    }
                } else {
                    //簽到失敗
                    Toast.makeText(NewLeavePunch.this, String.format("%s(IP:%s)簽到退失敗\n原因：%s", stpteaName, stpip, stpmessage), Toast.LENGTH_LONG).show();
                }
                // After a regular punch in or out, the punch log is reloaded so the shown sign-in
                // and sign-out times are updated.
                loadPunchSignLog();
                break;
            case "punchin":
            case "punchout":
                // Same success rule as the regular punch: a positive value in the first result
                // element, with 0 when it is absent.
                JSONObject updatePunchLog = result.optJSONObject(0) == null ? new JSONObject() : result.optJSONObject(0);
                String sign_stime = DateTools.formatTime(extra.optString("sign_stime"));
                String sign_etime = DateTools.formatTime(extra.optString("sign_etime"));
                int status = updatePunchLog.optInt("value");
                String message = extra.optString("message");
                if (status > 0) {
                    if (apiName.equals("punchin")) {
                        Toast.makeText(NewLeavePunch.this, String.format("加班簽到成功\n時間為：%s", sign_stime), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(NewLeavePunch.this, String.format("加班簽退成功\n時間為：%s", sign_etime), Toast.LENGTH_LONG).show();
                    }
                } else {
                    //簽到失敗
                    Toast.makeText(NewLeavePunch.this, String.format("加班簽到退失敗\n原因：%s", message), Toast.LENGTH_LONG).show();
                }
                // After an overtime punch, the overtime list is reloaded. loadOvertimeList issues
                // getDashboard, whose reply fills the adapter.
                loadOvertimeList();
                break;
        }
    }

    /**
     * Shows today's overtime entries from the dashboard reply, one row per JSON object. Each row's
     * cards send overtime sign-in or sign-out through submitSignRequest.
     */
    public class PunchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        /**
         * Starts empty, so the list shows no rows until the first dashboard reply.
         */
        private JSONArray data = new JSONArray();

        public PunchListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PunchViewHolder h = (PunchViewHolder) holder;
            try {
                // A slot that is not an object gives null. Reading from it throws, which is caught
                // at the end, and that row keeps whatever its recycled views last showed.
                JSONObject obj = data.optJSONObject(position);
                String typeString = obj.optString("pjt");
                String req_desc = obj.optString("req_desc");
                String req_stime = DateTools.formatTime(obj.optString("req_stime"));
                String req_etime = DateTools.formatTime(obj.optString("req_etime"));
                String req_hours = obj.optString("req_hours");
                String req_mins = obj.optString("req_mins");
                String req_date = obj.optString("req_date");
                String sign_stime = DateTools.formatTime(obj.optString("sign_stime"));
                String sign_etime = DateTools.formatTime(obj.optString("sign_etime"));
                String group_uuid = obj.optString("group_uuid");
                int id = obj.optInt("id");
                //時間長度
                if (StringUtil.isBlank(sign_stime) || StringUtil.isBlank(sign_etime)) {
                    h.totalText.setText("");
                } else {
                    // The colons are stripped from the formatted times, and each is joined to the
                    // request date and a zero suffix to form the stamps compared by
                    // secondsBetween.
                    String startStamp = req_date.concat(sign_stime.replace(":", "")).concat("00000");
                    String endStamp = req_date.concat(sign_etime.replace(":", "")).concat("00000");
                    int totalTime = DateTools.secondsBetween(startStamp, endStamp);
                    // Splits the seconds into whole hours and leftover minutes, e.g. 5400 seconds
                    // gives 90 minutes, so 1 hour and 30 minutes.
                    int minutes = totalTime / 60 % 60;
                    int hours = totalTime / 60 / 60;
                    // An end before the start gives negative seconds. Java division truncates
                    // toward zero, so -5400 gives -1 hour and -30 minutes, and the total is
                    // blanked.
                    if (hours >= 0 && minutes >= 0) {
                        h.totalText.setText(String.format("共%s時%s分", hours, minutes));
                    } else {
                        h.totalText.setText("");
                    }
                }
                // Code "0" is general overtime and "1" is project overtime, each with its own card
                // colour; other codes change neither the text nor the colour.
                switch (typeString) {
                    case "0":
                        h.typeText.setText("一般加班");
                        h.typeCard.setCardBackgroundColor(Color.parseColor("#79b2bf"));
                        break;
                    case "1":
                        h.typeText.setText("專案加班");
                        h.typeCard.setCardBackgroundColor(Color.parseColor("#8BBC87"));
                        break;
                }
                h.descText.setText(String.format("事由：%s", req_desc));
                h.reqTimeText.setText(String.format("預計加班時間：%s ~ %s 共%s時%s分", req_stime, req_etime, req_hours, req_mins));
                if (!StringUtil.isBlank(sign_stime)) {
                    h.realStimeText.setText(String.format("電子簽到時間：%s", sign_stime));
                } else {
                    h.realStimeText.setText("");
                }
                if (!StringUtil.isBlank(sign_etime)) {
                    h.realEtimeText.setText(String.format("電子簽退時間：%s", sign_etime));
                } else {
                    h.realEtimeText.setText("");
                }
                // The listeners capture this row's group uuid and id, so rebinding a recycled view
                // replaces them with the new row's values.
                h.inCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitSignRequest("punchin", group_uuid, id);
                    }
                });
                h.outCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitSignRequest("punchout", group_uuid, id);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches item views
            // itself.
            View view = inflater.inflate(R.layout.item_leave_punch, parent, false);
            return new PunchViewHolder(view);
        }

        /**
         * Looks up the row's views once at creation, so binding only sets text, colours and
         * listeners.
         */
        class PunchViewHolder extends RecyclerView.ViewHolder {
            CardView typeCard;
            AlleTextView typeText;
            AlleTextView descText;
            AlleTextView reqTimeText;
            AlleTextView realStimeText;
            CardView inCard;
            AlleTextView realEtimeText;
            CardView outCard;
            AlleTextView totalText;

            PunchViewHolder(View itemView) {
                super(itemView);
                typeCard = itemView.findViewById(R.id.cardview_type);
                typeText = itemView.findViewById(R.id.tv_type);
                descText = itemView.findViewById(R.id.tv_desc);
                reqTimeText = itemView.findViewById(R.id.tv_req_time);
                realStimeText = itemView.findViewById(R.id.tv_real_stime);
                inCard = itemView.findViewById(R.id.cardview_in);
                realEtimeText = itemView.findViewById(R.id.tv_real_etime);
                outCard = itemView.findViewById(R.id.cardview_out);
                totalText = itemView.findViewById(R.id.tv_total);
            }

        }

    }
}
