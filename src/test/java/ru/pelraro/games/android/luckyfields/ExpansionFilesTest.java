package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Expansion files: the alarm receiver and the downloader service. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmStartsDownloaderOnlyWhileExpansionFileIsMissing() throws Exception {
        new LFDownloaderAlarm().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LFDownloaderService.class.getName(), started.getComponent().getClassName());

        String pkg = app.getPackageName();
        int versionCode = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + pkg + "/main." + versionCode + "." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        new LFDownloaderAlarm().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloaderReportsUnlicensedToConnectedClient() {
        Intent intent = new Intent(app, LFDownloaderService.class);
        LFDownloaderService service = Robolectric.buildService(LFDownloaderService.class, intent)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LFDownloaderService.class), service.onBind(intent));

        final List<Integer> states = new ArrayList<Integer>();
        final IStub[] stub = new IStub[1];
        stub[0] = DownloaderClientMarshaller.CreateStub(new IDownloaderClient() {
            @Override
            public void onServiceConnected(Messenger m) {
                DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(stub[0].getMessenger());
            }

            @Override
            public void onDownloadStateChanged(int newState) {
                states.add(newState);
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress) {
            }
        }, LFDownloaderService.class);
        stub[0].connect(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(IDownloaderClient.STATE_FAILED_UNLICENSED), states);
    }
}
