/*
 * Callback base for web service results. Callers use the final process methods, which forward to
 * the subclass hooks, and every error description is logged as a warning before onErrors runs, so
 * subclasses cannot skip that logging.
 */
package com.zenrorel.web.responder;

import com.zenrorel.LogMy;
import com.zenrorel.web.service.WebserviceError;

import java.util.ArrayList;
import java.util.List;

public abstract class WebserviceResponder<T> {
    public final void processSuccess(T responseData) {
        onSuccess(responseData);
    }

    public final void processErrors(List<WebserviceError> errors) {
        for (WebserviceError e : errors) {
            LogMy.w("WEBSERVICE ERROR", e.getDescription());
        }
        onErrors(errors);
    }

    /**
     * Wraps a single error in a one-element list so that both error paths reach onErrors in the
     * same way.
     */
    public final void processError(WebserviceError error) {
        ArrayList<WebserviceError> errors = new ArrayList<WebserviceError>(1);
        errors.add(error);
        processErrors(errors);
    }

    protected abstract void onSuccess(T responseData);

    protected abstract void onErrors(List<WebserviceError> errors);
}
