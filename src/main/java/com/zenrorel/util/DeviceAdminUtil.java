package com.zenrorel.util;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telrovo.zenrorel.R;

/**
 * Makes the app a device administrator, which keeps it from being uninstalled, or removes that.
 */
public class DeviceAdminUtil {
	private static final int REQUEST_ADD_DEVICE_ADMIN = 1;

	private final Activity activity;
	private final DevicePolicyManager devicePolicyManager;
	private final ComponentName adminComponent;

	public DeviceAdminUtil(Activity activity) {
		this.activity = activity;
		devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(activity, AdminReceiver.class);
	}

	public boolean isAppAdmin() {
		return devicePolicyManager.isAdminActive(adminComponent);
	}

	// Asking for admin rights ends in the activity's onActivityResult.
	public void setAppAsAdmin(boolean admin) {
		if (admin) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.deviceAdminExplanation));
			activity.startActivityForResult(intent, REQUEST_ADD_DEVICE_ADMIN);
		} else {
			devicePolicyManager.removeActiveAdmin(adminComponent);
		}
	}
}
