/* Stand-in for the APK expansion-file downloader library's service interface (com.google.android.vending.expansion.downloader); the library is not served. */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** The downloader service as its clients see it. */
public interface IDownloaderService {
    /** Registers the client's messenger; the service answers with its current state and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
