/*
 * Shows the signed-in user's physical cards as a swipeable pager and lets the user report a lost
 * card, apply for a replacement, or pay for a pending application. init loads the account, builds
 * the pager adapter and views, wires the listeners, and then requests the card list. The reply
 * reaches onSuccess or onFailure through ApiCallback. onCardListLoaded fills the adapter and calls
 * showCard, which redraws the status panel for the current card. Activities started with request
 * code 1002 or 1243 trigger a fresh list load when they return, so the pager and panel reflect
 * what those screens changed.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.CardChargeApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import widget.CardAdapter;
import widget.CardPagerTransformer;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.models.certificate.ChiayiCertificateActivity;
import tw.com.gartavan.app.scss12.schapp.models.certificate.MyCertificateActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class CardPeopleListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps the text after the last dot of the runtime class name, for example
     * "tw.com.x.CardPeopleListActivity" gives "CardPeopleListActivity", and uses it as the log
     * tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    //var
    private AccountData accountData;
    /**
     * Shown in init and dismissed only by onCardListLoaded or onFailure, so every list request
     * needs to end in one of those two callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in init before bindViews, because bindViews passes it to the transformer and to the
     * pager.
     */
    private CardPagerAdapter pagerAdapter;
    private CardPagerTransformer transformer;

    // view
    private LinearLayout qrcodeBtn;
    private LinearLayout digitalCardBtn;

    private ViewPager viewPager;
    private CardView reportLossBtn;
    private CardView statusBar;
    private CardView applyBtn;
    private CardView paymentStatusLayout;
    private CardView paymentBtn;
    private AlleTextView cardTypeText;
    private AlleTextView statusText;
    private AlleTextView keyoutText;
    private AlleTextView key10Text;
    private AlleTextView dateTitle;
    private AlleTextView activeDateText;
    private AlleTextView paymentStatusText; // 繳費狀態

    private AlleTextView infoCardtypeText;
    private AlleTextView infoNameText;
    private AlleTextView infoIdnoText;
    private AlleTextView infoBirthdayText;
    private AlleTextView eduLevelTitle;
    private AlleTextView eduLevelText;
    private AlleTextView infoEmailText;
    private AlleTextView infoTelText;
    private AlleTextView infoPhoneText;
    private AlleTextView infoResidenceAddressText;
    private AlleTextView infoMailingAddressText;

    private AlleTextView cardNameText;
    private AlleTextView cardTelText;
    private AlleTextView cardPhoneText;
    private AlleTextView cardMailText;
    private AlleTextView cardAddressText;


    private ImageView infoSpanImage;
    private ImageView infoHeadshotImage;
    private ImageView cardSpanImage;
    private ImageView scaleBtn;

    private RelativeLayout infoLayout;
    private RelativeLayout cardLayout;
    private LinearLayout infoSpanLayout;
    private ConstraintLayout cardSpanLayout;

    //data
    private JSONObject selectedCard;
    /**
     * Replaced wholesale by each list reply. It starts empty, so onApplyClick finds nothing to
     * block before the first reply arrives.
     */
    private JSONArray cards = new JSONArray();
    /**
     * Kept across reloads, so after a returning activity refreshes the list, the panel shows the
     * same position again rather than the first card.
     */
    private int selectedIndex = 0;
    private boolean hideEduFields = false; // 部分學校與縣市版本不顯示學歷欄位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application singleton before the layout is built.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_card_people_list);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event closes the screen through onCancel. Repeated events from
        // a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*******************************************************************************************************
     * 初始化
     *******************************************************************************************************/
    private void init() {
        // The account must be read before bindViews, which checks its role, and before
        // hideEduFields, which reads its school number.
        accountData = AccountRepository.getInstance(this).getAccount();
        pagerAdapter = new CardPagerAdapter();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        String schnoStr = accountData.getSchno();
        String packageName = getPackageName();
        // Computed before bindViews, because bindViews reads this flag to hide the education row.
        // For example, a school number "0512" or a package name containing "yunlinschapp" both
        // give true.
        hideEduFields =
                schnoStr.startsWith("05") ||
                        schnoStr.startsWith("20") || // 嘉義
                        packageName.contains("changhuaschapp") || // 彰化
                        packageName.contains("yunlinschapp"); // 雲林
        // Views must be bound before setupListeners attaches click handlers, and before
        // loadCardList, whose reply writes into them.
        bindViews();
        setupExtras();
        setToolbarTitle("線上補發卡");
        setupListeners();
        // Started last, after the progress dialog is already showing. The dialog stays up until
        // the list reply or a failure arrives.
        loadCardList();
    }

    private void setupExtras() {
    }

    private void onQrcodeClick(View view) {
        // The scanner activity starts only when ImageTools.checkCameraPermission returns true.
        // Otherwise nothing is started here.
        if (ImageTools.checkCameraPermission(this)) {
            Intent qrIntent = new Intent(this, QrcodeCheckActivity.class);
            startActivity(qrIntent);
        }
    }

    private void onDigitalCardClick(View view) {
        Class<?> dest = MyCertificateActivity.class;
        // A school number starting with "20" opens ChiayiCertificateActivity. Every other school
        // opens MyCertificateActivity.
        if (accountData.getSchno().startsWith("20")) {
            dest = ChiayiCertificateActivity.class;
        }
        startActivity(new Intent(this, dest));
    }

    private void onReportLossClick(View view) {
        showReportLossDialog();
    }

    private void onApplyClick(View view) {
        // Scans every card, not only the selected one, and the first card with status "60" or "20"
        // stops the flow with its own notice. Entries that fail to parse are skipped, and with no
        // cards the apply screen opens directly.
        for (int i = 0; i < cards.length(); i++) {
            try {
                JSONObject cardItemJson = cards.getJSONObject(i);
                String status = cardItemJson.optString("status");

                if (status.equals("60")) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("您尚有開卡使用中的卡片，不可申請補發卡。")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                } else if (status.equals("20")) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("您有正在申請補發中的卡片，不可申請補發卡。")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Uses the same request code as the payment screen, so a return from either one reloads
        // the card list.
        startActivityForResult(new Intent(this, CardPeopleApplyActivity.class), 1002);
    }

    private void toggleCardSpan(View view) {
        // Flips the receiver section between shown and hidden and swaps the chevron to match.
        if (cardSpanLayout.getVisibility() == View.VISIBLE) {
            cardSpanImage.setImageResource(R.drawable.icon_chevron_down);
            cardSpanLayout.setVisibility(View.GONE);
        } else {
            cardSpanImage.setImageResource(R.drawable.icon_chevron_up);
            cardSpanLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showCard(int index) {
        try {
            // Stores the index and card so that the payment, scale and report-loss actions act on
            // the card now on screen.
            selectedIndex = index;
            selectedCard = cards.getJSONObject(index);
            AppLog.info(className, "nowCard = " + selectedCard);
            // optString returns an empty string for a missing key, so a card without one of these
            // fields shows blank text rather than failing.
            String cardtype = selectedCard.optString("cardname");
            String newstatus = selectedCard.optString("status");
            String statusdesc = selectedCard.optString("statusdesc");
            String rfidkeyout = selectedCard.optString("rfidkeyout");
            String rfidkey10 = selectedCard.optString("rfidkey10");
            String opentimeStr = selectedCard.optString("opentime");
            // Both dates use the same DateTools pattern argument. A card that is missing a date
            // passes an empty string here.
            String opentimeFormat = DateTools.formatWithPattern(opentimeStr, false, "71");
            String applytimeStr = selectedCard.optString("applytime");
            String applytimeFormat = DateTools.formatWithPattern(applytimeStr, false, "71");
            cardTypeText.setText(cardtype);
            // Status "60" shows only the header with the opening date and the report-loss button,
            // and hides the payment, applicant and receiver panels.
            if (newstatus.equals("60")) {
                statusText.setText("開卡使用中");
                statusBar.setCardBackgroundColor(Color.parseColor("#33b487"));
                dateTitle.setText("開卡日期");
                activeDateText.setText(opentimeFormat);
                paymentStatusLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                cardLayout.setVisibility(View.GONE);
                applyBtn.setVisibility(View.GONE);
                reportLossBtn.setVisibility(View.VISIBLE);
            } else if (newstatus.equals("80")) {
                statusText.setText("已停卡");
                statusBar.setCardBackgroundColor(Color.parseColor("#d83200"));
                dateTitle.setText("申請停卡日期");
                activeDateText.setText(applytimeFormat);
                paymentStatusLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                cardLayout.setVisibility(View.GONE);
                applyBtn.setVisibility(View.VISIBLE);
                reportLossBtn.setVisibility(View.GONE);
            } else if (newstatus.equals("20")) {
                //申請中
                String chargestatus = selectedCard.optString("chargestatus"); //1:繳費完成
                statusText.setText("申請補發中");
                statusBar.setCardBackgroundColor(Color.parseColor("#3387b4"));
                dateTitle.setText("申請日期");
                activeDateText.setText(applytimeFormat);
                paymentStatusLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                infoSpanImage.setImageResource(R.drawable.icon_chevron_down);
                infoSpanLayout.setVisibility(View.GONE);
                cardLayout.setVisibility(View.VISIBLE);
                cardSpanImage.setImageResource(R.drawable.icon_chevron_down);
                cardSpanLayout.setVisibility(View.GONE);
                applyBtn.setVisibility(View.GONE);
                reportLossBtn.setVisibility(View.GONE);

                // Only "1" counts as paid. Any other value, including a missing field that reads
                // as an empty string, shows the unpaid text and the pay button.
                if (chargestatus.equals("1")) {
                    paymentStatusText.setText("繳費完成");
                    paymentStatusText.setTextColor(Color.parseColor("#00a04a"));
                    paymentBtn.setVisibility(View.GONE);
                } else {
                    paymentStatusText.setText("尚未繳費");
                    paymentStatusText.setTextColor(Color.parseColor("#b50000"));
                    paymentBtn.setVisibility(View.VISIBLE);
                }
                JSONObject applyJSON = selectedCard.optJSONObject("apply");
                JSONObject receiverJSON = selectedCard.optJSONObject("receiver");

                // The applicant and receiver blocks are filled separately. When either object is
                // absent, its text views keep whatever an earlier card put in them.
                if (applyJSON != null) {
                    String pictureStr = applyJSON.optString("picture");
                    String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
                    String downloadUrl = "oauth_download/service/binary/";
                    // The image address is the base URL followed by the download path and the
                    // picture id. This relies on the base URL already ending in a form that can be
                    // joined directly, as in bindCardImage.
                    String downloadBase = baseUrl.concat(downloadUrl);
                    String media = downloadBase.concat(pictureStr);

                    String cardNameStr = applyJSON.optString("cardname");
                    String nameStr = applyJSON.optString("name");
                    String idnoStr = applyJSON.optString("idno");
                    String birthdayStr = applyJSON.optString("birthday");
                    String birthdayFormat = DateTools.formatWithPattern(birthdayStr, false, "7");
                    String educationStr = applyJSON.optString("education");
                    String mailStr = applyJSON.optString("mail");
                    String homephoneStr = applyJSON.optString("homephone");
                    String mobilephoneStr = applyJSON.optString("mobilephone");
                    String hAddressStr = applyJSON.optString("haddress");
                    String cAddressStr = applyJSON.optString("caddress");

                    // Glide loads the headshot asynchronously into the image view, with no
                    // placeholder or error image set here.
                    Glide.with(this).load(media).into(infoHeadshotImage);
                    infoCardtypeText.setText(cardNameStr);
                    infoNameText.setText(nameStr);
                    infoIdnoText.setText(idnoStr);
                    infoBirthdayText.setText(birthdayFormat);
                    eduLevelText.setText(educationStr);
                    infoEmailText.setText(mailStr);
                    infoTelText.setText(homephoneStr);
                    infoPhoneText.setText(mobilephoneStr);
                    infoResidenceAddressText.setText(hAddressStr);
                    infoMailingAddressText.setText(cAddressStr);
                }

                // Receiver fields fill the collapsible section that toggleCardSpan shows and
                // hides.
                if (receiverJSON != null) {
                    String nameStr = receiverJSON.optString("name");
                    String phoneStr = receiverJSON.optString("phone");
                    String mobilephoneStr = receiverJSON.optString("mobilephone");
                    String addressStr = receiverJSON.optString("address");
                    String mailStr = receiverJSON.optString("mail");

                    cardNameText.setText(nameStr);
                    cardTelText.setText(phoneStr);
                    cardPhoneText.setText(mobilephoneStr);
                    cardAddressText.setText(addressStr);
                    cardMailText.setText(mailStr);
                }
            }
            // Runs after every branch, so the server's statusdesc replaces the status label chosen
            // above. The fixed label text therefore only applies while statusdesc is read.
            statusText.setText(statusdesc);
            keyoutText.setText(rfidkeyout);
            key10Text.setText(rfidkey10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        qrcodeBtn = findViewById(R.id.qrcodeBtn);
        // 掃描QRcode驗證只在特定套件開放
        if (!getPackageName().equals("tw.com.ischool.ntpc")) {
            qrcodeBtn.setVisibility(View.GONE);
        }

        digitalCardBtn = findViewById(R.id.digitalCardBtn);

        // Accounts whose role is "par" do not get the digital card entry.
        if (accountData.getRole().equals("par")) {
            digitalCardBtn.setVisibility(View.GONE);
        }

        viewPager = findViewById(R.id.viewPager);
        // The transformer is built with the adapter so that it can reach the card views and the
        // base elevation through the CardAdapter methods.
        transformer = new CardPagerTransformer(viewPager, pagerAdapter);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, transformer);
        // Keeps up to three pages on each side of the current one alive, so the adapter's
        // cardViews entries for those positions stay set while nearby cards are swiped.
        viewPager.setOffscreenPageLimit(3);

        reportLossBtn = findViewById(R.id.reportLossBtn);
        statusBar = findViewById(R.id.statusBar);
        applyBtn = findViewById(R.id.applyBtn);
        paymentStatusLayout = findViewById(R.id.paymentStatusLayout);
        paymentBtn = findViewById(R.id.paymentBtn);

        cardTypeText = findViewById(R.id.cardTypeText);
        statusText = findViewById(R.id.statusText);
        keyoutText = findViewById(R.id.keyoutText);
        key10Text = findViewById(R.id.key10Text);
        dateTitle = findViewById(R.id.dateTitle);
        activeDateText = findViewById(R.id.activeDateText);
        paymentStatusText = findViewById(R.id.paymentStatusText);

        infoCardtypeText = findViewById(R.id.infoCardtypeText);
        infoNameText = findViewById(R.id.infoNameText);
        infoIdnoText = findViewById(R.id.infoIdnoText);
        infoBirthdayText = findViewById(R.id.infoBirthdayText);
        eduLevelTitle = findViewById(R.id.infoEduLevelTitle);
        eduLevelText = findViewById(R.id.infoEduLevelText);

        infoEmailText = findViewById(R.id.infoEmailText);
        infoTelText = findViewById(R.id.infoTelText);
        infoPhoneText = findViewById(R.id.infoPhoneText);
        infoResidenceAddressText = findViewById(R.id.infoResidenceAddressText);
        infoMailingAddressText = findViewById(R.id.infoMailingAddressText);

        cardNameText = findViewById(R.id.cardNameText);
        cardTelText = findViewById(R.id.cardTelText);
        cardPhoneText = findViewById(R.id.cardPhoneText);
        cardMailText = findViewById(R.id.cardMailText);
        cardAddressText = findViewById(R.id.cardAddressText);

        // 隱藏學歷欄位
        if (hideEduFields) {
            eduLevelText.setVisibility(View.GONE);
            eduLevelTitle.setVisibility(View.GONE);
        }

        infoSpanImage = findViewById(R.id.infoSpanImage);
        infoHeadshotImage = findViewById(R.id.infoHeadshotImage);
        cardSpanImage = findViewById(R.id.cardSpanImage);
        scaleBtn = findViewById(R.id.scaleBtn);

        infoLayout = findViewById(R.id.infoLayout);
        cardLayout = findViewById(R.id.cardLayout);
        infoSpanLayout = findViewById(R.id.infoSpanLayout);
        cardSpanLayout = findViewById(R.id.cardSpanLayout);
    }

    private void onCardListLoaded(JSONArray para) {
        // Dismissed before the branch, so the dialog closes for an empty list as well as a full
        // one.
        progressDialog.dismiss();
        // The reply replaces the list, which onApplyClick later scans.
        cards = para;
        if (cards.length() > 0) {
            pagerAdapter.setData(cards);
            pagerAdapter.notifyDataSetChanged();
            transformer.setEnabled(true);
            viewPager.setVisibility(View.VISIBLE);
            // Shows the card at the last selected index. On the first load this is position 0,
            // matching the pager's starting page.
            showCard(selectedIndex);
        } else {
            // 沒有實體卡片
            cardTypeText.setText("");
            statusText.setText("您目前沒有實體卡片");
            statusBar.setCardBackgroundColor(Color.parseColor("#3387b4"));
            dateTitle.setText("開卡日期");
            activeDateText.setText("");
            keyoutText.setText("");
            key10Text.setText("");

            paymentStatusLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            applyBtn.setVisibility(View.VISIBLE);
            reportLossBtn.setVisibility(View.GONE);
            // The pager stays hidden after this until a later reload returns cards, which fills
            // the adapter and sets the pager back to visible.
            viewPager.setVisibility(View.GONE);
        }
    }

    private void setupListeners() {

        // Method references keep the click handling in named methods. The QR button is bound even
        // when bindViews has hidden it.
        qrcodeBtn.setOnClickListener(this::onQrcodeClick);
        digitalCardBtn.setOnClickListener(this::onDigitalCardClick);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page the user settles on redraws the status panel and updates selectedCard.
                showCard(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE, so the scale button shows only while no
                // swipe or settle is in progress.
                if (state == 0) {
                    scaleBtn.setVisibility(View.VISIBLE);
                } else {
                    scaleBtn.setVisibility(View.GONE);
                }
            }
        });

        reportLossBtn.setOnClickListener(this::onReportLossClick);
        applyBtn.setOnClickListener(this::onApplyClick);
        paymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cards without a cardentityid send "0" to the payment screen.
                    String cardEntityId = "0";
                    if (selectedCard.has("cardentityid")) {
                        cardEntityId = selectedCard.getString("cardentityid");
                    }
                    Intent intent = new Intent(CardPeopleListActivity.this, CardPeoplePaymentActivity.class);
                    intent.putExtra("cardentityid", cardEntityId);
                    // Returning from payment reloads the list, so the paid status and the pay
                    // button's visibility refresh.
                    startActivityForResult(intent, 1002);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
        });
        scaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is handed over through the application singleton rather than the
                // Intent, so it must be set before the landscape view starts.
                SchoolApp.getInstance().setUserProfile(selectedCard);
                Intent intent = new Intent(CardPeopleListActivity.this, CardPeopleLandCardViewActivity.class);
                startActivity(intent);
            }
        });
        infoSpanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as toggleCardSpan, applied to the applicant section.
                if (infoSpanLayout.getVisibility() == View.VISIBLE) {
                    infoSpanImage.setImageResource(R.drawable.icon_chevron_down);
                    infoSpanLayout.setVisibility(View.GONE);
                } else {
                    infoSpanImage.setImageResource(R.drawable.icon_chevron_up);
                    infoSpanLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        cardSpanImage.setOnClickListener(this::toggleCardSpan);

    }

    private void setToolbarTitle(String title) {
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Adds the toolbar fragment the first time and replaces it on later calls, so the
        // container never holds two toolbars.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            Fragment newFragment = ToolbarFragment.newInstance(title, 0x71);
            ft.add(R.id.modeltopLayout, newFragment);
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved, at the cost that the change can be lost if the activity is restored.
            ft.commitAllowingStateLoss();
        } else {
            Fragment newFragment = ToolbarFragment.newInstance(title, 0x71);
            ft.replace(R.id.modeltopLayout, newFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Pager adapter that keeps one JSON item per page plus a parallel list of live CardViews,
     * which the transformer reads through CardAdapter.
     */
    public class CardPagerAdapter extends PagerAdapter implements CardAdapter {
        /**
         * Holds a CardView only for pages that are currently instantiated. Every other position
         * holds null.
         */
        private List<CardView> cardViews = new ArrayList<>();
        /**
         * Starts at -1 so that the first setPrimaryItem call always counts as a change.
         */
        private int primaryPosition = -1;
        /**
         * Zero until the first page is instantiated, then fixed for the adapter's lifetime.
         */
        private float baseElevation;
        /**
         * Empty until setData runs, so getCount reports zero pages before the first reply.
         */
        private List<JSONObject> items = new ArrayList<>();

        public void setData(JSONArray jsonArray) {
            // Both lists are rebuilt together so that they keep the same length and index order.
            cardViews = new ArrayList<>();
            items = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = null;
                try {
                    item = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cardViews.add(null); // 先放入null項目，之後再賦值

                // A card that fails to parse is stored as null, so positions stay aligned with the
                // JSON array.
                items.add(item);
            }
        }

        @Override
        public float getBaseElevation() {
            return baseElevation;
        }

        @Override
        public CardView getCardView(int position) {
            // Returns null for a page that is not instantiated or has been destroyed.
            return cardViews.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows items, which setData keeps the same length as the reply
            // array.
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.activity_card_people_adapter, container, false);
            // The inflated root is both added to the container and returned as the page key, which
            // isViewFromObject compares by identity.
            container.addView(view);
            JSONObject item = items.get(position);
            bindCardImage(item, view);

            CardView cardView = (CardView) view.findViewById(R.id.cardView);
            // The first instantiated card sets the base elevation, and later cards reuse it. For
            // example, a base of 2 gives each card a maximum elevation of 8.
            if (baseElevation == 0) {
                baseElevation = cardView.getCardElevation();
            }
            cardView.setMaxCardElevation(baseElevation * 4.0F);
            // Filled in place of the null that setData reserved, so the transformer can reach this
            // page's card.
            cardViews.set(position, cardView);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Clears the slot so that a destroyed page is no longer reported by getCardView.
            cardViews.set(position, null);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Runs only when the primary position changes, and updates primaryPosition only when
            // the pager is a DynamicHeightViewPager and the page object is not null.
            if (position != primaryPosition) {
                if (container instanceof DynamicHeightViewPager) {
                    CardView cardView = (CardView) object;
                    DynamicHeightViewPager dynamicHeightViewPager = (DynamicHeightViewPager) container;
                    if (cardView != null) {
                        primaryPosition = position;
                        dynamicHeightViewPager.setActiveView(cardView);
                    }
                }
            }
        }

        private void bindCardImage(JSONObject item, View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image);

            String imgStr = item.optString("layoutfront");
            // The front image is fetched from the same base-URL download path, and a default
            // card icon is used as the placeholder.
            String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
            String downloadUrl = "oauth_download/service/binary/";
            String downloadBase = baseUrl.concat(downloadUrl);
            String media = downloadBase.concat(imgStr);

            // If the front image cannot be loaded, Glide shows the default card icon instead.
            Glide.with(CardPeopleListActivity.this).load(media).error(R.drawable.icon_card_default).into(imageView);
        }
    }

    private void showReportLossDialog() {
        // A rapid repeat tap returns without building a second dialog.
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_card_people_report_lost, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlleTextView contentText = (AlleTextView) dialogView.findViewById(R.id.contentText);
        CardView cancelBtn = (CardView) dialogView.findViewById(R.id.cancelBtn);
        CardView confirmBtn = (CardView) dialogView.findViewById(R.id.confirmBtn);

        SpannableString ss = new SpannableString("此為卡片遺失確認掛失停卡流程，若您的卡片仍在但故障或感應異常，請勿使用此功能! ! 請聯繫卡片背面票證公司電話為您檢測卡片。");
        // Characters 2 to 9 are drawn red and characters 10 to 13 black. Each end index is
        // exclusive.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#fd0000")), 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 05 開頭的學校另加退款帳戶說明
        if (accountData.getSchno().startsWith("05")) {
            String refundMessage = "此為卡片遺失確認掛失停卡流程，若您的卡片仍在但故障或感應異常，請勿使用此功能! ! 請聯繫卡片背面票證公司電話為您檢測卡片。\n\n退款帳戶資訊限填卡片本人帳戶資料";
            ss = new SpannableString(refundMessage);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#fd0000")), 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The range 64–80 is meant to cover the appended refund-account sentence after the two
            // newlines. It must stay within refundMessage's length, so it has to be recounted whenever
            // either sentence changes.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3387b4")), 64, 80, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentText.setText(ss);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The report-loss screen receives the card through the application singleton, so
                // it must be set before the activity starts.
                SchoolApp.getInstance().setUserProfile(selectedCard);

                Intent intent = new Intent(CardPeopleListActivity.this, CardPeopleReportLossActivity.class);
                // Request code 1243 makes onActivityResult reload the list once the report-loss
                // screen closes.
                startActivityForResult(intent, 1243);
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


    @Override
    public void onReset2() {
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // Routes the listener's confirm action through the apply button's click handler, including
        // its check of the current card statuses.
        applyBtn.performClick();
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            progressDialog.dismiss();
            String message = "";
            // Uses the server message when present. Otherwise a local unknown-error string is
            // used.
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon, so "E01:Bad token" shows "Bad token".
            // Without a colon, indexOf returns -1 and the whole message is shown.
            String messageStr = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(messageStr)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for both request codes whatever the result code, so cancelling the child screen
        // also refreshes the list.
        if (requestCode == 1002 || requestCode == 1243) {
            loadCardList();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.info(className, "ApiName = " + apiName + " para = " + para);
        // Only "getList" replies are handled. Replies under any other API name are logged above
        // and otherwise ignored.
        switch (apiName) {
            case "getList":
                onCardListLoaded(para);
                break;
        }
    }

    // parameter
    // none
    protected void loadCardList() {
        // The request body is an empty JSON object. The base URL and access token come from the
        // application singleton.
        JSONObject para = new JSONObject();
        try {
            // The API is given this activity as its callback, so the reply arrives in onSuccess or
            // onFailure here.
            CardChargeApi api = new CardChargeApi(this);
            api.getCardList(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
