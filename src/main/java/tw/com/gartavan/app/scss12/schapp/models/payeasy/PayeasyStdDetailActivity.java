/*
 * Shows one fee bill that arrives as JSON in the intent extra "data" and lets the user pay it
 * through several channels. renderBill fills in the header, the paid or unpaid status, the
 * deadline state and the item list, and it also enables, disables or greys the payment buttons.
 * Each button sends a request through TuitionApi, CardChargeApi or EduPointService. The replies
 * come back through onSuccess or onFailure, which dispatch on the API name and dismiss the shared
 * progressDialog. When the screen is opened from a message, or when it resumes after sending the
 * user to an external payment page, the bill is first fetched again with getBill and then
 * rendered.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.CardChargeApi;
import app.api.EduPointService;
import app.api.TuitionApi;
import barcode.BarcodeGenerator;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.data.UserRoleCache;
import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;
import app.model.AccountData;
import app.model.SchoolInfo;
import app.model.StudentInfo;
import preference.PreferenceHelper;
import app.util.DateTools;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.tuition.TuitionDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as its own ApiCallback for every request, as the ActionListener for the toolbar, and as the
 * DownloadCallback for the PDF download, so all results arrive back in this class.
 */
public class PayeasyStdDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {

    /**
     * Shared by every request path. A click handler creates and shows it, and the matching reply
     * in onSuccess or onFailure dismisses it. A newer request overwrites the reference.
     */
    private ProgressDialog progressDialog;
    /**
     * Simple class name used as the log tag. For example, "a.b.PayeasyStdDetailActivity" becomes
     * "PayeasyStdDetailActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;

    private LinearLayout rootLayout;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView warnText;
    private AlleTextView moneyText;
    private AlleTextView statusText;
    private AlleTextView memoText;
    private AlleTextView schoolNameText;
    private AlleTextView reductionText;
    private AlleTextView overpaymentText;
    private AlleTextView hintText;
    private AlleTextView lineBtnText;

    private LinearLayout downloadLayout;
    private LinearLayout barcodeBtn;
    private LinearLayout pdfBtn;
    private LinearLayout receiptBtn;
    private LinearLayout moreBtn;
    private LinearLayout lessBtn;
    private LinearLayout lineBtn;
    private LinearLayout qrcodeBtn;
    private LinearLayout taiwanPayBtn;
    private LinearLayout uupayBtn;
    private LinearLayout jkpayBtn;
    private LinearLayout creditBtn;
    private ImageView nopaperIcon;
    private ImageView appIcon;
    private RecyclerView recyclerView;
    private AlleTextView detailTitleText;
    private AlleTextView nameText;
    private WebView webView;


    /**
     * UK locale gives a comma as the grouping separator and a dot as the decimal point. For
     * example, 12345.5 is formatted as "12,345.5".
     */
    NumberFormat moneyFormat = NumberFormat.getNumberInstance(Locale.UK);
    private AccountData userInfo;
    /**
     * Copy of the intent bill that is never replaced. It supplies the student fields for
     * non-parent roles, and it supplies the item list when the refetched bill has none.
     */
    private JSONObject originalData;
    /**
     * The bill currently shown. It starts as the intent JSON and is replaced by the first row of
     * each getBill reply.
     */
    private JSONObject chargeData;
    /**
     * Item rows backing ChargeAdapter. setupChargeList must assign this before an adapter is
     * created, because getItemCount reads it directly.
     */
    private List<JSONObject> charges;
    BarcodeGenerator barcodeMaker;
    /**
     * Permission keys from the session. findViews checks their presence only, never their values,
     * to decide which payment buttons appear.
     */
    HashMap<String, String> features;
    /**
     * Invoice carrier code read from preferences. It is empty when none is set, and it is reloaded
     * when the settings screen returns.
     */
    private String phoneCode;
    /**
     * Comes from the intent extra "is_sch_enable_nopaper". When false, the nopaper icon is hidden
     * whatever the bill's nopaper_status is.
     */
    boolean nopaperEnabled;
    /**
     * Notice text shown before each payment action. The characters between offsets 47 and 53 are
     * styled red and bold in setListeners.
     */
    SpannableString noticeText;
    /**
     * Set by the lineBtn dialogs just before showLineConfirm. openLinePay reads it to decide
     * whether the carrier code is appended.
     */
    private boolean useInvCarrier = false;
    /**
     * Set whenever the user is sent to an external payment page. The next onResume then refetches
     * the bill and clears the flag.
     */
    private boolean payRedirect = false;
    /**
     * Taken from the bill's creditcard_url in renderBill. When it is empty, confirming the credit
     * dialog does nothing.
     */
    String creditCardUrl = "";
    /**
     * Comes from the intent extra "from_msg". It makes init fetch the bill first, and it makes
     * renderBill check that the bill belongs to one of the user's parent roles.
     */
    private boolean fromMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        // Registers with the app session before the layout is inflated, so the session knows about
        // this screen from the start.
        session.registerActivity(this);
        setContentView(R.layout.models_payeasy_std_detail);
        init();
    }

    /**
     * The order of steps matters. Permissions are loaded before findViews, because findViews uses
     * them to choose which buttons are visible. setListeners runs before renderBill, because
     * renderBill may swap some listeners for the overdue ones and relies on lessBtn's listener
     * being in place.
     */
    private void init() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        setToolbarTitle("\u5b78\u96dc\u8cbb\u7e73\u8cbb");
        // Allows up to three decimals, so 1500.125 prints as "1,500.125", and values with more
        // decimals are rounded to three.
        moneyFormat.setMaximumFractionDigits(3);// 小數位數
        barcodeMaker = new BarcodeGenerator(PayeasyStdDetailActivity.this);
        features = session.getPermissions();
        readIntentExtras();
        findViews();
        setListeners();
        // Loaded once at startup. Only onActivityResult for request 1122 refreshes it later.
        phoneCode = PreferenceHelper.getPreferences(this).getString("PAYEASY_PHONE_CODE", "");
        setupWebView();
        // A message-launched bill is fetched first. Its getBill reply replaces chargeData and then
        // calls renderBill.
        if (fromMessage) {
            requestBarcode();
        } else {
            renderBill();
        }
    }

    /**
     * Fills the whole screen from chargeData. It runs once at startup and again after each getBill
     * reply, so every view state it touches is set again on each call, although it never
     * re-enables buttons that it disabled before.
     */
    private void renderBill() {

        // Collects one line per payment record. The lines are joined with newlines and shown in
        // statusText.
        String humTable = "";
        // The ownership check only runs for message-launched bills that carry both schno and
        // stdid. Bills missing either key skip it entirely.
        if (fromMessage) {
            if (chargeData.has("schno")) {
                if (chargeData.has("stdid")) {
                    // Only the "par" role may open such a bill. Other roles get a non-cancelable
                    // dialog whose button calls onCancel.
                    if (!userInfo.getRole().equals("par")) {
                        new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setMessage("\u8acb\u5148\u5207\u63db\u70ba\u5bb6\u9577\u8eab\u4efd")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            })
                            .show();
                        // Returns before any view is filled, so the screen stays empty behind the
                        // dialog.
                        return;
                    }
                    // Starts as true and is cleared only when a matching parent role is found.
                    boolean error = true;
                    String msgSchno = chargeData.optString("schno");
                    // optInt returns 0 when the key is missing. The loop compares the value as
                    // text, so a stdid of 1234 matches only the string "1234".
                    int msgStdid = chargeData.optInt("stdid");

                    // Scans every cached role. A bill is accepted when any parent entry has both
                    // the same school number and the same student id.
                    List<SchoolInfo> schlist = UserRoleCache.getInstance(this).findAll();
                    for (int i = 0; i < schlist.size(); i++) {
                        SchoolInfo schoolInfo = schlist.get(i);
                        String role = schoolInfo.getRole();
                        String schno = schoolInfo.getSchno();
                        String stdid = schoolInfo.getStdid();
                        if (role.equals("par")) {
                            if (schno.equals(msgSchno) && stdid.equals(String.valueOf(msgStdid))) {
                                error = false;
                            }
                        }
                    }
                    // No matching parent role was found, so an error dialog is shown, and its
                    // button leaves the screen through onCancel.
                    if (error) {
                        new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setMessage("\u7e73\u8cbb\u55ae\u8cc7\u6599\u932f\u8aa4")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            })
                            .show();
                        return;
                    }
                }
            }
        }


        schoolNameText.setText(userInfo.getSchname());

        // Parents resolve the student through StudentStore using the bill's stdid. Other roles
        // read class, seat number and name straight from the original intent JSON.
        if (userInfo.getRole().equals("par")) {
            int stdid = chargeData.optInt("stdid");
            StudentStore studentStore = StudentStore.getInstance(this);
            StudentInfo data = studentStore.findById(stdid);
            // When the student is not in the store, nameText and detailTitleText keep their layout
            // text.
            if (data != null) {
                // The class key is built by plain concatenation of grade and class number. For
                // example, "3" and "05" give "305", which CourseCache turns into a class name.
                String curid = data.getGrade().concat(data.getClassNo());
                String className = CourseCache.getInstance(this).getClassName(curid);
                String nameBlock = String.format("%s %s\u865f %s", className, data.getSeatNo(), data.getName());
                nameText.setText(nameBlock);
                detailTitleText.setText(String.format("\u8cbb\u7528\u660e\u7d30 %s %s\u865f %s", className, data.getSeatNo(), data.getName()));
            }
        } else {
            String className = originalData.optString("classname");
            String studentNo = originalData.optString("no");
            String studentName = originalData.optString("name");
            String nameBlock = String.format("%s %s\u865f %s", className, studentNo, studentName);
            nameText.setText(nameBlock);
            detailTitleText.setText(String.format("\u8cbb\u7528\u660e\u7d30 %s %s\u865f %s", className, studentNo, studentName));
        }

        if (chargeData != null) {
            String title = chargeData.optString("charge_name");
            // charge_money must be numeric text. optString returns "" for a missing key, and
            // parseDouble then throws NumberFormatException, which nothing here catches.
            Double money = Double.parseDouble(chargeData.optString("charge_money"));
            String status = chargeData.optString("charge_status");
            JSONArray chargeItems = chargeData.optJSONArray("charge_items");

            String sdate = chargeData.optString("charge_sdate");
            String edate = chargeData.optString("charge_edate");
            String ddate = chargeData.optString("charge_ddate");
            // Both dates go through DateTools with pattern "7" and are joined with "~" to make the
            // billing period.
            String dateBlock = String.format("%s~%s", DateTools.formatWithPattern(sdate, false, "7"), DateTools.formatWithPattern(edate, false, "7"));
            String memo = chargeData.optString("charge_memo");
            String hasApp = chargeData.optString("app");
            String nopaperStatus = chargeData.optString("nopaper_status");
            String christic = chargeData.optString("christic");
            // Stored in the field, so the credit button's dialog can open this page later.
            creditCardUrl = chargeData.optString("creditcard_url");

            dateText.setText(dateBlock);
            titleText.setText(title);
            moneyText.setText(moneyFormat.format(money).concat("\u5143"));
            memoText.setText(memo);


            // appIcon appears only when app is "1" and the user is not a parent.
            if (hasApp.equals("1")) {
                if (userInfo.getRole().equals("par")) {
                    appIcon.setVisibility(View.GONE);
                } else {
                    appIcon.setVisibility(View.VISIBLE);
                }
            } else {
                appIcon.setVisibility(View.GONE);
            }

            // The leaf image is chosen by nopaper_status "1". Any other value, including a missing
            // key, shows the grey leaf.
            if (nopaperEnabled) {
                if (nopaperStatus.equals("1")) {
                    nopaperIcon.setImageResource(R.drawable.icon_leaf);
                } else {
                    nopaperIcon.setImageResource(R.drawable.icon_leaf_grey);
                }
                nopaperIcon.setVisibility(View.VISIBLE);
            } else {
                nopaperIcon.setVisibility(View.GONE);
            }

            // Only the exact string "1" shows the reduction text.
            if (christic.equals("1")){
                // 顯示減免提示
                reductionText.setVisibility(View.VISIBLE);
            } else {
                reductionText.setVisibility(View.GONE);
            }

            // Hidden by default, and shown again below only when more than one payment record
            // exists.
            overpaymentText.setVisibility(View.GONE);


            warnText.setVisibility(View.VISIBLE);
            // Status "1", or "p" or "t" in either case, counts as paid. "1" and the p/t statuses
            // set different warn texts.
            if (status.equals("1") || status.equalsIgnoreCase("p") || status.equalsIgnoreCase("t")) {
                if (status.equals("1")) {
                    warnText.setText("\u7e73\u8cbb\u5b8c\u6210");
                } else {
                    warnText.setText("\u5df2\u7e73\u5f85\u92b7");
                }
                JSONArray payData;
                try {
                    // getJSONArray throws when pay_data is missing. The catch below then leaves
                    // humTable empty, so statusText shows nothing.
                    payData = chargeData.getJSONArray("pay_data");
                    // More than one payment record turns on overpaymentText. For example, two
                    // records in pay_data make it visible.
                    if (payData.length() > 1) {
                        overpaymentText.setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < payData.length(); i++) {
                        JSONObject data = payData.getJSONObject(i);
                        String chargeDate = data.optString("charge_date");
                        String chargeTime = data.optString("charge_time");
                        // Date and time are concatenated and formatted with pattern "0". When
                        // charge_time is empty, the date alone is formatted with pattern "7"
                        // instead.
                        String chargeDateTime = DateTools.formatWithPattern(chargeDate.concat(chargeTime), false, "0");
                        if (chargeTime.equals("")) {
                            chargeDateTime = DateTools.formatWithPattern(chargeDate, false, "7");
                        }
                        String amount = data.optString("charge_unit");
                        // The outer status variable is reused for each record, so each line's
                        // wording follows that record's own charge_status.
                        status = data.optString("charge_status");

                        // A newline is inserted before every line except the first. Three records
                        // therefore give three lines separated by two newlines.
                        if (!"".equals(humTable)) {
                            humTable += "\n";
                        }
                        // Each line embeds the record's time, its charge_unit value and the bill's
                        // total money. The message text depends on whether that record's status is
                        // "1".
                        if (status.equals("1")) {
                            humTable = humTable + String.format("%s \u900f\u904e%s\u7e73\u8cbb%s\u5143\u6210\u529f\uff0c\u8acb\u52ff\u91cd\u8907\u7e73\u8cbb\u3002", chargeDateTime, amount, moneyFormat.format(money));
                        } else {
                            humTable = humTable + String.format("%s \u900f\u904e%s\u7e73\u8cbb%s\u5143\u6210\u529f\uff0c\u76ee\u524d\u7b49\u5f85\u92b7\u5e33\u4e2d\uff0c\u8acb\u52ff\u91cd\u8907\u7e73\u8cbb\u3002", chargeDateTime, amount, moneyFormat.format(money));
                        }
                    }
                } catch (JSONException e) {
                    Log.d(tag, e.toString());
                }

                statusText.setText(humTable);
                statusText.setTextColor(Color.parseColor("#00a04a"));
                warnText.setBackgroundResource(R.drawable.pub_bg_green5);

                // Paid bills offer only the receipt, so the download area and the hint are hidden.
                receiptBtn.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);

                // 已繳費，停用所有繳費按鈕
                lineBtn.setEnabled(false);
                taiwanPayBtn.setEnabled(false);
                uupayBtn.setEnabled(false);
                jkpayBtn.setEnabled(false);
                qrcodeBtn.setEnabled(false);
                creditBtn.setEnabled(false);
                barcodeBtn.setEnabled(false);
                pdfBtn.setEnabled(false);

                // The selected state is set on top of disabled, so the buttons can show their
                // selected drawable. qrcodeBtn and pdfBtn are not selected here.
                lineBtn.setSelected(true);
                taiwanPayBtn.setSelected(true);
                uupayBtn.setSelected(true);
                jkpayBtn.setSelected(true);
                barcodeBtn.setSelected(true);
                creditBtn.setSelected(true);

            } else {
                // Both counts stay 0 if either date fails to parse. In that case the screen shows
                // zero days left and is not treated as overdue.
                int dayCount = 0;
                int deadlineDays = 0;
                try {
                    // dayCount counts days to charge_edate and drives the days-left or overdue
                    // text. deadlineDays counts days to the final deadline charge_ddate.
                    dayCount = DateTools.daysBetween(DateTools.currentTimestamp(8), edate);
                    deadlineDays = DateTools.daysBetween(DateTools.currentTimestamp(8), ddate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // dayCount is logged for each render.
                AppLog.debug(tag, "dayCount = " + dayCount);

                statusText.setTextColor(Color.parseColor("#ff7272"));
                statusText.setText("\u5c1a\u672a\u7e73\u8cbb");

                warnText.setBackgroundResource(R.drawable.pub_bg_pink4);
                // A dayCount of 0 or more shows the remaining days. For example, an edate three
                // days ahead gives dayCount 3.
                if (dayCount >= 0) {
                    warnText.setText(String.format("\u5269\u9918%d\u5929", dayCount));
                } else {

                    /* 尚未繳費＋逾越截止日後 */
                    warnText.setText("\u903e\u671f\u672a\u7e73");
                    // Past charge_edate but not past charge_ddate, the buttons keep their normal
                    // listeners. Past both dates, six buttons turn grey and now only show the
                    // overdue notice. For example, dayCount -2 with deadlineDays 5 still allows
                    // payment.
                    if (deadlineDays < 0) {
                        lineBtn.setSelected(true);
                        barcodeBtn.setSelected(true);

                        taiwanPayBtn.setSelected(true);
                        uupayBtn.setSelected(true);
                        jkpayBtn.setSelected(true);
                        creditBtn.setSelected(true);

                        // The buttons get a flat grey background. This replaces any background
                        // drawable from the layout until the screen is recreated.
                        lineBtn.setBackgroundColor(Color.parseColor("#878d9a"));
                        creditBtn.setBackgroundColor(Color.parseColor("#878d9a"));
                        barcodeBtn.setBackgroundColor(Color.parseColor("#878d9a"));
                        taiwanPayBtn.setBackgroundColor(Color.parseColor("#878d9a"));
                        uupayBtn.setBackgroundColor(Color.parseColor("#878d9a"));
                        jkpayBtn.setBackgroundColor(Color.parseColor("#878d9a"));

                        // 過了最後期限：按鈕改為灰色，點下去顯示逾期繳費說明
                        lineBtn.setOnClickListener(v -> onLineBtnClick(v));
                        barcodeBtn.setOnClickListener(v -> onBarcodeBtnClick(v));
                        taiwanPayBtn.setOnClickListener(v -> onTaiwanPayBtnClick(v));
                        uupayBtn.setOnClickListener(v -> onUupayBtnClick(v));
                        jkpayBtn.setOnClickListener(v -> onJkpayBtnClick(v));
                        creditBtn.setOnClickListener(v -> onCreditBtnClick(v));
                    }
                }
                // 尚未繳費+無繳費權限
                if (!userInfo.getRole().equals("par")) {
                    // Non-parent roles can view an unpaid bill but cannot use any payment button.
                    // pdfBtn stays enabled in this branch.
                    lineBtn.setEnabled(false);
                    qrcodeBtn.setEnabled(false);
                    creditBtn.setEnabled(false);
                    barcodeBtn.setEnabled(false);
                    taiwanPayBtn.setEnabled(false);
                    uupayBtn.setEnabled(false);
                    jkpayBtn.setEnabled(false);

                    lineBtn.setSelected(true);
                    barcodeBtn.setSelected(true);

                    taiwanPayBtn.setSelected(true);
                    uupayBtn.setSelected(true);
                    jkpayBtn.setSelected(true);
                    creditBtn.setSelected(true);
                }
                // Unpaid bills hide the receipt and show the download area, which contains the
                // pay-slip buttons.
                receiptBtn.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
            }
            // 動態產生繳費項目清單

            try {
                // A refetched bill may lack items. The list then falls back to the items in the
                // intent JSON.
                if(chargeItems==null || chargeItems.length()<1) {
                    chargeItems = originalData.optJSONArray("charge_items");
                }
                // When neither source has items, no adapter is set and the list stays empty.
                if(chargeItems!=null) {
                    setupChargeList(chargeItems);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached when the intent JSON did not parse. The dialog has no action, so the user
            // stays on the empty screen.
            new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                .setTitle(R.string.error)
                .setMessage("\u627e\u4e0d\u5230\u5b78\u96dc\u8cbb\u8cc7\u6599")
                .setPositiveButton(R.string.confirm, null)
                .show();
        }
        // Runs the collapse logic once after the memo text is set. A memo longer than three lines
        // is cut to three, and moreBtn appears.
        lessBtn.performClick();
    }

    /**
     * Used only after the final deadline has passed. It and the five handlers below all ignore the
     * view and show the same overdue notice.
     */
    private void onLineBtnClick(View view) {
        showOverdueNotice();
    }

    private void onBarcodeBtnClick(View view) {
        showOverdueNotice();
    }

    private void onTaiwanPayBtnClick(View view) {
        showOverdueNotice();
    }

    private void onUupayBtnClick(View view) {
        showOverdueNotice();
    }

    private void onJkpayBtnClick(View view) {
        showOverdueNotice();
    }

    private void onCreditBtnClick(View view) {
        showOverdueNotice();
    }

    /**
     * Binds every view, then decides button visibility from the permission keys. This means
     * features must already be loaded.
     */
    private void findViews() {
        rootLayout = (LinearLayout) findViewById(R.id.layout);
        titleText = (AlleTextView) findViewById(R.id.titleText);
        dateText = (AlleTextView) findViewById(R.id.dateText);
        warnText = (AlleTextView) findViewById(R.id.warnText);
        moneyText = (AlleTextView) findViewById(R.id.moneyText);
        statusText = (AlleTextView) findViewById(R.id.statusText);
        memoText = (AlleTextView) findViewById(R.id.memoText);
        downloadLayout = (LinearLayout) findViewById(R.id.downloadLayout);
        barcodeBtn = (LinearLayout) findViewById(R.id.barcodeBtn);
        pdfBtn = (LinearLayout) findViewById(R.id.pdfBtn);
        receiptBtn = (LinearLayout) findViewById(R.id.receiptBtn);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        schoolNameText = (AlleTextView) findViewById(R.id.schnameText);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        moreBtn = (LinearLayout) findViewById(R.id.moreBtn);
        lessBtn = (LinearLayout) findViewById(R.id.lessBtn);
        nopaperIcon = (ImageView) findViewById(R.id.nopaperIcon);
        qrcodeBtn = (LinearLayout) findViewById(R.id.qrcodeBtn);
        lineBtn = (LinearLayout) findViewById(R.id.lineBtn);
        appIcon = (ImageView) findViewById(R.id.appIcon);
        reductionText = (AlleTextView) findViewById(R.id.reductionText);
        overpaymentText = (AlleTextView) findViewById(R.id.overpaymentText);
        hintText = (AlleTextView) findViewById(R.id.hintText);
        lineBtnText = (AlleTextView) findViewById(R.id.lineBtnText);
        taiwanPayBtn = (LinearLayout) findViewById(R.id.taiwanPayBtn);
        webView = (WebView) findViewById(R.id.loginView);
        jkpayBtn = (LinearLayout) findViewById(R.id.jkpayBtn);
        uupayBtn = (LinearLayout) findViewById(R.id.uupayBtn);
        creditBtn = (LinearLayout) findViewById(R.id.creditBtn);
        detailTitleText = (AlleTextView) findViewById(R.id.detailTitleText);

        // Either of the two line-pay permission keys keeps lineBtn visible with the same label.
        // The key itself decides the later flow in lineBtn's listener.
        if (features.containsKey("payeasy_linepay_money")) {
            lineBtnText.setText("\u4e00\u5361\u901aMONEY");
        } else if (features.containsKey("payeasy_linepay_life")) {
            lineBtnText.setText("\u4e00\u5361\u901aMONEY");
        } else {
            // Only lineBtn is hidden without being set visible in the other branches, so it
            // otherwise keeps the visibility from the layout.
            lineBtn.setVisibility(View.GONE);
        }

        // Each of the other channels is shown exactly when its permission key exists.
        if (features.containsKey("payeasy_qrcode_onlinebank")) {
            qrcodeBtn.setVisibility(View.VISIBLE);
        } else {
            qrcodeBtn.setVisibility(View.GONE);
        }

        if (features.containsKey("payeasy_convenience_store")) {
            barcodeBtn.setVisibility(View.VISIBLE);
        } else {
            barcodeBtn.setVisibility(View.GONE);
        }

        if (features.containsKey("payeasy_jkopay")) {
            jkpayBtn.setVisibility(View.VISIBLE);
        } else {
            jkpayBtn.setVisibility(View.GONE);
        }

        if (features.containsKey("payeasy_uupay")) {
            uupayBtn.setVisibility(View.VISIBLE);
        } else {
            uupayBtn.setVisibility(View.GONE);
        }

        if (features.containsKey("payeasy_creditcard")) {
            creditBtn.setVisibility(View.VISIBLE);
        } else {
            creditBtn.setVisibility(View.GONE);
        }

        if (features.containsKey("payeasy_taiwanpay")) {
            taiwanPayBtn.setVisibility(View.VISIBLE);
        } else {
            taiwanPayBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Copies the JSON items into the charges list before creating the adapter, because the adapter
     * reads that list for its size and rows. A JSONException from a non-object element stops the
     * copy midway and propagates to renderBill.
     */
    private void setupChargeList(JSONArray items) throws JSONException {
        charges = new ArrayList<>();
        JSONObject children;
        for (int i = 0; i < items.length(); i++) {
            children = items.getJSONObject(i);
            charges.add(children);
        }
        // A new layout manager and adapter are installed on each call, replacing whatever list was
        // shown before.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ChargeAdapter adapter = new ChargeAdapter(this);
        recyclerView.setAdapter(adapter);

    }

    private void setListeners() {
        // Expands the memo to unlimited lines. lessBtn is shown only if the text really needs more
        // than three lines.
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memoText.setMaxLines(Integer.MAX_VALUE);
                moreBtn.setVisibility(View.GONE);
                // The line count is read in a posted runnable, because it is only correct after
                // the TextView has laid out its new text.
                memoText.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = memoText.getLineCount();
                        AppLog.debug(tag, "lineCount = " + lineCount);
                        // Three lines or fewer means there is nothing to collapse, so lessBtn
                        // stays hidden.
                        if (lineCount > 3) {
                            lessBtn.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        // Collapses the memo back to three lines. renderBill also triggers this through
        // performClick after each render.
        lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memoText.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = memoText.getLineCount();
                        AppLog.debug(tag, "lineCount = " + lineCount);
                        // A memo of four or more lines is cut to three, and moreBtn appears. A
                        // memo of three lines or fewer keeps its full height.
                        if (lineCount > 3) {
                            moreBtn.setVisibility(View.VISIBLE);
                            memoText.setMaxLines(3);
                        }
                        // lessBtn is hidden in every case, even when the text was too short to
                        // collapse.
                        lessBtn.setVisibility(View.GONE);
                    }
                });
            }
        });

        noticeText = new SpannableString("\u89aa\u611b\u7684\u5bb6\u9577\uff1a\n\u53d7\u9650\u65bc\u53f0\u7063\u9280\u884c\u92b7\u5e33\u4f5c\u696d\u7d04 10 \u5230 14 \u5929(\u4e0d\u542b\u5047\u65e5)\uff0c\u82e5\u60a8\u5df2\u65bc\u8fd1\u671f\u7e73\u8cbb\u5b8c\u6210\uff0c\u8acb\u52ff\u91cd\u8907\u7e73\u8cbb\u3002");
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        // 粗體
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        // The offsets 47 to 53 assume the current notice text. If that text changes, these offsets
        // must be adjusted, or setSpan throws IndexOutOfBoundsException when they exceed its
        // length. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled.
        noticeText.setSpan(redSpan, 47, 53, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noticeText.setSpan(boldSpan, 47, 53, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Pay-slip PDF: notice, then progress dialog, then requestPrint. The "getPrint" reply goes
        // to downloadPdf.
        pdfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action handler starts with this guard, so a quick double tap does not open
                // two dialogs or send two requests.
                if (session.isRapidClick()) {
                    return;
                }
                // Non-cancelable, so only the continue or cancel button closes it.
                new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                    .setCancelable(false)
                    .setMessage(noticeText)
                    .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Created only after the user confirms. The reply handler dismisses
                            // this same field.
                            progressDialog = new ProgressDialog(PayeasyStdDetailActivity.this);
                            progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
                            progressDialog.show();
                            requestPrint();
                        }
                    })
                    .setNeutralButton("\u53d6\u6d88", null)
                    .show();
            }
        });

        // Convenience-store barcode: asks for pay codes of type "barcode". onSuccess shows the
        // "barcode" reply in showBarcodeDialog.
        barcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                    .setCancelable(false)
                    .setMessage(noticeText)
                    .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = new ProgressDialog(PayeasyStdDetailActivity.this);
                            progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
                            progressDialog.show();
                            requestPayCode("barcode");
                        }
                    })
                    .setNeutralButton("\u53d6\u6d88", null)
                    .show();
            }
        });

        // The receipt needs no notice, so the request starts right away. The "getReceipt" reply is
        // downloaded like the pay slip.
        receiptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                progressDialog = new ProgressDialog(PayeasyStdDetailActivity.this);
                progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
                progressDialog.show();
                requestReceipt();
            }
        });

        // submitOnlinePay records the attempt before any dialog appears, so the record is sent
        // even when the user then cancels. The money key leads to the carrier-code dialogs and the
        // pay-code request. Without that key, the code image screen opens instead.
        lineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                submitOnlinePay("linepay");
                if (features.containsKey("payeasy_linepay_money")) {
                    // With no carrier code stored, the user can either open the settings or go on
                    // without a carrier. Choosing the settings ends this flow, and the user has to
                    // tap again after returning.
                    if (phoneCode.isEmpty()) {
                        new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.notice)
                            .setMessage("\u4f7f\u7528LINE Pay Money\u7e73\u8cbb\u65b9\u5f0f\uff0c\u9700\u652f\u4ed86\u5143\u624b\u7e8c\u8cbb\u4e26\u958b\u7acb\u767c\u7968\uff0c\u662f\u5426\u7acb\u5373\u8a2d\u5b9a\u767c\u7968\u4e4b\u624b\u6a5f\u689d\u78bc\u8f09\u5177\uff1f")
                            .setPositiveButton("\u524d\u5f80\u8a2d\u5b9a", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPaySettings();
                                }
                            }).setNeutralButton("\u66ab\u6642\u4e0d\u7528", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    useInvCarrier = false;
                                    showLineConfirm();
                                }
                            }).show();

                    } else {
                        // With a stored code, there are three choices: use it, edit it in
                        // settings, or go on without it. Only the first sets useInvCarrier to
                        // true.
                        new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.notice)
                            .setMessage(String.format("\u4f7f\u7528LINE Pay Money\u7e73\u8cbb\u65b9\u5f0f\uff0c\u9700\u652f\u4ed86\u5143\u624b\u7e8c\u8cbb\u4e26\u958b\u7acb\u767c\u7968\uff0c\u662f\u5426\u4f7f\u7528\u624b\u6a5f\u689d\u78bc\u8f09\u5177%s\uff1f", phoneCode))
                            .setPositiveButton("\u4f7f\u7528", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    useInvCarrier = true;
                                    showLineConfirm();
                                }
                            }).setNegativeButton("\u4fee\u6539", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPaySettings();
                                }
                            }).setNeutralButton("\u4e0d\u4f7f\u7528", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    useInvCarrier = false;
                                    showLineConfirm();
                                }
                            }).show();
                    }
                } else {
                    // This is the branch where only the other line-pay key exists. It opens the
                    // image screen with type "barcode" and makes no pay-code request.
                    new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                        .setCancelable(false)
                        .setMessage(noticeText)
                        .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openCodeImageActivity("barcode");
                            }
                        })
                        .setNeutralButton("\u53d6\u6d88", null)
                        .show();
                }
            }
        });

        // Opens the code image screen with type "qrcode". Unlike the other channels, it does not
        // call submitOnlinePay first.
        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                    .setCancelable(false)
                    .setMessage(noticeText)
                    .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openCodeImageActivity("qrcode");
                        }
                    })
                    .setNeutralButton("\u53d6\u6d88", null)
                    .show();
            }
        });

        // Records the attempt, then requests the pay link. The "tuition_webtoapp" reply opens the
        // returned relative URL in an external viewer.
        taiwanPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                submitOnlinePay("taiwanpay");

                new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                    .setCancelable(false)
                    .setMessage(noticeText)
                    .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = new ProgressDialog(PayeasyStdDetailActivity.this);
                            progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
                            progressDialog.show();
                            requestTaiwanPay();
                        }
                    }).setNeutralButton("\u53d6\u6d88", null).show();
            }
        });

        // uupay and jkopay both go through requestInsertOnlinePay, which shows its own progress
        // dialog. The reply is handled by handleInsertOnlinePay.
        uupayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                submitOnlinePay("uupay");

                new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                    .setCancelable(false)
                    .setMessage(noticeText)
                    .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestInsertOnlinePay("uupay");
                        }
                    }).setNeutralButton("\u53d6\u6d88", null).show();

            }
        });

        jkpayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                submitOnlinePay("jkopay");

                new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                    .setCancelable(false)
                    .setMessage(noticeText)
                    .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestInsertOnlinePay("jkopay");
                        }
                    }).setNeutralButton("\u53d6\u6d88", null).show();

            }
        });

        // The credit card channel needs no request. It opens creditcard_url from the bill
        // directly.
        creditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                submitOnlinePay("creditcard");

                new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                    .setCancelable(false)
                    .setMessage(noticeText)
                    .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty URL makes the continue button a no-op, and payRedirect
                            // stays false.
                            if (creditCardUrl.length() > 0) {
                                // Set before leaving, so returning to this screen refetches the
                                // bill and shows the new status.
                                payRedirect = true;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(creditCardUrl));
                                startActivity(intent);
                            }
                        }
                    }).setNeutralButton("\u53d6\u6d88", null).show();

            }
        });
    }

    /**
     * Both branches build a fresh toolbar fragment. The branch only chooses whether to add it or
     * to replace the one already in the container.
     */
    private void setToolbarTitle(String title) {
        ToolbarFragment toolbarFragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // 檢查是否已加入
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            toolbarFragment = ToolbarFragment.newInstance(title, 4);
            ft.add(R.id.modeltopLayout, toolbarFragment);
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            // The transaction can then be lost on restore.
            ft.commitAllowingStateLoss();
        } else {
            toolbarFragment = ToolbarFragment.newInstance(title, 4);
            ft.replace(R.id.modeltopLayout, toolbarFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Configures the embedded WebView with JavaScript, database and DOM storage enabled. The
     * client logs page loads and hands "twqrp" addresses to another app.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.debug(tag, "\u7db2\u9801\u958b\u555f\u6210\u529f" + url);
                // A finished page whose URL starts with "twqrp" is opened with ACTION_VIEW, and
                // then onCancel runs. With the WebView visible, that call only hides it.
                if (url.startsWith("twqrp")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onCancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.debug(tag, "\u7db2\u9801URL\u8b8a\u66f4" + url);
                // Defers to the default behaviour, so every URL change is only logged here.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
    }

    /**
     * Back works in two steps. A visible WebView is hidden first, and only a later call finishes
     * the activity. The error dialogs call this as well, so they also only hide the WebView when
     * it is showing.
     */
    @Override
    public void onCancel() {
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        } else {
            this.finish();
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Treated the same as cancel.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Despite its name, it fetches the bill. It sends schno and barcode_2 to getBill, and
     * onSuccess's "getBill" case dismisses this dialog and renders the reply. It runs at startup
     * for message-launched bills and in onResume after a redirect.
     */
    public void requestBarcode() {
        progressDialog = new ProgressDialog(PayeasyStdDetailActivity.this);
        progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
        progressDialog.show();

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("schno", userInfo.getSchno());
            // barcode_2 from the current bill identifies it. A missing key sends an empty string,
            // which leads to the "no bill" dialog if the reply is empty.
            jsonobject.put("barcode_2", chargeData.optString("barcode_2"));
            TuitionApi tuitionApi = new TuitionApi(this);
            tuitionApi.getBill(session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestPrint() {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("schno", userInfo.getSchno());
            jsonobject.put("stdno", chargeData.optString("stdno"));
            // optInt sends 0 when charge_id is missing. The same applies to every request built
            // below.
            jsonobject.put("charge_id", chargeData.optInt("charge_id"));
            jsonobject.put("bankno", chargeData.optString("bankno"));
            TuitionApi tuitionApi = new TuitionApi(this);
            // "getPrint" names both the requested document and the reply case in onSuccess.
            tuitionApi.getDocument("getPrint", session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestReceipt() {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("schno", userInfo.getSchno());
            jsonobject.put("stdno", chargeData.optString("stdno"));
            jsonobject.put("charge_id", chargeData.optInt("charge_id"));
            jsonobject.put("bankno", chargeData.optString("bankno"));
            // The receipt request sends the same fields as the print request plus print_lib "1".
            jsonobject.put("print_lib", "1");
            TuitionApi tuitionApi = new TuitionApi(this);
            tuitionApi.getDocument("getReceipt", session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type selects the kind of code. onSuccess handles "barcode" replies in showBarcodeDialog and
     * "line" replies in openLinePay, and these are the two values passed here.
     */
    public void requestPayCode(String type) {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("schno", userInfo.getSchno());
            jsonobject.put("stdno", chargeData.optString("stdno"));
            jsonobject.put("charge_id", chargeData.optInt("charge_id"));

            TuitionApi tuitionApi = new TuitionApi(this);
            tuitionApi.getPayCode(type, session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the lineBtn flow, after useInvCarrier has been set. It requests the "line" pay
     * code, whose reply goes to openLinePay.
     */
    private void showLineConfirm() {
        new AlertDialog.Builder(PayeasyStdDetailActivity.this)
            .setCancelable(false)
            .setMessage(noticeText)
            .setPositiveButton("\u7e7c\u7e8c", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog = new ProgressDialog(PayeasyStdDetailActivity.this);
                    progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
                    progressDialog.show();
                    requestPayCode("line");
                }
            })
            .setNeutralButton("\u53d6\u6d88", null)
            .show();
    }

    /**
     * Shows the three barcodes of the first row of the reply together with the bill period and
     * amount. An empty reply gets an error dialog instead. Rows after the first are ignored.
     */
    private void showBarcodeDialog(JSONArray data) throws JSONException {
        if (data.length() < 1) {
            new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                .setTitle(R.string.error)
                .setMessage("\u6c92\u6709\u53d6\u5f97BARCODE\u8cc7\u8a0a")
                .setPositiveButton(R.string.confirm, null)
                .show();
            return;
        }

        JSONObject line;
        String barcode_1;
        Bitmap barcodeImage1;

        String barcode_2;
        Bitmap barcodeImage2;

        String barcode_3;
        Bitmap barcodeImage3;

        // The barcode_1 to barcode_3 keys are read from the reply row. Missing keys become empty
        // strings, which are still passed to createBarcode.
        line = data.getJSONObject(0);
        barcode_1 = line.optString("barcode_1");
        barcodeImage1 = barcodeMaker.createBarcode(barcode_1);
        barcode_2 = line.optString("barcode_2");
        barcodeImage2 = barcodeMaker.createBarcode(barcode_2);
        barcode_3 = line.optString("barcode_3");
        barcodeImage3 = barcodeMaker.createBarcode(barcode_3);

        View dialogLayout = LayoutInflater.from(PayeasyStdDetailActivity.this).inflate(R.layout.dialog_payeasy_barcode, null);
        final AlertDialog finalDialog = new AlertDialog.Builder(PayeasyStdDetailActivity.this).create();
        finalDialog.setView(dialogLayout);

        TextView dateText = (AlleTextView) dialogLayout.findViewById(R.id.dateText);
        TextView moneyText = (AlleTextView) dialogLayout.findViewById(R.id.moneyText);
        TextView barcodeText1 = (AlleTextView) dialogLayout.findViewById(R.id.barcodeText1);
        TextView barcodeText2 = (AlleTextView) dialogLayout.findViewById(R.id.barcodeText2);
        TextView barcodeText3 = (AlleTextView) dialogLayout.findViewById(R.id.barcodeText3);
        AlleTextView confirmBtn = (AlleTextView) dialogLayout.findViewById(R.id.confirmBtn);

        ImageView image1 = (ImageView) dialogLayout.findViewById(R.id.barcode1);
        ImageView image2 = (ImageView) dialogLayout.findViewById(R.id.barcode2);
        ImageView image3 = (ImageView) dialogLayout.findViewById(R.id.barcode3);

        // The period and amount are computed again from the current chargeData, using the same
        // formatting as renderBill.
        String sdate = chargeData.optString("charge_sdate");
        String edate = chargeData.optString("charge_edate");
        String dateBlock = String.format("%s~%s", DateTools.formatWithPattern(sdate, false, "7"), DateTools.formatWithPattern(edate, false, "7"));

        dateText.setText(dateBlock);
        // Same precondition as in renderBill: a non-numeric charge_money throws
        // NumberFormatException, which here propagates out of onSuccess.
        Double money = Double.parseDouble(chargeData.optString("charge_money"));
        moneyText.setText(moneyFormat.format(money).concat("\u5143"));

        // Glide loads each generated Bitmap into its ImageView.
        Glide.with(PayeasyStdDetailActivity.this).load(barcodeImage1).into(image1);
        barcodeText1.setText(barcode_1);

        Glide.with(PayeasyStdDetailActivity.this).load(barcodeImage2).into(image2);
        barcodeText2.setText(barcode_2);

        Glide.with(PayeasyStdDetailActivity.this).load(barcodeImage3).into(image3);
        barcodeText3.setText(barcode_3);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });

        // Raises this activity's window to full brightness. The confirm handler only dismisses the
        // dialog and does not restore the previous level.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1.0f;
        getWindow().setAttributes(lp);

        finalDialog.show();
    }

    /**
     * Single view type list of the bill's items. Each row shows name and amount and opens the item
     * detail on tap.
     */
    public class ChargeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        private final DecimalFormat amountFormat = new DecimalFormat("###,###,###");

        public ChargeAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
            context = ctx;
        }

        @Override
        public int getItemCount() {
            // Reads the outer charges list, which setupChargeList fills before creating this
            // adapter.
            return charges.size();
        }

        class ChargeViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            AlleTextView titleText;
            AlleTextView moneyText;


            ChargeViewHolder(View itemView) {
                super(itemView);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                moneyText = (AlleTextView) itemView.findViewById(R.id.moneyText);
                // The position is read at tap time instead of bind time, so rows that moved after
                // binding still open the right item.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION (-1) while the list changes, and
                        // such a tap is ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            openChargeDetail(position);
                        }
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Each row is a JSON item with item_name and item_money.
            JSONObject data = charges.get(position);
            ChargeViewHolder vh = (ChargeViewHolder) holder;
            String title = data.optString("item_name");
            String money = data.optString("item_money");
            vh.titleText.setText(title);
            // Uses the activity's moneyFormat, so 2500 shows as "2,500" followed by the currency
            // suffix. A non-numeric item_money throws NumberFormatException during binding.
            vh.moneyText.setText(moneyFormat.format(Double.parseDouble(money)).concat("\u5143"));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached, as RecyclerView requires.
            View layout = inflater.inflate(R.layout.models_payeasy_std_detail_list_item, parent, false);
            ChargeViewHolder vh = new ChargeViewHolder(layout);
            return vh;
        }
    }

    /**
     * Passes the whole current bill as JSON text. The target screen receives the type "barcode" or
     * "qrcode" to pick what it draws.
     */
    private void openCodeImageActivity(String type) {
        Intent intent = new Intent(PayeasyStdDetailActivity.this, PayeasyCodeImageActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("data", chargeData.toString());
        startActivity(intent);
    }

    private void openPaySettings() {
        Intent intent = new Intent(this, PayeasySettingActivity.class);
        // Request code 1122 is matched in onActivityResult, which rereads the carrier code.
        startActivityForResult(intent, 1122);
    }

    /**
     * Opens the detail screen for one item, passing that item's JSON as the "data" extra.
     */
    private void openChargeDetail(int pos) {
        JSONObject data = charges.get(pos);
        Intent intent = new Intent(PayeasyStdDetailActivity.this, TuitionDetailActivity.class);
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    /**
     * Reads the bill JSON and the two flags from the intent. The same string is parsed twice to
     * give two independent objects, so replacing chargeData later leaves originalData unchanged.
     */
    private void readIntentExtras() {
        String strData = getIntent().getStringExtra("data");
        nopaperEnabled = getIntent().getBooleanExtra("is_sch_enable_nopaper", false);
        fromMessage = getIntent().getBooleanExtra("from_msg", false);

        try {
            chargeData = new JSONObject(strData);
            // If parsing fails, both fields stay null. renderBill then reads chargeData before its
            // null check.
            originalData = new JSONObject(strData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each API reply by name. Most cases dismiss progressDialog, so the matching
     * request must have created it. JSONExceptions from the handlers propagate to the caller.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String ApiName, JSONObject jsonobject) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + jsonArray);
        AppLog.debug(tag, "ApiName = " + ApiName + " extra = " + jsonobject);
        // Names without a case are ignored, and any progress dialog they showed stays up.
        switch (ApiName) {
            case "barcode":
                progressDialog.dismiss();
                showBarcodeDialog(jsonArray);
                break;

            case "getPrint":
                progressDialog.dismiss();
                downloadPdf(jsonArray);
                break;

            case "getReceipt":
                progressDialog.dismiss();
                downloadPdf(jsonArray);
                break;

            case "line":
                progressDialog.dismiss();
                openLinePay(jsonArray);
                break;

            // Reply to requestBarcode. An empty array means no bill was found, and the dialog's
            // button leaves through onCancel.
            case "getBill":
                progressDialog.dismiss();
                if (jsonArray.length() < 1) {
                    new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setMessage("\u67e5\u7121\u7e73\u8cbb\u55ae")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        })
                        .show();
                    return;
                }
                // Only the first row is used. It becomes the current bill, and renderBill redraws
                // everything from it.
                chargeData = jsonArray.getJSONObject(0);
                renderBill();
                break;

            // Reply to requestTaiwanPay. An empty url dismisses the dialog and does nothing else.
            case "tuition_webtoapp":
                progressDialog.dismiss();
                String url = jsonobject.optString("url");
                if (url.length() > 0) {
                    payRedirect = true;
                    // The relative url is joined onto getTargetUrlBase's value to make the full
                    // address.
                    String new_url = SchoolApp.getInstance().getTargetUrlBase().concat(url);
                    AppLog.debug(tag, "new_url = " + new_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(new_url));
                    startActivity(intent);
                }
                break;

            // handleInsertOnlinePay dismisses progressDialog itself, before checking the reply.
            case "insertOnlinePay":
                handleInsertOnlinePay(jsonArray, jsonobject);
                break;

        }
    }

    /**
     * Reply to requestInsertOnlinePay. The array must have at least one row, and the redirect
     * details come from the "charge" object of the extra JSON.
     */
    private void handleInsertOnlinePay(JSONArray jsonArray, JSONObject jsonobject) throws JSONException {
        progressDialog.dismiss();
        // An empty reply gets an error dialog, and the user stays on the bill.
        if (jsonArray.length() < 1) {
            new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                .setTitle(R.string.error)
                .setMessage("\u7522\u751f\u7e73\u8cbb\u8cc7\u6599\u5931\u6557")
                .setPositiveButton(R.string.confirm, null)
                .show();
            return;
        } else {
            JSONObject rowData = jsonArray.getJSONObject(0);
            int schb_trans_id = rowData.optInt("value");
            // If "charge" is missing, or pay_redirect is false, nothing happens after the dialog
            // is dismissed.
            JSONObject data = jsonobject.optJSONObject("charge");
            if (data != null) {
                if (data.optBoolean("pay_redirect")) {
                    String status = data.optString("status");
                    // Status "30" gets a notice dialog and no redirect. Any other status opens
                    // pay_url and sets payRedirect, so the bill is refetched on return.
                    if (status.equals("30")) {
                        new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("\u6b64\u7b46\u4ea4\u6613\u5df2\u4ed8\u6b3e\uff01")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    } else {
                        payRedirect = true;
                        String url = data.optString("pay_url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog for four API names, then shows the server message with any
     * prefix up to the first colon removed.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String ApiName) {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + jsonObject);
        try {
            int i = -1;
            // Only "getPrint", "getBarcode", "getReceipt" and "tuition_webtoapp" map to an index.
            // Every other name keeps -1.
            switch (ApiName) {
                case "getPrint":
                    i = 0;
                    break;
                case "getBarcode":
                    i = 1;
                    break;
                case "getReceipt":
                    i = 2;
                    break;
                case "tuition_webtoapp":
                    i = 3;
                    break;
            }

            // Indexes 0 to 3 all dismiss the dialog. For -1, progressDialog stays on screen.
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                    progressDialog.dismiss();
                    break;
            }
            String msg = "";
            // With no message key, the app's generic error string is used.
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Everything up to and including the first colon is dropped. For example, "E01:Token
            // expired" becomes "Token expired", and a message without a colon stays whole, because
            // indexOf returns -1 and substring(0) keeps it all.
            String errorMessage = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                .setTitle(R.string.error)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.confirm, null)
                .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the file described by the first reply row. The file name comes from the row's
     * path, and the address is built from the row's uuid.
     */
    private void downloadPdf(JSONArray data) throws JSONException {
        if (data.length() < 1) {
            new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                .setTitle(R.string.error)
                .setMessage("\u6c92\u6709\u53d6\u5f97PDF\u4e0b\u8f09\u8def\u5f91")
                .setPositiveButton(R.string.confirm, null)
                .show();
            return;
        }
        JSONObject line = data.getJSONObject(0);
        String pdf_path = line.optString("path");
        // Keeps the text after the last slash. For example, "docs/bill.pdf" gives "bill.pdf", and
        // a path without a slash is used whole.
        String filename = pdf_path.substring(pdf_path.lastIndexOf("/")+1);
        AppLog.debug(tag, "filename = " + filename);
        String uuid = line.optString("uuid");
        // The uuid is appended to the session base URL after the fixed
        // "oauth_download/service/binary/" segment.
        String downloadUrl = session.getTargetUrlBase().concat("oauth_download/service/binary/").concat(uuid);
        AppLog.debug(tag, "downloadUrl = " + downloadUrl);
        // When the download finishes, onDownloadComplete, this activity's DownloadCallback method,
        // opens the file.
        FileDownloader.download(PayeasyStdDetailActivity.this, downloadUrl, filename);

    }

    /**
     * Shows its own progress dialog and sends the bill's stdno and charge_id with the given pay
     * method. The reply comes back as "insertOnlinePay".
     */
    protected void requestInsertOnlinePay(String method) {
        progressDialog = new ProgressDialog(PayeasyStdDetailActivity.this);
        progressDialog.setMessage("\u8cc7\u6599\u8655\u7406\u4e2d");
        progressDialog.show();

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("source_schno", userInfo.getSchno());
            jsonobject.put("source_table", "charge_std");
            // Sent as written: source_table "charge_std" with source_id -1. The bill is identified
            // by stdno and charge_id instead.
            jsonobject.put("source_id", -1);
            jsonobject.put("pay_method", method);
            jsonobject.put("angular_module", "payeasy");
            jsonobject.put("stdno", chargeData.optString("stdno"));
            jsonobject.put("charge_id", chargeData.optInt("charge_id"));

            CardChargeApi cardChargeApi = new CardChargeApi(PayeasyStdDetailActivity.this);
            cardChargeApi.insertOnlinePay(SchoolApp.getInstance().getTargetUrlBase(), jsonobject,
                SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records an online payment attempt under op_code "payeasy_onlinepay". It carries barcode_2,
     * the method name, charge_id and stdid from the current bill. onSuccess has no case for its
     * reply.
     */
    protected void submitOnlinePay(String method) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op_code", "payeasy_onlinepay");
            JSONObject data = new JSONObject();
            data.put("barcode_2", chargeData.optString("barcode_2"));
            data.put("method", method);
            data.put("charge_id", chargeData.optInt("charge_id"));
            data.put("stdid", chargeData.optInt("stdid"));

            jsonObject.put("op_data", data);
            EduPointService eduPointService = new EduPointService(this);
            eduPointService.insertRecord(session.getTargetUrlBase(), jsonObject,
                session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the external pay address from the three barcodes of the first reply row. It appends
     * the carrier code only when useInvCarrier is set, then leaves the app and marks payRedirect.
     */
    private void openLinePay(JSONArray data) throws JSONException {
        if (data.length() < 1) {

            new AlertDialog.Builder(PayeasyStdDetailActivity.this)
                .setTitle(R.string.error)
                .setMessage("\u6c92\u6709\u53d6\u5f97BARCODE\u8cc7\u8a0a")
                .setPositiveButton(R.string.confirm, null)
                .show();

            return;
        }
        // An empty reply gets the same error dialog as showBarcodeDialog. Rows after the first are
        // ignored.
        JSONObject line = data.getJSONObject(0);
        String barcode1 = line.optString("barcode_1");
        String barcode2 = line.optString("barcode_2");
        String barcode3 = line.optString("barcode_3");
        String line_url;
        // Slashes are stripped before encoding. For example, "/ABC1234" becomes "ABC1234".
        String phone_code = phoneCode.replace("/", "");
        AppLog.debug(tag, "phone_code = " + phone_code);
        // Without the carrier, the invCarrier parameter is still present but empty. The barcodes
        // are inserted without URL encoding.
        if (useInvCarrier) {
            line_url = String.format("https://line.me/R/pay/openChannel/iPassTuitionBill?barcode1=%s&barcode2=%s&barcode3=%s&invCarrier=%s", barcode1, barcode2, barcode3, URLEncoder.encode(phone_code));
        } else {
            line_url = String.format("https://line.me/R/pay/openChannel/iPassTuitionBill?barcode1=%s&barcode2=%s&barcode3=%s&invCarrier=", barcode1, barcode2, barcode3);
        }
        AppLog.debug(tag, "url = " + line_url);
        // Set before startActivity, so returning from the external app triggers the refetch in
        // onResume.
        payRedirect = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(line_url));
        startActivity(intent);
    }

    /**
     * Shows a completion toast and opens the downloaded file. Both run inside runOnUiThread,
     * because toasts and activity launches must happen on the UI thread.
     */
    @Override
    public void onDownloadComplete(JSONObject jsonObject, String path) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(PayeasyStdDetailActivity.this, "\u4e0b\u8f09\u5b8c\u6210", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                // On Android Q and newer, path is parsed as a URI and opened with openUri. Older
                // versions treat it as a file path for getFile.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(PayeasyStdDetailActivity.this, uri);
                } else {
                    File file;
                    try {
                        // An IOException from resolving or opening the file is only logged, after
                        // the toast has already been shown.
                        file = FilePicker.getFile(path);
                        FilePicker.openFile(PayeasyStdDetailActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Rereads the carrier code whatever the result code was, so a code saved in settings
            // is used on the next lineBtn tap.
            case 1122:
                phoneCode = PreferenceHelper.getPreferences(this).getString("PAYEASY_PHONE_CODE", "");
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled here, and it goes through onCancel's two-step back.
        // Repeats from a held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume, but the flag is false then. After any external pay
        // redirect, the bill is fetched and rendered again.
        if(payRedirect) {
            requestBarcode();
            // Cleared after the request is sent, so later resumes do not refetch unless another
            // redirect sets the flag.
            payRedirect = false;
        }
    }

    /**
     * The reply comes back under the API name TuitionApi uses, "tuition_webtoapp".
     */
    public void requestTaiwanPay() {
        // Sends the bill's schno, stdno and charge_id. The progress dialog was already shown by
        // taiwanPayBtn's continue handler.
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("schno", userInfo.getSchno());
            jsonobject.put("stdno", chargeData.optString("stdno"));
            jsonobject.put("charge_id", chargeData.optInt("charge_id"));
            TuitionApi tuitionApi = new TuitionApi(this);
            tuitionApi.getTaiwanPay(session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown by the six grey buttons once the final deadline has passed. It has its own rapid-click
     * guard, because the replacement listeners skip the one in setListeners.
     */
    private void showOverdueNotice() {
        if (session.isRapidClick()) {
            return;
        }
        new AlertDialog.Builder(PayeasyStdDetailActivity.this)
            .setMessage("\u903e\u671f\u7684\u7e73\u8cbb\u55ae\u50c5\u63d0\u4f9b\u7db2\u9280\u8f49\u5e33\u3001\u9280\u884c\u81e8\u6ac3\u7e73\u8cbb\u6216\u5230\u6821\u7e73\u8cbb")
            .setPositiveButton("\u78ba\u5b9a", null).show();
    }
}
