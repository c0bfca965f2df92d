/* Stand-in for the Fyber SDK's rewarded video requester (com.fyber.requesters.RewardedVideoRequester); no Fyber server here. */
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;

/** A request answers "no ad" on the main thread, or an error without a context. */
public final class RewardedVideoRequester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public void request(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null) {
                callback.onRequestError(new RequestError("A context is required"));
            } else {
                callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
            }
        });
    }
}
