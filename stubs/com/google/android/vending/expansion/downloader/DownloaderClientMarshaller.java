// Stand-in for the Play expansion-file downloader library's DownloaderClientMarshaller (not served
// by any registry): starts the downloader service for its licence check, and gives the client the
// stub that receives the service's messages.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;


/**
 * Client side of the downloader: the download check and the client stub.
 */
public class DownloaderClientMarshaller {
    /** Message to a client: the download state changed */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    /** Bundle key of the new state */
    public static final String PARAM_NEW_STATE = "newState";
    /** The service was started for the licence check */
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Starts the downloader service: no licensed answer has ever listed the expansion files, so the
     * licence check is due.
     * @param context
     *      the caller's context
     * @param notificationClient
     *      the screen the download notification opens (not used: this stand-in shows no
     *      notification)
     * @param serviceClass
     *      the DownloaderService subclass to start
     * @return LVL_CHECK_REQUIRED
     * @throws PackageManager.NameNotFoundException
     *      if the caller's own package is not installed
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startIfRequired(context, serviceClass);
    }

    /**
     * The same check, started from a broadcast (the downloader's alarm).
     * @param context
     *      the receiver's context
     * @param notificationClient
     *      the broadcast intent (not used: this stand-in shows no notification)
     * @param serviceClass
     *      the DownloaderService subclass to start
     * @return LVL_CHECK_REQUIRED
     * @throws PackageManager.NameNotFoundException
     *      if the caller's own package is not installed
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startIfRequired(context, serviceClass);
    }

    private static int startIfRequired(Context context, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    /**
     * Creates the client stub.
     * @param itf
     *      the client that gets the service's callbacks
     * @param downloaderService
     *      the DownloaderService subclass to bind to
     * @return the stub
     */
    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return new Stub(itf, downloaderService);
    }

    /**
     * Binds to the service, and turns the service's messages into IDownloaderClient calls on the
     * main thread.
     */
    private static class Stub implements IStub {
        private final IDownloaderClient client;
        private final Class<?> serviceClass;
        private final Messenger messenger;
        private boolean bound = false;

        private final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A service without a binder has no messenger to talk to.
                if (service != null) {
                    client.onServiceConnected(new Messenger(service));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            this.client = client;
            this.serviceClass = serviceClass;
            this.messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        Stub.this.client.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
                    }
                }
            });
        }

        @Override
        public void connect(Context c) {
            bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context c) {
            if (bound) {
                c.unbindService(connection);
                bound = false;
            }
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }
    }
}
