/*
 * Shows one student's health-room visit records: a header with the student's details, a
 * medical-history note and a scrolling list of visit cards. onCreate runs initData, which resolves
 * the student ID number (stdIdno) from the login account or intent extras, binds the header and an
 * empty list adapter, then either forwards a qualifying parent to HealthPlayActivity or sends two
 * requests. Their replies come back through onSuccess or onFailure, keyed by API name:
 * get_emg_contact fills the history block and get_health_acc fills the list. While records are
 * bound, read receipts are sent for the current user's role, and a parent can send a sign receipt
 * from each card. Records arrive as JSON with flag strings, which the adapter turns into labels
 * using the arrays held in the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.StdHealthApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.PositionStore;
import app.data.SemesterCache;
import app.data.StudentStore;
import app.health.HealthCommon;
import app.model.AccountData;
import app.model.PersonRecord2;
import app.model.RoleInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Acts as its own API callback, so every StdHealthApi created here reports back to this instance's
 * onSuccess or onFailure. It is also the toolbar's action listener, where cancel closes the
 * screen.
 */
public class StdRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the text after the last dot of the class name, so log lines are tagged with the
     * simple name StdRecordActivity.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Supplies the target URL base and access token passed with every request sent from this
     * screen.
     */
    private SchoolApp session;
    /**
     * The logged-in account, whose role, position name and identity decide which branches run and
     * which receipts are sent. initData sets it before any other step reads it.
     */
    private AccountData loginUser;
    /**
     * One dialog is shared by both startup requests, and every onSuccess or onFailure dismisses
     * it, so it closes when the first reply arrives.
     */
    private ProgressDialog progressDialog;

    private LayoutInflater inflater;
    private ImageView photoView;
    private AlleTextView nameView, sexView, classView, countView, noDataView;
    private AlleTextView historyView;
    private LinearLayout historyLayout;
    private RecyclerView recordList;
    /**
     * Created in bindStudentInfo only when the student is found.
     */
    private StdRecordActivity.RecordAdapter adapter;

    /**
     * The student ID number. It keys the student lookup in bindStudentInfo and is sent as idno or
     * pid in both startup requests and in the redirect to HealthPlayActivity.
     */
    private String stdIdno;

    /**
     * Indexed by a record's numeric place code, so that code must be a valid index here. Blank and
     * 0 are hidden before any lookup, so the first entry is never shown, and code 99 bypasses this
     * array.
     */
    private final String[] placeNames = new String[]{"請選擇地點", "操場", "遊戲運動器材", "普通教室", "專科教室",
            "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};
    /**
     * Each position matches one character of a record's hsymptom flag string, and a '1' at
     * position i adds entry i. The flag string must therefore be no longer than this array.
     */
    private final String[] symptomNames = new String[]{"發燒", "暈眩", "噁心嘔吐",
            "頭痛", "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
    /**
     * Mapped by position from the asymptom flag string in the same way, and appended to the same
     * text as the hsymptom labels.
     */
    private final String[] injuryNames = new String[]{"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"};
    /**
     * Mapped by position from the bodyparts flag string. Positions 1, 10 and 12 also take a side
     * suffix from eye_memo, hand_memo and foot_memo.
     */
    private final String[] bodyPartNames = new String[]{"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};
    /**
     * Mapped by position from the msymptom flag string into the text shown in msymptomView.
     */
    private final String[] treatmentNames = new String[]{"傷科處理", "冰敷", "熱敷", "休息觀察", "通知家長", "家長帶回", "校方送醫", "衛生教育", "處理其他"};
    private final String[] durationNames = new String[]{"請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘", "1小時", "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"};

    /**
     * Resolves stdIdno in steps, and a later step can overwrite an earlier one. For a parent
     * account, the linked student id is looked up in StudentStore. For any other role, the pid
     * extra is used, or an empty string when it is absent. A stdid extra, when present, then
     * overrides either result.
     */
    private void loadStudentInfo() {
        Intent intent = getIntent();

        if (loginUser.getRole().equals("par")) {
            String parStdid = loginUser.getParStdid();

            // parStdid must be a numeric string, because it is parsed into the int key that
            // StudentStore is searched by.
            StudentInfo student = StudentStore.getInstance(this).findById(Integer.parseInt(parStdid));
            // If the linked student is not found, a non-cancelable notice is shown whose only
            // button closes the screen. show() does not block, so stdIdno stays unset and initData
            // carries on with the following steps.
            if (student == null) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("找不到學生資料。")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
            } else {
                // The ID number, not the numeric id, becomes the key for every later lookup and
                // request.
                stdIdno = student.getIdno();
            }
        } else {
            stdIdno = (intent.hasExtra("pid")) ? intent.getStringExtra("pid") : "";
        }

        // Runs for every role after the branches above, so a stdid extra wins over both the parent
        // link and the pid extra.
        if (getIntent().hasExtra("stdid")) {
            try {
                int stdid = getIntent().getIntExtra("stdid", 0);
                StudentInfo student = StudentStore.getInstance(this).findById(stdid);
                // If no student has this id, calling getIdno on null throws, and the catch leaves
                // stdIdno with the value set above.
                stdIdno = student.getIdno();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Picks the title shown for the dir row by checking three position names in PositionStore in a
     * fixed order. The first name whose role is present wins, and a generic title is returned when
     * none match. bindHealthRecords also compares this result with the user's position, so a user
     * sends director receipts only when their position name equals the pick.
     */
    private String findPositionName() {
        String posName = "";
        String[] posNameList = new String[]{"學務主任", "教務主任", "教導主任"};

        for (String name : posNameList) {
            RoleInfo role = PositionStore.getInstance(this).findByName(name);
            // Both null and a role equal to a freshly constructed RoleInfo count as absent.
            if (role != null && !role.equals(new RoleInfo())) {
                posName = name;
                break;
            }
        }

        // Reached only when no name in the list matched, which leaves posName empty.
        if (StringUtil.isBlank(posName)) {
            posName = "主任";
        }
        return posName;
    }

    /**
     * Looks the student up by stdIdno, so loadStudentInfo must run first. It also writes into
     * views, so findViews must run first too.
     */
    private void bindStudentInfo() {
        StudentInfo student = StudentStore.getInstance(this).findByCardId(stdIdno);

        if (student == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("找不到學生資料。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        } else {
            int photoId = student.getStdId();
            String year = student.getGrade();
            String className = student.getClassNo();
            String seatNo = student.getSeatNo();
            String name = student.getName();
            String sex = student.getSex();

            // The photo is fetched by the student's numeric id under the login user's school
            // number, not by the ID number.
            PersonalPhotoLoader.showStudentPhoto(photoView, loginUser.getSchno(), photoId);
            nameView.setText(name);
            // The three string fields fill the %s slots in order. For example, grade 3, class 2
            // and seat 15 give the numbers 3, 2 and 15 between the fixed characters.
            classView.setText(String.format("%s年%s班%s號", year, className, seatNo));
            // Only the value "1" takes the first label and color. Any other value, including an
            // empty one, takes the second.
            if (sex.equals("1")) {
                sexView.setText("男");
                sexView.setTextColor(Color.parseColor("#c7e7fe"));
            } else {
                sexView.setText("女");
                sexView.setTextColor(Color.parseColor("#ff769b"));
            }

            // The adapter starts empty and is filled by the get_health_acc response. If no student
            // is found, it is never created, and a later response leaves the list unfilled.
            adapter = new RecordAdapter(this, new ArrayList<>());
            recordList.setLayoutManager(new LinearLayoutManager(this));
            recordList.setAdapter(adapter);
        }
    }

    /**
     * The startup sequence, called once from onCreate. The order matters because each step uses
     * what an earlier one set. loginUser must exist before loadStudentInfo reads the role. stdIdno
     * must be resolved before bindStudentInfo looks it up, and the views found before they are
     * filled. checkHealthAuth runs last, because its requests send stdIdno and their replies need
     * the adapter and the views.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        loginUser = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        this.loadStudentInfo();
        this.findViews();
        this.loadTopFragment();
        this.bindStudentInfo();
        this.checkHealthAuth();
    }

    /**
     * Shows a cancelable dialog with a custom layout holding a title, body text and a button that
     * dismisses it. It opens when a record's memo row is tapped.
     */
    private void showMessageDialog(String title, String message) {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlleTextView titleView = view.findViewById(com.youth.banner.R.id.title);
        AlleTextView contextView = view.findViewById(R.id.context);
        AlleTextView enterButton = view.findViewById(R.id.enterBtn);
        // The dialog is created before the button listener is set, so the click handler can
        // capture it and dismiss it.
        final AlertDialog dialog = builder.create();

        titleView.setText(title);
        contextView.setText(message);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads two permission values for the current role, and the stdhealth value is only logged. A
     * parent whose web-health value is above zero is sent to HealthPlayActivity with the same pid,
     * and this screen finishes without loading anything. In every other case, the history and the
     * records are loaded here.
     */
    private void checkHealthAuth() {
        int std_health_auth = HealthCommon.getScoreValue(this, "stdhealth", loginUser.getRole().equals("par"));
        int web_health_auth = HealthCommon.getScoreValue(this, "web-health", loginUser.getRole().equals("par"));
        AppLog.log(logTag, "std_health_auth = " + std_health_auth);
        AppLog.log(logTag, "web_health_auth = " + web_health_auth);

        // A value of 0 or less keeps a parent on this screen, and non-parents stay whatever the
        // value.
        if (loginUser.getRole().equals("par") && web_health_auth > 0) {
            Intent intent = new Intent(this, HealthPlayActivity.class);
            intent.putExtra("pid", stdIdno);
            startActivity(intent);
            finish();
        } else {
            this.loadHealthRecords();
            this.loadAppList();
        }
    }

    /**
     * Shows the total from the response's totalcount field, not the array length, then copies each
     * record into a new list for the adapter. It sends at most one read receipt per record, chosen
     * in order. A parent sends one when par_readtime is blank. Otherwise, a user whose position
     * equals findPositionName sends a director receipt when dir_readtime is blank. Otherwise, a
     * user holding the fixed title in the third check sends a principle receipt when prn_readtime
     * is blank.
     */
    private void bindHealthRecords(JSONArray data, JSONObject res) {
        String totalCnt = res.optString("totalcount");
        countView.setText(totalCnt);

        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject eachObj = data.optJSONObject(i);
            int id = eachObj.optInt("id");
            String parRealTime = eachObj.optString("par_readtime");
            String dirRealTime = eachObj.optString("dir_readtime");
            String prnRealTime = eachObj.optString("prn_readtime");

            // Each receipt goes out as its own update request during binding. The record is added
            // unchanged, so the card drawn now shows the read times as received.
            if (loginUser.getRole().equals("par") && StringUtil.isBlank(parRealTime)) {
                this.markAsRead(id, "parent_read");
            } else if (this.findPositionName().equals(loginUser.getPosname()) && StringUtil.isBlank(dirRealTime)) {
                this.markAsRead(id, "director");
            } else if (loginUser.getPosname().equals("校長") && StringUtil.isBlank(prnRealTime)) {
                this.markAsRead(id, "principle");
            }
            // Every record is listed, whether or not a receipt was sent for it.
            list.add(eachObj);
        }
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    /**
     * Must run after setContentView in onCreate, because every lookup reads the activity's layout.
     */
    private void findViews() {
        photoView = findViewById(R.id.img_std_pic);
        nameView = findViewById(R.id.tv_std_name);
        sexView = findViewById(R.id.tv_std_sex);
        classView = findViewById(R.id.tv_std_class);
        countView = findViewById(R.id.tv_std_count);
        historyLayout = findViewById(R.id.linear_history);
        historyView = findViewById(R.id.tv_history);
        noDataView = findViewById(R.id.noData);
        recordList = findViewById(R.id.recyclerView);
    }

    /**
     * Puts a ToolbarFragment into the top container. It adds one when the container is empty and
     * replaces the existing one otherwise, as when the fragment manager already holds a fragment
     * there. commitAllowingStateLoss lets the commit proceed instead of throwing if the activity's
     * state has already been saved.
     */
    private void loadTopFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.modeltopLayout);
            String title = HealthCommon.getInstance().getHealthTitle(this, true);
            if (f == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-cancelable alert whose confirm button has no listener, so pressing it only closes the
     * dialog.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false).setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Requests the student's emergency-contact data by idno. onSuccess handles the get_emg_contact
     * reply by filling the history block.
     */
    private void loadHealthRecords() {
        progressDialog.setMessage(this.getString(R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("idno", stdIdno);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AppLog.log(logTag, "data = " + para);

        StdHealthApi api = new StdHealthApi(this);
        api.getEmgContact(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Requests the student's health-room records for the login user's school year and semester.
     * onSuccess handles the get_health_acc reply by filling the list.
     */
    private void loadAppList() {
        progressDialog.setMessage(this.getString(R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            PersonRecord2 semesterInfo = SemesterCache.getInstance(this).findByYearAndSem(loginUser.getSeyear(), loginUser.getSesem());

            para.put("method", "getAppList");
            para.put("schyears", loginUser.getSeyear());
            para.put("sem", loginUser.getSesem());
            // The student key is sent as pid here, while the other startup request sends it as
            // idno.
            para.put("pid", stdIdno);
            // The query window runs from 30 days before to 30 days after the semester dates, which
            // are held in the cache's semStart and semEnd fields. If the semester lookup returns null,
            // the exception is caught and the request goes out without the dates.
            para.put("sdate", DateTools.addDays(semesterInfo.getSemStart(), -30));
            para.put("edate", DateTools.addDays(semesterInfo.getSemEnd(), 30));
            para.put("noti_readtime", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.log(logTag, "data = " + para);

        StdHealthApi api = new StdHealthApi(this);
        api.getHealthAcc(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Sends one update request that marks the record with the given receipt type, naming the
     * reader by the login user's identity, name and position. The types sent from this class are
     * parent_read, director, principle and parent_sign.
     */
    private void markAsRead(int id, String type) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "read");
            para.put("id", id);
            para.put("idno", loginUser.getIdentity());
            para.put("type", type);
            para.put("name", loginUser.getName());
            para.put("_posname", loginUser.getPosname());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AppLog.log(logTag, "data = " + para);

        StdHealthApi api = new StdHealthApi(this);
        // Each call creates its own StdHealthApi with this activity as the callback. The update's
        // reply therefore lands in onSuccess or onFailure too, and a failure shows the error
        // alert.
        api.updateHealthAcc(session.getTargetUrlBase(), para, session.getAccessToken());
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

    }

    /**
     * Dismisses the shared progress dialog and shows the text after the message's first colon. For
     * example, "code:text" shows "text". A message with no colon is shown whole, because indexOf
     * returns -1 and the substring starts at 0. A missing message falls back to a generic error
     * string, and any exception here is caught and only printed.
     */
    @Override
    public void onFailure(JSONObject err, String ApiName) {
        try {
            progressDialog.dismiss();

            String errMsg = (err.has("message")) ? err.getString("message") : getString(R.string.unkoown_error);
            String msg = errMsg.substring(errMsg.indexOf(":") + 1);

            this.showAlert(getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        // The layout must be set before initData, whose findViews reads views from it.
        setContentView(R.layout.activity_std_record);

        this.initData();
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject response) {
        AppLog.log(logTag, "ApiName = " + ApiName + " para = " + para);
        progressDialog.dismiss();

        switch (ApiName) {
            case "get_emg_contact":
                // An empty array is treated as one empty record, so history is blank and the block
                // is hidden.
                JSONObject eachObj = (para.optJSONObject(0) == null) ? new JSONObject() : para.optJSONObject(0);
                String history = eachObj.optString("history");

                if (StringUtil.isBlank(history)) {
                    historyLayout.setVisibility(View.GONE);
                } else {
                    historyLayout.setVisibility(View.VISIBLE);
                    historyView.setText(history);
                }
                break;
            case "get_health_acc":
                // For an empty array only noDataView is shown, and the list's visibility is left
                // as the layout defines it.
                if (para.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                    recordList.setVisibility(View.VISIBLE);
                    this.bindHealthRecords(para, response);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * An inner, non-static class, so its bind code reaches the activity's label arrays, loginUser,
     * findPositionName, markAsRead and showMessageDialog directly. Each item is one JSON record
     * from get_health_acc.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public RecordAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the whole list, keeping the reference that was passed in, and redraws every
         * row.
         */
        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // items must not be null. The activity hands the constructor an empty list, so the
            // count starts at 0.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder viewHolder = (RecordViewHolder) holder;

            JSONObject eachObj = items.get(position);
            int id = eachObj.optInt("id");
            String stdyear = eachObj.optString("stdyear");
            String stdclassno = eachObj.optString("stdclassno");
            String stdno = eachObj.optString("stdno");
            String pid = eachObj.optString("pid");
            String regDates = eachObj.optString("reg_dates");
            // An empty place becomes "0", which the place check below hides.
            String place = (eachObj.optString("place").equals("")) ? "0" : eachObj.optString("place");
            String bodyparts = eachObj.optString("bodyparts");
            String hSymptom = eachObj.optString("hsymptom");
            String aSymptom = eachObj.optString("asymptom");
            String mSymptom = eachObj.optString("msymptom");
            String heat = eachObj.optString("heat");
            String leaveTime = eachObj.optString("leave_time");
            String memos = eachObj.optString("memos");
            int recordId = id;
            // noti
            String parNoti = eachObj.optString("par_noti", "0");
            String parNotiTime = eachObj.optString("par_notitime");
            String parReadTime = eachObj.optString("par_readtime");
            String parSignTime = eachObj.optString("par_signtime");
            String parNotiReadTime = eachObj.optString("par_noti_readtime");
            String teaNoti = eachObj.optString("tea_noti", "0");
            String teaNotiTime = eachObj.optString("tea_notitime");
            String teaReadTime = eachObj.optString("tea_readtime");
            String teaSignTime = eachObj.optString("tea_signtime");
            String teaNotiReadTime = eachObj.optString("tea_noti_readtime");
            String dirNoti = eachObj.optString("dir_noti", "0");
            String dirNotiTime = eachObj.optString("dir_notitime");
            String dirReadTime = eachObj.optString("dir_readtime");
            String dirNotiReadTime = eachObj.optString("dir_noti_readtime");
            String prnNoti = eachObj.optString("prn_noti", "0");
            String prnNotiTime = eachObj.optString("prn_notitime");
            String prnReadTime = eachObj.optString("prn_readtime");
            String prnNotiReadTime = eachObj.optString("prn_noti_readtime");
            String history = eachObj.optString("history");
            String eyeMemo = eachObj.optString("eye_memo", "00");
            String handMemo = eachObj.optString("hand_memo", "00");
            String footMemo = eachObj.optString("foot_memo", "00");
            String photoPaths = eachObj.optString("photo_paths");
            String parAttention = eachObj.optString("par_attention");
            // Wraps place_memo in parentheses for appending to the place label, so memo "A" gives
            // "(A)", and an empty memo adds nothing.
            String note = ("".equals(eachObj.optString("place_memo"))) ? "" : String.format("(%s)", eachObj.optString("place_memo"));

            AppLog.log(logTag, String.format("%s:%s,%s,%s,%s", (position + 1), parReadTime, parNotiReadTime, teaReadTime, teaNotiReadTime));

            // show data
            viewHolder.timeView.setText(DateTools.formatPattern(regDates, true, "yyyy-MM-dd(E)HH:mm"));
            // Code 99 shows a fixed label plus the note. Any other code indexes placeNames, so it
            // must be numeric and in range.
            if (StringUtil.isBlank(place) || place.equals("0")) {
                viewHolder.placeLayout.setVisibility(View.GONE);
            } else if (place.equals("99")) {
                viewHolder.placeLayout.setVisibility(View.VISIBLE);
                viewHolder.placeView.setText("其他" + note);
            } else {
                viewHolder.placeLayout.setVisibility(View.VISIBLE);
                viewHolder.placeView.setText(placeNames[Integer.parseInt(place)] + note);
            }
            String bodyPartsStr = "";
            // Each '1' in bodyparts appends "、" and the label at that position. Every entry starts
            // with the separator, so substring(1) later drops the first one. For example,
            // "0100000000100" selects positions 1 and 10, and each is followed by the suffix its
            // eye_memo or hand_memo picks.
            for (int i = 0; i < bodyparts.length(); i++) {
                if (bodyparts.charAt(i) == '1') {
                    bodyPartsStr = bodyPartsStr.concat(String.format("、%s", bodyPartNames[i]));
                    // The side memos are two-character flags. "10", "01" and "11" each pick one of
                    // three suffixes, and any other value, including the "00" default, adds none.
                    if (i == 1) {
                        if (eyeMemo.equals("10"))
                            bodyPartsStr = bodyPartsStr.concat("(左眼)");
                        else if (eyeMemo.equals("01"))
                            bodyPartsStr = bodyPartsStr.concat("(右眼)");
                        else if (eyeMemo.equals("11"))
                            bodyPartsStr = bodyPartsStr.concat("(雙眼)");
                    } else if (i == 10) {
                        if (handMemo.equals("10"))
                            bodyPartsStr = bodyPartsStr.concat("(左上肢)");
                        else if (handMemo.equals("01"))
                            bodyPartsStr = bodyPartsStr.concat("(右上肢)");
                        else if (handMemo.equals("11"))
                            bodyPartsStr = bodyPartsStr.concat("(雙上肢)");
                    } else if (i == 12) {
                        if (footMemo.equals("10"))
                            bodyPartsStr = bodyPartsStr.concat("(左下肢)");
                        else if (footMemo.equals("01"))
                            bodyPartsStr = bodyPartsStr.concat("(右下肢)");
                        else if (footMemo.equals("11"))
                            bodyPartsStr = bodyPartsStr.concat("(雙下肢)");
                    }
                }
            }
            // Blank here means no position held a '1'.
            if (StringUtil.isBlank(bodyPartsStr)) {
                viewHolder.bodyPartsLayout.setVisibility(View.GONE);
            } else {
                viewHolder.bodyPartsLayout.setVisibility(View.VISIBLE);
                viewHolder.bodyPartsView.setText(bodyPartsStr.substring(1));
            }
            String hSymptomStr = "";
            // Symptom and injury labels are collected into one string, so either flag string alone
            // is enough to show the row.
            for (int i = 0; i < hSymptom.length(); i++) {
                if (hSymptom.charAt(i) == '1')
                    hSymptomStr = hSymptomStr.concat(String.format("、%s", symptomNames[i]));
            }
            for (int i = 0; i < aSymptom.length(); i++) {
                if (aSymptom.charAt(i) == '1')
                    hSymptomStr = hSymptomStr.concat(String.format("、%s", injuryNames[i]));
            }
            if (StringUtil.isBlank(hSymptomStr)) {
                viewHolder.injuryLayout.setVisibility(View.GONE);
            } else {
                viewHolder.injuryLayout.setVisibility(View.VISIBLE);
                viewHolder.injuryView.setText(hSymptomStr.substring(1));
            }
            String mSymptomStr = "";
            for (int i = 0; i < mSymptom.length(); i++) {
                if (mSymptom.charAt(i) == '1')
                    mSymptomStr = mSymptomStr.concat(String.format("、%s", treatmentNames[i]));
            }
            if (StringUtil.isBlank(mSymptomStr)) {
                viewHolder.msymptomView.setVisibility(View.GONE);
            } else {
                viewHolder.msymptomView.setVisibility(View.VISIBLE);
                viewHolder.msymptomView.setText(mSymptomStr.substring(1));
            }
            // heat is parsed as a float and truncated to an int. "36.5" shows the row, while "0.0"
            // and "0.5" both truncate to 0 and hide it. A non-numeric value would throw here.
            if (StringUtil.isBlank(heat) || (int) Float.parseFloat(heat) == 0) {
                viewHolder.temperatureLayout.setVisibility(View.GONE);
            } else {
                viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                viewHolder.temperatureView.setText(String.format("體溫%s度", heat));
            }
            // Hides the time when it is blank or when the four characters starting at offset 8 are
            // "0000". A value too short to hold them does not match, so it is shown.
            if (StringUtil.isBlank(leaveTime) || leaveTime.startsWith("0000", 8)) {
                viewHolder.leaveTimeView.setVisibility(View.GONE);
            } else {
                viewHolder.leaveTimeView.setVisibility(View.VISIBLE);
                viewHolder.leaveTimeView.setText(DateTools.formatPattern(leaveTime, true, "於 HH:mm 離開保健室"));
            }
            if (StringUtil.isBlank(memos)) {
                viewHolder.memoLayout.setVisibility(View.GONE);
                viewHolder.memoView.setVisibility(View.GONE);
            } else {
                viewHolder.memoLayout.setVisibility(View.VISIBLE);
                viewHolder.memoView.setVisibility(View.VISIBLE);
                viewHolder.memoView.setText(memos);
            }
            // A par_attention of "1" tints the card and shows the attention label. Any other value
            // sets the background back to white, which a recycled holder needs.
            if (parAttention.equals("1")) {
                viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                viewHolder.parAttentionView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemLayout.setBackgroundColor(Color.WHITE);
                viewHolder.parAttentionView.setVisibility(View.GONE);
            }

            // A parent sees no notice block, only a sign button while par_signtime is blank.
            // Tapping it sends a parent_sign receipt and hides the button, but the record in items
            // is left unchanged.
            if (loginUser.getRole().equals("par")) {
                viewHolder.notiLayout.setVisibility(View.GONE);
                if (StringUtil.isBlank(parSignTime)) {
                    viewHolder.signView.setVisibility(View.VISIBLE);
                    viewHolder.signView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            markAsRead(recordId, "parent_sign");
                            viewHolder.signView.setVisibility(View.GONE);
                        }
                    });
                } else {
                    viewHolder.signView.setVisibility(View.GONE);
                }
            } else {
                // Staff see four notice rows, par, tea, dir and prn, built on one pattern. A row
                // shows only when its *_noti flag is "1", and its bell icon depends on whether
                // *_notitime is set. Its status uses the first label only when both the read time
                // and the noti read time are blank. The par and tea rows also choose between two
                // labels by whether a sign time exists.
                viewHolder.notiLayout.setVisibility(View.VISIBLE);
                viewHolder.signView.setVisibility(View.GONE);

                if (parNoti.equals("1")) {
                    viewHolder.parNotiLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.parNotiLayout.setVisibility(View.GONE);
                }
                if (StringUtil.isBlank(parNotiTime)) {
                    viewHolder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
                } else {
                    viewHolder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
                }
                if (StringUtil.isBlank(parReadTime) && StringUtil.isBlank(parNotiReadTime)) {
                    viewHolder.parReadView.setText("未讀");
                } else {
                    if(!StringUtil.isBlank(parSignTime))
                        viewHolder.parReadView.setText("已簽");
                    else
                        viewHolder.parReadView.setText("已讀");
                }
                if (teaNoti.equals("1")) {
                    viewHolder.teaNotiLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.teaNotiLayout.setVisibility(View.GONE);
                }
                if (StringUtil.isBlank(teaNotiTime)) {
                    viewHolder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
                } else {
                    viewHolder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
                }
                if (StringUtil.isBlank(teaReadTime) && StringUtil.isBlank(teaNotiReadTime)) {
                    viewHolder.teaReadView.setText("未讀");
                } else {
                    if(!StringUtil.isBlank(teaSignTime))
                        viewHolder.teaReadView.setText("已簽");
                    else
                        viewHolder.teaReadView.setText("已讀");
                }
                // The dir row is labelled with findPositionName, the same title bindHealthRecords
                // matches before sending director receipts.
                viewHolder.dirPosnameView.setText(findPositionName());
                if (dirNoti.equals("1")) {
                    viewHolder.dirNotiLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.dirNotiLayout.setVisibility(View.GONE);
                }
                if (StringUtil.isBlank(dirNotiTime)) {
                    viewHolder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
                } else {
                    viewHolder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
                }
                if (StringUtil.isBlank(dirReadTime) && StringUtil.isBlank(dirNotiReadTime)) {
                    viewHolder.dirReadView.setText("未讀");
                } else {
                    viewHolder.dirReadView.setText("已讀");
                }
                if (prnNoti.equals("1")) {
                    viewHolder.prnNotiLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.prnNotiLayout.setVisibility(View.GONE);
                }
                if (StringUtil.isBlank(prnNotiTime)) {
                    viewHolder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
                } else {
                    viewHolder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
                }
                if (StringUtil.isBlank(prnReadTime) && StringUtil.isBlank(prnNotiReadTime)) {
                    viewHolder.prnReadView.setText("未讀");
                } else {
                    viewHolder.prnReadView.setText("已讀");
                }
            }

            if (StringUtil.isBlank(photoPaths)) {
                viewHolder.photoContainer.setVisibility(View.GONE);
            } else {
                viewHolder.photoContainer.setVisibility(View.VISIBLE);
                // Old photo views are removed first, because the holder may still carry photos
                // from the record it showed before.
                viewHolder.photoList.removeAllViews();

                // Each comma-separated path gets its own item_photo view, loaded by
                // HealthCommon.loadPhoto, so "a.jpg,b.jpg" adds two views.
                String[] pathList = photoPaths.split(",");
                for (String photoPath : pathList) {
                    View view = inflater.inflate(R.layout.item_photo, null);
                    HealthCommon.loadPhoto(StdRecordActivity.this, view, photoPath);
                    viewHolder.photoList.addView(view);
                }
            }

            // Set on every bind, replacing the previous record's listener. It opens the memo
            // dialog titled with this record's date.
            viewHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessageDialog(DateTools.formatPattern(regDates, true, "yyyy-MM-dd(E) HH:mm 醫囑小叮嚀"), String.format("請注意：%s", memos));
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the row gets RecyclerView layout
            // params and the RecyclerView adds it itself.
            View view = inflater.inflate(R.layout.item_std_health, parent, false);
            return new RecordViewHolder(view);
        }

        /**
         * Looks up the card's views once per holder. It also hides the views this screen never
         * fills, since onBindViewHolder never sets their visibility.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            LinearLayout placeLayout, bodyPartsLayout, injuryLayout, temperatureLayout, notiLayout, memoLayout;
            LinearLayout parNotiLayout, teaNotiLayout, dirNotiLayout, prnNotiLayout;
            AlleTextView nameView, timeView, placeView, bodyPartsView, injuryView, msymptomView, temperatureView, leaveTimeView, memoView, parAttentionView;
            AlleTextView signView, parNotiView, parReadView, teaReadView;
            AlleTextView dirPosnameView, dirReadView, prnReadView, noRestView;
            ImageView sickImage, parNotiImage, teaNotiImage, dirNotiImage, prnNotiImage, enterImage;
            LinearLayout photoContainer, photoList;

            RecordViewHolder(View view) {
                super(view);

                itemLayout = view.findViewById(R.id.layout);
                placeLayout = view.findViewById(R.id.linear_place);
                bodyPartsLayout = view.findViewById(R.id.linear_bodyparts);
                injuryLayout = view.findViewById(R.id.linear_injury_status);
                temperatureLayout = view.findViewById(R.id.linear_temperture);
                notiLayout = view.findViewById(R.id.linear_noti);
                memoLayout = view.findViewById(R.id.linear_memo);
                parNotiLayout = view.findViewById(R.id.linear_par_noti);
                teaNotiLayout = view.findViewById(R.id.linear_tea_noti);
                dirNotiLayout = view.findViewById(R.id.linear_dir_noti);
                prnNotiLayout = view.findViewById(R.id.linear_prn_noti);
                nameView = view.findViewById(R.id.tv_name);
                timeView = view.findViewById(R.id.tv_time);
                placeView = view.findViewById(R.id.tv_place);
                bodyPartsView = view.findViewById(R.id.tv_bodyparts);
                injuryView = view.findViewById(R.id.tv_injury_status);
                msymptomView = view.findViewById(R.id.tv_msymptom);
                temperatureView = view.findViewById(R.id.tv_temperture);
                leaveTimeView = view.findViewById(R.id.tv_leavetime);
                memoView = view.findViewById(R.id.tv_memo);
                parAttentionView = view.findViewById(R.id.tv_par_attention);
                signView = view.findViewById(R.id.tv_sign);
                parNotiView = view.findViewById(R.id.tv_par_noti);
                parReadView = view.findViewById(R.id.tv_par_read);
                teaReadView = view.findViewById(R.id.tv_tea_read);
                dirPosnameView = view.findViewById(R.id.tv_dir_posname);
                dirReadView = view.findViewById(R.id.tv_dir_read);
                prnReadView = view.findViewById(R.id.tv_prn_read);
                noRestView = view.findViewById(R.id.tv_no_rest);
                sickImage = view.findViewById(R.id.img_sick);
                parNotiImage = view.findViewById(R.id.img_par_noti);
                teaNotiImage = view.findViewById(R.id.img_tea_noti);
                dirNotiImage = view.findViewById(R.id.img_dir_noti);
                prnNotiImage = view.findViewById(R.id.img_prn_noti);
                enterImage = view.findViewById(R.id.img_enter);
                photoContainer = view.findViewById(R.id.linear_photo_layout);
                photoList = view.findViewById(R.id.linear_photo);

                //UI Adjustment
                nameView.setVisibility(View.GONE);
                sickImage.setVisibility(View.GONE);
                parNotiView.setVisibility(View.GONE);
                enterImage.setVisibility(View.GONE);
                noRestView.setVisibility(View.GONE);
            }
        }
    }

}
