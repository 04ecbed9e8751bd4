/*
 * Shows one announcement chosen in IpointAnnActivity, which sends the activity JSON as "data" and
 * the row JSON as "object". onCreate parses both extras, finds the views, adds the toolbar, and
 * fills the title, content, date range and picture. Dates are formatted with their time, and a
 * stored picture path is joined to the server base URL before Glide loads it. onCancel finishes
 * the screen, and onConfirm and onReset2 do nothing.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 類別: IPoint 積點公告 - 點選項目後顯示的內容
 */
public class IpointAnnDetailActivity extends NetworkStatusActivity implements ActionListener {

    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private JSONObject data, announce;
    private AlleTextView titleView, dateView;
    private AlleTextView contentView;
    private ImageView picImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann_detail);
        SchoolApp.getInstance().registerActivity(this);
        setupContent();
    }

    /**
     * A blank extra gives an empty object, so the later optString reads return "". Both extras are
     * parsed in one try, so a parse error in "data" leaves announce unparsed as well.
     */
    private void parseIntentData() {
        Intent intent = getIntent();
        String dataStr = intent.getStringExtra("data"), objectStr = intent.getStringExtra("object");

        try {
            data = (StringUtil.isBlank(dataStr)) ? new JSONObject() : new JSONObject(dataStr);
            announce = (StringUtil.isBlank(objectStr)) ? new JSONObject() : new JSONObject(objectStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * parseIntentData and findViews must run before the fields are filled, because both the parsed
     * announce and the view fields are read below.
     */
    private void setupContent() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        parseIntentData();
        findViews();
        showTopFragment();

        // Unlike the list row, which shows only the start date, both dates here keep hours and
        // minutes and are joined with "至".
        String sdate = DateTools.formatPattern(announce.optString("sdate"), true, "yyyy-MM-dd HH:mm");
        String edate = DateTools.formatPattern(announce.optString("edate"), true, "yyyy-MM-dd HH:mm");
        String uri = announce.optString("picture");

        titleView.setText(announce.optString("title"));
        contentView.setText(announce.optString("content"));
        dateView.setText(String.format("%s 至 %s", sdate, edate));
        // An announcement sent without a picture has an empty "picture" field, so no image is
        // loaded and the image view keeps its layout default.
        if (!StringUtil.isBlank(uri)) {
            // The stored picture is a relative path beginning at "/central", so the server base
            // URL is put in front of it. icon_picture is passed along with the image address.
            uri = schoolApp.getTargetUrlBase().concat(uri);
            Glide.with(this).load(uri).error(R.drawable.icon_picture).into(picImage);
        }
    }

    private void findViews() {
        titleView = (AlleTextView) findViewById(R.id.tv_title);
        contentView = (AlleTextView) findViewById(R.id.tv_content);
        dateView = (AlleTextView) findViewById(R.id.tv_date);
        picImage = (ImageView) findViewById(R.id.img_pic);
    }

    /**
     * Adds the toolbar to modeltopLayout, or replaces one already there. It uses newInstance with
     * code 4, while the list screen builds a custom instance with icons.
     */
    private void showTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment modelTitle = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (modelTitle == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint-積點公告", 4));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint-積點公告", 4));
            transaction.commitAllowingStateLoss();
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
}
