/*
 * Shows the signed-in staff member's profile and a list of department leave requests for today and
 * the following six days, grouped under date headers. After setup, the activity requests one day
 * at a time: requestLeaveList sends a request for the day at dayIndex and advances it, and each
 * successful response is appended to the shared list by addLeaveItems before the next day is
 * requested. The chain stops after seven days or at the first failure. LeaveAdapter renders the
 * flat list, telling header rows from leave rows by their "header" field.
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
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.LeaveAgentApi;

import app.data.AccountRepository;

import app.data.ModuleAuthStore;

import app.model.AccountData;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as its own API callback, so every leave-list response arrives in onSuccess or onFailure
 * below, and as the listener whose onCancel closes the screen.
 */
public class NewLeaveAgentToday extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Created in setupContent before the first request, so addLeaveItems can always refresh it.
     */
    private LeaveAdapter adapter;
    /**
     * The same list instance the adapter holds, so rows added here are what the adapter shows once
     * it is notified.
     */
    private final List<JSONObject> list = new ArrayList<>();
    /**
     * Offset in days from today of the next day to request; requestLeaveList advances it before
     * the response comes back, so while a response is handled it is one past that response's day.
     */
    private int dayIndex = 0;
    /**
     * Shown once at setup; each response, success or failure, dismisses it.
     */
    private ProgressDialog loadingDiag;
    private String attendanceUrl;
    private RoundedImageView accountImg;
    private AlleTextView positionText, nameText, sexText;
    private AccountData userInfo;
    private SchoolApp session;
    private RecyclerView recyclerView;
    private LinearLayout applicationLinear;
    /**
     * Simple class name for log lines, taking the text after the last dot, so
     * "a.b.NewLeaveAgentToday" becomes "NewLeaveAgentToday".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Card colours for leave rows, picked by the leave category number modulo the 33 entries; some
     * colours repeat.
     */
    private final String[] colorList = new String[]{
            "#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266",
            "#88b266", "#82EEE0", "#CCCCFF", "#89B1B1", "#78ADD8",
            "#EA95BB", "#9BB957", "#88b2d2", "#C9B16B", "#73bdff",
            "#FD7C6A", "#9F95DB", "#FFBB2F", "#73bdff", "#88b266",
            "#474b90", "#88b266", "#FD7C6A", "#666699", "#4B7272",
            "#E270A4", "#637832", "#81613D", "#2D5A88", "#6666CC",
            "#FFBB2F", "#CC66FF", "#FF9E1C"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_today);
        setupContent();
    }

    private void setupContent() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        attendanceUrl = ModuleAuthStore.getInstance(this).getAuth("app-staff-attendance");
        bindViews();
        setupTitleFragment();
        setupApplyClick();

        adapter = new NewLeaveAgentToday.LeaveAdapter(this, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Any exception here, such as a null account, is printed and the remaining profile fields
        // are left as laid out.
        try {
            positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String picUrl = userInfo.getPic();
            // The picture path is relative and is only loaded when it is not the empty string,
            // with the default account icon shown if loading fails.
            if (!"".equals(picUrl)) {
                picUrl = session.getBaseUrl() + picUrl;
                AppLog.debug(logTag, "picurl = " + picUrl);
                ((RequestBuilder) Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default))
                        .into(accountImg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the chain of seven per-day requests; later days are requested from onSuccess.
        requestLeaveList();

        loadingDiag = new ProgressDialog(this);
        loadingDiag.setMessage(getString(R.string.loading));
        loadingDiag.show();
    }

    private void bindViews() {
        accountImg = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLinear = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupApplyClick(){
                applicationLinear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(NewLeaveAgentToday.this, NewLeaveAgentApply2.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Puts a toolbar titled with the leave-agent title into the top container, adding it the first
     * time and replacing an existing one otherwise; commitAllowingStateLoss lets the commit go
     * through even after state has been saved.
     */
    private void setupTitleFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (fragment == null) {
            //本身沒有建立元件實體，新建一個toolbarFragment元件設定
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Renders a flat list that mixes marker objects and server leave records: "header" 1 is the
     * today banner, 2 is a per-day date header, and anything else is a leave entry.
     */
    public class LeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public LeaveAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the backing list and redraws every row; the activity passes its own list again,
         * so this mainly forces a full refresh.
         */
        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // optInt gives 0 when the key is absent, so server records, which carry no "header"
            // key, become type 0 leave rows.
            int type = items.get(position).optInt("header");
            if (type == 1) return 1;
            else if (type == 2) return 2;
            else return 0;
        }

        class LeaveItemHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, typeText, timeText, totalText, reasonText;
            RelativeLayout layout;
            CardView cardView;
            LeaveItemHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.name);
                typeText = view.findViewById(R.id.type);
                timeText = view.findViewById(R.id.time);
                layout = view.findViewById(R.id.layout);
                cardView = view.findViewById(R.id.cardView);
                totalText = view.findViewById(R.id.total);
                reasonText = view.findViewById(R.id.reason);
            }
        }

        class DateHeaderHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText, totalText;
            DateHeaderHolder(View view) {
                super(view);
                dateText = view.findViewById(R.id.text);
                totalText = view.findViewById(R.id.totalText);
            }
        }

        class TodayHeaderHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title;
            CardView cardView;
            AlleTextView totalText;
            TodayHeaderHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.icon);
                title = view.findViewById(R.id.title);
                cardView = view.findViewById(R.id.cardView);
                totalText = view.findViewById(R.id.totalText);
            }
        }
        /**
         * Casts the holder by the same view type that onCreateViewHolder used, so the two type
         * checks must stay in step.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject obj = items.get(position);
            if (type == 1) {
                TodayHeaderHolder h = (TodayHeaderHolder) holder;
                h.icon.setImageResource(R.drawable.icon_today);
                h.title.setText("今日差假");
                h.cardView.setVisibility(View.GONE);
            } else if (type == 2) {
                DateHeaderHolder h = (DateHeaderHolder) holder;
                // A missing date is passed on as an empty string; the total is the count of leave
                // rows that addLeaveItems stored for that day, shown as e.g. "共3筆".
                String date = obj.has("date") ? obj.optString("date") : "";
                int total = obj.optInt("total");
                h.dateText.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
                h.totalText.setText(String.format("共%s筆", total));
            } else {
                LeaveItemHolder h = (LeaveItemHolder) holder;
                try {
                    String posName = obj.has("posname") ? obj.getString("posname") : "";
                    String teaName = obj.has("teaname") ? obj.getString("teaname") : "";
                    String classifyName = obj.has("reqclassify_name") ? obj.getString("reqclassify_name") : "";
                    String foreign = obj.has("c14") ? obj.optString("c14") : "";
                    String classifyNumber = obj.has("reqclassify_no") ? obj.getString("reqclassify_no") : "";
                    String startDate = obj.has("req_start") ? obj.getString("req_start") : "";
                    String endDate = obj.has("req_end") ? obj.getString("req_end") : "";
                    String reason = obj.has("req_reason") ? obj.getString("req_reason") : "";
                    // Day, hour and minute default to "0" so a missing part is left out of the
                    // total text below.
                    String day = obj.has("req_total_day") ? obj.getString("req_total_day") : "0";
                    String hour = obj.has("req_total_hour") ? obj.getString("req_total_hour") : "0";
                    String min = obj.has("req_total_min") ? obj.getString("req_total_min") : "0";
                    String spectype = obj.optString("spec_type");

                    // Looks up a sub-type label keyed by category number and spec type, e.g.
                    // "3_1"; an unknown key yields null, which the blank check below treats as no
                    // label.
                    spectype = NewLeaveAgentActivity.spectypeLabels.get(String.format("%s_%s", classifyNumber, spectype));

                    // Builds the total from the non-zero parts only, e.g. day "1", hour "2", min
                    // "0" gives "合計1日2時".
                    String totalTime = "合計";
                    if (!day.equals("0")) totalTime = totalTime.concat(String.format("%s日", day));
                    if (!hour.equals("0")) totalTime = totalTime.concat(String.format("%s時", hour));
                    if (!min.equals("0")) totalTime = totalTime.concat(String.format("%s分", min));
                    // When all three parts are "0" the total is cleared, so no bare "合計" is shown.
                    if (day.equals("0")
                            && hour.equals("0")
                            && min.equals("0")) totalTime = "";


                    // Appends the sub-type label after a dash when one was found.
                    if (!StringUtil.isBlank(spectype)) {
                        classifyName = classifyName.concat("-").concat(spectype);
                    }

                    // Field c14 marks travel: "1" appends the foreign-travel text, "0" the
                    // domestic text, and any other value appends nothing.
                    if (foreign.equals("1")) {
                        classifyName = classifyName.concat(getString(R.string.leave_agent_foreign_travel2));
                    } else if (foreign.equals("0")) {
                        classifyName = classifyName.concat(getString(R.string.leave_agent_dimestic_travel2));
                    }
                    // Shows the position and the teacher name together on one line.
                    posName = String.format("%s %s", posName, teaName);

                    // The category number chooses the card colour by modulo, e.g. "35" gives index
                    // 35 % 33 = 2. A non-numeric value throws, and the catch below then skips the
                    // rest of this row's binding.
                    if (!classifyNumber.equals("")) {
                        h.cardView.setCardBackgroundColor(Color.parseColor(colorList[Integer.parseInt(classifyNumber) % colorList.length]));
                    }
                    // The start shows date, weekday and time, while the end shows only its time,
                    // e.g. "2024-05-01(Wed)08:00 ~ 12:00" for a start of 2024-05-01 08:00.
                    String date = String.format("%s ~ %s",
                            DateTools.formatPattern(startDate, true, "yyyy-MM-dd(E)HH:mm"),
                            DateTools.formatPattern(endDate, true, "HH:mm"));

                    h.nameText.setText(posName);
                    h.reasonText.setText(String.format("事由 %s", reason));
                    h.totalText.setText(totalTime);
                    h.typeText.setText(classifyName);
                    h.timeText.setText(date);
                    // Opens the detail screen with the whole record as JSON text, flagged as
                    // coming from this screen.
                    h.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NewLeaveAgentToday.this, NewLeaveAgentMyDetail.class);
                            intent.putExtra("data", obj.toString());
                            intent.putExtra("fromToday", true);
                            startActivity(intent);
                        }
                    });


                } catch (Exception e) {
                    // A malformed record only leaves this row partly bound; the rest of the list
                    // still renders.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Inflates one layout per view type, matching getItemViewType: 1 is the today banner, 2 is
         * a date header, and any other value is a leave card.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new LeaveAdapter.TodayHeaderHolder(v);
            } else if (viewType == 2) {
                View v = inflater.inflate(R.layout.activity_new_leave_agent_today_header, parent, false);
                return new LeaveAdapter.DateHeaderHolder(v);
            } else {
                View v = inflater.inflate(R.layout.activity_new_leave_agent_today_list, parent, false);
                return new LeaveAdapter.LeaveItemHolder(v);
            }
        }
    }

    /**
     * Requests the leave list for the day at dayIndex, then advances it. Calls after the seventh
     * day (dayIndex 7) return at once, which is what ends the chain driven by onSuccess.
     */
    protected void requestLeaveList() {
        try {
            if (dayIndex == 7) return;
            JSONObject para = new JSONObject();
            para.put("method", "deptreqleaves");
            // The request date is today plus dayIndex days, so indices 0 to 6 cover today and the
            // next six days.
            para.put("date", DateTools.addDays(DateTools.currentTimestamp(8), dayIndex));
            dayIndex++;
            para.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getDashboard(session.getBaseUrl(), para, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Appends one day's response to the shared list. The first response also adds the today
     * banner, then each day adds a date header with its leave count, followed by that day's
     * records in server order.
     */
    private void addLeaveItems(JSONObject obj) throws JSONException {
        JSONArray leaveLists = obj.getJSONArray("dept_reqleaves");
        // dayIndex is already 1 when the first response arrives, so the banner is added exactly
        // once, above today's rows.
        if (dayIndex == 1) {
            JSONObject header = new JSONObject();
            header.put("header", 1);
            list.add(header);
        }
        JSONObject item = new JSONObject();
        item.put("header", 2);
        // Uses dayIndex - 1 to recover the day the response belongs to, e.g. dayIndex 3 labels the
        // header as today plus two days. This works because each request is sent only after the
        // previous response is handled.
        item.put("date", DateTools.addDays(DateTools.currentTimestamp(8), dayIndex - 1));
        item.put("total", leaveLists.length());
        list.add(item);
        for (int i = 0; i < leaveLists.length(); i++) {
            list.add(leaveLists.getJSONObject(i));
        }
        adapter.setItems(list);
    }

    /**
     * Closes the screen when the listener's cancel callback fires; onConfirm and onReset2 do
     * nothing here.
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
     * Each getDashboard response is appended and then triggers the next day's request, so the days
     * load one after another and always in order.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject obj) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + result + " extra = " + obj);
        // Dismissing an already closed dialog is harmless, so every response in the chain can call
        // this.
        loadingDiag.dismiss();
        switch (apiName) {
            case "getDashboard":
                addLeaveItems(obj);
                requestLeaveList();
                break;
        }
    }

    /**
     * A failure shows an error dialog and does not call requestLeaveList, so no later days are
     * loaded.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try{
            loadingDiag.dismiss();
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, e.g. "Error: timeout" becomes " timeout".
            // When there is no colon, indexOf gives -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            AlertDialog diag = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
