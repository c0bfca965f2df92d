package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Carries the CCPA "do not sell" decision to the ad and analytics SDKs: they read
 * getShareDataAllowed() (null while no decision is known).
 */
public class PrivacyMediator {
    private static volatile Boolean shareDataAllowed;

    public PrivacyMediator(Activity activity) {
    }

    public void allowShareData() {
        MRGSLog.vp("PrivacyMediator allow share data");
        shareDataAllowed = true;
    }

    public void preventShareData() {
        MRGSLog.vp("PrivacyMediator prevent share data");
        shareDataAllowed = false;
    }

    @Nullable
    public static Boolean getShareDataAllowed() {
        return shareDataAllowed;
    }
}
