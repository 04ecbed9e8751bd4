/*
 * Lets a user view and edit a personnel record: identity, education, two addresses, insurance and
 * pension choices, certificates, skills and bank account, plus a self photo and an account photo.
 * On creation it requests option lists. loadInitData fills the pickers and the bank map, then
 * requests the stored record, and bindPersonData copies that record into the views; this order
 * matters because binding looks up counties and bank names in those lists. Certificates and skills
 * live in lists of JSONObject that the row editors write into directly. On confirm, submitForm
 * validates, uploads each changed photo and new certificate file, and handleUploadResult counts
 * the replies until submitPersonData inserts or updates the record.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import app.util.DateTools;
import app.util.TextUtil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.callback.ApiCallback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.api.UploadService;
import app.api.LeaveAgentService;

import app.data.AccountRepository;
import app.model.AccountData;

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

import app.base.NetworkStatusActivity;

import files.FilePicker;

/**
 * Acts as the ApiCallback for every service it creates and as the ActionListener whose onConfirm
 * submits and onCancel closes the screen. Most state lives in fields shared by click handlers,
 * activity results and network callbacks. The handlers rely on those fields being set in the order
 * that the load and submit paths set them.
 */
public class EduHRPersonEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Shared by the initial load and by each submit. submitForm replaces it with a new dialog, and
     * bindPersonData, onFailure and the insert or update reply dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;

    private CardView accPicCard;

    private AlleTextView birthText;
    private AlleTextView eduText;
    private AlleTextView residenceCountyText;
    private AlleTextView residenceCityText;
    private AlleTextView currCountyText;
    private AlleTextView currCityText;
    private AlleTextView laborRatioText;
    private AlleTextView bankNameText;
    private AlleTextView lastEditDateText;
    private AlleTextView mobileText;

    private EditText nameEdit;
    private EditText idNoEdit;
    private EditText schoolEdit;
    private EditText departEdit;
    private EditText residenceAddrEdit;
    private EditText currAddrEdit;
    private EditText accNameEdit;
    private EditText bankNoEdit;
    private EditText branchNoEdit;
    private EditText branchNameEdit;
    private EditText accNoEdit;
    private EditText emailEdit;

    private RadioGroup sexRadioGroup;
    private RadioGroup healthInsuranceGroup;
    private RadioGroup laborInsuranceGroup;
    private RadioGroup govGroup;

    private RadioButton menRadio;
    private RadioButton womenRadio;
    private RadioButton yesHealthRadio;
    private RadioButton noHealthInsuranceRadio;
    private RadioButton yesLaborInsuranceRadio;
    private RadioButton noLaborInsuranceRadio;
    private RadioButton yesGovRadio;
    private RadioButton noGovRadio;

    private LinearLayout eduButton;
    private LinearLayout residenceCountyButton;
    private LinearLayout residenceCityButton;
    private LinearLayout currCountyButton;
    private LinearLayout currCityButton;
    private LinearLayout laborRatioButton;
    private LinearLayout certLayout;
    private LinearLayout skillLayout;

    private RoundedImageView picView;
    private ImageView accPicView;
    private CheckBox copyResidenceCheck;

    private ImageView certAddButton;
    private ImageView skillAddButton;
    private ImageView cameraButton;

    /**
     * Holds the file returned by ImageTools.captureImage when the camera option is picked.
     * onActivityResult reads it later, so it must outlive the chooser dialog. It stays null until
     * the first camera choice.
     */
    private File cameraFile = null;
    private DatePickerDialog datePickerDialog;
    private ImageTools photoHelper;

    private FilePicker imagePicker;
    /**
     * Simple class name used as the log tag, taken from the text after the last dot of the full
     * name, so for this class it reads EduHRPersonEditActivity.
     */
    private final String tag = this.getClass()
                                    .getName()
                                    .substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Record id from the loaded data. Zero means no stored record was bound, and submitPersonData
     * then inserts instead of updating.
     */
    private int userId = 0;
    /**
     * Holds a server path from the loaded record or from an upload reply, or a local absolute file
     * path after a new photo is chosen. submitForm uploads it only while selfPicChanged is set.
     */
    private String selfPicPath = "";
    /**
     * Same convention as selfPicPath for the account photo, guarded by accPicChanged.
     */
    private String accPicPath = "";
    private String pickMimeType = "";
    /**
     * Names what the next picked or captured image belongs to: "self", "acc", or "cert_N" with N
     * the certificate's index in certs. The chooser sets it and onActivityResult reads it to route
     * the image.
     */
    private String pickTarget = "";
    /**
     * Mobile number from the options reply. It is shown read-only and sent back as out_ctel, and
     * an empty value raises a blocking error in loadInitData.
     */
    private String mobile;

    /**
     * Set only when a new local image is chosen or captured. submitForm uses these flags to decide
     * whether a photo needs uploading.
     */
    private boolean selfPicChanged = false;
    private boolean accPicChanged = false;
    /**
     * Editable rows for certificates and skills. Each JSONObject is the live model of one row:
     * text watchers and pickers write into it, submitPersonData sends certs as they are and joins
     * the skill names, and bindPersonData replaces both lists with fresh ones from the record.
     */
    private List<JSONObject> certs = new ArrayList<>();
    private List<JSONObject> skills = new ArrayList<>();

    private AccountData userInfo;

    /**
     * Set by the birth picker as yyyyMMdd text, matching dateFormat, or copied from the loaded
     * record. refreshBirthLabel fills it from DateTools when it is empty.
     */
    private String birthDate = "";
    /**
     * Display names for the pickers, index-aligned with the JSON arrays below. Entry i of
     * countyNames is the country field of countyList item i, and the same holds for eduNames and
     * the two city arrays. The pickers rely on this alignment to map a chosen index back to its
     * JSON object.
     */
    private String[] eduNames = {};
    private String[] countyNames = {};
    private String[] currCityNames = {};
    private String[] residenceCityNames = {};

    /**
     * Option lists from the options reply. countyList must be set before bindPersonData runs,
     * because it is searched to restore both saved addresses.
     */
    private JSONArray bankList;
    private JSONArray eduList;
    private JSONArray countyList;
    private JSONArray currCityList;
    private JSONArray residenceCityList;

    /**
     * Selected county and city objects for each address; null means nothing is chosen yet.
     * submitForm stops while any of them is null, which lets submitPersonData read their id fields
     * without checks.
     */
    private JSONObject currCity;
    private JSONObject residenceCity;
    private JSONObject currCounty;
    private JSONObject residenceCounty;

    /**
     * Starting date for every date picker. Only the birth picker moves it, so certificate date
     * pickers also open at the last chosen birth date, or at the current date before any choice.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Parses the picker's yyyyMMdd string back into a Date so that calendar can be moved to the
     * chosen birth date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Pension ratio choices shown by showLaborRatioDialog. The chosen text goes into
     * laborRatioText, and submitPersonData strips the percent sign, so "3%" is sent as "3". Entry
     * 0 is a prompt, not a ratio.
     */
    private final String[] laborRatioOptions = {"請選擇",
                                                "1%",
                                                "2%",
                                                "3%",
                                                "4%",
                                                "5%",
                                                "6%"};

    /**
     * Maps bank code to bank name, filled from bank_list in loadInitData. The bank number watcher
     * and bindPersonData look names up here, so a lookup made before the options reply arrives
     * finds nothing.
     */
    private final HashMap<String, String> bankNameMap = new HashMap<>();

    /**
     * Stops submitForm from running again while a submit is in progress. Every validation failure,
     * onFailure, and the insert or update reply set it back to false.
     */
    private boolean submitting = false;
    /**
     * Upload bookkeeping for one submit. pendingUploads counts uploads started, finishedUploads
     * counts replies handled, and handleUploadResult calls submitPersonData once the two meet;
     * submitForm resets both to zero first.
     */
    private int pendingUploads = 0;
    private int finishedUploads = 0;

    /**
     * Appends a blank certificate row only for a negative position, which the add button passes as
     * -1; any other value just redraws the list.
     */
    private void onAddCertClicked(int position) {
        if (position < 0) {
            certs.add(new JSONObject());
        }
        renderCerts();
    }

    /**
     * Appends a blank skill row only for a negative position, as the add button passes -1, then
     * rebuilds the skill views from the list.
     */
    private void onAddSkillClicked(int position) {
        if (position < 0) {
            skills.add(new JSONObject());
        }
        renderSkills();
    }

    /**
     * Validates the form in a fixed order and stops at the first failure with a notice, clearing
     * submitting so the user can try again. Required: name, an ID number in a set format, school,
     * department, both counties and cities, and both address lines; the email is checked only when
     * filled. After validation it starts the uploads and leaves the final save to
     * submitPersonData.
     */
    private void submitForm() {
        if (submitting) return;
        submitting = true;

        if (nameEdit.getText().toString().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入姓名")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        if (idNoEdit.getText().toString().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入身分證字號")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        // The pattern asks for one uppercase letter, then one of 1, 2, 8, 9 or A to D, then eight
        // digits, ten characters in all. The empty check above runs first so that an empty field
        // gets its own message.
        if (TextUtil.isNotMatching("^[A-Z]{1}[1-28-9A-D]{1}[0-9]{8}$", idNoEdit)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入正確的身分證字號")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }


        if (schoolEdit.getText().toString().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入畢業學校")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        if (departEdit.getText().toString().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入畢業科系")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        // Checks the selected objects, not the labels. showCurrCountyPicker nulls the city
        // whenever a county changes, so this check also catches a city still missing after a
        // county switch.
        if (residenceCounty == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇戶籍地址縣市選單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        if (residenceCity == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇戶籍地址鄉鎮市區選單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        if (residenceAddrEdit.getText().toString().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入戶籍地址")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        if (currCounty == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇現居地址縣市選單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        if (currCity == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇現居地址鄉鎮市區選單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        if (currAddrEdit.getText().toString().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入現居地址")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            submitting = false;
            return;
        }

        // Email is optional: an empty field skips the check, while any text must match the Android
        // email address pattern, passed as its regex string.
        if (!emailEdit.getText().toString().isEmpty()) {
            if (TextUtil.isNotMatching(String.valueOf(Patterns.EMAIL_ADDRESS), emailEdit)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("請輸入正確的電子郵件")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                submitting = false;
                return;
            }
        }

        // A fresh progress dialog covers the uploads and the save. The insert or update reply or
        // onFailure dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // Each pendingUploads increment comes before its upload call, and the total is final when
        // this method returns. Example: a new self photo and two new certificate files give three
        // uploads, and submitPersonData runs after the third reply.
        pendingUploads = 0;
        finishedUploads = 0;

        if (selfPicChanged) {
            pendingUploads++;
            uploadAttachment("self", selfPicPath);
        }

        if (accPicChanged) {
            pendingUploads++;
            uploadAttachment("acc", accPicPath);
        }

        // Only certificates flagged isnew hold a local file. Their list index goes into the type
        // string cert_N so that handleUploadResult can write the returned server path back into
        // the same entry.
        for (int i = 0; i < certs.size(); i++) {
            JSONObject cert = certs.get(i);
            if (cert.optBoolean("isnew")) {
                pendingUploads++;
                uploadAttachment(String.format("cert_%d", i), cert.optString("cert_file1"));
            }
        }

        // With nothing to upload, the save runs at once, because no upload reply would ever
        // trigger it.
        if (pendingUploads == 0) {
            submitPersonData();
        }

    }


    /**
     * Sets up the screen and starts the load chain. The progress dialog shown here stays up until
     * bindPersonData or onFailure dismisses it. renderSkills and refreshBirthLabel give the empty
     * form a starting state, and requestTempOptions runs after bindViews because its reply fills
     * views.
     */
    private void initViews() {
        this.userInfo = AccountRepository.getInstance(this)
                                             .getAccount();
        imagePicker = new FilePicker(this);
        photoHelper = new ImageTools(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        showTopFragment("基本資料", 28);
        bindViews();
        bindListeners();
        renderSkills();
        refreshBirthLabel();
        requestTempOptions();
    }

    /**
     * Rebuilds every certificate row from certs, so callers redraw after any change to the list.
     * Each row is bound to its own JSONObject: text watchers and the date picker write straight
     * into it. The delete and photo buttons capture the row's index, which stays correct because
     * each removal triggers a full rebuild.
     */
    private void renderCerts() {
        certLayout.removeAllViews();

        for (int i = 0; i < certs.size(); i++) {
            JSONObject cert = certs.get(i);
            View itemView = LayoutInflater.from(this)
                                          .inflate(R.layout.models_eduhr_person_edit_cert_item,
                                                   null);

            ImageView delButton = itemView.findViewById(R.id.certDelBtn);
            AlleTextView dateText = itemView.findViewById(R.id.certDateText);
            EditText departText = itemView.findViewById(R.id.certDepartEdit);
            EditText noText = itemView.findViewById(R.id.certNoEdit);
            AlleTextView addPicButton = itemView.findViewById(R.id.addPicBtn);
            ImageView certPic = itemView.findViewById(R.id.certPic);

            String _path = cert.optString("cert_file1");

            // A new certificate holds a local file path and is loaded as is. A stored one holds a
            // server path that needs the base URL prefix.
            if (cert.optBoolean("isnew")) {
                Glide.with(this)
                     .load(_path)
                     .into(certPic);
            } else {
                String path = SchoolApp.getInstance().getTargetUrlBase()
                                       .concat(_path);
                Glide.with(this)
                     .load(path)
                     .into(certPic);
            }

            // DateTools formats the stored cert_get_date for the label; the JSON value itself is
            // left untouched.
            dateText.setText(DateTools.formatWithPattern(cert.optString("cert_get_date"), true, "71"));
            // Text is set before the watcher is attached, so filling the row does not write back
            // into the JSON.
            departText.setText(cert.optString("cert_subject_name"));
            departText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count) {
                    try {
                        // Stores the text as typed into this row's JSON on every change, so the
                        // model is current without a separate save step.
                        cert.put("cert_subject_name", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // As with the department field, the number is set before its watcher exists so that
            // filling the row causes no write.
            noText.setText(cert.optString("cert_no"));
            noText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count) {
                    try {
                        cert.put("cert_no", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Certificate date picker. It opens at the shared calendar date but, unlike the birth
            // picker, does not move it.
            dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SchoolApp.getInstance()
                                 .isRapidClick()) return;
                    DatePickerDialog dialog = new DatePickerDialog(EduHRPersonEditActivity.this,
                                                                   new DatePickerDialog.OnDateSetListener() {
                                                                       @Override
                                                                       public void onDateSet(DatePicker view,
                                                                                             int year,
                                                                                             int month,
                                                                                             int dayOfMonth) {
                                                                           String _y = String.valueOf(year);
                                                                           String _m = String.valueOf(month + 1);
                                                                           String _d = String.valueOf(dayOfMonth);
                                                                           // Builds yyyyMMdd from the picker's zero-based
                                                                           // month. Example: month index 2 and day 5 give "3"
                                                                           // and "5", both below the padding limits, so the
                                                                           // tail becomes "0305". A char '0' plus a String
                                                                           // gives a String, so this is text joining, not
                                                                           // arithmetic.
                                                                           String date = _y + (month < 9 ? '0' + _m : _m) + (dayOfMonth < 10 ? '0' + _d : _d);
                                                                           String displayDate = DateTools.formatWithPattern(date,
                                                                                                                            true,
                                                                                                                            "71");
                                                                           dateText.setText(displayDate);

                                                                           try {
                                                                               // The chosen date goes into the row's JSON in the
                                                                               // same yyyyMMdd form that the birth date uses.
                                                                               cert.put("cert_get_date", date);
                                                                           } catch (JSONException e) {
                                                                               e.printStackTrace();
                                                                           }
                                                                       }
                                                                   },
                                                                   calendar.get(Calendar.YEAR),
                                                                   calendar.get(Calendar.MONTH),
                                                                   calendar.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            });
            // Copy of the loop index for the listeners below; it is the row's position in certs at
            // render time.
            final int index = i;
            addPicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this row as the image target; onActivityResult splits this value on
                    // the underscore to find the row.
                    pickTarget = String.format("cert_%d", index);
                    new AlertDialog.Builder(EduHRPersonEditActivity.this).setTitle("請選擇照片來源")
                                                                         .setSingleChoiceItems(new String[]{"相機",
                                                                                                            "圖片庫"},
                                                                                               -1,
                                                                                               new DialogInterface.OnClickListener() {
                                                                                                   @Override
                                                                                                   public void onClick(DialogInterface dialog,
                                                                                                                       int which) {
                                                                                                       dialog.dismiss();
                                                                                                       // Both choices hand off to another activity; the
                                                                                                       // image comes back in onActivityResult, which routes
                                                                                                       // it by pickTarget.
                                                                                                       switch (which) {
                                                                                                           case 0:
                                                                                                               cameraFile = photoHelper.captureImage();
                                                                                                               break;
                                                                                                           case 1:
                                                                                                               pickMimeType = "image/*";
                                                                                                               imagePicker.pickFile(
                                                                                                                       pickMimeType);
                                                                                                               break;
                                                                                                       }
                                                                                                   }
                                                                                               })
                                                                         .setNeutralButton(
                                                                                 "取消",
                                                                                 null)
                                                                         .show();
                }
            });
            // Removing by index shifts later entries down, and the full re-render refreshes each
            // row's captured index to match.
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    certs.remove(index);
                    renderCerts();
                }
            });
            certLayout.addView(itemView);
        }
    }

    /**
     * Replaces the city list and city names of one address with those of the given county. Type
     * "residence" sets the residence fields and any other value sets the current-address fields. A
     * county without city_list gives an empty list and no city choices.
     */
    private void parseCityList(JSONObject item,
                               String type) throws JSONException {
        JSONArray cityList;
        if (item.has("city_list")) {
            cityList = item.getJSONArray("city_list");
        } else {
            cityList = new JSONArray();
        }

        if (type.equals("residence")) {
            residenceCityList = cityList;
            residenceCityNames = new String[cityList.length()];
            for (int i = 0; i < cityList.length(); i++) {
                String city = cityList.getJSONObject(i)
                                      .optString("city");
                residenceCityNames[i] = city;
            }
        } else {
            currCityList = cityList;
            currCityNames = new String[cityList.length()];
            for (int i = 0; i < cityList.length(); i++) {
                String city = cityList.getJSONObject(i)
                                      .optString("city");
                currCityNames[i] = city;
            }
        }
    }

    /**
     * Fills the form from the first record of the stored-data reply, or hides the last-edit label
     * when the reply is empty. It depends on loadInitData having set countyList and bankNameMap:
     * both addresses are restored by searching the counties for the saved ids, and the bank name
     * is looked up by code.
     */
    private void bindPersonData(JSONArray para,
                                JSONObject extra) throws JSONException {
        // Dismissal is wrapped so that a failure there does not stop the binding.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (para.length() >= 1) {
            JSONObject item = para.getJSONObject(0);
            String path;
            // The id and both picture paths are kept in fields because submitPersonData reuses
            // them. A nonzero userId turns the save into an update, and the paths go back
            // unchanged unless a new upload replaces them.
            userId = item.optInt("id");
            selfPicPath = item.optString("picture");
            path = SchoolApp.getInstance()
                            .getTargetUrlBase()
                            .concat(selfPicPath);

            // Strips a leading slash so the base URL and the path are joined without a doubled
            // separator. The account photo path is joined without this step.
            if (selfPicPath.startsWith("/")) {
                path = SchoolApp.getInstance()
                                .getTargetUrlBase()
                                .concat(selfPicPath.substring(1));
            }
            String name = item.optString("out_name");
            String sex = item.optString("out_sex");
            String birth = item.optString("out_birth");
            // birthDate is stored here and shown by refreshBirthLabel below; an empty value falls
            // back to the DateTools default there.
            birthDate = birth;
            String idno = item.optString("out_idno");
            String dept = item.optString("out_dept");
            String grade = item.optString("out_grd");
            String edu = item.optString("out_edu");
            String hpa = item.optString("hpa");
            String hpb = item.optString("hpb");
            String hpe = item.optString("hpe");
            String cpa = item.optString("cpa");
            String cpb = item.optString("cpb");
            String cpe = item.optString("cpe");
            String healthInsurance = item.optString("health_insurance");
            String laborPension = item.optString("pension_percent");
            // The pension percent is shown with a percent sign, so a stored "3" appears as "3%",
            // the same text as the matching laborRatioOptions entry.
            String laborRatio = laborPension.concat("%");
            String gov = item.optString("gov_or_retired");
            // This local certs shadows the field, which is reached as this.certs further down.
            JSONArray certs = item.optJSONArray("out_certs");
            String skills = item.optString("expertise");
            // An empty expertise string still splits into one empty element, so the rebuilt skill
            // list then holds one blank row.
            String[] skillArr = skills.split(",");
            String accName = item.optString("account_name");
            String bankNo = item.optString("bank_no");
            String bankName = "";
            // The bank name comes from the code map, not from the record; an unknown code leaves
            // it blank.
            if (bankNameMap.containsKey(bankNo)) {
                bankName = bankNameMap.get(bankNo);
            }
            String branchNo = item.optString("branch_no");
            String branchName = item.optString("branch_name");
            String accNo = item.optString("account_no");

            accPicPath = item.optString("account_photo");

            String accPath = SchoolApp.getInstance()
                                      .getTargetUrlBase()
                                      .concat(accPicPath);

            String lastEdit = String.format("最後修改 %s",
                                            DateTools.formatWithPattern(item.optString("mod_time"),
                                                                        true,
                                                                        "71"));
            String email = item.optString("mail");


            //binding data
            if (!selfPicPath.isEmpty()) {
                // An empty picture path shows the camera icon as a prompt instead of loading the
                // bare base URL.
                Glide.with(this)
                     .load(path)
                     .into(picView);
            } else {
                picView.setImageResource(R.drawable.icon_camera);
            }
            nameEdit.setText(name);
            // Any sex value other than "1", including a missing field, checks the second button.
            // Health insurance and the government flag below follow the same rule: only "1"
            // selects yes.
            if (sex.equals("1")) {
                menRadio.setChecked(true);
            } else {
                womenRadio.setChecked(true);
            }
            refreshBirthLabel();
            idNoEdit.setText(idno);
            // These three fields are mapped crosswise by key: out_dept fills the education level
            // label, out_grd the school and out_edu the department. submitPersonData writes them
            // back under the same keys.
            eduText.setText(dept);
            schoolEdit.setText(grade);
            departEdit.setText(edu);
            // Finds the saved residence county by matching hpa against each county's countryid. It
            // then rebuilds the residence city names from that county and selects the city whose
            // city_id equals hpb. With no match the selections stay as they were, and submitForm
            // will ask for them.
            for (int i = 0; i < countyList.length(); i++) {
                JSONObject county = countyList.getJSONObject(i);
                if (hpa.equals(county.optString("countryid"))) {
                    String _county = county.optString("country");
                    residenceCounty = county;
                    residenceCountyText.setText(_county);
                    JSONArray cityList;
                    if (county.has("city_list")) {
                        cityList = county.getJSONArray("city_list");
                    } else {
                        cityList = new JSONArray();
                    }

                    residenceCityList = cityList;
                    residenceCityNames = new String[cityList.length()];

                    for (int j = 0; j < cityList.length(); j++) {
                        JSONObject city = cityList.getJSONObject(j);
                        String cityName = city.optString("city");
                        residenceCityNames[j] = cityName;
                        if (city.optString("city_id")
                                .equals(hpb)) {
                            residenceCityText.setText(cityName);
                            residenceCity = city;
                        }
                    }
                    // Stops at the first matching county. The inner city loop still runs to the
                    // end, so every entry of the name array gets filled.
                    break;
                }
            }
            residenceAddrEdit.setText(hpe);

            // Same restore for the current address, matching cpa to the county and cpb to the
            // city.
            for (int i = 0; i < countyList.length(); i++) {
                JSONObject county = countyList.getJSONObject(i);
                if (cpa.equals(county.optString("countryid"))) {
                    String _county = county.optString("country");
                    currCounty = county;
                    currCountyText.setText(_county);
                    JSONArray cityList;
                    if (county.has("city_list")) {
                        cityList = county.getJSONArray("city_list");
                    } else {
                        cityList = new JSONArray();
                    }

                    currCityList = cityList;
                    currCityNames = new String[cityList.length()];

                    for (int m = 0; m < cityList.length(); m++) {
                        JSONObject city = cityList.getJSONObject(m);
                        String cityName = city.optString("city");
                        currCityNames[m] = cityName;
                        if (city.optString("city_id")
                                .equals(cpb)) {
                            currCityText.setText(cityName);
                            currCity = city;
                        }
                    }
                    break;
                }
            }
            currAddrEdit.setText(cpe);

            if (healthInsurance.equals("1")) {
                yesHealthRadio.setChecked(true);
            } else {
                noHealthInsuranceRadio.setChecked(true);
            }
            // A stored "0" means no labor pension. Any other value, even an empty one, selects yes
            // and shows the value with a percent sign.
            if (laborPension.equals("0")) {
                noLaborInsuranceRadio.setChecked(true);
            } else {
                yesLaborInsuranceRadio.setChecked(true);
                laborRatioText.setText(laborRatio);
            }
            if (gov.equals("1")) {
                yesGovRadio.setChecked(true);
            } else {
                noGovRadio.setChecked(true);
            }
            // Builds a new list from the stored certificates. These entries lack isnew, so
            // renderCerts loads their pictures from the server and submitForm does not upload
            // them.
            this.certs = new ArrayList<>();
            if (certs != null) {
                for (int n = 0; n < certs.length(); n++) {
                    JSONObject cert = certs.getJSONObject(n);
                    this.certs.add(cert);
                }
            }

            renderCerts();
            this.skills = new ArrayList<>();
            // Each comma-separated expertise entry becomes one skill row; submitPersonData joins
            // them back with commas.
            for (int x = 0; x < skillArr.length; x++) {
                JSONObject skill = new JSONObject();
                skill.put("specialty_name", skillArr[x]);
                this.skills.add(skill);
            }
            renderSkills();

            accNameEdit.setText(accName);
            bankNoEdit.setText(bankNo);
            bankNameText.setText(bankName);
            branchNoEdit.setText(branchNo);
            branchNameEdit.setText(branchName);
            accNoEdit.setText(accNo);
            // An empty account photo path leaves the view as it is.
            if (!accPicPath.isEmpty()) {
                Glide.with(this)
                     .load(accPath)
                     .into(accPicView);
            }
            lastEditDateText.setVisibility(View.VISIBLE);
            lastEditDateText.setText(lastEdit);
            emailEdit.setText(email);
        } else {
            // No stored record: the last-edit label is hidden and userId stays zero, so a later
            // save inserts.
            lastEditDateText.setVisibility(View.GONE);

        }
    }

    /**
     * An empty birthDate is filled from DateTools.currentTimestamp before formatting. The label
     * and the value sent on save therefore both hold a date even if the user never picks one.
     */
    private void refreshBirthLabel() {
        if (birthDate.isEmpty()) {
            birthDate = DateTools.currentTimestamp(8);
        }

        String displayDate = DateTools.formatWithPattern(birthDate, true, "71");
        birthText.setText(displayDate);
    }

    /**
     * Looks up every view by id. It must run after setContentView and before bindListeners or any
     * render method, since all of them use these fields.
     */
    private void bindViews() {
        birthText = findViewById(R.id.birthText);
        eduText = findViewById(R.id.eduText);
        residenceCountyText = findViewById(R.id.residenceCountyText);
        residenceCityText = findViewById(R.id.residenceCityText);
        currCountyText = findViewById(R.id.currCountyText);
        currCityText = findViewById(R.id.currCityText);
        laborRatioText = findViewById(R.id.laborRatioText);
        bankNameText = findViewById(R.id.banknameText);
        lastEditDateText = findViewById(R.id.lastEditDateText);
        nameEdit = findViewById(R.id.nameEdit);
        mobileText = findViewById(R.id.mobileText);
        idNoEdit = findViewById(R.id.idnoEdit);
        schoolEdit = findViewById(R.id.schEdit);
        departEdit = findViewById(R.id.departEdit);
        residenceAddrEdit = findViewById(R.id.residenceAddrEdit);
        currAddrEdit = findViewById(R.id.currAddrEdit);
        accNameEdit = findViewById(R.id.accNameEdit);
        bankNoEdit = findViewById(R.id.bankNoEdit);
        branchNoEdit = findViewById(R.id.branchNoEdit);
        branchNameEdit = findViewById(R.id.branchNameEdit);
        accNoEdit = findViewById(R.id.accNoEdit);
        sexRadioGroup = findViewById(R.id.sexRadioGroup);
        healthInsuranceGroup = findViewById(R.id.healthInsuranceGroup);
        laborInsuranceGroup = findViewById(R.id.laborInsuranceGroup);
        govGroup = findViewById(R.id.govGroup);
        menRadio = findViewById(R.id.menRadioButton);
        womenRadio = findViewById(R.id.womenRadioButton);
        yesHealthRadio = findViewById(R.id.yesHealthInsuranceRadioButton);
        noHealthInsuranceRadio = findViewById(R.id.noHealthInsuranceRadioButton);
        yesLaborInsuranceRadio = findViewById(R.id.yesLaborInsuranceRadioButton);
        noLaborInsuranceRadio = findViewById(R.id.noLaborInsuranceRadioButton);
        yesGovRadio = findViewById(R.id.yesGovRadioButton);
        noGovRadio = findViewById(R.id.noGovRadioButton);
        picView = findViewById(R.id.pic);
        accPicView = findViewById(R.id.accPic);
        certAddButton = findViewById(R.id.certAddBtn);
        skillAddButton = findViewById(R.id.skillAddBtn);
        cameraButton = findViewById(R.id.cameraBtn);
        copyResidenceCheck = findViewById(R.id.copyResidenceCheck);
        eduButton = findViewById(R.id.eduBtn);
        residenceCountyButton = findViewById(R.id.residenceCountyBtn);
        residenceCityButton = findViewById(R.id.residenceCityBtn);
        currCountyButton = findViewById(R.id.currCountyBtn);
        currCityButton = findViewById(R.id.currCityBtn);
        laborRatioButton = findViewById(R.id.laborRatioBtn);
        certLayout = findViewById(R.id.teaCertLayout);
        skillLayout = findViewById(R.id.secondSkillLayout);
        accPicCard = findViewById(R.id.accPicBtn);
        emailEdit = findViewById(R.id.emailEdit);
    }


    /**
     * Attaches all form-level listeners. Photo choosers set pickTarget before opening, the county
     * and city buttons share two picker methods keyed by a type string, and the bank number field
     * looks up the bank name as the user types.
     */
    private void bindListeners() {
        birthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                // The birth picker opens at the shared calendar date and, after a choice, moves
                // calendar there too, so it reopens on the chosen date.
                datePickerDialog = new DatePickerDialog(EduHRPersonEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year,
                                          int month,
                                          int dayOfMonth) {
                        String _y = String.valueOf(year);
                        String _m = String.valueOf(month + 1);
                        String _d = String.valueOf(dayOfMonth);
                        // Zero-pads month and day for yyyyMMdd. The month test uses the zero-based
                        // value, so index 8 becomes "9" and is padded to "09", while index 9
                        // becomes "10" and is left alone.
                        _m = month < 9 ? '0' + _m : _m;
                        _d = dayOfMonth < 10 ? '0' + _d : _d;

                        birthDate = _y + _m + _d;
                        try {
                            // Parsing back through dateFormat keeps calendar in step with
                            // birthDate; a parse failure only logs and leaves calendar where it
                            // was.
                            calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthDate)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        refreshBirthLabel();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        eduButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;

                showEduLevelPicker();
            }
        });
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                // Routes the result of this chooser to the self photo.
                pickTarget = "self";
                new AlertDialog.Builder(EduHRPersonEditActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"},
                                              -1,
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog,
                                                                      int which) {
                                                      dialog.dismiss();
                                                      switch (which) {
                                                          case 0:
                                                              // Keeps the returned file so that onActivityResult
                                                              // can read the captured image from it.
                                                              cameraFile = photoHelper.captureImage();
                                                              break;

                                                          case 1:
                                                              pickMimeType = "image/*";
                                                              imagePicker.pickFile(pickMimeType);
                                                              break;
                                                      }
                                                  }
                                              })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        // The camera button reuses the photo view's click handler, so both open the same chooser.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picView.performClick();
            }
        });
        accPicCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                // Routes the result of this chooser to the account photo; the choices below match
                // the self photo chooser.
                pickTarget = "acc";
                new AlertDialog.Builder(EduHRPersonEditActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"},
                                              -1,
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog,
                                                                      int which) {
                                                      dialog.dismiss();
                                                      switch (which) {
                                                          case 0:
                                                              cameraFile = photoHelper.captureImage();
                                                              break;

                                                          case 1:
                                                              pickMimeType = "image/*";
                                                              imagePicker.pickFile(pickMimeType);
                                                              break;
                                                      }
                                                  }
                                              })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        // Tapping the account image opens the same chooser as its card.
        accPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accPicCard.performClick();
            }
        });

        // The add button passes -1, the only kind of value that appends a blank row.
        certAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddCertClicked(-1);
            }
        });

        skillAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddSkillClicked(-1);
            }
        });

        // The residence and current county buttons share showCurrCountyPicker and are told apart
        // by the type string.
        residenceCountyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                showCurrCountyPicker("residence");
            }
        });

        currCountyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                showCurrCountyPicker("curr");
            }
        });
        residenceCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                // A city list exists only after a county is chosen, so the city picker stays
                // blocked until then.
                if (residenceCounty == null) {
                    new AlertDialog.Builder(EduHRPersonEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請先選擇縣市")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }
                // showResidenceCityPicker serves both addresses; the type string selects which
                // city array and selection it uses.
                showResidenceCityPicker("residence");
            }
        });

        currCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                if (currCounty == null) {
                    new AlertDialog.Builder(EduHRPersonEditActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("請先選擇縣市")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                showResidenceCityPicker("curr");
            }
        });

        // Copies the residence county, city and address text into the current address once, when
        // the box is checked and both residence selections exist. Unchecking changes nothing, and
        // later residence edits are not carried over.
        copyResidenceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (copyResidenceCheck.isChecked() && residenceCounty != null && residenceCity != null) {
                    currCountyText.setText(residenceCounty.optString("country"));
                    currCounty = residenceCounty;
                    currCityText.setText(residenceCity.optString("city"));
                    // After the copy both addresses point to the same JSON objects. The pickers
                    // assign new objects instead of modifying these, so a later change to one
                    // address does not reach the other.
                    currCity = residenceCity;
                    currAddrEdit.setText(residenceAddrEdit.getText());
                }
            }
        });

        laborRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance()
                             .isRapidClick()) return;
                showLaborRatioDialog();
            }
        });

        bankNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
                // The lookup runs only at exactly three characters, and any other length clears
                // the bank name. Example: a three-digit code found in bankNameMap shows its name,
                // and a fourth digit clears it again.
                if (s.length() == 3) {
                    if (bankNameMap.containsKey(s.toString())) {
                        AppLog.log(tag, bankNameMap.get(s.toString()));
                        bankNameText.setText(bankNameMap.get(s.toString()));
                    } else {
                        bankNameText.setText("");
                    }
                } else {
                    bankNameText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Takes the first element of the options response and builds the name arrays the pickers show,
     * along with the bank code to name map. An empty response shows a non-cancelable error whose
     * button closes the screen; only a non-empty response goes on to call requestTokenInfo.
     */
    private void loadInitData(JSONArray para) throws JSONException {
        if (para.length() > 0) {
            JSONObject obj = para.getJSONObject(0);
            bankList = obj.has("bank_list") ? obj.getJSONArray("bank_list") : new JSONArray();
            countyList = obj.has("county_list") ? obj.getJSONArray("county_list") : new JSONArray();
            eduList = obj.has("edu_list") ? obj.getJSONArray("edu_list") : new JSONArray();
            mobile = obj.optString("mobile");

            // Builds the picker name arrays index-aligned with their JSON lists, so an index
            // chosen in a picker reads the matching JSON object.
            eduNames = new String[eduList.length()];
            for (int i = 0; i < eduList.length(); i++) {
                JSONObject edu = eduList.getJSONObject(i);
                String _edu = edu.optString("value");
                eduNames[i] = _edu;
            }
            countyNames = new String[countyList.length()];
            for (int j = 0; j < countyList.length(); j++) {
                JSONObject _county = countyList.getJSONObject(j);
                String county = _county.optString("country");
                countyNames[j] = county;
            }
            // A bank key that appears again overwrites the earlier name in the map.
            for (int k = 0; k < bankList.length(); k++) {
                JSONObject _bank = bankList.getJSONObject(k);
                String _key = _bank.optString("key");
                String _val = _bank.optString("value");
                bankNameMap.put(_key, _val);
            }

            mobileText.setText(mobile);
            // A missing mobile number shows a non-cancelable error whose button closes the screen.
            // Loading still goes on to requestTokenInfo behind that dialog.
            if (mobile.isEmpty()) {
                new AlertDialog.Builder(this).setTitle(R.string.error)
                                             .setCancelable(false)
                                             .setMessage("註冊資料缺少手機號碼")
                                             .setPositiveButton(R.string.confirm,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        onCancel();
                                                                    }
                                                                })
                                             .show();
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.error)
                                         .setCancelable(false)
                                         .setMessage("缺少初始化資料")
                                         .setPositiveButton(R.string.confirm,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    onCancel();
                                                                }
                                                            })
                                         .show();
            return;
        }
        // Reached only once the county list and bank map are in place, which bindPersonData
        // depends on.
        requestTokenInfo();
    }

    /**
     * Rebuilds all skill rows from skills, in the same way as renderCerts. Each row edits its own
     * JSONObject, and the delete button removes by the index captured at render time, then
     * redraws.
     */
    private void renderSkills() {
        skillLayout.removeAllViews();
        for (int i = 0; i < skills.size(); i++) {
            JSONObject skill = skills.get(i);
            View itemView = LayoutInflater.from(this)
                                          .inflate(R.layout.models_eduhr_person_edit_skill_item,
                                                   null);

            ImageView delButton = itemView.findViewById(R.id.skillDelBtn);
            EditText skillText = itemView.findViewById(R.id.skillEdit);
            // Text is set before the watcher is attached, so filling the row triggers no write.
            skillText.setText(skill.optString("specialty_name"));
            skillText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count) {
                    try {
                        skill.put("specialty_name", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            final int index = i;
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from the removal or the redraw is logged and ignored.
                    try {
                        skills.remove(index);
                        renderSkills();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            skillLayout.addView(itemView);
        }
    }


    /**
     * Puts a ToolbarFragment with the given title and mode into the top container, adding it the
     * first time and replacing the current one after that.
     */
    private void showTopFragment(String title,
                                 int mode) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fTrans = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fTrans.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, mode));
            fTrans.commit();
        } else {
            fTrans.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, mode));
            fTrans.commit();
        }

    }

    /**
     * Handles one upload reply. The apiName is split on underscores: "cert_N" writes the returned
     * path into certificate N and clears its isnew flag, while "self" and "acc" set the photo
     * paths. Each known type counts one finished upload, and a reply with no files still counts,
     * leaving the earlier path in place.
     */
    private void handleUploadResult(JSONArray para,
                                    String apiName) throws JSONException {
        String[] data = apiName.split("_");
        if (data[0].equals("cert")) {
            String index = data[1];
            finishedUploads++;
            if (para.length() > 0) {
                JSONObject item = para.getJSONObject(0);
                if (!item.isNull("file_list")) {
                    JSONArray files = item.getJSONArray("file_list");
                    if (files.length() > 0) {
                        JSONObject file = files.getJSONObject(0);
                        String _path = file.optString("filefullpath");
                        // Keeps only the part of filefullpath from the first "/central" onward.
                        // That path is stored in the model and later joined to the base URL when
                        // shown.
                        String path = _path.substring(_path.indexOf("/central"));
                        int idx = Integer.parseInt(index);
                        JSONObject cert = certs.get(idx);
                        // Dropping "isnew" makes renderCerts load this file through the
                        // base-URL-prefixed server path instead of as a local file. It also stops a
                        // later submit from uploading it again.
                        cert.remove("isnew");
                        cert.put("cert_file1", path);
                    }
                }
            }
        } else if (data[0].equals("self")) {
            finishedUploads++;
            if (para.length() > 0) {
                JSONObject item = para.getJSONObject(0);
                if (!item.isNull("file_list")) {
                    JSONArray files = item.getJSONArray("file_list");
                    if (files.length() > 0) {
                        JSONObject file = files.getJSONObject(0);
                        String _path = file.optString("filefullpath");
                        String path = _path.substring(_path.indexOf("/central"));
                        selfPicPath = path;
                    }
                }
            }

        } else if (data[0].equals("acc")) {
            finishedUploads++;
            if (para.length() > 0) {
                JSONObject item = para.getJSONObject(0);
                if (!item.isNull("file_list")) {
                    JSONArray files = item.getJSONArray("file_list");
                    if (files.length() > 0) {
                        JSONObject file = files.getJSONObject(0);
                        String _path = file.optString("filefullpath");
                        String path = _path.substring(_path.indexOf("/central"));
                        accPicPath = path;
                    }
                }
            }
        }
        // Once every started upload has replied, the save runs with whatever paths have been
        // written back.
        if (finishedUploads >= pendingUploads) {
            submitPersonData();
        }

    }

    /**
     * City picker for either address despite its name. Type "residence" uses the residence names
     * and list, and any other value uses the current-address ones. The chosen index reads the same
     * position from the JSON list, since parseCityList or bindPersonData built both from one
     * county.
     */
    private void showResidenceCityPicker(String type) {
        final String[] cities = type.equals("residence") ? residenceCityNames : currCityNames;
        new AlertDialog.Builder(this).setCancelable(false)
                                     .setTitle("請選擇")
                                     .setItems(cities, new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog,
                                                             int which) {
                                             dialog.dismiss();
                                             if (type.equals("residence")) {
                                                 residenceCityText.setText(cities[which]);
                                                 try {
                                                     residenceCity = residenceCityList.getJSONObject(which);
                                                 } catch (JSONException e) {
                                                     e.printStackTrace();
                                                 }
                                             } else {
                                                 currCityText.setText(cities[which]);
                                                 try {
                                                     currCity = currCityList.getJSONObject(which);
                                                 } catch (JSONException e) {
                                                     e.printStackTrace();
                                                 }
                                             }

                                         }
                                     })
                                     .setNegativeButton("取消", null)
                                     .show();
    }

    /**
     * County picker for either address. Picking a county rebuilds that address's city list through
     * parseCityList and clears its city, showing the prompt text in the label. A city from the
     * previous county therefore cannot stay selected.
     */
    private void showCurrCountyPicker(String type) {
        new AlertDialog.Builder(this).setCancelable(false)
                                     .setTitle("請選擇")
                                     .setItems(countyNames,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog,
                                                                       int which) {
                                                       dialog.dismiss();
                                                       if (type.equals("residence")) {
                                                           residenceCountyText.setText(countyNames[which]);
                                                           residenceCityText.setText("請選擇");
                                                           try {
                                                               residenceCounty = countyList.getJSONObject(which);
                                                               parseCityList(residenceCounty, type);
                                                           } catch (JSONException e) {
                                                               e.printStackTrace();
                                                           }
                                                           // The city is cleared after the try block, so it is
                                                           // null even when reading the county fails.
                                                           residenceCity = null;
                                                       } else {
                                                           currCountyText.setText(countyNames[which]);
                                                           currCityText.setText("請選擇");
                                                           try {
                                                               currCounty = countyList.getJSONObject(which);
                                                               parseCityList(currCounty, type);
                                                           } catch (JSONException e) {
                                                               e.printStackTrace();
                                                           }
                                                           currCity = null;
                                                       }
                                                   }
                                               })
                                     .setNegativeButton("取消", null)
                                     .show();
    }

    /**
     * Education level picker. It sets only the label text, which submitPersonData sends as
     * out_dept.
     */
    private void showEduLevelPicker() {
        new AlertDialog.Builder(this).setCancelable(false)
                                     .setTitle("請選擇")
                                     .setItems(eduNames, new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog,
                                                             int which) {
                                             dialog.dismiss();
                                             eduText.setText(eduNames[which]);
                                         }
                                     })
                                     .setNegativeButton("取消", null)
                                     .show();
    }

    /**
     * Pension ratio picker. Picking entry 0 puts the prompt text itself into the label.
     */
    private void showLaborRatioDialog() {
        new AlertDialog.Builder(this).setCancelable(false)
                                     .setTitle("請選擇")
                                     .setItems(laborRatioOptions,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog,
                                                                       int which) {
                                                       dialog.dismiss();
                                                       laborRatioText.setText(laborRatioOptions[which]);
                                                   }
                                               })
                                     .setNegativeButton("取消", null)
                                     .show();
    }


    /**
     * Closes the screen. The back key and the buttons of the blocking error dialogs both call it.
     */
    @Override
    public void onCancel() {
        this.finish();
    }

    /**
     * Starts a save; submitForm itself ignores repeated calls while one is in progress.
     */
    @Override
    public void onConfirm() {
        submitForm();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Handles a failed call of any kind. It dismisses the progress dialog, clears submitting, and
     * shows the message in a non-cancelable dialog whose button closes the screen. Any exception
     * here is logged.
     */
    @Override
    public void onFailure(JSONObject results,
                          String apiName) {
        try {
            progressDialog.dismiss();
            submitting = false;
            String _msg = "";
            if (results.has("message")) {
                _msg = results.getString("message");
            } else {
                _msg = getString(R.string.unkoown_error);
            }
            // Shows only the text after the first colon. Example: "code: text" is shown as "
            // text", while a message without a colon is shown whole because indexOf returns -1 and
            // the substring starts at 0.
            String msg = _msg.substring(_msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                                         .setCancelable(false)
                                         .setMessage(msg)
                                         .setPositiveButton(R.string.confirm,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    onCancel();
                                                                }
                                                            })
                                         .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives images for the current pickTarget. One request code carries a picked content URI,
     * which FilePicker resolves to a file path; the other, only on RESULT_OK, uses cameraFile from
     * the capture. A self or account image sets its flag and loads from the local file, while a
     * certificate image is stored in its row with isnew set and the rows are redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 9973) {
                // A cancelled pick returns no Intent, and nothing changes.
                if (data == null) return;
                Uri uri = data.getData();
                String path = FilePicker.getPathFromUri(this, uri);
                File temp = new File(path);
                if (temp.exists()) {
                    if (pickTarget.equals("self")) {
                        selfPicChanged = true;
                        selfPicPath = temp.getAbsolutePath();
                        Glide.with(EduHRPersonEditActivity.this)
                             .load(path)
                             .into(picView);
                    } else if (pickTarget.equals("acc")) {
                        accPicChanged = true;
                        accPicPath = temp.getAbsolutePath();
                        Glide.with(EduHRPersonEditActivity.this)
                             .load(path)
                             .into(accPicView);
                    } else if (pickTarget.startsWith("cert")) {
                        // "cert_N" is split on the underscore; N is the list index set by that
                        // row's photo button.
                        String[] dest = pickTarget.split("_");
                        int index = Integer.parseInt(dest[1]);
                        JSONObject cert = certs.get(index);
                        cert.put("cert_file1", temp.getAbsolutePath());
                        cert.put("isnew", true);
                        renderCerts();
                    }


                } else {
                    // The resolved path names no existing file, so this is reported and the target
                    // stays unchanged.
                    new AlertDialog.Builder(this).setTitle("錯誤")
                                                 .setMessage("找不到檔案")
                                                 .setPositiveButton(R.string.confirm, null)
                                                 .show();
                }
            } else if (requestCode == 9981) {
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        // Orientation is fixed on the file before it is shown or uploaded.
                        photoHelper.fixOrientation(cameraFile);
                        if (pickTarget.equals("self")) {
                            selfPicChanged = true;
                            selfPicPath = cameraFile.getAbsolutePath();
                            Glide.with(EduHRPersonEditActivity.this)
                                 .load(selfPicPath)
                                 .into(picView);
                        } else if (pickTarget.equals("acc")) {
                            accPicChanged = true;
                            accPicPath = cameraFile.getAbsolutePath();
                            Glide.with(EduHRPersonEditActivity.this)
                                 .load(accPicPath)
                                 .into(accPicView);
                        } else if (pickTarget.startsWith("cert")) {
                            String[] dest = pickTarget.split("_");
                            int index = Integer.parseInt(dest[1]);
                            JSONObject cert = certs.get(index);
                            cert.put("cert_file1", cameraFile.getAbsolutePath());
                            cert.put("isnew", true);
                            renderCerts();
                        }


                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.models_eduhr_person_edit);
        // initViews needs the layout set first, because bindViews looks up views in it.
        initViews();
    }

    /**
     * The first back press closes the screen through onCancel; repeat events from a held key go to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Second load step. It asks LeaveAgentService.getReqall with method token, and onSuccess
     * routes a "getreqall" reply to bindPersonData.
     */
    protected void requestTokenInfo() {
        JSONObject para = new JSONObject();

        try {
            para.put("method", "token");
            LeaveAgentService leaveAgentService = new LeaveAgentService(this);

            leaveAgentService.getReqall(SchoolApp.getInstance()
                                                 .getTargetUrlBase(),
                                        para,
                                        SchoolApp.getInstance()
                                                 .getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First load step. It requests the option lists with an empty body, and onSuccess routes a
     * "gettemopnoption" reply to loadInitData.
     */
    protected void requestTempOptions() {
        JSONObject para = new JSONObject();

        try {
            LeaveAgentService leaveAgentService = new LeaveAgentService(this);

            leaveAgentService.getTempOpnOption(SchoolApp.getInstance()
                                                        .getTargetUrlBase(),
                                               para,
                                               SchoolApp.getInstance()
                                                        .getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full record from the current views and fields and sends it, inserting when userId
     * is zero and updating otherwise. It runs only after submitForm's checks, which is why the
     * four address objects are read without null checks. An exception before the service call is
     * logged and no request is sent.
     */
    protected void submitPersonData() {
        JSONObject para = new JSONObject();
        try {
            para.put("picture", selfPicPath);
            para.put("out_name", nameEdit.getText());
            // Radio choices become "1" or "0". The sex flag mirrors the load rule, where "1"
            // selects the first button.
            para.put("out_sex", menRadio.isChecked() ? "1" : "0");
            para.put("out_birth", birthDate);
            para.put("out_ctel", mobile);
            para.put("out_idno", idNoEdit.getText());
            para.put("out_dept", eduText.getText());
            para.put("out_grd", schoolEdit.getText());
            para.put("out_edu", departEdit.getText());
            para.put("hpa", residenceCounty.optString("countryid"));
            para.put("hpb", residenceCity.optString("city_id"));
            para.put("hpe", residenceAddrEdit.getText());
            para.put("cpa", currCounty.optString("countryid"));
            para.put("cpb", currCity.optString("city_id"));
            para.put("cpe", currAddrEdit.getText());
            para.put("health_insurance", yesHealthRadio.isChecked() ? "1" : "0");

            // With no pension the value is "0"; otherwise it is the label text minus its percent
            // sign, so "5%" is sent as "5".
            String _labor = laborRatioText.getText()
                                          .toString()
                                          .replace("%", "");
            para.put("pension_percent", noLaborInsuranceRadio.isChecked() ? "0" : _labor);

            para.put("gov_or_retired", yesGovRadio.isChecked() ? "1" : "0");

            // Certificates go out as their live JSON objects, with whatever fields the load or the
            // row editors put in them.
            JSONArray _certs = new JSONArray();
            for (int i = 0; i < certs.size(); i++) {
                _certs.put(certs.get(i));
            }
            para.put("out_certs", _certs);
            // Joins skill names with commas and no leading comma. Example: rows "a", "b" and an
            // empty row give "a", then "a,b", then "a,b,".
            String _skills = "";
            for (int i = 0; i < skills.size(); i++) {

                String item = skills.get(i)
                                    .optString("specialty_name");
                if (_skills.isEmpty()) {
                    _skills = item;
                } else {
                    _skills = String.format("%s,%s", _skills, item);
                }
            }
            para.put("expertise", _skills);
            para.put("account_name", accNameEdit.getText());
            para.put("bank_no", bankNoEdit.getText());
            para.put("bank_name", bankNameText.getText());
            para.put("branch_no", branchNoEdit.getText());
            para.put("branch_name", branchNameEdit.getText());
            para.put("account_no", accNoEdit.getText());
            para.put("account_photo", accPicPath);
            para.put("mail", emailEdit.getText());

            LeaveAgentService service = new LeaveAgentService(this);
            // A zero userId means bindPersonData found no stored record, so a new one is inserted.
            if (userId == 0) {
                service.insertReqall(SchoolApp.getInstance()
                                              .getTargetUrlBase(),
                                     para,
                                     SchoolApp.getInstance()
                                              .getAccessToken());
            } else {
                // The update carries the record id; the insert leaves it out.
                para.put("id", userId);
                service.updateReqall(SchoolApp.getInstance()
                                              .getTargetUrlBase(),
                                     para,
                                     SchoolApp.getInstance()
                                              .getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one upload through UploadService with an empty parameter object. The type string is
     * passed to uploadLeaveFile, and handleUploadResult, reached through the default branch of
     * onSuccess, parses the same type strings from apiName.
     */
    protected void uploadAttachment(String type,
                                    String path) {
        UploadService uploader = new UploadService(this);
        JSONObject para = new JSONObject();
        uploader.uploadLeaveFile(type,
                                 SchoolApp.getInstance()
                                          .getTargetUrlBase(),
                                 para,
                                 SchoolApp.getInstance()
                                          .getAccessToken(),
                                 path);
    }

    /**
     * Routes each successful reply by apiName: the two load steps, the insert or update result,
     * and any other name as an upload reply. Both parameters are logged first.
     */
    @Override
    public void onSuccess(JSONArray para,
                          String apiName,
                          JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        AppLog.log(tag, "ApiName = " + apiName + " extra = " + extra);

        switch (apiName) {
            case "gettemopnoption":
                loadInitData(para);
                break;
            case "getreqall":
                bindPersonData(para, extra);
                break;
            case "insertreqall":
            case "updatereqall":
                // A save reply ends the submit: the dialog closes, submitting is cleared and
                // RESULT_OK is set. The screen closes with a toast only when the first result's
                // value is above zero; otherwise the user stays on the form.
                progressDialog.dismiss();
                submitting = false;
                setResult(RESULT_OK);
                JSONObject result = para.getJSONObject(0);
                if (result.optInt("value") > 0) {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            // Any name not matched above is treated as an upload reply.
            default:
                handleUploadResult(para, apiName);
        }
    }
}
