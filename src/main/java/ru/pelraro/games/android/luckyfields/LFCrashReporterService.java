/*
 * Background service that, shortly after it is created, starts a logcat process writing the device
 * log to logcat.txt in external storage. It stops that process when the service is destroyed. The
 * process handle is the only state the delayed task and onDestroy share.
 */
package ru.pelraro.games.android.luckyfields;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LFCrashReporterService extends Service {
    final String LOG_TAG = "CrashReportService";
    private Process process;

    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");

        Handler handler = new Handler();
        // postDelayed takes milliseconds, so the capture starts about 2 ms later, on the main
        // thread's looper.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    String filePath = Environment.getExternalStorageDirectory() + "/logcat.txt";
                    Log.d(LOG_TAG, "filePath = " + filePath);
                    process = Runtime.getRuntime().exec(new String[]{ "logcat", "-f", filePath });

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Fail in create process time", e);
                }

                Log.d(LOG_TAG, "Saved");
            }
        }, 2);
    }

    /**
     * logcat runs until the service ends.
     */
    public void onDestroy() {
        // Null if the delayed task has not run yet or exec threw, and then there is nothing to
        // stop.
        if (process != null) {
            process.destroy();
        }
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        return null;
    }
}
