/*
 * Forwards tracking calls to the AppsFlyer library through reflection, so the library is needed
 * only when its element enables it. MRGSExtSDK.readSettings passes devKey through setParam before
 * init runs. init then starts tracking with the application context. Later calls to onReceive,
 * sendEvent and sendPurchase each check isEnable first, so a disabled SDK makes them do nothing,
 * and sendPurchase builds the revenue map and hands it to sendEvent.
 */
package ru.pelraro.mrgservice;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** AppsFlyer tracker, reached by reflection: {@code <AppsFlyer enable="true" devKey="..."/>}. */
class MRGSAppsFlyer extends MRGSExtSDK {
    private static final String LIB = "com.appsflyer.AppsFlyerLib";

    private String devKey = "";

    @Override
    protected void setParam(String key, String value) {
        // Other attributes are ignored here; they still land in the base class's params bundle.
        if ("devKey".equals(key)) devKey = value;
    }

    @Override
    String getSdkName() {
        return "AppsFlyer";
    }

    @Override
    void init(Context context) {
        super.init(context);
        if (isEnable()) {
            // With the SDK enabled but its library absent, start-up itself throws instead of
            // waiting for the first event.
            if (!MRGSReflection.isClassExists(LIB))
                throw new RuntimeException("AppsFlyer is enabled in MRGService.xml but JAR-library does not included");
            MRGSReflection.invokeDynamicMethod(lib(), "startTracking", new Class[]{Application.class, String.class},
                    (Application) context.getApplicationContext(), devKey);
        }
    }

    void onReceive(Context context, Intent intent) {
        if (isEnable()) {
            // A new receiver object is made for each broadcast and is handed the same context and
            // intent.
            MRGSReflection.Instance receiver = MRGSReflection.createInstance("com.appsflyer.SingleInstallBroadcastReceiver");
            receiver.invokeMethod("onReceive", new Class[]{Context.class, Intent.class}, context, intent);
        }
    }

    void sendEvent(String name, Map<String, Object> values) {
        if (isEnable()) {
            debug("AppsFlyer event " + name);
            MRGSReflection.invokeDynamicMethod(lib(), "trackEvent", new Class[]{Context.class, String.class, Map.class},
                    MRGService.getAppContext(), name, values);
        }
    }

    /** price in currency units, currency its ISO code. */
    void sendPurchase(double price, String currency) {
        // Example: sendPurchase(0.99, "USD") sends af_purchase with af_revenue 0.99 as a boxed
        // Double and af_currency "USD".
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("af_revenue", price);
        values.put("af_currency", currency);
        sendEvent("af_purchase", values);
    }

    /**
     * Not kept in a field, so each call goes through the library's own getInstance.
     */
    private static Object lib() {
        return MRGSReflection.invokeStaticMethodWithResult(LIB, "getInstance");
    }
}
