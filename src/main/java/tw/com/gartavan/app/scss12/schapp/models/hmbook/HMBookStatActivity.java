/*
 * Shows, for one class and one date, which students have read and signed the day's contact-book
 * entry, as a list and as a horizontal bar chart of percentages. onCreate sets the layout and
 * calls init, which reads the class id and date from the intent, installs the toolbar and date-bar
 * fragments, wires the RecyclerView and chart, and then sends a request unless the class id is
 * missing. The HomeBookApi result comes back through onSuccess into handleHmrplyResponse. That
 * method rebuilds the items list, which the adapter reads directly, and computes the two
 * percentages passed to drawChart. onKeyInput stores a new date and sends the same request again.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.DateBarFragment;
import app.core.FloatValueFormatter;
import app.core.KeyInputListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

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

public class HMBookStatActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {
    private SchoolApp session;
    /**
     * Keeps only the text after the last dot of the class name, and is used as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AccountData accountData;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private HMBookStatActivity.StudentAdapter adapter;
    private RecyclerView recyclerView;
    private HorizontalBarChart barChart;
    /**
     * Shared with StudentAdapter, which reads it on every count and bind. handleHmrplyResponse
     * replaces it with a new list rather than clearing it, so the adapter must go on reading this
     * field and not keep a copy.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * These defaults are overwritten in init by readIntentExtras with whatever the intent carries.
     */
    private String date = DateTools.currentTimestamp(8), classId = "";
    /**
     * US symbols make the decimal separator a dot, so Float.parseFloat can read the output back;
     * e.g. 2/3*100 = 66.666… formats as "66.7".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US));   //格式化,只保留小數點後一位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_hmbook_stat);

        init();
    }

    /**
     * getStringExtra returns null for an absent key, which is why init checks classId for null as
     * well as empty.
     */
    private void readIntentExtras() {
        date = getIntent().getStringExtra("nowDate");
        classId = getIntent().getStringExtra("classid");
    }

    /**
     * Order matters here: the extras must be read before showDateFragment, which builds its
     * fragment from date. bindViews must run before setupLayout, which configures recyclerView and
     * barChart, and the adapter must exist before setupLayout attaches it.
     */
    private void init() {
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        adapter = new HMBookStatActivity.StudentAdapter(this);

        readIntentExtras();

        showTopFragment("電子聯絡簿");
        showDateFragment();
        bindViews();
        initEmpty();
        setupLayout();

        // With no class id the dialog cannot be dismissed except by its button, which calls
        // onCancel and finishes the activity; the return skips the request.
        if (classId == null || classId.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("缺少班級代碼")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        requestParsignList();
    }

    /**
     * administrations is the array from onSuccess and objects is its extra object. Builds one row
     * per student on the class roster, not per server record, so every enrolled student is listed.
     */
    private void handleHmrplyResponse(JSONArray administrations, JSONObject objects) throws JSONException {
        items = new ArrayList<>();
        int signCount = 0, parCount = 0, msgCount = 0;
        if (objects.has("sign_count")) {
            signCount = objects.getInt("sign_count");
        }
        if (objects.has("par_count")) {
            parCount = objects.getInt("par_count");
        }
        if (objects.has("msg_count")) {
            msgCount = objects.getInt("msg_count");
        }

        // Requires classId to hold at least three characters, or substring throws; e.g. "301"
        // splits into grade "3" and class "01".
        List<StudentInfo> stds = StudentStore.getInstance(this).listByNames(classId.substring(0, 1), classId.substring(1, 3));
        AppLog.log(tag, "stds = " + stds);
        // Concatenating the same two pieces gives the first three characters of classId as the
        // cache key.
        String clsname = CourseCache.getInstance(this).getClassName(classId.substring(0, 1).concat(classId.substring(1, 3)));
        JSONObject tmp;
        // Only the first element is read; it is an object keyed by student id string, each value
        // being that student's record.
        if (administrations.length() > 0) { //只拿第一個
            tmp = administrations.getJSONObject(0);
        } else {
            tmp = new JSONObject();
        }
        int readCount = 0, signcount = 0;
        for (int i = 0; i < stds.size(); i++) {
            StudentInfo std = stds.get(i);
            JSONObject stdtmp = new JSONObject();
            // A student with no record keeps an empty object, so the list shows them as unread and
            // unsigned. The counters only rise for a non-empty readtime or hmrply string.
            if (tmp.has(String.valueOf(std.getStdId()))) {
                stdtmp = tmp.getJSONObject(String.valueOf(std.getStdId()));
                if (stdtmp.optString("readtime").length() > 0) {
                    readCount = readCount + 1;
                }
                if (stdtmp.optString("hmrply").length() > 0) {
                    signcount = signcount + 1;
                }
            }
            // Display fields are written into the server's record object itself, which then
            // becomes the list row.
            stdtmp.put("stdid", std.getStdId());
            stdtmp.put("stdname", std.getName());
            stdtmp.put("stdno", std.getStdNo());
            stdtmp.put("clsname", clsname);
            items.add(stdtmp);
        }
        AppLog.log(tag, "list = " + items);
        adapter.notifyDataSetChanged();

        JSONArray para = new JSONArray();
        tmp = new JSONObject();
        int size = stds.size();
        // The size check avoids dividing by zero on an empty roster; e.g. 12 of 30 read gives
        // 12/30*100 = 40.0.
        if (size > 0) {
            tmp.put("readpercent", Float.parseFloat(decimalFormat.format((float) readCount / size * 100)));
            tmp.put("writepercent", Float.parseFloat(decimalFormat.format((float) signcount / size * 100)));

        } else {
            tmp.put("readpercent", 0);
            tmp.put("writepercent", 0);
        }
        // para always holds exactly one object, so the chart draws a single group labelled with
        // the class name.
        tmp.put("value", clsname);
        para.put(tmp);
        drawChart(para);
    }

    private void showDateFragment() {   // 設定時間
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // On a later call, replace swaps out the existing date bar instead of stacking a second
        // one in the container.
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            ft.add(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            ft.commit();
        } else {
            ft.replace(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            ft.commit();
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        barChart = findViewById(R.id.chart1);
    }

    private void initEmpty() {

    }

    private void showTopFragment(String title) {    // 頂部標題
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ToolbarFragment tpFragment;
        // As with the date bar, add is used on first show and replace afterwards.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            tpFragment = ToolbarFragment.newInstance(title, 4);
            ft.add(R.id.modeltopLayout, tpFragment);
            ft.commit();
        } else {
            tpFragment = ToolbarFragment.newInstance(title, 4);
            ft.replace(R.id.modeltopLayout, tpFragment);
            ft.commit();
        }
    }

    private void drawChart(JSONArray value) throws JSONException {    // 畫出圖表
        ArrayList<BarEntry> values1 = new ArrayList<>();
        ArrayList<BarEntry> values2 = new ArrayList<>();

        final List<String> labels = new ArrayList<>();
        JSONObject temp;

        // Walks the array from last to first, using i as each entry's x position. With the single
        // element from handleHmrplyResponse, it yields one entry at x 0 in each data set.
        for (int i = value.length() - 1; i >= 0; i--) {
            temp = value.getJSONObject(i);
            labels.add(temp.optString("value"));
            float val1 = (float) temp.optDouble("readpercent");
            float val2 = (float) temp.optDouble("writepercent");
            values1.add(new BarEntry(i, val1));
            values2.add(new BarEntry(i, val2));
        }
        // Gives each label row 400 pixels of minimum height.
        barChart.setMinimumHeight(400 * labels.size());

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(labels.size());
        xAxis.setTextSize(14);

        xAxis.setValueFormatter(new FloatValueFormatter() {
            @Override
            public String formatFloat(float value) {
                // Centred labels and the grouped axis range can ask for x values with no label, so
                // out-of-range values print as an empty string instead of failing on labels.get.
                if (value >= 0 && value < labels.size()) {
                    return labels.get((int) value);
                }
                return "";
            }
        });

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(20);
        // Both bounds are fixed, so the value axis always spans 0–100 percent whatever the data.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        BarDataSet barDataSet1 = new BarDataSet(values1, "已讀");
        barDataSet1.setColor(Color.parseColor("#13b5bc"));
        BarDataSet barDataSet2 = new BarDataSet(values2, "已簽");
        barDataSet2.setColor(Color.parseColor("#4067bf"));

        // Signed is added before read, which sets their order within each group; the custom legend
        // in setupLayout uses the same two colours.
        BarData data = new BarData(barDataSet2,barDataSet1);
        data.setHighlightEnabled(false);

        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(14f);
        data.setValueTextColor(Color.parseColor("#a5a5a5"));

        barChart.setData(data);

        float groupSpace = 0.34f;
        float barSpace = 0.08f;
        float barWidth = 0.25f;
        // (0.25 + 0.08) * 2 + 0.34 = 1.00 -> interval per "group"

        barChart.getBarData().setBarWidth(barWidth);
        barChart.getXAxis().setAxisMinimum(0);
        // The group width works out to 1.0, so the axis runs from 0 to the number of labels; with
        // one label it spans 0 to 1.
        barChart.getXAxis().setAxisMaximum(labels.size() * barChart.getBarData().getGroupWidth(groupSpace, barSpace));
        // Lays the groups out from x 0, shifting each data set's bars side by side inside the
        // group.
        barChart.groupBars(0, groupSpace, barSpace);

        // Forces a redraw so the new data shows after a later date change.
        barChart.invalidate();
    }

    private void setupLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);

        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);

        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(16f);
        l.setTextSize(14);

        List<LegendEntry> entries = new ArrayList<>();

        LegendEntry entry = new LegendEntry();
        entry.formColor = Color.parseColor("#13b5bc");
        entry.label = "已讀";
        entries.add(entry);

        entry = new LegendEntry();
        entry.formColor = Color.parseColor("#4067bf");
        entry.label = "已簽";
        entries.add(entry);

        // Replaces the automatic legend; these colours and labels must stay in step with the data
        // sets built in drawChart.
        l.setCustom(entries);
    }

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

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            String errormsg = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon; e.g. "E1: timeout" becomes "
            // timeout". Without a colon, indexOf gives -1 and substring(0) keeps the whole text.
            errormsg = errormsg.substring(errormsg.indexOf(":")+1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errormsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives asynchronously through onSuccess under the name "getHmrply". Any exception
     * while building or sending is only printed, and nothing is shown to the user.
     */
    protected void requestParsignList() { //HMRPLY 的統計
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "getParsignList");
            obj.put("date", date);
            obj.put("clsno", classId);
            new HomeBookApi(this).getHmrply(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero reacts only to the first press, not to auto-repeats while the key
        // is held; back goes through onCancel and finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onKeyInput(String date) {
        // Only the stored date changes here; the date bar fragment is not rebuilt, and the list
        // and chart refresh when the reply comes in.
        this.date = date;
        requestParsignList();
    }

    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject extra) throws JSONException { //array 內的 students (RecyclerView)
        AppLog.log(tag, "ApiName = " + apiName + " para = " + array);
        // Only "getHmrply" is handled; replies under any other name are logged and then ignored.
        switch (apiName) {
            case "getHmrply":
                handleHmrplyResponse(array, extra);
                break;
        }
    }

    // 放已讀, 未讀資訊
    class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        public StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the outer field, so the count follows each replacement of items once
            // notifyDataSetChanged is called.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final HMBookStatActivity.StudentAdapter.ViewHolder vh = (HMBookStatActivity.StudentAdapter.ViewHolder) holder;
            final JSONObject object = items.get(position);
            AppLog.log(tag, "object = " + object);

            String nametext = "";
            String sname = object.optString("stdname");
            String sno = "";
            try{
                // handleHmrplyResponse always sets stdno and clsname, so both prefixes normally
                // appear; e.g. clsname "301", stdno 5 and name X give "301 5號 X".
                sno = (object.has("stdno")) ? object.getString("stdno") + "號 " : "";
                nametext = (object.has("clsname")) ? object.getString("clsname") + " " : "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            nametext = String.format("%s%s%s", nametext, sno, sname);
            vh.nameText.setText(nametext);

            // Status here depends only on whether the key exists, with no check on its value.
            if (object.has("readtime")) {
                vh.readText.setText("已讀");
                vh.readText.setBackgroundResource(R.drawable.pub_btn_green_press8);
            } else {
                vh.readText.setText("未讀");
                vh.readText.setBackgroundResource(R.drawable.pub_btn_grey6);
            }

            if (object.has("hmrply")) {
                vh.writeText.setText("已簽");
                vh.writeText.setBackgroundResource(R.drawable.pub_btn_blue_press14);
            } else {
                vh.writeText.setText("未簽");
                vh.writeText.setBackgroundResource(R.drawable.pub_btn_grey6);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_annpush_stat_detail_list_item, parent, false);
            return new HMBookStatActivity.StudentAdapter.ViewHolder(view);
        }

        /**
         * Holds the three text views looked up once per inflated row, so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, readText, writeText;
            ViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.nameText);
                readText = itemView.findViewById(R.id.readText);
                writeText = itemView.findViewById(R.id.writeText);
            }
        }
    }
}
