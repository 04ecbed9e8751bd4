/*
 * Runs a two-step parent registration. The user picks a district and a school, which fetches that
 * school's semester and then its class list. The user then enters a class, a seat number or (for
 * kindergarten classes) a birthday, and a mobile number, and requests an SMS code. The send reply
 * reveals a parent-name picker and a code field. Submitting the code either reports a wrong code
 * or switches to step two, whose login button returns the phone number as the "account" result.
 * Each server reply arrives in onSuccess or onFailure keyed by API name, and each request replaces
 * the shared progressDialog those handlers dismiss.
 */
package tw.com.gartavan.app.scss12.schapp.account.kinmen;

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

import app.callback.ApiCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import app.api.AppServiceApi;
import app.api.AppServerApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.base.NetworkStatusActivity;

/**
 * The API objects below are constructed with this activity, and their replies are handled here in
 * onSuccess and onFailure, switched on the API name the request produced.
 */
public class AccountParentRegisterKinMenActivity extends NetworkStatusActivity implements ApiCallback {
    private final String TAG = "AccountParentRegisterKinMenActivity";
    private ConstraintLayout step1Layout;
    private ConstraintLayout step2Layout;
    private AlleTextView schoolNameText;
    private AlleTextView classTitleText;
    private AlleTextView classText;
    private AlleTextView parentTitleText;
    private AlleTextView parentNameText;
    private AlleTextView schoolName2Text;
    private AlleTextView phoneText;
    private AlleTextView memoText;
    private AlleTextView authCodeText;
    private AlleTextView sendBtn;
    private AlleTextView name2Text;
    private AlleTextView phone2Text;
    private AlleTextView stepTab1Text;
    private AlleTextView seatNoText;
    private AlleTextView stepTab2Text;
    private AlleTextView dateText;
    private LinearLayout leftBtn;
    private LinearLayout rightBtn;
    private LinearLayout classBtn;
    private LinearLayout parentNameBtn;
    private EditText nameEdit;
    private EditText seatNoEdit;
    private EditText phoneEdit;
    private EditText authCodeEdit;
    private LinearLayout dateLayout;
    private LinearLayout loginBtn;

    private FlexboxLayout classLayout;
    private ScrollView scrollView;
    /**
     * Shared by the class picker and the parent picker; a row click in ChoiceAdapter dismisses
     * whichever of the two was created last.
     */
    private AlertDialog choiceDialog;
    /**
     * Built by applyClassList from the class reply; each entry gets a "name" copied from
     * "classname" so ChoiceAdapter can label it, and also carries the "selected" flag the adapter
     * writes.
     */
    private ArrayList<JSONObject> classList;
    /**
     * Rebuilt from the "namelist" strings of each send reply, one JSONObject per name holding only
     * a "name" key.
     */
    private ArrayList<JSONObject> parentList;
    /**
     * Its "classid" decides the kindergarten case: an id starting with "0" replaces seat number
     * entry with a birthday, both on screen and in the request bodies.
     */
    private JSONObject selectedClass;
    private JSONObject selectedParent;
    /**
     * Set to "cls" or "name" just before a picker opens; ChoiceAdapter reads it to decide whether
     * the tapped row becomes selectedClass or selectedParent.
     */
    private String pickTarget;
    /**
     * Replaced by every request that shows progress; the reply and failure handlers dismiss
     * whichever instance is current at that moment.
     */
    private AutoDismissProgressDialog progressDialog;

    /**
     * birthday starts as DateTools.currentTimestamp(8) and is overwritten by the date picker as a
     * yyyyMMdd string. Validation checks whether dateText still shows its placeholder, not this
     * field. studentName and studentId come from the send reply, schoolNo and schoolName from the
     * school chooser, and schoolYear and semester from the semester reply.
     */
    private String studentName, studentId, schoolNo, schoolName, schoolYear, semester, birthday = DateTools.currentTimestamp(8);
    /**
     * Counts send replies; once it reaches 3, a further tap on the send button first shows a
     * warning and sends only if confirmed. For example, after three sends the fourth tap warns.
     */
    private int sendCount = 0;
    DatePickerDialog datePicker;

    /**
     * Holds the last picked birthday so the date picker reopens on it; starts at the current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Parses the yyyyMMdd string built in onDateSet back into calendar.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_register_kinmen);
        SchoolApp.getInstance().registerActivity(this);

        // Views must be looked up before bindListeners and initTexts touch them.
        findViews();
        bindListeners();
        initTexts();
        // The district list is fetched at start so the district chooser has entries when the
        // school label is tapped; its reply fills cityNames and cityIds.
        requestCityList();

        schoolNameText.setText("請選擇學校");
    }

    /**
     * Binds every view field from the activity layout; stepTab1Text and stepTab2Text are the step
     * header tabs that the success branches recolor.
     */
    private void findViews() {
        scrollView = findViewById(R.id.scrollView);
        step1Layout = findViewById(R.id.step1Layout);
        schoolNameText = findViewById(R.id.schnameText);
        classTitleText = findViewById(R.id.classTitleText);
        classText = findViewById(R.id.classText);
        parentTitleText = findViewById(R.id.parnameTitleText);
        parentNameText = findViewById(R.id.parnameText);
        phoneText = findViewById(R.id.phoneText);
        memoText = findViewById(R.id.memoText);
        authCodeText = findViewById(R.id.authcodeText);
        sendBtn = findViewById(R.id.sendBtn);
        nameEdit = findViewById(R.id.nameEdit);
        phoneEdit = findViewById(R.id.phoneEdit);
        authCodeEdit = findViewById(R.id.authcodeEdit);
        leftBtn = findViewById(R.id.leftBtn);
        rightBtn = findViewById(R.id.rightBtn);
        step2Layout = findViewById(R.id.step2Layout);
        name2Text = findViewById(R.id.name2Text);
        phone2Text = findViewById(R.id.phone2Text);
        loginBtn = findViewById(R.id.loginBtn);

        classLayout = findViewById(R.id.classLayout);
        seatNoEdit = findViewById(R.id.seatnoEdit);
        classBtn = findViewById(R.id.classBtn);
        parentNameBtn = findViewById(R.id.parnameBtn);
        schoolName2Text = findViewById(R.id.schname2Text);
        stepTab1Text = findViewById(R.id.textView72);
        stepTab2Text = findViewById(R.id.textView74);
        dateLayout = findViewById(R.id.dateLayout);
        dateText = findViewById(R.id.dateText);
        seatNoText = findViewById(R.id.seatnoText);
    }


    /**
     * Wires all taps and keyboard actions. The flow starts at schoolNameText (district, then
     * school) and continues through the class picker, the send button and the submit button.
     */
    private void bindListeners() {
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early for taps that SchoolApp treats as rapid repeats, so one tap cannot
                // start two SMS requests.
                if (SchoolApp.getInstance().isRapidClick()) return;
                DensityUtil.hideKeyboard(AccountParentRegisterKinMenActivity.this, phoneEdit);

                if (sendCount >= 3) {
                    // The message states a limit of five verification SMS per 24 hours and asks
                    // the user to check SMS blocking settings; Confirm still calls sendVerifyCode,
                    // and Cancel does nothing.
                    new AlertDialog.Builder(AccountParentRegisterKinMenActivity.this).setTitle(R.string.notice).setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendVerifyCode();
                        }
                    }).setNeutralButton(R.string.cancel, null).show();
                } else {
                    sendVerifyCode();
                }
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance().isRapidClick()) return;
                DensityUtil.hideKeyboard(AccountParentRegisterKinMenActivity.this, authCodeEdit);
                // submitRegister runs its own full validation before posting, so this tap needs no
                // checks of its own.
                submitRegister();
            }
        });

        // Shown in step two; returns RESULT_OK to the caller with the entered phone as "account"
        // and closes.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent mIntent = new Intent();
                mIntent.putExtra("account", phoneEdit.getText().toString());
                setResult(RESULT_OK, mIntent);
                finish();

            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setting a result, so the caller receives Android's default
                // RESULT_CANCELED.
                finish();
            }
        });

        classBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance().isRapidClick()) return;
                // pickTarget must be set before the picker opens, because the shared ChoiceAdapter
                // reads it to route the choice.
                pickTarget = "cls";
                showClassPicker();
            }
        });

        parentNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance().isRapidClick()) return;

                pickTarget = "name";
                showParentPicker();
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the phone keyboard acts like the send button only while it is enabled, so
                // the 60-second countdown also blocks it; returning false lets the default editor
                // action run as well.
                if (actionId == EditorInfo.IME_ACTION_GO && sendBtn.isEnabled()) {
                    sendBtn.performClick();
                }
                return false;
            }
        });

        authCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the code keyboard submits through rightBtn, so the rapid-click guard and
                // submit validation still apply.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    rightBtn.performClick();
                }
                return false;
            }
        });

        schoolNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen index maps to cityIds[which] because the getAddrGencity branch fills
                // cityNames and cityIds in the same order; requestDistricts then asks for that
                // district's schools.
                new AlertDialog.Builder(AccountParentRegisterKinMenActivity.this)
                        .setCancelable(false)
                        .setTitle("請選擇鄉鎮區")
                        .setSingleChoiceItems(cityNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String cityId = cityIds[which];
                                requestDistricts(cityId);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on each tap, starting at the date held in calendar.
                datePicker = new DatePickerDialog(AccountParentRegisterKinMenActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                String strYear = String.valueOf(year);
                                String strMonth = String.valueOf(monthOfYear + 1);
                                String strDay = String.valueOf(dayOfMonth);
                                // monthOfYear is zero-based, so 1 is added and indexes below 9
                                // (January to September) get a leading zero; days below 10
                                // likewise. For example, monthOfYear 2 and dayOfMonth 7 give "03"
                                // and "07".
                                if (monthOfYear < 9) {
                                    strMonth = "0" + strMonth;
                                }
                                if (dayOfMonth < 10) {
                                    strDay = "0" + strDay;
                                }
                                birthday = (strYear + strMonth + strDay);

                                try {
                                    // Parsing the string back stores the picked date in calendar,
                                    // so the next picker starts on it.
                                    calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthday)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Replacing the placeholder label is what lets validation pass for
                                // kindergarten classes.
                                dateText.setText(DateTools.formatWithPattern(birthday, false, "7"));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
                datePicker.show();
            }
        });
    }

    private void initTexts() {
        // Title strings pass through Html.fromHtml, so markup inside those resources is rendered.
        classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring)));
        phoneText.setText(Html.fromHtml(getString(R.string.phonetitlestring)));
        authCodeText.setText(Html.fromHtml(getString(R.string.authcodetitlestring)));
        parentTitleText.setText(Html.fromHtml(getString(R.string.parnametitlestring)));

        // The parent name and code rows start INVISIBLE, keeping their layout space, until a send
        // reply shows them.
        parentTitleText.setVisibility(View.INVISIBLE);
        parentNameBtn.setVisibility(View.INVISIBLE);
        authCodeText.setVisibility(View.INVISIBLE);
        authCodeEdit.setVisibility(View.INVISIBLE);


        String phone;
        // The phone field is prefilled from the "phone" extra; without that extra it starts empty.
        if(getIntent().hasExtra("phone")){
            phone = getIntent().getStringExtra("phone");
        }else{
            phone = "";
        }
        phoneEdit.setText(phone);
    }


    /**
     * Lists JSONObjects by their "name" and highlights the one whose "selected" flag is true. The
     * same class serves both pickers and writes the choice to selectedClass or selectedParent
     * according to pickTarget. It mutates the list's own objects, so the highlight persists when a
     * picker is reopened.
     */
    public class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        private final ArrayList<JSONObject> items;

        public ChoiceAdapter(Context context, ArrayList<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View itemView = inflater.inflate(R.layout.dialog_sms_par_reg_item, parent, false);
            return new ChoiceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only creates ChoiceViewHolder.
            ChoiceViewHolder holder = (ChoiceViewHolder) viewHolder;
            JSONObject item = items.get(position);
            // optBoolean yields false when the key is absent, so rows never tapped render
            // unselected.
            boolean isSelected = item.optBoolean("selected");
            holder.layout.setSelected(isSelected);

            String name = item.optString("name");
            holder.nameText.setText(name);
        }

        class ChoiceViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;

            ChoiceViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative (NO_POSITION) when the row is no longer
                        // bound to a position, and the tap is ignored.
                        if (getAdapterPosition() < 0) return;

                        try {
                            // Clearing every flag before setting the tapped one leaves exactly one
                            // item selected; notifyDataSetChanged then rebinds all rows so the
                            // highlight moves.
                            for (int i = 0; i < items.size(); i++) {
                                JSONObject item = items.get(i);
                                item.put("selected", false);
                            }

                            JSONObject item = items.get(getAdapterPosition());
                            item.put("selected", true);
                            ChoiceAdapter.this.notifyDataSetChanged();

                            if (pickTarget.equals("cls")) {
                                selectedClass = item;
                                classText.setText(selectedClass.optString("name"));
                                // A class id starting with "0" hides the seat number row, shows
                                // the birthday row and resets its label to the placeholder that
                                // both validators look for, so a birthday must be picked again
                                // after each such class choice. Other classes show the seat number
                                // row and hide the birthday row.
                                boolean isKinder = selectedClass.optString("classid").startsWith("0");
                                if(isKinder){
                                    seatNoText.setVisibility(View.GONE);
                                    seatNoEdit.setVisibility(View.GONE);
                                    dateLayout.setVisibility(View.VISIBLE);
                                    dateText.setText("請輸入年班生日");
                                }else{
                                    seatNoText.setVisibility(View.VISIBLE);
                                    seatNoEdit.setVisibility(View.VISIBLE);
                                    dateLayout.setVisibility(View.GONE);
                                }

                            } else {
                                selectedParent = item;
                                parentNameText.setText(selectedParent.optString("name"));
                            }
                            // choiceDialog was assigned by the picker method just before it was
                            // shown, so this closes the open picker.
                            choiceDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Refuses to open while the class list is missing or empty, showing a class-data notice
     * instead. Otherwise it builds a dialog from dialog_sms_par_reg with a RecyclerView over
     * classList, and stores it in choiceDialog before showing it so row clicks and the close
     * button can dismiss it.
     */
    private void showClassPicker() {
        if (classList == null || classList.size() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("班級資料異常").setPositiveButton(R.string.confirm, null).show();
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        TextView titleText = view.findViewById(R.id.titleText);
        RecyclerView rv = view.findViewById(R.id.recyclerView);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);

        titleText.setText("選擇班級");
        ChoiceAdapter classAdapter = new ChoiceAdapter(this, classList);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(classAdapter);

        choiceDialog = builder.create();
        // getWindow is used after create(); the transparent background leaves only the custom
        // layout's own background visible.
        choiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDialog.dismiss();
            }
        });

        choiceDialog.show();
    }

    /**
     * Works like the class picker but over parentList, which exists only after a send reply, so
     * tapping earlier shows the parent-data notice.
     */
    private void showParentPicker() {
        if (parentList == null || parentList.size() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("家長資料異常").setPositiveButton(R.string.confirm, null).show();
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        TextView titleText = view.findViewById(R.id.titleText);
        RecyclerView rv = view.findViewById(R.id.recyclerView);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);

        titleText.setText("選擇家長姓名");
        ChoiceAdapter parentAdapter = new ChoiceAdapter(this, parentList);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(parentAdapter);

        choiceDialog = builder.create();
        choiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDialog.dismiss();
            }
        });

        choiceDialog.show();
    }

    /**
     * Starts the school-specific chain with a non-cancelable progress dialog that stays up through
     * the semester and class replies. It is dismissed by applyClassList, by the empty-result
     * branches of "getBassem3" and "bascls", or by onFailure. The request carries the chosen
     * school number and DateTools.currentTimestamp(8) as "date".
     */
    private void requestBassemList() {
        progressDialog = new AutoDismissProgressDialog(AccountParentRegisterKinMenActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("schno", schoolNo);
            para.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi kinApi = new AppServiceApi(this);
        kinApi.getBassem3(SchoolApp.getInstance().getTargetUrlBase(), para);
    }

    /**
     * Sends the chosen semester object itself, with "schno" added, to getBascls, so every field in
     * it becomes a class-request parameter; the object passed in is modified.
     */
    private void requestBassemData(JSONObject obj) {
        try {
            obj.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi kinApi = new AppServiceApi(this);
        kinApi.getBascls(SchoolApp.getInstance().getTargetUrlBase(), obj);
    }

    /**
     * Preselects the first class and shows its name, then dismisses the progress dialog opened in
     * requestBassemList. A JSONException from a malformed entry propagates out through onSuccess.
     */
    private void applyClassList(JSONArray array) throws JSONException {
        classList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            obj.put("name", obj.opt("classname"));
            classList.add(obj);
        }

        selectedClass = classList.get(0);
        classText.setText(selectedClass.optString("name"));
        progressDialog.dismiss();
    }

    /**
     * Validates in a fixed order and stops at the first failure: a class must be chosen; then a
     * seat number is required for non-kindergarten classes, or a picked birthday for kindergarten
     * ones; then the phone must be non-empty and well-formed. isKinder tests selectedClass for
     * null itself, so it can be computed before the null check.
     */
    private void sendVerifyCode() {

        boolean isKinder = selectedClass != null && selectedClass.optString("classid").startsWith("0");

        if (selectedClass == null) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_class).setPositiveButton(R.string.confirm, null).show();
            return;
        } else if(seatNoEdit.getText().length() < 1 && !isKinder) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno).setPositiveButton(R.string.confirm, null).show();
            return;
        }else if("請輸入年班生日".equals(dateText.getText().toString()) && isKinder) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請輸入年班生日").setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        progressDialog = new AutoDismissProgressDialog(AccountParentRegisterKinMenActivity.this);
        progressDialog.setMessage(getString(R.string.account_register_sms_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject obj = new JSONObject();
        try {
            String seatno = seatNoEdit.getText().toString();
            // A one-character seat number gets a leading zero: "5" becomes "05", while "12" stays
            // as it is. The padded value is sent only for non-kindergarten classes; kindergarten
            // requests carry the birthday instead.
            if(seatno.length() < 2){
                seatno = "0" + seatno;
            }

            obj.put("method", "");
            obj.put("schno", schoolNo);
            obj.put("classno", selectedClass.opt("classid"));
            if(isKinder){
                obj.put("birthday", birthday);
            }else{
                obj.put("seatno", seatno);
            }
            obj.put("phone", phoneEdit.getText().toString());
            // The reply's "login" flag can report that this number and device are already
            // registered.
            obj.put("deviceid", SchoolApp.getInstance().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppServiceApi kinApi = new AppServiceApi(this);
        // The reply arrives in onSuccess as "insertAppRegister".
        kinApi.insertAppRegister(SchoolApp.getInstance().getTargetUrlBase(), obj);
    }

    /**
     * Repeats the checks of sendVerifyCode in the same order, then also requires a parent name
     * (preselected by the send reply) and a non-empty code.
     */
    private void submitRegister() {
        boolean isKinder = selectedClass != null && selectedClass.optString("classid").startsWith("0");
        if (selectedClass == null) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_class).setPositiveButton(R.string.confirm, null).show();
            return;
        } else if(seatNoEdit.getText().length() < 1 && !isKinder) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno).setPositiveButton(R.string.confirm, null).show();
            return;
        }else if("請輸入年班生日".equals(dateText.getText().toString()) && isKinder) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請輸入年班生日").setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;

        } else if (selectedParent == null) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_parname).setPositiveButton(R.string.confirm, null).show();
            return;
        } else if (authCodeEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_verify_code).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        progressDialog = new AutoDismissProgressDialog(AccountParentRegisterKinMenActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject obj = new JSONObject();
        try {
            String seatno = seatNoEdit.getText().toString();
            if(seatno.length() < 2){
                seatno = "0" + seatno;
            }
            obj.put("method", "");
            obj.put("schno", schoolNo);
            obj.put("classno", selectedClass.opt("classid"));
            obj.put("seatno", seatno);
            if(isKinder){
                obj.put("birthday", birthday);
            }else{
                obj.put("seatno", seatno);
            }
            obj.put("phone", phoneEdit.getText().toString());
            obj.put("deviceid", SchoolApp.getInstance().getDeviceId());
            // The code and the chosen parent name are sent along with the send fields. The reply
            // arrives as "updateAppRegister", where a "value" below 1 means a wrong code.
            obj.put("authcode", authCodeEdit.getText().toString());
            obj.put("parname", selectedParent.opt("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi kinApi = new AppServiceApi(this);
        kinApi.updateAppRegister(SchoolApp.getInstance().getTargetUrlBase(), obj);
    }

    /**
     * Fetches districts for a fixed country_id from the fixed base URL, whereas semester, class
     * and registration calls use getTargetUrlBase. The progress dialog is dismissed by the
     * "getAddrGencity" branch or by onFailure.
     */
    protected void requestCityList() {
        progressDialog = new AutoDismissProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("country_id", "09020");
            AppServerApi appServerApi = new AppServerApi(this);

            AppLog.debug(TAG, "getFixedTargetURLBase = " + SchoolApp.getInstance().getFixedTargetUrlBase());
            appServerApi.fetchAddrGencity(SchoolApp.getInstance().getFixedTargetUrlBase(), jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is sent as "city_id". The school list comes back as
     * "getSchoolList" and opens the school chooser.
     */
    private void requestDistricts(String cityId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("city_id", cityId);
            jsonObject.put("app_type", getString(R.string.app_type));
            AppServiceApi serviceApi = new AppServiceApi(this);
            serviceApi.getSchoolList(SchoolApp.getInstance().getFixedTargetUrlBase(), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parallel arrays: index i of a names array labels the entry whose id sits at index i of the
     * matching ids array. The choosers show the names and map the chosen index back to the id.
     */
    private String[] cityNames, cityIds, schoolNames, schoolIds;

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject obj) throws JSONException {
        AppLog.debug(TAG, "ApiName = " + apiName + " para = " + response);

        switch (apiName) {
            // Unlike "insertAppRegister", this reply only starts the countdown and reveals the
            // code row; the parent picker stays hidden.
            case "insert_app_sub_tea_register":
                progressDialog.dismiss();

                // Counts down 60000 ms in 1000 ms ticks. onTick shows whole seconds left as
                // millisUntilFinished / 1000 (for example, 59980 shows 59) followed by "秒)", and
                // onFinish restores the label and re-enables the button.
                new CountDownTimer(60000, 1000) {     //共60000毫秒(60秒),每次遞減1000毫秒(以1秒為單位)
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String hint = getString(R.string.account_register_send_again) + millisUntilFinished / 1000;

                        hint = hint + "秒)";
                        sendBtn.setText(hint);
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();
                // The button is disabled as soon as the timer starts, which blocks both taps and
                // the keyboard Go action until onFinish.
                sendBtn.setEnabled(false);
                authCodeText.setVisibility(View.VISIBLE);
                authCodeEdit.setVisibility(View.VISIBLE);
                break;
            case "insertAppRegister":
                // The count rises before the login check, so an already-registered reply still
                // adds to sendCount.
                sendCount++;

                progressDialog.dismiss();
                // A true "login" flag stops here: no countdown starts, and the parent and code
                // rows stay hidden.
                boolean isLogined = obj.has("login") && obj.getBoolean("login");
                if (isLogined) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("此號碼、裝置已註冊，請直接登入").setPositiveButton(R.string.confirm, null).show();
                    return;
                }


                new CountDownTimer(60000, 1000) {     //共60000毫秒(60秒),每次遞減1000毫秒(以1秒為單位)
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String hint = getString(R.string.account_register_send_again) + millisUntilFinished / 1000;

                        hint = hint + "秒)";
                        sendBtn.setText(hint);
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();
                sendBtn.setEnabled(false);


                parentTitleText.setVisibility(View.VISIBLE);
                parentNameBtn.setVisibility(View.VISIBLE);
                authCodeText.setVisibility(View.VISIBLE);
                authCodeEdit.setVisibility(View.VISIBLE);

                // The student name is shown in step two; a missing "stdname" leaves it empty.
                studentName = obj.has("stdname") ? obj.getString("stdname") : "";
                JSONArray nameArray = obj.optJSONArray("namelist");
                // Each name string is wrapped as a JSONObject with "name" so ChoiceAdapter can
                // show it; the first is preselected, so submit passes the parent check without
                // opening the picker.
                parentList = new ArrayList<>();
                for (int i = 0; i < nameArray.length(); i++) {
                    String name = nameArray.getString(i);

                    JSONObject obj_name = new JSONObject();
                    obj_name.put("name", name);
                    parentList.add(obj_name);
                }

                selectedParent = parentList.get(0);
                parentNameText.setText(selectedParent.optString("name"));
                studentId = obj.optString("stdid");

                // The scroll position is taken from the screen height, which brings the
                // newly shown fields into view.
                scrollView.smoothScrollTo(0, SchoolApp.getInstance().getScreenHeight());
                break;
            case "updateAppRegister":
                // Only the first element is read; a "value" below 1 shows a wrong-code notice and
                // keeps step one on screen so the user can try again.
                JSONObject jsonObject = response.getJSONObject(0);
                int value = jsonObject.getInt("value");
                if (value < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("驗證碼錯誤").setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    // Switches to step two: hides step one, swaps the tab highlight colors, hides
                    // both navigation buttons, and fills in the student name, phone and school
                    // name.
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.VISIBLE);
                    stepTab1Text.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    stepTab2Text.setBackgroundColor(Color.parseColor("#ffb800"));

                    leftBtn.setVisibility(View.INVISIBLE);
                    rightBtn.setVisibility(View.INVISIBLE);
                    name2Text.setText(studentName);
                    phone2Text.setText(phoneEdit.getText().toString());
                    schoolName2Text.setText(schoolName);
                }
                break;
            case "bascls":
                // An empty class list shows a notice and dismisses the progress dialog from
                // requestBassemList; otherwise applyClassList dismisses it.
                if (response.length() < 1) {
                    new AlertDialog.Builder(AccountParentRegisterKinMenActivity.this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }

                applyClassList(response);
                break;
            case "getSchoolList":
                schoolIds = new String[response.length()];
                schoolNames = new String[response.length()];

                for (int i = 0; i < response.length(); i++) {
                    JSONObject schObj = response.optJSONObject(i);

                    String schno = schObj.optString("schno");
                    // "sname" is preferred, falling back to "name" when it is blank; jsoup's
                    // StringUtil.isBlank also treats whitespace-only text as blank.
                    String sname = StringUtil.isBlank(schObj.optString("sname")) ? schObj.optString("name") : schObj.optString("sname");

                    schoolIds[i] = schno;
                    schoolNames[i] = sname;
                }

                // Not cancelable, so only a choice or Cancel closes it. A choice stores the school
                // number and name, updates the label and starts the semester request; Cancel
                // leaves the previous school unchanged.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("請選擇學校")
                        .setSingleChoiceItems(schoolNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                schoolNo = schoolIds[which];
                                schoolName = schoolNames[which];
                                schoolNameText.setText(schoolName);

                                requestBassemList();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            case "getAddrGencity":
                progressDialog.dismiss();

                // A missing first element or a missing "city_list" becomes empty, leaving both
                // arrays at length zero and the district chooser without entries instead of
                // failing.
                JSONObject city = response.optJSONObject(0) == null ? new JSONObject() : response.optJSONObject(0);
                JSONArray cityList = city.optJSONArray("city_list") == null ? new JSONArray() : city.optJSONArray("city_list");
                cityIds = new String[cityList.length()];
                cityNames = new String[cityList.length()];

                for (int i = 0; i < cityList.length(); i++) {
                    JSONObject cityObj = cityList.optJSONObject(i);

                    String cityId = cityObj.optString("city_id");
                    String cityName = cityObj.optString("city");

                    cityIds[i] = cityId;
                    cityNames[i] = cityName;
                }
                break;
            case "getBassem3":
                JSONObject bassemObj;
                // "real_bassem" in obj wins; otherwise the last element of response is used, and
                // with neither a notice is shown and progress dismissed. For example, three
                // semester rows and no "real_bassem" select the third row.
                if (obj.has("real_bassem")) {
                    bassemObj = obj.getJSONObject("real_bassem");
                } else if (response.length() > 0) {
                    bassemObj = response.getJSONObject(response.length() - 1);
                } else {
                    bassemObj = null;
                }

                if (bassemObj == null) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_bassem).setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                // The year and semester are kept, and the whole object is forwarded to the class
                // request.
                schoolYear = bassemObj.optString("seyear");
                semester = bassemObj.optString("sesem");


                requestBassemData(bassemObj);
                break;
            // Performs the same step-two switch as a successful "updateAppRegister" but without a
            // value check, shows the nameEdit text as the name and leaves the school name label
            // untouched.
            case "update_app_sub_tea_register":
                progressDialog.dismiss();
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                stepTab1Text.setBackgroundColor(Color.parseColor("#e0e0e0"));
                stepTab2Text.setBackgroundColor(Color.parseColor("#ffb800"));

                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                name2Text.setText(nameEdit.getText().toString());
                phone2Text.setText(phoneEdit.getText().toString());
                break;

        }
    }


    @Override
    public void onFailure(JSONObject errorResponse, String apiName) {
        AppLog.debug(TAG, "ApiName = " + apiName + " para = " + errorResponse);

        try {
            progressDialog.dismiss();

            String errMsg = errorResponse.has("message") ? errorResponse.getString("message") : getString(R.string.unkoown_error);
            // Everything up to and including the first colon is dropped: "E01: timeout" becomes "
            // timeout". With no colon, indexOf returns -1 and the whole text is kept.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == 100){
            Intent mIntent = new Intent();
            mIntent.putExtra("account", phoneEdit.getText().toString());
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }


}
