package com.zenrorel.data.model;

import android.content.pm.ApplicationInfo;

/**
 * An app of the app list with its locked flag.
 */
public class BeanLockApp {
	private ApplicationInfo appInfo;
	private boolean locked;

	public ApplicationInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(ApplicationInfo appInfo) {
		this.appInfo = appInfo;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
