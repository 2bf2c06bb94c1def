/* Stand-in for AMap's CameraUpdate (not served by any registry): a new camera centre, and a new zoom
 * level unless zoom is NaN (keep the current one). */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
