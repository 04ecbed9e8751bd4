/*
 * Shows the read and signed rates of home-book notices as a list and a grouped horizontal bar
 * chart, first by year group and then by class within one year. onCreate runs init, which reads
 * the intent extras, sets up the views and sends one getGroupList request. onSuccess passes either
 * the whole response or one year's "cls" array to loadItems, which adds percentages to each row,
 * fills the shared rows list read by the adapter, and draws the chart. The type field holds the
 * current level: tapping a year row moves to its classes, tapping a class row opens
 * HMBookStatActivity, and Back at class level redraws the stored year list.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.FloatValueFormatter;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

public class HMBookStatMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp session;
    /**
     * Simple class name, cut after the last dot of the full name, used as the log tag in
     * onSuccess; for example a.b.HMBookStatMainActivity gives "HMBookStatMainActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private AccountData accountData;

    private HMBookStatAdapter adapter;
    private RecyclerView recyclerView;
    private HorizontalBarChart barChart;

    /**
     * Current level, "year" or "cls"; it picks the label field in loadItems, what a row tap does
     * and what Back does. readIntentExtras replaces this initial value with the "type" extra.
     */
    private String type = "year";
    private String classId;
    /**
     * Replaced by the "nowDate" extra in readIntentExtras; it is sent with the request and passed
     * on to HMBookStatActivity.
     */
    private String date = DateTools.currentTimestamp(8);
    /**
     * Whole response as received, kept so Back at class level can rebuild the year list without a
     * new request.
     */
    private JSONArray items;
    /**
     * Backing list for the adapter; loadItems swaps in a new list, and the adapter reads this
     * field on each call, so refresh shows the new rows.
     */
    private ArrayList<JSONObject> rows = new ArrayList<>();
    /**
     * Keeps one decimal and uses US symbols so the text always has a '.' that Float.parseFloat can
     * read on any device locale.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));

    /**
     * classId is only set at class level, from the "nowYear" extra; onSuccess matches it against
     * each row's "year".
     */
    private void readIntentExtras() {
        date = getIntent().getStringExtra("nowDate");
        type = getIntent().getStringExtra("type");
        if (type.equals("cls")) {
            classId = getIntent().getStringExtra("nowYear");
        }

    }

    /**
     * Order matters: the adapter must exist before setupLayout attaches it, bindViews must run
     * before setupLayout uses the views, and readIntentExtras must run before requestGroupList
     * sends date.
     */
    private void init() {
        this.accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        adapter = new HMBookStatAdapter(this);
        readIntentExtras();
        showTopFragment("電子聯絡簿");
        bindViews();
        initEmpty();
        setupLayout();
        requestGroupList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // Must come before init, because bindViews looks up the chart and list in this layout.
        setContentView(R.layout.models_hmbook_stat_main);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled, and returning true stops the default finish, so
        // onCancel alone decides whether to go up a level or close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {

        AppLog.info(className, "ApiName = " + apiName + " para = " + response);

        switch (apiName) {
            case "getHomeBook":
                items = response;
                // At class level only the year row whose "year" equals classId is shown, through
                // its "cls" array; a row without "cls" gives an empty array and loadItems then
                // returns early.
                if (!type.equals("year")) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject row = response.getJSONObject(i);
                        if (row.optString("year").equals(classId)) {
                            JSONArray _response = new JSONArray();
                            if (row.has("cls"))
                                _response = row.getJSONArray("cls");
                            loadItems(_response);
                            break;
                        }
                    }
                } else {
                    loadItems(response);
                }

                break;
        }
    }

    /**
     * Builds one entry per row for read and one for signed percentages, walking the array from
     * last to first, then styles the axes and groups the two bars for each row.
     */
    private void drawChart(JSONArray data) throws JSONException {
        ArrayList<BarEntry> values1 = new ArrayList<>();
        ArrayList<BarEntry> values2 = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        for (int i = data.length() - 1; i >= 0; i--) {
            JSONObject obj = data.getJSONObject(i);

            labels.add(obj.optString("value"));
            float no1 = (float) obj.optDouble("readpercent");
            float no2 = (float) obj.optDouble("writepercent");

            values1.add(new BarEntry(i, no1));
            values2.add(new BarEntry(i, no2));
        }
        // Grows the chart 200 pixels per row, so five rows give at least 1000 pixels.
        barChart.setMinimumHeight(labels.size() * 200);
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(labels.size());
        xAxis.setTextSize(14f);
        xAxis.setValueFormatter(new FloatValueFormatter() {


            @Override
            public String formatFloat(float value) {
                // Axis values outside the label indices get an empty label instead of an index
                // error.
                if (value >= 0 && value < labels.size()) {
                    return labels.get((int) value);
                }
                return "";
            }
        });

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(20f);
        // Fixed range of 0 to 100 because both series are percentages.
        leftAxis.setAxisMinimum(0);
        leftAxis.setAxisMaximum(100);


        YAxis rightAxis = barChart.getAxisRight();
        barChart.getAxisRight().setEnabled(false);

        BarDataSet set1, set2;


        set1 = new BarDataSet(values1, "已讀");
        set1.setColor(Color.parseColor("#13b5bc"));

        set2 = new BarDataSet(values2, "已簽");
        set2.setColor(Color.parseColor("#4067bf"));

        // set2 is added before set1, and that order decides which bar comes first inside each
        // group after groupBars.
        BarData data2 = new BarData(set2, set1);
        data2.setHighlightEnabled(false);

        // PercentFormatter adds the percent sign to the values, which are already scaled to 0..100
        // in loadItems.
        data2.setValueFormatter(new PercentFormatter());
        data2.setValueTextSize(14f);
        data2.setValueTextColor(Color.parseColor("#a5a5a5"));

        barChart.setData(data2);

        //组间距
        float groupSpace = 0.34f;
        //组内柱子间距
        float barSpace = 0.08f;
        //柱子宽度
        float barWidth = 0.25f;
        barChart.getBarData().setBarWidth(barWidth);
        barChart.getXAxis().setAxisMinimum(0);
        // Each group is 2 × (0.25 + 0.08) + 0.34 = 1.0 wide, so with 5 rows the axis runs from 0
        // to 5 and group i covers i to i+1.
        barChart.getXAxis().setAxisMaximum(barChart.getBarData().getGroupWidth(groupSpace, barSpace) * labels.size());
        // Moves the bars into groups starting at x 0; it needs the bar width set first, since the
        // group width depends on it.
        barChart.groupBars(0, groupSpace, barSpace);
        barChart.invalidate();
    }

    private void loadItems(JSONArray data) throws JSONException {
        // Dismissed before the empty check, so an empty result still clears the dialog.
        progressDialog.dismiss();

        // With no rows, the previous list and chart stay on screen unchanged.
        if (data.length() < 1)
            return;

        rows = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.getJSONObject(i);

            // "value" becomes the common label field that the list and the chart both read,
            // whatever the level.
            if (type.equals("year"))
                row.put("value", row.optString("yearname"));
            else
                row.put("value", row.optString("classname"));

            // Defaults of 0 stay when stdcount is 0 or missing, so there is no division by zero.
            row.put("readpercent", 0);
            row.put("writepercent", 0);

            int all = row.optInt("stdcount");
            if (all > 0) {
                float read = row.optInt("readcount");
                float sign = row.optInt("signcount");
                // read is a float, so this is float division; for example 12 of 18 gives 66.666…,
                // which is formatted to "66.7" and stored as 66.7.
                float readpercent = (read / all) * 100;
                float writepercent = (sign / all) * 100;
                row.put("readpercent", Float.parseFloat(decimalFormat.format(readpercent)));
                row.put("writepercent", Float.parseFloat(decimalFormat.format(writepercent)));
            }

            rows.add(row);


        }
        adapter.refresh();

        // The same objects now carry "value" and the percentages, because put changed the rows in
        // place.
        drawChart(data);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        barChart = findViewById(R.id.chart1);
    }

    private void initEmpty() {

    }

    /**
     * Adds the toolbar fragment the first time and replaces it on later calls, so only one stays
     * in the container.
     */
    private void showTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        }
    }

    private void setupLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);

        Legend legend = barChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setXEntrySpace(16f);
        legend.setTextSize(14f);

        // Custom entries repeat the colours and names of the two data sets in drawChart, so the
        // two places have to be changed together.
        List<LegendEntry> entries = new ArrayList<>();
        LegendEntry entry1 = new LegendEntry();
        entry1.formColor = Color.parseColor("#13b5bc");
        entry1.label = "已讀";
        entries.add(entry1);

        LegendEntry entry2 = new LegendEntry();
        entry2.formColor = Color.parseColor("#4067bf");
        entry2.label = "已簽";
        entries.add(entry2);

        legend.setCustom(entries);
    }

    @Override
    public void onCancel() {
        // At class level, Back shows the stored year list again instead of closing. This needs
        // items to be set already; if no response has arrived, the screen closes.
        if (type.equals("cls") && items != null) {
            type = "year";

            try {
                // type is set to "year" first, so loadItems labels the rows from "yearname" again.
                loadItems(items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            // Uses the response's "message" when there is one, else the unkoown_error string
            // resource.
            String msg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon; "E01:Timeout" gives "Timeout", and with no
            // colon indexOf gives -1, so the whole text stays.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds no data of its own; every count and bind reads the activity's rows field.
     */
    class HMBookStatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public HMBookStatAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StatViewHolder viewHolder = (StatViewHolder) holder;

            final JSONObject row = rows.get(position);

            viewHolder.titleView.setText(row.optString("value"));

            int all = row.optInt("stdcount");
            int read = row.optInt("readcount");
            int sign = row.optInt("signcount");

            // Counts missing from a row show as 0, since optInt falls back to 0.
            viewHolder.totalView.setText(String.format("%d人", all));
            viewHolder.readView.setText(String.format("%d人", read));
            viewHolder.writeView.setText(String.format("%d人", sign));


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout must contain titleText, totalText, readText, writeText and layout,
            // which the holder looks up.
            View view = inflater.inflate(R.layout.models_annpush_stat_main_list_item, parent, false);
            return new StatViewHolder(view);
        }


        class StatViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleView, totalView, readView, writeView;
            LinearLayout layoutView;

            StatViewHolder(View view) {
                super(view);

                titleView = view.findViewById(R.id.titleText);
                totalView = view.findViewById(R.id.totalText);
                readView = view.findViewById(R.id.readText);
                writeView = view.findViewById(R.id.writeText);
                layoutView = view.findViewById(R.id.layout);


                layoutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative position means the holder is no longer bound to a row, so the
                        // tap is ignored.
                        if (getAdapterPosition() < 0) return;

                        final JSONObject row = rows.get(getAdapterPosition());

                        try {
                            // A year row shows its classes from the data already in memory, with
                            // no new request, and switches the level so Back can return.
                            if (type.equals("year")) {
                                JSONArray _response = new JSONArray();
                                if (row.has("cls"))
                                    _response = row.getJSONArray("cls");

                                type = "cls";
                                loadItems(_response);
                            } else {

                                // A class row opens the detail screen for that class on the same
                                // date.
                                String classid = row.optString("classid");

                                Intent intent = new Intent(HMBookStatMainActivity.this, HMBookStatActivity.class);
                                intent.putExtra("nowDate", date);
                                intent.putExtra("classid", classid);

                                startActivity(intent);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }


    }

    /**
     * Sends method getGroupList with the current date; onSuccess acts on the reply only when its
     * apiName is "getHomeBook".
     */
    protected void requestGroupList() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getGroupList");
            para.put("date", date);

            HomeBookApi homeBookApi = new HomeBookApi(this);
            homeBookApi.getHomeBook(session.getTargetUrlBase(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
