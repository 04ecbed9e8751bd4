/*
 * Shows one student's health summary: name, class, height, weight, BMI and sight, fitness test,
 * health-check results and health-account counts. initialize binds the views and looks up the
 * student by the "pid" intent extra. Then, gated by per-module score values, it sends up to four
 * requests. Each reply comes back through onSuccess, which routes it by API name to a renderer;
 * the renderer fills views and unhides sections that bindViews hid. Tapping a section opens
 * HealthRecordInfoActivity with pid, type and sometimes scroll extras. Info rows download media or
 * fetch a link, ending in onDownloadComplete or linkGot.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import files.DownloadCallback;

import app.callback.ApiCallback;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.api.AppProgramApi;
import app.api.StdHealthApi;

import app.data.AccountRepository;
import app.data.StudentStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import app.base.NetworkStatusActivity;

import app.health.HealthCommon;

import app.util.DateTools;

import files.FileDownloader;
import files.FilePicker;

public class HealthRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {
    /**
     * Hold the latest non-empty replies, set in onSuccess and the renderers. Being public static,
     * they outlive this activity, can be reached by other classes, and keep the previous student's
     * data until a new reply overwrites them.
     */
    public static JSONArray healthAccList = new JSONArray(), whList = new JSONArray(),
            bodyTestList = new JSONArray(), sshisList = new JSONArray();
    /**
     * Growth-percentile maps taken from the extra object of the getWHAndSight reply. showWhData
     * reads them, so onSuccess must assign them before calling by_WH.
     */
    public static JSONObject growthMaps = new JSONObject();
    /**
     * Log tag made from the simple class name: for a.b.HealthRecordActivity, lastIndexOf(".") + 1
     * points just past the last dot, leaving HealthRecordActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appSession;
    private AccountData accountData;
    private RoundedImageView photoView;
    private CardView bmiCard, bodyCheckCard;
    private LinearLayout stdHealthLayout, checkLayout, physicalLayout, bodyCheckLayout;
    private AlleTextView
            nameView, classView,
            heightDataView, heightStatusView, weightDataView, weightStatusView,
            bmiDataView, bmiStatusView, bodyCheckView,
            todayDataView, sesemDataView, seyearWhView, seyearBodyTestView,
            evaluateView,
            weightUnitView, heightUnitView;
    private LinearLayout urLayout, prLayout, bloodLayout, xrayLayout;
    private LinearLayout eyeLayout, earLayout, headLayout, chestLayout, bellyLayout, spineLayout, reproductionLayout, skinLayout, toothDetailLayout;
    private LinearLayout infoLayout, toothSongLayout, toothInfoLayout, eyeInfoLayout, sportInfoLayout, drinkInfoLayout;
    private AlleTextView sshisStatusView, eyeStatusView, earStatusView, headStatusView, chestStatusView, bellyStatusView, spineStatusView, reproductionStatusView, skinStatusView, toothStatusView;
    private AlleTextView eyeView, earView, headView, chestView, bellyView, spineView, reproductionView, skinView, toothView;
    private AlleTextView urStatusView, prStatusView, bloodStatusView, xrayStatusView, urView, prView;
    private StudentInfo studentInfo;
    private ProgressDialog progressDialog;
    /**
     * whBlock is inflated once in initialize and later filled by showWhData. bodyTestBlock is
     * inflated again on every non-empty body-test reply.
     */
    private LinearLayout blockWhLayout, blockBodyTestLayout, whBlock, bodyTestBlock;
    /**
     * Card id of the student, read from the launching intent. It keys the student lookup, three of
     * the request bodies and every detail intent this screen starts.
     */
    private String pid;

    private void loadPid() {
        Intent intent = getIntent();
        // getStringExtra yields null when the launcher did not put a "pid" extra.
        pid = intent.getStringExtra("pid");
    }

    private void initialize() {
        appSession = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        // One shared dialog serves every request and download; whichever callback runs next
        // dismisses it.
        progressDialog = new ProgressDialog(HealthRecordActivity.this);

        // Order matters. pid must be loaded before the student lookup and the listeners use it.
        // Views must be bound before setClickListeners and the visibility calls below touch them.
        // accountData, loaded above, is read by setupToolbar.
        loadPid();
        bindViews();
        setupToolbar();
        setClickListeners();

        // The app flag is checked first, then the account country code. Each branch hides a
        // different subset of info rows; with neither match the whole info area is hidden.
        // setupToolbar repeats the same test to decide on the book icon.
        if (HealthCommon.isNtpcApp(this)) {
            infoLayout.setVisibility(View.VISIBLE);
            sportInfoLayout.setVisibility(View.GONE);
            drinkInfoLayout.setVisibility(View.GONE);
        } else if (accountData.getCountry().equals("20")) {
            infoLayout.setVisibility(View.VISIBLE);
            toothSongLayout.setVisibility(View.GONE);
            toothInfoLayout.setVisibility(View.GONE);
            eyeInfoLayout.setVisibility(View.GONE);
        } else {
            infoLayout.setVisibility(View.GONE);
        }

        studentInfo = StudentStore.getInstance(this).findByCardId(pid);

        // Without a matching student nothing can render, so a non-cancelable dialog is shown. Its
        // only button finishes the activity through onCancel.
        if (studentInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("找不到學生")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    })
                    .show();
        } else {
            PersonalPhotoLoader.showStudentPhoto(photoView, accountData.getSchno(), studentInfo.getStdId());
            nameView.setText(studentInfo.getName());
            // The class record is keyed by grade text concatenated with class number; for example,
            // grade "3" with class "05" gives the key "305".
            BaseClassInfo baseClassInfo = HealthCommon.findStudentRecord(this, (studentInfo.getGrade() + studentInfo.getClassNo()));
            // Sex code "1" prints 男生 (boy); any other value prints 女生 (girl).
            classView.setText(String.format("%s %s號 %s", baseClassInfo.getClassName(), studentInfo.getSeatNo(),
                    studentInfo.getSex().equals("1") ? "男生" : "女生"));
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated and attached only once, here. It must exist before the getWHAndSight reply,
            // because showWhData hands it to fillBmiView.
            whBlock = (LinearLayout) inflater.inflate(R.layout.item_health_block_wh, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            whBlock.setLayoutParams(params);
            blockWhLayout.addView(whBlock);
            // The role flag passed in is true only for role "par". With a positive score the
            // section is made visible right away, before its data arrives; otherwise it stays
            // hidden and no request is sent.
            if (HealthCommon.getScoreValue(this, "stdhealth", accountData.getRole().equals("par")) > 0) {
                requestHealthAcc();
                stdHealthLayout.setVisibility(View.VISIBLE);
            } else {
                stdHealthLayout.setVisibility(View.GONE);
            }

            // A positive web-health score sends three separate requests. Each reply is routed by
            // its own API name in onSuccess and unhides only its own section.
            if (HealthCommon.getScoreValue(this, "web-health", accountData.getRole().equals("par")) > 0) {
                requestWhAndSight();
                requestSshis();
                requestBodyTest();
            }
        }
    }

    /**
     * Caches every view once per layout inflation. It also hides the four data sections so that
     * only sections with real data appear later.
     */
    private void bindViews() {
        blockWhLayout = findViewById(R.id.linear_block_wh);
        blockBodyTestLayout = findViewById(R.id.linear_block_bodytest);
        photoView = findViewById(R.id.img_pic);
        bmiCard = findViewById(R.id.card_bmi);
        bodyCheckCard = findViewById(R.id.cardview_bodycheck);
        infoLayout = findViewById(R.id.linear_information);
        toothSongLayout = findViewById(R.id.linear_info_tooth_song);
        toothInfoLayout = findViewById(R.id.linear_info_tooth);
        eyeInfoLayout = findViewById(R.id.linear_info_eye);
        sportInfoLayout = findViewById(R.id.linear_info_chiayi_sport);
        drinkInfoLayout = findViewById(R.id.linear_info_chiayi_drink);
        stdHealthLayout = findViewById(R.id.linear_stdhealth);
        checkLayout = findViewById(R.id.linear_check);
        physicalLayout = findViewById(R.id.linear_physical);
        bodyCheckLayout = findViewById(R.id.linear_bodycheck);
        nameView = findViewById(R.id.tv_name);
        classView = findViewById(R.id.tv_class);
        heightDataView = findViewById(R.id.tv_height_data);
        heightStatusView = findViewById(R.id.tv_height_status);
        weightDataView = findViewById(R.id.tv_weight_data);
        weightStatusView = findViewById(R.id.tv_weight_status);
        bmiDataView = findViewById(R.id.tv_bmi_data);
        bmiStatusView = findViewById(R.id.tv_bmi_status);
        todayDataView = findViewById(R.id.tv_stdhealth_today_data);
        sesemDataView = findViewById(R.id.tv_stdhealth_sesem_data);
        evaluateView = findViewById(R.id.tv_evaluate);
        bodyCheckView = findViewById(R.id.tv_bodycheck);
        sshisStatusView = findViewById(R.id.tv_sshis_status);
        eyeStatusView = findViewById(R.id.tv_eye_status);
        earStatusView = findViewById(R.id.tv_ear_status);
        headStatusView = findViewById(R.id.tv_head_status);
        chestStatusView = findViewById(R.id.tv_chest_status);
        bellyStatusView = findViewById(R.id.tv_belly_status);
        spineStatusView = findViewById(R.id.tv_spine_status);
        reproductionStatusView = findViewById(R.id.tv_reproduction_status);
        skinStatusView = findViewById(R.id.tv_skin_status);
        toothStatusView = findViewById(R.id.tv_tooth_status);
        eyeView = findViewById(R.id.tv_eye);
        earView = findViewById(R.id.tv_ear);
        headView = findViewById(R.id.tv_head);
        chestView = findViewById(R.id.tv_chest);
        bellyView = findViewById(R.id.tv_belly);
        spineView = findViewById(R.id.tv_spine);
        reproductionView = findViewById(R.id.tv_reproduction);
        skinView = findViewById(R.id.tv_skin);
        toothView = findViewById(R.id.tv_tooth);
        urView = findViewById(R.id.tv_ur);
        prView = findViewById(R.id.tv_pr);
        seyearWhView = findViewById(R.id.tv_seyear_wh);
        seyearBodyTestView = findViewById(R.id.tv_seyear_bodytest);
        weightUnitView = findViewById(R.id.tv_weight_unit);
        heightUnitView = findViewById(R.id.tv_height_unit);
        urLayout = findViewById(R.id.linear_ur);
        urStatusView = findViewById(R.id.tv_ur_status);
        prLayout = findViewById(R.id.linear_pr);
        prStatusView = findViewById(R.id.tv_pr_status);
        bloodLayout = findViewById(R.id.linear_blood);
        bloodStatusView = findViewById(R.id.tv_blood_status);
        xrayLayout = findViewById(R.id.linear_xray);
        xrayStatusView = findViewById(R.id.tv_xray_status);
        eyeLayout = findViewById(R.id.linear_eye);
        earLayout = findViewById(R.id.linear_ear);
        headLayout = findViewById(R.id.linear_head);
        chestLayout = findViewById(R.id.linear_chest);
        bellyLayout = findViewById(R.id.linear_belly);
        spineLayout = findViewById(R.id.linear_spine);
        reproductionLayout = findViewById(R.id.linear_reproduction);
        skinLayout = findViewById(R.id.linear_skin);
        toothDetailLayout = findViewById(R.id.linear_tooth);

        //預設隱藏尚無資料的區域
        stdHealthLayout.setVisibility(View.GONE);
        // These become visible only inside the renderers, after a non-empty reply arrives.
        checkLayout.setVisibility(View.GONE);
        physicalLayout.setVisibility(View.GONE);
        bodyCheckLayout.setVisibility(View.GONE);
    }

    private void setClickListeners() {

        // One listener serves the three summary sections. It picks the "type" extra from the
        // clicked view's id.
        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HealthRecordActivity.this,
                        HealthRecordInfoActivity.class);
                intent.putExtra("pid", pid);
                AppLog.log(className, "pid = " + pid);

                // Only the three ids registered below can reach this switch, so "type" is always
                // set before the activity starts.
                switch (view.getId()) {
                    case R.id.linear_check:
                        intent.putExtra("type", "wh");
                        break;
                    case R.id.linear_physical:
                        intent.putExtra("type", "bodytest");
                        break;
                    case R.id.linear_stdhealth:
                        intent.putExtra("type", "stdhealth");
                        break;
                }
                startActivity(intent);
            }
        };

        stdHealthLayout.setOnClickListener(btnClick);
        checkLayout.setOnClickListener(btnClick);
        physicalLayout.setOnClickListener(btnClick);

        toothSongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays up until onDownloadComplete dismisses it.
                progressDialog.setMessage("下載中...");
                progressDialog.show();
                // Letter grades a, b and c, in either case, map to 10, 11 and 12. Any other grade
                // must parse as an integer, or parseInt throws NumberFormatException. Example:
                // grade "2" chooses tee_song1.mp3, and grade "A" (10) chooses tee_song2.mp3.
                String gradeId = studentInfo.getGrade().toLowerCase(Locale.ROOT);
                int gradeNum = 0;
                switch (gradeId) {
                    case "a":
                        gradeNum = 10;
                        break;
                    case "b":
                        gradeNum = 11;
                        break;
                    case "c":
                        gradeNum = 12;
                        break;
                    default:
                        gradeNum = Integer.parseInt(studentInfo.getGrade());
                        break;
                }

                String songFileName = gradeNum<= 2? "tee_song1.mp3" : "tee_song2.mp3";
                String urlPath = String.format("%s/web-health/public/%s", appSession.getTargetUrlBase(), songFileName);
                // The same name is used as the remote file name and the local file name. The
                // result arrives in onDownloadComplete.
                FileDownloader.download(HealthRecordActivity.this, urlPath, songFileName);
            }
        });

        toothInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.setMessage("下載中...");
                progressDialog.show();
                // A single fixed video, whatever the grade, fetched from the same public folder as
                // the songs.
                String urlPath = appSession.getTargetUrlBase().concat("/web-health/public/tee.mp4");
                FileDownloader.download(HealthRecordActivity.this, urlPath, "tee.mp4");
            }
        });

        eyeInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each info row sends only a keyword. The reply comes back as apiName "getLink"
                // and is opened by linkGot.
                requestLinkInfo("health_sight");
            }
        });

        sportInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLinkInfo("chiayi_sport");
            }
        });

        drinkInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLinkInfo("chiayi_drink");
            }
        });

        // Every health-check row opens the detail screen with type "sshis", plus a "scroll" key
        // that picks the part to show. The ur and pr rows share the key "lab".
        View.OnClickListener sshisBtn = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HealthRecordActivity.this,
                        HealthRecordInfoActivity.class);
                intent.putExtra("pid", pid);
                intent.putExtra("type", "sshis");
                switch (view.getId()) {
                    case R.id.linear_eye:
                        intent.putExtra("scroll", "eye");
                        break;
                    case R.id.linear_ear:
                        intent.putExtra("scroll", "ear");
                        break;
                    case R.id.linear_head:
                        intent.putExtra("scroll", "head");
                        break;
                    case R.id.linear_chest:
                        intent.putExtra("scroll", "chest");
                        break;
                    case R.id.linear_belly:
                        intent.putExtra("scroll", "belly");
                        break;
                    case R.id.linear_spine:
                        intent.putExtra("scroll", "spine");
                        break;
                    case R.id.linear_reproduction:
                        intent.putExtra("scroll", "reproduction");
                        break;
                    case R.id.linear_skin:
                        intent.putExtra("scroll", "skin");
                        break;
                    case R.id.linear_tooth:
                        intent.putExtra("scroll", "tooth");
                        break;
                    case R.id.linear_ur:
                    case R.id.linear_pr:
                        intent.putExtra("scroll", "lab");
                        break;
                    case R.id.linear_blood:
                        intent.putExtra("scroll", "blood");
                        break;
                    case R.id.linear_xray:
                        intent.putExtra("scroll", "xray");
                        break;
                }
                startActivity(intent);
            }
        };

        eyeLayout.setOnClickListener(sshisBtn);
        earLayout.setOnClickListener(sshisBtn);
        headLayout.setOnClickListener(sshisBtn);
        chestLayout.setOnClickListener(sshisBtn);
        bellyLayout.setOnClickListener(sshisBtn);
        spineLayout.setOnClickListener(sshisBtn);
        reproductionLayout.setOnClickListener(sshisBtn);
        skinLayout.setOnClickListener(sshisBtn);
        toothDetailLayout.setOnClickListener(sshisBtn);
        urLayout.setOnClickListener(sshisBtn);
        prLayout.setOnClickListener(sshisBtn);
        bloodLayout.setOnClickListener(sshisBtn);
        xrayLayout.setOnClickListener(sshisBtn);
        // bodyCheckLayout matches no case in the switch, so its intent carries only pid and type,
        // with no scroll key.
        bodyCheckLayout.setOnClickListener(sshisBtn);
    }

    @Override
    public void onCancel() {
        // Also reached from the student-not-found dialog, which leaves the screen by finishing it.
        finish();
    }

    @Override
    public void onConfirm() {
        // Opens the health Q&A screen.
        startActivity(new Intent(HealthRecordActivity.this, HealthQAActivity.class));
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onDownloadComplete(JSONObject response, String path) {
        // Posts its work to the UI thread so the toast and the file-opening intent run there,
        // whatever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HealthRecordActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(className, "path = " + path);
                // On Android Q (API 29) and later, the path is parsed as a URI string. Below that
                // it is converted to a File first, and an IOException from that step is only
                // logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(HealthRecordActivity.this, uri);
                } else {
                    try {
                        File contentUri = FilePicker.toFile(path);
                        FilePicker.openFile(HealthRecordActivity.this, contentUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        progressDialog.dismiss();
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            // Falls back to the generic error string when the reply has no "message" key.
            String messageStr = response.has("message") ?
                    response.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps only the text after the first colon. For example, "E01:Timeout" becomes
            // "Timeout". Text without a colon is kept whole, because indexOf gives -1 and -1 + 1
            // is 0.
            messageStr = messageStr.substring(messageStr.indexOf(":") + 1);
            showError(getString(R.string.error), messageStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initialize, because bindViews looks up views in it.
        super.onCreate(savedInstanceState);

        SchoolApp appSession = SchoolApp.getInstance();
        appSession.registerActivity(this);

        setContentView(R.layout.activity_health_record);
        initialize();
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + response + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "get_health_acc":
                // optJSONObject(0) returns null on an empty array, so an empty object is used
                // instead.
                JSONObject accInfo = response.optJSONObject(0) == null ?
                        new JSONObject() : response.optJSONObject(0);
                // A missing acc_list becomes an empty array. The today count and the semester
                // count are both read from this reply.
                healthAccList = accInfo.has("acc_list") ?
                        accInfo.optJSONArray("acc_list") : new JSONArray();
                // optInt returns 0 when "today_count" is absent, so the view then shows 0.
                int todayCount = accInfo.optInt("today_count");
                todayDataView.setText(String.valueOf(todayCount));
                // Only the first acc_list entry is read. Its datalist length is shown only when
                // its seyear and sesem equal the account's own; otherwise sesemDataView keeps
                // whatever text it had.
                JSONObject byYear = healthAccList.optJSONObject(0) == null ?
                        new JSONObject() : healthAccList.optJSONObject(0);
                JSONArray dataList = byYear.has("datalist") ?
                        byYear.optJSONArray("datalist") : new JSONArray();
                String seyear = byYear.optString("seyear");
                String sesem = byYear.optString("sesem");
                if (seyear.equals(accountData.getSeyear())
                        && sesem.equals(accountData.getSesem())) {
                    sesemDataView.setText(String.valueOf(dataList.length()));
                }
                break;
            case "getWHAndSight":
                // Must come before by_WH, because showWhData picks the percentile maps from
                // growthMaps.
                growthMaps = extra;
                by_WH(response);
                break;
            case "getSshis":
                sSHIS(response);
                break;
            case "getLink":
                linkGot(response);
                break;
            case "getStdBodyTest":
                byBodyTest(response);
                break;
        }
    }

    /**
     * Renders the fitness test from the first element of the reply. An empty reply hides the
     * section and leaves bodyTestList unchanged.
     */
    private void byBodyTest(JSONArray response) {
        if (response.length() > 0) {
            bodyTestList = response;
            JSONObject all = response.optJSONObject(0);
            JSONArray myTestList = all.has("my_test_list") ?
                    all.optJSONArray("my_test_list") : new JSONArray();
            // An absent first test becomes an empty object, so the optString reads below return
            // empty strings instead of failing.
            JSONObject myTestObj = myTestList.optJSONObject(0) == null ?
                    new JSONObject() : myTestList.optJSONObject(0);
            if (myTestList.equals(new JSONArray())) {
                physicalLayout.setVisibility(View.GONE);
            } else {
                physicalLayout.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(this);
                bodyTestBlock = (LinearLayout) inflater.inflate(R.layout.item_health_block_bodytest, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                bodyTestBlock.setLayoutParams(params);
                // Clearing first means a repeated reply replaces the block instead of stacking a
                // second copy.
                blockBodyTestLayout.removeAllViews();
                blockBodyTestLayout.addView(bodyTestBlock);
                String btSeyear = myTestObj.optString("seyear");
                String btSesem = myTestObj.optString("sesem");
                // The label indexes HealthCommon.numerals with the offset computed from the test's
                // seyear. Semester "1" prints 上 (first); any other value prints 下 (second).
                if (studentInfo != null) {
                    seyearBodyTestView.setText(String.format("%s年級 %s學期",
                            HealthCommon.numerals[HealthCommon.calcGradeOffsetA(btSeyear, studentInfo)],
                            btSesem.equals("1") ? "上" : "下"));
                    seyearBodyTestView.setVisibility(View.VISIBLE);
                }
                // Fills the freshly inflated block from the first test entry only.
                HealthCommon.fillBodyTest(this, inflater, myTestObj, bodyTestBlock, studentInfo);
            }
        } else {
            physicalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only a non-empty reply is stored and shown, and only its first element is rendered. An empty
     * reply leaves the section hidden.
     */
    private void by_WH(JSONArray response) {
        if (response.length() > 0) {
            whList = response;
            JSONObject all = response.optJSONObject(0);
            showWhData(all);
            checkLayout.setVisibility(View.VISIBLE);
        }
    }

    private void linkGot(JSONArray response) {
        // Reads "path" from the first element and asks the YouTube app to open it with
        // ACTION_VIEW. If that app is missing, startActivity throws ActivityNotFoundException,
        // which the catch below logs.
        JSONObject obj = response.optJSONObject(0);
        String linkPath = obj.optString("path");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(linkPath));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as by_WH: a non-empty reply is stored, its first element is rendered, and only
     * then is the section unhidden.
     */
    private void sSHIS(JSONArray response) {
        if (response.length() > 0) {
            sshisList = response;
            JSONObject all = response.optJSONObject(0);
            showSshis(all);
            bodyCheckLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showSshis(JSONObject all) {
        // SSHIS
        String gradeId = all.optString("gradeid", "0");
        // Each missing sub-object becomes empty, so every opt read below falls back to 0 or an
        // empty string.
        JSONObject ssObj = all.has("sshis_data") ?
                all.optJSONObject("sshis_data") : new JSONObject();
        JSONObject checkObj = ssObj.has("check") ?
                ssObj.optJSONObject("check") : new JSONObject();
        JSONObject labObj = ssObj.has("lab") ?
                ssObj.optJSONObject("lab") : new JSONObject();
        JSONObject blObj = ssObj.has("bloodcheck") ?
                ssObj.optJSONObject("bloodcheck") : new JSONObject();
        JSONObject xrObj = ssObj.has("xray") ?
                ssObj.optJSONObject("xray") : new JSONObject();

        int someProblem = checkObj.optInt("someproblem");
        String subjects = checkObj.optString("subjects"); // 有異狀時，建議就診科別
        String checkDate = checkObj.optString("date1");
        // A missing key reads as 0, which setCheckStatus shows as 正常 (normal). A missing lab
        // status also reads as 0 and gets the plain white row.
        int eyeStatus = checkObj.optInt("eye");
        int earStatus = checkObj.optInt("ent");
        int headStatus = checkObj.optInt("neck");
        int chestStatus = checkObj.optInt("chest");
        int bellyStatus = checkObj.optInt("abdomen");
        int spineStatus = checkObj.optInt("spine");
        int reproductionStatus = checkObj.optInt("urogenital");
        int skinStatus = checkObj.optInt("skin");
        int toothStatus = checkObj.optInt("mouth");
        int urStatus = labObj.optInt("ur");
        int prStatus = labObj.optInt("pr");
        String urNameStatus = labObj.optString("ur_name");
        String prNameStatus = labObj.optString("pr_name");
        int bloodStatus = blObj.optInt("bloodcheck_sem");
        int xrayStatus = xrObj.optInt("xray_sem");

        // Without a grade, the date is shown if there is one; if there is no date either, the
        // whole card is hidden. With a grade, a heading is built from it instead.
        if (StringUtil.isBlank(gradeId) || gradeId.equals("0")) {
            if (!StringUtil.isBlank(checkDate)) {
                String checkDateFmt = DateTools.formatPattern(checkDate, true, "yyyy/MM/dd");
                bodyCheckView.setText(String.format("診斷日期 %s", checkDateFmt));
            } else
                bodyCheckCard.setVisibility(View.GONE);
        } else {
            // Same letter mapping as elsewhere: "B" becomes 11, which then indexes
            // HealthCommon.numerals. Non-letter grades must parse as integers.
            String gradeLowerCase = gradeId.toLowerCase(Locale.ROOT);
            int gradeNum = 0;
            switch (gradeLowerCase) {
                case "a":
                    gradeNum = 10;
                    break;
                case "b":
                    gradeNum = 11;
                    break;
                case "c":
                    gradeNum = 12;
                    break;
                default:
                    gradeNum = Integer.parseInt(gradeId);
                    break;
            }
            bodyCheckView.setText(String.format("%s年級 診斷資料",
                    HealthCommon.numerals[gradeNum]));
        }

        // Only the value 1 counts as a problem. The heading then names the clinics to visit, taken
        // from "subjects"; any other value prints no abnormality.
        if (someProblem == 1) {
            sshisStatusView.setText(String.format("綜合評估：有異狀" +
                            "    須就診科別：%s",
                    subjects));
        } else {
            sshisStatusView.setText("綜合評估：無異狀");
        }

        // Each body part goes through the same styling rules, so a part whose status changes on a
        // later reply is restyled correctly.
        setCheckStatus(eyeStatus, eyeLayout, eyeView, eyeStatusView);
        setCheckStatus(earStatus, earLayout, earView, earStatusView);
        setCheckStatus(headStatus, headLayout, headView, headStatusView);
        setCheckStatus(chestStatus, chestLayout, chestView, chestStatusView);
        setCheckStatus(bellyStatus, bellyLayout, bellyView, bellyStatusView);
        setCheckStatus(spineStatus, spineLayout, spineView, spineStatusView);
        setCheckStatus(reproductionStatus, reproductionLayout, reproductionView, reproductionStatusView);
        setCheckStatus(skinStatus, skinLayout, skinView, skinStatusView);
        setCheckStatus(toothStatus, toothDetailLayout, toothView, toothStatusView);

        // Status text comes straight from the server's name fields; the numeric codes below only
        // choose visibility and colours.
        urStatusView.setText(urNameStatus);
        prStatusView.setText(prNameStatus);
        bloodStatusView.setText(bloodStatus == 1 ? "已受檢" : "未受檢");
        xrayStatusView.setText(xrayStatus == 1 ? "已受檢" : "未受檢");

        // Code 9 hides the urine row. Codes 1 or 3 give it a red background with light text. Any
        // other code, including a missing value (0), shows it on the white background.
        if (urStatus == 9) {
            urLayout.setVisibility(View.GONE);
        } else if (urStatus == 1 || urStatus == 3) {
            urLayout.setVisibility(View.VISIBLE);
            urView.setTextColor(Color.parseColor("#ffffff"));
            urStatusView.setTextColor(Color.parseColor("#f5ff91"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            urLayout.setVisibility(View.VISIBLE);
            urView.setTextColor(Color.parseColor("#000000"));
            urStatusView.setTextColor(Color.parseColor("#5a5a5a"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        // Same rules as the ur row: 9 hides it, 1 or 3 turn it red, and anything else shows it
        // plain.
        if (prStatus == 9) {
            prLayout.setVisibility(View.GONE);
        } else if (prStatus == 1 || prStatus == 3) {
            prLayout.setVisibility(View.VISIBLE);
            prView.setTextColor(Color.parseColor("#ffffff"));
            prStatusView.setTextColor(Color.parseColor("#f5ff91"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            prLayout.setVisibility(View.VISIBLE);
            prView.setTextColor(Color.parseColor("#000000"));
            prStatusView.setTextColor(Color.parseColor("#5a5a5a"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        // Blood test and X-ray rows appear only when the value is exactly 1. Otherwise they are
        // hidden, so their 未受檢 (not examined) text is never seen.
        if (bloodStatus == 1) {
            bloodLayout.setVisibility(View.VISIBLE);
            bloodStatusView.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            bloodLayout.setVisibility(View.GONE);
        }

        if (xrayStatus == 1) {
            xrayLayout.setVisibility(View.VISIBLE);
            xrayStatusView.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            xrayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the row to the normal colours before branching. Without this reset, a row styled red
     * on one reply would keep red colours after a later normal reply.
     */
    private void setCheckStatus(int status, LinearLayout linearLayout, AlleTextView textView, AlleTextView statusView) {
        textView.setTextColor(Color.parseColor("#000000"));
        statusView.setTextColor(Color.parseColor("#5a5a5a"));
        linearLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        // -1 prints 未實施 (not performed) and 0 prints 正常 (normal). Any other value is shown as a
        // count with a red background; for example, 2 prints 2項異常 (2 items abnormal).
        if (status == -1) {
            statusView.setText("未實施");
        } else if (status == 0) {
            statusView.setText("正常");
        } else {
            textView.setTextColor(Color.parseColor("#ffffff"));
            statusView.setTextColor(Color.parseColor("#f4ff91"));
            statusView.setText(String.format("%s項異常", status));
            linearLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }
    }

    /**
     * Builds the toolbar fragment with the health title. Any exception is caught and logged, so a
     * toolbar failure does not stop initialize.
     */
    private void setupToolbar() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment toolbarFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

            String title = HealthCommon.getInstance().getHealthTitle(HealthRecordActivity.this, false);
            // The book icon is passed under the same two conditions that show the info area in
            // initialize; otherwise 0 is passed.
            int book = HealthCommon.isNtpcApp(this) || accountData.getCountry().equals("20") ?
                    R.drawable.icon_book : 0 ;

            ToolbarFragment fragment = ToolbarFragment.newCustomInstance(title, 0, book);

            // Adds the fragment on first creation and replaces an existing one otherwise.
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved.
            if (toolbarFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the height, weight, BMI and term views from the first getWHAndSight element. Height
     * and weight are compared against the 50th-percentile values in growthMaps.
     */
    private void showWhData(JSONObject all) {
        JSONObject whObj = all.has("wh") ?
                all.optJSONObject("wh") : new JSONObject();
        JSONObject sightObj = all.has("sight") ?
                all.optJSONObject("sight") : new JSONObject();

        int gradeInt = all.optInt("gradeid");
        String sem = all.optString("sem");
        String sexid = whObj.optString("sexid");
        String age = whObj.optString("age");
        // Height and weight default to "0" so that Float.parseFloat below gets a number when the
        // keys are absent.
        String height = whObj.optString("height", "0");
        String weight = whObj.optString("weight", "0");
        double bmi = whObj.optDouble("bmi2", 0);
        String bmiState = whObj.optString("bmi_id");
        // Drops the word 體重 (weight) from the BMI status name, so the short badge shows only the
        // category word.
        String bmiStatus = whObj.optString("bmi_id_name").replace("體重", "");
        double normalHeight = whObj.optDouble("bmi_hd_start");
        double normalWeight = whObj.optDouble("bmi_hd_end");
        String avgBMI = whObj.optString("average_bmi", "0");
        String tallestH = whObj.optString("max_height", "0");
        String heaviestW = whObj.optString("max_weight", "0");
        String maxBMI = whObj.optString("max_bmi", "0");
        String bmiDate = whObj.optString("date1"); // 日期

        String sight0l2 = sightObj.optString("sight0l2", "0");
        String sight0r2 = sightObj.optString("sight0r2", "0");
        String enear = sightObj.optString("enear", "0");
        String efar = sightObj.optString("efar", "0");
        String esan = sightObj.optString("esan", "0");
        String eweak = sightObj.optString("eweak", "0");

        // 歷年成長曲線百分位圖資料
        JSONObject heightMap, weightMap;
        // Uses the sex code in the reply, not the one in studentInfo. "1" selects the male maps
        // and anything else the female maps.
        if (sexid.equals("1")) {
            heightMap = growthMaps.has("male_height_map") ?
                    growthMaps.optJSONObject("male_height_map") : new JSONObject();
            weightMap = growthMaps.has("male_weight_map") ?
                    growthMaps.optJSONObject("male_weight_map") : new JSONObject();
        } else {
            heightMap = growthMaps.has("female_height_map") ?
                    growthMaps.optJSONObject("female_height_map") : new JSONObject();
            weightMap = growthMaps.has("female_weight_map") ?
                    growthMaps.optJSONObject("female_weight_map") : new JSONObject();
        }

        JSONArray heightPr50 = heightMap.optJSONArray("pr50");
        JSONArray weightPr50 = weightMap.optJSONArray("pr50");

        // Scans every pr50 entry for one whose age equals the student's, and the last match wins.
        // With no match the average stays "0", so any positive height reads as above average.
        // Example: height "152.3" against value "150.0" prints 高於平均 (above average).
        String avgHeightForYear = "0";
        for (int j = 0; j < heightPr50.length(); j++) {
            JSONObject objPr50 = heightPr50.optJSONObject(j);
            if (age.equals(objPr50.optString("age"))) {
                avgHeightForYear = objPr50.optString("value");
            }
        }

        String avgWeightForYear = "0";
        for (int j = 0; j < weightPr50.length(); j++) {
            JSONObject objPr50 = weightPr50.optJSONObject(j);
            if (age.equals(objPr50.optString("age"))) {
                avgWeightForYear = objPr50.optString("value");
            }
        }

        // Compared as floats, so "150" and "150.0" count as equal and print 等於平均 (equal to
        // average).
        if (Float.parseFloat(height) > Float.parseFloat(avgHeightForYear)) {
            heightStatusView.setText("高於平均");
        } else if (Float.parseFloat(height) < Float.parseFloat(avgHeightForYear)) {
            heightStatusView.setText("低於平均");
        } else {
            heightStatusView.setText("等於平均");
        }

        if (Float.parseFloat(weight) > Float.parseFloat(avgWeightForYear)) {
            weightStatusView.setText("高於平均");
        } else if (Float.parseFloat(weight) < Float.parseFloat(avgWeightForYear)) {
            weightStatusView.setText("低於平均");
        } else {
            weightStatusView.setText("等於平均");
        }

        // A blank state hides the card with INVISIBLE, which keeps its space in the layout. State
        // "0" gives a green card, and any other state a red one.
        if (StringUtil.isBlank(bmiState)) {
            bmiCard.setVisibility(View.INVISIBLE);
        } else {
            if (bmiState.equals("0")) { // 體位狀態
                bmiCard.setCardBackgroundColor(Color.parseColor("#3fc67d"));
            } else {
                bmiCard.setCardBackgroundColor(Color.parseColor("#ff806b"));
            }
        }

        if (StringUtil.isBlank(bmiStatus)) {
            bmiStatusView.setText("");
            evaluateView.setText("");
        } else {
            bmiStatusView.setText(bmiStatus.replace("體重", "")); // bmi狀態
            // The evaluation line uses the full name with 體重 kept, unlike the badge above.
            evaluateView.setText(String.format("評估：%s", whObj.optString("bmi_id_name")));
        }

        // -9 marks an unmeasured value: the text shows 未測量 (not measured) and the unit label is
        // hidden.
        heightDataView.setText(Float.parseFloat(height) == -9 ?
                "未測量" : height); // 身高的值
        if (Float.parseFloat(height) == -9) {
            heightUnitView.setVisibility(View.GONE);
        }

        weightDataView.setText(Float.parseFloat(weight) == -9 ?
                "未測量" : weight); // 體重的值
        if (Float.parseFloat(weight) == -9) {
            weightUnitView.setVisibility(View.GONE);
        }

        // Any negative BMI shows 未測量. A missing bmi2 defaults to 0 and shows as "0.0".
        bmiDataView.setText(bmi < 0 ? "未測量" : String.valueOf(bmi)); // bmi的值

        // A non-zero grade prints a grade-and-semester label, with semester "1" as 上 and anything
        // else as 下. Without a grade, the measure date is shown if present; otherwise the label is
        // hidden.
        if (gradeInt != 0) {
            seyearWhView.setVisibility(View.VISIBLE);
            seyearWhView.setText(String.format("%s年級 %s學期",
                    HealthCommon.numerals[gradeInt], sem.equals("1") ? "上" : "下"));
        } else {
            if (!StringUtil.isBlank(bmiDate)) {
                String bmiDateFmt = DateTools.formatPattern(bmiDate, true, "yyyy/MM/dd");
                seyearWhView.setVisibility(View.VISIBLE);
                seyearWhView.setText(String.format("量測日期 %s", bmiDateFmt));
            } else {
                seyearWhView.setVisibility(View.GONE);
            }
        }
        // Hands the whole first element to HealthCommon to fill the block attached in initialize.
        HealthCommon.fillBmiView(this, all, whBlock, 2);
    }

    private void showError(String title, String message) {
        // A plain alert with one confirm button that only closes it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    // 連結http
    private void requestLinkInfo(String linkStr) {
        // Requests a link by keyword. The reply comes back to onSuccess as "getLink".
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject postData = new JSONObject();
        try {
            postData.put("keyword", linkStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AppProgramApi(this)
                .fetchLinkInfo(appSession.getAlleUrlBase(), postData);
    }

    // 健康檢查結果
    private void requestSshis() {
        // Builds the health-check query: pid, a year count and a list of yno2s values, both
        // derived from the student's grade.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getSshis");
            postData.put("pid", pid);
            String stdGradeId = studentInfo.getGrade();
            String gradeId = studentInfo.getGrade().toLowerCase(Locale.ROOT);
            // -1 stays as the sentinel for "not a letter grade", so the numeric grade is parsed
            // afterwards.
            int gradeInt = -1;
            switch (gradeId) {
                case "a":
                    gradeInt = 10;
                    break;
                case "b":
                    gradeInt = 11;
                    break;
                case "c":
                    gradeInt = 12;
                    break;
            }

            if (gradeInt == -1) {
                gradeInt = Integer.parseInt(stdGradeId);
            }
            // years = account seyear - grade + 1. For example, seyear "50" and grade "3" give 48.
            postData.put("years", Integer.parseInt(accountData.getSeyear()) - gradeInt + 1);

            // 依年級決定要查詢的 yno2s
            if (gradeInt > 9) {
                // The list grows with the grade. Grade 8 sends "1,4,7", grade 10 or higher sends
                // "1,4,7,10", and grade 0 or below sends an empty string.
                postData.put("yno2s", "1,4,7,10");
            } else if (gradeInt > 6) {
                postData.put("yno2s", "1,4,7");
            } else if (gradeInt > 3) {
                postData.put("yno2s", "1,4");
            } else if (gradeInt > 0) {
                postData.put("yno2s", "1");
            } else {
                postData.put("yno2s", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passes the method name, which is the same name onSuccess later switches on.
        new StdHealthApi(this).selectSshisApp("getSshis", appSession.getTargetUrlBase(),
                postData, appSession.getAccessToken());
    }

    // 身體檢查
    private void requestBodyTest() {
        // Queries the fitness test by the student's stdid, not by pid like the other requests. The
        // reply is handled by byBodyTest.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getStdBodyTest");
            postData.put("stdid", studentInfo.getStdId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        new StdHealthApi(this).selectSshisApp("getStdBodyTest",
                appSession.getTargetUrlBase(),
                postData, appSession.getAccessToken());
    }

    // 健康存摺
    private void requestHealthAcc() {
        // Requests the health account for pid. Its reply is matched in onSuccess under
        // "get_health_acc".
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getHealthAcc");
            postData.put("pid", pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new StdHealthApi(this).getHealthAcc(appSession.getTargetUrlBase(),
                postData, appSession.getAccessToken());
    }

    // 量測紀錄
    private void requestWhAndSight() {
        // Queries the measurement record. The extra object of the reply carries the growth maps
        // stored into growthMaps.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getWHAndSight");
            postData.put("pid", pid);
            postData.put("birthday", studentInfo.getBirthday());
            postData.put("years", HealthCommon.calcGradeOffsetB(accountData.getSeyear(), studentInfo));
            // Any sex code other than "1" is sent as "2".
            postData.put("sexid", studentInfo.getSex().equals("1") ? "1" : "2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new StdHealthApi(this).selectSshisApp("getWHAndSight", appSession.getTargetUrlBase(),
                postData, appSession.getAccessToken());
    }
}
