/* Stand-in for the APK expansion-file downloader library's helpers (com.google.android.vending.expansion.downloader); the library is not served. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    private Helpers() {
    }

    /** "main.<versionCode>.<package>.obb", or "patch." for the patch file. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** For example 1572864 of 3145728 bytes gives "1.50MB / 3.00MB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    /** Where the expansion files of this app are kept: "<external storage>/Android/obb/<package>". */
    static File getSaveFileDir(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
    }
}
