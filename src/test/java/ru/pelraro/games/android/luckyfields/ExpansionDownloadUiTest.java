/*
 * The game's download screen is followed from progress to failure, to completion, or to a
 * low-space prompt. The service helper creates the downloader service and binds it to the game,
 * and it must run before startDownload so the game's bind reaches it. startDownload sets the free
 * space, enters the download, runs the posted work, and returns the view added last. The progress
 * and state callbacks are then called on the game directly, or produced by the service itself.
 */
package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitCall;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitRequest;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.server;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.lang.reflect.Method;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The expansion-file screens. As written getIsUsingObb() is 0, so onCreate never asks for a
 * download; the test enters the download where onCreate would (startDownloadObb), and the downloader
 * stand-in then drives the game's IDownloaderClient callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadUiTest {

    /** The downloader service, created and ready for the game to bind, as Android would run it. */
    private static LFDownloaderService service(LuckyFields game) {
        LFDownloaderService service = Robolectric.buildService(LFDownloaderService.class).create().get();
        // Makes the game's bindService for this component receive this service's binder.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, LFDownloaderService.class), service.onBind(null));
        return service;
    }

    /** Enters the download with that many free 4096-byte blocks and returns the newest screen view. */
    private static View startDownload(LuckyFields game, int freeBlocks) throws Exception {
        // The arguments are total, free and available blocks, each block 4096 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
        // The method is reached by reflection and made accessible, since the test calls it from
        // outside the class.
        Method start = LuckyFields.class.getDeclaredMethod("startDownloadObb");
        start.setAccessible(true);
        start.invoke(game);
        ShadowLooper.idleMainLooper();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The view added last to the content frame is the download screen just added.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void downloadShowsProgressAndAnUnlicensedOneTheFailedDialog() throws Exception {
        LuckyFields game = LaunchedGame.launch();
        LFDownloaderService service = service(game);
        // 60000 blocks of 4096 bytes is 245,760,000 bytes, above the space the download needs, so
        // no space prompt appears.
        LinearLayout screen = (LinearLayout) startDownload(game, 60000);
        // This takes the started service off the queue. Its intent is reused below to run the
        // service.
        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(LFDownloaderService.class.getName(), started.getComponent().getClassName());
        // Entering the download takes the splash image away.
        assertNull(LuckyFields.mImageSplash);
        assertEquals(game.getString(R.string.downloading_assets), ((TextView) screen.getChildAt(0)).getText().toString());
        ProgressBar bar = (ProgressBar) screen.getChildAt(1);
        // The arguments are total and completed bytes, 3 MiB and 1.5 MiB, which become the bar's
        // max and progress.
        game.onDownloadProgress(new DownloadProgressInfo(3145728, 1572864));
        assertEquals(3145728, bar.getMax());
        assertEquals(1572864, bar.getProgress());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The service runs its licence check, which refuses: the game shows the failed dialog.
        service.onStartCommand(started, 0, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.download_failed_title), shadowOf(failed).getTitle().toString());
        assertEquals(game.getString(R.string.download_failed_description), shadowOf(failed).getMessage().toString());
        assertTrue(shadowOf(failed).isCancelable());
    }

    @Test
    public void completedDownloadHidesTheScreenAndStartsTheGame() throws Exception {
        LuckyFields game = LaunchedGame.launch();
        // This awaits the launch's own startGame and then clears the recorder, so the await
        // further down only sees the call made after completion.
        awaitCall("Cocos2dxActivity.startGame(");
        ViewGroup content = game.findViewById(android.R.id.content);
        service(game);
        LinearLayout screen = (LinearLayout) startDownload(game, 60000);
        // awaitRequest waits for request number metrics+1, the first new addMetric after the
        // download completes.
        int metrics = server.requests("addMetric").size();
        GameRecorder.clear();

        game.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        ShadowLooper.idleMainLooper();
        // -1 means the download screen has been removed from the content frame.
        assertEquals(-1, content.indexOfChild(screen));
        awaitCall("Cocos2dxActivity.startGame(");
        assertEquals("359", awaitRequest("addMetric", metrics + 1).query.get("metricId"));
    }

    @Test
    public void tooLittleSpaceAsksFirstAndTryingAnywayStartsTheDownload() throws Exception {
        LuckyFields game = LaunchedGame.launch();
        service(game);
        // 12800 blocks: 50 MB, under the 100 MB the download needs.
        startDownload(game, 12800);
        // No service starts until the player answers the low-space prompt.
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
        AlertDialog space = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.download_not_enough_space), shadowOf(space).getTitle().toString());

        // The positive button means trying anyway, which starts the downloader service.
        space.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LFDownloaderService.class.getName(),
                shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
