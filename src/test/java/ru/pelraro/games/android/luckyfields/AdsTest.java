package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ironsource.mediationsdk.IronSource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.mrgservice.MRGSHelper;

/** The game's ads after launch, from the entry points it calls: myTarget, offerwall and video, interstitials. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static {
        System.loadLibrary("game");
    }

    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> calls(String prefix) {
        return GameRecorder.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    private static long count(String tag, String start) {
        return logged(tag).stream().filter(m -> m.startsWith(start)).count();
    }

    @Test
    public void admanShowcaseAndFullscreenReachTheAdsAndAnUnknownTypeNothing() {
        LaunchedGame.launch();
        MRGSHelper.admanLoadData(1);
        MRGSHelper.admanLoadData(2);
        MRGSHelper.admanLoadData(3);
        MRGSHelper.admanOpen(3);
        MRGSHelper.admanClose(3);
        MRGSHelper.admanRelease(3);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("MRGSHelper.onAdmanNoAd(1)", "MRGSHelper.onAdmanNoAd(2)"), calls("MRGSHelper.onAdman"));
        assertEquals(List.of(), logged("myTarget"));

        MRGSHelper.admanSetTitle("Games");
        MRGSHelper.admanOpen(1);
        MRGSHelper.admanOpen(2);
        MRGSHelper.admanClose(1);
        MRGSHelper.admanClose(2);
        MRGSHelper.admanRelease(1);
        MRGSHelper.admanRelease(2);
        assertEquals(Arrays.asList("slot 1001: title Games", "slot 1001: showDialog, nothing loaded", "slot 1002: showDialog, nothing loaded",
                "slot 1001: dismissDialog, no dialog open", "slot 1002: dismissDialog, no dialog open"), logged("myTarget"));
        assertEquals(2, count("MRGService", "MRGSAdvertising.release"));
    }

    @Test
    public void offerwallForTheGameUserAndOneVideoRequestAtATime() {
        LaunchedGame.launch();
        AdHelper.init();
        AdHelper.showOfferwall();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("AdHelper.getUserId()"), calls("AdHelper."));
        assertEquals(1, count("AdHelper", "onOfferwallInitSuccess"));
        assertEquals(1, count("AdHelper", "onOfferwallShowFail"));

        AdHelper.showVideoAd();
        AdHelper.showVideoAd();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("AdHelper", "No ad available"));
        AdHelper.showVideoAd();
        ShadowLooper.idleMainLooper();
        assertEquals(2, count("AdHelper", "No ad available"));
    }

    @Test
    public void interstitialsStayUnsetWithoutAnAdvertisingIdAndTheListenerAnswersReachTheGame() {
        LuckyFields game = LaunchedGame.launch();
        JWSupersonicCpp.init();
        LaunchedGame.await(() -> count("Lucky Fields", "Fail to get advertising ID") == 1);
        JWSupersonicCpp.loadInterstitial();
        JWSupersonicCpp.showInterstitial();
        ShadowLooper.idleMainLooper();
        assertFalse(JWSupersonicCpp.isInterstitialAvailable());
        assertEquals(List.of(), calls("SupersonicInterstitialListener."));
        assertEquals(List.of(), logged("EvoSupersonic"));

        // What init sets up once an advertising id is found; the stand-in answers no fill.
        SupersonicInterstitialListener listener = new SupersonicInterstitialListener();
        IronSource.setInterstitialListener(listener);
        IronSource.init(game, JWSupersonicCpp.SUPERSONIC_APP_KEY, IronSource.AD_UNIT.INTERSTITIAL);
        listener.loadInterstitial();
        IronSource.showInterstitial();
        LaunchedGame.awaitCall("SupersonicInterstitialListener.onInterstitialError(");
        listener.onInterstitialAdClosed();
        LaunchedGame.awaitCall("SupersonicInterstitialListener.onInterstitialEnded(");
        assertFalse(listener.isInterstitialAvailable());
        assertEquals(List.of("SupersonicInterstitialListener.onInterstitialError(509, No ads to show)",
                "SupersonicInterstitialListener.onInterstitialEnded()"), calls("SupersonicInterstitialListener."));
        IronSource.setInterstitialListener(null);
    }
}
