/*
 * Shows a school schedule as a list of date-range header rows with event rows under them, and
 * copies the events the user checks into a Google calendar on the device. A date from the date bar
 * reaches loadSchedule, which grows a cached whole-month range (semesterStart to semesterEnd) and
 * requests it. onSuccess sends the "scadat" reply to loadSemesterHeaders and the "searchDailymgt"
 * reply to loadSearchResults; both fill displayList. renderList then filters displayList by
 * deptFilter into filteredList and builds a new adapter. Batch add runs in this order: checked
 * rows go into pendingEvents, then startAccountPicker, onActivityResult, queryCalendars and
 * addEventsToCalendar.
 */
package tw.com.gartavan.app.scss12.schapp.models.dailymgt;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.AccountPicker;
import app.api.ScheduleApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.model.AccountData;
import app.model.DeptInfo;
import app.util.DateTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class DailymgtNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {

    /**
     * The shared app session; the request methods read the server URL base and access token from
     * it.
     */
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Simple class name used as the log tag, e.g. "DailymgtNewActivity" for this class.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Each request replaces this dialog, and renderList dismisses whichever one was shown last.
     */
    private ProgressDialog progressDialog;
    private LinearLayout officeLayout, addCalendarLayout;
    private RelativeLayout searchLayout;

    private AlleTextView officeText, addCalendarText, cancelCalendarText, searchImg;
    private ImageView addCalendarImg;
    private RecyclerView recyclerView;
    private EditText searchEdit;

    private List<JSONObject> displayList;   // 全部資料（含標題和內容）
    /**
     * What the adapter shows: a filtered copy of displayList, or displayList itself when no
     * department is selected.
     */
    private List<JSONObject> filteredList;
    /**
     * currentDate is a yyyyMMdd string and picks the header renderList scrolls to; accountName and
     * accountType come back from the account picker.
     */
    private String currentDate,accountName,accountType;
    /**
     * Set by the calendar choice dialog in queryCalendars and read by addEventsToCalendar for
     * every event it inserts.
     */
    private Integer calendarId;
    /**
     * searchMode is switched by onConfirm and onCancel; addingMode makes the adapter show
     * checkboxes and changes what a row tap does.
     */
    private boolean searchMode = false, addingMode = false;
    /**
     * semesterStart and semesterEnd are the yyyyMMdd bounds already requested, and empty strings
     * mean nothing is loaded yet. deptFilter "0" shows every department; any other value is
     * matched against a row's dept_id string.
     */
    private String semesterStart = "", semesterEnd = "", deptFilter = "0";

    /**
     * Index 0 is the "all departments" entry, and index i+1 is the i-th enabled department from
     * DeptStore.
     */
    private String[] deptNames;
    /**
     * The colour for a department is picked by its numeric dept_id; an id outside this array
     * shows black.
     */
    private final String[] colors = {
            "#24BB9D", "#8186E2", "#8BA6C0", "#D1475C", "#3493D8", "#FFCA28", "#82EEE0",
            "#CCCCFF","#89B1B1", "#78ADD8", "#EA95BB", "#9BB957", "#CB8D94", "#C9B16B", "#768ECD", "#FD7C6A",
            "#9F95DB","#FFBB2F", "#CC66FF", "#527CD3", "#688505", "#AF60FF", "#FD7C6A", "#666699", "#4B7272",
            "#E270A4","#637832", "#81613D", "#2D5A88", "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"
    };


    /**
     * Rows checked in add mode, keyed by their adapter position as a string. It is cleared
     * whenever renderList rebuilds the list and when add mode starts.
     */
    private JSONObject  pendingEvents = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData needs the inflated layout, because it binds views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dailymgt_new);
        initData();
    }

    /**
     * Builds displayList from the "scadat" reply. Header rows come from extra.sem_week, and each
     * data row is appended under the header whose min_date to max_date range holds its
     * scheduledate. Gap headers cover the loaded days that fall outside the listed semesters, so
     * every loaded date has a header.
     */
    private void loadSemesterHeaders(JSONArray data, JSONObject extra) {
        if (data == null) {
            return;
        }
        displayList = new ArrayList<>();
        List<JSONObject> header = new ArrayList<>();
        try {
            JSONObject sem_week = extra.optJSONObject("sem_week");
            if (sem_week == null || sem_week.length() == 0) {
                // When sem_week is null, the names() call below throws a NullPointerException. The
                // catch absorbs it, and renderList then shows the empty displayList.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("貴校尚未完成標準行事曆設定，請先至校務系統之標準行事曆完成學期週次設定")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
            // JSONObject.names() returns null for an empty object, so the loop then runs zero
            // times.
            JSONArray nameArray = (sem_week.names() == null) ? new JSONArray() : sem_week.names();
            for (int g = 0; g < nameArray.length(); g++) {
                JSONObject groupObj = sem_week.getJSONObject(nameArray.getString(g));
                JSONArray weekArray = groupObj.getJSONArray("week_list");
                String semester = groupObj.has("sem_start") ? groupObj.getString("sem_start") : "";
                String semesters = groupObj.has("sem_end") ? groupObj.getString("sem_end") : "";
                // Leading gap before the first semester. For example, with semesterStart 20240801
                // and sem_start 20240830, this adds a header for 20240801 to 20240829.
                if ((g == 0) && (!semester.equals(semesterStart))) {
                    JSONObject header1 = new JSONObject();
                    header1.put("max_date", DateTools.addDays(semester, -1));
                    header1.put("min_date", semesterStart);
                    header1.put("header", true);
                    header.add(header1);
                }else if(g != 0) {
                    JSONObject prevObj = sem_week.getJSONObject(nameArray.getString(g - 1));
                    String prevSemesters = prevObj.has("sem_end") ? prevObj.getString("sem_end") : "";
                    JSONObject header1 = new JSONObject();
                    header1.put("max_date", DateTools.addDays(semester, -1));
                    header1.put("min_date", DateTools.addDays(prevSemesters, 1));
                    header1.put("header", true);
                    header.add(header1);
                }
                // Each week_list entry becomes a header carrying weekno and the group key as
                // "semester". The adapter shows these two values as the sub-header.
                for (int i = 0; i < weekArray.length(); i++) {
                    JSONObject weekObj = weekArray.getJSONObject(i);
                    String max_date = weekObj.has("max_date") ? weekObj.getString("max_date") : "";
                    String min_date = weekObj.has("min_date") ? weekObj.getString("min_date") : "";
                    String weekno = weekObj.has("weekno") ? weekObj.getString("weekno") : "";
                    JSONObject header2 = new JSONObject();
                    header2.put("max_date", max_date);
                    header2.put("min_date", min_date);
                    header2.put("weekno", weekno);
                    header2.put("semester", nameArray.getString(g));
                    header2.put("header", true);
                    header.add(header2);
                }
                // Trailing gap after the last semester, from the day after its sem_end up to
                // semesterEnd.
                if ((g == nameArray.length() - 1) && !(semesters.equals(semesterEnd))) {
                    JSONObject header3 = new JSONObject();
                    header3.put("max_date",  semesterEnd);
                    header3.put("min_date", DateTools.addDays(semesters, 1));
                    header3.put("header", true);
                    header.add(header3);
                }
            }
            AppLog.d(tag, "header = " + header);
            // A single merge pass, with i shared across all headers. Rows must arrive sorted by
            // scheduledate, like the headers. When a row does not fit the current header, the walk
            // moves on to the next header with that same row.
            int i = 0;
            for (int s = 0; s < header.size(); s++) {
                JSONObject item = header.get(s);
                displayList.add(item);
                // 將日期落在此標題區間內的資料接在標題之後
                String max = item.has("max_date") ? item.getString("max_date") : "";
                String min = item.has("min_date") ? item.getString("min_date") : "";
                while (i < data.length()) {
                    JSONObject row = data.getJSONObject(i);
                    String scheduledate = row.has("scheduledate") ? row.getString("scheduledate") : "";
                    // yyyyMMdd strings are compared as integers. For example, 20240905 falls
                    // within 20240902 to 20240908.
                    if ((Integer.parseInt(scheduledate) >= Integer.parseInt(min) && (Integer.parseInt(scheduledate) <= (Integer.parseInt(max))))) {
                        displayList.add(row);
                        i++;
                    } else {
                        break;
                    }
                }
            }
            AppLog.d(tag, "data = " + displayList);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // Scrolls to the header whose range contains currentDate.
        renderList(true);
    }

    /**
     * Builds displayList from search results. It adds a one-week header each time a row's week
     * start differs from the previous row's, so consecutive rows in the same week share one
     * header.
     */
    private void loadSearchResults(JSONArray data) {
        displayList = new ArrayList<>();
        String prevWeekStart = "";
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                // Missing fields default to "0". The header check below uses this to leave out the
                // semester and week labels.
                String scheduledate = item.has("scheduledate") ? item.getString("scheduledate") : "0";
                String weekno = item.has("weekno") ? item.getString("weekno") : "0";
                String seyear = item.has("seyear") ? item.getString("seyear") : "0";
                String sesem = item.has("sesem") ? item.getString("sesem") : "0";
                // 以該筆資料所在週的第一天作為分組標題
                int weekday = DateTools.weekdayIndex(scheduledate);
                // The week start is the date minus its weekday index. If weekdayIndex returned 2
                // for 20240904, the week start would be 20240902 and the header would span
                // 20240902 to 20240908.
                String weekStart = DateTools.addDays(scheduledate, -weekday);
                if (!weekStart.equals(prevWeekStart)) {
                    prevWeekStart = weekStart;
                    JSONObject header = new JSONObject();
                    header.put("max_date", DateTools.addDays(weekStart, 6));
                    header.put("min_date", weekStart);
                    header.put("header", true);
                    // The "search" flag makes the adapter format this header's dates with its
                    // search pattern.
                    header.put("search", true);
                    if (!seyear.equals("0") && !sesem.equals("0") && !weekno.equals("0")) {
                        // Joined as seyear_sesem, the same underscore form that the adapter turns
                        // into "seyear(sesem)".
                        header.put("semester", seyear + "_" + sesem);
                        header.put("weekno", weekno);
                    }
                    displayList.add(header);
                }
                displayList.add(item);
            } catch (Exception e) {
                // A row that fails is skipped, and the loop goes on with the next row.
                e.printStackTrace();
            }
        }
        AppLog.d(tag, "data = " + displayList);
        renderList(true);
    }

    private void showDatePicker() {
        // Adds the date bar the first time, or replaces it on later calls. In both cases it starts
        // at today's yyyyMMdd date. The activity is passed in, and its onKeyInput callback loads
        // the chosen date.
        var fm = getSupportFragmentManager();
        var fragmentTransaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modelDatePickerLayout) == null) {
            fragmentTransaction.add(R.id.modelDatePickerLayout, new DateBarFragment(this, DateTools.currentTimestamp(8), "#4a92eb", "1", true));
            // commitAllowingStateLoss commits even after the activity state has been saved,
            // instead of throwing.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modelDatePickerLayout, new DateBarFragment(this, DateTools.currentTimestamp(8), "#4a92eb", "1", true));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Must run before setListeners and renderList, which use these fields.
     */
    private void bindViews() {
        officeLayout = findViewById(R.id.office_layout);
        officeText = findViewById(R.id.office_text);
        recyclerView = findViewById(R.id.recyclerView);
        addCalendarLayout = findViewById(R.id.addCalendar_layout);
        addCalendarText = findViewById(R.id.addCalendar_text);
        addCalendarImg = findViewById(R.id.addCalendar_img);
        addCalendarText = findViewById(R.id.addCalendar_text);
        cancelCalendarText = findViewById(R.id.cancelCalendar_text);
        searchEdit = findViewById(R.id.searchEdit);
        searchImg = findViewById(R.id.searchImg);
        searchLayout = findViewById(R.id.searchRelative);
    }

    private void setListeners() {
        officeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoiceDialog("請選擇處室", deptNames);
            }
        });
        // Two-tap flow. The first tap enters add mode, clears any selection and redraws rows with
        // checkboxes. The second tap needs at least one checked row and then asks for a Google
        // account.
        addCalendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!addingMode) {
                    pendingEvents = new JSONObject();
                    addingMode = true;
                    addCalendarImg.setVisibility(View.VISIBLE);
                    addCalendarText.setText("加入行事曆");
                    addCalendarLayout.setBackgroundResource(R.drawable.pub_btn_green3);
                    cancelCalendarText.setVisibility(View.VISIBLE);
                    renderList(false);

                }else {
                    // names() is null when pendingEvents is empty, which means nothing is checked.
                    if (pendingEvents.names() == null){
                        Toast.makeText(DailymgtNewActivity.this, "請選擇欲加入之行事曆", Toast.LENGTH_SHORT).show();
                        return;
                    }
                   startAccountPicker();
                    AppLog.d(tag , "sync_calendarList = " + pendingEvents);
                }
            }
        });

        cancelCalendarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves add mode. renderList(false) redraws without checkboxes and also clears
                // pendingEvents.
                addingMode = false;
                cancelCalendarText.setVisibility(View.GONE);
                addCalendarImg.setVisibility(View.GONE);
                addCalendarText.setText("批次加入行事曆");
                addCalendarLayout.setBackgroundResource(R.drawable.pub_btn_orange_2);
                renderList(false);
            }
        });
        searchImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty keyword sends no request.
                if(!searchEdit.getText().toString().equals(""))
                    searchSchedule(searchEdit.getText().toString());
            }
        });
    }

    private void showTopBar(String title, int type) {
        // Same add-or-replace pattern as showDatePicker; the toolbar fragment is recreated with
        // the given title and type.
        try {
            var fm = getSupportFragmentManager();
            var fragmentTransaction = fm.beginTransaction();
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, type));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, type));
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"date":[start,end]}, e.g. {"date":["20240801","20240930"]}. The reply comes back
     * through onSuccess as "scadat".
     */
    private void requestScheduleByRange(String startDate, String endDate) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONArray range = new JSONArray();
        range.put(startDate);
        range.put(endDate);
        JSONObject body = new JSONObject();
        try {
            body.put("date", range);
            new ScheduleApi(this).getScadat(session.getTargetUrlBase(), body, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"method":"search","keyword":...}. The reply comes back through onSuccess as
     * "searchDailymgt".
     */
    private void searchSchedule(String keyword) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject body = new JSONObject();
            body.put("method", "search");
            body.put("keyword", keyword);
            new ScheduleApi(this).searchDailyMgt(session.getTargetUrlBase(), body, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: views are bound before listeners are attached. The department names must
     * exist before the office button can open its dialog. The final loadSchedule sends the first
     * request, which creates the progress dialog that renderList later dismisses.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.d(tag, "accountData = " + accountData);

        bindViews();
        showTopBar("行事曆", 21);
        showDatePicker();
        setListeners();

        List<DeptInfo> deptList = DeptStore.getInstance(this).getEnabled();
        // One slot longer than the department list, so that index 0 can hold the "all" choice.
        deptNames = new String[deptList.size() + 1];
        deptNames[0] = "所有處室";
        for (int i = 0; i < deptList.size(); i++) {
            deptNames[i + 1] = deptList.get(i).getName();
            AppLog.d(tag ,"schdeptData = "+deptNames[i]);
        }
        currentDate = DateTools.currentTimestamp(8);
        loadSchedule(currentDate);
    }

    private void showChoiceDialog(String title, String[] options) {
        // The dialog starts with no item checked. Picking one sets deptFilter from the chosen
        // index and re-renders with scrolling.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(options, -1, (dialog, which) -> {
                    officeText.setText(options[which]);
                    dialog.dismiss();
                    // Indexes 1 to 9 are zero-padded to two digits, e.g. 3 becomes "03". Index 0
                    // becomes "0", meaning all departments, and 10 or more stays as is, e.g. "12".
                    if (which > 0 && which < 10)
                        deptFilter = "0" + which;
                    else
                        deptFilter = String.valueOf(which);
                    renderList(true);
                })
                .setPositiveButton("取消", null)
                .show();
    }

    /**
     * Filters displayList, clears pendingEvents, and replaces the adapter with a new one on every
     * call. It then scrolls to the first header whose range contains currentDate.
     */
    private void renderList(boolean scroll) {
        filteredList = new ArrayList<>();
        pendingEvents = new JSONObject();
        // Header rows are always kept. optString returns "" for a missing dept_id, so event rows
        // without one do not match a non-zero filter.
        if (!deptFilter.equals("0")) {
            for (int i = 0; i < displayList.size(); i++) {
                JSONObject item = displayList.get(i);
                String deptId = item.optString("dept_id");
                if (item.optBoolean("header"))
                    filteredList.add(item);
                if (deptId == null || deptId.equals(deptFilter))
                    filteredList.add(item);
            }
        } else {
            // No copy is made; the adapter then reads displayList directly.
            filteredList = displayList;
        }
        AppLog.d(tag , "data = " + filteredList);
        DailymgtNewActivity.DailymgtAdapter adapter = new DailymgtNewActivity.DailymgtAdapter(this, filteredList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        progressDialog.dismiss();
        if (scroll) {
            for (int i = 0; i < filteredList.size(); i++) {
                if(Boolean.valueOf(filteredList.get(i).optBoolean("header"))){
                    String  max_date = filteredList.get(i).optString("max_date");
                    String  min_date = filteredList.get(i).optString("min_date");
                    // For example, currentDate 20240905 matches a header spanning 20240902 to
                    // 20240908, and the list scrolls to that header's position.
                    if ((Integer.parseInt(currentDate)>= Integer.parseInt(min_date))&&(Integer.parseInt(currentDate)<= Integer.parseInt(max_date))) {
                        recyclerView.scrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onKeyInput(String text) {
        // The text is used as a yyyyMMdd date, because loadSchedule takes substrings of it by
        // position.
        loadSchedule(text);
    }

    /**
     * Keeps one continuous loaded range made of whole months. With daysInMonth giving 30 for
     * September, a first call with 20240915 loads 20240901 to 20240930. A later 20241103 extends
     * the end to 20241130 and requests 20240901 to 20241130 again. A date inside the range only
     * re-renders and scrolls.
     */
    private void loadSchedule(String startDate) {
        currentDate = startDate;
        int days = DateTools.daysInMonth(Integer.parseInt(startDate.substring(0, 4)), Integer.parseInt(startDate.substring(4, 6))) - 1;
        String month1stDay = startDate.substring(0, 6) + "01";
        String date = DateTools.addDays(month1stDay, days);
        if (semesterStart.equals("") && semesterEnd.equals("")) {
            semesterEnd = date;
            semesterStart = month1stDay;
        } else if (Integer.parseInt(startDate) > Integer.parseInt (semesterEnd)) {
            semesterEnd = date;
        } else if (Integer.parseInt(startDate) >= Integer.parseInt (semesterStart)) {
            renderList(true);
            return;
        } else {
            // A date before the loaded start moves semesterStart to the first day of that month.
            semesterStart = month1stDay;
        }
        requestScheduleByRange(semesterStart, semesterEnd);
    }

    @Override
    public void onCancel() {
        // In search mode this restores the date bar and clears the cached range, so loadSchedule
        // fetches today's month again. Outside search mode it closes the activity.
        if (searchMode) {
            searchMode = false;
            findViewById(R.id.modelDatePickerLayout).setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            showTopBar("行事曆", 21);
            currentDate = DateTools.currentTimestamp(8);
            semesterStart ="";
            semesterEnd ="";
            loadSchedule(currentDate);
        } else finish();
    }

    @Override
    public void onConfirm() {
        // Enters search mode with an empty list and shows the search box. It does nothing when
        // search mode is already on.
        if (!searchMode) {
            searchMode = true;
            findViewById(R.id.modelDatePickerLayout).setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            displayList = new ArrayList<>();
            renderList(false);
            showTopBar("行事曆", 1);
        }
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // The apiName values match the replies to requestScheduleByRange ("scadat") and
        // searchSchedule ("searchDailymgt"); any other name is ignored.
        switch (apiName) {
            case "scadat":
                loadSemesterHeaders(para, extra);
                break;

            case "searchDailymgt":
                loadSearchResults(para);
                break;
            default:
        }

    }

    @Override
    public void onFailure(JSONObject responseObj, String apiName) {

    }

    //日曆設定區
    private final static int ADD_EVENT = 1;
    /**
     * The ADD_EVENT result carries the picked Google account. queryCalendars then lists that
     * account's calendars for the user to choose from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_EVENT: {
                if (resultCode == RESULT_OK) {
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                    AppLog.d(tag, "accountName = " + accountName);
                    AppLog.d(tag, "accountType = " + accountType);
                    AppLog.d(tag, "data = " + data);
                    queryCalendars();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like the toolbar cancel, so from search mode it returns to the date view
        // instead of closing.
        onCancel();
    }

    /**
     * Opens the system chooser limited to "com.google" accounts, and the result arrives in
     * onActivityResult as ADD_EVENT. If no activity can handle it, the error is only logged.
     */
    public void startAccountPicker() {
        try {
            Intent pickerIntent = AccountPicker.newChooseAccountIntent(
                    null, null, new String[]{"com.google"},
                    false, null, null, null, null);
            startActivityForResult(pickerIntent, ADD_EVENT);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts every entry of pendingEvents into the calendar calendarId. The start is scadat_date
     * plus stime and the end is scadat_date_end plus etime, parsed as yyyyMMddHHmm in the default
     * time zone. For example, "20240905" plus "0830" becomes 5 Sep 2024 08:30. A date with no time
     * fails to parse, and the ParseException leaves this method.
     */
    public void addEventsToCalendar() throws ParseException {
        String sdateStr,edateStr,stime,etime,title,memo;
        Date startDate,endDate;
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN);
        try {
            for(int i=0; i<pendingEvents.length(); i++){
                JSONObject itemData = pendingEvents.getJSONObject(pendingEvents.names().getString(i));
                 sdateStr = itemData.has("scadat_date") ? itemData.getString("scadat_date") : "";
                 edateStr = itemData.has("scadat_date_end") ? itemData.getString("scadat_date_end") : "";
                 stime = itemData.has("stime") ? itemData.getString("stime") : "";
                 etime = itemData.has("etime") ? itemData.getString("etime") : "";
                 startDate = formatter.parse(sdateStr + stime);
                 endDate = formatter.parse(edateStr + etime);
                 title = itemData.has("title") ? itemData.getString("title") : "";
                 memo = itemData.has("memo") ? itemData.getString("memo") : "";
                 // Events are written with the device's default time zone ID, the same zone the
                 // formatter used for parsing.
                 ContentResolver cr = getContentResolver();
                 ContentValues values = new ContentValues();
                 //行事曆開始時間
                 values.put(CalendarContract.Events.DTSTART, startDate.getTime());
                 //行事曆結束時間
                 values.put(CalendarContract.Events.DTEND, endDate.getTime());
                 //行事曆標題
                 values.put(CalendarContract.Events.TITLE, title);
                 //行事曆內文
                 values.put(CalendarContract.Events.DESCRIPTION, memo);
                 //行事曆編號
                 values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                 //設定行事曆的時區
                 values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                 //檢查使用者是否有寫入行事曆事件的權限
                 if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                     //行事曆新增事件
                     Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                     // A failed insert shows the failing event's details and returns at once, so
                     // later entries are not inserted and add mode stays on.
                     if (uri == null) {
                         String msg = String.format("新增失敗(title:%s,memo:%s,sdate:%s,edate:%s)", title, memo, startDate, endDate);
                         Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                         return;
                     }
                 }
            }
            // Reached only after the loop finishes without an early return.
            Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Leaves add mode. renderList(false) redraws without checkboxes and clears pendingEvents.
        addingMode = false;
        cancelCalendarText.setVisibility(View.GONE);
        addCalendarImg.setVisibility(View.GONE);
        addCalendarText.setText("批次加入行事曆");
        addCalendarLayout.setBackgroundResource(R.drawable.pub_btn_orange_2);
        renderList(false);
    }

    /**
     * Lists the calendars the picked account owns, then inserts the pending events into the one
     * the user taps. With no matching calendar, it shows a notice and closes the activity. Without
     * READ_CALENDAR, it only asks for the read and write calendar permissions.
     */
    public void queryCalendars() {
        //找出帳戶中可寫入的日曆
        final String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.ACCOUNT_TYPE
        };
        ContentResolver cr = getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // Keeps only calendars whose account name, account type and access level equal the three
        // arguments, in the order of the placeholders.
        final String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND ("
                + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND ("
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ?))";
        // CAL_ACCESS_OWNER restricts the list to calendars this account owns.
        final String[] selectionArgs = new String[]{accountName, "com.google", Integer.toString(CalendarContract.Calendars.CAL_ACCESS_OWNER)};
        int value = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
        final List<String> calendarNames = new ArrayList<>();
        final List<Integer> calendarIds = new ArrayList<>();
        if (value == PackageManager.PERMISSION_GRANTED) {
            //讀取使用者的日曆
            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
            if(cursor != null) {
                //將所有的日曆集中列出來，並且紀錄其日曆編號(calendar id)
                while (cursor.moveToNext()) {
                    long calId = 0;
                    String accountName = null;
                    String displayName = null;
                    String ownerAccount = null;
                    int accessLevel;
                    String accountType = null;
                    // Columns are read by index in projection order, 0 to 5.
                    calId = cursor.getLong(0);
                    accountName = cursor.getString(1);
                    displayName = cursor.getString(2);
                    ownerAccount = cursor.getString(3);
                    accessLevel = cursor.getInt(4);
                    accountType = cursor.getString(5);
                    AppLog.d("query_calendar", String.format("calendarId=%s", calId));
                    AppLog.d("query_calendar", String.format("accountName=%s", accountName));
                    AppLog.d("query_calendar", String.format("displayName=%s", displayName));
                    AppLog.d("query_calendar", String.format("ownerAccount=%s", ownerAccount));
                    AppLog.d("query_calendar", String.format("accessLevel=%s", accessLevel));
                    AppLog.d("query_calendar", String.format("accountType=%s", accountType));
                    calendarNames.add(displayName);
                    calendarIds.add((int) calId);
                }
                cursor.close();
            }
            //將所有使用者的日曆選項都列出讓使用者選擇
            if ( calendarIds.size() != 0 ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Item 0 starts out checked, but nothing is inserted until a row is tapped.
                builder.setSingleChoiceItems(calendarNames.toArray(
                        new CharSequence[calendarNames.size()]), 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        calendarId = calendarIds.get(which);
                        try {
                            addEventsToCalendar();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("CANCEL", null);
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(DailymgtNewActivity.this);
                builder.setTitle("找不到日曆");
                builder.setMessage("請至設定-帳戶確認google帳戶之行事曆功能是否同步完成");
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       // Confirming this notice closes the whole activity.
                       finish();
                    }
                });
                AlertDialog dialog=builder.create();
                dialog.show();
            }
        } else {
            //取得所需的存取權限
            Toast.makeText(this, "沒有所需的權限", Toast.LENGTH_LONG).show();
            // Request code 100 asks for both calendar permissions in one prompt.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},100);
        }
    }

    /**
     * Shows header rows (view type 1) and event rows (view type 0) from the list it is given. It
     * reads the activity's addingMode and pendingEvents while binding.
     */
    public class DailymgtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<JSONObject> items;
        private final LayoutInflater inflater;

        public DailymgtAdapter(Context context, List<JSONObject> data) {
            this.inflater = LayoutInflater.from(context);
            this.items = data;
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that has a "header" key counts as a header, whatever its value.
            if (items.get(position).has("header"))
                return 1;
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.item_seyear, parent, false);
                return new DailymgtNewActivity.DailymgtAdapter.HeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_dailymgt_new_item1, parent, false);
                return new DailymgtNewActivity.DailymgtAdapter.EventViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject item = items.get(position);

            if (viewType == 1) {
                HeaderViewHolder hVolder = (HeaderViewHolder) holder;
                try {
                    String max_date, min_date,weekNo,semester;
                    boolean search =  item.optBoolean("search");
                    weekNo = item.has("weekno") ? item.getString("weekno") : "";
                    semester =  item.has("semester") ? item.getString("semester") : "";
                    max_date = item.has("max_date") ? item.getString("max_date") : "";
                    min_date = item.has("min_date") ? item.getString("min_date") : "";
                    // Search headers and semester headers format their dates with different
                    // DateTools patterns.
                    if(search)
                        hVolder.headerText.setText(String.format("%s - %s",  DateTools.formatWithPattern(min_date, false, "72"), DateTools.formatWithPattern(max_date, false, "72")));
                    else
                        hVolder.headerText.setText(String.format("%s - %s",  DateTools.formatWithPattern(min_date, false, "33"), DateTools.formatWithPattern(max_date, false, "33")));
                    // Gap headers and search headers without semester data have no week label, so
                    // the sub-header is blanked.
                    if(weekNo.equals("") || semester.equals("")) {
                        hVolder.subHeaderText.setText("");
                    } else{
                        // For example, semester "113_1" with weekno "3" shows "113(1) 3週".
                        hVolder.subHeaderText.setText(String.format("%s %s週", semester.replace("_","(").concat(")"),weekNo));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                DailymgtNewActivity.DailymgtAdapter.EventViewHolder holder1 = (DailymgtNewActivity.DailymgtAdapter.EventViewHolder) holder;
                // In add mode the checkbox replaces the enter arrow.
                if (addingMode){
                    holder1.checkBox.setVisibility(View.VISIBLE);
                    holder1.enterIcon.setVisibility(View.GONE);
                }else{
                    holder1.checkBox.setVisibility(View.GONE);
                    holder1.enterIcon.setVisibility(View.VISIBLE);
                }
                try {
                    String sdate = item.has("scadat_date") ? item.getString("scadat_date") : "";
                    String edate = item.has("scadat_date_end") ? item.getString("scadat_date_end") : "";
                    String date = item.has("scheduledate") ? item.getString("scheduledate") : "";
                    String stime = item.has("stime") ? item.getString("stime") : "";
                    String etime = item.has("etime") ? item.getString("etime") : "";
                    String title = item.has("title") ? item.getString("title") : "";
                    String creator = item.has("creator") ? item.getString("creator") : "";
                    String dept_id = item.has("dept_id") ? item.getString("dept_id") : "";
                    // A null department name shows as "-".
                    String dept_name = DeptStore.getInstance(DailymgtNewActivity.this).getDeptName(dept_id);
                    // scheduledate is yyyyMMdd, so characters 6 to 8 give the day, e.g. "20240905"
                    // shows "05". Today's row gets the marker bar and blue text.
                    if (DateTools.currentTimestamp(8).equals(date)) {
                        holder1.todayBar.setVisibility(View.VISIBLE);
                        holder1.dayNumber.setText(date.substring(6, 8));
                        holder1.dayText.setText("今日");
                        holder1.dayNumber.setTextColor(Color.parseColor("#4a92eb"));
                        holder1.dayText.setTextColor(Color.parseColor("#4a92eb"));
                    }
                    else {
                        // INVISIBLE rather than GONE keeps the row layout the same as today's row.
                        holder1.todayBar.setVisibility(View.INVISIBLE);
                        holder1.dayNumber.setText(date.substring(6, 8));
                        holder1.dayText.setText(DateTools.wrapWeekday(date, "週", ""));
                    }
                    holder1.titleText.setText(title);
                    holder1.officeText.setText(dept_name == null ? "-" : dept_name);
                    // For example, dept_id "03" parses to 3 and picks "#D1475C". A dept_id that
                    // does not parse keeps index 0 and so the first colour.
                    if (!dept_id.equals("")) {
                      int colorIndex = 0;
                      try{
                          colorIndex = Integer.parseInt(dept_id);
                      }catch (Exception e){
                          e.printStackTrace();
                      }
                      if (colorIndex >= 0 && colorIndex < colors.length)
                          holder1.officeText.setTextColor(Color.parseColor(colors[colorIndex]));
                      else
                          holder1.officeText.setTextColor(Color.parseColor("#000000"));
                    }
                    else {
                        holder1.officeText.setTextColor(Color.parseColor("#000000"));
                    }
                    // stime and etime are in HHmm form. If either is shorter than 4 characters,
                    // the time is left blank.
                    if (stime.length() >= 4 && etime.length() >= 4)
                        holder1.timeText.setText(String.format("%s:%s - %s:%s", stime.substring(0, 2), stime.substring(2, 4), etime.substring(0, 2), etime.substring(2, 4)));
                    else
                        holder1.timeText.setText("");
                    // In add mode a row tap toggles the checkbox, which fires the change listener
                    // below. Otherwise the tap opens the detail screen with the row's JSON as the
                    // "data" extra.
                    if (addingMode) {
                        holder1.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                holder1.checkBox.setChecked(!holder1.checkBox.isChecked());
                            }
                        });
                    }else {
                        holder1.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent go_detail = new Intent(DailymgtNewActivity.this, DailymgtDetailActivity.class);
                                go_detail.putExtra("data", item.toString());
                                startActivity(go_detail);
                            }
                        });
                    }
                    // The listener uses the position at bind time as the pendingEvents key. It is
                    // attached after the checked state is restored from pendingEvents, so a
                    // recycled checkbox shows this row's state.
                    holder1.checkBox.setOnCheckedChangeListener(null);
                    holder1.checkBox.setChecked(pendingEvents.has(String.valueOf(position)));
                    holder1.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                if (isChecked) {
                                    // For example, checking the row at position 4 stores it under
                                    // key "4". renderList clears pendingEvents on every rebuild,
                                    // so the keys always refer to the adapter now shown.
                                    pendingEvents.put(String.valueOf(position), item);
                                } else {
                                    pendingEvents.remove(String.valueOf(position));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    // A failure while binding leaves the row partly filled and is only logged.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the two text lines of a header row: the date range and the semester and week
         * label.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            AlleTextView headerText ,subHeaderText;

            HeaderViewHolder(View view) {
                super(view);
                headerText = view.findViewById(R.id.header_text);
                subHeaderText = view.findViewById(R.id.header_text2);
            }
        }

        /**
         * Holds the views of an event row: the day and today marker, title, department, time,
         * add-mode checkbox and detail arrow.
         */
        class EventViewHolder extends RecyclerView.ViewHolder {
            AlleTextView todayBar, dayNumber, dayText, titleText, officeText, timeText;
            LinearLayout itemLayout;
            CheckBox checkBox;
            ImageView enterIcon;

            EventViewHolder(View view) {
                super(view);
                todayBar = view.findViewById(R.id.today_bar);
                dayNumber = view.findViewById(R.id.day);
                dayText = view.findViewById(R.id.day_text);
                titleText = view.findViewById(com.youth.banner.R.id.title);
                officeText = view.findViewById(R.id.office);
                timeText = view.findViewById(com.youth.banner.R.id.time);
                itemLayout = view.findViewById(R.id.layout);
                checkBox = view.findViewById(R.id.checkBtn);
                enterIcon = view.findViewById(R.id.rightEnter);
            }
        }
    }
}
