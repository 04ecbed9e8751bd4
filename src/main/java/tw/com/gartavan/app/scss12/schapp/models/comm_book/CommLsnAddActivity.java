/*
 * Screen for creating or editing a lesson: the user picks a class and a lesson type, sets a date
 * and start and end times, enters a link, a title and content, attaches resources, and saves. On
 * creation it requests the class list, and only when that list arrives is any lesson passed in the
 * intent's "obj" extra loaded into the form. Picked values collect in lessonData, and attachments
 * collect in resourceList alongside matching views in fileLayout. Saving validates the form and
 * uploads each local file under a callback name that carries its index. Each returned server path
 * replaces the local path, and the lesson is submitted once every upload has reported back.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import datetime.DateTimePicker;
import datepicker.DateSelectListener;

import files.FilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

public class CommLsnAddActivity extends NetworkStatusActivity implements ApiCallback, TabCallback, DateSelectListener{
    /**
     * Simple class name, used as the log tag in onSuccess. It is taken as the text after the last
     * dot of the full name.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private SchoolApp session;
    private AccountData accountData;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private DateTimePicker dateTimePicker;
    private FilePicker filePicker;
    /**
     * Set when the camera option is chosen, so the camera result branch of onActivityResult can
     * find the captured image; it stays null until then.
     */
    private File cameraFile = null;
    private ImageTools cameraHelper;
    private CardView addFileCard;
    private LinearLayout fileLayout;
    private LinearLayout classLayout, typeLayout, dateLayout, startTimeLayout, endTimeLayout;
    private EditText linkEdit, nameEdit, contentEdit;
    AlleTextView titleCountText;
    private AlleTextView classText, typeText, dateText, startTimeText, endTimeText;
    /**
     * Counters for one save: uploadTotal counts the local files sent, and uploadedCount counts the
     * successful upload replies. The lesson is submitted when the two are equal.
     */
    private int uploadTotal = 0, uploadedCount = 0;
    /**
     * Replaced in initData when the intent type is "edit". The value is reused as the toolbar
     * title, in the success and failure messages, and in the save confirmation prompt.
     */
    private String activityTitle = "新增課程";
    /**
     * Both arrays start empty, so a choice dialog opened before they are filled lists no options.
     */
    private String[] classNames = new String[0], typeNames = new String[0];
    /**
     * Holds the picked class fields, the type code and the raw date and time values until
     * submitLesson copies them into the request. In edit mode it also holds the uuid.
     */
    private final JSONObject lessonData = new JSONObject();
    /**
     * Flattened list of the class objects from the server. Its order matches classNames, so a
     * dialog index picks the matching object.
     */
    private List<JSONObject> classList = new ArrayList<>();
    /**
     * Each entry holds title, sou_type and sou_cnt. An entry's index here is the position used in
     * the upload callback name.
     */
    private final List<JSONObject> resourceList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_lsn_add);
        SchoolApp.getInstance().addActivity(this);
        // initData also starts the class fetch, so the form is wired up before any server reply
        // can arrive.
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Switch arrow cases do not fall through, so only the branch for this request code
            // runs.
            case 9973 -> {
                // This branch checks only that data is present, not resultCode. The picked URI is
                // turned into a file path and offered as a file attachment of type "02".
                if (data != null) {
                    String filePath = FilePicker.getPath(this, data.getData());
                    File file = new File(filePath);
                    if (file.exists()) showAddResourceDialog("02", filePath);
                    else showMessageDialog(getString(R.string.error), "找不到檔案");
                }
            }
            case 9981 -> {
                // The image was written to cameraFile when capture began, so the result Intent is
                // not read here.
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        // Orientation is corrected before the path is offered as an attachment.
                        cameraHelper.fixOrientation(cameraFile);
                        showAddResourceDialog("02", cameraFile.getAbsolutePath());
                    } else showMessageDialog(getString(R.string.error), "請重新嘗試");
                }
            }
        }
    }

    @Override
    public void onDateSelected(String dateValue, String key){
        try {
            switch (key) {
                case "date" -> {
                    String date = DateTools.formatPattern(dateValue, true, "yyyy/MM/dd");
                    dateText.setText(date);
                    lessonData.put("lsn_date", dateValue);
                }
                case "stime" -> {
                    String time = DateTools.formatTime(dateValue);
                    startTimeText.setText(time);
                    lessonData.put("lsn_stime", dateValue);
                }
                case "etime" -> {
                    String time = DateTools.formatTime(dateValue);
                    endTimeText.setText(time);
                    lessonData.put("lsn_etime", dateValue);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject callBackPara) throws JSONException {
        // The progress dialog is dismissed for every successful reply, including each upload
        // reply.
        AppLog.log(simpleName, "ApiName = " + apiName + ", para = " + para +
                ", extra = " + callBackPara);
        progressDialog.dismiss();
        switch (apiName) {
            case "getStc" -> {
                // Each top-level element is a group whose "list" holds class objects. Groups with
                // no "list" add nothing. All groups are flattened into one list in server order.
                classList = new ArrayList<>();
                for (int i = 0; i < para.length(); i++) {
                    JSONObject object = para.optJSONObject(i);
                    JSONArray list = object.has("list") ? object.optJSONArray("list") : new JSONArray();
                    for (int j = 0; j < list.length(); j++) {
                        classList.add(list.optJSONObject(j));
                    }
                }
                classNames = new String[classList.size()];
                for (int i = 0; i < classList.size(); i++) {
                    JSONObject object = classList.get(i);
                    // The label is lcname and clsname joined by a dash; for example "Math" and
                    // "701" give "Math-701". loadIntentData builds the class label the same way.
                    classNames[i] = String.format("%s-%s", object.optString("lcname"), object.optString("clsname"));
                }
                // Prefilling from the intent waits for the class list, so it runs after classList
                // and classNames are built.
                loadIntentData();
            }
            case "setLsn" -> {
                JSONObject object = para.optJSONObject(0);
                // Success requires a first element whose "value" is above zero. On success a toast
                // is shown and the screen closes.
                if (object != null && object.optInt("value") > 0) {
                    Toast.makeText(this, activityTitle + "成功", Toast.LENGTH_SHORT).show();
                    onClose();
                } else showMessageDialog(getString(R.string.error), activityTitle + "失敗");
            }
            default -> {
                // Upload results are named "uploadData_<resource index>"
                String[] apiArr = apiName.split("_");
                // The index after the underscore locates the resource in resourceList; for example
                // "uploadData_2" updates resourceList.get(2).
                int position = Integer.parseInt(apiArr[1]);
                if (apiArr[0].equals("uploadData")) {
                    JSONObject object = para.optJSONObject(0);
                    JSONArray list = object.has("file_list") ?
                            object.optJSONArray("file_list") : new JSONArray();
                    if (list.length() > 0) {
                        String filePath = list.optJSONObject(0).optString("filefullpath");
                        // Only the part of the path from "/central" on is kept. For example
                        // "x/central/a.jpg" becomes "/central/a.jpg". validateAndSave later uses
                        // this prefix to avoid uploading the same file again.
                        String url = filePath.substring(filePath.indexOf("/central"));
                        resourceList.get(position).put("sou_cnt", url);
                        // The count goes up only when the reply lists a file, so a reply with an
                        // empty file_list does not count toward uploadTotal.
                        uploadedCount++;
                    }
                    if (uploadedCount == uploadTotal) submitLesson();
                }
            }
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(String method, int type){
    }

    @Override
    public void onSubmit() {
        validateAndSave();
    }

    @Override
    public void onClose() {
        finish();
    }
    private void initData(){
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        cameraHelper = new ImageTools(this);
        dateTimePicker = new DateTimePicker(this);
        // "edit" only changes the title here. loadIntentData reads the type again to decide
        // whether to keep the uuid.
        String type = getIntent().getStringExtra("type");
        if ("edit".equals(type)) activityTitle = "編輯課程";
        bindViews();
        setListeners();
        setupTopBar();
        // The request is asynchronous. typeNames, built next from WeldaLorCards.extraItems, are
        // ready at once and in the same order as extraItems, which the type dialog relies on.
        fetchClasses();
        typeNames = new String[WeldaLorCards.extraItems.size()];
        for (int i = 0; i < WeldaLorCards.extraItems.size(); i++) {
            typeNames[i] = WeldaLorCards.extraItems.get(i).optString("name");
        }
    }
    private void loadIntentData(){

        try {
            Intent intent = getIntent();
            // A missing or blank "obj" extra leaves the form empty, which is the plain add case.
            String obj = intent.hasExtra("obj") ? intent.getStringExtra("obj") : "";
            String type = intent.hasExtra("type") ? intent.getStringExtra("type") : "";
            if (StringUtil.isBlank(obj)) return;
            JSONObject data = new JSONObject(obj);
            String lcname = data.optString("lcname");
            String clsname = data.optString("clsname");
            String lsnType = data.optString("lsn_type");
            String lsnDate = data.optString("lsn_date");
            String lsnStime = data.optString("lsn_stime");
            String lsnEtime = data.optString("lsn_etime");
            JSONArray resList = data.has("res_list") ?
                    data.optJSONArray("res_list") : new JSONArray();
            assert resList != null;
            // The uuid is copied only in edit mode. Without it, submitLesson sends an empty uuid,
            // so a lesson passed without "edit" prefills a new lesson.
            if (type.equals("edit")) lessonData.put("uuid", data.optString("uuid"));
            lessonData.put("stc_uuid", data.optString("stc_uuid"));
            lessonData.put("lcname", lcname);
            lessonData.put("lename", data.optString("lename"));
            lessonData.put("scname", data.optString("scname"));
            lessonData.put("sename", data.optString("sename"));
            lessonData.put("clsno", data.optString("clsno"));
            lessonData.put("clsname", clsname);
            lessonData.put("lsn_type", lsnType);
            classText.setText(String.format("%s-%s", lcname, clsname));
            // The stored type code is turned into a display name through the lsnTypeNames map.
            typeText.setText(WeldaLorCards.lsnTypeNames.get(lsnType));
            // Going through onDateSelected sets both the displayed text and the raw lessonData
            // values.
            onDateSelected(lsnDate, "date");
            onDateSelected(lsnStime, "stime");
            onDateSelected(lsnEtime, "etime");
            linkEdit.setText(data.optString("course_link"));
            nameEdit.setText(data.optString("lsn_name"));
            contentEdit.setText(data.optString("lsn_desc"));
            for (int i = 0; i < resList.length(); i++) {
                // Existing resources join resourceList. Those whose sou_cnt already starts with
                // "/central/webapi/" are not uploaded again on save.
                addResourceView(resList.optJSONObject(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void bindViews() {
        classLayout = findViewById(R.id.linear_class);
        classText = findViewById(R.id.tv_class);
        typeLayout = findViewById(R.id.linear_type);
        typeText = findViewById(R.id.tv_type);
        dateLayout = findViewById(R.id.linear_date);
        dateText = findViewById(R.id.tv_date);
        startTimeLayout = findViewById(R.id.linear_stime);
        startTimeText = findViewById(R.id.tv_stime);
        endTimeLayout = findViewById(R.id.linear_etime);
        endTimeText = findViewById(R.id.tv_etime);
        linkEdit = findViewById(R.id.edit_link);
        nameEdit = findViewById(R.id.edit_name);
        titleCountText = findViewById(R.id.tv_title_cnt);
        contentEdit = findViewById(R.id.edit_content);
        addFileCard = findViewById(R.id.card_add_file);
        fileLayout = findViewById(R.id.linear_file);
    }
    private void setListeners() {
        View.OnClickListener btnListener = new View.OnClickListener() {
            // The switch compares resource ids. Those ids are not compile-time constants in
            // library modules, so the lint check is suppressed.
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.linear_class -> showChoiceDialog("選擇科目＆班級", "class", classNames);
                    case R.id.linear_type -> showChoiceDialog("選擇類別", "type", typeNames);
                    // Both time pickers take the same arguments except the key, which
                    // onDateSelected uses to decide whether the start or the end time is set.
                    case R.id.linear_date ->
                            dateTimePicker.showDatePicker(CommLsnAddActivity.this, DateTools.currentTimestamp(8), null, null,"date");
                    case R.id.linear_stime ->
                            dateTimePicker.showTimePicker(CommLsnAddActivity.this, "", "0800", "stime");
                    case R.id.linear_etime ->
                            dateTimePicker.showTimePicker(CommLsnAddActivity.this, "", "0800", "etime");
                    case R.id.card_add_file -> showAttachmentDialog();
                }
            }
        };
        classLayout.setOnClickListener(btnListener);
        typeLayout.setOnClickListener(btnListener);
        dateLayout.setOnClickListener(btnListener);
        startTimeLayout.setOnClickListener(btnListener);
        endTimeLayout.setOnClickListener(btnListener);
        addFileCard.setOnClickListener(btnListener);
        // The counter is tied to the content field with a limit of 300 characters, even though the
        // view's field name refers to the title.
        WeldaLorCards.bindCharCounter(titleCountText, contentEdit, "課程內容", 300);
    }
    private void setupTopBar(){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fg = fm.findFragmentById(R.id.modeltopLayout);
            ToolbarFragment toolbarFragment = new ToolbarFragment(this);

            // A toolbar fragment that is already present is replaced rather than stacked. The
            // state-loss variant of commit lets the transaction go through even after state has
            // been saved.
            if (fg == null) {
                ft.add(R.id.modeltopLayout, toolbarFragment);
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, toolbarFragment);
                ft.commitAllowingStateLoss();
            }
            toolbarFragment.setLeftIcon(R.drawable.icon_chevron_left)
                    .setRightText("完成")
                    .setTitle(activityTitle);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();

    }
    /**
     * Options are shown with nothing preselected, and a tap dismisses the dialog at once. The
     * index then selects a row from extraItems or classList, which were built in the same order as
     * the options.
     */
    private void showChoiceDialog(String title, String key, String[] options){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                try {
                    switch (key){
                        case "type" -> {
                            JSONObject object = WeldaLorCards.extraItems.get(i);
                            typeText.setText(options[i]);
                            // The type's "no" code is stored, not its displayed name.
                            lessonData.put("lsn_type", object.optString("no"));
                        }
                        case "class" -> {
                            JSONObject object = classList.get(i);
                            classText.setText(options[i]);
                            // The class's uuid is stored as stc_uuid, together with its name
                            // fields, which submitLesson copies into the request.
                            lessonData.put("stc_uuid", object.optString("uuid"));
                            lessonData.put("lcname", object.optString("lcname"));
                            lessonData.put("lename", object.optString("lename"));
                            lessonData.put("scname", object.optString("scname"));
                            lessonData.put("sename", object.optString("sename"));
                            lessonData.put("clsno", object.optString("clsno"));
                            lessonData.put("clsname", object.optString("clsname"));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        dialog.setNegativeButton("取消",null);
        dialog.show();
    }
    private void fetchClasses(){
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getStc");
        }catch (Exception e){
            e.printStackTrace();
        }
        // The reply comes back to onSuccess under the name "getStc".
        new ClassBookApi(this).selectClassStc("getStc", session.getTargetUrlBase(), postData, session.getAccessToken());
    }
    private void submitLesson(){
        try {
            JSONObject postData = new JSONObject();
            // The request method is "updateLsn" while the callback name is "setLsn"; onSuccess
            // dispatches on the callback name.
            postData.put("method", "updateLsn");
            // In add mode lessonData has no uuid, and optString returns an empty string.
            postData.put("uuid", lessonData.optString("uuid"));
            postData.put("status", "01");
            postData.put("stc_uuid", lessonData.optString("stc_uuid"));
            postData.put("lcname", lessonData.optString("lcname"));
            postData.put("lename", lessonData.optString("lename"));
            postData.put("scname", lessonData.optString("scname"));
            postData.put("sename", lessonData.optString("sename"));
            postData.put("clsno", lessonData.optString("clsno"));
            postData.put("clsname", lessonData.optString("clsname"));
            postData.put("lsn_type", lessonData.optString("lsn_type"));
            postData.put("lsn_date", lessonData.optString("lsn_date"));
            postData.put("lsn_stime", lessonData.optString("lsn_stime"));
            postData.put("lsn_etime", lessonData.optString("lsn_etime"));
            // Text fields are read at submit time, so edits made while uploads run are included.
            postData.put("course_link", linkEdit.getText().toString());
            postData.put("lsn_name", nameEdit.getText().toString());
            postData.put("lsn_desc", contentEdit.getText().toString());
            JSONArray resList = new JSONArray();
            // File resources have had sou_cnt rewritten to server paths by onSuccess before this
            // runs.
            for (JSONObject object : resourceList) resList.put(object);
            postData.put("res_list", resList);
            new ClassBookApi(this).updateClassLesson("setLsn", session.getTargetUrlBase(), postData, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void showAttachmentDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("請選擇附件");
        String[] options = new String[]{"相機", "圖片庫", "上傳附件", "一般連結",  "Youtube 連結"};
        dialog.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                switch (i) {
                    // The returned file is kept so that onActivityResult can fix its orientation
                    // and attach it.
                    case 0 -> cameraFile = cameraHelper.captureImage();
                    case 1 -> filePicker.pickFile("image/*");
                    case 2 -> filePicker.pickFile("application/*");
                    // Link and YouTube options open the resource dialog with no file and a typed
                    // link, as types "01" and "03".
                    case 3 -> showAddResourceDialog("01", null);
                    case 4 -> showAddResourceDialog("03", null);
                }
            }
        });
        dialog.setNegativeButton("取消",null);
        dialog.show();
    }
    private void uploadFile(String path, int position) {
        try {
            if (session.isNetworkAvailable(this)) {
                JSONObject postData = new JSONObject();
                postData.put("file", path);
                // The index is appended to the callback name so that onSuccess can write the
                // server path back into the right resource.
                new UploadService(this).uploadWeldaLorFile("uploadData_" + position, session.getTargetUrlBase(), postData, session.getAccessToken(), path);
            } else Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    private void showAddResourceDialog(String type, String fileUrl) {
        View dialogView = inflater.inflate(R.layout.item_lsn_add_res, null);
        EditText resourceTitle = dialogView.findViewById(R.id.edit_title);
        EditText resourceEdit = dialogView.findViewById(R.id.edit_link);
        AlleTextView linkText = dialogView.findViewById(R.id.tv_link);
        // File resources ("02") already have their content as a path, so the link label and field
        // are hidden.
        if (type.equals("02")) {
            linkText.setVisibility(View.GONE);
            resourceEdit.setVisibility(View.GONE);
        }
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            String title = resourceTitle.getText().toString();
                            String cnt = resourceEdit.getText().toString();
                            JSONObject data = new JSONObject();
                            data.put("title", title);
                            data.put("sou_type", type);
                            // For files, sou_cnt is the local path. For other types it is the
                            // typed text. The title is not checked and may be empty.
                            if (type.equals("02")) data.put("sou_cnt", fileUrl);
                            else data.put("sou_cnt", cnt);
                            addResourceView(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }
    private void validateAndSave(){
        if (StringUtil.isBlank(classText.getText().toString())){
            showMessageDialog(getString(R.string.notice), "請選擇科目＆班級");
        }else if (StringUtil.isBlank(typeText.getText().toString())){
            showMessageDialog(getString(R.string.notice), "請選擇上課類型");
        }else if (StringUtil.isBlank(dateText.getText().toString())){
            showMessageDialog(getString(R.string.notice), "請選擇上課日期");
        }else if (StringUtil.isBlank(startTimeText.getText().toString()) ||
                StringUtil.isBlank(endTimeText.getText().toString())){
            showMessageDialog(getString(R.string.notice), "請選擇起迄時間");
        }else if (Long.parseLong(startTimeText.getText().toString().replace(":", "")) >
                Long.parseLong(endTimeText.getText().toString().replace(":", ""))){
            showMessageDialog(getString(R.string.notice), "結束時間不可小於開始時間");
        }else if(StringUtil.isBlank(linkEdit.getText().toString()) && lessonData.optString("lsn_type").equals("01")){
            showMessageDialog(getString(R.string.notice), "請輸入上課連結");
        }else if(StringUtil.isBlank(nameEdit.getText().toString())){
            showMessageDialog(getString(R.string.notice), "請輸入課程標題");
        }else if(StringUtil.isBlank(contentEdit.getText().toString())){
            showMessageDialog(getString(R.string.notice), "請輸入課程內容");
        }else {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("是否" + activityTitle + "?")
                    .setCancelable(true)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Counters are reset on each confirmation so that an earlier save
                            // attempt does not affect this one.
                            uploadTotal = 0;
                            uploadedCount = 0;
                            // Local files are uploaded first; the lesson is saved once every upload has returned
                            for (int i = 0; i < resourceList.size(); i++) {
                                JSONObject object = resourceList.get(i);
                                String souCnt = object.optString("sou_cnt");
                                // Only file resources that still hold a local path are uploaded.
                                // Resources already carrying a server path, such as those loaded
                                // for editing, are skipped.
                                if (object.optString("sou_type").equals("02") &&
                                        !souCnt.startsWith("/central/webapi/")) {
                                    uploadFile(object.optString("sou_cnt"), i);
                                    uploadTotal++;
                                }
                            }
                            // With nothing to upload, the lesson is submitted at once; otherwise
                            // the last upload reply in onSuccess submits it.
                            if (uploadTotal == 0) submitLesson();
                        }
                    })
                    .show();
        }

    }
    private void addResourceView(JSONObject resource){
        try {
            // The resource is added to the list before its view, so list order matches view order
            // and the indices used in upload names.
            resourceList.add(resource);
            View resView = inflater.inflate(R.layout.item_lsn_res, null);
            CardView mCard = resView.findViewById(R.id.cardview);
            AlleTextView title = resView.findViewById(R.id.tv_title);
            ImageView imgDel = resView.findViewById(R.id.img_del);
            title.setText(resource.optString("title"));
            imgDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting removes this exact object from the list and its view from the
                    // layout, which keeps the two in step.
                    resourceList.remove(resource);
                    fileLayout.removeView(resView);
                }
            });
            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping opens sou_cnt as a URI, which is a local path, a server path or a
                    // typed link depending on the resource type.
                    FilePicker.openUri(CommLsnAddActivity.this, Uri.parse(resource.optString("sou_cnt")));
                }
            });
            fileLayout.addView(resView);
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }
}
