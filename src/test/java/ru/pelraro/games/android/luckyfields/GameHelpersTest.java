/*
 * Each test launches the game and calls its static helpers directly. Results are read from the
 * Robolectric shadows of the system services, from GameRecorder calls into native code, and from
 * the game's content views. Some helpers act later or on another thread, such as the store link,
 * the web view's show and hide, and the social callbacks. Those are followed by idling the main
 * looper or by waiting for the effect.
 */
package ru.pelraro.games.android.luckyfields;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.await;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitCall;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.my.mcsocial.MCSocialCpp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import ru.pelraro.games.mobile.MR;
import ru.pelraro.games.mobile.unique.Unique;
import ru.pelraro.games.mobile.utils.Utils;
import ru.pelraro.games.mobile.webview.WebViewWrapper;

/** The helpers the game calls after launch: Unique, Utils, WebViewWrapper, MR and LuckyFields' statics. */
@RunWith(RobolectricTestRunner.class)
public class GameHelpersTest {

    @Test
    public void uniqueGivesPackageDataAndIdsFromTheDeviceIdentities() {
        LuckyFields game = LaunchedGame.launch();
        // getPackageName gives the APK's source path, not the package name.
        assertEquals(game.getApplicationInfo().sourceDir, Unique.getPackageName());
        assertEquals(1, Unique.getVersionCode());

        // No device id, sim serial or Android id: a random id, kept for the next calls.
        String kept = Unique.getUniqueId();
        // With none of the identities set, a 36-character random id is made, and the same one is
        // returned on the next call.
        assertEquals(36, kept.length());
        assertEquals(kept, Unique.getUniqueId());

        // Once the identities are set, the random id is no longer returned.
        shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId("D");
        shadowOf(game.getSystemService(TelephonyManager.class)).setSimSerialNumber("S");
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "A");
        // md5 of "DSA", two hex digits a byte.
        assertEquals("89320dbd4e0a792bc1676fde2d5bccfc", Unique.getUniqueId());
        // md5 of device id, Android id and Wi-Fi MAC.
        assertEquals("25981c5d1b489af7397ad3ce5420133c", Unique.getUniqueIdWithoutSimId());
    }

    @Test
    public void utilsOpensLinksAndStoresAndReadsTheDevice() throws Exception {
        // At xhdpi the density is 2.0, which gives 320 dpi on both axes.
        RuntimeEnvironment.setQualifiers("xhdpi");
        LuckyFields game = LaunchedGame.launch();
        ShadowApplication app = shadowOf(game.getApplication());

        Utils.openOurUrl("https://example.org/news");
        assertEquals(Uri.parse("https://example.org/news"), app.getNextStartedActivity().getData());
        Utils.openOurUrlWithKillProcess("https://example.org/end");
        assertEquals(Uri.parse("https://example.org/end"), app.getNextStartedActivity().getData());
        // Opening the end link also kills the game's process, and ShadowProcess records that.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The store page: the game is told it is about to leave, and the store opens half a second later.
        Utils.openOurApps();
        List<String> calls = GameRecorder.calls();
        assertEquals("Utils.onBeforePauseNative()", calls.get(calls.size() - 1));
        // The store activity has not started yet, because it opens after a delay.
        assertNull(app.getNextStartedActivity());
        await(() -> app.peekNextStartedActivity() != null);
        Uri store = app.getNextStartedActivity().getData();
        assertEquals("market://search", store.getScheme() + "://" + store.getHost());

        assertEquals("320.0", Utils.getDpiX());
        assertEquals("320.0", Utils.getDpiY());
        assertEquals("2.0", Utils.getScaledDensity());

        // getArgument reads extras from the activity's current intent.
        game.setIntent(new Intent().putExtra("level", "7"));
        assertEquals("7", Utils.getArgument("level"));

        ShadowConnectivityManager cm = shadowOf(game.getSystemService(ConnectivityManager.class));
        assertTrue(Utils.isOnline());
        cm.setActiveNetworkInfo(null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With neither an active network nor mobile data, the game counts as offline. A connected
        // Wi-Fi network brings it back online.
        assertFalse(Utils.isOnline());
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isOnline());
    }

    @Test
    public void webViewLoadsPagesOverTheGameAndReportsTheirLoadsToTheGame() throws Exception {
        LuckyFields game = LaunchedGame.launch();
        assertSame(game, MR.getActivity());
        // The game's web page, hidden over the engine's view until the game shows it.
        ViewGroup content = game.findViewById(android.R.id.content);
        WebView web = null;
        // If there were several WebViews, the last one would be used.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                web = (WebView) content.getChildAt(i);
            }
        }
        View gl = game.getGLSurfaceView();
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(WebViewWrapper.isShown());
        // Robolectric's WebView drops a POST: the page's provider records it.
        final String[] posted = new String[2];
        // The private mProvider is replaced by a proxy. It passes every call to the original
        // provider and keeps postUrl's URL and body.
        Field providerField = WebView.class.getDeclaredField("mProvider");
        providerField.setAccessible(true);
        final Object provider = providerField.get(web);
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        providerField.set(web, Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType},
                (proxy, method, args) -> {
                    if (method.getName().equals("postUrl")) {
                        posted[0] = (String) args[0];
                        // The POST body arrives as bytes and is stored as text for the comparison
                        // below.
                        posted[1] = new String((byte[]) args[1]);
                    }
                    return method.invoke(provider, args);
                }));

        // A header name and value become one extra header. With an empty name, no headers are sent
        // at all, so the next load's headers are null.
        WebViewWrapper.load("https://example.org/a", "GET", "X-Token", "t1", "");
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        assertEquals(Map.of("X-Token", "t1"), shadowOf(web).getLastAdditionalHttpHeaders());
        WebViewWrapper.load("https://example.org/b", "GET", "", "", "");
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        WebViewWrapper.load("https://example.org/c", "POST", "", "", "score=12&level=3");
        assertArrayEquals(new String[] {"https://example.org/c", "score=12&level=3"}, posted);

        // The page loads: its start and, through the page's script calling HTMLOUT, its html reach the game.
        GameRecorder.clear();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.org/b", null);
        client.onPageFinished(web, "https://example.org/b");
        // When a page finishes, the wrapper loads a javascript: URL that passes the page URL to
        // HTMLOUT.processHTML.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML('https://example.org/b',"));
        Object out = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method processHtml = out.getClass().getMethod("processHTML", String.class, String.class);
        // The method must carry @JavascriptInterface for page scripts to call it on current
        // Android versions.
        assertTrue(processHtml.isAnnotationPresent(JavascriptInterface.class));
        processHtml.setAccessible(true);
        processHtml.invoke(out, "https://example.org/b", "<head><title>b</title></head>");
        assertEquals("<head><title>b</title></head>", WebViewWrapper.getHtml());
        // The error code, description and URL are passed on to the game in that order.
        client.onReceivedError(web, -2, "host lookup", "https://example.org/x");
        assertEquals(List.of("WebViewWrapper.onPageLoadStart(https://example.org/b)",
                "WebViewWrapper.onPageLoadComplete(https://example.org/b)",
                "WebViewWrapper.onError(-2, host lookup, https://example.org/x)"), GameRecorder.calls());

        // Shown over the game, then back to the game.
        WebViewWrapper.show();
        ShadowLooper.idleMainLooper();
        // Showing the web page hides the GL view. Hiding the page makes the GL view visible again.
        assertEquals(View.GONE, gl.getVisibility());
        assertTrue(WebViewWrapper.isShown());
        WebViewWrapper.hide();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, gl.getVisibility());
        assertFalse(WebViewWrapper.isShown());
    }

    @Test
    public void staticsGiveAssetPathsFreeSpaceMusicAndTheSplash() {
        LuckyFields game = LaunchedGame.launch();
        assertEquals(game.getApplicationInfo().sourceDir, LuckyFields.getAssetsStorageLocation());
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/" + game.getPackageName(),
                LuckyFields.getObbDirPath());
        // 38400 free blocks of 4096 bytes: 150 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 38400, 38400);
        // 38400 × 4096 = 157,286,400 bytes, and dividing by 1,048,576 gives 150. The result is
        // therefore in units of 1,048,576 bytes.
        assertEquals(150, game.getFreeMemoryInExternalStorage());

        assertFalse(LuckyFields.getMusicPlaybackState());
        // The state comes from the audio manager's music-active flag.
        shadowOf(game.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertTrue(LuckyFields.getMusicPlaybackState());

        // The splash shows once unless forced; removing takes away the newest.
        ViewGroup content = game.findViewById(android.R.id.content);
        ImageView first = LuckyFields.mImageSplash;
        int views = content.getChildCount();
        // A splash already exists, so an unforced show adds nothing.
        LuckyFields.showSplashScreen(false);
        assertEquals(views, content.getChildCount());
        LuckyFields.showSplashScreen(true);
        ImageView second = LuckyFields.mImageSplash;
        assertEquals(views + 1, content.getChildCount());
        LuckyFields.removeSplashScreen();
        assertEquals(-1, content.indexOfChild(second));
        // The first splash is still in place, now at views - 1 after the second was removed.
        assertEquals(views - 1, content.indexOfChild(first));
    }

    @Test
    public void socialCallbacksReachTheGameOnItsGlThread() throws Exception {
        LuckyFields game = LaunchedGame.launch();
        CountDownLatch glBusy = new CountDownLatch(1);
        // This GL-thread task blocks until the latch opens. Anything queued behind it has to wait.
        game.runOnGLThread(() -> {
            try {
                glBusy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        MCSocialCpp.login(8);
        ShadowLooper.idleMainLooper();
        // The login result has not reached the game while the GL thread is blocked. So it is
        // delivered on that thread and not on the main looper.
        assertFalse(GameRecorder.calls().contains("MCSocialCpp.onLoginSuccess(8)"));
        glBusy.countDown();
        awaitCall("MCSocialCpp.onLoginSuccess(8)");
    }
}
