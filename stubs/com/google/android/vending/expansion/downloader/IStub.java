// Stand-in for the Play expansion-file downloader library's IStub (not served by any registry),
// under the names ExpansionFileDownloaderActivity calls: a = connect, b = disconnect.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the downloader service.
 */
public interface IStub {
    /**
     * Binds to the downloader service (connect).
     * @param c
     *      the context that binds
     */
    void a(Context c);

    /**
     * Unbinds from the downloader service (disconnect).
     * @param c
     *      the context that bound
     */
    void b(Context c);

    /**
     * @return the messenger the service sends the client's callbacks to
     */
    Messenger getMessenger();
}
