/*
 * Collects a parent's name, national ID, birthday and relation, and sends them as a "newVerify"
 * request to link the parent to a student. onCreate sets the layout and then runs initialize. That
 * method reads the school, term, mobile and student extras from the launching intent, binds the
 * views, adds the toolbar and wires the listeners, in that order because the listeners use the
 * bound views. The send button checks blank fields first and the ID checksum second, and only then
 * builds the request. The reply arrives in onSuccess or onFailure and is shown in a dialog. A
 * confirmed success or a cancel finishes the screen with RESULT_OK, and only the success case adds
 * a "success" flag.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.StdBasicApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class PSReg2Activity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private LinearLayout sendLayout;

    private AlleTextView birthText, sendText;

    private RadioGroup genderGroup;

    private EditText idnoEdit, nameEdit;

    /**
     * Holds the date as yyyyMMdd once the user picks one; it stays null until then, which the send
     * check treats as blank.
     */
    private String birthday;

    private SchoolApp session;

    private AccountData userInfo;

    /**
     * Keeps the class name after the last dot, e.g. "...stdbasicmgt.PSReg2Activity" becomes
     * "PSReg2Activity", for log output.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private ProgressDialog progressDialog;

    /**
     * Filled from the intent extras and passed unchanged into every request; a missing extra
     * becomes "".
     */
    private String  schno, seyear, sesem, mobile, stdid;

    /**
     * The pattern needs one letter, then 1 or 2, then eight more digits, ten characters in total.
     * Example "A123456789": A maps to 10, giving "10123456789", and the weighted sum is
     * 1+0·9+1·8+2·7+3·6+4·5+5·4+6·3+7·2+8·1+9 = 130. That is a multiple of 10, so the ID is
     * accepted.
     */
    private boolean isIdnoValid(String idno) {
        if (!idno.matches("^[A-Za-z][12]\\d{8}$")) {
            return false;  // 身分證號碼格式不正确
        }

        // Same index order as alphabetTable; each entry has two digits, so the converted ID always
        // has 11 digits.
        int[] portCode = { 10, 11, 12, 13, 14, 15, 16, 17, 34, 18, 19, 20,
                21, 22, 35, 23, 24, 25, 26, 27, 28, 29, 32, 30,
                31, 33 };  // 代表字母的轉换號碼

        char[] alphabetTable = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
                'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
                'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

        String convertedPID = "";

        // The pattern already ensures a letter, matched without regard to case, so exactly one
        // entry matches and replaces it with its two-digit code.
        for (int i = 0; i < 26; i++) {
            if (alphabetTable[i] == idno.substring(0, 1).toUpperCase().toCharArray()[0]) {
                convertedPID = String.format("%s%s", portCode[i], idno.substring(1));
            }
        }

        try {
            // Weights run 1, 9, 8 … 2, 1, 1 over the 11 digits; the last digit is added unweighted
            // as the check digit.
            int sum =                Integer.parseInt(convertedPID.substring(0, 1));

            sum += Integer.parseInt(convertedPID.substring(1, 2)) * 9;
            sum += Integer.parseInt(convertedPID.substring(2, 3)) * 8;
            sum += Integer.parseInt(convertedPID.substring(3, 4)) * 7;
            sum += Integer.parseInt(convertedPID.substring(4, 5)) * 6;
            sum += Integer.parseInt(convertedPID.substring(5, 6)) * 5;
            sum += Integer.parseInt(convertedPID.substring(6, 7)) * 4;
            sum += Integer.parseInt(convertedPID.substring(7, 8)) * 3;
            sum += Integer.parseInt(convertedPID.substring(8, 9)) * 2;
            sum += Integer.parseInt(convertedPID.substring(9, 10));
            sum += Integer.parseInt(convertedPID.substring(10, 11));

            return (sum % 10 == 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        schno = intent.hasExtra("schno")? intent.getStringExtra("schno") : "";
        seyear = intent.hasExtra("seyear")? intent.getStringExtra("seyear") : "";
        sesem = intent.hasExtra("sesem")? intent.getStringExtra("sesem") : "";
        mobile = intent.hasExtra("mobile")? intent.getStringExtra("mobile") : "";
        stdid = intent.hasExtra("stdid")? intent.getStringExtra("stdid") : "";

        // The dialog does not block, so initialize keeps running behind it; only the confirm
        // button leaves the screen, through onCancel.
        if(StringUtil.isBlank(schno) || StringUtil.isBlank(seyear)
                || StringUtil.isBlank(sesem) || StringUtil.isBlank(mobile)
                || StringUtil.isBlank(stdid)){

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("資料有缺漏，無法申請")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    private void initialize() {
        session = SchoolApp.getInstance();

        userInfo = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);

        // Runs before the views are bound; the error dialog needs only the activity.
        readIntentExtras();

        bindViews();
        showBindingFragment();
        setListeners();

        // The button text depends only on whether a stored account exists; the send action is the
        // same in both cases.
        if(userInfo == null){
            sendText.setText("確認送出");
        }else{
            sendText.setText("確認審核");
        }
    }

    private void bindViews() {
        idnoEdit = findViewById(R.id.edit_idno);
        nameEdit = findViewById(R.id.edit_name);
        birthText  = findViewById(R.id.tv_birth);
        sendText    = findViewById(R.id.tv_send);
        genderGroup = findViewById(R.id.radioGroup);
        sendLayout = findViewById(R.id.linear_send);
    }

    private void setListeners() {
        birthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects the timestamp to start with yyyyMMdd. The month is lowered by one
                // because DatePickerDialog counts months from 0.
                String cDate = DateTools.currentTimestamp(8);

                int year = Integer.parseInt(cDate.substring(0,4));
                int month = Integer.parseInt(cDate.substring(4,6)) - 1;
                int day = Integer.parseInt(cDate.substring(6,8));


                new DatePickerDialog(PSReg2Activity.this,
                        AlertDialog.THEME_HOLO_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int myear, int monthOfYear, int dayOfMonth) {
                                String year = String.valueOf(myear);
                                String month1 = String.valueOf(monthOfYear + 1);
                                String day = String.valueOf(dayOfMonth);

                                // monthOfYear is zero-based, so a value below 9 means a month
                                // below 10 that needs a leading zero. For example, 2010,
                                // monthOfYear 2, day 5 becomes "20100305".
                                if (monthOfYear < 9) month1 = "0" + month1;
                                if (dayOfMonth < 10) day = "0" + day;

                                birthday = String.format("%s%s%s", year, month1, day);

                                    birthText.setText(DateTools.formatPattern(birthday, true, "yyyy-MM-dd"));

                            }
                        }, year, month, day).show();
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                AppLog.log(tag, "checkedId = "+checkedId);
            }
        });

        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name   = nameEdit.getText().toString();
                String idno   = idnoEdit.getText().toString();
                String relation = "";

                // The four radio buttons map to relation codes "1" to "4"; with none checked
                // relation stays "" and the blank check below stops the send.
                switch (genderGroup.getCheckedRadioButtonId()){
                    case R.id.radio_1:
                        relation = "1";
                        break;
                    case R.id.radio_2:
                        relation = "2";
                        break;
                    case R.id.radio_3:
                        relation = "3";
                        break;
                    case R.id.radio_4:
                        relation = "4";
                        break;
                }

                if(StringUtil.isBlank(name) || StringUtil.isBlank(idno)
                        || StringUtil.isBlank(birthday) || StringUtil.isBlank(relation)){

                    new AlertDialog.Builder(PSReg2Activity.this)
                            .setTitle(R.string.error)
                            .setMessage("有未填欄位，無法申請。")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    return;
                }

                // The checksum runs only after every field is filled, so the user sees the
                // missing-field message first.
                if(!isIdnoValid(idno)) {
                    new AlertDialog.Builder(PSReg2Activity.this)
                            .setTitle(R.string.error)
                            .setMessage("身分證不符合格式。")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }else{

                     submitVerify(name, idno, birthday, relation);
                }
            }
        });
    }


    private void showBindingFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Adds the toolbar when the container is empty and replaces it otherwise, so the container
        // never holds two. commitAllowingStateLoss does not throw if the state has already been
        // saved.
        if(fm.findFragmentById(R.id.modeltopLayout)==null){
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("親師生平台綁定", 4));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("親師生平台綁定", 4));
            transaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onCancel() {
        // Reports RESULT_OK with no extras, so the caller can tell this apart from a success only
        // by the missing "success" flag.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject errors, String apiName) {
        try {
            String msg = errors.has("message") ? errors.getString("message") : getString(R.string.unkoown_error);

            // Drops everything up to the first colon, e.g. "E1:Bad data" becomes "Bad data".
            // Without a colon, indexOf returns -1, so the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);


            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because bindViews looks up its views.
        setContentView(R.layout.activity_p_s_reg2);
        SchoolApp.getInstance().registerActivity(this);

        initialize();
    }

    protected void submitVerify(String name, String idno, String birth, String relation) {
        try {
            JSONObject reqData = new JSONObject();
            // The "method" value is the same name that onSuccess switches on.
            reqData.put("method", "newVerify");
            reqData.put("schno", schno);
            reqData.put("seyear", seyear);
            reqData.put("sesem", sesem);
            reqData.put("mobile", mobile);
            reqData.put("stdid", stdid);
            reqData.put("name", name);
            reqData.put("idno", idno);
            reqData.put("birthday", birth);
            // The relation code is sent under the key "parlibno".
            reqData.put("parlibno", relation);


            // Passes this activity to the API, which implements ApiCallback, so the reply comes
            // back through onSuccess or onFailure.
            new StdBasicApi(this).createVerify(session.getTargetUrlBase(), reqData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray dataArray, String apiName, JSONObject extraData) {
        AppLog.log(tag,  "ApiName = "+apiName+" para = "+dataArray+" extra = "+extraData);

        switch (apiName){
            case "newVerify":
                // A non-empty "msg" in extraData is treated as a rejection and shown as the
                // failure text; an empty one means the request went through.
                String msg = extraData.optString("msg");

                if (!msg.equals("")) {
                    new AlertDialog.Builder(this)
                            .setTitle("送出失敗")
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }else{
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("送出成功\n請注意：\n1.送出成功不代表親師生帳號建立成功，須經由導師審核通過才會建立親師生帳號。\n2.因登入資訊已改變，若已登入，系統將自動登出，煩請重新登入取得完整服務，謝謝。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    // The caller can read this flag to tell a completed request
                                    // from a plain cancel. The dialog's cancel button only closes
                                    // the dialog and keeps the form open.
                                    intent.putExtra("success", true);

                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }

                break;
        }
    }
}
