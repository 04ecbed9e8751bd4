/*
 * Stands in for Play services' map renderer, which a device supplies and Robolectric has not: a
 * real GoogleMap (and the camera and marker-icon factories) over delegates that draw nothing.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Proxy;

/**
 * Non-instantiable holder for map(), used only by the search test.
 */
final class MapStandIn {
    private MapStandIn() {
    }

    /** The map a device's map fragment hands to onMapReady. */
    static GoogleMap map() {
        // Installs the delegates into the static camera-update and bitmap-descriptor factories
        // before the map exists, since the map screen's calls on those factories go through them.
        CameraUpdateFactory.zza(blank(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(blank(zzi.class));
        return new GoogleMap(blank(IGoogleMapDelegate.class));
    }

    /** A delegate whose calls do nothing and answer 0, false, null or another such delegate. */
    private static <T> T blank(Class<T> type) {
        // Each call is answered by the proxy from its method's return type, so any interface in
        // the maps API can be satisfied without drawing anything.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Class<?> answer = method.getReturnType();
            switch (method.getName()) {
                case "equals":
                    // The identity-based equals, hashCode and toString keep each proxy usable as a
                    // key in hashed collections and readable in failure output.
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " stand-in";
                default:
            }
            // An interface return yields another such proxy, so chained calls such as getting UI
            // settings never return null.
            if (answer.isInterface()) {
                return blank(answer);
            } else if (answer == boolean.class) {
                return false;
            } else if (answer == float.class) {
                return 0f;
            } else if (answer == double.class) {
                return 0d;
            } else if (answer == long.class) {
                return 0L;
            } else if (answer.isPrimitive() && answer != void.class) {
                return 0;
            }
            // Class and array results, String included, are null.
            return null;
        }));
    }
}
