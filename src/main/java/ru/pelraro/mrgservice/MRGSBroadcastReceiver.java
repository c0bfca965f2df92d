/*
 * Receives the install-referrer broadcast, hands it to the service's SDK wrappers and to receivers
 * listed in the app's manifest meta-data, then parses the referrer string into key/value pairs
 * kept in a preferences file. A static flag makes any call that arrives during the hand-off return
 * at once, including a forwarded receiver calling back into this class. onVendorReceive builds the
 * same broadcast from a bare utm_source value. storeReferralParams, removeReferralParams and
 * retrieveReferralParams let the rest of the service write, mark and read the stored pairs.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MRGSBroadcastReceiver extends BroadcastReceiver {
  /**
   * Shared by every instance; while it is true, onReceive returns without doing anything.
   */
  static boolean inwork = false;
  static final String PREF_DEL_FIELD = "_mrgs_removed";
  private static final String PREFS_FILE_NAME = "ReferralParamsFile";

  /**
   * Set only by onVendorReceive so that a synthetic referrer skips MyTracker; onReceive clears it
   * after the hand-off.
   */
  boolean _ignoreMytracker = false;

  /**
   * Fakes an install-referrer broadcast: utm_source "promo" becomes referrer "utm_source=promo",
   * which is later stored as the single pair utm_source=promo.
   */
  static void onVendorReceive(Context context, String utm_source){
    Intent vendorIntent = new Intent();
    vendorIntent.setAction("com.android.vending.INSTALL_REFERRER");
    vendorIntent.putExtra("referrer", "utm_source=" + utm_source);
    MRGSBroadcastReceiver bc = new MRGSBroadcastReceiver();
    bc._ignoreMytracker = true;
     bc.onReceive(context, vendorIntent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!inwork) {
      inwork = true;
      MRGSLog.v("MRGSBroadcastReceiver has started processing refer");
      MRGService.setAppContext(context);
      if (MRGService.instance() != null)
      {
        MRGService.instance().getAppFly().onReceive(context, intent);
        MRGService.instance().getGA().onReceive(context, intent);
        MRGService.instance().getMAT().onReceive(context, intent);
        if (!_ignoreMytracker)
        MRGService.instance().getMyTracker().onReceive(context, intent);
        _ignoreMytracker = false;
        MRGService.instance().getGoogleConversion().onReceive(context, intent);
      // Forwarding to manifest-listed receivers happens only when the service instance exists.
      forwardIntent(context, intent);
      }
      inwork = false;
        try
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
              // Touching a key makes the Bundle unpack its contents, so extras that can't be read
              // fail here, get logged and end processing before any parsing.
              extras.containsKey(null);
            }
        }
        catch (Exception e1)
        {
            MRGSLog.error(e1);
            return;
        }

        try
        {
            Map<String, String> referralParams = new HashMap<String, String>();

            // Only the Play install-referrer action is parsed, but any other action has already
            // reached the SDK wrappers above.
            if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
            {
                return;
            }

            String referrer = intent.getStringExtra("referrer");
            if (null == referrer || 0 == referrer.length())
            {
                return;
            }
            MRGSLog.v("MRGSBroadcastReceiver referrer is " + referrer);

            String[] params = referrer.split("&");
            for (String item : params)
            {
                // The limit of 2 keeps later '=' signs in the value: "a=b=c&d" yields a -> "b=c",
                // and "d" is dropped for lacking a value.
                String[] pair = item.split("=", 2);
                if (pair.length < 2)
                {
                    continue;
                }
                referralParams.put(pair[0], pair[1]);
            }

            // The pairs are stored first and the service is asked to check the referrer
            // afterwards; storing also resets the MRGSIsRefferChecked user default.
            storeReferralParams(referralParams);
            MRGService.instance().checkRefferer();

        }
        catch (Throwable tr)
        {
            MRGSLog.error(tr);
        }
      finally{
        inwork = false;
      }
        MRGSLog.v("MRGSBroadcastReceiver has finished processing refer");
    }
    }

    /**
     * Replaces the whole preferences file with the given map. The clear drops earlier pairs and
     * any removal marker, null values are skipped, and MRGSIsRefferChecked is set to false first.
     * Failures are logged, not thrown.
     */
    public static void storeReferralParams(Map<String, String> referralParams)
    {
        try
        {
          MRGS.setUserDefaults("MRGSIsRefferChecked", false);
            SharedPreferences referralPrefs = MRGService.getSharedPreferences(PREFS_FILE_NAME);
            Editor prefEditor = referralPrefs.edit();
            prefEditor.clear();
            for (String key : referralParams.keySet())
            {
                String value = referralParams.get(key);
                if (value != null)
                {
                    prefEditor.putString(key, value);
                }
            }
            prefEditor.commit();
        }
        catch (Throwable tr)
        {
            MRGSLog.error(tr);
        }
    }

    /**
     * Leaves the stored pairs in place and only adds the marker key _mrgs_removed with value
     * "true"; the next storeReferralParams clears it away.
     */
    public static void removeReferralParams()
    {
        try
        {
            SharedPreferences referralPrefs = MRGService.getSharedPreferences(PREFS_FILE_NAME);
            Editor prefEditor = referralPrefs.edit();
            prefEditor.putString(PREF_DEL_FIELD, "true");
            prefEditor.commit();
        }
        catch (Throwable tr)
        {
            MRGSLog.error(tr);
        }

    }

    /**
     * Returns a new map of the stored string entries, including the removal marker if it was set;
     * on failure it returns whatever was gathered so far, possibly empty but never null.
     */
    public static Map<String, String> retrieveReferralParams()
    {
        Map<String, String> referralParams = new HashMap<String, String>();
        try
        {
            SharedPreferences referralPrefs = MRGService.getSharedPreferences(PREFS_FILE_NAME);
            Map<String, ?> prefValues = referralPrefs.getAll();
            if (null != prefValues)
            {
                for (String key : prefValues.keySet())
                {
                    String value = referralPrefs.getString(key, null);
                    if (value != null)
                    {
                        referralParams.put(key, value);
                    }
                }
            }
        }
        catch (Throwable tr)
        {
            MRGSLog.error(tr);
        }
        return referralParams;
    }

    /**
     * Scans the app's manifest meta-data for keys starting with the forward prefix, and treats
     * each such value as a receiver class name, e.g. key
     * "ru.pelraro.mrgservice.install_refer_forward.other" with value "org.sample.OtherReceiver".
     * Receivers run in the key set's iteration order.
     */
    private static void forwardIntent(Context context, Intent intent)
    {
      try {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
          ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
          if (ai.metaData != null) {
            Set<String> keys = ai.metaData.keySet();
            for (String key : keys) {
              final String META_PREFIX = "ru.pelraro.mrgservice.install_refer_forward.";
              if (key.startsWith(META_PREFIX)) {
                String receiverName = ai.metaData.getString(key);
                forwardIntentToReceiver(receiverName, context, intent);
              }
            }
          }
        }
      } catch (PackageManager.NameNotFoundException ex) {
        MRGSLog.error("Fail to load meta-data. Name not found.", ex);
      }
    }

    /**
     * Builds the receiver through its no-argument constructor and calls onReceive directly on this
     * thread. A class that isn't a BroadcastReceiver is skipped, and any error is logged here, so
     * the remaining receivers still run.
     */
    private static void forwardIntentToReceiver(String receiverName, Context context, Intent intent) {
      if (receiverName == null || receiverName.length() == 0) {
        return;
      }
      try {
        Class clazz = Class.forName(receiverName);
        Object receiverObj = clazz.newInstance();
        if (receiverObj instanceof BroadcastReceiver) {
          BroadcastReceiver receiver = (BroadcastReceiver) receiverObj;
          receiver.onReceive(context, intent);
        }
      } catch (Exception ex) {
        MRGSLog.error(String.format("Cannot forward INSTALL_REFERRER to receiver '%s'.", receiverName), ex);
      }
    }

}
