/*
 * Checks what a launch of LuckyFields and its later lifecycle steps reach. Each test reads the
 * request counts before launching, because the server keeps the requests of earlier tests in the
 * same JVM. Its waits are therefore for the old count plus the new requests.
 */
package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitCall;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitRequest;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.server;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.MRGSLog;

/** The game's start and life as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class LuckyFieldsTest {
    @Test
    public void launchStartsMrgsShowsSplashAndStartsTheGame() {
        int runs = server.requests("applicationRun").size();
        LuckyFields game = LaunchedGame.launch();

        awaitCall("Cocos2dxActivity.startGame(");
        // The library check must be the very first recorded call, before startGame. Index 0
        // belongs to this launch because GameRecorder is cleared at each launch.
        assertEquals("LuckyFields.nativeCheckLibrary()", GameRecorder.calls().get(0));
        awaitRequest("applicationRun", runs + 1);
        ViewGroup content = game.findViewById(android.R.id.content);
        ImageView splash = LuckyFields.mImageSplash;
        assertEquals(content, splash.getParent());
        assertEquals(ru.pelraro.games.android.luckyfields.R.drawable.ic_default, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The obb is not used: no download is started.
        assertNull(shadowOf(game).getNextStartedService());
    }

    @Test
    public void lifecycleReachesMrgsTheGameAndTheSdks() {
        int banners = server.requests("PromoBanners").size();
        int exits = server.requests("applicationExit").size();
        LuckyFields game = LaunchedGame.launch();
        // One launch yields two PromoBanners requests. The third, awaited after the return to the
        // foreground, shows that the restart asks for banners again.
        awaitRequest("PromoBanners", banners + 2);

        game.onWindowFocusChanged(true);
        awaitCall("MRGSHelper.onFocusChanged(true)");
        // Request code 7 with no data is handed to the activity. The only check is that the
        // MCSocial tag logged the forwarded result.
        game.onActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("MCSocial").stream().anyMatch(l -> l.msg.startsWith("onActivityResult(")));

        // The line is logged before leaving, so it is in the buffer that the end of the session
        // uploads.
        MRGSLog.error("a line for the log upload");
        LaunchedGame.toBackground();
        awaitRequest("applicationExit", exits + 1);
        // The session's end uploads the log.
        LaunchedGame.await(() -> server.requests("LogToServer").stream()
                .anyMatch(r -> r.form.get("log").contains("a line for the log upload")));
        LaunchedGame.toForeground();
        awaitRequest("PromoBanners", banners + 3);
    }
}
