/*
 * Shows the user's photo albums from the server in a three-column grid and lets the user download,
 * share or delete the selected ones. onCreate stores the session and calls initComponents, which
 * wires the views and asks for the album list; the getPicList reply fills photoList and the
 * adapter. Download and share record pendingAction, open a counter dialog, request the photos of
 * the selected albums and download each one; onDownloadComplete counts finished files until the
 * total is reached, then shows a notice or a share chooser. Delete sends one request per selected
 * album, counts the replies in onSuccess and onFailure, and reloads the list after the last one.
 * Both flows share the totalCount and doneCount counters.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PhotoActionListener;
import app.adapter.PhotoAdapter;
import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.DividerItemDecoration;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class PhotoAlbumDownloadActivity extends NetworkStatusActivity implements ApiCallback, PhotoActionListener, DownloadCallback {

    /**
     * Log tag made of the class name after its last dot, e.g. "a.b.PhotoAlbumDownloadActivity"
     * becomes "PhotoAlbumDownloadActivity"; with no dot, lastIndexOf gives -1 and the whole name
     * is kept.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private FilePicker filePicker;
    private ImageTools imageLoader;
    private AccountData userInfo;
    private LayoutInflater layoutInflater;
    /**
     * Album objects from the last getPicList reply, also handed to the adapter; selection is read
     * from each object's "selected" flag and the photo total from its "count".
     */
    private ArrayList<JSONObject> photoList = new ArrayList<>();
    private ProgressDialog progressDialog;

    private RecyclerView photoGrid;
    private PhotoAdapter photoAdapter;

    /**
     * Progress counters used by both flows: delete counts albums (one request each), download and
     * share count photos taken from the albums' "count" fields. Each flow resets both to zero
     * before it starts.
     */
    private int totalCount = 0, doneCount = 0;

    /**
     * Either "download" or "share" once a button is tapped; handleAlbumPhotos closes the dialog
     * without downloading for any other value, including the initial empty string.
     */
    private String pendingAction = "";

    /**
     * Uris of the downloaded files, collected for the share intent; replaced by a new list on each
     * getAlbumPhoto reply.
     */
    ArrayList<Uri> photoUris = new ArrayList<Uri>();

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    // --------------------------
    // ---------- View ----------
    // --------------------------
    private void initComponents() {
        // Order matters: setupClickListeners needs the buttons found by initViews, and
        // requestPicList comes last because its reply is pushed into the adapter that initViews
        // creates.
        filePicker = new FilePicker(this);
        imageLoader = new ImageTools(this);

        userInfo = AccountRepository.getInstance(this).getAccount();

        layoutInflater = LayoutInflater.from(this);

        progressDialog = new ProgressDialog(this);

        initViews();
        initExtras();
        setupClickListeners();
        requestPicList();
    }

    ImageView closeButton;
    AlleTextView titleText;
    ImageView shareButton;
    ImageView downloadButton;
    ImageView deleteButton;

    private void initViews() {
        photoGrid = findViewById(R.id.gridRecycle);
        photoGrid.addItemDecoration(new DividerItemDecoration(this));

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        photoGrid.setLayoutManager(gridLayoutManager);

        photoAdapter = new PhotoAdapter(this);
        photoAdapter.setViewMode("3");
        photoGrid.setAdapter(photoAdapter);

        closeButton = findViewById(R.id.closeBtn);
        titleText = findViewById(R.id.titleText);
        shareButton = findViewById(R.id.shareBtn);
        downloadButton = findViewById(R.id.downloadBtn);
        deleteButton = findViewById(R.id.delBtn);
    }

    private void initExtras() {
    }

    private void setupClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps the session reports as too rapid are dropped, so a quick double tap does
                // not open two counter dialogs and start two sets of downloads.
                if(session.isRapidClick()){
                    return;
                }

                pendingAction = "download";

                showUploadDialog();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(session.isRapidClick()){
                    return;
                }

                pendingAction = "share";

                showUploadDialog();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(PhotoAlbumDownloadActivity.this)
                        .setTitle("警告")
                        .setMessage("是否要刪除已選擇的相簿?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Here totalCount counts selected albums, not photos; each
                                // deleteAlbum reply, success or failure, raises doneCount until
                                // the two meet.
                                progressDialog.show();
                                totalCount = 0;
                                doneCount = 0;
                                for(int j = 0; j < photoList.size() ; j++){
                                    JSONObject jsonObject = photoList.get(j);
                                    if(jsonObject.optBoolean("selected")){
                                        int albumId = jsonObject.optInt("id");
                                        deleteAlbum(albumId);
                                        totalCount++;
                                    }
                                }
                            }
                        }).setNeutralButton("取消", null).show();
            }
        });
    }

    // --------------------------------------------
    // ---------- Download progress dialog ----------
    // --------------------------------------------
    private AlertDialog uploadDialog;
    private AlleTextView countText;

    /**
     * Builds the id list and photo total from the selected albums, e.g. ids 4 and 9 with counts 3
     * and 2 give "4,9" and a counter of "0 / 5".
     */
    private void showUploadDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_upload, null);
        uploadDialog = new AlertDialog.Builder(this).create();
        uploadDialog.setView(v);
        // The dialog can only be closed by code: after the last download, on an empty or failed
        // getAlbumPhoto reply, or when pendingAction is neither download nor share.
        uploadDialog.setCancelable(false);

        countText = v.findViewById(R.id.countText);

        uploadDialog.show();

        totalCount = 0;
        doneCount = 0;

        String albumIds = "";

        for(int i = 0; i < photoList.size() ; i++){
            JSONObject jsonObject = photoList.get(i);
            if(jsonObject.optBoolean("selected")){
                albumIds = albumIds.concat(",");
                albumIds = albumIds.concat(String.valueOf(jsonObject.optInt("id")));

                totalCount += jsonObject.optInt("count");
            }
        }

        // Every id is appended after a comma, so only the leading one is removed; with no
        // selection the string stays empty.
        if(albumIds.startsWith(",")){
            albumIds = albumIds.substring(1);
        }

        String format = "%d / %d";
        String textCount = String.format(format, doneCount, totalCount);
        countText.setText(textCount);
        countText.setVisibility(View.VISIBLE);

        AppLog.log(simpleName, "album_ids = " + albumIds);
        requestAlbumPhotos(albumIds);
    }

    // -------------------------------
    // ---------- RecyclerView Items ----------
    // -------------------------------
    @Override
    public void onItemAction(String action, JSONObject item) {

    }

    public void closeActivity() {
        this.finish();
    }

    @Override
    public void onSelectionChanged(int selCount) {
        // selCount is not used; the title shows the sum of "count" over selected albums, e.g.
        // counts 3 and 2 show "5".
        int picCount = 0;
        for(int i = 0; i < photoList.size() ; i++){
            JSONObject jsonObject = photoList.get(i);
            if(jsonObject.optBoolean("selected")){
                picCount += jsonObject.optInt("count");
            }
        }

        titleText.setText(String.valueOf(picCount));
    }


    @Override
    public void onDownloadComplete(JSONObject jsonObject, String loadedFile) {
        // Counted before the Uri is resolved, so a file whose Uri cannot be built still counts
        // toward completion.
        doneCount++;

        Uri uri = null;

        // From Android Q on, the loaded value is parsed directly as a Uri. On older versions it is
        // resolved to a File first and shared through the app's FileProvider.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            uri = Uri.parse(loadedFile);
        }else{
            try {
                // If resolving the file throws, the catch leaves uri null and that null is still
                // added to photoUris.
                File file = FilePicker.getFile(loadedFile);
                AppLog.log(simpleName, "loadedFile = " + file.getAbsolutePath());

                uri = FilePicker.getUriForFile(this, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        photoUris.add(uri);

        // The counter text and dialogs are views, so their updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String format = "%d / %d";
                String loadCount = String.format(format, doneCount, totalCount);
                countText.setText(loadCount);

                // Completion compares against the album "count" total, not the reply length: with
                // totalCount 5 the fifth callback closes the dialog.
                if(doneCount >= totalCount){
                    uploadDialog.dismiss();

                    if(pendingAction.equals("download")){
                        new AlertDialog.Builder(PhotoAlbumDownloadActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("下載完畢")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }else if(pendingAction.equals("share")){
                        // Sends all collected Uris in one intent and grants read access so the
                        // receiving app can open the FileProvider content; the chooser has an
                        // empty title.
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, ""));
                    }
                }
            }
        });
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject jsonData) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + response);

        // apiName matches the name given when the request was sent, which routes each reply to its
        // handler.
        switch (apiName){
            case "getAlbumPhoto":
                handleAlbumPhotos(response);
                break;
            case "deleteAlbum":
                // After the last reply the album list is reloaded so deleted albums disappear from
                // the grid.
                doneCount++;
                if(doneCount >= totalCount){
                    requestPicList();
                    progressDialog.dismiss();
                    Toast.makeText(this,"已刪除完畢", Toast.LENGTH_LONG).show();
                }
                break;
            case "getPicList":
                handlePicList(response, jsonData);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            String msg;
            // Falls back to a resource string when the error has no message; a JSONException from
            // getString is caught below.
            if (error.has("message")) {
                msg = error.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Show the message without the prefix up to its first colon
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();

            switch (apiName){
                case "deleteAlbum":
                    // Failed deletions count too, so the progress dialog still closes and the list
                    // reloads, but without the success toast.
                    doneCount++;
                    if(doneCount >= totalCount){
                        requestPicList();
                        progressDialog.dismiss();
                    }
                    break;
                case "getAlbumPhoto":
                    // No download will start after a failed photo request, so the non-cancelable
                    // counter dialog must be closed here.
                    uploadDialog.dismiss();
                    break;
                default:
                    break;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // -----------------------------
    // ---------- Handlers ----------
    // -----------------------------
    private void handleAlbumPhotos(JSONArray response) throws JSONException {
        // An empty reply would never trigger onDownloadComplete, so the non-cancelable dialog is closed
        // here instead.
        if (response.length() < 1) {
            uploadDialog.dismiss();
            return;
        }

        // A new list per reply keeps Uris from an earlier download or share out of the next share
        // intent.
        photoUris = new ArrayList<>();

        if (pendingAction.equals("download") || pendingAction.equals("share")) {
            for (int i = 0; i < response.length(); i++) {
                JSONObject photoObj = response.getJSONObject(i);

                String oriFilePath = photoObj.optString("ori_file_path");
                // The download URL is built from the server base URL with the file path appended.
                // The local file name is the part of the path after the last "/".
                String url = session.getTargetUrlBase().concat(oriFilePath);

                AppLog.log(simpleName, "i = " + i);

                // E.g. a path "albums/7/img.jpg" saves as "img.jpg"; a path with no slash keeps
                // its whole text as the file name.
                FileDownloader.download(this, url, oriFilePath.substring(oriFilePath.lastIndexOf("/") + 1));
            }
        } else {
            uploadDialog.dismiss();
        }
    }

    private void handlePicList(JSONArray response, JSONObject jsonData) throws JSONException {
        // The list is replaced, not merged, so selection flags from the previous list are dropped
        // when the grid reloads.
        photoList = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            photoList.add(jsonObject);
        }

        photoAdapter.setItems(photoList);
    }

    // ------------------------------
    // ---------- Backed apis ----------
    // ------------------------------

    protected void requestAlbumPhotos(String albumIds) {
        try {
            JSONObject jsonPara = new JSONObject();
            jsonPara.put("method", "getAlbumPhoto");
            jsonPara.put("album_ids", albumIds);

            // Parents send the linked student's idno when the student store finds one; otherwise,
            // and for any other role, the account's own identity is sent.
            String idno = userInfo.getIdentity();
            if (userInfo.getRole().equals("par")) {
                StudentInfo stdInfo = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
                if (stdInfo != null) {
                    idno = stdInfo.getIdno();
                }
            }
            jsonPara.put("idno", idno);

            PhotoMgtApi galleryApi = new PhotoMgtApi(this);
            // The name passed here is the one onSuccess and onFailure switch on; exceptions while
            // building or sending are only printed, leaving the counter dialog open.
            galleryApi.getPhoto("getAlbumPhoto",  session.getTargetUrlBase(), jsonPara, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a single album id; callers count the requests so the replies can be matched against
     * totalCount.
     */
    protected void deleteAlbum(int albumId) {
        try {
            JSONObject jsonPara = new JSONObject();
            jsonPara.put("id", albumId);

            PhotoMgtApi galleryApi = new PhotoMgtApi(this);
            galleryApi.deleteAlbum(session.getTargetUrlBase(), jsonPara,  session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestPicList() {
        try {
            JSONObject jsonPara = new JSONObject();
            jsonPara.put("method", "getPicList");
            // Asks for all albums, using the same idno rule as requestAlbumPhotos.
            jsonPara.put("type", "all");

            String idno = userInfo.getIdentity();
            if (userInfo.getRole().equals("par")) {
                StudentInfo stdInfo = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
                if (stdInfo != null) {
                    idno = stdInfo.getIdno();
                }
            }
            jsonPara.put("idno", idno);

            PhotoMgtApi galleryApi = new PhotoMgtApi(this);
            galleryApi.getPhoto("getPicList",  session.getTargetUrlBase(), jsonPara, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session must be set before initComponents, since the click handlers and every
        // request read it.
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_photo_album_download);

        initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press closes the activity and consumes the event; repeated key
        // events go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
