/*
 * Reports store purchases to Firebase Analytics when that library is on the class path.
 * createInstance returns one shared object. init must run before trackPurchase, which does nothing
 * until init has found the library and fetched its instance. trackPurchase turns the Google
 * product JSON into one ecommerce_purchase event.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

/** Purchase events to Firebase Analytics, reached by reflection (absent here: nothing is sent). */
class MRGSFirebaseAnalytics {
    private static final String LIB = "com.google.firebase.analytics.FirebaseAnalytics";
    private static MRGSFirebaseAnalytics instance;

    private Object firebaseAnalytics;

    static synchronized MRGSFirebaseAnalytics createInstance() {
        if (instance == null) {
            instance = new MRGSFirebaseAnalytics();
        }
        return instance;
    }

    void init(Context context) {
        if (MRGSReflection.isClassExists(LIB)) {
            firebaseAnalytics = MRGSReflection.invokeStaticMethodWithResult(LIB, "getInstance", new Class[]{Context.class}, context);
        } else {
            MRGSLog.v("MRGSFirebaseAnalytics: Firebase Analytics is not included");
        }
    }

    /** skuDetails is the Google product JSON; its price in micros and currency go with the event. */
    void trackPurchase(String skuDetails, String purchaseData, String signature, boolean firstPayment) {
        MRGSMap item = MRGSJson.mapWithString(skuDetails);
        // Nothing is sent without the analytics instance, when the product text is not a JSON
        // object, or when it has no price_amount_micros key.
        if (firebaseAnalytics == null || item == null || item.get("price_amount_micros") == null) {
            return;
        }
        Bundle params = new Bundle();
        // String.valueOf writes "null" when productId or the currency key is absent.
        params.putString("item_id", String.valueOf(item.get("productId")));
        // Micros to currency units: 990000 micros times 0.000001 gives 0.99. The value is parsed
        // from its text, so an Integer or a Long from MRGSJson both work.
        params.putDouble("value", Double.parseDouble(item.get("price_amount_micros").toString()) * 0.000001d);
        params.putString("currency", String.valueOf(item.get("price_currency_code")));
        params.putBoolean("first_payment", firstPayment);
        MRGSReflection.invokeDynamicMethod(firebaseAnalytics, "logEvent", new Class[]{String.class, Bundle.class}, "ecommerce_purchase", params);
    }
}
