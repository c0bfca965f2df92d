/*
 * Process-wide singleton that holds push settings and starts push delivery through Firebase. The
 * settings are the sender id, the small and large icon names, and a persisted enabled flag. init
 * takes options from the caller, while the no-argument updateOptions reloads them from the
 * settings file. Both paths need the app context set first, because the icon fallback reads the
 * application's icon through it.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSPushNotifications {

    public static final String FAKE_FIREBASE_TOKEN = "mrgs_notifications_disabled";
    private static final String STATE_KEY = "MRGSPushNotifications.STATE";

    private static MRGSPushNotifications _self;

    boolean init(MRGService mrgService, Bundle options, Bundle sdkParams) {
        // Must come before updateOptions(options), which dereferences _appContext when no push
        // icon is configured.
        setAppContext(MRGService.getAppContext());

        // The non-short-circuit & runs updateSdkParams even when updateOptions fails. Since
        // updateSdkParams always returns true, the result depends only on the push icon being
        // resolved.
        boolean updateOptions = updateOptions(options) & updateSdkParams(sdkParams);

        if (updateOptions) {

            // An empty sender id leaves server push off, but init still returns true, so the
            // module counts as initialized.
            if (MRGSStringUtils.isEmpty(getSenderId())){
                MRGSLog.v("Server push notifications are disabled");
            } else {
                // The saved enabled flag is loaded here, and by updateOptions() in a process a
                // push started.
                restoreState();

                FirebaseApp.initializeApp(MRGService.getAppContext());
                initPush(getSenderId());

                MRGSIntegrationCheck.getInstance().setFirebaseNotificationsInitialized();
            }

            return true;
        }

        return false;
    }

    private String _senderId  = "";
    private String _pushIcon;
    private String _pushLargeIcon;
    private Context _appContext;

    /**
     * In-memory flag that stays true until restoreState loads the saved value. enableNotifications
     * and disableNotifications persist each change at once.
     */
    private boolean enabled = true;

    public static MRGSPushNotifications getInstance() {
        if (_self == null) {
            _self = new MRGSPushNotifications();
        }
        return _self;
    }

    private void saveState() {
        MRGS.setUserDefaults(STATE_KEY, enabled);
    }

    private void restoreState() {
        // A missing saved value reads as enabled.
        enabled = MRGS.getUserDefaults(STATE_KEY, true);
    }

    public static void enableNotifications() {
        getInstance().enabled = true;
        getInstance().saveState();
    }

    public static void disableNotifications() {
        getInstance().enabled = false;
        getInstance().saveState();
    }

    public static boolean isNotificationsEnabled() {
        return getInstance().enabled;
    }

    /**
     * Initialize server push notifications.
     * @param delegate - send push notification delegate
     */
    @SuppressWarnings("unused")
    public void initPushNotifications(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        // The delegate is registered only when it is non-null and a sender id is set; otherwise
        // the call is ignored. It therefore has to come after init has loaded the sender id.
        if (delegate != null){
            if (!getSenderId().equals("")) {
                MRGSLog.v("MRGSNotifications.initPush - " + getSenderId());
                MRGSPushNotificationHandler.setDelegate(delegate);
            }
        }
    }

    /**
     * Initialize server push notifications.
     * @param delegate - send push notification delegate
     */
    @SuppressWarnings("unused")
    public void initPushNotifications(MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        // Same conditions as the other overload, for the extended delegate type.
        if (delegate != null){
            if (!getSenderId().equals("")) {
                MRGSLog.v("MRGSNotifications.initPushEx - " + getSenderId());
                MRGSPushNotificationHandler.setDelegate(delegate);
            }
        }
    }

    private void initPush(String senderId) {
        // A pending notification action's timestamp is removed before it is tracked, so a later
        // initPush does not track it again.
        if (MRGSGCMImpl.hasPendingNotificationAction()){
            long timeUnix = MRGSGCMImpl.getPendingNotificationAction();
            MRGSGCMImpl.removePendingNotificationAction();
            MRGSGCMImpl.trackNotificationReceive(timeUnix);
        }
        MRGSPushNotificationHandler.runService(senderId);
    }

    boolean updateSdkParams(Bundle sdkParams) {
        return true;
    }

    boolean updateOptions(Bundle options){
        if (options != null) {
            if (options.containsKey("pushNotifications")) {
                _senderId = (String) options.get("pushNotifications");
            }
            if (options.containsKey("pushIcon")) {
                _pushIcon = (String) options.get("pushIcon");
            }
            if (options.containsKey("pushLargeIcon")) {
                _pushLargeIcon = (String) options.get("pushLargeIcon");
            }
        }

        // Without a configured icon, the application's own icon resource name is used, and the
        // large icon then falls back to the small one.
        if (_pushIcon == null || _pushIcon.length() == 0){
            int defaultPushAppIcon = _appContext.getApplicationInfo().icon;
            _pushIcon = _appContext.getResources().getResourceEntryName(defaultPushAppIcon);
        }

        if (_pushLargeIcon == null || _pushLargeIcon.length() == 0){
            _pushLargeIcon = _pushIcon;
        }

        return _pushIcon != null;
    }

    boolean isInitialized(){
        return _pushIcon != null && _pushLargeIcon != null;
    }

    boolean updateOptions(){
        // Without a context set by init or setAppContext there is no settings file to read, so
        // this returns false.
        if (_appContext == null){
            return false;
        }

        MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(_appContext);
        restoreState();

        return updateOptions(settings.getOptions());
    }

    void setAppContext(Context context){
        _appContext = context;
    }

    public String getSenderId(){
        return _senderId;
    }

    public String getPushIcon() {
        return _pushIcon;
    }

    public String getPushLargeIcon() {
        return _pushLargeIcon;
    }
}
