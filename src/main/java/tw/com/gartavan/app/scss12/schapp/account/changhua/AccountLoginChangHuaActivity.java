/*
 * Runs a login screen where the user picks a parent, student or teacher role, or a teacher OpenID
 * web login, and then finishes sign-in through a web authorization flow shown in an embedded
 * WebView. Account and phone logins ask the server for a secret and build an authorize URL from
 * it. loadLoginPage first loads a session page so that a JSESSIONID cookie exists, and then loads
 * the target URL. A redirect that carries code= becomes a token request, and onSuccess(JSONObject)
 * stores the tokens and opens the role screen. Server replies come back through
 * onSuccess(JSONArray, String, JSONObject) and are dispatched by API name, while fields such as
 * loginType, useAppLogin, isAgency and loadingDialog carry state between the steps.
 */
package tw.com.gartavan.app.scss12.schapp.account.changhua;

import app.util.TextUtil;
import app.util.DateTools;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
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

import app.callback.ApiCallback;
import app.callback.AuthCallback;
import app.callback.OauthRequester;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.api.AnnounceApi;
import app.api.AppProgramApi;
import app.api.AppServiceApi;

import app.data.AnnounceStore;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentAddDeviceActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;

import app.base.NetworkStatusActivity;

public class AccountLoginChangHuaActivity extends NetworkStatusActivity implements ActionListener, AuthCallback, ApiCallback {
    /**
     * The app-wide session singleton. It supplies the server base URLs, client id and secret, and
     * device id to every request, and it receives the login account and the tokens.
     */
    private SchoolApp appSession;
    // requestCode
    private final Integer policyRequestCode = 103;
    /**
     * The simple class name, taken as the text after the last dot. For
     * a.b.AccountLoginChangHuaActivity this gives "AccountLoginChangHuaActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Counts every finished page load for the life of the activity and is never reset here. It
     * caps how many times a verify/cardbirth page is reloaded.
     */
    private int loadCount = 0;
    /**
     * These school fields are filled only when the launch intent has fromServer set. Otherwise
     * they stay empty, and empty values are what the parent registration screen then receives.
     */
    private JSONObject schoolObject = new JSONObject();
    private String schoolNo = "";
    private String schoolLocation = "";
    private String schoolName = "";
    /**
     * Set to "sch", "par" or "std" by the role buttons. It decides which fields are validated and
     * sent as credentials, and it is passed on to the role screen after login.
     */
    private String loginType = "sch";
    /**
     * Written by the background request in onCreate as "JSESSIONID=value". onPageFinished sets it
     * as a cookie when the WebView's own cookies lack a JSESSIONID.
     */
    String jsessionId = "";
    /**
     * The cookie string the WebView's CookieManager holds for the most recently finished URL.
     */
    String cookies;
    /**
     * True after the OpenID button is tapped, and reset to false by validateAndLogin. While it is
     * true, a code= redirect is acted on only if it points at app_loginop.jsp, and loadLoginPage
     * skips the session page.
     */
    private boolean useAppLogin = false;
    /**
     * Replaced by each flow that starts a request. Page events, onError, onFailure and the success
     * callbacks dismiss whichever instance is current.
     */
    private AutoDismissProgressDialog loadingDialog;

    /**
     * Holds "0", "1" or "2" from the agency_device reply, and is null until a reply with is_alle
     * arrives. actionButton, which sits in the panel that reply reveals, branches on it.
     */
    private String registStatus;
    /**
     * Set when the agency login is started from actionButton. It makes loadLoginPage load the
     * target URL directly, and it makes onSuccess(JSONObject) record an agency flag and a
     * timestamp.
     */
    private boolean isAgency = false;

    // bind views
    private LinearLayout directLoginLayout;
    private LinearLayout loginButton;
    private AlleTextView registerButton, remindText;
    private LinearLayout inputLayout, roleLayout;
    private LinearLayout parRoleButton, teaRoleButton, stdRoleButton, teaOpenIdButton, forgetPasswordButton;
    private RelativeLayout teaLayout, parLayout;
    private ScrollView scrollView;
    private LinearLayout webContainer;
    private AlleTextView statusText, deviceText, actionButton;

    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText phoneEdit;
    /**
     * Read from the launch extras. It decides whether the schObj extra is parsed into the school
     * fields.
     */
    private boolean fromServer;
    private WebView webView;
    private ImageView logoImage;
    private ImageView showPasswordButton, showUserButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login_changhua);
        SchoolApp.getInstance().registerActivity(this);
        appSession = SchoolApp.getInstance();

        // The order matters here. initRoleByPackage uses performClick, which only works once
        // bindListeners has attached the role handlers, and both need the views that bindViews
        // finds first.
        bindViews();
        bindListeners();
        initRoleByPackage();
        fetchAnnouncements();
        addServerSwitchItems();
        // Fetch a JSESSIONID cookie ahead of time in case the WebView gets none
        new Thread(new Runnable() {
            @Override
            public void run() {
                // execute() is a blocking network call. Android does not allow network calls on
                // the main thread, which is why this request runs on its own thread.
                OkHttpClient httpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(appSession.getTargetUrlBase().concat("/session.jsp")).build();
                try {
                    // Every Set-Cookie header is scanned. If several carry JSESSIONID, the last
                    // one scanned wins.
                    for (String header : httpClient.newCall(request).execute().headers("Set-Cookie")) {
                        AppLog.log(logTag, "headers received");
                        if (header.contains("JSESSIONID")) {
                            // Keeps the name=value pair up to the first semicolon. For example,
                            // "JSESSIONID=ab12; Path=/" becomes "JSESSIONID=ab12".
                            jsessionId = header.substring(header.indexOf("JSESSIONID"), header.indexOf(";"));
                            AppLog.log(logTag, "jsessionid received");
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void bindViews() {
        directLoginLayout = findViewById(R.id.directLoginLayout);
        statusText = findViewById(R.id.statusText);
        deviceText = findViewById(R.id.deviceText);
        actionButton = findViewById(R.id.actionBtn);
        scrollView = findViewById(R.id.scrollView);
        webContainer = findViewById(R.id.layout);
        logoImage = findViewById(R.id.logo);
        roleLayout = findViewById(R.id.roleLayout);
        parRoleButton = findViewById(R.id.role_par_layout);
        teaOpenIdButton = findViewById(R.id.role_tea_open_id_layout);
        teaRoleButton = findViewById(R.id.role_tea_layout);
        stdRoleButton = findViewById(R.id.role_std_layout);
        inputLayout = findViewById(R.id.inputLayout);
        teaLayout = findViewById(R.id.teaLayout);
        accountEdit = findViewById(R.id.accountedit);
        passwordEdit = findViewById(R.id.passedit);
        forgetPasswordButton = findViewById(R.id.forgetBtn);
        parLayout = findViewById(R.id.parLayout);
        phoneEdit = findViewById(R.id.phoneEdit);
        loginButton = findViewById(R.id.loginbtn);
        registerButton = findViewById(R.id.registbtn);
        webView = findViewById(R.id.loginView);
        remindText = findViewById(R.id.tv_remind);
        showPasswordButton = findViewById(R.id.btn_show_pw);
        showUserButton = findViewById(R.id.btn_show_user);

        // Underlines the whole register label so it reads as a link.
        SpannableString spanString = new SpannableString("註冊帳號");
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        registerButton.setText(spanString);
        AlleTextView teaRoleLinkButton = findViewById(R.id.tv_role_tea);
        teaRoleLinkButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initRoleByPackage() {
        Bundle extras = getIntent().getExtras();
        // fromServer defaults to false. In that case the school fields keep their empty initial
        // values.
        fromServer = extras.getBoolean("fromServer", false);
        if (fromServer) {
            // With no schObj extra, an empty object is parsed. The first getString then throws
            // JSONException, which is caught, so the school fields stay empty.
            String schObj = extras.containsKey("schObj")?extras.getString("schObj"):new JSONObject().toString();
            try {
                schoolObject = new JSONObject(schObj);
                String city = schoolObject.getString("city");
                String country = schoolObject.getString("country");
                schoolName = schoolObject.getString("name");
                // The location is the country followed by the city with no separator. It is later
                // prefixed to the school name when parent registration is opened.
                schoolLocation = String.format("%s%s", country, city);
                schoolNo = schoolObject.getString("schno");
                AppLog.log(logTag, "schno = "+schoolNo);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        // The package name picks the first screen. One package goes straight to the parent form.
        // Two packages show the role chooser without the student role, and one of those also shows
        // the OpenID teacher button. Any other package goes straight to the teacher form.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
            parRoleButton.performClick();
        } else if (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp")) {
            roleLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            stdRoleButton.setVisibility(View.GONE);
        } else if (getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
            roleLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            stdRoleButton.setVisibility(View.GONE);
            teaOpenIdButton.setVisibility(View.VISIBLE);
        } else {
            teaRoleButton.performClick();
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard only when some view has focus, because its window token is
        // needed.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void bindListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndLogin();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterCheckDialogInner();
            }
        });
        // Pressing the keyboard's Done action on the password field does the same as tapping
        // login. Returning false leaves the editor's default handling in place.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                }
                return false;
            }
        });
        // The same Done-to-login shortcut as above, for the parent phone field.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                }
                return false;
            }
        });
        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The base URL is concatenated with the path directly, so the path relies on the
                // base ending with a slash. The page opens in an external browser.
                String forgetUrl = appSession.getTargetUrlBase().concat("web-sso/rest/Redirect/retrive/password/page");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgetUrl));
                startActivity(intent);
            }
        });

        // Switches to the parent form: phone entry is shown, and the account/password block and
        // the teacher reminder are hidden.
        parRoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.GONE);
                remindText.setVisibility(View.GONE);
                parLayout.setVisibility(View.VISIBLE);
                // Decides if the register link appears. Under the changhuaschapp package it is
                // always shown. Under any package other than the two named here it is always
                // hidden. Under the two named packages it is shown unless the school is unknown,
                // the session is uninitialized and the unread count is not "1", in which case it
                // is hidden.
                if((!appSession.getSchoolMap().containsKey(schoolNo) && !appSession.initialized
                        && !appSession.getUnreadCount().equals("1"))
                        || (!getPackageName().equals("tw.com.gartavan.app.scss12.schapp")
                        && !getPackageName().equals("tw.com.gartavan.app.scss12.kidapp"))) {
                    if(getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                        registerButton.setVisibility(View.VISIBLE);
                    } else {
                        registerButton.setVisibility(View.GONE);
                    }
                } else {
                    registerButton.setVisibility(View.VISIBLE);
                }
                // The login type is set before RoleUtils.applyLoginType receives it. Later
                // validation and credential building read the same field.
                loginType = "par";
                RoleUtils.applyLoginType(AccountLoginChangHuaActivity.this, loginType);
            }
        });

        // Switches to the student form, which reuses the teacher account/password block and hides
        // registration.
        stdRoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.VISIBLE);
                remindText.setVisibility(View.GONE);
                parLayout.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
                loginType = "std";
                RoleUtils.applyLoginType(AccountLoginChangHuaActivity.this, loginType);
            }
        });

        // Switches to the teacher form and shows a reminder line whose end links to the policy
        // screen.
        teaRoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.VISIBLE);
                remindText.setVisibility(View.VISIBLE);
                parLayout.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);

                SpannableString remindSpan = new SpannableString("- 本入口提供彰化縣無OPEN ID教職人員登入使用 -\n若登入即代表同意隱私權政策");
                // Indices 37 to 41 are the last five characters of the reminder text, the policy
                // phrase. The underline, the bold style and the click handler all cover that same
                // range.
                remindSpan.setSpan(new UnderlineSpan(), 37, 42, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                remindSpan.setSpan(new StyleSpan(Typeface.BOLD), 37, 42, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                remindSpan.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(AccountLoginChangHuaActivity.this, AccountPolicyChangHuaActivity.class);
                        // fromSchLogin tells the policy screen it was opened from the teacher
                        // login and not from registration. It is started without a result, so
                        // onActivityResult is not involved.
                        intent.putExtra("fromSchLogin", true);
                        startActivity(intent);
                    }
                }, 37, 42, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan. The
                // white highlight and link colours keep the text looking plain when it is tapped.
                remindText.setMovementMethod(LinkMovementMethod.getInstance());
                remindText.setHighlightColor(Color.WHITE);
                remindText.setText(remindSpan);
                remindText.setLinkTextColor(Color.WHITE);

                loginType = "sch";
                RoleUtils.applyLoginType(AccountLoginChangHuaActivity.this, loginType);
            }
        });

        teaOpenIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the OpenID login request. A JSON object with the device id, OS and type
                // "login2" is Base64-encoded with the URL-safe alphabet and passed as the args
                // query parameter to app_loginop.jsp.
                loadingDialog = new AutoDismissProgressDialog(AccountLoginChangHuaActivity.this, 300);
                loadingDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
                loadingDialog.setMessage(getString(R.string.loading_login));

                JSONObject object = new JSONObject();
                try {
                    object.put("device_id", SchoolApp.getInstance().getDeviceId());
                    object.put("device_os", "android");
                    object.put("type", "login2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AppLog.log(logTag, "object = " + object);
                String base64Str = new String(android.util.Base64.encode(object.toString().getBytes(), android.util.Base64.URL_SAFE));
                AppLog.log(logTag, "base64Str = " + base64Str);

                String url = String.format("%sweb-auth/app_loginop.jsp?args=%s", SchoolApp.getInstance().getTargetUrlBase(), base64Str);
                AppLog.log(logTag, "url = "+url);
                // useAppLogin is set only after loadLoginPage returns. On the first tap the
                // WebView therefore starts at the session page, whose finish then loads this URL.
                // Once the flag is true, later taps load the URL directly, and code= redirects are
                // acted on only for app_loginop.jsp.
                loadLoginPage(url);
                webView.setVisibility(View.VISIBLE);
                useAppLogin = true;
            }
        });

        logoImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                requestAgencyDevice();
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // registStatus is filled by the agency_device reply that also makes this button
                // visible. "0" asks for a name and registers the device, "1" starts the agency web
                // login, and "2" asks for the status again.
                if(registStatus.equals("0")) {
                    View dialogView = LayoutInflater.from(AccountLoginChangHuaActivity.this).inflate(R.layout.dialog_edit, null);
                    final EditText editText = dialogView.findViewById(R.id.editText);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountLoginChangHuaActivity.this);
                    builder.setTitle("請輸入你的姓名");
                    builder.setView(dialogView);
                    builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
                        // Sends the entered name with the device details. When the registration
                        // reply arrives, onSuccess requests the status again, so the panel
                        // updates.
                        requestAgencyDeviceRegist(editText.getText().toString());
                        dialog.dismiss();
                    });
                    builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                else if(registStatus.equals("1")) {

                    // The agency login swaps the native container for the WebView and sets
                    // isAgency before loading. That flag makes loadLoginPage skip the session
                    // page.
                    webView.setVisibility(View.VISIBLE);
                    webContainer.setVisibility(View.GONE);
                    isAgency = true;

                    loadingDialog = new AutoDismissProgressDialog(AccountLoginChangHuaActivity.this, 300);
                    String agencyRegistUrl = String.format("%sweb-auth/app_agency.jsp?device_os=%s&device_id=%s&client_id=%s",
                            SchoolApp.getInstance().getTargetUrlBase(),
                            "android",
                            SchoolApp.getInstance().getDeviceId(),
                            SchoolApp.getInstance().getClientId()
                    );

                    loadLoginPage(agencyRegistUrl);

                }
                else if(registStatus.equals("2")) {
                    requestAgencyDevice();
                }
            }
        });

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alternates between two input types and swaps the icon to match. Any type other
                // than the hidden password type is treated as the shown state and switches to it.
                if(passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passwordEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPasswordButton.setImageResource(R.drawable.icon_showed_pw);
                }else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordButton.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

        showUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the password toggle for the account field, so the account can also be
                // masked and revealed.
                if(accountEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    accountEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showUserButton.setImageResource(R.drawable.icon_showed_pw);
                }else {
                    accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showUserButton.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

    }

    public void loadLoginPage(String targetUrl) {
        // Each call enables JavaScript and storage, registers a new bridge and installs a new
        // WebViewClient, so the client always captures the targetUrl of the latest call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // "HTMLOUT" is the name the injected script in onPageFinished calls as
        // window.HTMLOUT.showHTML.
        webView.addJavascriptInterface(new HtmlBridge(this),"HTMLOUT");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                Toast.makeText(AccountLoginChangHuaActivity.this, getString(R.string.login_connect_to) + appSession.getTargetUrlBase() + getString(R.string.login_check_server), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The cookies are read per finished URL. On the session page they show whether the
                // server has set a JSESSIONID in the WebView.
                cookies = CookieManager.getInstance().getCookie(url);
                AppLog.log(logTag, "cookies present = " + (cookies != null));
                AppLog.log(logTag, "count = " + loadCount);
                AppLog.log(logTag, "開啟網頁畫面成功" + url);
                // The count goes up before the URL checks. The cardbirth check below therefore
                // sees 1 after the first page, 2 after the second, and so on.
                loadCount++;
                // The session page is only a step before the real target. If the WebView already
                // has a JSESSIONID, targetUrl is loaded. Otherwise the cookie fetched in onCreate
                // is set for the base URL first. If neither exists, login stops with a session
                // error dialog.
                if (url.contains("session.jsp")) {
                    if (cookies != null && cookies.contains("JSESSIONID")) {
                        webView.loadUrl(targetUrl);
                    } else if (jsessionId.length() > 0) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        cookieManager.setCookie(appSession.getTargetUrlBase(), jsessionId);
                        webView.loadUrl(targetUrl);
                    } else {
                        loadingDialog.dismiss();
                        new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                                .setMessage("SESSION 異常，登入失敗")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }

                // On the authorization page and the normal login page, the web form takes over the
                // screen and the loading dialog is closed so the user can interact with it.
                if(url.contains("oauth_auth/appauth.jsp")) {
                    webView.setVisibility(View.VISIBLE);
                    webContainer.setVisibility(View.GONE);
                    loadingDialog.dismiss();
                }

                if(url.contains("web-auth/auth/login/NormalLogin")) {
                    webView.setVisibility(View.VISIBLE);
                    webContainer.setVisibility(View.GONE);
                    loadingDialog.dismiss();
                }

                // A verify/cardbirth page is reloaded only while the total load count is below 3.
                // This guards against an endless reload loop, because each reload finishes and
                // counts again.
                if(loadCount < 3 && url.contains("verify/cardbirth")) {
                    AppLog.log(logTag, "verify/cardbirth");
                    webView.loadUrl(url);
                }

                // Hand the page HTML to HtmlBridge so known error messages can be shown
                if(url.contains("web-auth/auth/login/UserAuth") || url.contains("oauth_auth/service/oauth2/authorize")) {
                    webView.loadUrl("javascript:window.HTMLOUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            // Any load error only shows a toast naming the server base URL. The loading dialog is
            // left to its own timeout.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(AccountLoginChangHuaActivity.this, getString(R.string.login_connect_to) + appSession.getTargetUrlBase() + getString(R.string.login_check_server), Toast.LENGTH_LONG).show();
            }

            // Certificate errors are never accepted. The load is cancelled, the dialog closed and
            // an alert shown.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AppLog.log(logTag, error.toString());
                handler.cancel();
                loadingDialog.dismiss();
                new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                        .setMessage("憑證錯誤，無法繼續連線")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                AppLog.log(logTag, "網頁URL變更" + url);
                // Takes the text after "code=" up to the next "&". For example,
                // ".../cb?code=abc123&state=x" gives "abc123", and an empty code is ignored.
                if (url.contains("code=")) {
                    String code = url.substring(url.indexOf("code=")).substring(5).split("&")[0];
                    AppLog.log(logTag, "取得code值");
                    if (!"".equals(code)) {
                        // In OpenID mode only the app_loginop.jsp redirect is exchanged, after the
                        // WebView is hidden. Other code= URLs in that mode return straight away
                        // and are not exchanged.
                        if(useAppLogin) {
                            if(url.contains("app_loginop.jsp")) {
                                webView.setVisibility(View.GONE);
                            } else {
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                        requestAppLogin(code);
                    }
                }

                // An error redirect carries its text in msg. That text is URL-decoded, then
                // decoded as URL-safe Base64 into UTF-8, and shown both as a toast and in a
                // dialog.
                if (url.contains("code=error")) {
                    if (url.contains("msg")) {
                        // Everything after "msg=" up to the end of the URL is taken, including any
                        // later parameters. For example, "...code=error&msg=X" gives "X".
                        String msg = url.substring(url.indexOf("msg=")).substring(4);
                        try {
                            msg = URLDecoder.decode(msg, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        AppLog.log(logTag, "錯誤訊息:" + msg);

                        AppLog.log(logTag, msg);
                        byte[] decoded = Base64.decode(msg, Base64.URL_SAFE);
                        String result = new String(decoded, StandardCharsets.UTF_8);
                        AppLog.log(logTag, "text = "+result);
                        Toast.makeText(AccountLoginChangHuaActivity.this, result, Toast.LENGTH_SHORT).show();

                        // When the decoded text contains the custom-account message, the user is
                        // offered a link to the server's base URL in a browser. Any other text is
                        // shown as is.
                        if (result.contains(getString(R.string.login_set_custom_account))) {
                            new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                                    .setMessage(R.string.login_go_to_login)
                                    .setPositiveButton(R.string.confirm,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(appSession.getTargetUrlBase()));
                                                    startActivity(intent);
                                                }
                                            }).setNeutralButton("取消", null).show();
                        } else {
                            new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                                    .setMessage(result)
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        }
                        loadingDialog.dismiss();
                    } else if (url.contains("error_description")) {
                        Toast.makeText(AccountLoginChangHuaActivity.this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                }
                // Every path ends in the default handling, so the WebView keeps loading the URL
                // itself, including code= URLs that have just been exchanged.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Password logins go through the session page first, so the cookie check in onPageFinished
        // runs before the authorize URL. OpenID and agency logins skip it.
        String sessionUrl = appSession.getTargetUrlBase().concat("session.jsp");
        if(useAppLogin || isAgency) {
            webView.loadUrl(targetUrl);
        } else {
            webView.loadUrl(sessionUrl);
        }
    }

    private void switchServer(JSONObject selectedItem, View view) {
        // Points the session at the chosen server. Blank fixed or alle base URLs fall back to
        // targetURLBase, and the client id and secret are replaced as well.
        Toast.makeText(this, "已切換" + selectedItem.optString("name"), Toast.LENGTH_LONG).show();
        appSession.setTargetUrlBase(selectedItem.optString("targetURLBase"));
        appSession.setFixedTargetUrlBase(StringUtil.isBlank(selectedItem.optString("fixedTargetURLBase")) ? selectedItem.optString("targetURLBase") : selectedItem.optString("fixedTargetURLBase"));
        appSession.setAlleUrlBase(StringUtil.isBlank(selectedItem.optString("AlleTargetURLBase")) ? selectedItem.optString("targetURLBase") : selectedItem.optString("AlleTargetURLBase"));
        appSession.setClientId(selectedItem.optString("clientID"));
        appSession.setClientSecret(selectedItem.optString("clientSecret"));
    }


    private void startLogin() {
        // Shows the login dialog and records the account before the secret request. Parents use
        // the phone number as their account and everyone else uses the account field.
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
        loadingDialog.setMessage(getString(R.string.loading_login));
        loadingDialog.show();
        if(loginType.equals("par")) {
            appSession.setLoginAccount(phoneEdit.getText().toString());
        } else {
            appSession.setLoginAccount(accountEdit.getText().toString());
        }
        loginWithPassword();
    }

    private void validateAndLogin() {
        // Tapping login always leaves OpenID mode, so the code= handling goes back to exchanging
        // any redirect.
        useAppLogin = false;
        // Parents need a phone number of exactly ten digits starting with 09 before the
        // registration check runs. A nine-digit number or one starting with 08 is rejected.
        if(loginType.equals("par")) {
            if (phoneEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                        .setMessage("請輸入手機號碼")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }  else if(TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
                new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.error)
                        .setMessage(R.string.account_register_input_correct_cellphone)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                hideKeyboard();
                requestPhoneVerify();
            }
        } else {
            if (accountEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                        .setMessage(R.string.login_input_account)
                        .setPositiveButton(R.string.confirm,
                                null).show();
            } else if(!matchesPattern("[0-9a-zA-Z_]{1,15}$", accountEdit)) {
                new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                        .setMessage("請輸入正確的帳號")
                        .setNeutralButton("確定", null).show();
            } else if (passwordEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.notice)
                        .setMessage(R.string.login_input_password)
                        .setPositiveButton(R.string.confirm,
                                null).show();
            }  else {
                hideKeyboard();
                startLogin();
            }
        }
    }

    private boolean matchesPattern(String pattern, EditText editText) {
        // Pattern.matches requires the entire text to match, not just a part of it.
        return Pattern.matches(pattern, editText.getText().toString());
    }

    private void addServerSwitchItems() {
        // An empty menu config adds nothing. Otherwise each entry becomes one tappable label in
        // the direct-login panel.
        JSONArray allMenu = appSession.getMenuConfig();
        if (allMenu.length() < 1)
            return;
        for (int i = 0; i < allMenu.length(); i++) {
            JSONObject json = allMenu.optJSONObject(i);
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 8, 0, 0);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(getResources().getColor(R.color.md_blue_500));
            textView.setTextSize(16F);
            textView.setText("切換"+json.optString("name"));
            // Each lambda captures its own entry, so tapping a label switches to that entry's
            // server.
            textView.setOnClickListener(view -> switchServer(json, view));
            directLoginLayout.addView(textView);
        }
    }

    private void showRegisterCheckDialogInner() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_check_reg, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);
        final AlleTextView cancelButton = dialogView.findViewById(R.id.cancelBtn);
        final AlleTextView confirmButton = dialogView.findViewById(R.id.confirmBtn);
        final AlleTextView backButton = dialogView.findViewById(R.id.backBtn);
        final AlleTextView messageLabel = dialogView.findViewById(R.id.message);

        // The dialog's confirm button opens the policy screen for a result. Accepting the policy
        // then leads to parent registration through onActivityResult.
        messageLabel.setText("若您同時是學校老師及學生家長，請使用教師帳號登入APP，在設定頁面新增您的孩子。");
        backButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AccountLoginChangHuaActivity.this, AccountPolicyChangHuaActivity.class);
                startActivityForResult(i, policyRequestCode);
                dialog.dismiss();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market: link first. If no activity can handle it, the web
                // store page opens instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp"));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp"));
                    startActivity(intent);

                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Asks the server about this device by id. The reply arrives as "agency_device". Any exception
     * while building or sending the request is only printed.
     */
    private void requestAgencyDevice() {
        try {
            JSONObject object = new JSONObject();
            object.put("deviceid", appSession.getDeviceId());
            AppProgramApi api = new AppProgramApi(this);
            api.fetchAgencyDevice("agency_device", appSession.getBaseUrl(), object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this device for agency use with its model, OS version and the entered applicant
     * name. The reply, "agency_device_regist", triggers a new status query.
     */
    private void requestAgencyDeviceRegist(String applyUser) {
        try {
            JSONObject object = new JSONObject();
            object.put("method", "regist");
            object.put("deviceid", appSession.getDeviceId());
            object.put("ostype", "0");
            object.put("typeno", appSession.getDeviceModel());
            object.put("osver", appSession.getOsVersion());
            object.put("apply_user", applyUser);
            AppProgramApi api = new AppProgramApi(this);
            api.fetchAgencyDevice("agency_device_regist", appSession.getBaseUrl(), object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parents send the phone as username and the session's device id as password; the password
     * field is not read for them. Others send the trimmed account and password. The reply arrives
     * as "getSecret".
     */
    private void loginWithPassword() {
        AppServiceApi appServiceApi = new AppServiceApi(this);
        Map<String, String> postParams = new HashMap<>();

        if(loginType.equals("par")) {
            postParams.put("username", phoneEdit.getText().toString().trim());
            postParams.put("password", appSession.getDeviceId());
        } else {
            postParams.put("username", accountEdit.getText().toString().trim());
            postParams.put("password", passwordEdit.getText().toString().trim());
        }
        appServiceApi.getSecret(appSession.getTargetUrlBase(), postParams);
    }

    private void fetchAnnouncements() {
        // Requests announcements for this app and version. The getServerAnnounce branch of
        // onSuccess filters the reply and shows any announcements that remain.
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", "allann");
            payload.put("ostype", "1");
            payload.put("appid", SchoolApp.getInstance().getAppId());
            payload.put("country_id", "07");
            payload.put("version_name", SchoolApp.getInstance().getVersionName());
            payload.put("version_id", getString(R.string.maintain_version_id));
            new AnnounceApi(this).fetchServerAnnounce(appSession.getScssBaseUrl(), payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Exchanges the authorization code for tokens. The code is sent both as code and as
     * timeout_token, together with the client credentials and both base URLs.
     */
    private void requestAppLogin(String code) {
        try {
            JSONObject object = new JSONObject();
            object.put("ip", appSession.getTargetUrlBase());
            object.put("fixedip", appSession.getFixedTargetUrlBase());
            object.put("callback", appSession.getCodeProcessPath());
            object.put("client_id", appSession.getClientId());
            object.put("client_secret", appSession.getClientSecret());
            object.put("code", code);
            object.put("timeout_token", code);
            object.put("device_id", appSession.getDeviceId());
            OauthRequester requester = new OauthRequester(this);
            requester.requestAccessTokenByTimeout(object);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }


    private void requestPhoneVerify() {
        // Repeats the empty and format checks that validateAndLogin already makes, so the method
        // can be called on its own.
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        if(TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            // This dialog cannot be cancelled, so it stays up until handleAppRegisterResult
            // dismisses it.
            loadingDialog = new AutoDismissProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            JSONObject object = new JSONObject();
            try {
                object.put("phone", phoneEdit.getText().toString());
                object.put("deviceid", appSession.getDeviceId());
                object.put("app_type", "sch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The reply arrives as "selectAppRegister" and is handled by handleAppRegisterResult.
            new AppServiceApi(this).selectAppRegister(
                    appSession.getTargetUrlBase(),
                    object
            );
        }
    }
    private void handleAppRegisterResult(JSONArray para, JSONObject obj) throws JSONException {
        // The "ldapstatus" field picks the next step. If it is missing, it is treated as 3, not
        // registered. A value of 2 means the device is not bound and offers the bind screen with
        // the phone number. Any other value continues to startLogin, where the device id serves as
        // the password.
        loadingDialog.dismiss();
        int ldapstatus;
        if(obj.has("ldapstatus")) {
            ldapstatus = obj.getInt("ldapstatus");
        } else {
            ldapstatus = 3;
        }
        if (ldapstatus == 3) {
            String message = String.format("%s尚未註冊帳號", phoneEdit.getText().toString());
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else if (ldapstatus == 2) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_normal, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setView(dialogView);
            final AlleTextView titleLabel = dialogView.findViewById(com.youth.banner.R.id.title);
            final AlleTextView messageLabel = dialogView.findViewById(R.id.message);
            final AlleTextView cancelButton = dialogView.findViewById(R.id.cancelBtn);
            final AlleTextView confirmButton = dialogView.findViewById(R.id.confirmBtn);
            titleLabel.setText("是否前往綁定");
            messageLabel.setText("本裝置尚未綁定，若要綁定裝置需進行手機簡訊驗證，請確保您輸入的手機號碼，能夠順利接收簡訊。");
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(AccountLoginChangHuaActivity.this, AccountParentAddDeviceActivity.class);
                    i.putExtra("phone", phoneEdit.getText().toString());
                    startActivity(i);
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            startLogin();
        }
    }

    @Override
    public void onCancel() {
        if(directLoginLayout.getVisibility()==View.VISIBLE) {
            scrollView.setVisibility(View.VISIBLE);
            directLoginLayout.setVisibility(View.GONE);
        } else if(webView.getVisibility()==View.VISIBLE) {
            webView.setVisibility(View.GONE);
            webContainer.setVisibility(View.VISIBLE);
        } else if(inputLayout.getVisibility()==View.VISIBLE && (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp") || getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp"))) {
            inputLayout.setVisibility(View.GONE);
            roleLayout.setVisibility(View.VISIBLE);
            remindText.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Builds the authorize URL from the first array element's "secret" and loads it. The format
     * takes, in order, base URL, fixed base URL, code path, client id, device id and secret. With an
     * empty array or no "secret", nothing is loaded and the loading dialog stays until it times
     * out.
     */
    public void handleSecret(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() > 0) {
            JSONObject secretObject = jsonArray.getJSONObject(0);
            if (secretObject.has("secret")) {
                String url = String.format(appSession.getAuthorizeUrlFormat(),
                        appSession.getTargetUrlBase(),
                        appSession.getFixedTargetUrlBase(),
                        appSession.getCodeProcessPath(),
                        appSession.getClientId(),
                        appSession.getDeviceId(),
                        secretObject.getString("secret")
                );
                AppLog.log(logTag, "loginUrl ready");
                loadLoginPage(url);

            }
        }
    }

    @Override
    public void onError(String error) {
        AppLog.log(logTag, error);
        loadingDialog.dismiss();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onSuccess(JSONObject body) {
        AppLog.log(logTag, "keys = " + body.names());
        // isNull is true for both a missing key and a JSON null. Either token missing stops login
        // before anything is stored.
        if(body.isNull("access_token")) {
            onError("回傳參數 para.access_token 不存在，登入失敗");
            return;
        }

        if(body.isNull("preauth_token")) {
            onError("回傳參數 preauth.preauth_token 不存在，登入失敗");
            return;
        }
        appSession.setAccessToken(body.optString("access_token"));
        appSession.setPreauthToken(body.optString("preauth_token"));

        AppLog.log(logTag, "===== 登入成功! =====");

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        intent.putExtras(extras);

        // For agency logins, is_agency and the login time are written to the default shared
        // preferences with apply, which saves them in the background.
        if(isAgency) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("is_agency", true);

            String currentTime = DateTools.currentTimestamp(12);
            editor.putString("agency_time", currentTime);

            editor.apply();
        }

        loadingDialog.dismiss();
        // Opens the role screen with the school name, a fromLogin flag and the login type. This
        // activity is not finished, so back can return to it.
        Intent intentRoleSwitch = new Intent(this, AccountRoleActivity.class);
        intentRoleSwitch.putExtras(extras);
        intentRoleSwitch.putExtra("sname", schoolName);
        intentRoleSwitch.putExtra("fromLogin", true);
        intentRoleSwitch.putExtra("loginType", loginType);
        startActivity(intentRoleSwitch);
    }

    @Override
    public void onFailure(JSONObject object, String apiName) {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + object);
        try {
            loadingDialog.dismiss();

            String errorMsg;
            // Without a message field, a generic unknown-error string is used instead.
            if(object.has("message")) {
                errorMsg = object.getString("message");
            } else {
                errorMsg = getString(R.string.unkoown_error);
            }
            // Drops everything up to and including the first colon. "401:Invalid user" becomes
            // "Invalid user", and text with no colon is kept whole because indexOf gives -1 and
            // the start becomes 0.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);

            new AlertDialog.Builder(AccountLoginChangHuaActivity.this).setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Code 101, returned by parent registration, fills the
        // phone field. Code 102 may switch the server and fill the phone, then logs in again. The
        // policy code opens registration.
        if(resultCode==RESULT_OK) {
            if(requestCode==101) {
                if(data!=null) {
                    String account = data.getStringExtra("account");
                    if(account!=null) {
                        phoneEdit.setText(account);
                    }
                }
            } else if(requestCode==102) {
                if(data!=null) {
                    String phone = data.getStringExtra("phone");
                    String serverUrl = data.getStringExtra("server_url");
                    if(serverUrl!=null) {
                        appSession.setTargetUrlBase(serverUrl);
                    }
                    if(phone!=null) {
                        phoneEdit.setText(phone);
                    }
                    // The login is restarted only when data is present, using the phone and server
                    // just applied.
                    loginButton.performClick();
                }
            } else if(requestCode==policyRequestCode) {
                Intent i = new Intent(this, AccountParentRegisterChanghuaActivity.class);
                i.putExtra("schno", schoolNo);
                i.putExtra("schname", String.format("%s%s", schoolLocation, schoolName));
                // Registration is started for a result under code 101, so the account it returns
                // lands in the phone field.
                startActivityForResult(i, 101);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the first event of a held back key goes through onCancel and is consumed. Repeat
        // events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject object) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getServerAnnounce":
                // Returns only when both the list and the object are empty. Otherwise the list is
                // filtered even if it is empty.
                if(para.length() < 1 && object.length() < 1) return;
                JSONArray merged = new JSONArray();
                // When the reply is flagged blocked, only items whose own blocked field is true
                // are kept. Otherwise only items whose id is not already in AnnounceStore are
                // kept. FullAnnounceActivity opens only if at least one item remains.
                boolean blocked = object.optBoolean("blocked");
                for (int i = 0; i < para.length(); ++i) {
                    JSONObject item = para.getJSONObject(i);
                    int id = item.optInt("id");
                    if(blocked) {
                        if(item.getBoolean("blocked")) {
                            merged.put(item);
                        }
                    } else if(!AnnounceStore.getInstance(this).exists(id)){
                        merged.put(item);
                    }
                }
                if(merged.length() > 0) {
                    Intent intent = new Intent(this, FullAnnounceActivity.class);
                    intent.putExtra("showData", merged.toString());
                    intent.putExtra("blocked", blocked);
                    startActivity(intent);
                }
                break;

            case "getSecret":
                handleSecret(para);
                break;

            case "agency_device":
                // The panel appears only when is_alle is true. It hides the form, shows the device
                // id and sets the status and button labels that actionButton's branches rely on.
                if(object.optBoolean("is_alle")) {

                    scrollView.setVisibility(View.GONE);
                    directLoginLayout.setVisibility(View.VISIBLE);
                    registStatus = object.optString("regist_status");
                    deviceText.setText(SchoolApp.getInstance().getDeviceId());

                    if(registStatus.equals("0")) {
                        statusText.setText("尚未註冊");
                        actionButton.setText("開始註冊");
                    }
                    else if(registStatus.equals("1")) {
                        statusText.setText("已註冊，可越位");
                        actionButton.setText("越位登入");
                    }
                    else if(registStatus.equals("2")) {
                        statusText.setText("待審核，通過後請按重新整理");
                        actionButton.setText("重新整理");
                    }
                }
                break;

            case "agency_device_regist":
                // A successful registration is followed by a fresh status query, so the panel
                // shows the new state.
                requestAgencyDevice();
                break;

            case "selectAppRegister":
                handleAppRegisterResult(para, object);
                break;
        }
    }

    /**
     * Receives page HTML from the script injected in onPageFinished and turns known server error
     * texts into dialogs.
     */
    public class HtmlBridge {
        Context context;

        HtmlBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showHTML(String html){
            AppLog.log(logTag, "html = "+html);
            // JavaScript interface methods are called on a WebView thread, not the main thread, so
            // the dialogs are built through runOnUiThread.
            runOnUiThread(() -> {
            // The checks run in order and only the first match shows a dialog and closes the
            // loading dialog. HTML that matches none of them changes nothing.
            if(html.contains("進行第三方驗證流程失敗")) {
                new AlertDialog.Builder(context).setTitle(R.string.notice)
                        .setMessage("進行第三方驗證流程失敗\n未滿13歲的學生，欲使用校務服務，請聯繫資訊組長，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                loadingDialog.dismiss();
            } else if(html.contains("職務未設定")) {
                new AlertDialog.Builder(context).setTitle(R.string.notice)
                        .setMessage("親愛的老師，您好：\n\n新學期尚未設定任何職務，請聯繫貴校系統管理人員進行您的職務設定，以確保您可使用系統，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                loadingDialog.dismiss();
            } else if(html.contains("client_id is not valid!")) {
                new AlertDialog.Builder(context).setTitle(R.string.notice)
                        .setMessage("登入流程驗證資料client_id缺漏，請聯繫晨光客服人員，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                loadingDialog.dismiss();
            } else if(html.contains("\u96ff\u8f3b\u9342\ufffd\ufffd\ufffd\ufffd\u6ee8\u8fc2\ufffd\ufffd\u784b\ufffd\u8763\u6f54\ufffd\u6f24\ufffd\u6eda\ufffd\ufffd!")) {
                new AlertDialog.Builder(context).setTitle(R.string.notice)
                        .setMessage("使用者名稱或密碼不配對!")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                loadingDialog.dismiss();
            } else if(html.contains("java.lang.ArrayIndexOutOfBoundsException")) {
                new AlertDialog.Builder(context).setTitle(R.string.notice)
                        .setMessage("職務列表設定錯誤")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                loadingDialog.dismiss();
            } else if(html.contains("NullPointerException")) {
                new AlertDialog.Builder(context).setTitle(R.string.notice)
                        .setMessage("帳號異常")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                loadingDialog.dismiss();
            }
            });
        }

    }

}
