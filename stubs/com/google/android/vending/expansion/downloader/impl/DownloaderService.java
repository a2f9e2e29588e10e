// Stand-in for the Play expansion-file downloader library's impl.DownloaderService (not served by
// any registry), under the names ExpansionFileDownloaderService overrides: h = public key,
// i = salt, j = alarm receiver class name. Its licence check always refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * The download service. Started, it runs the licence check; a client that gives its messenger
 * gets the last result. The check always refuses, so nothing is downloaded.
 */
public abstract class DownloaderService extends Service {
    /** The service's messenger, for the clients' requests */
    private Messenger serviceMessenger;
    /** The connected client's messenger */
    private Messenger client;
    /** The last state reported, 0 before the service was started */
    private int state;

    /**
     * @return the app's Base64 licensing public key
     */
    public abstract String h();

    /**
     * @return the salt of the licence answer's cache
     */
    public abstract byte[] i();

    /**
     * @return the class name of the receiver the download alarm restarts the service through
     */
    public abstract String j();

    @Override
    public void onCreate() {
        super.onCreate();
        serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                    client = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                    if (state != 0) {
                        reportState(state);
                    }
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The licence check. On a device the store's licensing service answers, for the key h() and
     * the salt i(), with the expansion files to fetch. No licensing service is here, so no
     * licensed answer comes: the download is refused, whatever the key, salt or setting, and no
     * file is fetched.
     */
    private void checkLicence() {
        state = IDownloaderClient.STATE_FAILED_UNLICENSED;
        reportState(state);
    }

    /**
     * Sends a state to the connected client, if any.
     * @param state
     *      one of IDownloaderClient's STATE_ values
     */
    private void reportState(int state) {
        if (client == null) {
            return;
        }
        Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        m.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
        try {
            client.send(m);
        }
        catch (RemoteException e) {
            // The client is gone.
            client = null;
        }
    }
}
