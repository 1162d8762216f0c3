package com.zenrorel.util;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrorel.activity.LoginActivity;

/**
 * The app's device-admin component. A request to turn it off goes through the parent's password.
 */
public class AdminReceiver extends DeviceAdminReceiver {

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		context.startActivity(new Intent(context, LoginActivity.class)
				.putExtra(LoginActivity.FLAG_USER_WILL_UNINSTALL, true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return null;
	}
}
