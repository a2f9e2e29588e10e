// Stand-in for the Play expansion-file downloader library's IStub (not served by any registry),
// with the calls ExpansionFileDownloaderActivity makes.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the downloader service.
 */
public interface IStub {
    /**
     * Binds to the downloader service.
     * @param c
     *      the context that binds
     */
    void connect(Context c);

    /**
     * Unbinds from the downloader service.
     * @param c
     *      the context that bound
     */
    void disconnect(Context c);

    /**
     * @return the messenger the service sends the client's callbacks to
     */
    Messenger getMessenger();
}
