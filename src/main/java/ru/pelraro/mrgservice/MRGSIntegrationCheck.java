/*
 * Collects flags that other SDK code raises as initialization, networking, billing, MyTracker and
 * advertising steps happen, and turns them into a text report of results, recommendations and
 * current settings. One shared instance holds the flags, and nothing resets them, so the report
 * shows whether a step ever happened since the instance was created. checkIntegration is the entry
 * point. Outside debug mode it refuses. If no request has yet succeeded, it first issues a server
 * data request and reports when that request ends; otherwise it reports at once. Each report goes
 * to the log and to the optional listener.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSIntegrationCheck {

    /**
     * Receives the finished report as plain text, or the refusal message when debug mode is off.
     */
    public interface MRGSIntegrationCheckListener {
        void onCheckIntegrationResult(String json);
    }

    /**
     * Lazy singleton: self is volatile so the double-checked locking in getInstance does not hand
     * out a partly built instance; lock guards creation only.
     */
    private static final Object lock = new Object();
    private static volatile MRGSIntegrationCheck self;

    /**
     * Every flag from here down starts false and only its own setter writes it, always to true,
     * except allExternalSdkInitialized.
     */
    private boolean mrgsInitWasCalled = false;
    private boolean onStartCalled = false;
    private boolean onStopCalled = false;
    private boolean idfaWasCallected = false;
    private boolean mrgsInitialized = false;
    private boolean atLeastOneNetworkRequestCompleted = false;
    private boolean networkRequestFailed = false;
    private boolean networkRequestCompletedSuccessfully = false;
    /**
     * Starts true and setSomeSdkWasNotInitialized can only clear it, so a single failing external
     * SDK marks the whole set as not started.
     */
    private boolean allExternalSdkInitialized = true;

    private boolean appsFlyerEnabled = false;
    private boolean myTrackerEnabled = false;
    private boolean myTrackerMetricsForwardingEnabled = false;
    private boolean myTrackerRegistrationEventCalled = false;
    private boolean myTrackerLoginEventCalled = false;
    private String myTrackerAppId = "";

    private boolean userAuthorizationSuccessfull = false;

    private boolean bankSendPaymentInfoCalled = false;
    private boolean bankLoadProductsCalled = false;
    private boolean bankRestoreProductsCalled = false;
    private boolean bankBuyProductCalled = false;

    private boolean firebaseNotificationsInitialized = false;
    private boolean firebasePushTokenSent = false;

    private boolean loadAdvertisingWasCalled = false;
    private boolean loadAdvertisingWasCalledWithLoadedAdvertising = false;
    private boolean showAdvertisingWasCalled = false;

    public static MRGSIntegrationCheck getInstance(){
        if(self == null) {
            synchronized (lock) {
                if (self == null) {
                    self = new MRGSIntegrationCheck();
                }
            }
        }
        return self;
    }

    void setMrgsInitWasCalled() {
        mrgsInitWasCalled = true;
    }

    void setMrgsInitialized() {
        mrgsInitialized = true;
    }

    void setSomeSdkWasNotInitialized() {
        allExternalSdkInitialized = false;
    }

    void setOnStartCalled() {
        onStartCalled = true;
    }

    void setOnStopCalled() {
        onStopCalled = true;
    }

    void setIdfaWasCallected() {
        idfaWasCallected = true;
    }

    void setNetworkRequestCompletedSuccessfully() {
        networkRequestCompletedSuccessfully = true;
    }

    void setNetworkRequestFailed() {
        networkRequestFailed = true;
    }

    void setAtLeastOneNetworkRequestCompleted() {
        atLeastOneNetworkRequestCompleted = true;
    }

    void setAppsFlyerEnabled() {
        appsFlyerEnabled = true;
    }

    void setMyTrackerEnabled() {
        myTrackerEnabled = true;
    }

    void setMyTrackerAppId(String appId) {
        myTrackerAppId = appId;
    }

    void setMyTrackerMetricsForwardingEnabled() {
        myTrackerMetricsForwardingEnabled = true;
    }

    void setUserAuthorizationSuccessfull() {
        userAuthorizationSuccessfull = true;
    }

    void setBankSendPaymentInfoCalled() {
        bankSendPaymentInfoCalled = true;
    }

    void setBankLoadProductsCalled() {
        bankLoadProductsCalled = true;
    }

    void setBankRestoreProductsCalled() {
        bankRestoreProductsCalled = true;
    }

    void setBankBuyProductCalled() {
        bankBuyProductCalled = true;
    }

    void setFirebaseNotificationsInitialized() {
        firebaseNotificationsInitialized = true;
    }

    void setFirebasePushTokenSent() {
        firebasePushTokenSent = true;
    }

    public void setLoadAdvertisingWasCalled() {
        loadAdvertisingWasCalled = true;
    }

    public void setLoadAdvertisingWasCalledWithLoadedAdvertising() {
        loadAdvertisingWasCalledWithLoadedAdvertising = true;
    }

    public void setShowAdvertisingWasCalled() {
        showAdvertisingWasCalled = true;
    }

    public void setMyTrackerRegistrationEventCalled() {
        myTrackerRegistrationEventCalled = true;
    }

    public void setMyTrackerLoginEventCalled() {
        myTrackerLoginEventCalled = true;
    }

    /**
     * True when payment info was sent, or when both loading products and buying were called;
     * restoring plays no part here and only affects its own recommendation. Example: load and buy
     * without payment info gives true, load alone gives false.
     */
    private boolean isAllBankMethodsWereCalled() {
        return bankSendPaymentInfoCalled ||
                (bankLoadProductsCalled && bankBuyProductCalled);
    }


    /**
     * When a listener is given, it gets exactly one result per call: right away in the first and
     * last branches, or from the delegate once the request finishes or fails.
     */
    void checkIntegration(final MRGSIntegrationCheckListener listener) {
        // Outside debug mode no report is built, and the refusal text goes to Android's log
        // directly rather than through MRGSLog.
        if(!MRGService._debug) {
            String res = "checkIntegration failed. Please enable debug mode";
            Log.d("MRGService", res);
            if(listener != null) {
                listener.onCheckIntegrationResult(res);
            }
        }
        else if (!networkRequestCompletedSuccessfully) {
            // Not yet successful: a delegate is registered under the "ServerData" key and a server
            // data request is started, so the report follows a fresh network round trip.
            MRGSTransferManager.MRGSTransferManagerDelegate serverDataHandler = new MRGSTransferManager.MRGSTransferManagerDelegate() {
                @Override
                public void uploadFailed(MRGSMap result, String error, MRGSMap request) {
                    // Each callback unregisters the delegate before reporting, so it handles one
                    // result and later ServerData traffic does not reach the listener again.
                    MRGService.instance().unregisterTransferManagerDelegate("ServerData", this);
                    String res = getCheckIntegrationString();
                    MRGSLog.d(res);
                    if(listener != null) {
                        listener.onCheckIntegrationResult(res);
                    }
                }

                @Override
                public void uploadFinished(String result, MRGSMap request) {
                    MRGService.instance().unregisterTransferManagerDelegate("ServerData", this);
                    MRGSMap responseMap = MRGSJson.mapWithString(result);
                    // Success is recorded only when the body parses as JSON holding a "response"
                    // map; a reply without it still yields a report, with the success flag
                    // unchanged.
                    if (responseMap != null) {
                        MRGSMap response = (MRGSMap) responseMap.valueForKey("response");
                        if (response != null) {
                            MRGSIntegrationCheck.getInstance().setNetworkRequestCompletedSuccessfully();
                        }
                    }

                    String res = getCheckIntegrationString();
                    MRGSLog.d(res);
                    if(listener != null) {
                        listener.onCheckIntegrationResult(res);
                    }
                }
            };
            // The delegate is registered before the request starts, so a fast reply cannot arrive
            // before it is in place.
            MRGService.instance().registerTransferManagerDelegate("ServerData", serverDataHandler);
            MRGSServerData.instance().loadFakeData();
        } else {
            String res = getCheckIntegrationString();
            MRGSLog.d(res);
            if(listener != null) {
                listener.onCheckIntegrationResult(res);
            }
        }
    }

    /**
     * Places results, recommendations and settings between banner lines; no newline follows the
     * recommendations because each of their lines already ends with one.
     */
    private String getCheckIntegrationString() {
        StringBuilder stringBuilder = new StringBuilder()
            .append("checkIntegration")
            .append("\n")
            .append("---------------------------------------------------------------------------")
            .append("\n")
            .append("---------------------- [MRGS INTEGRATION CHECK] ---------------------------")
            .append("\n")
            .append("---------------------------------------------------------------------------")
            .append("\n")
            .append("MRGS integration check results: ")
            .append("\n")

            .append(getIntegrationCheck())

            .append("\n")
            .append("---------------------------------------------------------------------------")
            .append("\n")
            .append("MRGS integration recomendations:")
            .append("\n")

            .append(getRecomendations())

            .append("---------------------------------------------------------------------------")
            .append("\n")
            .append("MRGS settings: ")
            .append("\n")

            .append(getMRGSSettings())

            .append("\n")
            .append("---------------------------------------------------------------------------")
            .append("\n")

            .append("------------------ [MRGS INTEGRATION CHECK FINISHED] ----------------------")
            .append("\n")
            .append("---------------------------------------------------------------------------")
            .append("\n");

        return stringBuilder.toString();
    }

    private String getIntegrationCheck() {
        StringBuilder builder = new StringBuilder();

        builder.append("\nMRGSFrameworkVersion:");
        builder.append("\n\tMRGSVersion: 4.2.5");
        builder.append("\n\tMRGSBuild: 11298");

        builder.append("\nBaseSettings:");
        builder.append("\n\tappID: " + MRGSApplication.instance().getAppId());
        builder.append("\n\tappSecret: " + MRGSApplication.instance().getAppSecret());
        builder.append("\n\tisTestDevice: " + MRGSDevice.instance().getTestDevice());
        // The deviceID line is added only when the advertising id is not empty.
        if (!MRGSStringUtils.isEmpty(MRGSDevice.instance().getAdvertisingId()))
            builder.append("\n\tdeviceID: " + MRGSDevice.instance().getAdvertisingId());

        builder.append("\nInitialisationProcess:");
        builder.append("\n\tallExternalSDKStarted: " + allExternalSdkInitialized);
        builder.append("\n\tmrgsInitWasCalled: " + mrgsInitWasCalled);
        builder.append("\n\tonStartCalled: " + onStartCalled);
        builder.append("\n\tonStopCalled: " + onStopCalled);
        builder.append("\n\tadvertising identifier collected: " + idfaWasCallected);
        builder.append("\n\tmrgsInitialized: " + mrgsInitialized);
        builder.append("\n\tnetworkRequestCompletedSuccessfully: " + networkRequestCompletedSuccessfully);
        builder.append("\n\tatLeastOneNetworkRequestCompleted: " + atLeastOneNetworkRequestCompleted);

        builder.append("\nMyTrackerSettings:");
        builder.append("\n\tMyTrackerEnabled: " + myTrackerEnabled);
        builder.append("\n\tMyTrackerMetricsForwardingEnabled: " + myTrackerMetricsForwardingEnabled);
        builder.append("\n\tMyTrackerRegistrationEventSent: " + myTrackerRegistrationEventCalled);
        builder.append("\n\tMyTrackerLoginEventSent: " + myTrackerLoginEventCalled);

        builder.append("\nBank:");
        builder.append("\n\tAllBankMethodsWasCalled: " + isAllBankMethodsWereCalled());
        // Printed as the negation of bankSendPaymentInfoCalled: once payment info has been sent,
        // this line reads false.
        builder.append("\n\tPaymentsAreHeldByMRGS: " + !bankSendPaymentInfoCalled);

        builder.append("\nUsers:");
        builder.append("\n\tuserAuthorizationSuccessfull: " + userAuthorizationSuccessfull);

        builder.append("\nAdvertising:");
        builder.append("\n\tloadAdvertisingWasCalled: " + loadAdvertisingWasCalled);
        builder.append("\n\tloadAdvertisingWasCalledWithLoadedAdvertising: " + loadAdvertisingWasCalledWithLoadedAdvertising);
        builder.append("\n\tshowAdvertisingWasCalled: " + showAdvertisingWasCalled);

        return builder.toString();
    }

    /**
     * Two early returns: if init was never called, or never finished, only that one line comes
     * back and every later check is skipped. Otherwise each failing check adds one line ending in
     * a newline.
     */
    private String getRecomendations() {
        StringBuilder builder = new StringBuilder();

        if (!mrgsInitWasCalled) {
            builder.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.").append("\n");
            return builder.toString();
        }

        if (!mrgsInitialized) {
            builder.append("MRGS initialization was not finished. Please, look for some exceptions in log.").append("\n");
            return builder.toString();
        }

        if (MRGSDevice.instance().getTestDevice()) {
            builder.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.").append("\n");
        }

        if (!allExternalSdkInitialized) {
            builder.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.").append("\n");
        }

        // Adds at most one network line: one when no request completed at all, another when
        // requests completed but none succeeded.
        if (!atLeastOneNetworkRequestCompleted) {
            builder.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.").append("\n");
        } else if (!networkRequestCompletedSuccessfully) {
            builder.append("Network request failed . Please check initialization params: MRGS APP_ID and MRGS SIGNATURE").append("\n");
        }

        // Billing advice appears only when the combined bank test fails, and then one line for
        // each missing call, restore included.
        if (!isAllBankMethodsWereCalled()) {
            if (!bankSendPaymentInfoCalled) {
                builder.append("If You are not using MRGS Billing API, please provide purchase info with method MRGSMetrics.AddPurchase.").append("\n");
            }
            if (!bankLoadProductsCalled) {
                builder.append("If You are using MRGS Billing API, please call getProductsInfoWithTypes (or loadProductsInfo in Unity) method to load information about bank products.").append("\n");
            }
            if (!bankBuyProductCalled) {
                builder.append("If You are using MRGS Billing API, please call buyItem (or addPayment in Unity) method to make a purchase.").append("\n");
            }
            if (!bankRestoreProductsCalled) {
                builder.append("If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.").append("\n");
            }
        }

        // These two advertising checks exclude each other; calling both load and show, or neither,
        // adds nothing.
        if (!loadAdvertisingWasCalled && showAdvertisingWasCalled) {
            builder.append("Only show advertising method call was detected. You should call load advertising method before show advertising method.").append("\n");
        }

        if (loadAdvertisingWasCalled && !showAdvertisingWasCalled) {
            builder.append("Only load advertising method call was detected. You should call show method to display mrgs advertising.").append("\n");
        }

        // Added whenever MyTracker is disabled, so without it the all-passed line is never
        // reached.
        if (!myTrackerEnabled) {
            builder.append("MyTracker is disabled. MyTracker is required to be integrated. So, either you forgot to set it up, or you are integrating it separately from MRGS.").append("\n");
        }

        // Example: init called and finished, not a test device, all SDKs started, a successful
        // request, payment info sent, no ad calls and MyTracker enabled leave the builder empty,
        // so only the all-passed line is returned.
        if (builder.length() == 0) {
            builder.append("All checks have passed correctly.\n");
        }
        return builder.toString();
    }

    private String getMRGSSettings() {
        // Both lines are the toString of option objects from the current MRGService settings, each
        // preceded by a tab.
        String mrgsSdk = "\t" + MRGService.instance().getSettings().getOptions().toString() + "\n";
        String extSdk = "\t" + MRGService.instance().getSettings().getExtSdkOptions().toString() + "\n";

        return mrgsSdk + "MRGS external SDK settings:\n" + extSdk;
    }
}
