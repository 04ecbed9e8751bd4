/*
 * Stand-in for the YC/UTE smart-band SDK's command writer (WriteCommandToBLE; vendor jar, no registry
 * serves it), under the name SmartWatchActivity uses. Its commands are written to the connected band;
 * no band can be connected here, so each command is dropped.
 */
package ble;

import android.content.Context;

public class WatchController {
    private static WatchController instance;

    private WatchController() {
    }

    public static synchronized WatchController getInstance(Context context) {
        if (instance == null) instance = new WatchController();
        return instance;
    }

    /** Asks the band for its step records. */
    public void syncSteps() {
    }

    /** Asks the band for its sleep records. */
    public void syncSleep() {
    }

    /** Asks the band for its heart-rate records. */
    public void syncRate() {
    }

    public void setMode(int mode, int value) {
    }

    /** Sends the wearer's body data and the band's goal and alarm settings. */
    public void configure(int height, int weight, int screenOffSeconds, int stepGoal, boolean goalReminder,
                          boolean highRateAlarm, int highRate, boolean isMale, int age, boolean lostReminder,
                          boolean lowRateAlarm, int lowRate, int reserved, boolean autoRate) {
    }

    /** Asks the band to connect again. */
    public void reconnect() {
    }
}
