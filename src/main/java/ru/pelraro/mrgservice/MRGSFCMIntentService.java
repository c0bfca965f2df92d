package ru.pelraro.mrgservice;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Listen for FCM messages.
 */
public class MRGSFCMIntentService extends FirebaseMessagingService {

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
