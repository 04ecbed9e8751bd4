/*
 * Runs the screen where a user reports a card lost and asks for it to be stopped, optionally with
 * a refund by money order or bank transfer. onCreate calls initAll, which binds views and sends
 * two requests: a bank list (getBank) and stop/fill options (getMatter). Replies come back through
 * onSuccess, which dispatches on the API name. The bank list preselects its first bank, and the
 * options set stopType and stopTypeNo. The report button validates the phone field, asks for
 * confirmation, then submitReport builds the updateEntity request from those fields and the form.
 * Success sets RESULT_OK and finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.CardChargeApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import files.FilePicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class CardPeopleReportLossActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Reassigned in submitReport. The dialog shown during setup is the one applyStopFill
     * dismisses.
     */
    private ProgressDialog progressDialog;
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ImageTools imageLoader;
    private FilePicker filePicker;
    /**
     * Card data from SchoolApp. loadCardImage reads "layoutfront" and submitReport reads
     * "cardentityid" from it.
     */
    private JSONObject cardInfo;
    private LayoutInflater inflater;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private AlertDialog bankDialog;
    private RadioGroup refundGroup;
    private EditText chequeAddrEdit, nameEdit, branchEdit, branchNameEdit, accountEdit;
    private RadioButton refundRadio, noRefundRadio, chequeRadio, transferRadio;
    private LinearLayout refundLayout, bankButton, transferLayout;
    private AlleTextView bankNoText, bankNameText, hintText;
    private ImageView cardImage;
    /**
     * Bank picked in the dialog, or the first bank from getBank. Its "key" is sent as bank_no and
     * its "value" as bank_name.
     */
    private JSONObject selectedBank;
    private CardView reportLossButton;
    /**
     * Both lists hold bank objects with "key" (code) and "value" (name). The adapter always shows
     * filteredBankList.
     */
    private List<JSONObject> bankList = new ArrayList<JSONObject>();
    private List<JSONObject> filteredBankList = new ArrayList<JSONObject>();
    private BankListAdapter bankAdapter;
    /**
     * Set from the first fill_list entry of the getMatter reply. They stay null and 0 if that
     * reply carries none.
     */
    private String stopType;
    private int stopTypeNo;
    private EditText telEdit;

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
            String errorMessage = "";
            if (error.has("message"))
                errorMessage = error.getString("message");
            else
                errorMessage = getString(R.string.unkoown_error);

            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_card_people_report_loss);
        initAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled. Repeated events from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray ja, String apiName, JSONObject jsonobj)
            throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + ja);
        // apiName tells which request a reply belongs to. All three CardChargeApi calls in this
        // class report back here.
        switch (apiName) {
            case "updateEntity": {
                // An empty reply counts as failure. The progress dialog is closed so the form can
                // be used again.
                if (ja.length() < 1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("停卡失敗")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    progressDialog.dismiss();
                    return;
                }

                JSONObject result = ja.getJSONObject(0);
                // A positive "value" in the first result object means the card was stopped. The
                // caller gets RESULT_OK before the screen finishes.
                if (result.optInt("value") > 0) {
                    Toast.makeText(this, "停卡成功", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    onCancel();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("停卡失敗")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    progressDialog.dismiss();
                }
            }
            break;
            case "getBank": {
                parseBankList(ja);
            }
            break;
            case "getMatter": {
                applyStopFill(ja);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Handles the getMatter reply. It closes the progress dialog opened in initAll, which stays up
     * until this reply arrives.
     */
    private void applyStopFill(JSONArray ja) throws JSONException {
        progressDialog.dismiss();
        if (ja.length() > 0) {
            JSONObject stopObj = ja.getJSONObject(0);
            JSONArray fillList = stopObj.optJSONArray("fill_list");
            if (fillList != null && fillList.length() > 0) {
                JSONObject fillObj = fillList.getJSONObject(0);
                stopTypeNo = fillObj.optInt("id");
                stopType = fillObj.optString("type");
            }
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    private void showTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The toolbar fragment is added the first time and replaced afterwards, so the container
        // never holds two. commitAllowingStateLoss lets the commit run even after state has been
        // saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }

    }

    private void showBankDialog() {
        // Ignores taps that SchoolApp counts as a double click, so two dialogs are not stacked.
        if (SchoolApp.getInstance().isDoubleClick()) return;
        View bankDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_card_people_bank, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(bankDialogView);
        final EditText searchEdit = (EditText) bankDialogView.findViewById(R.id.searchEdit);
        RecyclerView recyclerView = (RecyclerView) bankDialogView.findViewById(R.id.recyclerView);
        ImageView searchBtn = (ImageView) bankDialogView.findViewById(R.id.searchBtn);
        // Each opening starts unfiltered. Both fields point to the same list until the first
        // keystroke builds a new one.
        filteredBankList = bankList;
        bankAdapter = new BankListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(bankAdapter);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on the bank code only. Typing "01" keeps every bank whose "key" contains
                // "01", wherever it appears.
                filteredBankList = new ArrayList<JSONObject>();
                for (int i = 0; i < bankList.size(); i++) {
                    JSONObject bankObj = bankList.get(i);
                    if (bankObj.optString("key").contains(s)) {
                        filteredBankList.add(bankObj);
                    }
                }
                bankAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bankDialog = builder.create();
        bankDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog cannot be dismissed by back or an outside tap. It closes only when showBank
        // runs after a row is picked.
        bankDialog.setCancelable(false);
        bankDialog.show();
    }

    private void showNotice(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, (DialogInterface di, int i) -> {
                    onDialogDismiss(di, i);
                })
                .show();
    }

    /**
     * Returns true when submission must stop: a refund is chosen and the phone field is empty. The
     * "no refund" choice skips the check.
     */
    private boolean validateTel(){
        String refundCurrent  = refundRadio.isChecked()?"1":"0";
        if(refundCurrent.equals("1")) {
            String stdTel = telEdit.getText().toString();
            if (stdTel == null || "".equals(stdTel)) {
                showNotice("請填寫連絡電話");
                return true;
            }
        }
        return false;
    }

    private void loadCardInfo() {
        cardInfo = SchoolApp.getInstance().getCardInfo();
    }

    /**
     * Order matters. bindViews must run before loadCardImage and setListeners, which use the bound
     * views. loadCardInfo must run before loadCardImage, which reads cardInfo.
     */
    private void initAll() {
        filePicker = new FilePicker(this);
        imageLoader = new ImageTools(this);
        accountData = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        this.inflater = LayoutInflater.from(this);
        this.loadingDialog = new ProgressDialog(this);
        bindViews();
        loadCardInfo();
        showTopFragment("線上補發卡");
        setListeners();
        loadCardImage();
        requestCardInfo();
        requestFillOptions();
    }

    private void onConfirmStop(DialogInterface di, int i) {
        submitReport();
    }

    /**
     * Stops here if validateTel reports a problem. Otherwise the user must confirm before
     * submitReport is called.
     */
    private void onReportLossClick(View v) {
        if (validateTel()){
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("確認是否停卡")
                .setPositiveButton(R.string.confirm, (DialogInterface di, int i) -> {
                    onConfirmStop(di, i);
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    private static void onDialogDismiss(DialogInterface di, int i) {
    }

    /**
     * Shared by the dialog rows and parseBankList. The null check covers the first call from
     * parseBankList, made before any dialog exists.
     */
    private void showBank(JSONObject bankObj) {
        if (bankDialog != null)
            bankDialog.dismiss();
        selectedBank = bankObj;
        String no = bankObj.optString("key");
        String name = bankObj.optString("value");
        bankNoText.setText(no);
        bankNameText.setText(name);
    }

    /**
     * Each getBank reply replaces the list rather than appending to it. The first entry is
     * preselected, so selectedBank is set before any transfer is submitted.
     */
    private void parseBankList(JSONArray ja) throws JSONException {
        bankList = new ArrayList<JSONObject>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject j = ja.getJSONObject(i);
            bankList.add(j);
        }
        showBank(bankList.get(0));
    }


    private void loadCardImage() {
        // The image URL is server URL + "oauth_download/service/binary/" + the card's layoutfront
        // file number. Glide shows the default card icon if the load fails.
        String fileno = cardInfo.optString("layoutfront");
        final String url = SchoolApp.getInstance().getServerUrl().concat("oauth_download/service/binary/").concat(fileno);
        Glide.with(this)
                .load(url)
                .error(R.drawable.icon_card_default)
                .into(this.cardImage);
    }

    private void bindViews() {
        refundGroup = (RadioGroup) findViewById(R.id.radioGroup);
        refundRadio = (RadioButton) findViewById(R.id.refundRadio);
        noRefundRadio = (RadioButton) findViewById(R.id.noRefundRadio);
        chequeRadio = (RadioButton) findViewById(R.id.chequeRadio);
        transferRadio = (RadioButton) findViewById(R.id.transferRadio);
        refundLayout = (LinearLayout) findViewById(R.id.refundLayout);
        transferLayout = (LinearLayout) findViewById(R.id.transferLayout);
        chequeAddrEdit = (EditText) findViewById(R.id.chequeAddrEdit);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        branchEdit = (EditText) findViewById(R.id.branchEdit);
        branchNameEdit = (EditText) findViewById(R.id.branchNameEdit);
        accountEdit = (EditText) findViewById(R.id.accountEdit);
        bankNoText = (AlleTextView) findViewById(R.id.banknoText);
        bankNameText = (AlleTextView) findViewById(R.id.banknameText);
        reportLossButton = (CardView) findViewById(R.id.reportLossBtn);
        cardImage = (ImageView) findViewById(R.id.cardImage);
        bankButton = (LinearLayout) findViewById(R.id.bankBtn);
        hintText = (AlleTextView) findViewById(R.id.hintText);
        telEdit = (EditText) findViewById(R.id.edit_tel);

        // Schools whose number starts with "05" get an extra line in the hint.
        if(accountData.getSchno().startsWith("05")) {
            hintText.setText("※退款帳戶資訊限填卡片本人帳戶資料\n請務必確認資料皆正確，送出申請後無法再修改或取消申請");
        } else{
            hintText.setText("※請務必確認資料皆正確，送出申請後無法再修改或取消申請");
        }

        String title = "掛失停卡且退費 ( 請接續填寫退費方式 )";
        SpannableString ss = new SpannableString(title);
        // Two spans split the title at index 7. Both use the same colour, so only one colour needs
        // changing to style the parts apart.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#444444")), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#444444")), 7, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        refundRadio.setText(ss);
    }

    private void setListeners() {
        refundGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The refund details show only while the refund option is checked.
                if (checkedId == R.id.noRefundRadio) {
                    refundLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.refundRadio) {
                    refundLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        bankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBankDialog();
            }
        });

        // The cheque and transfer buttons are kept exclusive by hand: checking one unchecks the
        // other and swaps the address field for the transfer fields. Nothing happens on uncheck.
        chequeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chequeAddrEdit.setVisibility(View.VISIBLE);
                    transferRadio.setChecked(false);
                    transferLayout.setVisibility(View.GONE);
                }
            }
        });

        transferRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chequeAddrEdit.setVisibility(View.GONE);
                    chequeRadio.setChecked(false);
                    transferLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        reportLossButton.setOnClickListener((View v) ->
                onReportLossClick(v));
    }

    /**
     * Despite its name, this method requests the bank list. The empty JSON body is sent as-is, and
     * the reply arrives as "getBank".
     */
    protected void requestCardInfo() {
        JSONObject jo = new JSONObject();
        try {
            new CardChargeApi(this).getBank(SchoolApp.getInstance().getServerUrl(), jo, SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives as "getMatter" and is handled by applyStopFill. "web-card_fill" is also
     * sent with submitReport.
     */
    protected void requestFillOptions() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("angular_module", "web-card_fill");
            jo.put("typelib_fill", "1,2");
            jo.put("typelib_stop", "1,2,3");
            new CardChargeApi(this).getMatter(SchoolApp.getInstance().getServerUrl(), jo, SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void submitReport() {
        // The double-click guard runs before the new progress dialog is created, so a repeated tap
        // leaves the first request's dialog in place.
        if (SchoolApp.getInstance().isDoubleClick()) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("stop_type", stopType);
            json.put("stop_typeno", stopTypeNo);
            json.put("is_fill", "1");
            // The card entity id is sent as an int. If cardentityid is empty or not numeric,
            // parseInt throws, the catch prints it, and no request is sent.
            json.put("entity_id", Integer.parseInt(cardInfo.optString("cardentityid")));
            //學校代號
            json.put("schno", accountData.getSchno());
            json.put("angular_module", "web-card_fill");
            // ispay is "1" only while the refund option is checked. The payment fields and phone
            // number are added only in that case.
            String ispay = refundRadio.isChecked()?"1":"0";
            json.put("ispay", refundRadio.isChecked()?"1":"0");
            //退款 ispay=1
            if (ispay.equals("1")) {
                // paytype is "1" only when transfer is checked. If cheque is checked, or neither
                // is, it is "0" and only send_addr is added.
                String paytype = transferRadio.isChecked()?"1":"0";
                //1.劃撥/0.郵局匯票
                json.put("paytype", paytype);
                //paytype=0
                if (paytype.equals("0")) {
                    //郵寄地址
                    json.put("send_addr", chequeAddrEdit.getText().toString());
                } else {
                    //劃撥存入/匯款匯出
                    //劃撥帳戶名稱
                    json.put("payee_name", nameEdit.getText().toString());
                    //銀行名稱
                    json.put("bank_name", selectedBank.optString("value"));
                    //銀行代號
                    json.put("bank_no", selectedBank.optString("key"));
                    //分行名稱
                    json.put("branch_bank_name", branchNameEdit.getText().toString());
                    //分行代號
                    json.put("branch_bank_no", branchEdit.getText().toString());
                    //劃撥帳號
                    json.put("bank_account", accountEdit.getText().toString());
                }
                // Sent for every refund, whichever payment type is used. validateTel makes sure it
                // is not empty.
                json.put("std_tel", telEdit.getText().toString());
            }
            new CardChargeApi(this).updateEntity(SchoolApp.getInstance().getServerUrl(), json, SchoolApp.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads filteredBankList from the activity each time, so notifyDataSetChanged after filtering
     * is enough to refresh the rows.
     */
    class BankListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public BankListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class BankViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutView;
            AlleTextView titleView;

            BankViewHolder(View itemView) {
                super(itemView);
                layoutView = (LinearLayout) itemView.findViewById(R.id.layout);
                titleView = (AlleTextView) itemView.findViewById(R.id.titleText);
                layoutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position indexes filteredBankList, so the bank picked is the
                        // one shown in that row under the current filter.
                        showBank(filteredBankList.get(getAdapterPosition()));
                    }
                });
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_card_people_bank_list_item, parent, false);
            RecyclerView.ViewHolder holder = new BankViewHolder(itemView);
            return holder;
        }

        @Override
        public int getItemCount() {
            return filteredBankList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BankViewHolder bankHolder = (BankViewHolder) holder;
            JSONObject bankObj = filteredBankList.get(position);
            // Each row shows code then name separated by a space, e.g. key "012" and value "Bank"
            // give "012 Bank".
            String bankTitle = String.format("%s %s", bankObj.optString("key"), bankObj.optString("value"));
            bankHolder.titleView.setText(bankTitle);
        }

    }
}
