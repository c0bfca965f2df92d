package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test double of the Flurry SDK that MRGSFlurry reaches by reflection: records the events. */
public final class FlurryAgent {
    public static final List<String> events = new ArrayList<>();

    public static void logEvent(String event) {
        events.add("logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        events.add("logEvent " + event + " " + params);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        events.add("logEvent " + event + " " + params + " timed=" + timed);
    }

    public static void endTimedEvent(String event) {
        events.add("endTimedEvent " + event);
    }

    public static void endTimedEvent(String event, Map<String, String> params) {
        events.add("endTimedEvent " + event + " " + params);
    }
}
