/*
 * Runs a two-step parent sign-up screen. The user first picks a district, then a school; that
 * loads the school's current term and then its class list. The user then enters a class, a seat
 * number and a mobile number to request a text-message code, and finally picks a parent name and
 * submits the code. Each request passes this activity as its ApiCallback, and onSuccess branches
 * on the API name to store results in fields and to start the next request or open the next
 * chooser. Fields such as schoolNo, selectedClass, selectedParent and studentName must be filled
 * by earlier callbacks before requestAuthCode and submitRegister can send them. After a successful
 * submission step one is hidden and step two is shown, where the login button returns the phone
 * number to the caller.
 */
package tw.com.gartavan.app.scss12.schapp.account.changhua;

import app.base.NetworkStatusActivity;
import app.api.AppServerApi;
import app.api.AppServiceApi;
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
import android.view.ViewGroup;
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
 * Implements ApiCallback, so every request started here with this instance reports back through
 * onSuccess or onFailure on this same activity.
 */
public class AccountParentRegisterChanghuaActivity extends NetworkStatusActivity implements ApiCallback {

    /**
     * Scrolled down to the screen height after a code is sent, with the parent-name and code rows
     * made visible at the same time.
     */
    private ScrollView scrollView;
    /**
     * Step indicator image, switched to the step-two icon once the submitted code is accepted.
     */
    private ImageView statusPic;
    // Step1
    private ConstraintLayout step1Layout;
    /**
     * sendBtn is a text view used as the send-code button. After each code is sent, its text
     * becomes a countdown and it stays disabled for 60 seconds.
     */
    private AlleTextView phoneText, memoText, authCodeText, sendBtn;
    private EditText nameEdit, phoneEdit, authCodeEdit;
    /**
     * leftBtn closes the screen without a result and rightBtn submits the registration. Both are
     * hidden when step two is shown.
     */
    private LinearLayout leftBtn, rightBtn;
    // Step2
    private ConstraintLayout step2Layout;
    private AlleTextView name2Text, phone2Text;
    /**
     * The only action left on step two; it hands the phone number back to the caller.
     */
    private LinearLayout loginBtn;

    // 輸入學校資料 (step 1)
    private AlleTextView schoolNameText, classTitleText, classText, parNameTitleText, parNameText, schoolName2Text;
    private FlexboxLayout classLayout;
    private EditText seatNoEdit;
    /**
     * Both buttons open the shared chooser dialog. parNameBtn stays invisible until a send-code
     * response has arrived.
     */
    private LinearLayout classBtn, parNameBtn;

    /**
     * Holds the most recently created progress dialog. Each request that shows one replaces this
     * reference, and the callbacks dismiss whichever dialog is stored here.
     */
    private AutoDismissProgressDialog loadingDialog;

    /**
     * Log tag used by both callbacks when they record the API name and its payload.
     */
    private final String TAG = "AccountParentRegisterChanghuaActivity";

    /**
     * Items are JSON objects that ChoiceAdapter shows through their "name" key, and the adapter
     * also writes a "selected" flag into them. classList is rebuilt on each class response and
     * parentList on each send-code response.
     */
    private ArrayList<JSONObject> classList, parentList;
    /**
     * The current picks, each an element of the matching list. selectedClass supplies "classid"
     * and selectedParent supplies "name" to the requests.
     */
    private JSONObject selectedClass, selectedParent;

    /**
     * selectType is "cls" or "name" and tells the adapter's click handler which field a pick
     * fills. schoolNo and schoolName come from the school chooser, schoolYear and semester from
     * the term response, and studentName and studentId from the send-code response.
     */
    private String selectType, studentName, studentId, schoolNo, schoolYear, semester, schoolName;

    /**
     * The chooser built by showClassDialog or showParentDialog. Both its close icon and the
     * adapter's item click dismiss it through this field.
     */
    private AlertDialog dialog;

    private int sendCount = 0; // 驗證碼發送次數
    /**
     * Parallel arrays: index i in the district chooser maps to cityIds[i], and index i in the
     * school chooser maps to schoolCodes[i] and schoolNames[i].
     */
    private String[] cityIds, cityNames, schoolCodes, schoolNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_parent_register_changhua);
        SchoolApp.getInstance().registerActivity(this);

        // Views must be bound before listeners and texts are set, because both of those steps use
        // the fields filled by bindViews.
        bindViews();
        setListeners();
        setupTexts();

        // Starts the request chain by fetching the district list at once, so the district chooser
        // has entries when the school field is tapped.
        requestCountries();

        // Placeholder shown until a school is picked in the chooser opened by the getSchoolList
        // case.
        schoolNameText.setText("請選擇學校");
    }

    private void setListeners() {

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early when SchoolApp reports a rapid click, so a burst of taps does not
                // start several requests.
                if (SchoolApp.getInstance().isRapidClick())
                    return;

                DensityUtil.hideKeyboard(AccountParentRegisterChanghuaActivity.this, phoneEdit);

                // sendCount counts completed send-code responses. From the fourth attempt on, a
                // warning about text-message limits and blocking is shown first. The code is still
                // requested if the user confirms, and nothing is sent on cancel.
                if (sendCount >= 3) {
                    new AlertDialog.Builder(AccountParentRegisterChanghuaActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestAuthCode();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();

                } else {
                    requestAuthCode();
                }

            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick())
                    return;

                DensityUtil.hideKeyboard(AccountParentRegisterChanghuaActivity.this, authCodeEdit);
                submitRegister();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the entered phone number back under the "account" extra with RESULT_OK,
                // then closes.
                Intent result = new Intent();
                result.putExtra("account", phoneEdit.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without setting a result.
                finish();
            }
        });

        // 點選班級 跳出一個選單讓使用者選擇
        classBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick())
                    return;
                // selectType must be set before the dialog opens, because the shared ChoiceAdapter
                // click handler reads it to decide which field receives the pick.
                selectType = "cls";
                showClassDialog();
            }
        });

        // 點選家長姓名 跳出一個選單讓使用者選擇
        parNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick())
                    return;

                selectType = "name";
                showParentDialog();
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard Go action sends a code only while sendBtn is enabled, so it cannot
                // get around the 60-second countdown. Returning false leaves the action
                // unconsumed.
                if (id == EditorInfo.IME_ACTION_GO && sendBtn.isEnabled()) {
                    sendBtn.performClick();
                }
                return false;
            }
        });

        authCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    // Go on the code field submits through rightBtn's listener, so it passes
                    // through the same rapid-click check.
                    rightBtn.performClick();
                }
                return false;
            }
        });

        // 點選學校名稱 先選擇鄉鎮區
        schoolNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A district must be picked before a school. The chosen index i maps to
                // cityIds[i], which starts the school-list request. With setCancelable(false),
                // only the cancel button closes the dialog without a pick.
                new AlertDialog.Builder(AccountParentRegisterChanghuaActivity.this)
                        .setCancelable(false)
                        .setTitle("請選擇鄉鎮區")
                        .setSingleChoiceItems(cityNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                String cityId = cityIds[i];
                                requestSchools(cityId);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 100 is handled like the login button: the phone number is
        // returned as "account" and the screen closes.
        if (resultCode == RESULT_OK && requestCode == 100) {
            Intent result = new Intent();
            result.putExtra("account", phoneEdit.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void bindViews() {
        // Each cast assumes the view type declared in the layout; a mismatch throws
        // ClassCastException when the screen is created.
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        statusPic = (ImageView) findViewById(R.id.statusPic);
        step1Layout = (ConstraintLayout) findViewById(R.id.step1Layout);
        phoneText = (AlleTextView) findViewById(R.id.phoneText);
        memoText = (AlleTextView) findViewById(R.id.memoText);
        authCodeText = (AlleTextView) findViewById(R.id.authcodeText);
        sendBtn = (AlleTextView) findViewById(R.id.sendBtn);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        authCodeEdit = (EditText) findViewById(R.id.authcodeEdit);
        leftBtn = (LinearLayout) findViewById(R.id.leftBtn);
        rightBtn = (LinearLayout) findViewById(R.id.rightBtn);

        step2Layout = (ConstraintLayout) findViewById(R.id.step2Layout);
        name2Text = (AlleTextView) findViewById(R.id.name2Text);
        phone2Text = (AlleTextView) findViewById(R.id.phone2Text);
        loginBtn = (LinearLayout) findViewById(R.id.loginBtn);

        schoolNameText = (AlleTextView) findViewById(R.id.schnameText);
        classTitleText = (AlleTextView) findViewById(R.id.classTitleText);
        classText = (AlleTextView) findViewById(R.id.classText);
        parNameTitleText = (AlleTextView) findViewById(R.id.parnameTitleText);
        parNameText = (AlleTextView) findViewById(R.id.parnameText);
        classLayout = (FlexboxLayout) findViewById(R.id.classLayout);
        seatNoEdit = (EditText) findViewById(R.id.seatnoEdit);
        classBtn = (LinearLayout) findViewById(R.id.classBtn);
        parNameBtn = (LinearLayout) findViewById(R.id.parnameBtn);
        schoolName2Text = (AlleTextView) findViewById(R.id.schname2Text);

    }

    private void setupTexts() {
        // The title strings are HTML resources, so fromHtml renders their markup instead of
        // showing the tags.
        classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring)));
        phoneText.setText(Html.fromHtml(getString(R.string.phonetitlestring)));
        authCodeText.setText(Html.fromHtml(getString(R.string.authcodetitlestring)));
        parNameTitleText.setText(Html.fromHtml(getString(R.string.parnametitlestring)));

        // The parent-name and code rows are INVISIBLE rather than GONE, so they keep their space
        // in the layout. The insertAppRegister case makes them visible once a code has been sent.
        parNameTitleText.setVisibility(View.INVISIBLE);
        parNameBtn.setVisibility(View.INVISIBLE);

        authCodeText.setVisibility(View.INVISIBLE);
        authCodeEdit.setVisibility(View.INVISIBLE);


        // Prefills the phone number from the "phone" extra when the caller supplied one; otherwise
        // the field starts empty.
        String phone = "";
        if (getIntent().hasExtra("phone"))
            phone = getIntent().getStringExtra("phone");

        phoneEdit.setText(phone);
    }

    private void showClassDialog() {
        // Shows an error instead of the chooser when the class list has not loaded yet or holds no
        // rows.
        if (classList == null || classList.size() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("班級資料異常")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        View view;
        AlertDialog.Builder builder;
        TextView titleText;
        RecyclerView recyclerView;
        ImageView closeBtn;

        // Same dialog layout as the parent chooser; only the title and the list differ.
        view = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(view);

        titleText = (AlleTextView) view.findViewById(R.id.titleText);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        closeBtn = (ImageView) view.findViewById(R.id.closeBtn);

        titleText.setText("選擇班級");

        // The adapter works directly on classList, so its "selected" flags persist and the last
        // pick is highlighted when the dialog reopens.
        ChoiceAdapter adapter = new ChoiceAdapter(this, classList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        dialog = builder.create();
        // A transparent window background, so only the inflated layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showParentDialog() {
        // parentList is built only in the insertAppRegister case, so before any code has been sent
        // this branch always shows the error.
        if (parentList == null || parentList.size() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("家長資料異常")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        View view;
        AlertDialog.Builder builder;
        TextView titleText;
        RecyclerView recyclerView;
        ImageView closeBtn;

        view = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(view);

        titleText = (AlleTextView) view.findViewById(R.id.titleText);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        closeBtn = (ImageView) view.findViewById(R.id.closeBtn);

        titleText.setText("選擇家長姓名");

        ChoiceAdapter adapter = new ChoiceAdapter(this, parentList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Single-choice list used by both chooser dialogs. It displays each item's "name" and keeps
     * the selection in each item's "selected" key instead of in the adapter.
     */
    public class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;
        private final LayoutInflater inflater;

        private final ArrayList<JSONObject> items;

        public ChoiceAdapter(Context context, ArrayList<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;

            itemView = inflater.inflate(R.layout.dialog_sms_par_reg_item, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemHolder holder = (ItemHolder) viewHolder;
            JSONObject item = items.get(position);

            // optBoolean returns false when "selected" is absent, so items that were never picked
            // are drawn unselected.
            boolean selected = item.optBoolean("selected");
            holder.layout.setSelected(selected);

            String name = item.optString("name");
            holder.nameText.setText(name);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView nameText;

            ItemHolder(View itemView) {
                super(itemView);

                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative (NO_POSITION) while the row is being
                        // removed or the data is being rebound; taps at such moments are ignored.
                        if (getAdapterPosition() < 0)
                            return;

                        try {
                            // Clears every flag before setting one, so at most one item is marked.
                            // notifyDataSetChanged then redraws every row with its new state.
                            for (int i = 0; i < items.size(); i++) {
                                JSONObject item = items.get(i);
                                item.put("selected", false);
                            }

                            JSONObject item = items.get(getAdapterPosition());
                            item.put("selected", true);
                            notifyDataSetChanged();

                            // "cls" fills the class field and any other value fills the
                            // parent-name field. selectType was set by whichever button opened the
                            // dialog.
                            if (selectType.equals("cls")) {
                                selectedClass = item;
                                classText.setText(selectedClass.optString("name"));
                            } else {
                                selectedParent = item;
                                parNameText.setText(selectedParent.optString("name"));
                            }

                            // dialog refers to the most recently built chooser, which is the one
                            // that holds this adapter.
                            dialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    // API

    private void requestSemesterInfo(JSONObject bassem) {
        try {
            // Adds the school number to the term row picked in the getBassem3 case, then sends
            // that same object as the parameters of the class request.
            bassem.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).getBascls(SchoolApp.getInstance().getTargetUrlBase(), bassem);
    }

    private void requestAppRegisterCheck() {
        // The loading dialog opened here stays up across this term request and the class request
        // that follows. It is closed in bindClassList, in an error branch, or in onFailure.
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            // schoolNo was stored by the school chooser just before this call.
            para.put("schno", schoolNo);
            para.put("date", DateTools.currentTimestamp(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).getBassem3(SchoolApp.getInstance().getTargetUrlBase(), para);
    }

    private void requestSchools(String cityId) {
        try {
            // No loading dialog is shown for this request; the getSchoolList case opens the school
            // chooser directly.
            JSONObject para = new JSONObject();
            // This request uses the fixed base URL, not the base URL that the registration calls
            // use.
            para.put("city_id", cityId);
            para.put("app_type", getString(R.string.app_type));
            new AppServiceApi(this).getSchoolList(SchoolApp.getInstance().getFixedTargetUrlBase(), para);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestAuthCode() {
        // Checks the class, seat number, phone presence and phone format in that order, and shows
        // the first failure. The phone must match ^09[0-9]{8}$: "0912345678" passes, while
        // "091234567" (nine digits) and "0812345678" fail.
        if (selectedClass == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_class)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (seatNoEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_seatno)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this)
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

        JSONObject param = new JSONObject();
        String seatNo;
        try {
            seatNo = seatNoEdit.getText().toString();
            // A single-digit seat number gets one leading zero, so "7" becomes "07"; "12" and
            // "123" are sent unchanged. Empty input never gets here because of the check above.
            if (seatNo.length() < 2)
                seatNo = "0" + seatNo;

            param.put("method", "");
            param.put("schno", schoolNo);
            // classno is the "classid" value of the class row returned by the class request.
            param.put("classno", selectedClass.opt("classid"));
            param.put("seatno", seatNo);
            param.put("phone", phoneEdit.getText().toString());
            // The device id field is filled with the device id from SchoolApp.
            param.put("deviceid", SchoolApp.getInstance().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).insertAppRegister(SchoolApp.getInstance().getTargetUrlBase(), param);
    }

    private void submitRegister() {

        // Repeats the send-code checks, then also requires a parent name and a non-empty code.
        // selectedParent is null only if no code has been sent yet or the send-code response held
        // no names.
        if (selectedClass == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_class)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (seatNoEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_seatno)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (TextUtil.isNotMatching("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (selectedParent == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.account_register_input_parname)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;

        } else if (authCodeEdit.getText().length() < 1) {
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

        JSONObject param = new JSONObject();
        String seatNo;
        try {
            seatNo = seatNoEdit.getText().toString();
            if (seatNo.length() < 2)
                seatNo = "0" + seatNo;

            param.put("method", "");
            param.put("schno", schoolNo);
            param.put("classno", selectedClass.opt("classid"));
            param.put("seatno", seatNo);
            param.put("phone", phoneEdit.getText().toString());
            param.put("deviceid", SchoolApp.getInstance().getDeviceId());
            param.put("authcode", authCodeEdit.getText().toString());
            // Sends the chosen parent name itself, as text.
            param.put("parname", selectedParent.opt("name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).updateAppRegister(SchoolApp.getInstance().getTargetUrlBase(), param);
    }

    protected void requestCountries() {
        // Called once from onCreate. The loading dialog shown here is dismissed in the
        // getAddrGencity case or in onFailure.
        loadingDialog = new AutoDismissProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("country_id", "10007");
            // The district list is fetched from the fixed base URL, the same one used for the
            // school list.
            new AppServerApi(this).fetchAddrGencity(SchoolApp.getInstance().getFixedTargetUrlBase(), para);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray resultData, String apiName, JSONObject para) throws JSONException {
        // Each case reads rows from resultData and other fields from para. getJSONObject, getInt
        // and getString throw JSONException out of this method when a required row or key is
        // missing.
        AppLog.log(TAG, "ApiName = " + apiName + " para = " + resultData);

        JSONObject row;
        String cityName, cityId, code, name;

        JSONArray cities;
        switch (apiName) {

            case "updateAppRegister":
                // The first row's "value" decides the outcome. Below 1 means the code was rejected
                // and the user stays on step one; 1 or more switches to step two.
                row = resultData.getJSONObject(0);
                int result = row.getInt("value");
                if (result < 1) // 驗證碼錯誤
                {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    // Dismissed on both branches; the error branch returns before the step-two
                    // switch.
                    loadingDialog.dismiss();
                    return;
                }
                loadingDialog.dismiss();

                // 註冊成功，顯示第二步
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                statusPic.setImageResource(R.drawable.icon_step2_purple);
                // Hiding both bottom buttons leaves loginBtn as the only control on step two.
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);

                // studentName was set from the "stdname" field of the send-code response.
                name2Text.setText(studentName);
                phone2Text.setText(phoneEdit.getText().toString());

                schoolName2Text.setText(schoolName);
                break;

            case "insertAppRegister":
                // Incremented before the login check, so an already-registered reply also counts
                // toward the warning threshold in the send button listener.
                sendCount++;

                loadingDialog.dismiss();

                boolean registered = false;
                // A true "login" flag means the number and device are already registered. In that
                // case the countdown, the newly shown rows and the parent list are all skipped.
                if (para.has("login"))
                    registered = para.getBoolean("login");

                if (registered) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                // Counts down 60 seconds, ticking once a second. For example, 42000 ms remaining
                // shows the send-again text followed by 42 and 秒). The button is disabled right
                // after start and enabled again in onFinish.
                new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String hint = getString(R.string.account_register_send_again) + millisUntilFinished / 1000 + "秒)";
                        sendBtn.setText(hint);
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();
                sendBtn.setEnabled(false);

                // Reveals the parent-name and code rows that setupTexts made invisible.
                parNameTitleText.setVisibility(View.VISIBLE);
                parNameBtn.setVisibility(View.VISIBLE);

                authCodeText.setVisibility(View.VISIBLE);
                authCodeEdit.setVisibility(View.VISIBLE);

                // 解析家長資料
                studentName = "";
                if (para.has("stdname"))
                    studentName = para.getString("stdname");

                // optJSONArray returns null when "namelist" is missing. An empty array is used
                // instead.
                JSONArray parentNames = para.optJSONArray("namelist");
                if (parentNames == null)
                    parentNames = new JSONArray();

                // Each returned name is wrapped in an object with a "name" key so ChoiceAdapter
                // can show it. A new list replaces the one from any earlier send.
                parentList = new ArrayList<>();
                for (int i = 0; i < parentNames.length(); i++) {
                    String parentName = parentNames.getString(i);
                    JSONObject parentItem = new JSONObject();
                    parentItem.put("name", parentName);

                    parentList.add(parentItem);
                }

                // The first parent name is preselected so the user can submit without opening the
                // parent dialog. With no names returned, no parent is selected.
                selectedParent = parentList.isEmpty() ? null : parentList.get(0);
                parNameText.setText(selectedParent == null ? "" : selectedParent.optString("name"));
                // studentId is taken from "stdid" and is empty when that key is absent.
                studentId = para.optString("stdid");

                // The scroll target is the screen height, not the position of any
                // particular field.
                scrollView.smoothScrollTo(0, SchoolApp.getInstance().getScreenHeight());
                break;

            case "bascls":
                int classNumber = resultData.length();
                // An empty class list shows an error and closes the loading dialog left open since
                // requestAppRegisterCheck. Otherwise bindClassList closes it.
                if (classNumber < 1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    loadingDialog.dismiss();
                    return;
                }

                bindClassList(resultData);
                break;

            case "getBassem3":
                JSONObject lastBassem = null;
                // The term row is taken from para's "real_bassem" when present; otherwise it is
                // the last row of resultData, e.g. index 2 when there are three rows. The loading
                // dialog stays open because the class request follows.
                if (para.has("real_bassem")) {
                    lastBassem = para.getJSONObject("real_bassem");

                } else if (resultData.length() > 0) {
                    lastBassem = resultData.getJSONObject(resultData.length() - 1);
                }

                if (lastBassem == null) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    loadingDialog.dismiss();
                    return;
                }
                // Read with optString, so a missing "seyear" or "sesem" leaves an empty string.
                schoolYear = lastBassem.optString("seyear");
                semester = lastBassem.optString("sesem");

                requestSemesterInfo(lastBassem);
                break;

            case "getSchoolList":
                // Fills the parallel school arrays in row order. When a row's "sname" is blank,
                // its "name" field is used as the display name instead.
                schoolCodes = new String[resultData.length()];
                schoolNames = new String[resultData.length()];
                for (int i = 0; i < resultData.length(); i++) {
                    row = resultData.optJSONObject(i);

                    code = row.optString("schno");
                    name = StringUtil.isBlank(row.optString("sname")) ? row.optString("name") : row.optString("sname");

                    schoolCodes[i] = code;
                    schoolNames[i] = name;
                }

                // Picking a school stores its code and name, updates the school field and starts
                // the term lookup. The dialog cannot be dismissed by tapping outside it.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("請選擇學校")
                        .setSingleChoiceItems(schoolNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                schoolNo = schoolCodes[i];
                                schoolName = schoolNames[i];
                                schoolNameText.setText(schoolName);

                                requestAppRegisterCheck();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();

                break;

            case "getAddrGencity":
                loadingDialog.dismiss();

                // Only the first row is read. A missing row or a missing "city_list" produces
                // empty arrays, and the district chooser then lists nothing.
                row = resultData.optJSONObject(0);
                if (row == null)
                    row = new JSONObject();

                JSONArray cityList = row.optJSONArray("city_list");
                cities = cityList == null ? new JSONArray() : cityList;

                cityIds = new String[cities.length()];
                cityNames = new String[cities.length()];

                for (int i = 0; i < cities.length(); i++) {
                    row = cities.optJSONObject(i);

                    // optString returns an empty string for a missing "city_id" or "city", so each
                    // index still gets an entry.
                    cityId = row.optString("city_id");
                    cityName = row.optString("city");

                    cityIds[i] = cityId;
                    cityNames[i] = cityName;
                }
                break;

            case "update_app_sub_tea_register":
                // Switches to step two like the updateAppRegister case, but shows the text typed
                // in nameEdit instead of studentName and leaves schoolName2Text unchanged.
                loadingDialog.dismiss();

                // 註冊成功，顯示第二步
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                statusPic.setImageResource(R.drawable.icon_step2_purple);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);

                name2Text.setText(nameEdit.getText().toString());
                phone2Text.setText(phoneEdit.getText().toString());

                break;

            case "insert_app_sub_tea_register":
                // Starts the same 60-second countdown and shows the code row. It does not show the
                // parent-name row, does not count toward sendCount and does not check for "login".
                loadingDialog.dismiss();

                new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String hint = getString(R.string.account_register_send_again) + millisUntilFinished / 1000 + "秒)";
                        sendBtn.setText(hint);
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();
                sendBtn.setEnabled(false);

                authCodeText.setVisibility(View.VISIBLE);
                authCodeEdit.setVisibility(View.VISIBLE);

                break;
        }
    }

    private void bindClassList(JSONArray array) throws JSONException {
        // Copies each row's "classname" into "name" so ChoiceAdapter can display it, then
        // preselects the first class. The bascls case calls this only when there is at least one
        // row, so get(0) always finds an element.
        classList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject classItem = array.getJSONObject(i);
            classItem.put("name", classItem.opt("classname"));
            classList.add(classItem);
        }
        selectedClass = classList.get(0);
        classText.setText(selectedClass.optString("name"));

        // Closes the loading dialog opened in requestAppRegisterCheck, which stayed up through
        // both the term and class requests.
        loadingDialog.dismiss();
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        AppLog.log(TAG, "ApiName = " + apiName + " para = " + error);

        try {
            // Dismisses whichever progress dialog is stored. Any exception while building the
            // alert is printed, and no alert is shown in that case.
            loadingDialog.dismiss();

            String message;
            // Uses the unkoown_error string when the error carries no "message".
            if (error.has("message")) {
                message = error.getString("message");

            } else {

                message = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon, so "Error: bad code" becomes " bad code".
            // With no colon, indexOf returns -1 and substring(0) keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
