/*
 * Shows statistic metrics for one selected group as a two-column staggered grid, optionally split
 * under collapsible headers. onCreateView binds views and the adapter, requests the group list
 * through BigdataApi and shows the date bar; results enter through the public setGroups and
 * onBigdataLoaded. setGroups leads to loadGroup, which builds queryIndexMap, draws the list from
 * BigDataCache and requests fresh metrics. onBigdataLoaded merges fresh metrics through
 * updateItems. The methods share groups, selectedIndex, date, queryIndexMap and displayItems, and
 * loadGroup must run before updateItems because updateItems reads queryIndexMap.
 */
package app.statistics;

import android.app.AlertDialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.api.BigdataApi;

import app.callback.ApiCallback;

import app.data.AccountRepository;
import app.data.BigDataCache;

import app.model.AccountData;
import app.model.SemesterSummary;

import app.core.DateBarFragment;
import app.core.SchoolApp;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.statistic.Statistic2Activity;
import tw.com.gartavan.app.scss12.schapp.models.statistic.StatisticSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StatisticFragment extends Fragment {

    private Context context;
    private AppCompatActivity activity;
    private AccountData accountData;
    private LinearLayout contentLayout;
    private RecyclerView recyclerView;
    private StatisticAdapter adapter;
    /**
     * Flat list the adapter renders, holding header objects (isHeader true) and metric objects;
     * updateItems replaces it as a whole.
     */
    private List<JSONObject> displayItems = new ArrayList<>();
    /**
     * Current date key, used both to read and write BigDataCache and as the date sent in every
     * metric request and in the action name.
     */
    private String date = DateTools.currentTimestamp(8);
    /**
     * Maps each query_id of the selected group to its position in the group's items; membership
     * filters which cached metrics are shown and the value orders them.
     */
    private HashMap<Integer, Integer> queryIndexMap;
    /**
     * Index into groups of the group on screen; setGroups resets it to 0 when it falls out of
     * range.
     */
    private int selectedIndex = 0;
    private JSONArray groups = new JSONArray();
    /**
     * Parallel to groups, one group_name per entry, used as the choices of the group dialog.
     */
    private String[] groupNames = new String[]{};
    private AlleTextView groupNameText;
    private ImageView settingButton;
    private LinearLayout groupButton;

    /**
     * Two view types come from displayItems: 1 for header rows and 0 for metric cards, each with
     * its own layout and holder.
     */
    public class StatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public StatisticAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = displayItems.get(position);
            // isHeader is set on every object by updateItems, so a missing flag means a metric
            // card.
            if (item.optBoolean("isHeader")) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int viewType = getItemViewType(position);

            JSONObject item = displayItems.get(position);
            boolean show = item.optBoolean("show");
            if (viewType == 1) {
                HeaderViewHolder header_holder = (HeaderViewHolder) holder;

                if (show) {
                    header_holder.chevronIcon.setImageResource(R.drawable.icon_menu_down_grey2);
                } else {
                    header_holder.chevronIcon.setImageResource(R.drawable.icon_menu_right_grey);
                }
                header_holder.titleText.setText(item.optString("name"));
                // Headers must span both grid columns so they act as section dividers across the
                // full width.
                StaggeredGridLayoutManager.LayoutParams headerLayoutParams = (StaggeredGridLayoutManager.LayoutParams) header_holder.itemView.getLayoutParams();
                headerLayoutParams.setFullSpan(true);


            } else {
                ItemViewHolder item_holder = (ItemViewHolder) holder;

                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) item_holder.itemView.getLayoutParams();
                // Reset explicitly because the layout params belong to a recycled view whose
                // earlier use may have left them set.
                layoutParams.setFullSpan(false);

                int symbol = item.optInt("symbol");
                int difference = item.optInt("difference");
                int count = item.optInt("value");
                String difference_percentage = item.optString("difference_percentage");
                String role = item.optString("unit");
                String title = item.optString("title");

                item_holder.roleText.setText(title);

                // Large values are shown in units of 萬 (10,000) using integer division, so 250000
                // becomes "25" with the unit text "萬" plus the unit.
                if (count >= 100000) {
                    item_holder.nowCountText.setText(String.format("%,d", count / 10000));
                    item_holder.nowCountUnitText.setText("萬" + role);
                } else {
                    item_holder.nowCountText.setText(String.format("%,d", count));
                    // Percentage metrics are re-read as doubles because optInt truncates them; a
                    // value of 45.6 is shown as "45.60".
                    if ("%".equals(role)) {
                        double value = item.optDouble("value");
                        item_holder.nowCountText.setText(String.format("%.2f", value));
                    }
                    item_holder.nowCountUnitText.setText(role);
                }
                item_holder.diffCountText.setText(String.format("%,d", difference) + role);

                item_holder.diffPercentText.setText(difference_percentage + "%");

                // The sign of symbol picks the arrow and colours; zero also replaces the
                // percentage already set above with "--%".
                if (symbol == 0) {
                    item_holder.iconText.setText("–");
                    item_holder.diffPercentText.setText("--%");
                    item_holder.itemLayout.setBackgroundColor(Color.parseColor("#4e7bf7"));
                    item_holder.titleLayout.setBackgroundColor(Color.parseColor("#4b6dcf"));
                } else if (symbol > 0) {
                    item_holder.iconText.setText("▲");
                    item_holder.itemLayout.setBackgroundColor(Color.parseColor("#e8603c"));
                    item_holder.titleLayout.setBackgroundColor(Color.parseColor("#ec7a5b"));
                } else {
                    item_holder.iconText.setText("▼");
                    item_holder.itemLayout.setBackgroundColor(Color.parseColor("#619b32"));
                    item_holder.titleLayout.setBackgroundColor(Color.parseColor("#7aab53"));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.activity_statistic_header_item, parent, false);
                return new HeaderViewHolder(v);
            }
            View v = inflater.inflate(R.layout.activity_statistic_item, parent, false);
            return new ItemViewHolder(v);
        }

        /**
         * Holds a section header; clicking it flips that section's show flag and rebuilds the
         * list.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            ImageView chevronIcon;
            RelativeLayout headerLayout;

            HeaderViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.dateText);
                chevronIcon = itemView.findViewById(R.id.chevIcon);
                headerLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative while the holder has no current adapter
                        // position, so the click is ignored then.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        try {
                            JSONObject groupData = groups.getJSONObject(selectedIndex);
                            JSONObject show_format = groupData.has("show_format") ? groupData.getJSONObject("show_format") : new JSONObject();
                            JSONArray list = show_format.optJSONArray("list");
                            // The header's index is its position in show_format.list, so this
                            // reaches the same entry the header was built from.
                            JSONObject header = list.getJSONObject(displayItems.get(getAdapterPosition()).optInt("index"));
                            // The flag is written into the group data itself, so the collapsed or
                            // expanded state survives later rebuilds and group reloads.
                            header.put("show", !header.optBoolean("show"));
                            // Passes no new metrics, only rebuilding displayItems so the section's
                            // metrics appear or disappear.
                            updateItems(new JSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Holds a metric card; clicking it opens the detail screen for that metric.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nowCountText;
            AlleTextView nowCountUnitText;
            AlleTextView iconText;
            AlleTextView diffCountText;
            AlleTextView diffPercentText;
            LinearLayout itemLayout;
            LinearLayout titleLayout;
            AlleTextView roleText;
            AlleTextView libText;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.layout);
                titleLayout = (LinearLayout) itemView.findViewById(R.id.titleLayout);
                roleText = itemView.findViewById(R.id.roleText);
                libText = itemView.findViewById(R.id.libText);
                nowCountText = itemView.findViewById(R.id.nowCountText);
                nowCountUnitText = itemView.findViewById(R.id.nowCountUnitText);
                iconText = itemView.findViewById(R.id.iconText);
                diffCountText = itemView.findViewById(R.id.diffCountText);
                diffPercentText = itemView.findViewById(R.id.diffPercentText);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject item = displayItems.get(getAdapterPosition());
                        Intent intent = new Intent(activity, Statistic2Activity.class);
                        intent.putExtra("query_id", item.optInt("query_id"));
                        intent.putExtra("date", date);
                        try {
                            // If the group cannot be read, the detail screen is still started,
                            // just without the groupData extra.
                            intent.putExtra("groupData", groups.getJSONObject(selectedIndex).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }
                });


            }
        }
    }

    /**
     * Saves incoming metrics to BigDataCache under the current date, reads back all summaries
     * cached for that date and turns them into display objects. With showtype "0" it shows the
     * group's metrics in group order. Otherwise each show_format.list entry becomes a header
     * followed, when its show flag is true, by the metrics whose field value equals the entry's
     * value. For example, entries A with value "1", shown, and B with value "2", hidden, yield A,
     * then the metrics with field "1", then B alone.
     */
    private void updateItems(JSONArray metrics) {
        try {
            JSONObject groupData = groups.getJSONObject(selectedIndex);
            String showType = groupData.optString("showtype");
            BigDataCache.getInstance(activity).save(metrics, date);

            List<SemesterSummary> summaries = BigDataCache.getInstance(activity).findByDate(date);

            JSONArray cachedMetrics = BigDataCache.getInstance(activity).toJsonArray(summaries);

            displayItems = new ArrayList<>();
            if ("0".equals(showType)) {
                for (int i = 0; i < cachedMetrics.length(); i++) {
                    JSONObject item = cachedMetrics.getJSONObject(i);
                    // Metrics outside the group get no map entry here and are then dropped by the
                    // containment check.
                    item.put("index", queryIndexMap.get(item.optInt("query_id")));
                    item.put("isHeader", false);

                    if (queryIndexMap.containsKey(item.optInt("query_id"))) {
                        displayItems.add(item);

                    }
                }

                // Orders cards by their position in the group's items; positions are small
                // non-negative ints, so subtraction cannot overflow.
                Collections.sort(displayItems, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject object1, JSONObject object2) {
                        return object1.optInt("index") - object2.optInt("index");
                    }
                });
            } else {
                JSONObject show_format = (groupData.has("show_format")) ? groupData.getJSONObject("show_format") : new JSONObject();
                JSONArray list = show_format.optJSONArray("list") != null ? show_format.optJSONArray("list") : new JSONArray();
                String field = show_format.optString("field");
                // When showtype is not "0" and show_format.list is missing, an empty list is
                // used, so no headers or metrics are shown for the group.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String name = item.optString("name");
                    String value = item.optString("value");
                    boolean show = item.optBoolean("show");
                    JSONObject headerData = new JSONObject();
                    headerData.put("name", name);
                    headerData.put("value", value);
                    headerData.put("isHeader", true);
                    headerData.put("show", show);
                    headerData.put("index", i);
                    displayItems.add(headerData);
                    // Every cached metric is re-checked for each header, and the same JSONObject
                    // instance may be added under several headers if list entries share a value.
                    for (int j = 0; j < cachedMetrics.length(); j++) {
                        JSONObject metricData = cachedMetrics.getJSONObject(j);
                        metricData.put("index", queryIndexMap.get(metricData.optInt("query_id")));
                        metricData.put("isHeader", false);
                        metricData.put("hidden", true);

                        String compareString = metricData.optString(field);
                        if (show && queryIndexMap.containsKey(metricData.optInt("query_id")) && compareString.equals(value)) {
                            displayItems.add(metricData);
                        }
                    }
                }
            }

            // The whole list object was replaced, so a full refresh is signalled rather than
            // item-level changes.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one request per group item, each carrying the current date and the item's query_id,
     * and sends them together as a "metrics" request. county and schno are added only when
     * SchoolApp is not yet initialized and the matching HomePageNewActivity flag is set. The
     * response goes to the attached context as ApiCallback; if the context is not one, the cast
     * throws and the exception is only printed.
     */
    private void reportMetrics(JSONArray items) {
        try {

            JSONArray requests = new JSONArray();

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject request = new JSONObject();
                if (!SchoolApp.getInstance().initialized) {
                    if (HomePageNewActivity.isTestSchool) {
                        request.put("county", accountData.getCountry());
                    }
                    if (HomePageNewActivity.hasSchoolRecord) {
                        request.put("schno", accountData.getSchno());
                    }
                }

                request.put("date", date);
                request.put("query_id", item.opt("query_id"));
                requests.put(request);
            }


            JSONObject param = new JSONObject();

            param.put("type", "metrics");
            param.put("requests", requests);

            // The date is carried inside the action name ("getBigdata_" + date) so that
            // onBigdataLoaded can split it back out and tell which request a result answers. A date
            // containing "_" would break that split.
            String action = "getBigdata_".concat(date);
            new BigdataApi((ApiCallback) context).fetchDataProcess(action, SchoolApp.getInstance().getTargetUrlBase(), param, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the list of statistic groups, with the same county and schno conditions as
     * reportMetrics, returning through the context as ApiCallback.
     */
    private void fetchStatistics() {
        try {
            JSONObject param = new JSONObject();
            if (!SchoolApp.getInstance().initialized) {
                if (HomePageNewActivity.isTestSchool) {
                    param.put("county", accountData.getCountry());
                }
                if (HomePageNewActivity.hasSchoolRecord) {
                    param.put("schno", accountData.getSchno());
                }
            }

            new BigdataApi((ApiCallback) context).fetchBigdataGroup(SchoolApp.getInstance().getTargetUrlBase(), param, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after bindViews, which assigns recyclerView.
     */
    private void setupAdapter() {
        adapter = new StatisticAdapter(activity);
        recyclerView.setAdapter(adapter);
    }

    public static StatisticFragment newInstance() {
        StatisticFragment fragment = new StatisticFragment();
        return fragment;
    }

    /**
     * Makes the group at index current: records the index, shows its name, maps each item's
     * query_id to its position, draws from cache and requests metrics. With items holding query_id
     * 7 then 3, the map is {7:0, 3:1}, so 7's card comes first; a repeated query_id keeps its last
     * position. An out-of-range index throws and is caught, leaving the screen unchanged.
     */
    private void loadGroup(int index) {
        try {
            selectedIndex = index;
            JSONObject groupData = groups.getJSONObject(index);
            JSONArray items = groupData.has("items") ? groupData.getJSONArray("items") : new JSONArray();
            groupNameText.setText(groupData.optString("group_name"));

            queryIndexMap = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                queryIndexMap.put(item.optInt("query_id"), i);
            }

            // The list is drawn from cache at once, and fresh metrics are then requested and
            // merged in when onBigdataLoaded arrives.
            updateItems(new JSONArray());
            reportMetrics(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a new DateBarFragment for the current date into the date bar container, adding it the
     * first time and replacing the existing one afterwards.
     */
    private void showDateBar() {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            DateBarFragment dateBarFragment = new DateBarFragment(activity, date, "", "2");
            ft.add(R.id.modeldatebarLayout, dateBarFragment);
            ft.commit();
        } else {
            DateBarFragment dateBarFragment = new DateBarFragment(activity, date, "", "2");
            ft.replace(R.id.modeldatebarLayout, dateBarFragment);
            ft.commit();
        }
    }

    /**
     * Uses a vertical two-column staggered grid; header rows override this by spanning both
     * columns.
     */
    private void bindViews(View view) {
        contentLayout = (LinearLayout) view.findViewById(R.id.layout4);
        recyclerView = (RecyclerView) view.findViewById(R.id.statisticRecyclerView);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        groupNameText = (AlleTextView) view.findViewById(R.id.statSnameText);
        settingButton = (ImageView) view.findViewById(R.id.statisticSettingBtn);
        groupButton = (LinearLayout) view.findViewById(R.id.groupBtn);
    }

    /**
     * The settings button, guarded against rapid repeat taps, opens the settings screen with
     * request code 101. The group button opens a single-choice dialog of groupNames with the
     * current group checked.
     */
    private void setListeners() {
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance().isRapidClick()) return;
                Intent intent = new Intent(activity, StatisticSettingActivity.class);
                startActivityForResult(intent, 101);
            }
        });

        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog is not cancelable, so it closes only by choosing a group, which loads
                // it, or by the neutral button, which changes nothing.
                builder.setCancelable(false).setTitle("請選擇群組")
                        .setSingleChoiceItems(groupNames, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadGroup(which);
                            }
                        }).setNeutralButton("取消", null)
                        .show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the settings screen refetches the groups, whatever the result code, so
        // changed settings are picked up.
        if (requestCode == 101) {
            fetchStatistics();
        }
    }

    /**
     * Keeps the context both as the ApiCallback target for requests and as the activity for
     * dialogs, intents and fragments; a host that is not an AppCompatActivity makes this cast
     * throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (AppCompatActivity) context;
        this.accountData = AccountRepository.getInstance(context).getAccount();
    }

    /**
     * Order matters: views are bound before listeners and the adapter use them, and the group
     * request goes out once the adapter exists to show results.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_statistic, container, false);
        bindViews(rootView);
        setListeners();
        setupAdapter();
        fetchStatistics();
        showDateBar();

        return rootView;
    }

    /**
     * Switches to another date and reloads the current group, which redraws from that date's cache
     * and requests its metrics. Before any groups are set, loadGroup fails on the empty array and
     * nothing changes.
     */
    public void setKeyword(String date) {
        this.date = date;
        loadGroup(selectedIndex);
    }

    /**
     * The second piece of the action name is the date the request was made for; results for any
     * other date are dropped, so a late answer to an earlier date cannot overwrite the current
     * one.
     */
    public void onBigdataLoaded(String action, JSONArray items) {
        String[] splits = action.split("_");

        if (date.equals(splits[1])) {
            //接收目前日期的資料
            updateItems(items);
        }
    }

    /**
     * Replaces the group list, rebuilds groupNames in the same order and loads the selected group.
     */
    public void setGroups(JSONArray groups) throws JSONException {
        this.groups = groups;
        groupNames = new String[groups.length()];

        for (int i = 0; i < this.groups.length(); i++) {
            JSONObject jsonObject = this.groups.getJSONObject(i);
            groupNames[i] = jsonObject.optString("group_name");
        }

        // Keeps selectedIndex in range when the new list is shorter, e.g. index 3 with two groups
        // falls back to 0. An empty list also gives 0, and loading it then fails inside
        // loadGroup's catch.
        if (this.groups.length() - 1 < selectedIndex) {
            selectedIndex = 0;
        }

        loadGroup(selectedIndex);
    }
}
