/*
 * Shows how a class's scores for one subject are spread across score bands, and marks the band
 * that holds the current student's own score. onCreate loads the session and account, then
 * initPage reads the exam and subject JSON from the intent and sets up the toolbar, list header
 * and student labels. It then fills statItems in one of two ways. On the server path,
 * requestGrades sends one request per score type, and onSuccess passes each reply to
 * handleGradeResponse, which adds it into three-band counters and rebuilds the rows. On the local
 * path, loadLocalStats puts each in-range score from the profile score map into a ten-point bin
 * and appends a footer with counts, total, average and standard deviation. StatisticAdapter draws
 * statItems with one or three count columns, depending on isSemester.
 */
package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.api.ScoreMgtApi2;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;

public class ScoremgtClassStatisticActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the simple class name, the text after the last '.', to label this screen's log
     * lines.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    /**
     * Supplies the server base URL and access token for requestGrades; onCreate sets it before
     * initPage runs.
     */
    private SchoolApp session;
    /**
     * Supplies role, linked student ids, school number and current school year; onCreate sets it
     * before initPage, which reads it.
     */
    private AccountData user;

    /**
     * The adapter reads statItems and the four level fields of this activity directly, so any
     * change to them must be followed by notifyDataSetChanged.
     */
    StatisticAdapter adapter;

    /**
     * Rows of the distribution list, each holding title, num, num2 and num3 as strings, ordered
     * from the highest band to the lowest so that row position 0 is the top band.
     */
    private List<JSONObject> statItems = new ArrayList<>();
    private StudentInfo student;
    /**
     * Exam parameters from the "bassem" extra; seyear, sesem, title, key, clsno and isSem are read
     * from it.
     */
    private JSONObject paramJson = new JSONObject();
    /**
     * Subject entry from the "subject" extra. It supplies the subject name, subno and, on the
     * server path, the student's own scores under genscore or the built s/e/g keys.
     */
    private JSONObject subjectJson;
    /**
     * Taken from the user profile, keyed by student id; each value is keyed by lowercased subject
     * number. Only loadLocalStats reads it.
     */
    private JSONObject scoreMapJson;

    private ListView listView;
    private AlleTextView nameText;
    private AlleTextView classNameText;
    private AlleTextView studentNoText;
    private AlleTextView yearText;
    private AlleTextView noDataView;
    /**
     * Lowercased so it matches keys in scoreMapJson, and uppercased again when sent to the server;
     * it is empty when the subject has no subno.
     */
    private String subjectNo;
    /**
     * True selects the single-column layout and the genscore statistics; false selects the
     * three-column layout fed by the s, e and g grade keys.
     */
    private boolean isSemester;

    /**
     * Each level field holds the row position in statItems where the student's own score falls, or
     * -1 when that score is missing, marked absent or outside 0 to 100; getView prefixes the count
     * in that row with '*'.
     */
    private int genscoreLevelSelected = -1;
    private int sGradeLevelSelected = -1;
    private int eGradeLevelSelected = -1;
    private int gGradeLevelSelected = -1;

    /**
     * These keys are built as a prefix letter plus paramJson "key" plus "grade"; for example, key
     * "1" gives "s1grade", "e1grade" and "g1grade". They name both the subject fields and the
     * score_key sent to the server.
     */
    private String sGradeKey;
    private String eGradeKey;
    private String gGradeKey;

    /**
     * Read from the "stdid" extra with default 0, and used to find the student only when the user
     * is neither a parent nor a student.
     */
    private int stdId;

    /**
     * Fills paramJson, stdId, scoreMapJson, subjectJson, isSemester and subjectNo, then writes the
     * title line into yearText, so findViews must run first. A malformed extra throws
     * JSONException partway through; the exception is only printed, so the fields after it keep
     * their initial values and isSemester stays false.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String param = intent.getStringExtra("bassem");
        String subjectDetail = intent.getStringExtra("subject");

        try {
            stdId = getIntent().getIntExtra("stdid", 0);
            paramJson = new JSONObject(param);
            scoreMapJson = SchoolApp.getInstance().getUserProfile();

            subjectJson = new JSONObject(subjectDetail);

            // When isSem is absent, the screen uses the three-column, non-semester mode.
            isSemester = paramJson.has("isSem") && paramJson.getBoolean("isSem");

            // optString returns "" for a missing key, so an absent or empty scname falls back to
            // lcname.
            String exam_sub_name = subjectJson.optString("scname");

            if (exam_sub_name.isEmpty())
                exam_sub_name = subjectJson.optString("lcname");

            subjectNo = subjectJson.has("subno") ? subjectJson.getString("subno").toLowerCase() : "";

            // Any missing exam field becomes an empty string, leaving a gap in the title rather
            // than failing.
            String titleText = String.format("%s 學年度 第 %s 學期 %s %s",
                    paramJson.has("seyear") ? paramJson.getString("seyear") : "",
                    paramJson.has("sesem") ? paramJson.getString("sesem") : "",
                    paramJson.has("title") ? paramJson.getString("title") : "",
                    exam_sub_name);

            yearText.setText(titleText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. The adapter must exist before setupListHeader attaches it. Views must be
     * found before parseIntent writes the title. isSemester must be parsed before the header
     * layout is chosen. The student must be bound before loadLocalStats compares ids against it.
     */
    private void initPage () {
        adapter = new StatisticAdapter(this);

        findViews();
        parseIntent();
        showQueryFragment();
        onEmptySetup();
        setupListHeader();
        bindStudentInfo();

        try {
            // A fixed package id selects server-side statistics; every other build computes the
            // statistics locally from the profile score map.
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                if (isSemester) {
                    // Semester mode needs only one request, with genscore as both the reply name
                    // and the score key.
                    requestGrades("genscore", "genscore");
                } else {
                    // getString throws if paramJson has no "key"; the catch below then stops
                    // before any request is sent.
                    sGradeKey = String.format("s%sgrade", paramJson.getString("key"));
                    eGradeKey = String.format("e%sgrade", paramJson.getString("key"));
                    gGradeKey = String.format("g%sgrade", paramJson.getString("key"));
                    // The three requests are independent, and their replies may arrive in any
                    // order. handleGradeResponse adds each reply into separate counters, so the
                    // final rows do not depend on arrival order.
                    requestGrades("sgrade", sGradeKey);
                    requestGrades("egrade", eGradeKey);
                    requestGrades("ggrade", gGradeKey);
                }
            } else {
                // The local computation compares score map keys against the id of the student
                // bound just above.
                loadLocalStats();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks whose statistics to mark: a parent sees their linked student, a student sees
     * themselves, and any other role uses the stdid extra.
     */
    private void bindStudentInfo() {
        if (user.getRole().equals("par"))
            student = StudentStore.getInstance(this).findByIdText(user.getParStdid());
        else if (user.getRole().equals("std"))
            student = StudentStore.getInstance(this).findByIdText(user.getUserid());
        else
            student = StudentStore.getInstance(this).findById(stdId);

        // Without a student, the dialog's confirm button finishes the activity, and the return
        // skips the labels below.
        if (student == null) {
            // guard: 避免 null 造成崩潰
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }

        // Class name and seat number are shown only when the exam's year equals the account's
        // current year; for other years both labels are hidden.
        if (user.getSeyear().equals(paramJson.optString("seyear"))) {
            String stdText = String.format("%s號", student.getSeatNo());
            // The class is looked up by the exam's clsno. If no class is found, classNameText
            // keeps its layout text but is still made visible.
            BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(paramJson.optString("clsno"));

            if (classInfo != null) {
                classNameText.setText(classInfo.getClassName());
            }

            studentNoText.setText(stdText);

            classNameText.setVisibility(View.VISIBLE);
            studentNoText.setVisibility(View.VISIBLE);
        } else {
            classNameText.setVisibility(View.GONE);
            studentNoText.setVisibility(View.GONE);
        }

        nameText.setText(student.getName());
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.listView);
        noDataView = (AlleTextView) findViewById(R.id.nodata);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        classNameText = (AlleTextView) findViewById(R.id.clsText);
        studentNoText = (AlleTextView) findViewById(R.id.noText);
        yearText = (AlleTextView) findViewById(R.id.seyearText);
    }

    /**
     * The header reuses the row layout of the current mode, so its columns line up with the data
     * rows. Its labels are drawn white on the header colour.
     */
    private void setupListHeader() {
        listView.setAdapter(adapter);

        View headerView;

        if(isSemester) { // Normal View
            headerView = LayoutInflater.from(this).inflate(R.layout.models_scoremgt_class_statistic_item, listView, false);
            AlleTextView subText  = headerView.findViewById(R.id.subText);
            subText.setTextColor(Color.WHITE);

            AlleTextView gradeText = headerView.findViewById(R.id.gradeText);
            gradeText.setTextColor(Color.WHITE);

            // 改背景色
            headerView.setBackgroundColor(Color.parseColor("#87AFC4"));
        } else {
            headerView = LayoutInflater.from(this).inflate(R.layout.models_scoremgt_class_statistic_bea_item, listView, false);
            AlleTextView subText  = headerView.findViewById(R.id.subText);
            subText.setTextColor(Color.WHITE);

            AlleTextView gradeText = headerView.findViewById(R.id.gradeText);
            gradeText.setTextColor(Color.WHITE);

            AlleTextView gradeText2 = headerView.findViewById(R.id.gradeText2);
            gradeText2.setTextColor(Color.WHITE);

            AlleTextView gradeText3 = headerView.findViewById(R.id.gradeText3);
            gradeText3.setTextColor(Color.WHITE);

            // 改背景色
            headerView.setBackgroundColor(Color.parseColor("#87AFC4"));
        }

        // A header view sits outside the adapter's positions, so getView's index still counts only
        // statItems rows.
        listView.addHeaderView(headerView);
    }


    private void onEmptySetup() {
    }

    int[] distCounts = new int[3];  // 低分, 中分, 高分 (0, 1, 2)
    int[] sGradeDistCounts = new int[3];
    int[] eGradeDistCounts = new int[3];

    /**
     * Only the first element of the reply is used. It carries "dist", which maps each score as a
     * string to the number of students with that score, plus the footer counts. An empty reply
     * returns with nothing changed.
     */
    private void handleGradeResponse(String apiName, JSONArray gradeResponse) throws JSONException {
        if (gradeResponse.length() < 1) {
            return;
        }

        final JSONObject jobj = gradeResponse.getJSONObject(0);
        final JSONObject distObject = jobj.optJSONObject("dist");

        // The student's own score from subjectJson picks a row. For example, 85 gives row 0 (80 to
        // 100), 72.5 gives row 1 (60 to 79), and 40 gives row 2 (0 to 59).
        if (apiName.equals("genscore")) { // 全部一塊統計
            // 成績排名
            String scoreText = subjectJson.has("genscore") ? subjectJson.getString("genscore") : "-1";
            String _empty_score = "缺考";

            // The absence marker 缺考 becomes -1, which fails the range check and leaves the level
            // at -1. Any other non-numeric text makes parseFloat throw NumberFormatException.
            float score = Float.parseFloat(scoreText.equals(_empty_score) ? "-1" : scoreText);

            if (0 <= score && score  <= 100) {
                if (80 <= score) {
                    genscoreLevelSelected = 0;
                } else if (60 <= score) {
                    genscoreLevelSelected = 1;
                } else {
                    genscoreLevelSelected = 2;  // 低分
                }
            }

            int gradeScore;

            // Each dist key goes into a band by its integer value. For example,
            // {"85":3,"60":4,"59":2} adds 2 to index 0, 4 to index 1 and 3 to index 2. A key such
            // as "72.5" makes Integer.parseInt throw.
            for (Iterator<String> it = distObject.keys(); it.hasNext(); ) {
                String key = it.next();
                gradeScore = Integer.parseInt(key);

                int size = distObject.optInt(key);
                int index;

                if (gradeScore >= 80) {
                    index = 2; // 高分
                } else if (gradeScore >= 60) {
                    index = 1; // 中分
                } else {
                    index = 0; // 低分
                }

                // These counts add to those of earlier replies, because nothing resets the arrays.
                distCounts[index] += size;
            }
        } else if (apiName.equals("sgrade")) {
            // 平時成績
            String scoreText = subjectJson.has(sGradeKey) ? subjectJson.getString(sGradeKey) : "-1";
            String _empty_score = "缺考";

            float score = Float.parseFloat(scoreText.equals(_empty_score) ? "-1" : scoreText);

            if (0 <= score && score  <= 100) {
                if (80 <= score) {
                    sGradeLevelSelected = 0;
                } else if (60 <= score) {
                    sGradeLevelSelected = 1;
                } else {
                    sGradeLevelSelected = 2;  // 低分
                }
            }


            int gradeScore;

            for (Iterator<String> it = distObject.keys(); it.hasNext(); ) {
                String key = it.next();
                gradeScore = Integer.parseInt(key);

                int size = distObject.optInt(key);
                int index;

                if (gradeScore >= 80) {
                    index = 2; // 高分
                } else if (gradeScore >= 60) {
                    index = 1; // 中分
                } else {
                    index = 0; // 低分
                }

                sGradeDistCounts[index] += size;
            }
        } else if (apiName.equals("egrade")) {
            // 定期成績
            String scoreText = subjectJson.has(eGradeKey) ? subjectJson.getString(eGradeKey) : "-1";
            String _empty_score = "缺考";

            float score = Float.parseFloat(scoreText.equals(_empty_score) ? "-1" : scoreText);

            if (0 <= score && score  <= 100) {
                if (80 <= score) {
                    eGradeLevelSelected = 0;
                } else if (60 <= score) {
                    eGradeLevelSelected = 1;
                } else {
                    eGradeLevelSelected = 2;  // 低分
                }
            }


            int gradeScore;

            for (Iterator<String> it = distObject.keys(); it.hasNext(); ) {
                String key = it.next();
                gradeScore = Integer.parseInt(key);

                int size = distObject.optInt(key);
                int index;

                if (gradeScore >= 80) {
                    index = 2; // 高分
                } else if (gradeScore >= 60) {
                    index = 1; // 中分
                } else {
                    index = 0; // 低分
                }

                eGradeDistCounts[index] += size;
            }
        } else if (apiName.equals("ggrade")) {
            // 學期成績
            String scoreText = subjectJson.has(gGradeKey) ? subjectJson.getString(gGradeKey) : "-1";
            String _empty_score = "缺考";

            float score = Float.parseFloat(scoreText.equals(_empty_score) ? "-1" : scoreText);

            if (0 <= score && score  <= 100) {
                if (80 <= score) {
                    gGradeLevelSelected = 0;
                } else if (60 <= score) {
                    gGradeLevelSelected = 1;
                } else {
                    gGradeLevelSelected = 2;  // 低分
                }
            }


            int gradeScore;

            for (Iterator<String> it = distObject.keys(); it.hasNext(); ) {
                String key = it.next();
                gradeScore = Integer.parseInt(key);

                int size = distObject.optInt(key);
                int index;

                if (gradeScore >= 80) {
                    index = 2; // 高分
                } else if (gradeScore >= 60) {
                    index = 1; // 中分
                } else {
                    index = 0; // 低分
                }

                distCounts[index] += size;
            }
        }

        // The rows are rebuilt from all three counters on each reply. Walking the index down from
        // 2 places 80 to 100 at row 0, 60 to 79 at row 1 and 0 to 59 at row 2, matching the level
        // values set above.
        statItems  = new ArrayList<>();

        for (int i = distCounts.length - 1; i >= 0; i--) {
            int level = i;
            int count = distCounts[level];
            int scount = sGradeDistCounts[level];
            int ecount = eGradeDistCounts[level];
            JSONObject stat = new JSONObject();
            stat.put(
                    "title",
                    level == 2 ? String.format("%d ~ %d 分", 80, 100) : level == 1 ? String.format("%d ~ %d 分", 60, 79) : String.format("%d ~ %d 分", 0, 59)
            );
            stat.put(
                    "num",
                    String.valueOf(count)
            );

            stat.put(
                    "num2",
                    String.valueOf(scount)
            );

            stat.put(
                    "num3",
                    String.valueOf(ecount)
            );

            statItems.add(stat);
        }

        adapter.notifyDataSetChanged();

        // This path always produces three rows, so the no-data view ends up hidden here.
        if (statItems.size() < 1)
            noDataView.setVisibility(View.VISIBLE);
        else
            noDataView.setVisibility(View.GONE);

        // Footer
        if (apiName.equals("ggrade") || apiName.equals("genscore")) {
            View tabFooterView = LayoutInflater.from(this).inflate(R.layout.models_scoremgt_class_statistic_nt_footer_item, listView, false);
            TextView passCountText = tabFooterView.findViewById(R.id.passCountText);
            TextView unpassCountText = tabFooterView.findViewById(R.id.unpassCountText);
            TextView actualPresentCountText = tabFooterView.findViewById(R.id.actualPresentCountText);
            TextView absentCountText = tabFooterView.findViewById(R.id.absentCountText);
            TextView totalCountText = tabFooterView.findViewById(R.id.totalCountText);

            int regCount = jobj.optInt("num_of_people");
            int passCount = jobj.optInt("pass_count");
            int absentCount = jobj.optInt("absent_count");
            int failCount = jobj.optInt("failed_count");
            int realCount = jobj.optInt("take_count");

            // Set Count
            passCountText.setText(String.valueOf(passCount));
            unpassCountText.setText(String.valueOf(failCount));
            actualPresentCountText.setText(String.valueOf(realCount));
            absentCountText.setText(String.valueOf(absentCount));
            totalCountText.setText(String.valueOf(regCount));

            listView.addFooterView(tabFooterView);
        }
    }

    /**
     * Computes everything on the device from scoreMapJson and appends ten band rows plus a footer
     * with totals. Semester mode makes one pass over genscore. The other mode makes three passes:
     * periodic grades, exam grades, then the term grade, which also drives the absence and footer
     * figures.
     */
    private void loadLocalStats() throws JSONException {
        // Converted to text so it can be compared with the string keys of the score map.
        final String stdid = String.valueOf(student.getStdId());

        // 分開統計：計算學期成績的成績等第統計
        final int[] SEMESTER_DIST_SIZES = new int[10]; // 0 - 9
        final int[] S_GRADE_DIST_SIZES = new int[10]; // 0 - 9
        final int[] E_GRADE_DIST_SIZES = new int[10]; // 0 - 9
        double total = 0;
        int regCount = 0;
        int passCount = 0;
        int failCount = 0;
        int realCount = 0;
        int absentCount = 0;
        // Collects each in-range score that feeds the total, so the standard deviation uses the
        // same set as the average.
        final ArrayList<Double> gradeScore = new ArrayList<>();

        if (isSemester) {
            for (Iterator<String> it = scoreMapJson.keys(); it.hasNext(); ) {
                final String StdId = it.next();

                // Every key in the map counts as registered, including students whose score turns
                // out to be absent.
                regCount = regCount + 1;

                AppLog.log(tag, "score_map_key = " + StdId);

                // A missing student or subject entry becomes an empty object, so the score
                // defaults to "-1" and the student is counted as absent.
                final JSONObject unitstdsm = scoreMapJson.has(StdId) ? scoreMapJson.getJSONObject(StdId) : new JSONObject();
                JSONObject subjectMap = unitstdsm.has(subjectNo) ? unitstdsm.getJSONObject(subjectNo) : new JSONObject();

                AppLog.log(tag, "subjectData = " + subjectMap);

                String genscore_att = subjectMap.has("genscore") ? subjectMap.getString("genscore") : "-1";
                String _empty_score = "缺考";

                genscore_att = genscore_att.equals(_empty_score) ? "-1" : genscore_att;

                // Text other than a number or 缺考 makes parseDouble throw NumberFormatException.
                // The exception leaves this method and is printed by initPage's catch, so no
                // footer is added.
                double gScore = Double.parseDouble(genscore_att);

                // Scores outside 0 to 100 count as absent and are kept out of the total, the bins
                // and the standard deviation.
                if (gScore > 100 || gScore < 0) {
                    absentCount = absentCount + 1;

                    continue;
                }

                total = total + gScore;

                gradeScore.add(gScore);

                realCount = realCount + 1;

                // Passing means a bin above 5, that is, a score of at least 60. For example, 59.9
                // gives 5 and fails, while 60 gives 6 and passes.
                int index = (int) (gScore / 10);

                if (index > 5) {
                    passCount = passCount + 1;
                } else {
                    failCount = failCount + 1;
                }

                // Only a score of exactly 100 reaches bin 10, since larger scores were skipped
                // above; it is folded into the top bin.
                if (index == SEMESTER_DIST_SIZES.length) {
                    index = SEMESTER_DIST_SIZES.length - 1;
                }
                AppLog.log(tag, "index = " + index);

                SEMESTER_DIST_SIZES[index] = SEMESTER_DIST_SIZES[index] + 1;

                // 本人成績所在級距
                if (StdId.equals(stdid)) {
                    // Rows are built from bin 9 downwards, so bin b appears at row 9 - b. For
                    // example, 85 is in bin 8, which is row 1.
                    genscoreLevelSelected = SEMESTER_DIST_SIZES.length - 1 - index;
                }
            }
        } else {
            // 統計定期評量
            for (Iterator<String> it = scoreMapJson.keys(); it.hasNext(); ) {
                final String StdId = it.next();
                final JSONObject unitstdsm = scoreMapJson.has(StdId) ? scoreMapJson.getJSONObject(StdId) : new JSONObject();
                JSONObject subjectMap = unitstdsm.has(subjectNo) ? unitstdsm.getJSONObject(subjectNo) : new JSONObject();

                // The key is rebuilt on every iteration, but its value depends only on paramJson,
                // so it is the same each time.
                sGradeKey = String.format("s%sgrade", paramJson.getString("key"));
                // As in the semester branch, "缺考" is mapped to -1 here. Any other non-numeric
                // value makes parseDouble throw NumberFormatException.
                final String sgradeText = subjectMap.has(sGradeKey) ? subjectMap.getString(sGradeKey) : "-1";
                final double sGrade = Double.parseDouble(sgradeText.equals("缺考") ? "-1" : sgradeText);

                // An out-of-range periodic grade is skipped without being counted as absent; only
                // the third pass counts absence.
                if (!(sGrade <= 100 && sGrade >= 0)) {
                    continue;
                }

                int sindex = (int) (sGrade / 10);

                // The clamp uses the semester array's length, which is 10, the same as
                // S_GRADE_DIST_SIZES.
                if (sindex == SEMESTER_DIST_SIZES.length) {
                    sindex = SEMESTER_DIST_SIZES.length - 1;
                }

                S_GRADE_DIST_SIZES[sindex] = S_GRADE_DIST_SIZES[sindex] + 1;

                // 我的平時成績排名
                if (StdId.equals(stdid)) {
                    sGradeLevelSelected = SEMESTER_DIST_SIZES.length - 1 - sindex;
                }
            }
            // The second pass bins the exam grade the same way, into E_GRADE_DIST_SIZES and
            // eGradeLevelSelected.
            for (Iterator<String> it = scoreMapJson.keys(); it.hasNext(); ) {
                final String StdId = it.next();
                final JSONObject unitstdsm = scoreMapJson.has(StdId) ? scoreMapJson.getJSONObject(StdId) : new JSONObject();
                JSONObject subjectMap = unitstdsm.has(subjectNo) ? unitstdsm.getJSONObject(subjectNo) : new JSONObject();

                eGradeKey = String.format("e%sgrade", paramJson.getString("key"));
                final String egradeText = subjectMap.has(eGradeKey) ? subjectMap.getString(eGradeKey) : "-1";
                final double eGrade = Double.parseDouble(egradeText.equals("缺考") ? "-1" : egradeText);

                if (!(eGrade <= 100 && eGrade >= 0)) {
                    continue;
                }

                int sindex = (int) (eGrade / 10);

                if (sindex == SEMESTER_DIST_SIZES.length) {
                    sindex = SEMESTER_DIST_SIZES.length - 1;
                }

                E_GRADE_DIST_SIZES[sindex] = E_GRADE_DIST_SIZES[sindex] + 1;

                // 我的定期成績排名
                if (StdId.equals(stdid)) {
                    eGradeLevelSelected = SEMESTER_DIST_SIZES.length - 1 - sindex;
                }
            }

            // The third pass alone counts registered students and, from the term grade, fills the
            // total, pass and fail counts and the num column.
            for (Iterator<String> it = scoreMapJson.keys(); it.hasNext(); ) {
                final String StdId = it.next();

                regCount = regCount + 1;

                final JSONObject unitstdsm = scoreMapJson.has(StdId) ? scoreMapJson.getJSONObject(StdId) : new JSONObject();
                JSONObject subjectMap = unitstdsm.has(subjectNo) ? unitstdsm.getJSONObject(subjectNo) : new JSONObject();

                gGradeKey = String.format("g%sgrade", paramJson.getString("key"));
                final String ggrade_att = subjectMap.has(gGradeKey) ? subjectMap.getString(gGradeKey) : "-1";
                // This pass reads sGradeKey and eGradeKey as set during the first two passes, so
                // those passes must run before it.
                final String sgrade_att = subjectMap.has(sGradeKey) ? subjectMap.getString(sGradeKey) : "-1";
                final String egrade_att = subjectMap.has(eGradeKey) ? subjectMap.getString(eGradeKey) : "-1";

                double gScore = Double.parseDouble(ggrade_att.equals("缺考") ? "-1" : ggrade_att);
                double sGrade = Double.parseDouble(sgrade_att.equals("缺考") ? "-1" : sgrade_att);
                double eGrade = Double.parseDouble(egrade_att.equals("缺考") ? "-1" : egrade_att);

                // 三項成績皆不在 0 ~ 100 之間才算缺考
                if ((gScore > 100 || gScore < 0) && (sGrade > 100 || sGrade < 0) && (eGrade > 100 || eGrade < 0)) {
                    absentCount = absentCount + 1;

                    continue;
                }

                // Only an in-range term grade adds to the total, pass/fail, realCount and the
                // bins. For example, g -1 with s 70 counts as neither absent nor present here.
                if (gScore >= 0 && gScore <= 100) {
                    total = total + gScore;

                    gradeScore.add(gScore);

                    realCount = realCount + 1;

                    int index = (int) (gScore / 10);

                    if (index > 5) {
                        passCount = passCount + 1;
                    } else {
                        failCount = failCount + 1;
                    }

                    if (index == SEMESTER_DIST_SIZES.length) {
                        index = SEMESTER_DIST_SIZES.length - 1;
                    }

                    SEMESTER_DIST_SIZES[index] = SEMESTER_DIST_SIZES[index] + 1;

                    // 本人成績所在級距
                    if (StdId.equals(stdid)) {
                        gGradeLevelSelected = SEMESTER_DIST_SIZES.length - 1 - index;
                    }
                }
            }
        }

        // Rows go from bin 9 down to bin 0, so the highest band comes first and matches the level
        // positions set above.
        for (int i = SEMESTER_DIST_SIZES.length - 1; i >= 0 ; i--) {
            int level = i;
            int count = SEMESTER_DIST_SIZES[level];
            int scount = S_GRADE_DIST_SIZES[level];
            int ecount = E_GRADE_DIST_SIZES[level];
            JSONObject stat = new JSONObject();

            // Level 9 gives upper 99, raised to 100, and lower 90, for the title "100 ~ 90 分";
            // level 0 gives "9 ~ 0 分".
            int upper = (level + 1) * 10 - 1;
            if (level == SEMESTER_DIST_SIZES.length - 1) {
                upper++;
            }
            int lower = level * 10;

            stat.put(
                    "title",
                    String.format("%d ~ %d 分", upper, lower)
            );

            stat.put(
                    "num",
                    String.valueOf(count)
            );

            stat.put(
                    "num2",
                    String.valueOf(scount)
            );

            stat.put(
                    "num3",
                    String.valueOf(ecount)
            );

            // The ten rows are added to statItems rather than replacing it.
            statItems.add(stat);
        }

        adapter.notifyDataSetChanged();

        if (statItems.size() < 1)
            noDataView.setVisibility(View.VISIBLE);
        else
            noDataView.setVisibility(View.GONE);

        // Footer
        View tabFooterView = LayoutInflater.from(this).inflate(R.layout.models_scoremgt_class_statistic_footer_item, listView, false);
        TextView passCountText = tabFooterView.findViewById(R.id.passCountText);
        TextView unpassCountText = tabFooterView.findViewById(R.id.unpassCountText);
        TextView actualPresentCountText = tabFooterView.findViewById(R.id.actualPresentCountText);
        TextView absentCountText = tabFooterView.findViewById(R.id.absentCountText);
        TextView expectedPresentCountText = tabFooterView.findViewById(R.id.expectedPresentCountText);
        TextView totalScoreText = tabFooterView.findViewById(R.id.totalScoreText);
        TextView averageScoreText = tabFooterView.findViewById(R.id.averageScoreText);
        TextView standardDeviationText = tabFooterView.findViewById(R.id.standardDeviationText);

        // Rounds to four decimals; for example, 245.12345 becomes 245.1235.
        double totalScore = Math.round(total * 10000) / 10000.0;
        // The average is over present term grades, to two decimals. For example, 245.1235 over 3
        // gives "81.71". With realCount 0, the division is 0.0/0, which is NaN in double
        // arithmetic.
        String averageScore = new DecimalFormat("##0.00").format(totalScore / realCount);
        String standardDeviation = ScoremgtClassStatisticActivity.computeStdDev(gradeScore);

        // Set Count
        passCountText.setText(String.valueOf(passCount));
        unpassCountText.setText(String.valueOf(failCount));
        actualPresentCountText.setText(String.valueOf(realCount));
        absentCountText.setText(String.valueOf(absentCount));
        expectedPresentCountText.setText(String.valueOf(regCount));
        totalScoreText.setText(String.valueOf(totalScore));
        averageScoreText.setText(averageScore);
        standardDeviationText.setText(standardDeviation);

        listView.addFooterView(tabFooterView);
    }

    /**
     * Returns the population standard deviation, dividing by n rather than n - 1, formatted to two
     * decimals. For example, 60 and 80 give a mean of 70, a squared-deviation sum of 200, a
     * variance of 100 and the result "10.00". An empty list makes the mean 0.0/0, which is NaN.
     */
    public static String computeStdDev(ArrayList<Double> data) {

        //Sum
        double sum = 0.0;

        for (Double i : data)
            sum  = sum  + i;

        //Average
        double avg = sum / data.size();

        //Variance
        double var = 0;
        for (Double i : data) {
            var = var + Math.pow((i - avg), 2.0);
        }

        return new DecimalFormat("##0.00").format(Math.sqrt(var / data.size()));
    }

    /**
     * Adds the toolbar fragment to modeltopLayout, or replaces the one already there, so a repeat
     * call never stacks two toolbars.
     */
    private void showQueryFragment() {
        final FragmentManager fragMgr = getSupportFragmentManager();
        final FragmentTransaction trans = fragMgr.beginTransaction();

        if (fragMgr.findFragmentById(R.id.modeltopLayout) == null) {
            trans.add(R.id.modeltopLayout, ToolbarFragment.newInstance("成績查詢", 4));
            trans.commit();
        } else {
            trans.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("成績查詢", 4));
            trans.commit();
        }
    }

    /**
     * Draws statItems as rows, one per entry, reading the activity's isSemester and level fields
     * at draw time.
     */
    public class StatisticAdapter extends BaseAdapter {

        /**
         * gradeText2 and gradeText3 are set only when the three-column layout is inflated.
         */
        class ViewHolder {
            AlleTextView subText, gradeText, gradeText2, gradeText3;
        }

        private final LayoutInflater inflater;

        public StatisticAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return statItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View rowView = view;

            // The layout depends only on isSemester, which is fixed after parseIntent, so a
            // recycled row always has the views the holder expects.
            if (rowView == null) {
                holder = new ViewHolder();
                if (isSemester) {
                    rowView = inflater.inflate(R.layout.models_scoremgt_class_statistic_item, viewGroup, false);

                    holder.subText = rowView.findViewById(R.id.subText);
                    holder.gradeText = rowView.findViewById(R.id.gradeText);
                } else {
                    rowView = inflater.inflate(R.layout.models_scoremgt_class_statistic_bea_item, viewGroup, false);

                    holder.subText = rowView.findViewById(R.id.subText);
                    holder.gradeText = rowView.findViewById(R.id.gradeText);
                    holder.gradeText2 = rowView.findViewById(R.id.gradeText2);
                    holder.gradeText3 = rowView.findViewById(R.id.gradeText3);
                }
                rowView.setTag(holder);
            } else {
                // get holder back...much faster than inflate
                holder = (ViewHolder) rowView.getTag();
            }

            JSONObject jObj = statItems.get(i);

            try {
                String title = jObj.has("title") ? jObj.getString("title") : "";
                String num = jObj.has("num") ? jObj.getString("num") : "";

                // genscore and ggrade both feed the num column, so either level marks it.
                if (genscoreLevelSelected == i || gGradeLevelSelected == i)
                    num = "*" + num;

                holder.subText.setText(title);

                if (isSemester) {
                    holder.gradeText.setText(num);
                    holder.gradeText.setTextColor(Color.parseColor("#a57eb8"));
                } else {
                    String num2 = jObj.has("num2") ? jObj.getString("num2") : "";
                    String num3 = jObj.has("num3") ? jObj.getString("num3") : "";

                    if (sGradeLevelSelected == i)
                        num2 = "*" + num2;
                    if (eGradeLevelSelected == i)
                        num3 = "*" + num3;

                    holder.gradeText2.setText(num2);
                    holder.gradeText2.setTextColor(Color.parseColor("#a57eb8"));
                    holder.gradeText.setText(num3);
                    holder.gradeText.setTextColor(Color.parseColor("#a57eb8"));
                    holder.gradeText3.setText(num);
                    holder.gradeText3.setTextColor(Color.parseColor("#a57eb8"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }
    }

    /**
     * Builds the request body and starts the fetch. The reply comes back through onSuccess or
     * onFailure, tagged with apiName. The year number is the first character of clsno; an empty
     * clsno makes substring throw, which is printed, and no request is sent.
     */
    private void requestGrades(String apiName, String key) {
        final JSONObject paraJOBJ = new JSONObject();

        try {
            // The database schema name is "s" followed by the account's school number.
            paraJOBJ.put("dbschema", "s".concat(user.getSchno()));
            paraJOBJ.put("seyear", paramJson.optString("seyear"));
            paraJOBJ.put("sesem", paramJson.optString("sesem"));
            paraJOBJ.put("type", "year");
            paraJOBJ.put("yearno", paramJson.optString("clsno").substring(0, 1));
            paraJOBJ.put("subno", subjectNo.toUpperCase());
            paraJOBJ.put("score_key", key);

            ScoreMgtApi2 scoreMgtApi2 = new ScoreMgtApi2(this);

            scoreMgtApi2.fetchStatistic(
                    apiName,
                    session.getTargetUrlBase(),
                    paraJOBJ,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the activity; the missing-student dialog, the back key and onReset2 all close the
     * screen through this method.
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
     * Failures are only logged; the list keeps whatever rows it already has.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and the session and account fields must be set before initPage, because
        // findViews and requestGrades read them.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        // setting up layout and background
        setContentView(R.layout.models_scoremgt_class_statistic);

        // 獲取學校實例
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();

        initPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back-key press finishes the activity; auto-repeats of a held key are passed to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + response);

        // The four grade names all go to handleGradeResponse; replies with any other name are
        // ignored. A JSONException from handling is thrown on to the caller.
        switch (apiName) {
            case "genscore":
            case "egrade":
            case "ggrade":
            case "sgrade": {
                handleGradeResponse(apiName, response);
                break;
            }
        }
    }
}
