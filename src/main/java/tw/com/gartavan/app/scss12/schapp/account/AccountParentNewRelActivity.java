/*
 * Links another student to the logged-in parent account in two stages. onCreate loads the session
 * and account, binds views, and starts the school-list, getBassem3 and getMobile requests under a
 * shared progress dialog, then wires the listeners. The getBassem3 reply triggers a class-list
 * request whose result fills the class spinner. The user picks a class and either a seat or a
 * birthday, requests an SMS code and submits it; success sets `step` to 3, and the next tap
 * fetches role data, caches it and finishes. Every server reply comes back through onSuccess or
 * onFailure keyed by API name, and each new request replaces the shared progressDialog field.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.callback.ApiCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import app.util.DateTools;

import app.api.AppServerApi;
import app.api.AppServiceApi;

import app.data.AccountRepository;
import app.data.UserRoleCache;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;

import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.base.NetworkStatusActivity;

/**
 * Acts as the ApiCallback for every AppServiceApi and AppServerApi it creates with `this`, and as
 * the ActionListener whose onCancel guards leaving the screen.
 */
public class AccountParentNewRelActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Keeps the text after the last dot as the log tag, so a name ending in
     * "account.AccountParentNewRelActivity" yields "AccountParentNewRelActivity"; with no dot,
     * lastIndexOf gives -1 and +1 gives 0, so the whole name is kept.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Holds the last picked birthday and seeds the date picker, so reopening it starts from the
     * previous choice; it starts at the current time.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Parallel to the class spinner's entries: spinner position p is classList.get(p), which the
     * class listener and both request builders rely on.
     */
    private ArrayList<JSONObject> classList = new ArrayList<>();
    /**
     * Only ever 1 (phone, SMS and code entry) or 3 (link done); submitStep and
     * startResendCountdown branch on it.
     */
    private int step = 1;
    /**
     * Starts at 2 and is decremented by fillClassSpinner and by the getMobile reply, through
     * finishPendingRequest.
     */
    private int pendingRequests = 2; // 等待中的非同步请求数量

    private AlleTextView step1Text;
    private AlleTextView step3Text;
    private AlleTextView nextButton;
    private AlleTextView returnButton;
    private TableLayout step1Layout;
    private AlleTextView schoolNameText;
    private AlleTextView sendButton;
    private Spinner classSpinner;

    private TableRow codeLayout;
    private LinearLayout seatLayout;
    private Spinner seatSpinner;
    private DatePickerDialog datePickerDialog;

    private EditText phoneText;
    private AlleTextView tipText;

    EditText codeText;

    private AlleTextView step2Text;
    private AlleTextView dateText;
    private AlleTextView studentNameText;
    private LinearLayout step3Layout;
    private AutoDismissProgressDialog progressDialog;

    private TextView unableMobileText;

    private SchoolApp session;
    private String schoolNo;
    private String schoolName;
    private String studentName;
    private AccountData accountData;

    /**
     * The full getSchoolList array; each entry carries city_id and city, read here, plus schno and
     * sname, read when the pickers filter it by city.
     */
    private JSONArray cityArray = new JSONArray();
    private ArrayList<JSONObject> schoolList = new ArrayList<>();
    private String[] schoolNames = {""};
    private String[] cityNames = {""};
    private String[] cityIds = {""};
    /**
     * Maps city_id to city name, so many schools in one city collapse to a single entry; cityNames
     * and cityIds are taken from values() and keySet() of this unchanged HashMap, which iterate in
     * the same order, so index i of both arrays refers to the same city.
     */
    private HashMap<String, String> cityMap = new HashMap<>();

    /**
     * After a date pick this holds yyyyMMdd; it is sent as "birthday" when the chosen class id
     * starts with "0".
     */
    private String selectedDate = DateTools.currentTimestamp(8);
    /**
     * Used only to parse a picked date back into calendar.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Counts successful getParRegSMS replies for this screen instance; from the third onward, the
     * send button shows a warning before sending.
     */
    private int smsSendCount = 0;

    /**
     * Uses <= rather than == so that further calls after the counter reaches zero still dismiss
     * the dialog.
     */
    private void finishPendingRequest() {
        pendingRequests--;
        if (pendingRequests <= 0) {
            progressDialog.dismiss();
        }
    }

    /**
     * Must run after bindViews, because it writes schoolNameText and fills seatSpinner, and after
     * onCreate has set session and accountData, which requestServerInfo reads.
     */
    private void initData() {
        schoolNo = getIntent().getStringExtra("schno");
        schoolName = getIntent().getStringExtra("schname");
        schoolNameText.setText(schoolName);

        progressDialog = new AutoDismissProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        // Shown before any request starts; it is closed by finishPendingRequest or by the error
        // branches of the callbacks.
        progressDialog.show();

        // The three requests run at the same time and their replies can arrive in any order;
        // onSuccess handles each by name.
        requestServerInfo();
        requestSchoolDate();
        requestMobile();
        // Filled locally, without a network call.
        fillSeatSpinner();
        updateStepColors(step);
    }

    private void bindListeners() {

        // Picking a class switches between birthday and seat input; sendVerifySms and
        // submitRegistration repeat the same "classid starts with 0" test, so all three must
        // change together.
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // 班級代碼以 0 開頭時以生日取代座號
                if (classList.get(position).optString("classid").startsWith("0")) {
                    step2Text.setText("年班生日");
                    seatLayout.setVisibility(View.GONE);
                    dateText.setVisibility(View.VISIBLE);
                    // Shows the current selectedDate, so a date picked earlier survives switching
                    // between classes.
                    dateText.setText(DateTools.formatWithPattern(selectedDate, false, "7"));
                } else {
                    step2Text.setText("年班座號");
                    seatLayout.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // 設定日期選取
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at calendar's stored year, month and day, which onDateSet updates on every
                // pick.
                datePickerDialog = new DatePickerDialog(AccountParentNewRelActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int Year, int Month, int Day) {
                        String year = String.valueOf(Year);
                        String month = String.valueOf(Month + 1);
                        String day = String.valueOf(Day);
                        // DatePicker months are 0-based, so only Month 0 to 8 (months 1 to 9) need
                        // padding: Month 8 becomes "9" then "09", while Month 9 becomes "10"
                        // unpadded; days below 10 get the same treatment, so day 5 becomes "05".
                        if (Month < 9) {
                            month = "0" + month;
                        }
                        if (Day < 10) {
                            day = "0" + day;
                        }

                        // Always 8 digits, year then two-digit month and day, matching
                        // dateFormat's yyyyMMdd.
                        selectedDate = year + month + day;
                        try {
                            // Feeds the pick back into calendar; on a ParseException the calendar
                            // keeps its previous value and only the trace is printed.
                            calendar.setTime(Objects.requireNonNull(dateFormat.parse(selectedDate)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dateText.setText(DateTools.formatWithPattern(selectedDate, false, "7"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // 送出按鈕事件
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns early without any dialog when SchoolApp reports a rapid click.
                if (SchoolApp.getInstance().isRapidClick()) {   //防止連點
                    return;
                }

                // From the third successful send onward, the user must confirm the notice before
                // another send goes out; the neutral button just closes it.
                if (smsSendCount >= 3) {
                    new AlertDialog.Builder(AccountParentNewRelActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    sendVerifySms();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                } else {
                    sendVerifySms();
                }
            }
        });

        // Dispatches on step, so the same button submits the code at step 1 and continues at step
        // 3.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitStep();
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountParentNewRelActivity.this.onCancel();
            }
        });

        // Tapping the school name starts the city picker, which then opens the school picker.
        schoolNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCityPicker();
            }
        });

        phoneText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // Done on the keyboard acts like tapping send; returning false leaves the event to
                // the default IME handling.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                    hideKeyboard(phoneText);
                }
                return false;
            }
        });

        // Done in the code field acts like tapping next, which submits the code at step 1.
        codeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    nextButton.performClick();
                    hideKeyboard(codeText);
                }
                return false;
            }
        });
    }

    /**
     * Must run before initData and bindListeners, which use every field set here; a layout view of
     * another type makes its cast throw ClassCastException.
     */
    private void bindViews() {
        step1Text = (AlleTextView) findViewById(R.id.step1Text);
        step3Text = (AlleTextView) findViewById(R.id.step3Text);
        nextButton = (AlleTextView) findViewById(R.id.nextBtn);
        returnButton = (AlleTextView) findViewById(R.id.returnBtn);
        step1Layout = (TableLayout) findViewById(R.id.step1Layout);
        schoolNameText = (AlleTextView) findViewById(R.id.schnameText);
        sendButton = (AlleTextView) findViewById(R.id.sendBtn);
        codeText = (EditText) findViewById(R.id.codeText);
        classSpinner = (Spinner) findViewById(R.id.clsSpinner);
        seatSpinner = (Spinner) findViewById(R.id.noSpinner);
        phoneText = (EditText) findViewById(R.id.phoneText);
        tipText = (AlleTextView) findViewById(R.id.tipText);
        codeLayout = (TableRow) findViewById(R.id.codeLayout);
        step3Layout = (LinearLayout) findViewById(R.id.step3Layout);
        studentNameText = (AlleTextView) findViewById(R.id.stdnameText3);
        seatLayout = (LinearLayout) findViewById(R.id.noLayout);
        step2Text = (AlleTextView) findViewById(R.id.step2Text4);
        dateText = (AlleTextView) findViewById(R.id.dateText);

        unableMobileText = (TextView) findViewById(R.id.phoneText_unable);
    }

    /**
     * Step 1 submits the SMS code; step 3 requests the role data; no other value of step does
     * anything.
     */
    private void submitStep() {
        if (step == 1) {
            submitRegistration();
        } else if (step == 3) {
            requestCaInfo();
        }
    }

    /**
     * Pattern.matches needs the whole text to match, so for "^09[0-9]{8}$" only exactly ten digits
     * starting with 09 pass; a nine-digit input returns true here, and callers treat true as
     * invalid.
     */
    private boolean mismatchesPattern(String pattern, EditText editText) {
        String text = editText.getText().toString();
        return !Pattern.matches(pattern, text);
    }

    /**
     * Rebuilds classList in the same order as the spinner labels; an entry without "classname"
     * throws JSONException, which propagates to onSuccess's caller before the counter is
     * decremented.
     */
    private void fillClassSpinner(JSONArray clsArray) throws JSONException {
        classList = new ArrayList<>();
        String[] classArray = new String[clsArray.length()];
        for (int i = 0; i < clsArray.length(); i++) {
            JSONObject cls = clsArray.getJSONObject(i);
            classArray[i] = cls.getString("classname");
            classList.add(cls);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, classArray);
        classSpinner.setAdapter(arrayAdapter);
        finishPendingRequest();
    }

    /**
     * Reads roles only from the first element; an empty array returns without finishing, so the
     * screen stays open.
     */
    private void handleProgauthResult(JSONArray authArray) throws JSONException {
        if (authArray.length() < 1) return;
        JSONArray roles = authArray.getJSONObject(0).getJSONArray("roles");
        JSONArray filteredRoles = RoleUtils.filterRoles(this, roles);
        // Caches the roles that RoleUtils.filterRoles keeps, together with the account's name and
        // identity, before closing the screen.
        UserRoleCache.getInstance(this).saveRoles(filteredRoles, accountData.getName(), accountData.getIdentity());
        finish();
    }

    /**
     * Keeps the whole array for per-city filtering in showCityPicker, and clears schoolList so an
     * older school choice cannot be picked against the new data.
     */
    private void parseCityList(JSONArray array) throws JSONException {
        cityArray = array;
        cityMap = new HashMap<>();
        schoolList = new ArrayList<>();
        schoolNames = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject city = (JSONObject) array.get(i);
            cityMap.put(city.getString("city_id"), city.getString("city"));
        }
        // Both arrays come from the same map, so their indexes stay aligned; see cityMap.
        cityNames = cityMap.values().toArray(new String[0]);
        cityIds = cityMap.keySet().toArray(new String[0]);
    }

    /**
     * Labels run 1 to 100, so spinner position p stands for seat p+1; the request builders send
     * position + 1 as seatno.
     */
    private void fillSeatSpinner() {
        String[] seatNumbers = new String[100];
        for (int i = 1; i < 101; i++) {
            seatNumbers[i - 1] = String.valueOf(i);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, seatNumbers);
        seatSpinner.setAdapter(arrayAdapter);
    }

    /**
     * Resets both labels to black and then highlights the current step, so any step other than 1
     * or 3 leaves both black.
     */
    private void updateStepColors(int step) {
        step1Text.setTextColor(Color.BLACK);
        step3Text.setTextColor(Color.BLACK);
        switch (step) {
            case 1:
                step1Text.setTextColor(Color.parseColor("#FF865C"));
                break;
            case 3:
                step3Text.setTextColor(Color.parseColor("#FF865C"));
                break;
        }
    }

    /**
     * Acts on the current step: at step 1, after an SMS send, it starts the resend countdown,
     * enables next and shows the code row; at step 3, after a successful link, it switches to the
     * result panel.
     */
    private void startResendCountdown() {
        if (step == 1) {
            // Runs for 60 s with 1 s ticks; onTick shows the whole seconds left, e.g. 42500 ms
            // shows 42, and onFinish restores the send label and re-enables the button.
            new CountDownTimer(60000, 1000) {
                @Override
                public void onFinish() {
                    sendButton.setText(R.string.account_register_send_sms_verify_code);
                    sendButton.setEnabled(true);
                    sendButton.setBackgroundResource(R.drawable.pub_btn_gradient_orange_press2);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    String afterText = getString(R.string.account_register_send_again);
                    String countText = millisUntilFinished / 1000 + "秒)";
                    String buttonText = afterText + countText;
                    sendButton.setText(buttonText);
                }
            }.start();
            sendButton.setEnabled(false);
            sendButton.setBackgroundResource(R.drawable.pub_btn_green2);
            // Enables next so the received code can be submitted.
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.pub_btn_green_press5);
            tipText.setText("*若未收到簡訊，可於60秒後重新發送");
            tipText.setTextColor(Color.RED);
            // Shows the code row and moves focus to it so the code can be typed at once.
            codeLayout.setVisibility(View.VISIBLE);
            codeText.requestFocus();
        } else if (step == 3) {
            updateStepColors(step);
            step1Layout.setVisibility(View.GONE);
            step3Layout.setVisibility(View.VISIBLE);
            studentNameText.setText(studentName);
            nextButton.setText("繼續使用");
            // INVISIBLE hides the return button but keeps its layout space; a back press still
            // reaches onCancel.
            returnButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing when there are no city names.
     */
    private void showCityPicker() {
        if (cityNames.length < 1) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.account_register_select_city)
                .setItems(cityNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // cityIds[i] is the id of the tapped name because cityNames and
                            // cityIds share order.
                            String cityId = cityIds[i];
                            AppLog.debug(simpleClassName, "city_id = " + cityId);

                            // Keeps every cityArray entry whose city_id equals the chosen one; if
                            // three entries share it, schoolList and schoolNames each get 3 items
                            // in the same order.
                            schoolList = new ArrayList<>();
                            int j;
                            for (j = 0; j < cityArray.length(); j++) {
                                JSONObject tempJson = cityArray.getJSONObject(j);
                                if (tempJson.optString("city_id").equals(cityId)) {
                                    schoolList.add(tempJson);
                                }
                            }
                            schoolNames = new String[schoolList.size()];
                            for (j = 0; j < schoolList.size(); j++) {
                                JSONObject tempJson = schoolList.get(j);
                                schoolNames[j] = tempJson.optString("sname");
                            }
                            // The school picker opens only from a city pick, and returns early if
                            // the city has no schools.
                            showSchoolPicker();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismissed whether or not the block threw; any exception is only logged.
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showSchoolPicker() {
        if (schoolList.size() < 1) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.account_register_select_school)
                .setItems(schoolNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            JSONObject tempSchool = schoolList.get(i);
                            // Replaces the school taken from the intent extras; later SMS and
                            // registration requests use this schno.
                            schoolNo = tempSchool.optString("schno");
                            schoolName = tempSchool.optString("sname");
                            schoolNameText.setText(schoolName);
                            // Starts the getBassem3 then class-list chain again for the newly
                            // chosen school, which refills the class spinner.
                            requestSchoolDate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Used by the fixed-mobile label to show its hint with a single confirm button.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Adds schno to the object from the getBassem3 reply, changing it in place, and sends that
     * object as the class-list request.
     */
    private void fetchBassemInfo(JSONObject bassem) {
        try {
            bassem.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi api = new AppServiceApi(this);
        api.getBascls(session.getTargetUrlBase(), bassem);
    }

    /**
     * Asks for the getBassem3 record of schoolNo for the current date; its reply leads to
     * fetchBassemInfo.
     */
    private void requestSchoolDate() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("schno", schoolNo);
            parameter.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi api = new AppServiceApi(this);
        api.getBassem3(session.getTargetUrlBase(), parameter);
    }

    /**
     * Its reply may lock the phone field to the account's number; see the getMobile case in
     * onSuccess.
     */
    private void requestMobile() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("method", "getMobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi api = new AppServiceApi(this);
        api.getAppRegister("getMobile", session.getTargetUrlBase(), parameter, session.getAccessToken());
    }

    /**
     * Requests method getByCa; the reply comes back as "getProgauth_web" and is handled by
     * handleProgauthResult.
     */
    private void requestCaInfo() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi api = new AppServiceApi(this);
        api.getProgauthWeb(session.getTargetUrlBase(), parameter, session.getAccessToken());
    }

    /**
     * Uses the fixed base URL, unlike the other requests, which use getTargetUrlBase; server_ip
     * comes from the stored account.
     */
    private void requestServerInfo() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("app_type", "1");
            parameter.put("server_ip", accountData.getIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi api = new AppServiceApi(this);
        api.getSchoolList(session.getFixedTargetUrlBase(), parameter);
    }

    /**
     * Checks first for an empty phone, then for the pattern, stopping at the first failure; the
     * request is sent with method getNewParRelSMS and answered under the name getParRegSMS.
     */
    private void sendVerifySms() {
        if (phoneText.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (mismatchesPattern("^09[0-9]{8}$", phoneText)) {
            new AlertDialog.Builder(this).
                    setTitle(R.string.error).
                    setMessage(R.string.account_register_input_correct_cellphone).
                    setPositiveButton(R.string.confirm, null).show();
            return;
        }
        // Replaces the shared dialog field; onSuccess or onFailure for this request closes it.
        progressDialog = new AutoDismissProgressDialog(this);
        progressDialog.setMessage(getString(R.string.account_register_sms_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();
        JSONObject dataPair = new JSONObject();
        try {
            JSONObject cls = classList.get(classSpinner.getSelectedItemPosition());
            AppLog.debug(simpleClassName, "cls = " + cls);

            dataPair.put("method", "getNewParRelSMS");
            dataPair.put("schno", schoolNo);
            String classCode = cls.optString("classid");
            // A class id starting with "0" sends the picked birthday; otherwise it sends seatno,
            // so spinner position 4 is sent as "5".
            if (classCode.startsWith("0")) {
                dataPair.put("birthday", selectedDate);
            } else {
                dataPair.put("seatno", String.valueOf(seatSpinner.getSelectedItemPosition() + 1));
            }
            dataPair.put("classno", classCode);
            dataPair.put("phone", phoneText.getText().toString());
            dataPair.put("deviceid", session.getDeviceId());
            dataPair.put("idno", accountData.getIdentity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppServerApi api = new AppServerApi(this);
        api.insertAppRegisterByType("getParRegSMS", session.getTargetUrlBase(), dataPair, session.getAccessToken());
    }

    /**
     * Runs the same phone checks as sendVerifySms, then requires a non-empty code, and sends
     * everything plus authcode as method newParrel.
     */
    private void submitRegistration() {
        if (phoneText.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (mismatchesPattern("^09[0-9]{8}$", phoneText)) {
            new AlertDialog.Builder(this).
                    setTitle(R.string.error).
                    setMessage(R.string.account_register_input_correct_cellphone).
                    setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (codeText.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        progressDialog = new AutoDismissProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        JSONObject dataPair = new JSONObject();
        try {
            // An empty class list makes get() throw. The progress dialog is then closed and
            // nothing is sent.
            JSONObject cls = classList.get(classSpinner.getSelectedItemPosition());
            AppLog.debug(simpleClassName, "cls = " + cls);
            dataPair.put("method", "newParrel");
            dataPair.put("schno", schoolNo);
            String classCode = cls.getString("classid");
            if (classCode.startsWith("0")) {
                dataPair.put("birthday", selectedDate);
            } else {
                dataPair.put("seatno", String.valueOf(seatSpinner.getSelectedItemPosition() + 1));
            }
            dataPair.put("classno", classCode);
            dataPair.put("phone", phoneText.getText().toString());
            dataPair.put("deviceid", session.getDeviceId());
            dataPair.put("idno", accountData.getIdentity());
            dataPair.put("authcode", codeText.getText().toString());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServerApi api = new AppServerApi(this);
        api.insertAppRegisterByType("newParrel", session.getTargetUrlBase(), dataPair, session.getAccessToken());
    }

    /**
     * Leave finishes the activity; the neutral button keeps the user on the screen.
     */
    @Override
    public void onCancel() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(R.string.account_newrel_not_finished_want_leave)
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

    /**
     * Hides the soft keyboard through the view's window token; a null view is ignored.
     */
    public void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Every failure closes the current progress dialog first; getBassem3 and getBascls both show
     * the cannot-get-class notice.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + para);
        progressDialog.dismiss();
        switch (apiName) {
            case "getBassem3":
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
                return;
            case "getBascls":
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
                return;
            default:
                String message;
                try {
                    // Any exception here, including one from a null para, is only logged and no
                    // dialog appears.
                    if (para.has("message")) {
                        message = para.getString("message");
                    } else {
                        message = getString(R.string.unkoown_error);
                    }
                    // Keeps the text after the first colon, so "E01:Invalid" becomes "Invalid";
                    // with no colon, indexOf gives -1 and +1 gives 0, so the whole message is
                    // shown.
                    message = message.substring(message.indexOf(":") + 1);
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(message).setPositiveButton(R.string.confirm, null).show();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
    }

    /**
     * Routes the back key through the same leave confirmation as the return button.
     */
    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * session and accountData are set before bindViews and initData because requestServerInfo
     * reads the account's IP; listeners are attached last, once the views and data exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_new_rel);
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        bindViews();
        initData();
        bindListeners();
    }

    /**
     * Each case returns or breaks after handling its reply, and unknown names are ignored;
     * JSONException from the helpers propagates to the caller.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject responseObject) throws JSONException {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getBassem3":
                JSONObject bassem = null;
                // Prefers real_bassem from the response object and otherwise takes the last
                // element of para; with neither, it shows a notice and closes the dialog.
                if (responseObject.has("real_bassem")) {
                    bassem = responseObject.getJSONObject("real_bassem");
                } else if (para.length() > 0) {
                    bassem = para.getJSONObject(para.length() - 1);
                }

                if (bassem == null) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_bassem).setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                fetchBassemInfo(bassem);
                return;
            case "bascls":
                // An empty class list shows a notice instead of filling the spinner.
                if (para.length() < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).
                            setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                fillClassSpinner(para);
                return;
            case "getParRegSMS":
                // studentName falls back to "" when the reply has no stdname; it is shown on the
                // step 3 panel.
                smsSendCount++;
                studentName = (responseObject.has("stdname")) ? responseObject.getString("stdname") : "";
                startResendCountdown();
                progressDialog.dismiss();
                return;
            case "newParrel":
                // A value below 1 means the server rejected the code, so value 0 shows the error
                // and stays at step 1, while value 1 moves on; an empty para makes
                // getJSONObject(0) throw.
                if (para.getJSONObject(0).getInt("value") < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("驗證碼錯誤").setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                progressDialog.dismiss();
                // Set before startResendCountdown, which branches on step to show the result
                // panel.
                step = 3;
                startResendCountdown();
                return;
            case "getSchoolList":
                // Fills the city data without dismissing the dialog or touching the pending
                // counter.
                parseCityList(para);
                return;
            case "getProgauth_web":
                handleProgauthResult(para);
                return;

            case "getMobile":
                AppLog.debug(simpleClassName, apiName + " extra =" + responseObject);
                // With a non-blank mobile, the editable field is hidden behind a fixed label, but
                // phoneText still gets the number because the validations and requests read
                // phoneText.
                if (para.length() > 0) {
                    final String mobile = para.optJSONObject(0).optString("mobile");
                    if (!StringUtil.isBlank(mobile)) {
                        phoneText.setText(mobile);

                        unableMobileText.setText(mobile);
                        phoneText.setEnabled(false);
                        phoneText.setVisibility(View.GONE);
                        unableMobileText.setVisibility(View.VISIBLE);
                        // Uses the server's hint when the reply has one, and otherwise a built-in
                        // message that names the number.
                        final String hint = responseObject.has("unable_change_mobile_hint") ?
                                responseObject.optString("unable_change_mobile_hint") :
                                String.format("您目前登入的是%s，限以此門號新增子女，若要以別的門號新增子女，請重新註冊/登入", mobile);
                        unableMobileText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessageDialog(getString(R.string.notice), hint);
                            }
                        });
                    }
                }
                // Runs even when para is empty or the mobile is blank, so this request always
                // counts as finished.
                finishPendingRequest();
                break;
            default:
                break;
        }
    }
}
