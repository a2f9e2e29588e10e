/*
 * Turns each received push message into a system notification that opens MainActivity.
 * onMessageReceived reads the "message" text from the data bundle, logs the sender and text, and
 * passes both text and bundle to sendNotification. That method builds an intent carrying every
 * extra, a one-shot pending intent, and a notification titled with the app name.
 */
package jp.co.mellenex.grimms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService
{
    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, Bundle bundle)
    {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes activities above it,
        // instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All push data travels as extras, not only the message text.
        intent.putExtras(bundle);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives an
        // untapped earlier one this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, 
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Launcher icon below Lollipop, a separate notification icon from Lollipop on.
        int smallIcon = R.mipmap.ic_launcher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallIcon = R.mipmap.notification_icon;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // From Jelly Bean on, tints with the navy colour and uses the big-text style, so long
        // messages expand with the app name as expanded title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorNavy)).setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(getString(R.string.app_name)));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new message replaces the one still shown instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        super.onMessageReceived(from, data);

        String message = data.getString("message");
        Log.d(MyGcmListenerService.class.getSimpleName(), "From: " + from);
        Log.d(MyGcmListenerService.class.getSimpleName(), "Message: " + message);

        sendNotification(message, data);
    }
}
