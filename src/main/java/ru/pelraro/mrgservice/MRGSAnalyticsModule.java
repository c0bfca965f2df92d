/*
 * Module wrapper that creates and initializes the MRGSAnalytics singleton, forwards app start and
 * activity stop to it, and turns successful receipt-check answers into purchase analytics. It
 * listens to the BankCheckReceipt request type, which MRGSBillingModule also registers for. Google
 * purchase details are preferred. A Samsung item is used only when any of the three Google strings
 * is null or empty.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSAnalyticsModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public String getName() {
        return MRGSAnalyticsModule.class.getSimpleName();
    }

    @Override
    public String getVersion() {
        return MRGSAnalyticsVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSAnalyticsVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService mrgsService, Bundle options, Bundle sdkParams) {
        // Creation must come before getInstance, which otherwise logs an error and returns null.
        MRGSAnalytics.createInstance();

        mrgsService.registerTransferManagerDelegate("BankCheckReceipt", this);

        // The module's init result is the analytics init result.
        return MRGSAnalytics.getInstance().init(mrgsService, options, sdkParams);
    }

    @Override
    public void onStart(Activity appContext) {
        // NOP
    }

    @Override
    public void onStop(Activity appContext) {
        // Called on each activity stop; onStart does nothing.
        MRGSAnalytics.getInstance().trackOnStop();
    }

    @Override
    public void onAppStart(Activity appContext) {
        MRGSAnalytics.getInstance().trackAppStart();
    }

    @Override
    public void onAppStop(Activity appContext) {
        // NOP
    }

    @Override
    public void uploadFinished(String strData, MRGSMap params) {
        if (params == null) {
            return;
        }

        MRGSMap data = MRGSJson.mapWithString(strData);

        // Only answers with an action and no errorText are tracked, so failed receipt checks
        // produce no purchase event.
        if (data != null && data.valueForKey("action") != null) {
            if (data.valueForKey("errorText") != null) {
                return;
            }

            MRGSLog.v("MRGSAnalytics trackPurchase " + data);

            // The request's original parameters come back in params under SENDING_PARAMS; without
            // them there is nothing to report.
            MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");

            if (sendingParams == null) {
                return;
            }

            String skuDetails = (String) sendingParams.get("GOOGLE_ITEM");
            String purchaseData = (String) sendingParams.get("GOOGLE_DATA");
            String dataSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");

            if (checkPurchaseParams(skuDetails, purchaseData, dataSignature)) {
                MRGSAnalytics.getInstance().trackPurchase(skuDetails, purchaseData, dataSignature);
            } else {
                MRGSMap samsungItem = (MRGSMap) sendingParams.get("SAMSUNG_ITEM");
                if (samsungItem != null) {
                    MRGSAnalytics.getInstance().trackSamsungPurchase(samsungItem);
                }
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap parsedData, String error, MRGSMap requestParams) {
        // NOP
    }

    /**
     * Returns false at the first null or empty value and logs its name; for example, an empty
     * purchaseData logs purchaseData and stops the check there.
     */
    private boolean checkPurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        List<Map.Entry> params = Arrays.asList(
                new AbstractMap.SimpleEntry<>("skuDetails", skuDetails),
                new AbstractMap.SimpleEntry<>("purchaseData", purchaseData),
                new AbstractMap.SimpleEntry<>("dataSignature", dataSignature)
        );

        for (Map.Entry entry : params) {
            if (MRGSStringUtils.isEmpty((CharSequence) entry.getValue())) {
                MRGSLog.error(String.format("MRGSMyTracker:trackPurchaseEvent error %s is empty", entry.getKey()));
                return false;
            }
        }

        return true;
    }
}
