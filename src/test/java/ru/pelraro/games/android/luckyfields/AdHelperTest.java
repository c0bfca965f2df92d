package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Offerwall and rewarded video from the game, answered by the Supersonic and Fyber stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    static {
        System.loadLibrary("game");
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("AdHelper").stream().filter(l -> l.msg.startsWith(message)).count();
    }

    @Test
    public void offerwallInitsForTheGameUserAndOneVideoRequestAtATime() {
        AdHelper.setActivity(Robolectric.buildActivity(Cocos2dxActivity.class).create().get());
        AdHelper.onCreate();
        GameRecorder.clear();
        AdHelper.init();
        AdHelper.showOfferwall();
        ShadowLooper.idleMainLooper();
        assertTrue(GameRecorder.calls().toString(), GameRecorder.calls().get(0).startsWith("AdHelper.getUserId"));
        assertEquals(1, logged("onOfferwallInitSuccess"));
        assertEquals(1, logged("onOfferwallShowFail"));

        AdHelper.showVideoAd();
        AdHelper.showVideoAd();
        ShadowLooper.idleMainLooper();
        assertEquals(1, logged("No ad available"));
        AdHelper.showVideoAd();
        ShadowLooper.idleMainLooper();
        assertEquals(2, logged("No ad available"));
    }
}
