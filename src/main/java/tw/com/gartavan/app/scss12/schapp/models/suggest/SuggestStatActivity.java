/*
 * Shows per-semester statistics of suggestions in two views: a stacked horizontal bar chart and a
 * table with fixed headers. On start, init builds the toolbar and tabs, binds the views, fills the
 * semester and grouping filters from SemesterCache, and then sends two requests. Both requests
 * read the shared selectedSemester and semesters fields; only requestStatistics also reads
 * showType. onSuccess routes each API reply by its name, either to the chart renderer or to the
 * table renderer. The tab callback only switches which of the two already-filled layouts is
 * visible.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.api.SuggestApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.FloatValueFormatter;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.SemesterCache;
import files.FilePicker;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.model.PersonRecord2;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Acts as its own API callback, tab listener and toolbar action listener, so every reply and every
 * tab switch arrives back in this activity.
 */
public class SuggestStatActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * The simple class name, taken as the text after the last dot; with no dot, lastIndexOf gives
     * -1 and the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp sessionManager;
    private AccountData accountData;
    private LayoutInflater inflater;
    private TagListFragment tabFragment;
    private LinearLayout semesterBtn;
    private AlleTextView semesterText, countText;
    private TagFlowLayout tagFlowLayout;
    /**
     * The two grouping chips, each a JSONObject with name, type and an optional selected flag; the
     * chip adapter reads and mutates these same objects.
     */
    private final ArrayList<JSONObject> typeItems = new ArrayList<>();
    private FilePicker filePicker;
    private ImageTools imageLoader;
    /**
     * Built in the same order as semesters, so a dialog index or selectedSemester refers to the
     * same term in both lists.
     */
    private final ArrayList<String> semesterLabels = new ArrayList<>();
    private List<PersonRecord2> semesters;
    /**
     * Index into semesters and semesterLabels; it starts at the first cached term and changes only
     * from the semester dialog.
     */
    private int selectedSemester = 0;
    /**
     * Set to "class" by the first chip's initializer and replaced by the type of whichever chip is
     * tapped; it is sent as the showType of the chart request.
     */
    private String showType;

    private NestedScrollView statLayout;
    private LinearLayout tableLayout;
    private HorizontalBarChart barChart;

    /**
     * Builds 100 colors by cycling through five fixed colors, so index i gets the color at i % 5;
     * for example, entries 0, 5 and 10 share one color.
     */
    private int[] createPalette() {
        int[] colors = new int[100];
        for (int i = 0; i < colors.length; i++) {
            switch (i % 5) {
                case 0:
                    colors[i] = Color.parseColor("#5898ff");
                    break;
                case 1:
                    colors[i] = Color.parseColor("#9dc6ff");
                    break;
                case 2:
                    colors[i] = Color.parseColor("#b49dff");
                    break;
                case 3:
                    colors[i] = Color.parseColor("#9de5ff");
                    break;
                case 4:
                    colors[i] = Color.parseColor("#44bbf0");
                    break;
            }
        }
        return colors;
    }

    /**
     * Repeats the 100-entry palette to fill size slots, so for size below 100, slot i has the same
     * color as the legend entry built with createPalette()[i].
     */
    private int[] createColors(int size) {
        int[] colors = new int[size];
        int[] palette = createPalette();

        for (int i = 0; i < size; i++) {
            colors[i] = palette[i % palette.length];
        }
        return colors;
    }

    /**
     * Must run after findViews, because it writes to semesterText and tagFlowLayout, and before
     * any request, because the requests index semesters.
     */
    private void setupFilters() {
        semesters = SemesterCache.getInstance(SuggestStatActivity.this).getAll();

        for (int i = 0; i < semesters.size(); i++) {
            PersonRecord2 pr = semesters.get(i);
            // The sesem field holds the term code. "1" is shown as the first term, and any other
            // value as the second. A null sesem throws here.
            String name = String.format("%s(%s)", pr.getSeyear(), pr.getSesem().equals("1") ? "上" : "下");
            semesterLabels.add(name);
        }

        // With selectedSemester at 0, this needs at least one cached semester; an empty cache
        // makes get(0) throw.
        String name = semesterLabels.get(selectedSemester);
        semesterText.setText(name);

        // The double-brace initializer makes an anonymous JSONObject subclass whose block runs at
        // construction, so showType is already "class" before the first request.
        typeItems.add(new JSONObject() {{
            try {
                put("name", "班級");
                // Special mode only relabels the first chip; its type stays "class".
                if (SuggestListActivity.isSpecialMode) {
                    put("name", "校別");
                }
                put("type", "class");
                put("selected", true);
                showType = "class";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }});
        // No selected key is set here, so optBoolean in getView reports false for this chip until
        // it is tapped.
        typeItems.add(new JSONObject() {{
            try {
                put("name", "類別");
                put("type", "suggest");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }});

        // The adapter holds the same typeItems list, so changing the JSON flags and calling
        // notifyDataChanged redraws the chips from getView.
        tagFlowLayout.setAdapter(new TagAdapter<JSONObject>(typeItems) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                JSONObject jsonObject = typeItems.get(position);
                try {
                    // Clears every flag first, so at most one chip is marked at a time.
                    for (int i = 0; i < typeItems.size(); i++) {
                        typeItems.get(i).put("selected", false);
                    }
                    // The flag was just cleared, so has() is true and getBoolean is false, and the
                    // expression becomes !(true && false) = true; a tapped chip always ends up
                    // selected, even if it was selected already.
                    jsonObject.put("selected", !(jsonObject.has("selected") && jsonObject.getBoolean("selected")));
                    notifyDataChanged();

                    showType = jsonObject.optString("type");
                    // Only the chart request is repeated; the table request always uses "class"
                    // and does not depend on the chip.
                    requestStatistics();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @NonNull
            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.models_suggest_qa_list_type_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView icon = view.findViewById(R.id.icon);
                AlleTextView titleText = view.findViewById(R.id.titleText);

                JSONObject jsonObject = typeItems.get(position);
                String name = jsonObject.optString("name");
                // optBoolean gives false when the key is absent, which is the unselected style.
                Boolean selected = jsonObject.optBoolean("selected");
                titleText.setText(name);
                if (selected) {
                    layout.setBackgroundResource(R.drawable.pub_bg_white_selected_green2);
                    icon.setVisibility(View.VISIBLE);
                    titleText.setTextColor(Color.parseColor("#19ad80"));
                    // The text view's input type is switched along with its colors:
                    // TYPE_CLASS_TEXT when selected and TYPE_NULL otherwise.
                    titleText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    layout.setBackgroundResource(R.drawable.pub_bg_white_selected_white);
                    icon.setVisibility(View.GONE);
                    titleText.setTextColor(Color.parseColor("#868686"));
                    titleText.setInputType(InputType.TYPE_NULL);
                }
                return view;
            }
        });
    }

    /**
     * The order matters: views are found before the semester button and filters are bound, filters
     * fill semesters and showType before the requests read them, and setupChart styles the chart
     * before a reply can render into it.
     */
    private void init() {
        accountData = AccountRepository.getInstance(SuggestStatActivity.this).getAccount();
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        imageLoader = new ImageTools(this);

        // Adds or replaces the toolbar fragment in modeltopLayout. The second argument is passed
        // to ToolbarFragment.newInstance as its back view type.
        setupTopFragment("意見受理", 1);
        setupTabs();
        findViews();
        bindSemesterButton();
        setupFilters();

        setupChart();
        requestStatistics();
        requestClassStatistics();
    }

    /**
     * Builds one stacked bar per list item that has a non-empty data array. Each stack segment is
     * the count of one distinct data name, and the names, in order of first appearance, become a
     * custom legend.
     */
    private void renderBarChart(JSONArray list, JSONObject extra) throws JSONException {
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        // LinkedHashMap keeps the order in which names are first seen and drops repeats, so the
        // position of each name in labelNames is its fixed stack slot and color index.
        LinkedHashMap<String, String> legendMap = new LinkedHashMap<>();
        for (int l = 0; l < list.length(); l++) {
            JSONObject item = list.getJSONObject(l);
            JSONArray chartData = item.optJSONArray("data");
            // optJSONArray returns null when "data" is missing or is not an array, so an item
            // without it is skipped here. Empty arrays are skipped, so their names never reach the
            // legend.
            if (chartData != null && chartData.length() > 0) {
                for (int i = 0; i < chartData.length(); i++) {
                    JSONObject chartItem = chartData.getJSONObject(i);
                    String chartName = chartItem.optString("name");
                    legendMap.put(chartName, chartName);
                }
            }
        }
        AppLog.log(tag, "legendMap = " + legendMap);

        ArrayList<String> labelName = new ArrayList<>(legendMap.values());
        final ArrayList<String> labelNames = new ArrayList<String>(labelName);

        List<LegendEntry> customEntries = new ArrayList<>();
        for (int i = 0; i < labelNames.size(); i++) {
            LegendEntry entry = new LegendEntry();
            // Uses palette position i, the same color the data set gets for stack slot i from
            // createColors, so legend swatches match the segments.
            entry.formColor = createPalette()[i];
            entry.label = labelNames.get(i);
            customEntries.add(entry);
        }
        barChart.getLegend().setCustom(customEntries);

        int index = 0;
        // Walks the items from last to first, so the last item with data gets x = 0. Labels and
        // entries are added together and only for items with data, so labels.get(x) names bar x;
        // for items [A(no data), B, C], C is x = 0 and B is x = 1.
        for (int l = list.length() - 1; l >= 0; l--) {
            JSONObject item = list.getJSONObject(l);
            String title = item.optString("title");
            JSONArray chartData = item.optJSONArray("data");
            if (chartData != null && chartData.length() > 0) {
                labels.add(title);
                // One value per legend name; a name missing from this item stays 0, so every bar
                // has the same number of segments in the same order.
                float[] values = new float[labelNames.size()];
                for (int i = 0; i < chartData.length(); i++) {
                    JSONObject chartItem = chartData.getJSONObject(i);
                    String chartName = chartItem.optString("name");
                    // Finds the slot for this name; if an item repeats a name, the later count
                    // overwrites the earlier one.
                    for (int k = 0; k < labelNames.size(); k++) {
                        if (labelNames.get(k).equals(chartName)) {
                            values[k] = chartItem.optInt("count");
                            break;
                        }
                    }
                }
                // A BarEntry built with a float array is drawn as one stacked bar at position
                // index.
                entries.add(new BarEntry(index++
                        , values));
            }
        }

        // Gives each bar 200 pixels of minimum height; three labelled items ask for 600.
        barChart.setMinimumHeight(labels.size() * 200);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(labels.size());
        xAxis.setTextSize(14f);

        xAxis.setValueFormatter(new FloatValueFormatter() {
            @Override
            public String formatFloat(float value) {
                int index = (int) value;

                // Axis positions outside 0 to labels.size() - 1 get an empty label instead of
                // failing in labels.get; with 2 labels, a value of 2.0 returns "".
                if (!(value >= 0f && value < labels.size())) {
                    return "";
                }
                String label = labels.get(index);
                return label;
            }
        });


        BarDataSet set = new BarDataSet(entries, "");
        // One color per stack slot, taken from the palette in slot order.
        set.setColors(createColors(labelNames.size()));

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);


        BarData data = new BarData(dataSets);
        data.setHighlightEnabled(false);
        data.setDrawValues(false);

        barChart.setData(data);
        // getBarData only returns data after setData, so the bar width has to be set after it.
        barChart.getBarData().setBarWidth(0.25f);
        barChart.invalidate();
    }

    /**
     * Fills the fixed-header table: column headers are the type_list names from extra, row titles
     * are each item's title, and each cell is that item's count for that header name, or 0.
     */
    private void renderTable(JSONArray list, JSONObject extra) throws JSONException {
        JSONArray typeList = extra.optJSONArray("type_list");

        // Stays empty when extra has no type_list array, and then each row has zero cells.
        String[] headers = new String[0];
        String[] columns = new String[list.length()];
        List<String[]> datas = new ArrayList<>();

        if (typeList != null) {
            headers = new String[typeList.length()];
            for (int t = 0; t < typeList.length(); t++) {
                JSONObject typeItem = typeList.getJSONObject(t);
                String typeName = typeItem.optString("name");
                headers[t] = typeName;
            }
        }

        // Makes one row for every item, even one without data, so columns and datas have the same
        // length as list, as the adapter's row count and first column expect.
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            columns[i] = item.optString("title");

            JSONArray chartData = item.optJSONArray("data");

            // Cells follow header order, using the first data entry whose name matches; for
            // headers [X, Y] and data [{name: Y, count: 3}], the row is ["0", "3"].
            String[] chartValues = new String[headers.length];
            for (int h = 0; h < headers.length; h++) {
                String headerName = headers[h];
                int value = 0;
                if (chartData != null) {
                    for (int c = 0; c < chartData.length(); c++) {
                        JSONObject chartItem = chartData.getJSONObject(c);
                        String chartName = chartItem.optString("name");
                        if (chartName.equals(headerName)) {
                            value = chartItem.optInt("count");
                            break;
                        }
                    }
                }
                chartValues[h] = String.valueOf(value);
            }
            datas.add(chartValues);
        }
        // Each reply builds a new adapter and sets it on the table, replacing what was shown
        // before.
        TableFixHeaders table = (TableFixHeaders) findViewById(R.id.table);
        final StatTableAdapter adapter = new StatTableAdapter(this, headers, columns, datas);
        table.setAdapter(adapter);
    }

    /**
     * Chart replies are passed straight to the bar chart renderer.
     */
    private void renderSuggest(JSONArray list, JSONObject extra) throws JSONException {

        renderBarChart(list, extra);
    }


    private void findViews() {

        semesterBtn = (LinearLayout) findViewById(R.id.semBtn);
        semesterText = (AlleTextView) findViewById(R.id.semText);
        countText = (AlleTextView) findViewById(R.id.countText);
        tagFlowLayout = (TagFlowLayout) findViewById(R.id.flowLayout);
        statLayout = findViewById(R.id.statLayout);
        barChart = (HorizontalBarChart) findViewById(R.id.chart1);

        tableLayout = findViewById(R.id.tableLayout);

    }

    /**
     * The dialog lists semesterLabels, so the tapped index "which" is also the matching index in
     * semesters.
     */
    private void bindSemesterButton() {
        semesterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(SuggestStatActivity.this)
                        .setTitle("請選擇")
                        .setItems(semesterLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String name = semesterLabels.get(which);
                                semesterText.setText(name);
                                selectedSemester = which;

                                // Re-sends both requests, so the chart and the table each refresh
                                // for the new term.
                                requestStatistics();
                                requestClassStatistics();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    /**
     * If the container already holds a fragment, such as one the FragmentManager restored, it is
     * replaced; otherwise the tab fragment is added. Either way the tabs start at index 0, which
     * is the chart.
     */
    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltabLayout);
        if (fragment == null) {
            tabFragment = TagListFragment.newInstance(createTabTags(), 0);
            ft.add(R.id.modeltabLayout, tabFragment);
            ft.commit();
        } else {
            tabFragment = TagListFragment.newInstance(createTabTags(), 0);
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commit();
        }
    }

    private void setupTopFragment(String toolbarLabel, int backViewType) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        ToolbarFragment toolbarFragment = ToolbarFragment.newInstance(toolbarLabel, backViewType);
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, toolbarFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, toolbarFragment);
            ft.commit();
        }
    }

    /**
     * Only styles the chart. The left value axis starts at 0, the right axis is hidden, and the
     * legend sits below the chart on the left, drawn outside it.
     */
    private void setupChart() {
        barChart = (HorizontalBarChart) findViewById(R.id.chart1);

        Description description = barChart.getDescription();
        description.setEnabled(false);

        barChart.setPinchZoom(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(false);
        barChart.setHighlightFullBarEnabled(false);
        barChart.setClickable(false);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend legend = barChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        legend.setFormSize(8f);
        legend.setFormToTextSpace(4f);
        legend.setXEntrySpace(6f);
    }

    /**
     * Builds the two tab entries, chart then table, as objects with a tagName key; their positions
     * match the checks in onTagSelected.
     */
    private JSONArray createTabTags() {
        JSONArray tagList = new JSONArray();
        String[] defaultTags = new String[]{
                "圖表",
                "表格"
        };
        for (int i = 0; i < defaultTags.length; i++) {

            String title = defaultTags[i];

            JSONObject item = new JSONObject();
            try {
                item.put("tagName", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagList.put(item);
        }

        return tagList;
    }

    /**
     * Called from the back key handler and also as a toolbar callback; it closes the activity.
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
     * An inner class, so it can use the activity's tag field and getLayoutInflater. Row -1 is the
     * header row and column -1 is the title column; other positions index headers, columns and
     * list.
     */
    public class StatTableAdapter extends BaseTableAdapter {

        private final float density;
        private final String[] headers;
        private final List<String[]> list;
        private final String[] columns;

        /**
         * The arrays and list are kept as passed in, and the constructor only logs their contents.
         */
        public StatTableAdapter(Context ctx, String[] headers, String[] columns, List<String[]> list) {
            this.density = ctx.getResources().getDisplayMetrics().density;
            this.headers = headers;
            this.columns = columns;
            this.list = list;
            AppLog.log(tag, "headers");
            for (String h : headers) {
                AppLog.log(tag, "h = " + h);
            }
            AppLog.log(tag, "columns");
            for (String h : columns) {
                AppLog.log(tag, "h = " + h);
            }
            AppLog.log(tag, "list = " + list);
        }

        @Override
        public int getViewTypeCount() {
            // Four cell kinds: the corner, header cells, row-title cells and body cells, matching
            // the values 0 to 3 from getItemViewType.
            return 3 + 1;
        }

        @Override
        public int getItemViewType(int row, int column) {
            if (row == -1 && column == -1) {
                return 0;
            } else if (row == -1) {  // 首列
                return 1;
            } else if (column == -1) {  //標題列
                return 2;
            } else {    //內容
                return 3;
            }
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            View view;
            switch (getItemViewType(row, column)) {
                case 0:
                    view = newCornerCell(row, column, convertView, parent);
                    break;
                case 1:
                    view = newHeaderCell(row, column, convertView, parent);
                    break;
                case 2:
                    view = newFirstColumnCell(row, column, convertView, parent);
                    break;
                case 3:
                    view = newBodyCell(row, column, convertView, parent);
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return view;
        }

        @Override
        public int getRowCount() {
            return list.size();
        }

        @Override
        public int getColumnCount() {
            return headers.length;
        }

        @Override
        public int getHeight(int row) {
            // Heights in dp turned into pixels: 35 for the header row and 45 for data rows; at
            // density 2 these are 70 and 90.
            int height = (row == -1 ? 35 : 45);
            return Math.round(height * density);
        }

        @Override
        public int getWidth(int column) {
            // The title column is 100 dp wide and each data column 60 dp, scaled by density the
            // same way.
            float px = (column == -1 ? 100 : 60);
            return Math.round(px * density);
        }

        /**
         * The corner cell shows no data, so a recycled view is returned unchanged.
         */
        private View newCornerCell(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_table_header_first, parent, false);
            }
            return convertView;
        }

        /**
         * A view is inflated only when none is recycled, but the text is set every time, because a
         * reused cell still shows its old header.
         */
        private View newHeaderCell(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_table_header, parent, false);
            }
            AlleTextView textview = (AlleTextView) convertView.findViewById(android.R.id.text1);
            textview.setText(headers[column]);
            return convertView;
        }

        private View newFirstColumnCell(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }
            AlleTextView textview = (AlleTextView) convertView.findViewById(android.R.id.text1);
            textview.setText(columns[row]);
            return convertView;
        }

        /**
         * Reads the string built in renderTable for this row and header position.
         */
        private View newBodyCell(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_table, parent, false);
            }
            AlleTextView textview = (AlleTextView) convertView.findViewById(android.R.id.text1);
            textview.setText(list.get(row)[column]);
            return convertView;
        }
    }

    /**
     * Position 0 shows the chart's scroll layout and any other position shows the table; both are
     * filled in the background whatever tab is visible.
     */
    @Override
    public void onTagSelected(int position) {
        if (position == 0) {
            statLayout.setVisibility(View.VISIBLE);
            tableLayout.setVisibility(View.GONE);

        } else {
            statLayout.setVisibility(View.GONE);
            tableLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers with SchoolApp and sets the layout before init, because init looks up views from
     * this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = SchoolApp.getInstance();

        sessionManager.registerActivity(this);
        setContentView(R.layout.models_suggest_stat);
        init();
    }

    /**
     * Requests table data for the selected term. showType is always "class" here, whatever chip is
     * selected, and the reply is expected to come back as "getStatistics".
     */
    protected void requestClassStatistics() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getStatistics");

            // Both requests index semesters with selectedSemester, so setupFilters must have
            // filled the list first.
            PersonRecord2 sem = semesters.get(selectedSemester);
            para.put("seyear", sem.getSeyear());
            para.put("sesem", sem.getSesem());
            String start = sem.getSemStart();
            String end = sem.getSemEnd();

            // Passes the term's start date shifted by -30 and its end date shifted by +30 through
            // DateTools.addDays, giving a window wider than the term.
            start = DateTools.addDays(start, -30);
            end = DateTools.addDays(end, 30);
            para.put("sdate", start);
            para.put("edate", end);

            para.put("showType", "class");

            // Any failure while building the parameters or sending the request is only printed, so
            // no request goes out and the views keep their earlier contents.
            new SuggestApi(this).selectSuggest("getStatistics",
                    sessionManager.getTargetUrlBase(),
                    para,
                    sessionManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests chart data for the selected term grouped by the current showType; onSuccess renders
     * the reply under the name "getSuggest".
     */
    protected void requestStatistics() {
        try {
            JSONObject para = new JSONObject();


            para.put("method", "getStatistics");

            PersonRecord2 sem = semesters.get(selectedSemester);
            para.put("seyear", sem.getSeyear());
            para.put("sesem", sem.getSesem());
            String start = sem.getSemStart();
            String end = sem.getSemEnd();

            start = DateTools.addDays(start, -30);
            end = DateTools.addDays(end, 30);
            para.put("sdate", start);
            para.put("edate", end);

            para.put("showType", showType);

            new SuggestApi(this).getSuggest(
                    sessionManager.getTargetUrlBase(),
                    para,
                    sessionManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server's message or a generic error in a dialog.
     */
    @Override
    public void onFailure(JSONObject extra, String apiName) {
        try {
            String message = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon; for "E1:Bad input" the dialog shows "Bad
            // input", and with no colon indexOf is -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否觸發按鍵為back鍵
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs both payloads, then sends each reply to the renderer for its API name; other names are
     * ignored.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        AppLog.log(tag, "ApiName = " + apiName + " extra = " + extra);
        switch (apiName) {
            case "getSuggest":
                renderSuggest(para, extra);
                break;
            case "getStatistics":
                renderTable(para, extra);
                break;
        }
    }

}
