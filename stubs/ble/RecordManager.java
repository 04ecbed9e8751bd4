/*
 * Stand-in for the YC/UTE smart-band SDK's local record store (UTESQLOperate; vendor jar, no registry
 * serves it), under the name SmartWatchActivity uses. The SDK fills it from a synced band; no band is
 * reachable here, so it holds only the records put into it (none at first).
 */
package ble;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import record.RateRecord;
import record.SleepRecord;
import record.StepRecord;

public class RecordManager {
    private static RecordManager instance;

    private final Map<String, StepRecord> stepRecords = new HashMap<>();
    private final Map<String, SleepRecord> sleepRecords = new HashMap<>();
    private final List<RateRecord> rateRecords = new ArrayList<>();

    private RecordManager() {
    }

    public static synchronized RecordManager getInstance(Context context) {
        if (instance == null) instance = new RecordManager();
        return instance;
    }

    /** The step record of day (yyyyMMdd), or null when there is none. */
    public synchronized StepRecord getStepRecord(String day) {
        return stepRecords.get(day);
    }

    /** The sleep record of day (yyyyMMdd), or null when there is none. */
    public synchronized SleepRecord getSleepRecord(String day) {
        return sleepRecords.get(day);
    }

    /** Every heart-rate sample held, oldest first; null when there is none. */
    public synchronized List<RateRecord> getRateRecords() {
        return rateRecords.isEmpty() ? null : new ArrayList<>(rateRecords);
    }

    /** Holds a day's step record, as a sync with a band would. */
    public synchronized void putStepRecord(StepRecord record) {
        stepRecords.put(record.getCalendar(), record);
    }

    /** Holds the sleep record of day (yyyyMMdd), as a sync with a band would. */
    public synchronized void putSleepRecord(String day, SleepRecord record) {
        sleepRecords.put(day, record);
    }

    /** Holds a heart-rate sample, as a sync with a band would. */
    public synchronized void addRateRecord(RateRecord record) {
        rateRecords.add(record);
    }
}
