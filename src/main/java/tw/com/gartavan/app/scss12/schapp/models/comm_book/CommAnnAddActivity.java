/*
 * Screen for composing a class announcement: a title, body text, a start and end time, the target
 * classes and a list of attachments, posted to the server through ClassBookApi. initComponents
 * binds the views and listeners, sets up the toolbar and requests the class list; the "getStc"
 * reply fills classes and gradeKeys, which the class dialog reads. The class dialog, date picker
 * and attachment dialogs fill selectedClsnos, timeParams and resources. Submitting validates these
 * fields, uploads local type 02 files, and sends "newAnn" once uploadDone reaches uploadTotal.
 * Every server reply comes back through onSuccess or onFailure and is routed by its api name.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ClassBookApi;
import app.api.UploadService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import com.google.android.flexbox.FlexboxLayout;

import datepicker.DatePicker2;
import datepicker.DateSelectListener;

import files.FilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

public class CommAnnAddActivity extends NetworkStatusActivity implements ApiCallback, TabCallback, DateSelectListener {
    /**
     * Text after the last dot of the full class name, used as the log tag in onSuccess; for
     * example "a.b.CommAnnAddActivity" gives "CommAnnAddActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;

    private ProgressDialog progressDialog;
    private LayoutInflater inflater;

    private FilePicker filePicker;
    private ImageTools imagePicker;
    private DatePicker2 dateTimePicker;
    private File cameraFile = null;
    /**
     * uploadTotal counts uploads started by the current submit, and uploadDone counts the ones
     * that returned a file entry; both are reset each time the submit is confirmed.
     */
    private int uploadTotal = 0;
    private int uploadDone = 0;

    private LinearLayout startTimeLayout, endTimeLayout, fileLayout;
    private CardView clsnoCard, addFileCard;
    private FlexboxLayout clsnoLayout;
    private AlleTextView startTimeText, endTimeText;
    private EditText titleEdit, contentEdit;

    //初始參數
    private final String postTitle = "新增貼文";
    /**
     * Holds sdate, stime, edate and etime, split from the picker values in onDateSelected;
     * validateAndSubmit requires all four keys before posting.
     */
    private final JSONObject timeParams = new JSONObject();
    /**
     * Attachment objects with title, sou_type and sou_cnt; position matters, because upload
     * replies carry the list index in their api name.
     */
    private final List<JSONObject> resources = new ArrayList<>();
    /**
     * Distinct first characters of clsno, in the order first seen; the class dialog builds one
     * grade group per key.
     */
    private final List<String> gradeKeys = new ArrayList<>();
    /**
     * Flat list of class records taken from every "list" array in the "getStc" reply; the whole
     * list is replaced on each reply.
     */
    private List<JSONObject> classes = new ArrayList<>();
    /**
     * Working selection while the class dialog is open; it is copied into selectedClsnos only on
     * confirm.
     */
    private final List<String> pendingClsnos = new ArrayList<>();
    /**
     * Confirmed selection, shown as chips by renderSelectedClasses and sent as cls_list.
     */
    private List<String> selectedClsnos = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_ann_add);
        SchoolApp.getInstance().attach(this);
        //初始化元件
        initComponents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The first branch turns a returned content Uri into a file path; the second uses
        // cameraFile, the file stored when the camera option was chosen.
        switch (requestCode) {
            case 9973:
                // This branch checks only that data is present, not resultCode; with no data
                // nothing happens.
                if (data != null) {
                    Uri uri = data.getData();
                    String filePath = FilePicker.getFilePath(this, uri);

                    // Only a file that exists on disk becomes a type 02 resource; otherwise an
                    // error dialog is shown.
                    if (new File(filePath).exists()) {
                        showResourceDialog("02", filePath);
                    } else {
                        showMessageDialog(getString(R.string.error), "找不到檔案");
                    }
                }
                break;
            case 9981:
                if (resultCode == RESULT_OK) {
                    // cameraFile is null when no capture file was prepared, so the user is asked
                    // to try again.
                    if (cameraFile != null) {
                        imagePicker.fixOrientation(cameraFile);
                        showResourceDialog("02", cameraFile.getAbsolutePath());
                    } else {
                        showMessageDialog(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
        }

    }

    /**
     * 查詢班級清單
     */
    private void requestClassList() {
        JSONObject object = new JSONObject();

        try {
            // The body carries only the method name; the api name "getStc" passed below is what
            // onSuccess switches on.
            object.put("method", "getStc");
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ClassBookApi(this).selectClassStc("getStc", session.getTargetUrlBase(), object, session.getAccessToken());
    }

    /**
     * 新增通知公告資料
     */
    private void insertWeldaLorClsAnnounceAdd() {
        JSONObject object = new JSONObject();

        try {
            // optString gives "" for a missing key, but validateAndSubmit has already checked that
            // all four time keys exist.
            object.put("sdate", timeParams.optString("sdate"));
            object.put("stime", timeParams.optString("stime"));
            object.put("edate", timeParams.optString("edate"));
            object.put("etime", timeParams.optString("etime"));
            object.put("title", titleEdit.getText().toString());
            object.put("cnt", contentEdit.getText().toString());
            object.put("schno", WeldaLorCards.getUserSchoolId(this));

            // Each selected class number is paired with its name from classes; getClassName
            // returns "" when the number isn't found.
            JSONArray clsnoParams = new JSONArray();
            for (String clsno : selectedClsnos) {
                JSONObject clsnoParam = new JSONObject();
                clsnoParam.put("clsno", clsno);
                clsnoParam.put("clsname", getClassName(clsno));
                clsnoParams.put(clsnoParam);
            }
            object.put("cls_list", clsnoParams);

            // Resources are sent in list order; by now any local type 02 path has been replaced by
            // the server path from its upload reply.
            JSONArray resParams = new JSONArray();
            for (JSONObject res : resources) {
                resParams.put(res);
            }
            object.put("res_list", resParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reply arrives in onSuccess under "newAnn".
        new ClassBookApi(this).insertClassAnnounce("newAnn", session.getTargetUrlBase(), object, session.getAccessToken());
    }

    /**
     * 上傳圖片、檔案
     *
     * @param filePath 檔案路徑
     */
    private void uploadFile(String filePath, int index) {
        // The api name "uploadData_" plus index lets onSuccess find the resource again; index 2
        // gives "uploadData_2". With no network only a toast is shown and no request is sent.
        try {
            if (session.isNetworkAvailable(this)) {
                JSONObject object = new JSONObject();
                object.put("file", filePath);
                new UploadService(this).uploadWeldaLorFile(("uploadData_" + index), session.getTargetUrlBase(), object, session.getAccessToken(), filePath);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 透過 [dateTimePicker] 回傳
     *
     * @param dateTimeValue 回傳的日期時間值
     * @param sourceCode    來源代碼
     *                      <li>stime 開始日期時間</li>
     *                      <li>etime 結束日期時間</li>
     */
    @Override
    public void onDateSelected(String dateTimeValue, String sourceCode) {
        try {
            // The sourceCode given to dateTimePicker.show picks the field. The first eight
            // characters of the value become the date and the rest become the time: a
            // twelve-character value splits into eight and four.
            switch (sourceCode) {
                case "stime":
                    startTimeText.setText(DateTools.formatPattern(dateTimeValue, true, "yyyy/MM/dd HH:mm"));
                    timeParams.put("sdate", dateTimeValue.substring(0, 8));
                    timeParams.put("stime", dateTimeValue.substring(8));
                    break;
                case "etime":
                    endTimeText.setText(DateTools.formatPattern(dateTimeValue, true, "yyyy/MM/dd HH:mm"));
                    timeParams.put("edate", dateTimeValue.substring(0, 8));
                    timeParams.put("etime", dateTimeValue.substring(8));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubmit() {
        // Starts the validate, upload and post chain.
        validateAndSubmit();
    }

    @Override
    public void onClose() {
        this.finish();
    }

    @Override
    public void onProgress(String apiName, int progress) {

    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject params) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + ", para = " + result + ", extra = " + params);
        // The progress dialog is dismissed for every successful reply, whatever the api name.
        progressDialog.dismiss();

        switch (apiName) {
            case "getStc":
                // Each element of the result may hold a "list" array of classes; an element
                // without one adds nothing. requireNonNull throws if "list" exists but is not an
                // array.
                this.classes = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.optJSONObject(i);
                    JSONArray array = object.has("list") ? object.optJSONArray("list") : new JSONArray();
                    for (int j = 0; j < Objects.requireNonNull(array).length(); j++) {
                        classes.add(array.optJSONObject(j));
                    }
                }
                // gradeKeys is built from the freshly filled classes, so it must run after the
                // loop above.
                buildGradeKeys();
                readIntent();
                break;
            case "newAnn":
                JSONObject object = result.optJSONObject(0);

                // The post counts as successful only when the first result object has a "value"
                // greater than zero; a missing value reads as 0 and shows the failure dialog.
                if (object != null && object.optInt("value") > 0) {
                    Toast.makeText(this, "新增貼文成功", Toast.LENGTH_SHORT).show();
                    onClose();
                } else {
                    showMessageDialog(getString(R.string.error), "新增貼文失敗");
                }
                break;
            default:
                // Any other api name is taken to be an upload reply such as "uploadData_3", split
                // into a prefix and the resources index.
                String[] apiNameArray = apiName.split("_");
                int index = Integer.parseInt(apiNameArray[1]);

                if (apiNameArray[0].equals("uploadData")) {
                    JSONObject uploadObject = result.optJSONObject(0);
                    JSONArray fileStructs = uploadObject.has("file_list") ? uploadObject.optJSONArray("file_list") : new JSONArray();

                    if (fileStructs.length() > 0) {
                        String filePath = fileStructs.optJSONObject(0).optString("filefullpath");
                        // The server path is cut to start at "/central", so
                        // "X/central/webapi/f.jpg" becomes "/central/webapi/f.jpg".
                        // validateAndSubmit checks this prefix and skips that resource's upload on
                        // a later submit.
                        filePath = filePath.substring(filePath.indexOf("/central"));

                        JSONObject resource = resources.get(index);
                        resource.put("sou_cnt", filePath);
                        // uploadDone rises only when the reply has at least one file entry.
                        uploadDone++;
                    }

                    // The announcement is posted only after every upload counted in
                    // validateAndSubmit has returned a file.
                    if (uploadDone == uploadTotal) {
                        insertWeldaLorClsAnnounceAdd();
                    }
                }
        }
    }

    /**
     * 網路傳輸失敗之錯誤訊息
     *
     * @param result  錯誤內容
     * @param apiName 呼叫api名稱
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {

        try {
            // A failure only dismisses the progress dialog; if an upload fails, uploadDone stays
            // below uploadTotal and the post is not sent.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 讀取Intent之資料
     */
    private void readIntent() {
        Intent intent = getIntent();
    }

    /**
     * 初始化元件與資料
     */
    private void initComponents() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        filePicker = new FilePicker(this);
        imagePicker = new ImageTools(this);
        dateTimePicker = new DatePicker2(this);

        // Views must be bound before the listeners are set, and the class list is requested last,
        // once everything it uses is ready.
        bindViews();
        setListeners();
        setupToolbar();
        requestClassList();
    }

    /**
     * 繫結View元件
     */
    private void bindViews() {
        clsnoCard = findViewById(R.id.card_clsno);
        clsnoLayout = findViewById(R.id.flex_clsno);
        startTimeLayout = findViewById(R.id.linear_stime);
        startTimeText = findViewById(R.id.tv_stime);
        endTimeLayout = findViewById(R.id.linear_etime);
        endTimeText = findViewById(R.id.tv_etime);
        titleEdit = findViewById(R.id.edit_title);

        contentEdit = findViewById(R.id.edit_cnt);
        addFileCard = findViewById(R.id.card_add_file);
        fileLayout = findViewById(R.id.linear_file);
        titleCntText = findViewById(R.id.tv_title_cnt);
    }

    /**
     * 設置Listener
     */
    private void setListeners() {
        clsnoCard.setOnClickListener(v -> showClsnoDialog());
        // Both pickers open at the current timestamp with a default time, "0800" for the start and
        // "1700" for the end; the last argument comes back as sourceCode in onDateSelected.
        startTimeLayout.setOnClickListener(v -> dateTimePicker.show(this, DateTools.currentTimestamp(8), null, "0800", "stime"));
        endTimeLayout.setOnClickListener(v -> dateTimePicker.show(this, DateTools.currentTimestamp(8), null, "1700", "etime"));
        addFileCard.setOnClickListener(v -> showAttachTypeDialog());

        //填入文字時展示字數設置
        WeldaLorCards.bindCharCounter(titleCntText, contentEdit, "內容", 300);
    }

    /***
     * 設置Toolbar
     */
    private void setupToolbar() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
            ToolbarFragment toolbar = new ToolbarFragment(CommAnnAddActivity.this);
            // Adds the toolbar when the container is empty and replaces the existing fragment
            // otherwise, so only one toolbar is kept in modeltopLayout.
            if (fragment == null) {
                transaction.add(R.id.modeltopLayout, toolbar);
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, toolbar);
                transaction.commit();
            }
            toolbar.setLeftIcon(R.drawable.icon_chevron_left)
                    .setTitleText(postTitle)
                    .setRightText("發佈");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示對話視窗訊息內容
     *
     * @param title   標題
     * @param message 顯示訊息內容
     */
    private void showMessageDialog(String title, String message) {
        // The dialog can't be dismissed by tapping outside; only the confirm button closes it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * 顯示選擇班級對話視窗
     */
    private void showClsnoDialog() {
        // The dialog view is inflated again on every open, so the checkboxes always reflect the
        // current classes and selection.
        View dialogView = inflater.inflate(R.layout.dialog_comm_ann_clsno, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        ViewGroup classLayout = dialogView.findViewById(R.id.linear);
        CardView cancelCard = dialogView.findViewById(R.id.card_cancel);
        CardView confirmCard = dialogView.findViewById(R.id.card_confirm);
        // pendingClsnos is reset from selectedClsnos, so edits from a cancelled dialog are
        // dropped.
        pendingClsnos.clear();
        pendingClsnos.addAll(selectedClsnos);

        for (String gradeKey : gradeKeys) {
            View v = inflater.inflate(R.layout.item_comm_cls_checkbox, null);
            CheckBox gradeCheck = v.findViewById(R.id.chk_grade);
            FlexboxLayout layout = v.findViewById(R.id.flexbox);

            List<CheckBox> boxes = new ArrayList<>();
            List<String> compareClsnos = new ArrayList<>();
            for (JSONObject object : classes) {
                String clsno = object.optString("clsno");
                String clsname = object.optString("clsname");
                // A class joins this grade when the first character of its number matches the key;
                // compareClsnos skips a class number already added to the grade.
                if (gradeKey.equals(clsno.substring(0, 1)) && !compareClsnos.contains(clsno)) {
                    CheckBox item = new CheckBox(this);
                    item.setText(clsname);
                    // Pre-checks classes that were already confirmed. pendingClsnos starts as a
                    // copy of selectedClsnos each time the dialog opens, and the change listener
                    // keeps it in step with the checkboxes.
                    item.setChecked(selectedClsnos.contains(clsno));
                    // After any tap, the grade checkbox is checked only if every class box in that
                    // grade is checked.
                    item.setOnClickListener(v1 -> {
                        boolean allCheck = true;
                        for (CheckBox box : boxes) {
                            if (!box.isChecked()) {
                                allCheck = false;
                            }
                        }
                        gradeCheck.setChecked(allCheck);
                    });
                    // Registered after the initial setChecked, so pre-checking doesn't fire it. It
                    // also fires when the grade checkbox changes a box, and the contains check
                    // keeps pendingClsnos free of duplicates.
                    item.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            if (!pendingClsnos.contains(clsno)) {
                                pendingClsnos.add(clsno);
                            }
                        } else {
                            pendingClsnos.remove(clsno);
                        }
                    });
                    boxes.add(item);
                    compareClsnos.add(clsno);
                    layout.addView(item);
                }
            }

            gradeCheck.setText(WeldaLorCards.toChineseNumeral(gradeKey).concat("年級"));
            // Tapping the grade checkbox sets every class box in the grade to its state; their
            // change listeners then update pendingClsnos.
            gradeCheck.setOnClickListener(v1 -> {
                for (CheckBox item : boxes) {
                    item.setChecked(gradeCheck.isChecked());
                }
            });

            classLayout.addView(v);
        }

        confirmCard.setOnClickListener(v -> {
            // This assigns a copy, so a later dialog that is cancelled leaves selectedClsnos as
            // it is.
            selectedClsnos = new ArrayList<>(pendingClsnos);
            renderSelectedClasses();
            dialog.dismiss();
        });

        // Cancel only dismisses; pendingClsnos is rebuilt from selectedClsnos on the next open.
        cancelCard.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * 顯示選擇附件種類對話視窗
     */
    private void showAttachTypeDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇附件")
                .setSingleChoiceItems(new String[]{
                                "相機",
                                "圖片庫",
                                "上傳附件",
                                "一般連結",
                                "Youtube 連結"},
                        -1, (dialog, which) -> {
                            dialog.dismiss();
                            // Options 0 to 2 return through onActivityResult, while options 3 and
                            // 4 open the resource dialog directly with types 01 and 03.
                            switch (which) {
                                case 0:
                                    // The returned file is kept so the onActivityResult branch
                                    // that checks cameraFile can use it.
                                    cameraFile = imagePicker.captureImage();
                                    break;
                                case 1:
                                    filePicker.pickFile("image/*");
                                    break;
                                case 2:
                                    filePicker.pickFile("application/*");
                                    break;
                                case 3:
                                    showResourceDialog("01", null);
                                    break;
                                case 4:
                                    showResourceDialog("03", null);
                                    break;
                            }
                        }
                )
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 顯示新增資源視窗，包含標題與連結內容，並於確認後新增至{@link #resources}
     *
     * @param type     資源類型
     *                 <li> 01: 一般連結</li>
     *                 <li> 02: 圖片/檔案</li>
     *                 <li> 03: Youtube連結</li>
     * @param cnt 檔案路徑
     */
    private void showResourceDialog(String type, String cnt) {
        View item = inflater.inflate(R.layout.item_lsn_add_res, null);
        EditText titleEdit = item.findViewById(R.id.edit_title);
        EditText linkEdit = item.findViewById(R.id.edit_link);
        AlleTextView linkText = item.findViewById(R.id.tv_link);

        // For type 02 the link fields are hidden and the file path passed in as cnt becomes
        // sou_cnt; for other types the typed link is used.
        if (type.equals("02")) {
            linkText.setVisibility(View.GONE);
            linkEdit.setVisibility(View.GONE);
        }

        new AlertDialog.Builder(this)
                .setView(item)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    try {
                        // The title is not checked, so an empty title is accepted.
                        String title = titleEdit.getText().toString();
                        String link = linkEdit.getText().toString();

                        JSONObject resource = new JSONObject();
                        resource.put("title", title);
                        resource.put("sou_type", type);

                        if (type.equals("02")) {
                            resource.put("sou_cnt", cnt);
                        } else {
                            resource.put("sou_cnt", link);
                        }

                        addResourceItem(resource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .show();
    }

    /**
     * 新增資源至{@link #resources}並顯示於附件列表
     *
     * @param resource 資源資料
     */
    private void addResourceItem(JSONObject resource) {
        try {
            // The resource is added to the list and shown as a row; deleting the row removes this
            // same object from resources.
            resources.add(resource);

            View item = inflater.inflate(R.layout.item_lsn_res, null);
            View container = item.findViewById(R.id.cardview);
            TextView titleText = item.findViewById(R.id.tv_title);
            ImageView deleteView = item.findViewById(R.id.img_del);
            titleText.setText(resource.optString("title"));

            deleteView.setOnClickListener(v -> {
                resources.remove(resource);
                fileLayout.removeView(item);
            });

            container.setOnClickListener(v -> {
                // Tapping a row opens sou_cnt as a Uri, which for type 02 is the local path or,
                // after upload, the server path.
                FilePicker.openUri(this, Uri.parse(resource.optString("sou_cnt")));
            });

            fileLayout.addView(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查詢班級名稱
     *
     * @param clsno 班級代碼
     * @return 班級名稱
     */
    private String getClassName(String clsno) {
        // Linear search that returns the name of the first match, or "" when no class has that
        // number.
        for (JSONObject object : classes) {
            if (object.optString("clsno").equals(clsno)) {
                return object.optString("clsname");
            }
        }

        return "";
    }

    /**
     * 顯示已選擇的班級，點選刪除圖示可移除
     */
    private void renderSelectedClasses() {
        // Chips are cleared and rebuilt from selectedClsnos; all chips share one LayoutParams
        // object with equal margins on every side.
        clsnoLayout.removeAllViews();
        int margin = (int) getResources().getDimension(R.dimen.margin_half);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(margin, margin, margin, margin);

        for (String clsno : selectedClsnos) {
            View v = inflater.inflate(R.layout.item_type4, null);
            CardView cardView = v.findViewById(R.id.cardview);
            TextView tv = v.findViewById(R.id.tv_cnt);
            ImageView img = v.findViewById(R.id.img_right);

            cardView.setLayoutParams(layoutParams);
            cardView.setCardBackgroundColor(Color.parseColor("#7a98f9"));
            cardView.setRadius(getResources().getDimension(R.dimen.margin));

            tv.setText(getClassName(clsno));

            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.icon_x_white);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clsnoLayout.removeView(v);
                    // Removing a chip also drops the class from selectedClsnos, so it shows
                    // unchecked the next time the dialog opens.
                    selectedClsnos.remove(clsno);
                }
            });


            clsnoLayout.addView(v);
        }
    }

    /**
     * 透過{@link #classes}找出所有年級別並存入{@link #gradeKeys}中
     */
    private void buildGradeKeys() {
        // The key is the first character of clsno, so "301" gives "3". The list is appended to,
        // not cleared, and contains keeps each key once.
        for (JSONObject object : classes) {
            String key = object.optString("clsno").substring(0, 1);
            if (!gradeKeys.contains(key)) gradeKeys.add(key);
        }
    }

    /**
     * 驗證班級、起迄時間、標題與內文是否有填入對應資料，成功時顯示確認訊息。
     * 確認後，若有尚未上傳的附加檔案，先執行上傳。
     * 所有附加檔案完成上傳後執行{@link #insertWeldaLorClsAnnounceAdd()}
     */
    private void validateAndSubmit() {
        // Checks run in order and the first failure shows a notice and stops; isBlank treats
        // whitespace-only text as empty.
        if (selectedClsnos.size() == 0) {
            showMessageDialog(getString(R.string.notice), "請選擇發佈對象");
            return;
        }

        if (!timeParams.has("sdate") || !timeParams.has("stime") || !timeParams.has("edate") || !timeParams.has("etime")) {
            showMessageDialog(getString(R.string.notice), "請選擇起迄時間");
            return;
        }

        if (StringUtil.isBlank(titleEdit.getText().toString())) {
            showMessageDialog(getString(R.string.notice), "請輸入標題");
            return;
        }

        if (StringUtil.isBlank(contentEdit.getText().toString())) {
            showMessageDialog(getString(R.string.notice), "請輸入內容");
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage("確定要".concat(postTitle))
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // Only type 02 resources whose sou_cnt does not yet start with
                    // "/central/webapi/" are uploaded. Resources already given a server path by an
                    // earlier upload are skipped, and i lets each reply find its resource.
                    uploadTotal = 0;
                    uploadDone = 0;
                    for (int i = 0; i < resources.size(); i++) {
                        JSONObject object = resources.get(i);
                        String cnt = object.optString("sou_cnt");
                        if (object.optString("sou_type").equals("02") && !cnt.startsWith("/central/webapi/")) {
                            uploadFile(object.optString("sou_cnt"), i);
                            uploadTotal += 1;
                        }
                    }

                    // With nothing to upload the post is sent at once; otherwise onSuccess sends
                    // it after the last upload reply.
                    if (uploadTotal == 0) {
                        insertWeldaLorClsAnnounceAdd();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    //View Components
    AlleTextView titleCntText;
}
