/* Stand-in for AMap's UiSettings (not served by any registry): keeps the map's control settings;
 * the stand-in MapView draws no controls. */
package com.amap.api.maps2d;

public final class UiSettings {
    boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
