/*
 * Stand-in for the YC/UTE smart-band SDK's heart-rate calibration listener (vendor jar, no registry
 * serves it), under the name SmartWatchActivity implements it.
 */
package sync;

public interface SyncCallback {
    void onCalibrateStatus(int status);
}
