/*
 * Collects a homework's class, submission type, assign and deadline times, name, content and
 * attachments, and sends them as one insertHwk or updateHwk request. initData binds the views,
 * sets the default assign time and requests the class list. The getStc answer builds the class
 * choices, and only then is the form filled from the intent. homeworkData holds every picked value
 * under its request key and resourceList holds each attachment, and submitHomework reads both.
 * Saving goes through validateAndSave, which uploads local files one request each and lets
 * onSuccess count the answers until submitHomework can run.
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

/**
 * Teacher's homework form: a new homework (from CommHwkListActivity), or an existing one ("obj")
 * edited ("type" = "edit", saved under its uuid) or copied ("type" = "copy", saved as a new one).
 * Local attachments are uploaded first; the homework is dispatched (status "01") once all are in.
 */
public class CommHwkAddActivity extends NetworkStatusActivity implements ApiCallback, TabCallback, DateSelectListener {
    /**
     * Simple class name used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private DateTimePicker dateTimePicker;
    private FilePicker filePicker;
    /**
     * Set by captureImage when the camera option is picked, and read when the camera result
     * returns.
     */
    private File cameraFile = null;
    private ImageTools cameraHelper;
    private CardView addFileCard;
    private LinearLayout fileLayout;
    private LinearLayout classLayout, typeLayout, assignDateLayout, assignTimeLayout, deadlineDateLayout, deadlineTimeLayout;
    private EditText nameEdit, contentEdit;
    private AlleTextView titleCountText;
    private AlleTextView classText, typeText, assignDateText, assignTimeText, deadlineDateText, deadlineTimeText;
    /**
     * Reset on each confirmed save; onSuccess compares them to decide when every local file is
     * uploaded.
     */
    private int uploadTotal = 0, uploadedCount = 0;
    private String activityTitle = "新增作業";
    /**
     * True only for type "edit"; it decides whether the uuid is kept, which method name is sent
     * and which API is called.
     */
    private boolean editing = false;
    /**
     * Parallel to classList and WeldaLorCards.hwkTypes: choice i in a dialog maps to entry i of
     * the same list.
     */
    private String[] classNames = new String[0], typeNames = new String[0];
    /**
     * Holds the picked values under the same keys submitHomework sends, e.g. "stc_uuid",
     * "hwk_type", "assign_date".
     */
    private final JSONObject homeworkData = new JSONObject();
    private List<JSONObject> classList = new ArrayList<>();
    /**
     * Attachments in the order they were added; a resource's index is put into its upload's API
     * name so the answer updates the right entry.
     */
    private final List<JSONObject> resourceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_add);
        SchoolApp.getInstance().addActivity(this);
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // file picker
            case 9973 -> {
                if (data != null) {
                    // The picked URI is turned into a file path; the resource is added only if a
                    // file exists there.
                    String filePath = FilePicker.getPath(this, data.getData());
                    File file = new File(filePath);
                    // "02" is the type of a file attachment, whose content is the local path until
                    // it is uploaded.
                    if (file.exists()) showAddResourceDialog("02", filePath);
                    else showMessageDialog(getString(R.string.error), "找不到檔案");
                }
            }
            // camera
            case 9981 -> {
                // Only a completed capture is used; the photo's orientation is fixed before it is
                // offered as an attachment.
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        cameraHelper.fixOrientation(cameraFile);
                        showAddResourceDialog("02", cameraFile.getAbsolutePath());
                    } else showMessageDialog(getString(R.string.error), "請重新嘗試");
                }
            }
        }
    }

    @Override
    public void onDateSelected(String dateValue, String key) {
        try {
            switch (key) {
                case "assign_date" -> {
                    assignDateText.setText(DateTools.formatPattern(dateValue, true, "yyyy/MM/dd"));
                    homeworkData.put("assign_date", dateValue);
                }
                case "assign_time" -> {
                    assignTimeText.setText(DateTools.formatTime(dateValue));
                    homeworkData.put("assign_time", dateValue);
                }
                case "deadline_date" -> {
                    deadlineDateText.setText(DateTools.formatPattern(dateValue, true, "yyyy/MM/dd"));
                    homeworkData.put("deadline_date", dateValue);
                }
                case "deadline_time" -> {
                    deadlineTimeText.setText(DateTools.formatTime(dateValue));
                    homeworkData.put("deadline_time", dateValue);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject callBackPara) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName + ", para = " + para + ", extra = " + callBackPara);
        progressDialog.dismiss();
        switch (apiName) {
            case "getStc" -> {
                // Flattens each group's "list" into one choice list: groups with 2 and 3 classes
                // give 5 choices.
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
                    // The label is "lcname-clsname", the same form loadIntentData writes into
                    // classText.
                    classNames[i] = String.format("%s-%s", object.optString("lcname"), object.optString("clsname"));
                }
                // The form is filled from the intent only after the class list arrives, so when
                // getStc fails an edited or copied homework is not loaded.
                loadIntentData();
            }
            case "setHwk" -> {
                JSONObject object = para.optJSONObject(0);
                // A positive "value" in the first row counts as success, and the screen then
                // closes.
                if (object != null && object.optInt("value") > 0) {
                    Toast.makeText(this, activityTitle + "成功", Toast.LENGTH_SHORT).show();
                    onClose();
                } else showMessageDialog(getString(R.string.error), activityTitle + "失敗");
            }
            default -> {
                // Upload results are named "uploadData_<resource index>"
                String[] apiArr = apiName.split("_");
                if (apiArr.length == 2 && apiArr[0].equals("uploadData")) {
                    int position = Integer.parseInt(apiArr[1]);
                    JSONObject object = para.optJSONObject(0);
                    JSONArray list = object != null && object.has("file_list") ?
                            object.optJSONArray("file_list") : new JSONArray();
                    if (list.length() > 0) {
                        String filePath = list.optJSONObject(0).optString("filefullpath");
                        // Keeps the path from "/central" on, e.g. ".../central/webapi/f/a.pdf"
                        // becomes "/central/webapi/f/a.pdf", which validateAndSave then treats as
                        // already uploaded.
                        String url = filePath.substring(filePath.indexOf("/central"));
                        // Replaces the local path in the same resource object that submitHomework
                        // sends.
                        resourceList.get(position).put("sou_cnt", url);
                        uploadedCount++;
                    }
                    // The homework is sent once the counted answers reach the number of uploads
                    // started.
                    if (uploadedCount == uploadTotal) submitHomework();
                }
            }
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            String msg = response.has("message") ? response.optString("message") : getString(R.string.unkoown_error);
            // Shows the text after the first colon; a message without a colon is shown whole.
            showMessageDialog(getString(R.string.error), msg.substring(msg.indexOf(":") + 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSubmit() {
        validateAndSave();
    }

    @Override
    public void onClose() {
        finish();
    }

    private void initData() {
        session = SchoolApp.getInstance();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        cameraHelper = new ImageTools(this);
        dateTimePicker = new DateTimePicker(this);
        String type = getIntent().getStringExtra("type");
        // A copy also carries "obj" but is not editing, so it is saved as a new homework.
        editing = "edit".equals(type);
        if (editing) activityTitle = "編輯作業";
        else if ("copy".equals(type)) activityTitle = "複製作業";
        bindViews();
        setListeners();
        setupTopBar();
        // Type labels are taken in hwkTypes order, so a type choice's index also picks its
        // hwk_type.
        typeNames = new String[WeldaLorCards.hwkTypes.size()];
        for (int i = 0; i < WeldaLorCards.hwkTypes.size(); i++) {
            typeNames[i] = WeldaLorCards.hwkTypes.get(i).optString("hwk_type_str");
        }
        // A new homework is given out now unless another time is picked.
        onDateSelected(DateTools.currentTimestamp(8), "assign_date");
        // The time is the last four characters of the 12-character timestamp.
        onDateSelected(DateTools.currentTimestamp(12).substring(8), "assign_time");
        // Runs last; its answer triggers loadIntentData.
        fetchClasses();
    }

    /**
     * Fills the form from "obj" once the class choices exist. Only an edit keeps the uuid; a copy
     * keeps everything else and gets new dates.
     */
    private void loadIntentData() {
        try {
            String obj = getIntent().getStringExtra("obj");
            if (StringUtil.isBlank(obj)) return;
            JSONObject data = new JSONObject(obj);
            // Only an edit keeps the uuid, so submitHomework updates the same homework.
            if (editing) homeworkData.put("uuid", data.optString("uuid"));
            for (String key : new String[]{"stc_uuid", "lcname", "lename", "scname", "sename", "clsno", "clsname", "hwk_type"}) {
                homeworkData.put(key, data.optString(key));
            }
            classText.setText(String.format("%s-%s", data.optString("lcname"), data.optString("clsname")));
            // The type label is looked up by hwk_type in WeldaLorCards.hwkSubmitNames.
            typeText.setText(WeldaLorCards.hwkSubmitNames.get(data.optString("hwk_type")));
            // A copy keeps the default assign date and time and has no deadline, so the deadline
            // must be picked again before saving.
            if (editing) {
                onDateSelected(data.optString("assign_date"), "assign_date");
                onDateSelected(data.optString("assign_time"), "assign_time");
                onDateSelected(data.optString("deadline_date"), "deadline_date");
                onDateSelected(data.optString("deadline_time"), "deadline_time");
            }
            nameEdit.setText(data.optString("hwk_name"));
            contentEdit.setText(data.optString("hwk_cnt"));
            JSONArray resList = data.optJSONArray("res_list");
            // res_list is accepted either as a JSON array or as a string holding one.
            if (resList == null && !StringUtil.isBlank(data.optString("res_list"))) {
                resList = new JSONArray(data.optString("res_list"));
            }
            for (int i = 0; resList != null && i < resList.length(); i++) {
                // Existing attachments join resourceList; those whose path already starts with
                // "/central/webapi/" are not uploaded again.
                addResourceView(resList.optJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        classLayout = findViewById(R.id.linear_class);
        classText = findViewById(R.id.tv_class);
        typeLayout = findViewById(R.id.linear_type);
        typeText = findViewById(R.id.tv_type);
        assignDateLayout = findViewById(R.id.linear_date);
        assignDateText = findViewById(R.id.tv_date);
        assignTimeLayout = findViewById(R.id.linear_stime);
        assignTimeText = findViewById(R.id.tv_stime);
        deadlineDateLayout = findViewById(R.id.linear_deadline_date);
        deadlineDateText = findViewById(R.id.tv_deadline_date);
        deadlineTimeLayout = findViewById(R.id.linear_etime);
        deadlineTimeText = findViewById(R.id.tv_etime);
        nameEdit = findViewById(R.id.edit_name);
        titleCountText = findViewById(R.id.tv_title_cnt);
        contentEdit = findViewById(R.id.edit_content);
        addFileCard = findViewById(R.id.card_add_file);
        fileLayout = findViewById(R.id.linear_file);
    }

    private void setListeners() {
        View.OnClickListener btnListener = new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The class and type dialogs offer the arrays built from getStc and from hwkTypes.
                if (id == R.id.linear_class) showChoiceDialog("選擇科目＆班級", "class", classNames);
                else if (id == R.id.linear_type) showChoiceDialog("選擇繳交方式", "type", typeNames);
                else if (id == R.id.linear_date)
                    dateTimePicker.showDatePicker(CommHwkAddActivity.this, DateTools.currentTimestamp(8), null, homeworkData.optString("assign_date"), "assign_date");
                else if (id == R.id.linear_stime)
                    dateTimePicker.showTimePicker(CommHwkAddActivity.this, "", homeworkData.optString("assign_time"), "assign_time");
                else if (id == R.id.linear_deadline_date)
                    dateTimePicker.showDatePicker(CommHwkAddActivity.this, homeworkData.optString("assign_date"), null, homeworkData.optString("deadline_date"), "deadline_date");
                else if (id == R.id.linear_etime)
                    dateTimePicker.showTimePicker(CommHwkAddActivity.this, "", "1700", "deadline_time");
                else if (id == R.id.card_add_file) showAttachmentDialog();
            }
        };
        classLayout.setOnClickListener(btnListener);
        typeLayout.setOnClickListener(btnListener);
        assignDateLayout.setOnClickListener(btnListener);
        assignTimeLayout.setOnClickListener(btnListener);
        deadlineDateLayout.setOnClickListener(btnListener);
        deadlineTimeLayout.setOnClickListener(btnListener);
        addFileCard.setOnClickListener(btnListener);
        // Binds a counter with a limit of 300 to the content field, shown in titleCountText.
        WeldaLorCards.bindCharCounter(titleCountText, contentEdit, "作業內容", 300);
    }

    private void setupTopBar() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fg = fm.findFragmentById(R.id.modeltopLayout);
            ToolbarFragment toolbarFragment = new ToolbarFragment(this);
            // Adds the toolbar when the container is empty and replaces it otherwise, so a second
            // call does not stack two toolbars.
            if (fg == null) {
                ft.add(R.id.modeltopLayout, toolbarFragment);
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, toolbarFragment);
                ft.commitAllowingStateLoss();
            }
            // The right-hand text is the button that triggers onSubmit, and the title follows the
            // edit or copy mode.
            toolbarFragment.setLeftIcon(R.drawable.icon_chevron_left)
                    .setRightText("派發")
                    .setTitle(activityTitle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    private void showChoiceDialog(String title, String key, String[] options) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        // -1 means no option is preselected.
        dialog.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                try {
                    switch (key) {
                        case "type" -> {
                            typeText.setText(options[i]);
                            // Choice i takes hwk_type from the same index of hwkTypes that built
                            // typeNames.
                            homeworkData.put("hwk_type", WeldaLorCards.hwkTypes.get(i).optString("hwk_type"));
                        }
                        case "class" -> {
                            // Choice i is entry i of classList; its uuid is stored as stc_uuid and
                            // the other class fields are copied as they are.
                            JSONObject object = classList.get(i);
                            classText.setText(options[i]);
                            homeworkData.put("stc_uuid", object.optString("uuid"));
                            for (String field : new String[]{"lcname", "lename", "scname", "sename", "clsno", "clsname"}) {
                                homeworkData.put(field, object.optString(field));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    private void fetchClasses() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getStc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog.show();
        // The answer arrives in onSuccess as "getStc".
        new ClassBookApi(this).selectClassStc("getStc", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    private void submitHomework() {
        try {
            JSONObject postData = new JSONObject();
            // Edit and new homework differ in method name, uuid and API call; all other fields are
            // the same.
            postData.put("method", editing ? "updateHwk" : "insertHwk");
            if (editing) postData.put("uuid", homeworkData.optString("uuid"));
            // Every save sends status "01".
            postData.put("status", "01");
            for (String key : new String[]{"stc_uuid", "lcname", "lename", "scname", "sename", "clsno", "clsname",
                    "hwk_type", "assign_date", "assign_time", "deadline_date", "deadline_time"}) {
                postData.put(key, homeworkData.optString(key));
            }
            postData.put("hwk_name", nameEdit.getText().toString());
            postData.put("hwk_cnt", contentEdit.getText().toString());
            JSONArray resList = new JSONArray();
            // Attachments go in list order, with uploaded files already holding their server
            // paths.
            for (JSONObject object : resourceList) resList.put(object);
            postData.put("res_list", resList);
            progressDialog.show();
            if (editing) {
                new ClassBookApi(this).updateClassHomework("setHwk", session.getTargetUrlBase(), postData, session.getAccessToken());
            } else {
                new ClassBookApi(this).insertClassHomework("setHwk", session.getTargetUrlBase(), postData, session.getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAttachmentDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("請選擇附件");
        String[] options = new String[]{"相機", "圖片庫", "上傳附件", "一般連結", "Youtube 連結"};
        dialog.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                switch (i) {
                    // The photo's result comes back to onActivityResult under 9981.
                    case 0 -> cameraFile = cameraHelper.captureImage();
                    // Both the image and the document options come back under 9973.
                    case 1 -> filePicker.pickFile("image/*");
                    case 2 -> filePicker.pickFile("application/*");
                    // A web link is stored as type "01" and a YouTube link as "03"; both take the
                    // typed link as content.
                    case 3 -> showAddResourceDialog("01", null);
                    case 4 -> showAddResourceDialog("03", null);
                }
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    private void uploadFile(String path, int position) {
        try {
            if (session.isNetworkAvailable(this)) {
                JSONObject postData = new JSONObject();
                postData.put("file", path);
                // The API name carries the resource index, which onSuccess parses to update that
                // resource.
                new UploadService(this).uploadWeldaLorFile("uploadData_" + position, session.getTargetUrlBase(), postData, session.getAccessToken(), path);
            } else Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showAddResourceDialog(String type, String fileUrl) {
        View dialogView = inflater.inflate(R.layout.item_lsn_add_res, null);
        EditText resourceTitle = dialogView.findViewById(R.id.edit_title);
        EditText resourceEdit = dialogView.findViewById(R.id.edit_link);
        AlleTextView linkText = dialogView.findViewById(R.id.tv_link);
        // File attachments hide the link fields, since their content is the file path passed in.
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
                            JSONObject data = new JSONObject();
                            data.put("title", resourceTitle.getText().toString());
                            data.put("sou_type", type);
                            data.put("sou_cnt", type.equals("02") ? fileUrl : resourceEdit.getText().toString());
                            // The resource is added even with an empty title or link.
                            addResourceView(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    private void validateAndSave() {
        // Date and time are joined and compared as strings; an assign time equal to the deadline
        // passes, and only a later one is rejected.
        String assign = homeworkData.optString("assign_date") + homeworkData.optString("assign_time");
        String deadline = homeworkData.optString("deadline_date") + homeworkData.optString("deadline_time");
        // The checks run in order, and only the first failing one is shown.
        if (StringUtil.isBlank(classText.getText().toString())) {
            showMessageDialog(getString(R.string.notice), "請選擇科目＆班級");
        } else if (StringUtil.isBlank(typeText.getText().toString())) {
            showMessageDialog(getString(R.string.notice), "請選擇繳交方式");
        } else if (StringUtil.isBlank(homeworkData.optString("deadline_date")) || StringUtil.isBlank(homeworkData.optString("deadline_time"))) {
            showMessageDialog(getString(R.string.notice), "請選擇截止時間");
        } else if (assign.compareTo(deadline) > 0) {
            showMessageDialog(getString(R.string.notice), "截止時間不可早於派發時間");
        } else if (StringUtil.isBlank(nameEdit.getText().toString())) {
            showMessageDialog(getString(R.string.notice), "請輸入作業名稱");
        } else if (StringUtil.isBlank(contentEdit.getText().toString())) {
            showMessageDialog(getString(R.string.notice), "請輸入作業內容");
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("是否" + activityTitle + "?")
                    .setCancelable(true)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The counters restart so the answers of an earlier attempt do not
                            // count.
                            uploadTotal = 0;
                            uploadedCount = 0;
                            for (int i = 0; i < resourceList.size(); i++) {
                                JSONObject object = resourceList.get(i);
                                String souCnt = object.optString("sou_cnt");
                                // Only file attachments that still hold a local path are uploaded;
                                // index i goes with the upload so its answer lands on the right
                                // entry.
                                if (object.optString("sou_type").equals("02") && !souCnt.startsWith("/central/webapi/")) {
                                    uploadFile(souCnt, i);
                                    uploadTotal++;
                                }
                            }
                            // With nothing to upload the homework is sent at once; otherwise
                            // onSuccess sends it after the last upload.
                            if (uploadTotal == 0) submitHomework();
                            else progressDialog.show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    private void addResourceView(JSONObject resource) {
        // Null entries are skipped, e.g. a res_list item that is not an object.
        if (resource == null) return;
        resourceList.add(resource);
        View resView = inflater.inflate(R.layout.item_lsn_res, null);
        CardView mCard = resView.findViewById(R.id.cardview);
        AlleTextView title = resView.findViewById(R.id.tv_title);
        ImageView imgDel = resView.findViewById(R.id.img_del);
        title.setText(resource.optString("title"));
        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this resource object from the list and its row from the layout.
                resourceList.remove(resource);
                fileLayout.removeView(resView);
            }
        });
        mCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the content as a URI: a local path, an uploaded server path or a typed
                // link.
                FilePicker.openUri(CommHwkAddActivity.this, Uri.parse(resource.optString("sou_cnt")));
            }
        });
        fileLayout.addView(resView);
    }
}
