/*
 * Walks a parent through linking a new child to the account: they pick a school, identify the
 * student by class plus seat number or birthday, confirm a phone number with an SMS code, and then
 * the refreshed role list is saved before the screen closes. onCreate binds views and listeners,
 * then initData starts the school-list, term (bassem) and mobile requests. Every reply comes back
 * through onSuccess or onFailure, keyed by an API name string. The term reply triggers the class
 * request, so the class spinner fills only after two round trips. The step field decides what Next
 * does: at step 1 it submits the code, and at step 3 it fetches roles and finishes.
 */
package tw.com.gartavan.app.scss12.schapp.account.hualien;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.UserRoleCache;
import app.model.AccountData;
import app.util.DateTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class AccountParentNewRelNewStyleActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    /**
     * Log tag made from the text after the last dot of the fully qualified class name, so
     * "a.b.Foo" gives "Foo".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    /**
     * A fresh dialog is assigned before each request that shows progress, and the callbacks
     * dismiss whichever instance is current at that moment.
     */
    private AutoDismissProgressDialog loadingDialog;
    private TableLayout step1Layout;
    EditText codeText;
    private EditText phoneText;
    private TextView unableMobileText;
    private LinearLayout seatLayout;
    private AlleTextView schoolNameText;
    private AlleTextView secondLabel;
    private AlleTextView sendButton;
    private AlleTextView returnButton;
    private AlleTextView nextButton;
    private AlleTextView tipText;
    private AlleTextView step1Text;
    private AlleTextView step3Text;
    private TableRow codeRow;
    private LinearLayout step3Layout;
    private Spinner classSpinner;
    private Spinner seatSpinner;
    private AlleTextView studentNameText;
    private AlleTextView dateText;

    /**
     * Raw class records kept in spinner order, so a spinner position indexes straight into this
     * list. It stays null until the first class reply arrives, and submitSmsRequest checks for
     * that.
     */
    private ArrayList<JSONObject> classList;
    private DatePickerDialog picker;
    /**
     * Holds the chosen birthday so the date picker reopens on it; until a date is picked it is the
     * current date.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Current wizard step. Only the values 1 and 3 are acted on by onNextClicked, updateStepColors
     * and startVerifyCountdown.
     */
    private int step = 1;
    private String schoolName;
    private String schoolNo;
    private String studentName;
    /**
     * Full school records from getSchoolList, filtered later by city_id. The single-blank-entry
     * arrays below let showCityDialog open before the list arrives; their one blank city matches
     * no school, so the school dialog is then skipped.
     */
    private JSONArray schoolsArray = new JSONArray();
    private ArrayList<JSONObject> schoolList = new ArrayList<>();
    private String[] schoolNames = new String[]{""};
    private String[] cityNames = new String[]{""};
    private String[] cityIds = new String[]{""};
    private HashMap<String,String> cityMap = new HashMap<>();
    /**
     * Sent only for classes whose id starts with "0". It is kept as yyyyMMdd text so dateFormat
     * can parse it back into calendar.
     */
    private String birthday = DateTools.currentTimestamp(8);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Counts successful SMS replies in this activity instance only, starting from 0 each time the
     * screen opens. From the fourth tap on, a warning is shown before sending.
     */
    private int smsCount = 0;
    /**
     * 0 selects the default look and 1 the Kinmen look; it picks the button backgrounds and the
     * step header colours.
     */
    private int kindredMode = 0;
    private int pendingLoads = 2; // getMobile + class list

    /**
     * Called once by the getMobile reply and once each time the class spinner fills, so the
     * opening dialog closes only after both have arrived. A later school change refills the
     * classes and calls this again, which takes the count below zero and simply dismisses again.
     */
    private void hideLoadingWhenDone() {
        if (--pendingLoads <= 0) loadingDialog.dismiss();
    }

    /**
     * Must run after bindViews because it writes into schoolNameText and the spinners. The school
     * number and name from the intent are the starting selection, and the three requests answer
     * later through onSuccess.
     */
    private void initData() {
        schoolNo = getIntent().getStringExtra("schno");
        schoolName = getIntent().getStringExtra("schname");
        schoolNameText.setText(schoolName);

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        fetchSchoolList();
        fetchSchoolInfo();
        fetchMobile();
        // Seat numbers need no request, so that spinner is filled locally right away.
        fillSeatSpinner();

        // Paints the step-1 headers. This runs after onCreate's package check, so kindredMode
        // already has its final value.
        updateStepColors(step);
    }

    private void initListeners() {
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions line up with classList because fillClassSpinner builds both
                // from the same array in the same loop.
                JSONObject classObject = classList.get(position);
                // A class id starting with "0" means the student is identified by birthday instead
                // of seat number. submitSmsRequest and submitRegistration repeat this test to pick
                // the field they send, so all three must stay in agreement.
                if (classObject.optString("classid").startsWith("0")) {
                    secondLabel.setText("年班生日");
                    seatLayout.setVisibility(View.GONE);
                    dateText.setVisibility(View.VISIBLE);
                    // Shows the birthday already held, which is today until the user picks a date.
                    dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                }else{
                    secondLabel.setText("年班座號");
                    seatLayout.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker = new DatePickerDialog(
                        AccountParentNewRelNewStyleActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String strYear = String.valueOf(year);
                                // DatePicker months are zero-based, hence the +1. The padding test
                                // uses the zero-based value, so monthOfYear 8 becomes "09" while 9
                                // stays "10". For example, year 2015, monthOfYear 2 and day 5 give
                                // "20150305".
                                String strMonth = String.valueOf(monthOfYear + 1);
                                String strDay = String.valueOf(dayOfMonth);
                                if (monthOfYear < 9) {
                                    strMonth = "0" + strMonth;
                                }
                                if (dayOfMonth < 10) {
                                    strDay = "0" + strDay;
                                }
                                birthday = strYear + strMonth + strDay;

                                try {
                                    // Parsing the text back into calendar makes the next picker
                                    // open on this date. A parse failure is only printed and
                                    // leaves calendar unchanged.
                                    calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthday)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                            }
                        }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                picker.show();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that follows the previous one too quickly.
                if ( SchoolApp.getInstance().isRapidClick()) return;
                // smsCount only rises on a successful reply, so three sends already made trigger
                // this notice. Confirming it still sends the request; cancel does nothing.
                if (smsCount >= 3) {
                    new AlertDialog.Builder(AccountParentNewRelNewStyleActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitSmsRequest();
                                }
                            })
                            .setNeutralButton(R.string.cancel,null)
                            .show();
                }else {
                    submitSmsRequest();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        schoolNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCityDialog();
            }
        });

        phoneText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key on the phone field presses Send, but only while Send is
                // enabled, meaning not during the 60-second countdown. Returning false leaves the
                // editor's default Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (sendButton.isEnabled())
                        sendButton.performClick();
                    hideKeyboard(phoneText);
                }
                return false;
            }
        });

        codeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the code field presses Next regardless of the current step.
                    nextButton.performClick();
                    hideKeyboard(codeText);
                }
                return false;
            }
        });
    };

    /**
     * Must run before initListeners and initData, which both dereference these views. The last
     * five views are used only for the Kinmen styling in onCreate.
     */
    private void bindViews(){
        step1Text=findViewById(R.id.step1Text);
        step3Text=findViewById(R.id.step3Text);
        nextButton=findViewById(R.id.nextBtn);
        returnButton=findViewById(R.id.returnBtn);
        step1Layout=findViewById(R.id.step1Layout);
        schoolNameText=findViewById(R.id.schnameText);
        sendButton=findViewById(R.id.sendBtn);
        codeText=findViewById(R.id.codeText);
        classSpinner=findViewById(R.id.clsSpinner);
        seatSpinner=findViewById(R.id.noSpinner);
        phoneText=findViewById(R.id.phoneText);
        tipText=findViewById(R.id.tipText);
        codeRow=findViewById(R.id.codeLayout);
        step3Layout=findViewById(R.id.step3Layout);
        studentNameText=findViewById(R.id.stdnameText3);
        seatLayout=findViewById(R.id.noLayout);
        secondLabel=findViewById(R.id.step2Text4);
        dateText=findViewById(R.id.dateText);
        logoImage=findViewById(R.id.logo);
        bgImage=findViewById(R.id.imageView25);
        titleText=findViewById(R.id.textView25);
        rootLayout=findViewById(R.id.layout);
        footerImage=findViewById(R.id.footer);
        unableMobileText = findViewById(R.id.phoneText_unable);
    }

    /**
     * Bound in bindViews and touched only by the Kinmen branch of onCreate.
     */
    private ImageView logoImage;
    private ImageView bgImage;
    private ImageView footerImage;
    private AlleTextView titleText;
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_new_rel2);
        // ADJUST_PAN pans the window so the focused field stays visible when the keyboard opens,
        // without resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = SchoolApp.getInstance();
        // This account supplies the identity number sent with each registration request and the
        // name saved with the roles.
        accountData = AccountRepository.getInstance(this).getAccount();

        bindViews();
        initListeners();

        // Running under the Kinmen package switches on the alternate look: kindredMode becomes 1,
        // images and colours change, root margins are cleared and the footer is hidden.
        if(getPackageName().equals("tw.com.gartavan.app.scss12.kinmenschapp")){
            kindredMode=1;
            logoImage.setImageResource(R.drawable.icon_kinmen_logo);
            bgImage.setImageResource(R.drawable.bg_kinmen_gold);
            sendButton.setBackgroundResource(R.drawable.pub_btn_orange_press13);
            titleText.setTextColor(Color.parseColor("#56616f"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            rootLayout.setLayoutParams(lp);
            footerImage.setVisibility(View.GONE);
        }
        // Comes last so that kindredMode is settled before initData paints the step colours.
        initData();
    }

    /**
     * Step values other than 1 and 3 make Next do nothing.
     */
    private void onNextClicked(){
        switch (step){
            case 1:
                submitRegistration();
                break;
            case 3:
                fetchByCa();
                break;
        }
    }

    /**
     * Pattern.matches needs the whole text to match, not just part of it.
     */
    private boolean isPatternMismatch(String pattern,EditText e){
        return !Pattern.matches(pattern,e.getText().toString());
    }

    /**
     * Class names and class records are stored at the same index. An item without "classname"
     * throws JSONException to onSuccess before the adapter is set, so the spinner keeps its old
     * contents and hideLoadingWhenDone is skipped.
     */
    private void fillClassSpinner(JSONArray array) throws JSONException {

        classList = new ArrayList<>();
        String[] cls = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject classItem = array.getJSONObject(i);
            cls[i] = classItem.getString("classname");
            classList.add(classItem);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2,cls);
        classSpinner.setAdapter(adapter);
        hideLoadingWhenDone();
    }

    /**
     * An empty reply returns without finishing, leaving step 3 on screen where Next can send the
     * request again. Otherwise the first element's roles are filtered, cached under the account's
     * name and identity, and the screen closes.
     */
    private void openProgAuthWeb(JSONArray array) throws JSONException {
        if (array.length()<1) return;

        final JSONObject resp = array.getJSONObject(0);
        JSONArray rawRoles = resp.getJSONArray("roles");
        final JSONArray roles = RoleUtils.filterRoles(this, rawRoles);
        UserRoleCache.getInstance(this).saveRoles(roles, accountData.getName(), accountData.getIdentity());
        finish();
    }

    /**
     * Schools are collapsed into a map from city_id to city name, so a repeated id keeps the last
     * name seen. cityNames and cityIds come from values() and keySet() of the same unchanged
     * HashMap, and showCityDialog relies on the same index in each pairing up. schoolList and
     * schoolNames are reset here and rebuilt when a city is chosen.
     */
    private void parseSchoolList(JSONArray array) throws JSONException {
        schoolsArray = array;
        cityMap = new HashMap<>();
        schoolList = new ArrayList<>();
        schoolNames = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject school = (JSONObject) array.get(i);
            cityMap.put(school.getString("city_id"), school.getString("city"));
        }
        cityNames = cityMap.values().toArray(new String[]{});
        cityIds = cityMap.keySet().toArray(new String[]{});
    }

    /**
     * Builds 100 entries, "1" to "100". Spinner position p therefore stands for seat p+1, which is
     * how both requests recover the seat number.
     */
    private void fillSeatSpinner(){
        String[] nos = new String[100];
        for (int i = 1; i < 101; i++) {
            nos[i-1] = String.valueOf(i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, nos);
        seatSpinner.setAdapter(adapter);
    }

    /**
     * Highlights the active step header and dims the other one. Step values other than 1 and 3
     * leave the colours as they are.
     */
    private void updateStepColors(int step){
        switch (step){
            case 1:
                if(kindredMode==0) {
                    step1Text.setBackgroundColor(Color.parseColor("#2c65bb"));
                    step3Text.setBackgroundColor(Color.parseColor("#b5cae2"));
                }else if(kindredMode==1){
                    step1Text.setBackgroundColor(Color.parseColor("#ffb800"));
                    step3Text.setBackgroundColor(Color.parseColor("#e0e0e0"));
                }
                break;
            case 3:
                if(kindredMode==0) {
                    step1Text.setBackgroundColor(Color.parseColor("#b5cae2"));
                    step3Text.setBackgroundColor(Color.parseColor("#2c65bb"));
                }else if(kindredMode==1){
                    step1Text.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    step3Text.setBackgroundColor(Color.parseColor("#ffb800"));
                }
                break;
        }
    }

    /**
     * Handles two different transitions depending on step. At step 1, after an SMS reply, it
     * starts the resend countdown, enables Next and reveals the code row. At step 3, after the
     * code is accepted, it swaps to the result panel.
     */
    private void startVerifyCountdown() {
        switch (step) {
            case 1:
                new CountDownTimer(60000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Uses integer division of the remaining time, so 45,300 ms left shows the
                        // resend prompt followed by "45秒)".
                        String hint = getString(R.string.account_register_send_again) + millisUntilFinished / 1000 + "秒)";
                        sendButton.setText(hint);
                    }

                    public void onFinish() {
                        sendButton.setText(R.string.account_register_send_sms_verify_code);
                        sendButton.setEnabled(true);
                        if(kindredMode==0)
                            sendButton.setBackgroundResource(R.drawable.pub_btn_blue_press39);
                        else if(kindredMode==1)
                            sendButton.setBackgroundResource(R.drawable.pub_btn_orange_press13);
                    }
                }.start();

                // Send stays disabled until the timer's onFinish restores its text, background and
                // enabled state.
                sendButton.setEnabled(false);
                nextButton.setEnabled(true);
                if(kindredMode==0) {
                    nextButton.setBackgroundResource(R.drawable.pub_btn_blue_press39);
                    sendButton.setBackgroundResource(R.drawable.pub_btn_grey_press);
                }else if(kindredMode==1){
                    nextButton.setBackgroundResource(R.drawable.pub_btn_orange_press13);
                    sendButton.setBackgroundResource(R.drawable.pub_btn_grey_press);
                }
                tipText.setText("*若未收到簡訊，可於60秒後重新發送");
                tipText.setTextColor(Color.RED);
                // The code row appears only once an SMS reply has arrived.
                codeRow.setVisibility(View.VISIBLE);
                codeText.requestFocus();
                break;
            case 2:
                break;
            case 3:
                // Shows the result panel with the student name taken from the SMS reply. Next now
                // reads "continue", and Return is hidden, though the back key still asks before
                // leaving.
                updateStepColors(step);
                step1Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);
                studentNameText.setText(studentName);
                nextButton.setText("繼續使用");
                returnButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Choosing a city filters the full school records by city_id and then opens the school dialog.
     * Any exception is printed, and the dialog is dismissed either way.
     */
    private void showCityDialog() {
        // Never true while the initial one-blank-entry array is in place, so the dialog can open
        // with a single empty row.
        if(cityNames.length<1)
            return;
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.account_register_select_city)
                .setItems(cityNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            String cityId = cityIds[which];
                            AppLog.log(className, "city_id = "+cityId);
                            schoolList = new ArrayList<>();
                            for (int i = 0; i < schoolsArray.length(); i++) {
                                JSONObject school= schoolsArray.getJSONObject(i);
                                if(school.optString("city_id").equals(cityId))
                                    schoolList.add(school);
                            }
                            schoolNames = new String[schoolList.size()];
                            for (int i = 0; i < schoolList.size(); i++) {
                                JSONObject school = schoolList.get(i);
                                schoolNames[i] = school.optString("sname");
                            }
                            showSchoolDialog();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Returns silently when the chosen city has no schools.
     */
    private void showSchoolDialog(){
        if(schoolList.size()<1)
            return;
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.account_register_select_school)
                .setItems(schoolNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            JSONObject school = schoolList.get(which);
                            // Replaces the current school and requests its term info again, which
                            // leads to a fresh class list. No progress dialog is shown for this
                            // reload.
                            schoolNo=school.optString("schno");
                            schoolName=school.optString("sname");
                            schoolNameText.setText(schoolName);

                            fetchSchoolInfo();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showMessageDialog(String title, String msg){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Adds the school number to the chosen term record, changing that object, and sends it as the
     * class request body. The reply returns as "bascls".
     */
    private void fetchBassemInfo(JSONObject bassem){
        try {
            bassem.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi appServiceApi = new AppServiceApi(this);
        appServiceApi.getBascls(session.getTargetUrlBase(), bassem);
    }

    /**
     * Requests term records for the current school and today's date; the reply returns as
     * "getBassem3".
     */
    private void fetchSchoolInfo(){
        JSONObject json = new JSONObject();
        try {
            json.put("schno", schoolNo);
            json.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi appServiceApi = new AppServiceApi(this);
        appServiceApi.getBassem3(session.getTargetUrlBase(), json);
    }

    /**
     * The reply returns as "getMobile" and may lock the phone field to the number already on the
     * account.
     */
    private void fetchMobile() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", "getMobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi appServiceApi = new AppServiceApi(this);
        appServiceApi.getAppRegister("getMobile", session.getTargetUrlBase(),json,session.getAccessToken());
    }

    /**
     * Sent from step 3; the reply returns as "getProgauth_web" and leads to openProgAuthWeb.
     */
    private void fetchByCa(){
        JSONObject json = new JSONObject();
        try {
            json.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi appServiceApi = new AppServiceApi(this);
        appServiceApi.getProgauthWeb(session.getTargetUrlBase(), json, session.getAccessToken());
    }

    /**
     * Unlike the other requests, this one goes to the fixed base URL, sending app type "1" and the
     * account's server IP.
     */
    private void fetchSchoolList(){
        JSONObject json = new JSONObject();
        try {
            json.put("app_type", "1");
            json.put("server_ip", accountData.getIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi appServiceApi = new AppServiceApi(this);
        appServiceApi.getSchoolList(session.getFixedTargetUrlBase(), json);
    }

    /**
     * Checks run in order: phone present, phone format, class list loaded. Each failure shows a
     * dialog and returns before the progress dialog appears, so no request is sent.
     */
    private void submitSmsRequest(){
        if (phoneText.getText().length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // Ten digits starting with 09: "0912345678" passes, while "912345678" and "09123456789"
        // fail.
        String chkPattern = "^09[0-9]{8}$";
        // 如果不是符合要求的格式
        if (isPatternMismatch(chkPattern,phoneText)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        if (classList == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_cant_get_class)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject json = new JSONObject();
        try {
            int index = classSpinner.getSelectedItemPosition();
            // classList is loaded here: it stays null until the "bascls" response fills it, and
            // that case returned above.
            final JSONObject cls = classList.get(index);
            AppLog.log(className, "cls = "+cls);
            json.put("method", "getNewParRelSMS");
            json.put("schno", schoolNo);
            if(cls.getString("classid").startsWith("0")){
                json.put("birthday", birthday);
            }else{
                // Seat comes from the spinner position; position 4 sends "5".
                json.put("seatno", String.valueOf(seatSpinner.getSelectedItemPosition() + 1));
            }
            json.put("classno", cls.getString("classid"));
            json.put("phone", phoneText.getText().toString());
            json.put("deviceid", session.getDeviceId());
            json.put("idno",accountData.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServerApi appServerApi = new AppServerApi(this);
        // The body carries method "getNewParRelSMS", but the reply is delivered to onSuccess under
        // the name "getParRegSMS".
        appServerApi.insertAppRegisterByType("getParRegSMS", session.getTargetUrlBase(), json, session.getAccessToken());
    }

    /**
     * Repeats the phone checks, then requires a verification code. It sends the same identifying
     * fields as the SMS request plus authcode.
     */
    private void submitRegistration(){
        if (phoneText.getText().length()<1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        String chkPattern = "^09[0-9]{8}$";
        // 如果不是符合要求的格式
        if (isPatternMismatch(chkPattern,phoneText)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        if (codeText.getText().length()<1){
            new AlertDialog.Builder(this)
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

        JSONObject json = new JSONObject();
        try {
            int index = classSpinner.getSelectedItemPosition();
            final JSONObject cls = classList.get(index);
            AppLog.log(className, "cls = "+cls);
            json.put("method", "newParrel");
            json.put("schno", schoolNo);
            if(cls.getString("classid").startsWith("0")){
                json.put("birthday", birthday);
            }else{
                json.put("seatno", String.valueOf(seatSpinner.getSelectedItemPosition() + 1));
            }
            json.put("classno", cls.getString("classid"));
            json.put("phone", phoneText.getText().toString());
            json.put("deviceid", session.getDeviceId());
            json.put("idno",accountData.getIdentity());
            json.put("authcode",codeText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServerApi appServerApi = new AppServerApi(this);
        // The reply arrives as "newParrel", where its "value" field decides whether the code was
        // accepted.
        appServerApi.insertAppRegisterByType("newParrel", session.getTargetUrlBase(), json, session.getAccessToken());
    }

    /**
     * Shared by the Return button and the back key. The screen closes only after the user confirms
     * leaving.
     */
    @Override
    public void onCancel() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(R.string.account_newrel_not_finished_want_leave)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * These ActionListener callbacks take no action on this screen.
     */
    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * Closes the current progress dialog first. Term and class failures show a fixed message; any
     * other failure shows the server's message.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        AppLog.log(className, "ApiName = "+apiName+" para = "+jsonObject);
        loadingDialog.dismiss();

        switch (apiName){
            case "getBascls":
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm,
                        null).show();
                break;
            case "getBassem3":
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm,
                        null).show();
                break;
            default:
                String msg;
                try {
                    if(jsonObject.has("message")){
                        msg = jsonObject.getString("message");
                    }else{
                        msg = getString(R.string.unkoown_error);
                    }
                    // Keeps the text after the first colon, so "E12:號碼錯誤" becomes "號碼錯誤". With no
                    // colon, indexOf gives -1, the start becomes 0, and the whole message is kept.
                    msg = msg.substring(msg.indexOf(":") + 1);
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg)
                            .setPositiveButton(R.string.confirm, null).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }

    //隱藏软键盘
    public void hideKeyboard(View view) {
        // A null view is ignored. Otherwise the view's window token is handed to the input method
        // manager to hide the keyboard.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dispatches on apiName. A JSONException thrown by a handler propagates to the caller, and
     * names not listed here are ignored.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject para) throws JSONException {
        AppLog.log(className, "ApiName = "+apiName+" para = "+jsonArray);

        switch (apiName){
            case "bascls":{
                // An empty class list closes the dialog directly here, because fillClassSpinner,
                // which would count it down, is not reached.
                if (jsonArray.length()<1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                    break;
                }

                fillClassSpinner(jsonArray);
                break;
            }
            case "getBassem3":{
                JSONObject bassem = null;
                // A "real_bassem" object in para takes precedence; otherwise the last record in
                // the reply is used.
                if (para.has("real_bassem")) {
                    bassem = para.getJSONObject("real_bassem");
                }else if (jsonArray.length() > 0) {
                    bassem = jsonArray.getJSONObject(jsonArray.length() - 1);
                }

                // Without a term record the class request cannot be built, so the chain stops here
                // with a notice.
                if (bassem==null){
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    loadingDialog.dismiss();
                    break;
                }

                fetchBassemInfo(bassem);
                break;
            }
            case "getSchoolList":{
                parseSchoolList(jsonArray);
                break;
            }
            case "getMobile": {
                AppLog.log(className, apiName + " extra =" + para);
                // When there is no reply row or the mobile is blank, the phone field stays
                // editable.
                if (jsonArray.length() > 0) {
                    JSONObject extra = jsonArray.optJSONObject(0);
                    String mobile = extra.optString("mobile");
                    if (!StringUtil.isBlank(mobile)) {
                        phoneText.setText(mobile);
                        // The number is still written into phoneText because both requests read
                        // from it; the visible field becomes the read-only unableMobileText.
                        phoneText.setEnabled(false);

                        unableMobileText.setText(mobile);
                        phoneText.setVisibility(View.GONE);
                        unableMobileText.setVisibility(View.VISIBLE);

                        // A hint supplied in para takes precedence over the built-in text, which
                        // embeds the mobile number.
                        final String hint = para.has("unable_change_mobile_hint") ? para.optString("unable_change_mobile_hint") : String.format("您目前登入的是%s，限以此門號新增子女，若要以別的門號新增子女，請重新註冊/登入", mobile);
                        unableMobileText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessageDialog(getString(R.string.notice), hint);
                            }
                        });
                    }
                }
                // Counts toward closing the opening dialog whether or not a mobile number came
                // back.
                hideLoadingWhenDone();
                break;
            }
            case "getProgauth_web":{
                openProgAuthWeb(jsonArray);
                break;
            }
            case "getParRegSMS":{
                // The student name from para, or an empty string if absent, is shown later on the
                // step-3 panel.
                smsCount++;
                studentName = para.has("stdname")?para.getString("stdname"):"";
                startVerifyCountdown();
                loadingDialog.dismiss();
                break;
            }
            case "newParrel": {
                JSONObject data = jsonArray.getJSONObject(0);
                // A value below 1 means the code was rejected. step stays 1, so the user can
                // correct the code and press Next again.
                if (data.getInt("value") < 1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                } else {
                   loadingDialog.dismiss();
                   loadingDialog.dismiss();
                   // step must be set before startVerifyCountdown, which branches on it to show
                   // the step-3 panel.
                   step=3;
                   startVerifyCountdown();
                }
                break;
            }
        }
    }
}
