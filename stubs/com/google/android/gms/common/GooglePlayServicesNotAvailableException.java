// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (the services client library is not served): the checked exception MainActivity catches.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, error code " + errorCode);
    }
}
