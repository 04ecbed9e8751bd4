/*
 * Shows a notice that cannot be cancelled, saying a 30-minute period has ended; confirming stops
 * AgencyService and logs the user out. Logout sends two requests at once: one disables the access
 * token and one deletes the device record. Each reply, success or failure, increments
 * responseCount. Once both have replied, the "ALLE" keystore entry and the user data are cleared
 * and the app is relaunched. Screen-saver settings are cleared straight away, without waiting for
 * the replies.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.base.ScreenSaveUtil;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;

import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * 越位登入逾時提示視窗
 */
public class SmsPopupActivity extends NetworkStatusActivity implements ApiCallback {

    /**
     * The simple class name (the text after the last dot), used as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Shared by both callbacks; performLogout resets it before sending the requests.
     */
    private int responseCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setCancelable(false) means the back key and outside taps cannot dismiss the dialog, so
        // leaving it always goes through the logout below.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("越位登入30分鐘時間到")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        // The service is stopped first, before the logout requests go out.
                        stopService(new Intent(getBaseContext(), AgencyService.class));
                        performLogout(true);
                    }
                })
                .show();

        AppLog.log(className, "SmsPopupActivity " + "越位登入30分鐘時間到");
    }

    /**
     * 清除帳號並重啟 app
     */
    private void clearAccountAndRestart() {

        //清除 KeyStore 中的金鑰
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before deleteEntry can be
            // used.
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");
        } catch (Exception e) {
            // A keystore failure is only printed, so user data is still cleared and the app still
            // restarts.
            e.printStackTrace();
        }

        //清除帳號資料並重啟
        SchoolApp.getInstance().clearUserData();
        restartApp();
    }

    /**
     * 登出 Logout
     */
    private void performLogout(boolean clearAccount) {

        // With false, only the screen saver is cleared; the only caller here passes true.
        if (clearAccount) {
            responseCount = 0;
            requestTokenDisable();
            sendDeviceLogout();
        }

        // 登出時清除螢幕保護
        ScreenSaveUtil.clearScreenSaveSettings(this);
    }

    /**
     * 刪除使用者裝置
     */
    private void sendDeviceLogout() {
        // A failure while building the body is only printed, and the request is still sent with
        // whatever fields were added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", SchoolApp.getInstance().getAppId());
            jsonObject.put("deviceid", SchoolApp.getInstance().getDeviceId());
            jsonObject.put("domain", SchoolApp.getInstance().getTargetUrlBase());
            jsonObject.put("access_token", SchoolApp.getInstance().getAccessToken());
            jsonObject.put("idno", AccountRepository.getInstance(this).getAccount().getIdentity());
            jsonObject.put("version_id", getString(R.string.maintain_version_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppServerApi api = new AppServerApi(this);
        // The device request goes to the fixed target URL base, while the token request uses
        // getTargetUrlBase.
        api.deleteUserDevice(SchoolApp.getInstance().getFixedTargetUrlBase(), jsonObject);
    }

    /**
     * 停用 access token
     */
    private void requestTokenDisable() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "disableAccessToken");
            jsonObject.put("access_token", SchoolApp.getInstance().getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi api = new AppServiceApi(this);
        api.updateToken(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) {
        // Both logout requests are expected to report back through this callback or onFailure; the
        // account is wiped and the app restarted once two replies are counted. A failed request is
        // counted as a reply in onFailure.
        switch (apiName) {
            case "updateToken":
            case "deleteUserDevice":
                responseCount++;
                // For example, an updateToken success makes the count 1, then a deleteUserDevice
                // failure in onFailure makes it 2 and triggers cleanup.
                if (responseCount >= 2) {
                    clearAccountAndRestart();
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        // Mirrors onSuccess so that a failed request still counts; other apiName values are
        // ignored.
        switch (apiName) {
            case "updateToken":
            case "deleteUserDevice":
                responseCount++;
                if (responseCount >= 2) {
                    clearAccountAndRestart();
                }
                break;
        }
    }

    /**
     * Relaunches the app through its own launch intent, with FLAG_ACTIVITY_CLEAR_TOP, then
     * finishAllAndExit closes the current process's activities.
     */
    public void restartApp() {
        PackageManager pm = getApplicationContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        SchoolApp.getInstance().finishAllAndExit();
    }


}
