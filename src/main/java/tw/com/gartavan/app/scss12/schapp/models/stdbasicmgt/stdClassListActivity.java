/*
 * Shows one class's student roster with birthday, parent-app and refund-registration counts, and
 * lets the user search, mark favourites and open related screens. init wires views, listeners and
 * intent extras, and may request refund states; onResume then refreshes the counts and requests
 * the roster unless search mode is on. Request results return through onSuccess and onFailure,
 * keyed by an api name. Roster and search responses go to showStudents, which merges the verify
 * codes from verifyMap into each record and rebuilds studentList, the list the nested adapter
 * reads by position. setToolbar swaps the toolbar fragment and sets searchMode, which the back key
 * and onCancel use to choose between closing the screen and reloading the roster.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.StdBasicApi;
import app.api.TuitionApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.StdFavoriteStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StdFavorite;
import app.model.StudentInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Acts as its own ApiCallback for the StdBasicApi and TuitionApi requests it starts, and receives
 * the toolbar's onCancel, onReset2 and onConfirm calls as an ActionListener.
 */
public class stdClassListActivity extends NetworkStatusActivity  implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Keeps the text after the last dot of the class name, so a name like
     * "a.b.stdClassListActivity" yields "stdClassListActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData accountData;
    private StdListAdapter stdListAdapter;
    private ConstraintLayout birthdayLayout,installLayout,settingLayout;
    private AlleTextView noDataText,favoriteCountText,appInstalledText,appNotInstalledText,birthdayText,verifyText;
    private EditText searchEdit;
    private ImageView searchButton,searchToggleButton;
    private RecyclerView recyclerView;
    private LinearLayout verifyLayout,searchLayout;
    ConstraintLayout refundLayout;
    AlleTextView refundText;
    /**
     * Rows the adapter binds, in response order; replaced by each showStudents call and also
     * handed to the settings and refund screens.
     */
    private ArrayList<JSONObject> studentList = new ArrayList<>();
    /**
     * Last roster or search response, kept so that showRefundStates can render it again once the
     * verify codes arrive.
     */
    private JSONArray studentArray = new JSONArray();
    private int appInstalledCount = 0;
    private int appNotInstalledCount = 0;
    /**
     * Set only by setToolbar; true while keyword-search results are shown instead of the full
     * roster.
     */
    private boolean searchMode = false;
    private boolean isClsTeacher;
    private String modelName;
    private String classId;
    private String className;
    List<StdFavorite> favorites;
    ArrayList<String> idnoList;
    /**
     * Maps stdno to the refund-registration verify code; stays empty until a non-empty
     * refund_account response arrives, so until then every row counts as unfilled.
     */
    private HashMap<String,String> verifyMap = new HashMap<>(); //verify data
    /**
     * Read by setToolbar to decide whether the settings panel is shown in normal mode.
     */
    private boolean hasPositionPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        // The layout must be in place before init, because findViews looks up every view in it.
        setContentView(R.layout.activity_std_class_list);
        init();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) is handled, and it goes through onCancel
        // so that in search mode back reloads the roster instead of closing the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.onCancel();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code isn't checked, so any RESULT_OK, such as one from the refund list
        // opened with code 1111, re-requests the refund states so the counts and row codes catch
        // up.
        if (resultCode == Activity.RESULT_OK) {
            fetchRefundAccount();
        }
    }

    private void init() {
        accountData = AccountRepository.getInstance(this).getAccount();
        // The adapter is created before findViews because findViews attaches it to the
        // RecyclerView.
        stdListAdapter = new StdListAdapter(this);
        findViews();
        setListeners();
        // readExtras calls setToolbar, which touches the layouts, so it has to run after
        // findViews.
        readExtras();
        initRefund();
        checkPositionPermission();
    }
    private void checkPositionPermission() {
        // Only the key's presence in the permission map matters; its value is ignored.
        hasPositionPermission = SchoolApp.getInstance().getPermissions().containsKey("stdbasicmgt_position");
    }

    private void initRefund() {
        // Refund states are requested only when the refund permission key exists and the "payeasy"
        // module auth is anything other than "0"; otherwise the refund panel stays hidden.
        if(SchoolApp.getInstance().getPermissions().containsKey("stdbasicmgt_refund") && !ModuleAuthStore.getInstance(this).getAuth("payeasy").equals("0"))
        {
            fetchRefundAccount();
        };
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first roster request is made here, and
        // coming back from another screen refreshes the birthday and favourite counts.
        super.onResume();
        showBirthdayCount();
        showFavoriteCount();
        // Search results stay on screen across a pause; only normal mode reloads the roster.
        if (!searchMode) {
            fetchClassStdList(classId);
        }
        // The pending binding-request list is fetched only under one specific package name and
        // only for the class teacher.
        if(getPackageName().equals("tw.com.ischool.ntpc")) {
            if (isClsTeacher) {
                fetchVerifyList();
            }
        }
    }

    private void readExtras() {
        Intent intent = getIntent();
        modelName = intent.getStringExtra("modelName");
        classId = intent.getStringExtra("classid");
        className = intent.getStringExtra("classname");
        // Missing extras leave the string fields null, and isClsTeacher defaults to false.
        isClsTeacher = intent.getBooleanExtra("isClsTeacher",false);
        // The title is "modelName className", e.g. "A 301" for modelName "A", which never equals
        // the bare model name, so this call puts setToolbar in normal mode.
        setToolbar(String.format("%s %s", modelName, className), 4);
    }

    private void showBirthdayCount() {
        // Two-digit current month, e.g. "03" for March.
        String bir = new SimpleDateFormat("MM").format(new Date());
        // The class id is split into its first character and the next two, e.g. "301" gives "3"
        // and "01", so it needs at least three characters.
        JSONObject jsonObject = StudentStore.getInstance(this).getMonthlyReportFor(bir, classId.substring(0, 1), classId.substring(1, 3));
        HashMap<Integer, Integer> countMap = new HashMap<>();
        try {
            countMap = (HashMap<Integer, Integer>) jsonObject.get("countMap");
            List<Long> list = (List<Long>) jsonObject.get("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // parseInt of "03" gives 3, matching the Integer keys of countMap.
        int currentMonth = Integer.parseInt(bir);
        int currentBirCount = 0;
        int nextBirCount = 0;
        if (countMap.containsKey(currentMonth)) {
            currentBirCount = countMap.get(currentMonth);
        }
        // December wraps to January: 12 + 1 = 13, minus 12 = 1.
        int nextMonth = currentMonth + 1;
        if (nextMonth > 12) {
            nextMonth-=12;
        }
        // Months missing from countMap, or a failed read that leaves the map empty, show 0.
        if (countMap.containsKey(nextMonth)) {
            nextBirCount = countMap.get(nextMonth);
        }
        birthdayText.setText(String.format("本月壽星 %d人 下月壽星%d人", currentBirCount, nextBirCount));
        birthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBirthdayList();

            }
        });
    }

    /**
     * Recounts from scratch on every call, since it runs after both the roster response and the
     * refund-state response.
     */
    private void showStudents(JSONArray jsonArray) throws JSONException {
        appInstalledCount = 0;
        appNotInstalledCount = 0;
        // Both lists are replaced rather than cleared, so each call rebuilds them from scratch;
        // the adapter reads studentList by position and is then notified.
        studentList = new ArrayList<>();
        idnoList = new ArrayList<>();

        int allowed = 0;
        int unauthorized = 0;
        int returnedCount = 0;
        int unapproved = 0;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            String stdno = json.optString("stdno");
            String idno = json.optString("idno");
            idnoList.add(idno);

            // Students with no refund-registration entry get an empty code, which falls to the
            // default (unfilled) branch below.
            String verify = verifyMap.containsKey(stdno) ? verifyMap.get(stdno) : "";

            // The verify state is written into the roster object itself, so studentList and studentArray share it,
            // and the refund list screen and the executive settings screen receive it.
            json.put("verify", verify); //put verify data in origin data.
            // Each branch overwrites this value: code "0" counts as pending, "1" and "2" as
            // approved, "3" as returned, and anything else, including "", as unfilled.
            int value = 5;
            switch (verify) {
                case "0":
                    unapproved++;
                    value = 5;
                    break;
                case "1":
                    allowed++;
                    value = 4;
                    break;
                case "2":
                    allowed++;
                    value = 3;
                    break;
                case "3":
                    returnedCount++;                             //退回
                    value = 1;
                    break;
                default:
                    unauthorized++;
                    value = 2;
                    break;

            }
            // The "index" value is stored in the record but not read here; it travels with
            // studentList to the settings and refund screens.
            json.put("index", value);
            studentList.add(json);


            // Only an "app" value of exactly "1" counts as registered, so the two counts always
            // add up to the number of rows.
            if (json.optString("app").equals("1")) {
                appInstalledCount++;          //家長已註冊APP 人數
            } else {
                appNotInstalledCount++;          //未註冊  人數
            }

        }


        appInstalledText.setText(String.format("家長已註冊APP%d人", appInstalledCount)); //已註冊APP 人數
        appNotInstalledText.setText(String.format("未註冊%d人", appNotInstalledCount));          //未註冊  人數

        // The returned segment is dropped when nothing was returned; e.g. 3 approved, 1 pending,
        // 20 unfilled and 0 returned gives the three-segment text.
        String tmp = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人/退回%d人", allowed, unapproved, unauthorized, returnedCount);
        if (returnedCount < 1) {
            tmp = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人", allowed, unapproved, unauthorized);
        }
        refundText.setText(tmp);
        // An empty response, such as a search with no matches, shows the no-data text instead of
        // an empty list.
        if (studentList.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        stdListAdapter.notifyDataSetChanged();
    }

    private void showFavoriteCount() {
        // Favourites are looked up by the signed-in user's id; a null result shows 0.
        favorites = StdFavoriteStore.getInstance(this).findByUserId(accountData.getUserid());
        if (favorites == null) {
            favoriteCountText.setText("0");
        } else {
            favoriteCountText.setText(String.valueOf(favorites.size()));
        }
    }

    private void findViews() {
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        recyclerView = (RecyclerView) findViewById(R.id.std_basicRecyclerView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(stdListAdapter);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        favoriteCountText = (AlleTextView) findViewById(R.id.std_basicText1);
        searchEdit = (EditText) findViewById(R.id.std_basicEdit1);
        searchButton = (ImageView) findViewById(R.id.std_basicImgBtn1);
        verifyLayout = (LinearLayout) findViewById(R.id.linear_verify);
        verifyText = (AlleTextView)(findViewById(R.id.tv_verify));   //綁定
        appInstalledText = (AlleTextView) findViewById(R.id.std_basicAppText1);
        appNotInstalledText = (AlleTextView) findViewById(R.id.std_basicAppText2);
        birthdayText = (AlleTextView) findViewById(R.id.std_basicBirText1);
        installLayout = (ConstraintLayout) findViewById(R.id.std_basicLayout2);
        birthdayLayout = (ConstraintLayout) findViewById(R.id.std_basicLayout3);
        refundText = (AlleTextView) findViewById(R.id.refundText);
        refundLayout = (ConstraintLayout) findViewById(R.id.refundLayout);
        settingLayout = (ConstraintLayout) findViewById(R.id.std_basicLayout4);
        searchLayout = (LinearLayout)findViewById(R.id.std_basicLayout1);
        searchToggleButton = (ImageView)findViewById(R.id.btn_search);
    }

    private void setListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 搜尋
                if (searchEdit.getText().toString().length() > 0) {
                    searchStudents(searchEdit.getText().toString());
                } else if (searchEdit.getText().toString().length() == 0 && searchMode == true) {
                    fetchClassStdList(classId);
                }
            }
        });

        favoriteCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFavorites();
            }
        });

        installLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstallStat();
            }
        });

        verifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the binding-request screen reached from the verifyLayout banner, which
                // onSuccess shows only when the verify list has entries.
                Intent intent=new Intent(stdClassListActivity.this, PSRegListActivity.class);
                startActivity(intent);
            }
        });
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(stdClassListActivity.this, StdExecutiveSettingActivity.class);
                intent.putExtra("classname", className);
                intent.putExtra("classid", classId);
                // The settings screen gets the rows as JSON array text, including the verify and
                // index fields added by showStudents.
                intent.putExtra("clsData", studentList.toString());
                startActivity(intent);
            }
        });
        searchToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows or hides the search bar; it doesn't change searchMode or the list.
                if(searchLayout.getVisibility()==View.GONE){
                    searchLayout.setVisibility(View.VISIBLE);
                }else{
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void openBirthdayList() {
        Intent intent = new Intent(this,StdBirActivity.class);
        // The birthday screen gets its own fixed title and the class id, which it needs to build
        // the monthly report.
        intent.putExtra("modelName","壽星統計");
        intent.putExtra("classid", classId);
        startActivity(intent);
    }

    private void openFavorites() {
        Intent intent = new Intent(this, stdFavoriteActivity.class);
        intent.putExtra("modelName", "關注學生列表");
        startActivity(intent);
    }

    private void openInstallStat() {
        Intent intent = new Intent(this, StdInstall2Activity.class);
        // The title is built from the string resource with a fixed suffix appended.
        intent.putExtra("modelName", getString(R.string.stdmgt_title).concat("-APP安裝統計"));
        intent.putExtra("classid", classId);
        intent.putExtra("classname", className);
        startActivity(intent);

    }

    ////// call api

    // 搜尋學生
    protected void searchStudents(String keyword) {

        JSONObject jsonObject = new JSONObject();
        try {
            // A keyword search limited to this class; onSuccess renders the response under the
            // "queryStd" case, which turns on search mode.
            jsonObject.put("method", "keySearch");
            jsonObject.put("keyword", keyword);
            jsonObject.put("clsno", classId);
            jsonObject.put("app", "true");
            StdBasicApi stdBasicApi = new StdBasicApi(this);
            stdBasicApi.queryStd(schoolApp.getTargetUrlBase(), jsonObject, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得班級學生列表
    protected void fetchClassStdList(String clsno) {

        JSONObject jsonObject = new JSONObject();
        try {
            // onSuccess handles this response as "getClassStdList", which renders the full roster
            // and returns to normal mode.
            jsonObject.put("clsno", clsno);
            jsonObject.put("app", "true");
            StdBasicApi stdBasicApi = new StdBasicApi(this);
            stdBasicApi.fetchClassStdList(schoolApp.getTargetUrlBase(), jsonObject, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得綁定狀態列表 (針對新北市)
    protected void fetchVerifyList() {

        JSONObject jsonObject = new JSONObject();
        try{
            // onSuccess uses only the length of this response, as "getVerifyList", to show or hide
            // the pending-binding banner.
            jsonObject.put("method","getVerifyList");
            jsonObject.put("schno",accountData.getSchno());
            jsonObject.put("classid",classId);
            StdBasicApi stdBasicApi = new StdBasicApi(this);
            stdBasicApi.fetchVerifyList(schoolApp.getTargetUrlBase(), jsonObject, schoolApp.getAccessToken());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 取得退費帳戶登記狀態
    public void fetchRefundAccount() {

        JSONObject jsonObject = new JSONObject();
        try {
            // onSuccess handles the response as "refund_account". A failure is silent in
            // onFailure, so the refund panel stays hidden.
            jsonObject.put("clsno", classId);
            TuitionApi api = new TuitionApi(this);
            api.getRefundAccount(schoolApp.getTargetUrlBase(), jsonObject, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(JSONObject jsonResult, String apiName) {
        try {
            // Falls back to a resource string when the response has no "message".
            String strMsg = jsonResult.has("message") ? jsonResult.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Timeout" becomes "Timeout"; with no
            // colon indexOf gives -1, so the whole message stays.
            strMsg = strMsg.substring(strMsg.indexOf(":") + 1);
            // Refund-state failures show no dialog; every other failed request gets an error
            // dialog.
            if(apiName.equals("refund_account")) return;
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(strMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject json) throws JSONException {
        AppLog.verbose(logTag, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {

            // Plain roster: the rows are rendered and the class-name title puts setToolbar back
            // into normal mode.
            case "getClassStdList":
                studentArray = response;
                showStudents(studentArray);     //取得  學生總數
                setToolbar(String.format("%s %s", modelName, className), 4);
                break;

            case "queryStd":
                studentArray = response;
                showStudents(studentArray);

                // Search results set the title to the bare model name, which switches on search
                // mode in setToolbar.
                setToolbar(modelName, 4);
                break;

            case "getVerifyList":
                // Only the entry count matters here; each entry is one binding request waiting for
                // review.
                if(response.length() > 0){
                    verifyLayout.setVisibility(View.VISIBLE);

                    verifyText.setText(String.format("您有%s筆親師生平台帳號綁定申請待審核",response.length()));
                }else{
                    verifyLayout.setVisibility(View.GONE);
                }

                break;

            // Api names not listed here are ignored.
            case "refund_account":
                showRefundStates(response);
                break;
        }
    }

    private void showRefundStates(JSONArray jsonArray) throws JSONException {
        // The panel becomes visible even for an empty response. In that case verifyMap and the
        // list keep their earlier contents.
        refundLayout.setVisibility(View.VISIBLE);
        if(jsonArray.length() > 0){
            // 依學號記下登記狀態，再重新整理列表
            verifyMap = new HashMap<>();
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject json = jsonArray.getJSONObject(i);
                String stdno = json.optString("stdno");
                String verify = json.optString("verify");
                verifyMap.put(stdno, verify);
            }
            // Renders the last stored response again so each row picks up its code. If the roster
            // hasn't arrived yet, this renders the initial empty array.
            showStudents(studentArray);
        }
        refundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rows go to the refund screen through the app singleton rather than as an
                // extra, and that screen's OK result triggers a refresh in onActivityResult.
                SchoolApp.getInstance().setPendingItems(studentList);
                Intent intent = new Intent(stdClassListActivity.this, StdRefundListActivity.class);
                intent.putExtra("classname",className);
                intent.putExtra("classid",classId);
                startActivityForResult(intent,1111);
            }
        });
    }

    /**
     * Tag selection needs no handling on this screen.
     */
    @Override
    public void onTagSelected(int type) {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onConfirm() {

    }

    private void setToolbar(String title, int iconType) {
        // The title equals the bare model name only for keyword-search results (queryStd), so searchMode
        // marks search mode; in that mode the birthday, install, settings and refund panels are
        // hidden.
        if(title.equals(modelName)){
            searchMode = true;
            installLayout.setVisibility(View.GONE);
            birthdayLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            refundLayout.setVisibility(View.GONE);
        }else{
            searchMode = false;
            installLayout.setVisibility(View.VISIBLE);
            birthdayLayout.setVisibility(View.VISIBLE);
            // The refund panel comes back only if the refund states were loaded (showRefundStates set its listener).
            if(refundLayout.hasOnClickListeners()){
                refundLayout.setVisibility(View.VISIBLE);
            }
            // The settings panel shows only when the "stdbasicmgt_position" key was present at
            // startup (checkPositionPermission); checkPositionPermission runs after readExtras in init, so the first call here always sees false.
            if(hasPositionPermission){
                settingLayout.setVisibility(View.VISIBLE);
            }else{
                settingLayout.setVisibility(View.GONE);
            }
        }
        try {
            // The first call adds the toolbar fragment; later calls replace it with a new instance
            // holding the new title.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,iconType));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,iconType));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCancel() {
        AppLog.verbose(logTag, "isquery = " + searchMode);
        // In normal mode the screen closes.
        if (!searchMode) {
            AppLog.verbose(logTag, "flag = " + searchMode);
            finish();
        } else {
            // searchMode stays true until the roster response reaches setToolbar, so pressing back
            // again before then sends another roster request.
            fetchClassStdList(classId);         //執行查詢班級StdList
            searchEdit.setText("");
        }
    }

    /**
     * Reads the outer studentList directly, so the activity only has to replace that list and call
     * notifyDataSetChanged.
     */
    public class StdListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public StdListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
            StdListAdapter.StdViewHolder holder = new StdListAdapter.StdViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
            final StdViewHolder holder = (StdViewHolder) viewHolder;
            try {
                // Each row is read by position from the current studentList; any failure while
                // binding is printed and the row keeps what it showed before.
                final JSONObject obj = studentList.get(position);
                String birthday = obj.optString("birthday");
                final String stdno = obj.optString("no");
                final String stdengno = obj.optString("ename");
                final String sex = obj.optString("sex");
                final String stdname = obj.optString("name");
                final String stdid = obj.optString("id");
                // "stdno" is the key for the local StudentStore and the favourite record, while
                // "no" is the number shown in the row text.
                final String stdno2 = obj.optString("stdno");
                final String app = obj.optString("app");
                final String studentno = obj.optString("year");
                final String classno = obj.optString("classno");
                final String acc = obj.optString("acc");                      //設定帳號
                final String classname = obj.optString("classname");

                StudentInfo stdin = StudentStore.getInstance(stdClassListActivity.this).findByRawKey(stdno2);
                if (stdin == null) {
                    // With no local record, an empty StudentInfo is used so the calls below still
                    // have an object to work on.
                    stdin = new StudentInfo();
                }
                // Search rows take the id number from the local student record; roster rows take
                // it from the response.
                String idno = searchMode ? stdin.getIdno() : obj.optString("idno");
                final String flagIdno = idno;

                String info = String.format(" %s %s號 %s ", classname, stdno, stdname);
                holder.nameText.setText(info);

                holder.sexText.setText(sex);
                // Only an exact match gets the first colour; any other value, including an empty
                // one, gets the second.
                if (sex.equals("男"))
                    holder.sexText.setTextColor(Color.parseColor("#4c7fe0"));
                else
                    holder.sexText.setTextColor(Color.parseColor("#ff769b"));
                PersonalPhotoLoader.showStudentPhoto(holder.photoImage, accountData.getSchno(), stdin.getStdId());
                // The star is reset before the lookup because holders are recycled; otherwise a
                // reused row could keep the previous student's star.
                holder.favoriteImage.setImageResource(R.drawable.icon_unfavorite);

                if (app.equals("1")) {
                    holder.appImage.setVisibility(View.VISIBLE);
                } else {
                    holder.appImage.setVisibility(View.GONE);
                }

                StdFavorite stdFav = StdFavoriteStore.getInstance(stdClassListActivity.this).findByUserAndIdno(accountData.getUserid(), flagIdno);        //啟用/關注列表
                if (stdFav != null)
                    holder.favoriteImage.setImageResource(R.drawable.icon_favorite);

                // The account marker shows only when "acc" is exactly "1".
                if (acc.equals("1")) {
                    holder.accText.setVisibility(View.VISIBLE);
                } else {
                    holder.accText.setVisibility(View.GONE);
                }
                // Listeners are set again on every bind, replacing the ones from the holder's last
                // row and capturing this row's values.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {           ////學生詳細頁面
                        try {
                            openStudentInfo(flagIdno, classname, stdno, stdname);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The store is checked again at click time instead of using the lookup
                        // from bind time, so repeated taps toggle between add and delete.
                        StdFavorite stdFav = StdFavoriteStore.getInstance(stdClassListActivity.this).findByUserAndIdno(accountData.getUserid(), flagIdno);
                        if (stdFav != null) {
                            holder.favoriteImage.setImageResource(R.drawable.icon_unfavorite);
                            StdFavoriteStore.getInstance(stdClassListActivity.this).deleteById(stdFav.getId());
                        } else {
                            holder.favoriteImage.setImageResource(R.drawable.icon_favorite);
                            // The saved entry uses the same display text as the row, and the sex
                            // is read from studentList at the bound position when the click
                            // happens.
                            StdFavoriteStore.getInstance(stdClassListActivity.this).add(accountData.getUserid(), stdno2, flagIdno, String.format(" %s %s號 %s ", classname, stdno, stdname), studentList.get(position).optString("sex"), app);
                        }
                        // Refreshes the header count right away, since the favourites list is
                        // stored apart from the roster.
                        showFavoriteCount();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Follows the current studentList, so it is 0 until the first response is rendered.
            return studentList.size();
        }

        /**
         * Holds the views of one row so that binding doesn't repeat the findViewById lookups.
         */
        class StdViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, sexText;
            RoundedImageView photoImage;
            ImageView favoriteImage, appImage;
            LinearLayout itemLayout;
            AlleTextView accText;

            StdViewHolder(View parent) {
                super(parent);
                itemLayout = (LinearLayout) parent.findViewById(R.id.search_itemLayout1);
                nameText = (AlleTextView) parent.findViewById(R.id.search_itemText1);
                sexText = (AlleTextView) parent.findViewById(R.id.search_itemText2);
                photoImage = parent.findViewById(R.id.search_itemImg1);
                favoriteImage = (ImageView) parent.findViewById(R.id.search_itemImg2);
                appImage = (ImageView) parent.findViewById(R.id.search_itemImg3);
                accText = parent.findViewById(R.id.tv_acc);

            }
        }
    }
    /**
     * The "detail" argument carries the student's name and is sent as the "name" extra, together
     * with the id number, class name and number.
     */
    private void openStudentInfo(String idNo, String classname, String stdno, String detail) {
        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno", idNo);
        intent.putExtra("classname", classname);
        intent.putExtra("no", stdno);
        intent.putExtra("name", detail);
        startActivity(intent);
    }


}
