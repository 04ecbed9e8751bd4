/*
 * A parent-registration screen that finds a student and then links a phone number to that student
 * with an SMS code. The user picks a school, identifies the student by class plus seat number or
 * by birthday, requests a verification code, and submits it. Each request goes out through
 * AppServiceApi or AppServerApi with this activity as the callback. onSuccess and onFailure branch
 * on the API name and start the next request, in the chain region list, school list, semester
 * data, class list. The fields schoolNo, classList, birthday, parentNames, step and loadingDialog
 * are shared between the request methods and those callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import app.util.DateTools;
import app.util.TextUtil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.callback.ApiCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import app.api.AppServiceApi;
import app.api.AppServerApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;

import app.base.NetworkStatusActivity;

/**
 * Serves as both the ActionListener, whose onCancel is used by the return button and the back key,
 * and the ApiCallback that gets every response requested here by API name.
 */
public class AccountParentRegisterActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    private SchoolApp session;
    /**
     * Keeps only the text after the last dot of the class name, so
     * "a.b.AccountParentRegisterActivity" becomes "AccountParentRegisterActivity"; it is used only
     * as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Each request method replaces this with a new dialog before it sends, and the callbacks
     * dismiss whichever dialog is current.
     */
    private AutoDismissProgressDialog loadingDialog;
    /**
     * Holds the last birthday chosen so the date picker reopens on it; until a date is picked it
     * is the current date.
     */
    private final Calendar calendar = Calendar.getInstance();
    private String schoolNo, schoolName, seYear, seSem;
    /**
     * Kept in the same order as the class spinner entries, so the spinner's selected position
     * indexes the matching class object here.
     */
    private ArrayList<JSONObject> classList = new ArrayList<>();
    private String studentName, studentId;
    /**
     * Sent as parname when the code is submitted; it changes only when the parent-name spinner
     * reports a selection.
     */
    private String parentName = "";
    private JSONArray parentNames;
    /**
     * Parallel arrays: cityIds[i] belongs to cityNames[i] and schoolNos[i] to schoolNames[i], so
     * an index chosen in a dialog's name list finds the matching id.
     */
    private String[] cityIds, cityNames, schoolNames, schoolNos;
    private DatePickerDialog datePickerDialog;
    /**
     * Starts at 1 and is set to 3 once the code is accepted; the branches for 2 are empty.
     */
    private int step = 1;
    /**
     * Sent as the birthday parameter for classes whose id starts with "0"; the date picker
     * replaces it with an eight-digit year-month-day string.
     */
    private String birthday = DateTools.currentTimestamp(8);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Counts verification-code responses; from the third on, tapping send first shows a warning
     * dialog.
     */
    private int sendCount = 0;
    private AlleTextView step1Label, step3Label, nextButton, returnButton, schoolNameText, sendButton, classLabel;
    private AlleTextView birthdayText, tipText, studentNameText, schoolNameText3, accountText3;
    private EditText phoneInput;
    EditText verifyCodeInput;
    private TableLayout step1Layout;
    private Spinner parentNameSpinner, classSpinner, seatSpinner;
    private LinearLayout step3Layout, seatLayout;
    private TableRow codeRow, parentNameRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_register);

        session = SchoolApp.getInstance();

        // Views must be bound before initSchool and bindListeners, because both use these fields
        // at once.
        bindViews();

        initSchool();
        bindListeners();

    }

    /**
     * For the two listed package names the user has to pick a region and then a school, and the
     * first request fetches the region list. For any other package the school comes from the
     * "schno" and "schname" intent extras, and the semester data is requested at once.
     */
    private void initSchool() {
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp") ||
                getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
            requestCountryList();
            // 彰化、雲林，請選擇縣市
            schoolNameText.setText("請選擇學校");
            // The border background goes with the click listener that bindListeners attaches to
            // this view for the same two packages.
            schoolNameText.setBackgroundResource(R.drawable.pub_input_border_grey);
        } else {
            schoolNo = getIntent().getStringExtra("schno");
            schoolName = getIntent().getStringExtra("schname");
            schoolNameText.setText(schoolName);
            requestSchoolInfo();
        }
        // The seat list needs no server data, so it is filled here whatever school flow is used.
        fillSeatSpinner();
        highlightStep(step);
    }

    private void bindListeners() {

        // Switches the form between seat mode and birthday mode. A class whose classid starts with
        // "0" uses a birthday instead of a seat number, the same test requestVerifyCode and
        // submitRegister apply when they choose which parameter to send.
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (classList.get(position).optString("classid").startsWith("0")) {
                    // 無年班
                    classLabel.setText("年班生日");
                    seatLayout.setVisibility(View.GONE);
                    birthdayText.setVisibility(View.VISIBLE);
                    // Shows the birthday already stored, so the first date shown is today until
                    // the user picks another.
                    birthdayText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                } else {
                    classLabel.setText("年班座號");
                    seatLayout.setVisibility(View.VISIBLE);
                    birthdayText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date held in calendar, which is the last birthday
                // picked.
                datePickerDialog = new DatePickerDialog(AccountParentRegisterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months count from zero, so one is added and months below 9
                        // get a leading zero. Example: 5 March 2012 arrives as month 2, day 5,
                        // becomes "03" and "05", and birthday is "20120305".
                        String yearS = String.valueOf(year),
                                monthS = String.valueOf(month + 1),
                                dayS = String.valueOf(day);

                        if (month < 9) {
                            monthS = "0" + monthS;
                        }
                        if (day < 10) {
                            dayS = "0" + dayS;
                        }

                        birthday = yearS + monthS + dayS;

                        try {
                            // Parsing the new string back into calendar makes the next picker
                            // start on this date; if parsing fails, calendar keeps its old date.
                            calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthday)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        birthdayText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that SchoolApp reports as too quick after the last one, so a double
                // tap does not send two SMS requests.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                // Once three code responses have arrived the dialog warns about the SMS limit and
                // about blocked messages, but confirming still sends another request.
                if (sendCount >= 3) {
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n" +
                                    "您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestVerifyCode();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                } else {
                    requestVerifyCode();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // What "next" does depends on step; see goToNextStep.
                goToNextStep();
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // The adapter for this spinner is built from parentNames in the same order, so index i
        // here is the same entry in parentNames.
        parentNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    parentName = parentNames.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Only these two packages let the user choose a school, matching the branch in initSchool.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp") ||
                getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
            schoolNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lists the region names loaded from the region-list response; the chosen
                    // index finds the id in cityIds, and requestCities then fetches that region's
                    // schools.
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setCancelable(false)
                            .setTitle("請選擇鄉鎮區")
                            .setSingleChoiceItems(cityNames, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                    String cityId = cityIds[which];
                                    requestCities(cityId);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });
        }
    }

    /**
     * Gathers the view fields used by all the other methods; it must run before anything else
     * touches them.
     */
    private void bindViews() {
        step1Label = findViewById(R.id.step1Text);
        step3Label = findViewById(R.id.step3Text);

        nextButton = findViewById(R.id.nextBtn);
        returnButton = findViewById(R.id.returnBtn);

        step1Layout = findViewById(R.id.step1Layout);
        schoolNameText = findViewById(R.id.schnameText);
        sendButton = findViewById(R.id.sendBtn);
        verifyCodeInput = findViewById(R.id.codeText);
        classSpinner = findViewById(R.id.clsSpinner);
        seatSpinner = findViewById(R.id.noSpinner);
        phoneInput = findViewById(R.id.phoneText);
        tipText = findViewById(R.id.tipText);
        codeRow = findViewById(R.id.codeLayout);
        parentNameRow = findViewById(R.id.parnameLayout);
        parentNameSpinner = findViewById(R.id.parnameSpinner);
        classLabel = findViewById(R.id.step2Text4);
        seatLayout = findViewById(R.id.noLayout);
        birthdayText = findViewById(R.id.dateText);

        step3Layout = findViewById(R.id.step3Layout);

        studentNameText = findViewById(R.id.stdnameText3);
        schoolNameText3 = findViewById(R.id.schnameText3);
        accountText3 = findViewById(R.id.accountText3);
    }

    /**
     * Step 1 submits the verification code. Step 2 does nothing. Any other step, in practice 3
     * after a successful submit, returns the phone number as "account" with RESULT_OK and closes
     * the screen.
     */
    private void goToNextStep() {
        switch (step) {
            case 1:
                submitRegister();
                break;
            case 2:

                break;
            default:
                // 最後一步，確定登入
                Intent intent = new Intent();
                intent.putExtra("account", phoneInput.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Builds the names and classList in the same order, so the spinner position later finds the
     * right class object. getString throws if a class has no "classname", and the exception goes
     * up through onSuccess.
     */
    private void fillClassSpinner(JSONArray data) throws JSONException {
        classList = new ArrayList<>();
        String[] classNames = new String[data.length()];

        JSONObject cls;
        for (int i = 0; i < data.length(); i++) {
            cls = data.getJSONObject(i);
            classNames[i] = cls.getString("classname");
            classList.add(cls);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, classNames);
        classSpinner.setAdapter(adapter);

        // Closes the loading dialog opened by requestSemesterInfo once the class list is shown.
        loadingDialog.dismiss();
    }

    /**
     * Seat numbers 1 to 100: position p shows p + 1, which is why the requests send
     * getSelectedItemPosition() + 1 as seatno.
     */
    private void fillSeatSpinner() {
        String[] seatNames = new String[100];
        for (int i = 1; i < 101; i++) {
            seatNames[i - 1] = String.valueOf(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, seatNames);
        seatSpinner.setAdapter(adapter);
    }

    /**
     * Both labels are reset to black first so only the current step stays coloured; step 2 has no
     * label, so passing 2 leaves both black.
     */
    private void highlightStep(int step) {
        step1Label.setTextColor(Color.BLACK);
        step3Label.setTextColor(Color.BLACK);

        switch (step) {
            case 1:
                step1Label.setTextColor(Color.parseColor("#FF865C"));
                break;
            case 3:
                step3Label.setTextColor(Color.parseColor("#FF865C"));
                break;
        }
    }

    /**
     * Step 1 is shown once the SMS request succeeds: it starts the resend countdown and reveals
     * the code row. Step 3 hides the form and shows the finished panel.
     */
    private void showStep() {
        switch (step) {
            case 2:

                break;
            case 3:
                // 完成
                highlightStep(step);
                step1Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);

                schoolNameText3.setText(schoolName);
                // Shows the phone number as the new account name, the same text goToNextStep
                // returns as "account".
                accountText3.setText(phoneInput.getText().toString().replace("\\D", ""));
                studentNameText.setText(studentName);

                // From here the next button runs the default branch of goToNextStep, which returns
                // the account and closes the screen.
                nextButton.setText("立即登入");
                // Hidden so the user cannot open the leave dialog from the finished panel.
                returnButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // 簡訊已送出，輸入驗證碼
                CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 倒數時呼叫
                        String text = getString(R.string.account_register_send_again) + millisUntilFinished / 1000 + "秒)";
                        sendButton.setText(text);
                    }

                    @Override
                    public void onFinish() {
                        // 倒數完成呼叫
                        sendButton.setText(R.string.account_register_send_sms_verify_code);
                        // The send button becomes usable again only when the countdown ends.
                        sendButton.setEnabled(true);
                        sendButton.setBackgroundResource(R.drawable.pub_btn_gradient_orange_press2);
                    }
                };
                countDownTimer.start();

                // Disabled right after the timer starts, so no second SMS can be asked for within
                // the 60 seconds.
                sendButton.setEnabled(false);
                sendButton.setBackgroundResource(R.drawable.pub_btn_green2);

                // The next button, and with it code submission, is enabled only after a code has
                // been requested.
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.pub_btn_green_press5);

                tipText.setText("*若未收到簡訊，可於60秒後重新發送");
                tipText.setTextColor(Color.RED);
                codeRow.setVisibility(View.VISIBLE);
                verifyCodeInput.requestFocus();

                // The parent-name row appears only when the server returned a non-empty name list;
                // otherwise parentName keeps its earlier value.
                if (parentNames == null || parentNames.length() <= 0) {
                    parentNameRow.setVisibility(View.GONE);
                } else {
                    parentNameRow.setVisibility(View.VISIBLE);
                    String[] parNames = new String[parentNames.length()];
                    for (int i = 0; i < parentNames.length(); i++) {
                        try {
                            parNames[i] = parentNames.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, parNames);
                    parentNameSpinner.setAdapter(adapter);
                }
                break;
            default:
                break;
        }
    }

    // 以學年學期資料取得班級列表
    private void requestSemesterInfo(JSONObject bassem) {
        // Adds schno into the semester object taken from the semester response and sends it to
        // getBascls. The class list that comes back fills the class spinner.
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        try {
            bassem.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).getBascls(session.getTargetUrlBase(), bassem);
    }

    // 取得學校資訊，主要用以取得學年學期
    private void requestSchoolInfo() {
        // Sends the school number and today's date to getBassem3; the onSuccess branch for that
        // API picks the semester and calls requestSemesterInfo.
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("schno", schoolNo);
            data.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).getBassem3(session.getTargetUrlBase(), data);
    }

    /**
     * Sends the chosen region id as city_id, along with the app_type string resource, to
     * getSchoolList on the fixed base URL rather than the school's target URL. The response opens
     * the school-choice dialog in onSuccess.
     */
    private void requestCities(String countryId) {
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("city_id", countryId);
            param.put("app_type", getString(R.string.app_type));
            new AppServiceApi(this).getSchoolList(session.getFixedTargetUrlBase(), param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that a phone number was entered and then that it matches ^09[0-9]{8}$. That means ten
     * digits starting with 09, so "0912345678" passes and "912345678" fails.
     */
    private void requestVerifyCode() {
        if (phoneInput.getText().length() < 1) {
            new AlertDialog.Builder(AccountParentRegisterActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneInput)) {
            new AlertDialog.Builder(AccountParentRegisterActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject params = new JSONObject(),
                cls;
        try {
            // The class spinner position finds the class object in classList, in the order
            // fillClassSpinner added it.
            cls = classList.get(classSpinner.getSelectedItemPosition());
            AppLog.log(tag, "cls = " + cls);
            params.put("method", "");
            params.put("schno", schoolNo);

            String classId = cls.optString("classid");

            // A classid starting with "0" sends the birthday; any other class sends the seat. For
            // example, seat spinner position 4 is sent as "5".
            if (classId.startsWith("0")) {
                params.put("birthday", birthday);
            } else {
                params.put("seatno", String.valueOf(seatSpinner.getSelectedItemPosition() + 1));
            }
            params.put("classno", classId);
            params.put("phone", phoneInput.getText().toString());
            params.put("deviceid", session.getDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The response arrives in onSuccess as insertAppRegister, which counts the send and moves
        // the form to code entry.
        new AppServiceApi(this).insertAppRegister(session.getTargetUrlBase(), params);
    }

    /**
     * Runs the same phone checks as requestVerifyCode and also requires a verification code. It
     * then sends the same student fields plus authcode and parname to updateAppRegister.
     */
    private void submitRegister() {
        if (phoneInput.getText().length() < 1) {
            new AlertDialog.Builder(AccountParentRegisterActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneInput)) {
            new AlertDialog.Builder(AccountParentRegisterActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        if (verifyCodeInput.getText().length() < 1) {
            new AlertDialog.Builder(AccountParentRegisterActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject params = new JSONObject(),
                cls;
        try {
            cls = classList.get(classSpinner.getSelectedItemPosition());
            AppLog.log(tag, "cls = " + cls);
            params.put("method", "");
            params.put("schno", schoolNo);
            // Unlike requestVerifyCode this uses getString, so a class with no "classid" throws
            // and goes to the catch below.
            String classId = cls.getString("classid");
            if (classId.startsWith("0")) {
                params.put("birthday", birthday);
            } else {
                params.put("seatno", String.valueOf(seatSpinner.getSelectedItemPosition() + 1));
            }
            params.put("classno", classId);
            params.put("phone", phoneInput.getText().toString());
            params.put("deviceid", session.getDeviceId());
            params.put("authcode", verifyCodeInput.getText().toString());
            params.put("parname", parentName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).updateAppRegister(session.getTargetUrlBase(), params);
    }

    /**
     * Asks for the region list under a fixed country_id; the reply is handled in onSuccess as
     * "getAddrGencity" and fills cityIds and cityNames.
     */
    protected void requestCountryList() {
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("country_id", "10009");

            new AppServerApi(this).fetchAddrGencity(session.getFixedTargetUrlBase(), param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the return button and the back key. Choosing leave finishes without setting a
     * result; cancel keeps the screen.
     */
    @Override
    public void onCancel() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(R.string.account_register_not_finished_want_leave)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject data, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + data);
        try {
            // A response that arrives while the activity is finishing shows nothing.
            if (isFinishing()) return;
            loadingDialog.dismiss();

            // Failures of the two class and semester APIs show a fixed "cannot get class" notice.
            // Any other API shows the server's message, or the unknown-error string when there is
            // none.
            switch (apiName) {
                case "getBascls":
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;
                case "getBassem3":
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;

                default:
                    String msg = (data.has("message")) ? data.getString("message") : getString(R.string.unkoown_error);
                    // Keeps only the text after the first colon; for example "E01:bad code" shows
                    // "bad code". With no colon indexOf gives -1, so the whole message is kept.
                    msg = msg.substring(msg.indexOf(":") + 1);
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result for request code 100 returns the phone number as "account", just as
        // the final step does.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    Intent intent = new Intent();
                    intent.putExtra("account", phoneInput.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same leave-confirmation dialog as the return button.
        onCancel();
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extras) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + data);
        // Closes the current loading dialog if it is showing, before the API-specific handling
        // below.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        JSONObject obj;

        switch (apiName) {
            case "getAddrGencity":
                // A missing first object or a missing city_list is treated as empty, which leaves
                // both city arrays at length zero.
                obj = data.optJSONObject(0) == null ? new JSONObject() : data.optJSONObject(0);
                JSONArray cityList = obj.optJSONArray("city_list") == null ? new JSONArray() : obj.optJSONArray("city_list");
                cityIds = new String[cityList.length()];
                cityNames = new String[cityList.length()];

                for (int i = 0; i < cityList.length(); i++) {
                    obj = cityList.optJSONObject(i);
                    String cityId = obj.optString("city_id");
                    String cityName = obj.optString("city");

                    cityIds[i] = cityId;
                    cityNames[i] = cityName;
                }

                break;
            case "getSchoolList":
                // Builds the parallel school arrays from the response, preferring "sname" and
                // falling back to "name" when sname is blank.
                schoolNos = new String[data.length()];
                schoolNames = new String[data.length()];

                for (int i = 0; i < data.length(); i++) {
                    obj = data.optJSONObject(i);
                    String schoolNo = obj.optString("schno");
                    String schoolName = !StringUtil.isBlank(obj.optString("sname")) ? obj.optString("sname") : obj.optString("name");

                    schoolNos[i] = schoolNo;
                    schoolNames[i] = schoolName;
                }

                new AlertDialog.Builder(AccountParentRegisterActivity.this)
                        .setCancelable(false)
                        .setTitle("請選擇學校")
                        .setSingleChoiceItems(schoolNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                // The chosen index sets both the school number and the name, then
                                // requestSchoolInfo carries on the chain to semester and class
                                // data.
                                schoolNo = schoolNos[which];
                                schoolName = schoolNames[which];
                                schoolNameText.setText(schoolName);
                                requestSchoolInfo();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            case "bascls":
                // An empty class list shows a notice and leaves the class spinner and classList as
                // they were.
                if (data.length() < 1) {
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    loadingDialog.dismiss();
                    return;
                }

                fillClassSpinner(data);

                break;
            case "insertAppRegister":
                // Counted on every response, including the already-registered case below, so the
                // warning in the send button listener is based on responses received.
                sendCount++;
                loadingDialog.dismiss();
                // The server flags a phone number and device that are already registered with
                // "login" true; the form then stays on its current step.
                boolean isExisted = extras.has("login") && extras.getBoolean("login");
                if (isExisted) {
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                studentName = (extras.has("stdname")) ? extras.getString("stdname") : "";
                // optJSONArray gives null when "namelist" is missing, and showStep then hides the
                // parent-name row.
                parentNames = extras.optJSONArray("namelist");

                studentId = extras.optString("stdid");
                // step is still 1 here, so showStep starts the countdown and shows the code-entry
                // row.
                showStep();
                break;
            case "updateAppRegister":
                obj = data.getJSONObject(0);
                // A "value" of 1 or more means the code was accepted; for example 0 shows the
                // wrong-code notice and keeps step at 1.
                boolean success = obj.getInt("value") >= 1;
                if (!success) {
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    loadingDialog.dismiss();
                    return;
                }

                loadingDialog.dismiss();
                // step is set to 3 before showStep, so the finished panel is shown and the next
                // tap on next returns the account.
                step = 3;
                showStep();
                break;
            case "getBassem3":
                // 抓學年
                JSONObject bassem = null;
                // A "real_bassem" object in extras takes priority; otherwise the last element of
                // data is used, for example index 2 when data holds 3 entries.
                if (extras.has("real_bassem")) {
                    bassem = extras.getJSONObject("real_bassem");
                } else {
                    if (data.length() > 0)
                        bassem = data.getJSONObject(data.length() - 1);
                }

                if (bassem == null) {
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    loadingDialog.dismiss();
                    return;
                }

                // Stores the school year and semester from the chosen object before that same
                // object is passed on to ask for the class list.
                seYear = bassem.optString("seyear");
                seSem = bassem.optString("sesem");
                requestSemesterInfo(bassem);
                break;
            default:
                break;
        }
    }
}
