/*
 * Registers the device for push messages, reports the token to the server, and holds the app's
 * notification callbacks. runService checks the API level, the sender id and Play Services
 * availability. It then fetches a token on a background thread and queues a deviceToken request.
 * sendTokenToServerAsync queues the same request for a token obtained elsewhere. Two delegate
 * kinds live in static fields, and getDelegate presents either one through the extended interface.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.util.List;

public class MRGSPushNotificationHandler {
    static MRGSPushNotificationDelegate _delegate = null;
    private static final String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    static MRGSPushNotificationExDelegate _exDelegate = null;

    public static void setDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        // Leaves _exDelegate as it is, so getDelegate returns this plain delegate only while no
        // extended delegate is set.
        _delegate = delegate;
    }

    public static void setDelegate(MRGSPushNotificationExDelegate delegate) {
        _exDelegate = delegate;
        // Clears the plain delegate, so only the extended one is reported from now on.
        _delegate = null;
    }

    /**
     * The delegate set last; a plain one hears the calls without the developer payload.
     */
    static MRGSPushNotificationExDelegate getDelegate() {
        // Returns null when neither delegate is set. A plain delegate is wrapped in a new adapter
        // on every call; the payload is dropped, and isLocal is passed in the plain interface's
        // isTestDevice position.
        if (_exDelegate != null || _delegate == null) {
            return _exDelegate;
        }
        final MRGSPushNotificationDelegate delegate = _delegate;
        return new MRGSPushNotificationExDelegate() {
            @Override
            public void receivedNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal) {
                delegate.receivedNotification(notificationId, title, message, isLocal);
            }

            @Override
            public void clickOnNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal) {
                delegate.clickOnNotification(notificationId, title, message, isLocal);
            }
        };
    }

    static void sendTokenToServerAsync(final String token) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                sendRegistrationToServer(token);
            }
        });
    }

    static void saveToken(String token) {
        MRGSGCMImpl.savePushToken(token);
    }

    public static void runService(String gcmSenderId) {
        // Below API 9 only an error is logged and nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            MRGSLog.error(TAG + "GCM is not supported on API level < 9");
            return;
        }
        if ((gcmSenderId == null) || (gcmSenderId.length() == 0)) {
            MRGSLog.error(TAG + "Fail to run PUSH service. Wrong gcmSenderId.");
            return;
        }
        Context context = MRGService.getAppContext();
        // When Play Services are unavailable, nothing further happens and nothing is logged here.
        if (checkPlayServices(context)) {
            obtainTokenAndSend(gcmSenderId, context);
        }
    }

    // Google Play Services are usable only when the availability check reports success (0)
    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    private static void obtainTokenAndSend(final String gcmSenderId, final Context context) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The class lock serializes overlapping runService calls, so one token fetch
                    // and its send finish before the next starts; getToken blocks, hence the
                    // background thread.
                    synchronized(MRGSPushNotificationHandler.class) {
                        InstanceID instanceID = InstanceID.getInstance(context);
                        String token = instanceID.getToken(gcmSenderId, "GCM", null);
                        MRGSLog.v(TAG + "GCM Registration Token: " + token);
                        sendRegistrationToServer(token);
                    }
                } catch(Exception ex) {
                    // Any failure, including an error inside getToken, is only logged and no retry
                    // is scheduled.
                    MRGSLog.error(TAG + "Fail to register GCM", ex);
                }
            }
        });
    }

    private static void sendRegistrationToServer(String token) {
        MRGSMap params2Send = new MRGSMap();
        // Uses the same request shape as the other senders: a GET map naming the action and a POST
        // map with the payload, queued on the transfer manager.
        params2Send.put("GET", new MRGSMap("action", "deviceToken"));
        MRGSMap params = new MRGSMap();
        params.addObject("deviceToken", token);
        params.addObject("timeZone", MRGSDevice.instance().getTimeZone());
        params.addObject("testDevice", MRGSDevice.instance().getTestDevice());
        params.addObject("language", MRGSDevice.instance().getLanguage());

        params2Send.put("POST", params);
        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.v(TAG + "Token has been sent to MRGS server");
    }

    // Public interfaces
    public interface MRGSPushNotificationGroupDelegate  {
        void clickOnNotificationGroup(int notificationId, List<Integer> childrenNotificationIds, boolean isTestDevice);
    }

    public interface MRGSPushNotificationExDelegate {
        /**
         * Same callbacks as the plain delegate, plus the developer payload map, with isLocal in
         * the last position.
         */
        void receivedNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal);
        void clickOnNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal);
    }

    public interface MRGSPushNotificationDelegate {
        void receivedNotification(int notificationId, String title, String message, boolean isTestDevice);
        void clickOnNotification(int notificationId, String title, String message, boolean isTestDevice);
    }

}
