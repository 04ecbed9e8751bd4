/*
 * Search screen for submitted suggestions: the user picks a semester, a keyword and, depending on
 * account mode, school and class filters, then the results replace the form in a list. On start,
 * init reads the cached semesters, wires the views and, for special mode or principal/director
 * accounts, requests the class data ("getBascls") for the chosen semester. That data fills
 * schoolList and classList, which back two tag flow layouts whose taps flip each entry's
 * "selected" flag. The search button turns those flags into comma-joined ids and sends
 * "searchSuggestList"; onSuccess routes both replies by API key. Back first returns from the list
 * to the form, then finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import app.api.SuggestApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.SemesterCache;
import app.model.AccountData;
import app.model.PersonRecord2;
import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagFlowLayout;

import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * 意見諮詢弟元查詢畫面
 */
public class SuggestSearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the log tag, e.g. "SuggestSearchActivity"; everything up to and
     * including the last dot is dropped.
     */
    private final String activityName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;//帳號資訊
    private LayoutInflater inflater;
    private AutoDismissProgressDialog loadingDialog;
    private FilePicker filePicker;

    private ImageTools imageLoader;
    private SuggestListAdapter listAdapter;
    private RecyclerView qaRecyclerView;
    private NestedScrollView searchLayout;
    private TagFlowLayout schoolFlowLayout,classFlowLayout;
    private EditText keywordEdit;//查詢關鍵字
    private LinearLayout semesterButton;//選擇學期
    private LinearLayout schoolLayout;//學校布局
    private LinearLayout classLayout;//班級布局

    private AlleTextView semesterText;//選擇學期
    private AlleTextView searchButton;//查詢按鈕

    /**
     * Display labels built in the same order as semesters, so one index (selectedSemester)
     * addresses both lists.
     */
    private final ArrayList<String> semesterLabels = new ArrayList<>();
    private List<PersonRecord2> semesters;//學期列表
    /**
     * The flow adapters are built on these exact list objects, so they are cleared and refilled in
     * place rather than replaced; each entry carries a boolean "selected" flag that the adapters
     * toggle and the search reads.
     */
    private final ArrayList<JSONObject> schoolList = new ArrayList<>();
    private final ArrayList<JSONObject> classList = new ArrayList<>();

    /**
     * Rows read by SuggestListAdapter through this field on every bind, so handleSuggestList may
     * swap in a new list before notifying.
     */
    private ArrayList<JSONObject> suggestList = new ArrayList<>();//意見列表
    /**
     * Suggest types grouped first by school number, then by type id as a string; the adapter uses
     * it to turn a row's type ids into labels.
     */
    HashMap<String,HashMap<String,JSONObject>> suggestTypeMap=new HashMap<>();
    /**
     * Index into both semesters and semesterLabels; starts at the first cached semester.
     */
    private int selectedSemester = 0;


    /**
     * Order matters: listAdapter must exist before bindViews attaches it, views must be bound
     * before listeners and flow adapters use them, and semesters must be loaded before
     * loadBaseClasses reads semesters.get(selectedSemester).
     */
    private void init() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        imageLoader = new ImageTools(this);
        listAdapter=new SuggestListAdapter(this);
        showTitleFragment("意見受理", 1);
        bindViews();
        setListeners();
        setupFlowAdapters();//設置學校和班級的過濾器
        initSemesters();
        loadBaseClasses();
    }

     /**
     * 加載基礎班級資訊，根據帳號類型決定是否進行 API 請求
     */
    private void loadBaseClasses() {
        // Special mode and principal/director accounts both need the class data; any other account
        // skips the request and leaves both filter lists empty.
        if (SuggestListActivity.isSpecialMode) { // 如果是在特殊模式下
            requestBaseClasses(); // 直接請求基礎班級資訊
        } else if (AccountRepository.getInstance(this).isPrincipalOrDirector()) { // 如果帳號符合條件
            requestBaseClasses(); // 請求基礎班級資訊
        }
    }
   /**
     * 處理從伺服器回傳的班級資訊
     * @param jarr 伺服器回傳的 JSON 陣列，包含班級資訊
     * @param extra 伺服器回傳的額外資料（JSON 物件）
     * @throws JSONException 如果解析 JSON 陣列或物件時發生錯誤
     */
    private void handleBaseClasses(JSONArray jarr, JSONObject extra) throws JSONException {
    // Both lists are emptied first, so a repeat request after a semester change replaces the old
    // entries instead of appending to them.
    schoolList.clear(); // 清空原始學校列表
    classList.clear(); // 清空原始班級列表
    // In special mode the reply is a list of schools, each holding its classes under "classdata";
    // the class list stays empty until a school selection narrows it in the school tag handler.
    if (SuggestListActivity.isSpecialMode) { // 如果在特殊模式下
        // 添加一個「全部」的選項
        schoolList.add(new JSONObject() {{
            // Synthetic "全部" entry with an empty schno and no classes; the tag handler treats its
            // name as the select-all switch.
            put("schno", "");
            put("selected", true);
            put("name", "全部");
            put("classdata", new JSONArray());
        }});
        // 將伺服器回傳的學校列表加入原始列表
        for (int $jarr = 0; $jarr < jarr.length(); $jarr++) {
            JSONObject jobj = jarr.getJSONObject($jarr);
            // Every entry starts selected, so a search without touching the filters covers all
            // schools.
            jobj.put("selected", true);
            schoolList.add(jobj);
        }
        // The class layout is refreshed too, since classList was cleared above.
        schoolFlowLayout.onChanged(); // 更新學校選擇器的佈局
        classFlowLayout.onChanged(); // 更新班級選擇器的佈局
        AppLog.debug(activityName, "schList = " + schoolList); // 記錄日誌
    } else if (AccountRepository.getInstance(this).isPrincipalOrDirector()) { // 如果帳號符合條件
        // 添加一個「全部」的選項
        classList.add(new JSONObject() {{
            put("classid", "");
            put("selected", true);
            put("classname", "全部");
        }});
        // 將伺服器回傳的班級列表加入原始列表
        for (int $jarr = 0; $jarr < jarr.length(); $jarr++) {
            JSONObject jobj = jarr.getJSONObject($jarr);
            jobj.put("selected", true);
            classList.add(jobj);
        }
        classFlowLayout.onChanged(); // 更新班級選擇器的佈局
    }
}
    /**
     * 初始化學期列表並設置預設選中的學期
     */
private void initSemesters() {
    // At least one cached semester is needed: with an empty cache, semesterLabels.get(0) below
    // throws.
    semesters = SemesterCache.getInstance(this).getAll(); // 獲取所有學期資料

    for (int $sem = 0; $sem < semesters.size(); $sem++) { // 遍歷所有學期資料
        PersonRecord2 record = semesters.get($sem); // 獲取當前學期記錄
        // Label is the year value plus 上 when sesem is "1" and 下 for any other value, e.g. seyear
        // "112", sesem "2" gives "112(下)".
        String item = String.format("%s(%s)", // 格式化學期顯示文字
            record.getSeyear(), // 學年
            record.getSesem().equals("1") ? "上" : "下" // 上下學期標記
        );
        semesterLabels.add(item); // 將格式化後的學期文字加入列表
    }

    String itemText = semesterLabels.get(selectedSemester); // 獲取當前選中的學期文字
    semesterText.setText(itemText); // 設置學期選擇文字
}
/**
 * 處理意見列表資料，並更新 UI
 * @param para 意見列表資料（JSON 陣列）
 * @param extra 額外資料（JSON 物件）
 * @throws JSONException 如果解析 JSON 資料時發生錯誤
 */
    private void handleSuggestList(JSONArray para, JSONObject extra) throws JSONException {
        // Each reply builds a fresh result list and type map, so rows and type labels from an
        // earlier search never mix with the new ones.
        suggestList=new ArrayList<>();
        JSONArray suggestTypes=extra.optJSONArray("suggest_type");
        suggestTypeMap= new HashMap<>();
        if(suggestTypes!=null){
            for(int $t=0;$t<suggestTypes.length();$t++){
                JSONObject suggestType=suggestTypes.getJSONObject($t);
                // Types without a "schno" are filed under the signed-in account's school number.
                String schno=suggestType.has("schno")?suggestType.getString("schno"):userInfo.getSchno();
                // optInt yields 0 when "id" is absent; a later type with the same school and id
                // overwrites the earlier one.
                int id=suggestType.optInt("id");
                HashMap<String,JSONObject> schTypes;
                if(suggestTypeMap.containsKey(schno)){
                    schTypes=suggestTypeMap.get(schno);
                }else{
                    schTypes=new HashMap<>();
                }
                // The key is the id as a string because the adapter looks it up with pieces split
                // from the row's comma-separated "suggest_type_id".
                schTypes.put(String.valueOf(id),suggestType);
                suggestTypeMap.put(schno,schTypes);
            }
        }
        AppLog.debug(activityName,"schTypeMap = "+ suggestTypeMap);
        // Rows are copied in server order; the adapter shows them in that order.
        for (int $p = 0; $p < para.length(); $p++) {
            JSONObject jobj =  para.getJSONObject($p);
            suggestList.add(jobj);
        }
        // Results replace the search form; onCancel reverses this swap.
        listAdapter.notifyDataSetChanged();
        searchLayout.setVisibility(View.GONE);
        qaRecyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * 綁定 UI 元件到程式碼，初始化元件的引用，並設置 RecyclerView 的佈局管理器和適配器
     *
     */
   private void bindViews() {
    searchLayout = findViewById(R.id.searchLayout); // 搜尋界面布局
    schoolFlowLayout = findViewById(R.id.schFlowLayout); // 學校選擇器
    classFlowLayout = findViewById(R.id.clsFlowLayout); // 班級選擇器
    keywordEdit = findViewById(R.id.keywordEdit); // 搜尋關鍵字輸入框
    semesterButton = findViewById(R.id.semBtn); // 學期選擇按鈕
    schoolLayout = findViewById(R.id.schLayout); // 學校選擇布局
    classLayout = findViewById(R.id.clsLayout); // 班級選擇布局
    semesterText = findViewById(R.id.semText); // 學期顯示文字
    searchButton = findViewById(R.id.searchBtn); // 搜尋按鈕
    qaRecyclerView = findViewById(R.id.qaRecycle); // 意見列表的 RecyclerView
    // The adapter was created in init before this call, so the list is ready to show results as
    // soon as they arrive.
    qaRecyclerView.setLayoutManager(new LinearLayoutManager(this)); // 設置線性佈局管理器
    qaRecyclerView.setAdapter(listAdapter); // 設置適配器
}
 /**
     * 設置事件監聽器，綁定 UI 元件的點擊事件
     */
    private void setListeners() {
    // 學期選擇按鈕的點擊事件
    semesterButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(SuggestSearchActivity.this) // 建立對話框
                .setTitle("請選擇") // 設置標題
                .setItems( // 設置選項列表
                    semesterLabels.toArray(new String[0]), // 將學期標籤列表轉為字串陣列
                    new DialogInterface.OnClickListener() { // 監聽選項點擊事件
                        @Override
                        public void onClick(DialogInterface dialog, int $i) {
                            dialog.dismiss(); // 關閉對話框
                            // The dialog lists semesterLabels in order, so the clicked index also
                            // selects the matching entry in semesters.
                            String item = semesterLabels.get($i); // 獲取選中的學期標籤
                            semesterText.setText(item); // 更新學期選擇文字
                            selectedSemester = $i; // 更新選中的學期索引
                            // Schools and classes depend on the semester, so they are fetched
                            // again; handleBaseClasses clears the old entries.
                            requestBaseClasses(); // 重新請求基礎班級資訊
                        }
                    })
                .setNegativeButton("取消", null) // 設置取消按鈕
                .show(); // 顯示對話框
        }
    });

    // 搜尋按鈕的點擊事件
    searchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchSuggestions(); // 呼叫搜尋方法
        }
    });
}
     /**
     * 顯示標題欄片段
     * @param title 標題文字
     */
     private void showTitleFragment(String title, int enabled) {
    FragmentManager fragmentManager = getSupportFragmentManager(); // 獲取 Fragment 管理器
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction(); // 開始 Fragment 事務

    // 獲取布局中已有的 Fragment
    Fragment f = fragmentManager.findFragmentById(R.id.modeltopLayout);

    // 建立新的標題欄 Fragment 實例
    ToolbarFragment fragment = ToolbarFragment.newInstance(title, enabled);

    // Adds the toolbar the first time and replaces any fragment already in the container
    // otherwise; commitAllowingStateLoss lets the commit go through even after state has been
    // saved.
    if (f == null) { // 如果沒有找到現有的 Fragment
        fragmentTransaction.add(R.id.modeltopLayout, fragment); // 添加新的 Fragment
        fragmentTransaction.commitAllowingStateLoss(); // 提交事務
    } else { // 如果找到現有的 Fragment
        fragmentTransaction.replace(R.id.modeltopLayout, fragment); // 替換現有的 Fragment
        fragmentTransaction.commitAllowingStateLoss(); // 提交事務
    }
}

    /**
     * 設置學校和班級的過濾器
     */
    private void setupFlowAdapters() {
       // The filter rows start hidden; special mode shows both school and class filters,
       // principal/director accounts see only the class filter.
       if (SuggestListActivity.isSpecialMode) {
           schoolLayout.setVisibility(View.VISIBLE);
           classLayout.setVisibility(View.VISIBLE);
       } else if (AccountRepository.getInstance(this).isPrincipalOrDirector()) {
           classLayout.setVisibility(View.VISIBLE);
       }

       // School tags: each tap flips the tapped school, and tapping "全部" sets every school to the
       // new state of "全部".
       schoolFlowLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(schoolList) {
           @Override
           public void onSelected(int position, View view) { // 當點擊項目時的回呼
               super.onSelected(position, view);
               JSONObject sch = schoolList.get(position);
               try {
                   int $s = 0;
                   // $s records the state before the tap (1 = selected), so the new value $s == 0
                   // is its inverse.
                   if (sch.has("selected") && sch.getBoolean("selected")) {
                       $s = 1;
                   }
                   sch.put("selected", $s == 0);

                   // Example: all selected, tap "全部": $s is 1, so "全部" and every school become
                   // unselected.
                   if (sch.optString("name").equals("全部")) {
                       for (int $sch = 0; $sch < schoolList.size(); $sch++) {
                           schoolList.get($sch).put("selected", $s == 0);
                       }
                   }

                   // Redraws the tags so the colours match the new flags before classList is
                   // rebuilt.
                   notifyDataChanged(); // 更新 FlowLayout 的顯示內容

                   // Counts selected entries, the "全部" entry included, to decide whether a class
                   // filter can be offered.
                   int count = 0;
                   for (int $sch = 0; $sch < schoolList.size(); $sch++) {
                       JSONObject schSel = schoolList.get($sch);
                       AppLog.debug(activityName, "sch = " + schSel);
                       if (schSel.optBoolean("selected")) {
                           count++;
                       }
                   }
                   AppLog.debug(activityName, "count = " + count);
                   // Classes are offered only when fewer than two entries are selected. Example:
                   // only school A selected, count 1, so classList becomes "全部" plus all of A's
                   // classes, each selected. With "全部" alone or nothing selected, classList ends
                   // up empty; with two or more selected it is also emptied.
                   if (count < 2) {
                       classList.clear();
                       for (int $sch = 0; $sch < schoolList.size(); $sch++) {
                           JSONObject schSel = schoolList.get($sch);
                           if (schSel.optBoolean("selected")) {
                               // "全部" has no classes of its own, so it adds nothing.
                               if (schSel.optString("name").equals("全部")) {
                                   continue;
                               }
                               // Each school's classes are read from its "classdata" array and
                               // marked selected as they are added.
                               JSONArray jsonArray = schSel.optJSONArray("classdata");
                               classList.add(new JSONObject() {{
                                   put("classid", "");
                                   put("selected", true);
                                   put("classname", "全部");
                               }});
                               for (int $cls = 0; $cls < jsonArray.length(); $cls++) {
                                   JSONObject clsSel = jsonArray.getJSONObject($cls);
                                   clsSel.put("selected", true);
                                   classList.add(clsSel);
                               }
                           }
                       }
                       classFlowLayout.onChanged();
                   } else {
                       // Several schools are selected, so no class filter is shown and the search
                       // sends an empty "classids".
                       classList.clear();
                       classFlowLayout.onChanged();
                   }

                   AppLog.debug(activityName, "clsList = " + classList);
               } catch (
                       JSONException e) {
                   e.printStackTrace();
               }
           }

           @Override
           public View getView(FlowLayout parent, int position, JSONObject json) {
               View view = inflater.inflate(R.layout.models_suggest_qa_list_type_item, parent, false);
               LinearLayout layout = view.findViewById(R.id.layout);
               ImageView icon = view.findViewById(R.id.icon);
               AlleTextView titleText = view.findViewById(R.id.titleText);

               // Reads the live schoolList at this position; selected tags get the green frame and
               // icon, unselected ones a white frame and grey text.
               JSONObject sch = schoolList.get(position);
               String name = sch.optString("name");
               boolean selected = sch.optBoolean("selected");

               titleText.setText(name); // 設置學校名稱
               if (selected) {
                   layout.setBackgroundResource(R.drawable.pub_bg_white_selected_green2);
                   icon.setVisibility(View.VISIBLE);
                   titleText.setTextColor(Color.parseColor("#19ad80"));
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
       // Class tags follow the same toggle rules as school tags, but flipping a class never
       // changes the school list.
       classFlowLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(classList) {
           @Override
           public void onSelected(int position, View view) {
               super.onSelected(position, view);
               JSONObject cls = classList.get(position);
               try {
                   int $s = 0;
                   if (cls.has("selected") && cls.getBoolean("selected")) {
                       $s = 1;
                   }
                   // Flips the tapped class; the new value is the inverse of the state recorded in
                   // $s.
                   cls.put("selected", $s == 0);

                   // Tapping "全部" sets every class, "全部" included, to its new state.
                   if (cls.optString("classname").equals("全部")) {
                       for (int $cls = 0; $cls < classList.size(); $cls++) {
                           classList.get($cls).put("selected", $s == 0);
                       }
                   }

                   notifyDataChanged();
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }

           @Override
           public View getView(FlowLayout parent, int position, JSONObject json) {
               View view = inflater.inflate(R.layout.models_suggest_qa_list_type_item, parent, false);
               LinearLayout layout = view.findViewById(R.id.layout);
               ImageView icon = view.findViewById(R.id.icon);
               AlleTextView titleText = view.findViewById(R.id.titleText);

               JSONObject cls = classList.get(position);
               String name = cls.optString("classname");
               boolean selected = cls.optBoolean("selected");

               titleText.setText(name);
               if (selected) {
                   layout.setBackgroundResource(R.drawable.pub_bg_white_selected_green2);
                   icon.setVisibility(View.VISIBLE);
                   titleText.setTextColor(Color.parseColor("#19ad80"));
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
     * 根據畫面狀態，調整回退按鈕行為，若在列表顯示狀態下回退，可返回查詢狀態；
     * 否則結束 Activity。
     *
     * @see ActionListener
     */
    @Override
    public void onCancel() {
        // A hidden form means results are showing, so the form comes back and the list hides; only
        // a back press on the form itself finishes the activity.
        if (searchLayout.getVisibility() == View.GONE) {
            searchLayout.setVisibility(View.VISIBLE);
            qaRecyclerView.setVisibility(View.GONE);
        }else {
            finish();
        }
    }
    // 其他事件回復（未使用）
    @Override
    public void onReset2() {
    }
    @Override
    public void onConfirm() {
    }
    /**
     * 處理 API 回應失敗事件，顯示錯誤訊息對話方塊。
     * @param response API失敗回傳的錯誤資訊
     * @param apiKey API key
     */
    @Override
    public void onFailure(JSONObject response, String apiKey) {
        try {
            // Uses the reply's "message" when present, else the unknown-error string.
            String error_msg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);

            // Keeps only the text after the first colon, e.g. "E1:Timeout" shows as "Timeout";
            // without a colon indexOf gives -1, so the whole message is kept.
            String errorMessage = error_msg.substring(error_msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 視圖生命週期管理，包括 Activity 初始化與註冊。
     * 在建立 Activity 時，設定 Session 並初始化 UI。
     *
     * @param savedInstanceState 儲存狀態，用於恢復先前狀態（系統自動管理）
     * @see NetworkStatusActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the shared SchoolApp instance, which also supplies the
        // server base URL, the access token and the rapid-click check used below.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_suggest_search);
        // The layout must be set before init, since bindViews looks up views in it.
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, so a held key does not repeat onCancel; it is then
        // consumed so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
        /**
     * 查詢意見給請求處理的方法
     */
     protected void searchSuggestions() {
    try {
        // 建立 API 需要的 JSON 物件
        JSONObject requestParams = new JSONObject();
        requestParams.put("method", "searchSuggestList"); // API 方法名稱
        requestParams.put("keyword", keywordEdit.getText().toString()); // 搜尋關鍵字

        // 獲取選中的學期資料
        PersonRecord2 record = semesters.get(selectedSemester); // 獲取當前選中的學期記錄
        // The search range is the start and end dates of the semester at selectedSemester.
        requestParams.put("sdate", record.getSemStart()); // 學期開始日期
        requestParams.put("edate", record.getSemEnd()); // 學期結束日期

        // 根據特殊模式或帳號狀態，處理學校和班級資訊
        if (SuggestListActivity.isSpecialMode) { // 如果是特殊模式
            // 處理學校資訊
            String school_no_all = ""; // 初始化所有學校編號
            // Selected school numbers are joined with commas. The "全部" entry adds an empty schno,
            // so with "全部", 001 and 002 selected the loop builds ",001,002," and the
            // trailing-comma trim below sends ",001,002".
            for (int $sch = 0; $sch < schoolList.size(); $sch++) { // 遍歷所有學校
                JSONObject sch = schoolList.get($sch); // 獲取當前學校
                if (sch.optBoolean("selected")) { // 如果學校被選中
                    school_no_all += sch.optString("schno") + ","; // 將學校編號加入清單
                }
            }
            // The trailing comma is cut off only when one is present, so an empty selection sends
            // an empty string.
            requestParams.put("schnos", school_no_all.endsWith(",") ? school_no_all.substring(0, school_no_all.length() - 1) : school_no_all); // 學校編號

            // 處理班級資訊
            String class_id_all = ""; // 初始化所有班級編號
            for (int $cls = 0; $cls < classList.size(); $cls++) { // 遍歷所有班級
                JSONObject cls = classList.get($cls); // 獲取當前班級
                if (cls.optBoolean("selected")) { // 如果班級被選中
                    class_id_all += cls.optString("classid") + ","; // 將班級編號加入清單
                }
            }
            // Built the same way from classid; an empty classList sends "".
            requestParams.put("classids", class_id_all.endsWith(",") ? class_id_all.substring(0, class_id_all.length() - 1) : class_id_all); // 班級編號
        } else if (AccountRepository.getInstance(this).isPrincipalOrDirector()) { // 如果帳號符合條件
            // 處理班級資訊
            String class_id_all = ""; // 初始化所有班級編號
            for (int $cls = 0; $cls < classList.size(); $cls++) { // 遍歷所有班級
                JSONObject cls = classList.get($cls); // 獲取當前班級
                if (cls.optBoolean("selected")) { // 如果班級被選中
                    class_id_all += cls.optString("classid") + ","; // 將班級編號加入清單
                }
            }
            requestParams.put("classids", class_id_all.endsWith(",") ? class_id_all.substring(0, class_id_all.length() - 1) : class_id_all); // 班級編號
        } else if (AccountRepository.getInstance(this).isClassTeacher()) {
            // Class teachers send their own class id instead of any filter selection.
            requestParams.put("classids", AccountRepository.getInstance(this).getClassInfo(this).getClassId()); // 使用學校資訊
        }

        // 想 API 發送請求
        SuggestApi api = new SuggestApi(this);
        // The reply arrives in onSuccess under the key "searchSuggestList", or in onFailure.
        api.selectSuggest("searchSuggestList", session.getTargetUrlBase(), requestParams, session.getAccessToken());

    } catch (Exception e) {
        e.printStackTrace(); // 捕獲並列印異常
    }
}

    /**
     * API 回應成功事件，處理各種 API 回應，並更新學校列表或意見列表。
     *
     * @param para 回應資料
     * @param apiKey API key
     * @param extra 額外回應資料
     * @throws JSONException 解析 JSON 時的例外錯誤
     */
    @Override
    public void onSuccess(JSONArray para, String apiKey, JSONObject extra) throws JSONException {
    AppLog.debug(activityName, "ApiName = " + apiKey + " para = " + para);
    AppLog.debug(activityName, "ApiName = " + apiKey + " extra = " + extra);
    // The apiKey passed to selectSuggest picks the handler; replies under any other key are only
    // logged.
    switch (apiKey) {
        case "searchSuggestList": // 處理搜尋意見清單的 API 回應
            handleSuggestList(para, extra); // 呼叫方法處理意見清單資料
            break;
        case "getBascls": // 處理取得基礎班級資料的 API 回應
            handleBaseClasses(para, extra); // 呼叫方法處理班級資料
            // Dismissed after the lists are filled, closing the dialog opened by
            // requestBaseClasses.
            loadingDialog.dismiss(); // 關閉載入對話框
            break;
    }
}

/**
 * 向伺服器請求資料
 * 
 * 此方法用於從伺服器請求班級資料，並顯示載入對話框。
 * 請求的資料包括當前選中的學期學年與學期。
 */
protected void requestBaseClasses() {
    // A new dialog is created on every request and stored in the field, so onSuccess dismisses the
    // most recent one.
    loadingDialog = new AutoDismissProgressDialog(this, 300);  // 初始化載入對話框
    loadingDialog.setMessage(getString(R.string.loading));  // 設定載入訊息
    loadingDialog.show();  // 顯示載入對話框

    try {
        // 建立請求參數的 JSON 物件
        JSONObject parameters = new JSONObject();
        parameters.put("method", "getBascls");  // 設定請求方法為 getBascls

        // 從選中的學期記錄中攞取學年和學期
        PersonRecord2 record = semesters.get(selectedSemester);  // 獲取當前選中的學期記錄
        // The request is scoped to the year and term of the semester at selectedSemester.
        parameters.put("seyear", record.getSeyear());     // 設置學年
        parameters.put("sesem", record.getSesem());   // 設置學期

        // 發送請求到伺服器
        SuggestApi api = new SuggestApi(this);  // 初始化 API 工具類
        api.selectSuggest(  // 呼叫 API 請求資料
                "getBascls",  // 指定 API 方法為 getBascls
                session.getTargetUrlBase(),  // 傳遞學校伺服器的基礎網址
                parameters,  // 傳遞請求參數
                session.getAccessToken()  // 傳遞存取令牌
        );
    } catch (Exception e) {  // 捕捉可能的異常
        e.printStackTrace();  // 列印異常訊息到控制台
    }
}

    /**
     * List adapter for search results; it reads the activity's suggestList and suggestTypeMap
     * directly, so it needs no data of its own.
     */
    class SuggestListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private String todayDate = "";
    private String currentStamp = "";

    public SuggestListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Today's value is read once when the adapter is built and then used by every row's date
        // comparison.
        this.todayDate = DateTools.currentTimestamp(8);
        this.currentStamp = DateTools.currentTimestamp(12);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.models_suggest_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);

        // Empty or missing fields become "" through optString, so the status and type lookups
        // below see "" rather than null.
        JSONObject item = suggestList.get(position);

        ItemViewHolder viewHolder = (ItemViewHolder) holder;

        // 提取數據
        String schno = item.optString("schno");
        String contentText = item.optString("title");
        String status = item.optString("status");
        String className = item.optString("classname");
        String stdName = item.optString("stdname");
        String parlibno = item.optString("parlibno");
        item.optString("notito_principal");
        item.optString("follow");
        int count = item.optInt("not_read");
        // 格式化連接人稱呼
        String connecter = "";
        // parlibno "1" adds 爸爸, "2" adds 媽媽 and any other value adds 家長; e.g. class "301", student
        // "王小明", parlibno "2" gives "301 王小明的媽媽".
        switch (parlibno) {
            case "1":
                connecter = "爸爸";
                break;
            case "2":
                connecter = "媽媽";
                break;
            default:
                connecter = "家長";
                break;
        }
        String nameText = String.format("%s %s的%s", className, stdName, connecter);

        // 日期處理
        String dateText = item.optString("date");
        try {
            // The first eight characters of the row date are compared with todayDate. Example: a
            // difference of 0 shows "・今天", 1 shows "・昨天", 2 to 6 shows a 星期 weekday. Older dates
            // use the "33" pattern when the first four characters match todayDate and the "72"
            // pattern otherwise; a parse failure leaves the raw date text.
            int diff = DateTools.daysBetween(dateText.substring(0, 8), todayDate);
            if (diff < 1) {
                dateText = "・今天";
            } else if (diff < 2) {
                dateText = "・昨天";
            } else if (diff < 7) {
                dateText = DateTools.wrapWeekday(dateText, "星期", "");
            } else if (dateText.substring(0, 4).equals(todayDate.substring(0, 4))) {
                dateText = DateTools.formatWithPattern(dateText, false, "33");
            } else {
                dateText = DateTools.formatWithPattern(dateText, false, "72");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        viewHolder.nameText.setText(nameText);
        viewHolder.dateText.setText(dateText);

        // A zero "not_read" count hides the badge; any other value is shown as the number.
        if (count == 0) {
            viewHolder.countText.setVisibility(View.GONE);
        } else {
            viewHolder.countText.setVisibility(View.VISIBLE);
            viewHolder.countText.setText(String.valueOf(count));
        }

        // 設置文字內容
        viewHolder.contentText.setText(contentText);

        // These controls are hidden on every row of this screen, whatever the row data holds.
        viewHolder.libraryEditButton.setVisibility(View.GONE);
        viewHolder.followButton.setVisibility(View.GONE);
        viewHolder.helpLayout.setVisibility(View.GONE);

        viewHolder.schoolNameText.setVisibility(View.GONE);
        viewHolder.overdueLayout.setVisibility(View.GONE);

        // 顯示狀態的處理
        if (status.equals("0")) {
            // Status "0" shows the finish marker; it sits left of the unread badge when the badge
            // is visible and against the parent's right edge otherwise.
            viewHolder.finishLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.finishLayout.getLayoutParams();
            // The badge visibility was set above for this row, so this check follows the current
            // row's unread count.
            if (viewHolder.countText.getVisibility() == View.VISIBLE) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.LEFT_OF, viewHolder.countText.getId());
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        } else {
            viewHolder.finishLayout.setVisibility(View.GONE);
        }

        // 顯示意見類型標籤
        String typeStr = item.optString("suggest_type_id");

        // Type ids are comma-separated and looked up in the map for the row's own schno, since
        // each school has its own id set.
        String[] types = typeStr.split(",");

        // 清空類型標籤
        viewHolder.libraryLayout.removeAllViews();
        // Old labels were removed above, so a recycled row never keeps another row's tags; when
        // the school has no entry in the map, no labels are added.
        if (types.length > 0&&suggestTypeMap.containsKey(schno)) {

            HashMap<String,JSONObject> schTypes=suggestTypeMap.get(schno);
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginEnd((int) DensityUtil.dpToPx(2, context));
            for (int $t = 0; $t < types.length; $t++) {
                // Ids not found for this school are skipped, so only known types get a green
                // label.
                JSONObject type = schTypes.get(types[$t]);
                if (type == null) {
                    continue; // 略過未知的類型編號
                }
                AlleTextView label = new AlleTextView(context);
                String typeName=type.optString("name");
                label.setText(typeName);
                label.setBackgroundResource(R.drawable.pub_bg_green4);
                label.setTextColor(Color.WHITE);
                label.setLayoutParams(layoutParams);
                viewHolder.libraryLayout.addView(label);

            }
        }
    }

    @Override
    public int getItemCount() {
        return suggestList.size();
    }

    /**
     * Holds one result row's views; the constructor gives the name, school, content and label rows
     * a 16dp left margin and hides the picture.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        LinearLayout itemLayout;
        LinearLayout libraryLayout;
        LinearLayout helpLayout;
        LinearLayout overdueLayout;
        LinearLayout finishLayout;
        AlleTextView nameText;
        AlleTextView countText;
        AlleTextView contentText;
        AlleTextView overdueText;
        AlleTextView dateText;
        AlleTextView schoolNameText;
        RoundedImageView picView;
        ImageView libraryEditButton;
        ImageView followButton;

        ItemViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.layout);
            countText= itemView.findViewById(R.id.countText);
            schoolNameText = itemView.findViewById(R.id.schnameText);
            nameText = itemView.findViewById(R.id.nameText);
            overdueText = itemView.findViewById(R.id.overdueText);
            contentText = itemView.findViewById(R.id.contentText);
            dateText = itemView.findViewById(R.id.dateText);
            libraryLayout = itemView.findViewById(R.id.libLayout);
            overdueLayout = itemView.findViewById(R.id.overdueLayout);
            helpLayout = itemView.findViewById(R.id.helpLayout);
            libraryEditButton = itemView.findViewById(R.id.libEditBtn);
            followButton = itemView.findViewById(R.id.followBtn);
            picView = itemView.findViewById(R.id.picView);
            picView.setVisibility(View.GONE);
            finishLayout = itemView.findViewById(R.id.finishLayout);
            // The margins are changed on the layout params already attached to the views, so no
            // setLayoutParams call is made.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) schoolNameText.getLayoutParams();
            layoutParams.leftMargin = (int) DensityUtil.dpToPx(16, context);
            layoutParams = (ViewGroup.MarginLayoutParams) nameText.getLayoutParams();
            layoutParams.leftMargin = (int) DensityUtil.dpToPx(16, context);
            layoutParams = (ViewGroup.MarginLayoutParams) contentText.getLayoutParams();
            layoutParams.leftMargin = (int) DensityUtil.dpToPx(16, context);
            layoutParams = (ViewGroup.MarginLayoutParams) libraryLayout.getLayoutParams();
            layoutParams.leftMargin = (int) DensityUtil.dpToPx(16, context);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rapid-click check drops repeated taps, and NO_POSITION (negative) is
                    // ignored while the row is being removed or rebound.
                    if (session.isRapidClick()) return;
                    if (getAdapterPosition() < 0) return;

                    JSONObject suggest=suggestList.get(getAdapterPosition());
                    Intent intent=new Intent(context,SuggestChatActivity.class);
                    // The whole row JSON is passed to SuggestChatActivity as a string under
                    // "data".
                    intent.putExtra("data",suggest.toString());
                    startActivityForResult(intent,100);

                }
            });
        }
    }
}

}
