/*
 * Shows health-record statistics for one school year and semester, optionally narrowed to one
 * month, under two tabs: inner/outer counts and counts per place. The intent extras set the
 * starting point. updateDateSelection then fixes year and semester, rebuilds the seven dateLabels
 * and sends two requestStatistics calls. onSuccess sums each response into a total row at index 0,
 * renames the matching tab and hands the list to StatAdapter when that tab is showing. StatAdapter
 * lays out each row by the tab index selected in tabFragment, drawing a bar for the inner/outer
 * total row and a pie chart for place rows. onConfirm exports with the parameters of the last
 * request, and downloadExport fetches the resulting file by the uuid in the answer.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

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

import files.DownloadCallback;
import files.FileDownloader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Receives API results through onSuccess and onFailure, tab changes through onTagSelected,
 * onConfirm, onCancel and onReset2 through ActionListener, and download completion through
 * onDownloadComplete; all screen state lives in the fields below.
 */
public class StdHealthStatSubActivity extends NetworkStatusActivity implements  ApiCallback, ActionListener, TagSelectListener, DownloadCallback {
    /**
     * Simple class name, everything after the last dot of the full name, used as the AppLog tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Account of the signed-in user; its seyear and sesem mark the latest semester the right arrow
     * may reach, and its country picks the toolbar variant.
     */
    private AccountData accountData;
    private LayoutInflater inflater;
    /**
     * One dialog shared by every request. Both statistics requests show it, and the first
     * onSuccess or onFailure to arrive dismisses it. Clicks are ignored while it is showing.
     */
    private ProgressDialog loadingDialog;
    private RecyclerView recyclerView;
    private StatAdapter adapter;
    private AlleTextView dateText,noDataText;
    private ImageView leftArrow, rightArrow;
    private SchoolApp session;
    /**
     * Semester on screen, set in updateDateSelection and by the arrow clicks; the arrow code only
     * ever produces semester 1 or 2.
     */
    private int year, semester;
    private TagListFragment tabFragment;
    /**
     * Place labels for the pie slices; onBindViewHolder picks one as placeNames[i % 11] for i from
     * 1 to 11, so keys "1" to "10" take indexes 1 to 10 and key "99" (i = 11) takes index 0.
     */
    private final String[] placeNames = {"操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};
    // Month value for each entry of semesterLabels; an empty value means the whole semester
    private final String[] monthNumbers = {"", "8", "9", "10", "11", "12", "1", "", "2", "3", "4", "5", "6", "7"};
    /**
     * Texts appended to the year: indexes 0 to 6 belong to semester 1 and 7 to 13 to semester 2,
     * and each index lines up with the same index in monthNumbers.
     */
    private final String[] semesterLabels = {"學年第一學期",
            "學年第一學期 8月份", "學年第一學期 9月份", "學年第一學期 10月份", "學年第一學期 11月份", "學年第一學期 12月份", "學年第一學期 1月份",
            "學年第二學期", "學年第二學期 2月份", "學年第二學期 3月份", "學年第二學期 4月份", "學年第二學期 5月份", "學年第二學期 6月份", "學年第二學期 7月份"};
    /**
     * The seven choices shown in the date dialog for the semester on screen, rebuilt by
     * updateDateSelection; index 0 is the whole semester.
     */
    private final String[] dateLabels = new String[7];
    /**
     * Rows last received for each tab, total row first; each response replaces the list rather
     * than appending to it.
     */
    private List<JSONObject> inoutItems = new ArrayList<>(), placeItems = new ArrayList<>();

    /**
     * Non-cancelable alert whose single confirm button only closes it.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_health_stat_sub);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        // Missing seyear or sesem extras become null here and then "0" below; a missing month
        // extra becomes "0", which updateDateSelection treats as the whole semester.
        String seyear = getIntent().hasExtra("seyear") ? getIntent().getStringExtra("seyear") : null;
        String sesem = getIntent().hasExtra("sesem") ? getIntent().getStringExtra("sesem") : null;
        String month = getIntent().hasExtra("month") ? getIntent().getStringExtra("month") : "0";
        // Views must be bound and tabFragment created before updateDateSelection, because it
        // writes dateText and its responses rename the tabs.
        bindViews();
        setupHeaderFragment();
        setupTabFragment();
        seyear = StringUtil.isBlank(seyear) ? "0" : seyear;
        sesem = StringUtil.isBlank(sesem) ? "0" : sesem;
        // For example seyear "5", sesem "2" and month "3" select semester 2 of year 5, limited to
        // month 3, and send both requests.
        updateDateSelection(Integer.parseInt(seyear), Integer.parseInt(sesem), Integer.parseInt(month));
        setupListeners();
        // Compares the extras as strings with the account's current semester; when they match, the
        // screen is already at the latest semester and the forward arrow is hidden.
        if(seyear.equals(accountData.getSeyear()) && sesem.equals(accountData.getSesem())){
            rightArrow.setVisibility(View.INVISIBLE);
        }else{
            rightArrow.setVisibility(View.VISIBLE);
        }
        // Starts with an empty list; onSuccess and onTagSelected replace it.
        adapter = new StatAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        leftArrow = findViewById(R.id.img_left);
        rightArrow = findViewById(R.id.img_right);
        dateText = findViewById(R.id.tv_date);
        noDataText = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupListeners() {
        // One listener serves both arrows and the date text, telling them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is in flight, so year and semester cannot move on
                // before the shown data arrives.
                if (loadingDialog.isShowing()) return;
                switch (v.getId()) {
                    case R.id.img_left:
                        // Steps back one semester: semester 1 goes to semester 2 of the previous
                        // year, semester 2 goes to semester 1 of the same year; for example 5/1
                        // becomes 4/2.
                        if (semester == 1) {
                            year = year - 1;
                            semester = 2;
                        } else {
                            semester = 1;
                        }
                        // Month 0 resets the view to the whole semester and sends both requests
                        // again.
                        updateDateSelection(year, semester, 0);
                        if (String.valueOf(year).equals(accountData.getSeyear()) && String.valueOf(semester).equals(accountData.getSesem())) {
                            rightArrow.setVisibility(View.INVISIBLE);
                        } else {
                            rightArrow.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.img_right:
                        // Steps forward one semester: 5/1 becomes 5/2 and 5/2 becomes 6/1, and the
                        // check below hides the arrow once the account's semester is reached.
                        if (semester == 1) {
                            semester = 2;
                        } else {
                            year = year + 1;
                            semester = 1;
                        }
                        updateDateSelection(year, semester, 0);
                        // Check upper bound
                        if (String.valueOf(year).equals(accountData.getSeyear()) && String.valueOf(semester).equals(accountData.getSesem())) {
                            rightArrow.setVisibility(View.INVISIBLE);
                        } else {
                            rightArrow.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.tv_date:
                        // Offers the seven dateLabels; the chosen index picks the month from
                        // monthNumbers, offset by 7 in semester 2.
                        AlertDialog.Builder builder = new AlertDialog.Builder(StdHealthStatSubActivity.this);
                        builder.setTitle("請選擇");
                        builder.setSingleChoiceItems(dateLabels, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // Only the label and the requests change here, not year or
                                // semester, so the arrows keep stepping from the same semester.
                                dateText.setText(dateLabels[position].concat("▼"));
                                if (semester == 1) {
                                    // Semester 1 maps the position directly: position 2 gives
                                    // monthNumbers[2] = "9", while position 0 gives an empty value
                                    // and so null, the whole semester.
                                    requestStatistics("inout", String.valueOf(year), String.valueOf(semester), monthNumbers[position].equals("") ? null : monthNumbers[position]);
                                    requestStatistics("place", String.valueOf(year), String.valueOf(semester), monthNumbers[position].equals("") ? null : monthNumbers[position]);
                                } else {
                                    // Semester 2 shifts by 7: position 1 reads monthNumbers[8] =
                                    // "2", and position 0 reads monthNumbers[7], which is empty,
                                    // so null.
                                    requestStatistics("inout", String.valueOf(year), String.valueOf(semester), monthNumbers[position + 7].equals("") ? null : monthNumbers[position + 7]);
                                    requestStatistics("place", String.valueOf(year), String.valueOf(semester), monthNumbers[position + 7].equals("") ? null : monthNumbers[position + 7]);
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                        break;
                }
            }
        };
        leftArrow.setOnClickListener(clickListener);
        rightArrow.setOnClickListener(clickListener);
        dateText.setOnClickListener(clickListener);
    }

    /**
     * Parameters of the latest statistics request, kept so requestExport sends the same year,
     * semester and month as the data on screen; grade mirrors the grade extra.
     */
    String seYear = "", seSem = "", month = "", grade = "";

    /**
     * Sends one statistics request of the given type ("inout" or "place") for year, semester and a
     * month that is null for the whole semester, adding the grade extra from the intent.
     */
    protected void requestStatistics(String type, String year, String semester, String month) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("seyear", year);
            params.put("sesem", semester);
            params.put("type", type);
            params.put("grade", getIntent().hasExtra("grade") ? getIntent().getStringExtra("grade") : null);
            grade = getIntent().hasExtra("grade") ? getIntent().getStringExtra("grade") : null;
            params.put("month", month);

            // Both calls of a pair store the same values, so the export follows the last request
            // sent.
            this.seYear = year;
            this.seSem = semester;
            this.month = month;

            // The API name is "get" plus the type, giving "getinout" or "getplace", the cases
            // onSuccess switches on.
            new StdHealthApi(this).selectStatistic("get" + type, session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports statistics for the parameters stored by the last requestStatistics; the answer comes
     * back to onSuccess as "exportStat".
     */
    protected void requestExport() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // A month of "0" is sent as null, the same as a whole-semester request; null stays null.
        if (month != null && month.equals("0")) {
            month = null;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("seyear", seYear);
            params.put("method", "exportStatistics");
            params.put("sesem", seSem);
            params.put("month", month);
            params.put("grade", getIntent().hasExtra("grade") ? getIntent().getStringExtra("grade") : null);
            new StdHealthApi(this).selectExport("exportStat", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes year and semester current, fills dateLabels from the matching half of semesterLabels,
     * sets the date text and requests the data for both tabs.
     */
    private void updateDateSelection(int year, int semester, int month) {
        this.year = year;
        this.semester = semester;
        if (semester == 1) {
            for (int i = 0; i < 7; i++) {
                // For example year 5 in semester 1 gives dateLabels[0] = "5學年第一學期" and
                // dateLabels[1] = "5學年第一學期 8月份".
                dateLabels[i] = year + semesterLabels[i];
            }
        } else {
            for (int i = 0; i < 7; i++) {
                dateLabels[i] = year + semesterLabels[i + 7];
            }
        }
        // A non-zero month is written after the whole-semester label: month 9 in that example
        // gives "5學年第一學期9月份 ▼".
        if (month != 0) {
            dateText.setText(String.format("%s%s月份 ▼", dateLabels[0], month));
        } else {
            dateText.setText(String.format("%s ▼", dateLabels[0]));
        }
        // Both requests carry the same parameters; month 0 becomes null so no month limit is sent.
        requestStatistics("inout", String.valueOf(year), String.valueOf(semester), month == 0 ? null : String.valueOf(month));
        requestStatistics("place", String.valueOf(year), String.valueOf(semester), month == 0 ? null : String.valueOf(month));
    }

    /**
     * Builds the two-tab fragment, adding it on first creation or replacing the existing one in
     * the same container, and keeps it in tabFragment for renaming and index lookups.
     */
    private void setupTabFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltabLayout);
        JSONArray tags = new JSONArray();
        String[] tagNames = {"內外科", "場地"};
        // Each tag is an object with a single tagName key; a failed put skips that tag and is only
        // logged.
        for (String name : tagNames) {
            try {
                JSONObject tag = new JSONObject();
                tag.put("tagName", name);
                tags.put(tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (fragment == null) {
            tabFragment = TagListFragment.newInstanceWithType(tags, 0, 3);
            transaction.add(R.id.modeltabLayout, tabFragment);
            transaction.commit();
        } else {
            tabFragment = TagListFragment.newInstanceWithType(tags, 0, 3);
            transaction.replace(R.id.modeltabLayout, tabFragment);
            transaction.commit();
        }
    }

    /**
     * Puts the toolbar in the top container; account country "20" gets the variant with an extra
     * menu text, every other country gets newInstance with 4.
     */
    private void setupHeaderFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbar;
        if ("20".equals(accountData.getCountry())) {
            toolbar = ToolbarFragment.newCustomInstanceWithMenuText("健康紀錄統計數據", 0, "匯出");
        } else {
            toolbar = ToolbarFragment.newInstance("健康紀錄統計數據", 4);
        }
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, toolbar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbar);
            transaction.commit();
        }
    }

    /**
     * Handles both statistics responses and the export response, told apart by apiName.
     */
    @Override
    public void onSuccess(JSONArray parameter, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + parameter + " extra = " + extra);
        // Dismisses the shared dialog on every response, so the second response of a pair arrives
        // with the dialog already closed.
        loadingDialog.dismiss();
        switch (apiName) {
            case "getinout":
                // The tab title is reset to a zero count first and is only rewritten when the
                // response has rows.
                tabFragment.updateTagName(0, "內外科(" + 0 + ")");
                // On an empty response, inoutItems is cleared.
                if (parameter.length() == 0) {
                    inoutItems = new ArrayList<>();
                    // noDataText is shared by both responses, so its final state follows whichever
                    // response of the pair arrives last.
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                    int inSum = 0, outSum = 0;
                    inoutItems = new ArrayList<>();
                    // Sums inner and outer over all rows while keeping each row; a row lacking
                    // either key counts 0 for it.
                    for (int i = 0; i < parameter.length(); i++) {
                        JSONObject item = parameter.optJSONObject(i);
                        int inner = item.optInt("inner", 0), outer = item.optInt("outer", 0);
                        inSum += inner;
                        outSum += outer;
                        inoutItems.add(parameter.optJSONObject(i));
                    }
                    // Builds the total row, labeled with the grade_name extra, and puts it first;
                    // for example rows (3, 2) and (1, 0) give a total row with inner 4 and outer 2
                    // and a tab count of 6.
                    JSONObject combined = new JSONObject();
                    combined.put("inner", inSum);
                    combined.put("outer", outSum);
                    combined.put("classname", getIntent().hasExtra("grade_name") ? getIntent().getStringExtra("grade_name") : "");
                    inoutItems.add(0,combined);
                    tabFragment.updateTagName(0, String.format("內外科(%s)", inSum + outSum));
                }
                // The adapter is only switched when this tab is showing; otherwise onTagSelected
                // picks up the stored list later.
                if (tabFragment.getSelectedIndex() == 0) {
                    adapter.setItems(inoutItems);
                }

                break;
            case "getplace":
                tabFragment.updateTagName(1, "場地(" + 0 + ")");
                // Same handling as getinout, with the per-place keys "1" to "10" and "99" summed
                // as well.
                if (parameter.length() == 0) {
                    placeItems = new ArrayList<>();
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                    // One counter per place key, each filled from the key of the same number.
                    int inSum = 0, outSum = 0, placeSum1 = 0, placeSum2 = 0, placeSum3 = 0, placeSum4 = 0, placeSum5 = 0, placeSum6 = 0, placeSum7 = 0, placeSum8 = 0, placeSum9 = 0, placeSum10 = 0, placeSum99 = 0;
                    placeItems = new ArrayList<>();
                    for (int i = 0; i < parameter.length(); i++) {
                        JSONObject item = parameter.optJSONObject(i);
                        int inner = item.optInt("inner", 0), outer = item.optInt("outer", 0);
                        inSum += inner;
                        outSum += outer;
                        placeSum1 += item.optInt("1", 0);
                        placeSum2 += item.optInt("2", 0);
                        placeSum3 += item.optInt("3", 0);
                        placeSum4 += item.optInt("4", 0);
                        placeSum5 += item.optInt("5", 0);
                        placeSum6 += item.optInt("6", 0);
                        placeSum7 += item.optInt("7", 0);
                        placeSum8 += item.optInt("8", 0);
                        placeSum9 += item.optInt("9", 0);
                        placeSum10 += item.optInt("10", 0);
                        placeSum99 += item.optInt("99", 0);
                        placeItems.add(parameter.optJSONObject(i));
                    }
                    JSONObject combined = new JSONObject();
                    combined.put("inner", inSum);
                    combined.put("outer", outSum);
                    combined.put("1", placeSum1);
                    combined.put("2", placeSum2);
                    combined.put("3", placeSum3);
                    combined.put("4", placeSum4);
                    combined.put("5", placeSum5);
                    combined.put("6", placeSum6);
                    combined.put("7", placeSum7);
                    combined.put("8", placeSum8);
                    combined.put("9", placeSum9);
                    combined.put("10", placeSum10);
                    combined.put("99", placeSum99);
                    combined.put("classname", getIntent().hasExtra("grade_name") ? getIntent().getStringExtra("grade_name") : "");
                    placeItems.add(0, combined);
                    // The tab count sums the eleven place keys only, not inner and outer; for
                    // example place counts 2, 0 and 5 with the rest 0 give 7.
                    tabFragment.updateTagName(1, String.format("場地(%s)", placeSum1 + placeSum2 + placeSum3 + placeSum4 + placeSum5 + placeSum6 + placeSum7 + placeSum8 + placeSum9 + placeSum10 + placeSum99));
                }
                if (tabFragment.getSelectedIndex() == 1) {
                    adapter.setItems(placeItems);
                }
                break;
            case "exportStat":
                downloadExport(extra);
                break;
        }
    }

    /**
     * Builds the download URL from the server base, a fixed path and the uuid in extra; a uuid
     * that is missing or JSON null shows an error alert instead.
     */
    private void downloadExport(JSONObject extra) {
        if (extra.isNull("uuid")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("沒有取得下載路徑")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        // The file name starts with the current timestamp from DateTools, followed by a fixed
        // .xlsx suffix.
        String filename = DateTools.currentTimestamp(15) + "_" + "健康登錄匯出檔.xlsx";
        String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
        String uuid = extra.optString("uuid");
        // For example a uuid "abc" gives the base URL followed by
        // "oauth_download/service/binary/abc".
        String url = baseUrl.concat("oauth_download/service/binary/").concat(uuid);
        // FileDownloader is handed this activity, which implements DownloadCallback.
        FileDownloader.download(this, url, filename);
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            loadingDialog.dismiss();
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            showAlert(getString(R.string.error), message.substring(message.indexOf(":") + 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The type extra picks the tab on each resume: "inout" selects tab 0, "place" tab 1, and
        // anything else leaves the current tab.
        String type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : "";
        if (!StringUtil.isBlank(type) && type.equals("inout")) {
            tabFragment.setSelectedIndex(0);
        } else if (!StringUtil.isBlank(type) && type.equals("place")) {
            tabFragment.setSelectedIndex(1);
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onTagSelected(int position) {
        if (position == 0) {
            adapter.setItems(inoutItems);
        } else {
            adapter.setItems(placeItems);
        }
    }

    /**
     * Shows one row per JSONObject, with row 0 being the total row built in onSuccess; the layout
     * of each row depends on the tab selected in tabFragment, not on the data itself.
     */
    public class StatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater layoutInflater;
        private List<JSONObject> items;

        public StatAdapter(Context context, List<JSONObject> items) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Keeps the given list by reference and redraws all rows.
         */
        public void setItems(List<JSONObject> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_stdhealth_stat, parent, false);
            return new StatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            StatViewHolder viewHolder = (StatViewHolder) holder;
            try {
                if (tabFragment.getSelectedIndex() == 0) {
                    // Tab 0, row 0: the total row with a bar split between inner and outer shares.
                    if (position == 0) {
                        viewHolder.headerLayout.setVisibility(View.VISIBLE);
                        viewHolder.chartLayout.setVisibility(View.GONE);
                        viewHolder.barLayout.setVisibility(View.VISIBLE);
                        viewHolder.contentLayout.setVisibility(View.GONE);
                        String className = item.optString("classname");
                        int inCount = item.optInt("inner", 0);
                        int outCount = item.optInt("outer", 0);
                        int total = inCount + outCount;
                        // Shares become layout weights: inner 4 and outer 2 give weights of about
                        // 66.7 and 33.3, so the two bar parts split the width two to one.
                        float inPercent = (float) inCount / total * 100;
                        float outPercent = (float) outCount / total * 100;
                        LinearLayout.LayoutParams inParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, inPercent);
                        LinearLayout.LayoutParams outParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, outPercent);
                        // A zero side gets no text, so an empty bar part carries no label.
                        if (inCount == 0) {
                            viewHolder.inText.setText("");
                        } else {
                            viewHolder.inText.setText(String.format("內科%s人", inCount));
                        }
                        if (outCount == 0) {
                            viewHolder.outText.setText("");
                        } else {
                            viewHolder.outText.setText(String.format("外科%s人", outCount));
                        }
                        viewHolder.gradeText.setText(className);
                        viewHolder.countText.setText(String.valueOf(total));
                        viewHolder.inBar.setLayoutParams(inParams);
                        viewHolder.outBar.setLayoutParams(outParams);
                        viewHolder.headerLayout.setBackgroundColor(Color.parseColor("#eaf6ff"));
                    } else {
                        // Tab 0, other rows: class name, total and the two counts, with odd
                        // positions white and even ones grey.
                        viewHolder.headerLayout.setVisibility(View.VISIBLE);
                        viewHolder.chartLayout.setVisibility(View.GONE);
                        viewHolder.barLayout.setVisibility(View.GONE);
                        viewHolder.contentLayout.setVisibility(View.VISIBLE);
                        String className = item.optString("classname");
                        int inCount = item.optInt("inner", 0);
                        int outCount = item.optInt("outer", 0);
                        viewHolder.gradeText.setText(className);
                        viewHolder.countText.setText(String.valueOf(inCount + outCount));
                        viewHolder.chartInCount.setText(String.valueOf(inCount));
                        viewHolder.chartOutCount.setText(String.valueOf(outCount));
                        if (position % 2 == 1) {
                            viewHolder.headerLayout.setBackgroundColor(Color.WHITE);
                        } else {
                            viewHolder.headerLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        }
                    }
                } else {
                    // Place tab: every row, the total row included, shows a pie of the eleven
                    // place counts plus each count as text.
                    viewHolder.headerLayout.setVisibility(View.VISIBLE);
                    viewHolder.chartLayout.setVisibility(View.VISIBLE);
                    viewHolder.barLayout.setVisibility(View.GONE);
                    viewHolder.contentLayout.setVisibility(View.VISIBLE);
                    String className = item.optString("classname");
                    int inCount = item.optInt("inner", 0);
                    int outCount = item.optInt("outer", 0);
                    ArrayList<PieEntry> chartData = new ArrayList<>();
                    int total = 0;
                    // Collects eleven slices in key order "1" to "10" and then "99" for i = 11;
                    // the slice total is also the row count shown below.
                    for (int i = 1; i <= 11; i++) {
                        if (i == 11) {
                            int count = item.optInt("99", 0);
                            total += count;
                            chartData.add(new PieEntry( count,placeNames[i % placeNames.length]));
                        } else {
                            int count = item.optInt(String.valueOf(i), 0);
                            total += count;
                            chartData.add(new PieEntry( count,placeNames[i % placeNames.length]));
                        }
                    }
                    // A row with no place counts hides the chart rather than drawing an empty pie.
                    if (total == 0) {
                        viewHolder.chartLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.chartLayout.setVisibility(View.VISIBLE);
                        populatePieChart(viewHolder.pieChart, chartData);
                    }
                    viewHolder.gradeText.setText(className);
                    viewHolder.countText.setText(String.valueOf(total));
                    viewHolder.chartInCount.setText(String.valueOf(inCount));
                    viewHolder.chartOutCount.setText(String.valueOf(outCount));
                    viewHolder.place1Count.setText(String.format("%s 人", item.optInt("1", 0)));
                    viewHolder.place2Count.setText(String.format("%s 人", item.optInt("2", 0)));
                    viewHolder.place3Count.setText(String.format("%s 人", item.optInt("3", 0)));
                    viewHolder.place4Count.setText(String.format("%s 人", item.optInt("4", 0)));
                    viewHolder.place5Count.setText(String.format("%s 人", item.optInt("5", 0)));
                    viewHolder.place6Count.setText(String.format("%s 人", item.optInt("6", 0)));
                    viewHolder.place7Count.setText(String.format("%s 人", item.optInt("7", 0)));
                    viewHolder.place8Count.setText(String.format("%s 人", item.optInt("8", 0)));
                    viewHolder.place9Count.setText(String.format("%s 人", item.optInt("9", 0)));
                    viewHolder.place10Count.setText(String.format("%s 人", item.optInt("10", 0)));
                    viewHolder.place99Count.setText(String.format("%s 人", item.optInt("99", 0)));
                    viewHolder.headerLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds every view of item_stdhealth_stat; one holder serves both tabs, and
         * onBindViewHolder decides which parts are visible.
         */
        class StatViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout, headerLayout, contentLayout, chartLayout;
            AlleTextView gradeText, countText, inText, outText, chartInCount, chartOutCount;
            AlleTextView place1Count, place2Count, place3Count, place4Count, place5Count, place6Count, place7Count, place8Count, place9Count, place10Count,place99Count;
            RelativeLayout barLayout;
            View inBar, outBar;
            ImageView nextPageIcon;
            PieChart pieChart;

            StatViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.layout);
                headerLayout = view.findViewById(R.id.linear_header);
                gradeText = view.findViewById(R.id.tv_grade);
                countText = view.findViewById(R.id.tv_count);
                barLayout = view.findViewById(R.id.relative_bar);
                inBar = view.findViewById(R.id.view_in);
                outBar = view.findViewById(R.id.view_out);
                inText = view.findViewById(R.id.tv_in);
                outText = view.findViewById(R.id.tv_out);
                contentLayout = view.findViewById(R.id.linear_content);
                chartInCount = view.findViewById(R.id.tv_chart_in_count);
                chartOutCount = view.findViewById(R.id.tv_chart_out_count);
                nextPageIcon = view.findViewById(R.id.img_next_page);
                chartLayout = view.findViewById(R.id.linear_chart);
                pieChart = view.findViewById(R.id.pieChart);
                place1Count = view.findViewById(R.id.tv_place_1_count);
                place2Count = view.findViewById(R.id.tv_place_2_count);
                place3Count = view.findViewById(R.id.tv_place_3_count);
                place4Count = view.findViewById(R.id.tv_place_4_count);
                place5Count = view.findViewById(R.id.tv_place_5_count);
                place6Count = view.findViewById(R.id.tv_place_6_count);
                place7Count = view.findViewById(R.id.tv_place_7_count);
                place8Count = view.findViewById(R.id.tv_place_8_count);
                place9Count = view.findViewById(R.id.tv_place_9_count);
                place10Count = view.findViewById(R.id.tv_place_10_count);
                place99Count = view.findViewById(R.id.tv_place_99_count);
                // Pie styling is applied once per holder here; each bind only sets new data.
                nextPageIcon.setVisibility(View.GONE);
                configurePieChart(pieChart);
            }
        }
    }
    /**
     * Fixed styling: values as percentages, and no description, rotation, tap highlighting, slice
     * labels or legend, so only the formatted percentages appear on the slices.
     */
    private void configurePieChart(PieChart pieChart) {
        pieChart.setUsePercentValues(true);

        pieChart.getDescription().setEnabled(false);

        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);


        pieChart.setNoDataText("查無資料");

        pieChart.setDrawHoleEnabled(false);
        pieChart.setHoleColor(Color.WHITE);

        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);

        pieChart.setDrawEntryLabels(false);

        // Starts a 1400 ms vertical animation while the holder is being created.
        pieChart.animateY(1400, Easing.EaseInOutQuad);

        Legend legend = pieChart.getLegend();
        legend.setEnabled(false);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setFormLineWidth(100f);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setWordWrapEnabled(true);
        legend.setDrawInside(false);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);

        // entry label styling
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(12f);
    }

    /**
     * Wraps the entries into one data set with the colors below in order and the percent
     * formatter, sets it on the chart and redraws it.
     */
    private void populatePieChart(PieChart pieChart, ArrayList<PieEntry> entries) {
        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(0.5f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        // Colors go to slices in entry order, so the first color marks key "1".
        ArrayList<Integer> colors = new ArrayList<>();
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
        data.setValueTextSize(10f);
        data.setValueTextColor(Color.WHITE);
        pieChart.setData(data);

        // undo all highlights
        pieChart.highlightValues(null);

        // Redraws, since a recycled holder's chart may still show the previous row's data.
        pieChart.invalidate();
    }

    /**
     * Formats slice values, already percentages because setUsePercentValues is on, with one
     * decimal and grouping; 33.333 gives "33.3 %", and 0 gives an empty string so empty slices
     * carry no label.
     */
    public class PercentValueFormatter implements IValueFormatter {

        private final DecimalFormat decimalFormat;

        public PercentValueFormatter() {
            decimalFormat = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if(value==0){
                return "";
            }
            return decimalFormat.format(value)+" %";
        }
    }

    /**
     * The confirm callback starts the export with the last request's parameters.
     */
    @Override
    public void onConfirm() {
        requestExport();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onDownloadComplete(JSONObject response, String filePath) {
        // Posts the Toast and the log line to the UI thread, so they run there whichever thread
        // calls back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StdHealthStatSubActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(className, "path = " + filePath);
            }
        });
    }
}
