// Stand-in for Google Play services' GCM Network Manager Task (not served by any registry here): keeps its tag and
// whether it replaces a task of the same tag.
package com.google.android.gms.gcm;

public abstract class Task {
    private final String tag;
    private final boolean updateCurrent;

    Task(Builder builder) {
        tag = builder.tag;
        updateCurrent = builder.updateCurrent;
    }

    String getTag() {
        return tag;
    }

    boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public abstract static class Builder {
        String tag;
        boolean updateCurrent;

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /**
         * Missing tags pass unchecked, unlike GCM.
         */
        public abstract Task build();
    }
}
