/* Stand-in for the myTarget SDK's debug logger (ru.pelraro.android.mytarget.Tracer). */
package ru.pelraro.android.mytarget;

import android.util.Log;

/** Logs to logcat only while enabled. */
public final class Tracer {
    public static boolean enabled = false;

    private Tracer() {
    }

    public static void i(String message) {
        if (enabled) {
            Log.i("myTarget", message);
        }
    }
}
