/*
 * Shows the student-records entry screen, either as a grid of classes grouped by year or, after a
 * keyword search, as a one-column list of matching students. On create it reads the account, binds
 * views and checks module permission levels. Level 2 or 4 gets the search and navigation handlers,
 * a class teacher is sent straight to their own class, and anyone else gets a dialog that closes
 * the screen. API replies arrive in onSuccess, which renders them and then sets the toolbar title.
 * The title decides searchMode, and the inner adapter reads searchMode to pick its row layout and
 * binding.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import app.util.DensityUtil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.callback.ApiCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.api.StdBasicApi;

import app.data.StdFavoriteStore;

import app.data.StudentStore;

import app.data.AccountRepository;

import app.data.CourseCache;

import app.data.ModuleAuthStore;

import app.model.AccountData;

import app.model.BaseClassInfo;

import app.model.StdFavorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.TagSelectListener;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;

public class StdBasicListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Keeps only the text after the last dot of the full class name, so a name ending in
     * ".StdBasicListActivity" gives "StdBasicListActivity" as the log tag.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private final ArrayList<JSONObject> jsonItems = new ArrayList<>();
    private LayoutInflater inflater;
    private StdListAdapter adapter;
    private AlleTextView noDataView;
    private RecyclerView recyclerView;
    private AlleTextView favoriteCountText;
    private EditText searchEdit;
    private ImageView searchButton;
    private LinearLayout searchLayout;
    private AlleTextView appInstalledText;
    private AlleTextView appNotInstalledText;
    private AlleTextView birthdayText;
    private ConstraintLayout birthdayLayout;
    private ConstraintLayout installLayout;
    private ConstraintLayout settingLayout;
    private ImageView searchToggleButton;
    /**
     * Parent app-registration totals summed over every class row in showClassList; both are reset
     * to zero at the start of each class-list reply.
     */
    private int appInstall = 0;
    private int appNoinstall = 0;
    private final String recvKey = "recv";
    /**
     * Set only by readIntentExtras; msgId keeps its default 0 unless the screen was opened with
     * isFromMsg true.
     */
    private boolean isFromMsg = false;
    private int msgId = 0;
    /**
     * Holds the list last read by loadFavoriteCount for the current user id; it may be null, which
     * the count display treats as zero.
     */
    List<StdFavorite> favorites;
    /**
     * Written only in loadFragment: true when the toolbar shows the plain module title (search
     * results), false when it shows the class-grid title. The adapter reads it when it creates and
     * binds rows.
     */
    private boolean searchMode = false;
    /**
     * Set in checkAccessAndSetup, before the first loadFragment, and decides whether the
     * executive-setting layout is shown in class-grid mode.
     */
    private boolean hasPositionPermission = false;

    /**
     * Must run after setContentView, because findViewById searches the current content view. Every
     * later method uses these fields.
     */
    private void bindViews() {
        noDataView = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.std_basicRecyclerView1);
        favoriteCountText = findViewById(R.id.std_basicText1);
        searchEdit = findViewById(R.id.std_basicEdit1);
        searchButton = findViewById(R.id.std_basicImgBtn1);
        searchLayout = findViewById(R.id.std_basicLayout1);
        appInstalledText = findViewById(R.id.std_basicAppText1);
        appNotInstalledText = findViewById(R.id.std_basicAppText2);
        birthdayText = findViewById(R.id.std_basicBirText1);
        birthdayLayout = findViewById(R.id.std_basicLayout3);
        installLayout = findViewById(R.id.std_basicLayout2);
        settingLayout = findViewById(R.id.std_basicLayout4);
        searchToggleButton = findViewById(R.id.btn_search);
    }

    /**
     * Called only for permission level 2 or 4, so for class teachers and users without permission
     * these views never get click handlers.
     */
    private void setListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty box starts a keyword search. An empty box reloads the class grid
                // only when search results are showing, so tapping search with an empty box in
                // grid mode does nothing.
                if (searchEdit.getText().toString().length() > 0) {
                    searchStudents(searchEdit.getText().toString());
                } else {
                    if (searchEdit.getText().toString().length() == 0 && searchMode) {
                        loadStudents();
                    }
                }
            }
        });
        favoriteCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFavorites();
            }
        });
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StdBasicListActivity.this, StdExecutiveSettingActivity.class);
                startActivity(intent);
            }
        });
        // Shows or hides the search bar on each tap without clearing its text or changing
        // searchMode.
        searchToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchLayout.getVisibility()==View.GONE){
                    searchLayout.setVisibility(View.VISIBLE);
                }else{
                    searchLayout.setVisibility(View.GONE);
                }

            }
        });
    }
    /**
     * The order matters: views are bound before checkAccessAndSetup, because it attaches listeners
     * to them and may open a dialog. The title is set after it, so loadFragment sees the final
     * hasPositionPermission.
     */
    private void initialize() {
        this.accountData = AccountRepository.getInstance(StdBasicListActivity.this).getAccount();
        AppLog.log(this.logTag, "accountData = " + this.accountData);

        this.inflater = LayoutInflater.from(this);

        bindViews();

        checkAccessAndSetup();

        // 讀取傳入的資料
        readIntentExtras();

        // 修改Title
        loadFragment(this.getString(R.string.stdmgt_title).concat("-年班排序"), 4);
    }

    private void readIntentExtras() {
        // 檢查來源是否為訊息通知
        isFromMsg = getIntent().getBooleanExtra("isFromMsg", false);
        if (isFromMsg) {
            // An id extra missing from the intent leaves msgId at 0.
            msgId = getIntent().getIntExtra("id", 0);
        }
    }

    private BaseClassInfo getClassTeacherInfo() {
        return AccountRepository.getInstance(this).getClassInfo(this);
    }

    /**
     * Returns class info only for the "sch" role with a non-empty class id when the repository
     * confirms class-teacher status. Every other case returns a fresh BaseClassInfo, which the
     * caller treats as "no class" when its id is blank.
     */
    private BaseClassInfo resolveClassTeacher() {
        if (!accountData.getRole().equals("sch")) {
            return new BaseClassInfo();
        }

        BaseClassInfo classTeacherInfo = getClassTeacherInfo();
        String classId = classTeacherInfo != null ? classTeacherInfo.getClassId() : null;

        // classId有值代表為級任導師/有權限
        if (classId != null && !classId.equals("") && AccountRepository.getInstance(this).isClassTeacher()) {
            AppLog.log(logTag, "is class teacher");
            return classTeacherInfo;
        }

        AppLog.log(logTag, "is not class teacher");
        return new BaseClassInfo();
    }

    /**
     * Combines the two module permission strings into one level and picks one of three paths: full
     * access, forwarding a class teacher to their class, or a no-permission dialog.
     */
    private void checkAccessAndSetup() {
        // 設定高權限或沒權限的功能該如何顯示
        String auth = ModuleAuthStore.getInstance(this).getAuth("stdbasicmgt");
        String auth2 = ModuleAuthStore.getInstance(this).getAuth("web-stdbasicmgt");
        ModuleAuthStore.getInstance(this).findByModule("stdbasicmgt_position");
        // A blank permission string counts as level 0. For example, auth "2" and auth2 "" give
        // max(2, 0) = 2, which takes the full-access path, while "1" and "3" give 3, which falls
        // through to the class-teacher check.
        int auth1Int = StringUtil.isBlank(auth) ? 0 : Integer.parseInt(auth);
        int auth2Int = StringUtil.isBlank(auth2) ? 0 : Integer.parseInt(auth2);
        // 取兩個平台權限的較大值
        int platformAuth = Math.max(auth1Int, auth2Int);

        if (platformAuth == 4 || platformAuth == 2) {
            setListeners();
        } else {
            final BaseClassInfo classInfo = resolveClassTeacher();
            if (!StringUtil.isBlank(classInfo.getClassId())) {
                // Opens the teacher's own class list and then finishes this screen, so back from
                // that class list does not return here.
                startClassList(classInfo.getClassId(), classInfo.getClassName(), true);
                this.finish();
            } else {
                // 無權限
                this.shouldRefresh = false;
                showNoPermissionDialog();
            }
        }
        // Only the presence of the key in the app-wide permission map counts; its value is not
        // read.
        HashMap<String, String> permissions= SchoolApp.getInstance().getPermissions();
        if(permissions.containsKey("stdbasicmgt_position")){
            hasPositionPermission = true;
        }
    }

    private void placeholder() {

    }
    /**
     * Fills the birthday summary for this month and next month and wires the install and birthday
     * tiles; it runs on every refreshing resume.
     */
    private void bindBirthdayCounts() {
        // 生日
        String thisMonth = new SimpleDateFormat("MM").format(new Date());
        JSONObject birthdayObj = StudentStore.getInstance(this).getMonthlyReport(thisMonth);
        HashMap<Integer, Integer> countMap = new HashMap<Integer, Integer>();
        // If the "countMap" entry cannot be read, the empty map from the line above stays in place
        // and both counts show 0.
        try {
            countMap = (HashMap<Integer, Integer>) birthdayObj.get("countMap");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int month = Integer.parseInt(thisMonth);
        int thisMonthCount = countMap.containsKey(month) ? countMap.get(month) : 0;

        // December wraps to January: 12 + 1 = 13, and 13 - 12 = 1.
        int nextMonth = month + 1;
        if (nextMonth > 12) {
            nextMonth -= 12;
        }

        int nextMonthCount = countMap.containsKey(nextMonth) ? countMap.get(nextMonth) : 0;
        String birthdayCountText = String.format("本月壽星 %d人 下月壽星%d人", thisMonthCount, nextMonthCount);
        birthdayText.setText(birthdayCountText);
        installLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInstallStats();
            }
        });
        birthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBirthStats();
            }
        });

    }

    private void startBirthStats() {
        Intent intent = new Intent(this, StdBirActivity.class);
        intent.putExtra("modelName","壽星統計");
        startActivity(intent);
    }
    /**
     * isClsTeacher is true only on the forwarding path from checkAccessAndSetup and false when a
     * class is tapped in the grid.
     */
    private void startClassList(String classId, String classname, boolean isClsTeacher) {
        Intent intent = new Intent(this, stdClassListActivity.class);
        intent.putExtra("modelName", this.getString(R.string.stdmgt_title));
        intent.putExtra("classid", classId);
        intent.putExtra("classname", classname);
        intent.putExtra("isClsTeacher", isClsTeacher);
        startActivity(intent);
    }

    private void startFavorites() {
        Intent intent = new Intent(this, stdFavoriteActivity.class);
        intent.putExtra("modelName", "關注學生列表");
        startActivity(intent);
    }

    private void startInstallStats() {
        Intent intent = new Intent(this, StdInstallActivity.class);
        intent.putExtra("modelName", this.getString(R.string.stdmgt_title) + "-APP安裝統計");
        startActivity(intent);
    }

    /**
     * Called on resume and after each favorite toggle in the adapter, so the count on the header
     * follows changes made in the list.
     */
    private void loadFavoriteCount() {
        // 關注學生清單
        favorites = StdFavoriteStore.getInstance(this).findByUserId(accountData.getUserid());
        int count = 0;
        // A null result from the store shows "0", and favorites stays null.
        if (favorites == null) {
            favoriteCountText.setText("0");
        } else {
            count = favorites.size();
            favoriteCountText.setText(String.valueOf(count));
        }
    }

    /**
     * Asks the server for the class list; the reply comes back through onSuccess under the name
     * "getClassList". Any exception while building or sending is printed, and the current list
     * stays on screen.
     */
    protected void loadStudents() {
        JSONObject para = new JSONObject();
        try {
            para.put("app", "true");
            new StdBasicApi(this).fetchClassList(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyword search whose reply arrives in onSuccess as "queryStd" and is shown as a one-column
     * student list.
     */
    protected void searchStudents(String query) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "keySearch");
            para.put("keyword", query);
            para.put("app", "true");
            new StdBasicApi(this).queryStd(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the title to set the mode. The plain module title means search results and hides the
     * install, birthday and setting tiles. Any other title means the class grid, which shows the
     * first two tiles and shows the setting tile only with position permission.
     */
    private void loadFragment(String title, int moduleId) {
        if (title.equals(this.getString(R.string.stdmgt_title))) {
            searchMode = true;
            installLayout.setVisibility(View.GONE);
            birthdayLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
        } else{
            searchMode = false;
            installLayout.setVisibility(View.VISIBLE);
            birthdayLayout.setVisibility(View.VISIBLE);
            if(hasPositionPermission){
                settingLayout.setVisibility(View.VISIBLE);
            }else {
                settingLayout.setVisibility(View.GONE);
            }
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Adds the toolbar fragment the first time and replaces it afterwards, so the
            // container always holds a single toolbar.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, moduleId));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, moduleId));
                ft.commit();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is kept for loadStudents and searchStudents, which take the base URL and
        // access token from it.
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        // The layout must be set before initialize, because bindViews looks up views in it.
        setContentView(R.layout.models_std_basic_list);

        initialize();
        AppLog.log(logTag, "flag1");
    }

    //設定手機返回鍵
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back (repeat count 0) goes to onCancel and is consumed; held-key
        // repeats fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Initialized to true before onCreate runs; only the no-permission path sets it to false.
     */
    private boolean shouldRefresh = true;
    @Override
    protected void onResume() {
        super.onResume();
        // In search mode the results are kept on resume and only the counts are refreshed. In grid
        // mode the class list is requested again and the grid title is restored.
        if (shouldRefresh) {
            bindBirthdayCounts();
            loadFavoriteCount();
            placeholder();
            if (!searchMode) {
                loadStudents();
                // 修改Title
                loadFragment(this.getString(R.string.stdmgt_title).concat("-年班排序"), 4);
            }
        }
    }


    @Override
    public void onSuccess(JSONArray data, String api, JSONObject para) throws JSONException {
        AppLog.log(logTag, "ApiName = " + api + " para = " + data);
        // Each API name picks its renderer, and any other name is ignored. The title is set after
        // rendering, which sets searchMode before the new adapter creates its rows.
        switch (api) {
            case "getClassList":
                showClassList(data);
                // 修改Title
                loadFragment(this.getString(R.string.stdmgt_title).concat("-年班排序"), 4);
                break;
            case "queryStd":
                showStudents(data);
                loadFragment(this.getString(R.string.stdmgt_title), 4);
                break;
        }
    }

    /**
     * An empty reply returns at once, which leaves the previous grid, install totals and no-data
     * state unchanged.
     */
    private void showClassList(JSONArray data) throws JSONException {
        if (data.length() < 1) {
            return;
        }
        // 測量文字長度，設定Grid的 SpanCount

        View view = LayoutInflater.from(this).inflate(R.layout.models_std_basic_list_item, null, false);
        AlleTextView nameText = view.findViewById(R.id.nameText);
        nameText.setText(" 一年一班 ");
        int textWidth = DensityUtil.measureWidth(this, view);
        int spanCount = recyclerView.getWidth() / textWidth;
        AppLog.log(logTag, String.format("RecyclerView width = %s, text width = %s, spancount = %s", recyclerView.getWidth(), textWidth, spanCount));

        List jsonData = new ArrayList();
        appInstall = 0;
        appNoinstall = 0;
        String prevYear = "";
        for (int i = 0; i < data.length(); i++) {
            appInstall += data.getJSONObject(i).has("app_installed") ? data.getJSONObject(i).getInt("app_installed") : 0;
            appNoinstall += data.getJSONObject(i).has("app_notinstalled") ? data.getJSONObject(i).getInt("app_notinstalled") : 0;

            JSONObject obj = data.getJSONObject(i);
            // A row without "year" is grouped under "0".
            String year = obj.has("year") ? obj.getString("year") : "0";

            // 年級改變時以空白項目補滿該排
            if (!year.equals(prevYear)) {
                // Blank items pad the row before each new year so that year starts in the first
                // column. With 4 columns and 6 classes in one year, the size is 6, so 2 blanks are
                // added to reach 8. The first item adds nothing, because the size is 0.
                while (jsonData.size() % spanCount != 0) {
                    // Padding objects have no classid, classname or year, so the adapter hides
                    // their button and keeps the cell empty.
                    jsonData.add(new JSONObject());
                }
                prevYear = year;
            }

            jsonData.add(data.getJSONObject(i));
        }

        appInstalledText.setText(String.format("家長已註冊APP%d人", appInstall));
        appNotInstalledText.setText(String.format("未註冊%d人", appNoinstall));
        //showmsg
        if (jsonData.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }

        AppLog.log(logTag, "data = " + jsonData);
        adapter = new StdListAdapter(this, jsonData);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Every returned student becomes one row in a single-column grid; an empty reply shows the
     * no-data view over an empty list.
     */
    private void showStudents(JSONArray data) throws JSONException {
        List jsonData = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            jsonData.add(data.getJSONObject(i));
        }
        // showmsg
        if (jsonData.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        AppLog.log(logTag, "data = " + jsonData);
        adapter = new StdListAdapter(this, jsonData);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTagSelected(int selectedId) {

    }

    @Override
    public void onCancel() {
        if(!searchMode){
            this.finish();
        }else {
            loadStudents();
            searchEdit.setText("");
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }


    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            // Keeps the text after the first colon, so "E01:Not found" becomes "Not found". A
            // message without a colon gives indexOf -1 + 1 = 0 and stays whole.
            String msg = response.has("message") ? response.getString("message") : this.getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    private void showNoPermissionDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("提示");
        alertDialogBuilder.setMessage("本功能開放對象：學籍管理之管理權、進階瀏覽權、班級導師，謝謝");
        // The only button finishes the screen, so confirming the dialog leaves the module.
        alertDialogBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * A non-static inner class, so it reads the activity's searchMode and accountData and calls
     * its navigation methods directly.
     */
    public class StdListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView sexText;
            RoundedImageView photoImage;
            ImageView appBadge;
            AlleTextView accBadge;
            ImageView favoriteButton;
            LinearLayout container;
            AlleTextView classButton;

            /**
             * Looks up only the views of the current mode's layout; the fields for the other mode
             * stay null.
             */
            ItemViewHolder(View itemView) {
                super(itemView);
                if (searchMode) {
                    container = itemView.findViewById(R.id.search_itemLayout1);
                    nameText = itemView.findViewById(R.id.search_itemText1);
                    sexText = itemView.findViewById(R.id.search_itemText2);
                    photoImage = itemView.findViewById(R.id.search_itemImg1);
                    favoriteButton = itemView.findViewById(R.id.search_itemImg2);
                    appBadge = itemView.findViewById(R.id.search_itemImg3);
                    accBadge=itemView.findViewById(R.id.tv_acc);

                } else {
                    classButton = itemView.findViewById(R.id.nameText);
                }

            }
        }

        public StdListAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row in one list shares a type: 1 for student search rows and 0 for class
            // buttons. The value follows the current searchMode.
            return searchMode ? 1 : 0;
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            try {
                final JSONObject jsonObject = items.get(position);
                if (viewType == 1) {
                    // "id", "status" and "status_desc" are read here, but their values are not
                    // kept.
                    final String classno = jsonObject.optString("classno");
                    jsonObject.optString("id");
                    final String name = jsonObject.optString("name");
                    final String no = jsonObject.optString("no");
                    final String sex = jsonObject.optString("sex");
                    jsonObject.optString("status");
                    jsonObject.optString("status_desc");
                    final String stdNo = jsonObject.optString("stdno");
                    final String year = jsonObject.optString("year");
                    final String app = jsonObject.optString("app");
                    final String acc = jsonObject.optString("acc");
                    String temIdno = "";
                    // Finds the student's idno in the local store by stdno; any failure leaves it
                    // as an empty string, which the row's click and favorite handlers then use.
                    try {
                        temIdno = StudentStore.getInstance(StdBasicListActivity.this).findByRawKey(stdNo).getIdno();
                    } catch (Exception e) {

                    }
                    final String idno = temIdno;
                    AppLog.log(logTag, "idno = "+idno);
                    // The course cache key joins year and class number as strings, for example "1"
                    // and "03" become "103". A failed lookup leaves the class name empty in the
                    // row text.
                    String cquery = year.concat(classno);
                    String className = "";
                    try {
                        className = CourseCache.getInstance(StdBasicListActivity.this).findByKey(cquery).getClassName();
                    } catch (Exception ignored) {
                    }
                    String nameSetText = String.format(" %s %s號 %s ", className, no, name);
                    viewHolder.nameText.setText(nameSetText);
                    viewHolder.sexText.setText(sex);
                    if (sex.equals("男")) {
                        viewHolder.sexText.setTextColor(Color.parseColor("#4c7fe0"));
                    } else {
                        viewHolder.sexText.setTextColor(Color.parseColor("#ff769b"));
                    }

                    // The photo and the star are reset before the favorite check because holders
                    // are reused, so a star from an earlier row would otherwise stay.
                    viewHolder.photoImage.setImageResource(R.drawable.icon_account_default);
                    viewHolder.favoriteButton.setImageResource(R.drawable.icon_unfavorite);
                    // 已安裝APP標示
                    if (app.equals("1")) {
                        viewHolder.appBadge.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.appBadge.setVisibility(View.GONE);
                    }
                    try {
                        // Compares against the stored favorites for this user and idno; a lookup
                        // error is printed and the row keeps the unfilled star.
                        if (StdFavoriteStore.getInstance(StdBasicListActivity.this).findByUserAndIdno(accountData.getUserid(), idno) != null)
                            viewHolder.favoriteButton.setImageResource(R.drawable.icon_favorite);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 帳號停用標示
                    if (acc.equals("1")) {
                        viewHolder.accBadge.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.accBadge.setVisibility(View.GONE);
                    }
                    viewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                AppLog.log(logTag, "flag:idno = "+idno);
                                startStudentInfo(idno);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    final String classTitle = className;
                    // The current favorite state is read again at click time, not taken from bind
                    // time. An existing favorite is deleted, and otherwise one is added with the
                    // same label format as the row, and the header count is refreshed either way.
                    viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StdFavorite favorite = StdFavoriteStore.getInstance(StdBasicListActivity.this).findByUserAndIdno(accountData.getUserid(), idno);
                            if (favorite != null) {
                                viewHolder.favoriteButton.setImageResource(R.drawable.icon_unfavorite);
                                StdFavoriteStore.getInstance(StdBasicListActivity.this).deleteById(favorite.getId()) ;
                            } else {
                                viewHolder.favoriteButton.setImageResource(R.drawable.icon_favorite);
                                StdFavoriteStore.getInstance(StdBasicListActivity.this).add(
                                        accountData.getUserid(),
                                        stdNo,
                                        idno,
                                        String.format(" %s %s號 %s ", classTitle, no, name),
                                        items.get(position).optString("sex"),
                                        app);
                            }
                            loadFavoriteCount();

                        }
                    });

                } else {
                    // Class rows read their fields with has-checks, so the padding objects from
                    // showClassList reach the hide branch below without an exception.
                    final String classid = jsonObject.has("classid") ? jsonObject.getString("classid") : "";
                    final String classname = jsonObject.has("classname") ? jsonObject.getString("classname") : "";
                    String year = jsonObject.has("year") ? jsonObject.getString("year") : "";
                    if (jsonObject.has("app_installed")) {
                        jsonObject.getInt("app_installed");
                    }
                    if (jsonObject.has("app_notinstalled")) {
                        jsonObject.getInt("app_notinstalled");
                    }
                    String color = "1";
                    // Letter years a, b and c map to 1, 2 and 3; any other year is used as it is.
                    // The parity then picks the background: year "b" gives 2 and grey, year "3"
                    // gives blue. A year that is neither a–c nor numeric makes parseInt throw, and
                    // the outer catch prints it.
                    switch (year.toLowerCase(Locale.ROOT)) {
                        case "a":
                            color = "1";
                            break;
                        case "b":
                            color = "2";
                            break;
                        case "c":
                            color = "3";
                            break;
                        default:
                            color = year;
                            break;
                    }
                    // Only real class rows have all three keys; padding rows are hidden, which
                    // keeps each year starting on its own row.
                    if (jsonObject.has("classid") && jsonObject.has("classname") && jsonObject.has("year")) {
                        viewHolder.classButton.setVisibility(View.VISIBLE);
                        if (Integer.parseInt(color) % 2 == 0) {
                            viewHolder.classButton.setBackgroundResource(R.drawable.pub_btn_grey_press4);
                        } else {
                            viewHolder.classButton.setBackgroundResource(R.drawable.pub_btn_blue_press11);
                        }
                        viewHolder.classButton.setText(classname);
                        viewHolder.classButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startClassList(classid, classname, false);
                            }
                        });
                    } else {
                        viewHolder.classButton.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the class-button layout and any other type the student search row;
            // both go into the same holder class, which picks its views from searchMode.
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.models_std_basic_list_item, parent, false);
                return new ItemViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
                return new ItemViewHolder(view);
            }
        }
    }

    /**
     * Opens the student detail screen keyed only by idno, which may be empty if the store lookup
     * during bind failed.
     */
    private void startStudentInfo(String idno) {
        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno", idno);
        startActivity(intent);
    }
}
