/*
 * Shows one section of equipment records on its own screen. onCreate reads the section from
 * SchoolApp's profile slot, so the calling screen must store it there before starting this one.
 * The section is wrapped in a one-item list and handed to EquipLendSectionAdapter, which draws it.
 * The toolbar's cancel action and the back key both close the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * One section of a person's equipment records (lending, reserved or lent before), shown whole.
 * EquipLendSectionAdapter hands the section over in SchoolApp's profile slot; on this screen the
 * adapter lists every record and hides its "more" button.
 */
public class EquipLendMainMoreActivity extends NetworkStatusActivity implements ActionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_equip_lend_main_more);

        JSONObject section = SchoolApp.getInstance().getUserProfile();
        // If the section has no "title", the toolbar falls back to "設備查詢".
        showTopFragment(section.optString("title", "設備查詢"));

        // EquipLendSectionAdapter takes a list of sections, so the single section travels as a
        // one-element list.
        ArrayList<JSONObject> sections = new ArrayList<>();
        sections.add(section);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new EquipLendSectionAdapter(this, sections));
    }

    private void showTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After the activity is recreated, the fragment manager may already hold a restored
        // toolbar. Replacing it in that case keeps a second toolbar from stacking in the same
        // container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        }
        // The commit goes through even after the state has been saved, so it does not throw; the
        // change is simply not kept in that saved state.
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
        // Only the first key-down of a back press closes the screen. Auto-repeated events pass to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
