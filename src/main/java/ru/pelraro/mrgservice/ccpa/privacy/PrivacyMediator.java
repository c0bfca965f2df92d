package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Where the CCPA "do not sell" decision goes to the ad and analytics SDKs; none in the build
 * takes it, so the decision is only logged.
 */
public class PrivacyMediator {

    public PrivacyMediator(Activity activity) {
    }

    public void allowShareData() {
        MRGSLog.vp("PrivacyMediator allow share data");
    }

    public void preventShareData() {
        MRGSLog.vp("PrivacyMediator prevent share data");
    }
}
