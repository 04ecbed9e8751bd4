/*
 * Shows one month of school lunch menus, lets the user filter them by vendor, edit a day's menu
 * and attach photos to it. onCreate calls initData, which builds the toolbar and date bar, binds
 * views, sets the month and listeners, then calls fetchLunchList. LunchApi and UploadService
 * report back through onSuccess and onFailure, which branch on the API name: "clvs" goes to
 * bindLunchList, and a successful update or completed upload batch calls fetchLunchList again.
 * Adapter actions arrive in onTaskAction and lead to the edit dialog or to the camera or file
 * picker, whose results come back through onActivityResult into uploadPhoto. selectedDate,
 * startDate and endDate are shared by every path that reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.UploadService;
import app.api.LunchApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment2;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import le.LunchAdapter;
import lunch.LunchAdapterListener;
import app.model.AccountData;
import files.FilePicker;
import app.util.DateTools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class LunchmgtActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, LunchAdapterListener, KeyInputListener {
    /**
     * Keeps only the simple class name for log tags: the text after the last dot of the fully
     * qualified name, so "a.b.LunchmgtActivity" becomes "LunchmgtActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RelativeLayout clvsLayout;
    private ListView mealListView;
    private AlleTextView lastDayView;
    private AlleTextView nextDayView;
    private AlleTextView monthView;
    private ImageView menuIcon;
    private ProgressDialog loadingDialog;
    private LinearLayout webBtnLayout;
    private AlleTextView noDataView;
    private ImageTools cameraHelper;
    private FilePicker filePicker;
    /**
     * Query range sent to the server: the month string with "01" or "31" appended. It is
     * recomputed from selectedDate in initDate and updateMonth.
     */
    private String startDate;
    private String endDate;
    /**
     * Month string whose first four characters are shown as the year and whose remainder is shown
     * as the month in the header.
     */
    private String selectedDate;
    private LunchAdapter lunchAdapter;
    /**
     * Insertion-ordered map used as a set of vendor names, with key equal to value. bindLunchList
     * rebuilds it on each load with the "all" entry first, so that entry stays first in the filter
     * dialog.
     */
    private LinkedHashMap<String, String> companyMap = new LinkedHashMap<>();
    /**
     * Flattened list with one entry per vendor menu per day, built by bindLunchList and handed to
     * the adapter.
     */
    private JSONArray lunchList;
    private ProgressDialog uploadDialog;
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Snapshot of companyMap's keys taken in bindLunchList. The vendor dialog indexes it directly
     * with the chosen position.
     */
    private String[] companyNames;
    /**
     * Upload batch counters. The caller resets uploadedCount to 0 and sets uploadTotal before
     * starting uploads, and onSuccess reloads the list once the count reaches the total.
     */
    private int uploadedCount;
    private int uploadTotal;
    /**
     * Set by the takePhoto action from captureImage and read back when the camera result arrives
     * in onActivityResult.
     */
    private File photoFile = null;


    /**
     * Order matters here: bindViews must run before initDate, which writes to monthView. initDate
     * must run before setupDateBar, which passes selectedDate to the date bar. The loading dialog
     * is shown just before the fetch because bindLunchList and onFailure dismiss it.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        uploadDialog = new ProgressDialog(this);
        cameraHelper = new ImageTools(this);
        filePicker = new FilePicker(this);
        setupTopBar();
        bindViews();
        initDate();
        setupDateBar();
        setListeners();
        showLoading(getString(R.string.loading));
        fetchLunchList();
    }

    /**
     * DateTools.currentTimestamp(6) is used as the month string. For example, if it returns six
     * characters "YYYYMM", the header reads "YYYY年 MM月" and the range runs from "YYYYMM01" to
     * "YYYYMM31".
     */
    private void initDate() {
        selectedDate = DateTools.currentTimestamp(6);
        startDate = selectedDate + "01";
        endDate = selectedDate + "31";
        monthView.setText(String.format("%s年 %s月", selectedDate.substring(0, 4), selectedDate.substring(4)));
    }

    private void bindViews() {
        monthView = findViewById(R.id.YYYYMM);
        lastDayView = findViewById(R.id.lastday);
        nextDayView = findViewById(R.id.nextday);
        mealListView = findViewById(R.id.CLVSList);
        menuIcon = findViewById(R.id.cplfMenu);
        clvsLayout = findViewById(R.id.ClvsView);
        noDataView = findViewById(R.id.NoData);
        webBtnLayout = findViewById(R.id.webBtn);
    }

    /**
     * The previous and next labels move selectedDate by one month and reload. The menu icon opens
     * the vendor filter, and the web button opens an outside lookup page for the month.
     */
    private void setListeners() {
        lastDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 顯示上個月資料
                selectedDate = DateTools.shiftMonth(selectedDate, -1);
                updateMonth();
            }
        });
        nextDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 顯示下個月資料
                selectedDate = DateTools.shiftMonth(selectedDate, 1);
                updateMonth();
            }
        });


        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LunchmgtActivity.this);
                builder.setTitle("請選擇廠商")
                        .setSingleChoiceItems(companyNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the localized "all" entry clears the adapter filter with
                                // null. Any other entry filters by that vendor name. Either way
                                // the list scrolls to the adapter's today position so the view
                                // stays anchored after the row set changes.
                                String s = companyNames[which];
                                if (s.equals(getString(R.string.lunchmgt_all))) {
                                    lunchAdapter.setFilter(null);
                                    mealListView.setSelection(lunchAdapter.getTodayPosition());
                                } else {
                                    lunchAdapter.setFilter(s);
                                    mealListView.setSelection(lunchAdapter.getTodayPosition());
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        // This button is only made visible by bindLunchList when a month has no rows, so it gives
        // the user another place to look for the menu.
        webBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查詢網址
                String schoolCode = accountData.getSchno();

                // One specific school code is replaced by another value before it goes into the
                // query. All other codes are sent unchanged, together with selectedDate formatted
                // by DateTools.formatWithPattern.
                String url = String.format("https://fatraceschool.k12ea.gov.tw/frontend/search.html?school=%s&period=%s",
                        "191302".equals(schoolCode) ? "64742559" : schoolCode,
                        DateTools.formatWithPattern(selectedDate, false, "7"));

                // ACTION_VIEW hands the address to whatever app handles it, usually a browser, and
                // leaves this screen on the back stack.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

            }
        });
    }

    /**
     * Adds the date bar if the container is empty, otherwise replaces the existing one, so a
     * recreated activity does not stack two fragments. commitAllowingStateLoss avoids the
     * exception a plain commit throws after the state is saved.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            // The fragment gets this activity and the current month. Dates chosen in the bar come
            // back through onKeyInput.
            t.add(R.id.modeldatebarLayout, new DateBarFragment2(this, selectedDate));
            t.commitAllowingStateLoss();
        } else {
            t.replace(R.id.modeldatebarLayout, new DateBarFragment2(this, selectedDate));
            t.commitAllowingStateLoss();
        }
    }

    /**
     * Same add-or-replace pattern as setupDateBar, for the toolbar titled with the lunch
     * management string.
     */
    private void setupTopBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.lunchmgt_title);
        if (f == null) {
            t.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            t.commitAllowingStateLoss();
        } else {
            t.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            t.commitAllowingStateLoss();
        }
    }

    /**
     * Creates a new dialog on each call and keeps only the newest reference. That reference is the
     * one bindLunchList and onFailure dismiss.
     */
    private void showLoading(String message) {
        loadingDialog = new ProgressDialog(LunchmgtActivity.this);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    /**
     * Shared by the month arrows and the date bar. It shows loading, refreshes the header,
     * recomputes the range and requests the list. Any exception, such as substring on a month
     * string shorter than four characters, is only printed, and the list is not reloaded.
     */
    private void updateMonth() {
        AppLog.debug(tag, "Nowdate = " + selectedDate);
        try {
            showLoading(getString(R.string.loading));
            monthView.setText(String.format("%s年 %s月", selectedDate.substring(0, 4), selectedDate.substring(4)));
            startDate = selectedDate + "01";
            endDate = selectedDate + "31";
            fetchLunchList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the "clvs" response into adapter rows. The response is a list of day objects, each
     * with a "company" array, and every element of that array becomes one row. Display keys (ID,
     * Name, Date, Main, Dish1 to Dish5, Soup, Fruit, pic_list and so on) are added next to the raw
     * keys on the same object. A JSONException, for example from a missing "company" array or
     * "c_lvdate", stops the loop, and onSuccess catches and prints it.
     */
    private void bindLunchList(JSONArray data) throws JSONException {
        // Dismissed first, so the spinner is gone even if parsing later throws.
        loadingDialog.dismiss();
        // An empty month hides the list and shows the no-data text and the web lookup button
        // instead.
        if (data.length() < 1) {
            mealListView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            webBtnLayout.setVisibility(View.VISIBLE);
        } else {
            mealListView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            webBtnLayout.setVisibility(View.GONE);
            companyMap = new LinkedHashMap<>();
            companyMap.put(getString(R.string.lunchmgt_all), getString(R.string.lunchmgt_all));
            lunchList = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                JSONArray companyList = o.getJSONArray("company");
                for (int j = 0; j < companyList.length(); j++) {
                    JSONObject menuObj = companyList.getJSONObject(j);
                    String company = "";
                    if (menuObj.has("clpfname")) {
                        company = menuObj.getString("clpfname");
                    }
                    // The adapter reads "ID" and "Name". A menu without a vendor name shows "-"
                    // and is kept out of the filter list.
                    menuObj.put("ID", menuObj.get("id"));
                    menuObj.put("Name", company.equals("") ? "-" : company);
                    if (!company.isEmpty()) {
                        companyMap.put(company, company);
                    }

                    JSONArray photoArray = new JSONArray();
                    JSONArray photo = new JSONArray();
                    if (menuObj.has("photo")) {
                        photo = menuObj.getJSONArray("photo");
                    }
                    for (int k = 0; k < photo.length(); k++) {
                        JSONObject photoObj = new JSONObject();
                        // Each photo path is stored as the server base URL, then "/central/", then
                        // the server path, and the uuid is kept alongside. A menu with no "photo"
                        // key gets an empty list, never a missing one.
                        photoObj.put("photo", session.getTargetUrlBase() + "/central/" + photo.getJSONObject(k).getString("photo"));
                        photoObj.put("uuid", photo.getJSONObject(k).getString("uuid"));
                        photoArray.put(photoObj);
                    }
                    menuObj.put("pic_list", photoArray);
                    // getString throws when "c_lvdate" is absent, and that aborts the whole bind,
                    // unlike the isNull checks below, where a missing key or a JSON null both
                    // become "".
                    menuObj.put("Date", DateTools.toDisplayDate(menuObj.getString("c_lvdate")));
                    menuObj.put("Main", menuObj.isNull("c_lvmain") ? "" : menuObj.getString("c_lvmain"));
                    menuObj.put("Main2", menuObj.optString("c_lvmain2"));
                    menuObj.put("Dish1", menuObj.isNull("dish1") ? "" : menuObj.getString("dish1"));
                    menuObj.put("Dish2", menuObj.isNull("dish2") ? "" : menuObj.getString("dish2"));
                    menuObj.put("Dish3", menuObj.isNull("dish3") ? "" : menuObj.getString("dish3"));
                    menuObj.put("Dish4", menuObj.isNull("dish4") ? "" : menuObj.getString("dish4"));
                    menuObj.put("Dish5", menuObj.isNull("dish5") ? "" : menuObj.getString("dish5"));
                    menuObj.put("Soup", menuObj.isNull("c_lvsup") ? "" : menuObj.getString("c_lvsup"));
                    menuObj.put("Fruit", menuObj.isNull("fruit") ? "" : menuObj.getString("fruit"));
                    menuObj.put("Fruit2", menuObj.optString("fruit2"));
                    // These item fields are normalized in place under their raw keys. Items a to d
                    // and the memo are left as they came and are read raw by showEditDialog.
                    menuObj.put("c_lviteme", menuObj.isNull("c_lviteme") ? "" : menuObj.getString("c_lviteme"));
                    menuObj.put("c_lvitemf", menuObj.isNull("c_lvitemf") ? "" : menuObj.getString("c_lvitemf"));
                    menuObj.put("c_lvitemg", menuObj.isNull("c_lvitemg") ? "" : menuObj.getString("c_lvitemg"));
                    menuObj.put("c_lvitemh", menuObj.isNull("c_lvitemh") ? "" : menuObj.getString("c_lvitemh"));
                    menuObj.put("c_lvitemi", menuObj.isNull("c_lvitemi") ? "" : menuObj.getString("c_lvitemi"));
                    menuObj.put("c_lvitemj", menuObj.isNull("c_lvitemj") ? "" : menuObj.getString("c_lvitemj"));
                    // Every row starts with "span" set to false before the adapter sees it.
                    menuObj.put("span", false);
                    lunchList.put(menuObj);
                    AppLog.debug(tag, "obj = " + menuObj);
                }
            }
            // 如果廠商有1個以下就隱藏掉
            companyNames = companyMap.keySet().toArray(new String[0]);
            // The count includes the "all" entry. One vendor gives a length of 2, which hides the
            // icon. Two vendors give 3, which shows it, so the filter only appears when there is a
            // real choice.
            if (companyNames.length < 3) {
                menuIcon.setVisibility(View.GONE);
            } else {
                menuIcon.setVisibility(View.VISIBLE);
            }

            // A new adapter is built on every load, so any vendor filter chosen earlier is not
            // carried over.
            lunchAdapter = new LunchAdapter(this, lunchList);
            mealListView.setAdapter(lunchAdapter);
            mealListView.setSelection(lunchAdapter.getTodayPosition());
        }
    }

    /**
     * Edits one row in a dialog. Fields are pre-filled from the display keys that bindLunchList
     * added, but on confirm the edits are written back under the raw server keys (c_lvmain, dish1
     * and so on) on the same object, and the whole object is sent with updateLunchItem. A
     * JSONException while pre-filling stops at that field, leaving the later boxes empty.
     */
    private void showEditDialog(final JSONObject obj) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_lunch_edit, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        AlleTextView title = view.findViewById(com.youth.banner.R.id.title);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);
        EditText main = view.findViewById(R.id.main);
        EditText main2 = view.findViewById(R.id.main2);
        EditText soup = view.findViewById(R.id.soup);
        EditText fruit = view.findViewById(R.id.fruit);
        EditText fruit2 = view.findViewById(R.id.fruit2);
        EditText dish1 = view.findViewById(R.id.dish1);
        EditText dish2 = view.findViewById(R.id.dish2);
        EditText dish3 = view.findViewById(R.id.dish3);
        EditText dish4 = view.findViewById(R.id.dish4);
        EditText dish5 = view.findViewById(R.id.dish5);
        EditText memoText = view.findViewById(R.id.memoText);
        EditText c_lvitema = view.findViewById(R.id.c_lvitema);
        EditText c_lvitemb = view.findViewById(R.id.c_lvitemb);
        EditText c_lvitemc = view.findViewById(R.id.c_lvitemc);
        EditText c_lvitemd = view.findViewById(R.id.c_lvitemd);
        EditText c_lviteme = view.findViewById(R.id.c_lviteme);
        EditText c_lvitemf = view.findViewById(R.id.c_lvitemf);
        EditText c_lvitemg = view.findViewById(R.id.c_lvitemg);
        EditText c_lvitemh = view.findViewById(R.id.c_lvitemh);
        EditText c_lvitemi = view.findViewById(R.id.c_lvitemi);
        EditText c_lvitemj = view.findViewById(R.id.c_lvitemj);

        String clvDate = "";
        String main1 = "";
        String main2Text = "";
        String dish1Text = "";
        String dish2Text = "";
        String dish3Text = "";
        String dish4Text = "";
        String dish5Text = "";
        String soupText = "";
        String fruitText = "";
        String fruit2Text = "";
        String memo = "";
        String itemA = "";
        String itemB = "";
        String itemC = "";
        String itemD = "";
        String itemE = "";
        String itemF = "";
        String itemG = "";
        String itemH = "";
        String itemI = "";
        String itemJ = "";
        try {
            clvDate = obj.has("Date") ? obj.getString("Date") : "";
            main1 = obj.has("Main") ? obj.getString("Main") : "";
            main2Text = obj.optString("Main2");
            dish1Text = obj.has("Dish1") ? obj.getString("Dish1") : "";
            dish2Text = obj.has("Dish2") ? obj.getString("Dish2") : "";
            dish3Text = obj.has("Dish3") ? obj.getString("Dish3") : "";
            dish4Text = obj.has("Dish4") ? obj.getString("Dish4") : "";
            dish5Text = obj.has("Dish5") ? obj.getString("Dish5") : "";
            soupText = obj.has("Soup") ? obj.getString("Soup") : "";
            fruitText = obj.has("Fruit") ? obj.getString("Fruit") : "";
            fruit2Text = obj.optString("Fruit2");
            itemE = obj.has("c_lviteme") ? obj.getString("c_lviteme") : "";
            itemF = obj.has("c_lvitemf") ? obj.getString("c_lvitemf") : "";
            itemG = obj.has("c_lvitemg") ? obj.getString("c_lvitemg") : "";
            itemH = obj.has("c_lvitemh") ? obj.getString("c_lvitemh") : "";
            itemI = obj.has("c_lvitemi") ? obj.getString("c_lvitemi") : "";
            itemJ = obj.has("c_lvitemj") ? obj.getString("c_lvitemj") : "";
            memo = obj.has("c_lvmomo") ? obj.getString("c_lvmomo") : "";
            itemA = obj.has("c_lvitema") ? obj.getString("c_lvitema") : "";
            itemB = obj.has("c_lvitemb") ? obj.getString("c_lvitemb") : "";
            itemC = obj.has("c_lvitemc") ? obj.getString("c_lvitemc") : "";
            itemD = obj.has("c_lvitemd") ? obj.getString("c_lvitemd") : "";

            main.setText(main1);
            main2.setText(main2Text);
            soup.setText(soupText);
            fruit.setText(fruitText);
            fruit2.setText(fruit2Text);
            dish1.setText(dish1Text);
            dish2.setText(dish2Text);
            dish3.setText(dish3Text);
            dish4.setText(dish4Text);
            dish5.setText(dish5Text);
            memoText.setText(memo);
            c_lviteme.setText(itemE);
            c_lvitemf.setText(itemF);
            c_lvitemg.setText(itemG);
            c_lvitemh.setText(itemH);
            c_lvitemi.setText(itemI);
            c_lvitemj.setText(itemJ);
            c_lvitema.setText(itemA);
            c_lvitemb.setText(itemB);
            c_lvitemc.setText(itemC);
            c_lvitemd.setText(itemD);
            // The dialog title is the row's display date followed by the word for lunch.
            title.setText(clvDate + "午餐");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    obj.put("c_lvmain", main.getText().toString());
                    obj.put("c_lvmain2", main2.getText().toString());
                    obj.put("dish1", dish1.getText().toString());
                    obj.put("dish2", dish2.getText().toString());
                    obj.put("dish3", dish3.getText().toString());
                    obj.put("dish4", dish4.getText().toString());
                    obj.put("dish5", dish5.getText().toString());
                    obj.put("c_lvsup", soup.getText().toString());
                    obj.put("fruit", fruit.getText().toString());
                    obj.put("fruit2", fruit2.getText().toString());
                    obj.put("c_lvmomo", memoText.getText().toString());
                    obj.put("c_lvitema", c_lvitema.getText().toString());
                    obj.put("c_lvitemb", c_lvitemb.getText().toString());
                    obj.put("c_lvitemc", c_lvitemc.getText().toString());
                    obj.put("c_lvitemd", c_lvitemd.getText().toString());
                    obj.put("c_lviteme", c_lviteme.getText().toString());
                    obj.put("c_lvitemf", c_lvitemf.getText().toString());
                    obj.put("c_lvitemg", c_lvitemg.getText().toString());
                    obj.put("c_lvitemh", c_lvitemh.getText().toString());
                    obj.put("c_lvitemi", c_lvitemi.getText().toString());
                    // The update is still sent even if one of these puts threw, so the server gets
                    // whatever fields were written before the failure.
                    obj.put("c_lvitemj", c_lvitemj.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateLunchItem(obj);
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Requests every menu between startDate and endDate. The reply reaches onSuccess with apiName
     * "clvs", or onFailure. Both dismiss the loading dialog shown by the caller.
     */
    private void fetchLunchList() {
        JSONObject param = new JSONObject();
        try {
            param.put("mode", "app");
            param.put("start_date", startDate);
            param.put("end_date", endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LunchApi api = new LunchApi(this);
        api.selectClvs(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    /**
     * Sends the edited row object as is. On success onSuccess shows a toast and reloads the month,
     * so the list shows what the server now holds.
     */
    private void updateLunchItem(JSONObject para) {
        LunchApi api = new LunchApi(this);
        api.updateLunch(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * The toolbar cancel action, the reset action and the back key all end up here and close the
     * screen.
     */
    @Override
    public void onCancel() {
        this.finish();
    }


    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Actions come from the adapter. The photo actions only start capture or picking, and the
     * upload happens later in onActivityResult. editBtn expects its data to be the row's
     * JSONObject.
     */
    @Override
    public void onTaskAction(Object data, String action) {
        switch (action) {
            case "takePhoto":
                // The returned file is kept so the camera result handler can fix its orientation
                // and upload it.
                photoFile = cameraHelper.captureImage();
                break;
            case "selectPhoto":
                filePicker.pickFile("image/*");
                break;
            case "editBtn":
                JSONObject obj = (JSONObject) data;
                AppLog.debug(tag, "data = " + obj);
                showEditDialog(obj);
                break;
            default:
                break;
        }
    }

    /**
     * Only logs and dismisses the loading dialog. The user gets no message and the list keeps its
     * last contents.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonObject);
        loadingDialog.dismiss();

    }

    /**
     * Results are routed by API name. Every branch runs inside one catch-all, so a malformed reply
     * is printed and otherwise ignored.
     */
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject jsonObject) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + response);
        try {

            if ("clvs".equals(apiName)) {
                bindLunchList(response);
            } else if ("uploadLunchPhoto".equals(apiName)) {
                AppLog.debug(tag, "上傳照片成功=" + response);
                // Expects the first response element to hold a non-empty "file_list". If it is
                // missing, the exception skips the counter and the batch never reloads.
                JSONObject imgObj = response.getJSONObject(0).getJSONArray("file_list").getJSONObject(0);
                imgObj.getString("filefullpath");
                // Example: three picked files set uploadTotal to 3, and the list is reloaded only
                // on the third successful reply.
                uploadedCount++;
                AppLog.debug(tag, "numOfUpload=" + uploadedCount + " UPLOAD_FILE_SIZE=" + uploadTotal);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadedCount >= uploadTotal) {
                            fetchLunchList();
                        }
                    }
                });
                uploadDialog.dismiss();

            } else if ("deletePhoto".equals(apiName)) {
                AppLog.debug(tag, "刪除照片成功=" + response);
            } else if ("update_lunch".equals(apiName)) {    // 修改菜單
                Toast.makeText(LunchmgtActivity.this, "儲存成功", Toast.LENGTH_LONG).show();
                fetchLunchList();
            } else if ("notification".equals(apiName)) {    // 推播
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("推播成功")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers with the app singleton before inflating the layout. initData needs the views from
     * this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_lunchmgt_index);
        initData();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled. Auto-repeat events of a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.homepage_open_storage_auth)
                            .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                    // NEW_TASK starts the settings screen in its own task, apart
                                    // from this activity's stack.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setNeutralButton("取消", null)
                            .create()
                            .show();
                }
                break;
            case 102:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.homepage_open_camera_auth)
                                .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                })
                                .setNeutralButton("取消", null)
                                .create()
                                .show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Date chosen in the date bar. It replaces the month string and triggers the same reload as
     * the arrows.
     */
    @Override
    public void onKeyInput(String date) {
        selectedDate = date;
        updateMonth();
    }

    /**
     * Two independent switches run on every result: the first handles the camera result (9981,
     * which needs photoFile) and the single picked file (9973), and the second handles file lists
     * returned under codes 0 and 1. Each path resets the batch counters before uploading so
     * onSuccess can tell when the batch is done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9981:
                // Both a successful result and a file from takePhoto are needed. The orientation
                // is fixed before upload so the stored photo is upright.
                if (resultCode == RESULT_OK && photoFile != null) {
                    cameraHelper.fixOrientation(photoFile);

                    uploadedCount = 0;
                    uploadTotal = 1;
                    try {
                        uploadPhoto(photoFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 9973:
                if (data != null) {
                    // The picked Uri is turned into a file path. If no file exists there, an error
                    // dialog is shown instead of uploading.
                    String path = FilePicker.getPath(this, data.getData());
                    File file = new File(path);
                    if (file.exists()) {
                        uploadedCount = 0;
                        uploadTotal = 1;
                        try {
                            uploadPhoto(file.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        new AlertDialog.Builder(this).setTitle("錯誤")
                                .setMessage("找不到檔案")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }
                break;
            default:
                break;
        }

        switch (requestCode) {
            case 0:
                if (data != null) {
                    ArrayList<String> list = data.getStringArrayListExtra("file_list");
                    uploadedCount = 0;
                    // The batch size is the number of returned paths, and each path is uploaded
                    // separately in order.
                    uploadTotal = list.size();
                    for (String s : list) {
                        AppLog.debug(tag, "choose=" + s);
                        try {
                            this.uploadPhoto(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.debug(tag, "size=" + list.size());
                } else {
                    AppLog.debug(tag, "Camera data null");
                }
                break;
            case 1:
                if (data != null) {
                    ArrayList<String> list = data.getStringArrayListExtra("file_list");
                    uploadedCount = 0;
                    uploadTotal = list.size();
                    for (String s : list) {
                        AppLog.debug(tag, "choose=" + s);
                        try {
                            this.uploadPhoto(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.debug(tag, "size=" + list.size());
                } else {
                    AppLog.debug(tag, "file list data null");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Attaches a file to the row currently selected in the adapter: menu id, vendor id, date and,
     * when present, the existing picture value. This needs lunchAdapter, which exists only after a
     * non-empty month has been bound. With no network it shows a toast and sends nothing.
     */
    protected void uploadPhoto(String path) throws JSONException {
        if (session.isNetworkAvailable(this)) {
            UploadService uploadService = new UploadService(this);
            JSONObject para = new JSONObject();
            para.put("menu_id", lunchAdapter.getSelectedId());
            para.put("company", lunchAdapter.getSelectedClpfid());
            para.put("c_lvdate", lunchAdapter.getSelectedDate());
            if (lunchAdapter.getSelectedPic() != null) {
                para.put("c_lvpic", lunchAdapter.getSelectedPic());
            }
            para.put("file", path);
            uploadService.upload(session.getTargetUrlBase(), para, session.getAccessToken(), path);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }
}
