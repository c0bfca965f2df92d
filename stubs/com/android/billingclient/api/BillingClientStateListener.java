/* Stand-in for the Google Play Billing Library (com.android.billingclient.api); Google Play is absent here. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
