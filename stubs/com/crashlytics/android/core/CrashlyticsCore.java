// Stand-in for Crashlytics' CrashlyticsCore (not served by any registry here): reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    private CrashlyticsCore() {
    }

    public void log(String msg) {
    }

    public void logException(Throwable throwable) {
    }

    public static class Builder {
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
