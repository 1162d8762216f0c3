package com.zenrorel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	// Parent screens left open close themselves on their next resume (see ParentBaseActivity).
	public static void finish_ParentPanel(Activity activity) {
		StaticVariable.finishAnyParentActivity = true;
	}
}
