/*
 * Adapts the Amazon in-app purchasing service to the MRGSBilling interface. A product data request
 * fills a cache of items keyed by sku, and a purchase is looked up in that cache. A successful
 * purchase first stores a receipt-to-user mapping in shared preferences, then is validated on a
 * background thread, and the outcome is reported through requestSuccess or requestFail. Those two
 * methods acknowledge fulfillment, drop the mapping and notify the delegate. Restoring is two
 * steps: a purchase updates response groups receipts by sku, then a second product data request is
 * sent, and its remembered request id routes the response to restore handling. setDelegate must be
 * called before any response arrives, because the callbacks call mDelegate directly.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Amazon billing.<br>
 * Billing flow:<br>
 * <ol>
 * <li>{@link MRGSBilling#setDelegate(MRGSBillingDelegate)} - set handler billing</li>
 * <li>{@link MRGSBilling#getProductsInfo(ArrayList)} - get product id list you can buy</li>
 * <li>{@link MRGSBillingDelegate#loadProductsDidFinished(MRGSBilling, ArrayList)} - get this event of billing delegate. Get list of products.</li>
 * <li>{@link MRGSBilling#buyItem(MRGSPurchaseItem)} - to start purchase from the list of goods to buy.</li>
 * <li>{@link MRGSBillingDelegate#purchaseComplete(MRGSBilling, MRGSPurchaseItem, String)} - take purchase away.</li>
 * </ol>
 */
public class MRGSAmazonBilling extends MRGSBilling {

    static final String PAYLOG_TAG = "AmazonBilling ";

    /**
     * Singleton created lazily by instance(), which also registers the purchasing listener once.
     */
    private static MRGSAmazonBilling mInstance;

    /**
     * Pairs a restored receipt with the user data from the same purchase updates response, so
     * re-validation can send the Amazon user id along with the receipt.
     */
    private static class RestoreInfo {
        Receipt  receipt;
        UserData userData;

        RestoreInfo(Receipt receipt, UserData userData){
            this.receipt  = receipt;
            this.userData = userData;
        }
    }

    /** Specific for listener - main thread modifier. */
    private static class UIDelegate implements MRGSBillingDelegate {

        private final MRGSBillingDelegate mDelegate;
        /**
         * Handler bound to the main looper, created in the constructor so callbacks from any
         * thread can be posted to the UI thread.
         */
        private final Handler mMainHandler;

        UIDelegate(MRGSBillingDelegate delegate) {
            mDelegate   = delegate;
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void loadProductsDidFinished(final MRGSBilling billing, final ArrayList<MRGSPurchaseItem> productList) {
            // When the wrapped delegate is null, callbacks are dropped silently, so
            // setDelegate(null) is accepted.
            if(mDelegate != null) {
                invokeInUiIfNeeded( new Runnable() {
                    @Override public void run() {
                        mDelegate.loadProductsDidFinished(billing, productList);
                    }
                });
            }
        }

        @Override
        public void purchaseComplete (final MRGSBilling billing, final MRGSPurchaseItem item, final String answer) {
            if(mDelegate != null) {
                invokeInUiIfNeeded( new Runnable() {
                    @Override public void run() {
                        mDelegate.purchaseComplete (billing, item, answer);
                    }
                });
            }
        }

        @Override
        public void purchaseFail     (final MRGSBilling billing, final MRGSPurchaseItem purchase, final String answer) {
            if(mDelegate != null) {
                invokeInUiIfNeeded( new Runnable() {
                    @Override public void run() {
                        mDelegate.purchaseFail (billing, purchase, answer);
                    }
                });
            }
        }

        /**
         * Runs the callback at once when already on the main thread; otherwise it is posted and
         * runs later, in posting order.
         */
        private void invokeInUiIfNeeded(Runnable runnable){
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                runnable.run();
            } else {
                mMainHandler.post(runnable);
            }
        }

    } // --- class UIDelegate

    private MRGSBillingDelegate mDelegate;

    /**
     * Cache of items from the latest successful product info response, keyed by sku; a concurrent
     * map because the listener and the validation threads both reach it.
     */
    private final Map<String, MRGSPurchaseItem> mProducts = new ConcurrentHashMap<String, MRGSPurchaseItem>();
    /**
     * Receipts from the latest purchase updates response, grouped by sku, kept only until the
     * matching product data response is handled.
     */
    private final Map<String, List<RestoreInfo>> mRestoreInfo = new ConcurrentHashMap<String, List<RestoreInfo>>();

    /**
     * Id of the product data request sent for restoring; null when no restore is pending.
     */
    private RequestId mRestoreRequestId;

    private MRGSAmazonBilling() {
        super();
    }

    /** Get singleton instance. */
    public static synchronized MRGSAmazonBilling instance() {
        if (mInstance == null) {
            mInstance = new MRGSAmazonBilling();
            // The listener is registered here, so there is exactly one registration for the
            // singleton's lifetime.
            mInstance.initListener();
        }
        return mInstance;
    }

    /** Set the delegate of payment system for invocation callbacks of MRGSAmazonBilling (see {@link MRGSBillingDelegate}). */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Every delegate is wrapped so that its callbacks always run on the main thread.
        mDelegate = new UIDelegate(delegate);
    }

    /** Get information about goods in PurchaseItem format.*/
    @Override
    public MRGSPurchaseItem getProductInfo(String id) {
        // Returns null for a null or empty id, or for a sku not cached by an earlier
        // getProductsInfo response.
        if (id != null && id.length() != 0  && mProducts.containsKey(id))
            return mProducts.get(id);
        return null;
    }

    /**
     * Information request on goods.<br>
     * Wait answer from {@link MRGSBillingDelegate#loadProductsDidFinished(MRGSBilling, ArrayList)}.
     * */
    @Override
    public void getProductsInfo(ArrayList<String> idList)
    {
        // Copying into a HashSet drops duplicate ids; idList must not be null. The result arrives
        // only in onProductDataResponse.
        PurchasingService.getProductData(new HashSet<String>(idList));
    }

    /** Buy the goods by ID at Amazon. Response only by callback.*/
    @Override
    public void buyItem(String id)
    {
        // No result is returned here; the outcome arrives in onPurchaseResponse.
        PurchasingService.purchase(id);
    }

    @Override
    public void buyItem(String id, String type)
    {
        // The type argument is ignored; Amazon purchases need only the sku.
        buyItem(id);
    }

    @Override
    public void buyItem(MRGSPurchaseItem product)
    {
        buyItem(product.sku);
    }


    /**
     * Get list all purchased goods.
     * Response only by callback of purchase of goods.
     * */
    @Override
    public void restoreTransaction()
    {
        // Passing true asks for all receipts, not only those since the last call; results arrive
        // in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }


    @Override
    public void onResume(){}

    @Override
    public void onPause(){}

    @Override
    void requestSuccess(String answer, String itemId, MRGSMap originalParams)
    {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);

        // The receipt id is read back from the POST transactionId that validatePurchaseOnServer
        // put into the request map.
        Object oReceiptId = originalParams.getFromPath("POST", "transactionId");
        String receiptId  = (oReceiptId != null) ? oReceiptId.toString() : null;

        if( receiptId != null ) {
            // Tells Amazon the item was delivered, then drops the stored mapping so a later
            // restore skips this receipt.
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(receiptId);
        }

        MRGSPayLog.instance().clear();

        MRGSPurchaseItem p = getProductInfo(itemId);
        if (p != null) {
            // The transaction id is written onto the shared cached item, so it stays on that
            // object after this call.
            p.transactionId = receiptId;
        }
        // p is null when itemId is not in the cache; the delegate still receives the answer.
        mDelegate.purchaseComplete(this, p, answer);

    }

    @Override
    void requestFail(String answer, String itemId, MRGSMap originalParams)
    {

        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);

        // Unlike the success path, originalParams may be null here.
        Object oReceiptId   = originalParams != null ? originalParams.getFromPath("POST", "transactionId") : null;
        String receiptId    = oReceiptId != null ? oReceiptId.toString() : null;

        // Only answers prefixed "[SrvAns]" remove the mapping; after any other failure the receipt
        // keeps its stored user id, so restoreTransaction can validate it again.
        if(answer.startsWith("[SrvAns]") && (receiptId != null)) {
            removeReceiptUserInfo(receiptId);
        }

        MRGSPayLog.instance().sendToServer(answer);

        MRGSPurchaseItem p = getProductInfo(itemId);
        if (p != null) {
            p.transactionId = receiptId;
        }
        mDelegate.purchaseFail(this, p, answer);

    }

    private void initListener() {

        final PurchasingListener listener = new PurchasingListener() {

            @Override
            public void onUserDataResponse(UserDataResponse ur) {}

            @Override
            public void onProductDataResponse(ProductDataResponse pdr) {
                // Routes by request id: with mRestoreRequestId null, equals is false and the
                // response goes to the product info path.
                if( pdr.getRequestId().equals(mRestoreRequestId)) {
                    onResponseForRestore(pdr);
                } else {
                    onResponseForProductsInfo(pdr);
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse pr) {

                switch (pr.getRequestStatus()) {
                case SUCCESSFUL:
                    // Purchase was successful!
                    saveReceiptUserInfo(pr.getReceipt());
                    // The sku must already be cached by getProductsInfo; if not, the failure is
                    // reported with a null item while the saved mapping remains.
                    MRGSPurchaseItem pi = getProductInfo(pr.getReceipt().getSku());
                    if ( pi != null) {
                        validatePurchaseOnServer(pi, pr.getReceipt(), pr.getUserData(), MRGSUsers.instance().getCurrentUserId());
                    }
                    else {
                        String errMsg = "[Billing] Не удалось найти MRGSPurchaseItem с itemId="+pr.getReceipt().getSku();
                        mDelegate.purchaseFail(MRGSAmazonBilling.this, null, errMsg);
                    }

                    break;
                // Every non-successful status is reported as a failure with a null item and a
                // message naming the case.
                case ALREADY_PURCHASED:
                    String errMsg = "[Billing] Товар уже куплен";
                    mDelegate.purchaseFail(MRGSAmazonBilling.this, null, errMsg);
                    break;
                case INVALID_SKU:
                    errMsg = "[Billing] Неправильный идентификатор торвара";
                    mDelegate.purchaseFail(MRGSAmazonBilling.this, null, errMsg);
                    break;
                default:
                    errMsg = "[Billing] Произошла ошибка при покупке товара";
                    mDelegate.purchaseFail(MRGSAmazonBilling.this, null, errMsg);
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse pur) {

                switch (pur.getRequestStatus()) {
                case SUCCESSFUL:
                    final Set<String> skuSet = new HashSet<String>(pur.getReceipts().size());
                    // Earlier restore data is discarded; each receipt is appended under its sku,
                    // and all share this response's user data.
                    mRestoreInfo.clear();
                    for (final Receipt r : pur.getReceipts()) {
                        skuSet.add(r.getSku());
                        if (!mRestoreInfo.containsKey(r.getSku())) {
                            mRestoreInfo.put(r.getSku(), new ArrayList<RestoreInfo>());
                        }
                        mRestoreInfo.get(r.getSku()).add(new RestoreInfo(r, pur.getUserData()));
                    }

                    // Receipts carry no product details, so product data is requested for their
                    // skus; with no receipts the id is reset and nothing is routed to restore
                    // handling.
                    if( !skuSet.isEmpty()) {
                        mRestoreRequestId = PurchasingService.getProductData(skuSet);
                    }
                    else {
                        mRestoreRequestId = null;
                    }

                    break;
                default:
                    break;
                }
            }
        };

        PurchasingService.registerListener(getContext(), listener);
    }

    /**
     * Builds the request on a new thread: GET carries the check action with the sku, POST carries
     * the receipt id, Amazon user id, item details and the local user id. In sandbox mode the
     * server is skipped and requestSuccess is called directly on that thread; otherwise the map is
     * queued for immediate secure sending.
     */
    private void validatePurchaseOnServer(final MRGSPurchaseItem itemInfo, final Receipt receipt, final UserData userData, final String userId) {
            new Thread(new Runnable() {
                public void run() {
                    MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");
                    MRGSMap itemMap = new MRGSMap();
                    itemMap.put("localizedDescription", itemInfo.description);
                    itemMap.put("localizedTitle", itemInfo.title);
                    itemMap.put("price", itemInfo.price);
                    itemMap.put("productIdentifier", itemInfo.sku);
                    MRGSMap resultData = new MRGSMap();
                    MRGSMap GETData = new MRGSMap();
                    GETData.put("action", "BankCheckReceipt");
                    GETData.put("sq", itemInfo.sku);
                    resultData.put("GET", GETData);
                    MRGSMap POSTData = new MRGSMap();
                    POSTData.put("transactionIdentifier", itemInfo.sku);
                    POSTData.put("transactionId", receipt.getReceiptId());
                    POSTData.put("transactionUser", userData.getUserId());
                    POSTData.put("product", itemMap);
                    POSTData.put("platform", "Android");
                    POSTData.put("billing", "amazon");
                    POSTData.put("userId",  userId);

                    POSTData.put("sandbox", PurchasingService.IS_SANDBOX_MODE);

                    resultData.put("POST", POSTData);
                    MRGSMap  sendSet = new MRGSMap();
                    sendSet.put("SEND_NOW", true);
                    sendSet.put("SECURE", true);
                    resultData.put("SENDING_PARAMS", sendSet);
                    if (PurchasingService.IS_SANDBOX_MODE) {
                        requestSuccess("[SANDBOX_MODE] Everything is OK", itemInfo.sku, resultData);
                    } else {
                        MRGSTransferManager.addToSendingBuffer(resultData);
                    }
                }}).start();
    }

    private void onResponseForProductsInfo(ProductDataResponse response){
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
            final Map<String, Product> productData = response.getProductData();
            ArrayList<MRGSPurchaseItem> products = new ArrayList<MRGSPurchaseItem>(productData.size());
            // Cleared before refilling, so skus missing from the latest response become unknown to
            // getProductInfo and to purchases.
            mProducts.clear();
            for (String key : productData.keySet()) {
                MRGSPurchaseItem purchaseItem = productToPurchaseItem(productData.get(key));
                products.add(purchaseItem);
                mProducts.put(purchaseItem.sku, purchaseItem);
            }
            mDelegate.loadProductsDidFinished(this, products);
            break;
        default:
            // Any failed status reports an empty list rather than an error.
            mDelegate.loadProductsDidFinished(this, new ArrayList<MRGSPurchaseItem>());
            break;
        }
    }

    private void onResponseForRestore(ProductDataResponse response) {
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
            final Map<String, Product> productData = response.getProductData();
            for (String key : productData.keySet()) {
                final MRGSPurchaseItem purchaseItem = productToPurchaseItem(productData.get(key));
                if (mRestoreInfo.containsKey(purchaseItem.sku)) {
                    for (RestoreInfo info : mRestoreInfo.get(purchaseItem.sku)) {
                        // The user id comes from the stored mapping, not the current user, so
                        // validation goes to the user who bought the item.
                        final String userId = getReceiptUserInfo(info.receipt);
                        // Receipts without a stored user id, such as ones not bought through this
                        // install or already fulfilled, read back as "" and are skipped.
                        if (userId.length() > 0) {
                            validatePurchaseOnServer(purchaseItem, info.receipt, info.userData, userId);
                        }
                    }
                }
            }
            break;
        default:
            break;

        }
        // Cleared whatever the status, so after a failed response restoreTransaction must be
        // called again.
        mRestoreInfo.clear();
        mRestoreRequestId = null;
    }

    private static Context getContext() {
        return MRGService.getAppContext();
    }

    private static MRGSPurchaseItem productToPurchaseItem(Product product) {
        MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem();
        purchaseItem.sku         = product.getSku();
        purchaseItem.price       = product.getPrice();
        purchaseItem.title       = product.getTitle();
        // The type is the name of the Amazon product type enum constant.
        purchaseItem.type        = product.getProductType().name();
        purchaseItem.description = product.getDescription();
        return purchaseItem.fillDictionary();
    }

    /**
     * Preferences file mapping receipt id to the user id current at purchase time.
     */
    private static final String RECEIPT_PREFERENCES = "amazon.receipt.preferences";

    private static void saveReceiptUserInfo(Receipt receipt) {
        final SharedPreferences prefs = MRGService.getSharedPreferences(RECEIPT_PREFERENCES);
        final SharedPreferences.Editor editor = prefs.edit();
        final String userId = MRGSUsers.instance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        // commit writes synchronously, so the mapping is stored before validation starts.
        editor.commit();
    }

    private static void removeReceiptUserInfo(String receiptId) {
        final SharedPreferences prefs = MRGService.getSharedPreferences(RECEIPT_PREFERENCES);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(receiptId);
        editor.commit();
    }

    private static String getReceiptUserInfo(Receipt receipt) {
        final SharedPreferences prefs = getContext().getSharedPreferences(RECEIPT_PREFERENCES, Context.MODE_PRIVATE);
        // Returns "" when no user id is stored for the receipt.
        return prefs.getString(receipt.getReceiptId(), "");
    }

    public static boolean isAvailable() {
        try {
            // Checks by reflection that the Amazon purchasing library is on the classpath,
            // returning false instead of throwing when it is absent.
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }

    }

}
