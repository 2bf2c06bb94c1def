/* Stand-in for AMap services' RegeocodeAddress (not served by any registry): the address that the
 * geocoder stand-in makes for a point (see GeocodeSearch). */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String formatAddress;

    RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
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

    /** "0": the stand-in knows no city codes. */
    public String getCityCode() {
        return "0";
    }
}
