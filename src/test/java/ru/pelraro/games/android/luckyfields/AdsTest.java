/*
 * Tests for the game's ad entry points after a full launch, checked through two sources.
 * GameRecorder holds the callbacks that reach native code, and ShadowLog holds the SDK log lines.
 * The helpers filter the recorder by prefix and count log messages by tag and start, so unrelated
 * output from the launch does not affect the checks.
 */
package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.videos.RewardedVideoActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.pelraro.mrgservice.MRGSHelper;

/** The game's ads after launch, from the entry points it calls: myTarget, offerwall and video, interstitials. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static {
        // The entry points call into native code, so the library must be loaded before the first
        // test.
        System.loadLibrary("game");
    }

    private static List<String> logged(String tag) {
        // Returns only the message text of each log entry for that tag.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> calls(String prefix) {
        // The recorder is never cleared here, so the prefix is what keeps each check to one SDK.
        return GameRecorder.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    private static long count(String tag, String start) {
        return logged(tag).stream().filter(m -> m.startsWith(start)).count();
    }

    @Test
    public void admanLoadsReachTheGameAndAnUnknownTypeNothing() {
        LaunchedGame.launch();
        MRGSHelper.admanLoadData(1);
        MRGSHelper.admanLoadData(2);
        MRGSHelper.admanLoadData(3);
        MRGSHelper.admanSetTitle("Games");
        for (int type = 1; type <= 3; type++) {
            MRGSHelper.admanOpen(type);
            MRGSHelper.admanClose(type);
            MRGSHelper.admanRelease(type);
        }
        ShadowLooper.idleMainLooper();
        // Type 3 was loaded, opened, closed and released like types 1 and 2, but no no-ad callback
        // comes for it.
        assertEquals(Arrays.asList("MRGSHelper.onAdmanNoAd(1)", "MRGSHelper.onAdmanNoAd(2)"), calls("MRGSHelper.onAdman"));
        // Only two of the three release calls write the release log line.
        assertEquals(2, count("MRGService", "MRGSAdvertising.release"));
    }

    @Test
    public void offerwallForTheGameUserAndOneVideoRequestAtATime() {
        LaunchedGame.launch();
        AdHelper.init();
        AdHelper.showOfferwall();
        ShadowLooper.idleMainLooper();
        // Setting up the offerwall asks the game for its user id exactly once.
        assertEquals(List.of("AdHelper.getUserId()"), calls("AdHelper."));
        assertEquals(1, count("AdHelper", "onOfferwallInitSuccess"));
        assertEquals(1, count("AdHelper", "onOfferwallShowFail"));

        AdHelper.showVideoAd();
        // The second request, made while the first is still pending, produces no second "No ad
        // available". Only the request after idling does, as the counts of 1 and then 2 show.
        AdHelper.showVideoAd();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("AdHelper", "No ad available"));
        AdHelper.showVideoAd();
        ShadowLooper.idleMainLooper();
        assertEquals(2, count("AdHelper", "No ad available"));

        // The video screen returns: a video watched to the end rewards the player, a closed one not.
        LuckyFields game = LaunchedGame.controller.get();
        // Request code 100 with an aborted close gives no reward, so the list below holds only one
        // onVideoFinished.
        game.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra(RewardedVideoActivity.ENGAGEMENT_STATUS, "CLOSE_ABORTED"));
        game.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra(RewardedVideoActivity.ENGAGEMENT_STATUS,
                RewardedVideoActivity.REQUEST_STATUS_PARAMETER_FINISHED_VALUE));
        LaunchedGame.awaitCall("AdHelper.onVideoFinished(");
        assertEquals(List.of("AdHelper.getUserId()", "AdHelper.onVideoFinished()"), calls("AdHelper."));
    }

    @Test
    public void interstitialsAfterInitWithAnAdvertisingIdReachTheGame() {
        LaunchedGame.launch();
        // AsyncTask work runs inline, so the advertising-id lookup finishes during init.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without an advertising id the SDK is not set up: a show reaches nothing.
        JWSupersonicCpp.init();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("Lucky Fields", "Fail to get advertising ID"));
        JWSupersonicCpp.showInterstitial();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), calls("SupersonicInterstitialListener."));

        // The next init sees this advertising id through the shadow's static field and sets up the
        // interstitial SDK.
        ShadowAdvertisingIdClient.id = "ad-id-7";
        JWSupersonicCpp.init();
        ShadowLooper.idleMainLooper();
        JWSupersonicCpp.loadInterstitial();
        JWSupersonicCpp.showInterstitial();
        LaunchedGame.awaitCall("SupersonicInterstitialListener.onInterstitialError(");
        // After the no-ads error, nothing is reported as ready to show.
        assertFalse(JWSupersonicCpp.isInterstitialAvailable());
        assertEquals(List.of("SupersonicInterstitialListener.onInterstitialError(509, No ads to show)"),
                calls("SupersonicInterstitialListener."));
    }
}
