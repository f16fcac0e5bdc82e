// Stand-in for Google Play services' location (a host app on a phone, not here): how often fixes come.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_NO_POWER = 105;

    private int priority;
    private long interval;
    private long fastestInterval;

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
    public long getFastestInterval() { return fastestInterval; }
    public void setFastestInterval(long fastestInterval) { this.fastestInterval = fastestInterval; }
}
