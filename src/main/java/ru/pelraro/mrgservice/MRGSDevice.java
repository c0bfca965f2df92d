package ru.pelraro.mrgservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * What the SDK knows of the device: ids, network, locale, screen.
 */
public class MRGSDevice {
    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final String OPEN_UDID_KEY = "openUDID";

    private static MRGSDevice _instance;
    /** While Google Play services are being asked, later calls don't ask again. */
    private volatile boolean _advertisingIdAsked = false;

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    private MRGSDevice() {
    }

    public static synchronized MRGSDevice instance() {
        if (_instance == null) {
            _instance = new MRGSDevice();
        }
        return _instance;
    }

    /**
     * Made once and kept in MRGSIDCache, so it stays the same across calls and starts.
     */
    public synchronized String getOpenUDID() {
        String udid = MRGSIDCache.getOpenUDID(OPEN_UDID_KEY);
        if (udid == null) {
            udid = MRGS.generateUniqueId();
            MRGSIDCache.setOpenUDID(OPEN_UDID_KEY, udid);
        }
        return udid;
    }

    public void getOpenUDID(CallbackOpenUDID callback) {
        callback.result(getOpenUDID());
    }

    /**
     * The cached advertising id. When none is cached, Google Play services are asked in the
     * background (if present, one question at a time) and the answer is cached for the next call.
     */
    public String getAdvertisingId() {
        String id = MRGSIDCache.getAdvertisingID();
        if (id == null && !_advertisingIdAsked && MRGSReflection.isClassExists(ADVERTISING_ID_CLIENT)) {
            _advertisingIdAsked = true;
            final Context context = MRGService.getAppContext();
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    Object info = MRGSReflection.invokeStaticMethodWithResult(ADVERTISING_ID_CLIENT,
                            "getAdvertisingIdInfo", new Class[] {Context.class}, context);
                    Object advertisingId = info == null ? null : MRGSReflection.invokeDynamicMethod(info, "getId");
                    if (advertisingId != null) {
                        MRGSIDCache.setAdvertisingID(advertisingId.toString());
                    }
                    _advertisingIdAsked = false;
                }
            });
        }
        return id;
    }

    public boolean isAdvertisingIdSet() {
        return getAdvertisingId() != null;
    }

    /**
     * 0 without a connected network, otherwise 1 for mobile data and 2 for other networks.
     */
    public int getReachability() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            return 0;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public boolean getTestDevice() {
        return MRGService.instance().getSettings().getOptions().getBoolean("testDevice");
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * The first Google account's name, or "" when there is none.
     */
    public String getGoogleAccountPrimary() {
        Account[] accounts = AccountManager.get(MRGService.getAppContext()).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public int getApplicationWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getApplicationHeight() {
        return getDisplayMetrics().heightPixels;
    }

    private DisplayMetrics getDisplayMetrics() {
        return MRGService.getAppContext().getResources().getDisplayMetrics();
    }

    /**
     * The device block of applicationRun.
     */
    public MRGSMap getSendDictionary() {
        MRGSMap device = new MRGSMap();
        device.addObject("openUDID", getOpenUDID());
        device.addObject("platform", "Android");
        device.addObject("systemVersion", Build.VERSION.RELEASE);
        device.addObject("model", getModel());
        device.addObject("language", getLanguage());
        device.addObject("timeZone", getTimeZone());
        device.addObject("testDevice", getTestDevice());
        device.addObject("screenWidth", getApplicationWidth());
        device.addObject("screenHeight", getApplicationHeight());
        String advertisingId = getAdvertisingId();
        if (advertisingId != null) {
            device.addObject("advertisingId", advertisingId);
        }
        return device;
    }
}
