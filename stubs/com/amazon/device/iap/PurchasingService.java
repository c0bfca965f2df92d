/* Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap); the Appstore is absent here. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.RequestStatus;

import java.util.ArrayList;
import java.util.Set;

/**
 * Without an Appstore nothing is sold: product data is not supported, every purchase fails, and
 * there are no receipts to restore. Answers reach the listener on the main thread.
 */
public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        post(() -> listener.onProductDataResponse(new ProductDataResponse(id, RequestStatus.NOT_SUPPORTED, null)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        post(() -> listener.onPurchaseResponse(new PurchaseResponse(id, RequestStatus.FAILED, null, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        post(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(id, RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), null)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable answer) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
