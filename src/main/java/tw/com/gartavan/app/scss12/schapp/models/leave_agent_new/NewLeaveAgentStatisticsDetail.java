/*
 * Shows the details behind one leave-statistics category. The category number, name and day counts
 * come in through the Intent. The screen has two chained requests. onCreate runs initialize, which
 * fills the account header and shows the loading dialog before requesting the teacher's status.
 * When onSuccess gets "tea_statue", it reads the year system and working hours and then requests
 * the leave list. When onSuccess gets "reqleave_list", the loading dialog is closed and the rows
 * matching the category with status "9" go to LeaveStatisticsAdapter below a summary header.
 * onFailure closes the dialog and shows the server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import java.util.HashMap;
import java.util.List;

import app.api.LeaveAgentApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;
import app.callback.ApiCallback;
import app.base.NetworkStatusActivity;
import app.model.AccountData;
import app.data.AccountRepository;
import app.util.DateTools;

/**
 * 模組名稱：NewLeaveAgentStatisticsDetail<br>
 * 模組功能：請假申請統計 詳細資料<br>
 */
public class NewLeaveAgentStatisticsDetail extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private SchoolApp session; //Application物件
    private AccountData userInfo;
    /**
     * Short class name for log lines: the text after the last '.' of the full class name, so a
     * name ending in ".NewLeaveAgentStatisticsDetail" gives "NewLeaveAgentStatisticsDetail".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView recyclerView;
    /**
     * Category number, name and day counts from the Intent. They drive both the row filter in
     * showLeaveList and the header texts in the adapter.
     */
    private String classifyNo;
    private String classifyName;
    private String usedDays;
    private String limitDays;

    /**
     * Working start and end times as "HH:mm", built from the "tea_statue" reply. Each missing part
     * becomes "00", so an empty object gives "00:00".
     */
    private String amAttachTime;
    private String pmDetachTime;

    /**
     * Optional explicit date range from the Intent. When both are non-blank, loadLeaveRequests
     * uses them ahead of the year system.
     */
    private String startDate;
    private String endDate;

    /**
     * Card colours, picked by category number modulo the array length of 33 in onBindViewHolder.
     * Some colours repeat, so different categories can share a colour.
     */
    private final String[] colors = new String[]{"#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266", "#88b266", "#82EEE0", "#CCCCFF", "#89B1B1", "#78ADD8", "#EA95BB", "#9BB957", "#88b2d2", "#C9B16B", "#73bdff", "#FD7C6A", "#9F95DB", "#FFBB2F", "#73bdff", "#88b266", "#474b90", "#88b266", "#FD7C6A", "#666699", "#4B7272", "#E270A4", "#637832", "#81613D", "#2D5A88", "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"};

    //View
    private RoundedImageView accountImage;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private LinearLayout applicationLayout;
    private ProgressDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_statistics_detail);
        initialize();
    }

    /**
     * Each missing text extra becomes "", so the later equals checks on classifyNo never see null.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        classifyNo = intent.hasExtra("no") ? intent.getStringExtra("no") : "";
        classifyName = intent.hasExtra("name") ? intent.getStringExtra("name") : "";
        usedDays = intent.hasExtra("used") ? intent.getStringExtra("used") : "";
        limitDays = intent.hasExtra("limit") ? intent.getStringExtra("limit") : "";

        // These two are read without defaults and may be null. loadLeaveRequests handles that
        // through StringUtil.isBlank, which treats null as blank.
        startDate = intent.getStringExtra("sdate");
        endDate = intent.getStringExtra("edate");

    }

    /**
     * Activity內一些initialize動作
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);

        // Views must be found before the header texts are set, and the extras must be loaded
        // before any request that needs the category is sent.
        findViews();
        loadIntentExtras();
        setupTitleFragment();
        // Any failure while filling the header, such as a null account, is printed and skipped, so
        // the status request below still runs.
        try {
            positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());

            //loadImage
            String photoUri = userInfo.getPic();
            // The photo path is appended to the base URL to form the URL. An empty path skips
            // loading and keeps the layout's image.
            if (!"".equals(photoUri)) {
                String picUrl = session.getTargetUrlBase() + photoUri;
                AppLog.log(tag, "picurl = " + picUrl);
                Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the chain: the status reply decides how the leave list is requested in
        // loadLeaveRequests.
        loadAtSchoolStatus();

    }

    //顯示列表
    private void showLeaveList(JSONArray agentList, JSONObject para) throws JSONException {
        // An empty result leaves the list without an adapter, so not even the header row appears.
        if (agentList.length() > 0) {
            List<JSONObject> listData = new ArrayList<>();

            // A marker object holding only the "header" key. It becomes position 0, and
            // getItemViewType turns it into the summary card.
            JSONObject headerPara = new JSONObject();
            headerPara.put("header", 1);
            listData.add(headerPara);
            for (int i = 0; i < agentList.length(); i++) {
                JSONObject jo = agentList.getJSONObject(i);
                AppLog.log(tag, "object" + i + " = " + jo);

                // This local classifyNo shadows the field, which is why the comparison uses
                // this.classifyNo. Missing keys become "" and so never match.
                String classifyNo = jo.has("reqclassify_no") ? jo.getString("reqclassify_no") : "";
                String status = jo.has("req_status") ? jo.getString("req_status") : "";

                // Only rows of this screen's category with req_status "9" are kept, even though
                // the request already asks for status "9".
                if (classifyNo.equals(this.classifyNo) && status.equals("9")) {
                    listData.add(jo);
                }
            }

            AppLog.log(tag, "list = " + listData);

            // A new adapter is built on each call from this header-plus-rows list, and it replaces
            // any earlier one.
            LeaveStatisticsAdapter adapter = new LeaveStatisticsAdapter(this, listData);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

        }
    }


    private void findViews() {

        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);

    }

    /**
     * Adds the toolbar fragment the first time. If the container already holds a fragment, for
     * example after the activity is recreated, it is replaced instead of stacked.
     */
    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transation = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (f == null) {
            transation.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transation.commit();
        } else {
            transation.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transation.commit();
        }

    }


    /**
     * ActionListener callbacks: cancel closes this screen, while confirm and reset do nothing
     * here.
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


    //以下Request用
    protected void loadLeaveRequests(String sesemType) {
        try {
            JSONObject events = new JSONObject();
            AppLog.log(tag, "sdate----------------------------------" + startDate);
            AppLog.log(tag, "edate----------------------------------" + endDate);
            // The request range is chosen in order. Explicit dates win. Otherwise the year system
            // from the status reply is compared to the two string resources. If none match, only
            // the fixed fields below are sent.
            if (!StringUtil.isBlank(startDate) && !StringUtil.isBlank(endDate)) {
                AppLog.log(tag, "1----------------------------------");
                events.put("start_date", startDate);
                events.put("end_date", endDate);
            } else if (sesemType.equals(getString(R.string.leave_agent_sesem_type))) {
                AppLog.log(tag, "2----------------------------------");
                events.put("seyear", userInfo.getSeyear());
            } else if (sesemType.equals(getString(R.string.leave_agent_fiscal_type))) {
                AppLog.log(tag, "3----------------------------------");
                events.put("start_date", DateTools.currentTimestamp(4) + "0101");
                events.put("end_date", DateTools.currentTimestamp(4) + "1231");
            }
            // These fields are sent in every case. The user id must parse as an integer, or the
            // exception is caught and printed and no request is made.
            events.put("reqout_only", "0");
            events.put("catagory", 2);
            events.put("teaid", Integer.parseInt(userInfo.getUserid()));
            events.put("req_status", "9");
            events.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.selectReqleaveList(session.getTargetUrlBase(), events, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the loading dialog whatever the API, and then shows the error text in an alert.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            loadingDialog.dismiss();
            String errorMessage;
            if (jsonObject.has("message")) {
                errorMessage = jsonObject.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first ':'. "E01:Token expired" gives "Token expired".
            // With no colon, indexOf returns -1, so the whole message is kept.
            String errorMsg = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the loading dialog, which is closed when the leave list arrives or on failure, and
     * then asks for the teacher's status, including working hours and year system.
     */
    protected void loadAtSchoolStatus() {

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("atschool", "1");
            // A user id that is not numeric throws here, and the catch prints it, so no status
            // request is sent.
            jsonObject.put("teaid", Integer.parseInt(userInfo.getUserid()));
            jsonObject.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.teaStatue(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both chained replies come back here, told apart by apiName. Other names are ignored.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject para) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + para);

        switch (apiName) {
            case "reqleave_list":
                loadingDialog.dismiss();
                showLeaveList(jsonArray, para);
                break;

            case "tea_statue":
                // An empty status reply stops here, so no leave list request follows.
                if (jsonArray.length() == 0) {
                    return;
                }
                JSONObject object = jsonArray.getJSONObject(0);

                //學期制
                String sesemType = object.has("year_system") ? object.getString("year_system") : "";

                //上班起始時間與下班結束時間
                String amHour = object.has("am_attatch_hr") ? object.getString("am_attatch_hr") : "00";
                String amMinute = object.has("am_attatch_min") ? object.getString("am_attatch_min") : "00";
                String pmHour = object.has("pm_detatch_hr") ? object.getString("pm_detatch_hr") : "00";
                String pmMinute = object.has("pm_detatch_min") ? object.getString("pm_detatch_min") : "00";

                // A reply of "8" and "30" gives "8:30". No zero padding is added beyond the
                // reply's own text.
                amAttachTime = String.format("%s:%s", amHour, amMinute);
                pmDetachTime = String.format("%s:%s", pmHour, pmMinute);

                // Second request of the chain, made only after the status reply has supplied the
                // year system.
                loadLeaveRequests(sesemType);

                break;
        }

    }

    /**
     * Inner adapter, so it can read the activity's category fields for the header and start the
     * detail screen from row clicks. The first item is the header marker and every other item is a
     * leave record.
     */
    public class LeaveStatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public LeaveStatisticsAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1 means the header marker. Any other value uses the leave row layout.
            if (viewType == 1) {
                View headerView = inflater.inflate(R.layout.activity_new_leave_agent_statistics_detail_header, parent, false);
                return new HeaderViewHolder(headerView);
            } else {
                View itemView = inflater.inflate(R.layout.activity_new_leave_agent_my_list_list, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Tells rows apart only by the presence of the "header" key, and never by its value.
         */
        @Override
        public int getItemViewType(int position) {
            if (items.get(position).has("header")) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject jObj = items.get(position);


            // The header shows only the activity's Intent values and none of the marker's fields.
            if (viewType == 1) {
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                int header = jObj.optInt("header");
                viewHolder.icon.setImageResource(R.drawable.icon_statistic);
                viewHolder.title.setText(classifyName);
                viewHolder.usedText.setText(usedDays);
                // Category "12" shows "-" in place of the limit.
                if (classifyNo.equals("12")){
                    viewHolder.limitText.setText("-");
                }else {
                    viewHolder.limitText.setText(limitDays);
                }

                // Categories "17", "27", "28" and "29" label the limit as remaining days (剩餘天數).
                // All others use approved days (核定天數).
                if (classifyNo.equals("17") || classifyNo.equals("27") || classifyNo.equals("28") || classifyNo.equals("29")){
                    viewHolder.limitTitleText.setText("剩餘天數");
                }else {
                    viewHolder.limitTitleText.setText("核定天數");
                }


            } else {
                ItemViewHolder viewHolder = (ItemViewHolder) holder;

                try {
                    // Missing keys get defaults. A missing category becomes "0", which still
                    // parses for the colour lookup further down.
                    int ID = jObj.has("id") ? jObj.getInt("id") : 0;
                    String startTime = jObj.has("req_start") ? jObj.getString("req_start") : "";
                    String endTime = jObj.has("req_end") ? jObj.getString("req_end") : "";
                    String classify = jObj.has("reqclassify_no") ? jObj.getString("reqclassify_no") : "0";
                    String classifyLabel = jObj.has("reqclassify_name") ? jObj.getString("reqclassify_name") : "";
                    String substitute = jObj.has("alt_posid_name") ? jObj.getString("alt_posid_name") : "";
                    String typeName = jObj.has("catagory_desc") ? jObj.getString("catagory_desc") : "";
                    String reqStatus = jObj.has("req_status") ? jObj.getString("req_status") : "";
                    String type = jObj.has("c14") ? jObj.getString("c14") : "";

                    String status = jObj.has("approve_result_memo") ? jObj.getString("approve_result_memo") : "";
                    String reason = jObj.has("req_reason") ? jObj.getString("req_reason") : "";
                    String totalDay = jObj.has("req_total_day") ? jObj.getString("req_total_day") : "0";
                    String totalHour = jObj.has("req_total_hour") ? jObj.getString("req_total_hour") : "0";
                    String totalMinute = jObj.has("req_total_min") ? jObj.getString("req_total_min") : "0";

                    //可能有子假別
                    String spec_type = jObj.optString("spec_type");
                    HashMap<String, String> map = NewLeaveAgentActivity.spectypeLabels;
                    // The sub-type label is looked up as "<category>_<spec_type>", for example
                    // "3_1". A missing spec_type gives "3_". A missing entry returns null, and the
                    // isBlank check below then skips it.
                    String spectypeLabel = map.get(String.format("%s_%s", classify, spec_type));

                    // Builds text such as day "1", hour "3", minute "0" giving "合計1日3時". The parts
                    // are compared as text against "0".
                    String totalValue = "合計";
                    if (!totalDay.equals("0")) {
                        totalValue = totalValue.concat(String.format("%s日", totalDay));
                    }
                    if (!totalHour.equals("0")) {
                        totalValue = totalValue.concat(String.format("%s時", totalHour));
                    }
                    if (!totalMinute.equals("0")) {
                        totalValue = totalValue.concat(String.format("%s分", totalMinute));
                    }
                    // When every part is "0", the bare "合計" prefix is cleared to an empty string.
                    if (totalDay.equals("0") && totalHour.equals("0") && totalMinute.equals("0")) {
                        totalValue = "";
                    }

                    String time;
                    // The first 8 characters are compared to decide if the leave starts and ends
                    // on the same day. A value shorter than 8, such as the "" default, throws, and
                    // the catch below skips the rest of the binding.
                    String d1 = startTime.substring(0, 8);
                    String d2 = endTime.substring(0, 8);
                    // On the same day, the end shows only its time, as in "2023-05-02(Tue)
                    // 08:00~12:00". Otherwise both ends show a full date.
                    if (d1.equals(d2)) {
                        d1 = DateTools.formatPattern(startTime, true, "yyyy-MM-dd(E) HH:mm");
                        d2 = DateTools.formatPattern(endTime, true, "HH:mm");
                        time = String.format("%s~%s", d1, d2);
                    } else {
                        d1 = DateTools.formatPattern(startTime, true, "yyyy-MM-dd(E) HH:mm");
                        d2 = DateTools.formatPattern(endTime, true, "yyyy-MM-dd(E) HH:mm");
                        time = String.format("%s~%s", d1, d2);
                    }

                    // Turns "Name" into "Name-SubLabel" when a sub-type label exists.
                    if (!StringUtil.isBlank(spectypeLabel)) {
                        classifyLabel = classifyLabel.concat("-").concat(spectypeLabel);
                    }

                    // c14 "1" adds the foreign-travel suffix and "0" the domestic one. Any other
                    // value adds nothing.
                    if (type.equals("1")) {
                        classifyLabel = classifyLabel.concat(getString(R.string.leave_agent_foreign_travel2));
                    } else if (type.equals("0")) {
                        classifyLabel = classifyLabel.concat(getString(R.string.leave_agent_dimestic_travel2));

                    }

                    viewHolder.totalText.setText(totalValue);
                    viewHolder.reasonText.setText(String.format("事由 %s", reason));
                    viewHolder.typeText.setText(classifyLabel);
                    viewHolder.timeText.setText(time);
                    // Category "12" gives index 12, "#88b2d2". Category "40" gives 40 % 33 = 7,
                    // "#CCCCFF". A non-numeric category throws, and the card keeps its layout
                    // colour.
                    String color = colors[Integer.parseInt(classify) % colors.length];
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor(color));
                    // Rows here only show data. The status and action areas are hidden, and the
                    // arrow shows that a tap opens details.
                    viewHolder.statusText.setVisibility(View.GONE);
                    viewHolder.functionLayout.setVisibility(View.GONE);
                    viewHolder.nextImage.setVisibility(View.VISIBLE);

                    // Passes the whole record as JSON text under "data" to the detail screen.
                    viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NewLeaveAgentStatisticsDetail.this, NewLeaveAgentMyDetail.class);
                            intent.putExtra("data", jObj.toString());
                            startActivity(intent);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        /**
         * Holds the views of one leave row. The delete, edit and send views sit inside the
         * function area, which binding hides.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            CardView cardView;
            AlleTextView typeText;
            AlleTextView totalText;

            LinearLayout functionLayout;

            LinearLayout deleteLayout;
            LinearLayout editLayout;
            LinearLayout sendLayout;

            AlleTextView timeText;
            AlleTextView reasonText;

            AlleTextView statusText;
            ImageView nextImage;

            ItemViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                cardView = v.findViewById(R.id.cardView);
                typeText = v.findViewById(R.id.type);
                totalText = v.findViewById(R.id.total);
                functionLayout = v.findViewById(R.id.function);
                deleteLayout = v.findViewById(R.id.delete);
                editLayout = v.findViewById(R.id.edit);
                sendLayout = v.findViewById(R.id.send);
                timeText = v.findViewById(R.id.timeText);
                reasonText = v.findViewById(R.id.reason);
                statusText = v.findViewById(R.id.status);
                nextImage = v.findViewById(R.id.nextImg);
            }
        }

        /**
         * Holds the summary card's icon, category title, used days and limit label and value.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title;
            AlleTextView usedText;
            AlleTextView limitText;
            AlleTextView limitTitleText;

            HeaderViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.icon);
                title = v.findViewById(R.id.title);
                usedText = v.findViewById(R.id.used);
                limitTitleText = v.findViewById(R.id.limit_title);
                limitText = v.findViewById(R.id.limit);
            }
        }

    }
}
