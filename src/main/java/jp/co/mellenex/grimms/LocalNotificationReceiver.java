/*
 * Turns a scheduled alarm broadcast into a status bar notification. onReceive reads the title,
 * time text and schedule ID from the intent, drops the broadcast when the ID is missing, removes
 * the schedule through LocalPushScheduler, and posts a notification that opens MainActivity when
 * tapped.
 */
package jp.co.mellenex.grimms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;


public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //通知タイトル.
        String titleText = intent.getStringExtra("scheduleTitleText");
        //通知メッセージ.
        String timeText = intent.getStringExtra("scheduleTimeText");
        //スケジュールを識別するID.
        int scheduleID = intent.getIntExtra("scheduleID", -1);

        // -1 is the default given to getIntExtra, so it marks a broadcast that carries no ID.
        if(scheduleID == -1) {
            DebugLogger.logDebug("LocalNotificationReceiver", "schedlueID is nothing");
            //何らかの理由でIDが取れなかったので処理しない.
            return;
        }

        //スケジュールを処理済みにするため、IDを削除する.
        LocalPushScheduler.removeSchedule(context, scheduleID);

        //通知をタップしたときにアプリへ遷移させるためのインテントを作る.
        Intent contentIntent = new Intent(context, MainActivity.class);
        // Using scheduleID as the request code keeps each schedule's PendingIntent separate, since
        // PendingIntents that differ only in request code are distinct.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, scheduleID, contentIntent, 0);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int iconID;
        //API 21以上では通知用アイコンを使用する.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            iconID = R.mipmap.notification_icon;
        } else {
            iconID = R.mipmap.ic_launcher;
        }
        Notification notification;
        NotificationCompat.Builder notificationBuilder;
        //Notification生成 (API 16以上ではスタイル付きで通知する).
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            // On API 16 and above the notification gets the app color and an inbox style with the
            // title and time on separate lines; below that the two texts are joined with no
            // separator, so Event and 12:00 become Event12:00.
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(iconID)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(titleText)
                    .setContentIntent(contentPendingIntent)
                    .setColor(ContextCompat.getColor(context, R.color.colorNavy))
                    .setSound(soundUri)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setStyle(new NotificationCompat.InboxStyle()
                            .addLine(titleText)
                            .addLine(timeText)
                            .setBigContentTitle(context.getString(R.string.app_name)));
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(iconID)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(titleText + timeText)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(contentPendingIntent);
        }

        notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with scheduleID as the notification ID means a later notification for the same
        // ID replaces this one, and setAutoCancel removes it when tapped.
        notificationManager.notify(scheduleID, notification);

    }



}
