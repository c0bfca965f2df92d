package ru.pelraro.mrgservice.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ccpa.MRGSCCPAImpl;
import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRTest {

    private static Activity hostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // No server listens on port 1: every upload and lookup fails here.
        activity.getSharedPreferences("HOST_SETTINGS", Context.MODE_PRIVATE).edit().putString("HOST", "127.0.0.1:1/").commit();
        MRGService.getMRGSHost().restore(activity);
        return activity;
    }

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
    public void consentShownAcceptedSavedAndKeptForResend() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        Activity activity = hostActivity();
        MRGSGDPR gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        final List<Boolean> accepted = new ArrayList<>();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            public void userHasAcceptedGDPR(boolean advertising) { accepted.add(advertising); }
            public void errorShowingAgreement() { accepted.add(null); }
        });

        gdpr.showDefaultAgreementAtActivity(activity, "APP_ID");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSGDPRActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("mrgsgdpr_advertising.html", intent.getStringExtra("fileName"));

        Robolectric.buildActivity(MRGSGDPRActivity.class, intent).create().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        assertNotNull(webView);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank?checkboxAgree=on&checkboxContact=on", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(List.of(true), accepted);
        SharedPreferences prefs = MRGService.getSharedPreferences(activity, "mrgsgdpr");
        assertTrue(prefs.getBoolean("advertising", false));
        assertEquals(new VersionHandler(activity).getAgreementVersion(), prefs.getInt("version", -1));

        // The upload fails (nothing listens), so the request is kept for the resend at next start.
        for (int i = 0; i < 100 && prefs.getString("agreementParams", "").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefs.getString("agreementParams", "").contains("\"sendEmail\":1"));

        // An accepted, current agreement is not shown again.
        gdpr.showDefaultAgreementAtActivity(activity, "APP_ID");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(true, true), accepted);
    }

    @Test
    public void californiaAnswerPutsUserUnderCCPA() {
        Activity activity = hostActivity();
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        Country country = new Country();
        country.country = "us";
        country.region = "CA";

        ccpa.onCountryRequest(country);
        ccpa.setCCPAUserPreference(1);

        assertTrue(ccpa.isUnderCCPA());
        assertEquals(1, new MRGSCCPAImpl(activity).getCCPAUserPreference());
        assertEquals(Boolean.FALSE, PrivacyMediator.getShareDataAllowed());
    }
}
