package ru.pelraro.mrgservice;

/**
 * A local notification: its text, its id (a later one with the same id replaces it) and its time
 * in Unix seconds. The nested specs describe the channels and channel groups of API 26 and later.
 */
class MRGSPushNotification {
    final String message;
    final int notificationId;
    final long unixTime;
    String icon;

    private MRGSPushNotification(String message, int notificationId, long unixTime) {
        this.message = message;
        this.notificationId = notificationId;
        this.unixTime = unixTime;
    }

    static MRGSPushNotification create(String message, int notificationId, int unixTime) {
        return new MRGSPushNotification(message, notificationId, unixTime);
    }

    void setIcon(String icon) {
        this.icon = icon;
    }

    static class MRGSPushNotificationChannelsGroup {
        String Id;
        String Name;
    }

    static class MRGSPushNotificationChannel {
        String Id;
        String Name;
        String Group;
        String Sound;
        boolean ShowLights;
        boolean ShouldVibrate;
    }
}
