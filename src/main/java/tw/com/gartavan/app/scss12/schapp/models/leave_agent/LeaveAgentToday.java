/*
 * Shows a scrolling list of staff leave requests for several consecutive days, under the signed-in
 * user's name, position and photo. initPage fills the profile area and sends the first dashboard
 * request. Each successful reply in onSuccess appends a date header and that day's leave rows to
 * the shared items list, rebuilds the adapter, then asks for the next day. The dayOffset counter
 * ties these steps together: requestDashboard reads and advances it, and showDashboard reads it to
 * label the reply. The chain stops after five days or at the first failure, and DashboardAdapter
 * draws the flat list as three row kinds chosen by each row's header key.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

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

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

public class LeaveAgentToday extends NetworkStatusActivity
        implements ApiCallback, ActionListener {

    /**
     * Keeps only the text after the last dot of the class name for log tags, e.g.
     * "a.b.LeaveAgentToday" becomes "LeaveAgentToday".
     */
    private final String className =
            getClass().getName().substring
                    (getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appSession;
    private AccountData userInfo;
    private String apiUrl;
    private RoundedImageView accountImage;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private LinearLayout applicationLayout;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;

    /**
     * Card background palette indexed by the numeric leave category modulo its 33 entries; some
     * colours repeat, so different categories can share a colour.
     */
    private final String colors[] = {
            "#24BB9D", "#8186E2", "#474b90",
            "#D1475C", "#88b266", "#88b266",
            "#82EEE0", "#CCCCFF", "#89B1B1",
            "#78ADD8", "#EA95BB", "#9BB957",
            "#88b2d2", "#C9B16B", "#73bdff",
            "#FD7C6A", "#9F95DB", "#FFBB2F",
            "#73bdff", "#88b266", "#474b90",
            "#88b266", "#FD7C6A", "#666699",
            "#4B7272", "#E270A4", "#637832",
            "#81613D", "#2D5A88", "#6666CC",
            "#FFBB2F", "#CC66FF", "#FF9E1C",
    };

    /**
     * Number of days already requested; requestDashboard increments it after building each
     * payload, so while a reply is handled it is one more than that reply's day offset.
     */
    private int dayOffset = 0;
    /**
     * Flat row list shared by reference with every DashboardAdapter built here; each day's rows
     * are appended and never cleared, so row order follows the order of replies.
     */
    private final List<JSONObject> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.activity_new_leave_agent_today);

        initPage();
    }


    /**
     * Runs once from onCreate; views are found before listeners and text are set, and the profile
     * fields are filled inside a try so a failure there is printed and the dashboard request still
     * goes out.
     */
    private void initPage() {

        appSession = SchoolApp.getInstance();
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        userInfo = accountRepository.getAccount();
        ModuleAuthStore authStore = ModuleAuthStore.getInstance(this);
        apiUrl = authStore.getAuth("web-leave_agent");

        findViews();
        setupTitleFragment();
        bindApplyButton();

        try {

            positionText.setText(
                    userInfo.getPosname() ==
                            null ? "" : userInfo.getPosname());
            nameText.setText(
                    userInfo.getName() ==
                            null ? "" : userInfo.getName());

            // An empty path skips loading and leaves the layout's default image; otherwise the
            // path is joined to the server base URL, and Glide falls back to the default account
            // icon if loading fails.
            String picPath = userInfo.getPic();
            if (!"".equals(picPath)) {
                String picurl = appSession.getTargetUrlBase() + picPath;
                AppLog.debug(className, "picurl = " + picurl);
                Glide.with(this)
                        .load(picurl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends the day-offset-0 request and moves dayOffset to 1; the loading dialog shown next
        // is dismissed in onSuccess or onFailure.
        requestDashboard();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(
                getString(R.string.loading));
        progressDialog.show();
    }


    /**
     * Appends one day's block to items and attaches a fresh adapter over the whole list; only
     * extra is read, and a missing dept_reqleaves key throws JSONException out to onSuccess's
     * caller.
     */
    private void showDashboard(JSONArray para, JSONObject extra)
            throws JSONException {

        JSONArray data = extra.getJSONArray("dept_reqleaves");

        // 標題頭
        if (dayOffset == 1) {
            // dayOffset is 1 only while the first reply is handled, so the single top heading row
            // is added once, before the first day's block.
            JSONObject header = new JSONObject();
            header.put("header", 1);
            items.add(header);
        }

        // 日期
        JSONObject object = new JSONObject();
        object.put("header", 2);
        // Subtracting one recovers the offset sent in the request that produced this reply, e.g.
        // the third reply sees dayOffset 3 and is labelled today plus 2 days.
        object.put("date", DateTools.addDays(DateTools.currentTimestamp(8), dayOffset - 1));
        // The count on the date header is the number of leave rows for that day; it can be zero,
        // which gives a header with no rows under it.
        object.put("total", data.length());
        items.add(object);

        // 差假資料
        for (int i = 0; i < data.length(); i++) {
            // Server rows go in unchanged; they carry no header key, so the adapter treats them as
            // leave rows.
            object = data.getJSONObject(i);
            items.add(object);
        }

        AppLog.debug(className, "data = " + items);
        // A new adapter and layout manager are attached after every reply instead of notifying the
        // existing adapter, so the whole list is rebuilt each time.
        DashboardAdapter adapter = new DashboardAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    private void findViews() {
        accountImage = (RoundedImageView)
                findViewById(R.id.accountImg);
        positionText = (AlleTextView)
                findViewById(R.id.positionText);
        nameText = (AlleTextView)
                findViewById(R.id.nameText);
        sexText = (AlleTextView)
                findViewById(R.id.sexText);
        applicationLayout = (LinearLayout)
                findViewById(R.id.applicationLinear);
        recyclerView = (RecyclerView)
                findViewById(R.id.recyclerView);
    }

    /**
     * Tapping the apply area opens LeaveAgentApply on top of this screen, which keeps running
     * underneath.
     */
    private void bindApplyButton() {
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LeaveAgentToday.this, LeaveAgentApply.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds the toolbar fragment into modeltopLayout the first time, or replaces the fragment
     * already there; commitAllowingStateLoss lets the commit proceed even after state has been
     * saved.
     */
    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ToolbarFragment titlefragment;
        Fragment hFragment = fm.findFragmentById(R.id.modeltopLayout);
        String barTitle = getString(R.string.leave_agent_title);

        if (hFragment == null) {
            titlefragment =
                    ToolbarFragment.newInstance(barTitle, 4);
            ft.add(R.id.modeltopLayout, titlefragment);
            ft.commitAllowingStateLoss();
        } else {
            titlefragment =
                    ToolbarFragment.newInstance(barTitle, 4);
            ft.replace(R.id.modeltopLayout, titlefragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        // The ActionListener cancel callback closes this screen.
        this.finish();
    }

    @Override
    public void onReset2() {
    }


    /**
     * Builds a deptreqleaves request for today plus dayOffset days, sends it and advances
     * dayOffset. Offsets 0 through 4 are requested, five days in all; once dayOffset reaches 5 the
     * call returns without sending. An exception while building or sending is printed, and because
     * no further request follows, it ends the chain.
     */
    protected void requestDashboard() {
        try {
            if (dayOffset == 5) return;
            JSONObject payload = new JSONObject();
            payload.put("method", "deptreqleaves");
            payload.put("date", DateTools.addDays(DateTools.currentTimestamp(8), dayOffset));
            // The counter is advanced before the call so that the reply handler sees how many
            // requests have already been made.
            dayOffset++;
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getDashboard(appSession.getTargetUrlBase(), payload, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra)
            throws JSONException {

        AppLog.debug(className, "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        // Dismissed on every reply in the chain, including replies that arrive after the dialog is
        // already gone.
        progressDialog.dismiss();

        switch (apiName) {

            case "getDashboard":
                showDashboard(para, extra);
                // The next day is requested only after this day has been shown, so requests run
                // one at a time and blocks appear in date order.
                requestDashboard();
                break;
        }

    }


    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();

            // Falls back to a generic unknown-error string when the error has no message.
            String errorMessage = error.has("message") ?
                    error.getString("message") :
                    getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon, e.g. "Error: timeout" becomes
            // " timeout"; with no colon, indexOf gives -1 and the whole text is kept.
            errorMessage = errorMessage.substring(
                    errorMessage.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the shared items list as three row kinds: one top heading, a date header with a count
     * for each day, and leave cards that open a detail screen when tapped.
     */
    public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<JSONObject> items;
        private final LayoutInflater inflater;

        public DashboardAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject object = items.get(position);
            // optInt returns 0 when the key is missing, which is how server rows fall through to
            // view type 0.
            int header = object.optInt("header");

            if (header == 1) {
                return 1;
            } else if (header == 2) {
                return 2;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

           int viewType = getItemViewType(position);
           JSONObject object = items.get(position);

           // The top heading row gets a fixed icon and title and has its card hidden.
           if (viewType == 1) {
                ((TodayHeaderHolder) holder).icon.setImageResource(
                        R.drawable.icon_today);
               ((TodayHeaderHolder) holder).title.setText("今日差假");
                ((TodayHeaderHolder) holder).cardView.setVisibility(View.GONE);

           } else if (viewType == 2) {
                // A missing date passes an empty string to the formatter.
                String date = object.has("date") ?
                        object.optString("date") : "";
                int total = object.optInt("total");
                ((DateHeaderHolder) holder).text.setText(
                        DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
                ((DateHeaderHolder) holder).totalText.setText(
                        String.format("共%s筆", total));

            } else {
               try {

                   LeaveItemHolder itemHolder = (LeaveItemHolder) holder;

                   String posname = object.has("posname") ? object.getString("posname") : "";
                   String teaname = object.has("teaname") ? object.getString("teaname") : "";
                   String reqclassify_name = object.has("reqclassify_name") ? object.getString("reqclassify_name") : "";
                   String c14 = object.has("c14") ? object.optString("c14") : "";
                   String reqclassify_no = object.has("reqclassify_no") ? object.getString("reqclassify_no") : "";
                   String req_start = object.has("req_start") ? object.getString("req_start") : "";
                   String req_end = object.has("req_end") ? object.getString("req_end") : "";
                   String req_reason = object.has("req_reason") ? object.getString("req_reason") : "";
                   // The three duration parts default to "0" when absent, and every check below
                   // compares strings against "0".
                   String reqTotalDay = object.has("req_total_day") ? object.getString("req_total_day") : "0";
                   String reqTotalHour = object.has("req_total_hour") ? object.getString("req_total_hour") : "0";
                   String reqTotalMin = object.has("req_total_min") ? object.getString("req_total_min") : "0";
                   String total = "合計";

                   // Builds the total from non-zero parts only, e.g. day "1", hour "0" and minute
                   // "30" give "合計1日30分"; when all three are "0" the text is cleared to an empty
                   // string.
                   if (!reqTotalDay.equals("0")) {
                       total = total.concat(String.format("%s日", reqTotalDay));
                   }

                   if (!reqTotalHour.equals("0")) {
                       total = total.concat(String.format("%s時", reqTotalHour));
                   }

                   if (!reqTotalMin.equals("0")) {
                       total = total.concat(String.format("%s分", reqTotalMin));
                   }

                   if (reqTotalDay.equals("0") &&
                           reqTotalHour.equals("0") &&
                           reqTotalMin.equals("0")) {
                       total = "";
                   }

                   // 旅行
                   if (reqclassify_no.equals("1")) {
                       // For category "1" only, c14 "2" or "1" appends one of two travel suffix
                       // strings to the category name; any other c14 leaves the name unchanged.
                       if (c14.equals("2")) {
                           reqclassify_name =
                                   reqclassify_name.concat(getString(R.string.leave_agent_dimestic_travel2));
                       } else if (c14.equals("1")) {
                           reqclassify_name =
                                   reqclassify_name.concat(getString(R.string.leave_agent_foreign_travel2));
                       }
                   }

                   String empleeName = String.format("%s %s", posname, teaname);

                   // The category number must be a decimal integer string here, e.g. "35" gives
                   // index 35 % 33 = 2, which is "#474b90"; an empty category leaves the card
                   // background untouched.
                   if (!reqclassify_no.equals("")) {
                       itemHolder.cardView.setCardBackgroundColor(
                               Color.parseColor(colors[Integer.parseInt(reqclassify_no) % colors.length]));
                   }

                   // The range shows the start with date, weekday and time, but the end with only
                   // hours and minutes.
                   String reqTimeRange = String.format("%s ~ %s",
                           DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E)HH:mm"),
                           DateTools.formatPattern(req_end, true, "HH:mm"));

                   itemHolder.name.setText(empleeName);
                   itemHolder.reason.setText(String.format("事由 %s", req_reason));
                   itemHolder.total.setText(total);
                   itemHolder.type.setText(reqclassify_name);
                   itemHolder.time.setText(reqTimeRange);
                   itemHolder.layout.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View view) {
                                   Intent intent = new Intent(LeaveAgentToday.this, LeaveAgentMyDetail.class);
                                   // The detail screen receives the whole row as JSON text and a
                                   // flag saying it was opened from this list.
                                   intent.putExtra("data", object.toString());
                                   intent.putExtra("fromToday", true);
                                   startActivity(intent);
                               }
                          });

                   } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }

        /**
         * Inflates the layout that matches getItemViewType: 1 for the top heading, 2 for a date
         * header and anything else for a leave card.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new TodayHeaderHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_today_header, parent, false);
                return new DateHeaderHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_today_list, parent, false);
                return new LeaveItemHolder(view);
            }
        }


        /**
         * Holds one leave card's views; layout is the tap target and cardView takes the category
         * colour.
         */
        class LeaveItemHolder extends RecyclerView.ViewHolder {
            AlleTextView name, type, time, reason, total;
            RelativeLayout layout;
            CardView cardView;

            LeaveItemHolder(View view) {
                super(view);
                name = (AlleTextView) view.findViewById(R.id.name);
                type = (AlleTextView) view.findViewById(R.id.type);
                time = (AlleTextView) view.findViewById(com.youth.banner.R.id.time);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                cardView = (CardView) view.findViewById(R.id.cardView);
                total = (AlleTextView) view.findViewById(R.id.total);
                reason = (AlleTextView) view.findViewById(R.id.reason);
            }
        }

        /**
         * Holds the top heading row's views; binding sets only icon, title and cardView.
         */
        class TodayHeaderHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title;
            CardView cardView;
            AlleTextView totalText;

            TodayHeaderHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(com.youth.banner.R.id.icon);
                title = (AlleTextView) view.findViewById(com.youth.banner.R.id.title);
                cardView = (CardView) view.findViewById(R.id.cardView);
                totalText = (AlleTextView) view.findViewById(R.id.totalText);
            }
        }

        /**
         * Holds a date header's formatted date and its row count.
         */
        class DateHeaderHolder extends RecyclerView.ViewHolder {
            AlleTextView text;
            AlleTextView totalText;

            DateHeaderHolder(View view) {
                super(view);
                text = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                totalText = (AlleTextView) view.findViewById(R.id.totalText);
            }
        }
    }
}
