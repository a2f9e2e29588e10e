// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException
// (the services client library is not served): the checked exception MainActivity catches.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int errorCode, String message) {
        super(message + " (error code " + errorCode + ")");
    }
}
