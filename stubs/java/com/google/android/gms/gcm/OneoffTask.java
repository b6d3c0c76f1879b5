package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.OneoffTask (Play services is not
 * served): a task run once. The app's execution window always starts now, charging is never
 * required and a new task always replaces the pending one, so those settings are not kept.
 */
public class OneoffTask extends Task {
    private OneoffTask(Builder b) {
        super(b.serviceName, b.tag, b.requiredNetwork);
    }

    public static class Builder {
        String serviceName;
        String tag;
        int requiredNetwork;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            requiredNetwork = requiredNetworkState;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
