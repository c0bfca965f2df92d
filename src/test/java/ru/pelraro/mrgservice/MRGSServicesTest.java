package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The MRGS services the game calls through MRGSHelper: promo codes, rate dialog, feedback form. */
@RunWith(RobolectricTestRunner.class)
public class MRGSServicesTest implements MRGSPromoCodes.MRGSPromoCodesDelegate, MRGSServerData.MRGSServerDataDelegate {
    private final List<Object> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void startService() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        String host;
        try (ServerSocket closed = new ServerSocket(0)) {
            host = "127.0.0.1:" + closed.getLocalPort() + "/";
        }
        start(host);
    }

    @After
    public void stopLogBuffer() {
        MRGSLog.getLogBuffer().setEnabled(false);
    }

    private void start(String host) {
        activity.getSharedPreferences("HOST_SETTINGS", 0).edit().putString("HOST", host).commit();
        MRGService.service(activity, this, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 100 && results.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void promoCodeTransferFailureReachesDelegate() throws Exception {
        MRGSPromoCodes.instance().setDelegate(this);
        MRGSPromoCodes.instance().createCode(3);
        awaitResults(1);
        assertTrue(results.toString(), results.size() == 1 && results.get(0) instanceof String);
    }

    @Test
    public void rateDialogButtonsOpenStoreAndFeedback() {
        MRGSRate rate = MRGSRate.create();
        rate.setAlertTitle("Rate us");
        rate.setAlertRateButton("Go");
        rate.setAlertCancelButton("Later");
        rate.setAlertFeedbackButton("Write");
        rate.open(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
        assertEquals("Go", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        rate.open(true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSSendFeedbackActivity.class.getName(), feedback.getComponent().getClassName());

        rate.open(true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackFormRefusesEmptyMessageAndCancelCloses() {
        MRGSSendFeedbackActivity form = openForm();
        List<View> views = views(form.getWindow().getDecorView());
        assertTrue(views.stream().anyMatch(v -> v instanceof EditText && "Your mail".contentEquals(((EditText) v).getHint())));
        button(views, "Post").performClick();
        assertFalse(form.isFinishing());
        assertNotNull(((EditText) views.stream().filter(v -> v instanceof EditText).reduce((a, b) -> b).get()).getError());
        button(views, "Close").performClick();
        assertTrue(form.isFinishing());
    }

    private MRGSSendFeedbackActivity openForm() {
        MRGSSendFeedbackActivity feedback = MRGSSendFeedbackActivity.create();
        feedback.setFeedBackSendFeedBackTitle("Feedback");
        feedback.setFeedBackTitle("Subject");
        feedback.setFeedBackEmailTitle("Your mail");
        feedback.setFeedBackBodyTitle("Text");
        feedback.setFeedBackSendButton("Post");
        feedback.setFeedBackCancelButton("Close");
        feedback.open(false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MRGSSendFeedbackActivity.class, intent).setup().get();
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    private static Button button(List<View> views, String text) {
        return (Button) views.stream().filter(v -> v instanceof Button && text.contentEquals(((Button) v).getText())).findFirst().get();
    }

    @Override
    public void createPromoCodeSuccessful(MRGSMap promo) {
        results.add(promo);
    }

    @Override
    public void promoCodeFailed(String error) {
        results.add(error);
    }

    @Override
    public void getAllPromoCodesSuccessful(MRGSList promos) {
        results.add(promos);
    }

    @Override
    public void loadServerDataDidFinished(MRGSMap serverData) {
        results.add(serverData);
    }

    @Override
    public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
        results.add(promoBanners);
    }
}
