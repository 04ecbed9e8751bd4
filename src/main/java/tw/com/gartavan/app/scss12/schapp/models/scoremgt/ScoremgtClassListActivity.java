/*
 * Shows a score-lookup screen that lists either a grid of classes or the students of one class,
 * and opens per-class or per-student score screens on tap. initData picks the path. For one
 * package name it first requests year options through AbsentApi, and onSuccess routes the
 * "getoption" reply to applyOptions. Otherwise it goes straight to the class grid (auth "4" on
 * either score module) or to the class teacher's own students. The mode field ("cls" or "std") is
 * shared by refreshList, the adapter and onCancel, so each builder sets it before calling
 * refreshList.
 */
package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

import app.api.AbsentApi;
import app.api.ScoreMgtApi2;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.AppPushConfig;
import app.model.StudentInfo;
import app.model.BaseClassInfo;
import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class ScoremgtClassListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Everything after the last dot of the fully qualified class name, used as the log tag.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AccountData userInfo;
    /**
     * The adapter reads only this list. refreshList points it at yearList, classList or
     * studentList by assigning the reference, so it is the same list object, not a copy.
     */
    private List<JSONObject> displayList;
    /**
     * Stays "" until buildClassList sets "cls" or loadStudents sets "std". With "", refreshList
     * matches no case and the adapter treats every row as a student.
     */
    private String mode = "";

    private final List<JSONObject> yearList = new ArrayList<>();
    /**
     * Holds one object per class (year, classid, title) plus empty objects that pad rows. It is
     * rebuilt as a new list on each buildClassList call.
     */
    private List<JSONObject> classList = new ArrayList<>();
    /**
     * Holds one object per student (stdid, title). It is replaced on every loadStudents call.
     */
    private List<JSONObject> studentList = new ArrayList<>();

    private LayoutInflater inflater;
    private ToolbarFragment topFragment;
    private SchoolApp appSession;
    private RecyclerView recyclerView;
    private ListAdapter adapter;

    private LinearLayout statLayout;
    private AlleTextView hintText;
    AlleTextView scoreText;
    private ImageView scoreImage;
    /**
     * Set by loadStudents. The "sesemstat" reply is matched against its first character (year) and
     * against the full id (class).
     */
    private String currentClassId;
    /**
     * Computed in buildClassList and never below 1. Both the row padding and the GridLayoutManager
     * use it.
     */
    private int columnCount;
    /**
     * Either option may be null when the module is absent, and every auth check tests for null
     * first. Auth "4" on either one gives the class grid and two-level back navigation.
     */
    private AppPushConfig scoremgtOption;
    private AppPushConfig webScoremgtOption;
    /**
     * Maps a year key to whether that year's schtype was "4". applyOptions fills it, and
     * buildClassList drops classes of years mapped to true.
     */
    private final HashMap<String, Boolean> yearFlags = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = SchoolApp.getInstance();
        // setContentView must come before initData, because bindViews looks up views in this
        // layout.
        appSession.registerActivity(this);
        setContentView(R.layout.models_scoremgt_class_list);
        initData();
    }

    private void initData() {
        // The account is read later by refreshList, sendStat and the adapter, so it must be loaded
        // before any list is built.
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);

        displayList = new ArrayList<>();

        // The adapter is created before bindViews so setAdapter receives a real adapter.
        // displayList is created first so getItemCount already has a list to count.
        adapter = new ListAdapter(this);

        setTopTitle("成績查詢");
        bindViews();
        initExtras();
        scoremgtOption = ModuleAuthStore.getInstance(ScoremgtClassListActivity.this).findByModule("scoremgt");
        webScoremgtOption = ModuleAuthStore.getInstance(ScoremgtClassListActivity.this).findByModule("web-scoremgt");
        // For one package the choice is deferred until the option reply, and applyOptions then
        // repeats the same three-way choice. Since && binds tighter than ||, the second condition
        // reads (scoremgt non-null and auth "4") or (web-scoremgt non-null and auth "4").
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            sendBaseYearStat();
        } else if (scoremgtOption != null && scoremgtOption.getAuth().equals("4") || webScoremgtOption != null && webScoremgtOption.getAuth().equals("4")) {
            buildClassList();
        } else if (AccountRepository.getInstance(ScoremgtClassListActivity.this).isClassTeacher()) {
            BaseClassInfo classInfo = AccountRepository.getInstance(ScoremgtClassListActivity.this).getClassInfo(this);
            // Without class info nothing is loaded and the list stays empty.
            if (classInfo != null) {
                loadStudents(classInfo.getClassId());
            }
        } else {
            // The dialog is not cancelable, so confirming it, which finishes the screen, is the
            // only way out.
            new AlertDialog.Builder(ScoremgtClassListActivity.this).setTitle(R.string.notice).setCancelable(false).setMessage("本功能開放對象：成績管理之管理權、班級導師、家長、學生，謝謝").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }

    private void buildClassList() {
        // Set first because refreshList and the adapter switch on mode.
        mode = "cls";
        // The cache order decides grouping. Padding happens only when the year differs from the
        // previous item, so a year that appears in two separate runs starts a fresh row each time.
        List<BaseClassInfo> cache = CourseCache.getInstance(this).getAll();

        classList = new ArrayList<>();
        // Inflated without a parent, only to measure the width of one cell.
        View view = LayoutInflater.from(this).inflate(R.layout.models_std_basic_list_item, null, false);
        AlleTextView tvStatus = view.findViewById(R.id.nameText);
        tvStatus.setText(" 一年一班 ");

        // The column count is the value from getScreenWidth() divided by the measured width of
        // a sample cell holding " 一年一班 ". The same count sizes the GridLayoutManager in
        // refreshList, so the padding below lines up with the grid's rows.
        columnCount = Math.max(1, appSession.getScreenWidth() / DensityUtil.measureWidth(this, view));
        AppLog.d(logTag, "Width() = " + appSession.getScreenWidth());
        AppLog.d(logTag, "Width() = " + DensityUtil.measureWidth(this, view));

        // Starts as "", so the first item always counts as a year change. Its padding loop adds
        // nothing, because 0 % columnCount is 0.
        String tmpYear = "";
        for (int i = 0; i < cache.size(); i++) {
            try {
                BaseClassInfo newItem = cache.get(i);
                String curYear = newItem.getYear();
                if (!curYear.equals(tmpYear)) {
                    // pad the grid so each year starts on a new row
                    while (classList.size() % columnCount != 0) {
                        classList.add(new JSONObject());
                    }
                    tmpYear = curYear;
                }
                // Padding runs before this check, so a year whose classes are all skipped adds no
                // cells, only the alignment already reached.
                boolean skip = yearFlags.containsKey(curYear)
                        && yearFlags.get(curYear) != null
                        && yearFlags.get(curYear);
                if (!skip) {
                    JSONObject item = new JSONObject();
                    item.put("year", curYear);
                    item.put("classid", newItem.getClassId());
                    item.put("title", newItem.getClassName());
                    classList.add(item);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }
        refreshList();
    }

    private void bindViews() {
        statLayout = findViewById(R.id.linear_score);
        scoreText = findViewById(R.id.tv_score);
        scoreImage = findViewById(R.id.img_score);
        recyclerView = findViewById(R.id.listRecycle);
        hintText = findViewById(R.id.hintText);
        // Only the adapter is attached here. refreshList sets the layout manager once a mode is
        // known.
        recyclerView.setAdapter(adapter);

    }

    private void refreshList() {
        // "year" swaps only the list and keeps whatever layout manager is current. "cls" uses a
        // grid of columnCount columns, and "std" uses a single column.
        switch (mode) {
            case "year":
                displayList = yearList;
                break;
            case "cls":
                displayList = classList;
                GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
                recyclerView.setLayoutManager(layoutManager);
                break;
            case "std":
                displayList = studentList;
                layoutManager = new GridLayoutManager(this, 1);
                recyclerView.setLayoutManager(layoutManager);
                break;
        }
        AppLog.d(logTag, "list = " + displayList);
        // A full refresh is needed because displayList may now be a different list object.
        adapter.notifyDataSetChanged();

        // Only these accounts get the statistics panel. It is hidden first and shown again only by
        // onSuccess when the reply is non-empty. "cls" asks for school-wide statistics and "std"
        // for the current class. For every other account the panel's visibility is left as is.
        if (getPackageName().equals("tw.com.ischool.ntpc") || userInfo.getSchno().equals("319998") || userInfo.getSchno().startsWith("04")) {
            statLayout.setVisibility(View.GONE);
            switch (mode) {
                case "cls":
                    sendStat("schstat");
                    break;
                case "std":

                    sendStat("sesemstat");
                    break;
            }

        }
    }

    private void initExtras() {

    }

    private void loadStudents(String classId) {
        mode = "std";
        currentClassId = classId;

        // classId must have at least three characters, or substring throws. Example: "105" gives
        // year "1" and class number "05".
        String yearNo = classId.substring(0, 1);
        String classNo = classId.substring(1, 3);

        // The store result is filtered again, keeping only students whose grade plus class number
        // equals classId exactly (for example "1" + "05" = "105").
        List<StudentInfo> studentArray = StudentStore.getInstance(this).listByNames(yearNo, classNo);

        studentList = new ArrayList<>();
        for (int i = 0; i < studentArray.size(); i++) {
            StudentInfo studentInfo = studentArray.get(i);
            if (classId.equals(studentInfo.getGrade().concat(studentInfo.getClassNo()))) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("stdid", studentInfo.getStdId());
                    // The title is the seat number with the 號 suffix, then the name.
                    item.put("title", String.format("%s號 %s", studentInfo.getSeatNo(), studentInfo.getName()));
                    studentList.add(item);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        refreshList();
    }


    private void setTopTitle(String titleName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Adds the toolbar the first time and replaces it afterwards, so repeated calls never
        // stack two toolbars in the container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            topFragment = ToolbarFragment.newInstance(titleName, 1);
            fragmentTransaction.add(R.id.modeltopLayout, topFragment);
            fragmentTransaction.commit();
        } else {
            topFragment = ToolbarFragment.newInstance(titleName, 1);
            fragmentTransaction.replace(R.id.modeltopLayout, topFragment);
            fragmentTransaction.commit();
        }
    }


    private void applyOptions(JSONObject opts) {
        // With no "basyear" key the array is empty. No year is flagged, so no hint or warning
        // appears and the normal selection below runs.
        JSONArray basArray = opts.has("basyear") ? opts.optJSONArray("basyear") : new JSONArray();
        for (int i = 0; i < basArray.length(); i++) {
            JSONObject yearObj = basArray.optJSONObject(i);
            // A year is flagged when its schtype is "4". A later entry for the same year
            // overwrites an earlier one.
            yearFlags.put(yearObj.optString("year"), yearObj.optString("schtype").equals("4"));
        }

        boolean needWarn = false;

        // The hint shows whenever any year is flagged. A warning dialog that closes the screen
        // appears when the account's school type is "4", or when a isClassTeacher() account's own year,
        // the first character of getProClassid(), is flagged.
        if (yearFlags.containsValue(true)) {
            if (!userInfo.getSchoolType().equals("4")) {
                if (AccountRepository.getInstance(ScoremgtClassListActivity.this).isClassTeacher()) {
                    // The class teacher's own year is the first character of getProClassid(),
                    // matching the year keys.
                    String year = userInfo.getProClassid().substring(0, 1);
                    // containsKey is checked first, so get is not null when it is unboxed here.
                    if (yearFlags.containsKey(year) && yearFlags.get(year)) {

                        needWarn = true;
                    }
                }
            } else {
                needWarn = true;
            }
            // The hint appears whenever any year is flagged, even when no warning follows.
            hintText.setVisibility(View.VISIBLE);
        }

        if (needWarn) {
            new AlertDialog.Builder(ScoremgtClassListActivity.this).setTitle(R.string.notice).setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請老師至WEB校務H功能(高中職校務)進行查詢。").setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
            // After the warning nothing is listed. Confirming the dialog closes the screen.
            return;
        }

        // The same three-way choice as in initData. Here it runs only after the options have been
        // applied and no warning was raised.
        if (scoremgtOption != null && scoremgtOption.getAuth().equals("4") || webScoremgtOption != null && webScoremgtOption.getAuth().equals("4")) {
            buildClassList();
        } else if (AccountRepository.getInstance(ScoremgtClassListActivity.this).isClassTeacher()) {
            BaseClassInfo classInfo = AccountRepository.getInstance(ScoremgtClassListActivity.this).getClassInfo(this);
            if (classInfo != null) {
                loadStudents(classInfo.getClassId());
            }
        } else {
            new AlertDialog.Builder(ScoremgtClassListActivity.this).setTitle(R.string.notice).setCancelable(false).setMessage("本功能開放對象：成績管理之管理權、班級導師、家長、學生，謝謝").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }

    @Override
    public void onCancel() {
        // With auth "4", back from the student list returns to the existing class grid without
        // rebuilding it, back from the grid closes the screen, and any other mode does nothing.
        // Without that auth, back always closes. The back key and onReset2 both land here.
        if (scoremgtOption != null && scoremgtOption.getAuth().equals("4") || webScoremgtOption != null && webScoremgtOption.getAuth().equals("4")) {
            if (mode.equals("cls")) {
                finish();
            } else if (mode.equals("std")) {
                mode = "cls";
                refreshList();
            }
        } else {
            finish();
        }

    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
        // A reset is handled the same way as back.
        onCancel();
    }

    @Override
    public void onFailure(JSONObject errObj, String dtype) {
        try {
            // Without a "message" key a generic string resource is used.
            String message = errObj.has("message") ? errObj.getString("message") : getString(R.string.unkoown_error);

            // Keeps the text after the first colon. Example: "E01:Timeout" becomes "Timeout". With
            // no colon, indexOf gives -1, so substring(0) keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);


            new AlertDialog.Builder(ScoremgtClassListActivity.this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();

        } catch (Exception ex) {
            // Any exception while building the dialog is printed and no dialog is shown.
            ex.printStackTrace();
        }
    }

    protected void sendStat(String dtype) {
        try {
            JSONObject targeSesem = new JSONObject();
            targeSesem.put("seyear", userInfo.getSeyear());
            targeSesem.put("sesem", userInfo.getSesem());
            // "value" joins the two parts. Example: seyear "12" and sesem "2" give "122".
            targeSesem.put("value", String.format("%s%s", userInfo.getSeyear(), userInfo.getSesem()));

            JSONObject paraObj = new JSONObject();
            paraObj.put("type", dtype);
            paraObj.put("targe_sesem", targeSesem);

            ScoreMgtApi2 scoreApi = new ScoreMgtApi2(this);
            // dtype is passed both as the request type and as the key for the reply, so onSuccess
            // can route on it.
            scoreApi.fetchOnlinePaper(dtype, appSession.getTargetUrlBase(), paraObj, appSession.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void sendBaseYearStat() {
        try {
            JSONObject sendObj = new JSONObject();
            // If this request fails, onFailure only shows an error, so no list is built and the
            // screen stays empty.
            sendObj.put("basyear", "1");
            sendObj.put("seyear", userInfo.getSeyear());
            sendObj.put("sesem", userInfo.getSesem());

            AbsentApi api = new AbsentApi(this);
            api.getOption(SchoolApp.getInstance().getTargetUrlBase(), sendObj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray json, String dtype, JSONObject resultObj) {
        AppLog.d(logTag, "ApiName = " + dtype + " para = " + json);
        // "sesemstat" fills the panel for one class, "schstat" for the whole school, and
        // "getoption" carries the year options.
        switch (dtype) {
            case "sesemstat":
                // An empty reply hides the panel.
                if (json.length() > 0) {
                    statLayout.setVisibility(View.VISIBLE);
                    JSONObject stat = json.optJSONObject(0);
                    // This local array shadows the yearList field.
                    JSONArray yearList = stat.has("yearlist") ? stat.optJSONArray("yearlist") : new JSONArray();

                    int count = 0;
                    int downloadCount = 0;
                    double downloadRate = 0;
                    String onlineSubmit = "";

                    for (int i = 0; i < yearList.length(); i++) {
                        JSONObject yearObj = yearList.optJSONObject(i);
                        String yearNo = yearObj.optString("yearno");
                        // The year is matched by the first character of currentClassId, then the
                        // class by its full id.
                        if (yearNo.equals(currentClassId.substring(0, 1))) {
                            JSONArray classList = yearObj.has("basclslist") ? yearObj.optJSONArray("basclslist") : new JSONArray();
                            for (int j = 0; j < classList.length(); j++) {
                                JSONObject classObj = classList.optJSONObject(j);
                                final String classId = classObj.optString("classid");
                                if (classId.equals(currentClassId)) {
                                    count = classObj.optInt("student_count");
                                    downloadCount = classObj.optInt("download_count");
                                    downloadRate = classObj.optDouble("download_rate");
                                    onlineSubmit = classObj.optString("online_submit0");

                                    String onlineSubmitTime = classObj.optString("online_submit_time0");
                                    onlineSubmitTime = DateTools.formatPattern(onlineSubmitTime, true, "yyyy-MM-dd HH:mm");

                                    // Example: student_count 30 and download_count 24 give 6
                                    // students who have not downloaded.
                                    int counterDl = count - downloadCount;
                                    if (onlineSubmit.equals("1")) {
                                        // The rate is a double printed through %s followed by a
                                        // literal percent sign, e.g. "80.0%". The two span ranges
                                        // come from indexOf on substrings built from the same
                                        // values, so they fall inside this text: green for the
                                        // submission line, red for the not-downloaded count.
                                        String strTmp = String.format("%s學年第%s學期 學期成績通知單\n%s 已產生成績單\n已下載人數%s人 未下載人數%s人\n下載率%s%%", userInfo.getSeyear(), userInfo.getSesem(), onlineSubmitTime, downloadCount, counterDl, downloadRate);
                                        String submitAry = String.format("%s 已產生成績單", onlineSubmitTime);
                                        String downloadedAry = String.format("未下載人數%s人", counterDl);
                                        int startSet = strTmp.indexOf(submitAry);
                                        int endSet = strTmp.indexOf(submitAry) + submitAry.length();
                                        int startSet2 = strTmp.indexOf(downloadedAry);
                                        int endSet2 = strTmp.indexOf(downloadedAry) + downloadedAry.length();
                                        SpannableString text = new SpannableString(strTmp);
                                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#65BFA0")), startSet, endSet, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5d5d")), startSet2, endSet2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                        scoreText.setText(text);
                                        scoreImage.setVisibility(View.VISIBLE);
                                        // classId is final so the listener can capture it. Tapping
                                        // the panel opens the per-student report screen for this
                                        // class.
                                        statLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setClass(ScoremgtClassListActivity.this, ScoremgtPaperStdActivity.class);
                                                intent.putExtra("classid", classId);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        SpannableString text = new SpannableString("成績輸入中，尚未產生成績單");
                                        // The span 0 to 13 covers all thirteen characters of the
                                        // message.
                                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#5786C9")), 0, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        scoreText.setText(text);
                                        scoreImage.setVisibility(View.GONE);
                                        // Removes any earlier listener so tapping the panel does
                                        // nothing.
                                        statLayout.setOnClickListener(null);
                                    }


                                }


                            }
                        }

                    }
                } else {
                    // If no class matches, the panel stays visible with whatever text it had
                    // before.
                    statLayout.setVisibility(View.GONE);
                }

                break;
            case "schstat":
                if (json.length() > 0) {
                    statLayout.setVisibility(View.VISIBLE);
                    // The lookup key joins school number, school year and semester with
                    // underscores. Example: school "S", year "12", semester "2" give "S_12_2".
                    final String yearSemStr = String.format("%s_%s_%s", userInfo.getSchno(), userInfo.getSeyear(), userInfo.getSesem());
                    JSONObject opStat = json.optJSONObject(0).optJSONObject("op_stat");
                    JSONObject csStat = json.optJSONObject(0).optJSONObject("cs_stat");

                    double downloadRate = 0;
                    int denom = 0;
                    int mol = 0;

                    if (opStat != null) {
                        // When the key is missing, an empty object is used: the counts become 0
                        // and optDouble returns NaN for the rate.
                        JSONObject statData = opStat.has(yearSemStr) ? opStat.optJSONObject(yearSemStr) : new JSONObject();
                        denom = statData.optInt("denom2");
                        mol = statData.optInt("mol2");
                        downloadRate = statData.optDouble("result2");

                    }
                    int tolCount = 0;
                    int elementCount = 0;
                    if (csStat != null) {
                        JSONObject total = csStat.has(yearSemStr) ? csStat.optJSONObject(yearSemStr) : new JSONObject();
                        tolCount = total.optInt("all");
                        elementCount = total.optInt("submit0");
                    }


                    SpannableString text;

                    // elementCount is the number of classes that submitted. Example: all 40 and
                    // submit0 30 show 30 produced and 10 not produced. With zero, a fixed
                    // school-wide message replaces the figures.
                    if (elementCount > 0) {
                        String strTmp = String.format("%s學年第%s學期 學期成績通知單\n已產生班級%s班 未產生班級%s班\n已下載人數%s人 未下載人數%s人\n下載率%s%%", userInfo.getSeyear(), userInfo.getSesem(), elementCount, tolCount - elementCount, mol, denom - mol, downloadRate);
                        String classAry = String.format("未產生班級%s班", tolCount - elementCount);
                        String downloadedAry = String.format("未下載人數%s人", denom - mol);
                        int startSet = strTmp.indexOf(classAry);
                        int endSet = strTmp.indexOf(classAry) + classAry.length();
                        int startSet2 = strTmp.indexOf(downloadedAry);
                        int endSet2 = strTmp.indexOf(downloadedAry) + downloadedAry.length();
                        text = new SpannableString(strTmp);
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5d5d")), startSet, endSet, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5d5d")), startSet2, endSet2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


                    } else {
                        text = new SpannableString("全校皆未產生成績單");
                    }

                    scoreText.setText(text);
                    scoreImage.setVisibility(View.VISIBLE);
                    // The panel opens the class-level report screen whatever the counts were.
                    statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(ScoremgtClassListActivity.this, ScoremgtPaperClsActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    statLayout.setVisibility(View.GONE);
                }
                break;
            case "getoption":
                // The options come from resultObj, not from the json array.
                applyOptions(resultObj);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key event counts, so holding back does not repeat the navigation.
        // Returning true stops the default back handling from also finishing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner class that reads the outer displayList and mode directly. The view type depends on
     * mode only, so every row in a given state has the same type.
     */
    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;

        private final int TYPE_CLASS = 0;
        private final int TYPE_STUDENT = 1;

        public ListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // displayList is never null after initData.
            return displayList.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (mode.equals("cls")) {
                return TYPE_CLASS;
            }

            return TYPE_STUDENT;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
            final JSONObject item = displayList.get(position);
            final int viewType = getItemViewType(position);
            final String title = item.optString("title");

            try {
                if (viewType == TYPE_CLASS) {
                    ClassHolder holder = (ClassHolder) holder0;
                    // Missing years default to "0". Letters a, b and c map to 1, 2 and 3 so the
                    // parity colouring below works. Any other non-numeric year makes parseInt
                    // throw, which the catch below prints after the title and visibility are
                    // already set.
                    String curYear = item.optString("year", "0");

                    switch (curYear.toLowerCase(Locale.ROOT)) {
                        case "a":
                            curYear = "1";
                            break;
                        case "b":
                            curYear = "2";
                            break;
                        case "c":
                            curYear = "3";
                            break;
                    }

                    final String classId = item.optString("classid");
                    holder.nameText.setText(title);
                    // Padding cells have no classid, so they stay invisible but still take up
                    // their grid space.
                    if (StringUtil.isBlank(classId)) {
                        holder.nameText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.nameText.setVisibility(View.VISIBLE);
                    }

                    int intYear = Integer.parseInt(curYear);
                    // Odd and even years alternate blue and grey, so neighbouring year groups look
                    // different.
                    if (intYear % 2 == 0) {
                        holder.nameText.setBackgroundResource(R.drawable.pub_btn_grey_press4);
                    } else {
                        holder.nameText.setBackgroundResource(R.drawable.pub_btn_blue_press11);
                    }

                    holder.textLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!StringUtil.isBlank(classId)) {
                                loadStudents(classId);
                            }
                        }
                    });

                } else if (viewType == TYPE_STUDENT) {
                    final StudentHolder holder = (StudentHolder) holder0;

                    // Read as an int, so a missing stdid becomes 0.
                    int stdId = item.optInt("stdid");


                    // Cleared first so a recycled row never keeps the previous student's gender.
                    holder.genderText.setText("");
                    StudentInfo studentInfo = StudentStore.getInstance(ScoremgtClassListActivity.this).findById(stdId);

                    if (studentInfo != null) {
                        // The class name is looked up in the course cache by grade plus class
                        // number and placed before the title.
                        String subtitle = CourseCache.getInstance(ScoremgtClassListActivity.this).getClassName(studentInfo.getGrade().concat(studentInfo.getClassNo()));
                        PersonalPhotoLoader.showStudentPhoto(holder.photoImage, userInfo.getSchno(), stdId);
                        holder.nameText.setText(String.format("%s %s", subtitle, title));
                        // Sex "1" shows the male label in blue. Any other value shows the female
                        // label in pink.
                        if (studentInfo.getSex().equals("1")) {
                            holder.genderText.setText(" 男");
                            holder.genderText.setTextColor(Color.parseColor("#4c7fe0"));
                        } else {
                            holder.genderText.setText(" 女");
                            holder.genderText.setTextColor(Color.parseColor("#ff769b"));
                        }
                    } else {
                        // When the student is not found, the row shows the default icon and an
                        // empty name, and the gender text stays cleared.
                        holder.photoImage.setImageResource(R.drawable.icon_account_default);
                        holder.nameText.setText("");
                    }

                    holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(ScoremgtClassListActivity.this, ScoremgtMainNewActivity.class);
                            // Opens the per-student score screen with the same stdid that was read
                            // for this row.
                            intent.putExtra("stdid", item.optInt("stdid"));
                            startActivity(intent);
                        }
                    });

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Class cells use the same layout as the sample measured in buildClassList, so the
            // column estimate matches the real cell width.
            if (viewType == TYPE_CLASS) {
                View contentView = inflater.inflate(R.layout.models_std_basic_list_item, parent, false);
                holder = new ClassHolder(contentView);
            } else {
                View contentView = inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
                holder = new StudentHolder(contentView);
            }

            return holder;

        }

        class ClassHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            RelativeLayout textLayout;

            ClassHolder(View view) {
                super(view);
                nameText = (AlleTextView) view.findViewById(R.id.nameText);
                textLayout = (RelativeLayout) view.findViewById(R.id.textLayout);
            }
        }

        class StudentHolder extends RecyclerView.ViewHolder {
            RoundedImageView photoImage;
            ImageView extraImage, arrowImage;
            AlleTextView nameText, genderText;
            LinearLayout itemLayout;

            StudentHolder(View view) {
                super(view);

                itemLayout = (LinearLayout) view.findViewById(R.id.search_itemLayout1);
                nameText = (AlleTextView) view.findViewById(R.id.search_itemText1);
                genderText = (AlleTextView) view.findViewById(R.id.search_itemText2);
                photoImage = (RoundedImageView) view.findViewById(R.id.search_itemImg1);
                extraImage = (ImageView) view.findViewById(R.id.search_itemImg2);
                arrowImage = (ImageView) view.findViewById(R.id.img_right);

                // Student rows hide the extra image and show the arrow, signalling that the row
                // opens a detail screen.
                extraImage.setVisibility(View.GONE);
                arrowImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
