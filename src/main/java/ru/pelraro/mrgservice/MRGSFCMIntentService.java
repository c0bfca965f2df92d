package ru.pelraro.mrgservice;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Listen for FCM messages. FCM hands messages and new tokens to the one service registered for
 * its event, so this one also takes the new tokens of MRGSFirebaseInstanceIdService.
 */
public class MRGSFCMIntentService extends MRGSFirebaseInstanceIdService {

    private MRGSGCMImpl mGCMImpl;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MRGSLog.v("FirebaseIntentService.onMessageReceived");

        String from = message.getFrom();
        Map data = message.getData();

        // The handler is created on the first message and reused for later messages on this
        // service instance.
        if (mGCMImpl == null) {
            this.mGCMImpl = new MRGSGCMImpl(MRGSFCMIntentService.this);
        }
        this.mGCMImpl.onMessageReceived(from, data);

    }

}
