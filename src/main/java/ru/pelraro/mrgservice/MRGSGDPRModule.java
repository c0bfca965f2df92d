/*
 * Hooks GDPR handling into the service lifecycle. init asks the GDPR implementation to resend the
 * user's accepted agreement, then registers a VersionHandler as a transfer-manager delegate, both
 * with the app context. When the app stops, the implementation's first-start flag is cleared. Both
 * casts rely on the factory returning an MRGSGDPRImpl.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;
import ru.pelraro.mrgservice.gdpr.VersionHandler;

class MRGSGDPRModule implements MRGSModule {

    @Override
    public boolean init(MRGService mrgsService, Bundle options,
            Bundle sdkParams) {
        ((MRGSGDPRImpl)MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR()).resendUserAcceptedAgreement(MRGService.getAppContext());

        mrgsService.registerTransferManagerDelegate(new VersionHandler(MRGService.getAppContext()));

        return true;
    }

    /**
     * Gives "version:build" from the MRGSGDPRVersion constants.
     */
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    /***   Calls   ***/
    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {        
    }
    
    public void onAppStart(Activity activity) {
    }

    public void onAppStop(Activity activity) {
        MRGSLog.vp("GDPRVersionHandler reset first run");

        ((MRGSGDPRImpl)MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR()).setFirstStart(false);
    }
    /*********************/

    /***    Methods   ***/
    public String getBuild() {
        return MRGSGDPRVersion.FRAMEWORK_BUILD;
    }

    public String getName() {
        return "MRGSGDPRModule";
    }

    public String getVersion() {
        return MRGSGDPRVersion.FRAMEWORK_VERSION;
    }
    /*********************/
}
