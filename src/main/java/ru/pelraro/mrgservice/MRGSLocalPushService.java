/*
 * Schedules, cancels and shows local notifications, and creates the notification channels they
 * need on API 26 and later. addLocalPush packs the message, id and icon name into a broadcast
 * aimed back at this receiver and sets an RTC wakeup alarm for it. The id serves as both the
 * PendingIntent request code and the notification id. That is how removeLocalPush finds the same
 * alarm, and how a later push with the same id replaces the earlier one. When the alarm fires,
 * onReceive builds the notification with MRGSGCMActivity as its tap target, posts it and tells the
 * static delegate.
 */
package ru.pelraro.mrgservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Local notifications. Each one is an alarm at its time, keyed by its id, that brings it back to
 * this receiver, which shows it and tells the delegate. Also the channel helpers of API 26 and
 * later that remote notifications share.
 */
public class MRGSLocalPushService extends BroadcastReceiver {
    static final String EXTRA_MESSAGE = "MRGSLocalPushMessage";
    static final String EXTRA_ID = "MRGSLocalPushId";
    static final String EXTRA_ICON = "MRGSLocalPushIcon";
    static final String EXTRA_LOCAL = "MRGSNotificationLocal";
    private static final String CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
    private static final String CHANNEL_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";

    /**
     * Static because the system makes a new receiver object for each broadcast; null means nobody
     * is told.
     */
    private static MRGSPushNotificationHandler.MRGSPushNotificationDelegate _delegate;

    static void setDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        _delegate = delegate;
    }

    static MRGSPushNotificationHandler.MRGSPushNotificationDelegate getDelegate() {
        return _delegate;
    }

    static void addLocalPush(Context context, MRGSPushNotification notification) {
        Intent intent = new Intent(context, MRGSLocalPushService.class);
        intent.putExtra(EXTRA_MESSAGE, notification.message);
        intent.putExtra(EXTRA_ID, notification.notificationId);
        intent.putExtra(EXTRA_ICON, notification.icon);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // unixTime is in seconds and is scaled to the milliseconds the alarm needs, so 1700000000
        // becomes 1700000000000; the 1000L keeps the product a long.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.unixTime * 1000L, alarmIntent(context, notification.notificationId, intent));
    }

    static void removeLocalPush(Context context, int notificationId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A fresh intent without extras is enough, because PendingIntent matching ignores extras,
        // so the same component and request code find the scheduled alarm.
        alarmManager.cancel(alarmIntent(context, notificationId, new Intent(context, MRGSLocalPushService.class)));
    }

    private static PendingIntent alarmIntent(Context context, int notificationId, Intent intent) {
        // With FLAG_UPDATE_CURRENT, adding a push whose id is already scheduled swaps in the new
        // extras under the same PendingIntent, and the new set call replaces the old alarm.
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver may run with no activity started, so the SDK context is set from the
        // broadcast first.
        MRGService.setAppContext(context);
        int notificationId = intent.getIntExtra(EXTRA_ID, 0);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        // The title is always the app's display name; only the message comes from the push.
        String title = MRGSApplication.instance().getApplicationBundleDisplayName(context);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Group and channel are created only when missing, so existing ones are reused
            // untouched on later notifications.
            if (!isNotificationGroupExists(context, CHANNEL_GROUP_ID)) {
                MRGSPushNotification.MRGSPushNotificationChannelsGroup group = new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
                group.Id = CHANNEL_GROUP_ID;
                group.Name = "Default";
                createNotificationChannelsGroup(context, group);
            }
            if (!isNotificationChannelExists(context, CHANNEL_ID)) {
                MRGSPushNotification.MRGSPushNotificationChannel channel = new MRGSPushNotification.MRGSPushNotificationChannel();
                channel.Id = CHANNEL_ID;
                channel.Name = "Default";
                channel.Group = CHANNEL_GROUP_ID;
                channel.ShowLights = true;
                channel.ShouldVibrate = true;
                createNotificationChannel(context, channel);
            }
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            // Before API 26 there is no channel, and the builder takes only the context.
            builder = new NotificationCompat.Builder(context);
        }

        // The tap opens MRGSGCMActivity with EXTRA_LOCAL set to true, which routes it to the local
        // delegate.
        Intent click = new Intent(context, MRGSGCMActivity.class);
        click.putExtra("MRGSNotificationTitle", title);
        click.putExtra("MRGSNotificationMessage", message);
        click.putExtra("MRGSNotificationId", notificationId);
        click.putExtra(EXTRA_LOCAL, true);
        click.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The push id is also the request code of the tap intent, so each notification keeps its
        // own title and message extras.
        builder.setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, notificationId, click, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        String icon = intent.getStringExtra(EXTRA_ICON);
        // The icon name is looked up first among drawables, then among mipmaps; if neither has it,
        // or no name was given, the app's own icon is used. For example, "ic_push" found only
        // under mipmap gives that mipmap's id.
        int iconId = icon == null ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        if (iconId == 0 && icon != null) {
            iconId = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        }
        builder.setSmallIcon(iconId != 0 ? iconId : context.getApplicationInfo().icon);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the push id means a second push with the same id replaces the one on
        // screen.
        notificationManager.notify(notificationId, builder.build());

        if (_delegate != null) {
            // The delegate hears of the notification only after it is posted, with the local flag
            // set to true.
            _delegate.receivedNotification(notificationId, title, message, true);
        }
    }

    static boolean isNotificationGroupExists(Context context, String groupId) {
        // These channel helpers use API 26 calls; onReceive calls them only behind its version
        // check.
        for (NotificationChannelGroup group : notificationManager(context).getNotificationChannelGroups()) {
            if (group.getId().equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    static boolean isNotificationChannelExists(Context context, String channelId) {
        return notificationManager(context).getNotificationChannel(channelId) != null;
    }

    static void createNotificationChannelsGroup(Context context, MRGSPushNotification.MRGSPushNotificationChannelsGroup group) {
        notificationManager(context).createNotificationChannelGroup(new NotificationChannelGroup(group.Id, group.Name));
    }

    static void createNotificationChannel(Context context, MRGSPushNotification.MRGSPushNotificationChannel spec) {
        // Importance is always the default; ShowLights and ShouldVibrate switch lights and
        // vibration on or off.
        NotificationChannel channel = new NotificationChannel(spec.Id, spec.Name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setGroup(spec.Group);
        channel.enableLights(spec.ShowLights);
        channel.enableVibration(spec.ShouldVibrate);
        if (spec.Sound != null && !spec.Sound.equals("default")) {
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + spec.Sound), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        notificationManager(context).createNotificationChannel(channel);
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
