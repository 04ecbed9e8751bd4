/*
 * Shows the pickup settings menu, where each of three rows opens its own settings screen: school
 * bus, pickup places or on-duty. A single click listener is shared by all three rows, and the id
 * of the clicked row picks which activity to start. A toolbar fragment titled with the screen name
 * sits at the top, and its cancel callback closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;

import app.base.NetworkStatusActivity;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class PickupSetting extends NetworkStatusActivity implements ActionListener {

    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private RelativeLayout placeLayout;
    private RelativeLayout onDutyLayout;
    private RelativeLayout schBusLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.activity_pickup_setting);

        init();
    }

    /**
     * The views must be found before setupClickListeners runs, because it attaches listeners to
     * the three row layouts it looks up.
     */
    private void init() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        findViews();
        setupTitle();
        setupClickListeners();
    }

    private void findViews() {
        placeLayout = (RelativeLayout) findViewById(R.id.placeLayout);
        onDutyLayout = (RelativeLayout) findViewById(R.id.onDutyLayout);
        schBusLayout = (RelativeLayout) findViewById(R.id.schBusLayout);
    }

    private void setupClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row taps do nothing while the progress dialog is visible, so no second screen
                // can start during a pending operation.
                if (progressDialog.isShowing()){
                    return;
                }

                Intent intent = new Intent();
                // The id of the clicked row selects the target activity, so one listener instance
                // can serve all three rows.
                switch (view.getId()) {
                    case R.id.schBusLayout:
                            intent.setClass(PickupSetting.this, PickupSettingSchBus.class);
                        break;
                    case R.id.placeLayout:
                            intent.setClass(PickupSetting.this, PickupSettingPlace.class);
                        break;
                    case R.id.onDutyLayout:
                            intent.setClass(PickupSetting.this, PickupSettingOnDuty.class);
                        break;
                }
                startActivity(intent);
            }
        };

        placeLayout.setOnClickListener(clickListener);
        onDutyLayout.setOnClickListener(clickListener);
        schBusLayout.setOnClickListener(clickListener);
    }

    /**
     * The toolbar container gets exactly one fragment: it is added when the container is empty and
     * replaced when one is already there, for example after the activity is recreated.
     */
    private void setupTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("幼兒接送 設定", 4));
            // This commit goes through even after the activity's state has been saved, in which
            // case the toolbar change may be lost on restore.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("幼兒接送 設定", 4));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfirm() {}

    @Override
    public void onReset2() { }

    /**
     * The toolbar's cancel action closes this screen and returns to the previous one.
     */
    @Override
    public void onCancel() {
        finish();
    }
}
