package com.zenrorel.data.model;

/**
 * Contains the information to be stored or queued for an app's usage statistics.
 */
public class AppUsageData {
    // The app's human-readable name.
    public String appName;

    // The app's package name.
    public String packageName;

    // The app's unix time-stamp of seconds since epoch of the app use
    public int startTime;

    // The duration of the usage
    public int duration;

    /**
     * Values are stored as given, without checks; time becomes startTime in seconds since epoch.
     */
    public AppUsageData(String appName, String packageName, int time, int duration) {
        this.appName = appName;
        this.packageName = packageName;
        this.startTime = time;
        this.duration = duration;
    }
}
