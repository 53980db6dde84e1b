// Stand-in for Google Play services' PeriodicTask (not served by any registry here): a Task built by tag.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private PeriodicTask(Builder builder) {
        super(builder);
    }

    public static class Builder extends Task.Builder {
        /**
         * Dropped here, like period, persistence, network and charging; the real builder stores
         * each.
         */
        public Builder setService(Class<? extends GcmTaskService> service) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long period) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        @Override
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
