/*
 * Keeps one process-wide store object and the name it was chosen by, and createInstance sets both
 * together under the class lock. instance() returns null until createInstance has run, and
 * isInstantiated tells which case holds. isBillingAvailable reads only the stored name, so before
 * any createInstance it checks Google Play. The abstract methods are what each store supplies, and
 * requestSuccess and requestFail are where the answer to a purchase request is handed back to the
 * store.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.util.ArrayList;

/**
 * Base of the stores. createInstance makes the store named by the "billing" setting ("google", the
 * default, "amazon" or "samsung"); instance() returns it.
 */
public abstract class MRGSBilling {
    private static MRGSBilling sInstance;
    private static String sBillingName = MRGSGoogleBillingV2.NAME;

    static synchronized void createInstance(String name) {
        if ("amazon".equals(name)) {
            sInstance = MRGSAmazonBilling.instance();
        } else if ("samsung".equals(name)) {
            sInstance = MRGSSamsungBilling.instance();
        } else {
            // Any other name, null included, falls back to Google and is stored as "google", so
            // getBillingName only ever returns one of the three names.
            name = MRGSGoogleBillingV2.NAME;
            sInstance = MRGSGoogleBillingV2.instance();
        }
        sBillingName = name;
    }

    public static synchronized MRGSBilling instance() {
        return sInstance;
    }

    static synchronized boolean isInstantiated() {
        return sInstance != null;
    }

    public static String getBillingName() {
        return sBillingName;
    }

    /** Whether the store in use can be reached on this device. */
    public static boolean isBillingAvailable(Context context) {
        if ("amazon".equals(sBillingName)) {
            return MRGSAmazonBilling.isAvailable();
        }
        if ("samsung".equals(sBillingName)) {
            // Samsung counts as available only when the IAP package is both installed and passes
            // its validity check.
            return MRGSSamsungBilling.isInstalledIapPackage(context) && MRGSSamsungBilling.isValidIAPPackage(context);
        }
        // Google is available only once its client has been built by init and reports ready;
        // before that this is false.
        return MRGSGoogleBillingV2.instance().isAvailable();
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract MRGSPurchaseItem getProductInfo(String id);

    public abstract void getProductsInfo(ArrayList<String> idList);

    public abstract void buyItem(String id);

    public abstract void buyItem(String id, String type);

    public abstract void buyItem(MRGSPurchaseItem item);

    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();

    abstract void requestSuccess(String answer, String itemId, MRGSMap originalParams);

    abstract void requestFail(String answer, String itemId, MRGSMap originalParams);

    /** The code is only logged; the answer reaches the store unchanged. */
    void requestFail(int code, String answer, String itemId, MRGSMap originalParams) {
        MRGSLog.v("MRGSBilling requestFail code = " + code);
        requestFail(answer, itemId, originalParams);
    }
}
