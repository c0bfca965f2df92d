package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LFCrashReporterServiceTest {
    /** There is no logcat binary on this host: starting it fails, and the failure is logged. */
    @Test
    public void startedServiceRunsLogcatTowardsExternalLogFile() {
        Robolectric.buildService(LFCrashReporterService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));

        List<String> messages = new ArrayList<String>();
        Throwable failure = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReportService")) {
            messages.add(item.msg);
            if (item.throwable != null) {
                failure = item.throwable;
            }
        }
        assertEquals(List.of("onCreate", "filePath = " + Environment.getExternalStorageDirectory() + "/logcat.txt",
                "Fail in create process time", "Saved"), messages);
        assertTrue(failure instanceof IOException && failure.getMessage().contains("logcat"));
    }
}
