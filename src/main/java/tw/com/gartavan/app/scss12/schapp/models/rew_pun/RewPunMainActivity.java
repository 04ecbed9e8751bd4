/*
 * Shows one student's reward and penalty records for a chosen school term, with six count tabs
 * that filter the list. onCreate works out the student id, fills the header from local stores,
 * then sends up to three API requests; their answers come back through onSuccess and onFailure,
 * keyed by API name. The detail answer goes to showTotals, which stores the records and calls
 * applyFilter, and applyFilter rebuilds displayItems, the list that the inner RewardAdapter reads
 * directly. The semester list, loaded from the server or from SemesterCache on failure, backs the
 * term picker, and each pick requests the detail again.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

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
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.ScoreMgtApi;
import app.api.SemesterDetailApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.SemesterCache;
import app.data.StudentStore;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.PersonRecord2;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Serves as the ApiCallback for every request it makes, so all answers arrive in onSuccess or
 * onFailure on this instance; as ActionListener, cancel and reset both close the screen.
 */
public class RewPunMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private SchoolApp appSession;
    /**
     * Log tag made from the text after the last dot of the runtime class name, so
     * "x.y.RewPunMainActivity" gives "RewPunMainActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Set once by resolveStudentId before any lookup or request; it stays 0 when a non-parent,
     * non-student role opens the screen without a "stdid" extra.
     */
    private int studentId;
    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    private LinearLayout lgtLayout;
    private LinearLayout mgtLayout;
    private LinearLayout sgtLayout;

    private LinearLayout lbtLayout;
    private LinearLayout mbtLayout;
    private LinearLayout sbtLayout;

    private AlleTextView lgtCountText;
    private AlleTextView lgtTitleText;

    private AlleTextView mgtCountText;
    private AlleTextView mgtTitleText;

    private AlleTextView sgtCountText;
    private AlleTextView sgtTitleText;

    private AlleTextView lbtCountText;
    private AlleTextView lbtTitleText;

    private AlleTextView mbtCountText;
    private AlleTextView mbtTitleText;

    private AlleTextView sbtCountText;
    private AlleTextView sbtTitleText;
    private AlleTextView nameText;
    private AlleTextView clsText;
    private AlleTextView noText;
    private LinearLayout absSemBtn;
    private AlleTextView absSemText;
    private ProgressDialog progressDialog;
    /**
     * Set only while handling the "getConfig" answer, where it decides whether the notice dialog
     * that closes the screen is shown.
     */
    private boolean isMigrated;
    /**
     * Term sent by requestSemesterDetail. It starts as the account's term in loadStudentInfo and
     * changes when the user picks an entry in the term picker.
     */
    private String selectedYear;
    private String selectedSem;
    private AccountData userInfo;
    private StudentInfo student;
    /**
     * semesterList and semesterLabels are built together and in the same order, so the picker's
     * clicked index points at the matching JSON entry.
     */
    private List<JSONObject> semesterList;
    private String[] semesterLabels;

    /**
     * Rows the adapter shows: term header objects mixed with record objects. applyFilter replaces
     * this list on each call, and the adapter reads the field itself rather than keeping its own
     * copy.
     */
    List<JSONObject> displayItems = new ArrayList<>();
    /**
     * Starts as an empty array, so a filter applied before any detail answer arrives produces an
     * empty list and the no-data text.
     */
    private JSONArray records = new JSONArray();
    /**
     * Starts empty so that the first applyFilter("total") from showTotals does not count as
     * choosing the same filter a second time.
     */
    private String currentFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_rew_pun_main);
        appSession = SchoolApp.getInstance();

        // Shown before any request goes out. It is dismissed when the detail answer arrives or
        // when any request fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        userInfo = AccountRepository.getInstance(this).getAccount();

        // The order below matters: the id must exist before the student lookup, views must be
        // bound before loadStudentInfo writes to them, and loadStudentInfo sets
        // selectedYear/selectedSem, which requestSemesterDetail then sends.
        resolveStudentId();

        showRewardFragment();
        bindViews();
        setupClickListeners();
        loadStudentInfo();
        requestSemesterDetail();
        requestStudentSemesters();

        // The school-type config check runs only when the app's package name equals this exact
        // string.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            requestSemesterConfig();
        }
    }

    private void resolveStudentId() {
        // Parents view their linked student and students view themselves. Integer.parseInt throws
        // NumberFormatException if the stored id is not numeric.
        if (userInfo.getRole().equals("par")) {
            studentId = Integer.parseInt(userInfo.getParStdid());
        } else if (userInfo.getRole().equals("std")) {
            studentId = Integer.parseInt(userInfo.getUserid());
        } else {
            // Every other role depends on the caller passing "stdid" in the intent; when it is
            // absent the value is 0.
            studentId = getIntent().getIntExtra("stdid", 0);
        }
    }

    private void loadStudentInfo() {
        student = StudentStore.getInstance(this).findById(studentId);
        // When the student is not in the local store, a dialog offers only a confirm button, which
        // finishes the activity; the header fields and the selected term are left unset.
        if (student == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            return;
        }
        // Example: a stdNo of "12" is shown as "12號".
        String no = String.format("%s號", student.getStdNo());
        BaseClassInfo clsInfo = CourseCache.getInstance(this)
                .findByName(student.getGrade().concat(student.getClassNo()));
        if (clsInfo != null) {
            clsText.setText(clsInfo.getClassName());
        }
        noText.setText(no);
        nameText.setText(student.getName());
        // The default term comes from the logged-in account, not from the student record.
        selectedYear = userInfo.getSeyear();
        selectedSem = userInfo.getSesem();
        String semText = String.format("%s學年 第%s學期", selectedYear, selectedSem);
        absSemText.setText(semText);
    }

    /**
     * Asks for the terms this student has records in. The answer arrives as "getStdSem" and fills
     * the picker; a failure falls back to loadSemesterLabels.
     */
    protected void requestStudentSemesters() {
        JSONObject para = new JSONObject();
        try {
            para.put("stdid", studentId);
            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getStdSem(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the account's term, not the selected one, together with a fixed "basyear" value of
     * "1". The answer arrives as "getConfig".
     */
    protected void requestSemesterConfig() {
        JSONObject para = new JSONObject();
        try {
            para.put("basyear", "1");
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());
            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getConfig(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each server entry into semesterList as it is and builds a matching label. A missing
     * "seyear" or "sesem" gives an empty string through optString instead of throwing.
     */
    private void loadSemestersFromJson(JSONArray arr) throws JSONException {
        semesterList = new ArrayList<>();
        semesterLabels = new String[arr.length()];

        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            semesterList.add(item);

            String label = String.format("%s學年度 第%s學期", item.optString("seyear"),
                                         item.optString("sesem"));
            semesterLabels[i] = label;
        }
    }

    // Fallback when the semester list request fails: build it from the local cache
    private void loadSemesterLabels() {
        // Reads cached entries for the student's grade up to the account's term and turns each one
        // into a JSON object with the same "seyear"/"sesem" keys, so the picker's click handler
        // treats both sources the same way.
        List<PersonRecord2> absSems = SemesterCache.getInstance(this)
                .findRange(student.getGrade(), userInfo.getSeyear(),
                           userInfo.getSesem());

        semesterList = new ArrayList<>();
        semesterLabels = new String[absSems.size()];

        AppLog.log(simpleName, "absSems = " + absSems);
        for (int i = 0; i < absSems.size(); i++) {
            PersonRecord2 sem = absSems.get(i);
            JSONObject item = new JSONObject();
            try {
                item.put("seyear", sem.getSeyear());
                item.put("sesem", sem.getSesem());
                semesterList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String label = String.format("%s學年度 第%s學期", sem.getSeyear(), sem.getSesem());
            semesterLabels[i] = label;
        }
    }

    /**
     * Public so it can be called again when the picker changes term. Only role "sch" adds "stdid";
     * parents and students send only the term. The answer is handled under "getSemesterStdDetail".
     */
    public void requestSemesterDetail() {
        JSONObject para = new JSONObject();
        try {
            if (userInfo.getRole().equals("sch")) {
                para.put("stdid", studentId);
            }
            para.put("seyear", selectedYear);
            para.put("sesem", selectedSem);
            SemesterDetailApi api = new SemesterDetailApi(this);
            api.fetchSemesterStdDetailAltPath(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has to run before loadStudentInfo, showTotals and setupClickListeners, since all of them use
     * these fields.
     */
    private void bindViews() {
        recyclerView = findViewById(R.id.listRecycle);
        noDataText = findViewById(R.id.noData);
        lgtLayout = findViewById(R.id.lgtLayout);
        mgtLayout = findViewById(R.id.mgtLayout);
        sgtLayout = findViewById(R.id.sgtLayout);
        lbtLayout = findViewById(R.id.lbtLayout);
        mbtLayout = findViewById(R.id.mbtLayout);
        sbtLayout = findViewById(R.id.sbtLayout);
        lgtCountText = findViewById(R.id.lgtCountText);
        lgtTitleText = findViewById(R.id.lgtTitleText);
        mgtCountText = findViewById(R.id.mgtCountText);
        mgtTitleText = findViewById(R.id.mgtTitleText);
        sgtCountText = findViewById(R.id.sgtCountText);
        sgtTitleText = findViewById(R.id.sgtTitleText);
        lbtCountText = findViewById(R.id.lbtCountText);
        lbtTitleText = findViewById(R.id.lbtTitleText);
        mbtCountText = findViewById(R.id.mbtCountText);
        mbtTitleText = findViewById(R.id.mbtTitleText);
        sbtCountText = findViewById(R.id.sbtCountText);
        sbtTitleText = findViewById(R.id.sbtTitleText);
        nameText = findViewById(R.id.nameText);
        clsText = findViewById(R.id.clsText);
        noText = findViewById(R.id.noText);
        absSemBtn = findViewById(R.id.absSemBtn);
        absSemText = findViewById(R.id.absSemText);
    }

    /**
     * Keeps the record array for later filtering and fills the six counters from the summary
     * object. A missing key counts as 0, while a key present with a non-numeric value makes getInt
     * throw, and onSuccess catches that.
     */
    private void showTotals(JSONArray arr, JSONObject obj) throws JSONException {
        records = arr;
        int totalLGT = obj.has("lgt") ? obj.getInt("lgt") : 0;
        int totalMGT = obj.has("mgt") ? obj.getInt("mgt") : 0;
        int totalSGT = obj.has("sgt") ? obj.getInt("sgt") : 0;
        int totalLBT = obj.has("lbt") ? obj.getInt("lbt") : 0;
        int totalMBT = obj.has("mbt") ? obj.getInt("mbt") : 0;
        int totalSBT = obj.has("sbt") ? obj.getInt("sbt") : 0;
        lgtCountText.setText(String.valueOf(totalLGT));
        mgtCountText.setText(String.valueOf(totalMGT));
        sgtCountText.setText(String.valueOf(totalSGT));
        lbtCountText.setText(String.valueOf(totalLBT));
        mbtCountText.setText(String.valueOf(totalMBT));
        sbtCountText.setText(String.valueOf(totalSBT));

        // Rebuilds the list unfiltered after each new detail answer. When currentFilter is already
        // "total", the toggle check in applyFilter only resets the tab colours.
        applyFilter("total");
    }

    /**
     * Puts all six tabs back to their unselected look: the "gt" tabs in one text colour and the
     * "bt" tabs in another, all on the same white background. The click listeners call this before
     * highlighting one tab.
     */
    private void resetTabColors() {
        lgtLayout.setBackgroundResource(R.drawable.pub_contentview_white2);
        mgtLayout.setBackgroundResource(R.drawable.pub_contentview_white2);
        sgtLayout.setBackgroundResource(R.drawable.pub_contentview_white2);

        lbtLayout.setBackgroundResource(R.drawable.pub_contentview_white2);
        mbtLayout.setBackgroundResource(R.drawable.pub_contentview_white2);
        sbtLayout.setBackgroundResource(R.drawable.pub_contentview_white2);

        lgtTitleText.setTextColor(Color.parseColor("#465A96"));
        lgtCountText.setTextColor(Color.parseColor("#465A96"));

        mgtTitleText.setTextColor(Color.parseColor("#465A96"));
        mgtCountText.setTextColor(Color.parseColor("#465A96"));

        sgtTitleText.setTextColor(Color.parseColor("#465A96"));
        sgtCountText.setTextColor(Color.parseColor("#465A96"));

        lbtTitleText.setTextColor(Color.parseColor("#C0416B"));
        lbtCountText.setTextColor(Color.parseColor("#C0416B"));

        mbtTitleText.setTextColor(Color.parseColor("#C0416B"));
        mbtCountText.setTextColor(Color.parseColor("#C0416B"));

        sbtTitleText.setTextColor(Color.parseColor("#C0416B"));
        sbtCountText.setTextColor(Color.parseColor("#C0416B"));
    }

    /**
     * Rebuilds displayItems from records for one of "total", "lgt", "mgt", "sgt", "lbt", "mbt" or
     * "sbt", inserts term headers, and attaches a fresh adapter.
     */
    private void applyFilter(String flag) {
        // Selecting the active filter again switches back to showing everything
        if (currentFilter.equals(flag)) {
            // The click listener has just highlighted this tab, so this undoes that highlight
            // while the list goes back to "total".
            resetTabColors();
            flag = "total";
        }
        currentFilter = flag;

        // A new list instead of clearing the old one. The previous adapter is replaced below, so
        // nothing else still points at the old list.
        displayItems = new ArrayList<>();
        String lastSeyear = "";
        String lastSesem = "";

        try {
            for (int i = 0; i < records.length(); ++i) {
                JSONObject item = records.getJSONObject(i);
                String seyear = item.has("seyear") ? item.getString("seyear") : "";
                String sesem = item.has("sesem") ? item.getString("sesem") : "";

                // A record passes a tab filter only if its "m_lib" fits the tab's "gt"/"bt" suffix
                // and its mark for the tab's first letter is at least 1.
                if (!flag.equals("total")) {
                    String mLib = item.has("m_lib") ? item.getString("m_lib") : "";

                    // Example: with flag "mbt", a record with m_lib "0" is skipped here. With
                    // m_lib "1" it goes on to the mark checks.
                    if (mLib.equals("0") && flag.contains("bt")) continue;
                    if (mLib.equals("1") && flag.contains("gt")) continue;

                    int lMark = item.has("l_mark") ? item.getInt("l_mark") : 0;
                    int mMark = item.has("m_mark") ? item.getInt("m_mark") : 0;
                    int sMark = item.has("s_mark") ? item.getInt("s_mark") : 0;

                    // Example, continued: with flag "mbt" and m_lib "1", m_mark 0 is skipped and
                    // m_mark 2 is kept. A missing mark counts as 0 and is always skipped.
                    if (flag.startsWith("l") && lMark < 1) continue;
                    if (flag.startsWith("m") && mMark < 1) continue;
                    if (flag.startsWith("s") && sMark < 1) continue;
                }

                // A header row is added when either seyear or sesem differs from the previous
                // record's. The code assumes records arrive grouped by term.
                if (!seyear.equals(lastSeyear) || !sesem.equals(lastSesem)) {
                    // Example: records in terms (110,1), (110,1), (110,2) give five rows: header,
                    // item, item, header, item. Records from one term that are not next to each
                    // other get a second header.
                    JSONObject header = new JSONObject();
                    header.put("seyear", seyear);
                    header.put("sesem", sesem);
                    header.put("isHeader", true);
                    displayItems.add(header);

                    lastSeyear = seyear;
                    lastSesem = sesem;
                }

                // This writes into the same object held in records, so the adapter's
                // getItemViewType can read "isHeader" from every row.
                item.put("isHeader", false);
                displayItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new layout manager and adapter are set on every call, so the RecyclerView always binds
        // the displayItems list that was just built.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        RewardAdapter adapter = new RewardAdapter(this);
        recyclerView.setAdapter(adapter);

        // Toggles the no-data text only; the RecyclerView stays visible, even when it is empty.
        if (displayItems.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of the six tabs resets all tab colours, highlights itself (blue for "gt", red for "bt")
     * and applies its own flag. Clicking a selected tab again returns to "total" through the
     * toggle in applyFilter.
     */
    private void setupClickListeners() {
        lgtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabColors();
                lgtLayout.setBackgroundResource(R.drawable.pub_contentview_blue);
                lgtTitleText.setTextColor(Color.WHITE);
                lgtCountText.setTextColor(Color.WHITE);
                applyFilter("lgt");
            }
        });

        mgtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabColors();
                mgtLayout.setBackgroundResource(R.drawable.pub_contentview_blue);
                mgtTitleText.setTextColor(Color.WHITE);
                mgtCountText.setTextColor(Color.WHITE);
                applyFilter("mgt");
            }
        });

        sgtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabColors();
                sgtLayout.setBackgroundResource(R.drawable.pub_contentview_blue);
                sgtTitleText.setTextColor(Color.WHITE);
                sgtCountText.setTextColor(Color.WHITE);
                applyFilter("sgt");
            }
        });

        lbtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabColors();
                lbtLayout.setBackgroundResource(R.drawable.pub_contentview_red);
                lbtTitleText.setTextColor(Color.WHITE);
                lbtCountText.setTextColor(Color.WHITE);
                applyFilter("lbt");
            }
        });

        mbtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabColors();
                mbtLayout.setBackgroundResource(R.drawable.pub_contentview_red);
                mbtTitleText.setTextColor(Color.WHITE);
                mbtCountText.setTextColor(Color.WHITE);
                applyFilter("mbt");
            }
        });

        sbtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabColors();
                sbtLayout.setBackgroundResource(R.drawable.pub_contentview_red);
                sbtTitleText.setTextColor(Color.WHITE);
                sbtCountText.setTextColor(Color.WHITE);
                applyFilter("sbt");
            }
        });

        absSemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RewPunMainActivity.this);
                builder.setTitle("請選擇學年期");

                // The -1 means no row starts checked. The labels come from semesterLabels, which
                // is filled only after the "getStdSem" answer or its fallback.
                builder.setSingleChoiceItems(semesterLabels, -1, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // which is the clicked row, and it indexes semesterList because both
                        // arrays were built in the same order.
                        JSONObject item = semesterList.get(which);
                        selectedYear = item.optString("seyear");
                        selectedSem = item.optString("sesem");
                        // This label says "學年", while the picker rows use "學年度"; the header keeps
                        // the same format that loadStudentInfo uses.
                        String label = String.format("%s學年 第%s學期", selectedYear, selectedSem);
                        absSemText.setText(label);
                        // Fetches the new term's records. The answer's call to showTotals then
                        // replaces the counters and the list.
                        requestSemesterDetail();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Installs the toolbar fragment titled "學生獎懲" in modeltopLayout.
     */
    private void showRewardFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment toolbar = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // If a fragment is already in the container, for example after the activity is recreated,
        // it is replaced rather than added, so two toolbars never sit on top of each other.
        if (toolbar == null) {
            toolbar = ToolbarFragment.newInstance("學生獎懲", 1);
            transaction.add(R.id.modeltopLayout, toolbar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生獎懲", 1));
            transaction.commit();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Both the toolbar's cancel and onReset2 end up here, so each of them closes this screen.
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + para);
        try {
            progressDialog.dismiss();

            if (apiName.equals("getStdSem")) {
                loadSemesterLabels();
                return;
            }

            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E1:Token expired" becomes "Token expired".
            // With no colon, indexOf gives -1, so the substring starts at 0 and the whole message
            // is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray arr, String apiName, JSONObject para) {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + arr);
        try {
            switch (apiName) {
            case "getSemesterStdDetail":
                showTotals(arr, para);
                // The progress dialog is dismissed only after the list has been built. A throw
                // inside showTotals jumps to the catch and leaves it showing.
                progressDialog.dismiss();
                break;
            case "getStdSem":
                // Replaces any earlier picker data with the server's list.
                loadSemestersFromJson(arr);
                break;
            case "getConfig":
                // A missing "basyear" gives an empty array, so the loop does nothing and
                // isMigrated stays false.
                JSONArray basyear = para.has("basyear") ? para.optJSONArray("basyear") : new JSONArray();

                // Students of a school year configured with school type 4 must use the other system
                isMigrated = false;
                for (int i = 0; i < basyear.length(); ++i) {
                    JSONObject baseyear = basyear.optJSONObject(i);
                    // The student is looked up again for each entry; if the student is not in the
                    // local store, no entry can set isMigrated.
                    StudentInfo stdInfo = StudentStore.getInstance(this).findById(studentId);

                    if (stdInfo != null) {
                        if (baseyear.optString("year").equals(stdInfo.getGrade())) {
                            // An entry counts only when its "year" equals the student's grade
                            // string and its "schtype" is exactly "4".
                            if (baseyear.optString("schtype").equals("4")) {
                                isMigrated = true;
                            }
                        }
                    }
                }

                if (isMigrated) {
                    // Cannot be cancelled, so the only way out is confirm, which calls onCancel
                    // and finishes the activity.
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(
                                    "自111學年度起，本頁查詢功能移至高中職系統查詢，請學生/家長點圖示H功能(高中職校務)進行查詢。")
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            }).show();
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows displayItems from the enclosing activity as two kinds of row: term headers (view type
     * 1) and record rows (view type 0).
     */
    class RewardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;

        public RewardAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject item = displayItems.get(position);
                // A row without a boolean "isHeader" makes getBoolean throw, and the row is then
                // treated as a record row through the fallback below.
                return item.getBoolean("isHeader") ? 1 : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is worked out again from the same row, so the cast below matches the holder
            // that onCreateViewHolder built for this type.
            int viewType = getItemViewType(position);
            JSONObject record = displayItems.get(position);

            // Header rows show the year and the term in two text views on a fixed blue background.
            if (viewType == 1) {
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                try {
                    String seyear = record.has("seyear") ? record.getString("seyear") : "";
                    String sesem = record.has("sesem") ? record.getString("sesem") : "";
                    String yearText = String.format("%s 學年度", seyear);
                    String semText = String.format("第 %s 學期", sesem);

                    groupViewHolder.dateText.setText(yearText);
                    groupViewHolder.weekText.setText(semText);
                    groupViewHolder.headerLayout.setBackgroundColor(Color.parseColor("#78B4FA"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ChildViewHolder childViewHolder = (ChildViewHolder) holder;
                try {
                    String actType = record.has("m_lib") ? record.getString("m_lib") : "";
                    String typeText = record.has("m_lib_name") ? record.getString("m_lib_name") : "";
                    String reasons = record.has("m_reson") ? record.getString("m_reson") : "";
                    String daySlot = record.has("m_day_tw") ? record.getString("m_day_tw") : "";
                    int lMark = record.has("l_mark") ? record.getInt("l_mark") : 0;
                    int mMark = record.has("m_mark") ? record.getInt("m_mark") : 0;
                    int sMark = record.has("s_mark") ? record.getInt("s_mark") : 0;
                    String remark = record.optString("remark"), remarkName = record.optString("remark_name");
                    String countText = "";

                    childViewHolder.libIcon.setText(typeText);
                    childViewHolder.titleText.setText(reasons);
                    childViewHolder.dateText.setText(daySlot);

                    // m_lib "0" gets the blue icon and the first set of unit words; any other
                    // value, including a missing one, gets the red icon and the second set.
                    if (actType.equals("0")) {
                        childViewHolder.libIcon.setBackgroundResource(R.drawable.icon_circle_deep_blue);

                        // The text is built by appending. Example: marks 1, 2, 0 give "1 大功 2 小功".
                        // When l_mark is 0 and m_mark is 2, the text starts with a space: " 2 小功".
                        if (lMark > 0) countText = String.format("%d 大功", lMark);
                        if (mMark > 0) countText = String.format("%s %d 小功", countText, mMark);
                        if (sMark > 0) countText = String.format("%s %d 嘉獎", countText, sMark);
                    } else {
                        childViewHolder.libIcon.setBackgroundResource(R.drawable.icon_circle_red);

                        if (lMark > 0) countText = String.format("%d 大過", lMark);
                        if (mMark > 0) countText = String.format("%s %d 小過", countText, mMark);
                        if (sMark > 0) countText = String.format("%s %d 警告", countText, sMark);
                    }
                    // Only remark "1" adds "(remark_name)" and the orange colour. Example: "1 大過"
                    // with remark name X becomes "1 大過(X)".
                    if (remark.equals("1")) {
                        countText = String.format("%s(%s)", countText, remarkName);
                        childViewHolder.countText.setTextColor(Color.parseColor("#FF8000"));
                    } else {
                        // The colour is set on every bind, so a recycled view that showed an
                        // orange remark row does not carry that colour into another row.
                        childViewHolder.countText.setTextColor(Color.parseColor("#424242"));
                    }
                    childViewHolder.countText.setText(countText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(
                        R.layout.models_rew_pun_main_group_item, parent, false);
                return new GroupViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.models_rew_pun_main_child_item, parent, false);
                return new ChildViewHolder(view);
            }
        }

        /**
         * Holds the header row's background layout and its year and term text views.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {
            LinearLayout headerLayout;
            AlleTextView dateText, weekText;

            GroupViewHolder(View itemView) {
                super(itemView);

                headerLayout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                weekText = itemView.findViewById(R.id.weekText);
            }
        }

        /**
         * Holds the record row's type badge, reason, date and mark-count text views.
         */
        class ChildViewHolder extends RecyclerView.ViewHolder {
            AlleTextView libIcon;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView countText;

            ChildViewHolder(View itemView) {
                super(itemView);

                libIcon = itemView.findViewById(R.id.libIcon);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                countText = itemView.findViewById(R.id.countText);
            }
        }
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
