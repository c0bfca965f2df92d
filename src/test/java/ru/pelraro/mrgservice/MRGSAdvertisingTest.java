package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** myTarget showcase and fullscreen, set up from the Adman element of MRGService.xml. */
@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingTest {
    private final List<String> answers = new ArrayList<>();

    private final MRGSAdvertising.LoadDelegate recorder = new MRGSAdvertising.LoadDelegate() {
        @Override
        public void onLoadComplete(MRGSAdvertising.AdvertisingType type, boolean hasNotifications) {
            answers.add("loaded " + type);
        }

        @Override
        public void onNoAd(MRGSAdvertising.AdvertisingType type) {
            answers.add("no ad " + type);
        }

        @Override
        public void onViewComplete(MRGSAdvertising.AdvertisingType type) {
            answers.add("viewed " + type);
        }

        @Override
        public void onVideoComplete(MRGSAdvertising.AdvertisingType type) {
            answers.add("video " + type);
        }
    };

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

        MRGSAdvertising advertising = MRGSAdvertising.createInstance(activity);
        assertEquals(Integer.valueOf(1002), advertising.getFullscreenSlotId());
        advertising.loadShowcase(recorder);
        advertising.loadFullscreen(recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("no ad SHOWCASE", "no ad FULLSCREEN"), answers);
    }
}
