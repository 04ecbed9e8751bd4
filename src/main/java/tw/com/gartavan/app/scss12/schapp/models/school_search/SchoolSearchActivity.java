/*
 * Shows a searchable list of schools, with role-based colouring, a region and school-type filter
 * dialog, and a keyword search. At start-up the screen requests the filter options and then a
 * search with empty conditions. Both replies come back through onSuccess by API name. The option
 * lists carry an "is_select" flag that the dialog's tag views, the confirm handler and the clear
 * handler all read and write. Confirming the dialog turns the flagged entries into comma-separated
 * IDs for a new search. Each search reply replaces searchResults, and the inner adapter reorders
 * it so the user's own school comes first, then favourites, then the rest.
 */
package tw.com.gartavan.app.scss12.schapp.models.school_search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.StdBasicApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.SchoolFavoriteStore;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SchoolSearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Cuts the package from the full class name, so "a.b.SchoolSearchActivity" becomes
     * "SchoolSearchActivity". It is used as the log tag in onSuccess.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private LayoutInflater inflater;
    private EditText searchEdit;
    private LinearLayout filterButtonLayout;
    private LinearLayout filterLayout;
    private RelativeLayout filterHeaderLayout;
    private AlleTextView filterText;
    private AlleTextView cleanFilterText;
    private LinearLayout filterContentLayout;
    private ImageView filterIcon;
    private LinearLayout searchLayout;
    private AlleTextView addrText;
    private AlleTextView addrContentText;
    private AlleTextView typeText;
    private AlleTextView typeContentText;
    /**
     * Counts of flagged tags per group. They change as soon as a tag is tapped in the dialog, so
     * the dialog header shows the live count before confirm.
     */
    private int selectedAddrCount = 0;
    private int selectedTypeCount = 0;
    /**
     * Display strings of the selected names, joined with "、". They are rebuilt only when the
     * dialog is confirmed and are read by the collapsed and expanded filter panel.
     */
    private String selectedAddrNames = "";
    private String selectedTypeNames = "";
    private RecyclerView recyclerView;
    private SchoolSearchAdapter adapter;
    private AlertDialog filterDialog;
    private LinearLayout keywordSearchLayout;

    /**
     * Option lists filled from the getSearchOption reply, each JSONObject extended with an
     * "is_select" flag. The same objects back the dialog tags, so changing a flag here changes
     * what the tags render after the next notify or rebuild.
     */
    private final List<JSONObject> addrCityList = new ArrayList();
    private final List<JSONObject> schTypeList = new ArrayList();
    // 查詢API回應的全部學校
    private JSONArray searchResults = new JSONArray();

    // 為了讓內部類別(filterDialog內的TagFlowLayout)能存取，透過getter、setter來管理
    static int getSelectedAddrCount(SchoolSearchActivity activity) { return activity.selectedAddrCount; }
    /**
     * Each accessor reads or writes the live field rather than a copy, so the anonymous listeners
     * and the adapter always see the current filter state.
     */
    static List getAddrCityList(SchoolSearchActivity activity) { return activity.addrCityList; }
    static EditText getSearchEdit(SchoolSearchActivity activity) { return activity.searchEdit; }
    static AlertDialog getFilterDialog(SchoolSearchActivity activity) { return activity.filterDialog; }
    static String getSelectedAddrNames(SchoolSearchActivity activity) { return activity.selectedAddrNames; }
    static String getSelectedTypeNames(SchoolSearchActivity activity) { return activity.selectedTypeNames; }
    static LinearLayout getFilterContentLayout(SchoolSearchActivity activity) { return activity.filterContentLayout; }
    static LayoutInflater getInflater(SchoolSearchActivity activity) { return activity.inflater; }
    static JSONArray getSearchResults(SchoolSearchActivity activity) { return activity.searchResults; }
    static int getSelectedTypeCount(SchoolSearchActivity activity) { return activity.selectedTypeCount; }
    static List getSchTypeList(SchoolSearchActivity activity) { return activity.schTypeList; }
    static AccountData getUserInfo(SchoolSearchActivity activity) { return activity.userInfo; }
    static void setSelectedAddrCount(SchoolSearchActivity activity, int selectedAddrCount) { activity.selectedAddrCount = selectedAddrCount; }
    static void setSelectedAddrNames(SchoolSearchActivity activity, String selectedAddrNames) { activity.selectedAddrNames = selectedAddrNames; }
    static void setSelectedTypeNames(SchoolSearchActivity activity, String selectedTypeNames) { activity.selectedTypeNames = selectedTypeNames; }
    static void setSelectedTypeCount(SchoolSearchActivity activity, int selectedTypeCount) { activity.selectedTypeCount = selectedTypeCount; }
    static void setFilterState(SchoolSearchActivity activity, int state) { activity.applyFilterState(state); }

    /**
     * Binding views must come before binding listeners, because the listeners are set on the bound
     * views. The adapter is created before either request is sent, because the success handler
     * calls adapter.refreshList for search replies.
     */
    private void setupScreen(){
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        bindViews();
        bindListeners();

        setupToolbar();

        // The role string picks the search bar's background colour. "sol" and "sch" share one
        // colour, as do "crd" and "tourist"; any other role falls to the default colour.
        switch (userInfo.getRole()) {
            case "std":
                searchLayout.setBackgroundColor(Color.parseColor("#295b61"));
                break;
            case "par":
                searchLayout.setBackgroundColor(Color.parseColor("#185074"));
                break;
            case "sol":
            case "sch":
                searchLayout.setBackgroundColor(Color.parseColor("#007ba0"));
                break;
            case "crd":
            case "tourist":
                searchLayout.setBackgroundColor(Color.parseColor("#442e81"));
                break;
            default:
                searchLayout.setBackgroundColor(Color.parseColor("#474b90"));
                break;
        }

        // 設置 RecyclerView 和 Adapter
        adapter = new SchoolSearchAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Only the "sch" role sees the keyword box. INVISIBLE rather than GONE keeps its space in
        // the layout.
        if(!userInfo.getRole().equals("sch")){
            keywordSearchLayout.setVisibility(View.INVISIBLE);
        }

        loadSearchOptions(); //送出getSearchOption API，設定下拉選單內容
        searchSchools("",""); //送出getNromalSearch API，用空的搜尋條件查詢全部學校
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so a
     * repeated call never stacks two toolbars. commitAllowingStateLoss commits even if the
     * activity state has already been saved, where commit would throw.
     */
    private void setupToolbar(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 建立fragment轉場。
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 如果目前RES ID是空的，代表還沒建立。
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            // 設定Toolbar顯示的TITLE
            ToolbarFragment toolBar = ToolbarFragment.newInstance("學校資料查詢", 4);
            fragmentTransaction.add(R.id.modeltopLayout, toolBar);
            // 開始轉場，完成顯示
            fragmentTransaction.commitAllowingStateLoss();
        }
        else {
            // 設定Toolbar顯示的TITLE
            ToolbarFragment toolBar = ToolbarFragment.newInstance("學校資料查詢", 4);
            fragmentTransaction.replace(R.id.modeltopLayout, toolBar);
            // 開始轉場，完成顯示
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void bindViews () {
        searchEdit = findViewById(R.id.edit_search);
        filterButtonLayout = findViewById(R.id.linear_dofilter);
        filterLayout = findViewById(R.id.linear_filter);
        filterHeaderLayout = findViewById(R.id.relative_filter_header);
        filterText = findViewById(R.id.tv_filter);
        cleanFilterText = findViewById(R.id.tv_clean_filter);
        filterContentLayout = findViewById(R.id.linear_filter_content);
        filterIcon = findViewById(R.id.img_icon);
        addrText = findViewById(R.id.tv_addr);
        addrContentText = findViewById(R.id.tv_addr_content);
        typeText = findViewById(R.id.tv_type);
        typeContentText = findViewById(R.id.tv_type_content);
        recyclerView = findViewById(R.id.recyclerView);
        keywordSearchLayout = findViewById(R.id.linear_keyword_search);
        searchLayout = findViewById(R.id.linear_search);
    }

    // 監聽器
    private void bindListeners() {
        // 鍵盤enter鍵事件
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false for other actions
                // leaves them to the default handling. A blank keyword runs the unfiltered search
                // instead of a keyword search, and the keyword search does not carry the region or
                // type selections.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String keyword = searchEdit.getText().toString();
                    if(!StringUtil.isBlank(keyword)) {
                        searchByKeyword(keyword);
                    }else {
                        searchSchools( "", "");
                    }
                    return true;
                }
                return false;
            }
        });

        filterButtonLayout.setOnClickListener(new View.OnClickListener(){ // 篩選按鈕
            @Override
            public void onClick(View view) {
                // The dialog exists only after the getSearchOption reply has built it, so taps
                // before then do nothing.
                if(getFilterDialog(SchoolSearchActivity.this) != null ) getFilterDialog(SchoolSearchActivity.this).show();
            }
        });

        filterHeaderLayout.setOnClickListener(new View.OnClickListener() { // 進階搜尋篩選收合按鈕
            @Override
            public void onClick(View v) {
                // Toggles between collapsed (2) and expanded (3) based on whether the detail area
                // is currently shown.
                if (getFilterContentLayout(SchoolSearchActivity.this).getVisibility() == View.VISIBLE) {
                    applyFilterState(2); // 摺疊篩選區塊的狀態
                } else {
                    applyFilterState(3); // 展開篩選區塊的狀態
                }
            }
        });

        cleanFilterText.setOnClickListener(new View.OnClickListener() { // 清除篩選按鈕
            @Override
            public void onClick(View view) {
                // Resets both counts, both name strings and every "is_select" flag, so the stored
                // state matches an empty filter before the dialog is rebuilt.
                setSelectedAddrCount(SchoolSearchActivity.this, 0);
                setSelectedTypeCount(SchoolSearchActivity.this, 0);
                setSelectedAddrNames(SchoolSearchActivity.this, "");
                setSelectedTypeNames(SchoolSearchActivity.this, "");
                for(int i = 0; i < getAddrCityList(SchoolSearchActivity.this).size(); i++){
                    try {
                        ((JSONObject)getAddrCityList(SchoolSearchActivity.this).get(i)).put("is_select", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for(int i = 0; i < getSchTypeList(SchoolSearchActivity.this).size(); i++){
                    try {
                        ((JSONObject)getSchTypeList(SchoolSearchActivity.this).get(i)).put("is_select", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(getFilterDialog(SchoolSearchActivity.this) != null) showFilterDialog(); // 重建彈出視窗，使標籤與已選數量回到未選取狀態
                // Hides the filter panel, then reloads all schools with empty conditions.
                applyFilterState(1);
                searchSchools("","");
            }
        });
    }

    /**
     * 套用篩選區塊顯示狀態
     * @param state 將進階搜尋的篩選區塊
     *              1.不顯示
     *              2.摺疊
     *              3.展開
     */
    private void applyFilterState(int state) {
        switch (state){
            case 1: // 隱藏
                filterLayout.setVisibility(View.GONE); // 篩選欄位隱藏
                break;
            case 2: // 摺疊
                filterLayout.setVisibility(View.VISIBLE); // 篩選欄位顯示
                filterContentLayout.setVisibility(View.GONE); // 隱藏篩選內容
                filterIcon.setImageResource(R.drawable.icon_chevron_down); // 指向下的箭頭圖片
                // 搜尋文字排列
                if(!selectedAddrNames.equals("") && !selectedTypeNames.equals("")){
                    filterText.setText(String.format("搜尋%s、%s", selectedAddrNames, selectedTypeNames));
                }else if(!selectedAddrNames.equals("")){
                    filterText.setText(String.format("搜尋%s", selectedAddrNames));
                }else if(!selectedTypeNames.equals("")){
                    filterText.setText(String.format("搜尋%s", selectedTypeNames));
                }

                break;
            case 3: // 展開
                filterLayout.setVisibility(View.VISIBLE); // 篩選欄位
                filterContentLayout.setVisibility(View.VISIBLE); // 顯示展開部分
                filterIcon.setImageResource(R.drawable.icon_chevron_up); // 指向上的箭頭圖片
                filterText.setText("您的搜尋條件");
                addrText.setText(String.format("地區(已選%s)", selectedAddrCount));
                typeText.setText(String.format("學制(已選%s)", selectedTypeCount));
                addrContentText.setText(selectedAddrNames);
                typeContentText.setText(selectedTypeNames);
                break;
        }
    }

    // 顯示篩選彈出視窗
    private void showFilterDialog() {
        // Builds a fresh dialog and replaces filterDialog on every call, so the tags are rendered
        // from the current "is_select" flags rather than from any earlier view state.
        View filterLayoutView = LayoutInflater.from(this).inflate(R.layout.dialog_school_search_filter, null);

        AlertDialog.Builder dialogBuiler = new AlertDialog.Builder(this);
        dialogBuiler.setCancelable(true); // 使彈出視窗可被取消關閉
        dialogBuiler.setView(filterLayoutView); // 將彈出的layout放到Dialog裡
        filterDialog = dialogBuiler.create();

        AlleTextView addrText = filterLayoutView.findViewById(R.id.tv_addr);
        TagFlowLayout addrContentLayout = filterLayoutView.findViewById(R.id.tagflow_addr_content);
        AlleTextView typeText = filterLayoutView.findViewById(R.id.tv_type);
        TagFlowLayout typeContentLayout = filterLayoutView.findViewById(R.id.tagflow_type_content);
        AlleTextView confirmbtn = filterLayoutView.findViewById(R.id.tv_confirm); // 確認按鈕
        AlleTextView cancelbtn = filterLayoutView.findViewById(R.id.tv_cancel); // 取消按鈕

        // 縣市UI
        addrContentLayout.setAdapter(new TagAdapter<JSONObject>(addrCityList){
            @Override
            public View getView(FlowLayout parent, int position, JSONObject city) {
                // One tag view per option. Text colour and background follow the item's stored
                // "is_select" flag, so a rebuilt or notified adapter always shows the flag's
                // value.
                View view = getInflater(SchoolSearchActivity.this).inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(com.youth.banner.R.id.text);
                img.setVisibility(View.GONE);

                String cityName = city.optString("city");
                boolean isSelect = city.optBoolean("is_select");
                text.setText(cityName);
                if(isSelect){ // 被選取的標籤樣式
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                }else { // 未被選取的標籤樣式
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }

            @Override
            public void onSelected(int position, View v) {
                // Flips the stored flag and adjusts the region count to match. With a count of 2,
                // tapping an unselected tag makes it 3 and sets the flag true; tapping it again
                // brings it back to 2. notifyDataChanged redraws the tags so the new style
                // appears.
                super.onSelected(position, v);
                try {
                    boolean isSelect = ((JSONObject)getAddrCityList(SchoolSearchActivity.this).get(position)).optBoolean("is_select"); // 取得選取狀態
                    // 更新已選取數量
                    if(isSelect) {
                        setSelectedAddrCount(SchoolSearchActivity.this, getSelectedAddrCount(SchoolSearchActivity.this) - 1);
                    }else {
                        setSelectedAddrCount(SchoolSearchActivity.this, getSelectedAddrCount(SchoolSearchActivity.this) + 1);
                    }
                    addrText.setText(String.format("地區(已選%s)", getSelectedAddrCount(SchoolSearchActivity.this)));
                    ((JSONObject)getAddrCityList(SchoolSearchActivity.this).get(position)).put("is_select", isSelect?false:true); // 儲存選擇狀態
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 學制UI
        typeContentLayout.setAdapter(new TagAdapter<JSONObject>(schTypeList){
            @Override
            public View getView(FlowLayout parent, int position, JSONObject schType) {
                // Same rendering as the region tags, but the label comes from "name".
                View view = getInflater(SchoolSearchActivity.this).inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(com.youth.banner.R.id.text);
                img.setVisibility(View.GONE);

                String schTypeName = schType.optString("name");
                boolean isSelect = schType.optBoolean("is_select");
                text.setText(schTypeName);
                if(isSelect){ // 被選取的標籤樣式
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                }else { // 未被選取的標籤樣式
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }

            @Override
            public void onSelected(int position, View v) {
                // Same toggle as the region tags, but it updates the school-type count and the
                // type header.
                super.onSelected(position, v);
                try {
                    boolean isSelect = ((JSONObject)getSchTypeList(SchoolSearchActivity.this).get(position)).optBoolean("is_select"); // 取得選取狀態
                    // 更新已選取數量
                    if(isSelect) {
                        setSelectedTypeCount(SchoolSearchActivity.this, getSelectedTypeCount(SchoolSearchActivity.this) - 1);
                    }else {
                        setSelectedTypeCount(SchoolSearchActivity.this, getSelectedTypeCount(SchoolSearchActivity.this) + 1);
                    }
                    typeText.setText(String.format("學制(已選%s)", getSelectedTypeCount(SchoolSearchActivity.this)));
                    ((JSONObject)getSchTypeList(SchoolSearchActivity.this).get(position)).put("is_select", isSelect?false:true);
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 確認按鈕點擊事件
        confirmbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are cleared first, because the loops below append to them.
                setSelectedAddrNames(SchoolSearchActivity.this, "");
                setSelectedTypeNames(SchoolSearchActivity.this, "");
                String addrIds = "";
                String typeValues = "";

                // Each flagged entry adds ",id" to the ID string and "、city" to the name string.
                // With cities 3 and 7 flagged, addrIds becomes ",3,7", and the leading separator
                // is removed below, giving "3,7".
                for(int i = 0; i < getAddrCityList(SchoolSearchActivity.this).size(); i++){
                    JSONObject item = (JSONObject) getAddrCityList(SchoolSearchActivity.this).get(i);
                    String city = item.optString("city");
                    int id = item.optInt("id");
                    if(item.optBoolean("is_select")){
                        addrIds = addrIds.concat(String.format(",%s", id));
                        setSelectedAddrNames(SchoolSearchActivity.this, getSelectedAddrNames(SchoolSearchActivity.this).concat(String.format("、%s", city)));
                    }
                }

                // Same as the region loop, but it collects each flagged item's "value" and "name".
                for(int i = 0; i < getSchTypeList(SchoolSearchActivity.this).size(); i++){
                    JSONObject item = (JSONObject) getSchTypeList(SchoolSearchActivity.this).get(i);
                    String name = item.optString("name");
                    String value = item.optString("value");
                    if(item.optBoolean("is_select")){
                        typeValues = typeValues.concat(String.format(",%s", value));
                        setSelectedTypeNames(SchoolSearchActivity.this, getSelectedTypeNames(SchoolSearchActivity.this).concat(String.format("、%s", name)));
                    }
                }

                // Removes the leading comma; an empty string stays empty and means no condition
                // for that group.
                addrIds = addrIds.equals("") ? "" : addrIds.substring(1);
                typeValues = typeValues.equals("") ? "" : typeValues.substring(1);

                // Removes the leading "、" from a non-empty name list, so "、A、B" becomes "A、B".
                if(!getSelectedAddrNames(SchoolSearchActivity.this).equals("")){
                    setSelectedAddrNames(SchoolSearchActivity.this, getSelectedAddrNames(SchoolSearchActivity.this).substring(1));
                }

                if(!getSelectedTypeNames(SchoolSearchActivity.this).equals("")){
                    setSelectedTypeNames(SchoolSearchActivity.this, getSelectedTypeNames(SchoolSearchActivity.this).substring(1));
                }

                // With nothing selected the panel is hidden; otherwise it is shown collapsed with
                // the summary line.
                if(getSelectedTypeCount(SchoolSearchActivity.this) + getSelectedAddrCount(SchoolSearchActivity.this) == 0){
                    applyFilterState(1);
                }else {
                    applyFilterState(2);
                }

                // The argument order is types first, then region IDs, matching searchSchools'
                // parameters.
                searchSchools(typeValues, addrIds);
                getFilterDialog(SchoolSearchActivity.this).dismiss();
            }
        });

        // 取消按鈕點擊事件
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. Tag taps have already changed the flags and
                // counts, and the dialog is reused on the next open.
                getFilterDialog(SchoolSearchActivity.this).dismiss();
            }
        });
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Falls back to the string resource when the reply has no "message" key.
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01:Bad input" becomes "Bad input". Without a
            // colon, indexOf returns -1, so the whole message is kept.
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
    public void onSuccess(JSONArray responseData, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + responseData + " extra = " + jsonObject);
        // Both search kinds share one path: the reply replaces all earlier results, and the
        // adapter re-sorts them.
        switch (apiName){
            case "getNromalSearch": // 一般搜尋
            case "keywordSearch": // 關鍵字搜尋
                searchResults = responseData; // 將API回傳資料寫入searchResults
                adapter.refreshList(); // 重新刷新RecycerView列表
                break;
            case "getSearchOption": // 送出查詢頁取得查詢選項API
                // Reads both option arrays from the reply's first element. Each item is marked
                // unselected before it is appended to the shared list, and the filter dialog is
                // then built from those lists.
                JSONArray schTypes = responseData.optJSONObject(0).optJSONArray("sch_type_list");
                JSONArray cities = responseData.optJSONObject(0).optJSONArray("addr_city_list");
                JSONObject schtypeItem, cityItem;

                for(int i=0; i<schTypes.length(); i++){
                    schtypeItem = schTypes.optJSONObject(i);
                    schtypeItem.put("is_select", false);
                    schTypeList.add(schtypeItem);
                }

                for(int i=0; i<cities.length(); i++){
                    cityItem = cities.optJSONObject(i);
                    cityItem.put("is_select", false);
                    addrCityList.add(cityItem);
                }
                showFilterDialog(); // 建立進階查詢選單
                break;
            // A reply named getSchDetail is accepted here and ignored.
            case "getSchDetail":
                break;
        }
    }

    /**
     * Holds the ordered rows shown in the list. refreshList rebuilds them from the activity's
     * searchResults, and the constructor's list is only the starting value.
     */
    public class SchoolSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public SchoolSearchAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }
        // 重新刷新列表排序
        public void refreshList(){
            JSONObject tempSchool = new JSONObject();
            String schno;
            items = new ArrayList<>();
            for(int i=0; i<getSearchResults(SchoolSearchActivity.this).length(); i++){
                JSONObject schObj = getSearchResults(SchoolSearchActivity.this).optJSONObject(i);
                schno = schObj.optString("schno");

                // If several entries match the user's school number, only the last one is kept in
                // tempSchool.
                if(schno.equals(getUserInfo(SchoolSearchActivity.this).getSchno())){
                    tempSchool = schObj;
                }
                else if(SchoolFavoriteStore.getInstance(SchoolSearchActivity.this).findId(getUserInfo(SchoolSearchActivity.this).getIdentity(), schno) >= 0){
                    items.add(0, schObj);
                }else {
                    items.add(schObj);
                }
            }
            // An empty JSONObject marks "no own school found". The own school is added last so it
            // lands above the favourites.
            if(tempSchool.length() > 0){
                items.add(0, tempSchool);
            }

            notifyDataSetChanged(); // 通知RecyclerView更新
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The values the click handlers use are read into locals for this row. Every listener is
         * set again on each bind, so a recycled holder never acts on the school it showed before.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try{
                JSONObject item = items.get(position);
                SchoolViewHolder schoolViewHolder = (SchoolViewHolder) holder;
                String schname = item.optString("schname");
                String sname = item.optString("sname");
                String areaName = item.optString("area_name");
                String schno = item.optString("schno");
                String homepage = item.optString("schhomepage");
                String schaddress = item.optString("schaddress");
                String schphone = item.optString("schphone");
                // The favourite state is looked up from the store for the current identity on
                // every bind, so the heart matches the stored state after onResume or a toggle.
                boolean isFavorite = SchoolFavoriteStore.getInstance(SchoolSearchActivity.this).findId(getUserInfo(SchoolSearchActivity.this).getIdentity(), schno) >= 0;

                schoolViewHolder.cardView.setCardBackgroundColor(Color.parseColor("#1893f6")); // 卡片背景顏色
                // The badge shows the first character of the short name, or of the full name when
                // the short name is empty. For example, "ABC" shows "A".
                schoolViewHolder.snameText.setText(sname.equals("")?schname.substring(0, 1):sname.substring(0, 1));

                // The title prefers the full name and falls back to the short name.
                schoolViewHolder.schNameText.setText(schname.equals("")?sname:schname);
                schoolViewHolder.areaNameText.setText(areaName);
                // Each contact row is hidden when its field is empty, so no tap handler can fire
                // with an empty web address, street address or phone number.
                if(homepage.equals("")){ // 當學校網址為空，隱藏學校網址欄位
                    schoolViewHolder.webLayout.setVisibility(View.GONE);
                }else {
                    schoolViewHolder.webText.setText(homepage);
                    schoolViewHolder.webLayout.setVisibility(View.VISIBLE);
                }
                if(schaddress.equals("")) {
                    schoolViewHolder.addressLayout.setVisibility(View.GONE);
                }else {
                    schoolViewHolder.addressText.setText(schaddress);
                    schoolViewHolder.addressLayout.setVisibility(View.VISIBLE);
                }
                if(schphone.equals("")) {
                    schoolViewHolder.phoneLayout.setVisibility(View.GONE);
                }else {
                    schoolViewHolder.phoneText.setText(schphone);
                    schoolViewHolder.phoneLayout.setVisibility(View.VISIBLE);
                }

                if(isFavorite){
                    schoolViewHolder.heartImage.setImageResource(R.drawable.icon_heart2);
                }else {
                    schoolViewHolder.heartImage.setImageResource(R.drawable.icon_heart);
                }

                // 網站按鈕事件: 進入學校網站
                schoolViewHolder.webLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(homepage));
                        startActivity(intent);
                    }
                });

                // 住址按鈕事件: google map進行路線規劃
                schoolViewHolder.addressLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // The route request uses the school address as both start and destination,
                        // with the address appended to the URL as is.
                        Uri navigation = Uri.parse("http://maps.google.com/maps?f=d&saddr="+schaddress+"&daddr="+schaddress+"&hl=tw");
                        Intent intent = new Intent(Intent.ACTION_VIEW, navigation);
                        startActivity(intent);
                    }
                });

                // 電話按鈕事件: 進入撥號頁面
                schoolViewHolder.phoneLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + schphone));
                        startActivity(intent);
                    }
                });

                // 愛心按鈕事件: 切換收藏狀態
                schoolViewHolder.heartImage.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // After toggling, the list is rebuilt and re-sorted, so the tapped school
                        // may move to or from the favourites block.
                        SchoolFavoriteStore.getInstance(SchoolSearchActivity.this).toggle(getUserInfo(SchoolSearchActivity.this).getIdentity(), schno);
                        refreshList();
                    }
                });

                // 點選學校資訊，進入學校詳細資訊頁面
                schoolViewHolder.layout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SchoolSearchActivity.this, SchoolSearchDetailActivity.class);
                        intent.putExtra("schno", schno);
                        startActivity(intent);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // All rows use one layout and one holder type, so the view type is ignored.
            View convertView = inflater.inflate(R.layout.item_school_search, parent, false);
            return new SchoolViewHolder(convertView);
        }

        /**
         * Caches the row's child views once per holder, so binding does not search the view tree
         * again.
         */
        class SchoolViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            CardView cardView;
            AlleTextView snameText;
            ImageView heartImage;
            AlleTextView schNameText;
            AlleTextView areaNameText;
            LinearLayout webLayout;
            AlleTextView webText;
            LinearLayout addressLayout;
            AlleTextView addressText;
            LinearLayout phoneLayout;
            AlleTextView phoneText;

            SchoolViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                cardView = itemView.findViewById(R.id.card_bg);
                snameText = itemView.findViewById(R.id.tv_sname);
                heartImage = itemView.findViewById(R.id.img_heart);
                schNameText = itemView.findViewById(R.id.tv_schname);
                areaNameText = itemView.findViewById(R.id.tv_area_name);
                webLayout = itemView.findViewById(R.id.linear_web);
                webText = itemView.findViewById(R.id.tv_web);
                addressLayout = itemView.findViewById(R.id.linear_address);
                addressText = itemView.findViewById(R.id.tv_address);
                phoneLayout = itemView.findViewById(R.id.linear_phone);
                phoneText = itemView.findViewById(R.id.tv_phone);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_search);
        SchoolApp.getInstance().registerActivity(this);

        setupScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the order from the last results, so favourite changes made on another screen
        // show up when returning. On first start, searchResults is still empty, so the list stays
        // empty until the search reply arrives.
        adapter.refreshList(); // 頁面重新顯示時更新學校收藏狀態
    }

    @Override
    public void onCancel() {
        finish();
    }
    @Override public void onReset2() {}
    @Override public void onConfirm() {}

    /**
     * 顯示學校搜尋
     * @param typeValues 學制下拉選單的值，以逗號分隔
     * @param addrCityIDs 地區縣市下拉選單的ID，以逗號分隔
     */
    protected void searchSchools(String typeValues, String addrCityIDs) {
        try {
            JSONObject para = new JSONObject();
            para.put("sch_type_values", typeValues);
            para.put("addr_city_ids", addrCityIDs);
            StdBasicApi api = new StdBasicApi(this);
            // Tourists call the search service by an explicit path with only the base URL.
            // Other roles also send their access token.
            if(userInfo.getRole().equals("tourist")){ // 遊客
                String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
                api.sendRestRequest("getNromalSearch", baseUrl, "web-schsearch/rest/service/normalSearch", para);
            }else { // 一般角色
                String accessToken = userInfo.getAccessToken();
                String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
                api.fetchSchsearch("getNromalSearch", baseUrl, para, accessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得查詢選項清單
     */
    protected void loadSearchOptions() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getSearchOption");
            StdBasicApi api = new StdBasicApi(this);

            if(userInfo.getRole().equals("tourist")){ // 遊客
                String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
                api.sendRestRequest("getSearchOption", baseUrl, "web-schsearch/rest/service/getSearchOption", para);
            }else {
                String accessToken = userInfo.getAccessToken();
                String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
                api.fetchSchsearch("getSearchOption", baseUrl, para, accessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用關鍵字搜尋
     * @param keyword 搜尋關鍵字
     */
    protected void searchByKeyword(String keyword) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "keywordSearch");
            para.put("keyword", keyword);

            StdBasicApi api = new StdBasicApi(this);
            String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
            api.fetchSchsearch("keywordSearch", baseUrl, para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
