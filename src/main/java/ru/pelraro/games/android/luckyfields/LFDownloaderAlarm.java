package ru.pelraro.games.android.luckyfields;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Starts the expansion file download service through the
 * DownloaderClientMarshaller, which only starts it if it is still required.
 */
public class LFDownloaderAlarm extends BroadcastReceiver {
    /**
     * Receives the alarm named by LFDownloaderService.getAlarmReceiverClassName. If the package
     * name cannot be found, the error is only logged and no download starts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.v("LFDownloaderAlarm", "Starting download");
            DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    context, intent, LFDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("LFDownloaderAlarm", "exception!");
            e.printStackTrace();
        }
    }
}
