package com.zenrorel.boot;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.zenrorel.ConfigConsts;
import com.zenrorel.DeviceInfo;
import com.zenrorel.LogMy;
import com.zenrorel.StaticVariable;
import com.zenrorel.activity.QuestionActivity;
import com.zenrorel.data.DB;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.data.model.AppUsageData;
import com.zenrorel.data.model.MessageData;
import com.zenrorel.web.service.WebMethods;

import java.util.ArrayList;

/**
 * Watches the app in front: a locked app brings up the question wall. It also records how long
 * each app is used, syncs with the server and shows the parent's messages.
 */
public class LockingService extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final IBinder binder = new Binder();
	private ServiceHelper serviceHelper;
	private PersistentDataManager persistentDataManager;
	private DB db;
	private UsageStatsManager usageStatsManager;

	private long lastEventQueryTime;
	private String frontApp;
	private long frontAppSince;
	private int frontAppStartTime;
	private final ArrayList<AppUsageData> appTimes = new ArrayList<AppUsageData>();
	private long lastAppTimesCommit;
	private long syncInterval;
	private long lastSync;
	private long nextMessageTime;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (serviceHelper.shoudServicesStop()) {
				LogMy.i("LOCKING SERVICE", "Package expired, stopping.");
				stopSelf();
				return;
			}
			checkFrontApp();
			commitAppTimes();
			sync();
			showMessage();
			handler.postDelayed(this, ConfigConsts.LOOP_INTERVAL);
		}
	};

	private final BroadcastReceiver screenUnlockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (persistentDataManager.getOptionActivateOnScreenUnlock()) {
				StaticVariable.isWallAfterUnlockedActive = true;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		serviceHelper = new ServiceHelper(getApplicationContext());
		persistentDataManager = new PersistentDataManager(this);
		db = new DB(this);
		usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		lastEventQueryTime = System.currentTimeMillis() - ConfigConsts.COMMIT_APP_TIMES_INTERVAL;
		lastAppTimesCommit = SystemClock.elapsedRealtime();
		lastSync = SystemClock.elapsedRealtime();
		syncInterval = persistentDataManager.getSyncInterval();
		nextMessageTime = db.getNextMessageTime();
		registerReceiver(screenUnlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		handler.post(loop);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(loop);
		unregisterReceiver(screenUnlockReceiver);
		super.onDestroy();
	}

	private void checkFrontApp() {
		long now = System.currentTimeMillis();
		UsageEvents events = usageStatsManager.queryEvents(lastEventQueryTime, now);
		lastEventQueryTime = now;
		UsageEvents.Event event = new UsageEvents.Event();
		while (events != null && events.getNextEvent(event)) {
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && !event.getPackageName().equals(frontApp)) {
				endAppTime();
				frontApp = event.getPackageName();
				frontAppSince = SystemClock.elapsedRealtime();
				frontAppStartTime = (int) (System.currentTimeMillis() / 1000);
			}
		}

		if (frontApp == null || StaticVariable.incomingCall || frontApp.equals(getPackageName())) {
			return;
		}
		if (StaticVariable.isWallAfterUnlockedActive
				|| (db.isAppLocked(frontApp) && !persistentDataManager.isAppTemporarilyUnlocked(frontApp))) {
			StaticVariable.requestUnlockedApp = StaticVariable.isWallAfterUnlockedActive ? "" : frontApp;
			startActivity(new Intent(this, QuestionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	// Closes the time span of the app in front so far.
	private void endAppTime() {
		if (frontApp == null) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		String name = frontApp;
		try {
			PackageManager pm = getPackageManager();
			name = pm.getApplicationInfo(frontApp, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			LogMy.w("LOCKING SERVICE", "No label for " + frontApp);
		}
		appTimes.add(new AppUsageData(name, frontApp, frontAppStartTime, (int) ((now - frontAppSince) / 1000)));
		frontAppSince = now;
		frontAppStartTime = (int) (System.currentTimeMillis() / 1000);
	}

	private void commitAppTimes() {
		if (SystemClock.elapsedRealtime() - lastAppTimesCommit < ConfigConsts.COMMIT_APP_TIMES_INTERVAL) {
			return;
		}
		lastAppTimesCommit = SystemClock.elapsedRealtime();
		endAppTime();
		if (!appTimes.isEmpty()) {
			db.addUnsyncedAppTimes(appTimes);
			appTimes.clear();
		}
	}

	private void sync() {
		if (StaticVariable.dirtyFlag_Settings_syncInterval) {
			StaticVariable.dirtyFlag_Settings_syncInterval = false;
			syncInterval = persistentDataManager.getSyncInterval();
		}
		if (SystemClock.elapsedRealtime() - lastSync >= syncInterval) {
			lastSync = SystemClock.elapsedRealtime();
			new WebMethods(this).justSync(DeviceInfo.getDeviceId(this), null);
		}
	}

	private void showMessage() {
		if (StaticVariable.dirtyFlag_UpcomingMessages) {
			StaticVariable.dirtyFlag_UpcomingMessages = false;
			nextMessageTime = db.getNextMessageTime();
		}
		if (nextMessageTime >= 0 && nextMessageTime <= System.currentTimeMillis() / 1000) {
			MessageData message = db.popNextMessageData();
			Toast.makeText(this, message.text, Toast.LENGTH_LONG).show();
			nextMessageTime = db.getNextMessageTime();
		}
	}
}
