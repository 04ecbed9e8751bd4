/*
 * Shows one statistic from a group of query items: a header with the value, trend and percentage,
 * then a list with a line chart row, a sticky tab header row and a sorted value list. onCreate
 * runs initialize, which binds views, reads the intent and then attaches click listeners. The
 * intent's query id drives loadStatistic, which reads the cached record from BigDataCache, fills
 * the header and passes the cached chart points and extra data to applyStatisticData. That method
 * rebuilds the tabs and adapters and sorts the current tab. It requests fresh line chart data when
 * the cache has expired, and onSuccess stores the reply and runs applyStatisticData again. The
 * nested adapters all read the activity's shared state: tabs, tabIndex, tabValues, sortType,
 * ascending and paraArray.
 */
package tw.com.gartavan.app.scss12.schapp.models.statistic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.BigdataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.ChartMarkerView;
import app.core.FloatValueFormatter;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.BigDataCache;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.sticky_layoutmanager.StickyHeaderAdapter;
import tw.com.gartavan.sticky_layoutmanager.StickyHeadersLinearLayoutManager;

public class Statistic2Activity extends NetworkStatusActivity implements ApiCallback, OnChartValueSelectedListener {

    /**
     * Class name without its package, used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AccountData userInfo;
    private RecyclerView contentRecycler;
    /**
     * Row descriptors for contentRecycler; each row's "type" key picks the row kind (2 chart, 3
     * sticky tab header, 0 value list).
     */
    private List<JSONObject> contentItems = new ArrayList<>();
    private ContentAdapter contentAdapter;
    private TabAdapter tabAdapter;
    private StatisticAdapter barAdapter;
    /**
     * Position of the selected tab in tabs; applyStatisticData resets it to 0, and selectTab and
     * switchTab change it.
     */
    private int tabIndex = 0;
    private SchoolApp session;
    /**
     * Tab objects from the "tabs" array of the statistic's extra data; each one carries tab_name,
     * field1 to field4 column titles and a "values" array.
     */
    private List<JSONObject> tabs = new ArrayList<>();
    /**
     * Rows of the selected tab, kept in the order sortValues last produced and handed to
     * barAdapter.
     */
    private List<JSONObject> tabValues = new ArrayList<>();
    /**
     * Sign of the statistic's "symbol": zero, positive or negative picks the header icon and
     * color, and the color of a newly created chart line.
     */
    private int trendSymbol;
    /**
     * X axis labels for the chart, looked up by entry index in the formatter built in
     * drawLineChart.
     */
    private final ArrayList<String> xLabels = new ArrayList<>();
    /**
     * Cached record of the statistic being shown, holding id, query_id, title, value, unit,
     * symbol, difference_percentage, and the para and extra JSON texts.
     */
    private JSONObject statisticInfo = new JSONObject();
    private ImageView backButton, leftIcon, rightIcon, rightSwitchButton, leftSwitchButton;
    /**
     * Line chart points, each with "key" used as the label and "value" used as the y value.
     */
    private JSONArray paraArray = new JSONArray();
    private JSONArray values = new JSONArray();
    private AlleTextView titleText, percentText, colorBar, countText, countUnitText, iconText, dateText;
    /**
     * Items of the group passed in the intent; each has a query_id, and the order gives the
     * previous and next item.
     */
    JSONArray queryItems = new JSONArray();
    /**
     * Position in queryItems of the statistic being shown; it controls the left and right arrows.
     */
    private int itemIndex = 0;
    /**
     * Counts line chart requests for the life of the activity; it is never reset.
     */
    private int loadCount = 0;
    /**
     * Sort direction flag read by the comparator and by the header icons; when true, larger values
     * come first.
     */
    private boolean ascending = true;
    /**
     * Column being sorted, 1 to 4; column 1 is compared as text and columns 2 to 4 as integers.
     */
    private int sortType = 1;
    /**
     * Every RecyclerView the current TabAdapter was attached to, so scrollTabs can move all of
     * them to the selected tab.
     */
    private ArrayList<RecyclerView> attachedRecyclers = new ArrayList<>();
    /**
     * Date from the intent, used for the cache lookup, the request and the date label; it is null
     * when the intent has no "date" extra.
     */
    private String date = "";
    private JSONObject groupData = new JSONObject();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is handled; repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_statistic);
        initialize();
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        try {
            String message = para.has("message") ?
                    para.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E1: timeout" becomes " timeout" with its
            // leading space; with no colon, indexOf gives -1 and the whole message stays.
            message = message.substring(message.indexOf(":") + 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject info) throws JSONException {
        AppLog.log("Statistic2Activity", "ApiName = " + apiName + " para = " + para);
        AppLog.log("Statistic2Activity", "ApiName = " + apiName + " extra = " + info);
        switch (apiName) {
            case "linechart":
                // Writes the reply texts into the cache under the current statistic's id, so a
                // later visit can read them without a request.
                BigDataCache.getInstance(this).updateText(statisticInfo.optLong("id"),
                        para.toString(), info.toString());
                // paraArray must be set before applyStatisticData, because that method refreshes
                // the content adapter and the chart row then draws these points.
                paraArray = para;
                applyStatisticData(info);
                break;
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Views must be bound before readIntent, because readIntent already loads a statistic and
     * writes to the header views.
     */
    private void initialize() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        bindViews();
        readIntent();
        bindListeners();
    }

    public void goBack() {
        finish();
    }

    /**
     * The left and right icons move between query items; the switch buttons move between tabs of
     * the current item.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchItem(-1);
            }
        });

        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchItem(+1);
            }
        });

        leftSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(-1);
            }
        });

        rightSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(+1);
            }
        });
    }

    /**
     * Rebuilds the content list, finds the query item with the given id, loads its cached record
     * and applies it. If no item matches, statisticInfo and itemIndex keep their earlier values.
     */
    private void loadStatistic(int queryId) {
        setupContent();
        // Walks queryItems to record the matching position, which the arrow visibility and
        // switchItem depend on.
        for (int index = 0; index < queryItems.length(); index++) {
            int id = 0;
            try {
                id = queryItems.getJSONObject(index).optInt("query_id");
                if (id == queryId) {
                    statisticInfo = BigDataCache.getInstance(this).findJsonByQuery(id, date);
                    itemIndex = index;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both arrows are reset to visible first, then hidden at the ends; with a single item both
        // end up hidden.
        leftIcon.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);
        if (itemIndex == 0) {
            leftIcon.setVisibility(View.INVISIBLE);
        }
        if (itemIndex == queryItems.length() - 1) {
            rightIcon.setVisibility(View.INVISIBLE);
        }
        // The header is bound before applyStatisticData because trendSymbol, which it sets, also
        // colors a new chart line.
        bindHeader();

        // A missing or malformed "para" text leaves an empty array, so drawLineChart returns early
        // and the chart keeps its no data text.
        JSONArray para = new JSONArray();
        try {
            para = new JSONArray(statisticInfo.optString("para"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        paraArray = para;

        // A missing or malformed "extra" text leaves an empty object, which applyStatisticData
        // treats as a statistic with no tabs.
        JSONObject extra = new JSONObject();
        try {
            extra = new JSONObject(statisticInfo.optString("extra"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            applyStatisticData(extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh content list and adapter for each statistic, so no rows or chart state carry
     * over from the previous item.
     */
    private void setupContent() {
        contentItems = new ArrayList<>();
        contentRecycler.scrollToPosition(0);
        // Detaching the adapter and layout manager before setting new ones drops the old rows,
        // including the old sticky header.
        contentRecycler.setAdapter(null);
        contentRecycler.setLayoutManager(null);
        try {
            JSONObject info = new JSONObject();
            // Fixed row order: chart row, then the tab header row flagged as sticky, then the
            // value list row.
            info.put("type", 2);
            contentItems.add(info);
            info = new JSONObject();
            info.put("type", 3);
            info.put("isHeader", true);
            contentItems.add(info);
            info = new JSONObject();
            info.put("type", 0);
            contentItems.add(info);
            StickyHeadersLinearLayoutManager recylerViewLayoutManager = new StickyHeadersLinearLayoutManager(this);
            contentRecycler.setLayoutManager(recylerViewLayoutManager);
            contentAdapter = new ContentAdapter(this);
            contentRecycler.setAdapter(contentAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selecting the tab that is already selected does nothing; otherwise the tab row is redrawn,
     * the new tab's values are loaded and sorted, and every tab strip scrolls to it.
     */
    private void selectTab(int index) {
        if (tabIndex == index) {
            AppLog.log(simpleName, "return");
            return;
        }
        tabIndex = index;
        tabAdapter.notifyDataSetChanged();

        try {
            loadTabs();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        scrollTabs();
    }

    /**
     * Fills the header from statisticInfo; missing keys give 0 or an empty string.
     */
    private void bindHeader() {
        trendSymbol = statisticInfo.optInt("symbol");
        int value = statisticInfo.optInt("value");
        String percentage = statisticInfo.optString("difference_percentage");
        String unit = statisticInfo.optString("unit");
        String title = statisticInfo.optString("title");
        // Uses locale grouping, so 12345 is shown as "12,345" in locales that group with commas.
        countText.setText(String.format("%,d", value));
        countUnitText.setText(unit);
        titleText.setText(title);

        // A zero symbol shows "--%" and a dash instead of the percentage; positive and negative
        // show up and down arrows, and the bar shares the icon's color.
        if (trendSymbol == 0) {
            percentText.setText("--%");
            iconText.setText("\u2013");
            iconText.setTextColor(Color.parseColor("#7fb7ef"));
            colorBar.setBackgroundColor(Color.parseColor("#7fb7ef"));
        } else if (trendSymbol > 0) {
            percentText.setText(percentage.concat("%"));
            iconText.setText("▲");
            iconText.setTextColor(Color.parseColor("#e8603c"));
            colorBar.setBackgroundColor(Color.parseColor("#e8603c"));
        } else {
            percentText.setText(percentage.concat("%"));
            iconText.setText("▼");
            iconText.setTextColor(Color.parseColor("#37f204"));
            colorBar.setBackgroundColor(Color.parseColor("#37f204"));
        }
    }

    /**
     * Copies the selected tab's values into tabValues and sorts them on column 1. With tabs,
     * sortType is set to 1 and ascending to true first, so the toggle in sortValues leaves
     * ascending false. With no tabs, tabValues keeps its old rows and the toggle runs on the
     * current sort state.
     */
    private void loadTabs() throws JSONException {
        if (tabs.size() > 0) {
            ascending = true;
            sortType = 1;
            JSONObject tab = tabs.get(tabIndex);
            AppLog.log(simpleName, "tab = " + tab);
            values = tab.getJSONArray("values");
            tabValues = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                tabValues.add(values.getJSONObject(index));
            }
        }
        // Runs even with no tabs, so the content and bar adapters are still refreshed.
        sortValues(1);
    }

    /**
     * Rebuilds tab state from the extra data, stores any expiry date, creates new tab and bar
     * adapters, sorts the first tab and decides whether to request fresh chart data.
     */
    private void applyStatisticData(JSONObject extra) throws JSONException {
        tabs = new ArrayList<>();
        tabIndex = 0;
        // This local array shadows the tabs field; the field is reached through this.tabs below.
        JSONArray tabs = extra.has("tabs") ? extra.getJSONArray("tabs") : new JSONArray();

        // A non-empty expired_date is stored in the cache for this statistic's id and compared
        // with the current time below.
        String expired_date = extra.optString("expired_date");
        if (expired_date.length() > 0) {
            BigDataCache.getInstance(this).updateByDate(statisticInfo.optLong("id"), expired_date);
        }

        for (int index = 0; index < tabs.length(); index++) {
            this.tabs.add(tabs.getJSONObject(index));
        }

        int count = this.tabs.size();
        String itemStrings[] = new String[count];
        for (int index = 0; index < this.tabs.size(); index++) {
            itemStrings[index] = this.tabs.get(index).toString();
        }

        // Number of tabs that share the screen width: 1 to 3 tabs keep their count, while 0 or 4
        // and more use 4. With 6 tabs each tab is a quarter of the screen wide, so the strip
        // scrolls.
        count = (count > 0 && count < 4) ? count : 4;

        // The new TabAdapter fills this list as tab strips attach to it.
        attachedRecyclers = new ArrayList<>();
        tabAdapter = new TabAdapter(this, count);
        barAdapter = new StatisticAdapter(this);

        // barAdapter must exist before loadTabs, because sortValues hands it the rows.
        loadTabs();
        contentAdapter.notifyDataSetChanged();

        // Both timestamps are parsed as long and compared as numbers, so they must use the same
        // digit layout. The request goes out when the expiry has passed or when there is no expiry
        // at all.
        if (expired_date.length() > 0) {
            String nowDate = DateTools.currentTimestamp(14);
            AppLog.log(simpleName, "nowDate = " + nowDate);
            if (Long.parseLong(nowDate) > Long.parseLong(expired_date)) {
                requestLineChart();
            }
        } else {
            requestLineChart();
        }
    }

    /**
     * Clicking the column already sorted flips the direction; another column starts with ascending
     * true.
     */
    private void sortValues(final int index) {
        // Example: with column 2 sorted and ascending true, clicking column 2 sets ascending
        // false, while clicking column 3 sets sortType 3 with ascending true.
        if (sortType == index) {
            ascending = !ascending;
        } else {
            ascending = true;
            sortType = index;
        }

        Collections.sort(tabValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String key = "value1";
                switch (sortType) {
                    case 2:
                        key = "value2";
                        break;
                    case 3:
                        key = "value3";
                        break;
                    case 4:
                        key = "value4";
                        break;
                }
                // Column 1 is compared as text, so "10" and "9" are ordered by characters, not by
                // number.
                if (sortType == 1) {
                    return ascending ? b.optString(key).compareTo(a.optString(key)) : a.optString(key).compareTo(b.optString(key));
                }

                // Numeric columns use optInt, so a missing or non-numeric value counts as 0. With
                // values 30, 5 and 12 and ascending true, b minus a gives 30, 12, 5.
                return ascending ? b.optInt(key) - a.optInt(key) : a.optInt(key) - b.optInt(key);
            }
        });
        // Redraws the header row so the sort icon moves, then hands the sorted rows to the bar
        // list.
        contentAdapter.notifyDataSetChanged();
        barAdapter.setItems(tabValues);
    }

    /**
     * Moves to the previous or next query item; at either end the call does nothing.
     */
    private void switchItem(int index) {
        if (itemIndex <= 0 && index < 0) {
            return;
        }
        if (itemIndex >= queryItems.length() - 1 && index > 0) {
            return;
        }
        int id = 0;
        try {
            id = queryItems.getJSONObject(itemIndex + index).optInt("query_id");
            loadStatistic(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves one tab left or right; at the first or last tab the call does nothing, and with no
     * tabs it does nothing in either direction.
     */
    private void switchTab(int index) {
        if (tabIndex <= 0 && index < 0 || tabIndex >= tabs.size() - 1 && index > 0) {
            return;
        }
        selectTab(tabIndex + index);
    }

    /**
     * Both calls are made so the strip jumps to the tab at once and then smooth-scrolls it into
     * view.
     */
    private void scrollTabs() {
        for (int i = 0; i < attachedRecyclers.size(); i++) {
            RecyclerView recyclerView = attachedRecyclers.get(i);
            recyclerView.scrollToPosition(tabIndex);
            recyclerView.smoothScrollToPosition(tabIndex);
        }
    }

    /**
     * Content adapter whose row kind comes from each contentItems entry. It also tells the sticky
     * layout manager which row is the tab header.
     */
    class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder>
            implements StickyHeaderAdapter,
            StickyHeaderAdapter.PinListener {
        private final LayoutInflater inflater;
        private final Context context;
        FragmentTransaction transaction;
        FragmentManager fragmentManager;

        public ContentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        }

        @Override
        public boolean isHeaderPosition(int position) {
            return getItemViewType(position) == 3;
        }

        @Override
        public void onHeaderPinned(View header) {
            ViewCompat.setElevation(header, 10);
            scrollTabs();
        }

        @Override
        public void onHeaderUnpinned(View header) {
            ViewCompat.setElevation(header, 0);
            scrollTabs();
        }

        @Override
        public void onBindViewHolder(ContentViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject info = contentItems.get(position);
            if (type == 3) {
                TabViewHolder vh = (TabViewHolder) holder;
                // Each bind gives the tab strip a new horizontal layout manager and the current
                // tabAdapter, which itself records the strip in attachedRecyclers.
                LinearLayoutManager layoutManager1 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                vh.tabRecycler.setLayoutManager(layoutManager1);
                vh.tabRecycler.setAdapter(tabAdapter);
                vh.tabRecycler.scrollToPosition(tabIndex);
                if (tabs.size() > tabIndex) {
                    JSONObject obj = tabs.get(tabIndex);
                    String value1 = obj.optString("field1");
                    String value2 = obj.optString("field2");
                    String value3 = obj.optString("field3");
                    String value4 = obj.optString("field4");

                    vh.value3Layout.setVisibility(View.VISIBLE);
                    vh.value4Layout.setVisibility(View.VISIBLE);
                    // Tabs with empty field3 or field4 titles hide those columns, leaving two or
                    // three columns.
                    if (value3.length() < 1) {
                        vh.value3Layout.setVisibility(View.GONE);
                    }
                    if (value4.length() < 1) {
                        vh.value4Layout.setVisibility(View.GONE);
                    }

                    vh.value1Text.setText(value1);
                    vh.value2Text.setText(value2);
                    vh.value3Text.setText(value3);
                    vh.value4Text.setText(value4);

                    vh.value1Icon.setVisibility(View.GONE);
                    vh.value2Icon.setVisibility(View.GONE);
                    vh.value3Icon.setVisibility(View.GONE);
                    vh.value4Icon.setVisibility(View.GONE);
                    // Only the sorted column shows an icon; ascending true uses the down icon,
                    // false the up icon.
                    int tabIcon = ascending ? R.drawable.icon_menu_down_grey2 : R.drawable.icon_menu_up_grey;
                    switch (sortType) {
                        case 1:
                            vh.value1Icon.setVisibility(View.VISIBLE);
                            vh.value1Icon.setImageResource(tabIcon);
                            break;
                        case 2:
                            vh.value2Icon.setVisibility(View.VISIBLE);
                            vh.value2Icon.setImageResource(tabIcon);
                            break;
                        case 3:
                            vh.value3Icon.setVisibility(View.VISIBLE);
                            vh.value3Icon.setImageResource(tabIcon);
                            break;
                        case 4:
                            vh.value4Icon.setVisibility(View.VISIBLE);
                            vh.value4Icon.setImageResource(tabIcon);
                            break;
                    }
                }
            } else {
                if (type == 2) {
                    // The chart is set up and redrawn from paraArray on every bind of this row.
                    ChartViewHolder vh = (ChartViewHolder) holder;
                    configureChart(vh.chart);
                    drawLineChart(paraArray, vh.chart);
                } else {
                    // Value list row: a vertical list backed by barAdapter, with a no data text
                    // shown when the tab has no rows.
                    BarViewHolder vh = (BarViewHolder) holder;
                    LinearLayoutManager layoutManager1 = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                    vh.barRecycler.setLayoutManager(layoutManager1);
                    vh.barRecycler.setAdapter(barAdapter);
                    if (tabValues.size() > 0) {
                        vh.noDataText.setVisibility(View.GONE);
                    } else {
                        vh.noDataText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 3) {
                View itemView = inflater.inflate(R.layout.models_statistic_tab_item, parent, false);
                return new TabViewHolder(itemView);
            } else {
                if (viewType == 2) {
                    View itemView = inflater.inflate(R.layout.models_statistic_statistic_item, parent, false);
                    return new ChartViewHolder(itemView);
                } else {
                    View itemView = inflater.inflate(R.layout.models_statistic_list_item, parent, false);
                    return new BarViewHolder(itemView);
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(ContentViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null
                    && lp instanceof StaggeredGridLayoutManager.LayoutParams
                    && isHeaderPosition(holder.getLayoutPosition())) {
                StaggeredGridLayoutManager.LayoutParams p =
                        (StaggeredGridLayoutManager.LayoutParams) lp;
                p.setFullSpan(true);
            }
        }

        @Override
        public int getItemCount() {
            return contentItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject info = contentItems.get(position);
            return info.optInt("type");
        }

        /**
         * Holds the tab strip and the four column titles; clicking a title sorts on that column
         * through sortValues.
         */
        class TabViewHolder extends ContentViewHolder {
            RecyclerView tabRecycler;
            AlleTextView value1Text;
            AlleTextView value2Text;
            AlleTextView value3Text;
            AlleTextView value4Text;
            ImageView value1Icon;
            ImageView value2Icon;
            ImageView value3Icon;
            ImageView value4Icon;
            LinearLayout value1Layout, value2Layout, value3Layout, value4Layout, layout;

            TabViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                tabRecycler = itemView.findViewById(R.id.tabRecyclerView);
                value1Text = itemView.findViewById(R.id.value1Text);
                value2Text = itemView.findViewById(R.id.value2Text);
                value3Text = itemView.findViewById(R.id.value3Text);
                value4Text = itemView.findViewById(R.id.value4Text);
                value1Icon = itemView.findViewById(R.id.value1Icon);
                value2Icon = itemView.findViewById(R.id.value2Icon);
                value3Icon = itemView.findViewById(R.id.value3Icon);
                value4Icon = itemView.findViewById(R.id.value4Icon);
                value1Layout = itemView.findViewById(R.id.value1Layout);
                value2Layout = itemView.findViewById(R.id.value2Layout);
                value3Layout = itemView.findViewById(R.id.value3Layout);
                value4Layout = itemView.findViewById(R.id.value4Layout);
                // Column number 1 to 4 passed here is the sortType that picks the value key in the
                // comparator.
                value1Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortValues(1);
                    }
                });
                value2Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortValues(2);
                    }
                });
                value3Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortValues(3);
                    }
                });
                value4Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortValues(4);
                    }
                });
            }
        }

        /**
         * Holds the line chart view of the chart row.
         */
        class ChartViewHolder extends ContentViewHolder {
            LineChart chart;

            ChartViewHolder(View itemView) {
                super(itemView);
                chart = itemView.findViewById(R.id.chart1);
            }
        }

        /**
         * Holds the value list and its no data text.
         */
        class BarViewHolder extends ContentViewHolder {
            RecyclerView barRecycler;
            AlleTextView noDataText;

            BarViewHolder(View itemView) {
                super(itemView);
                barRecycler = itemView.findViewById(R.id.barRecyclerView);
                noDataText = itemView.findViewById(R.id.nodataText);
            }
        }

        class ContentViewHolder extends RecyclerView.ViewHolder {
            public ContentViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Tab strip adapter that lays out tab names with an equal minimum width and selects a tab on
     * click. It reads tabs and tabIndex from the activity.
     */
    public class TabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final int itemCount;
        private final int tabWidth;
        private int itemWidth;

        /**
         * tabWidth comes from getScreenWidth, and count is never 0 because applyStatisticData
         * clamps it. A single tab takes the full width.
         */
        TabAdapter(Context context, int count) {
            this.context = context;
            tabWidth = session.getScreenWidth();
            itemCount = tabs.size();
            itemWidth = tabWidth / count;
            if (itemCount == 1) {
                itemWidth = tabWidth;
            }
        }

        @Override
        public int getItemCount() {
            // Reads the live tabs list rather than the count saved in the constructor.
            return tabs.size();
        }

        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            attachedRecyclers.add(recyclerView);
        }

        @SuppressLint("ResourceType")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TabItemHolder vh = (TabItemHolder) holder;
            JSONObject info = tabs.get(position);
            vh.titleText.setText(info.optString("tab_name"));

            // Minimum width only, so a long tab name can still make its tab wider than itemWidth.
            vh.layout.setMinimumWidth(itemWidth);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            vh.titleText.setLayoutParams(layoutParams1);
            vh.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The selected state marks the tab at tabIndex; selectTab refreshes this adapter so
            // the mark moves.
            vh.titleText.setSelected(tabIndex == position);

            // The bound position is captured, so a click selects the tab shown at bind time.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(position);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item2, parent, false);
            return new TabAdapter.TabItemHolder(itemView);
        }

        class TabItemHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView titleText;
            LinearLayout layout;

            TabItemHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
            }
        }
    }

    /**
     * Sets touch, drag and pinch zoom, a marker view for tapped points, and hides the description
     * and legend. Value selection is routed to this activity's listener methods, which do nothing.
     */
    private void configureChart(LineChart chart) {
        chart.setNoDataText("沒有數據資料");
        chart.getDescription().setEnabled(false);

        chart.setTouchEnabled(true);

        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);

        MarkerView mv = new ChartMarkerView(this, R.layout.custom_marker_view);
        mv.setChartView(chart);
        chart.setMarker(mv);

        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);

        chart.getLegend().setEnabled(false);
    }

    /**
     * Builds chart entries from the points, with the x position being the point's index and the
     * label its "key". It rounds the y axis range to hundreds and either updates the chart's first
     * data set or creates a new one.
     */
    private void drawLineChart(JSONArray values, LineChart chart) {
        // With no points the chart is left as it was.
        if (values.length() < 1) {
            return;
        }

        // labels are looked up by entry index, so they must belong to the current data only
        xLabels.clear();
        ArrayList<Entry> yVals = new ArrayList<>();
        // max starts at 0, so the top of the axis is never below 100; min starts at the largest
        // int so the first value replaces it.
        int max = 0, min = Integer.MAX_VALUE;
        for (int index = 0; index < values.length(); index++) {
            try {
                JSONObject info = values.getJSONObject(index);
                int value = info.optInt("value");
                String key = info.optString("key");
                xLabels.add(key);
                if (value > max) {
                    max = value;
                }
                if (value < min) {
                    min = value;
                }
                yVals.add(new Entry(index, value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Integer division rounds to hundreds: a max of 234 gives 300, and a max of exactly 300
        // gives 400, so the top stays above the highest point. A min of 157 gives 100.
        max = 100 * (max / 100 + 1);
        min = 100 * (min / 100);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1f);

        // Turns the x position back into its label; positions outside the label list show as empty
        // text.
        xAxis.setValueFormatter(new FloatValueFormatter() {
            @Override
            public String formatFloat(float value) {
                if (value >= 0 && value < xLabels.size()) {
                    return xLabels.get((int) value);
                }
                return "";
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMaximum(max);
        leftAxis.setAxisMinimum(min);
        leftAxis.setTextColor(Color.WHITE);

        LineDataSet set1;
        // When the chart already holds data, only the points are replaced; line and circle colors
        // stay as they were first set.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            set1.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // Line and circle color follow trendSymbol at creation: white for zero, one color for
            // positive and another for negative.
            set1 = new LineDataSet(yVals, "DataSet 1");
            if (trendSymbol == 0) {
                set1.setColor(Color.WHITE);
                set1.setCircleColor(Color.WHITE);
            } else {
                if (trendSymbol > 0) {
                    set1.setColor(Color.parseColor("#e8603c"));
                    set1.setCircleColor(Color.parseColor("#e8603c"));
                } else {
                    set1.setColor(Color.parseColor("#3bff00"));
                    set1.setCircleColor(Color.parseColor("#3bff00"));
                }
            }
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setDrawValues(false);
            set1.setFormLineWidth(1f);

            set1.setFormSize(15.f);
            set1.setValueTextSize(9f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            chart.setData(data);
        }
    }

    /**
     * Looks up the header and list views from models_statistic; the other methods expect these
     * fields to be set.
     */
    private void bindViews() {
        contentRecycler = findViewById(R.id.recyclerView);
        backButton = findViewById(R.id.doBack);
        leftIcon = findViewById(R.id.leftIcon);
        rightIcon = findViewById(R.id.rightIcon);
        titleText = findViewById(R.id.titleText);
        colorBar = findViewById(R.id.colorBar);
        countText = findViewById(R.id.countText);
        countUnitText = findViewById(R.id.countUnitText);
        iconText = findViewById(R.id.iconText);
        percentText = findViewById(R.id.percentText);
        rightSwitchButton = findViewById(R.id.rightSwitchBtn);
        leftSwitchButton = findViewById(R.id.leftSwitchBtn);
        dateText = findViewById(R.id.dateText);
    }

    /**
     * Reads the query id, date and group JSON, loads the group's items, then loads the statistic.
     * A missing query id gives 0.
     */
    private void readIntent() {
        int queryId = getIntent().getIntExtra("query_id", 0);
        date = getIntent().getStringExtra("date");
        String groupDataJson = getIntent().getStringExtra("groupData");
        try {
            groupData = new JSONObject(groupDataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // queryItems must be filled before loadStatistic, which searches them for the query id.
        parseGroupData();
        loadStatistic(queryId);
        // The date label is set only when a date was passed: the formatted date followed by its
        // weekday label.
        if (date != null) {
            String dayString = DateTools.formatWithPattern(date, false, "33").concat(DateTools.weekdayLabel(date));
            dateText.setText(dayString);
        }
    }

    /**
     * Takes the "items" array as queryItems, or an empty array when the group has none.
     */
    private void parseGroupData() {
        try {
            groupData.optString("showtype");
            queryItems = groupData.has("items") ? groupData.getJSONArray("items") : new JSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests line chart data for the current statistic and date; the reply comes back through
     * onSuccess or onFailure.
     */
    private void requestLineChart() {
        // at most five line chart requests per activity
        if (++loadCount > 5) {
            return;
        }

        try {
            JSONObject para = new JSONObject();
            para.put("type", "linechart");
            para.put("query_id", statisticInfo.optInt("query_id"));
            para.put("date", date);
            // county and schno are sent only when session is not initialized, and each one only
            // when its HomePageNewActivity flag is set.
            if (!session.initialized) {
                if (HomePageNewActivity.isTestSchool) {
                    para.put("county", userInfo.getCountry());
                }
                if (HomePageNewActivity.hasSchoolRecord) {
                    para.put("schno", userInfo.getSchno());
                }
            }

            // The name "linechart" is the case onSuccess handles.
            BigdataApi api = new BigdataApi(this);
            api.fetchDataProcess("linechart", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
