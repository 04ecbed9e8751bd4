/*
 * Runs a two-step flow that links this device to a mobile number. Step one checks for a ten-digit
 * number starting with 09 and requests an SMS code. Step two sends that code with the device id.
 * Button and keyboard listeners call SendRegister or register2Finish; each shows a progress dialog
 * that cannot be cancelled and posts a JSON body through ApiClient. Replies arrive in onSuccess or
 * onFailure, which tell them apart by API name and dismiss the dialog. A good code check swaps
 * step1Layout for step2Layout, whose login button returns the phone as the "account" extra and
 * finishes.
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import app.util.DensityUtil;
import app.util.TextUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.callback.ApiCallback;

import app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.SchoolApp;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;

import app.base.NetworkStatusActivity;

public class AccountParAddDeviceNewActivity extends NetworkStatusActivity implements ApiCallback {

    /**
     * Log tag used by AppLog in both API callbacks.
     */
    private final String TAG="AccountParAddDeviceNewActivity";

    private ConstraintLayout step1Layout;

    private ConstraintLayout step2Layout;

    private ImageView statusImage;

    private AlleTextView sendButton;

    private EditText phoneEdit;
    private EditText authcodeEdit;

    private LinearLayout loginButton;

    private LinearLayout leftButton;
    private LinearLayout rightButton;

    private AlleTextView authcodeText;

    /**
     * Holds the dialog from the latest request. Each send replaces it, and the callbacks dismiss
     * whichever dialog this field points to at that moment.
     */
    private AutoDismissProgressDialog progressDialog;

    /**
     * Counts successful insertAppRegister replies for this activity instance, and register1 starts
     * warning once it reaches 3. It starts at 0 for each new instance and is not written to the
     * saved bundle.
     */
    private int sendCount=0;
    /**
     * Student name taken from the insertAppRegister extras, or empty when those extras have no
     * stdname key.
     */
    private String stdName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_par_add_device_new);

        // Registers this screen with SchoolApp's activity tracking.
        SchoolApp.getInstance().addActivity(this);

        // Order matters here. bindViews must fill the view fields before the other calls use them,
        // and initStep1 runs last so its phone value overrides the one fillPhoneFromIntent set; it
        // is empty rather than null when there is no extra.
        bindViews();
        fillPhoneFromIntent();
        bindListeners();
        initStep1();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply is handled, so a cancelled child screen leaves this one open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("account",phoneEdit.getText().toString());//回傳phone
                    setResult(RESULT_OK, resultIntent);
                    finish();

                    break;
            }
        }
    }

    /**
     * Hides the code label and input so only the phone field is usable until a send succeeds; the
     * insertAppRegister branch shows them again.
     */
    private void initStep1(){
        authcodeText.setVisibility(View.INVISIBLE);
        authcodeEdit.setVisibility(View.INVISIBLE);
        String phone = "";
        if(getIntent().hasExtra("phone")){
            phone = getIntent().getStringExtra("phone");
        }
        phoneEdit.setText(phone);
    }


    //sendRegister
    private void SendRegister() {
        //check input

        if (phoneEdit.getText().length() < 1) {
            //check invalid
            new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        } else {



            // The whole text must be 09 followed by exactly eight digits. For example, 0912345678
            // passes, while 912345678 and 09123456789 fail.
            if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
                new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.account_register_input_correct_cellphone)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                return;
            } else {
                //send to api
                progressDialog = new AutoDismissProgressDialog(this);
                progressDialog.setMessage(getString(R.string.account_register_sms_sending));
                // Cancel is off, so only onSuccess or onFailure closes this dialog.
                progressDialog.setCancelable(false);
                progressDialog.show();

                JSONObject para = new JSONObject();
                try {
                    para.put("method", "addDeviceSms");
                    para.put("phone", phoneEdit.getText().toString());
                    para.put("deviceid", SchoolApp.getInstance().getDeviceId());


                } catch (JSONException e) {
                    // A failed put is only printed, and the request is still sent with the fields
                    // added so far.
                    e.printStackTrace();
                }

                // The reply comes back through this activity's ApiCallback methods, identified by
                // API name.
                ApiClient api = new ApiClient(this);
                api.requestAddDeviceSms(SchoolApp.getInstance().getApiUrl(),
                        para);
            }
        }


    }

    //register step1
    private void register1() {
        // From the third counted send on, the user first sees a notice about the daily SMS limit
        // and blocked-message settings. Confirming still calls SendRegister, and cancelling sends
        // nothing. Failed sends never raise the counter.
        if(sendCount>=3){
            new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n" +
                            "\n" +
                            "您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SendRegister();
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();
        }else
            SendRegister();

    }

    private void bindViews() {
        statusImage = findViewById(R.id.statusPic);
        step1Layout = findViewById(R.id.step1Layout);
        sendButton = findViewById(R.id.sendBtn);
        authcodeText=findViewById(R.id.authcodeText);
        phoneEdit = findViewById(R.id.phoneEdit);
        authcodeEdit = findViewById(R.id.authcodeEdit);
        leftButton = findViewById(R.id.leftBtn);
        rightButton = findViewById(R.id.rightBtn);
        step2Layout = findViewById(R.id.step2Layout);
        loginButton =  findViewById(R.id.loginBtn);

    }

    /**
     * Copies the phone extra as is, which can be null when absent; initStep1 replaces it
     * afterwards.
     */
    private void fillPhoneFromIntent() {
        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone");
        phoneEdit.setText(phone);
    }

    private void bindListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped, so one tap sends one request.
                if(SchoolApp.getInstance().isFastClick()){
                    return;
                }
                DensityUtil.hideKeyboard(AccountParAddDeviceNewActivity.this,phoneEdit);
                register1();

            }
        });


        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SchoolApp.getInstance().isFastClick()){
                    return;
                }
                DensityUtil.hideKeyboard(AccountParAddDeviceNewActivity.this,authcodeEdit);
                //submit input verify code
                register2Finish();
            }
        });


        // Hands the entered phone back as the account extra, the same result onActivityResult
        // builds for request code 100.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("account",phoneEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without setting a result.
                finish();
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The isEnabled check matters because performClick runs the listener even on a
                // disabled view. Without it, the keyboard's Go action could resend during the
                // 60-second countdown.
                if(actionId==EditorInfo.IME_ACTION_GO && sendButton.isEnabled()){
                    sendButton.performClick();
                }
                // Returning false leaves the default editor-action handling in place.
                return false;
            }
        });

        authcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the code field submits just like the right button, with no enabled-state
                // check.
                if(actionId==EditorInfo.IME_ACTION_GO){
                    rightButton.performClick();
                }
                return false;
            }
        });
    }

    /**
     * Repeats step one's phone checks because the phone field stays editable after the code is
     * sent. It then requires a non-empty code before posting addDevice with the phone, device id
     * and code.
     */
    private void register2Finish(){
        if (phoneEdit.getText().length() < 1) {
            //check invalid
            new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        } else {
            if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
                new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.account_register_input_correct_cellphone)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                return;

            }
        }
        if (authcodeEdit.getText().length() < 1) {
            new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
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

        JSONObject para = new JSONObject();

        try {
            para.put("method", "addDevice");
            para.put("phone", phoneEdit.getText().toString());
            para.put("deviceid", SchoolApp.getInstance().getDeviceId());
            para.put("authcode", authcodeEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient api = new ApiClient(this);
        api.requestAddDevice(SchoolApp.getInstance().getApiUrl(),
                para);

    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extras) throws JSONException {
        // Logs the API name and payload for every successful response, before any case
        // handling.
        AppLog.d(TAG, "ApiName = " + apiName + " para = " + data);

        switch (apiName) {
            case "insertAppRegister":
                // Counted before the login check, so an already-registered reply also uses up one
                // of the three sends before the warning appears.
                sendCount++;
                progressDialog.dismiss();


                boolean isLogin=false;
                // A missing login flag counts as false. When it is true, the user is told to log
                // in directly and no countdown starts, so the send button stays enabled.
                if(extras.has("login") && extras.getBoolean("login")){
                    isLogin=true;
                }

                if(isLogin){
                    new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                stdName = "";
                if(extras.has("stdname")){
                    stdName = extras.getString("stdname");
                }

                //set text count down
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String sendAgainText = getString(R.string.account_register_send_again)+(millisUntilFinished/1000)+"秒)";
                        sendButton.setText(sendAgainText);
                    }

                    @Override
                    public void onFinish() {
                        sendButton.setText(R.string.account_register_send_sms_verify_code);
                        sendButton.setEnabled(true);
                    }
                }.start();
                // Disabled right after the timer starts, so only the timer's onFinish can make
                // another send possible.
                sendButton.setEnabled(false);
                authcodeText.setVisibility(View.VISIBLE);
                authcodeEdit.setVisibility(View.VISIBLE);
                break;


            case "updateAppRegister":
                // Reads value from the first element of the data array. Anything below 1 counts as
                // a wrong code, and the progress dialog is closed so the user can retry.
                int value = data.getJSONObject(0).getInt("value");
                if (value<1){
                    new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    progressDialog.dismiss();
                    return;
                }
                progressDialog.dismiss();
                //success update view
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.icon_step2);
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                break;

        }

    }

    // 失敗的話顯示原因
    @Override
    public void onFailure(JSONObject data, String apiName) {
        AppLog.d(TAG, "ApiName = " + apiName + " para = " + data);

        try {
            // Closing the dialog first lets the user act again after any failed request.
            progressDialog.dismiss();

            String msg;
            if (data.has("message")) {
                msg = data.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, so "E01:Invalid code" becomes "Invalid
            // code". A message with no colon stays whole, because indexOf gives -1 and
            // substring(0) returns everything.
            msg = msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(AccountParAddDeviceNewActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
}
