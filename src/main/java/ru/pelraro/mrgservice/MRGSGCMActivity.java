/*
 * Runs once per tapped notification and closes itself straight away. The extras written by the
 * notification builders choose the path. Local notifications go to the local-push delegate. Other
 * notifications are first reported to MRGSGCMImpl and then go to the remote delegate together with
 * their developer payload. Either way the app's launch activity is started afterwards.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tapped notification: reports the click to the delegate (and a remote one to the
 * server), then opens the game.
 */
public class MRGSGCMActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any SDK call below, so that they have a context to work with.
        MRGService.setAppContext(this);
        Intent intent = getIntent();
        // An intent without the id extra reports id 0.
        int notificationId = intent.getIntExtra("MRGSNotificationId", 0);
        String title = intent.getStringExtra("MRGSNotificationTitle");
        String message = intent.getStringExtra("MRGSNotificationMessage");

        if (intent.getBooleanExtra(MRGSLocalPushService.EXTRA_LOCAL, false)) {
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSLocalPushService.getDelegate();
            if (delegate != null) {
                delegate.clickOnNotification(notificationId, title, message, true);
            }
        } else {
            MRGSGCMImpl.trackNotificationReceive(notificationId);
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                String payload = intent.getStringExtra("MRGSNotificationDeveloperPayload");
                // A missing or unparsable payload reaches the delegate as an empty map, never as
                // null.
                MRGSMap payloadMap = payload != null ? MRGSJson.mapWithString(payload) : null;
                delegate.clickOnNotification(notificationId, title, message, payloadMap != null ? payloadMap : new MRGSMap(), false);
            }
        }

        // Null when the package has no launch activity; then the activity only finishes.
        Intent game = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (game != null) {
            startActivity(game);
        }
        finish();
    }
}
