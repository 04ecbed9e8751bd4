/*
 * Shows a school class's student health records in one of two list modes: daily health-room visits
 * (bit-coded places, body parts, symptoms and handling, plus parent and teacher read/sign states)
 * and health measurement records for the class. setupPage reads the class from the intent, builds
 * the class's student ID list, binds the header and picks a mode from module auth values and the
 * viewer's role; onResume and onTagSelected then call StdHealthApi with the access token.
 * onSuccess turns each reply into JSONObject rows, tags them with isStdHealth, and hands them to
 * HealthRecordAdapter, which picks the row layout from that flag. Teacher actions (read, sign) are
 * sent back through sendRecordAction.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.StdHealthApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.data.TeacherCache;
import com.zhy.view.flowlayout.FlowLayout;
import app.health.HealthCommon;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity;
import app.model.AppPushConfig;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthStatActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Acts as the api callback, the toolbar action listener, the tab listener and the date-bar key
 * input listener, so every reply and user event comes back into this one instance.
 */
public class StdHealthClassActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, KeyInputListener {
    private SchoolApp session;
    private AccountData loginUser;
    private ProgressDialog loadingDialog;
    /**
     * Set only by decideLayoutMode: 0 no access, 1 health-room visits only, 2 measurement records
     * only, 3 both behind tabs; onResume branches on it each time the activity comes to the front.
     */
    private int mode;
    private FrameLayout tabLayout;
    private FrameLayout datePickerLayout;
    private LinearLayout stdBoardLayout, boardLayout;
    private AlleTextView stdClassNameView, stdTeacherNameView, classNameView, teacherNameView;
    private AlleTextView injureCountView, totalCountView, noDataView;
    private TagListFragment tabFragment;
    /**
     * classId starts as the intent's "classid" but isTeacherViewer overwrites it with the
     * account's class id whenever it returns true; title is replaced by the tab name in
     * onTagSelected and is then passed on by openRecordActivity.
     */
    private String classId, title;
    private ImageView teacherPhotoView;
    /**
     * One {"idno": ...} object per student of the class, filled once in loadRecordsAndHeader and
     * sent as "pids" with every visit-list request.
     */
    private final JSONArray idnoArray = new JSONArray();
    private RecyclerView listView;
    private HealthRecordAdapter adapter;
    /**
     * Indexed by the numeric "place" code of a visit record; index 0 is a placeholder that the
     * binder never shows, because code "0" hides the place row and "99" is handled apart.
     */
    private final String[] placeOptions = {"請選擇地點", "操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};
    /**
     * These option arrays are indexed by character position in the record's bit strings
     * ("hsymptom", "asymptom", "bodyparts", "msymptom"), so their order must match the positions
     * the server uses.
     */
    private final String[] symptomOptions = {"發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
    private final String[] woundOptions = {"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"};
    /**
     * Positions 1, 10 and 12 ("眼", "上肢", "下肢") get a left/right/both suffix from eye_memo,
     * hand_memo and foot_memo in onBindViewHolder, so inserting an entry before them shifts that
     * logic.
     */
    private final String[] bodyPartOptions = {"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸","腹","背","肩","上肢", "腰", "下肢", "臀部", "會陰部"};
    private final String[] handlingOptions = {"傷科處理", "冰敷","熱敷","休息觀察","通知家長","家長帶回","校方送醫","衛生教育","處理其他"};
    private final String[] durationOptions = {"請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘", "1小時", "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"};
    /**
     * Remembers which tab was last shown (false visits, true measurements) so that mode 3 can
     * reselect the same tab in onResume.
     */
    private boolean showHealthData;
    private BaseClassInfo classInfo;
    /**
     * The class name after the last dot, used only as the log tag in onSuccess.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.old_activity_std_health_class);
        // setupPage runs once per creation; the data requests themselves start from onResume,
        // which follows it.
        setupPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the list for the current mode is fetched
        // again each time; mode is 0 until decideLayoutMode sets it.
        switch (mode){
            case 0:
                // Mode 0 means neither module grants access; the dialog cannot be dismissed except
                // through its button, which closes the activity.
                new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage("權限不足。")
                        .setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                break;
            case 1:
                showHealthData = false;
                datePickerLayout.setVisibility(View.VISIBLE);
                stdBoardLayout.setVisibility(View.VISIBLE);
                boardLayout.setVisibility(View.GONE);
                // Loads only today's visits, because onKeyInput uses the given date as both start
                // and end date.
                onKeyInput(DateTools.currentTimestamp(8));
                break;
            case 2:
                showHealthData = true;
                datePickerLayout.setVisibility(View.GONE);
                stdBoardLayout.setVisibility(View.GONE);
                boardLayout.setVisibility(View.VISIBLE);
                requestClassRecords();
                break;
            case 3:
                // With both modules allowed, the tab strip is visible and the last chosen tab is
                // selected again and its data reloaded.
                if (showHealthData){
                    tabFragment.setSelectedIndex(1);
                    onTagSelected(1);
                }else {
                    tabFragment.setSelectedIndex(0);
                    onTagSelected(0);
                }
                break;
        }
    }

    private void setupPage(){
        session = SchoolApp.getInstance();
        loginUser = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        // Must run first: it sets classId and classInfo, which everything below reads.
        loadIntentExtras();
        // classInfo is null only when the class was not found; loadIntentExtras has already shown
        // an alert and called finish, so no views are bound.
        if (classInfo == null) {
            return;
        }
        bindViews();
        showTopFragment(title);
        showTabFragment();
        showDatePickerFragment();
        // Needs bindViews to have run, since it writes the header labels and attaches the adapter
        // to the list view.
        loadRecordsAndHeader();
        // Runs last because it hides views bound above; its isTeacherViewer calls may replace
        // classId after idnoArray was already built from the intent's class.
        decideLayoutMode();
    }

    /**
     * True only for a "sch" role account that has a non-blank class id and whose position name
     * contains "導師" or "級任"; as a side effect it writes that class id into the classId field.
     */
    private boolean isTeacherViewer() {
        String userRole = loginUser.getRole();
        // Any other role returns false before the account's class is read, so classId is left
        // unchanged.
        if (!userRole.equals("sch")) {
            return false;
        }
        BaseClassInfo schoolClassData = AccountRepository.getInstance(this).getClassInfo(this);
        String classId = "";
        if (schoolClassData != null) {
            classId = schoolClassData.getClassId();
        }
        if (StringUtil.isBlank(classId)) {
            return false;
        }
        // Both position checks use contains, so a name that includes either word among other text
        // also passes.
        if (loginUser.getPosname().contains("導師") || loginUser.getPosname().contains("級任")) {
            this.classId = classId;
            return true;
        }
        return false;
    }

    /**
     * Reads the class id, the starting tab flag and the title, which defaults to "健康照護系統" when the
     * intent has no "title" extra.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        classId = intent.getStringExtra("classid");
        showHealthData = intent.getBooleanExtra("showHealthData", false);
        title = intent.hasExtra("title") ? intent.getStringExtra("title") : "健康照護系統";
        // The class is looked up by the raw intent value; a missing "classid" extra or an unknown
        // class both leave classInfo null.
        classInfo = CourseCache.getInstance(this).findByName(classId);
        if (classInfo == null) {
            showAlert(getString(R.string.notice), "找不到班級資料");
            // finish only schedules closing, so setupPage still has to check classInfo itself and
            // return.
            finish();
        }
    }

    private void loadRecordsAndHeader() {
        // classId needs at least three characters: for "305" the student lookup receives "3" and
        // "05".
        List<StudentInfo> list = StudentStore.getInstance(this).listByNames(classId.substring(0, 1), classId.substring(1, 3));
        for (StudentInfo stdInfo : list) {
            String pid = stdInfo.getIdno();
            JSONObject stdObject = new JSONObject();
            try {
                stdObject.put("idno",pid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // idnoArray is final and only appended to; this method runs once per setupPage, so it
            // holds each student of the class once.
            idnoArray.put(stdObject);
        }
        String teacherPhoto = "";
        try {
            // An exception anywhere in this block (for example a teacher that is not found) also
            // skips the class and teacher name labels after it, and they stay empty.
            teacherPhoto = TeacherCache.getInstance(this).findById(classInfo.getTeacherId()).getPic();
            stdClassNameView.setText(classInfo.getClassName());
            stdTeacherNameView.setText(classInfo.getTeacherName());
            classNameView.setText(classInfo.getClassName());
            teacherNameView.setText(classInfo.getTeacherName());
            if (!StringUtil.isBlank(teacherPhoto)) {
                // A stored photo path is relative and is prefixed with the value from
                // getTargetUrlBase before loading.
                teacherPhoto = session.getTargetUrlBase() + teacherPhoto;
                Glide.with(this).load(teacherPhoto).error(R.drawable.icon_account_default).into(teacherPhotoView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created with an empty list so that onSuccess can always call setItems, even when the
        // first reply is empty.
        adapter = new HealthRecordAdapter(this, new ArrayList<>());
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }

    /**
     * Chooses the mode from two module auth values, read as integers with "0" used when the module
     * config is absent, together with the teacher check.
     */
    private void decideLayoutMode() {
        AppPushConfig appPushConfig = ModuleAuthStore.getInstance(this).findByModule("stdhealth");
        // Auth values must be integer strings for the parseInt calls below.
        String moduleStdAuth = appPushConfig == null ? "0" : ModuleAuthStore.getInstance(this).findByModule("stdhealth").getAuth();
        String moduleWebAuth = "0";
        if (ModuleAuthStore.getInstance(this).findByModule("web-health") != null) {
            moduleWebAuth = ModuleAuthStore.getInstance(this).findByModule("web-health").getAuth();
        }
        // Example: stdhealth auth "1", a homeroom teacher, and web-health auth "2" give mode 3;
        // with web-health absent ("0") the same user gets mode 1.
        if (Integer.parseInt(moduleStdAuth) > 0 && isTeacherViewer() && Integer.parseInt(moduleWebAuth) > 0) {
            mode = 3;
        } else if (Integer.parseInt(moduleStdAuth) > 0 && isTeacherViewer()) {
            mode = 1;
            // Mode 1 hides the tabs and the measurement header, leaving only the date bar and the
            // visit header.
            tabLayout.setVisibility(View.GONE);
            boardLayout.setVisibility(View.GONE);
        } else if (Integer.parseInt(moduleWebAuth) > 0) {
            // Mode 2 is reached by users who are not teachers and by teachers without stdhealth
            // auth, as long as web-health auth is positive.
            mode = 2;
            tabLayout.setVisibility(View.GONE);
            datePickerLayout.setVisibility(View.GONE);
            stdBoardLayout.setVisibility(View.GONE);
        } else {
            mode = 0;
        }
    }

    private void bindViews() {
        tabLayout = findViewById(R.id.modeltabLayout);
        datePickerLayout = findViewById(R.id.modelDatePickerLayout);
        stdBoardLayout = findViewById(R.id.linear_std_board);
        stdClassNameView = findViewById(R.id.tv_std_classname);
        stdTeacherNameView = findViewById(R.id.tv_std_teaname);
        boardLayout = findViewById(R.id.linear_board);
        teacherPhotoView = findViewById(R.id.img_teapic);
        classNameView = findViewById(R.id.tv_classname);
        teacherNameView = findViewById(R.id.tv_teaname);
        injureCountView = findViewById(R.id.tv_injure_count);
        totalCountView  = findViewById(R.id.tv_total_count);
        noDataView = findViewById(R.id.noData);
        listView = findViewById(R.id.recyclerView);
    }

    /**
     * Marks every row with isStdHealth so the adapter can pick its layout, and, for visit rows,
     * reports a teacher read for each row that has no tea_readtime yet.
     */
    private void showRecords(JSONArray list, boolean isStdHealth) {
        List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            try {
                // The flag is written into the reply's own objects, which are the same ones added
                // to data below.
                obj.put("isStdHealth", isStdHealth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isStdHealth) {
                int id = obj.optInt("id");
                String teaReadTime = obj.optString("tea_readtime");
                // isTeacherViewer is checked again for each row, so a non-teacher viewer never
                // sends read reports; each unread row causes its own update request.
                if (isTeacherViewer() && StringUtil.isBlank(teaReadTime)) {
                    sendRecordAction(id, "teacher_read");
                }
            }
            data.add(list.optJSONObject(i));
        }
        adapter.setItems(data);
    }

    private void showDatePickerFragment() {
        FragmentManager fgManager = getSupportFragmentManager();
        FragmentTransaction fgTransaction = fgManager.beginTransaction();
        // Replaces an existing date bar rather than adding a second one into the same container;
        // the commit allows state loss, so it can run even after state has been saved.
        if (fgManager.findFragmentById(R.id.modelDatePickerLayout) == null) {
            fgTransaction.add(R.id.modelDatePickerLayout, new DateBarFragment(this, DateTools.currentTimestamp(8), "#FAFAFA", "2",true));
            fgTransaction.commitAllowingStateLoss();
        }else{
            fgTransaction.replace(R.id.modelDatePickerLayout, new DateBarFragment(this, DateTools.currentTimestamp(8), "#FAFAFA", "2",true));
            fgTransaction.commitAllowingStateLoss();
        }
    }

    private void showTopFragment(String title){
        try {
            FragmentManager fgManager = getSupportFragmentManager();
            FragmentTransaction fgTransaction = fgManager.beginTransaction();
            if (fgManager.findFragmentById(R.id.modeltopLayout) == null) {
                fgTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 0x14c));
                fgTransaction.commitAllowingStateLoss();
            }else{
                fgTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 0x14c));
                fgTransaction.commitAllowingStateLoss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showTabFragment(){
        FragmentManager fgManager = getSupportFragmentManager();
        FragmentTransaction fgTransaction = fgManager.beginTransaction();
        Fragment fragment = fgManager.findFragmentById(R.id.modeltabLayout);
        // Tab index 0 is the visit list and index 1 the measurement list, matching the cases of
        // onTagSelected and onResume's mode 3 branch.
        String[] names = {"學生健康登錄","健康量測紀錄"};
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < names.length; i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("tagName", names[i]);
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (fragment == null) {
            // Both branches keep the new fragment in tabFragment, which onResume uses to set the
            // selected tab.
            tabFragment = TagListFragment.newInstance(jsonArray,0);
            fgTransaction.add(R.id.modeltabLayout, tabFragment);
            fgTransaction.commitAllowingStateLoss();
        }else{
            tabFragment = TagListFragment.newInstance(jsonArray,0);
            fgTransaction.replace(R.id.modeltabLayout, tabFragment);
            fgTransaction.commitAllowingStateLoss();
        }
    }

    private void showAlert(String title, String message){
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Shows a record's note in a custom layout; the dialog can be closed with its button or, since
     * it is cancelable, with back or an outside tap.
     */
    private void showNoteDialog(String title, String message) {
        AlertDialog dialog;
        View inflate = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(inflate);
        TextView text1 = (AlleTextView) inflate.findViewById(R.id.title);
        TextView text2 = (AlleTextView) inflate.findViewById(R.id.context);
        AlleTextView enterBtn = (AlleTextView) inflate.findViewById(R.id.enterBtn);
        dialog = builder.create();
        text1.setText(title);
        text2.setText(message);
        // The listener captures dialog, which is assigned once above before the click can happen.
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Requests the class's measurement records, turning the class year into a grade number and
     * working out the "years" value from the account's seyear.
     */
    private void requestClassRecords() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        String grade = classInfo.getYear();
        // Year letters "a", "b" and "c" (either case) become "1", "2" and "3"; any other value is
        // passed on unchanged and must already be numeric for the parseInt below.
        switch (grade.toLowerCase(Locale.ROOT)) {
            case "a":
                grade = "1";
                break;
            case "b":
                grade = "2";
                break;
            case "c":
                grade = "3";
                break;
        }
        // Example: seyear "112" and year "c" give grade 3 and years 112 - 3 + 1 = 110.
        int years = Integer.parseInt(loginUser.getSeyear()) - Integer.parseInt(grade) + 1;
        JSONObject param = new JSONObject();
        try {
            param.put("years", String.valueOf(years));
            param.put("yno", grade);
            // Drops the first character and parses the rest, so "305" becomes "5" with the leading
            // zero removed.
            param.put("classid", String.valueOf(Integer.parseInt(classId.substring(1))));
            param.put("start", 0);
            // The request asks for items 0 to 49, newest first.
            param.put("end", 49);
            param.put("reverse", true);
            param.put("propertyname","");
            new StdHealthApi(this).getSshisCheck(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests visit records of the given students between sdate and edate and shows the loading
     * dialog until a reply dismisses it.
     */
    private void requestAppList(String sdate, String edate, JSONArray idArray) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getAppList");
            param.put("sdate", sdate);
            param.put("edate", edate);
            param.put("pids", idArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called outside the try, so the request is still sent if building the parameters failed
        // partway.
        new StdHealthApi(this).getHealthAcc(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    /**
     * Reports a teacher action on one visit record; the action goes in "type" while "method" is
     * always "read", and the viewer's identity, name and position name are sent with it.
     */
    private void sendRecordAction(int id, String action) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method","read");
            obj.put("id",id);
            obj.put("idno",loginUser.getIdentity());
            obj.put("type",action);
            obj.put("name",loginUser.getName());
            obj.put("_posname",loginUser.getPosname());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No loading dialog is shown here, so the visit list stays usable while these updates are
        // sent.
        new StdHealthApi(this).updateHealthAcc(session.getTargetUrlBase(), obj, session.getAccessToken());
    }

    @Override
    public void onCancel() {
        // Toolbar cancel closes the screen.
        finish();
    }

    @Override
    public void onConfirm() {
        // Toolbar confirm opens the statistics screen.
        startActivity(new Intent(this, StdHealthStatActivity.class));
    }

    @Override
    public void onReset2() {
        // The second reset action opens the student list screen.
        startActivity(new Intent(this, StdListActivity.class));
    }

    /**
     * Switches between the two tabs; each branch matches the mode 1 and mode 2 branches of
     * onResume, and also sets the title later passed to the record screen.
     */
    @Override
    public void onTagSelected(int index) {
        switch (index) {
            case 0:
                title = "學生健康登錄";
                showHealthData = false;
                datePickerLayout.setVisibility(View.VISIBLE);
                stdBoardLayout.setVisibility(View.VISIBLE);
                boardLayout.setVisibility(View.GONE);
                // Reloads today's visits rather than the date last picked in the date bar.
                onKeyInput(DateTools.currentTimestamp(8));
                break;
            case 1:
                title = "健康量測紀錄";
                showHealthData = true;
                datePickerLayout.setVisibility(View.GONE);
                stdBoardLayout.setVisibility(View.GONE);
                boardLayout.setVisibility(View.VISIBLE);
                requestClassRecords();
                break;
        }

    }

    /**
     * Shows visit rows and measurement rows in one list; the type of each row comes from the
     * isStdHealth flag that showRecords writes into it.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;
        /**
         * View type values used by getItemViewType and onCreateViewHolder; optBoolean gives false
         * when the flag is absent, so untagged rows use typeOther.
         */
        private final int typeStdHealth = 0;
        private final int typeOther = 1;

        public HealthRecordAdapter(Context context, List<JSONObject> newItems) {
            inflater = LayoutInflater.from(context);
            items = newItems;
        }

        /**
         * Replaces the list and redraws all rows; the new list is held, not copied.
         */
        public void setItems(List<JSONObject> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            boolean isStdHealth = items.get(position).optBoolean("isStdHealth");
            if (isStdHealth) {
                return typeStdHealth;
            } else {
                return typeOther;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View itemView;
            // Visit rows use item_std_health and measurement rows item_health; onBindViewHolder
            // casts the holder by the same view type, so both must agree.
            if (viewType == typeStdHealth) {
                itemView = inflater.inflate(R.layout.item_std_health, parent, false);
                holder = new StdHealthViewHolder(itemView);
            } else {
                itemView = inflater.inflate(R.layout.item_health, parent, false);
                holder = new StdInfoViewHolder(itemView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject obj = items.get(position);
            int viewType = getItemViewType(position);
            if (viewType == typeStdHealth) {
                StdHealthViewHolder viewHolder = (StdHealthViewHolder) holder;
                final int recordId = obj.optInt("id");
                String stdYear = obj.optString("stdyear");
                String stdClass = obj.optString("stdclassno");
                String stdNo = obj.optString("stdno");
                final String cardId = obj.optString("pid");
                final String time = obj.optString("reg_dates");
                // An empty place is treated as "0", which hides the place row below.
                String place = obj.optString("place").equals("") ? "0" : obj.optString("place");
                String site = obj.optString("bodyparts");
                String injury = obj.optString("hsymptom");
                String injury2 = obj.optString("asymptom");
                String handle = obj.optString("msymptom");
                String temperature = obj.optString("heat");
                String leaveTime = obj.optString("leave_time");
                final String message = obj.optString("memos");
                String sendNotiTime = obj.optString("par_notitime");
                String readTime = obj.optString("par_readtime");
                String sourceSignTime = obj.optString("par_signtime");
                String otherNotiTime = obj.optString("par_noti_readtime");
                String teaNotiTime = obj.optString("tea_notitime");
                String teaReadTime = obj.optString("tea_readtime");
                String teaSignTime = obj.optString("tea_signtime");
                String teaOtherNotiTime = obj.optString("tea_noti_readtime");
                String dirNotiTime = obj.optString("dir_notitime");
                String dirReadTime = obj.optString("dir_readtime");
                String dirOtherNotiTime = obj.optString("dir_noti_readtime");
                String prnNotiTime = obj.optString("prn_notitime");
                String prnReadTime = obj.optString("prn_readtime");
                String prnOtherNotiTime = obj.optString("prn_noti_readtime");
                String sick = obj.optString("history");
                // The two-character side flags default to "00", which adds no side suffix.
                String eye = obj.optString("eye_memo", "00");
                String hand = obj.optString("hand_memo", "00");
                String leg = obj.optString("foot_memo", "00");
                String photo = obj.optString("photo_paths");
                String important = obj.optString("par_attention");
                // The place memo is wrapped in parentheses only when present, so an empty memo
                // adds nothing.
                String placeMemo = "".equals(obj.optString("place_memo")) ? "" : String.format("(%s)", obj.optString("place_memo"));
                CourseCache.getInstance(StdHealthClassActivity.this).getClassName(stdYear + stdClass);
                // A student missing from the local store gets an empty StudentInfo, so the name
                // line still shows the seat number.
                StudentInfo stdInfo = StudentStore.getInstance(StdHealthClassActivity.this).findByCardId(cardId);
                if (stdInfo == null) {
                    stdInfo = new StudentInfo();
                }
                String stdName = stdInfo.getName();
                stdName = String.format("%s號 %s", stdNo, stdName);
                viewHolder.nameView.setText(stdName);
                if (StringUtil.isBlank(sick)) {
                    viewHolder.sickImage.setVisibility(View.GONE);
                } else {
                    viewHolder.sickImage.setVisibility(View.VISIBLE);
                }
                viewHolder.timeView.setText(DateTools.formatPattern(time, true, "yyyy-MM-dd(E)HH:mm"));
                // Place codes: "0" hidden, "99" shown as "其他" plus the memo, anything else used as
                // an index into placeOptions, so "3" gives "普通教室".
                if (StringUtil.isBlank(place) || place.equals("0")) {
                    viewHolder.placeLayout.setVisibility(View.GONE);
                } else {
                    if (place.equals("99")) {
                        viewHolder.placeLayout.setVisibility(View.VISIBLE);
                        viewHolder.placeView.setText("其他" + placeMemo);
                    }else{
                        viewHolder.placeLayout.setVisibility(View.VISIBLE);
                        viewHolder.placeView.setText(placeOptions[Integer.parseInt(place)] + placeMemo);
                    }
                }
                // Each '1' at position i in "bodyparts" adds bodyPartOptions[i] after a "、"
                // separator; a '1' past position 14 would be outside the array.
                String optionsStr = "";
                for (int i = 0; i < site.length(); i++) {
                    if (site.charAt(i) == '1') {
                        optionsStr = optionsStr.concat(String.format("、%s", bodyPartOptions[i]));
                        // Side flags read as left then right: "10" left, "01" right, "11" both;
                        // any other value adds no suffix.
                        if (i == 1) { //眼
                            if (eye.equals("10")) {
                                optionsStr = optionsStr.concat("(左眼)");
                            } else if (eye.equals("01")) {
                                optionsStr = optionsStr.concat("(右眼)");
                            } else if (eye.equals("11")) {
                                optionsStr = optionsStr.concat("(雙眼)");
                            }
                        } else if (i == 10) { //上肢
                            if (hand.equals("10")) {
                                optionsStr = optionsStr.concat("(左上肢)");
                            } else if (hand.equals("01")) {
                                optionsStr = optionsStr.concat("(右上肢)");
                            } else if (hand.equals("11")) {
                                optionsStr = optionsStr.concat("(雙上肢)");
                            }
                        } else if (i == 12) { //下肢
                            if (leg.equals("10")) {
                                optionsStr = optionsStr.concat("(左下肢)");
                            } else if (leg.equals("01")) {
                                optionsStr = optionsStr.concat("(右下肢)");
                            } else if (leg.equals("11")) {
                                optionsStr = optionsStr.concat("(雙下肢)");
                            }
                        }
                    }
                }
                if (StringUtil.isBlank(optionsStr)) {
                    viewHolder.bodyPartsLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.bodyPartsLayout.setVisibility(View.VISIBLE);
                    // substring(1) drops the leading separator: "010000000010000" with eye "10"
                    // and hand "11" becomes "眼(左眼)、上肢(雙上肢)".
                    viewHolder.bodyPartsView.setText(optionsStr.substring(1));
                }
                // Internal symptoms and wound types are joined into one status line, symptoms
                // first.
                optionsStr = "";
                for (int i = 0; i < injury.length(); i++) {
                    if (injury.charAt(i) == '1') {
                        optionsStr = optionsStr.concat(String.format("、%s", symptomOptions[i]));
                    }
                }
                for (int i = 0; i < injury2.length(); i++) {
                    if (injury2.charAt(i) == '1') {
                        optionsStr = optionsStr.concat(String.format("、%s", woundOptions[i]));
                    }
                }
                if (StringUtil.isBlank(optionsStr)) {
                    viewHolder.injuryStatusLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.injuryStatusLayout.setVisibility(View.VISIBLE);
                    viewHolder.injuryStatusView.setText(optionsStr.substring(1));
                }
                optionsStr = "";
                for (int i = 0; i < handle.length(); i++) {
                    if (handle.charAt(i) == '1') {
                        optionsStr = optionsStr.concat(String.format("、%s", handlingOptions[i]));
                    }
                }
                if (StringUtil.isBlank(optionsStr)) {
                    viewHolder.msymptomView.setVisibility(View.GONE);
                } else {
                    viewHolder.msymptomView.setVisibility(View.VISIBLE);
                    viewHolder.msymptomView.setText(optionsStr.substring(1));
                }
                // The temperature is truncated to an integer before the zero check, so any value
                // below 1 hides the row and "37.2" is shown as "體溫37.2度".
                if (StringUtil.isBlank(temperature) || (int) Float.parseFloat(temperature) == 0) {
                    viewHolder.temperatureLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                    viewHolder.temperatureView.setText(String.format("體溫%s度", temperature));
                }
                // A leave time whose characters at index 8 to 11 are "0000" is treated as no leave
                // time.
                if (StringUtil.isBlank(leaveTime) || leaveTime.startsWith("0000", 8)) {
                    viewHolder.leaveTimeView.setVisibility(View.GONE);
                } else {
                    viewHolder.leaveTimeView.setVisibility(View.VISIBLE);
                    viewHolder.leaveTimeView.setText(DateTools.formatPattern(leaveTime, true,"於 HH:mm 離開保健室"));
                }
                if (StringUtil.isBlank(message)) {
                    viewHolder.memoLayout.setVisibility(View.GONE);
                    viewHolder.memoView.setVisibility(View.GONE);
                } else {
                    viewHolder.memoLayout.setVisibility(View.VISIBLE);
                    viewHolder.memoView.setVisibility(View.VISIBLE);
                    viewHolder.memoView.setText(message);
                }
                // A par_attention of "1" highlights the whole row and shows the attention label;
                // other values reset both, which matters because holders are reused.
                if (important.equals("1")) {
                    viewHolder.layout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                    viewHolder.parAttentionView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layout.setBackgroundColor(Color.WHITE);
                    viewHolder.parAttentionView.setVisibility(View.GONE);
                }
                // Parent state in order of priority: signed time, then a read time, then "家長未讀"
                // when neither time is present.
                try {
                    if (!StringUtil.isBlank(sourceSignTime)) {
                        viewHolder.parNotiView.setText(DateTools.formatPattern(sourceSignTime, true,"MM-dd HH:mm 家長已簽"));
                    } else if (!StringUtil.isBlank(readTime) && !StringUtil.isBlank(otherNotiTime)){
                        // With both read times present, readTime is shown when
                        // daysBetween(readTime, otherNotiTime) is positive and otherNotiTime
                        // otherwise.
                        long timeDiff = DateTools.daysBetween(readTime, otherNotiTime);
                        if (timeDiff > 0) {
                            viewHolder.parNotiView.setText(DateTools.formatPattern(readTime, true,"MM-dd HH:mm 家長已讀"));
                        } else {
                            viewHolder.parNotiView.setText(DateTools.formatPattern(otherNotiTime, true,"MM-dd HH:mm 家長已讀"));
                        }
                    } else if (!StringUtil.isBlank(readTime)) {
                        viewHolder.parNotiView.setText(DateTools.formatPattern(readTime, true,"MM-dd HH:mm 家長已讀"));
                    } else if (!StringUtil.isBlank(otherNotiTime)) {
                        viewHolder.parNotiView.setText(DateTools.formatPattern(otherNotiTime, true,"MM-dd HH:mm 家長已讀"));
                    } else {
                        viewHolder.parNotiView.setText("家長未讀");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The sign button shows while tea_signtime is blank; clicking it sends
                // "teacher_sign" for this record.
                if (StringUtil.isBlank(teaSignTime)) {
                    viewHolder.signView.setVisibility(View.VISIBLE);
                    viewHolder.signView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendRecordAction(recordId, "teacher_sign");
                            // The button is hidden at once, without waiting for the server's
                            // reply.
                            viewHolder.signView.setVisibility(View.GONE);
                        }
                    });
                } else {
                    viewHolder.signView.setVisibility(View.GONE);
                }
                if (StringUtil.isBlank(photo)) {
                    viewHolder.photoLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.photoLayout.setVisibility(View.VISIBLE);
                    // Holders are recycled, so photos of the previously bound record are removed
                    // before this record's comma-separated paths are added.
                    viewHolder.photoContainer.removeAllViews();
                    String[] photoArray = photo.split(",");
                    for (String path : photoArray) {
                        View view = inflater.inflate(R.layout.item_photo, null);
                        HealthCommon.loadPhoto(StdHealthClassActivity.this, view, path);
                        viewHolder.photoContainer.addView(view);
                    }
                }
                // Tapping the memo row opens the note dialog with the record time and message; the
                // listener is set even while the row is hidden.
                viewHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showNoteDialog(DateTools.formatPattern(time, true,"yyyy-MM-dd(E) HH:mm 醫囑小叮嚀"), String.format("請注意：%s", message));
                    }
                });
            } else if (viewType == typeOther) {
                // Measurement rows read a different set of fields: seat, name, sex and trace tags.
                StdInfoViewHolder viewHolder = (StdInfoViewHolder) holder;
                String grade = obj.optString("gradeid");
                String classno = obj.optString("classid");
                String stdNo = obj.optString("seat");
                String stdName = obj.optString("guy");
                final String cardId = obj.optString("pid");
                String sex = obj.optString("sexid");
                String isTagStd = obj.optString("trace");
                String tagContent = obj.optString("traceitems");
                String seYear = obj.optString("years");
                String yno = obj.optString("yno");
                StudentInfo stdInfo = StudentStore.getInstance(StdHealthClassActivity.this).findByCardId(cardId);
                // A photo is loaded only when the student is found in the local store.
                if (stdInfo != null) {
                    PersonalPhotoLoader.showStudentPhoto(viewHolder.photoView, loginUser.getSchno(), stdInfo.getStdId());
                }
                // Any sex value other than "1" is shown as "女".
                if (sex.equals("1")) {
                    viewHolder.sexView.setText("男");
                    viewHolder.sexView.setTextColor(Color.parseColor("#53b0ff"));
                } else {
                    viewHolder.sexView.setText("女");
                    viewHolder.sexView.setTextColor(Color.parseColor("#ea8bb0"));
                }
                viewHolder.stdNoView.setText(String.format("%s號", stdNo));
                viewHolder.stdNameView.setText(stdName);
                // When trace is "1", traceitems is split on commas into one tag each; tapping a
                // tag opens the same record screen as tapping the row.
                if (isTagStd.equals("1")) {
                    viewHolder.tagLayout.setVisibility(View.VISIBLE);
                    List<String> mVals = new ArrayList<>(Arrays.asList(tagContent.split(",")));
                    viewHolder.tagLayout.setAdapter(new TagAdapter<String>(mVals) {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            View itemView = inflater.inflate(R.layout.item_type1, parent, false);
                            LinearLayout layout = itemView.findViewById(R.id.layout);
                            ImageView imageView = itemView.findViewById(R.id.img);
                            AlleTextView nameView = itemView.findViewById(R.id.text);
                            layout.setBackgroundResource(R.drawable.pub_btn_orange_stroke2);
                            imageView.setVisibility(View.GONE);
                            nameView.setTextColor(Color.parseColor("#ffffff"));
                            nameView.setText(s);
                            return itemView;
                        }

                        @Override
                        public void onSelected(int position, View view) {
                            super.onSelected(position, view);
                            openRecordActivity(cardId);
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the tag area's space, so rows keep the same
                    // height.
                    viewHolder.tagLayout.setVisibility(View.INVISIBLE);
                }
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openRecordActivity(cardId);
                    }
                });
            }
        }

        /**
         * Opens the student's record screen by card id with the web-health flag set, passing the
         * title of the current tab or the starting title.
         */
        private void openRecordActivity(String cardId) {
            Intent intent=new Intent(StdHealthClassActivity.this, StdRecordActivity.class);
            intent.putExtra("pid",cardId);
            intent.putExtra("showWebHealth", true);
            intent.putExtra("title", title);
            startActivity(intent);
        }

        /**
         * Holds the views of a visit row; time, notification and enter views are hidden once here
         * and onBindViewHolder never makes them visible again.
         */
        class StdHealthViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout placeLayout;
            LinearLayout bodyPartsLayout;
            LinearLayout injuryStatusLayout;
            LinearLayout temperatureLayout;
            LinearLayout notiLayout;
            LinearLayout memoLayout;
            AlleTextView nameView;
            AlleTextView timeView;
            AlleTextView placeView;
            AlleTextView bodyPartsView;
            AlleTextView injuryStatusView;
            AlleTextView msymptomView;
            AlleTextView temperatureView;
            AlleTextView leaveTimeView;
            AlleTextView memoView;
            AlleTextView parAttentionView;
            AlleTextView signView;
            AlleTextView parNotiView;
            AlleTextView parReadView;
            AlleTextView teaReadView;
            AlleTextView dirPosnameView;
            AlleTextView dirReadView;
            AlleTextView prnReadView;
            ImageView sickImage;
            ImageView parNotiImage;
            ImageView teaNotiImage;
            ImageView dirNotiImage;
            ImageView prnNotiImage;
            ImageView enterImage;
            LinearLayout photoLayout;
            LinearLayout photoContainer;

            StdHealthViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                injuryStatusLayout = itemView.findViewById(R.id.linear_injury_status);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                nameView = itemView.findViewById(R.id.tv_name);
                timeView = itemView.findViewById(R.id.tv_time);
                placeView = itemView.findViewById(R.id.tv_place);
                bodyPartsView = itemView.findViewById(R.id.tv_bodyparts);
                injuryStatusView = itemView.findViewById(R.id.tv_injury_status);
                msymptomView = itemView.findViewById(R.id.tv_msymptom);
                temperatureView = itemView.findViewById(R.id.tv_temperture);
                leaveTimeView = itemView.findViewById(R.id.tv_leavetime);
                memoView = itemView.findViewById(R.id.tv_memo);
                parAttentionView = itemView.findViewById(R.id.tv_par_attention);
                signView = itemView.findViewById(R.id.tv_sign);
                parNotiView = itemView.findViewById(R.id.tv_par_noti);
                parReadView = itemView.findViewById(R.id.tv_par_read);
                teaReadView = itemView.findViewById(R.id.tv_tea_read);
                dirPosnameView = itemView.findViewById(R.id.tv_dir_posname);
                dirReadView = itemView.findViewById(R.id.tv_dir_read);
                prnReadView = itemView.findViewById(R.id.tv_prn_read);
                sickImage = itemView.findViewById(R.id.img_sick);
                parNotiImage = itemView.findViewById(R.id.img_par_noti);
                teaNotiImage = itemView.findViewById(R.id.img_tea_noti);
                dirNotiImage = itemView.findViewById(R.id.img_dir_noti);
                prnNotiImage = itemView.findViewById(R.id.img_prn_noti);
                enterImage = itemView.findViewById(R.id.img_enter);
                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photoContainer = itemView.findViewById(R.id.linear_photo);
                timeView.setVisibility(View.GONE);
                notiLayout.setVisibility(View.GONE);
                enterImage.setVisibility(View.GONE);
            }
        }

        /**
         * Holds the views of a measurement row: photo, seat number, name, sex and trace tags.
         */
        class StdInfoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView photoView;
            AlleTextView stdNoView;
            AlleTextView stdNameView;
            AlleTextView sexView;
            TagFlowLayout tagLayout;

            StdInfoViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                layout = itemView.findViewById(R.id.layout);
                photoView = itemView.findViewById(R.id.img_photo);
                stdNoView = itemView.findViewById(R.id.tv_std_no);
                stdNameView = itemView.findViewById(R.id.tv_std_name);
                sexView = itemView.findViewById(R.id.tv_std_sex);
                tagLayout = itemView.findViewById(R.id.tagflow);
            }
        }
    }

    @Override
    public void onSuccess(JSONArray result, String ApiName, JSONObject extra) {
        // Every reply dismisses the loading dialog, whatever its api name.
        AppLog.log(simpleName,"ApiName = "+ApiName+" para = "+result+" extra = "+extra);
        loadingDialog.dismiss();
        switch (ApiName){
            case "get_health_acc":
                // The visit counts come from the reply's extra object and fall back to "0" when a
                // key is missing.
                String stdInjury = extra.has("stdcount") ? extra.optString("stdcount") : "0";
                String total = extra.has("totalcount") ? extra.optString("totalcount") : "0";
                injureCountView.setText(stdInjury);
                totalCountView.setText(total);
                if (result.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                    showRecords(result, true);
                } else {
                    // An empty reply clears the list so rows from an earlier date or tab do not
                    // stay visible.
                    adapter.setItems(new ArrayList<>());
                    noDataView.setVisibility(View.VISIBLE);
                }
                break;
            case "getSshisCheck":
                if(result.length() > 0){
                    noDataView.setVisibility(View.GONE);
                    // Measurement results are tagged false, so they are drawn with the item_health
                    // layout.
                    showRecords(result, false);
                }else{
                    adapter.setItems(new ArrayList<>());
                    noDataView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onFailure(final JSONObject response, String ApiName) {
        try {
            loadingDialog.dismiss();
            // Without a "message" key the generic unknown-error string is shown.
            String error = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "code:text" shows "text"; when there
            // is no colon indexOf returns -1 and the whole message is kept.
            error=error.substring(error.indexOf(":")+1);
            showAlert(getString(R.string.error), error);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onKeyInput(String dateTime) {
        // Start and end date are the same, so the list covers only the chosen day for all students
        // in idnoArray.
        requestAppList(dateTime, dateTime, idnoArray);
    }
}
