/* Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.IronSource); no ad network here. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

/**
 * A load answers "no fill" and a show "no ad loaded" (or "not initialised" before init) through the
 * interstitial listener on the main thread; each API call is told to the log listener.
 */
public final class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL
    }

    private static InterstitialListener interstitialListener;
    private static LogListener logListener;
    private static boolean interstitialInitialized;

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        log("init " + appKey);
        for (AD_UNIT unit : adUnits) {
            interstitialInitialized |= unit == AD_UNIT.INTERSTITIAL;
        }
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean setDynamicUserId(String userId) {
        log("setDynamicUserId " + userId);
        return userId != null && !userId.isEmpty();
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void onResume(Activity activity) {
        log("onResume");
    }

    public static void onPause(Activity activity) {
        log("onPause");
    }

    /**
     * A load never succeeds here: the listener only ever gets onInterstitialAdLoadFailed, whereas
     * the SDK fetches from its ad networks and can report onInterstitialAdReady.
     */
    public static void loadInterstitial() {
        log("loadInterstitial");
        final IronSourceError error = interstitialInitialized ? new IronSourceError(509, "No ads to show")
                : new IronSourceError(510, "Interstitial not initialized");
        answer(listener -> listener.onInterstitialAdLoadFailed(error));
    }

    public static void showInterstitial() {
        log("showInterstitial");
        final IronSourceError error = interstitialInitialized ? new IronSourceError(509, "No ads to show")
                : new IronSourceError(510, "Interstitial not initialized");
        answer(listener -> listener.onInterstitialAdShowFailed(error));
    }

    private interface Answer {
        void to(InterstitialListener listener);
    }

    private static void answer(Answer answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (interstitialListener != null) {
                answer.to(interstitialListener);
            }
        });
    }

    private static void log(String message) {
        if (logListener != null) {
            logListener.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
        }
    }
}
