/*
 * Issues a plain Volley GET for the given URL, hands the body as a String to the listener, and
 * sends any failure to the error listener.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Fetches the page at the given address as text: the captive portal's log-in page that the
 * WiFi log-in reads its CHAP details from.
 */
public class AccessGoogleRequest extends StringRequest {

    public AccessGoogleRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }
}
