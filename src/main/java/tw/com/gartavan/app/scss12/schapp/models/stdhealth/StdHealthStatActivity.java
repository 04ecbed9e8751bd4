/*
 * Shows student health-record statistics for one school semester in two tabs: inner/outer case
 * counts per grade, and case counts per place. Setup builds a toolbar and a tab fragment, reads
 * the starting year and semester from the stored account, and calls loadStats, which sends two
 * requests. Their responses arrive in onSuccess, keyed by tag. Each result is cached with a
 * whole-school row added at the front, and it is pushed to StatAdapter only when its tab is
 * selected; onTagSelected swaps in the other cached list. The arrows and the month picker change
 * year, semester and month and fetch again. The last request's parameters stay in fields that
 * exportStatistics reuses to request a spreadsheet, which downloadExport then downloads.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import files.DownloadCallback;
import files.FileDownloader;

import app.api.StdHealthApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;

import app.util.DateTools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StdHealthStatActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, DownloadCallback {

    /**
     * Simple class name: everything after the last dot of the fully qualified name. Used only as
     * the log tag.
     */
    private final String tagName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private TagListFragment listFragment;
    private LayoutInflater inflater;

    private ImageView leftArrow, rightArrow;
    private AlleTextView dateText, noDataText;
    private RecyclerView recyclerView;

    private StatAdapter adapter;

    /**
     * Row labels for the place pie chart slices, in the order onBindViewHolder indexes them with i
     * % placeNames.length.
     */
    private final String[] placeNames = {"操場", "遊戲運動器材", "普通教室", "專科教室", "走廊",
                                         "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};
    // Month per entry of semesterLabels; empty means the whole semester
    private final String[] monthNumbers = {"", "8", "9", "10", "11", "12", "1", "", "2", "3", "4", "5", "6", "7"};
    /**
     * Indexes 0 to 6 belong to semester 1 and 7 to 13 to semester 2. Each index lines up with the
     * same index of monthNumbers, so a picked label and its month number are read with the same
     * offset.
     */
    private final String[] semesterLabels = {"學年第一學期", "學年第一學期 8月份",
                                             "學年第一學期 9月份", "學年第一學期 10月份", "學年第一學期 11月份", "學年第一學期 12月份", "學年第一學期 1月份",
                                             "學年第二學期", "學年第二學期 2月份", "學年第二學期 3月份", "學年第二學期 4月份",
                                             "學年第二學期 5月份", "學年第二學期 6月份", "學年第二學期 7月份"};
    /**
     * The seven picker labels for the shown semester, rebuilt by loadStats every time the year or
     * semester changes.
     */
    private final String[] dateLabels = new String[7];

    /**
     * Current selection. month 0 means the whole semester; it is reset to 0 by both arrows and set
     * by the month picker.
     */
    private int year, semester, month;

    /**
     * Cached response rows for each tab, kept so onTagSelected can switch tabs without a new
     * request.
     */
    private List<JSONObject> innerOuterData = new ArrayList<>();
    private List<JSONObject> placeData = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_health_stat);

        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    /**
     * Dismisses the progress dialog before the activity goes away, so its window is not left
     * attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Builds a two-entry JSON array of tab labels and installs a TagListFragment. It replaces any
     * fragment already in the container, so a recreated activity does not stack a second tab bar.
     */
    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment tabFragment = fm.findFragmentById(R.id.modeltabLayout);

        JSONArray tabArray = new JSONArray();
        String[] tabLabels = {"內外科", "場地"};
        for (String label : tabLabels) {
            try {
                JSONObject object = new JSONObject();
                object.put("tagName", label);
                tabArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (tabFragment == null) {
            listFragment = TagListFragment.newInstanceWithType(tabArray, 0, 3);
            transaction.add(R.id.modeltabLayout, listFragment);
            transaction.commitAllowingStateLoss();
        } else {
            listFragment = TagListFragment.newInstanceWithType(tabArray, 0, 3);
            transaction.replace(R.id.modeltabLayout, listFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Role "20" gets a toolbar with an export menu text, which leads to onConfirm and then
     * exportStatistics. Every other role gets the plain toolbar variant.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);

        ToolbarFragment toolbarFragment;
        if ("20".equals(this.accountData.getRole())) {
            toolbarFragment = ToolbarFragment.newCustomInstanceWithMenuText("健康紀錄統計數據", 0, "匯出");
        } else {
            toolbarFragment = ToolbarFragment.newInstance("健康紀錄統計數據", 4);
        }
        if (topFragment == null) {
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Handles the "exportStat" response. The server's extra object must carry a uuid that names
     * the file; without one, an error dialog is shown and nothing is downloaded.
     */
    private void downloadExport(JSONObject extra) {
        if (extra.isNull("uuid")) {
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage("沒有取得下載路徑").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        // The current timestamp prefix keeps repeated exports from producing the same file name.
        String filename = DateTools.currentTimestamp(15) + "_健康登錄匯出檔.xlsx";
        String uuid = extra.optString("uuid");
        // The download URL is built by appending the service path and the uuid to the base
        // URL.
        String downloadUrl = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(uuid);
        FileDownloader.download(this, downloadUrl, filename);
    }

    /**
     * Stores the new year and semester, relabels the picker and resets the header to the
     * whole-semester label. It then sends the inout and place requests with no month filter.
     * Example: year 10, semester 2 fills dateLabels from semesterLabels[7..13], so dateLabels[0]
     * is "10學年第二學期".
     */
    private void loadStats(int year, int semester) {
        this.year = year;
        this.semester = semester;
        if (semester == 1) {
            for (int i = 0; i < 7; i++) {
                dateLabels[i] = year + semesterLabels[i];
            }
        } else {
            for (int i = 0; i < 7; i++) {
                dateLabels[i] = year + semesterLabels[i + 7];
            }
        }
        dateText.setText(String.format("%s ▼", dateLabels[0]));
        fetchStats("inout", String.valueOf(year), String.valueOf(semester), null);
        fetchStats("place", String.valueOf(year), String.valueOf(semester), null);
    }

    /**
     * Applied once per view holder. Percent values are turned on, so the values that reach
     * PercentValueFormatter are slice shares out of 100, not raw counts. Rotation, tap
     * highlighting, entry labels and the legend are all turned off.
     */
    private void styleChart(PieChart chart) {
        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(5.0F, 10.0F, 5.0F, 5.0F);
        chart.setDragDecelerationFrictionCoef(0.95F);

        chart.setNoDataText("查無資料");

        chart.setDrawHoleEnabled(false);
        chart.setHoleColor(Color.WHITE);
        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);
        chart.setHoleRadius(58.0F);
        chart.setTransparentCircleRadius(61.0F);
        chart.setDrawCenterText(true);
        chart.setRotationAngle(0.0F);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setDrawEntryLabels(false);
        chart.animateY(1400, Easing.EaseInOutQuad);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setFormLineWidth(100.0F);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setWordWrapEnabled(true);
        legend.setDrawInside(false);
        legend.setXEntrySpace(7.0F);
        legend.setYEntrySpace(0.0F);
        legend.setYOffset(0.0F);

        chart.setEntryLabelColor(-1);
        chart.setEntryLabelTextSize(12.0F);
    }

    /**
     * The toolbar's cancel action closes the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * The toolbar's confirm action, shown as the export menu text for role "20", starts the
     * spreadsheet export.
     */
    @Override
    public void onConfirm() {
        exportStatistics();
    }

    @Override
    public void onReset2() {
    }

    /**
     * Setup order matters: findViews must run before loadStats, because loadStats writes into
     * dateText. The tab fragment must exist before responses arrive, because onSuccess renames its
     * tabs.
     */
    private void initData() {
        this.session = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.loadingDialog = new ProgressDialog(this);
        this.inflater = LayoutInflater.from(this);

        findViews();
        setupTopFragment();
        setupTabs();

        String seyear = this.accountData.getSeyear();
        String sesem = this.accountData.getSesem();

        // A blank year or semester on the account falls back to "0", so parseInt gets a number.
        String year0 = StringUtil.isBlank(seyear) ? "0" : seyear;
        String sem0 = StringUtil.isBlank(sesem) ? "0" : sesem;

        loadStats(Integer.parseInt(year0), Integer.parseInt(sem0));
        setupListeners();

        this.adapter = new StatAdapter(this, new ArrayList<>());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
    }

    private void findViews() {
        leftArrow = findViewById(R.id.img_left);
        rightArrow = findViewById(R.id.img_right);
        dateText = findViewById(R.id.tv_date);
        noDataText = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * One listener serves all three views and branches on the view id. Taps are ignored while the
     * loading dialog is showing, so a second navigation cannot start while a request is in flight.
     */
    private void setupListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialog.isShowing()) return;
                int id = v.getId();
                // Moving back from semester 1 goes to semester 2 of the year before; moving back
                // from semester 2 stays in the same year. Example: year 10, semester 1 becomes
                // year 9, semester 2.
                if (id == R.id.img_left) {
                    if (semester == 1) {
                        year--;
                        semester = 2;
                    } else {
                        semester = 1;
                    }
                    month = 0;
                    loadStats(year, semester);
                    // The right arrow is hidden once the selection equals the account's own year
                    // and semester, so forward navigation stops there.
                    if (String.valueOf(year).equals(accountData.getSeyear()) && String.valueOf(semester).equals(accountData.getSesem())) {
                        rightArrow.setVisibility(View.INVISIBLE);
                    } else {
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                } else if (id == R.id.img_right) {
                    // Moving forward from semester 2 goes to semester 1 of the next year. Example:
                    // year 9, semester 2 becomes year 10, semester 1.
                    if (semester == 1) {
                        semester = 2;
                    } else {
                        year++;
                        semester = 1;
                    }
                    month = 0;
                    loadStats(year, semester);
                    if (String.valueOf(year).equals(accountData.getSeyear()) && String.valueOf(semester).equals(accountData.getSesem())) {
                        rightArrow.setVisibility(View.INVISIBLE);
                    } else {
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                } else if (id == R.id.tv_date) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StdHealthStatActivity.this);
                    builder.setTitle("請選擇");
                    builder.setSingleChoiceItems(
                            dateLabels,
                            -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the row index, 0 to 6, inside dateLabels. Semester
                                    // 2 adds 7 to reach the matching monthNumbers entry. Example:
                                    // semester 2, which 3 reads monthNumbers[10], "4", so month
                                    // becomes 4. Row 0 reads "" and gives month 0, which
                                    // fetchStats sends as no month at all.
                                    dateText.setText(dateLabels[which].concat("▼"));
                                    if (semester == 1) {
                                        month = !monthNumbers[which].equals("") ? Integer.parseInt(monthNumbers[which]) : 0;
                                    } else {
                                        month = !monthNumbers[which + 7].equals("") ? Integer.parseInt(monthNumbers[which + 7]) : 0;
                                    }
                                    fetchStats("inout", String.valueOf(year), String.valueOf(semester), String.valueOf(month));
                                    fetchStats("place", String.valueOf(year), String.valueOf(semester), String.valueOf(month));
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
            }
        };

        leftArrow.setOnClickListener(listener);
        rightArrow.setOnClickListener(listener);
        dateText.setOnClickListener(listener);
    }

    /**
     * Rebuilds the pie data for one row on every bind. Twelve colors are supplied for the eleven
     * entries, so each place gets its own color. Clearing highlights and invalidating forces a
     * redraw of the recycled chart.
     */
    private void fillChart(PieChart chart, ArrayList<PieEntry> entries) {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(0.5F);
        dataSet.setIconsOffset(new MPPointF(0.0F, 40.0F));
        dataSet.setSelectionShift(5.0F);

        List<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#ffd52b"));
        colors.add(Color.parseColor("#ff9226"));
        colors.add(Color.parseColor("#01aa4f"));
        colors.add(Color.parseColor("#47dd69"));
        colors.add(Color.parseColor("#67e8ff"));
        colors.add(Color.parseColor("#01b1d1"));
        colors.add(Color.parseColor("#006bff"));
        colors.add(Color.parseColor("#199eff"));
        colors.add(Color.parseColor("#c34ad3"));
        colors.add(Color.parseColor("#ffb5d2"));
        colors.add(Color.parseColor("#9accff"));
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentValueFormatter());
        data.setValueTextSize(10.0F);
        data.setValueTextColor(Color.WHITE);
        chart.setData(data);

        chart.highlightValues(null);
        chart.invalidate();
    }

    /**
     * Reuses the seyear, sesem and monthParam fields left by the most recent fetchStats call, so
     * the export covers the period currently on screen. The loading dialog is dismissed in
     * onSuccess or onFailure.
     */
    protected void exportStatistics() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        // A month of "0" is sent as null, the same way fetchStats treats it, meaning the whole
        // semester.
        if (this.monthParam != null && this.monthParam.equals("0")) {
            this.monthParam = null;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("seyear", this.seyear);
            params.put("method", "exportStatistics");
            params.put("sesem", this.sesem);
            params.put("month", this.monthParam);
            new StdHealthApi(this).selectExport("exportStat", this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters of the latest statistics request, written by fetchStats and read by
     * exportStatistics.
     */
    String seyear = "";
    String sesem = "";
    String monthParam = "";

    /**
     * The request tag is "get" plus type, so "inout" comes back to onSuccess as "getinout" and
     * "place" as "getplace". Both calls show the same loading dialog, and onSuccess dismisses it
     * on the first response that arrives.
     */
    protected void fetchStats(String type, String year, String semester, String month) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // "0" is the activity's value for the whole semester; it is turned into null so the month
        // key carries no month filter.
        if (month != null && month.equals("0")) {
            month = null;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("seyear", year);
            params.put("sesem", semester);
            params.put("type", type);
            params.put("month", month);
            this.seyear = year;
            this.sesem = semester;
            this.monthParam = month;
            new StdHealthApi(this).selectStatistic("get" + type, this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray data, String tag, JSONObject extra) throws JSONException {
        AppLog.log(tagName, "ApiName = " + tag + " para = " + data + " extra = " + extra);

        // Both statistics responses write the same noDataText, so its final visibility follows
        // whichever of the two responses arrives last.
        loadingDialog.dismiss();
        switch (tag) {
            case "getinout":
                // The tab is reset to a zero count first, so an empty response still clears an
                // older count.
                listFragment.updateTagName(0, "內外科(0)");
                // On an empty response innerOuterData is cleared before it is handed to the
                // adapter below.
                if (data.length() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    innerOuterData = new ArrayList<>();
                } else {
                    noDataText.setVisibility(View.GONE);
                    innerOuterData = new ArrayList<>();
                    int totalInner = 0, totalOuter = 0;
                    int i = 0;
                    // Sums inner and outer over all grade rows while copying the rows. Example:
                    // rows with inner 3, outer 2 and inner 1, outer 0 give a summary with inner 4
                    // and outer 2, and the tab reads "內外科(6)".
                    while (i < data.length()) {
                        JSONObject obj = data.optJSONObject(i);
                        int inner = obj.optInt("inner", 0);
                        int outer = obj.optInt("outer", 0);
                        totalInner += inner;
                        totalOuter += outer;
                        innerOuterData.add(data.optJSONObject(i));
                        i++;
                    }
                    // Whole-school summary row goes first
                    JSONObject summary = new JSONObject();
                    summary.put("inner", totalInner);
                    summary.put("outer", totalOuter);
                    summary.put("grade_name", "全校");
                    innerOuterData.add(0, summary);
                    listFragment.updateTagName(0, String.format("內外科(%s)", totalInner + totalOuter));
                }
                // Only the visible tab's list goes to the adapter now; the other list waits in its
                // field for onTagSelected.
                if (listFragment.getSelectedIndex() == 0) {
                    adapter.setData(innerOuterData);
                }
                break;
            case "getplace":
                listFragment.updateTagName(1, "場地(0)");
                if (data.length() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    placeData = new ArrayList<>();
                } else {
                    noDataText.setVisibility(View.GONE);
                    placeData = new ArrayList<>();
                    int totalInner1 = 0, totalOuter1 = 0;
                    // One running total for each place key: "1" to "10", plus "99".
                    int t1 = 0, t2 = 0, t3 = 0, t4 = 0, t5 = 0, t6 = 0, t7 = 0, t8 = 0, t9 = 0, t10 = 0, t99 = 0;
                    int k = 0;
                    while (k < data.length()) {
                        JSONObject obj = data.optJSONObject(k);
                        int inner = obj.optInt("inner", 0);
                        int outer = obj.optInt("outer", 0);
                        totalInner1 += inner;
                        totalOuter1 += outer;
                        t1 += obj.optInt("1", 0);
                        t2 += obj.optInt("2", 0);
                        t3 += obj.optInt("3", 0);
                        t4 += obj.optInt("4", 0);
                        t5 += obj.optInt("5", 0);
                        t6 += obj.optInt("6", 0);
                        t7 += obj.optInt("7", 0);
                        t8 += obj.optInt("8", 0);
                        t9 += obj.optInt("9", 0);
                        t10 += obj.optInt("10", 0);
                        t99 += obj.optInt("99", 0);
                        placeData.add(data.optJSONObject(k));
                        k++;
                    }
                    // Whole-school summary row goes first
                    JSONObject summary1 = new JSONObject();
                    summary1.put("inner", totalInner1);
                    summary1.put("outer", totalOuter1);
                    summary1.put("1", t1);
                    summary1.put("2", t2);
                    summary1.put("3", t3);
                    summary1.put("4", t4);
                    summary1.put("5", t5);
                    summary1.put("6", t6);
                    summary1.put("7", t7);
                    summary1.put("8", t8);
                    summary1.put("9", t9);
                    summary1.put("10", t10);
                    summary1.put("99", t99);
                    summary1.put("grade_name", "全校");
                    placeData.add(0, summary1);
                    // The place tab's count is the sum of the per-place totals, not inner plus
                    // outer, so it matches what the place charts show.
                    listFragment.updateTagName(1, String.format("場地(%s)", t1 + t2 + t3 + t4 + t5 + t6 + t7 + t8 + t9 + t10 + t99));
                }
                if (listFragment.getSelectedIndex() == 1) {
                    adapter.setData(placeData);
                }
                break;
            case "exportStat":
                downloadExport(extra);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String tag) {
        try {
            loadingDialog.dismiss();
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            showMessage(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTagSelected(int position) {
        if (position == 0) {
            adapter.setData(innerOuterData);
        } else {
            adapter.setData(placeData);
        }
    }

    @Override
    public void onDownloadComplete(JSONObject info, String filePath) {
        // Posts the toast to the UI thread, since Toast must be shown from the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StdHealthStatActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tagName, "path = " + filePath);
            }
        });
    }

    /**
     * Labels pie slices with one decimal and a percent sign. Example: 33.333 becomes "33.3 %". A
     * zero slice returns an empty string, so empty places draw no label.
     */
    public class PercentValueFormatter implements IValueFormatter {
        private final DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.0");

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if (value == 0.0F) {
                return "";
            }
            return this.decimalFormat.format(value) + " %";
        }
    }

    /**
     * Renders one row per grade, with the whole-school row at position 0. The layout of each row
     * depends on the tab currently selected in listFragment, not on the data, so setData must be
     * called whenever the tab changes.
     */
    public class StatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public StatAdapter(Context context, List<JSONObject> data) {
            this.inflater = LayoutInflater.from(context);
            this.items = data;
        }

        /**
         * Keeps the given list by reference and redraws every row.
         */
        public void setData(List<JSONObject> data) {
            this.items = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.item_stdhealth_stat, parent, false);
            return new StatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = this.items.get(position);
            StatViewHolder holder = (StatViewHolder) viewHolder;

            // Inner/outer tab: shows the header and the split bar, and hides the chart and the
            // per-place counts.
            if (listFragment.getSelectedIndex() == 0) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.chartLayout.setVisibility(View.GONE);
                holder.barLayout.setVisibility(View.VISIBLE);
                holder.contentLayout.setVisibility(View.GONE);

                String gradeName = item.optString("grade_name");
                int inner = item.optInt("inner", 0);
                int outer = item.optInt("outer", 0);
                int total = inner + outer;

                // Width 0 with a layout weight makes each bar part take its share of the row.
                // Example: inner 3 and outer 1 give weights 75 and 25, so inner fills three
                // quarters.
                LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(
                        0, -2, (float) inner / total * 100.0F);
                LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                        0, -2, (float) outer / total * 100.0F);

                if (inner == 0) {
                    holder.inText.setText("");
                } else {
                    holder.inText.setText(String.format("內科%s人", inner));
                }
                if (outer == 0) {
                    holder.outText.setText("");
                } else {
                    holder.outText.setText(String.format("外科%s人", outer));
                }

                holder.gradeText.setText(gradeName);
                holder.countText.setText(String.valueOf(total));
                holder.inView.setLayoutParams(innerParams);
                holder.outView.setLayoutParams(outerParams);

                // The whole-school row gets a light blue header and no next-page arrow. Grade rows
                // alternate: odd positions are white and even positions are grey.
                if (gradeName.equals("全校")) {
                    holder.nextPageImage.setVisibility(View.INVISIBLE);
                    holder.headerLayout.setBackgroundColor(Color.parseColor("#eaf6ff"));
                } else if (position % 2 == 1) {
                    holder.nextPageImage.setVisibility(View.VISIBLE);
                    holder.headerLayout.setBackgroundColor(Color.WHITE);
                } else {
                    holder.nextPageImage.setVisibility(View.VISIBLE);
                    holder.headerLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                }
            } else {
                // Place tab: shows the header, the chart and the per-place counts, and hides the
                // bar.
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.chartLayout.setVisibility(View.VISIBLE);
                holder.barLayout.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);

                String gradeName = item.optString("grade_name");
                int innerTotal = item.optInt("inner", 0);
                int outerTotal = item.optInt("outer", 0);
                ArrayList<PieEntry> entries = new ArrayList<>();
                int totalCount = 0;

                // Places 1..10, then "99" for the eleventh slice
                for (int i = 1; i <= 11; i++) {
                    if (i == 11) {
                        int val = item.optInt("99", 0);
                        totalCount += val;
                        entries.add(new PieEntry(val, placeNames[i % placeNames.length]));
                    } else {
                        int val = item.optInt(String.valueOf(i), 0);
                        totalCount += val;
                        entries.add(new PieEntry(val, placeNames[i % placeNames.length]));
                    }
                }

                // With every place at zero, the chart is hidden instead of drawing an empty pie.
                if (totalCount == 0) {
                    holder.chartLayout.setVisibility(View.GONE);
                } else {
                    holder.chartLayout.setVisibility(View.VISIBLE);
                    fillChart(holder.pieChart, entries);
                }

                holder.gradeText.setText(gradeName);
                holder.countText.setText(String.valueOf(totalCount));
                holder.chartInCount.setText(String.valueOf(innerTotal));
                holder.chartOutCount.setText(String.valueOf(outerTotal));
                holder.place1Count.setText(String.format("%s 人", item.optInt("1", 0)));
                holder.place2Count.setText(String.format("%s 人", item.optInt("2", 0)));
                holder.place3Count.setText(String.format("%s 人", item.optInt("3", 0)));
                holder.place4Count.setText(String.format("%s 人", item.optInt("4", 0)));
                holder.place5Count.setText(String.format("%s 人", item.optInt("5", 0)));
                holder.place6Count.setText(String.format("%s 人", item.optInt("6", 0)));
                holder.place7Count.setText(String.format("%s 人", item.optInt("7", 0)));
                holder.place8Count.setText(String.format("%s 人", item.optInt("8", 0)));
                holder.place9Count.setText(String.format("%s 人", item.optInt("9", 0)));
                holder.place10Count.setText(String.format("%s 人", item.optInt("10", 0)));
                holder.place99Count.setText(String.format("%s 人", item.optInt("99", 0)));
                holder.headerLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));

                if (gradeName.equals("全校")) {
                    holder.nextPageImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.nextPageImage.setVisibility(View.VISIBLE);
                }
            }

            // Tapping a grade row opens StdHealthStatSubActivity for the same year, semester and
            // tab type. The month extra is added only when a month is picked, so a whole-semester
            // view sends none. The whole-school row does not respond to taps.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.optString("grade_name").equals("全校")) return;
                    String type = listFragment.getSelectedIndex() == 0 ? "inout" : "place";
                    Intent intent = new Intent(StdHealthStatActivity.this, StdHealthStatSubActivity.class);
                    intent.putExtra("seyear", String.valueOf(year));
                    intent.putExtra("sesem", String.valueOf(semester));
                    if (month != 0) {
                        intent.putExtra("month", String.valueOf(month));
                    }
                    intent.putExtra("type", type);
                    intent.putExtra("grade_name", item.optString("grade_name"));
                    intent.putExtra("grade", item.optString("grade"));
                    startActivity(intent);
                }
            });
        }

        /**
         * Looks up every row view once per holder, so binds reuse them. styleChart runs here once,
         * while fillChart runs on every bind.
         */
        class StatViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            LinearLayout headerLayout;
            AlleTextView gradeText;
            AlleTextView countText;
            RelativeLayout barLayout;
            View inView;
            View outView;
            AlleTextView inText;
            AlleTextView outText;
            LinearLayout contentLayout;
            AlleTextView chartInCount;
            AlleTextView chartOutCount;
            ImageView nextPageImage;
            LinearLayout chartLayout;
            PieChart pieChart;
            AlleTextView place1Count;
            AlleTextView place2Count;
            AlleTextView place3Count;
            AlleTextView place4Count;
            AlleTextView place5Count;
            AlleTextView place6Count;
            AlleTextView place7Count;
            AlleTextView place8Count;
            AlleTextView place9Count;
            AlleTextView place10Count;
            AlleTextView place99Count;

            StatViewHolder(View view) {
                super(view);
                this.itemLayout = view.findViewById(R.id.layout);
                this.headerLayout = view.findViewById(R.id.linear_header);
                this.gradeText = view.findViewById(R.id.tv_grade);
                this.countText = view.findViewById(R.id.tv_count);
                this.barLayout = view.findViewById(R.id.relative_bar);
                this.inView = view.findViewById(R.id.view_in);
                this.outView = view.findViewById(R.id.view_out);
                this.inText = view.findViewById(R.id.tv_in);
                this.outText = view.findViewById(R.id.tv_out);
                this.contentLayout = view.findViewById(R.id.linear_content);
                this.chartInCount = view.findViewById(R.id.tv_chart_in_count);
                this.chartOutCount = view.findViewById(R.id.tv_chart_out_count);
                this.nextPageImage = view.findViewById(R.id.img_next_page);
                this.chartLayout = view.findViewById(R.id.linear_chart);
                this.pieChart = view.findViewById(R.id.pieChart);
                this.place1Count = view.findViewById(R.id.tv_place_1_count);
                this.place2Count = view.findViewById(R.id.tv_place_2_count);
                this.place3Count = view.findViewById(R.id.tv_place_3_count);
                this.place4Count = view.findViewById(R.id.tv_place_4_count);
                this.place5Count = view.findViewById(R.id.tv_place_5_count);
                this.place6Count = view.findViewById(R.id.tv_place_6_count);
                this.place7Count = view.findViewById(R.id.tv_place_7_count);
                this.place8Count = view.findViewById(R.id.tv_place_8_count);
                this.place9Count = view.findViewById(R.id.tv_place_9_count);
                this.place10Count = view.findViewById(R.id.tv_place_10_count);
                this.place99Count = view.findViewById(R.id.tv_place_99_count);

                styleChart(this.pieChart);
            }
        }
    }
}
