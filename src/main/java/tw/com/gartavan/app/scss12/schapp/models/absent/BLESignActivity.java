/*
 * Runs a check-in and check-out screen whose punch buttons are enabled only while a beacon from
 * the server's list is in range. Startup reads an optional beacon passed in the launching Intent,
 * builds the views, checks location and Bluetooth permissions, and loads the punch log. Once every
 * permission flag is set, it fetches the beacon list and starts a BeaconScanner. Scanner callbacks
 * write into the shared detected and RSSI maps and then call pickNearestBeacon, which picks the
 * strongest signal and refreshes the buttons. Server replies come back through onSuccess or
 * onFailure, dispatched by API name, and a completed punch reloads the punch log.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.AppProgramApi;
import app.api.EduPointService;
import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import beacon.Beacon;
import beacon.BeaconScanner;
import beacon.BeaconSignal;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Serves as the callback for its own API requests and as the ActionListener whose onCancel closes
 * the screen; the blocking error dialogs below rely on that.
 */
public class BLESignActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    // ---- 常數 ----
    private final String simpleName = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Request code for the system dialog that asks to switch Bluetooth on; onActivityResult reacts
     * to this code and no other.
     */
    private static final int REQ_BT_PERMISSION = 777;
    /**
     * Request code for the fine-location prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQ_LOCATION_PERMISSION = 102;
    /**
     * Request code for the combined scan and connect prompt, raised only on API 31 and above.
     */
    private static final int REQ_ANDROID12_PERMISSIONS = 2;

    // ---- 核心元件 ----
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    /**
     * Bound to the looper of the thread that constructs the activity; it carries the once-a-second
     * clock runnable.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * True while the beacon from the Intent is in force; the first scanned beacon with a real RSSI
     * clears it, and scan results win from then on.
     */
    boolean beaconFromIntent = false;

    // ---- 權限旗標 ----
    boolean hasLocationPermission = false;
    boolean hasBluetoothPermission = false;
    /**
     * Together with the two flags above, this gates startBeaconScan; all three must be true before
     * any scanning starts.
     */
    boolean bleSupported = false;

    // ---- 使用者 View ----
    RoundedImageView headshotPic;
    AlleTextView nameText, schoolNameText;
    AlleTextView inTimeText, outTimeText;
    AlleTextView timeText, dateText, searchingText, areaText;
    CardView inBtn, outBtn;
    LinearLayout teacherLayout, studentLayout;
    LinearLayout bluetoothHint, locationHint;

    // ---- 教師打卡記錄 View ----
       AlleTextView mornInTimeText, mornOutTimeText;
    CardView mornInBtn, mornOutBtn;

    // ---- 伺服器資料 ----
    String punchoutTime = "";

    // ---- Beacon 狀態 ----
    private boolean beaconFound = false;
    /**
     * Assigned in initialize and posted again by onResume; onPause removes it by this same
     * reference, so it must not be reassigned.
     */
    private Runnable searchRunnable;

    // beaconKey → 是否偵測到
    Map<String, Boolean> beaconDetected   = new HashMap<>();
    // beaconKey → JSONObject（伺服器資料）
    Map<String, JSONObject> beaconInfo    = new HashMap<>();
    // beaconKey → 最新 RSSI（dBm 負值，越接近 0 越強）
    Map<String, Integer> beaconRssi       = new HashMap<>();
    /**
     * Server order of the beacon keys; pickNearestBeacon walks this list, so ties go to the beacon
     * listed first.
     */
    List<String> beaconKeys               = new ArrayList<>();

    // 使用者最近的 beacon 物件
    JSONObject nearestBeacon = null;

    int scanCount = 0;

    /**
     * Incremented on each call to checkPermissionsAndBluetooth; the fourth and later calls return
     * at once.
     */
    int permissionRetries = 0; // 已 retry 次數
    /**
     * Null until startBeaconScan passes its permission gate, which is why onPause and onResume
     * check for null.
     */
    BeaconScanner beaconScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_ble_sign);
        // Runs after the layout is set, because every step inside it looks up or updates views.
        initialize();
    }

    private void initialize() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        // A bad JSON extra is only logged, so both beacon flags stay false and the screen waits
        // for a scan.
        if (getIntent().hasExtra("maxBeacon")) {
            try {
                nearestBeacon = new JSONObject(getIntent().getStringExtra("maxBeacon"));
                beaconFound = true;
                beaconFromIntent = true;
            } catch (JSONException e) { e.printStackTrace(); }
        }

        // Views must be bound before the steps below, which set their visibility, text and
        // listeners.
        bindViews();
        showPunchLogFragment();
        setClickListeners();
        checkPermissionsAndBluetooth();
        // With a beacon from the Intent, the buttons are enabled straight away, before any scan
        // result arrives.
        updateButtons();
        updateUserView();

        // Set here so that onResume, which runs after onCreate, has a runnable to post.
        searchRunnable = this::updateSearchingText;
        loadPunchLog();

        // Returns early if any permission flag is false; the permission and enable-Bluetooth
        // callbacks call it again later.
        startBeaconScan();

    }


    // 更新動態時間顯示（每秒執行）
    private void updateSearchingText() {

        String timestamp = DateTools.currentTimestamp(14);
        String yyyMMdd = DateTools.formatWithPattern(timestamp, true, "71");
        String weekday = DateTools.wrapWeekday(timestamp, "星期", "");
        String HHmm = DateTools.formatWithPattern(timestamp, false, "4");


        String formattedDate = String.format("%s %s", yyyMMdd, weekday);
        dateText.setText(formattedDate);
        timeText.setText(HHmm);

        // 設定動態搜尋文字（根據當前秒數循環狀態）
        try {
            // Parses the timestamp characters from index 13 onward and cycles the dots by
            // remainder; if the value is 7, then 7 % 3 = 1 and one dot is shown. A parse failure
            // falls back to three dots.
            int second = Integer.parseInt(timestamp.substring(13));
            switch (second % 3) {
                case 0: searchingText.setText("區域搜尋中. . ."); break;
                case 1: searchingText.setText("區域搜尋中."); break;
                case 2: searchingText.setText("區域搜尋中. ."); break;
            }
        } catch (Exception e) {
            searchingText.setText("區域搜尋中. . .");
        }

        // Reschedules itself one second later, which makes the refresh continuous until onPause
        // removes it.
        handler.postDelayed(searchRunnable, 1000);
    }


    // 記錄伺服器回傳的 beacon 並交給掃描器監測
    private void registerBeacons(JSONArray beaconArr, JSONObject extra) throws JSONException {
        for (int i = 0; i < beaconArr.length(); i++) {
            JSONObject item = beaconArr.getJSONObject(i);
            String uuid = item.optString("beacon_uuid");
            int major = item.optInt("beacon_majorid");
            int minor = item.optInt("beacon_minorid");
            // Builds the map key as uuid, major and minor joined by underscores; the scanner
            // callbacks store under getKey(), so their entries line up with these only when those
            // keys match this form.
            String key = uuid + "_" + major + "_" + minor;
            // A beacon starts as not detected until an enter or range callback marks it.
            beaconDetected.put(key, false);
            beaconKeys.add(key);
            beaconInfo.put(key, item);
            Beacon beacon = Beacon.create(uuid, major, minor);
            beaconScanner.monitor(beacon);
        }
        // Re-picks at once so the buttons reflect any readings that arrived before the list did.
        pickNearestBeacon();
    }

    //以信號強度為基準重新取得最近的beacon
     //更新beacon後顯示按鈕
     private void pickNearestBeacon() {
         // Kept so that a beacon from the Intent can be restored if no scanned beacon replaces it.
         JSONObject previousBeacon = nearestBeacon;
         beaconFound = false;
         nearestBeacon = null;
         // Smallest absolute RSSI seen so far; starting at Integer.MAX_VALUE lets the first valid
         // reading win.
         int minDist = Integer.MAX_VALUE;

         // The strict less-than means ties keep the earlier key: two beacons both at -60 leave the
         // first one listed as nearest.
         for (int i = 0; i < beaconKeys.size(); i++) {
             String key = beaconKeys.get(i);
             // Exit callbacks set the flag to false, which drops that beacon from the choice even
             // though its last RSSI stays in beaconRssi.
             if (beaconDetected.containsKey(key) && beaconDetected.get(key)) {
                 JSONObject beacon = beaconInfo.get(key);
                 int rssi = beaconRssi.containsKey(key) ? beaconRssi.get(key) : 0;
                 // A reading of 0 counts as "no RSSI yet" and is skipped. Among the others, the
                 // smallest absolute value is the strongest signal, so -55 beats -70. A beacon
                 // marked detected without any RSSI neither sets beaconFound nor becomes
                 // nearestBeacon.
                 if (rssi != 0 && Math.abs(rssi) < minDist) {
                     minDist = Math.abs(rssi);
                     nearestBeacon = beacon;
                     beaconFound = true;
                     beaconFromIntent = false;  //掃描到了，前頁面值失效
                 }
             }
         }
         // 如果從 Intent 傳入的 beacon 有效，直接使用
         if (beaconFromIntent) {
             nearestBeacon = previousBeacon;
             beaconFound = true;
             return;
         }

         // Reached only when scan data decided the result; with no usable reading the buttons are
         // disabled and the area label is reset.
         updateButtons();
     }



    private void checkPermissionsAndBluetooth() {
        // Pre-increment: the first three calls run the checks, and each granted permission result
        // adds another call toward the limit.
        if (++permissionRetries > 3){
            return; // 避免過度 retry
        }


        // 1. 位置權限
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Already granted, so the location hint is hidden; the other two branches leave the
            // flag false, which keeps the scan gate closed.
            hasLocationPermission = true;
            locationHint.setVisibility(View.GONE);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // 應該顯示說明，再次請求
            hasLocationPermission = false;
            // The rationale branch shows the hint without prompting; tapping the hint prompts
            // again.
            locationHint.setVisibility(View.VISIBLE);
        } else {
            // The answer arrives asynchronously in onRequestPermissionsResult under
            // REQ_LOCATION_PERMISSION.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQ_LOCATION_PERMISSION);
            hasLocationPermission = false;
            locationHint.setVisibility(View.VISIBLE);
        }

        // 2. BLE 支援
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE the dialog cannot be dismissed; its confirm button closes the activity
            // through onCancel.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("裝置不支援BLE")
                    .setPositiveButton(R.string.confirm, (di, i) -> onCancel())
                    .setCancelable(false).show();
            bleSupported = false;
        } else {
            bleSupported = true;
        }

        // 3. 藍芽開啟
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A missing adapter gets the same closing dialog, and the hint is also shown behind it.
        if (adapter == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請確認藍芽功能開啟")
                    .setPositiveButton(R.string.confirm, (di, i) -> onCancel())
                    .setCancelable(false).show();
            hasBluetoothPermission = false;
            bluetoothHint.setVisibility(View.VISIBLE);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above, both scan and connect permissions must be held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                 // On API 31 and above this branch checks only the two permissions and not whether
                 // the adapter is switched on; the result returns under REQ_ANDROID12_PERMISSIONS.
                 ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        },
                        REQ_ANDROID12_PERMISSIONS
                         );
                hasBluetoothPermission = false;
                bluetoothHint.setVisibility(View.VISIBLE);
            } else {
                hasBluetoothPermission = true;
            }
        } else {
            // Below API 31, permissions are not checked; being switched on counts as permission,
            // and the system prompt's result returns in onActivityResult.
            if (!adapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                startActivityForResult(intent, REQ_BT_PERMISSION);
                hasBluetoothPermission = false;
                bluetoothHint.setVisibility(View.VISIBLE);
            } else {
                hasBluetoothPermission = true;
            }
        }
    }

    private void startBeaconScan() {
        // 權限沒到位就不開啟 beaconScanner
        if (!hasLocationPermission || !hasBluetoothPermission || !bleSupported) {
            return;
        }
        // Requests the beacon list before the scanner is built; the list is handled later in the
        // getBeacon case of onSuccess.
        loadBeacons();          // 從後端 API 取得+監測beacon清單

        beaconScanner = new BeaconScanner(this);

        // Enter and exit only flip the detected flag; RSSI comes from the range listener.
        beaconScanner.setListener(new BeaconScanner.Listener() {
            @Override
            public void onBeaconEnter(Beacon beacon) {
                beaconDetected.put(beacon.getKey(), true);
                updateBeacon(BLESignActivity.this);
            }
            @Override
            public void onBeaconExit(Beacon beacon) {
                beaconDetected.put(beacon.getKey(), false);
                updateBeacon(BLESignActivity.this);
            }
        });

        beaconScanner.setRangeListener(new BeaconScanner.RangeListener() {
            @Override
            public void onRangeUpdate(BeaconSignal signal) {
                // A range reading both stores the RSSI and marks the beacon detected, so a reading
                // on its own makes a beacon eligible.
                beaconRssi.put(signal.getKey(), signal.getRssi());
                beaconDetected.put(signal.getKey(), true);
                updateBeacon(BLESignActivity.this);
            }
        });

    }

    /**
     * Every scanner callback funnels through here, so each one triggers a full re-pick of the
     * nearest beacon.
     */
    static void updateBeacon(BLESignActivity activity) {
        activity.pickNearestBeacon();
    }

    // 教師：顯示自己頭像；學生：顯示學生頭像
    private void updateUserView() {
        // The "sch" role shows the name with position, the school and the account's own photo.
        if (userInfo.getRole().equals("sch")) {
            teacherLayout.setVisibility(View.VISIBLE);
            studentLayout.setVisibility(View.GONE);

            String posName = userInfo.getPosname();
            String teaName = String.format("%s %s", userInfo.getName(), posName);
            String schName = userInfo.getSchname();

            nameText.setText(teaName);
            schoolNameText.setText(schName);
            PersonalPhotoLoader.loadSelfPhoto(headshotPic);

        } else if (userInfo.getRole().equals("std")) {
            teacherLayout.setVisibility(View.GONE);
            studentLayout.setVisibility(View.VISIBLE);

            StudentStore store = StudentStore.getInstance(this);
            // If no student record matches the user id, nothing in this branch runs, and the name,
            // school and photo keep their layout defaults.
            StudentInfo stu = store.findByIdText(userInfo.getUserid());
            if (stu != null) {
                String stdNo  = stu.getStdNo();
                String grade  = stu.getGrade();
                String seatNo = stu.getSeatNo();

                CourseCache courseCache = CourseCache.getInstance(this);
                // The class lookup key is the grade with the student number appended; the name
                // label changes only if a class is found.
                BaseClassInfo clz = courseCache.findByName(grade.concat(stdNo));

                String stuName = String.format("%s", userInfo.getName());
                if (clz != null) {
                    stuName = String.format("%s %s %s號", userInfo.getName(), clz.getClassName(), seatNo);
                    nameText.setText(stuName);
                }
                schoolNameText.setText(userInfo.getSchname());

                PersonalPhotoLoader.showStudentPhoto(headshotPic, userInfo.getSchno(), Integer.valueOf(userInfo.getUserid()));
            }
        } else {
            // Any other role hides both layouts.
            teacherLayout.setVisibility(View.GONE);
            studentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every view field used elsewhere is assigned here; a view missing from the layout would leave
     * its field null.
     */
    private void bindViews() {
        headshotPic      = findViewById(R.id.headshotPic);
        nameText         = findViewById(R.id.nameText);
        schoolNameText   = findViewById(R.id.schnameText);
        inTimeText       = findViewById(R.id.inTimeText);
        outTimeText      = findViewById(R.id.outTimeText);
        timeText         = findViewById(R.id.timeText);
        dateText         = findViewById(R.id.dateText);
        inBtn            = findViewById(R.id.inBtn);
        outBtn           = findViewById(R.id.outBtn);
        teacherLayout    = findViewById(R.id.teaLayout);
        studentLayout    = findViewById(R.id.stdLayout);
        mornInTimeText   = findViewById(R.id.mornInTimeText);
        mornOutTimeText  = findViewById(R.id.mornOutTimeText);
        mornInBtn        = findViewById(R.id.mornInBtn);
        mornOutBtn       = findViewById(R.id.mornOutBtn);
        bluetoothHint    = findViewById(R.id.hint_bluetooth);
        searchingText    = findViewById(R.id.tv_searching);
        areaText         = findViewById(R.id.tv_area);
        locationHint     = findViewById(R.id.hint_location);
    }

    private void setClickListeners() {
        // 一般上班打卡
        inBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                punchIn();
            }
        });
        outBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes characters 8 to 11 of the current timestamp and compares them as an
                // integer with punchoutTime. If punchoutTime is "1630" and the slice is "1545",
                // then 1630 > 1545 and a confirm dialog appears; at "1700" the punch-out runs
                // directly.
                String time = DateTools.currentTimestamp(14).substring(8,12);
                String message = String.format("未到放學時間，確定要提早簽退嗎？\n最早可簽退時間為%s以後", DateTools.formatTime(punchoutTime));
                try {
                    if (!punchoutTime.isEmpty() && Integer.parseInt(punchoutTime) > Integer.parseInt(time)) {
                        new AlertDialog.Builder(BLESignActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        punchOut();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        punchOut();
                    }
                } catch (Exception e) {
                    Toast.makeText(BLESignActivity.this, "簽退失敗", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        // 教師任務上班打卡（觸發一般上班打卡）
        mornInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the normal punch-in path instead of sending a separate request.
                inBtn.performClick();
            }
        });
        // Same early-leave check as the normal check-out button, with different dialog wording.
        mornOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String time = DateTools.currentTimestamp(14).substring(8,12);
                String message = String.format("未到下班時間，確定要提早簽退嗎？\n最早可簽退時間為%s以後", DateTools.formatTime(punchoutTime));
                try {
                    if (!punchoutTime.isEmpty() && Integer.parseInt(punchoutTime) > Integer.parseInt(time)) {
                        new AlertDialog.Builder(BLESignActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        punchOut();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        punchOut();
                    }
                } catch (Exception e) {
                    Toast.makeText(BLESignActivity.this, "簽退失敗", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        // Prompts again on every tap, so the user can retry after denying.
        locationHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 如果權限沒打開，彈窗提示(重新點擊不會無作用)
                requestPermissions(
                        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                        REQ_LOCATION_PERMISSION
                );
            }
        });
        // The result returns in onActivityResult under REQ_BT_PERMISSION, the same path used by
        // the startup check.
        bluetoothHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 請求開啟藍牙
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                startActivityForResult(intent, REQ_BT_PERMISSION);
            }
        });

    }

    private void showPunchLogFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the toolbar fragment the first time and replaces it otherwise;
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學生打卡", 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生打卡", 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Sends an empty parameter object; any exception while building the request is only logged,
     * and the buttons then stay disabled.
     */
    private void loadBeacons() {
        try {
            JSONObject param = new JSONObject();
            AppProgramApi api = new AppProgramApi(this);
            api.getBeacon(session.getApiBase(), param, session.getToken());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The blocking dialogs use this as their exit, so confirming any of them closes the screen.
     */
    @Override
    public void onCancel() { finish(); }

    @Override
    public void onConfirm() { }

    @Override
    public void onReset2() { }


    /**
     * beaconFound decides the state of all four buttons together; the teacher buttons use their
     * own enabled colour, and both sets share one disabled colour.
     */
    public void updateButtons() {
        if (beaconFound) {
            // 啟用一般打卡按鈕
            inBtn.setEnabled(true);
            outBtn.setEnabled(true);
            inBtn.setCardBackgroundColor(Color.parseColor("#316cbe"));
            outBtn.setCardBackgroundColor(Color.parseColor("#316cbe"));

            // 啟用教師任務打卡按鈕
            mornInBtn.setEnabled(true);
            mornOutBtn.setEnabled(true);
            mornInBtn.setCardBackgroundColor(Color.parseColor("#579359"));
            mornOutBtn.setCardBackgroundColor(Color.parseColor("#579359"));

            // Relies on nearestBeacon being non-null whenever beaconFound is true; every place
            // that sets the flag also sets the beacon.
            areaText.setText(nearestBeacon.optString("beacon_location"));
            searchingText.setVisibility(View.VISIBLE); // 可選是否顯示文字

        } else {
            // 停用一般打卡按鈕
            inBtn.setEnabled(false);
            outBtn.setEnabled(false);
            inBtn.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            outBtn.setCardBackgroundColor(Color.parseColor("#a0a0a0"));

            // 停用教師任務打卡按鈕
            mornInBtn.setEnabled(false);
            mornOutBtn.setEnabled(false);
            mornInBtn.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            mornOutBtn.setCardBackgroundColor(Color.parseColor("#a0a0a0"));

            // Shown whenever no detected beacon has a nonzero RSSI and no Intent beacon is in
            // force.
            areaText.setText("尚未偵測到區域");
            searchingText.setVisibility(View.VISIBLE); // 可設為 GONE 若不需顯示
        }
    }


    @Override
    public void onFailure(JSONObject res, String apiName) {
        try {
            progressDialog.dismiss();
            // Falls back to a generic error string when the reply has no message field.
            String rt_msg = res.has("message")
                    ? res.getString("message")
                    : getString(R.string.unkoown_error);
            // Keeps the text after the first colon; with no colon, indexOf returns -1 and the
            // whole message is kept, so "E01:Token expired" becomes "Token expired".
            rt_msg = rt_msg.substring(rt_msg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(rt_msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    //用於接收藍芽開啟回傳信息
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer acts; a refusal leaves the hint visible so the user can tap it
        // and try again.
        if (requestCode == REQ_BT_PERMISSION) {
            if (resultCode == RESULT_OK) {
                // 使用者同意開啟藍牙
                hasBluetoothPermission = true;
                bluetoothHint.setVisibility(View.GONE);
                // Still gated on location permission and BLE support, so this may not start a scan
                // on its own.
                startBeaconScan();
                pickNearestBeacon();

            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock and pauses the scanner so no callbacks update views while the screen is
        // in the background.
        handler.removeCallbacks(searchRunnable);
        if (beaconScanner != null) beaconScanner.pause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] perms,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, perms, results);
        switch (requestCode) {
            case REQ_LOCATION_PERMISSION:
                // Only the first result is checked; an empty array, as after a cancelled prompt,
                // is treated as a denial.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                    startBeaconScan();
                    pickNearestBeacon();
                    // Re-runs the checks so that the Bluetooth state is evaluated now that
                    // location is granted; this call counts toward the retry limit.
                    checkPermissionsAndBluetooth();
                    locationHint.setVisibility(View.GONE);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("打卡需要開啟位置權限，請在設定功能開啟")
                            .setPositiveButton(R.string.confirm, (i, j) -> locationHint.performClick())
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                    hasLocationPermission = false;
                    locationHint.setVisibility(View.VISIBLE);
                }
                break;
            case REQ_ANDROID12_PERMISSIONS:
                // Only the first result, the scan permission, is checked; the connect result is
                // not examined.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    hasBluetoothPermission = true;
                    startBeaconScan();
                    pickNearestBeacon();
                    checkPermissionsAndBluetooth();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("請確認藍芽功能開啟")
                            .setPositiveButton(R.string.confirm, (i, j) -> onCancel())
                            .setCancelable(false).show();
                    hasBluetoothPermission = false;
                    bluetoothHint.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the clock that onPause stopped; on first launch this also starts it.
        handler.postDelayed(searchRunnable, 1000);
        // A scanner that was never created is skipped, so resuming does not start scanning by
        // itself.
        if (beaconScanner != null) beaconScanner.resume(); // 恢復接收 RangeListener

    }


    /**
     * Also called after every punch reply, so the shown in and out times follow the server's
     * latest values.
     */
    protected void loadPunchLog() {
        JSONObject param = new JSONObject();
        try {
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getPunchSignLog(session.getApiBase(), param, session.getToken());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sent only after a successful punch-in, and it uses the server's time string rather than the
     * local clock.
     */
    protected void submitStudentPunchIn(String timestamp) {
        try {
            JSONObject param = new JSONObject();
            param.put("op_code", "absent_stdpunchin");
            JSONObject opData = new JSONObject();
            opData.put("date", timestamp);
            opData.put("method", "punchin");
            param.put("op_data", opData);

            EduPointService api = new EduPointService(this);
            api.insertRecord(session.getApiBase(), param, session.getToken());
        } catch (Exception e) { e.printStackTrace(); }
    }

    protected void punchIn() {

        JSONObject param = new JSONObject();
        try {
            param.put("method", "punchin");
            // Reads the "uuid" field of the chosen beacon; the buttons that lead here are enabled
            // only when a beacon is set.
            param.put("beacon_id", nearestBeacon.optString("uuid"));
            param.put("device_id", session.getDeviceId());

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateSignlog("setPunchin", session.getApiBase(), param, session.getToken());

        } catch (Exception e) { e.printStackTrace(); }
    }

    protected void punchOut() {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "punchout");
            param.put("beacon_id", nearestBeacon.optString("uuid"));
            param.put("device_id", session.getDeviceId());

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateSignlog("setPunchout", session.getApiBase(), param, session.getToken());

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject ext)
            throws JSONException {
        AppLog.log( simpleName,"ApiName = "+apiName+" para = "+para+" extra = "+ext);
        // Dismissed before dispatch so that every successful reply clears the dialog, whichever
        // API it came from.
        progressDialog.dismiss();


        // Names without a case here are logged and otherwise ignored.
        switch (apiName) {
            case "getBeacon":
                registerBeacons(para, ext);
                break;

            case "getPunchSignLog":
                // Missing fields become empty strings, and empty in or out times are swapped for
                // placeholder text below.
                punchoutTime = ext.optString("punchout_time");
                String in  = ext.optString("punchin");
                String out = ext.optString("punchout");
                if (in.isEmpty())  in  = "尚未簽到";
                if (out.isEmpty()) out = "尚未簽退";
                // The "sch" role writes into the morning fields; every other role writes into the
                // normal in and out fields.
                if (userInfo.getRole().equals("sch")) {
                    mornInTimeText.setText(in);
                    mornOutTimeText.setText(out);
                } else {
                    inTimeText.setText(in);
                    outTimeText.setText(out);
                }
                break;
            case "setPunchin":
            case "setPunchout":
                // Falls back to an empty object when the first element is missing, which makes the
                // value 0 and shows the failure toast.
                JSONObject resultObj = para.optJSONObject(0) != null
                        ? para.optJSONObject(0) : new JSONObject();
                int result    = resultObj.optInt("value");
                ext.optString("ip");
                String punchMsg = ext.optString("message");
                String teaname  = ext.optString("teaname");
                String tsStr    = ext.optString("timestring");

                // Only a positive value counts as success; zero or negative shows the server's
                // message as the reason.
                if (result > 0) {
                    if (apiName.equals("setPunchin")) {
                        String message = teaname + "到校刷卡成功\n"
                                + "時間為：" + tsStr;
                        submitStudentPunchIn(tsStr);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        String message = teaname + "離校刷卡成功\n"
                                + "時間為：" + tsStr;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            teaname + "刷卡失敗\n原因：" + punchMsg,
                            Toast.LENGTH_LONG).show();
                }
                // Reloads the log after both success and failure so the displayed times match the
                // server.
                loadPunchLog();
                break;
        }
    }


}
