/*
 * Feeds install, registration and purchase events to two attribution SDK wrappers, one for
 * AppsFlyer and one for Google conversion. createInstance must run before getInstance, which
 * otherwise logs an error and returns null. init then copies per-SDK parameter bundles into each
 * wrapper and initializes both with the application context. App-start tracking keeps a small
 * record (bundle identifier, register time, last login time) in user defaults. The record is
 * archived, encoded with a key from MRGSDefine and Base64-wrapped, and it tells a first run apart
 * from a later effective registration. Purchases arrive as store JSON and are reported with the
 * price in currency units.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.util.Base64;

import java.util.Map;
import java.util.Set;

public class MRGSAnalytics {
    /**
     * Key under which the encoded app-info record is stored in user defaults.
     */
    private final static String ServiceAppKey = "MRGServiceApplication";
    private static final String AnalyticsKey = "MRGServiceApplication";
    private final static String BundleIdentifierKey = "applicationBundleIdentifier";
    private final static String LoginTimeKey = "applicationLoginTime";
    private final static String RegisterTimeKey = "applicationRegisterTime";
    /**
     * User-defaults flag set once an effective registration has been reported, so that event is
     * reported at most once.
     */
    private final static String EffectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";

    private MRGSAppsFlyer appsFlyer = new MRGSAppsFlyer();
    private MRGSGoogleConversion googleConversion = new MRGSGoogleConversion();

    private static MRGSAnalytics instance;

    public static MRGSAnalytics getInstance() {
        if (instance == null) {
            MRGSLog.error("MRGSAnalytics getInstance called before init!!!");
        }

        return instance;
    }

    static void createInstance() {
        instance = new MRGSAnalytics();
    }

    /**
     * options is not read here. A missing or empty sdkParams only skips the parameter copying. A
     * RuntimeException from either SDK init makes the result false, and if appsFlyer throws,
     * googleConversion is not initialized.
     */
    boolean init(MRGService mrgService, Bundle options, Bundle sdkParams) {
        updateSdkOptions(sdkParams);

        try {
            appsFlyer.init(MRGService.getAppContext());
            googleConversion.init(MRGService.getAppContext());
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSAnalytics init error", e);
            return false;
        }

        return true;
    }

    /**
     * Returns false without touching either wrapper when sdkParams is null or empty; init does not
     * act on the result.
     */
    private boolean updateSdkOptions(Bundle sdkParams) {
        if (sdkParams == null || sdkParams.isEmpty()) {
            MRGSLog.error("MRGSAnalytics updateSdkOptions sdkParams is null or empty");
            return false;
        }

        setExtSdkParams(appsFlyer, sdkParams);
        setExtSdkParams(googleConversion, sdkParams);

        return true;
    }

    private void setExtSdkParams(MRGSExtSDK extSDK, Bundle sdkParams) {
        // Each wrapper reads the sub-bundle named after its getSdkName. Every key in it is passed
        // on through getString, so a non-string value arrives as null.
        Bundle extSdkParams = sdkParams.getBundle(extSDK.getSdkName());

        if (extSdkParams != null) {
            Set<String> extraParamsKeys = extSdkParams.keySet();

            for (String key : extraParamsKeys) {
                extSDK.setParam(key, extSdkParams.getString(key));
            }
        }
    }

    /**
     * Custom events go to AppsFlyer only.
     */
    public void sendEvent(String name, Map<String, Object> values) {
        appsFlyer.sendEvent(name, values);
    }

    void trackPurchase(String skuDetails, String purchaseData, String dataSignature) {
        MRGSMap json = MRGSJson.mapWithString(skuDetails);

        if (json == null) {
            return;
        }

        Object productId = json.get("productId");
        Object priceAmountMicros = json.get("price_amount_micros");
        Object priceCurrencyCode = json.get("price_currency_code");
        Object type = json.get("type");

        // If any of the four fields is missing, the purchase is dropped without logging.
        if (!(productId != null && priceAmountMicros != null && priceCurrencyCode != null && type != null)) {
            return;
        }

        // Store prices come in micro-units: price_amount_micros 4990000 gives 4.99.
        double price = Double.valueOf(priceAmountMicros.toString()) * 0.000001d;
        String currency = priceCurrencyCode.toString();

        getAppsFlyer().sendPurchase(price, currency);
        // Google conversion gets only a purchase signal, with no price.
        getGoogleConversion().trackPurchase();
    }

    /**
     * Same extraction as trackPurchase, but the Samsung item is already a map and only AppsFlyer
     * is told.
     */
    void trackSamsungPurchase(MRGSMap item) {
        if (item == null) {
            return;
        }

        Object productId = item.get("productId");
        Object priceAmountMicros = item.get("price_amount_micros");
        Object priceCurrencyCode = item.get("price_currency_code");
        Object type = item.get("type");

        if (!(productId != null && priceAmountMicros != null && priceCurrencyCode != null && type != null)) {
            return;
        }

        double price = Double.valueOf(priceAmountMicros.toString()) * 0.000001d;
        String currency = priceCurrencyCode.toString();

        getAppsFlyer().sendPurchase(price, currency);
    }

    void trackAppStart() {
        // Runs off the calling thread because the checks below read and write user defaults and
        // decode archived data.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // isFirstRun also refreshes the stored login time, which isEffectiveRegistration
                // then compares. The effective check is skipped on a first run.
                if (isFirstRun()) {
                    getGoogleConversion().trackFirstRun();
                } else if (isEffectiveRegistration()) {
                    getGoogleConversion().trackEffectiveRegistration();
                }
            }
        });
    }

    void trackOnStop() {
        //First start google conversion automated reporting
        getGoogleConversion().enableAutomatedUsageReporting();
    }

    /**
     * With no stored record, creates one with register and login time both set to now and returns
     * true. Otherwise it updates only the login time and returns false. A record that fails to
     * decode still counts as not a first run and is left unchanged.
     */
    boolean isFirstRun() {
        int loginTimeInt = MRGS.timeUnix();
        String appInfoString = MRGS.getUserDefaults(ServiceAppKey, null);

        if (appInfoString != null) {
            MRGSMap appInfo = loadAppInfo(appInfoString);
            if (appInfo != null) {
                appInfo.addObject(LoginTimeKey, loginTimeInt);
                saveAppInfo(appInfo, ServiceAppKey);
            }

            return false;
        } else {
            MRGSMap appInfo = new MRGSMap();
            appInfo.addObject(BundleIdentifierKey, MRGSApplication.instance().getApplicationBundleIdentifier());
            appInfo.addObject(RegisterTimeKey, loginTimeInt);
            appInfo.addObject(LoginTimeKey, loginTimeInt);
            saveAppInfo(appInfo, ServiceAppKey);

            return true;
        }
    }

    /**
     * Returns false when there is no decodable record or when the event was already given. A true
     * result sets the flag, so later calls return false.
     */
    boolean isEffectiveRegistration() {
        MRGSMap appInfo = loadAppInfo(MRGS.getUserDefaults(ServiceAppKey, null));

        if (appInfo == null) {
            return false;
        }

        //do not give additional event
        if (MRGS.getUserDefaults(EffectiveRegAlreadyGiven, false)) {
            return false;
        }

        int currentDateInt = (Integer) appInfo.get(LoginTimeKey);
        int regDateInt = (Integer) appInfo.get(RegisterTimeKey);
        boolean result = false;

        // The login must fall between one and eight days after registration, both ends inclusive.
        // For example, registered at 1000: a login at 87400 (1000 + 86400) qualifies, but a login
        // at 692201 is past 1000 + 86400 + 604800 = 692200 and does not.
        result = currentDateInt >= regDateInt + 86400 && currentDateInt <= regDateInt + 86400 + 604800;

        if (result) {
            MRGS.setUserDefaults(EffectiveRegAlreadyGiven, true);
        }

        return result;
    }

    int getRegisterTime() {
        MRGSMap appInfo = loadAppInfo(MRGS.getUserDefaults(ServiceAppKey, null));
        if (appInfo == null) {
            return -1;
        } else {
            // Returns -1 when no record exists or the record lacks a register time.
            return (Integer) appInfo.get(RegisterTimeKey, -1);
        }
    }

    /**
     * Window checks against a register time: a day is 86400 s, a week is 7 days and a month is 28
     * days. Both ends are inclusive, and a register time in the future gives false.
     */
    boolean isFirstDayAfterRegistration(int regTime) {
        int currentTime = MRGS.timeUnix();
        int difference = currentTime - regTime;

        return (0 <= difference) && (difference <= 86400);
    }

    boolean isFirstWeekAfterRegistration(int regTime) {
        int currentTime = MRGS.timeUnix();
        int difference = currentTime - regTime;

        return (0 <= difference) && (difference <= 604800);// 7 * 86400
    }

    boolean isFirstMonthAfterRegistration(int regTime) {
        int currentTime = MRGS.timeUnix();
        int difference = currentTime - regTime;

        return (0 <= difference) && (difference <= 2419200);//86400 * 28
    }

    /**
     * Archive, encode with the MRGSDefine key, then Base64. loadAppInfo undoes these steps in
     * reverse order, so the two methods must change together.
     */
    private void saveAppInfo(MRGSMap infoToSave, String appInfoKey) {
        byte[] archivedData = MRGSArchive.archiveWithObject(infoToSave).encodeObject();
        byte[] encryptedData = MRGS.encode(archivedData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());

        MRGS.setUserDefaults(appInfoKey, Base64.encodeToString(encryptedData, Base64.DEFAULT));
    }

    private MRGSMap loadAppInfo(String data) {
        if (data == null) {
            return null;
        }
        byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);
        byte[] archivedData = MRGS.decode(encryptedData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object loadObject = MRGSArchive.unarchiveObjectWithData(archivedData);

        // Anything that does not unarchive to a map is treated as no record.
        if (loadObject instanceof MRGSMap) {
            return (MRGSMap) loadObject;
        }

        return null;
    }

    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    public MRGSGoogleConversion getGoogleConversion() {
        return googleConversion;
    }
}
