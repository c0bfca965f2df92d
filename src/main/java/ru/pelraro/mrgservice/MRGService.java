/*
 * Starts and holds the SDK's shared state and follows the app's lifecycle. service() sets the
 * application context, the app identity, the settings and the saved host, and binds the
 * server-data delegate. It then queues the remote SSL lookup on the sending thread, registers the
 * application, initialises two SDKs and the modules, in that order. onStart and onStop count the
 * activities that are started: the first start opens a session and the last stop closes it. Most
 * other methods forward to the held SDK objects or queue requests through MRGSTransferManager.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.config.MRGSRemoteConfig;

/**
 * The SDK root. service() starts it: settings from assets/MRGService.xml, the saved host, the
 * remote SSL setting, the application record and the modules. The activities report their start
 * and stop, which make the sessions.
 */
public class MRGService {
    static boolean _debug = false;
    private static final String REFERRER_CHECKED_KEY = "MRGSIsRefferChecked";

    private static MRGService _instance;
    private static Context _appContext;
    private static final MRGSHost _host = new MRGSHostImpl();

    /**
     * True from the first onStart until the matching last onStop.
     */
    boolean _isAppActive = false;
    String _pushNotifications;

    private Activity _currentActivity;
    /**
     * Counts the activities between onStart and onStop; the session boundaries are where it moves
     * from 0 to 1 and back.
     */
    private int _startedActivities = 0;
    private final MRGSSettings _settings = new MRGSSettings();
    private final MRGSModulesManager _modulesManager = new MRGSModulesManager();
    private final MRGSLogSender _logSender = new MRGSLogSender();
    private final MRGSFlurry _flurry = new MRGSFlurry();
    private final MRGSMat _mat = new MRGSMat();
    private final MRGSGoogleAnalytics _googleAnalytics = new MRGSGoogleAnalytics();
    private final MRGSChartboost _chartboost = new MRGSChartboost();
    /**
     * Filled once in the constructor with seven SDK objects and handed out by getExtsSDK as this
     * same list.
     */
    private final List<MRGSExtSDK> _extSDKs = new ArrayList<>();

    private MRGService() {
        _extSDKs.add(_flurry);
        _extSDKs.add(_mat);
        _extSDKs.add(_googleAnalytics);
        _extSDKs.add(_chartboost);
        _extSDKs.add(MRGSMyTracker.createInstance());
        _extSDKs.add(new MRGSMyComSupport());
        _extSDKs.add(MRGSAdvertising.getSettingsReader());
    }

    public static synchronized MRGService instance() {
        if (_instance == null) {
            _instance = new MRGService();
        }
        return _instance;
    }

    public static void service(Activity activity, MRGSServerData.MRGSServerDataDelegate delegate, String appId, String secret) {
        // Set first, because the settings file, the host restore and the registrations below all
        // read _appContext.
        setAppContext(activity.getApplicationContext());
        final MRGService service = instance();
        service._currentActivity = activity;

        MRGSApplication application = MRGSApplication.instance();
        application.setAppId(appId);
        application.setAppSecret(secret);

        service._settings.readSettingFile(_appContext);
        Bundle options = service._settings.getOptions();
        _debug = options.getBoolean("debug");
        MRGSLog.getLogBuffer().setEnabled(options.getBoolean("crashReports"));
        service._pushNotifications = service._settings.getPushNotification();
        _host.restore(_appContext);
        // Bound before any request is queued, so the first server-data answer already finds the
        // delegate.
        MRGSServerData.instance().setDelegate(delegate);

        // The SSL answer is asked first on the sending thread, so every request goes out under it.
        final String bundle = application.getApplicationBundleIdentifier();
        MRGSTransferManager.runOnSendingThread(new Runnable() {
            @Override
            public void run() {
                MRGSRemoteConfig config = MRGSRemoteConfig.getInstance();
                config.getConfig(bundle);
                // When the remote config is not ready, the SSL choice restored from the host just
                // above stays in force.
                if (config.isReady()) {
                    _host.setUseSSL(config.useSSL());
                }
            }
        });

        String utmSource = options.getString("utmSource");
        // The vendor source is reported only when registerApplication returns true and the
        // settings give a utmSource.
        if (application.registerApplication() && utmSource != null) {
            MRGSBroadcastReceiver.onVendorReceive(_appContext, utmSource);
        }
        // Each SDK has its own try, and Throwable is caught, so an error from one does not stop
        // the other or the module setup below.
        for (MRGSExtSDK sdk : new MRGSExtSDK[] {service._flurry, service._mat}) {
            try {
                sdk.init(_appContext);
            } catch (Throwable e) {
                MRGSLog.error("MRGService can not init " + sdk.getSdkName(), e);
            }
        }
        service._modulesManager.initModules(service, options, service._settings.getExtSdkOptions());
    }

    public static Context getAppContext() {
        return _appContext;
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            // Keeps the application context rather than an activity in the static field, falling
            // back to the given context when it has none. A null argument leaves the stored
            // context as it was.
            _appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return getSharedPreferences(_appContext, name);
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static MRGSHost getMRGSHost() {
        return _host;
    }

    /**
     * A crash or exception report of the game, sent as HandleException.
     */
    public static void sendHandleException(String message, String reason) {
        // Not marked SEND_NOW, so the report waits for the next buffered batch, and it is sent
        // again after a failure.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "HandleException"));
        request.addObject("POST", new MRGSMap("Description", message).addObject("Reason", reason));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    MRGSSettings getSettings() {
        return _settings;
    }

    List<MRGSExtSDK> getExtsSDK() {
        return _extSDKs;
    }

    public Activity getCurrentActivity() {
        return _currentActivity;
    }

    boolean isAppActive() {
        return _isAppActive;
    }

    /** Payment statistics of a Samsung purchase: its USD price as a Flurry pay event. */
    void purchaseInfoSamsung(MRGSPurchaseItem item, String answer, double priceInUSD) {
        // The price is sent as text: 0.99 becomes "0.99", with the currency fixed to USD.
        Map<String, String> params = new HashMap<>();
        params.put("price", String.valueOf(priceInUSD));
        params.put("currency", "USD");
        _flurry.addPayEvent(item.sku, params);
    }

    /**
     * The app's delegate for remote notifications.
     */
    public void initPush(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        MRGSPushNotifications.getInstance().initPushNotifications(delegate);
    }

    MRGSMyTracker getMyTracker() {
        return MRGSMyTracker.createInstance();
    }

    MRGSAppsFlyer getAppFly() {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();
        // When MRGSAnalytics has no instance, a new object is returned on each call, so callers
        // never get null.
        return analytics != null ? analytics.getAppsFlyer() : new MRGSAppsFlyer();
    }

    MRGSGoogleConversion getGoogleConversion() {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();
        return analytics != null ? analytics.getGoogleConversion() : new MRGSGoogleConversion();
    }

    MRGSGoogleAnalytics getGA() {
        return _googleAnalytics;
    }

    /**
     * Sends the install referrer that MRGSBroadcastReceiver stored, once.
     */
    void checkRefferer() {
        if (MRGS.getUserDefaults(REFERRER_CHECKED_KEY, true)) {
            return;
        }
        MRGSMap referrer = new MRGSMap();
        // The stored referral parameters are copied and the PREF_DEL_FIELD entry is removed before
        // they are sent.
        referrer.putAll(MRGSBroadcastReceiver.retrieveReferralParams());
        referrer.remove(MRGSBroadcastReceiver.PREF_DEL_FIELD);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "installReferrer"));
        request.addObject("POST", new MRGSMap("referrer", referrer));
        MRGSTransferManager.addToSendingBuffer(request);
        // Set after the request is queued; the check at the top reads this flag on later calls.
        MRGS.setUserDefaults(REFERRER_CHECKED_KEY, true);
    }

    MRGSMat getMAT() {
        return _mat;
    }

    void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(action, delegate);
    }

    /**
     * The delegate hears the answers of every action.
     */
    void registerTransferManagerDelegate(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(null, delegate);
    }

    void unregisterTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.unregisterDelegate(action, delegate);
    }

    /**
     * The first activity started begins the session: applicationRun, the app-start calls.
     */
    public void onStart(Activity activity) {
        _currentActivity = activity;
        setAppContext(activity);
        // Post-increment: only the call that finds the count at 0 opens the session. With two
        // activities A and B, A's start opens it and B's start only adds one.
        if (_startedActivities++ == 0) {
            _isAppActive = true;
            MRGSApplication.instance().startSession();
            _flurry.onStart(activity);
            _mat.onStart();
            _modulesManager.onAppStart(activity);
        }
        _modulesManager.onStart(activity);
    }

    /**
     * Every stop saves the users; the last activity stopped ends the session: applicationExit, the log sent.
     */
    public void onStop(Activity activity) {
        // Runs on every stop, not only the last one, so user data is saved even while other
        // activities are still started.
        MRGSUsers.instance().onPause();
        _modulesManager.onStop(activity);
        // Pre-decrement: continuing the example, A's stop leaves 1 and B's stop reaches 0 and ends
        // the session.
        if (--_startedActivities == 0) {
            _isAppActive = false;
            MRGSApplication.instance().endSession();
            _flurry.onStop(activity);
            _modulesManager.onAppStop(activity);
            // The log goes out when the app leaves the foreground.
            _logSender.sendIfReady(true);
        }
    }

    /**
     * Only logs the screen name; no screen event is sent from here.
     */
    public void sendGAScreen(String screen) {
        MRGSLog.v("MRGService screen " + screen);
    }

    public void flurryEvent(String event) {
        _flurry.addEvent(event);
    }

    public void flurryEvent(String event, Map<String, String> params) {
        _flurry.addEvent(event, params);
    }

    public void flurryEventStart(String event, Map<String, String> params) {
        _flurry.addEvent(event, params, true);
    }

    public void flurryEventStop(String event) {
        _flurry.stopEvent(event);
    }

    public void flurryEventStop(String event, Map<String, String> params) {
        _flurry.stopEvent(event, params);
    }
}
