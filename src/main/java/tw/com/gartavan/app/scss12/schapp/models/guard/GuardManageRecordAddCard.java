/*
 * Binds a card to the person whose ids arrive in the launching intent. A card number can come from
 * an NFC read (onBarcodeScanned), a camera QR scan (onActivityResult) or a USB scanner's key
 * events (dispatchKeyEvent), and each path ends in onCardNumberRead, which stores it in
 * cardNumber. Confirm then calls checkRfidStatus. Its reply in onSuccess may ask the user before
 * calling submitRfidBinding, whose insertRfid reply closes the screen on success. The progress
 * dialog shown before each request is dismissed in onSuccess or onFailure, and it blocks further
 * clicks in the meantime.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import nfc.NfcListener;
import nfc.NfcFragment;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GuardManageRecordAddCard extends NetworkStatusActivity implements ApiCallback, ActionListener, NfcListener {

    /**
     * Simple class name: a.b.GuardManageRecordAddCard gives GuardManageRecordAddCard. It is the
     * log tag here and in ScanFeedbackRunnable.
     */
    private final String tag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private LinearLayout rootLayout;
    private AlleTextView cardTextView;
    private EditText cardEditText;
    private AlleTextView cancelTextView;
    private AlleTextView confirmTextView;

    private String limitStartDate="";
    private String limitEndDate="";

    private int solbasId;
    private int reqoutId;
    private String type;
    private String picture;
    private String teacherName;
    private String idNo;
    private String group;
    private String phone;
    private JSONArray solsrgpArray;
    private String conUser;
    private String conTime;
    /**
     * Last card number read by any input path; empty means nothing has been read yet, which
     * confirm checks before making any request.
     */
    private String cardNumber = "";
    /**
     * Text typed into cardEditText, captured only when confirm is tapped and sent as rfid_keyout.
     */
    private String cardKey = "";

    private SoundPool soundPool;
    private int soundId;
    /**
     * Characters from a USB scanner, collected key by key until Enter commits them.
     */
    private String scanBuffer = "";

    // Accessors used by the scan feedback tasks
    static String getTag(GuardManageRecordAddCard activity) {
        return activity.tag;
    }

    static int getSoundId(GuardManageRecordAddCard activity) {
        return activity.soundId;
    }

    static SoundPool getSoundPool(GuardManageRecordAddCard activity) {
        return activity.soundPool;
    }

    static void handleScannedCard(GuardManageRecordAddCard activity, String code) {
        activity.onCardNumberRead(code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_manage_record_add_card);
        setupScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the camera scanner started from the cardText click; a scan that
        // returns no data is ignored.
        if (requestCode == 100 && data != null) {
            String qrcode = data.getStringExtra("scan_code");
            AppLog.log(tag, "qrcode = " + qrcode);
            this.onCardNumberRead(qrcode);
        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onBarcodeScanned(String rfid) {
        // NFC reads arrive here; the work goes to a new thread that only posts the feedback and
        // the card number back to the UI thread.
        Thread thread = new Thread(new CardScanTask(this,rfid));
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pool is released on every pause and rebuilt in onResume, so the sound is loaded
        // again each time the screen returns.
        soundPool.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Up to 3 streams on the system stream; soundId is what ScanFeedbackRunnable plays.
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
        soundId = soundPool.load(this, R.raw.card, 1);
    }

    private void initNfc() {
        try {
            NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(this);
            // The NFC fragment is added only when the device has an adapter and it is switched on;
            // otherwise only the camera and USB scanner paths remain.
            if (nfcAdpt != null && nfcAdpt.isEnabled()) {
                FrameLayout layout = findViewById(R.id.NFCfragment);
                showNfcFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            String message;
            if (response.has("message")) {
                message = response.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "Error:card used" becomes "card used"; with
            // no colon, indexOf gives -1, so the whole message is kept.
            String errorMessage = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray responseArray, String apiName, JSONObject extraData) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + responseArray + " extra = " + extraData);
        progressDialog.dismiss();
        switch (apiName) {
            case "getRfidStatus": {
                progressDialog.dismiss();
                // Reads the first element's value; an empty array makes getJSONObject throw, and
                // the JSONException leaves onSuccess.
                String checkResult = responseArray.getJSONObject(0).optString("value");
                String checkMessage = extraData.has("msg") ? extraData.optString("msg") : "";

                // Value "0" shows the server's msg and binds only if the user confirms, while
                // cancel closes the screen; any other value binds at once.
                if (checkResult.equals("0")) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage(checkMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // cardKey was read when confirm was tapped, so edits to the
                                    // field made after that are not sent.
                                    submitRfidBinding(cardKey, cardNumber);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    submitRfidBinding(cardKey, cardNumber);
                }

                break;
            }

            case "insertRfid": {
                progressDialog.dismiss();
                String bindResult = responseArray.getJSONObject(0).optString("value");
                // Only value "1" counts as bound and closes the screen; anything else, an empty
                // value included, shows the failure dialog and leaves the screen open for another
                // try.
                if (bindResult == null || !bindResult.equals("1")) {
                    showMessageDialog("提示", "綁定失敗");
                } else {
                    finish();
                }
                break;
            }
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
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first back press cancels, which finishes the activity, and still passes the event
        // on; auto-repeat events skip this branch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return super.dispatchKeyEvent(event);
        }
        //(event editText get focus) 執行父層event
        if (cardEditText.hasFocus()) {
            // This keeps typing a key from ever being taken as a card number; dispatchTouchEvent
            // clears that focus again.
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A positive hardware scan code marks input from a physical keyboard or scanner;
            // events without one are not buffered.
            int isUsbScan = event.getScanCode();
            if (isUsbScan > 0) {
                // Enter ends a scan: keys 1, 2, A and then Enter give onCardNumberRead("12A") and
                // an empty buffer for the next card.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    AppLog.log(tag, "barcode = " + scanBuffer);
                    this.onCardNumberRead(scanBuffer);
                    scanBuffer = "";
                    //掃描器振動
                    Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                } else {
                    AppLog.log("GuardAddVisitor", "dispatchKeyEvent: " + event);
                    // Keys with no printable character, such as Shift, give 0 and are skipped.
                    char pressedKey = (char) event.getUnicodeChar();
                    if (pressedKey != 0) {
                        scanBuffer += String.valueOf(pressedKey);
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch while a view has focus hides the keyboard and moves focus to the root layout.
        // That takes focus off cardEditText, so scanner keys are buffered again, and the touch is
        // still delivered.
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            rootLayout.requestFocus();
        }
        return super.dispatchTouchEvent(event);
    }

    private void onCardNumberRead(String rfidText) {
        // Each read overwrites the previous number; the label text changes, but the number itself
        // is not shown.
        cardNumber = rfidText;
        cardTextView.setText("已成功綁定數位證");
    }

    private void setupScreen() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        // Order matters: the extras must be read before showModelTopFragment uses type, and the
        // views bound before the listeners and the hint text are set.
        readIntentExtras();
        bindViews();
        showModelTopFragment();
        initNfc();
        setupClickListeners();
        String nfcWarning = GuardActivity.getNfcHint();
        cardTextView.setText(nfcWarning);
    }

    private void readIntentExtras() {
        Intent intent = this.getIntent();
        // Missing integer extras default to 0; the string extras overwrite the empty-string
        // defaults, so a missing one becomes null.
        solbasId = intent.getIntExtra("solbasid",0);
        reqoutId = intent.getIntExtra("reqoutid",0);
        type = intent.getStringExtra("type");
        picture = intent.getStringExtra("picture");
        teacherName = intent.getStringExtra("teaname");
        idNo = intent.getStringExtra("idno");
        group = intent.getStringExtra("group");
        phone = intent.getStringExtra("phone");
        limitStartDate = intent.getStringExtra("limit_sdate");
        limitEndDate = intent.getStringExtra("limit_edate");
        conUser = intent.getStringExtra("con_user");
        conTime = intent.getStringExtra("con_time");
        try {
            // If parsing fails, the exception is only printed and solsrgpArray keeps its null
            // default.
            JSONArray jsonArray = new JSONArray(intent.getStringExtra("solsrgp"));
            solsrgpArray = jsonArray;
        }catch (JSONException | NullPointerException e){
            e.printStackTrace();
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.layout);
        cardTextView = findViewById(R.id.cardText);
        cardEditText = (EditText) findViewById(R.id.cardEdit);
        cancelTextView = (AlleTextView) findViewById(R.id.cancelText);
        confirmTextView = (AlleTextView) findViewById(R.id.confirmText);
    }

    private void setupClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while a request is in progress, so confirm cannot send a
                // second check or binding.
                if (progressDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.cardText:
                        // With camera permission, the scanner is started with request code 100;
                        // without it, only the permission request is made, using the same code.
                        if (ContextCompat.checkSelfPermission(GuardManageRecordAddCard.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                            Intent intent = new Intent();
                            intent.setClass(GuardManageRecordAddCard.this, QRCodeScannerView.class);
                            startActivityForResult(intent, 100);
                        }else {
                            ActivityCompat.requestPermissions(GuardManageRecordAddCard.this, new String[]{Manifest.permission.CAMERA}, 100);
                        }

                        break;

                    case R.id.cancelText:
                        finish();
                        break;

                    case R.id.confirmText:
                        cardKey = cardEditText.getText().toString();
                        // With no card read yet, the NFC hint is shown instead of calling the
                        // server; an empty typed key is still accepted.
                        if(cardNumber.equals("")){
                            showMessageDialog("提示", GuardActivity.getNfcHint());
                        }else{
                            checkRfidStatus(cardNumber);
                        }
                        break;
                }
            }
        };
        cardTextView.setOnClickListener(clickListener);
        cancelTextView.setOnClickListener(clickListener);
        confirmTextView.setOnClickListener(clickListener);

    }

    private void showNfcFragment() {
        try {
            NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdpt.isEnabled()) {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Passes this activity as the NfcListener, so reads arrive in onBarcodeScanned.
                transaction.replace(R.id.NFCfragment, new NfcFragment(this));
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showModelTopFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment topFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        String manageType = "人員管理";
        // The toolbar title depends on type: sol, vol and req each get their own label, and any
        // other value keeps the default.
        if(type.equals("sol")) manageType = "常客管理";
        else if(type.equals("vol")) manageType = "志工管理";
        else if(type.equals("req")) manageType = "外聘教師管理";



        // An existing toolbar fragment, such as one restored after recreation, is replaced rather
        // than a second one being added.
        if (topFragment == null) {
            topFragment = ToolbarFragment.newInstance(manageType, 4);
            transaction.add(R.id.modeltopLayout, topFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(manageType, 4));
            transaction.commit();
        }


    }

    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Asks the server about this card number under the holder's name; the reply comes back through
     * onSuccess or onFailure tagged getRfidStatus.
     */
    protected void checkRfidStatus(String card) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "getRfidStatus");
            params.put("rfid_key16", card);
            params.put("name", teacherName);

            GuardDataApi api = new GuardDataApi(this);
            api.insertManage("getRfidStatus", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * rfidKeyOut is the typed key and rfidKey16 the read card number. Both are sent with the ids
     * from the intent, and the reply comes back tagged insertRfid.
     */
    protected void submitRfidBinding(String rfidKeyOut, String rfidKey16) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "insertRfid");
            params.put("solbasid", solbasId);
            params.put("reqoutid", reqoutId);
            params.put("rfid_keyout", rfidKeyOut);
            params.put("rfid_key16", rfidKey16);

            GuardDataApi api = new GuardDataApi(this);
            api.insertManage("insertRfid", session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
