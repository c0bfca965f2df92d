/*
 * Static bridge between the Cocos2d-x game and two ad SDKs: Supersonic serves an offerwall and
 * Fyber serves rewarded videos. The activity must call setActivity and onCreate before init,
 * because init uses both the stored activity and the mediation agent. The native getUserId
 * supplies the user ID that both SDKs receive, and the native onVideoFinished is called back when
 * a video is watched to the end. The mPlaying flag is shared by showVideoAd, its request callbacks
 * and onActivityResult, and it keeps a second video request from starting while one is pending or
 * on screen.
 */
package ru.pelraro.games.android.luckyfields;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdHelper {
    private static final String TAG = "AdHelper";

    /**
     * Used by init, showVideoAd and onActivityResult, so setActivity must run before any of them.
     */
    private static Cocos2dxActivity mActivity = null;

    /**
     * Created in onCreate; init and showOfferwall call methods on it directly, so calling them
     * before onCreate throws a NullPointerException.
     */
    private static Supersonic mMediationAgent = null;

    private static final String SUPERSONIC_APP_KEY = "YOUR_SUPERSONIC_APP_KEY";

    private static final String FYBER_APP_ID = "YOUR_FYBER_APP_ID";
    private static final String FYBER_SECURITY_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";

    /**
     * Tags the video activity's result so onActivityResult can tell it apart from other results
     * the activity forwards.
     */
    private static final int REWARDED_VIDEO_REQUEST_CODE = 100;
    /**
     * True from the moment a video is requested until the request fails, no ad is found, or the
     * video activity returns; while it is true, showVideoAd ignores calls.
     */
    private static boolean mPlaying = false;

    public static void setActivity(Cocos2dxActivity activity) {
        mActivity = activity;
    }

    public static void onCreate() {
        mMediationAgent = SupersonicFactory.getInstance();

        // Each offerwall event is only logged, and none of them changes this class's state.
        mMediationAgent.setOfferwallListener(new OfferwallListener() {

            @Override
            public void onOfferwallInitSuccess() {
                Log.d( TAG, "onOfferwallInitSuccess");
            }

            @Override
            public void onOfferwallInitFail(SupersonicError error) {
                Log.d( TAG, "onOfferwallInitFail : " + error.toString());
            }

            @Override
            public void onOfferwallOpened() {
                Log.d( TAG, "onOfferwallOpened");
            }

            @Override
            public void onOfferwallShowFail(SupersonicError error) {
                Log.d( TAG, "onOfferwallShowFail : " + error.toString());
            }
            @Override
            public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
                Log.d( TAG, "onOfferwallAdCredited : " + credits + " ," + totalCredits + " ," + totalCreditsFlag );
                return true;
            }

            @Override
            public void onGetOfferwallCreditsFail(SupersonicError error) {
                Log.d( TAG, "onGetOfferwallCreditsFail : " + error.toString());
            }

            @Override
            public void onOfferwallClosed() {
                Log.d( TAG, "onOfferwallClosed");
            }
        });
    }

    public static native int getUserId();
    public static native void onVideoFinished();

    public static void init() {
        // The native ID is converted once and reused as the offerwall custom parameter, the
        // offerwall user and the Fyber user, so all three match.
        String userId = Integer.toString(getUserId());

        Map<String, String> offerwallParams = new HashMap<String, String>();
        offerwallParams.put("user_id", userId);

        SupersonicConfig.getConfigObj().setOfferwallCustomParams(offerwallParams);
        SupersonicConfig.getConfigObj().setClientSideCallbacks(false);

        mMediationAgent.initOfferwall(mActivity, SUPERSONIC_APP_KEY, userId);

        Fyber.with(FYBER_APP_ID, mActivity)
                .withSecurityToken(FYBER_SECURITY_TOKEN)
                .withUserId(userId)
                .start();
    }

    /**
     * Both lifecycle hooks are empty and do nothing when called.
     */
    public static void onPause() {

    }

    public static void onResume() {

    }

    public static void showOfferwall() {
        mMediationAgent.showOfferwall();
    }

    public static void showVideoAd() {
        if(!mPlaying) {
            // Set before the request is sent, so a second call made while the request is in flight
            // returns at once.
            mPlaying = true;

            RewardedVideoRequester.create(new RequestCallback() {
                @Override
                public void onRequestError(RequestError requestError) {
                    Log.d(TAG, "Something went wrong with the request: " + requestError.getDescription());
                    // Clearing the flag on failure lets the next showVideoAd call request again.
                    mPlaying = false;
                }

                @Override
                public void onAdAvailable(Intent intent) {
                    Log.d(TAG, "Ad is available");
                    // mPlaying stays true here and is cleared only when the video activity returns
                    // with REWARDED_VIDEO_REQUEST_CODE.
                    mActivity.startActivityForResult(intent, REWARDED_VIDEO_REQUEST_CODE);
                }

                @Override
                public void onAdNotAvailable(AdFormat adFormat) {
                    Log.d(TAG, "No ad available");
                    mPlaying = false;
                }
            }).request(mActivity);
        }
    }

    /**
     * The activity has to forward its results here; other request codes leave mPlaying untouched.
     * A video watched to the end tells the game, on its GL thread, to grant the reward.
     */
    public static void onActivityResult( int requestCode, int resultCode, Intent data) {
        if( requestCode == REWARDED_VIDEO_REQUEST_CODE ) {
            mPlaying = false;
            if (resultCode == Activity.RESULT_OK && data != null && RewardedVideoActivity.REQUEST_STATUS_PARAMETER_FINISHED_VALUE
                    .equals(data.getStringExtra(RewardedVideoActivity.ENGAGEMENT_STATUS))) {
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onVideoFinished();
                    }
                });
            }
        }
    }
}
