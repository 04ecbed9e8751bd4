/*
 * Runs a roll call through a chain of server calls. onCreate resolves the lesson from the intent,
 * then loadOptions fetches the allowed absence types. Only after that answer, or its failure, does
 * loadRollcall fetch the students, so their codes can be turned into labels when the list draws.
 * Each student row is the server's own JSONObject: chooseLib edits it in place, and sendRollcall
 * later reads the same objects. The lesson keys are set once in readLesson, though clsNo and subNo
 * can be filled in from the roll-call answer. A successful update returns RESULT_OK and closes the
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.AbsentApi;
import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.LessonCache;
import app.model.AccountData;
import app.model.LessonEntry;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Roll call of one lesson: the lesson of LsnmgtDetailActivity ("bundle" → "object"), or the one
 * a push message names by "rollcall_date" and "rollcall_lesson". The students come with their
 * current absence type; the teacher changes the ones not present and sends the whole roll call,
 * which stamps the lesson as called.
 */
public class LsnStudentRollCallActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private final String tag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private AlleTextView lessonText, noDataText;
    private StudentAdapter adapter;

    /**
     * Starts empty, so every optString on it reads "" when neither intent path supplies a lesson.
     */
    private JSONObject lessonData = new JSONObject();
    private String lsnDate = "";
    private String lesson = "";
    private String chkLib = "";
    private String clsNo = "";
    private String subNo = "";
    /**
     * The choices offered in chooseLib, in order; index 0 is always attendance with an empty code.
     */
    private final List<JSONObject> libOptions = new ArrayList<>();
    /**
     * Maps every code to its label, including codes not offered for roll call, so an existing
     * record still shows a name.
     */
    private final HashMap<String, String> libNameMap = new HashMap<>();
    /**
     * Shared by the adapter for drawing and by sendRollcall for sending; both read the same
     * objects.
     */
    private final List<JSONObject> students = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_lsn_student_rollcall);
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();

        // Must run before showLessonText and loadOptions, since both read the fields that
        // readLesson sets.
        readLesson();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("課堂點名", 6));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("課堂點名", 6));
        }
        ft.commitAllowingStateLoss();

        lessonText = findViewById(R.id.lessonText);
        noDataText = findViewById(R.id.nodata);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StudentAdapter(this);
        recyclerView.setAdapter(adapter);
        showLessonText();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        loadOptions();
    }

    /**
     * A push message names only the date and the period; the lesson is looked up among the
     * teacher's cached lessons, else the server resolves it from the teacher.
     */
    private void readLesson() {
        try {
            Bundle bundle = getIntent().getBundleExtra("bundle");
            // A lesson passed in the bundle always wins over the push-message extras.
            if (bundle != null && bundle.getString("object") != null) {
                lessonData = new JSONObject(bundle.getString("object"));
            } else if (getIntent().getBooleanExtra("isFromMsg", false)) {
                String date = getIntent().getStringExtra("rollcall_date");
                String period = getIntent().getStringExtra("rollcall_lesson");
                lessonData.put("lsn_date", date == null ? "" : date);
                lessonData.put("lesson", period == null ? "" : period);
                // A cached entry matches only when its date, its period and its teacher id
                // (compared as strings) all match. The first match replaces lessonData whole. With
                // no match, only the date and period are set, so clsno and subno stay empty.
                for (LessonEntry entry : LessonCache.getInstance(this).getAll()) {
                    if (lessonData.optString("lsn_date").equals(entry.getLsnDate())
                            && lessonData.optString("lesson").equals(entry.getLesson())
                            && String.valueOf(entry.getTeaid()).equals(userInfo.getUserid())) {
                        lessonData = LessonCache.getInstance(this).toJson(entry);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lsnDate = lessonData.optString("lsn_date");
        lesson = lessonData.optString("lesson");
        chkLib = lessonData.optString("chklib");
        // A real-class lesson (chklib "20") is named by its class code alone, as the detail screen
        // asks for it.
        if (chkLib.equals("20")) {
            clsNo = "";
            subNo = lessonData.optString("clscode");
        } else {
            clsNo = lessonData.optString("clsno");
            subNo = lessonData.optString("subno");
        }
    }

    private void showLessonText() {
        // Values of at least 8 characters are reformatted; shorter ones are shown as they are.
        String date = lsnDate.length() >= 8 ? DateTools.formatPattern(lsnDate, true, "yyyy/MM/dd") : lsnDate;
        String name = chkLib.equals("20") ? lessonData.optString("clsname")
                : String.format("%s %s", lessonData.optString("clsname"), lessonData.optString("subname"));
        // trim drops the trailing space that an empty class name would leave.
        lessonText.setText(String.format("%s 第%s節 %s", date, lesson, name).trim());
    }

    /**
     * The absence types the school allows for roll call; "出席" (empty code) comes first.
     */
    protected void loadOptions() {
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("simbollib", "1");
            param.put("simbolliball", "1");
            param.put("seyear", userInfo.getSeyear());
            param.put("sesem", userInfo.getSesem());
            param.put("date", lsnDate);
            new AbsentApi(this).getOption(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void loadRollcall() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("schno", userInfo.getSchno());
            para.put("lsndate", lsnDate);
            para.put("lesson", lesson);
            para.put("chklib", chkLib);
            para.put("clsno", clsNo);
            para.put("subno", subNo);
            // Both codes are blank when a push-opened lesson was not found in the cache; the
            // teacher id is then sent in their place.
            if (StringUtil.isBlank(clsNo) && StringUtil.isBlank(subNo)) {
                para.put("teaid", userInfo.getUserid());
            }
            new ScoreMgtApi(this).getRollcall(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the options from scratch each call. An item with "rollcall" false is given a label
     * but is not offered, and a missing flag counts as true. Entries from simbollibs_all only add
     * labels, overwriting any label already stored under the same code. Passing an empty object
     * leaves attendance as the only choice.
     */
    private void parseOptions(JSONObject extra) throws JSONException {
        libOptions.clear();
        libOptions.add(new JSONObject().put("value", "").put("label", "出席"));
        libNameMap.put("", "出席");
        JSONArray libs = extra.optJSONArray("simbollibs");
        for (int i = 0; libs != null && i < libs.length(); i++) {
            JSONObject item = libs.getJSONObject(i);
            if (item.optBoolean("rollcall", true)) libOptions.add(item);
            libNameMap.put(item.optString("value"), item.optString("label"));
        }
        JSONArray all = extra.optJSONArray("simbollibs_all");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            libNameMap.put(item.optString("value"), item.optString("label"));
        }
    }

    private void parseStudents(JSONArray data) throws JSONException {
        students.clear();
        // Only the first element of the answer is read; a missing one leaves the list empty and
        // shows the no-data text.
        JSONObject record = data.optJSONObject(0);
        if (record != null) {
            // The server names the lesson it resolved when the push message gave only a period.
            if (StringUtil.isBlank(clsNo) && record.has("clsno")) clsNo = record.optString("clsno");
            if (StringUtil.isBlank(subNo) && record.has("subno")) subNo = record.optString("subno");
            JSONArray list = record.optJSONArray("detail_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                students.add(list.getJSONObject(i));
            }
        }
        adapter.notifyDataSetChanged();
        noDataText.setVisibility(students.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void chooseLib(final JSONObject student) {
        String[] labels = new String[libOptions.size()];
        // Stays -1 when the student's code is not among the offered options, so the dialog opens
        // with nothing checked. An empty code checks index 0.
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = libOptions.get(i).optString("label");
            if (libOptions.get(i).optString("value").equals(student.optString("abslib"))) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(String.format("%s號 %s", student.optString("seatno"), student.optString("name")))
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    try {
                        // Changes the student object in place; nothing is sent until onConfirm
                        // leads to sendRollcall.
                        student.put("abslib", libOptions.get(which).optString("value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Sends every student's type in one roll call, signed by this teacher, as act_register's roll
     * call does for one student.
     */
    protected void sendRollcall() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("schno", userInfo.getSchno());
            para.put("lsndate", lsnDate);
            para.put("lesson", lesson);
            para.put("clsno", clsNo);
            para.put("subno", subNo);
            para.put("chklib", chkLib);
            // The roll call is always sent as signed, with the signing teacher described in
            // cls_signtea.
            para.put("cls_sign", "1");
            // Here teaid is sent as a number, while loadRollcall sends it as the userid string. A
            // non-numeric userid throws NumberFormatException, which the catch below handles.
            para.put("teaid", Integer.parseInt(userInfo.getUserid()));
            para.put("ssid", session.getDeviceId());
            JSONObject signTea = new JSONObject();
            signTea.put("idno", userInfo.getIdentity());
            signTea.put("teaname", userInfo.getName());
            signTea.put("app", "1");
            para.put("cls_signtea", signTea);
            JSONArray list = new JSONArray();
            for (JSONObject student : students) {
                JSONObject item = new JSONObject();
                item.put("abslib", student.optString("abslib"));
                item.put("idno", student.optString("idno"));
                // opt keeps the stdid type the server gave; a missing stdid puts null, which
                // leaves the key out.
                item.put("stdid", student.opt("stdid"));
                list.put(item);
            }
            para.put("students", list);
            para.put("app", "1");
            new ScoreMgtApi(this).updateRollcall(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            // Dismissed here because no callback will come when the request was never sent.
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + data);
        // Every answer dismisses the dialog first; loadRollcall then shows it again for the next
        // step of the chain.
        progressDialog.dismiss();
        switch (apiName) {
            case "getoption":
                parseOptions(extra);
                // Students are requested only after the options are parsed, so libNameMap is
                // filled before the first draw.
                loadRollcall();
                break;
            case "getrollcall":
                parseStudents(data);
                break;
            case "updaterollcall":
                Toast.makeText(this, "點名完成", Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the calling screen that the roll call was stored.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        // A failed option load still goes on to the students, with attendance as the only choice.
        if (apiName.equals("getoption")) {
            // Without the school's list only attendance can be marked.
            try {
                parseOptions(new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadRollcall();
            return;
        }
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown; a message with no colon is shown whole.
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onConfirm() {
        if (students.isEmpty()) return; // the toolbar has already let the tap through isRapidClick
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("確定送出點名？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRollcall();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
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

    private class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentHolder> {
        private final LayoutInflater inflater;

        StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public StudentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StudentHolder(inflater.inflate(R.layout.models_lsn_student_rollcall_item, parent, false));
        }

        @Override
        public void onBindViewHolder(StudentHolder holder, int position) {
            final JSONObject student = students.get(position);
            String abslib = student.optString("abslib");
            holder.seatText.setText(String.format("%s號", student.optString("seatno")));
            holder.nameText.setText(student.optString("name"));
            // A code with no known label is shown as the raw code.
            String label = libNameMap.containsKey(abslib) ? libNameMap.get(abslib) : abslib;
            holder.libText.setText(label);
            // The empty code (attendance) has its own colour; any other code uses the second
            // colour.
            holder.libText.setTextColor(abslib.isEmpty() ? Color.parseColor("#13b5bc") : Color.parseColor("#fd6363"));
            // The row's current object is captured, so the chooser edits the very student that is
            // drawn.
            holder.itemView.setOnClickListener(v -> chooseLib(student));
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        class StudentHolder extends RecyclerView.ViewHolder {
            AlleTextView seatText, nameText, libText;

            StudentHolder(View itemView) {
                super(itemView);
                seatText = itemView.findViewById(R.id.seatText);
                nameText = itemView.findViewById(R.id.nameText);
                libText = itemView.findViewById(R.id.libText);
            }
        }
    }
}
