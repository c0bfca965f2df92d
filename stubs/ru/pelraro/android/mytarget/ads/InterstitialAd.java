/*
 * Stand-in for the myTarget SDK's fullscreen ad (ru.pelraro.android.mytarget.ads.InterstitialAd);
 * no ad server here. The status-bar setting has an empty body.
 */
package ru.pelraro.android.mytarget.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A load answers "no ad" through the listener on the main thread; with nothing loaded the dialog
 * never opens, so there is nothing to dismiss; show and dismiss calls are logged (tag myTarget).
 */
public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);
        void onNoAd(String reason, InterstitialAd ad);
        void onClick(InterstitialAd ad);
        void onDismiss(InterstitialAd ad);
        void onVideoCompleted(InterstitialAd ad);
    }

    private final int slotId;
    private InterstitialAdListener listener;

    public InterstitialAd(int slotId, Context context, CustomParams customParams) {
        this.slotId = slotId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onNoAd("No ad for slot " + slotId, this);
            }
        });
    }

    public void showDialog() {
        Log.d("myTarget", "slot " + slotId + ": showDialog, nothing loaded");
    }

    public void dismissDialog() {
        Log.d("myTarget", "slot " + slotId + ": dismissDialog, no dialog open");
    }

    public void destroy() {
        listener = null;
    }

    public void setHideStatusBarInDialog(boolean hide) {
    }
}
