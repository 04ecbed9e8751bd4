/*
 * Shows the details of one announcement, read from the app-wide profile object held by SchoolApp,
 * plus at most one downloadable attachment. onCreate sets the layout and then calls initData,
 * which loads the account, creates the adapter, adds the toolbar, finds the views and fills them.
 * The attachment row and the activity share the attachments list. Tapping the row starts
 * FileDownloader, and the finished file comes back through onDownloadComplete to be opened. An API
 * failure shows a dialog that can only be closed by confirming, which finishes the activity, as
 * the back key also does.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

/**
 * Activity for viewing the details of an Education HR announcement,
 * including its contact information and attachments.
 */
public class EduHRDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {
    private AccountData userInfo;
    private AttachmentAdapter adapter;

    /**
     * Keeps only the text after the last dot of the full class name, e.g.
     * "a.b.EduHRDetailActivity" becomes "EduHRDetailActivity"; it is used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private AlleTextView titleText,locationText,phoneText,positionText,startDateText,memoText,typeText,announceTimeText;
    private CardView typeCard;
    private RecyclerView recyclerView;


    /**
     * The adapter holds no copy and reads this list live through getAttachments, so any change
     * must be followed by notifyDataSetChanged.
     */
    private final ArrayList<JSONObject> attachments = new ArrayList<>();
    private JSONObject detail = new JSONObject();

    /**
     * Static accessors let the inner adapter reach the activity's tag and list through an explicit
     * activity reference.
     */
    static String getTag(EduHRDetailActivity activity) {
        return activity.className;
    }

    static ArrayList<JSONObject> getAttachments(EduHRDetailActivity activity) {
        return activity.attachments;
    }

    /**
     * Initializes Activity data and UI components.
     * Reads the detail data from the app instance.
     */
    private void initData() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        adapter = new AttachmentAdapter(this);
        // The screen shows whatever object was stored in SchoolApp before launch; nothing is read
        // from the Intent.
        detail = SchoolApp.getInstance().getUserProfile();

        // Order matters: the adapter must exist before bindViews attaches it, and bindViews must
        // run before bindData, which writes into the found views.
        showTopBar("教育104",4);
        bindViews();
        initListeners();
        bindData();
    }

    private void bindData() {

        String zx_term = detail.optString("zx_term");
        String title = detail.optString("opn_title");
        String schoolName = detail.optString("schname");
        String phone = detail.optString("schphone");
        String ext = detail.optString("schextn");
        String room = detail.optString("con_croom");
        String position = detail.optString("con_cpos");
        // Example: phone "04-1234", ext "56", room "R1", position "P" gives "04-1234ext56 R1 P";
        // missing keys become empty strings through optString, leaving extra spaces.
        String contact = String.format("%sext%s %s %s",phone,ext,room,position);
        // With no extension the "ext" joiner is dropped, e.g. "04-1234 R1 P".
        if(ext.isEmpty()) {
            contact = String.format("%s %s %s",phone,room,position);
        }
        String zx_lib = detail.optString("zx_lib");
        String zx_txt = detail.optString("zx_txt");
        String opn_cntent = detail.optString("opn_cntent");
        String opn_sdate = detail.optString("opn_sdate");
        String opn_edate = detail.optString("opn_edate");
        // Builds "start ~ end", with both ends passed through DateTools using the same pattern
        // code.
        String annTime = String.format("%s ~ %s", DateTools.formatWithPattern(opn_sdate,true,"7"),DateTools.formatWithPattern(opn_edate,true,"7"));


        // At most one attachment is built, and only when the path is non-empty; bindData runs
        // once, from initData, and appends without clearing the list.
        String temopnfiles = detail.optString("temopnfiles");
        if(!temopnfiles.isEmpty()) {
            // The title is the part after the last slash, e.g. "/files/a/notice.pdf" gives
            // "notice.pdf"; with no slash, lastIndexOf is -1 and the whole string is kept.
            String filename = temopnfiles.substring(temopnfiles.lastIndexOf("/") + 1);
            JSONObject o = new JSONObject();
            try {
                o.put("title",filename);
                o.put("url",temopnfiles);
                attachments.add(o);
                // The adapter is already attached by bindViews, so it has to be told that the list
                // grew.
                adapter.notifyDataSetChanged();
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }


        typeText.setText(zx_term);
        titleText.setText(title);
        locationText.setText(schoolName);
        phoneText.setText(contact);
        positionText.setText(zx_lib);
        startDateText.setText(zx_txt);
        memoText.setText(opn_cntent);
        announceTimeText.setText(annTime);
    }

    /**
     * Binds all UI views and initializes the RecyclerView with attachment adapter.
     */
    private void bindViews() {
        typeCard = findViewById(R.id.typeCard);

        typeText = findViewById(R.id.typeText);
        titleText = findViewById(R.id.titleText);
        locationText = findViewById(R.id.locText);
        phoneText = findViewById(R.id.telText);
        positionText = findViewById(R.id.posText);
        startDateText = findViewById(R.id.sdateText);
        memoText = findViewById(R.id.memoText);
        announceTimeText = findViewById(R.id.annTimeText);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sets up click listeners. Currently empty.
     */
    private void initListeners() {

    }

    /**
     * Shows the top bar fragment with the given title.
     * @param title Title text
     * @param id Toolbar type
     */
    private void showTopBar(String title, int id) {
        // Adds the toolbar when the container is empty and replaces it otherwise, so only one
        // toolbar fragment sits in modeltopLayout.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.modeltopLayout)==null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,id));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,id));
            fragmentTransaction.commit();
        }
    }


    /**
     * Handles back navigation - finishes this activity.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Required but not used.
     */
    @Override
    public void onConfirm() {

    }

    /**
     * Required but not used.
     */
    @Override
    public void onReset2() {

    }

    /**
     * Called on successful file download. Opens the downloaded file.
     * @param data Download metadata
     * @param filepath Path to downloaded file
     */
    @Override
    public void onDownloadComplete(JSONObject data, String filepath) {
        // The Toast and the file opening run on the UI thread whichever thread delivers the
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EduHRDetailActivity.this,"下載完成",Toast.LENGTH_LONG).show();
                AppLog.log(getTag(EduHRDetailActivity.this),"path = "+filepath);
                // From Android 10 on, the returned path is treated as a Uri string; older versions
                // turn it into a File first.
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
                    Uri u = Uri.parse(filepath);
                    FilePicker.openUri(EduHRDetailActivity.this,u);
                }else{
                    try {
                        File path_ = FilePicker.toFile(filepath);
                        FilePicker.openFile(EduHRDetailActivity.this,path_);
                    } catch(IOException e) {
                        // If the file cannot be resolved or opened, the error is only printed; the
                        // user still sees the completion toast.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows error alert dialog with the error message from the API response.
     * @param json JSON object containing "message" field
     * @param action Action name where the error occurred
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            // Starts from the localized fallback and uses the server's "message" only when that
            // key is present.
            String msg = getString(R.string.unkoown_error);
            if(error.has("message"))
                msg = error.getString("message");
            // Drops everything up to the first colon, e.g. "E01:Token expired" becomes "Token
            // expired"; with no colon, indexOf is -1 and substring(0) keeps the whole text.
            msg = msg.substring(msg.indexOf(":")+1);

            // Not cancelable, so only the confirm button closes it, and that also finishes the
            // activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            }).show();
        } catch (Exception ex) {
            // Any failure while building the message or the dialog is printed, and no dialog
            // appears.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initData, because bindViews looks views up in it.
        setContentView(R.layout.models_eduhr_detail);
        initData();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacts only to the first back-key event, so holding the key does not call onCancel
        // repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onCancel();
            // Returning true consumes the event, so the framework's default back handling does not
            // also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles successful API responses.
     * Logs all parameters; no response is processed here.
     * @param para Response data array
     * @param apiName API action name
     * @param customData Additional context data
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject customData) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + para);

        AppLog.log(className, "ApiName = " + apiName + " extra = " + customData);

        // The switch has no cases, so a successful response is only logged and never changes the
        // screen.
        switch (apiName) {
        }
    }

    /**
     * RecyclerView adapter for displaying attachment items with downloadable file links.
     * Handles file download on item click using FileDownloader.
     */
    class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;

        public AttachmentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // The count is the current size of the activity's shared list.
            return getAttachments(EduHRDetailActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            JSONObject o = getAttachments(EduHRDetailActivity.this).get(position);

            AttachmentViewHolder holder = (AttachmentViewHolder) viewholder;

            //初始化參數
            String title = o.optString("title");
            String url = o.optString("url");

            // Example: base "B" with url "f/a.pdf" gives "Bf/a.pdf"; a url starting with "/" has
            // that slash removed first, so "/f/a.pdf" gives the same link.
            String fullUrl = SchoolApp.getInstance().getTargetUrlBase().concat(url);
            String link = url.startsWith("/") ? SchoolApp.getInstance().getTargetUrlBase().concat(url.substring(1)) : fullUrl;

            holder.titleText.setText(title);
            // Row holders are recycled, so the listener is set again on every bind to replace the
            // one from the previous position.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // link and title are captured for this position, so each row downloads its own
                    // file and the result comes back through onDownloadComplete.
                    FileDownloader.download(EduHRDetailActivity.this,link,title);
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating against the parent with attachToRoot false gives correct layout params and
            // leaves attaching to RecyclerView.
            View view = inflater.inflate(R.layout.models_eduhr_detail_item, viewGroup, false);
            // There is only one view type, which is why onBindViewHolder can always cast to
            // AttachmentViewHolder.
            return new AttachmentViewHolder(view);
        }

        /**
         * ViewHolder class for attachment item views.
         */
        class AttachmentViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            LinearLayout layout;

            AttachmentViewHolder(View view) {
                super(view);
                // Both ids must exist in models_eduhr_detail_item; otherwise the fields stay null
                // and binding fails.
                titleText = view.findViewById(R.id.titleText);
                layout = view.findViewById(R.id.layout);
            }

        }
    }
}
