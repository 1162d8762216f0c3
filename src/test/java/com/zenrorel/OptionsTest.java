package com.zenrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.telrovo.zenrorel.R;
import com.zenrorel.activity.HomeActivity;
import com.zenrorel.activity.LoginActivity;
import com.zenrorel.activity.OptionsActivity;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.util.AdminReceiver;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest extends AppTest {
	private DevicePolicyManager dpm;
	private ComponentName admin;

	@Before
	public void parentLoggedIn() {
		StaticVariable.isParentLoggingOrLoggedIn = true;
		dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		admin = new ComponentName(app, AdminReceiver.class);
	}

	@Test
	public void turningAToggleOnMakesTheAppDeviceAdminAndBothOffRemovesIt() {
		OptionsActivity activity = launch(OptionsActivity.class);
		ToggleButton preventUninstall = activity.findViewById(R.id.toggle_Prevent_Uninstall);
		ToggleButton activateOnUnlock = activity.findViewById(R.id.toggle_Lock_Activate);

		preventUninstall.performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		shadowOf(dpm).setActiveAdmin(admin);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

		assertTrue(preventUninstall.isChecked());
		assertTrue(pdm.getOptionPreventUninstallation());

		// With the admin already active, the second option needs no request.
		activateOnUnlock.performClick();
		assertTrue(activateOnUnlock.isChecked());
		assertTrue(pdm.getOptionActivateOnScreenUnlock());
		preventUninstall.performClick();
		assertTrue(dpm.isAdminActive(admin));
		activateOnUnlock.performClick();
		assertFalse(dpm.isAdminActive(admin));
		assertFalse(pdm.getOptionActivateOnScreenUnlock());
	}

	@Test
	public void toggleGoesBackOffWhenAdminIsNotGranted() {
		OptionsActivity activity = launch(OptionsActivity.class);
		ToggleButton activateOnUnlock = activity.findViewById(R.id.toggle_Lock_Activate);

		activateOnUnlock.performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

		assertFalse(activateOnUnlock.isChecked());
		assertFalse(pdm.getOptionActivateOnScreenUnlock());
	}

	@Test
	public void disablingTheAdminAsksForTheParentPasswordThenOpensOptions() {
		new AdminReceiver().onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED));
		Intent login = nextStartedActivity();
		assertEquals(LoginActivity.class.getName(), nameOf(login));
		assertTrue(login.getBooleanExtra(LoginActivity.FLAG_USER_WILL_UNINSTALL, false));
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		StaticVariable.isParentLoggingOrLoggedIn = false;
		pdm.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		pdm.setPassword("secret");
		LoginActivity activity = launch(login, LoginActivity.class);
		((EditText) activity.findViewById(R.id.edit_password)).setText("secret");
		activity.findViewById(R.id.btn_login).performClick();

		assertEquals(OptionsActivity.class.getName(), nameOf(nextStartedActivity()));
	}

	@Test
	public void leavingDuringFirstRunStepThreeOpensHome() {
		pdm.setFirstStartupProgress(FirstStartupProgress.OPTIONS);
		OptionsActivity activity = launch(OptionsActivity.class);

		activity.onBackPressed();

		assertEquals(HomeActivity.class.getName(), nameOf(nextStartedActivity()));
		assertTrue(pdm.isFirstStartupProgress(FirstStartupProgress.HINT));
	}
}
