/*
 * Shows per-school point statistics for one event, whose JSON is read from SchoolApp's user
 * profile into eventObj. On creation, initializeData wires the views and fills the header from
 * eventObj. It builds the month and role spinners and sends the first statistics request. The
 * service answers through onSuccess or onFailure, and handleStatResponse fills allItems and
 * filteredItems, which the inner adapter reads directly on every bind. Spinner changes send a new
 * request, while keyword search and column sorting work locally on filteredItems. The toolbar
 * fragment's ActionListener callbacks close the screen, open the drawer or open the search dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import adapter.ClsListAdapter;
import app.api.EduPointService;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own API callback, toolbar action listener and tab listener, so every response and
 * toolbar button lands in the methods of this class.
 */
public class EduPointStatSchoolActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener{

    // UI Widget
    private SchoolStatAdapter statAdapter;
    private ClsListAdapter navAdapter;    // nav drawer adapter

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView closeButton;
    private RecyclerView navRecycler;
    private RecyclerView recyclerView;


    private ProgressDialog progressDialog;
    private int cardWidth;
    private SchoolApp schoolApp;
    private AccountData accountData;

    /**
     * Sort-free holder for event rows; in the code shown it is only ever initialised, and
     * selectedIndex and eventObj carry the real screen state.
     */
    private final ArrayList<JSONObject> eventItems = new ArrayList<>();
    private int selectedIndex = 0;
    /**
     * Holds the current event's JSON; every header field, both spinners and the request payload
     * read from it, so it must be loaded before any of them are built.
     */
    private JSONObject eventObj = new JSONObject();

    private TextView titleView;
    private TextView studentTagView;
    private TextView parentTagView;
    private TextView teacherTagView;
    private TextView publicTagView;
    private TextView pointView;
    private TextView dateView;

    private TextView totalPersonView;
    private TextView pointCountView;
    private TextView sortPersonView;
    private TextView sortRecordView;
    private TextView sortPointView;

    /**
     * Full server result for the current month and role; filteredItems is what the list actually
     * shows and sorts.
     */
    private ArrayList<JSONObject> allItems = new ArrayList<>();
    private ArrayList<JSONObject> filteredItems = new ArrayList<>();

    private Spinner monthSpinner;
    private Spinner roleSpinner;
    /**
     * Empty string means no month restriction, otherwise a month value taken from the spinner's
     * dateList.
     */
    private String monthFilter = "";
    /**
     * Empty string means all roles, otherwise one of the codes std, par, sch or crd.
     */
    private String roleFilter = "";

    /**
     * Matching is a case-sensitive substring test against each row's name and memo fields; a row
     * missing either field yields an empty string there, so it only matches through the other
     * field.
     */
    private void filterItems(String keyword) {
        if ("".equals(keyword)) {
            // An empty keyword makes filteredItems refer to the very same list as allItems, so a
            // later sort reorders allItems as well.
            filteredItems = allItems;
        } else {
            filteredItems = new ArrayList<>();
            for (JSONObject item : allItems) {
                String name = item.optString("name");
                String memo = item.optString("memo");
                if (name.contains(keyword) || memo.contains(keyword)) {
                    filteredItems.add(item);
                }
            }
        }
        // The adapter reads filteredItems through the outer instance, so reassigning the reference
        // and notifying is enough to refresh.
        statAdapter.notifyDataSetChanged();
    }

    private void loadEventObj() {
        // The event is passed between screens through the shared SchoolApp profile rather than
        // through intent extras.
        eventObj = SchoolApp.getInstance().getUserProfile();
    }

    /**
     * Order matters: both adapters must exist before bindViews attaches them, and eventObj must be
     * loaded before setTopData and the spinners read it. The statistics request goes last, so it
     * starts with empty month and role filters.
     */
    private void initializeData() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        statAdapter = new SchoolStatAdapter(this);
        navAdapter = new ClsListAdapter(this);
        progressDialog = new ProgressDialog(this);
        loadEventObj();
        // Three and a half cards per screen width, e.g. 1080 px wide gives 308 px; the value is
        // stored here and is not read again in the code shown.
        cardWidth = (int) (SchoolApp.getInstance().getScreenWidth() / 3.5);

        setupTopFragment();
        bindViews();
        setupClickListeners();
        setTopData();
        setupMonthSpinner();
        setupRoleSpinner();
        requestStatistics();
    }
    /**
     * Runs from onResume, so returning from the detail screen re-reads the "index" extra (default
     * 0) and re-highlights that entry in the drawer list.
     */
    private void loadIntentIndex(){
        Intent intent = getIntent();
        selectedIndex = intent.getIntExtra("index", 0);
        navAdapter.setSelectedIndex(selectedIndex);
    }

    /**
     * Builds the month list newest first, from the earlier of the current month and edate back to
     * the month of sdate. For example, with a current month of 202405 and a start month of 202402,
     * stepping back one month each time yields 202405, 202404, 202403 and 202402.
     */
    private void setupMonthSpinner() {
        // 從 eventObj 取得 sdate 和 edate
        String sdateStr = eventObj.optString("sdate");
        String edateStr = eventObj.optString("edate");

        ArrayList<String> dateList = new ArrayList<>();

        // 取出起始月份
        String sMonthStr = sdateStr.substring(0, 6); // yyyyMM

        // 使用 DateTools.currentTimestamp(6) 取得當前月份
        String currentMonth = DateTools.currentTimestamp(6);

        // 比較 edate 與 currentMonth，取較早的作為最終結束月份
        if (Float.parseFloat(currentMonth) > Float.parseFloat(edateStr)) {
            currentMonth = edateStr;
        }
        dateList.add(currentMonth);

        // 逐月往回推，直到最早 sMonth為止
        while (currentMonth.compareTo(sMonthStr) > 0) {
            // 使用 DateTools.shiftMonth() 往前一個月
            currentMonth = DateTools.shiftMonth(currentMonth, -1);
            dateList.add(currentMonth);
        }
        // 產生 Spinner 顯示文字：第一筆為「全部」，其餘為格式化後的月份
        String[] spinnerArray = new String[dateList.size() + 1]; // +1 for "全部"
        // Position 0 is the "all" entry, so spinner position p maps to dateList index p - 1.
        spinnerArray[0] = "全部";
        for (int i = 0; i < dateList.size(); i++) {
            spinnerArray[i + 1] = DateTools.formatWithPattern(dateList.get(i), true, "21");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                spinnerArray);
        monthSpinner.setAdapter(adapter);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first call comes from the initial selection and is skipped
                if (++monthSelectCount > 1) {
                    if (position == 0) {
                        monthFilter = ""; // 「全部」→ 空字串
                    } else {
                        monthFilter = dateList.get(position - 1); // 選單第一筆為全部，要 -1 才對應 list
                    }
                    requestStatistics();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Must run after setContentView; the drawer panel is sized to two fifths of the screen width,
     * e.g. 1080 px gives 432 px.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;
        closeButton = findViewById(R.id.nav_closeBtn);
        navRecycler = findViewById(R.id.nav_RecyclerView);
        navRecycler.setLayoutManager(new LinearLayoutManager(this));
        navRecycler.setAdapter(navAdapter);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(statAdapter);
        titleView = findViewById(R.id.titleText);
        studentTagView = findViewById(R.id.stdTagText);
        parentTagView = findViewById(R.id.parTagText);
        teacherTagView = findViewById(R.id.teaTagText);
        publicTagView = findViewById(R.id.crdTagText);
        pointView = findViewById(R.id.pointText);
        dateView = findViewById(R.id.dateText);
        totalPersonView = findViewById(R.id.totalPersonText);
        pointCountView = findViewById(R.id.pointCountText);
        monthSpinner = findViewById(R.id.monthSpinner);
        roleSpinner = findViewById(R.id.roleSpinner);
        sortPersonView = findViewById(R.id.sortPersonBtn);
        sortRecordView = findViewById(R.id.sortRecordBtn);
        sortPointView = findViewById(R.id.sortPointBtn);
    }


    private void setupClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer sits on the END edge, matching onConfirm, which opens it from the
                // same side.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Writes eventObj back to the shared profile so the detail screen, which reads the
                // same slot, shows this event.
                SchoolApp.getInstance().setUserProfile(eventObj);
                Intent intent = new Intent(EduPointStatSchoolActivity.this, EduPointEventDetailActivity.class);
                intent.putExtra("index", selectedIndex);
                startActivity(intent);


            }
        });
        // Each header toggles its own sort direction on the key it names; the three keys match the
        // fields the list rows display.
        sortPersonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySort(v, "member_count");
            }
        });

        sortRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySort(v, "record_count");
            }
        });

        sortPointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySort(v, "bonus_count");
            }
        });
    }

    /**
     * point_role is a string containing role codes; an empty value means the event is open to all
     * four roles. Items are always added in the fixed order std, par, sch, crd, whatever order the
     * codes appear in the string.
     */
    private void setupRoleSpinner() {
        String eventRole = eventObj.optString("point_role");
        ArrayList<String> selectItems = new ArrayList<>();

        if (eventRole.equals("")){
            selectItems.add("std");
            selectItems.add("par");
            selectItems.add("sch");
            selectItems.add("crd");
        } else {
            if (eventRole.contains("std")) {
                selectItems.add("std");
            }
            if (eventRole.contains("par")) {
                selectItems.add("par");
            }
            if (eventRole.contains("sch")) {
                selectItems.add("sch");
            }
            if (eventRole.contains("crd")) {
                selectItems.add("crd");
            }
        }
        // 產生 Spinner 顯示文字：第一筆為「全部」，其餘為身分名稱
        String[] spinnerArray = new String[selectItems.size() + 1]; // +1 for "全部"
        // As with the month spinner, position p maps to selectItems index p - 1, and position 0
        // clears the role filter.
        spinnerArray[0] = "全部";
        for (int i = 0; i < selectItems.size(); i++) {

            String roleName;
            switch (selectItems.get(i)){
                case "std":
                    roleName = "學生";
                    break;
                case "par":
                    roleName = "家長";
                    break;
                case "sch":
                    roleName = "教師";
                    break;
                case "crd":
                    roleName = "民眾";
                    break;
                // An unknown code cannot reach here, because selectItems only ever holds the four
                // listed codes.
                default:
                    roleName = "";
            }
            spinnerArray[i + 1] = roleName;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                spinnerArray);
        roleSpinner.setAdapter(adapter);
        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first call comes from the initial selection and is skipped
                if (++roleSelectCount > 1) {
                    if (position == 0) {
                        roleFilter = ""; // 「全部」→ 空字串
                    } else {
                        roleFilter = selectItems.get(position - 1); // 選單第一筆為全部，要 -1 才對應 list
                    }
                    requestStatistics();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    /**
     * Counts role spinner selection callbacks; only calls after the first one are treated as user
     * choices.
     */
    int roleSelectCount;
    /**
     * Handles a successful select_stat response. msgObj carries the overall totals, shown with
     * thousands separators (12345 becomes "12,345人"), and para holds one object per school.
     */
    private void handleStatResponse(JSONArray para, JSONObject msgObj) throws JSONException {
        progressDialog.dismiss();
        JSONObject rowObject;

        int member_count = msgObj.optInt("member_count");
        int member_ratio = msgObj.optInt("member_ratio");
        int record_count = msgObj.optInt("record_count");
        int bonus_count = msgObj.optInt("bonus_count");


        totalPersonView.setText(String.format("%,d人",member_count));
        pointCountView.setText(String.format("%,d點",bonus_count));

        // Both lists are rebuilt as separate lists holding the same row objects in server order.
        // This drops any keyword filter and earlier sort, while the sort headers keep their last
        // arrow text.
        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();

        for (int i = 0; i < para.length(); i++) {
            rowObject = para.getJSONObject(i);
            allItems.add(rowObject);
            filteredItems.add(rowObject);
        }
        statAdapter.notifyDataSetChanged();
    }
    /**
     * Adds the toolbar fragment the first time; if the container already holds one, for example
     * after the activity is recreated, it is replaced instead. State-loss commits keep this from
     * throwing if it runs after state has been saved.
     */
    private void setupTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("活動積點統計", 402));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("活動積點統計", 402));
            fragmentTransaction.commitAllowingStateLoss();
        } // End if...Else
    } // End setupTopFragment

    /**
     * Fills the header from eventObj. A status of "1" shows the event as running in green, and any
     * other value, including a missing one, shows it as ended in grey.
     */
    private void setTopData(){
        Log.d("EduPointStatSchoolActivity", "setTopData.eventObj = " + eventObj.toString());


        String titleName = eventObj.optString("name");
        String dateStr;
        String pointText;
        String pointRole = eventObj.optString("point_role");

        String textColor;
        String status = eventObj.optString("status");
        if ("1".equals(status)) {
            dateStr = "活動進行中";
            textColor = "#129D24";
        } else {
            dateStr = "活動已結束";
            textColor = "#7C7C7C";
        }
        // optInt returns 0 when points is missing or not numeric, so the header then shows "0".
        int pointint = eventObj.optInt("points");

        titleView.setText(titleName);
        // Uses the same rule as the role spinner: an empty point_role shows all four role tags,
        // otherwise each tag is shown only if its code appears in the string.
        if (pointRole.equals("")){
            parentTagView.setVisibility(View.VISIBLE);
            studentTagView.setVisibility(View.VISIBLE);
            teacherTagView.setVisibility(View.VISIBLE);
            publicTagView.setVisibility(View.VISIBLE);
        }else {
            if (pointRole.contains("par")){
                parentTagView.setVisibility(View.VISIBLE);
            }else {
                parentTagView.setVisibility(View.GONE);
            }
            if (pointRole.contains("std")){
                studentTagView.setVisibility(View.VISIBLE);
            }else {
                studentTagView.setVisibility(View.GONE);
            }
            if (pointRole.contains("sch")){
                teacherTagView.setVisibility(View.VISIBLE);
            }else {
                teacherTagView.setVisibility(View.GONE);
            }
            if (pointRole.contains("crd")){
                publicTagView.setVisibility(View.VISIBLE);
            }else {
                publicTagView.setVisibility(View.GONE);
            }
        }


        pointText = String.valueOf(pointint);
        pointView.setText(pointText);
        dateView.setText(dateStr);
        dateView.setTextColor(Color.parseColor(textColor));



    }

    /**
     * Counts month spinner selection callbacks so that the initial automatic selection can be
     * skipped.
     */
    int monthSelectCount = 0;

    /**
     * Opens a keyword dialog whose go button filters the loaded rows locally without a new
     * request; the close button just dismisses it.
     */
    private void showSearchDialog(){

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_edu_point_search_activity, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView customTitle = dialogView.findViewById(R.id.customTitle);

        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        EditText contentEdit = dialogView.findViewById(R.id.contentEdit);
        TextView goBtn = dialogView.findViewById(R.id.goBtn);

        customTitle.setText("搜尋學校");
        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background and shape show
        // as the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        float margin = 24f;
        // Gives 24 dp of horizontal inset on each side, converted to pixels for the current screen
        // density.
        int px = (int) DensityUtil.dpToPx(margin, this);
        dialog.setView(dialogView,px,0,px,0);
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = contentEdit.getText().toString();
                filterItems(keyword);
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The view's tag stores the last applied direction. A null tag counts as "asc", so the first
     * tap sorts descending (▼) and each later tap flips the direction. Only the tapped header's
     * tag and text change; the other headers keep their previous arrows.
     */
    private void applySort(View v, String field) {
        String sortOrder = v.getTag() != null ? (String) v.getTag() : "asc";
        // This flag is true when the previous order was ascending, meaning the new order must be
        // descending.
        final boolean finalSortDesc = "asc".equals(sortOrder);

        sortOrder = finalSortDesc ? "desc" : "asc";
        final boolean finalDesc = "desc".equals(sortOrder);

        String arrow = finalDesc ? "▼" : "▲";
        String suffix = " " + arrow;

        switch (v.getId()) {
            case R.id.sortPersonBtn:
                sortPersonView.setTag(sortOrder);
                sortPersonView.setText("參與人員" + suffix);
                break;
            case R.id.sortRecordBtn:
                sortRecordView.setTag(sortOrder);
                sortRecordView.setText("積點筆數" + suffix);
                break;
            case R.id.sortPointBtn:
                sortPointView.setTag(sortOrder);
                sortPointView.setText("核發積點" + suffix);
                break;
        }

        // Sorts filteredItems in place by the integer under field, treating a missing value as 0.
        // Equal values return 0, and Collections.sort is stable, so they keep their current
        // relative order.
        Collections.sort(filteredItems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int valA = a.optInt(field);
                int valB = b.optInt(field);
                if (valA > valB) return finalDesc ? -1 : 1;
                if (valA < valB) return finalDesc ? 1 : -1;
                return 0;
            }
        });

        statAdapter.notifyDataSetChanged();
    }




// ===========================================================
// ActionListener Interface
// ===========================================================

    @Override
    public void onCancel() {
        // The toolbar's cancel action and the back key both end up here and close the screen.
        finish();
    }

    /**
     * Opens the navigation drawer.
     */
    @Override
    public void onConfirm() {
        // Opens from the END edge, the same side the drawer's close button checks.
        drawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public void onTabSelected(int i) {

    }

    /**
     * This toolbar action opens the local school search dialog.
     */
    @Override
    public void onReset2() {
        Log.d(className, "EduPointStatSchoolActivity.doLauncher");

        showSearchDialog();
    }


// ======================================================================
// Apis Callback Implement
// ======================================================================

    @Override
    public void onFailure(JSONObject para, String ApiName){
        // Any exception while building the dialog is caught and only printed, so a failure
        // callback never crashes the screen.
        try {

            progressDialog.dismiss();
            String mesage = "";
            if (para.has("message")) {
                mesage = para.getString("message");
            } else {
                mesage = getString(R.string.unkoown_error);
            } // End if...else
            // Keeps only the text after the first colon: "code:text" becomes "text". If there is
            // no colon, indexOf returns -1, so start is 0 and the whole message is kept.
            int start = mesage.indexOf(":") + 1;
            mesage = mesage.substring(start);

            new AlertDialog
                    .Builder(EduPointStatSchoolActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(mesage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Simple class name used as a log tag, e.g. "a.b.EduPointStatSchoolActivity" becomes
     * "EduPointStatSchoolActivity"; it is initialised before any method of the instance runs.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    // ======================================================================
    // Activity Implements
    // ======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application object before any view work, then inflates the layout,
        // which initializeData needs for its lookups.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_stat_school);

        initializeData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first key-down event counts, so holding the back key does not call finish
            // repeatedly.
            onCancel();
            return true;
        } // End if
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadIntentIndex();
    }


    /**
     * Routes responses by API name; only select_stat is handled, and any other name is logged and
     * ignored without dismissing the progress dialog.
     */
    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject msgObj) throws JSONException {
        AppLog.debug(className, "ApiName = " + ApiName + " para = " + para);
        switch (ApiName) {

            case "select_stat":
                handleStatResponse(para, msgObj);
                break;
            default:
                break;
        } // End switch
    } // End onSuccess

    /**
     * Sends the event uuid with the current month and role filters, where empty strings mean no
     * restriction. A new progress dialog is created and stored each time, and the response
     * handlers dismiss the one stored last.
     */
    protected void requestStatistics(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        try {
            JSONObject tmp = new JSONObject();
            tmp.put("method", "school");
            tmp.put("event_uuid", eventObj.optString("uuid"));
            tmp.put("month", monthFilter);
            tmp.put("role", roleFilter);

            new EduPointService(this).selectStat(schoolApp.getTargetUrlBase(), tmp, schoolApp.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    } // End requestStatistics

// ======================================================================
// Inner Class Adapter
// ======================================================================

    class SchoolStatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        // Reference to the inflater.
        private final LayoutInflater inflater;
        /**
         * Reads its data from the enclosing activity's filteredItems, so it has no list of its own
         * to keep in sync.
         */
        public SchoolStatAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
        } // End SchoolStatAdapter

        /**
         * Return the size of RecyclerViews datasource.
         */
        @Override
        public int getItemCount() {
            // Reads the current list reference every time, so it follows the reassignments made by
            // filtering and by new responses.
            return filteredItems.size();
        }

        /**
         * Bind customize onBind method.
         *
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            // Every holder comes from onCreateViewHolder, which only builds ItemViewHolder, so
            // this cast always holds.
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            JSONObject tmp = filteredItems.get(position);
            int member_count = tmp.optInt("member_count");
            int member_ratio = tmp.optInt("member_ratio");
            int record_count = tmp.optInt("record_count");
            int bonus_count = tmp.optInt("bonus_count");
            String schname = tmp.optString("schname");

            viewHolder.schoolNameView.setText(schname);
            viewHolder.recordView.setText(String.format("%,d筆", record_count));
            viewHolder.pointView.setText(String.format("%,d", bonus_count));
            viewHolder.personView.setText(String.format("%,d人", member_count));

            // Even positions are white and odd positions light grey; since this is recomputed on
            // every bind, the striping stays correct after sorting or filtering.
            if (position % 2 == 0) {
                viewHolder.layout.setBackgroundColor(Color.WHITE);
            } else {
                viewHolder.layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } // End onBind...

        /**
         * Override onCreateViewHolder add inflate view from layout file.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // Inflates the row with attachToRoot false, as RecyclerView requires, so the list
            // itself adds the view to the parent.
            View view = inflater.inflate(R.layout.models_edu_point_stat_school_item, parent, false);
            return new ItemViewHolder(view);
        } // End onCreateViewHolder

        /**
         * Caches the row's layout and its four text views once per created view, so binding does
         * not repeat findViewById.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder{

            LinearLayout layout;
            TextView schoolNameView;
            TextView recordView;
            TextView pointView;
            TextView personView;

            ItemViewHolder(View itemView){
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                schoolNameView = itemView.findViewById(R.id.schnameText);
                recordView = itemView.findViewById(R.id.recordText);
                pointView = itemView.findViewById(R.id.pointText);
                personView = itemView.findViewById(R.id.personText);
            } // End ItemViewHolder
        } // End ItemViewHolder
    } // End SchoolStatAdapter


} // End class
