/*
 * Sells through the Play Billing client and sends each purchase to a server receipt check before
 * consuming it. init must run before the other calls, since they use mClient directly.
 * getProductsInfo fills the sku caches that buyItem and checkOnServer look up. A purchase arriving
 * in onPurchasesUpdated is built into a request, parked in mChecking by sku and queued.
 * requestSuccess then consumes it and reports completion, while requestFail reports the failure
 * and keeps or drops the parked purchase. restoreTransaction feeds purchases still held by Google
 * Play back into the same check.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The Google Play store. A purchase Google Play reports is checked by the server
 * (BankCheckReceipt) and consumed once the server accepts it.
 */
class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener {
    static final String NAME = "google";
    static final String PAYLOG_TAG = "GoogleBilling ";

    private static MRGSGoogleBillingV2 sInstance;

    /**
     * Made once by init; null until then.
     */
    private BillingClient mClient;
    private MRGSBillingDelegate mDelegate;
    /**
     * Sku of the last buyItem call, used only to name the item when Google Play reports a failure
     * without purchases.
     */
    private String mBuyingSku;
    /**
     * Both maps are filled together by addProducts under the same sku key: mProducts holds the
     * public item, mSkuDetails the details that launchBillingFlow and the server check need.
     */
    private final Map<String, MRGSPurchaseItem> mProducts = new ConcurrentHashMap<String, MRGSPurchaseItem>();
    private final Map<String, SkuDetails> mSkuDetails = new ConcurrentHashMap<String, SkuDetails>();
    /** Purchases sent to the server check, by sku; consumed when the server accepts them. */
    private final Map<String, Purchase> mChecking = new ConcurrentHashMap<String, Purchase>();

    public static synchronized MRGSGoogleBillingV2 instance() {
        if (sInstance == null) {
            sInstance = new MRGSGoogleBillingV2();
        }
        return sInstance;
    }

    void init(Context context) {
        // A second init keeps the first client and its connection.
        if (mClient != null) {
            return;
        }
        mClient = BillingClient.newBuilder(context).setListener(this).build();
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The code is only logged; readiness is read later through isReady.
                MRGSLog.v("MRGSGoogleBillingV2 setup finished, code = " + responseCode);
            }
        });
    }

    boolean isAvailable() {
        return mClient != null && mClient.isReady();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String id) {
        return id != null ? mProducts.get(id) : null;
    }

    @Override
    public void getProductsInfo(ArrayList<String> idList) {
        mClient.querySkuDetailsAsync(idList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> detailsList) {
                // On any failure the delegate is still called, with an empty list.
                mDelegate.loadProductsDidFinished(MRGSGoogleBillingV2.this, addProducts(responseCode, detailsList));
            }
        });
    }

    private ArrayList<MRGSPurchaseItem> addProducts(int responseCode, List<SkuDetails> detailsList) {
        ArrayList<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>();
        if (responseCode == BillingClient.BillingResponseCode.OK && detailsList != null) {
            for (SkuDetails details : detailsList) {
                MRGSPurchaseItem item = new MRGSPurchaseItem();
                // dictionary keeps the whole product JSON, so fields such as price_amount_micros
                // stay reachable; the fields copied below default to an empty string when missing.
                item.dictionary = MRGSJson.mapWithString(details.getOriginalJson());
                item.sku = details.getSku();
                item.title = (String) item.dictionary.get("title", "");
                item.description = (String) item.dictionary.get("description", "");
                item.price = (String) item.dictionary.get("price", "");
                item.type = (String) item.dictionary.get("type", "");
                // A repeated sku replaces its earlier entry in both maps.
                mSkuDetails.put(item.sku, details);
                mProducts.put(item.sku, item);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void buyItem(String id) {
        SkuDetails details = mSkuDetails.get(id);
        // Products must first be loaded by getProductsInfo or restoreTransaction; an unknown id
        // fails at once without opening Google Play.
        if (details == null) {
            mDelegate.purchaseFail(this, null, "[Billing] Не удалось найти MRGSPurchaseItem с itemId=" + id);
            return;
        }
        // Set before the flow opens, so a later failure callback can name the item.
        mBuyingSku = id;
        mClient.launchBillingFlow(MRGService.instance().getCurrentActivity(), details);
    }

    @Override
    public void buyItem(String id, String type) {
        // The type is ignored; the kind of product comes from the cached details.
        buyItem(id);
    }

    @Override
    public void buyItem(MRGSPurchaseItem item) {
        buyItem(item.sku);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // OK with a purchase list sends each purchase to the server. Any other code, or OK with a
        // null list, reports one failure for the sku of the last buyItem, with a null item if
        // there was none.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                checkOnServer(purchase);
            }
        } else {
            MRGSPayLog.log(PAYLOG_TAG, "purchase failed, code = " + responseCode);
            mDelegate.purchaseFail(this, getProductInfo(mBuyingSku), "[Billing] Google Play response code " + responseCode);
        }
    }

    private void checkOnServer(Purchase purchase) {
        SkuDetails details = mSkuDetails.get(purchase.getSku());
        // Missing cached details or an empty request both end in an immediate failure, and nothing
        // is queued.
        Optional<? extends MRGSRequest> request = details == null ? Optional.<MRGSRequest>empty()
                : new MRGSPurchaseEvent(NAME, false).createPurchaseRequest(
                        details.getOriginalJson(), purchase.getOriginalJson(), purchase.getSignature());
        if (!request.isPresent()) {
            mDelegate.purchaseFail(this, getProductInfo(purchase.getSku()), "[Billing] Не удалось проверить покупку " + purchase.getSku());
            return;
        }
        // Stored before queueing so that the answer, keyed by sku, finds the purchase to consume;
        // a second purchase of the same sku replaces the first here.
        mChecking.put(purchase.getSku(), purchase);
        MRGSTransferManager.addToSendingBuffer(request.get().build());
    }

    /**
     * Sends the purchases Google Play still holds unconsumed to the server check again, after
     * loading their products (the check sends the product too).
     */
    @Override
    public void restoreTransaction() {
        // Asks Google Play synchronously for the purchases it still holds.
        final List<Purchase> purchases = mClient.queryPurchases();
        ArrayList<String> skus = new ArrayList<String>();
        for (Purchase purchase : purchases) {
            skus.add(purchase.getSku());
        }
        // With nothing held there is no product query and no delegate call.
        if (skus.isEmpty()) {
            return;
        }
        mClient.querySkuDetailsAsync(skus, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> detailsList) {
                // Details are loaded first because checkOnServer looks them up; a purchase whose
                // details did not load fails at once.
                addProducts(responseCode, detailsList);
                for (Purchase purchase : purchases) {
                    checkOnServer(purchase);
                }
            }
        });
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    void requestSuccess(String answer, String itemId, MRGSMap originalParams) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);
        // Removing the entry first means a repeated success for the same sku consumes nothing
        // more, though the delegate is still told.
        Purchase purchase = mChecking.remove(itemId);
        if (purchase != null) {
            mClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int code, String token) {
                    MRGSLog.v("MRGSGoogleBillingV2 consumed " + token + ", code = " + code);
                }
            });
        }
        // After a success the pay log is cleared; after a failure it is sent to the server along
        // with the answer.
        MRGSPayLog.instance().clear();
        mDelegate.purchaseComplete(this, getProductInfo(itemId), answer);
    }

    @Override
    void requestFail(String answer, String itemId, MRGSMap originalParams) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);
        // A refused receipt is dropped; after a network failure it stays for restore.
        if (answer.startsWith("[SrvAns]") && itemId != null) {
            // Example: an answer starting "[SrvAns]" removes the sku from mChecking; with any
            // other start the purchase stays parked, so a later success for that sku can still
            // consume it.
            mChecking.remove(itemId);
        }
        MRGSPayLog.instance().sendToServer(answer);
        mDelegate.purchaseFail(this, getProductInfo(itemId), answer);
    }
}
