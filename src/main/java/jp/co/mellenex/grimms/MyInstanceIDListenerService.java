/*
 * When the Instance ID token is refreshed, starts RegistrationIntentService, which fetches a new
 * token and subscribes it to the topics again.
 */
package jp.co.mellenex.grimms;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh()
    {
        Log.d("MyInstanceIDLS", "onTokenRefresh");

        // Fetch the updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
