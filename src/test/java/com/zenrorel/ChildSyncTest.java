package com.zenrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.Spinner;

import com.telrovo.zenrorel.R;
import com.zenrorel.activity.ApplicationListActivity;
import com.zenrorel.activity.ChildProfileActivity;
import com.zenrorel.data.DB;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.model.AppStatusData;
import com.zenrorel.data.model.QuestionData;
import com.zenrorel.web.service.WebMethods;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ChildSyncTest extends AppTest {
	private DB db;

	@Before
	public void parentSignedIn() {
		stub.addAccount(DEVICE, "parent@example.com", "secret");
		StaticVariable.isParentLoggingOrLoggedIn = true;
		db = new DB(app);
	}

	private ArrayList<Long> storedQuestionIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (long rowId : db.getQuestionsIds()) {
			QuestionData question = new QuestionData();
			question.fromJSON(db.getQuestion(rowId));
			ids.add(question.getId());
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void childProfileLoadsAndSavesDuringFirstRun() throws Exception {
		pdm.setFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE);
		ChildProfileActivity profile = launch(ChildProfileActivity.class);
		Spinner grades = profile.findViewById(R.id.spin_grade);
		assertEquals(3, grades.getAdapter().getCount());

		type(profile, R.id.edit_name, "Anna");
		grades.setSelection(1);
		((Spinner) profile.findViewById(R.id.spin_number_of_questions_to_unlock)).setSelection(2);
		type(profile, R.id.edit_emergency_number, "555 123");
		click(profile, R.id.btn_save);

		JSONObject saved = stub.childProfile(DEVICE);
		assertEquals("Anna", saved.getString("childName"));
		assertEquals(2, saved.getInt("gradeId"));
		assertEquals(3, saved.getInt("questionsToAsk"));
		assertEquals(2, pdm.getGradeId());
		assertEquals(3, pdm.getCountQuestionsToAsk());
		assertEquals("555 123", pdm.getEmergencyNumber());
		assertTrue(pdm.isFirstStartupProgress(FirstStartupProgress.APPLICATIONS));
		assertEquals(ApplicationListActivity.class.getName(), nameOf(nextStartedActivity()));
		assertEquals(3, db.getQuestionsIds().size());
	}

	@Test
	public void anEmptyNameShowsAnErrorAndSendsNothing() throws Exception {
		pdm.setFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE);
		ChildProfileActivity profile = launch(ChildProfileActivity.class);
		type(profile, R.id.edit_name, "  ");
		click(profile, R.id.btn_save);
		assertEquals(app.getString(R.string.empty), errorOf(profile, R.id.edit_name).toString());
		assertEquals("", stub.childProfile(DEVICE).getString("childName"));
		assertNull(stub.lastSync(DEVICE));
		assertNull(nextStartedActivity());
	}

	@Test
	public void aFailedLoadLeavesSaveOff() throws Exception {
		// A device the service does not know: the load fails without a grade list.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		ChildProfileActivity profile = launch(ChildProfileActivity.class);
		assertTrue(profile.findViewById(R.id.edit_name).isEnabled());
		assertFalse(profile.findViewById(R.id.btn_save).isEnabled());
	}

	@Test
	public void syncSendsWhatIsStoredAndAppliesTheReply() throws Exception {
		db.addUnsyncedAnswer(101, 1011, 7, 1700000000L);
		LogMy.exc(new Exception("boom"), db, pdm);
		AppStatusData game = new AppStatusData();
		game.setPackageName("com.example.game");
		game.setAppName("Game");
		game.setLocked(true);
		db.repopulateAppsList(Collections.singletonList(game));
		pdm.setUnsyncedAppStatus(true);
		stub.setPackageExpirationTime(1999999999);
		stub.queueMessage(DEVICE, "Time for bed", 1700000100L);
		stub.queueMessage(DEVICE, "In milliseconds", 1700000100000L);

		new WebMethods(app).justSync(DEVICE, null);
		idle();

		JSONObject sent = stub.lastSync(DEVICE);
		assertEquals(0, sent.getInt("timestamp"));
		assertEquals(101, sent.getJSONArray("answers").getJSONObject(0).getLong("questionId"));
		assertTrue(sent.getJSONArray("exceptions").getString(0).contains("boom"));
		assertEquals("com.example.game", sent.getJSONArray("apps").getJSONObject(0).getString("package"));
		assertEquals(3, db.getQuestionsIds().size());
		assertEquals(1999999999, pdm.getPackageExpirationTime());
		assertEquals("Time for bed", db.popNextMessageData().text);
		assertEquals(1700000100000L, db.getNextMessageData().date);
		assertTrue(StaticVariable.dirtyFlag_UpcomingMessages);
		assertTrue(db.getUnsyncedAnswers().isEmpty());
		assertTrue(db.getExceptions().isEmpty());
		assertFalse(pdm.getHasDeviceExceptions());
		assertFalse(pdm.getUnsyncedAppStatus());
		assertTrue(db.isAppLocked("com.example.game"));

		// The next sync sends its timestamp and gets no question twice.
		new WebMethods(app).justSync(DEVICE, null);
		idle();
		sent = stub.lastSync(DEVICE);
		assertTrue(sent.getInt("timestamp") > 0);
		assertFalse(sent.has("apps") || sent.has("exceptions"));
		assertEquals(3, db.getQuestionsIds().size());
	}

	@Test
	public void aChangedGradeReplacesTheStoredQuestions() throws Exception {
		new WebMethods(app).justSync(DEVICE, null);
		idle();
		assertEquals(101L, (long) storedQuestionIds().get(0));

		pdm.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		ChildProfileActivity profile = launch(ChildProfileActivity.class);
		type(profile, R.id.edit_name, "Anna");
		((Spinner) profile.findViewById(R.id.spin_grade)).setSelection(1);
		idle();
		click(profile, R.id.btn_save);

		assertEquals(0, stub.lastSync(DEVICE).getInt("timestamp"));
		ArrayList<Long> ids = storedQuestionIds();
		assertEquals(3, ids.size());
		assertEquals(201L, (long) ids.get(0));
		assertFalse(pdm.mustPurgeQuestions());
	}
}
