/*
 * Shows one tuition charge as a payment code with its dates and amount, driven by the JSON charge
 * and the "type" passed in the launching Intent. onCreate registers with the app session and runs
 * setupPage, which reads the Intent, binds views, fills the screen and wires the buttons in that
 * order. For "qrcode" the QR bitmap is drawn locally from the charge's qrcode field. For "barcode"
 * requestBarcode asks TuitionApi for three codes, and the answer returns through onSuccess to
 * showBarcodes. chargeInfo, codeGenerator and the bound views are shared state that every later
 * step reads, and the back key, onCancel and onReset2 all end the activity with finish.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.TuitionApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import barcode.BarcodeGenerator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class PayeasyCodeImageActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Log tag made from the text after the last dot of the runtime class name, so
     * "...payeasy.PayeasyCodeImageActivity" gives "PayeasyCodeImageActivity".
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Uses UK grouping, and setupPage caps it at three fraction digits, so 12345.0 prints as
     * "12,345" and 1234.5 as "1,234.5" before the currency suffix is added.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    /**
     * Created in setupPage before showChargeDetails draws the QR code and before any showBarcodes
     * call can use it.
     */
    BarcodeGenerator codeGenerator;
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * Charge record parsed from the Intent's "data" extra; it stays null when that extra is not
     * valid JSON.
     */
    private JSONObject chargeInfo;
    /**
     * "barcode" or "qrcode" selects the layout; any other value shows neither code but still fills
     * date and amount.
     */
    private String type;
    private LinearLayout lineBtn;
    private LinearLayout qrcodeBtn;
    private LinearLayout barcodeLayout;
    private LinearLayout questionBtn;
    private LinearLayout qrcodeLayout;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView moneyText;
    private AlleTextView barcodeText1;
    private AlleTextView barcodeText2;
    private AlleTextView barcodeText3;
    private AlleTextView saveBtn;
    private ImageView qrcodeImage;
    private ImageView barcodeImage1;
    private ImageView barcodeImage2;
    private ImageView barcodeImage3;

    /**
     * Reads the two extras the launcher must supply. A JSONException is only printed and leaves
     * chargeInfo null, which showChargeDetails checks before reading the amount and dates.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        String rawData = intent.getStringExtra("data");
        type = intent.getStringExtra("type");
        try {
            chargeInfo = new JSONObject(rawData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_payeasy_code_image);
        setupPage();
    }

    private void setupPage() {
        // Read before showChargeDetails runs, because requestBarcode takes the school number from
        // it.
        accountData = AccountRepository.getInstance(this).getAccount();

        showTitleFragment("學雜費繳費");
        numberFormat.setMaximumFractionDigits(3);
        codeGenerator = new BarcodeGenerator(this);

        // Overrides only this window's brightness, setting it to full while the window is shown;
        // the system brightness setting is not changed.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(layoutParams);

        // Order matters: the Intent data must be loaded and the views bound before
        // showChargeDetails writes to them, and setListeners needs the bound buttons.
        loadIntentData();
        bindViews();
        showChargeDetails();
        setListeners();
    }

    /**
     * Picks the layout for the code type, then fills date and amount from chargeInfo. The barcode
     * path only starts the request here; its codes arrive later through showBarcodes.
     */
    private void showChargeDetails() {
        if (type.equals("barcode")) {
            // In barcode mode the QR button is hidden; in QR mode the line button is hidden
            // instead.
            qrcodeBtn.setVisibility(View.GONE);
            titleText.setText("三段式條碼");
            barcodeLayout.setVisibility(View.VISIBLE);
            qrcodeLayout.setVisibility(View.GONE);
            requestBarcode();
        } else if (type.equals("qrcode")) {
            lineBtn.setVisibility(View.GONE);
            titleText.setText("網路銀行APP Qrcode付款");
            barcodeLayout.setVisibility(View.GONE);
            qrcodeLayout.setVisibility(View.VISIBLE);
            try {
                // The qrcode value is URL-encoded as UTF-8 before being drawn, so spaces become
                // "+" and reserved characters become %XX escapes in the QR payload. UTF-8 is a
                // charset every Java platform must support.
                Bitmap bitmap = codeGenerator.generateQrCode(URLEncoder.encode(chargeInfo.optString("qrcode"), "UTF-8"));
                qrcodeImage.setImageBitmap(bitmap);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (chargeInfo != null) {
            String chargeName = chargeInfo.optString("charge_name");
            // charge_money must be a numeric string; it is parsed to a Double only for display, so
            // "12345" shows as "12,345元".
            Double money = Double.parseDouble(chargeInfo.optString("charge_money"));
            String chargeStatus = chargeInfo.optString("charge_status");
            JSONArray chargeItems = chargeInfo.optJSONArray("charge_items");
            String sdate = chargeInfo.optString("charge_sdate");
            String edate = chargeInfo.optString("charge_edate");
            // Both ends go through the same pattern "7" and are joined with a tilde.
            String dateRange = String.format("%s~%s", DateTools.formatWithPattern(sdate, false, "7"), DateTools.formatWithPattern(edate, false, "7"));
            String memo = chargeInfo.optString("charge_memo");

            dateText.setText(dateRange);
            moneyText.setText(numberFormat.format(money).concat("元"));

            // Status "1", "p" or "P" counts as paid; any other value takes the unpaid branch.
            boolean isPaid = chargeStatus.equals("1") || chargeStatus.equalsIgnoreCase("p");
            int dayCount = 0;
            if (isPaid) {
                String date = chargeInfo.optString("charge_date");
                String time = chargeInfo.optString("charge_time");
                DateTools.formatWithPattern(date.concat(time), false, "0");
                if (time.equals("")) {
                    DateTools.formatWithPattern(date, false, "7");
                }
                String unit = chargeInfo.optString("charge_unit");
            } else {
                try {
                    // Days from the current timestamp (format 8) to the end date. A parse failure
                    // leaves dayCount at 0, and the value is only written to the log.
                    String currentTimestamp = DateTools.currentTimestamp(8);
                    dayCount = DateTools.daysBetween(currentTimestamp, edate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                AppLog.debug(simpleClassName, "dayCount = " + dayCount);
            }
        } else {
            // Reached when the Intent data was missing or not JSON; the button only closes the
            // dialog, and the activity stays open.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage("找不到學雜費資料")
                    .setPositiveButton(getString(R.string.confirm),
                            (dialog, which) -> {
                            })
                    .show();

        }
    }

    /**
     * Every id here must exist in models_payeasy_code_image, since later steps call methods on
     * these views without null checks.
     */
    private void bindViews() {
        saveBtn = findViewById(R.id.saveBtn);
        titleText = findViewById(R.id.titleText);
        dateText = findViewById(R.id.dateText);
        moneyText = findViewById(R.id.moneyText);
        barcodeText1 = findViewById(R.id.barcodeText1);
        barcodeText2 = findViewById(R.id.barcodeText2);
        barcodeText3 = findViewById(R.id.barcodeText3);
        qrcodeImage = findViewById(R.id.qrcode);
        barcodeImage1 = findViewById(R.id.barcode1);
        barcodeImage2 = findViewById(R.id.barcode2);
        barcodeImage3 = findViewById(R.id.barcode3);
        lineBtn = findViewById(R.id.lineBtn);
        qrcodeBtn = findViewById(R.id.qrcodeBtn);
        barcodeLayout = findViewById(R.id.barcodeLayout);
        questionBtn = findViewById(R.id.questionBtn);
        qrcodeLayout = findViewById(R.id.qrcodeLayout);
    }

    private void setListeners() {
        // Saves the QR image to Downloads under charge_name followed by "QRCode". Success is
        // judged only by whether a file exists at the returned path, and isRapidClick drops
        // repeated taps.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick()) {
                    return;
                }
                // The drawing cache holds the ImageView as it is currently rendered, so the saved
                // file is the displayed image and not a freshly generated bitmap.
                qrcodeImage.buildDrawingCache();
                Bitmap bitmap = qrcodeImage.getDrawingCache();
                String savePath = ImageTools.saveToDownloads(PayeasyCodeImageActivity.this, bitmap,
                        String.format("%sQRCode", chargeInfo.optString("charge_name")));
                if (new File(savePath).exists()) {
                    Toast.makeText(PayeasyCodeImageActivity.this, "儲存成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PayeasyCodeImageActivity.this, "儲存失敗", Toast.LENGTH_LONG).show();
                }
            }
        });

        questionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick()) {
                    return;
                }
                showLineDescriptionDialog();
            }
        });
    }

    /**
     * Adds the toolbar on first use and replaces it when the container already holds a fragment,
     * so a second call swaps the title without stacking toolbars.
     */
    private void showTitleFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ToolbarFragment toolbar = ToolbarFragment.newInstance(title, 4);
            ft.add(R.id.modeltopLayout, toolbar);
            ft.commit();
        } else {
            ToolbarFragment toolbar = ToolbarFragment.newInstance(title, 4);
            ft.replace(R.id.modeltopLayout, toolbar);
            ft.commit();
        }
    }

    /**
     * Called from onSuccess for getBarcode. An empty array shows an error dialog. Otherwise only
     * the first object is read: its barcode_1 to barcode_3 strings are drawn and printed under
     * their images, and date and amount are written again from chargeInfo. A missing key gives an
     * empty string to the generator.
     */
    private void showBarcodes(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage("沒有取得BARCODE資訊")
                    .setPositiveButton(getString(R.string.confirm),
                            (dialog, which) -> {
                            })
                    .show();
        } else {
            JSONObject barcodeInfo = jsonArray.getJSONObject(0);
            String code1 = barcodeInfo.optString("barcode_1");
            Bitmap barcode1 = codeGenerator.generateBarcode(code1);
            String code2 = barcodeInfo.optString("barcode_2");
            Bitmap barcode2 = codeGenerator.generateBarcode(code2);
            String code3 = barcodeInfo.optString("barcode_3");
            Bitmap barcode3 = codeGenerator.generateBarcode(code3);

            String sdate = chargeInfo.optString("charge_sdate");
            String edate = chargeInfo.optString("charge_edate");
            String dateRange = String.format("%s~%s", DateTools.formatWithPattern(sdate, false, "7"), DateTools.formatWithPattern(edate, false, "7"));
            dateText.setText(dateRange);

            Double money = Double.parseDouble(chargeInfo.optString("charge_money"));
            moneyText.setText(numberFormat.format(money).concat("元"));

            Glide.with(this).load(barcode1).into(barcodeImage1);
            barcodeText1.setText(code1);
            Glide.with(this).load(barcode2).into(barcodeImage2);
            barcodeText2.setText(code2);
            Glide.with(this).load(barcode3).into(barcodeImage3);
            barcodeText3.setText(code3);
        }
    }

    private void showLineDescriptionDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(this);
        View eventLayout = adbInflater.inflate(R.layout.dialog_payeasy_line_description, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(eventLayout);

        AlleTextView confirmBtn = (AlleTextView) eventLayout.findViewById(R.id.confirmBtn);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Shared exit path for the back key and onReset2.
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes the activity; repeats from a held key go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {

        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {
            case "getBarcode":
                showBarcodes(response);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {

        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + para);
        try {
            switch (apiName) {
                case "getPrint":
                case "getBarcode":
                case "getReceipt":
                    // The dialog is dismissed for these three request names only when it is not
                    // null.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
            }

            // Falls back to the unknown-error string, then drops everything up to the first colon:
            // "E01:No data" becomes "No data", and text without a colon stays whole because
            // indexOf gives -1.
            String errorText = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            errorText = errorText.substring(errorText.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(errorText)
                    .setPositiveButton(getString(R.string.confirm),
                            (dialog, which) -> {
                            })
                    .show();
        } catch (Exception e) {
            // Any failure while building the message is printed, and then no dialog is shown.
            e.printStackTrace();
        }
    }

    /**
     * accountData, chargeInfo and session must already be set. Any exception, including a null
     * chargeInfo, is only printed, and then no request is sent.
     */
    public void requestBarcode() {
        JSONObject param = new JSONObject();
        try {
            param.put("schno", accountData.getSchno());
            param.put("stdno", chargeInfo.optString("stdno"));
            // Sent as an int; optInt gives 0 when the key is missing or not numeric.
            param.put("charge_id", chargeInfo.optInt("charge_id"));
            TuitionApi api = new TuitionApi(this);
            api.getBarcode(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
