/*
 * Stand-in for the YC/UTE smart-band SDK's shared settings (GlobalVariable; vendor jar, no registry
 * serves it), under the name SmartWatchActivity uses: the name of the settings file and the flag
 * that a sync with the band is running.
 */
package settings;

public final class WatchSettings {
    public static final String PREFS_NAME = "WatchSettings";

    public static boolean isSyncing = false;

    private WatchSettings() {
    }
}
