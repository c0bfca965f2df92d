/*
 * Tracker module that creates an MRGSMyTracker, copies its nested SDK parameters into it, starts
 * it with the application context, and forwards activity start and stop to it. App start and stop
 * are ignored.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSMyTrackerModule implements MRGSModule {

    MRGSMyTracker myTracker;

    @Override
    public boolean init(MRGService mrgService, Bundle options, Bundle sdkParams) {
        // Created before the parameter copy because updateSdkOptions uses this instance for both
        // the SDK name lookup and setParam. It stays assigned even when init returns false, so
        // onStart and onStop still reach it.
        myTracker = MRGSMyTracker.createInstance();

        if (updateSdkOptions(sdkParams)) {
            // The tracker is started only after all its parameters are set. When parameters are
            // missing it is never started.
            myTracker.init(MRGService.getAppContext());
            return true;
        }

        return false;
    }

    private boolean updateSdkOptions(Bundle sdkParams) {
        final String logTag = "MRGSMyTrackerModule updateSdkOptions";

        if (sdkParams != null && !sdkParams.isEmpty()) {
            Bundle myTrackerSdkParams = sdkParams.getBundle(myTracker.getSdkName());
            if (myTrackerSdkParams != null && !myTrackerSdkParams.isEmpty()) {
                for (String key : myTrackerSdkParams.keySet()) {
                    myTracker.setParam(key, myTrackerSdkParams.getString(key));
                }
                return true;
            } else {
                MRGSLog.error(logTag + " MyTracker params is null or empty");
                return false;
            }
        } else {
            MRGSLog.error(logTag + " sdkParams is null or empty");
            return false;
        }


    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onStart(Activity activity) {
        myTracker.onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        myTracker.onStop(activity);
    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onAppStop(Activity activity) {

    }

    @Override
    public String getBuild() {
        return "11298";
    }

    @Override
    public String getName() {
        return "MRGSMyTrackerModule";
    }

    @Override
    public String getVersion() {
        return "4.2.5";
    }
}
