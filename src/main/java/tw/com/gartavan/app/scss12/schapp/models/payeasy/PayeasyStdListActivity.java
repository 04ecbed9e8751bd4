/*
 * Shows the tuition bills of the parent's linked student and lets a parent apply for, or cancel,
 * electronic (paper-free) bills. onCreate sets the layout and calls initData, which fills the
 * header, builds the list adapter and sends TuitionApi requests; their replies arrive through
 * onSuccess or onFailure, which dispatch on the API name. Bill replies are filtered into billList,
 * which the inner adapter reads directly and draws as bill rows plus one trailing show-more row.
 * The paper-free flow goes from a confirm dialog, through an optional biometric or four-digit
 * password check driven by saved preferences, to updateNopaper, whose success re-fetches the
 * status and redraws the banner.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import app.api.TuitionApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.util.DateTools;

import app.model.AccountData;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.PwdInputView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Each TuitionApi here is built with this activity, so the activity receives the replies as an
 * ApiCallback. Both ActionListener callbacks that do anything, onCancel and onReset2, close the
 * screen.
 */
public class PayeasyStdListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Log tag made from the simple class name: "x.y.PayeasyStdListActivity" keeps only the text
     * after the last dot, "PayeasyStdListActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private PayeasyListAdapter adapter;
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Holds the rows the adapter reads through getItemCount and onBindViewHolder. updateBills
     * replaces the list object outright. The adapter reads this field each time rather than
     * keeping its own copy, so it always sees the latest list.
     */
    private List<JSONObject> billList = new ArrayList<>();
    private AlleTextView noDataText;
    private AlleTextView schoolNameText;
    private AlleTextView nameText;
    private LinearLayout applyBtn;
    private String stdId;
    /**
     * Paper-free status as last reported by the server; "1" means electronic bills are active. It
     * picks the banner wording and which variant of the confirm dialog to show.
     */
    private String nopaperStatus = "0";
    private LinearLayout applyLayout;
    private AlleTextView applyText;
    private AlleTextView nopaperText;
    private ImageView applyIcon;
    private ImageView nopaperIcon;
    private ImageView appIcon;
    private AlleTextView reductionText;
    /**
     * School-level switch read from the getNopaper reply. It is forwarded to the detail screen as
     * an intent extra.
     */
    private boolean isSchEnableNopaper;

    private boolean leavePassEnabled = false;
    private boolean biometricEnabled = false;
    /**
     * Four-digit code that the password dialog compares against. It is read from preferences only
     * when the leave pass is enabled.
     */
    private String leavePassValue = "";
    /**
     * Choice picked in the confirm dialog, waiting to be sent. It is stored in a field because
     * submitNopaper may run later, from a biometric or password callback, after the dialog is
     * gone.
     */
    private String nopaperStatusValue = "0";
    /**
     * Set once a show-more holder has been created. From then on, updateBills stops appending the
     * show-more marker row.
     */
    private boolean moreButtonShown = false;

    // Biometrics
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Reads the leave-pass preferences and builds the biometric prompt when both switches are on.
     * It runs from initData and again from onActivityResult, so changed settings take effect
     * without recreating the screen. When the pass is disabled, the other two fields keep whatever
     * values they held before.
     */
    private void loadLeavePassSettings() {
        leavePassEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_PASS_ENABLE", false);
        if (leavePassEnabled) {
            leavePassValue = PreferenceManager.getDefaultSharedPreferences(this).getString("STD_LEAVE_PASS_VALUE", "");
            biometricEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_BIOMETRIC_ENABLE", false);
            AppLog.log(className, "pass_value loaded");
            if (biometricEnabled) {
                // biometrics
                executor = ContextCompat.getMainExecutor(this);
                // Built only when biometricEnabled is true. The confirm handler calls authenticate
                // under the same two conditions, so the prompt exists whenever it is used.
                biometricPrompt = new BiometricPrompt(PayeasyStdListActivity.this,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      CharSequence errString) {
                        super.onAuthenticationError(
                                errorCode, errString);
                        // Error code 10 returns quietly. Every other error, including a tap on the
                        // "use password" negative button, falls through to the password dialog.
                        if (errorCode == 10) {
                            return;
                        }
                        showPasswordDialog();
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // A successful scan sends the choice already stored in nopaperStatusValue.
                        submitNopaper();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A rejected finger or face only shows a toast; the prompt itself stays
                        // open for another try.
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(),
                                "認證失敗", Toast.LENGTH_SHORT)
                                .show();
                    }
                });

                promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("使用家長簽章來送出無紙化申請")
                        .setNegativeButtonText("使用密碼")
                        .build();
            }
        }
    }

    /**
     * Order matters here. bindViews must run before bindHeader, which fills those views and
     * creates the adapter. The first bill request ("0", no extra range) goes out only after that.
     * The status request is limited to parent accounts, since it sends the parent's student id.
     */
    private void initData() {
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.log(className, "accountData = " + accountData);
        showTitle("學雜費繳費");
        bindViews();
        bindHeader();
        setupApplyButton();
        // The reply is handled in updateBills. That method checks the adapter for null because
        // bindHeader returns early without creating one when no student id is found.
        requestBills("0");
        loadLeavePassSettings();
        // 無紙化
        if (accountData.getRole().equals("par")) {
            requestNopaperStatus();
        }
    }

    /**
     * The position comes from getAdapterPosition; the click handler skips the -1 it gives while a
     * row is being removed.
     */
    private void openBillDetail(int position) {
        // The detail screen gets the whole bill object, including the pay_data array added in
        // updateBills, as a JSON string.
        JSONObject data = billList.get(position);
        Intent intent = new Intent(this, PayeasyStdDetailActivity.class);
        intent.putExtra("data", data.toString());
        intent.putExtra("is_sch_enable_nopaper", isSchEnableNopaper);
        startActivity(intent);
    }

    /**
     * Fills the school name and the student line, then attaches the adapter. For accounts whose
     * role is not "par", stdId stays null, so an error dialog is shown and confirming it finishes
     * the activity.
     */
    private void bindHeader() {
        schoolNameText.setText(accountData.getSchname());

        if (accountData.getRole().equals("par")) {
            stdId = accountData.getParStdid();
        }

        if (stdId == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到對應的學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
            // Returning here leaves the RecyclerView without an adapter, so later bill replies
            // only update billList and the no-data text.
            return;
        }
        StudentInfo stdData = StudentStore.getInstance(PayeasyStdListActivity.this).findByIdText(stdId);
        if (stdData != null) {
            // The course-cache key is grade followed by class number, e.g. grade "3" and class
            // "05" give "305". The looked-up class name, the seat number and the student name then
            // form the "%s %s號 %s" line.
            String classKey = stdData.getGrade().concat(stdData.getClassNo());
            String stdDesc = String.format("%s %s號 %s", CourseCache.getInstance(PayeasyStdListActivity.this).getClassName(classKey),
                    stdData.getSeatNo(), stdData.getName());
            nameText.setText(stdDesc);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PayeasyListAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        noDataText = findViewById(R.id.noData);
        nameText = findViewById(R.id.nameText);
        schoolNameText = findViewById(R.id.schnameText);
        recyclerView = findViewById(R.id.recyclerView);
        applyBtn = findViewById(R.id.applyBtn);
        applyLayout = findViewById(R.id.applyLayout);
        applyText = findViewById(R.id.applyText);
        applyIcon = findViewById(R.id.applyIcon);
        nopaperIcon = findViewById(R.id.nopaperIcon);
        nopaperText = findViewById(R.id.nopaperText);
        appIcon = findViewById(R.id.appIcon);
        reductionText = findViewById(R.id.reductionText);
    }

    /**
     * Rebuilds billList from a getBill reply. It keeps only entries whose stdid and schno match
     * the account, and wraps four charge fields of each into a one-element pay_data array. A kept
     * entry missing any of those four keys makes getString throw. The exception propagates out of
     * onSuccess, and notifyDataSetChanged is then not reached.
     */
    private void updateBills(JSONArray response) throws JSONException {
        // clear object
        billList = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject c = response.getJSONObject(i);
            String stdid = c.optString("stdid");
            String schno = c.optString("schno");
            // Example: a reply of three bills, two of them for this student and school, leaves two
            // bill rows. While moreButtonShown is false, a marker row is added after them, for
            // three rows in total.
            if (stdid.equals(accountData.getParStdid()) && schno.equals(accountData.getSchno())) {
                JSONObject newJsonObj = new JSONObject();
                newJsonObj.put("charge_unit", c.getString("charge_unit"));
                newJsonObj.put("charge_status", c.getString("charge_status"));
                newJsonObj.put("charge_date", c.getString("charge_date"));
                newJsonObj.put("charge_time", c.getString("charge_time"));

                JSONArray newJsonArr = new JSONArray();
                newJsonArr.put(newJsonObj);
                c.put("pay_data", newJsonArr);
                billList.add(c);
            }
        }
        if (billList.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
            if (!moreButtonShown) {
                // The marker object has view_type 0. getItemViewType maps that to the show-more
                // layout. Bill objects are read as type 1.
                JSONObject c = new JSONObject();
                c.put("view_type", 0);
                billList.add(c);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupApplyButton() {
        applyBtn.setOnClickListener(view -> {
            showNopaperDialog();
        });

    }

    /**
     * Reads only the first element of the reply; an empty array makes getJSONObject(0) throw. The
     * apply banner is shown only when the school enables paper-free bills and the user is a
     * parent. Status "1" shows the red cancel wording; any other value shows the blue apply
     * wording.
     */
    private void bindNopaperStatus(JSONArray response, JSONObject para) throws JSONException {
        JSONObject c = response.getJSONObject(0);
        nopaperStatus = c.optString("nopaper_status");
        isSchEnableNopaper = para.optBoolean("is_sch_enable_nopaper");
        if (isSchEnableNopaper) {
            if (accountData.getRole().equals("par")) {
                applyLayout.setVisibility(View.VISIBLE);
                if (nopaperStatus.equals("1")) {
                    nopaperIcon.setVisibility(View.VISIBLE);
                    nopaperIcon.setImageResource(R.drawable.icon_leaf);
                    nopaperText.setText("感謝您申請電子繳費單，為地球盡一份心力。");
                    applyText.setText("我要取消");
                    applyText.setTextColor(Color.parseColor("#d11f4f"));
                    applyIcon.setImageResource(R.drawable.icon_chevron_right);
                    appIcon.setColorFilter(Color.parseColor("#d11f4f"));

                } else {
                    nopaperIcon.setVisibility(View.VISIBLE);
                    nopaperIcon.setImageResource(R.drawable.icon_leaf_grey);
                    nopaperText.setText("為落實無紙化節能減碳，敬請申請電子繳費單，為地球盡一份心力。");
                    applyText.setText("我要申請");
                    applyText.setTextColor(Color.parseColor("#273fbf"));
                    applyIcon.setImageResource(R.drawable.icon_chevron_right);
                    appIcon.setColorFilter(Color.parseColor("#273fbf"));
                }
            } else {
                applyLayout.setVisibility(View.GONE);
                nopaperIcon.setVisibility(View.GONE);
            }

        } else {
            applyLayout.setVisibility(View.GONE);
            nopaperIcon.setVisibility(View.GONE);
        }
        response.length();
    }

    /**
     * Adds the toolbar fragment the first time, or replaces it if one is already in the container,
     * so the title area never holds two toolbars.
     */
    private void showTitle(String showTitle) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fts = fm.beginTransaction();
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (topFragment == null) {
            fts.add(R.id.modeltopLayout, ToolbarFragment.newInstance(showTitle, 4));
            fts.commit();
        } else {
            fts.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(showTitle, 4));
            fts.commit();
        }
    }

    /**
     * Password fallback used in place of biometrics. It checks the entry as soon as four
     * characters are typed, with no confirm button.
     */
    private void showPasswordDialog() {
        LayoutInflater mInflater = LayoutInflater.from(PayeasyStdListActivity.this);
        View mView = mInflater.inflate(R.layout.dialog_password, null);
        AlertDialog dialog = new AlertDialog.Builder(PayeasyStdListActivity.this).create();
        dialog.setView(mView);

        AlleTextView titleText = mView.findViewById(R.id.titleText);
        PwdInputView pwdInput = mView.findViewById(R.id.pwd_input_view);
        AlleTextView cancelBtn = mView.findViewById(R.id.cancelBtn);
        titleText.setText("輸入密碼");
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.log(className, "s.length = " + s.length());
                AppLog.log(className, "count = " + count);
                // A match sends the stored choice and closes the dialog. A mismatch shows a toast
                // and clears the field. Clearing fires this listener again with length 0, which
                // does nothing.
                if (s.length() == 4) {
                    if (leavePassValue.equals(s.toString())) {
                        submitNopaper();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(PayeasyStdListActivity.this, "密碼錯誤", Toast.LENGTH_LONG).show();
                        pwdInput.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        pwdInput.requestFocus();
        // keyboard
        pwdInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(pwdInput, 0);

            }
        }, 200);
    }

    /**
     * Builds the apply or cancel dialog based on the current nopaperStatus, showing only one of
     * its two checkboxes. On confirm, the choice is routed through any required verification
     * before it is sent.
     */
    private void showNopaperDialog() {
        LayoutInflater mInflater = LayoutInflater.from(PayeasyStdListActivity.this);
        View mView = mInflater.inflate(R.layout.dialog_payeasy_nopaper, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(PayeasyStdListActivity.this);
        dialog.setView(mView);

        AlleTextView titleText = mView.findViewById(R.id.titleText);
        AlleTextView contentText = mView.findViewById(R.id.contentText);
        final AppCompatCheckBox yesCheck = mView.findViewById(R.id.yesCheck);
        final AppCompatCheckBox noCheck = mView.findViewById(R.id.noCheck);
        AlleTextView cancelBtn = mView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = mView.findViewById(R.id.confirmBtn);

        if (nopaperStatus.equals("1")) {
            // 取消無紙化
            titleText.setText("取消無紙化繳費單");
            contentText.setText("親愛的家長您好！\n確定取消無紙化繳費單，並列印紙本繳費單交由學生帶回？");
            confirmBtn.setText("確定取消");
            confirmBtn.setBackgroundResource(R.drawable.pub_btn_red_press8);
            // The student line from the header is put into the consent text, so bindHeader must
            // already have filled nameText.
            noCheck.setText(String.format("是的，本人欲取消%s學雜費電子化繳費單，請列印紙本繳費單交由學生帶回。", nameText.getText().toString()));
            yesCheck.setVisibility(View.GONE);
            // These setChecked calls run before the listeners below are attached, so they do not
            // toggle the other box.
            noCheck.setChecked(true);
        } else {
            // 申請無紙化
            titleText.setText("無紙化繳費單申請");
            contentText.setText("親愛的家長您好：\n為落實無紙化節能減碳，開放申請電子化繳費單");
            confirmBtn.setText("確定申請");
            confirmBtn.setBackgroundResource(R.drawable.pub_btn_blue_press26);
            yesCheck.setText(String.format("本人申請%s學雜費電子化繳費單，請以訊息推播通知我。", nameText.getText().toString()));
            yesCheck.setChecked(true);
            noCheck.setVisibility(View.GONE);
        }

        // Keeps the two boxes opposite. Checking yes unchecks no; that listener then sets yes to
        // the value it already has. CompoundButton ignores a same-value setChecked, so the bounce
        // stops after one step.
        yesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                noCheck.setChecked(!isChecked);
            }
        });
        noCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                yesCheck.setChecked(!isChecked);
            }
        });

        AlertDialog alertDialog = dialog.create();
        // The transparent window background lets the layout's own background shape show as the
        // dialog's frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save nopaper_status
                nopaperStatusValue = yesCheck.isChecked() ? "1" : "0";
                try {
                    // A parent with the leave pass on must pass biometrics or the password before
                    // anything is sent. Everyone else submits immediately. The confirm dialog
                    // closes either way; the verification UI runs on its own.
                    if (accountData.getRole().equals("par")) {
                        if (leavePassEnabled) {
                            if (biometricEnabled) {
                                biometricPrompt.authenticate(promptInfo);
                            } else {
                                showPasswordDialog();
                            }
                        } else {
                            submitNopaper();
                        }
                    } else {
                        submitNopaper();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Asks for the current paper-free status. Here stdid is sent as an int, while requestBills
     * sends it as a string. A non-numeric id throws NumberFormatException, which the catch
     * swallows, so no request goes out.
     */
    public void requestNopaperStatus() {
        JSONObject param = new JSONObject();
        try {
            param.put("schno", accountData.getSchno());
            param.put("stdid", Integer.parseInt(accountData.getParStdid()));
            TuitionApi api = new TuitionApi(this);
            api.getNopaper(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the pending choice along with the device id and account identity fields. Success leads
     * onSuccess to call requestNopaperStatus, which redraws the banner to match the server.
     */
    public void submitNopaper() {
        JSONObject param = new JSONObject();
        try {
            param.put("nopaper_device", session.getDeviceId());
            param.put("nopaper_idno", accountData.getIdentity());
            param.put("nopaper_libno", accountData.getLibno());
            param.put("nopaper_status", nopaperStatusValue);
            param.put("nopaper_username", accountData.getName());
            param.put("stdid", Integer.parseInt(accountData.getParStdid()));
            TuitionApi api = new TuitionApi(this);
            api.updateNopaper(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class PayeasyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Grouping-only integer pattern for bill amounts.
         */
        private final DecimalFormat amountFormat = new DecimalFormat("###,###,###");
        /**
         * UK number format with at most three fraction digits. For example, "12345.5" is shown as
         * "12,345.5" and "1000" as "1,000".
         */
        NumberFormat moneyFormat = NumberFormat.getNumberInstance(Locale.UK);
        private final Context context;
        private final LayoutInflater inflater;

        public PayeasyListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            moneyFormat.setMaximumFractionDigits(3);
        }

        @Override
        public int getItemCount() {
            return billList.size();
        }

        /**
         * Holds one bill row. The click listener is attached once per holder and reads the current
         * position at click time, so recycled holders open the right bill.
         */
        class BillViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            AlleTextView titleText;
            AlleTextView moneyText;
            AlleTextView statusText;
            AlleTextView dateText;
            AlleTextView warnText;


            BillViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.layout);
                titleText = view.findViewById(R.id.titleText);
                moneyText = view.findViewById(R.id.moneyText);
                statusText = view.findViewById(R.id.statusText);
                dateText = view.findViewById(R.id.dateText);
                warnText = view.findViewById(R.id.warnText);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            getAdapter().getActivity().openBillDetail(position);
                        }
                    }
                });
            }

            private PayeasyListAdapter getAdapter() {
                return PayeasyListAdapter.this;
            }
        }

        /**
         * Holds the trailing show-more row. Creating it flips the activity-wide moreButtonShown
         * flag, so later bill lists come back without this row.
         */
        class ShowMoreViewHolder extends RecyclerView.ViewHolder {
            TextView showMoreButton;

            ShowMoreViewHolder(View itemView) {
                super(itemView);
                showMoreButton = itemView.findViewById(R.id.showMoreBtn);
                moreButtonShown = true;
            }
        }

        private PayeasyStdListActivity getActivity() {
            return PayeasyStdListActivity.this;
        }

        /**
         * Only the marker row has view_type. For a bill object, getInt throws JSONException, which
         * is caught and mapped to type 1 (bill row).
         */
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject obj = billList.get(position);
                return obj.getInt("view_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                     int position) {
            // Type 0 is the show-more row; every other type is drawn as a bill.
            int mViewType = getItemViewType(position);

            final JSONObject itemObject = billList.get(position);
            if (mViewType != 0) {
                BillViewHolder billViewHolder = (BillViewHolder) holder;
                final String titleText = itemObject.optString("charge_name");
                final String moneyTextValue = itemObject.optString("charge_money");
                // An empty amount shows "--元". Text that cannot be parsed falls back to 0 and
                // shows "0元".
                if (moneyTextValue.equals("")) {
                    billViewHolder.moneyText.setText("--元");
                } else {
                    double moeny = 0;
                    try {
                        moeny = Double.parseDouble(moneyTextValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    billViewHolder.moneyText.setText(moneyFormat.format(moeny).concat("元"));
                }
                String statusTextValue = itemObject.optString("charge_status");

                billViewHolder.titleText.setText(titleText);

                // Status "1" shows 繳費完成, and "p" or "t" in any case show 已繳待銷; both use the green
                // badge. Any other status is treated as unpaid and judged against the end date.
                if (statusTextValue.equals("1") || statusTextValue.equalsIgnoreCase("p") || statusTextValue.equalsIgnoreCase("t")) {
                    // 已繳待銷 OR 繳費完成
                    billViewHolder.statusText.setBackgroundResource(R.drawable.pub_bg_green5);
                    if (statusTextValue.equals("1")) {
                        // 繳費完成
                        billViewHolder.statusText.setText("繳費完成");
                    } else {
                        billViewHolder.statusText.setText("已繳待銷");
                    }
                    String chargeDate = itemObject.optString("charge_date");
                    String chargeTime = itemObject.optString("charge_time");
                    String tempDateText = DateTools.formatWithPattern(chargeDate.concat(chargeTime), false, "0");
                    // With no charge_time, charge_date alone is formatted with pattern "7";
                    // otherwise date and time joined are formatted with pattern "0".
                    String dateText = chargeTime.equals("") ? DateTools.formatWithPattern(chargeDate, false, "7") : tempDateText;
                    String showDateText = String.format("已於%s繳費成功", dateText);
                    billViewHolder.dateText.setText(showDateText);
                    // Every branch sets warnText visibility explicitly, so a recycled holder never
                    // keeps a countdown from a previous row.
                    billViewHolder.warnText.setVisibility(View.GONE);
                } else {
                    String startDate = itemObject.optString("charge_sdate");
                    String endDate = itemObject.optString("charge_edate");
                    String datePeroid = String.format("%s~%s", DateTools.formatWithPattern(startDate, false, "7"),
                            DateTools.formatWithPattern(endDate, false, "7"));
                    billViewHolder.dateText.setText(datePeroid);

                    int diffDays = 0;
                    try {
                        // A ParseException leaves diffDays at 0, so a bill with an unreadable end
                        // date is still shown as unpaid, with 0 days left.
                        diffDays = DateTools.daysBetween(DateTools.currentTimestamp(8), endDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Zero or more days shows the blue unpaid badge with a countdown; for example,
                    // diffDays 3 shows "剩餘3天". A negative count marks the bill overdue and hides
                    // the countdown.
                    if (diffDays >= 0) {
                        // 尚未繳費
                        billViewHolder.statusText.setText("尚未繳費");
                        billViewHolder.statusText.setBackgroundResource(R.drawable.pub_bg_blue9);
                        String warnTextValue = String.format("剩餘%d天", diffDays);
                        billViewHolder.warnText.setText(warnTextValue);
                        billViewHolder.warnText.setVisibility(View.VISIBLE);

                    } else {
                        // 逾期未繳
                        billViewHolder.statusText.setText("逾期未繳");
                        billViewHolder.statusText.setBackgroundResource(R.drawable.pub_bg_pink4);
                        billViewHolder.warnText.setVisibility(View.GONE);
                    }
                }

            } else {
                // 更多
                ShowMoreViewHolder showMoreViewHolder = (ShowMoreViewHolder) holder;
                showMoreViewHolder.showMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks again with the extended range. The reply rebuilds billList through
                        // updateBills, and by then moreButtonShown is already true.
                        requestBills("1");
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                          final int viewType) {
            // The bill layout is inflated even for the show-more row. Only showMoreView is used in that
            // case.
            final View view = inflater.inflate(R.layout.models_payeasy_std_list_item, viewGroup, false);
            // Type 0 gets the separate show-more layout; every other type gets a bill holder.
            if (viewType != 0) {
                return new BillViewHolder(view);
            }
            final View showMoreView = inflater.inflate(R.layout.models_payeasy_std_list_item2, viewGroup, false);
            return new ShowMoreViewHolder(showMoreView);
        }
    }


    /**
     * Only the value "1" adds the extra sdate, start and end fields, all fixed values. Any other
     * value sends just the school and student ids.
     */
    public void requestBills(String ismore) {
        JSONObject param = new JSONObject();
        try {
            param.put("schno", accountData.getSchno());
            param.put("stdid", accountData.getParStdid());
            if ("1".equals(ismore)) {
                // 只有ismore=1的時候才傳入時間與資料量
                String sDate = "20120101";
                String start = "1";
                String end = "1000";
                param.put("sdate", sDate);
                param.put("start", start);
                param.put("end", end);
            }
            TuitionApi api = new TuitionApi(this);
            api.getBill(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen. It is used by the missing-student dialog, onReset2 and the back key.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Shows the server message with everything up to the first colon removed. For example,
     * "E01:查無資料" becomes "查無資料"; a message with no colon has indexOf return -1, so it is kept
     * whole.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + para);
        try {
            String message;
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            String stipMessage = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(stipMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + response);
        // Each reply is routed by API name; names not listed here are ignored. A successful
        // updateNopaper triggers a fresh status fetch rather than changing the banner locally.
        switch (apiName) {
            case "getBill":
                updateBills(response);
                break;
            case "getNopaper":
                bindNopaperStatus(response, para);
                break;

            case "updateNopaper":
                requestNopaperStatus();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1122 reloads the leave-pass and biometric settings.
        if (requestCode == 1122) {
            loadLeavePassSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be set before initData, because every request built there reads its URL
        // base and access token.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_payeasy_std_list);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes through onCancel. Repeated key events go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
