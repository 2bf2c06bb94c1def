/* Stand-in for AMap services' GeocodeResult (not served by any registry): only named as the type of
 * OnGeocodeSearchListener.onGeocodeSearched; the stand-in never makes one. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
    private GeocodeResult() {
    }
}
