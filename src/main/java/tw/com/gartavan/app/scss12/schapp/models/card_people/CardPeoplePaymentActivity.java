/*
 * Loads one card's payment record, shows its image, fee and application date, and lets the user
 * pay through a barcode screen or an online payment method. init reads the card entity id from the
 * launching Intent and calls getPayment. CardChargeApi reports back through onSuccess or
 * onFailure, which dispatch by API name to handlers that dismiss the progress dialog and update
 * the views. An online method calls insertOnlinePay; a redirect opens the payment page in an
 * external app and sets awaitingPayment, so the next onResume, or the WebView reaching the confirm
 * page, calls updatePayConfirm for the result. The fetched record is also stored as the SchoolApp
 * user profile, where CardPeopleCodeImageActivity reads it.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.callback.ApiCallback;

import java.text.NumberFormat;
import java.util.Locale;

import app.api.CardChargeApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;
import app.core.TabSelectListener;

import app.base.NetworkStatusActivity;

import app.model.AccountData;

import app.data.AccountRepository;

import app.util.DateTools;

import files.FilePicker;

public class CardPeoplePaymentActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * The log tag is the text after the last dot of the class name, e.g.
     * "x.y.CardPeoplePaymentActivity" becomes "CardPeoplePaymentActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private LayoutInflater inflater;

    private ProgressDialog progressDialog;

    private ImageTools imageLoader;
    private FilePicker filePicker;
    private AccountData accountData;
    /**
     * Comes from the Intent extra "cardentityid"; it serves as the getPayment lookup key and as
     * source_id in both payment requests.
     */
    private String cardEntityId;
    /**
     * Set by the credit or line button listener just before submitPayment; queryPaymentStatus
     * sends the same value again.
     */
    private String payMethod;

    /**
     * True only between launching the external payment page and the next queryPaymentStatus, which
     * clears it.
     */
    private boolean awaitingPayment = false;

    private LinearLayout cardPayLayout;

    private AlleTextView cardPayDateText;
    private AlleTextView cardPayFeeText;

    private CardView cardPayConvenienceBtn;
    private CardView cardPayCreditBtn;
    private CardView cardPayLineBtn;

    private ImageView cardImage;
    private WebView webView;

    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);


    private void readIntent () {
        Intent intent = getIntent();
        cardEntityId = intent.getStringExtra("cardentityid");
    }

    private void init() {
        filePicker = new FilePicker(this);
        imageLoader = new ImageTools(this);
        accountData = AccountRepository.getInstance(this).getAccount();

        inflater = LayoutInflater.from(this);

        numberFormat.setMaximumFractionDigits(3);
        // Dismissed by handleGetPayment, or by onFailure if the request fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // Order matters: views are bound before anything touches them, and readIntent runs before
        // fetchPaymentInfo so that the request carries the card id.
        bindViews();
        readIntent();
        setupTitle();
        setupClickListeners();
        fetchPaymentInfo();
        setupWebView();

        // A school number starting with "05" shows both online buttons. Other numbers get
        // INVISIBLE, which hides the buttons but keeps their layout space.
        if (accountData.getSchno().startsWith("05")) {
            cardPayCreditBtn.setVisibility(View.VISIBLE);
            cardPayLineBtn.setVisibility(View.VISIBLE);
        }
        else {
            cardPayCreditBtn.setVisibility(View.INVISIBLE);
            cardPayLineBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void bindViews() {
        cardPayLayout = findViewById(R.id.cardPayLayout);

        cardPayDateText = findViewById(R.id.cardPayDateText);
        cardPayFeeText = findViewById(R.id.cardPayFeeText);

        cardPayConvenienceBtn = findViewById(R.id.cardPayConvenienceBtn);
        cardPayCreditBtn = findViewById(R.id.cardPayCreditBtn);
        cardPayLineBtn = findViewById(R.id.cardPayLineBtn);

        cardImage = findViewById(R.id.cardImage);

        webView = findViewById(R.id.loginView);
    }

    private void setupClickListeners() {
        // The convenience button makes no API call; it only opens the barcode screen, which reads
        // the stored profile.
        cardPayConvenienceBtn.setOnClickListener(this::openCodeImage);
        cardPayCreditBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This string is sent as pay_method in both the insert and the confirm
                        // request.
                        payMethod = "tspg";
                        submitPayment();
                    }
                }
        );
        cardPayLineBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        payMethod = "line_pay";
                        submitPayment();
                    }
                }
        );
    }

    @Override
    public void onSuccess(JSONArray records, String ApiName, JSONObject RR) throws JSONException {
        AppLog.log(tag, "ApiName = " + ApiName + " para = " + records);
        // API names other than these three are ignored.
        switch (ApiName) {
            case "getPayment":
                handleGetPayment(records);
                break;
            case "insertOnlinePay":
                handleInsertOnlinePay(records, RR);
                break;
            case "updatePayConfirm":
                handleUpdatePayConfirm(records, RR);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            // The progress dialog is dismissed before the error dialog is shown.
            progressDialog.dismiss();
            String errorTestPrivate;
            if (response.has("message")) {
                errorTestPrivate = response.getString("message");
            } else {
                errorTestPrivate = this.getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, e.g. "E01:no card" becomes "no card";
            // with no colon, indexOf returns -1, so the whole message is kept.
            String errorMessage = errorTestPrivate.substring(errorTestPrivate.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null).show();

        }
        catch(Exception e) {
            // Any exception here is only printed, and no error dialog appears.
            e.printStackTrace();

        }
    }

    private void handleGetPayment(JSONArray records) throws JSONException {
        progressDialog.dismiss();
        // An empty result means there is nothing to pay for, so confirming the dialog closes the
        // screen.
        if (records.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到卡片資訊")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }

        JSONObject cardJSONOBJ = records.getJSONObject(0);

        String moneyString = cardJSONOBJ.optString("money");
        // Like the barcode screen, this needs a money value that Double.parseDouble accepts.
        Double money = Double.parseDouble(moneyString);
        String cardImageGuid = cardJSONOBJ.optString("layoutfront");
        // The image address is the base URL plus the binary download path and the layoutfront id;
        // if loading fails, Glide shows the default card icon.
        String cardImageDownloadLink = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(cardImageGuid);
        String applyday = DateTools.formatWithPattern(cardJSONOBJ.optString("applydate"), false, "72");

        Glide.with(this)
                .load(cardImageDownloadLink)
                .error(R.drawable.icon_card_default)
                .into(cardImage);

        // E.g. 350.0 becomes "$350" and 1200.5 becomes "$1,200.5".
        String newMoneyString = "$".concat(numberFormat.format(money));

        cardPayFeeText.setText(newMoneyString);

        // The whole record is stored so that CardPeopleCodeImageActivity can read its barcodes,
        // money and dates; that screen shows this card only after this handler has run.
        SchoolApp.getInstance().setUserProfile(cardJSONOBJ);

        cardPayDateText.setText(applyday.concat(" 申請辦卡"));
    }

    private void handleInsertOnlinePay(JSONArray records, JSONObject RR) throws JSONException{
        progressDialog.dismiss();
        if (records.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("產生繳費資料失敗")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        // A value above zero counts as success. Zero, a negative value or a missing field (optInt
        // yields 0) shows the failure dialog.
        int k = records.getJSONObject(0).optInt("value");
        if (k > 0) {
            JSONObject charge = RR.optJSONObject("charge");
            if (charge != null) {
                // Only a redirecting charge leads to any action; if charge is absent or
                // pay_redirect is false, the handler ends silently after dismissing the progress
                // dialog.
                if (charge.optBoolean("pay_redirect")) {
                    if (charge.optString("status").equals("30")) {// 已繳過費則為30
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notice)
                                .setMessage("此筆交易已付款！")
                                .setPositiveButton(R.string.confirm, null).show();

                    }
                    else {

                        // The flag is set before leaving for the external page, so that onResume
                        // on return starts the status query.
                        awaitingPayment = true;
                        final String url = charge.optString("pay_url");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                }
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("產生繳費資料失敗")
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }

    private void handleUpdatePayConfirm(JSONArray records, JSONObject RR) throws JSONException{
        progressDialog.dismiss();
        if (records.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("取得繳費結果失敗")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        // Same success test as the insert response: a value above zero.
        int k = records.getJSONObject(0).optInt("value");
        if (k > 0) {
            JSONObject charge = RR.optJSONObject("charge");
            if (charge != null) {
                if (charge.optBoolean("pay_result")) {
                    // 繳費成功
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("繳費成功")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A successful payment closes the screen when the dialog is
                                    // confirmed.
                                    onCancel();
                                }
                            }).show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("繳費失敗")
                            .setPositiveButton(R.string.confirm, null).show();
                }
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("取得繳費結果失敗")
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }

    private void openCodeImage(View view) {
        // No extras are passed; the barcode screen gets its data from the profile stored in
        // handleGetPayment.
        Intent intent = new Intent(this, CardPeopleCodeImageActivity.class);
        startActivity(intent);
    }

    @Override
    public void onTabSelected(int Tab) {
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
        onCancel();
    }
    /**
     * Same toolbar logic as the barcode screen: add a fragment if none is present, otherwise
     * replace it, committing even after the state has been saved.
     */
    private void setupTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (fragment==null) {
            fragment = ToolbarFragment.newInstance("線上補發卡", 4);
            fragmentTransaction.add(R.id.modeltopLayout, fragment);
            fragmentTransaction.commitAllowingStateLoss();

        }
        else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("線上補發卡", 4));
            fragmentTransaction.commitAllowingStateLoss();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.models_card_people_payment);

        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;

        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, but the flag is false then, so no query is made.
        if (awaitingPayment) {
            // 從外部付款頁面返回後查詢繳費結果
            queryPaymentStatus();
        }

    }

    private void setupWebView () {
        WebSettings webSettings = webView.getSettings();
        // JavaScript, database and DOM storage are enabled for pages loaded in this view.
        webSettings.setJavaScriptEnabled(true);
        //設定支援Database
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.log(tag, "網頁開啟成功" + url);
                // The confirm page is recognised by a substring of its URL; the view is then
                // hidden and the result is queried. Each of the two callbacks that sees this URL
                // starts its own query.
                if (url.contains("web-card_fill/view/pay_confirm.html")) {
                    webView.setVisibility(View.GONE);
                    queryPaymentStatus();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.log(tag, "網頁URL變更" + url);
                if(url.contains("web-card_fill/view/pay_confirm.html")){
                    webView.setVisibility(View.GONE);

                    queryPaymentStatus();
                }

                // The default return value lets the WebView keep loading the URL itself instead of
                // handing it to another app.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    protected void fetchPaymentInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cardentityid", cardEntityId);
            CardChargeApi api = new CardChargeApi(this);
            // The response arrives through onSuccess as "getPayment", or through onFailure.
            api.getPayment(SchoolApp.getInstance().getTargetUrlBase(), obj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void submitPayment() {
        // A new dialog replaces the field; handleInsertOnlinePay or onFailure dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject param = new JSONObject();
        try {
            // These fields, together with the card id and the method, form the charge request;
            // queryPaymentStatus sends the identical set.
            param.put("source_schno", "DB2ADMIN");
            param.put("source_table", "CARD_ENTITY");
            param.put("source_id", cardEntityId);
            param.put("pay_method", payMethod); // tspg 或 line_pay

            param.put("angular_module", "web-card_fill");

            CardChargeApi api = new CardChargeApi(this);
            api.insertOnlinePay(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    param,
                    SchoolApp.getInstance().getAccessToken());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void queryPaymentStatus() {

        // The flag is cleared first, so a later onResume does not repeat the query.
        awaitingPayment = false;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject param = new JSONObject();
        try {
            param.put("source_schno", "DB2ADMIN");
            param.put("source_table", "CARD_ENTITY");
            param.put("source_id", cardEntityId);
            param.put("pay_method", payMethod); // tspg 或 line_pay

            param.put("angular_module", "web-card_fill");
            // The result arrives in handleUpdatePayConfirm through onSuccess as
            // "updatePayConfirm".
            CardChargeApi api = new CardChargeApi(this);
            api.updatePayConfirm(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    param,
                    SchoolApp.getInstance().getAccessToken());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
