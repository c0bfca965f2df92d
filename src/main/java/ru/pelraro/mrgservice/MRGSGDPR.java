/*
 * Declares the consent API the game calls: the agreement dialog, its versions and stored
 * acceptance, the EU and country checks, localization, and the CCPA preference. Results of
 * asynchronous checks come back through MRGSGDPRAsyncStatus. Acceptance, or a failure to show the
 * dialog, comes back through MRGSGDPRDelegate. The factory makes one MRGSGDPRImpl lazily under the
 * class lock, so every caller gets the same object.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;

/**
 * The public GDPR (and CCPA) consent API; MRGSGDPRFactory gives the one shared implementation.
 */
public interface MRGSGDPR {

    /**
     * Told whether advertising was accepted along with the agreement, or that the agreement could
     * not be shown.
     */
    interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean advertising);

        void errorShowingAgreement();
    }

    interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }

    final class MRGSGDPRFactory {
        private static MRGSGDPR instance;

        private MRGSGDPRFactory() {
        }

        /**
         * Lazy and synchronized, so concurrent first calls still share a single instance.
         */
        public static synchronized MRGSGDPR getMRGSGDPR() {
            if (instance == null) {
                instance = new MRGSGDPRImpl();
            }
            return instance;
        }
    }

    void setBackgroundColor(int red, int green, int blue);

    void setDelegate(MRGSGDPRDelegate delegate);

    void onlyEU(boolean onlyEU);

    void withAdvertising(boolean ask);

    int getAgreementTime(Context context);

    int getAgreementVersion();

    void setAgreementVersion(int version);

    int getAgreedVersion(Context context);

    void showDefaultAgreementAtActivity(Activity activity, String appId);

    void showAgreementAtActivity(Activity activity, String appId, String filePath, int agreementVersion);

    void checkIfUserGetsUnderGDPR(Context context, String appId, MRGSGDPRAsyncStatus completion);

    void shouldShowGDPRForVersion(Activity activity, String appId, int version, boolean checkCountry, MRGSGDPRAsyncStatus completion);

    void setUserHasAcceptedAgreementWithVersion(Context context, int version, boolean advertising, boolean isDialog, String appId);

    List<String> getSupportedLocalizations(Context context);

    void setLocalizationLanguage(String language);

    boolean shouldShowCCPAButton(Activity activity);

    int getCurrentCCPAUserPreference(Activity activity);

    void setUserChangedCCPAPreferences(Activity activity, int preference);
}
