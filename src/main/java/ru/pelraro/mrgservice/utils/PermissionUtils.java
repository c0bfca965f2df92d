/*
 * Checks whether the app holds a runtime permission, treating permissions that the device's API
 * level does not have as granted. The app's target SDK, read once and cached, selects between the
 * support-library checker and the plain context check.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.collection.SimpleArrayMap;
import androidx.core.content.PermissionChecker;

import ru.pelraro.mrgservice.MRGSLog;

public class PermissionUtils {

    /**
     * Maps a permission name to the API level that introduced it; permissions not listed are
     * assumed to exist on every device.
     */
    private static final SimpleArrayMap<String, Integer> MinSdkPermission = new SimpleArrayMap<>(5);


    static {
        MinSdkPermission.put("android.permission.READ_EXTERNAL_STORAGE", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.READ_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.WRITE_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MinSdkPermission.put("android.permission.USE_SIP", Build.VERSION_CODES.GINGERBREAD);
        MinSdkPermission.put("android.permission.BODY_SENSORS", Build.VERSION_CODES.KITKAT_WATCH);
    }

    private static boolean permissionExists(String permission) {
        Integer minSdkVersion = MinSdkPermission.get(permission);
        return minSdkVersion == null || minSdkVersion <= Build.VERSION.SDK_INT;
    }

    /**
     * Zero means the target SDK has not been read yet; it is filled from the application info on
     * the first call that gets past the null and existence checks.
     */
    private static int targetSdkVersion;

    public static boolean checkSelfPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        if (!permissionExists(permission)) {
            return true;
        }
        try {
            if (targetSdkVersion == 0) {
                targetSdkVersion = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
            }
            // Targets above API 22 use PermissionChecker; older targets use
            // checkCallingOrSelfPermission, which also grants when the calling process holds the
            // permission.
            if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable t) {
            // Any exception is logged with the context and permission and the check reports not
            // granted.
            MRGSLog.error("Exception: checkSelfPermission() called with: " +
                    "context = [" + context + "], permission = [" + permission + "]", t);
        }
        return false;
    }

}
