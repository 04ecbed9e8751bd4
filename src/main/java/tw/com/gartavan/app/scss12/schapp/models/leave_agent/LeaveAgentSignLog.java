/*
 * Shows the signed-in account's daily sign logs for a date range, with a profile header, paging by
 * month and a shortcut to LeaveAgentApply. onCreate sets the layout and calls initData, which
 * binds views, installs the toolbar and click listeners and sends the first request for the
 * current month. Every request goes through requestSignLogs: it works out the month's end date,
 * relabels the month, resets the two date texts only when the month changes, and sends whatever
 * dates those texts hold. Results return through onSuccess into showSignLogs, which builds a new
 * SignLogAdapter, and errors go to onFailure, which shows the server message in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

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

public class LeaveAgentSignLog
        extends NetworkStatusActivity
        implements ApiCallback, ActionListener {

    /**
     * Log tag made of the class name after its last dot, so a name such as a.b.LeaveAgentSignLog
     * gives LeaveAgentSignLog.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    /**
     * Shown once at the end of initData and dismissed by either API callback; later requests from
     * paging or date picks do not show it again.
     */
    private ProgressDialog loadingDialog;

    private AccountData accountData;
    private String apiUrl;
    /**
     * First day of the month being shown, as year, month and 01 digits. Month paging changes it,
     * and requestSignLogs reads its first four digits as the year and the next two as the month.
     */
    private String startDate;
    private String datesMonthStart; // the month whose range dateStartText and dateEndText last took

    private RoundedImageView accountImg;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout applicationLinear;
    private LinearLayout dateStartLinear, dateEndLinear;
    private AlleTextView dateStartText, dateEndText;
    private RecyclerView recyclerView;
    private AlleTextView monthText;
    private AlleTextView lastMonthText, nextMonthText;

    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(LeaveAgentSignLog.this).getAccount();
        apiUrl = ModuleAuthStore.getInstance(LeaveAgentSignLog.this).getAuth("web-leave_agent");

        // The code reads the first six characters of this value as year and month, so appending 01
        // gives the first of the current month.
        final String todayStr = DateTools.currentTimestamp(8);

        // Views must be bound before the date texts are set and before requestSignLogs reads them.
        bindViews();
        showTitleFragment();
        setClickListeners();

        // The first range runs from the first of the current month to today. requestSignLogs
        // writes the same range again on its first call because datesMonthStart is still null
        // then.
        dateStartText.setText(DateTools.formatWithPattern(todayStr.substring(0, 6) + "01", false, "72"));
        dateEndText.setText(DateTools.formatWithPattern(todayStr, false, "72"));

        startDate = DateTools.currentTimestamp(6).concat("01");

        // The request starts before the loading dialog exists, so the response handlers depend on
        // loadingDialog being assigned later in this method.
        requestSignLogs();

        try {
            // A null position or name shows as blank text rather than the word null.
            positionText.setText(accountData.getPosname() == null ? "" : accountData.getPosname());
            nameText.setText(accountData.getName() == null ? "" : accountData.getName());
            final String picUrl = accountData.getPic();
            // A photo is loaded only for a non-empty path, resolved against the server base URL.
            // If the download fails, Glide shows the default account icon.
            if (!"".equals(picUrl)) {
                final String newUrl = session.getTargetUrlBase() + picUrl;
                AppLog.log(className, "picurl = " + newUrl);
                Glide.with(LeaveAgentSignLog.this)
                        .load(newUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * The picker always opens on today's date, not on the date the text already shows, and writes
     * the result as year/month/day with slashes.
     */
    private void showDatePicker(final AlleTextView view) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                LeaveAgentSignLog.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        final String yearStr = String.valueOf(year);
                        // DatePicker months start at zero, so index 2 becomes "03"; both the month
                        // and the day are padded to two digits, so day 7 becomes "07".
                        final String monthStr = (month + 1) < 10 ? "0" + (month + 1) : String.valueOf(month + 1);
                        final String dayStr = (dayOfMonth) < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                        view.setText(String.format("%s/%s/%s", yearStr, monthStr, dayStr));

                        // The shown month has not changed, so requestSignLogs keeps the date just
                        // picked and sends it with the slashes removed.
                        requestSignLogs();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        datePickerDialog.show();
    }

    /**
     * Only the first element of the result array is read. Its signlog_list supplies one row per
     * entry.
     */
    private void showSignLogs(JSONArray para, JSONObject extra) throws JSONException {
        // An empty result leaves the previous list on screen, whereas a result with no
        // signlog_list clears the list to zero rows.
        if (para.length() > 0) {
            final List<JSONObject> signLogList = new ArrayList<>();
            final JSONObject jsonObject = para.getJSONObject(0);
            final JSONArray jsonArray = jsonObject.has("signlog_list") ? jsonObject.getJSONArray("signlog_list") : new JSONArray();

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject signlog = jsonArray.getJSONObject(i);
                signLogList.add(signlog);
            }

            AppLog.log(className, "data = "+signLogList);

            // A new adapter is built on every response rather than updating the old one. The list
            // always shows exactly the latest requested range's rows.
            final SignLogAdapter adapter = new SignLogAdapter(LeaveAgentSignLog.this, signLogList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Looks up every view on the screen once; the rest of the class uses these fields instead of
     * searching again.
     */
    private void bindViews() {
        accountImg = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);

        applicationLinear = findViewById(R.id.applicationLinear);

        dateStartLinear = findViewById(R.id.date_startLinear);
        dateStartText = findViewById(R.id.date_startText);

        dateEndLinear = findViewById(R.id.date_endLinear);
        dateEndText = findViewById(R.id.date_endText);

        recyclerView = findViewById(R.id.recyclerView);

        monthText = findViewById(R.id.monthText);
        lastMonthText = findViewById(R.id.last_monthText);
        nextMonthText = findViewById(R.id.next_monthText);
    }

    /**
     * All four date controls lead to requestSignLogs: the two date rows through the picker, and
     * the month buttons after moving startDate.
     */
    private void setClickListeners() {
        applicationLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentSignLog.this, LeaveAgentApply.class);
                startActivity(intent);
            }
        });

        dateStartLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(dateStartText);
            }
        });

        dateEndLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(dateEndText);
            }
        });

        lastMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shiftMonth is given a full date here, and the code appends 01 to what it
                // returns, keeping startDate on the first day of the earlier month.
                startDate = DateTools.shiftMonth(startDate, -1).concat("01");
                requestSignLogs();
            }
        });

        // requestSignLogs hides this button while the current month is shown, so paging cannot
        // move past the current month.
        nextMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDate = DateTools.shiftMonth(startDate, 1).concat("01");
                requestSignLogs();
            }
        });
    }

    /**
     * Adds the toolbar the first time and replaces it when one is already in the container, so the
     * container never holds two. commitAllowingStateLoss lets the commit run even after the
     * activity state has been saved.
     */
    private void showTitleFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment titlefragment = fm.findFragmentById(R.id.modeltopLayout);
        final String api_name_title = getString(R.string.leave_agent_title);

        if (titlefragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(api_name_title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(api_name_title, 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The toolbar's cancel action closes this screen; the other two callbacks do nothing here.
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
     * The dialog is dismissed first, so a failed request never leaves the spinner up. Any
     * exception while building the alert is only printed.
     */
    @Override
    public void onFailure(JSONObject obj, String apiname) {
        try {
            loadingDialog.dismiss();
            String message = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);

            // Drops everything up to and including the first colon, so "E01:Timeout" shows
            // "Timeout". With no colon, indexOf returns -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(LeaveAgentSignLog.this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call uses the current startDate and the current text of both date views, so it must run
     * after bindViews and after startDate is set.
     */
    protected void requestSignLogs() {
        JSONObject para = new JSONObject();
        final String todayYM = DateTools.currentTimestamp(6);
        final String requestEndDate;

        // In the current month the range ends today. INVISIBLE hides the next-month button but
        // keeps its space, so the layout does not shift.
        if (startDate.startsWith(todayYM)) {
            requestEndDate = DateTools.currentTimestamp(8);
            nextMonthText.setVisibility(View.INVISIBLE);
        } else {
            // For a past month, the first of the following month minus one day is the month's last
            // day; for a 30-day month that is day 30.
            requestEndDate = DateTools.addDays(DateTools.shiftMonth(startDate, 1).concat("01"), -1);
            nextMonthText.setVisibility(View.VISIBLE);
        }

        // year shown in the Republic of China calendar
        monthText.setText(String.format("%s年%s月", Integer.parseInt(startDate.substring(0, 4)) - 1911, startDate.substring(4, 6)));
        // A month not shown before (the first load, or paging) sets the date texts to its range; a
        // date picked since is kept, and the texts' dates are sent.
        if (!startDate.equals(datesMonthStart)) {
            datesMonthStart = startDate;
            dateStartText.setText(DateTools.formatWithPattern(startDate, false, "72"));
            dateEndText.setText(DateTools.formatWithPattern(requestEndDate, false, "72"));
        }

        try {
            // A user id that is not numeric throws here. The catch below then only prints it and
            // sends no request.
            para.put("teaid", Integer.parseInt(accountData.getUserid()));
            // The texts hold year/month/day, so removing the slashes sends plain digits, for
            // example 2011/03/07 becomes 20110307.
            para.put("start_date", dateStartText.getText().toString().replace("/", ""));
            para.put("end_date", dateEndText.getText().toString().replace("/", ""));
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());

            // Sends the request with the server base URL and the access token; the response comes
            // back to onSuccess or onFailure of this activity.
            new LeaveAgentApi(LeaveAgentSignLog.this).getSignlogStat(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //adapter
    public class SignLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list of rows is held as given; a new adapter replaces this one on each response, not
         * a changed list.
         */
        private final List<JSONObject> items;
        private final LayoutInflater inflater;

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
            // There is only one view type, so every holder passed in is a SignLogViewHolder and
            // the cast holds.
            final JSONObject signlog = items.get(position);
            final SignLogViewHolder signLogViewHolder = (SignLogViewHolder) holder;
            try {
                // Each missing field becomes an empty string, so a partial record still binds and
                // shows blanks.
                final String date = signlog.has("date") ? signlog.getString("date") : "";
                final String time1 = signlog.has("arrive_desc") ? signlog.getString("arrive_desc") : "";
                final String time2 = signlog.has("am_leave_desc") ? signlog.getString("am_leave_desc") : "";
                final String time3 = signlog.has("pm_arrive_desc") ? signlog.getString("pm_arrive_desc") : "";
                final String time4 = signlog.has("leave_desc") ? signlog.getString("leave_desc") : "";
                final String status = signlog.has("is_normal_str") ? signlog.getString("is_normal_str") : "";
                final String statusDesc = signlog.has("status_str") ? signlog.getString("status_str") : "";
                final String isTask = signlog.has("reqleave_status") ? signlog.getString("reqleave_status") : "";
                // The date is formatted with pattern "3", and the weekday from wrapWeekday is
                // appended in parentheses.
                final String dateStr = DateTools.formatWithPattern(date, false, "3").concat(DateTools.wrapWeekday(date, "(", ")"));

                signLogViewHolder.dateText.setText(dateStr);
                signLogViewHolder.time1Text.setText(time1);
                signLogViewHolder.time2Text.setText(time2);
                signLogViewHolder.time3Text.setText(time3);
                signLogViewHolder.time4Text.setText(time4);

                // A status description, when present, is added in parentheses after the status.
                if (!statusDesc.equals("")) {
                    signLogViewHolder.statusText.setText(String.format("%s(%s)", status, statusDesc));
                } else {
                    signLogViewHolder.statusText.setText(status);
                }

                // Only the exact status 正常 gets the blue colour; any other value, an empty one
                // included, gets red.
                if (status.equals("正常")) {
                    signLogViewHolder.statusText.setTextColor(Color.parseColor("#3753b1"));
                } else {
                    signLogViewHolder.statusText.setTextColor(Color.parseColor("#ff6969"));
                }

                // A row without leave data drops the leave line with GONE so it takes no space;
                // otherwise the server text is shown as HTML.
                if (isTask.equals(""))
                    signLogViewHolder.reqleaveText.setVisibility(View.GONE);
                else {
                    signLogViewHolder.reqleaveText.setVisibility(View.VISIBLE);
                    signLogViewHolder.reqleaveText.setText(Html.fromHtml(isTask));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from the list-item layout without attaching it, as RecyclerView
            // requires; the RecyclerView attaches it itself.
            final View view = inflater.inflate(R.layout.activity_new_leave_agent_sign_log_list, parent, false);
            return new SignLogViewHolder(view);
        }

        /**
         * Caches the row's child views once per holder, so rebinding a recycled row does not
         * search the view tree again.
         */
        class SignLogViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            AlleTextView statusText;
            AlleTextView reqleaveText;

            LinearLayout layout1Linear;
            AlleTextView title1Text;
            AlleTextView time1Text;

            LinearLayout layout2Linear;
            AlleTextView title2Text;
            AlleTextView time2Text;

            LinearLayout layout3Linear;
            AlleTextView title3Text;
            AlleTextView time3Text;

            LinearLayout layout4Linear;
            AlleTextView title4Text;
            AlleTextView time4Text;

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

    /**
     * setContentView must run before initData, because bindViews looks up views in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(LeaveAgentSignLog.this);

        setContentView(R.layout.activity_new_leave_agent_sign_log);

        initData();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        // Only the getSignlog result name updates the list; any other name just dismisses the
        // loading dialog.
        switch (apiName) {
            case "getSignlog": {
                showSignLogs(para, extra);
                break;
            }
        }
    }
}
