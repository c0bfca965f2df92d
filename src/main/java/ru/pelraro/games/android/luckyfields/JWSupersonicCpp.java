/*
 * Wraps the IronSource SDK's interstitial ads in static entry points. init fetches the Google
 * advertising ID on a background thread. Back on the main thread, it registers the shared
 * listener, initializes the SDK for interstitials only and sets that ID as the dynamic user ID. If
 * the ID is missing or the activity is finishing, the SDK is left uninitialized. Loading and
 * showing run on the UI thread, while availability is read from the flag the listener keeps.
 * Resume and pause must be forwarded from the activity lifecycle.
 */
package ru.pelraro.games.android.luckyfields;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;

import ru.pelraro.mrgservice.MRGSHelper;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;

public class JWSupersonicCpp {

    // Constants.
    public static final boolean SUPERSONIC_LOG_ENABLED = true;
    public static final String SUPERSONIC_APP_KEY = "YOUR_IRONSOURCE_APP_KEY";

    /**
     * Single listener instance shared by init, loadInterstitial and isInterstitialAvailable, so
     * the ready flag that the SDK updates is the one those methods read.
     */
    private static final SupersonicInterstitialListener mInterstitialListener = new SupersonicInterstitialListener();
    private static MRGSAdvert mMRGSAdvert;

    public static void init() {
        // Captured once before the task starts, so the background lookup and the post-execute
        // setup use the same activity.
        final Activity activity = MRGService.instance().getCurrentActivity();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Blocking Play services lookup, which is why it runs in doInBackground; any
                    // failure is logged and turned into null.
                    return AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext()).getId();
                } catch (Exception e) {
                    Log.e("Lucky Fields", "Fail to get advertising ID", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String idfa) {
                // onPostExecute runs on the main thread; a null or empty ID ends init here with no
                // SDK setup.
                if( (idfa == null) || (!(idfa.length() > 0)) )
                    return;

                if ( activity.isFinishing() )
                    return;

				// Registered before init so the listener is in place when the SDK begins reporting
				// interstitial events.
				IronSource.setInterstitialListener(mInterstitialListener);
                // initialize supersonic sdk
				IronSource.init(activity, SUPERSONIC_APP_KEY, IronSource.AD_UNIT.INTERSTITIAL);

				IronSource.setDynamicUserId(idfa);

                if( SUPERSONIC_LOG_ENABLED ) {
					IronSource.setLogListener(new LogListener() {
						@Override
						public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel) {
                            // Tag and message are joined with no separator, followed by the
                            // numeric log level.
                            Log.v("EvoSupersonic", ironSourceTag.toString() + message + " value: " +logLevel);
                        }
                    });
                }

            }
        }.execute();

    }

    public static void onActivityResume ( Activity activity) {
		IronSource.onResume( activity );
    }

    public static void onActivityPause ( Activity activity ) {
		IronSource.onPause( activity );
    }

    private static void invokeUiThreadIfNeeded(Runnable command) {
        // Runs inline when already on the main thread, otherwise posts to the main looper and
        // returns at once, so the load happens later.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            command.run();
        } else {
            new Handler(Looper.getMainLooper()).post(command);
        }
    }

    public static void loadInterstitial() {
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                mInterstitialListener.loadInterstitial();
            }
        });
    }

    public static boolean isInterstitialAvailable() {
        // No thread switch; the flag only changes through the listener's SDK callbacks.
        return mInterstitialListener.isInterstitialAvailable();
    }

    public static void showInterstitial() {
        // Uses the helper's main activity, not the activity captured in init.
        final Activity activity = MRGSHelper.getMainActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IronSource.showInterstitial();
            }
        });
    }
}
