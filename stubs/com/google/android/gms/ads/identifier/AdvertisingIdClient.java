// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (the services app that holds the advertising id is absent): the id is kept per install in the
// app's own preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    // Preferences file "gms_advertising_id": "advertising_id" (String), "limit_ad_tracking" (boolean).
    private static final String PREFS = "gms_advertising_id";
    private static final String KEY_ID = "advertising_id";
    private static final String KEY_LIMIT = "limit_ad_tracking";

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * A random UUID made and stored on the first call, the same one afterwards; the stored
     * limit-tracking flag, false when unset.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_ID, id).commit()) {
                throw new IOException("could not store the advertising id");
            }
        }
        return new Info(id, prefs.getBoolean(KEY_LIMIT, false));
    }
}
