// Stand-in for Crashlytics' CrashlyticsCore (not served by any registry here): keeps the latest logs and exceptions, reports nothing.
package com.crashlytics.android.core;

import java.util.ArrayDeque;
import java.util.Deque;

public class CrashlyticsCore {
    private static final int MAX_KEPT = 1000;

    private final boolean disabled;
    private final Deque<String> logs = new ArrayDeque<>();
    private final Deque<Throwable> exceptions = new ArrayDeque<>();

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public synchronized void log(String msg) {
        if (!disabled) {
            keep(logs, msg);
        }
    }

    public synchronized void logException(Throwable throwable) {
        if (!disabled) {
            keep(exceptions, throwable);
        }
    }

    private static <T> void keep(Deque<T> kept, T item) {
        if (kept.size() == MAX_KEPT) {
            kept.removeFirst();
        }
        kept.addLast(item);
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
