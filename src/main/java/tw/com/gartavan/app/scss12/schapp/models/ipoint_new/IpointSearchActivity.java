/*
 * Shows point-record totals as a drill-down from school types to schools, grades, classes and
 * single students, for the one day held in `date`. `shiftDateAndLoad` picks the starting level
 * from the mode and the request extras. `openLevel` then either shows a local list or calls
 * `requestSearch`. The `IpointApi` result comes back through `onSuccess` or `onFailure` and is
 * shown by the inner adapter. Tapping a row sets the matching scope field (`schoolType`,
 * `schoolNo`, `year` or `classId`) and opens the next level. `titleHistory` and `dateHistory` grow
 * one entry per level so the back button can step up again, and changing the day empties both
 * before reloading.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointSearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Takes the text after the last dot of the runtime class name, giving the bare class name that
     * is used as the log tag.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData userInfo;
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;
    private IpointSearchAdapter adapter;
    private ImageView backButton;
    private AlleTextView titleText;
    private AlleTextView rankText;
    private AlleTextView noDataText;
    private RecyclerView recyclerView;
    private AlleTextView dateText;
    private ImageView nextButton;
    private ImageView lastButton;
    private ImageView dotImage;
    /**
     * Request settings read from the "data" extra. Its keys ("uuid", "schtypes", "is_manage",
     * "classid", "activity_name") steer what is loaded, and it is passed on to the record and rank
     * screens.
     */
    private JSONObject requestData;
    /**
     * Day being viewed as an eight-character yyyyMMdd string; `showDatePicker` and `requestSearch`
     * slice and extend it assuming that form.
     */
    private String date;
    private LinearLayout manageRecordBar;
    private LinearLayout stdRecordBar;

    /**
     * Adds the header extras for the student record screen. The student is looked up by card id,
     * and the class name is taken from `CourseCache` under the key grade+classNo. When no class
     * entry is found, a label is built instead: grade "2", classNo "03", seat "7" gives "2年03班
     * 7號".
     */
    private Intent putSubjectExtras(Intent intent, String cardId) {
        StudentInfo info = StudentStore.getInstance(this).findByCardId(cardId);
        String classNo = info.getClassNo();
        String year = info.getGrade();
        String seatNo = info.getSeatNo();
        BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(year.concat(classNo));
        String subName = (classInfo != null) ?
                String.format("%s %s號", classInfo.getClassName(), seatNo) :
                String.format("%s年%s班 %s號", year, classNo, seatNo);
        String schno = this.userInfo.getSchno();
        Integer userid = info.getStdId();
        return intent
                .putExtra("top_sub_name", subName)
                .putExtra("top_account_role", "std")
                .putExtra("top_schno", schno)
                .putExtra("top_userid", userid);
    }

    private void showDatePicker() {
        // Splits yyyyMMdd into its parts; the month is reduced by one because `DatePickerDialog`
        // counts months from zero.
        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(4, 6)) - 1;
        int day = Integer.parseInt(date.substring(6, 8));
        DatePickerDialog picker = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
                        String str_year = String.valueOf(year);
                        String str_month = String.valueOf(monthOfYear + 1);
                        String str_day = String.valueOf(dayOfMonth);
                        // Rebuilds yyyyMMdd with two-digit month and day. monthOfYear 2 becomes
                        // "03" because `monthOfYear < 9` means the one-based month is below 10,
                        // and day 5 becomes "05".
                        String dateStr = String.format("%s%s%s",
                                str_year,
                                (monthOfYear < 9) ? "0" + str_month : str_month,
                                (dayOfMonth < 10) ? "0" + str_day : str_day
                        );
                        dateText.setText(DateTools.formatPattern(dateStr, true, "yyyy-MM-dd(E)"));
                        date = dateStr;
                        // A picked day restarts navigation, so both history stacks are emptied
                        // before the start level is opened again for that day; `removeAll` of a
                        // list with itself leaves it empty.
                        titleHistory.removeAll(titleHistory);
                        dateHistory.removeAll(dateHistory);
                        shiftDateAndLoad(0);
                    }
                }, year, month, day
        );
        picker.show();
    }

    /**
     * Level currently shown: 0 school types, 1 schools of a type, 2 grades of a school, 3 classes
     * of a grade, 4 students of a class. `requestRank` and `onSuccess` read it to choose the scope
     * and which bars to show.
     */
    private int recordLayer = 0;
    private String schoolType;
    private String year;
    private String schoolNo;
    private String classId;

    /**
     * Reads the extras into `requestData`, `date`, `recordLayer` and `searchWord`. A missing
     * "sdate" falls back to `DateTools.currentTimestamp(8)`, and a longer one is cut to its first
     * eight characters.
     */
    private void readExtras() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String sdate = intent.getStringExtra("sdate");
        recordLayer = intent.getIntExtra("record_layer", 0);
        String searchWordExtra = intent.getStringExtra("search_word");
        try {
            if (StringUtil.isBlank(data)) {
                requestData = new JSONObject();
            } else {
                requestData = new JSONObject(data);
            }
            if (StringUtil.isBlank(sdate)) {
                date = DateTools.currentTimestamp(8);
            } else {
                date = sdate.substring(0, 8);
            }
            if (StringUtil.isBlank(searchWordExtra)) {
                searchWord = "";
            } else {
                searchWord = searchWordExtra;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: extras must be read before the toolbar title and date label use them, views
     * must be bound before listeners are set, and the adapter must exist before
     * `shiftDateAndLoad`, because level 0 hands items straight to it.
     */
    private void setupScreen() {
        this.schoolApp = SchoolApp.getInstance();
        this.userInfo = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        readExtras();
        bindViews();
        setListeners();
        setupTopFragment();
        adapter = new IpointSearchAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // `shiftDateAndLoad(0)` leaves the label untouched, so the initial date text is set here.
        dateText.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd(E)"));
        shiftDateAndLoad(0);
    }

    /**
     * Moves date by the given days (−1, 0 or +1) and reopens the starting level for the current
     * mode. The callers clear the title and list history first, so the new level becomes the only
     * entry.
     */
    private void shiftDateAndLoad(int days) {
        // With days 0 the date is unchanged but the start level is still reloaded.
        String newDate = DateTools.addDays(date, days);
        date = newDate;
        if (days != 0) {//上下一天
            dateText.setText(DateTools.formatPattern(newDate, true, "yyyy-MM-dd(E)"));
        }
        if (IpointHelper.isEduMode()) {
            // An empty or missing "schtypes" offers every entry of `IpointHelper.schTypes` at
            // level 0.
            String schtypes = requestData.optString("schtypes");
            if (StringUtil.isBlank(schtypes)) {
                currentItems = IpointHelper.schTypes;
                openLevel(0, "學制");
            } else {
                // schtypes is a comma-separated list of school-type values. With several, only the
                // matching entries of IpointHelper.schTypes are offered at level 0. With one,
                // that level is skipped and the screen goes straight to level 1.
                List<String> schools = Arrays.asList(schtypes.split(","));
                if (schools.size() > 1) {
                    List<JSONObject> items = new ArrayList<>();
                    for (JSONObject type : IpointHelper.schTypes) {
                        if (schools.contains(type.optString("value"))) {
                            items.add(type);
                        }
                    }
                    currentItems = items;
                    openLevel(0, "學制");
                } else {
                    // The level title is the first entry of `schoolApp.listSchoolLevels`, called
                    // with the school-type value minus one; a value of "3" asks with "2".
                    schoolType = schools.get(0);
                    List<String> levels = schoolApp.listSchoolLevels(String.valueOf(Integer.parseInt(schools.get(0)) - 1));
                    openLevel(1, levels.get(0));
                }
            }
        } else if (IpointHelper.isDutyMode()) {
            if (requestData.optBoolean("is_manage")) {
                // A manager with no class id starts at the grade list of their own school.
                // Otherwise the class is found in `CourseCache` by the numeric user id and the
                // student list of that class opens directly.
                if (requestData.isNull("classid") || "".equals(requestData.optString("classid"))) {
                    schoolNo = userInfo.getSchno();
                    openLevel(2, userInfo.getSchname());
                } else {
                    String userId = userInfo.getUserid();
                    CourseCache courseCache = CourseCache.getInstance(this);
                    BaseClassInfo classInfo = courseCache.findById(Integer.parseInt(userId));
                    classId = classInfo.getClassId();
                    schoolNo = userInfo.getSchno();
                    openLevel(4, classInfo.getClassName());//拿到科目班級名稱
                }
            } else {
                String userId = userInfo.getUserid();
                CourseCache courseCache = CourseCache.getInstance(this);
                BaseClassInfo classInfo = courseCache.findById(Integer.parseInt(userId));
                classId = classInfo.getClassId();
                schoolNo = userInfo.getSchno();
                openLevel(4, classInfo.getClassName());
            }
        } else {
            // Modes other than edu and duty always start at level 2 for the user's own school.
            schoolNo = userInfo.getSchno();
            openLevel(2, userInfo.getSchname());
        }
    }

    //Ui
    private void bindViews() {
        backButton = findViewById(R.id.img_search_back);
        titleText = findViewById(R.id.tv_search_title);
        rankText = findViewById(R.id.tv_search_rank);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        dateText = findViewById(R.id.tv_record_date);
        nextButton = findViewById(R.id.btn_next);
        lastButton = findViewById(R.id.btn_last);
        dotImage = findViewById(R.id.img_dot);
        manageRecordBar = findViewById(R.id.manage_record_bar);
        stdRecordBar = findViewById(R.id.std_record_bar);
    }

    /**
     * Wires the back button, rank label, previous/next day buttons and date label; each change of
     * day clears both histories before reloading.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The previous level's list is at `size - 2`. It is already in `dateHistory`,
                    // so `updateItems` does not push it again, and then the top entries of both
                    // stacks are removed. The back button is only made visible by `openLevel` once
                    // `titleHistory` has more than one entry.
                    int size = dateHistory.size();
                    if (size > 0) {
                        adapter.updateItems(dateHistory.get(size - 2));
                        recyclerView.setVisibility(View.VISIBLE);
                        titleText.setText(titleHistory.get(size - 2));
                        // "學制" is the title `openLevel` gives level 0, the one level without the
                        // summary bar.
                        if ("學制".equals(titleText.getText().toString())) {
                            manageRecordBar.setVisibility(View.GONE);
                        } else {
                            manageRecordBar.setVisibility(View.VISIBLE);
                        }
                        stdRecordBar.setVisibility(View.GONE);
                        dateHistory.remove(size - 1);
                        titleHistory.remove(size - 1);
                        // `requestRank` scopes by `recordLayer`, so stepping it down keeps the
                        // rank scope on the level now shown. The scope fields keep their deeper
                        // values but are not read at a lower level.
                        recordLayer = recordLayer - 1;
                    }
                    if (recordLayer == 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    // Once only the start level is left, the back arrow is hidden again and the
                    // dot shows in its place.
                    if (dateHistory.size() == 1) {
                        backButton.setVisibility(View.INVISIBLE);
                        dotImage.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        rankText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRank();
            }
        });

        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleHistory.removeAll(titleHistory);
                dateHistory.removeAll(dateHistory);
                shiftDateAndLoad(-1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleHistory.removeAll(titleHistory);
                dateHistory.removeAll(dateHistory);
                shiftDateAndLoad(1);
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
    }

    //設置toolbarFragment
    private void setupTopFragment() {
        // Adds the toolbar fragment the first time and replaces it if one is already in the
        // container, so recreating the screen leaves one toolbar.
        FragmentManager fmg = getSupportFragmentManager();
        FragmentTransaction trans = fmg.beginTransaction();
        Fragment fragment = fmg.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            trans.add(R.id.modeltopLayout, ToolbarFragment.newInstance(requestData.optString("activity_name"), 4));
            trans.commit();
        } else {
            trans.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(requestData.optString("activity_name"), 4));
            trans.commit();
        }
    }

    /**
     * Pushes `title` onto `titleHistory`. For level 0 it shows `currentItems` at once. For levels
     * 1 to 4 it starts a search, whose `onSuccess` or `onFailure` later pushes the matching list,
     * keeping both stacks the same length. A level outside 0–4 only changes the title.
     */
    private void openLevel(int level, String title) {
        recordLayer = level;
        titleText.setText(title);
        titleHistory.add(title);
        if (titleHistory.size() > 1) {
            backButton.setVisibility(View.VISIBLE);
            dotImage.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            dotImage.setVisibility(View.VISIBLE);
        }
        // The student bar is hidden first and shown again only for level 4.
        stdRecordBar.setVisibility(View.GONE);
        switch (level) {
            case 0:
                recyclerView.setVisibility(View.VISIBLE);
                manageRecordBar.setVisibility(View.GONE);
                adapter.updateItems(currentItems);
                break;
            case 1:
                requestSearch(schoolType, null, null, null);
                break;
            case 2:
                requestSearch(null, schoolNo, null, null);
                break;
            case 3:
                requestSearch(null, schoolNo, year, null);
                break;
            case 4:
                stdRecordBar.setVisibility(View.VISIBLE);//學生狀態下
                manageRecordBar.setVisibility(View.GONE);
                requestSearch(null, schoolNo, null, classId);
                break;
        }
    }

    /**
     * Asks for the rank list of the current level. Unlike `requestSearch`, it sends no date range
     * and takes its scope from the fields chosen by `recordLayer`, so level 0 sends no permit
     * filter. The reply is handled as "getRank" in `onSuccess`.
     */
    private void requestRank() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRecord");
            para.put("activity_uuid", requestData.optString("uuid"));
            AppLog.log(simpleName, "show = " + recordLayer);
            switch (recordLayer) {
                case 1:
                    para.put("permit_schtype", schoolType);
                    break;
                case 2:
                    para.put("permit_schno", schoolNo);
                    break;
                case 3:
                    para.put("permit_schno", schoolNo);
                    para.put("permit_year", year);
                    break;
                case 4:
                    para.put("permit_schno", schoolNo);
                    para.put("permit_classid", classId);
                    break;
            }
            para.put("get_type", "rank");
            IpointApi api = new IpointApi(this);
            api.selectRecord("getRank", schoolApp.getTargetUrlBase(), para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * School number of the last search that had one; `onBindViewHolder` compares it with the
     * user's school to choose how student rows are shown.
     */
    private String permitSchNo;

    /**
     * The parameters shadow the fields of the same names, and only one filter set is sent, taken
     * in this order: school and class, then school and grade, then school alone, then school type.
     */
    private void requestSearch(String schoolType, String schoolNo, String year, String classId) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRecord");
            para.put("activity_uuid", requestData.optString("uuid"));
            // The range runs from the chosen day to the next day, each as yyyyMMdd followed by
            // "00000".
            para.put("sdate", date.concat("00000"));
            para.put("edate", DateTools.addDays(date, 1).concat("00000"));
            if (!StringUtil.isBlank(schoolNo) && !StringUtil.isBlank(classId)) {
                para.put("permit_schno", schoolNo);
                para.put("permit_classid", classId);
            } else if (!StringUtil.isBlank(schoolNo) && !StringUtil.isBlank(year)) {
                para.put("permit_schno", schoolNo);
                para.put("permit_year", year);
            } else if (!StringUtil.isBlank(schoolNo)) {
                para.put("permit_schno", schoolNo);
            } else if (!StringUtil.isBlank(schoolType)) {
                para.put("permit_schtype", schoolType);
            }
            if (!StringUtil.isBlank(schoolNo)) {
                permitSchNo = schoolNo;
            }
            IpointApi api = new IpointApi(this);
            api.selectRecord("getSearch", schoolApp.getTargetUrlBase(), para, userInfo.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * School-type entries offered at level 0, set by `shiftDateAndLoad` before `openLevel(0, …)`
     * reads them.
     */
    private List<JSONObject> currentItems = new ArrayList<>();

    @Override
    public void onCancel() {
        // The cancel callback closes the screen.
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Holds one row of item_ipoint_record_manage_new: a name column, four count columns and the
     * clickable row layout.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        AlleTextView gradeText;
        AlleTextView peopleCountText;
        AlleTextView giveCountText;
        AlleTextView pointCountText;
        LinearLayout itemLayout;
        AlleTextView useCountText;

        RecordViewHolder(View itemView) {
            super(itemView);
            gradeText = itemView.findViewById(R.id.tv_grade);
            peopleCountText = itemView.findViewById(R.id.tv_people_count);
            giveCountText = itemView.findViewById(R.id.tv_give_count);
            pointCountText = itemView.findViewById(R.id.tv_point_count);
            useCountText = itemView.findViewById(R.id.tv_use_count);
            itemLayout = itemView.findViewById(R.id.layout);
        }
    }

    private String searchWord;
    /**
     * Stack of the lists shown, one per level, kept the same length as `titleHistory` so index
     * `size - 2` is always the parent level.
     */
    private final List<List<JSONObject>> dateHistory = new ArrayList<>();
    private final List<String> titleHistory = new ArrayList<>();

    /**
     * Compares by reference, not by content. The list restored on back is not pushed twice, while
     * a fresh server list with the same contents is still pushed as a new level.
     */
    private boolean historyHoldsSame(List<JSONObject> items) {
        for (List<JSONObject> entry : dateHistory) {
            if (entry == items) {
                return true;
            }
        }
        return false;
    }

    public class IpointSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public IpointSearchAdapter(Context context, List<JSONObject> initialItems) {
            this.inflater = LayoutInflater.from(context);
            this.items = initialItems;
        }

        /**
         * Replaces the shown list and records it in `dateHistory`, which is why every level, even
         * an empty or failed one, passes through here.
         */
        public void updateItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
            // Each list shown is pushed onto dateHistory unless that same list object is already there.
            // The back button walks this stack in step with titleHistory.
            if (!historyHoldsSame(items)) {
                dateHistory.add(items);
            }
            if (this.items.size() > 0) {
                noDataText.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The four count columns are filled first from "count_idno", "count", "sum" and
            // "sum_used" (0 when absent). The row kind is then taken from the first key found in
            // this order: "permit_name", "classname", "year", "sname", "text".
            final JSONObject obj = items.get(position);
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            try {
                final String text = obj.optString("text");
                final String value = obj.optString("value");
                final String sname = obj.optString("name");
                final String schno = obj.optString("permit_schno");
                final String year = obj.optString("year");
                final String classname = obj.optString("classname");
                final String classno = obj.optString("classno");
                final String permitidno = obj.optString("permit_idno");
                final String permitname = obj.optString("permit_name");
                final String no = obj.optString("no");
                final int sum = obj.optInt("sum");
                final int count = obj.optInt("count");
                final int countIdno = obj.optInt("count_idno");
                final int sumUsed = obj.optInt("sum_used");
                viewHolder.peopleCountText.setText(String.valueOf(countIdno));
                viewHolder.giveCountText.setText(String.valueOf(count));
                viewHolder.pointCountText.setText(String.valueOf(sum));
                viewHolder.useCountText.setText(String.valueOf(sumUsed));
                View.OnClickListener listener = null;

                if (obj.has("permit_name")) {//最後一層
                    // For the user's own school the row shows "no" and the name in the first two
                    // columns and leaves the used column empty. For another school only the name
                    // is shown, with its second character replaced by 'O', so "ABC" shows as
                    // "AOC"; names of one character are left as they are.
                    if (permitSchNo.equals(userInfo.getSchno())) {
                        viewHolder.gradeText.setText(no);
                        viewHolder.peopleCountText.setText(permitname);
                        viewHolder.giveCountText.setText(String.valueOf(count));
                        viewHolder.pointCountText.setText(String.valueOf(sum));
                        viewHolder.useCountText.setText("");
                    } else {
                        StringBuilder temp = new StringBuilder(permitname);
                        if (temp.length() > 1) {
                            temp.setCharAt(1, 'O');
                        }
                        viewHolder.gradeText.setText(temp.toString());
                    }
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the student's records with the day as yyyyMMdd followed by
                            // "0000". The student header extras are looked up by `permit_idno` in
                            // `putSubjectExtras`.
                            Intent intent = new Intent(IpointSearchActivity.this, IpointRecordActivity.class);
                            intent
                                    .putExtra("data", requestData.toString())
                                    .putExtra("function", "record")
                                    .putExtra("permit_idno", permitidno)
                                    .putExtra("sdate", date.concat("0000"))
                                    .putExtra("sdate", date.concat("0000"))
                                    .putExtra("top_name", permitname)
                                    .putExtra("isPermitView", true);
                            startActivity(putSubjectExtras(intent, permitidno));
                        }
                    };
                } else if (obj.has("classname")) {//班級
                    viewHolder.gradeText.setText(classname);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The class id is the row's year followed by its class number, so year
                            // "1" and classno "05" give "105". It is used together with the
                            // `schoolNo` already chosen.
                            classId = String.format("%s%s", year, classno);
                            openLevel(4, classname);
                        }
                    };
                } else if (obj.has("year")) {//選擇年級
                    viewHolder.gradeText.setText(String.format("%s年級", year));
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stored on the activity so both `openLevel(3, …)` and a later
                            // `requestRank` at level 3 send this grade.
                            IpointSearchActivity.this.year = year;
                            openLevel(3, String.format("%s年級", year));
                        }
                    };
                } else if (obj.has("sname")) {//學校
                    viewHolder.gradeText.setText(sname);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The school number comes from the row's "permit_schno" and the title
                            // from its "name".
                            schoolNo = schno;
                            openLevel(2, sname);
                        }
                    };

                } else if (obj.has("text")) {//學制
                    // School-type rows carry no counts, so the columns filled above are blanked.
                    viewHolder.gradeText.setText(text);
                    viewHolder.peopleCountText.setText("");
                    viewHolder.giveCountText.setText("");
                    viewHolder.pointCountText.setText("");
                    viewHolder.useCountText.setText("");
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            schoolType = value;
                            openLevel(1, text);
                        }
                    };
                }
                // When no key matched, the listener is null, which clears any click handler left
                // on a recycled row.
                viewHolder.itemLayout.setOnClickListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_record_manage_new, parent, false);
            return new RecordViewHolder(view);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `setupScreen`, which looks up views in it.
        setContentView(R.layout.activity_ipoint_search_new);
        SchoolApp.getInstance().registerActivity(this);
        setupScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        loadingDialog.dismiss();
        switch (apiName) {
            case "getSearch":
                // Each element of the result array becomes one row, in server order.
                List<JSONObject> items = new ArrayList<>();
                if (result.length() > 0) {
                    for (int i = 0; i < result.length(); i++) {
                        items.add(result.optJSONObject(i));
                    }
                    // The summary bar shows only for levels 1 to 3 with results; level 0 has no
                    // counts and level 4 uses the student bar.
                    if (recordLayer != 0 && recordLayer != 4) {
                        manageRecordBar.setVisibility(View.VISIBLE);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                    manageRecordBar.setVisibility(View.GONE);
                }
                adapter.updateItems(items);
                break;
            case "getRank":
                // Hands the raw rank array and the current level ("show") to the rank screen.
                Intent intent = new Intent();
                intent.putExtra("function", "rank");
                intent.putExtra("data", requestData.toString());
                intent.putExtra("rank_data", result.toString());
                intent.putExtra("show", recordLayer);
                intent.setClass(IpointSearchActivity.this, IpointRankActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        loadingDialog.dismiss();
        if ("getSearch".equals(apiName)) {
            // A failed search still pushes an empty list so `dateHistory` stays in step with the
            // title pushed by `openLevel`.
            adapter.updateItems(new ArrayList<>());
        }
        try {
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "code:text" shows "text". With no colon,
            // `indexOf` returns -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }
}
