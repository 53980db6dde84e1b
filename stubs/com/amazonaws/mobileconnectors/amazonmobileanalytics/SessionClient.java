// Stand-in for AWS Mobile Analytics' SessionClient (not served by any registry here): keeps whether the session is paused.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    private boolean paused;

    SessionClient() {
    }

    public synchronized void resumeSession() {
        paused = false;
    }

    public synchronized void pauseSession() {
        paused = true;
    }
}
