/*
 * Shows the details of one point record. onCreate sets the layout, registers the screen with
 * SchoolApp, then calls initData. initData parses the "data" extra (activity-level fields) and the
 * "object" extra (the record itself) into JSON, finds the views, adds the toolbar, binds the
 * record, and finally fills the activity name and the teacher line. The order matters: bindRecord
 * reads objectJson and writes to views, so parseIntentJson and findViews must run first. Of the
 * ActionListener callbacks, only cancel does anything, and it closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;
import app.model.BaseClassInfo;

import app.util.DateTools;

import app.base.NetworkStatusActivity;

public class IpointRecordDetailActivity extends NetworkStatusActivity implements ActionListener {
    @Override
    public void onCancel() {
        // Cancel from the listener closes this screen; confirm and reset2 are left empty.
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    private SchoolApp schoolApp;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private LinearLayout memoLayout;
    private ImageView iconView, pictureView;
    private AlleTextView activityNameView, teacherNameView, reasonView, typeView, dateView, memoView, pointView, giverView, uuidView, limitView;
    /**
     * After parseIntentJson both fields are non-null, so later opt* reads never need a null check.
     */
    private JSONObject dataJson, objectJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record_detail);
        SchoolApp.getInstance().registerActivity(this);

        initData();
    }

    /**
     * Each extra is parsed on its own, so a bad "object" string does not discard a good "data"
     * string.
     */
    private void parseIntentJson(){
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String object = intent.getStringExtra("object");

        try {
            dataJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty object makes every later optString return an empty string instead of
            // failing.
            dataJson = new JSONObject();
        }

        try {
            objectJson = new JSONObject(object);
        } catch (JSONException e) {
            e.printStackTrace();
            objectJson = new JSONObject();
        }
    }

    private void initData() {
        schoolApp = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        parseIntentJson();

        // Views must be looked up before bindRecord and the text setters below use them.
        findViews();
        initListeners();
        setupToolbar();

        bindRecord();

        activityNameView.setText(dataJson.optString("activity_name"));


        // The class name is prefixed only when IpointHelper.isSchoolMode() allows it.
        if(IpointHelper.isSchoolMode()) {

            // Class info is only fetched in school mode, where its name leads the teacher line.
            BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);

            // The name comes from IpointHelper.currentUser when it has a "name" key, otherwise
            // from the stored account, giving e.g. "<class> <position> <name>".
            teacherNameView.setText(String.format(
                    "%s %s %s",
                    classInfo.getClassName(),
                    userInfo.getPosname(),
                    IpointHelper.currentUser.optString("name", userInfo.getName())
            ));

        } else{

            teacherNameView.setText(String.format(
                    "%s %s",
                    userInfo.getPosname(),
                    IpointHelper.currentUser.optString("name", userInfo.getName())
            ));
        }
    }

    private void bindRecord(){
        String
                uuid = objectJson.optString("uuid"),
                date = objectJson.optString("date"),
                reasonTypeId = objectJson.optString("reason_type_id"),
                picture = objectJson.optString("picture");

        // optInt gives 0 for a missing or non-numeric point, and 0 then counts as a deduction
        // below, because only point > 0 is treated as adding points.
        int
                point = objectJson.optInt("point");

        String
                giverName = objectJson.optString("give_name"),
                giverRole = objectJson.optString("give_role"),
                pointLimitId = objectJson.optString("point_limit_id"),
                reason = objectJson.optString("reason");

        String pointString;

        // Type "01" is given by a person; other types come from the system and have no memo
        if(objectJson.optString("point_type_id").equals("01")) {

            String roleString = "";

            // An unknown role leaves roleString empty, so the label is just the name and the
            // action. For example, name "王", role "par" and point 5 give "王家長 給點".
            switch (giverRole) {
                case "sch":
                    roleString = "老師";
                    break;
                case "par":
                    roleString = "家長";
                    break;
                case "std":
                    roleString = "學生";
                    break;
            }

            pointString = String.format(
                    "%s%s %s",
                    giverName,
                    roleString,
                    point > 0 ? "給點" : "扣點"
            );

        } else{

            // For example, point -3 gives "系統扣點". The memo row is hidden because system entries
            // carry no memo.
            pointString = point > 0 ? "系統入點" : "系統扣點";

            memoLayout.setVisibility(View.GONE);
        }


        reasonView.setText(reason);
        // The type and limit labels are looked up by id in IpointHelper's name tables rather than
        // read from the record.
        typeView.setText(IpointHelper.typeNames.get(reasonTypeId));
        // The raw date string is reformatted by DateTools to the pattern shown.
        dateView.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd HH:mm:ss"));
        memoView.setText(objectJson.optString("memo"));
        // The sign is kept, so 5 shows "5點" and -3 shows "-3點".
        pointView.setText(String.format("%s點", point));
        giverView.setText(pointString);
        uuidView.setText(uuid);
        limitView.setText(IpointHelper.pointLimitNames.get(pointLimitId));

        // The image is loaded only for a non-blank picture value. The value is appended to the
        // app's server base URL rather than used on its own. Otherwise pictureView keeps its
        // layout default.
        if(!StringUtil.isBlank(picture)) {

            String pictureUrl = schoolApp.getTargetUrlBase().concat(picture);

            // If the image fails to load, the icon_picture drawable is shown instead.
            Glide.with(this).load(pictureUrl).error(R.drawable.icon_picture).into(pictureView);
        }
    }

    private void findViews() {
        memoLayout = findViewById(R.id.linear_memo);
        iconView = findViewById(R.id.img_icon);
        activityNameView = findViewById(R.id.tv_activity_name);
        teacherNameView = findViewById(R.id.tv_teacher_name);
        reasonView = findViewById(R.id.tv_reason);
        typeView = findViewById(R.id.tv_type);
        dateView = findViewById(R.id.tv_date);
        memoView = findViewById(R.id.tv_memo);
        pointView = findViewById(R.id.tv_point);
        giverView = findViewById(R.id.tv_giver);
        uuidView = findViewById(R.id.tv_uuid);
        limitView = findViewById(R.id.tv_limit);

        pictureView = findViewById(R.id.img_pic);
    }



    private void initListeners() {

    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so a
     * recreated screen does not stack two toolbars. commitAllowingStateLoss lets the commit go
     * ahead even after state has been saved.
     */
    private void setupToolbar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance("IPoint-積點歷程", 4)
            );
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance("IPoint-積點歷程", 4)
            );
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

}
