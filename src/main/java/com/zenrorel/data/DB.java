/*
 * Stores the app's local data in SQLite: a lock flag per app package, cached question JSON,
 * answers and per-app usage times waiting to be synced, scheduled messages, and recent exception
 * text. One static SQLiteDatabase handle is opened by the first constructor call and shared by
 * every instance. onCreate and onUpgrade point that handle at the helper's database and then call
 * assertTablesCreated, which builds all six tables. Pending answers and app times build up until a
 * caller reads them and then clears them with a separate call. Errors while creating or dropping
 * tables go to onSQLException, which only logs them.
 */
package com.zenrorel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrorel.LogMy;
import com.zenrorel.data.model.AppStatusData;
import com.zenrorel.data.model.AppUsageData;
import com.zenrorel.data.model.BeanLockApp;
import com.zenrorel.data.model.MessageData;
import com.zenrorel.data.model.UnsyncedAnswerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass whose instance methods all query through the shared static handle
 * rather than the helper's own getter.
 */
public class DB extends SQLiteOpenHelper

{
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade, which drops every table and its data
	 * before recreating them empty.
	 */
	public static final int DB_version = 1;

	public static final String DB_name = "sldb";

	public static final String table_apps = "table_apps";
	public static final String apps_id = "apps_id", apps_package = "apps_package", apps_name = "apps_name", apps_locked = "apps_locked";

	public static final String table_question = "table_question";
	public static final String question_json = "question_json", question_id = "question_id";

	public static final String table_unsynced_answers = "table_unsynced_answers";
	public static final String unsynced_answers_id = "answer_id", unsynced_answers_questionId = "answer_questionId",
			unsynced_answers_answerId = "answer_answerId", unsynced_answers_time = "answer_time", unsynced_answers_dateTime = "answer_dateTime";

	public static final String table_app_times = "table_app_times";
	public static final String app_times_id = "app_times_id", app_times_package = "app_times_package",
			app_times_name = "app_times_name", app_times_duration = "app_times_duration", app_times_start_time = "app_times_start_time";

	public static final String table_messages = "table_messages";
	public static final String message_id = "message_id", message_date = "message_date", message_text = "message_text";

	public static final String table_exceptions = "table_exceptions";
	public static final String exception_id = "exception_id", exception_data = "exception_data";

	/**
	 * Shared by all instances, so objects built from different contexts use one connection;
	 * assigned in the constructor when still null, and again in onCreate and onUpgrade.
	 */
	private static SQLiteDatabase db;

	/**
	 * Kept only to build a PersistentDataManager when an exception is logged.
	 */
	private final Context context;

	public DB(Context context)

	{
		// Database file name and version are fixed, so every instance opens the same file.
		super(context, DB_name, null, DB_version);
		this.context = context;

		if (db == null)
		{
			// getWritableDatabase opens the file and may run onCreate or onUpgrade first; both of
			// those set db themselves because assertTablesCreated reads the static field, which is
			// still null during the first open.
			db = getWritableDatabase();
		}
	}

	/**
	 * "create table if not exists" makes this safe to repeat on an existing database; each
	 * statement has its own try, so one failing table is logged and the remaining tables are still
	 * attempted.
	 */
	public void assertTablesCreated()

	{
		try
		{
			db.execSQL("create table if not exists " + table_apps + " (" + apps_id + " integer primary key, " + apps_package + " text, " + apps_name + " text, " + apps_locked
					+ " int)");
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// questions DB
		try
		{
			db.execSQL("create table if not exists " + table_question + " (" + question_id + " integer primary key, " + question_json + " text)");
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// unsynced answers DB
		try
		{
			db.execSQL("create table if not exists "
					+ table_unsynced_answers
					+ " ("
					+ unsynced_answers_id
					+ " integer primary key, "
					+ unsynced_answers_questionId
					+ " bigint, "
					+ unsynced_answers_answerId
					+ " bigint, "
					+ unsynced_answers_time
					+ " integer, "
					+ unsynced_answers_dateTime
					+ " bigint " + ")");
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// app times DB
		try
		{
			db.execSQL("create table if not exists " + table_app_times + " (" + app_times_id + " integer primary key, " + app_times_start_time + " int, "
					+ app_times_package + " text, " + app_times_name + " text, " + app_times_duration + " int)");
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// messages DB
		try
		{
			db.execSQL("create table if not exists " + table_messages + " (" + message_id + " integer primary key, " + message_date + " int, " + message_text + " text)");
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// exception DB
		try
		{
			db.execSQL("create table if not exists " + table_exceptions + " (" + exception_id + " integer primary key, " + exception_data + " text)");
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase _db)

	{
		// Must come before assertTablesCreated, which uses the static handle and not the
		// parameter.
		DB.db = _db;
		assertTablesCreated();
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion)

	{
		// Drops run regardless of oldVersion and newVersion, so any version change discards all
		// stored rows.
		try
		{
			_db.execSQL("drop table if exists " + table_apps);
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// questions DB
		try
		{
			_db.execSQL("drop table if exists " + table_question);
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// unsynced answers DB
		try
		{
			_db.execSQL("drop table if exists " + table_unsynced_answers);
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// app times DB
		try
		{
			_db.execSQL("drop table if exists " + table_app_times);
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// messages DB
		try
		{
			_db.execSQL("drop table if exists " + table_messages);
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// exceptions DB
		try
		{
			_db.execSQL("drop table if exists " + table_exceptions);
		}
		catch (SQLException e)
		{
			this.onSQLException(e);
		}

		// Rebuilds through the static handle, pointed at the upgraded database as in onCreate.
		DB.db = _db;
		assertTablesCreated();
	}

	// *********************************** APPS DB
	// ***********************************
	public void updateAppStatus(ArrayList<BeanLockApp> appsData)

	{
		// One UPDATE per app with no transaction around them. The locked flag is written into the
		// SQL as 1 or 0, and the package name is bound as a parameter. An app whose package has no
		// row changes nothing.
		for (int i = 0; i < appsData.size(); i++)
		{
			final String str = "UPDATE " + table_apps + " SET " + apps_locked + "=" + (appsData.get(i).isLocked() ? 1 : 0) + " WHERE " + apps_package + "=?";
			try
			{
				db.execSQL(str, new Object[] { String.valueOf(appsData.get(i).getAppInfo().packageName) });
			}
			catch (SQLException e)
			{
				this.onSQLException(e);
			}
		}
	}

	public boolean isAppLocked(String packageName)

	{
		boolean result;
		try
		{
			result = false;

			final Cursor cur = db.rawQuery("select " + apps_locked + " from " + table_apps + " where " + apps_package + " = ?", new String[] { String.valueOf(packageName) });

			// Returns true only when a row exists and its value is exactly 1; a missing row or any
			// exception gives false.
			if (cur.moveToFirst())
			{
				if (cur.getInt(0) == 1)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}

			cur.close();
		}
		catch (Exception e) {
			LogMy.exc(e, this, new PersistentDataManager(context));
			result = false;
		}
		return result;
	}

	public void updateAppsStatuses(ArrayList<AppStatusData> appsData)

	{
		LogMy.i("DBCLASS", "Updating the following apps' statuses: " + appsData);

		final ContentValues cv = new ContentValues();

		// All updates commit together. The same ContentValues is reused because each pass
		// overwrites its only key. The boolean is stored as 1 or 0, which getLockedAppsList's "=1"
		// filter relies on.
		db.beginTransaction();

		for (AppStatusData o : appsData)
		{
			cv.put(apps_locked, o.isLocked());

			db.update(table_apps, cv, apps_package + "=?", new String[] { String.valueOf(o.getPackageName()) });
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public ArrayList<AppStatusData> getAllAppsStatus()

	{

		final ArrayList<AppStatusData> lockedAppsList = new ArrayList<AppStatusData>();

		final Cursor cur = db.rawQuery("select * from " + table_apps, null);

		final int colPackage = cur.getColumnIndex(apps_package);
		final int colName = cur.getColumnIndex(apps_name);
		final int colLocked = cur.getColumnIndex(apps_locked);

		while (cur.moveToNext())
		{
			final AppStatusData o = new AppStatusData();

			o.setPackageName(cur.getString(colPackage));
			o.setAppName(cur.getString(colName));
			// Any positive value counts as locked here, while isAppLocked and getLockedAppsList
			// accept only 1.
			o.setLocked(cur.getInt(colLocked) > 0);

			lockedAppsList.add(o);
		}

		cur.close();

		return lockedAppsList;
	}

	public void repopulateAppsList(List<AppStatusData> appsList)

	{
		final ContentValues cv = new ContentValues();

		// clear table
		db.delete(table_apps, null, null);

		db.beginTransaction();

		for (AppStatusData o : appsList)
		{
			cv.put(apps_name, o.getAppName());
			cv.put(apps_package, o.getPackageName());
			cv.put(apps_locked, o.isLocked());

			db.insert(table_apps, null, cv);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public ArrayList<String> getLockedAppsList()

	{
		final ArrayList<String> lockedAppsList = new ArrayList<String>();

		// Returns package names only, in the table's natural order.
		final Cursor cur = db.rawQuery("select " + apps_package + " from " + table_apps + " where " + apps_locked + "=1 ", null);

		final int colIndex = cur.getColumnIndex(apps_package);

		while (cur.moveToNext())
		{
			lockedAppsList.add(cur.getString(colIndex));
		}

		cur.close();

		return lockedAppsList;
	}

	// *********************************** QUESTIONS DB
	// ***********************************

	public boolean hasQuestions()

	{
		int count = 0;

		final String sqlStr = "SELECT COUNT(*) FROM " +
				table_question;

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		if (cur.moveToFirst())
		{
			count = cur.getInt(0);
		}
		cur.close();

		// COUNT(*) always yields one row; true means at least one cached question exists.
		if (count > 0)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public void insertQuestions(JSONArray questionsJsonData)

	{
		final ContentValues cv = new ContentValues();
		JSONObject jsonQuestion = null;

		db.beginTransaction();

		try
		{
			// Each element is stored whole as its JSON text under a new auto-assigned question_id,
			// so the stored ids follow insert order and do not come from the JSON. The finally
			// block ends the transaction even if an insert throws.
			for (int i = 0; i < questionsJsonData.length(); i++)
			{
				try
				{
					// An element that is not an object is skipped.
					jsonQuestion = questionsJsonData.getJSONObject(i);

				}
				catch (JSONException e)
				{
					LogMy.e("DB", e.toString());
					e.printStackTrace();
					continue;
				}

				cv.put(question_json, jsonQuestion.toString());

				db.insert(table_question, null, cv);
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public ArrayList<Long> getQuestionsIds()

	{
		final ArrayList<Long> ids = new ArrayList<Long>();

		final String sqlStr = "SELECT " + question_id + " FROM " +
				table_question;

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		while (cur.moveToNext())
		{
			// These row ids are the keys getQuestion expects.
			ids.add(cur.getLong(cur.getColumnIndex(question_id)));
		}
		cur.close();

		return ids;
	}

	public String getQuestion(long id)

	{
		String result = "";

		// The numeric id is concatenated into the SQL; an id with no row leaves the result as the
		// empty string.
		final String sqlStr = "SELECT * FROM " +
				table_question +
				" WHERE " + question_id + "=" + id;

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		if (cur.moveToFirst())
		{
			result = cur.getString(cur.getColumnIndex(question_json));
		}

		cur.close();

		return result;
	}

	public void clearQuestions()

	{
		// clear table
		db.delete(table_question, null, null);
		LogMy.i("DBCLASS", "Cleared questions table.");
	}

	public void traceQuestionsDB()

	{
		final String sqlStr = "SELECT * FROM " +
				table_question;

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		while (cur.moveToNext())
		{
			// Debug output only; logs every stored question at error level.
			LogMy.e("traceQuestionsDB", "id: " + cur.getInt(cur.getColumnIndex(question_id)));
			LogMy.e("traceQuestionsDB", "json: " + cur.getString(cur.getColumnIndex(question_json)));
		}
		cur.close();
	}

	// *********************************** UNSYNCED ANSWERS DB
	// ***********************************
	public void addUnsyncedAnswer(long questionId, long answerId, int time, long dateTime)

	{
		// Adds one row per call with no duplicate check; rows stay until clearUnsyncedAnswers
		// runs.
		final ContentValues cv = new ContentValues();
		cv.put(unsynced_answers_questionId, questionId);
		cv.put(unsynced_answers_answerId, answerId);
		cv.put(unsynced_answers_time, time);
		cv.put(unsynced_answers_dateTime, dateTime);

		db.insert(table_unsynced_answers, null, cv);
		LogMy.i("DBCLASS", "Logged new answer for syncing: " + cv.toString());
	}

	public ArrayList<UnsyncedAnswerData> getUnsyncedAnswers()

	{
		final ArrayList<UnsyncedAnswerData> result = new ArrayList<UnsyncedAnswerData>();

		Cursor cur;

		// Reads without removing, so rows read here stay in the table until clearUnsyncedAnswers
		// is called, and answers added in between would also be cleared.
		cur = db.rawQuery("select * from " + table_unsynced_answers, null);

		while (cur.moveToNext())
		{
			final UnsyncedAnswerData o = new UnsyncedAnswerData();

			o.setQuestionId(cur.getLong(cur.getColumnIndex(unsynced_answers_questionId)));
			o.setAnswerId(cur.getLong(cur.getColumnIndex(unsynced_answers_answerId)));
			o.setTime(cur.getInt(cur.getColumnIndex(unsynced_answers_time)));
			o.setDateTime(cur.getLong(cur.getColumnIndex(unsynced_answers_dateTime)));

			result.add(o);
		}

		cur.close();

		return result;
	}

	public void clearUnsyncedAnswers()

	{
		// clear table
		db.delete(table_unsynced_answers, null, null);
		LogMy.i("DBCLASS", "Cleared unsynced answers table.");
	}

	// *********************************** APP TIME DB ***********************************

	public void addUnsyncedAppTimes(ArrayList<AppUsageData> list)

	{
		final ContentValues cv = new ContentValues();

		// Inserts the whole batch in one transaction; app_times_id is never set, so every entry
		// becomes a new row, including repeats for the same package.
		db.beginTransaction();

		for (AppUsageData o : list)
		{
			cv.put(app_times_package, o.packageName);
			cv.put(app_times_name, o.appName);
			cv.put(app_times_duration, o.duration);
			cv.put(app_times_start_time, o.startTime);

			LogMy.i("DBCLASS", "ADD APP TIME " + o.appName + " " + o.duration);

			db.insert(table_app_times, null, cv);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public JSONArray getUnsyncedAppTimesJSON()

	{
		// Groups rows by package into objects with keys "p", "n" and "t", where "t" holds {"d",
		// "s"} pairs. For rows (a, d5, s100), (b, d3, s200), (a, d7, s300) the result is [a with
		// t=[{d5,s100},{d7,s300}], b with t=[{d3,s200}]].
		final HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
		final JSONArray result = new JSONArray();

		Cursor cur;

		cur = db.rawQuery("select * from " + table_app_times, null);

		try
		{
			while (cur.moveToNext())
			{
				final String packageName = cur.getString(cur.getColumnIndex(app_times_package));

				JSONObject app;
				JSONArray appTimes;

				if (map.containsKey(packageName))
				{
					app = map.get(packageName);

					appTimes = app.getJSONArray("t");
				}
				else
				{
					app = new JSONObject();
					// The object is appended when its package is first seen, so array order
					// follows first appearance, and later rows add to this same object in place.
					result.put(app);

					appTimes = new JSONArray();
					app.put("t", appTimes);
					map.put(packageName, app);
				}

				// Rewritten on every row, so the name from the last row for a package wins.
				app.put("p", packageName);
				app.put("n", cur.getString(cur.getColumnIndex(app_times_name)));

				final JSONObject time = new JSONObject();
				time.put("d", cur.getInt(cur.getColumnIndex(app_times_duration)));
				time.put("s", cur.getInt(cur.getColumnIndex(app_times_start_time)));

				appTimes.put(time);
			}
		}
		catch (JSONException e)
		{
			// A JSON error stops the loop, and the partly built array is still returned.
			LogMy.exc(e, this, new PersistentDataManager(context));
		}

		cur.close();

		return result;
	}

	public void clearUnsyncedAppTimes()

	{
		// clear table
		db.delete(table_app_times, null, null);
		LogMy.i("DBCLASS", "Cleared app times table.");
	}

	// *********************************** MESSAGES DB ***********************************
	public MessageData popNextMessageData()

	{
		// Reads the row with the smallest message_date and then deletes it by id. On an empty
		// table the result stays null and the delete runs with id 0.
		MessageData result = null;
		long id = 0;

		final String sqlStr = "SELECT * FROM " +
				table_messages +
				" ORDER BY " + message_date
				+ " LIMIT 1;";

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		if (cur.moveToNext())
		{
			result = new MessageData();
			result.date = cur.getLong(cur.getColumnIndex(message_date));
			result.text = cur.getString(cur.getColumnIndex(message_text));

			id = cur.getInt(cur.getColumnIndex(message_id));
		}

		cur.close();

		db.delete(table_messages,
				message_id + "=" + id,
				null);

		return result;
	}

	public long getNextMessageTime()

	{
		// -1 means the table is empty; otherwise this is the earliest message_date, read by the
		// same query popNextMessageData uses.
		long result = -1;

		final String sqlStr = "SELECT * FROM " +
				table_messages +
				" ORDER BY " + message_date
				+ " LIMIT 1;";

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		if (cur.moveToNext())
		{
			result = cur.getLong(cur.getColumnIndex(message_date));
		}

		cur.close();

		return result;
	}

	public MessageData getNextMessageData()

	{
		// Same selection as popNextMessageData, but the row is left in place.
		MessageData result = null;

		final String sqlStr = "SELECT * FROM " +
				table_messages +
				" ORDER BY " + message_date
				+ " LIMIT 1;";

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		if (cur.moveToNext())
		{
			result = new MessageData();
			result.date = cur.getLong(cur.getColumnIndex(message_date));
			result.text = cur.getString(cur.getColumnIndex(message_text));
		}

		cur.close();

		return result;
	}

	public void insertMessage(MessageData msg)

	{
		// No uniqueness check, so several messages can share a date; ties are read in whatever
		// order SQLite returns for ORDER BY.
		final ContentValues cv = new ContentValues();

		cv.put(message_date, msg.date);
		cv.put(message_text, msg.text);

		db.insert(table_messages, null, cv);
		LogMy.i("DBCLASS", "Inserted MessageData " + msg.toString());
	}

	public void clearMessages()

	{
		// clear table
		db.delete(table_messages, null, null);
		LogMy.i("DBCLASS", "Cleared MessageData table.");
	}

	public void traceMessagesDB()
	{
		final String sqlStr = "SELECT * FROM " +
				table_messages +
				" ORDER BY " + message_date;

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		while (cur.moveToNext())
		{
			// Debug output in date order, logged at error level.
			LogMy.e("traceMessagesDB", "--:>> id: " + cur.getInt(cur.getColumnIndex(message_id)) + " date: " + cur.getLong(cur.getColumnIndex(message_date)) + " txt: "
					+ cur.getString(cur.getColumnIndex(message_text)));
		}

		cur.close();
	}

	////////////////////////////////////////////// EXCEPTIONS

	public void insertException(String exception)

	{
		final ContentValues cv = new ContentValues();

		cv.put(exception_data, exception);

		// Each call first adds a row, then trims. For example, with 9 rows stored the insert makes
		// 10, the count check passes and one row is deleted, leaving 9. The query has no ORDER BY,
		// so the deleted row is simply the first one the cursor returns.
		db.insert(table_exceptions, null, cv);

		// once there are 10 or more stored, drop the first row returned

		final String sqlStr = "SELECT " + exception_id + " FROM " + table_exceptions;

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		if (cur.getCount() >= 10)
		{
			cur.moveToFirst();
			db.delete(table_exceptions, exception_id + "=" + cur.getInt(0), null);
		}

		cur.close();

		// Every insert also logs the full table contents.
		LogMy.e("--:>>", "--------------");
		traceExceptions();
	}

	public ArrayList<String> getExceptions()

	{
		final ArrayList<String> exceptionsList = new ArrayList<String>();

		// Returns the stored texts only, without their ids.
		final Cursor cur = db.rawQuery("select * from " + table_exceptions, null);

		final int colData = cur.getColumnIndex(exception_data);

		while (cur.moveToNext())
		{
			exceptionsList.add(cur.getString(colData));
		}

		cur.close();

		return exceptionsList;
	}

	public void clearExceptions()

	{
		// clear table
		db.delete(table_exceptions, null, null);
		LogMy.i("DBCLASS", "Cleared exceptions table.");
	}

	public void traceExceptions()

	{
		final String sqlStr = "SELECT * FROM " +
				table_exceptions;

		Cursor cur;

		cur = db.rawQuery(sqlStr, null);

		while (cur.moveToNext())
		{
			LogMy.e("--:>> exc", "id: " + cur.getInt(cur.getColumnIndex(exception_id)) + " data: " + cur.getString(cur.getColumnIndex(exception_data)));
		}
		cur.close();
	}

	/////////////////////////////////////////////////////

	public void onSQLException(SQLException e)

	{
		// A new PersistentDataManager is built for each logged exception from the context given to
		// the constructor.
		LogMy.exc(e, this, new PersistentDataManager(context));
	}

}
