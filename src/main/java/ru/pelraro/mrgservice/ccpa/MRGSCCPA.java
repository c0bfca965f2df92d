package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

/**
 * CCPA ("do not sell") state of the user; one instance per process.
 */
public abstract class MRGSCCPA {
    private static MRGSCCPA instance;

    public static synchronized MRGSCCPA getInstance(Activity activity) {
        if (instance == null) {
            instance = new MRGSCCPAImpl(activity);
        }
        return instance;
    }

    public abstract boolean isUnderCCPA();

    public abstract int getCCPAUserPreference();

    public abstract void setCCPAUserPreference(int preference);

    public abstract void fetchCountryIfNeeded();
}
