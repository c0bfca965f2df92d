package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import mrgs.server.MRGSServer;

import org.cocos2dx.lib.GameRecorder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.MRGService;

/** The game as Android starts it, against the MRGS server stand-in, and waits on what it does. */
public final class LaunchedGame {
    public static final MRGSServer server = startServer();
    /** The controller of the last launch, to drive the game's lifecycle further. */
    public static ActivityController<LuckyFields> controller;
    private static boolean inForeground;

    private LaunchedGame() {
    }

    private static MRGSServer startServer() {
        try {
            return MRGSServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * LuckyFields created, started and resumed, with the app's host setting on the stand-in.
     */
    public static LuckyFields launch() {
        // Robolectric leaves the last test's game started and no longer drives its lifecycle: its
        // session ends here as when the player leaves.
        if (controller != null && inForeground) {
            MRGService.instance().onStop(controller.get());
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("HOST_SETTINGS", Context.MODE_PRIVATE)
                .edit().putString("HOST", server.host()).commit();
        // MRGS restores the host once per process, at its first start.
        MRGService.getMRGSHost().setHost(server.host());
        GameRecorder.clear();
        // A new process would start without the splash shown.
        LuckyFields.isShowedLogo = false;
        controller = Robolectric.buildActivity(LuckyFields.class).setup();
        inForeground = true;
        return controller.get();
    }

    /** The player leaves the game: paused and stopped. */
    public static void toBackground() {
        controller.pause().stop();
        inForeground = false;
    }

    /** The player comes back: restarted and resumed, as Android brings a stopped activity back. */
    public static void toForeground() {
        controller.restart().resume();
        inForeground = true;
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not reached in time", condition.getAsBoolean());
    }

    /** The count-th request of the action that reached the server. */
    public static MRGSServer.Request awaitRequest(String action, int count) {
        await(() -> server.requests(action).size() >= count);
        return server.requests(action).get(count - 1);
    }

    /** The first call the game received that starts with the prefix, e.g. "MRGSHelper.serverData(". */
    public static String awaitCall(String prefix) {
        await(() -> GameRecorder.calls().stream().anyMatch(call -> call.startsWith(prefix)));
        List<String> calls = GameRecorder.calls();
        return calls.stream().filter(call -> call.startsWith(prefix)).findFirst().get();
    }
}
