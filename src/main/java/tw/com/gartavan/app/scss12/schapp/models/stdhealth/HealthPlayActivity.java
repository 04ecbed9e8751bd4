/*
 * Shows one student's height, weight and sight records as an animated figure. After an access
 * check, the screen loads the student named by the "pid" extra, requests that student's records
 * from StdHealthApi, and receives them through the ApiCallback methods. onSuccess keeps a filtered
 * subset in records and builds one tappable label per kept record in sightViews, so the same index
 * refers to the same record in both lists. showRecord draws one record and animates the dash line,
 * the scale image and the figure from the previous lastRate and lastAngle to new values; it can
 * also chain itself from the last record down to index 0. The clothes colour chosen in onConfirm
 * is saved to default shared preferences and selects the icon set used for the figure.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import app.callback.ApiCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.api.StdHealthApi;

import app.data.StudentStore;
import app.data.AccountRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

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

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class HealthPlayActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name, taken as the text after the last '.' of the full name; used only as the
     * log tag.
     */
    private final String className    = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    //Model
    private AccountData        accountInfo;
    private SchoolApp schoolApp;
    private StudentInfo        studentInfo;
    /**
     * Kept records in display order, filled in onSuccess; position i here matches label i in
     * sightViews.
     */
    private final JSONArray records = new JSONArray();

    //UI
    private ConstraintLayout   constraintView;
    private LinearLayout       blockWhContainer, nextPageLayout, playLayout, dashLineLayout, heightLayout;
    private LinearLayout       whBlockView;
    private RoundedImageView   picImage;
    private AlleTextView nameText, classText, weightHistoryText;
    private ImageView          personImage, weightScaleImage;

    private String pid;
    private int[]       clothesIcons;
    /**
     * Height ratio and weight angle reached by the last animation, used as the start values of the
     * next one; 0 means the figure starts from nothing.
     */
    private float       lastRate  = 0;
    private float       lastAngle = 0;
    private List<AlleTextView> sightViews;

    //Lib
    private ProgressDialog progressDialog;

    public HealthPlayActivity() {
        sightViews = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_play);
        // 初始化model
        SchoolApp schoolApp = SchoolApp.getInstance();
        schoolApp.addActivity(this);
        // Any one of the three conditions below keeps the user on this screen; otherwise the same
        // pid is passed on to HealthRecordActivity and this activity closes.
        accountInfo = AccountRepository.getInstance(this).getAccount();
        // 無權限時導回健康紀錄頁
        if (!HealthCommon.isNtpcApp(this)
                && !accountInfo.getRole().equals("20")
                && !accountInfo.getSchno().equals("319998")) {
            Intent i = new Intent(this, HealthRecordActivity.class);
            i.putExtra("pid", getIntent().getStringExtra("pid"));
            startActivity(i);
            finish();
            // The return skips setupContent, so no views are bound and no request is sent for a
            // redirected user.
            return;
        }

        setupContent();

    }

    /**
     * Order matters here: readPid must run before the student lookup, bindViews before the
     * listeners and labels are set, and studentInfo must be non-null before requestRecords, which
     * reads its birthday, grade and sex.
     */
    private void setupContent() {
        schoolApp = SchoolApp.getInstance();

        // Progress Dialog
        progressDialog = new ProgressDialog(this);

        // 讀取傳來的學生資訊
        readPid();

        // UI
        bindViews();
        setClickListeners();
        loadFragment();
        //獲取服裝顏色
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HealthPlayActivity.this);
        // An unset preference (-1) falls back to the yellow set, the same as choice 0; the indices
        // match the order of the colour list in onConfirm.
        switch (sp.getInt("clothes_type", -1)) {
            case 0:
                clothesIcons = HealthCommon.yellowClothes;
                break;
            case 1:
                clothesIcons = HealthCommon.redClothes;
                break;
            case 2:
                clothesIcons = HealthCommon.blueClothes;
                break;
            case 3:
                clothesIcons = HealthCommon.greenClothes;
                break;
            case -1:
                clothesIcons = HealthCommon.yellowClothes;
                break;
        }

        studentInfo = StudentStore.getInstance(this).findByCardId(this.pid);
        if (studentInfo == null) {
            // Without a matching student the screen cannot fill its labels, so a non-cancelable
            // dialog is shown and confirming it closes the activity through onCancel.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("找不到學生")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HealthPlayActivity.this.onCancel();
                        }
                    }).show();
            return;
        }

        PersonalPhotoLoader.showStudentPhoto(picImage, accountInfo.getSchno(),
                studentInfo.getStdId());
        nameText.setText(studentInfo.getName());
        BaseClassInfo classInfo = HealthCommon.findStudentRecord(this,
                studentInfo.getGrade() + studentInfo.getClassNo());
        // Produces the class name, a line break, then the seat number with "號" and a boy or girl
        // label, chosen by whether sex is "1".
        classText.setText(String.format("%s\n%s號 %s", classInfo.getClassName(),
                studentInfo.getSeatNo(),
                studentInfo.getSex().equals("1") ? "男生" : "女生"));

        // This block must be added before any record is shown, because showRecord passes it to
        // HealthCommon.fillBmiView.
        whBlockView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_health_block_wh, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        whBlockView.setLayoutParams(params);
        blockWhContainer.addView(whBlockView);

        // request data
        requestRecords();
    }

    private void animateOnClick(int i, View v) {
        // A tap plays only the tapped record: the chain flag is false, so the animation starts
        // from the current figure position and stops after one step.
        showRecord(i, false);
    }

    /**
     * Shows record index and animates to it. When playChain is true, the end of the height animation calls
     * this again for index - 1, so a chain started at the last index plays every record down to index
     * 0. Any parse or index error is caught and only printed, and then no animation runs.
     */
    private void showRecord(final int index, final boolean playChain) {
        try {
            AlleTextView sightTextView = sightViews.get(index);
            JSONObject record = records.optJSONObject(index);
            JSONObject wh     = record.has("wh")    ? record.optJSONObject("wh")    : new JSONObject();
            JSONObject sight  = record.has("sight") ? record.optJSONObject("sight") : new JSONObject();
            String height = wh.optString("height", "0");
            String weight = wh.optString("weight", "0");
            String bmiId = wh.optString("bmi_id", "0");
            String enear = sight.optString("enear", "0");

            float prevRate = lastRate;
            float prevAngle = lastAngle;

            // Height maps to a fraction of 200 and weight to minus three degrees per unit; for
            // example height 150 and weight 40 give a rate of 0.75 and an angle of -120. A value
            // of 0 or less keeps the previous rate or angle, so an unmeasured field leaves the
            // figure where it was.
            lastRate = Float.parseFloat(height) <= 0 ? lastRate : Float.parseFloat(height) / 200f;
            lastAngle = Float.parseFloat(weight) <= 0 ? lastAngle : Float.parseFloat(weight) * -3f;

            AppLog.debug(className, "last_rate = " + prevRate + ", last_angle = " + prevAngle + ", next_rate = " + lastRate + ", next_angle = " + lastAngle);

            // The icon index is a group base plus a BMI offset: enear "1" uses 0–7, any other
            // value uses 8–15; sex "1" takes the first four of the group and others the next four;
            // bmi_id -1, 0, 1, 2 adds 0 to 3. For example, enear "0", sex "2" and bmi_id "1" give
            // 12 + 2 = 14. A bmi_id outside these four leaves the current image unchanged.
            if (enear.equals("1")) {
                if (studentInfo.getSex().equals("1")) {
                    switch (bmiId) {
                        case "-1":
                            personImage.setImageResource(clothesIcons[0]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesIcons[1]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesIcons[2]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesIcons[3]);
                            break;
                    }
                } else {
                    switch (bmiId) {
                        case "-1":
                            personImage.setImageResource(clothesIcons[4]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesIcons[5]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesIcons[6]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesIcons[7]);
                            break;
                    }
                }
            } else {
                if (studentInfo.getSex().equals("1")) {
                    switch (bmiId) {
                        case "-1":
                            personImage.setImageResource(clothesIcons[8]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesIcons[9]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesIcons[10]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesIcons[11]);
                            break;
                    }
                } else {
                    switch (bmiId) {
                        case "-1":
                            personImage.setImageResource(clothesIcons[12]);
                            break;
                        case "0":
                            personImage.setImageResource(clothesIcons[13]);
                            break;
                        case "1":
                            personImage.setImageResource(clothesIcons[14]);
                            break;
                        case "2":
                            personImage.setImageResource(clothesIcons[15]);
                            break;
                    }
                }
            }

            HealthCommon.fillBmiView(HealthPlayActivity.this, record, whBlockView, 1);

            // Every label is first reset to the plain black style, then only the shown record is
            // redrawn as selected below.
            for (int i = 0 ; i < records.length() ; i++) {
                bindRecordText(sightViews.get(i), records.optJSONObject(i), false);
            }

            bindRecordText(sightTextView, record, true);

            // Shows "未測量" (not measured) when the weight is 0 or less, otherwise the weight
            // followed by "Kg".
            weightHistoryText.setText(Float.parseFloat(weight) <= 0 ? "未測量" : String.format("%sKg", weight));

            // Moves the dash line up by the rate times the container height; with a height of 1000
            // px, going from rate 0 to 0.75 slides it from 0 to -750 px.
            Animation translate = new TranslateAnimation(0, 0, prevRate * -1 * constraintView.getHeight(), lastRate * -1 * constraintView.getHeight());
            translate.setDuration(1000);
            AnimationSet shippingSet = new AnimationSet(false);
            shippingSet.addAnimation(translate);
            shippingSet.setFillAfter(true);

            // Turns the scale image about its centre from the previous angle to the new one.
            Animation rotate = new RotateAnimation(prevAngle, lastAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) ;
            rotate.setDuration(1000);
            AnimationSet backRotate = new AnimationSet(false);
            backRotate.addAnimation(rotate);
            backRotate.setFillAfter(true);

            // Scales the figure from the previous rate to the new one, pivoting on its horizontal
            // centre and bottom edge so it grows upward from its feet.
            Animation hg = new ScaleAnimation(prevRate, lastRate, prevRate, lastRate, Animation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
            hg.setDuration(1000);
            AnimationSet heightGrow = new AnimationSet(false);
            heightGrow.addAnimation(hg);
            heightGrow.setFillAfter(true);

            // The chain is driven from the end of the figure animation, so each next record starts
            // only after the current one has finished.
            heightGrow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The chain ends once index 0 has played; a single tap passes playChain as false and
                    // plays only one record.
                    if (index > 0 && playChain) {
                        showRecord(index - 1, true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            dashLineLayout.startAnimation(shippingSet);
            weightScaleImage.startAnimation(backRotate);
            personImage.startAnimation(heightGrow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * readPid
     * 取得 Intent 中的參數
     * */
    private void readPid() {
        // A missing extra leaves pid null, and the student lookup in setupContent then decides
        // whether the screen can continue.
        pid = getIntent().getStringExtra("pid");
    }

    private void bindViews() {
        blockWhContainer = findViewById(R.id.linear_block_wh);
        picImage         = findViewById(R.id.img_pic);
        nameText         = findViewById(R.id.tv_name);
        classText        = findViewById(R.id.tv_class);
        nextPageLayout   = findViewById(R.id.linear_nextpage);
        constraintView   = findViewById(R.id.constraint_view);
        personImage      = findViewById(R.id.img_person);
        dashLineLayout   = findViewById(R.id.linear_dashline);
        playLayout       = findViewById(R.id.linear_play);
        weightScaleImage = findViewById(R.id.img_weight_scale);
        weightHistoryText= findViewById(R.id.tv_weight_history);
        heightLayout     = findViewById(R.id.linear_height);

    }

    private void setClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next-page button opens the full record screen for the same pid; play resets
                // the figure to zero and then chains through every record from the last index down
                // to 0.
                switch (v.getId()) {
                    case R.id.linear_nextpage:
                        Intent intent = new Intent(HealthPlayActivity.this, HealthRecordActivity.class);
                        intent.putExtra("pid", pid);
                        startActivity(intent);
                        break;
                    case R.id.linear_play:
                        lastRate = lastAngle = 0;
                        showRecord(records.length() - 1, true);
                        break;
                }
            }
        };
        nextPageLayout.setOnClickListener(clickListener);
        playLayout.setOnClickListener(clickListener);
    }

    /**
     * Builds one record label. A blank or "0" gradeid uses the testday date formatted as
     * yyyy/MM/dd, or an empty label when the date is blank. Any other gradeid maps "a", "b" and
     * "c" to 10, 11 and 12 and uses it as an index into HealthCommon.gradeNames; for example "b"
     * reads gradeNames[11] and appends "年級".
     */
    private void bindRecordText(AlleTextView textView, JSONObject data, boolean isSelected) {
        String gradeId = data.optString("gradeid");
        JSONObject wh = data.optJSONObject("wh");
        if (wh == null) {
            wh = new JSONObject();
        }
        String height = wh.optString("height");
        String date = wh.optString("testday");

        String record;
        boolean hasGrade = false;
        if (StringUtil.isBlank(gradeId) || "0".equals(gradeId)) {
            //read from testday
            if (!StringUtil.isBlank(date)) {
                record = DateTools.formatPattern(date, true, "yyyy/MM/dd");
            } else {
                record = "";
            }
        } else {
            //read from gradeid
            hasGrade = true;
            switch (gradeId.toLowerCase(Locale.ROOT)) {
                case "a":
                    gradeId = "10";
                    break;
                case "b":
                    gradeId = "11";
                    break;
                case "c":
                    gradeId = "12";
                    break;
            }
            record = HealthCommon.gradeNames[Integer.parseInt(gradeId)].concat("年級");
        }

        // A selected grade label also gets the height appended; with a height of 152 it ends in "
        // 152cm". Date labels never get the height.
        if (isSelected) {
            textView.setTextColor(Color.parseColor("#ff1d8e"));
            if (hasGrade) {
                record = record.concat(" ").concat(height).concat("cm");
            }
        } else {
            textView.setTextColor(Color.BLACK);
        }

        textView.setText(record);
    }

    /**
     * Puts the toolbar fragment in the top container, adding it the first time and replacing it
     * when one is already there, so the screen never holds two toolbars.
     */
    private void loadFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.modeltopLayout);
            String title = HealthCommon.getInstance().getHealthTitle(this, false);
            if (f == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 39));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 39));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain dismissible notice whose confirm button only closes the dialog.
     */
    private void showMessage(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Sends the getWHAndSight request. The reply, or an error, comes back through onSuccess or
     * onFailure with the same api name, and both of them close the progress dialog opened here.
     */
    private void requestRecords() {
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getWHAndSight");
            para.put("pid", this.pid);
            para.put("birthday", this.studentInfo.getBirthday());
            String grade = this.studentInfo.getGrade().toLowerCase(Locale.ROOT);
            // Letter grades a, b and c count as 1, 2 and 3; a numeric grade is used as it is. The
            // years value is getSeyear minus that number plus one; for example "112" with grade
            // "3" gives 110, and with grade "b" gives 111.
            int y = 1;
            switch (grade) {
                case "a":
                    y = 1;
                    break;
                case "b":
                    y = 2;
                    break;
                case "c":
                    y = 3;
                    break;
                default:
                    y = Integer.parseInt(this.studentInfo.getGrade());
                    break;
            }
            y = Integer.parseInt(this.accountInfo.getSeyear()) - y + 1;
            para.put("years", y);
            // Sex "1" is sent as "1"; any other value is sent as "2".
            para.put("sexid", this.studentInfo.getSex().equals("1") ? "1" : "2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        StdHealthApi api = new StdHealthApi(this);
        api.selectSshisApp("getWHAndSight", schoolApp.getServerUrl(), para, schoolApp.getToken());
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + result);
        this.progressDialog.dismiss();
        switch (apiName) {
            case "getWHAndSight":
                heightLayout.removeAllViews();
                // Only the label list is rebuilt here; the records array is appended to.
                sightViews = new ArrayList<>();
                for (int i = 0 ; i < result.length() ; i++) {
                    JSONObject record = result.optJSONObject(i);
                    String gradeId = record.optString("gradeid");
                    String semId = record.optString("sem");
                    // A result is kept if it is the first one, has sem "2", or has gradeid "0";
                    // all other results are dropped and get no label.
                    if (i == 0 || semId.equals("2") || gradeId.equals("0")) {
                        records.put(record);
                        // The index is read right after the put, so the tap handler refers to this
                        // record's position in records and in sightViews.
                        int recordIndex = records.length() - 1;
                        AlleTextView t = new AlleTextView(this);
                        bindRecordText(t, record, false);
                        t.setTextSize(12);
                        t.setOnClickListener((View v) -> {
                            animateOnClick(recordIndex, v);
                        });
                        heightLayout.addView(t);
                        sightViews.add(t);
                    }
                }
                // When the result is not empty, the first entry is always kept, so records has at
                // least one entry and the chain starts from its last index.
                if (result.length() > 0) {
                    showRecord(records.length() - 1, true);
                } else {
                    showMessage(getString(R.string.notice), "尚無學生健康資訊，請聯絡學校健康中心確認健康資料，謝謝。");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            this.progressDialog.dismiss();
            String message = error.has("message")
                    ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon; with no colon, indexOf gives -1 and the
            // whole message is kept. For example, "E01:Timeout" becomes "Timeout".
            message = message.substring(message.indexOf(":") + 1);
            showMessage(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toolbar confirm action: lets the user pick one of four clothes colours, saves the choice as
     * clothes_type using the same 0–3 mapping as setupContent, and replays every record. lastRate
     * and lastAngle are not reset here, so the replay starts from the figure's current position.
     */
    @Override
    public void onConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("選擇學生服裝樣式")
                .setSingleChoiceItems(new String[]{"黃色","紅色", "藍色", "綠色"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(HealthPlayActivity.this).edit();
                        editor.putInt("clothes_type", which);
                        editor.apply();
                        switch (which) {
                            case 0:
                                clothesIcons = HealthCommon.yellowClothes;
                                break;
                            case 1:
                                clothesIcons = HealthCommon.redClothes;
                                break;
                            case 2:
                                clothesIcons = HealthCommon.blueClothes;
                                break;
                            case 3:
                                clothesIcons = HealthCommon.greenClothes;
                                break;
                        }
                        showRecord(records.length() - 1, true);
                    }
                }).setNeutralButton("取消", null).show();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }
}
