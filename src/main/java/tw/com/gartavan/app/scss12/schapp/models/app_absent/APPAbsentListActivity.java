/*
 * Shows daily RFID arrival statistics as a three-level drill-down list: a date list, then a grade
 * list for one date, then a class list for one grade, and finally a class detail screen. onCreate
 * calls initPage, which reads the launch extras and checks module auth, where anything but "4"
 * redirects and finishes, then calls loadConfig. The config response, routed through onSuccess,
 * decides whether loadStats runs or a blocking dialog appears. The fields statsType, date and year
 * are shared by the row click handlers, onCancel, loadStats and the adapter; each level change
 * sets them before loadStats, and the stats response replaces records and refreshes the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.AbsentApi;

import app.callback.ApiCallback;

import app.base.NetworkStatusActivity;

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

public class APPAbsentListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name, taken after the last dot of the full name, used only as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    private AlleTextView noDataView;
    private RecyclerView recyclerView;
    /**
     * Read by the adapter on every count and bind; showRecords swaps in a new list rather than
     * mutating this one.
     */
    private ArrayList<JSONObject> records = new ArrayList<>();
    private AccountData userInfo;
    private AbsentAdapter adapter;
    private SchoolApp appSession;
    /**
     * Drives both the request parameters in loadStats and the row title and click behaviour in the
     * adapter.
     */
    private String statsType = "2"; //0:班級列表 1:年級列表 2:日期列表
    private ToolbarFragment toolbarFragment;
    private String date;
    private String year;
    /**
     * Computed once when the activity is constructed, so a screen left open past midnight keeps
     * the old end date for the date list.
     */
    private final String today = DateTools.currentTimestamp(8);
    /**
     * Starts at "3" so a failed auth lookup in checkAuth leaves a non-"4" value and triggers the
     * redirect.
     */
    private String authLevel = "3";
    /**
     * Filled from the config response; "1" makes each row show the second (leave) sign counts.
     */
    String leaveMgt = "0";
    /**
     * True when another screen opened this one on a given date, which makes the grade list the top
     * level for back navigation.
     */
    private boolean fromAbsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = SchoolApp.getInstance();
        appSession.registerActivity(this);
        setContentView(R.layout.models_app_absent_list);
        // Must follow setContentView because initViews looks up views in this layout.
        initPage();
    }

    private void readIntentExtras() {
        fromAbsent = getIntent().getBooleanExtra("fromAbsent", false);
        // Without the extra, the defaults stand: statsType "2" and no date, so the seven-day date
        // list is shown.
        if (fromAbsent) {
            date = getIntent().getStringExtra("date");
            statsType = getIntent().getStringExtra("stats_type");
        }
    }

    private void openStudentFilter(int position, String type) {
        // getAdapterPosition returns a negative value when the holder is no longer bound, so such
        // clicks are ignored.
        if (position < 0) return;
        JSONObject record = records.get(position);
        Intent intent = new Intent(APPAbsentListActivity.this, APPAbsentStudentFilterActivity.class);
        // Passes the tapped row's JSON, the current level and the counter type, one of "missing",
        // "forget", "leave", "reader", "late" or "all".
        intent.putExtra("data", record.toString());
        intent.putExtra("stats_type", statsType);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void initPage() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new AbsentAdapter(this);
        // Extras are read before checkAuth so that statsType and date are set before any later
        // step uses them.
        readIntentExtras();
        checkAuth();
        // finish() in checkAuth does not stop this method, so this test keeps views and requests
        // from being set up for a closing activity.
        if (authLevel.equals("4")) {
            // The date pattern "32" is the same one onCancel and the row clicks use, so the title
            // looks the same after navigation.
            showTitleFragment(fromAbsent ? String.format("%s 年級列表", DateTools.formatWithPattern(date, false, "32")) : "到離校管理");
            initViews();
            onDataReady();
            // Runs last; statistics are requested only after the config response arrives, inside
            // handleConfig.
            loadConfig();
        }
    }

    private void checkAuth() {
        try {
            // Any exception here, such as no record for the module, is swallowed and authLevel
            // keeps its previous value.
            authLevel = ModuleAuthStore.getInstance(this).findByModule("web-absent").getAuth();
            AppLog.debug(className, "app-absent auth = " + authLevel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!(authLevel.equals("4"))) {
            startActivity(new Intent(this, APPAbsentClsDetailActivity.class));
            finish();
        }
    }

    private void handleConfig(JSONObject response) {
        JSONObject config = response.optJSONObject("config");
        // A missing config object leaves lateMgt at "0"; a missing key gives optString's empty
        // string; neither equals "1".
        String lateMgt = "0";
        if (config != null) {
            lateMgt = config.optString("late_mgt");
            leaveMgt = config.optString("leave_mgt");
        }
        if ("1".equals(lateMgt)) {
            loadStats();
        } else {
            // The dialog cannot be dismissed by tapping outside. Confirm goes through onCancel,
            // which at the default level "2" finishes the activity.
            new AlertDialog.Builder(APPAbsentListActivity.this)
                    .setCancelable(false)
                    .setMessage("尚未啟用學生到校遲到管理。\n\n請依下列操作啟用\n1. 瀏覽器登入校務行政系統\n2. 開啟【新】學生出缺席模組\n3. 切換管理設定頁面\n4. 選擇啟用學生到校遲到管理")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    private void initViews() {
        noDataView = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The parameter shadows the field; every element must be a JSONObject or getJSONObject throws
     * to the caller.
     */
    private void showRecords(JSONArray records) throws JSONException {
        this.records = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            this.records.add(records.getJSONObject(i));
        }
        // An empty response, for example zero rows for a date, shows the no-data view over an
        // empty list.
        if (this.records.size() < 1) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        // Each load is a new level or a reload, so the list returns to its first row.
        recyclerView.scrollToPosition(0);
    }

    private void onDataReady() {

    }

    /**
     * Both branches create a new ToolbarFragment and keep it in toolbarFragment. The drill-down and
     * back handlers retitle that instance, so it must be set before the list can be clicked.
     */
    private void showTitleFragment(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first call adds the toolbar; later calls replace it, so only one fragment stays in
        // the container.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            toolbarFragment = ToolbarFragment.newInstance(title, 4);
            fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            toolbarFragment = ToolbarFragment.newInstance(title, 4);
            fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        // Climbs one level: class list to grade list, grade list to date list or exit, date list
        // to exit.
        switch (statsType) {
            case "0":
                statsType = "1";
                loadStats();
                // Reuses the date chosen when drilling down from the date list, so the grade title
                // matches the reloaded data.
                String dateFormatted = DateTools.formatWithPattern(date, false, "32");
                String title = String.format("%s 年級列表", dateFormatted);
                toolbarFragment.setTitleText(title);
                break;
            case "1":
                // When opened for a given date, the grade list was the entry level, so back leaves
                // the screen.
                if (fromAbsent) {
                    finish();
                } else {
                    statsType = "2";
                    loadStats();
                    toolbarFragment.setTitleText("到校管理");
                }
                break;
            case "2":
                finish();
                break;
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            String message = response.has("message") ?
                    response.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps the text after the first colon; with no colon indexOf gives -1 and the whole
            // message stays, so "code:text" becomes "text".
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the first key-down event counts, so holding back does not climb several levels at
        // once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
            onCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    protected void loadConfig() {
        try {
            JSONObject config = new JSONObject();
            // The request carries a "config" flag; the reply comes back to onSuccess under
            // "getoption_config".
            config.put("config", "1");
            AbsentApi api = new AbsentApi(this);
            api.selectAbsOption("getoption_config", appSession.getTargetUrlBase(),
                    config, appSession.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadStats() {
        try {
            JSONObject option = new JSONObject();
            option.put("stats_type", statsType);
            switch (statsType) {
                // The class list needs both the date and the grade chosen on the two levels above
                // it.
                case "0":
                    option.put("date", date);
                    option.put("year", year);
                    break;
                case "1":
                    option.put("date", date);
                    break;
                case "2":
                    // last seven days up to today
                    option.put("date", DateTools.addDays(today, -7));
                    option.put("edate", today);
                    break;
                default:
                    break;
            }
            AbsentApi api = new AbsentApi(this);
            // The reply reaches onSuccess; only "rfidattendgroup" is turned into rows there.
            api.getRfidAttendGroup(appSession.getTargetUrlBase(), option, appSession.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray records, String apiName, JSONObject response) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + records);
        // Any other apiName is logged and ignored.
        switch (apiName) {
            case "rfidattendgroup":
                showRecords(records);
                break;
            case "getoption_config":
                handleConfig(response);
                break;
        }
    }

    /**
     * Reads the outer records, statsType and leaveMgt at bind time, so rows always render for the
     * current level's values.
     */
    class AbsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            AbsentItemHolder holder = (AbsentItemHolder) viewHolder;
            JSONObject record = records.get(position);
            try {
                // A missing key gives 0. A value that is not a number throws, and the catch leaves
                // this row's remaining views as they were.
                int stdNum = record.has("std_num") ? record.getInt("std_num") : 0;
                int sign = record.has("sign1_read") ? record.getInt("sign1_read") : 0;
                int late = record.has("sign1_late") ? record.getInt("sign1_late") : 0;
                int unsign = record.has("sign1_nodata") ? record.getInt("sign1_nodata") : 0;
                int leave = record.has("sign1_leave") ? record.getInt("sign1_leave") : 0;
                // "sign1_forget" feeds the arrived-but-not-swiped count and "sign1_missing" feeds
                // the no-swipe-data count; the click handlers below use the same pairing.
                int missing = record.has("sign1_forget") ? record.getInt("sign1_forget") : 0;
                int absent = record.has("sign1_missing") ? record.getInt("sign1_missing") : 0;

                String title = "";
                // A value outside "0" to "2" leaves the title empty.
                switch (statsType) {
                    case "2":
                        String date = record.has("date") ? record.getString("date") : "";
                        String weekDay = DateTools.weekdayLabel(date);
                        // The weekday label is taken from the raw date before it is reformatted
                        // with pattern "7".
                        date = DateTools.formatWithPattern(date, true, "7");
                        title = date.concat(weekDay);
                        break;
                    case "1":
                        title = record.has("year_name") ? record.getString("year_name") : "";
                        title = title.concat("年級");
                        break;
                    case "0":
                        String classname = record.has("classname") ? record.getString("classname") : "";
                        String teaname = record.has("teaname") ? record.getString("teaname") : "";
                        // Class rows show the class name followed by its homeroom teacher's name.
                        title = String.format("%s 導師%s", classname, teaname);
                        break;
                }
                holder.titleView.setText(title);
                holder.totalView.setText(String.format("全部 %d", stdNum));
                holder.signView.setText(String.format("已刷卡 %d", sign));
                holder.lateView.setText(String.format("遲到 %d", late));
                holder.unsignView.setText(String.format("未刷卡 %d", unsign));
                holder.leaveView.setText(String.format("請假 %d", leave));
                holder.inschoolView.setText(String.format("已到校未刷 %d", missing));
                holder.absentView.setText(String.format("無刷卡資料 %d", absent));
                // With leave management on, the arrow and second count block are shown; optInt
                // defaults missing sign2 values to 0.
                if (leaveMgt.equals("1")) {
                    holder.arrowView.setVisibility(View.VISIBLE);
                    holder.leaveLayout.setVisibility(View.VISIBLE);
                    sign = record.optInt("sign2_read");
                    unsign = record.optInt("sign2_nodata");
                    holder.leaveSignView.setText(String.format("已刷卡%d", sign));
                    holder.leaveUnsignView.setText(String.format("未刷卡%d", unsign));
                } else {
                    holder.leaveLayout.setVisibility(View.GONE);
                    holder.arrowView.setVisibility(View.GONE);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.models_app_absent_list_item,
                    viewGroup,
                    false);
            return new AbsentItemHolder(view);
        }

        class AbsentItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout rowLayout;
            AlleTextView titleView, totalView, signView, lateView,
                    unsignView, leaveView, inschoolView, absentView;
            LinearLayout leaveLayout;
            AlleTextView arrowView, leaveTitleView, leaveSignView, leaveUnsignView;

            AbsentItemHolder(View view) {
                super(view);
                rowLayout = view.findViewById(R.id.layout);
                titleView = view.findViewById(R.id.titleText);
                totalView = view.findViewById(R.id.totText);
                signView = view.findViewById(R.id.signText);
                lateView = view.findViewById(R.id.lateText);
                unsignView = view.findViewById(R.id.unsignText);
                leaveView = view.findViewById(R.id.leaveText);
                inschoolView = view.findViewById(R.id.inschText);
                absentView = view.findViewById(R.id.absText);
                leaveLayout = view.findViewById(R.id.leaveLayout);
                arrowView = view.findViewById(R.id.arrText);
                leaveTitleView = view.findViewById(R.id.leaveTitleText);
                leaveSignView = view.findViewById(R.id.leaveSignText);
                leaveUnsignView = view.findViewById(R.id.leaveUnsignText);
                // A row tap drills down one level, or at the class level opens the class detail.
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same unbound-holder guard as in openStudentFilter.
                        if (getAdapterPosition() < 0) return;
                        JSONObject record = records.get(getAdapterPosition());
                        try {
                            switch (statsType) {
                                case "2":
                                    statsType = "1";
                                    // The chosen date is kept in the field and reused by the class
                                    // level, by titles and by onCancel.
                                    date = record.has("date") ? record.getString("date") : "";
                                    loadStats();
                                    String dateFormatted = DateTools.formatWithPattern(date, false, "32");
                                    String title = String.format("%s 年級列表", dateFormatted);
                                    toolbarFragment.setTitleText(title);
                                    break;
                                case "1":
                                    statsType = "0";
                                    // date is not changed here, so the class list stays on the day
                                    // picked from the date list.
                                    year = record.has("year") ? record.getString("year") : "";
                                    loadStats();
                                    dateFormatted = DateTools.formatWithPattern(date, false, "32");
                                    title = String.format("%s 年班列表", dateFormatted);
                                    toolbarFragment.setTitleText(title);
                                    break;
                                case "0":
                                    // The class level is the bottom of the list; the detail screen
                                    // gets the whole row JSON.
                                    Intent intent = new Intent(APPAbsentListActivity.this, APPAbsentClsDetailActivity.class);
                                    intent.putExtra("data", record.toString());
                                    startActivity(intent);
                                    break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Each counter view opens the student filter for the row's current position with
                // its own type key.
                absentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openStudentFilter(getAdapterPosition(), "missing");
                    }
                });
                inschoolView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openStudentFilter(getAdapterPosition(), "forget");
                    }
                });
                leaveView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openStudentFilter(getAdapterPosition(), "leave");
                    }
                });
                signView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openStudentFilter(getAdapterPosition(), "reader");
                    }
                });
                lateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openStudentFilter(getAdapterPosition(), "late");
                    }
                });
                // The total count uses the "all" type, for every student in the row's group.
                totalView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openStudentFilter(getAdapterPosition(), "all");
                    }
                });
            }
        }
    }
}
