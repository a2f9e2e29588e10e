// Stand-in for the Play expansion-file downloader library's IDownloaderClient (not served by any
// registry): the callbacks ExpansionFileDownloaderActivity implements and the one state this
// stand-in reports.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Receives the downloader service's messenger, its state changes and its progress.
 */
public interface IDownloaderClient {
    /** The licence check refused the download, so nothing is fetched. */
    int STATE_FAILED_UNLICENSED = 15;

    /**
     * The client is bound to the service.
     * @param m
     *      the service's messenger
     */
    void onServiceConnected(Messenger m);

    /**
     * The download state changed.
     * @param newState
     *      one of the STATE_ values
     */
    void onDownloadStateChanged(int newState);

    /**
     * The download progressed.
     * @param progress
     *      total and downloaded bytes
     */
    void onDownloadProgress(DownloadProgressInfo progress);
}
