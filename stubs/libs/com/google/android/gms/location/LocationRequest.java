// Stand-in for Google Play services' LocationRequest (play-services-location): keeps the values.
package com.google.android.gms.location;

public final class LocationRequest {
    private long interval = 3600000;
    private long fastestInterval = 600000;
    private boolean waitForAccurateLocation;
    private int priority = 102;
    private long maxWaitTime;

    private LocationRequest() {}

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Takes any value; the real setter throws IllegalArgumentException for a negative interval.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public LocationRequest setWaitForAccurateLocation(boolean wait) {
        waitForAccurateLocation = wait;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

}
