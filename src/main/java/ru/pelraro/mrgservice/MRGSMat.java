/*
 * Optional bridge to a tracking library reached only through reflection. setParam fills the
 * advertiser id, conversion key and duplicate flag from settings. init then checks that the
 * library class exists, creates the wrapped tracker and sets its user id, debug mode and duplicate
 * handling. Each later tracking call forwards to the wrapper only when isEnable holds and init has
 * built the tracker; otherwise it does nothing.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

class MRGSMat extends MRGSExtSDK {
    private _MobileAppTracker _mat = null;
    public boolean _duplicate = false;
    public String _AdvertiserId = "";
    public String _ConversionKey = "";

    @Override
    void init(Context ctx) {
        debug("init " + isEnable() + " aid " + _AdvertiserId + " ckey " + _ConversionKey + " dup " + _duplicate);
        if (isEnable()) {
            debug("MAT init");
            // Enabled in settings but absent from the classpath throws a RuntimeException instead
            // of running without tracking.
            if (!MRGSReflection.isClassExists("com.mobileapptracker.MobileAppTracker")) {
                throw new RuntimeException("MobileAppTracker is enabled in MRGService.xml but JAR-library does not included");
            }
            _mat = new _MobileAppTracker(ctx, _AdvertiserId, _ConversionKey);
            // The tracker's user id is the device OpenUDID from MRGSDevice.
            _mat.setUserId(MRGSDevice.instance().getOpenUDID());
            _mat.setDebugMode(isDebug());
            _mat.setAllowDuplicates(_duplicate);
            debug("SDK Version " + _mat.getSDKVersion());
        }
    }

    @Override
    protected void setParam(String key, String val) {
        debug("Settings " + key);
        // Only these three keys are read and any other key is ignored. The values must be set
        // before init, because isEnable and the tracker constructor read them there.
        if (key.equals("AdvertiserId")) {
            _AdvertiserId = val;
        } else if (key.equals("ConversionKey")) {
            _ConversionKey = val;
        } else if (key.equals("Duplicate")) {
            // Only the exact lowercase string "true" enables duplicates; "TRUE" or "1" leave it
            // false.
            _duplicate = val.equals("true");
        }
    }

    @Override
    String getSdkName() {
        return "MobileAppTracking";
    }

    @Override
    boolean isEnable() {
        // Needs the base switch, API level Gingerbread or higher, and both ids non-empty. With an
        // empty conversion key, init creates nothing and every tracking call is skipped.
        return super.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !_AdvertiserId.equals("") && !_ConversionKey.equals("");
    }

    void onStart() {
        trackAction("open");
    }
    
    /**
     * Reports a purchase goal with an empty reference id, passing the purchase data and signature
     * through unchanged.
     */
    void purchaseInfo(double revenue, String currencyCode, String purchaseData, String signature) {
        if (isEnable() && _mat != null) {
            _mat.trackAction("purchase", revenue, currencyCode, "", purchaseData, signature);
        }
    }

    void trackAction(String goal) {
        if (isEnable() && _mat != null) {
            debug("MAT action " + goal);
            _mat.trackAction(goal);
        }
    }

    void trackInstall() {
        if (isEnable() && _mat != null) {
            _mat.trackInstall();
        }
    }

    void trackUpdate() {
        if (isEnable() && _mat != null) {
            _mat.trackUpdate();
        }
    }

    /**
     * Builds a new reflected Tracker instance on each broadcast and invokes its onReceive with the
     * same context and intent.
     */
    void onReceive(Context context, Intent intent) {
        if (isEnable() && _mat != null) {
            MRGSReflection.Instance tracker = MRGSReflection.createInstance("com.mobileapptracker.Tracker");
            tracker.invokeMethod("onReceive", new Class[] {Context.class, Intent.class}, context, intent);
        }
    }

    /**
     * Each method calls the library method of the same name with explicit parameter types, so the
     * primitive boolean and double signatures are looked up rather than boxed ones.
     */
    private static class _MobileAppTracker {
        private MRGSReflection.Instance mInstance;

        private _MobileAppTracker(Context context, String advertizerId, String conversionKey) {
            mInstance = MRGSReflection.createInstance(
                    "com.mobileapptracker.MobileAppTracker",
                    new Class[] {Context.class, String.class, String.class},
                    context,
                    advertizerId,
                    conversionKey);
        }

        String getSDKVersion() {
            return (String)mInstance.invokeMethod("getSDKVersion");
        }

        void setUserId(String userId) {
            mInstance.invokeMethod("setUserId", new Class[] {String.class}, userId);
        }

        void setDebugMode(boolean value) {
            mInstance.invokeMethod("setDebugMode", new Class[] {boolean.class}, value);
        }

        void setAllowDuplicates(boolean value) {
            mInstance.invokeMethod("setAllowDuplicates", new Class[] {boolean.class}, value);
        }

        void trackAction(String goalName, double revenueAmount, String currencyCode, String refId, String inAppPurchaseData, String inAppSignature) {
            mInstance.invokeMethod(
                    "trackAction",
                    new Class[] {String.class, double.class, String.class, String.class, String.class, String.class},
                    goalName, revenueAmount, currencyCode, refId, inAppPurchaseData, inAppSignature);
        }

        void trackAction(String goalName) {
            mInstance.invokeMethod("trackAction", new Class[] {String.class}, goalName);
        }

        void trackInstall() {
            mInstance.invokeMethod("trackInstall");
        }

        void trackUpdate() {
            mInstance.invokeMethod("trackUpdate");
        }
    }
}
