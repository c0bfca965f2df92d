package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

/** The SDK core against the MRGS server stand-in: start, sessions, metrics, log upload, transport, id cache. */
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
        activity.getSharedPreferences("HOST_SETTINGS", Context.MODE_PRIVATE).edit().putString("HOST", server.host()).commit();
        MRGService.service(activity, null, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    /** Waits for the count-th request of the action and runs what was posted to the main thread. */
    static MRGSServer.Request await(String action, int count) throws InterruptedException {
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
    public void startReadsSettingsAndSessionsReachTheServer() throws Exception {
        int runs = server.requests("applicationRun").size();
        int exits = server.requests("applicationExit").size();
        assertTrue(MRGService._debug);
        assertEquals("google", MRGService.instance().getSettings().getOptions().getString("billing"));
        assertEquals("", MRGService.instance().getSettings().getExtSdkOptions().getBundle("Flurry").getString("applicationKey"));

        MRGService.instance().onStart(activity);
        MRGSServer.Request run = await("applicationRun", runs + 1);
        assertEquals("YOUR_APP_ID", run.query.get("appId"));
        assertEquals(MRGSDevice.instance().getOpenUDID(), run.form.get("openUDID"));
        assertTrue(MRGService.instance().isAppActive());

        MRGSLog.error("a line for the log upload");
        MRGService.instance().onStop(activity);
        MRGSServer.Request exit = await("applicationExit", exits + 1);
        assertNotNull(exit.form.get("session"));
        assertNotNull(exit.form.get("allSession"));
        assertFalse(MRGService.instance().isAppActive());
        assertTrue(await("LogToServer", 1).form.get("log").contains("a line for the log upload"));
    }

    @Test
    public void metricsReachTheServer() throws Exception {
        MRGSMetrics.addMetric(362, 1, 0, 2);
        MRGSServer.Request metric = await("addMetric", server.requests("addMetric").size() + 1);
        assertEquals("362", metric.query.get("metricId"));
        assertEquals("1", metric.query.get("metricValue"));
        assertEquals("0", metric.query.get("metricLevel"));
        assertEquals("2", metric.query.get("metricObjectId"));
    }

    @Test
    public void answersReachTheDelegatesOfTheActionAndFailuresCarryTheRequest() throws Exception {
        final List<String> heard = new ArrayList<>();
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String answer, MRGSMap request) {
                heard.add(MRGSJson.mapWithString(answer).get("action") + " " + ((MRGSMap) request.get("SENDING_PARAMS")).get("tag"));
            }

            @Override
            public void uploadFailed(MRGSMap info, String error, MRGSMap request) {
                heard.add("failed " + ((MRGSMap) info.getFromPath("params", "GET")).get("action"));
            }
        };
        MRGService.instance().registerTransferManagerDelegate("probe", delegate);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "probe")).addObject("POST", new MRGSMap())
                .addObject("SENDING_PARAMS", new MRGSMap("tag", "kept").addObject("SEND_NOW", true)));
        await("probe", server.requests("probe").size() + 1);
        assertEquals("probe kept", heard.get(0));

        MRGService.getMRGSHost().setHost("127.0.0.1:1/");
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "probe")).addObject("POST", new MRGSMap())
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("DONT_RESEND", true)));
        for (int i = 0; i < 100 && heard.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MRGService.getMRGSHost().setHost(server.host());
        MRGService.instance().unregisterTransferManagerDelegate("probe", delegate);
        assertEquals("failed probe", heard.get(1));
    }

    @Test
    public void advertisingIdIsCachedUntilItExpires() {
        assertNull(MRGSIDCache.getAdvertisingID());
        MRGSIDCache.setAdvertisingID("ad-id");
        assertEquals("ad-id", MRGSIDCache.getAdvertisingID());
        MRGService.getSharedPreferences("idfa_cache").edit().putLong("idfa_expdate", System.currentTimeMillis() - 1).commit();
        assertNull(MRGSIDCache.getAdvertisingID());
    }
}
