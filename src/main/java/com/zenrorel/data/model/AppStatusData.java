package com.zenrorel.data.model;

/**
 * Data class that defines a single data exchange object from backend to device of app status
 */
public class AppStatusData {

    // Package name
    private String packageName;

    // Locked status
    private boolean locked;

    // App name
    private String appName;

    /**
     * Both names stay null until set, and their getters throw until then.
     */
    public AppStatusData() {
    }

    // Returns packageName only if not null
    public void setPackageName( String packageName ) { this.packageName = packageName; }
    /**
     * Throws rather than returning null, so a missing name fails where it is read.
     */
    public String getPackageName() {
        if(this.packageName != null) {
            return this.packageName;
        } else {
            throw new NullPointerException("App package name is null...");
        }
    }

    // Returns AppName if not null
    public void setAppName( String appName ) { this.appName = appName; }
    public String getAppName() {
        if(this.appName != null) {
            return this.appName;
        } else {
            throw new NullPointerException("App name is null...");
        }
    }

    public void setLocked( boolean locked ) { this.locked = locked; }
    public boolean isLocked() { return this.locked; }

    // For debugging:
    @Override
    public String toString() {
        // Concatenation prints "null" for an unset appName instead of throwing as getAppName does.
        return ""
                + this.appName
                + "" + (this.locked ? " (LOCKED)" : "")
                + "";
    }
}
