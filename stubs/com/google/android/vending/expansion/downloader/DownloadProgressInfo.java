// Stand-in for the Play expansion-file downloader library's DownloadProgressInfo (not served by
// any registry), with the two fields ExpansionFileDownloaderActivity reads.
package com.google.android.vending.expansion.downloader;

/**
 * Download progress in bytes.
 */
public class DownloadProgressInfo {
    /** Total bytes of the download */
    public long mOverallTotal;
    /** Bytes downloaded so far */
    public long mOverallProgress;
}
