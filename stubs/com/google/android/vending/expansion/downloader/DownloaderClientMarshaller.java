/* Stand-in for the APK expansion-file downloader library's client marshaller (com.google.android.vending.expansion.downloader); the library is not served. */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;

/**
 * Starts the downloader service when the app's main expansion file is not in place, and connects
 * a client to that service: the service's state and progress messages reach the client's
 * callbacks on the main thread.
 */
public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 1;

    private DownloaderClientMarshaller() {
    }

    /**
     * Both overloads ignore the notification intent, whereas the library passes it on to the
     * service it starts. Here the only test is whether the main expansion file for the current
     * version code exists.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, serviceClass);
    }

    private static int startIfRequired(Context context, Class<?> serviceClass) throws NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File file = new File(Helpers.getSaveFileDir(context), Helpers.getExpansionAPKFileName(context, true, versionCode));
        if (file.isFile()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Log.i("DownloaderService", "Expansion file missing: " + file);
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                    }
                }
            });
            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            private boolean bound;

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            /** Joins the service once it runs; binding does not create it. */
            @Override
            public void connect(Context c) {
                if (!bound) {
                    bound = c.bindService(new Intent(c, serviceClass), connection, 0);
                }
            }

            @Override
            public void disconnect(Context c) {
                if (bound) {
                    c.unbindService(connection);
                    bound = false;
                }
            }
        };
    }
}
