package com.zenrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.zenrorel.data.DB;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.stub.WebServiceStub;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A fresh install on a device with an ANDROID_ID, talking to the web-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String DEVICE = "device-1";

	protected Application app;
	protected WebServiceStub stub;
	protected PersistentDataManager pdm;

	@Before
	public void freshInstall() throws Exception {
		// A fresh process: no open database, default flags.
		Field db = DB.class.getDeclaredField("db");
		db.setAccessible(true);
		if (db.get(null) != null) {
			((SQLiteDatabase) db.get(null)).close();
		}
		db.set(null, null);
		StaticVariable.requestUnlockedApp = "";
		StaticVariable.dataChanged = false;
		StaticVariable.dirtyFlag_Settings_syncInterval = false;
		StaticVariable.dirtyFlag_UpcomingMessages = false;
		StaticVariable.isWallAfterUnlockedActive = false;
		StaticVariable.isParentLoggingOrLoggedIn = false;
		StaticVariable.finishAnyParentActivity = false;
		StaticVariable.incomingCall = false;

		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		stub = new WebServiceStub().start();
		System.setProperty("zenrorel.service.url", stub.url());
		// Web calls run when started; their replies reach the screen once the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pdm = new PersistentDataManager(app);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T launch(Class<T> activityClass) {
		T activity = Robolectric.buildActivity(activityClass).setup().get();
		idle();
		return activity;
	}

	protected <T extends Activity> T launch(Intent intent, Class<T> activityClass) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static CharSequence errorOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getError();
	}

	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String nameOf(Intent intent) {
		return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}
}
