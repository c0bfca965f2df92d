/*
 * Wraps the Chartboost SDK through reflection, so its library is needed at run time only when
 * Chartboost is enabled in MRGService.xml. setParam collects the app id and signature. init checks
 * for the library and for the external-storage write permission. onStart, onStop and purchase
 * tracking first ask isEnable, which also needs Gingerbread or newer and that permission, and
 * activity start and stop drive the SDK's whole lifecycle.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class MRGSChartboost extends MRGSExtSDK
{
    private String mAppId;
    private String mAppSignature;
    /**
     * Starts true and is overwritten by init, so before init runs isEnable doesn't depend on the
     * permission.
     */
    private boolean mPermEnable = true;

    @Override
    protected void setParam(String name, String val)
    {
        if ("appId".equals(name))
        {
            mAppId = val;
        } else if ("appSignature".equals(name))
        {
            mAppSignature = val;
        }
    }

    @Override
    String getSdkName()
    {
        return "Chartboost";
    }

    @Override
    boolean isEnable()
    {
        return super.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && mPermEnable;
    }

    @Override
    void init(Context context)
    {
        super.init(context);
        mPermEnable = checkWriteExternalStorageGranted(context);
        // Uses the base check rather than isEnable, so a missing library throws even when the
        // permission is absent.
        if (super.isEnable())
        {
            boolean exists = MRGSReflection.isClassExists("com.chartboost.sdk.Chartboost");
            if (!exists)
            {
                throw new RuntimeException("Chartboost is enabled in MRGService.xml but JAR-library does not included");
            }
            if (!mPermEnable) {
                MRGSLog.error("Chartboost is enabled in MRGService.xml but android.permission.WRITE_EXTERNAL_STORAGE not set");
            }
        }
    }

    /**
     * Starts the SDK with the stored id and signature, then runs its create, start and resume
     * callbacks in that order for the same activity.
     */
    void onStart(Activity activity) {
        if (isEnable()) {
            MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Chartboost", "startWithAppId",
                    new Class[]{Activity.class, String.class, String.class}, activity, mAppId, mAppSignature);
            MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Chartboost", "onCreate", new Class[]{Activity.class}, activity);
            MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Chartboost", "onStart", new Class[]{Activity.class}, activity);
            MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Chartboost", "onResume", new Class[]{Activity.class}, activity);
        }
    }
    /**
     * Runs pause, stop and destroy in that order, the reverse of the callbacks in onStart.
     */
    void onStop(Activity activity) {
        if (isEnable()) {
            MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Chartboost", "onPause", new Class[]{Activity.class}, activity);
            MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Chartboost", "onStop", new Class[]{Activity.class}, activity);
            MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Chartboost", "onDestroy", new Class[]{Activity.class}, activity);
        }
    }

    /**
     * Reports only when billing is Google's and the item's dictionary holds a price_currency_code.
     * Other stores, and items without that code, send nothing, and any error is logged instead of
     * thrown.
     */
    void trackInAppPurchaseEvent(MRGSPurchaseItem item, String pStoreData, String pSignature) {
        try {
            if (isEnable() && "google".equals(MRGSBilling.getBillingName())) {
                Object price_currency_code = item.dictionary.get("price_currency_code");
                if (price_currency_code != null) {
                    MRGSReflection.invokeStaticMethod("com.chartboost.sdk.Tracking.CBAnalytics", "trackInAppGooglePlayPurchaseEvent",
                            new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class},
                            item.title, item.description, item.price, price_currency_code.toString(), item.sku, pStoreData, pSignature);
                }
            }
        } catch (Throwable ex) {
            MRGSLog.error("Fail to track purchase info to Chartboost", ex);
        }
    }
    /**
     * True only when this app or its caller holds WRITE_EXTERNAL_STORAGE.
     */
    boolean checkWriteExternalStorageGranted(Context context) {
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
}
