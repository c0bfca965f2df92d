/*
 * One test: the downloader alarm receiver, given an empty intent, starts LFDownloaderService.
 */
package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Expansion files: the downloader's alarm starts the downloader service. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmStartsTheDownloaderService() {
        // No extras are needed for the receiver to start the service.
        new LFDownloaderAlarm().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LFDownloaderService.class.getName(), started.getComponent().getClassName());
    }
}
