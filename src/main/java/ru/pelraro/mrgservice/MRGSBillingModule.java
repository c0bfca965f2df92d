/*
 * Module that sets up billing from init options and passes receipt-check answers to the
 * MRGSBilling singleton as success or failure. init stores the instance, registers for
 * BankCheckReceipt, creates the billing instance from the billing option and copies Samsung SDK
 * parameters. It then starts the backend chosen by name: Google billing v2 is initialized, and for
 * samsung the mode is set only when the Samsung SDK wrapper reports itself enabled. Activity start
 * and stop become billing resume and pause once a billing instance exists.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    private static MRGSBillingModule self;

    private MRGSSamsungSDK samsungBillingSdk = new MRGSSamsungSDK();

    @Override
    public String getName() {
        return MRGSBillingModule.class.getSimpleName();
    }

    @Override
    public String getVersion() {
        return "4.2.5";
    }

    @Override
    public String getBuild() {
        return "11298";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService mrgsService, Bundle options, Bundle sdkParams) {
        self = this;
        mrgsService.registerTransferManagerDelegate("BankCheckReceipt", this);
        // Billing must be created here, before getBillingName is read below.
        boolean optOk = updateOptions(options);
        boolean sdkOpt = updateSdkParams(sdkParams);

        if (MRGSBilling.instance().getBillingName().equals(MRGSGoogleBillingV2.NAME)) {
            MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());
        }

        if (MRGSBilling.instance().getBillingName().equals("samsung")
                && samsungBillingSdk.isEnable()) {
            MRGSSamsungBilling.setMode(samsungBillingSdk.getOperationMode());
        }

        // True only when both steps succeeded. updateSdkParams always returns true, so the result
        // follows updateOptions.
        return optOk & sdkOpt;
    }

    @Override
    public void onStart(Activity appContext) {
        // Guarded so that nothing happens when no billing instance was created, for example when
        // options lacked billing.
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onResume();
        }
    }

    @Override
    public void onStop(Activity appContext) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onPause();
        }
    }

    @Override
    public void onAppStart(Activity appContext) {

    }

    @Override
    public void onAppStop(Activity appContext) {

    }

    /**
     * Creates the billing instance named by the billing option. A null bundle or a missing key
     * returns false and creates nothing.
     */
    boolean updateOptions(Bundle gMap) {
        MRGSLog.function();
        if (gMap == null) {
            return false;
        }

        if (gMap.containsKey("billing")) {
            MRGSBilling.createInstance((String) gMap.get("billing"));
        } else {
            MRGSLog.error("MRGSBillingModule updateOptions billing is empty");
            return false;
        }

        return true;
    }

    /**
     * Copies each key of the sub-bundle named after the Samsung SDK into the wrapper as a string.
     * A missing sub-bundle is not an error.
     */
    boolean updateSdkParams(Bundle gMap) {
        MRGSLog.function();

        Bundle skdBundle = gMap.getBundle(samsungBillingSdk.getSdkName());
        if (skdBundle != null) {
            Set<String> extraParamsKeys = skdBundle.keySet();

            for (String key : extraParamsKeys) {
                samsungBillingSdk.setParam(key, skdBundle.getString(key));
            }
        }

        return true;
    }

    @Override
    public void uploadFinished(String strData, MRGSMap params) {
        MRGSLog.v("MRGSBillingModule uploadFinished");
        MRGSMap data = MRGSJson.mapWithString(strData);
        if (data != null && data.valueForKey("action") != null) {
            if (MRGSBilling.isInstantiated()) {
                Object paymentStatOnly = params.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
                // A missing PAYMENT_STAT_ONLY counts as false; when it is true, billing is not
                // told about the answer.
                if (paymentStatOnly != null ? !(Boolean) paymentStatOnly : true) {
                    Object error = data.valueForKey("errorText");
                    Object sq = data.valueForKey("sq");

                    // A server errorText becomes failure code 5 with an [SrvAns] prefix; otherwise
                    // the response text is passed on as a success. In both cases a missing sq
                    // becomes an empty string.
                    if (error != null) {
                        String errorStr = error.toString();

                        MRGSBilling.instance().requestFail(
                                5,
                                "[SrvAns]" + errorStr,
                                sq != null ? sq.toString() : "",
                                params);
                    } else {
                        MRGSBilling.instance().requestSuccess(
                                data.valueForKey("response").toString(),
                                sq != null ? sq.toString() : "",
                                params);
                    }
                }
            } else {
                MRGSLog.v("MRGSBillingModule no billing instance");
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap parsedData, String error, MRGSMap requestParams) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        // The failed request's action and sq are read from parsedData under params, then GET. If
        // that path is missing, nothing is reported.
        MRGSMap params = parsedData != null ? (MRGSMap) parsedData.valueForKey("params") : null;
        MRGSMap getParams =  params != null ? (MRGSMap) params.valueForKey("GET") : null;

        if (getParams != null) {
            String action   = (String) getParams.valueForKey("action");

            if (MRGSBilling.isInstantiated()) {
                MRGSPayLog.log("uploadFailed", action + " - " + error);
                if (error != null) {
                    // Network failures use code 6, distinct from the server-error code 5, and pass
                    // the request parameters through.
                    MRGSBilling.instance().requestFail(
                            6,
                            "[NetProblem] " + action + " - " + error,
                            (String) getParams.valueForKey("sq"),
                            requestParams
                    );
                }
            }
        }

    }
}
