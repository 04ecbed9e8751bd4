/*
 * Lets a parent register by phone through a QR code: the number entered is checked, sent with the
 * device id to QrcodeApi.insertQrcode, and the returned authcode is drawn as a QR image that stays
 * valid for a five-minute countdown. While the countdown runs, the code's status is polled through
 * fetchQrcode. A non-empty getQrcode reply stops the timer and, when it carries tea_data, replaces
 * the screen with the account details and a login button. The login button, or the SMS path
 * through AccountServerNewActivity, ends the activity by returning an "account" extra with
 * RESULT_OK. authCode, countDownTimer and loadingDialog are the state shared by the request code,
 * the timer and the callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import app.util.DensityUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import app.callback.ApiCallback;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;

import app.api.QrcodeApi;

import app.base.NetworkStatusActivity;

/**
 * Every QrcodeApi created here is given this activity as its callback, so insertQrcode and
 * fetchQrcode results both arrive in onSuccess or onFailure and are told apart by apiName.
 */
public class AccountParentQrcodeActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Log tag made from the text after the last '.', e.g. a.b.AccountParentQrcodeActivity becomes
     * AccountParentQrcodeActivity.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final Calendar calendar = Calendar.getInstance();

    private AlleTextView nextBtn;
    private EditText phoneEdit;
    private ImageView qrcodeImage;
    private AlleTextView timeText;
    private AlleTextView hintText;
    private AlleTextView timeoutText;
    private AlleTextView refreshBtn;
    private AlleTextView smsBtn;
    private LinearLayout maskLayout;
    private LinearLayout refreshLayout;
    private SchoolApp appSession;
    private LinearLayout backBtn;
    /**
     * Replaced by a new timer in showQrcode for each issued code and null before the first one,
     * which is why onCancel checks it for null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Created in requestVerificationCode before either API is called, so showQrcode and onFailure
     * can dismiss it.
     */
    private AutoDismissProgressDialog loadingDialog;


    /**
     * Account-details panel that is hidden until showUserInfo finds tea_data in a getQrcode reply.
     */
    private RelativeLayout inputLayout;
    private AlleTextView name2Text;
    private AlleTextView schnameText;
    private AlleTextView phone2Text;
    private LinearLayout loginBtn;

    private final String emptyTextA = "";
    private final String emptyTextB = "";
    /**
     * Set from the insertQrcode reply in showQrcode and used both in the QR payload and in each
     * status poll. reportAuthCodeStatus sends nothing while it has no characters.
     */
    private String authCode = emptyTextA;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_qrcode);

        appSession = SchoolApp.getInstance();

        // The views must be bound before prefillPhone and the listeners touch them.
        findViews();
        prefillPhone();
        setupClickListeners();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {

        // Stopping the timer here ends the five-second polling, which would otherwise keep calling
        // the API after the activity is finished.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        finish();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onBackPressed() {
        // Goes through onCancel so the system back key also stops the timer.
        onCancel();
    }

    @Override
    public void onSuccess(final JSONArray jsonArray, String apiName, JSONObject extras) throws JSONException {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + jsonArray);

        switch (apiName) {
            case "insertQrcode":
                // The authcode is read from extras, not from jsonArray.
                showQrcode(extras);
                break;

            case "getQrcode":
                // An empty array means the code has not been used yet, so polling goes on. Any
                // non-empty reply stops the countdown, even when showUserInfo finds no tea_data
                // and changes nothing on screen.
                if (jsonArray.length() > 0) {
                    showUserInfo(jsonArray);
                    countDownTimer.cancel();
                }
                break;
        }
    }

    @Override
    public void onFailure(final JSONObject jsonObject, String apiName) {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + jsonObject);
        // Also runs for failed status polls. Those never recreate the dialog, so dismiss is called
        // on the instance that is already closed.
        loadingDialog.dismiss();

        switch (apiName) {
        }

        try {
            String msg = getString(R.string.unkoown_error);
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");

            }

            // Keeps only the text after the first ':', so "E01:bad phone" becomes "bad phone".
            // Without a colon, indexOf gives -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                // Handles the result of the SMS screen that smsBtn starts with request code 100.
                // The account it returns is passed through unchanged to whoever started this
                // activity.
                if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
                    // Extract the returned account
                    String phoneNumber = data.getStringExtra("account");

                    // Pass the account back to the calling activity
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("account", phoneNumber);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish(); // Close this activity
                }
                break;
        }

    }

    private void setupClickListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    nextBtn.performClick();
                }
                // Returning false lets the framework's default handling of the editor action run
                // as well.
                return false;
            }
        });


        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerificationCode();
            }
        });

        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = AccountParentQrcodeActivity.this;
                DensityUtil.hideSoftInput(context, phoneEdit);

                String refresh = getString(R.string.refresh_qrcode);
                // The button label is the mode flag. onFinish sets it to refresh_qrcode, so a
                // click after the timeout requests a new code. showQrcode sets change_phone, so a
                // click while a code is live goes back to phone entry instead.
                if (refreshBtn.getText().toString().equals(refresh)) {
                    requestVerificationCode();
                }
                else {
                    // Stops polling for the abandoned code, then masks the QR and shows the phone
                    // field and next button again so another number can be entered.
                    countDownTimer.cancel();

                    hintText.setVisibility(View.INVISIBLE);
                    refreshLayout.setVisibility(View.INVISIBLE);
                    maskLayout.setVisibility(View.VISIBLE);
                    timeoutText.setVisibility(View.INVISIBLE);


                    phoneEdit.setVisibility(View.VISIBLE);
                    nextBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // phoneEdit is hidden and untouched from showQrcode onward, so this is the number
                // the code was issued for.
                intent.putExtra("account", phoneEdit.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes this activity's own launch intent (adds "phone", retargets the class)
                // and sends it on. Any extras the caller passed in therefore reach
                // AccountServerNewActivity too.
                Intent intent = getIntent();
                intent.putExtra("phone", phoneEdit.getText().toString());
                intent.setClass(AccountParentQrcodeActivity.this, AccountServerNewActivity.class);
                startActivityForResult(intent, 100);
            }
        });

    }


    private boolean isPatternMismatch(String regex, EditText textToMatch) {
        // Pattern.matches must match the whole string, so "0912345678" passes while "912345678" or
        // "0912345678 " fail.
        return !Pattern.matches(regex, textToMatch.getText().toString());
    }


    private void findViews() {
        nextBtn = (AlleTextView) findViewById(R.id.nextBtn);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        qrcodeImage = (ImageView) findViewById(R.id.qrcodeImage);
        backBtn = (LinearLayout) findViewById(R.id.backBtn);
        timeText = (AlleTextView) findViewById(R.id.timeText);
        hintText = (AlleTextView)findViewById(R.id.hintText);
        timeoutText = (AlleTextView)findViewById(R.id.timeoutText);
        refreshBtn = (AlleTextView)findViewById(R.id.refreshBtn);
        smsBtn = (AlleTextView)findViewById(R.id.smsBtn);
        maskLayout = (LinearLayout)findViewById(R.id.mask);
        refreshLayout = (LinearLayout) findViewById(R.id.refreshLayout);

        inputLayout = (RelativeLayout) findViewById(R.id.inputLayout);
        name2Text = (AlleTextView) findViewById(R.id.name2Text);
        schnameText = (AlleTextView) findViewById(R.id.schnameText);
        phone2Text = (AlleTextView) findViewById(R.id.phone2Text);
        loginBtn = (LinearLayout) findViewById(R.id.loginBtn);
    }


    private void requestVerificationCode() {

        // Checked before the pattern so an empty field gets the "input cellphone" prompt rather
        // than the format error.
        if (phoneEdit.getText().length() < 1) {
            String text = getString(R.string.notice);
            String message = getString(R.string.account_register_input_cellphone);
            new AlertDialog.Builder(this).setTitle(text).setMessage(message).setPositiveButton(R.string.confirm, null).show();

            return;
        }

        // Accepts exactly ten digits that start with 09.
        if (isPatternMismatch("^09[0-9]{8}$", phoneEdit)) {
            String text = getString(R.string.error);
            String message = getString(R.string.account_register_input_correct_cellphone);
            new AlertDialog.Builder(this).setTitle(text).setMessage(message).setPositiveButton(R.string.confirm, null).show();

            return;
        }

        // Not cancelable, so the user cannot act until showQrcode or onFailure dismisses it.
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        String fixedBaseUrl = appSession.getFixedTargetUrlBase();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phoneEdit.getText().toString());
            jsonObject.put("deviceid", appSession.getDeviceId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply comes back through onSuccess as "insertQrcode", or through onFailure.
        new QrcodeApi(this).insertQrcode(fixedBaseUrl, jsonObject);
    }


    private void prefillPhone() {

        // Hint, timeout text and refresh control stay hidden until a code has been issued.
        hintText.setVisibility(View.INVISIBLE);
        timeoutText.setVisibility(View.INVISIBLE);
        refreshLayout.setVisibility(View.INVISIBLE);

        String phone = emptyTextA;
        // smsBtn forwards the same intent with a "phone" extra, so the number survives when that
        // screen is reopened.
        if(getIntent().hasExtra("phone")) {
            phone = getIntent().getStringExtra("phone");
        }

        phoneEdit.setText(phone);
    }

    private void showQrcode(JSONObject jsonObject) {
        loadingDialog.dismiss();

        // optString gives a zero-length string when the key is missing, which leads to the error
        // dialog below, before any timer exists.
        authCode = jsonObject.optString("authcode");
        if (authCode.length() < 1) {
            String text = getString(R.string.error);
            String message = "驗證碼產生失敗";
            new AlertDialog.Builder(this).setTitle(text).setMessage(message).setPositiveButton(R.string.confirm, null).show();

            return;
        }

        // This counts down 5 minutes (300000 ms), ticking every second. A new timer is created on
        // every successful insertQrcode, but any earlier timer is only cancelled by the
        // change-phone path, back or a getQrcode hit. Starting a second code while one is running
        // leaves both ticking.
        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000){
            @Override
            public void onTick(long milliseconds) {
                // Turns remaining milliseconds into minutes and seconds, e.g. 295400 gives 295 s,
                // which is 4 min 55 s, shown as "04:55". Because 55 % 5 is 0, this tick also
                // polls.
                long sec = milliseconds / 1000;
                long min = sec / 60;
                sec = sec % 60;

                // 每五秒回報一次驗證碼
                if(sec % 5 == 0) {
                    reportAuthCodeStatus();
                }


                String time = String.format("%02d:%02d", min, sec);
                timeText.setText(time);
            }

            @Override
            public void onFinish() {

                // Once time runs out, the mask covers the QR. The label change switches the
                // refresh control to request a new code.
                maskLayout.setVisibility(View.VISIBLE);
                timeoutText.setVisibility(View.VISIBLE);


                refreshBtn.setText(R.string.refresh_qrcode);

            }
        };
        countDownTimer.start();

        // create qrcode str
        try {
            // QR content: method qrcodeParRegCheck with the authcode, phone and device id,
            // serialized as JSON and then Base64-encoded.
            JSONObject jo = new JSONObject();
            jo.put("method", "qrcodeParRegCheck");
            jo.put("authcode", authCode);
            jo.put("phone", phoneEdit.getText().toString());
            jo.put("deviceid", appSession.getDeviceId());

            // Base64.URL_SAFE makes the payload use '-' and '_' in place of '+' and '/'. DEFAULT
            // (0) would also insert line breaks every 76 characters, and those breaks would end
            // up inside the QR content.
            final String base64Str =  new String(Base64.encode(jo.toString().getBytes(), Base64.URL_SAFE));
            // The QR side length in pixels is half the screen width, read from the session.
            // If that width is 0 or 1, size becomes 0, encode throws IllegalArgumentException,
            // and the outer catch swallows it, so no image is set.
            final int size = appSession.getScreenWidth() / 2;

            final Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                // The BitMatrix is requested at size x size, but the encoder may return a larger
                // matrix, so the pixel loop below uses its actual dimensions. Level H trades
                // capacity for damage tolerance, so a long phone/deviceid/authcode payload needs
                // more modules to fit.
                BitMatrix bitMatrix = multiFormatWriter.encode(base64Str, BarcodeFormat.QR_CODE, size, size, hintMap);

                final int width = bitMatrix.getWidth();
                final int height = bitMatrix.getHeight();
                // Copies each matrix cell into one pixel, set modules black and the rest white, so
                // the bitmap has exactly the encoder's dimensions.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                for (int y=0;y<height;y++) {
                    for (int x=0;x<width;x++) {
                        bmp.setPixel(x, y, (bitMatrix.get(x, y) ? Color.BLACK: Color.WHITE) );
                    }
                }

                qrcodeImage.setImageBitmap(bmp);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Polls once right away, without waiting for the first tick.
        reportAuthCodeStatus();
        hintText.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshBtn.setText(R.string.change_phone);


        // Removes any mask or timeout notice left from an earlier expired code.
        maskLayout.setVisibility(View.INVISIBLE);
        timeoutText.setVisibility(View.INVISIBLE);


        // Hidden so the number cannot change while its code is live. The change-phone action shows
        // these fields again.
        phoneEdit.setVisibility(View.INVISIBLE);
        nextBtn.setVisibility(View.INVISIBLE);
    }


    private void reportAuthCodeStatus() {
        if (authCode.length() < 1) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authcode", authCode);
            jsonObject.put("status", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new QrcodeApi(this).fetchQrcode(appSession.getFixedTargetUrlBase(), jsonObject);
    }

    private void showUserInfo(final JSONArray jsonArray) throws JSONException {
        // Only the first element of the reply is examined.
        JSONObject jsonObject = jsonArray.getJSONObject(0);

        // 只有回傳資料中含有 tea_data 時才顯示帳號資訊
        JSONObject teaObject = jsonObject.optJSONObject("tea_data");
        if(teaObject != null) {
            String phone = teaObject.optString("phone");
            String schname = teaObject.optString("schname");
            String name = teaObject.optString("parname");
            String year = teaObject.optString("seyear");
            String semester = teaObject.optString("sesem");
            String accId = teaObject.optString("schno");
            String userId = teaObject.optString("stdid");

            phone2Text.setText(phone);
            schnameText.setText(schname);
            name2Text.setText(name);
            // When the panel appears, loginBtn becomes reachable and returns the number to the
            // caller.
            inputLayout.setVisibility(View.VISIBLE);

            nextBtn.setVisibility(View.INVISIBLE);
            phoneEdit.setVisibility(View.INVISIBLE);
            qrcodeImage.setVisibility(View.INVISIBLE);
            // The on-screen back button is hidden too, leaving loginBtn and the system back key,
            // which calls onCancel, as the ways out.
            backBtn.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            hintText.setVisibility(View.INVISIBLE);
            timeoutText.setVisibility(View.INVISIBLE);
            refreshBtn.setVisibility(View.INVISIBLE);
            smsBtn.setVisibility(View.INVISIBLE);
            maskLayout.setVisibility(View.INVISIBLE);
            refreshLayout.setVisibility(View.INVISIBLE);

            return;
        }
    }
}
