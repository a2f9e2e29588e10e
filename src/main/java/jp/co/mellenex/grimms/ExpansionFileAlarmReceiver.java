/*
 * Handles alarm broadcasts by asking the expansion downloader library to start
 * ExpansionFileDownloaderService if the intent calls for it; a NameNotFoundException from that
 * call is only printed, and the broadcast ends there.
 */
package jp.co.mellenex.grimms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * エクスパンションファイルのアラーム受信
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionFileDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
