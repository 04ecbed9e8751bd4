/*
 * Shows one repair contract's details and its equipment list, and lets the user edit the memo or
 * contact data, add equipment, and remove, submit, reject or confirm the contract. On creation it
 * reads the contract uuid, id and mobile from the launching intent, then sends two PrtyFixApi
 * requests whose results come back through onSuccess, keyed by api name. Contract fields are kept
 * in contractData and equipment rows in items, and both UI paths read them through the static
 * helpers. Every change request goes through updateContract, with pendingAction recording which
 * confirmed action it was. Any editor launched from here triggers a full reload when it returns.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;

import java.util.ArrayList;

import app.api.PrtyFixApi;
import app.util.DateTools;
import app.data.AccountRepository;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * Acts as its own ApiCallback for every PrtyFixApi call it makes and as the ActionListener for the
 * toolbar; both roles depend on the fields that onCreate sets up.
 */
public class ContractDetailActivity extends AppCompatActivity
        implements ActionListener, ApiCallback {

    /**
     * App-wide singleton that supplies the server base url and access token for every request sent
     * from here.
     */
    private SchoolApp session;
    private AccountData accountData;
    private ToolbarFragment topFragment;
    private LayoutInflater inflater;

    private TextView contNameText;
    private TextView unitNameText;
    private TextView unitMailText;
    private TextView durationText;
    private TextView moneyText;
    private TextView companyNameText;
    private TextView companyOwnerText;
    private TextView companyPhoneText;
    private TextView companyMobileText;
    private TextView companyMailText;
    private TextView memoText;
    private ImageView deleteButton;
    private ImageView contactEditButton;
    private ImageView memoEditButton;
    private ImageView equipEditButton;
    private RecyclerView recyclerView;
    private LinearLayout equipNewButton;

    private TextView submitButton;
    private TextView rejectButton;
    private TextView confirmButton;

    /**
     * Defaults to 0 when the intent has no "id" extra; sent as contract_id in every update
     * request.
     */
    private int contractId;
    /**
     * Lookup key for both load requests; it is null if the launching intent did not supply it.
     */
    private String contractUuid;
    private String mobile;
    private LinearLayout.LayoutParams groupParams;
    private LinearLayout.LayoutParams itemParams;
    private LinearLayout.LayoutParams childParams;
    /**
     * Replaced, not cleared, by showEquipList, so the adapter must fetch it through getItems on
     * each call rather than keep a reference.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Starts empty and is replaced by the first element of the contract response; the dialogs,
     * editors and update calls all read from it.
     */
    private JSONObject contractData = new JSONObject();
    /**
     * Holds the last action confirmed in showActionDialog so that the "updatecontract" success
     * callback can tell a removal apart from other saves.
     */
    private String pendingAction = "";

    /**
     * Left empty: the toolbar's confirm callback has no effect on this screen.
     */
    @Override
    public void onConfirm() {
    }

    /**
     * Missing extras give id 0 and null strings; no check is made before the loads use them.
     */
    private void readIntentExtras() {
        contractId = getIntent().getIntExtra("id", 0);
        contractUuid = getIntent().getStringExtra("contract_uuid");
        mobile = getIntent().getStringExtra("mobile");
    }

    /**
     * Opens the equipment detail screen for one tapped row, passing the row's keys together with
     * the contract's name, status, uuid and mobile; request code 1 sends the result to
     * onActivityResult, which reloads everything.
     */
    private void openEquipEditor(JSONObject item) {
        String contNo = item.optString("cnt_no");
        String libNo = item.optString("mlibno");

        Intent intent = new Intent(this, ContractEquipDetailActivity.class);
        intent.putExtra("cnt_no", contNo);
        intent.putExtra("mlibno", libNo);
        intent.putExtra("cnt_name", contractData.optString("cnt_name"));
        intent.putExtra("cnt_status", contractData.optString("status"));
        intent.putExtra("contract_uuid", contractUuid);
        intent.putExtra("mobile", mobile);
        startActivityForResult(intent, 1);
    }

    /**
     * Only the contract number is passed; if the contract has not loaded yet, optString gives an
     * empty string.
     */
    private void openConlibEditor() {
        String contNo = contractData.optString("cnt_no");

        Intent intent = new Intent(this, ContractConlibNewActivity.class);
        intent.putExtra("cnt_no", contNo);
        startActivityForResult(intent, 1);
    }

    /**
     * The order matters: the session must exist before the loads read its url and token, the
     * extras must be read before the loads use contractUuid, and views must be bound before
     * listeners are attached to them.
     */
    private void initialize() {
        this.session = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.inflater = LayoutInflater.from(this);

        // Converts 4, 8 and 16 dp to pixels for the current screen density; the cast truncates any
        // fraction.
        int marginSmall = (int) DensityUtil.toPixels(4.0F, this);
        int marginMedium = (int) DensityUtil.toPixels(8.0F, this);
        int marginLarge = (int) DensityUtil.toPixels(16.0F, this);

        groupParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        groupParams.setMargins(0, marginMedium, 0, 0);

        itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        itemParams.setMargins(marginMedium, marginSmall, 0, 0);

        childParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        childParams.setMargins(marginLarge, marginSmall, 0, 0);

        readIntentExtras();
        bindViews();
        setupListeners();

        // Both requests are sent one after the other without waiting, and each result is handled
        // on its own in onSuccess.
        loadContract();
        loadEquipList();
    }

    /**
     * Every id must exist in activity_contract_detail, or findViewById returns null and
     * setupListeners fails.
     */
    private void bindViews() {
        contNameText = findViewById(R.id.contNameText);
        unitNameText = findViewById(R.id.buNameText);
        unitMailText = findViewById(R.id.buMailText);
        durationText = findViewById(R.id.durText);
        moneyText = findViewById(R.id.moneyText);
        companyNameText = findViewById(R.id.compNameText);
        companyOwnerText = findViewById(R.id.compOwnerText);
        companyPhoneText = findViewById(R.id.compPhoneText);
        companyMobileText = findViewById(R.id.compMobileText);
        companyMailText = findViewById(R.id.compMailText);
        memoText = findViewById(R.id.memoText);
        recyclerView = findViewById(R.id.recyclerView);
        deleteButton = findViewById(R.id.delBtn);
        contactEditButton = findViewById(R.id.contactEditBtn);
        memoEditButton = findViewById(R.id.memoEditBtn);
        equipEditButton = findViewById(R.id.equipEditBtn);
        equipNewButton = findViewById(R.id.equipNewBtn);

        submitButton = findViewById(R.id.submitBtn);
        rejectButton = findViewById(R.id.rejectBtn);
        confirmButton = findViewById(R.id.confirmBtn);
    }

    /**
     * The four contract actions share showActionDialog and differ only in the method string that
     * is sent to the server.
     */
    private void setupListeners() {
        // Edit contact information
        contactEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContractDetailActivity.this, ContractNewActivity.class);

                // Use appropriate edit activity based on role
                String role = getAccountData(ContractDetailActivity.this).getRole();
                // Accounts with role "com" get the company edit screen, and every other role gets
                // ContractNewActivity; getRole must not return null here.
                if (role.equals("com")) {
                    intent.setClass(ContractDetailActivity.this, ContractCompEditActivity.class);
                }

                // If contractData has no "id", the exception is logged and the editor still opens,
                // but with neither the id nor the isUpdate extra.
                try {
                    intent.putExtra(
                            "id",
                            getContractData(ContractDetailActivity.this).getInt("id")
                    );
                    intent.putExtra("isUpdate", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Request code 1 sends the return to onActivityResult, which reloads both lists.
                startActivityForResult(intent, 1);
            }
        });

        // Edit memo
        memoEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemoDialog(ContractDetailActivity.this);
            }
        });

        // Add new conlib
        equipNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchConlibEditor(ContractDetailActivity.this);
            }
        });

        // Delete contract
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionDialog(ContractDetailActivity.this, "remove");
            }
        });

        // Submit contract
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionDialog(ContractDetailActivity.this, "submit");
            }
        });

        // Reject contract
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionDialog(ContractDetailActivity.this, "reject");
            }
        });

        // Confirm contract
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionDialog(ContractDetailActivity.this, "confirm");
            }
        });
    }

    /**
     * Fills the detail views from the first object of the contract response, or shows an error
     * dialog and closes the screen when there is none.
     */
    private void showContractData(JSONArray para) {
        // optJSONObject returns null for an empty array or a non-object first element, and the
        // check below handles both cases.
        contractData = para.optJSONObject(0);

        // The dialog cannot be cancelled, so the only way out is its button, which finishes the
        // activity.
        if (contractData == null || contractData.length() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到專案資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        // Every value is read before any setText call, so an exception during a read leaves all
        // views unchanged.
        try {
            // Contract name and number
            String contNameNo = String.format("%s【%s】",
                    contractData.has("cnt_name") ? contractData.getString("cnt_name") : "",
                    contractData.has("cnt_no") ? contractData.getString("cnt_no") : "");

            // School information
            String schDeptname = contractData.has("sch_deptname") ? contractData.getString("sch_deptname") : "";
            String schTeaname = contractData.has("sch_teaname") ? contractData.getString("sch_teaname") : "";
            String schTel = contractData.has("sch_tel") ? contractData.getString("sch_tel") : "";
            String schExt = contractData.has("sch_ext") ? contractData.getString("sch_ext") : "";
            // The department is followed by a space only when it is present: dept "總務處", name "王",
            // tel "04-123", ext "5" gives "總務處 王 04-123 分機5".
            String schooleInfo = ("".equals(schDeptname) ? "" : schDeptname + " ") +
                    String.format("%s %s 分機%s", schTeaname, schTel, schExt);

            // Duration
            String sDate = contractData.has("sdate") ? contractData.getString("sdate") : "";
            String eDate = contractData.has("edate") ? contractData.getString("edate") : "";
            String durDate = String.format("%s ~ %s",
                    DateTools.formatWithPattern(sDate, true, "72"),
                    DateTools.formatWithPattern(eDate, true, "72"));

            // Company information
            String ltdCno = contractData.has("ltd_cno") ? contractData.getString("ltd_cno") : "";
            String ltdName = contractData.has("ltd_name") ? contractData.getString("ltd_name") : "";
            String companyInfo = String.format("%s %s", ltdName, ltdCno);

            // Name, mobile, email, school email and memo show the dash placeholder when they are
            // missing or empty, while the phone fields fall back to empty strings.
            String ltdWrkName = contractData.has("ltd_wrkname") && !contractData.getString("ltd_wrkname").isEmpty()
                    ? contractData.getString("ltd_wrkname") : "–––";
            String ltdWrkMobile = contractData.has("ltd_wrkmobile") && !contractData.getString("ltd_wrkmobile").isEmpty()
                    ? contractData.getString("ltd_wrkmobile") : "–––";
            String ltdWrkEmail = contractData.has("ltd_wrkemail") && !contractData.getString("ltd_wrkemail").isEmpty()
                    ? contractData.getString("ltd_wrkemail") : "–––";
            String ltdWrkTel = contractData.has("ltd_wrktel") ? contractData.getString("ltd_wrktel") : "";
            String ltdWrkExt = contractData.has("ltd_wrkext") ? contractData.getString("ltd_wrkext") : "";
            // When the tel and ext values are empty, the label still shows with a leading space
            // and the extension word only.
            String ltdWorkNumber = String.format("%s 分機%s", ltdWrkTel, ltdWrkExt);

            // School email
            String schEmail = contractData.has("sch_email") && !contractData.getString("sch_email").isEmpty()
                    ? contractData.getString("sch_email") : "–––";

            // Money
            int money = contractData.has("money") ? contractData.getInt("money") : 0;
            // A missing money field shows as 0; getInt throws if the value is not numeric, and the
            // catch below handles that.
            String moneyText = String.format("新台幣%d元", money);

            // Memo
            String memoContent = contractData.has("memo") && !contractData.getString("memo").isEmpty()
                    ? contractData.getString("memo") : "–––";

            // Status
            String status = contractData.optString("status");

            // Set all text views
            contNameText.setText(contNameNo);
            unitNameText.setText(schooleInfo);
            unitMailText.setText(schEmail);
            durationText.setText(durDate);
            this.moneyText.setText(moneyText);
            companyNameText.setText(companyInfo);
            companyOwnerText.setText(ltdWrkName);
            companyPhoneText.setText(ltdWorkNumber);
            companyMobileText.setText(ltdWrkMobile);
            companyMailText.setText(ltdWrkEmail);
            memoText.setText(memoContent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEquipList(JSONArray para) {
        // A new list is built on every response, so rows from an earlier load do not linger.
        items = new ArrayList<>(); // Reset items list
        System.out.println("eqip = " + para);

        // Entries that are not JSON objects are logged and skipped, so the list can be shorter
        // than the array.
        for (int i = 0; i < para.length(); ++i) {
            try {
                items.add(para.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        System.out.println("mineList = " + items);

        // A fresh adapter is attached on each load instead of notifying the old one; it reads
        // items through getItems, so it sees the list just built.
        EquipAdapter adapter = new EquipAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Opens a dialog prefilled with the contract name and current memo; saving sends a "memo"
     * update with the edited text.
     */
    private void showMemoDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_contract_memo, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);

        TextView titleText = dialogView.findViewById(R.id.titleText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        TextView cancelButton = dialogView.findViewById(R.id.cancelBtn);
        TextView confirmButton = dialogView.findViewById(R.id.confirmBtn);

        titleText.setText(contractData.optString("cnt_name"));
        memoEdit.setText(contractData.optString("memo"));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject para = new JSONObject();
                    para.put("method", "memo");
                    // contractId comes from the intent extras, not from contractData.
                    para.put("contract_id", getContractId(ContractDetailActivity.this));
                    para.put("memo", memoEdit.getText().toString());
                    updateContract(para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog closes even when the JSON could not be built; in that case no request
                // is sent.
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a confirmation naming the action and the contract; only the positive button sends the
     * update, and the neutral button just closes the dialog.
     */
    private void showActionDialog(final String action) {
        String actionText = "";

        // Any action string other than these four leaves the label empty, but the request still
        // carries the raw action as its method.
        switch (action) {
            case "remove":
                actionText = "刪除";
                break;
            case "submit":
                actionText = "提交";
                break;
            case "reject":
                actionText = "退回";
                break;
            case "confirm":
                actionText = "通過";
                break;
        }

        // Example: action "submit" on contract "A" gives "是否提交專案- A".
        String msg = String.format("是否%s專案- %s", actionText, contractData.optString("cnt_name"));

            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject para = new JSONObject();
                                para.put("method", action);
                                para.put("contract_id", getContractId(ContractDetailActivity.this));

                                // Set before the request is sent so that onSuccess can read it
                                // when the response arrives.
                                pendingAction = action;
                                updateContract(para);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();

    }

    /**
     * Sends the contract content request; the result arrives as "getContractContent" in onSuccess
     * or in onFailure.
     */
    private void loadContract() {
        JSONObject para = new JSONObject();
        try {
            para.put("contract_uuid", contractUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If putting the uuid failed, the request is still sent with whatever the object holds.
        new PrtyFixApi(this).getContractContent(session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    /**
     * Sends the equipment list request with uuid and mobile; its result arrives as
     * "getContractEqips".
     */
    private void loadEquipList() {
        JSONObject para = new JSONObject();
        try {
            para.put("contract_uuid", contractUuid);
            para.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PrtyFixApi(this).getContractEqips(session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    /**
     * The one path for contract changes (memo and the four actions); success returns as
     * "updatecontract".
     */
    private void updateContract(JSONObject para) {
        new PrtyFixApi(this).updateContract(session.getTargetUrlBase(),
                para, session.getAccessToken());
    }

    /**
     * Toolbar cancel simply closes the screen and sets no result.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }

    /**
     * Shows the server's "message" text, or a generic string when it is absent, as a long toast.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        Log.e("ContractDetailActivity", "ApiName = " + apiName + " para = " + para);

        try {
            String message;
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Drops everything up to and including the first colon: "E01:失敗" gives "失敗"; with no
            // colon indexOf returns -1, so the full text is kept.
            message = message.substring(message.indexOf(":") + 1);
            System.out.println("message = " + message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each response to its handler by exact, case-sensitive api name; names that do not
     * match are ignored.
     */
    @Override
    public void onSuccess(final JSONArray para, String apiName, final JSONObject extra) {
        Log.i("ContractDetailActivity", "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        switch (apiName) {
            case "getContractContent":
                showContractData(para);
                break;

            case "getContractEqips":
                Log.d("ContractDetailActivity", "here_para = " + para);
                Log.d("ContractDetailActivity", "here_extra = " + extra);
                showEquipList(para);
                break;

            case "updatecontract":
                // A completed removal reports RESULT_OK to the caller and closes, because the
                // contract no longer exists; any other update shows a toast and stays.
                if (pendingAction.equals("remove")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * All editors launched from here use request code 1, so the request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes RESULT_OK up so that the screen which opened this one also knows something
        // changed.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
        // Reloads on any result, including cancel, so the screen always shows the server's current
        // state.
        loadContract();
        loadEquipList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before addTopFragment, which needs its container, and before
        // initialize, which looks up views.
        setContentView(R.layout.activity_contract_detail);
        SchoolApp.getInstance().registerActivity(this);
        addTopFragment();

        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event closes the screen; repeated key events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Puts the titled toolbar into modeltopLayout, adding it when the container is empty and
     * otherwise replacing the existing fragment and recording that on the back stack.
     */
    public void addTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        topFragment = ToolbarFragment.newInstance("專案詳情", 1);
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, topFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, topFragment);
            transaction.addToBackStack(ToolbarFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    // Static helper methods
    static ArrayList getItems(ContractDetailActivity activity) {
        // The static helpers below just forward to the instance, giving the anonymous listeners
        // and the inner adapter one way to reach its state.
        return activity.items;
    }

    static JSONObject getContractData(ContractDetailActivity activity) {
        return activity.contractData;
    }

    static AccountData getAccountData(ContractDetailActivity activity) {
        return activity.accountData;
    }

    static int getContractId(ContractDetailActivity activity) {
        return activity.contractId;
    }

    static void launchConlibEditor(ContractDetailActivity activity) {
        activity.openConlibEditor();
    }

    static void launchEquipEditor(ContractDetailActivity activity, JSONObject item) {
        activity.openEquipEditor(item);
    }

    static void showMemoDialog(ContractDetailActivity activity) {
        activity.showMemoDialog();
    }

    static void showActionDialog(ContractDetailActivity activity, String action) {
        activity.showActionDialog(action);
    }

    static void updateContract(ContractDetailActivity activity, JSONObject para) {
        activity.updateContract(para);
    }

    static LayoutInflater getInflater(ContractDetailActivity activity) {
        return activity.inflater;
    }

    /**
     * Lets code outside the dialog set the action that onSuccess checks after an "updatecontract"
     * response.
     */
    static void setPendingAction(ContractDetailActivity activity, String action) {
        activity.pendingAction = action;
    }

    /**
     * Shows one row per object in items, with name and spec, quantity and unit, date range and
     * repair time limit; tapping a row opens its equipment editor.
     */
    public class EquipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private String[] colors = {"#dd5353", "#0088b1", "#0ac4a0"};

        public EquipAdapter(Context context) {
        }

        @Override
        public int getItemCount() {
            // Reads the current list each time, so a list replaced by showEquipList is counted
            // correctly.
            return getItems(ContractDetailActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // The cast relies on items holding only JSONObjects, which showEquipList ensures.
            JSONObject item = (JSONObject) getItems(ContractDetailActivity.this).get(position);

            EquipViewHolder equipHolder = (EquipViewHolder) holder;

            try {
                String eqipname = item.has("eqipname") ? item.getString("eqipname") : "";
                String eqipspec = item.has("eqipspec") ? item.getString("eqipspec") : "";

                String sdate = item.has("sdate") ? item.getString("sdate") : "";
                String edate = item.has("edate") ? item.getString("edate") : "";
                String durDate = String.format("%s 至 %s",
                        DateTools.formatWithPattern(sdate, true, "72"),
                        DateTools.formatWithPattern(edate, true, "72"));

                String amount = item.has("amount") ? item.getString("amount") : "";
                String unit = item.has("unit") ? item.getString("unit") : "";

                String fixString = item.has("fixtype") ? item.getString("fixtype") : "";
                // optInt gives 0 when fixday is missing or not numeric.
                int fixDay = item.optInt("fixday");

                // Fixtype "1" shows the days as working days and "2" as calendar days: fixtype "2"
                // with fixday 5 gives "5個日曆天"; any other value leaves the field blank.
                switch (fixString) {
                    case "1":
                        fixString = String.format("%d個工作天", fixDay);
                        break;
                    case "2":
                        fixString = String.format("%d個日曆天", fixDay);
                        break;
                    default:
                        fixString = "";
                        break;
                }

                equipHolder.libNameText.setText(String.format("%s【%s】", eqipname, eqipspec));
                // The amount and unit are joined without a space, so "3" and "台" give "3台".
                equipHolder.amountText.setText(amount + unit);
                equipHolder.durDateText.setText(durDate);
                equipHolder.fixTypeText.setText(fixString);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; attaching it
            // here would make it fail.
            View child = getInflater(ContractDetailActivity.this).inflate(
                    R.layout.activity_contract_detail_group_item, parent, false);
            return new EquipViewHolder(child);
        }

        /**
         * Holds the row's text views and sets the tap handler once per holder; the handler finds
         * its item when tapped, not when bound.
         */
        class EquipViewHolder extends RecyclerView.ViewHolder {

            TextView libNameText;
            TextView durDateText;
            TextView amountText;
            TextView fixTypeText;
            LinearLayout equipLayout;
            LinearLayout itemLayout;

            EquipViewHolder(View itemView) {
                super(itemView);

                libNameText = itemView.findViewById(R.id.libNameText);
                durDateText = itemView.findViewById(R.id.durDateText);
                amountText = itemView.findViewById(R.id.amountText);
                fixTypeText = itemView.findViewById(R.id.fixTypeText);
                equipLayout = itemView.findViewById(R.id.equipLayout);
                itemLayout = itemView.findViewById(R.id.layout);

                // The whole row container is the tap target, and the layout must contain an
                // element with id "layout".
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition can be NO_POSITION (-1) while the list is being
                        // rebuilt; such a tap is ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        // Looking the item up at tap time keeps the row in step with the list even
                        // after the holder has been rebound to another position.
                        JSONObject item = (JSONObject) getItems(ContractDetailActivity.this).get(getAdapterPosition());
                        launchEquipEditor(ContractDetailActivity.this, item);
                    }
                });
            }
        }
    }
}
