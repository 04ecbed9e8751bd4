/*
 * Manages either the library's photo list or its announcement list, chosen once from the "type"
 * intent extra; any value other than "announce" loads photos. One RecyclerView adapter shows the
 * fetched items, and its edit and delete buttons open a shared edit dialog or a confirm dialog.
 * Those dialogs call request builders such as savePost, savePhoto, deletePhoto and deletePost.
 * Each request goes out through LibraryApi or UploadService with an apiName tag, and onSuccess
 * switches on that tag to show the result and reload the list. Saving a newly picked photo takes
 * two round trips: uploadImage first, then savePhoto from the uploadData reply, using
 * selectedPhotoId and selectedFileId stored before the upload.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.UploadService;
import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import datepicker.DatePicker2;
import datepicker.DateSelectListener;
import files.FilePicker;
import app.library.LibraryHelper;
import app.model.AccountData;
import app.util.DateTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Acts as its own ApiCallback, so the results of every request built below arrive in onSuccess or
 * onFailure. It is also the DateSelectListener that receives the tags given to the date picker.
 */
public class LibIntroManageActivity extends NetworkStatusActivity implements
        ActionListener, ApiCallback, DateSelectListener {

    /**
     * Simple class name used as the log tag. For example, a.b.LibIntroManageActivity gives
     * LibIntroManageActivity.
     */
    private final String className = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ImageTools imageUtil;
    /**
     * Holds the file returned by imageUtil.captureImage until onActivityResult reads it.
     */
    private File tempImageFile = null;
    /**
     * Id kept across the asynchronous upload so the uploadData reply can pass it to savePhoto. An
     * id of 0 makes savePhoto send newPhoto.
     */
    private int selectedPhotoId = 0;
    /**
     * Set to the typed photo title just before an upload and read back in the uploadData branch.
     * Opening a photo dialog clears it.
     */
    private String selectedFileId = "";

    /**
     * Holds "announce", "photo" or an empty string. It is read by setupListeners, by the adapter
     * and by the edit dialog's confirm button.
     */
    private String type;
    private SchoolApp session;
    private AccountData userInfo;
    private LayoutInflater inflater;
    private LibItemAdapter adapter;
    private ProgressDialog progressDialog;
    private FilePicker fileChooser;
    private DatePicker2 datePicker;
    /**
     * Holds at most one picked local path. Each pick in onActivityResult replaces the list, and
     * opening a photo dialog resets it.
     */
    private List<String> filePaths = new ArrayList<>();

    private AlleTextView titleText;
    private LinearLayout remindLayout;
    private RecyclerView recyclerView;
    private CardView newCard;

    /**
     * Reads type before bindViews and setupListeners because setupListeners branches on it. The
     * adapter is attached afterwards, which is enough because the drag callback fetches the
     * adapter only when a move happens.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        datePicker = new DatePicker2(this);
        fileChooser = new FilePicker(this);
        imageUtil = new ImageTools(this);
        try {
            // When the extra is absent, type becomes an empty string rather than null, so the
            // later equals calls on it work.
            type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindViews();
        setupListeners();
        setupTopFragment();

        adapter = new LibItemAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Only "announce" loads posts and hides the reminder layout. Any other value, including an
        // empty one, loads photos.
        if (type.equals("announce")) {
            titleText.setText("圖書館公告管理");
            remindLayout.setVisibility(View.GONE);
            loadPosts();
        } else {
            loadPhotos();
        }
    }

    /**
     * 顯示編輯對話框
     */
    private void showEditDialog(String type, JSONObject data) {
        // Builds one dialog for both item kinds. An empty data object means a new item; otherwise
        // data is the adapter's own row object and is edited in place. The method stores its date
        // views, picImage and addPicLayout in activity fields, so onDateSelected and showPreview
        // can only run after a dialog has been opened.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_lib_manage_new, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // 綁定 View
        AlleTextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog);
        AlleTextView tvTitle       = dialogView.findViewById(R.id.tv_title);
        EditText editTitle         = dialogView.findViewById(R.id.edit_title);
        LinearLayout linearAnnounce = dialogView.findViewById(R.id.linear_announce);
        AlleTextView tvContent     = dialogView.findViewById(R.id.tv_content);
        EditText editContent       = dialogView.findViewById(R.id.edit_content);
        LinearLayout linearSDate   = dialogView.findViewById(R.id.linear_sdate);
        startDateText = dialogView.findViewById(R.id.tv_sdate);
        LinearLayout linearEDate   = dialogView.findViewById(R.id.linear_edate);
        endDateText = dialogView.findViewById(R.id.tv_edate);
        LinearLayout linearPhoto   = dialogView.findViewById(R.id.linear_photo);
        picImage    = dialogView.findViewById(R.id.img_pic);
        addPicLayout = dialogView.findViewById(R.id.linear_add_pic);
        AlleTextView btnConfirm    = dialogView.findViewById(R.id.tv_confirm);
        AlleTextView btnCancel     = dialogView.findViewById(R.id.tv_cancel);

        // For a new item, optInt and optString yield 0 and an empty string, so a new photo has id
        // 0 and no existing image.
        int id = data.optInt("id");
        String imgPath = data.optString("img_path");
        // The key count alone decides new versus edit, so an object with any key is treated as an
        // existing item.
        boolean isNew = data.length() == 0;

        if (type.equals("announce")) {
            linearPhoto.setVisibility(View.GONE);
            if (isNew) {
                // New announcements get these default keys so the object sent by savePost carries
                // them, even though the dialog never edits them.
                try {
                    data.put("fname", "");
                    data.put("fpath", "");
                    data.put("enable", "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type.equals("photo")) {
            tvTitle.setText("照片標題");
            editTitle.setHint("請輸入照片標題");
            linearAnnounce.setVisibility(View.GONE);

            // Clears any earlier pick so a photo chosen in a previous dialog is not uploaded with
            // this one.
            selectedFileId = "";
            filePaths = new ArrayList<>();
        }

        if (!isNew) {
            if (type.equals("announce")) {
                tvDialogTitle.setText("編輯圖書館公告");
                editTitle.setText(data.optString("subject"));
                editContent.setText(data.optString("post_memo"));
                // Reuses the picker callback to prefill the start and end date texts from the
                // stored values.
                onDateSelected(data.optString("sdates"), "sdate");
                onDateSelected(data.optString("edates"), "edate");
            } else if (type.equals("photo")) {
                tvDialogTitle.setText("編輯圖書館照片");
                editTitle.setText(data.optString("title"));
                // The stored img_path is joined onto LibraryHelper.baseUrl for loading. A failed
                // load shows the placeholder icon.
                String path = LibraryHelper.baseUrl.concat(imgPath);
                Glide.with(this)
                        .load(path)
                        .error(R.drawable.icon_picture)
                        .into(picImage);
                picImage.setVisibility(View.VISIBLE);
            }
        } else {
            if (type.equals( "announce")) tvDialogTitle.setText("新增圖書館公告");
            else if (type.equals("photo")) tvDialogTitle.setText("新增圖書館照片");
        }

        // The tag given to the picker comes back in onDateSelected and decides which text view is
        // filled.
        linearSDate.setOnClickListener(v ->
                datePicker.show(this, "", "", "", "sdate"));
        linearEDate.setOnClickListener(v ->
                datePicker.show(this, "", "", "", "edate"));
        // The chosen image arrives later in onActivityResult, which fills filePaths and shows it
        // in picImage.
        addPicLayout.setOnClickListener(v -> showImageSourceDialog());

        // Each failed check returns before dismiss, so the dialog stays open for correction. When
        // type is neither "announce" nor "photo", confirm only dismisses the dialog.
        btnConfirm.setOnClickListener(v -> {
            if (type.equals("announce")) {
                String title       = editTitle.getText().toString();
                String content     = editContent.getText().toString();
                // Slashes are stripped so the substring split below works on the digits alone.
                String strSDate    = startDateText.getText().toString().replaceAll("/", "");
                String strEDate    = endDateText.getText().toString().replaceAll("/", "");

                if (StringUtil.isBlank(title)) {
                    showAlert(this, getString(R.string.notice), "請輸入公告標題");
                    return;
                }
                if (StringUtil.isBlank(content)) {
                    showAlert(this, getString(R.string.notice), "請輸入公告內容");
                    return;
                }
                if (StringUtil.isBlank(strSDate) || StringUtil.isBlank(strEDate)) {
                    showAlert(this, getString(R.string.notice), "請選擇起迄時間");
                    return;
                }

                try {
                    data.put("subject", title);
                    data.put("post_memo", content);
                    // Treats the first three characters as the year field and adds 1911. For
                    // example, 113/01/05 becomes 1130105, then 113 + 1911 = 2024, giving 20240105.
                    // A parse failure is only printed, and savePost still runs with whatever
                    // fields were set so far.
                    data.put("sdates", String.format("%s%s",
                            Integer.parseInt(strSDate.substring(0, 3)) + 1911,
                            strSDate.substring(3)));
                    data.put("edates", String.format("%s%s",
                            Integer.parseInt(strEDate.substring(0, 3)) + 1911,
                            strEDate.substring(3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The prefix becomes the apiName newLPost or setLPost, which onSuccess matches to
                // show the result and reload posts.
                savePost(isNew ? "new" : "set", data);

            } else if (type.equals("photo")) {
                String title = editTitle.getText().toString();

                if (StringUtil.isBlank(title)) {
                    showAlert(this, getString(R.string.notice), "請輸入照片標題");
                    return;
                }
                // 沒有新選照片也沒有原有路徑時提示
                if (filePaths.size() == 0 && StringUtil.isBlank(imgPath)) {
                    showAlert(this, getString(R.string.notice), "請選擇照片");
                    return;
                }
                // A fresh pick takes priority over the existing path, and only its first entry is
                // uploaded. The id and title are stored in fields because savePhoto runs later,
                // from the uploadData reply.
                if (filePaths.size() > 0) {
                    selectedPhotoId = id;
                    selectedFileId = title;
                    uploadImage(filePaths.get(0));
                } else if (!StringUtil.isBlank(imgPath)) {
                    savePhoto(id, title, imgPath);
                }
            }

            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // 選擇圖片來源
    private void showImageSourceDialog() {
        // Index 0 starts a capture and keeps the returned file in tempImageFile. Index 1 opens the
        // file chooser for images. Both results come back through onActivityResult.
        String[] options = {"相機", "圖片庫"};
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                 .setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // 只關閉 RadioButton 對話框

                        if (which == 0) {
                            tempImageFile = imageUtil.captureImage();
                        } else if (which == 1) {
                            fileChooser.chooseFile("image/*");
                        }
                    }

                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Static accessors let the adapter and other classes in the package read or set this
     * activity's private state through an explicit activity reference.
     */
    static DatePicker2 getDatePicker(LibIntroManageActivity activity) {
        return activity.datePicker;
    }

    static FilePicker getFileChooser(LibIntroManageActivity activity) {
        return activity.fileChooser;
    }

    static List getFilePaths(LibIntroManageActivity activity) {
        return activity.filePaths;
    }

    static ImageTools getImageUtil(LibIntroManageActivity activity) {
        return activity.imageUtil;
    }

    static LibItemAdapter getAdapter(LibIntroManageActivity activity) {
        return activity.adapter;
    }

    static AlleTextView getEndDateText(LibIntroManageActivity activity) {
        return activity.endDateText;
    }

    static AlleTextView getStartDateText(LibIntroManageActivity activity) {
        return activity.startDateText;
    }

    static String getType(LibIntroManageActivity activity) {
        return activity.type;
    }

    static void setPendingFile(LibIntroManageActivity activity, File value) {
        activity.tempImageFile = value;
    }

    static void setPhotoId(LibIntroManageActivity activity, int value) {
        activity.selectedPhotoId = value;
    }

    static void setImagePath(LibIntroManageActivity activity, String value) {
        activity.selectedFileId = value;
    }

    /**
     * Entry point used by newCard and the adapter's edit buttons. It forwards to the private
     * dialog method.
     */
    static void openEditDialog(LibIntroManageActivity activity, String type, JSONObject data) {
        activity.showEditDialog(type, data);
    }

    static void pickImageSource(LibIntroManageActivity activity) {
        activity.showImageSourceDialog();
    }

    /**
     * Forwards to showMessage, so the alert can only be closed with its confirm button.
     */
    static void showAlert(LibIntroManageActivity activity, String title, String message) {
        activity.showMessage(title, message);
    }

    /**
     * Must run after setContentView, which onCreate calls before initialize.
     */
    private void bindViews() {
        titleText = findViewById(R.id.tv_title);
        remindLayout = findViewById(R.id.linear_remind);
        recyclerView = findViewById(R.id.recyclerView);
        newCard = findViewById(R.id.cardview_new);
    }

    private void setupListeners() {
        // Passing an empty JSONObject marks the dialog as a new item.
        newCard.setOnClickListener(v -> openEditDialog(this, getType(this), new JSONObject()));

        // Drag reordering is attached only for "photo", so announcements cannot be reordered.
        if (type.equals("photo")) {
            // In ItemTouchHelper flag terms, 3 enables dragging up and down and 12 declares left
            // and right swipes, which getSwipeDirs then turns off for item rows.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 12) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    // Each move step swaps the two positions and sends the whole new order to the
                    // server through moveItem.
                    int fromPos = viewHolder.getAdapterPosition();
                    int toPos = target.getAdapterPosition();
                    getAdapter(LibIntroManageActivity.this).moveItem(fromPos, toPos);
                    return true;
                }

                @Override
                public int getSwipeDirs(RecyclerView rv, RecyclerView.ViewHolder vh) {
                    // Item rows return 0 from getSwipeDirs. Any other holder gets the superclass result.
                    return vh instanceof LibItemAdapter.ItemViewHolder ? 0 : super.getSwipeDirs(rv, vh);
                }

                // Left empty because every holder this adapter creates is an ItemViewHolder, for
                // which swiping is turned off.
                @Override
                public void onSwiped(RecyclerView.ViewHolder vh, int dir) {
                }
            }).attachToRecyclerView(recyclerView);
        }
    }


    /**
     * Set by showEditDialog from the dialog layout and null until a dialog first opens.
     * onDateSelected and showPreview write into them.
     */
    private AlleTextView startDateText, endDateText;
    private ImageView picImage;
    private LinearLayout addPicLayout;

    /**
     * 單一 RecyclerView 的 Adapter，照片與公告共用
     */
    public class LibItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Rows are kept as JSON objects in display order. Edits made through the dialog change
         * these objects directly.
         */
        private final LayoutInflater inflater;
        private final int margin;
        private List<JSONObject> items = new ArrayList<>();

        public LibItemAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
            this.margin = (int) ctx.getResources().getDimension(R.dimen.margin);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray data) {
            // Replaces the list with a fresh list of the array's objects and redraws every row.
            items = new ArrayList<>();
            for (int i = 0; i < data.length(); i++)
                items.add(data.optJSONObject(i));
            notifyDataSetChanged();
        }

        /**
         * Swaps only the two given positions. It then rebuilds the order of all rows and posts it,
         * so the server sees the full sequence after every step.
         */
        public void moveItem(int from, int to) {
            Collections.swap(items, from, to);
            // Notifies through the activity's adapter field, which is this same adapter once
            // initialize has set it.
            getAdapter(LibIntroManageActivity.this).notifyItemMoved(from, to);

            // 依新順序組出以逗號分隔的 id
            String id = "";
            for (JSONObject item : items)
                id = id.concat(String.format(",%s", item.optInt("id")));
            // Drops the leading comma. For example, ids 5, 7 and 9 build ",5,7,9", which becomes
            // "5,7,9". An empty list stays an empty string.
            String rs_id = id.length() > 0 ? id.substring(1) : id;

            // Sends one request per drag step. Its reply shows an edit result but triggers no
            // reload.
            updateBannerIndex(rs_id);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because onCreateViewHolder only creates ItemViewHolder.
            ItemViewHolder iHolder = (ItemViewHolder) holder;
            // Both sections are hidden first because holders are recycled and may still show the
            // other kind's layout.
            iHolder.photoCard.setVisibility(View.GONE);
            iHolder.announceLayout.setVisibility(View.GONE);

            // Bind data
            final JSONObject item = items.get(position);
            final int id = item.optInt("id");
            if ("photo".equals(getType(LibIntroManageActivity.this))) {
                iHolder.photoCard.setVisibility(View.VISIBLE);
                String title = item.optString("title");
                String path = item.optString("img_path");
                String url = LibraryHelper.baseUrl.concat(path);
                Glide.with(LibIntroManageActivity.this)
                        .load(url).error(R.drawable.icon_picture)
                        .into(iHolder.photoImage);
                iHolder.photoTitle.setText(title);
            } else if ("announce".equals(getType(LibIntroManageActivity.this))) {
                iHolder.announceLayout.setVisibility(View.VISIBLE);
                String title = item.optString("subject");
                String content = item.optString("post_memo");
                iHolder.announceTitle.setText(title);
                iHolder.announceContent.setText(content);
            }

            // Listeners are set on both button sets, but only the section made visible above can
            // be tapped. The edit buttons pass the row's own object, so the dialog writes into it.
            iHolder.photoEditButton.setOnClickListener(v ->
                    openEditDialog(LibIntroManageActivity.this, "photo", item)
            );
            iHolder.photoDeleteButton.setOnClickListener(new DeletePhotoClickListener(
                    LibIntroManageActivity.this, id));
            iHolder.announceEditButton.setOnClickListener(v ->
                    openEditDialog(LibIntroManageActivity.this, "announce", item)
            );
            iHolder.announceDeleteButton.setOnClickListener(new DeleteAnnounceClickListener(
                    LibIntroManageActivity.this, id));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // One layout serves both item kinds, and onBindViewHolder chooses which half to show.
            View root = inflater.inflate(
                    R.layout.item_lib_manage, parent, false);
            return new ItemViewHolder(root);
        }

        /**
         * Holds both the photo views and the announcement views of one row.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView photoCard;
            ImageView photoImage;
            AlleTextView photoTitle;
            CardView photoEditButton, photoDeleteButton;
            LinearLayout announceLayout;
            AlleTextView announceTitle;
            CardView announceEditButton, announceDeleteButton;
            AlleTextView announceContent;

            ItemViewHolder(View root) {
                super(root);
                photoCard = root.findViewById(R.id.cardview_photo);
                photoImage = root.findViewById(R.id.img_pic);
                photoTitle = root.findViewById(R.id.tv_photo_content);
                photoEditButton = root.findViewById(R.id.cardview_photo_edit);
                photoDeleteButton = root.findViewById(R.id.cardview_photo_delete);
                announceLayout = root.findViewById(R.id.linear_announce);
                announceTitle = root.findViewById(R.id.tv_announce_title);
                announceEditButton = root.findViewById(R.id.cardview_announce_edit);
                announceDeleteButton = root.findViewById(R.id.cardview_announce_delete);
                announceContent = root.findViewById(R.id.tv_announce_content);
            }
        }
    }

    /**
     * Writes into picImage, so it depends on an edit dialog having been opened. If the file is
     * missing, the image view is still made visible but keeps its earlier content.
     */
    private void showPreview(String path) {
        AppLog.log(className, "file_path_list = " + filePaths);
        picImage.setVisibility(View.VISIBLE);
        File file = new File(path);
        if (file.exists()) {
            Glide.with(this).load(file.getAbsolutePath()).into(picImage);
        }
    }

    private void setupTopFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Adds the toolbar fragment the first time and replaces it afterwards. The commit is
            // allowed after state is saved, so it does not throw at that point.
            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                ToolbarFragment fragment = ToolbarFragment
                        .newInstance(userInfo.getSchname().concat("圖書館"), 4);
                fragmentTransaction.add(R.id.modeltopLayout, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                ToolbarFragment fragment = ToolbarFragment
                        .newInstance(userInfo.getSchname().concat("圖書館"), 4);
                fragmentTransaction.replace(R.id.modeltopLayout, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A first element whose value is above 0 counts as success; for example, 1 shows a toast. A
     * value of 0, or a missing value (which optInt reads as 0), shows the server's msg or the
     * action name with the failure text.
     */
    private void showSaveResult(JSONArray para, JSONObject extra, String action) {
        if (para.optJSONObject(0).optInt("value") > 0) {
            Toast.makeText(this, action + "成功", Toast.LENGTH_SHORT).show();
        } else {
            String msg = extra.has("msg") ? extra.optString("msg") : action + "失敗";
            showMessage(getString(R.string.notice), msg);
        }
    }

    /**
     * Not cancelable, so the user must press confirm to close it.
     */
    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            String message;
            if (response.has("message"))
                message = response.getString("message");
            else
                message = getString(R.string.unkoown_error);
            // Keeps only the text after the first colon; for example, "E01:Timeout" becomes
            // "Timeout". With no colon, indexOf gives -1 and the whole message stays.
            int start = message.indexOf(":");
            message = message.substring(start + 1);
            showMessage(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches replace filePaths with a single path and preview it in the open dialog's image
     * view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // This branch needs RESULT_OK and reads tempImageFile, set earlier by
            // showImageSourceDialog, fixing its orientation before the preview. With no stored
            // file, the user is asked to try again.
            case 9981:
                if (resultCode == Activity.RESULT_OK) {
                    if (tempImageFile != null) {
                        imageUtil.fixOrientation(tempImageFile);
                        filePaths = new ArrayList<>();
                        filePaths.add(tempImageFile.getAbsolutePath());
                        showPreview(tempImageFile.getAbsolutePath());
                    } else {
                        showMessage("錯誤", "請重新嘗試");
                    }
                }
                break;

            case 9973:
                // This branch checks only that data is present, not the result code. It resolves
                // the picked Uri to a path and previews it only if that file exists.
                if (data != null) {
                    String path = FilePicker.getPathFromUri(this, data.getData());
                    File file = new File(path);
                    if (file.exists()) {
                        AppLog.log(className, "file exist!");
                        filePaths = new ArrayList<>();
                        filePaths.add(path);
                        showPreview(path);
                    } else {
                        showMessage("錯誤", "找不到檔案");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initialize because bindViews looks up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_intro_manage);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    /**
     * Dispatches on the apiName tag given to each request. List loads feed the adapter. Each save
     * or delete shows its result and reloads the matching list, except updateBannerIndex, which
     * keeps the locally reordered list.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);
        switch (apiName) {
            case "getLPhoto":
            case "getLPost":
                adapter.setData(para);
                break;
            case "updateBannerIndex":
                showSaveResult(para, extra, "編輯");
                break;
            case "deletePhoto":
                showSaveResult(para, extra, "刪除");
                loadPhotos();
                break;
            case "newPhoto":
                showSaveResult(para, extra, "新增");
                loadPhotos();
                break;
            case "setPhoto":
                showSaveResult(para, extra, "編輯");
                loadPhotos();
                break;
            // This is the second step of a photo save. It takes the first uploaded file and keeps
            // its path from "/central" onward; for example, /srv/central/lib_photo/a.jpg becomes
            // /central/lib_photo/a.jpg. It then saves that path with the id and title stored
            // before the upload. If any expected piece is missing, no save is sent.
            case "uploadData":
                if (para.length() > 0) {
                    JSONObject fileRs = para.getJSONObject(0);
                    if (!fileRs.isNull("file_list")) {
                        JSONArray fileList = fileRs.getJSONArray("file_list");
                        if (fileList.length() > 0) {
                            JSONObject file = fileList.getJSONObject(0);
                            if (!file.isNull("filefullpath")) {
                                String fullPath = file.getString("filefullpath");
                                String path = fullPath.substring(fullPath.indexOf("/central"));
                                savePhoto(selectedPhotoId, selectedFileId, path);
                            }
                        }
                    }
                }
                break;
            case "delLPost":
                showSaveResult(para, extra, "刪除");
                loadPosts();
                break;
            case "newLPost":
                showSaveResult(para, extra, "新增");
                loadPosts();
                break;
            case "setLPost":
                showSaveResult(para, extra, "編輯");
                loadPosts();
                break;
        }
    }

    /**
     * Also called directly by showEditDialog to prefill the dates. "sdate" fills the start text,
     * and any other tag fills the end text.
     */
    @Override
    public void onDateSelected(String dateStr, String tag) {
        dateStr = DateTools.formatPattern(dateStr, true, "yyyy/MM/dd");
        if ("sdate".equals(tag)) {
            startDateText.setText(dateStr);
        } else {
            endDateText.setText(dateStr);
        }
    }

    // === API Calls ===

    protected void loadPhotos() {
        // Each request builder below packs the server path and its arguments into one JSON object.
        // A JSONException is only printed, and the request still goes out.
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-national_lib/service/oauth_data/l_photo/select");
            para.put("method", "getBannerPhoto");
            para.put("schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi libraryApi = new LibraryApi(this);
        // The getLPhoto tag comes back in onSuccess and fills the adapter.
        libraryApi.queryOrUpdateAppPath("getLPhoto", session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    /**
     * Called from DeletePhotoConfirmListener after the user confirms. Its reply reloads the photo
     * list.
     */
    protected void deletePhoto(int id) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-national_lib/service/oauth_data/l_photo/delete");
            para.put("method", "deletePhoto");
            para.put("id", id);
            para.put("schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi libraryApi = new LibraryApi(this);
        libraryApi.queryOrUpdateAppPath("deletePhoto", session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    protected void loadPosts() {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-cms_portal/service/oauth_data/l_post/select");
            para.put("schno", userInfo.getSchno());
            // Asks for rows 0 through 10000 in a single call.
            para.put("s_row", 0);
            para.put("e_row", 10000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi libraryApi = new LibraryApi(this);
        libraryApi.queryOrUpdateAppPath("getLPost", session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    /**
     * Called from DeleteAnnounceConfirmListener after the user confirms. Its reply reloads the
     * announcement list.
     */
    protected void deletePost(int id) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-national_lib/service/oauth_data/l_post/delete");
            para.put("keyword", "postDelete");
            para.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi libraryApi = new LibraryApi(this);
        libraryApi.queryOrUpdateAppPath("delLPost", session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    protected void savePost(String type, JSONObject data) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-national_lib/service/oauth_data/l_post/update");
            para.put("keyword", "savePost");
            // Sends the whole dialog object, including any keys it already held from the server.
            para.put("postobj", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi libraryApi = new LibraryApi(this);
        // The apiName is built from type, so only "new" and "set" produce tags that onSuccess
        // handles.
        libraryApi.queryOrUpdateAppPath(type.concat("LPost"), session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    protected void updateBannerIndex(String ids) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-national_lib/service/oauth_data/l_photo/update");
            para.put("method", "updateBannerIndex");
            // Comma-separated ids in display order, as built by moveItem.
            para.put("photo_ids", ids);
            para.put("schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi libraryApi = new LibraryApi(this);
        libraryApi.queryOrUpdateAppPath("updateBannerIndex", session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    /**
     * Sends status and type as fixed strings. An id above 0 is tagged setPhoto and an id of 0
     * newPhoto, so onSuccess shows the matching action and reloads photos.
     */
    protected void savePhoto(int id, String title, String path) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-national_lib/service/oauth_data/l_photo/update");
            para.put("method", "updatePhoto");
            para.put("id", id);
            para.put("status", "1");
            para.put("type", "0");
            para.put("title", title);
            para.put("img_path", path);
            para.put("schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi libraryApi = new LibraryApi(this);
        libraryApi.queryOrUpdateAppPath(id > 0 ? "setPhoto" : "newPhoto",
                session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * This is the first step of saving a newly picked photo, and its reply arrives tagged
     * uploadData. With no network, only a toast appears, and the stored id and title stay set
     * until the next save.
     */
    protected void uploadImage(String path) {
        if (session.isNetworkAvailable(this)) {
            UploadService fileUploader = new UploadService(this);
            JSONObject para = new JSONObject();
            try {
                para.put("folder_name", "lib_photo");
                para.put("scope", "public");
                para.put("file", "true");
                para.put("overwrite", "false");
                para.put("db", "false");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileUploader.uploadLibPhoto("uploadData", session.getTargetUrlBase(),
                    para, session.getAccessToken(), path);
        } else {
            Toast.makeText(this, R.string.no_network,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
