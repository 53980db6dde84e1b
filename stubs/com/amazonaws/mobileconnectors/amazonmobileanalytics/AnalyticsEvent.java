// Stand-in for AWS Mobile Analytics' AnalyticsEvent (not served by any registry here): keeps its type, metrics and attributes.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, Double> metrics = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public void addMetric(String name, Double value) {
        metrics.put(name, value);
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
