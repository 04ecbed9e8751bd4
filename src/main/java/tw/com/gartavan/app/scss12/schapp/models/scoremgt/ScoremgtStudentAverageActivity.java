/*
 * Shows one student's per-subject scores for a chosen school year and semester, either as one
 * semester grade per subject or as three exam-period grades, with a radar chart against the class
 * average. onCreate hands off to initialize, which reads the bassem intent JSON, binds views and
 * the student, then sends the settings request. That reply sets the display flags and triggers the
 * score request, whose reply fills scoreList, refreshes SubjectAdapter and appends the chart as a
 * list footer. The isSemester flag, fixed when the intent is read, selects the request parameter,
 * row layout, header, grade keys and chart values throughout, and tapping a row opens the class
 * statistics screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import app.api.ScoreMgtApi;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grade.GradeFormatter;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * As its own ApiCallback, both network replies come back through onSuccess or onFailure, told
 * apart by API name; as an ActionListener, its onCancel and onReset2 both close the screen.
 */
public class ScoremgtStudentAverageActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Log tag: the class name after the last dot of the fully qualified name.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Rows behind SubjectAdapter and the radar chart; each entry is a subject JSON object to which
     * handleScoreResponse adds display keys, either grade/color or sgrade/egrade/ggrade with their
     * colors.
     */
    private final List<JSONObject> scoreList = new ArrayList<>();
    private SchoolApp session;
    private AccountData account;
    private StudentInfo student;
    /**
     * Parsed bassem extra; besides the fields read in loadIntentData it supplies key, clsno,
     * classname and no for later steps, and it is forwarded as text to the statistics screen.
     */
    private JSONObject params = new JSONObject();
    /**
     * Whole score_map from the score reply, keyed by student id; stored in SchoolApp before the
     * statistics screen opens.
     */
    private JSONObject scoreMap = new JSONObject();
    private int studentId;
    private String schoolYear;
    private String semester;
    /**
     * Display flags from the settings reply; "1" sends a score through GradeFormatter, any other
     * value shows the number followed by 分. All three stay "1" when the settings reply is empty.
     */
    private String semShow = "1";
    private String beaShow = "1";
    private String usualShow = "1";
    private boolean isSemester, isHighSchool;
    /**
     * Keys built from the params key in exam-period mode, e.g. key "2" gives s2grade, e2grade and
     * g2grade; buildRadarChart reads gGradeKey, which handleScoreResponse sets in that mode before
     * calling it.
     */
    private String gGradeKey, sGradeKey, eGradeKey;

    // UI 元件
    private AlleTextView nameText, classText, numberText, schoolYearText, semesterText, testNameText, noDataText;
    private ListView listView;
    private SubjectAdapter adapter;
    private ProgressDialog loadingDialog;

    /**
     * The account is loaded before initialize because bindStudentInfo picks its student lookup by
     * the account's role.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_scoremgt_student_average);
        session = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        initialize();
    }

    /**
     * 取得上頁的資料
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        // The bassem extra is a JSON string with the query context chosen on the previous screen.
        String basemstr = intent.getStringExtra("bassem");

        try {
            // A missing stdid gives 0; the id is only used for the lookup when the account role is
            // neither par nor std.
            studentId = getIntent().getIntExtra("stdid", 0);
            isHighSchool = intent.getBooleanExtra("isHighSchool", false);
            params = new JSONObject(basemstr);
            // isSem counts as true only when present and true; it fixes semester versus
            // exam-period mode for the whole screen.
            isSemester = params.has("isSem") && params.getBoolean("isSem");
            schoolYear = params.has("seyear") ? params.getString("seyear") : "";
            semester = params.has("sesem") ? params.getString("sesem") : "";
            String title = params.has("title") ? params.getString("title") : "";

            // Example: seyear "112" and sesem "1" display as "112 學年度" and " 第 1 學期".
            String mSeyear = String.format("%s 學年度", schoolYear);
            String mSesem = String.format(" 第 %s 學期", semester);

            schoolYearText.setText(mSeyear);
            semesterText.setText(mSesem);
            testNameText.setText(title);

        } catch (JSONException e) {
            // A parse failure is only printed; params stays the initial empty object if the string
            // itself fails to parse, and the header texts stay unset.
            e.printStackTrace();
        }
    }

    /**
     * 班排名
     */
    private void openClassStatistic(final JSONObject subject) {
        // For the three listed package names, only a student whose grade string occurs inside
        // "789" may open statistics: grade "8" continues, grade "3" returns with no message. Other
        // packages always continue.
        if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
            if (!"789".contains(student.getGrade())) {
                return;
            }
        }
        Intent intent = new Intent(this, ScoremgtClassStatisticActivity.class);
        // The full score map travels through the SchoolApp singleton rather than the intent
        // extras.
        SchoolApp.getInstance().setUserProfile(scoreMap);

        intent.putExtra("bassem", params.toString());
        intent.putExtra("subject", subject.toString());
        intent.putExtra("stdid", student.getStdId());
        startActivity(intent);
    }

    /**
     * 初始化各元件
     */
    private void initialize() {
        // Created first so setupHeader can attach it; it reads scoreList, which stays empty until
        // the score reply arrives.
        adapter = new SubjectAdapter(this);

        // Stays on screen until the score reply or a failure reply dismisses it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();
        // Order matters: views must be bound before loadIntentData writes to them, and isSemester
        // and params must be read before setupHeader and bindStudentInfo use them.
        bindViews();
        loadIntentData();
        setupTopLayout();
        reserved();
        // Starts the request chain: settings first, then handleDisplaySettings asks for the
        // scores.
        requestSettings();
        setupHeader();
        bindStudentInfo();
    }

    /**
     * Parents and students resolve the student from their own account ids; any other role uses the
     * stdid intent extra.
     */
    private void bindStudentInfo() {
        // get student profile
        if (account.getRole().equals("par")) {
            student = StudentStore.getInstance(this).findByIdText(account.getParStdid());
        } else if (account.getRole().equals("std")) {
            student = StudentStore.getInstance(this).findByIdText(account.getUserid());
        } else {
            student = StudentStore.getInstance(this).findById(studentId);
        }

        // Without a student the screen has nothing to show, so the error dialog closes the
        // activity on confirm.
        if (student == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }

        // 設定學號
        if ((account.getSeyear()).equals(params.optString("seyear"))) {
            // 學號用
            String no = String.format("%s號", params.optString("no"));
            // 班級用
            String clsname = params.optString("classname");
            // An empty classname falls back to the cached class found by clsno; if none is found
            // the class text stays empty.
            if (clsname.isEmpty()) {
                BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(params.optString("clsno"));
                if (classInfo != null) {
                    clsname = classInfo.getClassName();
                }
            }
            classText.setText(clsname);
            numberText.setText(no);
            classText.setVisibility(View.VISIBLE);
            numberText.setVisibility(View.VISIBLE);
        } else {
            classText.setVisibility(View.GONE);
            numberText.setVisibility(View.GONE);
        }

        nameText.setText(student.getName());
    }

    private void bindViews() {
        listView = findViewById(R.id.listView);
        noDataText = findViewById(R.id.nodata);
        nameText = findViewById(R.id.nameText);
        classText = findViewById(R.id.clsText);
        numberText = findViewById(R.id.noText);
        schoolYearText = findViewById(R.id.seyearText);
        semesterText = findViewById(R.id.sesemText);
        testNameText = findViewById(R.id.testText);
    }

    private void setupHeader() {
        // The header reuses the current mode's row layout with white text on a fixed background,
        // so its columns line up with the rows below.
        listView.setAdapter(adapter);

        // 設定表頭
        View header = null;
        // The header choice must match the adapter's row choice in getView, as both test
        // isSemester.
        if(isSemester) {
            header = LayoutInflater.from(this).inflate(R.layout.models_scoremgt_student_average_sem_item, listView, false);
            ((AlleTextView) header.findViewById(R.id.subText)).setTextColor(Color.WHITE);
            ((AlleTextView) header.findViewById(R.id.gradeText)).setTextColor(Color.WHITE);
            ((AlleTextView) header.findViewById(R.id.rsnText)).setTextColor(Color.WHITE);
        }
        else {
            header = LayoutInflater.from(this).inflate(R.layout.models_scoremgt_student_average_bea_item, listView, false);
            ((AlleTextView) header.findViewById(R.id.subText)).setTextColor(Color.WHITE);
            ((AlleTextView) header.findViewById(R.id.sgradeText)).setTextColor(Color.WHITE);
            ((AlleTextView) header.findViewById(R.id.egradeText)).setTextColor(Color.WHITE);
            ((AlleTextView) header.findViewById(R.id.ggradeText)).setTextColor(Color.WHITE);
        }

        header.setBackgroundColor(Color.parseColor("#87AFC4"));
        //隱藏chevron_right圖示
        header.findViewById(R.id.icon_chev).setVisibility(View.INVISIBLE);
        // ListView counts header rows itself, so adapter positions still start at the first
        // subject.
        listView.addHeaderView(header);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes the screen; repeats from a held key go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void reserved() {
    }

    /**
     * 設定是否顯示學期／平時／段考
     */
    private void handleDisplaySettings(JSONArray response) throws JSONException {

        // An empty reply keeps all three flags at "1" and goes straight to the score request.
        if (response.length() < 1) {
            requestScores();
            return;
        }

        JSONObject res = new JSONObject();
        // Only the first element is read; later ones are ignored.
        if ((response.length()) > 0) {
            res = response.getJSONObject(0);
        }

        // Each missing key falls back to "1", e.g. a reply with only semshow "0" leaves usualshow
        // and beashow at "1".
        usualShow = res.has("usualshow") ? res.getString("usualshow") : "1";
        beaShow = res.has("beashow") ? res.getString("beashow") : "1";
        semShow = res.has("semshow") ? res.getString("semshow") : "1";

        // The score request always follows, so scores are formatted with the flags already known.
        requestScores();
    }

    /**
     * 設定成績
     */
    private void handleScoreResponse(JSONArray response, JSONObject para) {
        // Finds this student's scores in score_map, adds a display grade and color for each
        // subject, then refreshes the list, toggles the no-data text and may add the chart.
        try {
            // Dismissed first so the dialog closes even if parsing below throws.
            loadingDialog.dismiss();

            String studentStr = String.valueOf(student.getStdId());

            JSONArray data = null;
            // Keeps the subnos list of the last response entry whose stdid equals this student's
            // id; data stays null when none matches.
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);
                if (obj.optInt("stdid") == Integer.parseInt(studentStr)) {
                    data = obj.optJSONArray("subnos");
                }
            }

            AppLog.log(simpleName, "subnos = " + data);

            Map<String, String> fileterMap = new HashMap<>();
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    fileterMap.put(data.optString(i).toLowerCase(), "");
                }
            }

            AppLog.log(simpleName, "fileterMap = " + fileterMap);

            // 各科成績 {lcname: string, grade: string, color: string}
            scoreMap = para.has("score_map") ? para.getJSONObject("score_map") : new JSONObject();
            JSONObject oSubjects = scoreMap.has(studentStr) ? scoreMap.getJSONObject(studentStr) : new JSONObject();
            // Class averages, keyed like ma01_genscore or ma01_g2grade; only buildRadarChart reads
            // them.
            JSONObject oAvg = para.has("score_avg") ? para.getJSONObject("score_avg") : new JSONObject();
            JSONArray oSubjectList = para.optJSONArray("subjectlist");

            // High-school mode lists every subject found in the student's score object; otherwise
            // order, names and membership come from subjectlist.
            if(isHighSchool) {
                AppLog.log(simpleName, "score_avg = " + oAvg);

                for (Iterator<String> i = oSubjects.keys(); i.hasNext(); ) {
                    String key = i.next();
                    AppLog.log(simpleName, "key = " + key);

                    JSONObject subject = oSubjects.has(key) ? oSubjects.getJSONObject(key) : new JSONObject();
                    AppLog.log(simpleName, "subjectData = " + subject);

                    // Semester mode: one value, genscore, becomes grade and color.
                    if(isSemester) {
                        String score = subject.has("genscore") ? subject.getString("genscore") : "";
                        // The default color -65536 stays for missing, transferred, below-60 or
                        // non-numeric scores; only a parsed score of 60 or more switches to black.
                        int color = -65536;
                        String grade = "";
                        // 999 or the missing-exam resource text shows 缺考, 888 or the transfer
                        // resource text shows 轉出生, and an empty score leaves grade empty with the
                        // default color.
                        if (score.equals("999") || score.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                            grade = "缺考";
                        } else if (score.equals("888") || score.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                            grade = "轉出生";
                        } else if (!score.equals("")) {
                            try {
                                if (Double.parseDouble(score) >= 60) {
                                    color = Color.BLACK;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Example: "85.0" becomes "85" and shows as "85分" when semshow is not
                            // "1"; when it is "1" the unchanged score goes to GradeFormatter.
                            String scoreText = score;
                            if (score.endsWith(".0")) {
                                scoreText = score.replace(".0", "");
                            }
                            if (semShow.equals("1")) {
                                grade = GradeFormatter.format(score);
                            } else {
                                grade = scoreText + "分";
                            }
                        }

                        subject.put("color", color);
                        subject.put("grade", grade);
                    } else {
                        // Exam-period mode: the params key picks which stored fields are read,
                        // e.g. key "2" reads s2grade, e2grade and g2grade; a missing key throws
                        // and ends the whole method.
                        sGradeKey = String.format("s%sgrade", params.getString("key"));
                        eGradeKey = String.format("e%sgrade", params.getString("key"));
                        gGradeKey = String.format("g%sgrade", params.getString("key"));

                        // The three values land in sgrade/scolor, egrade/ecolor and ggrade/gcolor,
                        // which feed the adapter's three columns; all three follow beashow.
                        String sScore = subject.has(sGradeKey) ? subject.getString(sGradeKey) : "";
                        String mScore = subject.has(eGradeKey) ? subject.getString(eGradeKey) : "";
                        String eScore = subject.has(gGradeKey) ? subject.getString(gGradeKey) : "";
                        int scolor = -65536;
                        String sGrade = "";
                        if (sScore.equals("999") || sScore.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                            sGrade = "缺考";
                        } else if (sScore.equals("888") || sScore.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                            sGrade = "轉出生";
                        } else if (!sScore.equals("")) {
                            try {
                                if (Double.parseDouble(sScore) >= 60) {
                                    scolor = Color.BLACK;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String sScoreText = sScore;
                            if (sScore.endsWith(".0")) {
                                sScoreText = sScore.replace(".0", "");
                            }
                            if (beaShow.equals("1")) {
                                sGrade = GradeFormatter.format(sScore);
                            } else {
                                sGrade = sScoreText + "分";
                            }
                        }
                        subject.put("scolor", scolor);
                        subject.put("sgrade", sGrade);

                        // Same rules as the first column, applied to the e-key value.
                        int mcolor = -65536;
                        String mGrade = "";
                        if (mScore.equals("999") || mScore.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                            mGrade = "缺考";
                        } else if (mScore.equals("888") || mScore.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                            mGrade = "轉出生";
                        } else if (!mScore.equals("")) {
                            try {
                                if (Double.parseDouble(mScore) >= 60) {
                                    mcolor = Color.BLACK;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String mScoreText = mScore;
                            if (mScore.endsWith(".0")) {
                                mScoreText = mScore.replace(".0", "");
                            }
                            if (beaShow.equals("1")) {
                                mGrade = GradeFormatter.format(mScore);
                            } else {
                                mGrade = mScoreText + "分";
                            }
                        }
                        subject.put("ecolor", mcolor);
                        subject.put("egrade", mGrade);

                        // Same rules again for the g-key value, which is also the value
                        // buildRadarChart plots.
                        int ecolor = -65536;
                        String eGrade = "";
                        if (eScore.equals("999") || eScore.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                            eGrade = "缺考";
                        } else if (eScore.equals("888") || eScore.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                            eGrade = "轉出生";
                        } else if (!eScore.equals("")) {
                            try {
                                if (Double.parseDouble(eScore) >= 60) {
                                    ecolor = Color.BLACK;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String eScoreText = eScore;
                            if (eScore.endsWith(".0")) {
                                eScoreText = eScore.replace(".0", "");
                            }
                            if (beaShow.equals("1")) {
                                eGrade = GradeFormatter.format(eScore);
                            } else {
                                eGrade = eScoreText + "分";
                            }
                        }
                        subject.put("gcolor", ecolor);
                        subject.put("ggrade", eGrade);
                    }
                    // The object taken from score_map is changed in place, so scoreMap later
                    // handed to the statistics screen also carries the added display keys.
                    scoreList.add(subject);
                }
                // Rows are ordered by subno with case-sensitive string comparison; a subject
                // without subno compares as empty and sorts first.
                Collections.sort(scoreList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject obj1, JSONObject obj2) {
                        return obj1.optString("subno").compareTo(obj2.optString("subno"));
                    }
                });

            } else {
                // A null subjectlist leaves scoreList empty, which brings up the no-data text.
                if(oSubjectList != null ) {
                    for (int i = 0; i < oSubjectList.length(); i++) {
                        JSONObject obj = oSubjectList.getJSONObject(i);
                        String subNo = obj.optString("subno");

                        // A subject with no score entry still gets a row from an empty object, so
                        // it shows blank grades.
                        JSONObject subject = oSubjects.has(subNo.toLowerCase()) ? oSubjects.getJSONObject(subNo.toLowerCase()) : new JSONObject();
                        AppLog.log(simpleName, "subjectData = " + subject);

                        // The short name is preferred with the long name as fallback; scname and
                        // subno are written into the subject so the adapter and chart can read
                        // them.
                        String scname = obj.optString("scname");
                        if (scname.isEmpty()) {
                            scname = obj.optString("lcname");
                        }

                        subject.put("scname", scname);
                        subject.put("subno", obj.optString("subno"));

                        // Same grade rules as in the high-school branch above.
                        if (isSemester) {
                            String score = subject.has("genscore") ? subject.getString("genscore") : "";
                            int color = -65536;
                            String grade = "";
                            if (score.equals("999") || score.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                                grade = "缺考";
                            } else if (score.equals("888") || score.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                                grade = "轉出生";
                            } else if (!score.equals("")) {
                                try {
                                    if (Double.parseDouble(score) >= 60) {
                                        color = Color.BLACK;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String scoreText = score;
                                if (score.endsWith(".0")) {
                                    scoreText = score.replace(".0", "");
                                }
                                if (semShow.equals("1")) {
                                    grade = GradeFormatter.format(score);
                                } else {
                                    grade = scoreText + "分";
                                }
                            }

                            subject.put("color", color);
                            subject.put("grade", grade);
                        } else {
                            sGradeKey = String.format("s%sgrade", params.getString("key"));
                            eGradeKey = String.format("e%sgrade", params.getString("key"));
                            gGradeKey = String.format("g%sgrade", params.getString("key"));

                            String sScore = subject.has(sGradeKey) ? subject.getString(sGradeKey) : "";
                            String mScore = subject.has(eGradeKey) ? subject.getString(eGradeKey) : "";
                            String eScore = subject.has(gGradeKey) ? subject.getString(gGradeKey) : "";
                            int scolor = -65536;
                            String sGrade = "";
                            if (sScore.equals("999") || sScore.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                                sGrade = "缺考";
                            } else if (sScore.equals("888") || sScore.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                                sGrade = "轉出生";
                            } else if (!sScore.equals("")) {
                                try {
                                    if (Double.parseDouble(sScore) >= 60) {
                                        scolor = Color.BLACK;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String sScoreText = sScore;
                                if (sScore.endsWith(".0")) {
                                    sScoreText = sScore.replace(".0", "");
                                }
                                if (beaShow.equals("1")) {
                                    sGrade = GradeFormatter.format(sScore);
                                } else {
                                    sGrade = sScoreText + "分";
                                }
                            }
                            subject.put("scolor", scolor);
                            subject.put("sgrade", sGrade);

                            int mcolor = -65536;
                            String mGrade = "";
                            if (mScore.equals("999") || mScore.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                                mGrade = "缺考";
                            } else if (mScore.equals("888") || mScore.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                                mGrade = "轉出生";
                            } else if (!mScore.equals("")) {
                                try {
                                    if (Double.parseDouble(mScore) >= 60) {
                                        mcolor = Color.BLACK;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String mScoreText = mScore;
                                if (mScore.endsWith(".0")) {
                                    mScoreText = mScore.replace(".0", "");
                                }
                                if (beaShow.equals("1")) {
                                    mGrade = GradeFormatter.format(mScore);
                                } else {
                                    mGrade = mScoreText + "分";
                                }
                            }
                            subject.put("ecolor", mcolor);
                            subject.put("egrade", mGrade);

                            int ecolor = -65536;
                            String eGrade = "";
                            if (eScore.equals("999") || eScore.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                                eGrade = "缺考";
                            } else if (eScore.equals("888") || eScore.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                                eGrade = "轉出生";
                            } else if (!eScore.equals("")) {
                                try {
                                    if (Double.parseDouble(eScore) >= 60) {
                                        ecolor = Color.BLACK;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String eScoreText = eScore;
                                if (eScore.endsWith(".0")) {
                                    eScoreText = eScore.replace(".0", "");
                                }
                                if (beaShow.equals("1")) {
                                    eGrade = GradeFormatter.format(eScore);
                                } else {
                                    eGrade = eScoreText + "分";
                                }
                            }
                            subject.put("gcolor", ecolor);
                            subject.put("ggrade", eGrade);
                        }
                        // Rows keep subjectlist order; this branch does not sort.
                        scoreList.add(subject);
                    }
                }
            }
            adapter.notifyDataSetChanged();

            // An empty list shows a not-yet-open message in place of rows.
            if (scoreList.size() < 1) {
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText("尚未開放查詢成績");
            } else {
                noDataText.setVisibility(View.GONE);
            }

            // Same grade gate as openClassStatistic: for excluded grades in the listed packages
            // the chart is skipped.
            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
                if (!"789".contains(student.getGrade())) {
                    return;
                }
            }

            buildRadarChart(oAvg);
        } catch (Exception e) {
            // Any failure is only printed; the dialog is already closed and rows added so far
            // stay.
            e.printStackTrace();
        }
    }

    /**
     * Plots each subject's score against the class average as a radar chart added below the list;
     * semester mode plots genscore, exam-period mode the gGradeKey value.
     */
    private void buildRadarChart(JSONObject para) throws JSONException {
        if (scoreList.size() > 0) {
            List<JSONObject> list = new ArrayList<>();

            for (int i = 0; i < scoreList.size(); i++) {
                JSONObject scoreObj = scoreList.get(i);
                String grade = scoreObj.optString("genscore");
                if (!isSemester) {
                    grade = scoreObj.optString(gGradeKey);
                }

                // 若缺考／轉出生，則不秀出
                if (!grade.isEmpty() && !(grade.equals("999") || grade.contains(getString(R.string.lsnmgt_learn_record_miss)) || grade.equals("888") || grade.contains(getString(R.string.lsnmgt_learn_record_trans)))) {
                    list.add(scoreObj);
                }
            }

            // With no plottable subject, no footer is added.
            if (list.size() < 1) {
                return;
            }

            String[] lcnames = new String[list.size()];
            float[] values = new float[list.size()];
            float[] avgValues = new float[list.size()];

            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = list.get(i);
                AppLog.log(simpleName, String.valueOf(obj));
                String scname = obj.optString("scname");
                if (scname.isEmpty()) {
                    scname = obj.optString("lcname");
                }

                // A missing score defaults to "0". Average key example: subno "MA01" gives
                // ma01_genscore, or ma01_g2grade when gGradeKey is g2grade; a missing average
                // plots as 0.
                String genscore = obj.has("genscore") ? obj.getString("genscore") : "0";
                String subNo = obj.has("subno") ? obj.getString("subno") : "";
                String avkey = String.format("%s_genscore", subNo.toLowerCase());
                if (!isSemester) {
                    genscore = obj.has(gGradeKey) ? obj.getString(gGradeKey) : "0";
                    avkey = String.format("%s_%s", subNo.toLowerCase(), gGradeKey);

                    AppLog.log(simpleName, "avkey = " + avkey);
                }
                String avScore = para.has(avkey) ? para.getString(avkey) : "0";

                if (genscore.equals("999") || genscore.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                    genscore = "0";
                } else if (genscore.equals("888") || genscore.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                    genscore = "0";
                }

                lcnames[i] = scname;
                // parseFloat throws on non-numeric text, which ends this method before the footer
                // is added; handleScoreResponse only prints it.
                values[i] = Float.parseFloat(genscore);
                avgValues[i] = Float.parseFloat(avScore);

                AppLog.log(simpleName, "lcname = " + scname);
                AppLog.log(simpleName, "genscore = " + genscore);
                AppLog.log(simpleName, "avScore = " + avScore);
                AppLog.log(simpleName, "radarValues[i] = " + values[i]);
                AppLog.log(simpleName, "radarAverageValues[i] = " + avgValues[i]);
            }

            View footer = LayoutInflater.from(this).inflate(R.layout.models_scoremgt_student_average_footer_item, null, false);
            RadarChart chart = footer.findViewById(R.id.chart1);
            chart.getDescription().setEnabled(false);
            int screenWidth = SchoolApp.getInstance().getScreenWidth();
            // The minimum size comes from the screen width.
            chart.setMinimumHeight(screenWidth);
            chart.setMinimumWidth(screenWidth);
            chart.setWebLineWidth(1f);
            chart.setWebColor(Color.GRAY);
            chart.setWebLineWidthInner(1f);
            chart.setWebColorInner(Color.GRAY);
            chart.setWebAlpha(100);

            int count = list.size();
            // Turns the chart back by half a sector using integer division, e.g. 5 subjects give
            // 360/10 = 36 degrees and 7 give 360/14 = 25.
            float rotate = chart.getRawRotationAngle() - (360 / (count * 2));
            chart.setRotationAngle(rotate);

            // Entries are index-aligned with lcnames, so the point at x index i is labelled with
            // subject i.
            List<RadarEntry> entries = new ArrayList<>();
            List<RadarEntry> entries2 = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                entries.add(new RadarEntry(values[i]));
                entries2.add(new RadarEntry(avgValues[i]));
            }

            // Student scores and class averages are separate data sets in different colors,
            // sharing the 0 to 100 y range set below.
            RadarDataSet set1 = new RadarDataSet(entries, "我的成績");
            set1.setColor(Color.parseColor("#ff0000"));
            set1.setLineWidth(2f);

            RadarDataSet set2 = new RadarDataSet(entries2, "班平均");
            set2.setColor(Color.parseColor("#0273ae"));
            set2.setLineWidth(2f);

            List<IRadarDataSet> sets = new ArrayList<>();
            sets.add(set1);
            sets.add(set2);

            RadarData data = new RadarData(sets);
            data.setDrawValues(false);

            chart.setData(data);
            chart.invalidate();

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextSize(14f);

            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // The modulo keeps any axis value inside the label array, e.g. value 5 with 5
                    // labels shows label 0.
                    return lcnames[(int) value % lcnames.length];
                }
            });
            xAxis.setTextColor(Color.BLACK);

            YAxis yAxis = chart.getYAxis();
            // Six forced labels over 0 to 100 give steps of 20, though the labels themselves are
            // hidden.
            yAxis.setLabelCount(6, true);
            yAxis.setTextSize(14f);
            yAxis.setAxisMinimum(0f);
            yAxis.setAxisMaximum(100f);
            yAxis.setDrawLabels(false);

            Legend l = chart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setXEntrySpace(14f);
            l.setYEntrySpace(10f);
            l.setTextSize(14f);
            l.setTextColor(Color.BLACK);

            // Added only after the data arrives, so the chart sits below the last subject row.
            listView.addFooterView(footer);
        }
    }

    /**
     * 請求系統設定
     */
    private void requestSettings() {
        // The reply arrives in onSuccess as getNiesetallot; if this throws, the error is only
        // printed, no scores are requested and the loading dialog stays up.
        try {
            ScoreMgtApi apiInstance = new ScoreMgtApi(this);
            apiInstance.getNiesetallot(session.getTargetUrlBase(), new JSONObject(), session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 請求學生成績
     */
    private void requestScores() {
        try {
            ScoreMgtApi apiInstance = new ScoreMgtApi(this);

            // Query for this class, year and semester; bea is "0" in semester mode, otherwise the
            // params key of the chosen exam period.
            JSONObject param = new JSONObject();
            param.put("grade_type", "itemsem");
            param.put("clsno", params.optString("clsno"));
            param.put("seyear", schoolYear);
            param.put("sesem", semester);
            param.put("app", "1");

            if (isSemester) {
                param.put("bea", "0");
            } else {
                param.put("bea", params.getString("key"));
            }

            // The reply comes back through onSuccess as getStudentScore; handleScoreResponse reads
            // score_map, score_avg and subjectlist from its para argument.
            apiInstance.getStudentScore(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds no data itself; it shows the grade, color and name keys that handleScoreResponse
     * stored in each scoreList entry.
     */
    public class SubjectAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public SubjectAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return scoreList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // The row layout depends on isSemester, which is only set in loadIntentData, so
            // recycled views always carry the holder fields this mode needs.
            if (convertView == null) {
                holder = new ViewHolder();
                if (isSemester) {
                    view = inflater.inflate(R.layout.models_scoremgt_student_average_sem_item, parent, false);
                    holder.subjectText = view.findViewById(R.id.subText);
                    holder.gradeText = view.findViewById(R.id.gradeText);
                    holder.reasonText = view.findViewById(R.id.rsnText);
                    holder.layout = view.findViewById(R.id.layout);
                    holder.chevronIcon = view.findViewById(R.id.icon_chev);
                } else {
                    view = inflater.inflate(R.layout.models_scoremgt_student_average_bea_item, parent, false);
                    holder.subjectText = view.findViewById(R.id.subText);
                    holder.sGradeText = view.findViewById(R.id.sgradeText);
                    holder.eGradeText = view.findViewById(R.id.egradeText);
                    holder.gGradeText = view.findViewById(R.id.ggradeText);
                    holder.layout = view.findViewById(R.id.layout);
                    holder.chevronIcon = view.findViewById(R.id.icon_chev);
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final JSONObject subject = scoreList.get(position);

            try {
                String scname = subject.optString("scname");
                if (scname.isEmpty()) {
                    scname = subject.optString("lcname");
                }
                holder.subjectText.setText(scname);

                if (isSemester) {
                    // 學期
                    String reason = subject.has("itemrsn") ? subject.getString("itemrsn") : "";
                    String grade = subject.has("grade") ? subject.getString("grade") : "";
                    // optInt gives 0 when color is absent; handleScoreResponse sets it for every
                    // semester row, so rows show either the default color or black.
                    int color = subject.optInt("color");
                    holder.gradeText.setTextColor(color);
                    holder.reasonText.setText(reason);
                    holder.gradeText.setText(grade);

                    // Excluded grades in the listed packages hide the chevron; the row click still
                    // fires, but openClassStatistic returns early for them.
                    if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
                        if (!"789".contains(student.getGrade())) {
                            holder.chevronIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The listener is set on every bind so a recycled row opens the subject it
                    // currently shows.
                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openClassStatistic(subject);
                        }
                    });

                } else {
                    // 平時／段考
                    String sGrade = subject.has("sgrade") ? subject.getString("sgrade") : "";
                    String eGrade = subject.has("egrade") ? subject.getString("egrade") : "";
                    String gGrade = subject.has("ggrade") ? subject.getString("ggrade") : "";

                    // Each column keeps its own color, so one exam can show black while another
                    // keeps the default.
                    int scolor = subject.optInt("scolor");
                    int ecolor = subject.optInt("ecolor");
                    int gcolor = subject.optInt("gcolor");

                    holder.sGradeText.setText(sGrade);
                    holder.sGradeText.setTextColor(scolor);

                    holder.eGradeText.setText(eGrade);
                    holder.eGradeText.setTextColor(ecolor);

                    holder.gGradeText.setText(gGrade);
                    holder.gGradeText.setTextColor(gcolor);

                    if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
                        if (!"789".contains(student.getGrade())) {
                            holder.chevronIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openClassStatistic(subject);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Holds either the semester fields or the three exam fields, depending on the layout
         * inflated; the others stay null.
         */
        class ViewHolder {
            public AlleTextView subjectText;
            public AlleTextView sGradeText;
            public AlleTextView eGradeText;
            public AlleTextView gGradeText;
            public AlleTextView reasonText;
            public AlleTextView gradeText;
            public LinearLayout layout;
            public ImageView chevronIcon;
        }
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces the existing one
     * otherwise, so the container holds one toolbar either way.
     */
    private void setupTopLayout() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("成績查詢", 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("成績查詢", 4));
            ft.commit();
        }
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onReset2() {
        this.onCancel();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onSuccess(JSONArray response, String ApiName, JSONObject para) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + ApiName + " para = " + response);

        switch (ApiName) {
            case "getNiesetallot":
                handleDisplaySettings(response);
                break;
            case "getStudentScore":
                handleScoreResponse(response, para);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String ApiName) {
        // Dismisses the dialog and shows the text after the message's first colon, e.g. "E01:no
        // data" shows "no data"; with no colon indexOf gives -1, so the whole message shows.
        AppLog.log(simpleName, "ApiName = " + ApiName + " para = " + response);

        try {
            loadingDialog.dismiss();
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
