/*
 * Shows the tuition payment detail screen. onCreate registers the activity with the shared
 * SchoolApp instance and sets the layout, then init loads the stored account, installs the
 * toolbar, looks up the views and fills in the school name. The back key, onCancel and onReset2
 * all end in finish(). API failures appear in an alert with the text up to the first colon
 * removed, and successes are only logged.
 */
package tw.com.gartavan.app.scss12.schapp.models.tuition;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.data.AccountRepository;
import app.base.NetworkStatusActivity;

public class TuitionDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Log tag taken from the part after the last dot of the full class name, so
     * tw.com.….TuitionDetailActivity becomes TuitionDetailActivity.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;

    private AlleTextView schoolNameText;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView accountText;
    private AlleTextView totalText;
    private AlleTextView statusText;
    private AlleTextView memoText;
    private LinearLayout itemLayout;

    @Override
    public void onSuccess(JSONArray datas, String apiName, JSONObject para) {
        // The switch below has no cases, so every apiName stops after this log line.
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + datas);

        switch (apiName) {
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + result);
        // Any exception in here, including one from a null result, is caught and printed, so no
        // dialog is shown in that case.
        try {
            String msg;
            if (result.has("message")) {
                msg = result.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // indexOf returns -1 when there is no colon, so +1 gives 0 and the whole text is kept.
            // "E1:Timeout" becomes "Timeout", and only the first colon is used.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_tuition_detail);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press closes the screen. Held-key repeats (repeat
        // count above 0) go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onCancel();
            // Returning true consumes the event, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        // The account has to be loaded before bindSchoolName reads its school name.
        accountData = AccountRepository.getInstance(this).getAccount();
        setToolbarTitle("線上學雜費繳費");
        findViews();
        // This must run after findViews, because schoolNameText is null until the lookup assigns
        // it.
        bindSchoolName();
    }

    private void bindSchoolName() {
        schoolNameText.setText(accountData.getSchname());
    }

    private void findViews() {
        schoolNameText = findViewById(R.id.schnameText);
        titleText = findViewById(R.id.titleText);
        dateText = findViewById(R.id.dateText);
        accountText = findViewById(R.id.accountText);
        totalText = findViewById(R.id.totalText);
        statusText = findViewById(R.id.statusText);
        memoText = findViewById(R.id.memoText);
        itemLayout = findViewById(R.id.itemLayout);
    }

    private void setToolbarTitle(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The toolbar is added when the container is empty and replaced otherwise, so calling this
        // again swaps the title instead of stacking toolbars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        // Delegates to onCancel, so a reset also closes the screen.
        onCancel();
    }
}
