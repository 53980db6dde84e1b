// Stand-in for AWS Mobile Analytics' MobileAnalyticsManager (not served by any registry here): only the types and members the
// app calls; nothing creates one here (AnalyticsHandler.getAnalyticsManager() answers null).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class MobileAnalyticsManager {
    private final SessionClient sessionClient = new SessionClient();
    private final EventClient eventClient = new EventClient();

    MobileAnalyticsManager() {
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
