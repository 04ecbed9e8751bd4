/*
 * Stand-in for the YC/UTE smart-band SDK's list of the connected band's functions
 * (GetFunctionList.isSupportFunction; vendor jar, no registry serves it), under the name
 * SmartWatchActivity uses. The list comes from a connected band; none is connected here.
 */
package settings;

import android.content.Context;

public final class DataCache {
    private DataCache() {
    }

    /** Whether the connected band reports the function flag; with no band, none is supported. */
    public static boolean hasFeature(Context context, int function) {
        return false;
    }
}
