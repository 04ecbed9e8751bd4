/*
 * Runs a screen on which a signed-in parent links a new child through a phone verification code.
 * onCreate finds the views, initView starts three startup requests (school list, school basics,
 * registered mobile) and bindListeners wires the controls. Server replies come back to onSuccess
 * or onFailure keyed by API name and are routed to handlers. The school-basics reply is chained
 * into a class-list request, and the loading dialog closes once the class list and mobile replies
 * have counted reqCount down. The field step drives the flow: at 1 the user requests an SMS and
 * submits the code, a successful "newParrel" reply moves it to 3, and the login button then
 * fetches roles, caches them and closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.data.UserRoleCache;
import app.model.AccountData;
import app.data.AccountRepository;
import app.util.DateTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Passes itself to each API object it creates and handles their replies in onSuccess and
 * onFailure, switching on the API name; onCancel also backs the left button and the back key.
 */
public class AccountParentNewRelNewActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    /**
     * Log tag made from the text after the last dot of the runtime class name, e.g.
     * "a.b.AccountParentNewRelNewActivity" gives "AccountParentNewRelNewActivity".
     */
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Recreated by each request method that shows progress, so later dismiss calls act on the most
     * recent instance.
     */
    private AutoDismissProgressDialog loadingDialog;
    private SchoolApp appSession;
    private AccountData userInfo;

    private ImageView statusImage;
    private LinearLayout leftButton, rightButton;

    /**
     * Starts at the current time and is reset to each picked birthday, so the date picker reopens
     * on the last chosen day.
     */
    private final Calendar calendar = Calendar.getInstance();
    private DatePickerDialog datePicker;

    private ConstraintLayout step1Layout, step2Layout;
    private AlleTextView classTitleText, dateText, schoolNameText, classText, sendButton, stdNameText, authCodeText;
    private EditText seatNoEdit, phoneEdit, authCodeEdit;
    private LinearLayout classButton, loginButton, noLayout;

    // 1: waiting for the verification code, 3: registration finished
    private int step = 1;
    /**
     * Raw rows from the getSchoolList reply, each read for city_id, city, schno and sname; the
     * city picker filters them by city_id.
     */
    private JSONArray cityArray = new JSONArray();
    /**
     * schoolList holds the schools of the chosen city; classList holds the rows of the bascls
     * reply and is handed by reference to the class dialog adapter, so selection flags written
     * there stay on these objects.
     */
    private ArrayList<JSONObject> schoolList = new ArrayList<>(), classList;
    /**
     * schoolNames runs parallel to schoolList; cityNames and cityIds are index-aligned so a picked
     * city name maps back to its id.
     */
    private String[] schoolNames = new String[]{""}, cityNames = new String[]{""}, cityIds = new String[]{""};
    private HashMap<String, String> cityMap = new HashMap<>();
    /**
     * birthday is kept as eight-digit yyyyMMdd text and is sent instead of a seat number when the
     * selected class id starts with "0"; stdName comes from the SMS reply and is shown on the
     * final step.
     */
    private String schoolNo, schoolName, birthday = DateTools.currentTimestamp(8), stdName;

    /**
     * Parses birthday back into a Date so calendar can follow the picked day.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    /**
     * Starts empty, so classid reads as "" and a seat number is required until a class list
     * arrives and preselects its first row.
     */
    private JSONObject selectedClass = new JSONObject();
    private AlertDialog classDialog;
    // reqCount: startup requests still pending before the loading dialog closes
    private int smsCount = 0, reqCount = 2;
    /**
     * Label shown in place of phoneEdit when the account already has a registered mobile.
     */
    private TextView phoneUnableText;

    /**
     * Reads the school number and name from the launch intent and shows a non-cancelable loading
     * dialog before the startup requests go out.
     */
    private void initView() {
        schoolNo = getIntent().getStringExtra("schno");
        schoolName = getIntent().getStringExtra("schname");

        schoolNameText.setText(schoolName);

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Three requests go out, but only the class list (reached through requestSchoolInfo and
        // then requestBassemInfo) and the getMobile reply decrement reqCount; the school list
        // reply does not.
        requestAppInfo();
        requestSchoolInfo();
        requestMobile();
        // INVISIBLE keeps their layout space, so the form does not shift when startSmsCountdown
        // reveals the code field and submit button after the first SMS.
        authCodeText.setVisibility(View.INVISIBLE);
        authCodeEdit.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Several handlers return early when SchoolApp reports a rapid click, dropping repeated taps
     * before they reach a request.
     */
    private void bindListeners() {
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker = new DatePickerDialog(AccountParentNewRelNewActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String sYear = String.valueOf(year),
                                sDayOfMonth = String.valueOf(day);
                        // DatePicker months are zero-based, so the month is incremented before
                        // formatting; month index 4 with day 7 becomes "05" and "07", appended to
                        // the year.
                        month++;
                        String sMonth = String.valueOf(month);

                        // Zero padding keeps the string at exactly eight digits so sdf can parse
                        // it as yyyyMMdd.
                        if (month < 10) {
                            sMonth = "0" + sMonth;
                        }
                        if (day < 10) {
                            sDayOfMonth = "0" + sDayOfMonth;
                        }

                        birthday = sYear + sMonth + sDayOfMonth;


                        try {
                            // On a parse failure only the stack trace is printed and calendar
                            // keeps its previous day.
                            calendar.setTime(Objects.requireNonNull(sdf.parse(birthday)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                datePicker.show();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SchoolApp.getInstance().isRapidClick()){
                    return;
                }
                // From the third successful send on, the user sees a limit notice and can still
                // confirm to send again; below three the request goes straight out.
                if(smsCount>=3){
                    new AlertDialog.Builder(AccountParentNewRelNewActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n" +
                                    "您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestRegisterSms();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                }
                else {
                    requestRegisterSms();
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SchoolApp.getInstance().isRapidClick()){
                    return;
                }
                submitByStep();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        schoolNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SchoolApp.getInstance().isRapidClick()){
                    return;
                }
                showCityPicker();
            }
        });

        // GO on the phone keyboard acts like the send button only while it is enabled, that is
        // outside the 60-second countdown; returning false leaves the keyboard's default handling
        // in place.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (sendButton.isEnabled())
                        sendButton.performClick();
                    hideKeyboard(phoneEdit);
                }
                return false;
            }
        });

        // DONE on the code field goes through rightButton's click handler, including its
        // rapid-click guard.
        authCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    rightButton.performClick();
                    hideKeyboard(authCodeEdit);
                }
                return false;
            }
        });

        // loginButton sits in step2Layout and, like rightButton, defers to submitByStep, which at
        // step 3 requests roles.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SchoolApp.getInstance().isRapidClick()){
                    return;
                }
                submitByStep();
            }
        });

        classButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SchoolApp.getInstance().isRapidClick()){
                    return;
                }
                showClassDialog();
            }
        });
    }

    private void findViews() {
        statusImage = findViewById(R.id.statusPic);
        leftButton = findViewById(R.id.leftBtn);
        rightButton = findViewById(R.id.rightBtn);
        step1Layout = findViewById(R.id.step1Layout);
        schoolNameText = findViewById(R.id.schnameText);
        sendButton = findViewById(R.id.sendBtn);
        authCodeEdit = findViewById(R.id.authcodeEdit);
        classText = findViewById(R.id.classText);
        classButton = findViewById(R.id.classBtn);
        seatNoEdit = findViewById(R.id.seatnoEdit);
        phoneEdit = findViewById(R.id.phoneEdit);
        authCodeText = findViewById(R.id.authcodeText);

        step2Layout = findViewById(R.id.step2Layout);
        stdNameText = findViewById(R.id.stdnameText3);
        loginButton = findViewById(R.id.loginBtn);
        classTitleText = findViewById(R.id.classTitleText);
        dateText = findViewById(R.id.dateText);
        noLayout = findViewById(R.id.noLayout);

        phoneUnableText = findViewById(R.id.phoneEdit_unable);
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * Step 1 submits the verification code, step 3 requests roles, and any other value does
     * nothing.
     */
    private void submitByStep() {
        if (step == 1) {
            submitRegistration();
        } else if (step == 3) {
            requestCaLogin();
        }
    }

    /**
     * Pattern.matches needs the whole text to match, so with "^09[0-9]{8}$" a ten-digit number
     * starting with 09 passes and a nine-digit one fails.
     */
    private boolean isNotMatching(String spec, EditText editText) {
        return !Pattern.matches(spec, editText.getText().toString());
    }

    /**
     * Copies each row's classname into name for the adapter, preselects the first row and switches
     * the form between birthday entry (class id starting with "0") and seat-number entry. The
     * bascls branch of onSuccess returns before this on an empty array, which would make get(0)
     * throw.
     */
    private void onClassListLoaded(JSONArray array) throws JSONException {
        classList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject tempObj = array.getJSONObject(i);
            tempObj.put("name", tempObj.opt("classname"));
            classList.add(tempObj);
        }

        selectedClass = classList.get(0);
        classText.setText(selectedClass.optString("name"));

        if (selectedClass.optString("classid").startsWith("0")) {
            this.classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
            noLayout.setVisibility(View.GONE);
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
        }
        else {
            this.classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring2)));
            noLayout.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.GONE);
        }
        // Counts one of the two startup replies; the loading dialog closes once both the class
        // list and getMobile have arrived, in either order.
        if(--reqCount<=0){
            loadingDialog.dismiss();
        }
    }

    /**
     * Handles getProgauth_web: with no rows it only closes the loading dialog and the screen
     * stays; otherwise it filters the first row's roles, caches them under the signed-in user's
     * name and identity, and closes the screen.
     */
    private void onRegisterComplete(JSONArray array) throws JSONException {
        loadingDialog.dismiss();
        if (array.length() < 1) {
            return;
        }
        JSONObject stdInfo = array.getJSONObject(0);

        JSONArray roles = RoleUtils.filterRoles(this, stdInfo.getJSONArray("roles"));

        UserRoleCache.getInstance(this).saveRoles(roles, userInfo.getName(), userInfo.getIdentity());
        finish();
    }

    /**
     * Keeps the full rows for later filtering and builds a city_id-to-city map; rows with the same
     * city_id collapse into one entry, the last city name seen winning.
     */
    private void onSchoolListLoaded(JSONArray array) throws JSONException {
        cityArray = array;
        cityMap = new HashMap<>();
        schoolList = new ArrayList<>();
        // Sized to the whole list here; the city picker later replaces it with the names of the
        // filtered schools.
        schoolNames = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            JSONObject school = (JSONObject) array.get(i);
            cityMap.put(school.getString("city_id"), school.getString("city"));
        }
        // values() and keySet() of the same unchanged HashMap iterate in the same order, which
        // keeps cityNames[i] paired with cityIds[i].
        cityNames = cityMap.values().toArray(new String[0]);
        cityIds = cityMap.keySet().toArray(new String[0]);
    }

    /**
     * Moves the UI on for the current step: at 1 it starts a 60-second resend countdown and
     * reveals the code field; at 3 it swaps to the second layout and shows the student name.
     */
    private void startSmsCountdown() {
        if (step == 1) {
            // Ticks every 1000 ms for 60000 ms; the label shows whole seconds left, e.g. 42500 ms
            // remaining shows 42, and onFinish restores the label and re-enables sending.
            new CountDownTimer(60000, 1000) {

                @Override
                public void onFinish() {
                    sendButton.setText(R.string.account_register_send_sms_verify_code);
                    sendButton.setEnabled(true);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    String content = getString(R.string.account_register_send_again) + millisUntilFinished / 1000 + "秒)";
                    sendButton.setText(content);
                }
            }.start();
            // Disabled right after the timer starts so no second SMS can be requested before
            // onFinish.
            sendButton.setEnabled(false);
            rightButton.setVisibility(View.VISIBLE);
            authCodeText.setVisibility(View.VISIBLE);
            authCodeEdit.setVisibility(View.VISIBLE);
            authCodeEdit.requestFocus();
        } else if (step == 3) {
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.VISIBLE);

            statusImage.setImageResource(R.drawable.icon_step2);
            // Both navigation buttons are hidden on the final layout, leaving loginButton as the
            // way forward; the back key still goes to onCancel.
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);

            stdNameText.setText(stdName);
        }
    }

    /**
     * Picking a city rebuilds schoolList and schoolNames from the cityArray rows with a matching
     * city_id and then opens the school picker.
     */
    private void showCityPicker() {
        // cityNames starts as one empty string, so before the school list arrives the picker shows
        // a single blank row; picking it matches no school and showSchoolDialog returns. Only an
        // empty school list reply makes this return.
        if (cityNames.length < 1) {
            return;
        }
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.account_register_select_city)
                .setItems(cityNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String city_id = cityIds[which];
                            AppLog.log(simpleClassName, "city_id = " + city_id);

                            schoolList = new ArrayList<>();
                            for (int i = 0; i < cityArray.length(); i++) {
                                JSONObject school = cityArray.getJSONObject(i);
                                if (school.optString("city_id").equals(city_id)) {
                                    schoolList.add(school);
                                }
                            }
                            schoolNames = new String[schoolList.size()];
                            for (int i = 0; i < schoolList.size(); i++) {
                                JSONObject school = schoolList.get(i);
                                schoolNames[i] = school.optString("sname");
                            }

                            showSchoolDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismissed even when building the school list throws, since the catch
                        // only prints the stack trace.
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * With no class rows a notice is shown; otherwise a custom dialog lists classList, and an item
     * click updates selectedClass and dismisses classDialog.
     */
    private void showClassDialog() {
        if(classList==null||classList.size()<1){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice)
                    .setMessage("班級資料異常")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        AlleTextView titleText  = view.findViewById(R.id.titleText);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ImageView closeButton = view.findViewById(R.id.closeBtn);

        titleText.setText("選擇班級");

        ClassListAdapter adapter = new AccountParentNewRelNewActivity.ClassListAdapter(this, classList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        classDialog  = builder.create();
        // Replaces the default window background with a transparent one, so only the inflated
        // layout is drawn.
        classDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classDialog.dismiss();
            }
        });

        classDialog.show();
    }

    /**
     * Picking a school sets schoolNo and schoolName and reruns requestSchoolInfo, which chains
     * into a new class list for that school.
     */
    private void showSchoolDialog() {
        if (schoolList.size() < 1) {
            return;
        }
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.account_register_select_school)
                .setItems(schoolNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject school = schoolList.get(which);
                            schoolNo = school.optString("schno");
                            schoolName = school.optString("sname");
                            schoolNameText.setText(schoolName);

                            requestSchoolInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Non-cancelable one-button dialog, used for the fixed-mobile hint.
     */
    private void showMessageDialog(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Requests the school list from the fixed base URL with the app type and the account's server
     * IP; the reply is handled under getSchoolList.
     */
    private void requestAppInfo() {
        JSONObject para = new JSONObject();
        try {
            para.put("app_type", "1");
            para.put("server_ip", userInfo.getIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).getSchoolList(appSession.getFixedTargetUrlBase(), para);
    }

    /**
     * Asks for school basics for schoolNo with the current timestamp; the getBassem3 reply
     * supplies the object that requestBassemInfo sends on.
     */
    private void requestSchoolInfo() {
        JSONObject para = new JSONObject();
        try {
            para.put("schno", schoolNo);
            para.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).getBassem3(appSession.getTargetUrlBase(), para);
    }

    /**
     * Checks the phone and, unless the class id starts with "0", the seat number, then sends
     * getNewParRelSMS; a success reply arrives under getParRegSMS, increments smsCount and starts
     * the countdown.
     */
    private void requestRegisterSms() {
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        String classno = selectedClass.optString("classid");

        if (!classno.startsWith("0") && seatNoEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            String seatNo = seatNoEdit.getText().toString();
            // Pads single-character seat numbers, e.g. "5" becomes "05", and leaves longer ones
            // unchanged. An empty field becomes "0" only when the class id starts with "0", and
            // then birthday is sent instead.
            if (seatNo.length() < 2) {
                seatNo = "0".concat(seatNo);
            }
            para.put("method", "getNewParRelSMS");
            para.put("schno", schoolNo);
            para.put("classno", classno);
            if(classno.startsWith("0")){
                para.put("birthday", birthday);
            }
            else {
                para.put("seatno", seatNo);
            }
            para.put("phone", phoneEdit.getText().toString());
            para.put("deviceid", appSession.getDeviceId());
            para.put("idno", userInfo.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServerApi(this).insertAppRegisterByType("getParRegSMS", appSession.getTargetUrlBase(), para, appSession.getAccessToken());
    }

    /**
     * Requests roles with method getByCa; the reply arrives as getProgauth_web and ends in
     * onRegisterComplete.
     */
    private void requestCaLogin() {
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).getProgauthWeb(appSession.getTargetUrlBase(), para, appSession.getAccessToken());
    }

    /**
     * Asks the server for the account's registered mobile; a non-blank value locks the phone field
     * in onSuccess.
     */
    private void requestMobile() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getMobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).getAppRegister("getMobile", appSession.getTargetUrlBase(), para, appSession.getAccessToken());
    }

    /**
     * Adds schoolNo to the object from getBassem3, changing it in place, and sends it as the
     * class-list request, answered under bascls.
     */
    private void requestBassemInfo(JSONObject object) {
        try {
            object.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).getBascls(appSession.getTargetUrlBase(), object);
    }

    /**
     * Repeats the SMS checks plus a non-empty code, then sends newParrel with the same fields and
     * the code; the reply decides whether step moves to 3.
     */
    private void submitRegistration() {
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (authCodeEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        String classno = selectedClass.optString("classid");

        if (!classno.startsWith("0") && seatNoEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_seatno)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            String seatNo = seatNoEdit.getText().toString();
            if (seatNo.length() < 2) {
                seatNo = "0".concat(seatNo);
            }
            para.put("method", "newParrel");
            para.put("schno", schoolNo);
            para.put("classno", classno);
            if(classno.startsWith("0")){
                para.put("birthday", birthday);
            }
            else {
                para.put("seatno", seatNo);
            }
            para.put("phone", phoneEdit.getText().toString());
            para.put("deviceid", appSession.getDeviceId());
            para.put("idno", userInfo.getIdentity());
            para.put("authcode", authCodeEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServerApi(this).insertAppRegisterByType("newParrel", appSession.getTargetUrlBase(), para, appSession.getAccessToken());
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Asks before leaving; only the leave button finishes the screen, cancel keeps the form.
     */
    @Override
    public void onCancel() {
        new AlertDialog.Builder(this)
                .setTitle("提示").setMessage(R.string.account_newrel_not_finished_want_leave)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("取消", null).show();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Null views are ignored; otherwise the soft keyboard is hidden for the view's window.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Closes the loading dialog first, then shows a class-list notice for getBascls or getBassem3
     * and the server message for anything else. The outer catch keeps a failing dialog or unset
     * field from escaping the callback.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " para = " + para);
        try {
            loadingDialog.dismiss();

            switch (apiName) {
                case "getBascls": {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;
                }
                case "getBassem3": {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;
                }
                default: {
                    try {
                        String message = (!para.has("message")) ? this.getString(R.string.unkoown_error) : para.getString("message");
                        // Drops everything up to the first colon: "E1:Bad code" shows "Bad code";
                        // with no colon indexOf gives -1, so substring(0) keeps the whole text.
                        int pos = message.indexOf(":");
                        message = message.substring(pos + 1);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.notice).setMessage(message).setPositiveButton(R.string.confirm, null).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: appSession and userInfo must be set and the views found before initView,
     * which uses them for its requests and labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_new_rel_new);

        appSession = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();

        findViews();
        initView();
        bindListeners();
    }

    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " para = " + array);
        switch (apiName) {
            case "getSchoolList": {
                onSchoolListLoaded(array);
                break;
            }
            case "bascls": {
                // An empty class list is reported and closes the loading dialog directly, without
                // decrementing reqCount.
                if(array.length()<1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    loadingDialog.dismiss();
                    return;
                }
                onClassListLoaded(array);
                break;
            }
            case "getParRegSMS": {
                // Counted only on success, so failed sends do not bring the limit notice closer;
                // stdname defaults to "" when absent.
                smsCount++;
                stdName = extra.has("stdname") ? extra.getString("stdname") : "";
                startSmsCountdown();

                loadingDialog.dismiss();
                break;
            }
            case "newParrel":{
                // A value below 1 in the first row is treated as a wrong code; step stays 1 so the
                // user can retry.
                if(array.getJSONObject(0).getInt("value")<1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    loadingDialog.dismiss();
                    return;
                }
                loadingDialog.dismiss();
                // Set before startSmsCountdown so it takes the step-3 branch.
                step = 3;
                startSmsCountdown();
                break;
            }
            case "getProgauth_web": {
                onRegisterComplete(array);
                break;
            }
            case "getMobile": {
                AppLog.log(simpleClassName, apiName + " extra =" + extra);
                // A non-blank mobile fills phoneEdit, so validation and requests still read it,
                // and is shown on a read-only label instead; tapping the label shows the server's
                // hint if given, else a built-in one.
                if (array.length() > 0) {
                    JSONObject data = array.optJSONObject(0);
                    String mobile = data.optString("mobile");
                    if(!StringUtil.isBlank(mobile)) {
                        phoneUnableText.setText(mobile);
                        phoneEdit.setText(mobile);
                        phoneEdit.setVisibility(View.GONE);
                        phoneUnableText.setVisibility(View.VISIBLE);
                        String hint = extra.has("unable_change_mobile_hint") ? extra.optString("unable_change_mobile_hint") : String.format("您目前登入的是%s，限以此門號新增子女，若要以別的門號新增子女，請重新註冊/登入", mobile);
                        phoneUnableText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showMessageDialog(getString(R.string.notice), hint);
                            }
                        });
                    }

                }
                // The mobile reply counts toward reqCount whether or not a number came back.
                if(--reqCount<=0){
                    loadingDialog.dismiss();
                }
                break;
            }
            case "getBassem3": {
                JSONObject bassemData = null;
                // Prefers extra.real_bassem, otherwise the last array row; with neither it reports
                // the failure and closes the loading dialog.
                if(extra.has("real_bassem")) {
                    bassemData = extra.getJSONObject("real_bassem");
                }
                else if (array.length() > 0) {
                    bassemData = array.getJSONObject(array.length()-1);
                }
                if(bassemData == null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    loadingDialog.dismiss();
                    return;
                }
                requestBassemInfo(bassemData);
                break;
            }
        }
    }

    /**
     * Inner non-static adapter, so its click handler can write the activity's selectedClass and
     * form views directly; selection state lives in each row's "selected" key.
     */
    public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        private final ArrayList<JSONObject> classes;

        public ClassListAdapter(Context context, ArrayList<JSONObject> classes) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.classes = classes;
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
            final ClassViewHolder classHolder = (ClassViewHolder) holder;

            final JSONObject data = classes.get(pos);

            // optBoolean gives false for rows that were never clicked.
            boolean selected = data.optBoolean("selected");
            classHolder.layout.setSelected(selected);

            String name = data.optString("name");
            classHolder.nameText.setText(name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.dialog_sms_par_reg_item, parent, false);
            return new ClassViewHolder(view);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;

            ClassViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION (-1) while the item has no
                        // current place in the adapter; the click is ignored then.
                        if(getAdapterPosition()<0) {
                            return;
                        }
                        try {
                            // Clears every flag before setting one, so at most one row is
                            // selected; notifyDataSetChanged then redraws all rows.
                            for (int i = 0; i < classes.size(); i++) {
                                classes.get(i).put("selected", false);
                            }
                            JSONObject data = classes.get(getAdapterPosition());
                            data.put("selected", true);

                            notifyDataSetChanged();

                            selectedClass = data;
                            classText.setText(selectedClass.optString("name"));

                            // Same birthday-or-seat switch as in onClassListLoaded, applied to the
                            // clicked class.
                            if (selectedClass.optString("classid").startsWith("0")) {
                                classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
                                noLayout.setVisibility(View.GONE);
                                dateText.setVisibility(View.VISIBLE);
                                dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                            }
                            else {
                                classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring2)));
                                noLayout.setVisibility(View.VISIBLE);
                                dateText.setVisibility(View.GONE);
                            }

                            classDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
