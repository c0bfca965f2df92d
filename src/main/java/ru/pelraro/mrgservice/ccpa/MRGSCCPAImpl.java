/*
 * Decides whether CCPA rules apply and passes the user's data-selling choice to a PrivacyMediator.
 * The "under CCPA" flag and the preference are stored in MRGSCCPAState. fetchCountryIfNeeded sends
 * a CountryRequest with this object as listener, and onCountryRequest sets the flag true only for
 * country US with region CA, ignoring case. The mediator is synced in the constructor and after
 * each accepted preference change, so a flag written by onCountryRequest reaches the mediator only
 * when one of those runs next.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.request.CountryRequest;

public class MRGSCCPAImpl extends MRGSCCPA implements CountryRequest.ResponseListener {

    private final static String TAG = "MRGSCCPAImpl";

    private static final String CCPA_REQUIRED_COUNTRY = "US";
    private static final String CCPA_REQUIRED_REGION = "CA";

    private final MRGSCCPAState state;
    private final PrivacyMediator mediator;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        this.state = new MRGSCCPAState(activity);
        this.mediator = new PrivacyMediator(activity);
        updateMediator();
    }

    private void updateMediator() {
        if (!isUnderCCPA()) {
            MRGSLog.vp(TAG + " skip update mediator because user is not under CCPA");
            return;
        }

        // Preference 0 allows sharing. Any other value prevents it, and the state only ever stores
        // 0 or 1.
        int preference = getCCPAUserPreference();
        // 0 allows selling user data
        if (preference == 0) {
            MRGSLog.vp(TAG + " update mediator with allow sell user data");
            mediator.allowShareData();
            return;
        }

        MRGSLog.vp(TAG + " update mediator with prevent sell user data");
        mediator.preventShareData();
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference() {
        // Outside CCPA this reports 0 whatever value is stored.
        return isUnderCCPA() ? state.getCCPAPreference(): 0;
    }

    @Override
    public void setCCPAUserPreference(int preference) {
        // Changes are dropped while the user is not under CCPA, so a preference set before the
        // country lookup marks the user is not kept.
        if (!isUnderCCPA()) { return; }
        state.setCCPAPreference(preference);
        updateMediator();
    }

    @Override
    public void fetchCountryIfNeeded() {
        // Once the stored flag is true, no further lookups run, so nothing on this path clears it
        // again.
        if (!isUnderCCPA()) {
            new CountryRequest(this).execute();
            return;
        }

        MRGSLog.vp(TAG + " skip fetch country user already under CCPA");
    }

    @Override
    public void onCountryRequest(@Nullable Country country) {
        // A null result leaves the stored flag unchanged.
        if (country == null) {
            MRGSLog.vp(TAG + " country result is null");
            return;
        }

        boolean isUnderCCPA = CCPA_REQUIRED_COUNTRY.equalsIgnoreCase(country.country)
                && CCPA_REQUIRED_REGION.equalsIgnoreCase(country.region);

        MRGSLog.vp(TAG + " country result: country - " + country.country +  " region - " + country.region);

        state.setUnderCCPA(isUnderCCPA);
    }
}
