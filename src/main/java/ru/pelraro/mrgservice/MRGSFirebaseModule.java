/*
 * Connects purchase confirmations to Firebase analytics. init creates and initialises an
 * MRGSFirebaseAnalytics instance and registers this module as the transfer-manager delegate for
 * "BankCheckReceipt" answers. Each finished upload goes through uploadFinished. It drops answers
 * without "action" or with "errorText", reads the three Google purchase strings from the request's
 * SENDING_PARAMS, checks them, and passes them to trackPurchase with a first-payment flag. The
 * lifecycle callbacks and uploadFailed do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSFirebaseModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * Set only in init; uploadFinished uses it without a null check, so init must run before any
     * upload result arrives.
     */
    private MRGSFirebaseAnalytics mrgsFirebaseAnalytics;

    @Override
    public boolean init(MRGService mrgsService, Bundle options, Bundle sdkParams) {
        mrgsFirebaseAnalytics = MRGSFirebaseAnalytics.createInstance();
        mrgsFirebaseAnalytics.init(MRGService.getAppContext());

        mrgsService.registerTransferManagerDelegate("BankCheckReceipt", this);

        return true;
    }

    /**
     * Joins version and build with a colon, giving "4.2.5:11298" with the current constants.
     */
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    public void uploadFinished(String answer, MRGSMap params) {
        if (params == null) {
            return;
        }

        MRGSMap answerMap = MRGSJson.mapWithString(answer);

        if (answerMap == null) {
            return;
        }

        if (answerMap.valueForKey("action") == null) {
            return;
        }

        if (answerMap.valueForKey("errorText") != null) {
            return;
        }

        MRGSLog.v("MRGSFirebase trackPurchase " + answerMap);

        MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");

        if (sendingParams == null) {
            return;
        }

        String skuDetails = (String) sendingParams.get("GOOGLE_ITEM");
        String purchaseData = (String) sendingParams.get("GOOGLE_DATA");
        String dataSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");

        if (!checkPurchaseParams(skuDetails, purchaseData, dataSignature)) {
            return;
        }

        // The default of 0 means a missing flag counts as not a first payment; only the value 1
        // sets the flag to true.
        int firstPaymentUser = (Integer) answerMap.get("firstPaymentUser", 0);

        mrgsFirebaseAnalytics.trackPurchase(skuDetails,
                purchaseData,
                dataSignature,
                firstPaymentUser == 1);
    }

    /**
     * Walks the three values in a fixed order and returns false at the first one
     * MRGSStringUtils.isEmpty rejects, logging its label. For example, an empty purchaseData with
     * a good skuDetails logs "purchaseData", and the signature is never checked.
     */
    private boolean checkPurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        final List<Map.Entry<String, String>> paramsList = Arrays.asList(
                new AbstractMap.SimpleEntry<>("skuDetails", skuDetails),
                new AbstractMap.SimpleEntry<>("purchaseData", purchaseData),
                new AbstractMap.SimpleEntry<>("dataSignature", dataSignature)
        );

        for (final Map.Entry<String, String> entry : paramsList) {
            if (MRGSStringUtils.isEmpty(entry.getValue())) {
                MRGSLog.error(String.format("MRGSMyTracker:trackPurchaseEvent error %s is empty", entry.getKey()));
                return false;
            }
        }

        return true;
    }

    public void uploadFailed(MRGSMap parsedData, String error, MRGSMap
            requestParams) {

    }

    /***   Calls   ***/
    public void onStart(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    public void onAppStart(Activity activity) {

    }

    public void onAppStop(Activity activity) {
    }
    /*********************/

    /***    Methods   ***/
    public String getBuild() {
        return MRGSFirebaseVersion.FRAMEWORK_BUILD;
    }

    public String getName() {
        return "MRGSFirebaseModule";
    }

    public String getVersion() {
        return MRGSFirebaseVersion.FRAMEWORK_VERSION;
    }
    /*********************/
}
