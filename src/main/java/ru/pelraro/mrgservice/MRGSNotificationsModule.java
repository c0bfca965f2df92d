/*
 * Module wrapper around the MRGSPushNotifications singleton. init hands option handling to it and
 * records this instance for getLastInstance. On app start, the module clears grouped notifications
 * once push has been set up.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSNotificationsModule implements MRGSModule {

    private static MRGSNotificationsModule self;

    @Override
    public boolean init(MRGService mrgService, Bundle options, Bundle sdkParams) {
        self = this;
        // options and sdkParams are passed through unchanged, and the result decides whether the
        // manager counts this module as initialized.
        return MRGSPushNotifications.getInstance().init(mrgService,options,sdkParams);
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onAppStart(Activity activity) {
        // clear all pending notifications after app been launched by user

        if (MRGSPushNotifications.getInstance().isInitialized()){
            // isInitialized is true only once updateOptions has resolved both push icons.
            MRGSPushNotificationGrouping.instance(activity.getApplicationContext()).clearAll(activity);
        }
    }

    @Override
    public void onAppStop(Activity activity) {

    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    static MRGSNotificationsModule getLastInstance() {
        // Before the first init this logs an error and returns null.
        if (self == null){
            MRGSLog.error("MRGSNotificationsModule getLastInstance() called before init!!!");
        }

        return self;
    }

    @Override
    public String getBuild() {
        return "11298";
    }

    @Override
    public String getName() {
        return "MRGSNotificationsModule";
    }

    @Override
    public String getVersion() {
        return "4.2.5";
    }
}
