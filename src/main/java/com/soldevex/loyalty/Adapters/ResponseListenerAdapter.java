/*
 * Lets one object serve as both the Volley success listener and the error listener, with no-op
 * hooks that subclasses override. The final onResponse and onErrorResponse wrap those hooks, so an
 * exception thrown while handling a result does not propagate back into Volley's delivery.
 */
package com.soldevex.loyalty.Adapters;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ResponseListenerAdapter<T> implements Response.Listener<T>, Response.ErrorListener {
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public void onReceiveResponse(T response) {
    }

    @Override
    public final void onResponse(T response) {
        try {
            onReceiveResponse(response);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException carrying Android's "not attached to window manager"
            // message, raised when a view is touched after its window is gone, is dropped
            // silently. Any other exception is reported to Crashlytics.
            if (e.getMessage() != null && e.getMessage().contains("not attached to window manager")) {
                // do nothing
            } else {
                crashlytics.recordException(e);
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    public void onReceiveErrorResponse(VolleyError error) {
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        try {
            onReceiveErrorResponse(error);
        } catch (Exception e) {
            // Failures in the error hook are only printed, not reported.
            e.printStackTrace();
        }
    }
}
