package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notifications the app has posted, cleared together when the user opens the app.
 */
class MRGSPushNotificationGrouping {
    private static MRGSPushNotificationGrouping _instance;

    static synchronized MRGSPushNotificationGrouping instance(Context context) {
        if (_instance == null) {
            _instance = new MRGSPushNotificationGrouping();
        }
        return _instance;
    }

    void clearAll(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
