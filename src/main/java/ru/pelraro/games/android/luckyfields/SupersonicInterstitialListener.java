/*
 * Keeps a ready flag for IronSource interstitials and forwards close and show-failure events to
 * native code. The flag becomes true when the SDK reports an ad ready, and is cleared on load
 * failure, close or show failure. loadInterstitial consults it so a ready ad is not requested
 * again. Native calls are dispatched through the helper's thread helper.
 */
package ru.pelraro.games.android.luckyfields;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import ru.pelraro.mrgservice.MRGSHelper;

public class SupersonicInterstitialListener implements InterstitialListener {
	private static final String LOG_TAG = "EvoSupersonic";
    /**
     * Starts false; true only from a ready callback until the next load failure, close or show
     * failure.
     */
    private boolean mInterstitialAvailable;

    public boolean isInterstitialAvailable() {
        return mInterstitialAvailable;
    }

    public void loadInterstitial() {
        // Skips the SDK request while an ad is already ready.
        if (!mInterstitialAvailable) {
            IronSource.loadInterstitial();
        }
    }

	@Override
	public void onInterstitialAdReady() {
		mInterstitialAvailable = true;
	}

	@Override
	public void onInterstitialAdLoadFailed(final IronSourceError error) {
		mInterstitialAvailable = false;
	}

	@Override
	public void onInterstitialAdOpened() {
	}

	@Override
	public void onInterstitialAdClosed() {
		Log.v(LOG_TAG, String.format("onInterstitialClosed."));
		MRGSHelper.threadHelper.runOnNecessaryThread(new Runnable() {
			@Override
			public void run() {
				onInterstitialEnded();
			}
		});
		// Cleared after closing so the next loadInterstitial call requests a fresh ad.
		mInterstitialAvailable = false;
	}

	@Override
	public void onInterstitialAdShowSucceeded() {
	}

	@Override
	public void onInterstitialAdShowFailed(final IronSourceError error) {
		Log.v(LOG_TAG, String.format("onInterstitialShowFail(%s)", error));
		MRGSHelper.threadHelper.runOnNecessaryThread(new Runnable() {
			@Override
			public void run() {
				// Passes the SDK's error code and message through unchanged.
				onInterstitialError(error.getErrorCode(), error.getErrorMessage());
			}
		});
		mInterstitialAvailable = false;
	}

	@Override
	public void onInterstitialAdClicked() {
	}

    /**
     * Bodies come from the game's native library.
     */
    private static native void onInterstitialEnded();
    private static native void onInterstitialError(int errorCode, String errorMessage);


}
