/*
 * Shows the parent–student binding requests waiting for review and lets the user approve or reject
 * each one. onCreate calls initData, which sets the session and account and then calls
 * loadVerifyList to send a "getVerifyList" request. The result comes back through onSuccess, which
 * puts the returned JSONArray in a VerifyAdapter. Each row's buttons call submitVerify and remove
 * the row at once, without waiting for the "updateVerify" reply. That reply only produces a dialog
 * when it carries a "msg". Failures from either call reach onFailure, which shows the message in
 * an error dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.StdBasicApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * As ApiCallback it receives server results in onSuccess and onFailure, keyed by API name. As
 * ActionListener it handles toolbar actions, where only cancel does anything.
 */
public class PSRegListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Set in the constructor to the text after the last dot of the class name, e.g.
     * "a.b.PSRegListActivity" becomes "PSRegListActivity". It is used as the log tag, including
     * from the inner adapter.
     */
    private final String className;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;

    @Override
    public void onCancel() {
        PSRegListActivity.this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Inner, non-static class, because it reaches the outer recyclerView, className and
     * submitVerify. The JSONArray it holds is the same one the rows remove entries from.
     */
    public class VerifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private JSONArray items;
        private final LayoutInflater inflater;

        public VerifyAdapter(Context context, JSONArray items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Redraws every row. Once the array is empty the whole RecyclerView is hidden, and this
         * class has no call that shows it again.
         */
        public void updateItems(JSONArray items) {
            this.items = items;
            AppLog.log(className, "list = " + items);
            notifyDataSetChanged();
            if(items.length()==0){
                recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The opt getters return 0 or an empty string for keys that are missing, so absent
            // fields show as blank or zero instead of throwing.
            JSONObject item = items.optJSONObject(position);
            VerifyViewHolder verifyViewHolder = (VerifyViewHolder)holder;
            try {
                int stdid = item.optInt("stdid");
                int parbasid = item.optInt("parbasid");
                int parrelid = item.optInt("parrelid");
                String no = item.optString("no");
                String stdname = item.optString("stdname");
                String parname = item.optString("parname");
                String paridno = item.optString("paridno");
                String parbirth = item.optString("parbirth");
                String parlibno = item.optString("parlibno");
                String  relation = "";
                // parlibno "1" maps to father, "2" to mother and "3" to guardian. Any other value,
                // including a missing key that reads as an empty string, maps to "other relative".
                switch (parlibno) {
                    case "1":
                        relation = "父";
                        break;
                    case "2":
                        relation = "母";
                        break;
                    case "3":
                        relation = "監護人";
                        break;
                    default:
                        relation = "其他親屬";
                        break;
                }
                verifyViewHolder.nameText.setText(stdname);
                verifyViewHolder.parentNameText.setText(parname);
                verifyViewHolder.idnoText.setText(paridno);
                // The raw birth value is reformatted by DateTools into the yyyy-MM-dd pattern
                // before display.
                verifyViewHolder.birthText.setText(DateTools.formatPattern(parbirth,true,"yyyy-MM-dd"));
                verifyViewHolder.relationText.setText(relation);
                // status "3" rejects the binding request, "1" approves it
                verifyViewHolder.rejectButton.setOnClickListener(view -> {
                    // The ids go to the server as strings. The row is removed locally as soon as
                    // the request is sent, so the list no longer shows it even if the update later
                    // fails.
                    submitVerify(String.valueOf(stdid),String.valueOf(parrelid),paridno,"3");
                    items.remove(position);
                    updateItems(items);
                });
                verifyViewHolder.approveButton.setOnClickListener(view -> {
                    submitVerify(String.valueOf(stdid),String.valueOf(parrelid),paridno,"1");
                    items.remove(position);
                    updateItems(items);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            View itemView = inflater.inflate(R.layout.item_psreg_verify, parent, false);
            VerifyViewHolder verifyViewHolder = new VerifyViewHolder(itemView);
            return verifyViewHolder;
        }

        /**
         * Looks up each row's views once, so rebinding reuses them without repeated findViewById
         * calls.
         */
        class VerifyViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, parentNameText, idnoText, birthText,relationText;
            LinearLayout rejectButton, approveButton;
            VerifyViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.stdname);
                parentNameText = itemView.findViewById(R.id.parname);
                idnoText = itemView.findViewById(R.id.idno);
                birthText = itemView.findViewById(R.id.birth);
                relationText = itemView.findViewById(R.id.relation);
                rejectButton = itemView.findViewById(R.id.reject);
                approveButton = itemView.findViewById(R.id.approve);
            }
        }
    }

    /**
     * The order matters: accountData and session must be set before loadVerifyList reads them.
     * recyclerView must be found before the asynchronous result reaches onSuccess.
     */
    private void initData(){
        session = SchoolApp.getInstance();
        AccountRepository accountRepo = AccountRepository.getInstance(this);
        accountData = accountRepo.getAccount();
        progressDialog = new ProgressDialog(this);
        findViews();
        showTitle();
        setupListeners();
        loadVerifyList();
    }

    private void findViews(){
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupListeners(){

    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so calling
     * this again never stacks two toolbars.
     */
    private void showTitle() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("親師生平台綁定", 4));
            transaction.commit();
        }else{
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("親師生平台綁定", 4));
            transaction.commit();
        }
    }

    public PSRegListActivity() {
        this.className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    }

    /**
     * onSuccess picks out the response by the "getVerifyList" name. Any exception here is only
     * printed, and the list stays empty with no dialog.
     */
    protected void loadVerifyList(){
        try {
            BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
            JSONObject para = new JSONObject();
            para.put("method", "getVerifyList");
            para.put("schno", accountData.getSchno());
            // A null classInfo sends an empty classid rather than leaving the field out.
            para.put("classid", classInfo == null ? "" : classInfo.getClassId());
            StdBasicApi api = new StdBasicApi(this);
            api.fetchVerifyList(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * status is "1" (approve) or "3" (reject), as passed from the adapter. The reviewer's user id,
     * position, school year and semester all come from the stored account.
     */
    protected void submitVerify(String stdid, String parrelid, String paridno, String status){
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateVerify");
            para.put("schno", accountData.getSchno());
            para.put("stdid", stdid);
            para.put("parrelid", parrelid);
            para.put("paridno", paridno);
            para.put("status", status);
            para.put("teaid", accountData.getUserid());
            para.put("posid", accountData.getPosid());
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());
            StdBasicApi api = new StdBasicApi(this);
            api.updateVerify(session.getTargetUrlBase(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
            // Falls back to a generic error string when the error object has no "message".
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E12:Timeout" becomes "Timeout". With no
            // colon, indexOf returns -1, so the substring starts at 0 and the whole message is
            // kept.
            String msg = message.substring(message.indexOf(":") + 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(PSRegListActivity.this);
            builder.setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, because findViews looks up views inside it.
        setContentView(R.layout.activity_p_s_reg_list);
        SchoolApp app = SchoolApp.getInstance();
        app.registerActivity(this);
        initData();
    }

    @Override
    public void onSuccess(JSONArray list, String apiName, JSONObject error) {
        AppLog.log(this.className, "ApiName = " + apiName + " para = " + list + " extra = " + error);
        switch (apiName) {
            case "getVerifyList":
                // Each "getVerifyList" result builds a new adapter, replacing the previous one
                // rather than updating it.
                VerifyAdapter verifyAdapter = new VerifyAdapter(this,list);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(verifyAdapter);
                break;
            case "updateVerify":
                // A successful "updateVerify" reply is silent unless the server includes a "msg".
                // That msg is shown under the error title, and any failure while building the
                // dialog is ignored.
                if(error.has("msg")){
                    try {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(error.optString("msg"))
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }
}
