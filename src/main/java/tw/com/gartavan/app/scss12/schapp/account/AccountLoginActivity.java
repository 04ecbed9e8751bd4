/*
 * Runs the sign-in screen: the user picks a role and enters a phone number (parent) or an account
 * and password (teacher, student). A secret from the server is formatted into a login URL and
 * shown in a WebView, which first opens session.jsp to make sure a JSESSIONID cookie exists,
 * except for open-id and agency logins. The OAuth code found in a redirect is traded for access
 * and preauth tokens before the role screen opens. Server replies come back through onSuccess and
 * onFailure, keyed by API name. The loginType, openIdLogin, agencyLogin, count and progressDialog
 * fields are shared by all these steps.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import app.util.TextUtil;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.callback.ApiCallback;
import app.callback.AuthCallback;
import app.callback.OauthRequester;

import app.api.AnnounceApi;
import app.api.AppProgramApi;
import app.api.AppServiceApi;

import app.data.AnnounceStore;

import app.util.DateTools;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;

import app.base.NetworkStatusActivity;

/**
 * The three interfaces supply the callbacks further down: onCancel, onConfirm and onReset2, the
 * token reply onSuccess(JSONObject) with onError, and the API reply onSuccess(JSONArray, String,
 * JSONObject) with onFailure.
 */
public class AccountLoginActivity extends NetworkStatusActivity implements ActionListener, AuthCallback, ApiCallback {
    private SchoolApp schoolApp;
    private AutoDismissProgressDialog progressDialog;
    private WebView webView;
    private LinearLayout mainLayout;
    private LinearLayout loginBtn;
    private LinearLayout forgetBtn;
    private AlleTextView registBtn;
    private EditText passEdit;
    private EditText accountEdit;
    private AlleTextView schText;
    private ImageView changeSchBtn;
    private RelativeLayout teaLayout;
    private RelativeLayout parLayout;
    private EditText phoneEdit;
    private LinearLayout inputLayout;
    private LinearLayout roleLayout;
    private LinearLayout roleParLayout;
    private LinearLayout roleTeaLayout;
    private LinearLayout roleStdLayout;
    LinearLayout roleTeaOpenIdLayout;
    private LinearLayout teaAppBtn;
    private LinearLayout goDownloadTeaAppLayout;
    private ConstraintLayout schoolNameLayout;
    private CardView openidBtn; //開放身份辨識登入
    private ScrollView scrollView;
    private ImageView logo;
    ImageView btnShowAc,btnShowPw,btnShowPh; //眼睛
    private LinearLayout directLoginLayout;
    private AlleTextView statusText;
    private AlleTextView deviceText;
    private AlleTextView actionBtn;
    /**
     * Read from the launching intent; the school JSON is parsed only when this is true.
     */
    private boolean fromServer;

    /**
     * Request codes for the screens started for a result; onActivityResult also handles 101
     * (register screen) and 102.
     */
    private final Integer registerRequestCode = 103;
    private final Integer policyRequestCode = 104;

    /**
     * Simple class name used as the log tag, e.g. "a.b.AccountLoginActivity" gives
     * "AccountLoginActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Number of pages the WebView has finished loading since the activity started. It is never
     * reset, so the cardbirth reload below can only happen on the first two finishes.
     */
    private int count = 0;
    /**
     * Stays an empty object unless initSchoolInfo parses the extras; later optString reads on it
     * then give "".
     */
    private JSONObject schoolObject = new JSONObject();
    /**
     * Default "" for schno means lookups in the school maps miss until a school is parsed.
     */
    private String schno = "",cityName = "", schoolName = "";
    /**
     * One of "tea", "par" or "std". Only "par" changes behaviour: the phone field and the device
     * id are used in place of the account and password.
     */
    private String loginType = "tea";
    /**
     * cookies holds the cookies of the last finished page. jsessionid is written by the background
     * thread in onCreate as "JSESSIONID=value" and is used as a fallback cookie on session.jsp.
     */
    String cookies, jsessionid = "";
    /**
     * Set from the agency_device reply: "0" not registered, "1" registered, "2" waiting for
     * approval; actionBtn branches on it.
     */
    private String registStatus;
    /**
     * When true, only a code from an app_loginop.jsp redirect is used, and loadLoginPage skips
     * session.jsp.
     */
    private boolean openIdLogin = false;
    /**
     * Set before an agency login page loads, so loadLoginPage goes straight to the target URL and
     * onSuccess records the agency flag.
     */
    private boolean agencyLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before the listeners and the school setup use them. That is why
        // initViews runs first.
        setContentView(R.layout.activity_account_login);
        SchoolApp.getInstance().addActivity(this);
        schoolApp = SchoolApp.getInstance();
        initViews();
        initListeners();
        initSchoolInfo();
        // These three requests reply asynchronously; the par_reg and login_openid replies re-run
        // initSchoolInfo, so the register and open-id buttons are refreshed once the switches are
        // known.
        fetchServerAnnounce();
        fetchProgramAuth("par_reg");
        fetchProgramAuth("login_openid");

        initPlatformSwitches();
        // Cookies are cleared before any page loads, so a stale session from an earlier run is not
        // reused by the WebView.
        clearCookies(this);

        //取session
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(schoolApp.getTargetUrlBase().concat("/session.jsp"))
                            .build();
                    // Each Set-Cookie header is scanned. For "JSESSIONID=abc; Path=/" the slice
                    // from "JSESSIONID" to the first ";" gives "JSESSIONID=abc".
                    for (String header : client.newCall(request).execute().headers("Set-Cookie")) {
                        AppLog.log(tag, "Set-Cookie header received");
                        if (header.contains("JSESSIONID")){
                            int start = header.indexOf("JSESSIONID");
                            int end = header.indexOf(";");
                            jsessionid = header.substring(start,end);
                            AppLog.log(tag, "jsessionid received");
                        }
                    }
                } catch (Exception e) {
                    // A failed request is only printed; jsessionid then stays "" and the
                    // session.jsp step falls to its error dialog.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 載入畫面屬性。
     */
    private void initViews() {
        webView = findViewById(R.id.loginView);
        mainLayout = findViewById(R.id.layout);
        changeSchBtn = findViewById(R.id.changeSchBtn);
        schoolNameLayout = findViewById(R.id.schoolName);
        schText = findViewById(R.id.schText);
        accountEdit = findViewById(R.id.accountedit);
        passEdit = findViewById(R.id.passedit);
        //忘記密碼
        forgetBtn = findViewById(R.id.forgetBtn);
        //登入圖示
        loginBtn = findViewById(R.id.loginbtn);
        //註冊
        registBtn = findViewById(R.id.registbtn);

        // Underlines the whole label, from index 0 to its length.
        SpannableString s = new SpannableString("註冊帳號");
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        registBtn.setText(s);

        teaLayout = findViewById(R.id.teaLayout);
        parLayout = findViewById(R.id.parLayout);

        phoneEdit = findViewById(R.id.phoneEdit);
        inputLayout = findViewById(R.id.inputLayout);
        roleLayout = findViewById(R.id.roleLayout);
        roleParLayout = findViewById(R.id.role_par_layout);
        roleTeaLayout = findViewById(R.id.role_tea_layout);
        roleStdLayout = findViewById(R.id.role_std_layout);
        roleTeaOpenIdLayout = findViewById(R.id.role_tea_open_id_layout);
        teaAppBtn = findViewById(R.id.teaAppBtn);
        goDownloadTeaAppLayout = findViewById(R.id.goDownloadTeaAppLayout);
        openidBtn = findViewById(R.id.openidBtn);
        scrollView = findViewById(R.id.scrollView);
        logo = findViewById(R.id.logo);
        btnShowAc = findViewById(R.id.btn_show_ac);
        btnShowPw = findViewById(R.id.btn_show_pw);
        btnShowPh = findViewById(R.id.btn_show_ph);
        directLoginLayout = findViewById(R.id.directLoginLayout);
        statusText = findViewById(R.id.statusText);
        deviceText = findViewById(R.id.deviceText);
        actionBtn = findViewById(R.id.actionBtn);
    }

    /**
     * 設定各按鈕的點擊事件。
     */
    private void initListeners() {
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClick();
            }
        });

        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterDialog();
            }
        });

        passEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard runs the same path as tapping the login button.
                // Returning false leaves the event unconsumed, so the default editor action still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginBtn.performClick();
                }
                return false;
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginBtn.performClick();
                }
                return false;
            }
        });

        // Changing school only closes this screen and goes back to the one beneath it.
        changeSchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password recovery page in an outside app. The path is appended
                // straight to the target base, with no separator added.
                String url = schoolApp.getTargetUrlBase().concat("web-sso/rest/Redirect/retrive/password/page");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        // 家長
        roleParLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.GONE);
                parLayout.setVisibility(View.VISIBLE);
                // The register link shows for the two packages named here when the school is in
                // the par_reg map, the app is initialized, or the release switch is "1". The two
                // other packages named below always show it, and any other package hides it.
                if ((schoolApp.getParRegSchoolMap().containsKey(schno) || schoolApp.initialized || schoolApp.getParRegReleaseSwitch().equals("1"))
                        && (getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.kidapp"))) {
                    registBtn.setVisibility(View.VISIBLE);
                } else if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                    registBtn.setVisibility(View.VISIBLE);
                } else if (getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                    registBtn.setVisibility(View.VISIBLE);
                } else {
                    registBtn.setVisibility(View.GONE);
                }
                // Set last; startLogin and requestSecret read it later to pick the phone field as
                // username.
                loginType = "par";
            }
        });

        //學生
        roleStdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The student role shows the account and password layout and hides the register
                // link.
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.VISIBLE);
                parLayout.setVisibility(View.GONE);
                registBtn.setVisibility(View.GONE);
                loginType = "std";
            }
        });

        //老師
        roleTeaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The teacher role reuses the student layout by clicking it. That click sets
                // loginType to "std", so it is overwritten with "tea" afterwards.
                roleStdLayout.performClick();
                loginType = "tea";
            }
        });

        //老師下載APP
        teaAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The store-app URI is tried first; with no app to handle it,
                    // ActivityNotFoundException falls back to the web listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp")));
                } catch (ActivityNotFoundException exception) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp")));
                }
            }
        });

       //開放式身分辨識法登入
        roleTeaOpenIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created but not shown here. The session.jsp handling, the page
                // hooks and the callbacks can still dismiss it.
                progressDialog = new AutoDismissProgressDialog(AccountLoginActivity.this, 300);
                progressDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
                progressDialog.setMessage(getString(R.string.loading_login));

                JSONObject object = new JSONObject();
                try {
                    object.put("device_id", SchoolApp.getInstance().getDeviceId());
                    object.put("device_os", "android");
                    object.put("type", "login2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.log(tag, "object = " + object);
                // The JSON {device_id, device_os:"android", type:"login2"} is Base64 encoded in
                // the URL-safe alphabet and passed as the args query value.
                String base64Str = new String(Base64.encode(object.toString().getBytes(), Base64.URL_SAFE));
                AppLog.log(tag, "base64Str = " + base64Str);
                String url = String.format("%sweb-auth/app_loginop.jsp?args=%s", schoolApp.getTargetUrlBase(), base64Str);
                AppLog.log(tag, "url = " + url);
                loadLoginPage(url);

                webView.setVisibility(View.VISIBLE);
                // The flag is set only after loadLoginPage has returned, and that call still sees
                // the earlier value. A first open-id attempt after onLoginClick therefore goes
                // through session.jsp before the target URL, and a repeated one loads the target
                // directly.
                openIdLogin = true;
            }
        });

        //開啟開放身份辨識登入畫面
        AccountLoginActivity activity = this;
        openidBtn.setOnClickListener(view -> activity.onOpenIdClick(view));

        // A long press on the logo asks for this device's agency registration status. Returning
        // false leaves the long press unconsumed.
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fetchAgencyDevice();
                return false;
            }
        });

        actionBtn.setOnClickListener(new View.OnClickListener() {
            private void onNameEntered(EditText editText, DialogInterface dialog, int which) {
                registAgencyDevice(editText.getText().toString());
                dialog.dismiss();
            }

            @Override
            public void onClick(View v) {
                // Acts on the status from the last agency_device reply. "0" asks for a name and
                // registers the device, "1" opens the agency login page with device and client
                // ids, and "2" asks for the status again.
                if (registStatus.equals("0")) {
                    View dialogView = LayoutInflater.from(AccountLoginActivity.this).inflate(R.layout.dialog_edit, null);
                    final EditText editText = dialogView.findViewById(R.id.editText);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountLoginActivity.this);
                    builder.setTitle("請輸入你的姓名");
                    builder.setView(dialogView);
                    builder.setPositiveButton(R.string.confirm, (dialog, which) -> onNameEntered(editText, dialog, which));
                    builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                } else if (registStatus.equals("1")) {
                    webView.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                    // agencyLogin must be set before loadLoginPage so the page is loaded directly
                    // rather than through session.jsp.
                    agencyLogin = true;
                    progressDialog = new AutoDismissProgressDialog(AccountLoginActivity.this, 300);
                    String url = String.format("%sweb-auth/app_agency.jsp?device_os=%s&device_id=%s&client_id=%s", SchoolApp.getInstance().getTargetUrlBase(), "android", SchoolApp.getInstance().getDeviceId(), SchoolApp.getInstance().getClientId());
                    loadLoginPage(url);

                } else if (registStatus.equals("2")) {
                    fetchAgencyDevice();
                }
            }
        });

        //登入密碼隱藏、顯示設定
        btnShowPw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text-password type hides the text; the visible-password type shows it and
                // also disables suggestions. The toggle swaps between the two.
                if (passEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnShowPw.setImageResource(R.drawable.icon_showed_pw);
                } else {
                    passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnShowPw.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

        btnShowAc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account field toggles between hidden and shown in the same way as the
                // password field.
                if (accountEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    accountEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnShowAc.setImageResource(R.drawable.icon_showed_pw);
                } else {
                    accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnShowAc.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

        btnShowPh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain number type shows the digits and the number-password variation masks
                // them. Here the icon pairing is the reverse of the fields above.
                if (phoneEdit.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                    phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    btnShowPh.setImageResource(R.drawable.icon_showed_pw);
                } else {
                    phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnShowPh.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

    }

    private void onOpenIdClick(View view) {
        // Schools whose number starts with "05" pick between two hosts first. ServerChoiceListener
        // sets the base and then replays the open-id click. Any other school uses the current
        // base.
        if(schno.startsWith("05")){
            new AlertDialog.Builder(this)
                    .setTitle("請選擇登入主機")
                    .setSingleChoiceItems(new String[]{"東區人事差勤主機", "東區校務系統主機"}, -1, new ServerChoiceListener(this))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }else{
            roleTeaOpenIdLayout.performClick();
        }
    }

    /**
     * 讀取學校資料，並依 App 類型設定角色選擇畫面。
     */
    private void initSchoolInfo() {

        // Missing extras become an empty bundle, so fromServer reads as false and no school is
        // parsed.
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            extras = new Bundle();

        fromServer = extras.getBoolean("fromServer", false);
        if (fromServer) {
            String schObj;
            if (extras.containsKey("schObj"))
                schObj = extras.getString("schObj");
            else
                schObj = new JSONObject().toString();
            try {
                schoolObject = new JSONObject(schObj);
                String zone = schoolObject.getString("city");
                String cityname = schoolObject.getString("country");
                schoolName = schoolObject.getString("name");
                // Country name followed by city, e.g. country "A" and city "B" give "AB".
                cityName = String.format("%s%s", cityname, zone);
                // Keys are read in order, so if schno is missing, the name fields are already set
                // but schno and the label stay unchanged.
                schno = schoolObject.getString("schno");
                AppLog.log(tag, "schno = " + schno);

                schText.setText(cityName.concat(schoolName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

            // The role layout is chosen by package name. This method runs again after the par_reg
            // and login_openid replies, so these clicks and visibility changes are applied again
            // each time.
            if (getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                roleParLayout.performClick();
                goDownloadTeaAppLayout.setVisibility(View.VISIBLE);
            }
            else if (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp")) {
                roleLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                roleStdLayout.setVisibility(View.GONE);
            }
            else if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                roleLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                schoolNameLayout.setVisibility(View.GONE);
                roleStdLayout.setVisibility(View.GONE);
                roleTeaOpenIdLayout.setVisibility(View.VISIBLE);
            }
            else if (getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                roleLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                schoolNameLayout.setVisibility(View.GONE);
                roleStdLayout.setVisibility(View.GONE);
                roleTeaOpenIdLayout.setVisibility(View.VISIBLE);
            } else {
                // Any other package starts on the teacher role; the open-id button shows only in
                // the teacher app package, and only when the school is enabled.
                roleTeaLayout.performClick();

                // Same three-way test as the register link: the school is listed, the app is
                // initialized, or the release switch is "1".
                if (schoolApp.getOpenIdSchoolMap().containsKey(schno) || schoolApp.initialized || schoolApp.getOpenIdReleaseSwitch().equals("1")) {
                    if (getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
                        openidBtn.setVisibility(View.VISIBLE);
                    }
                }
        }
    }

    /**
     * 清除網頁所有cookies。
     */
    public void clearCookies(Context context) {
        // The context argument is not used. removeAllCookies runs asynchronously with no callback,
        // and flush writes the cookie store out.
        AppLog.log(tag, "Using clearCookies code for API >=22");
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * 顯示進度提示框並開始登入。
     */
    private void startLogin() {
        // Common entry after validation for all roles: shows the progress dialog, stores the login
        // account, then asks the server for the secret.
        progressDialog = new AutoDismissProgressDialog(this, 300);
        progressDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
        progressDialog.setMessage(getString(R.string.loading_login));
        progressDialog.show();

        // 家長以手機號碼登入，其餘身分以帳號登入
        if (loginType.equals("par")) {
            schoolApp.setLoginAccount(phoneEdit.getText().toString());
        } else {
            schoolApp.setLoginAccount(accountEdit.getText().toString());
        }
        requestSecret();
    }

    private void onLoginClick() {
        // Cleared so that a code from any redirect page counts in a credential login.
        openIdLogin = false;

        if (loginType.equals("par")) {
            // Parent checks: an empty phone, then the pattern "^09[0-9]{8}$". "0912345678" (10
            // digits) passes and "091234567" fails. checkPhoneRegister repeats both checks before
            // calling the server.
            if (phoneEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("請輸入手機號碼")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.account_register_input_correct_cellphone)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                hideKeyboard();
                checkPhoneRegister();
            }
        } else {
            //帳號
            if (accountEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.login_input_account)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
            else if (!isMatching("[0-9a-zA-Z_]{1,15}$", accountEdit)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("請輸入正確的帳號")
                        .setNeutralButton("確定", null)
                        .show();
            } else if (passEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.login_input_password)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }

            else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // On the first login the policy screen opens, and the login continues in
                // onActivityResult only if it returns RESULT_OK. The flag is cleared as soon as
                // the screen opens, so it is not shown again even if the user backs out.
                if (prefs.getBoolean("policy_login_first", true)){
                    startActivityForResult(new Intent(AccountLoginActivity.this, AccountPolicySchoolActivity.class), policyRequestCode);
                    // 再登入後，就不會再顯示「政策」
                    editor.putBoolean("policy_login_first", false);
                    editor.apply();
                } else {
                    startLogin();
                }
                hideKeyboard();
            }
        }
    }

    private void hideKeyboard() {
        // The soft keyboard is closed through the focused view's window token; with no focused
        // view nothing happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private boolean isMatching(String regex, EditText editText) {
        // Pattern.matches needs the whole text to match, not a part of it.
        return Pattern.matches(regex, editText.getText().toString());
    }

    private void initPlatformSwitches() {
        JSONArray jaData = SchoolApp.getInstance().getPlatformList();
        final int platformCount = jaData.length();

        // With no configured platforms, no switch links are added.
        if (platformCount < 1)
            return;

        // Adds one link per platform entry, labelled "切換" plus its name; each lambda keeps its own
        // entry.
        for (int i = 0; i < jaData.length(); i++) {
            JSONObject joData = jaData.optJSONObject(i);
            TextView txtSwitch = new TextView(this);
            LinearLayout.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A top margin of 8 pixels separates the links.
            params.setMargins(0, 8, 0, 0);
            txtSwitch.setLayoutParams(params);
            txtSwitch.setTextColor(getResources().getColor(R.color.md_blue_500));
            txtSwitch.setTextSize(16);
            txtSwitch.setText("切換" + joData.optString("name"));

            AccountLoginActivity activity = this;
            txtSwitch.setOnClickListener(view -> activity.switchPlatform(joData, view));

            directLoginLayout.addView(txtSwitch);
        }
    }

    // 如果要切換平台時在執行
    private void switchPlatform(JSONObject joData, View view) {

        // Only the SchoolApp settings change; the current screen is not reloaded, and later
        // requests read the new base, ids and secret.
        String msg = "已切換" + joData.optString("name");
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        // 切換 targetURLBase、fixedTargetURLBase、AlleTargetURLBase、clientID、clientSecret
        SchoolApp.getInstance().setTargetUrlBase(joData.optString("targetURLBase"));

        // A blank fixedTargetURLBase or AlleTargetURLBase falls back to targetURLBase. For
        // example, {"targetURLBase":"T","fixedTargetURLBase":""} sets both to "T".
        String fixedTargetURLBase = StringUtil.isBlank(joData.optString("fixedTargetURLBase"))?
                joData.optString("targetURLBase"):joData.optString("fixedTargetURLBase");
        SchoolApp.getInstance().setFixedTargetUrlBase(fixedTargetURLBase);
        String alleTargetURLBase = StringUtil.isBlank(joData.optString("AlleTargetURLBase"))?
                joData.optString("targetURLBase"):joData.optString("AlleTargetURLBase");
        SchoolApp.getInstance().setAlleTargetUrlBase(alleTargetURLBase);

        SchoolApp.getInstance().setClientId(joData.optString("clientID"));
        SchoolApp.getInstance().setClientSecret(joData.optString("clientSecret"));
    }

    private void showRegisterDialog() {
        //註冊提示窗口
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_check_reg, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);

        AlleTextView cancel = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirm = dialogView.findViewById(R.id.confirmBtn);
        AlleTextView back = dialogView.findViewById(R.id.backBtn);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button goes to the policy screen. When it returns RESULT_OK,
                // onActivityResult opens the parent register screen.
                startActivityForResult(new Intent(AccountLoginActivity.this, AccountPolicySchoolActivity.class), registerRequestCode);
                dialog.dismiss();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The back button opens the teacher app's store listing, falling back to the
                    // web listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp")));
                } catch (ActivityNotFoundException exception) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp")));
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void fetchAgencyDevice() {
        try {
            JSONObject para = new JSONObject();
            // The reply comes back through onSuccess as "agency_device" and fills the agency
            // panel.
            para.put("deviceid", schoolApp.getDeviceId());

            new AppProgramApi(this).fetchAgencyDevice("agency_device", schoolApp.getAgencyUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registAgencyDevice(String applyUser) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "regist");
            para.put("deviceid", schoolApp.getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", schoolApp.getDeviceModel());
            para.put("osver", schoolApp.getOsVersion());
            para.put("apply_user", applyUser);

            // The "agency_device_regist" reply triggers a fresh status fetch, so the panel shows
            // the new status.
            new AppProgramApi(this).fetchAgencyDevice("agency_device_regist", schoolApp.getAgencyUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向伺服器取得登入用的資料，家長以手機號碼與裝置編號，其餘身分以帳號密碼。
     */
    private void requestSecret() {
        AppServiceApi api = new AppServiceApi(this);
        Map<String,String> map = new HashMap<>();
        // Teachers and students send the trimmed account and password; parents send the phone
        // number with the device id as password. The "getSecret" reply goes to loginWithSecret.
        if (!(loginType.equals("par"))){ //老師、學生登入
            map.put("username", accountEdit.getText().toString().trim());
            map.put("password", passEdit.getText().toString().trim());
        } else { //家長登入
            map.put("username",phoneEdit.getText().toString().trim());
            map.put("password",schoolApp.getDeviceId());
        }
        api.getSecret(schoolApp.getTargetUrlBase(), map);
    }

    private void fetchServerAnnounce() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "schann");
            para.put("ostype", "1");
            para.put("appid", SchoolApp.getInstance().getAppId());
            para.put("domain", schoolApp.getTargetUrlBase());
            // optString gives "" when the school was not parsed, so these two keys are then sent
            // empty.
            para.put("country_id", schoolObject.optString("country_id"));
            para.put("schno", schoolObject.optString("schno"));
            para.put("version_name", schoolApp.getVersionName());
            para.put("version_id", getString(R.string.maintain_version_id));

            new AnnounceApi(this).fetchServerAnnounce(schoolApp.getServiceUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkPhoneRegister() {
        // The phone checks are repeated here, so this method holds the same rules when called on
        // its own.
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        } else if ((TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        progressDialog = new AutoDismissProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable: only onSelectAppRegister or onFailure dismiss it once the
        // "selectAppRegister" reply arrives.
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("phone", phoneEdit.getText().toString());
            para.put("deviceid", schoolApp.getDeviceId());
            para.put("app_type", "sch");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).selectAppRegister(schoolApp.getTargetUrlBase(), para);
    }

    /**
     * 使用JavascriptInterface，從網頁中取得資訊
     */
    public class HtmlBridge {
        Context context;

        HtmlBridge(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showHTML(String html) {
            AppLog.log(tag, "html = " + html);
            // JavascriptInterface methods are called off the UI thread, so the dialogs are built
            // on the UI thread. Checks run in order, and the first match shows its dialog,
            // dismisses progress and stops; with no match nothing happens.
            runOnUiThread(() -> {

            if (html.contains("進行第三方驗證流程失敗")) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("進行第三方驗證流程失敗\n未滿13歲的學生，欲使用校務服務，請聯繫資訊組長，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                progressDialog.dismiss();
                return;
            }

            if (html.contains("職務未設定")) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("親愛的老師，您好：\n\n新學期尚未設定任何職務，請聯繫貴校系統管理人員進行您的職務設定，以確保您可使用系統，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                progressDialog.dismiss();
                return;
            }

            if (html.contains("client_id is not valid!")) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("登入流程驗證資料client_id缺漏，請聯繫恆遠客服人員，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                progressDialog.dismiss();
                return;
            }

            if (html.contains("\u96ff\u8f3b\u9342\ufffd\ufffd\ufffd\ufffd\u6ee8\u8fc2\ufffd\ufffd\u784b\ufffd\u8763\u6f54\ufffd\u6f24\ufffd\u6eda\ufffd\ufffd!")) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("使用者名稱或密碼不配對!")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                progressDialog.dismiss();
                return;
            }

            if (html.contains("java.lang.ArrayIndexOutOfBoundsException")) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("職務列表設定錯誤")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                progressDialog.dismiss();
                return;
            }

            if (html.contains("NullPointerException")){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("帳號異常")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                progressDialog.dismiss();
                return;
            }

            });
        }
    }

    public void loadLoginPage(String targetUrl) {
        // Settings and the bridge are applied on every call; adding an interface under the same
        // name replaces the earlier one.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        //將webview取得到的資訊Html封裝至HtmlBridge
        webView.addJavascriptInterface(new HtmlBridge(this), "HTMLOUT");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                Toast.makeText(AccountLoginActivity.this, getString(R.string.login_connect_to) + schoolApp.getTargetUrlBase() + getString(R.string.login_check_server), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Kept in the cookies field so the session.jsp branch can test for JSESSIONID.
                cookies = CookieManager.getInstance().getCookie(url);
                AppLog.log(tag, "has cookies = " + (cookies != null));
                AppLog.log(tag, "count = " + count);
                AppLog.log(tag, "開啟網頁畫面成功" + url);
                count++;

                // Once session.jsp finishes, the target is loaded if the WebView already holds
                // JSESSIONID. If not, the id from the background fetch is set as a cookie on the
                // base. With neither, the login stops with an error.
                if (url.contains("session.jsp")){
                    if (cookies != null && cookies.contains("JSESSIONID")) {
                        webView.loadUrl(targetUrl);
                    } else if (jsessionid.length()>0) {
                        CookieManager cookieManager=CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        cookieManager.setCookie(schoolApp.getTargetUrlBase(), jsessionid);
                        webView.loadUrl(targetUrl);
                    } else {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(AccountLoginActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("SESSION 異常，登入失敗")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }

                // These pages need user input, so the WebView replaces the form and the progress
                // dialog is closed.
                if (url.contains("oauth_auth/appauth.jsp")) {
                    webView.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                    progressDialog.dismiss();
                }

                if (url.contains("web-auth/auth/login/NormalLogin")) {
                    webView.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                    progressDialog.dismiss();
                }

                // count was just incremented, so the cardbirth page is reloaded only on the first
                // and second finishes, e.g. count 1 and 2 pass, 3 does not.
                if (count < 3) {
                    if (url.contains("verify/cardbirth")) {
                        AppLog.log(tag, "verify/cardbirth");
                        webView.loadUrl(url);
                    }
                }

                // On these pages a script sends the full HTML to HtmlBridge.showHTML for error
                // scanning.
                if (url.contains("web-auth/auth/login/UserAuth") || url.contains("oauth_auth/service/oauth2/authorize")) {
                    webView.loadUrl("javascript:window.HTMLOUT.showHTML('<html>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error gives the same toast naming the target base.
                Toast.makeText(AccountLoginActivity.this, getString(R.string.login_connect_to) + schoolApp.getTargetUrlBase() + getString(R.string.login_check_server), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AppLog.log(tag, error.toString());
                // The default handler cancels the load; the dialog is dismissed if one exists, and
                // the user sees a certificate error.
                super.onReceivedSslError(view, handler, error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                new AlertDialog.Builder(AccountLoginActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("憑證錯誤，無法連線")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.log(tag, "網頁URL變更" + url);
                // For ".../cb?code=abc123&state=x" the part after "code=" is "abc123&state=x", and
                // splitting on "&" leaves "abc123".
                if (url.contains("code=")) {
                    String codePart = url.substring(url.indexOf("code="));
                    codePart = codePart.substring(5);
                    String[] stringArray = codePart.split("&");
                    String code = stringArray[0];
                    AppLog.log(tag, "取得code值");

                    // An empty code, as in "code=&x", is ignored and no token is requested.
                    if (!"".equals(code)) {
                        // 如果使用開放身分辨識功能登入，只有 app_loginop.jsp 回傳的code才會用來登入。
                        if (openIdLogin) {
                            if (url.contains("app_loginop.jsp")) {
                                // The open-id WebView is hidden before the token request is sent.
                                webView.setVisibility(View.GONE);
                            } else {
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        }

                        // 設定 timeout_token值 並登入
                        requestAccessToken(code);
                    }
                }

                if (url.contains("code=error")) {
                    if (url.contains("msg")) {
                        // The message runs from "msg=" to the end of the URL. It is URL-decoded,
                        // then decoded from URL-safe Base64 into UTF-8 text.
                        String msg = url.substring(url.indexOf("msg="));
                        msg = msg.substring(4);
                        try {
                            msg = URLDecoder.decode(msg, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        AppLog.log(tag, "錯誤訊息:" + msg);
                        AppLog.log(tag, msg);

                        byte[] text = android.util.Base64.decode(msg, android.util.Base64.URL_SAFE);
                        String base64Str = new String(text, StandardCharsets.UTF_8);
                        AppLog.log(tag, "text = " + base64Str);

                        // 印出 Toast
                        Toast.makeText(AccountLoginActivity.this, base64Str, Toast.LENGTH_SHORT).show();

                        // If the text contains the custom-account string, the user may open the
                        // target base in a browser; otherwise the text itself is shown.
                        if (base64Str.contains(getString(R.string.login_set_custom_account))){
                            new AlertDialog.Builder(AccountLoginActivity.this)
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.login_go_to_login)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(schoolApp.getTargetUrlBase()));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNeutralButton("取消", null)
                                    .show();
                        }else {
                            new AlertDialog.Builder(AccountLoginActivity.this)
                                    .setTitle(R.string.notice)
                                    .setMessage(base64Str)
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        }
                        progressDialog.dismiss();
                    } else if (url.contains("error_description")) {
                        Toast.makeText(AccountLoginActivity.this,getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }
                // The default result lets the WebView keep loading the URL itself, even after a
                // code was taken.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Credential logins start at session.jsp, and its page-finish branch then loads targetUrl.
        // Open-id and agency logins load targetUrl directly.
        String sessionUrl = schoolApp.getTargetUrlBase().concat("session.jsp");
        if (openIdLogin || agencyLogin) {
            webView.loadUrl(targetUrl);
        } else {
            webView.loadUrl(sessionUrl);
        }
    }

    @Override
    public void onCancel() {
        // Back closes layers in turn: first the agency panel, then the WebView. The role-picker
        // packages then go from the input form back to role choice, and anything else closes the
        // screen.
        if (directLoginLayout.getVisibility() == View.VISIBLE) {
            scrollView.setVisibility(View.VISIBLE);
            directLoginLayout.setVisibility(View.GONE);
        } else if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }

        //回到上一頁時，隱藏家長視圖，顯示角色選擇視圖，防止app自動關閉
        else if (inputLayout.getVisibility() == View.VISIBLE){

            if (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp") ||
                    getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp") ||
                    getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp") ){
                inputLayout.setVisibility(View.GONE);
                roleLayout.setVisibility(View.VISIBLE);
            } else {
                finish();
            }

        } else {
            finish();
        }
    }

    @Override
    public void onConfirm() {

    }

    public void loginWithSecret(JSONArray jaData) throws JSONException {
        // Only the first row is read. Without a secret nothing loads, and the progress dialog
        // stays open.
        if (jaData.length() > 0) {
            JSONObject joData = jaData.getJSONObject(0);
            if (joData.has("secret")) {
                String secret = joData.getString("secret");
                // The login URL format from SchoolApp is filled with base, fixed ip, callback,
                // client id, device id and secret, in that order.
                String url = String.format(schoolApp.getLoginUrlFormat(),schoolApp.getTargetUrlBase(),schoolApp.getFixedIp(),schoolApp.getCallbackUrl(),schoolApp.getClientId(),schoolApp.getDeviceId(),secret);
                AppLog.log(tag, "loginUrl loaded");
                loadLoginPage(url);
            }
        }
    }

    /**
     * 以登入回傳的code值作為timeout token，向伺服器取得授權token。
     */

    private void requestAccessToken(String code) {
        try {
            JSONObject para = new JSONObject();
            para.put("ip", schoolApp.getTargetUrlBase());
            para.put("fixedip", schoolApp.getFixedIp());
            para.put("callback", schoolApp.getCallbackUrl());
            para.put("client_id", schoolApp.getClientId());
            para.put("client_secret", schoolApp.getClientSecret());
            // The same code is sent both as code and as timeout_token, with the client credentials
            // and device id.
            para.put("code", code);
            para.put("timeout_token", code);
            para.put("device_id", schoolApp.getDeviceId());

            new OauthRequester(this).requestAccessTokenByTimeout(para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final String message) {
        // The error is only logged and the progress dialog closed; no message is shown to the
        // user.
        AppLog.log(tag, message);
        progressDialog.dismiss();
    }

    /**
     * 取得登入成功紀錄
     */
    @Override
    public void onSuccess(JSONObject joData) {
        AppLog.log(tag, "login response keys = " + joData.names());

        // isNull is true for a missing key or a JSON null. Either missing token ends the login
        // through onError.
        if (joData.isNull("access_token")) {
            onError("回傳參數 para.access_token 不存在，登入失敗");
            return;
        }

        if (joData.isNull("preauth_token")) {
            onError("回傳參數 preauth.preauth_token 不存在，登入失敗");
            return;
        }

        schoolApp.setAccessToken(joData.optString("access_token"));
        schoolApp.setPreauthToken(joData.optString("preauth_token"));

        AppLog.log(tag, "===== 登入成功! =====");

        Intent intent = new Intent();
        Bundle data = new Bundle();
        intent.putExtras(data);

        // Agency logins are recorded in preferences with a current timestamp from DateTools.
        if (agencyLogin) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit()
                    .putBoolean("is_agency", true)
                    .putString("agency_time", DateTools.currentTimestamp(12))
                    .apply();
        }

        progressDialog.dismiss();

        // This screen stays open behind the role screen; the school name, the fromLogin flag and
        // the loginType go with it.
        Intent actRole = new Intent(this, AccountRoleActivity.class);
        actRole.putExtras(data);
        actRole.putExtra("sname", schoolName);
        actRole.putExtra("fromLogin", true);
        actRole.putExtra("loginType", loginType);
        startActivity(actRole);
    }

    @Override
    public void onSuccess(JSONArray jaData, String apiName, JSONObject joData) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jaData);

        switch (apiName) {
            case "par_reg":
                // The map is replaced by an empty one on every reply. It is refilled from the rows
                // only when the switch is "0"; any other value leaves it empty, and the switch
                // value decides alone.
                schoolApp.setParRegSchoolMap(new HashMap<String, String>());
                String releaseSwitch = joData.optString("release_switch");
                schoolApp.setParRegReleaseSwitch(releaseSwitch);
                if (releaseSwitch.equals("0")) {
                    // 資料解析
                    HashMap<String, String> schnoMap = schoolApp.getParRegSchoolMap();
                    // 針對 array 數量取得對應的 schno
                    for (int i = 0; i < jaData.length(); i++) {
                        String schno = jaData.getJSONObject(i).optString("schno");
                        schnoMap.put(schno, schno);
                    }
                    schoolApp.setParRegSchoolMap(schnoMap);
                }
                // Re-runs the layout setup so the register link reflects the new switch.
                initSchoolInfo();
                break;
            case "getSecret":
                loginWithSecret(jaData);
                break;

            case "getServerAnnounce": // 伺服器的公告
                // An empty row list and an empty object mean nothing to show.
                if (jaData.length() < 1 && joData.length() < 1)
                    return;

                JSONArray show = new JSONArray();
                boolean blocked = joData.optBoolean("blocked");

                for (int i = 0; i < jaData.length(); i++) {
                    JSONObject unit = jaData.getJSONObject(i);
                    int aid = unit.optInt("id");
                    // In blocked mode only rows flagged blocked are shown. Otherwise a row is
                    // shown only if its id is not yet in AnnounceStore.
                    if (blocked) {
                        if (unit.getBoolean("blocked")) {
                            show.put(unit);
                        }
                    } else if (!AnnounceStore.getInstance(this).exists(aid)) {
                        show.put(unit);
                    }
                }

                if (show.length() > 0) {
                    Intent intent = new Intent(this, FullAnnounceActivity.class);
                    intent.putExtra("showData", show.toString());
                    intent.putExtra("blocked", blocked);
                    startActivity(intent);
                }
                break;

            case "login_openid":
                String openIdSwitch = joData.optString("release_switch");
                schoolApp.setOpenIdReleaseSwitch(openIdSwitch);
                // Unlike par_reg, the existing map is reused here, so schools from earlier replies
                // stay in it.
                if (openIdSwitch.equals("0")) {
                    // 資料解析
                    HashMap<String, String> schnoMap = schoolApp.getOpenIdSchoolMap();
                    // 針對 array 數量取得對應的 schno
                    for (int i = 0; i < jaData.length(); i++) {
                        String schno = jaData.getJSONObject(i).optString("schno");
                        schnoMap.put(schno, schno);
                    }
                    schoolApp.setOpenIdSchoolMap(schnoMap);
                }
                initSchoolInfo();
                break;

            case "selectAppRegister":
                onSelectAppRegister(jaData, joData);
                break;

            case "agency_device":
                // The agency panel replaces the form only when the reply marks is_alle; otherwise
                // nothing changes.
                if(joData.optBoolean("is_alle", false)) {
                    scrollView.setVisibility(View.GONE);
                    directLoginLayout.setVisibility(View.VISIBLE);
                    registStatus = joData.optString("regist_status");

                    deviceText.setText(SchoolApp.getInstance().getDeviceId());

                    // 0. 尚未註冊  1. 已註冊，可越位  2. 待審核，通過後請按重新整理
                    if (registStatus.equals("0")) {
                        statusText.setText("尚未註冊");
                        actionBtn.setText("開始註冊");

                    } else if (registStatus.equals("1")) {
                        statusText.setText("已註冊，可越位");
                        actionBtn.setText("越位登入");

                    } else if (registStatus.equals("2")) {
                        statusText.setText("待審核，通過後請按重新整理");
                        actionBtn.setText("重新整理");
                    }
                }
                break;

            case "agency_device_regist":
                fetchAgencyDevice();
                break;

            default:
                break;
        }
    }

    private void onSelectAppRegister(JSONArray jaData, JSONObject joData) throws JSONException {
        progressDialog.dismiss();

        // A missing ldapstatus counts as 3, the unregistered case.
        int ldapStatus = 3;

        if(joData.has("ldapstatus"))
            ldapStatus = joData.getInt("ldapstatus");

        // 3 means the phone has no account; 2 offers device binding by SMS; any other value, e.g.
        // 0 or 1, goes on to the login.
        if (ldapStatus == 3) {
            String message = String.format("%s尚未註冊帳號", phoneEdit.getText().toString());

            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else if(ldapStatus == 2) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_normal, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setView(dialogView);

            TextView textTitle = dialogView.findViewById(com.youth.banner.R.id.title);
            TextView textMsg = dialogView.findViewById(R.id.message);
            AlleTextView cancel = dialogView.findViewById(R.id.cancelBtn);
            AlleTextView confirm = dialogView.findViewById(R.id.confirmBtn);

            textTitle.setText("是否前往綁定");
            textMsg.setText("本裝置尚未綁定，若要綁定裝置需進行手機簡訊驗證，請確保您輸入的手機號碼，能夠順利接收簡訊。");

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The binding screen gets the phone number; this screen stays open below it.
                    Intent intent = new Intent(AccountLoginActivity.this, AccountParentAddDeviceActivity.class);
                    intent.putExtra("phone", phoneEdit.getText().toString());
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            // A parent login reaches startLogin here without the policy screen used for account
            // logins.
            startLogin();
        }
    }

    protected void fetchProgramAuth(String program) {
        try {
            JSONObject para = new JSONObject();
            para.put("program_name_en", program);

            AppProgramApi api = new AppProgramApi(this);

            // The endpoint depends on the target base. The three listed hosts use the base itself,
            // a base with either package string uses the service URL, and anything else uses the
            // program URL. The reply comes back under the program name.
            if (schoolApp.getTargetUrlBase().contains("attendance.district-one.example") || schoolApp.getTargetUrlBase().contains("school.district-two.example")|| schoolApp.getTargetUrlBase().contains("test.vendor.example")) {
                api.fetchAuth(program, schoolApp.getTargetUrlBase(), para);
            } else if (schoolApp.getTargetUrlBase().contains("tw.com.gartavan.app.scss12.schapp")||
                    schoolApp.getTargetUrlBase().contains("tw.com.gartavan.app.scss12.schteaapp")) {
                api.fetchAuth(program, schoolApp.getServiceUrl(), para);
            } else {
                api.fetchAuth(program, schoolApp.getProgramUrl(), para);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        // Runs on the UI thread so the dialog can be shown whatever thread delivered the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.dismiss();
                    String message;
                    if (para.has("message")) {
                        message = para.getString("message");
                    } else {
                        message = getString(R.string.unkoown_error);
                    }
                    // Keeps the text after the first colon, e.g. "E01:帳號錯誤" shows "帳號錯誤". With no
                    // colon indexOf gives -1, so the whole text is kept.
                    String msg = message.substring(message.indexOf(":") + 1);
                    new AlertDialog.Builder(AccountLoginActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results act. 101 fills the phone from the register screen, and 102 sets
        // the server and phone and then clicks login. The register code opens the register screen
        // for 101, and the policy code starts the login.
        if (resultCode == RESULT_OK) {

            if (requestCode == 101) {
                if (data != null) {
                    String account = data.getStringExtra("account");
                    if (account != null) {
                        phoneEdit.setText(account);
                    }
                }
            } else if (requestCode == 102) {
                if (data != null) {
                    String phone = data.getStringExtra("phone");
                    String serverUrl = data.getStringExtra("server_url");
                    if (serverUrl != null) {
                        schoolApp.setTargetUrlBase(serverUrl);
                    }
                    if (phone != null) {
                        phoneEdit.setText(phone);
                    }
                    loginBtn.performClick();
                }
            }  else if (requestCode == registerRequestCode) {
                Intent intent = new Intent(this, AccountParentRegisterActivity.class);
                intent.putExtra("schno", schno);
                intent.putExtra("schname", String.format("%s%s", cityName, schoolName));
                startActivityForResult(intent, 101);
            } else if (requestCode == policyRequestCode) {
                startLogin();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back press, not auto-repeats, goes to onCancel. Returning true
                // stops the default back action from closing the screen.
                if (event.getRepeatCount() == 0) {
                    onCancel();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
