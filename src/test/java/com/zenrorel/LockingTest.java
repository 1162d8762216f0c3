package com.zenrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telrovo.zenrorel.R;
import com.zenrorel.activity.QuestionActivity;
import com.zenrorel.boot.CallReceiver;
import com.zenrorel.boot.LockingService;
import com.zenrorel.boot.ReviveService;
import com.zenrorel.data.DB;
import com.zenrorel.data.model.AppStatusData;
import com.zenrorel.data.model.MessageData;
import com.zenrorel.data.model.UnsyncedAnswerData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LockingTest extends AppTest {
	private static final String GAME = "com.example.game";

	private DB db;

	@Test
	public void expiredPackageStopsTheService() {
		LockingService service = Robolectric.setupService(LockingService.class);
		idle();

		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void lockedAppInFrontBringsUpTheWall() throws Exception {
		startLocking(GAME);
		front(GAME);

		Intent wall = nextStartedActivity();
		assertEquals(QuestionActivity.class.getName(), nameOf(wall));
		assertTrue((wall.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(GAME, StaticVariable.requestUnlockedApp);
	}

	@Test
	public void unlockedAppsAndCallsPassWithoutWall() throws Exception {
		startLocking(GAME, "com.example.chat");
		pdm.temporarilyUnlockApp(GAME);
		front(GAME);
		assertNull(nextStartedActivity());

		StaticVariable.incomingCall = true;
		front("com.example.chat");
		assertNull(nextStartedActivity());
		StaticVariable.incomingCall = false;
		loop();
		assertEquals(QuestionActivity.class.getName(), nameOf(nextStartedActivity()));

		front("com.example.notes");
		assertNull(nextStartedActivity());
	}

	@Test
	public void screenUnlockBringsUpTheWallOnlyWhenOptionIsOn() throws Exception {
		startLocking();
		front("com.example.notes");
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		loop();
		assertFalse(StaticVariable.isWallAfterUnlockedActive);
		assertNull(nextStartedActivity());

		pdm.setOptionActivateOnScreenUnlock(true);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		loop();
		assertTrue(StaticVariable.isWallAfterUnlockedActive);
		assertEquals(QuestionActivity.class.getName(), nameOf(nextStartedActivity()));
		assertEquals("", StaticVariable.requestUnlockedApp);
	}

	@Test
	public void usageTimeOfAnAppIsCommitted() throws Exception {
		startLocking();
		front(GAME);
		idleFor(5000);
		front("com.example.notes");
		idleFor(ConfigConsts.COMMIT_APP_TIMES_INTERVAL);

		JSONObject game = db.getUnsyncedAppTimesJSON().getJSONObject(0);
		assertEquals(GAME, game.getString("p"));
		assertEquals(5, game.getJSONArray("t").getJSONObject(0).getInt("d"));
	}

	@Test
	public void dueMessageIsShownOnce() {
		startLocking();
		db.insertMessage(new MessageData("Hi", System.currentTimeMillis() / 1000 - 1));
		StaticVariable.dirtyFlag_UpcomingMessages = true;
		loop();
		loop();
		loop();

		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(-1, db.getNextMessageTime());
	}

	@Test
	public void rightAnswersUnlockTheAppWrongOnesKeepTheWall() throws Exception {
		storeQuestion();
		pdm.setCountQuestionsToAsk(2);
		StaticVariable.requestUnlockedApp = GAME;
		QuestionActivity wall = launch(QuestionActivity.class);
		ViewGroup answers = wall.findViewById(R.id.container_answers);
		assertEquals(2, answers.getChildCount());

		choose(answers, "5");
		idleFor(2000);
		assertFalse(wall.isFinishing());
		assertEquals(View.VISIBLE, answerButton(answers, "5").getVisibility());

		View firstView = answers.getChildAt(0);
		choose(answers, "4");
		idleFor(1500);
		assertFalse(wall.isFinishing());
		assertNotSame(firstView, answers.getChildAt(0));

		choose(answers, "4");
		idleFor(1500);
		assertTrue(wall.isFinishing());
		assertTrue(pdm.isAppTemporarilyUnlocked(GAME));
		List<Long> chosen = new ArrayList<>();
		for (UnsyncedAnswerData answer : db.getUnsyncedAnswers()) {
			assertEquals(1, answer.getQuestionId());
			chosen.add(answer.getAnswerId());
		}
		assertEquals(Arrays.asList(12L, 11L, 11L), chosen);
	}

	@Test
	public void backOnTheWallGoesHome() throws Exception {
		storeQuestion();
		QuestionActivity wall = launch(QuestionActivity.class);
		wall.onBackPressed();

		assertTrue(nextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(wall.isFinishing());
	}

	@Test
	public void reviveServiceStartsLockingService() throws Exception {
		expiresInAnHour();
		Robolectric.setupService(ReviveService.class);

		Intent started = null;
		long giveUp = System.nanoTime() + 5_000_000_000L;
		while (started == null && System.nanoTime() < giveUp) {
			Thread.sleep(20);
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull(started);
		assertEquals(LockingService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void callReceiverTracksTheCallState() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertTrue(StaticVariable.incomingCall);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertFalse(StaticVariable.incomingCall);
	}

	private void expiresInAnHour() {
		pdm.setPackageExpirationTime((int) (System.currentTimeMillis() / 1000) + 3600);
	}

	private void startLocking(String... lockedApps) {
		expiresInAnHour();
		db = new DB(app);
		List<AppStatusData> apps = new ArrayList<>();
		for (String lockedApp : lockedApps) {
			AppStatusData status = new AppStatusData();
			status.setPackageName(lockedApp);
			status.setAppName(lockedApp);
			status.setLocked(true);
			apps.add(status);
		}
		db.repopulateAppsList(apps);
		Robolectric.setupService(LockingService.class);
		idle();
	}

	// The service asks for the events up to the wall-clock now, end excluded: let that move past the event.
	private void front(String packageName) throws InterruptedException {
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usage).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
		Thread.sleep(2);
		loop();
	}

	private static void loop() {
		idleFor(ConfigConsts.LOOP_INTERVAL);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void storeQuestion() throws Exception {
		db = new DB(app);
		db.insertQuestions(new JSONArray("[{\"id\":1,\"question\":\"2+2?\",\"correctId\":11,"
				+ "\"answers\":[{\"id\":11,\"text\":\"4\"},{\"id\":12,\"text\":\"5\"}]}]"));
	}

	private static Button answerButton(ViewGroup answers, String text) {
		for (int i = 0; i < answers.getChildCount(); i++) {
			Button button = answers.getChildAt(i).findViewById(R.id.btn_answer);
			if (text.equals(button.getText().toString())) {
				return button;
			}
		}
		throw new AssertionError("No answer " + text);
	}

	// Drags the answer's button 190 px sideways, which submits it.
	private static void choose(ViewGroup answers, String text) {
		Button button = answerButton(answers, text);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 10, 0));
	}
}
