/*
 * Lists a tab's photos in the groups the API returns and lets the user mark some. It then sends
 * one getPicDetail request and one file download per marked photo. Progress is counted in
 * doneCount against totalCount, and onPhotoDone is the single join point for both failures and
 * finished downloads. When the count reaches the total, it either opens a share chooser with every
 * saved Uri or shows a summary of saved and failed photos. groups holds the listed photos, and
 * both the selection and the title count are read from it.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.GroupAdapter;
import app.adapter.PhotoActionListener;
import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Picks photos of a photo list tab ("type"; a search also passes its "tag_list") to save them to
 * the device or share them, as PhotoAlbumDownloadActivity does for whole albums. The original of
 * each chosen photo is looked up (getPicDetail) and downloaded from the school server.
 */
public class PhotoListDownloadActivity extends NetworkStatusActivity implements ApiCallback, PhotoActionListener, DownloadCallback {
    /**
     * The list request always sends start 1 and this end value; this screen does no further
     * paging.
     */
    private static final int PAGE_END = 200;
    private final String simpleName = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private GroupAdapter adapter;
    private AlleTextView titleText, countText;
    private AlertDialog loadDialog;
    private final List<JSONObject> groups = new ArrayList<>();
    private final ArrayList<Uri> photoUris = new ArrayList<>();
    /**
     * Set by start() to "download" or "share" and read only when the last photo finishes.
     */
    private String pendingAction = "";
    /**
     * Reset for each run in start(). doneCount counts failures as well as successes, so a run ends
     * once every photo has answered either way.
     */
    private int totalCount = 0, doneCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_list_download);
        userInfo = AccountRepository.getInstance(this).getAccount();

        titleText = findViewById(R.id.titleText);
        RecyclerView recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupAdapter(this);
        adapter.setShowMore(false);
        adapter.setViewMode("4");
        recyclerView.setAdapter(adapter);

        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        findViewById(R.id.downloadBtn).setOnClickListener(v -> start("download"));
        findViewById(R.id.shareBtn).setOnClickListener(v -> start("share"));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Called directly with 0 so the title shows a count before any list arrives; the count is
        // read from groups, which is still empty here.
        onSelectionChanged(0);
        requestPicList();
    }

    private String viewerIdno() {
        String idno = userInfo.getIdentity();
        // For a parent account, the linked student's idno replaces the account's own when the
        // student store has that student; otherwise the account identity is sent.
        if (userInfo.getRole().equals("par")) {
            StudentInfo student = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
            if (student != null) idno = student.getIdno();
        }
        return idno;
    }

    protected void requestPicList() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPicList");
            String type = getIntent().getStringExtra("type");
            // Without a "type" extra the "mine" tab is listed.
            para.put("type", type == null ? "mine" : type);
            para.put("start", 1);
            para.put("end", PAGE_END);
            String tagList = getIntent().getStringExtra("tag_list");
            // tag_list arrives as JSON array text. Malformed text throws a JSONException, which is
            // caught below, and then no list request is sent.
            if (tagList != null) para.put("tag_list", new JSONArray(tagList));
            para.put("idno", viewerIdno());
            new PhotoMgtApi(this).getPhoto("getPicList", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private List<JSONObject> selectedPhotos() {
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject group : groups) {
            JSONArray photos = group.optJSONArray("array");
            // The null check sits in the loop condition, so a group without an "array" is skipped.
            for (int i = 0; photos != null && i < photos.length(); i++) {
                JSONObject photo = photos.optJSONObject(i);
                if (photo != null && photo.optBoolean("selected")) selected.add(photo);
            }
        }
        return selected;
    }

    /**
     * Each chosen photo is fetched in full for its original file; the files are then saved, and
     * shared together once all are in.
     */
    private void start(String action) {
        if (session.isRapidClick()) return;
        List<JSONObject> selected = selectedPhotos();
        // With nothing marked, a notice is shown and none of the run state changes.
        if (selected.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請選擇照片")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        // Resets the per-run state that onPhotoDone compares against.
        pendingAction = action;
        totalCount = selected.size();
        doneCount = 0;
        photoUris.clear();
        View view = getLayoutInflater().inflate(R.layout.dialog_photomgt_upload, null);
        countText = view.findViewById(R.id.countText);
        countText.setText(String.format("%d / %d", doneCount, totalCount));
        countText.setVisibility(View.VISIBLE);
        // The count dialog can be cancelled, but that does not stop the requests; the chooser or
        // summary still appears once the count completes.
        loadDialog = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
        loadDialog.show();
        // All detail requests are sent at once. Their replies may return in any order, and only
        // the counter depends on them.
        for (JSONObject photo : selected) {
            try {
                JSONObject para = new JSONObject();
                para.put("method", "getPicDetail");
                para.put("id", photo.optInt("id"));
                new PhotoMgtApi(this).getPhoto("getPicDetail", session.getTargetUrlBase(), para, session.getAccessToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {
            case "getPicList":
                // Only the list reply dismisses the progress dialog; detail replies report through
                // the count dialog instead.
                progressDialog.dismiss();
                groups.clear();
                for (int i = 0; i < response.length(); i++) groups.add(response.getJSONObject(i));
                adapter.setItems(groups);
                break;
            case "getPicDetail":
                JSONObject photo = response.optJSONObject(0);
                // A missing photo or an empty original path counts as one failed photo, so the run
                // can still complete.
                String path = photo == null ? "" : photo.optString("ori_file_path");
                if (path.isEmpty()) {
                    onPhotoDone(null);
                } else {
                    // The file is named after the last path segment, so "a/b/123.jpg" saves as
                    // "123.jpg". A path with no slash gives lastIndexOf -1, so the whole path is
                    // kept.
                    FileDownloader.download(this, session.getTargetUrlBase().concat(path), path.substring(path.lastIndexOf("/") + 1));
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // A failed detail request is counted as a failure instead of showing an error dialog, so
        // one bad photo does not stall the run.
        if (apiName.equals("getPicDetail")) {
            onPhotoDone(null);
            return;
        }
        progressDialog.dismiss();
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onDownloadComplete(JSONObject param, String loadedFile) {
        Uri uri = null;
        // On Q and later, loadedFile is parsed directly as a Uri. Earlier versions resolve it as a
        // file and convert it with FilePicker. If that throws, the Uri stays null and the photo
        // counts as failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = Uri.parse(loadedFile);
        } else {
            try {
                File file = FilePicker.getFile(loadedFile);
                uri = FilePicker.getUriForFile(this, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Uri saved = uri;
        // onPhotoDone is posted to the UI thread because it updates views and dialogs.
        runOnUiThread(() -> onPhotoDone(saved));
    }

    private void onPhotoDone(Uri saved) {
        doneCount++;
        if (saved != null) photoUris.add(saved);
        if (countText != null) countText.setText(String.format("%d / %d", doneCount, totalCount));
        // Nothing more happens until every photo has answered. For example, with 3 chosen and one
        // failed, the third call finds doneCount 3 and photoUris size 2.
        if (doneCount < totalCount) return;
        if (loadDialog != null) loadDialog.dismiss();
        // A share run where no photo was saved falls through to the summary dialog, which then
        // reports every photo as failed.
        if (pendingAction.equals("share") && !photoUris.isEmpty()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
            shareIntent.setType("image/*");
            // FLAG_GRANT_READ_URI_PERMISSION lets the app chosen in the chooser read the content
            // Uris passed in EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, ""));
        } else {
            // The summary shows a completion message when every photo was saved; otherwise it
            // shows the saved count and the failed count, which is the total minus the saved.
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(photoUris.size() == totalCount ? "下載完畢" : String.format("已下載%d張，%d張失敗", photoUris.size(), totalCount - photoUris.size()))
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }

    @Override
    public void onItemAction(String action, JSONObject item) {
    }

    @Override
    public void onSelectionChanged(int selection) {
        // The count is recomputed each time from the "selected" flags across all groups.
        titleText.setText(String.format("已選擇%d張", selectedPhotos().size()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
