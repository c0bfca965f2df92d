/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which MRGSFlurry reaches
 * by reflection; no Flurry server here. Offline: it keeps what it receives (the user id, the open
 * session, the events with their params and whether they are timed) and logs each call, so the
 * start's output and tests can read it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** The events in the order received: "logEvent name {params}", "timed" appended, or "endTimedEvent name". */
    public static final List<String> events = new ArrayList<String>();
    public static String userId;
    /** The context whose session is open, null when none is. */
    public static Context session;

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + apiKey);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.i(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void setLogEvents(boolean logEvents) {
        Log.i(TAG, "setLogEvents " + logEvents);
    }

    public static void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
        userId = id;
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "onStartSession " + context.getClass().getName());
        session = context;
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getName());
        if (session == context) {
            session = null;
        }
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.i(TAG, "onError " + errorId + " " + message, throwable);
    }

    public static void logEvent(String event) {
        add("logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        add("logEvent " + event + " " + params);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        add("logEvent " + event + " " + params + (timed ? " timed" : ""));
    }

    public static void endTimedEvent(String event) {
        add("endTimedEvent " + event);
    }

    public static void endTimedEvent(String event, Map<String, String> params) {
        add("endTimedEvent " + event + " " + params);
    }

    private static void add(String event) {
        Log.i(TAG, event);
        synchronized (events) {
            events.add(event);
        }
    }
}
