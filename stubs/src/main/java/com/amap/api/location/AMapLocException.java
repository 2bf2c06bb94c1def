/* Stand-in for the error that AMap's location SDK attaches to an AMapLocation (not served by any
 * registry): error code 0 means the location is a fix. */
package com.amap.api.location;

public class AMapLocException extends Exception {
    private final int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
