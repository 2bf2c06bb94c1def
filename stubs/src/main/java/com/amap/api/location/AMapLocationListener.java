/* Stand-in for AMap's AMapLocationListener (not served by any registry): an Android LocationListener
 * that LocationManagerProxy also calls with its AMapLocation. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
