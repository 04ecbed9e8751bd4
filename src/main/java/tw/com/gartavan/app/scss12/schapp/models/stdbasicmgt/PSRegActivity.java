/*
 * Runs a parent-child account binding form. On start it loads the signed-in account, fills in the
 * first applicant's name (and the phone when the account identity starts with "09"), looks up the
 * student's ID number, puts base keys into one shared JSON request body, and then shows a consent
 * dialog. Declining adds decline keys, sends the body at once and closes the screen. Agreeing adds
 * consent keys and leaves the form open. The radio group picks one applicant, two applicants or an
 * other-relation applicant, which decides which fields are checked and under which key prefix (f,
 * m or s) they are written before the send button submits through StdBasicApi. Replies come back
 * through the ApiCallback methods, which show a result dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;

import app.api.StdBasicApi;

import app.data.StudentStore;
import app.data.AccountRepository;

import app.util.DateTools;

import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.StudentInfo;
import app.model.AccountData;

import app.base.NetworkStatusActivity;

@Deprecated
public class PSRegActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the simple class name: "a.b.PSRegActivity" gives "PSRegActivity". With no dot,
     * lastIndexOf returns -1, so the +1 keeps the whole name.
     */
    private final String logTag = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AccountData accountData;
    private SchoolApp session;

    /**
     * Shared by initData, the consent dialog and submitForm, and it keeps its keys for the life of
     * the activity. Each request therefore carries the base keys, the consent or decline keys and
     * whatever applicant keys are current at that moment.
     */
    private final org.json.JSONObject params = new org.json.JSONObject();

    private LinearLayout   rootLayout;
    private RadioGroup     guardianGroup;
    private RadioButton    firstRadio;
    private RadioButton    secondRadio;
    private RadioButton    otherRadio;
    private AlleTextView   titleView;

    private EditText firstName;
    private EditText firstRelation;
    private EditText firstIdNo;
    private EditText firstPhone;
    private EditText firstEmail;

    private LinearLayout   secondGuardianLayout;
    private EditText secondName;
    private EditText secondRelation;
    private EditText secondIdNo;
    private EditText secondPhone;
    private EditText secondEmail;

    private LinearLayout   sendLayout;

    private ProgressDialog        progressDialog;

    /**
     * Stays empty when the student lookup finds nothing, and that empty value is then sent as
     * "idno". The same-as-student checks cannot match it, because blank IDs are rejected before
     * that comparison.
     */
    private String studentIdNo = "";

    /**
     * 顯示提示對話框
     */
    private void showAlert(String title, String msg)
    {
        // The dialog is not cancelable and its button has no listener, so the only way out is
        // pressing confirm, which just closes it. Callers return false right after calling this,
        // so the user sees one message per tap.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The mode is "1", "2" or "3", matching the three radio buttons. The first block's fields are
     * checked in a fixed order (name, relation, ID, phone, email), stopping at the first failure.
     * Mode "3" only changes the wording of the messages. Only mode "2" goes on to check the second
     * block, and it also checks that block against the first. The method returns true only when
     * every check it reaches passes.
     */
    private boolean validateGuardian(String mode) {
        String name = firstName.getText().toString();
        String relation = firstRelation.getText().toString();
        String idno = firstIdNo.getText().toString();
        String phone = firstPhone.getText().toString();
        String email = firstEmail.getText().toString();

        if (StringUtil.isBlank(name)) {
            if (mode.equals("3")) {
                showAlert(getString(R.string.notice), "請輸入其他關係者申請人姓名");
            } else {
                showAlert(getString(R.string.notice), "請輸入第一位申請人姓名");
            }
            return false;
        } else if (StringUtil.isBlank(relation)) {
            if (mode.equals("3")) {
                showAlert(getString(R.string.notice), "請輸入其他關係者親屬關係");
            } else {
                showAlert(getString(R.string.notice), "請輸入第一位親屬關係");
            }
            return false;
        } else if (StringUtil.isBlank(idno)) {
            if (mode.equals("3")) {
                showAlert(getString(R.string.notice), "請輸入其他關係者身分證字號");
            } else {
                showAlert(getString(R.string.notice), "請輸入第一位身分證字號");
            }
            return false;
        } else if (!idno.matches("^[A-Z]{1}[1-2A-D]{1}[0-9]{8}$") || idno.length() < 10) {
            if (mode.equals("3")) {
                showAlert(getString(R.string.notice), "其他關係者身分證字號格式錯誤");
            } else {
                showAlert(getString(R.string.notice), "第一位身分證字號格式錯誤");
            }
            return false;
        } else {
            // An exact string comparison. Both values are uppercase by the time they get here, so
            // case makes no difference.
            if (idno.equals(this.studentIdNo)) {
                if (mode.equals("3")) {
                    showAlert(getString(R.string.notice), "其他關係者與學生身分證字號不可相同");
                } else {
                    showAlert(getString(R.string.notice), "第一位與學生身分證字號不可相同");
                }
                return false;
            } else if (StringUtil.isBlank(phone)) {
                if (mode.equals("3")) {
                    showAlert(getString(R.string.notice), "請輸入其他關係者手機");
                } else {
                    showAlert(getString(R.string.notice), "請輸入第一位手機");
                }
                return false;
            } else if (!phone.matches("^09[0-9]{8}$")) {
                if (mode.equals("3")) {
                    showAlert(getString(R.string.notice), "其他關係者手機格式錯誤");
                } else {
                    showAlert(getString(R.string.notice), "第一位手機格式錯誤");
                }
                return false;
            } else if (StringUtil.isBlank(email)) {
                if (mode.equals("3")) {
                    showAlert(getString(R.string.notice), "請輸入其他關係者電子郵件");
                } else {
                    showAlert(getString(R.string.notice), "請輸入第一位電子郵件");
                }
                return false;
            } else if (!email.matches("^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$")) {
                if (mode.equals("3")) {
                    showAlert(getString(R.string.notice), "其他關係者電子郵件格式錯誤");
                } else {
                    showAlert(getString(R.string.notice), "第一位電子郵件格式錯誤");
                }
                return false;
            } else {
                // The second block is hidden in the other modes, and its contents are ignored
                // there even when filled in.
                if (mode.equals("2")) {
                    String name2 = secondName.getText().toString();
                    String relation2 = secondRelation.getText().toString();
                    String idno2 = secondIdNo.getText().toString();
                    String phone2 = secondPhone.getText().toString();
                    String email2 = secondEmail.getText().toString();

                    if (StringUtil.isBlank(name2)) {
                        showAlert(getString(R.string.notice), "請輸入第二位申請人姓名");
                        return false;
                    } else if (StringUtil.isBlank(relation2)) {
                        showAlert(getString(R.string.notice), "請輸入第二位親屬關係");
                        return false;
                    } else if (StringUtil.isBlank(idno2)) {
                        showAlert(getString(R.string.notice), "請輸入第二位身分證字號");
                        return false;
                    } else if (!idno2.matches("^[A-Z]{1}[1-2A-D]{1}[0-9]{8}$") || idno2.length() < 10) {
                        showAlert(getString(R.string.notice), "第二位身分證字號格式錯誤");
                        return false;
                    } else if (idno2.equals(idno)) {
                        showAlert(getString(R.string.notice), "第二位與第一位身分證字號不可相同");
                        return false;
                    } else if (idno2.equals(this.studentIdNo)) {
                        showAlert(getString(R.string.notice), "第二位與學生身分證字號不可相同");
                        return false;
                    } else if (StringUtil.isBlank(phone2)) {
                        showAlert(getString(R.string.notice), "請輸入第二位手機");
                        return false;
                    } else if (!phone2.matches("^09[0-9]{8}$")) {
                        showAlert(getString(R.string.notice), "第二位手機格式錯誤");
                        return false;
                    } else if (StringUtil.isBlank(email2)) {
                        showAlert(getString(R.string.notice), "請輸入第二位電子郵件");
                        return false;
                    } else if (!email2.matches("^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$")) {
                        showAlert(getString(R.string.notice), "第二位電子郵件格式錯誤");
                        return false;
                    } else if (email2.equals(email)) {
                        showAlert(getString(R.string.notice), "第二位與第一位電子郵件不可相同");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 初始一些資料
     */
    private void initData()
    {
        // The order matters. bindViews must run before setListeners and the setText calls below,
        // which use the bound view fields. onCreate calls setContentView first, so findViewById
        // can find the views.
        session = SchoolApp.getInstance();

        accountData = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);

        bindViews();
        replaceFragment();
        setListeners();

        String name = accountData.getName();
        String identity = accountData.getIdentity();

        firstName.setText(name);
        // An identity that starts with "09" is used as the mobile number and put into the first
        // phone field. Any other identity leaves that field empty.
        if (identity.startsWith("09")) {
            firstPhone.setText(identity);
        }

        // The student is found by the account's parStdid. A null result leaves studentIdNo empty.
        StudentInfo stdInfo = StudentStore.getInstance(this).findByIdText(accountData.getParStdid());
        if (stdInfo != null) {
            this.studentIdNo = stdInfo.getIdno();
        }

        // These base keys are put once and are never removed by submitForm. A JSONException is
        // only printed, so setup goes on even if a key is missing.
        try {
            params.put("schno", accountData.getSchno());
            params.put("stdid", accountData.getParStdid());
            params.put("idno", this.studentIdNo);
            params.put("step1", "33");
            params.put("pcddt", DateTools.currentTimestamp(17));
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        // Called last, after the views and listeners are ready. The dialog cannot be cancelled, so
        // Back or an outside tap cannot skip the consent choice.
        showConsentDialog();
    }

    /**
     * Inflates dialog_p_s_reg with no parent, because the AlertDialog supplies its own container.
     * The checkbox and the two text buttons are found in that inflated view, not in the activity
     * layout.
     */
    private void showConsentDialog() {
        View rowView = LayoutInflater.from(this).inflate(R.layout.dialog_p_s_reg, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(rowView);

        final AlertDialog dialog = builder.create();

        final CheckBox   cbAgree   = (CheckBox) rowView.findViewById(R.id.checkBox);
        final AlleTextView  tvCancel    = (AlleTextView) rowView.findViewById(R.id.tv_cancel);
        final AlleTextView  tvConfirm    = (AlleTextView) rowView.findViewById(R.id.tv_confirm);

        // One listener serves both buttons, and the view id decides which branch runs.
        View.OnClickListener caLsn = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_cancel:
                        // A decline closes the dialog, adds the decline keys, sends the body
                        // without validating it (pSubmit false), and then finishes the activity
                        // straight away.
                        dialog.dismiss();

                        try {
                            params.put("step2", "41");
                            params.put("status", "41");
                            params.put("agree1", "0");
                            params.put("pnidt", DateTools.currentTimestamp(17));
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }

                        submitForm(false);

                        onCancel();
                        break;
                    case R.id.tv_confirm:
                        // Confirming needs the checkbox to be ticked. Otherwise the consent dialog
                        // stays open and an alert is shown on top of it.
                        if (cbAgree.isChecked()) {
                            try {
                                params.put("step2", "44");
                                params.put("status", "44");
                                params.put("agree1", "1");
                                params.put("pccdt", DateTools.currentTimestamp(17));
                                // Two keys get separately computed timestamps, so they can differ
                                // if the clock ticks between the two calls.
                                params.put("pcadt", DateTools.currentTimestamp(17));
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }

                            dialog.dismiss();
                        } else {
                            showAlert(getString(R.string.notice), "請先勾選同意，方可繼續。");
                        }
                        break;
                }

            }

        };

        tvCancel.setOnClickListener(caLsn);
        tvConfirm.setOnClickListener(caLsn);

        dialog.show();
    }

    /**
     * Every lookup depends on ids in activity_p_s_reg, which must already be set as the content
     * view.
     */
    private void bindViews() {
        // 取得各個元件物件
        rootLayout = (LinearLayout)findViewById(R.id.layout);

        guardianGroup = (RadioGroup)findViewById(R.id.radioGroup);
        firstRadio = (RadioButton)findViewById(R.id.radio_one);
        secondRadio = (RadioButton)findViewById(R.id.radio_two);
        otherRadio = (RadioButton)findViewById(R.id.radio_other);
        titleView = (AlleTextView)findViewById(R.id.tv_title);

        firstName = (EditText)findViewById(R.id.edit_name1);
        firstRelation = (EditText)findViewById(R.id.edit_relation1);
        firstIdNo = (EditText)findViewById(R.id.edit_idno1);
        firstPhone = (EditText)findViewById(R.id.edit_gsm1);
        firstEmail = (EditText)findViewById(R.id.edit_mail1);

        secondGuardianLayout = (LinearLayout) findViewById(R.id.linear_secendview);
        secondName = (EditText)findViewById(R.id.edit_name2);
        secondRelation = (EditText)findViewById(R.id.edit_relation2);
        secondIdNo = (EditText)findViewById(R.id.edit_idno2);
        secondPhone = (EditText)findViewById(R.id.edit_gsm2);
        secondEmail = (EditText)findViewById(R.id.edit_mail2);

        sendLayout = (LinearLayout)findViewById(R.id.linear_send);
    }

    /**
     * 設定各個元件物件的 Events 或 Listener 等
     */
    private void setListeners()
    {
        // Only the second mode shows the second block. The title switches to the other-relation
        // wording for the third mode. Until the user first changes the selection, what shows comes
        // from the layout XML.
        guardianGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_one:
                        titleView.setText("第一位");
                        secondGuardianLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radio_two:
                        titleView.setText("第一位");
                        secondGuardianLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radio_other:
                        titleView.setText("其他關係者");
                        secondGuardianLayout.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // A tap on the send row runs full validation before anything is sent.
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm(true);
            }
        });
        
    }

    /**
     * Adds the toolbar fragment if the container is empty and replaces it otherwise.
     * commitAllowingStateLoss lets the commit go ahead even after the state has been saved, but it
     * may then be lost on restore.
     */
    private void replaceFragment() {
        // 加入或替換上方的工具列 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("親子帳號綁定", 4));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("親子帳號綁定", 4));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfirm() {
    }


    @Override
    public void onCancel() {
        // Used by the decline path and by the success dialog's confirm button to close the screen.
        finish();
    }

    // 失敗
    @Override
    public void onFailure(org.json.JSONObject error, String apiName) {
        // The error's "message" is used when present. Otherwise the app's unknown-error string is
        // shown.
        try {
            progressDialog.dismiss();
            String errMsg = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon. "E01: Bad token" becomes " Bad token", with
            // its leading space kept. With no colon, indexOf gives -1, so the whole message is
            // kept.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When pSubmit is true, the form is validated and the applicant keys are rebuilt. When it is
     * false, the body is sent as it stands, which is how the decline path sends it.
     */
    protected void submitForm(boolean pSubmit) {
        try {
            if (pSubmit) {
                // 清除之前的 input 輸入項目
                params.remove("fname");
                params.remove("frelation");
                params.remove("fidno");
                params.remove("fgsm");
                params.remove("fmail");
                params.remove("fchk");

                params.remove("mname");
                params.remove("mrelation");
                params.remove("midno");
                params.remove("mgsm");
                params.remove("mmail");
                params.remove("mchk");

                params.remove("sname");
                params.remove("srelation");
                params.remove("sidno");
                params.remove("sgsm");
                params.remove("smail");
                params.remove("schk");

                // When no radio button is checked, none of these branches runs. The request then
                // goes out with no applicant keys and no validation.
                if (firstRadio.isChecked()) {
                    // 單親第一監護人
                    if (!validateGuardian("1")) { return; }

                    params.put("famod", "1");

                    params.put("fname", firstName.getText().toString());
                    params.put("frelation", firstRelation.getText().toString());
                    params.put("fidno", firstIdNo.getText().toString());
                    params.put("fgsm", firstPhone.getText().toString());
                    params.put("fmail", firstEmail.getText().toString());
                    params.put("fchk", "2");
                } else if (secondRadio.isChecked()) {
                    // 雙親第一、二監護人
                    if (!validateGuardian("2")) { return; }

                    params.put("famod", "2");

                    params.put("fname", firstName.getText().toString());
                    params.put("frelation", firstRelation.getText().toString());
                    params.put("fidno", firstIdNo.getText().toString());
                    params.put("fgsm", firstPhone.getText().toString());
                    params.put("fmail", firstEmail.getText().toString());
                    params.put("fchk", "2");

                    params.put("mname", secondName.getText().toString());
                    params.put("mrelation", secondRelation.getText().toString());
                    params.put("midno", secondIdNo.getText().toString());
                    params.put("mgsm", secondPhone.getText().toString());
                    params.put("mmail", secondEmail.getText().toString());
                    params.put("mchk", "2");
                } else if (otherRadio.isChecked()) {
                    // 其他關係者
                    if (!validateGuardian("3")) { return; }

                    params.put("famod", "3");

                    // The third mode reuses the first block's inputs but writes them under the s
                    // prefix instead of f.
                    params.put("sname", firstName.getText().toString());
                    params.put("srelation", firstRelation.getText().toString());
                    params.put("sidno", firstIdNo.getText().toString());
                    params.put("sgsm", firstPhone.getText().toString());
                    params.put("smail", firstEmail.getText().toString());
                    params.put("schk", "2");
                }

                // This timestamp is added only when the user submits, never on the decline path.
                params.put("psidt", DateTools.currentTimestamp(17));
            }

            AppLog.debug(logTag, "param = " + params);
            // This activity is passed in, and onSuccess handles the reply under apiName "setReg".
            new StdBasicApi(this).setReg(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_s_reg);

        initData();
    }

    // 成功
    @Override
    public void onSuccess(org.json.JSONArray para, String apiName, org.json.JSONObject option) {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para + " extra = " + option);

        switch (apiName) {
            case "setReg": {
                // A decline closes the screen before its reply comes, so that reply shows nothing.
                if (isFinishing()) {
                    break;
                }
                // Takes the first array element, or an empty object when there is none. A missing
                // "value" counts as 0, so [{"value":1}] leads to the success dialog, and [] or
                // [{}] leads to the error dialog.
                org.json.JSONObject rowObj = para.optJSONObject(0) == null ? new org.json.JSONObject() : para.optJSONObject(0);
                int value = rowObj.optInt("value", 0);

                if (value > 0) {
                    // Only the confirm button finishes the activity. The builder keeps the default
                    // cancelable setting, so Back just closes the dialog and leaves the form on
                    // screen.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("恭喜您！親子綁定資料已送出，待學校審核完成後即可至繳費系統登入\n(https://epay.tp.edu.tw/)")
                            .setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            })
                            .show();
                } else {
                    // The form and its inputs stay in place, so the user can tap send again.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("送出失敗，請稍後再試")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }

                break;
            }
        }
    }

    @Override
    public void onReset2() {}
}
