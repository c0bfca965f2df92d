package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Billing through MRGSBilling and its delegate, on the store the settings pick (google). */
@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {
    private final List<String> results = new ArrayList<>();
    private ArrayList<MRGSPurchaseItem> products;
    private Activity activity;

    private final MRGSBillingDelegate recorder = new MRGSBillingDelegate() {
        @Override
        public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> productList) {
            products = productList;
        }

        @Override
        public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            results.add("complete " + item.sku);
        }

        @Override
        public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            results.add("fail " + (item != null ? item.sku : null) + " " + answer);
        }
    };

    @Before
    public void startService() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        activity.getSharedPreferences("HOST_SETTINGS", 0).edit().putString("HOST", "127.0.0.1:" + closedPort + "/").commit();
        MRGService.service(activity, null, "APP_ID", "APP_SECRET");
        MRGSBilling.createInstance("google");
        MRGSBilling.instance().setDelegate(recorder);
        waitFor(() -> MRGSBilling.isBillingAvailable(activity));
    }

    @After
    public void unpay() {
        BillingClient.payer = details -> null;
        // service() switches the log buffer on (crashReports); other tests expect it off.
        MRGSLog.getLogBuffer().setEnabled(false);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private void loadProducts() throws InterruptedException {
        MRGSBilling.instance().getProductsInfo(new ArrayList<>(Arrays.asList("coins_100", "coins_500")));
        waitFor(() -> products != null);
    }

    @Test
    public void billingSettingPicksTheStore() {
        MRGSBillingModule module = new MRGSBillingModule();
        assertTrue(MRGSBilling.instance() instanceof MRGSGoogleBillingV2);

        Bundle options = new Bundle();
        options.putString("billing", "amazon");
        assertTrue(module.updateOptions(options));
        assertSame(MRGSAmazonBilling.instance(), MRGSBilling.instance());
        assertEquals("amazon", MRGSBilling.getBillingName());

        options.putString("billing", "samsung");
        module.updateOptions(options);
        assertSame(MRGSSamsungBilling.instance(), MRGSBilling.instance());
        assertFalse(MRGSBilling.isBillingAvailable(activity));

        assertFalse(module.updateOptions(new Bundle()));
    }

    @Test
    public void productListGivesItemsWithTheirDictionary() throws Exception {
        loadProducts();

        assertEquals(2, products.size());
        assertEquals("coins_500", products.get(1).dictionary.get("productId"));
        assertEquals("coins_500", MRGSBilling.instance().getProductInfo("coins_500").sku);

        // Amazon without an Appstore: an empty list, not null.
        MRGSBilling.createInstance("amazon");
        MRGSBilling.instance().setDelegate(recorder);
        products = null;
        loadProducts();
        assertTrue(products.isEmpty());
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        loadProducts();
        MRGSBilling.instance().buyItem("coins_100");

        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0), results.get(0).startsWith("fail coins_100 [Billing]"));

        MRGSBilling.createInstance("amazon");
        MRGSBilling.instance().setDelegate(recorder);
        MRGSBilling.instance().buyItem("coins_100");
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1), results.get(1).startsWith("fail null [Billing]"));
    }

    @Test
    public void paidPurchaseIsDecidedByTheServerCheck() throws Exception {
        BillingClient.payer = details -> new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + details.getSku()
                + "\",\"purchaseTime\":1,\"purchaseToken\":\"token1\"}", "signature1");
        final MRGSMap[] sent = new MRGSMap[1];
        MRGService.instance().registerTransferManagerDelegate("BankCheckReceipt", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String answer, MRGSMap request) {
            }

            @Override
            public void uploadFailed(MRGSMap parsedData, String error, MRGSMap request) {
                sent[0] = request;
            }
        });
        loadProducts();
        MRGSBilling.instance().buyItem("coins_100");

        // Nothing listens on the host: the secure request fails and the purchase with it.
        waitFor(() -> sent[0] != null && !results.isEmpty());
        assertEquals("coins_100", sent[0].getFromPath("GET", "sq"));
        assertEquals("GPA.1", sent[0].getFromPath("POST", "transactionId"));
        assertEquals(true, sent[0].getFromPath("SENDING_PARAMS", "SECURE"));
        assertEquals("signature1", sent[0].getFromPath("SENDING_PARAMS", "GOOGLE_SIGNATURE"));
        assertTrue(results.get(0), results.get(0).startsWith("fail coins_100 [NetProblem] BankCheckReceipt"));

        // The server's answer to that request decides.
        MRGSBillingModule module = new MRGSBillingModule();
        int n = results.size();
        module.uploadFinished("{\"action\":\"BankCheckReceipt\",\"response\":{},\"sq\":\"coins_100\"}", sent[0]);
        module.uploadFinished("{\"action\":\"BankCheckReceipt\",\"errorText\":\"not paid\",\"sq\":\"coins_100\"}", sent[0]);
        assertEquals("complete coins_100", results.get(n));
        assertEquals("fail coins_100 [SrvAns]not paid", results.get(n + 1));
        assertNotNull(sent[0].getFromPath("SENDING_PARAMS", "GOOGLE_ITEM"));
    }
}
