/*
 * Loads the form in a fixed order. Recipient groups are fetched first, and only when they arrive
 * is an existing survey fetched for an edit or copy, so fillForm can match the survey's group
 * uuids against loaded groups. All form state lives in fields: the times as yyyyMMddHHmm text, the
 * importance index, the chosen group uuids and the question objects. refreshTexts redraws every
 * derived label from them after any change. Saving checks the fields in a fixed order, builds one
 * request from the fields and the chosen groups, and sends it as an insert or an update depending
 * on isEdit.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.SurveyApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import datepicker.DateSelectListener;
import datetime.DateTimePicker;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Survey form: a new survey (no extras), the edit of the survey "uuid" ("isedit"), or a copy of it
 * ("iscopy", saved as a new draft). It holds the title, note, answering period, importance,
 * named or not, the recipient groups (the survey groups of SurveyGroupListActivity) and the
 * questions; saving reports RESULT_OK.
 */
public class SurveyEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, DateSelectListener {
    /**
     * impt indexes this array. It is saved as impt + 1, so "一般" goes out as "1" and "重要" as "2".
     */
    private static final String[] IMPT_NAMES = {"一般", "重要"};
    /**
     * QUESTION_TYPES and QUESTION_TYPE_NAMES run in parallel; the same index gives the stored key
     * and its label.
     */
    private static final String[] QUESTION_TYPES = {"single", "multiple", "text"};
    private static final String[] QUESTION_TYPE_NAMES = {"單選題", "複選題", "簡答題"};

    private final String tag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData account;
    private ProgressDialog progressDialog;
    private DateTimePicker dateTimePicker;
    private EditText nameEdit, memoEdit;
    private AlleTextView stimeText, etimeText, imptText, groupText;
    private Switch registeredSwitch;
    private LinearLayout questionLayout;

    private String uuid = "";
    private boolean isEdit, isCopy;
    /**
     * Both hold 12-digit yyyyMMddHHmm text once set. Because they have the same width,
     * checkAndSave can order them by plain string comparison.
     */
    private String stime = "", etime = "";
    private int impt = 0;
    private final List<JSONObject> groups = new ArrayList<>();
    /**
     * A scratch copy for the group dialog, rebuilt every time the dialog opens.
     */
    private boolean[] groupChecked = new boolean[0];
    /**
     * The selection is kept as uuids rather than positions, so it still matches after groups is
     * reloaded and can be filled straight from a saved survey.
     */
    private final List<String> chosenGroupUuids = new ArrayList<>();
    /**
     * The question objects themselves; editQuestion changes them in place, and save sends them as
     * they are.
     */
    private final List<JSONObject> questions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_survey_edit);
        session = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        dateTimePicker = new DateTimePicker(this);
        isEdit = getIntent().getBooleanExtra("isedit", false);
        isCopy = getIntent().getBooleanExtra("iscopy", false);
        // Without the extra, uuid stays "", and onSuccess then skips loadSurvey even for an edit
        // or copy.
        if (getIntent().getStringExtra("uuid") != null) uuid = getIntent().getStringExtra("uuid");

        // isEdit is tested first, so when both flags are set the screen is an edit.
        String title = isEdit ? "問卷編輯" : isCopy ? "複製問卷" : "新增問卷";
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
        }
        ft.commitAllowingStateLoss();

        nameEdit = findViewById(R.id.nameEdit);
        memoEdit = findViewById(R.id.memoEdit);
        stimeText = findViewById(R.id.stimeText);
        etimeText = findViewById(R.id.etimeText);
        imptText = findViewById(R.id.imptText);
        groupText = findViewById(R.id.groupText);
        registeredSwitch = findViewById(R.id.registeredSwitch);
        questionLayout = findViewById(R.id.questionLayout);

        // The start picker opens on today, while the end picker opens on the first eight digits of
        // stime, the start day, or today when stime is shorter.
        findViewById(R.id.stimeBtn).setOnClickListener(v -> dateTimePicker.showDatePicker(this, DateTools.currentTimestamp(8), null, stime, "sdate"));
        findViewById(R.id.etimeBtn).setOnClickListener(v -> dateTimePicker.showDatePicker(this, stime.length() >= 8 ? stime.substring(0, 8) : DateTools.currentTimestamp(8), null, etime, "edate"));
        findViewById(R.id.imptBtn).setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("重要性")
                .setItems(IMPT_NAMES, (dialog, which) -> {
                    impt = which;
                    refreshTexts();
                }).show());
        findViewById(R.id.groupBtn).setOnClickListener(v -> chooseGroups());
        findViewById(R.id.addQuestionBtn).setOnClickListener(v -> editQuestion(null));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // Defaults: the start is today at 0800 and the end is seven days later at 1700.
        stime = DateTools.currentTimestamp(8).concat("0800");
        etime = DateTools.addDays(DateTools.currentTimestamp(8), 7).concat("1700");
        refreshTexts();
        loadGroups();
    }

    private void refreshTexts() {
        // A time shorter than 12 digits is shown as blank rather than formatted.
        stimeText.setText(stime.length() >= 12 ? DateTools.formatWithPattern(stime, false, "8") : "");
        etimeText.setText(etime.length() >= 12 ? DateTools.formatWithPattern(etime, false, "8") : "");
        imptText.setText(IMPT_NAMES[impt]);
        StringBuilder names = new StringBuilder();
        for (JSONObject group : groups) {
            // Names are listed in the order of groups, not the order they were ticked. A chosen
            // uuid with no loaded group shows no name.
            if (!chosenGroupUuids.contains(group.optString("uuid"))) continue;
            if (names.length() > 0) names.append("、");
            names.append(group.optString("group_name"));
        }
        groupText.setText(names.toString());
        // Every refresh also rebuilds the question list.
        showQuestions();
    }

    @Override
    public void onDateSelected(String value, String key) {
        // A date is followed by its time; the pair makes the 12-digit yyyyMMddHHmm stored.
        switch (key) {
            case "sdate":
                // value is the date just picked. The time picker starts at the stored hour and
                // minute (digits 9 to 12), or at 0800 when stime is shorter.
                dateTimePicker.showTimePicker(this, value, stime.length() >= 12 ? stime.substring(8, 12) : "0800", "stime");
                break;
            case "edate":
                dateTimePicker.showTimePicker(this, value, etime.length() >= 12 ? etime.substring(8, 12) : "1700", "etime");
                break;
            case "stime":
                // The value is stored as returned; if it is shorter than 12 digits, refreshTexts
                // leaves the label blank.
                stime = value;
                refreshTexts();
                break;
            case "etime":
                etime = value;
                refreshTexts();
                break;
        }
    }

    protected void loadGroups() {
        progressDialog.show();
        // The same query as SurveyGroupListActivity: the server answers this user's groups.
        new SurveyApi(this).getSurveyGroup(session.getTargetUrlBase(), new JSONObject(), session.getAccessToken());
    }

    protected void loadSurvey() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            // The list query is filtered by the one uuid; onSuccess uses only the first result.
            para.put("uuid", uuid);
            new SurveyApi(this).getSurveyList(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void chooseGroups() {
        String[] names = new String[groups.size()];
        // The ticks are rebuilt from chosenGroupUuids each time, so ticks changed and then
        // cancelled are thrown away.
        groupChecked = new boolean[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = groups.get(i).optString("group_name");
            groupChecked[i] = chosenGroupUuids.contains(groups.get(i).optString("uuid"));
        }
        new AlertDialog.Builder(this)
                .setTitle("發送對象")
                .setMultiChoiceItems(names, groupChecked, (dialog, which, isChecked) -> groupChecked[which] = isChecked)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Confirming replaces the whole selection with the ticked groups, in groups
                    // order.
                    chosenGroupUuids.clear();
                    for (int i = 0; i < groupChecked.length; i++) {
                        if (groupChecked[i]) chosenGroupUuids.add(groups.get(i).optString("uuid"));
                    }
                    refreshTexts();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Adds a question, or changes or removes the one given. Options are typed one per line.
     */
    private void editQuestion(final JSONObject question) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_survey_question, null);
        final EditText titleEdit = view.findViewById(R.id.titleEdit);
        final EditText optionEdit = view.findViewById(R.id.optionEdit);
        final AlleTextView typeText = view.findViewById(R.id.typeText);
        // A one-element array lets the type lambda below change the value while the variable stays
        // effectively final.
        final int[] type = {0};
        if (question != null) {
            titleEdit.setText(question.optString("title"));
            type[0] = typeIndex(question);
            JSONArray options = question.optJSONArray("options");
            StringBuilder lines = new StringBuilder();
            // The stored options are joined one per line so they can be edited as text.
            for (int i = 0; options != null && i < options.length(); i++) {
                if (lines.length() > 0) lines.append("\n");
                lines.append(options.optString(i));
            }
            optionEdit.setText(lines.toString());
        }
        typeText.setText(QUESTION_TYPE_NAMES[type[0]]);
        typeText.setOnClickListener(v -> new AlertDialog.Builder(this).setItems(QUESTION_TYPE_NAMES, (d, which) -> {
            type[0] = which;
            typeText.setText(QUESTION_TYPE_NAMES[which]);
        }).show());
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(question == null ? "新增題目" : "編輯題目")
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    String title = titleEdit.getText().toString().trim();
                    // A blank title changes nothing; only a toast is shown.
                    if (title.isEmpty()) {
                        Toast.makeText(this, "請輸入題目", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // An existing question is changed in place, so it keeps its position and
                        // any other keys; only a new one is appended.
                        JSONObject item = question == null ? new JSONObject() : question;
                        item.put("title", title);
                        item.put("type", QUESTION_TYPES[type[0]]);
                        JSONArray options = new JSONArray();
                        // A text question always gets an empty options array, and any typed lines
                        // are dropped. For the others, lines are trimmed and blanks skipped, so
                        // "A", "", " B " give ["A","B"].
                        if (!QUESTION_TYPES[type[0]].equals("text")) {
                            for (String line : optionEdit.getText().toString().split("\n")) {
                                if (!line.trim().isEmpty()) options.put(line.trim());
                            }
                        }
                        item.put("options", options);
                        if (question == null) questions.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showQuestions();
                });
        if (question != null) {
            // Delete is offered only for an existing question, and removes that object from the
            // list.
            builder.setNeutralButton("刪除", (dialog, which) -> {
                questions.remove(question);
                showQuestions();
            });
        }
        builder.show();
    }

    /** An unknown type counts as the first (single choice). */
    private static int typeIndex(JSONObject question) {
        // A type not in the list gives indexOf -1, which max turns into 0.
        return Math.max(0, Arrays.asList(QUESTION_TYPES).indexOf(question.optString("type")));
    }

    private void showQuestions() {
        questionLayout.removeAllViews();
        for (int i = 0; i < questions.size(); i++) {
            final JSONObject question = questions.get(i);
            AlleTextView row = new AlleTextView(this);
            row.setPadding(16, 12, 16, 12);
            // Questions are numbered from 1 in list order, for example "2. title（複選題）".
            row.setText(String.format("%d. %s（%s）", i + 1, question.optString("title"), QUESTION_TYPE_NAMES[typeIndex(question)]));
            row.setOnClickListener(v -> editQuestion(question));
            questionLayout.addView(row);
        }
    }

    private void fillForm(JSONObject survey) {
        // A copy appends (複製) to the name, so the copy can be told apart from the original.
        nameEdit.setText(isCopy ? survey.optString("name").concat("(複製)") : survey.optString("name"));
        memoEdit.setText(survey.optString("memo"));
        // A time shorter than 12 characters is ignored and the default stays; a longer one is cut
        // to 12.
        if (survey.optString("stime").length() >= 12) stime = survey.optString("stime").substring(0, 12);
        if (survey.optString("etime").length() >= 12) etime = survey.optString("etime").substring(0, 12);
        // Importance is 1 when impt is "2" or impt_name is 重要; this matches save, which sends impt
        // + 1.
        impt = "2".equals(survey.optString("impt")) || "重要".equals(survey.optString("impt_name")) ? 1 : 0;
        registeredSwitch.setChecked(survey.optString("registered").equals("1"));
        chosenGroupUuids.clear();
        JSONArray groupUuids = survey.optJSONArray("group_uuid");
        for (int i = 0; groupUuids != null && i < groupUuids.length(); i++) chosenGroupUuids.add(groupUuids.optString(i));
        // The loaded questions replace any added before the reply arrived.
        questions.clear();
        JSONArray list = survey.optJSONArray("questions");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) questions.add(list.optJSONObject(i));
        }
        refreshTexts();
    }

    private void checkAndSave() {
        if (StringUtil.isBlank(nameEdit.getText().toString())) {
            showNotice("請輸入問卷名稱");
        } else if (stime.compareTo(etime) >= 0) {
            showNotice("截止時間需晚於開始時間");
        } else if (chosenGroupUuids.isEmpty()) {
            showNotice("請選擇發送對象");
        } else if (questions.isEmpty()) {
            showNotice("請新增題目");
        } else {
            save();
        }
    }

    private void showNotice(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * A new survey or a copy is inserted as a draft; an edit updates the survey under its uuid.
     * The recipients are the chosen groups' own recipient lists.
     */
    protected void save() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            // Only an edit sends the uuid; a copy has none, so it is inserted as a new survey.
            if (isEdit) para.put("uuid", uuid);
            para.put("name", nameEdit.getText().toString());
            para.put("memo", memoEdit.getText().toString());
            para.put("stime", stime);
            para.put("etime", etime);
            para.put("impt", String.valueOf(impt + 1));
            para.put("impt_name", IMPT_NAMES[impt]);
            para.put("registered", registeredSwitch.isChecked() ? "1" : "0");
            JSONArray groupUuids = new JSONArray();
            JSONArray sendto = new JSONArray();
            JSONArray sendtoNames = new JSONArray();
            // Going through groups rather than the chosen uuids drops any chosen uuid with no
            // loaded group. Members of every chosen group are appended in turn, and one present in
            // two groups appears twice.
            for (JSONObject group : groups) {
                if (!chosenGroupUuids.contains(group.optString("uuid"))) continue;
                groupUuids.put(group.optString("uuid"));
                sendtoNames.put(group.optString("group_name"));
                JSONArray members = group.optJSONArray("sendto");
                for (int i = 0; members != null && i < members.length(); i++) sendto.put(members.opt(i));
            }
            para.put("group_uuid", groupUuids);
            para.put("sendto", sendto);
            para.put("sendto_name", sendtoNames);
            JSONArray list = new JSONArray();
            for (JSONObject question : questions) list.put(question);
            para.put("questions", list);
            // Status "0" and the owner fields go only with an insert, a new survey or a copy; an
            // update leaves them as stored.
            if (!isEdit) {
                para.put("status", "0");
                para.put("teaidno", account.getIdentity());
                para.put("teaname", account.getName());
                para.put("schno", account.getSchno());
                para.put("schname", account.getSchname());
            }
            SurveyApi api = new SurveyApi(this);
            if (isEdit) {
                api.updateSurveyList(session.getTargetUrlBase(), para, session.getAccessToken());
            } else {
                api.insertSurveyList(session.getTargetUrlBase(), para, session.getAccessToken());
            }
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
        // Every reply closes the dialog, including getGroup, after which loadSurvey opens it
        // again.
        progressDialog.dismiss();
        switch (apiName) {
            case "getGroup":
                groups.clear();
                for (int i = 0; i < para.length(); i++) groups.add(para.getJSONObject(i));
                // The survey is fetched only now, so its group uuids meet a loaded group list.
                if ((isEdit || isCopy) && !uuid.isEmpty()) loadSurvey();
                else refreshTexts();
                break;
            case "getList":
                // An empty reply leaves the form at its defaults.
                if (para.length() > 0) fillForm(para.getJSONObject(0));
                break;
            case "insertList":
            case "updateList":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown; without a colon, the whole message is
        // shown.
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onConfirm() {
        // the toolbar's save button has already passed SchoolApp.isRapidClick
        checkAndSave();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
