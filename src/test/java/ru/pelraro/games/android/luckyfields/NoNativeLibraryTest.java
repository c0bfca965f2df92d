/*
 * Checks the launch when the game's native library is not on the library path. LuckyFields shows
 * an alert that cannot be cancelled, still marks the splash as shown, reports a metric to the
 * server and makes no call into the game.
 */
package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.server;

import android.app.AlertDialog;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in its own JVM, without libgame on the library path (see the pom). */
@RunWith(RobolectricTestRunner.class)
public class NoNativeLibraryTest {
    @Test
    public void withoutTheLibraryTheGameShowsAnAlertThatCannotBeCancelled() {
        LuckyFields game = LaunchedGame.launch();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.download_failed_lib_description), shadowOf(alert).getMessage().toString());
        assertFalse(shadowOf(alert).isCancelable());
        assertTrue(LuckyFields.isShowedLogo);
        // The wait matches both metricId and metricObjectId, so a metric with the same id but
        // another object does not end it.
        LaunchedGame.await(() -> server.requests("addMetric").stream()
                .anyMatch(r -> "362".equals(r.query.get("metricId")) && "1".equals(r.query.get("metricObjectId"))));
        assertTrue(GameRecorder.calls().isEmpty());
    }
}
