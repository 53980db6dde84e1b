/*
 * Turns the app's many event calls into Google Analytics event hits. Every trackEvent, trackValue,
 * sendEvent, logEvent and video helper funnels into send, which logs the event and sends one hit
 * through the tracker given at construction. Labels are folded into the action by withLabel, and
 * int values are widened to long. parseQuery is a separate static helper that splits a URL query
 * into decoded pairs.
 */
package com.alsavex.common.library.analytics;

import com.alsavex.common.library.Logger;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the app's analytics events. Every event is a Google Analytics event (category, action and an optional value);
 * a label is appended to the action as "action:label".
 */
public class AnalyticsHandler {
    private static final String TAG = "AnalyticsHandler";

    private final Tracker tracker;

    public AnalyticsHandler(Tracker tracker) {
        this.tracker = tracker;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /** No AWS Mobile Analytics manager is built in this app. */
    public MobileAnalyticsManager getAnalyticsManager() {
        return null;
    }

    /**
     * Parses a URL query ("a=b&c=d", e.g. an install referrer) into URL-decoded key/value pairs.
     */
    public static Map<String, String> parseQuery(String query) {
        // LinkedHashMap keeps the pairs in query order; a repeated key keeps its first position
        // but takes the last value.
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            // Empty pieces, as from "a=b&&c=d" or a trailing "&", are skipped, so an empty query
            // gives an empty map.
            if (pair.isEmpty()) {
                continue;
            }
            // Limit 2 splits only at the first '=', so "k=a=b" gives key "k" with value "a=b"; a
            // piece without '=' maps to an empty value.
            String[] keyValue = pair.split("=", 2);
            result.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        return result;
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space, and a malformed % escape throws
            // IllegalArgumentException out of parseQuery.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; it is rethrown unchecked so parseQuery declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public void trackEvent(String category, String action) {
        send(category, action, null);
    }

    public void trackEvent(String category, String action, long value) {
        send(category, action, value);
    }

    public void trackEvent(String category, String action, String label) {
        send(category, withLabel(action, label), null);
    }

    public void trackEvent(String category, String action, String label, long value) {
        send(category, withLabel(action, label), value);
    }

    public void trackEvent(String category, String action, Map<String, String> attributes,
            Map<String, ? extends Number> metrics) {
        send(category, action, null);
    }

    public void trackValue(String category, String action, long value) {
        send(category, action, value);
    }

    public void sendEvent(String category, String action) {
        send(category, action, null);
    }

    public void sendEvent(String category, String action, int value) {
        send(category, action, (long) value);
    }

    public void logEvent(String category, String action) {
        send(category, action, null);
    }

    public void logEvent(String category, String action, int value) {
        send(category, action, (long) value);
    }

    public void logEvent(String category, String action, String label) {
        send(category, withLabel(action, label), null);
    }

    public void logEventWithLabel(String category, String action, String label) {
        send(category, withLabel(action, label), null);
    }

    public void logSearchResultCount(int count) {
        send("Search", "ResultCount", (long) count);
    }

    public void logSearchResults(int count) {
        logSearchResultCount(count);
    }

    public void logVideoComplete(String categoryPrefix, boolean autoStart, long durationMs) {
        // The value is the duration in whole seconds, truncated: 90500 ms gives 90, and the action
        // reads e.g. "Complete:AutoStart".
        send(categoryPrefix, withLabel("Complete", startLabel(autoStart)), durationMs / 1000);
    }

    /** Value: the position reached, in percent of the duration. */
    public void logVideoPause(String categoryPrefix, boolean autoStart, long durationMs, long positionMs) {
        // A zero or negative duration gives 0 instead of dividing by zero. Multiplying before
        // dividing keeps integer precision: 30000 of 120000 ms gives 25.
        long percent = durationMs > 0 ? positionMs * 100 / durationMs : 0;
        send(categoryPrefix, withLabel("Pause", startLabel(autoStart)), percent);
    }

    /** Value: the seek distance in seconds (negative for a backward seek). */
    public void logVideoSeek(String categoryPrefix, boolean autoStart, long durationMs, long seekDeltaMs) {
        // Long division truncates toward zero, so -1500 ms gives -1 and any seek shorter than one
        // second gives 0.
        send(categoryPrefix, withLabel("Seek", startLabel(autoStart)), seekDeltaMs / 1000);
    }

    private static String startLabel(boolean autoStart) {
        return autoStart ? "AutoStart" : "ManualStart";
    }

    private static String withLabel(String action, String label) {
        return action + ":" + label;
    }

    private void send(String category, String action, Long value) {
        Logger.logVerbose(TAG, "event. category: " + category + ", action: " + action + ", value: " + value);
        // A null value leaves the hit without a value, which is how the overloads without a value
        // differ from sending 0.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        if (value != null) {
            builder.setValue(value);
        }
        tracker.send(builder.build());
    }
}
