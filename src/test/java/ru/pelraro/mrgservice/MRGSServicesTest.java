/*
 * Drives MRGS services through MRGSHelper on a game launched before each test: promo codes and
 * banners, server data, rate and feedback dialogs, social stats and Flurry events. Results reach
 * the test in three ways: calls into the game recorded by GameRecorder, requests at
 * LaunchedGame.server, and activities or dialogs the game started. The last are read through
 * Robolectric shadows after idling the main looper. Each test starts with MRGSHelper pointed at
 * this game and the started-activity queue emptied. Each ends by sending the game to the
 * background and disabling the MRGSLog buffer.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mrgs.server.MRGSServer;

import org.cocos2dx.lib.GameRecorder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.pelraro.games.android.luckyfields.LaunchedGame;
import ru.pelraro.games.android.luckyfields.LuckyFields;

/** The MRGS services as the game calls them through MRGSHelper, answered by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MRGSServicesTest {
    static {
        // Loads the native library named game once, before any test of the class runs.
        System.loadLibrary("game");
    }

    private LuckyFields game;

    @Before
    public void launch() {
        game = LaunchedGame.launch();
        // Only the JVM's first launch runs initService: in a process of its own, its activity is this
        // one and no other MRGService.service call has taken the server-data delegate since.
        MRGSHelper.mActivity = game;
        MRGSServerData.instance().setDelegate(MRGSHelper.mInstance);
        // Drains the started-activity queue, so each later getNextStartedActivity returns only
        // what this test started.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // drop what the launch started
        }
    }

    @After
    public void stopGame() {
        LaunchedGame.toBackground();
        MRGSLog.getLogBuffer().setEnabled(false);
    }

    private static List<String> calls(String prefix) {
        // Filters every call GameRecorder has recorded so far by its leading text, e.g.
        // "MRGSHelper.promoBanners(" for the banner callbacks.
        return GameRecorder.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void serverDataAfterLoginAndPromoBannersReachTheGame() {
        MRGSHelper.createPromoCode(2);
        LaunchedGame.awaitCall("MRGSHelper.createPromoCodeSuccessful(");
        // Resumes the activity, then waits for a promoBanners callback whose JSON carries level 2,
        // the level of the code just created.
        new Instrumentation().callActivityOnResume(game);
        LaunchedGame.await(() -> calls("MRGSHelper.promoBanners(").stream().anyMatch(c -> c.contains("\"level\":2")));

        MRGSHelper.authorizeUser("services-user");
        // Authorizing a user produces a serverData callback whose JSON contains the user id.
        assertTrue(LaunchedGame.awaitCall("MRGSHelper.serverData(").contains("\"services-user\""));
    }

    @Test
    public void promoCodeCreatedIsListedAndRefusalOrTransferFailureReachesTheGame() {
        MRGSHelper.createPromoCode(3);
        String created = LaunchedGame.awaitCall("MRGSHelper.createPromoCodeSuccessful(");
        // Pulls the code out of the callback's JSON with a regex: from ..."code":"L3-x"... it
        // keeps L3-x.
        String code = created.replaceAll(".*\"code\":\"([^\"]+)\".*", "$1");
        assertTrue(created, code.startsWith("L3-") && created.contains("\"level\":3"));
        MRGSHelper.getAllPromoCodes();
        assertTrue(LaunchedGame.awaitCall("MRGSHelper.getAllPromoCodesSuccessful(").contains("\"" + code + "\""));

        MRGSHelper.createPromoCode(0);
        // Level 0 has no promo code, and the server's refusal text reaches the game's
        // createPromoCodeFailed.
        assertTrue(LaunchedGame.awaitCall("MRGSHelper.createPromoCodeFailed(").contains("no promo code for level 0"));

        // With the host at port 1 of the loopback the transfer fails, which must give a second
        // createPromoCodeFailed. The finally block restores the server's host for the tests that
        // follow.
        MRGService.getMRGSHost().setHost("127.0.0.1:1/");
        try {
            MRGSHelper.createPromoCode(3);
            LaunchedGame.await(() -> calls("MRGSHelper.createPromoCodeFailed(").size() == 2);
        } finally {
            MRGService.getMRGSHost().setHost(LaunchedGame.server.host());
        }
    }

    @Test
    public void rateDialogButtonsAndGotoRateOpenStoreAndFeedback() {
        MRGSBilling.createInstance("google"); // the store MRGService.xml names; the billing test leaves another
        // The store page that the positive button and gotoRate both open, built from the game's
        // package name.
        String store = "market://details?id=" + game.getPackageName();
        MRGSHelper.rateIt();
        AlertDialog dialog = shownDialog();
        assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button closes the dialog and starts nothing.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());

        // The four strings are the title and the positive, negative and neutral button texts, as
        // the checks below show.
        MRGSHelper.rateItWithStrings("Rate us", "Go", "Later", "Write");
        dialog = shownDialog();
        assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(store, shadowOf(game).getNextStartedActivity().getDataString());

        MRGSHelper.rateItWithStrings("Rate us", "Go", "Later", "Write");
        click(shownDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent feedback = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSSendFeedbackActivity.class.getName(), feedback.getComponent().getClassName());

        MRGSHelper.gotoRate();
        assertEquals(store, shadowOf(game).getNextStartedActivity().getDataString());
    }

    private static AlertDialog shownDialog() {
        // Idles the main looper so whatever the call posted there has run before the latest dialog
        // is read and checked as showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles again so the click's handlers, and anything they post, run before the test looks
        // at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackFormSendsToServerRefusesEmptyMessageAndCancelCloses() {
        // Baseline count, so the later await targets the request this form sends.
        int sent = LaunchedGame.server.requests(MRGSSendFeedbackActivity.ACTION).size();
        MRGSHelper.openFeedbackWindowWithStrings("Feedback", "Subject", "Your mail", "Text", "Post", "Close");
        MRGSSendFeedbackActivity form = openedForm();
        List<View> views = views(form.getWindow().getDecorView());
        assertEquals("Feedback", form.getTitle().toString());
        List<EditText> fields = views.stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).collect(Collectors.toList());
        // The form's text fields in view order are title, mail and message; the second carries the
        // mail hint given above.
        assertEquals("Your mail", fields.get(1).getHint().toString());
        // Posting with an empty message keeps the form open and sets an error on the message
        // field.
        button(views, "Post").performClick();
        assertFalse(form.isFinishing());
        assertNotNull(fields.get(2).getError());

        fields.get(0).setText("Hello");
        fields.get(2).setText("Nice game");
        // With a title and a message, posting closes the form and sends both.
        button(views, "Post").performClick();
        assertTrue(form.isFinishing());
        MRGSServer.Request request = LaunchedGame.awaitRequest(MRGSSendFeedbackActivity.ACTION, sent + 1);
        assertEquals("Nice game", request.form.get("message"));
        assertEquals("Hello", request.form.get("title"));

        // The plain version uses its own button texts, among them Cancel, which closes the form.
        MRGSHelper.openFeedbackWindow();
        form = openedForm();
        views = views(form.getWindow().getDecorView());
        button(views, "Cancel").performClick();
        assertTrue(form.isFinishing());
    }

    private MRGSSendFeedbackActivity openedForm() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(MRGSSendFeedbackActivity.class, intent).setup().get();
    }

    private static List<View> views(View root) {
        // Collects the root and all its descendants, depth first, each parent before its children.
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
        // The first Button whose text equals the given one; get throws when there is none.
        return (Button) views.stream().filter(v -> v instanceof Button && text.contentEquals(((Button) v).getText())).findFirst().get();
    }

    @Test
    public void socialStatsReachTheServer() {
        int sent = LaunchedGame.server.requests(MRGSSocial.ACTION).size();
        MRGSHelper.onLogin("fb");
        MRGSHelper.onPost("fb", "p1");
        MRGSHelper.onInvite("fb", 3);
        MRGSHelper.setFriends("fb", 10);
        LaunchedGame.awaitRequest(MRGSSocial.ACTION, sent + 4);
        // Formats each of the four new requests as social, event, then postId or else count; the
        // login request has neither, which gives null.
        List<String> events = LaunchedGame.server.requests(MRGSSocial.ACTION).subList(sent, sent + 4).stream()
                .map(r -> r.form.get("social") + " " + r.form.get("event") + " " + r.form.getOrDefault("postId", r.form.get("count")))
                .collect(Collectors.toList());
        assertEquals(List.of("fb login null", "fb post p1", "fb invite 3", "fb friends 10"), events);
    }

    /** Flurry as the shipped MRGService.xml sets it up: the game's events reach the Flurry SDK. */
    @Test
    public void flurryEventsReachFlurryWithTheirParams() {
        // FlurryAgent keeps its session, user id and events as plain static fields, which the test
        // reads directly.
        assertSame(game, FlurryAgent.session);
        // The OpenUDID the SDK started with, which its first request carried (each test's app makes another).
        assertEquals(LaunchedGame.server.requests().get(0).query.get("openUDID"), FlurryAgent.userId);
        // Clears what the launch logged, so only the calls below are compared.
        FlurryAgent.events.clear();
        MRGSHelper.flurryEvent("e");
        MRGSHelper.flurryEventWithParams("field_sown", "crop---plot", "wheat---7");
        MRGSHelper.flurryEventStartWithParams("t", "a---b", "1---2");
        MRGSHelper.flurryEventStop("t");
        MRGSHelper.flurryEventStopWithParams("t", "a---b", "1");
        // Params come as key and value lists joined by ---, paired by position: crop---plot with
        // wheat---7 gives crop=wheat and plot=7. A stop with two keys and one value gives an empty
        // map.
        assertEquals(List.of("logEvent e", "logEvent field_sown {plot=7, crop=wheat}", "logEvent t {a=1, b=2} timed",
                "endTimedEvent t", "endTimedEvent t {}"), FlurryAgent.events);
    }
}
