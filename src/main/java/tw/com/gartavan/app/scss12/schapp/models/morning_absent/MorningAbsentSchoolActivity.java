/*
 * Shows a school-wide morning roll-call dashboard for one date: per-class completion, day
 * statistics, and lists of leave, absent and fevor students, with push reminders to class teachers
 * and to parents. Start-up creates adapters and fragments and then calls loadOptions. The options
 * response checks whether roll call is enabled and whether this user may use the screen, then
 * reloadData fetches the current tab's list and the day statistics. Each request is built here and
 * sent through an AbsentApi created with this activity, and its result comes back through
 * onSuccess or onFailure, which branch on the API name string. Response arrays are kept in shared
 * fields and filtered into displayList, which every StudentListAdapter reads, so the list shown is
 * the one last passed to refreshList.
 */
package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.color.ColorMapper;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class MorningAbsentSchoolActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, TagSelectListener, KeyInputListener {
    /**
     * Simple class name used as the log tag: everything after the last dot of the full class name,
     * so a.b.Foo gives Foo.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData userInfo;
    /**
     * Profile read from SchoolApp in readIntentExtras; onActivityResult puts this object back on
     * SchoolApp whenever a child screen returns.
     */
    private JSONObject sessionConfig = new JSONObject();

    /**
     * Day sent with the list, stats and reminder requests. When empty, reloadData fills it from
     * DateTools.currentTimestamp(8). Intent extras and onKeyInput can replace it.
     */
    private String date = "";
    private final String today = DateTools.currentTimestamp(8);
    /**
     * True when date parses to a larger integer than today. It hides the teacher reminder button
     * on class rows and picks the toolbar type on tab 0.
     */
    private boolean isFutureDate = false;
    /**
     * Rows shown by whichever StudentListAdapter is attached to listRecycler. refreshList replaces
     * it with a new list on each call, and each adapter reads it by position.
     */
    private ArrayList<JSONObject> displayList = new ArrayList<>();
    /**
     * Leave categories taken from the leave response, keeping only entries with absent false and a
     * nonzero count. AbsentLibAdapter shows them as chips that filter the leave list.
     */
    private final ArrayList<JSONObject> simbolLibs = new ArrayList<>();
    /**
     * Notification records for the student in the emergency dialog. The getNoti response fills it
     * and MessageAdapter reads it.
     */
    private ArrayList<JSONObject> notiList = new ArrayList<>();
    /**
     * Parent entries of the student in the emergency dialog. Each entry carries the student's id
     * under stdid, so a single row holds everything the parent reminder needs.
     */
    private ArrayList<JSONObject> parentList = new ArrayList<>();
    /**
     * Student array from the latest leave, absent or fevor response. A chip tap filters it again
     * as the leave list.
     */
    private JSONArray stdList = new JSONArray();
    /**
     * Class rows from the last getAbsorderData response. onConfirm scans it for unsubmitted
     * classes, and the complete and incomplete cards filter it again.
     */
    private JSONArray classList = new JSONArray();
    private JSONArray absentArray = new JSONArray();
    private JSONArray fevorArray = new JSONArray();
    private JSONArray leaveArray = new JSONArray();
    private JSONArray clsArray = new JSONArray();
    /**
     * Index last passed to onTagSelected. reloadData reloads this tab, and a rebuilt tab fragment
     * opens on it.
     */
    private int currentTab = 0;
    /**
     * Module authority for web-absent, read from ModuleAuthStore. The value 4 grants access to
     * this screen, and the value is passed to the class screen as auth.
     */
    private String authCode = "1";
    /**
     * abslib code that the leave list is limited to. An empty value shows every leave row, and the
     * field is cleared when each new leave response arrives.
     */
    private String libFilter = "";
    private boolean isRollcallTeacher = false;
    /**
     * Comma-joined absorder values from the latest year lookup. Every parent reminder sends this
     * value as leave_absorders.
     */
    private String leaveAbsorders = "";
    /**
     * Class list filter. all shows every row, comp shows rows with ldatetime, incomp shows rows
     * without it, and any other value shows nothing. reloadData resets it to all.
     */
    private String clsFilter = "all";
    private boolean fromAbsent = false;
    /**
     * Stays 1 unless the screen was opened with fromAbsent. When it is 2, absorder is added to the
     * list, stats, teacher-reminder and class-screen requests.
     */
    private String rollcallType = "1";
    /**
     * Sent only when rollcallType is 2. When the screen is opened with fromAbsent and no absorder
     * extra, the value read is -1.
     */
    private int absorder = 0;
    /**
     * Copied from rollcall_status1 in the options response. Any value other than 1 shows the
     * not-enabled notice instead of running the access check.
     */
    String rollcallStatus = "0";
    /**
     * Help text that lists the roll-call options. parseOptions rebuilds it from this heading on
     * every options response, and showMemoDialog displays it.
     */
    private String memoText = "目前校方設定點名可使用的選項有：";
    /**
     * Feature name used in the toolbar and in the not-enabled notice. readIntentExtras replaces it
     * when one particular package name matches.
     */
    String rollcallLabel = "班級點名";
    /**
     * is_class from the last getAbsorderData response. Class rows offer the reminder button only
     * on a class day.
     */
    private boolean isClassDay;
    /**
     * Incomplete-class count from the stats response. It is shown on its card and quoted in the
     * bulk reminder prompt.
     */
    int incompleteClassCount = 0;

    /**
     * Main list. It switches between the three StudentListAdapter instances as tabs change.
     */
    private RecyclerView listRecycler;
    /**
     * Horizontal chip row of leave categories. onTagSelected makes it visible only on tab 1.
     */
    private RecyclerView libRecycler;

    /**
     * Student the emergency dialog was last opened for. A successful parent reminder reloads this
     * student's notification record.
     */
    private JSONObject selectedStudent;
    /**
     * Both recyclers are rebound to the shared msgAdapter and parAdapter each time the emergency
     * dialog opens.
     */
    private RecyclerView emergencyRecycler;
    private RecyclerView parentRecycler;

    private LayoutInflater inflater;
    private TagListFragment tabFragment;
    ToolbarFragment topFragment;
    /**
     * There are three StudentListAdapter instances: clsAdapter for class rows, missAdapter for
     * absent rows, and leaveAdapter for both leave and fevor rows, switched with setMode.
     */
    private AbsentLibAdapter libAdapter;
    private StudentListAdapter clsAdapter;
    private StudentListAdapter leaveAdapter;
    private StudentListAdapter missAdapter;
    private MessageAdapter msgAdapter;
    private ParentAdapter parAdapter;
    /**
     * Maps each basyear year to its schtype. A later entry for the same year overwrites an earlier
     * one.
     */
    private HashMap<String, String> yearSchoolTypes;
    /**
     * Shared loading indicator. Response branches in onSuccess and onFailure dismiss it, and some
     * branches also dismiss it after requests that never showed it.
     */
    private ProgressDialog progressDialog;

    private LinearLayout rootLayout;
    private AlleTextView teacherNameText;
    private AlleTextView rollcallTimeText;
    private LinearLayout statLayout;
    private AlleTextView doneCountText;
    private AlleTextView undoClassText;
    private AlleTextView expectedText;
    private AlleTextView actualText;
    private AlleTextView pendingText;
    private AlleTextView leaveCountText;
    private AlleTextView absentCountText;
    private CardView completeCard;
    private CardView incompleteCard;
    private CardView leaveCard;
    private CardView absentCard;
    private ImageView questionIcon;
    private AlleTextView noDataText;

    /**
     * Registers with SchoolApp before setting the layout. initComponents then does all the setup
     * and starts the options request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_morning_absent_school);

        initComponents();
    }

    /**
     * Closes the screen. The back key reaches here through onKeyDown.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Bulk teacher reminder. It collects teaidno and classid for each row in classList whose
     * submit_datetime is empty; for example, three classes with one submitted give two entries in
     * teas. With no entries it only shows a notice. Otherwise it asks for confirmation and sends
     * one rollcall_remind request that covers them all.
     */
    @Override
    public void onConfirm() {
        try {
            JSONArray teas = new JSONArray();
            for (int i = 0; i < classList.length(); i++) {
                JSONObject cls = classList.getJSONObject(i);
                String teaidno = cls.optString("teaidno");
                String clsno = cls.optString("classid");
                String datetime = cls.optString("submit_datetime");

                if (datetime.isEmpty()) {
                    JSONObject tea = new JSONObject();
                    tea.put("teaidno", teaidno);
                    tea.put("clsno", clsno);
                    teas.put(tea);
                }
            }

            JSONObject object = new JSONObject();
            object.put("date", date);
            object.put("method", "rollcall_remind");
            if (rollcallType.equals("2")) {
                object.put("absorder", absorder);
            }
            object.put("teas", teas);

            if (teas.length() < 1) {
                new android.app.AlertDialog.Builder(MorningAbsentSchoolActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("所有班級皆已點名完成")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                return;
            }

            // The count in the prompt comes from the stats response held in incompleteClassCount,
            // not from teas.length().
            String message = String.format("確定要發送通知給尚未完成點名的老師嗎？(共%d班)", incompleteClassCount);
            new android.app.AlertDialog.Builder(MorningAbsentSchoolActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendRemindRequest(object);
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the data for a tab and picks the toolbar type for it: 0 is the class list, 1 the leave
     * list with category chips, 2 the absent list, and 3 the fevor list. The chip row is hidden
     * first so that only case 1 shows it again. The summary cards, reloadData and the
     * rollcall_remind response all call this method.
     */
    @Override
    public void onTagSelected(int position) {
        currentTab = position;

        libRecycler.setVisibility(View.GONE);
        try {
            switch (position) {
                case 0:
                    // On a future date, tab 0 uses toolbar type 1 instead of 7777.
                    if (isFutureDate)
                        showTopFragment(1);
                    else
                        showTopFragment(7777);
                    loadAbsorderData();
                    break;
                case 1:
                    libRecycler.setVisibility(View.VISIBLE);
                    showTopFragment(1);
                    loadDayStats();
                    break;
                case 2:
                    showTopFragment(2);
                    loadAbsentList(false);
                    break;
                case 3:
                    showTopFragment(3);
                    loadAbsentList(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the new date text, then reloads the current tab and the statistics for that date.
     */
    @Override
    public void onKeyInput(String text) {
        date = text;
        reloadData();
    }

    /**
     * Puts the toolbar button text back to the bulk-reminder label.
     */
    @Override
    public void onReset2() {
        try {
            topFragment.setButtonText("全部提醒");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reminder for one class, called from a class row's send button. It builds a rollcall_remind
     * payload with that row's classid as clsno and its teaidno. It asks for confirmation before
     * passing the payload to sendRemindRequest.
     */
    private void confirmSendRemind(JSONObject object) {
        AppLog.log(tag, "sendMsgCheck: at 1480 => object = " + object);
        try {
            JSONObject obj = new JSONObject();
            obj.put("clsno", object.optString("classid"));
            obj.put("date", date);
            obj.put("teaidno", object.optString("teaidno"));
            obj.put("method", "rollcall_remind");
            if (rollcallType.equals("2")) {
                obj.put("absorder", absorder);
            }
            new android.app.AlertDialog.Builder(MorningAbsentSchoolActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("是否發送推播給老師")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendRemindRequest(obj);
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a response array in the field for its API name and redraws the list in the matching
     * mode. getClsList is a local name used only for class rows. Any other name changes nothing.
     */
    private void dispatchList(String ApiName, JSONArray data) {
        switch (ApiName) {
            case "getClsList":
                clsArray = data;
                refreshList("cls");
                break;
            case "getLeaveList":
                leaveArray = data;
                refreshList("leave");
                break;
            case "getAbsentList":
                absentArray = data;
                refreshList("miss");
                break;
            case "getFevorList":
                fevorArray = data;
                refreshList("fevor");
                break;
        }
    }

    /**
     * Reads the module authority first, so authCode is also set for the class screen this method
     * may open.
     */
    private void checkFeatureEnabled() {
        String module = "web-absent";
        authCode = ModuleAuthStore.getInstance(this).getAuth(module);
        // Access is allowed if the user is listed as a roll-call teacher or holds module authority
        // "4". Otherwise a user for whom isClassTeacher is true is sent straight to their own class
        // screen, and anyone else gets a blocking notice that closes the activity.
        if (isRollcallTeacher || authCode.equals("4")) {
            rootLayout.setVisibility(View.VISIBLE);
        } else {
            if (AccountRepository.getInstance(this).isClassTeacher()) {
                // The screen finishes right after starting the class screen, so the dashboard is
                // not kept underneath it.
                openClassActivity(AccountRepository.getInstance(this).getClassInfo(this).getClassId());
                finish();
            } else {
                new android.app.AlertDialog.Builder(MorningAbsentSchoolActivity.this)
                        .setTitle(R.string.notice)
                        .setCancelable(false)
                        .setMessage("本功能開放對象：學生出缺席之管理權、班級導師、彙整人員，謝謝")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * A response without basyear gives an empty map.
     */
    private void parseYearSchoolTypes(JSONObject extra) {
        yearSchoolTypes = new HashMap<>();
        JSONArray basyear = extra.has("basyear") ? extra.optJSONArray("basyear") : new JSONArray();
        for (int i = 0; i < basyear.length(); i++) {
            JSONObject obj = basyear.optJSONObject(i);
            String year = obj.optString("year");
            String schtype = obj.optString("schtype");
            yearSchoolTypes.put(year, schtype);
        }
    }

    /**
     * Rebuilds displayList from the array that matches type. It applies clsFilter to cls rows and
     * libFilter to leave rows, while miss and fevor keep every row. Setting the mode before
     * attaching the adapter makes new view holders inflate the layout for that mode. The no-data
     * text is visible exactly when the filtered list is empty.
     */
    private void refreshList(String type) {
        displayList = new ArrayList<>();

        if (type.equals("cls")) {
            for (int i = 0; i < clsArray.length(); i++) {
                try {
                    JSONObject object = clsArray.getJSONObject(i);

                    String datetime = object.optString("ldatetime");

                    boolean shouldAdd = false;
                    // Example: with clsFilter set to comp, a row whose ldatetime is empty is
                    // skipped, and incomp keeps only such rows.
                    if (clsFilter.equals("all")) {
                        shouldAdd = true;
                    } else if (clsFilter.equals("comp")) {
                        shouldAdd = !datetime.isEmpty();
                    } else if (clsFilter.equals("incomp")) {
                        shouldAdd = datetime.isEmpty();
                    }

                    if (shouldAdd) {
                        displayList.add(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            clsAdapter.setMode(type);
            clsAdapter.notifyDataSetChanged();
            listRecycler.setAdapter(clsAdapter);
        } else if (type.equals("leave")) {
            for (int i = 0; i < leaveArray.length(); i++) {
                try {
                    JSONObject object = leaveArray.getJSONObject(i);
                    boolean shouldAdd = true;
                    // A row matches only when its abslib is exactly equal to the chip's code.
                    if (!libFilter.isEmpty()) {
                        String abslib = object.optString("abslib");
                        shouldAdd = abslib.equals(libFilter);
                    }

                    if (shouldAdd) {
                        displayList.add(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            leaveAdapter.setMode(type);
            leaveAdapter.notifyDataSetChanged();
            listRecycler.setAdapter(leaveAdapter);
        } else if (type.equals("miss")) {
            for (int i = 0; i < absentArray.length(); i++) {
                try {
                    JSONObject object = absentArray.getJSONObject(i);
                    displayList.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            missAdapter.setMode(type);
            missAdapter.notifyDataSetChanged();
            listRecycler.setAdapter(missAdapter);
        } else if (type.equals("fevor")) {
            for (int i = 0; i < fevorArray.length(); i++) {
                try {
                    JSONObject object = fevorArray.getJSONObject(i);
                    displayList.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            leaveAdapter.setMode(type);
            leaveAdapter.notifyDataSetChanged();
            listRecycler.setAdapter(leaveAdapter);
        }

        if (displayList.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills an empty date with today and recomputes isFutureDate. It then clears the class filter,
     * reloads the current tab and requests the day statistics. A date that does not parse as an
     * integer leaves isFutureDate unchanged, because the exception is ignored.
     */
    private void reloadData() {
        if (date.equals("")) {
            date = DateTools.currentTimestamp(8);
        }
        try {
            isFutureDate = Integer.parseInt(date) > Integer.parseInt(today);
        } catch (Exception e) {
        }
        clsFilter = "all";
        onTagSelected(currentTab);
        requestData("getstats");
    }

    /**
     * Adds the date bar the first time and replaces it afterwards, each time built with the
     * current date.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            ft.add(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            ft.commit();
        } else {
            ft.replace(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            ft.commit();
        }
    }

    /**
     * Binds the views. libAdapter must already exist because it is attached here, and
     * initComponents creates the adapters before calling this method.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.layout);
        teacherNameText = findViewById(R.id.lsnNameText);
        rollcallTimeText = findViewById(R.id.lsnTimeText);
        statLayout = findViewById(R.id.statLayout);
        doneCountText = findViewById(R.id.doneText);
        undoClassText = findViewById(R.id.undoClsText);
        expectedText = findViewById(R.id.shouldText);
        actualText = findViewById(R.id.normalText);
        pendingText = findViewById(R.id.undoText);
        leaveCountText = findViewById(R.id.leaveText);
        absentCountText = findViewById(R.id.missText);
        completeCard = findViewById(R.id.completeBtn);
        incompleteCard = findViewById(R.id.incompleteBtn);
        leaveCard = findViewById(R.id.leaveBtn);
        absentCard = findViewById(R.id.absentBtn);
        questionIcon = findViewById(R.id.questionBtn);
        noDataText = findViewById(R.id.nodata);
        listRecycler = findViewById(R.id.listRecycle);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listRecycler.setLayoutManager(llm);

        libRecycler = findViewById(R.id.libRecycler);
        libRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        libRecycler.setAdapter(libAdapter);
    }

    /**
     * Builds memoText from the simbollibs labels. An option is added on a new line when its
     * rollcall flag is true, and every option is added when the config rollcall_type is 1. For
     * example, labels A and B with only B flagged and rollcall_type 2 give the heading followed by
     * B. Each option also gets selected set to false, and a missing label throws JSONException out
     * of onSuccess.
     */
    private void parseOptions(JSONArray array, JSONObject extra) throws JSONException {
        JSONObject configobj = extra.optJSONObject("config");
        String rollcall_type = "";
        if (configobj != null) {
            rollcall_type = configobj.optString("rollcall_type");
        }
        JSONArray simbollibs = extra.has("simbollibs") ? extra.getJSONArray("simbollibs") : new JSONArray();

        // Reset before the loop so that a repeated options response does not add the same labels
        // twice.
        memoText = "目前校方設定點名可使用的選項有：";

        for (int i = 0; i < simbollibs.length(); i++) {
            JSONObject object = simbollibs.getJSONObject(i);
            String label = object.getString("label");
            object.put("selected", false);

            boolean isRollcall = object.optBoolean("rollcall");
            if (rollcall_type.equals("1")) {
                isRollcall = true;
            }

            if (isRollcall) {
                memoText = String.format("%s\n%s", memoText, label);
            }
        }
    }

    /**
     * The summary cards act as shortcuts. The leave and absent cards switch tabs and move the tab
     * selection to match. The complete and incomplete cards filter the class list already in
     * memory without sending a new request.
     */
    private void setClickListeners() {
        leaveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTagSelected(1);
                tabFragment.setSelectedIndex(1);
            }
        });

        absentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTagSelected(2);
                tabFragment.setSelectedIndex(2);
            }
        });

        completeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the same card twice returns the filter to all, and pressing the other
                // card switches to its filter. Tab 0 is selected in the tab fragment, but the rows
                // come from classList without a new request.
                tabFragment.setSelectedIndex(0);
                if (clsFilter.equals("comp")) {
                    clsFilter = "all";
                } else {
                    clsFilter = "comp";
                }
                dispatchList("getClsList", classList);
            }
        });

        incompleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabFragment.setSelectedIndex(0);
                if (clsFilter.equals("incomp")) {
                    clsFilter = "all";
                } else {
                    clsFilter = "incomp";
                }
                dispatchList("getClsList", classList);
            }
        });

        questionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemoDialog();
            }
        });
    }

    /**
     * Fills the summary texts from the stats counts, with 班 for classes and 人 for students; a
     * missing key reads as 0. incompleteClassCount is kept for the bulk reminder prompt.
     */
    private void showStats(JSONObject extra) {
        int completedClasses = extra.optInt("complete_class");
        incompleteClassCount = extra.optInt("incomplete_class");
        int totalStudents = extra.optInt("expected_std");
        int attendingStudents = extra.optInt("actual_std");
        int pendingReview = extra.optInt("pending_std");
        int leaveStudents = extra.optInt("leave_std");
        int absentStudents = extra.optInt("absent_std");
        int specialAttention = extra.optInt("symptom_std");

        String completedClassesText = String.format("%d班", completedClasses);
        String incompleteClassesText = String.format("%d班", incompleteClassCount);
        String totalStudentsText = String.format("%d人", totalStudents);
        String attendingStudentsText = String.format("%d人", attendingStudents);
        String pendingReviewText = String.format("%d人", pendingReview);
        String leaveStudentsText = String.format("%d人", leaveStudents);
        String absentStudentsText = String.format("%d人", absentStudents);

        doneCountText.setText(completedClassesText);
        undoClassText.setText(incompleteClassesText);
        expectedText.setText(totalStudentsText);
        actualText.setText(attendingStudentsText);
        pendingText.setText(pendingReviewText);
        leaveCountText.setText(leaveStudentsText);
        absentCountText.setText(absentStudentsText);
    }

    /**
     * Builds a new tab fragment from buildTabNames on every call, adding it or replacing the old
     * one. It keeps the reference that the summary cards use to move the selection.
     */
    private void showTabFragment(int currentIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            tabFragment = TagListFragment.newInstance(buildTabNames(), currentIndex);
            ft.add(R.id.modeltabLayout, tabFragment);
            ft.commit();
        } else {
            tabFragment = TagListFragment.newInstance(buildTabNames(), currentIndex);
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commit();
        }
    }

    /**
     * Uses the same add-or-replace pattern for the toolbar. type is passed directly to
     * ToolbarFragment together with rollcallLabel.
     */
    private void showTopFragment(int type) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            topFragment = ToolbarFragment.newInstance(rollcallLabel, type);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commit();
        } else {
            topFragment = ToolbarFragment.newInstance(rollcallLabel, type);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commit();
        }
    }

    /**
     * Each entry is an object with a tagName key, listed in tab index order from 0 to 2.
     */
    private JSONArray buildTabNames() {
        String[] names = {"班級列表", "請假學生", "缺曠學生"};
        JSONArray items = new JSONArray();
        for (String name : names) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("tagName", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(obj);
        }
        return items;
    }

    /**
     * Handles the options config. The user counts as a roll-call teacher when their userid exactly
     * matches one item of the comma-separated rollcall_teaids1; for example, A1,B2 matches B2 but
     * not B. The access check runs only when roll call is enabled; otherwise a notice closes the
     * screen on confirm. In both cases the method rebuilds the tabs, reloads the data and fills in
     * the teacher name and time text.
     */
    private void applyOptions(JSONObject object) {
        progressDialog.dismiss();
        JSONObject rollcallconfig = object.optJSONObject("rollcallconfig");
        JSONObject sysconfig = object.optJSONObject("sysconfig");

        String rollcall_etime1 = "";
        if (rollcallconfig != null) {
            rollcall_etime1 = rollcallconfig.optString("rollcall_etime1");
            rollcallStatus = rollcallconfig.optString("rollcall_status1");
            String rollcall_teaids1 = rollcallconfig.optString("rollcall_teaids1");
            String[] teas = rollcall_teaids1.split(",");
            for (String tea : teas) {
                if (tea.equals(userInfo.getUserid())) {
                    isRollcallTeacher = true;
                }
            }
        }

        // checkFeatureEnabled has to run after the loop because it reads isRollcallTeacher.
        if (rollcallStatus.equals("1")) {
            checkFeatureEnabled();
        } else {
            android.app.AlertDialog calert = new android.app.AlertDialog.Builder(MorningAbsentSchoolActivity.this)
                    .setTitle(R.string.notice)
                    .setCancelable(false)
                    .setMessage(String.format("尚未啟用%s。\n\n請依下列操作啟用\n1. 瀏覽器登入校務行政系統\n2. 開啟【新】學生出缺席模組\n3. 切換至管理設定畫面\n4. 選擇啟用%s", rollcallLabel, rollcallLabel))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        showTabFragment(currentTab);
        reloadData();

        SchoolApp app = SchoolApp.getInstance();
        JSONObject obj = app.getUserProfile();
        teacherNameText.setText(obj.optString("name"));

        AppLog.log(tag, "setoption: at 689 => etime = " + rollcall_etime1);
        // Type 1 shows the deadline taken from rollcall_etime1. Other types show stime-etime from
        // the user profile. Both go through DateTools.formatTime.
        if (rollcallType.equals("1")) {
            rollcallTimeText.setText(String.format("請於%s前完成點名", DateTools.formatTime(rollcall_etime1)));
        } else {
            String stime = obj.optString("stime");
            String etime = obj.optString("etime");
            stime = DateTools.formatTime(stime);
            etime = DateTools.formatTime(etime);
            String timeData = String.format("%s-%s", stime, etime);
            rollcallTimeText.setText(timeData);
        }
    }

    /**
     * Shows memoText in a custom dialog whose window background is transparent. A second tap in
     * quick succession is ignored.
     */
    private void showMemoDialog() {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_morning_absent_school_memo, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(view);

        ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        AlleTextView contentText = (AlleTextView) view.findViewById(R.id.contentText);
        contentText.setText(memoText);

        AlertDialog dialog = b.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Parent-contact dialog for an absent student. It records the student and starts two requests,
     * one for that year's absorder list and one for the notification record. It fills parentList
     * from parbasarray, adding stdid to each entry so every parent row can send its own reminder.
     * The notification list fills in when its response arrives, because the dialog's recyclers use
     * the shared adapters.
     */
    private void showEmergencyDialog(JSONObject object) throws JSONException {
        if (session.isRapidClick()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_morning_absent_emergency, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(view);

        selectedStudent = object;
        checkClassYear(object.optString("year"));

        loadParentRecord(object);

        ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        RoundedImageView image = (RoundedImageView) view.findViewById(R.id.image);
        TextView nameText = (AlleTextView) view.findViewById(R.id.nameText);
        CardView libLayout = (CardView) view.findViewById(R.id.libLayout);
        TextView libText = (AlleTextView) view.findViewById(R.id.libText);
        TextView teaText = (AlleTextView) view.findViewById(R.id.teaText);

        emergencyRecycler = (RecyclerView) view.findViewById(R.id.recyclerView);
        emergencyRecycler.setLayoutManager(new LinearLayoutManager(this));
        emergencyRecycler.setAdapter(msgAdapter);

        parentRecycler = (RecyclerView) view.findViewById(R.id.parRecyclerView);
        parentRecycler.setLayoutManager(new LinearLayoutManager(this));
        parentRecycler.setAdapter(parAdapter);

        String name = object.optString("name");
        String classname = object.optString("classname");
        String no = object.optString("no");
        String abslibname = object.optString("abslibname");
        String data = String.format("%s(%s %s號)", name, classname, no);

        int id = object.optInt("id");
        // The photo is loaded only when StudentStore finds the student by id. Otherwise the image
        // keeps its layout default.
        StudentInfo studentInfo = StudentStore.getInstance(this).findById(id);

        if (studentInfo != null) {
            String personalPhoto = userInfo.getSchno();
            PersonalPhotoLoader.showStudentPhoto(image, personalPhoto, id);
        }

        String abslib = object.optString("abslib");
        String con_username = object.optString("con_username");
        String con_time = object.optString("con_time");
        con_time = DateTools.formatWithPattern(con_time, false, "4");
        String today = DateTools.formatWithPattern(date, false, "7");
        String teaNameData = String.format("%s老師 %s紀錄", con_username, con_time);

        JSONArray lsns = object.optJSONArray("lsns");
        String lsnData = "";
        if (lsns != null) {
            for (int i = 0; i < lsns.length(); i++) {
                String lsnname = lsns.getString(i);
                if (lsnData.isEmpty()) {
                    lsnData = lsnname;
                } else {
                    lsnData = String.format("%s、%s", lsnData, lsnname);
                }
            }
        }

        // A student without parbasarray gives an empty parent list.
        JSONArray paarray = object.has("parbasarray") ? object.getJSONArray("parbasarray") : new JSONArray();
        parentList = new ArrayList<>();
        for (int i = 0; i < paarray.length(); i++) {
            JSONObject extra = paarray.getJSONObject(i);
            extra.put("stdid", id);
            parentList.add(extra);
        }
        parAdapter.notifyDataSetChanged();

        // The card color comes from ColorMapper for the abslib code, and Color.parseColor must
        // accept it or this throws.
        libLayout.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));
        nameText.setText(data);
        libText.setText(abslibname);
        teaText.setText(teaNameData);

        AlertDialog dialog = b.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Dismisses the loader and shows an error. The text is the server message after its first
     * colon; for example, E1:timeout gives timeout, and a message with no colon is shown whole.
     * getall and getstats failures show fixed messages instead.
     */
    @Override
    public void onFailure(JSONObject response, String ApiName) {
        try {
            progressDialog.dismiss();
            String message;
            if (response.has("message")) {
                message = response.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Without a colon, indexOf returns -1, so substring(0) keeps the whole message.
            int first = message.indexOf(":");
            String errorMessage = message.substring(first + 1);

            switch (ApiName) {
                case "getall":
                    errorMessage = "取得班級點名情形失敗";
                    break;
                case "getstats":
                    errorMessage = "取得統計資料失敗";
                    break;
            }
            new android.app.AlertDialog.Builder(MorningAbsentSchoolActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 11022 is the request code that openClassActivity uses, and a successful return reloads the
     * dashboard. Whatever the result, the profile read at start is set back on SchoolApp.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11022 && resultCode == RESULT_OK) {
            reloadData();
        }
        SchoolApp.getInstance().setUserProfile(sessionConfig);
    }

    /**
     * Only the first back press goes to onCancel; repeated key events fall through to the default
     * handling.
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
     * Central response router keyed by API name. JSON errors propagate to the caller because the
     * method declares JSONException, except in getAbsorderData, where every exception is caught
     * and ignored.
     */
    @Override
    public void onSuccess(JSONArray data, String ApiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + ApiName + " para = " + data);
        AppLog.log(tag, "ApiName = " + ApiName + " extra = " + extra);
        switch (ApiName) {
            case "getoption":
                // The options request comes back here: parseOptions builds the memo text,
                // parseYearSchoolTypes fills the year map, and applyOptions checks access and
                // starts the data loads.
                parseOptions(data, extra);
                parseYearSchoolTypes(extra);
                applyOptions(extra);
                break;
            case "getstats":
                showStats(extra);
                break;
            case "getLeaveList":
            case "getAbsentList":
            case "getFevorList":
                progressDialog.dismiss();
                // A response without stds gives an empty list.
                JSONArray stdsData = extra.has("stds") ? extra.getJSONArray("stds") : new JSONArray();

                stdList = stdsData;
                dispatchList(ApiName, stdsData);

                // For leave responses the chip list is rebuilt: the filter is cleared, then only
                // categories with absent false and a nonzero count are kept. For example, an entry
                // with count 0, or with absent true, is dropped.
                if (ApiName.equals("getLeaveList")) {
                    JSONArray simbols = extra.has("simbols") ? extra.getJSONArray("simbols") : new JSONArray();
                    libFilter = "";
                    simbolLibs.clear();
                    libAdapter.refresh();

                    for (int i = 0; i < simbols.length(); i++) {
                        JSONObject object = simbols.getJSONObject(i);

                        boolean absent = object.optBoolean("absent", false);
                        int ct = object.optInt("count", 0);

                        if (!absent && ct != 0) {
                            simbolLibs.add(object);
                            libAdapter.refresh();
                        }
                    }
                }
                break;
            case "getSetnyearlsn":
                JSONArray nyearlsns = extra.optJSONArray("nyearlsns");
                leaveAbsorders = "";
                // Joins the absorder values in order with commas; for example, 2, 3 and 5 give
                // 2,3,5.
                for (int i = 0; i < nyearlsns.length(); i++) {
                    JSONObject obj = nyearlsns.getJSONObject(i);
                    String absorder = obj.optString("absorder");
                    if (leaveAbsorders.equals("")) {
                        leaveAbsorders = absorder;
                    } else {
                        leaveAbsorders = String.format("%s,%s", leaveAbsorders, absorder);
                    }
                }
                break;
            case "updateStabsentlsn":
                progressDialog.dismiss();
                // Reloads the whole dashboard after the update is reported.
                reloadData();
                break;
            case "getAbsorderData":
                try {
                    progressDialog.dismiss();
                    // classList is set before the dispatch, so the cards and onConfirm filter the
                    // same rows. When is_class is false, the stats, tabs and list are hidden and a
                    // no-class message appears in their place. When it is true, the message is
                    // reset so later empty lists show the no-data text.
                    classList = data;
                    dispatchList("getClsList", data);
                    isClassDay = extra.optBoolean("is_class");
                    if (extra.optBoolean("is_class")) {
                        statLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.modeltabLayout).setVisibility(View.VISIBLE);
                        listRecycler.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.GONE);
                        noDataText.setText("查無資料");
                    } else {
                        statLayout.setVisibility(View.GONE);
                        findViewById(R.id.modeltabLayout).setVisibility(View.GONE);
                        listRecycler.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                        noDataText.setText("本日不用上課");
                    }
                } catch (Exception e) {

                }
                break;
            case "rollcall_remind":
                // Reloads the class tab so the new remind_time appears. The getAbsorderData
                // response of that reload is what dismisses the loader shown for the reminder.
                onTagSelected(0);
                break;
            case "stdleave_remind":
                JSONObject jsonObject = data.getJSONObject(0);
                int value = jsonObject.optInt("value");
                // A value of 0 means the push failed. Any other value reloads the selected
                // student's notification record so the new entry appears.
                if (value == 0) {
                    Toast.makeText(this, "發送失敗", Toast.LENGTH_LONG).show();
                } else {
                    loadParentRecord(selectedStudent);
                }
                progressDialog.dismiss();
                break;
            case "getNoti":
                // No loader was shown for this request, so this branch dismisses none.
                notiList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    notiList.add(obj);
                }
                msgAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Chip row of leave categories, read from simbolLibs. Tapping a chip toggles libFilter between
     * that chip's code and empty, then filters stdList again as the leave list without sending a
     * new request.
     */
    class AbsentLibAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentLibAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Redraws every chip. The getLeaveList branch calls it after clearing simbolLibs and after
         * adding each category.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_lib_list_item, parent, false);
            RecyclerView.ViewHolder holder = new LibViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            LibViewHolder holder = (LibViewHolder) viewHolder;
            final JSONObject object = simbolLibs.get(position);

            final String abslib = object.optString("abslib");
            String name = object.optString("name");
            // The count gets the 人 suffix, so 4 gives 4人.
            String count = String.format("%d人", object.optInt("count"));

            holder.libNameText.setText(name);
            holder.countText.setText(count);
            holder.libCard.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));
            holder.libCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (libFilter.equals(abslib)) {
                        libFilter = "";
                    } else {
                        libFilter = abslib;
                    }

                    dispatchList("getLeaveList", stdList);
                }
            });
        }

        @Override
        public int getItemCount() {
            return simbolLibs.size();
        }

        /**
         * Looks up the name, count and card views of one chip layout.
         */
        class LibViewHolder extends RecyclerView.ViewHolder {
            AlleTextView libNameText;
            AlleTextView countText;
            CardView libCard;

            LibViewHolder(View itemView) {
                super(itemView);
                libNameText = itemView.findViewById(R.id.libnameText);
                countText = itemView.findViewById(R.id.countText);
                libCard = itemView.findViewById(R.id.cardView);
            }
        }
    }

    /**
     * Row adapter for all four list modes. mode must be set before holders are created, because
     * both inflation and holder lookups branch on it. Binding reads displayList and the activity's
     * isClassDay, isFutureDate, date and userInfo.
     */
    class StudentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private String mode;
        private final LayoutInflater inflater;
        private final Context context;

        public StudentListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // cls, leave and the pair miss and fevor each inflate their own layout; miss and fevor
            // share one layout.
            if (mode.equals("cls")) {
                view = inflater.inflate(R.layout.models_morning_absent_school_cls_list_item, parent, false);
            } else if (mode.equals("leave")) {
                view = inflater.inflate(R.layout.models_morning_absent_school_leave_list_item, parent, false);
            } else if (mode.equals("miss") || mode.equals("fevor")) {
                view = inflater.inflate(R.layout.models_morning_absent_school_miss_list_item, parent, false);
            }

            RecyclerView.ViewHolder holder = new StudentViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            StudentViewHolder holder = (StudentViewHolder) viewHolder;
            final JSONObject object = displayList.get(position);

            try {
                if (mode.equals("cls")) {
                    String classname = object.optString("classname");
                    String classid = object.optString("classid");
                    String teaidno = object.optString("teaidno");
                    String teaname = object.optString("teaname");
                    String remindTime = object.optString("remind_time");
                    String submit_teaname = object.optString("submit_teaname");
                    String submit_datetime = object.optString("submit_datetime");

                    holder.clsText.setText(classname);
                    holder.nameText.setText(teaname);
                    holder.sendBtn.setVisibility(View.GONE);

                    // An empty submit_datetime means the class has not finished roll call. The
                    // send button appears only when the class has a teacher id, the day is a class
                    // day and the date is not in the future. The last remind time is shown only
                    // when there is one.
                    if (submit_datetime.isEmpty()) {
                        holder.statusText.setVisibility(View.GONE);
                        if (!teaidno.isEmpty() && isClassDay && !isFutureDate) {
                            holder.sendBtn.setVisibility(View.VISIBLE);
                        }
                        String remindData = String.format("%s已提醒", DateTools.formatWithPattern(remindTime, false, "4"));
                        holder.remindText.setText(remindData);
                        if (remindTime.equals("")) {
                            holder.remindText.setVisibility(View.GONE);
                        } else {
                            holder.remindText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // For a submitted class, the row shows who finished and when, formatted
                        // with pattern 61, and hides the remind text.
                        String data = String.format("%s %s完成點名", submit_teaname, DateTools.formatWithPattern(submit_datetime, false, "61"));
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(data);
                        holder.remindText.setVisibility(View.GONE);
                    }

                    // The send button reminds this class's teacher after confirmation. Tapping the
                    // row opens that class's roll-call screen.
                    holder.sendBtn.setOnClickListener((view) -> onStudentClick(object, view));
                    holder.layoutRoot.setOnClickListener((view) -> onLibClick(classid, view));
                } else if (mode.equals("leave")) {
                    // Leave rows show the student, the leave category with its color, who recorded
                    // it and when, the lessons involved, and the selected date formatted with
                    // pattern 7.
                    String name = object.optString("name");
                    String classname = object.optString("classname");
                    String no = object.optString("no");
                    String abslibname = object.optString("abslibname");
                    String data = String.format("%s(%s %s號)", name, classname, no);

                    int id = object.optInt("id");
                    StudentInfo studentInfo = StudentStore.getInstance(context).findById(id);

                    if (studentInfo != null) {
                        String personalPhoto = userInfo.getSchno();
                        PersonalPhotoLoader.showStudentPhoto(holder.photo, personalPhoto, id);
                    }

                    String abslib = object.optString("abslib");
                    String con_username = object.optString("con_username");
                    String con_time = object.optString("con_time");
                    con_time = DateTools.formatWithPattern(con_time, false, "4");
                    String today = DateTools.formatWithPattern(date, false, "7");
                    String teaNameData = String.format("%s老師 %s紀錄", con_username, con_time);

                    // Lesson names are joined with the enumeration comma, so A, B and C give
                    // A、B、C. Without lsns the lesson text is empty.
                    JSONArray lsns = object.optJSONArray("lsns");
                    String lsnData = "";
                    if (lsns != null) {
                        for (int i = 0; i < lsns.length(); i++) {
                            String lsnname = lsns.getString(i);
                            if (lsnData.isEmpty()) {
                                lsnData = lsnname;
                            } else {
                                lsnData = String.format("%s、%s", lsnData, lsnname);
                            }
                        }
                    }

                    holder.libCard.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));
                    holder.nameText.setText(data);
                    holder.libText.setText(abslibname);
                    holder.teaText.setText(teaNameData);
                    holder.lsnText.setText(lsnData);
                    holder.dateText.setText(today);
                } else if (mode.equals("miss") || mode.equals("fevor")) {
                    // Absent and fevor rows share one layout. They differ in whether the category
                    // card shows and whether the parent reminder button is offered.
                    String name = object.optString("name");
                    String classname = object.optString("classname");
                    String no = object.optString("no");
                    String abslibname = object.optString("abslibname");
                    String data = String.format("%s(%s %s號)", name, classname, no);

                    int id = object.optInt("id");
                    StudentInfo studentInfo = StudentStore.getInstance(context).findById(id);
                    String idno = "";
                    if (studentInfo != null) {
                        String personalPhoto = userInfo.getSchno();
                        PersonalPhotoLoader.showStudentPhoto(holder.photo, personalPhoto, id);
                        idno = studentInfo.getIdno();
                    }

                    String abslib = object.optString("abslib");
                    String con_username = object.optString("con_username");
                    String con_time = object.optString("con_time");
                    con_time = DateTools.formatWithPattern(con_time, false, "4");
                    String today = DateTools.formatWithPattern(date, false, "7");
                    String teaNameData = String.format("%s老師 %s紀錄", con_username, con_time);

                    JSONArray lsns = object.optJSONArray("lsns");
                    String lsnData = "";
                    if (lsns != null) {
                        for (int i = 0; i < lsns.length(); i++) {
                            String lsnname = lsns.getString(i);
                            if (lsnData.isEmpty()) {
                                lsnData = lsnname;
                            } else {
                                lsnData = String.format("%s、%s", lsnData, lsnname);
                            }
                        }
                    }

                    holder.libCard.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));
                    // Fevor rows hide the category card.
                    if (mode.equals("fevor")) {
                        holder.libCard.setVisibility(View.GONE);
                    } else {
                        holder.libCard.setVisibility(View.VISIBLE);
                    }

                    holder.nameText.setText(data);
                    holder.libText.setText(abslibname);
                    holder.teaText.setText(teaNameData);

                    // The parent reminder is offered only in miss mode and only when the row has
                    // at least one parent entry.
                    JSONArray parArray = object.has("parbasarray") ? object.getJSONArray("parbasarray") : new JSONArray();
                    if (parArray.length() > 0 && mode.equals("miss")) {
                        holder.sendBtn.setVisibility(View.VISIBLE);
                    } else {
                        holder.sendBtn.setVisibility(View.GONE);
                    }

                    holder.sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                showEmergencyDialog(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // idno stays empty when the student is not in StudentStore, and that empty
                    // value is passed to the student info screen.
                    String finalIdno = idno;
                    holder.callBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openStdInfo(finalIdno);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void onStudentClick(final JSONObject object, View view) {
            confirmSendRemind(object);
        }

        private void onLibClick(final String classid, View view) {
            openClassActivity(classid);
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        /**
         * Only the views for the mode in effect at creation are looked up, and the rest stay null.
         * A holder therefore has to be bound in the same mode it was built in.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            // used by cls
            RelativeLayout layoutRoot;
            AlleTextView clsText;
            AlleTextView nameText;
            AlleTextView statusText;
            AlleTextView sendBtn;
            AlleTextView remindText;
            ImageView icon;
            // used by leave, miss and fevor
            RoundedImageView photo;
            AlleTextView libText;
            CardView libCard;
            AlleTextView teaText;
            AlleTextView dateText;
            AlleTextView lsnText;
            AlleTextView callBtn;

            StudentViewHolder(View itemView) {
                super(itemView);
                layoutRoot = itemView.findViewById(R.id.layout);
                if (mode.equals("cls")) {
                    clsText = itemView.findViewById(R.id.clsText);
                    nameText = itemView.findViewById(R.id.nameText);
                    statusText = itemView.findViewById(R.id.statusText);
                    sendBtn = itemView.findViewById(R.id.sendBtn);
                    remindText = itemView.findViewById(R.id.remindText);
                    icon = itemView.findViewById(com.youth.banner.R.id.icon);
                }

                if (mode.equals("leave")) {
                    photo = itemView.findViewById(R.id.image);
                    nameText = itemView.findViewById(R.id.nameText);
                    libText = itemView.findViewById(R.id.libText);
                    libCard = itemView.findViewById(R.id.libLayout);
                    teaText = itemView.findViewById(R.id.teaText);
                    dateText = itemView.findViewById(R.id.dateText);
                    lsnText = itemView.findViewById(R.id.lsnText);
                }
                if (mode.equals("miss") || mode.equals("fevor")) {
                    photo = itemView.findViewById(R.id.image);
                    nameText = itemView.findViewById(R.id.nameText);
                    libText = itemView.findViewById(R.id.libText);
                    libCard = itemView.findViewById(R.id.libLayout);
                    teaText = itemView.findViewById(R.id.teaText);
                    sendBtn = itemView.findViewById(R.id.sendBtn);
                    callBtn = itemView.findViewById(R.id.callBtn);
                    remindText = itemView.findViewById(R.id.remindText);
                }
            }
        }
    }

    /**
     * Rows of the parent notification record. The send time uses pattern 8. rawdata is parsed as
     * JSON, and its parlibno decides the line: 1 shows the father line, 2 the mother line, and any
     * other value neither. Read status depends only on whether read_time is empty.
     */
    class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_dialog_msg_list_item, parent, false);
            RecyclerView.ViewHolder holder = new MessageViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            final JSONObject object = notiList.get(position);

            String data = object.optString("sms_factsnd");
            data = DateTools.formatWithPattern(data, false, "8");

            data = String.format("%s 發送推播", data);

            String rawdata = object.optString("rawdata");
            String read_time = object.optString("read_time");
            try {
                JSONObject obj = new JSONObject(rawdata);
                String history_name = obj.optString("history_name");
                String parlibno = obj.optString("parlibno");

                // Both lines are hidden first, so a recycled row shows at most the one that
                // matches.
                holder.fatherLayout.setVisibility(View.GONE);
                holder.motherLayout.setVisibility(View.GONE);

                if (parlibno.equals("1")) {
                    holder.fatherLayout.setVisibility(View.VISIBLE);
                    holder.fatherNameText.setText(history_name);
                    if (read_time.isEmpty()) {
                        holder.fatherStatusText.setText("未讀");
                        holder.fatherStatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        holder.fatherStatusText.setText("已讀");
                        holder.fatherStatusText.setTextColor(Color.parseColor("#4a8343"));
                    }
                } else if (parlibno.equals("2")) {
                    holder.motherLayout.setVisibility(View.VISIBLE);
                    holder.motherNameText.setText(history_name);
                    if (read_time.isEmpty()) {
                        holder.motherStatusText.setText("未讀");
                        holder.motherStatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        holder.motherStatusText.setText("已讀");
                        holder.motherStatusText.setTextColor(Color.parseColor("#4a8343"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set outside the try, so the time still shows when rawdata is not valid JSON.
            holder.timeText.setText(data);
        }

        @Override
        public int getItemCount() {
            return notiList.size();
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            AlleTextView timeText;
            AlleTextView fatherNameText;
            AlleTextView fatherStatusText;
            AlleTextView motherNameText;
            AlleTextView motherStatusText;
            LinearLayout fatherLayout;
            LinearLayout motherLayout;

            MessageViewHolder(View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                fatherNameText = itemView.findViewById(R.id.fnameText);
                fatherStatusText = itemView.findViewById(R.id.fstatusText);
                motherNameText = itemView.findViewById(R.id.mnameText);
                motherStatusText = itemView.findViewById(R.id.mstatusText);
                fatherLayout = itemView.findViewById(R.id.flayout);
                motherLayout = itemView.findViewById(R.id.mlayout);
            }
        }
    }

    /**
     * Parent rows in the emergency dialog. parlibno 1 to 4 give the father, mother, guardian and
     * other titles, and any other value leaves the title empty.
     */
    class ParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ParentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_dialog_par_list_item, parent, false);
            RecyclerView.ViewHolder holder = new ParentViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            ParentViewHolder holder = (ParentViewHolder) viewHolder;
            final JSONObject object = parentList.get(position);

            String type = object.optString("parlibno");
            String title = "";
            switch (type) {
                case "1":
                    title = "父親";
                    break;
                case "2":
                    title = "母親";
                    break;
                case "3":
                    title = "監護人";
                    break;
                case "4":
                    title = "其他";
                    break;
            }

            holder.titleText.setText(title);

            String name = object.optString("name");
            holder.nameText.setText(name);

            holder.sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new android.app.AlertDialog.Builder(MorningAbsentSchoolActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("是否發送推播給家長")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row's own object is passed as both student and parent:
                                    // idno is the parent's own, and stdid was added in
                                    // showEmergencyDialog.
                                    sendStdLeaveRemind(object, object);
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return parentList.size();
        }

        class ParentViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView nameText;
            AlleTextView sendBtn;

            ParentViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.nameTitle);
                nameText = itemView.findViewById(R.id.nameText);
                sendBtn = itemView.findViewById(R.id.sendBtn);
            }
        }
    }

    /**
     * Intent values are used only when fromAbsent is true; otherwise rollcallType stays 1, date
     * stays empty and absorder stays 0. The profile captured here is the one onActivityResult puts
     * back.
     */
    private void readIntentExtras() {
        fromAbsent = getIntent().getBooleanExtra("fromAbsent", false);
        if (fromAbsent) {
            rollcallType = getIntent().getStringExtra("rollcall_type");
            date = getIntent().getStringExtra("date");
            absorder = getIntent().getIntExtra("absorder", -1);
        }
        sessionConfig = SchoolApp.getInstance().getUserProfile();
        // The feature label is replaced for one package name.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            rollcallLabel = "上課YO";
        }
    }

    /**
     * Opens the student info screen for idno with from_morning_absent set.
     */
    private void openStdInfo(String idno) {
        Intent i = new Intent(MorningAbsentSchoolActivity.this, StdInfoActivity.class);
        i.putExtra("idno", idno);
        i.putExtra("from_morning_absent", true);
        startActivity(i);
    }

    /**
     * Opens one class's roll-call screen with the current date, authority and type, plus absorder
     * for type 2. The result returns to onActivityResult under request code 11022.
     */
    private void openClassActivity(String classid) {
        Intent i = new Intent(MorningAbsentSchoolActivity.this, MorningAbsentClassActivity.class);
        i.putExtra("nowDate", date);
        i.putExtra("classid", classid);
        i.putExtra("auth", authCode);
        i.putExtra("rollcall_type", rollcallType);
        if (rollcallType.equals("2")) {
            i.putExtra("absorder", absorder);
        }
        startActivityForResult(i, 11022);
    }

    /**
     * The order matters. Adapters and the progress dialog come before any view or request. Intent
     * extras are read before the date bar so it gets the intent date. The tab fragment exists
     * before the click listeners that use it. The options request goes last because its response
     * starts the access check and data loading.
     */
    private void initComponents() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(MorningAbsentSchoolActivity.this);
        libAdapter = new AbsentLibAdapter(MorningAbsentSchoolActivity.this);
        clsAdapter = new StudentListAdapter(MorningAbsentSchoolActivity.this);
        leaveAdapter = new StudentListAdapter(MorningAbsentSchoolActivity.this);
        missAdapter = new StudentListAdapter(MorningAbsentSchoolActivity.this);
        msgAdapter = new MessageAdapter(MorningAbsentSchoolActivity.this);
        parAdapter = new ParentAdapter(MorningAbsentSchoolActivity.this);
        progressDialog = new ProgressDialog(MorningAbsentSchoolActivity.this);
        readIntentExtras();
        // The toolbar starts with type 4 until a tab is loaded.
        showTopFragment(4);
        showTabFragment(currentTab);
        initViews();
        setupDateBar();
        setClickListeners();
        loadOptions();
    }

    /**
     * Requests the day's leave students with absent 0 under the API name getLeaveList, so the
     * response fills the leave list and the category chips.
     */
    protected void loadDayStats() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject object = new JSONObject();
        try {
            object.put("method", "daystats");
            object.put("date", date);
            object.put("absent", "0");
            if (rollcallType.equals("2")) {
                object.put("absorder", absorder);
            }
            new AbsentApi(this).getNabsDate(
                    "getLeaveList",
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests absent students with absent 1. isFevor adds type 2 and changes the API name, so the
     * response goes into fevorArray instead of absentArray.
     */
    protected void loadAbsentList(boolean isFevor) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject object = new JSONObject();
        try {
            String ApiName = isFevor ? "getFevorList" : "getAbsentList";
            object.put("method", "daystats");
            object.put("date", date);
            object.put("absent", "1");
            if (isFevor) {
                object.put("type", "2");
            }
            object.put("app", "1");
            if (rollcallType.equals("2")) {
                object.put("absorder", absorder);
            }
            new AbsentApi(this).getNabsDate(
                    ApiName,
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends checkisclass with the given year and the current date, without showing the loader.
     */
    protected void checkClassYear(String year) {
        JSONObject object = new JSONObject();
        try {
            object.put("checkisclass", "1");
            object.put("date", date);
            object.put("year", year);
            new AbsentApi(this).getSetNYearLsn(
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic request where method also serves as the API name; reloadData uses it for getstats.
     * rollcall_type is always sent.
     */
    protected void requestData(String method) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject object = new JSONObject();
            object.put("method", method);
            object.put("date", date);
            object.put("rollcall_type", rollcallType);
            if (rollcallType.equals("2")) {
                object.put("absorder", absorder);
            }
            new AbsentApi(this).getSetNabsDate(
                    method,
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the class rows for the date. This request shows no loader, but its response branch
     * dismisses one.
     */
    protected void loadAbsorderData() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("date", date);
            jsonObject.put("method", "getAbsorderData");
            jsonObject.put("rollcall_type", rollcallType);
            if (rollcallType.equals("2")) {
                jsonObject.put("absorder", absorder);
            }
            new AbsentApi(this).getStdAttend("getAbsorderData", SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the option libraries, the config and basyear for the user's school year and
     * semester, each flag set to 1.
     */
    protected void loadOptions() {
        try {
            JSONObject object = new JSONObject();
            object.put("simbollib", "1");
            object.put("simbolliball", "1");
            object.put("config", "1");
            object.put("basyear", "1");
            object.put("seyear", userInfo.getSeyear());
            object.put("sesem", userInfo.getSesem());
            new AbsentApi(this).getOption(
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loader and sends a rollcall_remind payload built by onConfirm or
     * confirmSendRemind.
     */
    protected void sendRemindRequest(JSONObject object) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            new AbsentApi(this).insertAbsNotification(
                    "rollcall_remind",
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the parent reminder from the date, leaveAbsorders, the parent's idno and stdid.
     * leaveAbsorders holds whatever the latest year lookup returned.
     */
    protected void sendStdLeaveRemind(JSONObject object, JSONObject parent) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject obj = new JSONObject();
            obj.put("date", this.date);
            obj.put("leave_absorders", this.leaveAbsorders);
            obj.put("method", "stdleave_remind");
            obj.put("paridno", parent.optString("idno"));
            obj.put("stdid", object.opt("stdid"));

            new AbsentApi(this).insertAbsNotification(
                    "stdleave_remind",
                    session.getTargetUrlBase(),
                    obj,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the par_record notification history for the student whose id is under id. The
     * getNoti branch in onSuccess fills notiList from the response.
     */
    protected void loadParentRecord(JSONObject object) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("date", this.date);
            obj.put("method", "par_record");
            obj.put("stdid", object.opt("id"));
            new AbsentApi(this).getNoti(
                    session.getTargetUrlBase(),
                    obj,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
