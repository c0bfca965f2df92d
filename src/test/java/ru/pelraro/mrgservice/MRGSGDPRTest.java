/*
 * Checks the consent and support paths of the MRGS SDK inside a launched game. Effects are
 * observed through the requests the server records, the shared preferences the modules write, the
 * activities Robolectric records as started, and the WebView clients of the dialogs. Each test
 * reads the request count before acting, so its waits see only new requests. findWebView is how
 * the tests reach the pages the consent screen and the support dialog load.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mrgs.server.MRGSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.games.android.luckyfields.LaunchedGame;
import ru.pelraro.games.android.luckyfields.LuckyFields;
import ru.pelraro.mrgservice.ccpa.MRGSCCPAImpl;
import ru.pelraro.mrgservice.gdpr.MRGSGDPRActivity;
import ru.pelraro.mrgservice.gdpr.VersionHandler;

/** GDPR consent and its upload, CCPA, the support widget and the ticket check, in the launched game. */
@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRTest {

    /**
     * Searches depth first in child order and returns the first WebView, or null if the subtree
     * has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void moduleStartResendsFailedAcceptanceAndKeepsAnsweredVersion() {
        LaunchedGame.launch();
        Context app = RuntimeEnvironment.getApplication();
        MRGSMap params = new MRGSMap();
        params.addObject("action", "mrgsgdpr");
        params.addObject("agreementVersion", 1600000000);
        params.addObject("appId", "YOUR_APP_ID");
        params.addObject("hash", "resent-hash");
        MRGSMap postParams = new MRGSMap();
        postParams.addObject("openUDID", "resent-device");
        // An acceptance left over from a failed upload is stored as JSON under agreementParams and
        // agreementPostParams. A newly initialized module is expected to send it again and then
        // remove it.
        SharedPreferences prefs = MRGService.getSharedPreferences(app, "mrgsgdpr");
        prefs.edit().putString("agreementParams", params.asJsonString())
                .putString("agreementPostParams", postParams.asJsonString()).commit();
        int sent = LaunchedGame.server.requests("mrgsgdpr").size();

        new MRGSGDPRModule().init(MRGService.instance(), null, null);

        MRGSServer.Request upload = LaunchedGame.awaitRequest("mrgsgdpr", sent + 1);
        assertTrue(upload.secure);
        assertEquals("/pub/gdpr.php", upload.path);
        // The stored params become the query and the stored post params become the form:
        // agreementVersion 1600000000 arrives in the query, and openUDID in the form.
        assertEquals("1600000000", upload.query.get("agreementVersion"));
        assertEquals("resent-device", upload.form.get("openUDID"));
        LaunchedGame.await(() -> !prefs.contains("agreementParams"));

        // The next answer carries the agreement version the server now holds.
        MRGSHelper.addMetric(1, 1, 0, 1);
        LaunchedGame.await(() -> new VersionHandler(app).getAgreementVersion() == 1600000000);
    }

    @Test
    public void consentAcceptedClosesScreenSavesAndUploads() {
        // With the default locale set to Germany, the agreement shown is expected to be the
        // advertising one, as the fileName extra checks below.
        Locale.setDefault(Locale.GERMANY);
        LuckyFields activity = LaunchedGame.launch();
        MRGSGDPR gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        final List<Boolean> accepted = new ArrayList<>();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            public void userHasAcceptedGDPR(boolean advertising) { accepted.add(advertising); }
            public void errorShowingAgreement() { accepted.add(null); }
        });
        int sent = LaunchedGame.server.requests("mrgsgdpr").size();

        gdpr.showDefaultAgreementAtActivity(activity, "YOUR_APP_ID");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The launch starts other activities too, so started intents are drained until the GDPR
        // activity's intent is found. If it never started, the loop ends with a
        // NullPointerException.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!MRGSGDPRActivity.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals("mrgsgdpr_advertising.html", intent.getStringExtra("fileName"));

        Robolectric.buildActivity(MRGSGDPRActivity.class, intent).create().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        // The page reports the answer through the URL it starts to load. Both checkboxes on in the
        // query count as acceptance, with advertising consent given and contact allowed.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank?checkboxAgree=on&checkboxContact=on", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(List.of(true), accepted);
        SharedPreferences prefs = MRGService.getSharedPreferences(activity, "mrgsgdpr");
        assertTrue(prefs.getBoolean("advertising", false));
        MRGSServer.Request upload = LaunchedGame.awaitRequest("mrgsgdpr", sent + 1);
        assertTrue(upload.secure);
        // The upload carries the version saved in preferences. sendEmail is 1 because of the
        // contact box, and dialog is 1 because the answer came from the screen.
        assertEquals(String.valueOf(prefs.getInt("version", -1)), upload.query.get("agreementVersion"));
        assertEquals("1", upload.query.get("sendEmail"));
        assertEquals("1", upload.query.get("dialog"));

        // Advertising consent sticks on the non-dialog path too.
        gdpr.setUserHasAcceptedAgreementWithVersion(activity, 0, false, false, "YOUR_APP_ID");
        upload = LaunchedGame.awaitRequest("mrgsgdpr", sent + 2);
        assertEquals("1", upload.query.get("sendEmail"));
        // On this direct call only the dialog flag changes, to 0, while sendEmail is still 1.
        assertEquals("0", upload.query.get("dialog"));

        // An accepted, current agreement is not shown again.
        gdpr.showDefaultAgreementAtActivity(activity, "YOUR_APP_ID");
        shadowOf(Looper.getMainLooper()).idle();
        // The second show only calls the delegate with the stored advertising consent. accepted
        // therefore gains a second true, and no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(true, true), accepted);
    }

    @Test
    public void californiaAnswerPutsUserUnderCCPA() {
        LuckyFields activity = LaunchedGame.launch();
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        // The server answers the country lookup with US and CA. The finally block clears the geo
        // so that later tests in this JVM do not see it.
        LaunchedGame.server.setGeo("US", "CA");
        try {
            ccpa.fetchCountryIfNeeded();
            LaunchedGame.await(ccpa::isUnderCCPA);
        } finally {
            LaunchedGame.server.setGeo("", "");
        }
        ccpa.setCCPAUserPreference(1);

        // A new MRGSCCPAImpl reads the preference back, which shows the 1 was persisted rather
        // than held only in the first instance.
        assertEquals(1, new MRGSCCPAImpl(activity).getCCPAUserPreference());
    }

    @Test
    public void supportWidgetOpensWithSignatureAndItsUploadOpensThePicker() {
        LuckyFields activity = LaunchedGame.launch();
        MRGSHelper.authorizeUser("support-user");
        MRGSMyComSupportDialog dialog = new MRGSMyComSupportDialog(activity, "PROJECT_SECRET");
        dialog.show();
        WebView webView = findWebView(dialog.getWindow().getDecorView());

        // The widget URL carries the project id, the logged-in user and sig. sig is MRGS.md5 of
        // "1", the app id, the user id and the secret joined in that order.
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("widget.support.example", url.getHost());
        assertEquals("YOUR_APP_ID", url.getQueryParameter("project_id"));
        assertEquals("support-user", url.getQueryParameter("user_id"));
        assertEquals(MRGS.md5("1YOUR_APP_IDsupport-userPROJECT_SECRET"), url.getQueryParameter("sig"));
        // The support site's pages stay in the widget; another site, even one whose name begins alike, opens outside.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://widget.support.example/ticket"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://widget.support.example.org/"));

        // Empties the queue of started activities, so the next one read is the one the upload
        // start causes.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier starts
        }
        ((MRGSMyComSupportDialog.MRGSJavaScript) shadowOf(webView).getJavascriptInterface("MRGS")).startUpload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MRGSMyComSupportUtilActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides opening the picker activity, the upload start makes the page run its file button
        // handler through a javascript: URL.
        assertEquals("javascript:window.addFileBtnOnClick()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void ticketCheckAtLoginRunsAfterItsDelay() {
        LaunchedGame.launch();
        String path = "/support/tickets";
        MRGSMyComSupport.saveInfo(RuntimeEnvironment.getApplication(),
                new MRGSMyComSupport.Info("ticket-user", "http://" + LaunchedGame.server.host() + path.substring(1)));

        MRGSHelper.authorizeUser("ticket-user");
        // At 4.9 s the ticket path has not been asked. Another 0.2 s later the request arrives, so
        // the delay lies between 4.9 s and 5.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(LaunchedGame.server.requests().stream().noneMatch(r -> r.path.equals(path)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        LaunchedGame.await(() -> LaunchedGame.server.requests().stream().anyMatch(r -> r.path.equals(path)));

        // The saved URL is the first user's: after another user logs in, it is not asked.
        MRGSHelper.authorizeUser("other-user");
        // 5.1 s covers the same delay for the second login. The wait on its userLogin request
        // makes sure that login went through before the count is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        LaunchedGame.await(() -> LaunchedGame.server.requests("userLogin").stream()
                .anyMatch(r -> "other-user".equals(r.form.get("user[userId]"))));
        assertEquals(1, LaunchedGame.server.requests().stream().filter(r -> r.path.equals(path)).count());
    }
}
