package com.zenrorel.web;

import android.content.Context;

import com.zenrorel.StaticVariable;
import com.zenrorel.data.DB;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.data.model.AppStatusData;
import com.zenrorel.data.model.MessageData;
import com.zenrorel.data.model.UnsyncedAnswerData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "sync" object that the device sends and applies the one the server answers.
 */
public class JsonSyncManager {
	private final DB db;
	private final PersistentDataManager persistentDataManager;

	public JsonSyncManager(Context context) {
		db = new DB(context);
		persistentDataManager = new PersistentDataManager(context);
	}

	public JSONObject getOutgoingSyncData() throws JSONException {
		JSONObject sync = new JSONObject();
		// Timestamp 0 asks the server for all questions of the grade again.
		sync.put("timestamp", persistentDataManager.mustPurgeQuestions() ? 0 : persistentDataManager.getSyncTimestamp());

		JSONArray answers = new JSONArray();
		for (UnsyncedAnswerData answer : db.getUnsyncedAnswers()) {
			JSONObject o = new JSONObject();
			o.put("questionId", answer.getQuestionId());
			o.put("answerId", answer.getAnswerId());
			o.put("time", answer.getTime());
			o.put("dateTime", answer.getDateTime());
			answers.put(o);
		}
		sync.put("answers", answers);
		sync.put("appTimes", db.getUnsyncedAppTimesJSON());

		if (persistentDataManager.getUnsyncedAppStatus()) {
			JSONArray apps = new JSONArray();
			for (AppStatusData app : db.getAllAppsStatus()) {
				JSONObject o = new JSONObject();
				o.put("package", app.getPackageName());
				o.put("name", app.getAppName());
				o.put("locked", app.isLocked());
				apps.put(o);
			}
			sync.put("apps", apps);
		}
		if (persistentDataManager.getHasDeviceExceptions()) {
			sync.put("exceptions", new JSONArray(db.getExceptions()));
		}
		return sync;
	}

	public void processIncomingSyncData(JSONObject sync) {
		if (sync.has("timestamp")) {
			persistentDataManager.setSyncTimestamp(sync.optInt("timestamp"));
		}
		// After a grade change the old grade's questions go before the new ones are stored.
		if (persistentDataManager.mustPurgeQuestions()) {
			db.clearQuestions();
			persistentDataManager.setMustPurgeQuestions(false);
		}
		JSONArray questions = sync.optJSONArray("questions");
		if (questions != null) {
			db.insertQuestions(questions);
		}

		JSONObject settings = sync.optJSONObject("settings");
		if (settings != null) {
			if (settings.has("syncInterval")) {
				persistentDataManager.setSyncInterval(settings.optLong("syncInterval"));
			}
			if (settings.has("appLockTime")) {
				persistentDataManager.setAppLockTime(settings.optLong("appLockTime"));
			}
			if (settings.has("packageExpirationTime")) {
				persistentDataManager.setPackageExpirationTime(settings.optInt("packageExpirationTime"));
			}
		}

		JSONArray apps = sync.optJSONArray("apps");
		if (apps != null) {
			ArrayList<AppStatusData> statuses = new ArrayList<AppStatusData>();
			for (int i = 0; i < apps.length(); i++) {
				JSONObject o = apps.optJSONObject(i);
				AppStatusData status = new AppStatusData();
				status.setPackageName(o.optString("package"));
				status.setAppName(o.optString("name"));
				status.setLocked(o.optBoolean("locked"));
				statuses.add(status);
			}
			db.updateAppsStatuses(statuses);
		}

		JSONArray messages = sync.optJSONArray("messages");
		if (messages != null) {
			for (int i = 0; i < messages.length(); i++) {
				MessageData message = new MessageData();
				message.fromJson(messages.optJSONObject(i));
				db.insertMessage(message);
			}
			StaticVariable.dirtyFlag_UpcomingMessages = true;
		}

		// What was sent has reached the server.
		db.clearUnsyncedAnswers();
		db.clearUnsyncedAppTimes();
		db.clearExceptions();
		persistentDataManager.setHasDeviceExceptions(false);
		persistentDataManager.setUnsyncedAppStatus(false);
	}
}
