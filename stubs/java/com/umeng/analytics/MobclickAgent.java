// Stand-in for the UMeng analytics SDK: records events in memory; no network.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /**
     * One recorded call. call is the agent method ("onEvent", "onEventValue", "onResume",
     * "onPause", "onKillProcess"); eventId, attributes and value are null/0 where it has none.
     */
    public static class Event {
        public final String call;
        public final String eventId;
        public final Map<String, String> attributes;
        public final int value;

        Event(String call, String eventId, Map<String, String> attributes, int value) {
            this.call = call;
            this.eventId = eventId;
            this.attributes = attributes == null ? null : new HashMap<String, String>(attributes);
            this.value = value;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();
    private static final Map<String, String> configParams = new HashMap<String, String>();
    private static boolean debugMode;

    public static void onEvent(Context context, String eventId) {
        record(new Event("onEvent", eventId, null, 0));
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        record(new Event("onEvent", eventId, attributes, 0));
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
        record(new Event("onEventValue", eventId, attributes, value));
    }

    public static void onResume(Context context) {
        record(new Event("onResume", context == null ? null : context.getClass().getName(), null, 0));
    }

    public static void onPause(Context context) {
        record(new Event("onPause", context == null ? null : context.getClass().getName(), null, 0));
    }

    public static void onKillProcess(Context context) {
        record(new Event("onKillProcess", null, null, 0));
    }

    public static void setDebugMode(boolean debug) {
        // The flag is only stored and never read here; UMeng's agent uses it to switch its log
        // output on.
        debugMode = debug;
    }

    /**
     * Online parameters: the stand-in has no server side, so a key answers "" unless a test has set
     * it with setConfigParam.
     */
    public static String getConfigParams(Context context, String key) {
        synchronized (configParams) {
            String value = configParams.get(key);
            return value == null ? "" : value;
        }
    }

    /** Test hook: sets an online parameter. */
    public static void setConfigParam(String key, String value) {
        synchronized (configParams) {
            configParams.put(key, value);
        }
    }

    /** Test hook: the calls recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<Event>(events));
        }
    }

    /** Test hook: forgets the recorded calls. */
    public static void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    private static void record(Event event) {
        synchronized (events) {
            events.add(event);
        }
    }
}
