/* Stand-in for the Google Play Billing Library (com.android.billingclient.api); Google Play is absent here. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects at once and describes any product asked for, but takes no payment: every purchase
 * ends with ITEM_UNAVAILABLE unless a payer is set (only tests set one). Answers reach the
 * listeners on the main thread.
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    /** Takes the payment for a product; null when it is not paid. */
    public interface Payer {
        Purchase pay(SkuDetails skuDetails);
    }

    /**
     * By default nothing is paid, so every flow ends with ITEM_UNAVAILABLE; Play Billing has no
     * such hook.
     */
    public static Payer payer = skuDetails -> null;

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<Purchase>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            // With no Play service to bind, ready turns true only once the main looper runs this,
            // so isReady() is false right after startConnection.
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponseCode.OK);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(List<String> skus, SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : skus) {
            Map<String, String> json = new HashMap<String, String>();
            json.put("productId", sku);
            json.put("type", "inapp");
            json.put("title", sku);
            // Any id gets details, with the id as its title and no price, while Play returns only
            // products that exist.
            details.add(new SkuDetails(new JSONObject(json).toString()));
        }
        post(() -> detailsListener.onSkuDetailsResponse(BillingResponseCode.OK, details));
    }

    public int launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        // The payer runs at once on the caller's thread, and OK is returned even when it pays
        // nothing.
        final Purchase purchase = payer.pay(skuDetails);
        post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(BillingResponseCode.ITEM_UNAVAILABLE, null);
            } else {
                synchronized (purchases) {
                    purchases.add(purchase);
                }
                List<Purchase> list = new ArrayList<Purchase>();
                list.add(purchase);
                listener.onPurchasesUpdated(BillingResponseCode.OK, list);
            }
        });
        return BillingResponseCode.OK;
    }

    /** Purchases not consumed yet. */
    public List<Purchase> queryPurchases() {
        synchronized (purchases) {
            return new ArrayList<Purchase>(purchases);
        }
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        synchronized (purchases) {
            purchases.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
        }
        post(() -> consumeListener.onConsumeResponse(BillingResponseCode.OK, purchaseToken));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
