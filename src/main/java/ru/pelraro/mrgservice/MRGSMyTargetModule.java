/*
 * Advertising module whose init only copies its nested SDK parameters into the shared advertising
 * settings reader. It ignores options and does nothing on any lifecycle call.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSMyTargetModule implements MRGSModule {

    @Override
    public boolean init(MRGService mrgService, Bundle options, Bundle sdkParams) {
        return updateSdkOptions(sdkParams);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving 4.2.5:11298.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onAppStop(Activity activity) {

    }

    /**
     * Looks up the nested bundle keyed by the settings reader's SDK name and passes each entry to
     * setParam. It logs and returns false when either the outer or the nested bundle is null or
     * empty. The manager then reports the module as not initialized.
     */
    private boolean updateSdkOptions(Bundle sdkParams) {
        final String logTag = "MRGSMyTargetModule updateSdkOptions";

        if (sdkParams != null && !sdkParams.isEmpty()) {
            Bundle admanSdkParams = sdkParams.getBundle(MRGSAdvertising.getSettingsReader().getSdkName());
            if (admanSdkParams != null && !admanSdkParams.isEmpty()) {
                for (String key : admanSdkParams.keySet()) {
                    MRGSAdvertising.getSettingsReader().setParam(key, admanSdkParams.getString(key));
                }
                return true;
            } else {
                MRGSLog.error(logTag + " Adman params is null or empty");
                return false;
            }
        } else {
            MRGSLog.error(logTag + " sdkParams is null or empty");
            return false;
        }


    }

    @Override
    public String getBuild() {
        return "11298";
    }

    @Override
    public String getName() {
        return "MRGSMyTargetModule";
    }

    @Override
    public String getVersion() {
        return "4.2.5";
    }
}
