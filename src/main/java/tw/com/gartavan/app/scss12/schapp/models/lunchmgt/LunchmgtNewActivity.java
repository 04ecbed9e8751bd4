/*
 * Screen for viewing and editing the lunch menu of one selected day, with one list row per
 * supplier item returned by the server. Tapping a day or picking a month updates selectedDate and
 * calls fetchMeals. LunchApi then answers through onSuccess or onFailure, where the method name
 * picks the next step; saves, uploads and deletes fetch the day again. The row menu classes in
 * this package set menuData, photoType, photoFile, mimeType and editDialog on this activity before
 * they start an edit, upload, delete or push. A camera or picker upload continues in
 * onActivityResult. Every request uses the session's base URL and access token.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import app.util.DensityUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.UploadService;
import app.api.LunchApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.core.WeekBarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import files.FilePicker;
import app.model.AccountData;
import app.util.DateTools;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexboxLayout;

import com.rackspira.kristiawan.rackmonthpicker.RackMonthPicker;
import com.rackspira.kristiawan.rackmonthpicker.MonthType;
import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Receives the LunchApi and UploadService replies through ApiCallback. A day chosen in the month
 * picker reaches onKeyInput, which is the KeyInputListener method. The ActionListener methods are
 * onCancel, onConfirm and onReset2; the back key also leads to onCancel.
 */
public class LunchmgtNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {
    /**
     * Holds the simple class name, taken from the text after the last dot, so a class named
     * a.b.LunchmgtNewActivity logs as "LunchmgtNewActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData accountData;

    /**
     * Starts as "1" and is replaced in loadProgramType. The row menu and photo delete allow "3" or
     * "4", and push allows only "4".
     */
    private String progType = "1";
    /**
     * Row chosen last in a row menu; MealItemClickListener sets it. deletePhoto, uploadPhoto,
     * PhotoAdapter and the photo dialog title all read it, and it stays null until a row menu has
     * been opened.
     */
    private JSONObject menuData;
    /**
     * fetchMeals and requestTraceUrl each replace this with a new dialog. showMealList, the
     * getTraceUrl success branch and onFailure dismiss the current one.
     */
    private ProgressDialog progressDialog;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Pattern matches selectedDate, which is kept as an eight-character yyyyMMdd string.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Rows shown by MealAdapter. showMealList swaps in a new list, and the adapter still sees it
     * because it reads this field on every call.
     */
    private ArrayList<JSONObject> companyList = new ArrayList<>();
    private MealAdapter mealAdapter;
    private FilePicker fileHelper;

    private ImageTools imagePicker;
    /**
     * Set by a camera option in MealOptionListener; read when request code 9981 returns to
     * onActivityResult.
     */
    private File photoFile = null;
    private String mimeType = "";
    /**
     * Sent as "photoType" in uploadPhoto. The options set "photo", "photo_bf" or "photo_af", and
     * the default is "photo".
     */
    private String photoType = "photo";

    //界面
    private ListView mealListView;
    private LinearLayout monthLayout, webBtnLayout;
    private AlleTextView monthText, noDataText;

    /**
     * selectedDate is parsed with dateFormat, and selectedMonth is treated as its first six
     * characters; onKeyInput and the month picker keep the two in step.
     */
    private String selectedDate = DateTools.currentTimestamp(8);
    private String selectedMonth = DateTools.currentTimestamp(6);
    /**
     * Photo list dialog built in MealOptionListener; DeleteConfirmListener dismisses it when the
     * last photo is removed.
     */
    private AlertDialog editDialog;

    /**
     * Runs once from onCreate, after setContentView, because bindViews looks views up in that
     * layout.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        // 設置進度
        progressDialog = new ProgressDialog(LunchmgtNewActivity.this);
        // The adapter must exist before bindViews, which attaches it to the list view.
        mealAdapter = new MealAdapter(this);

        // 選取檔案初始化
        fileHelper = new FilePicker(this);
        // 選取圖片初始化
        imagePicker = new ImageTools(this);

        loadProgramType();
        // Toolbar
        setupTitleBar();
        // Builds the week bar from selectedMonth and selectedDate, so those fields must already
        // hold their values here.
        updateDateBar();
        // 綁定 UI
        bindViews();
        // Needs monthText, so it must run after bindViews.
        updateMonthText();
        // 設定事件
        setupClickListeners();

        // 呼叫 API
        fetchMeals();
    }

    /**
     * A value that already starts with "http" is opened as it is. Any other value is taken as a
     * school number: it is put into the trace-search page address together with selectedDate,
     * formatted with pattern "7". Both getTraceUrl callbacks send the school number here when no
     * URL comes back.
     */
    private void openTraceUrl(String traceUrl) {
        if (!traceUrl.startsWith("http")) {
            traceUrl = String.format("https://fatraceschool.k12ea.gov.tw/frontend/search.html?school=%s&period=%s",
                    traceUrl, DateTools.formatWithPattern(this.selectedDate, false, "7"));
        }
        Log.d(tag, "url: " + traceUrl);
        // Hands the address to whatever app on the device handles ACTION_VIEW, usually a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(traceUrl)));
    }

    /**
     * Reads the module name from the "prog_name_en" extra and stores the permission value
     * ModuleAuthStore keeps for it.
     */
    private void loadProgramType() {
        Intent intent = getIntent();
        String progName = intent.getStringExtra("prog_name_en");
        progType = ModuleAuthStore.getInstance(this).getAuth(progName);
    }

    private void updateMonthText() {
        monthText.setText(DateTools.formatWithPattern(this.selectedMonth, false, "21"));
    }

    /**
     * Adds a WeekBarFragment the first time and replaces it on later calls, so the bar is rebuilt
     * for the current month and date. The month picker calls this again after a pick.
     */
    private void updateDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment toolbarFragment = fragmentManager.findFragmentById(R.id.modeldatebarLayout);
        if (toolbarFragment == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new WeekBarFragment(this.selectedMonth, this.selectedDate));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new WeekBarFragment(this.selectedMonth, this.selectedDate));
            fragmentTransaction.commit();
        }
    }

    private void bindViews() {
        this.monthText = (AlleTextView) findViewById(R.id.monthText);
        this.mealListView = (ListView) findViewById(R.id.listView);
        this.mealListView.setAdapter(mealAdapter);
        this.noDataText = (AlleTextView) findViewById(R.id.noData);
        this.webBtnLayout = (LinearLayout) findViewById(R.id.webBtn);
        this.monthLayout = (LinearLayout) findViewById(R.id.monthLayout);
    }

    /**
     * Formats a nutrition amount for display. An empty string gives "0". A number is rounded to
     * two decimals, and a trailing ".0" is dropped. Text that does not parse is only stripped of
     * whitespace.
     */
    private String formatAmount(String amount) {
        if (amount.isEmpty())
            return "0";
        try {
            double a = Double.parseDouble(amount);
            // Rounds half up to two decimals, so "3.456" becomes 345.6, then 346, then 3.46.
            a = Math.round(a * 100) / 100.0;
            amount = String.valueOf(a);
            // String.valueOf on a whole number gives something like "10.0", which this turns into
            // "10".
            if (amount.endsWith(".0")) {
                amount = amount.replace(".0", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Example: " 12 g" cannot be parsed and comes back as "12g". The \s pattern already
            // covers newlines.
            amount = amount.replaceAll("\\s", "").replaceAll("\\n", "");
        }
        return amount;
    }

    /**
     * Only the first element of the reply is read, because fetchMeals asks for a single day. Each
     * entry of that day's "company" array becomes one row.
     */
    private void showMealList(JSONArray data) throws JSONException {
        progressDialog.dismiss();

        // A new list replaces the old one, so rows from the previous day never remain, even when
        // the reply is empty.
        companyList = new ArrayList<JSONObject>();

        if (data.length() > 0) {
            JSONObject dayObj = data.getJSONObject(0);
            JSONArray compArr = dayObj.optJSONArray("company");

            // A day with no "company" array gives an empty list.
            for (int j = 0; compArr != null && j < compArr.length(); j++) {
                JSONObject compObj = compArr.getJSONObject(j);
                companyList.add(compObj);
            }
        }

        mealAdapter.notifyDataSetChanged();

        // The screen-level trace button shows only when the day has no rows; each row has its own
        // trace button.
        webBtnLayout.setVisibility(companyList.size() < 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The month picker and the trace button are set up here; day taps reach onKeyInput.
     */
    private void setupClickListeners() {
        // 月曆
        monthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new RackMonthPicker(LunchmgtNewActivity.this)
                        .setLocale(Locale.TAIWAN)
                        .setPositiveText(LunchmgtNewActivity.this.getString(R.string.confirm))
                        .setPositiveButton(new DateMonthDialogListener() {
                            @Override
                            public void onDateMonth(int month, int day, int type, int year, String color) {
                                AppLog.debug(LunchmgtNewActivity.this.tag, "month = " + month);
                                AppLog.debug(LunchmgtNewActivity.this.tag, "year = " + year);

                                String y = String.valueOf(year);
                                String m = String.valueOf(month);
                                // Pads single-digit months, so month 3 becomes "03". selectedMonth
                                // is then the year followed by "03", and selectedDate adds "01".
                                if (month < 10)
                                    m = "0" + m;
                                selectedMonth = y + m;
                                selectedDate = selectedMonth.concat("01");
                                // selectedMonth already holds the new month, so onKeyInput only
                                // stores the date and fetches that first day.
                                onKeyInput(selectedDate);

                                try {
                                    Date dDate = dateFormat.parse(selectedDate);
                                    Objects.requireNonNull(dDate);
                                    // Keeps calendar on the first day of the chosen month.
                                    calendar.setTime(dDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                updateMonthText();
                                // Rebuilds the week bar so it shows the newly chosen month.
                                updateDateBar();
                            }
                        })
                        .setNegativeText(LunchmgtNewActivity.this.getString(R.string.cancel))//取消按钮文字
                        .setNegativeButton(new OnCancelMonthDialogListener() {
                            @Override
                            public void onCancel(androidx.appcompat.app.AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setMonthType(MonthType.TEXT)
                        .show();
            }
        });

        // 開啟追溯網頁
        webBtnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks the server for a trace URL for the day currently selected. The answer, or
                // the failure, opens the page through openTraceUrl.
                String schno = LunchmgtNewActivity.this.accountData.getSchno();
                AppLog.debug(LunchmgtNewActivity.this.tag, "nowDate = " + selectedDate);
                try {
                    requestTraceUrl(schno, selectedDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same add-or-replace step as updateDateBar, for the toolbar fragment that carries the screen
     * title.
     */
    private void setupTitleBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment toolbarFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.lunchmgt_title);
        if (toolbarFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 41));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 41));
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens a form for one row, filled from mealData. On confirm, each field is written back into
     * the same JSON object and sent with saveMeal. The object is the row item that
     * MealItemClickListener passed in, so the list row shows the edits before the save reply
     * arrives.
     */
    private void showEditDialog(JSONObject mealData) {

        View addReportView = LayoutInflater.from(this).inflate(R.layout.dialog_lunch_edit_new, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(addReportView);
        //标题
        AlleTextView titleText = addReportView.findViewById(com.youth.banner.R.id.title);
        //取消按钮
        AlleTextView cancelBtn = addReportView.findViewById(R.id.cancelBtn);
        //确定按钮
        AlleTextView confirmBtn = addReportView.findViewById(R.id.confirmBtn);
        // edtText
        EditText mainEdit = (EditText) addReportView.findViewById(R.id.main);
        EditText main2Edit = (EditText) addReportView.findViewById(R.id.main2);
        EditText soupEdit = (EditText) addReportView.findViewById(R.id.soup);
        EditText fruitEdit = (EditText) addReportView.findViewById(R.id.fruit);
        EditText fruit2Edit = (EditText) addReportView.findViewById(R.id.fruit2);
        EditText dish1Edit = (EditText) addReportView.findViewById(R.id.dish1);
        EditText dish2Edit = (EditText) addReportView.findViewById(R.id.dish2);
        EditText dish3Edit = (EditText) addReportView.findViewById(R.id.dish3);
        EditText dish4Edit = (EditText) addReportView.findViewById(R.id.dish4);
        EditText dish5Edit = (EditText) addReportView.findViewById(R.id.dish5);
        EditText memoEdit = (EditText) addReportView.findViewById(R.id.memoText);
        EditText c_lvitemaEdit = (EditText) addReportView.findViewById(R.id.c_lvitema);
        EditText c_lvitembEdit = (EditText) addReportView.findViewById(R.id.c_lvitemb);
        EditText c_lvitemcEdit = (EditText) addReportView.findViewById(R.id.c_lvitemc);
        EditText c_lvitemdEdit = (EditText) addReportView.findViewById(R.id.c_lvitemd);
        EditText c_lvitemeEdit = (EditText) addReportView.findViewById(R.id.c_lviteme);
        EditText c_lvitemfEdit = (EditText) addReportView.findViewById(R.id.c_lvitemf);
        EditText c_lvitemgEdit = (EditText) addReportView.findViewById(R.id.c_lvitemg);
        EditText c_lvitemhEdit = (EditText) addReportView.findViewById(R.id.c_lvitemh);
        EditText c_lvitemiEdit = (EditText) addReportView.findViewById(R.id.c_lvitemi);
        EditText c_lvitemjEdit = (EditText) addReportView.findViewById(R.id.c_lvitemj);

        LinearLayout bfLayout = (LinearLayout) addReportView.findViewById(R.id.bfLayout);
        LinearLayout afLayout = (LinearLayout) addReportView.findViewById(R.id.afLayout);
        EditText bf_dish1Edit = (EditText) addReportView.findViewById(R.id.bf_dish1Edit);
        EditText bf_dish2Edit = (EditText) addReportView.findViewById(R.id.bf_dish2Edit);
        EditText af_dish1Edit = (EditText) addReportView.findViewById(R.id.af_dish1Edit);
        EditText af_dish2Edit = (EditText) addReportView.findViewById(R.id.af_dish2Edit);

        try {
            String mealDate = mealData.optString("c_lvdate");
            //标题
            String nowDate = DateTools.formatWithPattern(mealDate, false, "7");
            nowDate = nowDate.concat(DateTools.wrapWeekday(mealDate, "星期", ""));

            String mainStr = mealData.optString("c_lvmain");
            String main2Str = mealData.optString("c_lvmain2");
            String dish1Str = mealData.optString("dish1");
            String dish2Str = mealData.optString("dish2");
            String dish3Str = mealData.optString("dish3");
            String dish4Str = mealData.optString("dish4");
            String dish5Str = mealData.optString("dish5");
            String soupStr = mealData.optString("c_lvsup");
            String fruitStr = mealData.optString("fruit");
            String fruit2Str = mealData.optString("fruit2");
            // For a missing key, has/getString and optString both leave the field empty, so the
            // form never shows the word null.
            String c_lviteme = mealData.has("c_lviteme") ? mealData.getString("c_lviteme") : "";
            String c_lvitemf = mealData.has("c_lvitemf") ? mealData.getString("c_lvitemf") : "";
            String c_lvitemg = mealData.has("c_lvitemg") ? mealData.getString("c_lvitemg") : "";
            String c_lvitemh = mealData.has("c_lvitemh") ? mealData.getString("c_lvitemh") : "";
            String c_lvitemi = mealData.has("c_lvitemi") ? mealData.getString("c_lvitemi") : "";
            String c_lvitemj = mealData.has("c_lvitemj") ? mealData.getString("c_lvitemj") : "";
            String c_lvmomo = mealData.has("c_lvmomo") ? mealData.getString("c_lvmomo") : "";
            String c_lvitema = mealData.has("c_lvitema") ? mealData.getString("c_lvitema") : "";
            String c_lvitemb = mealData.has("c_lvitemb") ? mealData.getString("c_lvitemb") : "";
            String c_lvitemc = mealData.has("c_lvitemc") ? mealData.getString("c_lvitemc") : "";
            String c_lvitemd = mealData.has("c_lvitemd") ? mealData.getString("c_lvitemd") : "";

            String bf_dish1Str = mealData.optString("bf_dish1");
            String bf_dish2Str = mealData.optString("bf_dish2");
            String af_dish1Str = mealData.optString("af_dish1");
            String af_dish2Str = mealData.optString("af_dish2");

            mainEdit.setText(mainStr);
            main2Edit.setText(main2Str);
            soupEdit.setText(soupStr);
            fruitEdit.setText(fruitStr);
            fruit2Edit.setText(fruit2Str);

            dish1Edit.setText(dish1Str);
            dish2Edit.setText(dish2Str);
            dish3Edit.setText(dish3Str);
            dish4Edit.setText(dish4Str);
            dish5Edit.setText(dish5Str);

            memoEdit.setText(c_lvmomo);

            c_lvitemeEdit.setText(c_lviteme);
            c_lvitemfEdit.setText(c_lvitemf);
            c_lvitemgEdit.setText(c_lvitemg);
            c_lvitemhEdit.setText(c_lvitemh);
            c_lvitemiEdit.setText(c_lvitemi);
            c_lvitemjEdit.setText(c_lvitemj);

            c_lvitemaEdit.setText(c_lvitema);
            c_lvitembEdit.setText(c_lvitemb);
            c_lvitemcEdit.setText(c_lvitemc);
            c_lvitemdEdit.setText(c_lvitemd);

            titleText.setText((nowDate + "午餐"));

            bf_dish1Edit.setText(bf_dish1Str);
            bf_dish2Edit.setText(bf_dish2Str);
            af_dish1Edit.setText(af_dish1Str);
            af_dish2Edit.setText(af_dish2Str);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Every field is written back, including ones left unchanged, so saveMeal
                    // always sends the full set of menu and nutrition keys.
                    mealData.put("c_lvmain", mainEdit.getText().toString());
                    mealData.put("c_lvmain2", main2Edit.getText().toString());
                    mealData.put("dish1", dish1Edit.getText().toString());
                    mealData.put("dish2", dish2Edit.getText().toString());
                    mealData.put("dish3", dish3Edit.getText().toString());
                    mealData.put("dish4", dish4Edit.getText().toString());
                    mealData.put("dish5", dish5Edit.getText().toString());
                    mealData.put("c_lvsup", soupEdit.getText().toString());
                    mealData.put("fruit", fruitEdit.getText().toString());
                    mealData.put("fruit2", fruit2Edit.getText().toString());
                    mealData.put("c_lvmomo", memoEdit.getText().toString());

                    mealData.put("c_lvitema", c_lvitemaEdit.getText().toString());
                    mealData.put("c_lvitemb", c_lvitembEdit.getText().toString());
                    mealData.put("c_lvitemc", c_lvitemcEdit.getText().toString());
                    mealData.put("c_lvitemd", c_lvitemdEdit.getText().toString());
                    mealData.put("c_lviteme", c_lvitemeEdit.getText().toString());
                    mealData.put("c_lvitemf", c_lvitemfEdit.getText().toString());
                    mealData.put("c_lvitemg", c_lvitemgEdit.getText().toString());
                    mealData.put("c_lvitemh", c_lvitemhEdit.getText().toString());
                    mealData.put("c_lvitemi", c_lvitemiEdit.getText().toString());
                    mealData.put("c_lvitemj", c_lvitemjEdit.getText().toString());

                    mealData.put("bf_dish1", bf_dish1Edit.getText().toString());
                    mealData.put("bf_dish2", bf_dish2Edit.getText().toString());
                    mealData.put("af_dish1", af_dish1Edit.getText().toString());
                    mealData.put("af_dish2", af_dish2Edit.getText().toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even if a put above failed, so the save then sends whatever keys were
                // written before the failure.
                saveMeal(mealData);

                // Hides the keyboard while the dialog view is still attached, then closes the
                // dialog.
                DensityUtil.hideKeyboard(LunchmgtNewActivity.this, addReportView);
                alertDialog.dismiss();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * 呼叫API: 資料載入
     */
    private void fetchMeals() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("mode", "app");
            para.put("start_date", this.selectedDate);
            para.put("end_date", this.selectedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new LunchApi(this).selectClvs(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * 呼叫API: 儲存午餐資料
     */
    private void saveMeal(JSONObject mealData) {
        // Sends the whole row object; a success comes back as "update_lunch" and fetches the day
        // again.
        new LunchApi(this).updateLunch(session.getTargetUrlBase(), mealData, session.getAccessToken());
    }

    /**
     * Identifies the photo by the current menuData row and the uuid. menuData must therefore be
     * set by a row menu first. When offline, only a toast is shown, and nothing is sent.
     */
    protected void deletePhoto(String uuid) throws Exception {
        if (SchoolApp.getInstance().isNetworkAvailable(this)) {
            LunchApi api = new LunchApi(this);
            JSONObject para = new JSONObject();
            para.put("company", menuData.opt("clpfid"));
            para.put("c_lvdate", menuData.opt("c_lvdate"));
            para.put("path", menuData.opt("c_lvpic"));
            para.put("uuid", uuid);
            api.deletePhoto(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog that the getTraceUrl branch of onSuccess or onFailure dismisses.
     */
    protected void requestTraceUrl(String schno, String date) throws JSONException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        LunchApi api = new LunchApi(this);
        JSONObject para = new JSONObject();
        para.put("method", "getTraceUrl");
        para.put("schno", schno);
        para.put("date", date);
        api.getTraceUrl(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * 呼叫API: 發送推播
     */
    protected void refreshData() {
        // Sends the push request with an empty parameter object; PushConfirmListener calls this
        // after the user confirms.
        LunchApi api = new LunchApi(this);
        JSONObject para = new JSONObject();
        api.notification(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Uploads a file for the current menuData row. photoType, set by the chosen menu option, tells
     * the server which photo group the file joins.
     */
    protected void uploadPhoto(String file) throws JSONException {
        if (session.isNetworkAvailable(this)) {
            UploadService api = new UploadService(this);
            JSONObject para = new JSONObject();
            para.put("menu_id", menuData.opt("id"));
            para.put("company", menuData.opt("clpfid"));
            para.put("c_lvdate", menuData.opt("c_lvdate"));
            para.put("photoType", this.photoType);
            // The row's existing c_lvpic value is sent only when the row has one.
            if (menuData.has("c_lvpic")) {
                para.put("c_lvpic", menuData.opt("c_lvpic"));
            }
            para.put("file", file);
            // The path is sent both as the "file" parameter and as the separate file argument.
            api.uploadLunchPhoto(session.getTargetUrlBase(), para, session.getAccessToken(), file);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The package-private accessors below are how the listener classes in this package read and
     * set the activity's shared state.
     */
    String getProgType() {
        return progType;
    }

    AccountData getAccountData() {
        return accountData;
    }

    JSONObject getMenuData() {
        return menuData;
    }

    void setMenuData(JSONObject menuData) {
        this.menuData = menuData;
    }

    AlertDialog getEditDialog() {
        return editDialog;
    }

    void setEditDialog(AlertDialog editDialog) {
        this.editDialog = editDialog;
    }

    FilePicker getFileHelper() {
        return fileHelper;
    }

    ImageTools getImagePicker() {
        return imagePicker;
    }

    String getMimeType() {
        return mimeType;
    }

    void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    void setPhotoFile(File photoFile) {
        this.photoFile = photoFile;
    }

    void setPhotoType(String photoType) {
        this.photoType = photoType;
    }

    /**
     * Gives the listener classes access to the private showEditDialog.
     */
    void openEditDialog(JSONObject mealData) {
        showEditDialog(mealData);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Opens DownloadListActivity for the same module, passing the "prog_name_en" value as
     * "program_name".
     */
    @Override
    public void onReset2() {
        String progName = getIntent().getStringExtra("prog_name_en");
        Intent download = new Intent(this, DownloadListActivity.class);
        download.putExtra("program_name", progName);
        startActivity(download);
    }

    /**
     * A failed "getTraceUrl" still opens the trace page, using the school number. Other failures
     * show the message text after its first colon, e.g. "E01:timeout" shows "timeout".
     */
    @Override
    public void onFailure(JSONObject para, String method) {
        AppLog.debug(tag, "ApiName = " + method + " para = " + para);

        try {

            // Dismisses the progress dialog, then opens the page built from the school number.
            if (method.equals("getTraceUrl")) {
                progressDialog.dismiss();
                openTraceUrl(this.accountData.getSchno());
                return;
            }

            progressDialog.dismiss();
            String err = (para.has("message")) ? para.getString("message") : getString(R.string.unkoown_error);
            // With no colon, indexOf returns -1, so the whole message is kept.
            err = err.substring(err.indexOf(":") + 1);
            String errorMessage = err;

            // Skips the dialog when the activity is closing, because a dialog needs a live window.
            if (isFinishing())
                return;
            // Posts the dialog to the UI thread, so the alert works on whichever thread delivers
            // the failure.
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(LunchmgtNewActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String filePath = "";
            // Reads the picked content URI and turns it into a file path with FilePicker.getPath.
            if (requestCode == 9973) {
                // 處理選取圖片回傳結果
                if (data != null) {
                    filePath = FilePicker.getPath(this, data.getData());
                }
            } else if (requestCode == 9981) {
                // Uses the file created for the camera, and only when the result is RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    if (photoFile != null) {
                        // Fixes the image orientation in the file before its path is read for
                        // upload.
                        imagePicker.fixOrientation(photoFile);
                        filePath = photoFile.getAbsolutePath();
                    }
                }
            }
            try {
                // Runs for every result that reaches this method, whatever the request code.
                uploadPhoto(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with SchoolApp before the layout is set and initialize runs.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_lunchmgt_new);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacts only to the first event of a back-key press, so holding the key does not call
        // onCancel more than once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyInput(String input) {
        // 日期點選
        if (!input.startsWith(selectedMonth)) {
            this.selectedMonth = input.substring(0, 6);
            updateMonthText();
        }
        this.selectedDate = input;
        fetchMeals();
    }

    @Override
    public void onSuccess(JSONArray result, String method, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + method + " para = " + result);

        switch (method) {
            case "clvs":
                showMealList(result);
                break;
            case "update_lunch":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                fetchMeals();
                break;
            case "getTraceUrl":
                Log.d(tag, "getTraceUrl.extra: " + extra);
                progressDialog.dismiss();
                // Falls back to the school number when the reply has no "trace_url"; openTraceUrl
                // then builds the address itself.
                if (extra.length() == 0 || !extra.has("trace_url")) {
                    openTraceUrl(LunchmgtNewActivity.this.accountData.getSchno());
                } else {
                    openTraceUrl(extra.getString("trace_url"));
                }
                break;
            case "uploadLunchPhoto":
                Toast.makeText(this, "上傳成功", Toast.LENGTH_LONG).show();
                fetchMeals();
                break;
            case "deletePhoto":
                Toast.makeText(this, "刪除成功", Toast.LENGTH_LONG).show();
                fetchMeals();
                break;
        }
    }

    /**
     * Shows one row per companyList entry. The photo index each row displays is stored in the
     * row's JSON, under "mornIndex", "lunchIndex" or "noonIndex", so that index survives redraws.
     */
    public class MealAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;

        public MealAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        Context getContext() {
            return context;
        }

        LayoutInflater getInflater() {
            return inflater;
        }

        @Override
        public int getCount() {
            // Reads companyList on every call, so a list swapped in by showMealList shows up after
            // notifyDataSetChanged.
            return companyList.size();
        }

        @Override
        public Object getItem(int position) {
            return companyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MealViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new MealViewHolder();
                convertView = this.inflater.inflate(R.layout.models_lunchmgt_new_item, parent, false);

                viewHolder.titleText = (AlleTextView) convertView.findViewById(R.id.titleText);
                viewHolder.dateText = (AlleTextView) convertView.findViewById(R.id.dateText);

                viewHolder.morningDessertIndexText = (AlleTextView) convertView.findViewById(R.id.morningDessertIndexText);
                viewHolder.morningDessertOneText = (AlleTextView) convertView.findViewById(R.id.morningDessertOneText);
                viewHolder.morningDessertTwoText = (AlleTextView) convertView.findViewById(R.id.morningDessertTwoText);

                viewHolder.lunchIndexText = (AlleTextView) convertView.findViewById(R.id.lunchIndexText);
                viewHolder.lunchMainOneText = (AlleTextView) convertView.findViewById(R.id.lunchMainOneText);
                viewHolder.lunchMainTwoText = (AlleTextView) convertView.findViewById(R.id.lunchMainTwoText);
                viewHolder.lunchDishOneText = (AlleTextView) convertView.findViewById(R.id.lunchDishOneText);
                viewHolder.lunchDishTwoText = (AlleTextView) convertView.findViewById(R.id.lunchDishTwoText);
                viewHolder.lunchDishThreeText = (AlleTextView) convertView.findViewById(R.id.lunchDishThreeText);
                viewHolder.lunchDishFourText = (AlleTextView) convertView.findViewById(R.id.lunchDishFourText);
                viewHolder.lunchDishFiveText = (AlleTextView) convertView.findViewById(R.id.lunchDishFiveText);
                viewHolder.lunchSoupText = (AlleTextView) convertView.findViewById(R.id.lunchSoupText);
                viewHolder.lunchSubOneText = (AlleTextView) convertView.findViewById(R.id.lunchSubOneText);
                viewHolder.lunchSubTwoText = (AlleTextView) convertView.findViewById(R.id.lunchSubTwoText);

                viewHolder.noonDessertIndexText = (AlleTextView) convertView.findViewById(R.id.noonDessertIndexText);
                viewHolder.noonDessertOneText = (AlleTextView) convertView.findViewById(R.id.noonDessertOneText);
                viewHolder.noonDessertTwoText = (AlleTextView) convertView.findViewById(R.id.noonDessertTwoText);

                viewHolder.itemEText = (AlleTextView) convertView.findViewById(R.id.itemEText);
                viewHolder.itemFText = (AlleTextView) convertView.findViewById(R.id.itemFText);
                viewHolder.itemGText = (AlleTextView) convertView.findViewById(R.id.itemGText);
                viewHolder.itemJText = (AlleTextView) convertView.findViewById(R.id.itemJText);
                viewHolder.itemHText = (AlleTextView) convertView.findViewById(R.id.itemHText);
                viewHolder.itemIText = (AlleTextView) convertView.findViewById(R.id.itemIText);
                viewHolder.itemDText = (AlleTextView) convertView.findViewById(R.id.itemDText);
                viewHolder.itemAText = (AlleTextView) convertView.findViewById(R.id.itemAText);
                viewHolder.itemBText = (AlleTextView) convertView.findViewById(R.id.itemBText);
                viewHolder.itemCText = (AlleTextView) convertView.findViewById(R.id.itemCText);

                viewHolder.morningDessertRelative = (RelativeLayout) convertView.findViewById(R.id.morningDessertRelative);
                viewHolder.lunchRelative = (RelativeLayout) convertView.findViewById(R.id.lunchRelative);
                viewHolder.noonDessertRelative = (RelativeLayout) convertView.findViewById(R.id.noonDessertRelative);
                viewHolder.webBtn = (LinearLayout) convertView.findViewById(R.id.webBtn);
                viewHolder.lunchLayout = (LinearLayout) convertView.findViewById(R.id.lunchLayout);
                viewHolder.morningDessertLayout = (LinearLayout) convertView.findViewById(R.id.morningDessertLayout);
                viewHolder.noonDessertLayout = (LinearLayout) convertView.findViewById(R.id.noonDessertLayout);
                viewHolder.moreImage = (ImageView) convertView.findViewById(R.id.moreImage);
                viewHolder.morningDessertImage = (ImageView) convertView.findViewById(R.id.morningDessertImage);
                viewHolder.lunchImage = (ImageView) convertView.findViewById(R.id.lunchImage);
                viewHolder.noonDessertImage = (ImageView) convertView.findViewById(R.id.noonDessertImage);
                viewHolder.morningDessertLeftBtn = (ImageView) convertView.findViewById(R.id.morningDessertLeftBtn);
                viewHolder.morningDessertRightBtn = (ImageView) convertView.findViewById(R.id.morningDessertRightBtn);
                viewHolder.lunchLeftBtn = (ImageView) convertView.findViewById(R.id.lunchLeftBtn);
                viewHolder.lunchRightBtn = (ImageView) convertView.findViewById(R.id.lunchRightBtn);
                viewHolder.noonDessertLeftBtn = (ImageView) convertView.findViewById(R.id.noonDessertLeftBtn);
                viewHolder.noonDessertRightBtn = (ImageView) convertView.findViewById(R.id.noonDessertRightBtn);
                viewHolder.lunchFlexbox = (FlexboxLayout) convertView.findViewById(R.id.lunchFlexbox);
                viewHolder.memoText = (AlleTextView) convertView.findViewById(R.id.memoText);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MealViewHolder) convertView.getTag();
            }

            // Fields missing from the row come back from optString as empty strings, so the text
            // views show nothing instead of "null".
            JSONObject json = (JSONObject) getItem(position);
            String title = json.optString("clpfname");
            String date = json.optString("c_lvdate");
            date = DateTools.formatWithPattern(date, false, "7").concat(DateTools.wrapWeekday(date, "星期", ""));

            String main_one = json.optString("c_lvmain");
            String main_two = json.optString("c_lvmain2");
            String dish_one = json.optString("dish1");
            String dish_two = json.optString("dish2");
            String dish_three = json.optString("dish3");
            String dish_four = json.optString("dish4");
            String dish_five = json.optString("dish5");
            String soup = json.optString("c_lvsup");
            String fruit_one = json.optString("fruit");
            String mealDate = json.optString("c_lvdate");
            String fruit_two = json.optString("fruit2");
            // These arrays are null when the key is absent; the checks below then hide the
            // matching image area.
            JSONArray pictureList = json.optJSONArray("photo");
            JSONArray noonDessertImage = json.optJSONArray("photo_af");
            JSONArray morningDessertImage = json.optJSONArray("photo_bf");
            String memo = json.optString("c_lvmomo");

            String bf_dish1 = json.optString("bf_dish1");
            String bf_dish2 = json.optString("bf_dish2");
            String af_dish1 = json.optString("af_dish1");
            String af_dish2 = json.optString("af_dish2");

            //早點
            if (morningDessertImage != null) {
                // Each image area is either filled or hidden on every pass; both branches are
                // needed because the view may be recycled from a row that had images.
                viewHolder.attachMorningDessertImage(morningDessertImage, position);
            } else {
                viewHolder.morningDessertRelative.setVisibility(View.GONE);
            }

            //午餐
            if (pictureList != null) {
                viewHolder.attachLunchImage(pictureList, position);
            } else {
                viewHolder.lunchRelative.setVisibility(View.GONE);
            }

            //午點
            if (noonDessertImage != null) {
                viewHolder.attachNoonDessertImage(noonDessertImage, position);
            } else {
                viewHolder.noonDessertRelative.setVisibility(View.GONE);
            }

            //设置标题 日期
            viewHolder.titleText.setText(title);
            viewHolder.dateText.setText(date);

            //设置菜色
            viewHolder.lunchMainOneText.setText(main_one);
            viewHolder.lunchMainTwoText.setText(main_two);

            viewHolder.lunchDishOneText.setText(dish_one);
            viewHolder.lunchDishTwoText.setText(dish_two);
            viewHolder.lunchDishThreeText.setText(dish_three);
            viewHolder.lunchDishFourText.setText(dish_four);
            viewHolder.lunchDishFiveText.setText(dish_five);
            viewHolder.lunchSoupText.setText(soup);
            viewHolder.lunchSubOneText.setText(fruit_one);
            viewHolder.lunchSubTwoText.setText(fruit_two);
            viewHolder.memoText.setText(memo);

            //早點
            viewHolder.morningDessertOneText.setText(bf_dish1);
            viewHolder.morningDessertTwoText.setText(bf_dish2);
            //午點
            viewHolder.noonDessertOneText.setText(af_dish1);
            viewHolder.noonDessertTwoText.setText(af_dish2);

            //設置數據
            viewHolder.itemAText.setText(formatAmount(json.optString("c_lvitema")) + " 公克");
            viewHolder.itemBText.setText(formatAmount(json.optString("c_lvitemb")) + " 公克");
            viewHolder.itemCText.setText(formatAmount(json.optString("c_lvitemc")) + " 公克");
            viewHolder.itemDText.setText(formatAmount(json.optString("c_lvitemd")) + " 大卡");

            viewHolder.itemEText.setText(formatAmount(json.optString("c_lviteme")) + " 份");
            viewHolder.itemFText.setText(formatAmount(json.optString("c_lvitemf")) + " 份");
            viewHolder.itemGText.setText(formatAmount(json.optString("c_lvitemg")) + " 份");
            viewHolder.itemJText.setText(formatAmount(json.optString("c_lvitemj")) + " 份");

            viewHolder.itemHText.setText(formatAmount(json.optString("c_lvitemh")) + " 份");
            viewHolder.itemIText.setText(formatAmount(json.optString("c_lvitemi")) + " 份");


            //開啟追溯網頁事件
            viewHolder.webBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String schno = LunchmgtNewActivity.this.accountData.getSchno();
                    Log.d(tag, "schno: " + schno);
                    try {
                        requestTraceUrl(schno, mealDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            //更多点击事件
            viewHolder.moreImage.setOnClickListener(new MealItemClickListener(LunchmgtNewActivity.this, this, json));

            //如果名稱所有值都為空值则不显示早点这一栏 ， 下面名稱一样
            viewHolder.morningDessertLayout.setVisibility(View.VISIBLE);
            // Both layouts are first made visible again, because a recycled view may carry GONE
            // from an earlier row.
            viewHolder.noonDessertLayout.setVisibility(View.VISIBLE);
            if (bf_dish1.isEmpty() && bf_dish2.isEmpty()) {
                viewHolder.morningDessertLayout.setVisibility(View.GONE);
            }
            if (af_dish1.isEmpty()
                    && af_dish2.isEmpty()
            ) {
                viewHolder.noonDessertLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the row's views so a recycled row skips the findViewById calls. The attach
         * methods below share one pattern for each image group.
         */
        private class MealViewHolder {
            AlleTextView titleText, dateText, itemEText, itemFText, itemGText, itemJText,
                    itemHText, itemIText, itemDText, itemAText, itemBText, itemCText, memoText;
            RelativeLayout morningDessertRelative, lunchRelative, noonDessertRelative;
            LinearLayout lunchLayout, morningDessertLayout, noonDessertLayout, webBtn;
            ImageView moreImage;
            //圖片
            ImageView morningDessertImage, lunchImage, noonDessertImage;
            //左右箭頭
            ImageView morningDessertLeftBtn, morningDessertRightBtn, lunchLeftBtn, lunchRightBtn,
                    noonDessertLeftBtn, noonDessertRightBtn;
            //下標
            AlleTextView morningDessertIndexText, lunchIndexText, noonDessertIndexText;
            //早點
            AlleTextView morningDessertOneText, morningDessertTwoText;
            //午餐
            FlexboxLayout lunchFlexbox;
            AlleTextView lunchMainOneText, lunchMainTwoText, lunchDishOneText, lunchDishTwoText,
                    lunchDishThreeText, lunchDishFourText, lunchDishFiveText, lunchSoupText, lunchSubOneText, lunchSubTwoText;
            //午点
            AlleTextView noonDessertOneText, noonDessertTwoText;

            //早点
            private void attachMorningDessertImage(JSONArray list, int position) {

                // Shows the photo at the row's current morning index and binds the arrows that
                // move the index. Every method call binds the listeners afresh, so they act on the
                // row now in the view.
                morningDessertRelative.setVisibility(View.VISIBLE);
                JSONObject json = (JSONObject) getItem(position);
                //早点目前顯示的圖片下標
                int morningDessetIndex = json.optInt("mornIndex");

                try {
                    // An empty array or an index past the end makes getJSONObject throw. The catch
                    // then skips the image load and the counter.
                    JSONObject morningDessertInfo = list.getJSONObject(morningDessetIndex);
                    String img = morningDessertInfo.optString("photo");
                    // Photo URL is the server base URL followed by "central/" and the stored
                    // path.
                    String url = LunchmgtNewActivity.this.session.getTargetUrlBase().concat("central/").concat(img);
                    Glide.with(LunchmgtNewActivity.this).
                            load(url)
                            .into(morningDessertImage);

                    // Shows a 1-based counter, so index 0 of a three-photo list reads "(1/3)".
                    morningDessertIndexText.setText(String.format("(%d/%d)", morningDessetIndex + 1, list.length()));
                    morningDessertImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FullScreenPicDialog(LunchmgtNewActivity.this, url).show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //早点左按钮
                morningDessertLeftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Already at the first photo; nothing to do.
                        if (morningDessetIndex < 1) {
                            return;
                        }

                        try {
                            // The new index is stored in the row JSON. notifyDataSetChanged then
                            // redraws the row, and the redraw reads this index.
                            json.put("mornIndex", morningDessetIndex - 1);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                //早点右按钮
                morningDessertRightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops at the last photo: with three photos, index 2 plus 1 equals the
                        // length.
                        if ((morningDessetIndex + 1) >= list.length()) {
                            return;
                        }

                        try {
                            json.put("mornIndex", morningDessetIndex + 1);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            //午餐
            private void attachLunchImage(JSONArray list, int position) {
                // Same steps as the morning group, for the lunch photos, using the "lunchIndex"
                // key.
                lunchRelative.setVisibility(View.VISIBLE);
                JSONObject json = (JSONObject) getItem(position);
                //lunchIndex 为目前显示的图片下标
                int lunchIndex = json.optInt("lunchIndex");
                try {
                    JSONObject lunchObj = list.getJSONObject(lunchIndex);
                    String img = lunchObj.optString("photo");
                    String lunchUrl = LunchmgtNewActivity.this.session.getTargetUrlBase().concat("central/").concat(img);
                    Glide.with(LunchmgtNewActivity.this).
                            load(lunchUrl)
                            .into(lunchImage);

                    lunchIndexText.setText(String.format("(%d/%d)", lunchIndex + 1, list.length()));
                    lunchImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FullScreenPicDialog dialog = new FullScreenPicDialog(LunchmgtNewActivity.this, lunchUrl);
                            dialog.show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //左按钮
                lunchLeftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (lunchIndex < 1) {
                            return;
                        }
                        try {
                            json.put("lunchIndex", lunchIndex - 1);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                //右按钮
                lunchRightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if ((lunchIndex + 1) >= list.length()) {
                            return;
                        }

                        try {
                            json.put("lunchIndex", lunchIndex + 1);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            //午点
            private void attachNoonDessertImage(JSONArray list, int position) {
                // Same steps as the morning group, for the afternoon photos, using the "noonIndex"
                // key.
                noonDessertRelative.setVisibility(View.VISIBLE);
                JSONObject json = (JSONObject) getItem(position);
                int noonIndex = json.optInt("noonIndex");

                try {
                    JSONObject noonDessertInfo = list.getJSONObject(noonIndex);
                    String img = noonDessertInfo.optString("photo");
                    String url = LunchmgtNewActivity.this.session.getTargetUrlBase().concat("central/").concat(img);
                    Glide.with(LunchmgtNewActivity.this).
                            load(url)
                            .into(noonDessertImage);

                    noonDessertIndexText.setText(String.format("(%d/%d)", noonIndex + 1, list.length()));
                    noonDessertImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FullScreenPicDialog(LunchmgtNewActivity.this, url).show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //左按钮
                noonDessertLeftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (noonIndex < 1) {
                            return;
                        }

                        try {
                            json.put("noonIndex", noonIndex - 1);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                //右按钮
                noonDessertRightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if ((noonIndex + 1) >= list.length()) {
                            return;
                        }

                        try {
                            json.put("noonIndex", noonIndex + 1);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        }
    }

    /**
     * Flattens menuData's three photo arrays into one list for the delete dialog and tags each
     * photo with its group. menuData must be set before the adapter is built, because the
     * constructor reads it.
     */
    class PhotoAdapter extends BaseAdapter {
        ArrayList<JSONObject> photos;
        private final Context context;
        private final LayoutInflater inflater;
        private final int menuId;

        PhotoAdapter(Context context) {
            photos = new ArrayList<>();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.menuId = getMenuData().optInt("id");
            JSONArray list = getMenuData().optJSONArray("photo");
            JSONArray photoAf = getMenuData().optJSONArray("photo_af");
            JSONArray photoBf = getMenuData().optJSONArray("photo_bf");

            // An exception here stops the filling and keeps the photos already added.
            try {
                // Morning photos come first, then lunch, then afternoon, and getView labels each
                // one from its "type" tag.
                if (photoBf != null) {
                    for (int i = 0; i < photoBf.length(); i++) {
                        JSONObject photo = photoBf.getJSONObject(i);
                        photo.put("type", "photo_bf");
                        photos.add(photo);
                    }
                }

                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject photo = list.getJSONObject(i);
                        photo.put("type", "photo");
                        photos.add(photo);
                    }
                }

                if (photoAf != null) {
                    for (int i = 0; i < photoAf.length(); i++) {
                        JSONObject photo = photoAf.getJSONObject(i);
                        photo.put("type", "photo_af");
                        photos.add(photo);
                    }
                }

            } catch (Exception e) {
            }
        }

        Context getContext() {
            return context;
        }

        /**
         * Removes the photo from the list only. The server request is made separately, in
         * DeleteConfirmListener.
         */
        void removeItem(int position) {
            this.photos.remove(position);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new PhotoViewHolder();
                convertView = this.inflater.inflate(R.layout.models_lunchmgt_new_pic_item, parent, false);
                viewHolder.picView = convertView.findViewById(R.id.picView);
                viewHolder.delBtn = convertView.findViewById(R.id.delBtn);
                viewHolder.typeText = convertView.findViewById(R.id.typeText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PhotoViewHolder) convertView.getTag();
            }
            JSONObject json = photos.get(position);
            String imgUrl = json.optString("photo");
            imgUrl = SchoolApp.getInstance().getTargetUrlBase().concat("central/").concat(imgUrl);
            String uuid = json.optString("uuid");
            String type = json.optString("type");

            // Labels each photo with its group; a photo with any other type keeps the text the
            // view already had.
            switch (type) {
                case "photo":
                    viewHolder.typeText.setText("午餐");
                    break;
                case "photo_af":
                    viewHolder.typeText.setText("午點");

                    break;
                case "photo_bf":
                    viewHolder.typeText.setText("早點");
                    break;
            }

            viewHolder.picView.setAdjustViewBounds(true);
            // The image is sized to the screen width by the screen height.
            RequestOptions options = new RequestOptions().override(SchoolApp.getInstance().getScreenWidth(), SchoolApp.getInstance().getScreenHeight());
            Glide.with(context)
                    .load(imgUrl)
                    .apply(options)
                    .into(viewHolder.picView);
            // Binds the photo's uuid and current position. removeItem triggers a redraw, so
            // positions are bound again after each removal.
            convertView.findViewById(R.id.delBtn).setOnClickListener(new PhotoDeleteClickListener(LunchmgtNewActivity.this, this, uuid, position));
            return convertView;
        }

        class PhotoViewHolder {
            ImageView picView;
            ImageView delBtn;
            AlleTextView typeText;
        }
    }
}
