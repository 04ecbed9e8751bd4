/*
 * Shows one school's map as a web page inside a WebView, below a toolbar fragment. onCreate
 * registers the activity with SchoolApp, inflates the layout and runs initialize. initialize sets
 * up the toolbar, binds the WebView and then builds the page address from the base URL, the
 * "eschno" intent extra and the access token. The back key, onCancel and onReset2 all finish the
 * activity, and API callbacks only write a log line.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EmsMapActivity extends AppCompatActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the part after the last dot of the class name, so "a.b.EmsMapActivity" becomes
     * "EmsMapActivity". It is used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp    schoolApp;
    private AccountData  accountData;

    private WebView webView;



    /**
     * The order matters: loadMapPage reads the webView field, so bindWebView must run before it or
     * the settings call would hit a null reference.
     */
    private void initialize()
    {
        // 變數初始化
        schoolApp   = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        setupFragment();
        bindWebView();
        loadMapPage();
    }

    // ── 找到 WebView ──
    private void bindWebView() {
        webView = findViewById(R.id.webViewSub);
    }

    private void setupFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // An empty container gets a new toolbar added, while an occupied one has its fragment
        // replaced, so the container never holds two toolbars at once.
        if ((fm.findFragmentById(R.id.modeltopLayout) == null)) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("冷氣地圖", 1));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("冷氣地圖", 1));
            transaction.commit();
        }
    }
    private void loadMapPage() {
        // If the starting intent has no "eschno" extra, this is null and String.format writes the
        // text "null" into the query.
        String eschno     = getIntent().getStringExtra("eschno");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // The base address is the value returned by getTargetUrlBase and the sat parameter is the
        // value returned by getAccessToken; the path is appended straight after the base, so the
        // base must end with a slash.
        String url = String.format(
                "%sweb-ems/plan.jsp?eschno=%s&sat=%s", SchoolApp.getInstance().getTargetUrlBase(), eschno, SchoolApp.getInstance().getAccessToken());
        webView.loadUrl(url);
    }
    // ── ActionListener 實作 ──

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    // ── Activity 生命週期 ──

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 註冊 Activity 到 SchoolApp
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.models_ems_map);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled here; repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // ── ApiCallback 實作 ──

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        // Results are only logged, because this screen sends no API requests of its own.
        AppLog.log(className, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            
            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
    }
}
