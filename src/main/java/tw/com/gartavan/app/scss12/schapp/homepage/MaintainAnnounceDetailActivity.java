/*
 * Shows one announcement that the list screen passes as a JSON string under the "data" extra.
 * onCreate registers the activity, sets the layout and calls init, which parses the extra,
 * installs the toolbar, looks up the three text views and fills them. The order inside init
 * matters: views must be found before bindData writes to them. A bad extra leaves an empty object,
 * so the screen shows blank fields instead of crashing.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.os.Bundle;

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

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class MaintainAnnounceDetailActivity extends NetworkStatusActivity implements ActionListener {

    private AccountData accountData;
    private SchoolApp session;
    private JSONObject announce = new JSONObject();
    private AlleTextView dateText;
    private AlleTextView titleText;
    private AlleTextView contentText;

    /**
     * A string that does not parse throws JSONException, which is printed; announce then keeps its
     * initial empty object.
     */
    private void loadExtras() {
        String data = getIntent().getStringExtra("data");
        try {
            this.announce = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadExtras();
        showTitleFragment();
        initViews();
        bindData();
    }

    /**
     * optString yields an empty string for missing keys, so an empty announce gives blank text;
     * sdate is formatted with the same DateTools arguments as the list rows.
     */
    private void bindData() {
        titleText.setText(announce.optString("title"));
        contentText.setText(announce.optString("content"));
        dateText.setText(DateTools.formatWithPattern(announce.optString("sdate"), false, "7"));
    }

    private void initViews(){
        dateText = findViewById(R.id.dateText);
        titleText = findViewById(R.id.titleText);
        contentText = findViewById(R.id.contentText);
    }

    /**
     * Unlike the list screen, the title here is fixed whatever the package; add or replace works
     * as it does there so a recreated activity keeps a single toolbar.
     */
    private void showTitleFragment() {
        FragmentManager manager = getSupportFragmentManager ();
        FragmentTransaction mTransaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        String title = "School+公告";

        if (fragment == null) {
            mTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            mTransaction.commitAllowingStateLoss();
        } else {
            mTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            mTransaction.commitAllowingStateLoss();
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
     * setContentView must run before init, since initViews looks up views in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_maintain_announce_detail);
        init();
    }
}
