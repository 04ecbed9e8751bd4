/*
 * Shows one channel announcement and lets the user like it, share it, subscribe to its channel,
 * open its attachments and, with permission, edit, approve, reject or delete it. init reads the
 * announcement JSON from the launching intent, builds the toolbar, views and listeners, then
 * starts the detail fetch; each API reply comes back through onSuccess or onFailure, keyed by an
 * api name string. requestData holds the intent's uuid and keys the fetch, like, read, approval
 * and share calls. detailData holds the last fetched record and feeds edit, settings, subscribe
 * and view logging. Actions that change data call setResult(RESULT_OK) and usually reload, and
 * attachment downloads finish in onDownloadComplete.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexboxLayout;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import app.callback.ApiCallback;

import app.api.AnnPushApi;
import app.api.EduPointService;

import app.base.NetworkStatusActivity;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;

import app.util.DateTools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;

public class AppChannelDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {

    /**
     * The tag is the text after the last dot of the full class name, so
     * "a.b.AppChannelDetailActivity" gives "AppChannelDetailActivity"; it is only used as the log
     * tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    // Bind Control
    private ImageView photoView, likeBtnPic;
    private LinearLayout fileLayout, picLayout, urlLayout;
    private RelativeLayout calcLayout;
    private LinearLayout shareBtn, likeBtn, subLayout;
    private RelativeLayout manageLayout, reviewLayout;
    private LinearLayout subscribeBtn, settingBtn;
    private AlleTextView titleText, dateText, contentText, readCountText, likeCountText, likeBtnText, issueText;
    private FlexboxLayout notiLayout;
    private ImageView headshotPic, subscribePic;
    private AlleTextView channelText, countText, positionText, subscribeText, teanameText, duringText;
    private LinearLayout readAuthLayout;
    private AlleTextView readAuthText;
    private CardView confirmCard, rejectCard, deleteCard, editCard;

    /**
     * Read from the "isFromList" extra; only when it is true does readIntentData also read the
     * "list_type" extra into listType.
     */
    private boolean isFromList;
    /**
     * Read from the "showManageView" extra; bindDetail shows the setting button only when this is
     * true.
     */
    private boolean showManageView;

    private ToolbarFragment toolbarFragment;

    private SchoolApp session;
    private ProgressDialog progressDialog;

    /**
     * Parsed from the "data" extra. Its uuid keys the detail fetch, like, read mark, approval and
     * share link, and its channel_name titles the toolbar.
     */
    private JSONObject requestData = new JSONObject();
    /**
     * Replaced by the first element of each successful detail reply. Until the first load it is
     * empty, so the edit, setting and subscribe handlers would read empty strings and false.
     */
    private JSONObject detailData = new JSONObject();
    private AccountData userInfo;
    /**
     * Replaced by the "role_list" array of a getOption reply; roleMap is keyed by each item's
     * "value", and a repeated value overwrites the earlier item.
     */
    private JSONArray roleList = new JSONArray();
    /**
     * Never cleared, so entries from earlier getOption replies stay alongside new ones.
     */
    private final HashMap<String, JSONObject> roleMap = new HashMap<>();
    private LayoutInflater inflater;

    private String listType;
    /**
     * Passed through unchanged to the edit screen as "tg_chat_uuid".
     */
    private String tgChatUuid;

    /**
     * The layout must be set before init, because findViews looks up its ids and the listeners and
     * tourist branch use those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_app_channel_detail);
        init();
    }

    /**
     * 234 is the request code the edit card starts the edit screen with. The detail is reloaded
     * whatever the result, so edits show up, and only RESULT_OK is passed up to this screen's
     * caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 234) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
            loadDetail();
        }
    }

    /**
     * Only the first back-key event (repeat count 0) is handled; it closes the screen and consumes
     * the key, while repeats of a held key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
        Callback
     */
    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }


    /**
     * Routes each reply by apiName. getEduAnnpush binds the record, getOption fills the roles, and
     * read only reports a change. like reloads without setting a result, while approve and both
     * subscribe calls set RESULT_OK and reload. Names not listed are ignored.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        AppLog.log(tag, "ApiName = " + apiName + " extra = " + jsonObject);

        switch (apiName) {
            case "getEduAnnpush":
                // The progress dialog is dismissed here on a successful detail load, and in
                // onFailure when the detail load fails.
                progressDialog.dismiss();
                bindDetail(para, jsonObject);
                break;
            case "read":
                setResult(RESULT_OK);
                break;
            case "getOption":
                loadRoles(jsonObject);
                break;
            case "like":
                loadDetail();
                break;
            case "approve":
                setResult(RESULT_OK);
                loadDetail();
                break;
            case "insertSubscribe":
            case "updateSubscribe":
                setResult(RESULT_OK);
                loadDetail();
                break;
        }
    }

    /**
     * The progress dialog is closed only for a failed detail load; every failure shows an error
     * dialog, and any exception while building it is printed.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            if ("getEduAnnpush".equals(apiName) && progressDialog != null) {
                progressDialog.dismiss();
            }
            String errorMsg = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Not found" becomes "Not found". With
            // no colon, indexOf returns -1 and substring(0) keeps the whole message.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadComplete(JSONObject jsonObject, String path) {
        // The toast and file opening are posted through runOnUiThread so they run on the main
        // thread, whichever thread the downloader reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppChannelDetailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);
                // On Android 10 (Q) and later the path is parsed as a Uri and opened directly.
                // Earlier versions convert it to a File, and if that throws IOException the trace
                // is printed and nothing is opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(AppChannelDetailActivity.this, uri);
                } else {
                    try {
                        File file = FilePicker.toFile(path);
                        FilePicker.openFile(AppChannelDetailActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /*
        Private Methods
     */
    private void init() {
        // The order matters: the account and inflater come first, then intent data, then the
        // toolbar, views, listeners and fetch. findViews must run before setListeners and before
        // the tourist branch touches the buttons.
        this.userInfo = AccountRepository.getInstance(this).getAccount();
        this.inflater = LayoutInflater.from(this);
        readIntentData();

        if (requestData == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("資料異常")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }

        // The toolbar title is the channel_name from the intent, and optString gives an empty
        // title if it is absent.
        showTopFragment(requestData.optString("channel_name"), 4);
        findViews();
        setListeners();
        loadDetail();
        // Signed-in roles also fetch role options and mark the announcement read. The "tourist"
        // role skips both and hides the like, share, subscribe, position and subscription views.
        if (!userInfo.getRole().equals("tourist")) {
            loadOptions();
            markRead();
        } else {
            this.likeBtn.setVisibility(View.GONE);
            this.shareBtn.setVisibility(View.GONE);
            this.subscribeBtn.setVisibility(View.GONE);
            this.positionText.setVisibility(View.GONE);
            this.subLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds targetLayout with one tappable row per URL entry. A missing filename or filepath
     * becomes an empty string, and an entry that is not a JSON object is skipped with a trace
     * while the rest are still added.
     */
    private void addUrlItems(JSONArray array, LinearLayout targetLayout, boolean isNew) {
        targetLayout.removeAllViews();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                String filename = obj.has("filename") ? obj.getString("filename") : "";
                String filepath = obj.has("filepath") ? obj.getString("filepath") : "";
                // The row is inflated without a parent, so its layout params are set here; the top
                // margin of half a margin spaces the stacked rows.
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                final TextView nameText = (AlleTextView) view.findViewById(R.id.nameText);
                final ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
                final ImageView iconImage = (ImageView) view.findViewById(R.id.iconImage);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(params);
                iconImage.setImageResource(R.drawable.icon_url);
                nameText.setText(filename);

                final String item_url = filepath;
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // HTML-escaped ampersands in the stored URL are turned back into "&"
                        // before the URI is parsed. For example, "a?x=1&amp;y=2" becomes
                        // "a?x=1&y=2".
                        String item_url_clear = item_url.replaceAll("&amp;", "&");
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(item_url_clear));
                        startActivity(browse);
                    }
                });

                // The delete icon from the shared row layout is hidden because rows here are
                // read-only.
                delBtn.setVisibility(View.GONE);

                targetLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the rows the same way as addUrlItems but with a file icon. A tap downloads the file
     * instead of opening a browser.
     */
    private void addFileItems(JSONArray array, LinearLayout targetLayout, boolean isNew) {
        targetLayout.removeAllViews();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                String filename = obj.has("filename") ? obj.getString("filename") : "";
                String filepath = obj.has("filepath") ? obj.getString("filepath") : "";
                // true only when the key exists and getBoolean succeeds; a value that is not a
                // boolean throws JSONException and skips that entry.
                boolean fileIsNew = obj.has("isNew") && obj.getBoolean("isNew");
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                final TextView nameText = (AlleTextView) view.findViewById(R.id.nameText);
                final ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
                final ImageView iconImage = (ImageView) view.findViewById(R.id.iconImage);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(params);
                iconImage.setImageResource(R.drawable.icon_file_blue2);
                nameText.setText(filename);

                final String item_url = filepath;
                final String item_filename = filename;
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file path is relative and gets appended to the value from
                        // getTargetUrlBase() to form the download URL. The result comes back
                        // through onDownloadComplete.
                        String fullUrl = session.getTargetUrlBase().concat(item_url);
                        FileDownloader.download(AppChannelDetailActivity.this, fullUrl, item_filename);
                    }
                });

                delBtn.setVisibility(View.GONE);

                targetLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds targetLayout with one square thumbnail per photo entry, spaced by a right margin.
     * Tapping a thumbnail opens the full image in FullScreenPicDialog, and entries that fail to
     * parse are skipped with a trace.
     */
    private void addPhotoItems(JSONArray array, LinearLayout targetLayout, boolean isNew) {
        targetLayout.removeAllViews();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                String filename = obj.has("filename") ? obj.getString("filename") : "";
                String filepath = obj.has("filepath") ? obj.getString("filepath") : "";
                boolean photoIsNew = obj.has("isNew") && obj.getBoolean("isNew");
                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);
                final ImageView picView = (ImageView) view.findViewById(R.id.picView);
                final ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
                view.setLayoutParams(params);
                // The thumbnail side is one fifth of session.getScreenWidth(). For example,
                // 1000 gives 200 px square.
                picView.getLayoutParams().height = session.getScreenWidth() / 5;
                picView.getLayoutParams().width = session.getScreenWidth() / 5;

                // Photos flagged isNew load filepath as-is. All others are prefixed with
                // getTargetUrlBase(), like files and the cover.
                if (photoIsNew) {
                    Glide.with(this).load(filepath).into(picView);

                    final String fullUrl = filepath;
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImageDialog(fullUrl);
                        }
                    });
                } else {
                    final String fullUrl = session.getTargetUrlBase().concat(filepath);
                    Glide.with(this).load(fullUrl).into(picView);

                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FullScreenPicDialog(AppChannelDetailActivity.this, fullUrl).show();
                        }
                    });
                }

                delBtn.setVisibility(View.GONE);

                targetLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void readIntentData() {
        // All extras are read here. If "data" is not valid JSON, the JSONException is printed,
        // requestData keeps its previous value and listType is not read.
        String data = getIntent().getStringExtra("data");
        this.isFromList = getIntent().getBooleanExtra("isFromList", false);
        this.showManageView = getIntent().getBooleanExtra("showManageView", false);
        this.tgChatUuid = getIntent().getStringExtra("tg_chat_uuid");
        System.out.println("getDataFromIntent=" + data);
        try {
            requestData = new JSONObject(data);
            if (isFromList) {
                this.listType = getIntent().getStringExtra("list_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        // Each cast must match the view type in models_app_channel_detail; note that likeCountText
        // binds R.id.likeBtnCountText and deleteCard binds R.id.delBtn.
        this.photoView = (ImageView) findViewById(R.id.photoView);
        this.likeBtnPic = (ImageView) findViewById(R.id.likeBtnPic);
        this.calcLayout = (RelativeLayout) findViewById(R.id.calcLayout);
        this.likeBtn = (LinearLayout) findViewById(R.id.likeBtn);
        this.shareBtn = (LinearLayout) findViewById(R.id.shareBtn);
        this.fileLayout = (LinearLayout) findViewById(R.id.fileLayout);
        this.picLayout = (LinearLayout) findViewById(R.id.picLayout);
        this.urlLayout = (LinearLayout) findViewById(R.id.urlLayout);
        this.titleText = (AlleTextView) findViewById(R.id.titleText);
        this.dateText = (AlleTextView) findViewById(R.id.dateText);
        this.contentText = (AlleTextView) findViewById(R.id.contentText);
        this.readCountText = (AlleTextView) findViewById(R.id.readCountText);
        this.likeBtnText = (AlleTextView) findViewById(R.id.likeBtnText);
        this.likeCountText = (AlleTextView) findViewById(R.id.likeBtnCountText);
        this.issueText = (AlleTextView) findViewById(R.id.issueText);
        this.manageLayout = (RelativeLayout) findViewById(R.id.manageLayout);
        this.headshotPic = (ImageView) findViewById(R.id.headshotPic);
        this.channelText = (AlleTextView) findViewById(R.id.channelText);
        this.countText = (AlleTextView) findViewById(R.id.countText);
        this.positionText = (AlleTextView) findViewById(R.id.positionText);
        this.settingBtn = (LinearLayout) findViewById(R.id.settingBtn);
        this.subscribeBtn = (LinearLayout) findViewById(R.id.subscribeBtn);
        this.subscribePic = (ImageView) findViewById(R.id.subscribePic);
        this.subscribeText = (AlleTextView) findViewById(R.id.subscribeText);
        this.reviewLayout = (RelativeLayout) findViewById(R.id.reviewLayout);
        this.teanameText = (AlleTextView) findViewById(R.id.teanameText);
        this.duringText = (AlleTextView) findViewById(R.id.duringText);
        this.confirmCard = (CardView) findViewById(R.id.confirmBtn);
        this.rejectCard = (CardView) findViewById(R.id.rejectBtn);
        this.deleteCard = (CardView) findViewById(R.id.delBtn);
        this.editCard = (CardView) findViewById(R.id.editBtn);
        this.readAuthLayout = (LinearLayout) findViewById(R.id.readAuth);
        this.readAuthText = (AlleTextView) findViewById(R.id.readText);
        this.notiLayout = (FlexboxLayout) findViewById(R.id.notiLayout);
        this.subLayout = (LinearLayout) findViewById(R.id.subLayout);
    }

    private void setListeners() {
        // Sets up click handlers on views from findViews, so it must run after it. Handlers read
        // requestData or detailData at tap time, not at setup time.
        this.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is getTargetUrlBase() plus a fixed view path plus the
                // announcement uuid. Nothing is shared if the uuid is missing, because the text
                // still ends in the path.
                String shareUrl = session.getTargetUrlBase()
                        .concat("module/annpush/module/annpush/ap/view/")
                        .concat(requestData.optString("uuid"));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
                startActivity(Intent.createChooser(shareIntent, "Share URL"));
            }
        }); // shareBtn

        this.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        }); // likeBtn

        // The confirm, reject and delete cards all call submitApproval and differ only in the
        // status string they send: "1", "3" and "0".
        this.confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitApproval("1");
            }
        }); // approveBtn

        this.rejectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitApproval("3");
            }
        }); // rejectBtn

        this.deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitApproval("0");
            }
        }); // deleteBtn

        this.editCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is dropped when session.isRapidClick() returns true, so repeated taps do
                // not open the edit screen twice.
                if (session.isRapidClick()) return;

                Intent intent = new Intent(AppChannelDetailActivity.this, AppChannelEditActivity.class);
                // The edit screen gets the whole fetched record as a JSON string plus the channel
                // ids. Its result returns through onActivityResult with code 234.
                intent.putExtra("ann", detailData.toString());
                intent.putExtra("is_edit", true);
                intent.putExtra("channel_name", detailData.optString("channel_name"));
                intent.putExtra("channel_uuid", detailData.optString("channel_uuid"));
                intent.putExtra("tg_chat_uuid", tgChatUuid);
                startActivityForResult(intent, 234);
            }
        }); // editBtn

        this.settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) return;

                // Builds a channel descriptor from the fetched record with type "channel", opens
                // the channel list as SINGLE_TOP, then closes this screen.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("uuid", detailData.optString("channel_uuid"));
                    obj.put("channel_name", detailData.optString("channel_name"));
                    obj.put("channel_logo", detailData.optString("channel_logo"));
                    obj.put("schno", detailData.optString("schno"));
                    obj.put("type", "channel");

                    Intent intent = new Intent(AppChannelDetailActivity.this, AppChannelListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("data", obj.toString());
                    startActivity(intent);
                    onCancel();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }); // settingBtn

        this.subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forced subscription cannot be toggled. Otherwise the current "subscribe" flag
                // decides whether the tap unsubscribes or subscribes.
                if (detailData.optBoolean("subscribe_force")) return;

                if (detailData.optBoolean("subscribe")) {
                    unsubscribe();
                } else {
                    subscribe();
                }
            }
        }); // subscribeBtn
    }

    /**
     * Both branches build a new ToolbarFragment; it is added when the container is empty and
     * replaces the existing one otherwise. commitAllowingStateLoss lets the commit run even after
     * the state has been saved.
     */
    private void showTopFragment(String title, int mode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        /*找出現在存在的fragment*/
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {/*碎搞指到空值*/
            this.toolbarFragment = ToolbarFragment.newInstance(title, mode);
            fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {/*有在找到現存的fragment*/
            this.toolbarFragment = ToolbarFragment.newInstance(title, mode);
            fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commitAllowingStateLoss();/*不執行這個fragment不會更新*/
        }
    }

    /**
     * Does nothing with extra. An empty reply shows an error whose confirm button closes the
     * screen. Otherwise the first element becomes detailData, a view record is sent, and every
     * section is filled again, so a reload after like or subscribe also sends a view record.
     */
    private void bindDetail(JSONArray para, JSONObject extra) throws JSONException {
        if (para.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("資料回傳異常")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }

        JSONObject obj = para.getJSONObject(0);
        this.detailData = obj;
        AppLog.log(tag, "setData: " + detailData);
        markViewed();
        String title = obj.optString("title");
        String content = obj.optString("content");
        String cover = obj.optString("cover");
        // The cover URL is built even when cover is empty, but it is only loaded when cover is
        // non-empty.
        String coverUrl = SchoolApp.getInstance().getTargetUrlBase().concat(cover);
        String sdate = obj.optString("sdate");
        String date = DateTools.relativeTime(sdate);
        int viewCount = obj.optInt("view_count");
        int likeCount = obj.optInt("like_count");
        boolean isLike = obj.optBoolean("is_like");
        String status = obj.optString("status");
        JSONArray manager = obj.optJSONArray("manager");
        String isPublic = obj.optString("is_public");
        String issueName = obj.optString("issue_name");
        // Issue names become space-separated hashtags, so "math,art" gives "#math #art". An empty
        // issue_name splits to one empty string and gives "#".
        String[] issueSplit = issueName.split(",");
        String issueText = "";
        for (String issue : issueSplit) {
            if (issueText.isEmpty()) {
                issueText = "#".concat(issue);
            } else {
                issueText = String.format("%s #%s", issueText, issue);
            }
        }

        // Layout
        if (cover.isEmpty()) {
            photoView.setVisibility(View.GONE);
        } else {
            // The cover is scaled to the screen size, and a camera icon is shown if the load
            // fails.
            Glide.with(this)
                    .load(coverUrl)
                    .apply(new RequestOptions()
                            .error(R.drawable.icon_camera_white)
                            .override(session.getScreenWidth(), session.getScreenHeight())
                    )
                    .into(photoView);
        }

        this.titleText.setText(title);
        this.contentText.setText(content);
        this.dateText.setText(date);
        this.readCountText.setText(String.valueOf(viewCount));
        this.likeCountText.setText(String.valueOf(likeCount));
        this.issueText.setText(issueText);

        // Only the liked state changes the icon and colours; when is_like is false the views keep
        // whatever they show.
        if (isLike) {
            this.likeBtnPic.setImageResource(R.drawable.icon_thumbs_up_blue);
            this.likeBtnText.setTextColor(Color.parseColor("#1e3b9d"));
            this.likeCountText.setTextColor(Color.parseColor("#1e3b9d"));
        }

        this.calcLayout.setVisibility(View.VISIBLE);
        // The three containers are cleared before the add methods run, which also clear them.
        this.fileLayout.removeAllViews();
        this.picLayout.removeAllViews();
        this.urlLayout.removeAllViews();

        try {
            // URLs sit at the top level, while attachments and photos sit inside "attfile"; a
            // missing key gives an empty array. An exception here skips the remaining add calls.
            JSONArray attachUrlArray = obj.has("url") ? obj.getJSONArray("url") : new JSONArray();
            JSONObject attfileObj = obj.has("attfile") ? obj.getJSONObject("attfile") : new JSONObject();
            JSONArray attachFileArray = attfileObj.has("attachment") ? attfileObj.getJSONArray("attachment") : new JSONArray();
            JSONArray attachPhotoArray = attfileObj.has("photo") ? attfileObj.getJSONArray("photo") : new JSONArray();

            addFileItems(attachFileArray, this.fileLayout, true);
            addPhotoItems(attachPhotoArray, this.picLayout, true);
            addUrlItems(attachUrlArray, this.urlLayout, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Noti
        String conName = obj.optString("con_name");
        String ann_sdate = obj.optString("sdate");
        String ann_edate = obj.optString("edate");
        String sdateLabel = DateTools.formatWithPattern(ann_sdate, true, "8");
        String edateLabel = DateTools.formatWithPattern(ann_edate, true, "8");
        // The start and end dates use the same format and are joined with "至", giving "start 至
        // end".
        String ann_date = String.format("%s 至 %s", sdateLabel, edateLabel);
        JSONArray sendToArray = obj.optJSONArray("sendto_name");
        if (sendToArray == null) sendToArray = new JSONArray();
        this.notiLayout.removeAllViews();
        // optJSONArray returns null when sendto_name is missing; an empty array is used then, so
        // no items are added.
        for (int i = 0; i < sendToArray.length(); i++) {
            String item_data = sendToArray.getString(i);
            View itemView = inflater.inflate(R.layout.models_app_channel_detail_noti_item, null, false);
            AlleTextView notiText = (AlleTextView) itemView.findViewById(R.id.notiText);
            notiText.setText(item_data);

            this.notiLayout.addView(itemView);
        }
        this.teanameText.setText(conName);
        this.duringText.setText(ann_date);

        // Only is_public "1" counts as public. Any other value, including a missing one, hides the
        // share button and pins the like button to the parent's right edge.
        if (isPublic.equals("1")) {
            this.readAuthText.setText("公開閱覽不限對象");
        } else {
            this.readAuthText.setText("限發送對象可瀏覽閱讀");
            this.shareBtn.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.likeBtn.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // Edit Panel
        this.deleteCard.setVisibility(View.INVISIBLE);
        this.editCard.setVisibility(View.GONE);
        this.rejectCard.setVisibility(View.GONE);
        this.confirmCard.setVisibility(View.GONE);
        this.reviewLayout.setVisibility(View.GONE);
        this.settingBtn.setVisibility(View.GONE);

        String schno = obj.optString("schno");
        // EduAnnpushUtils.isAllowed(schno) shows the review panel and edit card.
        // EduAnnpushUtils.isAuth4 also shows delete for status "1", or reject and confirm for
        // status "2".
        if (EduAnnpushUtils.isAllowed(schno)) {
            this.reviewLayout.setVisibility(View.VISIBLE);
            this.editCard.setVisibility(View.VISIBLE);
            if (EduAnnpushUtils.isAuth4) {
                if ("1".equals(status)) {
                    this.deleteCard.setVisibility(View.VISIBLE);
                }
                if ("2".equals(status)) {
                    this.rejectCard.setVisibility(View.VISIBLE);
                    this.confirmCard.setVisibility(View.VISIBLE);
                }
            }
        }

        String channel_name = obj.optString("channel_name");
        this.channelText.setText(channel_name);
        String channel_logo = obj.optString("channel_logo");
        // A relative logo path is prefixed with getTargetUrlBase(). An empty logo leaves the
        // header image as it was.
        if (!channel_logo.isEmpty()) {
            channel_logo = SchoolApp.getInstance().getTargetUrlBase().concat(channel_logo);
            ImageView targetImage = this.headshotPic;
            Glide.with(this)
                    .load(channel_logo)
                    .error(R.drawable.icon_camera_white)
                    .into(targetImage);
        }
        int subscribe_count = obj.optInt("subscribe_count");
        // The count is shown with a "人" suffix, so 12 shows "12人".
        this.countText.setText(String.format("%d人", subscribe_count));

        if (this.showManageView) {
            this.settingBtn.setVisibility(View.VISIBLE);
        }

        // There are three display states: forced (crown icon), subscribed (filled star) and not
        // subscribed (hollow star with grey text).
        boolean subscribe_force = obj.optBoolean("subscribe_force");
        if (subscribe_force) {
            this.subscribePic.setImageResource(R.drawable.icon_crown_yellow);
            this.subscribeText.setText("已訂閱");
            this.subscribeText.setTextColor(Color.parseColor("#2d528d"));
        } else if (detailData.optBoolean("subscribe")) {
            this.subscribePic.setImageResource(R.drawable.icon_star_yellow2);
            this.subscribeText.setText("已訂閱");
            this.subscribeText.setTextColor(Color.parseColor("#2d528d"));
        } else {
            this.subscribePic.setImageResource(R.drawable.icon_star_hollow_yellow);
            this.subscribeText.setText("關注訂閱");
            this.subscribeText.setTextColor(Color.parseColor("#a2a2a2"));
        }

    }

    private void loadRoles(JSONObject extra) throws JSONException {
        // When role_list is absent an empty array is used. Each item is then indexed by its
        // "value" string.
        roleList = extra.has("role_list") ? extra.optJSONArray("role_list") : new JSONArray();
        for (int i = 0; i < roleList.length(); i++) {
            JSONObject item = roleList.getJSONObject(i);
            String value = item.optString("value");
            roleMap.put(value, item);
        }
    }

    /**
     * Opens the given URL in a full-screen picture dialog.
     */
    private void showImageDialog(String url) {
        new FullScreenPicDialog(this, url).show();
    }

    /*
        APIs
    */

    protected void loadDetail() {
        try {
            // A new dialog is created on every load. The earlier one's reference is dropped; its
            // dialog is dismissed when that load succeeds or fails.
            this.progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();

            JSONObject parameters = new JSONObject();

            parameters.put("detail_uuid", requestData.optString("uuid"));
            parameters.put("return_type", "webapi");

            new AnnPushApi(this).fetchEduAnnpushListAsync(session.getTargetUrlBase(), parameters, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always sends is_like "1"; a like reply makes onSuccess reload the detail to show new counts.
     */
    protected void like() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("method", "setLiked");
            parameters.put("detail_uuid", requestData.optString("uuid"));
            parameters.put("is_like", "1");

            new AnnPushApi(this).updateEduAnnpush("like", session.getTargetUrlBase(), parameters, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * status is sent as given by the card handlers. An approve reply sets RESULT_OK and reloads,
     * so the panel's buttons follow the new status.
     */
    protected void submitApproval(String status) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("method", "approve");
            parameters.put("detail_uuid", requestData.optString("uuid"));
            parameters.put("status", status);

            new AnnPushApi(this).updateEduAnnpush("approve", session.getTargetUrlBase(), parameters, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each option category is requested with "1". Only the role_list of the reply is used, in
     * loadRoles; the request is still sent if building the object throws.
     */
    protected void loadOptions() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("area", "1");
            obj.put("city", "1");
            obj.put("role", "1");
            obj.put("relation", "1");
            obj.put("schtype", "1");
            obj.put("school", "1");
            obj.put("grade", "1");
            obj.put("schpos", "1");
            obj.put("return_type", "webapi");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AnnPushApi(this).fetchOption(SchoolApp.getInstance().getTargetUrlBase(), obj, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Records a view event with op_code "annpush_viewann" and the detail, issue and channel uuids
     * from detailData. It is called from bindDetail after detailData is set, because it reads
     * those ids.
     */
    protected void markViewed() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op_code", "annpush_viewann");

            JSONObject opData = new JSONObject();
            opData.put("detail_uuid", detailData.optString("uuid"));
            opData.put("issue_uuid", detailData.optString("issue_uuid"));
            opData.put("channel_uuid", detailData.optString("channel_uuid"));
            obj.put("op_data", opData);

            EduPointService eduPointService = new EduPointService(this);
            eduPointService.insertRecord(session.getTargetUrlBase(), obj, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to the channel with sub_type "0", the channel uuid and an empty clsno. An
     * insertSubscribe reply sets RESULT_OK and reloads the detail.
     */
    protected void subscribe() {
        JSONObject data = new JSONObject();
        try {
            data.put("sub_type", "0");
            data.put("sub_uuid", this.detailData.optString("channel_uuid"));
            data.put("clsno", "");

            new AnnPushApi(this).insertSubscribe(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identifies the subscription by its own subscribe_uuid, not by the channel uuid. An
     * updateSubscribe reply sets RESULT_OK and reloads the detail.
     */
    protected void unsubscribe() {
        JSONObject data = new JSONObject();
        try {
            data.put("uuid", this.detailData.optString("subscribe_uuid"));

            new AnnPushApi(this).updateSubscribe(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the announcement read by the intent's uuid, with empty clsno and relation. Its reply
     * only sets RESULT_OK, with no reload.
     */
    protected void markRead() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("method", "setReaded");
            parameters.put("detail_uuid", requestData.optString("uuid"));
            parameters.put("clsno", "");
            parameters.put("relation", "");

            new AnnPushApi(this).updateEduAnnpush("read", session.getTargetUrlBase(), parameters, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
