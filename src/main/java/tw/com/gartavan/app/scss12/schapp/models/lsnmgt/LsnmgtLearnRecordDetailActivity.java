/*
 * Shows one learning-record test of a class lesson: its title, date, the grading periods it counts
 * toward, input-type tags, the student fill-in window, and a per-student score list with a
 * score-distribution bar chart. The lesson arrives in the launching intent as JSON. The tests
 * either come with it, along with a starting index, or, when fromPlan is set, are fetched through
 * ScoreMgtApi, and the entry whose id matches score_id is selected. Both modes reach bindRecord
 * (the fetched mode once getUsual answers), which fills the header, rebuilds studentList from the
 * local student store and the test's data map, and sets a fresh StudentAdapter that reads that
 * list. currentIndex, currentTest, studentList and hasZeroType are shared state: bindRecord writes
 * them, and the chevrons, the chart dialog, the adapter and the launched screens read them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.gradebook.ListAxisFormatter;
import app.gradebook.ReportLabels;
import app.gradebook.RoundValueFormatter;
import app.util.DateTools;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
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

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.StudentInfo;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class LsnmgtLearnRecordDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the log tag: the text after the last dot of the full name, so
     * a.b.Foo gives Foo.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData accountData;
    private RecyclerView recyclerView;
    /**
     * Rows built by bindRecord, one per student in the class. StudentAdapter reads this field
     * directly, so it must be replaced before a new adapter is set.
     */
    private List<JSONObject> studentList = new ArrayList<>();
    private AlleTextView clsText;
    private AlleTextView lsnNameText;
    private AlleTextView teaText;
    private ImageView iconChevLeft;
    private ImageView iconChevRight;
    private AlleTextView barBtn;
    private AlleTextView indexText;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView typeText;
    private AlleTextView deadlineText;
    private TagFlowLayout flowLayout;
    /**
     * Lesson JSON from the lsn extra. bindViews, bindRecord, requestUsual and the launched screens
     * all read it, so it must be parsed before any of them run.
     */
    private JSONObject lsnObj;
    private JSONArray testsArray;
    /**
     * Tests in display order. bindRecord indexes it with currentIndex, so the index must stay
     * within 0..size-1. It stays empty until getUsual answers when fromPlan is set.
     */
    private ArrayList<JSONObject> testList = new ArrayList<>();
    /**
     * Position of the shown test in testList; only the chevrons and handleUsualData change it.
     */
    private int currentIndex;
    /**
     * Test last bound. It is null until the first bindRecord, which is why onConfirm and the chart
     * title check it.
     */
    private JSONObject currentTest;
    private JSONArray usualLibList;
    /**
     * Maps libno to libname from usualLibList. A missing key becomes the empty string, and a
     * repeated libno keeps the last name.
     */
    private HashMap<String, String> libNames;
    private LayoutInflater inflater;
    /**
     * True when the tests are fetched over the network, false when they are passed in the intent.
     * It also decides which effort-level list is forwarded.
     */
    private boolean fromPlan;
    /**
     * First character of the lesson's clsno, matched against yearno to choose the effort-level
     * list.
     */
    private String clsNoPrefix;
    /**
     * Id of the test to select once getUsual answers. It is read from the intent only when
     * fromPlan is set; otherwise it stays 0.
     */
    private int scoreId;
    /**
     * Whether the current test's input types include a 0; when false, the score column is hidden.
     * It starts true and each bindRecord recomputes it.
     */
    private boolean hasZeroType = true;
    /**
     * Starts as an empty array so it can be forwarded with toString before selectStartData
     * answers.
     */
    private JSONArray effortLevelList = new JSONArray();

    /**
     * Registers with SchoolApp before the layout is set, then initPage looks up views and loads
     * data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);

        setContentView(R.layout.models_lsnmgt_learn_record_detail);

        initPage();
    }

    /**
     * A first back press (repeat count 0) finishes the activity through onCancel and consumes the
     * event. Held-key repeats and other keys go to the default handling.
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
     * readIntentExtras has to run first, because bindViews and the requests read lsnObj and the
     * flags it sets. With fromPlan, the two requests run and binding waits for handleUsualData;
     * otherwise testList is already filled and the record at the intent's index is bound at once.
     */
    private void initPage() {
        readIntentExtras();

        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);

        setTopFragment("學習歷程紀錄");
        bindViews();
        initListeners();

        try {
            if (fromPlan) {
                requestUsual();
                requestSelectStart();
            } else {
                bindRecord(currentIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the intent extras into fields. The lsn extra and the fromPlan flag are read in both
     * modes. score_id is read in the fetched mode; tests, index and usualliblist are read in the
     * passed-in mode, where libNames and testList are filled here.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        fromPlan = intent.getBooleanExtra("fromPlan", false);

        String lsnStr = intent.getStringExtra("lsn");
        try {
            lsnObj = new JSONObject(lsnStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (fromPlan) {
            scoreId = intent.getIntExtra("score_id", 0);
        } else {
            String testsStr = intent.getStringExtra("tests");
            currentIndex = intent.getIntExtra("index", 0);
            String usualStr = intent.getStringExtra("usualliblist");

            try {
                testsArray = new JSONArray(testsStr);
                usualLibList = new JSONArray(usualStr);

                libNames = new HashMap<>();
                for (int i = 0; i < usualLibList.length(); ++i) {
                    JSONObject lib = usualLibList.getJSONObject(i);
                    // Absent keys map to the empty string, so each library in the list still gets
                    // an entry.
                    String libno = lib.has("libno") ? lib.getString("libno") : "";
                    String libname = lib.has("libname") ? lib.getString("libname") : "";
                    libNames.put(libno, libname);
                }

                for (int i = 0; i < testsArray.length(); ++i) {
                    testList.add(testsArray.getJSONObject(i));
                }

                AppLog.log(className, "lsn = " + lsnObj);
                AppLog.log(className, "tests = " + testsArray);
                AppLog.log(className, "index = " + currentIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When the lesson could not be parsed, a dialog is shown whose button closes the screen.
        if (lsnObj == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Looks up the views, sets up a vertical list with dividers, and fills the lesson header from
     * lsnObj.
     */
    private void bindViews() {
        clsText = findViewById(R.id.clsText);
        lsnNameText = findViewById(R.id.lsnNameText);
        teaText = findViewById(R.id.teaText);
        barBtn = findViewById(R.id.barBtn);
        iconChevLeft = findViewById(R.id.icon_chev_left);
        iconChevRight = findViewById(R.id.icon_chev_right);
        indexText = findViewById(R.id.indexText);
        titleText = findViewById(R.id.titleText);
        dateText = findViewById(R.id.dateText);
        typeText = findViewById(R.id.typeText);
        deadlineText = findViewById(R.id.deadlineText);
        flowLayout = findViewById(R.id.flowLayout);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        try {
            String clsNo = lsnObj.has("clsno") ? lsnObj.getString("clsno") : "";
            clsNoPrefix = clsNo.substring(0, 1);
            String clsName = lsnObj.has("clsname") ? lsnObj.getString("clsname") : "";
            String subName = lsnObj.has("subname") ? lsnObj.getString("subname") : "";
            String teaStr = lsnObj.has("teaStr") ? lsnObj.getString("teaStr") : "";
            String stime = lsnObj.has("stime") ? lsnObj.getString("stime") : "";
            String etime = lsnObj.has("etime") ? lsnObj.getString("etime") : "";

            // The header reads subname(start-end), with each time passed through
            // DateTools.formatTime. Missing fields become empty strings.
            String time = String.format("%s(%s-%s)", subName, DateTools.formatTime(stime), DateTools.formatTime(etime));

            clsText.setText(time);
            teaText.setText(teaStr);
            lsnNameText.setText(clsName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chevrons move currentIndex one step and rebind, doing nothing at either end of testList.
     * With an empty list, the right-hand check compares against -1 and never passes.
     */
    private void initListeners() {
        iconChevLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex > 0) {
                    --currentIndex;

                    try {
                        bindRecord(currentIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        iconChevRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex < testList.size() - 1) {
                    ++currentIndex;

                    try {
                        bindRecord(currentIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        barBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScoreChart();
            }
        });
    }

    /**
     * Binds testList[index] to the screen: header texts, grading-period line, input-type tags,
     * fill-in window and the student score list. The caller must keep index in range. JSON errors
     * in the first block are logged here; later ones reach the caller through the throws clause.
     */
    private void bindRecord(int index) throws JSONException {
        currentTest = testList.get(index);

        try {
            String libno = currentTest.has("libno") ? currentTest.getString("libno") : "";
            String libname;
            if (libNames.containsKey(libno)) {
                libname = libNames.get(libno);
            }

            String name = currentTest.has("name") ? currentTest.getString("name") : "";
            String date = currentTest.has("date") ? currentTest.getString("date") : "";
            String dateStr = String.format("%s%s", DateTools.formatWithPattern(date, false, "7"), DateTools.wrapWeekday(date, "(", ")"));

            String stimedate = currentTest.has("std_stimedate") ? currentTest.getString("std_stimedate") : "";
            String etimedate = currentTest.has("std_etimedate") ? currentTest.getString("std_etimedate") : "";

            // Each grading-period code 0 to 3 adds its label, and other codes are skipped. Codes 2
            // and 3 are joined with 、 when text precedes them, so ["1","2"] gives 定期一、定期二 and a
            // type line of 併入 定期一、定期二 成績計算.
            JSONArray testlist = currentTest.has("testlist") ? currentTest.getJSONArray("testlist") : new JSONArray();
            String allTestStr = "";
            for (int i = 0; i < testlist.length(); i++) {
                String testno = (String) testlist.get(i);
                int index3 = -1;
                switch (testno) {
                    case "0":
                        index3 = 0;
                        break;

                    case "1":
                        index3 = 1;
                        break;

                    case "2":
                        index3 = 2;
                        break;

                    case "3":
                        index3 = 3;
                        break;
                }

                switch (index3) {
                    case 0:
                        allTestStr += "學期";
                        break;

                    case 1:
                        allTestStr += "定期一";
                        break;

                    case 2:
                        if (allTestStr.equals("")) {
                            allTestStr += "定期二";
                        } else {
                            allTestStr += "、定期二";
                        }

                        break;

                    case 3:
                        if (allTestStr.equals("")) {
                            allTestStr += "定期三";
                        } else {
                            allTestStr += "、定期三";
                        }

                        break;
                }
            }

            String typeStr = String.format("併入 %s 成績計算", allTestStr);

            JSONArray inputtypelist = currentTest.has("inputtypelist") ? currentTest.getJSONArray("inputtypelist") : new JSONArray();
            JSONArray std_inputtypelist = currentTest.has("stdinputtypelist") ? currentTest.getJSONArray("stdinputtypelist") : new JSONArray();

            ArrayList<JSONObject> tags = new ArrayList<>();

            // This is a text search of the array's JSON, so it is true for ["0","3"] and for any
            // element containing the digit 0.
            hasZeroType = inputtypelist.toString().contains("0");

            // Teacher input types become type 0 tags, and student input types (next loop) become
            // type 1 tags. Only codes 0 to 4 index ReportLabels.featureLabels; a code that is not
            // an integer is logged and skipped.
            for (int i = 0; i < inputtypelist.length(); i++) {
                String type = (String) inputtypelist.get(i);
                try {
                    int index2 = Integer.parseInt(type);
                    if (index2 >= 0 && index2 < 5) {
                        String tag = ReportLabels.featureLabels[index2];
                        JSONObject tagObj = new JSONObject();
                        tagObj.put("name", tag);
                        tagObj.put("type", "0");
                        tags.add(tagObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < std_inputtypelist.length(); i++) {
                String type = (String) std_inputtypelist.get(i);
                try {
                    int index2 = Integer.parseInt(type);
                    if (index2 >= 0 && index2 < 5) {
                        String tag = ReportLabels.featureLabels[index2];
                        JSONObject tagObj = new JSONObject();
                        tagObj.put("name", tag);
                        tagObj.put("type", "1");
                        tags.add(tagObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            titleText.setText(name);
            dateText.setText(dateStr);
            typeText.setText(typeStr);

            // The fill-in window is shown only when an end time exists. It then reads start date
            // and weekday, then ~, then end date and weekday.
            if (!etimedate.equals("")) {
                String deadlineStart = DateTools.formatWithPattern(stimedate, false, "7");
                String week1 = DateTools.weekdayLabel(stimedate);
                String deadlineEnd = DateTools.formatWithPattern(etimedate, false, "7");
                String week2 = DateTools.weekdayLabel(etimedate);
                String deadline = String.format("開放學生填寫：%s%s ~ %s%s", deadlineStart, week1, deadlineEnd, week2);
                deadlineText.setText(deadline);
            } else {
                deadlineText.setText("");
            }

            // A new adapter on each bind replaces the previous tags. Type 1 tags get the purple
            // background and all others the green one.
            flowLayout.setAdapter(new TagAdapter<JSONObject>(tags) {
                @Override
                public void onSelected(int position, View view) {
                    super.onSelected(position, view);
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject tagObj) {
                    View tagLayout = inflater.inflate(R.layout.models_lsnmgt_learn_record_list_lib_item, parent, false);
                    LinearLayout tagBody = tagLayout.findViewById(R.id.layout);
                    AlleTextView textView = tagLayout.findViewById(com.youth.banner.R.id.text);

                    try {
                        String name = tagObj.has("name") ? tagObj.getString("name") : "";
                        String type = tagObj.has("type") ? tagObj.getString("type") : "";
                        textView.setText(name);

                        if (type.equals("1")) {
                            tagBody.setBackgroundResource(R.drawable.pub_btn_purple_press6);
                        } else {
                            tagBody.setBackgroundResource(R.drawable.pub_btn_green_press4);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return tagLayout;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String clsNo = lsnObj.has("clsno") ? lsnObj.getString("clsno") : "";
        String subNo = lsnObj.has("subno") ? lsnObj.getString("subno") : "";
        JSONObject dataObj = currentTest.has("data") ? currentTest.getJSONObject("data") : new JSONObject();

        try {
            studentList = new ArrayList<>();

            // The first character of clsno and the next two are passed to the student store as its
            // two lookup keys, so clsno needs at least three characters.
            List<StudentInfo> students = StudentStore.getInstance(this).listByNames(clsNo.substring(0, 1), clsNo.substring(1, 3));

            for (int i = 0; i < students.size(); i++) {
                JSONObject row = new JSONObject();
                StudentInfo student = students.get(i);

                String schno = accountData.getSchno();
                Integer stdid = student.getStdId();
                String number = String.format("%s %s", student.getSeatNo(), "號");

                // Single-digit seat numbers come zero-padded; drop the leading zero
                if (Integer.parseInt(student.getSeatNo()) < 10) {
                    number = new StringBuilder(number).deleteCharAt(0).toString();
                }

                // The test's data map is keyed by student id as text. A student with no entry gets
                // an empty object and so no score.
                JSONObject stdObj = dataObj.has(student.getStdId().toString()) ? dataObj.getJSONObject(student.getStdId().toString()) : new JSONObject();
                String score = getString(R.string.test_no_score);
                String scoreValue = stdObj.has("score") ? stdObj.getString("score") : "";
                int color = Color.RED;

                // The sentinel 999, or text containing the absent marker, shows 缺考. 888 or the
                // transfer marker shows 轉出生. Any other non-empty value is shown in purple with .0
                // removed (85.0 becomes 85分). An empty value keeps the no-score text in red.
                if (scoreValue.equals("999") || scoreValue.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                    score = "缺考";
                } else if (scoreValue.equals("888") || scoreValue.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                    score = "轉出生";
                } else {
                    if (!scoreValue.equals("")) {
                        String shownValue = scoreValue;
                        if (shownValue.endsWith(".0")) {
                            shownValue = shownValue.replace(".0", "");
                        }

                        score = shownValue + "分";
                        color = Color.parseColor("#a57eb8");
                    }
                }

                row.put("color", color);
                row.put("schno", schno);
                row.put("stdid", stdid);
                row.put("name", student.getName());
                row.put("number", number);
                row.put("no", student.getSeatNo());
                row.put("stdid", student.getStdId());
                row.put("score", score);
                // The raw value is kept beside the display text because showScoreChart buckets it.
                row.put("scorevalue", scoreValue);
                studentList.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fresh adapter is set each time because it reads studentList, which was just replaced.
        StudentAdapter adapter = new StudentAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Errors from either request are not shown to the user; the only effect is a
     * NullPointerException when apiName is null.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        Objects.requireNonNull(apiName);
    }

    /**
     * Routes responses by API name. Names other than the two handled are logged and otherwise
     * ignored.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray);

        switch (apiName) {
            case "getUsual":
                handleUsualData(jsonArray, jsonObject);
                break;

            case "selectStartData":
                handleSelectStartData(jsonArray, jsonObject);
                break;

        }
    }

    /**
     * Replaces the tests and library names with the getUsual response, selects the entry whose id
     * equals scoreId, and binds it. The last matching entry wins. With no match, currentIndex
     * keeps its previous value (0 on first load). So after a refresh from the settings screen in
     * the passed-in mode, where scoreId is 0, the same position is rebound unless an entry has id
     * 0.
     */
    private void handleUsualData(JSONArray jsonArray, JSONObject jsonObject) throws JSONException {
        testsArray = jsonArray;
        usualLibList = jsonObject.has("usualliblist") ? jsonObject.getJSONArray("usualliblist") : new JSONArray();

        libNames = new HashMap<>();
        for (int i = 0; i < usualLibList.length(); ++i) {
            JSONObject lib = usualLibList.getJSONObject(i);
            String libno = lib.has("libno") ? lib.getString("libno") : "";
            String libname = lib.has("libname") ? lib.getString("libname") : "";
            libNames.put(libno, libname);
        }

        AppLog.log(className, "test = " + testsArray);

        testList = new ArrayList<>();
        for (int i = 0; i < testsArray.length(); ++i) {
            JSONObject t = testsArray.getJSONObject(i);
            if (t.getInt("id") == scoreId) {
                currentIndex = i;
            }
            testList.add(t);
        }

        try {
            bindRecord(currentIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the effortlevellist of the yearlist entry whose yearno equals clsNoPrefix. A later
     * match overwrites an earlier one, and with no match the previous list stays. Nothing is
     * redrawn; the list is only forwarded when a student or the settings screen is opened.
     */
    private void handleSelectStartData(JSONArray jsonArray, JSONObject jsonObject) throws JSONException {
        JSONArray yearList = jsonObject.has("yearlist") ? jsonObject.getJSONArray("yearlist") : new JSONArray();
        for (int i = 0; i < yearList.length(); i++) {
            JSONObject y = yearList.getJSONObject(i);
            String yearno = y.has("yearno") ? y.getString("yearno") : "";
            if (yearno.equals(clsNoPrefix)) {
                effortLevelList = y.has("effortlevellist") ? y.getJSONArray("effortlevellist") : new JSONArray();
            }
        }

        AppLog.log(className, "effortlevellist = " + effortLevelList);
    }

    /**
     * Turns range into bars at x = 0..count-1, one per label. If the chart already holds a data
     * set, its values are replaced and the chart is told to refresh. Otherwise a single data set
     * is created with rounded value labels, text size 14 and a bar width of 0.8 of the unit
     * spacing.
     */
    private void setBarData(int count, float[] range) {
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < count; i++) {
            float mult = 1;
            float val = range[i];
            yVals1.add(new BarEntry(i * mult, val));
        }

        BarDataSet set1;
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals1);
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();
        } else {
            set1 = new BarDataSet(yVals1, "XXXX");
            set1.setDrawIcons(false);
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            data.setValueFormatter(new RoundValueFormatter());
            data.setValueTextSize(14f);
            data.setBarWidth(0.8f);

            barChart.setData(data);
        }
    }

    /**
     * The chart and its labels are recreated by each showScoreChart call.
     */
    HorizontalBarChart barChart;
    private ArrayList<String> labels;

    /**
     * Opens a dialog with a horizontal bar chart counting the current studentList by score band.
     * Before any test is bound, the title is just 分數統計 and studentList is empty, so every bar is
     * zero.
     */
    private void showScoreChart() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_barchart, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogView);

        try {
            dialog.setTitle(String.format("%s分數統計", currentTest != null && currentTest.has("name") ? currentTest.getString("name") : ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialog.setPositiveButton("關閉", null);
        dialog.show();

        barChart = dialogView.findViewById(R.id.chart);
        // The chart height is two thirds of the screen height as reported by SchoolApp. For
        // example, 300 gives 200. The division runs first, so any remainder is dropped before the
        // multiplication.
        barChart.getLayoutParams().height = (schoolApp.getScreenHeight() / 3) * 2;
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDrawGridBackground(false);

        // Thirteen labels: two special bands, then 0, 10, ..., 100. The bar at index i carries
        // labels[i], so a numeric band's index is its tens digit plus 2.
        labels = new ArrayList<String>();

        labels.add("無成績");
        labels.add("缺考");
        for (int i = 0; i < 11; i++) {
            int num = 10 * i;
            labels.add(String.valueOf(num));
        }

        XAxis xl = barChart.getXAxis();
        xl.setValueFormatter(new ListAxisFormatter(labels));
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);
        // A label count equal to the band count and a granularity of 1 put one label under each
        // bar.
        xl.setLabelCount(labels.size());
        xl.setGranularity(1.0f);
        xl.setTextSize(14f);

        YAxis yl = barChart.getAxisLeft();
        yl.setDrawAxisLine(true);
        yl.setDrawGridLines(true);
        yl.setAxisMinimum(0f);
        yl.setTextSize(14f);

        YAxis yr = barChart.getAxisRight();
        yr.setDrawAxisLine(true);
        yr.setDrawGridLines(false);
        yr.setAxisMinimum(0f);
        yr.setTextSize(14f);

        // Counts per band, indexed like labels.
        float[] range = new float[labels.size()];

        for (int i = 0; i < studentList.size(); i++) {
            JSONObject std = studentList.get(i);
            try {
                double score = -1;
                if (std.has("scorevalue") && !std.getString("scorevalue").equals("")) {
                    score = std.getDouble("scorevalue");
                }

                // A missing or blank score value, or a stored value of exactly -1, lands in
                // bucket 0, "無成績".
                if (score == -1) {
                    range[0] = range[0] + 1;
                } else if (score == 999 || score == 99999) {
                    range[1] = range[1] + 1;
                } else {
                    // Band = tens of the score plus 2: 85 gives 8 + 2 = 10, labelled 80, and 100
                    // gives 12, labelled 100. A value whose band passes the last index, such as
                    // 888 giving 90, throws and is skipped by the catch. So is a value getDouble
                    // cannot read as a number.
                    int index = (int) (score / 10);
                    range[index + 2] = range[index + 2] + 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setBarData(labels.size(), range);
        barChart.setFitBars(true);

        barChart.getLegend().setEnabled(false);
    }

    /**
     * Binds studentList rows into photo, seat number, name and score. It reads the outer field on
     * each call, so it follows whatever list bindRecord last built.
     */
    public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        class StudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView image;
            AlleTextView number;
            AlleTextView name;
            AlleTextView score;

            StudentViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                image = itemView.findViewById(R.id.image);
                number = itemView.findViewById(R.id.number);
                name = itemView.findViewById(R.id.name);
                score = itemView.findViewById(R.id.score);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the row has no position in the
                        // adapter, such as during a list change; taps then do nothing.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject student = studentList.get(getAdapterPosition());

                        // Opens the per-student screen with the lesson, current test, library list
                        // and student id. The effort levels come from the fetched list when
                        // fromPlan is set; otherwise they are passed through from this screen's
                        // own intent.
                        Intent intent = new Intent(LsnmgtLearnRecordDetailActivity.this, LsnmgtLearnRecordListStudentDetailActivity.class);
                        intent.putExtra("lsn", lsnObj.toString());
                        intent.putExtra("test", currentTest.toString());
                        intent.putExtra("usualliblist", usualLibList.toString());

                        if (fromPlan) {
                            intent.putExtra("effortlevellist", effortLevelList.toString());
                        } else {
                            intent.putExtra("effortlevellist", getIntent().getStringExtra("effortlevellist"));
                        }

                        try {
                            int stdid = student.getInt("stdid");
                            intent.putExtra("stdid", stdid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        startActivity(intent);
                    }
                });
            }
        }

        public StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Missing fields fall back to empty text, black for the colour and 0 for the student id.
         * INVISIBLE keeps the score's space when it is hidden, so rows keep the same layout.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject student = studentList.get(position);
            StudentViewHolder h = (StudentViewHolder) holder;
            try {
                String name = student.has("name") ? student.getString("name") : "";
                String number = student.has("number") ? student.getString("number") : "";
                String score = student.has("score") ? student.getString("score") : "";
                int color = student.has("color") ? student.getInt("color") : Color.BLACK;
                String schno = student.has("schno") ? student.getString("schno") : "";
                Integer stdid = student.has("stdid") ? student.getInt("stdid") : 0;

                PersonalPhotoLoader.showStudentPhoto(h.image, schno, stdid);

                h.name.setText(name);
                h.number.setText(number);
                h.score.setText(score);
                h.score.setTextColor(color);
                if (hasZeroType) {
                    h.score.setVisibility(View.VISIBLE);
                } else {
                    h.score.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.models_lsnmgt_learn_record_detail_list_item, parent, false);
            return new StudentViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return studentList.size();
        }
    }

    /**
     * Opens the settings screen for the current test, doing nothing before a test is bound. The
     * library and effort lists are first copied from this screen's intent, and in fetched mode
     * they are overwritten under the same keys with the fetched ones. The id defaults to 0.
     */
    @Override
    public void onConfirm() {
        if (currentTest == null) {
            return;
        }
        Intent intent = new Intent(this, LsnmgtLearnRecordNewSettingActivity.class);
        intent.putExtra("lsn", lsnObj.toString());
        intent.putExtra("test", currentTest.toString());
        intent.putExtra("usualliblist", getIntent().getStringExtra("usualliblist"));
        intent.putExtra("effortlevellist", getIntent().getStringExtra("effortlevellist"));

        if (fromPlan) {
            intent.putExtra("usualliblist", usualLibList.toString());
            intent.putExtra("effortlevellist", effortLevelList.toString());
        }

        try {
            intent.putExtra("id", currentTest.has("id") ? currentTest.getInt("id") : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivityForResult(intent, 100);
    }

    /**
     * The back key, the bad-lesson dialog and onReset2 all end here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Any RESULT_OK result, whatever the request code, refetches the tests; handleUsualData then
     * rebuilds the lists and rebinds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            requestUsual();
        }
    }

    /**
     * Adds the toolbar fragment the first time and replaces it afterwards. commitAllowingStateLoss
     * lets the transaction go through even after the activity state has been saved.
     */
    private void setTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 12));
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 12));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Fetches the lesson's tests and library list; the reply arrives in onSuccess as getUsual. The
     * schema name is S followed by the school number, and the year and semester come from the
     * signed-in account. Errors while building the request are only logged.
     */
    private void requestUsual() {
        JSONObject para = new JSONObject();

        try {
            String clsNo = lsnObj.has("clsno") ? lsnObj.getString("clsno") : "";
            String subNo = lsnObj.has("subno") ? lsnObj.getString("subno") : "";

            para.put("_dbschema", String.format("S%s", accountData.getSchno()));
            para.put("_seyear", accountData.getSeyear());
            para.put("_sesem", accountData.getSesem());
            para.put("clsno", clsNo);
            para.put("subno", subNo);

            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getUsual(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches year data with no parameters. The reply arrives in onSuccess as selectStartData and
     * supplies the effort-level list.
     */
    protected void requestSelectStart() {
        JSONObject para = new JSONObject();
        try {
            ScoreMgtApi api = new ScoreMgtApi(this);
            api.selectStartData(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
