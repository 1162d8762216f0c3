/*
 * Adapts WebService for request/response calls. It parses the response text as JSON and sends a
 * server "error" array to the responder as WebserviceError objects. Otherwise it passes the "data"
 * object to onSuccess, which callers override in anonymous subclasses. Transport failures go
 * straight to responder.processError.
 */
package com.zenrorel.web.service;

import android.content.Context;

import com.zenrorel.web.responder.WebserviceResponder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceWrapper {
    private WebService service;

    public WebserviceWrapper(JSONObject json, final WebserviceResponder responder, Context context) {
        service = new WebService(json, context) {
            @Override
            protected void onSuccess(String result) {
                JSONObject jsonResult;
                try {
                    jsonResult = new JSONObject(result);
                    if (jsonResult.has("error")) {
                        responder.processErrors(processErrorsFromJSONArray(jsonResult.getJSONArray("error")));
                    } else {
                        // optJSONObject yields null when "data" is absent or not an object, so
                        // overrides receive null in that case.
                        WebserviceWrapper.this.onSuccess(jsonResult.optJSONObject("data"));
                    }
                } catch (JSONException e) {
                    // Unparsable text, a non-array "error" value or an error entry lacking id or
                    // descr all end here as PROTOCOL_EXCEPTION.
                    e.printStackTrace();
                    responder.processError(WebserviceError.PROTOCOL_EXCEPTION);
                }

            }

            @Override
            protected void onError(WebserviceError error) {
                responder.processError(error);
            }
        };
    }

    /**
     * Starts the background request; as with any AsyncTask, a second call on the same wrapper
     * throws.
     */
    protected void execute() {
        service.execute();
    }

    protected void onSuccess(JSONObject data) {
    }

    private static List<WebserviceError> processErrorsFromJSONArray(JSONArray jsonErrors) throws JSONException {
        List<WebserviceError> errors = new ArrayList<WebserviceError>();
        for (int i = 0; i < jsonErrors.length(); i++) {
            errors.add(webserviceErrorFromJson(jsonErrors.getJSONObject(i)));
        }
        return errors;
    }

    private static WebserviceError webserviceErrorFromJson(JSONObject jsonError) throws JSONException {
        return new WebserviceError(jsonError.getInt("id"), jsonError.getString("descr"));
    }

}
