package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications, the push token, remote messages and their clicks, as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class MRGSNotificationsTest {
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> sent = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private NotificationManager notifications;

    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegate recorder = new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
        @Override
        public void receivedNotification(int notificationId, String title, String message, boolean isLocal) {
            heard.add("received " + notificationId + " " + message + (isLocal ? " local" : " remote"));
        }

        @Override
        public void clickOnNotification(int notificationId, String title, String message, boolean isLocal) {
            heard.add("click " + notificationId + " " + message + (isLocal ? " local" : " remote"));
        }
    };

    @Before
    public void startService() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        activity.getSharedPreferences("HOST_SETTINGS", 0).edit().putString("HOST", "127.0.0.1:" + closedPort + "/").commit();
        MRGService.service(activity, null, "APP_ID", "APP_SECRET");
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void logBufferOff() {
        MRGSLog.getLogBuffer().setEnabled(false);
    }

    /** The POST values of key in the action's requests; nothing listens on the host, so a failed one comes again. */
    private void recordRequests(String action, final String key) {
        MRGService.instance().registerTransferManagerDelegate(action, new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String answer, MRGSMap request) {
                sent.add(request.getFromPath("POST", key));
            }

            @Override
            public void uploadFailed(MRGSMap info, String error, MRGSMap request) {
                sent.add(request.getFromPath("POST", key));
            }
        });
    }

    /** Up to 15 s: the sending thread may first wait out a remote-config lookup. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The one service the system hands FCM messages and new tokens to. */
    private FirebaseMessagingService messagingService() throws Exception {
        List<ResolveInfo> found = activity.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()), 0);
        assertEquals(1, found.size());
        Class<?> service = Class.forName(found.get(0).serviceInfo.name);
        return (FirebaseMessagingService) Robolectric.buildService(service.asSubclass(FirebaseMessagingService.class)).create().get();
    }

    @Test
    public void localNotificationIsShownAtItsTimeAndARemovedOneNever() throws Exception {
        MRGSLocalPushService.setDelegate(recorder);
        int now = (int) (System.currentTimeMillis() / 1000);
        MRGSPushNotification crops = MRGSPushNotification.create("Crops are ready", 7, now + 60);
        crops.setIcon("icon");
        MRGSLocalPushService.addLocalPush(activity, crops);
        MRGSLocalPushService.addLocalPush(activity, MRGSPushNotification.create("Cows are hungry", 8, now + 90));
        MRGSLocalPushService.removeLocalPush(activity, 8);

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals((now + 60) * 1000L, alarm.getTriggerAtMs());
        assertEquals(0, shadowOf(notifications).size());

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("received 7 Crops are ready local"), heard);
    }

    @Test
    public void pushTokenReachesTheServer() throws Exception {
        recordRequests("deviceToken", "deviceToken");

        // FCM hands its new token to the service that takes its messages.
        MRGService.instance().onStart(activity);
        messagingService().onNewToken("fcm-token-2");
        MRGService.instance().onStop(activity);
        waitFor(() -> sent.contains("fcm-token-2"));
        assertEquals("fcm-token-2", activity.getSharedPreferences("pushNotifications", 0).getString("pushToken", null));
    }

    @Test
    public void remoteMessageIsShownAndItsClickReported() throws Exception {
        MRGService.instance().initPush(recorder);
        recordRequests("clickPushNotification", "pushArtikulId");
        Bundle message = new Bundle();
        message.putString("from", "98765432101");
        message.putString("aps", "{\"title\":\"Harvest\",\"alert\":\"Your crops are ready\"}");
        message.putString("ref", "42");
        FirebaseMessagingService fcm = messagingService();

        MRGSPushNotifications.disableNotifications();
        fcm.onMessageReceived(new RemoteMessage(message));
        assertEquals(0, shadowOf(notifications).size());
        MRGSPushNotifications.enableNotifications();
        fcm.onMessageReceived(new RemoteMessage(message));

        Notification shown = shadowOf(notifications).getNotification(42);
        assertEquals("Harvest", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.asList("received 42 Your crops are ready remote"), heard);
        waitFor(() -> sent.contains(42L));

        // The tap opens MRGSGCMActivity, which reports the click and closes.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(MRGSGCMActivity.class, tap).create().get();
        assertEquals("click 42 Your crops are ready remote", heard.get(1));
        assertTrue(opened.isFinishing());
    }

    @Test
    public void appStartClearsShownNotifications() {
        notifications.notify(5, new Notification.Builder(activity, "MRGS_DEFAULT_CHANNEL").setSmallIcon(android.R.drawable.star_on).build());
        MRGService.instance().onStart(activity);
        MRGService.instance().onStop(activity);
        assertEquals(0, shadowOf(notifications).size());
    }
}
