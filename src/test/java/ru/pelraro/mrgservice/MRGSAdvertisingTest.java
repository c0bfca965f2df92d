package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.Arrays;

import org.cocos2dx.lib.GameRecorder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's myTarget showcase and fullscreen, set up from the Adman element of MRGService.xml. */
@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingTest {
    static {
        System.loadLibrary("game");
    }

    @After
    public void logBufferOff() {
        MRGSLog.getLogBuffer().setEnabled(false);
    }

    @Test
    public void showcaseAndFullscreenLoadsAnswerNoAd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        activity.getSharedPreferences("HOST_SETTINGS", 0).edit().putString("HOST", "127.0.0.1:" + closedPort + "/").commit();
        MRGService.service(activity, null, "APP_ID", "APP_SECRET");
        GameRecorder.clear();

        MRGSHelper.admanLoadData(1);
        MRGSHelper.admanLoadData(2);
        MRGSHelper.admanLoadData(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("MRGSHelper.onAdmanNoAd(1)", "MRGSHelper.onAdmanNoAd(2)"), GameRecorder.calls());
    }
}
