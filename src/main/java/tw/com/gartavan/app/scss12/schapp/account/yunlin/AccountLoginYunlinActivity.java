/*
 * Runs the sign-in screen. The user picks a role (parent, student, teacher, or the web-page
 * teacher login), enters credentials, and the activity drives a WebView through an authorization
 * flow that ends with access tokens and a jump to AccountRoleActivity. A password login goes
 * doLogin, then postPasswordLogin, then onSecretReceived, then loadLoginPage, and
 * shouldOverrideUrlLoading takes the code from the redirect and hands it to requestAccessToken.
 * Parents first pass through requestRegisterSms, and handleLoginResult picks the next step from
 * the returned status. All list-style API replies arrive in one onSuccess dispatcher keyed by API
 * name. loginType, loginOpFlow, agencyMode, progressDialog and a JSESSIONID fetched on a
 * background thread in onCreate are shared across these steps.
 */
package tw.com.gartavan.app.scss12.schapp.account.yunlin;

import app.util.DateTools;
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

import androidx.constraintlayout.widget.ConstraintLayout;

import app.api.AnnounceApi;
import app.api.AppProgramApi;
import app.api.AppServiceApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;
import app.callback.AuthCallback;
import app.callback.OauthRequester;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;

import app.data.AnnounceStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentAddDeviceActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AccountLoginYunlinActivity extends NetworkStatusActivity implements ActionListener, AuthCallback, ApiCallback {
    private WebView webView;
    private LinearLayout layout;
    private ImageView changeSchBtn;
    private ConstraintLayout schoolNameLayout;
    private AlleTextView schText;
    private EditText accountEdit;
    private EditText passwordEdit;
    private LinearLayout forgetBtn;
    private LinearLayout loginBtn;
    private AlleTextView registBtn;
    LinearLayout teaLayout;
    private RelativeLayout parLayout;
    private EditText phoneEdit;
    private LinearLayout inputLayout;
    private LinearLayout roleLayout;
    private LinearLayout roleParLayout;
    private LinearLayout roleTeaLayout;
    private LinearLayout roleStdLayout;
    private LinearLayout roleTeaOpenIdLayout;
    private LinearLayout teaAppBtn;
    private LinearLayout goDownloadTeaAppLayout;

    private ImageView logo;

    private ScrollView scrollView;
    private LinearLayout directLoginLayout;

    private AlleTextView statusText;
    private AlleTextView deviceText;
    private AlleTextView actionBtn;

    ImageView showAccountPwBtn;
    ImageView showPwBtn;

    /**
     * Holds the agency device status from the "agency_device" reply: "0", "1" or "2". It is
     * assigned in the same branch that makes directLoginLayout visible, and actionBtn branches on
     * it.
     */
    private String registStatus;

    /**
     * Request code for the policy screen opened from the register dialog. It is kept apart from
     * 101 (register screen) and 102 so that onActivityResult can tell the three results apart.
     */
    private final Integer registerRequestCode = 103;
    /**
     * Cookie string for the last page that finished loading in the WebView. It is rewritten on
     * every onPageFinished.
     */
    String cookies;

    /**
     * Simple class name used as the log tag: everything after the last dot of the full class name,
     * so a name ending in ".yunlin.AccountLoginYunlinActivity" gives "AccountLoginYunlinActivity".
     */
    private final String logTag = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".")+1);
    /**
     * One dialog reference shared by every flow. Each new flow assigns a fresh instance, and the
     * callbacks dismiss whichever instance is current at that moment.
     */
    private AutoDismissProgressDialog progressDialog;

    /**
     * Counts finished page loads in the WebView over the whole life of the activity. Nothing in
     * this class resets it, and the cardbirth reload in onPageFinished depends on it.
     */
    private int pageLoadCount = 0;

    /**
     * School record passed in the "schObj" extra. It stays an empty object unless setupByPackage
     * parses one.
     */
    private JSONObject schObj = new JSONObject();

    private SchoolApp session;

    /**
     * School number, used in the register-button check and passed to the parent register screen.
     * It is empty when no school record was supplied.
     */
    private String schNo = "";
    private String schName = "";
    private String schShortName = "";

    /**
     * Taken from the "fromServer" extra. The school record is parsed only when it is true.
     */
    private boolean fromServer;

    /**
     * Current role: "sch" (teacher), "std" (student) or "par" (parent). It decides which fields
     * are validated and which username and password are sent.
     */
    private String loginType = "sch";

    /**
     * Holds a "JSESSIONID=..." fragment captured by the background request in onCreate. It is
     * written from that worker thread, read later on the UI thread in onPageFinished, and stays
     * empty if the request failed.
     */
    String jsessionId = "";

    /**
     * True only while the app_loginop.jsp login runs. While it is set, loadLoginPage opens the
     * login URL directly and only codes from app_loginop.jsp URLs are exchanged. checkLoginInput
     * clears it.
     */
    private boolean loginOpFlow = false;
    /**
     * Set once the agency login starts. It makes loadLoginPage skip session.jsp, and makes
     * onSuccess store the agency flags. Nothing in this class clears it.
     */
    private boolean agencyMode = false;

    /**
     * Handles the "selectAppRegister" reply for a parent's phone number. The server status in
     * meta.ldapstatus decides the outcome: 3 shows a not-registered notice, 2 offers device
     * binding, and any other value continues to the normal password login.
     */
    private void handleLoginResult(JSONArray response, JSONObject meta) throws JSONException {

        progressDialog.dismiss();
        // The default of 3 means a reply without "ldapstatus" is treated as a number that is not
        // registered.
        int status = 3;
        if(meta.has("ldapstatus")){
            status = meta.getInt("ldapstatus");
        }
        //Not Registered
        if(status == 3){
            // The entered phone number is placed in front of the fixed notice text, so the user
            // sees which number failed.
            final String msg = String.format("%s尚未註冊帳號", phoneEdit.getText().toString());
            new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else if(status == 2) {

            View subview = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_normal, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setView(subview);

            AlleTextView title = subview.findViewById(com.youth.banner.R.id.title);
            AlleTextView message = subview.findViewById(R.id.message);
            AlleTextView cancelBtn = subview.findViewById(R.id.cancelBtn);
            AlleTextView confirmBtn = subview.findViewById(R.id.confirmBtn);

            title.setText("是否前往綁定");
            message.setText("本裝置尚未綁定，若要綁定裝置需進行手機簡訊驗證，請確保您輸入的手機號碼，能夠順利接收簡訊。");

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the entered phone number to the add-device screen, which runs the SMS
                    // binding step. The dialog is dismissed only after that screen has been
                    // started.
                    Intent addDeviceIntent = new Intent(AccountLoginYunlinActivity.this, AccountParentAddDeviceActivity.class);
                    addDeviceIntent.putExtra("phone", phoneEdit.getText().toString());
                    startActivity(addDeviceIntent);
                    dialog.dismiss();
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {

            // Any other status, such as 0 or 1, signs in straight away. For parents the password
            // sent is the device id.
            doLogin();
        }
    }

    /**
     * 帶入 IP、callback 與 code
     * 向伺服器請求 access_token
     */
    private void requestAccessToken(String code){

        try{

            JSONObject para = new JSONObject();
            para.put("ip", session.getTargetUrlBase());
            para.put("fixedip", session.getFixedTargetUrlBase());
            para.put("callback", session.getCodeProcessPath());
            para.put("client_id", session.getClientId());
            para.put("client_secret", session.getClientSecret());
            para.put("code", code);
            // The authorization code is sent twice, under both "code" and "timeout_token".
            para.put("timeout_token", code);
            para.put("device_id", session.getDeviceId());
            new OauthRequester(this).requestAccessTokenByTimeout(para);

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the launch extras, fills the school label and picks the first screen by package name.
     * The launching intent must carry an extras bundle; a missing "fromServer" flag counts as
     * false.
     */
    private void setupByPackage() {
        Bundle bundle = getIntent().getExtras();
        fromServer = bundle.getBoolean("fromServer", false);
        if(fromServer){
            // A missing "schObj" becomes "{}". getString("city") then throws, the exception is
            // caught, and the school label and numbers stay empty.
            String schoolJson = bundle.containsKey("schObj") ? bundle.getString("schObj") : new JSONObject().toString();
            try {
                schObj = new JSONObject(schoolJson);
                String city = schObj.getString("city");
                String country = schObj.getString("country");
                schShortName = schObj.getString("name");
                // Example: country "A", city "B" and name "C" give schName "AB" and the label
                // "ABC". A missing key stops parsing at that key, so the fields set before it keep
                // their new values.
                schName = String.format("%s%s", country, city);
                schNo = schObj.getString("schno");
                AppLog.debug(logTag, "schno = " + schNo);
                schText.setText(schName.concat(schShortName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each packaging of the app starts differently. The first opens the parent form at once
        // and shows the teacher-app link. The second shows the role chooser without the student
        // role. The third also hides the school name and adds the web-page teacher login. Any
        // other package goes straight to the teacher form.
        if(getPackageName().equals("tw.com.gartavan.app.scss12.schapp")){
            // performClick runs the listener set in setListeners, so onCreate must call
            // setListeners before this method.
            roleParLayout.performClick();
            goDownloadTeaAppLayout.setVisibility(View.VISIBLE);
        } else if(getPackageName().equals("tw.com.gartavan.app.scss12.kidapp")){
            roleLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            roleStdLayout.setVisibility(View.GONE);
        } else if(getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")){
            roleLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            schoolNameLayout.setVisibility(View.GONE);
            roleStdLayout.setVisibility(View.GONE);
            roleTeaOpenIdLayout.setVisibility(View.VISIBLE);
        } else {
            roleTeaLayout.performClick();
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Wires every button, editor action and role tile. All views must already be bound by
     * bindViews, or these calls hit null fields.
     */
    private void setListeners() {
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkLoginInput();
            }
        });

        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterCheckDialog();
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Pressing done on the keyboard goes through the same path as tapping login.
                // Returning false lets the default editor handling continue as well.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    loginBtn.performClick();
                }
                return false;
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE){
                    loginBtn.performClick();
                }
                return false;
            }
        });

        // Closing this screen returns to whichever screen opened it.
        changeSchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is appended directly to the target base URL, so that base must end with
                // a slash for the address to be well formed.
                String url = session.getTargetUrlBase().concat("web-sso/rest/Redirect/retrive/password/page");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        roleParLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.GONE);
                parLayout.setVisibility(View.VISIBLE);
                // The register link is shown for two of the packages only when the school already
                // has accounts, the session is initialized, or the unread count is exactly "1". It
                // is always shown for the third package and hidden for any other.
                if((session.getSchoolAccountMap().containsKey(schNo) || session.initialized || session.getUnreadCount().equals("1")) && (getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.kidapp"))){
                    registBtn.setVisibility(View.VISIBLE);
                } else if(getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                    registBtn.setVisibility(View.VISIBLE);
                } else {
                    registBtn.setVisibility(View.GONE);
                }
                loginType = "par";
                RoleUtils.applyLoginType(AccountLoginYunlinActivity.this, loginType);
            }
        });

        roleStdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.VISIBLE);
                parLayout.setVisibility(View.GONE);
                registBtn.setVisibility(View.GONE);
                loginType =  "std";
                RoleUtils.applyLoginType(AccountLoginYunlinActivity.this, loginType);
            }
        });

        roleTeaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the student tile's layout changes, then overwrites loginType. The order
                // matters: the click first sets "std", and the next line replaces it with "sch".
                roleStdLayout.performClick();
                loginType =  "sch";
                RoleUtils.applyLoginType(AccountLoginYunlinActivity.this, loginType);
            }
        });

        teaAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the store app's market URI first. If no app handles it, the same
                    // listing opens as a web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp")));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp")));
                }
            }
        });

        roleTeaOpenIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the web-page login. A JSON object with device id, OS and type "login2" is
                // Base64-encoded URL-safe and passed as "args" to app_loginop.jsp. The dialog is
                // created here but not shown.
                progressDialog = new AutoDismissProgressDialog(AccountLoginYunlinActivity.this, 300);
                progressDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
                progressDialog.setMessage(getString(R.string.loading_login));
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("device_id", SchoolApp.getInstance().getDeviceId());
                    jsonObject.put("device_os", "android");
                    jsonObject.put("type", "login2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.debug(logTag, "object = " + jsonObject);
                String base64Str = new String(Base64.encode(jsonObject.toString().getBytes(), Base64.URL_SAFE));
                AppLog.debug(logTag, "base64Str = " + base64Str);
                String loginUrl = String.format("%sweb-auth/app_loginop.jsp?args=%s", SchoolApp.getInstance().getTargetUrlBase(), base64Str);
                AppLog.debug(logTag, "url = " + loginUrl);
                // loginOpFlow is set only after this call, and loadLoginPage reads it to choose
                // the first page. If it was still false, the WebView first loads session.jsp, and
                // that page's finish handler then loads this URL.
                loadLoginPage(loginUrl);
                webView.setVisibility(View.VISIBLE);
                loginOpFlow = true;
            }
        });


        // A long press on the logo asks the server whether this device is registered for agency
        // login. Returning false leaves the long click unconsumed.
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                queryAgencyDevice();
                return false;
            }
        });

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts on the last agency status. "0" asks for the applicant's name and registers
                // the device. "1" opens the agency page in the WebView in agency mode. "2" queries
                // the status again.
                if (registStatus.equals("0")) {

                    View subView = LayoutInflater.from(AccountLoginYunlinActivity.this).inflate(R.layout.dialog_edit, null);
                    final EditText editText = subView.findViewById(R.id.editText);

                    AlertDialog alertDialog = new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                            .setTitle("請輸入你的姓名")
                            .setView(subView)
                            .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                // An empty name is still sent, because nothing checks the text
                                // before registering.
                                registerAgencyDevice(editText.getText().toString());
                                dialog.dismiss();
                            })
                            .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .create();
                    alertDialog.show();
                } else if(registStatus.equals("1")) {
                    webView.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.GONE);
                    agencyMode = true;
                    progressDialog = new AutoDismissProgressDialog(AccountLoginYunlinActivity.this, 300);
                    // The agency page is addressed by OS and device id only. Because agencyMode is
                    // already true, loadLoginPage opens it without going through session.jsp.
                    String url = String.format("%sweb-auth/app_agency.jsp?device_os=%s&device_id=%s", SchoolApp.getInstance().getTargetUrlBase(), "android", SchoolApp.getInstance().getDeviceId());
                    loadLoginPage(url);
                } else if(registStatus.equals("2")) {
                    queryAgencyDevice();
                }
            }
        });

        showPwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle compares the exact input type. Only a field set to plain text with
                // the password variation is switched to visible. Any other type, including the
                // visible one set here, goes back to hidden, and the eye icon changes with it.
                if (passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passwordEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPwBtn.setImageResource(R.drawable.icon_showed_pw);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPwBtn.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

        showAccountPwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accountEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    accountEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showAccountPwBtn.setImageResource(R.drawable.icon_showed_pw);
                } else {
                    accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showAccountPwBtn.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

    }

    /**
     * Looks up every view from activity_account_login_self and underlines the register link text.
     * It must run before setListeners and setupByPackage.
     */
    private void bindViews() {
        webView = findViewById(R.id.loginView);
        layout = findViewById(R.id.layout);
        changeSchBtn = findViewById(R.id.changeSchBtn);
        schoolNameLayout = findViewById(R.id.schoolName);
        schText = findViewById(R.id.schText);
        accountEdit = findViewById(R.id.accountedit);
        passwordEdit = findViewById(R.id.passedit);
        forgetBtn = findViewById(R.id.forgetBtn);
        loginBtn = findViewById(R.id.loginbtn);
        registBtn = findViewById(R.id.registbtn);
        SpannableString content = new SpannableString("註冊帳號");
        // The underline span covers the whole string, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        registBtn.setText(content);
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
        logo = findViewById(R.id.logo);

        scrollView = findViewById(R.id.scrollView);
        directLoginLayout = findViewById(R.id.directLoginLayout);
        statusText = findViewById(R.id.statusText);
        deviceText = findViewById(R.id.deviceText);
        actionBtn = findViewById(R.id.actionBtn);

        showAccountPwBtn = findViewById(R.id.btn_show_ac);
        showPwBtn = findViewById(R.id.btn_show_pw);

    }

    /**
     * Makes the chosen menu entry the active server by copying its URLs and client credentials
     * into the app session. optString returns "" for a missing key, so a missing fixed or Alle URL
     * counts as blank and falls back to targetURLBase.
     */
    private void switchServer(JSONObject targetServerObj, View view) {
        Toast.makeText(this, "已切換" + targetServerObj.optString("name"), Toast.LENGTH_LONG).show();
        SchoolApp.getInstance().setTargetUrlBase(targetServerObj.optString("targetURLBase"));
        SchoolApp.getInstance().setFixedTargetUrlBase(StringUtil.isBlank(targetServerObj.optString("fixedTargetURLBase"))?targetServerObj.optString("targetURLBase"):targetServerObj.optString("fixedTargetURLBase"));
        SchoolApp.getInstance().setAlleUrlBase(StringUtil.isBlank(targetServerObj.optString("AlleTargetURLBase"))?targetServerObj.optString("targetURLBase"):targetServerObj.optString("AlleTargetURLBase"));
        SchoolApp.getInstance().setClientId(targetServerObj.optString("clientID"));
        SchoolApp.getInstance().setClientSecret(targetServerObj.optString("clientSecret"));
    }

    /**
     * Shows the login dialog, then stores the account in the session: the phone number for
     * parents, otherwise the account field. After that it asks for the login secret.
     */
    private void doLogin() {
        progressDialog = new AutoDismissProgressDialog(this, 300);
        progressDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
        progressDialog.setMessage(getString(R.string.loading_login));
        progressDialog.show();
        if(loginType.equals("par")){
            session.setLoginAccount(phoneEdit.getText().toString());
        } else {
            session.setLoginAccount(accountEdit.getText().toString());
        }
        postPasswordLogin();
    }

    /**
     * Checks the input before login. For parents the phone must be 09 followed by eight digits, so
     * "0912345678" passes and "091234567" fails, and a valid number goes to the register lookup
     * rather than straight to login. For other roles the account and then the password are
     * checked.
     */
    private void checkLoginInput(){
        // Clearing the flag makes the next loadLoginPage go through session.jsp and treats every
        // code redirect as a login code.
        loginOpFlow = false;
        if(loginType.equals("par")){
            if(phoneEdit.getText().toString().equals("")){
                new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("請輸入手機號碼")
                        .setPositiveButton(R.string.confirm,null)
                        .show();
            }else if(TextUtil.isNotMatching("^09[0-9]{8}$",phoneEdit)){
                new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.account_register_input_correct_cellphone)
                        .setPositiveButton(R.string.confirm,null)
                        .show();
            } else {
                hideKeyboard();
                requestRegisterSms();
            }
        } else {
            if (accountEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.login_input_account)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else if (!matchesPattern("[0-9a-zA-Z_]{1,15}$", accountEdit)) {
                new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("請輸入正確的帳號")
                        .setNeutralButton("確定", null)
                        .show();
            } else if (passwordEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.login_input_password)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                hideKeyboard();
                doLogin();
            }
        }
    }

    /**
     * Matches the whole text of the field against the pattern, not just a part of it.
     */
    private boolean matchesPattern(String pattern, EditText editText){
        return Pattern.matches(pattern, editText.getText().toString());
    }

    /**
     * Adds one clickable "switch" label per entry of the menu configuration to the direct-login
     * panel, and each click calls switchServer. An empty configuration adds nothing.
     */
    private void addServerOptions() {
        JSONArray serverArray = SchoolApp.getInstance().getMenuConfig();
        if(serverArray.length() < 1){
            return;
        }
        for(int i=0; i<serverArray.length(); i++){
            final JSONObject targetServerObj = serverArray.optJSONObject(i);

            TextView textView = new TextView(this);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // setMargins takes pixels, so the top gap is 8 px whatever the screen density.
            linearLayoutParams.setMargins(0,8,0,0);
            textView.setLayoutParams(linearLayoutParams);
            textView.setTextColor(getResources().getColor(R.color.md_blue_500));
            textView.setTextSize(16);
            textView.setText("切換" + targetServerObj.optString("name"));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    switchServer(targetServerObj, view);
                }
            });

            directLoginLayout.addView(textView);
        }
    }

    /**
     * Explains the teacher-and-parent case, then starts the policy screen. When that screen
     * returns RESULT_OK under registerRequestCode, onActivityResult opens the parent register
     * screen. The back button is hidden, so its listener cannot be reached from this dialog.
     */
    private void showRegisterCheckDialog() {
        View subView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_check_reg, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(subView);

        AlleTextView cancelBtn = subView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = subView.findViewById(R.id.confirmBtn);
        AlleTextView backBtn = subView.findViewById(R.id.backBtn);

        AlleTextView message = subView.findViewById(R.id.message);
        message.setText("若您同時是學校老師及學生家長，請使用教師帳號登入APP，在設定頁面新增您的孩子。");
        backBtn.setVisibility(View.GONE);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes right after the policy screen starts. The result comes back
                // through onActivityResult.
                startActivityForResult(new Intent(AccountLoginYunlinActivity.this, AccountPolicyYunlinActivity.class), registerRequestCode);
                dialog.dismiss();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp")));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp")));
                }

                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Asks the program API for this device's agency status. The reply arrives in onSuccess under
     * "agency_device", which fills the direct-login panel. Any exception while building the
     * request is only logged.
     */
    private void queryAgencyDevice() {
        try {
            JSONObject para = new JSONObject();
            para.put("deviceid", SchoolApp.getInstance().getDeviceId());

            new AppProgramApi(this).fetchAgencyDevice("agency_device", SchoolApp.getInstance().getBaseUrl(), para);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this device for agency login, sending model, OS version, OS type "0" and the
     * applicant's name. The "agency_device_regist" reply makes the dispatcher query the status
     * again, so the panel shows the new state.
     */
    private void registerAgencyDevice(String applyUser) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "regist");
            para.put("deviceid", SchoolApp.getInstance().getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", SchoolApp.getInstance().getDeviceModel());
            para.put("osver", SchoolApp.getInstance().getOsVersion());
            para.put("apply_user", applyUser);

            new AppProgramApi(this).fetchAgencyDevice("agency_device_regist", SchoolApp.getInstance().getBaseUrl(), para);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches a one-time secret; the login URL is built from it in onSecretReceived. A parent's
     * password is the device id from the configuration, not user input.
     */
    private void postPasswordLogin() {

        AppServiceApi appServiceApi = new AppServiceApi(this);
        Map<String, String> para = new HashMap<>();

        if(loginType.equals("par")){
            para.put("username", phoneEdit.getText().toString().trim());
            para.put("password", SchoolApp.getInstance().getDeviceId());
        } else {
            para.put("username", accountEdit.getText().toString().trim());
            para.put("password", passwordEdit.getText().toString().trim());
        }

        // The reply reaches the dispatcher as "getSecret". The target URL is read at call time, so
        // a server picked with switchServer applies to the next login.
        appServiceApi.getSecret(SchoolApp.getInstance().getTargetUrlBase(), para);
    }

    /**
     * 透過動態 API 取得最新公告內容
     */
    private void requestAnnouncements() {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "allann");
            param.put("ostype", "1");
            param.put("appid", SchoolApp.getInstance().getAppId());
            param.put("country_id", "09");
            param.put("version_name", SchoolApp.getInstance().getVersionName());
            final String versionId = getString(R.string.maintain_version_id);
            param.put("version_id", versionId);
            new AnnounceApi(this).fetchServerAnnounce(SchoolApp.getInstance().getScssBaseUrl(), param);

        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Checks the phone again, with the same rules as checkLoginInput, then shows a dialog the user
     * cannot cancel and asks the server about this phone and device. The reply arrives as
     * "selectAppRegister", and handleLoginResult dismisses the dialog.
     */
    private void requestRegisterSms() {
        if(phoneEdit.getText().length() < 1){
            new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(TextUtil.isNotMatching("^09[0-9]{8}$",phoneEdit)){
            new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        } else {
            progressDialog = new AutoDismissProgressDialog(AccountLoginYunlinActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();

            JSONObject para = new JSONObject();

            try {
                para.put("phone", phoneEdit.getText().toString());
                para.put("deviceid", SchoolApp.getInstance().getDeviceId());
                // The app type is always "sch", whichever package is running.
                para.put("app_type", "sch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new AppServiceApi(AccountLoginYunlinActivity.this).selectAppRegister(SchoolApp.getInstance().getTargetUrlBase(), para);
        }
    }

    /**
     * 開啟網頁進行認證，並監控網頁跳轉
     * 設定 WebViewClient
     * 定義網址變動、處理錯誤行為
     */
    public void loadLoginPage(final String loginUrl) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The name "HTMLOUT" must match the window.HTMLOUT call in the script injected by
        // onPageFinished.
        webView.addJavascriptInterface(new HtmlOutBridge(this), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {//設定WebViewClient

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                Toast.makeText(AccountLoginYunlinActivity.this, getString(R.string.login_connect_to) + session.getTargetUrlBase() + getString(R.string.login_check_server), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {//網頁載入結束做的動作
                super.onPageFinished(view, url);
                // Cookies are read for the URL that just finished loading. The session.jsp branch
                // below checks them for JSESSIONID.
                cookies = CookieManager.getInstance().getCookie(url);

                AppLog.debug(logTag, "cookies received = " + (cookies != null));
                AppLog.debug(logTag, "count = " + pageLoadCount);
                AppLog.debug(logTag, "開啟網頁畫面成功" + url);

                pageLoadCount ++;

                // After session.jsp loads, the login page follows if the WebView already holds a
                // JSESSIONID. If not, the fragment captured in onCreate is set as a cookie on the
                // base URL first. If that request has not finished yet, jsessionId is still empty
                // and the session error is shown instead.
                if(url.contains("session.jsp")){
                    if(cookies != null && cookies.contains("JSESSIONID")){
                        webView.loadUrl(loginUrl);
                    } else if(jsessionId.length() > 0) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        cookieManager.setCookie(session.getTargetUrlBase(), jsessionId);
                        webView.loadUrl(loginUrl);
                    } else {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("SESSION 異常，登入失敗")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }

                // Once the authorization page or the normal login form appears, the WebView
                // replaces the native layout and the waiting dialog closes, so the user can
                // interact with the page.
                if(url.contains("oauth_auth/appauth.jsp")){
                    webView.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.GONE);
                    progressDialog.dismiss();
                }
                if(url.contains("web-auth/auth/login/NormalLogin")){
                    webView.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.GONE);
                    progressDialog.dismiss();
                }
                // The counter is incremented before this check, so a cardbirth page is reloaded
                // only if it is the first or second page finished in this activity. Later visits
                // are left as they are.
                if(pageLoadCount < 3){
                    if(url.contains("verify/cardbirth")){
                        AppLog.debug(logTag, "verify/cardbirth");
                        webView.loadUrl(url);
                    }
                }

                // On these two pages, a script sends the full page HTML to HtmlOutBridge.showHTML,
                // which looks for known error texts.
                if(url.contains("web-auth/auth/login/UserAuth") || url.contains("oauth_auth/service/oauth2/authorize")){
                    webView.loadUrl("javascript:window.HTMLOUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            /**
             * 如果連網頁伺服器都找不到
             * 顯示錯誤訊息
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error shows the base URL that could not be reached. The failing URL
                // itself is not shown.
                Toast.makeText(AccountLoginYunlinActivity.this, getString(R.string.login_connect_to) + session.getTargetUrlBase() + getString(R.string.login_check_server), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AppLog.debug(logTag, error.toString());
                // The default WebViewClient cancels the load on an SSL error. After that only the
                // dialog is dismissed.
                super.onReceivedSslError(view, handler, error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                AppLog.debug(logTag, "網頁URL變更" + url);

                // Takes the value after "code=" up to the next "&". Example:
                // "...?code=xyz&state=1" becomes "code=xyz&state=1", then "xyz&state=1" after
                // dropping five characters, then "xyz". A "code=error" redirect also passes this
                // test, so "error" reaches requestAccessToken before the error branch below runs.
                if (url.contains("code=")) {
                    String code = url.substring(url.indexOf("code=")).substring(5).split("&")[0];
                    AppLog.debug(logTag, "取得code值為:" + code);
                    if(!"".equals(code)){
                        // In the web-page login, only codes from app_loginop.jsp URLs are
                        // exchanged, and the WebView is hidden first. Codes from other URLs are
                        // ignored here and the page loads normally.
                        if(loginOpFlow){
                            if(url.contains("app_loginop.jsp")){
                                webView.setVisibility(View.GONE);
                            } else {
                                return super.shouldOverrideUrlLoading(view, url);
                            }

                        }
                        requestAccessToken(code);
                    }
                }

                if (url.contains("code=error")) {

                    if(url.contains("msg")){
                        // The message is everything after "msg=" to the end of the URL. It is
                        // URL-decoded, then Base64-decoded as URL-safe text into UTF-8. Any
                        // parameters after it become part of the message.
                        String errorMsg = url.substring(url.indexOf("msg=")).substring(4);
                        try {
                            errorMsg = URLDecoder.decode(errorMsg, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        AppLog.debug(logTag, "錯誤訊息:" + errorMsg);
                        AppLog.debug(logTag, errorMsg);
                        byte[] msgBytes = Base64.decode(errorMsg, Base64.URL_SAFE);
                        String text = new String(msgBytes, StandardCharsets.UTF_8);
                        AppLog.debug(logTag, "text = " + text);
                        Toast.makeText(AccountLoginYunlinActivity.this, text, Toast.LENGTH_SHORT).show();
                        // If the decoded text contains the custom-account string resource, the
                        // user is offered to open the server's site in a browser. Any other text
                        // is shown as it stands in a notice.
                        if(text.contains(getString(R.string.login_set_custom_account))){
                            new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.login_go_to_login)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(session.getTargetUrlBase()));
                                            startActivity(intent);
                                        }
                                    }).setNeutralButton("取消", null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                                    .setTitle(R.string.notice)
                                    .setMessage(text)
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        }
                        progressDialog.dismiss();
                    } else if(url.contains("error_description")){
                        Toast.makeText(AccountLoginYunlinActivity.this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }

                // Every URL, including those handled above, is handed back to the default
                // handling, which lets the WebView load it itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        String sessionUrl = session.getTargetUrlBase().concat("session.jsp");
        if(loginOpFlow | agencyMode){
            webView.loadUrl(loginUrl);
        } else {
            webView.loadUrl(sessionUrl);//載入網址
        }
    }

    @Override
    public void onCancel() {

        if(directLoginLayout.getVisibility() == View.VISIBLE){
            scrollView.setVisibility(View.VISIBLE);
            directLoginLayout.setVisibility(View.GONE);
        } else if(webView.getVisibility() == View.VISIBLE){
            webView.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        } else if(inputLayout.getVisibility() == View.VISIBLE
                && (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp") || getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp"))){
            inputLayout.setVisibility(View.GONE);
            roleLayout.setVisibility(View.VISIBLE);
        } else {
            finish();
        }

    }

    /**
     * Reads only the first row of the "getSecret" reply. An empty array, or a first row without
     * "secret", loads nothing, and nothing here dismisses the progress dialog shown by doLogin.
     */
    public void onSecretReceived(JSONArray rsArr) throws JSONException {

        if(rsArr.length() > 0){

            JSONObject secretObj = rsArr.getJSONObject(0);
            if(secretObj.has("secret")){

                // The authorize URL format is filled in order: server, fixed server, callback path,
                // client id, device id, then the secret from the first returned row. Rows without
                // "secret" are ignored.
                String loginUrl = String.format(SchoolApp.getInstance().getAuthorizeUrlFormat(), SchoolApp.getInstance().getTargetUrlBase(), SchoolApp.getInstance().getFixedTargetUrlBase(), SchoolApp.getInstance().getCodeProcessPath(), SchoolApp.getInstance().getClientId(), SchoolApp.getInstance().getDeviceId(), secretObj.getString("secret"));
                AppLog.debug(logTag, "loginUrl ready");
                loadLoginPage(loginUrl);
            }

        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onError(String errorMsg) {

        AppLog.debug(logTag, errorMsg);
        progressDialog.dismiss();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Receives the token reply. Both access_token and preauth_token must be present and not JSON
     * null, or the login stops through onError. The tokens are stored in the session, and an
     * agency login also records a flag and timestamp in the default preferences. Then the role
     * screen opens, while this activity stays on the back stack.
     */
    @Override
    public void onSuccess(JSONObject accessObj) {

        AppLog.debug(logTag, "access response received");

        if(accessObj.isNull("access_token")){
            onError("回傳參數 para.access_token 不存在，登入失敗");
            return;
        }

        if(accessObj.isNull("preauth_token")){
            onError("回傳參數 preauth.preauth_token 不存在，登入失敗");
            return;
        }

        SchoolApp.getInstance().setAccessToken(accessObj.optString("access_token"));
        SchoolApp.getInstance().setPreauthToken(accessObj.optString("preauth_token"));
        AppLog.debug(logTag, "===== 登入成功! =====");
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        intent.putExtras(bundle);

        if (agencyMode) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_agency", true);
            // DateTools.currentTimestamp(12) supplies the stored agency time. apply writes the
            // preferences without blocking.
            editor.putString("agency_time", DateTools.currentTimestamp(12));
            editor.apply();
        }

        progressDialog.dismiss();

        Intent accountRoleIntent = new Intent(this, AccountRoleActivity.class);
        accountRoleIntent.putExtras(bundle);
        accountRoleIntent.putExtra("sname", schShortName);
        accountRoleIntent.putExtra("fromLogin", true);
        // The role screen gets the school's short name, the fromLogin marker and the role used to
        // sign in.
        accountRoleIntent.putExtra("loginType", loginType);
        startActivity(accountRoleIntent);
    }

    /**
     * Shows the server's error text, or the unknown-error string when "message" is missing.
     * Everything up to and including the first colon is removed: "E01:Locked" becomes "Locked".
     * Text without a colon gives indexOf -1 plus 1, which is 0, so it stays whole.
     */
    @Override
    public void onFailure(JSONObject errorObj, String apiName) {

        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + errorObj);
        String msg = "";
        try {
            progressDialog.dismiss();
            if(errorObj.has("message")){
                msg = errorObj.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(AccountLoginYunlinActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only RESULT_OK is handled. 101 (the register screen) puts the returned account into the
     * phone field. 102 may set a new target base URL and phone, then signs in. registerRequestCode
     * (the policy screen) opens the register screen with the school number and full school name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( resultCode == RESULT_OK){
            if(requestCode == 101){ // from AccountParentRegisterActivity
                if(data != null){
                    String account = data.getStringExtra("account");
                    if(account != null){
                        phoneEdit.setText(account);
                    }
                }
            } else if(requestCode == 102){
                if(data != null){
                    String phone = data.getStringExtra("phone");
                    String serverBaseUrl = data.getStringExtra("server_url");
                    if(serverBaseUrl != null){
                        SchoolApp.getInstance().setTargetUrlBase(serverBaseUrl);
                    }
                    if(phone != null){
                        phoneEdit.setText(phone);
                    }
                    // The click runs checkLoginInput with the returned phone and any new server
                    // already in place.
                    loginBtn.performClick();
                }
            } else if(requestCode == registerRequestCode){ // go to register activity
                Intent intent = new Intent(this, AccountParentRegisterActivity.class);
                intent.putExtra("schno", schNo);
                intent.putExtra("schname", String.format("%s%s", schName, schShortName));
                startActivityForResult(intent, 101);
            }
        }
    }

    /**
     * The setup order matters. The session must be set before setListeners and setupByPackage use
     * it, and setupByPackage clicks role tiles whose listeners must already exist. The
     * announcement and server-option steps only start requests or add views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login_self);
        SchoolApp.getInstance().registerActivity(this);
        session = SchoolApp.getInstance();

        bindViews();
        setListeners();
        setupByPackage();
        requestAnnouncements();
        addServerOptions();



        // A worker thread requests session.jsp and keeps a JSESSIONID from the Set-Cookie headers.
        // loadLoginPage uses it when the WebView has no session cookie of its own. A network
        // failure leaves jsessionId empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();

                String requestUrl = session.getTargetUrlBase().concat("/session.jsp");
                Request httpRequest = new Request.Builder()
                        .url(requestUrl).build();
                try {
                    for (String header : httpClient.newCall(httpRequest).execute().headers("Set-Cookie")) {
                        AppLog.debug(logTag, "Set-Cookie header received");
                        if (header.contains("JSESSIONID")) {
                            // Keeps the text from "JSESSIONID" to the first semicolon:
                            // "JSESSIONID=ABC; Path=/" gives "JSESSIONID=ABC".
                            jsessionId = header.substring(header.indexOf("JSESSIONID"), header.indexOf(";"));
                            AppLog.debug(logTag, "jsessionid received");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not a key repeat, is handled. It is routed to onCancel and
        // consumed, so the default back action never runs here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0){
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Routes every list-style API reply by name. "getSecret" continues the password login,
     * "getServerAnnounce" may open the announcement screen, "selectAppRegister" goes to
     * handleLoginResult, and the two agency names drive the direct-login panel. Other names are
     * ignored.
     */
    @Override
    public void onSuccess(JSONArray rsArr, String apiName, JSONObject resultObj) throws JSONException {

        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + rsArr);
        switch (apiName){
            case "getSecret":
                onSecretReceived(rsArr);
                break;
            case "getServerAnnounce":
                if(rsArr.length() < 1 && resultObj.length() < 1){
                    return;
                }
                JSONArray unreadArray = new JSONArray();
                // When the reply is marked "blocked", every announcement flagged blocked is shown,
                // read or not, and each item must then carry a boolean "blocked" or getBoolean
                // throws out of this method. Otherwise only announcements whose ids AnnounceStore
                // does not hold are shown.
                boolean forceToFull = resultObj.optBoolean("blocked");

                for(int i=0; i< rsArr.length(); i++){
                    JSONObject annObj = rsArr.getJSONObject(i);
                    final int annId = annObj.optInt("id");
                    if(forceToFull){
                        if(annObj.getBoolean("blocked")){
                            unreadArray.put(annObj);
                        }
                    } else {
                        if(!AnnounceStore.getInstance(this).exists(annId)){
                            unreadArray.put(annObj);
                        }
                    }
                }

                // The announcement screen opens only when at least one item was selected. The
                // items go as a JSON string, along with the blocked mode.
                if(unreadArray.length() > 0){
                    Intent intent = new Intent(this, FullAnnounceActivity.class);
                    intent.putExtra("showData", unreadArray.toString());
                    intent.putExtra("blocked", forceToFull);
                    startActivity(intent);
                }
                break;

            case "selectAppRegister":
                handleLoginResult(rsArr, resultObj);
                break;

            case "agency_device":
                // The panel changes only when "is_alle" is true. A status outside "0", "1" and "2"
                // shows the panel but leaves the status and button texts as they were.
                if (resultObj.optBoolean("is_alle")) {
                    scrollView.setVisibility(View.GONE);
                    directLoginLayout.setVisibility(View.VISIBLE);

                    registStatus = resultObj.optString("regist_status"); // 0 未註冊 ／ 1 已註冊 ／ 2 待審核
                    deviceText.setText(SchoolApp.getInstance().getDeviceId());
                    if(registStatus.equals("0")) {
                        statusText.setText("尚未註冊");
                        actionBtn.setText("開始註冊");
                    } else if (registStatus.equals("1")){
                        statusText.setText("已註冊，可越位");
                        actionBtn.setText("越位登入");
                    } else if (registStatus.equals("2")) {
                        statusText.setText("待審核，通過後請按重新整理");
                        actionBtn.setText("重新整理");
                    }
                }
                break;

            case "agency_device_regist":
                // Querying again refreshes the panel with the status that follows the
                // registration.
                queryAgencyDevice();
                break;

        }
    }

    /**
     * 用於處理網頁元素回傳進入 APP 內，透過 Java 觸發事件顯示彈跳窗
     */
    public class HtmlOutBridge {

        Context context;

        HtmlOutBridge ( Context context){
            this.context = context;
        }

        /**
         * The WebView calls this from its own background thread, so all dialog work is posted to
         * the UI thread. The checks run in order and only the first matching text shows a dialog.
         * With no match, nothing happens and the progress dialog stays open.
         */
        @JavascriptInterface
        public void showHTML(String html){
            AppLog.debug(logTag, "html = " + html);
            runOnUiThread(() -> {
            if(html.contains("進行第三方驗證流程失敗")){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("進行第三方驗證流程失敗\n未滿13歲的學生，欲使用校務服務，請聯繫資訊組長，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                progressDialog.dismiss();
            } else if(html.contains("職務未設定")){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("親愛的老師，您好：\n\n新學期尚未設定任何職務，請聯繫貴校系統管理人員進行您的職務設定，以確保您可使用系統，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                progressDialog.dismiss();
            } else if (html.contains("client_id is not valid!")){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("登入流程驗證資料client_id缺漏，請聯繫星河客服人員，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                progressDialog.dismiss();
            } else if(html.contains("\u96ff\u8f3b\u9342\ufffd\ufffd\ufffd\ufffd\u6ee8\u8fc2\ufffd\ufffd\u784b\ufffd\u8763\u6f54\ufffd\u6f24\ufffd\u6eda\ufffd\ufffd!")){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("使用者名稱或密碼不配對!")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                progressDialog.dismiss();
            } else if(html.contains("java.lang.ArrayIndexOutOfBoundsException")){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("職務列表設定錯誤")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                progressDialog.dismiss();
            } else if(html.contains("NullPointerException")){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("帳號異常")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                progressDialog.dismiss();
            }
            });

        }
    }

}
