/*
 * Links a phone number to the current device through SMS verification and hands the number back to
 * the caller. The send button checks the phone field and posts an addDeviceSms request through
 * insertAppRegister. A successful reply starts a 60-second resend countdown and shows the code
 * row. The next button then posts the phone, device id and code as addDevice through
 * updateAppRegister. A reply value of at least 1 moves the shared step field to 3, and pressing
 * next once more returns the phone as the "account" extra with RESULT_OK. Each request creates
 * progressDialog, and the API callbacks later dismiss it.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import app.util.TextUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.callback.ApiCallback;

import java.util.Calendar;

import app.api.AppServiceApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;

import app.base.NetworkStatusActivity;

public class AccountParentAddDeviceActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Keeps only the simple class name for log tags: a name such as
     * "a.b.AccountParentAddDeviceActivity" becomes "AccountParentAddDeviceActivity", and a name
     * with no dot stays whole because lastIndexOf returns -1.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appSession;

    // Progress
    private AutoDismissProgressDialog progressDialog;

    // UI views
    private ImageView logoImage;
    private ImageView bgImage;
    private LinearLayout titleLayout;
    private RelativeLayout backgroundLayout;
    private AlleTextView step1Label;
    private AlleTextView step3Label;
    private AlleTextView nextButton;
    private AlleTextView returnButton;
    private TableLayout step1Layout;
    private AlleTextView sendButton;
    private EditText phoneEdit;
    private EditText codeEdit;
    private AlleTextView tipLabel;
    private TableRow codeRow;
    private LinearLayout step3Layout;

    // State
    private String stdName;
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Current stage of the flow, read by submitStep, highlightStep and updateStepUi. It starts at
     * 1 and is set to 3 only after a confirmed verification reply.
     */
    private int step = 1;
    /**
     * Counts successful insertAppRegister replies. It is never reset, so once it reaches 3 every
     * later send goes through the warning dialog first.
     */
    private int sendCount = 0;
    private final String emptyText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before refreshStep and setListeners, because both dereference the
        // view fields it assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_add_device);
        appSession = SchoolApp.getInstance();
        bindViews();
        refreshStep();
        setListeners();
        fillPhoneFromIntent();
    }

    private void fillPhoneFromIntent() {
        // If the "phone" extra is absent, this is null and the field is set from null.
        String phone = getIntent().getStringExtra("phone");
        phoneEdit.setText(phone);
    }

    private void refreshStep() {
        highlightStep(step);
    }

    private void setListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when SchoolApp reports a rapid click, so repeated taps cannot
                // stack duplicate SMS requests.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                // From the third successful send on, a notice about SMS limits and blocked
                // messages is shown first. Confirming it still sends and cancelling sends nothing,
                // so the warning never blocks the request.
                if (sendCount >= 3) {
                    new AlertDialog.Builder(AccountParentAddDeviceActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n" +
                                    "您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestSmsCode();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                }
                else{
                    requestSmsCode();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStep();
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // Keyboard action handling
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the phone field acts like tapping send. Returning false lets the
                // editor still run its default action handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                    hideKeyboard(phoneEdit);
                }
                return false;
            }
        });

        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The Done key on the code field goes through nextButton, so it follows the
                    // same step-dependent path as a tap.
                    nextButton.performClick();
                    hideKeyboard(codeEdit);
                }
                return false;
            }
        });
    }

    private void bindViews() {
        step1Label = findViewById(R.id.step1Text);
        step3Label = findViewById(R.id.step3Text);
        nextButton = findViewById(R.id.nextBtn);
        returnButton = findViewById(R.id.returnBtn);
        step1Layout = findViewById(R.id.step1Layout);
        sendButton = findViewById(R.id.sendBtn);
        codeEdit = findViewById(R.id.codeText);
        phoneEdit = findViewById(R.id.phoneText);
        tipLabel = findViewById(R.id.tipText);
        codeRow = findViewById(R.id.codeLayout);
        step3Layout = findViewById(R.id.step3Layout);
        titleLayout = findViewById(R.id.layout_title);
        backgroundLayout = findViewById(R.id.layout_background);
        logoImage = findViewById(R.id.logo);
        bgImage = findViewById(R.id.imageView25);

        // Builds a different look when the running package name matches this value: transparent
        // title and background, plus other logo, background and send-button drawables.
        if ("tw.com.gartavan.app.scss12.kinmenschapp".equals(getPackageName())) {
            titleLayout.setBackgroundColor(getColor(R.color.transparent));
            backgroundLayout.setBackgroundColor(getColor(R.color.transparent));
            logoImage.setImageResource(R.drawable.icon_kinmen_logo);
            bgImage.setImageResource(R.drawable.bg_kinmen_gold);
            sendButton.setBackgroundResource(R.drawable.pub_btn_orange_press13);
        }
    }

    private void submitStep() {
        // Step 1 submits the code for verification. Any step other than 1 or 2 returns the phone
        // number to the caller and closes the screen.
        switch (step) {
            case 1:
                submitDevice();
                break;
            case 2:
                break;
            default:
                Intent result = new Intent();
                result.putExtra("account", phoneEdit.getText().toString());
                setResult(Activity.RESULT_OK, result);
                finish();
                break;
        }
    }

    private void highlightStep(int currentStep) {
        // Both labels are reset to black before one is highlighted. A step other than 1 or 3
        // therefore leaves neither label highlighted.
        step1Label.setTextColor(Color.BLACK);
        step3Label.setTextColor(Color.BLACK);

        switch (currentStep) {
            case 1:
                step1Label.setTextColor(Color.parseColor("#FF865C"));
                break;
            case 3:
                step3Label.setTextColor(Color.parseColor("#FF865C"));
                break;
        }
    }

    private void updateStepUi() {
        switch (step) {
            case 1:
                // Counts down 60000 ms in 1000 ms ticks while the send button stays disabled. With
                // 45300 ms left, the label shows 45 seconds, since the division truncates.
                // onFinish restores the original label, background and enabled state.
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String tip = getString(R.string.account_register_send_again) + (millisUntilFinished / 1000) + "秒)";
                        sendButton.setText(tip);
                    }

                    @Override
                    public void onFinish() {
                        sendButton.setText(R.string.account_register_send_sms_verify_code);
                        sendButton.setEnabled(true);
                        sendButton.setBackgroundResource(R.drawable.pub_btn_gradient_orange_press2);
                    }
                }.start();

                sendButton.setEnabled(false);
                sendButton.setBackgroundResource(R.drawable.pub_btn_green2);
                // The next button is only enabled once an SMS has been sent, so the verify path
                // becomes reachable from this point.
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.pub_btn_green_press5);
                tipLabel.setText("*若未收到簡訊，可於60秒後重新發送");
                tipLabel.setTextColor(Color.RED);
                // Shows the code row and moves focus to it, so the user can type the SMS code
                // right away.
                codeRow.setVisibility(View.VISIBLE);
                codeEdit.requestFocus();
                break;
            case 2:
                break;
            case 3:
                // Step 3 swaps the input table for the completion panel and relabels next as a
                // login button. It hides the return button but keeps its space with INVISIBLE, so
                // the layout does not shift.
                highlightStep(step);
                step1Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);
                nextButton.setText("立即登入");
                returnButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void requestSmsCode() {
        // An empty field shows a prompt and stops before any dialog or request is created, so no
        // progressDialog is left waiting for a callback.
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // The pattern needs "09" followed by exactly eight digits. "0912345678" passes, while
        // "091234567" (nine characters) or "+886912345678" fails and is rejected here.
        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // The dialog cannot be cancelled, so it stays until onSuccess or onFailure dismisses it.
        progressDialog = new AutoDismissProgressDialog(this);
        progressDialog.setMessage(getString(R.string.account_register_sms_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String methodName = "addDeviceSms";

        JSONObject para = new JSONObject();
        try {
            para.put("method", methodName);
            para.put("phone", phoneEdit.getText().toString());
            // The device id from the session is sent under the "deviceid" key, and the same
            // pairing is used in submitDevice.
            para.put("deviceid", appSession.getDeviceId());
        } catch (JSONException e) {
            // A JSONException is only printed, and the request is still sent with whatever keys
            // were added before it.
            e.printStackTrace();
        }

        new AppServiceApi(this).insertAppRegister(appSession.getTargetUrlBase(), para);
    }

    private void submitDevice() {
        // Checks the phone the same way requestSmsCode does, so a number edited after the SMS was
        // sent is checked again before verification.
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // The code is only checked for being non-empty. Its correctness is decided by the server
        // reply handled in onSuccess.
        if (codeEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        progressDialog = new AutoDismissProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String methodName = "addDevice";

        JSONObject para = new JSONObject();
        try {
            para.put("method", methodName);
            para.put("phone", phoneEdit.getText().toString());
            para.put("deviceid", appSession.getDeviceId());
            para.put("authcode", codeEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply to this request arrives in onSuccess under "updateAppRegister", which decides
        // whether the flow moves to step 3.
        new AppServiceApi(this).updateAppRegister(appSession.getTargetUrlBase(), para);
    }

    @Override
    public void onCancel() {
        // Asks for confirmation before leaving. Only the leave button finishes the activity, and
        // no result is set on that path.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(R.string.account_newrel_not_finished_want_leave)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    public void hideKeyboard(View view) {
        // A null view is ignored, so callers can pass a field that is not bound yet without a
        // crash.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + para);
        // Dismisses the dialog opened by whichever request failed. This assumes a request was
        // started, which is the only path that assigns progressDialog.
        progressDialog.dismiss();
        switch (apiName) {
        }
        try {
            // Shows the server's "message" text. If that key is missing, getString throws, the
            // exception is caught and printed, and no dialog appears.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(para.getString("message"))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extras) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "insertAppRegister":
                // The counter goes up before the login check, so a reply that reports an existing
                // registration still counts toward the three-send warning.
                sendCount++;
                progressDialog.dismiss();
                // A missing "login" key counts as false. When the flag is true, the method returns
                // before updateStepUi, so no countdown starts and the code row stays hidden.
                boolean login = extras.has("login") && extras.getBoolean("login");
                if (login) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }
                // Stores the student name from extras, or "" when the key is absent.
                stdName = extras.has("stdname") ? extras.getString("stdname") : "";
                // step is still 1 here, so updateStepUi starts the resend countdown and reveals
                // the code field.
                updateStepUi();
                break;
            case "updateAppRegister":
                // Only the first array element is read. A "value" of 1 or more counts as verified;
                // 0 or less shows the error dialog and leaves step at 1, so the user can retry. A
                // missing element or key throws JSONException to the caller.
                JSONObject valueCheckObj = para.getJSONObject(0);
                if (valueCheckObj.getInt("value") >= 1) {
                    progressDialog.dismiss();
                    // Setting step before updateStepUi matters, because updateStepUi switches on
                    // this field to pick the completion layout.
                    step = 3;
                    updateStepUi();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    progressDialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through the same leave confirmation as the return button, so one
        // press cannot close the screen mid-flow.
        onCancel();
    }
}
