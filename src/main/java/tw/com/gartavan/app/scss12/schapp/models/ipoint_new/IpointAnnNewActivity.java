/*
 * A form that creates an announcement, or edits one when an "object" extra is given, and sends it
 * to the server with an optional picture. initScreen reads the extras, binds the views, sets the
 * toolbar title, fills in the fields in edit mode and wires up the date pickers, picture chooser
 * and confirm button. On confirm, validateAndSubmit checks the inputs and fills requestJson.
 * Without a picture it calls submitAnnounce at once; otherwise uploadFile runs first, and the
 * upload reply in onSuccess supplies the server path that submitAnnounce then sends. Create and
 * edit both go through updateAnnounce under the name "newAnnounce", and that reply decides whether
 * the screen closes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.UploadService;
import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import files.FilePicker;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Serves as the ApiCallback for both the picture upload and the announcement request, so onSuccess
 * tells them apart by apiName.
 */
public class IpointAnnNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * activityJson holds the "data" extra, whose uuid becomes activity_uuid; announceJson holds
     * the announcement being edited; requestJson collects the fields to send.
     */
    private JSONObject activityJson, requestJson, announceJson;
    /**
     * Set by readIntentData; it is true whenever the "object" extra is non-blank.
     */
    private boolean isEdit = false;
    private EditText titleEdit, contentEdit;
    private android.widget.ImageView picView;
    private AlleTextView  startDateView, endDateView;
    private AlleTextView confirmButton;
    private androidx.cardview.widget.CardView picSelectCard;
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private ImageTools imagePicker;
    private FilePicker filePicker;

    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Set when the camera option is chosen and read back in onActivityResult under request code
     * 9981.
     */
    private java.io.File cameraFile = null;
    /**
     * The last local picture chosen; while it is blank, submitting skips the upload.
     */
    private String picturePath;


    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        progressDialog.dismiss();
        try {
            String errMessage = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Bad date" becomes "Bad date"; with
            // no colon the whole message stays.
            errMessage = errMessage.substring(errMessage.indexOf(":") + 1);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann_new_new);
        SchoolApp.getInstance().registerActivity(this);
        initScreen();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {

        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);
        progressDialog.dismiss();

        switch(apiName){
            // Handles both creating and editing, because submitAnnounce always uses this apiName.
            case "newAnnounce"://公告新增成功
                JSONObject rsp = jsonArray.optJSONObject(0);
                // A value above 0 means success and closes the form. A missing value reads as 0,
                // so the toast shows extra's "msg" or the fallback text.
                int rst = rsp.optInt("value");
                if(rst > 0){
                    Toast.makeText(this, "新增公告成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else
                    Toast.makeText(this, extra.optString("msg", "新增公告失敗"), Toast.LENGTH_SHORT).show();
                break;
            default:
                // Upload replies are recognised by the part of apiName before the first
                // underscore, e.g. "uploadData_0" gives "uploadData".
                if(apiName.split("_")[0].equals("uploadData")) {
                    if (jsonArray.length()>0) {
                        JSONObject fileItem = jsonArray.getJSONObject(0);
                        if (!fileItem.isNull("file_list")) {
                            JSONArray fileList = fileItem.getJSONArray("file_list");
                            if (fileList.length() > 0) {
                                fileItem = fileList.getJSONObject(0);
                                if (!fileItem.isNull("filefullpath")) {
                                    String fullPath = fileItem.getString("filefullpath");
                                    // Keeps the server path from "/central" onward, e.g.
                                    // "/srv/files/central/img/a.jpg" becomes "/central/img/a.jpg".
                                    // This becomes the picture value that the detail screen
                                    // appends to the base URL.
                                    String picture = fullPath.substring(fullPath.indexOf("/central"));
                                    // The announcement is submitted only when every check finds a
                                    // file path; otherwise only the progress dialog is dismissed
                                    // and nothing is sent.
                                    submitAnnounce(picture);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 9981://照相
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // Relies on cameraFile having been set in showPictureSourceDialog; if it is
                    // null, the user is asked to try again.
                    File file = cameraFile;
                    if (file != null) {
                        AppLog.log(simpleName, SchoolApp.getInstance().getScreenWidth() + ", " + file.getAbsolutePath());
                        // The orientation is fixed before the path is stored and previewed, so the
                        // uploaded file is the adjusted one.
                        imagePicker.fixOrientation(file);
                        picturePath = file.getAbsolutePath();
                        showPicture(file.getAbsolutePath());
                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
            case 9973://從相簿選取圖片
                // When no data comes back, the current picture is left unchanged.
                if (data != null) {
                    // The returned Uri is turned into a file path, and the path is only kept if
                    // that file exists.
                    String fPath = FilePicker.getFilePath(this, data.getData());
                    if (new File(fPath).exists()) {
                        picturePath = fPath;
                        showPicture(fPath);
                    } else
                        showAlert("錯誤", "找不到檔案");
                }
                break;
        }
    }

    private void readIntentData(){
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String objects = intent.getStringExtra("object");
        try {
            activityJson = StringUtil.isBlank(data) ? new JSONObject() : new JSONObject(data);
            // A blank extra means create mode, with an empty announceJson so the later opt lookups
            // return "".
            if(StringUtil.isBlank(objects)){
                isEdit = false;
                announceJson = new JSONObject();
            }
            else {
                isEdit = true;
                announceJson = new JSONObject(objects);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initScreen(){
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new android.app.ProgressDialog(this);
        filePicker = new FilePicker(this);
        imagePicker = new ImageTools(this);

        requestJson = new JSONObject();
        // Computed once and shared by both date pickers.
        String scheduleDate = DateTools.currentTimestamp(12);
        // The extras must be read before setupTopFragment, because the toolbar title depends on
        // isEdit; bindViews must run before the fields are filled.
        readIntentData();
        bindViews();
        setupTopFragment();

        if(isEdit){
            String sdate = announceJson.optString("sdate");
            String edate = announceJson.optString("edate");
            // The stored dates are reformatted with the same pattern string the pickers use, so
            // validateAndSubmit strips either kind of text the same way.
            endDateView.setText(DateTools.formatPattern(edate, true, "yyyy/MM/dd HH:mm"));
            startDateView.setText(DateTools.formatPattern(sdate, true, "yyyy/MM/dd HH:mm"));
            titleEdit.setText(announceJson.optString("title"));
            contentEdit.setText(announceJson.optString("content"));
            String pic = announceJson.optString("picture");
            setClickListeners(scheduleDate);
            if(!StringUtil.isBlank(pic)){
                picView.setVisibility(android.view.View.VISIBLE);
                // Only the server picture is previewed here. picturePath stays unset, so unless a
                // new picture is chosen, the submit sends an empty picture value.
                String url = schoolApp.getTargetUrlBase().concat(pic);
                Glide.with(this)
                        .load(url)
                        .placeholder(R.drawable.icon_picture)
                        .into(picView);
            }
        } else {
            setClickListeners(scheduleDate);
        }
    }

    private void bindViews(){
        titleEdit = findViewById(R.id.edit_name);
        contentEdit = findViewById(R.id.edit_memo);
        picView = findViewById(R.id.img_pic);
        picSelectCard = findViewById(R.id.card_pic_select);
        startDateView = findViewById(R.id.tv_sdate);
        endDateView = findViewById(R.id.tv_edate);
        confirmButton = findViewById(R.id.confirmText);
    }

    private void setClickListeners(final String scheduleDate){
        startDateView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The start picker is given "0800" and the end picker "1800" as the default time.
                DateTools.showDatePicker(IpointAnnNewActivity.this, startDateView, "yyyy/MM/dd HH:mm", scheduleDate, true, "0800");
            }
        });
        endDateView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                DateTools.showDatePicker(IpointAnnNewActivity.this, endDateView, "yyyy/MM/dd HH:mm", scheduleDate, true, "1800");
            }
        });
        picSelectCard.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showPictureSourceDialog();
            }
        });
        confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                validateAndSubmit();
            }
        });
    }

    private void showPictureSourceDialog() {
        final AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        final String[] choice = {"相機", "圖片庫"};

        // -1 means no item is preselected; picking an option dismisses the dialog at once.
        ad.setTitle("請選擇照片來源").setSingleChoiceItems(choice, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        // The returned file is kept so onActivityResult can read the photo once
                        // the camera returns.
                        cameraFile = imagePicker.captureImage();
                        break;
                    case 1:
                        filePicker.openPicker("image/*");
                        break;
                }
            }
        }).setNeutralButton("取消", null).show();
    }

    private void showPicture(String path) {
        picView.setVisibility(android.view.View.VISIBLE);
        // The picture's maximum size is derived from the screen size: a 100px screen width gives a
        // 20px maximum width.
        picView.setMaxWidth((schoolApp.getScreenWidth() / 5));
        picView.setMaxHeight((schoolApp.getScreenHeight() / 5));

        File image = new File(path);
        // The picture is loaded only when the file still exists at that path.
        if (image.exists()) {
            Glide.with(this).load(image.getAbsolutePath()).into(picView);
        }
    }
    /**
     * 設置標題列
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String activityName = isEdit ? "編輯公告" : "新增公告";
        // The toolbar fragment is added the first time and replaced if the container already holds
        // one.
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(
                    activityName, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(
                    activityName, 4));
            ft.commit();
        }
    }

    private void validateAndSubmit(){
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        // Separators and spaces are removed, e.g. "113/05/01 08:00" becomes "11305010800".
        String sdate = startDateView.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
        String edate = endDateView.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");

        // The checks run in order: title, content, start, end. The first blank field shows a
        // notice and stops the submit.
        if(StringUtil.isBlank(title)){
            showAlert(getString(R.string.notice), "請輸入公告標題");
            return;
        }
        if(StringUtil.isBlank(content)){
            showAlert(getString(R.string.notice), "請輸入公告內容");
            return;
        }
        if(StringUtil.isBlank(sdate)){
            showAlert(getString(R.string.notice), "請輸入公告起始時間");
            return;
        }
        if(StringUtil.isBlank(edate)){
            showAlert(getString(R.string.notice), "請輸入公告結束時間");
            return;
        }
        try {
            requestJson.put("title", title);
            requestJson.put("content", content);
            // The first three digits are read as a year and 1911 is added, e.g. "11305010800"
            // becomes 113 + 1911 = 2024, giving "202405010800".
            requestJson.put("sdate", String.format("%s%s", Integer.parseInt(sdate.substring(0,3)) + 1911, sdate.substring(3)));
            requestJson.put("edate", String.format("%s%s", Integer.parseInt(edate.substring(0,3)) + 1911, edate.substring(3)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no local picture, the announcement is sent straight away with an empty picture;
        // otherwise the upload reply triggers the submit.
        if(StringUtil.isBlank(picturePath)) {
            submitAnnounce("");
        } else {
            uploadFile(picturePath, 0);
        }
    }

    private void showAlert(String title, String message){
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    private void submitAnnounce(String file){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            requestJson.put("activity_uuid", activityJson.optString("uuid"));
            requestJson.put("picture", file);
            // announce_uuid is added only when editing, so a create request carries just the
            // activity uuid.
            if(isEdit) requestJson.put("announce_uuid", announceJson.optString("uuid"));
            // Create and edit share the "newAnnounce" apiName, which is what onSuccess looks for.
            new IpointApi(this).updateAnnounce("newAnnounce",
                    schoolApp.getTargetUrlBase(), requestJson, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * The index is passed straight to the uploader. When the network is unavailable, a toast is
     * shown and no upload starts.
     */
    protected void uploadFile(String filename, int index) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            if (schoolApp.isNetworkAvailable(this)) {
                UploadService uploader = new UploadService(this);
                JSONObject object = new JSONObject();
                    object.put("file", filename);
                uploader.uploadDataWithIndex(schoolApp.getTargetUrlBase(), object
                        , schoolApp.getAccessToken(), filename, index);
            } else
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
