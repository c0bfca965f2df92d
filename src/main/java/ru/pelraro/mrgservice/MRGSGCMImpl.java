/*
 * Turns an incoming remote push message into delegate callbacks and, when the app is not active, a
 * system notification. onMessageReceived sets the shared contexts and checks readiness and the
 * enabled switch. generateNotification then parses the "aps" JSON for title, text, sound, badge
 * and channel fields, reads icon and vibrate overrides from "params", and builds a tap intent to
 * MRGSGCMActivity. On Android O and later it first makes sure the channel and group exist. Static
 * helpers keep a pending notification id and the push token in the "pushNotifications"
 * SharedPreferences. trackNotificationReceive either queues a "clickPushNotification" request or,
 * while no app id is set, stores the id as pending.
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSResources;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGCMImpl {
    /**
     * Placeholders in "custom_notification" texts; getCustomView replaces them with the
     * notification's title and message.
     */
    private static final String MESSAGE_TEMPLATE = "$MESSAGE$";
    private static final String TITLE_TEMPLATE = "$TITLE$";

    /**
     * Context given at construction. Its application context is pushed into MRGService and
     * MRGSPushNotifications on every message.
     */
    private final Context mContext;

    MRGSGCMImpl(Context applicationContext) {
        mContext = applicationContext;
    }

    public void onMessageReceived(String from, Map<String, String> data) {
        // Sets the shared contexts first, because later steps read them, such as the preference
        // helpers reached through trackNotificationReceive, which use MRGService.getAppContext().
        MRGService.setAppContext(mContext.getApplicationContext());
        MRGSPushNotifications.getInstance().setAppContext(mContext.getApplicationContext());
        MRGSLog.v("Received new remote message");

        // A message that arrives while the module is not ready or notifications are disabled is
        // only logged; nothing is queued for later.
        if (isReady()) {
            if(MRGSPushNotifications.isNotificationsEnabled()) {
                generateNotification(data);
            } else {
                MRGSLog.v("MRGSGCMImpl push notifications are disabled");
            }
        } else {
            MRGSLog.error("MRGSGCMImpl received but MRGSNotifications module not ready");
        }
    }

    /**
     * Returns true at once if already initialized. Otherwise it calls updateOptions once and, only
     * if that succeeds, reports the initialized state again, so a failed update gives false.
     */
    boolean isReady() {
        if (MRGSPushNotifications.getInstance().isInitialized()) {
            return true;
        }

        if (MRGSPushNotifications.getInstance().updateOptions()) {
            return MRGSPushNotifications.getInstance().isInitialized();
        } else {
            return false;
        }
    }

    /**
     * Reads three keys from data: "aps" (JSON with the display fields), "params" (JSON with local
     * overrides and the developer payload) and "ref" (the notification id). The delegate is told
     * whether or not the app is active; the system notification is posted only when it is not.
     */
    void generateNotification(Map<String, String> data) {
        String messageString = data.get("aps");
        String developerPayload = data.get("params");

        MRGSLog.v("Keyset is: " + data.keySet());

        // Without "aps" nothing happens at all: no delegate call, no tracking, no notification.
        if (messageString == null) {
            MRGSLog.v(String.format("Receive push notification with wrong format: %s. Skip it.", data));
            return;
        }

        MRGSMap localParametersMap;

        MRGSMap message = MRGSJson.mapWithString(messageString);

        if (message == null) {
            MRGSLog.v("Map with string " + messageString + " returns null. Skip it.");
            return;
        }

        // "ref" must hold a decimal integer; a missing or non-numeric value makes parseInt throw a
        // NumberFormatException here. The id is used as the PendingIntent request code, the
        // tracking id and the notify id.
        int notificationId = Integer.parseInt(data.get("ref"));

        // Looks up the configured icon as a drawable first and falls back to mipmap; 0 means
        // neither was found.
        int iconId = mContext.getResources().getIdentifier(MRGSPushNotifications.getInstance().getPushIcon(), "drawable", mContext.getPackageName());
        if (iconId == 0) {
            iconId = mContext.getResources().getIdentifier(MRGSPushNotifications.getInstance().getPushIcon(), "mipmap", mContext.getPackageName());
        }

        int largeIconId = mContext.getResources().getIdentifier(MRGSPushNotifications.getInstance().getPushLargeIcon(), "drawable", mContext.getPackageName());

        if (largeIconId == 0) {
            largeIconId = mContext.getResources().getIdentifier(MRGSPushNotifications.getInstance().getPushLargeIcon(), "mipmap", mContext.getPackageName());
        }

        // If no large icon was found the bitmap ends up null, and the later null check skips
        // setLargeIcon.
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), largeIconId);
        String apkTitle = MRGSApplication.instance().getApplicationBundleDisplayName(mContext);
        long when = System.currentTimeMillis();
        // Any of these may be null when the key is absent from the "aps" map.
        Object title = message.valueForKey("title");
        Object alert = message.valueForKey("alert");
        Object sound = message.valueForKey("sound");
        Object badge = message.valueForKey("badge");
        Object channelId = message.valueForKey("channelid");
        Object channelName = message.valueForKey("channelname");
        Object groupId = message.valueForKey("channelgroupid");
        Object groupName = message.valueForKey("channelgroupname");

        MRGSMap customNotification = null;

        // toString lets non-string JSON values, such as a numeric sound or channel id, still be
        // used as strings.
        String soundName = sound != null ? sound.toString() : null;
        String bodyString = alert != null ? alert.toString() : null;

        String channelIdString = channelId != null ? channelId.toString() : null;
        String channelNameString = channelName != null ? channelName.toString() : null;
        
        String groupIdString = groupId != null ? groupId.toString() : null;
        String groupNameString = groupName != null ? groupName.toString() : null;

        // Same value as developerPayload, parsed here for the local overrides; a missing value
        // gives a null map.
        String params = data.get("params");
        if (params != null) {
            localParametersMap = MRGSJson.mapWithString(params);
        } else {
            localParametersMap = null;
        }

        // The badge is used only when the parser produced an Integer; a badge sent as a string is
        // ignored.
        boolean integerBadge = badge instanceof Integer;

        String contentTitle;
        String contentText;

        // A missing, empty or non-string title falls back to the app's display name; for example,
        // "title":"" shows the app name.
        if (title instanceof String && !title.equals("")) {
            contentTitle = (String) title;
        } else {
            contentTitle = apkTitle;
        }

        contentText = bodyString;

        PendingIntent contentIntent;

        Intent notificationIntent = new Intent(mContext, MRGSGCMActivity.class);
        notificationIntent.putExtra("MRGSNotificationTitle", contentTitle);
        notificationIntent.putExtra("MRGSNotificationMessage", contentText);
        // The id goes into the extras so that MRGSGCMActivity can tell which notification was
        // tapped.
        notificationIntent.putExtra("MRGSNotificationId", notificationId);

        // The raw payload string goes into the intent unchanged. Its "custom_notification" map, if
        // any, later selects a custom layout.
        if (developerPayload != null) {
            notificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayload);

            MRGSMap developerPayloadMap = MRGSJson.mapWithString(developerPayload);
            
            if(developerPayloadMap != null) {
                customNotification = (MRGSMap)developerPayloadMap.get("custom_notification");
            }
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing MRGSGCMActivity at the top of the task
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using notificationId as the request code gives each id its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when the same id arrives again.
        contentIntent = PendingIntent.getActivity(mContext, notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Vibration stays on unless "params" holds a Boolean "vibrate"; a value such as the string
        // "false" does not turn it off.
        boolean vibrate = true;

        if (localParametersMap != null) {
            Object iconResource = localParametersMap.valueForKey("icon");
            Object largeIconResource = localParametersMap.valueForKey("largeIcon");
            Object vibrateString = localParametersMap.valueForKey("vibrate");

            if (vibrateString instanceof Boolean) {
                vibrate = (Boolean) vibrateString;
            } else {
                vibrate = true;
            }

            // The override is looked up only as a drawable, with no mipmap fallback. A name that
            // is not found sets iconId to 0, so no small icon is set.
            if (iconResource instanceof String && !iconResource.equals("")) {
                iconId = mContext.getResources().getIdentifier((String) iconResource, "drawable", mContext.getPackageName());
            }

            // Replaces the large icon. A name that is not found gives a null bitmap, which drops
            // the large icon, including the default one.
            if (largeIconResource instanceof String && !largeIconResource.equals("")) {
                int largeIconResId = mContext.getResources().getIdentifier((String) largeIconResource, "drawable", mContext.getPackageName());
                largeIcon = BitmapFactory.decodeResource(mContext.getResources(), largeIconResId);
            }
        }

        MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSPushNotificationHandler.getDelegate();

        // Receipt is tracked only when a delegate exists. Without "params", or with "params" that
        // are not JSON, the delegate gets an empty map.
        if (delegate != null) {
            MRGSLog.v("MRGSGCMImpl has delegate");

            MRGSGCMImpl.trackNotificationReceive(notificationId);

            MRGSMap developerPayloadMap = new MRGSMap();

            if (params != null) {
                try {
                    developerPayloadMap = MRGSJson.mapWithString(params);
                    MRGSLog.v(developerPayloadMap.asJsonString());
                } catch (Exception ex) {
                    developerPayloadMap = new MRGSMap();
                }
            }

            delegate.receivedNotification(
                    notificationId,
                    contentTitle,
                    contentText,
                    developerPayloadMap,
                    false);
        } else {
            MRGSLog.v("MRGSGCMImpl delegate is null");
        }

        // The delegate above is called even when the app is active; only the system notification
        // depends on this flag.
        if (!MRGService.instance()._isAppActive) {
            NotificationCompat.Builder notificationBuilder;

            // Android O and later need a channel, so missing channel and group values in "aps"
            // fall back to fixed defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String MRGS_DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
                String MRGS_DEFAULT_CHANNEL_NAME = "Default";
                String MRGS_DEFAULT_CHANNEL_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";
                String MRGS_DEFAULT_CHANNEL_GROUP_NAME = "Default";

                channelIdString = channelIdString == null ? MRGS_DEFAULT_CHANNEL_ID : channelIdString;
                channelNameString = channelNameString == null ? MRGS_DEFAULT_CHANNEL_NAME : channelNameString;

                groupIdString = groupIdString == null ? MRGS_DEFAULT_CHANNEL_GROUP_ID : groupIdString;
                groupNameString = groupNameString == null ? MRGS_DEFAULT_CHANNEL_GROUP_NAME : groupNameString;

                // The group is created before the channel, because the channel refers to it by
                // groupIdString.
                if(!MRGSLocalPushService.isNotificationGroupExists(mContext, groupIdString)) {
                    final MRGSPushNotification.MRGSPushNotificationChannelsGroup notificationChannelsGroup = new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
                    notificationChannelsGroup.Id = groupIdString;
                    notificationChannelsGroup.Name = groupNameString;

                    MRGSLocalPushService.createNotificationChannelsGroup(mContext, notificationChannelsGroup);

                    MRGSLog.v("MRGSGCMImpl notification group created: " + groupIdString);
                } else {
                    MRGSLog.v("MRGSGCMImpl notification group exists: " + groupIdString);
                }

                // Vibrate and sound settings are applied only when the channel is created here; a
                // channel that already exists keeps the settings it was made with.
                if(!MRGSLocalPushService.isNotificationChannelExists(mContext, channelIdString)) {
                    final MRGSPushNotification.MRGSPushNotificationChannel notificationChannel = new MRGSPushNotification.MRGSPushNotificationChannel();
                    notificationChannel.Id = channelIdString;
                    notificationChannel.Name = channelNameString;
                    notificationChannel.Group = groupIdString;
                    notificationChannel.ShowLights = true;
                    notificationChannel.ShouldVibrate = vibrate;

                    if(!MRGSStringUtils.isEmpty(soundName)) {
                        notificationChannel.Sound = soundName;
                    }

                    MRGSLocalPushService.createNotificationChannel(mContext, notificationChannel);

                    MRGSLog.v("MRGSGCMImpl notification channel created: " + channelIdString);
                } else {
                    MRGSLog.v("MRGSGCMImpl notification channel exists: " + channelIdString);
                }

                // The builder is bound to the channel id chosen above, which may be the default
                // one.
                notificationBuilder = new NotificationCompat.Builder(mContext, channelIdString);
            } else {
                // Before Android O the builder has no channel.
                notificationBuilder = new NotificationCompat.Builder(mContext);
            }

            // BigTextStyle lets long message text show in full when the notification is expanded.
            notificationBuilder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(contentTitle)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

            if (iconId != 0) {
                notificationBuilder.setSmallIcon(iconId);
            }

            if (largeIcon != null) {
                notificationBuilder.setLargeIcon(largeIcon);
            }

            // Only a positive Integer badge is shown; a badge of 0 or less is ignored.
            if (integerBadge) {
                Integer badgeNumber = (Integer) badge;

                if (badgeNumber > 0) {
                    notificationBuilder.setNumber(badgeNumber);
                }
            }

            // Bitmask of system defaults, built up from vibrate and sound below.
            int defaults = 0;

            if (vibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            if (sound != null) {
                if (!soundName.equals("default")) {
                    notificationBuilder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + soundName));
                } else {
                    defaults |= Notification.DEFAULT_SOUND;
                }
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }

            notificationBuilder.setDefaults(defaults);

            // A custom layout, when it resolves, replaces both the collapsed and the expanded
            // content.
            if (customNotification != null) {
                Optional<RemoteViews> view = getCustomView(customNotification, contentTitle, contentText, mContext);

                if (view.isPresent()) {
                    notificationBuilder.setCustomContentView(view.get());
                    notificationBuilder.setCustomBigContentView(view.get());
                }
            }

            Notification notification = notificationBuilder.build();

            NotificationManager notificationManager = (NotificationManager)
            mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifying with the same id again replaces the notification already shown for that
            // "ref".
            notificationManager.notify(notificationId, notification);
        } else {
            MRGSLog.v("App is active. Server push will not be shown.");
        }
    }

    /**
     * Builds RemoteViews from a "layout" resource name, an "images" map of view name to drawable
     * name, and a "texts" map of view name to text or template. Entries whose view or drawable
     * name does not resolve are skipped. An empty result means the layout was not found, so the
     * standard content stays.
     */
    private static Optional<RemoteViews> getCustomView(final MRGSMap customNotification, final String title, final String message, final Context context) {
        if(customNotification == null || context == null) {
            return Optional.empty();
        }

        final int viewId = MRGSResources.getLayoutByName(context, (String)customNotification.get("layout"));

        if(viewId == 0) {
            return Optional.empty();
        }

        final RemoteViews customView = new RemoteViews(context.getPackageName(), viewId);
        final MRGSMap images = (MRGSMap)customNotification.get("images");
        final MRGSMap texts = (MRGSMap)customNotification.get("texts");

        if(images != null) {
            for (final Map.Entry<Object, Object> imageData : images.entrySet()) {
                final String id = (String) imageData.getKey();
                final String icon = (String) imageData.getValue();

                final int viewResId = MRGSResources.getViewIdByName(context, id);
                final int resId = MRGSResources.getDrawableIdByName(context, icon);

                if (viewResId != 0 && resId != 0) {
                    customView.setImageViewResource(viewResId, resId);
                }
            }
        }

        if(texts != null) {
            for (final Map.Entry<Object, Object> textData : texts.entrySet()) {
                final String id = (String) textData.getKey();
                final String text = (String) textData.getValue();

                final int viewResId = MRGSResources.getViewIdByName(context, id);

                if (viewResId != 0) {
                    // Template matches are exact; for example, "$TITLE$" is replaced, but "Hi
                    // $TITLE$" is shown as written.
                    if(text.equals(TITLE_TEMPLATE)) {
                        customView.setTextViewText(viewResId, title);
                    } else if(text.equals(MESSAGE_TEMPLATE)) {
                        customView.setTextViewText(viewResId, message);
                    } else {
                        customView.setTextViewText(viewResId, text);
                    }
                }
            }
        }

        return Optional.of(customView);
    }

    /**
     * While the app id is empty, the id is stored as the one pending action, which overwrites any
     * earlier pending id. Otherwise a request with GET action "clickPushNotification" and POST
     * "pushArtikulId" is added to the transfer manager's sending buffer.
     */
    public static void trackNotificationReceive(long notificationId) {
        if (TextUtils.isEmpty(MRGSApplication.instance().getAppId())) {
            MRGSGCMImpl.savePendingNotificationAction(notificationId);
        } else {
            MRGSMap sendingParams = new MRGSMap();

            sendingParams.put("GET", new MRGSMap("action", "clickPushNotification"));
            sendingParams.put("POST", new MRGSMap("pushArtikulId", notificationId));

            MRGSTransferManager.addToSendingBuffer(sendingParams);
        }
    }

    /**
     * Each preference helper does nothing, or returns an empty default, when MRGService has no app
     * context.
     */
    public static boolean hasPendingNotificationAction() {
        if (MRGService.getAppContext() != null) {
            return MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE).contains("notificationId");
        }

        return false;
    }

    /**
     * Returns 0 both when no id is stored and when there is no context, so check
     * hasPendingNotificationAction first.
     */
    public static long getPendingNotificationAction() {
        if (MRGService.getAppContext() != null) {
            return MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE).getLong("notificationId", 0);
        }

        return 0;
    }

    public static void removePendingNotificationAction() {
        if (MRGService.getAppContext() != null) {
            SharedPreferences pushNotifications = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pushNotifications.edit();
            editor.remove("notificationId");
            editor.apply();
        }
    }

    private static void savePendingNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            SharedPreferences pushNotifications = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pushNotifications.edit();
            editor.putLong("notificationId", notificationId);
            editor.apply();
        }
    }

    public static void savePushToken(final String token) {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences pushNotifications = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = pushNotifications.edit();
            editor.putString("pushToken", token);
            editor.apply();
        }
    }

    public static void clearPushToken() {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences pushNotifications = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = pushNotifications.edit();
            editor.remove("pushToken");
            editor.apply();
        }
    }

    /**
     * With a context but no stored token, this returns a present Optional holding "", not an empty
     * Optional.
     */
    public static Optional<String> getPushToken() {
        if (MRGService.getAppContext() != null) {
            return Optional.of(MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE).getString("pushToken", ""));
        }

        return Optional.empty();
    }
}
