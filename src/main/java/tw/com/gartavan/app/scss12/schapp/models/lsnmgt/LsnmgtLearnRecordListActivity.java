/*
 * Shows the learning-record screen for one lesson, with two tabs: a list of class records and a
 * list of the class's students. The lesson JSON arrives as an Intent extra and fills the header.
 * The student tab is built from StudentStore using the year and class digits cut from the lesson's
 * clsno. The record tab is filled from the "getUsual" response, which is requested again on every
 * onResume, while effort levels come from "selectStartData", requested once at creation. onSuccess
 * sends each response to a parser by API name, and the parsed lists are stored in fields and
 * passed as JSON strings to the new-setting, record-detail and per-student pages.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.gradebook.ReportLabels;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Acts as the ScoreMgtApi callback (ApiCallback) and as the toolbar's ActionListener, so both
 * network results and toolbar actions land in this activity.
 */
public class LsnmgtLearnRecordListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag: everything after the last dot of the fully qualified
     * name.
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    // 課程標題與相關文字資訊
    private AlleTextView courseText; // 課程名稱（含時間）
    private AlleTextView classNameText; // 班級名稱
    private AlleTextView teacherText; // 老師名稱

    // UI元件
    private RecyclerView recordRecyclerView; // 學習歷程欄位
    private ListView studentListView; // 請假欄位
    private LinearLayout recordTabLayout; // 學習歷程按鈕
    private LinearLayout leaveTabLayout; // 請假按鈕
    private ImageView recordTabIcon; // 學習歷程icon
    private ImageView leaveTabIcon; // 請假icon
    private AlleTextView recordTabTitle; // 學習歷程標題
    private AlleTextView leaveTabTitle; // 請假標題

    // 資料容器與設定資訊
    private AccountData accountData; // 登入資訊
    /**
     * Stays null when the "data" extra cannot be parsed; readLessonData then shows an error
     * dialog.
     */
    private JSONObject lessonData; // 課程資料
    private SchoolApp session;
    /**
     * Set only in bindViews from the first character of clsno; classNo takes the next two
     * characters.
     */
    private String yearNo;
    private String classNo;
    /**
     * Replaced as a whole by parseUsualLibs on each "getUsual" response. It is never edited in
     * place, so RecordListAdapter and openRecordDetail always read the latest list.
     */
    private List<JSONObject> recordItems = new ArrayList<>(); // 每一筆JSONObject為一次課堂紀錄
    /**
     * Maps libno to libname. It is null until the first "getUsual" response, and the record
     * adapter is only created after this map is built.
     */
    private HashMap<String, String> libNames;
    /**
     * Starts as an empty array, so the pages opened from here receive "[]" until a "getUsual"
     * response has arrived.
     */
    private JSONArray usualLibList = new JSONArray(); // 常用清單
    private JSONArray effortLevelList = new JSONArray(); // 努力程度
    /**
     * Filled once by loadStudents during initPage. Its order is the order of the rows in
     * studentListView, and that row position is passed on as "index".
     */
    private final ArrayList<PlanDetail> studentList = new ArrayList<>(); // 學生清單

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_lsnmgt_learn_record);
        initPage();
    }

    /**
     * The order matters: lessonData must be read before bindViews, which derives yearNo and
     * classNo from it. bindViews must also run before loadStudents, which needs those keys and
     * studentListView. It must run before setListeners too, which attaches to the bound views.
     */
    private void initPage() {
        readLessonData();
        accountData = AccountRepository.getInstance(this).getAccount();
        setTopTitle("學習歷程紀錄");
        bindViews();
        setListeners();
        // Runs the record tab's click handler so the screen opens with the record list visible and
        // the student list hidden.
        recordTabLayout.performClick();
        loadStudents();// 載入學生清單後會自動執行StudentListAdapter
        // Fetches start data once. Its response is matched against yearNo, which bindViews has
        // already set.
        requestStartData();
    }

    /**
     * Requests the lesson's usual records. If clsno or subno is missing from the lesson, it is
     * sent as an empty string. Any exception is only printed, and the screen keeps its current
     * lists.
     */
    private void requestRecordData() {
        JSONObject params = new JSONObject();
        try {
            // 課程資訊（來自 lessonData）
            String clsno = lessonData.has("clsno") ? lessonData.getString("clsno") : "";
            String subno = lessonData.has("subno") ? lessonData.getString("subno") : "";

            // 系統資訊相關
            String dbSchema = String.format("S%s", accountData.getSchno());
            String seyear = accountData.getSeyear();
            String sesem = accountData.getSesem();

            // 組合參數
            params.put("_dbschema", dbSchema);
            params.put("_seyear", seyear);
            params.put("_sesem", sesem);
            params.put("clsno", clsno);
            params.put("subno", subno);

            // The answer comes back through onSuccess under the name "getUsual" and is handled by
            // parseUsualLibs.
            new ScoreMgtApi(this).getUsual(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the "data" extra into lessonData. If parsing fails, the field stays null and a dialog
     * is shown whose confirm button finishes the activity through onCancel.
     */
    private void readLessonData() {
        // 從 Intent 中取得資料，轉成 JSONObject 存檔
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        try {
            lessonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (lessonData == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestRecordData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first BACK event (repeat count 0) finishes the activity. Repeats from a held
        // key go to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirm() {
        Intent intent = new Intent(LsnmgtLearnRecordListActivity.this, LsnmgtLearnRecordNewSettingActivity.class);
        intent.putExtra("lsn", lessonData.toString());
        intent.putExtra("usualliblist", usualLibList.toString());
        intent.putExtra("effortlevellist", effortLevelList.toString());
        intent.putExtra("isnew", true);
        startActivity(intent);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Builds one PlanDetail per student that StudentStore returns for yearNo and classNo, in store
     * order, then attaches a new StudentListAdapter. Each call appends to studentList without
     * clearing it.
     */
    private void loadStudents() {
        StudentStore store = StudentStore.getInstance(this);
        List<StudentInfo> list = store.listByNames(yearNo, classNo);

        for (StudentInfo info : list) {
            PlanDetail detail = new PlanDetail(info.getBirthday(),
                    info.getStdId(), info.getStdId(),
                    info.getName(), info.getSeatNo(),
                    info.getSex(), info.getSeatNo());

            studentList.add(detail);
        }

        // The adapter reads studentList directly, so it is attached only after the loop has filled
        // the list.
        LsnmgtLearnRecordListActivity.StudentListAdapter studentListAdapter = new LsnmgtLearnRecordListActivity.StudentListAdapter(this);
        studentListView.setAdapter(studentListAdapter);
    }

    /**
     * Puts a ToolbarFragment with the given title into modeltopLayout.
     */
    private void setTopTitle(String title) {
        FragmentTransaction ft;
        FragmentManager fm;

        fm = this.getSupportFragmentManager();
        ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        // Adds the fragment when the container is empty and replaces it otherwise, so the
        // container never holds two toolbars.
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 5));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 5));
            ft.commit();
        }
    }

    /**
     * Binds the header and tab views, derives yearNo and classNo from the lesson's clsno, and
     * fills the header text. A JSONException here is only printed, which leaves the header partly
     * filled.
     */
    private void bindViews() {
        courseText = findViewById(R.id.clsText);
        classNameText = findViewById(R.id.lsnNameText);
        teacherText = findViewById(R.id.teaText);
        recordRecyclerView = findViewById(R.id.recyclerView);
        studentListView = findViewById(R.id.studentListView);
        leaveTabLayout = findViewById(R.id.leaveLayout); // 請假按鈕
        recordTabLayout = findViewById(R.id.recordLayout); // 學習歷程按鈕
        recordTabIcon = findViewById(R.id.recordIcon); // 學習歷程icon
        leaveTabIcon = findViewById(R.id.leaveIcon); // 請假icon
        recordTabTitle = findViewById(R.id.recordTitle); // 學習歷程標題
        leaveTabTitle = findViewById(R.id.leaveTitle); // 請假標題

        try {
            String clsno = lessonData.has("clsno") ? lessonData.getString("clsno") : "";

            // clsno must be at least three characters, e.g. "701" gives yearNo "7" and classNo
            // "01".
            yearNo = clsno.substring(0, 1);
            classNo = clsno.substring(1, 3);

            String clsName = lessonData.has("clsname") ? lessonData.getString("clsname") : ""; // 班級名稱
            String subName = lessonData.has("subname") ? lessonData.getString("subname") : ""; // 課程名稱
            String teaStr = lessonData.has("teaStr") ? lessonData.getString("teaStr") : ""; // 老師名字
            String stime = lessonData.has("stime") ? lessonData.getString("stime") : ""; // 開始時間
            String etime = lessonData.has("etime") ? lessonData.getString("etime") : ""; // 結束時間

            // Header shown as "subject(start-end)", with both times passed through
            // DateTools.formatTime.
            courseText.setText(String.format("%s(%s-%s)", subName, DateTools.formatTime(stime), DateTools.formatTime(etime)));
            teacherText.setText(teaStr);
            classNameText.setText(clsName);
            recordRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            recordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the two tab buttons and the student row click. The two tab handlers are mirror images:
     * each selects its own tab, swaps both icons and title colours, and shows only its own list.
     */
    private void setListeners() {
        recordTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Record tab: the record RecyclerView is shown and the student ListView is hidden.
                recordTabLayout.setSelected(true);
                leaveTabLayout.setSelected(false);
                recordTabIcon.setImageResource(R.drawable.icon_record_on);
                leaveTabIcon.setImageResource(R.drawable.icon_std_leave_off);
                recordTabTitle.setTextColor(Color.parseColor("#6e71a8"));
                leaveTabTitle.setTextColor(getResources().getColor(R.color.md_grey_700));
                recordRecyclerView.setVisibility(View.VISIBLE);
                studentListView.setVisibility(View.GONE);
            }
        });

        leaveTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leave tab: the student ListView is shown and the record RecyclerView is hidden.
                recordTabLayout.setSelected(false);
                leaveTabLayout.setSelected(true);
                recordTabIcon.setImageResource(R.drawable.icon_record_off);
                leaveTabIcon.setImageResource(R.drawable.icon_std_leave_on);
                recordTabTitle.setTextColor(getResources().getColor(R.color.md_grey_700));
                leaveTabTitle.setTextColor(Color.parseColor("#6e71a8"));
                recordRecyclerView.setVisibility(View.GONE);
                studentListView.setVisibility(View.VISIBLE);
            }
        });

        // The row position is passed as "index" to the per-student page. It matches the
        // studentList order built in loadStudents, together with the lesson and both current
        // lists.
        studentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LsnmgtLearnRecordListActivity.this, LsnmgtLearnRecordListStudentActivity.class);
                intent.putExtra("index", position);
                intent.putExtra("data", lessonData.toString());
                intent.putExtra("usualliblist", usualLibList.toString());
                intent.putExtra("effortlevellist", effortLevelList.toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject para) throws JSONException {
        AppLog.log(TAG, "ApiName = " + apiName + " para = " + data);

        switch (apiName) {
            case "getUsual":
                parseUsualLibs(data, para);
                break;
            case "selectStartData":
                parseEffortLevels(data, para);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        Objects.requireNonNull(apiName);
    }

    /**
     * Takes the effort-level list from the yearlist entry whose yearno equals yearNo. If several
     * entries match, the last one wins. If none matches, effortLevelList keeps its previous value,
     * which starts as an empty array.
     */
    private void parseEffortLevels(JSONArray data, JSONObject para) throws JSONException {
        JSONArray yearlist = para.has("yearlist") ? para.getJSONArray("yearlist") : new JSONArray();

        for (int i = 0; i < yearlist.length(); i++) {
            JSONObject itemobject = yearlist.getJSONObject(i);
            String yearno = itemobject.has("yearno") ? itemobject.getString("yearno") : "";
            if (yearno.equals(yearNo)) {
                // 努力程度
                JSONArray effortlevellist = itemobject.has("effortlevellist") ? itemobject.getJSONArray("effortlevellist") : new JSONArray();
                effortLevelList = effortlevellist;
            }
        }
    }

    /**
     * Stores usualliblist, rebuilds the libno-to-name map, replaces recordItems with every object
     * in data, and attaches a fresh RecordListAdapter. An empty data array yields an empty record
     * list.
     */
    private void parseUsualLibs(JSONArray data, JSONObject para) throws JSONException {
        JSONArray usualliblist = para.has("usualliblist") ? para.getJSONArray("usualliblist") : new JSONArray();
        usualLibList = usualliblist;
        // A new map on every response. If two entries share a libno, the later name wins, and
        // entries without libno are stored under the key "".
        libNames = new HashMap<>();
        for(int j = 0; j < usualliblist.length(); j++){
            JSONObject libObject = usualliblist.getJSONObject(j);
            String libNo = libObject.has("libno") ? libObject.getString("libno") : "";
            String libName = libObject.has("libname") ? libObject.getString("libname") : "";
            libNames.put(libNo, libName);
        }
        recordItems = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject itemobject = data.getJSONObject(i);
            recordItems.add(itemobject);
        }

        // 資料準備好後才設定 Adapter
        LsnmgtLearnRecordListActivity.RecordListAdapter recordListAdapter = new LsnmgtLearnRecordListActivity.RecordListAdapter(this);
        recordRecyclerView.setAdapter(recordListAdapter);
    }

    /**
     * 請假明細列表的 ListView Adapter。
     * 負責將 studentList 中的每一位學生顯示為一筆畫面資訊。
     */
    public class StudentListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public StudentListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return studentList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row through the holder stored in its tag, or inflates a new row and
         * caches its views. It then fills the row from studentList at the same position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StudentViewHolder holder;
            // When convertView is null, no row can be reused, so the findViewById lookups run only
            // for a newly inflated row.
            if (convertView == null) {
                holder = new StudentViewHolder();
                convertView = inflater.inflate(R.layout.models_lsn_student_list_item, parent, false);
                holder.avatarImage = convertView.findViewById(R.id.image);
                holder.nameText = convertView.findViewById(R.id.name);
                holder.numberText = convertView.findViewById(R.id.number);
                holder.birthdayText = convertView.findViewById(R.id.birthday);
                holder.sexText = convertView.findViewById(R.id.sex);
                holder.positionText = convertView.findViewById(R.id.position);
                convertView.setTag(holder);
            } else {
                holder = (StudentViewHolder) convertView.getTag();
            }

            PlanDetail studentData = studentList.get(position);
            // 顯示大頭貼
            PersonalPhotoLoader.showStudentPhoto(holder.avatarImage, accountData.getSchno(), studentData.getPhotoId());

            // 顯示學生資訊
            holder.nameText.setText(studentData.getName());
            holder.numberText.setText(String.format("%s%s", studentData.getNumber(), getString(R.string.lsn_seat_no_unit)));
            String birthdayRaw = studentData.getBirthday(); // 假設格式為 yyyyMMdd
            // The birthday must be at least eight digits in yyyyMMdd form. The year is shown minus
            // 1911, e.g. "20100315" becomes "99-03-15".
            int year = Integer.parseInt(birthdayRaw.substring(0, 4)) - 1911; // 民國年
            String month = birthdayRaw.substring(4, 6);
            String day = birthdayRaw.substring(6, 8);
            holder.birthdayText.setText(String.format("%s-%s-%s", year, month, day));

            // Only sex "1" shows 男 in blue; any other value, including an empty one, shows 女 in
            // pink.
            holder.sexText.setText(studentData.getSex().equals("1") ? "男" : "女");
            holder.sexText.setTextColor(Color.parseColor(studentData.getSex().equals("1") ? "#2962FF" : "#F06292"));

            holder.positionText.setText(studentData.getPosition());
            return convertView;
        }

        /**
         * ViewHolder
         * 為了提升 ListView 的效能，儲存每一列的 UI 元件參考。
         */
        class StudentViewHolder {
            RoundedImageView avatarImage;
            AlleTextView nameText;
            AlleTextView numberText;
            AlleTextView birthdayText;
            AlleTextView sexText;
            AlleTextView positionText;
        }
    }

    /**
     * 學習歷程的 RecyclerView Adapter，
     * 將 recordItems 中每一筆資料呈現在列表中，並支援點擊事件顯示詳細資訊。
     */
    public class RecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public RecordListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Reads recordItems at call time, and that field is only ever replaced right before a new
         * adapter is set.
         */
        @Override
        public int getItemCount() {
            return recordItems.size(); // 回傳項目數量
        }

        /**
         * Fills one record row: the record name, the formatted date, the line listing which terms
         * the record counts toward, and a flow of tags from inputtypelist and stdinputtypelist. A
         * JSONException is printed and leaves the row partly filled.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            JSONObject itemobject = recordItems.get(position);

            LsnmgtLearnRecordListActivity.RecordListAdapter.RecordViewHolder viewHolder = (LsnmgtLearnRecordListActivity.RecordListAdapter.RecordViewHolder) holder;

            try {
                //======== 第一行
                // libno有可能為空字串
                String libno = itemobject.has("libno") ? itemobject.getString("libno") : "";
                String title = "";
                if (libNames.containsKey(libno)) {
                    title = libNames.get(libno);
                }

                String name = itemobject.has("name") ? itemobject.getString("name") : "";


                //======== 第二行
                String date = itemobject.has("date") ? itemobject.getString("date") : "";
                // The date is formatted by DateTools with pattern "7", then followed by its
                // weekday wrapped in parentheses.
                date = String.format("%s%s", DateTools.formatWithPattern(date, false, "7"), DateTools.wrapWeekday(date, "(", ")"));
                //======== 第二行

                //======= 第三行
                JSONArray testlist = itemobject.has("testlist") ? itemobject.getJSONArray("testlist") : new JSONArray();
                // Builds the term text from testlist codes "0" to "3"; unknown codes are skipped.
                // For example, ["2","3"] gives "定期二、定期三".
                String term = "";
                for (int t = 0; t < testlist.length(); t++) {
                    String testtype = (String) testlist.get(t);
                    switch (testtype) {
                        case "0":
                            term = String.format("%s%s", term, "學期");
                            break;
                        case "1":
                            term = String.format("%s%s", term, "定期一");
                            break;
                        case "2":
                            // Codes "2" and "3" insert "、" only when some text is already there,
                            // so a list that starts with them has no leading separator.
                            if (term.equals("")) {
                                term = String.format("%s%s", term, "定期二");
                            } else {
                                term = String.format("%s%s", term, "、定期二");
                            }
                            break;
                        case "3":
                            if (term.equals("")) {
                                term = String.format("%s%s", term, "定期三");
                            } else {
                                term = String.format("%s%s", term, "、定期三");
                            }
                            break;
                        default:
                            break;
                    }
                }
                // With an empty testlist the term is blank, and the line reads with two spaces
                // between 併入 and 成績計算.
                String usual_bonus_tag = String.format("併入 %s 成績計算", term);
                //======= 第三行

                //======= 標籤
                JSONArray inputtypelist = itemobject.has("inputtypelist") ? itemobject.getJSONArray("inputtypelist") : new JSONArray();
                JSONArray stdinputtypelist = itemobject.has("stdinputtypelist") ? itemobject.getJSONArray("stdinputtypelist") : new JSONArray();
                // Each tag is a small JSON object with its label and a type, "0" for teacher input
                // types and "1" for student input types. The tag adapter uses the type to pick a
                // colour.
                ArrayList<JSONObject> flags = new ArrayList<>();

                for (int k = 0; k < inputtypelist.length(); k++) {
                    String value = (String) inputtypelist.get(k);
                    try {
                        int index = Integer.parseInt(value);
                        // Only codes 0 to 4 become tags, looked up in ReportLabels.featureLabels.
                        // Codes outside that range are dropped, and values that are not numbers
                        // fail parseInt and are skipped by the catch.
                        if (index >= 0 && index < 5) {
                            String data = ReportLabels.featureLabels[index];
                            //for flag add item
                            JSONObject item = new JSONObject();
                            item.put("name", data);
                            item.put("type", "0");
                            flags.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (int l = 0; l < stdinputtypelist.length(); l++) {
                    String value = (String) stdinputtypelist.get(l);
                    try {
                        int index = Integer.parseInt(value);
                        if (index >= 0 && index < 5) {
                            String data = ReportLabels.featureLabels[index];
                            //for flag add item
                            JSONObject item = new JSONObject();
                            item.put("name", data);
                            // Same mapping as the loop above, but marked type "1" so these tags
                            // get the other background.
                            item.put("type", "1");
                            flags.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //======= 標籤

                viewHolder.titleText.setText(name);
                viewHolder.dateText.setText(date);
                viewHolder.typeText.setText(usual_bonus_tag);

                // 加入所有 TagView
                TagAdapter<JSONObject> tapAdapter = new TagAdapter<JSONObject>(flags) {
                    @Override
                    public View getView(FlowLayout parent, int position, JSONObject item) {
                        View convertView = inflater.inflate(R.layout.models_lsnmgt_learn_record_list_lib_item, parent, false);
                        LinearLayout layout = convertView.findViewById(R.id.layout);
                        TextView text = convertView.findViewById(com.youth.banner.R.id.text);
                        String name = "";
                        String type = "";
                        try {
                            name = item.has("name") ? item.getString("name") : "";
                            type = item.has("type") ? item.getString("type") : "";

                            text.setText(name);
                            // Type "1" (student input) gets the purple background; anything else,
                            // including "0", gets the green one.
                            if (type.equals("1")) {
                                layout.setBackgroundResource(R.drawable.pub_btn_purple_press6);
                            } else {
                                layout.setBackgroundResource(R.drawable.pub_btn_green_press4);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return convertView;
                    }

                    // 點選標籤時開啟此筆紀錄
                    @Override
                    public void onSelected(int tagPosition, View view) {
                        super.onSelected(tagPosition, view);
                        // Opens the record this row was bound with, using the position captured
                        // when onBindViewHolder ran.
                        openRecordDetail(position);
                    }

                };

                viewHolder.tagFlowLayout.setAdapter(tapAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Every row uses the same layout; viewType is ignored because the adapter has only one
         * kind of row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_lsnmgt_learn_record_list_item, parent, false);
            return new LsnmgtLearnRecordListActivity.RecordListAdapter.RecordViewHolder(view);
        }

        /**
         * 單筆資料的 ViewHolder
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            AlleTextView indexText;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView typeText;
            TagFlowLayout tagFlowLayout;

            /**
             * Looks up the row views once, and sets a click listener on the row that opens the
             * detail page for whatever position the holder holds when it is clicked.
             */
            RecordViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layout);
                indexText = itemView.findViewById(R.id.indexText);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                typeText = itemView.findViewById(R.id.typeText);
                tagFlowLayout = itemView.findViewById(R.id.flowLayout);

                // 設定點擊事件，開啟紀錄詳細頁
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the holder's current position, not the one it
                        // was first created for, so recycled holders open the right record.
                        openRecordDetail(getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * 點選畫面資訊，進入點選紀錄資訊修改頁面
     */
    private void openRecordDetail(int index) {
        // Sends the whole record list plus the chosen index, so the detail page can find this
        // record and also see the others. The lesson and both current lists go along too.
        JSONObject itemObject = recordItems.get(index);
        Intent intent = new Intent(LsnmgtLearnRecordListActivity.this, LsnmgtLearnRecordDetailActivity.class);
        intent.putExtra("lsn", lessonData.toString());
        // Serialized with List.toString, which writes each record's JSON text inside brackets,
        // separated by ", ".
        intent.putExtra("tests", recordItems.toString());
        intent.putExtra("index", index);
        intent.putExtra("usualliblist", usualLibList.toString());
        intent.putExtra("effortlevellist", effortLevelList.toString());
        startActivity(intent);
    }


    /**
     * Requests start data with an empty parameter object. The answer comes back through onSuccess
     * under the name "selectStartData" and is handled by parseEffortLevels.
     */
    protected void requestStartData() {
        JSONObject params = new JSONObject();

        try {
            new ScoreMgtApi(this).selectStartData(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
