/*
 * Shows one student's list of usual-assessment records for a lesson, and lets the user open any
 * record in the detail screen. The lesson JSON and the student choice come from the launching
 * intent. The class's students are loaded from StudentStore, and the chosen one is found by index
 * or by student id. Three ScoreMgtApi requests answer through onSuccess, keyed by API name.
 * selectStartData stores the effort levels for the class year, getNiesetallot sets usualShow for
 * the student's school type, and getUsual builds the rows and a new adapter. refreshTitle runs on
 * every resume and on each arrow tap, and it re-sends getUsual for the current student.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import grade.GradeFormatter;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LsnmgtLearnRecordListStudentActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name, taken from after the last dot of the full name and used as the log tag.
     */
    private final String className = getClass().getName().substring(
            getClass().getName()
                    .lastIndexOf(".") + 1);


    private SchoolApp session;
    private AccountData userInfo;
    private ImageView leftArrow,rightArrow;
    private AlleTextView titleText,classText,lessonNameText,teacherText;
    private Spinner typeSpinner;
    private RecyclerView recyclerView;
    /**
     * One entry per record from getUsual, each being the server's object plus the "scorestr" and
     * "color" keys added in parseUsual; the adapter reads this list directly, so it is replaced
     * rather than cleared.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Position of the shown student in students; the arrows keep it within 0..size-1.
     */
    private int currentIndex=0;
    private List<StudentInfo> students = new ArrayList<>();

    private JSONObject lessonJson;
    private StudentInfo student;
    private String stdId ="";

    /**
     * Starts empty and is only filled when a yearlist entry matches the class year, so openDetail
     * always has an array to serialise.
     */
    private JSONArray effortLevelList = new JSONArray();
    /**
     * Stays null until the first getUsual answer; openDetail relies on it, which is safe because
     * rows only exist after parseUsual has run.
     */
    private JSONArray usualLibList;

    /**
     * "1" shows scores through GradeFormatter; any other value shows the number with a "分" suffix.
     * It keeps "1" unless a getNiesetallot entry for the student's school type says otherwise.
     */
    private String usualShow="1";
    /**
     * Maps libno to libname, rebuilt on each getUsual answer.
     */
    private HashMap<String,String> libNames;

    /**
     * When true, the page only forwards to the detail of the record whose id equals scoreId and
     * then closes itself.
     */
    private boolean fromPlan;
    private int scoreId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_lsnmgt_learn_record_list_student);
        // initAll binds the account before anything else, because loadIntentData reads the user's
        // role.
        initAll();
    }

    /**
     * Fills lessonJson, students, currentIndex, student and, when fromPlan is set, scoreId from
     * the intent extras.
     */
    private void loadIntentData() {
        Intent it = getIntent();
        String json = it.getStringExtra("data");
        fromPlan = it.getBooleanExtra("fromPlan",false);
        try {
            lessonJson = new JSONObject(json);
            AppLog.verbose(className,"lsn = " + lessonJson);

            String clsno = "";
            if(lessonJson.has("clsno")) clsno = lessonJson.getString("clsno");
            // clsno holds the year in its first character and the class in the next two, so a
            // clsno of "305" looks up year "3", class "05".
            students = StudentStore.getInstance(this).listByNames(clsno.substring(0,1),clsno.substring(1,3));
            if(students.size()<1){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("班級學生列表為空")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        })
                        .show();
                // Returning here leaves student null. lessonJson is already set, so initAll
                // continues, and the later null and empty checks keep the rest from using a
                // student.
                return;
            }
            // Only the "sch" role picks by position and can page with the arrows. Other roles
            // locate the student by the "stdid" extra, and if no id matches, currentIndex stays 0
            // and the first student is shown.
            if(!userInfo.getRole().equals("sch")){
                stdId = it.getStringExtra("stdid");
                for(int i=0;i<students.size();i++){
                    StudentInfo stu = students.get(i);
                    if(stdId.equals(String.valueOf(stu.getStdId()))){
                        currentIndex = i;
                        break;
                    }
                }
            }else {
                currentIndex = it.getIntExtra("index",0);
            }
            student = students.get(currentIndex);
            // Without fromPlan, scoreId stays 0 and is only compared inside parseUsual.
            if(fromPlan) scoreId = it.getIntExtra("score_id",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // lessonJson stays null when the JSON extra failed to parse, and the dialog then closes
        // the page. initAll checks the same condition to stop before views are bound.
        if(lessonJson==null){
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
     * Turns a grade code into the school-type code used by getNiesetallot entries. For example,
     * grade "8" gives "2", grade "B" gives "4", and a value found in none of the three strings
     * keeps the default "1".
     */
    private String mapSchoolType(String schtype){
        String value = "1";



        // indexOf treats schtype as a substring of the listed characters, so it matches on
        // membership rather than equality.
        if("123456".indexOf(schtype)>-1){
            value = "1";
        }else if("789".indexOf(schtype)>-1){
            value = "2";
        }else if("ABC".indexOf(schtype)>-1){
            value = "4";
        }

        return value;
    }


    private void initAll() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        loadIntentData();
        if(lessonJson==null) return;
        // The toolbar must be added before bindViews, and the requests are sent only after the
        // views exist so their answers can update them.
        showTopFragment("學習歷程紀錄");
        bindViews();
        this.setArrowListeners();
        requestEffortData();
        requestNiesetallot();
    }

    protected void requestEffortData() {
        JSONObject parameters = new JSONObject();
        try {
            ScoreMgtApi api = new ScoreMgtApi(this);
            api.selectStartData(session.getTargetUrlBase(), parameters, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the effortlevellist of the yearlist entry whose yearno equals the first character of
     * clsno. If several entries match, the last one wins; if none match, the earlier array is
     * kept.
     */
    private void parseStartData(JSONArray json, JSONObject body) throws JSONException {
        JSONArray yearList ;
        if(body.has("yearlist")) {
            yearList = body.getJSONArray("yearlist");
        }else {
            yearList = new JSONArray();
        }
        String clsNo="";
        if(lessonJson.has("clsno")) clsNo = lessonJson.getString("clsno");
        String yearNo = clsNo.substring(0,1);

        for(int i=0;i<yearList.length();i++){
            JSONObject yearObj = yearList.getJSONObject(i);
            String y = "";
            if(yearObj.has("yearno")) y = yearObj.getString("yearno");

            if(y.equals(yearNo)){
                effortLevelList = yearObj.has("effortlevellist")?yearObj.getJSONArray("effortlevellist"):new JSONArray();
            }
        }
    }



    private void bindViews() {
        classText = findViewById(R.id.clsText);
        lessonNameText = findViewById(R.id.lsnNameText);
        teacherText = findViewById(R.id.teaText);
        leftArrow = findViewById((R.id.icon_chev_left));
        rightArrow = findViewById(R.id.icon_chev_right);
        titleText = findViewById(R.id.titleText);
        typeSpinner = findViewById(R.id.typeSpinner);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The arrows stay INVISIBLE rather than GONE for other roles, so the header layout keeps
        // its spacing.
        if(userInfo.getRole().equals("sch")){
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }

        try {
            String clsName = "";
            String subName = "";
            String teaStr="";
            String stime = "";
            String etime = "";

            if(lessonJson.has("clsname")) clsName = lessonJson.getString("clsname");
            if(lessonJson.has("subname")) subName = lessonJson.getString("subname");
            if(lessonJson.has("teaStr")) teaStr = lessonJson.getString("teaStr");
            if(lessonJson.has("stime")) stime = lessonJson.getString("stime");
            if(lessonJson.has("etime")) etime = lessonJson.getString("etime");

            // Gives the subject name followed by the formatted start and end times in parentheses,
            // built from empty strings for any missing key.
            String lessonInfo = String.format("%s(%s-%s)",subName, DateTools.formatTime(stime),DateTools.formatTime(etime));

            classText.setText(lessonInfo);
            teacherText.setText((teaStr));
            lessonNameText.setText((clsName));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void requestNiesetallot() {
        try {
            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getNiesetallot(session.getTargetUrlBase(), new JSONObject(), session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty answer, or no selected student, leaves usualShow at "1". Otherwise the last entry
     * whose schtype equals the student's mapped school type decides it, and a missing "usualshow"
     * key also means "1".
     */
    private void parseNiesetallot(JSONArray json) throws JSONException {
        if(json.length()<1 || student==null) return;

        String schtype = mapSchoolType(student.getGrade());

        for(int i=0;i<json.length();i++){
            JSONObject obj = json.getJSONObject(i);
            String schoolType = obj.optString("schtype");
            if(schtype.equals(schoolType)){
                usualShow = obj.has("usualshow")?obj.getString("usualshow"):"1";
            }
        }
    }

    private void refreshTitle() {
        // no students were loaded; the notice dialog closes the page
        if (students.isEmpty()) return;

        // student is reassigned here so that requestUsual and the next parseUsual both use the
        // newly selected student.
        student  = students.get(currentIndex);
        String title = String.format("%s號 %s",student.getSeatNo(), student.getName());
        titleText.setText(title);
        requestUsual();
    }

    //改頁面上方title
    private void showTopFragment(String name) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment toolbar = fm.findFragmentById(R.id.modeltopLayout);
        if (toolbar == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(name, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(name, 4));
            ft.commit();
        }
    }

    private void setArrowListeners() {
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left arrow stops at the first student and does not wrap around.
                if(currentIndex>0){
                    currentIndex--;
                    refreshTitle();
                }
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right arrow stops at the last student, so currentIndex never passes
                // students.size()-1.
                if(currentIndex<students.size()-1){
                    currentIndex++;
                    refreshTitle();
                }
            }
        });
    }

    private void parseUsual(JSONArray json, JSONObject body) throws JSONException {
        // The library list comes from the response body, not from the array of records.
        usualLibList = body.has("usualliblist")?body.getJSONArray("usualliblist"): new JSONArray();
        libNames = new HashMap<>();
        for(int i = 0; i< usualLibList.length(); i++) {
            JSONObject lib = usualLibList.getJSONObject(i);
            String libno = lib.has("libno")?lib.getString("libno"):"";
            String libname = lib.has("libname")?lib.getString("libname"):"";
            libNames.put(libno, libname);
        }
        items = new ArrayList<>();
        int index = -1;
        for(int i=0;i<json.length();i++){
            JSONObject target = json.getJSONObject(i);
            // Records the position of the record whose id equals scoreId, with the last match
            // winning. It is only used when fromPlan is set.
            if(target.getInt("id")==scoreId) index = i;
            JSONObject data = new JSONObject();
            if(target.has("data")) data = target.getJSONObject("data");
            String openView =target.optString("openview");
            String score = "";

            String notTestStr = getString(R.string.test_no_score);

            JSONObject scoreObj = new JSONObject();

            // Each record's "data" object is keyed by student id as a string, so only the shown
            // student's score is picked.
            if(data.has(String.valueOf(student.getStdId())))
                scoreObj = data.getJSONObject(String.valueOf(student.getStdId()));

            if(scoreObj.has("score")) score = scoreObj.getString("score");

            String scoreStr = "";

            // Red is the default. Only the plain-number path with usualShow other than "1"
            // switches the colour to purple.
            target.put("color",Color.RED);  //紅色
            // Markers win over the numbers: "999" or text holding the miss label shows 缺考, and
            // "888" or the transfer label shows 轉出生. An empty score leaves scoreStr empty.
            if(score.equals("999") || score.contains(getString(R.string.lsnmgt_learn_record_miss))){
                scoreStr = "缺考";

            }else if(score.equals("888") || score.contains(getString(R.string.lsnmgt_learn_record_trans))){
                scoreStr = "轉出生";

            }else if(!score.equals("")){
                // Drops a trailing ".0", so "85.0" is shown as "85分" when usualShow is not "1".
                String shownScore = score.endsWith(".0") ? score.replace(".0","") : score;

                // Records with openview "0" hide the score from every role except "sch".
                if(openView.equals("0") && !userInfo.getRole().equals("sch")){
                    scoreStr = "";
                }else if(usualShow.equals("1")){
                    // GradeFormatter gets the raw score string, not the trimmed one.
                    scoreStr = GradeFormatter.toGradeText(score);
                }else {
                    scoreStr = shownScore+"分";
                    target.put("color", Color.parseColor("#a57eb8"));
                }
            }
            target.put("scorestr",scoreStr);
            items.add(target);
        }

        // A fresh adapter is made on each answer; it reads items and libNames from this activity.
        LearnRecordAdapter learnRecordAdapter = new LearnRecordAdapter(this);
        recyclerView.setAdapter(learnRecordAdapter);
        // In this mode the list acts only as a pass-through. It opens the matching detail if one
        // was found and finishes either way.
        if(fromPlan) {
            if(index>-1) openDetail(index);
            finish();
        }
    }

    /**
     * Sends the lesson, the chosen row (which already holds scorestr and color), the library and
     * effort lists, the student id and usualShow to the detail screen. Index i must be a valid
     * position in items.
     */
    private void openDetail(int i) {
        Intent it = new Intent(this,LsnmgtLearnRecordListStudentDetailActivity.class);
        it.putExtra("lsn",lessonJson.toString());
        it.putExtra("test",items.get(i).toString());
        it.putExtra("usualliblist",usualLibList.toString());
        it.putExtra("effortlevellist",effortLevelList.toString());
        it.putExtra("stdid",student.getStdId());
        it.putExtra("usualshow",usualShow);

        startActivity(it);
    }

    private void requestUsual(){
        JSONObject parameter = new JSONObject();
        try {
            String clsno = "";
            String subno = "";
            if(lessonJson.has("clsno")) clsno = lessonJson.getString("clsno");
            if(lessonJson.has("subno")) subno = lessonJson.getString("subno");

            // The schema name is "S" followed by the school number, so a school number of 123
            // gives "S123". The year and semester come from the account.
            parameter.put("_dbschema",String.format("S%s",userInfo.getSchno()));
            parameter.put("_seyear",userInfo.getSeyear());
            parameter.put("_sesem",userInfo.getSesem());
            parameter.put("clsno",clsno);
            parameter.put("subno",subno);
            parameter.put("stdid",student.getStdId());
            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getUsual(session.getTargetUrlBase(),parameter,session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        // Both cancel and reset close the page.
        onCancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press of back closes the page. Held-key repeats fall through to
                // the default handling.
                if (event.getRepeatCount() == 0) {
                    onCancel();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray json, String ApiName, JSONObject body) throws JSONException {
        AppLog.verbose(className,"ApiName = " + ApiName + " para = " + json);
        switch (ApiName){
            case "getNiesetallot":
                parseNiesetallot(json);
                break;
            case "selectStartData":
                parseStartData(json, body);
                break;
            case "getUsual":
                parseUsual(json, body);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject body, String ApiName) {
        switch (ApiName){

        }
    }


    /**
     * Runs on first display and again after returning from the detail screen, so the records are
     * fetched again for the current student each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();
    }

    public class LearnRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public LearnRecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_lsnmgt_learn_record_detail_student_list_item, parent, false);
            return new LearnRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject item = items.get(position);
            LearnRecordViewHolder viewHolder = (LearnRecordViewHolder) holder;
            try {
                String libNo = item.has("libno")?item.getString("libno"):"";
                String libName = "";
                if(libNames.containsKey(libNo))
                    libName = libNames.get(libNo);

                String title = item.has("name")?item.getString("name"):"";
                String date = item.has("date")?item.getString("date"):"";
                // Shows the formatted date followed by its weekday wrapped in parentheses.
                date = DateTools.formatWithPattern(date, false, "7")+DateTools.wrapWeekday(date,"(",")");
                String scoreStr =item.has("scorestr")?item.getString("scorestr"):"";
                // Rows without a stored colour fall back to the same purple used for plain numeric
                // scores.
                int scoreColor = item.has("color")?item.getInt("color"):Color.parseColor("#a57eb8");
                boolean existScore = false;
                String  icon = "0";
                // The input types are tested as characters in the serialised array text. A "0"
                // anywhere gives the grade icon with a visible score; otherwise "1" or "2" gives
                // the edit icon, and "3" gives the upload icon. For example, ["2","3"] shows the
                // edit icon and hides the score.
                JSONArray inputTypeList = item.has("inputtypelist")?item.getJSONArray("inputtypelist"):new JSONArray();
                String inputTypeText = inputTypeList.toString();

                if(inputTypeText.contains("0")){
                    icon="0";
                    existScore = true;
                }else if(inputTypeText.contains("1")||inputTypeText.contains("2")){
                    icon="1";
                    existScore = false;

                }else if(inputTypeText.contains("3")){
                    icon = "3";
                    existScore =false;
                }else {
                    existScore = false;
                    icon ="0";
                }
                viewHolder.titleText.setText(title);
                viewHolder.dateText.setText(date);
                viewHolder.scoreText.setText(scoreStr);
                viewHolder.scoreText.setTextColor(scoreColor);
                // The score is made INVISIBLE rather than GONE, so row heights stay equal.
                if(!existScore){
                    viewHolder.scoreText.setVisibility(View.INVISIBLE);
                }else {
                    viewHolder.scoreText.setVisibility(View.VISIBLE);
                }

                switch (icon){
                    case "0":
                        viewHolder.icon.setImageResource(R.drawable.icon_grade_a);
                        break;
                    case "1":
                        viewHolder.icon.setImageResource(R.drawable.icon_edit);
                        break;
                    case "3":
                        viewHolder.icon.setImageResource(R.drawable.icon_upload);
                        break;
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class LearnRecordViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            ImageView icon;
            AlleTextView checkBtn,titleText,scoreText,dateText,indexText;

            LearnRecordViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                icon = view.findViewById(com.youth.banner.R.id.icon);

                checkBtn = view.findViewById(R.id.checkBtn);
                titleText = view.findViewById(R.id.titleText);
                scoreText = view.findViewById(R.id.score);
                dateText = view.findViewById(R.id.dateText);
                indexText = view.findViewById(R.id.indexText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail for the row's current adapter position, which indexes
                        // the same items list the adapter binds from.
                        openDetail(getAdapterPosition());
                    }
                });
            }
        }
    }
}
