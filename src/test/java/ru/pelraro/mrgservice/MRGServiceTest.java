/*
 * Tests MRGService's request transport, session time counting and advertising id cache against an
 * MRGSServer started once for the class and stopped after it. Before each test, a bare activity
 * gets the server's host written to the HOST_SETTINGS preferences. It then starts the SDK with
 * MRGService.service, so the SDK's requests go to that server. Work from the answers runs on the
 * main looper, which the tests idle by hand while polling.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import mrgs.server.MRGSServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's transport against the MRGS server stand-in, and its id cache. */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {
    static MRGSServer server;
    Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MRGSServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // The host has to be stored before MRGService.service runs, so the SDK's requests reach
        // this server.
        activity.getSharedPreferences("HOST_SETTINGS", Context.MODE_PRIVATE).edit().putString("HOST", server.host()).commit();
        MRGService.service(activity, null, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    /** Waits for the count-th request of the action and runs what was posted to the main thread. */
    static MRGSServer.Request await(String action, int count) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. Once count requests are there, it
        // waits one more round and idles again so the answer's main-thread work has run. count is
        // 1-based.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<MRGSServer.Request> requests = server.requests(action);
            if (requests.size() >= count) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                return requests.get(count - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " reached the server");
    }

    @Test
    public void answersReachTheDelegatesOfTheActionAndFailuresCarryTheRequest() throws Exception {
        final List<String> heard = new ArrayList<>();
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String answer, MRGSMap request) {
                // The answer's JSON action and the tag from the request's SENDING_PARAMS, which
                // must come back unchanged as "probe kept".
                heard.add(MRGSJson.mapWithString(answer).get("action") + " " + ((MRGSMap) request.get("SENDING_PARAMS")).get("tag"));
            }

            @Override
            public void uploadFailed(MRGSMap info, String error, MRGSMap request) {
                // On failure, the action is read from the info map under params, then GET.
                heard.add("failed " + ((MRGSMap) info.getFromPath("params", "GET")).get("action"));
            }
        };
        MRGService.instance().registerTransferManagerDelegate("probe", delegate);
        // The GET map names the action the delegate is registered for, and SENDING_PARAMS carries
        // a tag the delegate reads back.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "probe")).addObject("POST", new MRGSMap())
                .addObject("SENDING_PARAMS", new MRGSMap("tag", "kept").addObject("SEND_NOW", true)));
        await("probe", server.requests("probe").size() + 1);
        // The server counts the request before its answer is back at the app.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("probe kept", heard.get(0));

        // With the host at port 1 of the loopback, the next request fails and uploadFailed is
        // expected.
        MRGService.getMRGSHost().setHost("127.0.0.1:1/");
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "probe")).addObject("POST", new MRGSMap())
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("DONT_RESEND", true)));
        for (int i = 0; i < 100 && heard.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Host and delegate are restored before the assertion, so a failed check leaves neither
        // behind.
        MRGService.getMRGSHost().setHost(server.host());
        MRGService.instance().unregisterTransferManagerDelegate("probe", delegate);
        assertEquals("failed probe", heard.get(1));
    }

    @Test
    public void aDayChangeKeepsTheEarlierTotalAndCountsEachSecondOnce() throws Exception {
        MRGSApplication application = MRGSApplication.instance();
        application.startSession();
        MRGS.setUserDefaults("allSessionKey", 1000);
        MRGS.setUserDefaults("currentDayKey", 0);
        // A little over two seconds, so at least two whole seconds of session time have passed.
        Thread.sleep(2100);

        // dateChange adds the elapsed time to the stored total: 1000 plus at least 2 gives at
        // least 1002.
        application.dateChange();
        int total = MRGS.getUserDefaults("allSessionKey", 0);
        assertTrue(String.valueOf(total), total >= 1002);
        application.endSession();
        // endSession may add at most one more second, so the seconds counted at the day change are
        // not counted twice.
        assertTrue(MRGS.getUserDefaults("allSessionKey", 0) - total <= 1);
    }

    @Test
    public void advertisingIdIsCachedUntilItExpires() {
        assertNull(MRGSIDCache.getAdvertisingID());
        MRGSIDCache.setAdvertisingID("ad-id");
        assertEquals("ad-id", MRGSIDCache.getAdvertisingID());
        // An expiry one millisecond in the past makes the cached id count as expired.
        MRGService.getSharedPreferences("idfa_cache").edit().putLong("idfa_expdate", System.currentTimeMillis() - 1).commit();
        assertNull(MRGSIDCache.getAdvertisingID());
    }
}
