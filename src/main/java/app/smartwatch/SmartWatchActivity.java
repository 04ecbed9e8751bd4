/*
 * Shows one student's stored smart-watch records in a list: steps, sleep or heart rate, chosen by
 * the "watchType" intent extra. onResume sets up the BLE service operator and the watch
 * controller, and starts a connection to the device address saved in default preferences. It then
 * attaches a fresh adapter and renders what the local repositories already hold. BLE callbacks
 * land in onFlagChanged, which forwards status codes to mHandler. On connect, mHandler's worker
 * thread asks the controller to sync the chosen data, waits, and on the UI thread the matching
 * sync method copies the SDK's records into the repositories and reloads the list. watchType,
 * watchStdid, mPrefs and connectState are shared by all of these paths.
 */
package app.smartwatch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StepCache;
import app.data.WatchRateRepository;
import app.data.WatchSleepRepository;
import app.ble.callback.PacketListener;
import ble.RecordManager;
import app.ble.callback.StateListener;
import ble.WatchController;
import app.model.AccountData;
import app.model.WatchRate;
import app.model.WatchSleep;
import app.model.WatchStep;
import app.util.CrashHandler;
import app.util.DateTools;

import com.yc.pedometer.sdk.BluetoothLeService;
import com.yc.pedometer.sdk.BLEServiceOperate;

import app.ble.data.ExtendedResultItem;
import record.HourStep;
import record.RateRecord;
import record.RunSegment;
import app.ble.data.SensorReadingListener;
import record.SleepRecord;
import record.StepRecord;
import record.WalkSegment;

import sync.SyncCallback;

import settings.DataCache;
import settings.DayCalendar;
import settings.WatchSettings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SmartWatchActivity extends NetworkStatusActivity implements ActionListener, PacketListener, StateListener, SyncCallback {

    private String TAG = "SmartWatchActivity";
    /**
     * Defaults to 7 when the intent has no "watchAge"; passed to the controller's configure call
     * in onResume together with watchIsMale, which defaults to true.
     */
    private int watchAge;
    private boolean watchIsMale;
    private RecyclerView recyclerView;
    private AccountData accountData;
    private WatchDataAdapter recordAdapter;
    private WatchRateRepository watchRateRepository;
    private WatchSleepRepository watchSleepRepository;
    /**
     * The step store is a StepCache singleton, used like the rate and sleep repositories with the
     * same find-then-save-or-update pattern.
     */
    private StepCache watchStepRepository;
    private RecordManager mRecordManager;
    private WatchController mWatchController;
    /**
     * Key for every repository lookup and write. It comes from the "watchStdid" extra, or falls
     * back to the account's getParStdid() value.
     */
    private String watchStdid;
    private String watchType;
    /**
     * Kept as strings and parsed with Float.parseFloat in onResume, so an extra that isn't numeric
     * throws there; a missing extra is "0".
     */
    private String watchHeight;
    private String watchWeight;
    /**
     * Handler message codes used only between onFlagChanged and mHandler. They are not the SDK
     * flag values; onFlagChanged translates, e.g. flag 20 becomes MSG_CONNECTED (19).
     */
    private final int MSG_SLEEP_DONE = 5;
    private final int MSG_CONNECTING = 18;
    private final int MSG_CONNECTED = 19;
    private final int MSG_SYNC_START = 21;
    private final int MSG_HEART_DONE = 23;
    private final int MSG_STEP_DONE = 37;
    private final int MSG_RATE_DAY_DONE = 43;
    /**
     * Read from "first_open_apk" in checkDailyReset; true only on the first call ever, because
     * that call immediately stores false.
     */
    private boolean mFirstOpen = false;

    /**
     * Day-of-year and calendar strings tracked across launches by checkDailyReset; the initial
     * values are overwritten before they are compared.
     */
    private int mCurDay = 1, mLastDay = 0;
    private String todayCalendar="20101202",lastDayCalendar="20101201";

    /**
     * Preferences file named by WatchSettings.PREFS_NAME; holds "ble_connected" and the daily
     * reset keys. This class only reads "ble_connected".
     */
    private SharedPreferences mPrefs;

    /**
     * One editor shared by checkDailyReset and resetHourlySteps; every change is followed by
     * commit(), so writes are synchronous.
     */
    private SharedPreferences.Editor mPrefsEditor;


    // 服务BLE 初始化
    private BluetoothLeService mBluetoothLeService;

    /**
     * Loaded in onResume from default preferences key "WATCH_DEVICE_ADDRESS", or an empty string
     * if nothing is saved.
     */
    private String deviceAddress;

    private BLEServiceOperate mBLEServiceOperate;

    /**
     * Connection states: BUSY at start and on MSG_CONNECTING, READY right after onResume calls
     * connect, IDLE once MSG_CONNECTED arrives. Only READY makes onKeyDown intercept Back.
     */
    private final int STATE_IDLE = 1;
    private final int STATE_READY = 2;
    private final int STATE_BUSY = 3;

    private int connectState = STATE_BUSY;
    private String deviceName;
    /**
     * Application context set in onCreate; the handler and sync methods use it, so it must be set
     * before onResume runs.
     */
    private Context mContext;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage and the UI work it starts run on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 10 carries an int under "RSSI" in its data bundle. This handler is
                // registered as the service's RSSI handler when MSG_CONNECTED is handled.
                case 10:
                    AppLog.log(TAG, "rssi = " + msg.getData().getInt("RSSI"));
                    break;

                case MSG_SLEEP_DONE:
                    AppLog.log(TAG, "睡眠資料同步完成");
                    break;

                case MSG_CONNECTING:
                    // Setting BUSY means the Back key no longer shows the disconnect prompt while
                    // connecting.
                    connectState = STATE_BUSY;
                    Toast.makeText(mContext, " 請稍候", Toast.LENGTH_SHORT).show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (Thread.interrupted()) {
                                return;
                            }
                            if (mBLEServiceOperate != null) {
                                int result = mBLEServiceOperate.connect(deviceAddress);
                                Log.i(TAG, "connect resute = " + result);
                            }
                        }
                    });

                    break;

                case MSG_CONNECTED:  //连接成功
                    // mBluetoothLeService must be non-null here; it is set in onResume or in
                    // onStateChanged before a connect flag can arrive.
                    mBluetoothLeService.setRssiHandler(mHandler);

                    // IDLE, like BUSY, lets Back finish the activity without the Bluetooth prompt.
                    connectState = STATE_IDLE;
                    Toast.makeText(mContext, deviceName + " 已連接", Toast.LENGTH_SHORT).show();

                    // The fixed sleeps run on a worker thread so the main looper stays free to
                    // deliver other messages.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // One-second pause after the connect event before any sync command
                                // is sent to the watch.
                                Thread.sleep(1000);

                                // An empty or unknown watchType matches no case, so nothing is
                                // requested here and nothing is refreshed below.
                                switch (watchType){
                                    case "step":
                                        // The sync request is sent only when the "ble_connected"
                                        // preference is true; otherwise the refresh below still
                                        // reloads from storage.
                                        if (mPrefs.getBoolean("ble_connected", false)) {
                                            AppLog.log(TAG, "step 同步");
                                            mWatchController.syncSteps();
                                        } else {
                                            AppLog.log(TAG, "step 未連接");
                                        }
                                        break;
                                    case "sleep":
                                        if (mPrefs.getBoolean("ble_connected", false)) {
                                            AppLog.log(TAG, "sleep 同步");
                                            mWatchController.syncSleep();
                                        } else {
                                            AppLog.log(TAG, "sleep 未連接");
                                        }
                                        break;
                                    case "rate":
                                        // Rate sync needs the same connection flag plus
                                        // DataCache.hasFeature with the value 16384.
                                        if (mPrefs.getBoolean("ble_connected", false) && DataCache.hasFeature(mContext, 16384)) {
                                            AppLog.log(TAG, "rate 同步");
                                            mWatchController.syncRate();
                                        } else {
                                            AppLog.log(TAG, "rate 未連接");
                                        }
                                        break;
                                }

                                // A fixed five-second wait before reading records. The refresh is
                                // not tied to the MSG_*_DONE messages, which are only logged.
                                Thread.sleep(5000);

                                // Repository writes and setData, which calls notifyDataSetChanged,
                                // are moved onto the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        switch (watchType){
                                            case "step":
                                                syncStepData();
                                                break;
                                            case "sleep":
                                                syncSleepData();
                                                break;
                                            case "rate":
                                                syncRateData();
                                                break;
                                        }
                                    }
                                });
                            } catch (InterruptedException e) {
                                // An interrupt during either sleep skips both the sync request and
                                // the refresh.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;

                case MSG_HEART_DONE:
                    AppLog.log(TAG, "心率資料同步完成");
                    break;

                case MSG_STEP_DONE:
                    AppLog.log(TAG, "計步資料同步完成");
                    break;

                case MSG_RATE_DAY_DONE:
                    AppLog.log(TAG, "24小時心率資料同步完成");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_watch);

        // Replaces the process-wide default uncaught-exception handler, not just the handler for
        // this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        SchoolApp.getInstance().registerActivity(this);

        //取得學生資料
        accountData = AccountRepository.getInstance(this).getAccount();

        // Puts the toolbar fragment in place with the screen title before the list is set up.
        showFragment("健康量測紀錄");

        initRecyclerView();

        Intent intent = getIntent();
        // "" matches none of the step, sleep or rate cases, so no data is synced or shown.
        watchType = intent.hasExtra("watchType") ? intent.getStringExtra("watchType") : "";
        watchHeight = intent.hasExtra("watchHeight")?intent.getStringExtra("watchHeight"):"0";
        watchWeight = intent.hasExtra("watchWeight")?intent.getStringExtra("watchWeight"):"0";
        watchAge = intent.getIntExtra("watchAge", 7);
        watchIsMale = intent.getBooleanExtra("watchIsMale", true);

        // An explicit "watchStdid" extra wins; otherwise the logged-in account's id from
        // AccountRepository is used.
        if (intent.hasExtra("watchStdid")){
            watchStdid = intent.getStringExtra("watchStdid");
        } else {
            watchStdid = accountData.getParStdid();
        }

        mContext = getApplicationContext();
        mPrefs = mContext.getSharedPreferences(WatchSettings.PREFS_NAME, Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();

        // All three stores are singletons fetched with this activity as context.
        watchStepRepository = StepCache.getInstance(this);
        watchRateRepository = WatchRateRepository.getInstance(this);
        watchSleepRepository = WatchSleepRepository.getInstance(this);
    }

    /**
     * Only looks up the view here; the layout manager and adapter are attached in onResume.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * For today and the six days before, reads the SDK's sleep record and upserts it by
     * (watchStdid, calendar). It then loads every stored sleep row for the student as JSON and
     * hands the list to the adapter, which filters it by age. The three arrays are stored as
     * Arrays.toString text such as "[30, 45]"; onBindViewHolder strips and splits them.
     */
    private void syncSleepData(){
        try {
            String _today = DateTools.currentTimestamp(8);

            for ( int i=0 ; i<7 ; i++){
                // i runs 0..6, so the offsets are 0, -1 … -6 days from today: seven calendars in
                // all.
                String calendar=DateTools.addDays(_today, i*-1);
                SleepRecord sleepRecord = RecordManager.getInstance(mContext).getSleepRecord(calendar);

                // Days with no SDK record are skipped without touching any stored row.
                if (sleepRecord==null) {
                    AppLog.log(TAG,calendar + " sleep data is null");
                    continue;
                }

                WatchSleep sleepItem = watchSleepRepository.findSleep(watchStdid, calendar);
                // Upsert keyed by student and calendar, so a second sync overwrites the day's row
                // instead of adding a duplicate.
                if (sleepItem == null){
                    watchSleepRepository.addSleep(watchStdid, calendar, sleepRecord.getLightTime(), sleepRecord.getAwakeTime(), sleepRecord.getAwakeCount(), sleepRecord.getBeginTime(), sleepRecord.getEndTime(), sleepRecord.getSleepTotalTime(), Arrays.toString(sleepRecord.getDurationTimeArray()), Arrays.toString(sleepRecord.getSleepStatueArray()), Arrays.toString(sleepRecord.getTimePointArray()));
                } else {
                    watchSleepRepository.updateSleep(sleepItem.getRecordId(), sleepRecord.getLightTime(), sleepRecord.getAwakeTime(), sleepRecord.getAwakeCount(), sleepRecord.getBeginTime(), sleepRecord.getEndTime(), sleepRecord.getSleepTotalTime(), Arrays.toString(sleepRecord.getDurationTimeArray()), Arrays.toString(sleepRecord.getSleepStatueArray()), Arrays.toString(sleepRecord.getTimePointArray()));
                }
            }

            // 顯示睡眠紀錄
            List<JSONObject> data = new ArrayList<>();
            for (WatchSleep item: watchSleepRepository.getSleepsByStdid(watchStdid)){
                JSONObject sleep = new JSONObject();
                sleep.put("id", item.getRecordId());
                sleep.put("stdid", item.getStudentId());
                sleep.put("calendar", item.getCalendar());
                sleep.put("lightTime", item.getLightTime());
                sleep.put("awakeTime", item.getAwakeTime());
                sleep.put("awakeCount", item.getAwakeCount());
                sleep.put("beginTime", item.getBeginTime());
                sleep.put("endTime", item.getEndTime());
                sleep.put("sleepTotalTime", item.getSleepTotalTime());
                sleep.put("durationTimeArray", item.getDurationTimeArray());
                sleep.put("sleepStatueArray", item.getSleepStatueArray());
                sleep.put("timePointArray", item.getTimePointArray());

                data.add(sleep);
            }
            // Any exception before this line skips the refresh, but rows already written in the
            // loop stay stored.
            recordAdapter.setData(data);
       } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the whole list of SDK heart-rate records at once and upserts each by (watchStdid,
     * calendar, time). Only the rate value changes on update. It then shows every stored rate row
     * for the student.
     */
    private void syncRateData() {
        try {
            List<RateRecord> records = RecordManager.getInstance(mContext).getRateRecords();

            // A null list skips the writes, but the display is still rebuilt from what is already
            // stored.
            if (records==null) {
                AppLog.log(TAG, "rate list is null");
            } else {
                for (RateRecord record : records) {
                    WatchRate watchRate = watchRateRepository.findRate(watchStdid, record.getCalendar(), record.getTime());

                    if (watchRate == null) {
                        watchRateRepository.addRate(watchStdid, record.getCalendar(), record.getTime(), record.getRate());
                    } else {
                        watchRateRepository.updateRate(watchRate.getRecordId(), record.getRate());
                    }
                }
            }

            // 顯示心率紀錄
            List<JSONObject> data = new ArrayList<>();
            for (WatchRate item: watchRateRepository.getRatesByStdid(watchStdid)){
                JSONObject rate = new JSONObject();
                rate.put("id", item.getRecordId());
                rate.put("stdid", item.getStudentId());
                rate.put("calendar", item.getCalendar());
                rate.put("time", item.getTime());
                rate.put("rate", item.getRate());

                data.add(rate);
            }
            recordAdapter.setData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same seven-day window as syncSleepData. Each day's hourly, walk and run entries are turned
     * into JSON arrays, skipping null elements, and the totals and arrays are upserted together.
     * Afterwards every stored step row for the student is reloaded into the list.
     */
    private void syncStepData(){
        try {
            for ( int i=0 ; i<7 ; i++){
                String calendar = DateTools.addDays(DateTools.currentTimestamp(8), i*-1);
                StepRecord stepRecord = RecordManager.getInstance(mContext).getStepRecord(calendar);

                if (stepRecord==null) {
                    continue;
                }

                JSONArray hourSteps = new JSONArray();
                JSONArray walkSteps = new JSONArray();
                JSONArray runSteps = new JSONArray();

                for (HourStep item: stepRecord.getHourSteps()){
                    if (item == null){
                        continue;
                    }
                    JSONObject hourStep = new JSONObject();
                    hourStep.put("time", item.getTime());
                    hourStep.put("step", item.getStep());
                    hourSteps.put(hourStep);
                }

                for (WalkSegment item: stepRecord.getWalkSegments()){
                    if (item == null){
                        continue;
                    }
                    JSONObject walkStep = new JSONObject();
                    walkStep.put("time", item.getTime());
                    walkStep.put("start", item.getStart());
                    walkStep.put("end", item.getEnd());
                    walkStep.put("step", item.getStep());
                    walkStep.put("duration", item.getDuration());
                    walkSteps.put(walkStep);
                }

                for (RunSegment item: stepRecord.getRunSegments()){
                    if (item == null){
                        continue;
                    }
                    JSONObject runStep = new JSONObject();
                    runStep.put("time", item.getTime());
                    runStep.put("start", item.getStart());
                    runStep.put("end", item.getEnd());
                    runStep.put("step", item.getStep());
                    runStep.put("duration", item.getDuration());
                    runSteps.put(runStep);
                }

                // The lookup uses the record's own getCalendar(), not the loop's calendar string,
                // so the key is whatever date the SDK assigns.
                WatchStep stepItem = watchStepRepository.findByStudentAndDate(watchStdid, stepRecord.getCalendar());
                if (stepItem == null){
                    watchStepRepository.save(watchStdid, stepRecord.getCalendar(), stepRecord.getSteps(), stepRecord.getCalories(), stepRecord.getDistance(), stepRecord.getRunSteps(), stepRecord.getRunCalories(), stepRecord.getRunDistance(), stepRecord.getRunDurationTime(), stepRecord.getWalkSteps(), stepRecord.getWalkCalories(), stepRecord.getWalkDistance(), stepRecord.getWalkDurationTime(), hourSteps, walkSteps, runSteps, stepRecord.getHourDetails(), stepRecord.getRunHourDetails(), stepRecord.getWalkHourDetails());
                } else {
                    // Update passes the same values as save in the same order, minus the student
                    // and date that identify the row.
                    watchStepRepository.update(stepItem.getId(), stepRecord.getSteps(), stepRecord.getCalories(), stepRecord.getDistance(), stepRecord.getRunSteps(), stepRecord.getRunCalories(), stepRecord.getRunDistance(), stepRecord.getRunDurationTime(), stepRecord.getWalkSteps(), stepRecord.getWalkCalories(), stepRecord.getWalkDistance(), stepRecord.getWalkDurationTime(), hourSteps, walkSteps, runSteps, stepRecord.getHourDetails(), stepRecord.getRunHourDetails(), stepRecord.getWalkHourDetails());
                }
             }

            // 顯示計步紀錄
            List<JSONObject> data = new ArrayList<>();
            for (WatchStep item: watchStepRepository.findByStudent(watchStdid)){
                JSONObject step = new JSONObject();
                step.put("id", item.getId());
                step.put("stdid", item.getStdid());
                step.put("calendar", item.getCalendar());
                step.put("step", item.getStep());
                step.put("calories", item.getCalories());
                step.put("distance", item.getDistance());
                step.put("runSteps", item.getRunSteps());
                step.put("runCalories", item.getRunCalories());
                step.put("runDistance", item.getRunDistance());
                step.put("runDurationTime", item.getRunDurationTime());
                step.put("walkSteps", item.getWalkSteps());
                step.put("walkCalories", item.getWalkCalories());
                step.put("walkDistance", item.getWalkDistance());
                step.put("walkDurationTime", item.getWalkDurationTime());
                // The adapter parses stepWalkHourInfo and stepRunHourInfo as JSON arrays of
                // objects with start, end and step.
                step.put("stepOneHourInfo", item.getStepOneHourInfo());
                step.put("stepRunHourInfo", item.getStepRunHourInfo());
                step.put("stepWalkHourInfo", item.getStepWalkHourInfo());
                step.put("hourDetails", item.getHourDetails());
                step.put("runHourDetails", item.getRunHourDetails());
                step.put("walkHourDetails", item.getWalkHourDetails());

                data.add(step);
            }
            recordAdapter.setData(data);
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares today's day-of-year with the stored last day. On the very first call it just
     * records today. Otherwise, on a day change it either sends message 3 for a consecutive day or
     * clears the hourly step keys after a gap, then stores today. Example: last 45, now 46 sends
     * 3; last 45, now 48 resets.
     */
    private void checkDailyReset() {
        mFirstOpen = mPrefs.getBoolean("first_open_apk", true);
        // Stored false right away, so only the first call after install takes the first-open
        // branch.
        mPrefsEditor.putBoolean("first_open_apk", false);
        mPrefsEditor.commit();

        mLastDay = mPrefs.getInt("last_day_number", 0);
        lastDayCalendar = mPrefs.getString("last_day_calendar", "20101201");

        Calendar c = Calendar.getInstance();
        mCurDay = c.get(Calendar.DAY_OF_YEAR);

        // Calendar string for offset 0 from DayCalendar, stored beside the numeric day.
        todayCalendar = DayCalendar.format(0);
        if (mFirstOpen) {
            mLastDay = mCurDay;
            lastDayCalendar = todayCalendar;

            // Starts a new editor before writing the initial day values; later calls keep using
            // this editor.
            mPrefsEditor = mPrefs.edit();
            mPrefsEditor.putInt("last_day_number", mLastDay);
            mPrefsEditor.putString("last_day_calendar", lastDayCalendar);

            mPrefsEditor.commit();

        } else {
            if (mCurDay != mLastDay) {

                // Day 1 counts as consecutive whatever the last day was, so a 365 to 1 rollover
                // sends 3 rather than resetting.
                if (mLastDay + 1 == mCurDay || mCurDay == 1) {
                    mHandler.sendEmptyMessage(3);
                } else {
                    resetHourlySteps();
                }

                // Stored after either branch, so the same day change is acted on only once.
                mLastDay = mCurDay;
                lastDayCalendar = todayCalendar;

                mPrefsEditor.putInt("last_day_number", mLastDay);
                mPrefsEditor.putString("last_day_calendar", lastDayCalendar);

                mPrefsEditor.commit();
            }
            else {
                Log.d(TAG, "currentDay == lastDay");
            }
        }
    }

    /**
     * Clears the three hourly step counters kept in mPrefs and commits them synchronously.
     */
    private void resetHourlySteps() {
        mPrefsEditor.putInt("unfinish_hour_step", 0);
        mPrefsEditor.putInt("unfinish_hour_value", 0);
        mPrefsEditor.putInt("last_hour_step", 0);

        mPrefsEditor.commit();
    }

    /**
     * Adds the ToolbarFragment to R.id.modeltopLayout if none is there yet, otherwise replaces it,
     * so repeated calls leave a single toolbar. Exceptions from the transaction are printed and
     * ignored.
     */
    private void showFragment(String title) {
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();

            Fragment toolbarFragment = supportFragmentManager.findFragmentById(R.id.modeltopLayout);

            ToolbarFragment fragment = ToolbarFragment.newInstance(title, 4);

            if(toolbarFragment == null) {
                transaction.add(R.id.modeltopLayout, fragment);
                transaction.commit();

            } else {
                transaction.replace(R.id.modeltopLayout, fragment);
                transaction.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public class WatchDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;
        /**
         * Labels indexed by the stored sleep state values 0, 1 and 2; any other value throws
         * inside the sleep case's catch.
         */
        private final String[] status = {"深睡", "淺睡", "清醒"};
        public WatchDataAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<JSONObject> data) {
            List<JSONObject> filteredData = new ArrayList<>();

            for (JSONObject item : data) {
                try {
                    // 檢查 calendar 是否在最近30天內
                    int daysBetween = DateTools.daysBetween(item.optString("calendar"), DateTools.currentTimestamp(8));
                    if (daysBetween <= 30) {
                        filteredData.add(item);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            this.items = filteredData;
            // The list is replaced wholesale, so every visible row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder recordHolder = (RecordViewHolder) holder;
            JSONObject item = items.get(position);
            // Stored calendar text is reformatted to yyyy-MM-dd for the first line of every row
            // type.
            String calendar = DateTools.formatPattern(item.optString("calendar"), true, "yyyy-MM-dd");

            try {
                switch (watchType){
                    case "step":
                        long step = item.optLong("step");
                        double calories = item.optDouble("calories");
                        double distance = item.optDouble("distance");
                        // Both fields must hold JSON array text; anything else throws
                        // JSONException into the outer catch, and this row's text is not set.
                        JSONArray walkItems = new JSONArray(item.optString("stepWalkHourInfo"));
                        JSONArray runItems = new JSONArray(item.optString("stepRunHourInfo"));

                        // Distance is multiplied by 1000 before printing with the metre label,
                        // e.g. 1.25 prints as 1250.00; calories get two decimals.
                        String description = String.format("%s\n步數：%s步  距離：%.2f公尺  卡路里：%.2f卡", calendar, step, distance * 1000, calories);

                        for (int i=0; i < walkItems.length(); i++){
                            JSONObject walkItem = walkItems.optJSONObject(i);
                            // start and end are minutes of the day: 485 gives 8 and 5, printed as
                            // 8:05.
                            int startTime = walkItem.optInt("start");
                            int endTime = walkItem.optInt("end");
                            int stepTime = walkItem.optInt("step");

                            // Segments with zero steps are left out of the description.
                            if (stepTime != 0){
                                String startHour = String.valueOf(startTime / 60);
                                String startMinute = String.valueOf(startTime % 60);

                                String endHour = String.valueOf(endTime / 60);
                                String endMinute = String.valueOf(endTime % 60);

                                // Only minutes are zero-padded, so 65 prints as 1:05, while hours
                                // are never padded.
                                if (startMinute.length() == 1){
                                    startMinute = "0" + startMinute;
                                }

                                if (endMinute.length() == 1){
                                    endMinute = "0" + endMinute;
                                }

                                description += String.format("\n%s:%s~%s:%s 走路%s步", startHour, startMinute, endHour, endMinute, stepTime);
                            }
                        }

                        // Run segments follow the same minute-of-day formatting as walk segments
                        // and are appended after all walk lines.
                        for (int i=0; i < runItems.length(); i++){
                            JSONObject runItem = runItems.optJSONObject(i);
                            int startTime = runItem.optInt("start");
                            int endTime = runItem.optInt("end");
                            int stepTime = runItem.optInt("step");

                            if (stepTime != 0){
                                String startHour = String.valueOf(startTime / 60);
                                String startMinute = String.valueOf(startTime % 60);

                                String endHour = String.valueOf(endTime / 60);
                                String endMinute = String.valueOf(endTime % 60);

                                if (startMinute.length() == 1){
                                    startMinute = "0" + startMinute;
                                }

                                if (endMinute.length() == 1){
                                    endMinute = "0" + endMinute;
                                }

                                description += String.format("\n%s:%s~%s:%s 跑步%s步", startHour, startMinute, endHour, endMinute, stepTime);
                            }
                        }
                        recordHolder.detailText.setText(description);

                        break;

                    case "sleep":

                       try {
                           int lightSleepTime = item.optInt("lightTime");
                           int awakeTime = item.optInt("awakeTime");
                           int awakeCount = item.optInt("awakeCount");
                           int beginTime = item.optInt("beginTime");
                           int endTime = item.optInt("endTime");
                           int sleepTotalTime = item.optInt("sleepTotalTime");

                           // Undoes the Arrays.toString text from syncSleepData: "[30, 45]"
                           // becomes "30,45" and then {"30","45"}.
                           String durationTimeArrayStr = item.optString("durationTimeArray").replace("[", "").replace("]", "").replaceAll(" ", "");
                           String[] durationTimeArray = durationTimeArrayStr.split(",");

                           String sleepStatueArrayStr = item.optString("sleepStatueArray").replace("[", "").replace("]", "").replaceAll(" ", "");
                           String[] sleepStatueArray = sleepStatueArrayStr.split(",");

                           String timePointArrayStr = item.optString("timePointArray").replace("[", "").replace("]", "").replaceAll(" ", "");
                           String[] timePointArray = timePointArrayStr.split(",");

                           // Minutes of the day turned into h:mm with a padded minute, e.g. 75
                           // prints as 1:15 and 605 as 10:05.
                           String awakeTimeMinute = awakeTime % 60 >= 10 ? String.valueOf(awakeTime % 60) : "0" + awakeTime % 60;
                           String beginTimeMinute = beginTime % 60 >= 10 ? String.valueOf(beginTime % 60) : "0" + beginTime % 60;
                           String endTimeMinute = endTime % 60 >= 10 ? String.valueOf(endTime % 60) : "0" + endTime % 60;

                           description = String.format("%s\n淺睡眠總時長：%s分  清醒時間：%s:%s  清醒次數：%s\n入睡時間：%s:%s  起床時間：%s:%s  睡眠總時間：%s", calendar, lightSleepTime, awakeTime / 60, awakeTimeMinute, awakeCount, beginTime / 60, beginTimeMinute, endTime / 60, endTimeMinute, sleepTotalTime);

                           // The three arrays are read in parallel by index, and the loop length
                           // comes from durationTimeArray alone.
                           for (int i=0; i<durationTimeArray.length; i++){
                               int time = Integer.parseInt(timePointArray[i]);
                               int duration = Integer.parseInt(durationTimeArray[i]);
                               int state = Integer.parseInt(sleepStatueArray[i]);

                               // Each segment ends at its time point and starts duration minutes
                               // earlier; a negative start wraps past midnight, e.g. time 30 and
                               // duration 90 give -60 + 1440 = 1380, printed 23:00~0:30.
                               int startTimeItem = time - duration;

                               if (startTimeItem < 0){
                                   startTimeItem += 1440;
                               }

                               String startHour = String.valueOf(startTimeItem / 60);
                               String startMinute = String.valueOf(startTimeItem % 60);

                               String endHour = String.valueOf(time / 60);
                               String endMinute = String.valueOf(time % 60);

                               if (startMinute.length() == 1) {
                                   startMinute = "0" + startMinute;
                               }

                               if (endMinute.length() == 1) {
                                   endMinute = "0" + endMinute;
                               }

                               description += String.format("\n%s:%s~%s:%s %s", startHour, startMinute, endHour, endMinute, status[state]);
                           }

                           recordHolder.detailText.setText(description);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                        break;

                    case "rate":
                        // time is minutes of the day: 605 gives hour 10 and minute 5, printed
                        // 10:05.
                        int time = item.optInt("time");
                        int rate = item.optInt("rate");

                        int hour = time / 60;
                        int minute = time % 60;

                        String minuteText = minute<10 ? ("0" + minute) : String.valueOf(minute);

                        recordHolder.detailText.setText(String.format("%s %s:%s 心率：%s", calendar, hour, minuteText, rate));
                        break;

                    // Any other type leaves the row's text as it was.
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same item layout, whatever the view type.
            View view = inflater.inflate(R.layout.item_normal_data, parent, false);
            return new RecordViewHolder(view);
        }

        /**
         * Caches the row views; the left icon is fixed and the right image is hidden for every
         * record.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            ImageView leftImage, rightImage;
            AlleTextView detailText;

            RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                leftImage = itemView.findViewById(R.id.img_left);
                rightImage = itemView.findViewById(R.id.img_right);
                detailText = itemView.findViewById(R.id.tv);

                leftImage.setImageResource(R.drawable.icon_record_blue2);
                rightImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        if (connectState == STATE_READY) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("設備連線中，強制退出將關閉藍牙，確定退出？");
                builder.setTitle(getString(R.string.notice));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // getDefaultAdapter returns null on devices without Bluetooth, so the
                        // activity just finishes there.
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter == null) {
                            finish();
                            return;
                        }

                        // Bluetooth is turned off only if it is currently on, then the activity
                        // finishes.
                        if (adapter.isEnabled()) {
                            adapter.disable();
                        }

                        finish();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Runs on every resume. mContext and watchHeight/watchWeight from onCreate must already be
        // set. getBleService may return null if the service isn't bound yet; onStateChanged fills
        // the reference in later.
        super.onResume();
        mRecordManager = RecordManager.getInstance(mContext);
        mBLEServiceOperate = BLEServiceOperate.getInstance(mContext);
        Log.d(TAG, "setServiceStatusCallback前 mBLEServiceOperate =" + mBLEServiceOperate);
        mBLEServiceOperate.setServiceStatusCallback(SmartWatchActivity.this); //添加蓝牙设备BLE服务连接状态监听
        Log.d(TAG, "setServiceStatusCallback后 mBLEServiceOperate =" + mBLEServiceOperate);

        mBluetoothLeService = mBLEServiceOperate.getBleService();
        if (mBluetoothLeService != null) {
            //设置解析蓝牙BLE命令数据的监听
            mBluetoothLeService.setICallback(this);
           mBluetoothLeService.setRateCalibrationListener(this);

        }

        mWatchController = WatchController.getInstance(getApplicationContext());
        // Controller mode and user profile are set before connecting; height and weight are
        // truncated, so "165.7" becomes 165.
        mWatchController.setMode(1,1);
        // 初始化用户信息
        mWatchController.configure((int) Float.parseFloat(watchHeight), (int) Float.parseFloat(watchWeight), 5, 10000, true, true, 150, watchIsMale, watchAge, false, true, 50, 0, true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Device address and name come from default preferences, not from mPrefs.
        deviceAddress = sharedPreferences.getString("WATCH_DEVICE_ADDRESS", "");
        deviceName = sharedPreferences.getString("WATCH_DEVICE_NAME", "");

        mBLEServiceOperate.connect(deviceAddress);
        // READY is set right after the connect call, so until a flag arrives Back triggers the
        // disconnect prompt.
        connectState = STATE_READY;

        // A new adapter each resume replaces the previous list; the sync below fills it from local
        // storage before any watch data arrives.
        recordAdapter = new WatchDataAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recordAdapter);

        switch (watchType){
            case "step":
                syncStepData();
                break;
            case "sleep":
                syncSleepData();
                break;
            case "rate":
                syncRateData();
                break;
        }

        // The daily reset check runs after the first render, on every resume.
        checkDailyReset();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // The cancel action from ActionListener closes this screen.
        SmartWatchActivity.this.finish();
    }

    @Override
    public void onRawData(boolean isParsed, int id, byte[] data) {
        // Logs the packet as hex, two uppercase digits per byte; negative bytes format unsigned,
        // so {0x0A, (byte) 0xFF} logs "0AFF".
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X", byteChar));
            }
            Log.i(TAG, "BLE---->APK data =" + stringBuilder);
        }
    }

    @Override
    public void onTextEvent(boolean isParsed, String data, int len, int packetType) {

    }

    @Override
    public void onFlagChanged(boolean isParsed, int flag) {
        Log.i(TAG, "result=" + isParsed + ",status=" + flag);
        switch (flag) {
            case 20:
                // 连接成功
                mHandler.sendEmptyMessage(MSG_CONNECTED);
                // 600 ms after the connect flag the controller's reconnect() runs on the main
                // thread, separate from the sync started by MSG_CONNECTED.
                mHandler.postDelayed(() -> mWatchController.reconnect(), 600);
                break;
            case 19:
                // 连接中
                mHandler.sendEmptyMessage(MSG_CONNECTING);
                break;

            case 23:
                // 同步资料开始
                mHandler.sendEmptyMessage(MSG_SYNC_START);
                break;

            case 2:
                // 同步步数完成
                mHandler.sendEmptyMessage(MSG_STEP_DONE);
                break;

            case 5:
                // 睡眠资料同步完成
                mHandler.sendEmptyMessage(MSG_SLEEP_DONE);
                break;

            case 82:
                // 24小时心率资料同步完成
                mHandler.sendEmptyMessage(MSG_RATE_DAY_DONE);
                break;

            default:
        }
    }

    @Override
    public void onErrorCode(int errorCode) {
        Log.d(TAG, "Write System callback status = " + errorCode);
    }


    @Override
    public void onStateChanged(int state) {

        if (state == 39) {
            Log.d(TAG, "OnServiceStatuslt mBluetoothLeService11 =" + mBluetoothLeService);
            if (mBluetoothLeService == null) {
                mBluetoothLeService = mBLEServiceOperate.getBleService();
                mBluetoothLeService.setICallback(SmartWatchActivity.this);
                Log.d(TAG, "OnServiceStatuslt mBluetoothLeService22 =" + mBluetoothLeService);
            }
        }

    }

    @Override
    public void onExtendedEvent(boolean isSuccess, int dataType, boolean isComplete, int dataIndex, ExtendedResultItem extendedResultItem) {

    }

    @Override
    public void onPairEvent(boolean isSuccess, int raw, int extra) {
    }

    @Override
    public void onTripleEvent(boolean isSuccess, int sensorType, int elapsedSeconds, int stepCount) {
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onCalibrateStatus(int status) {
        Log.d(TAG, "心率校准 status:" + status);
    }

    @Override
    public void onNamedEvent(boolean isSuccess, int dataType, int dataIndex, String data) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "SmartWatchActivity_onDestroy");
        WatchSettings.isSyncing = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }

        if (mBLEServiceOperate != null) {
            mBLEServiceOperate.unBindService();

        }
    }

    @Override
    public void onCharacteristicWithCallback(boolean isSuccess, int dataType, int dataIndex, int packetType, SensorReadingListener sensorReadingListener) {

    }


}
