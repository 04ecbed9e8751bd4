/*
 * Shows a school web service in a WebView and signs the user in when it can. onCreate builds the
 * WebView and toolbar, then checks the stored account identity. An identity in the expected format
 * starts a token exchange, and onSuccess then loads a login URL carrying the returned secret. Any
 * other identity loads the exam login page at once. The firstLoad flag, shared by initLogin and
 * the page-finished callback, keeps that callback from loading the exam login page more than once.
 * JavaScript alerts and confirms appear as native dialogs, and media-player links open in an
 * outside app.
 */
package tw.com.gartavan.app.scss12.schapp.models.etest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EtestActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the log tag: the text after the last dot of the full name, for
     * example "EtestActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private WebView webView;
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    /**
     * True until the exam login page has been requested; while it is true, the next onPageFinished
     * loads that page and clears it.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etest);
        SchoolApp.getInstance().registerActivity(this);
        initLogin();
    }

    private void initLogin() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        setupWebView();
        setupToolbar();
        // 格式：1碼大寫英文、1碼(數字1或2或英文A-D)、8碼數字
        String id = userInfo.getIdentity();
        // Example: "A123456789" matches (upper-case letter, then 1, then eight digits) and goes to
        // exchangeToken. "a123456789" or a nine-character value fails and loads the login page
        // directly.
        if (!id.matches("^[A-Z]{1}[1-2A-D]{1}[0-9]{8}$") || id.length() != 10) {
            webView.loadUrl(session.getTargetUrlBase().concat("jsp/app-etest/pub/index_login.jsp?is_app=1"));
            // Cleared here because the login page is being loaded directly; left true, that page's
            // own onPageFinished would load the same page a second time.
            firstLoad = !firstLoad;
        } else {
            // On this path the exam login page is loaded only after the token reply arrives in
            // onSuccess and the page it loads has finished.
            exchangeToken();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the WebView cache, disk files included (true), each time the activity leaves the
        // foreground.
        webView.clearCache(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the current page on every return to the foreground; onResume also runs right
        // after onCreate.
        webView.reload();
    }

    private void setupWebView() {
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 移除 WebView 標記，讓網頁視為一般瀏覽器
        webSettings.setUserAgentString(webSettings.getUserAgentString().replace("; wv", ""));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 代登入頁載入完成後，轉至會考登入頁
                if (firstLoad) {
                    webView.loadUrl(session.getTargetUrlBase().concat("jsp/app-etest/pub/index_login.jsp?is_app=1"));
                    // Cleared before any later page finishes, so pages loaded afterwards, the exam
                    // login page included, are left alone.
                    firstLoad = !firstLoad;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Media-player URLs go to whatever app handles ACTION_VIEW, and returning true
                // stops the WebView from loading them. Returning false lets the WebView load every
                // other URL itself.
                if (url.contains("Page/StreamPlayer/MediaPlay.aspx?")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getContext().startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // No dialog is shown while the activity is finishing. Returning true tells the
                // WebView not to show its own alert, and the page script waits until the dialog
                // calls result.confirm or result.cancel.
                if (!isFinishing()) {
                    new AlertDialog.Builder(EtestActivity.this).setTitle(R.string.notice).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    }).show();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The confirm button makes the page's confirm() return true; the neutral button
                // and dismissing the dialog both make it return false.
                new AlertDialog.Builder(EtestActivity.this).setTitle(R.string.notice).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Returning true claims the prompt, so the WebView shows no prompt dialog of its
                // own.
                return true;
            }
        });
    }

    private void setupToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment toolbarFragment = fm.findFragmentById(R.id.modeltopLayout);
        // When the container already holds a fragment, for example one restored after the activity
        // is recreated, that fragment is replaced rather than a second one being added.
        if (toolbarFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("會考e點靈", 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("會考e點靈", 4));
            fragmentTransaction.commit();
        }
    }

    /**
     * The access token is sent as access_token to the server base URL. The answer arrives in
     * onSuccess as "getTokenExchange", or in onFailure on error.
     */
    private void exchangeToken() {
        AppServiceApi api = new AppServiceApi(this);
        Map<String, String> map = new HashMap<>();
        map.put("access_token", session.getAccessToken());
        api.getTokenExchange(SchoolApp.getInstance().getTargetUrlBase(), map);
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "getTokenExchange":
                // The first element's "secret" becomes the uuid in base +
                // "Login.do?method=app&uuid=<secret>&caindex=<account caIndex>". When that page
                // finishes, onPageFinished loads the exam login page. An empty array shows a toast
                // instead, and nothing is loaded.
                if (para.length() > 0) {
                    JSONObject obj = para.optJSONObject(0);
                    String uuid = obj.optString("secret");
                    webView.loadUrl(String.format("%sLogin.do?method=app&uuid=%s&caindex=%s", session.getTargetUrlBase(), uuid, userInfo.getCaIndex()));
                } else {
                    Toast.makeText(this, "代登入失敗", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
            String errMsg;
            if (error.has("message")) {
                errMsg = error.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, so "E01:Token expired" becomes "Token
            // expired". With no colon, indexOf gives -1 and substring(0) keeps the whole message.
            int index = errMsg.indexOf(":");
            errMsg = errMsg.substring(index + 1);
            AlertDialog.Builder ErMsg = new AlertDialog.Builder(EtestActivity.this);
            ErMsg.setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Finishes the activity; the other ActionListener callbacks, onReset2 and onConfirm, do
        // nothing here.
        this.finish();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {

    }
}
