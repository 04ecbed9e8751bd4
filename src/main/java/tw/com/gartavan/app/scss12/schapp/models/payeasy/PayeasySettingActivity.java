/*
 * Lets the user enter a phone barcode code, checks it through AppProgramApi and stores it locally
 * only when the server reports that it exists. initPage resolves the service base URL, binds the
 * two views, fills the field from shared preferences and wires the send button. A non-empty entry
 * goes to sendPhoneCode, which shows a progress dialog that onSuccess or onFailure later
 * dismisses. An isExist of "Y" saves the code under PAYEASY_PHONE_CODE and finishes once the user
 * confirms; any other result shows a message naming the code.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppProgramApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import preference.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class PayeasySettingActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Fallback base URL; initPage replaces it with the app's "payeasyURLBase" entry, passing this
     * value as the default.
     */
    private String baseUrl = "https://www.service.example/";
    private ProgressDialog progressDialog;
    private EditText phoneCodeEdit;
    private AlleTextView sendBtn;
    /**
     * Last saved code read in loadPhoneCode; empty when none was stored.
     */
    private String savedPhoneCode;
    /**
     * isExist value from the latest non-empty getPhoneCode response; "Y" is the only value treated
     * as found.
     */
    private String existFlag = "";

    private void loadPhoneCode() {
        SharedPreferences mSharedPreferences = PreferenceHelper.getPreferences(this);
        savedPhoneCode = mSharedPreferences.getString("PAYEASY_PHONE_CODE", "");
        phoneCodeEdit.setText(savedPhoneCode);
    }

    /**
     * bindViews must run before loadPhoneCode and setSendListener, which use the edit box and the
     * button.
     */
    private void initPage() {
        baseUrl = SchoolApp.getInstance().getNamedUrl("payeasyURLBase", baseUrl);
        bindViews();
        loadPhoneCode();
        setSendListener();
        showTitleFragment("手機條碼載具", 4);
    }

    private void bindViews() {
        phoneCodeEdit = findViewById(R.id.phoneCodeEdit);
        sendBtn = findViewById(R.id.sendBtn);
    }

    private void setSendListener() {
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneCode = phoneCodeEdit.getText().toString();
                // Only an empty entry is rejected here; any other text, spaces included, is sent
                // exactly as typed.
                if (phoneCode.isEmpty()) {
                    Toast.makeText(PayeasySettingActivity.this, "請輸入手機條碼載具", Toast.LENGTH_LONG).show();
                    return;
                }
                sendPhoneCode(phoneCode);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_payeasy_setting);
        initPage();

    }

    /**
     * Adds the toolbar the first time and replaces it when the container already holds a fragment.
     */
    private void showTitleFragment(String title, int type) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ToolbarFragment titleInfo = ToolbarFragment.newInstance(title, type);
            ft.add(R.id.modeltopLayout, titleInfo);
            ft.commit();
        } else {
            ToolbarFragment titleInfo = ToolbarFragment.newInstance(title, type);
            ft.replace(R.id.modeltopLayout, titleInfo);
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
        onCancel();
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {

        AppLog.debug("PayeasySettingActivity", "ApiName = " + apiName + " para = " + para);
        try {
            // Expects sendPhoneCode to have run first. If progressDialog is null the dismiss
            // throws, the catch prints it, and no alert appears.
            progressDialog.dismiss();
            String errorText = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to the first colon, so "E01:No data" becomes "No data"; text
            // without a colon stays whole.
            errorText = errorText.substring(errorText.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(errorText)
                    .setPositiveButton(getString(R.string.confirm),
                            (dialog, which) -> {
                            })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes the activity; repeats from a held key go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {

        AppLog.debug("PayeasySettingActivity", "ApiName = " + apiName + " para = " + response);
        switch (apiName) {
            case "getPhoneCode":
                // Only the first element is read; an empty array leaves existFlag at its previous
                // value.
                if (response.length() > 0) {
                    JSONObject phoneInfo = response.getJSONObject(0);
                    existFlag = phoneInfo.optString("isExist");
                }
                progressDialog.dismiss();
                if (existFlag.equals("Y")) {
                    SharedPreferences.Editor mEditor = PreferenceHelper.getPreferences(this).edit();
                    // Stores the field's text as it is when the response arrives.
                    mEditor.putString("PAYEASY_PHONE_CODE", phoneCodeEdit.getText().toString());
                    mEditor.apply();
                    // setCancelable(false) means only the button closes this dialog, and it
                    // finishes the activity through onCancel.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.notice))
                            .setMessage("儲存成功")
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onCancel();
                                        }
                                    }).show();
                } else {
                    String errorMessage = String.format("手機條碼載具(%s)不存在", phoneCodeEdit.getText().toString());

                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.notice))
                            .setMessage(errorMessage)
                            .setPositiveButton(getString(R.string.confirm),
                                    (dialog, which) -> {
                                    })
                            .show();

                }
                break;
        }
    }

    /**
     * Shows the progress dialog before sending so that onSuccess and onFailure have one to
     * dismiss. An exception while building the request is only printed, and the dialog then stays
     * on screen.
     */
    public void sendPhoneCode(String code) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("phoneCode", code);
            AppProgramApi api = new AppProgramApi(this);
            api.fetchPhoneCode(baseUrl, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
