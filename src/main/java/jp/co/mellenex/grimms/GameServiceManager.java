/*
 * Wraps a GoogleApiClient for the Games API. connect(activity) builds the client and its callbacks
 * but does not connect; onStart, signIn and the sign-in result handler call client.connect, and
 * onStop disconnects. A SharedPreferences flag decides whether onStart auto-connects: a successful
 * connection sets it true, any failure sets it false, and so does a 10001 result from the
 * achievements screen. A connection failure starts the sign-in resolution only on the first
 * automatic attempt or after signIn. Its outcome arrives through onActivityResult, which the
 * hosting activity must forward.
 */
package jp.co.mellenex.grimms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameServiceManager {
    private static String TAG = "GameServiceManager";
    /**
     * Request code passed to the sign-in resolution; onActivityResult matches results against it.
     */
    private static int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements screen, checked in onActivityResult.
     */
    private static int RC_ACHIEVEMENTS = 123;

    private Activity activity;
    private Context context;
    private GoogleApiClient client;	// Google API Client object.
    /**
     * True while a resolution activity is open; it blocks further resolution attempts until
     * onActivityResult clears it.
     */
    private boolean resolvingError = false;
    /**
     * True only until the first failure is handled; after that, failures start a resolution only
     * following signIn.
     */
    private boolean autoSignIn = true;
    /**
     * Set by signIn so the next failure starts a resolution even after autoSignIn is used up.
     */
    private boolean signInRequested = false;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    private static Dialog buildErrorDialog(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setTitle(activity.getString(R.string.game_service))
                .setNeutralButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Only result codes 10002, 10003 and 10004 produce a dialog. Any other code shows nothing,
     * including a cancelled sign-in, which returns 0.
     */
    private static void showResultErrorDialog(Activity activity, int requestCode, int resultCode, int fallbackStringId) {
        String eMsg = null;
        Dialog dialog = null;
        if (activity == null) {
            DebugLogger.logError(TAG, "*** No Activity. Can't show failure dialog!");
            return;
        }
        DebugLogger.logError(TAG, "showActivityResultError:" + resultCode);
        switch (resultCode) {
            case 10002:     // sign-in failed
                eMsg = activity.getString(R.string.sign_in_failed);
                dialog = buildErrorDialog(activity, eMsg);
                break;
            case 10003:     // license check failed
                eMsg = activity.getString(R.string.license_failed);
                dialog = buildErrorDialog(activity, eMsg);
                break;
            case 10004:     // app misconfigured
                eMsg = activity.getString(R.string.app_misconfigured);
                dialog = buildErrorDialog(activity, eMsg);
                break;
            default:
                break;
        }
        if (dialog != null) dialog.show();
    }

    private static void showMessageDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setTitle(title)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * The key names both the preferences file and the entry inside it. The default is true, so the
     * flag allows auto-connect until a failure first writes false.
     */
    private static synchronized boolean getPgsAutoLogin(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return settings.getBoolean(key, true);
    }

    /**
     * commit writes synchronously, so the new value is stored before this method returns.
     */
    private static synchronized void setPgsAutoLogin(Context context, String key, boolean flag) {
        DebugLogger.logDebug(TAG, String.format("setPgsAutoLogin: %b", flag));
        SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, flag);
        editor.commit();
    }

    /**
     * Returns true only when a resolution activity was started, meaning onActivityResult will
     * later receive requestCode. A false return lets the caller clear its resolving state. When a
     * resolution intent cannot be sent, it reconnects to get a fresh result.
     */
    private static boolean resolveConnectionFailure(final Activity activity,
                                                    GoogleApiClient client, ConnectionResult result,
                                                    int requestCode, String title, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                client.connect();
                return false;
            }
        } else {
            // not resolvable... so show an error message
            DebugLogger.logError(TAG, "resolveConnectionFailure: not resolvable... so show an error message");
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, requestCode);
            if (errorDialog != null) {
                errorDialog.show();
            } else {
                // no built-in dialog: show the fallback error message
                showMessageDialog(activity, title, fallbackErrorMessage);
            }
            return false;
        }
    }

    /**
     * Does nothing until connect has created a client. When the stored flag is false, no
     * connection is attempted and the user must call signIn.
     */
    public void onStart() {
        DebugLogger.logDebug(TAG, "onStart");
        if (client != null && activity != null) {
            if (GameServiceManager.getPgsAutoLogin(activity, activity.getString(R.string.pgs_key))) {
                client.connect();
            } else {
                DebugLogger.logDebug(TAG, String.format("PGS no auto login"));
            }
        }
    }

    /**
     * Both flags are cleared for a sign-in result, so a later failure resolves again only after
     * signIn. On success the client reconnects; any other result goes to the error dialog.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == RC_SIGN_IN) {
            signInRequested = false;
            resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                client.connect();
            } else {
                GameServiceManager.showResultErrorDialog(activity, requestCode, resultCode, R.string.sign_in_failed);
            }
        } else if (requestCode == RC_ACHIEVEMENTS) {
            // returned from showAchievement view
            DebugLogger.logDebug(TAG, "show Achievement end?");
            // 10001: reconnect required, e.g. after "Sign out" from the achievements UI
            if (resultCode == 10001 && client != null) {
                // Disconnects and turns off auto login, so the next onStart leaves the client
                // unconnected.
                client.disconnect();
                GameServiceManager.setPgsAutoLogin(activity, activity.getString(R.string.pgs_key), false);
            }
        }
    }

    /**
     * Disconnects any existing client before replacing it; the activity is kept for dialogs and
     * for starting the achievements screen.
     */
    public void connect(Activity activity) {
        // コネクション生成
        context = activity;
        this.activity = activity;
        onStop();
        client = null;
        connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int i) {
                DebugLogger.logDebug(TAG, "GoogleApiClient: onConnectionSuspended");
                // A suspended connection is reconnected at once, with no retry limit.
                GameServiceManager.this.client.connect(); // re-connect
            }

            @Override
            public void onConnected(Bundle bundle) {
                DebugLogger.logDebug(TAG, "GoogleApiClient: onConnected");
                if (GameServiceManager.this.activity != null) {
                    GameServiceManager.setPgsAutoLogin(GameServiceManager.this.activity, GameServiceManager.this.activity.getString(R.string.pgs_key), true);
                }
            }
        };
        connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                DebugLogger.logDebug(TAG, "GoogleApiClient: onConnectionFailed");
                if (GameServiceManager.this.activity != null) {
                    // Written before the resolvingError check, so every failure turns off
                    // auto-connect for the next onStart.
                    GameServiceManager.setPgsAutoLogin(GameServiceManager.this.activity, GameServiceManager.this.activity.getString(R.string.pgs_key), false);
                }
                if (resolvingError) {
                    // If we're already resolving this error, then there's no need to do it again.
                    return;
                }
                // For example, the first automatic failure has autoSignIn true and opens the
                // resolution. A later failure with no signIn finds both flags false and only
                // updates the preference, with no UI.
                if ((signInRequested || autoSignIn)) {
                    /* 初回の場合のみ、自動ログインを試みる。以降は手動ログインを促す */
                    autoSignIn = false;
                    signInRequested = false;
                    resolvingError = true;  // set, meaning we're currently trying to resolve.

                    boolean resolved = GameServiceManager.resolveConnectionFailure(
                            GameServiceManager.this.activity, client, result,
                            RC_SIGN_IN, context.getString(R.string.game_service), context.getString(R.string.signin_other_error));
                    // Clearing the flag lets a later signIn start a new resolution.
                    if (!resolved) {
                        resolvingError = false;
                    }
                }
            }
        };
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    /**
     * Returns false without queueing anything when the client is missing or not connected.
     */
    public boolean unlockAchievement(String achievement) {
        if (client != null && client.isConnected()) {
            // Unlock the given Achievement
            Games.Achievements.unlock(client, achievement);
            return true;
        }
        return false;
    }

    /**
     * The float step is truncated toward zero by the cast, so 2.9 increments by 2 and 0.5 by 0.
     */
    public boolean incrementAchievement(String achievement, float step) {
        if (client != null && client.isConnected()) {
            // Increment the given Achievement
            Games.Achievements.increment(client, achievement, (int) step);
            return true;
        }
        return false;
    }

    public void onStop() {
        DebugLogger.logDebug(TAG, "onStop");
        if (client != null) {
            client.disconnect();
        }
    }

    /**
     * Marks the request so the failure handler runs the resolution even after the one automatic
     * attempt is spent.
     */
    public void signIn() {
        DebugLogger.logError(TAG, "signInClicked");
        if (client != null) {
            signInRequested = true;
            client.connect();
        }
    }

    /**
     * When not connected this starts sign-in instead, and the caller must ask again once
     * connected. Results come back with RC_ACHIEVEMENTS.
     */
    public void showAchievements() {
        if (client != null) {
            if (client.isConnected()) {
                // Show the Achievement view
                Intent i = Games.Achievements.getAchievementsIntent(client);
                activity.startActivityForResult(i, RC_ACHIEVEMENTS);
            } else {
                DebugLogger.logError(TAG, "showAchievement not connected");
                this.signIn();
            }
        }
    }
}
