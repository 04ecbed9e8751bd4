/*
 * Shows the signed-in staff member's profile and a list of leave requests waiting for their
 * sign-off. It lets them approve or reject one request at a time, or approve a checked set in
 * batch mode. Requests go out through LeaveAgentApi with this activity as the callback, and
 * onSuccess and onFailure dispatch on the API name. From there they fill the list, set the memo
 * rule, count approval replies, or continue the attachment chain: detail, download link, file
 * download, then opening the file. The inner adapter draws a header row plus one card per request
 * from the shared items list, whose isBatch flags the batch dialog reads later.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;
import app.model.AccountData;
import app.util.DateTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback for network replies, ActionListener for onConfirm, onCancel and onReset2,
 * and DownloadCallback for finished downloads, so one instance owns the list, the dialogs and the
 * batch counters that these callbacks share.
 */
public class LeaveAgentApprove extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {
    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout applicationLayout, approveLayout;
    private RecyclerView recyclerView;
    /**
     * Keeps only the text after the last dot of the class name, so a name like
     * "a.b.LeaveAgentApprove" becomes "LeaveAgentApprove" for log lines.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private LeaveListAdapter adapter;
    private ProgressDialog loadingDialog;
    private AccountData userInfo;
    private SchoolApp session;
    /**
     * Filled from the check_memo_require reply. When true, a reject shows a memo field and refuses
     * an empty reason. It stays false until that reply arrives, so a reject opened earlier asks
     * for no memo.
     */
    private boolean memoNecessary = false;
    private ToolbarFragment toolbarFragment;
    /**
     * Attachment slot, "1" to "3", sent as file_key by requestFileDownload. The file click
     * handlers set it before each download chain. It starts at "0" until one has run.
     */
    private String fileKey = "0";
    /**
     * Holds the text after the last dot of each attachment path, keyed by slot "1" to "3". It is
     * shared by all rows, so the row bound last overwrites earlier values.
     */
    private final HashMap<String, String> fileTypes = new HashMap<>();
    /**
     * True while rows show checkboxes instead of per-row buttons. Only onConfirm flips it, and
     * onConfirm also clears every row's isBatch flag.
     */
    private boolean batchMode = false;
    /**
     * Number of approvals submitted by the batch confirm button in the current batch. onConfirm
     * resets it to 0.
     */
    private int pendingCount = 0;
    /**
     * Counts approval replies in batch mode, whether they succeeded or failed. When it equals
     * pendingCount the batch is over and onConfirm leaves batch mode.
     */
    private int successCount = 0;
    /**
     * Card background palette of 33 entries, indexed by reqclassify_no modulo its length. For
     * example "1" picks index 1, "#8186E2", and "35" wraps to 35 % 33 = 2, "#474b90".
     */
    private final String[] colors = {"#24BB9D", "#8186E2", "#474b90",
            "#D1475C", "#88b266", "#88b266", "#82EEE0", "#CCCCFF",
            "#89B1B1", "#78ADD8", "#EA95BB", "#9BB957",
            "#88b2d2", "#C9B16B", "#73bdff", "#FD7C6A",
            "#9F95DB", "#FFBB2F", "#73bdff", "#88b266", "#474b90",
            "#88b266", "#FD7C6A", "#666699", "#4B7272",
            "#E270A4", "#637832", "#81613D", "#2D5A88",
            "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"};
    /**
     * Shared list behind the RecyclerView. Index 0 is the header object made by showApproveList,
     * and the rest are the raw request objects. The adapter keeps this same reference, so isBatch
     * flags its checkboxes write are what showBatchApproveDialog and onConfirm see.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Display name of the attachment last tapped, captured from the row's text and handed to
     * FileDownloader.download when the download link arrives.
     */
    private String downloadPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the app-wide singleton before any views are built.
        SchoolApp.getInstance().registerActivity(this);
        // The layout must be set before initContent, because findViews looks up views in it.
        setContentView(R.layout.activity_new_leave_agent_approve);
        initContent();
    }

    private void initContent() {
        // findViews must run first because setupToolbar and setListeners use the views it binds,
        // and onConfirm later needs the toolbarFragment set by setupToolbar.
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        findViews();
        setupToolbar();
        setListeners();

        // Profile fill is wrapped so a failure here only prints a stack trace and the list
        // requests below still go out. An empty picture name skips Glide, and a load error falls
        // back to the default account icon.
        try {
            String posName = userInfo.getPosname() != null ? userInfo.getPosname() : "";
            String name = userInfo.getName() != null ? userInfo.getName() : "";
            positionText.setText(posName);
            nameText.setText(name);
            String picname = userInfo.getPic();
            if (!"".equals(picname)) {
                String picurl = session.getServerUrl() + picname;
                AppLog.log(tag, "picurl = " + picurl);
                Glide.with(this).load(picurl).error(R.drawable.icon_account_default).into(accountImage);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Two requests start before the loading dialog exists. The dialog shown next is closed by
        // whichever reply reaches onSuccess or onFailure first, since both dismiss it.
        fetchApproveList();
        fetchMemoRequirement();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // The adapter starts with an empty list; rows only appear once showApproveList hands it
        // items.
        adapter = new LeaveListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Asks for the requests this user must sign, sending the user id as an int, the position id
     * and status "0". If the user id is not numeric, Integer.valueOf throws, the catch prints it,
     * and no request is sent. It is also called again after single approval replies and when a
     * batch ends in onFailure.
     */
    protected void fetchApproveList() {
        try {
            JSONObject item = new JSONObject();
            int teaId = Integer.valueOf(userInfo.getUserid());
            item.put("teaid", teaId);
            item.put("posid", userInfo.getPosid());
            item.put("status", "0");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.selectApproveList(session.getServerUrl(), item, session.getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sends an empty body. The reply's config.is_memo_necessary_when_deny_reqleave becomes
     * memoNecessary in onSuccess.
     */
    protected void fetchMemoRequirement() {
        try {
            JSONObject item = new JSONObject();
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.checkMemoRequire(session.getServerUrl(), item, session.getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * First step of the attachment chain. The getReqleave reply yields an eid that onSuccess
     * passes to requestFileDownload.
     */
    protected void requestLeaveDetail(String reqleaveId) {
        try {
            JSONObject item = new JSONObject();
            item.put("reqleave_id", reqleaveId);
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getReqleave(session.getServerUrl(), item, session.getAccessToken());

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    protected void requestFileDownload(String eid) {
        // Skips the request while another load is on screen. In the file-click path this still
        // passes, because onSuccess dismisses the dialog opened by the click before calling here.
        // Click shows dialog, detail reply dismisses it, this check sees it hidden, then shows it
        // again for the download-link request.
        if (loadingDialog.isShowing()) return;

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject item = new JSONObject();
            item.put("eid", eid);
            // fileKey is read at the moment this runs, so it carries whatever slot was set most
            // recently.
            item.put("file_key", fileKey);
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getReqleaveDownload(session.getServerUrl(), item, session.getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds and sends one approval decision. result "1" approves and "2" returns.
     * revoke_apply_status "1" selects classify "0006" and any other value "0001". Both callers
     * pass strings from optString or an EditText, so revoke_apply_status and memo are never null
     * here. The loading dialog shown here is dismissed by the reply, not by this method.
     */
    protected void submitApproval(String revoke_apply_status, String docId, String result, String order, String memo) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject item = new JSONObject();
            if (revoke_apply_status.equals("1")) {
                item.put("classify", "0006");
            } else {
                item.put("classify", "0001");
            }
            item.put("doc_id", docId);
            item.put("result", result);
            item.put("order", order);
            item.put("signer_id", userInfo.getUserid());
            item.put("posid", userInfo.getPosid());
            // The memo always starts with the signer's name. An approval ignores the memo argument
            // and uses the fixed approve text. A return with an empty memo uses the fixed return
            // text. Otherwise the memo text goes inside the corner brackets, so name "Lee", result
            // "2" and memo "late" give "Lee:「late」".
            if (result.equals("1")) {
                item.put("memo", String.format("%s:「核准」", userInfo.getName()));
            } else {
                if (result.equals("2") && memo.equals("")) {
                    item.put("memo", String.format("%s:「退回」", userInfo.getName()));
                } else {
                    item.put("memo", String.format("%s:「%s」", userInfo.getName(), memo));
                }
            }
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.approveResult(session.getServerUrl(), item, session.getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Toggles batch mode and restarts its bookkeeping: both counters go to 0 and every item,
     * header included, gets isBatch false, so no checkbox stays ticked across a toggle. It is also
     * the way a finished batch leaves batch mode.
     */
    @Override
    public void onConfirm() {
        batchMode = !batchMode;
        pendingCount = 0;
        successCount = 0;
        for (JSONObject item : items) {
            try {
                item.put("isBatch", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        adapter.setItems(items);
        // Entering batch mode swaps the toolbar menu label and shows the bottom approve bar that
        // opens showBatchApproveDialog. Leaving reverses both.
        if (batchMode) {
            toolbarFragment.setMenuText("取消");
            approveLayout.setVisibility(View.VISIBLE);
        } else {
            toolbarFragment.setMenuText("批次審核");
            approveLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCancel() {
        // Closes the screen.
        finish();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // Every reply, for any API, first closes the loading dialog, even replies that then return
        // early.
        loadingDialog.dismiss();

        switch (apiName) {
            case "getReqleave": {

                // An empty detail reply ends the attachment chain here, with the dialog already
                // closed.
                if (para.length() == 0) return;
                JSONObject data = para.getJSONObject(0);
                // A missing eid still goes on and requests the download with an empty id.
                String eid = data.has("eid") ? data.getString("eid") : "";
                requestFileDownload(eid);
                break;
            }
            case "getReqleaveDownload": {
                // Without a uuid the URL still goes out, ending at the fixed binary path with
                // nothing after it. The server URL, the fixed path and the uuid are joined with no
                // separator added.
                String uuid = "";
                if (extra.has("uuid")) {
                    uuid = extra.getString("uuid");
                }

                downloadFile(session.getServerUrl() + "/oauth_download/service/binary/" + uuid);
                break;
            }
            case "approve_list": {
                showApproveList(para);
                break;
            }
            case "approve_result": {
                // A missing first element becomes an empty object, so optInt gives 0. value 1
                // shows the success toast. Otherwise is_success true shows an error dialog with
                // the server message, or the fixed failure text when it is blank. If neither
                // holds, nothing is shown.
                JSONObject data = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);
                int value = data.optInt("value");
                boolean isSuccess = extra.optBoolean("is_success");
                if (value == 1) {
                    Toast.makeText(this, R.string.leave_agent_update_success, Toast.LENGTH_SHORT).show();
                } else if (isSuccess) {
                    String msg = "";
                    if (extra.has("message")) {
                        msg = extra.getString("message");
                    }
                    if (msg.equals("")) {
                        msg = "假單審核失敗";
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                // A batch ends once every submitted approval has come back, whatever its result,
                // so every response in batch mode raises successCount.
                if (batchMode) {
                    successCount++;
                }
                // The final batch reply calls onConfirm, which turns batchMode off. That makes the
                // !batchMode check below true, so the list is refetched once at the end of a
                // batch. Example: pendingCount 2 means the first reply gives successCount 1 and no
                // refetch, and the second gives 2, which leaves batch mode and refetches.
                if (pendingCount == successCount && batchMode) {
                    onConfirm();

                }
                // Single approvals refetch after every reply, so the handled request drops off the
                // list.
                if (!batchMode) {
                    fetchApproveList();
                }
                break;
            }
            case "check_memo_require": {
                // With no config object, optBoolean yields false, so rejects need no memo.
                if (para.length() == 0) return;
                JSONObject data;
                try {
                    data = para.getJSONObject(0);
                    JSONObject config = data.has("config") ? data.getJSONObject("config") : new JSONObject();
                    memoNecessary = config.optBoolean("is_memo_necessary_when_deny_reqleave");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            }
            default: {
                break;
            }

        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            loadingDialog.dismiss();

            String msg = "";
            if (error.has("message")) msg = error.getString("message");
            else msg = getString(R.string.unkoown_error);

            // Drops everything up to and including the first colon, so "E01:Token expired" shows
            // "Token expired". With no colon, indexOf gives -1 and substring(0) keeps the whole
            // text.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            // Failed batch approvals still count toward the batch end. This path has no !batchMode
            // refetch like onSuccess does, so it leaves batch mode and refetches here itself. A
            // failed single approval does not refetch.
            if ("approve_result".equals(apiName) && batchMode) {
                successCount++;
                if (pendingCount == successCount) {
                    onConfirm();
                    fetchApproveList();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Rebuilds items as a fresh list with a header object at index 0 whose total is the reply
     * length, followed by each reply object in order. Three requests give four items and a header
     * total of 3. A new list replaces the old one, so earlier isBatch flags are dropped.
     */
    private void showApproveList(JSONArray para) throws JSONException {
        items = new ArrayList<>();
        JSONObject item = new JSONObject();
        item.put("header", 1);
        item.put("total", para.length());
        items.add(item);
        for (int x = 0; x < para.length(); x++) {
            JSONObject data = para.getJSONObject(x);
            items.add(data);
        }
        AppLog.log(tag, "list = " + items);
        adapter.setItems(items);
    }

    /**
     * Binds this activity's views from the layout set in onCreate.
     */
    private void findViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        approveLayout = findViewById(R.id.linear_approve);
    }

    private void setListeners() {
        // Tapping the bottom bar opens the batch confirmation dialog. onConfirm makes the bar
        // visible only while batch mode is on.
        approveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showBatchApproveDialog();
            }
        });
    }

    /**
     * Both branches build a new toolbar with the same title and menu label. A fragment already in
     * the container, such as one restored with the activity, is replaced instead of added, so only
     * one toolbar sits there. The new instance is kept because onConfirm later changes its menu
     * text.
     */
    private void setupToolbar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (fragment == null) {
            toolbarFragment = ToolbarFragment.newCustomInstanceWithMenuText(title, 0, "批次核准");
            fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        } else {
            toolbarFragment = ToolbarFragment.newCustomInstanceWithMenuText(title, 0, "批次核准");
            fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * downloadPath is the attachment display name captured by the file click handler, passed along
     * as the target name.
     */
    private void downloadFile(String url) {
        AppLog.log(tag, "file url = " + url);
        FileDownloader.download(this, url, downloadPath);
    }

    @Override
    public void onDownloadComplete(JSONObject item, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LeaveAgentApprove.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(LeaveAgentApprove.this, uri);
                } else {
                    try {
                        File file = FilePicker.getFile(path);
                        FilePicker.openFile(LeaveAgentApprove.this, file);
                    } catch (IOException error) {
                        error.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Renders two view types from the activity's items list: 1 for any object with a "header" key,
     * and 0 for request cards. It reads batchMode and fires the activity's request and dialog
     * methods directly, so it only works as an inner class of this activity.
     */
    public class LeaveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        /**
         * Replaced by setItems with the caller's list itself, so changes the adapter makes to its
         * objects are seen by the activity.
         */
        private List<JSONObject> list = new ArrayList<>();

        public LeaveListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rebinds every row. Checkbox clicks use this so the header's all-checked state and each
         * row's box are recomputed together.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        public void setItems(List<JSONObject> items) {
            this.list = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (list.get(position).has("header")) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View header = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(header);
            } else {
                View view = inflater.inflate(R.layout.activity_leave_agent_approve_list, parent, false);

                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Header rows show the total and, in batch mode, a select-all checkbox. Request rows
            // fill the card and hook up checkbox, attachment, approve and reject clicks.
            int viewType = getItemViewType(position);
            final JSONObject item = list.get(position);
            if (viewType == 1) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                int total = item.optInt("total");
                holder.iconImage.setImageResource(R.drawable.icon_approve);
                holder.titleText.setText("簽核假單");
                holder.cardView.setVisibility(View.VISIBLE);
                holder.totalText.setText(String.format("共%d筆", total));
                // The header box is ticked only when every non-header row has isBatch true. The
                // header's own flag is ignored. With no request rows it is ticked, since nothing
                // clears the flag. Three rows with two ticked leave it unticked.
                if (batchMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    boolean isHeaderBatch = true;
                    for (JSONObject object1 : list) {
                        AppLog.log(tag, "object1 = " + object1);
                        if (!object1.optBoolean("isBatch")) {
                            if (!object1.has("header")) {
                                isHeaderBatch = false;
                            }
                        }
                    }
                    AppLog.log(tag, "isHeaderBatch = " + isHeaderBatch);
                    holder.checkBox.setChecked(isHeaderBatch);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                // Copies the header box state into every object, header included, then rebinds so
                // each row's box matches.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (JSONObject object : list) {
                            try {
                                object.put("isBatch", holder.checkBox.isChecked());
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                        }
                        refresh();
                    }
                });
            } else {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                try {
                    // Missing keys fall back to defaults: "" for text fields, and "0" for
                    // reqclassify_no and the day, hour and minute totals, so the checks below see
                    // a zero total and a zero type.
                    String id = item.has("id") ? item.getString("id") : "";
                    String posname = item.has("posname") ? item.getString("posname") : "";
                    String teaname = item.has("teaname") ? item.getString("teaname") : "";
                    String reqclassify_name = item.has("reqclassify_name") ? item.getString("reqclassify_name") : "";
                    String c14 = item.has("c14") ? item.optString("c14") : "";
                    String reqclassify_no = item.has("reqclassify_no") ? item.getString("reqclassify_no") : "0";
                    String req_start = item.has("req_start") ? item.getString("req_start") : "";
                    String req_end = item.has("req_end") ? item.getString("req_end") : "";
                    String req_reason = item.has("req_reason") ? item.getString("req_reason") : "";
                    String req_place = item.has("req_place") ? item.getString("req_place") : "";
                    String alt_dept_name = item.has("alt_dept_name") ? item.getString("alt_dept_name") : "";
                    String req_alt_name = item.has("req_alt_name") ? item.getString("req_alt_name") : "";
                    String req_supply = item.has("req_supply") ? item.getString("req_supply") : "";
                    String hold_dept_name = item.has("hold_dept_name") ? item.getString("hold_dept_name") : "";
                    String req_hold_name = item.has("req_hold_name") ? item.getString("req_hold_name") : "";
                    String req_supply_txt = item.has("req_supply_txt") ? item.getString("req_supply_txt") : "";
                    String req_memo = item.has("req_memo") ? item.getString("req_memo") : "";
                    String req_total_day = item.has("req_total_day") ? item.getString("req_total_day") : "0";
                    String req_total_hour = item.has("req_total_hour") ? item.getString("req_total_hour") : "0";
                    String req_total_min = item.has("req_total_min") ? item.getString("req_total_min") : "0";
                    String file1 = item.has("file1") ? item.getString("file1") : "";
                    String file2 = item.has("file2") ? item.getString("file2") : "";
                    String file3 = item.has("file3") ? item.getString("file3") : "";
                    String revokeApplyStatus = item.optString("revoke_apply_status", "");
                    boolean isBatch = item.optBoolean("isBatch");
                    final JSONObject current = item;
                    // In batch mode each card shows its checkbox and hides layout1. Outside batch
                    // mode it is the other way round.
                    if (batchMode) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.layout1.setVisibility(View.GONE);
                        holder.checkBox.setChecked(isBatch);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.layout1.setVisibility(View.VISIBLE);
                    }
                    // Only non-zero parts get their unit suffix appended. Day "1", hour "3" and
                    // minute "0" give "合計1日3時". When all three are "0" the label is cleared,
                    // though a revoke status may still be appended below.
                    String total_text = "合計";

                    if (!req_total_day.equals("0")) {
                        total_text += String.format("%s日", req_total_day);
                    }
                    if (!req_total_hour.equals("0")) {
                        total_text += String.format("%s時", req_total_hour);
                    }
                    if (!req_total_min.equals("0")) {
                        total_text += String.format("%s分", req_total_min);
                    }
                    if (req_total_day.equals("0") && req_total_hour.equals("0") && req_total_min.equals("0")) {
                        total_text = "";
                    }
                    // For type "1", c14 "2" and "1" append two different string resources to the
                    // type name. Any other c14 value adds nothing.
                    if (reqclassify_no.equals("1")) {
                        if (c14.equals("2")) {
                            reqclassify_name += getString(R.string.leave_agent_dimestic_travel2);
                        } else if (c14.equals("1")) {
                            reqclassify_name += getString(R.string.leave_agent_foreign_travel2);
                        }
                    }
                    // Picks the card colour by type number modulo the palette size, so numbers
                    // beyond 32 wrap around.
                    if (!reqclassify_no.equals("")) {
                        holder.cardView1.setCardBackgroundColor(Color.parseColor(colors[Integer.parseInt(reqclassify_no) % colors.length]));
                    }
                    String clazz_name = String.format("%s %s", posname, teaname);
                    String time_text;
                    // When the first eight characters of start and end match, the end is shown as
                    // time only. Otherwise both ends show the full date pattern.
                    if (req_start.substring(0, 8).equals(req_end.substring(0, 8))) {

                        time_text = String.format("%s~%s", DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E) HH:mm"), DateTools.formatPattern(req_end, true, "HH:mm"));
                    } else {
                        time_text = String.format("%s~%s", DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E) HH:mm"), DateTools.formatPattern(req_end, true, "yyyy-MM-dd(E) HH:mm"));
                    }
                    // Each optional section below hides both its title and its value when the
                    // field is empty, and shows them otherwise.
                    if (req_reason.equals("")) {
                        holder.reasonTitleText.setVisibility(View.GONE);
                        holder.reasonText.setVisibility(View.GONE);
                    } else {
                        holder.reasonTitleText.setVisibility(View.VISIBLE);
                        holder.reasonText.setVisibility(View.VISIBLE);
                    }
                    if (req_place.equals("")) {
                        holder.placeTitleText.setVisibility(View.GONE);
                        holder.placeText.setVisibility(View.GONE);
                    } else {
                        holder.placeTitleText.setVisibility(View.VISIBLE);
                        holder.placeText.setVisibility(View.VISIBLE);
                    }

                    // These stay empty when their section is hidden, so the setText calls further
                    // down still have a value to bind.
                    String alt_name_text = "";
                    String holder_name_text = "";
                    String alt_text = "";

                    if (req_alt_name.equals("")) {
                        holder.altText1.setVisibility(View.GONE);
                        holder.altNameText.setVisibility(View.GONE);
                        holder.altText2.setVisibility(View.GONE);
                    } else {
                        alt_name_text = String.format("%s %s", alt_dept_name, req_alt_name);
                        holder.altText1.setVisibility(View.VISIBLE);
                        holder.altNameText.setVisibility(View.VISIBLE);
                        holder.altText2.setVisibility(View.VISIBLE);
                    }
                    // req_supply "0", "1" and "2" map to three fixed labels. Any other non-empty
                    // value shows altText with empty text.
                    if (req_supply.equals("")) {
                        holder.altText.setVisibility(View.GONE);
                    } else {
                        holder.altText.setVisibility(View.VISIBLE);
                        int flag = -1;
                        switch (req_supply) {
                            case "0":
                                flag = 0;
                                break;
                            case "1":
                                flag = 1;
                                break;
                            case "2":
                                flag = 2;
                        }
                        if (flag == 0) {
                            alt_text = "公費代課";
                        } else if (flag == 1) {
                            alt_text = "自費代課";
                        } else if (flag == 2) {
                            alt_text = "不排代課";
                        }
                    }

                    if (req_hold_name.equals("")) {
                        holder.holdText1.setVisibility(View.GONE);
                        holder.holdNameText.setVisibility(View.GONE);
                        holder.holdText2.setVisibility(View.GONE);
                    } else {
                        holder_name_text = String.format("%s %s", hold_dept_name, req_hold_name);
                        holder.holdText1.setVisibility(View.VISIBLE);
                        holder.holdNameText.setVisibility(View.VISIBLE);
                        holder.holdText2.setVisibility(View.VISIBLE);
                    }
                    if (req_supply_txt.equals("")) {
                        holder.supplyTitleText.setVisibility(View.GONE);
                        holder.supplyText.setVisibility(View.GONE);
                    } else {
                        holder.supplyTitleText.setVisibility(View.VISIBLE);
                        holder.supplyText.setVisibility(View.VISIBLE);
                    }
                    // The memo section is also hidden for type "17", even when a memo exists.
                    if (req_memo.equals("") || reqclassify_no.equals("17")) {
                        holder.memoTitleText.setVisibility(View.GONE);
                        holder.memoText.setVisibility(View.GONE);
                    } else {
                        holder.memoTitleText.setVisibility(View.VISIBLE);
                        holder.memoText.setVisibility(View.VISIBLE);
                    }
                    SpannableString content1 = null;
                    SpannableString content2 = null;
                    SpannableString content3 = null;
                    // The shown name is the last path segment minus its first 18 characters,
                    // underlined in full. For example the segment "ABCDEFGHIJKLMNOPQRreport.pdf"
                    // shows "report.pdf". The text after the last dot of the whole path goes into
                    // fileTypes under this slot. The same steps repeat for slots 2 and 3.
                    if (file1.equals("")) {
                        holder.file1Layout.setVisibility(View.GONE);
                    } else {
                        holder.file1Layout.setVisibility(View.VISIBLE);
                        String[] splits = file1.split("/");
                        String file1name = splits[splits.length - 1];
                        content1 = new SpannableString(file1name.substring(18));
                        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
                        splits = file1.split("\\.");
                        fileTypes.put("1", splits[splits.length - 1]);
                    }
                    if (file2.equals("")) {
                        holder.file2Layout.setVisibility(View.GONE);
                    } else {
                        holder.file2Layout.setVisibility(View.VISIBLE);
                        String[] splits = file2.split("/");
                        String file2name = splits[splits.length - 1];
                        content2 = new SpannableString(file2name.substring(18));
                        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
                        splits = file2.split("\\.");
                        fileTypes.put("2", splits[splits.length - 1]);
                    }
                    if (file3.equals("")) {
                        holder.file3Layout.setVisibility(View.GONE);
                    } else {
                        holder.file3Layout.setVisibility(View.VISIBLE);
                        String[] splits = file3.split("/");
                        String file3name = splits[splits.length - 1];
                        content3 = new SpannableString(file3name.substring(18));
                        content3.setSpan(new UnderlineSpan(), 0, content3.length(), 0);
                        splits = file3.split("\\.");
                        fileTypes.put("3", splits[splits.length - 1]);
                    }

                    // Revoke status "1", "2" and "9" each append their own suffix to the total
                    // label. Other values append nothing.
                    if (revokeApplyStatus.equals("1")) {
                        total_text += " (註銷申請中)";
                    } else if (revokeApplyStatus.equals("2")) {
                        total_text += " (註銷申請退回)";
                    } else if (revokeApplyStatus.equals("9")) {
                        total_text += " (註銷申請通過)";
                    }
                    holder.totalLabel.setText(total_text);
                    holder.classNameText.setText(clazz_name);
                    holder.typeText.setText(reqclassify_name);
                    holder.timeText.setText(time_text);
                    holder.reasonText.setText(req_reason);
                    holder.placeText.setText(req_place);
                    holder.altNameText.setText(alt_name_text);
                    holder.altText.setText(alt_text);
                    holder.holdNameText.setText(holder_name_text);
                    holder.supplyText.setText(req_supply_txt);
                    holder.memoText.setText(req_memo);
                    // Empty slots bind "" so a recycled view does not keep an earlier row's file
                    // name.
                    holder.file1Text.setText(content1 == null ? "" : content1);
                    holder.file2Text.setText(content2 == null ? "" : content2);
                    holder.file3Text.setText(content3 == null ? "" : content3);

                    // Writes this row's tick into its object at the bound position, then rebinds
                    // all rows so the header box is recalculated.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                list.get(position).put("isBatch", holder.checkBox.isChecked());
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                            refresh();
                        }
                    });


                    holder.file1Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Ignored in batch mode. The display name is saved as the download
                            // target, the detail request starts, and the slot is recorded. A fresh
                            // dialog then replaces loadingDialog. The detail reply's dismiss
                            // closes this dialog, which lets requestFileDownload pass its
                            // isShowing check. Slots 2 and 3 below work the same with their own
                            // text and key.
                            if (!batchMode) {
                                downloadPath = holder.file1Text.getText().toString();
                                requestLeaveDetail(id);
                                fileKey = "1";
                                loadingDialog = new ProgressDialog(LeaveAgentApprove.this);
                                loadingDialog.setMessage(getString(R.string.loading));
                                loadingDialog.show();
                            }
                        }
                    });
                    holder.file2Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!batchMode) {
                                downloadPath = holder.file2Text.getText().toString();
                                requestLeaveDetail(id);
                                fileKey = "2";
                                loadingDialog = new ProgressDialog(LeaveAgentApprove.this);
                                loadingDialog.setMessage(getString(R.string.loading));
                                loadingDialog.show();
                            }
                        }
                    });
                    holder.file3Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!batchMode) {
                                downloadPath = holder.file3Text.getText().toString();
                                requestLeaveDetail(id);
                                fileKey = "3";
                                loadingDialog = new ProgressDialog(LeaveAgentApprove.this);
                                loadingDialog.setMessage(getString(R.string.loading));
                                loadingDialog.show();
                            }
                        }
                    });
                    // Both buttons pass the row object captured at bind time, so the dialog reads
                    // that request's id, order and revoke status.
                    holder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSingleApproveDialog(current, "reject");
                        }
                    });
                    holder.approveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSingleApproveDialog(current, "approve");
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Caches the header row's views. The icon and title ids come from the banner library's R
         * class rather than the app's.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView iconImage;
            AlleTextView titleText;
            AlleTextView totalText;
            CardView cardView;
            CheckBox checkBox;

            HeaderViewHolder(View view) {
                super(view);
                iconImage = view.findViewById(com.youth.banner.R.id.icon);
                titleText = view.findViewById(com.youth.banner.R.id.title);
                cardView = view.findViewById(R.id.cardView);
                totalText = view.findViewById(R.id.totalText);
                checkBox = view.findViewById(R.id.checkBox);
            }
        }

        /**
         * Caches every view a request card uses, looked up once per holder so binding does not
         * search the view tree again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView classNameText;
            CardView cardView1;
            AlleTextView typeText;
            AlleTextView timeText;
            AlleTextView reasonTitleText;
            AlleTextView reasonText;
            AlleTextView placeTitleText;
            AlleTextView placeText;
            AlleTextView altText1;
            AlleTextView altNameText;
            AlleTextView altText2;
            AlleTextView altText;
            AlleTextView holdText1;
            AlleTextView holdNameText;
            AlleTextView holdText2;
            AlleTextView supplyTitleText;
            AlleTextView supplyText;
            AlleTextView memoTitleText;
            AlleTextView memoText;
            LinearLayout approveLayout;
            LinearLayout rejectLayout;
            CardView cardView2;
            LinearLayout file1Layout;
            AlleTextView file1Text;
            LinearLayout file2Layout;
            AlleTextView file2Text;
            LinearLayout file3Layout;
            AlleTextView file3Text;
            CheckBox checkBox;
            LinearLayout layout1;
            AlleTextView totalLabel;

            ItemViewHolder(View view) {
                super(view);
                classNameText = view.findViewById(R.id.classNameText);
                cardView1 = view.findViewById(R.id.cardView1);
                typeText = view.findViewById(R.id.typeText);
                timeText = view.findViewById(R.id.timeText);
                reasonTitleText = view.findViewById(R.id.reason_titleText);
                reasonText = view.findViewById(R.id.reasonText);
                placeTitleText = view.findViewById(R.id.place_titleText);
                placeText = view.findViewById(R.id.placeText);
                altText1 = view.findViewById(R.id.altText1);
                altNameText = view.findViewById(R.id.altNameText);
                altText2 = view.findViewById(R.id.altText2);
                altText = view.findViewById(R.id.altText);
                holdText1 = view.findViewById(R.id.holdText1);
                holdNameText = view.findViewById(R.id.holdNameText);
                holdText2 = view.findViewById(R.id.holdText2);
                supplyTitleText = view.findViewById(R.id.supply_titleText);
                supplyText = view.findViewById(R.id.supplyText);
                memoTitleText = view.findViewById(R.id.memo_titleText);
                memoText = view.findViewById(R.id.memoText);
                approveLayout = view.findViewById(R.id.approve);
                rejectLayout = view.findViewById(R.id.reject);
                cardView2 = view.findViewById(R.id.cardView2);
                file1Layout = view.findViewById(R.id.file1Layout);
                file1Text = view.findViewById(R.id.file1Text);
                file2Layout = view.findViewById(R.id.file2Layout);
                file2Text = view.findViewById(R.id.file2Text);
                file3Layout = view.findViewById(R.id.file3Layout);
                file3Text = view.findViewById(R.id.file3Text);
                checkBox = view.findViewById(R.id.checkBox);
                layout1 = view.findViewById(R.id.layout_1);
                totalLabel = view.findViewById(R.id.total);
            }
        }

    }

    /**
     * Lists the checked requests and, on confirm, submits an approval for each one. The memo field
     * stays hidden because batch approvals carry only the fixed approve text.
     */
    private void showBatchApproveDialog() {
        AlertDialog dialog;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        ImageView approveImg = dialogView.findViewById(R.id.approveImg);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        LinearLayout cancelLinear = dialogView.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = dialogView.findViewById(R.id.confirmLinear);
        ImageView confirmImg = dialogView.findViewById(R.id.confirmImg);
        AlleTextView confirmText = dialogView.findViewById(R.id.confirmText);
        dialog = builder.create();

        String content = "";
        // Each checked non-header row adds "、「pos name」", and the leading separator is cut below.
        // Two rows give "「P1 T1」、「P2 T2」". With none checked the text is empty and the dialog
        // still opens.
        for (JSONObject it : items) {
            String posname = it.optString("posname");
            String teaname = it.optString("teaname");
            if (it.optBoolean("isBatch")) {
                if (!it.has("header")) {
                    content += String.format("、「%s %s」", posname, teaname);
                }
            }
        }

        if (!content.equals("")) {
            content = content.substring(1);
        }
        approveImg.setImageResource(R.drawable.icon_approve);
        titleText.setText("批次假單核准");
        memoEdit.setVisibility(View.GONE);
        contentText.setText(String.format("是否要批次核准%s假單", content));
        contentText.setVisibility(View.VISIBLE);
        confirmText.setText("確認核准");
        confirmText.setTextColor(Color.parseColor("#2196f3"));

        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each checked request raises pendingCount before its submission, and the replies
                // raise successCount until the two match. With nothing checked, no request is
                // sent, pendingCount stays 0 and batch mode stays on.
                for (JSONObject object : items) {
                    String docId = object.optString("id");
                    String order = object.optString("order");
                    String revokeApplyStatus = object.optString("revoke_apply_status");
                    boolean isBatch = object.optBoolean("isBatch");
                    if (isBatch) {
                        if (!object.has("header")) {
                            pendingCount++;
                            submitApproval(revokeApplyStatus, docId, "1", order, "");
                        }
                    }
                }
                dialog.dismiss();
            }
        };
        cancelLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        confirmLinear.setOnClickListener(confirmListener);
        dialog.show();
    }

    /**
     * Sets up one dialog for the given row, with type "reject" or "approve". The id, order, revoke
     * status and teacher name are read when it opens. Any other type leaves the layout defaults,
     * and its confirm only dismisses.
     */
    private void showSingleApproveDialog(JSONObject object, String type) {
        AlertDialog dialog;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        ImageView approveImg = dialogView.findViewById(R.id.approveImg);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        LinearLayout cancelLinear = dialogView.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = dialogView.findViewById(R.id.confirmLinear);
        ImageView confirmImg = dialogView.findViewById(R.id.confirmImg);
        AlleTextView confirmText = dialogView.findViewById(R.id.confirmText);
        String teaname = object.has("teaname") ? object.optString("teaname") : "";
        String id = object.has("id") ? object.optString("id") : "";
        String order = object.has("order") ? object.optString("order") : "";
        String revokeApplyStatus = object.optString("revoke_apply_status", "");
        switch (type) {
            case "reject": {
                approveImg.setImageResource(R.drawable.icon_not_approve);
                confirmText.setText("確認退回");
                confirmText.setTextColor(Color.parseColor("#ff5252"));
                // When a reason is required, the memo field replaces the question text. Otherwise
                // the memo field stays hidden and a yes/no question is shown.
                if (memoNecessary) {
                    titleText.setText(String.format("%s 假單退回事由", teaname));
                    memoEdit.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.GONE);
                } else {
                    titleText.setText(String.format("%s 假單退回", teaname));
                    memoEdit.setVisibility(View.GONE);
                    contentText.setText("是否要退回此假單");
                    contentText.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "approve": {
                approveImg.setImageResource(R.drawable.icon_approve);
                titleText.setText(String.format("%s 假單核准", teaname));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要核准此假單");
                contentText.setVisibility(View.VISIBLE);
                confirmText.setText("確認核准");
                confirmText.setTextColor(Color.parseColor("#2196f3"));
                break;
            }
        }
        dialog = builder.create();
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (type) {
                    case "reject": {
                        // An empty reason with memoNecessary true only shows a toast, and the
                        // dismiss below still closes the dialog. When memoNecessary is false the
                        // memo field is hidden and its empty text is sent, so submitApproval
                        // writes the fixed return memo.
                        if (memoNecessary && memoEdit.getText().toString().equals("")) {
                            Toast.makeText(LeaveAgentApprove.this, "事由不得為空", Toast.LENGTH_SHORT).show();
                        } else {
                            submitApproval(revokeApplyStatus, id, "2", order, memoEdit.getText().toString());
                        }
                        break;
                    }
                    case "approve": {
                        submitApproval(revokeApplyStatus, id, "1", order, "");
                        break;
                    }
                }
                // Closes the dialog whichever branch ran. The loading dialog that submitApproval
                // shows stays up until the reply arrives.
                dialog.dismiss();
            }
        };
        cancelLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        confirmLinear.setOnClickListener(confirmListener);
        dialog.show();
    }

}
