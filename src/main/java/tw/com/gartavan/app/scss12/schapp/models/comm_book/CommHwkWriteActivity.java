/*
 * Shows one homework assignment from the JSON passed in the "obj" intent extra, loads its hand-in
 * records from the server, and lets the user attach pictures or files and submit an answer.
 * initData reads the extra, binds the header and then calls loadHwkProc; every server reply comes
 * back through onSuccess, keyed by apiName, and bindProcList turns it into one card per record
 * using createHwkView and createFileView. resList and currentFileLayout are shared state: after
 * rendering, they track only the files of the most recently built card, and the picker results are
 * added there. On submit, local files are uploaded one by one with index-tagged API names, and
 * submitHwk runs once the counted uploads have all returned.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import app.callback.ApiCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.util.DateTools;
import app.api.ClassBookApi;
import app.api.UploadService;
import app.data.AccountRepository;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Acts as the callback for ClassBookApi, UploadService and FileDownloader, so API replies,
 * failures and finished downloads are all routed back into this activity.
 */
public class CommHwkWriteActivity extends AppCompatActivity implements ApiCallback, DownloadCallback {
    private SchoolApp appSession;
    private AccountData accountData;
    /**
     * Keeps the text after the last dot of the class name, so "a.b.CommHwkWriteActivity" becomes
     * "CommHwkWriteActivity"; it is used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private ProgressDialog progressDialog;

    private LayoutInflater inflater;

    private ImageTools imagePicker;
    private FilePicker fileUtil;
    /**
     * Set when the camera option is chosen in showChooserDialog, and read back in onActivityResult
     * after the capture returns.
     */
    private File cameraFile = null;

    /**
     * pendingUploads counts the uploads started by one submit click, and completedUploads counts
     * the replies that carried a file entry; submitHwk fires when the two are equal.
     */
    private int pendingUploads = 0;
    private int completedUploads = 0;

    /**
     * Starts as an empty object, so if the "obj" extra is missing, bindHwkInfo and createHwkView
     * read empty strings and zeros from it.
     */
    private JSONObject hwkObj = new JSONObject();

    private ImageView backButton;
    private AlleTextView studentView;
    private AlleTextView teacherView;
    private AlleTextView assignDateView;
    private AlleTextView deadlineView;
    private AlleTextView hwkNameView;
    private AlleTextView hwkCountView;
    private LinearLayout fileContainer;
    private LinearLayout recordContainer;

    /**
     * Attachment objects for the card being edited; createFileView appends to it, the delete icon
     * removes from it, and submitHwk sends it as "res_list". Upload replies index into it by
     * position, so its order must not change while uploads are in flight.
     */
    private List<JSONObject> resList = new ArrayList<>();
    /**
     * The file list of the last card built by createHwkView; new attachments and deletions always
     * act on this layout.
     */
    private LinearLayout currentFileLayout;

    /**
     * Both are filled by the finish button's click handler just before uploading or submitting;
     * procUuid stays null for a new record that has no uuid yet.
     */
    private String procUuid;
    private String hwkCnt;

    /**
     * Asks for the hand-in records of this assignment, and the reply is handled under
     * "getSingleStdHwkProc" in onSuccess.
     */
    private void loadHwkProc() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "getSingleStdHwkProc");
            obj.put("hwk_uuid", getIntent().getStringExtra("hwk_uuid"));
            // The student key depends on the user type: "par" sends std_idno and "sch" sends
            // std_uuid, both taken from the intent. For any other type, neither key is added.
            switch (WeldaLorCards.getUserType(this)) {
                case "par":
                    obj.put("std_idno", getIntent().getStringExtra("std_idno"));
                    break;
                case "sch":
                    obj.put("std_uuid", getIntent().getStringExtra("std_uuid"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A JSON error while building the request is only printed, so the call still goes out with
        // whatever keys were already set.
        new ClassBookApi(this)
                .selectClassHomeworkProc("getSingleStdHwkProc", appSession.getTargetUrlBase(), obj, appSession.getAccessToken());
    }

    /**
     * Builds the submit request from hwkCnt, procUuid and the current resList; by the time it
     * runs, every uploaded entry's sou_cnt has been rewritten to its server path. The reply is
     * handled under "newHwkProc".
     */
    private void submitHwk() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("hwk_uuid", getIntent().getStringExtra("hwk_uuid"));
            obj.put("hwk_cnt", hwkCnt);
            obj.put("uuid", procUuid);
            JSONArray resListArr = new JSONArray();
            for (JSONObject res : resList) {
                resListArr.put(res);
            }
            obj.put("res_list", resListArr);
            // Only "par" users send std_idno, which is looked up from the stored user sequence
            // parsed as an int.
            if (WeldaLorCards.getUserType(this).equals("par")) {
                obj.put("std_idno", WeldaLorCards.getStudentIdno(this, Integer.parseInt(WeldaLorCards.getUserSeq(this))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ClassBookApi(this)
                .insertClassHomeworkProc("newHwkProc", appSession.getTargetUrlBase(), obj, appSession.getAccessToken());
    }

    /**
     * idx is the entry's position in resList; it travels in the API name so onSuccess can tell
     * which entry a reply belongs to.
     */
    private void uploadFile(String path, int idx) {
        try {
            if (appSession.isNetworkAvailable(this)) {
                JSONObject obj = new JSONObject();
                obj.put("file", path);
                // For idx 2 the API name is "uploadData_2", which onSuccess splits on "_" to get
                // "uploadData" and 2 back.
                new UploadService(this)
                        .uploadWeldaLorFile("uploadData_" + idx, appSession.getTargetUrlBase(), obj, appSession.getAccessToken(), path);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the extra is missing or is not valid JSON, hwkObj stays the empty object from its
     * initializer.
     */
    private void readHwkObj() {
        if (getIntent().hasExtra("obj")) {
            try {
                hwkObj = new JSONObject(getIntent().getStringExtra("obj"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: the session and pickers must exist before any dialog or upload, the views
     * must be bound before listeners and header text are set, and hwkObj must be read before
     * bindHwkInfo and loadHwkProc use it.
     */
    private void initData() {
        appSession = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);

        inflater = LayoutInflater.from(this);

        fileUtil = new FilePicker(this);
        imagePicker      = new ImageTools(this);
        readHwkObj();

        // The header bind also builds file views, which append to resList; createHwkView later
        // replaces that list when the records arrive.
        bindViews();
        setupListeners();
        bindHwkInfo();
        loadHwkProc();
    }


    /**
     * Each option label is matched by its exact text: the gallery and attachment labels open the
     * file chooser with an image or application MIME filter, and the camera label starts a capture
     * whose target file is kept in cameraFile.
     */
    private void showChooserDialog(String[] options) {
        new AlertDialog.Builder(this)
                .setTitle("請選擇附件")
                .setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An option whose text matches none of the cases does nothing after the
                        // dialog closes.
                        switch (options[which]) {
                            case "圖片庫":
                                fileUtil.openChooser("image/*");
                                break;
                            case "相機":
                                cameraFile = imagePicker.captureImage();
                                break;
                            case "上傳附件":
                                fileUtil.openChooser("application/*");
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * sou_cnt is a local file path at this point; it is what the finish handler later spots as not
     * yet uploaded.
     */
    private void addFileItem(String sou_cnt) {
        View addView = inflater.inflate(R.layout.item_lsn_add_res, null);

        EditText editTitle = addView.findViewById(R.id.edit_title);
        EditText editLink = addView.findViewById(R.id.edit_link);
        AlleTextView tvLink = addView.findViewById(R.id.tv_link);

        // Only the title field is shown, because attachments added here are always files and never
        // links.
        tvLink.setVisibility(View.GONE);
        editLink.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setView(addView)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String title = editTitle.getText().toString();
                            JSONObject obj = new JSONObject();
                            obj.put("title", title);
                            obj.put("sou_type", "02");
                            // Type "02" marks a file resource, which createFileView shows as an
                            // image loaded through Glide.
                            obj.put("sou_cnt", sou_cnt);

                            // The view is editable, so it gets a delete icon, and createFileView
                            // appends obj to resList.
                            currentFileLayout.addView(createFileView(CommHwkWriteActivity.this, obj, true, false));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    /**
     * Fills the header from hwkObj and lists the assignment's own attachments with download
     * enabled and no delete icon.
     */
    private void bindHwkInfo() {
        String assign_date = hwkObj.optString("assign_date");
        String assign_time = hwkObj.optString("assign_time");
        String clsname = hwkObj.optString("clsname");
        String clsno = hwkObj.optString("clsno");
        String tea_name = hwkObj.optString("tea_name");
        String deadline_date = hwkObj.optString("deadline_date");
        String deadline_time = hwkObj.optString("deadline_time");
        String hwk_cnt = hwkObj.optString("hwk_cnt");
        String hwk_name = hwkObj.optString("hwk_name");
        String hwk_type = hwkObj.optString("hwk_type");
        String lcname = hwkObj.optString("lcname");
        int proc_count = hwkObj.optInt("proc_count");
        int remain_days = hwkObj.optInt("remain_days");
        String scname = hwkObj.optString("scname");
        String status = hwkObj.optString("status");
        String stc_uuid = hwkObj.optString("stc_uuid");
        int std_count = hwkObj.optInt("std_count");
        String uuid = hwkObj.optString("uuid");
        boolean overdue = hwkObj.optBoolean("overdue");
        JSONArray res_list;
        if (hwkObj.has("res_list")) {
            res_list = hwkObj.optJSONArray("res_list");
        } else {
            res_list = new JSONArray();
        }
        studentView.setText(lcname);
        teacherView.setText(tea_name);
        // The date and time strings are joined before formatting, so both parts must be present
        // for DateTools to get the full value.
        assignDateView.setText(String.format("派發日 %s", DateTools.formatPattern(assign_date + assign_time, true, "MM/dd HH:mm")));
        deadlineView.setText(String.format("繳交日 %s", DateTools.formatPattern(deadline_date + deadline_time, true, "MM/dd HH:mm")));
        hwkNameView.setText(hwk_name);
        hwkCountView.setText(hwk_cnt);
        // optJSONArray returns null when "res_list" exists but is not an array, and requireNonNull
        // then throws instead of skipping the loop.
        for (int i = 0; i < Objects.requireNonNull(res_list).length(); i++) {
            fileContainer.addView(createFileView(this, res_list.optJSONObject(i), false, true));
        }
    }

    /**
     * Rebuilds the record list from scratch, so calling it again does not leave duplicate cards
     * behind.
     */
    private void bindProcList(JSONArray proc_list) {
        recordContainer.removeAllViews();

        for (int i = 0; i < proc_list.length(); i++) {
            recordContainer.addView(createHwkView(this, hwkObj, proc_list.optJSONObject(i)));
        }

        // A blank card is added when there are no records or when the last record has status "01",
        // the status createHwkView labels as needing correction. For example, two records with the
        // last one at "01" give three cards, and the third is empty, which makes it editable for
        // non-"sch" users.
        if (proc_list.length() == 0 || proc_list.optJSONObject(proc_list.length() - 1).optString("status").equals("01")) {
            recordContainer.addView(createHwkView(this, hwkObj, new JSONObject()));
        }
    }

    private void bindViews() {
        backButton = findViewById(R.id.img_left);
        studentView = findViewById(R.id.tv_stc);
        teacherView = findViewById(R.id.tv_tea);
        assignDateView = findViewById(R.id.tv_assign);
        deadlineView = findViewById(R.id.tv_deadline);
        hwkNameView = findViewById(R.id.tv_name);
        hwkCountView = findViewById(R.id.tv_cnt);
        fileContainer = findViewById(R.id.linear_file);
        recordContainer = findViewById(R.id.linear_record);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Uses setCancelable(false), so the dialog can only be closed with the confirm button.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Download callbacks may arrive off the main thread, so the toast and the save step are posted
     * to the UI thread.
     */
    @Override
    public void onDownloadComplete(JSONObject result, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommHwkWriteActivity.this,
                        "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);
                // On Android Q and later the path is treated as a content Uri; on older versions
                // it is turned into a File first, and an IOException there is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.saveFromUri(CommHwkWriteActivity.this, uri);
                } else {
                    try {
                        File file_zoomed = FilePicker.toFile(path);
                        FilePicker.saveFromFile(CommHwkWriteActivity.this, file_zoomed);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Failures of any API only dismiss the progress dialog; no message is shown and no state is
     * reset.
     */
    @Override
    public void onFailure(JSONObject exception, String apiName) {
        try {
            progressDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestCode selects the source: the file or gallery branch checks only that data is not
     * null, while the camera branch also requires RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // file or gallery pick
            case 9973:
                if (data != null) {
                    Uri uri = data.getData();
                    String picPath = FilePicker.getPathFromUri(this, uri);
                    // The resolved path has to exist on disk, because it is later passed to the
                    // upload as a local file.
                    if (new File(picPath).exists()) {
                        addFileItem(picPath);
                    } else {
                        showAlert(getString(R.string.error), "找不到檔案");
                    }
                }
                break;
            // camera capture
            case 9981:
                // cameraFile is checked because captureImage may have returned null, and the field
                // may also be empty if the activity was recreated during capture.
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        imagePicker.fixOrientation(cameraFile);
                        addFileItem(cameraFile.getAbsolutePath());
                    } else {
                        showAlert(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
        }
    }

    /**
     * Registers with the app session before initData, so the activity is known to SchoolApp before
     * any request starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_write);

        SchoolApp.getInstance().registerActivity(this);

        initData();
    }

    /**
     * Single entry point for every API reply; apiName tells which request this response answers.
     */
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + ", para = " + response + ", extra = " + extra);
        progressDialog.dismiss();
        // The fixed names go first; any other name is treated as "<kind>_<index>" in the default
        // branch.
        switch (apiName) {
            case "getSingleStdHwkProc":
                if (response.length() > 0) {
                    JSONObject obj = response.optJSONObject(0);
                    JSONArray proc_list;
                    if (obj.has("proc_list")) {
                        proc_list = obj.optJSONArray("proc_list");
                    } else {
                        proc_list = new JSONArray();
                    }

                    bindProcList(proc_list);
                }
                break;
            case "newHwkProc":
                // Submission counts as successful when the first element's "value" is above zero,
                // and the screen is then closed through the back button's handler.
                boolean result = response.optJSONObject(0).optInt("value") > 0;
                if (result) {
                    backButton.callOnClick();
                } else {
                    showAlert(getString(R.string.notice), "繳交失敗");
                }
                break;
            default:
                String[] tokens = apiName.split("_");
                // Assumes a second token exists; an apiName without "_" would throw here.
                int idx = Integer.parseInt(tokens[1]);
                switch (tokens[0]) {
                    case "uploadData":
                        JSONObject obj = response.optJSONObject(0);
                        JSONArray fileList;
                        if (obj.has("file_list")) {
                            fileList = obj.optJSONArray("file_list");
                        } else {
                            fileList = new JSONArray();
                        }
                        if (fileList.length() > 0) {
                            String path = fileList.optJSONObject(0).optString("filefullpath");
                            // Keeps the path from "/central" onward, so "x/central/webapi/f.jpg"
                            // becomes "/central/webapi/f.jpg", the server-relative form that the
                            // finish handler treats as already uploaded.
                            int posIdx = path.indexOf("/central");
                            String sou_cnt = path.substring(posIdx);

                            // Writes the server path into the same JSONObject held in resList, so
                            // submitHwk sends the uploaded location instead of the local path.
                            resList.get(idx).put("sou_cnt", sou_cnt);
                            completedUploads++;
                        }
                        // Only replies that included a file entry were counted, so the submit
                        // waits until each started upload has returned one.
                        if (completedUploads == pendingUploads) {
                            submitHwk();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Builds one hand-in record card. An empty obj stands for a new, not yet submitted record. As
     * a side effect, it replaces resList and currentFileLayout with this card's own files.
     */
    @SuppressLint("InflateParams")
    public View createHwkView(Context context, JSONObject hwk_obj, JSONObject obj) {
        AppLog.log(tag, "hwk_obj = " + hwk_obj + ", obj = " + obj);
        View view = LayoutInflater.from(context).inflate(R.layout.item_hwk3, null);

        CardView cvUploadFile = (CardView) view.findViewById(R.id.cv_upload_file);
        CardView cvUploadPhoto = (CardView) view.findViewById(R.id.cv_upload_photo);
        AlleTextView tvTime = (AlleTextView) view.findViewById(R.id.tv_time);
        EditText etAnswer = (EditText) view.findViewById(R.id.et_answer);
        AlleTextView tvContent = (AlleTextView) view.findViewById(R.id.tv_content);
        LinearLayout llFile = (LinearLayout) view.findViewById(R.id.ll_file);
        AlleTextView tvFinish = (AlleTextView) view.findViewById(R.id.tv_finish);
        AlleTextView tvFinished = (AlleTextView) view.findViewById(R.id.tv_finished);
        LinearLayout llTea = (LinearLayout) view.findViewById(R.id.ll_tea);
        AlleTextView tvStatus = (AlleTextView) view.findViewById(R.id.tv_status);
        EditText etMemo = (EditText) view.findViewById(R.id.et_memo);
        AlleTextView tvMemo = (AlleTextView) view.findViewById(R.id.tv_memo);
        CheckBox cbRevise = (CheckBox) view.findViewById(R.id.cb_revise);
        LinearLayout llGifTea = (LinearLayout) view.findViewById(R.id.ll_gif_tea);
        AlleTextView tvTitleAns = (AlleTextView) view.findViewById(R.id.tv_title_answer);
        AlleTextView tvTitleMemo = (AlleTextView) view.findViewById(R.id.tv_title_memo);

        // Everything starts hidden, and each part is shown below only when the homework type,
        // editability or mark state calls for it.
        cvUploadFile.setVisibility(View.GONE);
        cvUploadPhoto.setVisibility(View.GONE);
        tvTime.setVisibility(View.GONE);
        etAnswer.setVisibility(View.GONE);
        tvContent.setVisibility(View.GONE);
        tvFinish.setVisibility(View.GONE);
        tvFinished.setVisibility(View.GONE);
        llTea.setVisibility(View.GONE);
        etMemo.setVisibility(View.GONE);
        tvMemo.setVisibility(View.GONE);
        cbRevise.setVisibility(View.GONE);
        llGifTea.setVisibility(View.GONE);

        // Both text boxes get a counter tied to a 300-character limit shown in their titles.
        WeldaLorCards.bindCharCounter(tvTitleAns, etAnswer, "我的答案", 300);
        WeldaLorCards.bindCharCounter(tvTitleMemo, etMemo, "老師評語", 300);

        String hwk_type = hwk_obj.optString("hwk_type");
        String deadline_date = hwk_obj.optString("deadline_date");
        String deadline_time = hwk_obj.optString("deadline_time");
        String clsname = obj.optString("clsname");
        String delay = obj.optString("delay");
        String grade = obj.optString("grade");
        String handin_time = obj.optString("handin_time");
        String hwk_cnt = obj.optString("hwk_cnt");
        String hwk_uuid = obj.optString("hwk_uuid");
        String mark_memo = obj.optString("mark_memo");
        String mark_time = obj.optString("mark_time");
        String no = obj.optString("no");

        JSONArray res_list;
        if (obj.has("res_list")) {
            res_list = obj.optJSONArray("res_list");
        } else {
            res_list = new JSONArray();
        }
        String status = obj.optString("status");
        String stc_uuid = obj.optString("stc_uuid");
        String std_uuid = obj.optString("std_uuid");
        String stdname = obj.optString("stdname");
        String uuid = obj.optString("uuid");

        // Because && binds tighter than ||, a card is editable when it is new, or when it is
        // unmarked and the joined deadline digits are greater than the current timestamp; on top
        // of that, the user type must not be "sch". For a new card the deadline is never parsed
        // because of short-circuiting.
        boolean isEditable = (obj.length() == 0 || StringUtil.isBlank(mark_time) && Long.parseLong(deadline_date+deadline_time) > Long.parseLong(DateTools.currentTimestamp(12))) && !WeldaLorCards.getUserType(this).equals("sch");

        // The key is the type plus "_edit" when editable, so type "02" on an editable card gives
        // "02_edit" and shows the file upload card. Non-editable "01", "02" and "05" match no case
        // and add nothing here.
        switch (hwk_type + (isEditable ? "_edit" : "")) {
            case "01_edit":
                cvUploadPhoto.setVisibility(View.VISIBLE);
                tvFinish.setVisibility(View.VISIBLE);
                tvFinish.setText("送出");
                break;
            case "02_edit":
                cvUploadFile.setVisibility(View.VISIBLE);
                tvFinish.setVisibility(View.VISIBLE);
                tvFinish.setText("送出");
                break;
            case "03":
                if (!StringUtil.isBlank(handin_time)) {
                    tvFinished.setVisibility(View.VISIBLE);
                }
                break;
            case "04":
                if (!StringUtil.isBlank(hwk_cnt)) {
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(hwk_cnt);
                }
                break;
            case "04_edit":
                etAnswer.setVisibility(View.VISIBLE);
                etAnswer.setText(hwk_cnt);
                tvFinish.setVisibility(View.VISIBLE);
                tvFinish.setText("送出");
                break;
            case "03_edit":
            case "05_edit":
                tvFinish.setVisibility(View.VISIBLE);
                tvFinish.setText("我已完成");
                break;
        }

        // The list is replaced on every card, so after bindProcList only the last card's files
        // remain in resList.
        resList = new ArrayList<>();
        for (int i = 0; i < res_list.length(); i++) {
            llFile.addView(createFileView(context, res_list.optJSONObject(i), isEditable, false));
        }

        // New picks from showChooserDialog and addFileItem land in the last card built, which is
        // the open card added by bindProcList when one is needed.
        this.currentFileLayout = llFile;

        // A non-blank mark_time means the record has been reviewed, so the reviewer section is
        // shown with its memo and a status label.
        if (!StringUtil.isBlank(mark_time)) {
            llTea.setVisibility(View.VISIBLE);

            if (!StringUtil.isBlank(mark_memo)) {
                tvMemo.setVisibility(View.VISIBLE);
                tvMemo.setText(mark_memo);
            }

            switch (status) {
                case "00":
                    tvStatus.setText("已繳交未批改");
                    tvStatus.setTextColor(Color.parseColor("#2fa041"));
                    tvStatus.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
                case "01":
                    tvStatus.setText("需訂正");
                    break;
                case "02":
                    tvStatus.setText("已訂正未批改");
                    tvStatus.setTextColor(Color.parseColor("#2fa041"));
                    tvStatus.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
                case "03":
                    tvStatus.setText("訂正完成");
                    tvStatus.setTextColor(Color.parseColor("#2fa041"));
                    tvStatus.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
                case "04":
                    tvStatus.setText("已完成");
                    tvStatus.setTextColor(Color.parseColor("#2fa041"));
                    tvStatus.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
            }
        } else {
            // Unmarked but handed-in records that can no longer be edited show the waiting
            // indicator instead.
            if (!StringUtil.isBlank(handin_time) && !isEditable) {
                llGifTea.setVisibility(View.VISIBLE);
            }
        }

        // This also shows the finish button for editable types that had no case in the switch
        // above.
        if (isEditable) {
            tvFinish.setVisibility(View.VISIBLE);
        }

        // Copies into local variables so the anonymous listener can capture them.
        String hwkType = hwk_type;
        String tmpUuid = uuid;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cv_upload_file:
                        showChooserDialog(new String[]{"上傳附件"});
                        break;
                    case R.id.cv_upload_photo:
                        showChooserDialog(new String[]{"相機", "圖片庫"});
                        break;
                    case R.id.tv_finish:
                        // A blank uuid becomes null, so submitHwk sends no existing record id for
                        // a new hand-in.
                        procUuid = StringUtil.isBlank(tmpUuid)?null:tmpUuid;

                        // hwkCnt is the text content being sent: empty for types "01" and "02",
                        // the typed answer for "04", and a fixed completion text for "03" and
                        // "05".
                        switch (hwkType) {
                            case "01":
                            case "02":
                                hwkCnt = "";
                                break;
                            case "04":
                                hwkCnt = etAnswer.getText().toString();
                                break;
                            case "03":
                            case "05":
                                hwkCnt = "我已完成";
                                break;
                        }

                        // The counters are reset on each click, so an earlier attempt's counts do
                        // not carry over.
                        completedUploads = 0;
                        pendingUploads = 0;
                        // upload local files first; submit once all uploads are done
                        for (int i = 0; i < resList.size(); i++) {
                            JSONObject obj = resList.get(i);
                            String sou_cnt = obj.optString("sou_cnt");
                            // Entries that already hold a server-relative path are not uploaded
                            // again; every other entry is sent with its position in resList.
                            if (!sou_cnt.startsWith("/central/webapi/")) {
                                uploadFile(sou_cnt, i);
                                pendingUploads++;
                            }
                        }

                        // With nothing to upload, the submit happens at once; otherwise the
                        // "uploadData" replies trigger it.
                        if (pendingUploads == 0) {
                            submitHwk();
                        }
                        break;
                }
            }
        };
        cvUploadFile.setOnClickListener(onClickListener);
        cvUploadPhoto.setOnClickListener(onClickListener);
        tvFinish.setOnClickListener(onClickListener);

        return view;
    }

    /**
     * Builds one attachment row and always appends obj to resList, whether or not it is editable.
     * download decides whether tapping an image saves it or opens it full screen.
     */
    @SuppressLint("InflateParams")
    public View createFileView(Context context, JSONObject obj, boolean isEditable, boolean download) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_file, null);

        LinearLayout llLayout = (LinearLayout) view.findViewById(R.id.layout);
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
        AlleTextView tvName = (AlleTextView) view.findViewById(R.id.tv_name);
        ImageView ivDel = (ImageView) view.findViewById(R.id.iv_del);

        // Read-only rows hide the delete icon, so their entries can only leave resList when the
        // list is replaced.
        if (!isEditable) {
            ivDel.setVisibility(View.GONE);
        }

        resList.add(obj);

        String sou_type = obj.optString("sou_type");
        String tmpSouCnt = obj.optString("sou_cnt");
        // Server-relative paths get the target URL base prepended for display and download, while
        // local paths are used as they are.
        String title = obj.optString("title");

        // full path
        String sou_cnt = tmpSouCnt.startsWith("/central/webapi/")?SchoolApp.getInstance().getTargetUrlBase()+tmpSouCnt:tmpSouCnt;

        tvName.setText(title);

        // The icon depends on sou_type: "02" loads the image itself through Glide, "01" uses a
        // link icon and "03" a video icon; other types leave the image unset.
        switch (sou_type) {
            case "02":
                Glide.with(context).load(sou_cnt).into(ivPhoto);
                break;
            case "01":
                ivPhoto.setImageResource(R.drawable.icon_link);
                break;
            case "03":
                ivPhoto.setImageResource(R.drawable.icon_youtube_blue);
                break;
        }

        String url = sou_cnt;
        llLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (sou_type) {
                    case "02":
                        if (download) {
                            FileDownloader.downloadFile((Activity) context, url, title);
                        } else {
                            new FullScreenPicDialog(context, url).show();
                        }
                        break;
                    case "01":
                    case "03":
                        // Links open tmpSouCnt as stored, without the URL base prefix that file
                        // paths receive.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tmpSouCnt)));
                        break;
                }
            }
        });

        // Removes the object by identity from resList and removes the row from currentFileLayout,
        // which is assumed to be the layout that holds this row.
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resList.remove(obj);

                currentFileLayout.removeView(view);
            }
        });

        return view;
    }
}
