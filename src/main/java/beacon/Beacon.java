/*
 * Holds one watched beacon's identity and decides whether an advertisement belongs to it. getKey
 * names it in the scanner's in-range state and in each BeaconSignal.
 */
package beacon;

import java.util.Locale;

/**
 * One iBeacon: proximity uuid, major and minor, as the school's beacon list gives them.
 */
public class Beacon {
    private final String uuid;
    private final int major;
    private final int minor;

    private Beacon(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static Beacon create(String uuid, int major, int minor) {
        return new Beacon(uuid, major, minor);
    }

    public static Beacon of(String uuid, int major, int minor) {
        return create(uuid, major, minor);
    }

    /** "uuid_major_minor", with uuid written as it was given. */
    public String getKey() {
        // Two Beacons whose uuids differ only in case or dashes get different keys, even though
        // both match the same advertisement.
        return uuid + "_" + major + "_" + minor;
    }

    /** Whether an advertised uuid (any case, with or without dashes), major and minor are this beacon. */
    boolean matches(String advertisedUuid, int advertisedMajor, int advertisedMinor) {
        return major == advertisedMajor && minor == advertisedMinor
                && normalize(uuid).equals(normalize(advertisedUuid));
    }

    static String normalize(String value) {
        // Null becomes "", which never equals the 32 hex digits parsed from a frame.
        return value == null ? "" : value.replace("-", "").toLowerCase(Locale.ROOT);
    }
}
