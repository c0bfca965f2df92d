/*
 * Gathers device and app details through one static context: APK path, version, Wi-Fi MAC,
 * telephony and Android IDs, RAM size and a device identifier. setContext must be called first, as
 * many methods read the context. getUniqueId and getUniqueIdWithoutSimId hash the available
 * hardware IDs with MD5. When no ID is available, they fall back to a random UUID kept in shared
 * preferences. The two hash helpers both return lowercase hex.
 */
package ru.pelraro.games.mobile.unique;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.logging.Logger;

public class Unique {
    /**
     * Serves both as the shared preferences file name and as the key inside it that holds the
     * fallback UUID.
     */
    static private final String UNIQUE_ID = "uniqueid";

    /**
     * Set by setContext; getPackageName casts it to Activity, so for that method it must be an
     * Activity.
     */
    private static Context context;

    public static void setContext(final Context context) {
        Unique.context = context;
    }

    /**
     * Returns ApplicationInfo.sourceDir, the path of this app's installed APK file, rather than
     * the package name; a failed lookup becomes a RuntimeException.
     */
    public static String getPackageName() {
        if (null == context) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        final String packageName = context.getApplicationContext().getPackageName();
        String result = null;
        final Activity activity = (Activity) context;
        final PackageManager manager = activity.getApplication().getPackageManager();
        try {
            final ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
            result = info.sourceDir;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        return result;
    }

    /**
     * Returns the Wi-Fi MAC address hashed by toMD5 as lowercase hex, or an empty string if
     * hashing fails.
     */
    public static String getMacAdressWiFi() {
        if (null == context) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan.getConnectionInfo();
        final String macAddr = wifiInf.getMacAddress();
        final String macAddrMD5 = toMD5(macAddr);
        return macAddrMD5;
    }

    /**
     * Any missing step yields an empty string instead of null: no Wi-Fi service, no connection
     * info or no address.
     */
    public static String getMacAdressWiFiWithoutMD5() {
        if (null == context) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        String macAddr;
        final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null == wifiMan) {
            macAddr = "";
        } else {
            final WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (null == wifiInf) {
                macAddr = "";
            } else {
                macAddr = wifiInf.getMacAddress();
                if (null == macAddr) {
                    macAddr = "";
                }
            }
        }
        return macAddr;
    }

    /**
     * If the device ID, SIM serial and Android ID are all null, a UUID is made once and stored, so
     * later calls return the same value. Otherwise the three are joined with String.valueOf, which
     * renders null as "null", and hashed with md5. For example, device "123", serial null and
     * Android ID "abc" hash the string "123nullabc".
     */
    public static String getUniqueId() {
        if (null == context) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice = tm.getDeviceId();
        final String tmSerial = tm.getSimSerialNumber();
        final String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String uniqueId;
        if ((tmDevice == null) && (tmSerial == null) && (androidId == null)) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString(UNIQUE_ID, null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(UNIQUE_ID, uniqueId);
                // commit writes synchronously, so the UUID is saved before the method returns.
                editor.commit();
            }
        } else {
            final String uniqueIdString = String.valueOf(tmDevice) + String.valueOf(tmSerial) + String.valueOf(androidId);
            uniqueId = md5(uniqueIdString);
        }
        return uniqueId;
    }

    /**
     * Like getUniqueId, but it uses the unhashed Wi-Fi MAC instead of the SIM serial. Its helpers
     * return empty strings rather than null, so the fallback UUID is used only when all three are
     * empty. For example, device "", Android ID "abc" and MAC "02:00" hash "abc02:00". Both
     * methods share one preference, so either fallback returns the same stored UUID.
     */
    public static String getUniqueIdWithoutSimId() {
        if (null == context) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        final String tmDevice = getDeviceId();
        final String androidId = getAndroidId();
        final String wifi = getMacAdressWiFiWithoutMD5();
        String uniqueId;
        if (tmDevice.isEmpty() && androidId.isEmpty() && wifi.isEmpty()) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString(UNIQUE_ID, null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(UNIQUE_ID, uniqueId);
                editor.commit();
            }
        } else {
            String uniqueIdString = "";
            if (tmDevice != null) {
                uniqueIdString = uniqueIdString + String.valueOf(tmDevice);
            }
            if (androidId != null) {
                uniqueIdString = uniqueIdString + String.valueOf(androidId);
            }
            if (wifi != null) {
                uniqueIdString = uniqueIdString + String.valueOf(wifi);
            }
            uniqueId = Unique.toMD5(uniqueIdString);
        }
        return uniqueId;
    }

    /**
     * Returns the telephony device ID, or an empty string when none is reported.
     */
    public static String getDeviceId() {
        String tmDevice;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        tmDevice = tm.getDeviceId();
        if (null == tmDevice) {
            tmDevice = "";
        }
        return tmDevice;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or an empty string when it is unset.
     */
    public static String getAndroidId() {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (null == androidId) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte, or an empty string if MD5 is
     * unavailable.
     */
    public static String md5(final String s) {
        MessageDigest digest;
        String hexString = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII input the hash depends
            // on that encoding.
            digest.update(s.getBytes());
            final byte messageDigest[] = digest.digest();

            // Create Hex String
            final StringBuffer hexStringBuffer = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking widens a negative byte to its unsigned value, so -1 becomes 255 and
                // prints as "ff".
                hexStringBuffer.append(String.format("%02x", 0xFF & messageDigest[i]));
            }
            hexString = hexStringBuffer.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * Gives the same output as md5, but any exception, including one from a null input, yields an
     * empty string.
     */
    public static final String toMD5(final String toEncrypt) {
        String toReturn = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // For a negative Byte, %X prints the value plus 256, so -1 gives "FF" and each
                // byte still makes two digits; the lowercasing below matches md5's output.
                sb.append(String.format("%02X", bytes[i]));
            }
            toReturn = sb.toString().toLowerCase();
        } catch (final Exception exc) {
        }
        return toReturn;
    }

    /**
     * Returns the package name of the stored context.
     */
    public static String getClasspath() {
        return context.getPackageName();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Joins brand and model with an underscore, so brand "abc" and model "x1" give "abc_x1".
     */
    public static String getDeviceName() {
        return android.os.Build.BRAND + "_" + android.os.Build.MODEL;
    }

    public static String getVersionName() {
        if (null == context) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        // Returned only if the package lookup below fails.
        String version = "1.0";
        PackageInfo pInfo;
        try {
            // The component's package name is the context's own package name, so this looks up the
            // app itself.
            final ComponentName comp = new ComponentName(context, context.getPackageName());
            pInfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Reads four lines of /proc/meminfo but uses only the first, the total memory in kB, and
     * divides it by 1024 to get MB. For example, 3940000 kB becomes 3847. Any read or parse
     * failure returns 0.
     */
    public static int getTotalRamSize() {
        RandomAccessFile reader;
        reader = null;
        int result = 0;
        try {
            long rams[] = new long[4];
            reader = new RandomAccessFile("/proc/meminfo", "r");

            // first four "name: value kB" lines of /proc/meminfo
            for (int i = 0; i < 4; i++) {
                // Takes the text after the colon, drops "kB" and trims it, so "MemTotal: 3940000
                // kB" gives 3940000. A line without a colon, or a null line at end of file, throws
                // and is caught below.
                rams[i] = Long.parseLong(reader.readLine().split(":")[1].replace("kB", "").trim());
            }
            // The cast to int applies to the kB value before the division.
            result = (int) rams[0] / 1024;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the file whether the read succeeded or failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 after logging when the package lookup fails.
     */
    public static int getVersionCode() {
        int version = 0;
        PackageInfo pInfo;
        try {
            final ComponentName comp = new ComponentName(context, context.getPackageName());

            pInfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.getAnonymousLogger().severe("android.content.pm.PackageManager.NameNotFoundException");
        }
        return version;
    }

    /**
     * Only logs the JVM heap's free memory in MB rather than returning it, so 8388608 free bytes
     * logs 8.0.
     */
    public static void getFreeMem() {
        final Runtime info = Runtime.getRuntime();
        Logger.getAnonymousLogger().severe("Free mem: " + info.freeMemory() / 1024.0f / 1024.0f);

    }
}
