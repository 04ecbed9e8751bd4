/*
 * Shows each chosen image as a thumbnail and, when the toolbar confirms, starts one upload per
 * path at the same time. Every reply, success or failure, is counted, and the single record call
 * is built only after all uploads have answered. Upload replies arrive through onSuccess and
 * onFailure with an api name of the form photo_<index>. That index ties each reply to its slot in
 * uploaded, which matches localFiles position for position, so localFiles must stay unchanged
 * between startUpload and the last reply. The record reply closes the screen with RESULT_OK, while
 * a record failure shows an error dialog and keeps the screen open.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.PhotoMgtApi;
import app.api.UploadService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import files.FilePicker;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Uploads photos into an album ("album") under one of its tags ("tag"): an event tag of an event
 * album ("event_type" "1") or a class of a class album ("2", value "seyear_classid"). The photos
 * are picked from the gallery or taken with the camera; each is uploaded, then all are recorded
 * together with the note and visibility, and the screen reports RESULT_OK.
 */
public class PhotoNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * onActivityResult compares the incoming request code against these two values to tell a
     * gallery result from a camera result.
     */
    private static final int PICK_REQUEST = 9973;
    private static final int CAMERA_REQUEST = 9981;

    private final String logTag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private FilePicker filePicker;
    private ImageTools cameraHelper;
    /**
     * The file the camera helper returned for the last capture. It stays null until the camera
     * option has been chosen, which makes the camera branch of onActivityResult skip.
     */
    private File cameraFile;
    private LinearLayout photoLayout;
    private EditText memoEdit;
    private Switch publicSwitch;
    /**
     * Both default to empty objects, so the optString and optInt reads later never meet null when
     * an extra is missing or fails to parse. With no album, the album id sent is 0.
     */
    private JSONObject album = new JSONObject();
    private JSONObject tag = new JSONObject();
    /**
     * Paths in the order they were added. Each position is also the index handed to uploadPhoto
     * and read back from the reply's api name.
     */
    private final List<String> localFiles = new ArrayList<>();
    /**
     * One slot per path, filled as replies arrive in any order. A slot left null marks an upload
     * that failed or returned no file.
     */
    private final List<JSONObject> uploaded = new ArrayList<>();
    /**
     * Counts upload replies of both kinds. insertPhotos runs once this reaches localFiles.size().
     */
    private int uploadReplies = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_upload);
        userInfo = AccountRepository.getInstance(this).getAccount();
        filePicker = new FilePicker(this);
        cameraHelper = new ImageTools(this);
        try {
            // Both extras are parsed in one try block, so a JSON error in album skips tag as well,
            // leaving it empty.
            if (getIntent().hasExtra("album")) album = new JSONObject(getIntent().getStringExtra("album"));
            if (getIntent().hasExtra("tag")) tag = new JSONObject(getIntent().getStringExtra("tag"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After a restore the toolbar fragment already exists, so it is replaced rather than added
        // a second time.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("上傳照片", 6));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("上傳照片", 6));
        }
        ft.commitAllowingStateLoss();

        AlleTextView albumText = findViewById(R.id.albumText);
        // trim drops the joining space when one title is missing; an album title with no tag title
        // shows just the album title.
        albumText.setText(String.format("%s %s", album.optString("title"), tag.optString("title")).trim());
        photoLayout = findViewById(R.id.photoLayout);
        memoEdit = findViewById(R.id.memoEdit);
        publicSwitch = findViewById(R.id.publicSwitch);
        findViewById(R.id.addBtn).setOnClickListener(v -> showPickDialog());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
    }

    private void showPickDialog() {
        new AlertDialog.Builder(this)
                .setTitle("新增照片")
                .setItems(new String[]{"相機", "圖片庫"}, (dialog, which) -> {
                    // The returned File is kept so the camera result can find the image. Choosing
                    // the gallery leaves cameraFile as it was.
                    if (which == 0) cameraFile = cameraHelper.captureImage();
                    else filePicker.pickFile("image/*");
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This branch does not test resultCode; it only goes on when the result carries both an
        // Intent and a Uri.
        if (requestCode == PICK_REQUEST && data != null && data.getData() != null) {
            String path = FilePicker.getPath(this, data.getData());
            // The Uri may not resolve to a path, or the path may not exist; only an existing file
            // is accepted.
            if (path != null && new File(path).exists()) addPhoto(path);
            else Toast.makeText(this, "找不到檔案", Toast.LENGTH_SHORT).show();
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && cameraFile != null) {
            // fixOrientation runs before the path is stored, so both the thumbnail and the later
            // upload read the file as it is after that call.
            cameraHelper.fixOrientation(cameraFile);
            addPhoto(cameraFile.getAbsolutePath());
        }
    }

    private void addPhoto(final String path) {
        // Nothing stops the same path from being added twice; each copy gets its own thumbnail and
        // its own upload.
        localFiles.add(path);
        final ImageView image = new ImageView(this);
        // The thumbnails are square, with a side a quarter of the screen width; a 1080-pixel-wide
        // screen gives 270-pixel squares.
        int size = getResources().getDisplayMetrics().widthPixels / 4;
        image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The image is decoded at one eighth of its width and height, so 4000×3000 becomes
        // 500×375. This keeps thumbnail memory small; the upload still reads the full file.
        options.inSampleSize = 8;
        image.setImageBitmap(BitmapFactory.decodeFile(path, options));
        image.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("移除這張照片？")
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Removal is by value, because positions shift after each removal. With a
                    // duplicate path, the first matching entry goes, which still leaves the count
                    // right.
                    localFiles.remove(path);
                    photoLayout.removeView(image);
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
        photoLayout.addView(image);
    }

    private void startUpload() {
        // With no files, no upload would reply and insertPhotos would never close the progress
        // dialog, so an empty list stops here.
        if (localFiles.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請新增照片")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (!session.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        // Slots and the count are reset each time, so a retry after a failed batch starts clean
        // and uploads every file again.
        uploaded.clear();
        uploadReplies = 0;
        for (int i = 0; i < localFiles.size(); i++) {
            // The slot is created before its upload starts, so set(index, ...) in onUploadReply
            // always has an element to replace.
            uploaded.add(null);
            // Passing i lets the reply be matched back to this path. No extra parameters are sent
            // with each file, only an empty JSONObject.
            new UploadService(this).uploadPhoto(i, session.getTargetUrlBase(), new JSONObject(), session.getAccessToken(), localFiles.get(i));
        }
    }

    /**
     * Order does not matter. With three files answering as 2, 0, 1, the third reply brings the
     * count to 3 and triggers insertPhotos, whichever index it carries.
     */
    private void onUploadReply(int index, JSONObject file) {
        uploadReplies++;
        if (file != null) uploaded.set(index, file);
        if (uploadReplies < localFiles.size()) return;
        insertPhotos();
    }

    /**
     * The uploaded files go into the album in one record call, with the album's tag or class, the
     * note, the visibility and the uploader.
     */
    protected void insertPhotos() {
        try {
            JSONArray files = new JSONArray();
            for (JSONObject file : uploaded) {
                // Null slots are skipped, so files holds only the uploads that returned a file.
                if (file == null) continue;
                // The server's filesavepath is sent back under the name ori_file_path, and the
                // filename and uuid are kept as given.
                files.put(new JSONObject()
                        .put("filename", file.optString("filename"))
                        .put("ori_file_path", file.optString("filesavepath"))
                        .put("uuid", file.optString("uuid")));
            }
            // Any missing upload cancels the whole record. For example, three slots with one null
            // give files length 2 < 3, so nothing is recorded. Confirming again re-uploads all
            // three.
            if (files.length() < uploaded.size()) {
                progressDialog.dismiss();
                new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("照片上傳失敗")
                        .setPositiveButton(R.string.confirm, null).show();
                return;
            }
            JSONObject para = new JSONObject();
            para.put("album_id", album.optInt("id"));
            // The tag's own event_type wins; the album's is the fallback. If neither has one, the
            // type is empty.
            String eventType = tag.optString("event_type", album.optString("event_type"));
            para.put("event_type", eventType);
            // Only type "2" sends the tag value as tag_cls. Every other type, including an empty
            // one, sends it as tag_event.
            if (eventType.equals("2")) {
                para.put("tag_cls", tag.optString("value"));
            } else {
                para.put("tag_event", tag.optString("value"));
            }
            para.put("memo", memoEdit.getText().toString());
            // The switch maps to "1" when on and "0" when off.
            para.put("permission", publicSwitch.isChecked() ? "1" : "0");
            para.put("uploader", userInfo.getIdentity());
            para.put("data", files);
            new PhotoMgtApi(this).insertPhoto(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            // A JSON error closes the progress dialog without telling the user anything.
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para);
        // Upload replies are routed by prefix. Only the first entry of file_list in the first
        // result object counts. A missing list or an empty list passes null, which is treated the
        // same as a failure.
        if (apiName.startsWith("photo_")) {
            JSONObject result = para.optJSONObject(0);
            JSONArray list = result == null ? null : result.optJSONArray("file_list");
            onUploadReply(Integer.parseInt(apiName.substring("photo_".length())), list != null && list.length() > 0 ? list.optJSONObject(0) : null);
        } else if (apiName.equals("insertPhoto")) {
            progressDialog.dismiss();
            Toast.makeText(this, "上傳成功", Toast.LENGTH_SHORT).show();
            // RESULT_OK is set only here, after the record call has succeeded.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // A failed upload is not reported on its own. It only fills its count, and the whole batch
        // is judged in insertPhotos.
        if (apiName.startsWith("photo_")) {
            onUploadReply(Integer.parseInt(apiName.substring("photo_".length())), null);
            return;
        }
        progressDialog.dismiss();
        // Only the text after the first colon is shown, so "E1:closed" shows "closed". Without a
        // colon, indexOf gives -1 and the whole message is shown.
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onConfirm() {
        startUpload();
    }

    @Override
    public void onCancel() {
        // finish without setResult leaves the caller with RESULT_CANCELED.
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key counts, so one press finishes the screen
        // once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
