/*
 * Shows the leave requests waiting for the signed-in account's approval and lets the user approve
 * or reject one, approve many in batch, ask to revoke a leave, and download attachments. onCreate
 * calls initData, which fills the account header, builds the toolbar and sends the list and
 * memo-rule requests. Every LeaveAgentApi reply comes back through onSuccess or onFailure with an
 * apiName, and those methods update shared state: leaveList, isMemoNecessary, the batch counters
 * and the progress dialog pd. An attachment download is a chain of replies: row details give an
 * eid, the eid gives a uuid, the uuid gives a URL, and onDownloadComplete opens the saved file.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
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

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.AppPushConfig;
import app.api.LeaveAgentApi;
import app.util.DateTools;
import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * As ApiCallback it receives every reply in onSuccess or onFailure. As ActionListener, onConfirm
 * toggles batch mode and onCancel closes the screen. As DownloadCallback, onDownloadComplete opens
 * a finished download.
 */
public class NewLeaveAgentApprove extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {
    /**
     * Cuts the fully qualified class name after its last dot, so "a.b.NewLeaveAgentApprove" gives
     * "NewLeaveAgentApprove" for log lines.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session; //server
    private AccountData accountData; //user
    private ProgressDialog pd;
    //header
    private RoundedImageView accountImg;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout applicationLinear;
    private ToolbarFragment topFragment;
    /**
     * Filled from the check_memo_require reply. Until that reply arrives it stays false, so a
     * reject sent before then needs no memo.
     */
    private boolean isMemoNecessary = false;
    /**
     * Sent as file_key by downloadLeaveFile. It stays "0" until an attachment is clicked, which
     * sets "1", "2", "3" or "go_abroad_file".
     */
    private String fileKey = "0";
    private RecyclerView recyclerView;
    private LeaveApproveAdapter adapter;
    private LinearLayout linear_approve;
    /**
     * Last path segment of the attachment last clicked. The getReqleaveDownload reply uses it as
     * the save name.
     */
    private String downloadName = "";
    /**
     * Auth value of the "app-staff-attendance" module, or "0" when the module has no entry. Row
     * binding compares it with "4" to decide whether the revoke button shows.
     */
    private String attendanceSetting;
    /**
     * Row card colours, picked by reqclassify_no modulo the array length of 33. For example, type
     * "35" gives 35 % 33 = 2, which is "#474b90". Duplicate entries mean different types can share
     * a colour.
     */
    private final String[] statusColors = new String[]{
            "#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266", "#88b266", "#82EEE0", "#CCCCFF", "#89B1B1", "#78ADD8", "#EA95BB",
            "#9BB957", "#88b2d2", "#C9B16B", "#73bdff", "#FD7C6A", "#9F95DB", "#FFBB2F", "#73bdff", "#88b266", "#474b90", "#88b266",
            "#FD7C6A", "#666699", "#4B7272", "#E270A4", "#637832", "#81613D", "#2D5A88", "#6666CC", "#FFBB2F","#CC66FF", "#FF9E1C"};
    /**
     * isBatchMode changes only in onConfirm. batchTotal counts approve requests sent from the
     * batch dialog, and batchDone counts their replies, failures included. When the two match, the
     * batch ends.
     */
    private boolean isBatchMode = false;
    private int batchTotal = 0;
    private int batchDone = 0;
    /**
     * Index 0 is always a header marker object, followed by the server rows. The adapter holds
     * this same list instance, so isBatch flags set through the row or header checkboxes are read
     * here by the batch dialog.
     */
    private List<JSONObject> leaveList = new ArrayList<>();
    /**
     * Lookup table from AppConfig.getConfigJson(). A row's req_supply value is used as a key in it
     * to get the text shown in altText.
     */
    private JSONObject posDict = new JSONObject();

    /**
     * Confirms and sends a batch approval for every row whose isBatch flag is set. The rows are
     * approved one request at a time, not in one combined request.
     */
    private void showBatchApproveDialog(){
        View mView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setCancelable(true);
        mDialog.setView(mView);

        ImageView approveImg = (ImageView) mView.findViewById(R.id.approveImg);
        AlleTextView titleText = (AlleTextView) mView.findViewById(R.id.titleText);
        EditText memoEdit = (EditText) mView.findViewById(R.id.memoEdit);
        AlleTextView contentText = (AlleTextView) mView.findViewById(R.id.contentText);
        LinearLayout cancelLinear = (LinearLayout) mView.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = (LinearLayout) mView.findViewById(R.id.confirmLinear);
        ImageView confirmImg = (ImageView) mView.findViewById(R.id.confirmImg);
        AlleTextView confirmText = (AlleTextView) mView.findViewById(R.id.confirmText);

        //Dialog
        AlertDialog dialog = mDialog.create();
        // Each selected name is added with a leading "、". For example, two rows give "、「P1 T1」、「P2
        // T2」", and substring(1) drops the first separator. With nothing selected, the string
        // stays empty.
        String names = "";
        for (JSONObject obj : leaveList){
            String posname = obj.optString("posname");
            String teaname = obj.optString("teaname");
            // The header checkbox also writes isBatch onto the header object, so has("header") is
            // what keeps the header out of the list.
            if(obj.optBoolean("isBatch") && !obj.has("header")){
                names += String.format("、「%s %s」", posname, teaname);
            }
        }
        names = !names.equals("") ? names.substring(1) : names;
        approveImg.setImageResource(R.drawable.icon_approve);
        titleText.setText("批次假單核准");
        memoEdit.setVisibility(View.GONE);
        contentText.setText(String.format("是否要批次核准%s假單", names));
        contentText.setVisibility(View.VISIBLE);
        confirmText.setText("確認核准");
        confirmText.setTextColor(Color.parseColor("#2196f3"));

        cancelLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // batchTotal grows before each request goes out, so it is final before any batch
                // reply is counted. If nothing is selected, no request is sent, the counters stay
                // at 0 and batch mode stays on.
                for (JSONObject obj : leaveList){
                    String doc_id = obj.optString("id");
                    String order = obj.optString("order");
                    String revokeStatus = obj.optString("revoke_apply_status");
                    if(obj.optBoolean("isBatch") && !obj.has("header")){
                        batchTotal++;
                        // Result "1" with an empty memo makes sendApprove write the standard
                        // approve memo.
                        sendApprove(revokeStatus, doc_id, "1", order, "");
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens the confirm dialog for a single row. The status must be "approve" or "reject". Any
     * other value leaves the layout at its defaults, and confirm only closes the dialog without
     * sending anything.
     */
    private void showApproveDialog(JSONObject obj, String status){
        View mView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setCancelable(true);
        mDialog.setView(mView);

        ImageView approveImg = (ImageView) mView.findViewById(R.id.approveImg);
        AlleTextView titleText = (AlleTextView) mView.findViewById(R.id.titleText);
        EditText memoEdit = (EditText) mView.findViewById(R.id.memoEdit);
        AlleTextView contentText = (AlleTextView) mView.findViewById(R.id.contentText);
        LinearLayout cancelLinear = (LinearLayout) mView.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = (LinearLayout) mView.findViewById(R.id.confirmLinear);
        ImageView confirmImg = (ImageView) mView.findViewById(R.id.confirmImg);
        AlleTextView confirmText = (AlleTextView) mView.findViewById(R.id.confirmText);

        // Fields missing from the row become empty strings and are still sent as they are.
        String teaname = obj.has("teaname") ? obj.optString("teaname") : "";
        String doc_id = obj.has("id") ? obj.optString("id") : "";
        String order = obj.has("order") ? obj.optString("order") : "";
        String revokeStatus = obj.optString("revoke_apply_status", "");

        switch (status){
            case "approve":
                approveImg.setImageResource(R.drawable.icon_approve);
                titleText.setText(String.format("%s 假單核准", teaname));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要核准此假單");
                contentText.setVisibility(View.VISIBLE);
                confirmText.setText("確認核准");
                confirmText.setTextColor(Color.parseColor("#2196f3"));
                break;
            case "reject":
                approveImg.setImageResource(R.drawable.icon_not_approve);
                confirmText.setText("確認退回");
                confirmText.setTextColor(Color.parseColor("#ff5252"));
                // When a memo is required, the text field replaces the confirmation sentence, so
                // the reason can be typed in this dialog.
                if(isMemoNecessary){
                    titleText.setText(String.format("%s 假單退回事由", teaname));
                    memoEdit.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.GONE);
                }else{
                    titleText.setText(String.format("%s 假單退回", teaname));
                    memoEdit.setVisibility(View.GONE);
                    contentText.setText("是否要退回此假單");
                    contentText.setVisibility(View.VISIBLE);
                }
                break;
        }

        //Dialog
        AlertDialog dialog = mDialog.create();

        cancelLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (status){
                    case "reject":
                        // An empty memo only shows a toast and sends no request. dismiss() still
                        // runs after the switch.
                        if(isMemoNecessary){
                            if(memoEdit.getText().toString().equals("")){
                                Toast.makeText(NewLeaveAgentApprove.this, "事由不得為空", Toast.LENGTH_SHORT).show();
                            }else{
                                sendApprove(revokeStatus, doc_id, "2", order, memoEdit.getText().toString());
                            }
                        }else{
                            // Here memoEdit is hidden, so its text is normally empty, and
                            // sendApprove falls back to the standard reject memo.
                            sendApprove(revokeStatus, doc_id, "2", order, memoEdit.getText().toString());
                        }
                        break;
                    case "approve":
                        sendApprove(revokeStatus, doc_id, "1", order, "");
                        break;
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Views are bound before the toolbar and listeners because bindListeners uses linear_approve.
     * The two requests are sent before pd, posDict and the adapter are set up later in this
     * method. Their replies call pd.dismiss() and showApproveList uses the adapter.
     */
    private void initData(){
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        bindViews();
        setupTopFragment();
        bindListeners();

        // An exception while filling the header is printed and skipped, so a bad account record
        // does not stop the list from loading.
        try {
            positionText.setText(accountData.getPosname() == null ? "" : accountData.getPosname());
            nameText.setText(accountData.getName() == null ? "" : accountData.getName());

            String picurl = accountData.getPic();
            // An empty picture path skips the load and leaves the layout's default image.
            // Otherwise the path is added to the server base URL, and Glide falls back to
            // icon_account_default if the load fails.
            if(!"".equals(picurl)) {
                String photo_url = session.getTargetUrlBase() + picurl;
                AppLog.log(tag, "picurl = " + photo_url);

                Glide.with(this).load(photo_url).error(R.drawable.icon_account_default).into(accountImg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The module lookup can return null, which is why attendanceSetting falls back to "0".
        AppPushConfig config = ModuleAuthStore.getInstance(NewLeaveAgentApprove.this).findByModule("app-staff-attendance");
        attendanceSetting = (config == null) ? "0" : config.getAuth();


        loadApproveList();
        loadLeaveConfig();
        // One progress dialog covers the initial list and config requests. The first onSuccess or
        // onFailure to run dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage(this.getString(R.string.loading));
        pd.show();
        posDict = AppConfig.getConfigJson();
        adapter = new LeaveApproveAdapter(NewLeaveAgentApprove.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Asks for a revoke reason for a row. A blank or whitespace-only reason, checked with jsoup's
     * isBlank, leaves the dialog open and sends nothing. The id is read with optInt, so a missing
     * or non-numeric id is sent as 0.
     */
    private void showRevokeDialog(JSONObject obj){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_leave_agent_req_del, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setView(view);

        //Dialog
        AlertDialog dialogAlert = dialog.create();
        EditText text = (EditText) view.findViewById(R.id.edit_reason);
        CardView cancelCard = (CardView) view.findViewById(R.id.cardview_cancel);
        CardView confirmCard = (CardView) view.findViewById(R.id.cardview_confirm);

        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAlert.dismiss();
            }
        });

        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason = text.getText().toString();
                if(!StringUtil.isBlank(reason)){
                    revokeLeave(obj.optInt("id"), reason);
                    dialogAlert.dismiss();
                }
            }
        });

        dialogAlert.show();
    }

    /**
     * Hands the URL and save name to FileDownloader, with this activity as the context.
     */
    private void downloadFile(String url, String filename){
        FileDownloader.download(this, url, filename);
    }

    /**
     * Rebuilds leaveList from a reply: a header object carrying the server row count, then every
     * row in order. For example, 3 rows give a list of size 4 whose header total is 3. A new list
     * means isBatch flags from the earlier list are gone.
     */
    private void showApproveList(JSONArray array) throws JSONException {
        leaveList = new ArrayList<>();
        JSONObject headerObj = new JSONObject();
        headerObj.put("header", 1);
        headerObj.put("total", array.length());
        leaveList.add(headerObj);

        for(int i=0; i<array.length(); i++){
            JSONObject mObj = array.getJSONObject(i);
            leaveList.add(mObj);
        }
        AppLog.log(tag, "list = " + leaveList);
        // The adapter now holds this list instance, so later flag changes made by the adapter and
        // by onConfirm act on the same objects.
        adapter.setItems(leaveList);
    }

    /**
     * Must run after setContentView, since every field is looked up in the activity layout.
     */
    private void bindViews(){
        accountImg = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLinear = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        linear_approve = findViewById(R.id.linear_approve);
    }

    private void bindListeners(){
        linear_approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatchApproveDialog();
            }
        });
    }

    /**
     * Both branches create a new ToolbarFragment with the same title and menu text. The only
     * difference is add when the container is empty and replace when a fragment is already there.
     * topFragment therefore always points to the instance onConfirm updates.
     * commitAllowingStateLoss lets the commit go through even after the state has been saved.
     */
    private void setupTopFragment(){
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);

        final String title = getString(R.string.leave_agent_title);
        if (fragment == null) {
            fragment = topFragment = ToolbarFragment.newCustomInstanceWithMenuText(title, 0, "批次核准");
            transaction.add(R.id.modeltopLayout, fragment);
            transaction.commitAllowingStateLoss();
        }else{
            fragment = topFragment = ToolbarFragment.newCustomInstanceWithMenuText(title, 0, "批次核准");
            transaction.replace(R.id.modeltopLayout, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Posts one approval decision. The result is "1" for approve and "2" for reject. Each call
     * shows pd, so in batch mode several requests share one dialog, and whichever reply comes
     * first dismisses it.
     */
    protected void sendApprove(String revokeStatus, String docId, String result, String order, String memo){
        pd.setMessage(NewLeaveAgentApprove.this.getString(R.string.loading));
        pd.show();
        try{
            JSONObject body = new JSONObject();
            // The classify code depends only on whether the row's revoke_apply_status is exactly
            // "1".
            if(revokeStatus.equals("1")){
                body.put("classify", "0006");
            }else{
                body.put("classify", "0001");
            }
            body.put("doc_id", docId);
            body.put("result", result);
            body.put("order", order);
            body.put("signer_id", accountData.getUserid());
            body.put("posid", accountData.getPosid());
            // The memo is always prefixed with the signer's name. Approve gives name:「核准」, a
            // reject with no memo gives name:「退回」, and any other case embeds the memo. For
            // example, name X rejecting with memo "abc" gives X:「abc」.
            if(result.equals("1")){
                body.put("memo", String.format("%s:「核准」", accountData.getName()));
            }else if(result.equals("2") && memo.equals("")){
                body.put("memo", String.format("%s:「退回」", accountData.getName()));
            }else{
                body.put("memo", String.format("%s:「%s」", accountData.getName(), memo));
            }

            body.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(NewLeaveAgentApprove.this);
            // Any exception while building or sending is only printed. pd then stays visible,
            // because no reply will dismiss it.
            api.approveResult(session.getTargetUrlBase(), body, session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the rows to approve for this user and post. The status filter is fixed at "0". If
     * the user id is not numeric, parseInt throws, the catch prints it and no request is sent.
     */
    protected void loadApproveList() {
        try{
            JSONObject body = new JSONObject();
            body.put("teaid", Integer.parseInt(accountData.getUserid()));
            body.put("posid", accountData.getPosid());
            body.put("status", "0");
            body.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(NewLeaveAgentApprove.this);
            api.selectApproveList(session.getTargetUrlBase(), body, session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for the leave settings. The reply sets isMemoNecessary.
     */
    protected void loadLeaveConfig() {
        try{
            JSONObject body = new JSONObject();
            body.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(NewLeaveAgentApprove.this);
            api.checkMemoRequire(session.getTargetUrlBase(), body, session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * First step of a file1–file3 download. The getReqleave reply supplies the eid that
     * downloadLeaveFile needs.
     */
    protected void loadLeaveDetail(String reqleaveId) {
        try{
            JSONObject body = new JSONObject();
            body.put("reqleave_id", reqleaveId);
            body.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(NewLeaveAgentApprove.this);
            api.getReqleave(session.getTargetUrlBase(), body, session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the download token for one attachment, using the current fileKey. Nothing is sent
     * while pd is showing. The getReqleave path calls this right after onSuccess has dismissed pd,
     * so that path gets through.
     */
    protected void downloadLeaveFile(String eid) {
        if (pd.isShowing()) return;
        pd.setMessage(NewLeaveAgentApprove.this.getString(R.string.loading));
        pd.show();
        try{
            JSONObject body = new JSONObject();
            body.put("eid", eid);
            body.put("file_key", fileKey);
            body.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(NewLeaveAgentApprove.this);
            api.getReqleaveDownload(session.getTargetUrlBase(), body, session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a revoke request with cancelMode "1" and the typed reason. "setDel" is passed as the
     * request name, and onSuccess handles the reply under that name.
     */
    protected void revokeLeave(int reqleaveId, String reason) {
        pd.setMessage(NewLeaveAgentApprove.this.getString(R.string.loading));
        pd.show();
        try{
            JSONObject body = new JSONObject();
            body.put("id", reqleaveId);
            body.put("cancelMode", "1");
            body.put("revoke_apply_reason", reason);
            body.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(NewLeaveAgentApprove.this);
            api.updateReqleave("setDel", session.getTargetUrlBase(), body, session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Flips batch mode and resets both counters, then clears isBatch on every list entry, header
     * included, so each mode starts with nothing selected. It is also called when the last batch
     * reply arrives, which takes the screen back out of batch mode.
     */
    @Override
    public void onConfirm() {
        isBatchMode = !isBatchMode;
        batchTotal = 0;
        batchDone = 0;
        for(JSONObject obj : leaveList){
            try {
                obj.put("isBatch", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rebinding shows or hides the checkboxes in every row according to the new mode.
        adapter.setItems(leaveList);

        // In batch mode the bottom approve bar is shown and the menu text changes. Leaving batch
        // mode hides the bar again.
        if(isBatchMode){
            topFragment.setMenuText("取消");
            linear_approve.setVisibility(View.VISIBLE);
        }else{
            topFragment.setMenuText("批次審核");
            linear_approve.setVisibility(View.GONE);
        }
    }

    /**
     * Empty: this screen takes no action for this callback.
     */
    @Override
    public void onReset2() {

    }

    /**
     * Opens the file FileDownloader finished saving. The work is posted with runOnUiThread so the
     * toast and the opening run on the main thread whatever thread called back.
     */
    @Override
    public void onDownloadComplete(JSONObject jsonObject, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewLeaveAgentApprove.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);
                // From Android 10 (Q) the path is parsed as a Uri. On older versions it is turned
                // into a File, and an IOException there is only printed.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(NewLeaveAgentApprove.this, uri);
                }else{
                    try {
                        File file = FilePicker.toFile(path);
                        FilePicker.openFile(NewLeaveAgentApprove.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows the server error text after its first ":". For example, "E1:Timeout" shows "Timeout".
     * A message with no colon is shown whole, because indexOf gives -1 and substring(0) keeps
     * everything.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            pd.dismiss();
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            String msg = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            // A failed batch approval still counts as a reply, so the batch can finish. On the
            // last reply the screen leaves batch mode and reloads the list.
            if("approve_result".equals(apiName) && isBatchMode){
                batchDone++;
                if(batchTotal == batchDone){
                    onConfirm();
                    loadApproveList();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the activity with SchoolApp and sets the layout before initData, which looks views
     * up in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_approve);
        initData();
    }

    /**
     * Routes every successful reply by apiName. pd is dismissed first for every reply, whatever
     * its name.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + jsonObject);
        pd.dismiss();
        switch (apiName){
            case "check_memo_require":
                try {
                    // An empty reply leaves isMemoNecessary as it was, which is false unless an
                    // earlier reply set it.
                    if(jsonArray.length() == 0){
                        break;
                    }
                    JSONObject obj = jsonArray.getJSONObject(0);
                    JSONObject configObj = obj.has("config") ? obj.getJSONObject("config") : new JSONObject();
                    // A missing config object or key reads as false, so rejects then need no memo.
                    isMemoNecessary = configObj.optBoolean("is_memo_necessary_when_deny_reqleave");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "getReqleave":
                if(jsonArray.length() == 0){
                    break;
                }
                // Only the first row is used. A missing eid is passed on as an empty string.
                JSONObject detailObj = jsonArray.getJSONObject(0);
                String eid = detailObj.has("eid") ? detailObj.getString("eid") : "";
                downloadLeaveFile(eid);
                break;
            case "getReqleaveDownload":
                // The uuid comes from the extra object, not the array. The file URL is the server
                // base plus "/oauth_download/service/binary/" plus the uuid, saved under
                // downloadName.
                String uuid = jsonObject.has("uuid") ? jsonObject.getString("uuid") : "";
                downloadFile(session.getTargetUrlBase() + "/oauth_download/service/binary/" + uuid, downloadName);
                break;
            case "approve_list":
                // showApproveList can throw JSONException, which onSuccess declares and passes on
                // to its caller.
                showApproveList(jsonArray);
                break;
            case "approve_result":
                // A missing first row is treated as an empty object, so count becomes 0.
                JSONObject resultObj = jsonArray.optJSONObject(0) == null ? new JSONObject() : jsonArray.optJSONObject(0);
                int count = resultObj.optInt("value");
                // An error dialog appears only when count is not 1 and the reply's is_success flag
                // is true. It shows the server message, or a fixed failure text when there is
                // none.
                boolean isError = jsonObject.optBoolean("is_success");
                // Every batch reply is counted, whether or not it reports an update.
                if(isBatchMode){
                    batchDone++;
                }
                if(count == 1){
                    Toast.makeText(this, R.string.leave_agent_update_success, Toast.LENGTH_SHORT).show();
                }else{
                    if(isError){
                        String message = jsonObject.has("message") ? jsonObject.getString("message") : "";
                        String msg = message.equals("") ? "假單審核失敗" :  message;
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }
                // A batch finishes when the replies received reach the number of
                // requests sent. onConfirm() then leaves batch mode, which also clears the
                // counters and every isBatch flag.
                if(batchTotal == batchDone && isBatchMode){
                    onConfirm();
                }
                // A single approval reloads the list at once. In a batch with batchTotal 3,
                // replies one and two only add to batchDone. The third makes it equal 3, onConfirm
                // switches isBatchMode to false, and this check then reloads the list once.
                if(!isBatchMode){
                    loadApproveList();
                }
                break;
            case "setDel":
                // Any value above 0 counts as success, shows a toast and reloads the list. Other
                // values change nothing on screen.
                int updateCount = jsonArray.optJSONObject(0).optInt("value");
                if(updateCount > 0){
                    Toast.makeText(this, "申請註銷成功", Toast.LENGTH_SHORT).show();
                    loadApproveList();
                }
                break;
        }
    }

    /**
     * Binds leaveList into two kinds of card: the header (view type 1) and leave rows (type 0). As
     * an inner class it reads the activity's isBatchMode, posDict and attendanceSetting, and calls
     * the activity's dialog and download methods.
     */
    public class LeaveApproveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        /**
         * Only the inflater is kept. The rows arrive later through setItems.
         */
        public LeaveApproveAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        /**
         * Rebinds every row, so a checkbox change also updates the header's checked state.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Keeps the caller's list object itself, so the caller and adapter share the same
         * JSONObjects.
         */
        public void setItems(List<JSONObject> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Any object that has a "header" key, whatever its value, is drawn as the header card.
         */
        @Override
        public int getItemViewType(int position) {
            if(items.get(position).has("header")){
                return 1;
            }else{
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            int viewType = getItemViewType(position);
            JSONObject obj = items.get(position);

            // The header shows the count stored by showApproveList, for example "共3筆" for three
            // rows.
            if(viewType == 1){
                //Header
                HeaderHolder headerHolder = (HeaderHolder) holder;
                int total = obj.optInt("total");
                headerHolder.icon.setImageResource(R.drawable.icon_approve);
                headerHolder.title.setText("簽核假單");
                headerHolder.card.setVisibility(View.VISIBLE);
                headerHolder.totalText.setText(String.format("共%d筆", total));

                // The header box is checked only when every non-header row has isBatch true. For
                // example, rows A true and B false leave it unchecked. With no rows at all, it
                // comes out checked.
                if(isBatchMode){
                    headerHolder.checkBox.setVisibility(View.VISIBLE);
                    boolean isHeaderBatch = true;
                    for(JSONObject object : items){
                        AppLog.log(tag, "object1 = " + object);
                        if(!object.optBoolean("isBatch")){
                            if(object.has("header")){
                                continue;
                            }else{
                                isHeaderBatch = false;
                            }
                        }
                    }
                    AppLog.log(tag, "isHeaderBatch = " + isHeaderBatch);
                    headerHolder.checkBox.setChecked(isHeaderBatch);
                }else{
                    headerHolder.checkBox.setVisibility(View.GONE);
                }

                // Copies the header's new checked state onto every entry, header included, then
                // rebinds so each row shows it.
                headerHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for(JSONObject object : items){
                            try {
                                object.put("isBatch", headerHolder.checkBox.isChecked());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        refresh();
                    }
                });


            }else{
                //ItemHolder
                ItemHolder itemHolder = (ItemHolder) holder;
                // Every field falls back to a default when missing. Type and totals default to
                // "0", text fields to "". A JSONException anywhere in this binding is printed and
                // the rest of the row is left as it was.
                try{
                    String id = obj.has("id") ? obj.getString("id") : "";
                    String posname = obj.has("posname") ? obj.getString("posname") : "";
                    String name = obj.has("teaname") ? obj.getString("teaname") : "";
                    String reqclassify_name = obj.has("reqclassify_name") ? obj.getString("reqclassify_name") : "";
                    // The "c14" value, read as a string, picks the travel variant handled further
                    // down.
                    String shiftMode = obj.has("c14") ? obj.optString("c14") : "";
                    String reqclassify_no = obj.has("reqclassify_no") ? obj.getString("reqclassify_no") : "0";
                    String req_start = obj.has("req_start") ? obj.getString("req_start") : "";
                    String req_end = obj.has("req_end") ? obj.getString("req_end") : "";
                    String req_reason = obj.has("req_reason") ? obj.getString("req_reason") : "";
                    String req_place = obj.has("req_place") ? obj.getString("req_place") : "";
                    String alt_dept_name = obj.has("alt_dept_name") ? obj.getString("alt_dept_name") : "";
                    String req_alt_name = obj.has("req_alt_name") ? obj.getString("req_alt_name") : "";
                    String req_supply = obj.has("req_supply") ? obj.getString("req_supply") : "";
                    String hold_dept_name = obj.has("hold_dept_name") ? obj.getString("hold_dept_name") : "";
                    String req_hold_name = obj.has("req_hold_name") ? obj.getString("req_hold_name") : "";
                    String req_supply_txt = obj.has("req_supply_txt") ? obj.getString("req_supply_txt") : "";
                    String req_memo = obj.has("req_memo") ? obj.getString("req_memo") : "";
                    String req_total_day = obj.has("req_total_day") ? obj.getString("req_total_day") : "0";
                    String req_total_hour = obj.has("req_total_hour") ? obj.getString("req_total_hour") : "0";
                    String req_total_min = obj.has("req_total_min") ? obj.getString("req_total_min") : "0";
                    String file1 = obj.has("file1") ? obj.getString("file1") : "";
                    String file2 = obj.has("file2") ? obj.getString("file2") : "";
                    String file3 = obj.has("file3") ? obj.getString("file3") : "";
                    String revokeStatus = obj.optString("revoke_apply_status", "");
                    boolean isSelect = obj.optBoolean("isBatch");

                    String spectype = obj.optString("spec_type");
                    // The label key is "<reqclassify_no>_<spec_type>", for example "14_3". A
                    // missing or blank label means nothing is added to the type name.
                    String spectypeStr = NewLeaveAgentActivity.spectypeLabels.get(String.format("%s_%s", reqclassify_no, spectype));
                    // The key name "turedate" is used exactly as the server and the type config
                    // spell it.
                    String trueDate = obj.optString("turedate");
                    // This looks up the leaveTypes entry for reqclassify_no. A missing entry is
                    // read as an empty object, so the true-date row stays hidden.
                    JSONObject leaveObj = NewLeaveAgentActivity.leaveTypes.get(reqclassify_no);
                    if(leaveObj == null) leaveObj = new JSONObject();
                    boolean isTureDate = leaveObj.optBoolean("turedate");
                    String trueDateText = leaveObj.optString("turedate_desc", "事實發生日");

                    String go_abroad_sdate = obj.optString("go_abroad_sdate");
                    String go_abroad_edate = obj.optString("go_abroad_edate");
                    String go_abroad_nation = obj.optString("go_abroad_nation");
                    String go_abroad_place = obj.optString("go_abroad_place");
                    String go_abroad_contactme = obj.optString("go_abroad_contactme");
                    String go_abroad_file = obj.optString("go_abroad_file");

                    int pos_cps_hours = obj.optInt("pos_cps_hours");
                    int travel_cps_hours = obj.optInt("travel_cps_hours");
                    String apply_travel_expense_status = obj.optString("apply_travel_expense_status");

                    // In batch mode the checkbox takes the place of publicLayout, so single
                    // approve and reject are not reachable while selecting.
                    if(isBatchMode){
                        itemHolder.checkBox.setVisibility(View.VISIBLE);
                        itemHolder.publicLayout.setVisibility(View.GONE);
                        itemHolder.checkBox.setChecked(isSelect);
                    }else{
                        itemHolder.checkBox.setVisibility(View.GONE);
                        itemHolder.publicLayout.setVisibility(View.VISIBLE);
                    }
                    //合計X日X時X分
                    String totalText = "合計";
                    // Each part is added only when its text is not exactly "0". For example, day
                    // "1", hour "0" and min "30" give "合計1日30分". If all three are "0", the text
                    // becomes empty.
                    if(!req_total_day.equals("0")){
                        totalText += String.format("%s日", req_total_day);
                    }
                    if(!req_total_hour.equals("0")){
                        totalText += String.format("%s時", req_total_hour);
                    }
                    if(!req_total_min.equals("0")){
                        totalText += String.format("%s分", req_total_min);
                    }
                    if(req_total_day.equals("0") && req_total_hour.equals("0") && req_total_min.equals("0")){
                        totalText = "";
                    }

                    if(!StringUtil.isBlank(spectypeStr)){
                        reqclassify_name += "-" + spectypeStr;
                    }

                    // "1" adds one travel label and hides the trip details. "0" adds the other
                    // label and fills the trip section. Any other value, including a missing c14,
                    // adds nothing and hides the section.
                    if(shiftMode.equals("1")){
                        reqclassify_name += getString(R.string.leave_agent_foreign_travel2);
                        itemHolder.abroadLayout.setVisibility(View.GONE);
                    }else if(shiftMode.equals("0")){
                        reqclassify_name += getString(R.string.leave_agent_dimestic_travel2);
                        itemHolder.abroadLayout.setVisibility(View.VISIBLE);
                        // Blank trip dates stay empty, so the range can show as "-" alone or with
                        // one side filled in.
                        String start = StringUtil.isBlank(go_abroad_sdate) ? "" : DateTools.formatPattern(go_abroad_sdate, true, "yyyy-MM-dd(E)");
                        String end = StringUtil.isBlank(go_abroad_edate) ? "" : DateTools.formatPattern(go_abroad_edate, true, "yyyy-MM-dd(E)");
                        itemHolder.abroadDateText.setText(String.format("%s-%s", start, end));
                        itemHolder.abroadPlaceText.setText(go_abroad_place);
                        itemHolder.abroadCityText.setText(go_abroad_nation);
                        itemHolder.abroadConnectText.setText(go_abroad_contactme);
                        if(StringUtil.isBlank(go_abroad_file)){
                            itemHolder.abroadFileText.setText("");
                        }else{
                            // Shows the last path segment with its first 18 characters removed.
                            // This requires that segment to be at least 18 characters long,
                            // otherwise substring throws.
                            String[] file = go_abroad_file.split("/");
                            itemHolder.abroadFileText.setText(file[file.length-1].substring(18));
                            itemHolder.abroadFileText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                        }
                    }else{
                        itemHolder.abroadLayout.setVisibility(View.GONE);
                    }

                    String subtitle  = String.format("%s %s", posname, name);
                    if(!reqclassify_no.equals("")){
                        // reqclassify_no must parse as an integer here. A non-numeric value throws
                        // NumberFormatException, which the JSONException catch does not handle.
                        itemHolder.cardView1.setCardBackgroundColor(Color.parseColor(statusColors[Integer.parseInt(reqclassify_no) % statusColors.length]));
                    }

                    String timeText;
                    // Compares the first 8 characters of start and end. When they match, the end
                    // shows only HH:mm. Both strings must be at least 8 characters long.
                    if (req_start.substring(0, 8).equals(req_end.substring(0, 8))) {
                        timeText = String.format("%s~%s", DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E) HH:mm"), DateTools.formatPattern(req_end, true, "HH:mm"));
                    }else {
                        timeText = String.format("%s~%s", DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E) HH:mm"), DateTools.formatPattern(req_end, true, "yyyy-MM-dd(E) HH:mm"));
                    }

                    // The true-date row needs the type's turedate flag and a non-blank value on
                    // the row. For type "14" it also needs spec_type "3", and its title falls back
                    // to "事實發生日".
                    if(isTureDate && !StringUtil.isBlank(trueDate)){
                        if(reqclassify_no.equals("14")){
                            if(spectype.equals("3")){
                                itemHolder.truedateLayout.setVisibility(View.VISIBLE);
                                itemHolder.truedateTitleText.setText(trueDateText);
                                itemHolder.truedateText.setText(DateTools.formatPattern(trueDate, true, "yyyy-MM-dd(E)"));
                            }else{
                                itemHolder.truedateLayout.setVisibility(View.GONE);
                            }
                        }else{
                            itemHolder.truedateLayout.setVisibility(View.VISIBLE);
                            itemHolder.truedateTitleText.setText(trueDateText);
                            itemHolder.truedateText.setText(DateTools.formatPattern(trueDate, true, "yyyy-MM-dd(E)"));
                        }
                    }else{
                        itemHolder.truedateLayout.setVisibility(View.GONE);
                    }

                    // Each optional pair is hidden when its value is empty. Holders are reused, so
                    // every branch sets visibility both ways.
                    if(req_reason.equals("")){
                        itemHolder.reason_titleText.setVisibility(View.GONE);
                        itemHolder.reasonText.setVisibility(View.GONE);
                    }else{
                        itemHolder.reason_titleText.setVisibility(View.VISIBLE);
                        itemHolder.reasonText.setVisibility(View.VISIBLE);
                    }
                    if(req_place.equals("")){
                        itemHolder.placeTitleText.setVisibility(View.GONE);
                        itemHolder.placeText.setVisibility(View.GONE);
                    }else{
                        itemHolder.placeTitleText.setVisibility(View.VISIBLE);
                        itemHolder.placeText.setVisibility(View.VISIBLE);
                    }
                    String altText;
                    if(req_alt_name.equals("")){
                        itemHolder.altText1.setVisibility(View.GONE);
                        itemHolder.altNameText.setVisibility(View.GONE);
                        itemHolder.altText2.setVisibility(View.GONE);
                        altText = "";
                    }else{
                        altText = String.format("%s %s", alt_dept_name, req_alt_name);
                        itemHolder.altText1.setVisibility(View.VISIBLE);
                        itemHolder.altNameText.setVisibility(View.VISIBLE);
                        itemHolder.altText2.setVisibility(View.VISIBLE);
                    }
                    String supplyText;
                    if(req_supply.equals("")){
                        itemHolder.altText.setVisibility(View.GONE);
                        supplyText = "";
                    }else{
                        itemHolder.altText.setVisibility(View.VISIBLE);
                        // A req_supply value with no entry in posDict shows as an empty string.
                        supplyText = posDict.optString(req_supply);
                    }
                    String holdText;
                    if(req_hold_name.equals("")){
                        itemHolder.holdText1.setVisibility(View.GONE);
                        itemHolder.holdNameText.setVisibility(View.GONE);
                        itemHolder.holdText2.setVisibility(View.GONE);
                        holdText = "";
                    }else{
                        holdText = String.format("%s %s", hold_dept_name, req_hold_name);
                        itemHolder.holdText1.setVisibility(View.VISIBLE);
                        itemHolder.holdNameText.setVisibility(View.VISIBLE);
                        itemHolder.holdText2.setVisibility(View.VISIBLE);
                    }
                    if(req_supply_txt.equals("")){
                        itemHolder.supplyTitleText.setVisibility(View.GONE);
                        itemHolder.supplyText.setVisibility(View.GONE);
                    }else{
                        itemHolder.supplyTitleText.setVisibility(View.VISIBLE);
                        itemHolder.supplyText.setVisibility(View.VISIBLE);
                    }
                    // The memo is hidden for types 17, 27, 28 and 29, and whenever the memo is
                    // empty.
                    if(reqclassify_no.equals("17") || reqclassify_no.equals("27") || reqclassify_no.equals("28") || reqclassify_no.equals("29") || req_memo.isEmpty()){
                        itemHolder.memoTitleText.setVisibility(View.GONE);
                        itemHolder.memoText.setVisibility(View.GONE);
                    }else{
                        itemHolder.memoTitleText.setVisibility(View.VISIBLE);
                        itemHolder.memoText.setVisibility(View.VISIBLE);
                    }
                    // Attachment names are underlined spans built with the same 18-character cut
                    // as the trip file. A missing attachment sets its text to "".
                    SpannableString content1, content2, content3;
                    if(file1.equals("")){
                        itemHolder.file1Layout.setVisibility(View.GONE);
                        content1 = null;
                    }else{
                        itemHolder.file1Layout.setVisibility(View.VISIBLE);
                        String[] file = file1.split("/");
                        content1 = new SpannableString(file[file.length-1].substring(18));
                        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
                    }
                    if(file2.equals("")){
                        itemHolder.file2Layout.setVisibility(View.GONE);
                        content2 = null;
                    }else{
                        itemHolder.file2Layout.setVisibility(View.VISIBLE);
                        String[] file = file2.split("/");
                        content2 = new SpannableString(file[file.length-1].substring(18));
                        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
                    }
                    if(file3.equals("")){
                        itemHolder.file3Layout.setVisibility(View.GONE);
                        content3 = null;
                    }else{
                        itemHolder.file3Layout.setVisibility(View.VISIBLE);
                        String[] file = file3.split("/");
                        content3 = new SpannableString(file[file.length-1].substring(18));
                        content3.setSpan(new UnderlineSpan(), 0, content3.length(), 0);
                    }
                    // Reset on every bind, because a recycled holder may still show it. It is
                    // shown again below only when the row has no revoke status, applyRevokeLeave
                    // is not "1", and attendanceSetting is "4".
                    itemHolder.cardViewDel.setVisibility(View.GONE);

                    String delText = "";
                    // Statuses "1", "2" and "9" each tint the row and add their own label. Any
                    // other value keeps the row white with no label.
                    if(revokeStatus.equals("1")){
                        itemHolder.layout.setBackgroundColor(Color.parseColor("#FFF3F3"));
                        delText = "(註銷申請中)";
                    }else if(revokeStatus.equals("2")){
                        itemHolder.layout.setBackgroundColor(Color.parseColor("#FFF3F3"));
                        delText = "(註銷申請退回)";
                    }else if(revokeStatus.equals("9")){
                        itemHolder.layout.setBackgroundColor(Color.parseColor("#FFF3F3"));
                        delText = "(註銷申請通過)";
                    }else{
                        itemHolder.layout.setBackgroundColor(Color.parseColor("#ffffffff"));
                        if(!NewLeaveAgentActivity.applyRevokeLeave.equals("1") && NewLeaveAgentApprove.this.attendanceSetting.equals("4")){
                            itemHolder.cardViewDel.setVisibility(View.VISIBLE);
                        }
                    }

                    // A value of 0 or below, or a missing key, hides the line.
                    if(pos_cps_hours > 0){
                        itemHolder.publicToRestText.setVisibility(View.VISIBLE);
                        itemHolder.publicToRestText.setText(String.format("申請職務可補休時數 %s 時", pos_cps_hours));
                    }else{
                        itemHolder.publicToRestText.setVisibility(View.GONE);
                    }

                    if(travel_cps_hours > 0){
                        itemHolder.roadToRestText.setVisibility(View.VISIBLE);
                        itemHolder.roadToRestText.setText(String.format("申請路程可補休時數 %s 時", travel_cps_hours));
                    }else{
                        itemHolder.roadToRestText.setVisibility(View.GONE);
                    }

                    // Shown only when apply_travel_expense_status is exactly "0". A missing key
                    // reads as "" and hides it.
                    itemHolder.publicToPayText.setVisibility(apply_travel_expense_status.equals("0") ? View.VISIBLE : View.GONE);
                    itemHolder.delStatusText.setText(delText);
                    itemHolder.totalText.setText(totalText);
                    itemHolder.classNameText.setText(subtitle);
                    itemHolder.typeText.setText(reqclassify_name);
                    itemHolder.timeText.setText(timeText);
                    itemHolder.reasonText.setText(req_reason);
                    itemHolder.placeText.setText(req_place);
                    itemHolder.altNameText.setText(altText);
                    itemHolder.altText.setText(supplyText);
                    itemHolder.holdNameText.setText(holdText);
                    itemHolder.supplyText.setText(req_supply_txt);
                    itemHolder.memoText.setText(req_memo);
                    itemHolder.file1Text.setText(content1 == null ? "" : content1);
                    itemHolder.file2Text.setText(content2 == null ? "" : content2);
                    itemHolder.file3Text.setText(content3 == null ? "" : content3);

                    // Stores the new check state on the row object at the bound position, then
                    // rebinds so the header check is recalculated.
                    itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                items.get(position).put("isBatch", itemHolder.checkBox.isChecked());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            refresh();
                        }
                    });

                    itemHolder.cardViewDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRevokeDialog(obj);
                        }
                    });

                    // Ignored in batch mode. The click sets fileKey and downloadName and replaces
                    // pd with a new dialog. The reply's dismiss then closes this newest dialog.
                    itemHolder.file1Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!isBatchMode){
                                loadLeaveDetail(id);
                                fileKey = "1";
                                downloadName = file1.substring(file1.lastIndexOf("/") + 1);
                                pd = new ProgressDialog(NewLeaveAgentApprove.this);
                                pd.setMessage(NewLeaveAgentApprove.this.getString(R.string.loading));
                                pd.show();
                            }
                        }
                    });

                    itemHolder.file2Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!isBatchMode){
                                loadLeaveDetail(id);
                                fileKey = "2";
                                downloadName = file2.substring(file2.lastIndexOf("/") + 1);
                                pd = new ProgressDialog(NewLeaveAgentApprove.this);
                                pd.setMessage(NewLeaveAgentApprove.this.getString(R.string.loading));
                                pd.show();
                            }
                        }
                    });

                    itemHolder.file3Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!isBatchMode){
                                loadLeaveDetail(id);
                                fileKey = "3";
                                downloadName = file3.substring(file3.lastIndexOf("/") + 1);
                                pd = new ProgressDialog(NewLeaveAgentApprove.this);
                                pd.setMessage(NewLeaveAgentApprove.this.getString(R.string.loading));
                                pd.show();
                            }
                        }
                    });

                    // This path calls downloadLeaveFile right away with the row id as the eid,
                    // skipping the detail lookup. The guard in that method checks the old pd
                    // before it is dismissed and replaced.
                    itemHolder.abroadFileText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!isBatchMode){
                                fileKey = "go_abroad_file";
                                downloadName = go_abroad_file.substring(go_abroad_file.lastIndexOf("/") + 1);
                                downloadLeaveFile(id);
                                pd.dismiss();
                                pd = new ProgressDialog(NewLeaveAgentApprove.this);
                                pd.setMessage(NewLeaveAgentApprove.this.getString(R.string.loading));
                                pd.show();
                            }
                        }
                    });

                    // Both buttons pass the row's own JSONObject, so the dialog reads id, order
                    // and revoke status from it.
                    itemHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showApproveDialog(obj, "reject");
                        }
                    });

                    itemHolder.approveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showApproveDialog(obj, "approve");
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The view type from getItemViewType chooses the layout: 1 inflates the header, everything
         * else a leave row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 1){
                View view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderHolder(view);
            }else{
                View view = inflater.inflate(R.layout.activity_new_leave_agent_approve_list, parent, false);
                return new ItemHolder(view);
            }
        }

        /**
         * Caches every view a leave row binds, so onBindViewHolder does no lookups.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView classNameText, typeText, timeText, reason_titleText, reasonText, placeTitleText, placeText, altText1, altNameText, altText2, altText, holdText1, holdNameText, holdText2, supplyTitleText, supplyText, memoTitleText, memoText, totalText;
            LinearLayout file1Layout, file2Layout, file3Layout;
            AlleTextView file1Text, file2Text, file3Text;
            LinearLayout publicLayout, rejectLayout, approveLayout, truedateLayout, abroadLayout;
            AlleTextView truedateTitleText, truedateText, abroadDateText, abroadPlaceText, abroadCityText, abroadConnectText, abroadFileText, delStatusText, publicToRestText, roadToRestText, publicToPayText;
            CheckBox checkBox;
            //cardView
            CardView cardView1, cardView2, cardViewDel;

            ItemHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                classNameText = itemView.findViewById(R.id.classNameText);
                cardView1 = itemView.findViewById(R.id.cardView1);
                typeText = itemView.findViewById(R.id.typeText);
                timeText = itemView.findViewById(R.id.timeText);
                reason_titleText = itemView.findViewById(R.id.reason_titleText);
                reasonText = itemView.findViewById(R.id.reasonText);
                placeTitleText = itemView.findViewById(R.id.place_titleText);
                placeText = itemView.findViewById(R.id.placeText);
                altText1 = itemView.findViewById(R.id.altText1);
                altNameText = itemView.findViewById(R.id.altNameText);
                altText2 = itemView.findViewById(R.id.altText2);
                cardView2 = itemView.findViewById(R.id.cardView2);
                cardViewDel = itemView.findViewById(R.id.cardview_del);
                altText = itemView.findViewById(R.id.altText);
                holdText1 = itemView.findViewById(R.id.holdText1);
                holdNameText = itemView.findViewById(R.id.holdNameText);
                holdText2 = itemView.findViewById(R.id.holdText2);
                supplyTitleText = itemView.findViewById(R.id.supply_titleText);
                supplyText = itemView.findViewById(R.id.supplyText);
                memoTitleText = itemView.findViewById(R.id.memo_titleText);
                memoText = itemView.findViewById(R.id.memoText);
                file1Layout = itemView.findViewById(R.id.file1Layout);
                file1Text = itemView.findViewById(R.id.file1Text);
                file2Layout = itemView.findViewById(R.id.file2Layout);
                file2Text = itemView.findViewById(R.id.file2Text);
                file3Layout = itemView.findViewById(R.id.file3Layout);
                file3Text = itemView.findViewById(R.id.file3Text);
                publicLayout = itemView.findViewById(R.id.layout_1);

                rejectLayout = itemView.findViewById(R.id.reject);
                approveLayout = itemView.findViewById(R.id.approve);
                totalText = itemView.findViewById(R.id.total);
                checkBox = itemView.findViewById(R.id.checkBox);

                truedateLayout = itemView.findViewById(R.id.linear_truedate);
                truedateTitleText = itemView.findViewById(R.id.tv_truedate_title);
                truedateText = itemView.findViewById(R.id.tv_truedate);

                abroadLayout = itemView.findViewById(R.id.linear_abroad);
                abroadDateText = itemView.findViewById(R.id.tv_abroad_date);
                abroadPlaceText = itemView.findViewById(R.id.tv_abroad_place);
                abroadCityText = itemView.findViewById(R.id.tv_abroad_city);
                abroadConnectText = itemView.findViewById(R.id.tv_abroad_connect);
                abroadFileText = itemView.findViewById(R.id.tv_abroad_file);

                delStatusText = itemView.findViewById(R.id.tv_del_status);
                publicToRestText = itemView.findViewById(R.id.tv_public_to_rest);
                roadToRestText = itemView.findViewById(R.id.tv_road_to_rest);
                publicToPayText = itemView.findViewById(R.id.tv_public_to_pay);
            }
        }

        /**
         * icon and title are looked up through the com.youth.banner library's R class, while the
         * other views use the app's own R ids.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title, totalText;
            CardView card;
            CheckBox checkBox;

            HeaderHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                title = itemView.findViewById(com.youth.banner.R.id.title);
                card = itemView.findViewById(R.id.cardView);
                totalText = itemView.findViewById(R.id.totalText);
                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }
    }
}
