/*
 * Shows a list of reported photos waiting for review and lets the user pass or reject each report.
 * onCreate sets the session, then initialize builds the list, shows a progress dialog and requests
 * the reports. The API answers through onSuccess or onFailure with an action string: "getReport"
 * refills the shared reports list that ReportAdapter reads, while "pass_report" and
 * "reject_report" show a toast and reload the list. Row buttons open a confirm dialog that sends
 * the request. The back key returns the current count to the caller.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import files.FilePicker;

import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class PhotoReportListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.PhotoReportListActivity"
     * becomes "PhotoReportListActivity".
     */
    private final String logTag = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    // Models
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Rows shown by ReportAdapter, which reads this field on every call. onReportsLoaded replaces
     * it with a new list, so no list reference needs to be handed to the adapter again.
     */
    private ArrayList<JSONObject> reports = new ArrayList<>();
    // Widgets
    private LayoutInflater inflater;
    private ReportAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private FilePicker filePicker;
    private AlleTextView reportCountText;
    // Util
    private ImageTools imagePicker;
    private final int pageIndex = 0, pageSize = 0;
    private final String pageToken = "";
    ArrayList<Uri> imageUris = new ArrayList<>();

    // action 1 passes the report, any other value rejects it
    private void showConfirmDialog(int action, int id) {
        // The message depends on the action value. 2 gets one prompt and every other value gets
        // the other. The reject button passes 2 and the pass button passes 1.
        final String msg = action == 2 ? "是否重新上架照片?" : "是否下架相片並通知上傳者?";
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice).setMessage(msg)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The progress dialog is dismissed only by onReportsLoaded or
                                // onFailure. After a successful pass or reject it stays up until
                                // the reload that onSuccess starts has finished.
                                progressDialog.show();
                                if (action == 1)
                                    requestPass(id);
                                else
                                    requestReject(id);
                            }
                        }).setNeutralButton(R.string.cancel, null).show();
    }

    private void setupListeners() {
    }

    /**
     * The order matters. The adapter must exist before initRecyclerView attaches it, and
     * requestReports comes last because its callback uses the adapter and reportCountText. The
     * session used by requestReports is set in onCreate before this runs.
     */
    private void initialize() {
        filePicker = new FilePicker(this);
        imagePicker = new ImageTools(this);
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        
        progressDialog = new ProgressDialog(this);
        adapter = new ReportAdapter(this);
        progressDialog.show();
        initRecyclerView();
        setupListeners();
        initData();
        showTopTitle("待審核檢舉照片");
        requestReports();
    }

    private void initRecyclerView() {
        recyclerView = this.findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        
        reportCountText = this.findViewById(R.id.reportCountText);
    }

    /**
     * Copies every element of the response into a fresh list and redraws all rows. The count text
     * is set to the list size; an empty array gives "0". parameterJSON is not read.
     */
    private void onReportsLoaded(JSONArray response, JSONObject parameterJSON) throws JSONException {
        reports = new ArrayList<>();
        for (int i = 0; i < response.length(); i++)
            reports.add(response.getJSONObject(i));
        adapter.notifyDataSetChanged();
        reportCountText.setText(String.valueOf(reports.size()));
        progressDialog.dismiss();
    }

    private void initData() {
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so calling
     * this again swaps the title instead of stacking fragments.
     */
    private void showTopTitle(String topTitleStr) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (null == fragmentManager.findFragmentById(R.id.modeltopLayout)) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitleStr, 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitleStr, 4));
            transaction.commit();
        }
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Returns the count text currently shown as the "count" extra on the launching intent, always
     * with RESULT_OK, then closes the screen.
     */
    @Override
    public void onCancel() {
        getIntent().putExtra("count", this.reportCountText.getText().toString());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onFailure(JSONObject response, String action) {
        try {
            String errorMessage;
            // Uses the server's "message" when it is present and falls back to the generic error
            // string otherwise.
            if (response.has("message"))
                errorMessage = response.getString("message");
            else
                errorMessage = getString(R.string.unkoown_error);
            // Drops everything up to the first colon, so "E01:Token expired" becomes "Token
            // expired". With no colon, indexOf returns -1, the start becomes 0 and the whole text
            // is kept.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(PhotoReportListActivity.this)
                    .setTitle(R.string.error).setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null).show();

            // Any exception thrown above this line skips the dismiss, and the progress dialog then
            // stays on screen.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"method":"getReport"} under the action name "getReport", which onSuccess matches to
     * route the reply to onReportsLoaded. If building or sending fails, the error is only printed.
     */
    protected void requestReports() {
        try {
            JSONObject photoData = new JSONObject();
            photoData.put( "method", "getReport");
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.getPhoto("getReport", session.getTargetUrlBase(), photoData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request body carries the report id. The action name "pass_report" is what onSuccess
     * matches to show the toast and reload.
     */
    protected void requestPass(int id) {
        try {
            JSONObject photoData = new JSONObject();
            photoData.put( "method", "pass_report");
            photoData.put( "id", id);
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.updatePhoto("pass_report", session.getTargetUrlBase(), photoData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as requestPass, but under the action "reject_report".
     */
    protected void requestReject(int id) {
        try {
            JSONObject photoData = new JSONObject();
            photoData.put( "method", "reject_report");
            photoData.put( "id", id);
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.updatePhoto("reject_report", session.getTargetUrlBase(), photoData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_report_list);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, which sends the count back through onCancel. Repeats
        // from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ReportAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Reads the outer reports field, so the count follows whatever onReportsLoaded last
         * stored.
         */
        @Override
        public int getItemCount() {
            return reports.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject reportData = reports.get(position);
            ReportViewHolder viewHolder = (ReportViewHolder) holder;

            String thumbnailPath = reportData.optString("thumbnail_file_path");
            // The full URL is the session's getTargetUrlBase() value followed directly by the path,
            // with no separator added. Missing fields become "" through optString.
            String url = SchoolApp.getInstance().getTargetUrlBase().concat(thumbnailPath);
            String reportMemo = reportData.optString("re_memo");
            String reportTime = reportData.optString("re_time");
            String userName = reportData.optString("re_user_name");
            Glide.with(PhotoReportListActivity.this).load(url).into(viewHolder.picture);
            viewHolder.nameText.setText(userName);
            // The time text comes from the raw "re_time" string formatted by DateTools.
            viewHolder.timeText.setText(DateTools.formatWithPattern(reportTime, false, "8"));
            viewHolder.memoText.setText(reportMemo);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_photo_report_list_item, parent, false);
            return new ReportViewHolder(itemView);
        }

        class ReportViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView picture;
            AlleTextView nameText, timeText, memoText, rejectButton, passButton;

            ReportViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                picture = itemView.findViewById(R.id.picView);
                nameText = itemView.findViewById(R.id.nameText);
                timeText = itemView.findViewById(R.id.timeText);
                memoText = itemView.findViewById(R.id.memoText);
                rejectButton = itemView.findViewById(R.id.rejectBtn);
                passButton = itemView.findViewById(R.id.passBtn);

                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative while a row is detached or waiting for
                        // layout. Returning early avoids indexing reports with -1.
                        if (getAdapterPosition() < 0) return;
                        JSONObject data = reports.get(getAdapterPosition());
                        // optInt returns 0 when the report has no "id", so the request would then
                        // be sent with id 0.
                        showConfirmDialog(2, data.optInt("id"));
                    }
                });
                passButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) return;
                        JSONObject data = reports.get(getAdapterPosition());
                        showConfirmDialog(1, data.optInt("id"));
                    }
                });
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        JSONObject data = reports.get(getAdapterPosition());
                        // Opens the original file in full screen, while the row itself shows
                        // "thumbnail_file_path". The URL is built the same way, by joining the
                        // base and the path directly.
                        String path = data.optString("ori_file_path");
                        String url = session.getTargetUrlBase().concat(path);
                        FullScreenPicDialog dialog = new FullScreenPicDialog(PhotoReportListActivity.this, url);
                        dialog.show();
                    }
                });
            }

        }
    }

    @Override
    public void onSuccess(JSONArray response, String action, JSONObject parameterJSON) throws JSONException {
        // Logs the action name and the raw response before routing.
        AppLog.verbose(logTag, "ApiName = " + action + " para = " + response);
        // Action names other than these three are ignored without feedback.
        switch (action) {
            case "getReport":
                onReportsLoaded(response, parameterJSON);
                break;
            case "pass_report":
            case "reject_report":
                Toast.makeText(this, "審核完成", Toast.LENGTH_LONG).show();
                requestReports();
                break;
        }
    }
}
