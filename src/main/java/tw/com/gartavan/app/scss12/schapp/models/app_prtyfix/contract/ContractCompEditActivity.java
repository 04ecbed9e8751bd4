/*
 * Lets the user view a contract and edit the contractor's on-site worker contact details (name,
 * phone, extension, mobile, email). onCreate installs the toolbar fragment, then setupData reads
 * the intent extras; in update mode it requests the contract, and the "selectcontract" result
 * fills the read-only texts and the edit fields. The toolbar's confirm action runs submitContract,
 * which checks the required fields and posts the worker fields. A successful "insertcontract"
 * result returns RESULT_OK and closes the screen, while failures show the server message as a
 * toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;

import app.api.PrtyFixApi;

import app.data.AccountRepository;

import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * Toolbar confirm and cancel arrive through ActionListener, and both API calls report back through
 * ApiCallback.
 */
public class ContractCompEditActivity extends AppCompatActivity implements ActionListener, ApiCallback {
    private SchoolApp       session;
    private AccountData     accountData;
    private ToolbarFragment editFragment;

    // UI 元件
    private EditText workerNameEdit;
    private EditText workerTelEdit;
    private EditText workerExtEdit;
    private EditText workerMobileEdit;
    private EditText workerEmailEdit;

    private TextView contractNameText;
    private TextView unitNameText;
    private TextView unitMailText;
    private TextView durationText;
    private TextView moneyText;
    private TextView companyNameText;

    /**
     * Starts from the "id" extra (0 if absent), is replaced by the id in a loaded contract, and is
     * sent as contract_id only in update mode.
     */
    private int contractId;
    /**
     * schoolId and companyCno are only filled from a loaded contract and stay empty for a new one.
     */
    private String schoolId = "";
    private String companyCno = "";
    /**
     * Chosen by the "isUpdate" extra (false if absent); it decides both whether a contract is
     * loaded and whether submit includes contract_id.
     */
    private boolean isUpdate;

    /**
     * Returns true and shows a dialog when the field is empty, so the caller can stop before
     * building the request; the field's hint text is reused as the error message.
     */
    private boolean showErrorIfEmpty(EditText editText) {
        if (editText.getText().length() < 1) {
            String error = (String) editText.getHint();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * loadContract runs here, before bindViews, so the fields must be bound by the time onSuccess
     * delivers the "selectcontract" result.
     */
    private void readIntentExtras() {
        contractId = getIntent().getIntExtra("id", 0);
        isUpdate = getIntent().getBooleanExtra("isUpdate", false);

        if (isUpdate) {
            loadContract();
        }
    }

    /**
     * Session and account must be set before readIntentExtras, because loadContract reads the base
     * URL and access token from the session.
     */
    private void setupData() {
        session = SchoolApp.getInstance();
        AccountRepository accountRepo = AccountRepository.getInstance(this);
        accountData = accountRepo.getAccount();

        readIntentExtras();

        bindViews();
        setupListeners();
    }

    /**
     * Fills the screen from the first element of a "selectcontract" result; every optional key
     * falls back to an empty string, and money falls back to 0.
     */
    private void showContractData(JSONArray apiResult) {
        // With no rows, a dialog that cannot be dismissed by cancelling is shown, and its confirm
        // button closes the activity.
        if (apiResult.length() < 1) {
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
        try {
            JSONObject apiResultObj = apiResult.getJSONObject(0);
            JSONObject contract;
            // Without a "contract" key the object is empty, so getInt("id") throws, the catch
            // below logs it, and the views keep their current text.
            if (apiResultObj.has("contract")) {
                contract = apiResultObj.getJSONObject("contract");
            } else {
                contract = new JSONObject();
            }

            contractId = contract.getInt("id");
            String cntName = contract.has("cnt_name") ? contract.getString("cnt_name") : "";
            String cntNo = contract.has("cnt_no") ? contract.getString("cnt_no") : "";

            // For example, name "Roof" and number "A1" become "Roof【A1】".
            String contName = String.format("%s【%s】", cntName, cntNo);

            schoolId = contract.has("sch_idno") ? contract.getString("sch_idno") : "";
            String schMobile = contract.has("sch_mobile") ? contract.getString("sch_mobile") : "";
            String startDate = contract.has("sdate") ? contract.getString("sdate") : "";
            String endDate = contract.has("edate") ? contract.getString("edate") : "";
            String startDateFormat = contract.has("sdate_format") ? contract.getString("sdate_format") : "";
            String endDateFormat = contract.has("edate_format") ? contract.getString("edate_format") : "";

            // The display period uses the preformatted dates, such as "A ~ B"; a missing value
            // leaves that side blank.
            String period = String.format("%s ~ %s", startDateFormat, endDateFormat);

            companyCno = contract.has("ltd_cno") ? contract.getString("ltd_cno") : "";
            String ltdWrkname = contract.has("ltd_wrkname") ? contract.getString("ltd_wrkname") : "";
            String ltdWrkmobile = contract.has("ltd_wrkmobile") ? contract.getString("ltd_wrkmobile") : "";
            String ltdWrkemail = contract.has("ltd_wrkemail") ? contract.getString("ltd_wrkemail") : "";
            String ltdWrktel = contract.has("ltd_wrktel") ? contract.getString("ltd_wrktel") : "";
            String ltdWrkext = contract.has("ltd_wrkext") ? contract.getString("ltd_wrkext") : "";
            String schEmail = contract.has("sch_email") ? contract.getString("sch_email") : "";

            int money = contract.has("money") ? contract.getInt("money") : 0;
            String schDeptname = contract.has("sch_deptname") ? contract.getString("sch_deptname") : "";
            String schTeaname = contract.has("sch_teaname") ? contract.getString("sch_teaname") : "";
            String schTel = contract.has("sch_tel") ? contract.getString("sch_tel") : "";
            String schExt = contract.has("sch_ext") ? contract.getString("sch_ext") : "";

            // Joins department, contact person, phone and extension, for example "Dept Name
            // 123转45" with the extension after the 轉 marker.
            String schTelExt = String.format("%s %s %s轉%s",
                    schDeptname,
                    schTeaname,
                    schTel,
                    schExt
            );
            String ltdCno = contract.has("ltd_cno") ? contract.getString("ltd_cno") : "";
            String ltdName = contract.has("ltd_name") ? contract.getString("ltd_name") : "";
            // Company name is shown first and its number after a space.
            String compName = String.format("%s %s",ltdName,ltdCno);

            contractNameText.setText(contName);
            unitNameText.setText(schTelExt);
            unitMailText.setText(schEmail);
            durationText.setText(period);
            // For example, money 5000 is shown as "新台幣5000元".
            moneyText.setText(String.format("新台幣%d元", money));
            companyNameText.setText(compName);
            workerNameEdit.setText(ltdWrkname);
            workerTelEdit.setText(ltdWrktel);
            workerExtEdit.setText(ltdWrkext);
            workerMobileEdit.setText(ltdWrkmobile);
            workerEmailEdit.setText(ltdWrkemail);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        // readonly views
        contractNameText = findViewById(R.id.contNameText);
        unitNameText = findViewById(R.id.buNameText);
        unitMailText = findViewById(R.id.buMailText);
        durationText = findViewById(R.id.durText);
        moneyText = findViewById(R.id.moneyText);
        companyNameText = findViewById(R.id.compNameText);

        // edit text field
        workerNameEdit = findViewById(R.id.ltd_wrknameEdit);
        workerTelEdit = findViewById(R.id.ltd_wrktelEdit);
        workerExtEdit = findViewById(R.id.ltd_wrkextEdit);
        workerMobileEdit = findViewById(R.id.ltd_wrkmobileEdit);
        workerEmailEdit = findViewById(R.id.ltd_wrkemailEdit);
    }

    private void setupListeners() {

    }

    /**
     * Only the worker name and mobile are required; telephone, extension and email may be sent
     * empty.
     */
    private void submitContract() {
        JSONObject dataObj = new JSONObject();

        if (showErrorIfEmpty(workerNameEdit)) return;
        if (showErrorIfEmpty(workerMobileEdit)) return;

        try {
            dataObj.put("ltd_wrkname", workerNameEdit.getText().toString());
            dataObj.put("ltd_wrktel", workerTelEdit.getText().toString());
            dataObj.put("ltd_wrkext", workerExtEdit.getText().toString());
            dataObj.put("ltd_wrkmobile", workerMobileEdit.getText().toString());
            dataObj.put("ltd_wrkemail", workerEmailEdit.getText().toString());

            // Without contract_id the same insert call is sent as a new record; with it, the
            // existing contract is targeted.
            if (isUpdate) {
                dataObj.put("contract_id", contractId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If building the JSON fails, the request is still sent with whatever keys were already
        // put.
        PrtyFixApi api = new PrtyFixApi(this);
        api.insertContract(session.getTargetUrlBase(), dataObj, session.getAccessToken());
    }

    /**
     * The result returns through onSuccess as "selectcontract", which leads to showContractData.
     */
    private void loadContract() {
        JSONObject para = new JSONObject();

        try {
            para.put("contract_id", contractId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PrtyFixApi api = new PrtyFixApi(this);
        api.selectContract(session.getTargetUrlBase(), para, session.getAccessToken());
    }


    /**
     * Closes without calling setResult, so the caller gets the default cancelled result.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        submitContract();
    }

    @Override
    public void onReset2() {

    }

    /**
     * The first call adds the toolbar without a back-stack entry; if a fragment already occupies
     * the container, it is replaced and the change is pushed onto the back stack.
     */
    public void addTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        Fragment topFrag = fm.findFragmentById(R.id.modeltopLayout);
        editFragment = ToolbarFragment.newInstance("專案編輯", 61);

        if (topFrag == null) {
            ts.add(R.id.modeltopLayout, editFragment);
            ts.commit();
        } else {
            ts.replace(R.id.modeltopLayout, editFragment);
            ts.addToBackStack(ToolbarFragment.class.getSimpleName());
            ts.commit();
        }
    }


    // -- ApiCallback --

    @Override
    public void onFailure(JSONObject para, String ApiName) {
        Log.e("FixaplyNewActivity", "ApiName = " + ApiName + " para = " + para);
        String msg;
        // The stripped message is printed to stdout and shown to the user as a toast on failure.
        try {
            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "E01:Not found" becomes "Not found"; with
            // no colon, indexOf gives -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            System.out.println("message = " + msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // -- Activity --

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_comp_edit);
        SchoolApp.getInstance().registerActivity(this);
        addTopFragment();

        setupData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press closes the screen; repeats from a held key, and all other
        // keys, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray apiResult, String apiName, JSONObject extra) {
        Log.i("FixaplyNewActivity", "ApiName = " + apiName + " para = " + apiResult);
        // Results for any other API name are ignored.
        switch (apiName) {
            case "selectcontract":
                showContractData(apiResult);
                break;
            case "insertcontract":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                // RESULT_OK tells the launching screen that a save succeeded before this one
                // closes.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
