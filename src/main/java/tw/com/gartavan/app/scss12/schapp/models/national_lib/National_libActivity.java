/*
 * Lists the library stock-taking orders stored on the device and runs a server sync that rebuilds
 * them. A sync starts from the sync bar, and only after the library auth check has answered valid.
 * It uploads any offline results, clears the local order and inventory stores and fetches the
 * orders again. For each order it then asks for sync info, requests the file, downloads book.gz
 * and imports it, while finishCount against orderCount decides when the progress dialog closes.
 * Server replies arrive through onSuccess or onFailure keyed by API name, and downloads arrive
 * through onDownloadComplete.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.api.AnnounceApi;
import app.api.LibraryApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.ClearListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.AnnounceStore;
import app.data.InventoryOrderStore;
import app.data.InventoryStore;
import app.data.ModuleAuthStore;

import app.model.AccountData;
import app.model.LInventoryOrder;

import app.util.DateTools;
import app.util.DialogHelper;

import files.DownloadCallback;
import files.FileDownloader;

import json.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.offline.OfflineDataReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * The activity is its own callback for API replies, toolbar actions, order taps, file downloads
 * and clear events, so every request made here passes this.
 */
public class National_libActivity
        extends NetworkStatusActivity
        implements ApiCallback, ActionListener, OrderItemListener, DownloadCallback, ClearListener {

    private SchoolApp app;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private DateTools dateUtils;
    private ListView orderList;
    private AlleTextView dataSyncText;
    private ImageView dataSyncIcon;
    private AlleTextView noDataText;
    private RelativeLayout dataSyncLayout;
    private LinearLayout functionBar;
    private OrderListAdapter orderAdapter;
    private List<LInventoryOrder> orders;
    /**
     * Keeps the text after the last dot of the class name, e.g. a.b.National_libActivity gives
     * National_libActivity, and uses it as the log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LinearLayout explainLayout;
    private LinearLayout closeLayout;
    private LinearLayout dataLayout;

    /**
     * Number of orders returned by the last order fetch, set in processOrders; the sync counts as
     * done once finishCount reaches it.
     */
    private int orderCount = 0;
    /**
     * Orders finished or skipped in the current sync. onSyncItemDone, skipSyncItem and onFailure
     * for getSync or syncfile raise it, and processOrders resets it to zero.
     */
    private int finishCount = 0;
    /**
     * Downloaded book arrays keyed by order id string; replaced with an empty object before each
     * sync.
     */
    private JSONObject orderData = new JSONObject();

    /**
     * True for two seconds after the first back press in the library build; a second press in that
     * window exits.
     */
    private Boolean exitPending = false;
    /**
     * One shared timer runs the task that clears exitPending; it is never cancelled here.
     */
    private final Timer timer = new Timer();
    /**
     * Holds the valid field of the lauth_check reply and stays "0", which blocks syncing, until
     * that reply arrives with a value.
     */
    private String authValid = "0";

    // ------------------------------------------------------------------
    // Section 1: Lifecycle
    // ------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_national_lib_index2);
        app = SchoolApp.getInstance();

        // The auth check needs userInfo. If reading the account throws, the check is skipped and
        // authValid stays "0", so the sync bar only shows the no-auth dialog.
        try {
            userInfo = AccountRepository.getInstance(this).getAccount();
            checkLibraryAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(this);
        setupTitle();
        dateUtils = new DateTools();

        // 繫結 UI 元件
        orderList = findViewById(R.id.OrderList);
        dataSyncText = findViewById(R.id.DataSync);
        noDataText = findViewById(R.id.NoData);
        functionBar = findViewById(R.id.FunctionBar);
        dataSyncIcon = findViewById(R.id.DataSyncIcon);
        dataSyncLayout = findViewById(R.id.DataSyncLayout);
        explainLayout = findViewById(R.id.explainLayout);
        closeLayout = findViewById(R.id.closeLayout);
        dataLayout = findViewById(R.id.dataLayout);

        dataSyncText.setTextColor(Color.parseColor("#86562B"));

        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same icon resource.
        Drawable downloadIcon = dataSyncIcon.getDrawable();
        downloadIcon.mutate();
        downloadIcon.setColorFilter(Color.parseColor("#86562B"), PorterDuff.Mode.SRC_ATOP);

        // 清點資料同步
        dataSyncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap when the app reports a rapid click, so a double tap cannot open
                // two sync dialogs.
                if (app.isRapidClick())
                    return;
                if (authValid.equals("0")) {
                    new DialogHelper(National_libActivity.this).buildMessageDialog(
                            "",
                            getString(R.string.national_lib_no_auth))
                            .show();
                    return;
                } else {
                    // Clears downloads from any earlier sync so stale order ids are not kept.
                    orderData = new JSONObject();
                }
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(National_libActivity.this);
                    builder.setTitle(R.string.national_lib_sync_dialog_title);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.national_lib_sync_dialog_content);

                    builder.setPositiveButton(
                            R.string.national_lib_sync_dialog_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        progressDialog.setTitle(R.string.loading);
                                        progressDialog.setMessage(
                                                getString(R.string.national_lib_download_data));
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        // The dialog cannot be cancelled, so it stays up until the
                                        // download counters or a failure dismiss it.
                                        handleSyncStep(1, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    // The neutral button has no listener and only closes the dialog, so no sync
                    // starts.
                    builder.setNeutralButton("取消", null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Hides the explanation panel shown by onClear and reveals the order data.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explainLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
        });

        // 啟動時載入訂單列表及初始化
        showOrderList();
        checkFirstRun();

        // Only the standalone library build (package name ending in libraryapp) registers the user
        // record and fetches server announcements.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.libraryapp")) {
            sendUserInfo();
            fetchAnnounce();
        }
    }

    // ------------------------------------------------------------------
    // Section 1.5: 首次啟動初始化
    // ------------------------------------------------------------------

    private void checkFirstRun() {
        // The flag defaults to true, so a missing key counts as a first run. Clearing app data on
        // logout removes it, so the explanation panel shows again after logging back in.
        final String firstStr = "first";
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pf.edit();
        if (pf.getBoolean(firstStr, true)) {
            onClear();
            editor.putBoolean(firstStr, false);
            editor.apply();
        }
    }

    // ------------------------------------------------------------------
    // Section 2: Title bar setup
    // ------------------------------------------------------------------

    private void setupTitle() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment toolbarFragment = fm.findFragmentById(R.id.modeltopLayout);
        int iconType;
        // The icon type passed to the toolbar depends on the build: 9 for the library package, 8
        // otherwise.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.libraryapp")) {
            iconType = 9;
        } else {
            iconType = 8;
        }
        String title = getString(R.string.national_lib_title);
        // Adds the toolbar fragment when the slot is empty and replaces it otherwise, so the slot
        // never holds two toolbars. Both paths commit allowing state loss, so a commit after the
        // state is saved does not throw.
        if (toolbarFragment == null) {
            ft.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, iconType));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, iconType));
            ft.commitAllowingStateLoss();
        }
    }

    // ------------------------------------------------------------------
    // Section 3: Event handlers (ActionListener / ClearListener callbacks)
    // ------------------------------------------------------------------

    @Override
    public void onCancel() {
        if (getPackageName().equals("tw.com.gartavan.app.scss12.libraryapp")) {
            // In the library build this is the root screen, so back needs a second press within
            // 2000 ms to exit the process.
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
                TimerTask task = new TimerTask() {
                    public void run() {
                        exitPending = false;
                    }
                };
                // Runs on the timer's thread after 2000 ms and re-arms the double-press check.
                timer.schedule(task, 2000);
            } else {
                System.exit(0);
            }
        } else {
            // In other builds back first closes the explanation panel if it is showing, and only
            // then finishes the activity.
            if (explainLayout.getVisibility() == View.VISIBLE) {
                closeLayout.performClick();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onConfirm() {
        // Asks before logging out; only the positive button runs logoutAndClear, and the neutral
        // button just closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.notice);
        alert.setMessage("確認登出?");

        alert.setPositiveButton(
                R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutAndClear();
                    }
                });

        alert.setNeutralButton(R.string.cancel, null);
        alert.show();
    }

    @Override
    public void onClear() {
        // Shows the explanation panel in place of the order list; the close button reverses this.
        explainLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
    }

    @Override
    public void onReset2() {
        // Treated the same as a back press.
        onCancel();
    }

    // ------------------------------------------------------------------
    // Section 4: Event handlers (OrderItemListener)
    // ------------------------------------------------------------------

    @Override
    public void onItemClick(int orderIndex) {
        // The dialog stays up while the work screen opens and is dismissed in onActivityResult.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        LInventoryOrder order = orders.get(orderIndex);
        Intent workIntent = new Intent(this, National_lib_WorkActivity.class);
        Bundle extras = new Bundle();

        // Compares the order's fdatee with the 8-length current timestamp, both parsed as
        // integers. An end value below now makes invAllow false, so the work screen opens without
        // permission to count.
        if (Integer.parseInt(order.getFdatee()) < Integer.parseInt(DateTools.currentTimestamp(8))) {
            AppLog.log(className, "超過清點時間");
            extras.putBoolean("invAllow", false);
        } else {
            extras.putBoolean("invAllow", true);
        }

        extras.putInt("index", orderIndex);

        String formattedDateStart;
        String formattedDateEnd;

        // Removes dashes so a yyyy-MM-dd value becomes yyyyMMdd before formatting.
        formattedDateStart = order.getDates().replaceAll("-", "");
        formattedDateEnd = order.getDatee().replaceAll("-", "");

        // Each end of the range is formatted with pattern "3" and followed by its weekday in
        // parentheses; the two ends are joined with " 至 ".
        String dateFullStart = DateTools.formatWithPattern(formattedDateStart, false, "3")
                + DateTools.wrapWeekday(formattedDateStart, "(", ")");
        String dateFullEnd = DateTools.formatWithPattern(formattedDateEnd, false, "3")
                + DateTools.wrapWeekday(formattedDateEnd, "(", ")");

        extras.putString("dateRange", dateFullStart + " 至 " + dateFullEnd);

        extras.putString("Accitem", order.getAccitem());
        extras.putString("OrderName", order.getName());
        extras.putString("Checkno", order.getCheckno());

        workIntent.putExtras(extras);
        // Request code 0; onActivityResult reloads the list only when the result is RESULT_OK.
        startActivityForResult(workIntent, 0);
    }

    // ------------------------------------------------------------------
    // Section 5: API callbacks (@Override)
    // ------------------------------------------------------------------

    @Override
    public void onSuccess(JSONArray jsonArr, String ApiName,
            JSONObject para) {
        AppLog.log(className, "ApiName = " + ApiName + " para = " + jsonArr);
        try {
            // Routes each reply by API name. The sync chain runs doSyncData to step 3, then
            // getOrder to processOrders, then getSync to downloadBookFile, then syncfile to
            // downloadBookData. Unknown names are ignored.
            switch (ApiName) {
                case "getOrder":
                    processOrders(jsonArr);
                    break;

                case "getSync":
                    downloadBookFile(jsonArr);
                    break;

                case "doSyncData":
                    handleSyncStep(3, jsonArr);
                    break;

                case "syncfile":
                    downloadBookData(jsonArr);
                    break;

                case "lauth_check":
                    // A reply without a valid field counts as "0", which keeps syncing blocked.
                    authValid = para.has("valid") ? para.getString("valid") : "0";
                    break;

                case "getServerAnnounce":
                    showAnnouncements(jsonArr, para);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject apiResponse, String ApiName) {
        AppLog.log(className, "ApiName = " + ApiName + " para = " + apiResponse);
        try {
            // Any failure closes the progress dialog, even when other orders are still
            // downloading.
            progressDialog.dismiss();
            // Failures of the per-order calls still count as finished orders, so the counters can
            // reach orderCount.
            if ("getSync".equals(ApiName) || "syncfile".equals(ApiName))
                finishCount++;
            String msg;
            if (apiResponse.has("message"))
                msg = apiResponse.getString("message");
            else
                msg = getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, e.g. "E01:Token expired" shows "Token
            // expired". indexOf gives -1 when there is no colon, so the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.error);
            alert.setMessage(msg);

            alert.setPositiveButton(R.string.confirm, null);

            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------
    // Section 6: DownloadCallback 下載回呼（@Override）
    // ------------------------------------------------------------------

    @Override
    public void onDownloadComplete(JSONObject param, String result) {
        try {
            JSONArray books = JsonParser.readArray(result);
            // An unreadable or empty download counts as skipped, so the order still counts toward
            // closing the dialog.
            if (books == null) {
                skipSyncItem();
                return;
            }
            if (books.length() <= 0) {
                skipSyncItem();
                return;
            }
            // The id was placed in param by downloadBookData, so it keys the books to the right
            // order.
            String orderId = param.getString("id");
            orderData.put(orderId, books);
            final JSONArray item = orderData.getJSONArray(orderId);
            // 匯入資料庫需在 UI 執行緒進行，以便更新進度對話框
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onSyncItemDone(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            skipSyncItem();
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------
    // Section 7: PRIVATE HELPERS
    // ------------------------------------------------------------------

    // ===== ===== 獨立 API 呼叫方法 ===== =====

    private void fetchOrders() {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "oauth_data/service/web-inventory/order/select");
            para.put("app_schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply comes back as getOrder and is handled by processOrders.
        new LibraryApi(this)
                .queryOrUpdateAppPath("getOrder", app.getTargetUrlBase(), para, app.getAccessToken());
    }

    /**
     * Requests all server announcements for this app, school and version; the reply goes to
     * showAnnouncements as getServerAnnounce.
     */
    private void fetchAnnounce() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "allann");
            para.put("ostype", "1");
            para.put("appid", SchoolApp.getInstance().getAppId());
            para.put("domain", app.getTargetUrlBase());
            para.put("country_id", userInfo.getCountry());
            para.put("schno", userInfo.getSchno());
            para.put("version_name", app.getVersionName());
            para.put("version_id", getString(R.string.maintain_version_id));
            new AnnounceApi(this).fetchServerAnnounce(app.getScssBaseUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the download sync info of one order, with build "D" and the order id as id_group.
     * The getSync reply is passed to downloadBookFile.
     */
    private void requestSync(String idGroup) {
        JSONObject para = new JSONObject();
        try {
            para.put("build", "D");
            para.put("id_group", idGroup);

            if (para.isNull("build") || !"D".equals(para.getString("build"))) {
                throw new Exception("沒有給予正確的參數 build");
            }
            if (para.isNull("id_group")) {
                throw new Exception("沒有給予正確的參數 id_group");
            }

            para.put("path", "oauth_data/service/web-inventory/sync/select");
            para.put("app_schno", userInfo.getSchno());
            new LibraryApi(this)
                    .queryOrUpdateAppPath("getSync", app.getTargetUrlBase(), para, app.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this user, school, device and module auths with the app server at the fixed target
     * URL.
     */
    private void sendUserInfo() {
        AppServerApi appServerAPI = new AppServerApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("domain", app.getTargetUrlBase());
            para.put("access_token", userInfo.getAccessToken());
            para.put("county", userInfo.getCountryName());
            para.put("county_id", userInfo.getCountry());
            para.put("schno", userInfo.getSchno());
            para.put("schname", userInfo.getSchname());
            para.put("schtype", userInfo.getSchoolType());
            para.put("role", userInfo.getRole());
            para.put("idno", userInfo.getIdentity());
            para.put("posname", userInfo.getPosname());
            para.put("clsno", userInfo.getClsno());
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());
            para.put("deviceid", app.getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", app.getDeviceModel());
            para.put("osver", app.getOsVersion());
            para.put("regid", app.getRegId());
            para.put("appid", app.getAppId());
            para.put("auths", ModuleAuthStore.getInstance(this).buildAuthJson(
                    userInfo.getIdentity(), userInfo.getSchno()));
            para.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        appServerAPI.insertUserRecord(app.getFixedTargetUrlBase(), para);
    }

    /**
     * Asks the service to disable the current access token as the first step of logout.
     */
    private void disableToken() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "disableAccessToken");
            para.put("access_token", app.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServiceApi appService = new AppServiceApi(this);
        appService.updateToken(app.getTargetUrlBase(), para, app.getAccessToken());
    }

    /**
     * Adds the sync path and school number to the given body and sends it as doSyncData; a success
     * reply moves the sync to step 3.
     */
    private void uploadSyncData(JSONObject data) {
        try {
            data.put("path", "oauth_data/service/web-inventory/sync/select");
            data.put("app_schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new LibraryApi(this)
                .queryOrUpdateAppPath("doSyncData", app.getTargetUrlBase(), data, app.getAccessToken());
    }

    /**
     * Only steps 1 and 3 are handled here; any other number does nothing. Step 3 also runs from
     * the doSyncData success reply.
     */
    private void handleSyncStep(int step, final JSONArray answers) throws JSONException {
        if (1 == step) {
            AppLog.log("info", "第一步");
            JSONArray data = OfflineDataReader.read(this);
            AppLog.log(className, "data = " + data);
            // Offline results are uploaded with build "U" before anything is cleared, so local
            // counts reach the server before the stores are wiped.
            if (data.length() > 0) {
                AppLog.log("info", "開始同步資料回線上");

                JSONObject para = new JSONObject();
                try {

                    para.put("build", "U");
                    para.put("DATA", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uploadSyncData(para);
            } else // 沒有任何離線資料 直接進行第三步
            {

                AppLog.log("info", "沒有任何離線資料，直接開始第三部:下載資料");

                try {
                    handleSyncStep(3, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (3 == step) {
            AppLog.log("info", "第三步");

            // Both local stores are emptied before the orders are fetched again, so the list and
            // inventory hold only freshly synced data.
            InventoryOrderStore.getInstance(this).clear();

            InventoryStore.getInstance(this).clear();

            // 重新抓清點表
            fetchOrders();
        }
    }

    /**
     * Handles the syncfile reply and reads only its first element. A null or empty reply, or a
     * first element without a file, skips the order.
     */
    private void downloadBookData(JSONArray para) {
        try {
            AppLog.log(className, " ===== downloadBookData ====== ");
            AppLog.log(className, "para = " + para);
            if (para == null) {
                AppLog.log(className, "downloadBookData break");
                skipSyncItem();
                return;
            }
            if (para.length() <= 0) {
                AppLog.log(className, "downloadBookData break");
                skipSyncItem();
                return;
            }
            if (para.getJSONObject(0).isNull("file")) {
                AppLog.log(className, "downloadBookData break");
                skipSyncItem();
                return;
            }
            final int oid = para.getJSONObject(0).getInt("id");
            String url = para.getJSONObject(0).getString("file");
            // When value is false the file is not ready. The retry goes through downloadBookFile,
            // so syncfile is requested again instead of this reply being reused.
            if (!para.getJSONObject(0).getBoolean("value")) {
                // Check again in 30 seconds
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadBookFile(para);
                    }
                }, 30000);
                return;
            }

            JSONObject param = new JSONObject();
            param.put("id", "" + oid);

            // Each order downloads into its own folder named by id. The id is also passed in param
            // so onDownloadComplete can key the result.
            String path = "/National_lib/" + oid + "/";
            String baseUrl = app.getTargetUrlBase();
            String libPath = "central/" + userInfo.getSchno() + "/uploadfile/national_lib/public/inv_sync/" + url;
            // The remote address is the server base URL followed by a school-specific path that ends
            // in the server's file name.
            FileDownloader.download(this, baseUrl + libPath, path, "book.gz", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the token and removes the device record before the app data is wiped, since both
     * requests read the token and ids held in memory. The app then restarts.
     */
    private void logoutAndClear() {
        disableToken();
        sendLogout();
        clearAppCache();
        restartApp();
    }

    /**
     * Counts a skipped order on the UI thread and closes the progress dialog when it is the last.
     */
    private void skipSyncItem() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses >= rather than ==, so extra counts from failures still close the dialog.
                finishCount++;
                if (finishCount >= orderCount) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Runs on the UI thread: imports one order's books into the inventory store, counts the order
     * and then either closes the dialog or updates its progress.
     */
    private void onSyncItemDone(JSONArray item) throws JSONException {
        InventoryStore.getInstance(this).importInventory(item);

        finishCount++;

        AppLog.log(className,
                "===== finishCount = " + finishCount + " orderCount = " + orderCount + " ===================================");
        if (finishCount >= orderCount) // 全部都完成 可以關閉事件
        {
            progressDialog.dismiss();
        } else {
            // With 2 of 5 orders done, the message is built from 2 and 5; the dialog stays open
            // until finishCount reaches 5.
            String message = getString(R.string.national_lib_download2, finishCount, orderCount);
            progressDialog.setMessage(message);
            progressDialog.show();
        }

    }

    /**
     * Handles the getOrder reply. Only orders whose das to dae window includes the current
     * 8-length timestamp are saved, and the last two steps start the per-order downloads.
     */
    private void processOrders(JSONArray jsonArr) throws Exception {

        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject object = jsonArr.getJSONObject(i);
            String valEnd = object.getString("dae");
            String valStart = object.getString("das");
            String checkno = object.getString("chkno");
            // Skips an order whose start is after now or whose end is before now, comparing the
            // values as integers. With das 100, dae 200 and now 150 the order is kept.
            if (Integer.parseInt(valStart) > Integer.parseInt(DateTools.currentTimestamp(8))
                    || Integer.parseInt(valEnd) < Integer.parseInt(DateTools.currentTimestamp(8))) {
                continue;
            }
            // Copies the window into fdates and fdatee, the fields onItemClick reads as getFdatee.
            object.put("fdates", object.getString("das"));
            object.put("fdatee", object.getString("dae"));

            InventoryOrderStore.getInstance(this).save(object);
        }

        // Reloads from the store so orderCount and orders match what was saved.
        orders = InventoryOrderStore.getInstance(this).loadAll();

        orderCount = orders.size();
        String message = getString(R.string.national_lib_download2, finishCount, orderCount);
        progressDialog.setMessage(message);
        progressDialog.show();
        finishCount = 0; // finishCount reset
        // Starts one getSync request per stored order, or shows the empty state when there are
        // none.
        refreshOrders();
        if (orderCount > 0) {
            showOrderList();
        }
    }

    /**
     * Shows the version notes once per app version. It then opens the full announcement screen
     * with either the blocked announcements or the ones not yet stored as seen.
     */
    private void showAnnouncements(JSONArray para, JSONObject extra) throws JSONException {
        String version_name = app.getVersionName();
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(this);
        String pref_version_name = pf.getString("version_name", "");
        JSONArray data = para;
        boolean getBlocked = extra.optBoolean("blocked");
        JSONObject version_info = extra.has("version_info")
                ? extra.getJSONObject("version_info")
                : new JSONObject();
        String title = version_info.optString("title");
        String content = version_info.optString("content");
        // The new version name is saved before the dialog shows, so the notes appear only once per
        // version even if content is empty.
        if (!version_name.equals(pref_version_name)) {
            pf.edit().putString("version_name", version_name).apply();
            if (content.length() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(title);
                alert.setMessage(content);
                alert.setPositiveButton("確定", null);
                alert.create().show();
            }
        }

        JSONArray showData = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            int rid = item.optInt("id");
            // When the reply is blocked, only items whose own blocked flag is true are shown;
            // otherwise items already in AnnounceStore are left out.
            if (getBlocked) {
                if (item.getBoolean("blocked")) {
                    showData.put(item);
                }
            } else {
                if (!AnnounceStore.getInstance(this).exists(rid)) {
                    showData.put(item);
                }
            }
        }
        if (showData.length() > 0) {
            Intent intent = new Intent(this, FullAnnounceActivity.class);
            intent.putExtra("showData", showData.toString());
            intent.putExtra("blocked", getBlocked);
            startActivity(intent);
        }
    }

    /**
     * Handles the getSync reply and the 30-second retry, using only the first element. It asks the
     * server for that file with the order id, and the reply returns as syncfile.
     */
    protected void downloadBookFile(JSONArray para) {
        try {
            if (para == null) {
                AppLog.log(className, "downloadBookData break");
                skipSyncItem();
                return;
            }
            if (para.length() <= 0) {
                AppLog.log(className, "downloadBookData break");
                skipSyncItem();
                return;
            }
            if (para.getJSONObject(0).isNull("file")) {
                AppLog.log(className, "downloadBookData break");
                skipSyncItem();
                return;
            }
            final int oid = para.getJSONObject(0).getInt("id");
            String url = para.getJSONObject(0).getString("file");

            JSONObject param = new JSONObject();
            param.put("path", "oauth_data/service/web-inventory/syncfile/select");
            param.put("app_schno", userInfo.getSchno());
            param.put("file", url);
            param.put("id", String.valueOf(oid));

            new LibraryApi(this)
                    .queryOrUpdateAppPath("syncfile", app.getTargetUrlBase(), param, app.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets authValid through the lauth_check reply, for this user's identity, role, school and
     * term.
     */
    protected void checkLibraryAuth() {
        JSONObject param = new JSONObject();
        try {
            param.put("path", "oauth_data/service/web-library/lauth_check/select");
            param.put("idno", userInfo.getIdentity());
            param.put("role_type", userInfo.getRole());
            param.put("schno", userInfo.getSchno());
            param.put("seyear", userInfo.getSeyear());
            param.put("sesem", userInfo.getSesem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new LibraryApi(this)
                .queryOrUpdateAppPath("lauth_check", app.getTargetUrlBase(), param, app.getAccessToken());
    }

    /**
     * Removes this device's record from the app server at the fixed target URL.
     */
    private void sendLogout() {
        JSONObject para = new JSONObject();
        try {
            para.put("appid", app.getAppId());
            para.put("deviceid", app.getDeviceId());
            para.put("domain", app.getTargetUrlBase());
            para.put("access_token", userInfo.getAccessToken());
            para.put("idno", userInfo.getIdentity());
            para.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppServerApi appServerAPI = new AppServerApi(this);
        appServerAPI.deleteUserDevice(app.getFixedTargetUrlBase(), para);
    }

    /**
     * Deletes every entry in the app data directory, the parent of the cache directory, except
     * lib. This includes preferences, so the first-run flag returns.
     */
    public void clearAppCache() {
        File cacheDir = this.getCacheDir();
        File dataDir = new File(cacheDir.getParent());
        if (dataDir.exists()) {
            String filelist[] = dataDir.list();
            for (int i = 0; i < filelist.length; i++) {
                if (!filelist[i].equals("lib")) {
                    this.deleteRecursive(new File(dataDir, filelist[i]));
                    AppLog.log(
                            className,
                            "**************** File /data/data/APP_PACKAGE/" + filelist[i] + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Deletes depth first and stops at the first child that fails, returning false without
     * deleting the rest.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Shows the stored orders, or the no-order text when the store is empty; the adapter is only
     * replaced when there is data.
     */
    private void showOrderList() {
        orders = InventoryOrderStore.getInstance(this).loadAll();

        if (orders.size() < 1) {
            noDataText.setText(R.string.national_lib_no_order_data);
            noDataText.setVisibility(View.VISIBLE);

        } else {
            noDataText.setVisibility(View.GONE);
            orderAdapter = new OrderListAdapter(this, orders);
            orderList.setAdapter(orderAdapter);
        }
    }

    /**
     * With no orders, closes the dialog, sets an empty adapter and tells the user nothing needs
     * counting. Otherwise it requests sync data for each order in list order.
     */
    private void refreshOrders() {
        if (orderCount < 1) {
            progressDialog.dismiss();
            orderAdapter = new OrderListAdapter(this, new ArrayList<LInventoryOrder>());
            orderList.setAdapter(orderAdapter);
            noDataText.setText(
                    R.string.national_lib_no_order_data);
            noDataText.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.national_lib_no_need_inventory_data, Toast.LENGTH_LONG)
                    .show();
        } else {
            // 逐一向伺服器請求各清點表的同步資料
            for (LInventoryOrder order : orders) {
                requestSync(String.valueOf(order.getId()));
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the loading dialog opened in onItemClick whatever the result.
        progressDialog.dismiss();
        if (resultCode == RESULT_OK) {
            showOrderList();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A non-repeated back press goes to onCancel and is consumed, so the system never finishes
        // the activity directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // 按下BACK，同時沒有重複
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Relaunches the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP, then asks the app to
     * finish all activities and exit.
     */
    public void restartApp() {
        Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage(
                getApplicationContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
        app.finishAllAndExit();
    }

}
