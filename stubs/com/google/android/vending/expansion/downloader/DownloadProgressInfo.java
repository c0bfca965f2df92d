/* Stand-in for the APK expansion-file downloader library's progress record (com.google.android.vending.expansion.downloader); the library is not served. */
package com.google.android.vending.expansion.downloader;

/** Bytes of the expansion files fetched so far, and in all. */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
