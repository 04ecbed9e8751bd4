/*
 * Shows one point record passed in through the Intent and lets the person who gave it withdraw it.
 * initData parses the "data", "object" and "permit_idno" extras, binds the views and resolves the
 * student. It also decides whether the take-back button appears, installs the toolbar, wires the
 * button and fills the fields through bindRecord. Confirming the take-back dialog calls
 * sendRemoveRequest, which shows a progress dialog and calls IpointApi under the name
 * "removePoint". The ApiCallback methods dismiss that dialog and toast the outcome, closing the
 * screen on success.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointRecordDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps the text after the last dot of the class name, i.e. "IpointRecordDetailActivity", and
     * uses it as the AppLog tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * data carries the activity-level flags read here (is_manage, is_giver, activity_name), while
     * recordObject holds the record's own fields.
     */
    private JSONObject data;
    private JSONObject recordObject;
    private String permitIdno;
    private StudentInfo permitInfo;
    private AlleTextView reasonText;
    private AlleTextView typeText;
    private AlleTextView dateText;
    private AlleTextView pointText;
    private AlleTextView giverText;
    private AlleTextView uuidText;
    private AlleTextView limitText;
    private AlleTextView memoText;
    private ImageView pictureView;
    private CardView typeCard;
    private LinearLayout takeBackButton;
    private LinearLayout memoLayout;

    /**
     * Needs data and recordObject to be loaded first. The button is made visible only when one of
     * the two flags is set and the record's give_idno equals the idno in IpointHelper.accountInfo.
     */
    private void showManageButton() {
        boolean isSchManage = data.optBoolean("is_manage");
        boolean isStudentManage = data.optBoolean("is_giver");


        if (isSchManage || isStudentManage) {
            // 確定是自己給的點數
            if (recordObject.optString("give_idno").equals(IpointHelper.accountInfo.optString("idno"))) {
                takeBackButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadIntentData() {
        Intent intent = getIntent();

        String data_string = intent.getStringExtra("data");
        String object_string = intent.getStringExtra("object");
        String permit_idno_string = intent.getStringExtra("permit_idno");

        try {
            if (StringUtil.isBlank(data_string)) {
                data = new JSONObject();
            } else {
                data = new JSONObject(data_string);
            }

            if (StringUtil.isBlank(object_string)) {
                recordObject = new JSONObject();
            } else {
                recordObject = new JSONObject(object_string);
            }

            // A blank value leaves permitIdno null, which makes initData fall back to
            // IpointHelper.getCurrentStudent().
            if (!StringUtil.isBlank(permit_idno_string)) {
                permitIdno = permit_idno_string;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        loadIntentData();
        findViews();

        // The student's card id from the Intent takes priority over the current student.
        if (!StringUtil.isBlank(permitIdno)) {
            permitInfo = StudentStore.getInstance(this).findByCardId(permitIdno);
        } else {
            permitInfo = IpointHelper.getCurrentStudent();
        }
        showManageButton();

        // Any exception in this block lands in the catch, such as a NullPointerException when
        // permitInfo is null, so the toolbar is still installed.
        try {
            String classNo = permitInfo.getClassNo();
            String year = permitInfo.getGrade();
            String seatNo = permitInfo.getSeatNo();
            BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(year.concat(classNo));

            // The class lookup key is grade followed by class number, e.g. "3" and "02" give
            // "302". A found class yields "<class name> <seat>號 ", otherwise the form "3年02班 15號",
            // and the student's name is appended after either.
            String name = (classInfo != null) ? String.format("%s %s號 ", classInfo.getClassName(), seatNo) : String.format("%s年%s班 %s號", year, classNo, seatNo);

            name = name + permitInfo.getName();
            setToolbarTitle(name);
        } catch (Exception ex) {
            setToolbarTitle("");
        }

        setupRemoveListener();
        bindRecord();
    }

    private void bindRecord() {
        String uuid = recordObject.optString("uuid");
        String recordDate = recordObject.optString("date");
        String typeId = recordObject.optString("reason_type_id");
        String pictureUrl = recordObject.optString("picture");
        int point = recordObject.optInt("point");
        String giverName = recordObject.optString("give_name");
        String giverPos = recordObject.optString("give_posname");
        String giverRole = recordObject.optString("give_role");
        String pointLimitId = recordObject.optString("point_limit_id");
        String reason = recordObject.optString("reason");
        String pointType = recordObject.optString("point_type_id");
        String memo = recordObject.optString("memo");
        AppLog.log(tag, "object = " + recordObject);

        // The color is parsed only when typeId is non-empty. Color.parseColor throws
        // IllegalArgumentException for text it cannot read as a color.
        String hex = IpointHelper.getTypeColor(typeId);

        if (!"".equals(typeId) && typeId != null) {
            typeCard.setCardBackgroundColor(Color.parseColor(hex));
            typeCard.setVisibility(View.VISIBLE);
        } else {
            typeCard.setVisibility(View.GONE);
        }

        // sch 老師, par 家長, std 學生

        String giverString;

        // Point type "02" gets a fixed system label. Otherwise the label is the giver's name, a
        // role word from give_role (empty for an unknown role) and the action. Because the test is
        // point > 0, a zero point counts as a deduction. For example, role "par" with point -3
        // gives "<name>家長 扣點".
        if (pointType.equals("02"))
        {
            giverString = point > 0 ? "系統入點" : "系統扣點";
        } else {
            String roleName = "";
            switch (giverRole) {
                case "sch":
                    roleName = "老師";
                    break;

                case "par":
                    roleName = "家長";
                    break;

                case "std":
                    roleName = "學生";
                    break;
            }

            giverString = String.format("%s%s %s", giverName, roleName, point > 0 ? "給點" : "扣點");
        }

        reasonText.setText(reason);
        typeText.setText(IpointHelper.typeNames.get(typeId));
        dateText.setText(DateTools.formatPattern(recordDate, true, "yyyy-MM-dd HH:mm:ss"));
        // The raw integer is shown here, without IpointHelper.formatPoint.
        pointText.setText(String.format("%s點", point));
        giverText.setText(giverString);
        uuidText.setText(uuid);
        limitText.setText(IpointHelper.pointLimitNames.get(pointLimitId));

        // A blank memo hides the whole memo row, so memoText is only filled when there is text.
        if (StringUtil.isBlank(memo))
        {
            memoLayout.setVisibility(View.GONE);
        }
        else
        {
            memoText.setText(memo);
        }


        // optString returns the text "null" for a JSON null value, so both cases skip loading a
        // picture.
        if (pictureUrl.isEmpty() || pictureUrl.equals("null")) {

        } else {
            // The picture path is relative and is joined to the school server's base URL to form
            // the full URL.
            String imageUrl = schoolApp.getTargetUrlBase().concat(pictureUrl);
            // Glide shows icon_picture if the image fails to load.
            Glide.with(this).load(imageUrl).error(R.drawable.icon_picture).into(pictureView);
        }
    }

    private void findViews() {
        reasonText = findViewById(R.id.tv_reason);
        typeText = findViewById(R.id.tv_type);
        dateText = findViewById(R.id.tv_date);
        pointText = findViewById(R.id.tv_point);
        giverText = findViewById(R.id.tv_giver);
        uuidText = findViewById(R.id.tv_uuid);
        limitText = findViewById(R.id.tv_limit);
        pictureView = findViewById(R.id.img_pic);
        typeCard = findViewById(R.id.card_type);
        takeBackButton = findViewById(R.id.btn_takeback);
        memoText = findViewById(R.id.tv_memo);
        memoLayout = findViewById(R.id.linear_memo);
    }


    /**
     * Confirming in the dialog starts the removal request. The cancel button has no listener and
     * only closes the dialog.
     */
    private void setupRemoveListener() {
        takeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(IpointRecordDetailActivity.this).setTitle(getString(R.string.notice)).setMessage("確定收回點數嗎？").setCancelable(true).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestRemoveFrom(IpointRecordDetailActivity.this);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    /**
     * Static entry point used by the dialog callback; it forwards to the private instance method
     * on the given activity.
     */
    static void requestRemoveFrom(IpointRecordDetailActivity activity) {
        activity.sendRemoveRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record_detail_new);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    private void setToolbarTitle(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(data.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(data.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The progress dialog shown here is dismissed in onSuccess or onFailure. The "removePoint"
     * name passed to updateRecord must match the case labels in those callbacks for the toast and
     * finish to happen.
     */
    private void sendRemoveRequest() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "removeRecord");
            para.put("uuid", recordObject.optString("uuid"));
            para.put("status", "8");

            new IpointApi(this).updateRecord("removePoint", schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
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


    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        progressDialog.dismiss();

        switch (apiName) {
            case "removePoint":
                Toast.makeText(this, "收回失敗", Toast.LENGTH_SHORT).show();
                break;


        }
    }

    @Override
    public void onSuccess(JSONArray responseArray, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + responseArray + " extra = " + extra);
        progressDialog.dismiss();

        switch (apiName) {
            case "removePoint":
                Toast.makeText(this, "收回成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }
}
