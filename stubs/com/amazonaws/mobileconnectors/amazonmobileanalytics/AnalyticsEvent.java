// Stand-in for AWS Mobile Analytics' AnalyticsEvent (not served by any registry here): takes metrics and attributes, keeps nothing.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class AnalyticsEvent {
    AnalyticsEvent() {
    }

    public void addMetric(String name, Double value) {
    }

    public void addAttribute(String name, String value) {
    }
}
