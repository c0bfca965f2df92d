package ru.pelraro.mrgservice;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MRGSFirebaseInstanceIdService extends FirebaseMessagingService {

    private static final String TAG = "[" + MRGSFirebaseInstanceIdService.class.getSimpleName() + "] ";

    @Override
    public void onNewToken(String token) {
        MRGSLog.v(TAG + "onTokenRefresh()");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        try {
            // The service can run before any context is set, so this service's application context
            // is used.
            if (MRGService.getAppContext() == null) {
                MRGService.setAppContext(this.getApplicationContext());
            }
            // While the app is active, the token is sent and then stored. Otherwise it is only
            // saved through MRGSGCMImpl. Any exception is logged and that token is not handled
            // further.
            if (MRGService.instance().isAppActive()) {
                MRGSPushNotificationHandler.sendTokenToServerAsync(token);
                // Store push token as usual
                MRGSPushNotificationHandler.saveToken(token);
                MRGSLog.v(TAG + String.format("Firebase Token has been refreshed", token));
            } else {
                // App is not active: only store the token
                MRGSGCMImpl.savePushToken(token);
                MRGSLog.v(TAG + String.format("Firebase Token has been refreshed and stored", token));
            }
        } catch (Exception e) {
            MRGSLog.error(TAG + "Fail to refresh Firebase token", e);
        }
    }
}
