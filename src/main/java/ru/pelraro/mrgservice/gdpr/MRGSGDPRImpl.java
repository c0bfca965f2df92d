/*
 * Runs the GDPR consent flow. It decides whether the agreement screen is needed by comparing the
 * version stored in the "mrgsgdpr" preferences with the one VersionHandler reports. When limited
 * to the EU, it checks the locale country and then, if that is not in the EU, a server country
 * lookup. It shows MRGSGDPRActivity with an HTML file chosen from the stored state, and
 * GDPRResultReceiver carries the result back. On acceptance it stores the advertising consent and
 * agreed version, notifies the delegate, and reports the consent to the server in the background,
 * keeping the request to replay if sending fails. _activity, _country and _appId are set by the
 * show calls and read later by the acceptance path, so a show call must come before a result
 * arrives.
 */
package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSIDCache;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.request.CountryRequest;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGDPRImpl implements MRGSGDPR, MRGSGDPR.MRGSGDPRDelegate {
    private static final String LANGS_FILE = "mrgsgdpr_langs.json";
    /**
     * Matched exactly and case-sensitively by isEU, so only two-letter upper-case codes, the form
     * Locale.getCountry usually returns, count as EU.
     */
    private static final String[] countryCodes = {"BE", "FR", "DE", "IT", "LU", "NL", "DK", "GB", "GR", "PT", "ES", "AT", "FI", "SE", "CY", "CZ", "EE", "HU", "LV", "LT", "MT", "PL", "SK", "SI", "BG", "RO", "HR", "NO", "LI", "IS"};

    /**
     * Bundle key under which MRGSGDPRActivity's result carries the advertising choice;
     * GDPRResultReceiver reads it with a default of false.
     */
    public static final String ADVERTISING_ACCEPT_RESULT = "ADVERTISING_ACCEPT_RESULT";

    /**
     * Set by the show methods; the int and boolean save overloads skip writing while it is null,
     * and the receiver-driven acceptance path reads its application context.
     */
    private Activity _activity;
    /**
     * Becomes true in saveAgreedVersion only when no version was stored before; nothing in this
     * class sets it back to false.
     */
    private boolean firstStart;

    private MRGSGDPRDelegate _delegate;
    // Default color is white
    private int _backgroundColor = Color.WHITE;
    /**
     * Passed to the agreement activity's builder; stays "en" until setLocalizationLanguage
     * replaces it.
     */
    private String language = "en";

    /**
     * When true, the screen is shown only to users resolved to an EU country (or whose country
     * can't be resolved); when false it is shown to everyone.
     */
    private boolean _onlyEU = true;
    /**
     * Picks the advertising variants of the HTML file, and is also used as the advertising answer
     * when a non-EU user is accepted automatically.
     */
    private boolean _askForAdvertising = true;
    /**
     * Cached from preferences in showDefaultAgreementAtActivity and used only there to pick the
     * file.
     */
    private boolean _advertisingAccepted;
    /**
     * Last resolved country, either from the locale or from the server lookup; acceptance requests
     * fall back to the locale when it is still null.
     */
    private String _country;
    private String _appId;

    @Override
    public void setBackgroundColor(int red, int green, int blue) {
        // Color.rgb gives full alpha, so the web view background is always opaque; each component
        // is expected in 0..255.
        _backgroundColor = Color.rgb(red, green, blue);
    }

    @Override
    public void setDelegate(MRGSGDPRDelegate delegate) {
        _delegate = delegate;
    }

    @Override
    public void onlyEU(boolean onlyEU) {
        _onlyEU = onlyEU;
    }

    @Override
    public void withAdvertising(boolean ask) {
        _askForAdvertising = ask;
    }

    @Override
    public int getAgreementTime(Context context) {
        VersionHandler handler = new VersionHandler(context);
        return handler.getGDPRTime();
    }

    @Override
    public int getAgreementVersion() {
        return 1591736400;
    }

    @Override
    public void setAgreementVersion(int version) {
    }

    @Override
    public int getAgreedVersion(Context context) {
        // -1 means no agreement has been stored, or no context was given.
        int val = -1;
        if (context != null) {
            SharedPreferences preferences = MRGService.getSharedPreferences(context, "mrgsgdpr");
            val = preferences.getInt("version", -1);
        }

        return val;
    }

    private boolean isAdvertisingAccepted(Context context) {
        boolean val = false;
        if (context != null) {
            SharedPreferences preferences = MRGService.getSharedPreferences(context, "mrgsgdpr");
            val = preferences.getBoolean("advertising", false);
        }

        return val;
    }

    private boolean needToShowAgreementForVersion(Context context, int version) {
        VersionHandler handler = new VersionHandler(context);
        int saved = getAgreedVersion(context);
        // Any stored version lower than VersionHandler's current one means the screen is due; a
        // never-agreed user has -1, so any non-negative current version shows it.
        return handler.getAgreementVersion() > saved;
    }

    private void saveAdvertisingAccepted(Context context, boolean isAccepted) {
        SharedPreferences preferences = MRGService.getSharedPreferences(context, "mrgsgdpr");
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("advertising", isAccepted);
        edit.apply();
    }

    private void saveAdvertisingAccepted(boolean isAccepted) {
        if (_activity != null) {
            saveAdvertisingAccepted(_activity, isAccepted);
        }
    }

    void saveAgreedVersion(Context context, int version) {
        SharedPreferences preferences = MRGService.getSharedPreferences(context, "mrgsgdpr");
        SharedPreferences.Editor edit = preferences.edit();
        // The version is read before the edit is applied, so -1 here means this is the first save
        // ever, and firstStart is flagged before the new value lands.
        if (preferences.getInt("version", -1) == -1) {
            setFirstStart(true);
        }
        edit.putInt("version", version);
        edit.apply();
    }

    boolean isFirstStart() {
        MRGSLog.vp("GDPRVersionHandler isFirstStart: " + firstStart);
        return firstStart;
    }

    public void setFirstStart(boolean flag) {
        MRGSLog.vp("GDPRVersionHandler setFirstStart: " + flag);
        firstStart = flag;
    }

    private void saveAgreedVersion(int version) {
        if (_activity != null) {
            saveAgreedVersion(_activity, version);
        }
    }

    /**
     * Both maps are stored as JSON strings so that resendUserAcceptedAgreement can rebuild and
     * replay a request that failed.
     */
    private void saveAgreementParams(Context context, MRGSMap getParams, MRGSMap postParams) {
        if (context != null) {
            SharedPreferences preferences = MRGService.getSharedPreferences(context, "mrgsgdpr");
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("agreementParams", getParams.asJsonString());
            edit.putString("agreementPostParams", postParams.asJsonString());
            edit.apply();
        }
    }

    /**
     * Returns null only for a null context; either map is null when its key is missing or empty.
     */
    private MRGSPair<MRGSMap, MRGSMap> getUnsentAgreementParams(Context context) {
        MRGSPair<MRGSMap, MRGSMap> val = null;
        if (context != null) {
            SharedPreferences preferences = MRGService.getSharedPreferences(context, "mrgsgdpr");
            String getParams = preferences.getString("agreementParams", "");
            String postParams = preferences.getString("agreementPostParams", "");
            MRGSMap getMap = null;
            MRGSMap postMap = null;

            if (!TextUtils.isEmpty(getParams)) {
                getMap = MRGSJson.mapWithString(getParams);
            }
            if (!TextUtils.isEmpty(postParams)) {
                postMap = MRGSJson.mapWithString(postParams);
            }

            val = new MRGSPair<>(getMap, postMap);
        }

        return val;
    }

    private void removeUnsentAgreementParams(Context context) {
        if (context != null) {
            SharedPreferences preferences = MRGService.getSharedPreferences(context, "mrgsgdpr");
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove("agreementParams");
            edit.remove("agreementPostParams");
            edit.apply();
        }
    }

    @Override
    public void showDefaultAgreementAtActivity(Activity activity, String appId) {
        // With a null activity, the error is logged and reported only when a delegate is set;
        // otherwise the call just returns.
        if (activity == null) {
            if (_delegate != null) {
                MRGSLog.error("showDefaultAgreementAtActivity activity is null");
                _delegate.errorShowingAgreement();
            }

            return;
        }

        MRGService.setAppContext(activity.getApplicationContext());

        _activity = activity;
        activity.getAssets();
        // The stored version and consent are read first because they decide which HTML file is
        // shown.
        int savedAgreementVersion = getAgreedVersion(activity);
        _advertisingAccepted = isAdvertisingAccepted(activity);
        boolean isAgreementUpdate = false;
        VersionHandler versionHandler = new VersionHandler(activity.getApplicationContext());

        // This counts as an update only for a user who agreed before (stored value not -1) to an
        // older version; a first-time user is never an update.
        if (savedAgreementVersion != -1 && versionHandler.getAgreementVersion() > savedAgreementVersion) {
            isAgreementUpdate = true;
        }

        // With advertising asked: update and consent already given keeps "mrgsgdpr_update.html",
        // update without consent gives "mrgsgdpr_update_advertising.html", first time gives
        // "mrgsgdpr_advertising.html". Without advertising: update keeps "mrgsgdpr_update.html",
        // first time gives "mrgsgdpr.html".
        String fileName = "mrgsgdpr_update.html";
        if (_askForAdvertising) {
            if (isAgreementUpdate) {
                if (!_advertisingAccepted) {
                    fileName = "mrgsgdpr_update_advertising.html";
                }
            } else {
                fileName = "mrgsgdpr_advertising.html";
            }
        } else if (!isAgreementUpdate) {
            fileName = "mrgsgdpr.html";
        }

        showAgreementAtActivity(activity, appId, fileName, versionHandler.getAgreementVersion());
    }

    @Override
    public void showAgreementAtActivity(final Activity activity, final String appId, final String filePath,
                                        final int agreementVersion) {
        MRGService.setAppContext(activity.getApplicationContext());

        // The rest runs on the UI thread because it may start an activity.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                showAgreementAtActivityInternal(activity, appId, filePath, agreementVersion);
            }
        });
    }

    private void showAgreementAtActivityInternal(final Activity activity, final String appId, final String filename,
                                                 final int agreementVersion) {
        // Stored before the null checks so later acceptance requests carry this app id.
        _appId = appId;
        if (activity == null) {
            MRGSLog.error("showDefaultAgreementAtActivity activity is null");

            if (_delegate != null) {
                _delegate.errorShowingAgreement();
            }

            return;
        }

        _activity = activity;

        if (filename == null) {
            MRGSLog.error("showDefaultAgreementAtActivity filename is null");

            if (_delegate != null) {
                _delegate.errorShowingAgreement();
            }

            return;
        }

        // The CCPA country fetch is started whatever the GDPR outcome turns out to be.
        MRGSCCPA.getInstance(activity).fetchCountryIfNeeded();

        // When the stored version is current, the delegate gets the stored advertising consent at
        // once; nothing is shown, stored or sent.
        if (!needToShowAgreementForVersion(activity, agreementVersion)) {
            MRGSLog.vp("showAgreementAtActivity no need to show agreement");

            if (_delegate != null) {
                _delegate.userHasAcceptedGDPR(isAdvertisingAccepted(activity));
            }

            return;
        }

        // The locale country is tried first; the network lookup runs only when the locale is not
        // an EU country.
        _country = getLocalCountry();

        if (_onlyEU) {
            if (isEU(_country)) {
                // Show Agreement
                showAgreementFromFile(activity, filename);
            } else {
                // Country found and in the EU shows the screen. Country found outside the EU
                // accepts automatically, using _askForAdvertising as the consent and isDialog
                // false. No country shows the screen anyway.
                new CountryRequest(new CountryRequest.ResponseListener() {
                    @Override
                    public void onCountryRequest(@Nullable Country country) {
                        if (country != null) {
                            _country = country.country;
                            if (isEU(_country)) {
                                // Show Agreement
                                showAgreementFromFile(activity, filename);
                            } else {
                                // Automatically allow the user because he is not in EU
                                userHasAcceptedGDPR(_askForAdvertising, false);
                            }
                        } else {
                            // Show agreement, country can't be resolved
                            showAgreementFromFile(activity, filename);
                        }
                    }
                }).execute();
            }
        } else {
            // Show Agreement
            showAgreementFromFile(activity, filename);
        }
    }

    private void showAgreementFromFile(final Activity activity, final String filename) {
        // A finishing activity can't start the agreement screen, so this is reported as an error
        // instead.
        if (activity == null || activity.isFinishing()) {
            if (_delegate != null) {
                _delegate.errorShowingAgreement();
            }
            return;
        }

        try {
            // A main-looper handler makes GDPRResultReceiver.onReceiveResult run on the UI thread.
            Handler resultHandler = new Handler(Looper.getMainLooper());
            MRGSGDPRActivity.Builder builder = new MRGSGDPRActivity.Builder();
            builder.setFileName(filename);
            builder.setWebViewColor(_backgroundColor);
            builder.setResultReceiver(new GDPRResultReceiver(resultHandler));
            builder.setLanguage(language);

            MRGSGDPRActivity.showGDPR(activity, builder);
        } catch (Throwable e) {
            MRGSLog.error("showDefaultAgreementAtActivity can not read input stream");
            if (_delegate != null) {
                _delegate.errorShowingAgreement();
            }
            return;
        }
    }

    private String getLocalCountry() {
        Locale locale = Locale.getDefault();

        return locale.getCountry();
    }

    private String getLocalLanguage() {
        Locale locale = Locale.getDefault();

        return locale.getLanguage();
    }

    private boolean isEU(String country) {
        MRGSLog.vp("MRGSGDPR isEU: " + country);
        // Country codes such as "fr" or "FRA" don't match and count as non-EU.
        TreeSet<String> existingCountries = new TreeSet<>(Arrays.asList(countryCodes));
        return existingCountries.contains(country);
    }

    public void resendUserAcceptedAgreement(final Context context) {
        MRGSPair<MRGSMap, MRGSMap> pair = getUnsentAgreementParams(context);
        // The stored request is replayed only when its GET map exists; success removes the stored
        // params, and failure keeps them for the next call.
        if (pair != null && pair.first != null) {
            UserAcceptedRequest request = new UserAcceptedRequest(new UserAcceptedRequest.UserAcceptedRequestListener() {
                @Override
                public void onUserAcceptanceSent(boolean accepted) {
                    if (accepted) {
                        // Remove saved params
                        removeUnsentAgreementParams(context);
                    }
                }
            });

            request.execute(pair.first, pair.second);
        }
    }

    private void sendUserAcceptedAgreement(final Context context, final int version, final boolean advertisingAccepted,
                                           final String country, final boolean isDialog) {
        MRGService.setAppContext(context.getApplicationContext());

        // The OpenUDID arrives asynchronously, and the request is built only inside its callback.
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                sendUserAcceptedAgreementInBackground(context, version, advertisingAccepted, country, isDialog, openUDID);
            }
        });
    }

    private void sendUserAcceptedAgreementInBackground(final Context context, final int version, final boolean advertisingAccepted,
                                                       final String country, final boolean isDialog, final String openUDID) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSMap params = new MRGSMap();
                final MRGSMap postParams = new MRGSMap();

                final Optional<String> gdprHashOpt = MRGSIDCache.getGDPRHash();
                // The cached GDPR hash is reused when present; otherwise a fresh id is generated
                // for this request only and is not cached here.
                final String hash = gdprHashOpt.isPresent() ? gdprHashOpt.get() : MRGS.generateUniqueId();
                final String appVersion = MRGSApplication.instance().getApplicationVersion();
                final String appName = MRGSApplication.instance().getApplicationBundleName();
                final String sIDFA = MRGSDevice.instance().getAdvertisingId();
                final String sAppId = _appId;
                final String applicationLocalizationCode = getLocalLanguage();
                final int time = MRGS.timeUnix();
                // Booleans are sent as 1 or 0; the advertising consent goes under the "sendEmail"
                // key.
                final int advertising = advertisingAccepted ? 1 : 0;
                final int dialog = isDialog ? 1 : 0;

                params.addObject("action", "mrgsgdpr");
                params.addObject("agreementVersion", version);
                params.addObject("hash", hash);
                params.addObject("appVersion", appVersion);
                params.addObject("appName", appName);

                // The device identifiers go in the POST body, while everything in params goes into
                // the query string.
                postParams.addObject("openUDID", openUDID);
                postParams.addObject("idfa", sIDFA);

                params.addObject("appId", sAppId);
                params.addObject("language", applicationLocalizationCode);
                params.addObject("country", country);
                params.addObject("time", time);
                params.addObject("sendEmail", advertising);
                params.addObject("dialog", dialog);

                MRGSLog.vp("MRGSGDPR sendUserAcceptedAgreement: " + params);
                // Only a failed send is saved for replay; a success leaves any earlier saved
                // params in place, and only resendUserAcceptedAgreement clears them.
                UserAcceptedRequest request = new UserAcceptedRequest(new UserAcceptedRequest.UserAcceptedRequestListener() {
                    @Override
                    public void onUserAcceptanceSent(boolean accepted) {
                        if (!accepted) {
                            // Server error, save params to resend later
                            saveAgreementParams(context, params, postParams);
                        }
                    }
                });

                request.execute(params, postParams);
            }
        });
    }

    /**
     * Reads the asset "mrgsgdpr_langs.json" as a JSON list; a missing file, a read error or an
     * empty file gives an empty Optional.
     */
    static Optional<MRGSList> getGDPRTranslation(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(LANGS_FILE);
            String json = MRGSStreamUtils.streamToString(inputStream);

            if (!MRGSStringUtils.isEmpty(json)) {
                return Optional.ofNullable(MRGSJson.listWithString(json));
            }
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
        }

        return Optional.empty();
    }

    // MRGSGDPRDelegate
    @Override
    public void userHasAcceptedGDPR(boolean advertising) {
        // Entry point for a result from the agreement screen, so the acceptance is marked as
        // coming from the dialog.
        MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR advertising: " + advertising);
        userHasAcceptedGDPR(advertising, true);
    }

    private void userHasAcceptedGDPR(boolean advertising, boolean isDialog) {
        boolean advertisingAccepted;
        // Advertising consent is sticky: once true is stored it stays true, so stored true plus
        // advertising false still gives true.
        if (isAdvertisingAccepted(_activity)) {
            advertisingAccepted = true;
        } else {
            advertisingAccepted = advertising;
        }
        // Consent and version are stored before the network send, so the screen is not shown again
        // even if the send fails; the delegate is told last.
        VersionHandler versionHandler = new VersionHandler(_activity.getApplicationContext());
        saveAdvertisingAccepted(advertisingAccepted);
        saveAgreedVersion(versionHandler.getAgreementVersion());
        // Prefers the country resolved during the show flow and falls back to the locale country.
        sendUserAcceptedAgreement(_activity, versionHandler.getAgreementVersion(), advertisingAccepted, _country != null ? _country : getLocalCountry(), isDialog);

        if (_delegate != null) {
            _delegate.userHasAcceptedGDPR(advertisingAccepted);
        } else {
            MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
        }
    }

    @Override
    public void errorShowingAgreement() {
        MRGSLog.error("MRGSGDPR Error showing dialog");

        if (_delegate != null) {
            _delegate.errorShowingAgreement();
        }
    }

    @Override
    public void checkIfUserGetsUnderGDPR(Context context, String appId, MRGSGDPRAsyncStatus completion) {
        MRGService.setAppContext(context.getApplicationContext());

        // With a null completion, nothing runs beyond setting the app context, not even the
        // country check.
        if (completion != null) {
            _country = getLocalCountry();

            // A locale country in the EU answers true immediately, without a network request.
            if (isEU(_country)) {
                completion.onAsyncStatus(true);
            } else {
                // The server's country decides the answer; a failed lookup answers true, matching
                // the show flow.
                new CountryRequest(new CountryRequest.ResponseListener() {
                    @Override
                    public void onCountryRequest(@Nullable Country country) {
                        if (country != null) {
                            _country = country.country;
                            completion.onAsyncStatus(isEU(_country));
                        } else {
                            // If server responded with an error lets still show the agreement
                            completion.onAsyncStatus(true);
                        }
                    }
                }).execute();
            }
        }
    }

    @Override
    public void shouldShowGDPRForVersion(Activity activity, String appId, int version, boolean checkCountry, MRGSGDPRAsyncStatus completion) {
        // Returns before touching the activity or starting the CCPA fetch.
        if (completion == null) {
            return;
        }

        MRGService.setAppContext(activity.getApplicationContext());
        MRGSCCPA.getInstance(activity).fetchCountryIfNeeded();

        // The version check comes first; a current version answers false without any country
        // check, and checkCountry false answers true without a lookup.
        if (needToShowAgreementForVersion(activity, version)) {
            if (checkCountry) {
                checkIfUserGetsUnderGDPR(activity, appId, completion);
            } else {
                completion.onAsyncStatus(true);
            }
        } else {
            completion.onAsyncStatus(false);
        }
    }

    @Override
    public void setUserHasAcceptedAgreementWithVersion(Context context, int version, boolean advertising, boolean isDialog, String appId) {
        // Manual acceptance path; it follows the receiver path but uses the given context and
        // never calls the delegate. It stores and sends the version from VersionHandler.
        _appId = appId;

        boolean advertisingAccepted;
        // The same sticky rule applies: an advertising consent already stored as true overrides a
        // false argument.
        if (isAdvertisingAccepted(context)) {
            advertisingAccepted = true;
        } else {
            advertisingAccepted = advertising;
        }

        VersionHandler versionHandler = new VersionHandler(context.getApplicationContext());
        saveAdvertisingAccepted(context, advertisingAccepted);
        // On the first save ever, this also sets firstStart.
        saveAgreedVersion(context, versionHandler.getAgreementVersion());
        sendUserAcceptedAgreement(context, versionHandler.getAgreementVersion(), advertisingAccepted, _country != null ? _country : getLocalCountry(), isDialog);
    }

    @Override
    public List<String> getSupportedLocalizations(Context context) {
        return getSupportedLanguagesInternal(context);
    }

    /**
     * Each entry's "language" string is collected in file order, and entries with a missing or
     * empty value are skipped; an unreadable file gives an empty list.
     */
    static List<String> getSupportedLanguagesInternal(Context context) {
        List<String> list = new ArrayList<>();
        Optional<MRGSList> optionalTranslation = getGDPRTranslation(context);

        if (optionalTranslation.isPresent()) {
            MRGSList translations = optionalTranslation.get();
            for (Iterator iterator = translations.iterator(); iterator.hasNext(); ) {
                MRGSMap item = (MRGSMap) iterator.next();
                String lang = (String) item.get("language", "");
                if (!MRGSStringUtils.isEmpty(lang)) {
                    list.add(lang);
                }
            }
        }

        return list;
    }

    @Override
    public void setLocalizationLanguage(String language) {
        this.language = language;
    }

    @Override
    public boolean shouldShowCCPAButton(@NonNull Activity activity) {
        return MRGSCCPA.getInstance(activity).isUnderCCPA();
    }

    @Override
    public int getCurrentCCPAUserPreference(@NonNull Activity activity) {
        return MRGSCCPA.getInstance(activity).getCCPAUserPreference();
    }

    @Override
    public void setUserChangedCCPAPreferences(@NonNull Activity activity, int preference) {
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(preference);
    }

    /**
     * Carries the agreement screen's result back into this instance through a handler on the main
     * looper.
     */
    private final class GDPRResultReceiver extends ResultReceiver {

        public GDPRResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only RESULT_OK counts as acceptance, with consent taken from the extra and false
            // when there is no bundle; any other code is reported as an error.
            if (resultCode == Activity.RESULT_OK) {
                boolean isAdvertisingOn = resultData != null && resultData.getBoolean(ADVERTISING_ACCEPT_RESULT, false);
                userHasAcceptedGDPR(isAdvertisingOn);
            } else {
                errorShowingAgreement();
            }
        }
    }
}
