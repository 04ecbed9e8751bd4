/*
 * Runs a keyword search against the equipment API and lists what it returns. Tapping the search
 * button sends the trimmed keyword with type "all". The answer comes back through onSuccess as
 * "getEquips" and replaces the adapter's rows. Row actions from the adapter either open the
 * reserve or detail screen through resultLauncher or send a reminder through notifyEquip. Every
 * request shows progressDialog first, and both callbacks switch to the UI thread before closing it
 * and showing any dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * Equipment search by number or name over every item and group. A borrower ("manage_mode" absent)
 * may open an item or reserve it; a manager ("manage_mode" "1") sees who holds it and may send the
 * holder a reminder. Items are handed to the next screen in SchoolApp's profile slot, as the list
 * screen does.
 */
public class EquipLendSearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, EquipLendActionListener {
    private final String logTag = getClass().getSimpleName();
    private SchoolApp schoolApp;
    private ProgressDialog progressDialog;
    private EditText keywordEdit;
    private EquipLendListAdapter listAdapter;
    /**
     * Stays "0" unless the starting intent carries a "manage_mode" extra, which then replaces it
     * in onCreate.
     */
    private String manageMode = "0";

    /**
     * Registered as a field initializer so the registration happens before the activity starts,
     * which the activity-result API requires. Both detail and reserve screens are launched through
     * it.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new StartActivityForResult(),
            result -> {
                // A reservation or a change on the detail screen alters the statuses shown.
                if (result.getResultCode() == RESULT_OK) {
                    search();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_equip_lend_search);
        schoolApp = SchoolApp.getInstance();
        String mode = getIntent().getStringExtra("manage_mode");
        if (mode != null) {
            manageMode = mode;
        }
        showTopFragment();

        keywordEdit = findViewById(R.id.equipNoEdit);
        listAdapter = new EquipLendListAdapter(this, new ArrayList<>());
        // Passes the screen's mode to the adapter, so its rows follow the same mode.
        listAdapter.setLendFilter(manageMode);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);
        findViewById(R.id.equipSearchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("設備搜尋", 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("設備搜尋", 4));
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Makes a new dialog on every call; the field keeps the latest one, which the callbacks
     * dismiss.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
    }

    /**
     * An empty box sends an empty keyword rather than skipping the request.
     */
    private void search() {
        showProgress();
        JSONObject params = new JSONObject();
        try {
            params.put("type", "all");
            params.put("keyword", keywordEdit.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient(this).getEquips(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
    }

    /**
     * Each action comes from a list row. "reserve" opens the reserve screen and "notify" sends a
     * reminder. Any other action opens the detail screen. The item goes into the profile slot
     * before launch because the next screen reads it from there.
     */
    @Override
    public void onAction(JSONObject item, String action) {
        switch (action) {
            case "reserve":
                SchoolApp.getInstance().setUserProfile(item);
                resultLauncher.launch(new Intent(this, EquipLendReserveActivity.class));
                break;
            case "notify":
                notifyEquip(item);
                break;
            default:
                SchoolApp.getInstance().setUserProfile(item);
                resultLauncher.launch(new Intent(this, EquipLendDetailActivity.class));
                break;
        }
    }

    /**
     * Reminds the holder of a lent item or group, addressed as the list screen does.
     */
    private void notifyEquip(JSONObject item) {
        showProgress();
        JSONObject content = new JSONObject();
        try {
            // A group is addressed by its "group_uuid" in "groupUuidList". Any other item is
            // addressed by its "uuid" in "basUuidList". Either way the list has exactly one entry.
            if (item.optString("type").equals("group")) {
                content.put("groupUuidList", new JSONArray().put(item.optString("group_uuid")));
            } else {
                content.put("basUuidList", new JSONArray().put(item.optString("uuid")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient(this).sendEquipmentNotification(schoolApp.getTargetUrlBase(), content, schoolApp.getAccessToken());
    }

    @Override
    public void onSuccess(final JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + result);
        // The callback may arrive off the UI thread, so the dialog and adapter work is posted to
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                switch (apiName) {
                    case "getEquips":
                        ArrayList<JSONObject> items = new ArrayList<>();
                        for (int i = 0; i < result.length(); i++) {
                            items.add(result.optJSONObject(i));
                        }
                        listAdapter.setData(items);
                        // When nothing matches, the list is still cleared, and then a notice is
                        // shown.
                        if (items.isEmpty()) {
                            new AlertDialog.Builder(EquipLendSearchActivity.this)
                                    .setTitle(R.string.notice).setMessage("查無資料")
                                    .setPositiveButton(R.string.confirm, null).show();
                        }
                        break;
                    case "equipmentNotification":
                        // Success is shown only when the first answer element has a "count" above
                        // 0. A zero or missing count closes the progress dialog without any
                        // message.
                        JSONObject first = result.optJSONObject(0);
                        if (first != null && first.optInt("count") > 0) {
                            new AlertDialog.Builder(EquipLendSearchActivity.this)
                                    .setTitle(R.string.notice).setMessage("推播成功")
                                    .setPositiveButton(R.string.confirm, null).show();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onFailure(final JSONObject response, String apiName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check lets a failure that arrives before any showProgress call still
                // show its error.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Everything up to the first colon is dropped, so "code:text" shows as "text". A
                // message with no colon has indexOf -1 and is shown whole.
                String message = response.has("message") ? response.optString("message") : getString(R.string.unkoown_error);
                new AlertDialog.Builder(EquipLendSearchActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(message.substring(message.indexOf(":") + 1))
                        .setPositiveButton(R.string.confirm, null).show();
            }
        });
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
