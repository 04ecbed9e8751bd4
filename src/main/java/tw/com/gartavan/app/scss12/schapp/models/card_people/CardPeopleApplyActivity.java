/*
 * Runs a three-step card reissue form: pick a card type, optionally upload a photo and confirm
 * personal and address details, then enter delivery details and submit. Every server request goes
 * through CardChargeApi and comes back to onSuccess or onFailure, which route it by API name to a
 * handler. Startup requests fetch login flags, card types, education levels, the stored personal
 * record and apply settings, and the stored record then drives a county, city and town cascade for
 * each address block. Submission chains three requests: create the card record, write its fee
 * charge, then create the online payment before opening the payment screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.CardChargeApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;
import files.FilePicker;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Acts as the ApiCallback for every CardChargeApi it creates, so all replies arrive in onSuccess
 * or onFailure here; onCancel and onReset2 come from ActionListener and both step back through the
 * form.
 */
public class CardPeopleApplyActivity
        extends NetworkStatusActivity
        implements ApiCallback, ActionListener, TabSelectListener {

    private final String TAG = "CardPeopleApplyActivity";

    private RecyclerView cardTypeRecycler;
    private CardTypeAdapter cardTypeAdapter;
    private LayoutInflater inflater;
    /**
     * Tab captions built in setupTabs; index 0 is card type, 1 card info and 2 delivery, matching
     * the setSelectedIndex calls made by the step buttons.
     */
    private List<JSONObject> tabItems = new ArrayList<>();
    /**
     * Card types from getTypeList, read directly by CardTypeAdapter, so replacing the list and
     * calling notifyDataSetChanged is enough to refresh the grid.
     */
    private List<JSONObject> cardList = new ArrayList<>();
    /**
     * Kept by setupTabs so the step buttons can move the highlighted tab.
     */
    private TabFragment tabFragment;

    private LinearLayout cardTypeLayout;
    /**
     * Replaced with a new dialog in loadCities, loadTowns (once initializing is over) and
     * submitApplication, so every dismiss acts on the most recently created dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by captureImage when the camera option is chosen; onActivityResult fixes its orientation
     * and takes its path.
     */
    private File cameraFile = null;
    private FilePicker imagePicker;
    private ImageTools imageHelper;
    /**
     * Photo that submitApplication sends as base64; set from the scaled file in onActivityResult
     * and from the image view in onPhotoNextClick.
     */
    private Bitmap pictureBitmap;
    private LinearLayout cardPicLayout;
    private AlleTextView cardPicTypeText;
    AlleTextView cardPicPreBtn;
    private CardView cardPicUploadBtn;
    private CardView cardPicNextBtn;
    private ImageView cardPicImage;
    private LinearLayout cardInfoLayout;
    private AlleTextView infoCardTypeText;
    private AlleTextView infoNameText;
    private AlleTextView infoIdnoText;
    private AlleTextView infoBirthdayText;
    /**
     * Shows the zip code of the chosen residence city and is sent as hzip_code; mailingZipText
     * does the same for the mailing block.
     */
    private AlleTextView residenceZipText;
    private AlleTextView mailingZipText;
    private AlleTextView eduLevelTitle;
    AlleTextView cardInfoPreBtn;
    private Spinner eduLevelSpinner;
    private Spinner residenceCountySpinner;
    private Spinner residenceCitySpinner;
    private Spinner residenceTownSpinner;
    private EditText residenceNeighborhoodEdit;
    private Spinner mailingCountySpinner;
    private Spinner mailingCitySpinner;
    private Spinner mailingTownSpinner;
    private EditText mailingNeighborhoodEdit;
    private EditText emailEdit;
    private EditText telEdit;
    private EditText phoneEdit;
    private EditText residenceAddressEdit;
    private EditText mailingAddressEdit;
    private CheckBox sameAddressCheck;
    private CardView infoNextBtn;
    private LinearLayout deliveryLayout;
    private CardView deliveryCard;
    private CardView deliveryNextBtn;
    private AlleTextView deliveryDateText;
    private AlleTextView deliveryFeeText;
    /**
     * Holds the delivery zip code: set from the delivery city's zip_code or copied from the
     * mailing zip, and sent as send_zip_code and as the bracketed prefix of send_address.
     */
    private AlleTextView deliveryAddressText;
    AlleTextView deliveryPreBtn;
    private CheckBox deliveryInfoCheck;
    private EditText deliveryNameEdit;
    private EditText deliveryTelEdit;
    private EditText deliveryPhoneEdit;
    private EditText deliveryEmailEdit;
    private EditText deliveryAddressEdit;
    private EditText deliveryNeighborhoodEdit;
    private Spinner deliveryCountySpinner;
    private Spinner deliveryCitySpinner;
    private Spinner deliveryTownSpinner;

    private AccountData userInfo;
    /**
     * Parallel to the education spinner with no placeholder entry, so a spinner position is also
     * the list index.
     */
    private List<JSONObject> educationList = new ArrayList<>();
    /**
     * Shared by all three county spinners; spinner position p maps to index p-1 because position 0
     * holds the 請選擇 placeholder.
     */
    private List<JSONObject> countryList = new ArrayList<>();
    /**
     * City and town lists per address block, offset by one from their spinner positions in the
     * same way as countryList.
     */
    private List<JSONObject> residenceCityList = new ArrayList<>();
    private List<JSONObject> residenceTownList = new ArrayList<>();
    private List<JSONObject> mailingCityList = new ArrayList<>();
    private List<JSONObject> mailingTownList = new ArrayList<>();
    private List<JSONObject> deliveryCityList = new ArrayList<>();
    private List<JSONObject> deliveryTownList = new ArrayList<>();
    /**
     * Chosen county, city and town per block; an empty JSONObject means nothing is chosen, which
     * shows up as an empty optString in the delivery checks and as empty ids on submit.
     */
    private JSONObject residenceCountyData = new JSONObject();
    private JSONObject residenceCityData = new JSONObject();
    private JSONObject residenceTownData = new JSONObject();
    private JSONObject mailingCountyData = new JSONObject();
    private JSONObject mailingCityData = new JSONObject();
    private JSONObject mailingTownData = new JSONObject();
    private JSONObject deliveryCountyData = new JSONObject();
    private JSONObject deliveryCityData = new JSONObject();
    private JSONObject deliveryTownData = new JSONObject();

    /**
     * Set by the county and city spinners' touch listeners and cleared once a selection is
     * handled, so those item listeners can tell a user pick from a programmatic setSelection.
     */
    private boolean userTouched;
    // while true, spinners are auto-filled from the stored address data
    private boolean initializing = true;
    /**
     * Linked student of a parent account, found in loadBasdat and read by submitApplication for
     * seat number, grade and class.
     */
    private StudentInfo guardianInfo;
    /**
     * First record of the getBasdat reply; gives the stored ids that preselect the address cascade
     * and the name, ID number, birthday and sex sent on submit.
     */
    private JSONObject studentData;
    /**
     * Default apply type and number; onMatterLoaded replaces both when the settings reply carries
     * a fill_list entry, and submitApplication sends them as apply_type and apply_typeno.
     */
    private String applyType = "首次申辦";
    /**
     * basdata of the selected card; only substring tests are made on it, so an empty value means
     * neither a photo step nor an education level.
     */
    private String cardBasdata = "";
    private int applyTypeNo = 0;
    /**
     * Fee and first-apply flag of the selected card, set from the getCardInfo reply and sent with
     * the card record and the fee charge.
     */
    private double cardFee;
    private boolean firstApply;
    /**
     * Id of the card record created by insertCard; it ties together the fee charge, the online
     * payment and the extra passed to the payment screen.
     */
    private int cardEntityId;
    private JSONObject selectedCard;
    private final int noneCode = 0;
    private final int unsetCode = 0;
    /**
     * Local path of the picked or captured photo; the text after its last dot is sent as
     * picture_fname.
     */
    private String pictureFilePath = "";
    /**
     * Login flags from getCardLogin: a first-time applicant passes the getCardInfo check only when
     * firstTimeStatus is "1", any other applicant only when fillStatus is "1".
     */
    String fillStatus = "0";
    String firstTimeStatus = "0";

    private String pickMimeType = "";


    /**
     * Fills one block's town spinner from a getGenTown reply, with label h for residence, c for
     * mailing and d for delivery taken from the API name suffix. The reply index of the stored
     * htown_id or ctown_id is remembered so the residence or mailing spinner can be preselected
     * while initializing.
     */
    private void onTownsLoaded(JSONArray array,String label) throws JSONException {
        // Dismisses the dialog loadTowns showed, or the startup dialog while initializing, since
        // no new one is created then.
        progressDialog.dismiss();
        String townid1=studentData.optString("htown_id");
        String townid2=studentData.optString("ctown_id");
        int selection1 =0;
        int selection2 =0;

        List<JSONObject> towns =new ArrayList<>();

        // One slot larger than the reply so position 0 can hold the placeholder; a reply of three
        // towns gives a spinner of four entries.
        String[] nameList = new String[array.length()+1];
        nameList[0]="請選擇";
        for(int i=0;i<array.length();i++){
            JSONObject profile = array.getJSONObject(i);
            // If the stored id matches the entry at index 2, selection1 becomes 2 and the spinner
            // is later set to position 3, past the placeholder.
            if(profile.optString("town_id").equals(townid1)){
                selection1 =i;
            }
            if(profile.optString("town_id").equals(townid2)){
                selection2 =i;
            }
            towns.add(profile);
            nameList[i+1] = profile.optString("town");
        }

        ArrayAdapter<String> townAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, nameList);


        // Replacing the list and clearing the town data here keeps spinner positions and townList
        // indexes in step for the town item listener.
        if(label.equals("h")){
            residenceTownList = towns;
            residenceTownSpinner.setAdapter(townAdapter);
            residenceTownData = new JSONObject();
            // Only residence and mailing are preselected, and only while initializing; the
            // delivery block always starts on the placeholder.
            if(initializing) {
                residenceTownSpinner.setSelection(selection1 + 1);
            }
        }else if(label.equals("c")){
            mailingTownList = towns;
            mailingTownSpinner.setAdapter(townAdapter);
            mailingTownData = new JSONObject();
            // userTouched is cleared here, so a later programmatic setSelection on a county or
            // city spinner is not taken as a touch.
            userTouched = false;
            if(initializing) {
                mailingTownSpinner.setSelection(selection2+1);
            }
        }else if(label.equals("d")){
            deliveryTownList = towns;
            deliveryTownSpinner.setAdapter(townAdapter);
            deliveryTownData = new JSONObject();
        }
    }

    /**
     * Stores the card types for the grid. An empty reply shows an error whose confirm calls
     * onCancel, which finishes the activity when no later step layout is visible; entries that
     * fail to parse are skipped.
     */
    private void onCardTypesLoaded(JSONArray array) {
        if(array.length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage("缺少卡別資料")
                    .setPositiveButton(R.string.confirm,this::onMissingCardTypeDismissed)
                    .show();
        }else {
            // A fresh list is assigned rather than appended to, and the adapter sees it because it
            // reads the cardList field on every call.
            cardList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject profile = array.getJSONObject(i);
                    cardList.add(profile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cardTypeAdapter.notifyDataSetChanged();
            // With exactly one card type the selection grid is passed over and that card is opened
            // at once.
            if(array.length()==1){
                showCard(0);
            }
        }
    }

    /**
     * Builds one adapter, with the placeholder at position 0, and shares it across all three
     * county spinners, which keeps their positions interchangeable for the same-address copies.
     */
    private void onCountriesLoaded(JSONArray array) throws JSONException {

        String countryid1=studentData.optString("hcountry_id");
        String countryid2=studentData.optString("ccountry_id");
        int selection1 =0;
        int selection2 =0;

        countryList = new ArrayList<>();
        String[] nameList = new String[array.length()+1];
        nameList[0]="請選擇";
        for(int i=0;i<array.length();i++){
            JSONObject profile = array.getJSONObject(i);
            if(profile.optString("country_id").equals(countryid1)){
                selection1 =i;
            }
            if(profile.optString("country_id").equals(countryid2)){
                selection2 =i;
            }
            countryList.add(profile);
            nameList[i+1] = profile.optString("country");
        }

        ArrayAdapter<String> countyAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, nameList);

        residenceCountySpinner.setAdapter(countyAdapter);
        mailingCountySpinner.setAdapter(countyAdapter);
        deliveryCountySpinner.setAdapter(countyAdapter);


        // Setting these selections fires the residence and mailing county listeners, which accept
        // it because initializing is true and then call loadCities with labels h and c, continuing
        // the cascade.
        if(initializing) {
            residenceCountySpinner.setSelection(selection1+1);
            mailingCountySpinner.setSelection(selection2+1);
        }


        // Ends the initializing phase 5000 ms later; after that nothing is auto-selected and each
        // city or town load shows its own progress dialog.
        new Handler(Looper.myLooper()).postDelayed(this::finishInitialLoad, 5000);
    }

    /**
     * Unlike the address lists no placeholder is added, so the spinner starts on the first
     * education level and its position indexes educationList directly.
     */
    private void onEducationLoaded(JSONArray array) throws JSONException {
        educationList = new ArrayList<>();
        String[] nameList = new String[array.length()];
        for(int i=0;i<array.length();i++){
            JSONObject profile = array.getJSONObject(i);
            educationList.add(profile);
            nameList[i] = profile.optString("desc");
        }

        ArrayAdapter<String> eduAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, nameList);

        eduLevelSpinner.setAdapter(eduAdapter);
    }

    /**
     * Fills one block's city spinner from a getGenCity reply, using the same label, placeholder
     * and index-plus-one preselection as onTownsLoaded.
     */
    private void onCitiesLoaded(JSONArray array,String label) throws JSONException {
        progressDialog.dismiss();
        String cityid1=studentData.optString("hcity_id");
        String cityid2=studentData.optString("ccity_id");
        int selection1 =0;
        int selection2 =0;


        List<JSONObject> cities =new ArrayList<>();

        String[] nameList = new String[array.length()+1];
        nameList[0]="請選擇";
        for(int i=0;i<array.length();i++){
            JSONObject profile = array.getJSONObject(i);
            if(profile.optString("city_id").equals(cityid1)){
                selection1 =i;
            }
            if(profile.optString("city_id").equals(cityid2)){
                selection2 =i;
            }
            cities.add(profile);
            nameList[i+1] = profile.optString("city");
        }

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, nameList);


        // Each branch clears the town spinner and town data, because towns belong to the previous
        // city and the new town list arrives only after a city is selected.
        if(label.equals("h")){
            residenceCityList = cities;
            residenceCitySpinner.setAdapter(cityAdapter);
            residenceCityData = new JSONObject();
            residenceTownSpinner.setAdapter(null);
            residenceTownData = new JSONObject();
            if(initializing) {
                // While initializing, this selection fires the residence city listener, which
                // loads the towns and shows the zip code.
                residenceCitySpinner.setSelection(selection1 + 1);
            }
        }else if(label.equals("c")){
            mailingCityList = cities;
            mailingCitySpinner.setAdapter(cityAdapter);
            mailingCityData = new JSONObject();
            mailingTownSpinner.setAdapter(null);
            mailingTownData = new JSONObject();
            if(initializing) {
                mailingCitySpinner.setSelection(selection2 + 1);
            }
        }else if(label.equals("d")){
            deliveryCityList = cities;
            deliveryCitySpinner.setAdapter(cityAdapter);
            deliveryCityData = new JSONObject();
            deliveryTownSpinner.setAdapter(null);
            deliveryTownData = new JSONObject();
        }


    }

    /**
     * Reads only the first entry of the first record's fill_list; with an empty reply or a missing
     * or empty list the defaults stay.
     */
    private void onMatterLoaded(JSONArray array) throws JSONException {
        if(array.length()>0){
            JSONArray fillList = array.getJSONObject(0).optJSONArray("fill_list");
            if(fillList!=null && fillList.length()>0) {
                JSONObject data = fillList.getJSONObject(0);
                applyTypeNo = data.optInt("id");
                applyType = data.optString("type");
            }
        }
    }

    /**
     * Handles the fee charge written by payCardFee. A first record with value above 0 moves on to
     * requestPayment; an empty reply or a value of 0 or less shows the error and ends the chain.
     */
    private void onActchargeResult(JSONArray array, JSONObject extra) throws JSONException {
        AppLog.log(TAG,"extra = "+extra);
        // Fixed fallback text, replaced by the first entry of check_error_list[0].error when the
        // server sends one; the same pattern appears in the other two submission handlers.
        String errorMessage="繳費資料寫入失敗";
        JSONArray list = extra.optJSONArray("check_error_list");
        if(list!=null && list.length()>0) {
            JSONArray errorList = list.getJSONObject(0).optJSONArray("error");
            if (errorList != null && errorList.length() > 0) {
                errorMessage = errorList.getString(0);
            }
        }
        // Dismissed before either branch, so requestPayment runs with no progress dialog showing.
        progressDialog.dismiss();
        if(array.length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else {
            int result = array.getJSONObject(0).optInt("value");
            if(result>0){
                requestPayment();
            }else{
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error).setMessage(errorMessage)
                        .setPositiveButton(R.string.confirm,null)
                        .show();
            }
        }

    }

    /**
     * Handles the card record created by submitApplication; on success the progress dialog stays
     * up for the fee charge, and only the failure paths dismiss it.
     */
    private void onInsertCardResult(JSONArray array, JSONObject extra) throws JSONException {
        AppLog.log(TAG,"extra = "+extra);
        String errorMessage="資料寫入失敗";
        JSONArray list = extra.optJSONArray("check_error_list");
        if(list!=null && list.length()>0) {
            JSONArray errorList = list.getJSONObject(0).optJSONArray("error");
            if (errorList != null && errorList.length() > 0) {
                errorMessage = errorList.getString(0);
            }
        }

        if(array.length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            progressDialog.dismiss();
        }else {
            JSONObject data = array.getJSONObject(0);
            int result= data.optInt("value");
            if(result>0){
                // Must be stored before payCardFee, which sends it as source_id.
                cardEntityId =data.optInt("id");
                payCardFee();
            }else{
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error).setMessage(errorMessage)
                        .setPositiveButton(R.string.confirm,null)
                        .show();

                progressDialog.dismiss();
            }
        }

    }

    /**
     * Last step of submission: a first record with value above 0 opens CardPeoplePaymentActivity
     * with cardEntityId as a string extra and closes this screen.
     */
    private void onOnlinePayResult(JSONArray array, JSONObject extra) throws JSONException {
        AppLog.log(TAG,"extra = "+extra);
        String errorMessage="產生繳費資料失敗";
        JSONArray list = extra.optJSONArray("check_error_list");
        if(list!=null && list.length()>0) {
            JSONArray errorList = list.getJSONObject(0).optJSONArray("error");
            if (errorList != null && errorList.length() > 0) {
                errorMessage = errorList.getString(0);
            }
        }
        progressDialog.dismiss();
        if(array.length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else {
            int result = array.getJSONObject(0).optInt("value");
            if(result>0){
                // Set before finish so the calling screen receives RESULT_OK.
                setResult(RESULT_OK);
                Intent nextIntent = new Intent(this,
                        CardPeoplePaymentActivity.class);
                nextIntent.putExtra("cardentityid",String.valueOf(cardEntityId));
                startActivity(nextIntent);
                finish();
            }else{
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error).setMessage(errorMessage)
                        .setPositiveButton(R.string.confirm,null)
                        .show();
            }
        }

    }

    private void initDefaults() {
    }

    /**
     * The adapter is built before findViews because findViews attaches it to the grid, findViews
     * runs before the setup calls that use the views, and setupListeners runs before the loads so
     * the spinner listeners exist when the country reply arrives.
     */
    private void initAll() {
        imagePicker = new FilePicker(this);
        imageHelper = new ImageTools(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        cardTypeAdapter = new CardTypeAdapter(this);
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // Startup dialog; the javadoc on onBasdataLoaded names where it is dismissed on success.
        progressDialog.show();
        findViews();
        initDefaults();
        setupToolbar();
        setupTabs();
        setupListeners();
        setupBackButtons();
        loadLoginInfo();
        loadEducationList();
        loadBasdat();
        loadSystemConfig();
    }

    private void setupBackButtons() {
        // The underline span covers the whole label, and the same string is shared by all three
        // back buttons.
        SpannableString backBtnString = new SpannableString("回上一步");
        backBtnString.setSpan(new UnderlineSpan(), 0, "回上一步".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cardPicPreBtn.setText(backBtnString);
        cardInfoPreBtn.setText(backBtnString);
        deliveryPreBtn.setText(backBtnString);

        if(cardBasdata.contains("16")){
            PersonalPhotoLoader.loadSelfPhoto(cardPicImage);
            cardPicImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * which is the index of the tapped entry: 0 starts a camera capture into cameraFile, 1 opens
     * the picker for any image type; both results come back through onActivityResult.
     */
    private void onPhotoSourceSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (which) {
            case 0:
                cameraFile = imageHelper.captureImage();
                break;
            case 1:
                pickMimeType = "image/*";
                imagePicker.pick(pickMimeType);
                break;
        }
    }

    private void onMissingBasdataDismissed(DialogInterface dialog, int which) {
        onCancel();
    }

    /**
     * Ends auto-fill; also reached by a tap on the card info layout.
     */
    private void finishInitialLoad() {
        initializing=false;
    }

    private void onPhotoUploadClick(View view){
        showPhotoSourceDialog();
    }
    /**
     * Returns from the photo step to card type selection and moves the tab back to 0.
     */
    private void onPhotoBackClick(View view){
        tabFragment.setSelectedIndex(0);
        cardTypeLayout.setVisibility(View.VISIBLE);
        cardPicLayout.setVisibility(View.GONE);
    }

    /**
     * Returning false lets the spinner still handle the touch and open its list; the flag only
     * marks the next selection as a user pick.
     */
    private boolean onResidenceCityTouch(View view, MotionEvent event) {
        userTouched = true;
        return false;
    }

    private boolean onMailingCityTouch(View view, MotionEvent event) {
        userTouched = true;
        return false;
    }

    private boolean onDeliveryCityTouch(View view, MotionEvent event) {
        userTouched = true;
        return false;
    }

    /**
     * When checked, copies the residence block into the mailing block, assigning the same
     * JSONObjects, lists and adapter rather than copies; unchecking leaves the copied values in
     * place.
     */
    private void onSameAsResidenceClick(View view) {
        if(sameAddressCheck.isChecked()){
            mailingCountyData = residenceCountyData;
            // The county listener reloads cities only when userTouched or initializing is set, so
            // otherwise the city adapter copied next stays in place.
            mailingCountySpinner.setSelection(residenceCountySpinner.getSelectedItemPosition());

            mailingCityList=residenceCityList;
            mailingCityData =residenceCityData;
            mailingCitySpinner.setAdapter(residenceCitySpinner.getAdapter());
            mailingCitySpinner.setSelection(residenceCitySpinner.getSelectedItemPosition());


            mailingTownList=residenceTownList;
            mailingTownData=residenceTownData;
            mailingTownSpinner.setAdapter(residenceTownSpinner.getAdapter());
            mailingTownSpinner.setSelection(residenceTownSpinner.getSelectedItemPosition());


            mailingNeighborhoodEdit.setText(residenceNeighborhoodEdit.getText());
            mailingAddressEdit.setText(residenceAddressEdit.getText());
            mailingZipText.setText(residenceZipText.getText());
        }
    }
    /**
     * When checked, copies the contact fields and the mailing block into the delivery block,
     * taking the name from the displayed name text.
     */
    private void onSameAsMailingClick(View view) {
        if(deliveryInfoCheck.isChecked()){
            deliveryNameEdit.setText(infoNameText.getText());
            deliveryTelEdit.setText(telEdit.getText());
            deliveryPhoneEdit.setText(phoneEdit.getText());
            deliveryEmailEdit.setText(emailEdit.getText());

            deliveryCountyData =mailingCountyData;
            // The delivery county listener reacts only to userTouched, so this selection does not
            // start a city load that would replace the adapter copied next.
            deliveryCountySpinner.setSelection(mailingCountySpinner.getSelectedItemPosition());

            deliveryCityList=mailingCityList;
            deliveryCityData=mailingCityData;
            deliveryCitySpinner.setAdapter(mailingCitySpinner.getAdapter());
            deliveryCitySpinner.setSelection(mailingCitySpinner.getSelectedItemPosition());

            deliveryTownList=mailingTownList;
            deliveryTownData=mailingTownData;
            deliveryTownSpinner.setAdapter(mailingTownSpinner.getAdapter());
            deliveryTownSpinner.setSelection(mailingTownSpinner.getSelectedItemPosition());

            deliveryNeighborhoodEdit.setText(mailingNeighborhoodEdit.getText());
            deliveryAddressEdit.setText(mailingAddressEdit.getText());

            // The mailing zip goes into deliveryAddressText, which holds the delivery zip.
            deliveryAddressText.setText(mailingZipText.getText());
        }
    }

    /**
     * Takes the bitmap from whatever the image view shows; a null drawable leaves any earlier
     * pictureBitmap in place. Without a bitmap the user is asked for a photo, otherwise the info
     * step opens, with the tab already at 1 from showCard.
     */
    private void onPhotoNextClick(View view){
        BitmapDrawable drawable = (BitmapDrawable) cardPicImage.getDrawable();
        if (drawable != null) {
            pictureBitmap = drawable.getBitmap();
        }
        if(pictureBitmap==null){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請上傳大頭照")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else {
            cardInfoLayout.setVisibility(View.VISIBLE);
            cardPicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Goes back to the photo step when the card needs one, otherwise to card type selection with
     * tab 0.
     */
    private void onInfoBackClick(View view){
        if(cardBasdata.contains("16")){
            cardInfoLayout.setVisibility(View.GONE);
            cardPicLayout.setVisibility(View.VISIBLE);
        }else{
            cardInfoLayout.setVisibility(View.GONE);
            cardTypeLayout.setVisibility(View.VISIBLE);
            tabFragment.setSelectedIndex(0);
        }

    }
    /**
     * Requires email, home phone and mobile number, checked in that order with one message at a
     * time; the address fields are not checked at this step.
     */
    private void onInfoNextClick(View view){
        if(emailEdit.getText().toString().isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入電子郵件")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(telEdit.getText().toString().isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入電話")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(phoneEdit.getText().toString().isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入手機號碼")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else{
            tabFragment.setSelectedIndex(2);
            cardInfoLayout.setVisibility(View.GONE);
            deliveryLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns from delivery to the info step and moves the tab back to 1.
     */
    private void onDeliveryBackClick(View view){
        tabFragment.setSelectedIndex(1);
        cardInfoLayout.setVisibility(View.VISIBLE);
        deliveryLayout.setVisibility(View.GONE);
    }
    /**
     * Checks name, phone, email, county, city, town and street address in that order and stops at
     * the first gap; mobile number and neighborhood are optional, and the town is checked by its
     * name field. Passing every check asks for confirmation, whose confirm button runs
     * submitApplication through SubmitClickListener.
     */
    private void onDeliveryNextClick(View view) {
        if(deliveryNameEdit.getText().toString().isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入領卡人姓名")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(deliveryTelEdit.getText().toString().isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入領卡人電話")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(deliveryEmailEdit.getText().toString().isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入電子郵件")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(deliveryCountyData.optString("country_id").isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇收件縣市")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(deliveryCityData.optString("city_id").isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇收件區域")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(deliveryTownData.optString("town").isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇收件村里")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else if(deliveryAddressEdit.getText().toString().isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入地址")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }else{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice).setMessage("送出後將無法修改，確認送出申請?"
                    +"\n\n"
                    +"親愛的客戶您好：\n" +
                    "受疫情影響，服務人員調度受居家或分流影響，部分商品出貨作業稍有延遲，請您耐心等候，不便之處敬請見諒，誠摯的謝謝您。")
                    .setPositiveButton(R.string.confirm,new SubmitClickListener(this))
                    .setNegativeButton(R.string.cancel,null)
                    .show();


        }
    }

    /**
     * Same role as the city touch listeners: mark the next county selection as a user pick without
     * consuming the touch.
     */
    private boolean onResidenceCountyTouch(View view, MotionEvent event) {
        userTouched = true;
        return false;
    }
    private boolean onMailingCountyTouch(View view, MotionEvent event) {
        userTouched = true;
        return false;
    }
    private boolean onDeliveryCountyTouch(View view, MotionEvent event) {
        userTouched = true;
        return false;
    }
    private void onMissingCardTypeDismissed(DialogInterface dialog, int which) {
        onCancel();
    }

    /**
     * Opens the card type at the given grid position: stores it, requests its fee and first-apply
     * status through loadCardInfo, labels both steps with its name and moves to tab 1.
     */
    private void showCard(int index) {
        selectedCard = cardList.get(index);
        cardBasdata = selectedCard.optString("basdata");
        loadCardInfo();

        String cardName =selectedCard.optString("cardname");
        cardPicTypeText.setText(cardName);
        infoCardTypeText.setText(cardName);

        tabFragment.setSelectedIndex(1);
        // "16" in basdata: the card needs a photo
        if(cardBasdata.contains("16")) {
            cardTypeLayout.setVisibility(View.GONE);
            cardPicLayout.setVisibility(View.VISIBLE);
        }else{
            cardTypeLayout.setVisibility(View.GONE);
            cardInfoLayout.setVisibility(View.VISIBLE);
        }

        // "10" in basdata: the card needs the education level
        if(!cardBasdata.contains("10")) {
            eduLevelSpinner.setVisibility(View.GONE);
            eduLevelTitle.setVisibility(View.GONE);
        }
    }

    private void showPhotoSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, this::onPhotoSourceSelected)
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * This is the only place the initAll progress dialog is dismissed on success. Server name and
     * ID number fall back to the userInfo values when empty. The country list is requested only
     * after studentData exists, because onCountriesLoaded reads the stored ids from it.
     */
    private void onBasdataLoaded(JSONArray array) throws JSONException {
        progressDialog.dismiss();
        if(array.length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage("缺少basdat資料")
                    .setPositiveButton(R.string.confirm,this::onMissingBasdataDismissed)
                    .show();
        }else {
            studentData = array.getJSONObject(0);
            String name = studentData.optString("name");
            if(name.length()<1){
                name = userInfo.getName();
            }
            String idno = studentData.optString("idno");
            if(idno.length()<1){
                idno = userInfo.getIdentity();
            }
            infoNameText.setText(name);
            infoIdnoText.setText(idno);
            infoBirthdayText.setText(DateTools.formatWithPattern(studentData.optString("birthday"),false,"7"));

            emailEdit.setText(studentData.optString("mail"));
            telEdit.setText(studentData.optString("homephone"));
            phoneEdit.setText(studentData.optString("mobilephone"));

            // h fields belong to the residence block and c fields to the mailing block, matching
            // the h and c labels of the cascade.
            residenceNeighborhoodEdit.setText(studentData.optString("haddress"));
            residenceAddressEdit.setText(studentData.optString("hroad"));

            mailingNeighborhoodEdit.setText(studentData.optString("caddress"));
            mailingAddressEdit.setText(studentData.optString("croad"));
            // Requested last so studentData is in place when the country reply reads the stored
            // ids.
            loadCountries();
        }
    }

    /**
     * Adds the toolbar fragment to an empty container or replaces the existing one, so running it
     * again never leaves two.
     */
    private void setupToolbar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(fragmentManager.findFragmentById(R.id.modeltopLayout)==null){
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("線上補發卡", 4));
            transaction.commit();
        }else{
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("線上補發卡", 4));
            transaction.commit();
        }
    }

    /**
     * Each tab is passed as its JSON text, for example {"name":"選擇卡別"}. columns is the tab count
     * capped at 4, so three tabs give 3 columns.
     */
    public void setupTabs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById( R.id.switchTabLayout);
        tabItems = new ArrayList<>();
        try {
            JSONObject tab = new JSONObject();
            tab.put("name", "選擇卡別");
            tabItems.add(tab);
            tab = new JSONObject();
            tab.put("name", "卡片資訊");
            tabItems.add(tab);
            tab = new JSONObject();
            tab.put("name", "領卡資訊");
            tabItems.add(tab);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int gridSize = tabItems.size();
        String[] gridData = new String[gridSize];
        for (int i = 0; i < tabItems.size(); i++) {
            gridData[i] = tabItems.get(i).toString();
        }

        int columns = (gridSize >= 4) ? 4 : gridSize;
        TabFragment tabFragment = TabFragment.newInstanceWithType(gridData,0,columns,10);
        this.tabFragment = tabFragment;

        // Adds into an empty container or replaces an existing fragment, as setupToolbar does.
        if(fragment==null){
            transaction.add(R.id.switchTabLayout, tabFragment); //第一個引數是外觀容器的ID, 第二個引數是Fragment
            transaction.commit();
        }else{
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        }
    }

    /**
     * Chooses whose personal record to load: a sch account sends its own identity, a par account
     * sends the ID number of its linked student from StudentStore, and other roles send no idno.
     * If the linked student is missing, the startup dialog is dismissed, a non-cancelable error
     * steps back via onCancel and no request is sent.
     */
    protected void loadBasdat() {
        JSONObject param = new JSONObject();
        try {
            param.put("angular_module","web-card_fill");
            if(userInfo.getRole().equals("sch")) {
                param.put("idno", userInfo.getIdentity());
            }else if(userInfo.getRole().equals("par")) {
                StudentStore ss = StudentStore.getInstance(this);
                StudentInfo studentInfo = ss.findByIdText(userInfo.getParStdid());
                guardianInfo = studentInfo;
                if(studentInfo==null){
                    progressDialog.dismiss();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error).setCancelable(false).setMessage("家長身分找不到對應的學生資料")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            })
                            .show();
                    return;
                }else {
                    param.put("idno", studentInfo.getIdno());
                }
            }


            CardChargeApi api = new CardChargeApi(this);
            api.getBasdat(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps back by clicking the back button of the visible step, checking the latest step first,
     * and finishes only when none of the three step layouts is visible.
     */
    @Override
    public void onCancel() {
        if(deliveryLayout.getVisibility()==View.VISIBLE) {
            deliveryPreBtn.performClick();

        }else if(cardInfoLayout.getVisibility()==View.VISIBLE) {
            cardInfoPreBtn.performClick();

        }else if(cardPicLayout.getVisibility()==View.VISIBLE) {
            cardPicPreBtn.performClick();

        }else{
            finish();
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * The card holder is the linked student's ID number for par accounts and the account's own
     * identity for every other role; the reply is handled in onSuccess under getCardInfo.
     */
    protected void loadCardInfo(){
        JSONObject param = new JSONObject();
        try {
            param.put("cardcateid", selectedCard.opt("cardcateid"));
            if(userInfo.getRole().equals("par")) {
                StudentStore ss = StudentStore.getInstance(this);
                StudentInfo studentInfo = ss.findByIdText(userInfo.getParStdid());
                param.put("cardholder", studentInfo.getIdno());
            }else {
                param.put("cardholder", userInfo.getIdentity());
            }

            CardChargeApi api = new CardChargeApi(this);
            api.getCardInfo(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply sets the two status flags and then calls loadTypeList, so the flags are in place
     * before any card can be picked and checked.
     */
    protected void loadLoginInfo(){
        JSONObject param = new JSONObject();
        try {

            CardChargeApi api = new CardChargeApi(this);
            api.getCardLogin(SchoolApp.getInstance().getTargetUrlBase(),param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadEducationList(){
        JSONObject param = new JSONObject();
        try {

            CardChargeApi api = new CardChargeApi(this);
            api.getEducationList(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The label is appended to the API name, for example getGenCity_h, so onSuccess can route the
     * reply to the right block. While initializing no new dialog is created, so the startup dialog
     * stays the one dismissed by the reply.
     */
    protected void loadCities(String countryId,String label) {
        if(!initializing){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        JSONObject param = new JSONObject();
        try {

            CardChargeApi api = new CardChargeApi(this);
            param.put("keyword", "getGenCity");
            param.put("country_id", countryId);
            api.selectAddr("getGenCity"+"_"+label,SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * One request whose reply fills all three county spinners.
     */
    protected void loadCountries() {

        JSONObject param = new JSONObject();
        try {

            CardChargeApi api = new CardChargeApi(this);
            param.put("keyword", "getGenCountry");
            api.selectAddr("getGenCountry",SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as loadCities, with names such as getGenTown_c.
     */
    protected void loadTowns(String cityid,String label) {
        if(!initializing){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        JSONObject param = new JSONObject();
        try {

            CardChargeApi api = new CardChargeApi(this);
            param.put("keyword", "getGenTown");
            param.put("city_id", cityid);
            api.selectAddr("getGenTown"+"_"+label,SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the apply settings for the card fill module; the reply sets applyType and
     * applyTypeNo.
     */
    protected void loadSystemConfig() {

        JSONObject param = new JSONObject();
        try {
            param.put("angular_module","web-card_fill");
            param.put("typelib_fill","1,2");
            param.put("typelib_stop","1,2,3");
            CardChargeApi api = new CardChargeApi(this);
            api.getMatter(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadTypeList(){
        JSONObject param = new JSONObject();
        try {

            CardChargeApi api = new CardChargeApi(this);
            api.getTypeList(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Second step of submission, called only after insertCard succeeds. Links the charge to the
     * new record through source_id and charges cardFee; user_role stays sch for school accounts
     * and becomes std for every other role.
     */
    protected void payCardFee() {

        JSONObject param = new JSONObject();
        try {
            param.put("source_schno","DB2ADMIN");
            param.put("source_table", "CARD_ENTITY");
            param.put("source_id", cardEntityId);
            param.put("pay_title","卡片補發費用");
            param.put("pay_amount",cardFee);
            param.put("pay_serial",1);
            param.put("user_schno",userInfo.getSchno());
            param.put("user_role",userInfo.getRole().equals("sch")?"sch":"std");
            param.put("user_id",-1);
            param.put("idno", studentData.opt("idno"));
            param.put("pay_detail","");
            param.put("angular_module","web-card_fill");
            CardChargeApi api = new CardChargeApi(this);
            api.insertActcharge(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the insertCard request: delivery details at the top level and the applicant's
     * profile, addresses and optional photo under basdat_data. Any unchosen county, city or town
     * is sent as an empty string, since optString on an empty JSONObject returns one.
     */
    protected void submitApplication() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject param = new JSONObject();
        try {

            param.put("method","insertEntityData");
            JSONArray studentArray = new JSONArray();
            studentArray.put(studentData.optString("idno"));
            param.put("idnos",studentArray);
            param.put("source","");
            param.put("cardfee",cardFee);
            param.put("apply_typeno",applyTypeNo);
            param.put("apply_type",applyType);
            param.put("card_cate_id",selectedCard.optInt("cardcateid"));
            param.put("is_batch",false);
            param.put("is_send",true);
            param.put("send_name",deliveryNameEdit.getText().toString());



            // Format with a neighborhood: zip Z, county A, city B, town C, neighborhood 7 and road
            // R give "(Z) ABC7鄰R".
            String addressData = String.format("(%s) %s%s%s%s鄰%s",deliveryAddressText.getText(),deliveryCountyData.optString("country"),
                    deliveryCityData.optString("city"), deliveryTownData.optString("town"),deliveryNeighborhoodEdit.getText(), deliveryAddressEdit.getText());

            // Without a neighborhood the 鄰 segment is left out, giving "(Z) ABCR" for the same
            // values.
            param.put("send_address",deliveryNeighborhoodEdit.getText().toString().isEmpty()?String.format("(%s) %s%s%s%s",deliveryAddressText.getText(),
                    deliveryCountyData.optString("country"), deliveryCityData.optString("city"), deliveryTownData.optString("town"), deliveryAddressEdit.getText()):addressData);

            param.put("send_phone",deliveryTelEdit.getText());
            param.put("send_email",deliveryEmailEdit.getText());
            param.put("send_mobile",deliveryPhoneEdit.getText());
            param.put("send_country_id",deliveryCountyData.optString("country_id"));
            param.put("send_city_id",deliveryCityData.optString("city_id"));
            param.put("send_zip_code",deliveryAddressText.getText());
            param.put("receive_type","A");
            param.put("schno",userInfo.getSchno());
            param.put("send_unit_status","B");
            param.put("face_id",null);
            param.put("angular_module","web-card_fill");
            param.put("auth_type","login_custom");
            JSONObject basData = new JSONObject();
            basData.put("schno",userInfo.getSchno());
            basData.put("schname",userInfo.getSchname());
            basData.put("name",studentData.opt("name"));
            basData.put("idno", studentData.opt("idno"));
            basData.put("mail",emailEdit.getText());
            basData.put("homephone",telEdit.getText());
            basData.put("contactphone",telEdit.getText());
            basData.put("mobilephone",phoneEdit.getText());
            basData.put("contactphone2",phoneEdit.getText());
            basData.put("birthday",studentData.opt("birthday"));
            basData.put("birthday_desc",DateTools.formatWithPattern(studentData.optString("birthday"),false,"7"));
            // Education is read only for cards whose basdata contains 10; the spinner position
            // indexes educationList with no offset.
            if(cardBasdata.contains("10")) {
                JSONObject edu = educationList.get(eduLevelSpinner.getSelectedItemPosition());
                basData.put("education", edu.optString("code"));
                basData.put("education_desc", edu.optString("desc"));
            }
            basData.put("sex",studentData.opt("sex"));
            // Only "1" maps to 男; any other value, including an empty one, maps to 女.
            basData.put("sex_desc",studentData.optString("sex").equals("1")?"男":"女");

            basData.put("ccountry_id",mailingCountyData.optString("country_id"));
            basData.put("ccity_id",mailingCityData.optString("city_id"));
            basData.put("ctown_id",mailingTownData.optString("town_id"));
            basData.put("czip_code",mailingZipText.getText());
            basData.put("croad",mailingAddressEdit.getText());
            basData.put("caddress",mailingNeighborhoodEdit.getText());

            basData.put("hcountry_id",residenceCountyData.optString("country_id"));
            basData.put("hcity_id",residenceCityData.optString("city_id"));
            basData.put("htown_id",residenceTownData.optString("town_id"));
            basData.put("haddress",residenceNeighborhoodEdit.getText());
            basData.put("hroad",residenceAddressEdit.getText());
            basData.put("hzip_code",residenceZipText.getText());


            basData.put("token",userInfo.getAccessToken());
            basData.put("cardfee",cardFee);
            basData.put("firsttime",firstApply);
            basData.put("pay_detail","");
            basData.put("apply_time2",DateTools.formatWithPattern(DateTools.currentTimestamp(8),false,"7"));
            if(pictureBitmap!=null) {
                basData.put("picture_base64", ImageTools.encodeToBase64(pictureBitmap));
                // Text after the last dot, so a path ending photo.jpg gives jpg; with no dot,
                // lastIndexOf gives -1 and the whole path is sent.
                basData.put("picture_fname",pictureFilePath.substring(pictureFilePath.lastIndexOf(".")+1));
            }
            basData.put("prn_table","");

            if(userInfo.getRole().equals("par")) {
                basData.put("no",guardianInfo.getSeatNo());
                basData.put("year",guardianInfo.getGrade());
                // The class name is looked up by grade followed by class number, so grade 2 and
                // class 05 give the key 205.
                basData.put("student_class", CourseCache.getInstance(this).getClassName(guardianInfo.getGrade().concat(guardianInfo.getClassNo())));
                basData.put("classno",guardianInfo.getClassNo());
            }


            // Same bracketed format as send_address, built from the mailing block; the residence
            // version follows below.
            String addressData2 = String.format("(%s) %s%s%s%s鄰%s",mailingZipText.getText(),mailingCountyData.optString("country"),
                    mailingCityData.optString("city"), mailingTownData.optString("town"), mailingNeighborhoodEdit.getText(),mailingAddressEdit.getText());
            basData.put("contactaddr",mailingNeighborhoodEdit.getText().toString().isEmpty()?String.format("(%s) %s%s%s%s",mailingZipText.getText(),
                    mailingCountyData.optString("country"), mailingCityData.optString("city"), mailingTownData.optString("town"), mailingAddressEdit.getText()):addressData2);

            basData.put("contactname",studentData.opt("name"));

            String addressData3 = String.format("(%s) %s%s%s%s鄰%s",residenceZipText.getText(),residenceCountyData.optString("country"),
                    residenceCityData.optString("city"), residenceTownData.optString("town"), residenceNeighborhoodEdit.getText(), residenceAddressEdit.getText());

            basData.put("homeaddr",residenceNeighborhoodEdit.getText().toString().isEmpty()?String.format("(%s) %s%s%s%s",residenceZipText.getText(),
                    residenceCountyData.optString("country"), residenceCityData.optString("city"), residenceTownData.optString("town"), residenceAddressEdit.getText()):addressData3);

            param.put("basdat_data",basData);



            CardChargeApi api = new CardChargeApi(this);
            api.insertCard(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Third step of submission: asks for an online payment on the card record, with the reply
     * going to onOnlinePayResult.
     */
    protected void requestPayment() {

        JSONObject param = new JSONObject();
        try {
            param.put("source_schno","DB2ADMIN");
            param.put("source_table", "CARD_ENTITY");
            param.put("source_id", cardEntityId);
            param.put("pay_method","tsbcon");
            param.put("pay_device","app");
            param.put("angular_module","web-card_fill");
            CardChargeApi api = new CardChargeApi(this);
            api.insertOnlinePay(SchoolApp.getInstance().getTargetUrlBase(),param,SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }




    @Override
    public void onTabSelected(int index) {

    }

    /**
     * Shows the text after the first colon, so "E1:timeout" shows "timeout"; with no colon indexOf
     * gives -1, start becomes 0 and the whole message is shown.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
            String rawData;
            if (error.has("message")) {
                rawData = error.getString("message");
            } else {
                rawData = getString(R.string.unkoown_error);
            }
            int start = rawData.indexOf(":")+1;
            String message = rawData.substring(start);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(TAG,"ApiName = "+apiName+" para = "+array);
        switch (apiName) {
            case "insertOnlinePay":
                onOnlinePayResult(array, extra);
                break;
            case "insertActcharge":
                onActchargeResult(array, extra);
                break;
            case "getCardLogin":
                // With an empty reply the flags keep their "0" defaults; the type list is
                // requested either way.
                if(array.length()>0){
                    JSONObject data = array.getJSONObject(0);
                    fillStatus = data.optString("fill_status");
                    firstTimeStatus = data.optString("first_time_status");
                }
                loadTypeList();
                break;
            case "getGenCountry":
                onCountriesLoaded(array);
                break;
            case "getBasdat":
                onBasdataLoaded(array);
                break;
            case "getEducationList":
                onEducationLoaded(array);
                break;
            case "getMatter":
                onMatterLoaded(array);
                break;
            case "insertCard":
                onInsertCardResult(array, extra);
                break;
            case "getTypeList":
                onCardTypesLoaded(array);
                break;
            case "getCardInfo":
                if(array.length()>0){
                    JSONObject data = array.getJSONObject(0);
                    cardFee = data.optDouble("cardfee");
                    firstApply = data.optBoolean("firstapply");
                    // A first-time applicant is blocked unless firstTimeStatus is "1" and then
                    // skips the fillStatus check through the break; any other applicant is blocked
                    // unless fillStatus is "1". Both dialogs are non-cancelable and step back via
                    // onCancel.
                    if(firstApply){
                        if(!firstTimeStatus.equals("1")){
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.notice).setCancelable(false)
                                    .setMessage("補發失敗！\n您未曾持有【"
                                            + selectedCard.optString("cardname")
                                            + "】，無法進行補發。\n若為初次申辦，請聯繫貴單位製卡承辦人員，謝謝！")
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onCancel();
                                        }
                                    })
                                    .show();
                        }
                        break;
                    }
                    if(!fillStatus.equals("1")){
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notice).setCancelable(false)
                                .setMessage("補發失敗！目前系統不開放補發卡申請，無法進行補發。")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onCancel();
                                    }
                                })
                                .show();
                    }
                }
                break;
            default:
                if(apiName.startsWith("getGenCity")){
                    // split("_")[1] takes the block label, so getGenCity_h gives h.
                    onCitiesLoaded(array, apiName.split("_")[1]);
                    break;
                }
                if(apiName.startsWith("getGenTown")){
                    onTownsLoaded(array, apiName.split("_")[1]);
                }
                break;
        }
    }


    /**
     * Shows cardList as a grid of card images and names; tapping an item opens that card type
     * through showCard.
     */
    private class CardTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;


        public CardTypeAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Reads the outer field on every call, so the replaced list from onCardTypesLoaded is
            // picked up.
            return cardList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CardTypeViewHolder holder = (CardTypeViewHolder) viewHolder;
            JSONObject data = cardList.get(position);

            String name = data.optString("cardname");
            String layoutFile = data.optString("layoutfront");
            // The image URL is the server base URL followed by the binary download path and the
            // card's front layout file.
            String address = SchoolApp.getInstance().getTargetUrlBase()
                    .concat("oauth_download/service/binary/").concat(layoutFile);
            // If the image cannot be loaded the default card icon is shown.
            Glide.with(CardPeopleApplyActivity.this)
                    .load(address)
                    .error(R.drawable.icon_card_default)
                    .into(holder.cardImage);
            holder.nameText.setText(name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_card_people_apply_card_type_list_item, parent, false);

            return new CardTypeViewHolder(itemView);
        }
        class CardTypeViewHolder extends RecyclerView.ViewHolder {

            CardView cardView;
            ImageView cardImage;
            AlleTextView nameText;

            CardTypeViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                cardImage = itemView.findViewById(R.id.cardImage);
                nameText = itemView.findViewById(R.id.nameText);

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item's current position in cardList, passed straight to showCard.
                        int position = getAdapterPosition();
                        showCard(position);
                    }
                });
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if(requestCode==9973) {

                if(data!=null) {
                    pictureFilePath = FilePicker.getPath(this,data.getData());

                }

            }else if(requestCode == 9981 && resultCode == RESULT_OK){
               if(cameraFile!=null){
                   imageHelper.fixOrientation(cameraFile);
                   pictureFilePath = cameraFile.getAbsolutePath();
               }
            }

            Bitmap scaledBitmap = ImageTools.loadScaledBitmap(pictureFilePath);
            pictureBitmap = scaledBitmap;
            // A null bitmap leaves the image view as it was, and onPhotoNextClick reads the view,
            // so an earlier photo still counts there.
            if (scaledBitmap != null) {
                cardPicImage.setImageBitmap(scaledBitmap);
                cardPicImage.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers with SchoolApp and sets the layout before initAll, which needs the layout for
        // findViews.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_card_people_apply);
        initAll();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is handled, so holding the key does not step back
        // repeatedly; the event is consumed and goes through onCancel.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void findViews() {
        cardTypeLayout = findViewById(R.id.cardTypeLayout);
        cardTypeRecycler = findViewById(R.id.cardTypeRecyclerView);
        // Card types are laid out two per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        cardTypeRecycler.setLayoutManager(layoutManager);
        cardTypeRecycler.setAdapter(cardTypeAdapter);

        cardPicLayout = findViewById(R.id.cardPicLayout);
        cardPicTypeText = findViewById(R.id.cardPicTypeText);
        cardPicPreBtn = findViewById(R.id.cardPicPreBtn);
        cardPicUploadBtn = findViewById(R.id.cardPicUploadBtn);
        cardPicNextBtn = findViewById(R.id.cardPicNextBtn);
        cardPicImage = findViewById(R.id.cardPicImage);

        cardInfoLayout = findViewById(R.id.cardInfoLayout);
        infoCardTypeText = findViewById(R.id.infoCardtypeText);
        infoNameText = findViewById(R.id.infoNameText);
        infoIdnoText = findViewById(R.id.infoIdnoText);
        infoBirthdayText = findViewById(R.id.infoBirthdayText);
        residenceZipText = findViewById(R.id.infoResidenceAddressText);
        mailingZipText = findViewById(R.id.infoMailingAddressText);
        cardInfoPreBtn = findViewById(R.id.cardInfoPreBtn);
        eduLevelTitle = findViewById(R.id.infoEduLevelTitle);
        eduLevelSpinner = findViewById(R.id.infoEduLevelSpinner);
        residenceCountySpinner = findViewById(R.id.infoResidenceAddressCountySpinner);
        residenceCitySpinner = findViewById(R.id.infoResidenceAddressCitySpinner);
        residenceTownSpinner = findViewById(R.id.infoResidenceAddressTownSpinner);
        residenceNeighborhoodEdit = findViewById(R.id.infoResidenceAddressNeighborhoodEdit);
        mailingCountySpinner = findViewById(R.id.infoMailingAddressCountySpinner);
        mailingCitySpinner = findViewById(R.id.infoMailingAddressCitySpinner);
        mailingTownSpinner = findViewById(R.id.infoMailingAddressTownSpinner);
        mailingNeighborhoodEdit = findViewById(R.id.infoMailingAddressNeighborhoodEdit);
        emailEdit = findViewById(R.id.infoEmailEdit);
        telEdit = findViewById(R.id.infoTelEdit);
        phoneEdit = findViewById(R.id.infoPhoneEdit);
        residenceAddressEdit = findViewById(R.id.infoResidenceAddressEdit);
        mailingAddressEdit = findViewById(R.id.infoMailingAddressEdit);
        sameAddressCheck = findViewById(R.id.infoResidenceMailingCheckbox);
        infoNextBtn = findViewById(R.id.cardInfoNextBtn);

        deliveryLayout = findViewById(R.id.cardDeliveryLayout);
        deliveryCard = findViewById(R.id.cardDeliverycardView);
        deliveryNextBtn = findViewById(R.id.cardDeliveryNextBtn);
        deliveryDateText = findViewById(R.id.cardDeliveryDateText);
        deliveryFeeText = findViewById(R.id.cardDeliveryFeeText);
        deliveryAddressText = findViewById(R.id.cardDeliveryAddressText);
        deliveryPreBtn = findViewById(R.id.cardDeliveryPreBtn);
        deliveryInfoCheck = findViewById(R.id.cardDeliveryInfoCheckbox);
        deliveryNameEdit = findViewById(R.id.cardDeliveryNameEdit);
        deliveryTelEdit = findViewById(R.id.cardDeliveryTelEdit);
        deliveryPhoneEdit = findViewById(R.id.cardDeliveryPhoneEdit);
        deliveryEmailEdit = findViewById(R.id.cardDeliveryEmailEdit);
        deliveryAddressEdit = findViewById(R.id.cardDeliveryAddressEdit);
        deliveryCountySpinner = findViewById(R.id.cardDeliveryAddressCountySpinner);
        deliveryCitySpinner = findViewById(R.id.cardDeliveryAddressCitySpinner);
        deliveryTownSpinner = findViewById(R.id.cardDeliveryAddressTownSpinner);
        deliveryNeighborhoodEdit = findViewById(R.id.cardDeliveryAddressNeighborhoodEdit);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        cardPicUploadBtn.setOnClickListener(this::onPhotoUploadClick);
        cardPicPreBtn.setOnClickListener(this::onPhotoBackClick);
        cardPicNextBtn.setOnClickListener(this::onPhotoNextClick);
        cardInfoPreBtn.setOnClickListener(this::onInfoBackClick);
        infoNextBtn.setOnClickListener(this::onInfoNextClick);
        deliveryPreBtn.setOnClickListener(this::onDeliveryBackClick);
        deliveryNextBtn.setOnClickListener(this::onDeliveryNextClick);
        residenceCountySpinner.setOnTouchListener(this::onResidenceCountyTouch);
        mailingCountySpinner.setOnTouchListener(this::onMailingCountyTouch);
        deliveryCountySpinner.setOnTouchListener(this::onDeliveryCountyTouch);
        residenceCountySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(userTouched || initializing){
                    userTouched=false;
                    // Position 0 is the placeholder and clears the choice without loading cities;
                    // position p picks countryList entry p-1, so position 3 gives index 2.
                    if(position==0){
                        residenceCountyData =new JSONObject();
                    }else{
                        residenceCountyData =countryList.get(position-1);
                        loadCities(residenceCountyData.optString("country_id"),"h");
                    }

            }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        mailingCountySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(userTouched || initializing){
                    userTouched=false;
                    if(position==0){
                        mailingCountyData =new JSONObject();
                    }else{
                        mailingCountyData =countryList.get(position-1);
                        loadCities(mailingCountyData.optString("country_id"),"c");
                    }

            }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        deliveryCountySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Delivery ignores initializing, so only a user pick loads its cities.
                if(userTouched){
                    userTouched=false;
                    if(position==0){
                        deliveryCountyData =new JSONObject();
                    }else{
                        deliveryCountyData =countryList.get(position-1);
                        loadCities(deliveryCountyData.optString("country_id"),"d");
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        residenceCitySpinner.setOnTouchListener(this::onResidenceCityTouch);
        mailingCitySpinner.setOnTouchListener(this::onMailingCityTouch);
        deliveryCitySpinner.setOnTouchListener(this::onDeliveryCityTouch);
        residenceCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(userTouched || initializing){
                    userTouched=false;
                    if(position==0){
                        residenceCityData =new JSONObject();
                    }else{
                        residenceCityData =residenceCityList.get(position-1);
                        loadTowns(residenceCityData.optString("city_id"),"h");
                        // Choosing a city also shows its zip code for the block, which is later
                        // sent with the address.
                        residenceZipText.setText(residenceCityData.optString("zip_code"));
                    }

            }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mailingCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(userTouched || initializing){
                    userTouched=false;
                    if(position==0){
                        mailingCityData =new JSONObject();
                    }else{
                        mailingCityData =mailingCityList.get(position-1);
                        loadTowns(mailingCityData.optString("city_id"),"c");
                        mailingZipText.setText(mailingCityData.optString("zip_code"));
                    }

            }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        deliveryCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(userTouched){
                    userTouched=false;
                    if(position==0){
                        deliveryCityData =new JSONObject();
                    }else{
                        deliveryCityData =deliveryCityList.get(position-1);
                        loadTowns(deliveryCityData.optString("city_id"),"d");
                        deliveryAddressText.setText(deliveryCityData.optString("zip_code"));
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        residenceTownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Town listeners have no flag check, so the chosen town data always follows what
                // the spinner shows.
                if(position==0){
                    residenceTownData =new JSONObject();
                }else{
                    residenceTownData =residenceTownList.get(position-1);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mailingTownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position==0){
                    mailingTownData =new JSONObject();
                }else{
                    mailingTownData =mailingTownList.get(position-1);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        deliveryTownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position==0){
                    deliveryTownData =new JSONObject();
                }else{
                    deliveryTownData =deliveryTownList.get(position-1);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sameAddressCheck.setOnClickListener(this::onSameAsResidenceClick);
        deliveryInfoCheck.setOnClickListener(this::onSameAsMailingClick);
        // Tapping the info layout background ends initializing at once, without waiting for the
        // 5000 ms timer.
        cardInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log(TAG,"click");
                AppLog.log(TAG,"isfirst = false");
                initializing=false;
            }
        });


    }


}
