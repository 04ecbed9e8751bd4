/*
 * Shows the signed-in staff member's daily attendance sign log one month at a time, and lets them
 * narrow the range with two picked dates. initData fills the header from the stored account, seeds
 * the date range with the current month and calls loadSignLogs. loadSignLogs posts the range to
 * LeaveAgentApi with this activity as the callback. onSuccess hands the response to showSignLogs,
 * which builds a fresh SignLogAdapter, while onFailure shows the server's message. The month
 * arrows change selectedMonthStart and the pickers change the date texts; both then call
 * loadSignLogs again, so those values are the shared state that every request reads.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class NewLeaveAgentSignLog extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, giving NewLeaveAgentSignLog as the
     * log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    /**
     * Shown only once, at the end of initData, and dismissed by onSuccess and onFailure; reloads
     * after picking a date or paging do not show it again.
     */
    private ProgressDialog progressDialog;
    private RoundedImageView accountImage;
    private AlleTextView positionText,nameText,sexText;
    private String staffAttendance;
    private LinearLayout applicationLayout,startDateLayout,endDateLayout;
    private AlleTextView startDateText,endDateText,monthText,lastMonthText,nextMonthText;
    private String selectedMonthStart; // yyyyMMdd
    private String datesMonthStart; // the month whose range startDateText and endDateText last took

    private RecyclerView recyclerView;
    private SchoolApp session;
    private AccountData userInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the app singleton before the layout is set; initData then needs the
        // inflated layout for bindViews.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_sign_log);
        initData();
    }

    /**
     * Order matters here: views are bound and listeners set before any text is written, and
     * selectedMonthStart must be set before loadSignLogs, which calls startsWith on it and would
     * fail on null.
     */
    private void initData(){
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        staffAttendance = ModuleAuthStore.getInstance(this).getAuth("app-staff-attendance");
        String now = DateTools.currentTimestamp(8);
        bindViews();
        showTitleFragment();
        setListeners();
        // 預設本月一日到今天
        startDateText.setText(DateTools.formatWithPattern(now.substring(0, 6) + "01",false,"72"));
        endDateText.setText(DateTools.formatWithPattern(now,false,"72"));
        // Kept as yyyyMMdd with day 01 so that loadSignLogs can test it against the current yyyyMM
        // with startsWith and shift it by whole months.
        selectedMonthStart = DateTools.currentTimestamp(6).concat("01");//yyyyMMdd

        // get sign log
        loadSignLogs();

        try {
            // Null account fields show as blank; if the account itself is null, the exception is
            // caught below and the header stays empty.
            positionText.setText(userInfo.getPosname() == null ? "":userInfo.getPosname());
            nameText.setText(userInfo.getName()==null? "":userInfo.getName());

            String pic = userInfo.getPic();
            // Only the empty string skips loading; a null picture path passes this check and is
            // joined to the base URL, and any exception here is caught so the profile header never
            // blocks the screen.
            if (!"".equals(pic)){
                String picurl = session.getTargetUrlBase()+pic;
                AppLog.log(tag,"picurl = "+picurl);
                Glide.with(this).load(picurl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created only after loadSignLogs has been called; the dismiss calls in onSuccess and
        // onFailure need this field set by the time a response is delivered.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }
    /**
     * The dialog always opens on today's date, not on the date already shown; the chosen date is
     * written back as yyyy/MM/dd and the log is reloaded at once with the new range.
     */
    private void showDatePicker(AlleTextView view) {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                String strYear = String.valueOf(year);
                // DatePicker months are zero-based, so one is added, and values below ten are
                // zero-padded: month index 2 becomes 03 and day 5 becomes 05.
                String strMonth = month + 1 < 10 ? ("0" + (month + 1)) : String.valueOf(month + 1);
                String strDay = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                view.setText(String.format("%s/%s/%s",strYear,strMonth,strDay));
                loadSignLogs();
            }
        }, c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE));
        datePickerDialog.show();
    }


    /**
     * Sends the dates shown in startDateText and endDateText; a month not shown before (the first
     * load, or paging) first sets them to its range, and a date picked since is kept. Any failure
     * while building the request, such as a non-numeric user id, is printed and no request is sent.
     */
    protected void loadSignLogs(){
        JSONObject object = new JSONObject();
        String now = DateTools.currentTimestamp(6);
        String endDate = "";
        // In the current month the range ends today and the next-month arrow is hidden, which
        // keeps paging from reaching future months; INVISIBLE keeps the arrow's space in the
        // layout.
        if(selectedMonthStart.startsWith(now)) {
            endDate = DateTools.currentTimestamp(8);
            nextMonthText.setVisibility(View.INVISIBLE);
        } else {
            // Shifting one month forward, appending 01 and stepping back one day gives the
            // selected month's last day, for example the 30th for a month of 30 days.
            endDate = DateTools.addDays(DateTools.shiftMonth(selectedMonthStart, 1).concat("01"),-1);
            nextMonthText.setVisibility(View.VISIBLE);
        }
        // Shows the year in the Republic of China calendar by subtracting 1911, so a Gregorian
        // year 2024 shows as 113, followed by the two-digit month.
        monthText.setText(String.format("%s年%s月", Integer.parseInt(selectedMonthStart.substring(0, 4))-1911, selectedMonthStart.substring(4, 6)));
        // Overwrites the date texts only when the month differs from the one they last took. A
        // date picked within the same month therefore survives the reload that the picker
        // triggers, while the first call, with datesMonthStart still null, and every month change
        // reset both ends.
        if (!selectedMonthStart.equals(datesMonthStart)) {
            datesMonthStart = selectedMonthStart;
            startDateText.setText(DateTools.formatWithPattern(selectedMonthStart,false,"72"));
            endDateText.setText(DateTools.formatWithPattern(endDate,false,"72"));
        }
        try {
            // A non-numeric user id throws here, and the catch below then skips the request
            // entirely.
            object.put("teaid", Integer.parseInt(userInfo.getUserid()));
            // Strips the slashes, so a yyyy/MM/dd date from the picker is sent as yyyyMMdd.
            object.put("start_date", startDateText.getText().toString().replace("/", ""));
            object.put("end_date", endDateText.getText().toString().replace("/", ""));
            object.put("seyear", userInfo.getSeyear());
            object.put("sesem", userInfo.getSesem());
            object.put("angular", "1");
            // Results come back through onSuccess or onFailure, since this activity is passed as
            // the callback.
            new LeaveAgentApi(this).getSignlogStat(session.getTargetUrlBase(), object, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first element of the response array and its signlog_list. An empty array
     * leaves the previous list on screen, while a missing signlog_list shows an empty list. Each
     * response installs a new adapter and layout manager in place of the old ones.
     */
    private void showSignLogs(JSONArray para,JSONObject extras) throws JSONException {
        if(para.length() > 0) {
            List<JSONObject> data = new ArrayList<>();
            JSONObject jsonObject = para.getJSONObject(0);
            JSONArray signlog_list = jsonObject.has("signlog_list") ? jsonObject.getJSONArray("signlog_list") : new JSONArray();
            for(int i = 0; i < signlog_list.length(); i++) {
                data.add(signlog_list.getJSONObject(i));
            }
            AppLog.log(tag,"data = "+data);
            SignLogAdapter adapter = new SignLogAdapter(this, data);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Binds one sign-log JSON object per row and uses the given list as is; getItemCount reads its
     * size, so the list must not change after the adapter is set.
     */
    public class SignLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public SignLogAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            SignLogViewHolder mHolder = (SignLogViewHolder)holder;
            try {
                // Each field falls back to an empty string when its key is absent, so a sparse row
                // renders with blank times rather than throwing.
                String date = item.has("date") ? item.getString("date") : "";
                String arriveTime = item.has("arrive_desc") ? item.getString("arrive_desc") : "";
                String amLeaveTime = item.has("am_leave_desc") ? item.getString("am_leave_desc") : "";
                String pmArriveTime = item.has("pm_arrive_desc") ? item.getString("pm_arrive_desc") : "";
                String leaveTime = item.has("leave_desc") ? item.getString("leave_desc") : "";
                String isNormal = item.has("is_normal_str") ? item.getString("is_normal_str") : "";
                String statusStr = item.has("status_str") ? item.getString("status_str") : "";
                String reqLeave = item.has("reqleave_status") ? item.getString("reqleave_status") : "";

                // The row date shows the formatted date followed by its weekday wrapped in
                // parentheses.
                String fdate = DateTools.formatWithPattern(date,false,"3").concat(DateTools.wrapWeekday(date,"(",")"));
                mHolder.dateText.setText(fdate);
                mHolder.time1Text.setText(arriveTime);
                mHolder.time2Text.setText(amLeaveTime);
                mHolder.time3Text.setText(pmArriveTime);
                mHolder.time4Text.setText(leaveTime);

                // With a status detail, the label reads as the normal flag followed by the detail
                // in parentheses; otherwise it shows the flag alone.
                if(!statusStr.equals("")) {
                    mHolder.statusText.setText(String.format("%s(%s)", isNormal, statusStr));
                } else {
                    mHolder.statusText.setText(isNormal);
                }

                // 出勤狀態
                if(isNormal.equals("正常")) {
                    // Only the exact label 正常 gets the blue colour; any other value, including an
                    // empty one, shows red.
                    mHolder.statusText.setTextColor(Color.parseColor("#3753b1"));
                } else {
                    mHolder.statusText.setTextColor(Color.parseColor("#ff6969"));
                }

                // 假單狀態
                if(reqLeave.equals("")) {
                    // Visibility is set in both branches because holders are reused, and a row
                    // without a leave status must not keep a previous row's text.
                    mHolder.reqleaveText.setVisibility(View.GONE);
                } else {
                    mHolder.reqleaveText.setVisibility(View.VISIBLE);
                    // The leave status is rendered as HTML, so markup sent by the server is shown
                    // formatted.
                    mHolder.reqleaveText.setText(Html.fromHtml(reqLeave));
                }

            } catch (JSONException e) {
                // A JSON error stops binding at that point, so the later views keep whatever a
                // reused holder showed before.
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot set to false, since RecyclerView attaches the row itself.
            final View view = inflater.inflate(R.layout.activity_new_leave_agent_sign_log_list, parent,false);
            return new SignLogViewHolder(view);
        }

        /**
         * Looks up every row view once per holder, so binding does not search the view tree again.
         */
        class SignLogViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText,statusText,reqleaveText;
            LinearLayout layout1Linear,layout2Linear,layout3Linear,layout4Linear;
            AlleTextView title1Text,time1Text;
            AlleTextView title2Text,time2Text;
            AlleTextView title3Text,time3Text;
            AlleTextView title4Text,time4Text;

            SignLogViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
                statusText = itemView.findViewById(R.id.statusText);
                reqleaveText = itemView.findViewById(R.id.reqleaveText);
                layout1Linear = itemView.findViewById(R.id.layout1Linear);
                title1Text = itemView.findViewById(R.id.title1Text);
                time1Text = itemView.findViewById(R.id.time1Text);
                layout2Linear = itemView.findViewById(R.id.layout2Linear);
                title2Text = itemView.findViewById(R.id.title2Text);
                time2Text = itemView.findViewById(R.id.time2Text);
                layout3Linear = itemView.findViewById(R.id.layout3Linear);
                title3Text = itemView.findViewById(R.id.title3Text);
                time3Text = itemView.findViewById(R.id.time3Text);
                layout4Linear = itemView.findViewById(R.id.layout4Linear);
                title4Text = itemView.findViewById(R.id.title4Text);
                time4Text = itemView.findViewById(R.id.time4Text);
            }
        }
    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        startDateLayout = findViewById(R.id.date_startLinear);
        startDateText = findViewById(R.id.date_startText);
        endDateLayout = findViewById(R.id.date_endLinear);
        endDateText = findViewById(R.id.date_endText);
        recyclerView = findViewById(R.id.recyclerView);
        monthText = findViewById(R.id.monthText);
        lastMonthText = findViewById(R.id.last_monthText);
        nextMonthText = findViewById(R.id.next_monthText);

    }
    private void setListeners() {
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the leave application screen on top; this activity stays on the back
                // stack.
                Intent intent = new Intent(NewLeaveAgentSignLog.this,NewLeaveAgentApply2.class);
                startActivity(intent);
            }
        });
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(startDateText);
            }
        });
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endDateText);

            }
        });
        lastMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one month and resets the day to 01; because the month now differs
                // from datesMonthStart, loadSignLogs resets both date texts to that month's range.
                selectedMonthStart = DateTools.shiftMonth(selectedMonthStart,-1).concat("01");
                loadSignLogs();
            }
        });
        nextMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving forward is reachable only from past months, since loadSignLogs hides this
                // arrow in the current month.
                selectedMonthStart = DateTools.shiftMonth(selectedMonthStart,1).concat("01");
                loadSignLogs();
            }
        });

    }

    /**
     * Adds the toolbar when the container is empty and replaces it otherwise, so a recreated
     * activity does not stack two toolbars; commitAllowingStateLoss lets the commit go ahead even
     * after state has been saved.
     */
    private void showTitleFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction mTransaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (fragment== null) {
            mTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            mTransaction.commitAllowingStateLoss();
        } else {
            mTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            mTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        // Cancelling through the ActionListener closes this screen; onConfirm and onReset2 do
        // nothing.
        finish();
    }
    @Override
    public void onConfirm() {
    }
    @Override
    public void onReset2() {
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extras) throws JSONException {
        AppLog.log(tag,"ApiName = "+ApiName+" para = "+para+" extra = "+extras);
        // Dismisses first, so the dialog closes for any API name, even ones the switch below
        // ignores.
        progressDialog.dismiss();

        switch (ApiName) {
            // Only this API name renders rows; any other response is logged and dropped.
            case "getSignlog":
                showSignLogs(para,extras);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String ApiName) {
        try {
            progressDialog.dismiss();
            String errMessage = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon. indexOf gives -1 when there is no colon, so
            // substring(0) keeps the whole message, while E01:Timeout becomes Timeout.
            String message = errMessage.substring(errMessage.indexOf(":")+1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any exception while reading the error or building the dialog is only printed, so the
            // user then sees no message.
            e.printStackTrace();
        }

    }
}
