package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;

/**
 * Google Analytics campaign tracking, reached by reflection like the other external SDKs: it gets
 * the install referrer when enabled in MRGService.xml.
 */
class MRGSGoogleAnalytics extends MRGSExtSDK {
    private static final String CAMPAIGN_RECEIVER_CLASS = "com.google.android.gms.analytics.CampaignTrackingReceiver";

    @Override
    protected void setParam(String key, String value) {
    }

    @Override
    String getSdkName() {
        return "GoogleAnalytics";
    }

    void onReceive(Context context, Intent intent) {
        if (isEnable() && MRGSReflection.isClassExists(CAMPAIGN_RECEIVER_CLASS)) {
            MRGSReflection.Instance receiver = MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS);
            receiver.invokeMethod("onReceive", new Class[] {Context.class, Intent.class}, context, intent);
        }
    }
}
