/*
 * Screen for creating or editing one learning record of a lesson: it collects a record category, a
 * name, a date, the teacher assessment types, the student input types with a start and end window,
 * and four check options, then sends them with updateUsual. loadIntentExtras reads the lesson
 * JSON, the saved record when id > 0, and either the usual category list or the plan ids. On a
 * plan launch the category list and effort levels are fetched first, and bindLessonData runs only
 * when the getUsual reply arrives; otherwise it runs at once. The indicator list is requested on
 * every launch and feeds the multi-choice dialog that fills the name field. onConfirm validates
 * the form, requestSubmit builds the payload into the record object, and the updateUsual reply
 * opens the data-entry screen with the returned id.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.gradebook.ReportLabels;
import app.model.AccountData;
import app.util.DateTools;
import app.util.DialogHelper;
import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LsnmgtLearnRecordNewSettingActivity extends NetworkStatusActivity implements ApiCallback,
        ActionListener {


    /**
     * Simple class name: the text after the last dot of the full class name. It is the tag for
     * every AppLog call in this screen.
     */
    private final String logTag = this.getClass().getName().substring(
            this.getClass().getName().lastIndexOf(".") + 1
    );
    /**
     * App singleton assigned in onCreate before initPage. Every ScoreMgtApi call takes the server
     * base URL and access token from it, so it must be set before any request is made.
     */
    private SchoolApp session;
    private LayoutInflater inflater;
    private AlleTextView clsText, lsnNameText, teaText, libBtn, pointerBtn, libText, dateBtn, dateText, startEndDateBtn, startEndDateText;
    private EditText nameEdit, memoEdit;
    private TagFlowLayout teaFlowLayout, stdFlowLayout;

    private final ArrayList<JSONObject> items = new ArrayList<>();

    private AccountData accountData;

    private LinearLayout testListLayout, startEndDateLayout;
    private CheckBox d1Check, d2Check, d3Check, sCheck;
    /**
     * Starts as an empty array and is replaced only in loadEffortLevels. It is forwarded to the
     * next screen only on a plan launch.
     */
    private JSONArray effortLevelList = new JSONArray();

    /**
     * Grade digit taken from the first character of clsno in bindLessonData.
     */
    private String yearNo;
    private JSONObject lessonObject;
    private JSONArray usualLibList;
    private String date;
    private String[] libNames;
    private String startDate = "", endDate = "";
    private boolean isNew;
    /**
     * Record id from the intent. 0 means a new record, and every "id > 0" branch below loads or
     * keeps the values of an existing record.
     */
    private int id = 0;

    /**
     * Saved record from the intent when id > 0, otherwise an empty object. requestSubmit writes
     * its payload into this same object through savedTest.
     */
    private JSONObject testObject = new JSONObject();
    /**
     * Becomes a reference to the same JSONObject as testObject in requestSubmit, so a change
     * through either name shows in both. It is passed on to the data screen after a successful
     * save.
     */
    private JSONObject savedTest;

    /**
     * Index into both usualLibList and libNames. -1 means no category has been picked, and
     * onConfirm refuses to submit while it is -1.
     */
    private int selectedLibIndex = -1;

    /**
     * Indicator names from the getsetgrp reply; null until that reply arrives with at least one
     * entry.
     */
    private String[] groupItems;
    /**
     * Built fresh each time the indicator dialog opens and null before that. requestSubmit uses it
     * to decide whether to rewrite item_content.
     */
    private boolean[] groupChecked;

    /**
     * One object per ReportLabels.featureLabels entry, holding "name" and "selected". Position i
     * is saved as the string i in inputtypelist, so the first label is "0".
     */
    private ArrayList<JSONObject> inputTypeItems;
    /**
     * One object per ReportLabels.subFeatureLabels entry. Position i is saved as the string i+1 in
     * stdinputtypelist, so the first label is "1".
     */
    private ArrayList<JSONObject> stdInputTypeItems;

    /**
     * True when launched from a plan. That launch brings planId and planText instead of
     * usualliblist.
     */
    private boolean fromPlan;
    private int[] planIds;
    private String planText = "";


    /**
     * Parses the extras into fields. A JSONException is caught, so every field after the failing
     * parse keeps its default.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        String lsnStr = intent.getStringExtra("lsn");
        String testStr = intent.getStringExtra("test");

        String usualLibListStr = intent.getStringExtra("usualliblist");

        id = intent.getIntExtra("id", 0);
        isNew = intent.getBooleanExtra("isnew", false);
        fromPlan = intent.getBooleanExtra("fromPlan", false);

        try {
            lessonObject = new JSONObject(lsnStr);
            AppLog.log(logTag, "lsn = " + lessonObject);

            // The test extra is parsed only for an existing record; a new record keeps the empty
            // testObject.
            if (id > 0) {
                testObject = new JSONObject(testStr);
                AppLog.log(logTag, "test = " + testObject);
            }

            // A plan launch carries no category list, so usualLibList stays null until the
            // getUsual reply sets it in loadUsualLibs.
            if (!fromPlan) {
                usualLibList = new JSONArray(usualLibListStr);
            } else {
                planIds = intent.getIntArrayExtra("planId");
                planText = intent.getStringExtra("planText");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When the lesson could not be parsed, a dialog is shown whose only button calls onCancel,
        // which finishes the screen.
        if (lessonObject == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    }).show();
        }
    }

    /**
     * Extras must be read first because every later step reads lessonObject. bindViews must run
     * before setListeners and before any binding, since both use the view fields.
     */
    private void initPage() {
        loadIntentExtras();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);

        setToolbarTitle("學習歷程紀錄");

        bindViews();
        setListeners();

        // bindLessonData needs usualLibList. On a plan launch that list comes from the server, so
        // binding is deferred to loadUsualLibs.
        if (fromPlan) {
            requestUsualLibs();
            requestEffortLevels();
        } else {
            bindLessonData();
        }

        requestGroupByYearSubno();
    }

    /**
     * Fills the header labels, the date, both tag lists and the category names. For an existing
     * record it also restores the name, memo, checkboxes and student window. The whole body sits
     * in one catch of Exception, so any failure stops the rest of the binding after printing the
     * stack trace.
     */
    private void bindLessonData() {
        try {
            String clsNo = lessonObject.has("clsno") ? lessonObject.getString("clsno") : "";
            // the grade is the first character of the class number
            yearNo = clsNo.substring(0, 1);
            String clsName = lessonObject.has("clsname") ? lessonObject.getString("clsname") : "";
            String subName = lessonObject.has("subname") ? lessonObject.getString("subname") : "";
            String teaStr = lessonObject.has("teaStr") ? lessonObject.getString("teaStr") : "";
            String stime = lessonObject.has("stime") ? lessonObject.getString("stime") : "";
            String etime = lessonObject.has("etime") ? lessonObject.getString("etime") : "";

            // Builds the subject label as the subject name followed by "(start-end)", with both
            // lesson times passed through DateTools.formatTime.
            String sbnameLabel = String.format("%s(%s-%s)", subName, DateTools.formatTime(stime), DateTools.formatTime(etime));

            this.clsText.setText(sbnameLabel);
            this.teaText.setText(teaStr);
            this.lsnNameText.setText(clsName);

            // showDatePicker later reads date as yyyyMMdd: characters 0–3 are the year, 4–5 the
            // month and 6–7 the day. Any value stored here must follow that layout.
            this.date = DateTools.currentTimestamp(8);
            if (id > 0) {
                this.date = testObject.has("date") ? testObject.getString("date") : DateTools.currentTimestamp(8);
            }

            String dateLabel = String.format("%s%s",
                    DateTools.formatWithPattern(date, false, "7"),
                    DateTools.wrapWeekday(date, "(", ")"));

            dateText.setText(dateLabel);

            inputTypeItems = new ArrayList<>();

            // Both maps serve as sets of the saved index strings, so each tag can look up its own
            // index quickly while the lists are built.
            HashMap<String, String> itMap = new HashMap<>();
            HashMap<String, String> stdItMap = new HashMap<>();

            if (id > 0) {
                JSONArray inputTypeList = testObject.has("inputtypelist") ? testObject.getJSONArray("inputtypelist") : new JSONArray();
                JSONArray stdinputTypeList = testObject.has("stdinputtypelist") ? testObject.getJSONArray("stdinputtypelist") : new JSONArray();

                for (int i = 0; i < inputTypeList.length(); i++) {
                    String key = inputTypeList.getString(i);
                    itMap.put(key, key);
                }

                for (int i = 0; i < stdinputTypeList.length(); i++) {
                    String key = stdinputTypeList.getString(i);
                    stdItMap.put(key, key);
                }
            }

            // For a new record only the first tag starts selected. For an existing record the
            // saved list alone decides selection, and testListLayout is shown or hidden to match
            // tag 0. Example: saved inputtypelist ["0","2"] selects tags 0 and 2 and shows the
            // test list.
            for (int i = 0; i < ReportLabels.featureLabels.length; i++) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("name", ReportLabels.featureLabels[i]);
                    obj.put("selected", false);
                    if (i == 0) {
                        obj.put("selected", true);
                    }

                    if (id > 0) {
                        obj.put("selected", itMap.containsKey(String.valueOf(i)));
                        if (i == 0) {
                            if (itMap.containsKey(String.valueOf(0))) {
                                testListLayout.setVisibility(View.VISIBLE);
                            } else {
                                testListLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    inputTypeItems.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            teaFlowLayout.setAdapter(new TagAdapter<JSONObject>(inputTypeItems) {

                // Flips the item's own "selected" flag instead of using the layout's selection
                // state, then calls notifyDataChanged so that getView redraws every tag from those
                // flags. Only tag 0 controls the visibility of the test list.
                @Override
                public void onSelected(int position, View view) {
                    super.onSelected(position, view);

                    JSONObject itObj = inputTypeItems.get(position);

                    try {
                        boolean selected = itObj.has("selected") && itObj.getBoolean("selected");
                        itObj.put("selected", !selected);

                        // Reads tag 0 back after the flip. Example: tapping tag 0 while it is
                        // selected sets it to false and hides testListLayout.
                        if (position == 0) {
                            JSONObject temp = inputTypeItems.get(0);
                            boolean ontask = temp.has("selected") && temp.getBoolean("selected");

                            if (ontask) {
                                testListLayout.setVisibility(View.VISIBLE);
                            } else {
                                testListLayout.setVisibility(View.GONE);
                            }
                        }

                        notifyDataChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject obj) {
                    View v = inflater.inflate(R.layout.models_lsnmgt_learn_record_new_setting_lib_item, parent, false);

                    LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
                    ImageView iconView = (ImageView) v.findViewById(com.youth.banner.R.id.icon);
                    AlleTextView text = (AlleTextView) v.findViewById(com.youth.banner.R.id.text);

                    try {
                        String name = obj.has("name") ? obj.getString("name") : "";
                        boolean selected = obj.has("selected") && obj.getBoolean("selected");

                        text.setText(name);

                        AppLog.log(logTag, "p = " + position);
                        AppLog.log(logTag, "selected = " + selected);

                        if (selected) {
                            layout.setBackgroundResource(R.drawable.pub_btn_green_press3);
                            text.setTextColor(Color.WHITE);
                            iconView.setVisibility(View.VISIBLE);
                        } else {
                            layout.setBackgroundResource(R.drawable.pub_btn_white_press_2);
                            text.setTextColor(getResources().getColor(R.color.md_grey_500));
                            iconView.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return v;
                }
            });

            stdInputTypeItems = new ArrayList<>();
            for (int i = 0; i < ReportLabels.subFeatureLabels.length; i++) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("name", ReportLabels.subFeatureLabels[i]);
                    obj.put("selected", false);
                    // The object is added before its selection is updated. Because the list holds
                    // the same reference, the later put still shows in the list.
                    stdInputTypeItems.add(obj);

                    if (id > 0) {
                        // Saved values are offset by one. Example: "1" selects the first label.
                        // Any match shows startEndDateLayout; this loop never hides it, so with no
                        // match the layout keeps the visibility it already had.
                        obj.put("selected", stdItMap.containsKey(String.valueOf(i + 1)));
                        if (stdItMap.containsKey(String.valueOf(i + 1))) {
                            startEndDateLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            stdFlowLayout.setAdapter(new TagAdapter<JSONObject>(stdInputTypeItems) {

                @Override
                public void onSelected(int position, View view) {
                    // After the flip, the student window stays visible while at least one student
                    // type is selected and is hidden once none are. onConfirm relies on that
                    // visibility.
                    super.onSelected(position, view);

                    JSONObject itObj = stdInputTypeItems.get(position);

                    try {
                        boolean selected = itObj.has("selected") && itObj.getBoolean("selected");
                        itObj.put("selected", !selected);

                        boolean hasSelected = false;
                        for (int i = 0; i < stdInputTypeItems.size(); i++) {
                            JSONObject temp = stdInputTypeItems.get(i);
                            boolean ontask = temp.has("selected") && temp.getBoolean("selected");
                            if (ontask) {
                                hasSelected = true;
                                break;
                            }
                        }

                        if (hasSelected) {
                            startEndDateLayout.setVisibility(View.VISIBLE);
                        } else {
                            startEndDateLayout.setVisibility(View.GONE);
                        }

                        notifyDataChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject obj) {
                    View v = inflater.inflate(R.layout.models_lsnmgt_learn_record_new_setting_lib_item, parent, false);

                    LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
                    ImageView iconView = (ImageView) v.findViewById(com.youth.banner.R.id.icon);
                    AlleTextView text = (AlleTextView) v.findViewById(com.youth.banner.R.id.text);

                    try {
                        String name = obj.has("name") ? obj.getString("name") : "";
                        boolean selected = obj.has("selected") && obj.getBoolean("selected");

                        text.setText(name);

                        // Same drawing as the teacher tags, but a selected tag uses the purple
                        // background.
                        if (selected) {
                            layout.setBackgroundResource(R.drawable.pub_btn_purple_press);
                            text.setTextColor(Color.WHITE);
                            iconView.setVisibility(View.VISIBLE);
                        } else {
                            layout.setBackgroundResource(R.drawable.pub_btn_white_press_2);
                            text.setTextColor(getResources().getColor(R.color.md_grey_500));
                            iconView.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return v;
                }
            });

            // libNames is a parallel array to usualLibList, so the index picked in the dialog is
            // also the index into the list. For an existing record the entry whose libno matches
            // the saved one sets selectedLibIndex; if several match, the last one wins.
            libNames = new String[usualLibList.length()];
            for (int i = 0; i < usualLibList.length(); i++) {
                JSONObject obj = usualLibList.getJSONObject(i);

                String name = obj.has("libname") ? obj.getString("libname") : "";
                String libNo = obj.has("libno") ? obj.getString("libno") : "";

                libNames[i] = name;

                if (id > 0) {
                    String currentLibNo = testObject.has("libno") ? testObject.getString("libno") : "";
                    if (libNo.equals(currentLibNo)) {
                        selectedLibIndex = i;
                        this.libText.setText(name);
                    }
                }
            }

            // Restores the saved text fields and the student window dates. A missing date key
            // leaves that date as an empty string.
            if (id > 0) {
                String name = testObject.has("name") ? testObject.getString("name") : "";
                String memo = testObject.has("memo") ? testObject.getString("memo") : "";
                JSONArray testList = testObject.has("testlist") ? testObject.getJSONArray("testlist") : new JSONArray();

                startDate = testObject.has("std_stimedate") ? testObject.getString("std_stimedate") : "";
                endDate = testObject.has("std_etimedate") ? testObject.getString("std_etimedate") : "";

                nameEdit.setText(name);
                memoEdit.setText(memo);

                // Strings "0" to "3" map to the checkboxes: "0" to sCheck and "1"–"3" to
                // d1Check–d3Check. Any other value leaves type at -1 and is ignored. Each
                // setChecked call fires the listeners from setListeners. Example: ["0","1"] checks
                // sCheck, then d1Check, which unchecks sCheck, so only d1Check ends up checked.
                for (int i = 0; i < testList.length(); i++) {
                    String t = testList.getString(i);
                    int type = -1;
                    switch (t) {
                        case "0":
                            type = 0;
                            break;
                        case "1":
                            type = 1;
                            break;
                        case "2":
                            type = 2;
                            break;
                        case "3":
                            type = 3;
                            break;
                    }

                    switch (type) {
                        case 0:
                            sCheck.setChecked(true);
                            break;
                        case 1:
                            d1Check.setChecked(true);
                            break;
                        case 2:
                            d2Check.setChecked(true);
                            break;
                        case 3:
                            d3Check.setChecked(true);
                            break;
                    }
                }

                // Each end of the window is labelled as the pattern-"7" date followed by its
                // weekday in parentheses, and the two labels are joined as "start ~ end".
                String startLabel = String.format("%s%s",
                        DateTools.formatWithPattern(startDate, false, "7"),
                        DateTools.wrapWeekday(startDate, "(", ")"));
                String endLabel = String.format("%s%s",
                        DateTools.formatWithPattern(endDate, false, "7"),
                        DateTools.wrapWeekday(endDate, "(", ")"));

                startEndDateText.setText(String.format("%s ~ %s", startLabel, endLabel));
            }

            // On a plan launch the name field is prefilled with the plan text, which replaces any
            // saved name.
            if (fromPlan) {
                nameEdit.setText(planText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the effortlevellist of the yearlist entry whose yearno equals the lesson's grade
     * digit. If several entries match, the last one wins. If none match, the list keeps its
     * previous value, which starts out empty.
     */
    private void loadEffortLevels(JSONArray para, JSONObject option) throws JSONException {
        String clsNo = lessonObject.has("clsno") ? lessonObject.getString("clsno") : "";
        // Guards against an empty clsno. That gives an empty grade, which matches only yearlist
        // entries whose yearno is empty.
        String lessonYearNo = clsNo.length() > 0 ? clsNo.substring(0, 1) : "";
        JSONArray yearList = option.has("yearlist") ? option.getJSONArray("yearlist") : new JSONArray();
        for (int i = 0; i < yearList.length(); i++) {
            JSONObject obj = yearList.getJSONObject(i);
            String yearNo = obj.has("yearno") ? obj.getString("yearno") : "";
            if (yearNo.equals(lessonYearNo)) {
                effortLevelList = obj.has("effortlevellist") ? obj.getJSONArray("effortlevellist") : new JSONArray();
            }
        }
    }

    /**
     * Looks up every view field. It must run after setContentView in onCreate, or each lookup
     * returns null.
     */
    private void bindViews() {

        clsText = (AlleTextView) findViewById(R.id.clsText);
        lsnNameText = (AlleTextView) findViewById(R.id.lsnNameText);
        teaText = (AlleTextView) findViewById(R.id.teaText);

        libBtn = (AlleTextView) findViewById(R.id.libBtn);
        pointerBtn = (AlleTextView) findViewById(R.id.pointerBtn);
        libText = (AlleTextView) findViewById(R.id.libText);

        dateBtn = (AlleTextView) findViewById(R.id.dateBtn);
        dateText = (AlleTextView) findViewById(R.id.dateText);

        startEndDateBtn = (AlleTextView) findViewById(R.id.startEndDateBtn);
        startEndDateText = (AlleTextView) findViewById(R.id.startEndDateText);

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        memoEdit = (EditText) findViewById(R.id.memoEdit);

        teaFlowLayout = (TagFlowLayout) findViewById(R.id.teaflowLayout);
        stdFlowLayout = (TagFlowLayout) findViewById(R.id.stdflowLayout);

        testListLayout = (LinearLayout) findViewById(R.id.testlistLayout);
        startEndDateLayout = (LinearLayout) findViewById(R.id.startEndDateLayout);

        d1Check = (CheckBox) findViewById(R.id.d1Check);
        d2Check = (CheckBox) findViewById(R.id.d2Check);
        d3Check = (CheckBox) findViewById(R.id.d3Check);
        sCheck = (CheckBox) findViewById(R.id.sCheck);
    }

    /**
     * An empty reply returns early and leaves groupItems as it was (null on first load), so the
     * indicator dialog shows its toast instead. Each entry's "value" becomes one indicator name,
     * with a missing value giving an empty string.
     */
    private void setGroupItems(JSONArray para) throws JSONException {
        if (para.length() < 1) {
            return;
        }

        this.groupItems = new String[para.length()];

        for (int i = 0; i < para.length(); i++) {
            JSONObject obj = para.getJSONObject(i);
            String name = obj.has("value") ? obj.getString("value") : "";
            groupItems[i] = name;
        }
    }

    /**
     * Plan-launch path: the category list arrives here, so the deferred bindLessonData runs now.
     */
    private void loadUsualLibs(JSONArray para, JSONObject option) throws JSONException {
        usualLibList = option.has("usualliblist") ? option.getJSONArray("usualliblist") : new JSONArray();
        bindLessonData();
    }

    /**
     * Wires the buttons to their dialogs and makes sCheck mutually exclusive with d1Check–d3Check.
     * Checking any of the three d boxes clears sCheck. Checking sCheck clears all three.
     * Unchecking a box changes nothing else.
     */
    private void setListeners() {
        libBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLibChoiceDialog();
            }
        });

        pointerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemChoiceDialog();
            }
        });

        dateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        d1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    sCheck.setChecked(false);
                }
            }
        });

        d2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    sCheck.setChecked(false);
                }
            }
        });

        d3Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    sCheck.setChecked(false);
                }
            }
        });

        sCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    d1Check.setChecked(false);
                    d2Check.setChecked(false);
                    d3Check.setChecked(false);
                }
            }
        });

        startEndDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartEndDatePicker();
            }
        });
    }

    /**
     * Adds the toolbar fragment to modeltopLayout on first use and replaces it afterwards, so only
     * one toolbar sits in the container.
     */
    private void setToolbarTitle(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
            ft.commit();

        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
            ft.commit();
        }
    }

    /**
     * Seeds the picker from the current date string. Calendar months are zero-based, so the month
     * digits are reduced by one: "03" becomes 2.
     */
    private void showDatePicker() {
        final Calendar calendar = Calendar.getInstance();

        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(4, 6)) - 1;
        int days = Integer.parseInt(date.substring(6, 8));

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, days);

        DatePickerDialog dialog = new DatePickerDialog(
                this,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        // Turns the picker values back into yyyyMMdd. The picker month is
                        // zero-based, so m=8 becomes "09". A day of 5 becomes "05" and a day of 15
                        // stays "15".
                        String mm = String.valueOf(m + 1);
                        String dd = String.valueOf(d);

                        if (m + 1 < 10) {
                            mm = "0" + mm;
                        }

                        if (d < 10) {
                            dd = "0" + dd;
                        }

                        date = String.valueOf(y) + mm + dd;

                        String dateLabel = String.format("%s%s",
                                DateTools.formatWithPattern(date, false, "7"),
                                DateTools.wrapWeekday(date, "(", ")"));

                        dateText.setText(dateLabel);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        dialog.show();
    }

    /**
     * Opens a single-choice list preselected at selectedLibIndex; -1 preselects nothing. A tap
     * stores the index, shows the category name and closes the dialog at once.
     */
    private void showLibChoiceDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setSingleChoiceItems(libNames, selectedLibIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedLibIndex = which;
                        libText.setText(libNames[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a toast and stops when no indicators have loaded yet. Otherwise the checked states are
     * rebuilt each time from the saved item_content by substring matching. Example: with
     * item_content "A,C" and items A, B, C, items A and C start checked, and any item whose name
     * appears anywhere in that text is also checked.
     */
    private void showItemChoiceDialog() {
        if (groupItems == null || groupItems.length < 1) {
            Toast.makeText(this, "請先設定指標", Toast.LENGTH_LONG).show();
            return;
        }

        groupChecked = new boolean[groupItems.length];

        try {
            String savedItemContentStr = testObject.has("item_content") ? testObject.getString("item_content") : "";
            for (int i = 0; i < groupItems.length; i++) {
                if (savedItemContentStr.contains(groupItems[i])) {
                    groupChecked[i] = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AlertDialog.Builder(this)
                .setMultiChoiceItems(groupItems, groupChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        groupChecked[which] = isChecked;
                    }
                })
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Joins the checked names with commas in list order. Example: checked
                        // items 0 and 2 of [A,B,C] give "A,C". The name field is overwritten only
                        // when at least one item is checked.
                        String name = "";
                        for (int i = 0; i < groupChecked.length; i++) {
                            AppLog.log(logTag, "i = " + i);
                            AppLog.log(logTag, groupItems[i]);
                            AppLog.log(logTag, "grpArrayCheck = " + groupChecked[i]);
                            if (groupChecked[i]) {
                                if (name.equals("")) {
                                    name = groupItems[i];
                                } else {
                                    name = name.concat(",").concat(groupItems[i]);
                                }
                            }
                        }

                        if (!name.equals("")) {
                            nameEdit.setText(name);
                        }
                    }
                })
                .show();
    }

    /**
     * Chains two pickers that both open on today's date. startDate is stored as soon as the first
     * picker is confirmed. endDate and the label change only when the second picker is confirmed,
     * so cancelling the second leaves a new start with the old end and the old label.
     */
    private void showStartEndDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(
                this,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        String mm = String.valueOf(m + 1);
                        String dd = String.valueOf(d);

                        if (m + 1 < 10) {
                            mm = "0" + mm;
                        }

                        if (d < 10) {
                            dd = "0" + dd;
                        }

                        startDate = String.valueOf(y) + mm + dd;

                        final String labelStartDate = String.format("%s%s",
                                DateTools.formatWithPattern(startDate, false, "7"),
                                DateTools.wrapWeekday(startDate, "(", ")"));

                        // the end date is picked right after the start date
                        new DatePickerDialog(
                                LsnmgtLearnRecordNewSettingActivity.this,
                                new android.app.DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                                        String mm = String.valueOf(m + 1);
                                        String dd = String.valueOf(d);

                                        if (m + 1 < 10) {
                                            mm = "0" + mm;
                                        }

                                        if (d < 10) {
                                            dd = "0" + dd;
                                        }

                                        endDate = String.valueOf(y) + mm + dd;

                                        String labelEndDate = String.format("%s%s",
                                                DateTools.formatWithPattern(endDate, false, "7"),
                                                DateTools.wrapWeekday(endDate, "(", ")"));

                                        String dateLabel = String.format("%s ~ %s", labelStartDate, labelEndDate);
                                        startEndDateText.setText(dateLabel);
                                    }
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        ).show();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    /**
     * Asks for the usual category list of this class and subject. The reply comes back through
     * onSuccess as "getUsual". The keys of this request start with an underscore.
     */
    private void requestUsualLibs() {
        JSONObject arg = new JSONObject();

        try {
            String clsNo = lessonObject.has("clsno") ? lessonObject.getString("clsno") : "";
            String subNo = lessonObject.has("subno") ? lessonObject.getString("subno") : "";

            // The schema name is "S" followed by the school number from the account.
            arg.put("_dbschema", String.format("S%s", accountData.getSchno()));
            arg.put("_seyear", accountData.getSeyear());
            arg.put("_sesem", accountData.getSesem());
            arg.put("clsno", clsNo);
            arg.put("subno", subNo);

            new ScoreMgtApi(this).getUsual(
                    session.getTargetUrlBase(),
                    arg,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the indicators of this grade and subject. The reply comes back through onSuccess as
     * "getsetgrp" and fills groupItems.
     */
    private void requestGroupByYearSubno() {
        JSONObject data = new JSONObject();
        try {
            String clsNo = lessonObject.has("clsno") ? lessonObject.getString("clsno") : "";
            // An empty clsno makes substring throw here. The outer catch then prints the stack
            // trace and no request is sent.
            String yearNo = clsNo.substring(0, 1);

            String subNo = lessonObject.has("subno") ? lessonObject.getString("subno") : "";

            data.put("dbschema", String.format("S%s", accountData.getSchno()));
            data.put("seyear", accountData.getSeyear());
            data.put("sesem", accountData.getSesem());
            data.put("yearno", yearNo);
            data.put("subno", subNo);
            data.put("method", "grpByYearSubno");

            new ScoreMgtApi(this).getSetgrp(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links the plan ids to the record just saved. It sends every plan id, the chosen category's
     * id, libname and libno, and the new record id as score_id. Its reply matches no case in
     * onSuccess.
     */
    private void saveTestScore(int testNo) {
        JSONObject para = new JSONObject();

        try {
            JSONArray idsArray = new JSONArray();
            for (int i = 0; i < planIds.length; i++) {
                idsArray.put(planIds[i]);
            }
            JSONObject lib = usualLibList.getJSONObject(selectedLibIndex);

            para.put("id", idsArray);
            para.put("test_id", lib.getInt("id"));
            para.put("test_meth", lib.getString("libname"));
            para.put("test_no", lib.getString("libno"));
            para.put("score_id", testNo);

            new ScoreMgtApi(this).updateNiepnt(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen without setting a result.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Sends an empty request. The reply comes back through onSuccess as "selectStartData" and
     * fills effortLevelList.
     */
    protected void requestEffortLevels() {
        JSONObject data = new JSONObject();
        try {
            new ScoreMgtApi(this).selectStartData(
                    session.getTargetUrlBase(),
                    data,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form in a fixed order: a category is picked, the name is not empty, at least one
     * teacher type is selected, and a start date exists while the student window is shown. The
     * first check that fails shows its message and stops. Example: an empty name with no category
     * reports only the missing category.
     */
    @Override
    public void onConfirm() {
        if (selectedLibIndex == -1) {
            DialogHelper.showDialog(this,"","請選擇記錄類別",null);
            return;
        }

        if (nameEdit.getText().toString().length() < 1) {
            DialogHelper.showDialog(this,"","請輸入記錄名稱",null);
            return;
        }

        boolean hasSelectedInputType = false;

        try {
            for (int i = 0; i < inputTypeItems.size(); i++) {
                JSONObject obj = inputTypeItems.get(i);
                boolean selected = obj.has("selected") && obj.getBoolean("selected");
                if (selected) {
                    hasSelectedInputType = true;
                    break;
                }
            }

            if (!hasSelectedInputType) {
                DialogHelper.showDialog(this,"","請選擇教師評量",null);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The window's visibility stands for "at least one student type is selected", as kept by
        // the std tag listener. Only startDate is checked here.
        if (startEndDateLayout.getVisibility() == View.VISIBLE) {
            if (startDate.length() < 1) {
                DialogHelper.showDialog(this,"","請選擇學生作業起迄時間",null);
                return;
            }

        }

        requestSubmit();
    }

    /**
     * savedTest refers to testObject, so the payload is written into the loaded record. Keys this
     * method does not overwrite are sent unchanged from the intent.
     */
    protected void requestSubmit() {
        savedTest = testObject;

        try {
            String schDb = String.format("S%s", accountData.getSchno());
            JSONObject targesub = new JSONObject();
            // Uses "0" when the lesson has no teasub_groups.
            String teasubGroups = lessonObject.has("teasub_groups") ? lessonObject.getString("teasub_groups") : "0";

            targesub.put("seyear", accountData.getSeyear());
            targesub.put("sesem", accountData.getSesem());
            // getString throws when clsno or subno is missing. The outer catch then stops the save
            // without any message to the user.
            targesub.put("clsno", lessonObject.getString("clsno"));
            targesub.put("subno", lessonObject.getString("subno"));
            targesub.put("groups", teasubGroups);

            savedTest.put("_dbschema", schDb);
            savedTest.put("targesub", targesub);

            JSONObject libObj = usualLibList.getJSONObject(selectedLibIndex);

            savedTest.put("libno", libObj.getString("libno"));
            savedTest.put("name", nameEdit.getText().toString());
            savedTest.put("date", date);
            savedTest.put("memo", memoEdit.getText().toString());

            // Options are written in the fixed order "0" (sCheck), then "1" to "3" (d1Check to
            // d3Check), the same codes bindLessonData reads back.
            JSONArray testList = new JSONArray();
            if (sCheck.isChecked()) {
                testList.put("0");
            }
            if (d1Check.isChecked()) {
                testList.put("1");
            }
            if (d2Check.isChecked()) {
                testList.put("2");
            }
            if (d3Check.isChecked()) {
                testList.put("3");
            }

            savedTest.put("testlist", testList);

            // Each selected teacher tag is saved by its zero-based position.
            JSONArray inputTypeList = new JSONArray();
            for (int i = 0; i < inputTypeItems.size(); i++) {
                JSONObject obj = inputTypeItems.get(i);
                boolean selected = obj.has("selected") && obj.getBoolean("selected");
                if (selected) {
                    inputTypeList.put(String.valueOf(i));
                }
            }

            savedTest.put("inputtypelist", inputTypeList);

            // Each selected student tag is saved by its position plus one.
            JSONArray stdInputTypeList = new JSONArray();
            for (int i = 0; i < stdInputTypeItems.size(); i++) {
                JSONObject obj = stdInputTypeItems.get(i);
                boolean selected = obj.has("selected") && obj.getBoolean("selected");
                if (selected) {
                    stdInputTypeList.put(String.valueOf(i + 1));
                }
            }

            // item_content is written only after the indicator dialog has been opened, when
            // groupChecked exists with at least one entry. Otherwise the value already in
            // testObject is sent unchanged.
            if (groupChecked != null && groupChecked.length > 0) {
                String name = "";
                for (int i = 0; i < groupItems.length; i++) {
                    if (groupChecked[i]) {
                        if (name.equals("")) {
                            name = groupItems[i];
                        } else {
                            name = name.concat(",").concat(groupItems[i]);
                        }
                    }
                }

                savedTest.put("item_content", name);
            }

            // Fixed times of 00:00 and 23:59 make the window cover whole days. With no window
            // chosen, the empty date strings are sent as they are.
            savedTest.put("stdinputtypelist", stdInputTypeList);
            savedTest.put("std_stimedate", startDate);
            savedTest.put("std_stimetime", "00:00");
            savedTest.put("std_etimedate", endDate);
            savedTest.put("std_etimetime", "23:59");

            // A new record gets no "id" key from this method.
            if (id > 0) {
                savedTest.put("id", id);
            }

            new ScoreMgtApi(this).updateUsual(
                    session.getTargetUrlBase(),
                    savedTest,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as cancel: the screen closes without a result.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Shows the raw error JSON as a long toast. The form stays open, so the user can try again.
     */
    @Override
    public void onFailure(JSONObject error, String action) {
        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Any return from the data screen, whatever its codes, marks this screen RESULT_OK and closes
     * it, so the caller sees that an edit finished.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * The session must be set before initPage, because the requests it starts read the URL and
     * token from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_lsnmgt_learn_record_new_setting);
        initPage();
    }

    /**
     * Only the first back key event, with repeat count 0, closes the screen through onCancel.
     * Repeats from a held key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Routes each API reply by its action name. Actions that match no case are only logged.
     */
    @Override
    public void onSuccess(JSONArray para, String action, JSONObject option) throws JSONException {
        AppLog.log(logTag, "ApiName = " + action + " para = " + para);
        switch (action) {
            case "selectStartData":
                loadEffortLevels(para, option);
                break;
            case "getUsual":
                loadUsualLibs(para, option);
                break;
            case "updateUsual":
                // the server returns the id of the saved record
                JSONObject res = para.getJSONObject(0);
                // This local id hides the field id. It holds the returned record id, or 0 when the
                // reply has no "value".
                int id = res.has("value") ? res.getInt("value") : 0;

                Intent intent = new Intent(
                        LsnmgtLearnRecordNewSettingActivity.this,
                        LsnmgtLearnRecordNewDataActivity.class
                );

                intent.putExtra("lsn", lessonObject.toString());
                intent.putExtra("test", savedTest.toString());
                intent.putExtra("id", id);
                intent.putExtra("isnew", isNew);
                intent.putExtra("usualliblist", usualLibList.toString());

                // A plan launch forwards the effort levels fetched here. Otherwise the list given
                // to this screen is passed through.
                if (fromPlan) {
                    intent.putExtra("effortlevellist", effortLevelList.toString());
                } else {
                    intent.putExtra("effortlevellist", getIntent().getStringExtra("effortlevellist"));
                }

                // A new record opens the data screen and finishes this one, so back does not
                // return to the form; a plan-based new record first calls saveTestScore. An edit
                // opens the data screen with request code 100, and onActivityResult closes this
                // screen when it returns.
                if (isNew) {
                    if (fromPlan) {
                        saveTestScore(id);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    startActivityForResult(intent, 100);
                }

                break;
            case "getsetgrp":
                setGroupItems(para);
                break;
        }
    }
}
