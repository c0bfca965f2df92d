/*
 * Drives purchases the way the game does, through MRGSHelper. Outcomes are read from the calls
 * GameRecorder records and from the BankCheckReceipt requests the server receives.
 * BillingClient.payer decides what a buy returns: null leaves it unpaid, and a Purchase makes it
 * paid. Tests that switch stores with MRGSBilling.createInstance set the delegate again. The After
 * method restores the null payer and the google store, so the next test starts from the default.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitCall;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitRequest;

import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import mrgs.server.MRGSServer;

import org.cocos2dx.lib.GameRecorder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.games.android.luckyfields.LaunchedGame;
import ru.pelraro.games.android.luckyfields.LuckyFields;

/** Billing as the game calls it through MRGSHelper, on the store the settings pick (google). */
@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {
    /**
     * Every game a test launches is kept here so that the After method can stop each one.
     */
    private final List<LuckyFields> games = new ArrayList<>();

    private void launch() {
        games.add(LaunchedGame.launch());
    }

    /** Stops the games launched (the MRGS session ends with the last one), back on unpaid google. */
    @After
    public void stopGames() {
        // Each launched activity is stopped through the instrumentation, which ends the MRGS
        // session its launch began.
        games.forEach(InstrumentationRegistry.getInstrumentation()::callActivityOnStop);
        BillingClient.payer = details -> null;
        MRGSBilling.createInstance("google");
    }

    private static int checks() {
        return LaunchedGame.server.requests("BankCheckReceipt").size();
    }

    @Test
    public void productListAndUnpaidPurchase() {
        launch();
        assertTrue(MRGSHelper.isGoogleBilling());
        MRGSHelper.getProductInfo("coins_100|coins_500");
        String list = awaitCall("MRGSHelper.productsLoadDidFinish(");
        // The result string serves as the failure message, so a missing product shows the whole
        // list.
        assertTrue(list, list.contains("\"productId\":\"coins_100\"") && list.contains("\"productId\":\"coins_500\""));

        MRGSHelper.buy("coins_100");
        // With the default payer returning null, the buy ends unpaid: false together with the
        // product id.
        assertEquals("MRGSHelper.onBuyFinished(false, coins_100)", awaitCall("MRGSHelper.onBuyFinished("));

        // Amazon without an Appstore: an empty list (not null) and a failed purchase.
        MRGSBilling.createInstance("amazon");
        // The new instance is given MRGSHelper.mInstance as its delegate so that its results reach
        // the game as recorded calls. The recorder is then cleared, because awaitCall returns the
        // first match and would otherwise find the earlier google answers.
        MRGSBilling.instance().setDelegate(MRGSHelper.mInstance);
        GameRecorder.clear();
        MRGSHelper.getProductInfo("coins_100|coins_500");
        assertEquals("MRGSHelper.productsLoadDidFinish([])", awaitCall("MRGSHelper.productsLoadDidFinish("));
        MRGSHelper.buy("coins_100");
        assertEquals("MRGSHelper.onBuyFinished(false, )", awaitCall("MRGSHelper.onBuyFinished("));
    }

    @Test
    public void paidPurchaseIsDecidedByTheServerCheckAndRestoredAtLogin() {
        // The nanosecond time gives this run an order id of its own, and the same string also
        // serves as the purchase token.
        String order = "GPA." + System.nanoTime();
        BillingClient.payer = details -> new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"" + details.getSku()
                + "\",\"purchaseTime\":1,\"purchaseToken\":\"" + order + "\"}", "signature1");
        launch();
        MRGSHelper.authorizeUser("payer" + order);
        MRGSHelper.getProductInfo("coins_100|coins_500");
        awaitCall("MRGSHelper.productsLoadDidFinish(");
        // Checks made before the buy are counted, so the awaited request is the one this purchase
        // caused.
        int n = checks();

        MRGSHelper.buy("coins_100");
        MRGSServer.Request check = awaitRequest("BankCheckReceipt", n + 1);
        // The receipt check must travel over the secure connection and carry the order id as
        // transactionId.
        assertTrue(check.secure);
        assertEquals(order, check.form.get("transactionId"));
        assertEquals("MRGSHelper.onBuyFinished(true, coins_100)", awaitCall("MRGSHelper.onBuyFinished("));
        // The checked receipt reached the analytics and Firebase modules with all its purchase data.
        String log = ShadowLog.getLogsForTag(MRGSLog.LOG_TAG).toString();
        assertTrue(log.contains("MRGSAnalytics trackPurchase") && log.contains("MRGSFirebase trackPurchase"));
        assertFalse(log.contains("trackPurchaseEvent error"));

        // The same receipt again: the server's errorText fails it, and it stays unconsumed.
        GameRecorder.clear();
        MRGSHelper.buy("coins_100");
        assertEquals("MRGSHelper.onBuyFinished(false, coins_100)", awaitCall("MRGSHelper.onBuyFinished("));

        // The next login restores it: sent to the check once more.
        MRGSHelper.authorizeUser("other" + order);
        // n + 3 counts the first buy's check, the repeated buy's check, and the check sent again
        // after the other user's login.
        assertEquals(order, awaitRequest("BankCheckReceipt", n + 3).form.get("transactionId"));
    }

    @Test
    public void samsungWithoutTheIapAppStartsItsInstall() {
        launch();
        MRGSBilling.createInstance("samsung");
        MRGSBilling.instance().setDelegate(MRGSHelper.mInstance);
        // The game is launched again after the switch to "samsung", so that this launch runs with
        // the new store.
        launch();
        assertTrue(MRGSHelper.isSamsungBilling() && !MRGSHelper.isGoogleBilling());

        MRGSHelper.getProductInfo("coins_100|coins_500");
        assertEquals("MRGSHelper.productsLoadDidFinish(BillingNotAvailable)", awaitCall("MRGSHelper.productsLoadDidFinish("));
        assertEquals("samsungapps://ProductDetail/com.sec.android.iap",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The screen a buy opens when the IAP app is present is declared.
        Context app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, MRGSSamsungBillingActivity.class), 0));

        // A purchase reaches LuckyFields as the IapListener, which starts the install.
        MRGSHelper.buy("coins_100");
        LaunchedGame.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("samsungapps://ProductDetail/com.sec.android.iap",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
