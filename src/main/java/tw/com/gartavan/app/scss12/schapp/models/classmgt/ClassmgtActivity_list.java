/*
 * A weekly list screen of room and lesson reservation records, fetched by date range and shown
 * grouped by day. initScreen binds the views, adds the toolbar and tab fragments, reads the user's
 * role and asks for the current week. onSuccess routes each reply by its api name: the first
 * schedule reply becomes the base list, and later ones are merged before or after it as the user
 * pulls down or up. Records are kept in dataArray and filtered into displayList, with a header row
 * at each change of date, which ScheduleAdapter renders. Cancelling a record sends a status
 * update, then marks that row as withdrawn in place.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.api.ClassMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONException;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ClassmgtActivity_list extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Keeps only the text after the last dot of the class name, so this class logs under
     * "ClassmgtActivity_list".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView noDataView;
    private com.handmark.pulltorefresh.library.PullToRefreshListView pullListView;
    private ScheduleAdapter listAdapter;
    private SchoolApp session;
    private String[] placeNames;
    private android.app.ProgressDialog progressDialog;
    private android.widget.Spinner placeSpinner;
    private android.widget.CheckBox normalCheck;
    private android.widget.CheckBox lessonCheck;
    private AccountData userInfo;
    private String currentDate; //當前日期
    private TagListFragment tabFragment;
    /**
     * Every schedule record fetched so far, in the order the merges produced; it is replaced or
     * merged, never filtered, so filters can be re-applied at any time.
     */
    private org.json.JSONArray dataArray = new org.json.JSONArray();
    /**
     * Filled once by buildTabItems; being final and appended to, a second call would add four more
     * entries to the same array.
     */
    private final org.json.JSONArray tabArray = new org.json.JSONArray();
    /**
     * Rows the adapter shows: date header objects carrying isHeader and date, mixed with record
     * objects taken from dataArray. It is rebuilt as a new list on each filter or cancel pass.
     */
    private java.util.ArrayList<org.json.JSONObject> displayList = new java.util.ArrayList<>();
    /**
     * Start date of the most recent forward page; each pull-up moves it 7 days later before
     * querying.
     */
    private String nextWeekStart; //畫面上顯示時－下一頁
    /**
     * Start date of the most recent backward page; each pull-down moves it 7 days earlier before
     * querying.
     */
    private String previousWeekStart; //畫面上顯示時－上一頁
    private String userRole = "";
    private String emptyMessage;//查無資料時，畫面顯示訊息
    private String pageDirection;//取得資料的方式
    /**
     * Stays true until a schedule reply with at least one record arrives, so until then every
     * schedule reply goes through showInitialData and asks for the place list again.
     */
    private boolean firstPage = true; //宣告畫面第一次載入
    /**
     * Id of the record whose cancel was confirmed most recently; refreshAfterCancel uses it to
     * find the row to mark.
     */
    private int pendingId;
    /**
     * Index of the tab this screen stands for; it starts at 0, so choosing tab 0 does not start a
     * new copy of this screen.
     */
    private int currentTab = 0;

    /**
     * 送出取消申請單的 API 請求
     *
     * @param id 申請單 ID
     * @throws org.json.JSONException JSON 異常
     */
    private void sendCancelRequest(final int id) throws org.json.JSONException {
        // The body carries a one-element id array and status "3", the same value
        // refreshAfterCancel writes into the row and that getView shows as withdrawn.
        org.json.JSONObject params = new org.json.JSONObject();
        org.json.JSONArray ids = new org.json.JSONArray();
        ids.put(id);
        params.put("scadat_ids", ids);
        params.put("status", "3");
        new ClassMgtApi(this).updateCheck(session.getTargetUrlBase(), params, session.getAccessToken());
    }

    /**
     * 顯示刪除確認對話框
     *
     * @param item 申請單資料
     */
    private void showDeleteDialog(final org.json.JSONObject item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.classmgt_delete_check);
        builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                try {
                    // Stored before the request goes out, so the reply handler knows which record
                    // to update even though the reply is not matched to it here.
                    pendingId = item.getInt("id");
                    sendCancelRequest(item.getInt("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 載入本週資料
     */
    private void loadCurrentWeek() {
        try {
            // The first query is keyed by the school number and spans currentDate to 7 days later,
            // while the paged queries use a 6-day span from their start.
            org.json.JSONObject params = new org.json.JSONObject();
            params.put("dbschema", userInfo.getSchno());
            params.put("scadat_date", currentDate);
            params.put("scadat_date_end", DateTools.addDays(currentDate, 7));//資料抓7天
            new ClassMgtApi(this).selectScadat(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化畫面
     */
    private void initScreen() {
        session = SchoolApp.getInstance();
        listAdapter = new ScheduleAdapter(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        // The dialog is shown before any request and is dismissed by rebuildList, by the empty
        // branch of showInitialData, or by onFailure.
        progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // The same DateTools.currentTimestamp(8) value is used again in getView to decide which
        // header reads as today.
        currentDate = DateTools.currentTimestamp(8);
        // Starts one day after today, so the first pull-up moves it to today plus 8 and asks for
        // today plus 8 to today plus 14, just after the first window.
        nextWeekStart = DateTools.addDays(currentDate, 1);
        // Starts at today, so the first pull-down asks for today minus 7 through today minus 1.
        previousWeekStart = DateTools.currentTimestamp(8);
        // bindViews needs listAdapter to exist already, and setupListeners needs the views that
        // bindViews finds, so these calls must stay in this order.
        bindViews();
        setupTitleFragment();
        loadUserRole();
        setupTabs();
        setupListeners();
        // Sent last, because its reply uses the progress dialog, the list view and the adapter set
        // up above.
        loadCurrentWeek();
    }

    /**
     * 取消申請單後刷新列表中的對應項目
     *
     * @throws org.json.JSONException JSON 異常
     */
    private void refreshAfterCancel() throws org.json.JSONException {
        // Unlike rebuildList, this pass keeps every record in dataArray and ignores the checkbox
        // and place filters and the no-data view.
        displayList = new java.util.ArrayList<>();
        String checkDate = "";
        for (int i = 0; i < dataArray.length(); i++) {
            org.json.JSONObject item = dataArray.getJSONObject(i);
            // A header is added only when the date changes from the previous record, so a date
            // gets one header only if its records sit next to each other in dataArray.
            if (!checkDate.equals(item.getString("scadat_date"))) {
                checkDate = item.getString("scadat_date");
                org.json.JSONObject content = new org.json.JSONObject();
                content.put("isHeader", true);
                content.put("date", item.getString("scadat_date"));
                displayList.add(content);
            }
            // Writes "3" into the cached record so the row shows the withdrawn status without
            // fetching the week again.
            if (pendingId == item.getInt("id")) {
                item.put("lsnsubchk", "3");
            }
            // Writes the same object back at its own index, which leaves dataArray's contents
            // unchanged.
            dataArray.put(i, item);
            displayList.add(item);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 載入使用者權限與角色
     */
    private void loadUserRole() {
        // The role string read here gates the reservation tab (roles "3" and "4") and the delete
        // button (role "4", or being the creator).
        userRole = ModuleAuthStore.getInstance(this).getAuth("web-classmgt");
    }

    /**
     * 重新建立顯示列表（套用篩選條件）
     */
    private void rebuildList() {
        try {
            String checkDate = "";
            displayList = new java.util.ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                org.json.JSONObject item = dataArray.getJSONObject(i);
                // An unchecked lesson box hides records whose con_module is "web-lsnmgt", and an
                // unchecked normal box hides all others, so with both unchecked the list is empty.
                if (!lessonCheck.isChecked() && "web-lsnmgt".equals(item.getString("con_module"))) {
                    continue;
                } else if (!normalCheck.isChecked() && !"web-lsnmgt".equals(item.getString("con_module"))) {
                    continue;
                } else if (placeNames != null && !getString(R.string.classmgt_all_place).equals(placeSpinner.getSelectedItem().toString())) {
                    if (!item.getString("preclassname").equals(placeSpinner.getSelectedItem().toString())) {
                        continue;
                    }
                }
                // Header rows come from the records that pass the filters. For kept dates A, A, B
                // the list becomes header A, a1, a2, header B, b1.
                if (!checkDate.equals(item.getString("scadat_date"))) {
                    checkDate = item.getString("scadat_date");
                    org.json.JSONObject content = new org.json.JSONObject();
                    content.put("isHeader", true);
                    content.put("date", item.getString("scadat_date"));
                    displayList.add(content);
                }
                displayList.add(item);
            }
            // An empty result shows the no-data view, but the adapter is still told to redraw, so
            // stale rows are cleared.
            if (displayList.size() < 1) {
                noDataView.setVisibility(android.view.View.VISIBLE);
            } else {
                noDataView.setVisibility(android.view.View.GONE);
            }
            AppLog.log(logTag, "dataList = " + displayList);
            // Dismissed on every rebuild, including ones triggered by the checkboxes or the
            // spinner long after loading.
            progressDialog.dismiss();
            listAdapter.notifyDataSetChanged();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得場地清單
     */
    protected void fetchPendingCount() {
        // The request carries an empty body. Its reply, handled under "lsnsub" in onSuccess,
        // builds the place spinner.
        org.json.JSONObject params = new org.json.JSONObject();
        try {
            new ClassMgtApi(this).selectLsnsub(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 綁定檢視元件
     */
    private void bindViews() {
        placeSpinner = findViewById(R.id.roomspin);
        normalCheck = findViewById(R.id.norcheck);
        lessonCheck = findViewById(R.id.lsncheck);
        noDataView = findViewById(R.id.NoData);
        pullListView = findViewById(R.id.ScadatList);
        // The adapter must be attached before any data arrives, because onSuccess only calls
        // notifyDataSetChanged on it.
        pullListView.setAdapter(listAdapter);
        // BOTH allows pulling from either end: pulling down loads an earlier week and pulling up
        // loads a later one.
        pullListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
    }

    /**
     * 建立 Tab 清單
     *
     * @return Tab 資料陣列
     */
    private org.json.JSONArray buildTabItems() {
        String[] tabNames = getResources().getStringArray(R.array.classmgt_array);
        // Always builds exactly four tabs, so the classmgt_array resource needs at least four
        // entries; the tab order must match the cases in onTagSelected.
        for (int i = 0; i != 4; i++) {
            org.json.JSONObject obj = new org.json.JSONObject();
            try {
                obj.put("tagName", tabNames[i]);
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
            tabArray.put(obj);
        }
        return tabArray;
    }

    /**
     * 綁定事件監聽器
     */
    private void setupListeners() {
        // Each pull only sends a request; the list is updated later in handleListResponse, which
        // also ends the refresh animation.
        pullListView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<android.widget.ListView>() {
            @Override
            public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<android.widget.ListView> refreshView) {
                loadNextWeek();
            }
            @Override
            public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<android.widget.ListView> refreshView) {
                loadPreviousWeek();
            }
        });
        // Both checkboxes and the spinner re-run the same filter pass over the cached dataArray,
        // without any network call.
        normalCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                rebuildList();
            }
        });
        lessonCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                rebuildList();
            }
        });
        // Fires on every selection change, including one reported after setupPlaceSpinner sets a
        // new adapter.
        placeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                rebuildList();
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /**
     * 設定 Tab 元件
     */
    private void setupTabs() {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing an existing fragment instead of adding another keeps a single tab fragment in
        // the container, for example when the activity is recreated with its fragments restored.
        if (fragmentManager.findFragmentById(R.id.modeltabLayout) == null) {
            tabFragment = TagListFragment.newInstance(buildTabItems(), 0);
            fragmentTransaction.add(R.id.modeltabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            tabFragment = TagListFragment.newInstance(buildTabItems(), 0);
            fragmentTransaction.replace(R.id.modeltabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * 設定 Title Fragment
     */
    private void setupTitleFragment() {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Same add-or-replace pattern as setupTabs, so the toolbar container never holds two
        // fragments.
        androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.classmgt_title_list);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * 設定場地下拉選單
     *
     * @param resultArray 場地資料陣列
     * @throws org.json.JSONException JSON 異常
     */
    public void setupPlaceSpinner(org.json.JSONArray resultArray) throws org.json.JSONException {
        java.util.ArrayList<String> typeList = new java.util.ArrayList<>();
        int dataLength = resultArray.length();
        for (int i = 0; i < dataLength; i++) {
            org.json.JSONObject item = resultArray.getJSONObject(i);
            // Only records whose type is "1" become place choices; any other type is skipped.
            if ("1".equals(item.getString("type"))) {
                typeList.add(item.getString("classroom"));//只撈出type=1的資料
            }
        }
        // Slot 0 is the all-places entry and the matched names follow. With five records of which
        // two have type "1", the array has length 3.
        placeNames = new String[typeList.size() + 1];
        placeNames[0] = getString(R.string.classmgt_all_place);
        for (int i = 0; i < typeList.size(); i++) {
            placeNames[i + 1] = typeList.get(i);
        }
        // Assigning placeNames also makes the place filter in rebuildList active, since that
        // branch checks placeNames for null.
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(this, R.layout.spinnertextview, placeNames);
        placeSpinner.setAdapter(adapter);
    }

    /**
     * 載入下一週資料
     */
    private void loadNextWeek() {
        // Moves the forward cursor before the query, so each pull-up asks for the next window,
        // from the new start to 6 days later.
        nextWeekStart = DateTools.addDays(nextWeekStart, 7);
        // Keeps the display date from index 5 onward. The result only builds the toast text used
        // when the reply is empty.
        String displayNext = DateTools.toDisplayDate(nextWeekStart).substring(5);
        String previousEnd = DateTools.addDays(nextWeekStart, -1);
        String previousStart = DateTools.toDisplayDate(previousEnd).substring(5);
        // The message runs from the day before the new start to the new start, joined by "到 ".
        emptyMessage = previousStart + "到 " + displayNext + getString(R.string.classmgt_no_reservation);
        org.json.JSONObject getWebapi_para = new org.json.JSONObject();
        try {
            getWebapi_para.put("dbschema", userInfo.getSchno());
            getWebapi_para.put("scadat_date", nextWeekStart);
            getWebapi_para.put("scadat_date_end", DateTools.addDays(nextWeekStart, 6));
            // The tag tells handleListResponse to append these results after the cached records.
            pageDirection = "back";//向後
            new ClassMgtApi(this).selectScadat(session.getTargetUrlBase(), getWebapi_para, session.getAccessToken());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入上一週資料
     */
    private void loadPreviousWeek() {
        // Moves the backward cursor 7 days earlier; the query then covers that day through 6 days
        // later.
        previousWeekStart = DateTools.addDays(previousWeekStart, -7);
        String previousStart = DateTools.toDisplayDate(previousWeekStart).substring(5);
        String previousEnd = DateTools.addDays(previousWeekStart, 6);
        String displayEnd = DateTools.toDisplayDate(previousEnd).substring(5);
        // Built before the request and shown only if the reply holds no records.
        emptyMessage = previousStart + "到 " + displayEnd + getString(R.string.classmgt_no_data2);
        org.json.JSONObject getWebapi_para = new org.json.JSONObject();
        try {
            getWebapi_para.put("dbschema", userInfo.getSchno());
            getWebapi_para.put("scadat_date", previousWeekStart);
            getWebapi_para.put("scadat_date_end", DateTools.addDays(previousWeekStart, 6));
            // This tag makes handleListResponse put the results before the cached records; it is
            // compared as this exact string.
            pageDirection = "font";//向前
            new ClassMgtApi(this).selectScadat(session.getTargetUrlBase(), getWebapi_para, session.getAccessToken());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示初始資料
     *
     * @param resultArray 資料陣列
     */
    private void showInitialData(org.json.JSONArray resultArray) {
        // Only a non-empty reply clears firstPage and replaces dataArray; an empty first reply
        // leaves the next schedule reply treated as initial too.
        if (resultArray.length() > 0) {
            firstPage = false;
            dataArray = resultArray;
            rebuildList();
        } else {
            // The refresh is ended here as well, since an initial-mode reply can follow a pull
            // gesture when the first week was empty.
            noDataView.setVisibility(android.view.View.VISIBLE);
            progressDialog.dismiss();
            pullListView.onRefreshComplete();
        }
    }

    /**
     * 處理下拉/上拉更新回應
     *
     * @param resultArray 資料陣列
     */
    private void handleListResponse(org.json.JSONArray resultArray) {
        // Called first so the pull indicator stops whether or not records came back.
        pullListView.onRefreshComplete();
        int dataLength = resultArray.length();
        if (dataLength > 0) {
            // For "back", the new records go after the old ones. For "font", they go before, which
            // keeps earlier weeks above later ones.
            if ("back".equals(pageDirection)) {
                dataArray = mergeJsonArrays(dataArray, resultArray);
            } else if ("font".equals(pageDirection)) {
                // Any other value of pageDirection leaves dataArray unchanged, though the list is
                // still rebuilt.
                dataArray = mergeJsonArrays(resultArray, dataArray);
            }
            rebuildList();
        } else {
            // An empty page changes no data and only shows the date range built when the request
            // was sent.
            android.widget.Toast.makeText(this, emptyMessage, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_classmgt_list);
        initScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only the first press counts; held-key repeats go to the default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 合併上一週和下一週的資料
     *
     * @param array1 第一個陣列
     * @param array2 第二個陣列
     * @return 合併後的陣列
     */
    public org.json.JSONArray mergeJsonArrays(org.json.JSONArray array1, org.json.JSONArray array2) {
        StringBuilder mergedJson = new StringBuilder();//結束版的json
        //將array1的json放進去
        try {
            // The result is built as text: each element's JSON, joined by commas and wrapped in
            // brackets, then parsed again. A two-element array1 and a one-element array2 give
            // "[a,b,c]".
            int arraySize1 = array1.length();
            for (int i = 0; i < arraySize1; i++) {
                org.json.JSONObject object = (org.json.JSONObject) array1.get(i);
                if (i == arraySize1 - 1) {//最後一筆
                    mergedJson.append(object.toString());
                } else {
                    mergedJson.append(object.toString());
                    mergedJson.append(",");
                }
            }
            //將array2的json合併到array1的裡面
            int arraySize2 = array2.length();
            // The comma between the two halves is written only when array2 has elements, so an
            // empty array2 leaves array1's text as it was.
            if (arraySize2 > 0) {
                mergedJson.append(",");
            }
            for (int i = 0; i < arraySize2; i++) {
                org.json.JSONObject object = (org.json.JSONObject) array2.get(i);
                if (i == arraySize2 - 1) {//最後一筆
                    mergedJson.append(object.toString());
                } else {
                    mergedJson.append(object.toString());
                    mergedJson.append(",");
                }
            }
            // The brackets are added after both loops, so the joined elements sit inside one JSON
            // array literal.
            mergedJson.insert(0, "[").append("]");
            return new org.json.JSONArray(mergedJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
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
        onCancel();
    }

    @Override
    public void onTagSelected(int tabIndex) {
        AppLog.log("INFO", "index = " + tabIndex);
        // Each case starts the matching screen unless it is already the current tab; in every case
        // that reaches the end, this activity finishes.
        switch (tabIndex) {
            case 0:
                if (currentTab != 0) {
                    AppLog.log("INFO", "tab in index 0");
                    android.content.Intent intent = new android.content.Intent();
                    intent.setClass(this, ClassmgtActivity_list.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                }
                break;
            case 1:
                // Only roles "3" and "4" may open the reservation screen.
                if (userRole.equals("3") || userRole.equals("4")) {
                    if (currentTab != 1) {
                        AppLog.log("INFO", "tab in index 1");
                        android.content.Intent intent = new android.content.Intent();
                        intent.setClass(this, Classmgt_reservation.class);
                        startActivity(intent);
                        setResult(RESULT_OK);
                    }
                } else {
                    // Without permission, the tab strip is put back on the current tab and the
                    // method returns before currentTab changes or finish is called, so this screen
                    // stays open.
                    tabFragment.setSelectedIndex(currentTab);
                    android.widget.Toast.makeText(this, R.string.classmgt_no_auth, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case 2:
                if (currentTab != 2) {
                    AppLog.log("INFO", "tab in index 2");
                    android.content.Intent intent = new android.content.Intent();
                    intent.setClass(this, Classmgt_verification.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                }
                break;
            case 3:
                if (currentTab != 3) {
                    AppLog.log("INFO", "tab in index 3");
                    android.content.Intent intent = new android.content.Intent();
                    intent.setClass(this, ClassmgtActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                }
                break;
        }
        // Reached whether or not a new activity was started, so choosing the current tab also
        // closes this screen.
        currentTab = tabIndex;
        finish();
    }

    @Override
    public void onFailure(org.json.JSONObject webapi_para, String api) {
        AppLog.log("INFO", "api = " + api + " ==== webapi_para = " + webapi_para);
        // A failed request of any kind stops both the loading dialog and any pull animation,
        // leaving the cached data as it is.
        progressDialog.dismiss();
        pullListView.onRefreshComplete();
    }

    @Override
    public void onSuccess(org.json.JSONArray webapi_para, String api, org.json.JSONObject headers) {
        AppLog.log("INFO", "api = " + api + " ==== webapi_para = " + webapi_para);
        try {
            switch (api) {
                case "classmgt_scadat":
                    // fetchPendingCount runs before showInitialData, so the place request goes out
                    // on each initial-mode reply, empty or not.
                    if (firstPage) {
                        fetchPendingCount();
                        showInitialData(webapi_para);
                    } else {
                        handleListResponse(webapi_para);
                    }
                    break;
                case "classmgt_scadat_by_check":
                    // The reply body is not read; the row to change comes from pendingId, set when
                    // the cancel was confirmed.
                    refreshAfterCancel();
                    android.widget.Toast.makeText(this, R.string.classmgt_cancel_success, Toast.LENGTH_SHORT).show();
                    break;
                case "lsnsub":
                    // Exceptions from any branch, such as a missing key in a place record, are
                    // caught below and printed, and the screen keeps its current state.
                    setupPlaceSpinner(webapi_para);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders displayList with two row layouts: records use models_classmgt_list_item, and header
     * objects use models_classmgt_verification_item.
     */
    class ScheduleAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ScheduleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public Object getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2; // There are two types of view in the list
        }

        @Override
        public int getItemViewType(int position) {
            org.json.JSONObject item = (org.json.JSONObject) getItem(position);
            // Header objects are the only ones given an isHeader key, so its presence alone marks
            // a header row.
            if (item.has("isHeader")) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // Since getViewTypeCount reports two types, a recycled convertView passed here always
            // comes from the same layout, and casting its tag to ItemHolder matches what was
            // stored.
            if (type == 0) {
                ItemHolder holder;
                if (convertView == null) {
                    holder = new ItemHolder();
                    convertView = inflater.inflate(R.layout.models_classmgt_list_item, parent, false);
                    //上課時間(起)
                    holder.setStartTime((AlleTextView) convertView.findViewById(R.id.stime));
                    //上課時間(迄)
                    holder.setEndTime((AlleTextView) convertView.findViewById(R.id.etime));
                    //教室
                    holder.setPlace((AlleTextView) convertView.findViewById(R.id.place));
                    //申請人
                    holder.setApplicant((AlleTextView) convertView.findViewById(R.id.applicant));
                    //申請人學校分機
                    holder.setApplicantPhone((AlleTextView) convertView.findViewById(R.id.applicant_phone_extension));
                    //申請時間
                    holder.setApplicationTime((AlleTextView) convertView.findViewById(R.id.application_time));
                    //課程名稱
                    holder.setTitle((AlleTextView) convertView.findViewById(com.youth.banner.R.id.title));
                    //通過名單
                    holder.setPassList((AlleTextView) convertView.findViewById(R.id.passlist));
                    //管理人員
                    holder.setManager((AlleTextView) convertView.findViewById(R.id.manager));
                    //申請狀態
                    holder.setStatus((AlleTextView) convertView.findViewById(R.id.status));
                    //刪除按鈕
                    holder.setDeleteButton((ImageView) convertView.findViewById(R.id.delete));
                    //狀態背景
                    holder.setStatusLayout((LinearLayout) convertView.findViewById(R.id.statusLayout));
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }
                org.json.JSONObject item = (org.json.JSONObject) getItem(position);
                AppLog.log(logTag, "data = " + item);
                try {
                    String startTime = "";
                    String endTime = "";
                    String place = "";
                    String applicant = "";
                    String applicantPhoneTemp = "";
                    String applicationTime = "";
                    String title = "";
                    // The pass list starts as the classmgt_none text, which stays if no names are
                    // found.
                    String passList = getString(R.string.classmgt_none);
                    String manager = "";
                    String status = "";
                    String creator = "";
                    if (item.has("stime")) {
                        startTime = item.getString("stime");
                    }
                    if (item.has("etime")) {
                        endTime = item.getString("etime");
                    }
                    if (item.has("preclassname")) {
                        place = item.getString("preclassname");
                    }
                    if (item.has("creator")) {
                        applicant = item.getString("creator");
                    }
                    if (item.has("schextn")) {
                        // The extension is wrapped between the classmgt_ext_phone2 text and a
                        // closing "】"; without schextn the field is empty.
                        applicantPhoneTemp = getString(R.string.classmgt_ext_phone2) + item.getString("schextn") + "】";
                    }
                    if (item.has("con_time")) {
                        applicationTime = DateTools.formatWithPattern(item.getString("con_time"), false, "6");
                    }
                    if (item.has("title")) {
                        title = item.getString("title");
                    }
                    // Names are gathered from participants[].schs[].name in order. Two
                    // participants with schs names A and B give "A、B"; the first name replaces the
                    // none text instead of being appended.
                    if (item.has("participants")) {
                        org.json.JSONArray participantArray = item.getJSONArray("participants");
                        int arraySize = participantArray.length();
                        if (arraySize > 0) {
                            for (int x = 0; x < arraySize; x++) {
                                org.json.JSONObject object = participantArray.getJSONObject(x);
                                if (object.has("schs")) {
                                    org.json.JSONArray schsArray = object.getJSONArray("schs");
                                    int schsSize = schsArray.length();
                                    for (int y = 0; y < schsSize; y++) {
                                        org.json.JSONObject objectTemp = schsArray.getJSONObject(y);
                                        if (objectTemp.has("name")) {
                                            // Appends only after the first name has replaced the
                                            // placeholder, which is detected by comparing the text
                                            // with the none string.
                                            if (getString(R.string.classmgt_none).equals(passList)) {
                                                passList = objectTemp.getString("name");
                                            } else {
                                                passList = passList + "、" + objectTemp.getString("name");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (item.has("manage_teaname")) {
                        manager = item.getString("manage_teaname");
                    } else {
                        manager = getString(R.string.classmgt_no_setting);
                    }
                    // Values "0" to "3" set both the label and the background. Any other value
                    // leaves the label empty and the background as the recycled view last had it.
                    if (item.has("lsnsubchk")) {
                        String statusValue = item.getString("lsnsubchk");
                        switch (statusValue) {
                            case "0":
                                holder.getStatusLayout().setBackgroundColor(Color.parseColor("#5097de"));
                                status = getString(R.string.classmgt_appling);//审核中
                                break;
                            case "1":
                                //通過
                                holder.getStatusLayout().setBackgroundColor(Color.parseColor("#36ba92"));
                                status = getString(R.string.classmgt_pass);//已通過
                                break;
                            case "2":
                                //退回
                                holder.getStatusLayout().setBackground(getDrawable(R.drawable.pub_btn_red));
                                status = getString(R.string.classmgt_return);//已退回
                                break;
                            case "3":
                                //已撤回
                                holder.getStatusLayout().setBackground(getDrawable(R.drawable.pub_btn_grey2));
                                status = getString(R.string.classmgt_logout);//已撤除
                                break;
                        }

                    }
                    if (item.has("creator")) {
                        creator = item.getString("creator");
                    }
                    holder.getStartTime().setText(startTime);
                    holder.getEndTime().setText(endTime);
                    holder.getPlace().setText(place);
                    holder.getApplicant().setText(applicant);
                    holder.getApplicantPhone().setText(applicantPhoneTemp);
                    holder.getApplicationTime().setText(applicationTime);
                    holder.getTitle().setText(title);
                    holder.getPassList().setText(passList);
                    holder.getManager().setText(manager);
                    holder.getStatus().setText(status);
                    //登入者是申請人本人或者是管理者才有刪除的權限
                    if (userInfo.getName().equals(creator) || "4".equals(userRole)) {
                        // The listener is set again on every bind, so a recycled row's button
                        // always acts on the record it now shows.
                        holder.getDeleteButton().setVisibility(View.VISIBLE);
                        holder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // item is the JSONObject held in displayList and dataArray, so the
                                // dialog reads the id of the row as shown.
                                showDeleteDialog(item);
                            }
                        });
                    } else {
                        holder.getDeleteButton().setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type == 1) {
                ItemHolder holder;
                if (convertView == null) {
                    holder = new ItemHolder();
                    // Header rows fill only the date and weekday views of ItemHolder; the record
                    // fields stay null for them.
                    convertView = inflater.inflate(R.layout.models_classmgt_verification_item, parent, false);
                    //日期
                    holder.setDate((AlleTextView) convertView.findViewById(R.id.lsn_date));
                    //周次
                    holder.setDayOfWeek((AlleTextView) convertView.findViewById(R.id.lsn_dayOfWeek));
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }
                try {
                    org.json.JSONObject item = (org.json.JSONObject) getItem(position);
                    String day = item.getString("date");
                    // An empty date gives empty weekday text; otherwise DateTools.wrapWeekday gets
                    // the date with "星期" and an empty string.
                    String dayOfWeek = "".equals(day) ? "" : DateTools.wrapWeekday(day, "星期", "");
                    holder.getDayOfWeek().setText(dayOfWeek);
                    // The header date is compared with the same DateTools.currentTimestamp(8)
                    // value used for the first query; a match shows "今天" instead of a formatted
                    // date.
                    if (!day.equals(DateTools.currentTimestamp(8))) {
                        String date = "";
                        if (!"".equals(day)) {
                            date = DateTools.formatWithPattern(day, false, "7");
                        }
                        holder.getDate().setText(date);
                    } else {
                        holder.getDate().setText("今天");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        /**
         * One holder serves both row types: record rows set every field except date and dayOfWeek,
         * and header rows set only those two.
         */
        class ItemHolder {
            private AlleTextView startTime;//开始时间
            private AlleTextView endTime;//结束时间
            private AlleTextView place;//场地
            private AlleTextView applicant;//申请人
            private AlleTextView applicantPhone;//申請人分機
            private AlleTextView applicationTime;//申请时间
            private AlleTextView title;//申请标题
            private AlleTextView passList;//通过名单
            private AlleTextView manager;//管理人員
            private AlleTextView status;//申请状态
            private AlleTextView date;//日期
            private AlleTextView dayOfWeek;//星期几
            private ImageView deleteButton;//刪除
            private LinearLayout statusLayout;

            /**
             * 開始時間
             *
             * @param startTime
             */
            void setStartTime(AlleTextView startTime) {
                this.startTime = startTime;
            }

            /**
             * 結束時間
             *
             * @param endTime
             */
            void setEndTime(AlleTextView endTime) {
                this.endTime = endTime;
            }

            /**
             * 場地
             *
             * @param place
             */
            void setPlace(AlleTextView place) {
                this.place = place;
            }

            /**
             * 申請人
             *
             * @param applicant
             */
            void setApplicant(AlleTextView applicant) {
                this.applicant = applicant;
            }

            /**
             * 申請人電話
             *
             * @param applicantPhone
             */
            void setApplicantPhone(AlleTextView applicantPhone) {
                this.applicantPhone = applicantPhone;
            }

            /**
             * 申請時間
             *
             * @param applicationTime
             */
            void setApplicationTime(AlleTextView applicationTime) {
                this.applicationTime = applicationTime;
            }

            /**
             * 課程名稱
             *
             * @param title
             */
            void setTitle(AlleTextView title) {
                this.title = title;
            }

            /**
             * 通過名單
             *
             * @param passList
             */
            void setPassList(AlleTextView passList) {
                this.passList = passList;
            }

            /**
             * 管理人
             *
             * @param manager
             */
            void setManager(AlleTextView manager) {
                this.manager = manager;
            }

            /**
             * 申請狀態
             *
             * @param status
             */
            void setStatus(AlleTextView status) {
                this.status = status;
            }

            /**
             * 日期
             *
             * @param date
             */
            void setDate(AlleTextView date) {
                this.date = date;
            }

            /**
             * 周次
             *
             * @param dayOfWeek
             */
            void setDayOfWeek(AlleTextView dayOfWeek) {
                this.dayOfWeek = dayOfWeek;
            }
            /**
             * 申請刪除按鈕
             *
             * @param deleteButton
             */
            void setDeleteButton(ImageView deleteButton) {
                this.deleteButton = deleteButton;
            }

            /**
             * 狀態背景
             *
             * @param statusLayout
             */
            void setStatusLayout(LinearLayout statusLayout) {
                this.statusLayout = statusLayout;
            }

            /**
             * 取得開始時間textview
             *
             * @return startTime
             */
            AlleTextView getStartTime() {
                return startTime;
            }

            /**
             * 取得結束時間textview
             *
             * @return endTime
             */
            AlleTextView getEndTime() {
                return endTime;
            }

            /**
             * 取得申請場地textview
             *
             * @return place
             */
            AlleTextView getPlace() {
                return place;
            }

            /**
             * 取得申請人textview
             *
             * @return applicant
             */
            AlleTextView getApplicant() {
                return applicant;
            }

            /**
             * 取得申請人電話textview
             *
             * @return applicantPhone
             */
            AlleTextView getApplicantPhone() {
                return applicantPhone;
            }

            /**
             * 取得申請時間textview
             *
             * @return applicationTime
             */
            AlleTextView getApplicationTime() {
                return applicationTime;
            }

            /**
             * 取得課程名稱textview
             *
             * @return title
             */
            AlleTextView getTitle() {
                return title;
            }

            /**
             * 取得通過名單textview
             *
             * @return passList
             */
            AlleTextView getPassList() {
                return passList;
            }

            /**
             * 取得管理人員textview
             *
             * @return manager
             */
            AlleTextView getManager() {
                return manager;
            }

            /**
             * 取得申請状态textview
             *
             * @return status
             */
            AlleTextView getStatus() {
                return status;
            }

            /**
             * 取得日期textview
             *
             * @return date
             */
            AlleTextView getDate() {
                return date;
            }

            /**
             * 取得星期textview
             *
             * @return dayOfWeek
             */
            AlleTextView getDayOfWeek() {
                return dayOfWeek;
            }

            /**
             * 取得刪除按鈕imageview
             *
             * @return deleteButton
             */
            ImageView getDeleteButton() {
                return deleteButton;
            }

            /**
             * 取得狀態背景Layout
             *
             * @return statusLayout
             */
            LinearLayout getStatusLayout() {
                return statusLayout;
            }
        }
    }
}
