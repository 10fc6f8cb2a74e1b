/*
 * Stand-in for Google Play services location, whose client needs the Play services app that these
 * machines lack: only the members the app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest {
    final long minUpdateIntervalMillis;
    final int maxUpdates;

    private LocationRequest(long minUpdateIntervalMillis, int maxUpdates) {
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
        this.maxUpdates = maxUpdates;
    }

    public static class Builder {
        private long minUpdateIntervalMillis;
        private int maxUpdates = Integer.MAX_VALUE;

        public Builder(long intervalMillis) {
            minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMaxUpdates(int maxUpdates) {
            this.maxUpdates = maxUpdates;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(minUpdateIntervalMillis, maxUpdates);
        }
    }
}
