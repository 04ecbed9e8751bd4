/*
 * Listens to every Bluetooth LE advertisement and keeps only iBeacon frames whose uuid, major and
 * minor match a watched Beacon. It turns those into enter, range and exit events. A map from key
 * to the time each beacon was last heard is the in-range state. onHeard adds or refreshes entries,
 * the periodic exitCheck drops stale ones, and stopScan empties the map, reporting each removal as
 * an exit. The scanning flag ties these together: startScan sets it, and stopScan or a scan
 * failure clears it, which also stops exitCheck from rescheduling.
 */
package beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.AppLog;

/**
 * Watches a set of iBeacons over Bluetooth LE: tells its {@link Listener} when a beacon comes in
 * range (first heard) and leaves it (not heard for {@link #EXIT_AFTER_MS}), and its
 * {@link RangeListener} each time a watched beacon is heard, with the signal strength. Callbacks
 * arrive on the main thread. The caller holds the location and Bluetooth permissions.
 */
public class BeaconScanner {
    private static final String TAG = "BeaconScanner";
    /** A beacon not heard for this long has left. */
    static final long EXIT_AFTER_MS = 10_000;
    /**
     * The Bluetooth SIG company identifier of Apple, under which iBeacon frames travel as
     * manufacturer data.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    /** Told when a watched beacon comes in range and when it leaves. */
    public interface Listener {
        void onBeaconEnter(Beacon beacon);

        void onBeaconExit(Beacon beacon);
    }

    /** Told each time a watched beacon is heard. */
    public interface RangeListener {
        void onRangeUpdate(BeaconSignal signal);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Beacon> beacons = new ArrayList<>();
    // key -> elapsed time it was last heard; present while in range
    private final Map<String, Long> lastHeard = new HashMap<>();
    private Listener listener;
    private RangeListener rangeListener;
    private BluetoothLeScanner leScanner;
    private boolean scanning = false;

    public BeaconScanner(Context context) {
        // Falls back to the given context when it has no application context. Only system services
        // are fetched from it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRangeListener(RangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    /** Adds beacon to the watched ones (takes effect at once if scanning). */
    public void addBeacon(Beacon beacon) {
        beacons.add(beacon);
    }

    /** Adds beacon to the watched ones and makes sure the scan runs. */
    public void monitor(Beacon beacon) {
        addBeacon(beacon);
        startScan();
    }

    /** Starts the Bluetooth LE scan (no effect while it runs, or without an enabled adapter). */
    public void startScan() {
        // The flag keeps a second call from registering the callback again or posting a second
        // exitCheck.
        if (scanning) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            AppLog.log(TAG, "bluetooth off, no scan");
            return;
        }
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return;
        }
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // No filters are set, so every advertisement arrives and onHeard does the matching.
            // Beacons added later are therefore seen without a restart. Low-latency mode scans
            // continuously.
            leScanner.startScan(null, settings, scanCallback);
            scanning = true;
            // Checking every half of EXIT_AFTER_MS means an exit is reported between 10 and 15
            // seconds after the beacon was last heard.
            handler.postDelayed(exitCheck, EXIT_AFTER_MS / 2);
        } catch (SecurityException e) {
            AppLog.log(TAG, "no permission to scan: " + e.getMessage());
        }
    }

    /** Stops the scan; watched beacons count as gone until heard again. */
    public void stopScan() {
        // Cancels any pending check, even when the scan never started.
        handler.removeCallbacks(exitCheck);
        if (scanning && leScanner != null) {
            try {
                leScanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException e) {
                AppLog.log(TAG, "stop scan: " + e.getMessage());
            }
        }
        scanning = false;
        // Iterates over a copy, so a listener that adds beacons during onBeaconExit does not break
        // the loop.
        for (Beacon beacon : new ArrayList<>(beacons)) {
            if (lastHeard.remove(beacon.getKey()) != null && listener != null) {
                listener.onBeaconExit(beacon);
            }
        }
        lastHeard.clear();
    }

    public void pause() {
        stopScan();
    }

    /** Restarts the scan after pause(), when beacons are watched. */
    public void resume() {
        // With nothing watched the scan stays off. The listeners and the watched list survive
        // pause.
        if (!beacons.isEmpty()) {
            startScan();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onHeard(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onHeard(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            AppLog.log(TAG, "scan failed: " + errorCode);
            // Clearing the flag lets a later startScan try again. exitCheck stops rescheduling
            // after its next run.
            scanning = false;
        }
    };

    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes,
            // like the stamps set in onHeard.
            long now = SystemClock.elapsedRealtime();
            for (Beacon beacon : new ArrayList<>(beacons)) {
                Long heard = lastHeard.get(beacon.getKey());
                // The test is strictly greater: a beacon heard at 0 is still in range at a check
                // at 10000 and gone at 15000.
                if (heard != null && now - heard > EXIT_AFTER_MS) {
                    lastHeard.remove(beacon.getKey());
                    if (listener != null) listener.onBeaconExit(beacon);
                }
            }
            if (scanning) {
                handler.postDelayed(this, EXIT_AFTER_MS / 2);
            }
        }
    };

    /** Reads an iBeacon frame (Apple company data 02 15, uuid, major, minor, power) from result. */
    private void onHeard(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
        // Needs 23 bytes: two header bytes, 16 of uuid, 2 each of major and minor, and 1 of power.
        // Shorter data or another header is ignored.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes before bytes 6, 8, 10 and 12 give the 8-4-4-4-12 text form. matches ignores
            // dashes and case anyway.
            if (i == 6 || i == 8 || i == 10 || i == 12) uuid.append('-');
            uuid.append(String.format(Locale.ROOT, "%02x", data[i] & 0xff));
        }
        // Read big-endian: bytes 0x01 0x02 give 258. Masking with 0xff stops Java's signed bytes
        // from filling the high bits.
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        // Every watched Beacon is checked. A beacon added twice shares one key, so only its first
        // copy reports entering, while each copy sends a signal.
        for (Beacon beacon : beacons) {
            if (!beacon.matches(uuid.toString(), major, minor)) {
                continue;
            }
            String key = beacon.getKey();
            // Absence from lastHeard is what makes this hearing an entry. The put then refreshes
            // the stamp that exitCheck compares.
            boolean entered = !lastHeard.containsKey(key);
            lastHeard.put(key, SystemClock.elapsedRealtime());
            // the signal goes first: a screen told of an entered beacon reads its strength
            if (rangeListener != null) rangeListener.onRangeUpdate(new BeaconSignal(key, result.getRssi()));
            if (entered && listener != null) listener.onBeaconEnter(beacon);
        }
    }
}
