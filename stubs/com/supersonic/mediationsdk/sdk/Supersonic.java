/* Stand-in for the Supersonic SDK's mediation agent (com.supersonic.mediationsdk.sdk.Supersonic); no offer server here. */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.logger.SupersonicError;

/**
 * Init succeeds once an app key and user id are given; showing answers "no offers" (or "not
 * initialised"). Answers reach the listener on the main thread.
 */
public class Supersonic {
    private OfferwallListener listener;
    private boolean initialized;

    public void setOfferwallListener(OfferwallListener listener) {
        this.listener = listener;
    }

    public void initOfferwall(Activity activity, String appKey, String userId) {
        initialized = activity != null && appKey != null && !appKey.isEmpty() && userId != null && !userId.isEmpty();
        final boolean ok = initialized;
        answer(() -> {
            if (ok) {
                listener.onOfferwallInitSuccess();
            } else {
                listener.onOfferwallInitFail(new SupersonicError(501, "Offerwall init failed: activity, app key and user id required"));
            }
        });
    }

    public void showOfferwall() {
        final boolean ok = initialized;
        answer(() -> listener.onOfferwallShowFail(ok ? new SupersonicError(509, "No offers to show")
                : new SupersonicError(508, "Offerwall not initialized")));
    }

    private void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                call.run();
            }
        });
    }
}
