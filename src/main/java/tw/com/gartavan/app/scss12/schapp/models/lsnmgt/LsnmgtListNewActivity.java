/*
 * Shows a lesson timetable as a pull-to-refresh list grouped by date, for the "sch", "std" and
 * "par" roles. onCreate calls initData, which reads the account and intent extras, builds the
 * views and sends the remote requests; each result comes back through onSuccess and is routed by
 * API name. Lesson results are parsed into the shared LessonCache. loadLessonList then filters
 * that cache by the current mode into the flat items list, which LessonAdapter draws as date
 * headers and three kinds of lesson rows. Staff switch mode through the tag bar and its chained
 * dialogs, and tapping a row opens LsnmgtDetailActivity after a role and authority check.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.AppServiceApi;
import app.api.ScoreMgtApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.DeptStore;
import app.data.LessonCache;
import app.data.ModuleAuthStore;
import app.data.PositionStore;
import app.data.StudentStore;
import app.data.TeacherCache;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DeptInfo;
import app.model.LessonEntry;
import app.model.PersonRecord;
import app.model.RoleInfo;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.DateTools;

/**
 * Acts as the callback for its own API requests, for toolbar actions and for tag-bar selections;
 * all screen state lives in the fields below and changes inside those callbacks.
 */
public class LsnmgtListNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {

    /**
     * Short class name used as the log tag, e.g. "a.b.LsnmgtListNewActivity" becomes
     * "LsnmgtListNewActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    /**
     * Rows backing the adapter: header objects (item_type 0) mixed with lesson objects (item_type
     * 1 to 3). loadLessonList replaces the whole list on each call, and the adapter reads this
     * field directly.
     */
    private List<JSONObject> items = new ArrayList<>();
    private AlleTextView noDataText;
    private PullToRefreshListView listView;
    private LsnmgtListNewActivity.LessonAdapter adapter;
    /**
     * When true, the next loadLessonList looks for the row whose date and lesson match lsnDate and
     * lesson, and opens it. The flag is then cleared so the jump happens at most once.
     */
    private boolean fromHome = false;
    /**
     * Whether the lesson cache held any entries at the last load; chooses between the two
     * empty-state messages.
     */
    private boolean hasData;
    /**
     * Authority value for the "web-lsnmgt" module; a value of "4" lets staff open lessons they do
     * not teach.
     */
    private String lsnAuth = "";
    private AutoDismissProgressDialog loadingDialog;
    private AccountData user;
    private String lesson;
    private String lsnDate;
    private JSONObject lessonObject;
    private TagListFragment tabFragment;
    /**
     * Current filter: 0 own lessons (the whole cache for non-staff), 1 by teacher, 2 by class, 3
     * by section. A cancelled dialog passes it back to the tag bar so the tab in effect is
     * selected again.
     */
    private int mode = 0;
    /**
     * Parallel to deptNames by index, so the clicked department position maps to its dept_id.
     */
    private final ArrayList<HashMap<String, Object>> deptList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> teacherList = new ArrayList<>();
    /**
     * Parallel arrays filled from the "bascls2" response: the grade dialog shows the names and
     * passes on the value at the clicked index.
     */
    private String[] gradeNames = new String[0];
    private String[] gradeValues = new String[0];
    private ArrayList<HashMap<String, Object>> classList = new ArrayList<>();
    /**
     * Section entries parallel to sectionNames; each map holds the section name under "sections"
     * and its integer order under "lesson".
     */
    private final ArrayList<HashMap<String, Object>> lessonList = new ArrayList<>();
    private String[] deptNames;
    private String[] sectionNames;
    private String teacherId;
    private String teacherName;
    private String classId;
    private String className;
    private String lessonId;
    private String sections;
    /**
     * Last "get_teasub_lsnsub" result, used in mode 0 when the filtered cache gives nothing.
     */
    private JSONArray cachedLessons = new JSONArray();

    /**
     * Keeps the classes whose id starts with the grade value, e.g. grade "3" keeps class "301" and
     * skips "201". classList is replaced so the index clicked in the class dialog maps back to the
     * same entry, and the names come back in the same order. An empty class id makes substring
     * throw.
     */
    private String[] loadClassNames(String gradeValue) {
        List<BaseClassInfo> classInfos = CourseCache.getInstance(this).getAll();
        ArrayList<HashMap<String, Object>> gradeClassList = new ArrayList<>();

        for (int i = 0; i < classInfos.size(); i++) {
            BaseClassInfo classInfo = classInfos.get(i);
            if (!gradeValue.equals(classInfo.getClassId().substring(0, 1))) continue;

            HashMap<String, Object> map = new HashMap<>();
            String classid = classInfo.getClassId();
            String classname = classInfo.getClassName();
            map.put("classid", classid);
            map.put("classname", classname);
            gradeClassList.add(map);
        }

        classList = gradeClassList;

        String[] classNames = new String[gradeClassList.size()];
        for (int i = 0; i < gradeClassList.size(); i++) {
            classNames[i] = String.valueOf(gradeClassList.get(i).get("classname"));
        }
        return classNames;
    }

    /**
     * Only an intent with a "bundle" extra whose fromHome is true gets its "object" JSON parsed
     * for the lesson and date to jump to. Any error is printed and swallowed, so fields not yet
     * set keep their old values.
     */
    private void readIntentExtras() {
        try {
            if (!getIntent().hasExtra("bundle")) return;

            Bundle bundle = getIntent().getBundleExtra("bundle");
            fromHome = bundle.getBoolean("fromHome", false);
            if (!fromHome) return;

            lessonObject = new JSONObject(bundle.getString("object"));
            lesson = lessonObject.getString("lesson");
            lsnDate = lessonObject.getString("lsn_date");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the loading dialog only if it exists and is still showing, so both the first lesson
     * result and onDestroy can call it.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds a list of quoted position ids for the roles in the given department, e.g. 'A1','B2',
     * and then drops the trailing comma to give 'A1','B2'. It asks TeacherCache for matching
     * teachers in the user's school. teacherList is reset and refilled so that its indices match
     * the returned names. With no matching role the key stays empty.
     */
    private String[] loadTeacherNames(String dept) {
        teacherList = new ArrayList<>();
        List<RoleInfo> roles = PositionStore.getInstance(this).getAll();
        StringBuilder posIds = new StringBuilder();

        for (int i = 0; i < roles.size(); i++) {
            RoleInfo roleInfo = roles.get(i);
            if (!roleInfo.getDeptId().equals(dept)) continue;
            posIds.append("'").append(roleInfo.getPosId()).append("',");
        }

        String key = posIds.toString();
        if (!key.equals("")) {
            key = key.substring(0, key.length() - 1);
        }

        List<PersonRecord> teachers = TeacherCache.getInstance(this).getSortedTeachersByKeys(key, user.getSchno());

        for (int i = 0; i < teachers.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            PersonRecord teacher = teachers.get(i);
            String teaid = String.valueOf(teacher.getTeaId());
            String teaname = teacher.getName();
            map.put("teaid", teaid);
            map.put("teaname", teaname);
            teacherList.add(map);
        }

        String[] teacherNames = new String[teacherList.size()];
        for (int i = 0; i < teacherList.size(); i++) {
            teacherNames[i] = String.valueOf(teacherList.get(i).get("teaname"));
        }

        return teacherNames;
    }

    /**
     * Fills deptNames and deptList from the enabled departments on the first call and returns the
     * cached array afterwards. The cache check needs a non-empty array, so an empty result is
     * fetched again on the next call.
     */
    private String[] loadDeptNames() {
        if (deptNames != null && deptNames.length > 0) return deptNames;

        List<DeptInfo> deptInfos = DeptStore.getInstance(this).getEnabled();
        deptNames = new String[deptInfos.size()];

        for (int i = 0; i < deptInfos.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            DeptInfo deptInfo = deptInfos.get(i);
            String deptId = deptInfo.getDeptId();
            String deptName = deptInfo.getName();
            deptNames[i] = deptName;
            map.put("dept_id", deptId);
            map.put("dept_name", deptName);
            deptList.add(map);
        }

        return deptNames;
    }

    /**
     * Returns the section names from the "lesson" response; before that response arrives it
     * returns an empty array, so the section dialog shows no items.
     */
    private String[] getSectionNames() {
        if (sectionNames != null && sectionNames.length > 0) return sectionNames;
        return new String[0];
    }

    /**
     * Resolved in initData: the child's record for "par" and the user's own record for "std". It
     * stays null for staff, and requestLessonData stops any non-staff request without it.
     */
    private StudentInfo student = null;
    /**
     * The request window starts at the current date string from DateTools and ends seven days
     * later; each pull-up moves both ends forward.
     */
    private String startDate = DateTools.currentTimestamp(8);
    private String endDate = DateTools.addDays(startDate, 7);
    /**
     * Counts handled "newLsnadm" responses; 0 marks the first response, which clears the cache and
     * closes the loading dialog.
     */
    private int pageCount = 0;

    /**
     * First step of the class filter: choosing a grade opens the class dialog for that grade's
     * value. Cancel puts the tag bar back on the current mode, since the tab change never took
     * effect.
     */
    private void showGradeDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.select_grade)
                .setItems(gradeNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showClassDialog(gradeValues[which]);
                            }

                        }
                )
                .setNegativeButton("取消", (dialog, which) -> tabFragment.setSelectedIndex(mode))
                .show();
    }

    /**
     * Second step of the teacher filter. loadTeacherNames refills teacherList as it builds the
     * items, so the clicked position indexes that same list. The choice sets teacher id and name,
     * switches to mode 1 and reloads.
     */
    private void showTeacherDialog(String dept) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.select_dept_person)
                .setItems(loadTeacherNames(dept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                dialog.dismiss();
                                teacherId = (String) teacherList.get(position).get("teaid");
                                teacherName = (String) teacherList.get(position).get("teaname");
                                mode = 1;
                                loadLessonList();

                            }

                        }
                )
                .setNegativeButton("取消", (dialog, which) -> tabFragment.setSelectedIndex(mode))
                .show();
    }

    /**
     * First step of the teacher filter: passes the dept_id at the clicked position on to the
     * teacher dialog.
     */
    private void showDeptDialog() {

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.select_dept)
                .setItems(loadDeptNames(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String dept = (String) deptList.get(which).get("dept_id");
                                showTeacherDialog(dept);
                            }

                        }
                )
                .setNegativeButton("取消", (dialog, which) -> tabFragment.setSelectedIndex(mode))
                .show();

    }

    /**
     * Last step of the section filter. The section's order number becomes lessonId for
     * LessonCache.filter, and its name fills the empty-state message.
     */
    private void showSectionDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.select_lsn)
                .setCancelable(false)
                .setItems(getSectionNames(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        // onSuccess stores this value as an autoboxed int, so the Integer cast
                        // matches.
                        int lessonNumber = (Integer) lessonList.get(position).get("lesson");
                        lessonId = String.valueOf(lessonNumber);
                        sections = String.valueOf(lessonList.get(position).get("sections"));
                        mode = 3;
                        loadLessonList();
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> tabFragment.setSelectedIndex(mode))
                .show();

    }

    /**
     * Order matters here. The account and intent extras are read first because everything else
     * uses them. The adapter exists before findViews attaches it. student is resolved before
     * setupTopTitle and requestLessonData need it. The requests go out last, since their callbacks
     * touch the views and adapter.
     */
    private void initData() {
        readIntentExtras();
        this.user = AccountRepository.getInstance(this).getAccount();
        adapter = new LessonAdapter(this);

        // Loading dialog shown until the first lesson result arrives, when handleLsnadmResult
        // dismisses it.
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        if (user.getRole().equals("par")) {
            student = StudentStore.getInstance(this).findByIdText(user.getParStdid());
        } else if (user.getRole().equals("std")) {
            student = StudentStore.getInstance(this).findByIdText(user.getUserid());
        }

        findViews();
        loadLsnAuth();
        setupTopTitle();
        setListeners();

        // Only the "sch" role gets the mode tag bar and the class-type request; other roles stay
        // in mode 0.
        if (user.getRole().equals("sch")) {
            setupModelTab();
            tabFragment.setAllowReselect(true);
        }

        if (user.getRole().equals("sch")) {
            requestClassTypes();
        }
        // Each response is handled in onSuccess under its API name: "newLsnadm", "bascls2" and
        // "lesson".
        requestLessonData(startDate, endDate);
        requestGradeList();
        requestSectionList();
    }

    /**
     * Reads the module authority once at start; openLessonDetail checks it.
     */
    private void loadLsnAuth() {
        ModuleAuthStore moduleAuthStore = ModuleAuthStore.getInstance(this);
        lsnAuth = moduleAuthStore.getAuth("web-lsnmgt");
        AppLog.log(logTag, "lsnAuth = " + lsnAuth);
    }

    private void findViews() {
        noDataText = findViewById(R.id.noData);
        listView = findViewById(R.id.pull_refresh_list);
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds items from the cache for the current mode. A header row is inserted whenever
     * lsn_date differs from the previous entry, so entries must arrive in date order to get one
     * header per date. The method then updates the empty-state text and runs any pending jump from
     * the home screen.
     */
    private void loadLessonList() {
        JSONArray arrays = new JSONArray();
        hasData = LessonCache.getInstance(this).getAll().size() > 0;

        // In mode 0, staff see the lessons filtered by their own user id as teacher, and other
        // roles see the whole cache. An empty result falls back to the class-type lessons.
        if (mode == 0) {
            List<LessonEntry> results = user.getRole().equals("sch") ?
                    LessonCache.getInstance(this).filter(user.getUserid(), "", "") :
                    LessonCache.getInstance(this).getAll();
            arrays = LessonCache.getInstance(this).toJsonArray(results);
            if (arrays.length() < 1 && cachedLessons.length() > 0) {
                arrays = cachedLessons;
            }
        } else if (mode == 1) {
            List<LessonEntry> results = LessonCache.getInstance(this).filter(teacherId, "", "");
            arrays = LessonCache.getInstance(this).toJsonArray(results);
        } else if (mode == 2) {
            List<LessonEntry> results = LessonCache.getInstance(this).filter("", classId, "");
            arrays = LessonCache.getInstance(this).toJsonArray(results);
        } else if (mode == 3) {
            List<LessonEntry> results = LessonCache.getInstance(this).filter("", "", lessonId);
            arrays = LessonCache.getInstance(this).toJsonArray(results);
        }

        items = new ArrayList<>();
        String key = "";
        try {
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject object = arrays.getJSONObject(i);

                // Missing fields get defaults: no lsn_date gives "", no tealist gives an empty
                // array, a null teasub_groups gives 0, and no chklib gives "".
                String lsn_date = object.has("lsn_date") ? object.getString("lsn_date") : "";
                JSONArray teaList = object.has("tealist") ? object.getJSONArray("tealist") : new JSONArray();
                int aclList = object.isNull("teasub_groups") ? 0 : object.getInt("teasub_groups");
                String chklib = object.has("chklib") ? object.getString("chklib") : "";

                // Example: entries dated A, A, B become header A, entry, entry, header B, entry.
                if (!lsn_date.equals(key)) {
                    JSONObject group = new JSONObject();

                    group.put("lsn_date", lsn_date);
                    group.put("lesson", "");
                    group.put("item_type", 0);
                    items.add(group);
                    key = lsn_date;
                }

                // teaid starts from the entry's own value (0 when optInt finds none). The teacher
                // names are joined with commas, so "Wang" and "Lin" become "Wang,Lin". In mode 0,
                // if the user appears in tealist, teaid becomes the user's id, which lets
                // openLessonDetail's ownership check pass.
                int teaid = object.optInt("teaid");
                String teaStr = "";

                for (int j = 0; j < teaList.length(); j++) {
                    JSONObject tea = teaList.getJSONObject(j);
                    String tn = tea.has("teaname") ? tea.getString("teaname") : "";
                    int ti = tea.has("teaid") ? tea.getInt("teaid") : 0;

                    if (mode == 0 && String.valueOf(ti).equals(user.getUserid())) {
                        teaid = ti;
                    }

                    if (teaStr.equals("")) {
                        teaStr = tn;
                    } else {
                        teaStr = teaStr.concat(",").concat(tn);
                    }
                }

                // In mode 0, a teaid still at 0 falls back to the first listed teacher.
                if (mode == 0 && teaid == 0 && teaList.length() > 0) {
                    JSONObject tea = teaList.getJSONObject(0);
                    teaid = tea.has("teaid") ? tea.getInt("teaid") : 0;
                }

                // Writes the derived fields into the JSON object itself. getJSONObject returns the
                // object stored in the array, so in the mode 0 fallback the objects inside
                // cachedLessons change too.
                object.put("teaid", teaid);
                object.put("teaStr", teaStr);
                object.put("teasub_groups", aclList);

                // chklib "10" gives row type 1, and "20" gives type 2 (the after-school layout).
                // Any other value gives type 3. Type 3 blanks its date and lesson, copies
                // classname, subject and teaname into the fields the adapter and detail screen
                // read, and sets chklib to "30". A missing classname or teaname throws, which ends
                // the loop and keeps the rows built so far.
                if (chklib.equals("10"))
                    object.put("item_type", 1);
                else if (chklib.equals("20"))
                    object.put("item_type", 2);
                else {
                    object.put("item_type", 3);
                    object.put("lsn_date", "");
                    object.put("lesson", "");
                    object.put("clsname", object.get("classname"));
                    String subname = object.optString("scname");
                    if (subname.isEmpty()) subname = object.optString("lcname");
                    object.put("subname", subname);
                    object.put("teaStr", object.get("teaname"));
                    object.put("chklib", "30");
                }

                items.add(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Required after items is replaced, because the adapter reads the field on each call.
        adapter.notifyDataSetChanged();
        // hasData tells apart "the cache has lessons but none match this filter" and "the cache is
        // empty". The first gets a message with the date range and the chosen teacher, class or
        // section name. The range runs from the current date to endDate, so after pull-ups it
        // spans several weeks.
        if (items.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);

            if (hasData) {
                String text = mode == 0 ? String.format("「%s~%s區間\n暫無個人課表資料」",
                        DateTools.formatWithPattern(DateTools.currentTimestamp(8), false, "7"),
                        DateTools.formatWithPattern(endDate, false, "7")) : mode == 1 ? String.format("「%s~%s區間\n暫無%s課表資料」",
                        DateTools.formatWithPattern(DateTools.currentTimestamp(8), false, "7"),
                        DateTools.formatWithPattern(endDate, false, "7"), teacherName) : mode == 2 ? String.format("「%s~%s區間\n暫無%s課表資料」",
                        DateTools.formatWithPattern(DateTools.currentTimestamp(8), false, "7"),
                        DateTools.formatWithPattern(endDate, false, "7"), className) : mode == 3 ? String.format("「%s~%s區間\n暫無%s課表資料」",
                        DateTools.formatWithPattern(DateTools.currentTimestamp(8), false, "7"),
                        DateTools.formatWithPattern(endDate, false, "7"), sections) : "暫無課表資料";
                noDataText.setText(text);
            } else {
                noDataText.setText("「學校尚未產生週課表\n待學校完成週課表設定後即可正常呈現」");
            }
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // The flag is cleared before the search, so the jump is tried only once even when no row
        // matches. Rows are matched on both lsn_date and lesson strings.
        if (fromHome) {
            fromHome = false;
            try {
                for (int i = 0; i < items.size(); i++) {
                    JSONObject object = items.get(i);
                    String date = object.has("lsn_date") ? object.getString("lsn_date") : "";
                    String itemLesson = object.has("lesson") ? object.getString("lesson") : "";


                    if (lsnDate.equals(date) && itemLesson.equals(lesson)) {
                        openLessonDetail(i);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Header rows are ignored. Staff may open a row only with authority "4" or when the row's
     * teaid equals their user id; otherwise a toast is shown. getString turns the stored int into
     * text, so 1234 compares as "1234". Other roles always pass, and the row's JSON goes to the
     * detail screen as the "data" extra.
     */
    private void openLessonDetail(int position) throws JSONException {
        JSONObject object = items.get(position);
        AppLog.log(logTag, "object = " + object);

        if (object.optInt("item_type") == 0) return;

        if (user.getRole().equals("sch") &&
                !lsnAuth.equals("4") &&
                !user.getUserid().equals(object.getString("teaid"))) {
            Toast.makeText(this, "本功能開放對象：教學課表之管理權、任課老師，謝謝", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, LsnmgtDetailActivity.class);
        intent.putExtra("data", object.toString());
        startActivity(intent);
    }

    /**
     * Only pull-up is active, set by PULL_FROM_END below, and each pull moves the window forward.
     * Example: the start window is day 0 to day 7. The first pull requests day 8 to day 14, and
     * the second requests day 15 to day 21.
     */
    private void setListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // load the following week after the current range
                startDate = DateTools.addDays(endDate, 1);
                endDate = DateTools.addDays(endDate, 7);

                requestLessonData(startDate, endDate);

                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

        });

        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // the list's header row shifts positions by one
                    openLessonDetail(position - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.log(logTag, "position = " + position);
            }

        });
    }

    /**
     * Asks for the term's sections; the reply arrives in onSuccess as "lesson" and fills the
     * section dialog. The school number is sent as dbschema.
     */
    protected void requestSectionList() {
        JSONObject para = new JSONObject();
        try {
            para.put("seyear", user.getSeyear());
            para.put("sesem", user.getSesem());
            para.put("dbschema", user.getSchno());
            new ScoreMgtApi(this).getLesson(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The parameters shadow the fields, and the pull-up handler passes the fields it has just
     * advanced. A non-staff user without a student record gets an error dialog that closes the
     * screen, and no request is sent. A parent queries as "std" with the child's class number and
     * id number. The reply is handled as "newLsnadm".
     */
    protected void requestLessonData(String startDate, String endDate) {

        JSONObject para = new JSONObject();
        try {
            para.put("schno", user.getSchno());
            para.put("role", user.getRole());
            para.put("seyear", user.getSeyear());
            para.put("sesem", user.getSesem());
            para.put("start_date", startDate);
            para.put("end_date", endDate);
            if (!user.getRole().equals("sch")) {
                if (student == null) {
                    new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("找不到學生資料")
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }
                            ).show();
                    return;
                }

                if (user.getRole().equals("par")) {
                    para.put("role", "std");
                    para.put("clsno", student.getGrade() + student.getClassNo());
                    para.put("idno", student.getIdno());
                } else if (user.getRole().equals("std")) {
                    para.put("clsno", student.getGrade() + student.getClassNo());
                    para.put("idno", student.getIdno());
                }
            }
            new ScoreMgtApi(this).newLsnadm(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Staff-only request whose "get_teasub_lsnsub" reply becomes the mode 0 fallback list.
     */
    protected void requestClassTypes() {
        JSONObject para = new JSONObject();
        try {
            para.put("seyear", user.getSeyear());
            para.put("sesem", user.getSesem());
            para.put("school_type", user.getSchoolType());
            para.put("show_classtype", "1");
            para.put("teaname", user.getName());
            new ScoreMgtApi(this).getTeasubLsnsub(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first response clears LessonCache, turns off pulling when staff get no rows, and closes
     * the loading dialog. Later responses are pull-up pages, parsed into the cache on top of what
     * is already there. Every response stops the refresh spinner and reloads the list.
     */
    private void handleLsnadmResult(JSONArray results) {
        listView.onRefreshComplete();
        if (pageCount == 0) {
            LessonCache.getInstance(this).clear();
            if (results.length() < 1 && user.getRole().equals("sch"))
                listView.setMode(PullToRefreshBase.Mode.DISABLED);
            dismissLoading();
        }

        LessonCache.getInstance(this).parseLessons(results, user.getRole());
        loadLessonList();
        pageCount++;
    }

    /**
     * Stores the fallback lessons and reloads. If this reply arrives before any lesson result
     * during a jump from home, the jump is held back for this reload and the flag is restored
     * afterwards. The jump then runs against the real lesson data.
     */
    private void handleTeasubResult(JSONArray results) {
        cachedLessons = results;
        boolean deferJump = fromHome && pageCount == 0;
        if (deferJump) fromHome = false;
        loadLessonList();
        if (deferJump) fromHome = true;
    }

    /**
     * Both branches make a new tag fragment starting at index 0, so tabFragment always refers to
     * the attached one. commitAllowingStateLoss lets the commit go through even after the
     * activity's state is saved.
     */
    private void setupModelTab() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltabLayout);
        if (fragment == null) {

            tabFragment = TagListFragment.newInstance(buildTabTags(), 0);
            ft.add(R.id.modeltabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            tabFragment = TagListFragment.newInstance(buildTabTags(), 0);
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The title depends on the role: staff and students show their own name, and parents show the
     * child's name looked up again by id. A parent without a student record returns early, and no
     * toolbar fragment is added.
     */
    private void setupTopTitle() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String title = "課表";
        if (this.user.getRole().equals("sch")) {
            title = String.format("%s %s", this.user.getName(), getString(R.string.lsn_title));

        } else if (this.user.getRole().equals("std")) {
            title = String.format("%s %s", this.user.getName(), "學生課表");
        } else if (this.user.getRole().equals("par")) {
            if (this.student == null) return;
            student = StudentStore.getInstance(this).findByIdText(this.user.getParStdid());
            title = String.format("%s %s", this.student.getName(), "學生課表");
        }
        if (fragment == null) {

            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Makes one {"tagName": name} object per entry of the resource array, in order. Tab indices 0
     * to 3 must match the cases in onTagSelected.
     */
    private JSONArray buildTabTags() {
        JSONArray tagList = new JSONArray();
        String[] modelArray2 = this.getResources().getStringArray(R.array.lsn_array2);
        for (int i = 0; i < modelArray2.length; i++) {
            JSONObject object = new JSONObject();
            String tagName = modelArray2[i];
            try {
                object.put("tagName", tagName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagList.put(object);
        }
        return tagList;
    }

    /**
     * Asks for the grade list; the reply arrives as "bascls2" and fills the grade dialog arrays.
     */
    private void requestGradeList() {
        JSONObject para = new JSONObject();

        try {
            para.put("seyear", user.getSeyear());
            para.put("sesem", user.getSesem());
            new AppServiceApi(this).getBascls2(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the class filter: stores the chosen class id and name for mode 2. The name is
     * used in the empty-state message.
     */
    private void showClassDialog(String gradeNo) {

        new AlertDialog.Builder(this)
                .setTitle(R.string.select_class)
                .setCancelable(false)
                .setItems(loadClassNames(gradeNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        classId = String.valueOf(classList.get(which).get("classid"));
                        className = String.valueOf(classList.get(which).get("classname"));
                        mode = 2;
                        loadLessonList();
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> tabFragment.setSelectedIndex(mode))
                .show();
    }

    /**
     * Finishes the screen. The back key and onReset2 both go through here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Tab 0 switches to mode 0 and reloads at once. The other tabs open dialog chains that change
     * mode only when an item is chosen.
     */
    @Override
    public void onTagSelected(int index) {
        if (index == 0) {

            mode = index;
            loadLessonList();
        } else if (index == 1) {
            showDeptDialog();
        } else if (index == 2) {
            showGradeDialog();
        } else if (index == 3) {
            showSectionDialog();
        }

    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // A failed call ends any pull refresh and makes the no-data text visible. It does not
        // change the text or clear the list.
        listView.onRefreshComplete();
        noDataText.setVisibility(View.VISIBLE);
    }

    /**
     * session is needed before initData, because every request reads its URL base and access
     * token. The layout must be set before findViews looks up the list and text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_lsnmgt_new);
        initData();
    }

    /**
     * Closes a loading dialog that may still be showing, so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }

    /**
     * A first back press (repeat count 0) finishes through onCancel; repeats from a held key go to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Routes each result by API name and ignores unknown names. A missing required field throws
     * JSONException out of this method.
     */
    @Override
    public void onSuccess(JSONArray results, String apiName, JSONObject para) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + results);

        switch (apiName) {
            case "newLsnadm":
                handleLsnadmResult(results);
                break;
            case "get_teasub_lsnsub":
                handleTeasubResult(results);
                break;
            case "bascls2":
                // Both grade arrays are replaced as a whole and sized to the response, which keeps
                // names and values aligned by index.
                gradeNames = new String[results.length()];
                gradeValues = new String[results.length()];
                for (int i = 0; i < results.length(); i++) {
                    JSONObject object = results.getJSONObject(i);
                    String yearname = object.getString("yearname");
                    String year = object.optString("year");
                    gradeNames[i] = yearname;
                    gradeValues[i] = year;
                }
                break;

            case "lesson":
                // Each entry gives a section name and its "absorder" order number. getInt throws
                // if that number is missing.
                sectionNames = new String[results.length()];
                for (int i = 0; i < results.length(); i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    JSONObject object = results.getJSONObject(i);
                    String sectionname = object.getString("name");
                    int lessonNumber = object.getInt("absorder");
                    sectionNames[i] = sectionname;
                    map.put("sections", sectionname);
                    map.put("lesson", lessonNumber);
                    lessonList.add(map);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws items by item_type with four view types, so ListView reuses a recycled view only
     * within the same type. getView relies on this when it casts the view's tag to a holder.
     */
    public class LessonAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public LessonAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Clicks never use getItem or getItemId; the click handler reads items by position
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A row without item_type is drawn as type 1.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject object = items.get(position);
                return object.has("item_type") ? object.getInt("item_type") : 1;
            } catch (JSONException e) {
                e.printStackTrace();
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildViewHolder childHolder;
            GroupViewHolder groupHolder;
            int viewType = getItemViewType(position);
            JSONObject object = items.get(position);
            // Header row: the date text is "今天" when lsn_date equals the current date string, and
            // otherwise the DateTools-formatted date. The weekday goes beside it.
            if (viewType == 0) {
                if (convertView == null) {
                    groupHolder = new GroupViewHolder();
                    convertView = inflater.inflate(R.layout.models_lsnmgt2_group_item, parent, false);
                    groupHolder.dateText = convertView.findViewById(R.id.dateText);
                    groupHolder.weekText = convertView.findViewById(R.id.weekText);
                    convertView.setTag(groupHolder);
                } else {
                    groupHolder = (GroupViewHolder) convertView.getTag();
                }

                try {
                    String lsn_date = object.has("lsn_date") ? object.getString("lsn_date") : "";

                    String date = DateTools.formatWithPattern(lsn_date, false, "3");
                    String week = DateTools.wrapWeekday(lsn_date, "星期", "");
                    String compareDate = lsn_date.equals(DateTools.currentTimestamp(8)) ? "今天" : date;
                    groupHolder.dateText.setText(compareDate);
                    groupHolder.weekText.setText(week);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (viewType == 1 || viewType == 2) {
                if (convertView == null) {
                    childHolder = new ChildViewHolder();

                    if (viewType == 1) {
                        convertView = inflater.inflate(R.layout.models_lsnmgt2_child_item, parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.models_lsnmgt2_child_item_after_sch, parent, false);
                    }
                    childHolder.layout = convertView.findViewById(R.id.layout);
                    childHolder.lsnIndexText = convertView.findViewById(R.id.lsnIndexText);
                    childHolder.clsText = convertView.findViewById(R.id.clsText);
                    childHolder.lsnNameText = convertView.findViewById(R.id.lsnNameText);
                    childHolder.roomText = convertView.findViewById(R.id.roomText);
                    childHolder.teaText = convertView.findViewById(R.id.teaText);
                    childHolder.timeText = convertView.findViewById(R.id.timeText);
                    convertView.setTag(childHolder);
                } else {
                    childHolder = (ChildViewHolder) convertView.getTag();
                }
                try {
                    // A row without chklib counts as "10". For "20", the time text shows the start
                    // and end times formatted and joined as "start-end", and the subject name is
                    // left blank. Other rows hide the time text and show the subject.
                    String chklib = object.has("chklib") ? object.getString("chklib") : "10";
                    String lsn_name = object.has("lesson_desc") ? object.getString("lesson_desc") : "";
                    String class_name = object.has("clsname") ? object.getString("clsname") : "";
                    String lsnname = object.has("subname") ? object.getString("subname") : "";
                    String room_desc = object.has("room_desc") ? object.getString("room_desc") : "";
                    String teacher_name = object.has("teaStr") ? object.getString("teaStr") : "";
                    // after-school entries show their time range instead of a subject name
                    String displayName = "";


                    if (chklib.equals("20")) {
                        String st = object.has("stime") ? object.getString("stime") : "";
                        String et = object.has("etime") ? object.getString("etime") : "";

                        String time = String.format("%s-%s", DateTools.formatTime(st), DateTools.formatTime(et));
                        childHolder.timeText.setVisibility(View.VISIBLE);
                        childHolder.timeText.setText(time);
                    } else {
                        childHolder.timeText.setVisibility(View.GONE);
                        displayName = lsnname;
                    }
                    childHolder.lsnIndexText.setText(lsn_name);
                    childHolder.clsText.setText(class_name);
                    childHolder.lsnNameText.setText(displayName);
                    childHolder.roomText.setText(room_desc);
                    childHolder.teaText.setText(teacher_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (convertView == null) {
                    childHolder = new ChildViewHolder();
                    convertView = inflater.inflate(R.layout.models_lsnmgt2_child_item_lsnsub, parent, false);

                    childHolder.layout = convertView.findViewById(R.id.layout);
                    childHolder.lsnIndexText = convertView.findViewById(R.id.lsnIndexText);
                    childHolder.clsText = convertView.findViewById(R.id.clsText);
                    childHolder.lsnNameText = convertView.findViewById(R.id.lsnNameText);
                    childHolder.roomText = convertView.findViewById(R.id.roomText);
                    childHolder.teaText = convertView.findViewById(R.id.teaText);
                    childHolder.timeText = convertView.findViewById(R.id.timeText);
                    convertView.setTag(childHolder);
                } else {
                    childHolder = (ChildViewHolder) convertView.getTag();
                }
                try {
                    String class_name = object.has("classname") ? object.getString("classname") : "";
                    String sub_name = object.optString("scname");
                    if (sub_name.isEmpty()) {
                        sub_name = object.optString("lcname");
                    }
                    String room_desc = object.has("room_desc") ? object.getString("room_desc") : "";
                    String teacher_name = object.has("teaname") ? object.getString("teaname") : "";
                    childHolder.clsText.setText(class_name);
                    childHolder.lsnNameText.setText(sub_name);
                    childHolder.roomText.setText(room_desc);
                    childHolder.teaText.setText(teacher_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return convertView;

        }

        /**
         * Holds the two header texts, so recycled header views skip the findViewById lookups.
         */
        class GroupViewHolder {
            AlleTextView dateText;
            AlleTextView weekText;
        }

        /**
         * Shared by all three lesson row layouts, which each provide these same view ids.
         */
        class ChildViewHolder {
            ConstraintLayout layout;
            AlleTextView lsnIndexText;
            AlleTextView clsText;
            AlleTextView lsnNameText;
            AlleTextView roomText;
            AlleTextView teaText;
            AlleTextView timeText;
        }

    }
}
