/*
 * Runs a parent sign-up flow in two steps, driven by the school JSON passed in the "schObj" extra.
 * Creating the screen sends getBassem3 to look up the current semester, and its reply triggers the
 * bascls class lookup. The user then picks a class and gives either a seat number or a birthday,
 * sends the phone number to insertAppRegister for an SMS code, picks a parent name from the
 * returned list, and submits the code to updateAppRegister. Every server reply comes back through
 * onSuccess or onFailure and is told apart by apiName. The loadingDialog field is replaced on each
 * request and dismissed in those callbacks. On success the step1 layout is swapped for step2, and
 * the login button hands the phone number back to the caller as "account".
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.AutoDismissProgressDialog;
import app.util.DateTools;
import app.util.DensityUtil;
import app.util.TextUtil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 家長註冊
 */
public class AccountParRegisterNewActivity extends NetworkStatusActivity implements ApiCallback {
    //log tag
    private final String TAG = "AccountParRegisterNewActivity";

    //UI
    private ScrollView scrollView;
    /**
     * Class widgets. dateText takes the place of the seat-number row whenever the chosen class id
     * starts with "0".
     */
    private AlleTextView schoolNameText, classTitleText, classText, parentNameTitleText, parentNameText;
    private AlleTextView schoolName2Text, dateText;
    private FlexboxLayout classLayout;
    private EditText seatNoEdit;
    private LinearLayout classBtn, parentNameBtn;
    /**
     * Shown when a seat number is required and gone when a birthday is asked for. Its visibility
     * is always set opposite to dateText's.
     */
    private LinearLayout noLayout;

    //step1
    private ConstraintLayout step1Layout;
    /**
     * The auth code label and input start INVISIBLE and appear only after an SMS request succeeds.
     */
    private ImageView statusImage;
    private AlleTextView phoneText, memoText, authCodeText, sendBtn;
    private EditText nameEdit, phoneEdit, authCodeEdit;
    private LinearLayout leftBtn, rightBtn;

    //step2
    private ConstraintLayout step2Layout;
    /**
     * Summary labels, filled only after verification succeeds and step2Layout is shown.
     */
    private AlleTextView name2Text, phone2Text;
    private LinearLayout loginBtn;

    //dialog
    private AlertDialog listDialog;
    /**
     * Both picker dialogs use this field, and ChoiceViewHolder dismisses whichever dialog was
     * created last.
     */
    private DatePickerDialog datePickerDialog;

    //data
    private JSONObject schoolInfo, selectedClass, selectedParent;
    /**
     * selectedClass and selectedParent point at rows inside classList and parentNames. The
     * "selected" flag written on those rows is what highlights the current choice when a picker is
     * reopened.
     */
    private ArrayList<JSONObject> classList, parentNames;
    /**
     * schoolYear and semester come from the semester reply, and studentId and studentName from the
     * SMS reply. Only studentName is displayed, on step2.
     */
    private String schoolYear, semester, studentId, studentName;
    /**
     * Holds the last picked birthday so the next date picker opens on it.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * The date picker overwrites this with a yyyyMMdd string. It is sent as "birthday" only for
     * class ids starting with "0".
     */
    private String birthday = DateTools.currentTimestamp(8);
    /**
     * Parses birthday back into calendar. The pattern must match the string built in onDateSet, or
     * parse throws and calendar keeps its old date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * A new dialog is created for each request. Callbacks dismiss whichever one is current, so two
     * overlapping requests would leave the first dialog unreachable.
     */
    private AutoDismissProgressDialog loadingDialog;

    /**
     * Set just before a picker opens, so the row click handler knows whether the tapped row
     * becomes the class or the parent.
     */
    private String pickType;  //類型：cls、name

    /**
     * Incremented on every successful insertAppRegister reply. From the third send on, the send
     * button shows a warning first and sends only on confirm.
     */
    private int sendCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: schoolInfo must be parsed before setupStepOne and
        // requestBasicClasses read "name" and "schno", and views must be bound before listeners
        // attach to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_par_register_new);
        SchoolApp.getInstance().registerActivity(this);
        loadSchoolInfo();
        bindViews();              // ① findViewById
        bindListeners();

        setupStepOne();           // ② UI 初始化
        requestBasicClasses();
    }

    /**
     * Parses the "schObj" extra. On a JSONException only the stack trace is printed, and
     * schoolInfo keeps its previous value.
     */
    private void loadSchoolInfo() {
        String strObj = getIntent().getStringExtra("schObj");
        try {
            schoolInfo = new JSONObject(strObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires every click and IME action. Each one that sends a request first returns early if
     * SchoolApp reports a rapid click.
     */
    private void bindListeners() {
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new picker is built on each tap and seeded from calendar, which holds the last
                // chosen date, or the current date before any choice.
                datePickerDialog = new DatePickerDialog(AccountParRegisterNewActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String mYear, mMonth, mDay;
                        mYear = String.valueOf(year);
                        // The picker's month is zero-based. Index 8 becomes "9" and then "09", and
                        // day 3 becomes "03", so birthday is always eight digits.
                        mMonth = String.valueOf(month + 1);
                        mDay = String.valueOf(day);
                        // month < 9 means month + 1 is at most 9, a single digit that needs a
                        // leading zero.
                        if (month < 9) {
                            mMonth = "0" + mMonth;
                        }
                        if (day < 10) {
                            mDay = "0" + mDay;
                        }
                        birthday = mYear + mMonth + mDay;
                        //輸出到螢幕
                        try {
                            // Keeps calendar in step with birthday so reopening the picker shows
                            // the chosen day rather than the first one.
                            calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthday)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                    }
                    //後面這三個是設定初始值
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                datePickerDialog.show();
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick())
                    return;
                DensityUtil.hideKeyboard(AccountParRegisterNewActivity.this, phoneEdit);
                //sms count
                if (sendCount >= 3) {
                    new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    requestSmsCode();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                } else {
                    requestSmsCode();
                }
            }
        });
        //done
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick())
                    return;
                DensityUtil.hideKeyboard(AccountParRegisterNewActivity.this, authCodeEdit);
                submitRegistration();
            }
        });
        //login
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the typed phone number to the caller as "account" with RESULT_OK, then
                // closes.
                Intent data = new Intent();
                data.putExtra("account", phoneEdit.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        //back
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without setting a result.
                finish();
            }
        });
        //class
        classBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick())
                    return;
                // pickType must be set before the dialog opens, because the row click reads it to
                // choose a target.
                pickType = "cls";
                showClassDialog();
            }
        });
        //name
        parentNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick())
                    return;
                pickType = "name";
                showParentDialog();
            }
        });
        // action go on phoneEdit
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO on the phone field sends only while sendBtn is enabled, which it is not
                // during the 60-second countdown. Returning false leaves the IME's default
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO && sendBtn.isEnabled()) {
                    // 模擬點擊 sendBtn
                    sendBtn.performClick();
                }
                return false;
            }
        });
        // action go on authCodeEdit
        authCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // performClick runs rightBtn's own rapid-click guard and the full validation in
                // submitRegistration.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // 模擬點擊 rightBtn
                    rightBtn.performClick();
                }
                return false; // true: consume
            }
        });
    }

    /**
     * Copies "classname" into "name" on each row because ChoiceAdapter displays "name". It then
     * preselects the first class, sets the seat-number or birthday UI, and ends the loading dialog
     * opened in requestBasicClasses. The caller sends only non-empty arrays here.
     */
    private void showClasses(JSONArray result) throws JSONException {
        classList = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject row = result.getJSONObject(i);
            row.put("name", row.opt("classname"));
            classList.add(row);
        }
        // get(0) is reached only after the bascls branch has checked that the result is not empty.
        selectedClass = classList.get(0);
        classText.setText(selectedClass.optString("name"));
        // The same toggle runs in ChoiceViewHolder when a class is picked. A class id starting
        // with "0" asks for a birthday instead of a seat number.
        if (selectedClass.optString("classid").startsWith("0")) {
            //不輸入座號
            classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
            noLayout.setVisibility(View.GONE);
            dateText.setVisibility(View.VISIBLE);

            //init date text
            dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
        } else {
            classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring2)));
            noLayout.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.GONE);
        }
        //cancel loading dialog
        loadingDialog.dismiss();
    }

    /**
     * Must run before any method that touches views. Each field is looked up once here and reused.
     */
    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);

        statusImage = findViewById(R.id.statusPic);

        //step1
        step1Layout = findViewById(R.id.step1Layout);
        phoneText = findViewById(R.id.phoneText);
        memoText = findViewById(R.id.memoText);
        authCodeText = findViewById(R.id.authcodeText);
        sendBtn = findViewById(R.id.sendBtn);

        nameEdit = findViewById(R.id.nameEdit);
        phoneEdit = findViewById(R.id.phoneEdit);
        authCodeEdit = findViewById(R.id.authcodeEdit);

        leftBtn = findViewById(R.id.leftBtn);
        rightBtn = findViewById(R.id.rightBtn);

        //step2
        step2Layout = findViewById(R.id.step2Layout);
        name2Text = findViewById(R.id.name2Text);
        phone2Text = findViewById(R.id.phone2Text);

        loginBtn = findViewById(R.id.loginBtn);

        //other
        schoolNameText = findViewById(R.id.schnameText);
        classTitleText = findViewById(R.id.classTitleText);
        classText = findViewById(R.id.classText);
        parentNameTitleText = findViewById(R.id.parnameTitleText);
        parentNameText = findViewById(R.id.parnameText);

        classLayout = findViewById(R.id.classLayout);
        seatNoEdit = findViewById(R.id.seatnoEdit);

        classBtn = findViewById(R.id.classBtn);
        parentNameBtn = findViewById(R.id.parnameBtn);

        schoolName2Text = findViewById(R.id.schname2Text);

        dateText = findViewById(R.id.dateText);

        noLayout = findViewById(R.id.noLayout);
    }

    /**
     * The parent name and auth code controls are hidden with INVISIBLE, which keeps their space in
     * the layout, until insertAppRegister returns. The phone field is prefilled from the "phone"
     * extra when present, and left empty otherwise.
     */
    private void setupStepOne() {
        schoolNameText.setText(schoolInfo.optString("name"));
        classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
        phoneText.setText(Html.fromHtml(getString(R.string.phonetitlestring)));
        authCodeText.setText(Html.fromHtml(getString(R.string.authcodetitlestring)));
        parentNameTitleText.setText(Html.fromHtml(getString(R.string.parnametitlestring)));

        parentNameTitleText.setVisibility(View.INVISIBLE);
        parentNameBtn.setVisibility(View.INVISIBLE);
        authCodeText.setVisibility(View.INVISIBLE);
        authCodeEdit.setVisibility(View.INVISIBLE);

        //填入手機號碼
        String phone = "";
        if (this.getIntent().hasExtra("phone")) {
            phone = this.getIntent().getStringExtra("phone");
        }
        phoneEdit.setText(phone);
    }

    private void showClassDialog() {
        // classList is null until bascls arrives, so tapping before the reply, or after a failed
        // lookup, only shows this notice.
        if (classList == null || classList.size() < 1) {
            //班級資料異常
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage("班級資料異常")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);

        TextView titleText = contentView.findViewById(R.id.titleText);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        ImageView closeBtn = contentView.findViewById(R.id.closeBtn);

        titleText.setText("選擇班級");

        // The adapter works on the same list object, so the "selected" flags it writes persist
        // across dialog openings.
        ChoiceAdapter adapter = new ChoiceAdapter(this, classList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Reassigned on every opening. Row clicks and closeBtn dismiss through this field.
        listDialog = builder.create();
        // Only the inflated layout's own background is drawn.
        listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listDialog.dismiss();
            }
        });
        listDialog.show();
    }

    /**
     * Works like showClassDialog over parentNames, which is filled only by a successful
     * insertAppRegister reply.
     */
    private void showParentDialog() {
        // Before any SMS reply this list is null, so the user sees this notice instead of a
        // picker.
        if (parentNames == null || parentNames.size() < 1) {
            //家長資料異常
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage("家長資料異常")
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);

        TextView titleText = contentView.findViewById(R.id.titleText);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        ImageView closeBtn = contentView.findViewById(R.id.closeBtn);

        titleText.setText("選擇家長姓名");

        ChoiceAdapter adapter = new ChoiceAdapter(this, parentNames);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        listDialog = builder.create();
        listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listDialog.dismiss();
            }
        });
        listDialog.show();
    }

    /*
     * request APIs
     */

    //Step2. 依學期基本資料，查詢班級資料
    private void requestSemesterInfo(JSONObject row) {
        try {
            row.put("schno", schoolInfo.opt("schno"));  //手動補上schno
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi api = new AppServiceApi(this);
        api.getBascls(SchoolApp.getInstance().getTargetUrlBase(), row);
    }

    //Step1. 依學校代碼、日期，查詢目前學年度之學期
    private void requestBasicClasses() {
        //start loading dialog
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("schno", schoolInfo.opt("schno"));
            // Today's date, so the server picks the semester in effect now.
            data.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi api = new AppServiceApi(this);
        api.getBassem3(SchoolApp.getInstance().getTargetUrlBase(), data);
    }

    /**
     * Checks run in order: a class is chosen, a seat number is given unless the class id starts
     * with "0", a phone number is entered, and the phone matches the pattern. The first failing
     * check shows its notice and stops.
     */
    private void requestSmsCode() {
        if (selectedClass == null) {
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_class)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }
        String classno = selectedClass.optString("classid");

        if (!classno.startsWith("0")) {
            if (seatNoEdit.getText().length() < 1) {
                new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                        .setMessage(R.string.account_register_input_seatno)
                        .setPositiveButton(R.string.confirm,null)
                        .show();
                return;
            }
        }
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }
        // Requires "09" followed by exactly eight digits, ten characters in all. An eleven-digit
        // entry or one starting "08" is rejected.
        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {  //只允許09開頭且共10碼的數字
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }

        //start loading dialog
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            //若只有一位數座號，前面補0
            String numTxt = seatNoEdit.getText().toString();
            if (numTxt.length() < 2) {
                numTxt = "0".concat(numTxt);
            }

            data.put("method", "");
            data.put("schno", schoolInfo.opt("schno"));
            data.put("classno", classno);

            // Exactly one of "birthday" and "seatno" is sent, chosen by the same class-id rule
            // used for the UI.
            if (classno.startsWith("0")) {  //幼兒園，輸入生日
                data.put("birthday", birthday);
            } else {                       //輸入座號
                data.put("seatno", numTxt);
            }
            data.put("phone", phoneEdit.getText().toString());
            // The "deviceid" field carries the session's device id.
            data.put("deviceid", SchoolApp.getInstance().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //request API
        AppServiceApi api = new AppServiceApi(this);
        // The reply arrives in onSuccess as "insertAppRegister".
        api.insertAppRegister(SchoolApp.getInstance().getTargetUrlBase(), data);
    }

    /**
     * Repeats requestSmsCode's checks and adds a parent name and an auth code. selectedParent is
     * set only by an SMS reply, so a successful send must come before submitting.
     */
    private void submitRegistration() {
        if (selectedClass == null) {
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_class)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }
        String classno = selectedClass.optString("classid");

        if (!classno.startsWith("0")) {
            if (seatNoEdit.getText().length() < 1) {
                new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                        .setMessage(R.string.account_register_input_seatno)
                        .setPositiveButton(R.string.confirm,null)
                        .show();
                return;
            }
        }
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }
        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {  //只允許09開頭且共10碼的數字
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }
        if (selectedParent == null) {
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_parname)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }
        if (authCodeEdit.getText().length() < 1) {
            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
            return;
        }

        //start loading dialog
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            //若只有一位數座號，前面補0
            String numTxt = seatNoEdit.getText().toString();
            if (numTxt.length() < 2) {
                numTxt = "0".concat(numTxt);
            }

            data.put("method", "");
            data.put("schno", schoolInfo.opt("schno"));
            data.put("classno", classno);

            if (classno.startsWith("0")) {  //幼兒園，輸入生日
                data.put("birthday", birthday);
            } else {                       //輸入座號
                data.put("seatno", numTxt);
            }
            data.put("phone", phoneEdit.getText().toString());
            data.put("deviceid", SchoolApp.getInstance().getDeviceId());

            data.put("authcode", authCodeEdit.getText().toString());
            // Sends the name shown on the row the user picked, or on the first row if the user
            // never opened the parent picker.
            data.put("parname", selectedParent.opt("name"));  //選的家長姓名
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //request API
        AppServiceApi api = new AppServiceApi(this);
        // The reply arrives in onSuccess as "updateAppRegister".
        api.updateAppRegister(SchoolApp.getInstance().getTargetUrlBase(), data);
    }

    /**
     * A single-choice list used by both pickers. As an inner class it writes the activity's
     * selectedClass or selectedParent and labels directly when a row is tapped.
     */
    public class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<JSONObject> mItems;

        public ChoiceAdapter(Context context, ArrayList<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            mItems = items;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChoiceViewHolder choiceHolder = (ChoiceViewHolder) holder;

            JSONObject row = mItems.get(position);

            // optBoolean yields false when the flag is missing, so rows never tapped draw as
            // unselected.
            boolean selected = row.optBoolean("selected");
            choiceHolder.layout.setSelected(selected);

            String name = row.optString("name");
            choiceHolder.nameText.setText(name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.dialog_sms_par_reg_item, parent, false);
            return new ChoiceViewHolder(view);
        }

        class ChoiceViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;

            ChoiceViewHolder(View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                nameText = view.findViewById(R.id.nameText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative position means the holder is no longer bound to an item, so
                        // the tap is ignored.
                        if (getAdapterPosition() < 0)
                            return;

                        try {
                            // Clears every flag before setting the tapped row's, so at most one
                            // row is marked. notifyDataSetChanged then redraws all rows.
                            for (int i = 0; i < mItems.size(); i++) {
                                mItems.get(i).put("selected", false);
                            }
                            JSONObject row = mItems.get(getAdapterPosition());
                            row.put("selected", true);
                            notifyDataSetChanged();

                            // pickType "cls" updates the class; any other value is treated as a
                            // parent name pick.
                            if (pickType.equals("cls")) {
                                selectedClass = row;
                                classText.setText(selectedClass.optString("name"));

                                // Same seat-number or birthday toggle as in showClasses, applied
                                // to the newly picked class.
                                if (selectedClass.optString("classid").startsWith("0")) {
                                    //不輸入座號
                                    classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
                                    noLayout.setVisibility(View.GONE);
                                    dateText.setVisibility(View.VISIBLE);

                                    //init date text
                                    dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                                } else {
                                    classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring2)));
                                    noLayout.setVisibility(View.VISIBLE);
                                    dateText.setVisibility(View.GONE);
                                }
                            } else {
                                selectedParent = row;

                                parentNameText.setText(selectedParent.optString("name"));
                            }

                            // Closes the picker after any choice, so the user sees the updated
                            // label.
                            listDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /*
     * APIs Callback
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject resultObj) throws JSONException {
        // Dispatches on apiName. A JSONException thrown while reading a reply propagates to the
        // caller.
        AppLog.log(TAG, "ApiName = " + apiName + " para = " + result);
        switch (apiName) {
            case "getBassem3":  //取得目前學期的基本資料
                //--------------- real_bassem 優先 ---------------
                JSONObject bassemObj = null;
                // A "real_bassem" object takes priority. Otherwise the last element of the array
                // is used, so three rows give index 2.
                if (resultObj.has("real_bassem")) {
                    bassemObj = resultObj.getJSONObject("real_bassem");
                } else if (result.length() > 0) { // 後備：取最後一個 bassem
                    bassemObj = result.getJSONObject(result.length() - 1);
                }

                // With no semester row the chain stops here, and the loading dialog must be
                // dismissed by hand because showClasses never runs.
                if (bassemObj == null) {  //無法取得基本資料
                    new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm,null)
                            .show();
                    loadingDialog.dismiss();
                } else {
                    schoolYear = bassemObj.optString("seyear");
                    semester = bassemObj.optString("sesem");
                    // Continues the chain to the class lookup. The loading dialog is left open on
                    // purpose.
                    requestSemesterInfo(bassemObj);
                }
                break;
            case "bascls":   //取得學期的班級資料
                // An empty class list ends the chain and leaves classList null, so the class
                // picker will only show its notice.
                if (result.length() < 1) {  //無法取得班級資料
                    new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm,null)
                            .show();
                    loadingDialog.dismiss();
                } else {
                    showClasses(result);
                }
                break;

            case "insertAppRegister":  //SMS OK
                // Counted before the "login" check, so a reply saying the user is already
                // registered also counts toward the warning threshold.
                sendCount++;

                loadingDialog.dismiss();

                boolean login = false;
                // A "login" flag of true returns before the countdown and field reveal. sendBtn
                // stays enabled and the auth code inputs stay hidden.
                if (resultObj.has("login")) {
                    login = resultObj.getBoolean("login");
                }
                if (login) {
                    new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm,null)
                            .show();
                    return;
                }
                //sms倒數計時
                new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // 這裡的1000指的是 1000 毫秒
                        sendBtn.setText(getString(R.string.account_register_send_again) + (millisUntilFinished / 1000) + "秒)");
                    }
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();

                // Disabled immediately after the timer starts, so the IME GO action on the phone
                // field cannot resend either.
                sendBtn.setEnabled(false);

                //home parent name
                parentNameTitleText.setVisibility(View.VISIBLE);
                parentNameBtn.setVisibility(View.VISIBLE);

                //auth code
                authCodeText.setVisibility(View.VISIBLE);
                authCodeEdit.setVisibility(View.VISIBLE);

                // Falls back to an empty name when "stdname" is absent. This value is shown on
                // step2.
                this.studentName = resultObj.has("stdname")?resultObj.getString("stdname"):"";

                //list namelist to arrayList
                JSONArray nameList = resultObj.optJSONArray("namelist");
                parentNames = new ArrayList<>();

                for (int i = 0; i < nameList.length(); i++) {
                    String name =  nameList.getString(i);
                    JSONObject parVal = new JSONObject();
                    parVal.put("name",name);
                    parentNames.add(parVal);
                }

                //selected first one parent name
                selectedParent = parentNames.get(0);
                parentNameText.setText(selectedParent.optString("name"));

                this.studentId = resultObj.optString("stdid");

                // Scrolls by the screen height so the newly shown auth code field comes into view.
                scrollView.smoothScrollTo(0, SchoolApp.getInstance().getScreenHeight());
                break;
            // Starts the same countdown and shows the auth code inputs, but builds no parent name
            // list and does not count toward sendCount.
            case "insert_app_sub_tea_register":
                loadingDialog.dismiss();

                //sms倒數計時
                new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // 這裡的1000指的是 1000 毫秒
                        sendBtn.setText(getString(R.string.account_register_send_again) + (millisUntilFinished / 1000) + "秒)");
                    }
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();
                sendBtn.setEnabled(false);
                //auth code
                authCodeText.setVisibility(View.VISIBLE);
                authCodeEdit.setVisibility(View.VISIBLE);

                break;
            // Goes straight to step2, using the name typed in nameEdit rather than a
            // server-supplied student name.
            case "update_app_sub_tea_register":
                //done
                loadingDialog.dismiss();

                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);

                statusImage.setImageResource(R.drawable.icon_step2);

                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);

                name2Text.setText(nameEdit.getText().toString());
                phone2Text.setText(phoneEdit.getText().toString());

                break;
            case "updateAppRegister":  //驗證
                // A "value" below 1 in the first row means the code was rejected. The flow stays
                // on step1 so the user can retype it.
                if (result.getJSONObject(0).getInt("value") < 1) {
                    //驗證碼錯誤
                    new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm,null)
                            .show();
                    loadingDialog.dismiss();
                    return;
                }

                //done
                loadingDialog.dismiss();
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);

                statusImage.setImageResource(R.drawable.icon_step2);

                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);

                // step2 shows the student name from the SMS reply, with the typed phone and the
                // school name.
                name2Text.setText(studentName);
                phone2Text.setText(phoneEdit.getText().toString());
                schoolName2Text.setText(schoolInfo.optString("name"));
                break;
        }
    }

    @Override
    public void onFailure(JSONObject resultObj, String apiName) {
        // Clears the loading dialog for any failed request and shows the server's message, or a
        // generic error when none is given.
        AppLog.log(TAG, "ApiName = " + apiName + " para = " + resultObj);
        try {
            loadingDialog.dismiss();
            String errTxt;
            if (resultObj.has("message"))
                errTxt = resultObj.getString("message");
            else
                errTxt = getString(R.string.unkoown_error);

            // Drops everything up to the first colon, so "code:text" becomes "text". With no
            // colon, indexOf returns -1 and substring(0) keeps the whole message.
            int colonIndex = errTxt.indexOf(":");
            errTxt = errTxt.substring(colonIndex+1);

            new AlertDialog.Builder(AccountParRegisterNewActivity.this).setTitle(R.string.error)
                    .setMessage(errTxt)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result with request code 100 passes the phone number on as "account" and closes,
        // just as loginBtn does.
        if(resultCode == RESULT_OK && requestCode == 100){
            Intent returnData = new Intent();
            returnData.putExtra("account",phoneEdit.getText().toString());
            setResult(RESULT_OK,returnData);
            finish();
        }
    }
}
