/*
 * Edits contact-book entries in one of two kinds of session, chosen from the launching intent and
 * the stored account. With method "replyToPar" or "replyToTea", the screen holds a single message
 * row, and that row is sent with its files through insertHmrply. Otherwise, an account whose role
 * is "sch" gets one row per entry from the "array" extra, and all of those rows are saved through
 * updateHomeBook. Every row is a JSONObject in items; the inner adapter binds and edits these
 * objects in place, and the pickers, upload handlers and save code read and rewrite the same
 * objects. Saving runs in two phases: each new local file is uploaded under a tag naming its row
 * and slot, and upload replies, routed through onSuccess to handleUploadResult, swap in the server
 * path and post a row once all of its uploads are back. The submitting flag, the per-row upload
 * counters and the doneCount/totalCount pair tie these asynchronous callbacks to the moment the
 * screen closes.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.EduPointService;
import app.api.UploadService;
import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import files.FilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * The network callbacks arrive through onSuccess and onFailure, keyed by the apiName string each
 * request was started with. Upload requests use tags built here, so the tag itself says which row
 * and which attachment slot the reply belongs to.
 */
public class HMBookEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {
    /**
     * Matches one or more digits followed by a literal dot, such as "2." in "2. read chapter". The
     * copy button uses it to find the last number in a row's text.
     */
    private final Pattern numberPattern = Pattern.compile("[0-9]+[\\.]");
    /**
     * The simple class name, taken as the text after the last dot of the full class name. It is
     * used only as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Rows shared by the adapter, the pickers, the upload handlers and the save code. Each row is
     * mutated in place: content, attfile, uploadCount, hasUploadCount and posted all live on these
     * objects.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private LayoutInflater inflater;
    private AlleTextView classText;
    private LinearLayout saveBtn;
    private RecyclerView listRecycle;
    private HMBookEditAdapter adapter;
    /**
     * The raw entries parsed from the "array" intent extra. It is set only for the "sch" role
     * outside the two reply methods, and it stays null if parsing fails.
     */
    private JSONArray itemsArray;
    /**
     * The row that the next picker result or message upload result is written into. It is set by
     * the file and photo buttons of a row.
     */
    private JSONObject currentItem;
    private SchoolApp schoolApp;
    private StudentInfo student;
    private BaseClassInfo classInfo;
    private AccountData accountData;
    private LinearLayout commentBtn;
    private AlleTextView commentText;
    private FilePicker fileChooser;
    private ImageTools imagePicker;
    /**
     * The file returned by imagePicker.captureImage(). onActivityResult reads it when the camera
     * result comes back, so it must survive until then.
     */
    private File photoFile = null;
    /**
     * totalCount is the number of updateHomeBook replies a save waits for, and doneCount counts
     * the replies received, whether successful or failed.
     */
    private int totalCount = 0, doneCount = 0;
    /**
     * Set by any failed updateHomeBook reply during a save. finishItemSaves then keeps the screen
     * open instead of closing it.
     */
    private boolean saveFailed = false;
    /**
     * Normalised to "" when the extra is absent, so the equals checks throughout never see null.
     */
    private String method;
    private String date;
    private String mimeType = "";
    /**
     * Created only in uploadMessageFiles, so on the save path of the "sch" role this field is
     * still null.
     */
    private ProgressDialog progressDialog;
    /**
     * Blocks a second save or send while one is in flight. It is cleared on validation failures,
     * on error replies and when a save ends with a failure; on success it stays true until the
     * screen finishes.
     */
    private boolean submitting = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_hm_book_edit);
        init();
    }


    /**
     * The order of these calls matters. readIntent reads the account role, so accountData must be
     * loaded first. loadItems needs method, itemsArray, the adapter and the views from bindViews,
     * so it must come last.
     */
    private void init() {
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new HMBookEditAdapter(this);
        fileChooser = new FilePicker(this);
        imagePicker = new ImageTools(this);
        readIntent();
        setToolbarTitle("電子聯絡簿");
        bindViews();
        setListeners();
        loadItems();
    }


    private void bindViews() {
        classText = findViewById(R.id.clsText);
        commentText = findViewById(R.id.commentText);
        listRecycle = findViewById(R.id.listRecycle);
        saveBtn = findViewById(R.id.savebtn);
        commentBtn = findViewById(R.id.commentbtn);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        listRecycle.setLayoutManager(layoutManager);
    }


    private void setListeners() {
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (method.equals("replyToPar")) {
                    showSendToParentDialog();
                } else if (method.equals("replyToTea")) {
                    showSendToTeacherDialog();
                }
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two guards stop a double tap from starting two saves. isRapidClick filters taps
                // that come close together, and submitting blocks any tap while an earlier save is
                // still waiting for replies.
                if (schoolApp.isRapidClick()) {
                    return;
                }
                if (submitting){
                    return;
                }
                submitting = true;
                uploadItemFiles();
            }
        });
    }


    /**
     * Builds items for the current mode and then configures the header and the button layout. In a
     * reply mode it shows one empty row. For the "sch" role it makes one row per entry, prefilled
     * from that entry's first "list" element. In any other mode it shows one empty row.
     */
    private void loadItems() {
        try {
            JSONObject item;
            // Row building tests the two reply methods before the role. The layout section below
            // tests "replyToPar", then the "sch" role, then "replyToTea", so a "sch" account
            // opened with "replyToTea" gets a single empty row but the "sch" layout.
            if (method.equals("replyToPar") || method.equals("replyToTea")) {
                item = new JSONObject();
                item.put("content", "");
                items.add(item);
            } else if (accountData.getRole().equals("sch")) {
                for (int i = 0; i < itemsArray.length(); i++) {
                    item = itemsArray.getJSONObject(i);
                    JSONArray listEx;
                    if (item.has("list")) {
                        listEx = item.getJSONArray("list");
                    } else {
                        listEx = new JSONArray();
                    }
                    // Only element 0 of "list" is used. Its content and attfile are copied onto
                    // the entry, and its id is stored as rply_id, so prepareReply later sends an
                    // update of that reply instead of a new one.
                    if (listEx.length() > 0) {
                        JSONObject listItem = listEx.getJSONObject(0);
                        item.put("content", listItem.get("content"));
                        if (listItem.has("attfile")) {
                            item.put("attfile", listItem.get("attfile"));
                        }
                        item.put("rply_id", listItem.get("id"));

                    } else {
                        // An entry with no existing reply is marked "isnew". prepareReply then
                        // builds a full create request for it, using the entry's libno and the
                        // screen's date.
                        item.put("isnew", true);
                        item.put("content", "");
                    }
                    items.add(item);
                }

            } else {
                item = new JSONObject();
                item.put("content", "");
                items.add(item);
            }
        } catch (JSONException e) {
            // Any rows added before the exception remain in items and are still shown.
            e.printStackTrace();
        }
        // The adapter is attached only after items is filled. getItemCount reads items directly,
        // so no copy is handed to the adapter.
        listRecycle.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (method.equals("replyToPar")) {
            commentBtn.setVisibility(View.VISIBLE);
            saveBtn.setVisibility(View.GONE);
            // The list is anchored above whichever bottom button this mode shows. The layout rule
            // tracks the same choice of comment button versus save button.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, commentBtn.getId());
            listRecycle.setLayoutParams(lp);
            // optInt returns 0 when the profile has no "stdid", and that 0 is looked up like any
            // other id.
            int stdid = SchoolApp.getInstance().getUserProfile().optInt("stdid");
            student = StudentStore.getInstance(this).findById(stdid);
            if (student == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setMessage("找不到學生資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HMBookEditActivity.this.finish();
                            }
                        })
                        .show();
                return;
            } else {
                // The class lookup key is the grade string followed by the class number string.
                // For example, grade "3" and class "05" give "305".
                String id = student.getGrade().concat(student.getClassNo());
                classInfo = CourseCache.getInstance(this).findByName(id);

                // With no matching class, the method returns and leaves the header text empty. The
                // screen itself stays open.
                if (classInfo == null) {
                    return;
                }
                String clsName = String.format("%s %s家長", classInfo.getClassName(), student.getName());
                classText.setText(clsName);
                commentText.setText("留言給家長");
            }
        } else if (accountData.getRole().equals("sch")) {
            commentBtn.setVisibility(View.GONE);
            saveBtn.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, saveBtn.getId());
            listRecycle.setLayoutParams(lp);
            // For the "sch" role, the class comes from the account itself. Its class id is later
            // used as "sendto" in prepareReply and as "clsno" in updateHmBook.
            classInfo = AccountRepository.getInstance(this).getClassInfo(this);
            if (classInfo == null) {
                return;
            }
            classText.setText(classInfo.getClassName());
        } else if (method.equals("replyToTea")) {
            commentBtn.setVisibility(View.VISIBLE);
            saveBtn.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, commentBtn.getId());
            listRecycle.setLayoutParams(lp);
            // getParStdid must hold a decimal integer. parseInt throws for anything else, and
            // nothing in this method catches that exception.
            int stdid = Integer.parseInt(accountData.getParStdid());
            student = StudentStore.getInstance(this).findById(stdid);
            if (student == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setMessage("家長身分找不到對應的學生資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HMBookEditActivity.this.finish();
                            }
                        })
                        .show();

                return;
            } else {
                String id = student.getGrade().concat(student.getClassNo());
                classInfo = CourseCache.getInstance(this).findByName(id);

                if (classInfo == null) {
                    return;
                }

                String clsName = String.format("%s %s", classInfo.getClassName(), classInfo.getTeacherName());
                classText.setText(clsName);
            }
        } else {
            // Reached when method is neither reply value and the role is not "sch". The dialog
            // cannot be cancelled, so its button is the only way out, and that button closes the
            // screen.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage("身份錯誤")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HMBookEditActivity.this.finish();
                        }
                    })
                    .show();
        }
    }


    /**
     * Puts a toolbar fragment into modeltopLayout. It adds the fragment the first time and
     * replaces it afterwards. commitAllowingStateLoss lets the commit go through even after the
     * activity state has been saved.
     */
    private void setToolbarTitle(String id) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            beginTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(id, 4));
            beginTransaction.commitAllowingStateLoss();
        } else {
            beginTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(id, 4));
            beginTransaction.commitAllowingStateLoss();
        }
    }


    /**
     * Asks for confirmation before leaving, because edits held in items are not kept anywhere once
     * the screen closes. Both the back key and onReset2 route through here.
     */
    @Override
    public void onCancel() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(R.string.account_newrel_not_finished_want_leave)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }


    @Override
    public void onConfirm() {

    }


    @Override
    public void onKeyInput(String key) {

    }


    @Override
    public void onReset2() {
        // Treated the same as a cancel request, so it also shows the leave-confirmation dialog.
        onCancel();
    }


    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject object) throws JSONException {
        // Successful replies are dispatched by apiName. Any name that is not one of the three
        // fixed names is taken to be an upload tag.
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "updateHomeBook":
                // This line runs when the last per-item save returns. Failed saves also increment
                // doneCount in onFailure and reach the same completion step there.
                if (++doneCount >= totalCount) {
                    finishItemSaves();
                }
                break;
            // The reply to the follow-up record request is ignored here.
            case "insert_record":

                break;
            case "insertHmrply":
                // In "replyToPar" mode, a delivered message also fires sendReplyToParent. The
                // screen then closes straight away, without waiting for that second request to
                // return.
                if (method.equals("replyToPar")) {
                    sendReplyToParent();
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(HMBookEditActivity.this, "儲存完成", Toast.LENGTH_LONG).show();
                this.finish();
                break;
            default:
                // Upload tags start with "file", "photo" or "msg", and handleUploadResult takes
                // them apart again to find the row and slot.
                handleUploadResult(para, apiName);
                break;
        }
    }


    @Override
    public void onFailure(JSONObject object, String apiName) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + object);
        try {
            if (apiName.equals("updateHomeBook")) {
                // A failed item save still counts as done, so the saves that remain can still
                // reach totalCount. Which item failed is not known, so every new item is sent
                // again on the next save.
                saveFailed = true;
                for (JSONObject item : items) {
                    item.remove("posted");
                }
                if (++doneCount >= totalCount) {
                    finishItemSaves();
                }
            }
            // "updateHomeBook" has no underscore, so split returns the whole name and the else
            // branch runs. As a result, each failed item save also shows its own error dialog.
            String prefix = apiName.split("_")[0];
            // An upload failure clears submitting so the user can save again. That row's
            // hasUploadCount never reaches its uploadCount in this save, so the row is not posted
            // by it.
            if (prefix.equals("file") || prefix.equals("photo") || apiName.startsWith("msg")) {
                submitting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String title = getString(R.string.error);
                            String message;
                            if (object.has("message")) {
                                message = object.getString("message");
                            } else {
                                message = getString(R.string.unkoown_error);
                            }
                            // Keeps only the text after the first colon. For example, "E12:size
                            // too large" becomes "size too large". A message with no colon gives
                            // indexOf -1, so substring(0) keeps the whole text.
                            message = message.substring(message.indexOf(":") + 1);
                            // 允許副檔名 無白名單
                            if (message.contains("白名單")) {
                                // When the server reports the whitelist problem, its message is
                                // swapped for the fixed list of accepted extensions, and the
                                // dialog is titled as a notice rather than an error.
                                title = getString(R.string.notice);
                                message = "只提供副檔名為pdf, xls, xlsx, xlsm, doc, docx, jpg, jpeg, png, bmp, zip, tif, tiff, json, 3gp, mp4的檔案上傳";
                            }
                            new AlertDialog.Builder(HMBookEditActivity.this)
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                submitting = false;
                String message;
                if (object.has("message")) {
                    message = object.getString("message");
                } else {
                    message = getString(R.string.unkoown_error);
                }
                message = message.substring(message.indexOf(":") + 1);
                new AlertDialog.Builder(HMBookEditActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
            // progressDialog exists only after uploadMessageFiles has run. On the save path of the
            // "sch" role this call throws, and the outer catch absorbs it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is intercepted and turned into the leave prompt.
        // Events repeated while the key is held go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 9973) {
                    // The chooser result is passed back to fileChooser, and the chosen files are
                    // then read from it. A null array means nothing was chosen, and the method
                    // returns.
                    fileChooser.handleActivityResult(requestCode, resultCode, data);
                    File[] files = fileChooser.getSelectedFiles();
                    if (files == null) {
                        return;
                    }
                    JSONObject attFile;
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        // attfile is read from currentItem again on each pass. Because each pass
                        // writes it back, several picked files pile up in the same arrays.
                        if (currentItem.has("attfile")) {
                            attFile = currentItem.getJSONObject("attfile");
                        } else {
                            attFile = new JSONObject();
                        }

                        // 檔 vs 圖
                        if (mimeType.equals("image/*")) {
                            // Picked files join "photo" or "attachment" according to mimeType,
                            // which the gallery choice and the file button set before opening the
                            // chooser.
                            JSONArray photo;
                            if (attFile.has("photo")) {
                                photo = attFile.getJSONArray("photo");
                            } else {
                                photo = new JSONArray();
                            }
                            JSONObject temp = new JSONObject();
                            temp.put("filename", f.getName());
                            temp.put("filepath", f.getAbsolutePath());
                            // "isNew" marks a local file that is not yet uploaded. Upload code
                            // skips entries without it, and showPhotos loads such entries from the
                            // device path instead of the server.
                            temp.put("isNew", true);
                            photo.put(temp);
                            attFile.put("photo", photo);
                        } else {
                            JSONArray attachment;
                            if (attFile.has("attachment")) {
                                attachment = attFile.getJSONArray("attachment");
                            } else {
                                attachment = new JSONArray();
                            }
                            JSONObject temp = new JSONObject();
                            temp.put("filename", f.getName());
                            temp.put("filepath", f.getAbsolutePath());
                            temp.put("isNew", true);
                            attachment.put(temp);
                            attFile.put("attachment", attachment);
                        }
                        currentItem.put("attfile", attFile);
                        adapter.notifyDataSetChanged();
                    }

                } else if (requestCode == 9981 && resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        // The orientation is fixed on the file itself before it is listed, so the
                        // thumbnail and the later upload both use the corrected image.
                        imagePicker.fixOrientation(photoFile);
                        JSONObject attFile;
                        if (currentItem.has("attfile")) {
                            attFile = currentItem.getJSONObject("attfile");
                        } else {
                            attFile = new JSONObject();
                        }
                        JSONArray photo;
                        if (attFile.has("photo")) {
                            photo = attFile.getJSONArray("photo");
                        } else {
                            photo = new JSONArray();
                        }
                        JSONObject temp = new JSONObject();
                        temp.put("filename", photoFile.getName());
                        temp.put("filepath", photoFile.getAbsolutePath());
                        temp.put("isNew", true);
                        photo.put(temp);
                        attFile.put("photo", photo);
                        currentItem.put("attfile", attFile);
                        adapter.notifyDataSetChanged();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Binds items to row views and reads the list directly, so any change to items needs a notify
     * call before it shows on screen.
     */
    class HMBookEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;


        public HMBookEditAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = items.get(position);
            HMBookViewHolder holder = (HMBookViewHolder) viewHolder;
            try {
                String libno = "";
                if (item.has("libno")) {
                    libno = item.getString("libno");
                }
                String hmName = "";
                if (item.has("hm_name")) {
                    hmName = item.getString("hm_name");
                }
                String content = "";
                if (item.has("content")) {
                    content = item.getString("content");
                }
                // Each of the four known libno codes picks an icon. Any other code clears the
                // icon, and an empty libno also hides the icon view below.
                switch (libno) {
                    case "01":
                        holder.icon.setImageResource(R.drawable.icon_note);
                        break;
                    case "02":
                        holder.icon.setImageResource(R.drawable.icon_exclamation_mark);
                        break;
                    case "03":
                        holder.icon.setImageResource(R.drawable.icon_tea);
                        break;
                    case "04":
                        holder.icon.setImageResource(R.drawable.icon_comment_blue);
                        break;
                    default:
                        holder.icon.setImageDrawable(null);
                        break;
                }
                holder.title.setText(hmName);
                // setText fires the holder's TextWatcher, which writes the same text back into the
                // row it is bound to. The counter is refreshed as a side effect.
                holder.contentEdit.setText(content);

                if (libno.equals("")) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                }
                if (hmName.equals("")) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                }
                JSONObject attFile;
                if (item.has("attfile")) {
                    attFile = item.getJSONObject("attfile");
                } else {
                    attFile = new JSONObject();
                }
                JSONArray attfileItems;
                if (attFile.has("attachment")) {
                    attfileItems = attFile.getJSONArray("attachment");
                } else {
                    attfileItems = new JSONArray();
                }
                JSONArray photoItems;
                if (attFile.has("photo")) {
                    photoItems = attFile.getJSONArray("photo");
                } else {
                    photoItems = new JSONArray();
                }

                // The position is passed through so the delete buttons know which row's attfile to
                // edit when tapped.
                showFiles(attfileItems, holder.fileLayout, position);
                showPhotos(photoItems, holder.picLayout, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_hm_book_edit_item, parent, false);
            return new HMBookViewHolder(view);
        }


        /**
         * The holder sets up its listeners once, when it is created. Every listener looks up its
         * row through getAdapterPosition(), so a recycled holder always edits the row it currently
         * shows.
         */
        class HMBookViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title;
            EditText contentEdit;
            LinearLayout copyBtn;
            LinearLayout takePicBtn;
            LinearLayout fileBtn;
            LinearLayout fileLayout, picLayout;
            LinearLayout actionLayout;
            AlleTextView emsText;

            HMBookViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                title = itemView.findViewById(com.youth.banner.R.id.title);
                contentEdit = itemView.findViewById(R.id.contentEdit);
                copyBtn = itemView.findViewById(R.id.copybtn);
                takePicBtn = itemView.findViewById(R.id.takePicbtn);
                fileBtn = itemView.findViewById(R.id.filebtn);
                fileLayout = itemView.findViewById(R.id.fileLayout);
                picLayout = itemView.findViewById(R.id.picLayout);
                actionLayout = itemView.findViewById(R.id.actionLayout);
                emsText = itemView.findViewById(R.id.emsText);
                // In both reply modes the action bar is shown without the copy button. For the
                // "sch" role all actions are shown, and in any other case the action bar is
                // hidden.
                if (method.equals("replyToPar") || method.equals("replyToTea")) {
                    actionLayout.setVisibility(View.VISIBLE);
                    copyBtn.setVisibility(View.GONE);
                } else if (accountData.getRole().equals("sch")) {
                    actionLayout.setVisibility(View.VISIBLE);
                } else {
                    actionLayout.setVisibility(View.GONE);
                }

                contentEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The position is negative while the holder is not bound to any row, and
                        // items must not be indexed with it then.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject tmp = items.get(getAdapterPosition());
                        try {
                            tmp.put("content", s.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The counter shows the live character count over 600. For example, a
                        // 42-character text shows "42/600".
                        emsText.setText(String.format("%d/600", s.length()));
                    }


                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Appends the next numbered line. It scans the current text for every
                // digits-plus-dot match and continues from the last one found.
                copyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String lastStr = contentEdit.getText().toString();
                        String newStr = "";
                        int number = 1;
                        try {
                            Matcher matcher = numberPattern.matcher(lastStr);
                            // The last match wins. For example, "1. read\n2. write" matches "1."
                            // and then "2.", so number becomes 3 and "\n3. " is appended. A
                            // number-like text such as "page 12." also counts, which gives 13.
                            while (matcher.find()) {
                                String s = matcher.group();
                                number = Integer.parseInt(s.replaceAll("\\.", "")) + 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Empty text starts the list at "1. " with no leading line break.
                        if (lastStr.equals("")) {
                            newStr = String.format("%d. ", number);
                        } else {
                            newStr = lastStr.concat(String.format("\n%d. ", number));
                        }
                        contentEdit.setText(newStr);
                        // Moves the cursor to the end so typing continues after the new number.
                        contentEdit.setSelection(newStr.length());
                    }
                });

                // Remembers which row the chooser result belongs to. It clears mimeType so
                // onActivityResult stores the picked files as attachments.
                fileBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        currentItem = items.get(getAdapterPosition());

                        mimeType = "";
                        fileChooser.openChooser("application/*", null, true);
                    }
                });
                takePicBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        currentItem = items.get(getAdapterPosition());

                        // The source dialog takes a single tap. Both choices store their result
                        // later in onActivityResult, against the currentItem set just above.
                        new AlertDialog.Builder(HMBookEditActivity.this)
                                .setTitle("請選擇照片來源")
                                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        switch (which) {
                                            case 0:
                                                // captureImage returns the file the camera should
                                                // write to. It is kept in photoFile for the camera
                                                // branch of onActivityResult.
                                                photoFile = imagePicker.captureImage();
                                                break;
                                            case 1:
                                                // Setting mimeType here makes the chooser result be
                                                // filed under "photo" rather than "attachment".
                                                mimeType = "image/*";
                                                fileChooser.openChooser(mimeType, null, true);
                                                break;
                                        }
                                    }
                                })
                                .setNeutralButton("取消", null)
                                .show();
                    }
                });

            }

        }
    }


    /**
     * Reads the date and the mode. Only the "sch" role outside the reply modes also needs the
     * serialized entry list.
     */
    private void readIntent() {
        date = getIntent().getStringExtra("nowDate");
        method = getIntent().getStringExtra("method");
        if (method == null) {
            method = "";
        }
        if (method.equals("replyToPar") || method.equals("replyToTea")) {

        } else if (accountData.getRole().equals("sch")) {
            // A missing or malformed "array" extra leaves itemsArray null, and loadItems then
            // iterates over that null value.
            String jsonString = getIntent().getStringExtra("array");
            try {
                itemsArray = new JSONArray(jsonString);
                AppLog.debug(tag, "array = " + itemsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Confirms before sending. student must already have been found by loadItems, because the
     * dialog title uses the student's name.
     */
    private void showSendToParentDialog() {
        @SuppressLint("InflateParams") View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(contentView);
        AlleTextView title = contentView.findViewById(com.youth.banner.R.id.title);
        AlleTextView message = contentView.findViewById(R.id.message);
        AlleTextView cancelBtn = contentView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = contentView.findViewById(R.id.confirmBtn);

        title.setText(String.format("確定發送留言給%s的家長？", student.getName()));
        message.setText("留言非即時訊息，確定發送？");

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same guards as the save button: a quick repeat tap or a send already in
                // flight is ignored.
                if (schoolApp.isRapidClick()) {
                    return;
                }
                if (submitting){
                    return;
                }
                submitting = true;
                uploadMessageFiles();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Same flow as the parent dialog, but with fixed texts. It shows no student-specific name.
     */
    private void showSendToTeacherDialog() {
        @SuppressLint("InflateParams") View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(contentView);
        AlleTextView title = contentView.findViewById(com.youth.banner.R.id.title);
        AlleTextView message = contentView.findViewById(R.id.message);
        AlleTextView cancelBtn = contentView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = contentView.findViewById(R.id.confirmBtn);

        title.setText("確定發送留言給老師？");
        message.setText("留言非即時訊息，老師批閱聯絡簿時才會看到留言，確定發送？");

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (schoolApp.isRapidClick()) {
                    return;
                }
                if (submitting){
                    return;
                }
                submitting = true;
                uploadMessageFiles();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Sends the single message row. It validates the text, uploads each new file under a "msg_"
     * tag, and sends the message at once when nothing needs uploading. Otherwise
     * handleUploadResult sends it after the last upload reply.
     */
    private void uploadMessageFiles() {
        // The counters are reset for this send only. handleUploadResult compares uploadDone
        // against uploadTotal to decide when to call sendMessage.
        uploadTotal = 0;
        uploadDone = 0;
        JSONObject item;
        try {
            item = items.get(0);
            // Server paths collected by an earlier attempt are dropped, so a retry sends only the
            // files uploaded in this attempt.
            item.remove("filelist");
            String content = item.getString("content");
            // Text longer than 500 characters is rejected before any upload starts, and submitting
            // is cleared so the user can edit and resend.
            if (!content.isEmpty() && content.length() > 500) {
                submitting = false;
                Toast.makeText(HMBookEditActivity.this, "欄位長度限制500字", Toast.LENGTH_LONG).show();
                return;
            }

            progressDialog = new ProgressDialog(HMBookEditActivity.this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
            JSONObject attFile;
            if (item.has("attfile")) {
                attFile = item.getJSONObject("attfile");
            } else {
                attFile = new JSONObject();
            }

            JSONArray attachment;
            if (attFile.has("attachment")) {
                attachment = attFile.getJSONArray("attachment");
            } else {
                attachment = new JSONArray();
            }

            JSONArray photo;
            if (attFile.has("photo")) {
                photo = attFile.getJSONArray("photo");
            } else {
                photo = new JSONArray();
            }

            for (int i = 0; i < attachment.length(); i++) {
                JSONObject object = attachment.getJSONObject(i);
                boolean isNew = false;
                if (object.has("isNew")) {
                    isNew = object.getBoolean("isNew");
                }
                if (isNew) {
                    String path = "";
                    if (object.has("filepath")) {
                        path = object.getString("filepath");
                    }

                    // The tag is "msg_file_" plus the slot index, such as "msg_file_1". The "msg"
                    // prefix alone routes the reply, and the index is not read back.
                    uploadFile(path, "msg_file_" + i);
                    uploadTotal++;
                }
            }

            for (int i = 0; i < photo.length(); i++) {
                JSONObject object = photo.getJSONObject(i);
                boolean isNew = false;
                if (object.has("isNew")) {
                    isNew = object.getBoolean("isNew");
                }
                if (isNew) {
                    String path = "";
                    if (object.has("filepath")) {
                        path = object.getString("filepath");
                    }
                    uploadFile(path, "msg_photo_" + i);
                    uploadTotal++;
                }
            }

            // Nothing to send: empty text and no new file. Besides the toast, the progress dialog
            // opened above is dismissed again.
            if (content.isEmpty() && uploadTotal == 0) {
                submitting = false;
                Toast.makeText(HMBookEditActivity.this, "請輸入留言或是選擇檔案", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }
            // With no uploads pending, no upload reply will ever trigger sendMessage, so the
            // message goes out here with an empty file list.
            if (uploadTotal == 0) {
                JSONArray fileList = new JSONArray();
                sendMessage(fileList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 存本日記事
    private void uploadItemFiles() {
        // One saveReply call is expected for every item, whether or not it has files. onSuccess
        // and onFailure count the "updateHomeBook" responses against this total before calling
        // updateHmBook (prepareReply counts a new item that it does not send again); the screen
        // closes only when every save succeeded.
        totalCount = items.size();
        doneCount = 0;
        saveFailed = false;
        JSONObject item;
        try {
            // Per row, every new file is uploaded, and the expected and received upload counts are
            // stored on the row. A row with nothing to upload is posted straight away.
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);

                JSONObject attFile;
                if (item.has("attfile")) {
                    attFile = item.getJSONObject("attfile");
                } else {
                    attFile = new JSONObject();
                }

                JSONArray attachment;
                if (attFile.has("attachment")) {
                    attachment = attFile.getJSONArray("attachment");
                } else {
                    attachment = new JSONArray();
                }

                JSONArray photo;
                if (attFile.has("photo")) {
                    photo = attFile.getJSONArray("photo");
                } else {
                    photo = new JSONArray();
                }

                int count = 0;

                for (int j = 0; j < attachment.length(); j++) {
                    JSONObject object = attachment.getJSONObject(j);
                    boolean isNew = false;
                    if (object.has("isNew")) {
                        isNew = object.getBoolean("isNew");
                    }
                    if (isNew) {
                        String path = "";
                        if (object.has("filepath")) {
                            path = object.getString("filepath");
                        }

                        // The tag carries both the row and the slot. For example, "file_2_0" is
                        // attachment 0 of row 2, and handleUploadResult splits it to write the
                        // server path back into that exact entry.
                        uploadFile(path, "file_" + i + "_" + j);
                        count++;
                    }
                }

                for (int j = 0; j < photo.length(); j++) {
                    JSONObject object = photo.getJSONObject(j);
                    boolean isNew = false;
                    if (object.has("isNew")) {
                        isNew = object.getBoolean("isNew");
                    }
                    if (isNew) {
                        String path = "";
                        if (object.has("filepath")) {
                            path = object.getString("filepath");
                        }
                        uploadFile(path, "photo_" + i + "_" + j);
                        count++;
                    }
                }
                // These two counters live on the row itself. As a result, the replies for
                // different rows can arrive in any order.
                item.put("uploadCount", count);
                item.put("hasUploadCount", 0);
                items.set(i, item);
                // A row with no new files gets no upload replies, so it must be posted here or it
                // would never be posted.
                if (count == 0) {
                    prepareReply(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counters for the message path only. The item save path keeps its counts on each row instead.
     */
    private int uploadTotal = 0, uploadDone = 0;


    /**
     * Applies one upload reply. It reads the first entry of "file_list" in para's first object and
     * records that entry's "filesavepath" for the message, or for the row slot named in the tag.
     */
    private void handleUploadResult(JSONArray para, String apiName) throws JSONException {
        // Message uploads append the server path to currentItem's "filelist". In a reply mode the
        // list has one row, and the file buttons that allow attaching set currentItem to it.
        if (apiName.startsWith("msg")) {
            JSONArray fileList;
            JSONObject item;
            if (para.length() > 0) {
                item = para.getJSONObject(0);
                // uploadDone is counted only when a file entry comes back. A reply with a null or
                // empty "file_list" leaves the count unchanged, and then sendMessage is not
                // reached.
                if (!item.isNull("file_list")) {
                    fileList = item.getJSONArray("file_list");
                    if (fileList.length() > 0) {
                        JSONObject file = fileList.getJSONObject(0);
                        String filesavePath = "";
                        if (file.has("filesavepath")) {
                            filesavePath = file.getString("filesavepath");
                        }
                        String filename = "";
                        if (file.has("filename")) {
                            filename = file.getString("filename");
                        }

                        JSONArray list;
                        if (currentItem.has("filelist")) {
                            list = currentItem.optJSONArray("filelist");
                        } else {
                            list = new JSONArray();
                        }

                        JSONObject fileItem = new JSONObject();
                        fileItem.put("filename", filename);
                        fileItem.put("filepath", filesavePath);
                        list.put(fileItem);

                        currentItem.put("filelist", list);
                        uploadDone++;
                        if (uploadDone >= uploadTotal) {
                            sendMessage(list);
                        }
                    }
                }
            }
        } else {
            // For example, "photo_1_3" splits into "photo", "1" and "3", which means row 1, photo
            // slot 3. The tag format must keep exactly three underscore-separated parts.
            String[] stArray = apiName.split("_");
            String index = stArray[1];
            String subIndex = stArray[2];
            JSONObject item = items.get(Integer.parseInt(index));
            int hasUploadCount = item.getInt("hasUploadCount");
            int uploadCount = item.getInt("uploadCount");
            if (stArray[0].equals("file")) {
                // The reply is counted even when it carries no file entry. The row can then still
                // be posted, but that slot keeps "isNew" and its local path.
                hasUploadCount++;
                JSONObject s;
                if (para.length() > 0) {
                    s = para.getJSONObject(0);
                    if (!s.isNull("file_list")) {
                        JSONArray file_list = s.getJSONArray("file_list");
                        if (file_list.length() > 0) {
                            JSONObject file = file_list.getJSONObject(0);
                            String filesavePath = "";
                            if (file.has("filesavepath")) {
                                filesavePath = file.getString("filesavepath");
                            }

                            String filename = "";
                            if (file.has("filename")) {
                                filename = file.getString("filename");
                            }

                            JSONObject attfile = item.getJSONObject("attfile");
                            JSONArray items;
                            JSONObject temp;

                            if (attfile.has("attachment")) {
                                items = attfile.getJSONArray("attachment");
                            } else {
                                items = new JSONArray();
                            }
                            // The slot index comes from upload time, so it points into the same
                            // attachment array the upload loop walked.
                            temp = items.getJSONObject(Integer.parseInt(subIndex));
                            // Removing "isNew" and storing the server path means the next save
                            // will not upload this slot again, and showPhotos will load it from
                            // the server.
                            temp.remove("isNew");
                            temp.put("filepath", filesavePath);
                        }
                    }
                }

            } else if (stArray[0].equals("photo")) {
                hasUploadCount++;
                JSONObject s;
                if (para.length() > 0) {
                    s = para.getJSONObject(0);
                    if (!s.isNull("file_list")) {
                        JSONArray file_list = s.getJSONArray("file_list");
                        if (file_list.length() > 0) {
                            JSONObject file = file_list.getJSONObject(0);
                            String filesavePath = "";
                            if (file.has("filesavepath")) {
                                filesavePath = file.getString("filesavepath");
                            }

                            String filename = "";
                            if (file.has("filename")) {
                                filename = file.getString("filename");
                            }

                            JSONObject attfile = item.getJSONObject("attfile");
                            JSONArray items;
                            JSONObject temp;

                            if (attfile.has("photo")) {
                                items = attfile.getJSONArray("photo");
                            } else {
                                items = new JSONArray();
                            }
                            temp = items.getJSONObject(Integer.parseInt(subIndex));
                            temp.remove("isNew");
                            temp.put("filepath", filesavePath);
                        }
                    }
                }

            }
            item.put("hasUploadCount", hasUploadCount);
            items.set(Integer.parseInt(index), item);
            AppLog.debug(tag, "sub = " + item);
            // The last upload of this row is back, so the row's attfile now holds server paths and
            // the row can be posted.
            if (hasUploadCount >= uploadCount) {
                prepareReply(item);
            }
        }
    }


    /**
     * Builds the updateHomeBook body for one row and sends it. A row loaded with an existing reply
     * is updated by rply_id, while a row marked "isnew" gets a full create body for the screen's
     * date and class.
     */
    private void prepareReply(JSONObject item) {
        JSONObject data = new JSONObject();
        try {
            boolean isNew = false;
            if (item.has("isnew")) {
                isNew = item.getBoolean("isnew");
            }

            // Existing rows are sent on every save. Each request names the same rply_id, so
            // repeating it targets the same reply.
            if (!isNew) {
                data.put("sendto", classInfo.getClassId());
                data.put("id", item.get("rply_id"));
                data.put("content", item.get("content"));
                if (item.has("attfile")) {
                    data.put("attfile", item.get("attfile"));
                }
            } else {
                String libno = item.getString("libno");
                data.put("date", date);
                data.put("msglib", "00");
                data.put("sendto", classInfo.getClassId());
                data.put("libno", libno);
                data.put("subno", "");
                data.put("subname", "");
                // Only libno "01" fills subno and subname. All other codes send both as empty
                // strings.
                if (libno.equals("01")) {
                    data.put("subno", "00");
                    data.put("subname", "班導師");
                }
                data.put("content", item.get("content"));
                data.put("url", "");
                if (item.has("attfile")) {
                    data.put("attfile", item.get("attfile"));
                }
                // A posted new item has no id to update by, so it is sent again only when it has
                // changed: a save repeated after a failed upload would otherwise add it twice.
                if (data.toString().equals(item.optString("posted"))) {
                    if (++doneCount >= totalCount) {
                        finishItemSaves();
                    }
                    return;
                }
                // The exact body is remembered on the row. A later save with an unchanged body
                // skips the request but still counts toward doneCount. onFailure clears this mark
                // on every row.
                item.put("posted", data.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postReply(data);
    }


    /**
     * Rebuilds the photo strip of one row. Local entries marked "isNew" load from their file path,
     * and the rest load from the server; each thumbnail gets its own preview and delete actions.
     */
    private void showPhotos(JSONArray photos, LinearLayout layout, int position) {
        AppLog.debug(tag, "photo = " + photos);
        // Rows are recycled, so views left over from a previously bound row must be cleared first.
        layout.removeAllViews();
        for (int i = 0; i < photos.length(); i++) {
            try {
                JSONObject p = photos.getJSONObject(i);
                String filename = "";
                if (p.has("filename")) {
                    filename = p.getString("filename");
                }
                String filepath = "";
                if (p.has("filepath")) {
                    filepath = p.getString("filepath");
                }
                boolean isNew = false;
                // The loop index is captured so each delete button removes its own slot from the
                // row's photo array.
                int finalI = i;
                if (p.has("isNew")) {
                    isNew = p.getBoolean("isNew");
                }
                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout root = view.findViewById(R.id.layout);
                ImageView imView = view.findViewById(R.id.picView);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
                view.setLayoutParams(param);

                // Thumbnails are square, and their size is derived from
                // schoolApp.getScreenWidth() divided by 5.
                imView.getLayoutParams().height = schoolApp.getScreenWidth() / 5;
                // For example, on a 1080-pixel-wide screen each thumbnail is 216 by 216 pixels.
                imView.getLayoutParams().width = schoolApp.getScreenWidth() / 5;

                if (isNew) {
                    Glide.with(HMBookEditActivity.this)
                            .load(filepath)
                            .into(imView);
                    String finalFilepath = filepath;
                    imView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPhotoPreview(finalFilepath);
                        }
                    });
                } else {
                    // Photos already on the server are loaded by appending their path to the
                    // base URL string. Local photos load from the file path.
                    String photoUrl = schoolApp.getTargetUrlBase().concat(filepath);
                    Glide.with(HMBookEditActivity.this)
                            .load(photoUrl)
                            .into(imView);

                    imView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FullScreenPicDialog(HMBookEditActivity.this, photoUrl).show();
                        }
                    });
                }

                delBtn.setOnClickListener(new View.OnClickListener() {
                    // Deletes by building a new array without the tapped slot and storing it in
                    // place of the old one. An entry already on the server disappears from the
                    // attfile sent by the next save.
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject sub = items.get(position);
                            JSONArray photoList;
                            JSONObject attFile = sub.getJSONObject("attfile");

                            if (attFile.has("photo")) {
                                photoList = attFile.getJSONArray("photo");
                            } else {
                                photoList = new JSONArray();
                            }
                            JSONArray remaining = new JSONArray();

                            for (int r = 0; r < photoList.length(); r++) {
                                if (r != finalI) {
                                    remaining.put(photoList.get(r));
                                }
                            }
                            attFile.put("photo", remaining);
                            sub.put("attfile", attFile);
                            items.set(position, sub);

                            // A full refresh rebinds every row, so every delete button is rebuilt
                            // with fresh slot indexes.
                            adapter.notifyDataSetChanged();
                            AppLog.debug(tag, "sub = " + sub);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds the attachment strip of one row. It shows each file name with a delete button that
     * works the same way as the photo delete. Attachments have no preview.
     */
    private void showFiles(JSONArray attachment, LinearLayout fileLayout, int position) {
        AppLog.debug(tag, "attachment = " + attachment);
        fileLayout.removeAllViews();
        for (int i = 0; i < attachment.length(); i++) {
            try {
                JSONObject a = attachment.getJSONObject(i);
                String filename = "";
                if (a.has("filename")) {
                    filename = a.getString("filename");
                }
                String filepath = "";
                if (a.has("filepath")) {
                    filepath = a.getString("filepath");
                }
                boolean isNew = false;
                int finalI = i;
                if (a.has("isNew")) {
                    isNew = a.getBoolean("isNew");
                }
                View view = inflater.inflate(R.layout.models_hm_book_file_item, null);
                LinearLayout root = view.findViewById(R.id.layout);
                AlleTextView name = view.findViewById(R.id.nameText);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(param);
                name.setText(filename);

                delBtn.setOnClickListener(new View.OnClickListener() {
                    // The attachment at slot finalI is left out of a rebuilt array, and that array
                    // replaces "attachment" on the row.
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject sub = items.get(position);
                            JSONArray attachmentList;
                            JSONObject attFile = sub.getJSONObject("attfile");

                            if (attFile.has("attachment")) {
                                attachmentList = attFile.getJSONArray("attachment");
                            } else {
                                attachmentList = new JSONArray();
                            }
                            JSONArray remaining = new JSONArray();

                            for (int r = 0; r < attachmentList.length(); r++) {
                                if (r != finalI) {
                                    remaining.put(attachmentList.get(r));
                                }
                            }
                            attFile.put("attachment", remaining);
                            sub.put("attfile", attFile);
                            items.set(position, sub);

                            adapter.notifyDataSetChanged();
                            AppLog.debug(tag, "sub = " + sub);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                fileLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    private void showPhotoPreview(String path) {
        new FullScreenPicDialog(HMBookEditActivity.this, path).show();
    }


    /**
     * Sends the follow-up record for "replyToPar", identifying the student by class key and
     * student id. onSuccess calls it only after insertHmrply has succeeded.
     */
    protected void sendReplyToParent() {
        try {

            JSONObject para = new JSONObject();
            para.put("op_code", "clm2_teause");
            JSONObject data = new JSONObject();

            data.put("clm2_type", "reply_parmsg");
            data.put("date", date);
            data.put("clsno", student.getGrade().concat(student.getClassNo()));
            data.put("stdid", student.getStdId());
            para.put("op_data", data);

            EduPointService service = new EduPointService(this);
            service.insertRecord(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the message row with its uploaded file list. The reply comes back as "insertHmrply",
     * which closes the screen.
     */
    protected void sendMessage(JSONArray fileList) {
        JSONObject data = new JSONObject();
        try {
            data.put("date", date);
            data.put("msglib", "00");
            data.put("sendto", student.getGrade().concat(student.getClassNo()));
            data.put("libno", "");
            // getUserid must parse as an int. Otherwise parseInt throws, the catch below logs it,
            // no request is sent, and the progress dialog stays open.
            data.put("parid", Integer.parseInt(accountData.getUserid()));
            data.put("parname", accountData.getName());
            data.put("stdid", student.getStdId());
            data.put("stdname", student.getName());
            // The text is read from row 0, because both reply modes build exactly one row.
            data.put("content", items.get(0).getString("content"));
            data.put("filelist", fileList);
            HomeBookApi api = new HomeBookApi(this);
            api.insertHmrply(schoolApp.getTargetUrlBase(), data, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the "update_hmbook" record for the class and date. finishItemSaves calls it after all
     * row saves have returned, including saves that failed.
     */
    protected void updateHmBook() {
        try {
            JSONObject para = new JSONObject();
            para.put("op_code", "clm2_teause");
            JSONObject data = new JSONObject();
            data.put("clm2_type", "update_hmbook");
            data.put("date", date);
            data.put("clsno", classInfo.getClassId());
            para.put("op_data", data);

            EduPointService service = new EduPointService(this);
            service.insertRecord(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs once doneCount reaches totalCount. After a failed save, submitting is cleared so the
     * user can retry, and rows whose uploads already succeeded are not uploaded again.
     */
    private void finishItemSaves() {
        updateHmBook();
        if (saveFailed) {
            submitting = false;
            return;
        }
        Toast.makeText(HMBookEditActivity.this, "儲存完成", Toast.LENGTH_LONG).show();
        this.finish();
    }


    /**
     * Sends one row body. The reply returns as "updateHomeBook" and is counted in onSuccess or
     * onFailure.
     */
    protected void postReply(JSONObject data) {
        try {
            HomeBookApi api = new HomeBookApi(this);
            api.updateHomeBook(schoolApp.getTargetUrlBase(), data, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void uploadFile(String filesavepath, String index) {
        // Without a network, only a toast is shown and no request is made. No reply then arrives
        // for this tag, so the counters waiting for it never advance.
        if (schoolApp.isNetworkAvailable(this)) {
            UploadService uploader = new UploadService(this);
            JSONObject data = new JSONObject();
            try {
                data.put("file", filesavepath);
                data.put("folder_name", "clm2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The tag is passed through so the result comes back to onSuccess or onFailure under
            // the same apiName.
            uploader.uploadAppParserFile(index, schoolApp.getTargetUrlBase(), data, schoolApp.getAccessToken(), filesavepath);
        } else {
            Toast.makeText(HMBookEditActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }
}
