/*
 * Lets a signed-in user grant points for one activity and one reason, both received as JSON
 * strings in the launching Intent. Points go either to a set of students (staff mode) or, when the
 * account role is "par", to the single student held by IpointHelper. onCreate builds the screen
 * through initialize, which parses the Intent, binds views, wires the clicks and draws the reason
 * card. Students come from the chooser screen (request 100) or from NFC scans and are kept in the
 * shared selectedStudents list; an optional photo from the camera or gallery is kept in
 * currentPhotoPath. Sending goes through a confirm dialog, and with a photo it uploads first,
 * after which onSuccess passes the server path to giveIpoint or parGive. The grant reply in
 * onSuccess closes the screen on success, and the progress dialog marks a request in flight and
 * blocks further clicks.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.api.UploadService;
import app.api.IpointApi;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;

import files.FilePicker;

import nfc.NfcFragment;
import nfc.NfcListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.model.AccountData;
import app.model.StudentInfo;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * 點數核發活動頁。
 * <p />
 * 負責選擇照片、選定學生（或家長核發）、送出點數核發。
 */
public class IpointGiveActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, NfcListener {

    /** 日誌標籤 */
    private final String logTag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1
    );

    // ==================== UI 元件宣告 ====================

    /** 理由卡片容器 */
    private LinearLayout reasonContainer;
    /** 已選學生列表 */
    private LinearLayout selectedStudentsList;
    /** 發送區 */
    private LinearLayout sendLayout;
    /** 選擇學生區 */
    private LinearLayout selectedStudentsContainer;
    /** 照片版面 */
    private RelativeLayout photoLayout;
    /** 核發點數文字 */
    private AlleTextView pointText;
    /** NFC 文字 */
    private AlleTextView nfcText;
    /** 已選學生人數文字 */
    private AlleTextView selectedStudentsText;
    /** 提示文字 */
    private AlleTextView hintText;
    /** 提醒文字 */
    private AlleTextView remindText;
    /** 拍照卡片 */
    private CardView photoCard;
    /** 選擇學生卡片 */
    private CardView selectedStudentsCard;
    /** 備註輸入區 */
    private EditText memoEdit;
    /** 圖片顯示 */
    private ImageView imageView;
    /** 刪除按鈕 */
    private ImageView deleteButton;
    /** 遞增按鈕 */
    private ImageView increaseButton;
    /** 遞減按鈕 */
    private ImageView decreaseButton;

    // ==================== 資料型別 ====================

    /** 應用程式設定 */
    private SchoolApp appInfo;
    /** 用戶資訊 */
    private AccountData userInfo;
    /** 載入對話框 */
    private ProgressDialog progressDialog;
    /** 動態佈局填充器 */
    private LayoutInflater inflater;
    /** 圖片工具 */
    private ImageTools imageTools;
    /** 檔案挑選工具 */
    private FilePicker filePicker;
    /** 相機拍攝檔案 */
    private File cameraImageFile = null;
    /** 活動 JSON 資料 */
    private JSONObject activityJson;
    /** 理由 JSON 資料 */
    private JSONObject reasonJson;
    /** 當前照片路徑 */
    private String currentPhotoPath;

    /** 當前選定的學生列表 */
    private final List<StudentInfo> selectedStudents = new ArrayList<>();

    /**
     * 設定點擊監聽。
     */
    private void setListeners() {
        // One listener serves all six clickable views and dispatches on the view id. It reads
        // progressDialog, so initialize must create that dialog before setListeners runs.
        View.OnClickListener clickListener = new View.OnClickListener() {
            /**
             * 處理點擊事件。
             *
             * @param v   點擊的視圖。
             */
            @Override
            public void onClick(View v) {
                // While a request is in flight the progress dialog is showing, so every tap is
                // dropped until onSuccess or onFailure dismisses it.
                if (progressDialog.isShowing()) return;
                switch (v.getId()) {
                    // The point count exists only as the text of pointText. Each tap parses that
                    // text, adjusts it by one and writes it back, so 3 becomes 2 here or 4 in the
                    // plus branch below.
                    case R.id.btn_minus: {
                        // 點數減一
                        int point = Integer.parseInt(pointText.getText().toString());
                        pointText.setText(String.valueOf(point - 1));
                        break;
                    }
                    case R.id.btn_plus: {
                        // 點數加一
                        int point = Integer.parseInt(pointText.getText().toString());
                        pointText.setText(String.valueOf(point + 1));
                        break;
                    }
                    // Sends the current selection to the chooser as an array of ID numbers,
                    // together with the activity JSON. The reply arrives in onActivityResult under
                    // request code 100, where it replaces the whole selection.
                    case R.id.cardview_choose_std: {
                        // 選擇學生按鈕：跳轉到學生選擇頁面
                        String[] stdIdnoArray = new String[selectedStudents.size()];
                        for (int i = 0; i < selectedStudents.size(); i++) {
                            stdIdnoArray[i] = selectedStudents.get(i).getIdno();
                        }
                        Intent intent = new Intent(IpointGiveActivity.this, IpointGiveChooseStdActivity.class);
                        intent.putExtra("stdIdnoArray", stdIdnoArray);
                        intent.putExtra("data", activityJson.toString());
                        startActivityForResult(intent, 100);
                        break;
                    }
                    case R.id.cardview_takepic:
                        // 拍照按鈕：顯示照片來源對話框
                        showPhotoSourceDialog();
                        break;
                    // Blanking currentPhotoPath makes the confirm step skip the upload, because
                    // that step tests the path with isBlank. The views then swap back so the
                    // take-photo card shows again.
                    case R.id.img_delete:
                        // 刪除照片按鈕：清除當前照片
                        currentPhotoPath = "";
                        imageView.setImageResource(R.drawable.icon_picture);
                        photoCard.setVisibility(View.VISIBLE);
                        photoLayout.setVisibility(View.GONE);
                        break;
                    // Parent mode is chosen only when the account role is exactly "par"; any other
                    // role takes the staff path.
                    case R.id.linear_send:
                        // 發送按鈕：顯示確認對話框
                        boolean isParent = "par".equals(userInfo.getRole());
                        showConfirmDialog(isParent);
                        break;
                    default:
                        break;
                }

            }
        };
        // Only these six views use this listener; the reselect button on the reason card gets its
        // own listener in showReasonInfo.
        photoCard.setOnClickListener(clickListener);
        selectedStudentsCard.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        sendLayout.setOnClickListener(clickListener);
        decreaseButton.setOnClickListener(clickListener);
        increaseButton.setOnClickListener(clickListener);
    }

    /**
     * 綁定 UI 元件。
     */
    private void bindViews() {
        // Must run after setContentView in onCreate, since every lookup searches the
        // activity_ipoint_give_new layout.
        reasonContainer = (LinearLayout) findViewById(R.id.linear_reason);
        pointText = (AlleTextView) findViewById(R.id.tv_point);
        memoEdit = (EditText) findViewById(R.id.edit_memo);
        photoCard = (CardView) findViewById(R.id.cardview_takepic);
        photoLayout = (RelativeLayout) findViewById(R.id.relative_photo);
        imageView = (ImageView) findViewById(R.id.img_pic);
        deleteButton = (ImageView) findViewById(R.id.img_delete);
        nfcText = (AlleTextView) findViewById(R.id.tv_nfc);
        selectedStudentsCard = (CardView) findViewById(R.id.cardview_choose_std);
        selectedStudentsText = (AlleTextView) findViewById(R.id.tv_std_count);
        selectedStudentsList = (LinearLayout) findViewById(R.id.linear_std_list);
        sendLayout = (LinearLayout) findViewById(R.id.linear_send);
        selectedStudentsContainer = (LinearLayout) findViewById(R.id.std_choose_list);
        hintText = (AlleTextView) findViewById(R.id.tv_hint);
        remindText = (AlleTextView) findViewById(R.id.tv_remind);
        increaseButton = (ImageView) findViewById(R.id.btn_plus);
        decreaseButton = (ImageView) findViewById(R.id.btn_minus);
    }

    /**
     * 初始化頁面元件與事件。
     */
    private void initialize() {
        // 取得應用程式與用戶資訊
        appInfo = SchoolApp.getInstance();
        // The account fetched here supplies the role, school number, identity, names and token
        // used by both send paths, so it must be set before any click can reach showConfirmDialog.
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        // 初始化檔案挑選工具與圖片工具
        filePicker = new FilePicker(this);
        imageTools = new ImageTools(this);
        // 從 Intent 取得活動與理由資料
        readIntentData();
        // 綁定 UI 元件並設定事件
        bindViews();
        // readIntentData runs before setupToolbar and showReasonInfo because both read
        // activityJson and reasonJson. bindViews must come before setListeners and showReasonInfo,
        // which use the bound views.
        setListeners();
        // 顯示標題列
        setupToolbar();
        // 顯示理由資訊
        showReasonInfo();
        // The NFC prompt appears only when the app-wide setting allows NFC. checkNfc then adds the
        // fragment only if the device adapter exists and is switched on.
        if (appInfo.isNfcEnabled()) {
            nfcText.setText("從班級選學生或感應數位證");
            // 檢查 NFC 狀態
            checkNfc();
        }
    }

    /**
     * 顯示標題列 Fragment。
     */
    private void setupToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The toolbar is added on first creation and replaced when the container already holds a
        // fragment, so the container ends up with one toolbar. commitAllowingStateLoss lets the
        // transaction go through even after state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // The title is the activity_name field of the activity JSON, or an empty string if
            // that field is absent.
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(activityJson.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(activityJson.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 顯示理由資訊。
     */
    private void showReasonInfo() {
        reasonJson.optString("point_type_id");
        // Every field is read with optString, so a missing key yields "" instead of throwing;
        // point falls back to "0". The display names come from IpointHelper lookup maps keyed by
        // these ids.
        String typeId = reasonJson.optString("type_id");
        String pointDefault = reasonJson.optString("point", "0");
        String intervalId = reasonJson.optString("interval_id");
        String pointLimitId = reasonJson.optString("point_limit_id");
        String reason = reasonJson.optString("reason");
        String typeName = IpointHelper.typeNames.get(typeId);
        String intervalName = IpointHelper.intervalNames.get(intervalId);
        String pointLimitName = IpointHelper.pointLimitNames.get(pointLimitId);
        String typeColor = IpointHelper.getTypeColor(typeId);

        // The reason's default point value seeds the counter, so a reason with point "5" starts
        // the counter at 5.
        pointText.setText(pointDefault);
        photoLayout.setVisibility(View.GONE);
        // 顯示點數理由卡片
        View pointReasonView = inflater.inflate(R.layout.item_ipoint_reason, null);
        CardView typeCard = (CardView) pointReasonView.findViewById(R.id.card_type);
        AlleTextView typeText = (AlleTextView) pointReasonView.findViewById(R.id.tv_type);
        AlleTextView reasonText = (AlleTextView) pointReasonView.findViewById(R.id.tv_reason);
        // The card layout's point text view is reused as the reselect button and restyled as white
        // text on a grey background.
        AlleTextView reselectButton = (AlleTextView) pointReasonView.findViewById(R.id.tv_point);
        View divider = pointReasonView.findViewById(R.id.view);
        reselectButton.setText("重選");
        reselectButton.setTextColor(Color.parseColor("#ffffff"));
        reselectButton.setBackgroundResource(R.drawable.pub_background_grey5);
        divider.setVisibility(View.GONE);
        // The coloured type badge is shown only for a non-empty type id; without one, typeColor is
        // never parsed.
        if (!"".equals(typeId) && typeId != null) {
            typeCard.setVisibility(View.VISIBLE);
            typeCard.setCardBackgroundColor(Color.parseColor(typeColor));
        } else {
            typeCard.setVisibility(View.GONE);
        }
        typeText.setText(typeName);
        // 重選：回到理由選擇頁
        reselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the screen that launched this one, and the selection and
                // photo are discarded.
                finish();
            }
        });
        reasonText.setText(String.format("%s", reason));
        reasonContainer.addView(pointReasonView);


        // In parent mode there is nothing to choose, so the chooser card and list are hidden. The
        // hint shows the name from IpointHelper.accountInfo, falling back to the account identity
        // when that object has no name.
        if ("par".equals(userInfo.getRole())) {
            // 如果是家長，隱藏選擇學生區並顯示核發對象
            selectedStudentsContainer.setVisibility(View.GONE);
            selectedStudentsCard.setVisibility(View.GONE);
            remindText.setVisibility(View.VISIBLE);
            hintText.setTextColor(Color.parseColor("#000000"));
            String targetName = IpointHelper.accountInfo.optString("name", userInfo.getIdentity());
            hintText.setText(targetName);
        }
    }

    /**
     * 檢查 NFC 狀態。
     */
    private void checkNfc() {
        try {
            // getDefaultAdapter returns null on devices without NFC, which the null check covers.
            // Any exception is printed and the screen carries on without the NFC fragment.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                addNfcFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加 NFC Fragment 到版面。
     */
    private void addNfcFragment() {
        try {
            // The enabled state is checked again before replacing whatever the NFCfragment
            // container holds with a new NfcFragment. The fragment is given this activity, whose
            // onBarcodeScanned is the NfcListener callback.
            if (NfcAdapter.getDefaultAdapter(this).isEnabled()) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.NFCfragment, new NfcFragment(this));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示照片來源選擇對話框。
     */
    private void showPhotoSourceDialog() {
        // The list starts with no item checked (-1). Picking an entry dismisses the dialog at once
        // and starts the chosen source.
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                // 透過相機拍攝照片
                                cameraImageFile = imageTools.captureImage();
                                break;

                            case 1:
                                // 從圖片庫選擇照片
                                filePicker.pickFile("image/*");
                                break;
                        }
                    } })
                .setNeutralButton("取消", null).show();
    }

    /**
     * 從 Intent 取得活動與理由資料。
     */
    private void readIntentData() {
        Intent intent = this.getIntent();
        String dataStr = intent.getStringExtra("data");
        String reasonStr = intent.getStringExtra("reason");
        try {
            // A blank or missing extra becomes an empty object, so later optString calls return
            // defaults instead of hitting null. A malformed string throws JSONException, which is
            // printed and leaves that field, and any not yet assigned, unset.
            if (StringUtil.isBlank(dataStr)) activityJson = new JSONObject();
            else activityJson = new JSONObject(dataStr);
            if (StringUtil.isBlank(reasonStr)) reasonJson = new JSONObject();
            else reasonJson = new JSONObject(reasonStr);
            AppLog.d(logTag, "data = " + dataStr);
            AppLog.d(logTag, "reason = " + reasonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示確認發送對話框。
     *
     * @param isParent 是否為家長核發
     */
    private void showConfirmDialog(boolean isParent) {
        try {
            int point = 0;
            // Checks run in order: a zero point count is rejected first, then an empty selection
            // in staff mode. Parents need no selection because the recipient is fixed.
            point = Integer.parseInt(pointText.getText().toString());
            if (point == 0) {
                showAlert(getString(R.string.notice), "點數不可為0");
                return;
            }
            if (selectedStudents.size() == 0 && !isParent) {
                showAlert(getString(R.string.notice), "請選擇學生");
                return;
            }

            // Both branches ask for confirmation. On confirm they upload the photo first when one
            // is set, and otherwise send at once with an empty picture path; after an upload,
            // onSuccess picks the send method again by role.
            if (isParent) {
                //家長模式
                String targetName = IpointHelper.accountInfo.optString("name", userInfo.getIdentity());
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(String.format("確定將點數核發給%s？\n總計將核發出%s點。", targetName, point))
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (StringUtil.isBlank(currentPhotoPath))
                                    parGive("");
                                else
                                    uploadFile(currentPhotoPath, 0);
                            } }).setNegativeButton(R.string.cancel, null).show();
            } else {
                //員工模式
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(String.format("確定將點數核發給選定的%s名學生？\n總計將核發出%s點。", selectedStudents.size(), point * selectedStudents.size()))
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (StringUtil.isBlank(currentPhotoPath))
                                    giveIpoint("");
                                else
                                    uploadFile(currentPhotoPath, 0);

                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .show();
            }
        } catch (Exception e) {
            // Exceptions, such as counter text that is not a number, are printed and no dialog
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * 透過 API 核發點數。
     *
     * @param picturePath 照片路徑
     */
    private void giveIpoint(String picturePath) {
        // The dialog shown here makes the shared click listener ignore taps until onSuccess or
        // onFailure dismisses it.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONArray permitList = new JSONArray();
            // Builds one permit entry per selected student, each with role "std" and the giver's
            // own school number.
            for (StudentInfo s : selectedStudents) {
                JSONObject item = new JSONObject();
                item.put("permit_schno", userInfo.getSchno());
                item.put("permit_idno", s.getIdno());
                item.put("permit_name", s.getName());
                item.put("permit_role", "std");
                permitList.put(item);
            }
            // 建立 API 請求資料
            // 呼叫 API 核發點數
            JSONObject giveData = new JSONObject();
            giveData.put("method", "manualGivePoint");
            giveData.put("activity_uuid", activityJson.optString("uuid"));
            giveData.put("reason_uuid", reasonJson.optString("uuid"));
            giveData.put("reason_type_id", reasonJson.optString("type_id"));
            giveData.put("memo", memoEdit.getText().toString());
            giveData.put("picture", picturePath);
            // The point is parsed from the counter again at send time, so the request carries the
            // per-student value, not the total shown in the dialog.
            giveData.put("point", Integer.parseInt(pointText.getText().toString()));
            // give_xxx 為登入者本人
            giveData.put("give_schno", userInfo.getSchno());
            giveData.put("give_idno", userInfo.getIdentity());
            giveData.put("give_name", userInfo.getName());
            giveData.put("give_posid", userInfo.getPosid());
            giveData.put("give_posname", userInfo.getPosname());
            giveData.put("give_role", userInfo.getRole());
            // 點數上下限條件
            giveData.put("point_limit_id", reasonJson.optString("point_limit_id"));
            giveData.put("reason_interval_id", reasonJson.optString("interval_id"));
            giveData.put("permit_list", permitList);

            IpointApi api = new IpointApi(this);
            // onSuccess recognises the reply by "manualGivePoint", the same name passed first
            // here. The access token comes from the account, while uploadFile takes it from
            // SchoolApp.
            api.insertRecord("manualGivePoint", appInfo.getTargetUrlBase(), giveData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 透過 API 家長核發點數。
     *
     * @param picturePath 照片路徑
     */
    private void parGive(String picturePath) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // 建立 API 請求資料
            // 呼叫 API 家長核發點數
            JSONObject giveData = new JSONObject();
            // The request body names the method "newParGive", while the call below passes
            // "parGivePoint", the name onSuccess switches on.
            giveData.put("method", "newParGive");
            giveData.put("activity_uuid", activityJson.optString("uuid"));
            giveData.put("reason_uuid", reasonJson.optString("uuid"));
            giveData.put("reason_type_id", reasonJson.optString("type_id"));
            giveData.put("memo", memoEdit.getText().toString());
            giveData.put("picture", picturePath);
            giveData.put("point", Integer.parseInt(pointText.getText().toString()));
            giveData.put("give_schno", userInfo.getSchno());
            giveData.put("give_idno", userInfo.getIdentity());
            giveData.put("give_name", userInfo.getName());
            // 家長核發：permit_xxx 為 IpointHelper 中目前的學生
            String permitSchno = userInfo.getSchno();
            String permitIdno = IpointHelper.getCurrentStudent().getIdno();
            String permitName = IpointHelper.getCurrentStudent().getName();
            giveData.put("permit_schno", permitSchno);
            giveData.put("permit_idno", permitIdno);
            giveData.put("permit_name", permitName);

            IpointApi api = new IpointApi(this);

            api.insertRecord("parGivePoint", appInfo.getTargetUrlBase(), giveData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理取消事件。
     */
    @Override
    public void onCancel() {
        // Cancelling closes the screen; onConfirm and onReset2 below do nothing in this activity.
        finish();
    }

    /**
     * 處理確認事件。
     */
    @Override
    public void onConfirm() {
    }

    /**
     * 處理重置事件。
     */
    @Override
    public void onReset2() { }

    /**
     * 處理 API 請求失敗事件並顯示錯誤訊息。
     *
     * @param errorInfo 包含錯誤訊息的 JSON
     * @param apiName   API 名稱
     */
    @Override
    public void onFailure(JSONObject errorInfo, String apiName) {
        // Dismissing first lets clicks through again before the error is shown.
        progressDialog.dismiss();
        try {
            // 提取並顯示錯誤訊息
            String message = errorInfo.has("message") ? errorInfo.getString("message") : getString(R.string.unkoown_error);
            // Only the text after the first colon is kept, so "E01:quota reached" shows "quota
            // reached". A message without a colon is shown whole, and a missing message key falls
            // back to the unknown-error string.
            if (message.contains(":")) message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理 API 請求成功事件：顯示核發結果，或於照片上傳後送出核發。
     *
     * @param para     API 回傳的 JSON 陣列
     * @param apiName  API 名稱
     * @param extra    額外資訊的 JSON
     * @throws JSONException JSON 解析錯誤
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.d(logTag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // This dismiss also runs for upload replies. giveIpoint or parGive then shows the dialog
        // again for the grant request.
        progressDialog.dismiss();
        switch (apiName) {
            case "manualGivePoint":
            case "parGivePoint":
                // A non-null msg in extra takes priority. It is shown in a dialog that cannot be
                // cancelled, and confirming closes the screen without setting a result.
                if (!extra.isNull("msg")) {
                    new AlertDialog.Builder(this)
                            .setTitle("提醒")
                            .setMessage(extra.getString("msg"))
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                } }).show();
                } else {
                    // Otherwise the value field of the first element decides. Above zero counts as
                    // success, so the screen returns RESULT_OK to its caller and closes; zero or
                    // below leaves the screen open with a toast.
                    int result = para.optJSONObject(0).optInt("value");
                    if (result > 0) {
                        Toast.makeText(this, "給點成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    } else
                        Toast.makeText(this, extra.optString("msg", "給點失敗"), Toast.LENGTH_SHORT).show();
                } break;
            default:
                // Upload replies are matched when the part of apiName before the first underscore
                // is "uploadData".
                String[] nameParts = apiName.split("_");
                if (nameParts[0].equals("uploadData")) {
                    // Each step checks for presence, so an empty array, a missing file_list, an
                    // empty list or a null filefullpath ends here with no grant sent.
                    if (para.length() > 0) {
                        JSONObject fileItem = para.getJSONObject(0);
                        if (!fileItem.isNull("file_list")) {
                            JSONArray list = fileItem.getJSONArray("file_list");
                            if (list.length() > 0) {
                                JSONObject file = list.getJSONObject(0);
                                if (!file.isNull("filefullpath")) {
                                    String path = file.getString("filefullpath");
                                    // The server path is cut to start at "/central", so
                                    // "/srv/data/central/x.jpg" becomes "/central/x.jpg", and that
                                    // trimmed path is sent as the picture.
                                    String realPath = path.substring(path.indexOf("/central"));
                                    String role = userInfo.getRole();
                                    // The role is read again to route the grant the same way
                                    // showConfirmDialog did: parGive for "par", giveIpoint
                                    // otherwise.
                                    if ("par".equals(role)) {
                                        parGive(realPath);
                                    } else {
                                        giveIpoint(realPath);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 上傳選定照片。
     *
     * @param path  照片路徑
     * @param index 索引
     */
    protected void uploadFile(String path, int index) {
        // The index is passed to UploadService unchanged; both callers in this class pass 0.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // The uploader is created only when the network is available. The post body carries
            // the local path under "file", and the path is also given as the file to send.
            if (appInfo.isNetworkAvailable(this)) {
                UploadService fileUploader = new UploadService(this);
                JSONObject post = new JSONObject();
                post.put("file", path);
                fileUploader.uploadDataWithIndex(appInfo.getTargetUrlBase(), post,
                        appInfo.getAccessToken(), path, index);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理 NFC 感應取得的代碼，加入對應學生。
     *
     * @param studentCode 感應取得的代碼
     */
    @Override
    public void onBarcodeScanned(String studentCode) {
        // 從 StudentStore 查找學生資訊
        StudentInfo student = StudentStore.getInstance(this).findByCode(studentCode);

        // A code that matches no student, or a student already in the list by equals, is ignored.
        // Otherwise the student is appended, whereas the chooser result replaces the whole list.
        if (student != null && !selectedStudents.contains(student)) {
            selectedStudents.add(student);
            addStudentView(student);
            selectedStudentsText.setText(String.valueOf(selectedStudents.size()));
        }
    }

    /**
     * 新增學生視圖到列表。
     *
     * @param stud 學生資料
     */
    private void addStudentView(StudentInfo stud) {
        try {
            // The row is inflated without a parent, so it takes layout params only from addView at
            // the end.
            LinearLayout thisView = (LinearLayout) inflater.inflate(R.layout.item_student, null);
            RoundedImageView stdPhoto = (RoundedImageView)thisView.findViewById(R.id.img_pic);
            AlleTextView stdText = (AlleTextView)thisView.findViewById(R.id.tv_name);
            ImageView removeImg = (ImageView)thisView.findViewById(R.id.img_icon);
            removeImg.setImageResource(R.drawable.icon_x_grey2);
            int stdId = stud.getStdId();
            String grade = stud.getGrade();
            String cls = stud.getClassNo();
            String seat = stud.getSeatNo();
            String stdName = stud.getName();
            String sex = "";
            // 根據性別設定顏色和文字
            if (stud.getSex().equals("1")) sex = "男"; else sex = "女";
            String color = (stud.getSex().equals("1")) ?  "#2085da" : "#f56b90";
            // The class name is looked up by grade and class number joined as strings, so grade
            // "3" and class "05" give the key "305".
            String clsName = CourseCache.getInstance(this).getClassName(grade.concat(cls));
            // 載入學生照片
            PersonalPhotoLoader.showStudentPhoto(stdPhoto, userInfo.getSchno(), stdId);
            // 設定學生文字（格式化為班級、座號、姓名、性別）
            String text = String.format("%s %s號 %s %s", clsName, seat, stdName, sex);
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(stdName), text.indexOf(stdName) + stdName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor(color)), text.indexOf(sex), text.indexOf(sex) + sex.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            stdText.setText(ss);
            // 設定移除按鈕點擊事件
            removeImg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener captures this student and this row, so one tap drops both and
                    // refreshes the count. Removal from the list matches by equals.
                    selectedStudents.remove(stud);
                    selectedStudentsList.removeView(thisView);
                    selectedStudentsText.setText(String.valueOf(selectedStudents.size()));
                }
            });
            selectedStudentsList.addView(thisView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理 Activity 結果（選擇照片或學生）。
     *
     * @param requestCode 請求碼
     * @param resultCode  結果碼
     * @param data        包含結果資料的 Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the student chooser started from the click listener; 9973 and 9981
        // handle the gallery and camera photos.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // 處理選擇學生結果
                if (data == null) return;
                String[] selectedStudentsArr;
                if (data.hasExtra("stdIdnoArray")) {
                    selectedStudentsArr = data.getStringArrayExtra("stdIdnoArray");
                } else selectedStudentsArr = new String[0];
                // The chooser returns the whole selection, so the list is rebuilt from it and a
                // student unticked there is dropped here too.
                selectedStudents.clear();
                selectedStudentsList.removeAllViews();
                // The count is reset to 0 before the loop, so an empty result still shows 0.
                selectedStudentsText.setText(String.valueOf(selectedStudents.size()));
                for (String std : selectedStudentsArr) {
                    StudentInfo stud = null;
                    // Returned ids are resolved through findByCardId. Ids with no matching student
                    // are skipped, and duplicates are dropped.
                    stud = StudentStore.getInstance(this).findByCardId(std);
                    if (stud != null && !selectedStudents.contains(stud)) {
                        selectedStudents.add(stud);
                        addStudentView(stud);
                        selectedStudentsText.setText(String.valueOf(selectedStudents.size()));
                    }
                }
                break;
            case 9973:
                // 處理從圖片庫選擇的圖片
                if (data == null) return;
                // Unlike the camera branch, resultCode is not checked here; a null Intent returns
                // early. The path must point to an existing file before it becomes the current
                // photo.
                String imagePath = FilePicker.getPath(this, data.getData());
                File f = new File(imagePath);
                if (f.exists()) {
                    currentPhotoPath = imagePath;
                    showPhoto(imagePath);
                } else showAlert("錯誤", "找不到檔案");
                break;
            case 9981:
                // 處理從相機拍攝的照片
                if (resultCode == RESULT_OK) {
                    if (cameraImageFile != null) {
                        AppLog.d(logTag, SchoolApp.getInstance().getScreenWidth()+", " +cameraImageFile.getAbsolutePath());
                        // The captured file's orientation is corrected in place before its path is
                        // stored and shown.
                        imageTools.fixOrientation(cameraImageFile);
                        currentPhotoPath = cameraImageFile.getAbsolutePath();
                        showPhoto(cameraImageFile.getAbsolutePath());
                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
        }
    }

    /**
     * 顯示選定的照片。
     *
     * @param path 照片路徑
     */
    private void showPhoto(String path) {
        photoCard.setVisibility(View.GONE);
        photoLayout.setVisibility(View.VISIBLE);
        // The preview size limits come from the screen size divided by five.
        imageView.setMaxWidth(appInfo.getScreenWidth() / 5);
        // A 1080 by 1920 screen caps the preview at 216 by 384.
        imageView.setMaxHeight(appInfo.getScreenHeight() / 5);
        File f = new File(path);
        // Glide loads the image only if the file exists at this moment.
        if (f.exists()) {
            Glide.with(this).load(f.getAbsolutePath()).into(imageView);
        }
    }

    /**
     * 顯示警告對話框。
     *
     * @param title   對話框標題
     * @param message 對話框內容
     */
    private void showAlert(String title, String message) {
        // The dialog cannot be cancelled, so the user must press confirm to close it. It serves
        // the validation and photo error messages.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Activity 建立時的初始化。
     *
     * @param savedInstanceState 保存的實例狀態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because bindViews looks up views in it. The
        // activity is registered with SchoolApp before any view work.
        setContentView(R.layout.activity_ipoint_give_new);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }
}
