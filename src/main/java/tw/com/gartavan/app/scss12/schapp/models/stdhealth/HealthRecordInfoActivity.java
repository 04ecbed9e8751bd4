/*
 * Shows one student's health data of a single kind, chosen by the "type" extra: health-room visits
 * ("stdhealth"), examination results ("sshis"), fitness and swim tests ("bodytest"), or vision and
 * height/weight measurements ("wh"). Data comes from static lists on HealthRecordActivity rather
 * than from a request. initViews fills the student header, then either hands header records to the
 * inner RecordAdapter, whose headers expand into detail rows, or builds a row of tab cards whose
 * clicks redraw the examination summary panel. Tabs, adapter and scroll links all share activity
 * fields such as records, whList and the bound views. Viewing or signing a visit sends an update
 * through StdHealthApi, and this activity takes the callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.StdHealthApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.health.HealthCommon;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class HealthRecordInfoActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the simple class name for log tags: for a name like
     * "a.b.HealthRecordInfoActivity", lastIndexOf finds the last dot and the substring after it is
     * "HealthRecordInfoActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * pid is the card id used to find the student in StudentStore. type selects the record kind; a
     * value other than the four handled cases falls through every switch and leaves the list and
     * tabs empty.
     */
    private String pid, type;
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private StudentInfo studentInfo;
    private ImageView iconView, toothRemindView;
    private RoundedImageView photoView;
    /**
     * Status, value and title views come in matched sets, one per examination section, in the same
     * order as the sections on screen; the tab-click offsets depend on that order.
     */
    private AlleTextView noDataView, nameView, sexView, classView, typeView, eyeStatus, earStatus, headStatus, chestStatus, bellyStatus, spineStatus, reproductionStatus, skinStatus, toothStatus;
    private AlleTextView sshisStatus, urStatus, prStatus, bloodStatus, xrayStatus, eyeValue, earValue, headValue, chestValue, bellyValue, spineValue, reproductionValue;
    private AlleTextView skinValue, toothValue, urValue, prValue, bloodValue, xrayValue, eyeTitle, earTitle, headTitle, chestTitle, bellyTitle, spineTitle, reproductionTitle, skinTitle;
    private AlleTextView labTitle, bloodTitle, xrayTitle, toothTitle;
    /**
     * Each section has a tile layout that receives clicks and a detail layout filled by
     * addRecordRows; setupTabClicks adds the title and detail heights of these sections in display
     * order, so a new section must also be added to those sums.
     */
    private LinearLayout tabLayout, eyeLayout, earLayout, headLayout, chestLayout, bellyLayout, spineLayout, reproductionLayout, skinLayout, toothLayout, urLayout, prLayout, bloodLayout, xrayLayout, sshisTableLayout;
    private LinearLayout eyeDetailLayout, earDetailLayout, headDetailLayout, chestDetailLayout, bellyDetailLayout, spineDetailLayout, reproductionDetailLayout, skinDetailLayout, labDetailLayout, bloodDetailLayout, xrayDetailLayout,toothDetailLayout;
    private RecyclerView recyclerView;
    /**
     * Holds the CardView of each tab in creation order, which is the reverse of the order
     * tabLayout draws them.
     */
    private final List<View> tabViews = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * One LayoutParams instance, wrap content with weight 1, is set on every row addRecordRows
     * adds.
     */
    private LinearLayout.LayoutParams layoutParams;
    private ScrollView scrollView;
    /**
     * Used once, by scrollToRequested; its task runs on the Timer's own background thread, not on
     * the UI thread.
     */
    private Timer timer;
    /**
     * Section key from the optional "scroll" extra, or empty when absent; scrollToRequested clears
     * it after the first use.
     */
    private String scrollTarget;
    /**
     * Created in initViews only after the student lookup succeeds, so loadRecords must not run
     * before that point.
     */
    private RecordAdapter adapter;
    /**
     * records is the list the current view reads and is reassigned when fitness and swim tabs
     * switch. whList starts empty and, for the "wh" type, holds one height/weight point per
     * distinct age for the growth chart.
     */
    private JSONArray records, whList = new JSONArray();
    /**
     * Taken from the first element of HealthRecordActivity.bodyTestList; both stay null when that
     * list is empty or its first entry is not an object.
     */
    private JSONArray bodyTestList, swimList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration lets the shared SchoolApp track this screen; all view setup and data
        // loading happen in initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_record_info);
        SchoolApp.getInstance().registerActivity(this);
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Picks the data source for the requested type from HealthRecordActivity's static lists. The
     * "type" extra must be present, because a switch on a null String throws NullPointerException
     * before any case is chosen.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        pid = intent.getStringExtra("pid");
        type = intent.getStringExtra("type");
        // Defaults to an empty string so later StringUtil.isBlank checks treat a missing scroll
        // request the same as an empty one.
        scrollTarget = intent.hasExtra("scroll") ? intent.getStringExtra("scroll") : "";
        switch (type) {
            case "stdhealth":
                records = HealthRecordActivity.healthAccList;
                break;
            case "sshis":
                records = HealthRecordActivity.sshisList;
                break;
            case "bodytest":
                // Only the first element of the fitness list is read; its two arrays feed the
                // fitness and swim views, and a missing key gives an empty array so later loops
                // run zero times.
                JSONArray bodyTestRecords = HealthRecordActivity.bodyTestList;
                if (bodyTestRecords.length() > 0) {
                    JSONObject obj = bodyTestRecords.optJSONObject(0);
                    if (obj != null) {
                        bodyTestList = obj.has("my_test_list") ? obj.optJSONArray("my_test_list") : new JSONArray();
                        swimList = obj.has("my_swim_list") ? obj.optJSONArray("my_swim_list") : new JSONArray();
                    }
                }
                break;
            case "wh":
                // records keeps every measurement entry for the list and vision views, while the
                // whList field is rebuilt below as chart points.
                records = HealthRecordActivity.whList;
                whList = new JSONArray();
                List<String> ageList = new ArrayList<>();
                // The first record seen for each age wins and blank ages are skipped; for ages
                // "8", "8", "9" the loop keeps two points, the first age-8 entry and the age-9
                // entry.
                for (int i = 0; i < records.length(); i++) {
                    try {
                        JSONObject obj = records.optJSONObject(i);
                        JSONObject wh = obj.has("wh") ? obj.optJSONObject("wh") : new JSONObject();
                        String age = wh.optString("age");
                        if (!ageList.contains(age) && !StringUtil.isBlank(age)) {
                            JSONObject point = new JSONObject();
                            point.put("age", wh.optString("age"));
                            // JSONObject.put rejects NaN, which optDouble returns for a missing or
                            // non-numeric value; such a record throws here, its point and age are
                            // not stored, and a later record of the same age can still supply the
                            // point.
                            point.put("height", wh.optDouble("height"));
                            point.put("weight", wh.optDouble("weight"));
                            whList.put(point);
                            ageList.add(age);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Builds the screen once. Order matters: readIntentExtras sets type and records, bindViews
     * fills the view fields, setupTabClicks attaches listeners to them, and only then is data
     * rendered. If no student matches pid an alert is shown and the method returns, leaving the
     * header and lists unfilled.
     */
    private void initViews() {
        this.schoolApp = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.progressDialog = new ProgressDialog(this);
        this.inflater = LayoutInflater.from(this);
        // Weight 1 lets each detail row share the width of its LinearLayout parent.
        this.layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        this.timer = new Timer();
        readIntentExtras();
        bindViews();
        loadTopFragment();
        setupTabClicks();
        // The lookup uses the pid extra read by readIntentExtras just above.
        studentInfo = StudentStore.getInstance(this).findByCardId(pid);
        if (studentInfo == null) {
            showAlert(getString(R.string.notice), "找不到學生");
            return;
        }
        // The photo is looked up from the account's school number and the student's id.
        PersonalPhotoLoader.showStudentPhoto(photoView, accountData.getSchno(), studentInfo.getStdId());
        nameView.setText(studentInfo.getName());
        BaseClassInfo classInfo = HealthCommon.findStudentRecord(this, studentInfo.getGrade() + studentInfo.getClassNo());
        classView.setText(String.format("%s %s號", classInfo.getClassName(), studentInfo.getSeatNo()));
        // Sex code "1" maps to the boy label; any other value, including an empty one, shows the
        // girl label.
        sexView.setText(studentInfo.getSex().equals("1") ? "男生" : "女生");
        // The adapter starts with an empty list; setData replaces it only if loadRecords finds at
        // least one record.
        adapter = new RecordAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        switch (type) {
            case "stdhealth":
                typeView.setText("健康照護");
                // Visit records go straight to the adapter; loadRecords also sends read receipts
                // for unread ones.
                loadRecords("stdhealth");
                break;
            case "sshis":
                iconView.setImageResource(R.drawable.icon_health_check2);
                typeView.setText("身體診察");
                // Examination data uses the fixed section panel, so the list and its no-data label
                // are hidden.
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                // Each examination record becomes one tab: grade ids 1, 4, 7 and 10 are labelled
                // by grade, anything else by the check date as yyyy/MM/dd. addCardItem's click
                // handler matches these exact titles, so labels here and the cases there must stay
                // in step.
                for (int i = 0; i < records.length(); i++) {
                    JSONObject obj = records.optJSONObject(i);
                    JSONObject sshisData = obj.has("sshis_data") ? obj.optJSONObject("sshis_data") : new JSONObject();
                    JSONObject check = sshisData.has("check") ? sshisData.optJSONObject("check") : new JSONObject();
                    int grade = check.optInt("gradeid");
                    String date = check.optString("date1");
                    switch (grade) {
                        case 1:
                            addCardItem("一年級");
                            break;
                        case 4:
                            addCardItem("四年級");
                            break;
                        case 7:
                            addCardItem("七年級");
                            break;
                        case 10:
                            addCardItem("十年級");
                            break;
                        default:
                            addCardItem(DateTools.formatPattern(date, true, "yyyy/MM/dd"));
                            break;
                    }
                }
                // tabViews keeps creation order while tabLayout inserts each card at the front, so
                // index 0 is the first record's card, drawn at the end of the row; clicking it
                // draws that record's summary.
                tabViews.get(0).callOnClick();
                break;
            case "bodytest":
                iconView.setImageResource(R.drawable.icon_bodytest);
                typeView.setText("體適能");
                // records is pointed at the fitness list first because loadRecords reads the
                // field, not a parameter.
                records = bodyTestList;
                loadRecords("bodytest");
                break;
            case "wh":
                iconView.setImageResource(R.drawable.icon_health_height);
                typeView.setText("健康量測");
                // The vision card is added first and the height/weight card second; each is
                // inserted at the front of the row, so height/weight is drawn first and
                // tabViews.get(1) opens it.
                addCardItem("視力檢查");
                addCardItem("身高體重");
                tabViews.get(1).callOnClick();
                break;
        }
    }

    /**
     * Looks up every view the screen uses; it must run before setupTabClicks and before any
     * rendering, since those use the fields without null checks.
     */
    private void bindViews() {
        iconView = findViewById(R.id.img_icon);
        photoView = findViewById(R.id.img_pic);
        noDataView = findViewById(R.id.nodata);
        nameView = findViewById(R.id.tv_name);
        sexView = findViewById(R.id.tv_sex);
        classView = findViewById(R.id.tv_class);
        typeView = findViewById(R.id.tv_type);
        eyeStatus = findViewById(R.id.tv_eye_status);
        earStatus = findViewById(R.id.tv_ear_status);
        headStatus = findViewById(R.id.tv_head_status);
        chestStatus = findViewById(R.id.tv_chest_status);
        bellyStatus = findViewById(R.id.tv_belly_status);
        spineStatus = findViewById(R.id.tv_spine_status);
        reproductionStatus = findViewById(R.id.tv_reproduction_status);
        skinStatus = findViewById(R.id.tv_skin_status);
        toothStatus = findViewById(R.id.tv_tooth_status);
        sshisStatus = findViewById(R.id.tv_sshis_status);
        tabLayout = findViewById(R.id.linear_tab);
        eyeDetailLayout = findViewById(R.id.linear_eye_detail);
        earDetailLayout = findViewById(R.id.linear_ear_detail);
        headDetailLayout = findViewById(R.id.linear_head_detail);
        chestDetailLayout = findViewById(R.id.linear_chest_detail);
        bellyDetailLayout = findViewById(R.id.linear_belly_detail);
        spineDetailLayout = findViewById(R.id.linear_spine_detail);
        reproductionDetailLayout = findViewById(R.id.linear_reproduction_detail);
        skinDetailLayout = findViewById(R.id.linear_skin_detail);
        labDetailLayout = findViewById(R.id.linear_lab_detail);
        bloodDetailLayout = findViewById(R.id.linear_blood_detail);
        xrayDetailLayout = findViewById(R.id.linear_xray_detail);
        toothDetailLayout =findViewById(R.id.linear_tooth_detail);
        recyclerView = findViewById(R.id.recyclerView);
        urLayout = findViewById(R.id.linear_ur);
        urStatus = findViewById(R.id.tv_ur_status);
        prLayout = findViewById(R.id.linear_pr);
        prStatus = findViewById(R.id.tv_pr_status);
        bloodLayout = findViewById(R.id.linear_blood);
        bloodStatus = findViewById(R.id.tv_blood_status);
        xrayLayout = findViewById(R.id.linear_xray);
        xrayStatus = findViewById(R.id.tv_xray_status);
        eyeLayout = findViewById(R.id.linear_eye);
        earLayout = findViewById(R.id.linear_ear);
        headLayout = findViewById(R.id.linear_head);
        chestLayout = findViewById(R.id.linear_chest);
        bellyLayout = findViewById(R.id.linear_belly);
        spineLayout = findViewById(R.id.linear_spine);
        reproductionLayout = findViewById(R.id.linear_reproduction);
        skinLayout = findViewById(R.id.linear_skin);
        toothLayout = findViewById(R.id.linear_tooth);
        sshisTableLayout = findViewById(R.id.linear_sshis_table);
        scrollView = findViewById(R.id.scrollView);
        eyeTitle=findViewById(R.id.tv_eye_title);
        earTitle= findViewById(R.id.tv_ear_title);
        headTitle=findViewById(R.id.tv_head_title);
        chestTitle=findViewById(R.id.tv_chest_title);
        bellyTitle=findViewById(R.id.tv_belly_title);
        spineTitle=findViewById(R.id.tv_spine_title);
        reproductionTitle=findViewById(R.id.tv_reproduction_title);
        skinTitle=findViewById(R.id.tv_skin_title);
        labTitle=findViewById(R.id.tv_lab_title);
        bloodTitle=findViewById(R.id.tv_blood_title);
        xrayTitle=findViewById(R.id.tv_xray_title);
        toothTitle=findViewById(R.id.tv_tooth_title);
        toothRemindView=findViewById(R.id.img_tooth_remind);
        eyeValue = findViewById(R.id.tv_eye);
        earValue = findViewById(R.id.tv_ear);
        headValue = findViewById(R.id.tv_head);
        chestValue = findViewById(R.id.tv_chest);
        bellyValue = findViewById(R.id.tv_belly);
        spineValue = findViewById(R.id.tv_spine);
        reproductionValue = findViewById(R.id.tv_reproduction);
        skinValue = findViewById(R.id.tv_skin);
        toothValue = findViewById(R.id.tv_tooth);
        urValue = findViewById(R.id.tv_ur);
        prValue = findViewById(R.id.tv_pr);
        bloodValue = findViewById(R.id.tv_blood);
        xrayValue = findViewById(R.id.tv_xray);
    }

    /**
     * Puts a ToolbarFragment titled by HealthCommon.getHealthTitle into the modeltopLayout
     * container, adding it when the container is empty and replacing the existing one otherwise,
     * so the container holds a single toolbar. Exceptions from the transaction are printed and
     * ignored.
     */
    private void loadTopFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragmentById = fragmentManager.findFragmentById(R.id.modeltopLayout);
            String topTitle = HealthCommon.getInstance().getHealthTitle(this, false);
            if (fragmentById == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, 4));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes each section tile scroll the page to its section's details. Offsets are worked out at
     * click time from measured heights, so they follow the current content; before layout has
     * measured the views those heights are 0.
     */
    private void setupTabClicks() {
        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View view) {
                // Every offset starts below the summary table plus one margin; each case then adds
                // title height, detail height and one margin for every section above the target.
                // For the ear tile with a 400 px table, 16 px margin, 40 px eye title and 200 px
                // eye details: 400 + 16 + 40 + 200 + 16 = 672.
                int y = sshisTableLayout.getMeasuredHeight() + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);
                switch (view.getId()) {
                    // The eye section comes first, so its offset is just the table and one margin.
                    case R.id.linear_eye:
                        break;
                    case R.id.linear_ear:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_head:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_chest:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_belly:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_spine:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += bellyTitle.getMeasuredHeight() + bellyDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_reproduction:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += bellyTitle.getMeasuredHeight() + bellyDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += spineTitle.getMeasuredHeight() + spineDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_skin:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += bellyTitle.getMeasuredHeight() + bellyDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += spineTitle.getMeasuredHeight() + spineDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += reproductionTitle.getMeasuredHeight() + reproductionDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_tooth:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += bellyTitle.getMeasuredHeight() + bellyDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += spineTitle.getMeasuredHeight() + spineDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += reproductionTitle.getMeasuredHeight() + reproductionDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += skinTitle.getMeasuredHeight() + skinDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    // Urine and parasite tiles share the single lab section, so both scroll to the
                    // same offset, just past the tooth section.
                    case R.id.linear_ur:
                    case R.id.linear_pr:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += bellyTitle.getMeasuredHeight() + bellyDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += spineTitle.getMeasuredHeight() + spineDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += reproductionTitle.getMeasuredHeight() + reproductionDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += skinTitle.getMeasuredHeight() + skinDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += toothTitle.getMeasuredHeight() + toothDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    // Blood sits after the lab section, so the lab title and details are added on
                    // top of the sections before it.
                    case R.id.linear_blood:
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += bellyTitle.getMeasuredHeight() + bellyDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += spineTitle.getMeasuredHeight() + spineDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += reproductionTitle.getMeasuredHeight() + reproductionDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += skinTitle.getMeasuredHeight() + skinDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += toothTitle.getMeasuredHeight() + toothDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y +=labTitle.getMeasuredHeight()+labDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        break;
                    case R.id.linear_xray:
                        // The X-ray offset adds every section above it, ending with the blood
                        // section.
                        y += eyeTitle.getMeasuredHeight() + eyeDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += earTitle.getMeasuredHeight() + earDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += headTitle.getMeasuredHeight() + headDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += chestTitle.getMeasuredHeight() + chestDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += bellyTitle.getMeasuredHeight() + bellyDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += spineTitle.getMeasuredHeight() + spineDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += reproductionTitle.getMeasuredHeight() + reproductionDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += skinTitle.getMeasuredHeight() + skinDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y += toothTitle.getMeasuredHeight() + toothDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y +=labTitle.getMeasuredHeight()+labDetailLayout.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.margin);
                        y +=bloodTitle.getMeasuredHeight()+bloodDetailLayout.getMeasuredHeight()+ (int) getResources().getDimension(R.dimen.margin);
                        break;
                }
                // Logs the computed offset, which helps check the sums against the real layout.
                AppLog.log(tag, "height = " + y);
                // Copied to a local because y is reassigned and the Runnable can only capture an
                // effectively final variable. post runs the scroll later on the UI thread, which
                // also covers clicks triggered from the timer thread.
                int scrollY = y;
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, scrollY);
                    }
                });
            }
        };
        // The same listener serves every tile and tells them apart by view id.
        eyeLayout.setOnClickListener(listener);
        earLayout.setOnClickListener(listener);
        headLayout.setOnClickListener(listener);
        chestLayout.setOnClickListener(listener);
        bellyLayout.setOnClickListener(listener);
        spineLayout.setOnClickListener(listener);
        reproductionLayout.setOnClickListener(listener);
        skinLayout.setOnClickListener(listener);
        toothLayout.setOnClickListener(listener);
        prLayout.setOnClickListener(listener);
        urLayout.setOnClickListener(listener);
        bloodLayout.setOnClickListener(listener);
        xrayLayout.setOnClickListener(listener);
    }

    /**
     * Clicks the tile named by scrollTarget one second after being called, giving the detail
     * tables time to be laid out and measured. "lab" goes to the urine tile; a key not listed does
     * nothing.
     */
    private void scrollToRequested() {
        if (!StringUtil.isBlank(scrollTarget)) {
            // The task runs on the Timer's thread; the listener it triggers only reads measured
            // heights and leaves the scroll itself to scrollView.post on the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        AppLog.log(tag, "scroll = " + scrollTarget);
                        switch (scrollTarget) {
                            case "xray":
                                xrayLayout.callOnClick();
                                break;
                            case "blood":
                                bloodLayout.callOnClick();
                                break;
                            case "lab":
                                urLayout.callOnClick();
                                break;
                            case "tooth":
                                toothLayout.callOnClick();
                                break;
                            case "skin":
                                skinLayout.callOnClick();
                                break;
                            case "reproduction":
                                reproductionLayout.callOnClick();
                                break;
                            case "spine":
                                spineLayout.callOnClick();
                                break;
                            case "belly":
                                bellyLayout.callOnClick();
                                break;
                            case "chest":
                                chestLayout.callOnClick();
                                break;
                            case "head":
                                headLayout.callOnClick();
                                break;
                            case "ear":
                                earLayout.callOnClick();
                                break;
                            case "eye":
                                eyeLayout.callOnClick();
                                break;
                        }
                        // Cleared after one run so that later showCheckSummary calls, made on each
                        // tab click, do not scroll again; an exception skips the clearing.
                        scrollTarget = "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sends a "read" update for one visit record, tagged with the viewer's identity, name and
     * position; checkOrSign names the receipt kind, such as parent_read, director, principle or
     * parent_sign. The request uses the app's target URL base and access token, with this activity
     * passed to StdHealthApi.
     */
    private void markRead(int id, String checkOrSign) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "read");
            obj.put("id", id);
            obj.put("idno", accountData.getIdentity());
            obj.put("type", checkOrSign);
            obj.put("name", accountData.getName());
            obj.put("_posname", accountData.getPosname());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the exact payload before it is sent.
        AppLog.log(tag, "data = " + obj);
        new StdHealthApi(this).updateHealthAcc(schoolApp.getTargetUrlBase(), obj, schoolApp.getAccessToken());
    }

    /**
     * Tags each record in the records field with its position under "header" and passes the list
     * to the adapter. That index is also the record's slot in the adapter's expanded array. The
     * parameter shadows the activity's type field: for the vision tab it is "sight" while the
     * field stays "wh".
     */
    @SuppressLint("NonConstantResourceId")
    private void loadRecords(String type) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject obj = records.optJSONObject(i);
                int id = obj.optInt("id");
                String parReadTime = obj.optString("par_readtime");
                String dirReadTime = obj.optString("dir_readtime");
                String prnReadTime = obj.optString("prn_readtime");
                // Only visit records trigger receipts, and the else-if chain sends at most one per
                // record: a parent account with blank par_readtime, otherwise the director
                // position with blank dir_readtime, otherwise the 校長 position with blank
                // prn_readtime. Each unread record sends its own request.
                switch (type) {
                    case "stdhealth":
                        if (accountData.getRole().equals("par") && StringUtil.isBlank(parReadTime)) {
                            markRead(id, "parent_read");
                        } else if (HealthCommon.getDirectorTitle(this).equals(accountData.getPosname()) && StringUtil.isBlank(dirReadTime)) {
                            markRead(id, "director");
                        } else if (accountData.getPosname().equals("校長") && StringUtil.isBlank(prnReadTime)) {
                            markRead(id, "principle");
                        }
                        break;
                }
                // The put writes into the record objects held by the source JSONArray, so the
                // "header" key also stays on HealthRecordActivity's shared data.
                obj.put("header", i);
                list.add(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty list leaves the no-data label showing and the adapter untouched; setData is
        // only ever called with at least one row.
        if (list.size() > 0) {
            noDataView.setVisibility(View.GONE);
            adapter.setData(list, type);
        }
    }

    /**
     * Styles one summary tile from an abnormal-item count: -1 shows 未實施, 0 shows 正常, any other
     * value, such as 2, shows "2項異常" with the pub_bg_red_gradient3 background. The plain style is
     * set first so a reused tile drops earlier highlight styling, and a key missing from the
     * record reads as 0 and shows as normal.
     */
    private void setStatusStyle(int status, LinearLayout layout, AlleTextView titleView, AlleTextView valueView) {
        titleView.setTextColor(Color.BLACK);
        valueView.setTextColor(Color.parseColor("#5a5a5a"));
        layout.setBackgroundResource(R.drawable.pub_bg_white12);
        if (status == -1) {
            valueView.setText("未實施");
        } else if (status == 0) {
            valueView.setText("正常");
        } else {
            titleView.setTextColor(Color.WHITE);
            valueView.setTextColor(Color.parseColor("#f4ff91"));
            valueView.setText(String.format("%s項異常", status));
            layout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }
    }

    /**
     * Redraws the whole examination panel for one record: summary line, tile styles, lab, blood
     * and x-ray tiles, the tooth reminder and every detail table, and then any pending scroll.
     * Missing sub-objects become empty ones, so every read falls back to optInt's 0 or optString's
     * empty string.
     */
    private void showCheckSummary(JSONObject obj) {
        JSONObject sshisData = obj.has("sshis_data") ? obj.optJSONObject("sshis_data") : new JSONObject();
        JSONObject check = sshisData.has("check") ? sshisData.optJSONObject("check") : new JSONObject();
        JSONObject lab = sshisData.has("lab") ? sshisData.optJSONObject("lab") : new JSONObject();
        JSONObject bloodCheck = sshisData.has("bloodcheck") ? sshisData.optJSONObject("bloodcheck") : new JSONObject();
        JSONObject xray = sshisData.has("xray") ? sshisData.optJSONObject("xray") : new JSONObject();
        JSONArray disease = sshisData.has("disease") ? sshisData.optJSONArray("disease") : new JSONArray();
        JSONObject tee = sshisData.has("tee") ? sshisData.optJSONObject("tee") : new JSONObject();

        // Logs the raw check object, which is where all section counts and detail values come
        // from.
        AppLog.log(tag, "check = " + check);

        int someproblem = check.optInt("someproblem");
        String subjects = check.optString("subjects");
        int eye = check.optInt("eye");
        int ear = check.optInt("ent");
        int neck = check.optInt("neck");
        int chest = check.optInt("chest");
        int abdomen = check.optInt("abdomen");
        int spine = check.optInt("spine");
        int urogenital = check.optInt("urogenital");
        int skin = check.optInt("skin");
        int mouth = check.optInt("mouth");

        // ur and pr are status codes used below for visibility and styling, while the _name fields
        // hold the text shown on the tiles.
        int ur = lab.optInt("ur");
        int pr = lab.optInt("pr");
        String urName = lab.optString("ur_name");
        String prName = lab.optString("pr_name");

        // These semester flags decide whether the blood and x-ray tiles and tables appear.
        int blood_semester = bloodCheck.optInt("bloodcheck_sem");
        int xray_semester = xray.optInt("xray_sem");

        // someproblem 1 shows the departments to visit from subjects; any other value, including a
        // missing one, shows no abnormality.
        if (someproblem == 1) {
            sshisStatus.setText(String.format("綜合評估：有異狀    須就診科別：%s", subjects));
        } else {
            sshisStatus.setText("綜合評估：無異狀");
        }

        setStatusStyle(eye, eyeLayout, eyeValue, eyeStatus);
        setStatusStyle(ear, earLayout, earValue, earStatus);
        setStatusStyle(neck, headLayout, headValue, headStatus);
        setStatusStyle(chest, chestLayout, chestValue, chestStatus);
        setStatusStyle(abdomen, bellyLayout, bellyValue, bellyStatus);
        setStatusStyle(spine, spineLayout, spineValue, spineStatus);
        setStatusStyle(urogenital, reproductionLayout, reproductionValue, reproductionStatus);
        setStatusStyle(skin, skinLayout, skinValue, skinStatus);
        setStatusStyle(mouth, toothLayout, toothValue, toothStatus);
        urStatus.setText(urName);
        prStatus.setText(prName);
        // Blood and x-ray read as examined only when the flag is exactly 1.
        bloodStatus.setText(blood_semester == 1 ? "已受檢" : "未受檢");
        xrayStatus.setText(xray_semester == 1 ? "已受檢" : "未受檢");

        // 尿液
        if (ur == 9) {
            // A code of 9 hides the urine tile; 1 or 3 draw it with the highlight background and
            // light text; any other value draws the plain style. The parasite tile below follows
            // the same rule.
            urLayout.setVisibility(View.GONE);
        } else if (ur == 1 || ur == 3) {
            urLayout.setVisibility(View.VISIBLE);
            urValue.setTextColor(Color.WHITE);
            urStatus.setTextColor(Color.parseColor("#f5ff91"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            urLayout.setVisibility(View.VISIBLE);
            urValue.setTextColor(Color.BLACK);
            urStatus.setTextColor(Color.parseColor("#5a5a5a"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }
        // 寄生蟲
        if (pr == 9) {
            // The parasite tile uses the same 9 / 1 or 3 / other rule as the urine tile.
            prLayout.setVisibility(View.GONE);
        } else if (pr == 1 || pr == 3) {
            prLayout.setVisibility(View.VISIBLE);
            prValue.setTextColor(Color.WHITE);
            prStatus.setTextColor(Color.parseColor("#f5ff91"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            prLayout.setVisibility(View.VISIBLE);
            prValue.setTextColor(Color.BLACK);
            prStatus.setTextColor(Color.parseColor("#5a5a5a"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }
        // 血液
        if (blood_semester == 1) {
            // Tile visibility follows the flag being exactly 1, while the detail rows further down
            // are added for any non-zero flag.
            bloodLayout.setVisibility(View.VISIBLE);
            bloodStatus.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            bloodLayout.setVisibility(View.GONE);
        }
        // X光
        if (xray_semester == 1) {
            // The x-ray tile follows the same exactly-1 rule as the blood tile.
            xrayLayout.setVisibility(View.VISIBLE);
            xrayStatus.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            xrayLayout.setVisibility(View.GONE);
        }

        // 口腔保健提醒圖示
        if(HealthCommon.isNtpcApp(this) || accountData.getCountry().equals("20") ){
            // The tooth reminder shows only when HealthCommon.isNtpcApp is true or the account's
            // country code equals "20"; a mouth count of 0 picks icon_blue_tee_remind and the
            // normal advice, any other count icon_red_tee_remind.
            toothRemindView.setVisibility(View.VISIBLE);

            if(mouth==0){
                toothRemindView.setImageResource(R.drawable.icon_blue_tee_remind);
            }else{
                toothRemindView.setImageResource(R.drawable.icon_red_tee_remind);
            }

            toothRemindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mouth is captured when this summary is drawn, so the dialog matches the
                    // record on screen when the listener was set.
                    showRemindDialog("tooth",mouth==0,false);
                }
            });
        }else{
            toothRemindView.setVisibility(View.GONE);
        }
        // Detail tables are cleared first because every tab click calls this method again; without
        // it rows from several records would pile up.
        eyeDetailLayout.removeAllViews();
        earDetailLayout.removeAllViews();
        headDetailLayout.removeAllViews();
        chestDetailLayout.removeAllViews();
        bellyDetailLayout.removeAllViews();
        spineDetailLayout.removeAllViews();
        reproductionDetailLayout.removeAllViews();
        skinDetailLayout.removeAllViews();
        toothDetailLayout.removeAllViews();
        labDetailLayout.removeAllViews();
        bloodDetailLayout.removeAllViews();
        xrayDetailLayout.removeAllViews();
        // Each call pairs record keys with row labels by index, so both arrays must have the same
        // length and order; the row order on screen is the array order.
        addRecordRows(new String[]{"e02", "e04", "e05", "e06", "e07", "e99"},
                new String[]{"斜視", "睫毛倒插", "眼球震顫", "眼瞼下垂", "辨色力異常", "眼科其它"},
                check, eyeDetailLayout);
        addRecordRows(new String[]{"o02", "o03", "o04", "o05", "o06", "o07", "o09", "o10", "o99"},
                new String[]{"耳道畸型", "耳膜破損", "唇顎裂", "構音異常", "耳前瘻管", "耵聹栓塞", "過敏性鼻炎", "扁桃腺腫大", "耳鼻喉其它"},
                check, earDetailLayout);
        addRecordRows(new String[]{"n04", "n02", "n03", "n05", "n99"},
                new String[]{"異常腫塊", "甲狀腺腫", "淋巴腺腫大", "其他異常腫塊", "頭頸其他"},
                check, headDetailLayout);
        addRecordRows(new String[]{"c03", "h05", "h01", "h02", "h03", "h06", "c99"},
                new String[]{"胸廓異常", "心肺疾病", "心雜音", "心律不整", "呼吸聲異常", "其他心肺疾病", "胸部其他"},
                check, chestDetailLayout);
        addRecordRows(new String[]{"h04", "g02", "b99"},
                new String[]{"腹部異常腫大", "疝氣", "腹部其他"},
                check, bellyDetailLayout);
        addRecordRows(new String[]{"c02", "l05", "l02", "l03", "l04", "l06", "s06", "l99"},
                new String[]{"脊椎側彎", "肢體畸形", "多併指", "蹲距困難", "關節變形", "其他肢體畸形", "水腫", "脊柱四肢其他"},
                check, spineDetailLayout);
        addRecordRows(new String[]{"g01", "g03", "g06", "g05", "g99"},
                new String[]{"隱睪", "陰囊腫大", "包皮異常", "精索靜脈曲張", "泌尿生殖其他"},
                check, reproductionDetailLayout);
        addRecordRows(new String[]{"s02", "s01", "s03", "s04", "s08", "s05", "s99"},
                new String[]{"癬", "疣", "紫斑", "疥瘡", "濕疹", "異位性皮膚炎", "皮膚其他"},
                check, skinDetailLayout);
        addRecordRows(new String[]{"t01", "t11", "t12", "t13", "t15", "t04", "t05", "t08", "t07", "t99"},
                new String[]{"未治療齲齒", "已治療齲齒", "上顎恆牙第一大臼齒齲齒經驗", "下顎恆牙第一大臼齒齲齒經驗", "恆牙臼齒窩溝封填", "口腔衛生不良", "牙結石", "牙齦炎", "咬合不正", "口腔其他"},
                check, toothDetailLayout);

        // Lab rows depend on which tests have a code other than 9: both sets when neither is 9,
        // only parasite rows when urine is 9, only urine rows when parasites are 9, none when both
        // are 9.
        if (ur != 9 && pr != 9) {
            addRecordRows(new String[]{"pr_name", "prdate", "prdrug_name", "prdate2", "ur_name", "urdate", "ursugar", "urpro", "urblood", "urph", "ur2", "urdate2", "ursugar2", "urpro2", "urblood2", "urph2", "urfollow"}, new String[]{"寄生蟲", "寄生蟲檢查日期", "服藥", "寄生蟲複查日期", "尿液", "尿液檢查日期", "尿糖", "尿蛋白", "潛血", "酸鹼度", "尿液複查", "尿液複查日期", "尿糖複查", "尿蛋白複查", "潛血複查", "酸鹼度複查", "追蹤"},
                    lab, labDetailLayout);
        } else if (pr != 9) {
            addRecordRows(new String[]{"pr_name", "prdate", "prdrug_name", "prdate2"}, new String[]{"寄生蟲", "寄生蟲檢查日期", "服藥", "寄生蟲複查日期"}, lab, labDetailLayout);
        } else if (ur != 9) {
            addRecordRows(new String[]{"ur_name", "urdate", "ursugar", "urpro", "urblood", "urph", "ur2", "urdate2", "ursugar2", "urpro2", "urblood2", "urph2", "urfollow"}, new String[]{"尿液", "尿液檢查日期", "尿糖", "尿蛋白", "潛血", "酸鹼度", "尿液複查", "尿液複查日期", "尿糖複查", "尿蛋白複查", "潛血複查", "酸鹼度複查", "追蹤"}, lab, labDetailLayout);
        }
        // Logs the lab object after its rows are built.
        AppLog.log(tag, "lab = " + lab);
        // Blood rows are added for any non-zero flag; a zero hides the blood section title
        // instead.
        if (blood_semester != 0) {
            addRecordRows(new String[]{"hb", "wbc", "rbc", "pl", "mcv", "cl", "cr", "ua", "got", "gpt", "hbsa", "antihb", "hdl", "ldl", "bun", "ac", "pc", "hbeag", "ht", "bloodcheckmemo"}, new String[]{"血色素", "白血球", "紅血球", "血小板", "平均血球容積", "總膽固醇", "肌酸酐", "尿酸", "sgot", "sgpt", "b型肝炎表面抗原", "b型肝炎表面抗體", "高密度膽固醇", "低密度膽固醇", "血尿素氮", "空腹血糖", "飯後血糖", "B型肝炎e抗原", "血球容積比", "備註"}, bloodCheck, bloodDetailLayout);
        } else {
            bloodTitle.setVisibility(View.GONE);
        }
        // X-ray rows follow the same non-zero rule; a zero hides the x-ray section title.
        if (xray_semester != 0) {
            addRecordRows(new String[]{"phthisis", "calcify", "c03", "water", "c02", "bigheart", "brochus", "x99", "memos", "xray"}, new String[]{"肺結核病徵", "肺結核鈣化", "胸廓異常", "肋膜腔積水", "脊柱側彎", "心臟肥大", "支氣管擴張", "x光其他", "備註", "胸部x光檢查"},
                    xray, xrayDetailLayout);
        } else {
            xrayTitle.setVisibility(View.GONE);
        }
        // Called last so a requested scroll measures the freshly filled detail tables.
        scrollToRequested();
    }

    /**
     * Creates one tab card of equal weight with half-margin sides, inserts it at the front of
     * tabLayout and records its CardView in tabViews. Clicking the card recolours every tab,
     * highlights this one, then shows data picked by matching the title text.
     */
    @SuppressLint("NonConstantResourceId")
    private void addCardItem(String title) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins((int) getResources().getDimension(R.dimen.margin_half), 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
        // Inflated without a parent, so the LayoutParams set next decide the card's size in the
        // row.
        View view = inflater.inflate(R.layout.item_health2, null);
        view.setLayoutParams(params);
        CardView cardView = view.findViewById(R.id.cardview);
        AlleTextView textView = view.findViewById(R.id.tv);
        textView.setText(title);
        cardView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                // tabViews holds the CardViews themselves; findViewById on a view also matches
                // that view, so the card lookup returns it, and the label lookup searches its
                // children.
                for (View view : tabViews) {
                    CardView cardView = view.findViewById(R.id.cardview);
                    AlleTextView textView = view.findViewById(R.id.tv);
                    cardView.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                    textView.setTextColor(Color.parseColor("#5e6abe"));
                }
                // After the loop, cardView and textView again mean this card's own views, since
                // the loop variables only shadowed them inside it.
                cardView.setCardBackgroundColor(Color.parseColor("#5e6abe"));
                textView.setTextColor(Color.WHITE);
                // Grade titles show every record whose top-level gradeid matches; if several
                // match, each is drawn in turn and the last one stays on screen.
                switch (title) {
                    case "一年級":
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject obj = records.optJSONObject(i);
                            int grade = obj.optInt("gradeid");
                            if (grade == 1) {
                                showCheckSummary(obj);
                            }
                        }
                        break;
                    case "四年級":
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject obj = records.optJSONObject(i);
                            int grade = obj.optInt("gradeid");
                            if (grade == 4) {
                                showCheckSummary(obj);
                            }
                        }
                        break;
                    case "七年級":
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject obj = records.optJSONObject(i);
                            int grade = obj.optInt("gradeid");
                            if (grade == 7) {
                                showCheckSummary(obj);
                            }
                        }
                        break;
                    case "十年級":
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject obj = records.optJSONObject(i);
                            int grade = obj.optInt("gradeid");
                            if (grade == 10) {
                                showCheckSummary(obj);
                            }
                        }
                        break;
                    // The fitness and swim titles swap records before loading, because loadRecords
                    // reads the field.
                    case "體適能":
                        records = bodyTestList;
                        loadRecords("bodytest");
                        break;
                    case "游泳":
                        records = swimList;
                        loadRecords("swim");
                        break;
                    // Both measurement tabs load the same records; only the view type passed on
                    // differs, and that decides how the adapter draws the rows.
                    case "視力檢查":
                        loadRecords("sight");
                        break;
                    case "身高體重":
                        loadRecords("wh");
                        break;
                    // Date-titled tabs match records with gradeid 0 whose check date formats to
                    // the same yyyy/MM/dd text as the title, the same formatting used when the tab
                    // was made.
                    default:
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject obj = records.optJSONObject(i);
                            JSONObject sshisData = obj.optJSONObject("sshis_data");
                            if (sshisData == null) {
                                sshisData = new JSONObject();
                            }
                            JSONObject check = sshisData.optJSONObject("check");
                            if (check == null) {
                                check = new JSONObject();
                            }
                            String date = check.optString("date1");
                            int grade = obj.optInt("gradeid");
                            if (grade == 0) {
                                if (title.equals(DateTools.formatPattern(date, true, "yyyy/MM/dd"))) {
                                    showCheckSummary(obj);
                                }
                            }
                        }
                        break;
                }
            }
        });
        tabViews.add(cardView);
        // Inserted at index 0, so the card created last appears first in the row.
        tabLayout.addView(view, 0);
    }

    /**
     * Adds one label/result row to layout for each key in en, using the label at the same index in
     * ch and values read from jobj. Rows get a grey background at odd positions among the rows
     * actually added. In the lab, blood and x-ray tables a row with an empty result is skipped;
     * other tables always show the row.
     */
    private void addRecordRows(String[] en, String[] ch, JSONObject jobj, LinearLayout layout) {
        int index = 0;
        for (int i = 0; i < en.length; i++) {
            // Each row is inflated without a parent; the shared layoutParams field is set on it
            // before it is added.
            View view = (RelativeLayout) inflater.inflate(R.layout.item_health_record_info, null);
            TextView titleView = view.findViewById(R.id.name), resultView = view.findViewById(R.id.status);
            if (index % 2 == 1) {
                view.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
            titleView.setText(ch[i]);
            // The first matching rule wins: key x99 shows "(x99state)x99_name"; the seven urine
            // flag keys map 0 to 無異狀, 1 to 異常, else 未實施; other keys containing 99 use "<key>state"
            // when present; next "<key>_name"; next "<key>result_name" as "value,判讀:result";
            // otherwise the raw value. For key hb with only {"hb":"13.5"} the result is "13.5".
            String result = en[i].equals("x99") ? String.format("(%s)%s", jobj.optString("x99state"), jobj.optString("x99_name")) :
                    (en[i].equals("ursugar") || en[i].equals("urpro") || en[i].equals("urblood") || en[i].equals("ur2") ||
                            en[i].equals("ursugar2") || en[i].equals("urpro2") || en[i].equals("urblood2")) ? ((jobj.optInt(en[i]) == 0) ?
                            "無異狀" : ((jobj.optInt(en[i]) == 1) ? "異常" : "未實施")) :
                            en[i].contains("99") && jobj.has(String.format("%sstate", en[i])) ? jobj.optString(String.format("%sstate", en[i])) :
                                    jobj.has(String.format("%s_name", en[i])) ? jobj.optString(String.format("%s_name", en[i])) :
                                            jobj.has(String.format("%sresult_name", en[i])) ?
                                                    String.format("%s,判讀:%s", jobj.optString(en[i]), jobj.optString(String.format("%sresult_name", en[i]))) : jobj.optString(en[i]);
            // All spaces are removed before the code lookup, so " 1 " becomes "1" and is
            // translated below.
            result = result.replaceAll(" ", "");
            // A result that is exactly one of these digits is replaced by its label whatever key
            // produced it: "1" becomes 初診異常, "0" 無異狀 and "9" 未受檢.
            switch (result) {
                case "1":
                    result = "初診異常";
                    break;
                case "2":
                    result = "複診正常";
                    break;
                case "3":
                    result = "複診異常";
                    break;
                case "0":
                    result = "無異狀";
                    break;
                case "9":
                    result = "未受檢";
                    break;
            }
            // Keys containing "date" are reformatted to yyyy/MM/dd; if formatting throws, the text
            // as built so far is kept.
            if (en[i].contains("date")) {
                try {
                    if (!StringUtil.isBlank(result)) {
                        result = DateTools.formatPattern(result, false, "yyyy/MM/dd");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // index only advances for rows actually added, so the grey stripe keeps alternating
            // even when empty lab rows are skipped.
            if (!result.equals("") || (layout != labDetailLayout && layout != bloodDetailLayout && layout != xrayDetailLayout)) {
                resultView.setText(result);
                view.setLayoutParams(layoutParams);
                layout.addView(view);
                index++;
            }
        }
    }

    /**
     * Shows a cancellable dialog with a title, a message and one button that dismisses it.
     */
    private void showMessageDialog(String title, String msg) {
        LayoutInflater factory = LayoutInflater.from(this);
        View reasonDialogView = factory.inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setView(reasonDialogView);
        AlleTextView dialogTitle = reasonDialogView.findViewById(com.youth.banner.R.id.title), dialogMsg = reasonDialogView.findViewById(R.id.context);
        AlleTextView confirmBtn = reasonDialogView.findViewById(R.id.enterBtn);
        AlertDialog reasonDialog = dialog.create();
        dialogTitle.setText(title);
        dialogMsg.setText(msg);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reasonDialog.dismiss();
            }
        });
        reasonDialog.show();
    }

    @SuppressLint("NonConstantResourceId")
    private void showRemindDialog(String type, boolean isNormal, boolean isFat) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dialog_health_remind, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);

        AlleTextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
        ImageView imgClose = dialogView.findViewById(R.id.img_close);
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        AlleTextView tvSubtitle = dialogView.findViewById(R.id.tv_subtitle);
        LinearLayout linearCnt = dialogView.findViewById(R.id.linear_cnt);

        AlertDialog dialog = builder.create();

        JSONObject obj=null;
        switch (type){
            case "wh":
                tvDialogTitle.setText("健康體位建議");
                if (isNormal) {
                    obj = HealthCommon.buildBodyTypeNotice(this, "normal");
                } else if (isFat) {
                    obj = HealthCommon.buildBodyTypeNotice(this, "fat");
                } else {
                    obj = HealthCommon.buildBodyTypeNotice(this, "thin");
                }
                break;
            case "sight":
                tvDialogTitle.setText("視力保健建議");
                obj=HealthCommon.buildSightNotice(this,isNormal);
                break;
            case "tooth":
                tvDialogTitle.setText("口腔保健建議");
                obj=HealthCommon.buildToothNotice(this,isNormal);
                break;
        }

        // The HealthCommon advice object supplies a title, an optional subtitle and a list of
        // numbered suggestions; a missing list is treated as empty.
        if(obj !=null){
            String title=obj.optString("title");
            String subtitle=obj.optString("subtitle");
            JSONArray suggestionList=obj.optJSONArray("list");
            if(suggestionList==null){
                suggestionList=new JSONArray();
            }

            tvTitle.setText(title);
            // An empty subtitle hides its view rather than leaving a blank line.
            if(subtitle.isEmpty()) {
                tvSubtitle.setVisibility(View.GONE);
            }else{
                tvSubtitle.setVisibility(View.VISIBLE);
                tvSubtitle.setText(subtitle);
            }


            // Each suggestion inflates one item with two alternative layouts; a true boolean under
            // its "85210" key selects the second, otherwise the first, and the index and text go
            // into whichever is visible.
            for(int i=0;i< suggestionList.length();i++){
                View itemView = LayoutInflater.from(this).inflate(R.layout.item_health_remind, null);
                LinearLayout linearType1=itemView.findViewById(R.id.linear_type1);
                TextView tvIndex1=itemView.findViewById(R.id.tv_index1);
                TextView tvCnt1=itemView.findViewById(R.id.tv_cnt1);
                LinearLayout linearType2=itemView.findViewById(R.id.linear_type2);
                TextView tvIndex2=itemView.findViewById(R.id.tv_index2);
                TextView tvCnt2=itemView.findViewById(R.id.tv_cnt2);

                JSONObject suggestionObj = suggestionList.optJSONObject(i);
                int index=suggestionObj.optInt("index");
                String cnt=suggestionObj.optString("cnt");

                if(suggestionObj.optBoolean("85210")){
                    linearType1.setVisibility(View.GONE);
                    linearType2.setVisibility(View.VISIBLE);

                    tvIndex2.setText(String.valueOf(index));
                    tvCnt2.setText(cnt);

                }else{
                    linearType1.setVisibility(View.VISIBLE);
                    linearType2.setVisibility(View.GONE);

                    tvIndex1.setText(String.valueOf(index));
                    tvCnt1.setText(cnt);
                }
                linearCnt.addView(itemView);
            }
        }

        // Besides the close icon, the dialog can also be dismissed by back or an outside tap, as
        // it is cancellable.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * The cancel action from the ActionListener interface ends the activity.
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

    }


    /**
     * Dismisses the progress dialog and shows the response's message, or a generic error string
     * when there is no "message". Everything up to and including the first colon is dropped: "E01:
     * Timeout" becomes " Timeout", and a message without a colon is kept whole because indexOf
     * returns -1.
     */
    @Override
    public void onFailure(JSONObject obj, String apiName) {
        try {
            progressDialog.dismiss();
            String msg = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancellable alert whose confirm button just closes it.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extraInfo) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + response + " extra = " + extraInfo);
        progressDialog.dismiss();
        switch (apiName) {
        }
    }


    /**
     * Turns a list of header records into a flat list of header and detail rows. Each header
     * carries its index under "header"; expanded at that index says whether its detail rows follow
     * it, and clicking a header flips the flag and rebuilds the list. Non-header rows take their
     * view type from the activity's type field, while showType picks how headers are drawn.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        /**
         * sourceList holds only header records; list is the display list with detail rows
         * interleaved, and adapter positions refer to it.
         */
        private List<JSONObject> list, sourceList;
        /**
         * One flag per source record, indexed by the record's "header" value; reset by setData and
         * flipped by header clicks.
         */
        private Boolean[] expanded;
        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder.
         */
        private final int headerType = 0;
        private final int whType = 1;
        private final int bodyTestType = 2;
        private final int stdHealthType = 3;
        /**
         * Grade labels indexed by grade number 0 to 12; ages2 adds a semester suffix for sem 1 or
         * 2, none for 0. Grade 3 in semester 2 gives "三下".
         */
        private final String[] ages = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
        private final String[] ages2 = {"", "上", "下"};
        /**
         * Five swim medal icons and matching names, indexed by rank minus one, so rank 1 uses the
         * first entry of each.
         */
        private final int[] ranks = {R.drawable.icon_swim_rank1, R.drawable.icon_swim_rank2, R.drawable.icon_swim_rank3, R.drawable.icon_swim_rank4, R.drawable.icon_swim_rank5};
        private final String[] ranks2 = {"海馬", "水獺", "海龜", "海豚", "旗魚"};
        /**
         * Set by setData; chooses the header drawing and how buildDisplayList expands headers.
         */
        private String showType;

        public RecordAdapter(Context context, List<JSONObject> list) {
            this.inflater = LayoutInflater.from(context);
            // The list passed in is shown until setData runs, so getItemCount works from the
            // start.
            this.list = list;
        }

        /**
         * One holder serves every header style; onBindViewHolder hides all blocks and then shows
         * the one for showType.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, linearBlockSight, linearBlockWh, linearBlockBodyTest, linearBlockStdHealth, linearBlockSwim;
            ImageView imgWhEnter, imgBodyTestEnter, imgStdHealthEnter, img_swim;
            AlleTextView tvGrade, tvSightDate;
            LinearLayout linearSightData;
            CardView cardBmiStatus;
            AlleTextView tvBmi, tvBmiStatus, tvHeight, tvCompareHeight, tvWeight, tvCompareWeight;
            AlleTextView tvStdHealthCount, tvStdHealthCountInner, tvStdHealthCountOuter;
            AlleTextView tvSwim, tvSwimRank;
            AlleTextView tvSaveRank;
            AlleTextView tvSightNoData;
            ImageView imgWhRemind;
            AlleTextView tvWhDate;

            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                this.layout = itemView.findViewById(R.id.layout);
                this.linearBlockSight = itemView.findViewById(R.id.linear_block_sight);
                this.linearBlockWh = itemView.findViewById(R.id.linear_block_wh);
                this.linearBlockBodyTest = itemView.findViewById(R.id.linear_block_bodytest);
                this.linearBlockStdHealth = itemView.findViewById(R.id.linear_block_stdhealth);
                this.linearBlockSwim = itemView.findViewById(R.id.linear_block_swim);
                this.cardBmiStatus = itemView.findViewById(R.id.card_bmi_status);
                this.imgWhEnter = itemView.findViewById(R.id.img_wh_enter);
                this.imgBodyTestEnter = itemView.findViewById(R.id.img_bodytest_enter);
                this.imgStdHealthEnter = itemView.findViewById(R.id.img_stdhealth_enter);
                this.img_swim = itemView.findViewById(R.id.img_swim);
                this.tvGrade = itemView.findViewById(R.id.tv_grade);
                this.tvSightDate = itemView.findViewById(R.id.tv_sight_date);
                this.linearSightData = itemView.findViewById(R.id.linear_sight_data);
                this.tvBmi = itemView.findViewById(R.id.tv_bmi);
                this.tvBmiStatus = itemView.findViewById(R.id.tv_bmi_status);
                this.imgWhRemind = itemView.findViewById(R.id.img_wh_remind);
                this.tvWhDate = itemView.findViewById(R.id.tv_wh_date);
                this.tvHeight = itemView.findViewById(R.id.tv_height);
                this.tvCompareHeight = itemView.findViewById(R.id.tv_compare_height);
                this.tvWeight = itemView.findViewById(R.id.tv_weight);
                this.tvCompareWeight = itemView.findViewById(R.id.tv_compare_weight);
                this.tvStdHealthCount = itemView.findViewById(R.id.tv_stdhealth_count);
                this.tvStdHealthCountInner = itemView.findViewById(R.id.tv_stdhealth_count_inner);
                this.tvStdHealthCountOuter = itemView.findViewById(R.id.tv_stdhealth_count_outer);
                this.tvSwim = itemView.findViewById(R.id.tv_swim);
                this.tvSwimRank = itemView.findViewById(R.id.tv_swim_rank);
                this.tvSaveRank = itemView.findViewById(R.id.tv_save_rank);
                this.tvSightNoData = itemView.findViewById(R.id.tv_sight_nodata);
                // The sight date label is always hidden; grade or date text goes into tvGrade
                // instead.
                this.tvSightDate.setVisibility(View.GONE);
            }
        }

        /**
         * Detail row for height/weight: an evaluation line, a BMI block and a growth chart shown
         * only at one position.
         */
        class WhViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tvEvaluate;
            LineChart lineChart;
            LinearLayout linearBlockWh;
            RelativeLayout relative_chart;

            WhViewHolder(@NonNull View itemView) {
                super(itemView);
                this.tvEvaluate = itemView.findViewById(R.id.tv_evaluate);
                this.lineChart = itemView.findViewById(R.id.lineChart);
                this.linearBlockWh = itemView.findViewById(R.id.linear_block_wh);
                this.relative_chart = itemView.findViewById(R.id.relative_chart);
            }
        }

        /**
         * Detail row for fitness tests: a container refilled on each bind and a text view for
         * degree lines.
         */
        class BodyTestViewHolder extends RecyclerView.ViewHolder {

            LinearLayout linearBlockBodyTest;
            AlleTextView tvDegree;

            BodyTestViewHolder(@NonNull View itemView) {
                super(itemView);

                this.linearBlockBodyTest = itemView.findViewById(R.id.linear_block_bodytest);
                this.tvDegree = itemView.findViewById(R.id.tv_degree);
            }
        }

        /**
         * Detail row for one health-room visit; the name and sickness icon are hidden on every
         * row.
         */
        class StdHealthViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tvName, tvTime,tvLeavetime;
            LinearLayout linearPlace;
            AlleTextView tvPlace;
            LinearLayout linearBodyParts;
            AlleTextView tvBodyParts;
            LinearLayout linearInjuryStatus;
            AlleTextView tvInjuryStatus;
            AlleTextView tvMsymptom;
            ImageView imgSick;
            LinearLayout linearTemperture;
            AlleTextView tvTemperture;
            LinearLayout linearMemo;
            AlleTextView tvMemo;
            AlleTextView tvSign;

            StdHealthViewHolder(@NonNull View itemView) {
                super(itemView);

                this.tvName = itemView.findViewById(R.id.tv_name);
                this.tvTime = itemView.findViewById(R.id.tv_time);
                this.linearPlace = itemView.findViewById(R.id.linear_place);
                this.tvPlace = itemView.findViewById(R.id.tv_place);
                this.linearBodyParts = itemView.findViewById(R.id.linear_bodyparts);
                this.tvBodyParts = itemView.findViewById(R.id.tv_bodyparts);
                this.linearInjuryStatus = itemView.findViewById(R.id.linear_injury_status);
                this.tvInjuryStatus = itemView.findViewById(R.id.tv_injury_status);
                this.tvMsymptom = itemView.findViewById(R.id.tv_msymptom);
                this.imgSick = itemView.findViewById(R.id.img_sick);
                this.linearTemperture = itemView.findViewById(R.id.linear_temperture);
                this.tvTemperture = itemView.findViewById(R.id.tv_temperture);
                this.tvLeavetime=itemView.findViewById(R.id.tv_leavetime);
                this.linearMemo = itemView.findViewById(R.id.linear_memo);
                this.tvMemo = itemView.findViewById(R.id.tv_memo);
                this.tvSign = itemView.findViewById(R.id.tv_sign);

                this.tvName.setVisibility(View.GONE);
                this.imgSick.setVisibility(View.GONE);

            }
        }

        /**
         * Rows with a "header" key are headers. Other rows take their type from the activity's
         * type field, not showType: visit details for "stdhealth", height/weight details for "wh",
         * fitness details for "bodytest", and the header type otherwise. A null entry counts as an
         * empty object and so becomes a detail row.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject obj = list.get(position) == null ? new JSONObject() : list.get(position);
            if (obj.has("header")) {
                return headerType;
            } else {
                if (type.equals("stdhealth")) {
                    return stdHealthType;
                } else if (type.equals("wh")) {
                    return whType;
                } else if (type.equals("bodytest")) {
                    return bodyTestType;
                }
            }
            return headerType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates against the parent without attaching, so RecyclerView lays each row out;
            // any type not matched uses the header layout.
            if (viewType == whType) {
                View view = inflater.inflate(R.layout.item_health_record_info_wh, parent, false);
                return new WhViewHolder(view);
            } else if (viewType == stdHealthType) {
                View view = inflater.inflate(R.layout.item_health_record_info_stdhealth, parent, false);
                return new StdHealthViewHolder(view);
            } else if (viewType == bodyTestType) {
                View view = inflater.inflate(R.layout.item_health_record_info_bodytest, parent, false);
                return new BodyTestViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.item_health_record_info_header, parent, false);
                return new HeaderViewHolder(view);
            }
        }

        /**
         * Replaces the source rows and display mode and collapses every header; for "wh" and
         * "bodytest" the first header starts open. loadRecords only calls this with a non-empty
         * list, so the first slot of expanded always exists.
         */
        public void setData(List<JSONObject> list, String type) {
            this.sourceList = list;
            this.showType = type;
            expanded = new Boolean[sourceList.size()];
            Arrays.fill(expanded, false);
            if (type.equals("wh") || type.equals("bodytest")) {
                expanded[0] = true;
            }
            buildDisplayList();
            notifyDataSetChanged();
        }

        /**
         * Used by header clicks after they flip a flag; rebuilds from the same sourceList.
         */
        public void refresh() {
            buildDisplayList();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the display list from sourceList and expanded; how a header's detail rows are
         * produced depends on showType, and any other showType leaves the list empty.
         */
        private void buildDisplayList() {

            list = new ArrayList<>();
            switch (showType) {
                case "sight":
                    // Vision records have no detail rows; every record is drawn as a header.
                    list.addAll(sourceList);
                    break;
                case "wh":
                    for (int i = 0; i < sourceList.size(); i++) {
                        JSONObject obj = sourceList.get(i);
                        int gradeid = obj.optInt("gradeid");
                        String sem = obj.optString("sem");
                        // gradeid and sem are written back as an int and a string so later reads
                        // see normalised values; the change lands on the shared record objects.
                        try {
                            obj.put("gradeid", gradeid);
                            obj.put("sem", sem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Every record but the last stores the next record's height and weight as
                        // last_height and last_weight for the change arrows; the last has none, so
                        // the header reads the default "0" for both.
                        if (i != sourceList.size() - 1) {
                            try {
                                JSONObject obj2 = sourceList.get(i + 1);
                                JSONObject wh2 = obj2.has("wh") ? obj2.optJSONObject("wh") : new JSONObject();
                                String h = wh2.optString("height");
                                String w = wh2.optString("weight");
                                obj.put("last_height", h);
                                obj.put("last_weight", w);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        list.add(obj);
                        // The detail row is the record's "wh" object, which has no "header" key
                        // and so binds as a detail row.
                        if (expanded[obj.optInt("header")]) {
                            list.add(obj.optJSONObject("wh"));
                        }
                    }
                    AppLog.log(tag, "wh this.list = " + list);
                    break;
                case "bodytest":
                case "swim":
                    // Fitness and swim share this path; only the header drawing differs by
                    // showType.
                    AppLog.log(tag, "data = " + sourceList);
                    for (int i = 0; i < sourceList.size(); i++) {
                        try {
                            JSONObject obj = sourceList.get(i);
                            list.add(obj);
                            if (expanded[obj.optInt("header")]) {
                                // The detail row is a copy, parsed from the record's JSON text,
                                // with "header" removed; removing it from the original would turn
                                // the header into a detail row and break the expanded lookup.
                                obj = new JSONObject(obj.toString());
                                obj.remove("header");
                                list.add(obj);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.log(tag, "this.list = " + list);
                    break;
                case "stdhealth":
                    for (int i = 0; i < sourceList.size(); i++) {
                        JSONObject obj = sourceList.get(i);
                        list.add(obj);
                        if (expanded[obj.optInt("header")]) {
                            // Visit headers expand into the entries of their datalist array, one
                            // detail row each.
                            JSONArray dataList = obj.has("datalist") ? obj.optJSONArray("datalist") : new JSONArray();
                            for (int j = 0; j < dataList.length(); j++) {
                                list.add(dataList.optJSONObject(j));
                            }
                        }
                    }
                    break;
            }
        }

        @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject obj = this.list.get(position);
            int viewType = getItemViewType(position);
            if (obj == null) {
                obj = new JSONObject();
            }
            AppLog.log(tag, "object = " + obj);

            try {
                if (viewType == headerType) {
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    headerViewHolder.linearBlockSight.setVisibility(View.GONE);
                    headerViewHolder.linearBlockWh.setVisibility(View.GONE);
                    headerViewHolder.linearBlockStdHealth.setVisibility(View.GONE);
                    headerViewHolder.linearBlockBodyTest.setVisibility(View.GONE);
                    headerViewHolder.linearBlockSwim.setVisibility(View.GONE);
                    headerViewHolder.tvSightNoData.setVisibility(View.GONE);

                    // Clearing the listener stops a reused holder from toggling a header that has
                    // nothing to expand.
                    headerViewHolder.layout.setOnClickListener(null);

                    AppLog.log(tag, "show_type = " + showType);

                    switch (showType) {
                        case "stdhealth": {
                            headerViewHolder.linearBlockStdHealth.setVisibility(View.VISIBLE);
                            int header = obj.optInt("header");
                            int inner = obj.optInt("innercount");
                            int outer = obj.optInt("outercount");
                            String year2 = obj.optString("seyear");
                            String sem2 = obj.optString("sesem");

                            try {
                                // The school grade is seyear minus the student's entry year plus
                                // one: seyear 112, entry year 110 and sesem 2 give grade 3, shown
                                // as "三下". A result of 0 shows date1 instead.
                                int grade = Integer.parseInt(year2) - Integer.parseInt(studentInfo.getEntryYear()) + 1;
                                if (grade == 0) {
                                    headerViewHolder.tvGrade.setText(obj.optString("date1"));
                                } else {
                                    headerViewHolder.tvGrade.setText(String.format("%s%s", ages[grade], ages2[Integer.parseInt(sem2)]));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            headerViewHolder.tvStdHealthCount.setText(String.valueOf(inner + outer));
                            headerViewHolder.tvStdHealthCountInner.setText(String.valueOf(inner));
                            headerViewHolder.tvStdHealthCountOuter.setText(String.valueOf(outer));

                            // With no inner or outer visits there is nothing to expand, so the
                            // arrow is hidden and no toggle is attached.
                            if (inner + outer == 0) {
                                headerViewHolder.imgStdHealthEnter.setVisibility(View.GONE);
                            } else {
                                headerViewHolder.imgStdHealthEnter.setVisibility(View.VISIBLE);

                                // Chevron down marks an open header, chevron up a closed one.
                                if (expanded[header]) {
                                    headerViewHolder.imgStdHealthEnter.setImageResource(R.drawable.icon_chevron_down);
                                } else {
                                    headerViewHolder.imgStdHealthEnter.setImageResource(R.drawable.icon_chevron_up);
                                }

                                headerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // header is read from this row's data, so the toggle hits
                                        // the right record even after the holder is reused.
                                        expanded[header] = !expanded[header];
                                        refresh();
                                    }
                                });
                            }

                            break;
                        }
                        case "sight": {
                            headerViewHolder.linearBlockSight.setVisibility(View.VISIBLE);
                            try {
                                JSONObject sight = obj.has("sight") ? obj.optJSONObject("sight") : new JSONObject();
                                int gradeid = obj.optInt("gradeid", 0);
                                int sem = obj.optInt("sem", 0);
                                // Values arrive as strings and are parsed as floats with "0" as
                                // the default; a non-numeric string throws into the catch below,
                                // which leaves the sight block visible.
                                float nakedLeft = Float.parseFloat(sight.optString("sight0l2", "0"));
                                float nakedRight = Float.parseFloat(sight.optString("sight0r2", "0"));
                                float glassesLeft = Float.parseFloat(sight.optString("sightl2", "0"));
                                float glassesRight = Float.parseFloat(sight.optString("sightr2", "0"));
                                int nearLeft = sight.optInt("enearl");
                                int nearRight = sight.optInt("enearr");
                                int farLeft = sight.optInt("efarl");
                                int farRight = sight.optInt("efarr");
                                int astigmatismLeft = sight.optInt("esanl");
                                int astigmatismRight = sight.optInt("esanr");
                                String sightDate = sight.optString("date1");
                                AppLog.log(tag, "date1 = " + sightDate);
                                AppLog.log(tag, "gradeid1 = " + gradeid);
                                // gradeid 0 means no grade label, so the sight check date is shown
                                // as year over month/day, falling back to the record's own date1.
                                if (gradeid != 0) {
                                    headerViewHolder.tvGrade.setText(String.format("%s%s", ages[gradeid], ages2[sem]));
                                } else if (!StringUtil.isBlank(sightDate)) {
                                    headerViewHolder.tvGrade.setText(DateTools.formatPattern(sightDate, true, "yyyy\nMM/dd"));
                                } else {
                                    headerViewHolder.tvGrade.setText(obj.optString("date1"));
                                }

                                // Both naked-eye values at 0 count as no data: the no-data label
                                // replaces the block and the bind returns early.
                                if (nakedLeft == 0 && nakedRight == 0) {
                                    headerViewHolder.tvSightNoData.setVisibility(View.VISIBLE);
                                    headerViewHolder.linearBlockSight.setVisibility(View.GONE);
                                    return;
                                }

                                List<JSONObject> sightRows = new ArrayList<>();
                                JSONObject nakedRow = new JSONObject();
                                // 裸視為 -0.9、-0.7、-0.1 時以文字顯示，左右眼各佔一列
                                if (nakedLeft != -0.9f && nakedLeft != -0.7f && nakedLeft != -0.1f
                                        && nakedRight != -0.9f && nakedRight != -0.7f && nakedRight != -0.1f) {
                                    nakedRow.put("title_left", "裸視左");
                                    nakedRow.put("content_left", String.valueOf(nakedLeft));
                                    // The reminder icon is icon_red_sight_remind when a value is
                                    // at least -0.7 and below 0.9, and icon_blue_sight_remind
                                    // otherwise: 0.5 and -0.7 give the first, 1.0 and -0.9 the
                                    // second.
                                    nakedRow.put("res_left", 0.9f > nakedLeft && nakedLeft >= -0.7f ? R.drawable.icon_red_sight_remind : R.drawable.icon_blue_sight_remind);
                                    nakedRow.put("title_right", "裸視右");
                                    nakedRow.put("content_right", String.valueOf(nakedRight));
                                    nakedRow.put("res_right", 0.9f > nakedRight && nakedRight >= -0.7f ? R.drawable.icon_red_sight_remind : R.drawable.icon_blue_sight_remind);
                                    sightRows.add(nakedRow);
                                } else {
                                    // When either eye has a special value, the eyes go into
                                    // separate rows, the first with its right half hidden and the
                                    // second with its left half hidden.
                                    nakedRow.put("title_left", "裸視左");
                                    if (nakedLeft == -0.9f) {
                                        nakedRow.put("content_left", "無法測量");
                                    } else if (nakedLeft == -0.7f) {
                                        nakedRow.put("content_left", "配戴角膜塑型片");
                                    } else if (nakedLeft == -0.1f) {
                                        nakedRow.put("content_left", "<0.1");
                                    } else {
                                        nakedRow.put("content_left", String.valueOf(nakedLeft));
                                    }
                                    nakedRow.put("res_left", 0.9f > nakedLeft && nakedLeft >= -0.7f ? R.drawable.icon_red_sight_remind : R.drawable.icon_blue_sight_remind);
                                    nakedRow.put("show_right", false);
                                    sightRows.add(nakedRow);

                                    JSONObject nakedRightRow = new JSONObject();
                                    nakedRightRow.put("title_right", "裸視右");
                                    if (nakedRight == -0.9f) {
                                        nakedRightRow.put("content_right", "無法測量");
                                    } else if (nakedRight == -0.7f) {
                                        nakedRightRow.put("content_right", "配戴角膜塑型片");
                                    } else if (nakedRight == -0.1f) {
                                        nakedRightRow.put("content_right", "<0.1");
                                    } else {
                                        nakedRightRow.put("content_right", String.valueOf(nakedRight));
                                    }
                                    nakedRightRow.put("res_right", 0.9f > nakedRight && nakedRight >= -0.7f ? R.drawable.icon_red_sight_remind : R.drawable.icon_blue_sight_remind);
                                    nakedRightRow.put("show_left", false);
                                    sightRows.add(nakedRightRow);
                                }

                                // Glasses, near-, far-sighted and astigmatism rows are added only
                                // when at least one eye is non-zero; a zero side stays blank in
                                // the row.
                                JSONObject glassesRow = new JSONObject();
                                if (glassesLeft != 0 && glassesRight != 0) {
                                    glassesRow.put("title_left", "戴鏡左");
                                    glassesRow.put("content_left", String.valueOf(glassesLeft));
                                    glassesRow.put("title_right", "戴鏡右");
                                    glassesRow.put("content_right", String.valueOf(glassesRight));
                                    sightRows.add(glassesRow);
                                } else if (glassesLeft != 0) {
                                    glassesRow.put("title_left", "戴鏡左");
                                    glassesRow.put("content_left", String.valueOf(glassesLeft));
                                    sightRows.add(glassesRow);
                                } else if (glassesRight != 0) {
                                    glassesRow.put("title_right", "戴鏡右");
                                    glassesRow.put("content_right", String.valueOf(glassesRight));
                                    sightRows.add(glassesRow);
                                }

                                JSONObject nearRow = new JSONObject();
                                if (nearLeft != 0 && nearRight != 0) {
                                    nearRow.put("title_left", "近視左");
                                    nearRow.put("content_left", String.valueOf(nearLeft));
                                    nearRow.put("title_right", "近視右");
                                    nearRow.put("content_right", String.valueOf(nearRight));
                                    sightRows.add(nearRow);
                                } else if (nearLeft != 0) {
                                    nearRow.put("title_left", "近視左");
                                    nearRow.put("content_left", String.valueOf(nearLeft));
                                    sightRows.add(nearRow);
                                } else if (nearRight != 0) {
                                    nearRow.put("title_right", "近視右");
                                    nearRow.put("content_right", String.valueOf(nearRight));
                                    sightRows.add(nearRow);
                                }

                                JSONObject farRow = new JSONObject();
                                if (farLeft != 0 && farRight != 0) {
                                    farRow.put("title_left", "遠視左");
                                    farRow.put("content_left", String.valueOf(farLeft));
                                    farRow.put("title_right", "遠視右");
                                    farRow.put("content_right", String.valueOf(farRight));
                                    sightRows.add(farRow);
                                } else if (farLeft != 0) {
                                    farRow.put("title_left", "遠視左");
                                    farRow.put("content_left", String.valueOf(farLeft));
                                    sightRows.add(farRow);
                                } else if (farRight != 0) {
                                    farRow.put("title_right", "遠視右");
                                    farRow.put("content_right", String.valueOf(farRight));
                                    sightRows.add(farRow);
                                }

                                JSONObject astigmatismRow = new JSONObject();
                                if (astigmatismLeft != 0 && astigmatismRight != 0) {
                                    astigmatismRow.put("title_left", "散光左");
                                    astigmatismRow.put("content_left", String.valueOf(astigmatismLeft));
                                    astigmatismRow.put("title_right", "散光右");
                                    astigmatismRow.put("content_right", String.valueOf(astigmatismRight));
                                    sightRows.add(astigmatismRow);
                                } else if (astigmatismLeft != 0) {
                                    astigmatismRow.put("title_left", "散光左");
                                    astigmatismRow.put("content_left", String.valueOf(astigmatismLeft));
                                    sightRows.add(astigmatismRow);
                                } else if (astigmatismRight != 0) {
                                    astigmatismRow.put("title_right", "散光右");
                                    astigmatismRow.put("content_right", String.valueOf(astigmatismRight));
                                    sightRows.add(astigmatismRow);
                                }

                                // Rows are cleared first so a reused holder does not keep the
                                // previous record's rows.
                                headerViewHolder.linearSightData.removeAllViews();
                                for (JSONObject row : sightRows) {
                                    LinearLayout rowView = (LinearLayout) HealthRecordInfoActivity.this.inflater.inflate(R.layout.item_health_block_sight, null);
                                    LinearLayout linearLeft = rowView.findViewById(R.id.linear_left);
                                    AlleTextView tvTitleLeft = rowView.findViewById(R.id.tv_title_left);
                                    AlleTextView tvSightLeft = rowView.findViewById(R.id.tv_sight_left);
                                    ImageView imgSightLeft = rowView.findViewById(R.id.img_sight_left);
                                    LinearLayout linearRight = rowView.findViewById(R.id.linear_right);
                                    AlleTextView tvTitleRight = rowView.findViewById(R.id.tv_title_right);
                                    AlleTextView tvSightRight = rowView.findViewById(R.id.tv_sight_right);
                                    ImageView imgSightRight = rowView.findViewById(R.id.img_sight_right);
                                    String titleLeft = row.optString("title_left");
                                    String contentLeft = row.optString("content_left");
                                    // Rows without a res_ key read 0, and the show flags default
                                    // to true, so only the naked-eye rows can hide a side.
                                    int resLeft = row.optInt("res_left");
                                    boolean showLeft = row.optBoolean("show_left", true);
                                    String titleRight = row.optString("title_right");
                                    String contentRight = row.optString("content_right");
                                    int resRight = row.optInt("res_right");
                                    boolean showRight = row.optBoolean("show_right", true);
                                    tvTitleLeft.setText(titleLeft);
                                    tvSightLeft.setText(contentLeft);

                                    // The icon shows when the row has one and
                                    // HealthCommon.isNtpcApp is true, or whenever the account's
                                    // country code is "20".
                                    if ((resLeft > 0 && HealthCommon.isNtpcApp(HealthRecordInfoActivity.this)) || accountData.getCountry().equals("20")) {
                                        imgSightLeft.setVisibility(View.VISIBLE);
                                        imgSightLeft.setImageResource(resLeft);
                                    } else {
                                        imgSightLeft.setVisibility(View.GONE);
                                    }
                                    if (showLeft) {
                                        linearLeft.setVisibility(View.VISIBLE);
                                    } else {
                                        linearLeft.setVisibility(View.GONE);
                                    }

                                    tvTitleRight.setText(titleRight);
                                    tvSightRight.setText(contentRight);

                                    if ((resRight > 0 && HealthCommon.isNtpcApp(HealthRecordInfoActivity.this)) || accountData.getCountry().equals("20")) {
                                        imgSightRight.setVisibility(View.VISIBLE);
                                        imgSightRight.setImageResource(resRight);
                                    } else {
                                        imgSightRight.setVisibility(View.GONE);
                                    }
                                    if (showRight) {
                                        linearRight.setVisibility(View.VISIBLE);
                                    } else {
                                        linearRight.setVisibility(View.GONE);
                                    }

                                    imgSightLeft.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A click on icon_blue_sight_remind opens the normal
                                            // vision advice; any other icon opens the other
                                            // advice.
                                            showRemindDialog("sight", resLeft == R.drawable.icon_blue_sight_remind, false);
                                        }
                                    });
                                    imgSightRight.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showRemindDialog("sight", resRight == R.drawable.icon_blue_sight_remind, false);
                                        }
                                    });
                                    headerViewHolder.linearSightData.addView(rowView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                headerViewHolder.linearBlockSight.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case "bodytest": {
                            headerViewHolder.linearBlockBodyTest.setVisibility(View.VISIBLE);
                            String year = obj.optString("seyear");
                            String sem = obj.optString("sesem");
                            int header = obj.optInt("header");
                            try {
                                // The grade index comes from HealthCommon.calcGradeOffsetA and the
                                // suffix from sesem; on failure the error is printed and tvGrade
                                // keeps its earlier text.
                                headerViewHolder.tvGrade.setText(String.format("%s%s", ages[HealthCommon.calcGradeOffsetA(year,studentInfo)], ages2[Integer.parseInt(sem)]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (expanded[header]) {
                                headerViewHolder.imgBodyTestEnter.setImageResource(R.drawable.icon_chevron_down);
                            } else {
                                headerViewHolder.imgBodyTestEnter.setImageResource(R.drawable.icon_chevron_up);
                            }

                            headerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    expanded[header] = !expanded[header];
                                    refresh();
                                }
                            });

                            break;
                        }
                        case "wh": {
                            headerViewHolder.linearBlockWh.setVisibility(View.VISIBLE);
                            JSONObject wh = obj.has("wh") ? obj.optJSONObject("wh") : new JSONObject();
                            int gradeid = obj.optInt("gradeid", 0);
                            int sem = obj.optInt("sem", 0);
                            int header = obj.optInt("header");
                            // Values default to "0" when absent; last_height and last_weight exist
                            // only when buildDisplayList found a following record.
                            String lastHeight = obj.optString("last_height", "0");
                            String lastWeight = obj.optString("last_weight", "0");
                            String height = wh.optString("height", "0");
                            String weight = wh.optString("weight", "0");
                            String bmi = wh.optString("bmi2", "0");
                            String id = wh.optString("bmi_id", "0");
                            String name = wh.optString("bmi_id_name");
                            String date = wh.optString("testday");
                            JSONArray yearList = wh.optJSONArray("yearlist");

                            if (gradeid != 0) {
                                headerViewHolder.tvGrade.setText(String.format("%s%s", ages[gradeid], ages2[sem]));
                            } else {
                                if (!StringUtil.isBlank(date)) {
                                    // Without a grade the test day is shown as year over
                                    // month/day, falling back to the measurement's date1.
                                    headerViewHolder.tvGrade.setText(DateTools.formatPattern(date, true, "yyyy\nMM/dd"));
                                } else {
                                    headerViewHolder.tvGrade.setText(DateTools.formatPattern(wh.optString("date1"), true, "yyyy\nMM/dd"));
                                }
                            }

                            // A negative BMI and a height or weight of -9 show as 未測量; these
                            // parses throw on non-numeric text, which ends the bind in the outer
                            // catch.
                            headerViewHolder.tvBmi.setText(Float.parseFloat(bmi) < 0 ? "未測量" : bmi);
                            headerViewHolder.tvBmiStatus.setText(name);
                            headerViewHolder.tvWhDate.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd"));
                            headerViewHolder.tvHeight.setText(Float.parseFloat(height) == -9 ? "未測量" : String.format("%scm", height));
                            headerViewHolder.tvWeight.setText(Float.parseFloat(weight) == -9 ? "未測量" : String.format("%skg", weight));

                            // A blank bmi_id hides the status card, "0" gives the card one colour
                            // and any other value the other.
                            if (StringUtil.isBlank(id)) {
                                headerViewHolder.cardBmiStatus.setVisibility(View.GONE);
                            } else if (id.equals("0")) {
                                headerViewHolder.cardBmiStatus.setVisibility(View.VISIBLE);
                                headerViewHolder.cardBmiStatus.setCardBackgroundColor(Color.parseColor("#3fc67d")); // 正常
                            } else {
                                headerViewHolder.cardBmiStatus.setVisibility(View.VISIBLE);
                                headerViewHolder.cardBmiStatus.setCardBackgroundColor(Color.parseColor("#ff806b")); // 異常
                            }

                            // The height/weight reminder uses the same app and country-code rule
                            // as the tooth reminder.
                            if(HealthCommon.isNtpcApp(HealthRecordInfoActivity.this) || accountData.getCountry().equals("20") ){
                                headerViewHolder.imgWhRemind.setVisibility(View.VISIBLE);
                                if(id.equals("0")){
                                    headerViewHolder.imgWhRemind.setImageResource(R.drawable.icon_blue_wh_remind);
                                }else{
                                    headerViewHolder.imgWhRemind.setImageResource(R.drawable.icon_red_wh_remind);
                                }

                                headerViewHolder.imgWhRemind.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // bmi_id "0" gives the normal advice, a positive number
                                        // the fat advice and a negative one the thin advice; "-1"
                                        // opens the thin advice.
                                        boolean isNormal=id.equals("0");
                                        boolean isFat=Integer.parseInt(id)>0;
                                        showRemindDialog("wh",isNormal,isFat);
                                    }
                                });
                            }else{
                                headerViewHolder.imgWhRemind.setVisibility(View.GONE);
                            }

                            try {
                                // Arrows compare with the following record: height 150.2 after
                                // 145.0 gives 5.2, shown as "5.2cm▴" in the rise colour; a drop
                                // shows the absolute value with ▾; no change shows nothing. Both
                                // last values at "0" mean there is nothing to compare.
                                if (lastHeight.equals("0") && lastWeight.equals("0")) {
                                    headerViewHolder.tvCompareHeight.setText("");
                                    headerViewHolder.tvCompareWeight.setText("");
                                } else {
                                    float compareHeight = Float.parseFloat(height) - Float.parseFloat(lastHeight);
                                    float compareWeight = Float.parseFloat(weight) - Float.parseFloat(lastWeight);

                                    if (compareHeight > 0) {
                                        headerViewHolder.tvCompareHeight.setText(String.format("%.1fcm▴", compareHeight));
                                        headerViewHolder.tvCompareHeight.setTextColor(Color.parseColor("#02934b"));
                                    } else if (compareHeight < 0) {
                                        headerViewHolder.tvCompareHeight.setText(String.format("%.1fcm▾", Math.abs(compareHeight)));
                                        headerViewHolder.tvCompareHeight.setTextColor(Color.parseColor("#e62e91"));
                                    } else {
                                        headerViewHolder.tvCompareHeight.setText("");
                                    }

                                    if (compareWeight > 0) {
                                        headerViewHolder.tvCompareWeight.setText(String.format("%.1fkg▴", compareWeight));
                                        headerViewHolder.tvCompareWeight.setTextColor(Color.parseColor("#02934b"));
                                    } else if (compareWeight < 0) {
                                        headerViewHolder.tvCompareWeight.setText(String.format("%.1fkg▾", Math.abs(compareWeight)));
                                        headerViewHolder.tvCompareWeight.setTextColor(Color.parseColor("#e62e91"));
                                    } else {
                                        headerViewHolder.tvCompareWeight.setText("");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (expanded[header]) {
                                headerViewHolder.imgWhEnter.setImageResource(R.drawable.icon_chevron_down);
                            } else {
                                headerViewHolder.imgWhEnter.setImageResource(R.drawable.icon_chevron_up);
                            }

                            // The toggle works the same as for visit headers: flip the flag for
                            // this record and rebuild.
                            headerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    expanded[header] = !expanded[header];
                                    refresh();
                                }
                            });

                            break;
                        }
                        case "swim": {
                            headerViewHolder.linearBlockSwim.setVisibility(View.VISIBLE);
                            // Swim headers read everything from the nested oridata object; the
                            // grade uses the same entry-year arithmetic as visit headers.
                            JSONObject oridata = obj.optJSONObject("oridata");
                            String year = oridata.optString("seyear");
                            String sem = oridata.optString("sesem");
                            String rank = oridata.optString("rank");
                            String save_rank = oridata.optString("save_rank");

                            try {
                                int grade = Integer.parseInt(year) - Integer.parseInt(studentInfo.getEntryYear()) + 1;
                                headerViewHolder.tvGrade.setText(String.format("%s%s", ages[grade], ages2[Integer.parseInt(sem)]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The medal shows the lower of rank and save_rank: rank 3 with
                            // save_rank 2 uses index 1, the second icon and name. A blank or "0"
                            // in either hides the icon but keeps its space, as INVISIBLE is used.
                            if (StringUtil.isBlank(rank) || StringUtil.isBlank(save_rank) || rank.equals("0") || save_rank.equals("0")) {
                                headerViewHolder.img_swim.setVisibility(View.INVISIBLE);
                                headerViewHolder.tvSwim.setText("");
                            } else {
                                headerViewHolder.img_swim.setVisibility(View.VISIBLE);
                                int r = Integer.parseInt(rank) <= Integer.parseInt(save_rank) ? Integer.parseInt(rank) : Integer.parseInt(save_rank);
                                headerViewHolder.img_swim.setImageResource(ranks[r - 1]);
                                headerViewHolder.tvSwim.setText(ranks2[r - 1]);
                            }

                            // Blank shows 未測試 and "0" 未達一級; otherwise the level is written with
                            // the grade labels, so "4" becomes "第四級".
                            if (StringUtil.isBlank(rank)) {
                                headerViewHolder.tvSwimRank.setText("未測試");
                            } else if (rank.equals("0")) {
                                headerViewHolder.tvSwimRank.setText("未達一級");
                            } else {
                                headerViewHolder.tvSwimRank.setText(String.format("第%s級", ages[Integer.parseInt(rank)]));
                            }

                            if (StringUtil.isBlank(save_rank)) {
                                headerViewHolder.tvSaveRank.setText("未測試");
                            } else {
                                if (save_rank.equals("0")) {
                                    headerViewHolder.tvSaveRank.setText("未達一級");
                                } else {
                                    headerViewHolder.tvSaveRank.setText(String.format("第%s級", ages[Integer.parseInt(save_rank)]));
                                }
                            }

                            break;
                        }
                    }
                } else {
                    if (viewType == stdHealthType) {
                        StdHealthViewHolder stdHealthViewHolder = (StdHealthViewHolder) holder;
                        // The record id is kept for the parent-sign update sent from this row.
                        int index = obj.optInt("id");
                        String regdate = obj.optString("reg_dates");
                        String date = obj.optString("dates");
                        // An empty place becomes "0" and is hidden; "99" shows 其他 with the memo in
                        // parentheses; any other number indexes HealthCommon.places.
                        String place = obj.optString("place").equals("") ? "0" : obj.optString("place");
                        String place_memo = "".equals(obj.optString("place_memo")) ? "" : String.format("(%s)", obj.optString("place_memo"));
                        String bodyparts = obj.optString("bodyparts");
                        String hsymptom = obj.optString("hsymptom");
                        String asymptom = obj.optString("asymptom");
                        String msymptom = obj.optString("msymptom");
                        String heat = obj.optString("heat");
                        String leave_time = obj.optString("leave_time");
                        String parSignTime = obj.optString("par_signtime");
                        String memo = obj.optString("memos");
                        String eye_memo = obj.optString("eye_memo", "00");
                        String hand_memo = obj.optString("hand_memo", "00");
                        String foot_memo = obj.optString("foot_memo", "00");
                        int mins = obj.optInt("mins");
                        // reg_dates is preferred; dates is used only when reg_dates is empty.
                        stdHealthViewHolder.tvTime.setText(DateTools.formatPattern(regdate.equals("") ? date : regdate, true, "yyyy-MM-dd(E)HH:mm"));

                        if (StringUtil.isBlank(place) || place.equals("0")) {
                            stdHealthViewHolder.linearPlace.setVisibility(View.GONE);
                        } else {
                            if (place.equals("99")) {
                                stdHealthViewHolder.linearPlace.setVisibility(View.VISIBLE);
                                stdHealthViewHolder.tvPlace.setText("其他" + place_memo);
                            } else {
                                stdHealthViewHolder.linearPlace.setVisibility(View.VISIBLE);
                                stdHealthViewHolder.tvPlace.setText(HealthCommon.places[Integer.parseInt(place)] + place_memo);
                            }
                        }

                        String text = "";
                        // bodyparts is a string of '0'/'1' flags; each '1' at position i adds
                        // HealthCommon.bodyParts[i]. Positions 1, 10 and 12 take a side suffix
                        // from a two-character memo: "10" left, "01" right, "11" both, anything
                        // else none. Each item starts with 、, and substring(1) later drops the
                        // first one.
                        for (int i = 0; i < bodyparts.length(); i++) {
                            if (bodyparts.charAt(i) == '1') {
                                text += String.format("、%s", HealthCommon.bodyParts[i]);

                                if (i == 1) {
                                    if (eye_memo.equals("10")) {
                                        text += "(左眼)";
                                    } else if (eye_memo.equals("01")) {
                                        text += "(右眼)";
                                    } else if (eye_memo.equals("11")) {
                                        text += "(雙眼)";
                                    }
                                } else if (i == 10) {
                                    if (hand_memo.equals("10")) {
                                        text += "(左上肢)";
                                    } else if (hand_memo.equals("01")) {
                                        text += "(右上肢)";
                                    } else if (hand_memo.equals("11")) {
                                        text += "(雙上肢)";
                                    }
                                } else if (i == 12) {
                                    if (foot_memo.equals("10")) {
                                        text += "(左下肢)";
                                    } else if (foot_memo.equals("01")) {
                                        text += "(右下肢)";
                                    } else if (foot_memo.equals("11")) {
                                        text += "(雙下肢)";
                                    }
                                }
                            }
                        }

                        if (StringUtil.isBlank(text)) {
                            stdHealthViewHolder.linearBodyParts.setVisibility(View.GONE);
                        } else {
                            stdHealthViewHolder.linearBodyParts.setVisibility(View.VISIBLE);
                            stdHealthViewHolder.tvBodyParts.setText(text.substring(1));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                stdHealthViewHolder.tvBodyParts.isSingleLine();
                            }
                        }


                        text = "";
                        // Symptom flags and injury flags use the same one-character-per-position
                        // scheme and are joined into one text for the injury-status line.
                        for (int i = 0; i < hsymptom.length(); i++) {
                            if (hsymptom.charAt(i) == '1') {
                                text += String.format("、%s", HealthCommon.symptoms[i]);
                            }
                        }

                        for (int i = 0; i < asymptom.length(); i++) {
                            if (asymptom.charAt(i) == '1') {
                                text += String.format("、%s", HealthCommon.injuryTypes[i]);
                            }
                        }

                        if (StringUtil.isBlank(text)) {
                            stdHealthViewHolder.linearInjuryStatus.setVisibility(View.GONE);
                        } else {
                            stdHealthViewHolder.linearInjuryStatus.setVisibility(View.VISIBLE);
                            stdHealthViewHolder.tvInjuryStatus.setText(text.substring(1));
                        }

                        text = "";
                        // Handling flags list HealthCommon.handlingTypes; the flag at position 3
                        // is followed by the duration from mins: 45 gives "45分鐘", 120 gives "2小時",
                        // 90 gives "1小時30分鐘".
                        for (int i = 0; i < msymptom.length(); i++) {
                            if (msymptom.charAt(i) == '1') {
                                text += String.format("、%s", HealthCommon.handlingTypes[i]);

                                if (i == 3) {
                                    if (mins >= 60) {
                                        if (mins % 60 == 0) {
                                            text += String.format("%s小時", mins / 60);
                                        } else {
                                            text += String.format("%s小時%s分鐘", mins / 60, mins % 60);

                                        }
                                    } else {
                                        text += mins + "分鐘";
                                    }
                                }

                            }
                        }

                        if (StringUtil.isBlank(text)) {
                            stdHealthViewHolder.tvMsymptom.setVisibility(View.GONE);
                        } else {
                            stdHealthViewHolder.tvMsymptom.setVisibility(View.VISIBLE);
                            stdHealthViewHolder.tvMsymptom.setText(text.substring(1));
                        }

                        // heat is hidden when blank or when its integer part is 0, so "0.0" is
                        // hidden; a non-numeric value throws into the outer catch.
                        if (StringUtil.isBlank(heat) || (int) Float.parseFloat(heat) == 0) {
                            stdHealthViewHolder.linearTemperture.setVisibility(View.GONE);
                        } else {
                            stdHealthViewHolder.linearTemperture.setVisibility(View.VISIBLE);
                            stdHealthViewHolder.tvTemperture.setText(String.format("體溫%s度",heat));
                        }

                        // leave_time is hidden when blank or when the four characters from offset
                        // 8 are "0000". The wording checks the handling text built just above, so
                        // this block must stay after it.
                        if(StringUtil.isBlank(leave_time) || leave_time.startsWith("0000",8)){
                            stdHealthViewHolder.tvLeavetime.setVisibility(View.GONE);
                        }else{
                            stdHealthViewHolder.tvLeavetime.setVisibility(View.VISIBLE);
                            if(text.contains("家長帶回")){
                                stdHealthViewHolder.tvLeavetime.setText(DateTools.formatPattern(leave_time, true, "於 HH:mm 由家長帶回"));
                            }else{
                                stdHealthViewHolder.tvLeavetime.setText(DateTools.formatPattern(leave_time, true, "於 HH:mm 離開保健室"));
                            }
                        }

                        if (StringUtil.isBlank(memo)) {
                            stdHealthViewHolder.linearMemo.setVisibility(View.GONE);
                            stdHealthViewHolder.tvMemo.setVisibility(View.GONE);
                        } else {
                            stdHealthViewHolder.linearMemo.setVisibility(View.VISIBLE);
                            stdHealthViewHolder.tvMemo.setVisibility(View.VISIBLE);
                            stdHealthViewHolder.tvMemo.setText(memo);
                        }

                        // Only parent accounts see the sign button, and only while par_signtime is
                        // blank; a tap sends a parent_sign update and hides the button at once,
                        // without waiting for the response.
                        if(accountData.getRole().equals("par")){
                            if(StringUtil.isBlank(parSignTime)){
                                stdHealthViewHolder.tvSign.setVisibility(View.VISIBLE);

                                stdHealthViewHolder.tvSign.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        markRead(index, "parent_sign");
                                        stdHealthViewHolder.tvSign.setVisibility(View.GONE);
                                    }
                                });
                            }else{
                                stdHealthViewHolder.tvSign.setVisibility(View.GONE);
                            }
                        }

                        // Opens the memo in a dialog titled with the registration time.
                        stdHealthViewHolder.linearMemo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessageDialog(DateTools.formatPattern(regdate, true, "yyyy-MM-dd(E) HH:mm 醫囑小叮嚀"), String.format("請注意：%s", memo));
                            }
                        });

                    } else if (viewType == bodyTestType) {
                        BodyTestViewHolder bodyTestViewHolder = (BodyTestViewHolder) holder;
                        // Each test in list adds one degree line. The record is formatted by test
                        // name: names containing 坐姿 or 跳遠 in cm, 仰臥 as a count, anything else as
                        // seconds turned into minutes and seconds, so "425" becomes 7'05".
                        JSONArray list = obj.has("list") ? obj.optJSONArray("list") : new JSONArray();
                        String[] types = new String[list.length()];
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                        String text = "";

                        for (int i = 0; i < list.length(); i++) {
                            JSONObject test = list.optJSONObject(i);
                            String testName = test.optString("testname");
                            String record = test.optString("record", "0");
                            String unit = test.optString("unit");
                            String degree = test.optString("degree");
                            String grade = test.optString("grade", "0");
                            String recordShow = "";

                            // 紀錄
                            if (testName.contains("坐姿")) {
                                recordShow = record.concat(" cm");
                            } else if (testName.contains("跳遠")) {
                                recordShow = record.concat(" cm");
                            } else if (testName.contains("仰臥")) {
                                recordShow = record.concat(" Times");
                            } else {
                                int minute = Integer.parseInt(record) / 60;
                                int secondValue = (Integer.parseInt(record) % 60);
                                String second = secondValue < 10 ? "0" + secondValue : String.valueOf(secondValue);
                                recordShow = String.format("%s'%s\"", minute, second);
                            }
                            text += String.format("%s %s\n", testName, recordShow);

                            if (testName.contains("坐姿")) {
                                types[i] = "柔軟度";
                            } else if (testName.contains("跳遠")) {
                                types[i] = "瞬發力";
                            } else if (testName.contains("仰臥")) {
                                types[i] = "肌肉適能";
                            } else {
                                types[i] = "心肺適能";
                            }

                            // Each line reads name, two tabs, degree, three spaces, "PR grade" and
                            // two trailing spaces, with a newline before every line after the
                            // first and the PR part left out when grade is "0". The degree colour
                            // runs from the degree to the line's end; a medal image replaces the
                            // middle of the three spaces before "PR".
                            String info = String.format("%s%s\t\t%s   %s  ", i == 0 ? "" : "\n", testName, degree, grade.equals("0") ? "" : String.format("PR %s", grade));
                            SpannableString spannableString = new SpannableString(info);
                            int start = info.indexOf(degree), end = info.length(), pr_start = info.indexOf("PR") - 2, pr_end = info.indexOf("PR") - 1;

                            // 等級
                            if (degree.contains("金")) {
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8900")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap medalIcon = ImageTools.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_gold), (int) getResources().getDimension(R.dimen.pic_size_half));
                                spannableString.setSpan(new ImageSpan(HealthRecordInfoActivity.this, medalIcon, ImageSpan.ALIGN_BASELINE), pr_start, pr_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (degree.contains("銀")) {
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#575a5a")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap medalIcon = ImageTools.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_silver), (int) getResources().getDimension(R.dimen.pic_size_half));
                                spannableString.setSpan(new ImageSpan(HealthRecordInfoActivity.this, medalIcon, ImageSpan.ALIGN_BASELINE), pr_start, pr_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (degree.contains("銅")) {
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#d77c00")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap medalIcon = ImageTools.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_copper), (int) getResources().getDimension(R.dimen.pic_size_half));
                                spannableString.setSpan(new ImageSpan(HealthRecordInfoActivity.this, medalIcon, ImageSpan.ALIGN_BASELINE), pr_start, pr_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#00d7ba")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            if (!grade.equals("0")) {
                                Bitmap questionIcon = ImageTools.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_question_blue_bg2), (int) getResources().getDimension(R.dimen.pic_size_half));
                                // The last character, a trailing space, becomes a question icon
                                // that is also clickable, opening a PR explanation built from the
                                // test name, grade and HealthCommon.getFitnessType.
                                spannableString.setSpan(new ImageSpan(HealthRecordInfoActivity.this, questionIcon, ImageSpan.ALIGN_BASELINE), info.length() - 1, info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(@NonNull View widget) {
                                        showAlert(getString(R.string.notice), String.format("「%s」的PR值是%s，代表%s優於%s同性別、年齡的人。", testName, grade, HealthCommon.getInstance().getFitnessType(testName), grade + "%"));
                                    }
                                }, info.length() - 1, info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            spannableStringBuilder.append(spannableString);
                        }

                        LayoutInflater layoutInflater = LayoutInflater.from(HealthRecordInfoActivity.this);
                        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_health_block_bodytest, null);
                        // The fitness block is rebuilt on every bind, after clearing the holder's
                        // container, so reused holders never show an older record.
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

                        bodyTestViewHolder.linearBlockBodyTest.removeAllViews();
                        bodyTestViewHolder.linearBlockBodyTest.addView(linearLayout);
                        // HealthCommon.fillBodyTest fills the freshly inflated block from this
                        // detail row.
                        HealthCommon.fillBodyTest(HealthRecordInfoActivity.this, layoutInflater, obj, linearLayout,null);

                        // LinkMovementMethod is what delivers taps to the ClickableSpan; without
                        // it the question icon would not respond.
                        bodyTestViewHolder.tvDegree.setMovementMethod(LinkMovementMethod.getInstance());
                        bodyTestViewHolder.tvDegree.setHighlightColor(getResources().getColor(R.color.colorPrimary));
                        bodyTestViewHolder.tvDegree.setText(spannableStringBuilder);

                    } else if (viewType == whType) {
                        WhViewHolder whViewHolder = (WhViewHolder) holder;
                        int grade = obj.optInt("gradeid");
                        String sem = obj.optString("sem");
                        String height = obj.optString("height", "0");
                        String weight = obj.optString("weight", "0");
                        double bmi2 = obj.optDouble("bmi2", 0);
                        String bmi_id = obj.optString("bmi_id", "0");
                        String bmi_name = obj.optString("bmi_id_name");
                        String bmi_diff = obj.optString("bmi_id_name").replace("體重", "");
                        double hd_start = obj.optDouble("bmi_hd_start");
                        double hd_end = obj.optDouble("bmi_hd_end");
                        String avg_h = obj.optString("average_height", "0");
                        String avg_w = obj.optString("average_weight", "0");
                        String avg_bmi = obj.optString("average_bmi", "0");
                        String max_h = obj.optString("max_height", "0");
                        String max_w = obj.optString("max_weight", "0");
                        String max_bmi = obj.optString("max_bmi", "0");
                        JSONArray yearList = obj.optJSONArray("yearlist");
                        // The evaluation line uses the BMI status name from the measurement
                        // object.
                        whViewHolder.tvEvaluate.setText(String.format("綜合評估：%s", bmi_name));

                        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_wh, null);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

                        whViewHolder.linearBlockWh.removeAllViews();
                        whViewHolder.linearBlockWh.addView(linearLayout);
                        // fillBmiView receives the detail object wrapped under "wh", the same
                        // shape as a header record.
                        JSONObject obj2 = new JSONObject();
                        obj2.put("wh", obj);
                        HealthCommon.fillBmiView(HealthRecordInfoActivity.this, obj2, linearLayout, 3);

                        // The growth chart is drawn only at position 1, which holds a detail row
                        // only when the first header is open, as setData sets up for "wh". It
                        // plots the whList points against HealthRecordActivity.growthMaps.
                        if (position == 1) {
                            whViewHolder.relative_chart.setVisibility(View.VISIBLE);
                            HealthCommon.setupChart(HealthRecordActivity.growthMaps, obj, whList, whViewHolder.lineChart);
                        } else {
                            whViewHolder.relative_chart.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                // Logging the row data with the error shows which record failed to bind.
                AppLog.log(tag, "object = " + obj);
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts display rows, headers plus any expanded detail rows, not source records.
            return this.list.size();
        }

    }
}
