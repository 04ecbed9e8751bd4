/*
 * Shows the service-learning hours and scores of every student in one class, with a
 * current-semester view and a grade 7 to 9 history view that share one list. onCreate runs
 * initialize, which wires the views, attaches the adapter, draws the empty current-semester
 * layout, then asks ServiceLearnApi for the class records with this activity as the callback.
 * onSuccess stores the returned array and redraws through refreshView. refreshView sets the mode
 * flag, the title and which header layouts are visible, then hands the array to ServiceStdAdapter.
 * The adapter reads the outer historyMode flag to pick a row layout and the fields to bind, so the
 * flag must be set before the adapter is refreshed.
 */
package tw.com.gartavan.app.scss12.schapp.models.service_learn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ServiceLearnApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import common.ScoreFormatter;
import app.model.AccountData;
import app.model.BaseClassInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 顯示該班學生目前服務學習分數與時數
 * 並可切換進入歷年統計畫面
 */
public class ServiceStdListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /** Logger標籤，用於偵錯與日誌識別 */
    private final String tag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    /**
     * Read from the launching Intent's "classid" extra and used twice: as the CourseCache lookup
     * key for the title and as the classid request parameter.
     */
    private String classId; // 來自外部傳入的班級代碼

    private SchoolApp session;              // SchoolApp 實例，用來呼叫 API
    private AccountData userInfo; // 當前使用者資料
    private RecyclerView recyclerView;         // 學生列表顯示容器
    private ServiceStdAdapter adapter;         // 學生資料適配器，用於綁定 RecyclerView
    private AlleTextView classNameText;        // 顯示班級名稱標題
    private AlleTextView remindText;           // 顯示歷年提示文字（歷史模式）

    private AlleTextView hoursTitleText;       // 顯示當前學期時數標題文字
    private AlleTextView scoreTitleText;       // 顯示當前學期分數標題文字

    private CardView historyCard;              // 切換歷年模式按鈕卡片
    private LinearLayout title1Layout;         // 當前學期顯示排版（時數與分數）
    private LinearLayout title2Layout;         // 歷年統計顯示排版

    /**
     * Shared with ServiceStdAdapter, whose getItemViewType and onBindViewHolder read it at bind
     * time. Rows only switch layout when a change here is followed by adapter.setRecords, which
     * calls notifyDataSetChanged.
     */
    private boolean historyMode = false;       // 當前是否為歷年統計模式
    /**
     * Dismissed at the start of onFailure.
     */
    private ProgressDialog progressDialog;     // 載入中提示動畫

    /**
     * Starts as an empty array so the first refreshView, which runs before the response arrives,
     * gives the adapter zero rows rather than null. onSuccess replaces it with the server array.
     */
    private JSONArray records = new JSONArray(); // 儲存 API 回傳的學生資料

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_std_list);//對應layout元件
        SchoolApp.getInstance().registerActivity(this);// 註冊 Activity 管理
        initialize();// 初始化
    }

    /**
     * 初始化方法，負責初始化資料、UI 元件與事件監聽
     */
    private void initialize() {
        session = SchoolApp.getInstance();// 取得 App 單例
        // refreshView and the adapter call userInfo.getSesem() to choose between the
        // first-semester ("1") and second-semester columns.
        userInfo = AccountRepository.getInstance(this).getAccount();// 取得用戶資訊（快取）
        progressDialog = new ProgressDialog(this);// 初始化載入中對話框

        // Order matters here: classId and the views must be in place before refreshView. The
        // adapter must be attached before it too, because refreshView ends with
        // adapter.setRecords.
        readClassId();// 讀取傳入的班級 ID
        findViews();// 取得 View 元件
        setupHistoryClick();// 設定點擊事件
        setupTopLayout();// 初始化上方工具欄

        adapter = new ServiceStdAdapter(this);// 初始化學生資料適配器
        recyclerView.setLayoutManager(new LinearLayoutManager(this));// 設定 RecyclerView 的佈局方式
        recyclerView.setAdapter(adapter);// 綁定適配器至 RecyclerView

        // Draws the current-semester title and headers with the still-empty records, so the screen
        // has its frame before the data arrives.
        refreshView(false); // 預設為當前時數分數模式

        // The reply comes back through this activity's onSuccess or onFailure.
        requestRecords();// 向伺服器請求學生服務學習紀錄
    }

    /**
     * 從 Intent 中取得班級 ID
     */
    private void readClassId() {
        // getStringExtra gives null when the extra is absent.
        classId = getIntent().getStringExtra("classid");// 使用 Intent 傳遞的 key 取得班級 ID
    }

    /**
     * 綁定 layout 上的 View 元件
     */
    private void findViews() {
        classNameText = findViewById(R.id.tv_classname);// 顯示班級名稱的標題文字
        remindText = findViewById(R.id.tv_remind);// 歷史模式下顯示的註記
        hoursTitleText = findViewById(R.id.tv_hours_title);// 顯示當前學期時數的標題
        scoreTitleText = findViewById(R.id.tv_score_title);// 顯示當前學期分數的標題
        historyCard = findViewById(R.id.cardview_history);// 用於切換歷年統計模式的按鈕
        title1Layout = findViewById(R.id.linear_title1);// 當前時數與分數統計模式的版型
        title2Layout = findViewById(R.id.linear_title2);// 歷年統計模式的版型
        recyclerView = findViewById(R.id.recyclerView);//學生資料顯示列表
    }

    /**
     * 設定點擊歷年統計卡片後，切換為歷史分數模式
     */
    private void setupHistoryClick() {
        // The card only enters history mode. Leaving history mode is done by onCancel, and the
        // card is hidden while history mode is shown.
        historyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshView(true);// 切換為歷年統計模式
            }
        });
    }

    /**
     * 根據當前模式切換 UI，包括時數分數顯示與清單資料
     *
     * @param historyMode 是否切換為歷年統計模式
     */
    private void refreshView(boolean historyMode) {
        // The field is set before the class lookup, so even when the lookup fails and the method
        // returns early, onCancel and later binds see the requested mode.
        this.historyMode = historyMode;

        CourseCache csCache = CourseCache.getInstance(this);
        // The class is looked up by the Intent's class ID; a null result shows a blocking notice
        // instead of redrawing.
        BaseClassInfo classInfo = csCache.findByName(classId);
        if (classInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到班級資料")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Confirming goes through onCancel, which finishes the
                                    // activity from the current-semester view or, in history mode,
                                    // calls refreshView(false).
                                    onCancel();
                                }
                            }).show();
            // Returning here skips adapter.setRecords, so the list keeps whatever it showed
            // before.
            return;
        }
        String className = classInfo.getClassName();// 例如：九年甲班
        String teacherName = "導師".concat(classInfo.getTeacherName());
        // The grade digit becomes a Chinese numeral for the header titles. Any value other than
        // "7", "8" or "9" leaves yearText empty, so a header reads only the semester word, e.g.
        // "上時數".
        String year = classInfo.getYear();// "7" 或 "8" 或 "9"
        String yearText = "";
        switch (year) {
            case "7":
                yearText = "七";
                break;
            case "8":
                yearText = "八";
                break;
            case "9":
                yearText = "九";
                break;
        }

        if (historyMode) {
            // 模式 2：顯示歷年統計
            String title = String.format("%s %s 歷年分數時數統計", className, teacherName);
            // The color span starts where teacherName first appears and runs for its length. E.g.
            // className "九年甲班" (4 chars) plus a space puts "導師王老師" at index 5, giving span [5,10).
            int teacherStartIndex = title.indexOf(teacherName);// 找出老師名稱所在的開始索引位置
            // Locates the fixed suffix so it gets its own blue span. SPAN_INCLUSIVE_EXCLUSIVE
            // means text inserted at a span's start takes the color, but text inserted at its end
            // does not.
            int finalWordStartIndex = title.indexOf("歷年分數時數統計");
            SpannableString spannableString = new SpannableString(title);
          // 設定老師名稱的文字顏色
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#9d6fa3")),

                    teacherStartIndex, teacherStartIndex + teacherName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4baed9")),

                    finalWordStartIndex, finalWordStartIndex + "歷年分數時數統計".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            classNameText.setText(spannableString);

            // History layout: show the reminder and the per-grade header row, hide the
            // current-semester headers, and hide the history card so it cannot be entered again.
            remindText.setVisibility(View.VISIBLE);
            historyCard.setVisibility(View.GONE);
            title1Layout.setVisibility(View.GONE);
            title2Layout.setVisibility(View.VISIBLE);

        } else {
            // 模式 1：顯示當前時數與分數統計
            String title = String.format("%s %s", className, teacherName);
            // Same teacher-name coloring as the history title, without the blue suffix.
            int teacherStartIndex = title.indexOf(teacherName);

            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#9d6fa3")),

                    teacherStartIndex, teacherStartIndex + teacherName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            classNameText.setText(spannableString);
            // 顯示當前學期模式：隱藏提示、開啟按鈕與當前時數排版
            remindText.setVisibility(View.GONE);
            historyCard.setVisibility(View.VISIBLE);
            title1Layout.setVisibility(View.VISIBLE);
            title2Layout.setVisibility(View.GONE);

            // 設定學期對應標題文字（例如：八上時數、八上分數）
            hoursTitleText.setText(String.format("%s%s時數", yearText, userInfo.getSesem().equals("1") ? "上" : "下"));
            // Both headers depend on the class grade and the account semester: sesem "1" gives 上
            // and any other value gives 下. E.g. year "8" with sesem "2" yields "八下時數" and "八下分數".
            scoreTitleText.setText(String.format("%s%s分數", yearText, userInfo.getSesem().equals("1") ? "上" : "下"));
        }

        // Reached whenever the class is found. The rebind it triggers makes every row query
        // getItemViewType again after historyMode changed.
        adapter.setRecords(records);// 更新學生資料並刷新 RecyclerView
    }

    /**
     * Puts a toolbar fragment titled 服務學習 with a search icon into modeltopLayout. It adds the
     * fragment when the container is empty and replaces it otherwise, so repeated calls leave one
     * toolbar. commitAllowingStateLoss lets the commit go through even after the activity state
     * was saved, and any exception is only printed.
     */
    private void setupTopLayout() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("服務學習", 0, R.drawable.icon_search1));
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("服務學習", 0, R.drawable.icon_search1));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 顯示錯誤訊息對話框
     *
     * @param title   標題
     * @param message 內容
     */

    private void showAlert(String title, String message) {// 顯示提示對話框
        // Non-cancelable, so the user must press confirm; the null listener means that button only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)// 對話框標題
                .setMessage(message)// 對話框內容
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)// 按下「確定」按鈕後關閉對話框
                .show();
    }


    /**
     * 向伺服器請求班級學生紀錄資料
     */
    private void requestRecords() {
        // The body names the server method and the class. A JSONException from put is printed, and
        // the request is still sent.
        JSONObject paras = new JSONObject();
        try {
            paras.put("method", "getClsRecord");// 指定 API 方法名稱
            paras.put("classid", classId);// 傳入班級 ID
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ServiceLearnApi serviceLearnApi = new ServiceLearnApi(this);
        // The method name given here comes back as apiName, which onSuccess matches against
        // "getClsRecord".
        serviceLearnApi.fetchServiceLearn("getClsRecord",
                session.getTargetUrlBase(), paras, session.getAccessToken());
    }

    /***
     * 取消事件：依據目前模式切換畫面或結束 Activity
     */
    @Override
    public void onCancel() {// 處理取消（ActionListener）
        // From history mode this returns to the current-semester view; from there it closes the
        // activity. The missing-class dialog in refreshView uses the same path.
        if (historyMode) {// 如果目前是歷史模式
            refreshView(false);// 回到目前學期資料
        } else {
            finish();// 否則結束目前 Activity
        }
    }

    /***
     * 確認事件
     */
    @Override
    public void onConfirm() {
        // Passes this activity and the current class ID to ScoreFormatter.openClass.
        ScoreFormatter.openClass(this, classId);
    }

    /***
     * 重置事件（保留實作空間）
     */
    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject jobj, String apiName) {
        try {

            // Dismissed first, so the loading dialog is gone even if building the message below
            // throws.
            progressDialog.dismiss();// 關閉載入中提示

            String msg = "";
            if (jobj.has("message")) {
                msg = jobj.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon. With no colon, indexOf returns -1 and +1 makes
            // it 0, so the whole text is kept. E.g. "E101:班級錯誤" becomes "班級錯誤".
            msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(R.string.error), msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***
     * API 成功回應的回呼方法（用於接收 getClsRecord 的結果）
     *
     * @param jsonArray API 回應的資料陣列
     * @param apiName   API 名稱
     * @param jobj      回應的原始 JSONObject
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jobj) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + jsonArray
                + ", extra = " + jobj);
        // Only getClsRecord is handled; any other apiName is logged and otherwise ignored.
        switch (apiName) {

            case "getClsRecord":
                records = jsonArray;// 儲存學生資料
                // Redraws in whichever mode is current, so a reply that arrives after the user
                // entered history mode keeps the history layout.
                refreshView(historyMode);// 依目前模式重新整理畫面
                break;
        }

    }

    /**
     * 服務學習學生清單資料的 RecyclerView Adapter。
     * 根據 viewType（一般模式或歷史模式）綁定不同的學生資料欄位與樣式。
     */
    public class ServiceStdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Used as the Intent origin when a row opens the student record screen.
         */
        private final Context context; // Adapter 使用的 Context，用於啟動 Activity
        private final LayoutInflater inflater; // 用於動態載入不同的資料列布局 (Item Layout)
        /**
         * Starts empty so getItemCount returns 0 before setRecords. setRecords stores the caller's
         * array reference; it does not copy it.
         */
        private JSONArray records = new JSONArray(); // 儲存要顯示的服務學習學生紀錄陣列

        /**
         * Adapter 的建構子。
         *
         * @param context 應用程式的 Context。
         */
        public ServiceStdAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context); // 初始化 LayoutInflater
        }

        /**
         * 從外部接收並更新 JSONArray 資料集，並觸發 RecyclerView 的資料刷新。
         *
         * @param records JSON 格式的學生服務學習紀錄。
         */
        public void setRecords(JSONArray records) {
            // notifyDataSetChanged rebinds all rows and re-reads their view types; this is what
            // moves rows between the two layouts.
            this.records = records;
            notifyDataSetChanged();
        }

        /**
         * 返回資料集中項目的總數。
         *
         * @return 學生資料項目的數量。
         */
        @Override
        public int getItemCount() {
            return records.length();
        }

        /**
         * 決定每個列表項目應該顯示哪一種 View Type，根據當前模式來分配不同的布局。
         *
         * @param position 該項目在資料集中的位置。
         * @return 1 代表歷史紀錄模式，0 代表當前學期模式。
         */
        @Override
        public int getItemViewType(int position) {
            // Every row gets the same type, taken from the outer activity's historyMode at call
            // time. 1 selects the history layout in onCreateViewHolder and 0 the current one.
            return historyMode ? 1 : 0;
        }

        /**
         * 將指定位置的資料綁定到 ViewHolder 上的 View 元件。
         *
         * @param holder   要綁定資料的 ViewHolder 實例。
         * @param position 該項目在資料集中的位置。
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates ServiceStdViewHolder.
            ServiceStdViewHolder serviceStdViewHolder = (ServiceStdViewHolder) holder;
            try {
                // 從陣列中獲取當前學生的 JSON 資料物件
                JSONObject object = records.optJSONObject(position);

                // 解析通用學生資料
                int stdId = object.optInt("stdid");           // 學生ID
                // Missing keys give "" for these strings and 0 for stdid, so a row still binds
                // with blank fields.
                String no = object.optString("no");           // 座號
                String name = object.optString("name");       // 姓名
                String clsno = object.optString("clsno");     // 班級代碼

                // 解析各年級的時數和分數資料 (預設為 "0")
                String hour7_p = object.optString("hour7_p", "0"); // 7年級上學期時數
                String hour7_n = object.optString("hour7_n", "0"); // 7年級下學期時數
                String hour8_p = object.optString("hour8_p", "0"); // 8年級上學期時數
                String hour8_n = object.optString("hour8_n", "0"); // 8年級下學期時數
                String hour9_p = object.optString("hour9_p", "0"); // 9年級上學期時數
                String hour9_n = object.optString("hour9_n", "0"); // 9年級下學期時數

                // Scores arrive as strings and are parsed to ints so they can be summed. A missing
                // key parses "0", but a value that is not an integer string throws; the catch then
                // ends this row's binding before any view is set.
                int score7_p = Integer.parseInt(object.optString("score7_p", "0")); // 7年級上學期分數
                int score7_n = Integer.parseInt(object.optString("score7_n", "0")); // 7年級下學期分數
                int score8_p = Integer.parseInt(object.optString("score8_p", "0")); // 8年級上學期分數
                int score8_n = Integer.parseInt(object.optString("score8_n", "0")); // 8年級下學期分數
                int score9_p = Integer.parseInt(object.optString("score9_p", "0")); // 9年級上學期分數
                int score9_n = Integer.parseInt(object.optString("score9_n", "0")); // 9年級下學期分數

                // 格式化並設定學生姓名 (座號 + 姓名)，並將姓名部分加粗
                String nameStr = String.format("%s號 %s", no, name);
                // The bold span starts where name first appears. E.g. no "05" and name "王小明" give
                // "05號 王小明", nameIndex 4 and span [4,7).
                int nameIndex = nameStr.indexOf(name);
                SpannableString spannableString = new SpannableString(nameStr);

                spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                        nameIndex, nameIndex + name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                serviceStdViewHolder.nameText.setText(spannableString);

                // --- 依據 ViewType 綁定不同的資料欄位 ---

                if (historyMode) {
                    // 歷史模式：顯示 7、8、9 年級上/下學期的所有分數和時數

                    // 上學期資料綁定
                    serviceStdViewHolder.score7PText.setText(ScoreFormatter.formatScore(score7_p));
                    serviceStdViewHolder.hour7PText.setText(ScoreFormatter.formatHour(hour7_p));
                    serviceStdViewHolder.score8PText.setText(ScoreFormatter.formatScore(score8_p));
                    serviceStdViewHolder.hour8PText.setText(ScoreFormatter.formatHour(hour8_p));
                    serviceStdViewHolder.score9PText.setText(ScoreFormatter.formatScore(score9_p));
                    serviceStdViewHolder.hour9PText.setText(ScoreFormatter.formatHour(hour9_p));

                    // 下學期資料綁定
                    serviceStdViewHolder.score7NText.setText(ScoreFormatter.formatScore(score7_n));
                    serviceStdViewHolder.hour7NText.setText(ScoreFormatter.formatHour(hour7_n));
                    serviceStdViewHolder.score8NText.setText(ScoreFormatter.formatScore(score8_n));
                    serviceStdViewHolder.hour8NText.setText(ScoreFormatter.formatHour(hour8_n));
                    serviceStdViewHolder.score9NText.setText(ScoreFormatter.formatScore(score9_n));
                    serviceStdViewHolder.hour9NText.setText(ScoreFormatter.formatHour(hour9_n));

                } else {
                    // 當前學期模式：根據班級代碼 (clsno) 顯示對應年級的資料，並處理點擊事件

                    // 根據班級代碼的第一字元判斷年級 (例如: "7A" -> "7")
                    String cls = clsno.substring(0, 1);

                    // 依據年級設定從 JSON 中選取對應的時數和分數
                    switch (cls) {
                        // The grade comes from the first character of clsno, e.g. "801" gives "8";
                        // sesem "1" picks the _p fields and anything else the _n fields. A grade
                        // outside 7 to 9 matches no case, so this bind does not set hours or
                        // score. An empty clsno throws in substring, and the rest of the row is
                        // skipped, including the total and the click listener.
                        case "7":
                            // 依據當前學期 (sesem) 顯示上/下學期資料
                            String hour7_str = userInfo.getSesem().equals("1") ? hour7_p : hour7_n;
                            String score7_str = userInfo.getSesem().equals("1") ? ScoreFormatter.formatScore(score7_p) : ScoreFormatter.formatScore(score7_n);
                            serviceStdViewHolder.hoursText.setText(ScoreFormatter.formatHour(hour7_str));// 上/下學期時數
                            serviceStdViewHolder.scoreText.setText(score7_str);// 上/下學期分數
                            break;
                        case "8":
                            String hour8_str = userInfo.getSesem().equals("1") ? hour8_p : hour8_n;
                            String score8_str = userInfo.getSesem().equals("1") ? ScoreFormatter.formatScore(score8_p) : ScoreFormatter.formatScore(score8_n);
                            serviceStdViewHolder.hoursText.setText(ScoreFormatter.formatHour(hour8_str));
                            serviceStdViewHolder.scoreText.setText(score8_str);
                            break;
                        case "9":
                            String hour9_str = userInfo.getSesem().equals("1") ? hour9_p : hour9_n;
                            String score9_str = userInfo.getSesem().equals("1") ? ScoreFormatter.formatScore(score9_p) : ScoreFormatter.formatScore(score9_n);
                            serviceStdViewHolder.hoursText.setText(ScoreFormatter.formatHour(hour9_str));
                            serviceStdViewHolder.scoreText.setText(score9_str);
                            break;
                    }

                    // 顯示所有學期總分數
                    int allScore = score7_p + score7_n + score8_p + score8_n + score9_p + score9_n;
                    // The total adds all six semesters whatever the grade, e.g. 3+4+5+0+0+0 gives
                    // 12, and is passed to formatScore as an int.
                    serviceStdViewHolder.totalScoreText.setText(ScoreFormatter.formatScore(allScore));
                    // 設定點擊事件監聽器，點擊後開啟該學生的服務學習紀錄
                    serviceStdViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only current-mode rows get this listener. The record screen receives
                            // the student's stdid as an int extra, which is 0 when the key was
                            // missing.
                            Intent intent = new Intent(context, ServiceStdRecordActivity.class);
                            intent.putExtra("stdid", stdId); // 帶入學生 ID
                            startActivity(intent);
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * 根據 ViewType 創建對應的 ViewHolder 實例，用於承載資料的 View 容器。
         *
         * @param parent   要放置新 View 的父 ViewGroup。
         * @param viewType 由 getItemViewType() 返回的視圖類型 (1: 歷史, 0: 當前)。
         * @return 新創建的 ServiceStdViewHolder 實例。
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 根據 viewType 載入對應的布局檔
            int layout = viewType == 1 ? R.layout.item_service_std_history : R.layout.item_service_std;
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = inflater.inflate(layout, parent, false);
            return new ServiceStdViewHolder(view);
        }

        /**
         * ViewHolder 類別，用於快取 item_service_std.xml 或 item_service_std_history.xml 中所有 View 元件。
         */
        class ServiceStdViewHolder extends RecyclerView.ViewHolder {
            // 列表項整體的容器
            LinearLayout rowLayout;
            // 學生基礎資訊
            AlleTextView nameText, totalScoreText;
            // 當前學期模式下的時數和分數 TextView
            AlleTextView hoursText, scoreText;

            // 歷史模式下，各年級上學期的分數 TextView
            AlleTextView score7PText, score8PText, score9PText;
            // 歷史模式下，各年級上學期的時數 TextView
            AlleTextView hour7PText, hour8PText, hour9PText;

            // 歷史模式下，各年級下學期的分數 TextView
            AlleTextView score7NText, score8NText, score9NText;
            // 歷史模式下，各年級下學期的時數 TextView
            AlleTextView hour7NText, hour8NText, hour9NText;
            ServiceStdViewHolder(@NonNull View itemView) {
                super(itemView);
                // 綁定通用視圖元件
                rowLayout = itemView.findViewById(R.id.layout);
                // One holder class serves both layouts. findViewById returns null for an ID the
                // inflated layout lacks, so a field is usable only in the mode whose layout
                // defines it, which is why onBindViewHolder branches on historyMode.
                nameText = itemView.findViewById(R.id.tv_name);
                totalScoreText = itemView.findViewById(R.id.tv_all_score);
                hoursText = itemView.findViewById(R.id.tv_hours);
                scoreText = itemView.findViewById(R.id.tv_score);
                score7PText = itemView.findViewById(R.id.tv_score7_p);
                hour7PText = itemView.findViewById(R.id.tv_hour7_p);
                score8PText = itemView.findViewById(R.id.tv_score8_p);
                hour8PText = itemView.findViewById(R.id.tv_hour8_p);
                score9PText = itemView.findViewById(R.id.tv_score9_p);
                hour9PText = itemView.findViewById(R.id.tv_hour9_p);
                score7NText = itemView.findViewById(R.id.tv_score7_n);
                hour7NText = itemView.findViewById(R.id.tv_hour7_n);
                score8NText = itemView.findViewById(R.id.tv_score8_n);
                hour8NText = itemView.findViewById(R.id.tv_hour8_n);
                score9NText = itemView.findViewById(R.id.tv_score9_n);
                hour9NText = itemView.findViewById(R.id.tv_hour9_n);
            }
        }
    }

}
