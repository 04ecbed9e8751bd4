/*
 * Runs the login screen: the user picks a role, enters a phone number or an account, and signs in
 * through a WebView page whose redirect carries an authorization code, which is then traded for
 * tokens. For parents the phone is first checked with selectAppRegister; for the other roles the
 * account and password go straight to getSecret, whose secret fills the authorize URL. The WebView
 * client reads the code from redirects and passes it to OauthRequester, and the token reply opens
 * AccountRoleActivity. API replies come back through one apiName switch, and the fields loginType,
 * urlLogin, isAgency, loadingDialog and jsessionId carry state between these steps.
 */
package tw.com.gartavan.app.scss12.schapp.account.hualien;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.util.TextUtil;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import app.util.DateTools;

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

import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Passes itself as the callback to every API helper and OauthRequester it creates, so all network
 * replies come back into the methods of this activity on the flows started here.
 */
public class AccountLoginHuaLienActivity extends NetworkStatusActivity implements ActionListener, AuthCallback, ApiCallback {

    /**
     * Request code for the privacy policy screen opened from the register check dialog; a
     * RESULT_OK with this code makes onActivityResult open the parent register screen.
     */
    private final Integer policyRequestCode = 103;
    /**
     * Log tag is the class name after the last dot, e.g. "a.b.AccountLoginHuaLienActivity" becomes
     * "AccountLoginHuaLienActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * A new dialog is made for each login attempt. The callbacks that dismiss it expect the step
     * that started the request to have created it first.
     */
    private AutoDismissProgressDialog loadingDialog;
    private WebView webView;

    private SchoolApp session;
    /**
     * Number of finished page loads in the WebView. It grows in onPageFinished and is kept for the
     * life of the activity, so the cardbirth reload only applies to the earliest loads.
     */
    private int count = 0;
    /**
     * True when the starting intent says so; only then is the "schObj" extra parsed into the
     * school fields below.
     */
    private boolean fromServer;
    /**
     * Holds the parsed "schObj" extra; stays an empty object when fromServer is false.
     */
    private JSONObject schoolObj = new JSONObject();
    /**
     * School number taken from schoolObj. It takes part in the register button visibility check
     * and is passed on to the parent register screen.
     */
    private String schno = "";
    /**
     * Country followed by city, e.g. country "A" and city "B" give "AB". It is joined with schName
     * into the "schname" extra for registration.
     */
    private String schAddress = "";
    private String schName = "";
    /**
     * One of "sch", "par" or "std". It picks which field is the username and which checks run, and
     * it is passed to AccountRoleActivity after login.
     */
    private String loginType = "sch";

    private LinearLayout roleLayout, parRoleLayout, teaRoleLayout, stdRoleLayout,
            teaOpenIdLayout, teaLayout, parLayout, youtubeBtn,
            bgLayout, spaceLayout, teaOpenIdBtn;
    private ImageView footerImage, titleImage,
            sloganImage;
    private LinearLayout loginLayout;
    private LinearLayout loginBtn;
    private LinearLayout forgetBtn;
    private AlleTextView registBtn;
    private AlleTextView remindText;
    private ImageView showPwBtn, showUserBtn;
    private EditText passwordEdit, accountEdit;
    private EditText phoneEdit;
    private LinearLayout inputLayout;
    private ScrollView scrollView;
    private ImageView logo;
    private LinearLayout directLoginLayout;
    private AlleTextView statusText;
    private AlleTextView deviceText;
    private AlleTextView actionBtn;
    /**
     * Set only by an "agency_device" reply with is_alle true. The values "0", "1" and "2" choose
     * what actionBtn does.
     */
    private String registStatus;

    /**
     * Cookie fragment such as "JSESSIONID=ABC", written by the background thread in onCreate. It
     * is read on the UI thread as a fallback when session.jsp finishes without a session cookie.
     */
    String jsessionId = "";
    /**
     * Cookie string of the last finished page, read in onPageFinished.
     */
    String cookies;

    /**
     * True once the open-id button starts its flow. loadLoginPage then loads the login URL
     * directly, and only code redirects from app_loginop.jsp are posted. validateAndLogin resets
     * it to false.
     */
    private boolean urlLogin = false;
    /**
     * Set when the agency login starts; a later token success stores the agency flag and time in
     * the default shared preferences.
     */
    private boolean isAgency = false;

    /**
     * With true: white login button with blue text, forget link and slogan, no spacer. With false:
     * blue button with white text, spacer shown, forget link and slogan hidden. Both branches set
     * the same background and title and hide the footer. The staff role click passes true;
     * onCancel passes false.
     */
    private void showLoginMode(boolean parent) {
        if (parent) {
            loginBtn.setBackgroundResource(R.drawable.pub_btn_white_press6);
            ((TextView) loginBtn.getChildAt(0))
                    .setTextColor(Color.parseColor("#2268bb"));
            forgetBtn.setVisibility(View.VISIBLE);
            spaceLayout.setVisibility(View.GONE);
            sloganImage.setVisibility(View.VISIBLE);
            bgLayout.setBackgroundResource(R.drawable.bg_hualien_tea_login);
            titleImage.setImageResource(R.drawable.icon_hualien_title);
            footerImage.setVisibility(View.GONE);
        } else {
            loginBtn.setBackgroundResource(R.drawable.pub_btn_blue_press38);
            ((TextView) loginBtn.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
            forgetBtn.setVisibility(View.GONE);
            spaceLayout.setVisibility(View.VISIBLE);
            sloganImage.setVisibility(View.GONE);
            bgLayout.setBackgroundResource(R.drawable.bg_hualien_tea_login);
            titleImage.setImageResource(R.drawable.icon_hualien_title);
            footerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the selectAppRegister reply. A missing "ldapstatus" counts as 3. Status 3 shows that
     * the phone has no account, 2 offers to bind this device, and any other value goes on to the
     * password login. For example, {"ldapstatus":1} calls loginWithPassword.
     */
    private void handleRegisterResult(JSONArray para, JSONObject extras) throws JSONException {
        // Closes the non-cancelable dialog shown by requestPhoneRegistration before any other
        // dialog or the next loading dialog appears.
        loadingDialog.dismiss();
        int status = extras.has("ldapstatus")
                ? extras.getInt("ldapstatus")
                : 3;

        if (status == 3) {
            // 尚未註冊
            String notice = String.format("%s尚未註冊帳號", phoneEdit.getText().toString());
            new AlertDialog.Builder(AccountLoginHuaLienActivity.this).setTitle(R.string.notice)
                    .setMessage(notice)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else if (status == 2) {
            // 裝置尚未綁定
            LayoutInflater inflater = LayoutInflater.from(AccountLoginHuaLienActivity.this);
            // Custom two-button layout. Only the confirm button starts binding; cancel just closes
            // the dialog.
            View dialogView = inflater.inflate(R.layout.dialog_normal, null);
            final AlertDialog dialog = new AlertDialog.Builder(AccountLoginHuaLienActivity.this).create();
            dialog.setView(dialogView);
            TextView titleTextView = (TextView)dialogView.findViewById(com.youth.banner.R.id.title);
            TextView msgTextView = (TextView)dialogView.findViewById(R.id.message);
            TextView cancelTextView = (TextView)dialogView.findViewById(R.id.cancelBtn);
            TextView confirmTextView = (TextView)dialogView.findViewById(R.id.confirmBtn);
            titleTextView.setText("是否前往綁定");
            msgTextView.setText("本裝置尚未綁定，若要綁定裝置需進行手機簡訊驗證，請確保您輸入的手機號碼，能夠順利接收簡訊。");
            confirmTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //建立啟動另一個Activity的Intent物件
                    Intent intent = new Intent();
                    // The register screen gets the phone and addDevice=true. Its result under code
                    // 102 refills the phone, may switch the server, and presses login again.
                    intent.setClass(AccountLoginHuaLienActivity.this,
                            AccountParentRegisterHuaLienActivity.class);
                    intent.putExtra("phone", phoneEdit.getText().toString());
                    intent.putExtra("addDevice", true);
                    startActivityForResult(intent, 102);// 啟動Activity
                    dialog.dismiss();
                }
            });
            cancelTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            loginWithPassword();
        }
    }

    /**
     * Builds the token request from the session's server and client settings and the device id.
     * The same code goes into both "code" and "timeout_token". The reply comes back through
     * onSuccess(JSONObject) or onError.
     */
    private void postAuthCode(String code) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ip", session.getTargetUrlBase());
            jsonObj.put("fixedip", session.getFixedTargetUrlBase());
            jsonObj.put("callback", session.getCodeProcessPath());
            jsonObj.put("client_id", session.getClientId());
            jsonObj.put("client_secret", session.getClientSecret());
            jsonObj.put("code", code);
            jsonObj.put("timeout_token", code);
            jsonObj.put("device_id", session.getDeviceId());
            new OauthRequester(this).requestAccessTokenByTimeout(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setListeners, because the role choices below call performClick, which runs
     * those listeners. A missing "schObj" parses as "{}", so getString("city") throws and the
     * school fields keep their defaults. If only "schno" is missing, schName and schAddress are
     * already set when the exception is caught.
     */
    private void handleIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        fromServer = bundle.getBoolean("fromServer", false);
        if (fromServer) {
            String schObjStr = bundle.containsKey("schObj")
                    ? bundle.getString("schObj") : new JSONObject().toString();
            try {
                schoolObj = new JSONObject(schObjStr);
                String city = schoolObj.getString("city");
                String country = schoolObj.getString("country");
                schName = schoolObj.getString("name");
                schAddress = String.format("%s%s", country, city);
                schno = schoolObj.getString("schno");
                AppLog.debug(tag, "schno = " + schno);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The package name decides the first screen. One package opens the parent form at once,
        // two show the role picker with the student role hidden (the second also hides open-id and
        // shows staff), and any other package opens the staff form.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
            parRoleLayout.performClick();
        } else if (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp")) {
            roleLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            stdRoleLayout.setVisibility(View.GONE);
        } else if (getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {
            roleLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            stdRoleLayout.setVisibility(View.GONE);
            teaOpenIdLayout.setVisibility(View.GONE);
            teaRoleLayout.setVisibility(View.VISIBLE);
        } else {
            teaRoleLayout.performClick();
        }
    }


    /**
     * Does nothing when no view has focus. HIDE_NOT_ALWAYS only closes a keyboard that was not
     * forced open.
     */
    private void hideKeyboard() {
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Needs bindViews to have run, because every listener is attached to a bound field.
     */
    private void setListeners() {
        //登入
        loginBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                validateAndLogin();
            }
        });

        // 註冊(家長模式)
        registBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showRegisterCheckDialog();
            }
        });

        // The Done key presses the login button so the same validation runs. Returning false
        // leaves the default editor action in place.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginBtn.performClick();
                }
                return false;
            }
        });
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    loginBtn.performClick();
                return false;
            }
        });

        forgetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server base URL ends with a slash, so this path is
                // appended directly.
                String url = session.getTargetUrlBase().concat("web-sso/rest/Redirect/retrive/password/page");
                // Opens the password recovery page outside the app, in whatever handles
                // ACTION_VIEW for that URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        // Switches to the parent form: phone input, video button, no account or password fields,
        // and the policy background with the blue title.
        parRoleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bgLayout.setBackgroundResource(R.drawable.bg_hualien_policy);
                titleImage.setImageResource(R.drawable.icon_hualien_title_blue);
                footerImage.setVisibility(View.VISIBLE);
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.GONE);
                remindText.setVisibility(View.GONE);
                teaOpenIdBtn.setVisibility(View.GONE);

                parLayout.setVisibility(View.VISIBLE);
                youtubeBtn.setVisibility(View.VISIBLE);

                // The register link is hidden only when this condition holds and the package is
                // not the third one named in handleIntentExtras. Example: the first package with
                // the school already in the school map makes both parts false, so the link shows.
                if ((!session.getSchoolMap().containsKey(schno) &&
                        !session.initialized &&
                        !session.getUnreadCount().equals("1")) ||
                        (!getPackageName().equals("tw.com.gartavan.app.scss12.schapp") &&
                                !getPackageName().equals("tw.com.gartavan.app.scss12.kidapp"))) {
                    if (getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {
                        registBtn.setVisibility(View.VISIBLE);
                    } else {
                        registBtn.setVisibility(View.GONE);
                    }
                } else {
                    registBtn.setVisibility(View.VISIBLE);
                }
                // loginType changes here, before any login, so validateAndLogin and requestLogin
                // take the phone path.
                loginType = "par";
                RoleUtils.applyLoginType(AccountLoginHuaLienActivity.this, loginType);
            }
        });

        // Student form: the same account and password fields as staff, but without the privacy
        // notice, open-id button, register link or video.
        stdRoleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.VISIBLE);
                remindText.setVisibility(View.GONE);
                teaOpenIdBtn.setVisibility(View.GONE);

                parLayout.setVisibility(View.GONE);

                registBtn.setVisibility(View.GONE);
                youtubeBtn.setVisibility(View.GONE);
                loginType = "std";
                RoleUtils.applyLoginType(AccountLoginHuaLienActivity.this, loginType);
            }
        });

        teaRoleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the parent=true look from showLoginMode even though this is the staff
                // form; onCancel later switches it back with false.
                showLoginMode(true);
                roleLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.VISIBLE);
                remindText.setVisibility(View.VISIBLE);
                teaOpenIdBtn.setVisibility(View.VISIBLE);
                parLayout.setVisibility(View.GONE);
                registBtn.setVisibility(View.GONE);
                youtubeBtn.setVisibility(View.GONE);
                // Offsets 9 to 14 cover the five characters after the space, the policy title at
                // the end of the text. If this text changes, the three setSpan calls below need
                // new offsets.
                SpannableString span =
                        new SpannableString("若登入即代表同意 隱私權政策");
                span.setSpan(new UnderlineSpan(),
                        9, 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD),
                        9, 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Tapping the policy title opens the policy screen with fromSchLogin set, without
                // asking for a result.
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent policy = new Intent(AccountLoginHuaLienActivity
                                .this, AccountPolicyHuaLienActivity.class);
                        policy.putExtra("fromSchLogin", true);
                        startActivity(policy);
                    }
                }, 9, 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // LinkMovementMethod is what sends taps to the ClickableSpan. The white highlight
                // and link colors keep the title white while it is tapped.
                remindText.setMovementMethod(LinkMovementMethod.getInstance());
                remindText.setHighlightColor(Color.parseColor("#ffffff"));
                remindText.setText(span);
                remindText.setLinkTextColor(Color.parseColor("#ffffff"));
                loginType = "sch";
                RoleUtils.applyLoginType(AccountLoginHuaLienActivity.this, loginType);
            }
        });

        teaOpenIdLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        teaOpenIdBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created but not shown on this path. onPageFinished and the error
                // branches still dismiss it.
                loadingDialog = new AutoDismissProgressDialog(AccountLoginHuaLienActivity.this, 300);

                loadingDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
                loadingDialog.setMessage(getString(R.string.loading_login));
                JSONObject data = new JSONObject();
                try {
                    data.put("device_id", SchoolApp.getInstance().getDeviceId());
                    data.put("device_os", "android");
                    data.put("type", "login2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.debug(tag, "object = " + data);
                // The JSON with device id, OS and type "login2" is encoded as URL-safe Base64 and
                // sent as the "args" query value of app_loginop.jsp.
                String base64Str = new String(Base64.encode(data.toString().getBytes(), Base64.URL_SAFE));
                AppLog.debug(tag, "base64Str = " + base64Str);
                String url = String.format("%sweb-auth/app_loginop.jsp?args=%s", SchoolApp.getInstance().getTargetUrlBase(), base64Str);

                AppLog.debug(tag, "url = " + url);
                loadLoginPage(url);
                webView.setVisibility(View.VISIBLE);
                // urlLogin is set only after loadLoginPage returns. When it was false, the first
                // load goes through session.jsp, whose onPageFinished then loads this URL.
                urlLogin = true;
            }
        });

        // 長按icon進代理設備
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the logo asks the server about this device's agency status.
                // Returning false leaves the long press unconsumed.
                queryAgencyDevice();
                return false;
            }
        });

        actionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the last registStatus. "0" asks for a name and registers, "1" opens the
                // agency login page, and "2" asks the server for the status again.
                if (registStatus.equals("0")) {
                    // 未註冊
                    LayoutInflater factory = LayoutInflater.from(AccountLoginHuaLienActivity.this);
                    final View nameView = factory.inflate(R.layout.dialog_edit, null);
                    final EditText nameEdit = nameView.findViewById(R.id.editText);
                    AlertDialog.Builder alert = new AlertDialog.Builder(AccountLoginHuaLienActivity.this);
                    alert.setTitle("請輸入你的姓名");
                    alert.setView(nameView);
                    // The typed name is sent as apply_user. The "agency_device_regist" reply
                    // triggers a new status query, which refreshes this panel.
                    alert.setPositiveButton(R.string.confirm, (dialog, which) -> {
                        String applyUser = nameEdit.getText().toString();
                        registerAgencyDevice(applyUser);
                        dialog.dismiss();
                    });

                    alert.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                } else if (registStatus.equals("1")) {
                    // 已註冊，可越位
                    webView.setVisibility(View.VISIBLE);
                    // The WebView replaces the native login layout. The success path later stores
                    // the agency flag because isAgency is now true.
                    loginLayout.setVisibility(View.GONE);
                    isAgency = true;
                    loadingDialog = new AutoDismissProgressDialog(AccountLoginHuaLienActivity.this, 300);
                    // The agency page takes OS, device id and client id as query parameters, all
                    // from the session.
                    String url = String.format("%sweb-auth/app_agency.jsp?device_os=%s&device_id=%s&client_id=%s",
                            SchoolApp.getInstance().getTargetUrlBase(), "android",
                            SchoolApp.getInstance().getDeviceId(), SchoolApp.getInstance().getClientId());
                    loadLoginPage(url);
                } else if (registStatus.equals("2")) {
                    // 待審核
                    queryAgencyDevice();
                }
            }
        });

        // 密碼顯示/隱藏
        showPwBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field counts as hidden only when its type is exactly text plus password. Any
                // other type, including the visible one set here, makes the next tap hide it
                // again.
                if (passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passwordEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPwBtn.setImageResource(R.drawable.icon_showed_pw);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPwBtn.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

        // 帳號顯示/隱藏
        showUserBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the password field, applied to the account field so the account
                // can also be masked.
                if (accountEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    accountEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showUserBtn.setImageResource(R.drawable.icon_showed_pw);
                } else {
                    accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showUserBtn.setImageResource(R.drawable.icon_show_pw);
                }
            }
        });

        // 播放影片
        youtubeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed video, trying the app link first and then the browser.
                openYoutube("hCfaqXv56dM");
            }
        });
    }

    /**
     * Must run after setContentView and before setListeners; the title view comes from the banner
     * library's R class.
     */
    private void bindViews() {
        directLoginLayout = (LinearLayout) findViewById(R.id.directLoginLayout);
        statusText = (AlleTextView) findViewById(R.id.statusText);
        deviceText = (AlleTextView) findViewById(R.id.deviceText);
        actionBtn = (AlleTextView) findViewById(R.id.actionBtn);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        loginLayout = (LinearLayout) findViewById(R.id.layout);
        logo = (ImageView) findViewById(R.id.logo);

        roleLayout = (LinearLayout) findViewById(R.id.roleLayout);
        parRoleLayout = (LinearLayout) findViewById(R.id.role_par_layout);
        teaOpenIdLayout = (LinearLayout) findViewById(R.id.role_tea_open_id_layout);
        teaRoleLayout = (LinearLayout) findViewById(R.id.role_tea_layout);
        stdRoleLayout = (LinearLayout) findViewById(R.id.role_std_layout);
        inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
        teaLayout = (LinearLayout) findViewById(R.id.teaLayout);
        accountEdit = (EditText) findViewById(R.id.accountedit);
        passwordEdit = (EditText) findViewById(R.id.passedit);
        forgetBtn = (LinearLayout) findViewById(R.id.forgetBtn);
        parLayout = (LinearLayout) findViewById(R.id.parLayout);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        loginBtn = (LinearLayout) findViewById(R.id.loginbtn);
        registBtn = (AlleTextView) findViewById(R.id.registbtn);
        webView = (WebView) findViewById(R.id.loginView);
        remindText = (AlleTextView) findViewById(R.id.tv_remind);
        // The register link is shown as underlined text built here, not from a layout string.
        SpannableString content = new SpannableString("註冊帳號");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        registBtn.setText(content);

        AlleTextView teaRoleText = (AlleTextView) findViewById(R.id.tv_role_tea);
        showPwBtn = (ImageView) findViewById(R.id.btn_show_pw);
        showUserBtn = (ImageView) findViewById(R.id.btn_show_user);
        youtubeBtn = (LinearLayout) findViewById(R.id.btn_youtube);
        footerImage = (ImageView) findViewById(R.id.footer);
        titleImage = (ImageView) findViewById(com.youth.banner.R.id.title);
        bgLayout = (LinearLayout) findViewById(R.id.layout_bg);
        sloganImage = (ImageView) findViewById(R.id.sloganPic);
        spaceLayout = (LinearLayout) findViewById(R.id.space);
        teaOpenIdBtn = (LinearLayout) findViewById(R.id.btn_tea_openid);
    }

    /**
     * Points the session at the server in a menu config entry. optString gives "" for a missing
     * key, so a blank fixed or Alle URL falls back to targetURLBase. Example:
     * {"targetURLBase":"A","fixedTargetURLBase":""} sets the fixed URL to "A".
     */
    private void switchTarget(JSONObject obj, View view) {
        Toast.makeText(AccountLoginHuaLienActivity.this, "已切換"
                + obj.optString("name"), Toast.LENGTH_LONG).show();
        SchoolApp.getInstance().setTargetUrlBase(obj.optString("targetURLBase"));
        SchoolApp.getInstance().setFixedTargetUrlBase(StringUtil
                .isBlank(obj.optString("fixedTargetURLBase")) ?
                obj.optString("targetURLBase") :
                obj.optString("fixedTargetURLBase"));
        SchoolApp.getInstance().setAlleUrlBase(
                StringUtil.isBlank(obj.optString("AlleTargetURLBase")) ?
                        obj.optString("targetURLBase") :
                        obj.optString("AlleTargetURLBase"));
        SchoolApp.getInstance().setClientId(obj.optString("clientID"));
        SchoolApp.getInstance().setClientSecret(obj.optString("clientSecret"));
    }

    /**
     * Shows the loading dialog that onGetSecret, onError and the WebView later close, then stores
     * the username on the session. For parents that is the phone; for the other roles it is the
     * account.
     */
    private void loginWithPassword() {
        loadingDialog = new AutoDismissProgressDialog(AccountLoginHuaLienActivity.this, 300);
        loadingDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
        loadingDialog.setMessage(getString(R.string.loading_login));
        loadingDialog.show();
        // The stored account is not trimmed here, while requestLogin sends a trimmed copy.
        if (loginType.equals("par")) {
            session.setLoginAccount(phoneEdit.getText().toString());
        } else {
            session.setLoginAccount(accountEdit.getText().toString());
        }
        requestLogin();
    }

    /**
     * Resets urlLogin so code redirects are handled as the password flow. Parents need a phone
     * such as "0912345678" ("09" plus eight digits). Other roles need a non-empty account of up to
     * 15 letters, digits or underscores, and a non-empty password.
     */
    private void validateAndLogin() {
        urlLogin = false;
        if (loginType.equals("par")) {
            if (phoneEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("請輸入手機號碼")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {//不符合格式
                // Format check for the phone. Passing it hides the keyboard and starts the
                // registration lookup, not the password login.
                new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.account_register_input_correct_cellphone)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                hideKeyboard();
                requestPhoneRegistration();
            }
        } else {
            if (accountEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.login_input_account)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else if (!matchesPattern("[0-9a-zA-Z_]{1,15}$", accountEdit)) {//不符合格式
                // Example: "abc_123" passes, "abc-1" fails because of the hyphen, and a
                // 16-character account fails the length limit.
                new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("請輸入正確的帳號")
                        .setNeutralButton("確定", null)
                        .show();
            } else if (passwordEdit.getText().toString().equals("")) {
                new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.login_input_password)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                hideKeyboard();
                loginWithPassword();
            }
        }
    }

    /**
     * Pattern.matches needs the whole text to match, so a valid prefix followed by other
     * characters is rejected.
     */
    private boolean matchesPattern(String pattern, EditText input) {
        return Pattern.matches(pattern, input.getText().toString());
    }

    /**
     * Adds one blue text button per menu config entry to the agency panel. Each button keeps its
     * own entry and calls switchTarget with it when tapped. An empty config adds nothing.
     */
    private void addSwitchButtons() {
        JSONArray menuConfig = SchoolApp.getInstance().getMenuConfig();
        if (menuConfig.length() < 1) {
            return;
        }

        for (int i = 0; i < menuConfig.length(); i++) {
            JSONObject item = menuConfig.optJSONObject(i);
            TextView btn = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels, so the 8 is not scaled for screen density.
            params.setMargins(0, 8, 0, 0);
            btn.setLayoutParams(params);
            btn.setTextColor(getResources().getColor(R.color.md_blue_500));
            btn.setTextSize(16);
            btn.setText("切換" + item.optString("name"));
            btn.setOnClickListener((v) -> {
                switchTarget(item, v);
            });
            directLoginLayout.addView(btn);
        }
    }


    /**
     * Shown before parent registration. Confirm opens the policy screen for a result, and
     * onActivityResult then opens the register screen. The back button is hidden, and cancel only
     * closes the dialog.
     */
    private void showRegisterCheckDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_check_reg, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        AlleTextView cancel = (AlleTextView) view.findViewById(R.id.cancelBtn);
        AlleTextView confirm = (AlleTextView) view.findViewById(R.id.confirmBtn);
        AlleTextView back = (AlleTextView) view.findViewById(R.id.backBtn);
        AlleTextView messageText = (AlleTextView) view.findViewById(R.id.message);

        messageText.setText("若您同時是學校老師及學生家長，請使用教師帳號登入APP，在設定頁面新增您的孩子。");
        back.setVisibility(View.GONE);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginHuaLienActivity.this,
                        AccountPolicyHuaLienActivity.class);
                startActivityForResult(intent, policyRequestCode);
                dialog.dismiss();
            }
        });

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store app link first and falls back to the web store page when no app
                // handles the market scheme.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp")));
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        dialog.show();
    }


    /**
     * Sends the device id under the name "agency_device"; the dispatch switch shows the agency
     * panel from that reply. Any exception is only printed.
     */
    private void queryAgencyDevice() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("deviceid", session.getDeviceId());
            AppProgramApi appApi = new AppProgramApi(this);
            appApi.fetchAgencyDevice("agency_device",
                    session.getBaseUrl(), jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a registration for this device with its model, OS version and the typed name. The
     * "agency_device_regist" reply starts a new status query.
     */
    private void registerAgencyDevice(String applyUser) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "regist");
            para.put("deviceid", session.getDeviceId());
            // The osver field is filled from getOsVersion; the values are sent as they stand.
            para.put("ostype", "0");
            para.put("typeno", session.getDeviceModel());
            para.put("osver", session.getOsVersion());
            para.put("apply_user", applyUser);
            AppProgramApi appApi = new AppProgramApi(this);
            appApi.fetchAgencyDevice("agency_device_regist",
                    session.getBaseUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parents send the phone as username with the device id as password; the other roles send
     * the trimmed account and password. The reply arrives as "getSecret".
     */
    private void requestLogin() {
        // Its reply is handled by onGetSecret; a failure goes to onFailure, which shows the server
        // message.
        AppServiceApi restApi = new AppServiceApi(this);
        Map<String, String> params = new HashMap<String, String>();
        if (loginType.equals("par")) {
            params.put("username", phoneEdit.getText().toString().trim());
            params.put("password", session.getDeviceId());
        } else {
            params.put("username", accountEdit.getText().toString().trim());
            params.put("password", passwordEdit.getText().toString().trim());
        }
        restApi.getSecret(session.getTargetUrlBase(), params);
    }

    /**
     * Asks for all server announcements for this app and version. The "getServerAnnounce" case
     * decides which of them to show.
     */
    private void fetchAnnouncements() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("method", "allann");
            jsonObj.put("ostype", "1");
            jsonObj.put("appid", SchoolApp.getInstance().getAppId());
            jsonObj.put("country_id", "09020");
            jsonObj.put("version_name", SchoolApp.getInstance().getVersionName());
            jsonObj.put("version_id", getString(R.string.maintain_version_id));
            AnnounceApi announceApi = new AnnounceApi(this);
            announceApi.fetchServerAnnounce(session.getScssBaseUrl(), jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the empty and format checks of validateAndLogin, so it can also be called without
     * them. A valid phone shows a loading dialog and sends the phone and device id to
     * selectAppRegister.
     */
    private void requestPhoneRegistration() {
        if (phoneEdit.getText().length() < 1) {//空的
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {//不符合格式
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            loadingDialog = new AutoDismissProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            // The dialog cannot be cancelled, so the user waits until handleRegisterResult or
            // onFailure dismisses it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("phone", phoneEdit.getText().toString());
                jsonObj.put("deviceid", session.getDeviceId());
                jsonObj.put("app_type", "sch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppServiceApi restApi = new AppServiceApi(this);
            restApi.selectAppRegister(session.getTargetUrlBase(), jsonObj);
        }
    }

    /**
     * Back navigation shared with onKeyDown. It first restores the parent=false look, then closes
     * the innermost open layer: agency panel, then WebView, then the role form for two packages.
     * Otherwise it finishes the activity. Example: with the WebView open it hides the WebView and
     * shows the native layout again.
     */
    @Override
    public void onCancel() {
        showLoginMode(false);
        // 切換回登入頁
        if (directLoginLayout.getVisibility() == View.VISIBLE) {
            scrollView.setVisibility(View.VISIBLE);
            directLoginLayout.setVisibility(View.GONE);
        } else if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
        } else if (inputLayout.getVisibility() == View.VISIBLE &&
                (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp") ||
                        getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp"))) {
            inputLayout.setVisibility(View.GONE);
            roleLayout.setVisibility(View.VISIBLE);
            remindText.setVisibility(View.GONE);
            teaOpenIdBtn.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Exposed to the page as "HTMLOUT". onPageFinished injects script that passes the whole page
     * HTML to showHTML.
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * JavaScript interface calls arrive off the UI thread, so all dialog work is posted with
         * runOnUiThread. Only the first matching text is acted on, and each known case shows a
         * notice and closes the loading dialog. HTML that matches no case changes nothing.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            AppLog.debug(tag, "html = " + html);
            runOnUiThread(() -> {
        if (html.contains("進行第三方驗證流程失敗")) {
                String notice = getString(R.string.notice);
                String message = "進行第三方驗證流程失敗\n未滿13歲的學生，欲使用校務服務，請聯繫資訊組長，謝謝。";
                new AlertDialog.Builder(context)
                        .setTitle(notice)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                loadingDialog.dismiss();
        } else if (html.contains("職務未設定")) {
            String notice = getString(R.string.notice);
            String message1 = "親愛的老師，您好：";
            String message2 = "新學期尚未設定任何職務，請聯繫貴校系統管理人員進行您的職務設定，以確保您可使用系統，謝謝。";
            StringBuilder sb = new StringBuilder();
            sb.append(message1).append("\n\n").append(message2);

                new AlertDialog.Builder(context)
                        .setTitle(notice)
                        .setMessage(sb.toString())
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                loadingDialog.dismiss();

            } else if (html.contains("client_id is not valid!")) {
            String notice = getString(R.string.notice);
            String message = "登入流程驗證資料client_id缺漏，請聯繫晨光客服人員，謝謝。";
            new AlertDialog.Builder(context)
                    .setTitle(notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            loadingDialog.dismiss();

        } else if (html.contains("\u96ff\u8f3b\u9342\ufffd\ufffd\ufffd\ufffd\u6ee8\u8fc2\ufffd\ufffd\u784b\ufffd\u8763\u6f54\ufffd\u6f24\ufffd\u6eda\ufffd\ufffd!")) {
            String notice = getString(R.string.notice);
            String message = "使用者名稱或密碼不配對!";
            new AlertDialog.Builder(context)
                    .setTitle(notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            loadingDialog.dismiss();
        } else if (html.contains("java.lang.ArrayIndexOutOfBoundsException")) {
            // An array index exception text in the page is shown as a job list setup error.
            String notice = getString(R.string.notice);
            String message = "職務列表設定錯誤";
            new AlertDialog.Builder(context)
                    .setTitle(notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            loadingDialog.dismiss();
        } else if (html.contains("NullPointerException")) {
            // A NullPointerException text anywhere in the page is reported as an account problem.
            String notice = getString(R.string.notice);
            String message = "帳號異常";
            new AlertDialog.Builder(context)
                    .setTitle(notice)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            loadingDialog.dismiss();
        }
            });
    }
    }

        /**
         * Sets up the WebView on every call: JavaScript, database and DOM storage, the bridge and
         * a new client. It then loads session.jsp first so a session cookie exists, unless
         * urlLogin asks for the login URL directly.
         */
        public void loadLoginPage(final String loginUrl) {
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);// 設置瀏覽器允許執行js
        setting.setDatabaseEnabled(true);
        setting.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JsBridge(AccountLoginHuaLienActivity.this), "HTMLOUT");


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                                           Message resend) {
                // Form resubmission is not answered through either Message; the user only sees a
                // toast asking to check the server.
                Toast.makeText(AccountLoginHuaLienActivity.this,
                        getString(R.string.login_connect_to)
                                + session.getTargetUrlBase()
                                + getString(R.string.login_check_server),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The cookie is read for each finished URL, so later checks see the cookie of the
                // page that just loaded.
                cookies = CookieManager.getInstance().getCookie(url);
                AppLog.debug(tag, "count = " + count);
                AppLog.debug(tag, "開啟網頁畫面成功" + url);
                count++;

                // session.jsp is the step before the login URL. The URL is loaded when the WebView
                // already has JSESSIONID; otherwise the fragment from onCreate is set as a cookie
                // for the server base; if there is none, an error is shown.
                if (url.contains("session.jsp")) {
                    if (cookies != null && cookies.contains("JSESSIONID")) {
                        webView.loadUrl(loginUrl);
                    } else {
                        if (jsessionId.length() > 0) {
                            // 以預先取得的 JSESSIONID 設定 cookie 後再載入
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.setAcceptCookie(true);
                            // Example: jsessionId "JSESSIONID=ABC" becomes a cookie for the target
                            // base URL before loginUrl loads.
                            cookieManager.setCookie(session.getTargetUrlBase(), jsessionId);
                            webView.loadUrl(loginUrl);
                        } else {
                            loadingDialog.dismiss();
                            new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                                    .setTitle(R.string.notice)
                                    .setMessage("SESSION 異常，登入失敗")
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        }
                    }
                }

                // The server login page has loaded, so the WebView takes over the screen and the
                // loading dialog closes.
                if (url.contains("oauth_auth/appauth.jsp")) {
                    webView.setVisibility(View.VISIBLE);
                    loginLayout.setVisibility(View.GONE);
                    loadingDialog.dismiss();
                }

                if (url.contains("web-auth/auth/login/NormalLogin")) {
                    webView.setVisibility(View.VISIBLE);
                    loginLayout.setVisibility(View.GONE);
                    loadingDialog.dismiss();
                }

                // 生日驗證頁面，於前幾次載入時重新載入
                if (count < 3 && url.contains("verify/cardbirth")) {
                    // count is incremented before this check, so only the first two finished loads
                    // of the activity reload the birthday verification page.
                    AppLog.debug(tag, "verify/cardbirth");
                    webView.loadUrl(url);
                }

                // After these authentication URLs, the full page HTML is sent to JsBridge.showHTML
                // so that known server error texts can become dialogs.
                if ((url.contains("web-auth/auth/login/UserAuth") || url.contains("oauth_auth/service/oauth2/authorize"))) {
                    webView.loadUrl("javascript:window.HTMLOUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Any load error only shows a toast naming the server; the WebView stays as it is.
                Toast.makeText(AccountLoginHuaLienActivity.this,
                        getString(R.string.login_connect_to)
                                + session.getTargetUrlBase()
                                + getString(R.string.login_check_server), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler, SslError error) {
                AppLog.debug(tag, error.toString());
                // The default WebViewClient cancels the load on an SSL error, and the user is then
                // told there is a certificate problem.
                super.onReceivedSslError(view, handler, error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("憑證錯誤")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.debug(tag, "網頁URL變更" + url);
                if (url.contains("code=")) {
                    String code = url.substring(url.indexOf("code=")).substring(5).split("&")[0];
                    if (!"".equals(code)) {
                        // In the open-id flow only a code coming back on an app_loginop.jsp URL is
                        // posted, and the WebView is hidden. Codes on other URLs are left to the
                        // page.
                        if (urlLogin) {
                            if (url.contains("app_loginop.jsp")) {
                                webView.setVisibility(View.GONE);
                            } else {
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                        postAuthCode(code);
                    }
                }
                if (url.contains("code=error")) {
                    if (url.contains("msg")) {
                        // Everything after "msg=" is URL-decoded and then URL-safe Base64-decoded
                        // as UTF-8 text. Example: "...code=error&msg=XYZ" decodes "XYZ".
                        String message = url.substring(url.indexOf("msg=")).substring(4);
                        try {
                            message = URLDecoder.decode(message, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        AppLog.debug(tag, "錯誤訊息:" + message);
                        AppLog.debug(tag, message);
                        byte[] decode = Base64.decode(message, Base64.URL_SAFE);
                        String text = new String(decode, StandardCharsets.UTF_8);
                        AppLog.debug(tag, "text = " + text);

                        Toast.makeText(AccountLoginHuaLienActivity.this, text,Toast.LENGTH_SHORT).show();
                        // If the text contains the custom account string, the user is offered the
                        // server site in a browser; otherwise the text itself is shown.
                        if (text.contains(getString(R.string.login_set_custom_account))) {
                            new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.login_go_to_login)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(session.getTargetUrlBase()));
                                            startActivity(intent);
                                        }
                                    }).setNeutralButton("取消", null).show();
                        } else {
                            new AlertDialog.Builder(AccountLoginHuaLienActivity.this)
                                    .setTitle(R.string.notice)
                                    .setMessage(text)
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        }
                        loadingDialog.dismiss();
                    } else if (url.contains("error_description")) {
                        // An error redirect without msg but with error_description only shows the
                        // generic login failure.
                        Toast.makeText(AccountLoginHuaLienActivity.this,
                                AccountLoginHuaLienActivity.this.getString(R.string.login_fail),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                }
                // Returns the default result, so the WebView goes on to load the URL itself, error
                // URLs included.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The base URL already ends with a slash, so the path is appended without one.
        String sessionUrl = session.getTargetUrlBase().concat("session.jsp");
        if (urlLogin) {
            webView.loadUrl(loginUrl);
        } else {
            webView.loadUrl(sessionUrl);
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onError(final String msg) {
        // The message is only logged, not shown. onSuccess also routes missing tokens here.
        AppLog.debug(tag, msg);
        loadingDialog.dismiss();
    }

    /**
     * Reads "secret" from the first element and fills the session's authorize format with six
     * values in order: base URL, fixed base, code path, client id, device id, secret. An empty
     * result or a missing secret loads nothing and leaves the loading dialog as it is.
     */
    public void onGetSecret(JSONArray result) throws JSONException {
        if (result.length() > 0) {
            JSONObject json = result.getJSONObject(0);
            if (json.has("secret")) {
                String url = String.format(session.getAuthorizeUrlFormat(),
                        session.getTargetUrlBase(),
                        session.getFixedTargetUrlBase(),
                        session.getCodeProcessPath(),
                        session.getClientId(),
                        session.getDeviceId(),
                        json.getString("secret"));
                loadLoginPage(url);
            }
        }
    }

    /**
     * Tries the YouTube app scheme first and falls back to the web watch page when no app handles
     * it.
     */
    public void openYoutube(String videoId) {
        Intent intentApp = new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + videoId));
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoId));
        try {
            startActivity(intentApp);
        } catch (ActivityNotFoundException ex) {
            startActivity(intentBrowser);
        }
    }

    @Override
    public void onReset2() {

    }

    /**
     * Token reply of the code exchange. isNull is true for a missing key and for JSON null, and
     * both tokens are required. On success the tokens go to the session, agency logins are
     * recorded, and the role screen opens while this activity stays on the back stack.
     */
    @Override
    public void onSuccess(JSONObject result) {
        // 檢查是否具有必要的Key
        if (result.isNull("access_token")) {
            onError("回傳參數 para.access_token 不存在，登入失敗");
            return;
        } else if (result.isNull("preauth_token")) {
            onError("回傳參數 preauth.preauth_token 不存在，登入失敗");
            return;
        } else {
            //Successfully login!
            session.setAccessToken(result.optString("access_token"));
            session.setPreauthToken(result.optString("preauth_token"));
            AppLog.debug(tag, "===== 登入成功! =====");
            Intent intent = new Intent();
            // The bundle is empty; it is attached to both intents but adds no extras.
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);

            if (isAgency) {
                // 寫入代理設備與時間
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // apply writes the agency flag and time asynchronously, without blocking the move
                // to the role screen.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("is_agency", true);
                editor.putString("agency_time", DateTools.currentTimestamp(12));
                editor.apply();
            }

                // 帶入學校名稱
                loadingDialog.dismiss();
                // The role screen gets the school name, a fromLogin marker and the login type of
                // this attempt.
                Intent roleIntent = new Intent(AccountLoginHuaLienActivity.this, AccountRoleActivity.class);
                roleIntent.putExtras(bundle);
                roleIntent.putExtra("sname",schName);
                roleIntent.putExtra("fromLogin",true);
                roleIntent.putExtra("loginType",loginType);
                startActivity(roleIntent);
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        // Shows the server message after its first colon. Example: "E01:帳號錯誤" shows "帳號錯誤";
        // without a colon, indexOf gives -1, so the whole text is shown.
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + result);
        try {
            loadingDialog.dismiss();
            String errorMessage = result.has("message")
                    ? result.getString("message")
                    : getString(R.string.unkoown_error);

            String notice = getString(R.string.error);
            String msgShow = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(AccountLoginHuaLienActivity.this).setTitle(notice)
                    .setMessage(msgShow)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only RESULT_OK results are used. 101 returns the registered account into the phone field;
     * 102 (binding) may switch the server URL, refills the phone and presses login again; the
     * policy code opens registration.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101 && data != null) {
                String account = data.getStringExtra("account");
                if (account != null)
                    phoneEdit.setText(account);
            } else if (requestCode == 102 && data != null) { // 綁定新設備
                String phone = data.getStringExtra("phone");
                String serverURL = data.getStringExtra("server_url");
                if (serverURL != null)
                    session.setTargetUrlBase(serverURL);
                if (phone != null)
                    phoneEdit.setText(phone);
                loginBtn.performClick();
            } else if (requestCode == policyRequestCode) {
                // schname joins address and name, e.g. "AB" and "School" give "ABSchool". Result
                // 101 later fills in the phone.
                Intent intent = new Intent(this, AccountParentRegisterHuaLienActivity.class);
                intent.putExtra("schno", schno);
                intent.putExtra("schname", String.format("%s%s", schAddress, schName));
                startActivityForResult(intent, 101);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login_hualien);
        SchoolApp.getInstance().registerActivity(this);
        session = SchoolApp.getInstance();

        // The order matters: views are bound, then listeners attached, then the extras may press a
        // role button, which needs both.
        bindViews();
        setListeners();
        handleIntentExtras();
        fetchAnnouncements();
        addSwitchButtons();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Requests session.jsp on a background thread, since Android does not allow network calls
        // on the main thread, and keeps the JSESSIONID fragment for onPageFinished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(session.getTargetUrlBase().concat("/session.jsp"))
                        .build();
                try {
                    for (String key : httpClient.newCall(request).execute().headers("Set-Cookie")) {
                        if (key.contains("JSESSIONID")) {
                            // Keeps the text from "JSESSIONID" up to the first ";", e.g.
                            // "JSESSIONID=ABC; Path=/" gives "JSESSIONID=ABC". If several headers
                            // match, the last one wins.
                            jsessionId = key.substring(key.indexOf("JSESSIONID"), key.indexOf(";"));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    //攔截返回鍵
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event goes to onCancel and is consumed; repeats from a held key
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject result)
            throws JSONException {

        AppLog.debug(tag, "ApiName = " + apiName + " para = " + data);
        // Dispatches replies by API name. Names not listed here are only logged.
        switch (apiName) {
            case "getServerAnnounce":
                // Nothing is shown when both the list and the extra object are empty.
                if (data.length() < 1 && result.length() < 1)
                    return;
                JSONArray newestList = new JSONArray();
                boolean isBlockAnnounce = result.optBoolean("blocked");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject announcement = data.getJSONObject(i);
                    int id = announcement.optInt("id");
                    // When the reply is marked blocked, only entries whose own "blocked" is true
                    // are kept. Otherwise only entries whose id is not in AnnounceStore are kept.
                    // Example: ids 1 and 2 with 1 already stored keeps only 2.
                    if (isBlockAnnounce) {
                        if (announcement.getBoolean("blocked"))
                            newestList.put(announcement);
                    } else {
                        boolean exist =
                                AnnounceStore
                                        .getInstance(this)
                                        .exists(id);
                        if (!exist)
                            newestList.put(announcement);
                    }
                }

                // 有尚未開啟的公告，顯示之
                if (newestList.length() > 0) {
                    // The kept entries go to the full-screen announcement view as JSON text, along
                    // with the blocked flag.
                    Intent intent = new Intent(this, FullAnnounceActivity.class);
                    intent.putExtra("showData", newestList.toString());
                    intent.putExtra("blocked", isBlockAnnounce);
                    startActivity(intent);
                }
                break;
            case "selectAppRegister":
                handleRegisterResult(data, result);
                break;
            case "getSecret":
                onGetSecret(data);
                break;

            case "agency_device":
                // Only a reply with is_alle true opens the agency panel and sets registStatus.
                // Status values other than "0", "1" and "2" leave the status and button texts
                // unchanged.
                boolean isAlle = result.optBoolean("is_alle");
                if (isAlle) {
                    scrollView.setVisibility(View.GONE);
                    directLoginLayout.setVisibility(View.VISIBLE);
                    registStatus = result.optString("regist_status");
                    deviceText.setText(SchoolApp.getInstance().getDeviceId());

                    if (registStatus.equals("0")) {
                        // 未註冊
                        statusText.setText("尚未註冊");
                        actionBtn.setText("開始註冊");
                    } else if (registStatus.equals("1")) {
                        // 已註冊，可越位
                        statusText.setText("已註冊，可越位");
                        actionBtn.setText("越位登入");
                    } else if (registStatus.equals("2")) {
                        // 待審核
                        statusText.setText("待審核，通過後請按重新整理");
                        actionBtn.setText("重新整理");
                    }
                }
                break;
            // After a registration reply the status is queried again, so the panel shows the new
            // state.
            case "agency_device_regist":
                queryAgencyDevice();
                break;
        }
    }
}
