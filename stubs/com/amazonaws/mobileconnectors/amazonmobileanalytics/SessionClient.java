// Stand-in for AWS Mobile Analytics' SessionClient (not served by any registry here): inert.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    SessionClient() {
    }

    public void resumeSession() {
    }

    public void pauseSession() {
    }
}
