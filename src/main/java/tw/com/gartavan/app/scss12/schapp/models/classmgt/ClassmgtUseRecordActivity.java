/*
 * Shows the classroom use records of one lesson sub id, taken from the intent extra "lsnsub_id".
 * At startup it sends three requests: lesson periods for the account's year and semester, and
 * booking ("scadat") and sign-in log entries from the last 30 days. Each reply is stored in its
 * own array. A booking or sign-log reply triggers mergeSignRecords, which rebuilds the adapter
 * list with bookings first and then log entries tagged pass = true. RecordAdapter chooses a layout
 * from that tag. The lesson array is read only while booking rows are bound, and its reply does
 * not refresh the list on its own.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ClassMgtApi;
import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.CrashHandler;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ClassmgtUseRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * The class name after the last dot, used as the log tag in onSuccess.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AccountData accountData;
    private SchoolApp schoolSession;

    private ProgressDialog loadingDialog;
    private RecyclerView recordList;
    private RecordAdapter adapter;

    /**
     * Read from the intent in readLessonSubId; it stays 0 when the extra is absent, and both
     * record requests send it.
     */
    private int lessonSubId;

    /**
     * All three arrays start empty, so the first reply to arrive merges against empty data instead
     * of null.
     */
    private JSONArray lessonArray = new JSONArray();
    private JSONArray scadatArray = new JSONArray();
    private JSONArray signlogArray = new JSONArray();

    private void readLessonSubId() {
        Intent intent = getIntent();
        // Example: an intent without "lsnsub_id" makes both record requests send 0.
        lessonSubId = intent.getIntExtra("lsnsub_id", 0);
    }

    private void initViews() {
        this.schoolSession = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);

        // The id is read before the loads below, and the adapter is attached with an empty list
        // before any request, so mergeSignRecords always has an adapter to update.
        readLessonSubId();
        findRecordList();
        setupTopBar();
        adapter = new RecordAdapter(this, new ArrayList<>());
        recordList.setLayoutManager(new LinearLayoutManager(this));
        recordList.setAdapter(adapter);
        loadSemesterInfo();
        loadScadatRecords();
        loadSignRecords();
    }

    /**
     * Called after each booking or sign-log reply, it rebuilds the full list from both arrays and
     * hands it to the adapter. Example: 2 bookings and 3 log entries give 5 rows, where positions
     * 0 and 1 use the booking layout and 2 to 4 use the pass layout.
     */
    private void mergeSignRecords() {
        List<JSONObject> mergedList = new ArrayList<>();

        for (int i = 0; i < scadatArray.length(); i++) {
            JSONObject object = scadatArray.optJSONObject(i);
            mergedList.add(object);
        }

        for (int i = 0; i < signlogArray.length(); i++) {
            try {
                JSONObject object = signlogArray.optJSONObject(i);
                // The flag is written into the log objects themselves; getItemViewType reads it,
                // and booking objects without it count as false.
                object.put("pass", true);
                mergedList.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.setRecords(mergedList);
    }

    /*
    pass true: 進出紀錄 -> 姓名、時間
    pass false: 教室使用登記
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> records;
        private final LayoutInflater inflater;

        public RecordAdapter(Context context, List<JSONObject> records) {
            this.inflater = LayoutInflater.from(context);
            this.records = records;
        }

        public void setRecords(List<JSONObject> records) {
            this.records = records;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Type 1 uses the pass-record layout and any other type the booking layout. Both are
            // wrapped in RecordViewHolder, so each holder finds only the views its layout contains
            // and the rest stay null.
            if (viewType == 1) {
                view = inflater.inflate(R.layout.item_classmgt_pass_record, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_classmgt, parent, false);
            }
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binds by view type. Any JSON or substring exception stops binding of that row where
            // it occurs and is only printed, leaving the remaining views as they were.
            JSONObject entry = records.get(position);
            String statusText = "";
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            int viewType = getItemViewType(position);

            try {
                if (viewType == 1) {
                    // pass == true -> 進出紀錄
                    String name = entry.optString("name");
                    String cardNumber = entry.optString("cardnumber");
                    String logTime = entry.optString("logtime");

                    // A blank name falls back to the card number, so anonymous entries still show
                    // an identifier.
                    if(StringUtil.isBlank(name)) {
                        viewHolder.nameText.setText(cardNumber);
                    } else {
                        viewHolder.nameText.setText(name);
                    }
                    viewHolder.timeText.setText(DateTools.formatPattern(logTime, true, "yyyy-MM-dd"));
                } else {
                    String startDate = entry.optString("scadat_date");
                    String endDate = entry.optString("scadat_date_end");
                    String startTime = entry.optString("stime");
                    String endTime = entry.optString("etime");
                    // Optional keys are read with has() checks, so a missing key yields an empty
                    // string instead of an exception.
                    String precategory = entry.has("preclassname") ? entry.getString("preclassname") : "";
                    String creatorName = entry.has("creator") ? entry.getString("creator") : "";
                    String extn = entry.has("schextn") ? entry.getString("schextn") : "";
                    String timeTag = entry.has("con_time") ? DateTools.formatWithPattern(entry.getString("con_time"), false, "8") : "";
                    String title = entry.has("title") ? entry.getString("title") : "";
                    String module = entry.has("con_module") ? entry.getString("con_module") : "";
                    final String mode = entry.optString("mode");
                    String preclassname = "";
                    String participants = getString(R.string.classmgt_none);

                    // The extension, when present, is wrapped with the extension label between 【
                    // and 】; an empty extension leaves a double space in the content line.
                    if (extn.length() > 0) {
                        extn = "【" + getString(R.string.classmgt_ext_phone) + extn + "】";
                    }

                    String content = String.format("%s %s %s", creatorName, extn, timeTag);

                    // Collects the names of every school under every participant, joined by 、.
                    // Example: schools A and B give "A、B"; without any names the text stays at the
                    // classmgt_none string.
                    if (entry.has("participants")) {
                        JSONArray participantList = entry.getJSONArray("participants");

                        if (participantList.length() > 0) {
                            for (int i = 0; i < participantList.length(); i++) {
                                JSONObject participant = participantList.getJSONObject(i);

                                if (participant.has("schs")) {
                                    JSONArray schs = participant.getJSONArray("schs");

                                    for (int k = 0; k < schs.length(); k++) {
                                        JSONObject school = schs.getJSONObject(k);

                                        if (school.has("name")) {
                                            participants = getString(R.string.classmgt_none).equals(participants) ? school.getString("name") : participants.concat("、").concat(school.getString("name"));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String manage_teaname;

                    if (entry.has("manage_teaname")) {
                        manage_teaname = entry.getString("manage_teaname");
                    } else {
                        manage_teaname = getString(R.string.classmgt_no_setting);
                    }

                    // Maps lsnsubchk "0" to pending (blue), "1" to approved (green), and "2"
                    // returned and "3" cancelled (both red); any other value leaves the status
                    // text empty and does not set a color.
                    if (entry.has("lsnsubchk")) {
                        int viewid = -1;
                        String lsnsubchk = entry.getString("lsnsubchk");

                        switch (lsnsubchk) {
                            case "0":
                                viewid = 0;
                                break;

                            case "1":
                                viewid = 1;
                                break;

                            case "2":
                                viewid = 2;
                                break;

                            case "3":
                                viewid = 3;
                                break;
                        }

                        if (viewid == 0) {
                            statusText = "待審核";
                            viewHolder.statusText.setTextColor(Color.parseColor("#5097de"));
                        } else if (viewid == 1) {
                            statusText = "已核准";
                            viewHolder.statusText.setTextColor(Color.parseColor("#1fb28b"));
                        } else if (viewid == 2) {
                            statusText = "已退回";
                            viewHolder.statusText.setTextColor(Color.parseColor("#ff6868"));
                        } else if (viewid == 3) {
                            statusText = "已註銷";
                            viewHolder.statusText.setTextColor(Color.parseColor("#ff6868"));
                        }
                    }

                    if(entry.has("creator")) {
                        creatorName = entry.getString("creator");
                    }

                    // For modes "1" and "2", each lesson stime such as "0810" is turned into
                    // "08:10" and compared with the booking's start time. A match appends a space
                    // and the lesson name, and when several lessons match the last one wins. If
                    // the lesson reply has not arrived yet, nothing is appended.
                    if(mode.equals("1") || mode.equals("2")) {
                        for(int l = 0; l < lessonArray.length(); l++) {
                            String lsnTime = lessonArray.getJSONObject(l).getString("stime");

                            if(lsnTime.substring(0,2).concat(":").concat(lsnTime.substring(2,4)).equals(startTime)) {
                                preclassname = " ".concat(lessonArray.getJSONObject(l).getString("name"));
                            }
                        }
                    }

                    // Date and time strings are joined before formatting, for example a start date
                    // followed by "08:10".
                    viewHolder.startTimeText.setText(DateTools.formatPattern(startDate.concat(startTime), true, "yyyy-MM-dd HH:mm"));
                    viewHolder.endTimeText.setText(DateTools.formatPattern(endDate.concat(endTime), true, "yyyy-MM-dd HH:mm"));
                    viewHolder.preclassNameText.setText(precategory.concat(preclassname));
                    viewHolder.contentText.setText(content);
                    viewHolder.titleText.setText(title);
                    viewHolder.statusText.setText(statusText);
                    // Record rows never show the delete button.
                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 only when pass is true; a missing or false flag gives 2.
            JSONObject object = records.get(position);
            boolean pass = object.optBoolean("pass");
            return pass ? 1 : 2;
        }

        class RecordViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            LinearLayout firstRow, secondRow;
            AlleTextView startTimeText, endTimeText, titleText, preclassNameText, contentText, statusText, nameText, timeText;
            ImageView deleteButton;

            RecordViewHolder(View itemView) {
                super(itemView);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
                firstRow = (LinearLayout) itemView.findViewById(R.id.item_layout1);
                startTimeText = (AlleTextView) itemView.findViewById(R.id.start_time_text);
                endTimeText = (AlleTextView) itemView.findViewById(R.id.end_time_text);
                secondRow = (LinearLayout) itemView.findViewById(R.id.item_layout2);
                titleText = (AlleTextView) itemView.findViewById(R.id.title_text);
                preclassNameText = (AlleTextView) itemView.findViewById(R.id.preclassname_text);
                contentText = (AlleTextView) itemView.findViewById(R.id.content_text);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete_btn);
                statusText = (AlleTextView) itemView.findViewById(R.id.status_text);
                nameText = (AlleTextView) itemView.findViewById(R.id.tv_name);
                timeText = (AlleTextView) itemView.findViewById(R.id.tv_time);
            }
        }
    }

    private void findRecordList() {
        recordList = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void setupTopBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment toolbar = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.classmgt_title_list);

        if (toolbar == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,4));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,4));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Requests bookings from 30 days before the current timestamp up to now, for this lesson sub
     * id and the account's school schema; the reply arrives as "classmgt_scadat".
     */
    private void loadScadatRecords() {
        try {
            JSONObject params = new JSONObject();
            params.put("dbschema", accountData.getSchno());
            params.put("scadat_date", DateTools.addDays(DateTools.currentTimestamp(8), -30));    // 開始時間
            params.put("scadat_date_end", DateTools.currentTimestamp(8));
            params.put("lsnsubid", lessonSubId);

            ClassMgtApi api = new ClassMgtApi(ClassmgtUseRecordActivity.this);
            api.selectScadat(schoolSession.getTargetUrlBase(), params, schoolSession.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Requests the lesson periods for the account's school year, semester and schema; the reply
     * arrives as "lesson" and is used when booking rows are bound.
     */
    protected void loadSemesterInfo() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("seyear", accountData.getSeyear());
            obj.put("sesem", accountData.getSesem());
            obj.put("dbschema", accountData.getSchno());

            ScoreMgtApi api = new ScoreMgtApi(ClassmgtUseRecordActivity.this);
            api.getLesson(schoolSession.getTargetUrlBase(), obj, schoolSession.getAccessToken());
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    protected void loadSignRecords() {
        JSONObject para = new JSONObject();

        try{
            // Asks for sign-log entries 1 through 1000 over the same 30-day window as the
            // bookings; the reply arrives as "signlog".
            para.put("lsnsub_id", lessonSubId);
            para.put("start", 1);
            para.put("end", 1000);
            // 【出入登錄紀錄】開始時間結束時間
            para.put("starttime", DateTools.addDays(DateTools.currentTimestamp(8), -30));
            para.put("endtime", DateTools.currentTimestamp(8));

            ClassMgtApi api = new ClassMgtApi(ClassmgtUseRecordActivity.this);

            api.selectSignlog(schoolSession.getTargetUrlBase(), para, schoolSession.getAccessToken());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject json, String apiName) {
        // Every failed request, whichever API it came from, shows an error dialog.
        loadingDialog.dismiss();
        String message;

        try {
            if (json.has("message")) {
                message = json.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            // Shows only the text after the first colon. Example: "E01:Not found" shows "Not
            // found"; when there is no colon, indexOf gives -1, the index becomes 0 and the whole
            // message is shown.
            int index = message.indexOf(":") + 1;
            String realMessage = message.substring(index);

            new AlertDialog.Builder(ClassmgtUseRecordActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(realMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonarray, String apiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + jsonarray + " extra = " + extra);
        loadingDialog.dismiss();

        // Booking and sign-log replies replace their array and rebuild the merged list. The lesson
        // reply only stores its array, so rows already bound are not updated until they are bound
        // again. Other API names are just logged.
        switch (apiName) {
            case "classmgt_scadat":
                scadatArray = jsonarray;
                mergeSignRecords();
                break;

            case "signlog":
                signlogArray = jsonarray;
                mergeSignRecords();
                break;

            case "lesson":
                lessonArray = jsonarray;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up the RecyclerView.
        setContentView(R.layout.activity_classmgt_use_record);

        // Installs the crash handler as the default for every thread in the process, not only for
        // this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ClassmgtUseRecordActivity.this));
        SchoolApp.getInstance().registerActivity(this);
        initViews();
    }
}
