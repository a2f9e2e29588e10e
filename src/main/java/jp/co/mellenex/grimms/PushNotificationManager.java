/*
 * Obtains the device push token. initialize reads the token from default shared preferences under
 * device_token. Only when none is stored does it build a receiver and, if Google Play services are
 * available, start RegistrationIntentService. registerReceiver then listens for the local
 * broadcast get_token_complete, after which the receiver rereads the stored token. getToken
 * returns the cached value and rereads preferences while it is null. initialize must come first,
 * because every later method uses the context it sets.
 */
package jp.co.mellenex.grimms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PushNotificationManager {
    private Activity activity = null;
    private Context context = null;

    /**
     * Created by initialize only when no token was stored, so it stays null once a token exists.
     */
    private BroadcastReceiver tokenReceiver = null;
    /**
     * Shared by onReceive and getToken; either one may fill it from preferences.
     */
    private String token = null;
    private boolean registered = false;

    /**
     * Package-private and empty; the activity and context arrive through initialize.
     */
    PushNotificationManager() {}

    /**
     * Returns true only on SUCCESS. For an error the user can resolve, it shows the Play services
     * error dialog over activity; otherwise it only logs. In either case the caller skips
     * registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(context);
        if(result != ConnectionResult.SUCCESS){
            if(api.isUserResolvableError(result)){
                api.getErrorDialog(activity, result, 9000).show();
            }else{
                Log.i("MyNotificationManager", "This device is not supported.");
            }
            Log.i("MyNotificationManager", "google play service is not service.");
            return false;
        }
        return true;
    }

    /**
     * Call after initialize, which supplies context and creates tokenReceiver only when no token
     * was stored; without one nothing is registered. The registered flag keeps repeated calls from
     * adding the receiver twice.
     */
    public void registerReceiver() {
        if(!registered && tokenReceiver != null) {
            registered = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(tokenReceiver, new IntentFilter("get_token_complete"));
        }
    }

    public void initialize(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        //トークンがすでに取得済みか調べる
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        token = sp.getString("device_token", null);
        if(token == null){

            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    //配信登録完了のブロードキャストを受け取った時にSharedPrefenrenceから取得する
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // Reads preferences again instead of the intent's extras, so the token is
                    // whatever is stored when the broadcast arrives.
                    token = sp.getString("device_token", null);
                    Log.i("MyNotificationManager", (token != null) ? "token:" + token : "token is null.");
                }
            };

            // The receiver already exists at this point, so registerReceiver will still register
            // it even when no registration service was started.
            if(checkPlayServices()) {
                //登録開始
                Intent intent = new Intent(this.context, RegistrationIntentService.class);
                this.context.startService(intent);
            }
        }else {
            Log.i("MyNotificationManager", "already token:" + token);
        }
    }

    /**
     * Uses the same context as registerReceiver; when nothing is registered it does nothing, so
     * repeated calls are harmless.
     */
    public void unregisterReceiver() {
        if(registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver);
            registered = false;
        }
    }

    public String getToken() {
        Log.i("MyNotificationManager", "getToken:" + token);
        // The lazy reread picks up a token stored after initialize even if the broadcast was never
        // received.
        if(token == null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            token = sp.getString("device_token", null);
            Log.i("MyNotificationManager", "getToken from shared preferrences:" + token);
        }
        return token;
    }

}
