/* Stand-in for AMap's AMapLocation (not served by any registry): an android.location.Location from
 * the device plus the address parts that AMap's server would add. That server can't be had, so the
 * address is made from the coordinates, the region names are empty and the city code is "0"
 * (unknown). A location without a fix carries a non-zero error code. */
package com.amap.api.location;

import android.location.Location;

import java.util.Locale;

public class AMapLocation extends Location {
    private final AMapLocException exception;

    AMapLocation(Location fix) {
        super(fix);
        this.exception = new AMapLocException(0, "success");
    }

    AMapLocation(String provider, AMapLocException error) {
        super(provider);
        this.exception = error;
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public String getAddress() {
        return exception.getErrorCode() != 0 ? ""
                : String.format(Locale.ROOT, "%.6f, %.6f", getLatitude(), getLongitude());
    }

    public String getProvince() {
        return "";
    }

    public String getCity() {
        return "";
    }

    public String getDistrict() {
        return "";
    }

    public String getCityCode() {
        return "0";
    }
}
