/* Stand-in for the Google Play Billing Library (com.android.billingclient.api); Google Play is absent here. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final String originalJson;
    private final String sku;

    public SkuDetails(String originalJson) {
        this.originalJson = originalJson;
        try {
            sku = new JSONObject(originalJson).getString("productId");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
