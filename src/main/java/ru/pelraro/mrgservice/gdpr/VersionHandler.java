/*
 * Each server answer is parsed as JSON, and a numeric gdpr.version, with a numeric gdpr.time if
 * present, is written to the preferences that the two getters read back. The GDPR singleton is
 * then checked: on its first start, and if some version was already agreed, the agreed version
 * moves to the new one. Failed uploads change nothing.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;

/**
 * Hears every server answer and keeps the current agreement version and its time when an answer
 * carries them ("gdpr": {"version": ..., "time": ...}), in the "mrgsgdpr_version" preferences.
 * A version bump seen in the same run as the first acceptance is taken as accepted too.
 */
public class VersionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private static final String PREFS = "mrgsgdpr_version";
    /**
     * Returned by getAgreementVersion until an answer has stored a version.
     */
    private static final int DEFAULT_VERSION = 1591736400;

    private final Context _context;

    public VersionHandler(Context context) {
        _context = context;
    }

    private SharedPreferences preferences() {
        return MRGService.getSharedPreferences(_context, PREFS);
    }

    public int getAgreementVersion() {
        return preferences().getInt("version", DEFAULT_VERSION);
    }

    public int getGDPRTime() {
        // Zero until an answer has carried a numeric time.
        return preferences().getInt("time", 0);
    }

    @Override
    public void uploadFinished(String answer, MRGSMap request) {
        // A null answer, a body that does not parse, or a body without a gdpr object all leave the
        // stored values as they are.
        MRGSMap map = answer != null ? MRGSJson.mapWithString(answer) : null;
        Object gdpr = map != null ? map.get("gdpr") : null;
        if (!(gdpr instanceof MRGSMap)) {
            return;
        }
        Object version = ((MRGSMap) gdpr).get("version");
        Object time = ((MRGSMap) gdpr).get("time");
        // The version is required, so a time sent without a version is ignored. A fractional
        // number is cut by intValue, so 7.9 is stored as 7.
        if (!(version instanceof Number)) {
            return;
        }
        int newVersion = ((Number) version).intValue();
        MRGSLog.vp("GDPRVersionHandler agreement version " + newVersion);
        SharedPreferences.Editor edit = preferences().edit();
        edit.putInt("version", newVersion);
        // A missing or non-numeric time keeps the previously stored time next to the new version.
        if (time instanceof Number) {
            edit.putInt("time", ((Number) time).intValue());
        }
        edit.apply();

        MRGSGDPRImpl gdprImpl = (MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        // An agreed version of -1 is treated as no acceptance yet, and then nothing is carried
        // over.
        if (gdprImpl.isFirstStart() && gdprImpl.getAgreedVersion(_context) != -1) {
            gdprImpl.saveAgreedVersion(_context, newVersion);
        }
    }

    @Override
    public void uploadFailed(MRGSMap info, String error, MRGSMap request) {
    }
}
