/*
 * Shows the reservation result left in SchoolApp's profile slot: the reserved name and, when
 * present, its lend time. The back button, the toolbar's cancel action and the back key all simply
 * finish the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Confirmation after a reservation (EquipLendReserveActivity): the equipment or group that was
 * reserved and its lend time, read from SchoolApp's profile slot where the reserve screen left
 * them ("e_lend_time" is yyyyMMddHHmm).
 */
public class EquipLendSucessActivity extends NetworkStatusActivity implements ActionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_equip_lend_sucess);
        showTopFragment();

        JSONObject equip = SchoolApp.getInstance().getUserProfile();
        // A group shows its "group_name"; any other type shows "equip_name".
        String name = equip.optString("type").equals("group") ? equip.optString("group_name") : equip.optString("equip_name");
        String lendTime = equip.optString("e_lend_time");

        AlleTextView nameText = findViewById(R.id.nameText);
        AlleTextView timeText = findViewById(R.id.timeText);
        nameText.setText(name);
        // Twelve characters is the yyyyMMddHHmm length. A shorter value, including a missing key
        // that optString turns into "", leaves the time line blank instead of handing a short
        // string to DateTools.
        timeText.setText(lendTime.length() >= 12
                ? String.format("借用時間 %s", DateTools.formatPattern(lendTime, true, "yyyy/MM/dd HH:mm"))
                : "");

        // Closes the screen the same way the toolbar's cancel action and the back key do.
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
    }

    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("預約成功", 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("預約成功", 4));
        }
        ft.commitAllowingStateLoss();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
