/*
 * Shows the signed-in account's leave statistics as a list and opens a detail screen for each
 * leave type. onCreate calls setupData, which binds the views, installs the toolbar, wires the
 * apply button and reads the two JSON intent extras. It then fills the profile header, sends the
 * leave request and picks the statistics date range. The API answer arrives in onSuccess, which
 * builds the row list for StatisticsAdapter. The adapter reads the activity's startDate and
 * endDate for the header title and passes them to each detail screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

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

import app.model.AccountData;

import app.util.DateTools;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentStatisticsDetail;

public class LeaveAgentStatistics extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the text after the last dot of the full class name, e.g.
     * "a.b.LeaveAgentStatistics" gives "LeaveAgentStatistics". With no dot, lastIndexOf gives -1,
     * so the whole name is kept.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1); //activity name

    private SchoolApp session;
    private AccountData userInfo;                   //用戶信息
    private ProgressDialog loadingDialog;           //菊花
    private RoundedImageView accountImage;          //帳號照片
    private AlleTextView sexText, nameText, positionText;   //性別,名字,位置
    private LinearLayout applicationLayout;         //申請假單
    private RecyclerView recyclerView;              //列表
    private String leaveAgentUrl;                   //請假模組
    /**
     * Parsed from the "dashBoard" and "reqStatue" intent extras. The dashboard object supplies the
     * date fields and the status object supplies the "lib" selectors used in setupData.
     */
    private JSONObject dashboardJson, requestStatusJson;

    /**
     * Empty until setupData fills them. They are read when the header row is bound and when a row
     * is tapped, both after the API answer arrives.
     */
    private String startDate = "", endDate = "";    //統計起訖日期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_statistics);
        setupData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A missing or blank extra becomes an empty JSONObject, so the later optString calls return ""
     * instead of failing. A parse error is printed and ends the try block, so a field after the
     * failing one is not assigned.
     */
    private void parseIntentExtras() {
        Intent intent = getIntent();

        String dashBoard = intent.getStringExtra("dashBoard");
        String reqStatue = intent.getStringExtra("reqStatue");

        try {
            if (StringUtil.isBlank(dashBoard)) dashboardJson = new JSONObject();
            else dashboardJson = new JSONObject(dashBoard);

            if (StringUtil.isBlank(reqStatue)) requestStatusJson = new JSONObject();
            else requestStatusJson = new JSONObject(reqStatue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: bindViews must run before the click setup and the profile text, and
     * parseIntentExtras must run before the date range is chosen.
     */
    private void setupData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        leaveAgentUrl = ModuleAuthStore.getInstance(this).getAuth("web-leave_agent");

        bindViews();
        setupTitleFragment();
        setupApplyClick();
        parseIntentExtras();
        try {
            // Any exception while filling the profile is printed and swallowed, so the leave
            // request below is still sent.
            positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());

            String picPath = userInfo.getPic();
            // An empty picture path skips Glide, and the layout's own image stays in place; a
            // failed load shows icon_account_default.
            if (!"".equals(picPath)) {
                // The image URL is the base URL with the relative pic path appended.
                String picUrl = session.getTargetUrlBase() + picPath;
                AppLog.debug(tag, "picurl = " + picUrl);
                Glide.with(this).load(picUrl).error(R.drawable.icon_account_default).into(accountImage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request goes out before the date range and the loading dialog are set up. onSuccess
        // and onFailure dismiss that dialog, so they rely on the callback arriving after setupData
        // returns.
        requestLeaveData();

        String lib = requestStatusJson.optString("lib");
        String lib2AnnualStats = requestStatusJson.optString("lib2_annual_stats");

        // With lib "2" and lib2_annual_stats "2", or with any lib other than "2", the
        // statistic_start_date/statistic_end_date pair is used. With lib "2" and any other
        // lib2_annual_stats value, e.g. "1", the balance_sdate/balance_edate pair is used. A
        // missing key yields "".
        if ("2".equals(lib)){
            if ("2".equals(lib2AnnualStats)){
                startDate = dashboardJson.optString("statistic_start_date");
                endDate = dashboardJson.optString("statistic_end_date");
            } else {
                startDate = dashboardJson.optString("balance_sdate");
                endDate = dashboardJson.optString("balance_edate");
            }
        } else {
            startDate = dashboardJson.optString("statistic_start_date");
            endDate = dashboardJson.optString("statistic_end_date");
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * Builds the rows in display order: a marker object holding only "header", then the filtered
     * reqleave_statistics entries, then statistics17 last. getJSONArray and getJSONObject throw if
     * either key is missing, and the exception leaves through onSuccess. Example: five entries,
     * one of them "1a", give 1 + 4 + 1 = 6 rows.
     */
    private void showLeaveStatistics(JSONObject object) throws JSONException {

        List<JSONObject> list = new ArrayList<>();

        JSONArray reqleave_statistics = object.getJSONArray("reqleave_statistics");

        JSONObject statistics17 = object.getJSONObject("statistics17");

        JSONObject tempObject = new JSONObject();

        // The adapter picks the header row by checking for this key, so no statistics entry may
        // carry a "header" key.
        tempObject.put("header", 1);
        list.add(tempObject);

        for (int i = 0; i < reqleave_statistics.length(); i++) {
            JSONObject object1 = reqleave_statistics.getJSONObject(i);

            // An entry without "no" gets "" and is kept.
            String no = object1.has("no") ? object1.optString("no") : "";
            // 略過編號 1a、1b、1c 的項目
            if(no.equals("1a") || no.equals("1b") || no.equals("1c")) continue;

            list.add(object1);
        }
        list.add(statistics17);

        AppLog.debug(tag, "list = " + list);

        // A new adapter and layout manager are set on every call, replacing any earlier list.
        StatisticsAdapter statisticsAdapter = new StatisticsAdapter(this, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(statisticsAdapter);

    }

    private void bindViews() {
        accountImage = (RoundedImageView) findViewById(R.id.accountImg);
        positionText = (AlleTextView) findViewById(R.id.positionText);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        sexText = (AlleTextView) findViewById(R.id.sexText);

        applicationLayout = (LinearLayout) findViewById(R.id.applicationLinear);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * Opens the leave application screen without extras.
     */
    private void setupApplyClick(){
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent apply = new Intent();
                apply.setClass(LeaveAgentStatistics.this, LeaveAgentApply.class);
                startActivity(apply);
            }
        });
    }

    /**
     * Adds the toolbar when the container is empty and replaces it otherwise, so a recreated
     * activity does not stack two toolbars. commitAllowingStateLoss lets the commit go through
     * even after the state has been saved.
     */
    private void setupTitleFragment() {
        FragmentManager fm  = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        String titleName = this.getString(R.string.leave_agent_title);

        if (fragment  == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(titleName, 4));
            ft.commitAllowingStateLoss();
        } else{
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(titleName, 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * ActionListener's cancel closes this screen; onConfirm and onReset2 do nothing here.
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
     * Sends an empty parameter object with the base URL and access token. The answer comes back
     * through this activity's ApiCallback methods. An exception while sending is only printed.
     */
    protected void requestLeaveData(){
        try {
            JSONObject para= new JSONObject();
            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);
            leaveAgentApi.getLeaveAgent(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        switch (ApiName) {
            case  "getLeaveAgent": showLeaveStatistics(extra); break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            loadingDialog.dismiss();
            // Without a "message" key, the localized unknown-error text is used.
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "Error: timeout" becomes " timeout"
            // (leading space kept). With no colon, indexOf gives -1, so the whole message stays.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so it can read startDate and endDate and start activities from the enclosing
     * activity. It holds the list it is given rather than a copy.
     */
    public class StatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        private final List<JSONObject> items;

        public StatisticsAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            this.items = list;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Type 1 is the header and type 0 is a statistics item; onCreateViewHolder and
         * onBindViewHolder rely on the same two numbers.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject json = items.get(position);

            if (json.has("header")) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The type is worked out again from the position, so the holder cast below matches the
            // holder created for that type.
            int viewType = getItemViewType(position);

            JSONObject json = items.get(position);

            if (viewType == 1) {
                HeaderViewHolder vh = (HeaderViewHolder)holder;

                vh.icon.setImageResource(R.drawable.icon_statistic);
                // Both dates are reformatted as yyyy/MM/dd and placed in parentheses after the
                // title, joined by " ~ ".
                vh.title.setText("假別統計".concat(String.format(" (%s ~ %s)",
                        DateTools.formatPattern(startDate, true, "yyyy/MM/dd"),
                        DateTools.formatPattern(endDate, true, "yyyy/MM/dd")
                )));
            } else {
                ItemViewHolder vh = (ItemViewHolder)holder;

                try {
                    // A missing "no" or "name" becomes "", and such a row takes the non-17 branch.
                    String no = json.has("no") ? json.getString("no") : "";
                    String name = json.has("name") ? json.getString("name") : "";
                    // 編號 17 顯示剩餘天數
                    if (no.equals("17")){
                        // For entry 17 the limit string is shown as received, with no "日" added; a
                        // blank or missing limit shows "0日".
                        String limitStr = json.has("limit") ? json.getString("limit") : "";
                        String usedDaysStr = json.has("used_days") ? json.getString("used_days") : "";
                        String usedHrsStr = json.has("used_hrs") ? json.getString("used_hrs") : "";

                        // Fractions are truncated, not rounded: "2.5" becomes 2 days and "3.9"
                        // hours becomes 3. A blank string counts as 0; a non-numeric string throws
                        // NumberFormatException, which the catch below handles.
                        int usedDays = !usedDaysStr.equals("") ? (int) Float.parseFloat(usedDaysStr) : 0;
                        int usedHrs = !usedHrsStr.equals("") ? (int) Float.parseFloat(usedHrsStr) : 0;


                        // Hours are shown only when nonzero: 2 days and 0 hours shows "2日", 2 days
                        // and 3 hours shows "2日3時".
                        if (usedHrs == 0){
                            vh.used.setText(String.format("%s日", usedDays));
                        } else {
                            vh.used.setText(String.format("%s日%s時", usedDays, usedHrs));
                        }

                        vh.typeName.setText(name);
                        vh.limit.setText(limitStr.equals("") ? "0日" : limitStr);
                        vh.limitTitle.setText("剩餘天數");

                        // The listener captures the values worked out for this row and sends the
                        // same display strings, plus the date range, to the detail screen.
                        vh.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                                intent.putExtra("no", no);
                                intent.putExtra("name", name);
                                intent.putExtra("used", usedHrs == 0 ? String.format("%s日", usedDays) : String.format("%s日%s時", usedDays, usedHrs));
                                intent.putExtra("limit", limitStr.equals("") ? "0日" : limitStr);
                                intent.putExtra("sdate", startDate);
                                intent.putExtra("edate", endDate);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // 其他假別顯示核定天數
                        String usedDaysStr = json.has("used_days") ? json
                                .getString("used_days") : "0";
                        String usedHrsStr = json.has("used_hrs") ? json.getString("used_hrs")
                                : "0";
                        String limitStr = json.has("limit_days") ? json.getString("limit_days") : "0";

                        int usedDays = !usedDaysStr.equals("") ? (int)Float.parseFloat(usedDaysStr) : 0;
                        int usedHrs = !usedHrsStr.equals("") ? (int)Float.parseFloat(usedHrsStr) : 0;
                        // The limit is truncated like the used values and shown with "日" appended,
                        // e.g. "7.5" becomes "7日".
                        int limitDays = !limitStr.equals("") ? (int)Float.parseFloat(limitStr) : 0;

                        vh.typeName.setText(name);
                        if (usedHrs == 0){
                            vh.used.setText(String.format("%s日", usedDays));
                        } else {
                            vh.used.setText(String.format("%s日%s時", usedDays, usedHrs));
                        }
                        vh.limit.setText(limitDays + "日");
                        vh.limitTitle.setText("核定天數");

                        vh.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                                intent.putExtra("no", no);
                                intent.putExtra("name", name);
                                intent.putExtra("used", usedHrs == 0 ? String.format("%s日", usedDays) : String.format("%s日%s時", usedDays, usedHrs));
                                intent.putExtra("limit", limitDays + "日");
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

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 inflates the header layout and any other type inflates the statistics row
            // layout.
            if (viewType == 1) {
                View itemView = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.activity_new_leave_agent_statistics_list, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;

            AlleTextView title;

            HeaderViewHolder(View itemView) {
                super(itemView);
                // Both header view ids come from the com.youth.banner R class.
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                title = itemView.findViewById(com.youth.banner.R.id.title);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            AlleTextView typeName, used, limit, limitTitle;

            CardView cardView;

            RelativeLayout layout;

            /**
             * Only layout gets a click listener in onBindViewHolder; the text views are filled
             * there for each bound row.
             */
            ItemViewHolder(View itemView) {
                super(itemView);
                typeName = itemView.findViewById(R.id.typeName);
                used = itemView.findViewById(R.id.used);
                limit = itemView.findViewById(R.id.limit);
                limitTitle = itemView.findViewById(R.id.limit_title);
                cardView = itemView.findViewById(R.id.cardView1);
                layout = itemView.findViewById(R.id.layout);
            }
        }
    }
}
