/*
 * Carries one hearing of a watched beacon from BeaconScanner to its RangeListener. Only the
 * scanner's package can create one.
 */
package beacon;

/**
 * One reception of a watched beacon: its key (see {@link Beacon#getKey()}) and the signal
 * strength in dBm (negative; nearer 0 is nearer).
 */
public class BeaconSignal {
    private final String key;
    private final int rssi;

    BeaconSignal(String key, int rssi) {
        this.key = key;
        this.rssi = rssi;
    }

    public String getKey() {
        return key;
    }

    public int getRssi() {
        return rssi;
    }
}
