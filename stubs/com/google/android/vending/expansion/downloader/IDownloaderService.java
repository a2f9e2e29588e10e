// Stand-in for the Play expansion-file downloader library's IDownloaderService (not served by any
// registry): the one request ExpansionFileDownloaderActivity sends to the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Requests a client sends to the downloader service.
 */
public interface IDownloaderService {
    /**
     * Gives the service the client's messenger; the service answers with its current state.
     * @param clientMessenger
     *      the messenger of the client's stub
     */
    void onClientUpdated(Messenger clientMessenger);
}
