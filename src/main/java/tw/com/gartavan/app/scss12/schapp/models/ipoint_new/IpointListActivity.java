/*
 * Lists the ipoint activities that the logged-in account may see, on a current tab and a history
 * tab, and opens IpointMainActivity for the one chosen. onCreate calls initData, which reads the
 * account and stores the teacher flag, school level, user and student info in the static
 * IpointHelper, then builds the toolbar and an empty list. onResume starts all loading: the first
 * resume sets up tabs and requests activities and utils, or requests only utils when the
 * single-activity permission is held. Both replies come back through onSuccess, keyed by api name,
 * which fills the adapter, redirects to another screen, or falls back to handleNoActivity. The
 * same replies also leave class id lists and lookup maps in IpointHelper. The flags firstResume,
 * returning and singleActivity carry the flow across resumes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;
import app.util.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as its own API callback, toolbar action listener and tab listener, so network results,
 * toolbar actions and tab clicks all land in the methods below.
 */
public class IpointListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {

    /**
     * Simple class name, taken after the last dot of the full name and used as the log tag in
     * onSuccess.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData accountData;
    private IpointListAdapter adapter;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * Index of the last tab clicked, 0 for current activities and 1 for history; it starts at 0,
     * is reused on each resume to reload the same tab, and picks the title colour in the adapter.
     */
    private int selectedTab;
    /**
     * True until the first onResume has run; later resumes take the finishing or returning
     * branches instead.
     */
    private boolean firstResume = true;
    /**
     * Read once from the permission map in initData; when true the list is skipped and the screen
     * jumps straight to IpointMainActivity.
     */
    private boolean singleActivity = false;
    /**
     * Set on the first resume after coming back from another screen and never cleared afterwards;
     * it stops the auto-jump to a lone activity and makes handleNoActivity finish instead of
     * opening IpointNewActivity again.
     */
    private boolean returning = false;
    /**
     * Request code for IpointMainActivity started from the getUtils branch; a reply carrying
     * resultCodeRefresh (140) is sent to handleNoActivity by onActivityResult.
     */
    private final int requestCodeMain = 133;
    private final int resultCodeRefresh = 140;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_list);

        SchoolApp.getInstance().registerActivity(this);
        schoolApp = SchoolApp.getInstance();
        // initData reads schoolApp, so the assignment above has to come first.
        initData();
    }

    private boolean hasAddActivity() {
        // Only the presence of the key is checked; its mapped value is ignored.
        return schoolApp.getPermissions().containsKey("ipoint_add_activity");
    }

    private boolean hasSingleActivity() {
        return schoolApp.getPermissions().containsKey("ipoint_single_activity");
    }

    /**
     * Builds an id to name lookup from objects with id and name keys; a null array gives an empty
     * map, and a repeated id overwrites the earlier entry. For [{id:1,name:A},{id:2,name:B}] the
     * result is {1=A, 2=B}.
     */
    private HashMap<String, String> toMap(JSONArray array) {
        HashMap<String, String> datas = new HashMap<>();
        if (array == null)
            return datas;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            datas.put(object.optString("id"), object.optString("name"));
        }
        return datas;
    }

    private void initData() {
        accountData = AccountRepository.getInstance(this).getAccount();
        singleActivity = hasSingleActivity();

        progressDialog = new ProgressDialog(this);
        // Matches school numbers of exactly six characters, two letters or digits followed by four
        // 9s, and stores the match result through setEduAccount; a number ending in 9999 matches,
        // one ending in 9990 does not.
        Matcher matcher = Pattern.compile("^[A-Za-z0-9]{2}[9]{4}$").matcher(accountData.getSchno());
        IpointHelper.setEduAccount(matcher.matches());

        IpointHelper.setTeacher(isTeacher());
        // School type is numeric text, and one is subtracted before the levels are looked up, so
        // type 2 asks for key 1; non-numeric text throws NumberFormatException here and stops
        // onCreate.
        IpointHelper.setSchoolLevel(schoolApp.listSchoolLevels((Integer.parseInt(accountData.getSchoolType()) - 1) + ""));

        // Views must be bound before the adapter setup below, which uses recyclerView.
        bindViews();
        initListeners();
        setupTopFragment();

        // Starts empty; rows appear only when a getActivity reply calls setData.
        adapter = new IpointListAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 家長使用 要先從資料庫取得學生資訊。
        if (accountData.getRole().equals("par")) {
            // 家長登入
            String parStdid = accountData.getParStdid();
            StudentInfo studentInfo = StudentStore.getInstance(this).findByIdText(parStdid);
            // The dialog's button calls onCancel, which finishes the page; onResume still runs
            // behind the dialog and starts the first loads, and IpointHelper gets no user info or
            // student on this path.
            if (studentInfo == null) {
                // 找不到學生資料 => 關閉頁面
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("找不到學生資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onCancel();
                            }
                        }).show();
            } else {
                // 找到學生資料 設定到會用到userInfo和student
                IpointHelper.setUserInfo(studentInfo.getName(), studentInfo.getIdno(), "par");
                IpointHelper.setStudent(studentInfo);
            }
        } else if (accountData.getRole().equals("std")) {
            // 學生登入
            IpointHelper.setUserInfo(accountData.getName(), accountData.getIdentity(), accountData.getRole());
            String userId = accountData.getUserid();
            // The student found by user id is stored even when the lookup returns null.
            IpointHelper.setStudent(StudentStore.getInstance(this).findByIdText(userId));
        } else {
            // 其他身分登入
            IpointHelper.setUserInfo(accountData.getName(), accountData.getIdentity(), accountData.getRole());
        }
    }

    /**
     * Returns true only for a school login whose user id has a course cache entry and whose
     * position name contains one of the two title words; the user id must be numeric text, or
     * parseInt throws.
     */
    private boolean isTeacher() {
        // 學校登入
        if (!accountData.getRole().equals("sch"))
            return false;

        // 依登入者userid查詢資料，有資料才繼續判斷
        String userId = accountData.getUserid();
        if (CourseCache.getInstance(this).findById(Integer.parseInt(userId)) == null)
            return false; // 沒找到資料 -> 非老師

        // 在取出登入教師的職稱資料，從中檢查有無"導師/級任"字樣
        // 確認是老師
        String posName = accountData.getPosname();
        if (posName.contains("導師") || posName.contains("級任"))
            return true;
        return false;
    }

    /**
     * Role is read from IpointHelper.accountInfo first, falling back to the account role. A school
     * account with add permission is sent to IpointNewActivity on first arrival and has the page
     * closed once returning is set; every other case gets a notice that cannot be cancelled and
     * whose only button finishes the page. Also reached from onActivityResult on a refresh result.
     */
    private void handleNoActivity() {
        String role = IpointHelper.accountInfo.optString("role", accountData.getRole());
        if ("sch".equals(role) && hasAddActivity()) {
            // 沒有活動 且有新增活動權限 -> 轉頁至新增活動 返回時則關閉頁面
            if (!returning)
                startActivity(new Intent(this, IpointNewActivity.class));
            else
                finish();
        } else {
            // 沒有新增活動權限 按完確定後離開頁面
            new DialogHelper(this)
                    .buildMessageDialog(getString(R.string.notice), "暫無符合您身分之活動")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setCancelable(false)
                    .create()
                    .show();
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initListeners() {
    }

    /**
     * Builds the two tab labels as objects with a tagName key and shows them in a TagListFragment,
     * always passing 0 as the second argument whatever selectedTab holds.
     */
    private void setupTabs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltabLayout);

        JSONArray jsonArray = new JSONArray();
        String[] arr = {"積點活動", "歷史紀錄"};
        for (int i = 0; i < arr.length; i++) {
            try {
                JSONObject object = new JSONObject();
                object.put("tagName", arr[i]);
                jsonArray.put(object);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // add is used for an empty container and replace otherwise, so repeated calls leave a
        // single fragment in the container.
        if (fragment == null) {
            ft.add(R.id.modeltabLayout, TagListFragment.newInstance(jsonArray, 0));
            ft.commit();
        } else {
            ft.replace(R.id.modeltabLayout, TagListFragment.newInstance(jsonArray, 0));
            ft.commit();
        }
    }

    private void setupTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // 取出toolbar放置的圖片 若為sch且有新增活動權限 顯示新增圖片 否則顯示返回箭頭
        //返回設定4 新增設定29
        int backId;
        if (accountData.getRole().equals("sch") && hasAddActivity())
            // 新增
            backId = 29;
        else
            // 返回
            backId = 4;

        // Same add-or-replace choice as setupTabs, so rebuilding the toolbar never stacks two
        // fragments.
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint", backId));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint", backId));
            ft.commit();
        }
    }

    /**
     * Sends one getActivity request carrying idno, the history flag, school type and a role. The
     * progress dialog shown here is closed in onFailure and in the branch that shows the list.
     */
    private void loadActivities(boolean history) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "getActivity");
            jsonObject.put("idno", IpointHelper.accountInfo.optString("idno", accountData.getIdentity()));
            jsonObject.put("history", history);
            jsonObject.put("school_type", accountData.getSchoolType());

            String role = IpointHelper.accountInfo.optString("role", accountData.getRole());
            // A school login whose number is two letters or digits, three 9s and any final digit
            // is sent as edu, other school logins as sch; students and parents both go as std with
            // the account's class id. Any other role sends no role key. Unlike the check in
            // initData, this pattern accepts any last digit, so a number ending in 9990 is sent as
            // edu.
            switch (role) {
                case "sch":
                    if (Pattern.compile("^[A-Za-z0-9]{2}[9]{3}[0-9]$").matcher(accountData.getSchno()).matches())
                        jsonObject.put("role", "edu");
                    else
                        jsonObject.put("role", "sch");
                    break;

                case "std":
                    jsonObject.put("role", "std");
                    jsonObject.put("classid", accountData.getClsno());
                    break;

                case "par":
                    jsonObject.put("classid", accountData.getClsno());
                    jsonObject.put("role", "std");
                    break;
            }

            // api放在IpointApi裡 需要哪些資訊請放進去
            new IpointApi(this)
                    .selectIpoint("getActivity", SchoolApp.getInstance().getTargetUrlBase(), jsonObject, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUtils() {
        // 這邊是載入新增或修改活動時會用到的資料
        // 活動類型、區間、點數類型等
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "getUtils");

            // Only the method name is sent; the lookup arrays come back in extra and are read in
            // the getUtils branch of onSuccess.
            new IpointApi(this)
                    .selectIpoint("getUtils", SchoolApp.getInstance().getTargetUrlBase(), jsonObject, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // 返回 關閉頁面
        finish();
    }

    @Override
    public void onConfirm() {
        // 轉頁至新增活動頁面
        Intent intent = new Intent(this, IpointNewActivity.class);
        // Nothing in onActivityResult checks this request code; on return the list is reloaded by
        // the returning branch of onResume.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onReset2() {
    }

    // tag on click
    @Override
    public void onTagSelected(int position) {
        // Tab 0 falls through into tab 1, so both share one call, and position == 1 turns it into
        // a history request; any other position only updates selectedTab.
        selectedTab = position;
        switch (position) {
            case 0:
                // 積點活動
            case 1:
                // 歷史紀錄
                loadActivities(position == 1);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + array + " extra = " + extra);
        switch (apiName) {
            case "getActivity":
                if (array.length() > 0) {
                    // With the single-activity permission, the first activity's uuid opens without
                    // animation and the tabs are rebuilt; the early return skips the class id
                    // lists below.
                    if (singleActivity) {
                        // 單一活動 -> 直接轉至第一個活動的IpointMainActivity
                        startActivity(
                                new Intent(this, IpointMainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                        .putExtra("uuid", array.optJSONObject(0).optString("uuid")));
                        setupTabs();
                        return;
                    } else {
                        List<JSONObject> tmpList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++)
                            tmpList.add(array.optJSONObject(i));

                        // 只有一個數據 且不是返回此頁面 -> 轉至IpointMainActivity
                        if (tmpList.size() == 1 && !returning) {
                            startActivity(
                                    new Intent(this, IpointMainActivity.class)
                                            .putExtra("uuid", array.optJSONObject(0).optString("uuid")));
                        } else {
                            // 否則在IpointListActivity顯示
                            progressDialog.dismiss();
                            adapter.setData(tmpList);
                        }
                    }
                } else {
                    // 沒有活動
                    handleNoActivity();
                }

                // Class id lists are rebuilt from extra on each reply that reaches here, including
                // an empty result; a missing key gives an empty list, and each entry is read as an
                // object's classid field.
                JSONArray cls_classid_list = extra.has("cls_classid_list") ? extra.optJSONArray("cls_classid_list") : new JSONArray();
                JSONArray sub_classid_list = extra.has("sub_classid_list") ? extra.optJSONArray("sub_classid_list") : new JSONArray();
                IpointHelper.classIds = new ArrayList<>();
                IpointHelper.subClassIds = new ArrayList<>();
                for (int i = 0; i < cls_classid_list.length(); i++)
                    IpointHelper.classIds.add(cls_classid_list.optJSONObject(i).optString("classid"));
                for (int i = 0; i < sub_classid_list.length(); i++)
                    IpointHelper.subClassIds.add(sub_classid_list.optJSONObject(i).optString("classid"));
                break;

            case "getUtils":
                // A missing key makes optJSONArray return null, which toMap turns into an empty
                // map while the raw array is stored as null.
                JSONArray type = extra.optJSONArray("type");
                JSONArray interval = extra.optJSONArray("interval");
                JSONArray point_type = extra.optJSONArray("point_type");
                JSONArray auto = extra.optJSONArray("auto");
                JSONArray point_limit = extra.optJSONArray("point_limit");
                // Each lookup is stored twice in IpointHelper, as the raw array and as its id to
                // name map.
                IpointHelper.setTypeMap(toMap(type), type);
                IpointHelper.setIntervalMap(toMap(interval), interval);
                IpointHelper.setPointTypeMap(toMap(point_type), point_type);
                IpointHelper.setAutoMap(toMap(auto), auto);
                IpointHelper.setPointLimitMap(toMap(point_limit), point_limit);
                // In single-activity mode this reply is what opens IpointMainActivity; it is
                // started for a result so that a refresh code brings control back to
                // handleNoActivity.
                if (singleActivity)
                    // 單一活動 -> 轉至IpointMainActivity
                    startActivityForResult(
                            new Intent(this, IpointMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
                            requestCodeMain);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject object, String apiName) {
        try {
            progressDialog.dismiss();
            // Shows the text after the first colon; without a colon indexOf gives -1 and substring
            // starts at 0, so the whole message is shown. For "Error: timeout" the dialog shows "
            // timeout".
            String message = object.has("message") ? object.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 從IpointMainActivity返回
        if (requestCode == requestCodeMain && resultCode == resultCodeRefresh) {
            handleNoActivity();
        }
    }

    @Override
    protected void onResume() {
        // Loading starts in onResume and not in onCreate, so each return from a child screen
        // refreshes the list and the lookup maps.
        super.onResume();
        if (firstResume && singleActivity) {
            // 第一次進來且為單一活動 -> 先載入utils 完成後轉至IpointMainActivity
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            loadUtils();
            firstResume = false;
        } else if (firstResume) {
            // 第一次進來 -> 載入目前分頁的活動及utils
            setupTabs();
            onTagSelected(selectedTab);
            loadUtils();
            firstResume = false;
        } else if (singleActivity) {
            // 單一活動 從其他頁面退回來 -> 直接關掉
            finish();
        } else {
            // 從其他頁面退回來 -> 重新載入
            returning = true;
            onTagSelected(selectedTab);
            loadUtils();
        }
    }

    /**
     * Shows one card per activity object; setData swaps in the given list reference and redraws
     * all rows.
     */
    public class IpointListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public IpointListAdapter(Context context, List<JSONObject> objs) {
            this.inflater = LayoutInflater.from(context);
            items = objs;
        }

        public void setData(List<JSONObject> datas) {
            items = datas;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.item_ipoint_new, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            try {
                // Errors while binding are caught and printed, so a row that fails part-way keeps
                // whatever was set before the failure.
                JSONObject object = items.get(position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                String activityName = object.optString("activity_name");
                String uuid = object.optString("uuid");

                String awdBid = object.optString("awd_bid");
                String awdDegree = object.optString("awd_degree");
                String awdPrize = object.optString("awd_prize");
                String awdType = object.optString("awd_type");
                String classid = object.optString("classid");
                String creatorRole = object.optString("creator_role");
                String edate = object.optString("edate");
                String giverClsTea = object.optString("giver_cls_tea");
                String giverPar = object.optString("giver_par");
                String giverStaff = object.optString("giver_staff");
                String giverStd = object.optString("giver_std");
                String giverSubTea = object.optString("giver_sub_tea");
                String grade = object.optString("grade");
                String manage = object.optString("manage");
                String memo = object.optString("memo");
                String permitPar = object.optString("permit_par");
                String permitStd = object.optString("permit_std");
                String permitTea = object.optString("permit_tea");
                String picture = object.optString("picture");
                String pointName = object.optString("point_name");
                String schno  = object.optString("schno");
                String sdate = object.optString("sdate");
                String seyear = object.optString("seyear");
                String status = object.optString("status");
                String forever = object.optString("forever");
                boolean is_manage = object.optBoolean("is_manage");
                boolean is_giver = object.optBoolean("is_giver");
                boolean is_permit = object.optBoolean("is_permit");

                // 整理日期
                String open_date = DateTools.formatPattern(sdate, true, "yyyy-MM-dd");
                String due_date = DateTools.formatPattern(edate, true, "yyyy-MM-dd");

                // 取得照片
                if (!StringUtil.isBlank(picture)) {
                    // A non-blank picture path is appended to the server base URL, and a failed
                    // load shows the camera icon; the blank branch sets the icon too, so a
                    // recycled row never keeps an old picture.
                    String url = IpointListActivity.this.schoolApp.getTargetUrlBase().concat(picture);
                    Glide.with(IpointListActivity.this)
                            .load(url)
                            .error(R.drawable.icon_camera_white)
                            .into(itemViewHolder.picView);
                } else
                    itemViewHolder.picView.setImageResource(R.drawable.icon_camera_white);

                // 設置活動名稱
                itemViewHolder.titleText.setText(activityName);

                // 設置活動名稱顏色
                // 積點活動 綠色
                // 歷史紀錄 灰色
                String color = selectedTab == 0 ? "#1dbb5c" : "#afafaf";
                itemViewHolder.titleText.setTextColor(Color.parseColor(color));

                // 設置活動日期
                // 如果是永久性活動 顯示永久活動即可
                if("1".equals(forever)) {
                    itemViewHolder.openDateText.setText("永久活動");
                } else {
                    // Non-permanent activities show both reformatted dates joined by 至, giving
                    // text of the form "start至end".
                    itemViewHolder.openDateText.setText(String.format("%s至%s", open_date, due_date));
                }

                // 依照awd_degree, awd_prize, awd_bid顯示對應的標籤
                if (awdDegree.equals("1")) {
                    itemViewHolder.typeDegreeText.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.typeDegreeText.setVisibility(View.GONE);
                }

                if(awdPrize.equals("1")) {
                    itemViewHolder.typePrizeText.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.typePrizeText.setVisibility(View.GONE);
                }

                if(awdBid.equals("1")) {
                    itemViewHolder.typeBidText.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.typeBidText.setVisibility(View.GONE);
                }

                // 給點card一律隱藏
                itemViewHolder.cardGive.setVisibility(View.INVISIBLE);

                // 點選進入活動頁面
                itemViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            startActivity(
                                    new Intent(IpointListActivity.this, IpointMainActivity.class).putExtra("uuid", uuid));
                    }
                });

                itemViewHolder.cardGive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the current list, which is the empty list from the constructor until the
            // first setData.
            return items.size();
        }

        /**
         * Holds the row's views, looked up once per inflated view and reused each time the row is
         * rebound.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView picView;
            AlleTextView titleText;
            CardView cardGive;
            AlleTextView openDateText;
            AlleTextView typeDegreeText;
            AlleTextView typePrizeText;
            AlleTextView typeBidText;

            ItemViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                picView = view.findViewById(R.id.img_pic);
                titleText = view.findViewById(R.id.tv_title);
                cardGive = view.findViewById(R.id.card_give_point);
                openDateText = view.findViewById(R.id.tv_open_date);
                typeDegreeText = view.findViewById(R.id.tv_type_degree);
                typePrizeText = view.findViewById(R.id.tv_type_prize);
                typeBidText = view.findViewById(R.id.tv_type_bid);
            }
        }
    }
}
