// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (the
// services client library is not served): the error dialog GameServiceManager asks for.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }
}
