/*
 * Fetches a GCM registration token on the IntentService worker thread, stores it in default shared
 * preferences and subscribes it to each topic. It then always sends a local "get_token_complete"
 * broadcast.
 */
package jp.co.mellenex.grimms;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";
    private static final String[] topics = {"global"};

    public RegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is allowed on this worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token received");
            // The token is saved before subscribing, so a failed subscription still leaves it
            // stored.
            preferences.edit().putString("device_token", token).apply();

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            // Any failure, including one from subscribeTopics, is only logged, and control falls
            // through to the broadcast.
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        // Notify that token refresh is complete.
        Intent retIntent = new Intent("get_token_complete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(retIntent);
    }


    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            // Each topic name becomes "/topics/" plus the name, so the single entry gives
            // "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
