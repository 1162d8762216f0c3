/*
 * Sends one JSON request as an HTTP POST on a background thread and hands the outcome back on the
 * main thread through onSuccess or onError. doInBackground returns either the trimmed response
 * text or the exception that stopped it, and onPostExecute picks the callback by that object's
 * type. Requests are logged with password fields masked, and responses are logged in full. As an
 * AsyncTask, each instance runs only once.
 */
package com.zenrorel.web.service;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrorel.LogMy;
import com.zenrorel.data.DB;
import com.zenrorel.data.PersistentDataManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebService extends AsyncTask<Void, Integer, Object> {
    private static final int CONNECTION_TIMEOUT_MILLIS = 45000;
    private static final int READ_TIMEOUT_MILLIS = 90000;
    private final JSONObject json;
    private final Context context;

    public WebService(JSONObject json, Context context) {
        this.json = json;
        this.context = context;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Holds either the response String or the exception that ended the request; onPostExecute
        // tells them apart by type.
        Object o = null;
        BufferedReader reader = null;
        try {
            LogMy.i("ME >>> SERVER", requestForLog());
            // Defined URL where to send data
            URL url = new URL(System.getProperty("zenrorel.service.url", "https://api.service.example/services"));
            // Open Connection
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Set Timeout
            con.setReadTimeout(READ_TIMEOUT_MILLIS);
            con.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
            // Type of request
            con.setRequestMethod("POST");

            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Content-Encoding", "UTF-8");
            OutputStreamWriter out = new OutputStreamWriter(
                    con.getOutputStream());
            out.write(json.toString());
            out.flush();
            // Get the server response
            StringBuilder sb = new StringBuilder();
            // HttpURLConnection throws an IOException here for error statuses (400 and above), so
            // such server replies end up as IO_EXCEPTION.
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line + "\n");
            }
            // Each line was re-terminated with "\n", and the trim then drops the final newline and
            // surrounding whitespace.
            o = sb.toString();
            LogMy.i("ME <<< SERVER", o.toString());
            o = o.toString().trim();
        } catch (SocketTimeoutException e) {
            // Timeouts and socket errors are also recorded through LogMy.exc, while other
            // exceptions are only printed. Both are IOExceptions, so they surface as IO_EXCEPTION.
            LogMy.exc(e, new DB(context), new PersistentDataManager(context));
            e.printStackTrace();
            o = e;
        } catch (SocketException e) {
            LogMy.exc(e, new DB(context), new PersistentDataManager(context));
            e.printStackTrace();
            o = e;
        } catch (Exception ex) {
            ex.printStackTrace();
            o = ex;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Because this runs in finally, a failed close replaces whatever o held, even
                    // a complete response, and the call reports IO_EXCEPTION.
                    o = e;
                }
            }
        }

        return o;
    }

    // Passwords are masked so they never reach the log
    private String requestForLog() {
        try {
            // Masks a copy parsed from the request text, so the JSON actually sent is never
            // altered; if the copy fails, an empty string is logged.
            JSONObject masked = new JSONObject(json.toString());
            for (String key : new String[] {"pass", "oldPass", "newPass"}) {
                if (masked.has(key)) {
                    masked.put(key, "***");
                }
            }
            return masked.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // IOException is tested before Exception so that network failures get IO_EXCEPTION;
        // anything else thrown maps to UKNOWN_EXCEPTION.
        if (result instanceof IOException) {
            onError(WebserviceError.IO_EXCEPTION);
        } else if (result instanceof Exception) {
            onError(WebserviceError.UKNOWN_EXCEPTION);
        } else if (result instanceof String) {
            onSuccess((String) result);
        }
    }

    protected abstract void onSuccess(String response);

    protected abstract void onError(WebserviceError error);

}
