/*
 * Shows one repair request and lets the user act on it according to account role and permission
 * flags. It reads the case id and uuids from the launching intent, asks the server for the case,
 * and fills the screen when the response comes back through onSuccess. Every network call here
 * passes the activity as its callback, so onSuccess switches on the API name to bind case detail,
 * staff and status spinners or the message list, or to reload after a save; names it has no case
 * for go to handleUploadResult. The status save button leads to a scheduled-time message, a plain
 * status update, or the close flow, which uploads each new photo first and sends the close request
 * once as many upload responses have arrived as uploads were started. photoArray is shared state:
 * renderPhotos points it at whatever array it draws, camera and gallery results append to it, and
 * upload results overwrite entries by index.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import app.api.UploadService;
import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.config.AppConfig;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import app.util.DensityUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Implements ActionListener for its cancel/confirm callbacks and ApiCallback so the PrtyFixApi and
 * UploadService instances it creates with itself report back to onSuccess or onFailure.
 */
public class FixaplyDetailActivity extends AppCompatActivity implements ActionListener, ApiCallback {

    private SchoolApp session;
    private ToolbarFragment toolbarFragment;
    private LayoutInflater inflater;
    private ImageTools imageHelper;
    /**
     * Staff spinner backing list: index 0 is the "請選擇" placeholder and the server entries follow,
     * so a spinner position indexes this array directly; it is null until bindStaffSpinner runs.
     */
    private JSONArray staffList;
    /**
     * Status spinner backing list with the same layout as staffList, a placeholder at 0 and server
     * entries after it; the selection listener, the save button and the success handlers all index
     * it by spinner position.
     */
    private JSONArray statusList;
    /**
     * First element of the case detail response, set in bindCaseDetail and read later by the click
     * listeners for caseno, address, tel and the copy payload.
     */
    private JSONObject caseObject;
    /**
     * Read directly by MessageAdapter for both its count and its rows, so bindMessages builds a
     * new adapter after replacing this list.
     */
    private ArrayList<JSONObject> messages = new ArrayList<>();
    /**
     * Numeric case id from the "id" extra, 0 when absent; used for the read, happiness and appeal
     * method calls and for the detail reload.
     */
    private int caseId = 0;
    /**
     * Case uuid from the intent; requestCaseDetail, requestAssignStaff and every status update
     * send it.
     */
    private String fixaplyUuid = "";
    /**
     * Passed to requestCompanyInfo after the case is bound, to load the staff list for the
     * assignment spinner.
     */
    private String companyUuid = "";
    /**
     * Sent as company_staff_uuid with every staff assignment request.
     */
    private String companyStaffUuid = "";
    /**
     * Camera output file, kept between launchCamera and onActivityResult request 2 because the
     * image is written to this file rather than returned in the result intent.
     */
    private File photoFile = null;
    private LinearLayout.LayoutParams itemParams;
    /**
     * Count of new photos sent for upload in the current close attempt; handleUploadResult
     * compares uploadedCount against it before sending the close request.
     */
    private int pendingUploads = 0;
    /**
     * Upload responses received so far in the current close attempt; reset together with
     * pendingUploads in submitClose.
     */
    private int uploadedCount = 0;
    /**
     * Photo list currently drawn and edited; renderPhotos reassigns it to the array it renders, so
     * after bindCaseDetail it refers to the same JSONArray object as imageFiles40.
     */
    private JSONArray photoArray = new JSONArray();
    /**
     * Current status code of the case, taken from the detail response and overwritten with the
     * spinner's "no" after a successful update; the status spinner preselects it and the save
     * button skips an update when the chosen code equals it.
     */
    private String statusCode = "";
    /**
     * Mobile number of the staff member on the case; the staff spinner listener compares the
     * chosen staff's mobile with it to avoid reassigning the same person.
     */
    private String staffMobile = "";
    /**
     * Signed-in account, whose identity and role decide which sections bindCaseDetail shows and
     * whether a map or call button appears.
     */
    private AccountData accountData;

    // 1️⃣ View 宣告
    private LinearLayout statusBar;
    private LinearLayout sendBtn;
    private LinearLayout contactLayout;
    private LinearLayout equipLayout;
    private LinearLayout brokenLayout;
    private LinearLayout picLayout;
    private TextView statusText;
    private TextView acceptTimeText;
    private TextView compContractText;
    private TextView staffText;
    private TextView nameText;
    private TextView schnameText;
    private TextView phoneText;
    private TextView addrText;
    private TextView placeText;
    private TextView labelText;
    private TextView brandText;
    private TextView equipText;
    private TextView contractText;
    private TextView compText;
    private TextView memoText;
    private RecyclerView recyclerView;
    private EditText contentEdit;

    private ImageView contactChev;
    private ImageView equipChev;
    private ImageView brokenChev;

    private LinearLayout assignLayout;
    private Spinner staffSpin;

    private LinearLayout progressLayout;
    private LinearLayout msgParLayout;
    private LinearLayout statusLayout;
    private LinearLayout quickTextLayout;
    private Spinner statusSpin;
    private TextView statusSaveBtn;
    private LinearLayout timeLayout;
    private LinearLayout dateBtn;
    private LinearLayout timeBtn;
    private TextView dateText;
    private TextView timeText;
    /**
     * Chosen date as eight digits in yyyyMMdd form, the format showDatePickerDialog parses and
     * rebuilds.
     */
    private String selectedDate;
    /**
     * Chosen time as four digits in HHmm form, e.g. "0800"; showTimePickerDialog splits it at
     * index 2.
     */
    private String selectedTime;
    private LinearLayout picParLayout;
    private LinearLayout uploadBtn;
    private LinearLayout finishPicLayout;
    private LinearLayout happyLayout;
    private RatingBar ratingBar;
    private TextView appealBtn;
    private TextView copyBtn;
    private LinearLayout appealLayout;
    private TextView appealMemoText;
    private LinearLayout mapBtn;
    private LinearLayout callBtn;
    private TextView progressText;
    /**
     * Photos from the case's "confiles30" key, drawn in picLayout; empty array when the key is
     * missing.
     */
    private JSONArray imageFiles30;
    /**
     * Photos from the case's "confiles40" key, drawn in finishPicLayout and edited when the status
     * spinner is set to "80".
     */
    private JSONArray imageFiles40;
    private RelativeLayout msgLayout;

    @Override
    public void onCancel() {
        // Closes this screen without setting a result.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Puts a ToolbarFragment titled "維修單詳情" into R.id.modeltopLayout, which must already exist, so
     * it runs after setContentView.
     */
    public void initFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        toolbarFragment = ToolbarFragment.newInstance("維修單詳情", 1);

        // First creation adds the fragment; if one is already in the container it is replaced and
        // the transaction is pushed on the back stack.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.addToBackStack(ToolbarFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    /** 結案流程：先上傳照片再送出 */
    private void submitClose() throws JSONException {
        // Counters are reset so that a second close attempt does not count responses from an
        // earlier one.
        pendingUploads = 0;
        uploadedCount = 0;
        Log.d("FixaplyDetailActivity", "here_test = " + photoArray);
        for (int i = 0; i < photoArray.length(); i++) {
            JSONObject photo = photoArray.getJSONObject(i);

            // Only entries flagged isNew are uploaded; entries that came from the server keep
            // their existing file_path.
            boolean isNew = (photo.has("isNew") && photo.getBoolean("isNew"));
            if (isNew) {
                String filePath = "";
                if (photo.has("file_path")) {
                    filePath = photo.getString("file_path");
                }
                // The tag carries the photo's index, e.g. "file_2" for the third entry, so
                // handleUploadResult can write the uploaded file back into that same slot of
                // photoArray.
                uploadFile(filePath, "file_" + i);
                pendingUploads++;
            }
        }

        // 沒有新檔案就直接送出
        if (pendingUploads == 0) {
            JSONObject para = new JSONObject();
            String closeTime = DateTools.currentTimestamp(12);
            para.put("status", "80");
            para.put("fixaply_uuid", fixaplyUuid);
            para.put("reply_close_prty_company_staff_uuid", AppConfig.companyStaffUuid);
            para.put("close_memo", contentEdit.getText().toString());
            para.put("close_time", closeTime);
            Log.d("FixaplyDetailActivity", "here_test = " + para);
            requestUpdateStatus(para);
        }
    }

    /**
     * Returns true when the field is empty, after showing the field's hint as the message of an
     * error dialog; callers stop when it returns true.
     */
    private boolean checkNotEmpty(EditText editText) {
        if (editText.getText().length() < 1) {
            String title = (String) editText.getHint();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(title)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return true;
        }
        return false;
    }

    /** 建立暫存圖檔 */
    private File createImageFile() throws IOException {
        // Builds a file name prefix of "JPEG_" plus the current date and time to the second.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timestamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile appends its own random digits to the prefix, so two photos taken in the
        // same second still get separate files in the app's external Pictures directory.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /** 啟動相機拍照 */
    private void launchCamera() {
        // 先檢查「相機」權限
        boolean hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        // Without camera permission only a toast is shown; the permission request itself happens
        // in showPhotoSourceDialog.
        if (!hasCameraPermission) {
            Toast.makeText(this, "未開啟相機權限", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent nothing happens and photoFile keeps its
        // previous value.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The authority is the package name plus ".fileprovider"; FileProvider.getUriForFile
            // throws unless a provider with this authority is declared in the manifest.
            String providerAuthority = String.format("%s.fileprovider", getPackageName());
            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(this, providerAuthority, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Request code 2 is handled in onActivityResult, which reads the image from
                // photoFile.
                startActivityForResult(takePictureIntent, 2);
            }
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras give caseId 0 and null strings; fixaplyUuid is used by requestCaseDetail
        // right after this in initData.
        caseId = intent.getIntExtra("id", 0);
        fixaplyUuid = intent.getStringExtra("fixaply_uuid");
        companyUuid = intent.getStringExtra("company_uuid");
        companyStaffUuid = intent.getStringExtra("company_staff_uuid");
    }

    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        imageHelper = new ImageTools(this);

        // An 8 dp right margin converted to pixels for itemParams.
        int margin = (int) DensityUtil.dpToPx(8.0F, this);
        itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0, 0, margin, 0);

        // Order matters: the extras supply fixaplyUuid for requestCaseDetail, and findViews must
        // run before setListeners attaches listeners to those views.
        readIntentExtras();
        findViews();
        setListeners();
        requestCaseDetail();
    }

    /**
     * Resets the schedule pickers to today at 08:00 each time the "time" status option is chosen.
     */
    private void setDefaultDateTime() {
        selectedDate = DateTools.currentTimestamp(8);
        selectedTime = "0800";
        dateText.setText(DateTools.formatWithPattern(selectedDate, false, "7"));
        timeText.setText(DateTools.formatTime(selectedTime));
    }


    /**
     * API 33 (TIRAMISU) and later use READ_MEDIA_IMAGES for picking images; earlier versions use
     * READ_EXTERNAL_STORAGE.
     */
    private String galleryPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** 從相簿選圖 */
    private void openGalleryPicker() {
        boolean hasGalleryPermission = checkSelfPermission(galleryPermission())
                == PackageManager.PERMISSION_GRANTED;
        // Without the gallery permission only a toast is shown and no picker opens.
        if (!hasGalleryPermission) {
            Toast.makeText(this, "未開啟相簿權限", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            String[] extraMimeTypes = {"image/jpeg", "image/png"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
            startActivityForResult(intent, 1);
        }

    }

    /**
     * Fills every section of the screen from the first object in the detail response and decides
     * which panels are visible from the status code, the account's role and identity, and the
     * AppConfig permission flags.
     */
    private void bindCaseDetail(JSONArray para) throws JSONException {
        // An empty response shows a non-cancelable error whose confirm button closes the activity.
        if (para.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到維修單資料")
                    .setPositiveButton(R.string.confirm, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        caseObject = para.getJSONObject(0);
        String name = String.format("%s", caseObject.optString("name"));
        String schName = caseObject.optString("schname");
        String tel = caseObject.optString("tel");
        String format = "%s 分機%s";
        // Example: tel "12345678" with tel_ext "67" gives "12345678 分機67"; an empty extension
        // still leaves the "分機" suffix.
        String phone = String.format(format, tel, caseObject.optString("tel_ext"));
        statusCode = caseObject.optString("status");
        int happy = caseObject.optInt("happiness");

        String caseTime = caseObject.optString("case_time");
        String date = DateTools.formatWithPattern(caseTime, true, "82");
        String appeal = caseObject.optString("appeal");

        // Missing photo keys become empty arrays so renderPhotos and the status listener's length
        // checks can run on them.
        if (caseObject.has("confiles30")) {
            imageFiles30 = caseObject.getJSONArray("confiles30");
        } else {
            imageFiles30 = new JSONArray();
        }

        if (caseObject.has("confiles40")) {
            imageFiles40 = caseObject.getJSONArray("confiles40");
        } else {
            imageFiles40 = new JSONArray();
        }

        JSONArray staffArr;
        if (caseObject.has("staffs")) {
            staffArr = caseObject.optJSONArray("staffs");
        } else {
            staffArr = new JSONArray();
        }
        staffMobile = caseObject.optString("staff_mobile");

        // 建立資料
        renderPhotos(imageFiles30, picLayout, true);
        renderPhotos(imageFiles40, finishPicLayout, true);

        nameText.setText(name);
        schnameText.setText(schName);
        phoneText.setText(phone);
        addrText.setText(caseObject.optString("schaddress"));
        placeText.setText(caseObject.optString("place"));
        labelText.setText(caseObject.optString("eqipname"));
        brandText.setText(caseObject.optString("brand"));
        equipText.setText(caseObject.optString("eqipspec"));
        contractText.setText(caseObject.optString("cnt_name"));
        compContractText.setText(String.format("【%s】 %s", caseObject.optString("company_name"), caseObject.optString("cnt_name")));
        compText.setText(caseObject.optString("company_name"));
        memoText.setText(caseObject.optString("memo"));
        String temp = "";
        if (staffArr.length() > 0) {
            for (int i = 0 ; i < staffArr.length(); i++) {
                JSONObject obj = staffArr.getJSONObject(i);
                String t = String.format("%s、", obj.optString("staff_name"));
                temp += t;
            }
        }
        // Each staff name is followed by "、" and the final character is swapped for a space, e.g.
        // A and B give "A、B " ; with no staff the string stays empty because ".$" has nothing to
        // match.
        temp = temp.replaceFirst(".$", " ");
        staffText.setText(temp);
        // Setting the rating here does not send a happiness request because the rating listener
        // only acts when fromUser is true.
        ratingBar.setRating(happy);
        // Only appeal "1" shows the appeal panel and changes the progress title; appealLayout is
        // not hidden in other cases.
        if (appeal.equals("1")) {
            String appealMemo = caseObject.optString("appeal_memo");
            appealLayout.setVisibility(View.VISIBLE);
            appealMemoText.setText(appealMemo);
            progressText.setText("維修進度(申訴)");
        }

        // Panels are reset to a known state before the status switch, so a reload after a status
        // change does not keep panels from the previous status.
        progressLayout.setVisibility(View.VISIBLE);
        msgParLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        assignLayout.setVisibility(View.GONE);
        contentEdit.setVisibility(View.VISIBLE);
        quickTextLayout.setVisibility(View.GONE);
        happyLayout.setVisibility(View.GONE);
        uploadBtn.setVisibility(View.GONE);
        // Status codes other than the six handled here leave the status bar colour and text as
        // they were.
        switch (statusCode) {
            case "00": {
                statusBar.setBackgroundColor(Color.parseColor("#707070"));
                statusText.setText("尚未派案");

                // Only accounts with assignPermission "1" see the staff assignment spinner while
                // the case is unassigned or in progress.
                if ("1".equals(AppConfig.assignPermission)) {
                    assignLayout.setVisibility(View.VISIBLE);
                }

                break;
            }
            case "10":
                statusBar.setBackgroundColor(Color.parseColor("#0088b1"));
                statusText.setText(String.format("%s處理中 %s", temp, date));
                acceptTimeText.setText(caseObject.optString("accept_time_format"));

                if ("1".equals(AppConfig.assignPermission)) {
                    assignLayout.setVisibility(View.VISIBLE);
                }
                // The reply and status panels appear only if replyPermission is "1" and one of the
                // case's staff has a con_user equal to the signed-in identity; the loop stops at
                // the first match.
                for (int i = 0 ; i < staffArr.length(); i++) {
                    JSONObject staffObj = staffArr.getJSONObject(i);
                    Log.d("FixaplyDetailActivity", "here_test = " + staffObj.optString("con_user"));
                    if ("1".equals(AppConfig.replyPermission) && staffObj.optString("con_user").equals(accountData.getIdentity())) {
                        msgParLayout.setVisibility(View.VISIBLE);
                        statusLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                break;
            case "20":
                statusBar.setBackgroundColor(Color.parseColor("#0088b1"));
                statusText.setText(String.format("%s送回原廠 %s", temp, date));
                acceptTimeText.setText(caseObject.optString("oem_time_format"));

                break;
            case "30":
                statusBar.setBackgroundColor(Color.parseColor("#0088b1"));
                statusText.setText(String.format("%s待料中 %s", temp, date));
                acceptTimeText.setText(caseObject.optString("oem_time_format"));

                break;
            case "80":
                statusBar.setBackgroundColor(Color.parseColor("#0ac4a0"));
                statusText.setText(String.format("%s已完修 %s", temp, date));
                acceptTimeText.setText(caseObject.optString("accept_time_format"));
                picParLayout.setVisibility(View.VISIBLE);
                uploadBtn.setVisibility(View.GONE);
                // The satisfaction rating is shown only to the account whose identity equals the
                // case's idno.
                if (caseObject.optString("idno").equals(accountData.getIdentity())) {
                    happyLayout.setVisibility(View.VISIBLE);
                }
                break;
            case "90":
                statusBar.setBackgroundColor(Color.parseColor("#0ac4a0"));
                statusText.setText(String.format("%s非本案維修範圍 %s", temp, date));
                picParLayout.setVisibility(View.VISIBLE);
                uploadBtn.setVisibility(View.GONE);

                for (int i = 0 ; i < staffArr.length(); i++) {
                    JSONObject staffObj = staffArr.getJSONObject(i);
                    Log.d("FixaplyDetailActivity", "here_test = " + staffObj.optString("con_user"));
                    if ("1".equals(AppConfig.replyPermission) && staffObj.optString("con_user").equals(accountData.getIdentity())) {
                        msgParLayout.setVisibility(View.VISIBLE);
                        statusLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }


                // For status "90" the rating also requires the "sch" role, unlike status "80".
                if (accountData.getRole().equals("sch") && caseObject.optString("idno").equals(accountData.getIdentity())) {
                    happyLayout.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Loads the company's staff for the assignment spinner after the fields are bound, so
        // bindStaffSpinner can match caseObject's staff_name.
        requestCompanyInfo(companyUuid);

        // "sch" accounts get the map and call buttons; "com" accounts with assignPermission send a
        // "read" method call for this case.
        if (accountData.getRole().equals("sch")) {
            mapBtn.setVisibility(View.VISIBLE);
            callBtn.setVisibility(View.VISIBLE);
        } else if (accountData.getRole().equals("com")) {
            if ("1".equals(AppConfig.assignPermission)) {
                try {
                    JSONObject para2 = new JSONObject();
                    para2.put("method", "read");
                    para2.put("id", caseId);
                    requestCaseMethodBody(para2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up every view in activity_fixaply_detail, so it runs after setContentView and before
     * any listener or bind method touches these fields.
     */
    private void findViews() {
        // Bar
        statusBar = findViewById(R.id.statusBar);

        // 送出留言
        sendBtn = findViewById(R.id.sendbtn);

        contactLayout = findViewById(R.id.contactLayout);
        equipLayout = findViewById(R.id.equipLayout);
        brokenLayout = findViewById(R.id.brokenLayout);
        picLayout = findViewById(R.id.picLayout);

        statusText = findViewById(R.id.statusText);
        acceptTimeText = findViewById(R.id.acceptTimeText);
        compContractText = findViewById(R.id.compContractText);
        staffText = findViewById(R.id.staffText);
        nameText = findViewById(R.id.nameText);
        schnameText = findViewById(R.id.schnameText);
        phoneText = findViewById(R.id.phoneText);
        addrText = findViewById(R.id.addrText);
        placeText = findViewById(R.id.placeText);
        labelText = findViewById(R.id.labelText);
        brandText = findViewById(R.id.brandText);
        equipText = findViewById(R.id.equipText);
        contractText = findViewById(R.id.contractText);
        compText = findViewById(R.id.compText);
        memoText = findViewById(R.id.memoText);
        recyclerView = findViewById(R.id.recyclerView);
        contentEdit = findViewById(R.id.contentEdit);

        contactChev = findViewById(R.id.contactChev);
        equipChev = findViewById(R.id.equipChev);
        brokenChev = findViewById(R.id.brokenChev);

        assignLayout = findViewById(R.id.assignLayout);
        staffSpin = findViewById(R.id.staffSpin);

        progressLayout = findViewById(R.id.progressLayout);
        msgParLayout = findViewById(R.id.msgParLayout);
        statusLayout = findViewById(R.id.statusLayout);
        quickTextLayout = findViewById(R.id.quickTextLayout);
        statusSpin = findViewById(R.id.statusSpin);
        statusSaveBtn = findViewById(R.id.statusSaveBtn);
        timeLayout = findViewById(R.id.timeLayout);
        dateBtn = findViewById(R.id.dateBtn);
        timeBtn = findViewById(R.id.timeBtn);
        dateText = findViewById(R.id.dateText);
        timeText = findViewById(R.id.timeText);
        picParLayout = findViewById(R.id.picParLayout);
        msgLayout = findViewById(R.id.msgLayout);
        uploadBtn = findViewById(R.id.uploadBtn);
        finishPicLayout = findViewById(R.id.finishPicLayout);
        happyLayout = findViewById(R.id.happyLayout);
        ratingBar = findViewById(R.id.ratingBar);
        appealBtn = findViewById(R.id.appealBtn);
        copyBtn = findViewById(R.id.copyBtn);
        appealLayout = findViewById(R.id.appealLayout);
        appealMemoText= findViewById(R.id.appealMemoText);
        mapBtn= findViewById(R.id.mapBtn);
        callBtn= findViewById(R.id.callBtn);

        progressText= findViewById(R.id.progressText);
    }

    private void setListeners() {
        // Assigns the chosen staff member as soon as the spinner selection changes, without a
        // separate save step.
        staffSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = (String) staffSpin.getSelectedItem();//取得Spinner 目前選取的值
                System.out.println("value = " + value);
                // The placeholder at position 0 never triggers a request.
                if (value.equals("請選擇")) {
                    return;
                }
                JSONObject para = new JSONObject();

                try {
                    // The position indexes staffList directly because bindStaffSpinner put the
                    // same placeholder first in both the list and the adapter.
                    JSONObject obj = staffList.getJSONObject(position);
                    // Choosing the staff member already on the case, matched by mobile number,
                    // sends nothing, which also covers the preselection that bindStaffSpinner
                    // makes.
                    if (obj.optString("mobile").equals(staffMobile)) {
                        return;
                    }
                    para.put("staff", obj.getString("uuid"));
                    requestAssignStaff(para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sends the typed text as a message tied to the case number; an empty field shows the hint
        // dialog instead.
        sendBtn.setOnClickListener(v -> {
            JSONObject para = new JSONObject();

            if (checkNotEmpty(contentEdit)) return;
            try {

                para.put("content", contentEdit.getText().toString());
                para.put("caseno", caseObject.optString("caseno"));

                requestSendMessage(para);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Adjusts the status panel as the choice changes: shows date and time pickers for "time",
        // the upload button and editable photos for "80", and hides both for anything else.
        statusSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = (String) statusSpin.getSelectedItem();
                System.out.println("value = " + value);

                // Both optional controls are hidden first so switching away from "time" or "80"
                // removes them.
                timeLayout.setVisibility(View.GONE);
                uploadBtn.setVisibility(View.GONE);

                if (value.equals("請選擇")) {
                    return;
                }

                try {
                    JSONObject obj = statusList.getJSONObject(statusSpin.getSelectedItemPosition());
                    String no = obj.optString("no");

                    // For "80" the completion photos are drawn with delete buttons shown; for
                    // other choices they are redrawn with delete buttons hidden. Either way
                    // photoArray ends up pointing at imageFiles40.
                    if (no.equals("80")) {
                        if (imageFiles40.length() > 0) {
                            showPhotoArray(imageFiles40);
                        }
                    } else {
                        if (imageFiles40.length() > 0) {
                            renderPhotos(imageFiles40, finishPicLayout, true);
                        }
                    }

                    switch (no) {
                        case "time":
                            setDefaultDateTime();
                            timeLayout.setVisibility(View.VISIBLE);
                            break;
                        case "80":
                            uploadBtn.setVisibility(View.VISIBLE);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Applies the chosen status: "time" sends a scheduled message, "80" runs the close flow
        // with photo uploads, and any other code optionally posts the typed note and then updates
        // the status.
        statusSaveBtn.setOnClickListener(v -> {
            String value = (String) statusSpin.getSelectedItem();
            System.out.println("value = " + value);
            if (value.equals("請選擇")) {
                return;
            }
            JSONObject para = new JSONObject();

            try {
                JSONObject obj = statusList.getJSONObject(statusSpin.getSelectedItemPosition());
                String no = obj.optString("no");

                // The scheduled-time option sends a message carrying schedule_time; a non-empty
                // note is also sent again as a separate plain message.
                if (no.equals("time")) {
                    para.put("content", contentEdit.getText().toString());
                    para.put("caseno", caseObject.optString("caseno"));
                    // schedule_time is the eight-digit date followed by the four-digit time, e.g.
                    // date digits then "0800", twelve characters in all.
                    para.put("schedule_time", selectedDate.concat(selectedTime));
                    requestSendMessage(para);

                    if (contentEdit.getText().length() > 0) {
                        JSONObject para2 = new JSONObject();

                        para2.put("content", contentEdit.getText().toString());
                        para2.put("caseno", caseObject.optString("caseno"));

                        requestSendMessage(para2);
                    }

                } else if (no.equals("80")) {
                    // submitClose may throw JSONException, which this listener's catch logs.
                    submitClose();
                } else {

                    // A non-empty note is saved as a message with fixed bf and af status "10",
                    // library "20" and msg_lib "00", plus the user fields from AppConfig.
                    if (contentEdit.getText().length() > 0) {
                        JSONObject para2 = new JSONObject();

                        para2.put("prty_fixaply_uuid", fixaplyUuid);
                        para2.put("caseno", caseObject.optString("caseno"));
                        para2.put("unit_lib", "20");
                        para2.put("unit", AppConfig.unitCode);
                        para2.put("unit_name", AppConfig.unitName);
                        para2.put("name", AppConfig.userName);
                        para2.put("idno", AppConfig.userIdno);
                        para2.put("fixaply_status_bf", "10");
                        para2.put("fixaply_status_af", "10");
                        para2.put("msg_lib", "00");
                        para2.put("content", contentEdit.getText().toString());


                        requestSaveMessageFromDialog(para2);
                    }

                    // Choosing the status the case already has saves only the note and sends no
                    // status update.
                    if (statusCode.equals(no)) {
                        return;
                    }

                    para.put("status", no);
                    para.put("fixaply_uuid", fixaplyUuid);
                    para.put("reply_close_prty_company_staff_uuid", AppConfig.companyStaffUuid);

                    requestUpdateStatus(para);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        dateBtn.setOnClickListener(v -> {
            showDatePickerDialog(selectedDate);
        });

        timeBtn.setOnClickListener(v -> {
            showTimePickerDialog(selectedTime);
        });

        uploadBtn.setOnClickListener(v -> {
            showPhotoSourceDialog();
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The rating is sent only for user touches, not for the setRating call in
                // bindCaseDetail.
                if (b) {
                    System.out.println("rating = " + v);
                    try {
                        JSONObject para = new JSONObject();
                        para.put("method", "happiness");
                        para.put("id", caseId);
                        // The float rating is truncated toward zero, e.g. 3.5 becomes 3.
                        para.put("happiness", (int) v);
                        requestCaseMethodBody(para);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });


        appealBtn.setOnClickListener(v -> {
            showAppealDialogBox();
        });

        // Opens the new-request screen prefilled from this case's JSON under request code 3; a
        // RESULT_OK from it makes onActivityResult close this screen with RESULT_OK too.
        copyBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, FixaplyNewActivity.class);
            intent.putExtra("isCopy", true);
            intent.putExtra("copy_Obj", caseObject.toString());
            startActivityForResult(intent, 3);
        });

        // Builds a geo query from the case's address and school name, e.g. "geo:0,0?q=<address>
        // <schname>", and opens it only in the Google Maps app; if Maps is not installed nothing
        // happens.
        mapBtn.setOnClickListener(v -> {
            String address = caseObject.optString("address");
            String schName = caseObject.optString("schname");
            String format = "geo:0,0?q=%s %s";
            String uriStr = String.format(format, address, schName);
            Uri gmmIntentUri = Uri.parse(uriStr);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        });

        callBtn.setOnClickListener(v -> {
            String tel = caseObject.optString("tel");
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed; an empty tel does nothing.
            if (tel.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + caseObject.optString("tel")));
                startActivity(intent);
            }
        });
    }

    /**
     * Redraws the given photos into finishPicLayout with delete buttons shown, since renderPhotos
     * hides them only when its flag is true.
     */
    private void showPhotoArray(JSONArray imageFiles) {
        System.out.println("photo = " + imageFiles);
        renderPhotos(imageFiles, finishPicLayout, false);
    }

    /**
     * Clears the container and draws a thumbnail for each entry not flagged isDel, loading new
     * photos from their local path and others from the server, and wires tap-to-enlarge and delete
     * on each item.
     */
    private void renderPhotos(JSONArray att, LinearLayout container, boolean isEditable) {
        container.removeAllViews();
        // Makes the given array the shared photoArray, so delete clicks and later additions act on
        // the array most recently drawn.
        photoArray = att;
        for (int i = 0; i < att.length(); i++) {
            try {
                JSONObject obj = att.getJSONObject(i);

                System.out.println("att = " + obj);

                String fileName = "";
                if (obj.has("filename")) {
                    fileName = obj.getString("filename");
                }

                String filePath = "";
                if (obj.has("file_path")) {
                    filePath = obj.getString("file_path");
                }

                boolean isNew = (obj.has("isNew") && obj.getBoolean("isNew"));
                boolean isDel = (obj.has("isDel") && obj.getBoolean("isDel"));

                // Deleted entries are skipped but the loop index keeps counting, so each item's
                // captured position still matches its index in photoArray.
                if (!isDel) {
                    View item = inflater.inflate(R.layout.models_pic_item, null);
                    RelativeLayout layout = item.findViewById(R.id.layout);
                    ImageView picView = item.findViewById(R.id.picView);
                    ImageView delBtn = item.findViewById(R.id.delBtn);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);

                    item.setLayoutParams(params);
                    // Thumbnails are sized square at one fifth of session.getScreenWidth().
                    picView.getLayoutParams().height = session.getScreenWidth() / 5;
                    picView.getLayoutParams().width = session.getScreenWidth() / 5;

                    // Captured by the delete listener to remove or flag this entry by its index in
                    // photoArray.
                    int position = i;

                    // New photos exist only on the device and are decoded from file_path; server
                    // photos are fetched by Glide from getTargetUrlBase() plus file_path, with a
                    // fallback drawable on error.
                    if (isNew) {
                        Bitmap bitmap = ImageTools.loadScaledBitmap(filePath);

                        if (bitmap != null) {
                            // Arguments are passed as screen height then width, which stretches
                            // the decoded bitmap to the screen size before it is placed in the
                            // thumbnail view.
                            bitmap = scaleBitmap(bitmap, session.getScreenHeight(), session.getScreenWidth());
                            picView.setImageBitmap(bitmap);
                        }
                    } else {
                        String url = session.getTargetUrlBase().concat(filePath);
                        ((RequestBuilder) Glide.with(picView).load(url)
                                .error(R.drawable.icon_account_grey)).into(picView);
                    }

                    // 顯示圖片
                    boolean isNewFinal = isNew;
                    String pathFinal = filePath;
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isNewFinal) {
                                Bitmap fbm = ImageTools.loadScaledBitmap(pathFinal);

                                if (fbm != null) {
                                    showImageDialog(fbm);
                                }
                            } else {
                                String url = session.getTargetUrlBase().concat(pathFinal);
                                // Server images are downloaded on a background thread and shown
                                // full screen on the main thread when done; a null bitmap shows
                                // nothing.
                                AsyncTask<String, Void, Bitmap> loadImageTask = new AsyncTask<String, Void, Bitmap>() {
                                    @Override
                                    protected Bitmap doInBackground(String... params) {
                                        String imageUrl = url;
                                        return ImageTools.downloadBitmap(imageUrl);
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap bitmap) {
                                        // 下載完成後執行的操作
                                        if (bitmap != null) {
                                            showImageDialog(bitmap);
                                        }
                                        super.onPostExecute(bitmap);
                                    }
                                };
                                // The string passed to execute is not read; doInBackground uses
                                // the url captured above.
                                loadImageTask.execute("圖片連結網址路徑");
                            }

                        }
                    });

                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removing the entry shifts later indexes down by one, so the list is
                            // redrawn at once to give every item a fresh position.
                            if (isNewFinal) {
                                photoArray.remove(position);
                                showPhotoArray(photoArray);
                            } else {
                                // A server photo is flagged isDel and then removed from photoArray
                                // before the redraw.
                                try {
                                    photoArray.getJSONObject(position).put("isDel", true);
                                    photoArray.remove(position);
                                    showPhotoArray(photoArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });

                    // When isEditable is true the delete button is hidden, so only calls through
                    // showPhotoArray show it.
                    if (isEditable) {
                        delBtn.setVisibility(View.GONE);
                    }
                    container.addView(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the staff spinner from the server list with "請選擇" prepended and preselects the entry
     * whose name equals the case's staff_name, or the placeholder when none match.
     */
    private void bindStaffSpinner(JSONArray para) throws JSONException {
        int selectedIndex = 0;
        staffList = new JSONArray();

        JSONObject defaultItem = new JSONObject();
        defaultItem.put("name", "請選擇");
        staffList.put(defaultItem);
        for (int i = 0; i < para.length(); i++) {
            JSONObject item = para.getJSONObject(i);
            staffList.put(item);
        }

        String[] items = new String[staffList.length()];

        for (int i = 0; i < staffList.length(); i++) {
            JSONObject item = staffList.getJSONObject(i);
            String name = item.optString("name");

            // If several entries share the name, the last match wins because the loop keeps
            // overwriting selectedIndex.
            if (name.equals(caseObject.optString("staff_name"))) {
                selectedIndex = i;
            }

            items[i] = name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, items);

        staffSpin.setAdapter(adapter);
        staffSpin.setSelection(selectedIndex);
    }

    /**
     * Builds the status spinner from the server's status list with "請選擇" prepended and preselects
     * the entry whose "no" equals statusCode, or the placeholder when none match.
     */
    private void bindStatusSpinner(JSONArray para) throws JSONException {
        // One extra slot holds the placeholder, so items and statusList have the same length.
        String[] items = new String[para.length() + 1];
        statusList = new JSONArray();
        JSONObject defaultItem = new JSONObject();
        defaultItem.put("name", "請選擇");
        statusList.put(defaultItem);
        for (int i = 0; i < para.length(); i++) {
            JSONObject item = para.getJSONObject(i);
            statusList.put(item);
        }

        int selectedIndex = 0;
        for (int i = 0; i < statusList.length(); i++) {
            JSONObject item = statusList.getJSONObject(i);
            items[i] = item.optString("name");
            String no = item.optString("no");
            if (statusCode.equals(no)) {
                selectedIndex = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, items);
        statusSpin.setAdapter(adapter);
        statusSpin.setSelection(selectedIndex);
    }

    /**
     * Scales each axis on its own to the target size. Example: a 1000×2000 bitmap called with
     * (2400, 1080) gets x scale 1080/1000 = 1.08 and y scale 2400/2000 = 1.2, giving 1080×2400.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        m.postScale((float) wantedHeight / width, (float) wantedWidth / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
    }

    private void showImageDialog(Bitmap bitmap) {
        new FullScreenPicDialog(this, bitmap).show();
    }

    /** 顯示日期選擇 */
    private void showDatePickerDialog(String date) {
        // Opens the picker at the stored yyyyMMdd date; if parsing fails the calendar keeps
        // today's date.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            calendar.setTime(originalFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    String m = String.valueOf(month + 1);
                    String d = String.valueOf(dayOfMonth);
                    String result = "";

                    // The picker's month is zero-based, so month < 9 means the displayed month is
                    // below 10 and needs a leading zero, e.g. month 2 becomes "03" and day 5
                    // becomes "05".
                    m = (month < 9) ? "0" + m : m;
                    d = (dayOfMonth < 10) ? "0" + d : d;
                    result = year + m + d;

                    selectedDate = result;
                    dateText.setText(DateTools.formatWithPattern(selectedDate, false, "7"));
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }

    /** 顯示時間選擇 */
    private void showTimePickerDialog(String time) {
        // The stored HHmm string is split at index 2, e.g. "0800" opens the picker at 8:00 in
        // 24-hour mode.
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(2, 4));

        TimePickerDialog timePicker = new TimePickerDialog(
                this,
                (view, hourOfDay, pickedMinute) -> {
                    System.out.println("hourOfDay = " + hourOfDay);
                    System.out.println("minute = " + pickedMinute);

                    String h = String.valueOf(hourOfDay);
                    String m = String.valueOf(pickedMinute);
                    String result = "";
                    // Hours and minutes are zero-padded to two digits so the stored time stays
                    // four characters, e.g. 9:05 becomes "0905".
                    h = (hourOfDay < 10) ? "0" + h : h;
                    m = (pickedMinute < 10) ? "0" + m : m;
                    result = h + m;

                    selectedTime = result;
                    timeText.setText(DateTools.formatTime(selectedTime));
                },
                hour,
                minute,
                true
        );
        timePicker.show();
    }

    /**
     * Asks for an appeal note and sends it as the "appeal" method for this case; onSuccess's
     * "appeal" case then shows a toast and sets RESULT_OK.
     */
    private void showAppealDialogBox() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_appeal_memo, null);

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(promptsView);

        TextView titleText = promptsView.findViewById(R.id.titleText);
        EditText memoEdit = promptsView.findViewById(R.id.memoEdit);
        TextView cancelBtn = promptsView.findViewById(R.id.cancelBtn);
        TextView confirmBtn = promptsView.findViewById(R.id.confirmBtn);

        confirmBtn.setOnClickListener(v -> {
            // An empty note shows a toast and returns before dismiss, so the dialog stays open for
            // input.
            if (memoEdit.getText().length() < 1) {
                Toast.makeText(this, "請輸入申述內容", Toast.LENGTH_LONG).show();
                return;
            } else {
                try {
                    JSONObject para = new JSONObject();
                    para.put("method", "appeal");
                    para.put("id", caseId);
                    para.put("appeal_memo", memoEdit.getText().toString());
                    requestCaseMethodBody(para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();

    }

    /**
     * Offers camera or album as the source of a new photo, first requesting whichever of the
     * camera and gallery permissions is not yet granted.
     */
    private void showPhotoSourceDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_select_image, null);

        AlertDialog dialog = new AlertDialog.Builder(this).create();

        TextView cameraBtn = promptsView.findViewById(R.id.cameraBtn);
        TextView albumBtn = promptsView.findViewById(R.id.albumBtn);
        // 檢查「相機」權限
        boolean hasCam = (checkSelfPermission(android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
        // 檢查「相簿存取」權限
        boolean hasGallery = (checkSelfPermission(galleryPermission())
                == PackageManager.PERMISSION_GRANTED);
        // Collects only the missing permissions; when both are already granted the array stays
        // empty and no request is made.
        String[] need = {};
        if (!hasCam && !hasGallery) {
            need = new String[]{
                    Manifest.permission.CAMERA,
                    galleryPermission()
            };
        } else if (!hasCam) {
            need = new String[]{Manifest.permission.CAMERA};
        } else if (!hasGallery) {
            need = new String[]{galleryPermission()};
        }
        if (need.length > 0) {
            int PERMISSION_REQUEST_MEDIA_RW = 100;
            requestPermissions(need, PERMISSION_REQUEST_MEDIA_RW);
        }

        // launchCamera and openGalleryPicker check permission again, so a tap made before the
        // grant only shows a toast.
        cameraBtn.setOnClickListener(v -> {
            launchCamera();
            dialog.dismiss();
        });
        albumBtn.setOnClickListener(v -> {
            openGalleryPicker();
            dialog.dismiss();
        });

        dialog.setView(promptsView);
        dialog.show();

    }

    /**
     * Reloads the case through getPrtyFixaply with return_type "detail"; onSuccess's
     * "getprty_fixaply" case rebinds only the detail, not the message list.
     */
    private void requestCaseDetailReload() {
        JSONObject para = new JSONObject();
        try {
            para.put("return_type", "detail");
            para.put("id", caseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PrtyFixApi(this).getPrtyFixaply(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    /**
     * Requests the staff of the given company; onSuccess's "getCompanyStaffs" and
     * "selectcompany_staff" cases both bind the staff spinner.
     */
    private void requestCompanyInfo(String cUuid) {
        JSONObject para = new JSONObject();
        try {
            para.put("company_uuid", cUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PrtyFixApi(this).getCompanyStaffs(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }


    /**
     * Fetches the full case by uuid; onSuccess's "getFixaplyContent" case binds both the detail
     * and the messages from the same array.
     */
    private void requestCaseDetail() {
        JSONObject para = new JSONObject();
        try {
            para.put("fixaply_uuid", fixaplyUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PrtyFixApi(this).getFixaplyContent(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    /**
     * Saves a message built by the status save button; onSuccess's "insertFixaplyMessage" case
     * clears the input and reloads the whole case.
     */
    private void requestSaveMessageFromDialog(JSONObject para) {
        new PrtyFixApi(this).insertFixaplyMessage(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    /**
     * Asks for the case's messages with method "msg_list"; onSuccess's "selectmessage" case
     * rebinds the list.
     */
    private void requestMessageList(String caseNo) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "msg_list");
            para.put("caseno", caseNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PrtyFixApi(this).selectMessage(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    /**
     * Posts a plain or scheduled message; onSuccess's "insertmessage" case clears the input and
     * reloads only the message list.
     */
    private void requestSendMessage(JSONObject para) {
        new PrtyFixApi(this).insertMessage(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    /**
     * Takes the staff uuid from the "staff" key of the passed object and sends it as a one-element
     * staffs array along with the case and company staff uuids.
     */
    private void requestAssignStaff(JSONObject staff_uuid) {
        JSONObject para = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(staff_uuid.getString("staff"));
            para.put("company_staff_uuid", companyStaffUuid);
            para.put("fixaply_uuid", fixaplyUuid);
            para.put("staffs", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PrtyFixApi(this).setFixaplyAssign(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    /**
     * Used for every status change, including the close; onSuccess's "updateFixaply" case stores
     * the new code and reloads the case.
     */
    private void requestUpdateStatus(JSONObject para) {
        new PrtyFixApi(this).finishFixaply(
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    /**
     * The "method" value of the body is also passed as the first argument, so one helper serves
     * the read, happiness and appeal calls.
     */
    private void requestCaseMethodBody(JSONObject para) {
        new PrtyFixApi(this).updatePrtyFixaply(
                para.optString("method"),
                session.getTargetUrlBase(),
                para, // 帶入參數
                session.getAccessToken()
        );
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        Log.i("FixaplyDetailActivity", "ApiName = " + ApiName + " para = " + para + " extra = " + extra);

        switch (ApiName) {
            case "getCompanyStaffs": {
                bindStaffSpinner(para);
                break;
            }

            case "appeal": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                break;
            }

            case "happiness": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                break;
            }

            // Stores the spinner's chosen code as statusCode, then reloads the detail and
            // messages; with the placeholder selected it returns early and skips both reloads.
            case "reply": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                // 修改狀態
                String value = (String) statusSpin.getSelectedItem();
                System.out.println("value = " + value);
                if (value.equals("請選擇")) {
                    return;
                }

                try {
                    JSONObject obj = statusList.getJSONObject(statusSpin.getSelectedItemPosition());
                    String no = obj.optString("no");
                    statusCode = no;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                requestCaseDetailReload();

                requestMessageList(caseObject.optString("caseno"));

                break;
            }

            case "read": {
                break;
            }

            // Rebinds the case after requestCaseDetailReload; the message list is not refreshed on
            // this path.
            case "getprty_fixaply": {
                bindCaseDetail(para);
                break;
            }

            case "selectcompany_staff": {
                bindStaffSpinner(para);
                break;
            }

            // The same array feeds bindCaseDetail and bindMessages, each reading only its own keys
            // from the first element.
            case "getFixaplyContent": {
                Log.d("FixaplyDetailActivity", "here_para = " + para);
                Log.d("FixaplyDetailActivity", "here_extra = " + extra);
                bindCaseDetail(para);
                bindMessages(para);

                break;
            }

            case "selectmessage": {
                bindMessages(para);

                break;
            }

            // Clears the input and reloads the whole case so the status, panels and messages all
            // match the server.
            case "insertFixaplyMessage": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                contentEdit.setText("");
                contentEdit.clearFocus();
                requestCaseDetail();
                break;
            }

            // Stores the chosen status code so the spinner preselects it after the reload, then
            // fetches the full case; with the placeholder selected the reload is skipped.
            case "updateFixaply": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                String value = (String) statusSpin.getSelectedItem();
                System.out.println("value = " + value);
                if (value.equals("請選擇")) {
                    return;
                }

                try {
                    JSONObject obj = statusList.getJSONObject(statusSpin.getSelectedItemPosition());
                    String no = obj.optString("no");
                    statusCode = no;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                requestCaseDetail();

                break;
            }

            case "assign": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                requestCaseDetailReload();
                break;
            }

            // After assignment the whole case is reloaded, which also rebinds the staff spinner
            // through requestCompanyInfo.
            case "setFixaplyAssign": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                requestCaseDetail();
                break;
            }

            // Only the message list is reloaded; the case detail is left as it is.
            case "insertmessage": {
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                contentEdit.setText("");
                contentEdit.clearFocus();

                requestMessageList(caseObject.optString("caseno"));

                break;
            }

            // Any other name is handed to handleUploadResult, which expects upload tags of the
            // form "file_<index>".
            default:
                handleUploadResult(para, ApiName);
                break;
        }
    }

    /**
     * Reads "messages" and "status_list" from the first element of the response, rebuilds the
     * message list, attaches a new adapter and rebuilds the status spinner; an empty response
     * changes nothing.
     */
    private void bindMessages(JSONArray para) throws JSONException {
        if (para.length() < 1) {
            return;
        }
        JSONObject obj = para.getJSONObject(0);

        JSONObject result_top = obj.has("extra") ? obj.getJSONObject("extra") : new JSONObject();

        JSONArray status_list = obj.has("status_list") ? obj.getJSONArray("status_list") : new JSONArray();
        JSONArray msgs = obj.has("messages") ? obj.getJSONArray("messages") : new JSONArray();

        messages = new ArrayList<>();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject message = msgs.getJSONObject(i);
            messages.add(message);
        }

        // A fresh adapter is set each time so the RecyclerView reads the replaced messages list
        // instead of the old one.
        MessageAdapter adapter = new MessageAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);

        bindStatusSpinner(status_list);
    }

    @Override
    public void onFailure(JSONObject para, String ApiName) {
        Log.e("FixaplyDetailActivity", "ApiName = " + ApiName + " para = " + para);
        String message = "";
        try {
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, e.g. "E01:Not found" becomes "Not found";
            // without a colon indexOf gives -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);

            System.out.println("message = " + message);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inner adapter that shows the activity's messages list, one row per message with its time,
     * sender name and content.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private String[] colors = {"#dd5353", "#0088b1", "#0ac4a0"};

        public MessageAdapter(Context context) {
        }

        @Override
        public int getItemCount() {
            // Counts the outer messages field directly, so the row count follows whichever list
            // bindMessages last set.
            return messages.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            final JSONObject item = messages.get(position);

            MessageViewHolder itemViewHolder = (MessageViewHolder) holder;

            String msgLib = item.optString("msg_lib");
            String msgTime = item.optString("msg_time");
            String name = item.optString("name");
            String content = item.optString("content");

            // The message time is reformatted by DateTools with pattern "8" before display.
            msgTime = DateTools.formatWithPattern(msgTime, true, "8");
            itemViewHolder.timeView.setText(msgTime);
            itemViewHolder.nameView.setText(name);
            itemViewHolder.contentView.setText(content);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the activity's inflater, which initData sets before any
            // adapter is created.
            View view = inflater.inflate(R.layout.activity_fixapy_msg_item, parent, false);
            return new MessageViewHolder(view);
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            TextView timeView;
            TextView nameView;
            TextView contentView;

            MessageViewHolder(View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.timeText);
                nameView = itemView.findViewById(R.id.nameText);
                contentView = itemView.findViewById(R.id.msgText);
            }
        }
    }

    /**
     * Uploads one local file into the "prtyfix" folder under the given tag, which comes back as
     * the API name; with no network only a toast is shown.
     */
    protected void uploadFile(String filepath, String tag) {
        if (session.isNetworkAvailable(this)) {
            UploadService uploader = new UploadService(this);
            JSONObject params = new JSONObject();
            try {
                params.put("file", filepath);
                params.put("folder_name", "prtyfix");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("FixaplyDetailActivity", "here_test = " + params);
            uploader.uploadAppParserFile(tag, session.getTargetUrlBase(), params, session.getAccessToken(), filepath);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /** 所有上傳回應都走這裡，收滿後才送出結案 */
    private void handleUploadResult(JSONArray fileArr, String ApiName) throws JSONException {
        // The tag is split on "_": arr[0] is "file" and arr[1] is the index that submitClose put
        // in, e.g. "file_3" gives "3".
        String[] arr = ApiName.split("_");
        String num = arr[1];

        if (arr[0].equals("file")) {
            // The response is counted even when it has no file_list, so one empty reply still lets
            // the close go ahead.
            uploadedCount++;
            if (fileArr.length() > 0) {
                JSONObject obj = fileArr.getJSONObject(0);
                if (!obj.isNull("file_list")) {
                    JSONArray fileList = obj.getJSONArray("file_list");
                    if (fileList.length() > 0) {
                        JSONObject file = fileList.getJSONObject(0);
                        file.put("isNew", true);
                        file.put("file_path", file.optString("filesavepath"));
                        file.put("file_name", file.optString("filename"));
                        // JSONArray.put with an index replaces the entry there, so the local entry
                        // is swapped for the server's record, whose file_path is now the server's
                        // filesavepath.
                        photoArray.put(Integer.parseInt(num), file);
                    }
                }
            }
        }
        Log.d("FixaplyDetailActivity", "here_test_uploads = " + photoArray);

        // Example: two new photos set pendingUploads to 2; the first response makes uploadedCount
        // 1 and waits, the second makes it 2 and sends the close request.
        if (uploadedCount >= pendingUploads) {
            JSONObject para = new JSONObject();

            String closeTime = DateTools.currentTimestamp(12);
            para.put("status", "80");
            para.put("fixaply_uuid", fixaplyUuid);
            para.put("reply_close_prty_company_staff_uuid", AppConfig.companyStaffUuid);
            para.put("close_memo", contentEdit.getText().toString());
            para.put("close_time", closeTime);
            para.put("photos", photoArray);
            Log.d("FixaplyDetailActivity", "here_test = " + para);
            requestUpdateStatus(para);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixaply_detail);
        SchoolApp.getInstance().addActivity(this);
        initFragment();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyCodeBack = keyCode == KeyEvent.KEYCODE_BACK;
        boolean keyRepeat = event.getRepeatCount() == 0;
        if (keyCodeBack && keyRepeat) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /** 2 = 相機拍照, 1 = 相簿選圖 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    // The camera writes into photoFile, so the result intent is not read; the
                    // file's orientation is corrected before it is listed.
                    if (photoFile != null) {
                        imageHelper.fixOrientation(photoFile);

                        String filepath = photoFile.getAbsolutePath();

                        System.out.println("filepath = " + filepath);

                        JSONObject para = new JSONObject();
                        try {
                            para.put("filename", photoFile.getName());
                            para.put("file_path", photoFile.getAbsolutePath());
                            para.put("isNew", true);
                                // The new entry is flagged isNew so submitClose uploads it and
                                // renderPhotos loads it from the local path.
                                photoArray.put(para);
                                showPhotoArray(photoArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                // A successful copy from FixaplyNewActivity closes this screen and passes
                // RESULT_OK back to its caller.
                case 3: {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }

                case 1: {
                    // The picked image's absolute path is read from the MediaStore DATA column; a
                    // null cursor or an empty result ends handling without adding a photo.
                    Uri pickImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(pickImage, filePath, null, null, null);
                    if (cursor == null) break;
                    String picturePath = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(filePath[0])) : null;
                    cursor.close();
                    if (picturePath == null) break;
                    File file = new File(picturePath);

                    // Only a path that exists on disk is added, with isNew set so it is uploaded
                    // during the close.
                    if (file.exists()) {
                        JSONObject para = new JSONObject();
                        try {
                            para.put("filename", file.getName());
                            para.put("file_path", file.getAbsolutePath());
                            para.put("isNew", true);
                            photoArray.put(para);
                            showPhotoArray(photoArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }

    }
}
