package com.zenrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telrovo.zenrorel.R;
import com.zenrorel.activity.ApplicationListActivity;
import com.zenrorel.activity.OptionsActivity;
import com.zenrorel.data.DB;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.model.AppStatusData;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

public class AppListTest extends AppTest {
	// Package order is the reverse of label order, so the list order shows it sorts by label.
	private static final String ZEBRA = "a.zebra", APPLE = "b.apple";

	@Before
	public void installApps() throws Exception {
		install(ZEBRA, "Zebra", Intent.CATEGORY_LAUNCHER);
		install(APPLE, "Apple", Intent.CATEGORY_LAUNCHER);
		install("c.launcher", "Launcher", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME);
		install("com.android.settings", "Settings", Intent.CATEGORY_LAUNCHER);
		StaticVariable.isParentLoggingOrLoggedIn = true;
	}

	@Test
	public void listsOtherAppsByLabelAndSavesALockOnBackDuringFirstRun() {
		pdm.setFirstStartupProgress(FirstStartupProgress.APPLICATIONS);
		ApplicationListActivity activity = launch(ApplicationListActivity.class);
		ListView list = activity.findViewById(R.id.list_Apps_List);

		assertEquals(2, list.getAdapter().getCount());
		View apple = row(list, 0);
		assertEquals("Apple", ((TextView) apple.findViewById(R.id.txt_AppName)).getText().toString());
		assertNotNull(((ImageView) apple.findViewById(R.id.img_AppLogo)).getDrawable());
		assertEquals("Zebra", ((TextView) row(list, 1).findViewById(R.id.txt_AppName)).getText().toString());
		ToggleButton zebraLock = row(list, 1).findViewById(R.id.toggle_Lock_Apps);
		assertFalse(zebraLock.isChecked());

		zebraLock.performClick();
		back(activity);

		assertEquals(Collections.singletonList(ZEBRA), new DB(app).getLockedAppsList());
		assertTrue(pdm.getUnsyncedAppStatus());
		assertEquals(OptionsActivity.class.getName(), nameOf(nextStartedActivity()));
		assertTrue(pdm.isFirstStartupProgress(FirstStartupProgress.OPTIONS));
	}

	@Test
	public void storedLockShowsCheckedAndLeavingUntouchedSavesNothing() {
		pdm.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		new DB(app).repopulateAppsList(Arrays.asList(stored(APPLE, true), stored(ZEBRA, false)));

		ApplicationListActivity activity = launch(ApplicationListActivity.class);
		ListView list = activity.findViewById(R.id.list_Apps_List);
		assertTrue(((ToggleButton) row(list, 0).findViewById(R.id.toggle_Lock_Apps)).isChecked());
		assertFalse(((ToggleButton) row(list, 1).findViewById(R.id.toggle_Lock_Apps)).isChecked());

		back(activity);

		assertEquals(Collections.singletonList(APPLE), new DB(app).getLockedAppsList());
		assertFalse(pdm.getUnsyncedAppStatus());
		assertNull(nextStartedActivity());
	}

	@Test
	public void comingBackAfterHomeGivesTheScreenBack() {
		pdm.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		ActivityController<ApplicationListActivity> controller = Robolectric.buildActivity(ApplicationListActivity.class).setup();
		idle();
		controller.userLeaving().pause().stop().restart().start().resume();
		assertTrue(controller.get().findViewById(R.id.btn_back).isEnabled());
		assertEquals(View.GONE, controller.get().findViewById(R.id.progress_bar).getVisibility());
	}

	// Robolectric's Activity.onBackPressed only marks the activity finished; Android would go on
	// to call the activity's own finish().
	private static void back(Activity activity) {
		activity.onBackPressed();
		activity.finish();
		idle();
	}

	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	private static AppStatusData stored(String packageName, boolean locked) {
		AppStatusData data = new AppStatusData();
		data.setPackageName(packageName);
		data.setAppName(packageName);
		data.setLocked(locked);
		return data;
	}

	private void install(String packageName, String label, String... categories) throws Exception {
		ApplicationInfo application = new ApplicationInfo();
		application.packageName = packageName;
		application.nonLocalizedLabel = label;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = application;
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.installPackage(info);

		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo activity = packages.addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = application;
		packages.addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		for (String category : categories) {
			filter.addCategory(category);
		}
		packages.addIntentFilterForActivity(component, filter);
	}
}
