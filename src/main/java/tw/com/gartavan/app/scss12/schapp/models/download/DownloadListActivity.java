/*
 * Lists the files of one module's download area, lets the user download and open a file, and lets
 * them upload a photo or file and delete entries. On creation the module name and mode are
 * resolved, the toolbar is shown, and the list is requested through DownloadAreaService. Results
 * come back through onSuccess, which fills the shared items list for the inner adapter, or reloads
 * after an upload or delete. A mode of "4" is shared state that decides both the toolbar mode and
 * whether rows show a delete button. Errors from the service show a dialog whose confirm button
 * closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import app.callback.ApiCallback;

import app.api.DownloadAreaService;
import app.api.UploadService;

import app.data.AccountRepository;
import app.data.ModuleAuthStore;

import app.util.DateTools;

import app.core.AppLog;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;

import app.model.AccountData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class DownloadListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {

    /**
     * Keeps only the simple class name for log tags, e.g. "a.b.DownloadListActivity" becomes
     * "DownloadListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView recyclerView;
    private DownloadListAdapter adapter;
    /**
     * Read directly by the adapter, so replacing this reference in showList is enough for the next
     * notifyDataSetChanged to show the new rows.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private AlleTextView noDataText;

    private String programName;
    /**
     * Stays "3" from the constructor until loadProgramName replaces it with the stored auth value;
     * "4" enables the delete buttons and the alternate toolbar mode.
     */
    private String programMode;
    private AccountData accountData;

    private final int reserved1 = 0;
    private final int reserved2 = 0;

    private ImageTools imagePicker;
    private FilePicker filePicker;
    /**
     * Set by the camera choice and read back when the camera result arrives in onActivityResult.
     */
    private File pendingPhotoFile = null; //拍照先前的archive file

    private String mimeType = "";

    public DownloadListActivity() {
        this.mimeType = "";
        this.programName = "";
        this.programMode = "3";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.models_download_list);
        initData();
    }

    private void loadProgramName() {
        programName = getIntent().getStringExtra("program_name");
        // The auth is looked up with the name as received, before any renaming below, so
        // "web-clm2" is the key used for that module.
        programMode = ModuleAuthStore.getInstance(this).getAuth(programName);
        // "web-clm2" is sent to the server as "app-clm2". For that module the mode becomes "4"
        // when isHeadOrItStaff() is true, which turns on deletion; otherwise the stored auth stays.
        if(programName.equals("web-clm2")) {
            programName = "app-clm2";
            AccountRepository accountRepository = AccountRepository.getInstance(this);
            if(accountRepository.isHeadOrItStaff()) {
                programMode = "4";
            }
        }
    }

    /**
     * The order matters: the adapter must exist before bindViews attaches it, and loadProgramName
     * must run before the toolbar is chosen from programMode and before loadFileList sends
     * programName.
     */
    private void initData() {
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        this.accountData = accountRepository.getAccount();
        this.adapter = new DownloadListAdapter(this);
        this.filePicker = new FilePicker(this);
        this.imagePicker = new ImageTools(this);
        this.loadProgramName();

        // Mode "4" shows the toolbar with mode 113 and any other mode with 4; the value passed is
        // only forwarded to ToolbarFragment.
        if(programMode.equals("4")) {
            showTopFragment("下載專區", 113);
        }
        else {
            showTopFragment("下載專區", 4);
        }
        bindViews();
        loadFileList();
    }

    /**
     * 顯示列表
     */
    private void showList(final JSONArray datas) throws JSONException {
        items = new ArrayList<>();
        for (int i = 0; i < datas.length(); i++) {
            final JSONObject item = datas.getJSONObject(i);
            items.add(item);
        }

        if(datas.length() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        }
        else {
            noDataText.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        this.noDataText = findViewById(R.id.nodata);
        this.recyclerView = findViewById(R.id.listRecycle);
        final LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 顯示上方Fragment
     */
    private void showTopFragment(final String programName, final int mode) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final Fragment target = fm.findFragmentById(R.id.modeltopLayout);
        if (target == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(programName, mode));
            ft.commit();
        }
        else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(programName, mode));
            ft.commit();
        }
    }

    @Override
    public void onCancel() {
        // Used by the back key and the error dialog, so both simply close this screen.
        finish();
    }

    @Override
    public void onConfirm() {
        // A confirm from the toolbar opens the source chooser for an upload.
        onReset2();
    }

    @Override
    public void onReset2() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇照片來源");
        builder.setSingleChoiceItems(new String[] { "相機", "圖片庫", "檔案庫" }, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();

                switch (which) {
                    case 0:
                        // Keeps the returned file so the camera result can later fix its
                        // orientation and upload it.
                        pendingPhotoFile = imagePicker.captureImage();
                        break;
                    case 1:
                        mimeType = "image/*";
                        filePicker.pick(mimeType);
                        break;
                    case 2:
                        mimeType = "";
                        filePicker.pick("application/*");
                        break;
                }
            }
        });
        builder.setNeutralButton("取消", null);
        builder.show();
    }

    /**
     * 下載完成
     */
    @Override
    public void onDownloadComplete(final JSONObject item, final String path) {
        // All work is posted to the UI thread, so the Toast and the open call run there whichever
        // thread reports completion.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadListActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);

                // From Android Q on the path is treated as a content URI string; on older versions
                // it is treated as a file path, and an IOException there is only logged, so the
                // file just does not open.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final Uri uri = Uri.parse(path);
                    FilePicker.openUri(DownloadListActivity.this, uri);
                }
                else {
                    try {
                        final File file = FilePicker.fileFromPath(path);
                        FilePicker.openFile(DownloadListActivity.this, file);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            // Falls back to the unknown-error string when the response has no "message" key.
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Token expired" becomes "Token
            // expired"; with no colon indexOf gives -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);

            // Not cancelable, so the only way out is confirm, which closes the screen.
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the entry's uuid to the delete call; onSuccess reloads the list when it reports
     * apiName "delete". Any exception is only logged, leaving the list unchanged.
     */
    protected void deleteDownloadFile(final String uuid) {
        final JSONObject extra = new JSONObject();
        try {
            extra.put("uuid", uuid);
            DownloadAreaService service = new DownloadAreaService(this);
            service.deleteDownloadArea(SchoolApp.getInstance().getTargetUrlBase(), extra, SchoolApp.getInstance().getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finds at most one path to upload; an empty path at the end means nothing is sent.
        try {
            String imgPath = "";

            // Request code 9973 is handed to filePicker regardless of resultCode; when several
            // files come back, each pass overwrites imgPath, so only the last file is uploaded.
            if (requestCode == 9973) {
                filePicker.handleActivityResult(requestCode, resultCode, data);
                final File[] files = filePicker.getFiles();
                for (int i = 0; i < files.length; i++) {
                    imgPath = files[i].getAbsolutePath();
                }
            }
            else if (requestCode == 9981 && resultCode == RESULT_OK) {
                if(pendingPhotoFile != null) {
                    imagePicker.fixOrientation(pendingPhotoFile);
                    imgPath = pendingPhotoFile.getAbsolutePath();
                }
            }

            if(!imgPath.isEmpty()) {
                uploadFile(imgPath);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, closing the screen and stopping the event there;
        // repeats and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true; // return true表示事件完全處理完成, 不繼續傳播
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 網路接口
     */
    protected void loadFileList() {
        final JSONObject extra = new JSONObject();
        try {
            extra.put("module_name", programName);

            DownloadAreaService service = new DownloadAreaService(this);
            service.getDownloadArea(SchoolApp.getInstance().getTargetUrlBase(), extra, SchoolApp.getInstance().getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void uploadFile(final String path) {
        // Without a network only a short Toast is shown and no upload is attempted.
        if(SchoolApp.getInstance().isNetworkAvailable(this)) {
            UploadService uploader = new UploadService(this);
            JSONObject extra = new JSONObject();
            try {
                extra.put("module_name", programName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            uploader.uploadDownloadAreaData(SchoolApp.getInstance().getTargetUrlBase(), extra, SchoolApp.getInstance().getAccessToken(), path);
        }
        else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ApiCallback
     */
    @Override
    public void onSuccess(final JSONArray data, final String apiName, final JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName +  " para = " + data);
        AppLog.log(tag, "ApiName = " + apiName +  " extra = " + extra);
        // "get" refills the list; "uploadData" and "delete" fetch the list again so it reflects
        // the change; any other apiName is ignored.
        switch (apiName) {
        case "get":
            showList(data);
            break;

        case "uploadData":
            loadFileList();
            break;

        case "delete":
            loadFileList();
            break;
        }
    }

    /**
     * 自訂RecyclerView
     */
    class DownloadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public DownloadListAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the outer items field on each call, so the count follows whichever list
            // showList last installed.
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final JSONObject item = items.get(position);
            // The cast holds because onCreateViewHolder only ever creates FileViewHolder.
            final FileViewHolder fileViewHolder = (FileViewHolder) holder;

            // optString returns an empty string for a missing key, so a row without a field shows
            // blank text or, for file_ext, the generic icon.
            final String fileName = item.optString("file_name");
            final String conTime = item.optString("con_time");
            final String fileExt = item.optString("file_ext");
            final String date = DateTools.formatWithPattern(conTime, false, "8");

            fileViewHolder.titleText.setText(fileName);
            fileViewHolder.dateText.setText(date);

            // Matching is exact and case-sensitive, so "JPG" or "jpeg" fall to the generic file
            // icon.
            switch (fileExt) {
                case "doc":
                case "docx":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_doc);
                    break;
                case "jpg":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_jpg);
                    break;
                case "mp3":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_mp3);
                    break;
                case "mp4":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_mp4);
                    break;
                case "pdf":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_pdf);
                    break;
                case "png":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_png);
                    break;
                case "ppt":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_ppt);
                    break;
                case "txt":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_txt);
                    break;
                case "xls":
                case "xlsx":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_xls);
                    break;
                case "xml":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_xml);
                    break;
                case "zip":
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_zip);
                    break;
                default:
                    fileViewHolder.iconView.setImageResource(R.drawable.icon_file);
                    break;
            }

            // New listeners are set on every bind and replace the old ones, so a recycled row
            // always acts on the item now shown in it.
            fileViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String filePath = item.optString("file_path");
                    // The download URL is the value returned by getTargetUrlBase() with file_path
                    // appended directly, with no separator added.
                    final String url = SchoolApp.getInstance().getTargetUrlBase().concat(filePath);

                    // The activity is passed in as the context for the download.
                    FileDownloader.download(DownloadListActivity.this, url, fileName);
                }
            });

            fileViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation with the file name shown; only confirm sends the
                    // delete, and cancel just closes the dialog.
                    new AlertDialog.Builder(DownloadListActivity.this).setTitle(R.string.notice)
                            .setCancelable(false)
                            .setMessage(String.format("是否要刪除檔案-%s?", fileName))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    final String uuid = item.optString("uuid");
                                    deleteDownloadFile(uuid);
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                }
            });

            // Set on every bind so a recycled row never keeps a visibility from its earlier item.
            if(programMode.equals("4")) {
                fileViewHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            else {
                fileViewHolder.deleteButton.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
            // Inflated with parent but not attached, as RecyclerView requires, so its layout
            // params come from the parent.
            final View contactView = inflater.inflate(R.layout.models_download_list_item, parent, false);
            return new FileViewHolder(contactView);
        }

        /**
         * 自訂ViewHolder
         */
        class FileViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView deleteButton;
            ImageView iconView;

            FileViewHolder(final View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                deleteButton = itemView.findViewById(R.id.delBtn);
                iconView = itemView.findViewById(R.id.icon);
            }
        }
    }
}
