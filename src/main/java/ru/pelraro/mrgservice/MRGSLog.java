package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The SDK's logger: writes to the Android log and, while server logging is enabled, into the log
 * buffer that MRGSLogSender uploads.
 */
public class MRGSLog {
    public static final String LOG_TAG = "MRGService";

    private static final MRGSLogBuffer logBuffer = new MRGSLogBuffer();

    public static void v(String message) {
        Log.v(LOG_TAG, message);
        logBuffer.addLog(message);
    }

    public static void vp(String message) {
        v(message);
    }

    public static void d(String message) {
        Log.d(LOG_TAG, message);
        logBuffer.addLog(message);
    }

    public static void log(String message) {
        Log.i(LOG_TAG, message);
        logBuffer.addLog(message);
    }

    public static void error(String message) {
        Log.e(LOG_TAG, message);
        logBuffer.addLog(message);
    }

    public static void error(String message, Throwable t) {
        Log.e(LOG_TAG, message, t);
        logBuffer.addLog(message + " " + t);
    }

    public static void error(Throwable t) {
        error(String.valueOf(t.getMessage()), t);
    }

    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        v(caller.getClassName() + "." + caller.getMethodName());
    }

    static boolean isSendToServerEnabled() {
        return logBuffer.isEnabled();
    }

    static MRGSLogBuffer getLogBuffer() {
        return logBuffer;
    }
}
