/* Stand-in for the APK expansion-file downloader library's service (com.google.android.vending.expansion.downloader.impl); the library and the licence server it asks are absent. */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Fetches the expansion files once the licence server grants them. When started it runs the
 * licence check; no licence server can be reached here, so the check refuses and the download
 * ends in STATE_FAILED_UNLICENSED. The connected client hears every state and the progress.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private final DownloadProgressInfo mProgress = new DownloadProgressInfo(0, 0);
    private Messenger mClient;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                notifyClient(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, null);
                notifyClient(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, mProgress);
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // The licence check asks the licence server, which is absent here: it always refuses.
        Log.w(TAG, "Licence check refused for " + getPackageName());
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        return START_NOT_STICKY;
    }

    private void setState(int state) {
        mState = state;
        notifyClient(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, null);
    }

    private void notifyClient(int what, int arg, Object obj) {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, what, arg, 0, obj));
        } catch (RemoteException e) {
            Log.w(TAG, "client gone", e);
            mClient = null;
        }
    }
}
