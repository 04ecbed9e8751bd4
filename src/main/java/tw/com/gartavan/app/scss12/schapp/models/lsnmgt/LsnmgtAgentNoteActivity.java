/*
 * Shows a short-lived QR code that another teacher scans, then passes the record they fill in to
 * the confirmation screen. onCreate reads the lesson and calls requestQrcode, which asks the
 * server to register a code. The insertQrcode reply gives a uuid, and showQrcode draws the code
 * and starts a five-minute CountDownTimer plus a three-second poll through handler. Each getQrcode
 * reply either hands off, when "tea_data" is present, or queues the next poll. countDownTimer
 * doubles as the flag that a code is live, and stopWaiting, used on expiry, refresh and destroy,
 * clears it together with any queued poll.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.StdChkApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import barcode.BarcodeGenerator;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Designating a substitute teacher ("指定代課") for the lesson in "data" (or for the activity of
 * act_register, "from_act_register"): a stdchk QR code is registered for the lesson and shown for
 * five minutes; the substitute scans it in their app, after which the code's record carries their
 * data ("tea_data"). The record then goes to LsnmgtAgentConfirmActivity, where the lesson dates
 * are handed over.
 */
public class LsnmgtAgentNoteActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Lifetime of one displayed code, 300000 ms, counted down a second at a time by the timer in
     * showQrcode.
     */
    private static final long VALID_MS = 5 * 60 * 1000L;
    /**
     * Delay before each status check; after the first, a check is queued only when the reply or
     * failure of the previous one arrives.
     */
    private static final long POLL_MS = 3000L;

    private final String tag = getClass().getSimpleName();
    private SchoolApp appSession;
    private AccountData userInfo;
    private JSONObject lessonData = new JSONObject();
    private boolean fromActRegister;
    private ImageView qrcodeImage;
    private AlleTextView countText, refreshBtn;
    /**
     * uuid of the most recently shown code, sent by pollQrcode; it keeps the old value after
     * expiry or refresh until a new insert succeeds.
     */
    private String qrcodeUuid = "";
    /**
     * Non-null only while a code is shown and unexpired; onSuccess and onFailure test it to drop
     * poll replies that arrive after expiry, refresh or destroy.
     */
    private CountDownTimer countDownTimer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so handler.removeCallbacks in stopWaiting can cancel whichever poll is
     * queued.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollQrcode();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_lsnmgt_agent_note);
        appSession = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        fromActRegister = getIntent().getBooleanExtra("from_act_register", false);
        try {
            String data = getIntent().getStringExtra("data");
            // A missing or blank extra leaves lessonData empty, and the request then sends an
            // empty class_data.
            if (!StringUtil.isBlank(data)) lessonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the restored toolbar is replaced, not added again, so only one sits in
        // the container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("指定代課", 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("指定代課", 4));
        }
        ft.commitAllowingStateLoss();

        AlleTextView lessonText = findViewById(R.id.lessonText);
        // For example clsname "701" and subname "Math" give "701 Math"; with an empty subname,
        // trim drops the trailing space and leaves "701".
        String name = fromActRegister ? lessonData.optString("clsname")
                : String.format("%s %s", lessonData.optString("clsname"), lessonData.optString("subname")).trim();
        lessonText.setText(name);
        qrcodeImage = findViewById(R.id.qrcodeImage);
        countText = findViewById(R.id.countText);
        refreshBtn = findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double tap registering two codes.
                if (appSession.isRapidClick()) return;
                requestQrcode();
            }
        });
        // The first code is requested at once; the refresh button stays hidden until expiry or an
        // error.
        requestQrcode();
    }

    /**
     * Registers a new code for the lesson; only the lesson's record and its owner are sent.
     */
    protected void requestQrcode() {
        // The old code's countdown and queued poll are stopped first so they cannot outlive it;
        // showQrcode relies on this, since it overwrites countDownTimer without cancelling it.
        stopWaiting();
        // Hidden while the request is out; showError or the timer's onFinish shows it again.
        refreshBtn.setVisibility(View.GONE);
        try {
            JSONObject para = new JSONObject();
            para.put("method", "agent");
            para.put("type", fromActRegister ? "act" : "lsn");
            para.put("class_data", lessonData);
            para.put("teaid", userInfo.getUserid());
            para.put("idno", userInfo.getIdentity());
            // The reply is handled in onSuccess's insertQrcode case, or in onFailure.
            new StdChkApi(this).insertQrcodeStdChk(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one status check for qrcodeUuid; the getQrcode case in onSuccess decides whether to
     * hand off or check again.
     */
    protected void pollQrcode() {
        try {
            JSONObject para = new JSONObject();
            para.put("uuid", qrcodeUuid);
            new StdChkApi(this).fetchQrcodeStdChk(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the uuid, draws a QR code of a JSON text holding method, uuid and schno, then starts
     * the countdown and queues the first poll.
     */
    private void showQrcode(String uuid) throws JSONException {
        qrcodeUuid = uuid;
        JSONObject content = new JSONObject();
        content.put("method", "agent");
        content.put("uuid", uuid);
        content.put("schno", userInfo.getSchno());
        Bitmap bitmap = new BarcodeGenerator(this).createQrcode(content.toString());
        qrcodeImage.setImageBitmap(bitmap);
        qrcodeImage.setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer(VALID_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example 125400 ms left gives 125 s, shown as "2:05".
                long seconds = millisUntilFinished / 1000;
                countText.setText(String.format("請代課老師掃描，%d:%02d 後失效", seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                // Clearing the timer here makes later poll replies return early, and the queued
                // poll is removed.
                stopWaiting();
                qrcodeImage.setVisibility(View.INVISIBLE);
                countText.setText("QR Code 已失效");
                refreshBtn.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();
        // Only the first poll is queued here; later ones are chained from onSuccess and onFailure.
        handler.postDelayed(pollRunnable, POLL_MS);
    }

    private void stopWaiting() {
        handler.removeCallbacks(pollRunnable);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        JSONObject first = para.optJSONObject(0);
        switch (apiName) {
            case "insertQrcode":
                // The uuid is sought in order: the first row's "uuid", then extra's "uuid", then
                // the first row's "id"; a row {"id":"42"} with no uuid anywhere yields "42".
                String uuid = first == null ? "" : first.optString("uuid");
                if (StringUtil.isBlank(uuid)) uuid = extra.optString("uuid");
                if (StringUtil.isBlank(uuid) && first != null) uuid = first.optString("id");
                if (StringUtil.isBlank(uuid)) {
                    showError("QR Code 產生失敗");
                } else {
                    showQrcode(uuid);
                }
                break;
            case "getQrcode":
                // A null timer means the code expired or was replaced, so a late reply neither
                // navigates nor restarts polling.
                if (countDownTimer == null) return;
                if (first != null && first.optJSONObject("tea_data") != null) {
                    stopWaiting();
                    // The confirm screen gets the lesson inside class_data when the server's
                    // record omits it.
                    if (!first.has("class_data")) first.put("class_data", lessonData);
                    Intent intent = new Intent(this, LsnmgtAgentConfirmActivity.class);
                    intent.putExtra("data", lessonData.toString());
                    intent.putExtra("qrcode", first.toString());
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, and onDestroy then stops
                    // any remaining timer.
                    finish();
                } else {
                    // Not scanned yet: the next check is queued.
                    handler.postDelayed(pollRunnable, POLL_MS);
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // Only poll failures while a code is live are retried; insert failures and late poll
        // failures show an error.
        if (apiName.equals("getQrcode") && countDownTimer != null) {
            // A failed poll is tried again while the code is valid.
            handler.postDelayed(pollRunnable, POLL_MS);
            return;
        }
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        // The text after the first colon is shown, so "E01:Token expired" becomes "Token expired";
        // with no colon, indexOf gives -1 and the whole message is kept.
        showError(msg.substring(msg.indexOf(":") + 1));
    }

    private void showError(String message) {
        // The refresh button comes back so a new code can be requested after the error.
        refreshBtn.setVisibility(View.VISIBLE);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and polls so no callback touches this screen's views after it is
        // gone.
        stopWaiting();
        super.onDestroy();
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
        // A repeat count of 0 means holding Back calls onCancel once, not on every repeat.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
