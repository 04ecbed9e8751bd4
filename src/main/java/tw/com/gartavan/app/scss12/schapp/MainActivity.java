/*
 * Runs the app's start-up as a chain of asynchronous steps. onCreate stops rooted or offline
 * devices; otherwise it stores a device token and the version name and asks the server for
 * announcements. The getServerAnnounce branches of onSuccess and onFailure lead to
 * handleVersionInfo or loadInitialConfig, which copies the bundled initial.json into the SchoolApp
 * session and starts initSteps. initSteps gathers device facts and walks runStep through tutorial,
 * sms and login, and sub-activities resume the chain through request codes in onActivityResult.
 * The login step either opens account setup or registers the device and checks the stored access
 * token before the home page opens, with state shared through the session singleton and the
 * userData, initialConfig and retryCount fields.
 */
package tw.com.gartavan.app.scss12.schapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import util.RootDetector;
import app.util.DialogHelper;
import app.util.DateTools;
import app.callback.ApiCallback;
import app.api.AppServiceApi;
import app.api.AnnounceApi;
import app.api.AppServerApi;
import app.data.AnnounceStore;
import app.data.AccountRepository;
import app.core.AppLog;
import app.core.SchoolApp;
import app.base.NetworkStatusActivity;
import app.base.ScreenSaveUtil;
import app.model.AccountData;

import app.security.CipherHelper;
import app.security.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Every API result arrives through onSuccess or onFailure, which dispatch on the apiName string;
 * these callbacks are what move start-up forward after each network call.
 */
public class MainActivity extends NetworkStatusActivity implements ApiCallback {
    /**
     * Simple class name used as the log tag: the full class name is cut after its last dot, so
     * tw.com.gartavan.app.scss12.schapp.MainActivity gives MainActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Installed version name, set in onCreate; it stays null if the package lookup fails, and
     * isNewerVersion then returns false.
     */
    private String versionName;
    /**
     * Parsed initial.json; runStep reads each step's section from it, so loadInitialConfig must
     * succeed before any step runs.
     */
    private JSONObject initialConfig;
    private SchoolApp session;
    /**
     * Number of token checks already sent; requestUserInfo sends only while this is at most 5, so
     * at most six requests go out before the error dialog appears.
     */
    private int retryCount = 0;

    /**
     * Both are created only in the normal branch of onCreate, so ensureDeviceToken can run only
     * after them on that branch.
     */
    Prefs tokenStore;
    CipherHelper tokenCipher;

    /**
     * Relaunches the app from its launcher intent and then closes every registered activity;
     * onActivityResult calls it for request code 100, after the store page or Wi-Fi settings.
     */
    private void restartApp() {
        Intent mStartActivity = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());

        if (mStartActivity != null) {
            // With CLEAR_TOP, a running instance of the launch activity has the activities above
            // it cleared instead of getting a second copy pushed on top.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(mStartActivity);

        // The exit comes after startActivity, so the relaunch has already been requested when the
        // registered activities finish.
        SchoolApp.getInstance().finishAllAndExit();
    }


    /**
     * Stored account, set by checkUserLogin; fetchUserAnnounce, saveUserData, requestUserInfo and
     * the userinfo result all read it, so none of them may run before the login step.
     */
    private AccountData userData;

    /**
     * Starts the home screen with the report, goPickupStdInfo and webGuardUri extras copied from
     * the launch intent, then finishes so that Back does not come back to this start-up screen.
     */
    private void openHomePage() {
        Intent intent = new Intent(this, HomePageNewActivity.class);

        // An app id of "150" sends the user to National_libActivity instead of the home page.
        if ("150".equals(session.getAppId()))
            intent.setClass(this, National_libActivity.class);
        Bundle bundle;
        // When checkNotificationIntent has turned on sync mode, every extra of the launch intent
        // is forwarded; otherwise an empty bundle adds nothing.
        if (session.getSyncEnabled())
            bundle = getIntent().getExtras();
        else
            bundle = new Bundle();

        if (getIntent().hasExtra("report"))
        {
            String report = getIntent().getStringExtra("report");
            intent.putExtra("report", report);
        }

        boolean goStdInfo = getIntent().getBooleanExtra("goPickupStdInfo", false);
        if (goStdInfo) {
            // 标记需要跳转到接送学生信息页面
            intent.putExtra("goPickupStdInfo", true);
        }

        String webGuardUri = getIntent().getStringExtra("webGuardUri");
        if (webGuardUri != null) {
            intent.putExtra("webGuardUri", webGuardUri);
        }

        // putExtras runs last, so a forwarded bundle holding the same keys overwrites the values
        // copied one by one above.
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    //  檢查是否可以支援 Google 推播==================================================
    public boolean isPlayServicesAvailable(Context context) {
        // True only for ConnectionResult.SUCCESS; missing, disabled or outdated Play services all
        // count as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    private void checkPlayServices() {

        //  檢查是否可以支援 Google 推播
        if (!isPlayServicesAvailable(this)) {
            // Lets the library prompt the user to install or update Play services; start-up goes
            // on without waiting for the outcome.
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }
    }


    /**
     * Posts the device id, app id and maintenance version to the fixed server base; the
     * getUserDevice case of onSuccess carries on from the reply. saveDeviceInfo and
     * loadInitialConfig must have filled the session first.
     */
    private void registerDevice() {
        try {
            JSONObject para = new JSONObject();
            para.put("deviceid", session.getDeviceId());
            para.put("appid", session.getAppId());
            para.put("version_id", getString(R.string.maintain_version_id));

            //  呼叫 SCSS 註冊裝置
            AppServerApi api = new AppServerApi(this);
            api.fetchUserDevice(session.getFixedTargetUrlBase(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for announcements of the logged-in school, keyed by the country and school number held
     * in userData; the allann case of onSuccess passes such results to showAnnouncements.
     */
    private void fetchUserAnnounce() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "allann");
            para.put("ostype", "1");
            para.put("appid", SchoolApp.getInstance().getAppId());
            para.put("domain",session.getTargetUrlBase());
            para.put("country_id", userData.getCountry());
            para.put("schno", userData.getSchno());
            para.put("version_name", session.getVersionName());
            para.put("version_id", getString(R.string.maintain_version_id));

            AnnounceApi api = new AnnounceApi(this);
            // getScssBaseUrl may already have been switched to a fallback base by the reachability
            // thread in loadInitialConfig.
            api.postAnnounce("allann", session.getScssBaseUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First network call of start-up, made from onCreate; whether it succeeds or fails, the
     * getServerAnnounce branches go on to load the bundled config.
     */
    private void fetchAllAnnounce() {
        try {
            JSONObject para = new JSONObject();
            para.put("method","allann");
            para.put("ostype", "1");
            para.put("appid", this.getString(R.string.maintain_version_id));

            AnnounceApi api = new AnnounceApi(this);
            api.fetchServerAnnounce(session.getScssBaseUrl(),para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks which announcements FullAnnounceActivity shows. In blocked mode only items flagged
     * blocked are kept; otherwise an item is kept when AnnounceStore does not hold its id.
     * Example: ids 4, 7 and 9 with 7 stored and blocked false gives 4 and 9.
     */
    private void showAnnouncements(JSONArray para, JSONObject extras) throws JSONException {
        // Returns early only when both the list and the extras are empty; an empty list with
        // non-empty extras still reaches the loop, which then adds nothing.
        if (para.length() < 1 && extras.length() < 1)
            return;

        JSONArray announcements = new JSONArray();
        boolean blockHome = extras.optBoolean("blocked");
        for (int i=0; i<para.length(); i++) {
            JSONObject item = para.getJSONObject(i);
            // optInt gives 0 for an item without an id, so all such items are looked up in the
            // store under 0.
            int id = item.optInt("id");
            if (blockHome) {
                // getBoolean throws JSONException when an item lacks the blocked key, and
                // onSuccess passes that exception on to its caller.
                if(item.getBoolean("blocked"))
                    announcements.put(item);
            }
            else {
                AnnounceStore store = AnnounceStore.getInstance(this);
                if (!store.exists(id))
                    announcements.put(item);
            }
        }

        int numberOfItem = announcements.length();
        // Nothing starts when every item was filtered out.
        if (numberOfItem > 0) {
            Intent intent = new Intent(this ,FullAnnounceActivity.class);
            intent.putExtra("showData",announcements.toString());
            intent.putExtra("blocked",blockHome);
            startActivity(intent);
        }
    }

    /**
     * Copies the session values from the stored account into SchoolApp before the token check,
     * because requestUserInfo reads getTargetUrlBase as its base.
     */
    private void saveUserData() {
        session.setAccessToken(userData.getAccessToken());
        session.setPreauthToken(userData.getPreauthToken());
        session.setTargetUrlBase(userData.getIp());

        requestUserInfo();
    }

    private void checkUserLogin() {
        // A missing account, or one whose role is tourist, goes to account setup; any other
        // account goes on to device registration.
        userData = AccountRepository.getInstance(this).getAccount();
        AppLog.log(className, "userData = " + userData);

        //  如果沒登入過
        if (userData == null || userData.getRole().equals("tourist")) {
            AppLog.log(className, "===== 第一次登入 =====");
            openAccountServer();
        }
        else {
            // Device registration leads on to the token check, while the announcement request runs
            // alongside it and its result is shown on its own.
            registerDevice();
            fetchUserAnnounce();
        }
    }

    /**
     * Shows an update prompt only when the title of version_info is a higher dotted version than
     * the installed one; every other case, including a missing object or an empty title, goes
     * straight to loadInitialConfig.
     */
    private void handleVersionInfo(JSONObject extras) {
        if (extras.has("version_info")) {
            JSONObject versionInfo = extras.optJSONObject("version_info");
            if (versionInfo == null)
                loadInitialConfig();
            else {
                String newVersion = versionInfo.optString("title");
                AppLog.log(className, "newVersion = " + newVersion);
                if (newVersion.isEmpty())
                    loadInitialConfig();
                else {
                    if (isNewerVersion(versionName, newVersion)) {
                        AppLog.log(className, "有新版本");
                        // runOnUiThread makes sure the dialog is built on the main thread,
                        // whichever thread delivered the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new DialogHelper(MainActivity.this)

                                            .buildMessageDialog(getString(R.string.notice), getString(R.string.has_new_ver))
                                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // The market: link opens the store app; request code
                                                        // 100 makes onActivityResult restart the app when
                                                        // the user comes back.
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                                        startActivityForResult(intent, 100);
                                                    } catch (ActivityNotFoundException anfe) {
                                                        // Without an app that handles market: links, the
                                                        // same listing opens through its web address
                                                        // instead.
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                                        startActivityForResult(intent, 100);
                                                    }
                                                }
                                            })
                                            .setNeutralButton("下次", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Putting off the update continues start-up
                                                    // normally.
                                                    loadInitialConfig();
                                                }
                                            })
                                            .create()
                                            .show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // If the dialog cannot be shown, start-up continues instead of
                                    // stalling on this screen.
                                    loadInitialConfig();
                                }
                            }
                        });
                    }
                    else
                        loadInitialConfig();
                }
            }
        }
        else
            loadInitialConfig();
    }

    /**
     * Compares the first three dot-separated numbers in order, major first. Example: current 1.2.3
     * and new 1.3.0 have equal majors, then 3 > 2 gives true. Equal versions fall through to
     * false, and a missing third part (1.2 against 1.2.1) or a non-numeric part throws, which is
     * caught and also gives false.
     */
    private boolean isNewerVersion(String currentVersion, String newVersion) {
        try {
            String[] oldV = currentVersion.split("\\.");
            String[] newV = newVersion.split("\\.");

            if (Integer.parseInt(newV[0]) < Integer.parseInt(oldV[0]))
                return false;
            if (Integer.parseInt(newV[0]) > Integer.parseInt(oldV[0]))
                return true;

            if (Integer.parseInt(newV[1]) < Integer.parseInt(oldV[1]))
                return false;
            if (Integer.parseInt(newV[1]) > Integer.parseInt(oldV[1]))
                return true;

            if (Integer.parseInt(newV[2]) < Integer.parseInt(oldV[2]))
                return false;
            if (Integer.parseInt(newV[2]) > Integer.parseInt(oldV[2]))
                return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Finishing here means Back from account setup does not return to this screen.
     */
    private void openAccountServer() {
        startActivity(new Intent(this, AccountServerActivity.class));
        finish();
    }

    /**
     * Each step first reads its own section of initialConfig, so a missing section throws
     * JSONException, which is only printed, and the chain stops there.
     */
    private void runStep(String step) {
        AppLog.log(className, "step = " + step);
        try {
            JSONObject data = initialConfig.getJSONObject(step);

            switch (step) {
                case "tutorial":
                    // The tutorial shows only when it is enabled in config and the
                    // TutorialActivityCheck preference is still "0", which is also the value read
                    // when it was never set; its result returns as request code 1 and continues
                    // with sms.
                    if (data.getBoolean("enable") && PreferenceManager.getDefaultSharedPreferences(this).getString("TutorialActivityCheck", "0").equals("0")) {
                        Intent intent = new Intent(this, TutorialActivity.class);
                        // This one package gets TutorialNewActivity in place of TutorialActivity.
                        if (this.getPackageName().equals("tw.com.ischool.ntpc")) {
                            intent.setClass(this, TutorialNewActivity.class);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("data", data.toString());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    } else
                        runStep("sms");
                    break;
                case "sms":
                    // The sms step does not use its data; it only chooses between the screen saver
                    // and login.
                    showScreenSaverOrLogin();
                    break;
                case "login":
                    checkUserLogin();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initStepsOnUi()
    {
        // initSteps starts activities and dialogs, so it is posted to the main thread.
        runOnUiThread(()->initSteps());
    }

    /**
     * ANDROID_ID, model and OS release go into the session for later requests such as
     * registerDevice.
     */
    private void saveDeviceInfo()
    {
        //取得設備資訊
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        session.setDeviceId( deviceId );
        session.setDeviceModel( model );
        session.setOsVersion( osVersion );
    }

    /**
     * Creates the stored token only when none is saved yet, as an encrypted timestamp, so later
     * launches keep the first value.
     */
    private void ensureDeviceToken() {
        if (tokenStore.getToken().isEmpty())
        {
            String timestamp = DateTools.currentTimestamp(17);
            String encryptStr = tokenCipher.encrypt(timestamp);
            tokenStore.saveToken(encryptStr);
        }
    }

    /**
     * NFC counts as enabled only when an adapter exists, is switched on and the package is not the
     * one whose log marks it as a non-NFC build; every other case stores false.
     */
    private void checkNfcSupport()
    {
        try {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter != null) {
                if (mNfcAdapter.isEnabled()) {
                    if (getPackageName().equals("tw.com.gartavan.app.scss12.schappnon")) {
                        session.setNfcEnabled(false);
                        AppLog.log("info", "非NFC版");
                    } else {
                        session.setNfcEnabled(true);
                        AppLog.log("info", "NFC is OK");
                    }
                } else {
                    session.setNfcEnabled(false);
                    AppLog.log("info", "不支援NFC");
                }
            } else {
                session.setNfcEnabled(false);
                AppLog.log("info", "不支援NFC");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any extras on the launch intent turn on sync mode, which makes openHomePage forward all of
     * them.
     */
    private void checkNotificationIntent()
    {
        if(getIntent().getExtras() != null)
            session.setSyncEnabled(true);
    }


    /**
     * Static accessors that let the FCM listener reach this instance's log tag and session.
     */
    private static String getClassTag(MainActivity context) {
        return context.className;
    }

    private static SchoolApp getSession(MainActivity context) {
        return context.session;
    }


    /**
     * The token arrives asynchronously and nothing in start-up waits for it; the session's
     * registration id is filled in whenever the task completes.
     */
    private void fetchFcmToken()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task)
            {
                // On failure the registration id becomes the literal "no token".
                if (!task.isSuccessful()) {
                    AppLog.log(getClassTag(MainActivity.this), "Fetching FCM registration token failed");
                    getSession(MainActivity.this).setRegId("no token");
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                // Log and store
                AppLog.log(getClassTag(MainActivity.this), "onComplete: " + token);
                getSession(MainActivity.this).setRegId(token);
            }
        });
    }

    /**
     * Pixel size of the display in its current orientation, stored in the session.
     */
    private void saveScreenSize()
    {

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        session.setScreenWidth(width);
        session.setScreenHeight(height);
    }

    //  進入APP 程序
    private void initSteps() {
        // Device facts are collected before runStep so that registerDevice in the login step finds
        // the device id and app id in the session.
        checkPlayServices();

        fetchFcmToken();

        saveScreenSize();

        checkNfcSupport();

        // Must come before the steps, because openHomePage reads the sync flag that this may set.
        checkNotificationIntent();

        saveDeviceInfo();

        runStep("tutorial");
    }

    //開始畫面
    private void showScreenSaverOrLogin() {
        // Request code 1105 makes onActivityResult continue with the login step once the screen
        // saver returns.
        if (ScreenSaveUtil.shouldShowScreenSaver(this))
            startActivityForResult(new Intent(this, ScreenSaveActivity.class), 1105);
        else
            runStep("login");
    }

    /**
     * Reads assets/initial.json, copies its server bases and feature switches into the session,
     * starts a background reachability check and then the step chain.
     */
    private void loadInitialConfig() {
        BufferedReader in = null;
        StringBuilder buf = new StringBuilder();
        // A read failure is swallowed and leaves the buffer empty or partial; parsing below then
        // throws JSONException, so no steps start.
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open("initial.json")));
            String line;
            // Lines are joined without separators, which JSON parsing tolerates.
            while ((line = in.readLine()) != null)
                buf.append(line);
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // the config holds the client secret, so only its size is logged
        AppLog.log(className, "buf length = " + buf.length());
        try {
            initialConfig = new JSONObject(buf.toString());

            // getString here and getJSONObject below throw when targetURLBase, fixedTargetURLBase,
            // login, sms or ad is missing, which skips initStepsOnUi; AlleTargetURLBase is
            // optional and becomes an empty string when absent.
            String targetURLBase = initialConfig.getString("targetURLBase");
            String fixedTargetURLBase = initialConfig.getString("fixedTargetURLBase");
            String alleTargetURLBase = initialConfig.optString("AlleTargetURLBase");

            session.setTargetUrlBase(targetURLBase);
            session.setFixedTargetUrlBase(fixedTargetURLBase);
            session.setSelectSchool(initialConfig.getJSONObject("login").getBoolean("select_school"));
            session.setLoginEnabled(initialConfig.getJSONObject("login").getBoolean("enable"));
            session.setSmsEnabled(initialConfig.getJSONObject("sms").getBoolean("enable"));
            session.setAdEnabled(initialConfig.getJSONObject("ad").getBoolean("enable"));

            //  save alleTargetURLBase
            session.setAlleUrlBase(alleTargetURLBase);

            //  更新 appKey
            if (initialConfig.has("clientID"))
                session.setClientId(initialConfig.optString("clientID"));
            if (initialConfig.has("clientSecret"))
                session.setClientSecret(initialConfig.optString("clientSecret"));

            if (initialConfig.has("server_test")) {
                session.setMenuConfig(initialConfig.optJSONArray("server_test"));
            }

            // The app id comes from resources, not from the config file.
            session.setAppId(getResources().getString(R.string.appid));

            //  測試後決定要用哪個網址
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Runs on its own thread because OkHttp's execute blocks. When the current
                    // base does not answer, the five listed packages fall back to targetURLBase
                    // and every other package to AlleTargetURLBase, and the base is switched only
                    // if that fallback answers with success.
                    if (!isUrlReachable(SchoolApp.getInstance().getScssBaseUrl())) {
                        if (!MainActivity.this.getPackageName().equals("tw.com.ischool.ntpc")) {
                            if (!MainActivity.this.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                                if (!MainActivity.this.getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                                    if (!MainActivity.this.getPackageName().equals("tw.com.gartavan.app.scss12.kinmenschapp")) {
                                        if (!MainActivity.this.getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {

                                            if (isUrlReachable(alleTargetURLBase)) {
                                                SchoolApp.getInstance().setScssBaseUrl(alleTargetURLBase);
                                            }
                                        } else {
                                            if (isUrlReachable(targetURLBase)) {
                                                SchoolApp.getInstance().setScssBaseUrl(targetURLBase);
                                            }
                                        }
                                    } else {
                                        if (isUrlReachable(targetURLBase)) {
                                            SchoolApp.getInstance().setScssBaseUrl(targetURLBase);
                                        }
                                    }
                                } else {
                                    if (isUrlReachable(targetURLBase)) {
                                        SchoolApp.getInstance().setScssBaseUrl(targetURLBase);
                                    }
                                }
                            } else {
                                if (isUrlReachable(targetURLBase)) {
                                    SchoolApp.getInstance().setScssBaseUrl(targetURLBase);
                                }
                            }
                        } else {
                            if (isUrlReachable(targetURLBase)) {
                                SchoolApp.getInstance().setScssBaseUrl(targetURLBase);
                            }
                        }
                    }
                }
            }).start();

            // initStepsOnUi does not wait for the probe, so requests made early may still use the
            // base that was set before it finished.
            initStepsOnUi();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only key names are logged; null is logged when initialConfig was never parsed.
        AppLog.log(className, "initialData keys = " + (initialConfig != null ? initialConfig.names() : null));
    }

    /**
     * Sends a GET and returns true only for a 2xx response; I/O errors and malformed URLs give
     * false. The call blocks, so it must not run on the main thread.
     */
    public boolean isUrlReachable(String urlStr) {

        OkHttpClient client = new OkHttpClient();

        try {
            Request request = new Request.Builder().url(urlStr).build();
            Response res = client.newCall(request).execute();
            AppLog.log(className, "okResponse = " + res);
            return res.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks the stored access token against the account's own server base, with the userinfo case
     * of onSuccess handling the reply. After six attempts it shows an error whose confirm button
     * deletes stored accounts and reruns checkUserLogin.
     */
    protected void requestUserInfo() {
        if (retryCount > 5) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.loading_role_error)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AccountRepository.getInstance(MainActivity.this).deleteAccounts();
                            checkUserLogin();
                        }
                    })
                    .show();
        } else {
            // Counting before the request makes the number logged after a rejected userinfo reply
            // equal to the attempt number.
            retryCount++;
            //  檢查當前 Role的access_token
            AppServiceApi api = new AppServiceApi(this);
            JSONObject para = new JSONObject();
            try {
                para.put("access_token", userData.getAccessToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            api.getUserInfo(session.getTargetUrlBase(), para);
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extras) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + para + " extra = " + extras);
        switch (apiName) {
            case "getUserDevice":
                // An empty device list sends the user to server and account selection. Otherwise
                // the first entry's id is stored as the user-device id before the session is saved.
                if (para.length() < 1) {
                    AccountRepository.getInstance(this).deleteAccounts();
                    openAccountServer();
                } else {
                    JSONObject jo = para.getJSONObject(0);
                    int userDeviceId = jo.getInt("id");
                    AccountRepository.getInstance(this).updateUserDeviceId(userDeviceId);

                    saveUserData();
                }
                break;
            case "userinfo":
                // The reply's identity must equal the stored account's; a match refreshes the
                // stored account and opens the home page, while a missing or different identity
                // retries through requestUserInfo.
                JSONObject data = (JSONObject) para.get(0);

                if (data.has("identity") && userData.getIdentity().equals(data.getString("identity"))) {
                    AccountRepository.getInstance(this).updateAccountFromJson(data);

                    AppLog.log(className, "有效access_token，直接進入APP");
                    openHomePage();
                } else {
                    AppLog.log(className, "===== access_token無效，第 " + retryCount + " 次=====");
                    requestUserInfo();
                }
                break;
            case "getServerAnnounce":
                handleVersionInfo(extras);
                break;
            case "allann":
                showAnnouncements(para, extras);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        // A failed userinfo check deletes stored accounts and restarts the login step; since
        // userinfo is not getServerAnnounce, the network error dialog below is then shown as well.
        try {

            if (apiName.equals("userinfo")) {
                try {
                    String msg;

                    if (para.has("message"))
                        msg = para.getString("message");
                    else
                        msg = getString(R.string.unkoown_error);

                    // Keeps only the text after the first colon, so "401:expired" becomes
                    // "expired"; without a colon indexOf gives -1 and the whole message is kept.
                    // The result is only logged.
                    msg = msg.substring(msg.indexOf(":") + 1);
                    AppLog.log(className, "message = " + msg);
                    AccountRepository.getInstance(this).deleteAccounts();
                    checkUserLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (apiName.equals("getServerAnnounce")) {
                // A failed announcement request does not stop start-up, which continues from the
                // bundled config.
                loadInitialConfig();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("網路連線能力異常")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log(className, "MainActivity requestCode = " + requestCode + ", resultCode = " + resultCode);

        // resultCode is ignored: 100 restarts after the store page or Wi-Fi settings, 1105 follows
        // the screen saver with login, and 1 follows the tutorial with sms.
        if (requestCode == 100)
            restartApp();
        else if (requestCode == 1105)
            runStep("login");
        else if (requestCode == 1)
            runStep("sms");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets finishAllAndExit in restartApp close this activity too.
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.activity_main);
        session = SchoolApp.getInstance();
        session.setAppContext(this);

        // A rooted device gets a dialog that cannot be cancelled, whose only button finishes the
        // activity, and start-up goes no further.
        if (RootDetector.isRooted()) {
            String msg = String.format("您的行動裝置疑似已破解原廠限制(root)，為保障您的帳戶安全與避免資料外洩風險，您的行動裝置暫不開放使用。");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton("關閉APP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else if (!session.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.no_network)
                    .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Returning from Wi-Fi settings arrives as request code 100, which
                            // restarts the app so the network check runs again.
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 100);
                        }
                    })
                    .show();
        } else {
            tokenStore = new Prefs(getApplicationContext());
            tokenCipher = new CipherHelper(getApplicationContext(), tokenStore);

            // Must follow the two constructions above, which exist only on this branch.
            ensureDeviceToken();

            PackageManager manager = this.getPackageManager();
            PackageInfo info;
            try {
                info = manager.getPackageInfo(this.getPackageName(), 0);
                versionName = info.versionName;
                session.setVersionName(versionName);

                if (this.getPackageName().equals("tw.com.ischool.ntpc"))
                    ((AlleTextView)findViewById(R.id.versionText)).setText(String.format("%s 版", versionName));

                // If the package lookup throws, this call is skipped and start-up stops on this
                // screen.
                fetchAllAnnounce();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that later getIntent calls, such as those in openHomePage
        // and checkNotificationIntent, read the newest extras.
        setIntent(intent);
    }
}
