/*
 * Reacts to an Instance ID token refresh by restarting push registration for the sender id held by
 * the running service; with no sender id nothing happens, and failures are logged.
 */
package ru.pelraro.mrgservice;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MRGSInstanceIDListenerService extends InstanceIDListenerService{

    private static final String TAG = "[" + MRGSInstanceIDListenerService.class.getSimpleName() + "] ";

    /**
     * Simple starts service for PN registration
     */
    @Override
    public void onTokenRefresh() {
        MRGSLog.v(TAG + "onTokenRefresh()");
        try {
            // If the service instance is null, reading the sender id throws here, and the catch
            // below logs the failure.
            String senderId = MRGService.instance()._pushNotifications;
            if (senderId != null && senderId.length() > 0) {
                MRGSPushNotificationHandler.runService(senderId);
                MRGSLog.v(TAG + String.format("Token for sender '%s' has been refreshed", senderId));
            }
        } catch (Exception ex) {
            MRGSLog.error(TAG + "Fail to refresh GCM token", ex);
        }
    }

}
