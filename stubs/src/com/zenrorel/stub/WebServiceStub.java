/*
 * A small in-memory stand-in of the app's web service, for tests and the local start.
 * It is NOT the real service: no mail is sent, nothing is persisted, and only the actions and
 * fields the app uses are handled.
 */
package com.zenrorel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStub {

	private static final int SYNC_INTERVAL = 120303;
	private static final int APP_LOCK_TIME = 1800000;

	/** One parent account; the email is also its key in the accounts map. */
	private static class Account {
		String email;
		String pass;
		boolean emailVerified = false;

		Account(String email, String pass) {
			this.email = email;
			this.pass = pass;
		}
	}

	/** An error reply {"error": [{"id", "descr"}]} raised while handling an action. */
	private static class StubError extends Exception {
		private static final long serialVersionUID = 1L;
		final int id;

		StubError(int id, String descr) {
			super(descr);
			this.id = id;
		}
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> deviceEmails = new HashMap<>();
	private final Map<String, JSONObject> childProfiles = new HashMap<>();
	private final Map<String, Set<Long>> sentQuestions = new HashMap<>();
	private final Map<String, JSONArray> appStatuses = new HashMap<>();
	private final Map<String, List<JSONObject>> messages = new HashMap<>();
	private final Map<String, JSONObject> lastSyncs = new HashMap<>();
	private JSONArray grades;
	private int packageExpirationTime = 0;
	private HttpServer server;

	public WebServiceStub start() throws IOException {
		loadGrades();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/services", this::serve);
		server.setExecutor(null);
		server.start();
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/services";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addAccount(String deviceId, String email, String pass) {
		accounts.put(email, new Account(email, pass));
		deviceEmails.put(deviceId, email);
	}

	public synchronized void setPackageExpirationTime(int seconds) {
		packageExpirationTime = seconds;
	}

	public synchronized void queueMessage(String deviceId, String text, long date) {
		JSONObject message = new JSONObject();
		try {
			message.put("d", date);
			message.put("txt", text);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		messages.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(message);
	}

	public synchronized JSONObject lastSync(String deviceId) {
		return lastSyncs.get(deviceId);
	}

	public synchronized JSONObject childProfile(String deviceId) {
		return childProfiles.get(deviceId);
	}

	private synchronized void loadGrades() throws IOException {
		if (grades != null) return;
		try (InputStream in = WebServiceStub.class.getResourceAsStream("/stub_questions.json")) {
			if (in == null) throw new IOException("stub_questions.json is not on the classpath");
			grades = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("stub_questions.json is not valid JSON", e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = handle(body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		} finally {
			exchange.close();
		}
	}

	/** Handles one request body and returns the reply body; one request at a time. */
	private synchronized String handle(String body) {
		try {
			JSONObject request;
			try {
				request = new JSONObject(body);
			} catch (JSONException e) {
				throw new StubError(1, "Unknown action");
			}
			String deviceId = request.optString("deviceId", "");
			String action = request.optString("action", "");
			switch (action) {
				case "registerUser": return data(registerUser(request, deviceId));
				case "loginUser": return data(loginUser(request, deviceId));
				case "getUserProfile": return data(getUserProfile(deviceId));
				case "updateUser": return data(updateUser(request, deviceId));
				case "forgotPassword": return data(obj("email", account(deviceId).email));
				case "getChildProfile": return data(getChildProfile(deviceId));
				case "saveChildProfile": return data(saveChildProfile(request, deviceId));
				case "sync": return obj("sync", sync(request, deviceId)).toString();
				default: throw new StubError(1, "Unknown action");
			}
		} catch (StubError e) {
			return error(e.id, e.getMessage());
		} catch (JSONException e) {
			return error(1, "Unknown action");
		}
	}

	private JSONObject registerUser(JSONObject request, String deviceId) throws StubError {
		String email = request.optString("email", "");
		if (accounts.containsKey(email)) throw new StubError(9, "Email is already taken");
		addAccount(deviceId, email, request.optString("pass", ""));
		return new JSONObject();
	}

	private JSONObject loginUser(JSONObject request, String deviceId) throws StubError, JSONException {
		Account account = accounts.get(request.optString("email", ""));
		if (account == null) throw new StubError(3, "Unknown email");
		if (!account.pass.equals(request.optString("pass", ""))) throw new StubError(4, "Wrong password");
		deviceEmails.put(deviceId, account.email);
		return obj("userData", obj("emailVerified", account.emailVerified));
	}

	private JSONObject getUserProfile(String deviceId) throws StubError, JSONException {
		Account account = account(deviceId);
		JSONObject result = obj("email", account.email);
		result.put("emailVerified", account.emailVerified);
		return result;
	}

	private JSONObject updateUser(JSONObject request, String deviceId) throws StubError, JSONException {
		Account account = account(deviceId);
		String email = request.optString("email", account.email);
		String newPass = request.optString("newPass", "");
		Account other = accounts.get(email);
		if (other != null && other != account) throw new StubError(9, "Email is already taken");
		if (!newPass.isEmpty() && !account.pass.equals(request.optString("oldPass", ""))) {
			throw new StubError(11, "Old password is incorrect");
		}
		if (!email.equals(account.email)) {
			String oldEmail = account.email;
			accounts.remove(oldEmail);
			account.email = email;
			accounts.put(email, account);
			for (Map.Entry<String, String> binding : deviceEmails.entrySet()) {
				if (binding.getValue().equals(oldEmail)) binding.setValue(email);
			}
		}
		if (!newPass.isEmpty()) account.pass = newPass;
		return obj("userData", obj("emailVerified", account.emailVerified));
	}

	private JSONObject getChildProfile(String deviceId) throws StubError, JSONException {
		account(deviceId);
		JSONObject profile = childProfiles.get(deviceId);
		if (profile == null) {
			profile = obj("childName", "");
			profile.put("gradeId", grades.getJSONObject(0).getInt("id"));
			profile.put("questionsToAsk", 1);
			profile.put("emergencyNumber", "");
			childProfiles.put(deviceId, profile);
		}
		JSONArray gradeData = new JSONArray();
		for (int i = 0; i < grades.length(); i++) {
			JSONObject grade = grades.getJSONObject(i);
			JSONObject entry = obj("id", grade.getInt("id"));
			entry.put("name", grade.getString("name"));
			gradeData.put(entry);
		}
		JSONObject result = obj("userData", profile);
		result.put("gradeData", gradeData);
		return result;
	}

	private JSONObject saveChildProfile(JSONObject request, String deviceId) throws StubError, JSONException {
		account(deviceId);
		JSONObject profile = obj("childName", request.optString("childName", ""));
		profile.put("gradeId", request.optInt("gradeId", grades.getJSONObject(0).getInt("id")));
		profile.put("questionsToAsk", request.optInt("questionsToAsk", 1));
		profile.put("emergencyNumber", request.optString("emergencyNumber", ""));
		childProfiles.put(deviceId, profile);
		return new JSONObject();
	}

	private JSONObject sync(JSONObject request, String deviceId) throws StubError, JSONException {
		account(deviceId);
		JSONObject incoming = request.optJSONObject("sync");
		if (incoming == null) incoming = new JSONObject();
		lastSyncs.put(deviceId, incoming);
		JSONArray apps = incoming.optJSONArray("apps");
		if (apps != null) {
			JSONArray stored = new JSONArray();
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				JSONObject copy = obj("package", app.optString("package", ""));
				copy.put("name", app.optString("name", ""));
				copy.put("locked", app.optBoolean("locked", false));
				stored.put(copy);
			}
			appStatuses.put(deviceId, stored);
		}

		Set<Long> sent = sentQuestions.computeIfAbsent(deviceId, k -> new HashSet<>());
		if (incoming.optLong("timestamp", 0) == 0) sent.clear();
		JSONArray questions = new JSONArray();
		JSONArray gradeQuestions = gradeOf(deviceId).getJSONArray("questions");
		for (int i = 0; i < gradeQuestions.length(); i++) {
			JSONObject question = gradeQuestions.getJSONObject(i);
			if (sent.add(question.getLong("id"))) questions.put(question);
		}

		JSONObject settings = obj("syncInterval", SYNC_INTERVAL);
		settings.put("appLockTime", APP_LOCK_TIME);
		settings.put("packageExpirationTime", packageExpirationTime);

		JSONArray outMessages = new JSONArray();
		List<JSONObject> queued = messages.remove(deviceId);
		if (queued != null) {
			for (JSONObject message : queued) outMessages.put(message);
		}

		JSONObject result = obj("timestamp", (int) (System.currentTimeMillis() / 1000));
		result.put("questions", questions);
		result.put("settings", settings);
		result.put("apps", appStatuses.getOrDefault(deviceId, new JSONArray()));
		result.put("messages", outMessages);
		return result;
	}

	/** The grade of the device's stored child profile, or the first grade. */
	private JSONObject gradeOf(String deviceId) throws JSONException {
		JSONObject profile = childProfiles.get(deviceId);
		if (profile != null) {
			int gradeId = profile.optInt("gradeId", -1);
			for (int i = 0; i < grades.length(); i++) {
				if (grades.getJSONObject(i).getInt("id") == gradeId) return grades.getJSONObject(i);
			}
		}
		return grades.getJSONObject(0);
	}

	private Account account(String deviceId) throws StubError {
		String email = deviceEmails.get(deviceId);
		Account account = email == null ? null : accounts.get(email);
		if (account == null) throw new StubError(-1, "Device is not registered");
		return account;
	}

	private static JSONObject obj(String key, Object value) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
	}

	private static String data(JSONObject data) throws JSONException {
		return obj("data", data).toString();
	}

	private static String error(int id, String descr) {
		try {
			JSONArray errors = new JSONArray();
			JSONObject error = obj("id", id);
			error.put("descr", descr);
			errors.put(error);
			return obj("error", errors).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
