/*
 * Caches device identifiers and a GDPR hash in three separate SharedPreferences files obtained
 * through MRGService. The open UDID is read under a fixed key, with a one-time copy from a key
 * named by the caller's argument. The advertising id is stored with an expiry a day ahead and
 * reported as absent once that passes. The GDPR hash comes back as an Optional that is empty until
 * one is stored.
 */
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSIDCache {
    static String getOpenUDID(String udid) {
        SharedPreferences openUdidPref = MRGService.getSharedPreferences(PREF_NAME);
        String udidStr;
        udidStr = openUdidPref.getString(PREF_KEY, null);

        // Nothing under the fixed key: look under the key named by udid, and if a value is there,
        // copy it under the fixed key so later calls find it directly.
        if (udidStr == null) {
            udidStr = openUdidPref.getString(udid, null);
            if (udidStr != null) {
                setOpenUDID(udid, udidStr);
            }
        }
        return udidStr;
    }

    static void setOpenUDID(String udid, String udidStr) {
        SharedPreferences pref = MRGService.getSharedPreferences(PREF_NAME);
        pref.edit().putString(PREF_KEY, udidStr).apply();
    }

    static String getAdvertisingID() {
        SharedPreferences idfaPref = MRGService.getSharedPreferences(IDFA_PREF_NAME);
        String idfaStr;
        idfaStr = idfaPref.getString(IDFA_PREF_KEY, null);

        // A stored id past its expiry is treated as missing, so callers get null and have to
        // obtain a fresh one.
        return (idfaStr == null || isAdvertisingIDExpired()) ? null : idfaStr;
    }

    static void setAdvertisingID(String idfaStr) {
        SharedPreferences pref = MRGService.getSharedPreferences(IDFA_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();
        // Expiry and id go into one editor and one apply. Example: stored at time T in ms, the id
        // expires at T + 86,400,000.
        editor.putLong(IDFA_EXP_PREF_KEY, System.currentTimeMillis() + IDFA_LIFETIME_MS);
        editor.putString(IDFA_PREF_KEY, idfaStr);
        editor.apply();
    }

    public static void setGDPRHash(String hashStr) {
        SharedPreferences gdprPref = MRGService.getSharedPreferences(GDPR_PREF_NAME);
        SharedPreferences.Editor editor = gdprPref.edit();
        editor.putString(GDPR_HASH_KEY, hashStr);
        editor.apply();
    }

    public static Optional<String> getGDPRHash() {
        SharedPreferences gdprPref = MRGService.getSharedPreferences(GDPR_PREF_NAME);

        return Optional.ofNullable(gdprPref.getString(GDPR_HASH_KEY, null));
    }

    private static final String IDFA_PREF_NAME = "idfa_cache";
    private static final String GDPR_PREF_NAME = "mrgsgdpr";
    private static final String PREF_NAME = "open_udid_cache";

    private static final String GDPR_HASH_KEY = "gdpr_hash_key";
    private static final String IDFA_PREF_KEY = "idfa";
    private static final String IDFA_EXP_PREF_KEY = "idfa_expdate";
    private static final String PREF_KEY = "openUdid";
    /** A cached advertising id is asked again after a day. */
    private static final long IDFA_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private MRGSIDCache() {
    }


    static boolean isAdvertisingIDExpired() {
        SharedPreferences idfaPref = MRGService.getSharedPreferences(IDFA_PREF_NAME);
        // A missing expiry reads as 0, so an id stored without one counts as expired; the test is
        // >=, so a read at exactly the expiry time already counts as expired.
        return System.currentTimeMillis() >= idfaPref.getLong(IDFA_EXP_PREF_KEY, 0);
    }
}
