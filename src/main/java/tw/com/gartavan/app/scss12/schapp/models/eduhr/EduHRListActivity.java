/*
 * Shows a two-tab screen: a paged, filterable list of entries (title, school, start date, term
 * type) and a date-grouped list of the user's assigned lessons, each with a rollcall button.
 * setupViews builds the adapters and views, then sends the requests through LeaveAgentService.
 * Every reply comes back through onSuccess or onFailure, which dispatch on the API name to
 * applyOptions, applyEduPage, applyMemoList or the memo dialog. The search dialog reads the three
 * FilterOptionAdapter lists into comma-separated filter strings, and loadPage sends them with
 * currentPage and pageSize. Switching tabs swaps the adapter on one RecyclerView, and tourists get
 * only the entry list.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.api.LeaveAgentService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DividerItemDecoration;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.newtaipei.AccountLoginNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Serves as the ApiCallback for every LeaveAgentService it creates. As ActionListener, onCancel
 * finishes the screen, onConfirm picks between login, profile view and profile edit, and onReset2
 * opens the memo dialog. As TagSelectListener, it switches between the two tabs built by
 * showTabFragment.
 */
public class EduHRListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    // Code Area
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // View Area
    private ProgressDialog progressDialog;
    /**
     * One list serves both tabs; onTagSelected swaps its adapter between listAdapter and
     * memoAdapter.
     */
    private RecyclerView recyclerView;
    /**
     * searchLayout is visible only on the first tab and historyLayout only on the second; tourists
     * never see searchLayout.
     */
    private RelativeLayout searchLayout, historyLayout;
    /**
     * noDataText is shared by both tabs, so each reply handler updates it only when its own tab is
     * the one in view.
     */
    private AlleTextView noDataText, searchButton, conditionText, historyButton, pageText;
    /**
     * Visibility of the arrows is set from currentPage and totalPages in applyEduPage; a hidden
     * arrow means there is no page in that direction.
     */
    private ImageView leftPageButton, rightPageButton;
    /**
     * Shown only on the first tab; the memo list has no paging.
     */
    private LinearLayout pageLayout;

    // Data Area
    private AccountData userInfo;
    /**
     * Rows of the current page only. listAdapter reads this field directly, so applyEduPage can
     * assign a new list and then notify.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Mixes header rows (isHeader true, type "0"), synthetic class-rollcall rows (type "1") and
     * lesson rows (type "2"), sorted by lsn_date and then type.
     */
    private ArrayList<JSONObject> memoItems = new ArrayList<>();
    /**
     * cityArray and schoolTypeArray come from the options reply, and typeArray is filled by
     * loadStaticOptions. Each must stay in the same order as its options array, because the search
     * confirm maps list item i to array element i - 1.
     */
    private JSONArray cityArray = new JSONArray(), schoolTypeArray = new JSONArray(), typeArray = new JSONArray();
    /**
     * Index 0 of each array is always the select-all label, followed by one title per array
     * element. Until options arrive, each array holds only that label.
     */
    private String[] typeOptions = {"全選"}, areaOptions = {"全選"}, systemOptions = {"全選"};

    // Adapter Area
    private EduListAdapter listAdapter;
    /**
     * Reads memoItems directly, like listAdapter reads items.
     */
    private MemoListAdapter memoAdapter;
    /**
     * These three adapters are shared by every search dialog the user opens, so checked states
     * carry over between openings until refreshFilterAdapters rebuilds the lists.
     */
    FilterOptionAdapter typeAdapter, areaAdapter, systemAdapter;

    // Other Area
    private TagListFragment tabFragment;
    /**
     * Read from the show_reqmemo intent extra. When true, the memo reply switches the screen to
     * the second tab.
     */
    private boolean showReqMemo;
    /**
     * Taken from reqmemo_count in the memo reply and shown in the second tab's label.
     */
    private int reqMemoCount;
    /**
     * currentPage is 1-based and kept within 1..totalPages by the arrows and the jump dialog.
     * totalPages is at least 1 after every page reply. currentTab is 0 for entries and 1 for the
     * memo list.
     */
    private int currentTab, pageSize = 10, currentPage = 1, totalPages = 1;
    /**
     * Cleared only when the getreqall reply is empty; onConfirm uses it to choose between the view
     * and edit activities.
     */
    private boolean isViewMode = true;                  //是否為檢視模式

    // Filter Area
    private String termFilter = "";                     //類別
    private String cityIdFilter = "";                   //縣市代碼
    private String schoolTypeFilter = "";               //學制
    /**
     * These are the backing lists for the three filter adapters. refreshFilterAdapters replaces
     * the fields with new lists and hands them to the adapters; each element is a JSONObject with
     * title and an optional checked flag.
     */
    private ArrayList<JSONObject> typeItems = new ArrayList<>(), areaItems = new ArrayList<>(), systemItems = new ArrayList<>();

    /**
     * The first back press finishes the screen through onCancel. Repeat events from a held key
     * (repeat count above zero) fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_eduhr_list);
        setupViews();
    }
    /**
     * Logs both payloads, then routes by API name; a name not listed here is ignored.
     */
    @Override
    public void onSuccess(JSONArray result, String api, JSONObject resultJson) throws JSONException {
        AppLog.debug(tag, "ApiName = " + api + " para = " + result);
        AppLog.debug(tag, "ApiName = " + api + " extra = " + resultJson);
        switch (api){
            // The options reply fills the area and school-type choices.
            case "gettemopnoption":
                applyOptions(result);
                break;
            case "gettemopnedu":
                applyEduPage(result, resultJson);
                break;
            case "getreqmemo":
                applyMemoList(result, resultJson);
                break;
            // An empty getreqall reply opens the memo dialog and clears isViewMode, so a later
            // onConfirm opens the edit activity instead of the view activity. A non-empty reply
            // leaves view mode on.
            case "getreqall":
                if (result.length() < 1) {
                    onReset2();
                    isViewMode = false;
                }
                break;
        }
    }
    /**
     * Closes the loading dialog opened by loadPage and reads total_page from the optional
     * page_control object. A missing object or field counts as one page.
     */
    private void applyEduPage(JSONArray result, JSONObject resultJson) throws JSONException {
        progressDialog.dismiss();
        JSONObject pageControl = resultJson.has("page_control") ? resultJson.optJSONObject("page_control") : new JSONObject();
        totalPages = pageControl.has("total_page") ? pageControl.getInt("total_page") : 1;
        // Example: with 3 total pages, page 1 hides the left arrow and shows the right, page 3
        // hides the right, and page 2 shows both. A total of 0 or 1 is normalised to 1 and hides
        // both arrows.
        if (totalPages <= 1) {
            totalPages = 1;
            rightPageButton.setVisibility(View.INVISIBLE);
            leftPageButton.setVisibility(View.INVISIBLE);
        } else {
            if (currentPage == totalPages)
                rightPageButton.setVisibility(View.INVISIBLE);
            else
                rightPageButton.setVisibility(View.VISIBLE);
            if (currentPage == 1)
                leftPageButton.setVisibility(View.INVISIBLE);
            else
                leftPageButton.setVisibility(View.VISIBLE);
        }
        // A fresh list replaces the old page rather than appending, so each reply shows exactly
        // one page.
        items = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject data = result.getJSONObject(i);
            items.add(data);
        }
        listAdapter.notifyDataSetChanged();
        // Touches the empty-state text only while the first tab is in view, so a late page reply
        // cannot overwrite the memo tab's state.
        if (currentTab == 0) if (items.size() < 1) noDataText.setVisibility(View.VISIBLE); else noDataText.setVisibility(View.GONE);
    }
    /**
     * The first element of the reply carries city_list and school_type_list. An empty reply keeps
     * the previous area and school-type choices, but refreshFilterAdapters still runs and clears
     * every check.
     */
    private void applyOptions(JSONArray result) throws JSONException {
        if (result.length() > 0) {
            JSONObject data = result.getJSONObject(0);
            cityArray = data.has("city_list") ? data.getJSONArray("city_list") : new JSONArray();
            schoolTypeArray = data.has("school_type_list") ? data.getJSONArray("school_type_list") : new JSONArray();
            // Example: 3 cities give an array of length 4: the select-all label followed by the
            // three city names, in server order.
            areaOptions = new String[cityArray.length() + 1];
            areaOptions[0] = "全選";
            for (int i = 0; i < cityArray.length(); i++) {
                JSONObject cityData = cityArray.getJSONObject(i);
                String city = cityData.optString("city");
                areaOptions[i + 1] = city;
            }
            // School-type titles come from each element's value field, while the search confirm
            // later reads the key field of the same element.
            systemOptions = new String[schoolTypeArray.length() + 1];
            systemOptions[0] = "全選";
            for (int i = 0; i < schoolTypeArray.length(); i++) {
                JSONObject cityData = schoolTypeArray.getJSONObject(i);
                String city = cityData.optString("value");
                systemOptions[i + 1] = city;
            }
        }
        refreshFilterAdapters();
    }
    /**
     * Builds memoItems in two passes over the reply. The first pass marks which school, class and
     * date groups need a class-rollcall row. The second pass emits date headers, at most one
     * class-rollcall copy per marked group, and every lesson row. The list is then sorted and the
     * tab label refreshed with the new count.
     */
    private void applyMemoList(JSONArray result, JSONObject resultJson) throws JSONException {
        memoItems = new ArrayList<>();
        // Maps a group key, for example "S1_C2_D" from schno, clsno and lsn_date, to whether its
        // class-rollcall row is still to be emitted.
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject jsonObject = result.getJSONObject(i);
            String un_id = jsonObject.optString("lsn_date");
            String teaid_new_leader = jsonObject.optString("teaid_new_leader");
            String schno = jsonObject.optString("schno");
            String clsno = jsonObject.optString("clsno");
            String key = schno.concat("_").concat(clsno).concat("_").concat(un_id);
            // Only teaid_new_leader values "1" and "2" mark a group; any other value, including a
            // missing one, adds no class-rollcall row.
            if (teaid_new_leader.equals("1") || teaid_new_leader.equals("2")) {
                map.put(key, true);
            }
        }
        // Tracks the previous row's date so that a header is emitted each time the date changes.
        String lastTime = "";
        for (int i = 0; i < result.length(); i++) {
            JSONObject jsonObject = result.getJSONObject(i);
            String un_id = jsonObject.optString("lsn_date");
            String teaid_new_leader = jsonObject.optString("teaid_new_leader");
            String schno = jsonObject.optString("schno");
            String clsno = jsonObject.optString("clsno");
            String key = schno.concat("_").concat(clsno).concat("_").concat(un_id);
            if (!lastTime.equals(un_id)) {
                JSONObject object = new JSONObject();
                object.put("isHeader", true);
                object.put("type", "0");
                object.put("lsn_date", un_id);
                memoItems.add(object);
                lastTime = un_id;
            }
            // The first row of a marked group emits the copy, and the map entry is flipped to
            // false so that later rows of the same group emit none.
            if (map.containsKey(key) && map.get(key)) {
                map.put(key, false);
                // The copy is taken through toString so that setting its type to "1" does not
                // change the original, which gets type "2" just below.
                JSONObject json = new JSONObject(jsonObject.toString());
                json.put("type", "1");
                memoItems.add(json);
            }
            // The reply object itself is tagged and added, so memoItems holds the same instances
            // that came from the server.
            jsonObject.put("type", "2");
            memoItems.add(jsonObject);
        }
        // Sorts by the lsn_date string and then by the type string, so within a date the order is
        // header "0", class rollcall "1", lessons "2". Example: rows A (date D, leader "1") and B
        // (date D) give header, A copy, A, B. Collections.sort is stable, so lessons keep server
        // order within a date.
        Collections.sort(memoItems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
                int val = jsonObject1.optString("lsn_date").compareTo(jsonObject2.optString("lsn_date"));
                if (val == 0) val = jsonObject1.optString("type").compareTo(jsonObject2.optString("type"));
                return val;
            }
        });
        memoAdapter.notifyDataSetChanged();
        // onTagSelected(1) sets currentTab to 1 before showTabFragment runs below, so the rebuilt
        // tab fragment opens on the memo tab.
        if (showReqMemo) {
            onTagSelected(1);
            tabFragment.setSelectedIndex(1);
        }
        // The count is read before showTabFragment so the rebuilt second tab label shows it.
        reqMemoCount = resultJson.optInt("reqmemo_count");
        showTabFragment();
        if (currentTab == 1)
            if (memoItems.size() < 1) noDataText.setVisibility(View.VISIBLE);
            else noDataText.setVisibility(View.GONE);
    }
    /**
     * Shows the server message after its first colon: "E1:Expired" becomes "Expired", and a
     * message without a colon is shown whole because indexOf returns -1. Confirming the alert
     * finishes the screen, and any exception while building the alert is printed and ignored.
     */
    @Override
    public void onFailure(JSONObject error, String api) {
        try {
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setCancelable(false).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onCancel();
                }
            }).show();
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // View Level
    private void setupViews() {
        // Order matters here. The adapters must exist before bindViews attaches listAdapter.
        // loadStaticOptions must fill typeOptions before the options reply calls
        // refreshFilterAdapters. The requests go last, since their callbacks touch the views.
        progressDialog = new ProgressDialog(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        listAdapter = new EduListAdapter(this);
        memoAdapter = new MemoListAdapter(this);
        typeAdapter = new FilterOptionAdapter(this, typeItems);
        areaAdapter = new FilterOptionAdapter(this, areaItems);
        systemAdapter = new FilterOptionAdapter(this, systemItems);
        // When the show_reqmemo extra is absent, the screen opens on the first tab.
        showReqMemo = getIntent().getBooleanExtra("show_reqmemo", false);
        showTitleFragment("教育104", 81);
        bindViews();
        bindListeners();
        loadStaticOptions();
        // Non-tourists get the tab strip, built first with a count of 0. They also get the first
        // page, the filter options, the memo list and the getreqall check.
        if (!userInfo.getRole().equals("tourist")) {
            showTabFragment();
            loadPage();
            requestSummary();
            requestProfile();
            requestToken();
        } else {
            // Tourists get only the first page, and the search bar is hidden. No options request
            // is sent, so the filter lists stay empty.
            loadPage();
            searchLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Binds the views and attaches listAdapter so that the first tab is the initial content.
     */
    private void bindViews() {
        noDataText = findViewById(R.id.nodata);
        searchLayout = findViewById(R.id.searchLayout);
        searchButton = findViewById(R.id.searchBtn);
        conditionText = findViewById(R.id.conditionText);
        recyclerView = findViewById(R.id.recyclerView);
        pageText = findViewById(R.id.pageText);
        leftPageButton = findViewById(R.id.leftPageBtn);
        rightPageButton = findViewById(R.id.rightPageBtn);
        pageLayout = findViewById(R.id.pageLayout);
        historyLayout = findViewById(R.id.historyLayout);
        historyButton = findViewById(R.id.historyBtn);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(listAdapter);
    }
    /**
     * Wires the search, paging, page-label and history controls.
     */
    private void bindListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });
        // Advances only while pages remain. The label changes at once, before the reply arrives,
        // and the reply then resets the arrow visibility.
        rightPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (totalPages > currentPage) {
                    currentPage = currentPage + 1;
                    loadPage();
                    String page = String.format("第 %d 頁", currentPage);
                    pageText.setText(page);
                }
            }
        });
        // Steps back only above page 1, mirroring the right arrow.
        leftPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentPage > 1) {
                    currentPage = currentPage - 1;
                    loadPage();
                    String page = String.format("第 %d 頁", currentPage);
                    pageText.setText(page);
                }
            }
        });
        // Tapping the page label opens the jump dialog.
        pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPageJumpDialog();
            }
        });
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EduHRListActivity.this, EduHRHistoryListActivity.class));
            }
        });
    }
    /**
     * Inflates a new dialog view each time but attaches the shared filter adapters, so selections
     * made earlier are still shown.
     */
    private void showSearchDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_eduhr_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        RelativeLayout typeLayout = view.findViewById(R.id.typeLayout);
        AlleTextView typeText = view.findViewById(R.id.typeText);
        ImageView typeIcon = view.findViewById(R.id.typeIcon);
        RecyclerView typeRecyclerView = view.findViewById(R.id.typeRecyclerView);
        RelativeLayout areaLayout = view.findViewById(R.id.areaLayout);
        AlleTextView areaText = view.findViewById(R.id.areaText);
        ImageView areaIcon = view.findViewById(R.id.areaIcon);
        RecyclerView areaRecyclerView = view.findViewById(R.id.areaRecyclerView);
        RelativeLayout systemLayout = view.findViewById(R.id.systemLayout);
        AlleTextView systemText = view.findViewById(R.id.systemText);
        ImageView systemIcon = view.findViewById(R.id.systemIcon);
        RecyclerView systemRecyclerView = view.findViewById(R.id.systemRecyclerView);
        CardView confirmBtn = view.findViewById(R.id.confirmBtn);
        CardView cancelBtn = view.findViewById(R.id.cancelBtn);

        // Each option list is a four-column grid.
        typeRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        typeRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        typeRecyclerView.setAdapter(typeAdapter);

        areaRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        areaRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        areaRecyclerView.setAdapter(areaAdapter);

        systemRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        systemRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        systemRecyclerView.setAdapter(systemAdapter);

        // Because the dialog is not cancelable, it ignores back presses and outside touches. Only
        // the close, cancel and confirm buttons act on it.
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        // Turns the checked options into three filter strings and one display text, resets to page
        // 1 and reloads. Titles are joined with "+" for display, and keys are joined with "," for
        // the request.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These are the live lists from the adapters, so the checked flags set by taps are
                // read directly.
                ArrayList<JSONObject> typeList = FilterOptionAdapter.getItems(typeAdapter);
                ArrayList<JSONObject> areaList = FilterOptionAdapter.getItems(areaAdapter);
                ArrayList<JSONObject> systemList = FilterOptionAdapter.getItems(systemAdapter);
                // Every confirm rebuilds all three filters from scratch, so an unchecked option
                // drops out.
                termFilter = "";
                cityIdFilter = "";
                schoolTypeFilter = "";
                String type = "";
                // Example: with options [select-all, 長代, 短代], checking both 長代 and 短代 gives the
                // display text "長代+短代" and a termFilter of "10,20".
                for (int i = 0; i < typeList.size(); i++) {
                    JSONObject jsonObject = typeList.get(i);
                    if (jsonObject.optBoolean("checked")) {
                        String title = jsonObject.optString("title");
                        if (!type.isEmpty())
                            title = String.format("%s+%s", type, title);
                        type = title;
                        // Item 0 is the select-all entry and has no key, so item i maps to
                        // typeArray element i - 1.
                        if (i != 0) {
                            int index = i - 1;
                            try {
                                String key = typeArray.getJSONObject(index).optString("key");
                                if (termFilter.isEmpty())
                                    termFilter = key;
                                else
                                    termFilter = String.format("%s,%s", termFilter, key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // If select-all is checked, or nothing is checked, no term filter is sent and no
                // term text is shown.
                if (type.contains("全選") || type.isEmpty()) {
                    termFilter = "";
                    type = "";
                }
                // Same as the term loop, but each item takes its city_id from cityArray.
                String area = "";
                for (int i = 0; i < areaList.size(); i++) {
                    JSONObject jsonObject = areaList.get(i);
                    if (jsonObject.optBoolean("checked")) {
                        String title = jsonObject.optString("title");
                        if (!area.isEmpty())
                            title = String.format("%s+%s", area, title);
                        area = title;
                        if (i != 0) {
                            int index = i - 1;
                            try {
                                String cityId = cityArray.getJSONObject(index).optString("city_id");
                                if (cityIdFilter.isEmpty())
                                    cityIdFilter = cityId;
                                else
                                    cityIdFilter = String.format("%s,%s", cityIdFilter, cityId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Area titles are added to the condition text only when a real area filter
                // applies; otherwise the text is left unchanged.
                if (area.contains("全選") || area.isEmpty()) {
                    cityIdFilter = "";
                } else {
                    if (type.isEmpty())
                        type = area;
                    else
                        type = String.format("%s+%s", type, area);
                }
                // Same as the term loop, but each item takes its key from schoolTypeArray.
                String system = "";
                for (int i = 0; i < systemList.size(); i++) {
                    JSONObject jsonObject = systemList.get(i);
                    if (jsonObject.optBoolean("checked")) {
                        String title = jsonObject.optString("title");
                        if (!system.isEmpty())
                            title = String.format("%s+%s", system, title);
                        system = title;
                        if (i != 0) {
                            int index = i - 1;
                            try {
                                String key = schoolTypeArray.getJSONObject(index).optString("key");
                                if (schoolTypeFilter.isEmpty())
                                    schoolTypeFilter = key;
                                else
                                    schoolTypeFilter = String.format("%s,%s", schoolTypeFilter, key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // A school-type selection is appended to the condition text the same way the area
                // selection is.
                if (system.contains("全選") || system.isEmpty()) {
                    schoolTypeFilter = "";
                } else {
                    if (type.isEmpty())
                        type = system;
                    else
                        type = String.format("%s+%s", type, system);
                }
                // With no filter at all, the condition text shows 無.
                if (type.isEmpty())
                    type = "無";
                conditionText.setText(type);
                // Confirming resets currentPage to the first page before the filtered request is
                // sent.
                currentPage = 1;
                pageText.setText(String.format("第 %d 頁", currentPage));
                loadPage();
                dialog.dismiss();
            }
        });
        // Closing keeps the current checks and does not reload, so the filters last confirmed stay
        // in effect.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Cancel rebuilds the adapter lists, clearing every check, but leaves the dialog open and
        // the current filters unchanged until confirm is pressed.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshFilterAdapters();
            }
        });
        dialog.show();
    }
    /**
     * Lets the user type a page number; the title shows the valid range, for example 1 ~ 5.
     */
    private void showPageJumpDialog() {
        View view = LayoutInflater.from(EduHRListActivity.this).inflate(R.layout.dialog_edupmp_change_page, null);
        AlertDialog dialog = new AlertDialog.Builder(EduHRListActivity.this).create();
        dialog.setView(view);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        EditText pageEdit = view.findViewById(R.id.pageEdit);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);
        String title = String.format("請輸入您要前往的頁數(1 ~ %d)", totalPages);
        titleText.setText(title);
        String pageString = String.valueOf(currentPage);
        // Pre-fills the current page so that confirming unchanged just closes the dialog.
        pageEdit.setText(pageString);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String page = pageEdit.getText().toString();
                // Empty input keeps the dialog open and shows a prompt.
                if (page.isEmpty())
                    Toast.makeText(EduHRListActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
                else {
                    // The match is on text, so "3" on page 3 closes without reloading, while "03"
                    // goes through parsing and reloads page 3.
                    if (String.valueOf(currentPage).equals(page)) {
                        dialog.dismiss();
                        return;
                    }
                    // The page number is clamped to the range 1..totalPages. For example, 99 with
                    // 5 total pages becomes 5, and 0 becomes 1. Text that is not a number is
                    // rejected with a prompt.
                    try {
                        currentPage = Integer.parseInt(page);
                    } catch (NumberFormatException e) {
                        Toast.makeText(EduHRListActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (currentPage > totalPages)
                        currentPage = totalPages;
                    if (currentPage < 1)
                        currentPage = 1;
                    // Reloads the page and updates the label only after the number has been
                    // clamped.
                    loadPage();
                    String pageTitle = String.format("第 %d 頁", currentPage);
                    pageText.setText(pageTitle);
                    dialog.dismiss();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Shows an image-only dialog loaded through Glide. It is left cancelable, so back or an
     * outside touch closes it.
     */
    private void showMemoDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_eduhr_memo, null);
        ImageView imageView = view.findViewById(R.id.imageView);
        Glide.with(this).load(R.drawable.icon_eduhr_memo).into(imageView);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    /**
     * Creates a new tab fragment on every call so that its labels carry the latest reqMemoCount
     * and it opens on currentTab. The fragment is added the first time and replaced afterwards.
     * commitAllowingStateLoss lets the commit proceed even when a reply arrives after the activity
     * state has been saved.
     */
    private void showTabFragment(){
        FragmentManager fm= getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltabLayout)==null){
            tabFragment = TagListFragment.newInstanceWithType(buildTabItems(), currentTab, 4);
            ft.add(R.id.modeltabLayout,tabFragment);
            ft.commitAllowingStateLoss();
        }else {
            tabFragment = TagListFragment.newInstanceWithType(buildTabItems(), currentTab, 4);
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }
    /**
     * Uses the same add-or-replace pattern for the toolbar fragment.
     */
    private void showTitleFragment(String title, int role){
        FragmentManager fm= getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltopLayout)==null){
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, role));
            ft.commitAllowingStateLoss();
        }else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, role));
            ft.commitAllowingStateLoss();
        }
    }
    /**
     * Builds the two tab labels as objects with a tagName field. Example: with reqMemoCount 3, the
     * second label is 我的代課(3).
     */
    private JSONArray buildTabItems() {
        JSONArray jsonArray=new JSONArray();
        String[] vals = {String.format("代課公告"),String.format("我的代課(%d)", reqMemoCount)};
        for (String v : vals) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tagName", v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }
    /**
     * Binds rows of the items field. Tapping a row stores that JSONObject through
     * SchoolApp.setUserProfile and then starts EduHRDetailActivity.
     */
    class EduListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        public EduListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            EduListViewHolder viewHolder = (EduListViewHolder) holder;
            String title = item.optString("opn_title");
            String schoolName = item.optString("schname");
            String sdate = item.optString("opn_sdate");
            // The start date goes through DateTools with pattern code "7"; missing fields arrive
            // as empty strings from optString.
            sdate = DateTools.formatWithPattern(sdate, true, "7");
            String termString = item.optString("zx_term");
            viewHolder.titleText.setText(title);
            viewHolder.schoolText.setText(schoolName);
            viewHolder.dateText.setText(sdate);
            viewHolder.typeText.setText(termString);
            // The listener captures this position's item, so it is set again on every bind to
            // follow view recycling.
            viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SchoolApp.getInstance().setUserProfile(item);
                    startActivity(new Intent(EduHRListActivity.this, EduHRDetailActivity.class));
                }
            });
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_eduhr_list_item, parent, false);
            return new EduListViewHolder(view);
        }
        /**
         * Holds the row views; typeCard is looked up but never written to here.
         */
        class EduListViewHolder extends RecyclerView.ViewHolder {
            AlleTextView typeText, titleText, schoolText, dateText;
            CardView typeCard;
            LinearLayout contentLayout;
            EduListViewHolder(View itemView) {
                super(itemView);
                typeText = itemView.findViewById(R.id.typeText);
                titleText = itemView.findViewById(R.id.titleText);
                schoolText = itemView.findViewById(R.id.schText);
                dateText = itemView.findViewById(R.id.dateText);
                typeCard = itemView.findViewById(R.id.typeCard);
                contentLayout = itemView.findViewById(R.id.layout);
            }
        }
    }
    /**
     * Renders memoItems. Header rows use view type 1, and every other row uses view type 0 and the
     * lesson layout. The row's own type field ("1" or "2") then chooses between the class-rollcall
     * and lesson-rollcall variants.
     */
    class MemoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        public MemoListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }
        @Override
        public int getItemCount() {
            return memoItems.size();
        }
        /**
         * Any row without isHeader true, including a row with the flag missing, is treated as a
         * lesson row.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject item = memoItems.get(position);
            if (item.optBoolean("isHeader"))
                return 1;
            return 0;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = memoItems.get(position);
            if (getItemViewType(position) == 1) {
                MemoDateViewHolder dateViewHolder = (MemoDateViewHolder) holder;
                String lsnDate = data.optString("lsn_date");
                String date = DateTools.formatWithPattern(lsnDate, false, "34");
                // Compares the raw lsn_date with DateTools.currentTimestamp(8). The today colour
                // and suffix appear only when the two strings are identical.
                String nowDate = DateTools.currentTimestamp(8);
                if (lsnDate.equals(nowDate)) {
                    dateViewHolder.dateText.setTextColor(Color.parseColor("#176e95"));
                    date = date.concat(" 今日");
                } else
                    dateViewHolder.dateText.setTextColor(Color.parseColor("#7f7f7f"));
                dateViewHolder.dateText.setText(date);
            } else {
                MemoLessonViewHolder lessonViewHolder = (MemoLessonViewHolder) holder;
                String scname = data.optString("schname");
                String absorderName = data.optString("lesson_name");
                String className = data.optString("classname");
                String lessonName = data.optString("lcname_org");
                String sendDate = data.optString("con_time");
                sendDate = DateTools.formatWithPattern(sendDate, false, "8");
                sendDate = String.format("%s 學校指派", sendDate);
                String roomName = data.optString("roomname_org");
                // An empty roomname_org is shown as the original-classroom label.
                if (roomName.isEmpty())
                    roomName = "原班教室";
                String stime = data.optString("lesson_stime");
                String etime = data.optString("lesson_etime");
                String orderTime = DateTools.formatTime(stime);
                String orderEndTime = DateTools.formatTime(etime);
                orderTime = String.format("%s-%s", orderTime, orderEndTime);
                String memoType = data.optString("type");
                String absTime = data.optString("abs_time");
                String name = data.optString("abs_teaname");
                String absTimeText = DateTools.formatWithPattern(absTime, false, "61");
                // Example: the teacher's name and the formatted abs_time combine into "<name>
                // <time>完成點名". This text is shown only when abs_time is present.
                String statusText = String.format("%s %s完成點名", name, absTimeText);
                // A class-rollcall row hides the lesson, time, place and status views and always
                // shows a green button. It also overrides the order text with the class-rollcall
                // label.
                if (memoType.equals("1")) {
                    lessonViewHolder.lessonText.setVisibility(View.INVISIBLE);
                    lessonViewHolder.orderTimeText.setVisibility(View.INVISIBLE);
                    lessonViewHolder.placeText.setVisibility(View.INVISIBLE);
                    lessonViewHolder.statusText.setVisibility(View.GONE);
                    lessonViewHolder.signCard.setVisibility(View.VISIBLE);
                    absorderName = "班級點名";
                    lessonViewHolder.signText.setText("班級點名");
                    lessonViewHolder.signCard.setCardBackgroundColor(Color.parseColor("#59b286"));
                    lessonViewHolder.signCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // isRapidClick drops repeated taps so that only one rollcall activity
                            // is started.
                            if (SchoolApp.getInstance().isRapidClick())
                                return;
                            String nowDate = data.optString("lsn_date");
                            String classId = data.optString("clsno");
                            try {
                                // The row is annotated with a display name before it is stored as
                                // the user profile for the rollcall screen.
                                data.put("name", "班級點名");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SchoolApp.getInstance().setUserProfile(data);
                            Intent rollcallIntent = new Intent(EduHRListActivity.this, MorningAbsentClassActivity.class);
                            rollcallIntent.putExtra("nowDate", nowDate);
                            rollcallIntent.putExtra("classid", classId);
                            rollcallIntent.putExtra("auth", "3");
                            // A class rollcall sends rollcall_type "1" and no absorder. A lesson
                            // rollcall sends "2" and the lesson number.
                            rollcallIntent.putExtra("rollcall_type", "1");
                            rollcallIntent.putExtra("from_eduhr", true);
                            startActivityForResult(rollcallIntent, 11022);
                        }
                    });
                } else {
                    // For a lesson row, the orange button shows until abs_time is set; after that,
                    // the status text replaces it.
                    if (absTime.isEmpty()) {
                        lessonViewHolder.statusText.setVisibility(View.GONE);
                        lessonViewHolder.signCard.setVisibility(View.VISIBLE);
                    } else {
                        lessonViewHolder.statusText.setVisibility(View.VISIBLE);
                        lessonViewHolder.signCard.setVisibility(View.GONE);
                    }
                    lessonViewHolder.lessonText.setVisibility(View.VISIBLE);
                    lessonViewHolder.orderTimeText.setVisibility(View.VISIBLE);
                    lessonViewHolder.placeText.setVisibility(View.VISIBLE);
                    lessonViewHolder.signText.setText("課堂點名");
                    lessonViewHolder.signCard.setCardBackgroundColor(Color.parseColor("#ffa700"));
                    lessonViewHolder.signCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (SchoolApp.getInstance().isRapidClick())
                                return;
                            String nowDate = data.optString("lsn_date");
                            String classId =  data.optString("clsno");
                            String lesson = data.optString("lesson");
                            try {
                                // The lesson's own name and times are copied under the generic
                                // name, stime and etime fields before the row is stored as the
                                // profile.
                                data.put("name", data.optString("lcname_org"));
                                data.put("stime", data.optString("lesson_stime"));
                                data.put("etime", data.optString("lesson_etime"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SchoolApp.getInstance().setUserProfile(data);
                            // The lesson field must hold integer text here, because parseInt
                            // throws on anything else.
                            int lessonNum = Integer.parseInt(lesson);
                            Intent rollcallIntent = new Intent(EduHRListActivity.this, MorningAbsentClassActivity.class);
                            rollcallIntent.putExtra("nowDate", nowDate);
                            rollcallIntent.putExtra("classid", classId);
                            rollcallIntent.putExtra("auth", "3");
                            rollcallIntent.putExtra("rollcall_type", "2");
                            rollcallIntent.putExtra("absorder", lessonNum);
                            rollcallIntent.putExtra("from_eduhr", true);
                            startActivityForResult(rollcallIntent, 11022);
                        }
                    });
                }
                lessonViewHolder.schoolNameText.setText(scname);
                lessonViewHolder.orderText.setText(absorderName);
                lessonViewHolder.classText.setText(className);
                lessonViewHolder.lessonText.setText(lessonName);
                lessonViewHolder.sendText.setText(sendDate);
                lessonViewHolder.placeText.setText(roomName);
                lessonViewHolder.orderTimeText.setText(orderTime);
                lessonViewHolder.statusText.setText(statusText);
                // performClick runs the sign button's listener directly, so tapping anywhere on
                // the card starts the same rollcall as the button.
                lessonViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        lessonViewHolder.signCard.performClick();
                    }
                });
            }
        }
        /**
         * View type 1 inflates the date header layout; every other type inflates the lesson
         * layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.models_eduhr_list_date_item, parent, false);
                return new MemoDateViewHolder(view);
            }
            View view = inflater.inflate(R.layout.models_eduhr_list_lsn_item, parent, false);
            return new MemoLessonViewHolder(view);
        }
        class MemoDateViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            MemoDateViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
            }
        }
        /**
         * Holds the lesson layout views, including the sign button card and its label.
         */
        class MemoLessonViewHolder extends RecyclerView.ViewHolder {
            AlleTextView schoolNameText, orderText, classText, lessonText, orderTimeText, placeText, sendText, signText, statusText;
            CardView cardView, signCard;
            MemoLessonViewHolder(View itemView) {
                super(itemView);
                schoolNameText = itemView.findViewById(R.id.schnameText);
                orderText = itemView.findViewById(R.id.absorderText);
                classText = itemView.findViewById(R.id.clsText);
                lessonText = itemView.findViewById(R.id.lsnText);
                orderTimeText = itemView.findViewById(R.id.absorderTimeText);
                placeText = itemView.findViewById(R.id.placeText);
                sendText = itemView.findViewById(R.id.sendText);
                cardView = itemView.findViewById(R.id.cardview);
                signCard = itemView.findViewById(R.id.signBtn);
                signText = itemView.findViewById(R.id.signBtnText);
                statusText = itemView.findViewById(R.id.statusText);
            }
        }
    }
    /**
     * Renders one filter group as checkable options. Each item is a JSONObject with a title and an
     * optional checked flag. The adapter keeps a reference to the list it was given, so toggles
     * change the same objects that the search confirm later reads.
     */
    class FilterOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        private ArrayList<JSONObject> items = new ArrayList<>();
        public FilterOptionAdapter(Context context, ArrayList<JSONObject> item) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = item;
        }
        /**
         * Swaps in a new list and redraws. The old list and its checked flags are dropped, not
         * merged.
         */
        public void setItems(ArrayList<JSONObject> item) {
            this.items = item;
            notifyDataSetChanged();
        }
        /**
         * Returns the live list, not a copy, so callers see and share the current checked flags.
         */
        public static ArrayList<JSONObject> getItems(FilterOptionAdapter adapter) {
            return adapter.items;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            FilterOptionViewHolder viewHolder = (FilterOptionViewHolder) holder;
            String title = item.optString("title");
            // An item without a checked field reads as false, which is how refreshFilterAdapters
            // clears every selection.
            boolean checked = item.optBoolean("checked");
            viewHolder.titleText.setText(title);
            viewHolder.optionLayout.setSelected(true);
            if (checked) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                viewHolder.titleText.setTextColor(Color.parseColor("#1c9cb4"));
            } else {
                viewHolder.checkIcon.setVisibility(View.GONE);
                viewHolder.titleText.setTextColor(Color.parseColor("#797979"));
            }
            viewHolder.optionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tapping select-all sets every item, itself included, to the opposite of
                        // its own current state. Example: with select-all unchecked, one tap
                        // checks all options; a second tap unchecks all. Other items toggle one at
                        // a time and do not update select-all.
                        if (title.equals("全選")) {
                            for (int i = 0; i < FilterOptionAdapter.getItems(FilterOptionAdapter.this).size(); i++) {
                                JSONObject jsonObject = FilterOptionAdapter.getItems(FilterOptionAdapter.this).get(i);
                                jsonObject.put("checked", !checked);
                            }
                            notifyDataSetChanged();
                        } else {
                            item.put("checked", !checked);
                            notifyItemChanged(position);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_eduhr_list_search_item, parent, false);
            return new FilterOptionViewHolder(view);
        }
        class FilterOptionViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            ImageView checkIcon;
            LinearLayout optionLayout;
            FilterOptionViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                checkIcon = itemView.findViewById(R.id.checkIcon);
                optionLayout = itemView.findViewById(R.id.layout);
            }
        }
    }

    // Function Level
    private void loadStaticOptions() {
        // Fills typeArray with two fixed entries, keys "10" and "20". typeOptions is then built as
        // the select-all label followed by each value, so typeOptions[i + 1] matches typeArray
        // element i.
        try {
            typeArray = new JSONArray();
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("key", "10");
            jsonObject1.put("value", "長代");
            typeArray.put(jsonObject1);

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("key", "20");
            jsonObject2.put("value", "短代");
            typeArray.put(jsonObject2);

            typeOptions = new String[typeArray.length() + 1];
            typeOptions[0] = "全選";
            for (int i = 0; i < typeArray.length(); i++) {
                JSONObject cityData = typeArray.getJSONObject(i);
                String city = cityData.optString("value");
                typeOptions[i + 1] = city;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Request Level
    protected void requestToken() {
        // Sends method "token" to getReqall. The getreqall branch of onSuccess acts only when the
        // result is empty.
        JSONObject jdata = new JSONObject();
        try {
            jdata.put("method", "token");
            LeaveAgentService service = new LeaveAgentService(this);
            service.getReqall(SchoolApp.getInstance().getTargetUrlBase(),
                    jdata, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Asks for the memo list with an empty body; the reply is turned into memoItems by
     * applyMemoList.
     */
    protected void requestProfile() {
        JSONObject jdata = new JSONObject();
        try {
            LeaveAgentService service = new LeaveAgentService(this);
            service.getReqmemo(SchoolApp.getInstance().getTargetUrlBase(),
                    jdata, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Opens a new loading dialog, which applyEduPage or onFailure dismisses. The request then
     * carries the three filter strings, where empty means unrestricted, together with pageSize and
     * the 1-based currentPage.
     */
    protected void loadPage() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject jdata = new JSONObject();
        try {
            jdata.put("zx_term", termFilter);
            jdata.put("city_id", cityIdFilter);
            jdata.put("school_type", schoolTypeFilter);
            jdata.put("page_size", pageSize);
            jdata.put("get_page", currentPage);
            LeaveAgentService service = new LeaveAgentService(this);
            service.getTempOpnEdu(SchoolApp.getInstance().getTargetUrlBase(), jdata);
        } catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Rebuilds all three option lists from the current arrays with titles only, which clears every
     * check. It runs when options arrive and when the search dialog's cancel button is pressed.
     */
    private void refreshFilterAdapters() {
        typeItems = new ArrayList<>();
        for (int i = 0; i < typeOptions.length; i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", typeOptions[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            typeItems.add(jsonObject);
        }
        areaItems = new ArrayList<>();
        for (int i = 0; i < areaOptions.length; i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", areaOptions[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            areaItems.add(jsonObject);
        }
        systemItems = new ArrayList<>();
        for (int i = 0; i < systemOptions.length; i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", systemOptions[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            systemItems.add(jsonObject);
        }
        // The adapters receive the new lists, and the typeItems, areaItems and systemItems fields
        // are also updated to point at them.
        typeAdapter.setItems(typeItems);
        areaAdapter.setItems(areaItems);
        systemAdapter.setItems(systemItems);
    }
    /**
     * Requests the filter choices with an empty body; applyOptions handles the reply.
     */
    protected void requestSummary() {
        JSONObject jdata = new JSONObject();
        try {
            LeaveAgentService service = new LeaveAgentService(this);
            service.getTempOpnOption(SchoolApp.getInstance().getTargetUrlBase(),
                    jdata, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {e.printStackTrace();}
    }

    // Callback Level
    @Override
    public void onCancel() {
        // Closes the screen; the back key and the error alert both end here.
        finish();
    }
    /**
     * A tourist is sent to the login screen with from_homepage set. Otherwise the view activity
     * opens, unless an empty getreqall reply has cleared isViewMode, in which case the edit
     * activity opens.
     */
    @Override
    public void onConfirm() {
        if (userInfo.getRole().equals("tourist")) {
            Intent loginIntent = new Intent(this, AccountLoginNewActivity.class);
            loginIntent.putExtra("from_homepage", true);
            startActivity(loginIntent);
        }else if (isViewMode){
            startActivity(new Intent(this, EduHRPersonActivity.class));
        }else {
            startActivity(new Intent(this, EduHRPersonEditActivity.class));
        }
    }
    /**
     * Opens the memo dialog; the empty getreqall reply triggers it the same way.
     */
    @Override
    public void onReset2() {
        showMemoDialog();
    }
    /**
     * Records the tab and swaps the list content and controls. Tab 0 shows search and paging for
     * the entries; any other index shows the history button and the memo list. Both tabs
     * re-evaluate the empty-state text against their own list.
     */
    @Override
    public void onTagSelected(int i) {
        currentTab = i;
        if (i == 0) {
            historyLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(listAdapter);
            pageLayout.setVisibility(View.VISIBLE);
            if (items.size() < 1) noDataText.setVisibility(View.VISIBLE); else noDataText.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            recyclerView.setAdapter(memoAdapter);
            pageLayout.setVisibility(View.GONE);
            if (memoItems.size() < 1) noDataText.setVisibility(View.VISIBLE); else noDataText.setVisibility(View.GONE);
        }
    }
}
