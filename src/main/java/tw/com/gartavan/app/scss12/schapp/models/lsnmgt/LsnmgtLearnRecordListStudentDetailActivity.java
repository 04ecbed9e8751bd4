/*
 * Shows one student's learning-record entry for a lesson. The screen has a lesson header, the
 * record's name, date, grading terms and input-type tags, then the teacher's score, effort level,
 * description and image, and the student's own effort level, description and image. onCreate
 * stores the app session, sets the layout and calls initPage. initPage parses the JSON strings
 * from the launching Intent into fields, binds the views, and fills them from those fields and
 * from the StudentStore entry for "stdid". Sections show or hide in layers: input-type lists
 * reveal them, empty data hides them, and for students and parents an "openview" of "0" masks the
 * teacher values. A student's onConfirm opens the entry screen when input is allowed, and a
 * RESULT_OK from it closes this screen with RESULT_OK too.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.callback.ApiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.data.AccountRepository;
import app.data.StudentStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.StudentInfo;

import app.base.NetworkStatusActivity;

import app.gradebook.ReportLabels;

import app.util.DateTools;

import grade.GradeFormatter;

import com.zhy.view.flowlayout.FlowLayout;

public class LsnmgtLearnRecordListStudentDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp session;

    /**
     * Simple class name used as the log tag: the text after the last dot of the full name, e.g.
     * "a.b.Foo" gives "Foo".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private LayoutInflater inflater;

    /**
     * Set from the "fromScore" extra. When true, bindRecordData takes the header class name from
     * the "clsname" extra and the title from the record's "scname" instead of the lesson JSON.
     */
    private boolean fromScore;

    private AlleTextView clsText, lsnNameText, teaText;
    private AlleTextView titleText, indexText, dateText, typeText, deadlineText;
    private TagFlowLayout flowLayout;
    private RelativeLayout settingLayout;

    private RoundedImageView image;
    private AlleTextView noText, nameText, sexText;

    private LinearLayout teaScoreLayout, teaHardLayout, teaDescriptionLayout, teaFileLayout;
    private RelativeLayout teaDescriptionInnerLayout;
    private AlleTextView teaScoreEdit, teaScoreEdit1, teaScoreHint, teaHardSpinner, teaDescriptionEdit, teaDescHint, teaFileHint;

    private ImageView teaFileImage;

    private LinearLayout stdHardLayout, stdDescriptionLayout, stdFileLayout, stdFileBtnLayout;
    private AlleTextView stdDescriptionText, stdHardText;
    private ImageView stdFileImage;

    private final Map<Integer, String> idNameMap = new HashMap<>();

    private final int defaultLevel = 2;
    private final int initialIndex = 0;

    private final boolean showTitle = true;
    private final boolean showScores = true;

    /**
     * Parsed from the "lsn" extra. It stays null only when that parse throws, which makes initPage
     * stop before any view is bound.
     */
    private JSONObject lsnJson;
    /**
     * Starts as an empty object, so the has/opt lookups in bindRecordData and onConfirm still work
     * when the "test" extra fails to parse.
     */
    private JSONObject testJson = new JSONObject();
    private JSONArray usualLibList = new JSONArray(), effortLevelList = new JSONArray();

    /**
     * Used both to find the student in StudentStore and, as a string, to pick this student's entry
     * from the record's "data" object, e.g. 123 selects data["123"].
     */
    private int stdId;
    /**
     * Read from the record's "stdinput" flag and false when that flag is absent. While it is
     * false, onConfirm refuses to open the entry screen for a student.
     */
    private boolean stdInputAllowed;
    /**
     * Maps libno to libname from the usual-library list. Entries without a libno go under "", and
     * a repeated libno keeps the last name read.
     */
    private HashMap<String, String> libNames = new HashMap<>();

    private AccountData userInfo;

    /**
     * Chooses the score format in bindRecordData. "1", which is also the default when the extra is
     * absent, formats through GradeFormatter; any other value shows the number followed by "分".
     */
    private String usualShow = "1";

    /**
     * Reads the launching Intent's extras and parses them into the JSON fields. When "lsn" is
     * missing it parses "{}", so lsnJson ends as an empty object rather than null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        String lsnstr = intent.hasExtra("lsn") ?
                intent.getStringExtra("lsn") : new JSONObject().toString();
        String teststr = intent.getStringExtra("test");
        String usuallibliststr = intent.getStringExtra("usualliblist");
        String effortlevelliststr = intent.getStringExtra("effortlevellist");
        stdId = intent.getIntExtra("stdid", 0);
        fromScore = intent.getBooleanExtra("fromScore", false);
        usualShow = intent.hasExtra("usualshow") ?
                intent.getStringExtra("usualshow") : "1";

        AppLog.log(className,"lsnstr = " + lsnstr);
        AppLog.log(className,"teststr = " + teststr);
        AppLog.log(className,"usuallibliststr = " + usuallibliststr);
        AppLog.log(className,"effortlevelliststr = " + effortlevelliststr);
        AppLog.log(className,"stdid = " + stdId);

        // One try covers every parse, so a bad string stops the rest. For example, invalid "test"
        // JSON leaves testJson, usualLibList, libNames and effortLevelList as their empty field
        // defaults.
        try {
            lsnJson = new JSONObject(lsnstr);
            testJson = new JSONObject(teststr);
            usualLibList = new JSONArray(usuallibliststr);
            libNames = new HashMap<>();
            for (int i = 0; i<usualLibList.length(); i++) {
                JSONObject lib = usualLibList.getJSONObject(i);
                String no = lib.has("libno") ? lib.getString("libno") : "";
                String name = lib.has("libname") ? lib.getString("libname") : "";
                libNames.put(no, name);
            }
            effortLevelList = new JSONArray(effortlevelliststr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // lsnJson is parsed first, so it is null only if its own string was invalid. The dialog's
        // button finishes the activity through onCancel.
        if (lsnJson == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Order matters here. Extras are parsed first; userInfo must be set before showTopFragment
     * reads the role; inflater before the tag adapter uses it; and bindViews before bindRecordData
     * writes into the views.
     */
    private void initPage() {
        readIntentExtras();
        // The error dialog from readIntentExtras is already showing, and returning leaves the
        // screen unbound until the user closes it.
        if (lsnJson == null) {
            return;
        }
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        showTopFragment("學習歷程紀錄");
        bindViews();
        initListeners();
        bindRecordData();
    }

    /**
     * Uses two independent try blocks, so a JSON error in the lesson header does not stop the
     * record and student sections from being filled. The record part runs in a fixed order: input
     * types reveal sections, stored data hides the empty ones, then role masking overrides the
     * teacher values.
     */
    private void bindRecordData() {
        try {
            String clsName = lsnJson.has("clsname") ? lsnJson.getString("clsname") : "";
            String subName = lsnJson.has("subname") ? lsnJson.getString("subname") : "";
            String teaStr = lsnJson.has("teaStr") ?
                    lsnJson.getString("teaStr") : "";
            // When no ready-made teacher string is given, names from "tealist" are joined with
            // commas, e.g. [{"teaname":"A"},{"teaname":"B"}] gives "A,B".
            if (teaStr.equals("")) {
                JSONArray tealist = lsnJson.has("tealist") ?
                        lsnJson.getJSONArray("tealist") : new JSONArray();
                for (int i = 0; i<tealist.length(); i++) {
                    JSONObject tea = tealist.getJSONObject(i);
                    String teaName = tea.has("teaname") ? tea.getString("teaname") : "";
                    teaStr = teaStr.equals("") ? teaName : teaStr.concat(",").concat(teaName);
                }
            }
            String sTime = lsnJson.has("stime") ? lsnJson.getString("stime") : "";
            String eTime = lsnJson.has("etime") ? lsnJson.getString("etime") : "";
            // The title is the subject name followed by the start and end times, each passed
            // through DateTools.formatTime, inside parentheses.
            String title = String.format("%s(%s-%s)",
                    subName,
                    DateTools.formatTime(sTime),
                    DateTools.formatTime(eTime)
            );
            // optString returns "" when "scname" is missing, so the title can be empty on this
            // path. clsText receives the title and lsnNameText receives the class name.
            if (fromScore) {
                clsName = getIntent().getStringExtra("clsname");
                title = testJson.optString("scname");
            }
            clsText.setText(title);
            teaText.setText(teaStr);
            lsnNameText.setText(clsName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String openView = testJson.optString("openview");
            String libno = testJson.has("libno") ? testJson.getString("libno") : "";
            // If readIntentExtras failed before libNames was built, the map is empty and lib
            // is "".
            String lib = libNames.containsKey(libno) ? libNames.get(libno) : "";
            String name = testJson.has("name") ? testJson.getString("name") : "";
            String date = testJson.has("date") ? testJson.getString("date") : "";
            String dateText = String.format("%s%s",
                    DateTools.formatWithPattern(date, false,"7"),
                    DateTools.wrapWeekday(date,"(", ")")
            );
            String stdStime = testJson.has("std_stimedate") ?
                    testJson.getString("std_stimedate") : "";
            String stdEtime = testJson.has("std_etimedate") ?
                    testJson.getString("std_etimedate") : "";
            stdInputAllowed = testJson.has("stdinput")
                    && testJson.getBoolean("stdinput");
            JSONArray testlist = testJson.has("testlist") ?
                    testJson.getJSONArray("testlist") : new JSONArray();
            // Builds the grading-term label from codes "0" to "3"; any other code leaves it
            // unchanged. Codes 2 and 3 add "、" only after earlier text, e.g. ["2","3"] gives
            // "定期二、定期三", which is wrapped as "併入 定期二、定期三 成績計算".
            String typeName = "";
            for (int i = 0; i<testlist.length(); i++) {
                String txt = (String)testlist.get(i);
                int t = -1;
                switch (txt) {
                    case "0": t = 0; break;
                    case "1": t = 1; break;
                    case "2": t = 2; break;
                    case "3": t = 3; break;
                }
                switch(t){
                    case 0:
                        typeName += "學期";
                        break;
                    case 1:
                        typeName += "定期一";
                        break;
                    case 2:
                        typeName = typeName.equals("") ?
                                typeName + "定期二" : typeName + "、定期二";
                        break;
                    case 3:
                        typeName = typeName.equals("") ?
                                typeName + "定期三" : typeName + "、定期三";
                        break;
                }
            }
            typeName = String.format("併入 %s 成績計算", typeName);

            JSONArray inputtypelist = testJson.has("inputtypelist") ?
                    testJson.getJSONArray("inputtypelist") : new JSONArray();
            JSONArray stdinputtypelist = testJson.has("stdinputtypelist") ?
                    testJson.getJSONArray("stdinputtypelist") : new JSONArray();

            // Tags for the flow layout: type "0" for teacher input, "1" for student input
            ArrayList<JSONObject> flowList = new ArrayList<>();
            // Each teacher code from 0 to 4 becomes a tag labelled from
            // ReportLabels.featureLabels. Codes 0 to 3 also make the matching teacher section
            // visible, while 4 only adds a tag. A non-numeric code throws inside the inner try and
            // only that item is skipped.
            for (int i = 0; i < inputtypelist.length(); i++) {
                String txt = (String)inputtypelist.get(i);
                try {
                    int t = Integer.parseInt(txt);
                    if (t >= 0 && t < 5) {
                        String label = ReportLabels.featureLabels[t];
                        JSONObject jo = new JSONObject();
                        jo.put("name", label);
                        jo.put("type", "0");
                        flowList.add(jo);
                        switch (t) {
                            case 0:
                                teaScoreLayout.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                teaHardLayout.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                teaDescriptionLayout.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                teaFileLayout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Student codes add tags of type "1". Codes 1 to 3 reveal the student's effort,
            // description and file sections, while 0 and 4 only add a tag.
            for (int i = 0; i < stdinputtypelist.length(); i++) {
                String txt = (String)stdinputtypelist.get(i);
                try {
                    int t = Integer.parseInt(txt);
                    if (t >= 0 && t < 5) {
                        String label = ReportLabels.featureLabels[t];
                        JSONObject jo = new JSONObject();
                        jo.put("name", label);
                        jo.put("type", "1");
                        flowList.add(jo);
                        switch (t) {
                            case 1:
                                stdHardLayout.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                stdDescriptionLayout.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                stdFileLayout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.titleText.setText(name);
            this.dateText.setText(dateText);
            this.typeText.setText(typeName);
            // The student input range is shown only when an end time is present; the start part
            // uses "std_stimedate" even when that value is empty.
            if (!stdEtime.equals("")) {
                this.deadlineText.setText(
                        String.format("開放學生填寫：%s%s ~ %s%s",
                                DateTools.formatWithPattern(stdStime, false,"7"),
                                DateTools.weekdayLabel(stdStime),
                                DateTools.formatWithPattern(stdEtime, false,"7"),
                                DateTools.weekdayLabel(stdEtime)
                        )
                );
            } else {
                this.deadlineText.setText("");
            }
            // Tag views are inflated through inflaterOf, which relies on initPage having set
            // inflater first. Type "1" tags get the purple background and all others the green
            // one.
            flowLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(flowList) {

                @Override
                public void onSelected(int position, View view) {
                    super.onSelected(position, view);
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject t) {
                    View view = inflaterOf(LsnmgtLearnRecordListStudentDetailActivity.this).inflate(R.layout.models_lsnmgt_learn_record_list_lib_item, parent, false);
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                    TextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                    try {
                        String name = t.has("name") ? t.getString("name") : "";
                        String type = t.has("type") ? t.getString("type") : "";
                        textView.setText(name);
                        if (type.equals("1")) {
                            layout.setBackgroundResource(R.drawable.pub_btn_purple_press6);
                        } else {
                            layout.setBackgroundResource(R.drawable.pub_btn_green_press4);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return view;
                }
            });

            // When the student cannot be found, the dialog closes the screen. The return skips the
            // whole student section, so the views keep whatever the input types revealed above.
            StudentInfo stdInfo = StudentStore.getInstance(this).findById(stdId);
            if (stdInfo == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("找不到對應的學生資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        })
                        .show();
                return;
            }
            JSONObject data = testJson.has("data") ? testJson.getJSONObject("data") : new JSONObject();
            // A missing entry for this student yields an empty object, so every field below reads
            // as "" and the data-driven checks hide the matching sections.
            JSONObject stdData = data.has(String.valueOf(stdId)) ?
                    data.getJSONObject(String.valueOf(stdId)) : new JSONObject();
            // Any sex value other than "1", including an empty one, shows "(女)".
            String gender = stdInfo.getSex().equals("1") ? "(男)" : "(女)";
            String effort_level = stdData.has("effort_level") ?
                    stdData.getString("effort_level") : "";
            String qual_desp = stdData.has("qual_desp") ?
                    stdData.getString("qual_desp") : "";
            String file = stdData.has("file") ?
                    stdData.getString("file") : "";
            String std_effort_level = stdData.has("std_effort_level") ?
                    stdData.getString("std_effort_level") : "";
            String std_qual_desp = stdData.has("std_qual_desp") ?
                    stdData.getString("std_qual_desp") : "";
            String std_file = stdData.has("std_file") ?
                    stdData.getString("std_file") : "";

            PersonalPhotoLoader.showStudentPhoto(image, userInfo.getSchno(), stdInfo.getStdId());
            this.nameText.setText(stdInfo.getName());
            this.noText.setText(stdInfo.getSeatNo());
            this.sexText.setText(gender);

            // The score text starts as the no-score string and is replaced by one branch below,
            // checked in order. "999" or text containing the miss label becomes "缺考"; "888" or
            // text containing the transfer label becomes "轉出生".
            String tt = getString(R.string.test_no_score);
            String score = stdData.has("score") ?
                    stdData.getString("score") : "";
            if (score.equals("999") || score.contains(getString(R.string.lsnmgt_learn_record_miss))) {
                tt = "缺考";
            } else if (score.equals("888") || score.contains(getString(R.string.lsnmgt_learn_record_trans))) {
                tt = "轉出生";
            } else if (!score.equals("")) {
                // A trailing ".0" is dropped only for the non-"1" display, e.g. "85.0" shows as
                // "85分". The "1" display passes the raw score to GradeFormatter and hides the
                // second score view.
                String scoreText = score.endsWith(".0") ? score.replace(".0", "") : score;
                if (usualShow.equals("1")) {
                    tt = GradeFormatter.format(score);
                    teaScoreEdit1.setVisibility(View.GONE);
                } else {
                    tt = scoreText + "分";
                }
            } else {
                // An empty score hides the score section even if the input types revealed it; the
                // no-score text is still set on the hidden view.
                teaScoreLayout.setVisibility(View.GONE);
            }
            teaScoreEdit.setText(tt);

            teaHardSpinner.setText("");
            // Shows the group name of the first level whose "no" equals the stored level. With no
            // match the text stays empty, but the section stays shown unless the stored level
            // itself is "". A level entry lacking "no" or "grpname" throws and ends the rest of
            // this try block.
            for (int i = 0; i < effortLevelList.length(); i++) {
                JSONObject lvl = effortLevelList.getJSONObject(i);
                String no = lvl.getString("no");
                if (no.equals(effort_level)) {
                    teaHardSpinner.setText(lvl.getString("grpname"));
                    break;
                }
            }
            if (effort_level.equals("")) {
                teaHardLayout.setVisibility(View.GONE);
            }

            teaDescriptionEdit.setText(qual_desp);
            if (qual_desp.equals("")) {
                teaDescriptionLayout.setVisibility(View.GONE);
            }

            // With no file, the image is made INVISIBLE and the section GONE. Otherwise the image
            // is loaded into the view, and a tap opens the same URL full screen.
            if (file.equals("")) {
                teaFileImage.setVisibility(View.INVISIBLE);
                teaFileLayout.setVisibility(View.GONE);
            } else {
                teaFileImage.setVisibility(View.VISIBLE);
                // The image URL is built by prefixing the stored file path with getTargetUrlBase().
                String photoUrl = session.getTargetUrlBase().concat(file);
                Glide.with(this).load(photoUrl).into(teaFileImage);
                teaFileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new FullScreenPicDialog(LsnmgtLearnRecordListStudentDetailActivity.this, photoUrl).show();
                    }
                });
            }

            // Students and parents cannot see the teacher's record when it is not opened for viewing
            if (openView.equals("0") && (userInfo.getRole().equals("std") || userInfo.getRole().equals("par"))) {
                // This runs after the teacher values were filled, so it overrides them. The score
                // views and the description are hidden behind hints, the effort text is replaced,
                // and the image already requested is hidden and made untappable.
                teaScoreEdit.setVisibility(View.GONE);
                teaScoreEdit1.setVisibility(View.GONE);
                teaScoreHint.setVisibility(View.VISIBLE);
                teaHardSpinner.setText("- 不開放查詢 -");
                teaDescriptionInnerLayout.setVisibility(View.GONE);
                teaDescHint.setVisibility(View.VISIBLE);
                teaFileHint.setVisibility(View.VISIBLE);
                teaFileImage.setVisibility(View.GONE);
                teaFileImage.setOnClickListener(null);
            }

            // The student's own effort level, description and file follow the same lookup and
            // hiding rules as the teacher's, with no "openview" masking.
            stdHardText.setText("");
            for (int i = 0; i < effortLevelList.length(); i++) {
                JSONObject lvl = effortLevelList.getJSONObject(i);
                String no = lvl.getString("no");
                if (no.equals(std_effort_level)) {
                    stdHardText.setText(lvl.getString("grpname"));
                    break;
                }
            }
            if (std_effort_level.equals("")) {
                stdHardLayout.setVisibility(View.GONE);
            }
            stdDescriptionText.setText(std_qual_desp);
            if (std_qual_desp.equals("")) {
                stdDescriptionLayout.setVisibility(View.GONE);
            }

            if (std_file.equals("")) {
                stdFileImage.setVisibility(View.INVISIBLE);
                stdFileLayout.setVisibility(View.GONE);
            } else {
                stdFileImage.setVisibility(View.VISIBLE);
                String photoUrl = session.getTargetUrlBase().concat(std_file);
                Glide.with(this).load(photoUrl).into(stdFileImage);
                stdFileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new FullScreenPicDialog(LsnmgtLearnRecordListStudentDetailActivity.this, photoUrl).show();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up each view field once from the layout set in onCreate. bindRecordData writes into
     * these fields, so this must run first.
     */
    private void bindViews() {
        clsText = (AlleTextView) findViewById(R.id.clsText);
        lsnNameText = (AlleTextView) findViewById(R.id.lsnNameText);
        teaText = (AlleTextView) findViewById(R.id.teaText);
        deadlineText = (AlleTextView) findViewById(R.id.deadlineText);
        settingLayout = (RelativeLayout)findViewById(R.id.settingLayout);
        indexText = (AlleTextView) findViewById(R.id.indexText);
        titleText = (AlleTextView) findViewById(R.id.titleText);
        dateText = (AlleTextView) findViewById(R.id.dateText);
        typeText = (AlleTextView) findViewById(R.id.typeText);
        flowLayout = (TagFlowLayout) findViewById(R.id.flowLayout);

        image = (RoundedImageView) findViewById(R.id.image);
        noText = (AlleTextView) findViewById(R.id.noText);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        sexText = (AlleTextView) findViewById(R.id.sexText);

        teaScoreLayout = (LinearLayout)findViewById(R.id.teaScoreLayout);
        teaHardLayout = (LinearLayout)findViewById(R.id.teaHardLayout);
        teaDescriptionLayout = (LinearLayout)findViewById(R.id.teaDescriptionLayout);
        teaFileLayout = (LinearLayout)findViewById(R.id.teaFileLayout);
        teaDescriptionInnerLayout = (RelativeLayout)findViewById(R.id.teaDescriptionInnerLayout);
        teaScoreEdit = (AlleTextView) findViewById(R.id.teaScoreEdit);
        teaScoreEdit1 = (AlleTextView) findViewById(R.id.teaScoreEdit1);
        teaScoreHint = (AlleTextView) findViewById(R.id.teaScoreHint);
        teaDescriptionEdit = (AlleTextView) findViewById(R.id.teaDescriptionEdit);
        teaDescHint = (AlleTextView) findViewById(R.id.teaDescHint);
        teaHardSpinner = (AlleTextView) findViewById(R.id.teaHardSpinner);
        teaFileImage = (ImageView) findViewById(R.id.teaFileImage);
        teaFileHint = (AlleTextView) findViewById(R.id.teaFileHint);

        stdHardLayout = (LinearLayout)findViewById(R.id.stdHardLayout);
        stdDescriptionLayout = (LinearLayout)findViewById(R.id.stdDescriptionLayout);
        stdFileLayout = (LinearLayout)findViewById(R.id.stdFileLayout);
        stdFileBtnLayout = (LinearLayout)findViewById(R.id.stdFileBtn);
        stdDescriptionText = (AlleTextView) findViewById(R.id.stdDescriptionEdit);
        stdHardText = (AlleTextView) findViewById(R.id.stdHardSpinner);
        stdFileImage = (ImageView) findViewById(R.id.stdFileImage);
    }

    private void initListeners() {

    }

    /**
     * Adds a toolbar fragment to the top container, or replaces the one already there, so repeated
     * calls leave a single toolbar. commitAllowingStateLoss does not throw if the activity state
     * has already been saved.
     */
    private void showTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        int role;
        // The role code passed to ToolbarFragment is 12 for "std" accounts and 1 for every other
        // role.
        if (userInfo.getRole().equals("std")) role = 12;
        else role = 1;
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, role));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, role));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Static accessor used by the anonymous tag adapter. It returns null if called before initPage
     * sets the inflater.
     */
    static LayoutInflater inflaterOf(LsnmgtLearnRecordListStudentDetailActivity act) {
        return act.inflater;
    }

    /**
     * The error dialogs, the back key and onReset2 all end the screen through this method.
     */
    @Override
    public void onCancel() {
        this.finish();
    }

    /**
     * Only student accounts act here; other roles get no response. A student whose input is not
     * allowed sees a toast instead of the entry screen.
     */
    @Override
    public void onConfirm() {
        if (userInfo.getRole().equals("std")) {
            if (!stdInputAllowed) {
                Toast.makeText(
                        this,
                        "已超過可填寫日期",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // The entry screen receives the same lesson, record and list data this screen
            // received. Request code 100 sends its result back to onActivityResult.
            Intent intent = new Intent(this, LsnmgtLearnRecordNewDataActivity.class);
            intent.putExtra("lsn", lsnJson.toString());
            intent.putExtra("test", testJson.toString());
            // A record without "id" still opens the entry screen, only without the "id" extra.
            try {
                intent.putExtra("id", testJson.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Forwards an empty array if usualLibList never parsed.
            intent.putExtra("usualliblist", usualLibList.toString());
            // Forwards the original effort-level string rather than the parsed list, so a value
            // that failed to parse here is passed on unchanged.
            intent.putExtra("effortlevellist", getIntent().getStringExtra("effortlevellist"));
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Only logs the API name and parameters; nothing from the result is applied to the screen.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject result) {
        AppLog.log(className,"ApiName = " + apiName + " para = " + para);
    }

    /**
     * Shows the raw failure JSON as a long toast.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {
        Toast.makeText(
                this,
                result.toString(),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Any request that returns RESULT_OK, not only request 100, closes this screen and reports
     * RESULT_OK to this screen's own caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindRecordData later uses session to build image URLs, so it must be set before initPage
        // runs.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // The layout must be set before initPage, because bindViews looks up its views in it.
        this.setContentView(R.layout.models_lsnmgt_learn_record_list_student_detail);

        initPage();
    }

    /**
     * The first back press finishes the screen through onCancel and consumes the event. Repeated
     * events from holding the key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    onCancel();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
