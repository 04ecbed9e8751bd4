/*
 * Shows a full-brightness screen with three barcodes, a fee and a date range, all taken from the
 * card record held in the SchoolApp user profile. onCreate registers the activity and sets the
 * layout, then init sets the toolbar, raises window brightness, loads the profile into cardData,
 * binds the views and renders them. showCard writes into the bound views, so bindViews must run
 * before it. The record it reads is the one CardPeoplePaymentActivity stores after its getPayment
 * call. The back key and the cancel and reset callbacks all finish the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import barcode.BarcodeGenerator;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;

import app.base.NetworkStatusActivity;

import app.util.DateTools;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CardPeopleCodeImageActivity extends NetworkStatusActivity implements ActionListener {

    private AlleTextView dateText;
    private AlleTextView moneyText;

    private AlleTextView barcodeText1;
    private AlleTextView barcodeText2;
    private AlleTextView barcodeText3;

    private ImageView barcodeImage1;
    private ImageView barcodeImage2;
    private ImageView barcodeImage3;

    private SchoolApp session;
    private AccountData userInfo;
    private JSONObject cardData;

    BarcodeGenerator barcodeRenderer;

    /**
     * UK locale gives comma grouping and a dot decimal; init caps the fraction digits at 3, so
     * 1234.56789 formats as "1,234.568" and 1500.0 as "1,500".
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);


    /**
     * showCard treats a null result as missing data and shows an error dialog instead of
     * rendering.
     */
    private void loadCardData() {
        cardData = SchoolApp.getInstance().getUserProfile();
    }

    private void init() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        setupTitle("線上補發卡");
        numberFormat.setMaximumFractionDigits(3);
        barcodeRenderer = new BarcodeGenerator(this);

        // 提高螢幕亮度
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // The value applies to this window only and lies in the range 0 to 1, so 1.0 is full
        // brightness while this screen is in front.
        attributes.screenBrightness = 1.0F;
        getWindow().setAttributes(attributes);

        // Data must be loaded and views bound before showCard, which reads cardData and writes
        // into the bound views.
        loadCardData();
        bindViews();
        showCard();
        afterInit();


    }

    private void showCard() {
        if (cardData != null) {
            // The profile must carry a money value that Double.parseDouble accepts; otherwise it
            // throws, and nothing here catches it.
            Double money = Double.parseDouble(cardData.optString("money"));
            String sDate = cardData.optString("sdate");
            String eDate = cardData.optString("edate");
            // Start and end dates are each formatted with the same pattern code and joined with a
            // tilde, giving a single "start~end" string.
            String date = String.format("%s~%s", DateTools.formatWithPattern(sDate, false, "7"), DateTools.formatWithPattern(eDate, false, "7"));

            String barcode_1_String = cardData.optString("barcode_1");
            // Each barcode string is rendered to a bitmap by BarcodeGenerator, and the same string
            // is shown as text under its image.
            Bitmap barcode_1_bitmap = barcodeRenderer.generate(barcode_1_String);
            String barcode_2_String = cardData.optString("barcode_2");
            Bitmap barcode_2_bitmap = barcodeRenderer.generate(barcode_2_String);
            String barcode_3_String = cardData.optString("barcode_3");
            Bitmap barcode_3_bitmap = barcodeRenderer.generate(barcode_3_String);

            // Glide loads the in-memory bitmap into the view, so no network request is involved.
            Glide.with(this)
                    .load(barcode_1_bitmap)
                    .into(barcodeImage1);
            barcodeText1.setText(barcode_1_String);

            Glide.with(this)
                    .load(barcode_2_bitmap)
                    .into(barcodeImage2);
            barcodeText2.setText(barcode_2_String);

            Glide.with(this)
                    .load(barcode_3_bitmap)
                    .into(barcodeImage3);
            barcodeText3.setText(barcode_3_String);


            moneyText.setText(numberFormat.format(money).concat("元"));
            dateText.setText(date);

        } else {
            // Shown when no profile record is available; the dialog only closes itself and leaves
            // the empty screen open.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("繳費三段式條碼資訊")
                    .setPositiveButton(R.string.confirm, null).show();
        }

    }

    private void bindViews() {
        dateText = (AlleTextView) findViewById(R.id.dateText);
        moneyText = (AlleTextView) findViewById(R.id.moneyText);

        barcodeText1 = (AlleTextView) findViewById(R.id.barcodeText1);
        barcodeText2 = (AlleTextView) findViewById(R.id.barcodeText2);
        barcodeText3 = (AlleTextView) findViewById(R.id.barcodeText3);

        barcodeImage1 = (ImageView) findViewById(R.id.barcode1);
        barcodeImage2 = (ImageView) findViewById(R.id.barcode2);
        barcodeImage3 = (ImageView) findViewById(R.id.barcode3);
    }

    private void afterInit() {

    }


    /**
     * Adds a ToolbarFragment when the container is empty and replaces the existing one otherwise;
     * commitAllowingStateLoss avoids an exception if the activity state has already been saved.
     */
    private void setupTitle(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            fragment = ToolbarFragment.newInstance(title, 4);
            fragmentTransaction.add(R.id.modeltopLayout, fragment);
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commitAllowingStateLoss();

        }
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
        // The reset callback closes the screen in the same way as cancel.
        onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_card_people_code_image);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event finishes the screen; repeats from a held key fall through
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
