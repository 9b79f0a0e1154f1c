/*
 * Volley GET to a gateway's auth endpoint. Host, port and token are joined into the URL exactly as
 * given, with no URL-encoding of any part.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class LoginToRuigiWiFiRequest extends StringRequest {

    public LoginToRuigiWiFiRequest(String url, String port, String token, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "http://" + url + ":" + port + "/auth?token=" + token, listener, errorListener);
    }
}
