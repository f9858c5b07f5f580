// Stand-in for the map SDK's location manager: passes on the fixes of the platform LocationManager.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
    /** Provider 0 is GPS, provider 1 the network. */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private final boolean[] enabled = new boolean[PROVIDERS.length];
    private final android.location.LocationListener platformListener = location -> {
        for (LocationListener l : new ArrayList<LocationListener>(listeners)) {
            l.onLocationChanged(location);
        }
    };

    MKLocationManager(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean requestLocationUpdates(LocationListener listener) {
        listeners.add(listener);
        update();
        final Location last = lastFix();
        if (last != null) {
            handler.post(() -> listener.onLocationChanged(last));
        }
        return true;
    }

    /** The newest fix the device holds, or null. */
    Location lastFix() {
        Location last = null;
        for (String p : PROVIDERS) {
            Location l = manager.getLastKnownLocation(p);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        return last;
    }

    public void removeUpdates(LocationListener listener) {
        listeners.remove(listener);
        update();
    }

    public boolean enableProvider(int provider) {
        enabled[provider] = true;
        update();
        return true;
    }

    public boolean disableProvider(int provider) {
        enabled[provider] = false;
        update();
        return true;
    }

    private void update() {
        manager.removeUpdates(platformListener);
        for (int i = 0; i < PROVIDERS.length; i++) {
            if (!listeners.isEmpty() && enabled[i] && manager.getAllProviders().contains(PROVIDERS[i])) {
                manager.requestLocationUpdates(PROVIDERS[i], 2000, 0, platformListener, Looper.getMainLooper());
            }
        }
    }
}
