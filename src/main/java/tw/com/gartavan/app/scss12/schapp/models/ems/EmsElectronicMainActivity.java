/*
 * Shows an electricity-usage screen: a dashboard of room counts, power totals, demand figures and
 * a gauge, plus a per-classroom usage list for a day, week or month. initialize wires the views
 * and fragments, then fires dashboard, week-list and day requests through EmsService2 with this
 * activity as the callback. onSuccess routes each reply by API name: the dashboard fills the
 * summary views, the week list feeds the week picker, and any of the three usage replies replaces
 * the classroom list. Tab changes from TabFragment and picks from the date bar come back through
 * onTabSelected and onKeyInput. Those calls update the selected period and re-request the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.DateBarFragment2;
import app.core.ItemPagerFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class EmsElectronicMainActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener, KeyInputListener {
    /**
     * Keeps only the text after the last dot of the runtime class name, for example
     * "a.b.EmsElectronicMainActivity" becomes "EmsElectronicMainActivity". It is used as the log
     * tag in onSuccess.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Display rule for dashboard decimals. Exact zero gives "0". Anything below 0.01, negatives
     * included, gives "0.01". Values under 100 keep two decimals, so 57.128 gives "57.13". Larger
     * values are rounded to whole numbers, so 1234.6 gives "1235". A missing key read with
     * optDouble arrives as NaN, fails every comparison and is printed by the last format.
     */
    private String formatValue(double n) {
        if (n == 0.0)      return "0";
        if (n < 0.01)      return "0.01";
        if (n < 100)       return String.format("%.2f", n);

        return String.format("%.0f", n);
    }

    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;

    private NestedScrollView scrollView;

    private GaugeChartView gaugeChart;

    private CardView totalCard, openCard, closeCard;

    private AlleTextView totalText, openText, closeText;

    private LinearLayout headerLayout, detailButton;

    private RecyclerView recyclerView;

    private ClassroomAdapter classroomAdapter;

    /**
     * Lets the inner adapter read the current list through the activity. Because it reads the
     * field, the adapter sees the new list after bindWattData reassigns it.
     */
    static ArrayList getClassrooms(EmsElectronicMainActivity activity) {
        return activity.classrooms;
    }

    static NestedScrollView getScrollView(EmsElectronicMainActivity activity) {
        return activity.scrollView;
    }

    /**
     * Holds the rows of the latest usage reply in server order. The adapter colours and numbers
     * rows by their position in this list.
     */
    private ArrayList<JSONObject> classrooms = new ArrayList<>();
    private AlleTextView warnText, overText;
    private AlleTextView powerAllText, powerAirconText, powerGreenPowerText;
    private AlleTextView ratioText;
    private AlleTextView contractDemandText, unloadDemandText, alarmDemandText, adjustDemandText;
    private AlleTextView currentDemandText, predictedDemandText, targetDemandText;
    private AlleTextView momentaryLoadDemandText;

    /**
     * Collects every week object from the getWeek reply. The same list instance is handed to
     * ItemPagerFragment when the week tab opens.
     */
    private final ArrayList<JSONObject> weekList = new ArrayList<>();
    /**
     * JSON text of the week whose s_date and e_date requestRange sends. It starts empty, is set to
     * the last week from getWeek, and is overwritten by week picks in onKeyInput.
     */
    private String lastWeekJson = "";

    private ArrayList<JSONObject> reportTypes = new ArrayList();

    private AlleTextView noDataText;

    /**
     * The order matters. The adapter and progress dialog must exist before bindViews attaches the
     * adapter and before requestDashboard shows the dialog. selectedDate and selectedMonth must be
     * set before the date bar fragment is built with them. bindViews must run before
     * setupListeners and addHeaderView, which use detailButton and headerLayout.
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        classroomAdapter = new ClassroomAdapter(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        selectedDate = DateTools.currentTimestamp(8);
        selectedMonth = DateTools.currentTimestamp(6);

        setupTopBar();

        setupTabs(initialTab);
        setupDateBar();

        bindViews();
        setupListeners();

        requestDashboard();
        requestWeek();
        addHeaderView();

        // 日報表
        requestDay();
    }

    /**
     * Only the first element of the reply is read. An empty array just dismisses the dialog and
     * leaves every view unchanged. Integer fields missing from the object read as 0, and missing
     * decimals read as NaN, which formatValue prints. The dismiss is wrapped because a failure
     * there must not stop the binding.
     */
    private void bindDashboard(JSONArray jsonArray) throws JSONException {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {

        }

        if (jsonArray.length() > 0) {
            JSONObject obj = jsonArray.getJSONObject(0);

            int powerOffRoomCount = obj.optInt("power_off_room_count");
            int totalRoomCount = obj.optInt("total_room_count");
            int powerOnRoomCount = obj.optInt("power_on_room_count");

            totalText.setText(String.format("%d間", totalRoomCount));
            openText.setText(String.format("%d間", powerOnRoomCount));
            closeText.setText(String.format("%d間", powerOffRoomCount));

            int overContractCount = obj.optInt("over_contract_count");
            int overContractAlarmCount = obj.optInt("over_contract_alarm_count");

            overText.setText(String.format("超約次數 %d", overContractCount));
            warnText.setText(String.format("警戒次數 %d", overContractAlarmCount));

            double powerAll = obj.optDouble("power_all");
            int contractCapacityAlarmPercentage = obj.optInt("contract_capacity_alarm_percentage");

            double powerAircon = obj.optDouble("power_aircon");
            double powerGreenPower = obj.optDouble("power_green_power");

            double usePowerPercentage = obj.optDouble("use_power_percentage");
            double degreePercentage = obj.optDouble("green_power_percentage");

            powerAllText.setText(formatValue(powerAll));
            powerAirconText.setText(formatValue(powerAircon));
            powerGreenPowerText.setText(formatValue(powerGreenPower));

            ratioText.setText(formatValue(degreePercentage));

            int contractDemand = obj.optInt("contract_demand");
            double currentDemand = obj.optDouble("current_demand");
            double predictedDemand = obj.optDouble("predicted_demand");

            int unloadDemand = obj.optInt("unload_demand");
            int alarmDemand = obj.optInt("alarm_demand");
            double momentaryLoadDemand = obj.optDouble("momentary_load_demand");

            int targetDemand = obj.optInt("target_demand");
            int adjustDemand = obj.optInt("adjust_demand");

            contractDemandText.setText(String.format("%d", contractDemand));
            currentDemandText.setText(formatValue(currentDemand));
            predictedDemandText.setText(formatValue(predictedDemand));

            unloadDemandText.setText(String.format("%d", unloadDemand));
            alarmDemandText.setText(String.format("%d", alarmDemand));
            momentaryLoadDemandText.setText(formatValue(momentaryLoadDemand));

            targetDemandText.setText(String.format("%d", targetDemand));
            adjustDemandText.setText(String.format("%d", adjustDemand));

            // The gauge is configured with a tick count, the contract demand, the alarm
            // percentage, the total power and the usage percentage. updateChart is then called
            // with these values, and invalidate schedules the redraw.
            gaugeChart.setTicks(75);
            gaugeChart.setQuata(contractDemand);
            gaugeChart.setLimit(contractCapacityAlarmPercentage);

            gaugeChart.setValue(powerAll);
            gaugeChart.setPercent(usePowerPercentage);
            gaugeChart.updateChart();
            gaugeChart.invalidate();
        }
    }

    /**
     * Stays false during the first load, so the initial day request neither shows nor dismisses
     * the progress dialog; only the dashboard request does that. The first tab selection sets it
     * to true for the rest of the activity's life. From then on, every list request shows the
     * dialog and every list reply dismisses it and scrolls down.
     */
    private boolean userSwitched = false;

    /**
     * Replaces the list with a new one instead of clearing it, then copies every element of the
     * reply in order. An empty reply shows the no-data text and an empty list.
     */
    private void bindWattData(JSONArray jsonArray) throws JSONException {
        if (userSwitched) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
        }

        classrooms = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject ob = jsonArray.getJSONObject(i);

            classrooms.add(ob);
        }

        if (classrooms.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }

        classroomAdapter.notifyDataSetChanged();

        if (userSwitched) {
            // The scroll is posted so it runs after the RecyclerView has laid out the new rows.
            // Otherwise the bottom position would be measured before the list grew.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Tab 0 is the day report, matching the first entry built by buildReportTypes and the case in
     * onTabSelected.
     */
    private final int initialTab = 0;

    private String selectedDate = "";

    /**
     * The day, week and month bars all share one container. The code adds a fragment when the
     * container is empty and replaces it otherwise, so switching tabs swaps the bar in place.
     * commitAllowingStateLoss lets the commit go through even after the activity state has been
     * saved, at the cost of losing the change on restore.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout);

        if (fragment == null) {
            transaction.add(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout, new DateBarFragment(this, selectedDate));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout, new DateBarFragment(this, selectedDate));
            transaction.commitAllowingStateLoss();
        }
    }

    private void bindViews() {
        scrollView = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.nestedScrollview);

        gaugeChart = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.chart_view);

        totalCard = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.totalBtn);
        openCard = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.openBtn);
        closeCard = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.closeBtn);

        totalText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.totalText);
        openText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.openText);
        closeText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.closeText);

        headerLayout = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.headerLayout);
        detailButton = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.detailBtn);

        recyclerView = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(classroomAdapter);

        warnText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.warnText);
        overText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.overText);

        powerAllText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.power_allText);
        powerAirconText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.power_airconText);
        powerGreenPowerText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.power_green_powerText);

        ratioText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.ratioText);

        contractDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.contract_demandText);
        unloadDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.unload_demandText);
        alarmDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.alarm_demandText);
        adjustDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.adjust_demandText);

        currentDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.current_demandText);
        predictedDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.predicted_demandText);
        targetDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.target_demandText);

        momentaryLoadDemandText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.momentary_load_demandText);

        noDataText = findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.nodata);
    }

    /**
     * Inflates the list's column header with a null parent, so the layout parameters come from
     * headerLayout when the view is added.
     */
    private void addHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(tw.com.gartavan.app.scss12.changhuaschapp.R.layout.models_ems_electronic_main_header_item, null);

        headerLayout.addView(view);
    }

    /**
     * Renders classrooms as numbered rows. The row count comes from getClassrooms on every call,
     * so notifyDataSetChanged after bindWattData is enough to show the new list.
     */
    class ClassroomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        class ClassroomViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView indexText;
            AlleTextView clsText;
            AlleTextView valueText;

            ClassroomViewHolder(View view) {
                super(view);

                layout = view.findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.layout);
                indexText = view.findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.indexText);
                clsText = view.findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.clsText);
                valueText = view.findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.valueText);
            }
        }

        private final LayoutInflater inflater;

        public ClassroomAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(tw.com.gartavan.app.scss12.changhuaschapp.R.layout.models_ems_electronic_main_list_item, parent, false);

            return new ClassroomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassroomViewHolder viewHolder = (ClassroomViewHolder) holder;

            JSONObject jsonObject = classrooms.get(position);

            String classroomName = jsonObject.optString("classroom_name");
            double counting = jsonObject.optDouble("counting");

            // The row number is 1-based, so position 0 shows "1". Usage is shown with three
            // decimals, so 12.5 shows as "12.500度".
            viewHolder.indexText.setText(String.valueOf(position + 1));
            viewHolder.clsText.setText(classroomName);
            viewHolder.valueText.setText(String.format("%.3f度", counting));

            // Position 0 gets one colour. The second branch only matches position 1, because 0 was
            // already taken, so that row gets another colour. Every later row uses the third
            // colour.
            if (position == 0) {
                viewHolder.valueText.setTextColor(Color.parseColor("#d61616"));
            } else if (position < 2) {
                viewHolder.valueText.setTextColor(Color.parseColor("#ff6200"));
            } else {
                viewHolder.valueText.setTextColor(Color.parseColor("#393939"));
            }
        }

        @Override
        public int getItemCount() {
            return getClassrooms(EmsElectronicMainActivity.this).size();
        }
    }

    private void setupListeners() {
        // Opens a fixed web address through ACTION_VIEW, so whatever installed app handles that
        // kind of address shows it.
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ecloud.ntpc.edu.tw/"));
                startActivity(openLink);
            }
        });
    }

    /**
     * Holds the month sent by requestMonth. It starts from the six-argument timestamp and is
     * replaced by month picks while tab 2 is active.
     */
    private String selectedMonth = "";
    /**
     * Records the last tab chosen in onTabSelected. onKeyInput relies on it to decide whether a
     * picked key is a date, a week's JSON or a month.
     */
    private int tabIndex = 0;


    private void setupMonthDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout);

        if (fragment == null) {
            transaction.add(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout, new DateBarFragment2(this, selectedMonth));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout, new DateBarFragment2(this, selectedMonth));
            transaction.commitAllowingStateLoss();
        }
    }

    private void setupTopBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltopLayout);

        if (fragment == null) {
            transaction.add(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltopLayout, ToolbarFragment.newInstance("用電統計", 1));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltopLayout, ToolbarFragment.newInstance("用電統計", 1));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Appends the week objects without clearing weekList first, and keeps the JSON text of the
     * final element as the default range for requestRange. An empty reply leaves lastWeekJson
     * unchanged.
     */
    private void parseWeek(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            weekList.add(jsonObject);

            if (i == jsonArray.length() - 1) {
                lastWeekJson = jsonObject.toString();
            }
        }
    }

    private void setupWeekDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout);

        if (fragment == null) {
            transaction.add(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout, new ItemPagerFragment(this, weekList));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeldatebarLayout, new ItemPagerFragment(this, weekList));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the three report names as JSON objects, one per tab, in the same order as the cases
     * in onTabSelected and onKeyInput.
     */
    private void buildReportTypes() {
        reportTypes = new ArrayList();

        String[] descriptions = new String[]{"日報表", "週報表", "月報表"};

        for (int i = 0; i < 3; i++) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("name", descriptions[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            reportTypes.add(obj);
        }
    }

    /**
     * The tag passed for each tab is the whole JSON text of its object, such as {"name":"日報表"},
     * not the bare name. The visible count is capped at 4, so the three report types give 3.
     */
    public void setupTabs(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.switchTabLayout);

        buildReportTypes();

        int size = reportTypes.size();

        String[] tags = new String[size];

        for (int i = 0; i < reportTypes.size(); i++) {
            JSONObject obj = reportTypes.get(i);
            String tabName = obj.toString();

            tags[i] = tabName;
        }

        TabFragment tabFragment = TabFragment.newInstanceWithType(tags, index, size >= 4 ? 4: size, 15);

        if (fragment == null) {
            transaction.add(tw.com.gartavan.app.scss12.changhuaschapp.R.id.switchTabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(tw.com.gartavan.app.scss12.changhuaschapp.R.id.switchTabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Each case first swaps the date bar to the matching picker and then requests that period's
     * list using the currently stored date, week or month. Indexes outside 0 to 2 only set the
     * flag and tabIndex.
     */
    @Override
    public void onTabSelected(int newTabIndex) {
        userSwitched = true;

        tabIndex = newTabIndex;

        switch (newTabIndex) {
            case 0:
                setupDateBar();

                requestDay();

                break;

            case 1:
                setupWeekDateBar();

                requestRange();

                break;

            case 2:
                setupMonthDateBar();

                requestMonth();

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SchoolApp.getInstance().registerActivity(this);

        setContentView(tw.com.gartavan.app.scss12.changhuaschapp.R.layout.models_ems_electronic_main);

        initialize();
    }

    /**
     * Only the first back press is consumed and closes the screen. Auto-repeat events from a held
     * key and every other key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The meaning of key depends on the active tab: a date for tab 0, a week object's JSON text
     * for tab 1, and a month for tab 2. Each case stores the key and immediately re-requests the
     * list.
     */
    @Override
    public void onKeyInput(String key) {
        switch (tabIndex) {
            case 0:
                selectedDate = key;

                requestDay();

                break;

            case 1:
                lastWeekJson = key;

                requestRange();

                break;

            case 2:
                selectedMonth = key;

                requestMonth();

                break;
        }
    }

    /**
     * Sends the stored date with fixed row bounds 0 and 9. A JSONException is only logged, and the
     * request is still made with whatever fields were already put.
     */
    private void requestDay() {
        if (userSwitched) {
            progressDialog.show();
        }

        JSONObject obj = new JSONObject();

        try {
             obj.put("date", selectedDate);
             obj.put("s_row", 0);
             obj.put("e_row", 9);
        } catch (JSONException e) {
             e.printStackTrace();
        }

        EmsService2 ems = new EmsService2(this);

        ems.getClsWattDay(schoolApp.getTargetUrlBase(), obj, schoolApp.getAccessToken());
    }

    private void requestMonth() {
        if (userSwitched) {
            progressDialog.show();
        }

        JSONObject obj = new JSONObject();

        try {
            obj.put("month", selectedMonth);
            obj.put("s_row", 0);
            obj.put("e_row", 9);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EmsService2 ems = new EmsService2(this);

        ems.getClsWattMonth(schoolApp.getTargetUrlBase(), obj, schoolApp.getAccessToken());
    }

    /**
     * If lastWeekJson is still empty or not valid JSON, for example when the week tab is opened
     * before getWeek has answered, the parse throws. The exception is only logged, and the request
     * goes out with no dates or row bounds.
     */
    private void requestRange() {
        if (userSwitched) {
            progressDialog.show();
        }

        JSONObject obj = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject(lastWeekJson);

            String sDate = jsonObject.optString("s_date");
            String eDate = jsonObject.optString("e_date");

            obj.put("s_date", sDate);
            obj.put("e_date", eDate);
            obj.put("s_row", 0);
            obj.put("e_row", 9);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EmsService2 ems = new EmsService2(this);

        ems.getClsWattRange(schoolApp.getTargetUrlBase(), obj, schoolApp.getAccessToken());
    }

    @Override
    public void onConfirm() {
        // Nothing
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * The progress dialog is shown unconditionally here, and bindDashboard dismisses it when the
     * reply arrives. The request body is an empty JSON object.
     */
    protected void requestDashboard() {
        progressDialog.show();

        try {
            JSONObject obj = new JSONObject();

            EmsService2 ems = new EmsService2(this);

            ems.getDashboard(SchoolApp.getInstance().getTargetUrlBase(), obj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No dialog is shown for the week list. Its reply only fills weekList and lastWeekJson,
     * without touching any view.
     */
    protected void requestWeek() {
        try {
            JSONObject obj = new JSONObject();

            EmsService2 ems = new EmsService2(this);

            ems.getWeek(SchoolApp.getInstance().getTargetUrlBase(), obj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the text after the first colon of the server message, so "code:text" becomes "text". A
     * message with no colon is shown whole, because indexOf returns -1 and the substring starts at
     * 0. A reply with no message key falls back to the app's unknown-error string.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            progressDialog.dismiss();

            String message = jsonObject.has("message") ? jsonObject.getString("message"): getString(tw.com.gartavan.app.scss12.changhuaschapp.R.string.unkoown_error);

            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(tw.com.gartavan.app.scss12.changhuaschapp.R.string.error)
                    .setMessage(message)
                    .setPositiveButton(tw.com.gartavan.app.scss12.changhuaschapp.R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonPara) throws JSONException {
        AppLog.log(className,  "ApiName = " + apiName + " para = " + jsonArray);

        // API names not listed here are ignored. All three usage APIs share bindWattData, so
        // whichever of them answers last decides the list shown.
        switch (apiName) {
            case "get_dashboard":
                bindDashboard(jsonArray);

                break;

            case "getWeek":
                parseWeek(jsonArray);

                break;

            case "getcls_watt_month":
            case "getcls_watt_range":
            case "getcls_watt_day":
                bindWattData(jsonArray);

                break;
        }
    }
}
