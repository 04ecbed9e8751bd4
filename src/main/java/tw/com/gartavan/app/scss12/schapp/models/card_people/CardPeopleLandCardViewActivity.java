package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * Shows the front image of the card that is being reissued, taken from the cached card record.
 */
public class CardPeopleLandCardViewActivity extends NetworkStatusActivity implements ActionListener {

    private ImageView cardImage;

    /**
     * The record is cached by CardPeoplePaymentActivity; if none is cached, the profile is empty,
     * the image id is blank and the loader shows the default card icon.
     */
    private void loadCardImage() {
        JSONObject cardData = SchoolApp.getInstance().getUserProfile();
        String cardImageGuid = cardData.optString("layoutfront");


        // The download address is the base URL with the binary download path and the image id
        // appended, so the base URL must end in a form that this path can follow.
        String cardImageDownloadLink = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(cardImageGuid);

        // The default card icon is given to the loader for use when the image cannot be shown.
        Glide.with(this)
                .load(cardImageDownloadLink)
                .error(R.drawable.icon_card_default)
                .into(cardImage);

    }

    private void init() {
        // Views must be bound before the image load targets cardImage.
        bindViews();
        loadCardImage();
        setupTitle();

    }

    private void bindViews() {
        cardImage = findViewById(R.id.cardImage);
    }

    private void setupTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            fragment = ToolbarFragment.newInstance("線上補發卡", 4);
            fragmentTransaction.add(R.id.modeltopLayout, fragment);
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("線上補發卡", 4));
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
        onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_card_people_land_card_view);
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
}
