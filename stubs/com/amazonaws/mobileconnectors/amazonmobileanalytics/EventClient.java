// Stand-in for AWS Mobile Analytics' EventClient (not served by any registry here): records and submits nothing.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class EventClient {
    EventClient() {
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent();
    }

    public void recordEvent(AnalyticsEvent event) {
    }

    public void submitEvents() {
    }
}
