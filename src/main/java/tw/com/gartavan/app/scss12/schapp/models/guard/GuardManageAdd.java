/*
 * Form screen that collects a new "sol" or "vol" person record into the shared formData JSON
 * object and sends it to the server. Date pickers, the group picker, gender toggles, camera and
 * gallery results, QR scans, the NfcListener callback and a hardware scanner typed through
 * dispatchKeyEvent all feed either formData or fields that saveGuard reads later. saveGuard
 * validates the form, fills formData and, once the user confirms, starts a request chain driven by
 * onSuccess: getRfidStatus when a card is bound, then upload when a photo is set, then insertSol,
 * which closes the screen on success. initData must read the intent extras before bindViews and
 * setupFragments run, because both branch on type.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.UploadService;
import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.SemesterCache;
import app.model.AccountData;
import app.model.PersonRecord2;
import nfc.NfcListener;
import nfc.NfcFragment;
import app.util.DateTools;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagFlowLayout;

import files.FilePicker;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class GuardManageAdd extends NetworkStatusActivity implements ApiCallback, ActionListener, NfcListener {

    /**
     * Simple class name used as the log tag: everything after the last dot, so
     * "a.b.GuardManageAdd" becomes "GuardManageAdd".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private FilePicker filePicker;
    private ImageTools photoCapture;
    /**
     * Set by the camera choice in showPhotoSourceDialog and read when result code 9981 arrives. It
     * stays null if the capture gave no file, and that case shows a retry alert.
     */
    private File photoFile = null;
    /**
     * Empty until a gender row is tapped; "1" is male and "0" is female. saveGuard refuses a blank
     * value and copies it into formData as "sex".
     */
    private String gender = "";
    /**
     * Ids chosen in the group picker; its confirm button replaces this list, so an opened and
     * cancelled picker keeps the earlier choice.
     */
    private List<Integer> selectedGroupIds = new ArrayList<>();
    /**
     * Request body built up across the screen. birthday, sdate and edate come from the pickers or
     * bindViews, rfid_key16 from bindRfid, picture from the upload reply, and the remaining keys
     * from saveGuard and insertGuard. It is final and never cleared, so keys from a failed attempt
     * are still there on the next save.
     */
    private final JSONObject formData = new JSONObject();
    /**
     * An empty string means no photo. A non-empty path sends every save through uploadPhoto before
     * insertGuard.
     */
    private String photoPath = "";
    /**
     * "sol", "vol", or "" when the intent has no "type" extra. A value other than "vol" gets serv
     * "2" in insertGuard.
     */
    private String type;
    private AccountData userInfo;
    /**
     * Parsed from the "solsrgp" extra, with each entry read for "group" (the label) and "id". It
     * stays null when parsing throws, because readIntentExtras only prints the exception.
     */
    private JSONArray groupArray;
    // UI Ref
    private LinearLayout rootLayout;
    private AlleTextView titleText;
    private ImageView maleImg, femaleIcon;
    private AlleTextView maleText, femaleText;
    private LinearLayout birthLayout, groupLayout, sdateLayout, edateLayout, cardLayout, sendLayout;
    private LinearLayout addPicLayout, maleLayout, femaleLayout;
    private RelativeLayout photoLayout;
    private AlleTextView birthText, sdateText, edateText, cardText, addByText, dateText, groupAddText, groupText;
    private ImageView photoImg, deletePhotoImg;
    private ImageView idnoImg;
    private EditText nameInput, idnoInput, phoneInput, mobileInput, emailInput, cardInput;
    private TagFlowLayout groupTagLayout;

    private CardView nfcCard;
    private int cardSoundId;
    private SoundPool soundPool;
    /**
     * Characters typed by a hardware scanner while no text field has focus. Enter binds the buffer
     * as the card code and then empties it.
     */
    private String barcodeBuffer = "";

    /**
     * Package-private for RfidVibrateRunnable. The pool is created in onResume and released in
     * onPause, so it can only be played while the screen is resumed.
     */
    SoundPool getSoundPool() {
        return soundPool;
    }

    int getCardSoundId() {
        return cardSoundId;
    }

    /**
     * Adds the NFC fragment only when the device has an adapter and it is switched on. Any
     * exception is printed, so the form still opens without NFC.
     */
    private void initNfc() {
        try {
            //檢查手機是否有支援NFC
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if(mNfcAdapter!=null && mNfcAdapter.isEnabled()) {
                FrameLayout mFrameLayout = findViewById(R.id.NFCfragment);

                this.showNfcFragment();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBarcodeScanned(String cardNo) {
        // The new thread only posts RfidVibrateRunnable back to the UI thread. The vibration,
        // sound and bindRfid, which updates views, all run there.
        Thread thread = new Thread(new RfidRunnable(this, cardNo));
        thread.start();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        // Also reached from the back key in dispatchKeyEvent.
        finish();
    }

    /**
     * Checks run in order and stop at the first failure with an alert. Most writes to formData
     * come after the checks, but rfid_keyout is written before the gender check, so a later
     * failure can leave it set.
     */
    private void saveGuard() throws ParseException, JSONException {
        String name = nameInput.getText().toString();
        String idno = idnoInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        String mail = emailInput.getText().toString();
        String rfidText = cardInput.getText().toString();
        if (name.equals("")) {
            showAlert(getString(R.string.notice), "請輸入姓名");
            return;
        }
        if (idno.equals("")) {
            showAlert(getString(R.string.notice), "請輸入身分證字號");
            return;
        }
        if (!formData.has("birthday")) {
            showAlert(getString(R.string.notice), "請輸入生日");
            return;
        }
        // sdate and edate are always in formData because bindViews presets both. A negative day
        // count from DateTools.daysBetween means the end comes before the start.
        if (DateTools.daysBetween(formData.optString("sdate"), formData.optString("edate")) < 0) {
            showAlert(getString(R.string.notice), "出入效期設定錯誤");
            return;
        }
        // An empty phone number is allowed. Any other length must be exactly 10 characters, so 9
        // digits is rejected.
        if (phone.length() != 0 && phone.length() != 10) {
            showAlert(getString(R.string.notice), "請輸入完整手機號碼");
            return;
        }
        // An empty ID number was already rejected above, so in practice this only enforces the
        // 10-character length.
        if (idno.length() != 0 && idno.length() != 10) {
            showAlert(getString(R.string.notice), "請輸入完整身分證字號");
            return;
        }
        // rfid_keyout is only written when a card code has been bound and the card text field is
        // not empty.
        if (formData.has("rfid_key16") && !rfidText.equals("")) {
            formData.put("rfid_keyout", rfidText);
        }
        if (StringUtil.isBlank(gender)) {
            showAlert(getString(R.string.notice), "請選擇性別");
            return;
        }
        formData.put("sex", gender);
        // Joins the chosen group ids with commas in groupArray order. For example, ids 3 and 7
        // become "3,7", and no selection gives "".
        if (type.equals("vol")) {
            String groupJsonstr = "";
            for (int i = 0; i < selectedGroupIds.size(); i++) {
                Integer groupId = selectedGroupIds.get(i);
                if (groupJsonstr.equals("")) {
                    groupJsonstr = String.valueOf(groupId);
                } else {
                    groupJsonstr = groupJsonstr.concat("," + groupId);
                }
            }
            formData.put("group", groupJsonstr);
        }
        // Semester and year are taken from the semester record that SemesterCache finds for the
        // start date, not from the logged-in account.
        PersonRecord2 semData = SemesterCache.getInstance(this).findByDate(formData.optString("sdate"));
        formData.put("seyear", semData.getSeyear());
        formData.put("sesem", semData.getSesem());
        formData.put("name", name);
        formData.put("idno", idno);
        formData.put("phone", phone);
        formData.put("mobile", mobile);
        formData.put("mail", mail);
        // The next request depends on the form. A bound card goes to getRfidStatus first;
        // otherwise a photo goes to upload; otherwise the record is inserted directly. Each reply
        // arrives in onSuccess, which continues the chain.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("確定新增？")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (formData.has("rfid_key16")) {
                            checkRfidStatus(formData.optString("name"), formData.optString("rfid_key16"));
                        } else {
                            if (photoPath.equals("")) {
                                insertGuard();
                            } else {
                                uploadPhoto(photoPath);
                            }
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * type falls back to "" when the extra is absent. JSON and null errors are only printed, which
     * leaves groupArray null.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            type = intent.hasExtra("type") ? intent.getStringExtra("type") : "";
            groupArray = new JSONArray(intent.getStringExtra("solsrgp"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the code under rfid_key16, replacing any earlier one, and shows the card row. It
     * changes views, so callers reach it on the UI thread: the QR result, the hardware scanner and
     * RfidVibrateRunnable.
     */
    void bindRfid(String qrcode) {
        try {
            formData.put("rfid_key16", qrcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cardText.setText("已成功綁定數位證");
        cardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters here. readIntentExtras sets type before bindViews and setupFragments test it,
     * and bindViews must find the views before setupClickListeners attaches to them.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        photoCapture = new ImageTools(this);
        progressDialog = new ProgressDialog(this);
        readIntentExtras();
        bindViews();
        setupFragments();
        setupClickListeners();

        initNfc(); //啟用NFC 感應
    }

    private void showDatePicker(final String fieldName) {
        // The 8-character timestamp is cut as yyyyMMdd. The month is reduced by 1 because
        // DatePickerDialog counts months from 0.
        String ts = DateTools.currentTimestamp(8);
        int year = Integer.parseInt(ts.substring(0, 4));
        int month = Integer.parseInt(ts.substring(4, 6)) - 1;
        int day = Integer.parseInt(ts.substring(6, 8));
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String y = String.valueOf(year);
                String m = String.valueOf(month + 1);
                String d = String.valueOf(day);
                // month is 0-based here, so month < 9 covers calendar months 1 to 9. For example,
                // month 2 gives "3" and then "03", while month 9 gives "10" unchanged; day 5
                // becomes "05". The result is an 8-digit yyyyMMdd string.
                m = (month < 9) ? "0" + m : m;
                d = (day < 10) ? "0" + d : d;
                String date = String.format("%s%s%s", y, m, d);
                try {
                    formData.put(fieldName, date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any other field name is still stored in formData, but no label is updated.
                switch (fieldName) {
                    case "birthday": {
                        birthText.setText(DateTools.formatPattern(date, true, "yyyy/MM/dd"));
                        break;
                    }
                    case "sdate": {
                        sdateText.setText(DateTools.formatPattern(date, true, "yyyy/MM/dd"));
                        break;
                    }
                    case "edate": {
                        edateText.setText(DateTools.formatPattern(date, true, "yyyy/MM/dd"));
                        break;
                    }
                }
            }
        }, year, month, day);
        dialog.show();
    }

    /**
     * Every box starts unchecked each time the picker opens, so earlier picks are not shown
     * ticked. An entry without "group" gets an empty label.
     */
    private void showGroupPicker() {
        final String[] names = new String[groupArray.length()];
        final boolean[] checked = new boolean[groupArray.length()];
        for (int i = 0; i < groupArray.length(); i++) {
            JSONObject groupObj = groupArray.optJSONObject(i);
            names[i] = groupObj.has("group") ? groupObj.optString("group") : "";
            checked[i] = false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("選擇組別");
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rebuilds the id list from the ticked rows only. An entry with no "id" adds 0.
                // Labels are joined with "、", for example "A、B", and an empty result hides
                // groupText.
                selectedGroupIds = new ArrayList<>();
                String groupStr = "";
                for (int i = 0; i < groupArray.length(); i++) {
                    if (checked[i]) {
                        int id = groupArray.optJSONObject(i).optInt("id");
                        selectedGroupIds.add(id);
                        if (groupStr.equals("")) {
                            groupStr = names[i];
                        } else {
                            groupStr = groupStr + "、" + names[i];
                        }
                    }
                }
                if (groupStr.equals("")) {
                    groupText.setVisibility(View.GONE);
                } else {
                    groupText.setText(groupStr);
                    groupText.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * The camera choice keeps the file that captureImage returns so that the 9981 result can read
     * it. The gallery choice goes through filePicker, and its result is handled under 9973 in
     * onActivityResult.
     */
    private void showPhotoSourceDialog() {
        new AlertDialog.Builder(GuardManageAdd.this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: {
                                photoFile = photoCapture.captureImage();
                                break;
                            }
                            case 1: {
                                filePicker.pickFile("image/*");
                                break;
                            }
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Besides finding views, this presets the validity period in both the labels and formData.
     * "sol" runs from today to today plus 10 days; every other type uses the start and end of the
     * account's semester.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.layout);
        titleText = findViewById(R.id.tv_title);

        // 姓名
        nameInput = findViewById(R.id.nameEdit);

        // 性別
        maleLayout = findViewById(R.id.linear_male);
        maleImg = findViewById(R.id.img_male);
        maleText = findViewById(R.id.tv_male);
        femaleLayout = findViewById(R.id.linear_female);
        femaleIcon = findViewById(R.id.img_female);
        femaleText = findViewById(R.id.tv_female);
        // 身分證字號
        idnoInput = findViewById(R.id.idnoEdit);
        // 生日
        birthLayout = findViewById(R.id.birLinear);
        birthText = findViewById(R.id.birText);
        // 組別
        groupLayout = findViewById(R.id.groupLinear);
        groupTagLayout = findViewById(R.id.groupFlowLayout);
        // 效期-起
        sdateLayout = findViewById(R.id.sdateLinear);
        sdateText = findViewById(R.id.sdateText);
        // 效期-迄
        edateLayout = findViewById(R.id.edateLinear);
        edateText = findViewById(R.id.edateText);
        // 聯絡電話
        phoneInput = findViewById(R.id.phoneEdit);
        // 聯絡手機
        mobileInput = findViewById(R.id.mobileEdit);
        // 電子郵件
        emailInput = findViewById(R.id.emailEdit);
        // 照片
        photoLayout = findViewById(R.id.photoRelative);
        photoImg = findViewById(R.id.photoImg);
        deletePhotoImg = findViewById(R.id.delete_photoImg);
        // 加入照片
        addPicLayout = findViewById(R.id.linear_add_pic);
        // 數位證
        cardText = findViewById(R.id.cardText);
        cardLayout = findViewById(R.id.cardLinear);
        cardInput = findViewById(R.id.cardEdit);

        sendLayout = findViewById(R.id.sendLinear);
        addByText = findViewById(R.id.add_byText);
        dateText = findViewById(R.id.dateText);
        groupAddText = findViewById(R.id.group_addText);
        groupText = findViewById(R.id.groupText);
        idnoImg = findViewById(R.id.idnoImg);
        nfcCard = findViewById(R.id.card_nfc);
        cardText.setText(GuardActivity.getNfcHint());
        if (type.equals("sol")) {
            groupLayout.setVisibility(View.GONE);
            groupText.setVisibility(View.GONE);
            String sdateStr = DateTools.currentTimestamp(8);
            String edateStr = DateTools.addDays(DateTools.currentTimestamp(8), 10);
            sdateText.setText(DateTools.formatPattern(sdateStr, true, "yyyy/MM/dd"));
            edateText.setText(DateTools.formatPattern(edateStr, true, "yyyy/MM/dd"));
            dateText.setText("人員效期(預設10天)");
            try {
                formData.put("sdate", sdateStr);
                formData.put("edate", edateStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            groupAddText.setVisibility(View.VISIBLE);
            SpannableString content = new SpannableString("選擇組別");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            content.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, content.length(), 0);
            groupAddText.setText(content);
            SemesterCache semesterCache = SemesterCache.getInstance(this);
            // Looked up by the logged-in account's year and semester, while saveGuard later looks
            // the semester up by the chosen start date.
            PersonRecord2 semData = semesterCache.findByYearAndSem(userInfo.getSeyear(), userInfo.getSesem());
            String sdate = semData.getSemStart();
            String edate = semData.getSemEnd();
            sdateText.setText(DateTools.formatPattern(sdate, true, "yyyy/MM/dd"));
            edateText.setText(DateTools.formatPattern(edate, true, "yyyy/MM/dd"));
            dateText.setText(String.format("人員效期(預設%s學年第%s學期)", semData.getSeyear(), semData.getSesem()));
            try {
                formData.put("sdate", sdate);
                formData.put("edate", edate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addByText.setText("由 " + userInfo.getName() + " 新增");
    }

    /**
     * One listener serves every clickable view and dispatches on the view id.
     */
    private void setupClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while a request's progress dialog is showing, which keeps a
                // second save from starting another request chain.
                if (progressDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.birLinear: {
                        showDatePicker("birthday");
                        break;
                    }
                    case R.id.sdateLinear: {
                        showDatePicker("sdate");
                        break;
                    }
                    case R.id.edateLinear: {
                        showDatePicker("edate");
                        break;
                    }
                    case R.id.linear_add_pic: {
                        showPhotoSourceDialog();
                        break;
                    }
                    case R.id.photoImg: {
                        new FullScreenPicDialog(GuardManageAdd.this, photoPath).show();
                        break;
                    }
                    // Clears only photoPath and restores the add button; saveGuard reads photoPath
                    // alone, so the removed photo is no longer sent.
                    case R.id.delete_photoImg: {
                        AlertDialog.Builder builder_delete = new AlertDialog.Builder(GuardManageAdd.this);
                        builder_delete.setTitle("確定刪除附檔?");
                        builder_delete.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                photoPath = "";
                                photoLayout.setVisibility(View.GONE);
                                addPicLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        builder_delete.setNegativeButton("取消", null);
                        AlertDialog alertDialog_delete = builder_delete.create();
                        alertDialog_delete.show();
                        break;
                    }
                    // Restyles both rows only when the choice actually changes, so tapping the
                    // selected row again does nothing.
                    case R.id.linear_male: {
                        if (!gender.equals("1")) {
                            gender = "1";
                            maleLayout.setBackgroundResource(R.drawable.pub_green_stroke4);
                            maleImg.setImageResource(R.drawable.icon_male_white);
                            maleText.setTextColor(Color.parseColor("#FFFFFFFF"));
                            femaleLayout.setBackgroundResource(R.drawable.pub_green_stroke3);
                            femaleIcon.setImageResource(R.drawable.icon_female_green);
                            femaleText.setTextColor(Color.parseColor("#377b93"));
                        }
                        break;
                    }
                    case R.id.linear_female: {
                        if (!gender.equals("0")) {
                            gender = "0";
                            maleLayout.setBackgroundResource(R.drawable.pub_green_stroke3);
                            maleImg.setImageResource(R.drawable.icon_male_green);
                            maleText.setTextColor(Color.parseColor("#377b93"));
                            femaleLayout.setBackgroundResource(R.drawable.pub_green_stroke4);
                            femaleIcon.setImageResource(R.drawable.icon_female_white);
                            femaleText.setTextColor(Color.parseColor("#FFFFFFFF"));
                        }
                        break;
                    }
                    case R.id.group_addText: {
                        showGroupPicker();
                        break;
                    }
                    // JSON and date-parse errors from saveGuard are printed and the tap ends
                    // quietly.
                    case R.id.sendLinear: {
                        try {
                            saveGuard();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // With camera permission granted, this opens the QR scanner under request code
                    // 100, and the result binds a card. Without permission it only asks for the
                    // permission and does not open the scanner.
                    case R.id.card_nfc: {
                        int cameraPermission = ContextCompat.checkSelfPermission(GuardManageAdd.this, Manifest.permission.CAMERA);
                        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                            Intent qrCodeScannerViewIntent = new Intent();
                            qrCodeScannerViewIntent.setClass(GuardManageAdd.this, QRCodeScannerView.class);
                            qrCodeScannerViewIntent.putExtra("requestCode", 100);
                            startActivityForResult(qrCodeScannerViewIntent, 100);
                        } else {
                            ActivityCompat.requestPermissions(GuardManageAdd.this, new String[]{Manifest.permission.CAMERA}, 100);
                        }
                        break;
                    }
                    // Request code 200 sends the scanned text into the ID number field instead of
                    // binding a card.
                    case R.id.idnoImg: {
                        int cameraPermission = ContextCompat.checkSelfPermission(GuardManageAdd.this, Manifest.permission.CAMERA);
                        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                            Intent qrCodeScannerViewIntent = new Intent();
                            qrCodeScannerViewIntent.setClass(GuardManageAdd.this, QRCodeScannerView.class);
                            qrCodeScannerViewIntent.putExtra("requestCode", 200);
                            startActivityForResult(qrCodeScannerViewIntent, 200);
                        } else {
                            ActivityCompat.requestPermissions(GuardManageAdd.this, new String[]{Manifest.permission.CAMERA}, 100);
                        }
                    }
                }
            }
        };

        birthLayout.setOnClickListener(onClickListener);
        sdateLayout.setOnClickListener(onClickListener);
        edateLayout.setOnClickListener(onClickListener);

        nfcCard.setOnClickListener(onClickListener);

        addPicLayout.setOnClickListener(onClickListener);
        photoImg.setOnClickListener(onClickListener);
        deletePhotoImg.setOnClickListener(onClickListener);
        sendLayout.setOnClickListener(onClickListener);
        groupAddText.setOnClickListener(onClickListener);
        idnoImg.setOnClickListener(onClickListener);
        maleLayout.setOnClickListener(onClickListener);
        femaleLayout.setOnClickListener(onClickListener);
    }

    /**
     * Adds the NFC reader fragment
     */
    private void showNfcFragment() {
        // replace keeps a single NFC fragment in the container even if this runs more than once.
        // commitAllowingStateLoss lets the commit go through after state has been saved.
        try {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if(mNfcAdapter.isEnabled()) {
                FragmentTransaction  transaction = getSupportFragmentManager().beginTransaction();//get fragment transaction
                transaction.replace(R.id.NFCfragment, new NfcFragment(this));
                transaction.commitAllowingStateLoss();
            }
        } catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Hides the add button, shows the preview, and loads it with Glide only when the file exists
     * on disk.
     */
    private void showPhoto(String file_path) {
        AppLog.debug(tag, "file_path = " + photoPath);
        photoLayout.setVisibility(View.VISIBLE);
        addPicLayout.setVisibility(View.GONE);
        // The bounds come from the screen width and height divided by 5, not from the
        // image size.
        photoImg.setMaxWidth(session.getScreenWidth() / 5);
        photoImg.setMaxHeight(session.getScreenHeight() / 5);
        File file = new File(file_path);
        if (file.exists()) {
            Glide.with(this).load(file.getAbsolutePath()).into(photoImg);
        }
    }

    /**
     * Title and toolbar headline depend on type; for "" both stay unset or empty. The toolbar
     * fragment is replaced if the container already holds one, for example after recreation, and
     * added otherwise.
     */
    private void setupFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment toolbarExitFragment = fm.findFragmentById(R.id.modeltopLayout);
        String headLine = "";
        if (type.equals("sol")) {
            titleText.setText("請填寫常客資料");
            headLine = "新增常客";
        } else if (type.equals("vol")) {
            titleText.setText("請填寫志工資料");
            headLine = "新增志工";
        }
        if (toolbarExitFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(headLine, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(headLine, 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A non-cancelable notice with only a confirm button; it is used for validation and file
     * errors.
     */
    private void showAlert(String title, String content) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return super.dispatchKeyEvent(event);
        } else if (nameInput.hasFocus() || idnoInput.hasFocus() || phoneInput.hasFocus() || mobileInput.hasFocus() || emailInput.hasFocus() || cardInput.hasFocus()) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getScanCode();
            if (code > 0) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    AppLog.debug(tag, "barcode = " + barcodeBuffer);
                    bindRfid(barcodeBuffer);
                    barcodeBuffer = "";
                    Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                } else {
                    AppLog.debug("GuardManageAdd", "dispatchKeyEvent: " + event);
                    char unicode = (char) event.getUnicodeChar();
                    // Keys that produce no character, such as modifier keys, give 0 and are not
                    // added to the buffer.
                    if (unicode != 0) {
                        barcodeBuffer = barcodeBuffer + unicode;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getCurrentFocus() != null) {
            InputMethodManager IMM = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            IMM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            rootLayout.requestFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows the text after the first colon: "E1:Busy" becomes "Busy". A message with no colon
     * gives indexOf -1 and is shown whole. Any exception here is only printed.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            String message;
            if (response.has("message")) {
                message = response.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            String content = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(content)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this activity with SchoolApp before the layout and initData run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_manage_add);
        initData();
    }

    /**
     * Pairs with onResume: the pool is released here and rebuilt there, so the sound id is only
     * valid for the current resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        soundPool.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Up to 3 simultaneous streams on the system stream; cardSoundId is only meaningful for
        // this pool instance.
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
        cardSoundId = soundPool.load(this, R.raw.card, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 100 and 200 come from the scanner launches in setupClickListeners. Those two cases
        // only check for non-null data, while the camera case 9981 also checks RESULT_OK.
        switch (requestCode) {
            case 100: {
                if (data != null) {
                    soundPool.play(cardSoundId, 15, 15, 1, 0, 1);
                    String qrcode = data.getStringExtra("scan_code");
                    AppLog.debug(tag, "qrcode = " + qrcode);
                    bindRfid(qrcode);
                }
                break;
            }
            case 200: {
                if (data != null) {
                    String barcode = data.getStringExtra("scan_code");
                    AppLog.debug(tag, "barcode = " + barcode);
                    idnoInput.setText(barcode);
                }
                break;
            }
            // The picked URI is resolved to a file path through FilePicker.getPath. The path is
            // kept only if the file exists; otherwise an error alert is shown.
            case 9973: {
                if (data != null) {
                    Uri selectedFileUri = data.getData();
                    String selectPath = FilePicker.getPath(GuardManageAdd.this, selectedFileUri);
                    File checkFile = new File(selectPath);
                    if (checkFile.exists()) {
                        AppLog.debug(tag, "file exist!");
                        photoPath = selectPath;
                        showPhoto(photoPath);
                    } else {
                        showAlert("錯誤", "找不到檔案");
                    }
                }
                break;
            }
            // The captured image's orientation is fixed before its path is stored and previewed.
            case 9981: {
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        AppLog.debug(tag, SchoolApp.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());
                        photoCapture.fixOrientation(photoFile);
                        photoPath = photoFile.getAbsolutePath();
                        showPhoto(photoPath);
                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends all of formData with method insertSol. serv is "0" for "vol" and "2" for any other
     * type. The reply is handled under "insertSol" in onSuccess.
     */
    protected void insertGuard() {
        try {
            formData.put("method", "insertSol");
            if (type.equals("vol")) {
                formData.put("serv", "0");
            } else {
                formData.put("serv", "2");
            }
            GuardDataApi api = new GuardDataApi(this);
            api.insertManage("insertSol", session.getTargetUrlBase(), formData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog, which blocks taps, and sends only the card code and name. The
     * reply is handled under "getRfidStatus".
     */
    protected void checkRfidStatus(String name, String rfid) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRfidStatus");
            para.put("rfid_key16", rfid);
            para.put("name", name);
            GuardDataApi api = new GuardDataApi(this);
            api.insertManage("getRfidStatus", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When offline, the dialog is dismissed and a toast is shown, so the form can be used again.
     * Otherwise the dialog stays up through the "upload" reply until the insertSol reply dismisses
     * it.
     */
    protected void uploadPhoto(String file_path) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            if (session.isNetworkAvailable(this)) {
                UploadService fileUploader = new UploadService(this);
                JSONObject para = new JSONObject();
                para.put("file", file_path);
                fileUploader.uploadAppParserFile("upload", session.getTargetUrlBase(), para, session.getAccessToken(), file_path);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on apiName, and each case either ends the chain or starts its next request.
     */
    @Override
    public void onSuccess(JSONArray jarr, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jarr + " extra = " + extra);
        switch (apiName) {
            case "insertSol": {
                progressDialog.dismiss();
                JSONObject result = jarr.optJSONObject(0);
                // A value of 1 or more counts as inserted and closes the screen. Otherwise the
                // server's "msg" from extra is shown, or an empty message if there is none.
                if (result.optInt("value") >= 1) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String msg = extra.has("msg") ? extra.optString("msg") : "";
                    showAlert(getString(R.string.notice), msg);
                }
                break;
            }
            case "getRfidStatus": {
                progressDialog.dismiss();
                JSONObject result = jarr.getJSONObject(0);
                String rVal = result.optString("value");
                String msg = extra.has("msg") ? extra.optString("msg") : "";
                // A value of "0" shows the server message and only continues if the user confirms;
                // cancel stops the save. Any other value continues straight to upload or insert.
                if (rVal.equals("0")) {
                    new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
                            .setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (photoPath.equals("")) {
                                insertGuard();
                            } else {
                                uploadPhoto(photoPath);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                } else {
                    if (photoPath.equals("")) {
                        insertGuard();
                    } else {
                        uploadPhoto(photoPath);
                    }
                }
                break;
            }
            // The picture path is stored only when file_list[0].filefullpath is present, and it is
            // cut from "/central" onward: "x/central/a.jpg" becomes "/central/a.jpg". The insert
            // runs even when no path came back, in which case no picture is sent.
            case "upload": {
                if (jarr.length() > 0) {
                    JSONObject result = jarr.getJSONObject(0);
                    if (!result.isNull("file_list")) {
                        JSONArray fileList = result.getJSONArray("file_list");
                        if (fileList.length() > 0) {
                            JSONObject file = fileList.getJSONObject(0);
                            if (!file.isNull("filefullpath")) {
                                String fullpath = file.getString("filefullpath");
                                String path = fullpath.substring(fullpath.indexOf("/central"));
                                formData.put("picture", path);
                            }
                        }
                    }
                }
                insertGuard();
                break;
            }
        }
    }
}
