/*
 * Checks the crash-reporter path from start to finish. MRGSHelper.saveLogcat must start
 * LFCrashReporterService. Once that service is created from the same intent, it must run logcat
 * into logcat.txt on external storage and keep exactly one live child process until it is
 * destroyed.
 */
package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ru.pelraro.mrgservice.MRGSHelper;

@RunWith(RobolectricTestRunner.class)
public class LFCrashReporterServiceTest {
    /** The game's saveLogcat starts the crash reporter, which runs logcat into a file on external storage. */
    @Test
    public void saveLogcatStartsTheServiceThatRunsLogcatIntoTheExternalLogFile() throws Exception {
        LuckyFields game = LaunchedGame.launch();
        MRGSHelper.saveLogcat();
        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(game, LFCrashReporterService.class), started.getComponent());

        ServiceController<LFCrashReporterService> service = Robolectric.buildService(LFCrashReporterService.class, started).create();
        // The looper's clock is moved on a little so that work the service posted during create
        // can run. The file is then polled, because its writer runs outside the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        File log = new File(Environment.getExternalStorageDirectory(), "logcat.txt");
        LaunchedGame.await(() -> log.length() > 0);
        // The expected content is the command line itself, "logcat -f" followed by the file's
        // path, so this check pins the exact arguments the service passes.
        assertEquals("logcat -f " + log + "\n", new String(Files.readAllBytes(log.toPath())));

        // logcat runs on while the service lives, and ends with it.
        assertEquals(1, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
        service.destroy();
        // Polls until no child process of the test JVM is alive, so destroying the service must
        // end the process it started.
        LaunchedGame.await(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
    }
}
