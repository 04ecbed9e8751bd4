/*
 * Registers a parent's phone and device against a student, chosen by school, class and seat
 * number. When the activity is launched with the addDevice extra, it instead binds this device to
 * a phone that is already registered. Setup starts in onCreate with a district lookup. Picking a
 * district fetches schools, and picking a school fetches the term record and then the class list.
 * Every server reply comes back through onSuccess or onFailure, keyed by the API name. Sending the
 * SMS code reveals the auth code and parent name fields, and a code the server accepts swaps
 * step1Layout for step2Layout.
 */
package tw.com.gartavan.app.scss12.schapp.account.hualien;

import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.util.DateTools;
import app.util.DensityUtil;
import app.util.TextUtil;

import android.app.AlertDialog;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as the ApiCallback for every AppServiceApi and AppServerApi it creates, so all responses
 * for this screen funnel into the one onSuccess switch and the one onFailure handler.
 */
public class AccountParentRegisterHuaLienActivity extends NetworkStatusActivity implements ApiCallback {
    private ScrollView scrollView;

    private ConstraintLayout step1Layout;
    private AlleTextView phoneText;
    private AlleTextView memoText;
    private AlleTextView authcodeText;
    private AlleTextView sendBtn;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText authcodeEdit;
    private LinearLayout leftBtn;
    private LinearLayout rightBtn;

    private ConstraintLayout step2Layout;
    private AlleTextView name2Text;
    private AlleTextView phone2Text;
    private LinearLayout loginBtn;

    private AlertDialog listDialog;
    /**
     * Class rows from the bascls reply; each object gets a "name" copy of "classname" so
     * NameListAdapter can display it, and the adapter writes a "selected" flag into these same
     * objects.
     */
    private ArrayList<JSONObject> classList;
    /**
     * Null until the class list loads; in normal mode sendSmsCode and submitRegistration refuse to
     * proceed while it is null, and its "classid" is sent as classno.
     */
    private JSONObject selectedClass;
    /**
     * Built from the "namelist" extra of the SMS send reply, one object per name, so the parent
     * picker reports an error until a code has been sent.
     */
    private ArrayList<JSONObject> parentNameList;
    /**
     * Defaults to the first parent name once the SMS reply arrives; its "name" is sent as parname
     * on submit.
     */
    private JSONObject selectedParent;
    /**
     * Replaced by every method that starts a request and dismissed by the matching reply handler
     * or by onFailure; the one shown when a school is picked stays up across the term and class
     * requests until the class list is parsed.
     */
    private AutoDismissProgressDialog loadingDialog;
    private AlleTextView schoolNameText;
    private AlleTextView classText;
    private AlleTextView parnameText;
    private String studentName;
    /**
     * Parallel to schoolIds by index; both arrays are rebuilt on each school list reply, and the
     * picker index reads from both.
     */
    private String[] schoolNames;
    private String[] schoolIds;
    /**
     * Parallel to districtIds by index, filled from city_list in the district reply; both stay
     * null until that reply arrives.
     */
    private String[] districtNames;
    private String[] districtIds;
    /**
     * Set when a school is picked; sent as schno in the term, class, SMS and submit requests.
     */
    private String schoolNo;
    private String schoolName;
    private String schoolYear;
    private String semester;
    private String stdId;
    private final String className = "AccountParentRegisterHuaLienActivity";
    /**
     * When true, the flow skips the school, class, seat and parent checks and uses the
     * addDeviceSms and addDevice methods.
     */
    private boolean isAddDevice = false;

    private LinearLayout classBtn;
    private LinearLayout parnameBtn;
    private AlleTextView schoolName2Text;
    private AlleTextView step1Tab;
    private AlleTextView step2Tab;
    private AlleTextView titleText;
    private AlleTextView classTitleText;
    private AlleTextView parnameTitleText;
    private AlleTextView schoolNameLabel;
    private AlleTextView numberLabel;
    private AlleTextView noteLabel;
    private AlleTextView successText;
    private AlleTextView hintText;
    private EditText seatNoEdit;
    private FlexboxLayout classLayout;
    /**
     * Either "cls" or "name", set just before a picker opens so the shared row click in
     * NameListAdapter knows whether to update the class or the parent selection.
     */
    private String pickType;
    private ConstraintLayout accountInfoLayout;
    /**
     * Counts successful SMS send replies, including ones that report the number is already
     * registered; from the third one on, the send button first shows a warning dialog.
     */
    private int sendCount = 0;

    /**
     * Must run before setupViews, which reads isAddDevice to hide the school and class inputs; the
     * flag defaults to false when the extra is absent.
     */
    private void readAddDeviceFlag(){
        Intent intent = getIntent();
        isAddDevice = intent.getBooleanExtra("addDevice",false);

    }

    /**
     * Only wires listeners onto view fields, so findViews must have run first or every call here
     * would hit a null view.
     */
    private void setupListeners() {

        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The app-wide rapid-click guard keeps a double tap from firing two SMS requests.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                DensityUtil.hideKeyboard(AccountParentRegisterHuaLienActivity.this, phoneEdit);

                // With sendCount at 3 or more, the warning dialog appears and the send happens
                // only if the user confirms; choosing cancel sends nothing.
                if (sendCount >= 3) {
                    new AlertDialog.Builder(AccountParentRegisterHuaLienActivity.this).setTitle(R.string.notice).setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendSmsCode();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                } else {
                    sendSmsCode();
                }
            }
        });
        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                DensityUtil.hideKeyboard(AccountParentRegisterHuaLienActivity.this, authcodeEdit);
                submitRegistration();
            }
        });

        // Returns the typed phone number as the account extra with RESULT_OK, the same result
        // onActivityResult produces for request code 100.
        loginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                final String account = phoneEdit.getText().toString();
                intent.putExtra("account", account);
                setResult(RESULT_OK, intent);
                finish();

            }
        });
        // Closes without setting a result.
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        classBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                // Set before opening so the adapter row click assigns selectedClass rather than
                // selectedParent.
                pickType = "cls";
                showClassPicker();
            }
        });

        parnameBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                pickType = "name";
                showParentPicker();
            }
        });
        // The Go action on the phone field triggers a send only while sendBtn is enabled, so it
        // cannot bypass the 60 second countdown that disables the button. Returning false lets the
        // default editor handling run as well.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO && sendBtn.isEnabled()) {
                    sendBtn.performClick();
                }
                return false;
            }
        });
        // The Go action on the code field runs the submit button's click, rapid-click guard
        // included.
        authcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    rightBtn.performClick();
                }
                return false;
            }
        });
        // Tapping the school name first asks for a district from the arrays filled by the district
        // reply. The district chosen here drives the school list request, whose reply opens the
        // school picker.
        schoolNameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AccountParentRegisterHuaLienActivity.this)
                        .setCancelable(false)
                        .setTitle("請選擇鄉鎮區")
                        .setSingleChoiceItems(districtNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The index is valid for districtIds because the dialog was built
                                // from the parallel districtNames array.
                                String cityId = districtIds[which];
                                fetchDistricts(cityId);
                            }
                        }).setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    /**
     * Rebuilds classList from the class reply, copying classname into name for display, and
     * preselects the first class. The caller has already returned on an empty reply, so get(0) has
     * an element. This method also dismisses the loading dialog that has stayed up since the
     * school was picked.
     */
    private void parseClassList(JSONArray result) throws JSONException {
        classList = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject obj = result.getJSONObject(i);
            obj.put("name", obj.opt("classname"));
            classList.add(obj);
        }

        selectedClass = classList.get(0);
        classText.setText(selectedClass.optString("name"));

        loadingDialog.dismiss();
    }

    /**
     * Binds all view fields. Several generic layout ids are bound here to the step tabs, the title
     * and the labels, so the field names, not the ids, tell what each view is used for.
     */
    private void findViews() {

        scrollView = findViewById(R.id.scrollView);

        step1Layout = findViewById(R.id.step1Layout);
        phoneText = findViewById(R.id.phoneText);
        memoText = findViewById(R.id.memoText);
        authcodeText = findViewById(R.id.authcodeText);
        sendBtn = findViewById(R.id.sendBtn);
        nameEdit = findViewById(R.id.nameEdit);
        phoneEdit = findViewById(R.id.phoneEdit);
        authcodeEdit = findViewById(R.id.authcodeEdit);
        leftBtn = findViewById(R.id.leftBtn);
        rightBtn = findViewById(R.id.rightBtn);

        step2Layout = findViewById(R.id.step2Layout);
        name2Text = findViewById(R.id.name2Text);
        phone2Text = findViewById(R.id.phone2Text);
        loginBtn = findViewById(R.id.loginBtn);
        schoolNameText = findViewById(R.id.schnameText);
        classTitleText = findViewById(R.id.classTitleText);
        classText = findViewById(R.id.classText);
        parnameTitleText = findViewById(R.id.parnameTitleText);
        parnameText = findViewById(R.id.parnameText);

        classLayout = (FlexboxLayout) findViewById(R.id.classLayout);
        seatNoEdit = findViewById(R.id.seatnoEdit);
        classBtn = (LinearLayout) findViewById(R.id.classBtn);
        parnameBtn = (LinearLayout) findViewById(R.id.parnameBtn);
        schoolName2Text = (AlleTextView) findViewById(R.id.schname2Text);
        step1Tab = (AlleTextView) findViewById(R.id.textView72);
        step2Tab = (AlleTextView) findViewById(R.id.textView74);
        titleText = (AlleTextView) findViewById(R.id.textView70);
        schoolNameLabel = (AlleTextView) findViewById(R.id.tv_schname);
        numberLabel = (AlleTextView) findViewById(R.id.tv_number);
        noteLabel = (AlleTextView) findViewById(R.id.textView1);
        successText = (AlleTextView) findViewById(R.id.par_text);
        hintText = (AlleTextView) findViewById(R.id.tv_hint);
        accountInfoLayout = (ConstraintLayout) findViewById(R.id.account_info);
    }

    /**
     * In add-device mode, hides the school, class and seat inputs and relabels the two step tabs.
     * The phone field is prefilled from the optional phone extra, or left empty.
     */
    private void setupViews() {
        classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring)));
        phoneText.setText(Html.fromHtml(getString(R.string.phonetitlestring)));
        authcodeText.setText(Html.fromHtml(getString(R.string.authcodetitlestring)));
        parnameTitleText.setText(Html.fromHtml(getString(R.string.parnametitlestring)));
        if (isAddDevice) {
            titleText.setText("新增裝置");
            schoolNameLabel.setVisibility(View.GONE);
            schoolNameText.setVisibility(View.GONE);
            classTitleText.setVisibility(View.GONE);
            numberLabel.setVisibility(View.GONE);
            classLayout.setVisibility(View.GONE);
            step1Tab.setText("1.資料驗證");
            step2Tab.setText("2.作業成功");

        }
        // INVISIBLE rather than GONE keeps these rows' space in the layout. The insertAppRegister
        // reply makes the code row visible, and makes the parent row visible or GONE depending on
        // the mode.
        parnameTitleText.setVisibility(View.INVISIBLE);
        parnameBtn.setVisibility(View.INVISIBLE);
        authcodeText.setVisibility(View.INVISIBLE);
        authcodeEdit.setVisibility(View.INVISIBLE);
        String phone = getIntent().hasExtra("phone") ? getIntent().getStringExtra("phone") : "";
        phoneEdit.setText(phone);
    }

    /**
     * Opens the shared list dialog over classList. The row click in NameListAdapter sets
     * selectedClass and dismisses listDialog, so pickType must already be "cls". An empty or
     * unloaded list shows a notice instead.
     */
    private void showClassPicker() {
        if (classList == null || classList.size() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("班級資料異常")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        TextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        View closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);


        titleText.setText("選擇班級");
        NameListAdapter adapter = new NameListAdapter(this, classList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Kept in the field so both the adapter's row click and the close button can dismiss it.
        // The transparent window background lets the inflated layout draw its own frame.
        listDialog = builder.create();
        listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listDialog.dismiss();
            }
        });
        listDialog.show();
    }

    /**
     * Same dialog as showClassPicker, but over parentNameList, which is filled only after an SMS
     * send reply; pickType must already be "name".
     */
    private void showParentPicker() {
        if (parentNameList == null || parentNameList.size() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("家長資料異常")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        TextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        View closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);

        titleText.setText("選擇家長姓名");
        NameListAdapter adapter = new NameListAdapter(this, parentNameList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        listDialog = builder.create();
        listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listDialog.dismiss();
            }
        });
        listDialog.show();
    }

    /**
     * Receives the term record chosen in the getBassem3 branch, adds schno to it, and sends the
     * whole object as the class query, so seyear, sesem and the record's other fields go along. A
     * JSONException only prints a trace, and the request still goes out.
     */
    private void checkSchoolInfo(JSONObject parameter) {
        try {
            parameter.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi api = new AppServiceApi(this);
        api.getBascls(SchoolApp.getInstance().getTargetUrlBase(), parameter);
    }

    /**
     * Starts the chain that ends in the class list. The getBassem3 branch does not dismiss the
     * dialog shown here on success; it is dismissed only after the class reply, on an error
     * notice, or in onFailure.
     */
    private void requestBassemInfo() {
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject parameter = new JSONObject();
        try {
            parameter.put("schno", schoolNo);
            parameter.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi api = new AppServiceApi(this);
        api.getBassem3(SchoolApp.getInstance().getTargetUrlBase(), parameter);
    }

    /**
     * Posts the chosen city_id and the app type to getSchoolList on the fixed base URL. No loading
     * dialog is shown, and the reply handler builds and opens the school picker.
     */
    private void fetchDistricts(String cityId){
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("city_id", cityId);
            parameter.put("app_type", getString(R.string.app_type));

            AppServiceApi api = new AppServiceApi(this);
            api.getSchoolList(SchoolApp.getInstance().getFixedTargetUrlBase(), parameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks inputs in order and stops at the first failure with a notice: class and seat (normal
     * mode only), then a non-empty phone, then a phone matching 09 followed by eight digits. For
     * example, 0912345678 passes and 091234567 fails. When all checks pass it posts to
     * insertAppRegister, whose reply counts the send, starts the countdown and reveals the code
     * fields.
     */
    private void sendSmsCode() {
        if (selectedClass == null && !isAddDevice) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_class)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (seatNoEdit.getText().length() < 1 && !isAddDevice) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject parameter = new JSONObject();
        try {
            // Add-device mode sends only the method, the phone and the device id, with no school,
            // class or seat.
            if (isAddDevice) {
                parameter.put("method", "addDeviceSms");
                parameter.put("phone", phoneEdit.getText().toString());
                parameter.put("deviceid", SchoolApp.getInstance().getDeviceId());

            } else {

                // Seat numbers shorter than two characters get a leading zero: "7" becomes "07",
                // while "12" and "123" are sent unchanged.
                String seatno = seatNoEdit.getText().toString();
                if (seatno.length() < 2) {
                    seatno = "0" + seatno;
                }

                // Normal registration sends an empty method with the school, class, seat, phone
                // and device id; selectedClass is non-null here because of the check above.
                parameter.put("method", "");
                parameter.put("schno", schoolNo);
                parameter.put("classno", selectedClass.opt("classid"));
                parameter.put("seatno", seatno);
                parameter.put("phone", phoneEdit.getText().toString());
                parameter.put("deviceid", SchoolApp.getInstance().getDeviceId());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi api = new AppServiceApi(this);
        api.insertAppRegister(SchoolApp.getInstance().getTargetUrlBase(), parameter);
    }

    /**
     * Repeats the sendSmsCode checks, then requires a parent (normal mode only) and a non-empty
     * code before posting to updateAppRegister. Class, seat and phone are read again from the
     * form, so editing them after the SMS was sent changes what is submitted.
     */
    private void submitRegistration() {
        if (selectedClass == null && !isAddDevice) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_class)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (seatNoEdit.getText().length() < 1 && !isAddDevice) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        if (selectedParent == null && !isAddDevice) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_parname)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (authcodeEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject parameter = new JSONObject();
        try {
            if (isAddDevice) {
                parameter.put("method", "addDevice");
                parameter.put("phone", phoneEdit.getText().toString());
                parameter.put("deviceid", SchoolApp.getInstance().getDeviceId());
                parameter.put("authcode", authcodeEdit.getText().toString());

            } else {
                String seatno = seatNoEdit.getText().toString();
                // Same two-digit padding as in sendSmsCode, so both requests name the seat the
                // same way.
                if (seatno.length() < 2) {
                    seatno = "0" + seatno;
                }

                parameter.put("method", "");
                parameter.put("schno", schoolNo);
                parameter.put("classno", selectedClass.opt("classid"));
                parameter.put("seatno", seatno);
                parameter.put("phone", phoneEdit.getText().toString());
                parameter.put("deviceid", SchoolApp.getInstance().getDeviceId());
                parameter.put("authcode", authcodeEdit.getText().toString());
                parameter.put("parname", selectedParent.opt("name"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi api = new AppServiceApi(this);
        api.updateAppRegister(SchoolApp.getInstance().getTargetUrlBase(), parameter);
    }

    /**
     * First request of the screen, called from onCreate. It asks the fixed base URL for the
     * district list of the given country_id, and the reply fills districtIds and districtNames and
     * dismisses the dialog shown here.
     */
    protected void loadUrlBase() {
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("country_id", "10015");
            AppServerApi api = new AppServerApi(this);
            AppLog.d(className, "getFixedTargetURLBase = " + SchoolApp.getInstance().getFixedTargetUrlBase());
            api.fetchAddrGencity(SchoolApp.getInstance().getFixedTargetUrlBase(), parameter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared failure handler for every request: dismisses the current loading dialog and shows the
     * server message after its first colon. For example, "E01:Wrong code" shows "Wrong code"; with
     * no colon, indexOf returns -1, so the start index is 0 and the whole text is kept. Any
     * exception here, such as a null result, is only printed.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {

        AppLog.d(className, "ApiName = " + apiName + " para = " + result);

        try {
            loadingDialog.dismiss();
            String error = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            error = error.substring(error.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(error)
                    .setPositiveButton(R.string.confirm, null).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A child activity that finishes with RESULT_OK for request code 100 ends this screen the same
     * way as the login button, passing the phone as the account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 100) {
            final Intent intent = new Intent();
            final String account = phoneEdit.getText().toString();
            intent.putExtra("account", account);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Order matters: views are bound before setupListeners and setupViews use them, and the
     * addDevice flag is read before setupViews hides fields by it. loadUrlBase then starts the
     * district request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_register_hualien);
        SchoolApp.getInstance().registerActivity(this);

        findViews();
        setupListeners();

        readAddDeviceFlag();

        setupViews();

        loadUrlBase();

        schoolNameText.setText("請選擇學校");

        // ADJUST_PAN pans the window so the focused field stays visible when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    /**
     * Dispatches each reply by apiName. Branches that finish a request dismiss loadingDialog,
     * except getBassem3, which leaves it up for the class request, and getSchoolList, whose
     * request showed none.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extras) throws JSONException {
        AppLog.d(className, "ApiName = " + apiName + " para = " + result);
        switch (apiName) {
            case "getAddrGencity":

                loadingDialog.dismiss();

                // A missing first element or city_list falls back to an empty value, leaving
                // zero-length district arrays rather than null ones.
                JSONObject obj = result.optJSONObject(0) == null ? new JSONObject() : result.optJSONObject(0);
                JSONArray districts = obj.optJSONArray("city_list") == null ? new JSONArray() : obj.optJSONArray("city_list");

                districtIds = new String[districts.length()];
                districtNames = new String[districts.length()];

                for (int i = 0; i < districts.length(); i++) {
                    JSONObject data = districts.optJSONObject(i);
                    String cityId = data.optString("city_id");
                    String cityName = data.optString("city");
                    districtIds[i] = cityId;
                    districtNames[i] = cityName;
                }
                break;

            case "getSchoolList":

                schoolIds = new String[result.length()];
                schoolNames = new String[result.length()];

                for (int i = 0; i < result.length(); i++) {
                    JSONObject data = result.optJSONObject(i);
                    String schoolNo = data.optString("schno");
                    // Uses sname, falling back to name when sname is blank.
                    String schoolName = StringUtil.isBlank(data.optString("sname")) ? data.optString("name") : data.optString("sname");
                    schoolIds[i] = schoolNo;
                    schoolNames[i] = schoolName;
                }
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("請選擇學校")
                        .setSingleChoiceItems(schoolNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // schoolIds and schoolNames share indexes, so which selects the
                                // matching id and label.
                                schoolNo = schoolIds[which];
                                schoolName = schoolNames[which];
                                schoolNameText.setText(schoolName);
                                requestBassemInfo();
                            }
                        }).setNegativeButton("取消", null)
                        .show();
                break;

            case "getBassem3":

                JSONObject bassem = null;
                // A real_bassem object in extras takes priority; otherwise the last row of result
                // is used. With neither, a notice is shown and the flow stops before any class
                // request.
                if (extras.has("real_bassem")) {
                    bassem = extras.getJSONObject("real_bassem");
                } else if (result.length() > 0){
                    bassem = result.getJSONObject(result.length()-1);
                }
                if (bassem != null) {
                    schoolYear = bassem.optString("seyear");
                    semester = bassem.optString("sesem");
                    checkSchoolInfo(bassem);
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                    return;
                }
                break;


            case "bascls":

                // An empty class list stops here with a notice, which is what guarantees
                // parseClassList an element 0.
                if (result.length() < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                    return;
                }
                parseClassList(result);

                break;

            case "insertAppRegister":
                // Counted before the already-registered check, so that reply also moves sendCount
                // toward the warning threshold.
                sendCount++;
                loadingDialog.dismiss();

                // A true login flag in extras means the phone and device are already registered.
                // Only a notice is shown: no countdown starts and the code fields stay hidden.
                boolean isLogin = extras.has("login") && extras.getBoolean("login");

                if (isLogin) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                // Keeps sendBtn disabled for 60 seconds and relabels it every second with the
                // whole seconds left; for example, 42300 ms left shows 42. onFinish restores the
                // label and re-enables the button.
                new CountDownTimer(60000, 1000) {
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }

                    public void onTick(long millisUntilFinished) {
                        String text = getString(R.string.account_register_send_again) + (millisUntilFinished / 1000) + "秒)";
                        sendBtn.setText(text);
                    }
                }.start();
                sendBtn.setEnabled(false);

                parnameTitleText.setVisibility(isAddDevice ? View.GONE : View.VISIBLE);
                parnameBtn.setVisibility(isAddDevice ? View.GONE : View.VISIBLE);

                authcodeText.setVisibility(View.VISIBLE);
                authcodeEdit.setVisibility(View.VISIBLE);

                if (!isAddDevice) {
                    // Normal mode only: stores the student name for the step 2 summary, builds the
                    // parent list from namelist, preselects its first name, and scrolls down to
                    // the newly shown fields.
                    studentName = extras.has("stdname") ? extras.getString("stdname") : "";
                    JSONArray nameArr = extras.optJSONArray("namelist");
                    parentNameList = new ArrayList<>();
                    for (int i = 0; i < nameArr.length(); i++) {
                        String name = nameArr.getString(i);
                        JSONObject nameObj = new JSONObject();
                        nameObj.put("name", name);
                        parentNameList.add(nameObj);
                    }
                    selectedParent = parentNameList.get(0);
                    parnameText.setText(selectedParent.optString("name"));
                    stdId = extras.optString("stdid");
                    scrollView.smoothScrollTo(0, SchoolApp.getInstance().getScreenHeight());
                }

                break;
            case "updateAppRegister":

                // A value below 1 in the first row means the code was rejected. The form stays on
                // step 1, so the user can correct the code and submit again.
                int value = result.getJSONObject(0).getInt("value");
                if (value < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                    return;
                }

                loadingDialog.dismiss();

                // Switches to step 2, recolours both tabs and hides both navigation buttons,
                // leaving loginBtn as the way out.
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);

                step1Tab.setBackgroundColor(Color.parseColor("#b5cae2"));
                step2Tab.setBackgroundColor(Color.parseColor("#2c65bb"));

                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);

                // Add-device mode shows only the success text. Normal mode fills the summary with
                // the student name, the phone and the school name.
                if (isAddDevice) {
                    successText.setText("裝置綁定成功");
                    hintText.setVisibility(View.GONE);
                    accountInfoLayout.setVisibility(View.GONE);
                    schoolName2Text.setVisibility(View.GONE);
                    name2Text.setVisibility(View.GONE);
                } else {
                    name2Text.setText(studentName);
                    phone2Text.setText(phoneEdit.getText().toString());
                    schoolName2Text.setText(schoolName);
                    accountInfoLayout.setVisibility(View.VISIBLE);
                }
                break;

            // Same countdown and code-field reveal as insertAppRegister, but without the send
            // count, the login check or the parent list.
            case "insert_app_sub_tea_register":
                loadingDialog.dismiss();

                new CountDownTimer(60000, 1000) {
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }

                    public void onTick(long millisUntilFinished) {
                        String text = getString(R.string.account_register_send_again) + (millisUntilFinished / 1000) + "秒)";
                        sendBtn.setText(text);
                    }
                }.start();
                sendBtn.setEnabled(false);

                authcodeText.setVisibility(View.VISIBLE);
                authcodeEdit.setVisibility(View.VISIBLE);
                break;
            // Moves to step 2 like updateAppRegister, showing the name typed into nameEdit and the
            // phone.
            case "update_app_sub_tea_register":
                loadingDialog.dismiss();

                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);

                step1Tab.setBackgroundColor(Color.parseColor("#e0e0e0"));
                step2Tab.setBackgroundColor(Color.parseColor("#ffb800"));
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);

                name2Text.setText(nameEdit.getText().toString());
                phone2Text.setText(phoneEdit.getText().toString());
                break;

            default:
                break;
        }
    }

    /**
     * Lists the given JSON objects by their name field for both pickers. It holds the caller's
     * list itself, so the selected flags it writes stay on the objects in classList or
     * parentNameList and show again the next time that picker opens.
     */
    public class NameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<JSONObject> items;

        public NameListAdapter(final Context context, final ArrayList<JSONObject> models) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = models;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            NameViewHolder holder = (NameViewHolder) viewholder;

            JSONObject obj = items.get(position);
            // An absent selected flag reads as false, so rows start unhighlighted.
            boolean selected = obj.optBoolean("selected");
            holder.layout.setSelected(selected);

            String name = obj.optString("name");
            holder.nameText.setText(name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
            View rowView = inflater.inflate(R.layout.dialog_sms_par_reg_item, viewgroup, false);
            return new NameViewHolder(rowView);
        }

        class NameViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;

            NameViewHolder(View view) {
                super(view);
                this.layout = (LinearLayout) view.findViewById(R.id.layout);
                this.nameText = (AlleTextView) view.findViewById(R.id.nameText);

                this.layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative adapter position means the row is no longer bound to an item,
                        // so the click is ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        try {
                            // Clears every flag before marking the tapped row, so at most one row
                            // shows as selected.
                            for (int i = 0; i < items.size(); i++) {
                                items.get(i).put("selected", false);
                            }

                            JSONObject obj = items.get(getAdapterPosition());
                            obj.put("selected", true);
                            NameListAdapter.this.notifyDataSetChanged();

                            // pickType, set by the button that opened the picker, decides which
                            // selection this click updates; any value other than "cls" updates the
                            // parent.
                            if (pickType.equals("cls")) {
                                selectedClass = obj;
                                classText.setText(selectedClass.optString("name"));
                            } else {
                                selectedParent = obj;
                                parnameText.setText(selectedParent.optString("name"));
                            }
                            listDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
