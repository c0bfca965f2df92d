/*
 * Support module that creates a new MRGSMyComSupport on each init and copies its nested SDK
 * parameters into it. The instance is exposed through static accessors for other code in the
 * package. No lifecycle call does anything.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSSupportModule implements MRGSModule{

    /**
     * Static, so all instances share it and each init replaces it.
     */
    static MRGSMyComSupport myComSupport;

    @Override
    public boolean init(MRGService mrgService, Bundle options, Bundle sdkParams) {
        myComSupport = new MRGSMyComSupport();

        return updateSdkOptions(sdkParams);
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

    private boolean updateSdkOptions(Bundle sdkParams) {
        final String logTag = "MRGSSupportModule updateSdkOptions";

        if (sdkParams != null && !sdkParams.isEmpty()) {
            // Parameters come from the nested bundle named by the support object's SDK name. A
            // null or empty outer or nested bundle is logged and makes init return false.
            Bundle myComSupportSdkParams = sdkParams.getBundle(myComSupport.getSdkName());
            if (myComSupportSdkParams != null && !myComSupportSdkParams.isEmpty()) {
                for (String key : myComSupportSdkParams.keySet()) {
                    myComSupport.setParam(key, myComSupportSdkParams.getString(key));
                }
                return true;
            } else {
                MRGSLog.error(logTag + " MyComSupport params is null or empty");
                return false;
            }
        } else {
            MRGSLog.error(logTag + " sdkParams is null or empty");
            return false;
        }
    }

    static boolean isInitialized(){
        // True as soon as init has created the object, even if copying its parameters failed.
        return myComSupport != null;
    }

    static MRGSMyComSupport getMyComSupport(){
        // Before init this logs an error and returns null.
        if (myComSupport == null){
            MRGSLog.error("MRGSMyComSupport getMyComSupport() called before init!!!");
        }
        return  myComSupport;
    }

    @Override
    public String getBuild() {
        return "11298";
    }

    @Override
    public String getName() {
        return "MRGSSupportModule";
    }

    @Override
    public String getVersion() {
        return "4.2.5";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }
}
