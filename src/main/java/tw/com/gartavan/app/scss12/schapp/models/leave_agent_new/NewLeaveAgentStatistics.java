/*
 * Shows a leave statistics screen: a profile header for the signed-in account, then a list of
 * per-leave-type rows with used and allowed amounts. On create, the activity reads two JSON extras
 * and sends a leave-agent request. It then picks the statistics date range from those extras and
 * shows a loading dialog. The request's success callback builds the row list from the response
 * extras and hands it to the inner adapter. The adapter reads the activity's startDate and endDate
 * for its header title, and for the detail screen it opens when a row is tapped.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.LeaveAgentApi;

import app.data.AccountRepository;

import app.data.ModuleAuthStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.model.AccountData;
import app.util.DateTools;

public class NewLeaveAgentStatistics extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.NewLeaveAgentStatistics"
     * gives "NewLeaveAgentStatistics" as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private String attendanceUrl;
    private RoundedImageView avatarImage;
    private AlleTextView positionText, nameText, sexText;

    private RecyclerView recyclerView;
    /**
     * Both start empty and are filled in initData. The adapter reads them each time it binds the
     * header and each time a row is clicked, so it uses their current values at that moment.
     */
    private String startDate = "", endDate = "";

    private SchoolApp session;
    private AccountData user;
    private ProgressDialog loadingDialog;

    // 保留原始 JSONObject
    private JSONObject dashboardJson, reqStatusJson;
    /**
     * Tapping this layout opens the apply screen; see setApplyClickListener.
     */
    private LinearLayout applyLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_new_leave_agent_statistics);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The order matters: views must be bound before the listener and texts are set, and
     * parseIntentExtras must run before reqStatusJson and dashboardJson are read further down.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        attendanceUrl = ModuleAuthStore.getInstance(this).getAuth("app-staff-attendance");
        bindViews();
        setupTitleFragment();
        setApplyClickListener();
        parseIntentExtras();
        // Any exception while filling the profile fields is printed and swallowed, so the request
        // and date setup below still run.
        try {
            positionText.setText(user.getPosname() == null ? "" : user.getPosname());
            nameText.setText(user.getName() == null ? "" : user.getName());
            String picPath = user.getPic();
            // The avatar is loaded only for a non-empty path. The URL is the base URL with
            // the path appended, and the default icon is set through Glide for this load.
            if (!"".equals(picPath)) {
                String picUrl = session.getTargetUrlBase() + picPath;
                AppLog.debug(tag, "picurl = " + picUrl);
                Glide
                        .with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(avatarImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only sends the request. The rows are built later, in onSuccess, so the code below runs
        // before any response is handled.
        loadLeaveAgent();
        // Date range choice: with lib "2" and lib2_annual_stats "2",
        // statistic_start_date/statistic_end_date are used. With lib "2" and any other
        // lib2_annual_stats value, balance_sdate/balance_edate are used. Any other lib uses the
        // statistic_* pair. A missing key reads as "" through optString.
        String lib = reqStatusJson.optString("lib");
        String lib2_annual_stats = reqStatusJson.optString("lib2_annual_stats");
        if ("2".equals(lib)) {
            if("2".equals(lib2_annual_stats)){
                startDate = dashboardJson.optString("statistic_start_date");
                endDate = dashboardJson.optString("statistic_end_date");
            }else {
                startDate = dashboardJson.optString("balance_sdate");
                endDate = dashboardJson.optString("balance_edate");
            }
        } else {
            startDate = dashboardJson.optString("statistic_start_date");
            endDate = dashboardJson.optString("statistic_end_date");
        }
        // The dialog is dismissed in onSuccess and again in onFailure.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

    }

    /**
     * Reads the extras under the keys "dashBoard" and "reqStatue", which the sending screen must
     * use exactly as written. A missing or blank extra becomes an empty JSONObject, so later
     * optString calls return "" rather than failing.
     */
    private void parseIntentExtras() {
        Intent intent = getIntent();

        // 從 Intent 中取出字串
        String dashBoard = intent.getStringExtra("dashBoard");
        String reqStatue = intent.getStringExtra("reqStatue");

        try {

            // 解析 dashBoard JSON
            if (StringUtil.isBlank(dashBoard)) {
                dashboardJson = new JSONObject();
            }else{
                dashboardJson = new JSONObject(dashBoard);
            }
            // 解析 reqStatue JSON
            if (StringUtil.isBlank(reqStatue)) {
                reqStatusJson = new JSONObject();
            }else{
                reqStatusJson = new JSONObject(reqStatue);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void bindViews() {
        avatarImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applyLinear = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Opens NewLeaveAgentApply2 with no extras; nothing from this screen is passed on.
     */
    private void setApplyClickListener(){
        applyLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NewLeaveAgentStatistics.this, NewLeaveAgentApply2.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 更新toolbar Fragment
     */
    private void setupTitleFragment() {
        // If a fragment already sits in modeltopLayout it is replaced, otherwise one is added, so
        // the container holds a single toolbar either way.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        }
    }

    /**
     * Only this ActionListener callback acts, by closing the activity; onConfirm and onReset2 are
     * left empty.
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

    }

    /**
     * Exceptions while building the body or calling the API are printed and not passed on.
     */
    protected void loadLeaveAgent() {
        try {
            JSONObject postObj = new JSONObject();
            // The activity, which implements ApiCallback, is passed to the API object; responses
            // are handled in onSuccess and onFailure below.
            LeaveAgentApi leaveApi = new LeaveAgentApi(NewLeaveAgentStatistics.this);
            // The request body carries only angular=1. The base URL and access token are passed
            // separately.
            postObj.put("angular", "1");
            leaveApi.getLeaveAgent(session.getTargetUrlBase(), postObj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extras) throws JSONException {
        // The row data is taken from extras; jsonArray is only logged. Any other apiName dismisses
        // the dialog and does nothing more.
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extras);
        loadingDialog.dismiss();
        switch (apiName) {
            case "getLeaveAgent" :
                showLeaveList(extras);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            loadingDialog.dismiss();

            // Without a "message" key, a localized unknown-error string is used instead.
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon. "Error: timeout" becomes "
            // timeout", keeping the leading space. With no colon, indexOf gives -1, so
            // substring(0) keeps the whole text.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(NewLeaveAgentStatistics.this).setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getJSONArray and getJSONObject throw JSONException when a key is missing. That exception
     * leaves onSuccess, and no list is set.
     */
    private void showLeaveList(JSONObject extras) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray reqleave_statistics = extras.getJSONArray("reqleave_statistics");
        JSONObject statistics_17 = extras.getJSONObject("statistics17");
        JSONObject statistics_27 = extras.getJSONObject("statistics27");
        JSONObject statistics_28 = extras.getJSONObject("statistics28");
        JSONObject statistics_29 = extras.getJSONObject("statistics29");
        // The header marker goes first so it lands at position 0. The adapter only checks that the
        // "header" key exists, not its value 1.
        JSONObject header = new JSONObject();
        header.put("header", 1);
        items.add(header);
        for (int i = 0; i < reqleave_statistics.length(); i++) {
            JSONObject row = reqleave_statistics.getJSONObject(i);
            // A row with no "no" key keeps the "" default and is therefore listed.
            String no = "";
            if (row.has("no")) {
                no = row.optString("no");
            }
            // Rows numbered 1a, 1b and 1c are left out; every other row keeps its server order.
            if (!no.equals("1a") && !no.equals("1b") && !no.equals("1c")) {
                items.add(row);
            }
        }
        // The four separate statistics objects are added after the regular rows, in the order 17,
        // 27, 28, 29, and each only when its "limit" is not blank.
        if (!StringUtil.isBlank(statistics_17.optString("limit"))) {
            items.add(statistics_17);
        }
        if (!StringUtil.isBlank(statistics_27.optString("limit"))) {
            items.add(statistics_27);
        }
        if (!StringUtil.isBlank(statistics_28.optString("limit"))) {
            items.add(statistics_28);
        }
        if (!StringUtil.isBlank(statistics_29.optString("limit"))) {
            items.add(statistics_29);
        }
        AppLog.debug(tag, "list = " + items);
        // Each successful response creates a new adapter and layout manager, which replace
        // whatever the list showed before.
        LeaveStatisticsAdapter adapter = new LeaveStatisticsAdapter(this, items);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Declared as an inner, non-static class, so it can read the activity's startDate and endDate
     * and start activities from row clicks.
     */
    public class LeaveStatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public LeaveStatisticsAdapter(Context context, List<JSONObject> data) {
            this.inflater = LayoutInflater.from(context);
            this.items = data;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 comes from getItemViewType for the header marker; every other item uses the
            // statistics row layout.
            if (viewType == 1) {// header
                View view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_statistics_list, parent, false);
                return new StatisticViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject item = items.get(position);
            if (viewType == 1) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.icon.setImageResource(R.drawable.icon_statistic);
                // The title is the fixed label followed by " (start ~ end)". Each date is passed
                // through DateTools.formatPattern with the pattern yyyy/MM/dd.
                headerHolder.title.setText("假別統計" + String.format(" (%s ~ %s)",
                        DateTools.formatPattern(startDate, true, "yyyy/MM/dd"),
                        DateTools.formatPattern(endDate, true, "yyyy/MM/dd")));
            } else {
                StatisticViewHolder statisticHolder = (StatisticViewHolder) holder;
                try {
                    // A missing "no" or "name" becomes "". A row without "no" then falls into the
                    // general branch below.
                    String typeId = item.has("no") ? item.getString("no") : "";
                    String typeName = item.has("name") ? item.getString("name") : "";
                    // These four types show a remaining limit, taken from the server as text,
                    // under the remaining-days title. All other types show an approved-days
                    // figure.
                    if (typeId.equals("17") || typeId.equals("27") || typeId.equals("28") || typeId.equals("29")) {
                        String limit = item.has("limit") ? item.getString("limit") : "";
                        String usedDays = item.has("used_days") ? item.getString("used_days") : "";
                        String usedHrs = item.has("used_hrs") ? item.getString("used_hrs") : "";
                        // The value is parsed as a float and cut to a whole number, so "2.5" shows
                        // as 2 days and "0.9" hours counts as 0. A value that is not numeric
                        // throws NumberFormatException, which the catch below handles.
                        int iUsedDays = !usedDays.equals("") ? (int) Float.parseFloat(usedDays) : 0;
                        int iUsedHrs = !usedHrs.equals("") ? (int) Float.parseFloat(usedHrs) : 0;
                        // Hours are shown only when they are not zero. For example, used_days "3"
                        // with used_hrs "0" shows "3日", while used_hrs "4.0" shows "3日4時".
                        if (iUsedHrs == 0) {
                            statisticHolder.usedView.setText(String.format("%s日", iUsedDays));
                        } else {
                            statisticHolder.usedView.setText(String.format("%s日%s時", iUsedDays, iUsedHrs));
                        }
                        statisticHolder.typeName.setText(typeName);
                        // The limit is shown exactly as received, with no parsing. Only an empty
                        // value is replaced by "0日".
                        statisticHolder.limitView.setText(limit.equals("")?"0日":limit);
                        statisticHolder.limitTitle.setText("剩餘天數");
                        // The listener uses the values computed for this row at bind time. It
                        // sends the same used and limit text that is shown in the row.
                        statisticHolder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NewLeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                                intent.putExtra("no", typeId);
                                intent.putExtra("name", typeName);
                                intent.putExtra("used", iUsedHrs == 0 ? (String.format("%s日", iUsedDays)) : (String.format("%s日%s時", iUsedDays, iUsedHrs)));
                                intent.putExtra("limit", (limit.equals("") ? "0日" : limit));
                                intent.putExtra("sdate", startDate);
                                intent.putExtra("edate", endDate);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Here a missing key defaults to "0" rather than "". Both paths end as 0
                        // after parsing.
                        String usedDays = item.has("used_days") ? item.getString("used_days") : "0";
                        String usedHrs = item.has("used_hrs") ? item.getString("used_hrs") : "0";
                        String limitDays = item.has("limit_days") ? item.getString("limit_days") : "0";
                        int iUsedDays = !usedDays.equals("") ? (int) Float.parseFloat(usedDays) : 0;
                        int iUsedHrs = !usedHrs.equals("") ? (int) Float.parseFloat(usedHrs) : 0;
                        // The limit is cut to a whole number before display: "14.5" gives "14日".
                        int iLimitDays = !limitDays.equals("") ? (int) Float.parseFloat(limitDays) : 0;
                        statisticHolder.typeName.setText(typeName);
                        if (iUsedHrs == 0) {
                            statisticHolder.usedView.setText(String.format("%s日", iUsedDays));
                        } else {
                            statisticHolder.usedView.setText(String.format("%s日%s時", iUsedDays, iUsedHrs));
                        }
                        // Type 12 shows "-" in the list. Its click still passes iLimitDays + "日"
                        // to the detail screen.
                        if (typeId.equals("12")) {
                            statisticHolder.limitView.setText("-");
                        } else {
                            statisticHolder.limitView.setText(iLimitDays + "日");
                        }
                        statisticHolder.limitTitle.setText("核定天數");
                        statisticHolder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NewLeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                                intent.putExtra("no", typeId);
                                intent.putExtra("name", typeName);
                                intent.putExtra("used", iUsedHrs == 0 ? (String.format("%s日", iUsedDays)) : (String.format("%s日%s時", iUsedDays, iUsedHrs)));
                                intent.putExtra("limit", iLimitDays + "日");
                                intent.putExtra("sdate", startDate);
                                intent.putExtra("edate", endDate);
                                startActivity(intent);
                            }
                        });
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = items.get(position);
            if (item.has("header")) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the icon and title views of the header layout, found once when the holder is
         * created.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title;

            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
            }
        }

        /**
         * Row views are looked up once per holder and reused each time RecyclerView binds the
         * holder to another position.
         */
        class StatisticViewHolder extends RecyclerView.ViewHolder {
            AlleTextView typeName, usedView, limitView, limitTitle;

            CardView cardView;
            RelativeLayout layout;

            StatisticViewHolder(@NonNull View itemView) {
                super(itemView);
                typeName = itemView.findViewById(R.id.typeName);
                usedView = itemView.findViewById(R.id.used);
                limitView = itemView.findViewById(R.id.limit);
                limitTitle = itemView.findViewById(R.id.limit_title);
                cardView = itemView.findViewById(R.id.cardView1);
                layout = itemView.findViewById(R.id.layout);
            }
        }
    }

}
