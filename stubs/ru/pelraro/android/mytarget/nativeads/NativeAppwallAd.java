/*
 * Stand-in for the myTarget SDK's showcase ("app wall", ru.pelraro.android.mytarget.nativeads.NativeAppwallAd);
 * no ad server here. The settings have empty bodies.
 */
package ru.pelraro.android.mytarget.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ru.pelraro.android.mytarget.ads.CustomParams;
import ru.pelraro.android.mytarget.nativeads.banners.NativeAppwallBanner;

/**
 * A load answers "no ad" through the listener on the main thread; with no banners the dialog never
 * opens, so there is nothing to dismiss.
 */
public class NativeAppwallAd {
    public interface AppwallAdListener {
        void onLoad(NativeAppwallAd ad);
        void onNoAd(String reason, NativeAppwallAd ad);
        void onClick(NativeAppwallBanner banner, NativeAppwallAd ad);
        void onDismissDialog(NativeAppwallAd ad);
    }

    private final int slotId;
    private AppwallAdListener listener;

    public NativeAppwallAd(int slotId, Context context, CustomParams customParams) {
        this.slotId = slotId;
    }

    public void setListener(AppwallAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onNoAd("No ad for slot " + slotId, this);
            }
        });
    }

    public boolean hasNotifications() {
        return false;
    }

    public void showDialog() {
        Log.d("myTarget", "slot " + slotId + ": showDialog, nothing loaded");
    }

    public void dismissDialog() {
        Log.d("myTarget", "slot " + slotId + ": dismissDialog, no dialog open");
    }

    public void setTitle(String title) {
    }

    public void setCachePeriod(long cachePeriod) {
    }

    public void setHideStatusBarInDialog(boolean hide) {
    }
}
