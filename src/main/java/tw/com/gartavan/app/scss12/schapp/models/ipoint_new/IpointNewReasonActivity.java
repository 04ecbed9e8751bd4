/*
 * Creates a point reason for an activity, or edits an existing one, through a form. onCreate reads
 * the activity and the optional reason from the intent, binds the views and click handlers, and
 * fills the form. Each picker row opens choose, which stores the picked option's id in one of the
 * id fields. refreshTexts then redraws every label from IpointHelper's name maps. The toolbar's
 * confirm runs onConfirm, then checkAndSave, then saveData, which sends all fields through
 * IpointApi. onSuccess closes the screen with RESULT_OK only when the returned value is positive.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * New point reason of an activity ("data": the activity, with its uuid), or the edit of the reason
 * in "reasonObj". The choices are the activity's lists kept in IpointHelper (reason types, point
 * ways, intervals, validity and system options). IpointReasonActivity reloads its list when this
 * screen closes.
 */
public class IpointNewReasonActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Used as the AppLog tag in onSuccess.
     */
    private final String simpleClassName = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private EditText reasonEdit;
    private AlleTextView typeText, pointTypeText, intervalText, limitText, autoText, pointText;
    private View autoLayout;
    private CheckBox parAccessCheck, staffOnlyCheck;

    /**
     * Starts as an empty object, so "uuid" and "awd_type" read as empty strings when no "data"
     * extra is given.
     */
    private JSONObject activityData = new JSONObject();
    /**
     * A null reasonObj means create mode. It decides the title, the toast wording and whether
     * saveData sends an "id".
     */
    private JSONObject reasonObj;
    /**
     * Blank ids count as "not chosen" in checkAndSave.
     */
    private String typeId = "", pointTypeId = "", intervalId = "", limitId = "", autoId = "";
    /**
     * The minus button has no lower bound, so a negative point count is possible. Only zero is
     * rejected on save.
     */
    private int point = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_new_reason);
        SchoolApp.getInstance().registerActivity(this);
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        // The intent must be read before the title is chosen and before fillForm, because both
        // depend on reasonObj.
        readIntentData();
        showTitleFragment(reasonObj == null ? "新增事由" : "編輯事由");
        // Views are bound before the listeners and fillForm, since both use autoLayout and the
        // text views.
        bindViews();
        bindClickListeners();
        fillForm();
    }

    private void readIntentData() {
        try {
            String data = getIntent().getStringExtra("data");
            // Blank extras are not parsed. If the first parse throws, the second is skipped as
            // well, so the screen opens in create mode with an empty activity.
            if (!StringUtil.isBlank(data)) activityData = new JSONObject(data);
            String reason = getIntent().getStringExtra("reasonObj");
            if (!StringUtil.isBlank(reason)) reasonObj = new JSONObject(reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        reasonEdit = findViewById(R.id.edit_reason);
        typeText = findViewById(R.id.tv_type);
        pointTypeText = findViewById(R.id.tv_point_type);
        intervalText = findViewById(R.id.tv_interval);
        limitText = findViewById(R.id.tv_limit);
        autoText = findViewById(R.id.tv_auto);
        autoLayout = findViewById(R.id.linear_auto);
        pointText = findViewById(R.id.tv_point);
        parAccessCheck = findViewById(R.id.chk_par_access);
        staffOnlyCheck = findViewById(R.id.chk_staff_only);
    }

    /**
     * Point ways other than the first two need a system option; a non-reward activity
     * ("awd_type" not "1") offers no second way, as the older module's form did.
     */
    private List<JSONObject> pointWays() {
        // The list is copied, so removing an entry here leaves IpointHelper.pointTypes untouched.
        List<JSONObject> ways = new ArrayList<>(IpointHelper.pointTypes);
        // For example, with "awd_type" "0" and ways [a, b, c], the list becomes [a, c]. A list
        // with one entry is never shortened.
        if (!activityData.optString("awd_type").equals("1") && ways.size() > 1) {
            ways.remove(1);
        }
        return ways;
    }

    private void bindClickListeners() {
        // Each row opens the picker with its own list and the key that says which id field the
        // pick fills.
        findViewById(R.id.linear_type).setOnClickListener(v -> choose("事由類別", IpointHelper.activeItems, "type"));
        findViewById(R.id.linear_point_type).setOnClickListener(v -> choose("積點方式", pointWays(), "point_type"));
        findViewById(R.id.linear_interval).setOnClickListener(v -> choose("積點間隔時間", IpointHelper.intervalItems, "interval"));
        findViewById(R.id.linear_limit).setOnClickListener(v -> choose("點數效期", IpointHelper.pointLimitItems, "limit"));
        autoLayout.setOnClickListener(v -> choose("系統選項", IpointHelper.autoItems, "auto"));
        findViewById(R.id.img_less).setOnClickListener(v -> {
            point--;
            pointText.setText(String.valueOf(point));
        });
        findViewById(R.id.img_plus).setOnClickListener(v -> {
            point++;
            pointText.setText(String.valueOf(point));
        });
    }

    /**
     * The dialog shows each option's "name". The index that is picked maps back to the same index
     * in items to get its "id". A key not in the switch stores nothing, but the labels are still
     * refreshed.
     */
    private void choose(String title, final List<JSONObject> items, final String key) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).optString("name");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(names, (dialog, which) -> {
                    String id = items.get(which).optString("id");
                    switch (key) {
                        case "type": typeId = id; break;
                        case "point_type": pointTypeId = id; break;
                        case "interval": intervalId = id; break;
                        case "limit": limitId = id; break;
                        case "auto": autoId = id; break;
                    }
                    // Refreshing after every pick keeps the labels and the system-option row in
                    // step with the new id.
                    refreshTexts();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void fillForm() {
        if (reasonObj != null) {
            reasonEdit.setText(reasonObj.optString("reason"));
            // Missing fields read as 0 or as an empty string, which leaves that choice unset.
            point = reasonObj.optInt("point");
            typeId = reasonObj.optString("type_id");
            pointTypeId = reasonObj.optString("point_type_id");
            intervalId = reasonObj.optString("interval_id");
            limitId = reasonObj.optString("point_limit_id");
            autoId = reasonObj.optString("auto_id");
            // Only "1" checks a box. Any other value leaves it unchecked.
            parAccessCheck.setChecked(reasonObj.optString("par_access").equals("1"));
            staffOnlyCheck.setChecked(reasonObj.optString("staff_only").equals("1"));
        }
        refreshTexts();
    }

    private void refreshTexts() {
        // Every label is looked up by its current id in the matching IpointHelper name map.
        typeText.setText(IpointHelper.typeNames.get(typeId));
        pointTypeText.setText(IpointHelper.pointTypeNames.get(pointTypeId));
        intervalText.setText(IpointHelper.intervalNames.get(intervalId));
        limitText.setText(IpointHelper.pointLimitNames.get(limitId));
        autoText.setText(IpointHelper.autoNames.get(autoId));
        // The system-option row shows only for point way "02". Hiding it does not clear autoId,
        // which saveData still sends.
        autoLayout.setVisibility(pointTypeId.equals("02") ? View.VISIBLE : View.GONE);
        pointText.setText(String.valueOf(point));
    }

    private void showTitleFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
        }
        // Same add-or-replace as elsewhere, so recreation does not stack a second toolbar.
        ft.commitAllowingStateLoss();
    }

    private void showMessageDialog(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * The same checks, in the same order, as the older module's reason form.
     */
    private void checkAndSave() {
        // Checks run in order, and only the first failure is reported. For example, an empty form
        // shows the reason-type message, not the empty-reason one.
        String reason = reasonEdit.getText().toString();
        if (StringUtil.isBlank(typeId)) showMessageDialog("請選擇事由類別");
        else if (reason.trim().isEmpty()) showMessageDialog("請輸入積點事由");
        else if (StringUtil.isBlank(intervalId)) showMessageDialog("請選擇積點間隔時間");
        else if (StringUtil.isBlank(pointTypeId)) showMessageDialog("請選擇積點方式");
        else if (StringUtil.isBlank(autoId) && pointTypeId.equals("02")) showMessageDialog("請選擇系統選項");
        else if (point == 0) showMessageDialog("點數設定不可為0");
        else if (StringUtil.isBlank(limitId)) showMessageDialog("請選擇點數效期");
        else saveData(reason);
    }

    private void saveData(String reason) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            // The method name is also sent inside the body.
            para.put("method", "updateIpointReason");
            para.put("activity_uuid", activityData.optString("uuid"));
            if (reasonObj != null) {
                // The id is sent only when editing, so a new reason goes out with no "id" key.
                para.put("id", reasonObj.opt("id"));
            }
            para.put("reason", reason);
            para.put("point", point);
            para.put("type_id", typeId);
            para.put("interval_id", intervalId);
            para.put("point_type_id", pointTypeId);
            para.put("auto_id", autoId);
            para.put("point_limit_id", limitId);
            para.put("par_access", parAccessCheck.isChecked() ? "1" : "0");
            para.put("staff_only", staffOnlyCheck.isChecked() ? "1" : "0");
            // The access token here comes from the account record.
            new IpointApi(this).updateReason("updateIpointReason", session.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " para = " + data);
        // The dialog is dismissed for every API name before the result is inspected.
        loadingDialog.dismiss();
        if (apiName.equals("updateIpointReason")) {
            // Success needs a first element whose "value" is positive. A missing element or a
            // value of 0 shows the failure toast and keeps the form open for another try.
            JSONObject result = data.optJSONObject(0);
            if (result != null && result.optInt("value") > 0) {
                Toast.makeText(this, reasonObj == null ? "新增事由成功" : "修改事由成功", Toast.LENGTH_SHORT).show();
                // The result is set before finishing, so the caller reloads its list.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, reasonObj == null ? "新增事由失敗" : "修改事由失敗", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        loadingDialog.dismiss();
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        // Shows the text after the first colon. A message without a colon is shown whole, because
        // indexOf returns -1.
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onConfirm() {
        // The toolbar's confirm action is what saves the form.
        checkAndSave();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back and the toolbar's cancel both close the form without sending anything.
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
