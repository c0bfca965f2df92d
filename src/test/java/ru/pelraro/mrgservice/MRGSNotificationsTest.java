/*
 * Checks local and FCM notifications, their taps, the push token and the install referrer in a
 * game launched before each test. It looks at what the system shadows hold, what the game's log
 * shows and which requests reached LaunchedGame.server. Local pushes go through AlarmManager
 * alarms whose firing posts a notification; remote ones go through the app's
 * FirebaseMessagingService. Both kinds of notification carry a content intent that opens
 * MRGSGCMActivity. Some tests move the game to the background so notifications are shown, and back
 * to the foreground afterwards.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import mrgs.server.MRGSServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.games.android.luckyfields.LaunchedGame;
import ru.pelraro.games.android.luckyfields.LuckyFields;

/** Local and remote notifications, their clicks and the install referrer, in the launched game. */
@RunWith(RobolectricTestRunner.class)
public class MRGSNotificationsTest {
    private LuckyFields game;
    private NotificationManager notifications;

    @Before
    public void launch() {
        game = LaunchedGame.launch();
        notifications = game.getSystemService(NotificationManager.class);
    }

    /** Whether a log line so far starts with the text, e.g. the game's PushDelegate hearing a call. */
    private static boolean logged(String start) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(start));
    }

    /** The one service the system hands FCM messages and new tokens to. */
    private FirebaseMessagingService messagingService() throws Exception {
        // Looks the service up in the manifest by the FCM event action, limited to the game's
        // package, and requires exactly one match before Robolectric builds and creates it.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(game.getPackageName());
        List<ResolveInfo> found = game.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, found.size());
        Class<?> service = Class.forName(found.get(0).serviceInfo.name);
        return Robolectric.buildService(service.asSubclass(FirebaseMessagingService.class)).create().get();
    }

    @Test
    public void localNotificationIsShownAtItsTimeAndARemovedOneNever() throws Exception {
        // Scheduled on the game's first activity, which MRGSHelper keeps.
        ShadowAlarmManager alarms = shadowOf(MRGSHelper.getMainActivity().getSystemService(AlarmManager.class));
        // addLocalPush takes its time in whole seconds, so now is seconds since the epoch; at now
        // = 1000 the alarm must trigger at 1,060,000 ms.
        int now = (int) (System.currentTimeMillis() / 1000);
        MRGSHelper.addLocalPush("Crops are ready", 7, now + 60);
        // Removing by the same id 7 cancels the alarm just set, leaving none scheduled.
        MRGSHelper.removeLocalPush(7);
        assertEquals(0, alarms.getScheduledAlarms().size());

        MRGSHelper.addLocalPush("Crops are ready", 7, now + 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals((now + 60) * 1000L, alarm.getTriggerAtMs());
        assertEquals(0, shadowOf(notifications).size());
        // Firing the alarm's PendingIntent by hand shows the notification under the id it was
        // added with.
        alarm.operation.send();
        LaunchedGame.await(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(logged("PushDelegate.receivedNotification(7, "));

        // The tap opens MRGSGCMActivity, which tells the delegate and opens the game.
        MRGSGCMActivity opened = Robolectric.buildActivity(MRGSGCMActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).create().get();
        assertTrue(logged("PushDelegate.clickOnNotification(7, "));
        assertEquals(LuckyFields.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshedPushTokenIsSavedAndSent() throws Exception {
        // FCM hands its new token to the service that takes its messages.
        messagingService().onNewToken("fcm-token-2");
        // Waits until some deviceToken request carries the new token, rather than checking a fixed
        // index.
        LaunchedGame.await(() -> server().requests("deviceToken").stream().anyMatch(r -> "fcm-token-2".equals(r.form.get("deviceToken"))));
        assertEquals("fcm-token-2", game.getSharedPreferences("pushNotifications", 0).getString("pushToken", null));
    }

    @Test
    public void remoteMessageIsShownInTheBackgroundAndItsReceiptAndClickReported() throws Exception {
        LaunchedGame.toBackground();
        Bundle message = new Bundle();
        // aps holds JSON with the title and body. ref becomes both the notification id and the
        // pushArtikulId sent to the server, as the checks below show.
        message.putString("from", "98765432101");
        message.putString("aps", "{\"title\":\"Harvest\",\"alert\":\"Your crops are ready\"}");
        message.putString("ref", "42");
        FirebaseMessagingService fcm = messagingService();

        // While notifications are disabled, the same message shows nothing.
        MRGSPushNotifications.disableNotifications();
        fcm.onMessageReceived(new RemoteMessage(message));
        assertEquals(0, shadowOf(notifications).size());
        MRGSPushNotifications.enableNotifications();
        fcm.onMessageReceived(new RemoteMessage(message));

        Notification shown = shadowOf(notifications).getNotification(42);
        assertEquals("Harvest", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(logged("PushDelegate.receivedNotification(42, 'Harvest', 'Your crops are ready', server)"));
        // Receiving the shown message reports a clickPushNotification with the ref; the tap below
        // reports a second one.
        assertEquals("42", LaunchedGame.awaitRequest("clickPushNotification", 1).form.get("pushArtikulId"));

        MRGSGCMActivity opened = Robolectric.buildActivity(MRGSGCMActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).create().get();
        assertTrue(logged("PushDelegate.clickOnNotification(42, 'Harvest', 'Your crops are ready', server)"));
        assertEquals("42", LaunchedGame.awaitRequest("clickPushNotification", 2).form.get("pushArtikulId"));
        // The tap activity finishes instead of staying open.
        assertTrue(opened.isFinishing());
        LaunchedGame.toForeground();
    }

    @Test
    public void appStartClearsShownNotifications() {
        LaunchedGame.toBackground();
        // Posts a notification on MRGS_DEFAULT_CHANNEL while in the background; returning to the
        // foreground must remove it.
        notifications.notify(5, new Notification.Builder(game, "MRGS_DEFAULT_CHANNEL").setSmallIcon(android.R.drawable.star_on).build());
        LaunchedGame.toForeground();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void installReferrerIsStoredAndSentOnce() {
        // The referrer extra is a query string; each pair is sent as referrer[key] and also kept
        // for retrieveReferralParams.
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.getPackageName())
                .putExtra("referrer", "utm_source=fields&utm_campaign=spring"));
        MRGSServer.Request sent = LaunchedGame.awaitRequest("installReferrer", 1);
        assertEquals("fields", sent.form.get("referrer[utm_source]"));
        assertEquals("spring", sent.form.get("referrer[utm_campaign]"));
        assertEquals("spring", MRGSBroadcastReceiver.retrieveReferralParams().get("utm_campaign"));

        // checkRefferer must not send the stored referrer again. Waiting for the later addMetric
        // request gives anything checkRefferer queued time to arrive before the installReferrer
        // count is checked.
        MRGService.instance().checkRefferer();
        MRGSHelper.addMetric(3, 1, 0, 0);
        LaunchedGame.await(() -> !server().requests("addMetric").isEmpty());
        assertEquals(1, server().requests("installReferrer").size());
    }

    /**
     * Reads LaunchedGame.server at call time, for the polling lambdas above.
     */
    private static MRGSServer server() {
        return LaunchedGame.server;
    }
}
