/*
 * Shows one student's scores on two tabs: a date-grouped list of everyday test scores and a
 * per-semester list of periodic and semester results, with report-card downloads. setupScreen
 * resolves the student, builds the views and fires several ScoreMgtApi requests. Their replies
 * come back through onSuccess or onFailure keyed by apiName, fill the shared collections
 * (scoreList, bassemList, subjectMap, paperMap) and then refresh the adapters or call
 * updateViewMode. updateViewMode picks the visible tab through onTagSelected. A hidden WebView
 * shows an assessment-report page; while it is visible, the back and cancel handlers close it
 * before they close the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.api.AppProgramApi;
import app.api.EduPointService;
import app.api.ScoreMgtApi;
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
import app.data.SemesterCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.PersonRecord2;
import app.model.StudentInfo;
import app.util.DateTools;
import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;
import grade.GradeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtLearnRecordListStudentDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtLearnRecordNewDataActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Serves as the API callback, the toolbar action listener, the tab selection listener and the
 * download callback, so every asynchronous result and user action is routed back into this one
 * instance.
 */
public class ScoremgtMainNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, DownloadCallback {

    /**
     * Simple class name used as the log tag: everything after the last dot of the fully qualified
     * name, so "…scoremgt.ScoremgtMainNewActivity" becomes "ScoremgtMainNewActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;

    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    private AlleTextView nameText;
    private AlleTextView clsNameText;
    private AlleTextView stdNoText;
    private AlleTextView hintText;
    private LinearLayout scoreDetectButton;
    private WebView webView;

    /**
     * Student id from loadStudentId: parsed from the account for the par and std roles, taken from
     * the "stdid" intent extra (default 0) otherwise.
     */
    private int stdId;
    private StudentInfo student;
    /**
     * The "usualliblist" array from the reply that builds scoreList; it is forwarded unchanged to
     * the detail and edit screens. It stays null until that reply arrives.
     */
    private JSONArray usualLibList;

    //設定
    private String usualShow = "1";
    /**
     * Both settings default to "1" and are replaced from the first element handled in
     * applyUsualConfig. usualScore "0" hides the tab bar and forces the semester view; usualShow
     * "1" formats scores through GradeFormatter instead of showing "<number>分".
     */
    private String usualScore = "1";//成績

    /**
     * Rows for the date tab: synthetic header objects (isHeader true, only a date) interleaved
     * with score objects (isHeader false). The list is replaced wholesale by buildScoreList.
     */
    private List<JSONObject> scoreList = new ArrayList<>();
    /**
     * Effort levels for the student's grade, taken from the yearlist entry whose yearno equals the
     * student's grade. It stays empty when no entry matches.
     */
    private JSONArray effortLevelList = new JSONArray();

    /**
     * Subject objects keyed by their "subno" (or "" when the key is missing). Row clicks look up
     * the tapped score's subno here to pass the subject to the next screen.
     */
    private final HashMap<String, JSONObject> subjectMap = new HashMap<>();//科目
    /**
     * Rows for the semester tab: a header per semester followed by its entries. handleStdSem and
     * buildSemesterListFromDb only append to it and never clear it.
     */
    private final List<JSONObject> bassemList = new ArrayList<>();//定期成績
    /**
     * Set by the getConfig reply. It is true when any basyear entry for the student's grade has
     * schtype "4", and it is passed on to the average screen.
     */
    private boolean isHighSchool;

    /**
     * Index of the selected tab (0 = date-grouped scores, 1 = semester list). Late replies use it
     * to decide whether the no-data label belongs to the list currently shown.
     */
    private int viewMode = 0;

    ScoreListAdapter scoreAdapter;
    BassemListAdapter bassemAdapter;
    /**
     * Report-card objects keyed by seyear concatenated with sesem, e.g. seyear "110" and sesem "1"
     * give "1101". Semester headers use the same concatenation to find their paper.
     */
    private HashMap<String, JSONObject> paperMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the activity with the application singleton and loads the account before
        // setupScreen, because nearly every step of setup reads userInfo.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_scoremgt_main_new);
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();

        setupScreen();
    }

    /**
     * Indexes subject objects by subno into subjectMap. Entries that share a subno overwrite each
     * other, so the last one in the array wins; an empty array changes nothing.
     */
    private void cacheSubjects(JSONArray data) throws JSONException {

        if (data.length() < 1) return;

        for (int i = 0; i < data.length(); i++) {
            JSONObject object = data.getJSONObject(i);

            String sn = "";
            if (object.has("subno")) {
                sn = object.getString("subno");
            }
            subjectMap.put(sn, object);
        }

    }

    /**
     * Rebuilds paperMap from scratch and then tells bassemAdapter to rebind. Semester headers only
     * read paperMap while binding, so a download link appears only after this refresh.
     */
    private void cachePapers(JSONArray data) throws JSONException {
        paperMap = new HashMap<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject paper = data.getJSONObject(i);
            String bsn = paper.optString("seyear").concat(paper.optString("sesem"));
            paperMap.put(bsn, paper);
        }
        bassemAdapter.notifyDataSetChanged();
    }


    /**
     * Applies only the first config object; any further elements are ignored. Missing keys fall
     * back to "1". It then reruns updateViewMode, because usualScore decides which tab is shown.
     */
    private void applyUsualConfig(JSONArray data) throws JSONException {

        if (data.length() < 1) return;

        // Because of the early return, the length check below always holds here; the empty-object
        // default is never used.
        JSONObject object = new JSONObject();
        if (data.length() > 0) {
            object = data.getJSONObject(0);
        }

        this.usualShow = object.has("usualshow") ? object.getString("usualshow") : "1";
        this.usualScore = object.has("usualscore") ? object.getString("usualscore") : "1";

        updateViewMode();
    }

    /**
     * Adds the tab strip on first use and replaces it afterwards, so repeated calls leave a single
     * fragment in the container. commitAllowingStateLoss avoids an exception if this runs after
     * the state is saved, at the cost of the transaction possibly being lost.
     */
    private void showTabFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            // The tab list starts at index 0, which matches viewMode's initial value.
            ft.add(R.id.modeltabLayout, TagListFragment.newInstance(getScoreTypes(), 0));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltabLayout, TagListFragment.newInstance(getScoreTypes(), 0));
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * Same add-or-replace pattern as the tab strip, for the toolbar container. The toolbar's
     * callbacks arrive as onCancel, onConfirm and onReset2.
     */
    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("成績查詢", 0x1));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("成績查詢", 0x1));
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * Builds scoreList from a flat array of tests: it sorts them newest date first and inserts one
     * header object in front of each run of equal dates. It then calls updateViewMode so the new
     * list gets attached.
     */
    private void buildScoreList(JSONArray data, JSONObject object) throws JSONException {

        usualLibList = object.has("usualliblist") ? object.getJSONArray("usualliblist") : new JSONArray();

        List<JSONObject> itemList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            itemList.add(data.getJSONObject(i));
        }
        //排序
        Collections.sort(itemList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                return rhs.optString("date").compareTo(lhs.optString("date"));
            }
        });
        //加入
        scoreList = new ArrayList<>();
        // Holds the date of the last header written. A new header is added whenever an item's date
        // differs, e.g. sorted dates A, A, B give header A, item, item, header B, item.
        String date = "";
        for (int i = 0; i < itemList.size(); i++) {

            JSONObject item = itemList.get(i);

            //設定組別
            String d = item.optString("date");

            if (!date.equals(d)) {
                JSONObject header = new JSONObject();
                header.put("date", d);
                header.put("isHeader", true);
                scoreList.add(header);
                date = d;
            }


            // Adds the flag to the server object itself, because both adapter methods read
            // isHeader with getBoolean and would throw without it.
            item.put("isHeader", false);
            scoreList.add(item);
        }

        updateViewMode();
    }

    /**
     * Turns the tab titles from the string-array resource into objects with a "tagName" each,
     * which is the form TagListFragment.newInstance receives. The array's order defines the tab
     * indices used in onTagSelected.
     */
    private JSONArray getScoreTypes() {
        String[] array = getResources().getStringArray(R.array.scoremgt_type_array);
        JSONArray types = new JSONArray();
        for (int i = 0; i < array.length; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("tagName", array[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            types.put(item);
        }

        return types;
    }

    /**
     * Opens the page whose "url" is in the reply object and swaps the hint label for the WebView.
     * A null object or a missing or null url does nothing, so the hint stays.
     */
    private void showWebUrl(JSONObject object) {

        if (object == null || object.isNull("url")) return;

        String url = object.optString("url");
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);

        hintText.setVisibility(View.GONE);
    }

    private void requestBaseData() {
        new ScoreMgtApi(this).getNiesetallot(session.getTargetUrlBase(), new JSONObject(), session.getAccessToken());
    }

    /**
     * Requests the assessment report page. For std the account identity is sent, for par the ID
     * number of the linked student; other roles send an empty stdidno. The progress dialog is
     * dismissed in the insert_qrcode_sso branch of onSuccess.
     */
    private void requestAssessmentReport(){
        JSONObject popObject = new JSONObject();

        try {
            popObject.put("method","yilan_assessment_report");

            String stdid="";
            if ("std".equals(userInfo.getRole())){
                stdid = userInfo.getIdentity();
            }

            if ("par".equals(userInfo.getRole())){
                // If no student is stored for the parent's linked id, the next line throws; the
                // broad catch below swallows it before the dialog is shown or the request is sent.
                StudentInfo student = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
                stdid = student.getIdno();
            }
            popObject.put("stdidno",stdid);

            progressDialog = new ProgressDialog(ScoremgtMainNewActivity.this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
            new AppProgramApi(this).insertQrcodeSsoProgram(
                    session.getTargetUrlBase(), popObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the class number (grade plus class number) and the student id. The id depends on the
     * role: linked student for par, user id for std, the stdId field otherwise. When student is
     * null, the concat throws and the catch skips the request.
     */
    private void requestUsualConfig() {
        JSONObject popObject = new JSONObject();

        try {

            popObject.put("clsno", student.getGrade().concat(student.getClassNo()));

            if (this.userInfo.getRole().equals("par")) {//par
                popObject.put("stdid", userInfo.getParStdid());
            } else if (this.userInfo.getRole().equals("std")) {//std
                popObject.put("stdid", userInfo.getUserid());
            } else {
                popObject.put("stdid", String.valueOf(this.stdId));
            }

            new ScoreMgtApi(this).getUsual(session.getTargetUrlBase(), popObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The score-detect button is shown only to student or parent accounts whose country value is
     * "02"; every other combination hides it.
     */
    private int getScoreDetectVisibility(){
        if (("std".equals(userInfo.getRole()) || "par".equals(userInfo.getRole())) && "02".equals(userInfo.getCountry())){
            return View.VISIBLE;
        }
        return View.GONE;
    }

    /**
     * Chooses the visible tab. For one specific package name a high-school student gets a blocking
     * dialog that leaves through onCancel. For another package name the semester tab is always
     * forced. Otherwise usualScore "0" hides the tab bar and shows the semester list. It runs
     * again after each config reply, so the last reply decides.
     */
    private void updateViewMode(){

        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            if (isHighSchool) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請學生/家長點圖示H功能(高中職校務)進行查詢。")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // onCancel finishes the activity while the WebView is hidden,
                                // which is the state whenever this dialog can appear before any
                                // report page is opened.
                                onCancel();
                            }
                        })
                        .show();
            } else {
                if (usualScore.equals("0")) {
                    findViewById(R.id.modeltabLayout).setVisibility(View.GONE);
                    // The tab strip is hidden, so index 1 is selected directly to show the
                    // semester list.
                    onTagSelected(1);
                } else
                    onTagSelected(0);
            }

        } else if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            findViewById(R.id.modeltabLayout).setVisibility(View.GONE);
            onTagSelected(1);
        } else {
            if (usualScore.equals("0")) {
                findViewById(R.id.modeltabLayout).setVisibility(View.GONE);
                onTagSelected(1);
            } else
                onTagSelected(0);

        }
    }

    /**
     * Handles the download-link reply. It dismisses the dialog opened in startDownload, reports an
     * error on an empty result, and otherwise starts a download of the first entry's file. It then
     * records the download through requestScoreDownload, which reads selectedItem set by
     * startDownload.
     */
    private void handleDownloadResult(JSONArray results) throws JSONException {

        progressDialog.dismiss();

        if (results.length() < 1) {
            new AlertDialog.Builder(ScoremgtMainNewActivity.this)
                    .setTitle(R.string.error)
                    .setMessage("沒有取得下載路徑")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        JSONObject object = results.getJSONObject(0);

        String filename = object.optString("filename");
        AppLog.log(tag, "filename = " + filename);

        String uuid = object.optString("uuid");
        // The download address is built from the base value returned by getTargetUrlBase plus the
        // file's uuid.
        String url = session.getTargetUrlBase().concat("oauth_download/service/binary/").concat(uuid);
        AppLog.log(tag, "downloadUrl = " + url);

        // Passes this activity as the callback, and onDownloadComplete opens the saved file. The
        // download record below is sent without waiting for that callback.
        FileDownloader.download(this, url, filename);

        requestScoreDownload();
    }

    /**
     * Integer.parseInt throws NumberFormatException on a non-numeric account id, which would abort
     * onCreate. The school path instead defaults to 0 when the intent has no "stdid".
     */
    private void loadStudentId(){
        if (this.userInfo.getRole().equals("par")) {//par
            stdId = Integer.parseInt(userInfo.getParStdid());
        } else if (this.userInfo.getRole().equals("std")) {//std
            stdId = Integer.parseInt(userInfo.getUserid());
        } else {//sch
            Intent intent = getIntent();
            stdId = intent.getIntExtra("stdid", 0);
        }
    }

    /**
     * Order matters here. The adapters exist before any request, because replies call
     * notifyDataSetChanged on them. stdId is resolved before loadStudentInfo uses it. bindViews
     * runs before loadStudentInfo writes to the text views. student is loaded before the requests
     * that read its grade and class.
     */
    private void setupScreen() {

        bassemAdapter = new BassemListAdapter(this);
        scoreAdapter = new ScoreListAdapter(this);

        loadStudentId();
        showTopFragment();

        showTabFragment();
        bindViews();
        loadStudentInfo();
        bindClickListeners();

        requestBaseData();
        requestUsualConfig();

        requestPapers();
        requestStartData();
        requestUsualScores();
        requestConfig();

        scoreDetectButton.setVisibility(getScoreDetectVisibility());
        // The extra config request, whose reply sets isHighSchool, is sent only for one specific
        // package name; everywhere else isHighSchool stays false.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            requestStdSem2();
        }

    }

    private void onDetectClick(View view){
        requestAssessmentReport();
    }

    /**
     * Fallback used when the semester request fails: builds bassemList from locally cached
     * semesters in the range given by the student's grade and the account's current year and
     * semester, reversing findRange's order. It does nothing when student is null.
     */
    private void buildSemesterListFromDb() {
        if (student == null) return;

        List<PersonRecord2> allSemesters = SemesterCache.getInstance(this).findRange(student.getGrade(), userInfo.getSeyear(), userInfo.getSesem());
        Collections.reverse(allSemesters);
        for (int i = 0; i < allSemesters.size(); i++) {
            PersonRecord2 record = allSemesters.get(i);
            try {
                JSONObject sem = new JSONObject();
                sem.put("seyear", record.getSeyear());
                sem.put("sesem", record.getSesem());
                sem.put("isHeader", true);
                bassemList.add(sem);

                //新增定期一成績
                if (record.getSeyear().equals(userInfo.getSeyear()) && record.getSesem().equals(userInfo.getSesem())) {

                    // Copies are made through toString so each row is a separate object; changing
                    // isHeader on one must not change the header already in the list.
                    JSONObject beas1 = new JSONObject(sem.toString());
                    beas1.put("title", "定期一成績");
                    beas1.put("key", "1");
                    beas1.put("isHeader", false);
                    bassemList.add(beas1);

                    JSONObject beas2 = new JSONObject(sem.toString());
                    beas2.put("title", "定期二成績");
                    beas2.put("key", "2");
                    beas2.put("isHeader", false);
                    bassemList.add(beas2);

                    JSONObject beas3 = new JSONObject(sem.toString());
                    beas3.put("title", "定期三成績");
                    beas3.put("key", "3");
                    beas3.put("isHeader", false);
                    bassemList.add(beas3);
                }

                JSONObject beas = new JSONObject(sem.toString());
                beas.put("title", "學期成績");

                beas.put("isHeader", false);
                // isSem selects the semester icon in the adapter and tells the average screen this
                // row is a whole-semester result rather than a periodic exam.
                beas.put("isSem", true);
                bassemList.add(beas);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same row layout as buildSemesterListFromDb, but from the server's semester list. Each header
     * starts as a copy of the full server object, so all of its fields travel with the row into
     * startDownload and the average screen. The no-data label is updated only while the semester
     * tab is the one shown.
     */
    private void handleStdSem(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject bs = data.getJSONObject(i);
            AppLog.log(tag, "bassem = " + bs);
            JSONObject sem = null;
            try {
                sem = new JSONObject(bs.toString());
                sem.put("seyear", bs.optString("seyear"));
                sem.put("sesem", bs.optString("sesem"));
                sem.put("isHeader", true);
                bassemList.add(sem);

                //新增定期一成績
                if (bs.optString("seyear").equals(userInfo.getSeyear()) && bs.optString("sesem").equals(userInfo.getSesem())) {

                    JSONObject beas1 = new JSONObject(sem.toString());
                    beas1.put("title", "定期一成績");
                    beas1.put("key", "1");
                    beas1.put("isHeader", false);
                    bassemList.add(beas1);

                    JSONObject beas2 = new JSONObject(sem.toString());
                    beas2.put("title", "定期二成績");
                    beas2.put("key", "2");
                    beas2.put("isHeader", false);
                    bassemList.add(beas2);

                    JSONObject beas3 = new JSONObject(sem.toString());
                    beas3.put("title", "定期三成績");
                    beas3.put("key", "3");
                    beas3.put("isHeader", false);
                    bassemList.add(beas3);
                }

                JSONObject beas = new JSONObject(sem.toString());
                beas.put("title", "學期成績");
                beas.put("isHeader", false);
                beas.put("isSem", true);
                bassemList.add(beas);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppLog.log(tag, "bassemList = " + bassemList);
        bassemAdapter.notifyDataSetChanged();
        if (viewMode == 1)
            if (bassemList.size() < 1) {
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
    }

    /**
     * Looks up the student record for stdId. If none exists, it shows a non-cancelable error
     * dialog that finishes the activity and leaves the header texts unset. The class name is
     * filled only when the class cache knows grade plus class number.
     */
    private void loadStudentInfo() {

        student = StudentStore.getInstance(this).findById(stdId);

        if (student == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到學生資料")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        String stdNo = String.format("%s號", student.getSeatNo());

        BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(student.getGrade().concat(student.getClassNo()));
        if (classInfo != null)
            clsNameText.setText(classInfo.getClassName());

        stdNoText.setText(stdNo);
        nameText.setText(student.getName());
    }

    /**
     * Keeps the effortlevellist of the yearlist entry whose yearno equals the student's grade. If
     * several entries match, the last one wins. Any failure, including a null student, is caught
     * and leaves the previous list.
     */
    private void handleStartData(JSONArray data, JSONObject object) throws JSONException {

        JSONArray yearList = object.has("yearlist") ? object.getJSONArray("yearlist") : new JSONArray();

        try {

            String yearno = student.getGrade();

            for (int i = 0; i < yearList.length(); i++) {

                JSONObject dateYear = yearList.getJSONObject(i);

                String no = dateYear.has("yearno") ? dateYear.getString("yearno") : "";

                if (!no.equals(yearno)) continue;

                effortLevelList = dateYear.has("effortlevellist") ? dateYear.getJSONArray("effortlevellist") : new JSONArray();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up the views and sets up the list with a vertical layout and dividers. It enables
     * JavaScript, database and DOM storage on the WebView so pages opened by showWebUrl can run
     * scripts and use storage.
     */
    private void bindViews() {

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        noDataText = (AlleTextView) findViewById(R.id.nodata);

        nameText = (AlleTextView) findViewById(R.id.nameText);
        clsNameText = (AlleTextView) findViewById(R.id.clsText);
        stdNoText = (AlleTextView) findViewById(R.id.noText);

        scoreDetectButton = findViewById(R.id.btn_score_detect);
        webView = findViewById(R.id.webview);
        hintText = findViewById(R.id.hint);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

    }

    private void bindClickListeners() {
        scoreDetectButton.setOnClickListener(this::onDetectClick);
    }


    /**
     * Holder for date headers in the score tab. It inflates the same group layout as the semester
     * header, and its paper area is always hidden when bound.
     */
    class DateHeaderHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        AlleTextView dateText;
        AlleTextView weekText;
        FlexboxLayout paperLayout;

        DateHeaderHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.layout);
            dateText = (AlleTextView) v.findViewById(R.id.dateText);
            weekText = (AlleTextView) v.findViewById(R.id.weekText);
            paperLayout = (FlexboxLayout) v.findViewById(R.id.paperLayout);
        }
    }

    /**
     * Holder for one test row. Row clicks open the learning-record detail and edit clicks open the
     * record editor, both for the row's current adapter position. Parents never see the edit
     * button, because it is hidden here when the holder is created.
     */
    class ScoreItemHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        AlleTextView titleText;
        AlleTextView subnameText;
        AlleTextView scoreText;
        LinearLayout editBtn;

        ScoreItemHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.layout);
            titleText = (AlleTextView) v.findViewById(R.id.titleText);
            subnameText = (AlleTextView) v.findViewById(R.id.subnameText);
            scoreText = (AlleTextView) v.findViewById(R.id.score);
            editBtn = (LinearLayout) v.findViewById(R.id.editBtn);

            if (userInfo.getRole().equals("par"))//par
                editBtn.setVisibility(View.GONE);


            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed
                    // or laid out again; indexing scoreList with it would throw.
                    if (getAdapterPosition() < 0) return;

                    JSONObject test = scoreList.get(getAdapterPosition());
                    Intent intent = new Intent(ScoremgtMainNewActivity.this, LsnmgtLearnRecordListStudentDetailActivity.class);


                    // When the test has no subno or no subject is cached under it, the exception
                    // is caught and the "lsn" extra is left out, but the other extras are still
                    // sent.
                    try {
                        String subno = test.getString("subno");
                        JSONObject lsnadm = subjectMap.get(subno);
                        intent.putExtra("lsn", lsnadm.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    intent.putExtra("test", scoreList.get(getAdapterPosition()).toString());
                    intent.putExtra("usualliblist", usualLibList.toString());
                    intent.putExtra("effortlevellist", effortLevelList.toString());

                    intent.putExtra("fromScore", true);

                    //學員資料
                    String clsName = clsNameText.getText().toString();
                    intent.putExtra("clsname", clsName);
                    intent.putExtra("usualshow", usualShow);
                    // Uses the loaded student's own id rather than stdId, so the detail screen
                    // gets the id from the stored record.
                    intent.putExtra("stdid", student.getStdId());

                    startActivity(intent);

                }
            });

            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0) return;

                    JSONObject test = scoreList.get(getAdapterPosition());
                    Intent intent = new Intent(ScoremgtMainNewActivity.this, LsnmgtLearnRecordNewDataActivity.class);
                    intent.putExtra("test", scoreList.get(getAdapterPosition()).toString());


                    try {
                        // A missing "id" throws before the lsn extra is added, so in that case
                        // both extras are left out.
                        intent.putExtra("id", scoreList.get(getAdapterPosition()).getInt("id"));
                        String subno = test.getString("subno");
                        JSONObject lsnadm = subjectMap.get(subno);
                        intent.putExtra("lsn", lsnadm.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    intent.putExtra("usualliblist", usualLibList.toString());
                    intent.putExtra("effortlevellist", effortLevelList.toString());

                    startActivity(intent);

                }
            });
        }
    }

    /**
     * Holder for periodic and semester rows. A click opens the average screen with the row's JSON,
     * which carries seyear, sesem and either a key or isSem.
     */
    class BassemItemHolder extends RecyclerView.ViewHolder {

        RelativeLayout layout;
        AlleTextView titleText;
        ImageView typeIcon;

        BassemItemHolder(View v) {
            super(v);
            layout = (RelativeLayout) v.findViewById(R.id.layout);
            titleText = (AlleTextView) v.findViewById(R.id.titleText);
            typeIcon = (ImageView) v.findViewById(R.id.typeIcon);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() < 0) return;

                    JSONObject test = bassemList.get(getAdapterPosition());

                    Intent intent = new Intent(ScoremgtMainNewActivity.this, ScoremgtStudentAverageActivity.class);
                    intent.putExtra("bassem", test.toString());
                    intent.putExtra("stdid", student.getStdId());
                    intent.putExtra("isHighSchool", isHighSchool);

                    startActivity(intent);
                }
            });
        }
    }


    /**
     * Holder for semester headers. Besides year and term, it has a report-card area and a label
     * that flags a report card changed since this user last downloaded it.
     */
    class SemesterHeaderHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        AlleTextView dateText;
        AlleTextView weekText;
        FlexboxLayout paperLayout;
        AlleTextView paperText;
        AlleTextView paperUpdateText;

        SemesterHeaderHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.layout);
            dateText = (AlleTextView) v.findViewById(R.id.dateText);
            weekText = (AlleTextView) v.findViewById(R.id.weekText);
            paperLayout = (FlexboxLayout) v.findViewById(R.id.paperLayout);
            paperText = (AlleTextView) v.findViewById(R.id.paperText);
            paperUpdateText = (AlleTextView) v.findViewById(R.id.paperUpdateText);
        }
    }


    /**
     * Remembers the paper in selectedItem for the later download record, shows a progress dialog
     * and requests the download link. handleDownloadResult dismisses the dialog and continues the
     * flow.
     */
    protected void startDownload(JSONObject setting) {
        try {
            selectedItem = setting;
            progressDialog = new ProgressDialog(ScoremgtMainNewActivity.this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();

            new ScoreMgtApi(this).downloadPaper(session.getTargetUrlBase(), setting, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests configuration for the account's current year and semester. The basyear array in its
     * reply decides isHighSchool.
     */
    protected void requestStdSem2() {
        JSONObject popObject = new JSONObject();
        try {
            popObject.put("basyear", "1");//1用來判斷是否為高職學校

            popObject.put("seyear", userInfo.getSeyear());
            popObject.put("sesem", userInfo.getSesem());

            new ScoreMgtApi(this).getConfig(session.getTargetUrlBase(), popObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests data for the student's class over a 14-day window: start_date is the current
     * timestamp from DateTools and end_date is 13 days later. A null student makes the concat
     * throw, and the catch skips the request.
     */
    protected void requestStartData() {
        JSONObject popObject = new JSONObject();

        try {
            popObject.put("seyear", userInfo.getSeyear());
            popObject.put("sesem", userInfo.getSesem());

            popObject.put("clsno", student.getGrade().concat(student.getClassNo()));

            popObject.put("start_date", DateTools.currentTimestamp(8));
            popObject.put("end_date", DateTools.addDays(DateTools.currentTimestamp(8), 13));
            popObject.put("keyword", "outquery");

            new ScoreMgtApi(this).getLsnadm(session.getTargetUrlBase(), popObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-step close: with no report page open it finishes the activity; otherwise it only hides
     * the page and brings the hint back. onReset2 and the high-school dialog share this behavior.
     */
    @Override
    public void onCancel() {
        if (webView.getVisibility() == View.GONE) {
            finish();
        } else {
            webView.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Requests report-card papers with term "0". stdid is sent only for school accounts; student
     * and parent accounts send no id.
     */
    protected void requestConfig() {

        JSONObject popObject = new JSONObject();
        try {
            popObject.put("term","0");
            if (this.userInfo.getRole().equals("sch")) {
                popObject.put("stdid", stdId);
            }

            new ScoreMgtApi(this).getPaper(session.getTargetUrlBase(), popObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the student id as a number. The par and std ids are parsed again from the account, so
     * a non-numeric value throws here and the catch drops the request.
     */
    protected void requestUsualScores() {
        JSONObject popObject = new JSONObject();
        try {
            if (userInfo.getRole().equals("par")) {//par
                popObject.put("stdid", Integer.parseInt(userInfo.getParStdid()));
            } else if (userInfo.getRole().equals("std")) {//std
                popObject.put("stdid", Integer.parseInt(userInfo.getUserid()));
            } else {
                popObject.put("stdid", stdId);
            }

            new ScoreMgtApi(this).getStdSem(session.getTargetUrlBase(), popObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //下載報表紀錄
    protected void requestScoreDownload() {

        // Records the download with the id, stdid, year and semester of the paper chosen in
        // startDownload. Missing fields become 0 or "" through optInt and optString.
        try {
            JSONObject data = new JSONObject();
            data.put("op_code", "scoremgt_download");
            JSONObject opData = new JSONObject();
            opData.put("id", selectedItem.optInt("id"));
            opData.put("stdid", selectedItem.optInt("stdid"));
            opData.put("seyear", selectedItem.optString("seyear"));
            opData.put("sesem", selectedItem.optString("sesem"));
            data.put("op_data", opData);
            new EduPointService(this).insertRecord(
                    session.getTargetUrlBase(), data, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void requestPapers() {
        JSONObject popObject = new JSONObject();
        try {
            new ScoreMgtApi(this).selectStartData(session.getTargetUrlBase(), popObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A first, non-repeated back press with the WebView hidden goes through onCancel and so
     * finishes the activity. With the page open the key reaches super, which calls onBackPressed
     * below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ( (webView.getVisibility() == View.GONE) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Swaps the list's adapter to match the tab (0 = date-grouped scores, anything else = semester
     * rows) and shows the no-data label when that list is empty. Replies that arrive later update
     * the label only through their own viewMode checks.
     */
    @Override
    public void onTagSelected(int index) {
        this.viewMode = index;
        if (index == 0) {
            recyclerView.setAdapter(scoreAdapter);

            if (scoreList.size() < 1) {
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setAdapter(bassemAdapter);

            if (bassemList.size() < 1) {
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The callback may arrive off the main thread, so the toast and the file opening run on the UI
     * thread. From Android Q onward the path is treated as a content Uri; on older versions it is
     * converted to a File, and an IOException there is only logged.
     */
    @Override
    public void onDownloadComplete(final JSONObject data, final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScoremgtMainNewActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri documentUri = Uri.parse(path);

                    FilePicker.openUri(ScoremgtMainNewActivity.this, documentUri);

                } else {
                    try {
                        File file = FilePicker.toFile(path);
                        FilePicker.openFile(ScoremgtMainNewActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Only a failed semester request is handled: the semester rows are then built from the local
     * cache. Other failures are only logged.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);

        switch (apiName) {
            case "getStdSem":
                buildSemesterListFromDb();
                bassemAdapter.notifyDataSetChanged();
                if (viewMode == 1)
                    noDataText.setVisibility(bassemList.size() < 1 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Hides the report page without calling super, so this override never closes the activity.
        // Closing comes from onKeyDown when the page is already hidden, and hintText is not shown
        // again here.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Central dispatcher for every API reply. Each apiName hands the data array and the extra
     * object to its handler, and unknown names are ignored. A JSONException from a handler
     * propagates to the caller.
     */
    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject para) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + data + " extra = " + para);

        switch (apiName) {
            case "getStdSem":
                handleStdSem(data);
                break;
            case "lsnadm":
                cacheSubjects(data);
                break;
            case "getUsual":
                buildScoreList(data, para);
                break;
            case "selectStartData":
                handleStartData(data, para);
                break;
            case "getPaper":
                cachePapers(data);
                break;
            case "downloadPaper":
                handleDownloadResult(data);
                break;
            case "getConfig":
                // The basyear array comes from the extra object, not from data. isHighSchool is
                // reset first so a reply without a matching entry clears an earlier true.
                JSONArray bassem = para.has("basyear") ? para.optJSONArray("basyear") : new JSONArray();
                isHighSchool = false;
                for (int i = 0; i < bassem.length(); i++) {
                    JSONObject beas = bassem.optJSONObject(i);
                    // Looks the student up again for every entry. When none is found, no entry can
                    // set the flag, so isHighSchool stays false.
                    StudentInfo student = StudentStore.getInstance(this).findById(stdId);
                    if (student != null) {
                        if (beas.optString("year").equals(student.getGrade())) {
                            if (beas.optString("schtype").equals("4")) {
                                isHighSchool = true;
                            }
                        }
                    }
                }
                updateViewMode();
                break;
            case "getNiesetallot":
                applyUsualConfig(data);
                break;
            // Closes the dialog opened by requestAssessmentReport and opens the returned url,
            // which is read from the extra object.
            case "insert_qrcode_sso":
                    AppLog.log(tag, "insert_qrcode_sso" + data);
                    progressDialog.dismiss();

                    showWebUrl(para);
                    break;
            default:
                break;
        }
    }

    /**
     * Adapter for bassemList: type 1 rows (isHeader true) become semester headers and type 0 rows
     * become periodic or semester entries. A row without isHeader falls back to type 0.
     */
    class BassemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public BassemListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return bassemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                return bassemList.get(position).getBoolean("isHeader") ? 0x1 : 0x0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int viewType = getItemViewType(position);
            JSONObject data = bassemList.get(position);

            // Header binding: shows year and term, then looks up the semester's paper in paperMap.
            // Because holders are recycled, the missing-paper branch also hides the area and
            // clears the click listener left by a previous binding.
            if (viewType == 0x1) {
                SemesterHeaderHolder semesterHolder = (SemesterHeaderHolder) holder;
                try {
                    String seyear = data.has("seyear") ? data.getString("seyear") : "";
                    String sesem = data.has("sesem") ? data.getString("sesem") : "";
                    String bsn = seyear.concat(sesem);

                    String year = String.format("%s 學年度", seyear);
                    String week = String.format("第 %s 學期", sesem);

                    semesterHolder.dateText.setText(year);
                    semesterHolder.weekText.setText(week);

                    //成績單
                    if (!paperMap.containsKey(bsn)) {
                        semesterHolder.paperLayout.setVisibility(View.GONE);
                        semesterHolder.paperLayout.setOnClickListener(null);
                        return ;
                    }
                    semesterHolder.paperLayout.setVisibility(View.VISIBLE);
                    JSONObject paper = paperMap.get(bsn);
                    String update_time = paper.optString("submit_time");

                    try {
                        if (userInfo.getRole().equals("par")) {
                            // A missing per-role download time counts as 0. The badge shows when
                            // that time is below submit_time, e.g. 100 below 200 shows it and 200
                            // against 200 hides it. Non-numeric values throw, and the catch leaves
                            // the badge as it was.
                            double download_time = Double.parseDouble(paper.has("par_download_time") ? paper.optString("par_download_time") : "0");
                            if( download_time < Double.parseDouble(update_time))
                                semesterHolder.paperUpdateText.setVisibility(View.VISIBLE);
                            else
                                semesterHolder.paperUpdateText.setVisibility(View.GONE);
                        } else if (userInfo.getRole().equals("std")){
                            double download_time = Double.parseDouble(paper.has("std_download_time") ? paper.optString("std_download_time") : "0");
                            if(download_time < Double.parseDouble(update_time))
                                semesterHolder.paperUpdateText.setVisibility(View.VISIBLE);
                            else
                                semesterHolder.paperUpdateText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    semesterHolder.paperLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Ignores taps that isRapidClick reports as too close together, so one
                            // tap does not start several downloads.
                            if (SchoolApp.getInstance().isRapidClick()) {
                                return;
                            }
                            startDownload(paper);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                BassemItemHolder beasHolder = (BassemItemHolder) holder;
                try {

                    String name = data.has("title") ? data.getString("title") : "";
                    // Rows flagged isSem get the semester icon; the three periodic rows get the
                    // other icon.
                    boolean isSem = data.has("isSem") ? data.getBoolean("isSem") : false;

                    beasHolder.titleText.setText(name);
                    if (isSem) {
                        beasHolder.typeIcon.setImageResource(R.drawable.icon_score_sem);
                    }else{
                        beasHolder.typeIcon.setImageResource(R.drawable.icon_score_bea);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0x1) {
                return new SemesterHeaderHolder(inflater.inflate(R.layout.models_score_main_new_group_item, parent, false));
            }

            return new BassemItemHolder(inflater.inflate(R.layout.models_scoremgt_main_new_bassem_list_child_item, parent, false));
        }
    }

    /**
     * The paper most recently passed to startDownload; requestScoreDownload reads its fields, so
     * it must be set before a download result arrives.
     */
    private JSONObject selectedItem;

    /**
     * Adapter for scoreList: type 1 rows are date headers and type 0 rows are tests, with the
     * score looked up under this student's id inside the test's "data" object.
     */
    class ScoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public ScoreListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return scoreList.size();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                return scoreList.get(position).getBoolean("isHeader") ? 0x1 : 0x0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int viewType = getItemViewType(position);
            JSONObject data = scoreList.get(position);

            if (viewType == 0x1) {
                DateHeaderHolder dateHolder = (DateHeaderHolder) holder;
                try {
                    String date = data.has("date") ? data.getString("date") : "";
                    // The raw date string is formatted for display and its weekday computed by
                    // DateTools. A failure leaves the recycled holder's previous text.
                    String date2 = DateTools.formatWithPattern(date, false, "7");
                    String week = DateTools.weekdayLabel(date);

                    dateHolder.dateText.setText(date2);
                    dateHolder.weekText.setText(week);
                    dateHolder.paperLayout.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ScoreItemHolder scoreHolder = (ScoreItemHolder) holder;
                try {
                    String name = data.has("name") ? data.getString("name") : "";
                    String subname = data.has("scname") ? data.getString("scname") : "";
                    JSONObject dataJson = data.has("data") ? data.getJSONObject("data") : new JSONObject();
                    String openview = data.optString("openview");

                    AppLog.log(tag, "openview = " + openview);

                    String stdId = String.valueOf(student.getStdId());

                    // A test without an entry for this student shows an empty score, and the edit
                    // button keeps the visibility set when the holder was created.
                    if (dataJson.has(stdId)) {
                        JSONObject scoreJson = dataJson.getJSONObject(stdId);
                        ScoremgtMainNewActivity.this.getString(R.string.test_no_score);
                        String score = scoreJson.has("score") ? scoreJson.getString("score") : "";
                        scoreHolder.editBtn.setVisibility(View.GONE);
                        scoreHolder.scoreText.setVisibility(View.VISIBLE);

                        // stays empty when the score may not be shown
                        String text = "";
                        // Special markers take precedence: a score containing "999" or the missing
                        // text shows 缺考, and one containing "888" or the transferred text shows
                        // 轉出生, whatever openview says.
                        if (score.contains("999") || score.contains(ScoremgtMainNewActivity.this.getString(R.string.lsnmgt_learn_record_miss))) {//缺考
                            text = "缺考";
                        } else if (score.contains("888") || score.contains(ScoremgtMainNewActivity.this.getString(R.string.lsnmgt_learn_record_trans))) {//轉出生
                            text = "轉出生";
                        } else if (!score.equals("")) {
                            // Strips a trailing ".0" for display, e.g. "85.0" becomes "85" and
                            // then "85分"; "85.5" is kept as it is.
                            String trimmed = score.endsWith(".0") ? score.replace(".0", "") : score;

                            // openview "0" hides the score for every role except school accounts,
                            // so the text stays empty.
                            if (!openview.equals("0") || userInfo.getRole().equals("sch")) {
                                if (usualShow.equals("1"))
                                    text = GradeFormatter.format(score);
                                else {
                                    text = trimmed + "分";

                                    dataJson.put("color", Color.parseColor("#a57eb8"));
                                }
                            }
                        }

                        scoreHolder.scoreText.setText(text);
                    } else {
                        scoreHolder.scoreText.setText("");
                    }

                    scoreHolder.subnameText.setText(subname);
                    scoreHolder.titleText.setText(name);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Header and test rows inflate different layouts, and the date header reuses the
            // semester group layout with its paper area hidden during binding.
            if (viewType == 0x1) {
                return new DateHeaderHolder(inflater.inflate(R.layout.models_score_main_new_group_item, parent, false));
            }

            return new ScoreItemHolder(inflater.inflate(R.layout.models_scoremgt_main_new_list_child_item, parent, false));
        }
    }


}
