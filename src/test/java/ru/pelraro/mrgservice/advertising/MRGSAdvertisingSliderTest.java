/*
 * Robolectric tests that start the advertising slider screen inside a launched game and check what
 * it shows, what it sends to the game's recorded server and to local broadcasts, and how it drops
 * campaigns whose cached image cannot be decoded. Each test first gets a context from
 * LaunchedGame.launch(), writes each campaign's image into the cache folder named by its campaign
 * id, then starts MRGSAdvertisingSliderActivity with the slider JSON in the "slider" extra. Server
 * requests are found by action plus one form field and waited for with LaunchedGame.await rather
 * than read at once.
 */
package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mrgs.server.MRGSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.pelraro.games.android.luckyfields.LaunchedGame;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;

/** The slider screen, in the launched game, started with two campaigns whose images are already in the cache. */
@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingSliderTest {
    /**
     * Roller 7 with campaigns 101 and 102; its skip_time of 3 is what keeps the close button
     * hidden until three seconds of main-looper time have passed in the first test.
     */
    private static final String SLIDER = "{\"id\":\"7\",\"click_time\":\"0\",\"skip_time\":\"3\",\"campaigns\":["
            + "{\"id\":\"101\",\"link\":\"http://127.0.0.1/offer/101\",\"creative_file\":\"files/a.png\",\"creative_file_hash\":\"\"},"
            + "{\"id\":\"102\",\"link\":\"http://127.0.0.1/offer/102\",\"creative_file\":\"files/b.png\",\"creative_file_hash\":\"\"}]}";

    /** The first request of the action that reached the server with the form field's value. */
    private static MRGSServer.Request awaitRequest(String action, String key, String value) {
        // Waits until at least one request of the action carries value under key, for example an
        // iuas_complete_campaign whose roller_id is "7".
        LaunchedGame.await(() -> LaunchedGame.server.requests(action).stream().anyMatch(r -> value.equals(r.form.get(key))));
        // Filters the recorded requests again after the wait; findFirst gives the earliest
        // matching one when several have arrived.
        return LaunchedGame.server.requests(action).stream().filter(r -> value.equals(r.form.get(key))).findFirst().get();
    }

    /**
     * Writes a real 40x20 PNG to cacheDir/campaignId/name, which is where these tests place the
     * file named by the last part of a campaign's creative_file.
     */
    private static void writeImage(Context context, String campaignId, String name) throws Exception {
        File dir = new File(context.getCacheDir(), campaignId);
        // The folder is made first because FileOutputStream does not create missing parent
        // folders.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality of 100 is ignored; the point is only that the bytes
            // decode.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void sliderShowsCampaignsAndOpensTheTappedOne() throws Exception {
        Context context = LaunchedGame.launch();
        writeImage(context, "101", "a.png");
        writeImage(context, "102", "b.png");
        List<Intent> reports = new ArrayList<>();
        // Registered before the screen starts, so the click report broadcast is collected into
        // reports rather than missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter("ru.pelraro.mrgs.advertising.callback"));

        Intent start = new Intent(context, MRGSAdvertisingSliderActivity.class).putExtra("slider", SLIDER);
        ActivityController<MRGSAdvertisingSliderActivity> controller =
                Robolectric.buildActivity(MRGSAdvertisingSliderActivity.class, start).setup();
        MRGSAdvertisingSliderActivity activity = controller.get();
        RecyclerView slider = activity.findViewById(R.id.slider_view);
        View close = activity.findViewById(R.id.close_button);

        // Both campaigns are in the adapter, but the first cell's banner is set later, so the test
        // waits for its drawable.
        assertEquals(2, slider.getAdapter().getItemCount());
        LaunchedGame.await(() -> slider.getChildCount() > 0
                && ((ImageView) slider.getChildAt(0).findViewById(R.id.banner)).getDrawable() != null);
        // Showing roller 7 should send exactly one iuas_show_roller and an iuas_complete_campaign
        // for the first campaign, 101, whose answer counts one show.
        MRGSServer.Request shown = awaitRequest("iuas_complete_campaign", "roller_id", "7");
        assertEquals(1, LaunchedGame.server.requests("iuas_show_roller").stream().filter(r -> "7".equals(r.form.get("roller_id"))).count());
        assertEquals("101", shown.form.get("campaign_id"));
        assertTrue(shown.answer, shown.answer.contains("\"shows\":1"));
        assertEquals(View.INVISIBLE, close.getVisibility());
        // Advancing the main looper by the skip_time of 3 seconds is what turns the close button
        // from INVISIBLE to VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, close.getVisibility());

        // Tapping the first cell should open its link, broadcast one report for campaign 101 with
        // the clicked flag set, and finish the screen.
        slider.getChildAt(0).performClick();
        // Runs the work posted by the click before the started activity and the reports are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("http://127.0.0.1/offer/101", opened.getDataString());
        assertEquals(1, reports.size());
        assertEquals("101", reports.get(0).getStringExtra("campaign_id"));
        assertTrue(reports.get(0).getBooleanExtra("ru.pelraro.mrgs.advertising.callback.clicked", false));
        assertTrue(activity.isFinishing());
        // Takes the screen through the rest of its lifecycle to destroyed, so it does not stay
        // running after the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aCampaignWhoseImageIsBrokenLeavesTheSliderAndIsReported() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as Android decodes: undecodable data gives no bitmap
        Context context = LaunchedGame.launch();
        // cache/103/c.png holds plain text, which decodes to no bitmap now that invalid image data
        // is not allowed.
        new File(context.getCacheDir(), "103").mkdirs();
        Files.write(new File(context.getCacheDir(), "103/c.png").toPath(), "not an image".getBytes());
        String slider = "{\"id\":\"8\",\"click_time\":\"0\",\"skip_time\":\"0\",\"campaigns\":["
                + "{\"id\":\"103\",\"link\":\"http://127.0.0.1/offer/103\",\"creative_file\":\"files/c.png\",\"creative_file_hash\":\"\"}]}";
        Intent start = new Intent(context, MRGSAdvertisingSliderActivity.class).putExtra("slider", slider);
        RecyclerView view = Robolectric.buildActivity(MRGSAdvertisingSliderActivity.class, start).setup().get().findViewById(R.id.slider_view);

        // The broken campaign leaves the adapter, here emptying it, and is reported once through
        // iuas_roller_campaign_failed, whose answer counts one failure.
        LaunchedGame.await(() -> view.getAdapter().getItemCount() == 0);
        MRGSServer.Request failed = awaitRequest("iuas_roller_campaign_failed", "campaign_id", "103");
        assertTrue(failed.answer, failed.answer.contains("\"failures\":1"));
    }

    @Test
    public void twoBrokenImagesTakeOutTheirOwnCampaigns() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Context context = LaunchedGame.launch();
        // Campaigns 104 and 105 get undecodable x.png files, while 106 gets a real PNG.
        for (String id : new String[] {"104", "105"}) {
            new File(context.getCacheDir(), id).mkdirs();
            Files.write(new File(context.getCacheDir(), id + "/x.png").toPath(), "not an image".getBytes());
        }
        writeImage(context, "106", "x.png");
        String slider = "{\"id\":\"9\",\"click_time\":\"0\",\"skip_time\":\"0\",\"campaigns\":["
                + "{\"id\":\"104\",\"link\":\"http://127.0.0.1/offer/104\",\"creative_file\":\"files/x.png\",\"creative_file_hash\":\"\"},"
                + "{\"id\":\"105\",\"link\":\"http://127.0.0.1/offer/105\",\"creative_file\":\"files/x.png\",\"creative_file_hash\":\"\"},"
                + "{\"id\":\"106\",\"link\":\"http://127.0.0.1/offer/106\",\"creative_file\":\"files/x.png\",\"creative_file_hash\":\"\"}]}";
        // The loads run in the order the cells asked for them: the first position fails first.
        List<Runnable> loads = new ArrayList<>();
        // Image loads are queued instead of run, so the test runs them itself in the order they
        // were queued.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent start = new Intent(context, MRGSAdvertisingSliderActivity.class).putExtra("slider", slider);
        RecyclerView view = Robolectric.buildActivity(MRGSAdvertisingSliderActivity.class, start).setup().get().findViewById(R.id.slider_view);
        // Restores the default executor right after setup, so later loads run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Setup is expected to queue exactly two loads, which are then run in queue order.
        assertEquals(2, loads.size());
        loads.forEach(Runnable::run);

        // With both broken campaigns gone only 106 remains; 105's failure must be reported, and
        // 106, whose image decodes, must never be reported as failed.
        LaunchedGame.await(() -> view.getAdapter().getItemCount() == 1);
        awaitRequest("iuas_roller_campaign_failed", "campaign_id", "105");
        assertTrue(LaunchedGame.server.requests("iuas_roller_campaign_failed").stream().noneMatch(r -> "106".equals(r.form.get("campaign_id"))));
    }

    @Test
    public void aPlayableCampaignReachesTheScreenStillPlayable() {
        Activity context = LaunchedGame.launch();
        // A campaign with creative_html5_file and its hash, parsed the same way the screen parses
        // its extra.
        MRGSAdvertisingSlider slider = MRGSAdvertisingSlider.fromMRGSMap(MRGSJson.mapWithString("{\"id\":\"10\",\"campaigns\":["
                + "{\"id\":\"107\",\"link\":\"http://127.0.0.1/offer/107\",\"creative_file\":\"files/p.png\",\"creative_file_hash\":\"\","
                + "\"creative_html5_file\":\"files/p.zip\",\"creative_html5_file_hash\":\"0123\"}]}"));
        MRGSAdvertisingSliderActivity.startActivity(context, slider, false);

        Intent start;
        // Other activities started on this context are skipped until the intent that targets the
        // slider screen turns up.
        do {
            start = shadowOf(context).getNextStartedActivity();
        } while (!MRGSAdvertisingSliderActivity.class.getName().equals(start.getComponent().getClassName()));
        // As the screen reads its extra.
        MRGSAdvertisingCampaign shown = MRGSAdvertisingSlider.fromMRGSMap(MRGSJson.mapWithString(start.getStringExtra("slider"))).getCampaigns().get(0);
        // Parsing the extra back must still give a playable campaign with the same zip path and
        // hash.
        assertEquals(MRGSAdvertisingCampaign.ContentType.PLAYABLE, shown.getType());
        assertEquals("files/p.zip", shown.getPlayableUrl());
        assertEquals("0123", shown.getPlayableHash());
    }
}
