/*
 * Stores the CCPA flag and the user preference in the "mrgsccpa" shared preferences obtained
 * through MRGService. Every read and write fetches the preferences again instead of caching them,
 * and writes use apply().
 */
package ru.pelraro.mrgservice.ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGService;

class MRGSCCPAState {

    private static final String PREF_NAME = "mrgsccpa";
    private static final boolean UNDER_CCPA_DEFAULT = false;
    private static final String UNDER_CCPA_KEY = "is_under_ccpa";
    private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";
    private static final int CCPA_USER_PREFERENCE_DEFAULT = 0;

    @NonNull
    private Context context;

    MRGSCCPAState(@NonNull Context context) {
        this.context = context;
    }

    private SharedPreferences pref() {
        return MRGService.getSharedPreferences(context, PREF_NAME);
    }

    /**
     * Reads false until setUnderCCPA has written a value.
     */
    boolean isUnderCCPA() {
        return pref().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
    }

    void setUnderCCPA(boolean underCCPA) {
        pref().edit().putBoolean(UNDER_CCPA_KEY, underCCPA).apply();
    }

    int getCCPAPreference() {
        return pref().getInt(CCPA_USER_PREFERENCE_KEY, CCPA_USER_PREFERENCE_DEFAULT);
    }

    void setCCPAPreference(int preference) {
        pref().edit().putInt(CCPA_USER_PREFERENCE_KEY, correctPreference(preference)).apply();
    }

    /**
     * Only 0 and 1 are kept. Any other value, for example 2 or -1, is stored as the default 0.
     */
    private int correctPreference(int preference) {
        if (preference < 0 || preference > 1) {
            return CCPA_USER_PREFERENCE_DEFAULT;
        }

        return preference;
    }
}
