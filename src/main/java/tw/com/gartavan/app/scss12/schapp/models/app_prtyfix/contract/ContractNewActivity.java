/*
 * Builds a form for creating or editing a contract record, fills its company and teacher spinners
 * from a settings request, and sends the entered fields through PrtyFixApi. onCreate runs
 * initialize, which reads the intent extras and requests the existing contract when isUpdate is
 * set, then attaches the toolbar, finds the views, wires the date and new-company buttons, seeds
 * default dates and requests the option lists. Each request passes this activity as its callback,
 * and onSuccess routes each reply by API name: options go to bindSettings, an existing contract to
 * bindContract, a new company reloads the options, and a saved contract closes the activity with
 * RESULT_OK. The spinner source arrays and the ids companyCno and schoolIdNo are shared fields, so
 * whichever of bindSettings or bindContract runs later decides the spinner selections.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class ContractNewActivity extends AppCompatActivity implements ActionListener, ApiCallback{
    /**
     * Supplies the base URL and access token for every request, so it must be assigned before
     * readIntentExtras can call loadContract.
     */
    private SchoolApp session;
    private AccountData account;
    private ToolbarFragment topFragment;
    private EditText contractNoEdit, contractNameEdit, schoolTelEdit, schoolExtEdit,
            moneyEdit, companyContactNameEdit, companyContactTelEdit, companyContactExtEdit,
            companyContactMobileEdit, companyContactEmailEdit, schoolMobileEdit, schoolEmailEdit;
    private LinearLayout startDateBtn, endDateBtn, newCompanyBtn;
    private TextView startDateText, endDateText;
    private Spinner companySpinner, teacherSpinner;
    /**
     * Dates kept as strings; showDatePicker parses them with the pattern yyyyMMdd and the picker
     * writes them back in that form before they are sent as sdate and edate.
     */
    private String startDate, endDate;
    /**
     * Raw option arrays from the settings reply. Spinner positions index straight into them in
     * submitContract, so the adapters must keep array order. They start empty so the length checks
     * in bindContract pass before the settings arrive.
     */
    private JSONArray teacherList = new JSONArray(), companyList = new JSONArray();
    private String [] teacherLabels = {};
    /**
     * Teacher and company ids read from a loaded contract and used to preselect the spinners; they
     * are compared only when isUpdate is true.
     */
    private String schoolIdNo = "";
    private String companyCno = "";
    /**
     * Starts as the intent extra "id" (0 when absent), is replaced by the id of the loaded
     * contract, and is sent as contract_id only when updating.
     */
    private int contractId;
    private boolean isUpdate;


    /**
     * Returns true, after showing the field's hint as an error dialog, when the field holds no
     * text, so callers can return at once; returns false when at least one character is present.
     */
    private boolean validateNotEmpty(EditText edt){
        if(edt.getText().length() < 1){
            String msg = (String) edt.getHint();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Runs before addTopFragment so the toolbar title sees the right isUpdate value, and after
     * session is set because loadContract reads it.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        contractId = intent.getIntExtra("id", 0);
        isUpdate = intent.getBooleanExtra("isUpdate", false);
        if(isUpdate){
            loadContract();
        }
    }

    /**
     * Order matters: views must be bound before bindListeners and setInitialDates touch them, and
     * the default dates are set before loadSettings so a later bindContract can overwrite them.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        readIntentExtras();
        addTopFragment();
        bindViews();
        bindListeners();
        setInitialDates();
        loadSettings();
    }

    /**
     * Seeds a new contract with today as the start and the same day one year later as the end,
     * both shown through DateTools in display form.
     */
    private void setInitialDates() {
        startDate = DateTools.currentTimestamp(8);
        endDate = DateTools.addYears(startDate, 1);
        startDateText.setText(DateTools.formatWithPattern(startDate, false, "7"));
        endDateText.setText(DateTools.formatWithPattern(endDate, false, "7"));
    }

    /**
     * Fills the form from a selectcontract reply. An empty array shows a non-cancelable error
     * whose only button closes the activity, because an edit screen has nothing to show without a
     * record.
     */
    private void bindContract(JSONArray para){
        if(para.length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到專案資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        try {
            JSONObject data = para.getJSONObject(0);
            // A reply without a "contract" object leaves an empty object, so getInt("id") below
            // throws and the catch skips the rest of the binding.
            JSONObject contract = data.has("contract") ?
                    data.getJSONObject("contract") :
                    new JSONObject();
            contractId = contract.getInt("id");
            // Each missing key falls back to an empty string (or 0 for money), so the form is
            // cleared rather than left holding stale text.
            String cnt_name = contract.has("cnt_name") ? contract.getString("cnt_name") : "";
            String cnt_no = contract.has("cnt_no") ? contract.getString("cnt_no") : "";
            schoolIdNo = contract.has("sch_idno") ? contract.getString("sch_idno") : "";
            String sch_mobile = contract.has("sch_mobile") ? contract.getString("sch_mobile") : "";
            String sch_tel = contract.has("sch_tel") ? contract.getString("sch_tel") : "";
            String sch_ext = contract.has("sch_ext") ? contract.getString("sch_ext") : "";
            String sdate = contract.has("sdate") ? contract.getString("sdate") : "";
            String edate = contract.has("edate") ? contract.getString("edate") : "";
            companyCno = contract.has("ltd_cno") ? contract.getString("ltd_cno") : "";
            String ltd_wrkname = contract.has("ltd_wrkname") ? contract.getString("ltd_wrkname") : "";
            String ltd_wrkmobile = contract.has("ltd_wrkmobile") ? contract.getString("ltd_wrkmobile") : "";
            String ltd_wrkemail = contract.has("ltd_wrkemail") ? contract.getString("ltd_wrkemail") : "";
            String ltd_wrktel = contract.has("ltd_wrktel") ? contract.getString("ltd_wrktel") : "";
            String ltd_wrkext = contract.has("ltd_wrkext") ? contract.getString("ltd_wrkext") : "";
            String sch_email = contract.has("sch_email") ? contract.getString("sch_email") : "";
            int money = contract.has("money") ? contract.getInt("money") : 0;
            contractNoEdit.setText(cnt_no);
            contractNameEdit.setText(cnt_name);
            // Reselects only when the settings have already arrived; otherwise bindSettings will
            // match companyCno itself. With several matches the last one wins because the loop
            // never breaks, and with none it falls back to index 0.
            if(companyList.length() > 0){
                int companySelection = 0;
                for (int i = 0; i < companyList.length(); i++) {
                    JSONObject object = companyList.getJSONObject(i);
                    String value = object.has("cno") ? object.getString("cno") : "";
                    if (isUpdate && value.equals(companyCno)) {
                        companySelection = i;
                    }
                }
                companySpinner.setSelection(companySelection);
            }
            schoolTelEdit.setText(sch_tel);
            schoolExtEdit.setText(sch_ext);
            schoolMobileEdit.setText(sch_mobile);
            schoolEmailEdit.setText(sch_email);
            // An empty sdate becomes today and an empty edate becomes one year after the start,
            // the same defaults that setInitialDates uses.
            startDate = sdate.isEmpty() ? DateTools.currentTimestamp(8) : sdate;
            endDate = edate.isEmpty() ? DateTools.addYears(startDate, 1): edate;
            startDateText.setText(DateTools.formatWithPattern(startDate, false, "7"));
            endDateText.setText(DateTools.formatWithPattern(endDate, false, "7"));
            moneyEdit.setText(String.valueOf(money));
            if(teacherList.length() > 0){
                int teacherSelection=0;
                for (int i = 0; i < teacherList.length(); i++) {
                    JSONObject teacher = teacherList.getJSONObject(i);
                    String value = teacher.has("idno") ? teacher.getString("idno") : "";
                    // Same rule as the company loop: last matching idno wins, else position 0.
                    if (isUpdate && value.equals(schoolIdNo)) {
                        teacherSelection = i;
                    }
                }
                teacherSpinner.setSelection(teacherSelection);
            }
            companyContactNameEdit.setText(ltd_wrkname);
            companyContactTelEdit.setText(ltd_wrktel);
            companyContactExtEdit.setText(ltd_wrkext);
            companyContactMobileEdit.setText(ltd_wrkmobile);
            companyContactEmailEdit.setText(ltd_wrkemail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every form widget in the layout set in onCreate; each later method dereferences
     * these fields, so this must run before any of them.
     */
    private void bindViews() {
        contractNoEdit = findViewById(R.id.cnt_noEdit);
        contractNameEdit = findViewById(R.id.cnt_nameEdit);
        teacherSpinner = findViewById(R.id.sch_teanameSpin);
        schoolTelEdit = findViewById(R.id.sch_telEdit);
        schoolExtEdit = findViewById(R.id.sch_extEdit);
        moneyEdit = findViewById(R.id.moneyEdit);
        companyContactNameEdit = findViewById(R.id.ltd_wrknameEdit);
        companyContactTelEdit = findViewById(R.id.ltd_wrktelEdit);
        companyContactExtEdit = findViewById(R.id.ltd_wrkextEdit);
        companyContactMobileEdit = findViewById(R.id.ltd_wrkmobileEdit);
        companyContactEmailEdit = findViewById(R.id.ltd_wrkemailEdit);
        startDateBtn = findViewById(R.id.sdateBtn);
        endDateBtn = findViewById(R.id.edateBtn);
        newCompanyBtn = findViewById(R.id.compNewBtn);
        startDateText = findViewById(R.id.sdateText);
        endDateText = findViewById(R.id.edateText);
        companySpinner = findViewById(R.id.compSpin);
        schoolEmailEdit = findViewById(R.id.sch_emailEdit);
        schoolMobileEdit = findViewById(R.id.sch_mobileEdit);
    }

    /**
     * Each date button opens the picker at its current value and passes the tag "s" or "e", which
     * onDateSet uses to decide which field to overwrite.
     */
    private void bindListeners() {
        startDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(startDate, "s");
            }
        });
        endDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(endDate, "e");
            }
        });
        newCompanyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewCompanyDialog();
            }
        });
    }

    /**
     * Builds both spinner adapters from the "extra" object of a getsetting reply and picks the
     * stored selections.
     */
    private void bindSettings(JSONArray para) throws JSONException {
        // An empty reply shows a toast and returns, leaving the spinners and lists unchanged.
        if(para.length() < 1){
            Toast.makeText(this, "無回傳值", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject data = para.getJSONObject(0);
        JSONObject extra = data.has("extra") ? data.getJSONObject("extra") : new JSONObject();
        // Replacing the arrays here also changes what submitContract and bindContract index into,
        // so the adapters below are always rebuilt from these same arrays.
        companyList = extra.has("all_company_list") ? extra.getJSONArray("all_company_list") : new JSONArray();
        teacherList = extra.has("schuser_list") ? extra.getJSONArray("schuser_list") : new JSONArray();
        String [] companyLabels = new String[companyList.length()];
        int companySelection = 0;
        for(int i=0; i<companyList.length(); i++){
            JSONObject object = companyList.getJSONObject(i);
            companyLabels[i] = object.has("name") ? object.getString("name") : "";
            String value = object.has("cno") ? object.getString("cno") : "";
            // For an edit, moves the selection to the company whose cno equals companyCno; the
            // last match wins, and without a match index 0 stays.
            if(isUpdate && value.equals(companyCno)){
                companySelection = i;
            }
        }
        ArrayAdapter<String> companyAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, companyLabels);
        companySpinner.setAdapter(companyAdapter);
        companySpinner.setSelection(companySelection);
        teacherLabels = new String[teacherList.length()];
        int teacherSelection = 0;
        for(int i=0; i<teacherList.length(); i++){
            JSONObject teacher = teacherList.getJSONObject(i);
            String unit_name = teacher.has("unit_name") ? teacher.getString("unit_name") : "";
            String name = teacher.has("name") ? teacher.getString("name") : "";
            // Label is unit name, a space, then the teacher name; for example unit "A" and name
            // "B" give "A B", and a teacher with neither key shows a single space.
            teacherLabels[i] = String.format("%s %s", unit_name, name);
            String value = teacher.has("idno") ? teacher.getString("idno") : "";
            if(isUpdate && value.equals(schoolIdNo)){
                teacherSelection = i;
            }
        }
        ArrayAdapter<String> teacherAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, teacherLabels);
        teacherSpinner.setAdapter(teacherAdapter);
        teacherSpinner.setSelection(teacherSelection);
    }

    /**
     * Shows an inflated dialog for a new company. Confirm gathers its six fields into a JSON
     * object and posts it; the reply arrives in onSuccess as "insertcompany", which reloads the
     * option lists.
     */
    private void showNewCompanyDialog(){
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_comp_new, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);
        EditText cnameEdit = dialogView.findViewById(R.id.cnameEdit);
        EditText cnoEdit = dialogView.findViewById(R.id.cnoEdit);
        EditText telEdit = dialogView.findViewById(R.id.phoneEdit);
        EditText faxEdit = dialogView.findViewById(R.id.faxEdit);
        EditText addressEdit = dialogView.findViewById(R.id.addrEdit);
        EditText principalEdit = dialogView.findViewById(R.id.pnameEdit);
        TextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        TextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject para = new JSONObject();
                    para.put("cno", cnoEdit.getText().toString());
                    para.put("name", cnameEdit.getText().toString());
                    para.put("tel", telEdit.getText().toString());
                    para.put("fax", faxEdit.getText().toString());
                    para.put("address", addressEdit.getText().toString());
                    para.put("principal", principalEdit.getText().toString());
                    postNewCompany(para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog closes whether or not building the request threw, so a failed put
                // loses the typed values.
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens a date picker at the given yyyyMMdd value and writes the chosen date into startDate or
     * endDate according to whichDate.
     */
    private void showDatePicker(String time, String whichDate) {
        Calendar calendar = Calendar.getInstance();
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date;
        try {
            // If the text does not parse, the calendar keeps the current time, so the picker opens
            // at today.
            date = format.parse(time);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                String y = String.valueOf(year);
                String m = String.valueOf(month + 1);
                // Picker months are zero-based, so month index 2 gives m "3" and mm "03", and day
                // 5 gives dd "05"; any two-digit month or day is used as is, giving yyyyMMdd.
                String mm = month < 9 ? "0" + m : m;
                String d = String.valueOf(dayOfMonth);
                String dd = dayOfMonth < 10 ? "0" + d : d;
                String dateStr = y + mm + dd;
                        // Any tag other than "s" or "e" changes nothing.
                        if (whichDate.equals("s")){
                            startDate = dateStr;
                            startDateText.setText(DateTools.formatWithPattern(startDate, false, "7"));
                        } else if (whichDate.equals("e")) {
                            endDate = dateStr;
                            endDateText.setText(DateTools.formatWithPattern(endDate, false, "7"));
                        };

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Requests the options with method "options"; runs at startup and again after each saved
     * company so the new entry appears in the spinner.
     */
    private void loadSettings(){
        PrtyFixApi api = new PrtyFixApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("method", "options");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String baseUrl = session.getTargetUrlBase();
        String accessToken = session.getAccessToken();
        api.getSetting(baseUrl, para, accessToken);
    }

    private void postNewCompany(JSONObject para){
        PrtyFixApi api = new PrtyFixApi(this);
        String baseUrl = session.getTargetUrlBase();
        String accessToken = session.getAccessToken();
        api.insertCompany(baseUrl, para, accessToken);
    }

    /**
     * Validates the form, gathers every field plus the selected teacher and company into one JSON
     * object and sends it with insertContract.
     */
    private void submitContract(){
        JSONObject para = new JSONObject();
        // Checks run in this order and stop at the first empty field, so only one error dialog
        // appears at a time.
        if(validateNotEmpty(contractNoEdit)) return;
        if(validateNotEmpty(contractNameEdit)) return;
        if(validateNotEmpty(companyContactNameEdit)) return;
        if(validateNotEmpty(companyContactMobileEdit)) return;
        int money;
        try {
            money = Integer.parseInt(moneyEdit.getText().toString());
        } catch (NumberFormatException e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(moneyEdit.getHint())
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        try {
            // Spinner positions map directly to the list entries because both adapters were built
            // from these arrays in the same order.
            JSONObject teacher = teacherList.getJSONObject(teacherSpinner.getSelectedItemPosition());
            JSONObject company = companyList.getJSONObject(companySpinner.getSelectedItemPosition());
            // optString yields an empty string for any key the selected entry lacks, so those
            // fields are sent as empty values.
            para.put("sch_idno", teacher.optString("idno"));
            para.put("sch_teaname", teacher.optString("name"));
            para.put("sch_deptid", teacher.optString("unit"));
            para.put("sch_deptname", teacher.optString("unit_name"));
            para.put("sch_tel", schoolTelEdit.getText().toString());
            para.put("sch_ext", schoolExtEdit.getText().toString());
            para.put("sch_mobile", schoolMobileEdit.getText().toString());
            para.put("sch_email", schoolEmailEdit.getText().toString());
            para.put("cnt_no", contractNoEdit.getText().toString());
            para.put("cnt_name", contractNameEdit.getText().toString());
            para.put("sdate", startDate);
            para.put("edate", endDate);
            // A non-numeric money field, including an empty one, was rejected above with a
            // dialog before any request is built.
            para.put("money", money);
            para.put("ltd_cno", company.optString("cno"));
            para.put("ltd_name", company.optString("name"));
            para.put("ltd_wrkname", companyContactNameEdit.getText().toString());
            para.put("ltd_wrktel", companyContactTelEdit.getText().toString());
            para.put("ltd_wrkext", companyContactExtEdit.getText().toString());
            para.put("ltd_wrkmobile", companyContactMobileEdit.getText().toString());
            para.put("ltd_wrkemail", companyContactEmailEdit.getText().toString());
            // Creation and editing use the same insertContract call; only the presence of
            // contract_id separates them.
            if(isUpdate){
                para.put("contract_id", contractId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrtyFixApi api = new PrtyFixApi(this);
        String baseUrl = session.getTargetUrlBase();
        String accessToken = session.getAccessToken();
        api.insertContract(baseUrl, para, accessToken);
    }

    /**
     * Asks for one contract by contractId; the reply arrives in onSuccess as "selectcontract" and
     * is handed to bindContract.
     */
    private void loadContract(){
        JSONObject para = new JSONObject();
        try {
            para.put("contract_id", contractId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrtyFixApi api = new PrtyFixApi(this);
        String baseUrl = session.getTargetUrlBase();
        String accessToken = session.getAccessToken();
        api.selectContract(baseUrl, para, accessToken);
    }

    /**
     * Cancel closes the screen without saving; confirm starts the validation and submit path.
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
     * The message text is cut after its first colon. With no colon, indexOf returns -1 and the
     * whole message is kept. The result is printed and shown to the user as a toast.
     */
    @Override
    public void onFailure(JSONObject para, String ApiName) {
        // Logs the API name and the full error payload before building the toast.
        Log.e("FixaplyNewActivity", "ApiName = " + ApiName + " para = " + para);
        try{
            String msg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            int idx = msg.indexOf(":");
            String errorMessage = msg.substring(idx+1);
            System.out.println("message = " + errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The layout must be set before initialize, because bindViews looks its widgets up in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_new);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event closes the activity; repeated events from a held key go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Puts the toolbar in modeltopLayout with a title chosen by isUpdate. A new fragment is added
     * when the container is empty; an existing one is replaced and the change goes on the back
     * stack.
     */
    public void addTopFragment() {
        FragmentManager fmFragmentManager = getSupportFragmentManager();
        FragmentTransaction fmFragmentTransaction = fmFragmentManager.beginTransaction();

        Fragment fragmentTopTmp = fmFragmentManager.findFragmentById(R.id.modeltopLayout);

        String title = isUpdate ? "專案編輯":"專案新增";
        topFragment = ToolbarFragment.newInstance(title, 61);

        if (fragmentTopTmp == null) {
            fmFragmentTransaction.add(R.id.modeltopLayout, topFragment);
            fmFragmentTransaction.commit();
        } else {
            fmFragmentTransaction.replace(R.id.modeltopLayout, topFragment);
            fmFragmentTransaction.addToBackStack(ToolbarFragment.class.getSimpleName());
            fmFragmentTransaction.commit();
        }
    }

    /**
     * Routes each successful reply by API name; a name not listed here is only logged.
     */
    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        Log.i("FixaplyNewActivity", "ApiName = " + ApiName + " para = " + para + " extra = " + extra);
        switch(ApiName){
            case "getsetting":
                bindSettings(para);
                break;
            case "insertcompany":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                loadSettings();
                break;
            case "insertcontract":
                // The result is set before finish so the calling screen receives RESULT_OK; the
                // toast is shown afterward.
                setResult(Activity.RESULT_OK);
                finish();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                break;
            case "selectcontract":
                bindContract(para);
                break;
        }
    }
}
