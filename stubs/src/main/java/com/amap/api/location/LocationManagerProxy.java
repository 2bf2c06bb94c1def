/* Stand-in for AMap's LocationManagerProxy (not served by any registry): the device's location comes
 * from Android's LocationManager. A request is answered once, on the main thread, with the newest
 * last known location of the network, fused and passive providers (and GPS after setGpsEnable(true)),
 * or with an error location when there is none. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> pending = new ArrayList<>();
    private boolean gpsEnabled;

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void setGpsEnable(boolean enable) {
        this.gpsEnabled = enable;
    }

    /** Answers once with the last known location; minTime and minDistance don't change that. */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        synchronized (pending) {
            pending.add(listener);
        }
        mainHandler.post(() -> {
            synchronized (pending) {
                if (!pending.remove(listener)) {
                    return; // removed before the answer
                }
            }
            Location fix = lastKnownLocation();
            listener.onLocationChanged(fix != null ? new AMapLocation(fix)
                    : new AMapLocation(provider, new AMapLocException(1, "no last known location")));
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        synchronized (pending) {
            while (pending.remove(listener)) {
                // drop every pending request of this listener
            }
        }
    }

    public void destory() {
        synchronized (pending) {
            pending.clear();
        }
    }

    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        List<String> providers = new ArrayList<>();
        if (gpsEnabled) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.add(LocationManager.FUSED_PROVIDER);
        providers.add(LocationManager.PASSIVE_PROVIDER);
        Location best = null;
        for (String p : providers) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("LocationManagerProxy", "no last known location from " + p + ": " + e);
            }
        }
        return best;
    }
}
