// Stand-in for the Play expansion-file downloader library's DownloaderServiceMarshaller (not
// served by any registry): the proxy through which a client talks to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Turns IDownloaderService calls into messages to the service's messenger.
 */
public class DownloaderServiceMarshaller {
    /** Message to the service: a client gives its messenger */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    /** Bundle key of the client's messenger */
    public static final String PARAM_MESSENGER = "messenger";

    /**
     * Creates the proxy of a service.
     * @param msg
     *      the service's messenger
     * @return the proxy that sends each call to the service
     */
    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                m.getData().putParcelable(PARAM_MESSENGER, clientMessenger);
                try {
                    msg.send(m);
                }
                catch (RemoteException e) {
                    // The service is gone, so there is no one to tell.
                    e.printStackTrace();
                }
            }
        };
    }
}
