/*
 * Builds the hub screen of the class communication book, with one section each for lessons,
 * homework, announcements, messages and signing. initData binds the views, attaches one shared
 * click listener, installs the toolbar and asks the server which sections (pty items) the user may
 * see. Every ClassBookApi request answers through onSuccess or onFailure, keyed by its api name
 * string, and onSuccess hands each answer to a fill method that rebuilds its section with at most
 * three cards bound by WeldaLorCards. onResume hides every section, then walks
 * WeldaLorCards.ptyItems to show and request only the enabled ones. The getPty answer fills that
 * list and calls onResume again. A parent's sign tap posts newSign, and its answer reloads the
 * sign state.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ClassBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import files.DownloadCallback;
import files.FilePicker;
import app.model.AccountData;
import app.sidebar.OnPtyClickListener;
import app.sidebar.SideBarFragment;
import toolbar.TabCallback;
import toolbar.ToolbarFragment;
import app.util.DateTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Hub screen of the class communication book (班級生活圈).
 * <p>
 * Shows the lessons, homework, announcements, messages and signing
 * sections that are enabled for the current user, each with up to three cards.
 * @see WeldaLorCards
 */
public class CommMainActivity extends NetworkStatusActivity implements
        ApiCallback, TabCallback, OnPtyClickListener, DownloadCallback {
    /**
     * Is on duty
     * @see CommSignActivity
     */
    public static boolean isOnDuty;
    /**
     * Simple class name used as the log tag, cut after the last dot: for example, a name ending in
     * ".CommMainActivity" gives "CommMainActivity".
     */
    private final String tag = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Class name of the on-duty class, found in the getPty answer and passed to CommSignActivity
     * as the duty_clsname extra. It stays empty until such a class is found.
     */
    private String dutyClsname = "";

    /**
     * Static accessors that take the activity as an argument, so the anonymous listener and
     * runnable below can reach private members through them.
     */
    static String getTag(CommMainActivity commMainActivity) {

        return commMainActivity.tag;
    }

    static String getDutyClsname(CommMainActivity commMainActivity) {

        return commMainActivity.dutyClsname;
    }

    static AlleTextView getSignTextView(CommMainActivity commMainActivity) {

        return commMainActivity.tvSign;
    }

    /**
     * Posts the parent's sign for today. The button text refreshes later, when the newSign answer
     * triggers requestSignPar.
     */
    static void triggerSign(CommMainActivity commMainActivity) {

        commMainActivity.requestNewSign();
    }

    // Screen view
    private DrawerLayout drawerLayout;
    /**
     * Supplies the base URL and access token that every request in this class sends.
     */
    private SchoolApp session;
    private AccountData userInfo;
    /**
     * Shown only by requestPty and dismissed by every onSuccess and onFailure, so the first answer
     * of any kind hides it.
     */
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;

    // Side bar
    private SideBarFragment sideFragment;


    // Main view
    // Lesson record section
    private LinearLayout headerLsnLayout;
    private AlleTextView tvNameLsn;

    private LinearLayout linearLsn;

    // Homework section
    private LinearLayout headerHwkLayout;
    private AlleTextView tvNameHwk;

    private LinearLayout linearHwk;

    // Announcement section
    private LinearLayout headerAnnLayout;
    private AlleTextView tvNameAnn;

    private LinearLayout linearAnn;

    // Message section
    private LinearLayout headerMsgLayout;
    private AlleTextView tvNameMsg;

    private LinearLayout linearMsg;

    // Signing parent section
    private LinearLayout headerSignLayout;
    private AlleTextView tvNameSign;

    private LinearLayout linearSign;
    private AlleTextView tvSignMore, tvSignStd, tvSignSign, tvSignUnsign;
    /**
     * Parent sign button. Its text also acts as state: a tap signs only while it shows the
     * unsigned label that the getSignPar handler sets.
     */
    private AlleTextView tvSign;

    /**
     * To init the relative parameter
     * @see SchoolApp#getInstance()
     * @see AccountRepository
     */
    private void initData() {
        // The fields are set before the calls below because bindViews, the listeners and
        // requestPty all read them.
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // Views must be bound before setClickListeners attaches to them and before onResume
        // changes their visibility.
        bindViews();
        setClickListeners();
        setupTopFragment();

        // Runs last because it uses progressDialog and session, which are set above.
        requestPty();
    }

    /**
     * 事件公告
     *
     * @param annList
     */
    private void fillAnnouncements(JSONArray annList) {
        // Clearing first keeps cards from stacking up, since answers arrive again each time
        // onResume re-requests the section.
        linearAnn.removeAllViews();
        // Announcements sit side by side, so the cards use WRAP_CONTENT width, while the other
        // sections stack full-width cards.
        linearAnn.setOrientation(LinearLayout.HORIZONTAL);
        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Full margin on the sides and half margin above and below. For example, a margin of 16px
        // gives 16, 8, 16, 8.
        params.setMargins(margin, margin / 2, margin, margin / 2);

        // Stops at whichever comes first, the list end or three cards: five items show indices 0
        // to 2, and two items show 0 and 1.
        for (int i = 0; i < annList.length() && i != 3; i++) {
            final JSONObject dailyAnnouncement = annList.optJSONObject(i);
            // Inflated without a parent, so the layout params are set by hand on the next line
            // before the card is added.
            View commAnnView = inflater.inflate(R.layout.item_comm_ann, null);
            commAnnView.setLayoutParams(params);

            linearAnn.addView(WeldaLorCards.bindAnnouncementCard(this, commAnnView, dailyAnnouncement));
        }
    }

    /**
     * Looks up every section's header, title and card container in activity_comm_main. It runs
     * once, from initData.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        // Lesson record section
        headerLsnLayout = findViewById(R.id.linear_header_lsn);
        tvNameLsn = findViewById(R.id.tv_name_lsn);
        linearLsn = findViewById(R.id.linear_lsn);

        // Homework section
        headerHwkLayout = findViewById(R.id.linear_header_hwk);
        tvNameHwk = findViewById(R.id.tv_name_hwk);
        linearHwk = findViewById(R.id.linear_hwk);

        // Announcement section
        headerAnnLayout = findViewById(R.id.linear_header_ann);
        tvNameAnn = findViewById(R.id.tv_name_ann);
        linearAnn = findViewById(R.id.linear_ann);

        // Message section
        headerMsgLayout = findViewById(R.id.linear_header_msg);
        tvNameMsg = findViewById(R.id.tv_name_msg);
        linearMsg = findViewById(R.id.linear_msg);

        // Signing parent section
        headerSignLayout = findViewById(R.id.linear_header_sign);
        tvNameSign = findViewById(R.id.tv_name_sign);
        linearSign = findViewById(R.id.linear_sign);
        tvSignMore = findViewById(R.id.tv_sign_more);
        tvSignStd = findViewById(R.id.tv_sign_std);
        tvSignSign = findViewById(R.id.tv_sign_sign);
        tvSignUnsign = findViewById(R.id.tv_sign_unsign);
        tvSign = findViewById(R.id.tv_sign);
    }

    /**
     * 班級作業
     * @param homeworksList
     */
    private void fillHomework(JSONArray homeworksList) {
        // Same pattern as announcements, but with full-width cards stacked in the container's own
        // orientation, three at most.
        linearHwk.removeAllViews();

        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, margin / 2);

        for (int i = 0; i < homeworksList.length() && i != 3; i++) {
            final JSONObject dailyHomework = homeworksList.optJSONObject(i);
            View commHwkView = inflater.inflate(R.layout.item_hwk, null);
            commHwkView.setLayoutParams(params);

            linearHwk.addView(WeldaLorCards.bindHwkCard(this, commHwkView, dailyHomework));
        }
    }

    private void setClickListeners() {
        // One listener serves all six views and branches on the clicked view's id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                switch (v.getId()) {
                    case R.id.linear_header_lsn:
                        intent.setClass(CommMainActivity.this, CommLsnListActivity.class);
                        startActivity(intent);

                        break;

                    case R.id.linear_header_hwk:
                        intent.setClass(CommMainActivity.this, CommHwkListActivity.class);
                        startActivity(intent);

                        break;

                    case R.id.linear_header_ann:
                        intent.setClass(CommMainActivity.this, CommAnnActivity.class);
                        startActivity(intent);

                        break;

                    case R.id.linear_header_msg:
                        intent.setClass(CommMainActivity.this, CommMsgActivity.class);
                        startActivity(intent);

                        break;

                    case R.id.linear_header_sign:
                        // Only school users open the sign details. For other user types a header
                        // tap does nothing.
                        if (WeldaLorCards.getUserType(CommMainActivity.this).equals("sch")) {
                            intent.setClass(CommMainActivity.this, CommSignActivity.class);
                            // Sends the class name found in the getPty answer, which is empty if
                            // no on-duty class has been seen yet.
                            intent.putExtra("duty_clsname", getDutyClsname(CommMainActivity.this));
                            startActivity(intent);
                        }

                        break;

                    case R.id.tv_sign:
                        // Signs only while the button shows the unsigned label and the user is a
                        // parent. Once getSignPar has set the signed text, later taps do nothing.
                        if (getSignTextView(CommMainActivity.this).getText().toString().equals("家長簽名")) {
                            if (WeldaLorCards.getUserType(CommMainActivity.this).equals("par")) {
                                triggerSign(CommMainActivity.this);
                            }
                        }

                        break;

                    default:
                        break;
                }
            }
        };

        headerLsnLayout.setOnClickListener(onClickListener);
        headerHwkLayout.setOnClickListener(onClickListener);
        headerAnnLayout.setOnClickListener(onClickListener);
        headerMsgLayout.setOnClickListener(onClickListener);
        headerSignLayout.setOnClickListener(onClickListener);
        tvSign.setOnClickListener(onClickListener);
    }

    private void fillLessons(JSONArray lessonList) {
        /*
         * 只顯示今日課程，最多三筆
         */
        linearLsn.removeAllViews();
        // Unlike the other fill methods, the loop walks the whole list and skips entries, so the
        // cap counts only lessons dated today.
        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, margin / 2);
        int count = 0;
        for (int j = 0; j < lessonList.length(); j++) {
            final JSONObject dailyLesson = lessonList.optJSONObject(j);
            // 排除非今日
            String date = dailyLesson.optString("lsn_date");
            // Keeps an entry only when its lsn_date equals today's DateTools.currentTimestamp(8)
            // value. For example, with entries dated yesterday, today, today, today and today, the
            // first three of today's entries are shown.
            if (!date.equals(DateTools.currentTimestamp(8))) continue;
            // 超過3個就不再加入
            if (count < 3) {
            View commLsnView = inflater.inflate(R.layout.item_lsn, null);
            commLsnView.setLayoutParams(params);

            // The new card comes from WeldaLorCards.bindLessonCard, which uses the lesson type
            // names rebuilt in the getLsn handler.
            linearLsn.addView(WeldaLorCards.bindLessonCard(this, commLsnView, dailyLesson, 1));


            // Rises only for lessons added, so it ends at three at most whatever the list length.
            count++;
        }
        }
    }

    private void fillMessages(JSONArray messages) {
        linearMsg.removeAllViews();
        int margin = (int) getResources().getDimension(R.dimen.margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, margin / 2);

        for (int i = 0; i < messages.length(); i++) {
            // Same cap of three as the other sections, written as an early break.
            if (i == 3) {
                break;
            }

            final JSONObject jsonContent = messages.optJSONObject(i);
            View commMsgView = inflater.inflate(R.layout.item_comm_msg, null);
            commMsgView.setLayoutParams(params);

            linearMsg.addView(WeldaLorCards.bindMessageCard(this, commMsgView, jsonContent));
        }
    }

    /**
     * Called on every onResume, so each call builds a new SideBarFragment: it is added if the slot
     * is empty and replaced otherwise.
     */
    private void setupSideFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.sideLayout);
        if (f == null) {
            // sideFragment always points to the newest instance, and the getPty handler calls
            // populateItems on it, so onResume must have run before that answer is handled.
            sideFragment = new SideBarFragment(this);

            f = sideFragment;
            ft.add(R.id.sideLayout, f);
            ft.commit();
        } else {
            sideFragment = new SideBarFragment(this);

            f = sideFragment;
            ft.replace(R.id.sideLayout, f);
            ft.commit();
        }
    }

    private void setupTopFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.modeltopLayout);
            // The toolbar is created before the transaction so the same object can be configured
            // after commit.
            ToolbarFragment toolbarFragment = new ToolbarFragment(this);

            if (f == null) {
                f = toolbarFragment;
                ft.add(R.id.modeltopLayout, f);
                ft.commit();
            } else {
                f = toolbarFragment;
                ft.replace(R.id.modeltopLayout, f);
                ft.commit();
            }

            // Icon and title are set on the fragment object directly, after the commit call.
            toolbarFragment.setIconRes(R.drawable.icon_record_w2)
                    .setTitle("班級生活圈");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Today's announcements of the given class.
     * @param tabToken class number sent as clsno
     */
    private void requestAnnList(String tabToken) {
        JSONObject para = new JSONObject();
        try {
            para.put("method",    "getAnnList");
            para.put("type",    "today");
            para.put("clsno",     tabToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The answer comes back to onSuccess under the name "getAnnList" and shows at most three
        // cards.
        new ClassBookApi(this).selectClassAnnounce("getAnnList",
                session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Used for school-role users. Its answer shares the homework handler with getTodayHomework.
     */
    private void requestHomework() {
        JSONObject para = new JSONObject();
        try {
            para.put("method",    "getClsHomework");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ClassBookApi(this).selectClassHomework("getClsHomework",
                session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Lessons are requested without a date. fillLessons filters the answer to today's entries.
     */
    private void requestLessons() {
        JSONObject para = new JSONObject();
        try {
            para.put("method",    "getLsn");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ClassBookApi(this).selectClassLesson("getLsn", session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    /**
     * @see SchoolApp
     */
    private void requestMessages() {
        // Asks for unreplied messages. The end date is today's DateTools.currentTimestamp(8)
        // value.
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getMsg");
            para.put("sdate", "00000000");
            para.put("edate", DateTools.currentTimestamp(8));
            para.put("type", "unreply");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ClassBookApi(this).selectClassMessage("getMsg", session.getTargetUrlBase(), para,
                session.getAccessToken());
    }

    private void requestPty() {
        // The only request that shows the loading dialog, since the page cannot show any section
        // until this answer arrives.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getPty");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Its answer fills WeldaLorCards.ptyItems, the side bar and the duty state, then re-runs
        // onResume.
        new ClassBookApi(this).selectClassParty("getPty", session.getTargetUrlBase(), para,
                session.getAccessToken());
    }

    /**
     * 家長簽名
     */
    private void requestSignPar() {
        JSONObject para = new JSONObject();
        try {
            para.put("method",    "list");
            para.put("sign_date", DateTools.currentTimestamp(8));
            // The student id comes from the user seq parsed as an int. If that parse throws, the
            // catch below prints it and the request goes out without std_idno.
            para.put("std_idno", WeldaLorCards.getStudentIdno(this, Integer.parseInt(WeldaLorCards.getUserSeq(this))));
        } catch (Exception e) {
        e.printStackTrace();
    }
        // Its answer drives the sign button's label, colour and background in onSuccess.
        new ClassBookApi(this).selectClassSign("getSignPar", session.getTargetUrlBase(), para,
                session.getAccessToken());
    }

    /**
     * 學校端當日簽名統計
     */
    private void requestSignSch() {
        JSONObject para = new JSONObject();
        try {
            para.put("method",    "list");
            // No student is sent; the day's counts come back in extra, not in the array.
            para.put("sign_date", DateTools.currentTimestamp(8));
        } catch (Exception e) {
        e.printStackTrace();
    }
        new ClassBookApi(this).selectClassSign("getSignSch", session.getTargetUrlBase(), para,
                session.getAccessToken());
    }

    /**
     * 當日作業
     */
    private void requestTodayHomework() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getTodayHomework");
            // Only parents add std_idno. Other non-school users send the method alone.
            if (WeldaLorCards.getUserType(this).equals("par")) {
                para.put("std_idno", WeldaLorCards.getStudentIdno(this, Integer.parseInt(userInfo.getParStdid())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ClassBookApi(this).selectClassHomework("getTodayHomework",
                session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Parent signs for today.
     */
    private void requestNewSign() {
        JSONObject para = new JSONObject();
        try {
            para.put("sign_date", DateTools.currentTimestamp(8));
            // The student id is found the same way as in requestSignPar. The body has no method
            // field, and the api name "newSign" tells onSuccess to reload the sign state.
            para.put("std_idno", WeldaLorCards.getStudentIdno(this, Integer.parseInt(WeldaLorCards.getUserSeq(this))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ClassBookApi(this).insertClassSign("newSign", session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    @Override
    public void onClose() {

        // Opens the side drawer from the start edge.
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onItemClick(String name) {

        // Any side bar choice just closes the drawer; the name is ignored here.
        drawerLayout.closeDrawers();
    }

    @Override
    public void onDownloadComplete(final JSONObject object, final String path) {

        // Posts to the UI thread because the toast and the viewer launch need the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommMainActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.d(getTag(CommMainActivity.this), "path = " + path);

                // On Android 10 (Q) and later the path is opened as a Uri. Older versions turn it
                // into a File, and an IOException there is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(CommMainActivity.this, uri);
                } else {
                    try {
                        File file = FilePicker.toFile(path);
                        FilePicker.openFile(CommMainActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only dismisses the dialog. No message is shown, and every section keeps its current
     * visibility and cards.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_main);

        // The activity registers with the app before initData starts any request.
        SchoolApp.getInstance().registerActivity(this);

        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The side bar is rebuilt on every resume, including the manual onResume call from the
        // getPty handler.
        setupSideFragment();

        // Everything is hidden first, so sections missing from the current pty list stay hidden.
        // The card containers are not reset here; each keeps the visibility from its last answer.
        headerLsnLayout.setVisibility(View.GONE);
        headerHwkLayout.setVisibility(View.GONE);
        headerAnnLayout.setVisibility(View.GONE);
        headerMsgLayout.setVisibility(View.GONE);
        headerSignLayout.setVisibility(View.GONE);
        tvSignMore.setVisibility(View.GONE);
        linearSign.setVisibility(View.GONE);
        tvSign.setVisibility(View.GONE);

        // Each resume sends a fresh request for every enabled section. If the same pty_no appears
        // twice, its request is sent twice.
        for (JSONObject object : WeldaLorCards.ptyItems) {
            String ptyNo = object.optString("pty_no");
            String ptyName = object.optString("pty_name");
            switch (ptyNo) {
                case "01":
                // Both codes open the lessons section.
                case "011":
                    headerLsnLayout.setVisibility(View.VISIBLE);
                    tvNameLsn.setText(ptyName);
                    requestLessons();

                    break;
                case "02":
                    headerHwkLayout.setVisibility(View.VISIBLE);
                    tvNameHwk.setText(ptyName);
                    // The request depends on userInfo.getRole(): "sch" gets class homework, and
                    // any other role gets today's homework.
                    if (userInfo.getRole().equals("sch")) {

                        requestHomework();
                    } else {

                        requestTodayHomework();
                    }

                    break;
                case "03":
                    headerAnnLayout.setVisibility(View.VISIBLE);
                    tvNameAnn.setText(ptyName);
                    // Sends the user token from WeldaLorCards as the class number.
                    requestAnnList(WeldaLorCards.getUserToken(this));

                    break;
                case "04":
                    headerMsgLayout.setVisibility(View.VISIBLE);
                    tvNameMsg.setText(ptyName);
                    requestMessages();

                    break;
                case "05":
                    // The title is set for any user type, but the section shows only for parents,
                    // or for school users while isOnDuty is true. Other user types leave it
                    // hidden.
                    tvNameSign.setText(ptyName);
                    switch (WeldaLorCards.getUserType(this)) {
                        case "par":

                            headerSignLayout.setVisibility(View.VISIBLE);
                            tvSign.setVisibility(View.VISIBLE);
                            requestSignPar();

                            break;
                        case "sch":

                            // isOnDuty is static and is only set to true in this class, in the
                            // getPty handler, so it keeps its value across instances.
                            if (isOnDuty) {
                                headerSignLayout.setVisibility(View.VISIBLE);
                                linearSign.setVisibility(View.VISIBLE);
                                tvSignMore.setVisibility(View.VISIBLE);
                                requestSignSch();
                            }

                            break;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onNoData() {

    }

    @Override
    public void onProgress(String curlProgress, int bytesLoad) {

    }

    @Override
    public void onSuccess(final JSONArray para, String apiName, JSONObject extra) {
        // Logs each answer in full, then dismisses the dialog whatever the api name.
        AppLog.d(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);

        progressDialog.dismiss();

        switch (apiName) {
            case "newSign":
                // A successful sign reloads the parent's sign record, which turns the button into
                // its signed state.
                requestSignPar();

                break;
            case "getAnnList":
                // An empty answer hides only the card container; the section header set in
                // onResume stays visible.
                if (para.length() > 0) {
                    linearAnn.setVisibility(View.VISIBLE);
                    fillAnnouncements(para);
                } else {
                    linearAnn.setVisibility(View.GONE);
                }

                break;
            case "getLsn":
                // Lesson type names are rebuilt on each non-empty lesson answer so that
                // WeldaLorCards can look them up while binding cards. An empty answer leaves the
                // previous maps in place.
                if (para.length() > 0) {
                    WeldaLorCards.lsnTypeNames = new HashMap<>();
                    WeldaLorCards.extraItems = new ArrayList<>();

                    JSONArray lsnTypeList;

                    if (extra.has("lsn_type_list")) {
                        lsnTypeList = extra.optJSONArray("lsn_type_list");
                    } else {
                        lsnTypeList = new JSONArray();
                    }

                    // If lsn_type_list is present but is not an array, optJSONArray gives null and
                    // requireNonNull throws here.
                    for (int i = 0; i < Objects.requireNonNull(lsnTypeList).length(); i++) {
                        JSONObject lsnTypeItem = lsnTypeList.optJSONObject(i);
                        WeldaLorCards.lsnTypeNames.put(lsnTypeItem.optString("no"),
                                lsnTypeItem.optString("name"));
                        WeldaLorCards.extraItems.add(lsnTypeItem);
                    }

                    linearLsn.setVisibility(View.VISIBLE);
                    fillLessons(para);
                } else {
                    linearLsn.setVisibility(View.GONE);
                }

                break;
            case "getMsg":
                if (para.length() > 0) {
                    linearMsg.setVisibility(View.VISIBLE);
                    fillMessages(para);
                } else {
                    linearMsg.setVisibility(View.GONE);
                }

                break;
            case "getPty":
                // The side bar list is rebuilt from the same answer before the duty scan.
                WeldaLorCards.buildPtyList(para);
                sideFragment.populateItems();
                for (int i = 0; i < para.length(); i++) {
                    JSONObject jsonObject = para.optJSONObject(i);

                    JSONArray classListArray;

                    if (jsonObject.has("class_list")) {
                        classListArray = jsonObject.optJSONArray("class_list");
                    } else {
                        classListArray = new JSONArray();
                    }

                    // Null here means class_list exists but is not an array, and that entry is
                    // skipped.
                    if (classListArray != null) {
                        for (int j = 0; j < classListArray.length(); j++) {
                            JSONObject classListObj = classListArray.optJSONObject(j);

                            if (classListObj.optBoolean("is_on_duty")) {
                                String duty = classListObj.optString("clsname");

                                // A blank clsname falls back to clsno.
                                if (StringUtil.isBlank(duty)) {
                                    duty = classListObj.optString("clsno");
                                }

                                isOnDuty = true;
                                dutyClsname = duty;

                                // Exits only the inner loop, so a later pty entry can overwrite
                                // dutyClsname. For example, if entry A has class 301 on duty and
                                // entry B has 502, the result is 502.
                                break;
                            }
                        }
                    }
                }

                // Re-runs the section setup now that WeldaLorCards.ptyItems and isOnDuty are
                // filled. On the first pass in onResume the item list is still empty, so every
                // section stays hidden until getPty answers. This call also replaces the side bar
                // fragment again.
                if (!getSupportFragmentManager().isStateSaved()) {
                    onResume();
                }

                break;
            case "getSignPar":
                if (para.length() > 0) {
                    // Only the first record is read; any others are ignored.
                    JSONObject jsonObject = para.optJSONObject(0);

                    String signDate = jsonObject.optString("sign_date");
                    String signTime = jsonObject.optString("sign_time");
                    String parName = jsonObject.optString("par_name");

                    tvSign.setTextColor(Color.parseColor("#7a98f9"));
                    tvSign.setBackgroundResource(R.drawable.pub_blue_stroke5);
                    // Shows the parent name with the sign date and time joined and formatted as
                    // MM/dd HH:mm.
                    tvSign.setText(String.format(
                            "%s 已簽名 %s",
                            parName,
                            DateTools.formatPattern(signDate.concat(signTime), true, "MM/dd HH:mm")));
                } else {
                    tvSign.setTextColor(Color.WHITE);
                    tvSign.setBackgroundResource(R.drawable.pub_blue_stroke4);
                    // Restores the unsigned label, which the click listener checks before it lets
                    // a parent sign.
                    tvSign.setText("家長簽名");
                }

                break;
            case "getSignSch":

                // Counts come from extra; optInt gives 0 for a missing key, so an answer without
                // std_num shows "0".
                tvSignStd.setText(String.valueOf(extra.optInt("std_num")));
                tvSignSign.setText(String.valueOf(extra.optInt("sign_num")));
                tvSignUnsign.setText(String.valueOf(extra.optInt("unsign_num")));

                break;
            case "getTodayHomework":
            // Both homework requests land here. The cards come from whichever answer arrived last.
            case "getClsHomework":
                if (para.length() > 0) {
                    linearHwk.setVisibility(View.VISIBLE);
                    fillHomework(para);
                } else {
                    linearHwk.setVisibility(View.GONE);
                }

                break;
        }
    }
}
